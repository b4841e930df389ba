/*
 * Shows a levels dialog for one image. initArrays measures bit depth, statistics and a per-level
 * histogram of the original or its ROI crop; initGUI then builds a histogram panel with draggable
 * low, gamma and high lines and optional pseudo-color gradient controls. Each change goes through
 * updateValues, which runs CDecodedImage.doLevelsOp into the processed image and tables, passes
 * the result to the view and listeners, and rebuilds a 256-bin histogram of the displayed image.
 * The inner panels share m_Low, m_High, m_Gamma and the arrays sized by m_MaxGray. OK and Cancel
 * put the original image back and report to the listener.
 */
package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.LookupOp;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageStatistics;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.tools.Lut;
import sellemex.tools.PseudoColors;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImageOp;


public class LevelsDlg extends AdjustmentDlg {

	/**
	 * Raw pixel counts indexed by gray level, m_MaxGray entries long; initArrays fills it from the
	 * whole image or the ROI crop, and calculatePlotHisto derives the plotted and cumulative
	 * arrays from it while leaving level 0 out.
	 */
	protected double	m_Histo[];
	/**
	 * Plotted histogram: the square root of each count, or the raw count when the linear box is
	 * checked. HistoPanel keeps this exact array object, so a later AllocateArrays call leaves the
	 * panel drawing the old array.
	 */
	protected double	m_LogHisto[];
	protected int		m_HistoSorted[];
	protected int		m_Histo8[] = new int[256];
	/**
	 * Running fraction of non-zero pixels up to each level, filled by calculatePlotHisto; with 800
	 * non-zero pixels and 80 at level 1, entry 1 is 0.1.
	 */
	protected double	m_Cumulative[];
	/**
	 * Levels holding the smallest and largest count within 1..m_MaxGray-1; their counts are kept
	 * in the next fields.
	 */
	protected int		maxhisto, minhisto;
	/**
	 * maxlogval is the tallest plotted value; HistoPanel divides the panel height by it, so at
	 * scale 1 the tallest bar reaches the top.
	 */
	protected double	maxhistoval, minhistoval, maxlogval;

	/**
	 * Output tables handed to CDecodedImage.doLevelsOp along with the plot tables; AllocateArrays
	 * sizes all of them to m_MaxGray.
	 */
	protected byte		m_NewLUTable8[];
	protected short		m_NewLUTable16[];
	/**
	 * Output level for each input level after the levels operation; identity after initArrays,
	 * drawn as the blue curve and used by setPoints to place gradient stops.
	 */
	protected int		m_PlotLUTable[];
	protected int		m_LinearLUTable[];

	/**
	 * Histogram of the displayed result in 256 bins normalized to 0..1, rebuilt by
	 * updateResultHistogram after every updateValues.
	 */
	protected float m_ResultHisto[] = new float[256];
	/**
	 * Static result histogram drawn instead of m_ResultHisto when m_Is2D is false.
	 */
	protected static float m_ResHisto3d[] = new float[256];

	protected static boolean m_Scale = true;
	private boolean			 m_ResetDone = false;


	protected double m_Sharpen = 0;

	protected double m_Low = 0;

	/**
	 * Starts at the top of a 12-bit range; initArrays resets it to m_MaxGray-1 once the bit depth
	 * is known.
	 */
	protected double m_High = 4095;

	/**
	 * Dragging keeps gamma in 0.1..9.99; at 1.0 the green line sits in the middle of the histogram
	 * panel.
	 */
	protected double m_Gamma = 1.0;

	/**
	 * Only drawn and draggable with pseudo colors enabled; uses the same pixel-to-level mapping as
	 * low and high.
	 */
	protected double m_Threshold = 0;
	
	

	/**
	 * Snapshot of the settings taken near the end of initArrays.
	 */
	protected double		m_OldGamma;
	protected int			m_OldThreshold;
	protected int			m_OldLevel;
	protected int			m_OldWindow;
	protected int			m_OldLow;
	protected int			m_OldHigh;

	/**
	 * Shared by all instances; a negative X makes initGUI center the dialog on its owner,
	 * otherwise both values give its position.
	 */
	protected static int 	m_LocationX = -1;
	protected static int	m_LocationY = -1;
	/**
	 * Gradient stops, parallel to m_Colors; each x is a fraction 0..1 of the gradient panel width.
	 */
	protected Color			[] m_Colors;
	protected Point2D		[] m_Points;

	/**
	 * Deep copies taken by saveOldGradientValues and written back by setOldGradientValuesBack when
	 * the dialog is cancelled.
	 */
	protected Color			[] m_OldColors;
	protected Point2D		[] m_OldPoints;

	protected RxTextField 	m_LowTF;
	protected JTextField 	m_GammaTF;
	protected RxTextField 	m_HighTF;
	protected JTextField 	lowpct, highpct;


	/**
	 * Static, so the showColors flag of the latest constructor call applies to every instance; it
	 * decides whether the gradient row and the threshold line exist.
	 */
	protected static boolean docolors = false;
	/**
	 * Pixel size of the histogram area; initArrays sets 256 by 90 before initGUI sizes the panels
	 * and gradient previews from it.
	 */
	public int m_Width = 512;
	public int m_Height = 256;
	/**
	 * Last instance built by the name or no-argument constructor; a debug line is logged when one
	 * already exists.
	 */
	public static LevelsDlg instance = null;
	
	protected static int m_LastImageID = -1;

	public int[] m_ColorLookup = new int[256];
	
	
	protected JButton fitbutton, resetbutton;
	
	protected JPanel 		m_ColorPanel;

	public GradientPanel gp;

	/**
	 * Set to true by initArrays; selects m_ResultHisto over the static array, the finer log grid
	 * and the halved gradient height.
	 */
	protected boolean m_Is2D = false;
	
	protected ImageView m_ImageView;
	/**
	 * Packed three-byte color data kept from the histogram pass over non-int color images, until
	 * clear releases it.
	 */
	protected byte[] m_OrigByteBuffer;
	
	/**
	 * Read from the view image; 16-bit data whose maximum fits in 12 bits is relabelled 12, so the
	 * histogram needs 4096 bins instead of 65536.
	 */
	protected int m_nBitsPerPixel;

	/**
	 * Number of gray levels, 2 to the power of the bit depth or 256 for 24- and 32-bit color; it
	 * sizes every histogram and lookup table.
	 */
	protected int m_MaxGray;
	/**
	 * Compact mode: no scale buttons, text fields, statistics panel or OK/Cancel row, the standard
	 * deviation is skipped, and full statistics are skipped for color images without an ROI.
	 */
	protected boolean m_AdjustMode = false;


	protected JPopupMenu m_Popup;
	/**
	 * Preset gradient items; MenuItemListener finds the chosen set by its index here, with m_Sets
	 * entries in all.
	 */
	protected GradientMenuItem[] m_MenuItems;
	protected int m_Sets = 0;
	protected final ImageIcon m_GammaIcon = ResImg.loadIcon("icon_gamma.png");
	protected final JLabel m_GammaLabel = new JLabel(m_GammaIcon);
	protected JButton m_GradientButton;

	protected static final ImageIcon m_ExpandDown = ResUI.loadImageIcon(
			"i_arrow_down_primary.png", true);
	protected static final ImageIcon m_ExpandDownH = ResUI.loadImageIcon(
			"i_arrow_down_selected.png", true);
	protected static final ImageIcon m_CollapseUp = ResUI.loadImageIcon(
			"i_arrow_up_primary.png",	true);
	protected static final ImageIcon m_CollapseUpH = ResUI.loadImageIcon(
			"i_arrow_up_selected.png",	true);

	public final static ImageIcon m_ArrowDown = ResImg.loadIcon("i_arrow_down.png");
	public final static ImageIcon m_ArrowDownH = ResImg.loadIcon("i_arrow_down_h.png");

	/**
	 * Toggles m_ExtraPanel and swaps between the down and up arrow icons.
	 */
	protected final JButton m_ExpandButton = new JButton(m_ExpandDown);
	protected JCheckBox m_OverlayChkBox;
	protected JCheckBox m_LinearChkBox;
	protected JPanel m_ExtraPanel;
	protected CAnnotation m_ROI;
	protected Frame m_Owner;
	protected BufferedImage m_BufImgHisto;
	/**
	 * Statistics shown in the extra panel, filled by calculateStatistics or by the color pass in
	 * initArrays.
	 */
	protected int m_Min;
	protected int m_Max;
	protected double m_Average;
	protected double m_StdDev;

	JPanel okCancelPanel;
	JPanel m_MinMaxPanel;
	HistoPanel m_HistoPanel;
	JPanel m_ValPanel;

	/**
	 * Builds only the arrays for 4096 levels; no image, histogram or GUI is set up here.
	 */
	public LevelsDlg(Frame owner, String dialogName, Component source) {
		super(owner, dialogName, source, null, null, false);
		m_MaxGray = 4096;
		AllocateArrays(m_MaxGray);

		if (instance!=null)
		{
			RxLogWriter.LOG.debug("LevelsDlg:Another dialog instance already opened");
		}

		instance = this;
	}

	public LevelsDlg(Frame owner, Component source,
			IAdjustListener adjustListener, BufferedImage image,
			ImageView imageView, CAnnotation roi, boolean showColors) {
		this(owner, source, adjustListener, image, imageView, roi, showColors, false);
	}

	/**
	 * Stores the inputs first, because init computes the histogram from the image, view and ROI
	 * and then builds the GUI. The static docolors is overwritten for every instance, and this
	 * constructor does not assign instance.
	 */
	public LevelsDlg(Frame owner, Component source,
			IAdjustListener adjustListener, BufferedImage image,
			ImageView imageView, CAnnotation roi, boolean showColors, boolean adjustMode) {
		super(owner, null, source, adjustListener, null, false);

		if (instance!=null)
		{
			RxLogWriter.LOG.debug("LevelsDlg:Another dialog instance already opened");
		}
		
		m_Owner = owner;
		m_OrigImage = image;
		m_ImageView = imageView;
		m_ROI = roi;
		docolors = showColors;
		m_AdjustMode = adjustMode;

		init();
	}


	public LevelsDlg() {
		m_MaxGray = 4096;
		AllocateArrays(m_MaxGray);
		if (instance!=null)
		{
			RxLogWriter.LOG.debug("LevelsDlg:Another dialog instance already opened");
		}
		instance = this;

	}

	/**
	 * Takes copies of both images at their own bit depths; nothing changes when either is null.
	 */
	public void setImages(BufferedImage orig, BufferedImage processed)
	{
		if (orig!=null && processed!=null)
		{
			m_BitDepth = ImageTools.getBitDepth(orig);
			m_OrigImage = ImageTools.copyImageData(orig, null, m_BitDepth);
			m_ProcessedImage = ImageTools.copyImageData(processed, null, ImageTools.getBitDepth(processed));
		}
	}

	/**
	 * Runs when the dialog leaves the display, which includes dispose in onOK and onCancel, and
	 * drops the references to images, views and panels.
	 */
	public void removeNotify() {

		super.removeNotify();
		clear();
	}

	public void clear() {
		super.clear();
		m_Owner = null;
		m_ImageView = null;
		m_ROI = null;
		m_BufImgHisto = null;
		m_HistoPanel = null;

		m_OrigByteBuffer = null;
	}


	/**
	 * Restores the default range, gamma, sharpening and gradient, then recomputes the histogram;
	 * m_HistoPanel must already exist, so initGUI has to have run.
	 */
	public void reset()
	{
		m_Low = 0;
		m_High = m_MaxGray-1;
		m_Gamma = 1;
		m_Sharpen = 0;

		m_Colors = PseudoColors.getDefaultPseudoColorsFor2D();
		m_Points = PseudoColors.getDefaultPseudoPointsFor2D();

		if (gp != null) gp.repaint();

		initArrays();
		m_ResetDone = true;
		m_ResetDone = false;
		invalidate();
		repaint();
		m_HistoPanel.repaint();

	}

	/**
	 * Arrays come first because initGUI reads m_LogHisto, m_MaxGray and the statistics while
	 * building the panels.
	 */
	protected void init() {
		initArrays();


		initGUI();
	}


	/**
	 * Determines the bit depth, computes statistics, resizes every array to the level count,
	 * counts the histogram over the image or ROI and resets the plot tables before
	 * calculatePlotHisto.
	 */
	protected void initArrays() {

		m_Is2D = true;

		int width = 0;
		int height = 0;
		m_OrigByteBuffer = null;

		m_Width = 256;
		m_Height = 90;

		short[] image_array = null;
		
		// The view image's depth replaces any value left from earlier.
		if (m_ImageView != null &&
		    m_ImageView.getViewImage() != null)
			m_nBitsPerPixel = m_ImageView.getViewImage().getBitsPerPixel();
		
		if (m_OrigImage!=null)
		{
			// The processed image starts as a copy of the original and is overwritten later by
			// doLevelsOp.
			m_ProcessedImage = ImageTools.createCompatibleImage(m_OrigImage);
			
			ImageTools.copyImageData(m_OrigImage, m_ProcessedImage, m_nBitsPerPixel);

			if (m_nBitsPerPixel == 16)
			{
				image_array = ImageTools.getContiguousArray16(m_OrigImage);
				// The contiguous 16-bit array stays in image_array and is reused for statistics
				// and counting; a maximum of 3000 relabels the data as 12-bit.
				int[] MinMax = ImageStatistics.getMinMax16(image_array);

				// 16-bit data that fits in 12 bits is handled as 12-bit
				if (MinMax[1] <= 4095) m_nBitsPerPixel = 12;
			}
		}

		if (m_ROI != null)
		{

			// The lookup table and op are built lazily, and only on the ROI path.
			if (m_LookupTable == null || m_LookupOp == null)
			{
				m_LookupTable = Lut.createLookupTable(
					m_nBitsPerPixel);
				m_LookupOp = new LookupOp(m_LookupTable, null);
			}
			
			// ROI statistics come from a crop of the original between the annotation corners.
			BufferedImage crop = ImageTools.cropImage(m_OrigImage,
								  m_ROI.getAnnotation().getX1(),
								  m_ROI.getAnnotation().getY1(),
								  m_ROI.getAnnotation().getX2(),
								  m_ROI.getAnnotation().getY2(), true );


			if (crop!=null)	calculateStatistics(crop, null);
			else
			{
				RxLogWriter.LOG.debug("LevelsDlg:initArrays:ROI crop image is null!");
			}

		}
		else if ((m_nBitsPerPixel == 24 || m_nBitsPerPixel == 32) && m_AdjustMode)
		{

			// Skipped only when there is no ROI; the color histogram pass below fills the
			// statistics instead.
			RxLogWriter.LOG.debug("LevelsDlg:initArrays:skip full statistics for color images in adjust mode");
		}
		else
		{
			calculateStatistics(m_OrigImage, image_array);
		}

		// For example 8 bits give 256 levels, 12 give 4096 and 16 give 65536.
		if (m_nBitsPerPixel == 24 || m_nBitsPerPixel == 32)
			m_MaxGray = (int)Math.pow(2.0, 8.0);
		else
			m_MaxGray = (int)Math.pow(2.0, (double)m_nBitsPerPixel);


		// Fresh zeroed arrays of the new size replace the old ones.
		AllocateArrays(m_MaxGray);

		if (m_OrigImage!=null)
		{
			width = m_OrigImage.getWidth();
			height = m_OrigImage.getHeight();
		}

		// The whole image is counted unless an ROI crop replaces it below.
		m_BufImgHisto = m_OrigImage;
		int datasize = width * height;

		for (int i = 0; i < m_MaxGray; i++)
		{
			m_Histo[i] = 0.0;
		}

		m_OldThreshold = (int)m_Threshold;
		m_OldGamma = m_Gamma;
		m_Low = 0;
		m_High = m_MaxGray-1;
		m_OldLow = (int)m_Low;
		m_OldHigh = (int)m_High;

		if ( m_OrigImage!=null )
		{

			if (m_ROI!=null)
			{
				int x = m_ROI.getAnnotation().getX1();
				int y = m_ROI.getAnnotation().getY1();
				int w = m_ROI.getAnnotation().getX2() - m_ROI.getAnnotation().getX1();
				int h = m_ROI.getAnnotation().getY2() - m_ROI.getAnnotation().getY1();
				// Only w times h pixels are read, matching the crop taken on the next line.
				datasize = w * h;
				m_BufImgHisto = ImageTools.cropImage(m_OrigImage, x, y, (x+w), (y+h), true );
			}


			if (m_nBitsPerPixel == 8)
			{
				// Each byte is one gray level, masked into 0..255.
				byte data[] = ImageTools.getContiguousArray8(m_BufImgHisto);

				for (int i = 0; i < datasize; i++)
				{
					int d = data[i] & 0xff;
					m_Histo[d]++;
				}
			}
			else if (m_nBitsPerPixel == 12 || m_nBitsPerPixel == 16)
			{
				short data16[];
				// The array from the 16-bit check is reused only for the whole image, since an ROI
				// needs its cropped data.
				if (image_array != null && m_ROI == null)
					data16 = image_array;
				else
					data16 = ImageTools.getContiguousArray16(m_BufImgHisto);

				for (int i = 0; i < datasize; i++)
				{
					int d = data16[i] & 0xFFFF;
					m_Histo[d]++;
				}
			}
			else if (m_nBitsPerPixel == 24 || m_nBitsPerPixel == 32)
			{
				int ave = 0;
				int v1, v2, v3;

				// min and max start outside 0..255, so the first pixel sets both.
				int min = 999;
				int max = -999;
				int length;
				
				// color pixels are counted by their largest channel value
				if (m_BufImgHisto.getType() != BufferedImage.TYPE_INT_ARGB &&
				    m_BufImgHisto.getType() != BufferedImage.TYPE_INT_RGB)
				{
					RxLogWriter.LOG.debug("LevelsDlg:initArrays:calc small statistics for color images in adjust mode2");
					// Non-int images are read as three bytes per pixel.
					byte[] data = ImageTools.getContiguousArray24(m_BufImgHisto);
					

					m_OrigByteBuffer = data;

					length = data.length/3;

					for (int i = 0; i < length; i++)
					{
						v1 = (int)data[3*i]&0xff;
						v2 = (int)data[3*i+1]&0xff;
						v3 = (int)data[3*i+2]&0xff;

						int c;

						c = Math.max(v1, Math.max(v2, v3));
						ave += c;

						if (c>max)
							max = c;
						if (c<min)
							min = c;


						m_Histo[c]++;
					}
				}
				else
				{
					RxLogWriter.LOG.debug("LevelsDlg:initArrays:calc small statistics for color images in adjust mode1");
					// Int-packed pixels are converted to bytes and walked three at a time; length
					// is still set for the average below.
					byte[] bdata = ImageTools.databufferIntToByte(
							m_BufImgHisto.getRaster().getDataBuffer());

					length = bdata.length / 3;

					for (int i = 0; i < bdata.length; i+=3)
					{
						v1 = (int)bdata[i]&0xff;
						v2 = (int)bdata[i+1]&0xff;
						v3 = (int)bdata[i+2]&0xff;

						int c;

						// Same largest-channel rule as above, written as nested comparisons.
						if (v1 > v2)
						{
							if (v1 > v3)
								c = v1;
							else
								c = v3;
						}
						else
						{
							if (v2 > v3)
								c = v2;
							else
								c = v3;
						}

						m_Histo[c]++;
						ave += c;

						if (c>max)
							max = c;
						if (c<min)
							min = c;
					}
				}		

				if (m_AdjustMode || m_nBitsPerPixel == 32)
				{
					// For example channels (10, 200, 30) count as 200 in the histogram, the
					// average and the min and max.
					m_Min = min;
					m_Max = max;

					// In adjust mode, or for 32-bit images, the max-channel values replace the
					// statistics. An empty image gives a NaN average.
					m_Average = (double)ave / (double)length;
				}
			}
		}

		// Identity tables, entry i holding i, until doLevelsOp fills them.
		m_PlotLUTable[0] = 0;
		m_LinearLUTable[0] = 0;

		for (int i = 1; i < m_MaxGray; i++)
		{
			m_PlotLUTable[i] = i;
			m_LinearLUTable[i] = i;
		}

		// Derives plotted values, cumulative fractions and the plot maximum from the fresh counts.
		calculatePlotHisto();

	}

	private void initGUI()
	{
		

		// Without decorations there is no title bar, so the drag listener below moves the dialog.
		setUndecorated(true);
		
		JPanel hg = PanelFactory.createEmptyPanel(0);
		hg.setPreferredSize(new Dimension(m_Width+2, m_Height));
		hg.setBackground(Color.WHITE);
		hg.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));

		getRootPane().setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		
		// The panel keeps a reference to m_LogHisto, so calculatePlotHisto changes what it draws
		// without passing data again.
		m_HistoPanel = new HistoPanel(m_LogHisto, true);
		hg.add(m_HistoPanel);

		JPanel inner = PanelFactory.createEmptyPanel(0);
		inner.add(hg);

		m_ExtraPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		JPanel updown = PanelFactory.createEmptyPanel(0);
		if (!m_AdjustMode) {
			// Shows the vertical scale factor; the arrow buttons multiply or divide it by 1.2 and
			// 1:1 resets it.
			final JLabel scalelabel = new JLabel(""+m_HistoPanel.getScale());
			AbstractAction upact = new AbstractAction("\u2191") {
				public void actionPerformed(ActionEvent ae) {
					m_HistoPanel.scaleUp();
					scalelabel.setText(""+m_HistoPanel.getScale());
				}
			};
			AbstractAction onetooneact = new AbstractAction("1:1") {
				public void actionPerformed(ActionEvent ae) {
					m_HistoPanel.setScale(1);
					scalelabel.setText(""+m_HistoPanel.getScale());
				}
			};
			AbstractAction downact = new AbstractAction("\u2193") {
				public void actionPerformed(ActionEvent ae) {
					m_HistoPanel.scaleDown();
					scalelabel.setText(""+m_HistoPanel.getScale());
				}
			};
			JButton upbutton = new JButton(upact);
			upbutton.setFont(new Font("Sans Serif",Font.PLAIN,RomexisLookAndFeel.getFontSize()));
			upbutton.setAlignmentY(TOP_ALIGNMENT);
			updown.add(upbutton);
			updown.add(Box.createHorizontalStrut(4));
			JButton onebutton = new JButton(onetooneact);
			onebutton.setAlignmentY(TOP_ALIGNMENT);
			updown.add(onebutton);
			updown.add(Box.createHorizontalStrut(4));
			JButton downbutton = new JButton(downact);
			downbutton.setFont(new Font("Sans Serif",Font.PLAIN,RomexisLookAndFeel.getFontSize()));
			downbutton.setAlignmentY(TOP_ALIGNMENT);
			updown.add(downbutton);

			if (!m_AdjustMode) {
				// Label row from 0 to the highest level; it is also the grab area for moving the
				// dialog.
				m_MinMaxPanel = PanelFactory.createEmptyPanel(0);
				m_MinMaxPanel.add(new JLabel("0"));
				m_MinMaxPanel.add(Box.createHorizontalGlue());
				m_MinMaxPanel.add(new JLabel("Levels"));
				m_MinMaxPanel.add(Box.createHorizontalGlue());
				m_MinMaxPanel.add(new JLabel(String.valueOf(
						(m_MaxGray-1))));

				add(m_MinMaxPanel);
			}
		}

		m_ColorPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		// The gradient row goes above the histogram only when pseudo colors are enabled.
		if (docolors)	
			add(m_ColorPanel);

		add(inner);


		if (!m_AdjustMode) {
			m_ValPanel = PanelFactory.createEmptyPanel(0);
			// Text fields mirror low, gamma and high; updateValues and setValues rewrite them,
			// with gamma in two decimals.
			m_LowTF = new RxTextField(4,4);
			m_LowTF.setMaxLength(6);
			m_LowTF.setText("0");
			m_LowTF.setHorizontalAlignment(SwingConstants.CENTER);
			m_GammaTF = new RxTextField(4,5);
			m_GammaTF.setText("1.0");
			m_GammaTF.setHorizontalAlignment(SwingConstants.CENTER);
			m_HighTF = new RxTextField(4,4);
			m_HighTF.setMaxLength(6);
			m_HighTF.setText(String.valueOf((m_MaxGray-1)));
			m_HighTF.setHorizontalAlignment(SwingConstants.CENTER);

			m_ValPanel.add(m_LowTF);
			m_ValPanel.add(Box.createHorizontalGlue());
			m_ValPanel.add(m_GammaLabel);
			m_ValPanel.add(m_GammaTF);
			// Spacer as wide as the gamma icon, so the gamma field sits centred between the low
			// and high fields.
			m_ValPanel.add(Box.createRigidArea(new Dimension(m_GammaIcon.getImage().getWidth(null),0)));
			m_ValPanel.add(Box.createHorizontalGlue());
			m_ValPanel.add(m_HighTF);

			add(m_ValPanel);
		}

		if (docolors)
		{
			double zero = m_Histo[0];
			m_Histo[0] = 0;
			EMFit pvem = null;
			m_Histo[0] = zero;

			// Gradient panel for the pseudo-color stops; its height derives from the fit button's
			// preferred height.
			gp = new GradientPanel(m_Owner);

			gp.setLayout(new BoxLayout(gp, BoxLayout.X_AXIS));
			m_ColorPanel.setAlignmentX(LEFT_ALIGNMENT);
			
			AbstractAction fitaction = new AbstractAction("F") {
				public void actionPerformed(ActionEvent ae) {
					pvem.StartEM();
				}
			};

			fitbutton = new JButton(fitaction);
			fitbutton.setAlignmentX(LEFT_ALIGNMENT);
			fitbutton.setAlignmentY(TOP_ALIGNMENT);
			fitbutton.setToolTipText("Fit Color Range To Data");

			Dimension bd = fitbutton.getPreferredSize();
			int nGPheight = bd.height;

			if (m_Is2D)
			{
				// Halved in 2D mode, so a 26-pixel button gives a 13-pixel gradient row.
				nGPheight /= 2;
			}

			// The gradient is narrowed by its height, so it and the square menu button together
			// fill m_Width.
			gp.setMinimumSize(new Dimension(m_Width-nGPheight,nGPheight));
			gp.setPreferredSize(new Dimension(m_Width-nGPheight,nGPheight));
			gp.setMaximumSize(new Dimension(m_Width-nGPheight,nGPheight));
			
			// Must run after gp exists, because it sets gp's alignment, and the popup is later
			// shown under m_ColorPanel.
			createGradientMenu(nGPheight,nGPheight);

			gp.setAlignmentY(TOP_ALIGNMENT);
			m_GradientButton.setAlignmentY(TOP_ALIGNMENT);

			m_ColorPanel.add(gp);
			m_ColorPanel.add(m_GradientButton);

			AbstractAction resetAction = new AbstractAction("R") {
				public void actionPerformed(ActionEvent ae) {
					gp.reset();
					gp.repaint();
				}
			};

			resetbutton = new JButton(resetAction);
			resetbutton.setToolTipText("Reset Color Range To Default");
			resetbutton.setAlignmentX(LEFT_ALIGNMENT);
			resetbutton.setAlignmentY(TOP_ALIGNMENT);

			fitbutton.setAlignmentX(LEFT_ALIGNMENT);
			fitbutton.setAlignmentY(TOP_ALIGNMENT);
		}

		if (!m_AdjustMode)
		{
			JPanel pctpanel = PanelFactory.createEmptyPanel(0);

			lowpct = new RxTextField(4,5);
			lowpct.setAlignmentY(TOP_ALIGNMENT);

			highpct = new RxTextField(4,5);
			highpct.setAlignmentY(TOP_ALIGNMENT);

			lowpct.setText("0.01");
			lowpct.setHorizontalAlignment(SwingConstants.CENTER);
			highpct.setText("0.01");
			highpct.setHorizontalAlignment(SwingConstants.CENTER);

			JLabel pct1 = new JLabel("%");
			pct1.setAlignmentY(TOP_ALIGNMENT);
			pct1.setVerticalAlignment(SwingConstants.CENTER);
			

			if (docolors)
				pctpanel.add(Box.createRigidArea(new Dimension((int)resetbutton.getPreferredSize().getWidth(),0)));
			pctpanel.add(Box.createHorizontalGlue());
			pctpanel.add(updown);
			pctpanel.add(Box.createHorizontalGlue());
			if (docolors)
				pctpanel.add(resetbutton);

			JLabel pct2 = new JLabel("%");
			pct2.setAlignmentY(TOP_ALIGNMENT);
			pct2.setVerticalAlignment(SwingConstants.CENTER);

			add(pctpanel);

			JPanel chkboxpanel = PanelFactory.createEmptyPanel(0);

			m_OverlayChkBox = new JCheckBox("Overlay result histogram");
			m_LinearChkBox = new JCheckBox("Linear scale");

			AbstractAction chkBoxAct = new AbstractAction() {
				public void actionPerformed(ActionEvent ae) {
					// The plot histogram is recomputed for linear or square-root display,
					// updateValues rebuilds the result histogram with the same choice, and
					// updateGraphics drops the cached rendering.
					calculatePlotHisto();
					updateValues();
					m_HistoPanel.updateGraphics();
				}
			};
			m_OverlayChkBox.addActionListener(chkBoxAct);
			m_LinearChkBox.addActionListener(chkBoxAct);

			JLabel minLabelStr = new JLabel(ResBase.L_MIN);
			JLabel maxLabelStr = new JLabel(ResBase.L_MAX);
			JLabel avgLabelStr = new JLabel(ResBase.L_AVERAGE);
			JLabel stddevLabelStr = new JLabel(ResBase.L_STD_DEV);

			// The statistic labels are filled once here and are not refreshed by later updates.
			JLabel minLabel = new JLabel(String.valueOf(m_Min));
			JLabel maxLabel = new JLabel(String.valueOf(m_Max));
			JLabel avgLabel = new JLabel(String.valueOf(
							new BigDecimal(m_Average).setScale(2, BigDecimal.ROUND_UP).doubleValue()));
			JLabel stddevLabel = new JLabel(String.valueOf(
							new BigDecimal(m_StdDev).setScale(2, BigDecimal.ROUND_UP).doubleValue()));

			// Two rows of four cells: min and average on top, max and standard deviation below.
			GridLayout gl = new GridLayout(2,4,10,5);

			JPanel statPanel = new JPanel(gl);
			statPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));

			statPanel.setAlignmentX(LEFT_ALIGNMENT);
			statPanel.setAlignmentY(TOP_ALIGNMENT);

			statPanel.add(minLabelStr);
			statPanel.add(minLabel);
			statPanel.add(avgLabelStr);
			statPanel.add(avgLabel);
			statPanel.add(maxLabelStr);
			statPanel.add(maxLabel);
			statPanel.add(stddevLabelStr);
			statPanel.add(stddevLabel);


			minLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			maxLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			avgLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			stddevLabel.setHorizontalAlignment(SwingConstants.RIGHT);

			chkboxpanel.add(m_OverlayChkBox);
			chkboxpanel.add(Box.createHorizontalGlue());
			chkboxpanel.add(m_LinearChkBox);


			m_ExtraPanel.add(pctpanel);
			m_ExtraPanel.add(chkboxpanel);
			m_ExtraPanel.add(statPanel);
			// The extra panel starts hidden and is shown by the expand button.
			m_ExtraPanel.setVisible(false);

			add(m_ExtraPanel);

			AbstractAction aa = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					if (m_ExtraPanel.isVisible()) {
						m_ExtraPanel.setVisible(false);
						m_ExpandButton.setIcon(m_ExpandDown);
						m_ExpandButton.setRolloverIcon(m_ExpandDownH);
						m_ExpandButton.setToolTipText("");
						// pack resizes the dialog to fit the panel's new visibility.
						pack();
					}
					else {
						m_ExtraPanel.setVisible(true);
						m_ExpandButton.setIcon(m_CollapseUp);
						m_ExpandButton.setRolloverIcon(m_CollapseUpH);
						m_ExpandButton.setToolTipText("");
						pack();
					}
				}
			};
			m_ExpandButton.addActionListener(aa);
			m_ExpandButton.setIcon(m_ExpandDown);
			m_ExpandButton.setRolloverIcon(m_ExpandDownH);
			m_ExpandButton.setPreferredSize(new Dimension(
					m_ExpandDownH.getImage().getWidth(null),
					m_ExpandDownH.getImage().getHeight(null)));
			m_ExpandButton.putClientProperty(
					"CYREREX_PLAIN_BUTTON", Boolean.TRUE);
		}

		// the undecorated dialog can be moved by dragging the min/max label row
		addMouseMotionListener(new MouseMotionAdapter() {
			// Moving over the min/max row records the pointer's screen position and the dialog
			// location; moving elsewhere clears it, so a drag moves the dialog only when it
			// started over that row.
			int nLocX = 0;
			int nLocY = 0;
			Point orig = null;
			Point loca = null;

			public void mouseMoved(MouseEvent me) {
				if (m_MinMaxPanel!=null && m_MinMaxPanel.getBounds().contains(me.getPoint()) ) {
					Point conv = new Point(me.getPoint());
					SwingUtilities.convertPointToScreen(conv, me.getComponent());
					orig = conv;
					loca = getLocation();
				} else
					orig = null;
			}
			public void mouseDragged(MouseEvent me) {
				Point conv = new Point(me.getPoint());
				SwingUtilities.convertPointToScreen(conv, me.getComponent());
				final Point curp = conv;

				if (orig != null) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// New location is the start location plus pointer travel: start
							// (100,100), press (150,120) and pointer (160,125) give (110,105).
							nLocX = loca.x - (orig.x - curp.x);
							nLocY = loca.y - (orig.y - curp.y);
							setLocation(nLocX, nLocY);
						}
					});
				}
			}
		});


		if (!m_AdjustMode) {
			
			// OK/Cancel row from the base class, with the expand button inserted first and a
			// spacer of its width added at the end.
			okCancelPanel = addOkCancelPanel();
			okCancelPanel.add(m_ExpandButton,0);
			okCancelPanel.add(Box.createRigidArea(new Dimension(
					m_ExpandDown.getImage().getWidth(null),0)));
		}


		pack();


		if (docolors) {
			// Both local arrays are null here, so the default 2D points and colors are taken and
			// then copied as the cancel backup.
			m_Points = new Point2D[4];
			m_Colors = new Color[4];
			Point2D[] pointArray = null;
			Color[] colorArray = null;
			if (pointArray==null)
				m_Points = PseudoColors.getDefaultPseudoPointsFor2D();
			else
				m_Points = pointArray;


			if (colorArray==null)
				m_Colors = PseudoColors.getDefaultPseudoColorsFor2D();
			else
				m_Colors = colorArray;

			saveOldGradientValues();

		}

		// A centering failure is logged and leaves the dialog where it is.
		if (m_LocationX < 0) {
			try {
				UITools.centerOnComponent(m_Owner,this);
			} catch (Exception e) {RxLogWriter.LOG.catching(e);}
		} else
			setLocation(m_LocationX,m_LocationY);

	}


	/**
	 * Hides the OK/Cancel row, the min/max row and the value fields when they exist.
	 */
	public void hideLowerButtons() {
		if (okCancelPanel!= null && okCancelPanel.isVisible())
			okCancelPanel.setVisible(false);
		if (m_MinMaxPanel!= null && m_MinMaxPanel.isVisible())
			m_MinMaxPanel.setVisible(false);
		if (m_ValPanel!= null && m_ValPanel.isVisible())
			m_ValPanel.setVisible(false);
	}


	public void create_GUI() {
	}

	public void mouseDragged(int deltaX, int deltaY) {

	}

	/**
	 * Builds the square button that opens the preset popup, and one menu item per default color
	 * set showing that set applied to a gray ramp.
	 */
	protected void createGradientMenu(int buttonWidth, int buttonHeight)
	{
		m_GradientButton = new JButton();
		UsageTrackingTools.setOnlyIdForRobot(m_GradientButton, "Gradient_Button");
		m_GradientButton.setPreferredSize(new Dimension(buttonWidth, buttonHeight));
		m_GradientButton.setMinimumSize(new Dimension(buttonWidth, buttonHeight));
		m_GradientButton.setMaximumSize(new Dimension(buttonWidth, buttonHeight));
		m_GradientButton.setIcon(m_ArrowDown);
		m_GradientButton.setRolloverIcon(m_ArrowDownH);
		m_GradientButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_Popup.show(m_ColorPanel, 0, m_ColorPanel.getHeight());
			}
		});

		gp.setAlignmentY(TOP_ALIGNMENT);
		m_GradientButton.setAlignmentY(TOP_ALIGNMENT);

		m_Popup = new JPopupMenu();

		// horizontal gray ramp used as the source of the gradient previews
		byte[] imgBuf = new byte[m_Width * buttonHeight];
		// Integer division repeats each level m_Width/256 times across a row: width 512 gives two
		// columns per level, width 256 gives value j at column j.
		for (int i=0; i<buttonHeight; i++)
		{
			for (int j=0; j<m_Width; j++)
			{
				imgBuf[i*m_Width+j] = (byte)(j / (m_Width/256));
			}
		}

		BufferedImage biGrad = ImageTools.createGrayscaleImage(m_Width, buttonHeight, imgBuf);

		m_Sets = PseudoColors.getNumOfDefaultSets();
		BufferedImage[] menuImgs = new BufferedImage[m_Sets];
		m_MenuItems = new GradientMenuItem[m_Sets];
		MenuItemListener mil = new MenuItemListener();

		for (int i=0; i<m_Sets; i++)
		{
			menuImgs[i] = new BufferedImage(m_Width, buttonHeight, BufferedImage.TYPE_INT_ARGB);
			// Every preview uses the default 2D stop positions with the colors of set i.
			PseudoColors.getPseudoImage(biGrad, menuImgs[i],
					PseudoColors.getDefaultPseudoPointsFor2D(),
					PseudoColors.getDefaultPseudoColors(i));
			m_MenuItems[i] = new GradientMenuItem(menuImgs[i]);
			m_MenuItems[i].setPreferredSize(new Dimension(m_Width-6, 14));
			m_MenuItems[i].addActionListener(mil);
			m_Popup.add(m_MenuItems[i]);
		}
	}

	public class MenuItemListener extends AbstractAction
	{
		/**
		 * Finds the index of the clicked item by comparison; if none matches, set 0 is used.
		 */
		public void actionPerformed(ActionEvent e) {
			int set = 0;
			JMenuItem item = ((JMenuItem)e.getSource());
			for (int i=0; i<m_Sets; i++) if (m_MenuItems[i].equals(item)) set = i;

			m_Colors = PseudoColors.getDefaultPseudoColors(set);
			m_Points = PseudoColors.getDefaultPseudoPointsFor2D();
			
			if (m_ImageView!=null && 
				m_ImageView.getCImage()!=null) {
				// Choosing the default 2D set turns pseudo coloring off on the view image; any
				// other set turns it on.
				if (set == PseudoColors.getNumOfDefault2DSet())
					m_ImageView.getViewImage().setPseudoColored(false);
				else
					m_ImageView.getViewImage().setPseudoColored(true);
			}

			gp.repaint();
			// The new arrays are pushed to the image and the frame is repainted.
			updateColorsToRenderer();
		}
	}

	/**
	 * Menu item that paints its preview image at the top-left corner over its normal rendering.
	 */
	public class GradientMenuItem extends JMenuItem
	{
		private BufferedImage m_Image;

		public GradientMenuItem(BufferedImage bi)
		{
			super();
			m_Image = bi;
		}

		protected final void paintComponent (Graphics g)
		{
			super.paintComponent(g);
			g.drawImage(m_Image, 0, 0, null);
		}
	}

	public class GradientPanel extends JPanel implements IColorReceiver
	{

		/**
		 * Pointer position and index of the stop under the pointer from checkPoint, -1 when none;
		 * m_ColorAdjust holds the stop being recolored, and dlg is created on first use and
		 * reused.
		 */
		Point m_DragInit = null;
		int m_Dragging = -1;
		int m_ColorAdjust = -1;
		ColorChooserDlg dlg = null;

		/**
		 * Reused endpoints for the gradient segments drawn in paint.
		 */
		Point2D m_P1 = new Point2D.Double(0,0);
		Point2D m_P2 = new Point2D.Double(0,0);

		public GradientPanel(final Frame f)
		{
			addMouseListener(
					new MouseAdapter()
					{
						public void mouseClicked(MouseEvent me)
						{
							// A double click on a stop opens the color chooser with that stop's
							// color and applies the chosen color when the chooser reports OK.
							if (me.getClickCount()>1)
							{
								checkPoint(me.getPoint());

								if (m_DragInit != null)
								{
									m_ColorAdjust = m_Dragging;

									if (dlg==null)
									{
										// The wait cursor covers only the chooser's construction.
										LevelsDlg.this.setCursor(Cursor.getPredefinedCursor(
												Cursor.WAIT_CURSOR));
										dlg = new ColorChooserDlg(f,
												GradientPanel.this,
												null);
										LevelsDlg.this.setCursor(Cursor.getDefaultCursor());
									}
									dlg.setColor(m_Colors[m_ColorAdjust]);
									dlg.setVisible(true);

									if (dlg.getReturnValue()==JOptionPane.OK_OPTION)
									{
										Color c = dlg.getColor();
										if (c != null)
										{
											m_Colors[m_ColorAdjust] = c;
											repaint();
										}
									}
								}
							}
						}

						public void mouseReleased(MouseEvent me)
						{
							// Every release pushes the current stops and colors to the image,
							// after drags as well as clicks.
							updateColorsToRenderer();
						}
					});

			addMouseMotionListener(
					new MouseMotionAdapter()
					{
						public void mouseMoved(MouseEvent me)
						{
							checkPoint(me.getPoint());
							// The resize cursor shows while the pointer is over a stop.
							if (m_DragInit == null)
								setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							else
								setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
						}

						public void mouseDragged(MouseEvent me)
						{
							Point p = me.getPoint();
							getSize();

							if (m_Dragging >= 0)
							{
								int newpos = p.x;
								// The target is first clamped into the panel.
								if (newpos < 0) newpos = 0;
								if (newpos >= getWidth()) newpos = getWidth() - 1;

								// keep a gap of at least 10 pixels to the neighbouring points
								if (m_Dragging>0 &&
									newpos <= ((m_Points[m_Dragging-1].getX()*getWidth())+10) )
								{
									// With width 240 and the left neighbour at 0.25 (60 px), a
									// target of 65 is within 10 px and becomes 71.
									newpos = ((int)((m_Points[m_Dragging-1].getX())*getWidth())+11);
								}
								if (m_Dragging<m_Points.length-1 &&
									newpos >= ((m_Points[m_Dragging+1].getX()*getWidth())-10) )
								{
									newpos = ((int)((m_Points[m_Dragging+1].getX())*getWidth())-11);
								}

								// Stored back as a fraction of the width; y stays as it was.
								m_Points[m_Dragging].
										setLocation(((double)newpos/getWidth()),
												m_Points[m_Dragging].getY());

								repaint();
							}
						}
					});
		}

		/**
		 * Expects at least four levels and four stops. Sorted values s0..s3 become stops at s1,
		 * s2, the midpoint of s2 and s3, and s3, so {100, 900, 300, 2000} gives 300, 900, 1450,
		 * 2000 and the smallest value is dropped.
		 */
		public void setPoints(double[] points)
		{
			ArrayList<Double> l = new ArrayList<Double>();
			for(int i=0;i<points.length;i++)
			{
				l.add(Double.valueOf(points[i]));
			}
			Collections.sort(l);

			int[] sortedintpoints = new int[points.length];

			for(int i=0;i<points.length;i++)
			{
				// intValue truncates, so 900.7 becomes 900.
				sortedintpoints[i] = l.get(i).intValue();
			}

			int[] newintpoints = new int[points.length];

			newintpoints[0] = sortedintpoints[1];
			newintpoints[1] = sortedintpoints[2];
			newintpoints[2] =(sortedintpoints[2] + sortedintpoints[3])/2;
			newintpoints[3] = sortedintpoints[3]; 



			for(int i=0; i<points.length; i++)
			{
				int origpoint = newintpoints[i];
				if (origpoint < 0) origpoint = 0;
				if (origpoint > m_MaxGray-1) origpoint = m_MaxGray-1;

				// Each level is clamped, passed through the levels curve and scaled to the panel:
				// with 4096 levels and width 240, an output of 900 gives pixel 52 and fraction
				// 52/240.
				double newval = m_PlotLUTable[origpoint];


				int newpoint = (int)(newval * ((double)getWidth()/m_MaxGray));

				if (newpoint < 0) newpoint = 0;
				if (newpoint > getWidth()-1) newpoint = getWidth()-1;

				m_Points[i].
					setLocation((double)newpoint/getWidth(),m_Points[i].getY());
			}


			repaint();
		}

		public void updateRenderer()
		{
			updateColorsToRenderer();
		}

		/**
		 * IColorReceiver method; does nothing unless a stop was chosen by a double click. Stop 0
		 * also becomes the background, and the panel repaints at once when it can get graphics.
		 */
		public void setColor(java.awt.Color color)
		{
			if (m_ColorAdjust >= 0)
			{
				m_Colors[m_ColorAdjust] = color;

				if (m_ColorAdjust == 0) setBackground(color);

				if (getGraphics() != null) paint(getGraphics());

				updateColorsToRenderer();
			}
		}

		/**
		 * Selects a stop within 5 px of the pointer; when stops overlap, the last one in order
		 * wins.
		 */
		private void checkPoint(Point p)
		{
			m_DragInit = null;
			m_Dragging = -1;

			for (int i=0; i<m_Points.length; i++)
			{
				if (p.x > ((m_Points[i].getX()*getWidth())-5) &&
					p.x < ((m_Points[i].getX()*getWidth())+5))
				{
					m_DragInit=p;
					m_Dragging=i;
				}
			}
		}

		/**
		 * Replaces both arrays with fresh defaults instead of editing them, sets stop 0's color as
		 * background, repaints and pushes to the renderer.
		 */
		public void reset()
		{
			m_Colors=PseudoColors.getDefaultPseudoColors();
			m_Points=PseudoColors.getDefaultPseudoPointsFor2D();

			setBackground(m_Colors[0]);
			if (getGraphics() != null) paint(getGraphics());


			updateColorsToRenderer();
		}


		/**
		 * Renders into an offscreen image first, then draws the handles on top.
		 */
		public void paint(Graphics g)
		{
			super.paint(g);
		  

			Graphics2D g2 = (Graphics2D)g;
			int colors = m_Colors.length;

			BufferedImage b = new BufferedImage(getWidth(), getHeight(),
												BufferedImage.TYPE_INT_ARGB);
			Graphics2D bg2 = b.createGraphics();
			
			// The first color fills the whole area, so the part left of stop 0 shows it.
			bg2.setPaint(m_Colors[0]);
			bg2.fillRect(0,0,getWidth(),getHeight());
			
			for (int i=0; i<colors-1; i++)
			{
				m_P1.setLocation(m_Points[i].getX()*getWidth(), m_Points[i].getY());
				m_P2.setLocation(m_Points[i+1].getX()*getWidth(), m_Points[i].getY());

				// Each segment gets a gradient from stop i to stop i+1; outside that span the
				// paint keeps the end colors.
				GradientPaint gp = new GradientPaint(m_P1, m_Colors[i], m_P2, m_Colors[i+1]);
				// The rectangle starts at stop i and is as wide as stop i+1's x, so it reaches
				// past stop i+1 and the next segment paints over the overlap; the last segment is
				// widened to the right edge.
				int width = (int)m_P2.getX();

				if (i==(colors-2)) width = (getWidth()) - (int)(m_P1.getX());

				bg2.setPaint(gp);
				bg2.fill(new Rectangle((int)m_P1.getX(),0,
							width,
							getHeight()));
			}

			bg2.dispose();

			g2.drawImage(b, 0, 0, null);

			for (int i=0; i<colors; i++)
			{
				g2.setPaint(m_Colors[i]);

				// Handles are squares half the panel height wide, centred on each stop, with a
				// black outline and a white inner outline.
				int width = getHeight()/2;
				Rectangle r = new Rectangle((int)(m_Points[i].getX()*getWidth())-width/2,
											1,
											width,
											getHeight()-3);
				g2.fill(r);
				g2.setPaint(Color.BLACK);
				g2.draw(r);
				r.setBounds(r.x+1, r.y+1, r.width-2, r.height-2);
				g2.setPaint(Color.WHITE);
				g2.draw(r);
			}
		}
	}


	/**
	 * Draws the source histogram, the result histogram, the levels curve and the draggable lines;
	 * dragging writes m_Low, m_Gamma, m_High or m_Threshold and calls updateValues.
	 */
	public class HistoPanel extends JPanel {
		/**
		 * Vertical zoom multiplied into the bar scale.
		 */
		double yscale = 1.0;
		/**
		 * m_Buffer holds the grid and bars; m_PaintBuffer is its copy, drawn directly while
		 * m_PaintBufferCurrent is true.
		 */
		BufferedImage m_Buffer = null;
		BufferedImage m_PaintBuffer = null;
		double[] m_Histogram;
		double m_MaxVal;
		boolean m_PaintBufferCurrent = false;
		/**
		 * Pixel positions of the lines from the last paint, used for hit testing.
		 */
		int m_LowLine, m_HighLine, m_GammaLine, m_ThresholdLine;

		Point m_DragInit = null;
		int m_Dragging = -1;

		boolean m_ShowControls = true;


		public HistoPanel(double[] histo, boolean showControls) {
			m_LowLine = 0;
			m_HighLine = 511;
			m_GammaLine = 255;
			m_ThresholdLine = 127;

			m_Histogram = histo;
			
			m_ShowControls = showControls;
			m_PaintBufferCurrent = false;
			setBackground(Color.WHITE);

			// The panel is not yet sized, so width 0 puts these at -1 until the first paint
			// records real positions.
			m_GammaLine = getWidth()/2-1;
			m_HighLine = getWidth()-1;

			UsageTrackingTools.setOnlyIdForRobot(HistoPanel.this, "HistoPanel");

			if (showControls)
			{
				addMouseListener(
					new MouseAdapter() {
						public void mousePressed(MouseEvent me) {
							// A press picks the line to drag; release clears the choice and
							// repaints.
							checkPoint(me.getPoint());
						}

						public void mouseReleased(MouseEvent me) {
							m_DragInit = null;
							m_Dragging = -1;
							repaint();
						}
					});
				addMouseMotionListener(
					new MouseMotionAdapter() {
						public void mouseMoved(MouseEvent me) {
							checkPoint(me.getPoint());
							if (m_DragInit == null)
								setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							else
								setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
						}
						public void mouseDragged(MouseEvent me) {


							Point p = me.getPoint();
							Dimension d = getSize();

							if (m_Dragging == 0) {
								// Pixel x maps linearly to a level: width 256, 4096 levels and x
								// 64 give 1024. Low stays at least one below high.
								m_Low = ((double)m_MaxGray / d.getWidth()) * (double)p.x;
								if (m_Low > m_High-1) m_Low = m_High-1;
								if (m_Low < 0) m_Low = 0;
								if (m_Low > m_MaxGray-1) m_Low = m_MaxGray-1;
								repaint();
								updateValues();
							}
							if (m_Dragging == 1) {

								// left half maps to gamma 10..1, right half to 1..0.1
								if (p.x < d.getWidth()/2.0) m_Gamma = 10 - (9.0/(d.getWidth()/2.0)*(double)p.x);
								else m_Gamma = 1.0 - (0.9/(d.getWidth()/2.0)*(p.x - d.getWidth()/2.0));
								// With width 256, x 64 gives 10 - 9/128*64 = 5.5 and x 192 gives 1
								// - 0.9/128*64 = 0.55.
								if (m_Gamma < 0.1) m_Gamma = 0.1;
								if (m_Gamma > 9.99) m_Gamma = 9.99;
								repaint();
								updateValues();
							}
							if (m_Dragging == 2) {
								// Same mapping as low; high stays at least one above low and at
								// most m_MaxGray-1.
								m_High = m_MaxGray / d.getWidth() * p.x;
								if (m_High < 0) m_High = 0;
								if (m_High < m_Low + 1) m_High = m_Low + 1;
								if (m_High > m_MaxGray-1) m_High = m_MaxGray-1;
								repaint();
								updateValues();
							}
							if (m_Dragging == 3) {
								// Threshold uses the same mapping and is only clamped to the level
								// range.
								m_Threshold = m_MaxGray / d.getWidth() * p.x;
								if (m_Threshold < 0) m_Threshold = 0;
								if (m_Threshold > m_MaxGray-1) m_Threshold = m_MaxGray-1;
								repaint();
								updateValues();
							}
						}
					});
				}
		}

		public GradientPanel getGradientPanel()
		{
			return gp;
		}

		/**
		 * Lines are tried in the order low, gamma, high, threshold within 5 px and the first hit
		 * wins; threshold counts only with colors enabled.
		 */
		private void checkPoint(Point p)
		{
			m_DragInit = null;
			m_Dragging = -1;


			if (p.x > (m_LowLine-5) && p.x < (m_LowLine+5))
			{
				m_DragInit=p;
				m_Dragging=0;
			}
			else if (p.x > (m_GammaLine-5) && p.x < (m_GammaLine+5))
			{
				m_DragInit=p;
				m_Dragging=1;
			}
			else if (p.x > (m_HighLine-5) && p.x < (m_HighLine+5))
			{
				m_DragInit=p;
				m_Dragging=2;
			}
			else if (docolors)
			{
				if (p.x > (m_ThresholdLine-5) && p.x < (m_ThresholdLine+5))
				{
					m_DragInit=p;
					m_Dragging=3;
				}
			}
		}

		public void scaleUp() {
			m_PaintBufferCurrent = false;
			// Each step changes the scale by 1.2, so two steps up give 1.44; the cached rendering
			// is dropped.
			yscale *= 1.2;
			repaint();
		}

		public void scaleDown() {
			m_PaintBufferCurrent = false;
			yscale /= 1.2;
			repaint();
		}

		public double getScale() {
			return yscale;
		}
		
		public void setScale(double scale) {
			m_PaintBufferCurrent = false;
			yscale = scale;
			repaint();
		}

		public void updateGraphics() {
			m_PaintBufferCurrent = false;
			repaint();
		}

		public BufferedImage getBuffer()
		{
			return m_Buffer;
		}

		/**
		 * Installs a given background image and marks it current, so paint draws it instead of
		 * rendering the histogram.
		 */
		public void setPaintBuffer(BufferedImage paintbuffer)
		{
			m_PaintBuffer = paintbuffer;
			m_PaintBufferCurrent = true;
			repaint();
		}

		public void paint(Graphics g) {
			super.paint(g);
			// Cached path: the background is reused while the result histogram and lines are drawn
			// fresh, so moving a line does not render the bars again.
			if (m_PaintBufferCurrent)
			{
				g.drawImage(m_PaintBuffer, 0, 0, null);
				drawResultHistogram(g);
				if (m_ShowControls) drawAdjustmentLines(g);
				return;
			}

			Dimension d = getSize();
			// Both buffers are sized on the first full paint only and keep that size afterwards.
			if (m_Buffer == null)
				m_Buffer = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);

			if (m_PaintBuffer == null)
				m_PaintBuffer = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);

			Graphics2D g2 = m_Buffer.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			g2.setColor(Color.WHITE);
			g2.fillRect(0,0,d.width,d.height);

			g2.setColor(Color.LIGHT_GRAY);
			g2.setStroke(new BasicStroke(0.5f));

			double adv = d.getWidth()/10;
			double x1 = 0;
			double y1 = 0;
			double x2 = 0;
			double y2 = d.getHeight();

			// Nine vertical grid lines at tenths of the width.
			for (int i=0; i<9; i++ )
			{
				x1 += adv;
				x2 += adv;
				g2.draw(new Line2D.Double(x1,y1,x2,y2));
			}

			x1 = 0;
			y1 = 0;
			x2 = d.getWidth();
			y2 = 0;

			int n;

			// Horizontal grid spacing starts at a fiftieth of the height in 2D mode.
			if (m_Is2D)
				adv = d.getHeight()/(double)(50.0f);
			else
				adv = d.getHeight()/(double)100.0f;


			if (m_LinearChkBox == null || !(m_LinearChkBox.isSelected()))
			{
				for (int i=0; i<90; i++ )
				{
					y1 += adv;
					y2 += adv;

					if (y1>d.getHeight()) break;

					g2.draw(new Line2D.Double(x1,y1,x2,y2));
					// Spacing is squared after every line: height 90 gives lines at 1.8, 5.04 and
					// 15.54, and the next step leaves the panel.
					adv *= (adv);
				}
			}
			else
			{
				// Linear mode draws four evenly spaced lines starting at the top edge.
				n = 4;
				adv = d.getHeight()/(double)n;

				for (int i=0;i<n;i++)
				{
					g2.draw(new Line2D.Double(x1,i*adv,x2,i*adv));
				}
			}

			// Bars are scaled so the largest plotted value spans the height times yscale.
			double scale = d.getHeight()/maxlogval;
			scale *= yscale;

			// Bin i sits at x = i times width over m_MaxGray-1; with width 256 and 4096 levels
			// about sixteen levels share one pixel column.
			adv = d.getWidth()/(m_MaxGray-1);

			x1 = 0;
			y1 = d.getHeight();
			x2 = 0;
			y2 = 0;

			g2.setColor(Color.BLACK);

			Composite oldcomposite = g2.getComposite();

			float alpha = 0.4f;

			// 8-bit histograms have fewer bars and are drawn almost opaque.
			if (m_nBitsPerPixel == 8) alpha = 0.9f;


			int type = AlphaComposite.SRC_OVER;

			AlphaComposite composite = AlphaComposite.getInstance(type, alpha);
			g2.setComposite(composite);

			// Level 0 is skipped; bars rise from the bottom edge.
			for (int i=1; i < m_MaxGray; i++)
			{
				x1 += adv;
				x2 += adv;
				y2 = y1-(m_Histogram[i]*scale);

				g2.draw(new Line2D.Double(x1, y1, x2, y2));
			}

			g2.setComposite(oldcomposite);

			g2.dispose();

			// The finished rendering is copied into the paint buffer and marked current for later
			// paints.
			m_PaintBuffer.getGraphics().drawImage(m_Buffer, 0, 0, null);
			g.drawImage(m_PaintBuffer, 0, 0, null);
			m_PaintBufferCurrent = true;

			drawResultHistogram(g);

			if (m_ShowControls) drawAdjustmentLines(g);
		}

		private void drawResultHistogram(Graphics g)
		{
			Dimension d = getSize();
			Graphics2D g2 = (Graphics2D)g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			double x1 = 0;
			double x2 = 0;
			double y1 = d.getHeight()-1;
			double y2 = 0;

			// Uses the static result histogram unless in 2D mode.
			float[] resultHisto = m_ResHisto3d;
			if (m_Is2D) resultHisto = m_ResultHisto;

			if (m_OverlayChkBox != null && m_OverlayChkBox.isSelected())
			{
				// Overlay mode draws vertical cyan bars from bin 1 on, scaled to the full height
				// since the values are already 0..1.
				double scale = d.getHeight();
				double adv = d.getWidth()/(m_ResultHisto.length-1);

				x1 = 0;
				y1 = d.getHeight();
				x2 = 0;
				y2 = 0;

				g2.setColor(Color.CYAN.darker());

				Composite oldcomposite = g2.getComposite();
				g2.setStroke(new BasicStroke(1.0f));

				float alpha = 0.55f;
				int type = AlphaComposite.SRC_OVER;

				AlphaComposite composite = AlphaComposite.getInstance(type, alpha);
				g2.setComposite(composite);

				for (int i=1; i < m_ResultHisto.length; i++)
				{
					x1 += adv;
					x2 += adv;
					y2 = y1-(resultHisto[i]*scale);
					g2.draw(new Line2D.Double(x1, y1, x2, y2));
				}

				g2.setComposite(oldcomposite);
			}
			else
			{
				g2.setStroke(new BasicStroke(1.0f));

				// Otherwise the result is one polyline through all 256 bins, stepping width/256
				// per bin.
				GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, m_ResultHisto.length);
				path.moveTo(0.0f, (float)(d.getHeight() - d.getHeight()*resultHisto[0]));

				float step = (float)d.getWidth()/m_ResultHisto.length;
				float x = 0.0f;

				for (int i=0; i < m_ResultHisto.length; i++)
				{
					x = i*step;
					path.lineTo(x, (float)(d.getHeight() - d.getHeight()*resultHisto[i]));
				}

				g2.setColor(Color.CYAN.darker());
				g2.draw(path);
			}
		}

		private void drawAdjustmentLines(Graphics g)
		{
			Dimension d = getSize();
			Graphics2D g2 = (Graphics2D)g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			g2.setStroke(new BasicStroke(0.25f));
			g2.setColor(Color.BLUE);
			// Blue curve of m_PlotLUTable: point i at x = i*width/m_MaxGray, rising from the
			// bottom by the output level and clipped at the top; the first segment joins the
			// bottom-left corner.
			double steph = d.getHeight()/(double)m_MaxGray;
			double stepw = d.getWidth()/(double)m_MaxGray;
			double x1 = 0;
			double x2 = 0;
			double y1 = d.getHeight()-1;
			double y2 = 0;

			for (int i=0; i<m_MaxGray; i++)
			{
				x2 = x1;
				y2 = y1;
				x1 = stepw * i;
				y1 = d.getHeight()-1 - steph * m_PlotLUTable[i];
				if (y1<0) y1 = 0;

				g2.draw(new Line2D.Double(x1, y1, x2, y2));
			}


			g2.setStroke(new BasicStroke(2));

			g2.setColor(Color.GREEN);
			x1 = 0;
			if (m_Gamma >= 1.0)
			{
				// Inverse of the drag mapping: gamma 5.5 on width 256 gives 127.5 - 127.5/9*4.5 =
				// 63.75.
				x1 = (d.getWidth()-1)/2.0 - (d.getWidth()-1)/2.0 / 9.0 * (m_Gamma-1.0);
			}
			else
			{
				x1 = (d.getWidth()-1)/2.0 + (d.getWidth()-1)/2.0 / 0.9 * (1.0-m_Gamma);
			}
			y1 = 0;
			x2 = x1;
			y2 = d.getHeight();

			g2.draw(new Line2D.Double(x1, y1, x2, y2));
			// The value is labelled only while its line is being dragged.
			if ( m_Dragging == 1 ) paintString(g2,d,x1,y1,x2,y2,String.format(Locale.US,"%.2f", m_Gamma));
			// Stored for the hit test in checkPoint.
			m_GammaLine = (int)x1;

			g2.setColor(Color.RED);



			double lowest = m_Low;
			if (lowest < 0) lowest = 0;
			// Levels map to pixels over width-1: level 1024 of 4096 on width 256 gives about 63.8.
			x1 = (d.getWidth()-1)/(double)(m_MaxGray-1) * (lowest);
			x2 = x1;


			y1 = 0;
			y2 = d.getHeight();
			g2.draw(new Line2D.Double(x1, y1, x2, y2));
			if ( m_Dragging == 0 ) paintString(g2,d,x1,y1,x2,y2,Integer.toString((int)(m_Low)));
			m_LowLine = (int)x1;


			double highest = m_High;
			if (highest > m_MaxGray-1) highest = m_MaxGray-1;
			x1 = (d.getWidth()-1)/(double)(m_MaxGray-1) * (highest);
			x2 = x1;
			g2.draw(new Line2D.Double(x1, y1, x2, y2));
			if ( m_Dragging == 2 ) paintString(g2,d,x1,y1,x2,y2,Integer.toString((int)(m_High)));
			m_HighLine = (int)x1;

			// The threshold line is drawn only with colors enabled outside 2D mode.
			if (docolors &&
				 !m_Is2D)
			{

				g2.setColor(Color.BLACK);

				x1 = (d.getWidth()-1)/(double)(m_MaxGray-1) * (m_Threshold);
				x2 = x1;
				y1 = 0;
				y2 = d.getHeight();
				g2.draw(new Line2D.Double(x1, y1, x2, y2));

				if (m_Dragging == 3) paintString(g2,d,x1,y1,x2,y2,Integer.toString((int)(m_Threshold)));
				m_ThresholdLine = (int)x1;
			}
		}

		/**
		 * Draws a rounded label to the right of the line, moved left when it would pass the edge:
		 * line x 250, box width 30 and panel width 256 give 226.
		 */
		private void paintString(Graphics2D g2, Dimension d, double x1, double y1,
								 double x2, double y2, String str)
		{
			Composite oldc = g2.getComposite();
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
			Rectangle2D rec = g2.getFontMetrics().getStringBounds(str, g2);
			g2.setFont(g2.getFont().deriveFont(Font.BOLD));
			int fh = g2.getFont().getSize();
			Color oldcol = g2.getColor();
			g2.setColor(Color.LIGHT_GRAY.brighter());
			int xpos = (int)x1-2+6;
			int width = (int)rec.getWidth()+4;
			if ( xpos + width > d.getWidth() ) {
				int over = xpos + width - (int)d.getWidth();
				xpos -= over;
			}
			int ypos = (int)(y1+y2/2.0)-(fh/2)-2;
			g2.fillRoundRect(xpos,ypos,
							 width,(int)rec.getHeight()+4,16,16);
			g2.setColor(oldcol);
			g2.drawRoundRect(xpos,ypos,
							 width,(int)rec.getHeight()+4,16,16);
			g2.setColor(Color.DARK_GRAY);
			g2.drawString(str,xpos+2,(int)((y1+y2)/2.0)+fh/2);

			g2.setComposite(oldc);
		}
	}

	boolean first = true;
	/**
	 * The first showing runs updateValues once per instance, so the processed image and result
	 * histogram exist before the dialog appears.
	 */
	public void setVisible(boolean visible) {
		if ( first ) {
			first = false;
			updateValues();
		}
		super.setVisible(visible);
	}


	/**
	 * Turns counts into plotted values and finds the plot maximum; bin 0 is not touched and stays
	 * 0 in m_LogHisto.
	 */
	protected void calculatePlotHisto() {

		double histoval;
		for (int i=1; i<m_MaxGray; i++)
		{

			histoval = m_Histo[i];

			if (histoval > 0)
			{
				// The square root compresses the range: a count of 400 plots as 20 beside a count
				// of 4 plotting as 2.
				if ((m_LinearChkBox != null && m_LinearChkBox.isSelected()))
					m_LogHisto[i] = m_Histo[i];
				else
					m_LogHisto[i] = Math.sqrt(
							m_Histo[i]);
			}
			else
				m_LogHisto[i] = 0.0;
		}


		// Guard for the scan below, which starts at index 1.
		if (m_Histo.length < 2) return;

		maxhisto = 1;
		minhisto = 1;
		maxhistoval = m_Histo[1];
		minhistoval = m_Histo[1];

		// Without a histogram source only the plotted values are updated.
		if (m_BufImgHisto==null) return;

		int datasize = m_BufImgHisto.getWidth() * m_BufImgHisto.getHeight();

		// Fractions count only non-zero pixels: 1000 pixels with 200 at level 0 divide by 800.
		double datasized = datasize-m_Histo[0];
		double cur = 0;
		double ave = 0;
		for (int i=1; i<m_MaxGray; i++) {

			histoval = m_Histo[i];
			ave += histoval;

			cur += histoval/datasized;
			m_Cumulative[i] = cur;

			// Because of the else, a level is tested for the maximum only when it is not a new
			// minimum.
			if ( histoval < minhistoval ) {
				minhistoval = histoval;
				minhisto = i;
			}
			else
				if (histoval > maxhistoval) {
					maxhistoval = histoval;
					maxhisto = i;
				}
		}

		// The maximum uses the same transform as the plotted values.
		if ((m_LinearChkBox!=null) && (m_LinearChkBox.isSelected()))
			maxlogval = maxhistoval;
		else
			maxlogval = Math.sqrt(maxhistoval);
	}


	/**
	 * Replaces every histogram and table with a zeroed array of nMaxGray entries; objects holding
	 * the old arrays keep them.
	 */
	protected void AllocateArrays(int nMaxGray) {
		m_Histo = new double[nMaxGray];
		m_LogHisto = new double[nMaxGray];
		m_HistoSorted = new int[nMaxGray];
		m_Cumulative = new double[nMaxGray];

		m_NewLUTable8 = new byte[nMaxGray];
		m_NewLUTable16 = new short[nMaxGray];

		m_PlotLUTable = new int[nMaxGray];
		m_LinearLUTable = new int[nMaxGray];
	}


	/**
	 * Values are truncated, so a low of 1023.9 reports 1023; the third entry is the level count.
	 */
	public int[] getRange() {
		return new int[] {
				(int)m_Low, (int)m_High, m_MaxGray, (int)m_Sharpen};
	}


	public double getGamma() {
		return m_Gamma;
	}


	/**
	 * Applies values from outside: the listener list is set to null around updateValues so no
	 * adjustmentAccepted calls are made, then restored; m_AdjustListener still gets repaintFrame.
	 * m_HistoPanel must exist.
	 */
	public void updateValues(int low, int high, double gamma, int sharpen)
	{
		m_Low = low;
		m_High = high;
		m_Gamma = gamma;
		m_Sharpen = sharpen;
		LinkedList<IAdjustListener> t = m_AdjustListeners;
		m_AdjustListeners = null;
		updateValues();
		m_AdjustListeners = t;
		invalidate();
		repaint();
		m_HistoPanel.repaint();

	}


	/**
	 * Only stores the values and refreshes fields and panels; the image is not reprocessed until
	 * the next updateValues.
	 */
	public void setValues(int lowi, int highi, double gammai, int sharpen)
	{
		m_Low = lowi;
		m_High = highi;
		m_Gamma = gammai;
		m_Sharpen = sharpen;
		if (m_LowTF!=null && m_HighTF!=null && m_GammaTF!=null )
		{
			m_LowTF.setText(Integer.toString((int)m_Low));
			m_HighTF.setText(Integer.toString((int)m_High));
			String str = String.format(Locale.US,"%.2f", m_Gamma);
			m_GammaTF.setText(str);
		}
		invalidate();
		repaint();
		if (m_HistoPanel!=null)
			m_HistoPanel.repaint();
	}


	/**
	 * Applies the current levels: refreshes the fields, runs doLevelsOp, shows the result,
	 * notifies listeners and rebuilds the result histogram from the displayed image. Without an
	 * original image or a view it does nothing.
	 */
	public void updateValues() {

		if (m_OrigImage==null || m_ImageView==null) return;


		int nImgSize = m_OrigImage.getWidth()*m_OrigImage.getHeight();



		if (m_LowTF!=null && m_HighTF!=null && m_GammaTF!=null )
		{
			m_LowTF.setText(Integer.toString((int)m_Low));
			m_HighTF.setText(Integer.toString((int)m_High));
			String str = String.format(Locale.US,"%.2f", m_Gamma);
			m_GammaTF.setText(str);
		}

		// Fills m_ProcessedImage and the plot, linear and output tables from low, high, gamma and
		// sharpen.
		CDecodedImage.doLevelsOp(m_nBitsPerPixel, m_ROI, m_LookupTable, m_LookupOp,
							 m_Low, m_High, m_Gamma, m_Sharpen, m_OrigImage, m_ProcessedImage,
							 m_PlotLUTable, m_LinearLUTable, m_NewLUTable8,
							 m_NewLUTable16, m_MaxGray);


		if (m_ImageView!=null && m_ImageView.getViewImage()!=null) {
			m_ImageView.getViewImage().setProcessedImage(m_ProcessedImage);
		}


		// With the single listener set, the view's display images are reset before the frame is
		// repainted.
		if (m_AdjustListener!=null)
		{
			if (m_ImageView!=null)
			{
				if (m_ImageView.getViewImage()!=null)
					m_ImageView.getViewImage().resetDisplayImage();
				m_ImageView.resetDisplayImage();
			}
			m_AdjustListener.repaintFrame();
		}



		if (!m_ResetDone && m_AdjustListeners!=null && !m_AdjustListeners.isEmpty())
		{

			for (IAdjustListener ial: m_AdjustListeners)
			{
				// Each listener gets its own operation object carrying the truncated range, gamma
				// and sharpening.
				CImageOp cimageOp = new CImageOp(2, m_ROI);

				cimageOp.setMinVal((int)m_Low);
				cimageOp.setMaxVal((int)m_High);
				cimageOp.setGamma(m_Gamma);
				cimageOp.setFilterAmount(m_Sharpen);

				ial.adjustmentAccepted(cimageOp);
			}
		}

		m_ResetDone = false;

		BufferedImage biDisplay = null;

		if (m_ROI!=null)
		{
			// The display image is zoomed, so the ROI is scaled and rounded: x1 10 at zoom 1.5
			// gives 15.
			double zoom = m_ImageView.getZoomFactor();
			int x = (int)(m_ROI.getAnnotation().getX1() * zoom + 0.5);
			int y = (int)(m_ROI.getAnnotation().getY1() * zoom + 0.5);
			int w = (int)((m_ROI.getAnnotation().getX2() -
							m_ROI.getAnnotation().getX1())* zoom + 0.5);
			int h = (int)((m_ROI.getAnnotation().getY2() -
						   m_ROI.getAnnotation().getY1())* zoom + 0.5);
			biDisplay = ImageTools.cropImage(m_ImageView.getDisplayImage(),
												   x, y, (x+w), (y+h), true );

		}
		else biDisplay = m_ImageView.getDisplayImage();

		if (biDisplay!=null)
		{
			int dispDatasize = biDisplay.getWidth() * biDisplay.getHeight();

			double[] histo = new double[256];

			// Gray depths read the display image as 8-bit levels; color counts the largest
			// channel.
			if (m_nBitsPerPixel != 24 && m_nBitsPerPixel != 32)
			{
				byte data[] = ImageTools.getContiguousArray8(biDisplay);

				for (int i = 0; i < dispDatasize; i++)
				{
					int d = (int) data[i] & 0xFF;
					histo[d]++;
				}
			}
			else
			{
				if (biDisplay.getType() != BufferedImage.TYPE_INT_ARGB &&
					biDisplay.getType() != BufferedImage.TYPE_INT_RGB)
				{
					byte[] data = ImageTools.getContiguousArray24(biDisplay);
 

					for (int i = 0; i < (data.length/3); i++)
					{
						int v1 = (int)data[3*i]&0xFF;
						int v2 = (int)data[3*i+1]&0xFF;
						int v3 = (int)data[3*i+2]&0xFF;

						int d = Math.max(v1, Math.max(v2, v3));
						histo[d]++;
					}
				}
				else
				{
					RxLogWriter.LOG.debug("LevelsDlg:updateValues:calc histo for color images in adjust mode1");
					int idata[] = ((DataBufferInt)biDisplay.getRaster().getDataBuffer()).getData();

					for (int i = 0; i < idata.length; i++)
					{
						int cp = idata[i];
						// Int pixels are unpacked by mask and shift, ignoring alpha: 0x00C81E0A
						// yields 200, 30, 10 and counts as 200.
						int v1 = (cp&0x00FF0000) >> 16;
						int v2 = (cp&0x0000FF00) >> 8;
						int v3 = (cp&0x000000FF);

						int c;

						if (v1 > v2)
						{
							if (v1 > v3)
								c = v1;
							else
								c = v3;
						}
						else
						{
							if (v2 > v3)
								c = v2;
							else
								c = v3;
						}

						histo[c]++;
					}

				}
			}

			// Normalizes the counts and stores them for drawing.
			updateResultHistogram(histo);
		}
		else RxLogWriter.LOG.debug("LevelsDlg:updateValues:display image is null!");

	}

	/**
	 * Computes min, max, mean and population standard deviation for the current depth, 24-bit
	 * using the largest channel; values 2,4,4,4,5,5,7,9 give mean 5 and deviation 2. Other depths
	 * set nothing except a deviation of 0, and an empty image gives a NaN mean.
	 */
	protected void calculateStatistics(BufferedImage	image,
										short[]		image_array)
	{
		int length = 0;
		int value = 0;
		int max = 0;
		// Start values suit 8-bit data; the 16-bit branch raises min to 65535.
		int min = 255;
		long sum = 0;
		double s = 0.0f;

		if (m_nBitsPerPixel == 8)
		{
			byte[] data = ImageTools.getContiguousArray8(image);

			length = data.length;

			for (int i = 0; i < data.length; i++)
			{
				value = (int)data[i] & 0xFF;

				sum += value;
				if (value > max) max = value;
				if (value < min) min = value;
			}

			m_Min = min;
			m_Max = max;
			m_Average = (double)sum / (double)length;


			// Adjust mode skips the second pass, leaving the deviation at 0.
			if (!m_AdjustMode)
			{
				for (int i = 0; i < data.length; i++)
				{
					value = (int)data[i] & 0xFF;
					s += (value - m_Average) * (value - m_Average);
				}
				s /= (double)length;
				s = Math.sqrt(s);
			}
		}
		else if (m_nBitsPerPixel == 24)
		{
			byte[] data = ImageTools.getContiguousArray24(image);

			length = data.length / 3;

			for (int i = 0; i < length; i++)
			{
				value = Math.max(Math.max((int)data[3*i]&0xFF,
										  ((int)data[3*i+1]&0xFF)),
										  ((int)data[3*i+2]&0xFF));

				sum += value;
				if (value > max) max = value;
				if (value < min) min = value;
			}

			m_Min = min;
			m_Max = max;
			m_Average = (double)sum / (double)length;

			if (!m_AdjustMode)
			{
				for (int i = 0; i < length; i++)
				{
					value = Math.max(Math.max((int)data[3*i]&0xFF,
											  ((int)data[3*i+1]&0xFF)),
											  ((int)data[3*i+2]&0xFF));

					s += (value - m_Average) * (value - m_Average);
				}
				s /= (double)length;
				s = Math.sqrt(s);
			}
		}
		else
		{
			if (m_nBitsPerPixel == 12 ||
				m_nBitsPerPixel == 16)
			{
				min = 65535;
				short[] data = null;

				// Reuses the array read in initArrays when one is given.
				if (image_array!=null)
					data = image_array;
				else
					data = ImageTools.getContiguousArray16(image);

				length = data.length;

				for (int i = 0; i < length; i++)
				{
					value = (int)data[i] & 0xFFFF;
					sum += value;
					if (value > max) max = value;
					if (value < min) min = value;
				}

				m_Min = min;
				m_Max = max;
				m_Average = (double)sum / (double)length;

				if (!m_AdjustMode)
				{
					for (int i = 0; i < length; i++)
					{
						value = (int)data[i] & 0xFFFF;
						s += (value - m_Average) * (value - m_Average);
					}
					s /= (double)length;
					s = Math.sqrt(s);
				}
			}
		}

		m_StdDev = s;
	}


	/**
	 * Deep copies of stops and colors; the backup arrays are created on the first call with the
	 * current lengths and reused afterwards.
	 */
	protected void saveOldGradientValues() {
		if (m_OldPoints==null)
			m_OldPoints = new Point2D[m_Points.length];
		if (m_OldColors==null)
			m_OldColors = new Color[m_Colors.length];

		for(int i=0; i<m_Points.length; i++)
			m_OldPoints[i] = new Point2D.Double(m_Points[i].getX(), m_Points[i].getY());
		for(int i=0; i<m_Colors.length; i++)
			m_OldColors[i] = new Color(m_Colors[i].getRGB());
	}

	/**
	 * Writes the backup into the current arrays element by element; does nothing if either side is
	 * missing.
	 */
	protected void setOldGradientValuesBack()
	{
		if (m_OldPoints==null ||
			m_OldColors==null ||
			m_Points==null ||
			m_Colors==null                                           )
		{
			return ;
		}

		for (int i=0; i<m_Points.length; i++)
		{
			m_Points[i] = new Point2D.Double(m_OldPoints[i].getX(), m_OldPoints[i].getY());
		}
		for (int i=0; i<m_Colors.length; i++)
		{
			m_Colors[i]  = new Color(m_OldColors[i].getRGB());
		}
	}

	/**
	 * Pushes the current stops and colors to the view image, redraws its screen image and repaints
	 * the frame; each step is skipped when its target is missing.
	 */
	public void updateColorsToRenderer() {


		if (m_ImageView != null
			&& m_ImageView.getCImage() != null)
		{

			m_ImageView.getCImage().setPseudoColors(m_Colors);
			m_ImageView.getCImage().setPseudoPoints(m_Points);
			m_ImageView.updateScreenImage();
		}

		if (m_AdjustListener != null)
		{
			m_AdjustListener.repaintFrame();
		}
	}


	public static void updateResultHistogram() {

	}

	/**
	 * Without a checked linear box the counts are square-rooted, matching the source plot; with no
	 * checkbox at all, as in adjust mode, they stay linear.
	 */
	private void updateResultHistogram(double[] histo)
	{
		if (m_LinearChkBox != null && !m_LinearChkBox.isSelected())
		{
			for (int i=0; i<256; i++)
				histo[i] = Math.sqrt(histo[i]);
		}

		// The maximum is taken over bins 1..255.
		double maxval = histo[1];
		double minval = histo[1];

		for (int i=2; i<256; i++)
		{
			if (histo[i] > maxval) maxval = histo[i];
		}

		// normalize to 0..1, bin 0 is clipped since it is not part of the maximum
		for (int i=0; i<256; i++)
		{
			// A bin of 2500 becomes 50 after the root; with a maximum of 50 it stores 1.0.
			float v = (float)histo[i] / (float)maxval;
			if (v > 1.0f) v = 1.0f;
			m_ResultHisto[i] = v;
		}
	}


	/**
	 * Puts the original image back as the view image's processed image, hands the range and gamma,
	 * without sharpening, to the listener, then disposes.
	 */
	public void onOK() {

		if (m_ImageView!=null && m_ImageView.getViewImage()!=null)
			m_ImageView.getViewImage().setProcessedImage(
				m_OrigImage);

		if (m_AdjustListener!=null)
		{
			CImageOp cimageOp = new CImageOp(2, m_ROI);

			cimageOp.setMinVal((int)m_Low);
			cimageOp.setMaxVal((int)m_High);
			cimageOp.setGamma(m_Gamma);

			m_AdjustListener.adjustmentAccepted(cimageOp);
		}

		dispose();
	}


	/**
	 * Restores the saved gradient and pushes it to the renderer, puts the original image back,
	 * reports the rejection and disposes.
	 */
	public void onCancel() {

		setOldGradientValuesBack();
		updateColorsToRenderer();

		if (m_ImageView!=null && m_ImageView.getViewImage()!=null)
			m_ImageView.getViewImage().setProcessedImage(
				m_OrigImage);

		if (m_AdjustListener!=null)
			m_AdjustListener.adjustmentRejected();

		dispose();
	}
}
