// Stands in for the outside server host's licence: this stand-in holds no licence, so it always
// refuses (no feature is licensed, none can be acquired, every expiry date has passed).
package serverstub;

import java.util.HashMap;

import zendania.iserver.IRemoteLicense;

/**
 * The server licence a session hands out; it refuses every feature.
 */
public class RefusingLicense implements IRemoteLicense {

	@Override
	public boolean isFeatureLicensed(int featureID) {
		return false;
	}

	@Override
	public boolean isFeatureLicensed(int featureID, boolean checkExpirationDate) {
		return false;
	}

	/** -1: expired. */
	@Override
	public int getFeatureExpirationDate(int featureID) {
		return -1;
	}

	/** No feature is listed, so none is licensed. */
	@Override
	public HashMap<Integer, FeatureStatus> getStatusOfLicensedFeatures() {
		return new HashMap<>();
	}

	@Override
	public boolean acquireLicense() {
		return false;
	}

	@Override
	public boolean acquireLicensedFeature(int featureID) {
		return false;
	}

	@Override
	public String getLicensedTo() {
		return "";
	}

	@Override
	public void releaseLicense() {
	}

	@Override
	public void releaseLicensedFeature(int featureID) {
	}
}
