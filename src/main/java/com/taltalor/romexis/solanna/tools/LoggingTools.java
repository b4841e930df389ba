package com.taltalor.romexis.solanna.tools;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

public class LoggingTools {

    public static final String PROPERTY_ROMEXIS_LOG_PATH = "romexisLogPath";
    public static final String MAC_DEFAULT_LOG_PATH = "/Library/Logs/Taltalor/Romexis";

    /**
     * Format a stack trace into a String (including possible Cause:'s)
     *
     * @param t Throwable to format
     * @return Formatted stack trace
     */
    public static String formatStackTrace(final Throwable t) {

        // Only one level of cause is added; the cause's own cause is not printed.
        String result = formatStackTraceElements(t);

        final Throwable cause = t.getCause();
        if (null != cause) {
            result += "Cause:\n";
            result += formatStackTraceElements(cause);
        }

        return result;
    }

    /**
     * Format the stack trace elements of a single Throwable
     *
     * @param t The Throwable
     * @return Formatted stack trace
     */
    private static String formatStackTraceElements(final Throwable t) {

        // One line per entry, each ending in a newline, starting with the throwable's own
        // toString.
        String trace = t.toString() + "\n";

        final StackTraceElement[] elements = t.getStackTrace();
        for (final StackTraceElement elem : elements) {
            trace += elem.toString() + "\n";
        }

        return trace;
    }

    /**
     * Check if we are running on MacOS
     *
     * @return true or false
     */
    protected static boolean isMacOS() {

        // Case-insensitive substring match, so e.g. "Mac OS X" counts.
        final String osName = System.getProperty("os.name").toLowerCase();
        if (null != osName  &&  osName.contains("mac")) {
            return true;
        }

        return false;
    }

    /**
     * Configure log4j2 from an external file
     *
     * @param log4j2ConfigFile Path of the configuration file (XML or JSON format)
     */
    public static void configureLog4j2(final String log4j2ConfigFile) {

        // Only try to configure logging if the file really exists
        if (Files.exists(Paths.get(log4j2ConfigFile))) {

            // Only define log directory if running on MacOS and the property has not been
            // initialized (e.g. with command-line parameters), otherwise the internal MacOS
            // path gets overwritten even if a supplied log path had been given as a command-line
            // parameter...
            if (isMacOS()) {
                // Set before the reconfiguration below so the newly loaded configuration can see
                // the property.
                final String romexisLogPath = System.getProperty(PROPERTY_ROMEXIS_LOG_PATH);
                if (null == romexisLogPath  ||  romexisLogPath.isEmpty()) {
                    System.setProperty(PROPERTY_ROMEXIS_LOG_PATH, MAC_DEFAULT_LOG_PATH);
                }
            }

            // Read configuration
            final LoggerContext context = (org.apache.logging.log4j.core.LoggerContext) LogManager.getContext(false);
            // Reached only when the file exists; otherwise the current logging configuration stays
            // as it is.
            final File file = new File(log4j2ConfigFile);
            // this will force a reconfiguration
            context.setConfigLocation(file.toURI());

        }
    }
}
