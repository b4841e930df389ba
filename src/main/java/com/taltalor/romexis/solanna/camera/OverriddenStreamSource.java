/*
 * Stream source built from configured comma-separated stream and snapshot URL strings. It reports
 * a fixed name and serial instead of data from a discovered camera.
 */
package com.taltalor.romexis.solanna.camera;

import java.util.ArrayList;
import java.util.List;

public class OverriddenStreamSource implements StreamSource
{
	public final static String SOLANNA_STREAMURL_OVERRIDE = "solanna.streamurl.override"; // multiple streamurl-addresses are separated with comma
	public final static String MANUAL_CAMERA_NAME = "Manually configured camera";
	public final static String MANUAL_CAMERA_SERIAL = "ABCD-1234";
	
	protected final List<String> m_streamUrls;
	protected final List<String> m_snapshotUrls;
	protected Credentials m_credentials = null;


	public OverriddenStreamSource(final String streamUrls, final String snapshotUrls)
	{
		m_streamUrls = new ArrayList<>();
		m_snapshotUrls = new ArrayList<>();
		addAll(m_streamUrls, streamUrls);
		addAll(m_snapshotUrls, snapshotUrls);
	}

	// Adds each comma separated url of source to target
	protected void addAll(List<String> target, final String source)
	{
		// Null or empty input leaves the list empty, whereas "".split would have added one empty
		// URL.
		if (source == null || source.isEmpty())return;
		// Pieces are not trimmed: "a, b" gives "a" and " b". split drops trailing empty pieces, so
		// "a,b," gives two URLs, but "a,,b" keeps an empty middle one.
		String[] sourceArray = source.split(",");
		for (String url : sourceArray)
		{
			target.add(url);
		}
	}


	@Override
	public String getName()
	{
		return MANUAL_CAMERA_NAME;
	}

	@Override
	public List<String> getStreamUrls()
	{
		// Returns the internal list itself, so changes made by a caller show up in this source.
		return m_streamUrls;
	}

	@Override
	public List<String> getSnapshotUrls()
	{
		return m_snapshotUrls;
	}

	@Override
	public String getSerialNumber()
	{
		return MANUAL_CAMERA_SERIAL;
	}

}
