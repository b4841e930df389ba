package sellemex.tools;

import java.text.DecimalFormat;
import java.util.LinkedList;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;

import sellemex.types.CImageOp;
import sellemex.typesg.ImageOpParam;

/**
 * Provides utility method to encode/decode a list of image preprocessing operations and its parameter values
 * as global setting. Every operation is coded as string and the list of operations as string too but
 * the string for the list may be so long that it will not fit in a single global setting.
 * The methods herein will encode the list of operations and split it into smaller strings
 * those will be returned for saving in the server. The decoder method will take the smaller strings and recombine them
 * into one string which will be decoded and the list of operations returned.
 */
public class PreprocessParamCoder {

	// encode format for a list of operations
	private static final int ENCODE_STRING_VERSION_1 = 1;
	
	// separator for operations in string form
	private static final String SEPARATOR_OPERATION 		= ";";
	// separator for parameters in string form
	private static final String SEPARATOR_PARAM 			= ":";
	// separator for param code and param value in string form
	private static final String SEPARATOR_PARAM_VALUE 		= "=";
	
	// end-marker for the list of operations
	private static final String EOM 						= "!";
	
	// define the double format
	private static final String DECIMAL_FORMAT_PARAM_VALUE 	= "#.#####";
	
	// forbid instancing
	private PreprocessParamCoder() {
		
	}
	
	/**
	 * Read every operation and its parameters and convert to a string representation. 
	 * Join all strings into a single string which is then split into smaller pieces which
	 * can be saved in the server as global setting.
	 * 
	 * @param startKey The global key from where we start counting with
	 * @param opList The list of operations 
	 * @return list of global settings which may now be saved
	 */
	public static LinkedList<GlobalSetting> encodePreprocessingSettings(final int startKey, 
																	    final LinkedList<CImageOp> opList) {
		
		LinkedList<String> encodedStrings = new LinkedList<String>();
		
		StringBuffer buf = new StringBuffer();
		
		DecimalFormat formatter = new DecimalFormat(DECIMAL_FORMAT_PARAM_VALUE);
		
		// Only operations with status 1 and annotation number 0 are encoded; all others are
		// dropped.
		for( CImageOp op : opList ) {
			
			// Save only activated non-annotation operations
			if ( (op.getStatus() != 1) || (op.getAnnotationNumber() != 0) ) continue;
			
			StringBuffer bufForOp = new StringBuffer();
			
			// Operation code
			int code = op.getOperationCode();
			// Encoded form is "code:type=value:type=value;". For example, op 12 with params 3=0.5
			// and 4=2 gives "12:3=0.5:4=2;".
			bufForOp.append(Integer.toString(code));
			
			// For all parameter
			LinkedList<ImageOpParam> paramList = op.getOpParams();
			
			if ( paramList != null ) {
				
				for ( ImageOpParam param : paramList ) {
				
					bufForOp.append( SEPARATOR_PARAM );
					
					// Param code
					int type = param.getParamType();
					bufForOp.append(Integer.toString(type));
					
					bufForOp.append( SEPARATOR_PARAM_VALUE);
					
					// Num value (5 decimals max, trailing zeros are dropped)
					double val = param.getParamValue();
					// Rounded to at most 5 decimals, so 0.123456 becomes "0.12346".
					String strVal = formatter.format(val);
					
					// DecimalFormat follows the default locale and may emit a comma, which
					// Double.parseDouble would reject when decoding.
					strVal = strVal.replaceAll(",", ".");
					bufForOp.append(strVal);
				}
			}
			
			bufForOp.append(SEPARATOR_OPERATION);
			// Operations are never split across chunks. The current chunk is flushed first when
			// adding this op would bring it to 259 characters or more.
			if ( buf.length() + bufForOp.length() >= 259 ) {
				
				encodedStrings.add(buf.toString());
				buf = new StringBuffer();
			}
		
			buf.append(bufForOp);
		}
		
		// Add end-of-message marker also add to new buf buffer if 
		// the maximum setting string length would be reached
		if ( buf.length() + EOM.length() >= 259 ) {
			
			encodedStrings.add(buf.toString());
			buf = new StringBuffer();
		}
		
		buf.append(EOM);
		encodedStrings.add(buf.toString());
		
		// Create a global setting for every string (each has an consective global code)
		int count = 0;
		LinkedList<GlobalSetting> retList = new LinkedList<GlobalSetting>();
		
		for( String settingString : encodedStrings ) {
			
			// We should not generate more gs as 10
			if ( count >= 10 ) break;
			
			GlobalSetting gs = new GlobalSetting();
			// Format tag should not change
			gs.setIntValue(ENCODE_STRING_VERSION_1);
			// Save the string
			gs.setStringValue(settingString);
			// Key
			int key = startKey + count;
			gs.setSKey(key);
			// Consecutive key
			count++;
			
			retList.add(gs);
		}	
		
		return retList;
	}

	/**
	 * Retrieves consecutive global settings where each global setting setting
	 * contains a part of the string containing the list of image filters to apply.
	 * Join all parts and decode the list of operations
	 *
	 * @return List of decoded operations
	 */
	public static LinkedList<CImageOp> getCustomImagePreprocessing(final int startKey) {
		
		LinkedList<CImageOp> retList = new LinkedList<CImageOp>();
		// A non-positive start key yields an empty list.
		if ( startKey <= 0 ) return retList;
		
		int version = -1;
		
		StringBuffer encodedString = new StringBuffer();
		
		for ( int i = startKey; i< startKey + 10; i++ ) {
			
			// Missing keys are skipped rather than ending the scan, which stops at the end marker
			// or after 10 keys.
			String settString = RxSettings.getGS(i, null);
			if ( settString != null ) {
				
				boolean isLast = false;
				int eom = settString.indexOf(EOM);
				if ( eom >= 0 ) {
					
					settString = settString.substring(0, eom);
					
					isLast = true;
				}
				
				encodedString.append(settString);
				
				// Overwritten for every chunk read, so the version of the last chunk read is used.
				version = RxSettings.getGN(i, -1);
				
				if ( isLast ) break;
			}
		}
		
		// Decode only if send at least on string
		if ( version > -1 ) {
			
			retList = decodePreprocessingSettings(encodedString.toString(), version);
		}
	
		return retList;
	}
	
	private static LinkedList<CImageOp> decodePreprocessingSettings(final String encoded, final int encoderVersion) {

		LinkedList<CImageOp> opList = new LinkedList<CImageOp>();
		
		switch ( encoderVersion ) {
		
			case ENCODE_STRING_VERSION_1: {
				
				// Split into operations
				String operations[] = encoded.split(SEPARATOR_OPERATION);
				
				for ( String op : operations ) {
					
					CImageOp cOp = parseImageOp(op);
					if ( cOp != null ) {
						
						opList.add(cOp);
					}
				}
				
				break;
			}
			
			default: {
				
				RxLogWriter.LOG.info("PreprocessParamCoder: internal error: unknown encode-format: " + encoderVersion);
				break;
			}
		}
		
		return opList;
	}
	
	private static CImageOp parseImageOp(final String opString) {
		
		CImageOp op = null;
		
		if ( opString.length() > 0 ) {
			
			// Split into tokens
			String params[] = opString.split(SEPARATOR_PARAM);
			
			if ( params.length > 0 ) {
				
				int code;
				// An unparsable code becomes 0 (logged), and the op is still created.
				code = strToInt(params[0]);
				
				op = new CImageOp(code);
				
				if ( params.length > 1 ) {
					
					for ( int i=1; i<params.length; i++ ) {
						
						String param = params[i];
						
						String keyValuePair[] = param.split(SEPARATOR_PARAM_VALUE);
						
						// Pairs without exactly one "=" are skipped silently.
						if ( keyValuePair.length == 2 ) {
							
							int key = strToInt(keyValuePair[0]);
							double value = strToDouble(keyValuePair[1]);
							
							op.setParam(key, value);
						}
					}
				}
			}
		}
		
		return op;
	}
	
	private static int strToInt(String str) {
		
		// Returns 0 on a parse failure.
		int i=0;
		try {
			
			i = Integer.parseInt(str);
		}
		catch (NumberFormatException ex)  {
			
			RxLogWriter.LOG.info("PreprocessParamCoder: internal error: strToInt failed");
		}
		
		return i;
	}
	
	private static double strToDouble(String str)  {
		
		// Returns 0 on a parse failure.
		double d = 0;
		
		try {
			
			d = Double.parseDouble(str);
		} 
		catch (NumberFormatException ex) {
			
			RxLogWriter.LOG.info("PreprocessParamCoder: internal error: strToDouble failed");
		}
		
		return d;
	}
}
