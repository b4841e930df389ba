/*
 * Reports a fixed program version built from hard-coded field values. toString gives it as text,
 * and isEqual compares the four numeric parts.
 */
package ralradex.types;

import java.io.Serializable;

import ralradex.tools.RxTimeTools;

public class ClinicCareVersion implements Serializable {

	// format: major.minor.fix.develop STATUS build date
	// - develop part is shown only when non-zero
	
	//=====================================================================
	//                             members
	//=====================================================================
	private int VMAJOR = 1;
	private int VMINOR = 0;
	private int VFIX = 0;
	private int VDEVELOP = 0;      
	private char STATUS = 'R';
	private int DATE = 20080827;
	
	//=====================================================================
	//                     *** methods ***
	//=====================================================================
	
	//-------------------------------------------------------------------------
	//  toString
	//-------------------------------------------------------------------------
	@Override
	public String toString()
	{
		 // With the default fields the text is "1.0.0." followed by "R", two spaces and the
		 // formatted DATE. A VDEVELOP of 3 would insert "3." before the status letter.
		 String tmp = VMAJOR+"."+VMINOR+"."+VFIX+".";
		 if(VDEVELOP != 0) tmp += VDEVELOP+".";
		 tmp += STATUS+"  "+RxTimeTools.formatDate(DATE);
		 return tmp;
	}
	//-------------------------------------------------------------------------
	//  isEqual
	//-------------------------------------------------------------------------
	public boolean isEqual(ClinicCareVersion eds)
	{
		// STATUS and DATE are not compared, so versions that differ only in those count as equal;
		// a null argument throws.
		if(VMAJOR == eds.VMAJOR && VMINOR == eds.VMINOR && VFIX == eds.VFIX && VDEVELOP == eds.VDEVELOP) return true;
		return false;
	}
	//-------------------------------------------------------------------------
	//  getMajor
	//-------------------------------------------------------------------------
	public int getMajor()
	{
		return VMAJOR;
	}
	//-------------------------------------------------------------------------
	//  getMinor
	//-------------------------------------------------------------------------
	public int getMinor()
	{
		return VMINOR;
	}
}
