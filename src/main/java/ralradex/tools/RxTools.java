/*
 * Collects static helpers that detect the platform (OS, bitness, remote session, read-only medium)
 * and locate the install folder, a bundled JRE, config files and log folders. The lookups use the
 * class's code source, the class path, the working directory and log4j2 appenders, falling back to
 * fixed folders or FileTools.getTempDir. It also converts lists to arrays by reflection and
 * installs process-wide security and exception handlers. The exception handlers log the throwable
 * and, when asked, pass it to showErrorDialog, which drops known toolkit noise and then builds a
 * modal report dialog on the event thread. A volatile flag skips a second report while one is
 * open.
 */
package ralradex.tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;

import ralradex.types.RomexisVersion;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class RxTools {

    private RxTools() {

    }

    /**
     * Returns a directory, not a file: the parent of the log4j2 file appender's file when that can
     * be resolved, otherwise a per-OS fallback. Any exception from the appender lookup, including
     * a logger that is not a log4j2 core logger, is logged and falls through to the fallback.
     */
    public static String getLogFilePath() {

        try {
            String logFilePath = getLoggerFilePath();

            if (logFilePath == null || logFilePath.isEmpty()) {
                RxLogWriter.LOG.info("Could not fetch log dir according to log4j2 config");
            } else {

                File logFile = new File(logFilePath);
                // Both checks are needed: the configured file may not exist yet, and only an
                // existing file with an existing parent directory yields a canonical folder here.
                if (logFile.isFile() && logFile.getParentFile().isDirectory()) {
                    return logFile.getParentFile().getCanonicalPath();
                }
            }
        } catch (Exception e) {
            RxLogWriter.LOG.error("Could not return log4j2 log path. ", e);
        }

        // On macOS a fixed system log folder is created on demand; if mkdirs fails, or on any
        // other OS, the temp directory is used.
        if (isMacOS()) {

            File folder = new File("/Library/Logs/Taltalor/Romexis");
            boolean dirExists = true;

            if (!folder.exists()) {
                dirExists = folder.mkdirs();
            }
            if (dirExists) {
                return "/Library/Logs/Taltalor/Romexis";
            }

            RxLogWriter.LOG.debug("Could not create logfile-path: /Library/Logs/Taltalor/Romexis. Using temp directory instead.");
            return FileTools.getTempDir();

        } else {
            return FileTools.getTempDir();
        }
    }

    /**
     * The Windows paths are relative to the working directory. The 64-bit JRE is chosen only when
     * the caller does not force 32-bit and this process is itself 64-bit. Returns null when the
     * executable is missing or cannot be canonicalised, and on any OS other than Windows or macOS,
     * which has no bundled JRE (callers then use "java" from the path).
     */
    public static String getCanonicalPathToJavaCmd(boolean use32bitJavaOnWindows) throws UnsupportedOperationException {

        File f;
        if (isWindowsOS()) {
            if (!use32bitJavaOnWindows && is64bitProcess()) {
                f = new File("../tools/jre_x64/bin/java.exe");
            } else {
                f = new File("../tools/jre_x86/bin/java.exe");
            }

        } else if (isMacOS()) {
            f = new File("/Applications/Taltalor/Romexis/tools/jre/bin/java");
            // If the fixed macOS location has no java binary, it is looked up under the folder
            // found by locateApplicationPath, e.g. "/opt/app" gives "/opt/app/tools/jre/bin/java".
            if (!f.exists() || !f.isFile()) {
                String appPath = locateApplicationPath();
                if (appPath != null && !appPath.isEmpty()) {
                    f = new File(appPath + "/" + "tools/jre/bin/java");
                }
            }
        } else {
            return null;
        }

        // A path that exists but is a directory is treated the same as a missing one.
        if (!f.exists() || !f.isFile()) {
            RxLogWriter.LOG.info("Java executable not found in default path: " + f.getPath());
            return null;
        }

        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            RxLogWriter.LOG.info("Could not determine canonical path: " + f.getPath());

            return null;
        }
    }

    /**
     * Same as the flag form with 32-bit not forced, so a 64-bit process on Windows gets the 64-bit
     * JRE.
     */
    public static String getCanonicalPathToJavaCmd() throws UnsupportedOperationException {
        return getCanonicalPathToJavaCmd(false);
    }

    /**
     * Checks a java command by running it with "-version", with the child's output going to this
     * process's streams. It is true only when the process ends within 1.5 seconds with exit code
     * 0. A start failure (no such command) or an interrupt gives false.
     */
    public static boolean javaExists(String java) {
        try {
            ProcessBuilder pb = new ProcessBuilder(java, "-version");
            Process p = pb.inheritIO().start();
            // waitFor returns false on timeout, so a slow start counts as not found rather than
            // blocking the caller.
            boolean ran = p.waitFor(1500, TimeUnit.MILLISECONDS);
            if (!ran) {
                return false;
            }
            if (p.exitValue() == 0) {
                return true;
            }
            return false;

        } catch (IOException | InterruptedException e) {
            RxLogWriter.LOG.info("Did not find java: " + e.toString());
            RxLogWriter.LOG.catching(e);
            return false;
        }

    }

    /**
     * Returns a log folder with a trailing slash: a fixed folder on macOS, otherwise a subfolder
     * of FileTools.getAppDataFolder(). Each is created if absent, and the temp directory is used
     * when creation fails.
     */
    public static String getLogFilePathCalibTool() {

        String strFolder;
        if (isMacOS()) {
            strFolder = "/Library/Logs/Taltalor/";
            File folder = new File(strFolder);
            boolean dirExists = true;

            if (!folder.exists()) {
                dirExists = folder.mkdirs();
            }
            if (dirExists) {
                return strFolder;
            }
            RxLogWriter.LOG.debug("Could not create logfile-path: " + strFolder + ". Using temp directory instead.");

        } else {
            strFolder = FileTools.getAppDataFolder() + "/Taltalor/Logs/";
            File folder = new File(strFolder);
            boolean dirExists = true;

            if (!folder.exists()) {
                dirExists = folder.mkdirs();
            }
            if (dirExists) {
                return strFolder;
            }
            RxLogWriter.LOG.debug("Could not create logfile-path: " + strFolder + ". Using temp directory instead.");
        }

        return FileTools.getTempDir();
    }

    /**
     * Reads the JVM data-model property, so the result reflects this JVM, not the OS. A missing
     * property gives false, and "64" gives true.
     */
    public static boolean is64bitProcess() {
        boolean is64Bit = false;
        String prop = System.getProperty("sun.arch.data.model");
        if (prop != null) {
            if (prop.contains("64")) {
                is64Bit = true;
            }
        }
        return is64Bit;
    }

    /**
     * Used to choose the 64-bit JRE and similar Windows-only paths; false on every non-Windows OS
     * regardless of bitness.
     */
    public static boolean is64bitWindowsProcess() {

        return (isWindowsOS() && is64bitProcess());
    }

    /**
     * Treats a session-name environment value starting with "ica", in any case, as a remote
     * session. A missing variable or an exception from the lookup gives false.
     */
    public static boolean isCitrixSession() {
        String sessionname;
        try {
            sessionname = ((java.lang.System.getenv("sessionname")));
        } catch (Exception e) {
            RxLogWriter.LOG.info(RxTools.class.getSimpleName() + "::isCitrixSession: caught Exception: " + e.getMessage());
            RxLogWriter.LOG.catching(e);
            RxLogWriter.LOG.catching(e);
            return false;

        }
        if (sessionname == null) {
            return false;
        }
        if (sessionname.toLowerCase().startsWith("ica")) {
            return true;

        }
        return false;
    }

    /**
     * Null means not yet tested; after the first call it holds the result for the rest of the
     * process.
     */
    private static Boolean bIsRunningFromCDCached = null;

    /**
     * Tests whether the working directory is writable by creating a probe file there and asking if
     * it can be written, then deleting it. Any exception, such as createNewFile failing on a
     * read-only medium, is treated as running from CD.
     */
    public static boolean isRunningFromCD() {
        try {
            if (bIsRunningFromCDCached == null) {
                File file = new File("romexisCDWriteTestFile");
                if (!file.exists()) {
                    file.createNewFile();
                }
                bIsRunningFromCDCached = !file.canWrite();
                file.delete();
            }
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
            bIsRunningFromCDCached = true;
        }
        return bIsRunningFromCDCached;
    }

    /**
     * Lazy cache for isWindowsOS; null until the first call.
     */
    private static Boolean m_bCachedIsWindows = null;

    /**
     * Matches "win" anywhere in os.name, lower-cased with Locale.ROOT so a locale such as Turkish
     * does not change the letters. A missing property gives false.
     */
    public static boolean isWindowsOS() {
        if (m_bCachedIsWindows == null) {
            String os = System.getProperty("os.name");

            if (os != null && os.toLowerCase(Locale.ROOT).indexOf("win") >= 0) {
                m_bCachedIsWindows = true;
            } else {
                m_bCachedIsWindows = false;
            }
        }
        return m_bCachedIsWindows;
    }

    /**
     * Lazy cache for isMacOS; null until the first call.
     */
    private static Boolean m_bCachedIsMac = null;

    public static boolean isMacOS() {
        if (m_bCachedIsMac == null) {
            String os = System.getProperty("os.name");

            if (os != null && os.toLowerCase(Locale.ROOT).indexOf("mac") >= 0) {
                m_bCachedIsMac = true;
            } else {
                m_bCachedIsMac = false;
            }

        }
        return m_bCachedIsMac;
    }

    /**
     * Prefers the CLIENTNAME environment variable. An empty value or "CONSOLE", in any case,
     * counts as absent and falls back to the local host name. If that lookup fails, a fixed
     * placeholder text is returned, so the result is never null.
     */
    public static String getClientName() {
        String clientName = System.getenv("CLIENTNAME");

        if (clientName != null) {
            if (clientName.length() == 0) {
                clientName = null;
            } else if (clientName.toUpperCase().equals("CONSOLE")) {
                clientName = null;
            }
        }

        if (clientName == null) {
            InetAddress inetAddress = null;
            try {
                inetAddress = InetAddress.getLocalHost();
                clientName = inetAddress.getHostName();
            } catch (Exception e) {
                RxLogWriter.LOG.info("Failed to get InetAddress\n" + e, false);
                clientName = " clientName not available ";
            }
        }
        return clientName;
    }

    /**
     * Returns the local host name, or an empty string when the host cannot be resolved.
     */
    public static String getWorkstationName() {

        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            RxLogWriter.LOG.info(RxTools.class.getSimpleName() + "::getWorkstationName: Caught UnknownHostException: " + e.getMessage());
            RxLogWriter.LOG.catching(e);
            return "";
        }
    }

    public static String getClientIP() {
        String ip = null;
        try {
            InetAddress inetAddress = InetAddress.getLocalHost();
            ip = inetAddress.getHostAddress();
        } catch (Exception e) {
            RxLogWriter.LOG.info("getClientIP(): Failed to get InetAddress\n" + e, false);
        }
        return ip;
    }

    /**
     * Calls the named public no-argument getter on every element and collects the Integer results.
     * An empty list gives null rather than an empty array. For elements whose getId returns 5 and
     * 7, the result is [5, 7].
     */
    public static int[] arrListToIntArr(ArrayList arrlist, String strGetMethod) {
        int size = arrlist.size();
        if (size == 0) {
            return null;
        }

        Object ob = arrlist.get(0);
        Method getMethod = null;
        try {
            // The getter is resolved once from the first element's class and reused. All elements
            // must be of that class or a subclass, otherwise invoke throws and the whole result
            // becomes null.
            getMethod = ob.getClass().getMethod(strGetMethod);
        } catch (Exception ex) {
            return null;
        }

        int[] iarr = new int[size];
        for (int n = 0; n < size; n++) {
            ob = arrlist.get(n);
            try {
                // A getter declared to return int also works, since invoke boxes it. A null result
                // fails at intValue and, like any other failure, makes the method return null.
                Integer i = (Integer) getMethod.invoke(ob);
                iarr[n] = i.intValue();
            } catch (Exception ex) {
                return null;
            }
        }
        return iarr;
    }

    /**
     * Same contract as arrListToIntArr but for String getters. A getter returning null stores null
     * in that slot instead of failing.
     */
    public static String[] arrListToStringArr(ArrayList arrlist, String strGetMethod) {
        int size = arrlist.size();
        if (size == 0) {
            return null;
        }

        Object ob = arrlist.get(0);
        Method getMethod = null;
        try {
            getMethod = ob.getClass().getMethod(strGetMethod);
        } catch (Exception ex) {
            return null;
        }

        String[] sarr = new String[size];
        for (int n = 0; n < size; n++) {
            ob = arrlist.get(n);
            try {
                sarr[n] = (String) getMethod.invoke(ob);
            } catch (Exception ex) {
                return null;
            }
        }
        return sarr;
    }

    /**
     * LinkedList form of arrListToIntArr with the same rules: null on an empty list, a missing
     * getter or any failed call.
     */
    public static int[] linkedListToIntArr(LinkedList list, String strGetMethod) {
        int size = list.size();
        if (size == 0) {
            return null;
        }

        Object ob = list.get(0);
        Method getMethod = null;
        try {
            getMethod = ob.getClass().getMethod(strGetMethod);
        } catch (Exception ex) {
            return null;
        }

        int[] iarr = new int[size];
        for (int n = 0; n < size; n++) {
            ob = list.get(n);
            try {
                Integer i = (Integer) getMethod.invoke(ob);
                iarr[n] = i.intValue();
            } catch (Exception ex) {
                return null;
            }
        }
        return iarr;
    }

    /**
     * LinkedList form of arrListToStringArr; null slots are kept and any failure returns null.
     */
    public static String[] linkedListToStringArr(LinkedList list, String strGetMethod) {
        int size = list.size();
        if (size == 0) {
            return null;
        }

        Object ob = list.get(0);
        Method getMethod = null;
        try {
            getMethod = ob.getClass().getMethod(strGetMethod);
        } catch (Exception ex) {
            return null;
        }

        String[] sarr = new String[size];
        for (int n = 0; n < size; n++) {
            ob = list.get(n);
            try {
                sarr[n] = (String) getMethod.invoke(ob);
            } catch (Exception ex) {
                return null;
            }
        }
        return sarr;
    }

    /**
     * Compares ignoring order: it requires equal lengths and that each value of the first array
     * occurs somewhere in the second. For example, [3, 1] and [1, 3] give true, and [1, 2] and [1,
     * 2, 3] give false on length. A null array throws.
     */
    public static boolean intArraysEqual(int[] iarr1, int[] iarr2) {
        boolean bEquals = true;
        if (iarr1.length != iarr2.length) {
            bEquals = false;
        } else {
            boolean bFound = false;
            // The outer loop stops at the first value with no match, since bEquals is then false.
            for (int i = 0; bEquals && i < iarr1.length; i++) {
                bFound = false;
                for (int j = 0; !bFound && j < iarr2.length; j++) {
                    if (iarr1[i] == iarr2[j]) {
                        bFound = true;
                    }
                }
                if (!bFound) {
                    bEquals = false;
                }
            }
        }
        return bEquals;
    }

    /**
     * Returns only the last name of the canonical application folder, e.g. "/opt/app/lib/.." gives
     * "lib"'s parent "app". It returns an empty string when no folder is found or canonicalisation
     * fails.
     */
    public static String getRxFolderName() {

        String folderPath = locateApplicationPath();
        if (folderPath != null) {
            File folder = new File(folderPath);
            if (folder.exists()) {
                try {
                    return (folder.getCanonicalFile().getName());
                } catch (IOException e) {
                    RxLogWriter.LOG.debug("Romexis installation -folder name search failed : " + e);
                    return ("");
                }
            }
        }
        return "";
    }

    /**
     * Gives the jar file, or the classes directory, this class was loaded from. Going through
     * toURI decodes escapes such as %20 in the URL.
     */
    private static File getPathToCurrentClass() throws Exception {
        URL classURL = RxTools.class.getProtectionDomain().getCodeSource().getLocation();
        final File classFile = new File(classURL.toURI().getPath());
        return classFile;
    }

    /**
     * Returns the folder two levels above this class's code source, e.g. the jar
     * "/opt/app/lib/x.jar" gives "/opt/app". If that fails or the folder does not exist, it scans
     * the class path and the working directory for the known jar names. Only the first route
     * returns a canonical path; the others return a path ending in "../", or null if nothing
     * matches.
     */
    public static String locateApplicationPath() {
        // Try first by locating the path to "this" jar
        try {
            File applicationFilePath = getPathToCurrentClass();
            File parentPath = applicationFilePath.getParentFile();
            if (parentPath != null) {
                // Parent of the parent: the jar's directory and then the folder above it.
                File wantedPath = parentPath.getParentFile();
                if (wantedPath != null && wantedPath.exists()) {
                    String newPath = wantedPath.getCanonicalPath();
                    return newPath;
                }
            }

        } catch (Exception e) {
            RxLogWriter.LOG.debug(RxTools.class.getSimpleName() + "::locateApplicationPath: Caught Exception when locating application");
            RxLogWriter.LOG.catching(e);
            RxLogWriter.LOG.catching(e);
        }

        RxLogWriter.LOG.debug(RxTools.class.getSimpleName() + "::locateApplicationPath: Determine path from classpath");

        String retPath = null;
        boolean bFound = false;
        String jarModule = "RomexisServer.jar";
        String classpath = System.getProperty("java.class.path");
        StringTokenizer tokenizer = new StringTokenizer(classpath, File.pathSeparator);
        while (!bFound && tokenizer.hasMoreTokens()) {
            String path = tokenizer.nextToken();
            RxLogWriter.LOG.debug(RxTools.class.getSimpleName() + "::locateApplicationPath: Token: " + path);
            // The first existing class-path entry ending with the server jar name wins, e.g.
            // "/opt/app/lib/RomexisServer.jar" becomes "/opt/app/lib/../".
            if (path.endsWith(jarModule)) {
                File file = new File(path);
                if (file.exists() == true) {
                    RxLogWriter.LOG.debug(RxTools.class.getSimpleName() + "::locateApplicationPath: FOUND");
                    path = path.substring(0, path.length() - jarModule.length());
                    retPath = path + "../";
                    bFound = true;
                }
            }
        }

        String userDir = System.getProperty("user.dir");
        // A separator is appended so that the jar names below join correctly, for either slash
        // style.
        if (!userDir.endsWith("/") && !userDir.endsWith("\\")) {
            userDir += File.separator;
        }
        // The working directory is checked for the server jar first and then the client jar. Both
        // map to the folder above the working directory.
        if (!bFound) {
            String path = userDir + "RomexisServer.jar";
            File file = new File(path);
            if (file != null && file.exists() == true) {
                retPath = userDir + "../";
                bFound = true;
            }
        } // if (!bFound)
        if (!bFound) {
            String path = userDir + "Romexis.jar";
            File file = new File(path);
            if (file != null && file.exists() == true) {
                retPath = userDir + "../";
                bFound = true;
            }
        } // if (!bFound)

        return retPath;
    }

    /**
     * Resolves relativePath against the folder above the directory holding jarModule, as found on
     * the class path. It falls back to the folder above the working directory. It returns null
     * when neither candidate exists.
     */
    public static File locateConfigFile(String relativePath, String jarModule) {
        File file = null;

        String classpath = System.getProperty("java.class.path");
        StringTokenizer tokenizer = new StringTokenizer(classpath, File.pathSeparator);
        // Only the first class-path entry ending with jarModule is used; a missing file there is
        // not followed by a search of later entries.
        while (file == null && tokenizer.hasMoreTokens()) {
            String path = tokenizer.nextToken();
            if (path.endsWith(jarModule)) {
                // A bare jar name means the jar sits in the working directory, so the path becomes
                // "../" plus relativePath. Otherwise "lib/x.jar" with "conf/a.ini" gives
                // "lib/../conf/a.ini".
                if (path.equals(jarModule)) {
                    path = "../" + relativePath;
                } else {
                    path = path.substring(0, path.length() - jarModule.length());
                    path = path + "../" + relativePath;
                }
                file = new File(path);
            } // if (path.endsWith(jarModule))
        } // while (tokenizer.hasMoreTokens())

        // Turns a non-existent class-path candidate into null, so the working-directory fallback
        // is tried.
        if (file != null && file.exists() != true) {
            file = null;
        }

        if (file == null) {
            String userDir = System.getProperty("user.dir");

            String path = userDir + "/../" + relativePath;
            file = new File(path);

            if (file != null && file.exists() != true) {
                file = null;
            }
        }

        return file;
    }

    /**
     * Tries the two server jar names in order via locateConfigFile, then a fixed folder on the C
     * drive. It returns null when none has the file.
     */
    public static File findServerFile(String filename) {
        File file;
        file = locateConfigFile(filename, "RomexisServer.jar");

        if (file == null) {
            file = locateConfigFile(filename, "RomexisServerBase.jar");
        }
        if (file == null) {
            file = new File("c:/projects/romexis/" + filename);
            if (file.exists() != true) {
                file = null;
            }
        }

        return file;
    }

    /**
     * Client counterpart of findServerFile: it tries the two client jar names, then the same fixed
     * folder.
     */
    public static File findClientFile(String filename) {
        File file;

        file = locateConfigFile(filename, "Romexis.jar");

        if (file == null) {
            file = locateConfigFile(filename, "RomexisViewer.jar");
        }
        if (file == null) {
            file = new File("c:/projects/romexis/" + filename);
            if (file.exists() != true) {
                file = null;
            }
        }

        return file;
    }

    /**
     * Searches java.library.path for a file whose name matches, ignoring case. Each entry may be a
     * file itself or a directory whose direct children are checked; subfolders are not searched.
     * The first match in path order is returned, and null otherwise.
     */
    public static File findFileFromLibraryPath(String filename) {

        String libpath = System.getProperty("java.library.path");

        if (libpath == null) {
            return null;
        }

        String FILE_SEPARATOR = System.getProperty("file.separator");

        // Entries are split on semicolons only, so the whole property is one entry when another
        // separator is used.
        String[] splitted = libpath.split(";");

        for (String path : splitted) {
            File f = new File(path);

            if (f.isFile()) {
                String fName = f.getName();

                if (fName.equalsIgnoreCase(filename)) {
                    return f;
                }
            } else {
                // list returns null for a missing path or a non-directory, and such entries are
                // skipped.
                String[] content = f.list();
                if (content != null) {
                    for (String fileInFolder : content) {
                        String fullPath = path + FILE_SEPARATOR + fileInFolder;
                        f = new File(fullPath);
                        if (f.isFile()) {
                            String fName = f.getName();

                            if (fName.equalsIgnoreCase(filename)) {
                                return f;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Installs a manager only when none is set, so a manager that is already installed stays in
     * place.
     */
    public static void installSecurityManager() {
        if (System.getSecurityManager() == null) {
            System.setSecurityManager(createSecurityManager());
        }
    }

    /**
     * Both overridden checks return without throwing, so every permission and delete check
     * performed through this manager passes.
     */
    private static SecurityManager createSecurityManager() {
        return new SecurityManager() {

            // allow anything.
            @Override
            public void checkPermission(Permission perm) {

            }

            @Override
            public void checkDelete(String file) {

            }
        };
    }

    /**
     * Replaces the JVM-wide policy with one that grants AllPermission to every code source.
     * refresh does nothing because the set never changes.
     */
    public static void setRxPolicy() {
        Policy.setPolicy(new Policy() {
            @Override
            public PermissionCollection getPermissions(CodeSource codesource) {

                Permissions perms = new Permissions();
                perms.add(new AllPermission());
                return perms;

            }

            @Override
            public void refresh() {
            }
        });
    }

    /**
     * Sets a handler on the given thread only. It logs the throwable with the thread's name and,
     * when showDialog is true, passes it to the error dialog.
     */
    public static void setUncatchedExpHandler(Thread tread, boolean showDialog) {

        tread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread t, Throwable e) {
                String msg = "Uncaught exception in thread: " + t.getName();
                RxLogWriter.LOG.error(msg, e);

                if (showDialog) {
                    showErrorDialog(e, msg);
                }
            }
        });
    }

    /**
     * Empty parameter list for the reflective Desktop.getDesktop and Desktop.mail lookups.
     */
    private static final Class<?>[] NO_PARAMETERS = new Class[0];

    /**
     * Parameters for {@code mail} methods which accept an URI.
     */
    private static final Class<?>[] MAIL_PARAMETERS = {URI.class};

    /**
     * Empty argument array for reflective calls.
     */
    private static final Object[] NO_ARGUMENTS = new Object[0];

    /**
     * The {@code java.awt.Desktop} class or {@code null}.
     */
    private static Class<?> desktopClass;

    /**
     * The {@code Desktop.getDesktop()} method, or {@code null}.
     */
    private static Method getDesktopMethod;

    /**
     * The {@code Desktop.mail()} method, or {@code null}.
     */
    private static Method mailMethod;

    /**
     * The {@code Desktop.mail(URI)} method, or {@code null}.
     */
    private static Method mailURIMethod;

    static {
        // Resolves Desktop and its methods by reflection. A missing class or method leaves the
        // remaining fields null, which isDesktopAvailable checks.
        try {
            desktopClass = Class.forName("java.awt.Desktop");
            getDesktopMethod = desktopClass.getMethod("getDesktop", NO_PARAMETERS);
            mailMethod = desktopClass.getMethod("mail", NO_PARAMETERS);
            mailURIMethod = desktopClass.getMethod("mail", MAIL_PARAMETERS);
        } catch (NoSuchMethodException ex) {
            /**
             * Ignore this exception: methods specified above were not found.
             */
        } catch (ClassNotFoundException ex) {
            /**
             * Ignore this exception: desktop class was not found.
             */
        }
    }

    /**
     * True only when the reflective getDesktop lookup succeeded and the call returns a Desktop.
     * Exceptions, for example on a headless system, are logged and give false.
     */
    public static boolean isDesktopAvailable() {
        boolean available = false;
        if (desktopClass != null && getDesktopMethod != null) {
            try {
                // getDesktop is static, so the receiver argument passed here is ignored and no
                // arguments are supplied.
                Object desktop = getDesktopMethod.invoke(NO_PARAMETERS);
                if (desktop != null && (desktop instanceof Desktop)) {
                    available = true;
                }
            } catch (Exception ex) {
                RxLogWriter.LOG.error(ex);
            }
        }
        return available;
    }

    /**
     * True while the report dialog is open. It is read and written on the event thread, where a
     * modal dialog keeps dispatching events, so a second report queued meanwhile is skipped.
     */
    private static volatile boolean m_ShowingErroDialog = false;

    /**
     * Decides whether a throwable reaches the user. IllegalArgumentException and
     * ClassCastException are always only logged. Some NullPointerException,
     * ArrayIndexOutOfBoundsException and IllegalStateException cases are only logged when their
     * stack points into specific Swing, JavaFX or glass toolkit methods. Anything else is handed
     * to the event thread to build the dialog.
     */
    private static void showErrorDialog(final Throwable e, final String msg) {
        RxLogWriter.LOG.debug("RxTools:showErrorDialog:" + e.getClass().getName());

        if (e instanceof java.lang.IllegalArgumentException) {
            RxLogWriter.LOG.debug("RxTools:showErrorDialog:not showing illegalArgumentException on screen");
            RxLogWriter.LOG.catching(e);
            return;
        }

        if (e instanceof java.lang.ClassCastException) {
            RxLogWriter.LOG.debug("RxTools:showErrorDialog:not showing ClassCastException on screen");
            RxLogWriter.LOG.catching(e);
            return;
        }

        // These checks look only at the top stack frame, so the same exception raised one call
        // deeper still reaches the dialog.
        if (e instanceof java.lang.NullPointerException) {
            if (e.getStackTrace() != null && e.getStackTrace().length > 0 && e.getStackTrace()[0].getClassName().equals("sun.swing.JLightweightFrame") && e.getStackTrace()[0].getMethodName().equals("updateClientCursor")) {
                RxLogWriter.LOG.debug("RxTools:showErrorDialog:not showing NullPointerException on screen");
                RxLogWriter.LOG.catching(e);
                return;
            }
            if (e.getStackTrace() != null && e.getStackTrace().length > 0 && e.getStackTrace()[0].getClassName().equals("javafx.embed.swing.SwingNode") && e.getStackTrace()[0].getMethodName().contains("setImageBounds")) {
                RxLogWriter.LOG.debug("RxTools:showErrorDialog:not showing NullPointerException on screen");
                RxLogWriter.LOG.catching(e);
                return;
            }
            if (e.getStackTrace() != null && e.getStackTrace().length > 0 && e.getStackTrace()[0].getClassName().equals("javafx.embed.swing.SwingNode") && e.getStackTrace()[0].getMethodName().contains("setImageBuffer")) {
                RxLogWriter.LOG.debug("RxTools:showErrorDialog:not showing NullPointerException on screen");
                RxLogWriter.LOG.catching(e);
                return;
            }
            if (e.getStackTrace() != null && e.getStackTrace().length > 0 && e.getStackTrace()[0].getClassName().equals("javafx.scene.Scene$ScenePeerListener") && e.getStackTrace()[0].getMethodName().contains("scrollEvent")) {
                RxLogWriter.LOG.debug("RxTools:showErrorDialog:not showing NullPointerException on screen");
                RxLogWriter.LOG.catching(e);
                return;
            }
        }
        // Unlike the other filters, this one scans every frame of the stack for the JavaFX bounds
        // method.
        if (e instanceof java.lang.ArrayIndexOutOfBoundsException) {
            if (e.getStackTrace() != null) {
                for (int i = 0; i < e.getStackTrace().length; i++) {
                    if (e.getStackTrace()[i].getClassName().equals("javafx.scene.Parent") && e.getStackTrace()[i].getMethodName().equals("updateCachedBounds")) {
                        RxLogWriter.LOG.debug("RxTools:showErrorDialog:not showing ArrayIndexOutOfBoundsException on screen");
                        RxLogWriter.LOG.catching(e);
                        return;
                    }
                }

            }
        }
        if (e instanceof java.lang.IllegalStateException) {
            if (e.getStackTrace() != null && e.getStackTrace().length > 0 && e.getStackTrace()[0].getClassName().equals("com.sun.glass.ui.View") && e.getStackTrace()[0].getMethodName().equals("checkNotClosed")) {
                RxLogWriter.LOG.debug("RxTools:showErrorDialog:not showing IllegalStateException on screen");
                RxLogWriter.LOG.catching(e);
                return;
            }
            if (e.getStackTrace() != null && e.getStackTrace().length > 0 && e.getStackTrace()[0].getClassName().equals("com.sun.glass.ui.Window") && e.getStackTrace()[0].getMethodName().equals("grabFocus")) {
                RxLogWriter.LOG.debug("RxTools:showErrorDialog:not showing IllegalStateException on screen");
                RxLogWriter.LOG.catching(e);
                return;
            }
        }
        // Swing components must be built on the event thread, and the handler may be called from
        // any thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {

                // Out-of-memory first gets a short option dialog. "Close" (index 1) ends here,
                // while "Generate Error Report" (0) or closing the option dialog (-1) continues to
                // the full report.
                if (e instanceof OutOfMemoryError) {

                    String[] ops = new String[]{"Generate Error Report", "Close"};
                    int choice = JOptionPane.showOptionDialog(null,
                            "\nRomexis has run out of memory while trying to complete the operation.\nThe operation has failed.\n\nPlease save your work and restart Romexis.",
                            "Out of Memory", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, ops, ops[1]);

                    if (choice == 1) {
                        return;
                    }
                }

                // The flag is set just before the modal setVisible blocks and cleared once the
                // dialog closes.
                if (!m_ShowingErroDialog) {
                    // Show Dialog
                    class UnexpectedError extends JDialog {

                        public UnexpectedError() {
                            super((Frame) null, "Taltalor Romexis", true);

                            JPanel tp = new JPanel();
                            tp.setLayout(new BoxLayout(tp, BoxLayout.Y_AXIS));

                            URL url = getClass().getResource("option_error_w.png");
                            Image i = Toolkit.getDefaultToolkit().getImage(url);
                            ImageIcon ii = new ImageIcon(i);

                            JPanel p = new JPanel();
                            p.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
                            p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
                            JTextArea error = new JTextArea(10, 40);
                            JLabel title = new JLabel("An Unexpected Error Occured");

                            Font f = title.getFont();
                            float fs = f.getSize();
                            title.setFont(f.deriveFont((float) (fs * 1.5)));

                            title.setForeground(new Color(217, 1, 122));
                            JLabel text = new JLabel("Romexis needs to be closed.  Please save your work and restart Romexis.");
                            JPanel title_area = new JPanel();
                            title_area.setLayout(new BoxLayout(title_area, BoxLayout.X_AXIS));
                            JLabel icon_label = new JLabel(ii);
                            title_area.add(icon_label);
                            JPanel title_text = new JPanel();
                            title_text.setLayout(new BoxLayout(title_text, BoxLayout.Y_AXIS));
                            title_text.add(title);
                            title_text.add(text);
                            title_area.add(title_text);
                            title_area.add(Box.createHorizontalGlue());
                            p.add(title_area);
                            p.add(Box.createVerticalStrut(8));

                            JPanel scrp = new JPanel();
                            scrp.setLayout(new BoxLayout(scrp, BoxLayout.X_AXIS));
                            scrp.add(new JScrollPane(error));
                            scrp.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
                            scrp.setPreferredSize(new Dimension(800, 400));
                            p.add(scrp);

                            // file a report on the error
                            RomexisVersion version = new RomexisVersion();

                            // Builds the report text: a header with the date and version, the
                            // handler's message, the throwable and one line per stack frame,
                            // followed by the log file.
                            String er = new String("Romexis Error Report Generated on " + RxLogWriter.getDateString() + " - " + version.toString() + "\n\n");
                            er += msg + "\n";
                            er += e.toString() + "\n";
                            for (StackTraceElement se : e.getStackTrace()) {
                                er += se.toString() + "\n";
                            }
                            er += "\n";
                            // copy the log, long lines cut
                            try {
                                // Lines longer than 128 characters are cut to their first 127,
                                // e.g. a 200-character line keeps 127. Any read error is swallowed
                                // so the dialog still opens with the report built so far.
                                String path = getLoggerFilePath();
                                if (path != null) {
                                    File log = new File(path);
                                    if (log.exists()) {

                                        FileReader r = new FileReader(log);
                                        BufferedReader br = new BufferedReader(r);
                                        String line = null;
                                        do {
                                            line = br.readLine();
                                            if (line != null) {
                                                if (line.length() > 128) {
                                                    er += line.substring(0, 127) + "\n";
                                                } else {
                                                    er += line + "\n";
                                                }
                                            }
                                        } while (line != null);
                                        br.close();
                                        r.close();
                                    } else {
                                        RxLogWriter.LOG.error("Log file was not found");
                                    }

                                } else {
                                    RxLogWriter.LOG.error("Log file path was not found");
                                }

                            } catch (Exception ex) {

                            }
                            error.setText(er);
                            // Selection at 0 keeps the caret, and so the scroll position, at the
                            // start of the report.
                            error.setSelectionStart(0);
                            error.setSelectionEnd(0);

                            JPanel t = new JPanel();

                            t.setLayout(new GridLayout());
                            JLabel l = new JLabel(" ");
                            Dimension d = new Dimension(10, 8);
                            l.setSize(d);
                            l.setMinimumSize(d);
                            l.setMaximumSize(d);
                            l.setPreferredSize(d);
                            // The 10 by 8 label acts as a separator line drawn by a two-colour top
                            // border.
                            CompoundBorder b = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(224, 224, 244)),
                                    BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(254, 254, 254)));
                            l.setBorder(b);
                            t.add(l);

                            p.add(Box.createVerticalStrut(8));

                            //Put maximum preference to bottom area. So components won't stretch to the height of frame.
                            JPanel bottommost = new JPanel();
                            bottommost.setLayout(new BoxLayout(bottommost, BoxLayout.Y_AXIS));
                            bottommost.setOpaque(false);

                            tp.add(p);
                            tp.add(bottommost);
                            JPanel buttons = new JPanel();
                            buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
                            bottommost.add(t);
                            bottommost.add(buttons);
                            JButton close = new JButton("Close");
                            JButton send = new JButton("Send Error Report");

                            close.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent ae) {
                                    UnexpectedError.this.dispose();
                                    UnexpectedError.this.setVisible(false);
                                }
                            });

                            // With mail support the dialog offers copy, send and "Don't Send"
                            // buttons; without it there is only Close.
                            if (RxTools.isDesktopAvailable()) {
                                Desktop desktop = Desktop.getDesktop();
                                if (desktop.isSupported(Desktop.Action.MAIL)) {
                                    send.addActionListener(new ActionListener() {
                                        @Override
                                        public void actionPerformed(ActionEvent ae) {
                                            String mailTo = "error.reports@vendor.example";
                                            URI uriMailTo = null;
                                            try {
                                                String errt = error.getText();
                                                //filter ?, & and = characters.
                                                StringBuffer bb = new StringBuffer(errt.length());
                                                // Drops '?', '=' and '&', which would otherwise
                                                // split the body into extra mailto query fields. It
                                                // stops after index 1701, so at most 1702 characters
                                                // of the report are used.
                                                for (int i = 0; i < errt.length(); i++) {
                                                    char c = errt.charAt(i);
                                                    if (c != '?' && c != '=' && c != '&') {
                                                        bb.append(c);
                                                    }
                                                    // limit the length of the mail body
                                                    if (i > 1700) {
                                                        break;
                                                    }
                                                }
                                                // mailTo is a non-empty constant here, so the branch
                                                // with a prefilled message is the one taken.
                                                if (mailTo.length() > 0) {
                                                    // The three-argument URI constructor quotes
                                                    // characters that are illegal in a URI, such as
                                                    // spaces and line breaks in the body.
                                                    uriMailTo = new URI("mailto", mailTo + "?SUBJECT=Romexis Error Report&BODY=" + bb.toString(), null);
                                                    RxLogWriter.LOG.debug("uriMailTo:" + uriMailTo.toString().length() + ":" + uriMailTo.toString());
                                                    desktop.mail(uriMailTo);
                                                } else {
                                                    desktop.mail();
                                                }

                                            } catch (IOException ioe) {
                                                RxLogWriter.LOG.catching(ioe);
                                            } catch (URISyntaxException use) {
                                                RxLogWriter.LOG.catching(use);
                                            }
                                            // The dialog closes whether or not opening the mail
                                            // client succeeded; failures are only logged.
                                            UnexpectedError.this.dispose();
                                            UnexpectedError.this.setVisible(false);
                                        }
                                    });

                                    JButton copyto = new JButton("Copy Report To Clipboard");
                                    copyto.addActionListener(new ActionListener() {
                                        @Override
                                        public void actionPerformed(ActionEvent ae) {
                                            // Copies the whole report, not just the part limited
                                            // for the mail body.
                                            String selection = error.getText();
                                            StringSelection data = new StringSelection(selection);
                                            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                                            clipboard.setContents(data, data);
                                        }
                                    });

                                    buttons.add(Box.createHorizontalStrut(4));
                                    buttons.add(copyto);
                                    buttons.add(Box.createHorizontalGlue());
                                    buttons.add(send);
                                    buttons.add(Box.createHorizontalStrut(4));
                                    close.setText("Don't Send");
                                    buttons.add(close);
                                    buttons.add(Box.createHorizontalStrut(4));

                                    //Limite the maximum height of buttons.
                                    Dimension dd = buttons.getPreferredSize();
                                    // The height cap lets the report area take the extra space
                                    // when the dialog is resized.
                                    bottommost.setMaximumSize(new Dimension(9999, dd.height + 4));

                                } else {
                                    buttons.add(Box.createHorizontalGlue());
                                    buttons.add(close);
                                    buttons.add(Box.createHorizontalStrut(4));
                                }
                            } else {
                                buttons.add(Box.createHorizontalGlue());
                                buttons.add(close);
                                buttons.add(Box.createHorizontalStrut(4));
                            }

                            buttons.setBorder(BorderFactory.createEmptyBorder(4, 4, 10, 4));
                            tp.add(buttons);

                            getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
                            add(tp, BorderLayout.WEST);
                            pack();
                            setLocationRelativeTo(null);
                        }
                    }

                    UnexpectedError d = new UnexpectedError();
                    d.setAlwaysOnTop(true);
                    // setVisible blocks until the modal dialog closes, so the flag stays true for
                    // exactly as long as the dialog is open.
                    m_ShowingErroDialog = true;
                    d.setVisible(true);
                    m_ShowingErroDialog = false;
                }
            }
        });

    }

    /**
     * Sets the JVM-wide default handler, which serves every thread that has no handler of its own.
     * Its message includes the showDialog flag.
     */
    public static void setDefaultUncatchedExpHandler(final boolean showDialog) {

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                String msg = "Uncaught exception (showing: " + showDialog + ") in thread: " + t.getName();
                RxLogWriter.LOG.error(msg, e);

                if (showDialog) {
                    showErrorDialog(e, msg);
                }
            }
        });
    }

    /**
     * Same lookup as getLogFilePath but for the logger named for the server. It returns null
     * instead of a fallback folder when no existing file appender file is found.
     */
    public static String getServerLoggerFileDirectoryPath() {
        Logger serverLOG = LogManager.getLogger("ROMEXIS_SERVER");
        String logFilePath = getLoggerFilePath(serverLOG);
        if (logFilePath == null) {
            return (null);
        }
        File logFile = new File(logFilePath);
        // The file must already exist; a configured but not yet created log gives null.
        if (logFile.isFile() && logFile.getParentFile().isDirectory()) {
            try {
                return (logFile.getParentFile().getCanonicalPath());
            } catch (IOException e) {
                RxLogWriter.LOG.error(e);
                return (null);
            }
        }
        return (null);
    }

    public static String getLoggerFilePath() {
        return (getLoggerFilePath(RxLogWriter.LOG));
    }

    /**
     * Requires a log4j2 core logger, since the cast fails otherwise. It reads the appenders of
     * that logger's configuration, and the first name in map order ending in "_ROLLINGFILE" or
     * "_FILE" supplies the file name. For example, "MAIN_ROLLINGFILE" is read as a rolling
     * appender and "MAIN_FILE" as a plain one.
     */
    public static String getLoggerFilePath(Logger logger) {
        // Gets the location of the log file automatically from Logger.
        org.apache.logging.log4j.core.Logger loggerImpl = (org.apache.logging.log4j.core.Logger) logger;
        Map<String, Appender> appenders = loggerImpl.getAppenders();
        for (String appenderName : appenders.keySet()) {
            // The suffix decides the cast, so an appender whose name and type disagree throws
            // ClassCastException. "_ROLLINGFILE" does not end in "_FILE", so the two tests never
            // overlap.
            if (appenderName.endsWith("_ROLLINGFILE")) {
                Appender appender = appenders.get(appenderName);
                return (((RollingFileAppender) appender).getFileName());
            }
            if (appenderName.endsWith("_FILE")) {
                Appender appender = appenders.get(appenderName);
                return (((FileAppender) appender).getFileName());
            }
        }
        return (null);
    }

    /**
     * Diagnostic entry point: it logs the platform checks, the local address and whether a given
     * file is found on the library path.
     */
    public static void main(String[] args) {
        RxLogWriter.LOG.debug("Is mac: " + isMacOS());
        RxLogWriter.LOG.debug("Is win: " + isWindowsOS());
        RxLogWriter.LOG.debug("Is 64: " + is64bitProcess());
        RxLogWriter.LOG.debug("Is win64: " + is64bitWindowsProcess());
        RxLogWriter.LOG.debug(getClientIP());
        File f = RxTools.findFileFromLibraryPath("didapi.ini");
        if (f != null) {
            RxLogWriter.LOG.debug("FOUND : " + f.getAbsolutePath());
        }

    }
}
