/*
 * Adds a fixed set of quality-oriented rendering hints to a Graphics, which must really be a
 * Graphics2D because it is cast on each step.
 */
package renvitec.smiledesign.controllers;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class SDRenderingHints {
	/**
	 * addRenderingHints merges the new hints into those already set, so other hints on the
	 * Graphics are kept; text antialiasing, fractional metrics and stroke normalization affect
	 * later text and shape drawing.
	 */
	public static void setRenderingHints(Graphics g2d) {

		((Graphics2D)g2d).addRenderingHints(new RenderingHints(
				RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY));

		((Graphics2D)g2d).addRenderingHints(new RenderingHints(
				RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON));

		((Graphics2D)g2d).addRenderingHints(new RenderingHints(
				RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR)); // Bilinear

		((Graphics2D)g2d).addRenderingHints(new RenderingHints(
				RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY));

		((Graphics2D)g2d).addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON));

		((Graphics2D)g2d).addRenderingHints(new RenderingHints(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON));

		((Graphics2D)g2d).addRenderingHints(new RenderingHints(RenderingHints.KEY_STROKE_CONTROL,
				RenderingHints.VALUE_STROKE_NORMALIZE));
	}
}
