/*
 * Holds one toolbar group's state in public fields and builds a hidden mini panel with a single
 * icon button. Clicking that button replays a right-button mouse release to the main panel's mouse
 * listeners, so a plain click reaches whatever those listeners do on a right-click.
 */
package belsatec.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ralradex.tools.RxLogWriter;

public class ToolBarInfo  {
	public String title;
	public LinkedList<AbstractButton> buttons;
	public int[] button_ids;
	public int subID;
	public int mainID;
	public JPanel panel;
	public JPanel main;
	public int perRow;
	public JPanel mini;
	public ArrayList<JPanel> panels;
	public JLabel titleLabel;
	public int count;
	public AbstractAction action;
	public boolean showTitle;
	public ToolBarInfo(){
		mini=new JPanel();
		mini.setAlignmentY(0);
		mini.setLayout(new BoxLayout(mini, BoxLayout.X_AXIS));
		mini.setOpaque(false);
		JButton but=new JButton(RomexisToolBar.iup);
		but.setRolloverIcon(RomexisToolBar.iup_h);
		but.setSelectedIcon(RomexisToolBar.iup_s);
		but.setPressedIcon(RomexisToolBar.iup_s);
		but.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				RxLogWriter.LOG.debug("ToolBarInfo:getting mouse listeners");
				// main must be assigned before the first click; the listeners are read at click
				// time, so listeners added later are included.
				for(MouseListener ml:main.getMouseListeners()){
					RxLogWriter.LOG.debug("ToolBarInfo:signaling:"+ml.getClass().getName());
					// The synthetic event uses the button as its source, with click count 1, popup
					// trigger true and BUTTON3.
					ml.mouseReleased(new MouseEvent(but, ae.getID(), ae.getWhen(),
							ae.getModifiers(), but.getX(), but.getY(),
								1, true, MouseEvent.BUTTON3));
				}
			}
		});
		// Fixing all four sizes to the iup icon keeps the layout from stretching the button.
		Dimension d=new Dimension(RomexisToolBar.iup.getIconWidth(), RomexisToolBar.iup.getIconHeight());
		but.setMaximumSize(d);
		but.setMinimumSize(d);
		but.setPreferredSize(d);
		but.setSize(d);
		but.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		but.setOpaque(false);
		mini.add(but);
		mini.setVisible(false);
	}
}
