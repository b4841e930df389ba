/*
 * Adjusts contrast and brightness through a lookup table held by the AdjustmentDlg base class. The
 * sliders are the source of truth: updateLabels copies their values into the fields, and
 * updateImage rebuilds the table, filters the original image either whole or only inside an active
 * ROI, and asks the listener to repaint. The vertical layout wires the sliders to live image
 * updates and adds an OK/Cancel panel. The horizontal layout only refreshes labels, leaving image
 * updates to mouseDragged or to listeners added from outside. onOK hands the final values to the
 * listener as an image operation.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.PanelFactory;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.tools.Lut;
import sellemex.types.CAnnotation;
import sellemex.types.CImageOp;

/**
 * Contrast & Brightness & Sharpen dialog
 */
public final class ContrastBrightnessDlg extends AdjustmentDlg {
	/**
	 * Range of all three sliders and the clamp used by mouseDragged.
	 */
	private static final int MAX_VALUE = 50;
	private static final int MIN_VALUE = -50;
	private static final boolean USE_LUT = true;

	private int m_Contrast = 0;
	private int m_Brightness = 0;
	private int m_Sharpen = 0;
	private JSlider m_ContrastSlider;
	private JSlider m_BrightnessSlider;
	private JSlider m_SharpenSlider;
	private JLabel m_ContrastLabel;
	private JLabel m_BrightnessLabel;
	private JLabel m_SharpenLabel;
	private JPanel m_OkCancelPanel;
	private CAnnotation m_ROI;
	private ImageView m_ImageView;
	
	private boolean m_IsGlobalAdjustment = false;

	public ContrastBrightnessDlg(Frame owner, Component source, boolean showOkCancelPanel, IAdjustListener adjustListener, BufferedImage image,
			ImageView imageView, CAnnotation roi) {
		this(owner, source, showOkCancelPanel, adjustListener, image, imageView, roi, false);
	}
	
	
	public ContrastBrightnessDlg(Frame owner, Component source, boolean showOkCancelPanel, IAdjustListener adjustListener, BufferedImage image,
									ImageView imageView, CAnnotation roi, boolean isHorizontal) {

		super(owner, null, source, adjustListener, image, USE_LUT, isHorizontal);

		
		// With no OK/Cancel panel, the dialog reports itself as a global adjustment through
		// isGlobalAdjustment.
		m_IsGlobalAdjustment = !showOkCancelPanel;
		m_ImageView = imageView;
		m_ROI = roi;
		
		if(!showOkCancelPanel && m_OkCancelPanel != null) {
			m_OkCancelPanel.setVisible(false);
			// Repacks so the hidden panel no longer adds to the dialog size.
			pack();
		}

	}

	@Override
	protected boolean isGlobalAdjustment() {
		return m_IsGlobalAdjustment;
	}
	
	@Override
	public void mouseDragged(int deltaX, int deltaY) {

		mouseDragged(deltaX, deltaY, true);
	}
	
	public void mouseDragged(int deltaX, int deltaY, boolean update) {

		// Horizontal drag moves brightness and vertical drag moves contrast, each clamped to
		// -50..50; brightness 45 with deltaX 10 gives 55, clamped to 50.
		int b = m_Brightness + deltaX;
		int c = m_Contrast + deltaY;

		if (b < MIN_VALUE)
			b = MIN_VALUE;
		else if (b > MAX_VALUE)
			b = MAX_VALUE;

		if (c < MIN_VALUE)
			c = MIN_VALUE;
		else if (c > MAX_VALUE)
			c = MAX_VALUE;

		// Nothing happens when both values already sit at a limit and the drag pushes further.
		if (c != m_Contrast || b != m_Brightness) {

			m_Contrast = c;
			m_Brightness = b;

			// Setting a slider fires its change listeners, which run updateLabels and reread both
			// fields from the sliders; after the second call both fields again equal c and b. In
			// vertical mode those listeners also run updateImage, even when update is false.
			m_ContrastSlider.setValue(c);
			m_BrightnessSlider.setValue(b);

			if(update) {
				updateImage();
			}
		}
	}

	/**
	 * Updates the labels indicating slider values.
	 * */
	private void updateLabels() {

		// Fields follow the sliders, so any slider change, including reset and setSliders,
		// overwrites values set elsewhere.
		m_Contrast = m_ContrastSlider.getValue();
		m_ContrastLabel.setText(Integer.toString(m_Contrast));

		m_Brightness = m_BrightnessSlider.getValue();
		m_BrightnessLabel.setText(Integer.toString(m_Brightness));

		m_Sharpen = m_SharpenSlider.getValue();
		m_SharpenLabel.setText(Integer.toString(m_Sharpen));
	}

	/**
	 * Updates the LUT table and applies it to the image.
	 * */
	private void updateImage() {

		updateLabels();

		// The table is refreshed before the early return, so it tracks the sliders even without an
		// image view.
		Lut.calcContrastLut(m_LookupTable, m_Contrast, m_Brightness, 255);

		if(m_ImageView == null) {
			return;
		}
		
		// An ROI is used only when its status is 1; otherwise the whole image is filtered.
		if (m_ImageView != null && m_ROI != null && m_ROI.getStatus() == 1) {

			BufferedImage biROI = null;
			
			double zoom    = m_ImageView.getZoomFactor();
			// Annotation coordinates are scaled by the zoom factor and rounded by adding 0.5
			// before truncation: X1 of 10.2 at zoom 2 gives (int)20.9 = 20. The rectangle must lie
			// inside m_OrigImage, or getSubimage throws.
			int    x       = (int)(m_ROI.getAnnotation().getX1() * zoom + 0.5);
			int    y       = (int)(m_ROI.getAnnotation().getY1() * zoom + 0.5);
			int    w       = (int)((m_ROI.getAnnotation().getX2() - m_ROI.getAnnotation().getX1()) * zoom + 0.5);
			int    h       = (int)((m_ROI.getAnnotation().getY2() - m_ROI.getAnnotation().getY1()) * zoom + 0.5);

			if(m_ProcessedImage == null) {
				m_ProcessedImage = ImageTools.createCompatibleImage(m_OrigImage);	
			}
			
			// For single-component images biROI stays null, and LookupOp.filter then creates the
			// destination itself.
			if(m_OrigImage.getColorModel().getNumColorComponents() > 1) {
				// RGB
				biROI =  ImageTools.createCompatibleImage(m_OrigImage, w, h);
			}
			
			BufferedImage roiImage = m_LookupOp.filter(m_OrigImage.getSubimage(x, y, w, h), biROI);
			
			Raster srcRaster = m_OrigImage.getData();
			Raster roiRaster = roiImage.getData();
			WritableRaster dstRaster = m_ProcessedImage.getRaster();

			// Copies the whole unfiltered original first and then overwrites only the ROI
			// rectangle, so pixels outside it stay unadjusted.
			dstRaster.setRect(0, 0, srcRaster);
			dstRaster.setRect(x, y, roiRaster);
		} else {

			if(m_ProcessedImage == null) {
				m_ProcessedImage = ImageTools.createCompatibleImage(m_OrigImage);	
			}
			
			m_ProcessedImage = m_LookupOp.filter(m_OrigImage, m_ProcessedImage);
		}
		
		if (m_AdjustListener != null) {
			m_AdjustListener.repaintFrame();
		}
	}

	@Override
	protected final void create_GUI() {

		Container contentPane = getContentPane();

		// Each slider starts at m_Contrast; reset() below sets all three to 0.
		m_ContrastSlider = new JSlider(m_IsHorizontal ? JSlider.HORIZONTAL : JSlider.VERTICAL, MIN_VALUE, MAX_VALUE, m_Contrast);
		UsageTrackingTools.registerSlider(m_ContrastSlider, "ResImg.L_CONTRAST");
		m_ContrastLabel = new JLabel("-888");
		JPanel cpanel = createSliderPanel("d_contrast.png", m_ContrastSlider, m_ContrastLabel);

		m_BrightnessSlider = new JSlider(m_IsHorizontal ? JSlider.HORIZONTAL : JSlider.VERTICAL, MIN_VALUE, MAX_VALUE, m_Contrast);
		UsageTrackingTools.registerSlider(m_BrightnessSlider, "ResImg.L_BRIGHTNESS");
		m_BrightnessLabel = new JLabel("-888");

		JPanel bpanel = createSliderPanel("d_brightness.png", m_BrightnessSlider, m_BrightnessLabel);

		m_SharpenSlider = new JSlider(m_IsHorizontal ? JSlider.HORIZONTAL : JSlider.VERTICAL, MIN_VALUE, MAX_VALUE, m_Contrast);
		UsageTrackingTools.registerSlider(m_SharpenSlider, "ResImg.L_SHARPEN");
		m_SharpenLabel = new JLabel("-888");
		
		JPanel spanel = createSliderPanel("d_transparency.png", m_SharpenSlider, m_SharpenLabel);
		
		// Runs before any change listener is attached, so it triggers no image update.
		reset();

		// Vertical mode repaints the image on every slider change; horizontal mode only refreshes
		// the labels.
		if(!m_IsHorizontal) {
			SliderChangeListener listener = new SliderChangeListener();
			m_ContrastSlider.addChangeListener(listener);
			m_BrightnessSlider.addChangeListener(listener);
			m_SharpenSlider.addChangeListener(listener);
		}
		else {
			ChangeListener listener = new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					updateLabels();
				}
			};
			m_ContrastSlider.addChangeListener(listener);
			m_BrightnessSlider.addChangeListener(listener);
			m_SharpenSlider.addChangeListener(listener);

			// Tags each slider with a one-letter client property value.
			m_ContrastSlider.putClientProperty("Romexis.SliderType", "C");
			m_BrightnessSlider.putClientProperty("Romexis.SliderType", "B");
			m_SharpenSlider.putClientProperty("Romexis.SliderType", "S");
			
		}
		
		// The horizontal layout stacks all three slider panels; the vertical layout places
		// contrast and brightness side by side and leaves out the sharpen panel.
		JPanel panel = PanelFactory.createEmptyPanel(m_IsHorizontal ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS);
		panel.add(cpanel);
		if(m_IsHorizontal) {
			panel.add(Box.createRigidArea(new Dimension(0, 6)));
		}
		else {
			panel.add(Box.createRigidArea(new Dimension(6, 0)));
		}
		panel.add(bpanel);
		if(m_IsHorizontal) {
			panel.add(Box.createRigidArea(new Dimension(0, 6)));
			panel.add(spanel);
		}					
		
		panel.setAlignmentX(Component.CENTER_ALIGNMENT);

		if(m_IsHorizontal) {
			panel.setOpaque(false);
		}
		
		contentPane.add(panel);

		if(!m_IsHorizontal)	 {
		
			m_OkCancelPanel = createVerticalOkCancelPanel();
			m_OkCancelPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
			contentPane.add(m_OkCancelPanel);			
		}
		
		// Must come before pack makes the dialog displayable, since setUndecorated throws once it
		// is displayable.
		setUndecorated(true);

		
		if(!m_IsHorizontal) {
			((JComponent) contentPane).setBorder(BorderFactory.createLineBorder(Color.BLACK));
		}
		
		pack();

	}

	@Override
	public void clear() {

		super.clear();
		// Without an image view, later updateImage calls stop after refreshing the lookup table.
		m_ImageView = null;
	}
	
	public void reset() {

		if(!m_IsHorizontal) {		
			m_ContrastSlider.setValue(0);
		}
		else {
			m_ContrastSlider.setValue(0);
		}
		m_BrightnessSlider.setValue(0);
		m_SharpenSlider.setValue(0);
	}

	public void setSliders(int contrast, int brightness, int sharpen) {
		
		// JSlider clamps each value into -50..50, and the change listeners fire only for values
		// that change.
		m_ContrastSlider.setValue(contrast);
		m_BrightnessSlider.setValue(brightness);
		m_SharpenSlider.setValue(sharpen);
		if(m_ContrastSlider.getParent() != null) {
			m_ContrastSlider.getParent().validate();
		}
	}

	
	/**
	 * Lets a caller observe all three sliders with one listener.
	 */
	public void addChangeListeners(ChangeListener listener) {

		m_ContrastSlider.addChangeListener(listener);
		m_BrightnessSlider.addChangeListener(listener);
		m_SharpenSlider.addChangeListener(listener);
	}
	
	public void removeChangeListeners(ChangeListener listener) {
		
		m_ContrastSlider.removeChangeListener(listener);
		m_BrightnessSlider.removeChangeListener(listener);
		m_SharpenSlider.removeChangeListener(listener);

	}

	
	@Override
	public final void onOK() {

		if (m_AdjustListener != null) {
			// An ROI whose status is not 1 is replaced by null before it is passed on.
			if (m_ROI != null && m_ROI.getStatus() != 1)
				m_ROI = null;

			CImageOp cimageOp = new CImageOp(1, m_ROI);

			cimageOp.setContrast(m_Contrast);
			cimageOp.setBrightness(m_Brightness);
			
			RxLogWriter.LOG.debug("CB closed with C:" + m_Contrast + ", B: " + m_Brightness);

			m_AdjustListener.adjustmentAccepted(cimageOp);
		}

		dispose();
	}

	/**
	 * Creates a panel with an icon, a slider and a value label.
	 * */
	private JPanel createSliderPanel(String iconName, JSlider slider, JLabel label) {

		JPanel panel = PanelFactory.createEmptyPanel(m_IsHorizontal ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS);
		
		if(m_IsHorizontal) {
			panel.setOpaque(false);
			slider.setOpaque(false);
		}
		
		ImageIcon icon = ResImg.loadIcon(iconName);
		JLabel ilabel = new JLabel(icon);
		ilabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		Dimension d = ilabel.getPreferredSize();

		// Pins the icon label to its preferred size so BoxLayout does not stretch it.
		ilabel.setMinimumSize(d);
		ilabel.setMaximumSize(d);
		ilabel.setPreferredSize(d);

		panel.add(ilabel);

		Dimension size;
		if(m_IsHorizontal) {
			// Horizontal sliders are 212 by 20 pixels and vertical ones 20 by 100; minimum,
			// maximum and preferred sizes are all set so BoxLayout keeps them.
			size = new Dimension(106 * 2, 20);
		}
		else {
			size = new Dimension(20, 100);
		}
		slider.setMinimumSize(size);
		slider.setMaximumSize(size);
		slider.setPreferredSize(size);
		slider.setSize(size);
		slider.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(slider);

		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setHorizontalAlignment(JLabel.CENTER);
		label.setForeground(LAFConstants.GREY7);
		label.setText("0    ");
		panel.add(label);

		return panel;
	}

	/**
	 * Listens to change events from the sliders. Manages the LUT table and
	 * repaints the image.
	 * */
	private class SliderChangeListener implements ChangeListener {
		@Override
		public void stateChanged(ChangeEvent e) {
			// Attached only in vertical mode by create_GUI.
			updateImage();
		}
	}

}
