/*
 * Lists named stream URL presets, each with a camera type, resolution, comment and source URL.
 */
package com.taltalor.romexis.solanna.camera;

import java.util.List;

public interface SourceUrlConfiguration
{
	List<Parameters> getStreamUrlParameters();

	public interface Parameters
	{
		String getName();

		String getCameraType();

		int getResolutionWidth();

		int getResolutionHeight();

		String getComment();

		String getSourceUrl();
	}
}
