package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.PanelFactory;

import sellemex.tools.CephFilter;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CImageOp;

/**
 * Implements the Ceph filter dialog.
 */
public final class CephFilterDlg extends AdjustmentDlg
{

	/**
	 * The maximum allowed gain value. The internal value of the state is stored not
	 * in the allowed range, but 2 times larger. Thus we give, the allowed range
	 * [2, 10] which corresponds to the gain values between 1 and 5.
	 */
	private static final int MAX_VALUE = 10;
	/**
	 * The minimum allowed gain value.The internal value of the state is stored not
	 * in the allowed range, but 2 times larger. Thus we give, the allowed range
	 * [2, 10] which corresponds to the gain values between 1 and 5.
	 */
	private static final int MIN_VALUE = 2;
	/**
	 * The initial gain value.The internal value of the state is stored not in the
	 * allowed range, but 2 times larger. Thus we give, the allowed range [2, 10]
	 * which corresponds to the gain values between 1 and 5.
	 */
	private static final int INIT_GAMMA = 5;
	/**
	 * If true, a lookup table would be used for image processing.
	 */
	private static final boolean USE_LUT = false;
	/**
	 * Number of bits per pixel in source image.
	 */
	private int m_nBitsPerPixel;
	/**
	 * The Ok - Cancel panel with the buttons.
	 */
	private JPanel m_OkCancelPanel;
	/**
	 * Text label for the gain.
	 */
	private JLabel m_GammaLabel;
	/**
	 * The slider which controls the gain value.
	 */
	private JSlider m_GammaSlider;
	/** use left wedge? */
	private JCheckBox m_LeftCB;
	/** The OK-button. */
	private JButton m_Ok;
	/** The Cancel-button. */
	private JButton m_Cancel;
	/**
	 * The processed image.
	 */
	private BufferedImage m_ProcImg;

	/** The operation descriptor. */
	private CImageOp m_CimageOp;

	/** The view image object. */
	private ImageView m_ImageView;

	/** Existing annotations of the image, kept aside while the adjustment dialog is open */
	private LinkedList<CAnnotation> m_Anns;

	/** The left and right annotations for the wedge */
	private CAnnotation			m_LeftAnn;
	private CAnnotation			m_RightAnn;

	/** Wedge position and endpoints */
	private int	m_nWedgeLeft;
	private int	m_nWedgeRight;

	/** switch to remove annotations */
	private boolean	m_bAnnotationsOn;

	/** temporary 'Gamma' value */
	private double m_Gamma;

	/** current state of the left wedge switch */
	private boolean m_Left;

	/**
	 * The constructor.
	 */
	public CephFilterDlg(Frame owner, Component source, IAdjustListener adjustListener, ImageView image)
	{
		// updateImage, called at the end of this constructor, reads the slider, label and check
		// box built in create_GUI, so those must exist by then.
		super(owner, "", source, adjustListener, image.getDisplayImage(), false);

		// Save the image for afterwards processing.
		m_ImageView = image;

		// Selects the wedge routines: 8 uses the 8-bit ones, and any other depth uses the 16-bit
		// ones.
		m_nBitsPerPixel = image.getViewImage().getBitsPerPixel();

		// Save a copy of original image for backup
		BufferedImage bi = m_ImageView.getViewImage().getImage();
		// Untouched copy of the view image. Every updateImage filters from it rather than from the
		// last result, and closing puts it back as the processed image.
		m_ProcImg = ImageTools.createCompatibleImage(bi);
		ImageTools.copyImageData(bi, m_ProcImg, m_nBitsPerPixel);
		// Replaced by slider value / 2 at the first updateImage.
		m_Gamma = (double)INIT_GAMMA;

		// get annotations; remove existing; turn on static display if it was off
		m_Anns = m_ImageView.getCImage().getCAnnotations();
		// Existing annotations are set aside so only the two wedge lines show while open; onCancel
		// and onOK put m_Anns back.
		m_ImageView.getCImage().setCAnnotations(new LinkedList<CAnnotation>());
		m_bAnnotationsOn = m_ImageView.getShowAnnotationsMode();
		// Forced on so the wedge lines can be seen and dragged; the earlier mode is restored on
		// close.
		m_ImageView.setShowAnnotationsMode(true);

		// This calculates some initial stuff
		updateImage(true);
	}

	/**
	 * The deltas are not used. The wedge limits are re-read from where the two line annotations
	 * now sit.
	 */
	@Override
	public void mouseDragged(int deltaX, int deltaY)
	{
		// get zoom factor
		double dZoom = m_ImageView.getImageScale();

		// take the wedge limits from the annotation positions
		int nLim1 = m_LeftAnn.getX1(1.0);
		int nLim2 = m_RightAnn.getX1(1.0);
		// The lines can be dragged past each other; the smaller x always becomes the left limit.
		if (nLim1 < nLim2)
		{
			m_nWedgeLeft = nLim1;
			m_nWedgeRight = nLim2;
		}
		else
		{
			m_nWedgeLeft = nLim2;
			m_nWedgeRight = nLim1;
		}

		updateImage(false);
	}

	/**
	 * Sets the new image data by using the currently processed image and the sliders data.
	 * @param bCalcAutoValues	switch which allows to save some time between mouse drags
	 */
	private void updateImage(boolean bCalcAutoValues)
	{
		if(m_ProcImg == null)
			return;

		// Source image
		BufferedImage image = m_ProcImg;

		// setup labels and switches
		m_Gamma = m_GammaSlider.getValue() / 2.0d;
		// Slider range 2..10 halves to gain 1.0..5.0 in 0.5 steps; slider 5 gives 2.5.
		m_GammaLabel.setText(String.valueOf(m_Gamma));
		m_Left = m_LeftCB.isSelected();

		// get wedge position
		if (bCalcAutoValues)
		{
			// The wedge search and line placement run only when bCalcAutoValues is true, which
			// only the constructor passes. Later calls reuse the current limits and lines.
			int[]	wedges = new int[2];
			boolean	bFound = false;
			// setup limits
			if (m_nBitsPerPixel == 8)
				bFound = CephFilter.findCephWedge8(image, 3, wedges);
			else
				bFound = CephFilter.findCephWedge16(image, 55, wedges);

			// set to real or conservative values
			if (bFound)
			{
				m_nWedgeLeft = wedges[0];
				m_nWedgeRight = wedges[1];
			}
			else
			{
				// Fallback when no wedge is found: 70% to 97.5% of the width, truncated. A width
				// of 2000 gives 1400 and 1950.
				m_nWedgeLeft = (int)(image.getWidth() * 0.7d);
				m_nWedgeRight = (int)(image.getWidth() * 0.975d);
			}

			// place draggable annotations
			Point pt = m_ImageView.getOffset();
			// Lines are placed in view coordinates: column × zoom + offset x. Column 1400 at zoom
			// 0.5 with offset 20 gives 720.
			double dZoom = m_ImageView.getZoomFactor();
			m_LeftAnn = m_ImageView.addVertLineAnnotation((int)(dZoom * m_nWedgeLeft) + pt.x, Color.GREEN);
			m_RightAnn = m_ImageView.addVertLineAnnotation((int)(dZoom * m_nWedgeRight) + pt.x, Color.GREEN);
		}

		// Store the changes to the destination image.
		BufferedImage bi = ImageTools.createCompatibleImage(image);
		// Writes into a fresh image, so m_ProcImg is never modified by the filter.
		if (m_nBitsPerPixel == 8)
			CephFilter.cephWedgeApplyWithLevels8(image, bi, m_nWedgeLeft, m_nWedgeRight, m_Gamma, m_Left);
		else
			CephFilter.cephWedgeApplyWithLevels16(image, bi, m_nWedgeLeft, m_nWedgeRight, m_Gamma, m_Left);

		// Set the image to the image view.
		m_ImageView.getViewImage().setProcessedImage(bi);

		// Without a listener, the processed image is set but nothing is reset or repainted.
		if (m_AdjustListener != null)
		{
			// But we may reset the display image if the window and level contain some old values.
			m_ImageView.getViewImage().resetDisplayImage();
			// Fire image changed to view port.
			m_ImageView.resetDisplayImage();
			// Inform the application to repaint the view port.
			m_AdjustListener.repaintFrame();
		}
	}

	@Override
	protected final void create_GUI()
	{

		// This is the content of the dialog, we create.
		Container c = getContentPane();

		// create a new global panel to it. We'll use vertical layout for it.
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// modify the look of the window
		setUndecorated(true);
		// we want to place the slides vertically, so create one with vertical
		// layout too
		m_GammaSlider = new JSlider(JSlider.VERTICAL, MIN_VALUE, MAX_VALUE, INIT_GAMMA);
		// Also create label, which shows the current gain value.
		m_GammaLabel = new JLabel("2");
		// Create also a listener which will watch the changes to the slider.
		SliderChangeListener listener = new SliderChangeListener();
		// Fires on every value change, including while dragging, and each change reruns the whole
		// filter.
		m_GammaSlider.addChangeListener(listener);
		// Get one panel for the title of the slider, the slider and its value label.
		JPanel gpanel = createSliderPanel("Gain", m_GammaSlider, m_GammaLabel);

		// Create the Ok-Cancel panel.
		m_OkCancelPanel = createVerticalOkCancelPanel();

		// create flip wedge switch
		m_LeftCB = new JCheckBox("Left");
		// A ChangeListener on a check box also fires on rollover, press and arm. The m_Left
		// comparison lets only a real selection change mirror the lines.
		m_LeftCB.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				// Mirror the annotations, if the side changed.
				if (m_Left != m_LeftCB.isSelected())
				{
					int nLim1 = m_LeftAnn.getX1(1.0);
					int nLim2 = m_RightAnn.getX1(1.0);

					// Mirrors each line to width − x. At width 2000, lines at 1400 and 1950 move
					// to 600 and 50, and mouseDragged then takes 50 as left and 600 as right.
					m_LeftAnn.setPoint1(m_ProcImg.getWidth() - nLim1, m_LeftAnn.getAnnotation().getY1());
					m_LeftAnn.setPoint2(m_ProcImg.getWidth() - nLim1, m_LeftAnn.getAnnotation().getY2());
					m_RightAnn.setPoint1(m_ProcImg.getWidth() - nLim2, m_RightAnn.getAnnotation().getY1());
					m_RightAnn.setPoint2(m_ProcImg.getWidth() - nLim2, m_RightAnn.getAnnotation().getY2());
					// Re-reads the mirrored limits and refilters; m_Left is updated inside
					// updateImage.
					mouseDragged(0, 0);
				}
				else
					updateImage(false);
			}
		});

		// add panels to the global panel
		panel.add(gpanel);
		panel.add(m_LeftCB);
		panel.add(m_OkCancelPanel);

		// add global panel to the content and set the border.
		c.add(panel);
		((JComponent) c).setBorder(BorderFactory.createLineBorder(Color.BLACK));

		pack();
	}

	 /**
	 * Closes the dialog and rejects the adjustment value.
	 */
	@Override
	public void onCancel()
	{
		// restore image processed image
		if (m_ImageView != null)
		{
			// restore state of displaying annotations
			m_ImageView.setShowAnnotationsMode(m_bAnnotationsOn);

			// Restores the unfiltered copy and the saved annotations, skipping whichever target is
			// null.
			if (m_ImageView.getViewImage() != null)
				m_ImageView.getViewImage().setProcessedImage(m_ProcImg);

			// get rid of ad-hoc annotations and restore existing
			if (m_ImageView.getCImage() != null)
				m_ImageView.getCImage().setCAnnotations(m_Anns);
		}

		if (m_AdjustListener != null)
			m_AdjustListener.adjustmentRejected();

		dispose();
	}

	/**
	 * Closes the dialog and accepts the adjustment value.
	 */
	@Override
	public final void onOK()
	{
		// restore image processed image
		if (m_ImageView != null)
		{
			// restore state of displaying annotations
			m_ImageView.setShowAnnotationsMode(m_bAnnotationsOn);

			if (m_ImageView.getViewImage() != null)
				m_ImageView.getViewImage().setProcessedImage(m_ProcImg);

			// get rid of ad-hoc annotations and restore existing
			if (m_ImageView.getCImage() != null)
				m_ImageView.getCImage().setCAnnotations(m_Anns);
		}

		if (m_AdjustListener != null)
		{
			// Records the gain, limits and side exactly as the last updateImage applied them,
			// since m_Gamma and m_Left are set there.
			m_CimageOp = new CImageOp(12);
			m_CimageOp.setCephGamma(m_Gamma);
			m_CimageOp.setCephWedgeLeft(m_nWedgeLeft);
			m_CimageOp.setCephWedgeRight(m_nWedgeRight);
			m_CimageOp.setCephLeft(m_Left);
			m_AdjustListener.adjustmentAccepted(m_CimageOp);
			m_AdjustListener.repaintFrame();
		}

		dispose();
	}

	/**
	 * Creates a panel for one of the slides. The panel with centered slider with
	 * centered name and its value. The passed components are modified and added to it.
	 *
	 * @param sliderName
	 *            the name of the slider
	 * @param slider
	 *            the slider
	 * @param label
	 *            the initial label
	 * @return the panel with modified components
	 */
	private JPanel createSliderPanel(String sliderName, JSlider slider, JLabel label)
	{

		// create the panel. Also use vertical layout.
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// create the label with the slider name
		JLabel ilabel = new JLabel(sliderName);
		// align it to center
		ilabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		// and add it to the page
		panel.add(ilabel);
		// Set the slider size fixed.
		slider.setMinimumSize(new Dimension(20, 100));
		// Minimum, maximum and preferred sizes are equal, so the vertical BoxLayout cannot stretch
		// or shrink the slider.
		slider.setMaximumSize(new Dimension(20, 100));
		slider.setPreferredSize(new Dimension(20, 100));
		slider.setSize(new Dimension(20, 100));
		// align it horizontally to center
		slider.setAlignmentX(JSlider.CENTER_ALIGNMENT);
		// and add to the panel
		panel.add(slider);
		// after slider in the panel comes the label
		// align it to center
		label.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		// set inside text also to center
		label.setHorizontalAlignment(SwingConstants.CENTER);
		// Set initial text
		label.setText("0");
		// And add the label to the panel
		panel.add(label);

		// Return freshly created panel.
		return panel;
	}

	/**
	 * Implements listener which watches and handles the slider changes.
	 */
	private class SliderChangeListener implements ChangeListener
	{
		/**
		 * Invoked when slider changes its value.
		 *
		 * @param e
		 *            the event
		 */
		@Override
		public void stateChanged(ChangeEvent e)
		{
			updateImage(false);
		}
	}
}
