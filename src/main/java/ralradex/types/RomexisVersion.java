package ralradex.types;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

/**
 * Contains a version in a transferable format,
 * can compare version or return the version as
 * a string
 * 
 *
 */
public class RomexisVersion implements Serializable {
	/**
	 * Version of transmission object
	 */
	private static final long serialVersionUID = 3406205078666786627L;
	/**
	 * The version parts are instance fields, so a deserialized object carries the sender's
	 * numbers, not the receiver's.
	 */
	private int VMAJOR = 6;			// Main Version
	private int VMINOR = 1;		// Release version
	private int VFIX = 1;			// Issue version
	private int VINCREMENTAL = 105;	// Betas incremential
	String m_StringVersion = "";
	/**
	 * The build date as a yyyyMMdd integer, for example 20210324.
	 */
	private int DATE = 20210324;
		
	/**
	 * Updates the build date using the 
	 * files date (which corresponds to build date
	 * if using a jar)
	 */
	private void setBuildDate() {
		try {	
			// Builds the path of this class's own .class resource. Inside a jar the URI does not
			// use the file scheme, so new File(URI) throws and the catch sets the fallback date.
			File f = new File(getClass().getClassLoader().getResource(getClass().getCanonicalName().replace('.', '/') + ".class").toURI());
			Date date = new Date(f.lastModified());

			if (date == null)
				return;

			DateFormat sdf;
			sdf = new SimpleDateFormat("yyyyMMdd");

			String s = sdf.format(date);
			// yyyyMMdd has eight digits, for example 20210324, which fits in an int.
			DATE = Integer.parseInt(s);
		} catch (Exception e) {
			DATE = 20181101;
		}
	}
		
	/**
	 * Creates a software version including build date 
	 */
	public RomexisVersion() {
		if (m_StringVersion == null || m_StringVersion.isEmpty()) {
			try {
				m_StringVersion = VMAJOR + "." + VMINOR + "." + VFIX + "."+VINCREMENTAL + " " + RxTimeTools.formatDate(DATE);	
			}
			catch(Exception e) {
				m_StringVersion = VMAJOR + "." + VMINOR + "." + VFIX + "."+VINCREMENTAL;	
			}
		}
	}
	
	/**
	 * Returns the short version as
	 * major.minor.fix.incremental
	 * @return short version string
	 */
	public String getShortVersion() {
		return VMAJOR + "." + VMINOR + "." + VFIX + "."+VINCREMENTAL;
	}
	
	@Override
	public String toString() {
		return m_StringVersion;
	}
	
	/**
	 * Method to return version full info
	 * includes also the build date
	 * @return Version info
	 */
	public String getFullVersion() {
		return m_StringVersion;
	}
	
	/**
	 * Compares the major, minor and fix with
	 * inputed version 
	 * @param version	Version to compare with
	 * @return true if equal
	 */
	public boolean isEqual(RomexisVersion version) {
		return (VMAJOR == version.VMAJOR && VMINOR == version.VMINOR && VFIX == version.VFIX);
	}
	
	/**
	 * Returns major
	 * @return major version
	 */
	public int getMajor() {
		return VMAJOR;
	}

	/**
	 * Returns minor
	 * @return minor version
	 */
	public int getMinor() {
		return VMINOR;
	}
	
	/**
	 * Returns Fix
	 * @return fix version
	 */
	public int getFix() {
		return VFIX;
	}

	public static void main(String[] args) {
		RxLogWriter.LOG.debug(new RomexisVersion());
	}
}
