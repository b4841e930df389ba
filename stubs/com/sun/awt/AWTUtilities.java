package com.sun.awt;

import java.awt.GraphicsDevice.WindowTranslucency;
import java.awt.Shape;
import java.awt.Window;

/**
 * Stand-in for com.sun.awt.AWTUtilities, which was removed from the JDK: hands on to the same
 * calls java.awt.Window has had since Java 7. Only the members the project calls.
 */
public final class AWTUtilities {

	private AWTUtilities() {
	}

	/**
	 * Sets the opacity (0..1) of an undecorated window where its screen supports translucent
	 * windows; elsewhere the window stays opaque.
	 */
	public static void setWindowOpacity(Window window, float opacity) {
		if (window.getGraphicsConfiguration().getDevice().isWindowTranslucencySupported(WindowTranslucency.TRANSLUCENT)) {
			window.setOpacity(opacity);
		}
	}

	/** Sets the shape of an undecorated window (null for a rectangle). */
	public static void setWindowShape(Window window, Shape shape) {
		window.setShape(shape);
	}
}
