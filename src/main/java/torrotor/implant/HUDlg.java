/*
 * Samples HU values in a cylinder around the current implant or segmented tooth and shows them in
 * six linked panels plus four summary labels. The dialog listens to the plan through
 * ActionController, and modelChangePerformed picks the current model. When the dialog is visible,
 * setValues derives pixel geometry from the model's first two control points, places three
 * CubeOrientation objects along that axis, builds the ring samples and runs calculateStatistics.
 * The panels call back into the dialog for colours, thicknesses, pseudo-colour points and 2D
 * projections of the implant and nerves. The inside and outside sliders rerun the statistics, and
 * Next and Previous step through implants and teeth through the controller.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.ColorChooserDlg;
import belsatec.ui.IColorReceiver;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.Spline2D;
import torrotor.panoramic.SplineModel;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;

import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;

/**
 * Acts as the model-change listener that keeps m_CurrentModel in step with the plan, and as the
 * colour receiver for ColorChooserDlg, which hands picks back through setColor.
 */
public class HUDlg extends RxDialog implements ModelChangeListener,IColorReceiver {
    
    /**
     * Millimetres per voxel. Every thickness and radius below is kept in pixels by dividing
     * millimetres by this value, and setValues replaces it with the image controller's value.
     */
    private double                 m_PixelSize = 0.16;
    JSlider                        m_UpperSlider = new JSlider();
    JSlider                        m_LowerSlider = new JSlider();

	/**
	 * Implant or segmented tooth being measured, or null when the plan has neither selected. The
	 * geometry and statistics methods read it without a null check, so they need a model set
	 * first.
	 */
	protected OverlayModel m_CurrentModel;
    /**
     * There are three separate orientations: slice for the sectional and ring panels, axial for
     * the axial panels, and implant for the model's own axis in slice-rotated space.
     * rotateSections turns slice and implant but leaves axial alone.
     */
    private CubeOrientation        m_SliceOrientation;
    private CubeOrientation        m_AxialOrientation;
    private CubeOrientation        m_ImplantOrientation;
    private Frame                  m_DialogOwner;
    private ActionController       m_Controller;
    private ImageController        m_ImageController;
    private HUSectionalPanel       m_CrossPanelA;
    private HUSectionalPanel       m_CrossPanelB;
    private HUAxialPanel           m_AxialPanel;
    private HURingPanel            m_RingPanel;
    private HUSectionalGraphPanel  m_CrossGraphPanel;
    private HUAxialGraphPanel      m_AxialGraphPanel;
    /**
     * Current in-plane rotation frame of the sections. setValues resets it to the unit axes and
     * rotateSections turns it about m_RotZ; the axial panel draws its cross from it.
     */
    private RxVector3              m_RotX;
    private RxVector3              m_RotY;
    private RxVector3              m_RotZ;
    /**
     * Control points and colours of the density colour map, paired by index. The constructor fills
     * four of each, and updatePseudoParameters replaces both arrays.
     */
    private Point2D                m_PseudoPnts[] = new Point2D.Double[4];
    private Color                  m_PseudoColors[] = new Color[4];
    private JLabel                 m_MeanInValLabel;
    private JLabel                 m_StdInValLabel;
    private JLabel                 m_MeanOutValLabel;
    private JLabel                 m_StdOutValLabel;
    /**
     * Fixed x axis against which rotateSections measures the angles of the rotated frame.
     */
    private RxVector3              m_RefX = new RxVector3(1,0,0);
    protected NumberFormat         m_TwoDigitFormat;
    /**
     * Outside range in pixels. The initializer runs after m_PixelSize is set, so it starts at 3.0
     * / 0.16 = 18.75, matching the outer slider's start value of 30 tenths of a millimetre.
     */
    private double                 m_OuterThickness = 3.0 / m_PixelSize;
    /**
     * Inside range in pixels. updateInnerSlider replaces it with the implant radius before
     * setValues runs any statistics.
     */
    private double                 m_InnerThickness = 1;
    /**
     * Panel geometry in pixels, derived in setValues from the model's length and display diameter.
     */
    private int                    m_Width;
    private int                    m_Height;
    private int                    m_Radius;
    /**
     * Starting colours for the implant outline and the inside and outside plots. The implant
     * colour is overwritten with the model's colour on each relevant model change.
     */
    private Color                  m_ImplantColor  = new Color(0, 102, 255);
    private Color                  m_OutsideColor = new Color(204, 0, 204);
    private Color                  m_InsideColor  = new Color(255, 153, 0);
    /**
     * These radio buttons choose which of the three colours a colour pick changes; see setColor.
     */
    private JRadioButton           m_ImplantButton;
    private JRadioButton           m_OutsideButton;
    private JRadioButton           m_InsideButton;
    private JToggleButton          m_ColorButton;
    private JToggleButton          m_HistoButton;
    /**
     * Toggle button that opened the dialog, recorded through setSource; onCancel deselects it.
     */
    private JToggleButton          m_Source;
    private JButton                m_PreviousButton;
    private JCheckBox              m_PseudoMode;
    private ColorChooserDlg        m_ColorDlg;
    private HUColorLevelsDlg       m_ColorLevelDlg;
    private JLabel                 m_OuterLabel;
    private JLabel                 m_InnerLabel;
    private JSlider                m_InnerSlider;
    private JSlider                m_OuterSlider;
    /**
     * Kept as fields so updateInnerSlider and updateOuterSlider can detach them while setting
     * slider values from code.
     */
    private ChangeListener         m_InnerSliderListener;
    private ChangeListener         m_OuterSliderListener;
	/**
	 * Ids of all implants and segmented teeth in the plan, in the order Next and Previous step
	 * through them; updateBrowseButtonState rebuilds it.
	 */
	private Vector<Integer>        m_ModelKeys;
	/**
	 * Nerve splines by id. They are set on event 10 or through setCurrentNerves and read by both
	 * nerve projection methods.
	 */
	private HashMap<Integer,SplineModel> m_Nerves;

    /**
     * Registers for model changes, creates three orientations, builds the GUI, then fills the
     * pseudo-colour map. The pseudo-colour slots are therefore still null while createGUI runs,
     * and the panels receive the map through updatePseudoParameters.
     */
    public HUDlg (Frame frameParent, 
                  ImageController imageController, 
                  ActionController controller)
    {
        super(frameParent, ResImg3D.L_VERIFICATION, false, true);
        m_DialogOwner = frameParent;
        m_Controller = controller;
        m_ImageController = imageController;
        m_Controller.addModelChangeListener(this);
        // Each call yields its own orientation object, so rotating one later does not move the
        // others.
        m_SliceOrientation = m_ImageController.getNewCubeOrientation(0, false);
        m_AxialOrientation = m_ImageController.getNewCubeOrientation(0, false);
        m_ImplantOrientation = m_ImageController.getNewCubeOrientation(0, false);
        createGUI();
        
        m_PseudoPnts[0] = new Point2D.Double(0.25,10);
        m_PseudoPnts[1] = new Point2D.Double(0.56,10);
        m_PseudoPnts[2] = new Point2D.Double(0.69,10);
        m_PseudoPnts[3] = new Point2D.Double(0.90,10);
        m_PseudoColors[0] = Color.BLACK;
        m_PseudoColors[1] = Color.RED;
        m_PseudoColors[2] = Color.ORANGE;
        m_PseudoColors[3] = Color.YELLOW;
        // The format uses the default locale's symbols, so 3.0 prints as 3.00 or 3,00 depending on
        // the decimal separator.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        m_TwoDigitFormat = new DecimalFormat ("0.00",dfs); 
        setLocationRelativeTo(frameParent);
    }

    /**
     * Lays out an upper row (ring, two sectional panels, sectional graph) and a lower row
     * (measurements and options, axial panel, axial graph), then adds the Previous, Next and Close
     * buttons. Every panel is built from the orientations, so those must exist before this runs.
     */
    private void createGUI()
    {
        Container contentPane = getContentPane();
        contentPane.add(PanelFactory.createFillerY());
        JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JPanel container = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        
        JPanel upperPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        // Minimum, preferred, maximum and current size are all pinned to 860 by 300, so BoxLayout
        // can neither stretch nor shrink the row.
        upperPanel.setMinimumSize(new Dimension(860,300));
        upperPanel.setPreferredSize(new Dimension(860,300));
        upperPanel.setMaximumSize(new Dimension(860,300));
        upperPanel.setSize(new Dimension(860,300));
        
        // Panels A and B share the same orientations and differ only in the boolean flag; their
        // green and red borders tell them apart on screen.
        m_CrossPanelA = new HUSectionalPanel(m_ImageController, m_SliceOrientation, m_ImplantOrientation, false, this);
        m_CrossPanelA.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.GREEN , Color.GREEN));
        
        m_CrossPanelB = new HUSectionalPanel(m_ImageController, m_SliceOrientation, m_ImplantOrientation, true, this);
        m_CrossPanelB.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.RED , Color.RED));
        
        m_AxialPanel = new HUAxialPanel(m_ImageController, m_AxialOrientation, m_ImplantOrientation, this);
        m_AxialPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_AxialPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        m_AxialPanel.setMinimumSize(new Dimension(250,250));
        m_AxialPanel.setPreferredSize(new Dimension(250,250));
        m_AxialPanel.setMaximumSize(new Dimension(250,250));
        m_AxialPanel.setSize(new Dimension(250,250));
        m_AxialPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.BLUE , Color.BLUE));
        
        m_RingPanel = new HURingPanel(m_ImageController,m_SliceOrientation,this);
        m_RingPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.CYAN , Color.CYAN));
        
        m_CrossGraphPanel = new HUSectionalGraphPanel(m_ImageController, m_SliceOrientation, m_ImplantOrientation, this);
        m_CrossGraphPanel.setMinimumSize(new Dimension(270,300));
        m_CrossGraphPanel.setPreferredSize(new Dimension(270,300));
        m_CrossGraphPanel.setMaximumSize(new Dimension(270,300));
        m_CrossGraphPanel.setSize(new Dimension(270,300));
        
        m_AxialGraphPanel = new HUAxialGraphPanel(m_ImageController, m_AxialOrientation,this);
        m_AxialGraphPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_AxialGraphPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        m_AxialGraphPanel.setMinimumSize(new Dimension(270,250));
        m_AxialGraphPanel.setPreferredSize(new Dimension(270,250));
        m_AxialGraphPanel.setMaximumSize(new Dimension(270,250));
        m_AxialGraphPanel.setSize(new Dimension(270,250));
        
        upperPanel.add(m_RingPanel);
        upperPanel.add(Box.createHorizontalStrut(5));
        upperPanel.add(m_CrossPanelA);
        upperPanel.add(Box.createHorizontalStrut(5));
        upperPanel.add(m_CrossPanelB);
        upperPanel.add(Box.createHorizontalStrut(5));
        upperPanel.add(m_CrossGraphPanel);
        
        container.add(upperPanel);
        container.add(Box.createVerticalStrut(5));
        JPanel lowerPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        lowerPanel.setMinimumSize(new Dimension(860,250));
        lowerPanel.setPreferredSize(new Dimension(860,250));
        lowerPanel.setMaximumSize(new Dimension(860,250));
        lowerPanel.setSize(new Dimension(860,250));
        
        
        JPanel valuePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        // The three-by-three grid fills row by row: an empty corner and two column titles, then
        // the inside row, then the outside row.
        valuePanel.setLayout(new GridLayout(3,3));
        valuePanel.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_MEASUREMENTS));
        
        JLabel meanTitleLabel = new JLabel(ResImg3D.L_MEAN_VALUE);
        JLabel stdTitleLabel = new JLabel(ResImg3D.L_STANDARD_DEVIATION);
        // Placeholder figures shown until calculateStatistics first writes real values.
        m_MeanInValLabel = new JLabel("317.50");
        m_StdInValLabel = new JLabel("913.45");
        m_MeanOutValLabel = new JLabel("317.50");
        m_StdOutValLabel = new JLabel("913.45");
        JLabel insideLabel = new JLabel(ResImg3D.L_INSIDE);
        JLabel outsideLabel = new JLabel(ResImg3D.L_OUTSIDE);
        
        valuePanel.add(new JLabel(""));
        valuePanel.add(meanTitleLabel);
        valuePanel.add(stdTitleLabel);
        valuePanel.add(insideLabel);
        valuePanel.add(m_MeanInValLabel);
        valuePanel.add(m_StdInValLabel);
        valuePanel.add(outsideLabel);
        valuePanel.add(m_MeanOutValLabel);
        valuePanel.add(m_StdOutValLabel);
        
        

        JPanel optionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        optionPanel.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_OPTIONS));
        m_PseudoMode = new JCheckBox (ResImg3D.L_DENSITY_COLORS);
        
        // Pushes the checkbox state to all six panels. It also fires when the histogram button
        // selects the box from code.
        m_PseudoMode.addItemListener(new ItemListener()
        {
            public void itemStateChanged (ItemEvent e)
            {
                boolean on = m_PseudoMode.isSelected();
                m_AxialPanel.setPseudoMode(on);
                m_CrossPanelA.setPseudoMode(on);
                m_CrossPanelB.setPseudoMode(on);
                m_RingPanel.setPseudoMode(on);
                m_CrossGraphPanel.setPseudoMode(on);
                m_AxialGraphPanel.setPseudoMode(on);
            }
        });
        UsageTrackingTools.register(m_PseudoMode, "ResImg3D.L_DENSITY_COLORS", "HUDlg");
        
        ImageIcon icon = ResImg.loadIcon("i_measure_histogram.png");
        ImageIcon selectedIcon = ResImg.loadIcon("i_measure_histogram_s.png");
        m_HistoButton = new JToggleButton();
        m_HistoButton.setIcon(icon);
        m_HistoButton.setSelectedIcon(selectedIcon);
        m_HistoButton.setPressedIcon(selectedIcon);
        m_HistoButton.setRolloverIcon(selectedIcon);
        m_HistoButton.setRolloverSelectedIcon(selectedIcon);
        
        // Pins the toggle to its icon's own width and height.
        Image image = icon.getImage();
        int w = image.getWidth(null);
        int h = image.getHeight(null);

        m_HistoButton.setMinimumSize(new Dimension(w,h));
        m_HistoButton.setPreferredSize(new Dimension(w,h));
        m_HistoButton.setMaximumSize(new Dimension(w,h));
        m_HistoButton.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
        m_HistoButton.setToolTipText(ResImg.L_TB_3DH_ADJUST_LEVELS);
        m_HistoButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
        // Creates the colour levels dialog once and reuses it. Density colours are switched on
        // first if they are off, which through the item listener updates every panel.
        m_HistoButton.addActionListener(new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                JToggleButton button = (JToggleButton) e.getSource();
                if (m_ColorLevelDlg == null){
                    m_ColorLevelDlg = new HUColorLevelsDlg(m_DialogOwner,m_ImageController,HUDlg.this,m_HistoButton);
                }
                if (!m_PseudoMode.isSelected()) m_PseudoMode.setSelected(true);
                m_ColorLevelDlg.setVisible(true);
            }
        });
        UsageTrackingTools.register(m_HistoButton, "ResImg.L_TB_3DH_ADJUST_LEVELS", "HUDlg");
        
        JPanel pseudoPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        pseudoPanel.add(m_PseudoMode);
        pseudoPanel.add(Box.createHorizontalGlue());
        pseudoPanel.add(m_HistoButton);
        
        JPanel sliderPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel outerPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JPanel innerPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        
        // Outer range in tenths of a millimetre, from 10 to 70 (1.0 to 7.0 mm), starting at 30.
        m_OuterSlider = new JSlider(JSlider.HORIZONTAL, 10, 70, 30);
        m_OuterSlider.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Converts the slider to millimetres and then to pixels; for example, 45 gives 4.5 mm and
        // 4.5 / 0.16 = 28.125 pixels. It then reruns the statistics and repaints both graphs,
        // since outside values feed both.
        m_OuterSliderListener = new ChangeListener()
        {
            public void stateChanged (ChangeEvent e)
            {
                double sliderVal = .1*m_OuterSlider.getValue();
                m_OuterThickness = sliderVal / m_PixelSize;
                m_OuterLabel.setText(m_TwoDigitFormat.format(sliderVal) + "  mm");
                calculateStatistics();
                m_AxialGraphPanel.repaint();
                m_CrossGraphPanel.repaint();
            }
        };
        
        m_OuterSlider.addChangeListener(m_OuterSliderListener);
        
        // Initial text matching the slider's start value of 30. Later texts come from
        // m_TwoDigitFormat.
        m_OuterLabel = new JLabel("3,00 mm");
        outerPanel.add(new JLabel(ResImg3D.L_MEASURE_RANGE_OUTSIDE));
        outerPanel.add(m_OuterSlider);
        outerPanel.add(m_OuterLabel);
        
        // Inner range, also in tenths of a millimetre. updateInnerSlider resets its maximum to the
        // rounded implant radius, so the slider's top end corresponds to the model's surface.
        m_InnerSlider = new JSlider(JSlider.HORIZONTAL, 5, 101, 50);
        m_InnerSlider.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Same conversion as the outer slider. Only the sectional graph is repainted, because the
        // axial graph receives outside values only.
        m_InnerSliderListener = new ChangeListener()
        {
            public void stateChanged (ChangeEvent e)
            {
                double sliderVal = .1*m_InnerSlider.getValue();
                m_InnerThickness = sliderVal / m_PixelSize;
                m_InnerLabel.setText(m_TwoDigitFormat.format(sliderVal) + "  mm");
                calculateStatistics();
                m_CrossGraphPanel.repaint();
            }
        };

        m_InnerSlider.addChangeListener(m_InnerSliderListener);
        // Left empty until updateInnerSlider writes the implant radius.
        m_InnerLabel = new JLabel();
        innerPanel.add(new JLabel(ResImg3D.L_MEASURE_RANGE_INSIDE));
        innerPanel.add(m_InnerSlider);
        innerPanel.add(m_InnerLabel);
        
        sliderPanel.add(outerPanel);
        sliderPanel.add(innerPanel);
        
        
        JPanel radioPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        
        m_ImplantButton = new JRadioButton(ResImg.L_IMPLANT);
        m_ImplantButton.setSelected(true);
        m_OutsideButton = new JRadioButton (ResImg3D.L_OUTSIDE);
        m_InsideButton = new JRadioButton (ResImg3D.L_INSIDE);
        radioPanel.add(m_ImplantButton);
        radioPanel.add(m_InsideButton);
        radioPanel.add(m_OutsideButton);
		// The group makes the three colour targets mutually exclusive; Implant starts selected.
		ButtonGroup group = new ButtonGroup();
		group.add(m_ImplantButton);
		group.add(m_InsideButton);
		group.add(m_OutsideButton);
		
        icon = ResImg.loadIcon("i_choose_color.png");
        selectedIcon = ResImg.loadIcon("i_choose_color_s.png");
        m_ColorButton = new JToggleButton();
        m_ColorButton.setIcon(icon);
        m_ColorButton.setSelectedIcon(selectedIcon);
        m_ColorButton.setPressedIcon(selectedIcon);
        m_ColorButton.setRolloverIcon(selectedIcon);
        m_ColorButton.setRolloverSelectedIcon(selectedIcon);
        
        image = icon.getImage();
        w = image.getWidth(null);
        h = image.getHeight(null);

        m_ColorButton.setMinimumSize(new Dimension(w,h));
        m_ColorButton.setPreferredSize(new Dimension(w,h));
        m_ColorButton.setMaximumSize(new Dimension(w,h));
        m_ColorButton.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
        m_ColorButton.setToolTipText(ResImg.L_CHOOSE_COLOR);
        m_ColorButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
        // Creates the colour chooser once, with this dialog as receiver, so picks come back
        // through setColor.
        m_ColorButton.addActionListener(new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                JToggleButton button = (JToggleButton) e.getSource();
                if (m_ColorDlg == null){
                    m_ColorDlg = new ColorChooserDlg(m_DialogOwner,HUDlg.this,m_ColorButton);
                }
                m_ColorDlg.setVisible(true);
            }
        });
        UsageTrackingTools.register(m_ColorButton, "ResImg.L_CHOOSE_COLOR", "HUDlg");
        radioPanel.add(Box.createHorizontalGlue());
        radioPanel.add(m_ColorButton);
        
        optionPanel.add(sliderPanel);
        optionPanel.add(Box.createVerticalGlue());
        optionPanel.add(pseudoPanel);
        optionPanel.add(Box.createVerticalGlue());
        optionPanel.add(radioPanel);
        
        JPanel lowerLeftPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        lowerLeftPanel.add(valuePanel);
        lowerLeftPanel.add(Box.createVerticalStrut(10));
        lowerLeftPanel.add(optionPanel);
        
        lowerPanel.add(lowerLeftPanel);
        lowerPanel.add(Box.createHorizontalStrut(5));
        lowerPanel.add(m_AxialPanel);
        lowerPanel.add(Box.createHorizontalStrut(5));
        lowerPanel.add(m_AxialGraphPanel);
        container.add(lowerPanel);

        basePanel.add(container);
        add(basePanel);
        
        // Previous steps one model back; the OK button is relabelled Next and steps forward
        // through onOK.
        m_PreviousButton = new JButton(ResImg3D.L_PREVIOUS);
        m_PreviousButton.addActionListener(new ActionListener()
        {
            public void actionPerformed (ActionEvent e)
            {
                activateImplant(-1);
            }
        });
        UsageTrackingTools.register(m_PreviousButton, "ResImg3D.L_PREVIOUS", "HUDlg");
        JPanel rxPanel = addOkCancelPanel();
        rxPanel.add(m_PreviousButton,2);
        
        PanelFactory.setDockedLookAndFeel(rxPanel);
        m_ButtonCancel.setText(ResImg.L_CLOSE);
        UsageTrackingTools.register(m_ButtonCancel, "ResImg.L_CLOSE", "HUDlg");
        m_ButtonOK.setText(ResImg3D.L_NEXT);
        UsageTrackingTools.register(m_ButtonOK, "ResImg3D.L_NEXT", "HUDlg");
        // Sizes the dialog from the pinned panel sizes.
        pack();
    }

    /**
     * Resets the inside range to the full implant radius. Example: a 4.0 mm display diameter gives
     * a radius of 2.0 mm, a slider range of 5 to 20 tenths with value 20, and m_InnerThickness =
     * 2.0 / 0.16 = 12.5 pixels.
     */
    private void updateInnerSlider()
    {
        double implantRadius = m_CurrentModel.getDisplayDiameter_mm() / 2;
        this.m_InnerThickness = implantRadius / m_PixelSize;
        int thickness = (int)(implantRadius * 10 + .5);
        
        // Detaching the listener keeps setMinimum, setMaximum and setValue, which fire change
        // events, from rerunning the statistics halfway through the update; setValues runs them
        // once afterwards.
        m_InnerSlider.removeChangeListener(m_InnerSliderListener);
        m_InnerSlider.setMinimum(5);
        m_InnerSlider.setMaximum(thickness);
        m_InnerSlider.setValue(thickness);
        m_InnerLabel.setText(m_TwoDigitFormat.format(implantRadius)+ "  mm");
        m_InnerSlider.addChangeListener(m_InnerSliderListener);
    }
    
    /**
     * Restores the 3 mm outside range. setValues calls this only when the pixel size changed,
     * because the stored thickness is in pixels and would otherwise describe a different distance.
     */
    private void updateOuterSlider()
    {
        this.m_OuterThickness = 3.0 / m_PixelSize;
        
        m_OuterSlider.removeChangeListener(m_OuterSliderListener);
        m_OuterSlider.setValue(30);
        m_OuterLabel.setText("3,00  mm");
        m_OuterSlider.addChangeListener(m_OuterSliderListener);
    }
    
    /**
     * For event ids 1, 2, 3 and 5 it takes the plan's current implant, else its current segmented
     * tooth, else clears the model and closes the dialog if it is showing. Id 10 only refreshes
     * the nerves, and other ids are ignored.
     */
    public void modelChangePerformed (
        ModelChangeEvent event)
    {
    	int id = event.getID();
        if ((id == 2) || 
        		(id == 5) || 
        		(id == 1) || 
        		(id == 3) )
        {
           // The event source is cast to ImplantPlanModel, so these ids are expected only from a
           // plan.
           ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
           ImplantModel currentImp = plan.getCurrentImplantModel();
           SurfaceOverlayModel currentSurf = plan.getCurrentSurfaceOverlayModel();
            if (currentImp != null && currentImp.isImplant())
            {
                m_CurrentModel = currentImp;
                // The model's colour is routed through setColor, which stores it under whichever
                // colour target the radio buttons currently select.
                m_ImplantColor = m_CurrentModel.getColor();
                setColor(m_ImplantColor);
               HashMap<Integer,OverlayModel> models = plan.getOverlayModels();
               updateBrowseButtonState(models);
                // The costly recomputation in setValues is skipped while the dialog is hidden.
                if (isVisible()) setValues();
            }
            else if (currentSurf != null && currentSurf.isSegmentedTooth()){
                m_CurrentModel = currentSurf;
                m_ImplantColor = m_CurrentModel.getColor();
                setColor(m_ImplantColor);
               HashMap<Integer,OverlayModel> models = plan.getOverlayModels();
               updateBrowseButtonState(models);
                if (isVisible()) setValues();
            }
            else
            {
                m_CurrentModel = null;
                // With nothing left to measure, the dialog closes itself through the same path as
                // Close.
                if (isVisible()) onCancel();
            }
        }
        	else if (id == 10)
        	{
        		ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
        		m_Nerves = plan.getNerves();
        		if (isVisible()) setValues();
        	}
    }
    
    /**
     * Sets the model without recomputing anything; setValues must follow for the panels to change.
     */
    public void setCurrentModel (OverlayModel currentModel)
    {
		m_CurrentModel = currentModel;
	}

	/**
	 * Replaces the nerve map read by the projection methods, without redrawing.
	 */
	public void setCurrentNerves(HashMap<Integer, SplineModel> nerves)
    {
		m_Nerves = nerves;
	}

    /**
     * Moves offset places through m_ModelKeys from the current model's id and asks the controller
     * to activate that overlay with the current overlay type. Out-of-range targets are ignored. If
     * the current id is missing, indexOf gives -1, so offset 1 picks the first key and offset -1
     * does nothing.
     */
    private void activateImplant(int offset)
    {
    	int curr = m_CurrentModel.getId();
    	
    	int prev = 0;
    	
    	int currIndex = m_ModelKeys.indexOf(curr);
    	int newIndex = currIndex + offset;
    	if (newIndex > -1 && newIndex < m_ModelKeys.size()){
    		int newId = m_ModelKeys.get(newIndex);
    		m_Controller.activateOverlay(newId, m_CurrentModel.getOverlayType());
    	}
    }

    /**
     * Collects implants and segmented teeth in the map's iteration order. It enables Previous only
     * when a key comes before the current model and Next only when one follows. Example: keys [4,
     * 7, 9] with current id 7 give index 1, so both buttons are on; id 9 disables Next.
     */
    public void updateBrowseButtonState(HashMap<Integer,OverlayModel> models)
    {
       
    	m_ModelKeys = new Vector<Integer>();
       for (Integer key : models.keySet())
       {
            OverlayModel implant = models.get(key);
            if (! (implant.isImplant() || implant.isSegmentedTooth())) continue;
            m_ModelKeys.add(key);
        }
       
       if (m_CurrentModel != null)
       {
    	   int curr = m_CurrentModel.getId();
    	   
           
           int currIndex = m_ModelKeys.indexOf(curr);
           
           if (currIndex > 0){

        	   m_PreviousButton.setEnabled(true);
           }
           else{
        	   m_PreviousButton.setEnabled(false);
           }
           
           if (currIndex < m_ModelKeys.size() -1){
        	   m_ButtonOK.setEnabled(true);
           }
           else{
        	   m_ButtonOK.setEnabled(false);
           }
       }
    }

    /**
     * Stores a colour under the selected radio button. The implant colour is pushed to four
     * panels, while an inside or outside colour triggers repaints of the graphs that use it.
     */
    public void setColor (Color color)
    {
        if (m_ImplantButton.isSelected())
        {
            m_ImplantColor = color;
            m_CrossPanelA.setImplantColor(m_ImplantColor);
            m_CrossPanelB.setImplantColor(m_ImplantColor);
            m_AxialPanel.setImplantColor(m_ImplantColor);
            m_CrossGraphPanel.setImplantColor(m_ImplantColor);
        }
        else if (m_InsideButton.isSelected())
        {
            m_InsideColor = color;
            m_CrossGraphPanel.repaint();
        }
        else if (m_OutsideButton.isSelected())
        {
            m_OutsideColor = color;
            m_AxialGraphPanel.repaint();
            m_CrossGraphPanel.repaint();
        }
    }
    
    /**
     * Model length in pixels, for example 10 mm / 0.16 = 62.5.
     */
    public double getImplantHeight(){
    	return this.m_CurrentModel.getlength_mm()/m_PixelSize;
    }
    
    /**
     * Display diameter in pixels, for example 4 mm / 0.16 = 25.0.
     */
    public double getImplantDiameter(){
    	return m_CurrentModel.getDisplayDiameter_mm() / m_PixelSize;
    }
    
    public Color getImplantColor(){
    	return m_ImplantColor;
    }
    public Color getInsideColor(){
    	return m_InsideColor;
    }
    public Color getOutsideColor(){
    	return m_OutsideColor;
    }
    public double getOuterThickness(){
    	return m_OuterThickness;
    }
    public double getInnerThickness(){
    	return m_InnerThickness;
    }
    /**
     * Returns the stored array itself, so a caller that changes its elements changes the dialog's
     * colour map.
     */
    public Point2D[] getPseudoPoints(){
    	return m_PseudoPnts;
    }
    public Color[] getPseudoColors(){
    	return m_PseudoColors;
    }
    
    /**
     * Stores the arrays as given and forwards them, with the reset flag, to all six panels.
     */
    public void updatePseudoParameters(Point2D[] points, Color[] colors,boolean reset){
        m_PseudoPnts = points;
        m_PseudoColors = colors;
        m_AxialPanel.setPseudoParameters(m_PseudoPnts, m_PseudoColors,reset);
        m_CrossPanelA.setPseudoParameters(m_PseudoPnts, m_PseudoColors,reset);
        m_CrossPanelB.setPseudoParameters(m_PseudoPnts, m_PseudoColors,reset);
        m_RingPanel.setPseudoParameters(m_PseudoPnts, m_PseudoColors,reset);
        m_CrossGraphPanel.setPseudoParameters(m_PseudoPnts, m_PseudoColors,reset);
        m_AxialGraphPanel.setPseudoParameters(m_PseudoPnts, m_PseudoColors,reset);
    }
    
    /**
     * Rebuilds everything for m_CurrentModel and returns false without changes when there is none.
     * Order matters: pixel size first, then geometry and sliders, then orientations, statistics
     * and panel setup, because each step reads values set by the one before.
     */
    public boolean setValues()
    {
        if (m_CurrentModel != null) {
           // The comparison happens before the overwrite, so the outer slider is reset only when
           // the pixel size actually changes.
           boolean updateOuterSlider = (m_PixelSize != m_ImageController.getPixelSizeMM());
           m_PixelSize = m_ImageController.getPixelSizeMM();
           // Example with length 10 mm, diameter 4 mm and 0.16 mm pixels: height (int)93.75 = 93,
           // width (int)75.0 = 75, radius (int)12.5 = 12. Height is padded by half the length, and
           // width spans three diameters.
           m_Height = (int)(1.5 * m_CurrentModel.getlength_mm()/m_PixelSize);
           m_Width = (int)(3.0*m_CurrentModel.getDisplayDiameter_mm()/m_PixelSize);
           m_Radius = (int)(m_CurrentModel.getDisplayDiameter_mm()/(2.0*m_PixelSize));
           updateInnerSlider();
           if (updateOuterSlider) updateOuterSlider();
           // The first two control points define the axis, so the model needs at least two.
           LinkedList<Point3d> ctrls = m_CurrentModel.getCtrlPoints();
           Point3d ctrl1 = ctrls.get(0);
           Point3d ctrl2 = ctrls.get(1);

           boolean flipImage = false;

           // Orders the axis from the lower-z point to the higher-z point, so every view starts at
           // the lower-z end.
           if (ctrl1.z > ctrl2.z)
           {
        	   flipImage = true;
           }

           Vector3d[] orientation = null;
           
           if (flipImage)
           {
        	   orientation = RxMathUtils.getOrientationFromLine(ctrl2,ctrl1,false,null);
           }
           else
           {
        	   orientation = RxMathUtils.getOrientationFromLine(ctrl1,ctrl2,false,null);
           }

           Vector3d baseX = orientation[0];
           Vector3d baseY = orientation[1];
           Vector3d baseZ = orientation[2];
           Vector3d center = orientation[3];
           
            // The ring receives the x axis negated, while the slice and axial orientations get it
            // unchanged.
            Vector3d baseXSca = new Vector3d(baseX);
            baseXSca.scale(-1.0);
           createRing(new RxVector3(baseXSca),
                  new RxVector3(baseY),
                  new RxVector3(baseZ),
                  new RxVector3(center));
            
            m_SliceOrientation.setOrientation(baseX, baseY, baseZ, center, true);
            m_AxialOrientation.setOrientation(baseX, baseY, baseZ, center, true);
            calculateStatistics(new RxVector3(baseX),
                    new RxVector3(baseY),
                    new RxVector3(baseZ),
                    new RxVector3(center));
            boolean realistic = m_CurrentModel.isRealistic() && !m_CurrentModel.dataIsMissing();
          
            // Control points re-expressed in the slice orientation give the implant's own axis
            // relative to the sections; the same lower-z-first rule applies.
            ctrls = SurfaceOverlayModelTools.getRotatedCtrlPoints(m_SliceOrientation, m_CurrentModel);
            ctrl1 = ctrls.get(0);
            ctrl2 = ctrls.get(1);
            
            if (flipImage)
            {
         	   orientation = RxMathUtils.getOrientationFromLine(ctrl2,ctrl1,false,null);
            }
            else
            {
            	 orientation = RxMathUtils.getOrientationFromLine(ctrl1,ctrl2,false,null);
            }

            baseX = orientation[0];
            baseY = orientation[1];
            baseZ = orientation[2];
            center = orientation[3];
          
            m_ImplantOrientation.setOrientation(baseX, baseY, baseZ, center, true);

          // A freshly set model starts with the sections unrotated.
          m_RotX = new RxVector3(1,0,0);
          m_RotY = new RxVector3(0,1,0);
          m_RotZ = new RxVector3(0,0,1);
            
            // Re-sends the current pseudo-colour map without reset, so the panels set up below use
            // it.
            updatePseudoParameters(m_PseudoPnts, m_PseudoColors, false);
            
         m_AxialPanel.setupPanel(m_Radius, m_Height,m_Width,m_Width,realistic);
         m_AxialPanel.updateCross(m_RotX, m_RotY, m_RotZ);
         
            m_CrossPanelA.setupPanel(m_Width, m_Height,realistic);
            // The starting slice is an eighth of the padded height, for example (int)(0.125 * 93)
            // = 11. This is the same fraction createRing uses to shift its centre.
            m_CrossPanelA.setAxialSlice((int)(0.125 * m_Height));

            m_CrossPanelB.setupPanel(m_Width, m_Height,realistic);
            m_CrossPanelB.setAxialSlice((int) (0.125 * m_Height));

            m_RingPanel.setAxialSlice((int)(0.125 * m_Height));

            // The graph panel is wider by the radius plus 10 pixels, for example 75 + 12 + 10 =
            // 97.
            m_CrossGraphPanel.setupPanel(m_Width + m_Radius + 10, m_Height,realistic);
            m_CrossGraphPanel.setAxialSlice((int)(0.125 * m_Height));
           
           m_AxialGraphPanel.setupPanel(m_Height);
       }
        else {
            return false;
        }
        return true;
    }

    /**
     * Samples one circle around the axis: pixelCnt points at the model's radius, one per pixel of
     * circumference, each stored as point, radial direction and axis. Example: a radius of 12.5
     * pixels gives (int)(78.54 + .5) = 79 points at steps of 2π / 79 ≈ 0.0795 rad. Returns the
     * number of points.
     */
    private int createRing (
        RxVector3 baseX,
        RxVector3 baseY,
        RxVector3 baseZ,
        RxVector3 center)
    {
      double radius = m_CurrentModel.getDisplayDiameter_mm() / (2 * m_PixelSize);
      int height = (int) (1.5 * m_CurrentModel.getlength_mm() / m_PixelSize);
      ArrayList<RxVector3[]> pntVecs = new ArrayList<RxVector3[]>();
        
        int pixelCnt = (int)(2 * Math.PI * radius + .5);
        double c = 2 * Math.PI / pixelCnt;
        
        // The centre moves back along the axis by an eighth of the padded height.
        center = center.add(baseZ.scale(-.125 * height));
        
        for (int i = 0; i < pixelCnt; i++)
        {
              // Each step rotates about baseZ, so baseZ itself stays put while baseX turns. The
              // first stored point therefore already lies one step past the start angle.
              baseX = baseZ.transform(baseX, c);
              baseY = baseZ.transform(baseY, c);
              baseZ = baseZ.transform(baseZ, c);
            
            RxVector3[] pntVec = new RxVector3[3];
            RxVector3 pnt =  center.add(baseX.scale(radius));
            pntVec[0] = new RxVector3(pnt);
            pntVec[1] = new RxVector3(baseX);
            pntVec[2] = new RxVector3(baseZ);
            pntVecs.add(pntVec);
        }
        
        m_RingPanel.setupPanel(pntVecs,height);

        return pntVecs.size();
    }
    
    /**
     * Used by the slider listeners, which have no orientation at hand. It rebuilds an orthonormal
     * basis along the axis from the control points, lower-z end first, and starts the sweep at
     * that end.
     */
    private void calculateStatistics()
    {
        LinkedList<Point3d> ctrls = m_CurrentModel.getCtrlPoints();
        Point3d ctrl1 = ctrls.get(0);
        Point3d ctrl2 = ctrls.get(1);

        
        if (ctrl1.z > ctrl2.z)
        {
        	ctrl1 = ctrls.get(1);
        	ctrl2 = ctrls.get(0);
        }
        
        RxVector3 center = new RxVector3(ctrl1.x, ctrl1.y,ctrl1.z);
        
        RxVector3 baseZ = new RxVector3(ctrl2.x-ctrl1.x,
                                          ctrl2.y-ctrl1.y,
                                          ctrl2.z-ctrl1.z);
        baseZ = baseZ.scale(1.0/baseZ.len());
        
        // permuted axis, used as a helper vector to build a basis orthogonal to baseZ
        RxVector3 random = new RxVector3(baseZ.y, baseZ.z, baseZ.x);
        random = random.scale(1.0/random.len());
        // Crossing with the helper gives a vector perpendicular to baseZ; after normalising it,
        // crossing baseZ with it yields the third axis.
        RxVector3 baseX = RxVector3.crossProduct(random, baseZ);
        baseX = baseX.scale(1.0/baseX.len());
 
        RxVector3 baseY = RxVector3.crossProduct(baseZ, baseX);

        calculateStatistics(baseX,
                baseY,
                baseZ,
                center);
    }

    /**
     * Sweeps around the axis one angular step per pixel of circumference and, at each height, asks
     * the image controller for the sum over a disk band between two radii along the rotated radial
     * direction. Four passes follow (inside mean, inside deviation, outside mean, outside
     * deviation), and each mean feeds the deviation pass after it. Results go to the four labels
     * and to both graph panels.
     */
    private void calculateStatistics(
    		RxVector3 baseX,
    		RxVector3 baseY,
    		RxVector3 baseZ,
    		RxVector3 center)
    {
        
        RxVector3 bX;
        RxVector3 bY;
        RxVector3 bZ; 
        RxVector3 cR;
        
        try
        {
        	bX = new RxVector3(baseX);
            bY = new RxVector3(baseY);
            bZ = new RxVector3(baseZ); 
            cR = new RxVector3(center);
            
        	// Radii in pixels: inside spans innerRadius to the surface, and outside spans the
        	// surface to outerRadius. Example: radius 12.5 with thicknesses 12.5 and 18.75 gives 0
        	// and 31.25.
        	double borderRadius = m_CurrentModel.getDisplayDiameter_mm() / (2 * m_PixelSize);
        	double innerRadius = borderRadius - m_InnerThickness;
        	double outerRadius = borderRadius + m_OuterThickness;
        	int height = (int) (m_CurrentModel.getlength_mm() / m_PixelSize);
        	int pixelCnt = (int)(2 * Math.PI * borderRadius + .5);
        	double c = 2 * Math.PI / pixelCnt;
        	// Sample counts credited per call: shellCnt for a band, baseCnt for a full disk. For
        	// radii 0 to 12.5, shellCnt = (int)13.0 + 1 = 14 and baseCnt = (int)13.0 + 1 = 14.
        	int shellCnt = (int)(borderRadius - innerRadius + .5) + 1;
        	int baseCnt = (int) (borderRadius + .5) + 1;
        	double meanIn[] = new double[height];
        	double totalMeanIn = 0;
        	int totalCnt = 0;
        	double val = 0.0;
        	// Below innerHeight the band is sampled, while the last m_InnerThickness slices use
        	// full disks, closing the volume at the far end. Example: height (int)62.5 = 62 and
        	// thickness 12.5 give innerHeight 62 - 12 = 50.
        	int innerHeight = height - (int) m_InnerThickness; 

        	for (int i = 0; i < pixelCnt; i++)
        	{
        		// Only the radial direction bX turns with i. Disk centres are stepped along the
        		// unrotated baseZ.
        		bX = bZ.transform(bX, c);
        		bY = bZ.transform(bY, c);
        		bZ = bZ.transform(bZ, c);

        		for (int h = 0; h < innerHeight; h++)
        		{
        			cR = center.add(baseZ.scale(h));
        			double tmp = m_ImageController.getHUSumOfDisk(cR, bX, innerRadius, borderRadius);
        			val = val + tmp; 
        			meanIn[h] += tmp; 
        			totalCnt += shellCnt;
        		}
        		for (int h = innerHeight; h < height; h++)
        		{
        			cR = center.add(baseZ.scale(h));
        			double tmp = m_ImageController.getHUSumOfDisk(cR, bX, 0.0, borderRadius);
        			val = val + tmp;
        			meanIn[h] += tmp; 
        			totalCnt += baseCnt;
        		}
        		totalMeanIn += val;
        		val = 0.0;
        	}
        	// Mean over all credited samples, shifted by -1000.
        	totalMeanIn = totalMeanIn / totalCnt - 1000.0;
        	m_MeanInValLabel.setText(m_TwoDigitFormat.format(totalMeanIn));
        	// Per-height means divide by the per-slice count times the number of angles, using the
        	// same band or disk split as the sweep.
        	for (int i = 0; i < meanIn.length; i++)
        	{
        		double tmp = meanIn[i];
        		if (i < innerHeight)
        			meanIn[i] = tmp / (shellCnt * pixelCnt) - 1000.0;
        		else
        			meanIn[i] = tmp / (baseCnt * pixelCnt) - 1000.0;
        	}

        	double totalStdIn = 0.0;
        	totalCnt = 0;
        	val = 0.0;

        	// Resetting the vectors makes the deviation pass repeat exactly the angles of the mean
        	// pass.
        	cR = new RxVector3(center);
        	bX = new RxVector3(baseX);
        	bY = new RxVector3(baseY);
        	bZ = new RxVector3(baseZ);
        	for (int i = 0; i < pixelCnt; i++)
        	{
        		bX = bZ.transform(bX, c);
        		bY = bZ.transform(bY, c);
        		bZ = bZ.transform(bZ, c);

        		for (int h = 0; h < innerHeight; h++)
        		{
        			cR = center.add(baseZ.scale(h));
        			// getHUStdSumOfDisk receives the overall inside mean, so this pass sums
        			// deviations from that value.
        			val = val + m_ImageController.getHUStdSumOfDisk(cR, bX, innerRadius, borderRadius, totalMeanIn);
        			totalCnt += shellCnt;
        		}
        		totalStdIn += val;
        		val = 0.0;

        		for (int h = innerHeight; h < height; h++)
        		{
        			cR = center.add(baseZ.scale(h));
        			val = val + m_ImageController.getHUStdSumOfDisk(cR, bX, 0.0, borderRadius, totalMeanIn);
        			totalCnt += baseCnt;
        		}
        		totalStdIn += val;
        		val = 0.0;
        	}
        	// Divides by n - 1, and the square root below gives the standard deviation shown.
        	totalStdIn /= (totalCnt-1);
        	m_StdInValLabel.setText(m_TwoDigitFormat.format(Math.sqrt(totalStdIn)));

            // Outside geometry is recomputed from outerRadius. With 31.25 pixels, pixelCnt =
            // (int)(196.35 + .5) = 196, shellCnt = 20 and baseCnt = 32.
            pixelCnt = (int)(2 * Math.PI * outerRadius + .5);
            c = 2 * Math.PI / pixelCnt;
            shellCnt = (int)(outerRadius - borderRadius + .5) + 1;
            baseCnt = (int) (outerRadius + .5) + 1;
            // The outside profile runs shellCnt slices past the model's end, where full disks of
            // outerRadius close the cylinder; for example 62 + 20 = 82 entries.
            double meanOut[] = new double[height + shellCnt];
            double meanOutAxial[] = new double[pixelCnt];

            double totalMeanOut = 0;
            totalCnt = 0;
            val = 0.0;

            bX = new RxVector3(baseX);
            bY = new RxVector3(baseY);
            bZ = new RxVector3(baseZ);
            for (int i = 0; i < pixelCnt; i++)
            {
                bX = bZ.transform(bX, c);
                bY = bZ.transform(bY, c);
                bZ = bZ.transform(bZ, c);

                for (int h = 0; h < height; h++)
                {
                	cR = center.add(baseZ.scale(h));
                	double tmp = m_ImageController.getHUSumOfDisk(cR, bX, borderRadius, outerRadius);
                	val = val + tmp;
                	meanOut[h] += tmp;
                	totalCnt += shellCnt;
                }

                for (int h = height; h < height + shellCnt; h++)
                {
                	cR = center.add(baseZ.scale(h));
                	double tmp = m_ImageController.getHUSumOfDisk(cR, bX, 0.0, outerRadius);
                	val = val + tmp;
                	meanOut[h] += tmp;
                	totalCnt += baseCnt;
                }
                // Per-angle mean for the axial graph: the angle's sum over shellCnt * height band
                // samples plus baseCnt * shellCnt cap samples, shifted by -1000.
                meanOutAxial[i] = val / (shellCnt * height + baseCnt * shellCnt) - 1000.0;
                totalMeanOut += val;
                val = 0.0;
            }
            totalMeanOut = totalMeanOut / totalCnt - 1000.0;
            m_MeanOutValLabel.setText(m_TwoDigitFormat.format(totalMeanOut));
            for (int i = 0; i < meanOut.length; i++)
            {
            	double tmp = meanOut[i];
            	if (i < height)
            		meanOut[i] = tmp / (shellCnt * pixelCnt) - 1000.0;
            	else
            		meanOut[i] = tmp / (baseCnt * pixelCnt) - 1000.0;
            }

            double totalStdOut = 0.0;
            totalCnt = 0;
            val = 0.0;

            cR = new RxVector3(center);
            bX = new RxVector3(baseX);
            bY = new RxVector3(baseY);
            bZ = new RxVector3(baseZ);
            for (int i = 0; i < pixelCnt; i++)
            {
            	bX = bZ.transform(bX, c);
            	bY = bZ.transform(bY, c);
            	bZ = bZ.transform(bZ, c);

            	for (int h = 0; h < height; h++)
            	{
            		cR = center.add(baseZ.scale(h));
            		val = val + m_ImageController.getHUStdSumOfDisk(cR, bX, borderRadius, outerRadius, totalMeanOut);
            		totalCnt += shellCnt;
            	}
            	totalStdOut += val;
            	val = 0.0;

            	for (int h = height; h < height + shellCnt; h++)
            	{
            		cR = center.add(baseZ.scale(h));
            		val = val + m_ImageController.getHUStdSumOfDisk(cR, bX, 0.0, outerRadius, totalMeanOut);
            		totalCnt += baseCnt;
            	}
            	totalStdOut += val;
            	val = 0.0;
            }
            totalStdOut /= (totalCnt - 1);
            m_StdOutValLabel.setText(m_TwoDigitFormat.format(Math.sqrt(totalStdOut)));

            // Both graphs receive their arrays only after all four passes finish.
            m_CrossGraphPanel.setHUValues(meanIn, meanOut, totalMeanIn, totalMeanOut);
            m_AxialGraphPanel.setHUValues(meanOutAxial);
        }
        catch (IndexOutOfBoundsException iob)
        {
            m_CrossGraphPanel.errorState();
            m_AxialGraphPanel.errorState();
        }
    }

    /**
     * Turns the section frame by da about m_RotZ, rotates the slice and implant orientations by
     * the same amount about their z direction, and rebuilds both sectional panels. It then
     * expresses the frame's angles to the x axis as fractions of a full turn for the ring panel:
     * a1 and b1 for the two section lines, and a2 and b2 half a turn further on.
     */
    public void rotateSections (double da)
    {
    	m_RotX = m_RotZ.transform(m_RotX, da);
    	m_RotY = m_RotZ.transform(m_RotY, da);
    	m_RotZ = m_RotZ.transform(m_RotZ, da);
        m_SliceOrientation.rotate(CubeOrientation.DIR_Z, da, true);
        m_ImplantOrientation.rotate(CubeOrientation.DIR_Z, da, true);
        m_AxialPanel.updateCross(m_RotX ,m_RotY, m_RotZ);
    	int height = (int) (1.5 * m_CurrentModel.getlength_mm() / m_PixelSize);
        boolean realistic = m_CurrentModel.isRealistic() && !m_CurrentModel.dataIsMissing();
        m_CrossPanelA.setupPanel(m_Width, height,realistic);
        m_CrossPanelB.setupPanel(m_Width, height,realistic);

        double PI = Math.PI;
       double angleX = m_RotX.angle(m_RefX);
       double angleY = m_RotY.angle(m_RefX);
       double a1,b1,a2,b2;
       
      // The branches pick the side of the reference axis from both angles. Example: angleX =
      // angleY = π/4 gives a1 = 7π/4 and b1 = π/4, which become a1 = 0.875, a2 = 0.375, b1 = 0.125
      // and b2 = 0.625.
      if (angleX <= .5*PI)
     {
    if(angleY <= .5*PI)
         a1 = (2*PI - angleX);
     else
         a1 = angleX;
     b1 = angleY;
     }
      else
      {
      if (angleY < .5*PI)
         a1 = (2*PI - angleX);
      else
         a1 = angleX;
      b1 = 2*PI - angleY;
      }
      
      a2 = (a1 + PI)/(2*PI);
      a1 /= 2*PI;
      
      // Wraps the opposite position back into the range 0 to 1.
      if (a2 > 1) a2-=1;
      
      b2 = (b1 + PI)/(2*PI);
      b1 /= 2*PI;
      if (b2 > 1) b2-=1;
      
        m_RingPanel.updateCross(a1,a2,b1,b2);
    }

    /**
     * Forwards the slice to the two sectional panels, the ring and the sectional graph; the axial
     * panels keep their own.
     */
    public void setAxialSlice (int slice)
    {
        m_CrossPanelA.setAxialSlice(slice);
        m_CrossPanelB.setAxialSlice(slice);
        m_RingPanel.setAxialSlice(slice);
        m_CrossGraphPanel.setAxialSlice(slice);
    }

    /**
     * Returns null when no model is set. Otherwise it returns the model's projection onto the
     * given plane in slice orientation, tinted with the current implant colour.
     */
    public Implant2D getImplantProjection (RxVector3 corner,
                                           RxVector3 unitWidth,
                                           RxVector3 unitHeight,
                                           int rangeMax,
                                           int width)
    {
    	Implant2D implant = null;
    	
    	if (m_CurrentModel != null)
    	{
    		implant =
    				m_CurrentModel.get2DHURealisticProjection(
    						corner,
    						unitWidth,
    						unitHeight,
    						rangeMax,
    						width, null, m_SliceOrientation);
    		implant.setColor(m_ImplantColor);
    	}
    	
        return implant;
    }
    
    /**
     * Projects every nerve that has control points onto a cross-section and skips the rest.
     * m_Nerves must have been set first.
     */
    public Vector getNerveSProjection (
       RxVector3 corner,
       RxVector3 rotX,
       RxVector3 rotY,
       RxVector3 rotZ,
       RxVector3 unitW,
       int width,
       int height)
    {
    	Vector n2d = new Vector();
		Spline2D nerve2D;
		
		for( SplineModel nerve : m_Nerves.values())
		{
			if (nerve.getCtrlPointCnt() > 0)
			{
				nerve2D = nerve.getCrossSection2DProjection(corner, rotX, rotY, rotZ, unitW, width, height);
				n2d.add(nerve2D);
			}
		}
		
    	return n2d;
    }

    /**
     * Like getNerveSProjection, but projects each nerve onto the plane at the given slice.
     */
    public Vector getNerveAProjection (
       RxVector3 corner,
       RxVector3 rotX,
	   RxVector3 rotY,
	   RxVector3 rotZ,
       int width,
       int height,
       int slice)
    {
    	Vector n2d = new Vector();
		Spline2D nerve2D;
		
		for( SplineModel nerve : m_Nerves.values())
		{
			if (nerve.getCtrlPointCnt() > 0)
			{
				nerve2D = nerve.getPlane2DProjection(corner, rotX, rotY, rotZ, width, height, slice);
				n2d.add(nerve2D);
			}
		}

    	return n2d;
    }

    /**
     * Records the toggle button that opened the dialog, so closing can deselect it.
     */
    public void setSource(JToggleButton button) {
		this.m_Source = button;
	}
 
	/**
	 * The OK button acts as Next.
	 */
	protected void onOK() {
		activateImplant(1);
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	/**
	 * Close deselects the source toggle and disposes the dialog; modelChangePerformed also uses
	 * this when no model remains.
	 */
	protected void onCancel()
    {
		m_Source.setSelected(false);
        dispose();
    }
    
}
