/*
 * Loads client connection settings from a properties file once, when the class is first
 * initialized. The static block looks for the file next to three application jars in a fixed
 * order, then in three absolute directories, and the first hit wins. The file is read into a
 * PropertyResourceBundle. If no file is found or reading fails, the bundle stays null and each
 * setting falls back to its built-in default through getResString.
 */
package belsatec.config;

import java.io.File;
import java.io.FileInputStream;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;
import ralradex.tools.RxTools;

/**
 * Romexis client specific resources.
 */
public class Config extends RxRes {

	/*
	 * Romexis client resource keys
	 */
	public static final String SERVER_HOSTNAME;
	public static final String SERVER_RMI_PORT;
			
			
	public static final String BRIDGE_RMI_PORT;

	static final private String JAR_APP = "Romexis.jar";
	static final private String JAR_BASE = "RomexisClientBase.jar";
	static final private String JAR_ADMIN = "RomexisAdmin.jar";

	/* Properties are read from romexis_client.properties, searched next to
	 * the application jars first and then in fixed install locations.
	 */
	static {
		//Properties filename
		String configFile = "cconfig/romexis_client.properties";
		File file = RxTools.locateConfigFile(configFile, JAR_APP);
		if (file == null) {
			file = RxTools.locateConfigFile(configFile, JAR_ADMIN);
		}
		if (file == null) {
			file = RxTools.locateConfigFile(configFile, JAR_BASE);
		}
		if (file == null) {
			// The absolute fallbacks are accepted only if the file exists; otherwise file is reset
			// to null so the next location is tried.
			file = new File("/projects/romexis/"+ configFile);
			if (!file.exists()) {
				file = null;
			}
		}
		if (file == null) {
			file = new File("/romexis/"+ configFile);
			if (!file.exists()) {
				file = null;
			}
		}
		if (file == null) {
			file = new File("/program files/taltalor/romexis/"+ configFile);
			if (!file.exists()) {
				file = null;
			}
		}

		ResourceBundle bundle = null;
		
		try {
			if (file == null) {
				throw new Exception("File not found: "+ configFile);
			}
			FileInputStream fis = new java.io.FileInputStream(file);
			bundle = new java.util.PropertyResourceBundle(fis);
		} catch (Exception ex) {
			// Any failure, including the not-found case thrown above, is logged only at debug
			// level and leaves bundle null.
			RxLogWriter.LOG.debug("Failed to get properties for Romexis client\n" + ex);
		}

		// As static finals these must be assigned exactly once, so they are set after the try
		// block whether loading succeeded or not.
		SERVER_HOSTNAME     = getResString(bundle, "SERVER_HOSTNAME",   "localhost");
		SERVER_RMI_PORT     = getResString(bundle, "SERVER_RMI_PORT",   "1099");
		BRIDGE_RMI_PORT     = getResString(bundle, "BRIDGE_RMI_PORT",   "1100");
	}
}
