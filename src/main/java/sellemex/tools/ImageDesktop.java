/*
 * Shows images in Swing internal frames on a desktop pane, with each frame holding an ImageLabel
 * that paints its image scaled to the label's current size. Each createFrame call numbers the
 * frame and places it at a running position that moves left to right and then down, so positions
 * depend on how many frames were added before. The static helpers open a 1200x1000 window around a
 * new desktop.
 */
package sellemex.tools;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JRootPane;

import ralradex.tools.RxLogWriter;

public class ImageDesktop extends JDesktopPane {

	/**
	 * These fields carry state between createFrame calls: count numbers the frames, and colPos and
	 * rowPos hold the top-left corner for the next frame.
	 */
	private int count = 0, rowPos = 0, colPos = 0;
	
	
	private class ImageLabel extends JLabel {
		
		ImageIcon m_image = null;
		
		ImageLabel(ImageIcon image) {
			super(image);
			m_image = image;
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			AffineTransform af = 
				AffineTransform.getTranslateInstance(getWidth()/2, getHeight()/2);
			
			// The image is scaled to the label's full width and height, so its aspect ratio is not
			// kept when the frame is resized.
			int width = getWidth(), height = getHeight();
			int x = 0, y = 0;
			// Stretch the image over the whole label
			g2.drawImage(m_image.getImage(), x, y, width, height,  null);
			
		}
		
	}
	
	public void add(Image image) {
		add(createFrame(image));
	}

	/**
	 * Any exception from building the frame is logged at debug level and swallowed, so the caller
	 * gets no frame and no error.
	 */
	public void add(Image image, String title) {
		try {
			add(createFrame(image, title));
		} catch (Exception e) {
			RxLogWriter.LOG.debug("ImageDesktop - failed to add image");
		}
	}

	public void doCardLayout() {
		
	}
	
	private JInternalFrame createFrame(Image image, String title) {
		JInternalFrame frame = createFrame(image);
		frame.setTitle(title);
		return frame;
	}
	
	private JInternalFrame createFrame(Image image) {
		// count goes up before the title is built, so the first frame is titled "Picture 1".
		count++;
		
		JInternalFrame interFrame = new JInternalFrame("Picture " + count);
		ImageLabel label = new ImageLabel(new ImageIcon(image));
		interFrame.add("Center", label);
		interFrame.pack();
		interFrame.setVisible(true);
		// The frame is placed at the current position first, so the first one sits at (0,0). With
		// a desktop 600 wide and frames 300 wide, frames land at x=0, 300 and 600. Only after the
		// third frame does rowPos grow and colPos reset.
		interFrame.setLocation(colPos, rowPos);
		interFrame.setResizable(true);
				
		// Place frames side by side, start a new row when the desktop width is exceeded
		if (colPos < getWidth())
			colPos += interFrame.getWidth();
		else {
			rowPos += interFrame.getHeight();
			colPos = 0;
		}
		return interFrame;
	}

	public static void showImage(Image image, String title) {
		ImageDesktop desktop = new ImageDesktop();
		desktop.add(image, title);
			
		JFrame frame = new JFrame("Images");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.add("Center", desktop);
		frame.setSize(1200, 1000);
		frame.setVisible(true);
		frame.setResizable(true);
	}

	
	/**
	 * Only the old desktop's child components are removed. Its window stays open, and nulling the
	 * parameter does not affect the caller's reference.
	 */
	public static ImageDesktop createImageDesktop(ImageDesktop oldPics) {
		if (oldPics != null) {
			oldPics.removeAll();
			oldPics = null;
		}
		return createImageDesktop();
	}

	public static ImageDesktop createImageDesktop() {
		ImageDesktop desktop = new ImageDesktop();
				
		JFrame frame = new JFrame("Images");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.add("Center", desktop);
		frame.setSize(1200, 1000);
		frame.setVisible(true);
		frame.setResizable(true);
		
		// The root pane exists only after the desktop has been added to the frame, so this must
		// follow frame.add.
		JRootPane  rootPane = desktop.getRootPane();
 
		Container paneContainer = rootPane.getContentPane();
		paneContainer.setLayout(new CardLayout());
		
		return desktop;
	}

	/**
	 * If any of the three network reads fails, the exception is silently dropped and no window
	 * appears.
	 */
	public static void test() {
		URL url1, url2, url3;
		try {
			url1 = new URL("http://upload.wikimedia.org/wikipedia/commons/thumb/" +
			"5/5a/Hacienda_jaral_de_berrios.jpg/300px-Hacienda_jaral_de_berrios.jpg");
			url2 = new URL("http://upload.wikimedia.org/wikipedia/commons/thumb/" +
			"c/cc/Magellanic_penguin%2C_Valdes_Peninsula%2C_e.jpg/300px-Magellanic_penguin%2C_Valdes_Peninsula%2C_e.jpg");
			url3 = new URL("http://upload.wikimedia.org/wikipedia/commons/thumb/" +
			"b/b2/Marmolada_Sunset.jpg/300px-Marmolada_Sunset.jpg");
			
			ImageDesktop desktop = new ImageDesktop();
			desktop.add(ImageIO.read(url1));
			desktop.add(ImageIO.read(url2));
			desktop.add(ImageIO.read(url3));
			JFrame frame = new JFrame("Pictures");
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.add("Center", desktop);
			frame.setSize(720, 480);
			frame.setVisible(true);
		} catch (Exception e) {}
	}
	
	
}
