/*
 * Cell editor that never shows an editing component. A single click ends the edit at once and, in
 * column 2 of a ContentTableModel table, flips that row's break flag.
 */
package renvitec.ui;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

    /**
     * Cell editor that starts on a single click.
     */
class OneClickEditor extends DefaultCellEditor
{
    public OneClickEditor()
    {
        super(new JTextField(""));
        // Starting on one click sends every single click straight into
        // getTableCellEditorComponent.
        setClickCountToStart(1);

    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column)
    {

        // editing column 2 toggles the row's break flag instead of opening an editor

        if (column == 2)
        {
            if (table.getModel() instanceof ContentTableModel)
            {
                ContentTableModel m = (ContentTableModel) table.getModel();
                if (m.m_Breaks[row])
                {
                    m.m_Breaks[row] = false;
                }
                else
                {
                    m.m_Breaks[row] = true;
                }
                table.repaint();
                // Firing a data change makes the table repaint the flipped flag.
                m.fireTableDataChanged();

            }
        }

        // Stopping the edit and returning null means no editor component appears for any column.
        fireEditingStopped();
        return null;

    }
}
