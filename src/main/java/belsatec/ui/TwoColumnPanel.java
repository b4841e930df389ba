package belsatec.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import belsatec.uikit.PanelFactory;

/**
 * Panel that aligns rows of labels and components in two columns:
 * a right aligned left column and a left aligned right column.
 */
public class TwoColumnPanel extends JPanel{
	/**
	 * When true, addRow colours the columns and outlines each cell to show the layout.
	 */
	private boolean DEBUG=false;
	private static final long serialVersionUID = 1490591661696673051L;
	private JPanel leftPanel=new JPanel();
	private JPanel rightPanel=new JPanel();

	public TwoColumnPanel(){
		super();
		// Replaces the instances created by the field initializers before anything is added to
		// them.
		leftPanel= new JPanel();
		leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
		leftPanel.setAlignmentX(JPanel.RIGHT_ALIGNMENT);//right aligned
		leftPanel.setAlignmentY(Component.TOP_ALIGNMENT);//make uniform top aligned as label and pulldown makes diffeent heights
		rightPanel= new JPanel();
		rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
		rightPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);//left aligned
		rightPanel.setAlignmentY(Component.TOP_ALIGNMENT);//make uniform top aligned as label and pulldown makes diffeent heights
		
		BoxLayout v=new BoxLayout(this,BoxLayout.X_AXIS);
		setLayout(v);
		add(leftPanel);
		add(rightPanel);

	}

	/**
	 * Adds the label, right aligned, to the left column and the component, left aligned, to the
	 * right column. An 8px strut follows each. Rows stay level only while both cells of a row are
	 * equally tall.
	 */
	public void addRow(JComponent label, JComponent comp){
		JPanel p1=new JPanel();
		p1.setLayout(new BoxLayout(p1, BoxLayout.Y_AXIS));
		p1.setAlignmentX(JPanel.RIGHT_ALIGNMENT);//right aligned
		
		p1.setAlignmentY(CENTER_ALIGNMENT);
		p1.setBackground(getBackground());
		
		JPanel p2=new JPanel();
		p2.setLayout(new BoxLayout(p2, BoxLayout.Y_AXIS));
		p2.setAlignmentX(JPanel.LEFT_ALIGNMENT);//left aligned
		
		p2.setAlignmentY(CENTER_ALIGNMENT);
		
		p2.setBackground(getBackground());
		
		JPanel p11=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		p11.add(Box.createHorizontalGlue());
		p11.add(label);
		p11.add(PanelFactory.createFillerX(7));
		p11.setBackground(getBackground());

		JPanel p22=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		p22.add(comp);
		p22.add(PanelFactory.createFillerX(7));
		p22.add(Box.createHorizontalGlue());
		p22.setBackground(getBackground());

		//center the label vertically when the component is taller
		int h1=label.getMinimumSize().height;
		int h2=comp.getMinimumSize().height;
		int fillY=0;
		if (h2>h1)fillY=(h2-h1)/2;
		if (fillY>0)p1.add(Box.createVerticalStrut(fillY));
		p1.add(p11);
		if (fillY>0)p1.add(Box.createVerticalStrut(fillY));
		p2.add(p22);
		leftPanel.add(p1);
		rightPanel.add(p2);

		leftPanel.add(Box.createVerticalStrut(8));
		rightPanel.add(Box.createVerticalStrut(8));

		if (DEBUG){
			leftPanel.setBackground(Color.yellow);
			rightPanel.setBackground(Color.cyan);
			p1.setBorder(BorderFactory.createLineBorder(Color.BLACK,1));
			p2.setBorder(BorderFactory.createLineBorder(Color.BLACK,1));
		}
	}
	public JPanel getLeftPanel(){
		return leftPanel;
	}
	public JPanel getRightPanel(){
		return rightPanel;
	}

	public void setBackground(Color bg){
		// JPanel's constructor can call setBackground before this class's fields are initialised.
		// The null checks cover that call.
		super.setBackground(bg);
		if (leftPanel!=null)leftPanel.setBackground(bg);
		if (rightPanel!=null)rightPanel.setBackground(bg);
	}
}
