/*
 * Finds the install folder of a Windows scanner application by running reg.exe on its uninstall
 * entry in the 32-bit registry view and reading the InstallLocation value; returns null when the
 * value is missing or the query fails.
 */
package renvitec.pspcapture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import ralradex.tools.RxLogWriter;

public class ProScannerProcessLauncher {

	  private static final String PROSCANNERAPP_UNINSTALLATION_REGISTRY_KEY =
			  "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion"
			  + "\\Uninstall\\{0D59ADE0-9550-495D-B028-553C6BE46A42}";

	  public static String getProScannerInstallationLocationWin() {
		  String installPath = null;

		  ProcessBuilder regPb = new ProcessBuilder("reg.exe", "query", PROSCANNERAPP_UNINSTALLATION_REGISTRY_KEY, "/v", "InstallLocation");

		  try {
				Process regCmdProc = regPb.start();
				BufferedReader stdinOutBuf = new BufferedReader(new InputStreamReader(regCmdProc.getInputStream()));
				regCmdProc.waitFor();

				String s = null;
				while ( (s = stdinOutBuf.readLine()) != null ) {
					int regValIdx = s.indexOf("REG_SZ");
					if (regValIdx >= 0) {
						// Takes the text after the six characters of REG_SZ, trimmed:
						// "InstallLocation    REG_SZ    D:\Scan\" gives "D:\Scan\".
						installPath = s.substring(regValIdx + 6).trim();
					}
				}
				// Error text reg.exe produced goes to standard output, not the log.
				int blen = regCmdProc.getErrorStream().available();
				if (blen > 0) {
					byte[] buf = new byte[blen];
					regCmdProc.getErrorStream().read(buf);

					System.out.write(buf);
				}
			} catch (IOException | InterruptedException e) {
				RxLogWriter.LOG.error("Unable to get ProScanner application installation path from Windows registry", e);
				RxLogWriter.LOG.catching(e);
			}

	      return installPath;
	  }

}
