package com.taltalor.romexis.solanna.camera;

import java.util.List;

public interface StreamSource {
	String getName();   // A human readable name

	/**
	 * Redeclared for documentation only.
	 */
	String toString();

	List<String> getStreamUrls();    // There can be several stream urls per source

	List<String> getSnapshotUrls();    // There can be several snapshot urls per source

	/**
	 * OverriddenStreamSource returns one fixed serial for every instance.
	 */
	String getSerialNumber();    // Every stream source must have an ID that is unique.

	// Generic commands, e.g. when the user changes the resolution
	default SourceController getSourceController() {
		// Null means the source accepts no generic commands, and callers must allow for that.
		// OverriddenStreamSource keeps this default.
		return null;
	}

	default SourceUrlConfiguration getSourceUrlConfiguration() {
		return null;
	}
}
