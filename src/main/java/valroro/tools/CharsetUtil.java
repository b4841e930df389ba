/*
 * Translates the string form of a DICOM SpecificCharacterSet into a charset name that Java's
 * Charset lookup accepts, and returns any value it does not recognise unchanged.
 */
package valroro.tools;

import com.pixelmed.dicom.SpecificCharacterSet;

public class CharsetUtil {

	/**
	 * Returns null when toString yields null and US-ASCII when it yields an empty string.
	 * Otherwise a recognised underscore spelling gets its hyphenated form, for example ISO8859_5
	 * becomes ISO-8859-5.
	 */
	public static String getEncodingOfSpecificCharset(SpecificCharacterSet charset) {
		
		String orgEncoding = charset.toString();
		if (orgEncoding == null) {
			return null;
		} else if (orgEncoding.isEmpty()) {
			return "US-ASCII";
		}
		
		if (orgEncoding.equals("ISO8859_1")) {
			return "ISO-8859-1";
			
		} else if (orgEncoding.equals("ISO8859_2")) {
			return "ISO-8859-2";
			
		} else if (orgEncoding.equals("ISO8859_3")) {
			return "ISO-8859-3";
			
		} else if (orgEncoding.equals("ISO8859_4")) {
			return "ISO-8859-4";
			
		} else if (orgEncoding.equals("ISO8859_5")) {
			return "ISO-8859-5";
			
		} else if (orgEncoding.equals("ISO8859_6")) {
			return "ISO-8859-6";
			
		} else if (orgEncoding.equals("ISO8859_7")) {
			return "ISO-8859-7";
			
		} else if (orgEncoding.equals("ISO8859_8")) {
			return "ISO-8859-8";
			
		} else if (orgEncoding.equals("ISO8859_9")) {
			return "ISO-8859-9";
		
		} else if (orgEncoding.equals("TIS620")) {
			return "TIS-620";
			
		} else if (orgEncoding.equals("UTF8")) {
			return "UTF-8";
			
		} else if (orgEncoding.equals("GB18030")) {
			return "GB18030";
			
		} else if (orgEncoding.equals("JIS0201")) {
			return "JIS_X0201";
			
		} else {
			
			// Values with no mapping pass through exactly as given, GB18030 among them, so the
			// caller must cope with names outside this list.
			return orgEncoding;
		}
	}	
}
