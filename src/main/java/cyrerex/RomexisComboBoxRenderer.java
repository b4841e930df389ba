package cyrerex;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * Cell renderer of the Romexis combo boxes: the look-and-feel font with a little room on the
 * left, and the grey selection of the lists.
 */
public class RomexisComboBoxRenderer extends BasicComboBoxRenderer {

    private static final long serialVersionUID = 1L;

    public RomexisComboBoxRenderer() {
        super();
        // 2 pixels above and below, 6 on each side.
        setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        RomexisLookAndFeel.setFont(this);
    }

    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        // The same renderer is reused for every cell, so both branches must set both colours, or
        // the colours of one cell would carry over to the next.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (isSelected) {
            // The grey list selection is used here in place of the list's own selection colours.
            setBackground(LAFConstants.GREY2);
            setForeground(Color.BLACK);
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }
        return this;
    }
}
