package net.dlib;

/**
 * Plain stand-in for the native dlib face landmark detector (a JNI library, not available on this
 * machine). Without the native detector no face is found: findLandmarks returns no values, which
 * the callers treat as "no landmarks detected". Only the members the project calls.
 */
public final class global {

	private global() {
	}

	/**
	 * Would detect the face rectangle and landmark points in an RGB image (3 shorts per pixel).
	 *
	 * @return the detected values; none without the native detector
	 */
	public static double[] findLandmarks(short[] rgb, int width, int height, boolean upscale) {
		if (rgb == null || rgb.length < width * height * 3) {
			throw new IllegalArgumentException("image buffer smaller than " + width + "x" + height + "x3");
		}
		return new double[0];
	}
}
