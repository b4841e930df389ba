package com.taltalor.romexis.solanna.stream.client;

/**
 * How a camera stream is shown: the largest video size and whether the video window has a frame.
 */
public class StreamSettings {

	/**
	 * Integer.MAX_VALUE means no limit on the shown video width or height.
	 */
	public int videoMaxWidth = Integer.MAX_VALUE;

	public int videoMaxHeight = Integer.MAX_VALUE;

	public boolean undecorated = false;
}
