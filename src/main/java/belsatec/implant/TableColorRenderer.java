package belsatec.implant;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

import cyrerex.LAFConstants;

/**
 * Renders Color cells as a colour swatch; with isBordered the swatch gets a frame in the cell's
 * background colour (the selection colour when the row is selected).
 */
public class TableColorRenderer extends JLabel implements TableCellRenderer{

    boolean isBordered = true;
    Border unselectedBorder = null;
    Border selectedBorder = null;

    public TableColorRenderer(boolean isBordered){

        this.isBordered = isBordered;

        setOpaque(true); //MUST do this for background to show up.
    }

    @Override
    public Component getTableCellRendererComponent(
                            JTable table, Object color,
                            boolean isSelected, boolean hasFocus,
                            int row, int column) {

        // Anything that is not a Color, null included, is painted GREY6.
        Color newColor = (color instanceof Color) ? (Color) color : LAFConstants.GREY6;
        setBackground(newColor);
        // With isBordered false no border is set at all, so the label keeps whatever border it
        // already had.
        if (isBordered) {
            if (isSelected) {
                if (selectedBorder == null) {
                    // Each border is made once and reused for every cell: 2 px above and below, 5
                    // px left and right.
                    selectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5, LAFConstants.CTA_BLUE);
                }
                setBorder(selectedBorder);
            } else {
                if (unselectedBorder == null) {
                    unselectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5, LAFConstants.GREY6);
                }
                setBorder(unselectedBorder);
            }
        }
        if (color instanceof Color) {
            // For example, pure red shows "RGB 255, 0, 0". No tooltip is set for non-Color values.
            setToolTipText("RGB " + newColor.getRed() + ", " + newColor.getGreen() + ", " + newColor.getBlue());
        }
        // The label itself is returned and so paints every cell; anything it shows must therefore
        // be set on each call.
        return this;
    }
}
