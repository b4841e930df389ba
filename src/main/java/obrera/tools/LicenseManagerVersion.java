/*
 * Holds a fixed version and build date; toString prints major.minor.fix.develop then the date
 * formatted by TimeTools, while isEqual compares only major, minor and fix.
 */
package obrera.tools;

import java.io.Serializable;

public class LicenseManagerVersion implements Serializable
{
private static final long serialVersionUID = 1L;

private int VMAJOR = 6;

private int VMINOR = 1;

private int VFIX = 0;

private int VDEVELOP = 2;

private int DATE = 20201203; // (YYYYMMDD)

public LicenseManagerVersion()
{}

@Override
public String toString()
{
return VMAJOR + "." + VMINOR + "." + VFIX + "." + VDEVELOP + " " + TimeTools.formatDate(DATE);
}

public boolean isEqual(LicenseManagerVersion version)
{
return VMAJOR == version.VMAJOR && VMINOR == version.VMINOR && VFIX == version.VFIX;
}

public int getMajor()
{
return VMAJOR;
}

public int getMinor()
{
return VMINOR;
}

public static void main(String[] args)
{
System.out.println(new LicenseManagerVersion());
}
}
