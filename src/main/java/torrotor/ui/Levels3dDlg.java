/*
 * Builds and runs an undecorated levels dialog for a volume image: a window/level/gamma editor
 * that, in pseudo-colour mode, also edits a colour gradient. The constructor builds a 4096-bin
 * histogram of the controller's slice data, its square-root display form and a cumulative
 * fraction, and lays out the histogram, value fields and percentage fields. setInitValues captures
 * the current settings, from the image controller or the shared renderer UI, so that onCancel can
 * restore them. updateValues pushes the edited low/high/gamma to the image or the renderer and
 * rebuilds the 256-bin result histogram. setVisible calls updateValues once, on the first show.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.LookupTable;
import java.awt.image.ShortLookupTable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import belsatec.tools.UsageTrackingTools;
import belsatec.ui.EMFit;
import belsatec.ui.LevelsDlg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;

import torrotor.module.ImageController;
import torrotor.res.ResImg3D;

import vallanix.tools.LoginDialog;

import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;

import sellemex.tools.Lut;
import sellemex.tools.PseudoColors;

/**
 * Image levels dialog.
 */
@SuppressWarnings("serial")
public class Levels3dDlg extends LevelsDlg {
	
	/**
	 * Only used in grey-level mode, as the source of the three slice panels whose rendered pixels
	 * feed the result histogram.
	 */
	AbstractUI m_CubeUI;
	ImageController m_ImageController;
	/**
	 * Static, so every instance shares it, and so does the static updateResultHistogram(). It is
	 * the last non-null cube UI given to any constructor.
	 */
	static AbstractUI m_AbstactUI;
	protected JToggleButton				m_Source;	// source toggle button, to be toggled off when dlg is dismissed

	/**
	 * Constructs the image levels adjust dialog.
	 *   
	 * @param parent The parent frame.
	 * @param imgcon The image controller.
	 * @param abstrui The cube UI.
	 * @param pcolors Whether pseudo colors are adjusted.
	 * @param btn Source toggle button.
	 */
	public Levels3dDlg(Frame parent, ImageController imgcon, AbstractUI abstrui, boolean pcolors, JToggleButton btn) {
		super(parent, ResImg3D.L_ADJUST_LEVELS, null);
		
		m_ImageController = imgcon;
		m_Source = btn;
		
		setUndecorated(true);

		docolors = pcolors;
		
		// Without an image the constructor stops before building any UI. setVisible also returns
		// early in that case, so such a dialog is never shown.
		if(!m_ImageController.imageAvailable())
			return;
		
		m_CubeUI = abstrui;
		
		// This test is false only when abstrui is null, so a null argument leaves the shared UI
		// from an earlier dialog in place.
		if(abstrui instanceof AbstractUI) {
			m_AbstactUI = abstrui;
		}
		
		JPanel hg = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		hg.setPreferredSize(new Dimension(m_Width + 2, m_Height));
		hg.setBackground(Color.WHITE);

		hg.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		getRootPane().setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));

		short[][] cdata = m_ImageController.getData();
		int datasizez = cdata.length;
		int datasize = 0;

		// The histogram array is reused, so it is cleared before counting this image's samples.
		for(int i=0; i<4096; i++)
			m_Histo[i] = 0.0;
		
		int curid = m_ImageController.getCImage().getImageID();
		
		for(int i = datasizez; --i > 0;) {
			if(cdata[i] == null)
				continue;
			
			datasize += cdata[i].length;
			
			for(int j = cdata[i].length; --j > 0;) {
				int d = cdata[i][j];
				
				// Out-of-range samples are clamped into the end bins rather than dropped:
				// negatives count as 0 and anything above 4095 counts in bin 4095.
				if(d < 0)
					d = 0;
				
				if(d > m_Histo.length - 1)
					d = m_Histo.length - 1;
				
				m_Histo[d]++;
			}
		}

		// An ID of 0 does not overwrite the last recorded image ID.
		if(curid != 0)
			m_LastImageID = curid;
		
		// The plot table starts as the identity mapping (bin n maps to n). updateValues later
		// replaces it with the real lookup curve.
		m_PlotLUTable[0] = 0;
		
		for(int bin = 1; bin < 4096; bin++) {
			m_PlotLUTable[bin] = bin;
			
			double histoval = m_Histo[bin];
			
			// The display histogram holds square roots of the counts to compress tall peaks; a
			// count of 400 is drawn as 20. maxlogval below uses the same scaling.
			if (histoval > 0)
				m_LogHisto[bin] = Math.sqrt(m_Histo[bin]);
			else
				m_LogHisto[bin] = 0.0;
		}
			
		maxhisto = 1;
		minhisto = 1;
		
		maxhistoval = m_Histo[1];
		minhistoval = m_Histo[1];
		
		// Samples with value 0 are left out of the denominator, so the cumulative fractions
		// describe only non-zero data.
		double datasized = datasize - m_Histo[0];
		double cur = 0;
		double ave = 0;
		
		for(int bin = 1; bin < 4096; bin++) {
			double histoval = m_Histo[bin];
			
			ave += histoval;
			
			// m_Cumulative[bin] is the fraction of non-zero samples at or below bin. With 10000
			// non-zero samples of which 1 lies in bins 1..100, m_Cumulative[100] is 0.0001, shown
			// later as "0.01" percent.
			cur += (histoval / datasized);
			m_Cumulative[bin] = cur;
			
			if (histoval < minhistoval) {
				minhistoval = histoval;
				minhisto = bin;
			} else if (histoval > maxhistoval) {
				maxhistoval = histoval;
				maxhisto = bin;
			}				
		}
		
		ave /= datasized;
		maxlogval = Math.sqrt(maxhistoval);

		ArrayList<Integer> nos = new ArrayList<Integer>();
		
		for(int bin = 1; bin < 4096; bin++) {
			Integer i = new Integer(bin);
			
			nos.add(i);			
		}

		Collections.sort(nos, new Comparator() {
			public int compare(Object o1, Object o2) {
				Integer idx1 = (Integer)o1;
				Integer idx2 = (Integer)o2;
				
				return (int) (m_Histo[idx2.intValue()] - m_Histo[idx1.intValue()]);
			}});

		// The panel plots the square-root histogram built above.
		final LevelsDlg.HistoPanel histoPanel = new LevelsDlg.HistoPanel(m_LogHisto, true);

		hg.add(histoPanel);

		JPanel inner = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		inner.add(hg);

		JPanel updown = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		// The label shows the panel's current vertical scale. Each of the three actions below
		// changes the scale and then rewrites this text.
		final JLabel scalelabel = new JLabel("" + histoPanel.getScale());

		AbstractAction upact = new AbstractAction("\u2191") {
			public void actionPerformed(ActionEvent ae) {
				histoPanel.scaleUp();
				
				scalelabel.setText("" + histoPanel.getScale());
			}
		};

		AbstractAction onetooneact = new AbstractAction("1:1") {
			public void actionPerformed(ActionEvent ae) {
				histoPanel.setScale(1.0);
				
				scalelabel.setText("" + histoPanel.getScale());
			}
		};
		
		AbstractAction downact = new AbstractAction("\u2193") {
			public void actionPerformed(ActionEvent ae) {
				histoPanel.scaleDown();
				
				scalelabel.setText("" + histoPanel.getScale());
			}
		};

		JButton upbutton = new JButton(upact);
		// The arrow buttons get an explicit font at the look-and-feel size so that the arrow
		// glyphs render at the dialog's text size.
		upbutton.setFont(new Font("Sans Serif", Font.PLAIN, RomexisLookAndFeel.getFontSize()));
		upbutton.setAlignmentY(Component.TOP_ALIGNMENT);
		updown.add(upbutton);
		updown.add(Box.createHorizontalStrut(4));
		UsageTrackingTools.register(upbutton, "Arrow up", "Levels3dDlg");
		
		JButton onebutton = new JButton(onetooneact);
		onebutton.setAlignmentY(Component.TOP_ALIGNMENT);
		updown.add(onebutton);
		updown.add(Box.createHorizontalStrut(4));
		UsageTrackingTools.register(onebutton, "1:1", "Levels3dDlg");

		JButton downbutton = new JButton(downact);
		downbutton.setFont(new Font("Sans Serif", Font.PLAIN, RomexisLookAndFeel.getFontSize()));
		downbutton.setAlignmentY(Component.TOP_ALIGNMENT);
		updown.add(downbutton);
		UsageTrackingTools.register(downbutton, "Arrow down", "Levels3dDlg");

		// Besides showing the 0..4095 input range, this row is the drag handle for the undecorated
		// dialog (see the mouse listener below).
		final JPanel minmaxpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		minmaxpanel.add(new JLabel("0"));
		minmaxpanel.add(Box.createHorizontalGlue());
		minmaxpanel.add(new JLabel(ResImg3D.L_INPUT_VALUES));
		minmaxpanel.add(Box.createHorizontalGlue());
		minmaxpanel.add(new JLabel("4095"));
		
		add(minmaxpanel);

		m_ColorPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		// The colour panel is always created, but it is only added to the layout in pseudo-colour
		// mode.
		if(docolors)
			add(m_ColorPanel);
		
		add(inner);

		JPanel valpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		// The defaults are the full 12-bit range with gamma 1.0. setVisible replaces them through
		// updateValues on the first show.
		m_LowTF = new RxTextField(4,4);
		m_LowTF.setText("0");
		m_LowTF.setHorizontalAlignment(SwingConstants.CENTER);
		m_GammaTF = new RxTextField(4,5);
		m_GammaTF.setText("1.0");
		m_GammaTF.setHorizontalAlignment(SwingConstants.CENTER);
		m_HighTF = new RxTextField(4,4);
		m_HighTF.setText("4095");
		m_HighTF.setHorizontalAlignment(SwingConstants.CENTER);
		valpanel.add(m_LowTF);
		valpanel.add(Box.createHorizontalGlue());
		valpanel.add(m_GammaLabel);
		valpanel.add(m_GammaTF);
		// Reserves horizontal space equal to the gamma icon's width next to the gamma field.
		valpanel.add(Box.createRigidArea(new Dimension(m_GammaIcon.getImage().getWidth(null),0)));
		valpanel.add(Box.createHorizontalGlue());
		valpanel.add(m_HighTF);
		add(valpanel);

		double zero;
		final EMFit pvem;
		
		if(docolors) {
			zero = m_Histo[0];
			
			// Bin 0 (the count of zero samples) is hidden only while the EMFit is constructed,
			// then put back so the stored histogram keeps its true count.
			m_Histo[0] = 0;
			
			pvem = new EMFit(m_Histo, histoPanel, m_Width, m_Height, 4095);
			
			m_Histo[0] = zero;
			
			AbstractAction fitaction = new AbstractAction("F") {
				public void actionPerformed(ActionEvent ae) {
					pvem.StartEM();
				}
			};

			gp = new LevelsDlg.GradientPanel(parent);

			gp.setLayout(new BoxLayout(gp, BoxLayout.X_AXIS));
			
			fitbutton = new JButton(fitaction);
			fitbutton.setAlignmentX(Component.LEFT_ALIGNMENT);
			fitbutton.setAlignmentY(Component.TOP_ALIGNMENT);
			fitbutton.setToolTipText(ResImg3D.MSG_FIT_COLOR_RANGE_TO_DATA);
			Dimension bd = fitbutton.getPreferredSize();
			// The gradient panel is made a half button-height narrower than m_Width, and that same
			// half-height is passed to createGradientMenu. The gradient panel plus the gradient
			// button then share the colour panel's fixed m_Width.
			gp.setMinimumSize(new Dimension(m_Width - bd.height/2, bd.height));
			gp.setPreferredSize(new Dimension(m_Width - bd.height/2, bd.height));
			gp.setMaximumSize(new Dimension(m_Width - bd.height/2, bd.height));
			
			createGradientMenu(bd.height/2, bd.height);
			
			UsageTrackingTools.register(fitbutton, "ResImg3D.MSG_FIT_COLOR_RANGE_TO_DATA", "Levels3dDlg");
			
			gp.setAlignmentY(Component.TOP_ALIGNMENT);
			m_GradientButton.setAlignmentY(Component.TOP_ALIGNMENT);
			m_GradientButton.setAlignmentX(Component.LEFT_ALIGNMENT);
			m_ColorPanel.add(gp);
			m_ColorPanel.add(m_GradientButton);
			m_ColorPanel.setMinimumSize(new Dimension(m_Width, bd.height));
			m_ColorPanel.setPreferredSize(new Dimension(m_Width, bd.height));
			m_ColorPanel.setMaximumSize(new Dimension(m_Width, bd.height));
			
			AbstractAction resetAction = new AbstractAction("R") {
				public void actionPerformed(ActionEvent ae) {
					gp.reset();
					gp.repaint();
				}
			};
			
			resetbutton = new JButton(resetAction);
			resetbutton.setToolTipText(ResImg3D.MSG_RESET_COLOR_RANGE_TO_DEFAULT);
			resetbutton.setAlignmentX(Component.LEFT_ALIGNMENT);
			resetbutton.setAlignmentY(Component.TOP_ALIGNMENT);
			
			UsageTrackingTools.register(resetbutton, "ResImg3D.MSG_RESET_COLOR_RANGE_TO_DEFAULT", "Levels3dDlg");

			fitbutton.setAlignmentX(Component.LEFT_ALIGNMENT);
			fitbutton.setAlignmentY(Component.TOP_ALIGNMENT);
		}

		JPanel pctpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		// Both percentage fields start at "0.01". updateValues overwrites them with the share of
		// non-zero samples below low and above high.
		lowpct = new RxTextField(5,5);
		lowpct.setAlignmentY(Component.TOP_ALIGNMENT);
		highpct = new RxTextField(5,5);
		highpct.setAlignmentY(Component.TOP_ALIGNMENT);
		lowpct.setText("0.01");
		lowpct.setHorizontalAlignment(SwingConstants.CENTER);
		highpct.setText("0.01");
		highpct.setHorizontalAlignment(SwingConstants.CENTER);
		pctpanel.add(lowpct);
		JLabel pct1 = new JLabel("%");
		pct1.setAlignmentY(Component.TOP_ALIGNMENT);
		pct1.setVerticalAlignment(SwingConstants.CENTER);
		pctpanel.add(pct1);
		// The fit and reset buttons only exist in pseudo-colour mode, so they are placed only
		// then, on either side of the scale buttons.
		if(docolors) {
			pctpanel.add(Box.createHorizontalGlue());
			pctpanel.add(fitbutton);
		}
		pctpanel.add(Box.createHorizontalGlue());
		pctpanel.add(updown);
		if(docolors) {
			pctpanel.add(Box.createHorizontalGlue());
			pctpanel.add(resetbutton);
		}
		pctpanel.add(Box.createHorizontalGlue());
		JLabel pct2 = new JLabel("%");
		pct2.setAlignmentY(Component.TOP_ALIGNMENT);
		pct2.setVerticalAlignment(SwingConstants.CENTER);
		pctpanel.add(pct2);
		pctpanel.add(highpct);

		add(pctpanel);

		// drag the undecorated dialog by its top value row
		addMouseMotionListener(new MouseMotionAdapter() {
			// The drag origin in screen coordinates and the dialog location at that moment. orig
			// is null whenever the pointer is outside the drag row.
			Point orig = null;
			Point loca = null;
			
			public void mouseMoved(MouseEvent me) {
				// mouseMoved runs before a drag begins, so it fixes where a drag will start.
				// Moving outside the row clears orig, and a drag that begins elsewhere then does
				// nothing.
				if(minmaxpanel.getBounds().contains(me.getPoint())) {
					Point conv = new Point(me.getPoint());
					SwingUtilities.convertPointToScreen(conv, me.getComponent());
					
					orig = conv;
					loca = getLocation();}
				else
					orig = null;
			}
			
			public void mouseDragged(MouseEvent me) {
				Point conv = new Point(me.getPoint());
				SwingUtilities.convertPointToScreen(conv, me.getComponent());
				final Point curp = conv;
				
				if(orig != null) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// The new location is the start location shifted by the pointer's
							// screen movement: start location (100,100), origin (300,50) and
							// pointer (320,70) give (120,120). The result is also stored in
							// m_LocationX/m_LocationY, which the constructor's placement check
							// reads.
							m_LocationX = loca.x - (orig.x - curp.x);
							m_LocationY = loca.y - (orig.y - curp.y);
							setLocation(m_LocationX, m_LocationY);
						}
					});
				}
			}
		});
				
		// The OK/Cancel row is added before pack() so that the packed size includes it.
		addOkCancelPanel();
		
		pack();

		// The image's own gradient points and colours are used when it has them; otherwise the 3D
		// default points and default colours apply. They are saved for cancel, then pushed to the
		// image and the renderer right away.
		if(docolors && m_ImageController.imageAvailable()) {
			m_Points = new Point2D[4];
			m_Colors = new Color[4];
			
			Point2D pointArray[] = m_ImageController.getCImage().getPseudoPoints();
			Color colorArray[] = m_ImageController.getCImage().getPseudoColors();
			
	        if(pointArray == null) {
	        	m_Points = PseudoColors.getDefaultPseudoPointsFor3D();
	        }
	        else
	        	m_Points = pointArray;
	        
	        if(colorArray == null) {
	        	m_Colors = PseudoColors.getDefaultPseudoColors();
	        }
	        else
	        	m_Colors = colorArray;

			saveOldGradientValues();

			updateColorsToRenderer();
		}
		
		// A negative stored X means no position has been recorded yet, so the dialog is centred on
		// the parent. Otherwise it reopens at the last dragged location.
		if(m_LocationX < 0)
			LoginDialog.centerOnComponent(parent, this);
		else
			setLocation(m_LocationX, m_LocationY);
	}
	
	/**
	 * Captures the starting window/level/gamma (and, in colour mode, the threshold and the image's
	 * gradient) as the m_Old* values that onCancel restores. In colour mode it returns without
	 * changes when no cube UI has been registered.
	 */
	public void setInitValues(boolean cols) {
		docolors = cols;
		
		int level;
		int window;
			
		if(!docolors) {
			m_Gamma = m_ImageController.getGammaValue();
			level = m_ImageController.getLevelValue();
			window = m_ImageController.getWindowValue();
		} else {
			if(m_AbstactUI == null)
				return;
				
			m_Threshold = m_AbstactUI.getRendThreshold();
			m_Gamma = m_AbstactUI.getRendGamma();
			level = m_AbstactUI.getRendBrightness();
			window = m_AbstactUI.getRendContrast();
			
			m_OldPoints = m_ImageController.getCImage().getPseudoPoints();
			m_OldColors = m_ImageController.getCImage().getPseudoColors();
		}
	
		// The m_Old* values, including low and high, are taken before the clamping below, so a
		// cancel restores the exact originals.
		m_OldThreshold = (int)m_Threshold;
		m_OldGamma = m_Gamma;
		m_OldLevel = level;
		m_OldWindow = window;
		// Low and high are centred on the level: level 2000 with window 1000 gives 1500..2500.
		// Integer division drops the odd unit, so window 1001 gives the same range.
		m_Low = level - window / 2;
		m_High = level + window / 2;
		m_OldLow = (int)m_Low;
		m_OldHigh = (int)m_High;

		// Clamping keeps low in 0..4094 and high above low and at most 4095. For example, level
		// 100 and window 400 give low -100, which becomes 0, and high 300.
		if(m_Low < 0)
			m_Low = 0;
		if(m_Low > 4094)
			m_Low = 4094;
		if(m_High < m_Low)
			m_High = m_Low + 1;
		if(m_High > 4095)
			m_High = 4095;
	}
	
	/**
	 * Updates colors to colorlookupadapter (renderer)
	 */
	public void updateColorsToRenderer() {
		// The gradient is stored on the current image so that it stays with that image.
		if(m_ImageController.imageAvailable()) {
			m_ImageController.getCImage().setPseudoPoints(m_Points);
			m_ImageController.getCImage().setPseudoColors(m_Colors);
		}
		
		// calculate colorlookup and send to renderer
		if(m_AbstactUI != null) {
			// The renderer gets a lookup table computed from the current points and colours, then
			// is told to redraw.
			Lut.calculatePseudoLUT(m_ColorLookup, m_Points, m_Colors);
			
			m_AbstactUI.m_RendererPanel.setColorLookupTable(m_ColorLookup);
			
			m_AbstactUI.m_RendererPanel.update();
		}
	}

	
	/**
	 * Updates dialog values.
	 */
	public void updateValues() {
		m_LowTF.setText(Integer.toString((int) m_Low));
		m_HighTF.setText(Integer.toString((int) m_High));
		
		String str = String.format(Locale.US, "%.2f", m_Gamma);
		m_GammaTF.setText(str);

		// The low percentage is the share of non-zero samples at or below low. The high percentage
		// is the share above high, computed as 1 minus the cumulative fraction at high.
		str = String.format(Locale.US, "%.2f", m_Cumulative[(int)m_Low] * 100.0);
		lowpct.setText(str);
		str = String.format(Locale.US, "%.2f", (1.0 - m_Cumulative[(int)m_High]) * 100.0);
		highpct.setText(str);

		try {
			// The lookup table is built over the shared m_NewLUTable16 array, so calcLut16 fills
			// that array for the current low, high and gamma.
			LookupTable slt = new ShortLookupTable(0, m_NewLUTable16);

			Lut.calcLut16(slt, true, (int) m_Low, (int) m_High, m_Gamma, 4095);

			for(int i = 0; i < m_NewLUTable16.length; i++) {
				// Masking with 0xffff reads each short as unsigned before it is copied to the plot
				// table. The stored entry is then divided by 16, so 4080 becomes 255.
				m_PlotLUTable[i] = m_NewLUTable16[i] & 0xffff;

				m_NewLUTable16[i] /= 16;
			}

			// Converts back to window/level: low 1500 and high 2500 give window 1000 and level
			// 2000.
			int window = (int) m_High - (int) m_Low;
			int level = (int) m_Low + window / 2;

			// Grey-level mode drives the image controller's lookup table; colour mode drives the
			// renderer UI's gamma, brightness, contrast and threshold, then refreshes its sliders.
			if(!docolors) {
				m_ImageController.setGammaValue(m_Gamma);
				m_ImageController.updateLookupTable(window, level);
				m_ImageController.lookupTableChanged();
			} else {
				m_AbstactUI.setRendGamma(m_Gamma);
				m_AbstactUI.setRendBrightness(level);
				m_AbstactUI.setRendContrast(window);
				m_AbstactUI.setRendThreshold((int) m_Threshold);
				m_AbstactUI.updateRendSliderValues();
			}
			
			double histo[] = new double[256];
			
			if(!docolors) {
				// calculate result histogram
				Object[] dirs = new Object[] { CubeOrientation.DIR_X, CubeOrientation.DIR_Y, CubeOrientation.DIR_Z };

				// Each of the three slice orientations is sampled. Panels that are missing or
				// throw, images that are missing, and buffers that are not int-backed are skipped,
				// and the others add to the same 256 bins.
				for(int j = 0; j < 3; j++) {
					SlicePanel p1 = null;

					try {
						p1 = m_CubeUI.getPanel(dirs[j]);
					} catch(Exception e) {
					}

					if(p1 == null)
						continue;

					BufferedImage b1 = p1.m_Image;

					if(b1 == null)
						continue;

					DataBuffer db = b1.getData().getDataBuffer();

					if(!(db instanceof DataBufferInt))
						continue;

					DataBufferInt dbi = (DataBufferInt)db;
					int[] data = dbi.getData();

					for(int i = 0; i < dbi.getData().length; i++) {
						// The bin is the lowest 8 bits of each packed pixel.
						int off = data[i] & 0xff;

						histo[off]++;
					}
				}

				updateResultHistogram(histo);
			}
		} catch(Exception e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	/**
	 * Updates the gradient values.
	 */
	protected void updateGradient() { }
	
	/**
	 * Updates result histogram in static manner.
	 */
	public static void updateResultHistogram() {
		// Only colour mode with a registered cube UI uses the renderer's histogram. If the
		// renderer returns null, the result is all zeros.
		if(m_AbstactUI == null)
			return;
		
		if(!docolors)
			return;
		
		double histo[] = new double[256];

		int[] reshisto = m_AbstactUI.m_RendererPanel.getResultHistogram();
		
		if(reshisto != null) {
			for(int i = 0; i < 256; i++) {
				histo[i] = (double)reshisto[i];
			}
		}

		updateResultHistogram(histo);

		if(instance != null)
			instance.repaint();
	}

	/**
	 * Normalises into m_ResHisto3d in the range 0..1, taking square roots first when m_Scale is
	 * set. For example, counts 400 and 100 become 20 and 10, which gives 1.0 and 0.5.
	 */
	private static void updateResultHistogram(double histo[]) {
		if(m_Scale) {
			for(int i = 0; i < 256; i++) {
				histo[i] = Math.sqrt(histo[i]);
			}
		}
			
		// The maximum is searched from bin 1 upward, so bin 0 does not set the scale. A larger bin
		// 0 is clamped to 1.0 below.
		double maxval = histo[1];
		double minval = histo[1];

		for(int i = 2; i < 256; i++) {
			if(histo[i] > maxval) {
				maxval = histo[i];
			}
		}

		for(int i = 0; i < 256; i++) {
			float v = ((float) histo[i]) / ((float) maxval);

			if(v > 1.0f)
				v = 1.0f;

			m_ResHisto3d[i] = v;
		}
	}

	/**
	 * Per instance: the first setVisible call pushes the initial values once through updateValues.
	 */
	boolean first = true;
	
	public void setVisible(boolean visible) {
		if(!m_ImageController.imageAvailable())
			return;
				
		if(first) {
			first = false;
			
			updateValues();
		}

		super.setVisible(visible);
	}

	/**
	 * The edits were already applied live by updateValues, so OK only calls the gradient hook
	 * (empty here), releases the source toggle button and disposes.
	 */
	public void onOK() {
		updateGradient();

		if(m_Source != null)
			m_Source.setSelected(false);
		
		dispose();
	}

	public void onCancel() {
		// Restores the saved gradient. The gradient panel is repainted directly, and the colours
		// are pushed to the renderer, only when the panel exists and can supply a graphics
		// context.
		if(docolors) {
			setOldGradientValuesBack();
			
			updateGradient();
						
			if(gp == null)
				;
			else if(gp.getGraphics() == null)
				;
			else {
				gp.paint(gp.getGraphics());
				
				updateColorsToRenderer();
			}
		}
		
		if(m_Source != null)
			m_Source.setSelected(false);
		
		dispose();

		// After disposing, the settings captured by setInitValues are restored, either to the
		// image controller or to the renderer UI, matching the mode the dialog edited.
		if(!docolors) {
			if(m_ImageController.imageAvailable()) {
				m_ImageController.setGammaValue(m_OldGamma);
				m_ImageController.updateLookupTable(m_OldLow, m_OldHigh, m_OldGamma);
				m_ImageController.lookupTableChanged();
			}
		} else {
			if(m_AbstactUI != null) {
				m_AbstactUI.setRendGamma(m_OldGamma);
				m_AbstactUI.setRendBrightness(m_OldLevel);
				m_AbstactUI.setRendContrast(m_OldWindow);
				m_AbstactUI.setRendThreshold(m_OldThreshold);
				m_AbstactUI.updateRendSliderValues();
			}
		}
	}

	/**
	 * Applies the preset whose menu item fired the event. If several items match, the last index
	 * wins; if none matches, preset 0 is used. The points are reset to the 2D defaults and the
	 * result is pushed to the renderer.
	 */
	public class MenuItemListener extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			int set = 0;
			
			JMenuItem item = (JMenuItem)e.getSource();

			for(int i = 0; i < m_Sets; i++) {
				if(m_MenuItems[i].equals(item))
					set = i;
			}
			
			m_Colors = PseudoColors.getDefaultPseudoColors(set);
			m_Points =  PseudoColors.getDefaultPseudoPointsFor2D();
			
			gp.repaint();
			
			updateColorsToRenderer();
		}
	}
}
