package sellemex.types;

import java.util.Hashtable;

/**
 * Parameters of images captured through the DIDAPI sensor interface: the Smart Pan exposure
 * programs, by program number (image parameter 1000) and template name. The table is filled by
 * the capture side from the programs the connected unit reports; it is empty until then.
 */
public class DidapiParams {

	/** Smart Pan program names by program number. */
	public static final Hashtable<Integer, String> m_SmartPanModes = new Hashtable<Integer, String>();

	/**
	 * Not for others to instantiate. The table is reached statically, and Hashtable synchronizes
	 * its access.
	 */
	protected DidapiParams() {
	}
}
