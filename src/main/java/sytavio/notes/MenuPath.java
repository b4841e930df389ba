package sytavio.notes;

import java.io.Serializable;
import java.util.LinkedList;

import sytavio.menueditor.RootDesc;
import sytavio.menus.DentalMenuItem;

/**
 * The menus a note was charted through, from the button's menu to the item chosen, by menu ID.
 */
public class MenuPath implements Serializable
{
	static final long serialVersionUID = 1L;

	private LinkedList<Integer> m_IDs = new LinkedList<Integer>();

	public MenuPath()
	{
	}

	/**
	 * A path of one menu.
	 */
	public MenuPath(int menuID)
	{
		m_IDs.add(menuID);
	}

	public void addToMenuPath(int menuID)
	{
		m_IDs.add(menuID);
	}

	public int size()
	{
		return m_IDs.size();
	}

	public boolean isEmpty()
	{
		return m_IDs.isEmpty();
	}

	/**
	 * @return the ID of the i-th menu of the path
	 */
	public int getMenuIDat(int i)
	{
		// Indexes run from 0 to size() - 1; others throw IndexOutOfBoundsException.
		return m_IDs.get(i);
	}

	/**
	 * @return the text of the i-th menu of the path, "" when the content has no such menu
	 */
	public String getMenuText(RootDesc cc, int i)
	{
		// cc must not be null. An ID the content no longer knows shows as "".
		DentalMenuItem m = cc.getMenu(getMenuIDat(i));
		return m == null ? "" : m.getDescription();
	}

	/**
	 * @return the item chosen (the last menu of the path), or null
	 */
	public DentalMenuItem getFinalNode(RootDesc cc)
	{
		if (m_IDs.isEmpty())
			return null;
		// The last ID is the item chosen. This gives null when the content has no menu with that
		// ID.
		return cc.getMenu(m_IDs.getLast());
	}

	/**
	 * @return the text of the item chosen, "" when there is none
	 */
	public String getFinalNodeText(RootDesc cc)
	{
		DentalMenuItem m = getFinalNode(cc);
		return m == null ? "" : m.getDescription();
	}

	@Override
	public String toString()
	{
		// For example, "[12, 40]": the IDs in order, button's menu first.
		return m_IDs.toString();
	}
}
