package ralradex.tools;

import java.io.Serializable;

/**
 * Class for cloud case parameters
 *
 */
public class CloudCaseParams implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Basic encryption
	 */
	public static final int ENC_LEVEL_BASIC = 1;
	/**
	 * AES encryption
	 */
	public static final int ENC_LEVEL_AES = 2;
	/**
	 * AES 256 encryption
	 */
	public static final int ENC_LEVEL_AES256 = 3;

	/**
	 * The encryption method
	 */
	private int encryptionMethod;
	
	/**
	 * Default constructor.
	 */
	public CloudCaseParams() {
		// This is the same level that any value below 3 maps to in setEncryptionMethod.
		encryptionMethod = ENC_LEVEL_BASIC;
	}
	
	/**
	 * Constructor
	 * 
	 * @param encMethod one of the upper constants
	 */
	public CloudCaseParams(int encMethod) {
		setEncryptionMethod(encMethod);
	}
	
	/**
	 * @return the encryption method
	 */
	public int getEncryptionMethod() {
		return encryptionMethod;
	}
	
	/**
	 * @param encMethod one of the upper constants
	 */
	public void setEncryptionMethod(int encMethod) {
		// Clamps the value to two stored levels: 3 or more becomes ENC_LEVEL_AES256, and anything
		// lower becomes ENC_LEVEL_BASIC.
		if(encMethod >=ENC_LEVEL_AES256 ) {
			encryptionMethod = ENC_LEVEL_AES256; 
		} else {
			encryptionMethod = ENC_LEVEL_BASIC;
		}
	}

}
