/*
 * Renders cells of a table whose model is ImplantTableModel. In a favorite row, the first column
 * is drawn bold in a highlight colour. Other cells get fixed selection and background colours, and
 * unselected text is light grey or black depending on a table client property. Selected cells are
 * always white on blue.
 */
package belsatec.implant;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import cyrerex.LAFConstants;

public class TableStringRenderer extends DefaultTableCellRenderer{

    boolean isBordered = true;
    private Color m_FavoriteColor = LAFConstants.CTA_BLUE_TINT;
       
    public TableStringRenderer(boolean isBordered){
        
        this.isBordered = isBordered;
        
        setOpaque(true); //MUST do this for background to show up.
    }
    
    
    @Override
    public Component getTableCellRendererComponent(
                            JTable table, Object obj,
                            boolean isSelected, boolean hasFocus,
                            int row, int column) {

        Component cell;
        
        // The cast throws ClassCastException if the table uses any other model.
        ImplantTableModel model = ((ImplantTableModel)table.getModel());
        
        boolean favorite = false;
        // Favorites are looked up by model row, since sorting or filtering can reorder view rows.
        int crow = table.convertRowIndexToModel(row);
        if(column == 0 && model.isFavorite(crow))
           favorite = true;
        
        // Only the presence of the property counts, not its value, and it affects only unselected,
        // non-favorite cells.
        boolean dark = ( table.getClientProperty( "CYREREX_DARK_BUTTON" ) != null );
        if(favorite){
                        
            cell = super.getTableCellRendererComponent(table, obj, isSelected, hasFocus, row, column);
            cell.setFont(getFont().deriveFont(Font.BOLD));

            if (isSelected) {
                cell.setForeground(Color.WHITE);
                cell.setBackground(LAFConstants.CTA_BLUE);
            } else {
                cell.setForeground(m_FavoriteColor);
                cell.setBackground(LAFConstants.GREY6);
            }
       
            return cell;
        }   

        cell = super.getTableCellRendererComponent(table, obj, isSelected, hasFocus, row, column);

        if (isSelected) {
            cell.setForeground(Color.WHITE);
            cell.setBackground(LAFConstants.CTA_BLUE);
        } else {
            cell.setBackground(LAFConstants.GREY6);
            if(dark) cell.setForeground(LAFConstants.WHITE69);
            else cell.setForeground(Color.BLACK);
        }

        return cell;

    }

}
