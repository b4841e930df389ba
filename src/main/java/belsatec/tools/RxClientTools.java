package belsatec.tools;

import java.io.File;

import belsatec.uikit.UITools;

import ralradex.tools.RxIniReader;
import ralradex.tools.RxLogWriter;

public class RxClientTools {

	private static final String CLIENT_INI_FILE = "RomexisClient.ini";

	private RxClientTools() { }
	
	/**
	 * Reads RomexisClient.ini and gets 32 bit java runtime command from it. 
	 */
	public static String get32bitJavaCmd() {
		
		String jvmPath = null;
		
		
		try {
			File iniFile = new File(CLIENT_INI_FILE);
			
			if (iniFile.exists()) {
				
				try {
		        	RxIniReader reader = new RxIniReader(CLIENT_INI_FILE);
		        	jvmPath = reader.getParameter("JVM", "jre32path", null);

		        	if (jvmPath != null) {
			        	jvmPath = jvmPath.trim();
		        	
			        	if (jvmPath.length() == 0) {
			        		jvmPath = null;
			        		
			        	} else if (!UITools.isMac()){		        		
			        		// surround jvmPath with quotes because if the path has spaces in it we will not
			        		// have the JVM executed properly 
		        			jvmPath = "\"" + jvmPath + "\"";
			        	}
		        	}
				} catch (Throwable ex) {
					RxLogWriter.LOG.info(ex.toString());
					RxLogWriter.LOG.catching(ex);
				}			
			} else {
				RxLogWriter.LOG.info("Could not read 32 bit java cmd, file doesn't exist: " + CLIENT_INI_FILE);
			}

		} catch (Exception ex) {
			RxLogWriter.LOG.error("RxClientTools: get32bitJavaCmd: exception while reading file: " 
				+ CLIENT_INI_FILE, ex);
		}			

		
		return jvmPath;
	}

}
