package renvitec.ui;

import javax.swing.table.AbstractTableModel;

/**
 * Table of the text box contents of a print layout object: one row per item with its label
 * (column 0), its custom text (column 1) and whether a line break follows it (column 2). The
 * arrays are the layout object's own, so changes reach the object directly.
 */
class ContentTableModel extends AbstractTableModel
{
    private static final long serialVersionUID = 1L;

    int[] m_Contents;
    boolean[] m_Breaks;
    String[] m_Texts;

    public ContentTableModel(int[] contents, boolean[] breaks, String[] texts)
    {
        m_Contents = contents;
        m_Breaks = breaks;
        m_Texts = texts;
    }

    @Override
    public int getRowCount()
    {
        // With no contents array the table is empty, whatever texts and breaks hold.
        return m_Contents == null ? 0 : m_Contents.length;
    }

    @Override
    public int getColumnCount()
    {
        return 3;
    }

    @Override
    public String getColumnName(int column)
    {
        // The panel removes the header, so the names are never shown.
        return "";
    }

    @Override
    public Class<?> getColumnClass(int column)
    {
        // Boolean for the break column makes JTable render it as a checkbox.
        return column == 2 ? Boolean.class : String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
        // Only the break column can be edited. Labels and texts are read-only in this table.
        return column == 2;
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        switch (column)
        {
            case 0:
                int item = m_Contents[row];
                // An item code outside item_strings shows an empty label instead of throwing.
                return (item >= 0 && item < ImgPrintEditor.item_strings.length) ? ImgPrintEditor.item_strings[item] : "";
            case 1:
                // texts and breaks may be null or shorter than contents. Missing entries read as
                // empty text and no break.
                return (m_Texts != null && row < m_Texts.length && m_Texts[row] != null) ? m_Texts[row] : "";
            default:
                return Boolean.valueOf(m_Breaks != null && row < m_Breaks.length && m_Breaks[row]);
        }
    }
}
