package belsatec.tools;

import java.net.URI;

import belsatec.res.AdmText;
import belsatec.types.ValidationException;

import ralradex.tools.RxLogWriter;

/**
 * Every failed check throws ValidationException with the same message plus the field name. Any
 * other exception inside a check, including null input, becomes that same exception.
 */
public class SettingsFieldValidator {

	public static void validateUID(String uid, String fieldName) throws ValidationException {
		
		try {
			
			String[] splittedUID = uid.split("\\.");
			
			// split drops trailing empty blocks, so "1.2." would split to "1" and "2" and pass the
			// loop. The end-character check rejects it. The length test runs first, so charAt is
			// never called on an empty string.
			if(uid.length() <= 0 || splittedUID.length <= 0 || uid.charAt(uid.length() - 1) == '.' || uid.charAt(0) == '.')
				throw new ValidationException(AdmText.MSG_INVALID_VALUE + " " + fieldName);
			
			// Each block must parse as a long, e.g. "1.2.840" passes. "1..2" fails on the empty
			// block and "1.-2" fails as negative.
			for(String block : splittedUID) {
				
				if (Long.parseLong(block) < 0) 
					// Neagtive numbers are forbidden
					throw new ValidationException(AdmText.MSG_INVALID_VALUE + " " + fieldName);
				
			}
			
		} catch (ValidationException  ex) {
			throw ex;
		} catch (Exception ex) {
			// Unexpected errors are forbidden
			throw new ValidationException(AdmText.MSG_INVALID_VALUE + " " + fieldName);
		}
	}
	
	
	public static void validatePort(int port, String fieldName) throws ValidationException {
		
		try {
			
			// Only the lower bound is checked here; there is no upper limit.
			if (port < 1)
				throw new ValidationException(AdmText.MSG_INVALID_VALUE + " " + fieldName);
			
		} catch (ValidationException  ex) {
			throw ex;
		} catch (Exception ex) {
			// Unexpected errors are forbidden
			throw new ValidationException(AdmText.MSG_INVALID_VALUE + " " + fieldName);
		}
		
	}
	
	
	public static void validatePort(String port, String fieldName) throws ValidationException {
		
		try {
			
			// Integer.valueOf accepts a leading sign, so "+80" passes. Non-numeric or out-of-range
			// text is rejected through the catch.
			int portValue = Integer.valueOf(port.trim());
			validatePort(portValue, fieldName);		// Also here don't change the decimal value of the port we gave, just strip whitespaces
			
		} catch (ValidationException  ex) {
			throw ex;
		} catch (Exception ex) {
			// Unexpected errors are forbidden
			throw new ValidationException(AdmText.MSG_INVALID_VALUE + " " + fieldName);
		}
		
	}
	
	
	public static void validatePort(String port, String fieldName, boolean allowEmpty) throws ValidationException {
		
		try {
			
			// Empty means null or whitespace only, and is accepted only when allowEmpty is set.
			if (allowEmpty && (port == null || port.trim().length() == 0))
				return;
			
			validatePort(port, fieldName);
			
		} catch (ValidationException  ex) {
			throw ex;
		} catch (Exception ex) {
			// Unexpected errors are forbidden
			throw new ValidationException(AdmText.MSG_INVALID_VALUE + " " + fieldName);
		}
		
	}
	
	
	
	/**
	 * @param c Char to test
	 * @param startAtInclusive First allowed value in range
	 * @param endAtInclusive Last allowed value in range
	 * @return True if the char is within the range
	 */
   	private static boolean charToAsciiRangeTest(char c, int startAtInclusive, int endAtInclusive){
		// Compares the UTF-16 code unit, so control characters, tab and any non-ASCII letter fall
		// outside a 32..126 range.
		int i = c;
		
		if(!(i>=startAtInclusive&&i<=endAtInclusive)){
			RxLogWriter.LOG.info("Illegal char by ascii-test");
			RxLogWriter.LOG.info("Character: " + c +", ASCII (as decimal): " + i + " ,is outside ASCII range between " +startAtInclusive + " and " + endAtInclusive);
			return false;
		}
	return true;
	} //charToAsciiRangeTest
   	
   	
   	/**
   	 * Checks string for characters forbidden within namespaceID fields
   	 * @param namespace
   	 * @param fieldName
   	 * @throws ValidationException
   	 */
   	public static void validateNamespaceID(String namespace, String fieldName) throws ValidationException {
   		try{
   			boolean isValid = true;
   			if(namespace.contains("^")){
   				isValid = false;
   			}; // if
   			if(namespace.contains("~")){
   				isValid = false;
   			};
   			if(namespace.contains("\\")){
   				isValid = false;
   			};
   			if(namespace.contains("&")){
   				isValid = false;
   			};
   			if(namespace.contains("|")){
   				isValid = false;
   			};
   			if(namespace.length()==0){
   				isValid = false;
   			};
   			
   			//ASCII range test for harder tests without knowing the complete list of forbidden characters.

   			for(int i = 0; i < namespace.length(); i++){
   				char c = namespace.charAt(i);
   				// 32 to 126 is printable ASCII including space. The loop continues after a failure
   				// so every illegal character gets logged.
   				if(!charToAsciiRangeTest(c, 32,126)){
   					isValid = false;
   				};
   			};  //for namespace.length

   			
             //If the namespace string had some illegal characters...
   			if(!isValid){
   				throw new ValidationException(AdmText.MSG_INVALID_VALUE + " " + fieldName);
   			};
   			
   		} catch (ValidationException  ex) {
   			throw ex;
   		} catch (Exception ex) {
   			// Unexpected errors are forbidden
   			throw new ValidationException(AdmText.MSG_INVALID_VALUE + " " + fieldName);
   		}; //try-catch
   	} // validateNamespaceID
	
	
   	/**
   	 * Placeholder for IP address validation; currently only logs when the
   	 * address is null and accepts every value.
   	 * @param ip
   	 * @param fieldName
   	 * @throws ValidationException
   	 */
	public static void validateIPAddress(String ip, String fieldName) throws ValidationException {
		try {
			if( ip == null) {
				RxLogWriter.LOG.debug("Validating IP");
			};
			
		} catch (Exception ex) {
			// Unexpected errors are forbidden
			throw new ValidationException(AdmText.MSG_INVALID_VALUE + " " + fieldName);
		}
	} // validateIPAddress
   	
   	
	public static void validatePositiveNumberFromString(String s, String fieldName) throws ValidationException {
		try {
			if (s == null && s.length() <= 0)
				throw new ValidationException(AdmText.MSG_INVALID_VALUE + " " + fieldName);
			int num=Integer.parseInt(s);
			if(num<=0){
				throw new ValidationException(AdmText.MSG_INVALID_VALUE + " " + fieldName);
			};
		} catch (Exception ex) {
			// Unexpected errors are forbidden
			throw new ValidationException(AdmText.MSG_INVALID_VALUE + " " + fieldName);
		}
	}
	
	
	public static void validateNonNegativeNumberFromString(String s, String fieldName) throws ValidationException {
		try {
			if (s == null && s.length() <= 0)
				throw new ValidationException(AdmText.MSG_INVALID_VALUE + " " + fieldName);
			int num=Integer.parseInt(s);
			if(num<0){
				throw new ValidationException(AdmText.MSG_INVALID_VALUE + " " + fieldName);
			};
		} catch (Exception ex) {
			// Unexpected errors are forbidden
			throw new ValidationException(AdmText.MSG_INVALID_VALUE + " " + fieldName);
		}
	}

	public static void validateStringNotNull(String s, String fieldName) throws ValidationException {
		try {
			if (s == null || s.length() == 0) {
				throw new ValidationException(AdmText.MSG_INVALID_VALUE + " " + fieldName);
			};
		} catch (Exception ex) {
			// Unexpected errors are forbidden
			throw new ValidationException(AdmText.MSG_INVALID_VALUE + " " + fieldName);
		}
	}
	
	/**
	 * Checks that the value forms a valid HTTP URI with a host.
	 * A leading http:// or https:// scheme is optional.
	 * @param uri
	 * @param fieldName
	 * @throws ValidationException 
	 */
	public static void validateURI(String uri, String fieldName) throws ValidationException {
		try{
			String schemeRegExp="http[s]?://";	//look for http:// or https://
			String scheme="http://";
			String trimmed=uri.replaceAll(schemeRegExp, "");
			URI u=new URI(scheme+trimmed);		//add scheme if missing
			
			//validate more by value
			if(u.getHost()==null || u.getScheme()==null ){
				throw new ValidationException(AdmText.MSG_INVALID_VALUE + " " + fieldName);
			}
		}
		catch(Exception e){
			throw new ValidationException(AdmText.MSG_INVALID_VALUE + " " + fieldName);
		};//try-cacth
	} //validateURI

}
