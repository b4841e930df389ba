package belsatec.implant;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import cyrerex.LAFConstants;

/**
 * Renders Double cells. Negative values count as missing and show "N/A".
 */
public class TableDoubleRenderer extends DefaultTableCellRenderer{

    boolean isBordered = true;
       
    public TableDoubleRenderer(boolean isBordered){
        
        this.isBordered = isBordered;
        
        setOpaque(true); //MUST do this for background to show up.
    }
    
    @Override
    public Component getTableCellRendererComponent(
                            JTable table, Object obj,
                            boolean isSelected, boolean hasFocus,
                            int row, int column) {
      
        if(obj == null){
            obj = new String("N/A");
        }
        
        // Anything that is not a Double, including the "N/A" string put in for null, is passed
        // to the superclass as is and shown with the same colours.
        Component cell;

        if( obj instanceof Double && ((Double)obj).doubleValue() < 0 )
            obj = new String("N/A");

        cell = super.getTableCellRendererComponent(table, obj, isSelected, hasFocus, row, column);

        if (isSelected) {
            cell.setForeground(Color.WHITE);
            cell.setBackground(LAFConstants.CTA_BLUE);
        } else {
            cell.setBackground(LAFConstants.GREY6);
            cell.setForeground(LAFConstants.WHITE69);
        }

        return cell;
    }

}
