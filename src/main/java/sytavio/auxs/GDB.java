/*
 * Debug window for drawing images, pixel arrays and text straight onto a frame's content pane.
 * init must run first; until then gdbf is null, and every drawing call, clear and wait return at
 * once.
 */
package sytavio.auxs;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.RepaintManager;

public class GDB {
	public static JFrame gdbf;
	
	public static void init() {
		gdbf = new JFrame();
		RepaintManager.currentManager(gdbf).setDoubleBufferingEnabled(false);
		gdbf.setBounds(1100, 0, 100, 620);
		gdbf.setVisible(true); 		
	}
	
	static void clear() {
		if (gdbf == null) {
			return;
		}
		getGraphics().clearRect(0, 0, 1000, 1000);
	}
	
	/**
	 * Busy-waits t milliseconds on the clock and then wipes a 1000 by 1000 area, so whatever was
	 * drawn stays visible only for that span.
	 */
	public static void wait(int t) {
		if (gdbf == null) {
			return;
		}
		long t0 = System.currentTimeMillis();
		while (System.currentTimeMillis() - t0 < t);
		
		clear();
	}
	
	private static Graphics getGraphics() {
		return gdbf.getContentPane().getGraphics();
	}
	
	/**
	 * A width or height of 0 means the image's own size in that direction.
	 */
	public static void drawImage(BufferedImage image, int x, int y, int w, int h) {
		if (gdbf == null) {
			return;
		}
		
		if (h == 0) {
			h = image.getHeight();
		}
		if (w == 0) {
			w = image.getWidth();
		}
		
		getGraphics().drawImage(image, x, y, w, h, null);
	}	
	
	/**
	 * pxls is read row by row with a stride of w, so it must hold at least w*h RGB ints.
	 */
	public static void drawPixels(int[] pxls, int x, int y, int w, int h) {
		if (gdbf == null) {
			return;
		}
		
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, w, h, pxls, 0, w);
		
		getGraphics().drawImage(image, x, y, w, h, null);
	}	
	
	public static void drawString(String text, int x, int y) {
		if (gdbf == null) {
			return;
		}
		getGraphics().drawString(text, x, y);
	}
}
