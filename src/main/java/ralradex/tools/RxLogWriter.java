package ralradex.tools;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * implements log writing functionallity.<br>
 * This class is intended to be singleton, for each application class
 * (ROMEXIS_CLIENT, ROMEXIS_SERVER, ETC). When calling initApplicationLogger()
 * the log4j2 configuration file is chosen according to the application name,
 * and log file name and its path are retrieved from that file.<br>
 * <br>

 * Log file names are implemented in log4j2.xml using FILE appender:<br>
 * Example:<br>
 * {@code
 *   <Appenders>
 *       <File name="CLIENT_FILE" fileName="${env:ProgramData:-/usr/local}/log/rx.log">
 *         <PatternLayout>
 *           <Pattern>%d %p %c{1.} [%t] %m%n</Pattern>
 *         </PatternLayout>
 *       </File>
 *   </Appenders>
 *   <Loggers>
 *     <Root level = "DEBUG">
 *       <AppenderRef ref="CLIENT_FILE">
 *       </AppenderRef>
 *     </Root>
 *   </Loggers>
 * }
 */
public class RxLogWriter {
    /**
     * Default logger
     */
    public static final String LOGGER_ROMEXIS_DEFAULT = "ROMEXIS_DEFAULT";

    /**
     * Romexis client application
     */
    public static final String LOGGER_ROMEXIS_CLIENT = "ROMEXIS_CLIENT";

    /**
     * Romexis patient record server application
     */
    public static final String LOGGER_ROMEXIS_SERVER = "ROMEXIS_SERVER";

    /**
     * Romexis (image)Broker application
     */
    public static final String LOGGER_ROMEXIS_BROKER = "ROMEXIS_BROKER";

    /**
     * Romexis viewer application
     */
    public static final String LOGGER_ROMEXIS_VIEWER = "ROMEXIS_VIEWER";

    /**
     * Romexis administrator tools
     */
    public static final String LOGGER_ROMEXIS_ADMIN = "ROMEXIS_ADMIN";

    /**
     * Romexis dx loader
     */
    public static final String LOGGER_ROMEXIS_DX_LOADER = "ROMEXIS_DX_LOADER";

    /**
     * Romexis license server
     */
    public static final String LOGGER_ROMEXIS_LICENSE_SERVER = "ROMEXIS_LICENSE_SERVER";

    /**
     * Romexis license app
     */
    public static final String LOGGER_ROMEXIS_LICENSE_APP = "ROMEXIS_LICENSE_APP";

    /**
     * Romexis planlink web proxy server
     */
    public static final String LOGGER_ROMEXIS_PLANLINK_PROXY = "ROMEXIS_PLANLINK_PROXY";

  /**
   * Romexis license web server
   */
  public static final String LOGGER_ROMEXIS_LICENSE_WEBSERVER = "ROMEXIS_LICENSE_WEBSERVER";
    
    /**
     * Synchronization Server
     */
    public static final String LOGGER_ROMEXIS_SYNCHRONIZATION = "ROMEXIS_SYNCHRONIZATION";
    
    /**
     * Thin Client
     */
    public static final String LOGGER_ROMEXIS_THIN_CLIENT = "ROMEXIS_THIN_CLIENT";
    
    public static final String LOGGER_ROMEXIS_DX_300FIXER = "ROMEXIS_DX_300FIXER";
    
    public static final String LOGGER_ROMEXIS_APP_TEST = "ROMEXIS_APP_TEST";
    
    public static final String LOGGER_ROMEXIS_LIC_MANAGER_LEAN = "ROMEXIS_LIC_MANAGER_LEAN";
    
    /**
     * Log configuration file for romexis server.
     */
    public static final String LOG_CONFIG_FILE_ROMEXIS_SERVER = "./log4j2_server.xml";
    
    /**
     * Log configuration file for romexis broker.
     */
    public static final String LOG_CONFIG_FILE_RX_BROKER = "../broker/log4j2_rxbroker.xml";
    
    /**
     * Log configuration file for romexis client.
     */
    public static final String LOG_CONFIG_FILE_ROMEXIS_CLIENT = "./log4j2_client.xml";
    
    /**
     * Log configuration file for romexis viewer.
     */
    public static final String LOG_CONFIG_FILE_ROMEXIS_VIEWER = "./log4j2_viewer.xml";
    
    /**
     * Log configuration file for romexis administrator tools.
     */
    public static final String LOG_CONFIG_FILE_RX_CONFIG = "./log4j2_rxconfig.xml";

    public static final String LOG_CONFIG_FILE_DX_LOADER = "./log4j2_dxloader.xml";

    /**
     * Filename of default Romexis log4j configuration file.
     */
    public static final String LOG_CONFIG_FILE_DEFAULT = "./log4j2.xml";
    
    /**
     * Configuration file's ending in prefered adapter name, e.g. CLIENT_FILE. 
     * 
     */
    public static final String LOG_ADAPTER_FILE_ENDING = "_FILE";

    public static final String LOG_ADAPTER_ROLLINGFILE_ENDING = "_ROLLINGFILE";
    
    public static final String LOG_ADAPTER_CLIENT_FILE = "CLIENT" + LOG_ADAPTER_FILE_ENDING;

    public static final String LOG_ADAPTER_ROLLING_CLIENT_FILE = "CLIENT" + LOG_ADAPTER_ROLLINGFILE_ENDING;

    /**
     * Current logger instance. Type of this logger instanced is defined by
     * application type.
     */
    public static Logger LOG = initApplicationLogger(LOGGER_ROMEXIS_DEFAULT);
    
    /**
     * Although declared after LOG, this is a compile-time constant, so it is already usable when
     * the initializer above runs.
     */
    public static final String MAC_DEFAULT_LOG_PATH = "/Library/Logs/Acmedent/Romexis";

    /**
     * Constructor is hidden, since only static method are allowed to call
     * provided by this class. This is done so that logger load can be under
     * control for all Romexis applications.
     */
    private RxLogWriter() {
    }

    /**
     * initializes application specific log file writer. A warning is given if
     * the logger was already initialized with a name other than
     * LOGGER_ROMEXIS_DEFAULT.<br>
     * applicationName label is taken from constants; LOGGER_ROMEXIS_DEFAULT,
     * LOGGER_ROMEXIS_CLIENT, LOGGER_ROMEXIS_SERVER, LOGGER_ROMEXIS_ADMIN.
     * Remember that only static log functions are accessible on this reader, e.q.
     * RxLogWriter.LOG.info("My message here"), RxLogWriter.LOG.debug( "My
     * debug message here").<br>
     * Note! The method is synchronized to keep several threads from
     * trying to load logger at the same time. If logging instance is
     * initialized with some other constant than one of the known names then
     * the client configuration file is used.
     *
     * @param applicationName can be one of the RxLogWriter constants
     * @return the current logger instance
     */
    public static synchronized Logger initApplicationLogger(String applicationName) {
        // check if logger is already initialized to warn this case, but
        // this is not context sensitive so false warnings might appear.
        if (LOG != null && !LOG.getName().equals(LOGGER_ROMEXIS_DEFAULT)) {
            // Only an earlier non-default name triggers this. Re-initializing after the default
            // logger is silent.
            LOG.warn("Initializing logger '" + applicationName + "' but was already " + "initialized as '" + LOG.getName() + "'");
        }
        
        // These system properties are set before the configuration is loaded, so a configuration
        // that refers to them sees the values. An existing non-empty value is kept.
        if(RxTools.isMacOS()) {
            String romexisLogPath = System.getProperty("romexisLogPath");
            if(romexisLogPath == null || romexisLogPath.isEmpty()) {
                System.setProperty("romexisLogPath", MAC_DEFAULT_LOG_PATH);
                if (LOG != null) {
                    LOG.warn("Mac OS detected but no 'romexisLogPath' configured - default log path set in system variable: " + MAC_DEFAULT_LOG_PATH);
                }
            }
        }
        
        String workstationName = System.getProperty("workstationName");
        if(workstationName == null || workstationName.isEmpty()) {
            String pcName = RxTools.getClientName();
            System.setProperty("workstationName", pcName);
        }

        // finds valid log configuration according to the given argument.
        determineConfiguration(applicationName);

        // actually log instance is loaded from configuration file
        // according to arguments.
        LOG = LogManager.getLogger(applicationName); // uses the properties
        // set above

        return LOG;
    }

    /**
     * Finds valid log4j2 configuration file. Called at initApplicationLogger(..)
     *
     * @param applicationName
     */
    private static void determineConfiguration(String applicationName) {
        File log4j2ConfigFile = new File("../log4j2.xml");
        
        //if log4j.configurationFile is defined in JVM arguments then it is used first
        String romexisLogConfigFilePathFromJvmArgs = System.getProperty("log4j.configurationFile");
        
        // A non-empty log4j.configurationFile JVM property overrides the choice by application
        // name.
        if(romexisLogConfigFilePathFromJvmArgs != null && !romexisLogConfigFilePathFromJvmArgs.isEmpty()) {
            log4j2ConfigFile = new File(romexisLogConfigFilePathFromJvmArgs);
        } else {

            // Names are compared case-insensitively. The default logger tries ./log4j2.xml, then
            // the server file, then the client file. The client file is used even if it does not
            // exist.
            if (applicationName.equalsIgnoreCase(LOGGER_ROMEXIS_DEFAULT)) {
              log4j2ConfigFile = new File(LOG_CONFIG_FILE_DEFAULT);

              if (!log4j2ConfigFile.exists())
                log4j2ConfigFile = new File(LOG_CONFIG_FILE_ROMEXIS_SERVER);

              if (!log4j2ConfigFile.exists())
                log4j2ConfigFile = new File(LOG_CONFIG_FILE_ROMEXIS_CLIENT);
            } else if (applicationName.equalsIgnoreCase(LOGGER_ROMEXIS_SERVER)) {
                log4j2ConfigFile = new File(LOG_CONFIG_FILE_ROMEXIS_SERVER);
            } else if (applicationName.equalsIgnoreCase(LOGGER_ROMEXIS_BROKER)) {
                log4j2ConfigFile = new File(LOG_CONFIG_FILE_RX_BROKER);
            } else if (applicationName.equalsIgnoreCase(LOGGER_ROMEXIS_VIEWER)) {
                log4j2ConfigFile = new File(LOG_CONFIG_FILE_ROMEXIS_VIEWER);
            } else if (applicationName.equalsIgnoreCase(LOGGER_ROMEXIS_ADMIN)) {
                log4j2ConfigFile = new File(LOG_CONFIG_FILE_RX_CONFIG);
            } else if (applicationName.equalsIgnoreCase(LOGGER_ROMEXIS_DX_LOADER)) {
                log4j2ConfigFile = new File(LOG_CONFIG_FILE_DX_LOADER);
            } else if (applicationName.equalsIgnoreCase(LOGGER_ROMEXIS_CLIENT)) {
                log4j2ConfigFile = new File(LOG_CONFIG_FILE_ROMEXIS_CLIENT);
            }
            else {
                // Names without their own file, such as LOGGER_ROMEXIS_THIN_CLIENT or
                // LOGGER_ROMEXIS_LICENSE_SERVER, fall back to the client configuration. All paths
                // are relative to the working directory.
                log4j2ConfigFile = new File(LOG_CONFIG_FILE_ROMEXIS_CLIENT);
            }
        }
        
        // The chosen file is applied before getLogger() runs, so the returned logger uses its
        // appenders.
        setConfigLocation(log4j2ConfigFile);
    }

    /**
     * Tells log4j2 from which configuration file the logger has
     * to be loaded.
     *
     * @param log4j2ConfigFile
     */
    private static void setConfigLocation(File log4j2ConfigFile) {
        // An IOException here also goes to stderr, because LOG is null during the first call from
        // the static initializer.
        String logFileCanonicalPath = "";
        try {
            logFileCanonicalPath = log4j2ConfigFile.getCanonicalPath();
        } catch (IOException e) {
            if (LOG != null) {
                LOG.error(e);
            }
            System.err.println("Error while loading log configuration file: " + e.getMessage());
        }

        // Each time setConfigLocation is called Log4J2 automatically parses
        // and updates loggers and appenders based on new configuration file.
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        // This reconfigures the running context. Loggers already handed out, including the
        // previous LOG, follow the new configuration.
        context.setConfigLocation(log4j2ConfigFile.toURI());
    }

    /**
     * writes stack info of all threads to current log instance.
     * Writes with level error.
     */
    public static synchronized void writeAllStackTraces() {
        try {
            // A single snapshot. Threads started afterwards are not included.
            Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();

            // Printout thread stack traces to the log
            for (Thread t : stacks.keySet()) {
                // Everything is logged at ERROR level. Frames are numbered from [0], the innermost
                // call, with "\r\n" line breaks on every platform.
                LOG.error("Thread " + t.getName() + " " + t.getId() + " " + t.getState() + " "
                        + t.getThreadGroup() + "\r\n");
                StackTraceElement[] stack = stacks.get(t);
                String errorStackMsg = "";
                for (int j = 0; j < stack.length; j++) {
                    errorStackMsg += "[" + j + "] " + stack[j] + "\r\n";
                }

                LOG.error(errorStackMsg);
                LOG.error("\r\n\r\n");
            }
        } catch (Throwable t) {
            // Any Throwable from the dump, including one from the logger, is caught here and
            // reported at DEBUG level.
            LOG.debug("Failed to write to log file\n" + t);
        }
    }

    /**
     * Date and time with seconds, joined by a single space, in the formats RxTimeTools produces.
     */
    public static String getDateString() {
        RxDateTime dateTime = RxTimeTools.getRxDateTime();
        String date = RxTimeTools.formatDate(dateTime.m_Date);
        String time = RxTimeTools.formatTimeWithSecs(dateTime.m_Time);
        return date +" " +time;
    }
}
