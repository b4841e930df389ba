package belsatec.uikit;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Combo box whose drop-down list is as wide as its widest item, even when the box itself is
 * narrower.
 */
public class WideComboBox<E> extends JComboBox<E>
{
	private static final long serialVersionUID = 1L;

	/** set while the popup asks for the size, so getSize gives the wide one */
	private boolean m_Layingout = false;

	public WideComboBox()
	{
		super();
	}

	@Override
	public void doLayout()
	{
		try
		{
			m_Layingout = true;
			// During the box's own layout getSize gives the real width, so the arrow button and
			// editor fit the visible box.
			super.doLayout();
		}
		finally
		{
			m_Layingout = false;
		}
	}

	@Override
	public Dimension getSize()
	{
		Dimension dim = super.getSize();
		// Outside layout, callers such as the popup sizing its list get at least the widest item's
		// width.
		if (!m_Layingout)
			dim.width = Math.max(dim.width, getWidestItemWidth());
		return dim;
	}

	/**
	 * Width of the widest item as the renderer draws it, plus room for the scroll bar.
	 */
	@SuppressWarnings("unchecked")
	private int getWidestItemWidth()
	{
		int width = 0;
		ListCellRenderer<? super E> renderer = getRenderer();
		// A throwaway list, only so the renderer has one to measure against.
		JList<E> list = new JList<E>();
		for (int i = 0; i < getItemCount(); i++)
		{
			Component c = renderer.getListCellRendererComponent(list, getItemAt(i), i, false, false);
			width = Math.max(width, c.getPreferredSize().width);
		}
		// 20 px added for the popup's scroll bar.
		return width + 20;
	}
}
