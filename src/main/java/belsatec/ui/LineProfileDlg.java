/*
 * Shows a line profile of an image in a small undecorated panel. init copies the image and treats
 * a 16-bit image that peaks at 4095 or less as 12-bit. It then reads the first width samples into
 * m_PlotLUTable and builds the plot, the axis labels, a Relative values box and a collapsible
 * min/average/max/std-dev grid. updateValues turns the samples into 0..1 heights in m_ResultHisto
 * and repaints the plot. The window has no title bar, so it is moved by dragging over the axis
 * label row, and OK and Cancel both report a rejection and close.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import belsatec.res.ResBase;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import sellemex.tools.ImageStatistics;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;

public class LineProfileDlg extends LevelsDlg {
	
	LevelsDlg.HistoPanel	m_HistoPanel;
	protected JCheckBox 	m_RelativeChkBox;
	protected JPanel		m_StatPanel;
	
	public LineProfileDlg(	Frame owner, Component source, IAdjustListener adjust_listener, BufferedImage orig_image, ImageView view, CAnnotation roi, boolean show_colors) {
		super(owner, source, adjust_listener, orig_image, view, roi, show_colors);
	}
	
	protected void init() {
		m_Is2D			= true;
		m_Width 		= 256;							// length of HISTOGRAM
		m_Height		= 90;							// height
		
		// Starts from the view image's bit depth; for 16-bit data this can drop to 12 below, which
		// changes m_MaxGray and so the scale of every absolute-mode height.
		m_nBitsPerPixel = m_ImageView.getViewImage().getBitsPerPixel();
		
		// create BufferedImage to hold image to process
		m_ProcessedImage = ImageTools.createCompatibleImage(m_OrigImage);
		
		// just for calculating statistic so really use full bit rage of imadge
		ImageTools.copyImageData(m_OrigImage, m_ProcessedImage, m_nBitsPerPixel);
		
		short image_data[] = null;
		
		if (m_nBitsPerPixel == 16) {
			image_data = ImageTools.getContiguousArray16(m_OrigImage);
			int[] MinMax = ImageStatistics.getMinMax16(image_data);
			// A 16-bit image whose largest sample is at most 4095 counts as 12-bit, so m_MaxGray
			// becomes 4096 instead of 65536. Example: max 3000 gives 12 bits; max 5000 keeps 16.
			if (MinMax[1] <= 4095)
				m_nBitsPerPixel = 12;
		}
		
			calculateStatistics(m_OrigImage, image_data);

		// Two to the bit depth: 256 for 8-bit, 4096 for 12-bit, 65536 for 16-bit; m_High below is
		// one less, the largest possible sample.
		m_MaxGray = (int) Math.pow(2, m_nBitsPerPixel);

		AllocateArrays(m_MaxGray);

		// remove all decorations
		setUndecorated(true);

		int width;

        width	= m_OrigImage.getWidth();
                
        // One slot per image column, sized by the image width rather than by m_Width:
        // m_PlotLUTable holds raw samples and m_ResultHisto their 0..1 heights.
        m_PlotLUTable   = new int[width];
        m_ResultHisto   = new float[width];
				
		// Baseline copies of the inherited levels settings; m_Low and m_High span the full range,
		// e.g. 0..4095 for 12-bit data.
		m_OldThreshold	= (int) m_Threshold;
		m_OldGamma		= m_Gamma;
		
		m_Low			= 0;
		m_High			= m_MaxGray-1;
		
        m_OldLow		= (int) m_Low;
        m_OldHigh		= (int) m_High;
		
		// create container for HorizHistoPanel (2 pixels for borders)
		final JPanel hg = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		// Two extra pixels leave room for the one-pixel black border on each side of the
		// m_Width-wide plot.
		hg.setPreferredSize(new Dimension(m_Width + 2, m_Height));
		hg.setBackground(Color.WHITE);
		hg.setBorder(BorderFactory.createLineBorder(Color.BLACK,1));
		
		getRootPane().setBorder(BorderFactory.createLineBorder(Color.BLACK,1));
		
		//#########################################
		// prepare Histogram 
	    //#########################################
		m_BufImgHisto = m_OrigImage;

		// clear the histogram
	    for (int i = 0; i < m_MaxGray; i++) {
	    	m_Histo[i] = 0;	    	
		}
	    
    	m_PlotLUTable[0]  = 0;
    	m_LinearLUTable[0] = 0;
    	
    	// pick out the profile pixels from the image
    	if (m_nBitsPerPixel == 8) {
    	
    		// Only 8-bit images are read as bytes; 12-bit and 16-bit both take the short branch.
    		// The masks turn Java's signed byte and short into unsigned samples, e.g. byte -1
    		// becomes 255.
    		byte[] data = ImageTools.getContiguousArray8(m_BufImgHisto);
    		
    		for (int i = 0; i < width; i++) {
	    		m_PlotLUTable[i] = data[i]&0xff;
    		}  		
    	} else {
    		
    		short[] data = ImageTools.getContiguousArray16(m_BufImgHisto);
    		
    		for (int i = 0; i < width; i++) {
    			m_PlotLUTable[i] = data[i]&0xffff;
    		}
    	}
	    
		m_ExtraPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_HistoPanel = new HistoPanel(m_LogHisto, false);
		hg.add(m_HistoPanel);
		
		// create linear JLabels 0 --- value of Histogram --- max
		JPanel inner = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		inner.add(hg);
		
		JPanel minmaxpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		minmaxpanel.add(new JLabel("0"));
		minmaxpanel.add(Box.createHorizontalGlue());
		minmaxpanel.add(new JLabel("Input Values"));
		minmaxpanel.add(Box.createHorizontalGlue());
		minmaxpanel.add(new JLabel(String.valueOf(width - 1)));
		add(minmaxpanel);
		
		m_ColorPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
				
		add(inner);
		
		JPanel chkboxpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		m_LinearChkBox = new JCheckBox("Linear scale");
		m_LinearChkBox.setSelected(true);
		m_OverlayChkBox = new JCheckBox("Overlay profile");
		m_RelativeChkBox = new JCheckBox("Relative values");
	    
	    AbstractAction chkBoxAct = new AbstractAction() {
	    	public void actionPerformed(ActionEvent ae) {
				updateValues();
				m_HistoPanel.updateGraphics();
			}
		};
	    
	    m_LinearChkBox.addActionListener(chkBoxAct);
	    m_OverlayChkBox.addActionListener(chkBoxAct);
	    m_RelativeChkBox.addActionListener(chkBoxAct);
	    

		JLabel minLabelStr 		= new JLabel(ResBase.L_MIN);
		JLabel maxLabelStr 		= new JLabel(ResBase.L_MAX);
		JLabel avgLabelStr 		= new JLabel(ResBase.L_AVERAGE);
		JLabel stddevLabelStr 	= new JLabel(ResBase.L_STD_DEV);
		JLabel minLabel 		= new JLabel(String.valueOf(m_Min));
		JLabel maxLabel 		= new JLabel(String.valueOf(m_Max));
		// ROUND_UP rounds away from zero at two decimals, so an average of 12.341 shows as 12.35.
		JLabel avgLabel 		= new JLabel(String.valueOf(new BigDecimal(m_Average).setScale(2, BigDecimal.ROUND_UP).doubleValue()));
		JLabel stddevLabel 		= new JLabel(String.valueOf(new BigDecimal(m_StdDev).setScale(2, BigDecimal.ROUND_UP).doubleValue()));	
		
		// 2 rows by 4 columns, filled row by row: min and average on the first row, max and
		// standard deviation on the second, each label followed by its value.
		GridLayout gl= new GridLayout(2,4, 10, 5);
		m_StatPanel = new JPanel(gl);
		m_StatPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		m_StatPanel.setAlignmentX(0.0F);
		m_StatPanel.setAlignmentY(0.0F);
		
		// add components
		m_StatPanel.add(minLabelStr);
		m_StatPanel.add(minLabel);
		m_StatPanel.add(avgLabelStr);
		m_StatPanel.add(avgLabel);
		m_StatPanel.add(maxLabelStr);
		m_StatPanel.add(maxLabel);
		m_StatPanel.add(stddevLabelStr);
		m_StatPanel.add(stddevLabel);

		minLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		maxLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		avgLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		stddevLabel.setHorizontalAlignment(SwingConstants.RIGHT);
				
		// add buttons
		chkboxpanel.add(m_ExpandButton);
		chkboxpanel.add(Box.createRigidArea(new Dimension(4, 0)));
		chkboxpanel.add(m_RelativeChkBox);
		chkboxpanel.add(Box.createHorizontalGlue());
		
		m_ExtraPanel.add(chkboxpanel);
		m_ExtraPanel.add(m_StatPanel);
		
		// initially panel is hidden
		m_StatPanel.setVisible(false);
		
		// add to main panel
		add(m_ExtraPanel);

		
		
		// Toggles the statistics grid and swaps the expand/collapse icons; pack then resizes the
		// dialog to the grid's new visibility.
		AbstractAction aa = new AbstractAction() {

			public void actionPerformed(ActionEvent e) {

				if (m_StatPanel.isVisible()) {
					
					m_StatPanel.setVisible(false);
					m_ExpandButton.setIcon(m_ExpandDown);
					m_ExpandButton.setRolloverIcon(m_ExpandDownH);
					m_ExpandButton.setToolTipText("");
					
					pack();
					
				} else {
					
					m_StatPanel.setVisible(true);
					m_ExpandButton.setIcon(m_CollapseUp);
					m_ExpandButton.setRolloverIcon(m_CollapseUpH);
					m_ExpandButton.setToolTipText("");
					
					pack();
				}
			}
		}; 

		m_ExpandButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		m_ExpandButton.addActionListener(aa);
		m_ExpandButton.setIcon(m_ExpandDown);
		m_ExpandButton.setRolloverIcon(m_ExpandDownH);
		m_ExpandButton.setPreferredSize( new Dimension(m_ExpandDownH.getImage().getWidth(null), m_ExpandDownH.getImage().getHeight(null)));	
		
		// mouseMoved arms a drag only while the pointer is over the axis label row, storing the
		// pointer's screen position and the window location; moving elsewhere clears orig, so
		// drags that start there do nothing.
		addMouseMotionListener(new MouseMotionAdapter() {
			
			int nLocX= 0;
			int nLocY= 0;
			Point orig = null;
			Point loca = null;

			public void mouseMoved(MouseEvent me) {
				if (minmaxpanel.getBounds().contains(me.getPoint())) {
					Point conv = new Point(me.getPoint());
					SwingUtilities.convertPointToScreen(conv, me.getComponent());
					orig = conv;
					loca = getLocation();
				} else {
					orig = null;
				}
			}
			
			// The new location is the stored window location shifted by the pointer's screen
			// travel. Example: window at (400,300), press at (500,320), pointer now at (530,310)
			// gives (430,290).
			public void mouseDragged(MouseEvent me) {
				
				Point conv = new Point(me.getPoint());
            	SwingUtilities.convertPointToScreen(conv, me.getComponent());
				final Point curp = conv;
				if (orig != null) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							nLocX = loca.x - (orig.x -curp.x);
							nLocY = loca.y - (orig.y -curp.y);
							setLocation(nLocX, nLocY);
						}
					});
				}
			}
		});
		
		updateValues();
		pack();
		
		// A negative stored X means no remembered position, so the dialog is centered on its
		// owner; otherwise it reopens where it last was.
		if(m_LocationX <0)
			UITools.centerOnComponent(m_Owner, this);
		else 
			setLocation(m_LocationX, m_LocationY);

	}
	
	

	/**
	 * Relative mode divides by the profile's own span: samples 100..300 give min 100 and range
	 * 200, so 200 maps to 0.5. Absolute mode divides by m_MaxGray, so 2048 in 12-bit data maps to
	 * 0.5. Math.min caps every height at 1.
	 */
	public void updateValues() {
		int max = 1;
		int min = m_MaxGray;
		
		if (m_RelativeChkBox.isSelected()) {
		
			for (int i = 0; i < m_PlotLUTable.length; i++) {
				if (m_PlotLUTable[i] < min) {
					min = m_PlotLUTable[i];
				}
				if (m_PlotLUTable[i] > max) {
					max = m_PlotLUTable[i];
				}
			}
			
			max -= min;
			
		} else {
			min = 0;
			max = m_MaxGray;
		}
		
		for (int i = 0; i < m_PlotLUTable.length; i++) {
			m_ResultHisto[i] = Math.min(1.0f, ((m_PlotLUTable[i] - min) / (float) max));
		}
		

		m_HistoPanel.repaint();
	}
	
	public void setVisible(boolean visible) {
		first = false;	
		super.setVisible(visible);	
	}
	
	/**
	 * Like onCancel, tells the listener the adjustment was rejected, since nothing here changes
	 * the image, and then disposes.
	 */
	public void onOK() {
		
		if(m_AdjustListener != null)
			m_AdjustListener.adjustmentRejected();	
			
		dispose();
		
	}

	public void onCancel() {
		
		if(m_AdjustListener != null)
			m_AdjustListener.adjustmentRejected();	
		dispose();
	}

}
