/*
 * Abstract Swing base for a jaw's cutting options panel, building the shared row with a root-point
 * toggle and a cut button and keeping the cut button's label in step with the cut state. Clicking
 * the cut button calls AutoCutPanel.doCuts with this panel and then clears the root-point toggle.
 * Toggling root points switches the ActionController between adding root landmarks and editing
 * cutting planes. init must run before the surgical plane switch is available, and
 * createButtonPanel must run before the button text and state setters, which use the buttons it
 * creates.
 */
package torrotor.surgery;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;

import javax.media.j3d.Switch;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

public abstract class CuttingPanel extends JPanel
{
	protected ActionController actionController_;
	protected SurgeryContainer surgeryContainer_;
	
	/**
	 * Shows at most one fraction digit, e.g. 12.34 is formatted as "12.3".
	 */
	public static DecimalFormat DistanceFormat = new DecimalFormat("##.#");
	
	private JButton cancelButton_;
    private JButton doCutsButton_;
    
    protected Dimension dim_;
    
    protected AutoCutPanel autoCutPanel_;
    
    private JToggleButton addRootPointButton_;
    private JPanel rootPointObjGPanel_;
    protected JPanel rootPointObjGroupContainer_;
    
    protected boolean initDone_ = false;
    
    protected RendererPanelRT rendererPanelRT_;
    
    protected Switch surgicalPlaneSwitch_ = null;
    
    /**
     * The cut action's initial label and the text shown whenever updateCuttingButtonText gets
     * null.
     */
    protected String cutButtonText_ = ResImg3D.L_CUT;
    
    /**
     * Read by AutoCut.doCuts to decide whether the button shows the UNCUT label.
     */
    protected boolean nothingSelected_ = false;
    
    /**
     * Size and renderer come from the owning AutoCutPanel; the vertical container later holds the
     * root-point object groups added through addComponents.
     */
    public CuttingPanel(ActionController actionController, AutoCutPanel autoCutPanel) 
    {	
    	dim_ = autoCutPanel.getDimension();
    	actionController_ = actionController;
        rendererPanelRT_ = autoCutPanel.getRendererPanel();
        autoCutPanel_ = autoCutPanel;

        rootPointObjGroupContainer_ = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        rootPointObjGroupContainer_.setAlignmentX(0.5f);
        rootPointObjGroupContainer_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    }
    
    public boolean isInitDone()
    {
    	return initDone_;
    }
    
    /**
     * Needs the renderer's cube renderer to exist, since the surgical plane switch is taken from
     * it.
     */
    public void init(SurgeryContainer surgeryContainer)
    {
    	surgeryContainer_ = surgeryContainer;
    	surgicalPlaneSwitch_ = this.rendererPanelRT_.getCubeRenderer().getSurgicalPlaneSwitch();
    }
    
    public void setRootPointButtonSelected(boolean value)
    {
    	addRootPointButton_.setSelected(value);
    }
    
    public JPanel createButtonPanel()
    {
        // The action's label is fixed when it is built; later label changes go through setText on
        // the button.
        AbstractAction action = new AbstractAction(cutButtonText_, null) {
            public void actionPerformed(ActionEvent e) {
            	autoCutPanel_.doCuts(CuttingPanel.this);
            	addRootPointButton_.setSelected(false);
            }
        };
        doCutsButton_ = new JButton(action);
        doCutsButton_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        doCutsButton_.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
        
        boolean toggleButton = true;
        // Mirrors the toggle state into AutoCutPanel and the "SU" measure mode; selecting enables
        // root landmark adding and shows root points, unselecting disables adding, returns to
        // cutting-plane editing and updates template visibility.
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                final AbstractButton b = (AbstractButton) e.getSource();
                
                autoCutPanel_.setRootPointButtonSelected(CuttingPanel.this, b.isSelected());
                
                actionController_.setCephPointMeasureMode("SU", b.isSelected());
                
                if (b.isSelected()) {
                	actionController_.setRootLandmarkAddingEnabled(true);
                	actionController_.setShowRootPoints(true, false);
                	autoCutPanel_.updateRootPointObjectBrowser();
                } else {
                	actionController_.setRootLandmarkAddingEnabled(false);
                	actionController_.setModifyCuttingPlanesMode("SU", true);
                	autoCutPanel_.updateTemplateVisibility();
                }
            }
        };

        addRootPointButton_ = new JToggleButton(action);
        // The field keeps the button built by ButtonFactory with its normal and selected icons,
        // and this is the instance placed in the panel.
        addRootPointButton_ = (JToggleButton) ButtonFactory.createButton(action,
        		ResImg3D.loadIcon("i_measurements_point.png"), 
        		ResImg3D.loadIcon("i_measurements_point_s.png"),
        		ResImg3D.loadIcon("i_measurements_point_s.png"), 
        		ResImg3D.TIP_ADD_ROOT_POINT,
        		toggleButton, "m_AddRootPointButton");
        addRootPointButton_.setSelected(false);
        
        JPanel buttons = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        buttons.setOpaque(false);
        buttons.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        buttons.setAlignmentX(0.5f);
        buttons.add(addRootPointButton_);
        buttons.add(Box.createHorizontalStrut(10));
        buttons.add(doCutsButton_);
        
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        buttonPanel.setAlignmentX(0.5f);
        buttonPanel.add(buttons);
        
        // common dimension for button panel
        Dimension panelSize = buttonPanel.getPreferredSize();
        panelSize.width = dim_.width;
        buttonPanel.setPreferredSize(panelSize);
        buttonPanel.setSize(panelSize);
        buttonPanel.setMinimumSize(panelSize);
        buttonPanel.setMaximumSize(panelSize);
        
        return buttonPanel;
    }
    
    public void addComponents(JPanel rootPointObjGPanel)
    {
    	rootPointObjGroupContainer_.add(rootPointObjGPanel);
    }
    
    public void removeComponents()
    {
    	rootPointObjGroupContainer_.removeAll();
    }
    
    /**
     * A null text restores the stored default label in cutButtonText_.
     */
    public void updateCuttingButtonText(String text) {
    	
    	if (text != null) {
    		doCutsButton_.setText(text);
    	} else {
    		doCutsButton_.setText(cutButtonText_);
    	}
    }
    
    public void updateCuttingButtonState(boolean  selected) {
    	doCutsButton_.setSelected(selected);
    }
    
    public void setCuttingButtonText(String buttonText) {
    	this.cutButtonText_ = buttonText;
    }
    
    /**
     * The flag is stored and the label changes at once: UNCUT when set, the default label
     * otherwise.
     */
    public void setNothingSelected(boolean value) {
    	nothingSelected_ = value;
    	
    	if (nothingSelected_) {
    		updateCuttingButtonText(ResImg3D.L_UNCUT);
    	} else {
    		updateCuttingButtonText(null);
    	}
    }
    
    public boolean nothingSelected() {
    	return nothingSelected_;
    }
}
