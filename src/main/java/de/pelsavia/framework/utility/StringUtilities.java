/*
 * Static text helpers, most of which return an empty string for null input: case conversion of the
 * first or all letters, splitting a section name into at most two display lines, checking whether
 * a string is a plain decimal number, and a null-tolerant regex replace. The logger is fetched for
 * this class on each use.
 */
package de.pelsavia.framework.utility;

import de.pelsavia.framework.core.Logger;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class StringUtilities {
	
	public static String convertFirstLetterUpper(String stringToConvert) {
		String stringConverted = "";
		
		if (stringToConvert != null && !stringToConvert.isEmpty()) {
			// Only the first character changes, using the default locale, whereas the all-letters
			// methods fix Locale.GERMANY.
			stringConverted = stringToConvert.substring(0, 1).toUpperCase() + stringToConvert.substring(1);
		}
	
		return stringConverted;
	}
	
	public static String convertFirstLetterLower(String stringToConvert) {
		String stringConverted = "";
		
		if (stringToConvert != null && !stringToConvert.isEmpty()) {
			stringConverted = stringToConvert.substring(0, 1).toLowerCase() + stringToConvert.substring(1);
		}
	
		return stringConverted;
	}
	
	public static String convertAllLettersLower(String stringToConvert) {
		String stringConverted = "";
		
		if (stringToConvert != null && !stringToConvert.isEmpty()) {
			stringConverted = stringToConvert.toLowerCase(Locale.GERMANY);
		}
	
		return stringConverted;
	}
	
	public static String convertAllLettersUpper(String stringToConvert) {
		String stringConverted = "";
		
		if (stringToConvert != null && !stringToConvert.isEmpty()) {
			stringConverted = stringToConvert.toUpperCase(Locale.GERMANY);
		}
	
		return stringConverted;
	}
	
	/**
	 * Returns one or two display lines: null or empty gives a single empty string, up to 16
	 * characters stays whole, and a longer text without spaces is cut by cutString. With spaces,
	 * each word joins firstLine if firstLine plus the word stays within 15 characters, and
	 * otherwise goes to secondLine, so a short later word can still join the first line; both
	 * lines begin with a space.
	 */
	public static ArrayList<String> analyzeRessortString(String ressortString) {
		ArrayList<String> allRessorts = new ArrayList<String>();
		
		String firstLine = "";
		String secondLine = "";	

		if(ressortString == null || ressortString.isEmpty()) {
			getLogger().error("Ressortstring war null oder leer, daher gebe" +
					" ich einen leeres Array zurück");
			allRessorts.add("");
		} else {		
			if(ressortString.length() <= 16) {
				allRessorts.add(ressortString);
			} else {
				if(!ressortString.contains(" ")) {
					firstLine = cutString(ressortString);
					allRessorts.add(firstLine);
				} else {
					
					/*
					 *TODO nicht so doll kurz zu einem Array, zuerst,
					 *später dann wieder zum String...
					 */
					String[] splitArray = ressortString.split(" ");
					for(int i = 0; i < splitArray.length; i++) {
						// For "Politik und Wirtschaft heute", firstLine becomes " Politik und"
						// (12) and " Wirtschaft heute" (17) goes to cutString as " Wirtschaft
						// he...". If no word fits, an empty first line is still added.
						if((firstLine + splitArray[i]).length() <= 15) {
							firstLine = firstLine+" "+splitArray[i];
						}else {
							secondLine = secondLine + " " + splitArray[i];
						}
					}
					allRessorts.add(firstLine);
					if(!secondLine.isEmpty()) {
						secondLine = cutString(secondLine);
						allRessorts.add(secondLine);
					}
				}	
			}
		}		
		return allRessorts;
	}
	
	/**
	 * Strings over 16 characters become their first 14 plus "...", 17 characters in all; shorter
	 * ones pass through unchanged.
	 */
	private static String cutString(String stringToCut) {
		String finalString = "";
		if(stringToCut.length() > 16) {		
			finalString = stringToCut.substring(0, 14) + "...";
		} else {
			finalString = stringToCut;
		}
		return finalString;
	}
	
	/**
	 * Accepts an optional leading minus sign from the default locale, digits and at most one '.':
	 * "12.5", "-3" and "5." are numeric, while ".5", "1.2.3" and "-" are not. Before the point,
	 * areInvalidPreCharacters rejects a bare minus or two or more zeros, so "-.5" and "00.5" fail
	 * while "0.5" passes.
	 */
	public static boolean isStringNumeric(String stringToCheck) {
		boolean isStringNumeric = false;
		
		try {
			if (stringToCheck != null && !stringToCheck.isEmpty()) {
				char minusSign = DecimalFormatSymbols.getInstance().getMinusSign();
				char firstCharacter = stringToCheck.charAt(0);
				if (Character.isDigit(firstCharacter) || (firstCharacter == minusSign && stringToCheck.length() > 1)) {
					boolean decimalPointExisting = false;
					char decimalPoint = ".".charAt(0);
					
					for (int i=0; i<stringToCheck.length(); i++) {
						char characterToCheck = stringToCheck.charAt(i);
						if(!Character.isDigit(characterToCheck)) {							
							if (characterToCheck == decimalPoint && !decimalPointExisting) {
								decimalPointExisting = true;						
								if (areInvalidPreCharacters(stringToCheck, i)) {
									return isStringNumeric;
								}
							} else if (i != 0 || characterToCheck != minusSign) {
								return isStringNumeric;
							}
						}
					} 
					isStringNumeric = true;
			    }	
			} else {
				getLogger().error("isStringNumeric: stringToCheck -> " + stringToCheck);
			}			
		} catch (IndexOutOfBoundsException e) {
			getLogger().panic(e);
		}
		
	    return isStringNumeric;
	}
	
	@SuppressWarnings("static-access")
	private static boolean areInvalidPreCharacters(String stringToCheck, int decimalPointIndex) {
		return stringToCheck.substring(0, decimalPointIndex).matches("-?00+") || 
				stringToCheck.substring(0, decimalPointIndex).matches("-"); 
	}
	
	public static String replaceStringPattern(String base, String regEx, String value) {
		String replacedString = "";
		
		if (base != null && regEx != null && value != null) {
			// regEx is a Java regular expression and value a replacement string, so $ and
			// backslash in value are treated specially; any null argument gives an empty string.
			replacedString = base.replaceAll(regEx, value);
		}
		
		return replacedString;
	}

	private static Logger getLogger() {
		return Logger.getLogger(StringUtilities.class);
	}

}
