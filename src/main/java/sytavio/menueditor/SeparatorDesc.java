/*
 * Describes a separator entry in the menu design editor. When a menu is built, the separator
 * becomes a label showing its name, sized by ButtonFactory and added to the parent component;
 * unlike tabs, it creates no children of its own.
 */
package sytavio.menueditor;

import java.awt.Image;

import javax.swing.JComponent;
import javax.swing.JLabel;

import sytavio.res.ResDR;
import sytavio.ui.ButtonFactory;
import sytavio.ui.DentalRecord;

/**
 * descriptor for separators in menu design editor
 */
public class SeparatorDesc extends Descriptor
{
	static final long			serialVersionUID	= 2L;
	private static final String	XML_NAME			= "separator";
	/**
	 * The icon is loaded once, when the class is first initialised, and is shared by every
	 * separator node.
	 */
	private static Image		m_Icon				= ResDR.loadIcon("i_me_separator.gif").getImage();

	/*
	 * (non-Javadoc)
	 * @see sytavio.menueditor.Descriptor#getNodeIcon()
	 */
	public Image getNodeIcon()
	{
		return m_Icon;
	}

	/*
	 * (non-Javadoc)
	 * @see sytavio.menueditor.Descriptor#createComponent(sytavio.ui.DentalRecord, sytavio.menueditor.Descriptor, javax.swing.JComponent, boolean, boolean, boolean, boolean)
	 */
	public void createComponent(DentalRecord dr, Descriptor fatherDescriptor, JComponent fatherComponent, boolean inPlanTab, boolean highLevel, boolean inProgress, boolean inScheduling)
	{
		// The label text is the descriptor name, which the root-taking constructor sets to the
		// empty string.
		JLabel l = new JLabel(m_Name);
		ButtonFactory.resizeComponent(l);
		fatherComponent.add(l);
	}

	/*
	 * constructors
	 */
	public SeparatorDesc()
	{
	}

	public SeparatorDesc(DragableNode root)
	{
		// The root argument is not used; only the empty name is passed on.
		super("");
	}

	public String cannotBeDeleted(DragableTree tree, DragableNode parent)
	{
		return null;
	}
}
