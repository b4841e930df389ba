/*
 * Describes a per-feature license that callers query, acquire and release by feature code. The
 * default methods build on the abstract ones: releaseLicense releases code 100, and the
 * one-argument isFeatureLicensed passes false for checkExpired.
 */
package obrera.types;

import obrera.tools.TimeTools;

public interface ILicense {
	default int getLicensedSoftwareId() { return 0; }

	default boolean isFeatureLicensed(int featureCode) {
		return isFeatureLicensed(featureCode, false);
	}

	boolean isFeatureLicensed(int featureCode, boolean checkExpired);

    int getFeatureExpirationDate(int featureCode);

    boolean acquireLicense() throws LicenseExpiredException;

	default void releaseLicense() {
		releaseLicensedFeature(FeatureCode.RX_ROMEXIS);
	}

	boolean acquireLicensedFeature(int featureCode);

	void releaseLicensedFeature(int featureCode);

	/**
	 * A negative expiration date counts as expired and zero as never expiring; otherwise the
	 * feature has expired once TimeTools reports a negative day difference between the expiration
	 * date and today.
	 */
	default boolean hasFeatureExpired(int featureCode) {
		int expirationDate = getFeatureExpirationDate(featureCode);
		if(expirationDate < 0) { return true; }
		if(expirationDate == 0) { return false; }

		final int date = TimeTools.getDateInt();
		final int daysToExpire = TimeTools.getDateDiff(expirationDate, date, true);
		return (daysToExpire < 0);
	}

	String getLicensedTo();
}
