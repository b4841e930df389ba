package belsatec.uikit;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Base of the module and settings panels: a panel laid out by a BoxLayout along one axis, lined
 * up left and top like the panels of PanelFactory, with a title border when a title is given.
 */
public class RxPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param nAxis Either BoxLayout.X_AXIS or BoxLayout.Y_AXIS
	 * @param strTitle title of the border, or null for none
	 */
	public RxPanel(int nAxis, String strTitle)
	{
		super();
		setLayout(new BoxLayout(this, nAxis));
		setAlignmentX(Component.LEFT_ALIGNMENT);
		setAlignmentY(Component.TOP_ALIGNMENT);
		if (strTitle != null)
			PanelFactory.setTitleBorder(this, strTitle);
	}
}
