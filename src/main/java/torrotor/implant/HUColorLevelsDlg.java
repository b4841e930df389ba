/*
 * A floating, undecorated levels dialog for 3D volume data. The constructor reads gamma, level and
 * window from the ImageController and turns them into a clamped low/high input range. It builds a
 * 4096-bin histogram of every slice, plus square-root and cumulative forms, then lays out a
 * histogram panel with scale buttons and value fields. When docolors is set, it also adds a
 * gradient panel with fit and reset buttons. Pseudo-color points and colors come from HUDlg or
 * PseudoColors defaults and are pushed back through updateColorsToRenderer. onOK and onCancel both
 * deselect the source button, dispose and clear instance; cancel first restores the saved
 * gradient.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.awt.image.LookupTable;
import java.awt.image.ShortLookupTable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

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

public class HUColorLevelsDlg extends LevelsDlg {

    private ImageController m_ImageController;
    private HUDlg m_HUDlg;
    private AbstractButton m_Source;
    
    /**
     * Targets of the reset action, paired index by index with m_DefaultColors; the action assigns
     * these arrays to m_Points and m_Colors by reference.
     */
    private Point2D m_DefaultPoints[] = {
	new Point2D.Double(0.25, 10.0),
	new Point2D.Double(0.56, 10.0),
	new Point2D.Double(0.69, 10.0),
	new Point2D.Double(0.90, 10.0)
    };

    private Color[] m_DefaultColors = {
	Color.BLACK,
	Color.RED,
	Color.ORANGE,
	Color.YELLOW,
    };

    public HUColorLevelsDlg(Frame f, ImageController imageController, HUDlg hudlg, AbstractButton source){
	super(f, ResImg3D.L_ADJUST_LEVELS, null);
	m_ImageController = imageController;

	setUndecorated(true);
	docolors = true;

	// Without an image the constructor stops here, leaving m_HUDlg, m_Source and the UI unset;
	// setVisible checks the same condition and returns before showing.
	if (!m_ImageController.imageAvailable()){
	    return;
        }

	m_HUDlg = hudlg;
	m_Source = source;
	m_Gamma = m_ImageController.getGammaValue();
	int level = m_ImageController.getLevelValue();
	int window = m_ImageController.getWindowValue();
	
	m_OldThreshold = (int)m_Threshold;
	m_OldGamma = m_Gamma;
	m_OldLevel = level;
	m_OldWindow = window;
	// Converts level/window to a range, e.g. level 1000 and window 400 give 800..1200. The clamps
	// keep low within 0..4094 and high at least low+1 and at most 4095, so level 5000 with window
	// 0 ends as 4094..4095.
	m_Low = level - window / 2;
	m_High = level + window / 2;
	if (m_Low < 0) m_Low = 0;
	if (m_Low > 4094) m_Low = 4094;
	if (m_High < m_Low) m_High = m_Low + 1;
	if (m_High > 4095) m_High = 4095;
	
	m_OldLow = (int)m_Low;
	m_OldHigh = (int)m_High;

	if (!docolors) m_ImageController.getLookupTable();
	JPanel hg = PanelFactory.createEmptyPanel(0);
	hg.setPreferredSize(new Dimension(m_Width + 2, m_Height));
	hg.setBackground(Color.WHITE);
	hg.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
	getRootPane().setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
	short[][] cdata = m_ImageController.getData();
	int sliceCount = cdata.length;
	int datasize = 0;
	// The histogram is rebuilt from zero on each construction.
	for (int i = 0; i < 4096; i++) m_Histo[i] = 0;
	int curid = m_ImageController.getCImage().getImageID();

	// histogram of the volume data, values clamped to the histogram range
	for (int i=sliceCount;--i>=0;) {
	    datasize += cdata[i].length;
	    for (int j=cdata[i].length;--j>=0;){
		// Negative samples count in bin 0 and samples above 4095 in the last bin, while datasize
		// counts every sample.
		int d = (int)cdata[i][j];
		if (d < 0) d = 0;
		if (d > m_Histo.length - 1) d = m_Histo.length - 1;
		++m_Histo[d];
            }
        }

	// An image ID of 0 leaves m_LastImageID as it was.
	if (curid != 0){
	    m_LastImageID = curid;
        }
	
	// m_PlotLUTable starts as the identity map; m_LogHisto holds the square root of each count,
	// which flattens tall peaks for plotting. Bin 0 of m_LogHisto is not written here.
	m_PlotLUTable[0] = 0;
        for (int bin=1; bin<4096; bin++) {
            m_PlotLUTable[bin] = bin;
            double histoval = m_Histo[bin];
            if (histoval>0) {
                m_LogHisto[bin] = Math.sqrt(m_Histo[bin]);
            } else m_LogHisto[bin] = 0.0;
	}

	maxhisto = 1;
	minhisto = 1;
	maxhistoval = m_Histo[1];
	minhistoval = m_Histo[1];
	// Bin 0 is left out of the total, so m_Cumulative[bin] is the fraction of nonzero samples at
	// or below bin and reaches 1.0 at 4095. With 1000 samples, 200 of them in bin 0, each count is
	// divided by 800. If every sample lands in bin 0, the divisor is zero and the cumulative
	// values become NaN.
	double nonZeroTotal = datasize-m_Histo[0];
	double cur = 0, ave=0.0;
	for (int bin = 1;bin<4096; bin++){
	    double histoval = m_Histo[bin];
	    ave += histoval;
	    cur+=histoval/nonZeroTotal;
	    m_Cumulative[bin] = cur;
	    // Min and max both start from bin 1, and a bin can update only one of them per pass.
	    if (histoval < minhistoval) {
		minhistoval = histoval;
		minhisto = bin;
	    } else if (histoval > maxhistoval) {
		maxhistoval = histoval;
		maxhisto = bin;
	    }
	}
	ave /= nonZeroTotal;
	// Square root of the peak count, on the same scale as m_LogHisto.
	maxlogval = Math.sqrt(maxhistoval);
	ArrayList<Integer> binOrder = new ArrayList<>();
	for (int bin=1;bin<4096;bin++){
	    binOrder.add(new Integer(bin));
	}

	// Orders bins from most to least populated; the comparator casts the difference of the two
	// counts to int.
	Collections.sort(binOrder, new Comparator(){

	    public int compare(Object o1, Object o2) {
		Integer bin1 =(Integer) o1;
		Integer bin2 =(Integer) o2;
		return (int)(m_Histo[bin2]-m_Histo[bin1]);
	    }
	    
	});

	final HistoPanel histoPanel = new HistoPanel(m_LogHisto, false);
		
	hg.add(histoPanel);
	JPanel inner = PanelFactory.createEmptyPanel(0);
	inner.add(hg);
	JPanel updown = PanelFactory.createEmptyPanel(0);
		
	// The label shows the plot scale and is reset by each of the three scale actions below.
	final JLabel scalelabel = new JLabel(""+histoPanel.getScale());
		
	AbstractAction upact = new AbstractAction("\u2191") {
		@Override
		public void actionPerformed(ActionEvent ae) {
		    histoPanel.scaleUp();
		    scalelabel.setText(""+histoPanel.getScale());
		}
	};
		
	AbstractAction onetooneact = new AbstractAction("1:1") {
		@Override
		public void actionPerformed(ActionEvent ae) {
		    histoPanel.setScale(1);
		     scalelabel.setText(""+histoPanel.getScale());
		}
	};
		
	AbstractAction downact = new AbstractAction("\u2193") {
		@Override		
		public void actionPerformed(ActionEvent ae) {
		    histoPanel.scaleDown();
		    scalelabel.setText(""+histoPanel.getScale());
		}
	};
        
		
	JButton upbutton = new JButton(upact);
	upbutton.setAlignmentY(0.0f);

	upbutton.setFont(new Font("Sans Serif", Font.PLAIN,RomexisLookAndFeel.getFontSize()));
	updown.add(upbutton);
	updown.add(Box.createHorizontalStrut(4));
	UsageTrackingTools.register(upbutton, "Arrow up","HUColorLevelsDlg");
	JButton onebutton = new JButton(onetooneact);
	onebutton.setAlignmentY(0.0f);
	updown.add(onebutton);
	updown.add(Box.createHorizontalStrut(4));
	UsageTrackingTools.register(onebutton, "1:1","HUColorLevelsDlg");
	JButton downbutton = new JButton(downact);
	downbutton.setAlignmentY(0.0f);
	updown.add(downbutton);

	downbutton.setFont(new Font("Sans Serif", Font.PLAIN,RomexisLookAndFeel.getFontSize()));
	UsageTrackingTools.register(downbutton, "Arrow down","HUColorLevelsDlg");
		
	JPanel minmaxpanel = PanelFactory.createEmptyPanel(0);
	// The end labels differ by 4095, matching bins 0..4095 shown shifted by -1000.
	minmaxpanel.add(new JLabel("-1000"));
	minmaxpanel.add(Box.createHorizontalGlue());
	minmaxpanel.add(new JLabel(ResImg3D.L_INPUT_VALUES));
	minmaxpanel.add(Box.createHorizontalGlue());
	minmaxpanel.add(new JLabel("3095"));
	add(minmaxpanel);

	m_ColorPanel = PanelFactory.createEmptyPanel(0);
	if (docolors) add(m_ColorPanel);
	add(inner);

	JPanel valpanel = PanelFactory.createEmptyPanel(0);
	// These starting texts are replaced by updateValues when the dialog is first shown.
	m_LowTF = new RxTextField(4, 4);
	m_LowTF.setText("0");
	m_LowTF.setHorizontalAlignment(JTextField.CENTER);
	m_GammaTF = new RxTextField(4, 5);
	m_GammaTF.setText("1.0");
	m_GammaTF.setHorizontalAlignment(JTextField.CENTER);
	m_HighTF = new RxTextField(4, 4);
	m_HighTF.setText("4095");
	m_HighTF.setHorizontalAlignment(JTextField.CENTER);
	valpanel.add(m_LowTF);
	valpanel.add(Box.createHorizontalGlue());
	valpanel.add(m_GammaLabel);
	valpanel.add(m_GammaTF);
	valpanel.add(Box.createRigidArea(new Dimension(m_GammaIcon.getImage().getWidth(null), 0)));
	valpanel.add(Box.createHorizontalGlue());
	valpanel.add(m_HighTF);


		
	final EMFit pvem;
	
	if (docolors) {
	    // Bin 0 is zeroed only while EMFit is constructed, so the fit does not see the zero-valued
	    // samples; the count is restored right after.
	    double zero = m_Histo[0];
	    m_Histo[0] = 0;
	    pvem = new EMFit(m_Histo, histoPanel, m_Width, m_Height, 4095);
	    m_Histo[0] = zero;
			
			
	    AbstractAction fitaction = new AbstractAction("F") {
		    public void actionPerformed(ActionEvent ae) {
			pvem.StartEM();
		    }
		};
	    gp = new GradientPanel(f);
	    gp.setLayout(new BoxLayout(gp, BoxLayout.X_AXIS));
	    fitbutton = new JButton(fitaction);
	    fitbutton.setAlignmentX(0.0f);
	    fitbutton.setAlignmentY(0.0f);
	    fitbutton.setToolTipText(ResImg3D.MSG_FIT_COLOR_RANGE_TO_DATA);
	    Dimension bd = fitbutton.getPreferredSize();
	    // The gradient panel is narrowed by half the button height, and createGradientMenu gets
	    // that half height and the full height.
	    gp.setMinimumSize(new Dimension(m_Width-bd.height/2,bd.height));
	    gp.setPreferredSize(new Dimension(m_Width-bd.height/2,bd.height));
	    gp.setMaximumSize(new Dimension(m_Width-bd.height/2,bd.height));
	    createGradientMenu(bd.height/2,bd.height);
	    UsageTrackingTools.register(fitbutton, "ResImg3D.MSG_FIT_COLOR_RANGE_TO_DATA","HUColorLevelsDlg");
	    gp.setAlignmentY(0.0f);
	    m_GradientButton.setAlignmentY(0.0f);
	    m_GradientButton.setAlignmentX(0.0f);
	    m_ColorPanel.add(gp);
	    m_ColorPanel.add(m_GradientButton);
	    m_ColorPanel.setMinimumSize(new Dimension(m_Width,bd.height));
	    
	    m_ColorPanel.setPreferredSize(new Dimension(m_Width,bd.height));
	    m_ColorPanel.setMaximumSize(new Dimension(m_Width,bd.height));
	    
	    
	    AbstractAction resetAction = new AbstractAction("R") {

		    public void actionPerformed(ActionEvent ae) {
			// Reset swaps in the default arrays, pushes them to HUDlg, then repaints the gradient.
			m_Points = m_DefaultPoints;
			m_Colors = m_DefaultColors;
			updateColorsToRenderer();
			gp.repaint();
		    }
		};
	    
	    resetbutton = new JButton(resetAction);
	    resetbutton.setToolTipText(ResImg3D.MSG_RESET_COLOR_RANGE_TO_DEFAULT);
	    resetbutton.setAlignmentX(0.0f);
	    resetbutton.setAlignmentY(0.0f);

	    fitbutton.setAlignmentX(0.0f);
	    fitbutton.setAlignmentY(0.0f);
	    UsageTrackingTools.register(resetbutton, "ResImg3D.MSG_RESET_COLOR_RANGE_TO_DEFAULT","HUColorLevelsDlg");
	}
	JPanel pctpanel = PanelFactory.createEmptyPanel(0);
	lowpct = new RxTextField(5, 5);
	lowpct.setAlignmentY(0.0f);
	highpct = new RxTextField(5, 5);
	highpct.setAlignmentY(0.0f);
	lowpct.setText("0.01");
	lowpct.setHorizontalAlignment(JTextField.CENTER);
	highpct.setText("0.01");
	highpct.setHorizontalAlignment(JTextField.CENTER);
		
	final JLabel pct1 = new JLabel("%");
	pct1.setAlignmentY(0.0f);
	pct1.setVerticalAlignment(JLabel.CENTER);
	if (docolors) {
	    pctpanel.add(Box.createHorizontalGlue());
	}
	pctpanel.add(Box.createHorizontalGlue());
	pctpanel.add(updown);
	if (docolors) {
	    pctpanel.add(Box.createHorizontalGlue());
	}
	pctpanel.add(Box.createHorizontalGlue());
		
	JLabel pct2 = new JLabel("%");
	pct2.setAlignmentY(0.0f);
	pct2.setVerticalAlignment(JLabel.CENTER);
		

	add(pctpanel);

	addOkCancelPanel();

	pack();

	// HUDlg's arrays are used when present, each falling back to the PseudoColors defaults on
	// null.
	if (docolors && m_ImageController.imageAvailable()){

	    m_Points = new Point2D[4];
	    m_Colors = new Color[4];

	    Point2D pointArray[] = m_HUDlg.getPseudoPoints();
	    Color colorArray[] = m_HUDlg.getPseudoColors();
	    if (pointArray == null){
		m_Points = PseudoColors.getDefaultPseudoPointsFor3D();
	    }else {
		m_Points = pointArray;
	    }

	    if (colorArray == null){
		m_Colors = PseudoColors.getDefaultPseudoColors();
	    }else {
		m_Colors = colorArray;
	    }
	    
	    // The current gradient is saved before the first push, so onCancel can restore it.
	    saveOldGradientValues();
	    updateColorsToRenderer();
	}

	// A negative stored X means no saved position, so the dialog is centered on the owner frame.
	if (m_LocationX < 0){

	    LoginDialog.centerOnComponent(f, this);

	} else {

	    setLocation(m_LocationX, m_LocationY);
	}
    }

    @Override
    public void updateColorsToRenderer(){
	m_HUDlg.updatePseudoParameters(m_Points, m_Colors, true);
    }

    @Override
    public void updateValues (){
	// Fields are refilled from m_Low, m_High and m_Gamma, with Locale.US keeping a dot as the
	// decimal separator.
	m_LowTF.setText(Integer.toString((int)m_Low));
	m_HighTF.setText(Integer.toString((int)m_High));
	
	String str = String.format(Locale.US, "%.2f", m_Gamma);
	m_GammaTF.setText(str);
	
	// Low percent is the share of nonzero samples at or below m_Low; high percent is the share
	// above m_High. A cumulative value of 0.25 prints as 25.00.
	str = String.format(Locale.US, "%.2f", m_Cumulative[(int)m_Low]*100.0);
	
	lowpct.setText(str);
	str = String.format(Locale.US, "%.2f", (1.0-m_Cumulative[(int)m_High])*100.0);
	
	highpct.setText(str);
	try {	
	    // calcLut16 fills m_NewLUTable16 through the ShortLookupTable wrapper. Each entry is
	    // copied unsigned into the plot table, then divided by 16 for the 8-bit table, so 4095
	    // becomes 255.
	    LookupTable slt = new ShortLookupTable(0, m_NewLUTable16);
	    Lut.calcLut16(slt, true, (int)m_Low, (int)m_High, m_Gamma, 4095);
	    for (int i=0; i<m_NewLUTable16.length; i++) {
		m_PlotLUTable[i] = m_NewLUTable16[i]&0xffff;
		m_NewLUTable16[i] = (short)((m_NewLUTable16[i]&0xffff)/16);
	    }
	    int window = (int)m_High-(int)m_Low;
	    int level = (int)m_Low+window/2;
	    double[] ds = new double[256];
	}catch(Exception e){
	    RxLogWriter.LOG.catching(e);
	}

    }

    protected void updateGradient(){


    }
	
    public static void updateResultHistogram(){
    }

    /**
     * Optionally takes square roots, then scales bins 0..255 by the largest value among bins
     * 1..255 into m_ResHisto3d. Bin 0 can exceed that maximum, so results are capped at 1. With a
     * maximum of 400, a bin of 100 becomes 0.25.
     */
    private static void updateResultHistogram(double[] m_ResHisto) {
	if (m_Scale){
	    for (int i=0; i<256; i++) {
		m_ResHisto[i] = Math.sqrt(m_ResHisto[i]);
	    }
	}
	double maxval, minval;
	maxval = m_ResHisto[1]; minval = m_ResHisto[1];
	for (int i=2; i<256; i++) {
	    if (m_ResHisto[i]>maxval)
		maxval = m_ResHisto[i];
	}
	for (int k=0; k<256; k++) {
	    float mval = (float)m_ResHisto[k]/(float)maxval;
	    
	    if (mval>1f) mval = 1;
	    m_ResHisto3d[k] = mval;
	}
    }
	
    /**
     * True until the first setVisible call that finds an image.
     */
    boolean first = true;

	
    @Override
    public void setVisible(boolean arg0) {
	if (!m_ImageController.imageAvailable()) return;
	// Fields are filled only on the first show, so values edited later are not overwritten by
	// reopening.
	if (first){
	    first = false;
	    updateValues();
        }
	super.setVisible(arg0);

    }

    @Override
    public void onOK(){
	// OK keeps the colors already pushed to HUDlg; nothing is restored.
	m_Source.setSelected(false);
	dispose();
	instance = null;
    }

    @Override
    public void onCancel(){
	// Cancel restores the saved gradient, but repaints and pushes the restored colors to HUDlg
	// only when the gradient panel has a Graphics context.
	if (docolors) {
	    setOldGradientValuesBack();
		
	    updateGradient();
	    if (gp != null){
		if (gp.getGraphics() != null){
		    gp.paint(gp.getGraphics());
                    
	            updateColorsToRenderer();
                }
            }
	    
	}
		
	dispose();
	m_Source.setSelected(false);
	instance = null;
    }

}
