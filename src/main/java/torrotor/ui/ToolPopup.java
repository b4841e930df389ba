/*
 * Builds a non-modal popup dialog of icon buttons stacked in titled sections, three buttons per
 * row. The constructor lays out annotation buttons, then the given view buttons, then the current
 * UI's popup list, then any extra source. In the third section and in the extra source, String
 * entries start new headers. Source buttons are copied rather than moved, and most copies close
 * the popup once their action has run. A toolkit-wide mouse listener closes the dialog on a press,
 * release or click outside it, and removes itself once the dialog is no longer showing.
 */
package torrotor.ui;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.TextButtonPanel;
import belsatec.uikit.RxDialog;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

public class ToolPopup extends RxDialog{
	/**
	 * Vertical container for every header and row panel; insideOfPopup also uses it for
	 * hit-testing.
	 */
	private JPanel buttons = null;
	
	public ToolPopup(IRxApplication app, LinkedList<AbstractButton> viewButtons, AbstractUI currentUI, 
			IPopupMenuButtons additionalButtonSource)
	{
		super(app.getMainFrame(),null,false,false,true);
		
		buttons = new JPanel();
  		buttons.setOpaque(true);
  		buttons.setBackground(LAFConstants.TAB_BLUE);
  		buttons.setLayout(new BoxLayout(buttons,BoxLayout.Y_AXIS));
  		buttons.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
  		JPanel title = getLabelPanel(ResImg.L_TB_V_G2); 
  		buttons.add(title);
  		buttons.add(Box.createVerticalStrut(4));
  		
  		// count is the number of buttons in the current row sequence, and count%3 == 0 means the
  		// next button starts a new row; rowp is the row being filled.
  		int count = 0;
  		JPanel rowp = null;
		
		LinkedList<AbstractButton> myMeasureButtons = new LinkedList<>();
		myMeasureButtons.addAll(currentUI.getPopupAnnotationButtonList());
		
		for (AbstractButton b:myMeasureButtons) {
			b.setOpaque(false);
			
			if (count%3 == 0){
	  		 	JPanel buttonrow = new JPanel();
	  		 	buttonrow.setOpaque(false);
	  		 	buttonrow.setLayout(new BoxLayout(buttonrow,BoxLayout.X_AXIS));
	  		 	rowp = buttonrow;
	  		 	buttons.add(rowp);
	  		 }
	  		 
			// The copy goes into the popup so the original button stays in its own toolbar.
			TextButtonPanel button = new TextButtonPanel(copyButton(b),rowp);
		 	button.setBorder(BorderFactory.createEmptyBorder(1,1,0,1));
		 	button.setTitlePanelVisible(false);
		 	rowp.add(button);
		 	count++;
		 }
		 
		 // Pads a short last row with one 32-pixel strut per empty slot: for example, 4 buttons
		 // leave 4%3 == 1, so the second row gets two struts to fill three slots.
		 if (count%3 == 1){
	 		 rowp.add(Box.createHorizontalStrut(32));
	 		 rowp.add(Box.createHorizontalStrut(32));
	 	}
		 if (count%3 == 2){
	 		 rowp.add(Box.createHorizontalStrut(32));
	 	}
		
		buttons.add(Box.createVerticalStrut(8));
		title = getLabelPanel(ResImg.L_TB_V_G1); 
  		buttons.add(title);
  		buttons.add(Box.createVerticalStrut(4));
  		
		count = 0;
  		rowp = null;
  		
		for (AbstractButton b:viewButtons) {
			b.setOpaque(false);
			
			if (count%3 == 0){
	  		 	JPanel buttonrow = new JPanel();
	  		 	buttonrow.setOpaque(false);
	  		 	buttonrow.setLayout(new BoxLayout(buttonrow,BoxLayout.X_AXIS));
	  		 	rowp = buttonrow;
	  		 	buttons.add(rowp);
	  		 }
	  		 
			TextButtonPanel button = new TextButtonPanel(copyButton(b),rowp);
		 	button.setTitlePanelVisible(false);
		 	rowp.add(button);
		 	count++;
		 }
		 
		 if (count%3 == 1){
	 		 rowp.add(Box.createHorizontalStrut(32));
	 		 rowp.add(Box.createHorizontalStrut(32));
	 	}
		 if (count%3 == 2){
	 		 rowp.add(Box.createHorizontalStrut(32));
	 	 }
		 
		// Entries here are either String headers or buttons; a null list gives an empty section.
		LinkedList uiButtonList = new LinkedList<>();
		if (currentUI.getPopupButtonList() != null) {
			uiButtonList.addAll(currentUI.getPopupButtonList());
		}
		
		if ((currentUI.getPopupButtonList() != null) && !currentUI.getPopupButtonList().isEmpty()) {
			 count = 0;
	  		 rowp = null;
			 for (Object ob : uiButtonList) {
				 if (ob instanceof String) {
					 buttons.add(Box.createVerticalStrut(8));
					 title = getLabelPanel((String)ob);
					 buttons.add(title);
					 buttons.add(Box.createVerticalStrut(4));
					 
					 // Before counting restarts under the new header, the row above it is padded
					 // out the same way as at the end of a section.
					 if (count%3 == 1){
				    		 rowp.add(Box.createHorizontalStrut(32));
				    		 rowp.add(Box.createHorizontalStrut(32));
				    	 }
				     if (count%3 == 2){
				    		 rowp.add(Box.createHorizontalStrut(32));
				    	 }
					 
					 count = 0;
					 continue;
				 }
				 
				 if (ob instanceof AbstractButton) {
					  AbstractButton copyButton = copyButton((AbstractButton)ob);
					  
					  // Only JButton and JToggleButton sources yield a copy; other entries are
					  // skipped without using a slot.
					  if (copyButton != null) {
						 if (count%3 == 0){
				  		 	JPanel buttonrow = new JPanel();
				  		 	buttonrow.setOpaque(false);
				  		 	buttonrow.setLayout(new BoxLayout(buttonrow,BoxLayout.X_AXIS));
				  		 	rowp = buttonrow;
				  		 	buttons.add(rowp);
				  		 }
				  		 
					 	TextButtonPanel button = new TextButtonPanel(copyButton, rowp);
					 	button.setTitlePanelVisible(false);
					 	rowp.add(button);
					 	count++;
					    }
				 }
				 
			 }
			 
			 if (count%3 == 1){
	    		 rowp.add(Box.createHorizontalStrut(32));
	    		 rowp.add(Box.createHorizontalStrut(32));
	    	 }
			 if (count%3 == 2){
	    		 rowp.add(Box.createHorizontalStrut(32));
	    	 }
		}
		
		if (additionalButtonSource != null) {
			addRowButtons(additionalButtonSource.getPopupMenuButtons());
		}
		
		m_OutermostPanel.setBorder(null);
		m_OutermostPanel.add(buttons);
  		pack();
  		
  		// close the popup when a mouse press, release or click happens outside of it
  		Toolkit.getDefaultToolkit().addAWTEventListener(
	    	        new AWTEventListener() {
						@Override
						public void eventDispatched(AWTEvent e) {
							try {
								
								// The first event of any kind after the dialog stops showing
								// unregisters this global listener, so it does not outlive the
								// popup.
								if (!isShowing()) {
		    	        		   	Toolkit.getDefaultToolkit().removeAWTEventListener(this);
		    	        		   	onOK();
		    	        		   	return;
		    	        	   }
		    	        	
		    	        	  if (e instanceof MouseEvent) {
		    	        		   MouseEvent me = (MouseEvent)e;
		    	        		   Point p = me.getLocationOnScreen();
		    	        		   Rectangle r = getBounds();
		    	        		   
		    	        		   
		    	        		   if (me.getID() == MouseEvent.MOUSE_MOVED) {
		    	        		   } else if (me.getID() == MouseEvent.MOUSE_DRAGGED) {
		    	        		   }
		    	        		   
		    	        		   // Moves and drags are ignored; only press, release and click
		    	        		   // events outside the popup close it, and the close is deferred
		    	        		   // through delayedClose.
		    	        		   if (me.getID() == MouseEvent.MOUSE_PRESSED || me.getID() == MouseEvent.MOUSE_RELEASED || me.getID() == MouseEvent.MOUSE_CLICKED) {
		    	        			   
		    	        			   if (!insideOfPopup(p)) {
		    	        				   delayedClose();
		    	        			   }
		    	        		   }
		    	        	  }
							} catch (Throwable e1) {
							}
						}
		    	    
		  		  },AWTEvent.MOUSE_EVENT_MASK + AWTEvent.MOUSE_MOTION_EVENT_MASK + AWTEvent.MOUSE_WHEEL_EVENT_MASK);
	}
	
	/**
	 * Returns true if pnt lies in comp's bounds, if comp is a JComboBox whose drop-down is open,
	 * or if any descendant matches recursively. As a result, clicks in an open combo list, which
	 * may lie outside the dialog, do not close the popup.
	 */
	public boolean containsPoint(Component comp, Point pnt)
	{
		if (comp.getBounds().contains(pnt)){
			comp.getAccessibleContext().getAccessibleName();
			return true;
		}
		if (comp instanceof JComboBox) {
	    JComboBox b = (JComboBox)comp;
	    if (b.isPopupVisible()) {
	    	return true;
	    }
	  }
	  if ((comp instanceof Container))
	  {
	    Component[] comps = ((Container)comp).getComponents();
	    int y = comps.length;
	    for (int x = 0; x < y; x++)
	    {
	      if (containsPoint(comps[x], pnt)) {
	        return true;
	      }
	    }
	  }
	  return false;
	}
	
	/**
	 * Checks the dialog's own bounds first, then falls back to the recursive component test on the
	 * buttons panel.
	 */
	private boolean insideOfPopup(Point p) {
		Rectangle r = getBounds();
		
		
		if (r.contains(p)) {
			return true;
		}
		
		if (containsPoint(buttons,p)) {
			return true;
		}
		
		return false;
	}
	  	
	/**
	 * Copies the icons and tooltip, and shares the action listeners with the source, so a press on
	 * the copy runs the source's actions. The copy is fixed to its icon's size. Returns null for
	 * any type other than JButton or JToggleButton.
	 */
	private AbstractButton copyButton(AbstractButton ob)
	{
		AbstractButton copyButton = null;
		
			if ((ob instanceof JButton)) {
				final JButton b = (JButton)ob;
				JButton copyB = new JButton();
				
				copyB.setIcon(b.getIcon());
				copyB.setPressedIcon(b.getPressedIcon());
				copyB.setRolloverIcon(b.getRolloverIcon());
				copyB.setRolloverSelectedIcon(b.getRolloverSelectedIcon());
				copyB.setSelectedIcon(b.getSelectedIcon());
				
				// Unless the source carries the don't-close-popup client property, the copy also
				// closes the popup; invokeLater defers onOK until the current event, including the
				// shared listeners, has finished.
				if (b.getClientProperty("Romexis.Dont.Close.Popup") == null) {
					copyB.addActionListener(new ActionListener(){
						@Override
						public void actionPerformed(ActionEvent ae) {
							SwingUtilities.invokeLater(new Runnable() {
								
								@Override
								public void run() {
									onOK();
								}
							});
						}
						
					});
				}
				
				 for (ActionListener al : b.getActionListeners()) {
					 copyB.addActionListener(al);
				 }
				 copyButton = copyB;
			}
			
			if ((ob instanceof JToggleButton)) {
				final JToggleButton b = (JToggleButton)ob;
				JToggleButton copyB = new JToggleButton();
				copyB.setSelected(b.isSelected());
				copyB.setIcon(b.getIcon());
				copyB.setPressedIcon(b.getPressedIcon());
				copyB.setRolloverIcon(b.getRolloverIcon());
				copyB.setRolloverSelectedIcon(b.getRolloverSelectedIcon());
				copyB.setSelectedIcon(b.getSelectedIcon());
				
				 for (ActionListener al : b.getActionListeners()) {
					 copyB.addActionListener(al);
				 }
				 
				 if (b.getClientProperty("Romexis.Dont.Close.Popup") == null) {
						copyB.addActionListener(new ActionListener(){
							@Override
							public void actionPerformed(ActionEvent ae) {
								// Mirrors the copy's new selected state back onto the source
								// toggle, so the source stays in step after the popup is disposed.
								b.setSelected(((JToggleButton)ae.getSource()).isSelected());
								SwingUtilities.invokeLater(new Runnable() {
									
									@Override
									public void run() {
										onOK();
									}
								});
								
							}
						});
				 }
				 
				 copyButton = copyB;
			}
	
			copyCornerMenuClientProperty(ob,copyButton);
			
			if (copyButton != null) {
				copyButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
				Icon image = copyButton.getIcon();
    			// The icon is read without a check, so a copied button needs a non-null icon.
    			int w = image.getIconWidth();
    			int h = image.getIconHeight();
    			
    			copyButton.setMinimumSize(new Dimension(w,h));
    			copyButton.setPreferredSize(new Dimension(w,h));
    			copyButton.setMaximumSize(new Dimension(w,h));
    			copyButton.setToolTipText(ob.getToolTipText());
    			copyButton.setOpaque(false);
			}
		return copyButton;
	}
	
	/** copy client property "Romexis.cornerMenu" from source to target and if not available do nothing **/
	private void copyCornerMenuClientProperty(AbstractButton source, AbstractButton target){ 
		Object cornerMenu = source.getClientProperty("Romexis.cornerMenu");
		if (cornerMenu != null) {
			target.putClientProperty("Romexis.cornerMenu", cornerMenu);
		}
	}
	
	/**
	 * Overrides getBackground and isOpaque directly, so this header stays an opaque grey band
	 * whatever setters or the look and feel try to change; the text is white, plain and 14 point.
	 */
	private static JPanel getLabelPanel(String label)
  	{
		JPanel p = new JPanel()
  		{
			public Color getBackground() { return LAFConstants.GREY5; }
			
			public boolean isOpaque(){ return true; }
  		};
  		
  		p.setBorder(BorderFactory.createEmptyBorder(1,4,1,1));
  			
		JLabel textLabel = new JLabel(label);
		textLabel.setForeground(Color.WHITE);
		textLabel.setFont(new Font(RomexisLookAndFeel.getFontName(),Font.PLAIN,14));
		p.setLayout(new BorderLayout());
		p.add(textLabel,BorderLayout.CENTER);
		return p;
  	}
	
	/**
	 * Defers onOK to a later event-queue pass instead of disposing inside the AWT listener
	 * callback.
	 */
	private void delayedClose()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				onOK();
			}
		});
	}

	/**
	 * Both onOK and onCancel just dispose the dialog.
	 */
	public void onOK()
	{
		dispose();
	}

	@Override
	public void onCancel() {
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
	
	/**
	 * Unlike the constructor's sections, entries are added as they are, without copying or
	 * wrapping; each non-String entry must be a JComponent or the cast throws. Header handling,
	 * row padding and the restart of counting follow the constructor's third section.
	 */
	private void addRowButtons(LinkedList<Object> list){
		if (list.isEmpty()) return;
		
		int count = 0;
  		JPanel rowp = null;
		
		for (Object ob:list){
			if (ob instanceof String) {
				buttons.add(Box.createVerticalStrut(4));
				JPanel title = getLabelPanel((String)ob);
				buttons.add(title);
				buttons.add(Box.createVerticalStrut(4));
				
				if (count%3 == 1){
		    		 rowp.add(Box.createHorizontalStrut(32));
		    		 rowp.add(Box.createHorizontalStrut(32));
		    	}
		    	if (count%3 == 2){
		    		 rowp.add(Box.createHorizontalStrut(32));
		    	}
				
		    	count = 0;
				continue;
			} 
			
			if (count%3 == 0){
	  		 	JPanel buttonrow = new JPanel();
	  		 	buttonrow.setOpaque(false);
	  		 	buttonrow.setLayout(new BoxLayout(buttonrow,BoxLayout.X_AXIS));
	  		 	rowp = buttonrow;
	  		 	buttons.add(rowp);
			}
			
			JComponent button = (JComponent)ob;
		 	rowp.add(button);
		 	count++;
		}
	}
}
