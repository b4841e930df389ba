/*
 * Runs a tooth-segmentation dialog in which the user picks a tooth on a clickable chart, sets a
 * viscosity value with a slider, and finishes, clears or closes the segmentation through the
 * ActionController. The static toothLocationMap gives each tooth key an x,y position. The inner
 * ToothMapView builds one Tooth per entry into toothMap, paints each with an icon chosen by its
 * state, and sends clicks back to setSelectedTooth. updateToothStates recomputes every state from
 * the list of already segmented teeth and the current selection; that list arrives through plan
 * events or setSegmentedToothModels. A session starts with setInitialState, selecting a tooth
 * enables Finish, and onClose ends the session.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.implant.ImplantPlanModel;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import cyrerex.BusyIndicator;
import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import sellemex.cadcam.IToothSelector;
import sellemex.cadcam.Tooth;
import sellemex.types.ToothMask;

/*****************************************************************************/

public class ToothSegmentationControlPanel extends RxDialog implements IToothSelector, ModelChangeListener
	{
	/**
	 * Receives the viscosity, finalize, clear and delete requests; the first constructor also
	 * registers this panel with it for model change events.
	 */
	protected ActionController m_Controller;
	
	JPanel            m_ImagePanel;
	JPanel            m_BasePanel;
	private String    m_TargetModule = null;
	JButton           m_FinishButton;
	JButton           m_ClearButton;
	int m_ArrayPositionOfSlice = -1,
	        m_Slices[] = null;
	private Color     m_BackgroudColor = Color.RED;
	/**
	 * Toggle that opened this panel; onClose deselects it.
	 */
	private JToggleButton m_SourceButton;
	int      m_CurrentPanel = 0;
    JLabel    m_ViscosityLabel;
    JSlider   m_ViscositySlider;
    ChangeListener  m_SliderListener;
    JCheckBox m_adaptToIoCb;
    JTextField m_adaptParam1;
    JTextField m_adaptParam2;
    JTextField m_adaptParam3;
    JTextField m_adaptParam4;
    JTextField m_adaptParam5;    

	BusyIndicator   m_BusyAnim;
	Frame m_Frame;
    private VoxelCubeUI m_VoxelCubeUI;
	
    boolean m_SegmentationReady = false;

    /**
     * Tooth objects keyed by the same numbers as toothLocationMap and filled by
     * ToothMapView.createToothMap; painting, clicking and state updates all look teeth up here.
     */
    HashMap<Integer, Tooth> toothMap;
	
	ToothMapView m_toothMapView;
    /**
     * When true, checkToothSelection ignores clicks so the chart cannot change the selection;
     * nothing in this class assigns it, so selection is allowed by default.
     */
    boolean m_editExistingMode;
    /**
     * When true, pressing on a tooth records a grab offset and dragging then moves that tooth on
     * the chart.
     */
    boolean m_dragTeethMode = false;
    boolean m_SelectMode = true;
    /**
     * Label converted from the selected tooth number and passed to finalizeToothSegmentation by
     * the Finish button.
     */
    private String  m_ToothName;
     /**
      * Tooth currently highlighted; updateToothStates marks it SELECTED last, so that state
      * overrides done and available.
      */
     private Tooth m_SelectedTooth;
    /**
     * Numbers of teeth that already have segmented models, converted with convertToAda before
     * lookup; null until the first plan event or setSegmentedToothModels call.
     */
    private Vector<String> m_DoneToothNumbers;
    
	/*************************************************************************/

	public ToothSegmentationControlPanel(VoxelCubeUI voxelCubeUI, ActionController controller, JToggleButton sourceButton) 
    {
	    super(voxelCubeUI.getMainFrame(), ResImg3D.L_TOOTH_SEGMENTATION, false, true, false);
	    m_Frame=voxelCubeUI.getMainFrame();
        m_VoxelCubeUI = voxelCubeUI;
		m_Controller = controller;
		// Registering here lets modelChangePerformed refresh the done teeth when the plan reports
		// segmented models.
		m_Controller.addModelChangeListener(this);
		m_SourceButton = sourceButton;
		createGUI();
    } // end constructor

    /**
     * Variant used without a VoxelCubeUI, as main does; it registers no listener, so done teeth
     * arrive only through setSegmentedToothModels, and onClose skips closing through the cube UI.
     */
    public ToothSegmentationControlPanel(Frame frame, ActionController controller, JToggleButton sourceButton) 
        {
        super(frame, ResImg3D.L_TOOTH_SEGMENTATION, false, true, false);
        m_Frame=frame;
        m_Controller = controller;
        m_SourceButton = sourceButton;
        createGUI();
        } // end constructor

    
    DecimalFormat m_ValueFormat;
    /**
     * True between setInitialState and onClose; sessionIsOn reports it.
     */
    boolean m_SessionIsOn=false;

	/**
	 * Builds the info header, the tooth chart, the viscosity row, the optional adapt row and the
	 * Finish, Clear and Close row, then fixes the sizes. m_Controller and m_Frame must be set
	 * first, because the listeners use the controller and the busy indicator bounds read the frame
	 * size.
	 */
	private void createGUI()
	    {
        toothMap = new HashMap<Integer, Tooth>();
        
		m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_BasePanel.setOpaque(false);
		Font infoFont = new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12);

		m_ImagePanel =  PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_ImagePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_ImagePanel.setAlignmentX(Component.CENTER_ALIGNMENT);

	    JPanel infoPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		   infoPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		infoPanel.add(Box.createHorizontalStrut(10));

		LayoutTools.setComponentSize(infoPanel, 277, 50);
		JLabel infoLabel = new JLabel(ResImg3D.L_TOOTH_SEGMENTATION_INFO);
		infoLabel.setFont(infoFont);
		infoLabel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		infoLabel.setForeground(LAFConstants.GREY0);
		infoLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		infoPanel.add(infoLabel);

		//---Add viscosity slider
		   JLabel label = new JLabel(ResImg3D.L_VISCOSITY);
		label.setForeground(LAFConstants.GREY0);
		label.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        // The percent pattern alone would multiply by 100; a multiplier of 1 shows the slider
        // value unchanged, so 50 appears as "50 %".
        m_ValueFormat = new DecimalFormat("0 %");
        m_ValueFormat.setMultiplier(1);
        m_ViscosityLabel = new JLabel(m_ValueFormat.format(50));
		m_ViscosityLabel.setForeground(LAFConstants.GREY0);
        m_ViscosityLabel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		
		// The range 0 to 100 and the start value 50 match the label's initial text.
		m_ViscositySlider = new JSlider(SwingConstants.HORIZONTAL,0,100,50);
        m_ViscositySlider.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_ViscositySlider.setToolTipText(ResImg3D.L_VISCOSITY);
		
        m_SliderListener = new ChangeListener()
            {
            public void stateChanged(ChangeEvent e)
                {
                m_ViscosityLabel.setText(m_ValueFormat.format(
                        m_ViscositySlider.getValue()));

                // The label updates on every tick, but the controller hears only the final value
                // once the drag ends, so a sweep from 20 to 80 sends just 0.8.
                if (!m_ViscositySlider.getValueIsAdjusting())
                    {
                    // The slider percentage is scaled to a fraction, so 50 becomes 0.5.
                    double val = m_ViscositySlider.getValue() * 0.01;
                    m_Controller.setToothSegmentationViscosity(val);
                    }
                } // end stateChanged
            };
        m_ViscositySlider.addChangeListener(m_SliderListener);
		
        JPanel sliderPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        sliderPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        sliderPanel.add(Box.createHorizontalStrut(10));
        sliderPanel.add(label);
        sliderPanel.add(Box.createHorizontalStrut(6));
        sliderPanel.add(m_ViscositySlider);
        sliderPanel.add(Box.createHorizontalStrut(6));
        sliderPanel.add(m_ViscosityLabel);
        sliderPanel.add(Box.createHorizontalStrut(10));

		ResImg3D.loadImage("i_jaw_track_threshold.png");
		
		JPanel m_toothSelectionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_toothSelectionPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_toothSelectionPanel.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.CENTER;
		c.weightx = 0.0;
		c.ipady = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(0,0,0,0);
		
		BufferedImage backgroudImg  = null;
		// Fallback chart size; it is replaced by the image's own size once an image is obtained.
		Dimension d = new Dimension(276,210);

        try 
			{
					String iconName = "i_FDI_toothmap.png";
		   			// Setting 0 picks the FDI chart image and any other value the ADA one.
		   			m_ToothSystem = RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0);
                	if (m_ToothSystem == 0)
		            	{
						iconName = "i_FDI_toothmap.png";
		            	if (ResImg.class.getResource(iconName) == null) backgroudImg = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB); else // blank placeholder without the picture
		            	backgroudImg = ImageIO.read(ResImg.class.getResource( iconName));
		            	}
                	else
		            	{
						iconName = "i_ADA_toothmap.png";
		            	if (ResImg.class.getResource(iconName) == null) backgroudImg = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB); else // blank placeholder without the picture
		            	backgroudImg = ImageIO.read(ResImg.class.getResource( iconName));
		            	}
			    
			    // The view is sized exactly to the picture so tooth coordinates line up with it;
			    // for the blank placeholder this stays 276 by 210.
			    d = new Dimension(backgroudImg.getWidth(),backgroudImg.getHeight());
			} 
		catch (IOException e) 
			{
			// On a read failure the image stays null and d keeps its fallback size.
			RxLogWriter.LOG.catching(e);
			}
		
		m_toothMapView = new ToothMapView(this, backgroudImg);
		m_toothMapView.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_toothMapView.setMinimumSize(d);
		m_toothMapView.setMaximumSize(d);
		m_toothMapView.setSize(d);
		m_toothMapView.setPreferredSize(d);
		// Rows 0 and 1 stay empty; the chart spans ten rows across the full width.
		c.gridy = 2;
		c.gridheight = 10;
		m_toothSelectionPanel.add(m_toothMapView, c);
		
		JPanel adaptToIOScanPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		// Only this checkbox is placed in the adapt row; the five fields below are added to no
		// panel, so Finish parses the texts set here.
		m_adaptToIoCb = new JCheckBox("Adapt to model");
		m_adaptParam1 = new JTextField (3);
		m_adaptParam1.setText(Float.toString(0.025F));
		m_adaptParam2 = new JTextField (3);
		m_adaptParam2.setText(Float.toString(0.925F));
		m_adaptParam3 = new JTextField (2);
		m_adaptParam3.setText(Double.toString(2.5));
		m_adaptParam4 = new JTextField (2);
		m_adaptParam4.setText(Integer.toString(30));
		m_adaptParam5 = new JTextField (2);
		m_adaptParam5.setText(Integer.toString(10));
		adaptToIOScanPanel.setOpaque(false);
		adaptToIOScanPanel.add(m_adaptToIoCb);
		
		// This property shows the adapt row; it also changes the gap above the slider and the
		// dialog height.
		boolean devSegmentationToModelMatching = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_SEGMENTATION_TO_MODEL);
		
		m_ImagePanel.add(infoPanel);
		m_ImagePanel.add(Box.createVerticalStrut(4));
		m_ImagePanel.add(m_toothSelectionPanel);
		if (devSegmentationToModelMatching) {
			m_ImagePanel.add(Box.createVerticalStrut(2));
		} else {
			m_ImagePanel.add(Box.createVerticalStrut(8));
		}
        m_ImagePanel.add(sliderPanel);
		if (devSegmentationToModelMatching) {
			m_ImagePanel.add(Box.createVerticalStrut(1));
			m_ImagePanel.add(adaptToIOScanPanel);
		}
        
		
        m_BasePanel.add(m_ImagePanel);

		//-----------------------------------

		m_FinishButton = new JButton(ResImg.L_FINISH);
		// Finish stays disabled until a tooth with a positive number is selected.
		m_FinishButton.setEnabled(false);

		m_FinishButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_FinishButton.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		m_FinishButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					    {
						// Clearing the selection before the controller call means that a failed
						// finalize redraws the chart with no tooth selected.
						m_SelectedTooth = null;
						// These defaults equal the field texts and remain for any value whose
						// parse fails.
						float  adaptParam1=0.025F;
						float  adaptParam2=0.925F;
						double adaptParam3=2.5;
						int    adaptParam4=30;
						int    adaptParam5=10;
						boolean  adaptationSelected = false;
						try
						    {
							// Parsing runs in order, so if the third field fails, the first two
							// keep their parsed values, the rest keep defaults, and
							// adaptationSelected stays false because it is read last.
							adaptParam1 = Float.parseFloat(m_adaptParam1.getText());
							adaptParam2 = Float.parseFloat(m_adaptParam2.getText());
							adaptParam3 = Double.parseDouble(m_adaptParam3.getText());
							adaptParam4 = Integer.parseInt(m_adaptParam4.getText());
							adaptParam5 = Integer.parseInt(m_adaptParam5.getText());
							adaptationSelected = m_adaptToIoCb.isSelected();
						    }
						catch (Exception ex)
						    {
							RxLogWriter.LOG.catching(ex);
						    }
						// Finish is disabled either way; tooth states are recomputed only when the
						// call returns false.
						if(m_Controller.finalizeToothSegmentation(m_ToothName,adaptationSelected,adaptParam1,adaptParam2,adaptParam3,adaptParam4,adaptParam5))
						    {
						    m_FinishButton.setEnabled(false);
						    }
						else
						    {
    						m_FinishButton.setEnabled(false);
	    					updateToothStates();						
						    }
					    } // end action performed
				});
		UsageTrackingTools.register(m_FinishButton,"ResImg.L_FINISH","ToothSegmentationControlPanel");
		
		m_ClearButton = new JButton(ResImg.L_CLEAR);
		m_ClearButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_ClearButton.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		m_ClearButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// Clears the segmentation, then notifies the level-set controller's
						// listeners, passing this panel's module key, which getModuleKey returns
						// as null.
						m_Controller.clearLevelSetSegmentation();
				        // Notify listeners about cleared segmentation.
				        m_Controller.getLevelSetSegmentationController().
				            fireModelChangeEvent(22, getModuleKey());
					}
				});
		UsageTrackingTools.register(m_ClearButton,"ResImg.L_FINISH","ToothSegmentationControlPanel");
		
		m_CloseButton = new JButton(ResImg.L_CLOSE);
		m_CloseButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_CloseButton.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		m_CloseButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						onClose();
					}
				});
		UsageTrackingTools.register(m_CloseButton,"ResImg.L_CLOSE","ToothSegmentationControlPanel");
		
		JPanel addPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		addPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		addPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		addPanel.add(Box.createHorizontalGlue());
		addPanel.add(m_FinishButton);
		addPanel.add(Box.createHorizontalStrut(4));
		addPanel.add(m_ClearButton);
		addPanel.add(Box.createHorizontalStrut(4));
		addPanel.add(m_CloseButton);
		addPanel.add(Box.createHorizontalGlue());
		
		m_BasePanel.add(addPanel);
		m_BasePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        add(m_BasePanel);													   

		// The adapt row needs ten extra pixels of dialog height.
		int toothpanelHeight = (devSegmentationToModelMatching? 384 : 374);

		LayoutTools.setComponentSize(addPanel, 277, 50);		
		LayoutTools.setComponentSize(m_BasePanel, 277, toothpanelHeight);
		
		addPanel.addComponentListener(new ComponentAdapter()
			{
			public void componentResized(ComponentEvent event )
				{
				RxLogWriter.LOG.debug("Size "+addPanel.getSize().toString());
				} // end componentResized
			} // end listener definition		
		);
		m_BusyAnim = new BusyIndicator();
        m_BusyAnim.setOpaque(false);

		// Places the busy indicator in the middle third of the frame; a 900 by 600 frame gives
		// bounds 300, 200, 300, 200.
		int w = m_Frame.getWidth();
        int h = m_Frame.getHeight();
        m_BusyAnim.setBounds(w /3 ,h / 3 , w / 3,h / 3);
        
    } // end createGUI()
	
    /*************************************************************************/
    
    public void onClose() {
        
        // Notify that segmentation was deleted manually (i.e. on close).
        m_Controller.getLevelSetSegmentationController().
            fireModelChangeEvent(22, getModuleKey());
        // Listeners are notified before the deletion; then edit state "E" is restored, the source
        // toggle is released and the session flag is cleared.
        m_Controller.deleteLevelSetSegmentation();

        m_Controller.setDefaultEditState("E");
        m_SourceButton.setSelected(false);
        if (m_VoxelCubeUI != null) {
            m_VoxelCubeUI.closeToothSegmentationPanel();
        }
        
        // The selected tooth goes back to available, but the field keeps its reference.
        if (m_SelectedTooth != null) {
        	m_SelectedTooth.setState(STATE_AVAILABLE);
        }
        
        m_FinishButton.setEnabled(false);
        
        m_SessionIsOn=false;
    }
	
	public JPanel getBasePanel() {
		return m_BasePanel;
	}
	
	/**
	 * Starts a session by turning on level-set mode "E" in the controller; Finish stays off until
	 * a tooth is picked.
	 */
	public void setInitialState() {
		m_Controller.setLevelSetSegmentationMode("E", true); 
	    m_FinishButton.setEnabled(false);
	    m_SessionIsOn=true;
	}
	
	public boolean sessionIsOn() {
		return m_SessionIsOn;
	}
	
    /*************************************************************************/

	public void modelChangePerformed(ModelChangeEvent event)
	{	
		// Only ID 3 is handled, and its source must be an ImplantPlanModel; all other events are
		// ignored.
		int id = event.getID();
		
		if (id == 3){
			ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
			
			m_DoneToothNumbers = plan.getSegmentedToothModels();

			updateToothStates();
		}
	} // end modelChangePerformed

	/*************************************************************************/

	public void setSegmentedToothModels(Vector<String> doneToothNumbers) {
		// Same effect as the plan event, for callers that hold the list directly.
		m_DoneToothNumbers = doneToothNumbers;
		updateToothStates();
	}
	
	/*************************************************************************/

	protected int getHelpCode() 
	{
		return 0;
	}
	
	/*************************************************************************/
	protected void onOK()
	{
		// Do nothing
	}

	/*************************************************************************/
	public void onCancel()
	{
        // Do nothing
	} 

	/*************************************************************************/

    /**
     * Get ID of this panel in dispatcher to specify target for dispatch.
     */
	public String getModuleKey()
	{
		// Returns null; both events fired by this panel carry this value.
		return null;
	}

    /**
     * Standalone preview that builds the panel with a bare frame and no controller or source
     * button, then shows its content pane in a JFrame.
     */
    private static void createAndShowGUI() {         
        JFrame frame = new JFrame();        
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);                
        ToothSegmentationControlPanel panel = new ToothSegmentationControlPanel(frame, null, null);        
        frame.getContentPane().add(panel.getContentPane());
        frame.pack();
        frame.setVisible(true);        
    }
    
	/*************************************************************************/
	@Override
	public void setSelectedToothArea(int areaNumber) {
	}

	/*************************************************************************/
	
	@Override
	public void setSelectedTooth(Tooth selectedTooth, boolean forceTag) {
		// The selection is stored before updateToothStates runs, so it is painted as SELECTED.
		m_SelectedTooth = selectedTooth;
		
		updateToothStates();
		
		int toothNum = selectedTooth.getToothNumber();
		
		// A positive number enables Finish and stores its converted label; zero or a negative
		// number disables Finish and leaves the previous label in place.
		if(toothNum > 0) {
			String toothNumber = String.valueOf(toothNum);
			m_ToothName = ToothMask.convertPermanentToothLabel(toothNumber, 1);			
			m_FinishButton.setEnabled(true);
		} else {
			m_FinishButton.setEnabled(false);
		}
	}
	
	/*************************************************************************/
	
	private void updateToothStates() {
		// Three passes run in a fixed order: reset all teeth to available, mark done ones, then
		// the selection, so later passes win; a tooth that is both done and selected ends up
		// SELECTED.
		for(Integer toothNumber: toothLocationMap.keySet()) {
			Tooth tooth = toothMap.get(toothNumber);
			tooth.setState(STATE_AVAILABLE);
		}
		

		if (m_DoneToothNumbers != null) {
			for(String fdi : m_DoneToothNumbers) {
				// Numbers that convert to zero, a negative value or nothing parseable are skipped,
				// and so is a number with no chart entry, through the null check.
				int ada = convertToAda(fdi);
				
				if (ada > 0) {
					Tooth tooth = toothMap.get(ada);
					if (tooth != null) {
						tooth.setState(STATE_DONE);
					}
				}
			}
		}
		
		if (m_SelectedTooth != null) {
			m_SelectedTooth.setState(STATE_SELECTED);
		}
	}
	
	/*************************************************************************/
	
	private int convertToAda(String toothNumStr) {
		// Convert string numbers to ADA int.
		String adaStr = ToothMask.convertPermanentToothLabel(toothNumStr, 0);
		// Stays -1 when the converted label is not an integer, which the caller treats as no
		// tooth.
		int ada = -1;
		try {
			ada = Integer.valueOf(adaStr);
		} catch(Exception ex) {
			// Do nothing.
		}
		
		return ada;
	}
	
	/*************************************************************************/
	
	public void repaintToothArea() {
		// Repaints only the chart, not the rest of the dialog.
		m_toothMapView.repaint();
	}
	
	/*************************************************************************/

	class ToothMapView extends JPanel 
    {
		/**
		 * Chart picture drawn at the origin under all tooth icons; it is null when reading failed.
		 */
		BufferedImage m_BackgroudImage;
        /**
         * Given to each Tooth; selections made on the chart come back to the outer
         * setSelectedTooth.
         */
        IToothSelector parent;
        
        public ToothMapView(IToothSelector parent, final BufferedImage backgroudImage) 
            {
        	// The listeners are installed before createToothMap fills toothMap, which works
        	// because createGUI creates toothMap before this view.
        	m_BackgroudImage = backgroudImage;
        	this.parent = parent;
        	
        	addMouseListener(new MouseAdapter() {
        		public void mousePressed(MouseEvent me) {
        			RxLogWriter.LOG.debug("mousePressed");
        			int x = me.getX();
        			int y = me.getY();

        			RxLogWriter.LOG.debug("x:" + x + " y:" + y);
        			// Selection runs first; the pass below only records which tooth was hit and
        			// where inside it, for dragging.
        			checkToothSelection(me.getX(), me.getY());
        			
        			if(m_SelectMode || m_dragTeethMode) {
        				selectedTooth = -1;

        				for(Integer toothNumber: toothLocationMap.keySet()) {
        					Tooth toothArea = toothMap.get(toothNumber);

        					// The first hit wins; a press at 60,50 on a tooth drawn at 59,45
        					// stores offsets 1 and 5.
        					boolean isClicked = toothArea.isClickedArea(x,  y);
        					if (isClicked) {
        						insideX = x - toothArea.getX();
        						insideY = y - toothArea.getY();
        						selectedTooth = toothNumber;	
        						break;
        					}
        				}
        				
        				// No tooth hit: log all tooth positions in toothLocationMap format.
        				if (selectedTooth < 0) {
        					for(Integer toothNumber: toothLocationMap.keySet()) {
        						Tooth toothArea = toothMap.get(toothNumber);     						
      						// Each line has the same form as the entries in the static initializer
      						// below.
      						RxLogWriter.LOG.debug("toothLocationMap.put(" + toothArea.getToothNumber() + ", " + "new Integer[]{" + toothArea.getX() + ", " + toothArea.getY() + "} );");        						
        					}
        				}
        				
        			}
        		}

        		public void mouseReleased(MouseEvent me) {
        		}

        		public void mouseEntered(MouseEvent me) {
        		}

        		public void mouseExited(MouseEvent me) {
        		}
        	});

        	addMouseMotionListener(new MouseMotionAdapter() {

        		public void mouseMoved(MouseEvent me) {
        		}

        		public void mouseDragged(MouseEvent me) {
        			 if (m_dragTeethMode) {
        				// A value of -1 means the last press missed every tooth.
        				if (selectedTooth >= 0) {
        	        		int x = me.getX();
        	        		int y = me.getY();

        	        		Tooth toothArea = toothMap.get(selectedTooth);

        	        		boolean isClicked = toothArea.isClickedArea(x,  y);

        	        		// The move applies only while the pointer is still over the tooth, so
        	        		// a drag that leaves its area stops moving it.
        	        		if (isClicked) {
        	        			
        	        			if (toothArea != null && insideX != 0 && insideX != 0) {
        	        				// Keeps the grab offset: with offsets 1 and 5, dragging to
        	        				// 70,60 puts the tooth at 69,55.
        	        				toothArea.setX(x - insideX);
        	        				toothArea.setY(y - insideY);

        	        				m_toothMapView.repaint();
        	        			}
        	        		} 
        				}
        			} 
        		}
        	});
        	
        	createToothMap();
            } // end constructor

        /**
         * Offset of the press point from the tooth's top left corner; mousePressed sets it and
         * dragging uses it.
         */
        int insideX = 0;
        int insideY = 0;
        /**
         * Key of the tooth grabbed by the last press, or -1 if none.
         */
        int selectedTooth = 0;
        
        /**
         * Creates one Tooth for each table entry that has a positive key and two non-negative
         * coordinates. Icon names are built from the key, so key 8 loads "tooth_ada_white_8.png".
         */
        public void createToothMap() 
        {

            // Primero inicializamos todos los dientes del mapa.
            int defaultToothNumbering = (RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0));
           
        	for(Integer toothNum : toothLocationMap.keySet()) {
        		if(toothNum>0) {
	        		Integer[] coords = toothLocationMap.get(toothNum);
	        		
	        		if(coords.length == 2 && coords[0] >= 0 && coords[1] >= 0) {
	        			Tooth toothArea = new Tooth(parent, toothNum, coords[0], coords[1]);
	     
	        			URL whiteIconPath = ResImg.class.getResource( "tooth_ada_white_" +  toothNum + ".png");
	        			URL greyIconPath = ResImg.class.getResource("tooth_ada_black_" +  toothNum + ".png");
	        			URL orangeIconPath = ResImg.class.getResource( "tooth_ada_black_" +  toothNum + ".png");
	        			URL greenIconPath = ResImg.class.getResource( "tooth_ada_lime_" +  toothNum + ".png");

	        			toothArea.loadIcons(whiteIconPath, greyIconPath, orangeIconPath, greenIconPath,  22);          		
	        			// Each tooth takes the numbering setting, default 0, the same value that
	        			// picks the chart image.
	        			toothArea.resetToothNumberingSystem(defaultToothNumbering); 
	        			
	        			toothMap.put(toothNum, toothArea);
	        		}
        		}
        	}
        }
        	
        public void checkToothSelection(int x, int y) 
             {
        	
             // Every tooth whose area contains the point is selected in turn, so where areas
             // overlap the last one in map order stays selected.
             if (!m_editExistingMode)
                 {	
                 for(Integer toothNumber: toothLocationMap.keySet()) {

            		Tooth toothArea = toothMap.get(toothNumber);

            		boolean isClicked = toothArea.isClickedArea(x,  y);

            		if (isClicked) {
            			setSelectedTooth(toothArea, true);
            		}
            	}
                 }
             }

        public void paint(Graphics g) 
        {
	    	Graphics2D g2d = (Graphics2D)g;
	        // The superclass paints the background colour first; the picture and then the icons go
	        // on top, in that order.
	        super.paint(g2d);
	        
	        g.drawImage(m_BackgroudImage, 0, 0,  null);
        	for(Integer toothNumber: toothLocationMap.keySet()) {
        		Tooth toothArea = toothMap.get(toothNumber);
        		// The pseudo icon is always drawn first as a base and the state icon goes over it;
        		// a SELECTED tooth gets the pseudo icon a second time.
        		g.drawImage(toothArea.getPseudoIcon(), toothArea.getX(), toothArea.getY(), null);

        		// A state outside the three constants shows only the base icon.
        		if (toothArea.getState() == STATE_AVAILABLE) {
        			g.drawImage(toothArea.getToothIcon(), toothArea.getX(), toothArea.getY(), null);
        		} else if (toothArea.getState() == STATE_DONE) {
        			g.drawImage(toothArea.getGreenIcon(), toothArea.getX(), toothArea.getY(), null);
        		} else if (toothArea.getState() == STATE_SELECTED) {
        			g.drawImage(toothArea.getPseudoIcon(), toothArea.getX(), toothArea.getY(), null);
        		}
        	}
        	
            
            g2d.dispose();
            
            }
        } 	
	
	public static void main(String[] args) 
	{
        // Builds the preview on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {         
                createAndShowGUI();         
            }         
        }); 

    }
	

    /**
     * Thirty-two entries, each an x,y pixel pair. The loops over teeth iterate these keys and look
     * each one up in toothMap, so every key needs a positive number and two non-negative
     * coordinates to get a Tooth.
     */
    final static HashMap<Integer, Integer[]> toothLocationMap  = new HashMap<Integer, Integer[]>();
    
    static {
    	toothLocationMap.put(1, new Integer[]{49, 98} );
    	toothLocationMap.put(2, new Integer[]{52, 78} );
    	toothLocationMap.put(3, new Integer[]{59, 60} );
    	toothLocationMap.put(4, new Integer[]{65, 45} );
    	toothLocationMap.put(5, new Integer[]{75, 32} );
    	toothLocationMap.put(6, new Integer[]{87, 24} );
    	toothLocationMap.put(7, new Integer[]{100, 19} );
    	toothLocationMap.put(8, new Integer[]{118, 16} );
    	toothLocationMap.put(9, new Integer[]{140, 14} );
    	toothLocationMap.put(10, new Integer[]{157, 18} );
    	toothLocationMap.put(11, new Integer[]{170, 24} );
    	toothLocationMap.put(12, new Integer[]{181, 34} );
    	toothLocationMap.put(13, new Integer[]{189, 45} );
    	toothLocationMap.put(14, new Integer[]{197, 60} );
    	toothLocationMap.put(15, new Integer[]{202, 81} );
    	toothLocationMap.put(16, new Integer[]{204, 99} );
    	toothLocationMap.put(17, new Integer[]{206, 120} );
    	toothLocationMap.put(18, new Integer[]{206, 140} );
    	toothLocationMap.put(19, new Integer[]{202, 160} );
    	toothLocationMap.put(20, new Integer[]{195, 174} );
    	toothLocationMap.put(21, new Integer[]{184, 188} );
    	toothLocationMap.put(22, new Integer[]{168, 195} );
    	toothLocationMap.put(23, new Integer[]{153, 201} );
    	toothLocationMap.put(24, new Integer[]{137, 204});
    	toothLocationMap.put(25, new Integer[]{122, 203} );
    	toothLocationMap.put(26, new Integer[]{107, 200} );
    	toothLocationMap.put(27, new Integer[]{92, 196} );
    	toothLocationMap.put(28, new Integer[]{78, 185} );
    	toothLocationMap.put(29, new Integer[]{65, 174} );
    	toothLocationMap.put(30, new Integer[]{56, 159} );
    	toothLocationMap.put(31, new Integer[]{52, 140} );
    	toothLocationMap.put(32, new Integer[]{50, 120} );
    }

	
	/**
	 * Tooth states set by updateToothStates and onClose and read by paint.
	 */
	public static final int STATE_AVAILABLE = 1;
	public static final int STATE_SELECTED = 2;
	public static final int STATE_DONE  = 3;
	
	
	/*************************************************************************/
	private int m_ToothSystem;

 

}
/*****************************************************************************/
