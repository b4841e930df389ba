/*
 * Wraps a single-selection JTable without a header in a transparent scroll pane. setModel replaces
 * both the kept model and the table's model. setSelected only stores the layout object, and
 * neither call reads the other.
 */
package renvitec.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * The print editor's contents table of the selected layout object, in a scroll pane. A single
 * click on the break column toggles the line break (OneClickEditor).
 */
class ContentTablePanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    JTable m_ContentTable;
    ContentTableModel m_TableModel;
    ImgPrintEditor.LayoutObject m_Selected;

    public ContentTablePanel()
    {
        super(new BorderLayout());
        m_ContentTable = new JTable();
        m_ContentTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_ContentTable.setTableHeader(null);
        m_ContentTable.setDefaultEditor(Object.class, new OneClickEditor());
        // String columns reach the Object editor through JTable's class lookup, but the model lets
        // only column 2 be edited.
        m_ContentTable.setDefaultEditor(Boolean.class, new OneClickEditor());
        JScrollPane scroll = new JScrollPane(m_ContentTable);
        // The scroll pane and its viewport are both non-opaque, so the panel's background shows
        // below the last row.
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        add(scroll, BorderLayout.CENTER);
    }

    public JTable getTable()
    {
        return m_ContentTable;
    }

    public void setModel(ContentTableModel model)
    {
        m_TableModel = model;
        m_ContentTable.setModel(model);
    }

    public void setSelected(ImgPrintEditor.LayoutObject selected)
    {
        m_Selected = selected;
    }
}
