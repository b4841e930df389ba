package belsatec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import belsatec.res.AdmText;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

/***
 * dialog on alignment parameters
 */
@SuppressWarnings("serial")
public class AlignmentDlg extends RxDialog {

	
	/**
	 * Alignment codes are 1 = left/top, 0 = center and 2 = right/bottom. They change as soon as a
	 * radio button is clicked, not on OK.
	 */
	private int m_AlignX;
	private int m_AlignY;
	
	/***
	 * the dialog constructor
	 * @param owner the owner frame
	 * @param source the source component to position this dialog relative to
	 * @param alignX x alignment
	 * @param alignY y alignment
	 */
	public AlignmentDlg(Frame owner, Component source,
						int alignX, int alignY) {
		
		super(owner, ResImg.L_ALIGNMENTS, true, true); // modal
		
		m_AlignX = alignX;
		m_AlignY = alignY;
	
		// The dialog is built and packed before positioning, because placement relative to another
		// component depends on the final dialog size.
		create_GUI();
		// position dialog 
		if (source != null) this.setLocationRelativeTo(source);
		else this.setLocationRelativeTo(owner);
	}
	
	/***
	 * get the chosen x alignment
	 * @return chosen alignment (1 = left, 0 = center, 2 = right)
	 */
	public int getAlignX() { return m_AlignX; }
	
	/***
	 * get the chosen y alignment
	 * @return chosen alignment (1 = top, 0 = center, 2 = bottom)
	 */
	public int getAlignY() { return m_AlignY; }
	
	/***
	 * Callback function if cancel button was pressed.
	 */
	public void onCancel() {

		dispose();
	}
	
	/***
	 * Callback function if OK button was pressed.
	 */
	public void onOK() {

		// OK and Cancel both only close the dialog. The getters return whatever was last clicked,
		// so callers cannot tell the two apart through them.
		dispose();
	}
	
	/***
	 * Callback for the "Help" button - no help available.
	 */
	protected int getHelpCode() {

		return 0;
	}
	
	/***
	 * GUI builder
	 */
	private void create_GUI() {

		 JPanel paramPanel = PanelFactory.createEmptyPanel(0);
		 paramPanel.add (createAlignmentPanelX());
		 paramPanel.add (createAlignmentPanelY());
		 getContentPane().add(paramPanel);
		 getContentPane().add(Box.createRigidArea(new Dimension(0,4)));
			 
		 addOkCancelPanel ();
		 pack();
	}

	/***
	 * create alignment panel
	 * @return the alignment panel
	 */
	private JPanel createAlignmentPanelX() {
		
		
		
		// add x-alignment
	    String[] labels = { AdmText.L_ALIGN_LEFT,
	    					AdmText.L_ALIGN_CENTER,
	    					AdmText.L_ALIGN_RIGHT};
	    // Must stay in the same order as labels. Each code is sent as the action command and
	    // parsed back in actionPerformed.
	    int [] types  = { 1, 
	    		          0, 
	    		          2};
	    
	    JRadioButton[] rbAlignments = new JRadioButton[types.length];

	    for (int n=0; n < types.length; n++) {
	    	
	    	 // need an Action which passes this corresponding alignment
			 Action action = new AbstractAction(labels[n]) {
				   
				   public void actionPerformed(ActionEvent e) {
			           String strCmd = e.getActionCommand();
			           m_AlignX = Integer.parseInt(strCmd);
			           getContentPane().repaint();
			        }
				};
				// The command must stay a plain integer string, or Integer.parseInt throws when
				// the button is clicked.
				action.putValue(Action.ACTION_COMMAND_KEY, Integer.toString(types[n]));
					
				rbAlignments[n] = new JRadioButton(action);
				
				// If the initial value is not 0, 1 or 2, no button starts selected.
				if (m_AlignX == types[n]) {
					rbAlignments[n].setSelected(true);
				}
		   }
				
		return PanelFactory.createRadioButtonPanel(ResImg.L_ALIGNMENT_X, rbAlignments);

	}
	
	/***
	 * create alignment panel
	 * @return the alignment panel
	 */
	private JPanel createAlignmentPanelY() {
		
		

		// add y-alignment
	    String[] labels = { AdmText.L_ALIGN_TOP, 
    					    AdmText.L_ALIGN_CENTER,
    					    AdmText.L_ALIGN_BOTTOM};
	    
	    // Uses the same order and codes as the x panel: top = 1, center = 0, bottom = 2.
	    int [] types  = {   1, 
	    		            0, 
	    		            2 };

	    JRadioButton[] rbAlignments = new JRadioButton[types.length];
		
	    for (int n=0; n < types.length; n++) {
	    	
	    	 // need an Action which passes this corresponding alignment
			 Action action = new AbstractAction(labels[n]) {
				   
				   public void actionPerformed(ActionEvent e) {
			           String strCmd = e.getActionCommand();
			           
			           m_AlignY = Integer.parseInt(strCmd); 
			           
			           getContentPane().repaint();
			        }
				};
				action.putValue(Action.ACTION_COMMAND_KEY, Integer.toString(types[n]));
					
				rbAlignments[n] = new JRadioButton(action);
				
				if (m_AlignY == types[n]) {
					rbAlignments[n].setSelected(true);
				}
	    }
	    
		return PanelFactory.createRadioButtonPanel(ResImg.L_ALIGNMENT_Y, rbAlignments);
	}

}
