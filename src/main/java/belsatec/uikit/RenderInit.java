/*
 * Creates the Java 3D canvases for one monitor and stores them in public static fields, with a
 * SimpleUniverse built around the main canvas. Each canvas gets its own best graphics
 * configuration from the same device. The main canvas is a CapturingCanvas3D, which copies one
 * rendered frame into a BufferedImage after the next buffer swap whenever its captureFrame flag is
 * set. init returns true on success. If any step throws, it logs the Throwable, shows an error
 * dialog and returns false, and the fields set before the failure keep their values.
 */
package belsatec.uikit;

import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.GraphicsContext3D;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Raster;
import javax.media.j3d.VirtualUniverse;
import javax.swing.JOptionPane;
import javax.vecmath.Point3f;

import ralradex.tools.RxLogWriter;

public class RenderInit 
{
	/**
	 * Stays null until init reaches the SimpleUniverse step; it is bound to the capturing canvas
	 * only.
	 */
	public static SimpleUniverse u = null;

	public static Canvas3D canvas;
	public static Canvas3D canvas_stl;
	public static SimpleUniverse u_stl;

	public static Canvas3D canvas_imp2D;
	public static Canvas3D canvas_imp3D;
	public static Canvas3D canvas_abutmentDlg;
	public static Canvas3D canvas_ceph;

	/**
	 * To grab a frame, set captureFrame; the next postSwap reads the frame into capture and clears
	 * the flag, so each request yields one image.
	 */
	class CapturingCanvas3D extends Canvas3D {

		public boolean captureFrame;
		private int postSwapCount_ = 0;

		public BufferedImage capture;

		public CapturingCanvas3D(GraphicsConfiguration gc, boolean useImmediateMode) 
		{
			super(gc, useImmediateMode);
		}

		/**
		 * Java 3D calls postSwap after each buffer swap, so the read sees a completed frame rather
		 * than one still being drawn.
		 */
		public void postSwap() 
		{
			if (captureFrame) 
			{
				RxLogWriter.LOG.debug("Writing JPEG");
				GraphicsContext3D ctx = getGraphicsContext3D();
				// The read size is fixed at 512 by 512 whatever the canvas size is.
				int width = 512;
				int height = 512;
				// A color-only raster at (-1,-1,-1) with source offset 0,0; its image component is
				// backed by a TYPE_INT_RGB buffer that readRaster fills.
				Raster ras = new Raster(new Point3f( -1.0f, -1.0f, -1.0f), Raster.RASTER_COLOR, 0, 0, width, height, new ImageComponent2D(
						ImageComponent.FORMAT_RGB, new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)), null);
				ctx.readRaster(ras);
				capture = ras.getImage().getImage();

				// Clearing the flag stops later swaps from reading again; postSwapCount_ counts
				// finished captures.
				captureFrame = false;
				postSwapCount_++;
			}
		}
	}

	public boolean init(int monitor)
	{
		try
		{
			// Loading the class first means a missing Java 3D library throws here and ends in the
			// catch, so the method returns false.
			Class.forName("javax.media.j3d.Canvas3D");
			GraphicsConfigTemplate3D gct3d = new GraphicsConfigTemplate3D();
			// A default template picks the best of the chosen monitor's configurations; the other
			// canvases repeat this with their own templates.
			GraphicsConfiguration config = gct3d.getBestConfiguration(UITools.getCurrentGraphicsDevice(monitor).getConfigurations());

			// false selects retained mode, so this canvas renders a scene graph instead of
			// immediate-mode calls.
			canvas = new CapturingCanvas3D(config, false);

			GraphicsConfigTemplate3D gct3d_stl = new GraphicsConfigTemplate3D();
			GraphicsConfiguration config_stl = gct3d_stl.getBestConfiguration(UITools.getCurrentGraphicsDevice(monitor).getConfigurations());
			canvas_stl = new Canvas3D(config_stl);

			GraphicsConfigTemplate3D gct3d_imp2D = new GraphicsConfigTemplate3D();
			GraphicsConfiguration config_imp2D = gct3d_imp2D.getBestConfiguration(UITools.getCurrentGraphicsDevice(monitor).getConfigurations());
			canvas_imp2D = new Canvas3D(config_imp2D);

			GraphicsConfigTemplate3D gct3d_imp3D = new GraphicsConfigTemplate3D();
			GraphicsConfiguration config_imp3D = gct3d_imp3D.getBestConfiguration(UITools.getCurrentGraphicsDevice(monitor).getConfigurations());
			canvas_imp3D = new Canvas3D(config_imp3D);

			GraphicsConfigTemplate3D gct3d_abutment = new GraphicsConfigTemplate3D();
			GraphicsConfiguration config_abutment = gct3d_abutment.getBestConfiguration(UITools.getCurrentGraphicsDevice(monitor).getConfigurations());
			canvas_abutmentDlg = new Canvas3D(config_abutment);

			GraphicsConfigTemplate3D gct3d_ceph = new GraphicsConfigTemplate3D();
			GraphicsConfiguration config_ceph = gct3d_ceph.getBestConfiguration(UITools.getCurrentGraphicsDevice(monitor).getConfigurations());
			canvas_ceph = new Canvas3D(config_ceph);

			u = new SimpleUniverse(canvas);

			new VirtualUniverse();
			VirtualUniverse.getProperties();

			return true;
		}
		catch(Throwable t)
		{
			// Catching Throwable also covers linkage errors from native 3D libraries, which are
			// not Exceptions.
			RxLogWriter.LOG.error(t);
			JOptionPane.showMessageDialog(null, "Error Initializing 3D Rendering - 3D Rendering Disabled\n" + t.getMessage(), "Example Imaging Suite", JOptionPane.ERROR_MESSAGE);
		}
		return false;
	}

	/**
	 * Logs the message, then each entry as "key : value" at debug level in the map's iteration
	 * order, then a blank line.
	 */
	private static void print(Map map, String message) 
	{
		RxLogWriter.LOG.debug(message);
		Set s = map.entrySet();
		Iterator i = s.iterator();
		while (i.hasNext())
		{
			Map.Entry me = (Map.Entry) i.next();
			RxLogWriter.LOG.debug(me.getKey() + " : " + me.getValue());
		}
		RxLogWriter.LOG.debug("\n");
	}

}
