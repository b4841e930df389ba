/*
 * Vertical Swing container that stacks ObjectSelectionGroup panels inside one inner panel and ties
 * its own size to theirs. createUI must run before groups are added, because it builds the inner
 * panel that addGroup and removeGroup fill. Each add or remove re-sums the groups' preferred
 * heights and revalidates this panel, the inner panel and the optional parent. Each content-change
 * or panel-activation callback re-sums the heights the same way. The size reported to layouts is
 * the layout's preferred size with its height capped by the maximum height.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import belsatec.ui.IPanelFiFoAction;
import belsatec.uikit.PanelFactory;

import ralradex.tools.RxLogWriter;

public class ObjectBrowserPanel extends JPanel implements
        ObjectSelectionGroupNotification, IPanelFiFoAction
{
    private JPanel m_InnerPanel;
    /**
     * Kept in the same order as the inner panel's children, so an index passed to addGroup names
     * the same slot in both.
     */
    private ArrayList<ObjectSelectionGroup> m_Groups = new ArrayList<ObjectSelectionGroup>();

    int m_PanelWidth = 300;

    private Component m_Parent;

    private JScrollPane m_ScrollPane;
    private int m_TotalHeight;

    private String m_Id;

    private int m_MaxHeightFinal = 2000;

    /**
     * Default cap applied by getPreferredSize until setMaxHeight replaces it.
     */
    private int m_MaxHeight = m_MaxHeightFinal;

    private int m_MinHeight = 20;

    private static final boolean DEBUG = false;

    public ObjectBrowserPanel()
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setAlignmentY(Component.TOP_ALIGNMENT);
        setAlignmentX(Component.CENTER_ALIGNMENT);
        setOpaque(false);

    }

    public void addGroup(int index, ObjectSelectionGroup group)
    {
        // Any negative index appends. A non-negative index inserts and must not exceed the current
        // group count, or ArrayList.add throws IndexOutOfBoundsException.
        if (index > -1)
        {
            m_Groups.add(index, group);
            m_InnerPanel.add(group.getBasePanel(), index);
        }
        else
        {
            m_Groups.add(group);
            m_InnerPanel.add(group.getBasePanel());
        }

        // Heights are re-summed before the revalidate calls, so the parent's next layout pass sees
        // the added group.
        updatePrefferedHeight();
        m_InnerPanel.revalidate();
        if (m_Parent != null)
        {
            m_Parent.revalidate();
            m_Parent.repaint();
        }
        this.revalidate();
        this.repaint();
    }

    public void addGroup(ObjectSelectionGroup group)
    {
        addGroup(-1, group);
    }

    public boolean removeGroup(ObjectSelectionGroup group)
    {
        // A null group skips the panel removal, and the list removal then only reports whether a
        // null entry was present.
        if (group != null)
        {

            m_InnerPanel.remove(group.getBasePanel());
        }
        boolean ret = m_Groups.remove(group);
        updatePrefferedHeight();
        if (m_Parent != null)
        {
            m_Parent.revalidate();
            m_Parent.repaint();
        }
        this.revalidate();
        this.repaint();
        return ret;
    }

    public void setMinHeight(int h)
    {
        m_MinHeight = h;
    }

    public void setMaxHeight(int h)
    {
        m_MaxHeight = h;
    }

    public void updatePrefferedHeight()
    {
        int total = 0;
        for (ObjectSelectionGroup g : m_Groups)
        {
            total += g.getHeight();
        }
        // With no groups, or only zero-height ones, the method returns before touching the inner
        // panel, so it is harmless before createUI.
        if (total == 0)
        {
            return;
        }

        int prefHeight = 144;

        m_TotalHeight = total;
        m_InnerPanel.revalidate();
        revalidate();
        repaint();
        m_InnerPanel.repaint();
        if (m_Parent != null)
        {
            m_Parent.revalidate();
            m_Parent.repaint();
        }

    }

    public void setPanelWidth(int w)
    {
        m_PanelWidth = w;
    }

    public int getPanelWidth()
    {
        return m_PanelWidth;
    }

    public void setParent(Component parent)
    {
        m_Parent = parent;
    }

    public void createUI()
    {

        RxLogWriter.LOG.debug("ObjectBrowserPanel[" + m_Id + "]::createUI()");

        m_InnerPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_InnerPanel.setOpaque(false);
        m_InnerPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

        this.add(m_InnerPanel);

    }

    /**
     * Takes the layout's preferred size and caps only the height. For example, content 2500 tall
     * reports 2000 under the default cap.
     */
    @Override
    public Dimension getPreferredSize()
    {
        Dimension d = super.getPreferredSize();
        d.height = Math.min(d.height, m_MaxHeight);
        return d;

    }

    /**
     * Minimum and maximum both equal the capped preferred size, so a BoxLayout parent gives this
     * panel exactly that size.
     */
    @Override
    public Dimension getMinimumSize()
    {
        return getPreferredSize();

    }

    @Override
    public Dimension getMaximumSize()
    {
        return getPreferredSize();

    }

    @Override
    public void onContentChanged()
    {
        updatePrefferedHeight();
    }

    public void setId(String id)
    {
        m_Id = id;
    }

    /**
     * The height arguments are not used here; only the group heights are re-summed.
     */
    @Override
    public void onContentResized(int availableHeight, int maxHeight)
    {
        updatePrefferedHeight();
        this.repaint();
    }

    @Override
    public void onPanelActivated(int availableHeight, int maxHeight)
    {
        updatePrefferedHeight();
        this.repaint();
    }
}
