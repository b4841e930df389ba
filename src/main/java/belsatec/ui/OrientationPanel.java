/*
 * A square template-image preview is shown with four radio buttons around it for 0, 90, 180 and
 * 270 degrees. The buttons sit with 90 on top, 180 on the left, 0 on the right and 270 at the
 * bottom. Clicking a button writes its angle into the shared TemplateImage and informs the
 * optional listener. In the other direction, setTemplateImage and setOrientation rebuild the
 * preview and select the button whose angle matches the template.
 */
package belsatec.ui;

import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import belsatec.res.ResBase;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;

import sellemex.types.CTemplateImage;
import sellemex.typesg.TemplateImage;

public class OrientationPanel extends JPanel {
	private TemplateImage m_TemplateImage;
	private final ImageControl m_ImageCtrl;
	/**
	 * Index-parallel with m_Orientations: button n stands for angle m_Orientations[n].
	 */
	private final JRadioButton m_RbOrientation[] = new JRadioButton[4];
	private final int m_Orientations[] = {0, 90, 180, 270};
	private IImageParamListener m_ImageParamListener;

	/**
	 * Constructor
	 * @param templateImage
	 * @param size
	 * @param imageParamListener the listener notified of orientation changes
	 */
	public OrientationPanel(TemplateImage templateImage, int size, IImageParamListener imageParamListener) {
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setAlignmentX(0);  setAlignmentY(0);
		
		m_ImageParamListener = imageParamListener;
		
		m_TemplateImage = templateImage;
		
		// A null template is replaced by a new one of image type 3, so later calls always have an
		// object to read and write.
		if (m_TemplateImage == null) {
			m_TemplateImage = new TemplateImage();
			m_TemplateImage.setImageType(3);
		}

		final boolean setBorder = false, showTitlePanel =  false, showAnnotations = false; 
		// The preview must exist before createGUI, which places it in the center row.
		m_ImageCtrl = new ImageControl(null, null, setBorder, showTitlePanel, 1, 1);
		m_ImageCtrl.setCTemplateImage(new CTemplateImage(m_TemplateImage), showAnnotations);
		m_ImageCtrl.setBorder(null);
		LayoutTools.setComponentSize(m_ImageCtrl, size, size);
		
		createGUI();		
	}
	

	public void setTemplateImage(TemplateImage templateImage) {
		m_TemplateImage = templateImage;

		final boolean showAnnotations = false;
		m_ImageCtrl.setCTemplateImage(new CTemplateImage(m_TemplateImage), showAnnotations);
        
    	// Only a button whose angle equals the template orientation exactly is selected; any other
    	// value leaves the previous selection in place.
    	for (int n = 0; n < m_RbOrientation.length; n++) {
    		if (m_TemplateImage.getOrientation() == m_Orientations[n])
    			m_RbOrientation[n].setSelected(true);  
    	}
 	}
	
	
	public void setOrientation(int orientation) {
		// The current template is changed in place and then passed back through setTemplateImage
		// to refresh the preview and the buttons.
		m_TemplateImage.setOrientation(orientation);
		setTemplateImage(m_TemplateImage);
	}
	
	
	public int getOrientation() {
		return m_TemplateImage.getOrientation();
	}

		
	/**
	 * sets the readonly status
	 * @param value
	 */
	public void setReadOnly(boolean value) {
    	if (m_RbOrientation != null) {
    		for (int i = 0; i < m_RbOrientation.length; i++) {
        		m_RbOrientation[i].setEnabled(!value);
        		m_RbOrientation[i].setFocusable(!value);
    		}
    	}
	}
	

	void createGUI() {
		
		ButtonGroup group = new ButtonGroup();
		for (int n = 0; n < m_RbOrientation.length; n++) {
			// Each button's action command holds its angle as a decimal string, parsed back here.
			// The template is updated before the listener is called, so the listener sees the new
			// orientation.
			Action action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					String str = e.getActionCommand();
					int orientation = Integer.parseInt(str);
					m_TemplateImage.setOrientation(orientation);
					if (m_ImageParamListener != null)
						m_ImageParamListener.orientationChanged(orientation);
			
					repaint();
				}
			};
			action.putValue(Action.ACTION_COMMAND_KEY, Integer.toString(m_Orientations[n]));
			
        	m_RbOrientation[n] = new JRadioButton(action);
        	m_RbOrientation[n].setMargin(new Insets(2,2,2,2));
        	group.add(m_RbOrientation[n]);
        	   	
    		// The initial selection follows the template's orientation; the ButtonGroup keeps at
    		// most one button selected.
    		if (m_TemplateImage.getOrientation() == m_Orientations[n])
    			m_RbOrientation[n].setSelected(true);  
    	}
		
		// Glue on both sides centers the 90-degree button above the preview; the bottom row does
		// the same for 270.
		JPanel topPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		topPanel.add(Box.createHorizontalGlue());
		topPanel.add(m_RbOrientation[1]);
		topPanel.add(Box.createHorizontalGlue());

		JPanel centerPanel =PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); 
		centerPanel.add(m_RbOrientation[2]);		
		centerPanel.add(m_ImageCtrl);
		centerPanel.add(m_RbOrientation[0]);
		
		JPanel bottomPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		bottomPanel.add(Box.createHorizontalGlue());
		bottomPanel.add(m_RbOrientation[3]);
		bottomPanel.add(Box.createHorizontalGlue());

		add(topPanel);
		add(centerPanel);
		add(bottomPanel);

		PanelFactory.setTitleBorder(this, ResBase.L_SENSOR_ORIENTATION, 0, 0, 0, 0);		
	}
}
