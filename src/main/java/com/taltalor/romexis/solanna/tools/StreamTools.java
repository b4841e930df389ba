package com.taltalor.romexis.solanna.tools;

public class StreamTools {

    //-------------------------------------------------------------------------
    // System property for the grace delay in milliseconds
    public static final String PROPERTY_GRACE = "solanna.grace";
    //-------------------------------------------------------------------------

    /**
     * Sleeps for the grace delay given by PROPERTY_GRACE (default 500 ms, 0 disables).
     */
    public static void graceSleep() {

        // An unparsable property value falls back to 500 through getInt.
        final int graceMs = SystemProperty.getInt(PROPERTY_GRACE, 500);

        if (0 == graceMs) {
            return;
        }

        try {
             // An interrupt ends the sleep early and is swallowed here.
             Thread.sleep(graceMs);
        } catch (final InterruptedException e) {
        }

    }

}
