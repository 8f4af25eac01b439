/* Stand-in for the platform's string helpers. */
package kd.bos.util;

public class StringUtils {

    /** Whether the text is a plain number: digits with an optional decimal part ("70.5"). */
    public static boolean isNumeric(String s) {
        return s != null && s.matches("\\d+(\\.\\d+)?");
    }
}
