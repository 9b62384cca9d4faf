/*
 * Small numeric helpers: half-up rounding to decimal places, a byte-to-megabyte conversion built
 * on it, a remainder check and a three-way long comparison.
 */
package de.pelsavia.framework.utility;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtils extends BasicClass{
	
	public double roundNumber(double number, int places) {
		double numberToReturn = number;
		
		if (places > 0) {
			// new BigDecimal(double) keeps the exact binary value, so 2.675, stored slightly
			// below, rounds to 2.67; places of zero or less return the number unrounded.
			BigDecimal bd = new BigDecimal(number);
			bd = bd.setScale(places, RoundingMode.HALF_UP);
			numberToReturn = bd.doubleValue();
		}
		
		return numberToReturn;
	}
	
	/**
	 * 
	 * @param downloadSizeInByte In Byte
	 * @return size in MB rounded to two places, 0 for null or negative values
	 */
	public double getDownloadSizeInMB(Integer downloadSizeInByte) {
		double result = 0;
		if (downloadSizeInByte == null || downloadSizeInByte < 0) {
			return result;
		}
		
		// Divides by 1024 twice: 5,000,000 bytes give 4.768..., rounded to 4.77.
		result = (downloadSizeInByte.doubleValue() / 1024) / 1024;
		result = new NumberUtils().roundNumber(result, 2);
		
		return result;
	}
	
	public boolean hasModulo(int firstNumber, int secondNumber) {
		boolean moduloAtBoundary = false;
		
		// A zero divisor yields false rather than an ArithmeticException; otherwise 7 and 3 give
		// true, 6 and 3 false.
		boolean secondNumberNotNull = secondNumber != 0;
		if (secondNumberNotNull) {			
			moduloAtBoundary = (firstNumber % secondNumber) != 0;
		}
		
		return moduloAtBoundary;
	}
	
	public int compareLong(long first, long second) {
		return first == second ? 0 : first > second ? 1 : -1;
	}
}
