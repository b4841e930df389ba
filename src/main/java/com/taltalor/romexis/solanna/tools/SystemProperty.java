/*
 * Reads JVM system properties as typed values, each getter returning the caller's default when the
 * property is unset or empty; the numeric getters also fall back when parsing fails.
 */
package com.taltalor.romexis.solanna.tools;

public class SystemProperty {

    // Potential values
    public static final String VALUE_FALSE = "false";
    public static final String VALUE_TRUE = "true";

    public static String getString(final String key, final String defaultValue) {

        String result = System.getProperty(key);
        // An empty value counts as unset, so a property set to an empty string yields the default
        // rather than an empty string.
        if (null == result  ||  result.isEmpty()) {
            result = defaultValue;
        }

        return result;
    }

    public static boolean getBoolean(final String key, final boolean defaultValue) {

        boolean result = defaultValue;
        final String value = System.getProperty(key);
        if (null != value  &&  !value.isEmpty()) {
            // Matching ignores case, and any other text such as "yes" or "1" leaves the default in
            // place.
            if (VALUE_FALSE.equalsIgnoreCase(value)) {
                result = false;
            }
            else if (VALUE_TRUE.equalsIgnoreCase(value)) {
                result = true;
            }
        }

        return result;
    }

    public static int getInt(final String key, final int defaultValue) {

        int result = defaultValue;
        final String value = System.getProperty(key);
        if (null != value  &&  !value.isEmpty()) {
            try {
                // A value such as "12abc", or one beyond the int range, throws and the default is
                // kept.
                result = Integer.parseInt(value);
            }
            catch (final NumberFormatException e) {
            }
        }

        return result;
    }

    public static double getDouble(final String key, final double defaultValue) {

        double result = defaultValue;
        final String value = System.getProperty(key);
        if (null != value  &&  !value.isEmpty()) {
            try {
                result = Double.parseDouble(value);
            }
            catch (final NumberFormatException e) {
            }
        }

        return result;
    }

}
