/*
 * Reformats date strings for display. One overload turns year-month-day input into day.month.year
 * by reordering its parts. The other parses with a caller-given pattern and formats with a second
 * pattern in German.
 */
package de.pelsavia.framework.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
Dient dem diesbezüglichen Konvertieren von Datumsangaben.
 */
public class DateConverter extends BasicClass {

    /**
     * Null input returns null. Strings that do not match the pattern are returned unchanged.
     */
    public String convert(String value) {
        String result = value;
        if (value == null) {
            getLogger().error("Konnte den Datumsstring nicht konvertieren, da null");
        } else {
            if (checkYyyyMmDd(value)) {
                result = convertYyyyMmDd(value);
            }
        }
        return result;
    }


    private boolean checkYyyyMmDd(String value) {
        // The whole string must match: years 1900–2099, months 1–12 and days 1–31, each with an
        // optional leading zero. Days are not checked against their month.
        Pattern patt = Pattern.compile("((19|20)\\d\\d)-(0?[1-9]|1[012])-(0?[1-9]|[12][0-9]|3[01])");
        Matcher match = patt.matcher(value);
        return match.matches();
    }


    private String convertYyyyMmDd(String value) {
        String result = "";
        // The parts keep their digits as written, so a one-digit month stays one digit and Y-M-D
        // becomes D.M.Y.
        String[] split = value.split("-");
        if (split.length < 3) {
            getLogger().error("Konnte den Datumsstring nicht konvertieren, da der Eingangsstring nicht korrekt war");
        } else {
            // dd.MM.yyyy
            result = split[2] + "." + split[1] + "." + split[0];
        }
        return result;
    }


    // allgemeines Konvertieren von einer Datumsangabe.
    public String convert(String s, String inFormat, String outFormat) {
        // Null, empty or unparsable input gives the empty string. Parsing uses the default locale,
        // while output uses Locale.GERMANY, so month and weekday names come out in German.
        String result = "";
        try {
            if (s == null || s.isEmpty() == true) {
                result = "";
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat(inFormat);
                SimpleDateFormat output = new SimpleDateFormat(outFormat, Locale.GERMANY);
                Date d = sdf.parse(s);
                result = output.format(d);
            }
        } catch (ParseException ex) {
            getLogger().error(ex);
        }
        return result;
    }
}
