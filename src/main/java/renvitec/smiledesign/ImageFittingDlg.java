/*
 * Shows a modal dialog with two image views side by side, lets the user place two points on each
 * image, and derives a scale, rotation and offset that map the right image's first point onto the
 * left image's first point. `createUI` must run before the image setters,
 * `setDefaultPointsLeft`/`setDefaultPointsRight` and `show`, because those use the controls, dot
 * listeners and slider it builds. Point changes from the dot listeners, the Browse button or the
 * setters feed `updateMatch`, which fills the overlay fields. The right view's paint listener
 * reads those fields to draw the left image over the right one, with the slider's transparency.
 * The public getters then hand the fitted values and points to the caller once the modal `show`
 * returns.
 */
package renvitec.smiledesign;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.ui.ClickDotsListener;
import belsatec.ui.IImageControlMouseListener;
import belsatec.ui.ImageControl;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;

public class ImageFittingDlg {

	
	private JPanel m_Panel;
	private JPanel m_PanelLeft;
	private JPanel m_PanelRight;
	private JFrame m_Frame;
	
	private ImageControl m_ImageControlLeft;
	private ImageControl m_ImageControlRight;

	private CDecodedImage m_CDImageLeft;
	private CDecodedImage m_CDImageRight;
	private IImageControlMouseListener m_ImageControlMouseListener;
	protected int m_MouseMovedX;
	protected int m_MouseMovedY;
	private Dialog m_Dialog;
	private JPanel m_InfoPanel;
	private RxTextField m_Folder;
	private JButton m_btnFile;
	protected boolean m_SaveEnabled;
	protected ArrayList<Point> m_LeftPoints;
	protected ArrayList<Point> m_RightPoints;
	private double m_OverlayOffsetX;
	private double m_OverlayOffsetY;
	private double m_OverlayScale;
	private boolean m_OverlayEnabled;
	private JSlider m_AlphaSlider;
	private BufferedImage m_LeftImage;
	private BufferedImage m_RightImage;
	private double m_OverlayRotateAngle;
	private double m_OverlayRotateAngleLeft;
	private double m_OverlayRotateAngleRight;
	private ClickDotsListener m_LeftThreeDots;
	private ClickDotsListener m_RightThreeDots;
	protected boolean m_IntraOralImageChanged;
		
	
	
	/**
	 * Stand-alone entry point that builds the dialog on its own frame and runs `test`.
	 */
	public static void main(String[] args) {
		
		RxLogWriter.LOG.debug("ImageEasyFit started");
		ImageFittingDlg test = new ImageFittingDlg();
		test.test();
	}
	
	/**
	 * `createUI` has to come first here because the image setters and default-point methods use
	 * the controls, dot listeners and slider it creates. `show` blocks on the modal dialog, so
	 * both windows are disposed only after the user closes it.
	 */
	private void test() {
		
		if(m_Frame==null) {
			JFrame frame = new JFrame("ImageEasyFit test");

			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.setPreferredSize(new Dimension(1000,800));
	
			m_Frame = frame;
		}
		
		createUI(m_Frame);
		int TEST_SET = 2;
		
		if(TEST_SET==1) {
			setLeftImage(readImageFile(new File("/projects/temp/leftFile.jpg")));
			setRightImage(readImageFile(new File("/projects/temp/rightFile.jpg")));
		}else if(TEST_SET==2){
			setLeftImage(readImageFile(new File("/projects/temp/0_Vis1.jpeg")));
			setRightImage(readImageFile(new File("/projects/temp/0_Vis2.jpeg")));
		}
		
		setDefaultPointsLeft();
		setDefaultPointsRight();
		updateMatch();
		
	      show();
	
		m_Dialog.dispose();
		m_Frame.dispose();
	}



	/**
	 * The image format is chosen from the file suffix: tif/tiff, jpg/jpeg, png or bmp, with any
	 * other suffix leaving the format unset. A read failure is only logged, so `arrImage` can stay
	 * null and a `CDecodedImage` is still built and returned. Decode errors are also only logged,
	 * which is why callers check `getOrigImage()` for null.
	 */
	private CDecodedImage readImageFile(File file) {
		
		byte[] arrImage = null;
		try {
			arrImage = FileTools.readAsBytes(file);
		} catch (Throwable ex) {
			
			RxLogWriter.LOG.error(ex);
		}
				
		
			ImageInfo imageInfo = new ImageInfo();
			String strName = file.getName().toLowerCase();
			
			if (strName.endsWith("tif") || strName.endsWith("tiff")) {
				imageInfo.setImageFormat("tif");
			} else if (strName.endsWith("jpg") || strName.endsWith("jpeg") || strName.endsWith("jpg")) {
				imageInfo.setImageFormat("jpg");
			}else if(strName.endsWith("png") ) {
				imageInfo.setImageFormat("png");
			}else if(strName.endsWith("bmp")) {
				imageInfo.setImageFormat("bmp");
			}
			CDecodedImage m_CDImage = new CDecodedImage(imageInfo, arrImage);
			
			try {
			m_CDImage.decode();				
			}catch(Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		
		return m_CDImage;
	}


/**
 * Wraps an in-memory `BufferedImage` with no encoded bytes and a png format tag. `regenerateImage`
 * and `getDisplayImage(true)` are called so the wrapper has a display image before an
 * `ImageControl` shows it, and any exception from these calls is logged and the wrapper still
 * returned.
 */
private CDecodedImage createCDecodedImage(BufferedImage img) {
	
	byte[] arrImage = null;
	
		ImageInfo imageInfo = new ImageInfo();

			imageInfo.setImageFormat("png");
		
		CDecodedImage m_CDImage = new CDecodedImage(imageInfo, arrImage);
		try {
			m_CDImage.setImage(img);
			m_CDImage.regenerateImage();
	m_CDImage.getDisplayImage(true);			
		}catch(Exception e) {
			RxLogWriter.LOG.catching(e);
		}
	
	return m_CDImage;
}

	/**
	 * Same suffix-based format choice as the `File` overload, but the caller supplies the encoded
	 * bytes. Here the name is only used for its suffix.
	 */
	private CDecodedImage readImageFile(String file, byte[] arrImage ) {
			ImageInfo imageInfo = new ImageInfo();
			String strName = file.toLowerCase();
			
			if (strName.endsWith("tif") || strName.endsWith("tiff")) {
				imageInfo.setImageFormat("tif");
			} else if (strName.endsWith("jpg") || strName.endsWith("jpeg") || strName.endsWith("jpg")) {
				imageInfo.setImageFormat("jpg");
			}else if(strName.endsWith("png") ) {
				imageInfo.setImageFormat("png");
			}else if(strName.endsWith("bmp")) {
				imageInfo.setImageFormat("bmp");
			}
			CDecodedImage m_CDImage = new CDecodedImage(imageInfo, arrImage);
			
			try {
			m_CDImage.decode();				
			}catch(Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		
		return m_CDImage;
	}



	/**
	 * Sizes the dialog from the usable screen area: for a 1920x1040 area, width is 1870 and height
	 * 840, so each side panel is 935x840. It builds both image controls, the transparency slider
	 * and the file panel, registers the paint listeners and two-point listeners, and creates the
	 * modal dialog. It does not show the dialog.
	 */
	public void createUI(final Frame frame) {
		
		final Rectangle screenRect = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        final int width = (int)screenRect.getWidth() - 50;
        final int height = (int)screenRect.getHeight() - 200;

        final int PANEL_WIDTH = width/2;
        final int PANEL_HEIGHT = height;
        
		m_PanelLeft = new JPanel();
		m_PanelLeft.setLayout(new BoxLayout(m_PanelLeft,BoxLayout.Y_AXIS));
		m_PanelLeft.setPreferredSize(new Dimension(PANEL_WIDTH,PANEL_HEIGHT));

		m_PanelRight = new JPanel();
		m_PanelRight.setLayout(new BoxLayout(m_PanelRight,BoxLayout.Y_AXIS));
		m_PanelRight.setPreferredSize(new Dimension(PANEL_WIDTH,PANEL_HEIGHT));


		// Both image controls start with zoom and pan enabled. `m_CDImageLeft` and
		// `m_CDImageRight` may still be null here; the image setters fill them in later.
		m_ImageControlLeft = new ImageControl(null, null, false, false, 1, 1);
		m_ImageControlLeft.SMILEDESIGN = true;
		m_ImageControlLeft.setImage(m_CDImageLeft,true);
		m_ImageControlLeft.setZoomInMode(true);
		m_ImageControlLeft.setPanMode(true);

		m_ImageControlRight = new ImageControl(null, null, false, false, 1, 1);		
		m_ImageControlRight.SMILEDESIGN = true;
		m_ImageControlRight.setImage(m_CDImageRight,true);
		m_ImageControlRight.setZoomInMode(true);
		m_ImageControlRight.setPanMode(true);
				
		if (m_CDImageLeft != null) {
			m_LeftImage = m_CDImageLeft.getOrigImage();
		}
		if (m_CDImageRight != null) {
			m_RightImage = m_CDImageRight.getOrigImage();
		}

		// The slider runs from 0 to 100 and starts at 0, so the overlay begins fully transparent.
		// Moving it only triggers repaints, and the right painter reads the value on each paint.
		m_AlphaSlider = new JSlider(JSlider.HORIZONTAL);
		m_AlphaSlider.setMinimum(0);
		m_AlphaSlider.setMaximum(100);
		m_AlphaSlider.setValue(0);
		m_AlphaSlider.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				m_ImageControlLeft.repaint();
				m_ImageControlRight.repaint();
			}
		});
		
		JPanel sliderPanel = new JPanel();
		sliderPanel.setLayout(new BoxLayout(sliderPanel, BoxLayout.X_AXIS));
		
		
		JLabel sliderLabel = new JLabel(ResImg.L_TRANSPARENCY);
		sliderPanel.add(Box.createHorizontalGlue());
        sliderPanel.add(sliderLabel);
        sliderPanel.add(Box.createHorizontalStrut(4));
        sliderPanel.add(m_AlphaSlider);
        sliderPanel.add(Box.createHorizontalGlue());

		// create infoPanel
		int IMG_TYPE = 2;
		JPanel m_InfoPanel = createFilePanel(IMG_TYPE);

		
		JPanel m_PanelRightUpperPanel = new JPanel();
		m_PanelRightUpperPanel.setLayout(new BoxLayout(m_PanelRightUpperPanel,BoxLayout.X_AXIS));
		m_PanelRightUpperPanel.add(new JLabel(ResImg.L_SD_IMAGE_MATCH_DLG_TEXT));
		m_PanelRightUpperPanel.add(Box.createHorizontalGlue());

		
		// The left column gets spacers of the same heights as the file panel above and the slider
		// below (plus its 4-pixel gap), so both image controls start at the same vertical
		// position.
		m_PanelLeft.add(Box.createVerticalStrut(m_InfoPanel.getPreferredSize().height));
		m_PanelLeft.add(m_ImageControlLeft);
		m_PanelLeft.add(Box.createVerticalStrut(sliderPanel.getPreferredSize().height+4));

		
		m_PanelRight.add(m_InfoPanel);
		m_PanelRight.add(m_ImageControlRight);
		m_PanelRight.add(Box.createVerticalStrut(4));
		m_PanelRight.add(sliderPanel);

		JPanel center = new JPanel();
		center.setLayout(new BoxLayout(center, BoxLayout.X_AXIS));
		
		center.add(m_PanelLeft);
		center.add(m_PanelRight);

		Border b1 = BorderFactory.createEmptyBorder(5,0,5, 5);
		Border b3 = BorderFactory.createEmptyBorder(5,0,5, 5);
		Border b4 = BorderFactory.createEmptyBorder(5,5,5, 5);

		m_Panel = new JPanel();
		m_Panel.setLayout(new BoxLayout(m_Panel, BoxLayout.Y_AXIS));
		m_Panel.setAlignmentX(JPanel.LEFT_ALIGNMENT);

		
		m_PanelLeft.setBorder(BorderFactory.createCompoundBorder(b1, b1));	
		m_PanelRight.setBorder(BorderFactory.createCompoundBorder(b3, b4));
	
		
		m_Panel.add(m_PanelRightUpperPanel);
		m_Panel.add(center);
		
		// The control handlers are created here, before
		// `createImageControlPainterLeft`/`createImageControlPainterRight` register their paint
		// listeners on them.
		m_ImageControlLeft.createImageControlHandler();
		m_ImageControlRight.createImageControlHandler();

		
		m_Panel.add(Box.createVerticalGlue());

		createImageControlPainterLeft();
		createImageControlPainterRight();
		

		// Each time the user's clicks change the dots, the listener's current point list replaces
		// the stored one and the match is recomputed. `updateMatch` only acts once both sides have
		// exactly two points.
		m_LeftThreeDots = m_ImageControlLeft.onSmileDesignIntraImageAlignMode(true,new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if(e.getSource() instanceof ClickDotsListener ) {
					final ClickDotsListener l = (ClickDotsListener) e.getSource();
					m_LeftPoints = l.getPoints();			
					updateMatch();
					
				}
				
			}

		});

		m_RightThreeDots = m_ImageControlRight.onSmileDesignIntraImageAlignMode(true,new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if(e.getSource() instanceof ClickDotsListener ) {
					final ClickDotsListener l = (ClickDotsListener) e.getSource();
					m_RightPoints = l.getPoints();			
					updateMatch();
					
				}
				
			}

		});

		// Both dot listeners and both point lists start empty. Each stored list is a separate
		// `ArrayList` from the one given to its listener.
		final ArrayList<Point> leftPoints = new ArrayList<>();
		
		m_LeftThreeDots.setPoints(leftPoints);
		m_LeftPoints = new ArrayList<>();
		m_LeftPoints.addAll(leftPoints);
		
		final ArrayList<Point> rightPoints = new ArrayList<>();
		
		m_RightThreeDots.setPoints(rightPoints);
		m_RightPoints = new ArrayList<>();
		m_RightPoints.addAll(rightPoints);

		final ArrayList<Point> leftPointsOther = new ArrayList<>();
		leftPointsOther.add(new Point(2219,5692));
		leftPointsOther.add(new Point(2434,5712));
		
		// Each dot listener also gets a fixed list of mapped points. Afterwards the stored point
		// list is reset again to a fresh copy of the empty list.
		m_LeftThreeDots.setMappedPoints(leftPointsOther);
		m_LeftPoints = new ArrayList<>();
		m_LeftPoints.addAll(leftPoints);
		
		final ArrayList<Point> rightPointsOther = new ArrayList<>();
		rightPointsOther.add(new Point(598,2354));
		rightPointsOther.add(new Point(325,2348));
		
		m_RightThreeDots.setMappedPoints(rightPointsOther);
		m_RightPoints = new ArrayList<>();
		m_RightPoints.addAll(rightPoints);
		


		// The dialog is modal, so a later `setVisible(true)` in `show` blocks until `onOK` or
		// `onCancel` disposes it. The point lists are still empty at this point, so the final
		// `updateMatch` leaves the overlay disabled.
		m_Dialog = new Dialog(frame,m_Panel);
		// show dialog
		m_Dialog.pack();
	      m_Dialog.setLocationRelativeTo(frame);

      m_Dialog.setModal(true);
      m_Dialog.setResizable(true);
      
      m_Dialog.pack();
      
      m_Dialog.setPreferredSize(screenRect.getSize());
      
      	updateMatch();

		
	}
	/**
	 * Places two default points on the left image's horizontal center line, a third of the width
	 * apart. For example, w=1200 and h=900 give s=200 and points (400,450) and (800,450). It also
	 * resets the slider to 0, hiding the overlay. It needs `m_LeftImage` set and `createUI` run
	 * beforehand, or it throws a NullPointerException.
	 */
	protected void setDefaultPointsLeft() {
		RxLogWriter.LOG.debug("setDefaultPointsLeft");
		m_AlphaSlider.setValue(0);
		
		int w = m_LeftImage.getWidth();
		int h = m_LeftImage.getHeight();
		int s = w / 6;
		Point l1 = new Point(w/2-s,h/2);
		Point l2 = new Point(w/2 +s,h/2);
		
		m_LeftPoints.clear();
		m_LeftPoints.add(l1);
		m_LeftPoints.add(l2);
		m_LeftThreeDots.setPoints(m_LeftPoints);
		m_ImageControlLeft.repaint();

		
	}


	/**
	 * Mirror of `setDefaultPointsLeft` for the right image. The dots are set from `m_RightPoints`
	 * itself, so listener and field share one list after this call.
	 */
	protected void setDefaultPointsRight() {
		RxLogWriter.LOG.debug("setDefaultPointsRight");
		m_AlphaSlider.setValue(0);
		
		int w = m_RightImage.getWidth();
		int h = m_RightImage.getHeight();
		int s = w / 6;
		Point l1 = new Point(w/2-s,h/2);
		Point l2 = new Point(w/2 +s,h/2);
		
		m_RightPoints.clear();
		m_RightPoints.add(l1);
		m_RightPoints.add(l2);
		m_RightThreeDots.setPoints(m_RightPoints);
		m_ImageControlRight.repaint();

		
	}


	/**
	 * Fits the right point pair onto the left pair and stores the result in the overlay fields. It
	 * does nothing unless both lists hold exactly two points. Two identical right points give a
	 * zero `rightDist`, so the scale becomes infinite or NaN.
	 */
	protected void updateMatch() {
		if (m_LeftPoints != null && m_RightPoints != null) {
			if (m_LeftPoints.size() == 2 && m_RightPoints.size() == 2) {

				Point l1 = m_LeftPoints.get(0);
				Point l2 = m_LeftPoints.get(1);
				Point r1 = m_RightPoints.get(0);
				Point r2 = m_RightPoints.get(1);

				double leftDist = l1.distance(l2);
				double rightDist = r1.distance(r2);
				double redPntOffsetX = r1.getX() - l1.getX();
				double redPntOffsetY = r1.getY() - l1.getY();
				double bluePntOffsetX = r2.getX() - l2.getX();
				double bluePntOffsetY = r2.getY() - l2.getY();
				
				// A ratio above 1 means the left pair lies farther apart. For example, a left
				// distance of 200 and a right distance of 100 give a scale of 2.
				double scale = leftDist / rightDist;

				m_OverlayOffsetX = -(redPntOffsetX + bluePntOffsetX) / 2.0;
				m_OverlayOffsetY = -(redPntOffsetY + bluePntOffsetY) / 2.0;

				redPntOffsetX = l1.getX() - r1.getX() ;
				redPntOffsetY = l1.getY() - r1.getY() ;
				m_OverlayOffsetX = redPntOffsetX; 
				m_OverlayOffsetY = redPntOffsetY; 
				
				m_OverlayScale = scale;
				
			
				double angle;
				double x1,y1,x2,y2;
				
				// angle of the line through both points against the x axis
				x1 = l2.getX() - l1.getX();
				y1 = l2.getY() - l1.getY();
				x2 = l2.getX();
				y2 = 0;

				// `atan2(cross, dot)` gives the signed angle from the vector (x1,y1) to (x2,0).
				// With x2 > 0 that is the point pair's angle against the x axis, with its sign
				// flipped. For example, l1=(100,100) and l2=(200,200) give atan2(-20000, 20000) =
				// -pi/4. With x2 == 0, both arguments are 0 and the angle is 0.
				angle = Math.atan2(x1*y2-y1*x2,x1*x2+y1*y2);
				m_OverlayRotateAngleLeft = angle;
				
				x1 = r2.getX() - r1.getX();
				y1 = r2.getY() - r1.getY();
				x2 = r1.getX();
				y2 = 0;

				angle = Math.atan2(x1*y2-y1*x2,x1*x2+y1*y2);
				m_OverlayRotateAngleRight = angle;
				
				// The stored rotation is the right pair's angle minus the left pair's angle. The
				// right painter rotates by its negation, and `getOverlayAngle` returns the
				// negation too.
				m_OverlayRotateAngle =  m_OverlayRotateAngleRight - m_OverlayRotateAngleLeft;

				m_OverlayEnabled = true;
				

				// The offsets are chosen so that scaling the right image's first point and then
				// translating lands it on the left first point. For example, scale 2, l1=(300,400)
				// and r1=(100,150) give offsets (100,100), and 2*100+100 = 300. The rotation pivot
				// is the right image's first point.
				double ddx= m_LeftPoints.get(0).getX() -  m_OverlayScale*m_RightPoints.get(0).getX();
				double ddy= m_LeftPoints.get(0).getY() -  m_OverlayScale*m_RightPoints.get(0).getY();
				m_OverlayOffsetX = ddx;
				m_OverlayOffsetY = ddy;
				m_OverlayRotationPointX = m_RightPoints.get(0).getX();
				m_OverlayRotationPointY = m_RightPoints.get(0).getY();
				

				m_ImageControlLeft.repaint();
				m_ImageControlRight.repaint();
			}

		}
		
	}
	
	

	/**
	 * Builds the read-only path field and the Browse button. Type 1 sends the chosen file to the
	 * left image; any other type replaces the right image, resets its default points and refits.
	 */
	private JPanel createFilePanel(final int type) {

		m_Folder = new RxTextField(50, 0);
		m_Folder.setEditable(false);
		m_btnFile = new JButton(RxText.L_BROWSE);
		m_btnFile.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				int res = JOptionPane.showConfirmDialog(m_Frame,
						"Do you want to replace intra oral image? Existing image will be deleted.",
						"Romexis Smile Design", JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE);

				// Only the No answer (value 1) stops here. Yes, and also closing the prompt
				// (`CLOSED_OPTION`, -1), both continue to the file chooser.
				if (res == 1) {

					return;
				}

				String str = chooseFile(m_Folder.getText());
				// `chooseFile` returns an empty string when nothing is chosen. When a directory
				// comes back, the path becomes a file named ".jpg" inside that directory.
				if (!str.isEmpty()) {
					File file = new File(str);
					if(file.isDirectory()) {
						str = file.getAbsolutePath() + File.separator + ".jpg";
						file = new File(str);
					}					
					m_Folder.setText(str);

					if(type==1) {
						m_Dialog.setButtonOkEnabled(true);
						m_SaveEnabled = true;
						loadLeftImage(file);
					}else {
						CDecodedImage cd = readImageFile(file);
						// If decoding produced no image, the current right image, points and
						// overlay stay unchanged. The path field has already been updated by this
						// point.
						if (cd.getOrigImage() == null) {
							return;
						}
						m_Dialog.setButtonOkEnabled(true);
						m_SaveEnabled = true;
						m_IntraOralImageChanged = true;
						setRightImage(cd);
						setDefaultPointsRight();
						updateMatch();							
					}
				}

			}
		});

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(Box.createHorizontalGlue());
		panel.add(m_Folder);
		panel.add(Box.createHorizontalStrut(5));
		panel.add(m_btnFile);

		return panel;
	}

	/**
	 * Loads a file into the right view. Exceptions from `setRightImage` are caught and logged at
	 * debug level.
	 */
	protected void loadRightImage(File file) {

		try {
			
		CDecodedImage cd = readImageFile(file);
		setRightImage(cd);

		}catch(Exception e) {
			RxLogWriter.LOG.debug(e);
		}

	}

	protected void loadLeftImage(File file) {

		try {
			
		CDecodedImage cd = readImageFile(file);
		setLeftImage(cd);

		}catch(Exception e) {
			RxLogWriter.LOG.debug(e);
		}
	}

	/**
	 * Opens the file chooser filtered to image suffixes, starting in `folder`, or in the working
	 * directory when `folder` is null. The system look and feel is switched on only while the
	 * chooser is open and then restored. It returns the absolute path of the first selected file,
	 * or an empty string.
	 */
	public String chooseFile(String folder) {

		String parent = ".";
		UITools.setSystemLookAndFeel();

		if (folder == null)
			folder = new File(parent).getAbsolutePath();

		RxFileFilter filter = new RxFileFilter();
		filter.addExtension("jpg");
		filter.addExtension("jpeg");
		filter.addExtension("tif");
		filter.addExtension("png");
		filter.addExtension("bmp");
		filter.setDescription("JPG, TIF, PNG & BMP Images");
		File file = new File(folder);

		File[] selectedFiles = UITools.openFileChooser(m_Frame, filter, file, null, null, false, true, false, false,
				true, true);

		UITools.setRomexisLookAndFeel();

		if (selectedFiles != null && selectedFiles.length > 0) {
			file = selectedFiles[0];
			String absolutePath = file.getAbsolutePath();

			String strPath = absolutePath.substring(0, absolutePath.lastIndexOf(File.separator));
			RxLogWriter.LOG.debug("loading file:" + file.getAbsolutePath());
			return absolutePath;
		}
		return new String("");
	}

	/**
	 * The dialog shell around the main panel, with OK and Cancel buttons.
	 */
	private class Dialog extends RxDialog {
		@Override
		protected void onOK() {

			RxLogWriter.LOG.debug("ImageFitting on Ok");
			
			final Point l1 = m_LeftPoints.get(0);
			final Point l2 = m_LeftPoints.get(1);
			

			final Point r1 = m_RightPoints.get(0);
			final Point r2 = m_RightPoints.get(1);
			
			setVisible(false);
			dispose();

		}

		@Override
		protected void onCancel() {

			RxLogWriter.LOG.debug("ImageFitting on Cancel");
			
			final Point l1 = m_LeftPoints.get(0);
			final Point l2 = m_LeftPoints.get(1);

			final Point r1 = m_RightPoints.get(0);
			final Point r2 = m_RightPoints.get(1);
			
			m_Cancel = true;
			setVisible(false);
			dispose();
		}

		public void setButtonOkEnabled(boolean b) {

			m_ButtonOK.setEnabled(b);
		}

		@Override
		protected int getHelpCode() {
			return 0;
		}
		
		public Dialog(Frame owner, JPanel mainPanel) {
        
			
			super(owner, "Dental Imaging Suite", true, true, false);
			
			 setLocationRelativeTo(owner);
			super.setDialogTitle("Dental Imaging Suite");
			add(mainPanel);
		    addOkCancelPanel();
		    setTitle(ResImg.L_IMAGE_MATCH);
	
		}

	}

	
		/**
		 * `m_DotSize` is the dot diameter in pixels used by `paintPoints`. `MAX_DIST` is the hit
		 * radius used by the hit tests.
		 */
		double m_ImageScale = 1;
		double m_DotSize = 10;
		Color m_DotColor = Color.RED;
		private IImageControlPaintListener m_ImageControlPaintRight;
		private IImageControlPaintListener m_ImageControlPaintLeft;
		static final int MAX_DIST = 10; // 10 pixels



	/**
	 * Registers the overlay painter for the right view. On each paint, while the overlay is
	 * enabled, it draws the whole left image into the right view's coordinates, faded by the
	 * slider value.
	 */
	private void createImageControlPainterRight() {
		final ImageView m_ImageView = m_ImageControlRight.getImageView();
		m_ImageControlPaintRight = new IImageControlPaintListener() {

			@Override
			public void imageContolPaint(final ImageControlPaintData g) {
				if(!m_OverlayEnabled) return;
				
				if(g.g==null || m_ImageControlRight==null ||  m_ImageView==null){
					return;
				}
				
				// At least two right points are needed. The transform below also reads
				// `m_LeftPoints.get(0)`, so the left list must hold a point as well.
				if(m_RightPoints==null || m_RightPoints.size()<=1) {
					return;
				}

	            m_ImageView.getOffset();
	            final double zoom = m_ImageView.getZoomFactor();


					Graphics2D g2d = g.g;
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				
				// The graphics object is shared with the control's own painting, so its transform
				// and composite are saved here and restored after drawing.
				final Composite oldComposite = g2d.getComposite();
				final AffineTransform oldT = g2d.getTransform();
				
				g2d.setColor(m_DotColor);
	            AffineTransform at = g2d.getTransform();

	            double scalex = at.getScaleX();
	            double transX = at.getTranslateX();
	            double transY = at.getTranslateY();
	            
	            // draw the face image mapped onto the intra oral image
	            double ddx= -(m_LeftPoints.get(0).getX() / m_OverlayScale - m_RightPoints.get(0).getX());
	            double ddy= -(m_LeftPoints.get(0).getY()/ m_OverlayScale- m_RightPoints.get(0).getY());
	            // The steps compose as translate, then scale, then rotate: a left-image point is
	            // rotated about l1 first, then scaled by 1/scale, then shifted. This carries l1
	            // onto r1. For example, with l1=(300,400), scale 2 and r1=(100,150), the shift is
	            // (-50,-50) and l1/2=(150,200) lands on (100,150).
	            at.translate(ddx, ddy);
	            at.scale(1.0/m_OverlayScale, 1.0/m_OverlayScale);
	            at.rotate(-m_OverlayRotateAngle,m_LeftPoints.get(0).getX(),m_LeftPoints.get(0).getY());
	            g2d.setTransform(at);
	            
	            
	            scalex = at.getScaleX();
	            transX = at.getTranslateX();
	            transY = at.getTranslateY();
	            

	            // A slider value of 40 gives alpha 0.4. At 0, which the default-point methods set,
	            // the left image is fully transparent.
	            float  alpha = (float) (m_AlphaSlider.getValue()/100.0);
	            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,alpha));
		
	            g2d.drawImage(m_LeftImage, 0, 0,  null);
            	
            	g2d.setTransform(oldT);
            	g2d.setComposite(oldComposite);
		
			}

			@Override
			public void imageContolScale(double newScale) {

			}
		};
		m_ImageControlRight.getImageControlHandler().registerPaintListener(m_ImageControlPaintRight, 0);				
	}

		/**
		 * Registers a painter on the left view that applies the inverse mapping, from right-image
		 * to left-image coordinates, where r1 goes to scale*r1 plus the offset, which equals l1.
		 * It also updates the rotation-point fields, and it restores the transform before
		 * returning.
		 */
		private void createImageControlPainterLeft() {
			final ImageView m_ImageView = m_ImageControlLeft.getImageView();
			m_ImageControlPaintLeft = new IImageControlPaintListener() {

				@Override
				public void imageContolPaint(final ImageControlPaintData g) {
					if(!m_OverlayEnabled) return;
					
					if(g.g==null || m_ImageControlLeft==null ||  m_ImageView==null){
						return;
					}
					
					if(m_LeftPoints==null || m_LeftPoints.size()<=1) {
						return;
					}

		            m_ImageView.getOffset();
		            final double zoom = m_ImageView.getZoomFactor();


						Graphics2D g2d = g.g;
						g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

					
					final Composite oldComposite = g2d.getComposite();
					final AffineTransform oldT = g2d.getTransform();
					
					g2d.setColor(m_DotColor);
		            AffineTransform at = g2d.getTransform();

		            double scalex = at.getScaleX();
		            double transX = at.getTranslateX();
		            double transY = at.getTranslateY();
		            
		            double ddx= m_LeftPoints.get(0).getX() -  m_OverlayScale*m_RightPoints.get(0).getX();
		            double ddy= m_LeftPoints.get(0).getY() -  m_OverlayScale*m_RightPoints.get(0).getY();
		            
		            
	            	m_OverlayRotationPointX = m_RightPoints.get(0).getX();
	            	m_OverlayRotationPointY = m_RightPoints.get(0).getY();
		            
		            g2d.translate(ddx, ddy);
					g2d.scale(m_OverlayScale,m_OverlayScale);
					g2d.rotate(m_OverlayRotateAngle,m_RightPoints.get(0).getX(),m_RightPoints.get(0).getY());		            
		            
		            
		            
		            scalex = at.getScaleX();
		            transX = at.getTranslateX();
		            transY = at.getTranslateY();
	            	
	            	g2d.setTransform(oldT);
			
				}

				@Override
				public void imageContolScale(double newScale) {

				}
			};
			m_ImageControlLeft.getImageControlHandler().registerPaintListener(m_ImageControlPaintLeft, 0);				
		}




		/**
		 * Fills a dot of diameter `m_DotSize` centered on each point. Since `idx%4` only yields 0
		 * to 3 and the color starts as red, the colors repeat red, green, blue, red for every four
		 * points.
		 */
		protected void paintPoints(final Graphics2D g2d, final ArrayList<Point> points) {
		
			int idx=1;
			for(final Point p : points) {
				
	            	
	            	Color c = Color.red;
	            	switch(idx%4) {
	            	
	            	case 1:{
	            		c = Color.RED;
	            		break;
	            	}
	            	case 2: {
	            		c = Color.GREEN;
	            		break;	            		
	            	}
	            	case 3: {
	            		c = Color.BLUE;
	            		break;
	            	}
	            	case 4: {
	            		c = Color.MAGENTA;
	            		break;	            		
	            	}
	        
	            	}
	            	
	            	g2d.setColor(c);

	            
	            	g2d.fillOval((int)(p.getX()-m_DotSize/2.0),(int)(p.getY()-m_DotSize/2.0),(int)m_DotSize,(int)m_DotSize);
	            	idx++;
				
			}
			
		}



		private void createMouseAdapter() {
			
		}

				

		ArrayList<Point> m_PointsLeft = new ArrayList<>();
		ArrayList<Point> m_PointsRight = new ArrayList<>();
		private double m_OverlayRotationPointX;
		private double m_OverlayRotationPointY;
		private boolean m_Cancel = false;

		/**
		 * Returns true when any non-null point in `m_PointsLeft` lies strictly closer than
		 * `MAX_DIST` (10) pixels to the mouse position. For example, a point 9.9 pixels away hits,
		 * and one exactly 10 pixels away does not.
		 */
		protected boolean isControlHitLeft(MouseEvent e) {
			// check if the point is hit already
			if(m_PointsLeft!=null) {
				int idx=1;
				for(final Point p : m_PointsLeft) {
          	
					if(p!=null) {
					final double dist = p.distance(e.getPoint());
					if(dist < MAX_DIST) {
						return true;
					}
				}
					idx++;
			}
		}
			return false;
	
		}
	

		/**
		 * Same hit test as `isControlHitLeft`, against `m_PointsRight`.
		 */
		protected boolean isControlHitRight(MouseEvent e) {
			// check if the point is hit already
			if(m_PointsRight!=null) {
				int idx=1;
				for(final Point p : m_PointsRight) {
          	
					if(p!=null) {
					final double dist = p.distance(e.getPoint());
					if(dist < MAX_DIST) {
						return true;
					}
				}
					idx++;
			}
		}
			return false;
	
		}
	

		/**
		 * Passes `m_ImageControlMouseListener` to the right control as its external mouse
		 * listener.
		 */
		private void createRightMouseListener() {
			m_ImageControlRight.setExternalMouseListener(m_ImageControlMouseListener);	
		}

		
		public double getOverlayScale() {
			
			return m_OverlayScale;
		}

	
		/**
		 * Returns the negated stored angle, the same sign the right painter uses to rotate the
		 * left image into the right view.
		 */
		public double getOverlayAngle() {
			
			return -m_OverlayRotateAngle;
		}

		/**
		 * Returns a new list, so the caller can change it without changing the dialog's list. The
		 * `Point` objects themselves are shared.
		 */
		public ArrayList<Point> getIntraPoints() {
			ArrayList<Point> points = new ArrayList<Point>();
			points.addAll(m_RightPoints);
			return points;
		}
		

		public ArrayList<Point> getFacePoints() {
			ArrayList<Point> points = new ArrayList<Point>();
			points.addAll(m_LeftPoints);
			return points;
		}
		

		/**
		 * Clears and refills the existing list rather than replacing it, and passes that same list
		 * to the dot listener. It does not call `updateMatch`, so the overlay is refreshed on the
		 * next point change or in `show`.
		 */
		public void setIntraPoints(final ArrayList<Point> list) {							 
			m_RightPoints.clear();
			m_RightPoints.addAll(list);
			m_RightThreeDots.setPoints(m_RightPoints);	
			
		}

		public void setFacePoints(final ArrayList<Point> list) {							 
			m_LeftPoints.clear();
			m_LeftPoints.addAll(list);
			m_LeftThreeDots.setPoints(m_LeftPoints);	
		}

		
		
		/**
		 * Refits first so the overlay reflects any points set since creation. It then blocks on
		 * the modal dialog until OK or Cancel closes it.
		 */
		public void show() {
			updateMatch();
			m_Dialog.setVisible(true);
		}
		
		/**
		 * Reuses the existing wrapper when there is one, and otherwise builds one from the image.
		 * It clears the left dots through a new empty list but leaves `m_LeftPoints` unchanged,
		 * then fits the image to the view. Any exception is caught and logged, and by then the
		 * fields set before it keep their new values.
		 */
		public void setLeftImage(BufferedImage originalImage) {
			
			try {
				
			
			if(m_CDImageLeft==null) {
				m_CDImageLeft = createCDecodedImage(originalImage);
			}else {
			m_CDImageLeft.setImage(originalImage);
			m_CDImageLeft.regenerateImage();
			m_CDImageLeft.getDisplayImage(true);
			}
			m_LeftImage = originalImage;
			final ArrayList<Point> rightPoints = new ArrayList<>();
					
			
			m_LeftThreeDots.setPoints(rightPoints);
			m_ImageControlLeft.setImage(m_CDImageLeft,true);
			m_ImageControlLeft.setZoomInMode(true);
			m_ImageControlLeft.setPanMode(true);
			m_ImageControlLeft.zoomToFit();			
			ImageControl.PanListener pan = m_ImageControlLeft.getPanListener();
			if(pan!=null) pan.setDragOnMousekey(true,false,false);
			}catch(Exception e) {
				
				RxLogWriter.LOG.debug(e);
			}

			
			
		}
		
		/**
		 * Right-side counterpart of `setLeftImage(BufferedImage)`, with the same reuse, dot
		 * clearing and catch-and-log behavior.
		 */
		public void setRightImage(BufferedImage originalImage) {
			
			try {

			
			if(m_CDImageRight==null) {
				m_CDImageRight = createCDecodedImage(originalImage);
			}else {			
				m_CDImageRight.setImage(originalImage);
				m_CDImageRight.regenerateImage();
				m_CDImageRight.getDisplayImage(true);
			}
			m_RightImage = originalImage;
			final ArrayList<Point> rightPoints = new ArrayList<>();
			
			m_RightThreeDots.setPoints(rightPoints);
			m_ImageControlRight.setImage(m_CDImageRight,true);
			m_ImageControlRight.setZoomInMode(true);
			m_ImageControlRight.setPanMode(true);
			m_ImageControlRight.zoomToFit();
			ImageControl.PanListener pan = m_ImageControlRight.getPanListener();
			if(pan!=null) pan.setDragOnMousekey(true,false,false);
			
			}catch(Exception e) {
				RxLogWriter.LOG.debug(e);
			}
			
		}

		/**
		 * Uses the given wrapper directly and shows the current `m_LeftPoints` again instead of
		 * clearing them. A null `cd` or a call before `createUI` throws inside the try, and the
		 * exception is only logged.
		 */
		public void setLeftImage(CDecodedImage cd) {
			try {

				m_CDImageLeft = cd;
				m_LeftImage = m_CDImageLeft.getOrigImage();
				m_ImageControlLeft.setImage(m_CDImageLeft,true);
				m_LeftThreeDots.setPoints(m_LeftPoints);
				m_ImageControlLeft.setZoomInMode(true);
				m_ImageControlLeft.setPanMode(true);
				m_ImageControlLeft.zoomToFit();
				ImageControl.PanListener pan = m_ImageControlLeft.getPanListener();
				if(pan!=null) pan.setDragOnMousekey(true,false,false);

			} catch (Exception e) {
				RxLogWriter.LOG.debug(e);
			}
		}

		/**
		 * Right-side counterpart of `setLeftImage(CDecodedImage)`. The Browse flow follows it with
		 * `setDefaultPointsRight`, because the old points refer to the previous image.
		 */
		public void setRightImage(CDecodedImage cd) {
			try {
				
			m_CDImageRight = cd;				
			m_RightImage = m_CDImageRight.getOrigImage();
			m_ImageControlRight.setImage(m_CDImageRight,true);
			m_RightThreeDots.setPoints(m_RightPoints);
			m_ImageControlRight.setZoomInMode(true);
			m_ImageControlRight.setPanMode(true);
			m_ImageControlRight.zoomToFit();
			ImageControl.PanListener pan = m_ImageControlRight.getPanListener();
			if(pan!=null) pan.setDragOnMousekey(true,false,false);

			}catch(Exception e) {
				RxLogWriter.LOG.debug(e);
			}
		}

		/**
		 * Adds half the scaled right-image width to the first-point offset. For example, scale 2,
		 * l1.x=300, r1.x=100 and width 800 give 300 - 200 + 800 = 900. This needs two points per
		 * side and a right image to be set.
		 */
		public double getOverlayOffsetX() {
			double val = m_LeftPoints.get(0).getX() -  m_OverlayScale*m_RightPoints.get(0).getX() + m_OverlayScale*m_CDImageRight.getWidth()/2.0;

			return val;
			
		}
		
		public double getOverlayOffsetY() {
			double val = m_LeftPoints.get(0).getY() -  m_OverlayScale*m_RightPoints.get(0).getY() + m_OverlayScale*m_CDImageRight.getHeight()/2.0;

			return val;
			
		}

		/**
		 * Returns the right image's first point as stored by `updateMatch` or the left painter. It
		 * is 0 until one of them has run.
		 */
		public double getRotationPointX() {

			return m_OverlayRotationPointX;
		}

		public double getRotationPointY() {

			return m_OverlayRotationPointY;
		}
		
		public boolean isCanceled() {return m_Cancel;}

		public boolean isIntraOralImageChanged() {return m_IntraOralImageChanged;}
		public BufferedImage getIntraOralImage() {return m_RightImage;}
		

}
