/*
 * Renders each undo history entry in a JList as a new translucent panel holding the shared undo
 * icon and a label. The label text comes from a String value or from an UndoCommand title. Entries
 * after the selected index are dimmed, and the selected entry, or the only entry, is drawn bold
 * with a light gray border.
 */
package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import belsatec.res.ui.ResUI;

import ralradex.tools.UndoCommand;

public class UndoListRenderer extends DefaultListCellRenderer {

    private class DimmedPanel extends JPanel {

        private boolean m_dimmed = false;

        public void setDimmed(boolean dim) {
            m_dimmed = dim;
        }

        /**
         * Dimming applies a 25% alpha SRC_OVER composite before super.paint, so the panel and all
         * its children are drawn translucent.
         */
        @Override
        public void paint(Graphics g) {
            Graphics2D g2d = (Graphics2D) g;
            if (m_dimmed) {
                g2d.getComposite();
                float alpha = 0.25f;
                int type = AlphaComposite.SRC_OVER;
                AlphaComposite composite = AlphaComposite.getInstance(type, alpha);
                g2d.setComposite(composite);

                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            }
            super.paint(g2d);
        }
    }

    private Color m_fgColor = Color.LIGHT_GRAY;
    private ImageIcon m_Icon = null;
    /**
     * One JLabel instance is added to every cell panel, so Swing moves it to the most recently
     * built panel.
     */
    JLabel m_IconLabel = null;

    public UndoListRenderer() {
        super();
        setOpaque(false);
        setHorizontalAlignment(SwingConstants.LEFT);
        setVerticalAlignment(SwingConstants.CENTER);
        m_Icon = ResUI.loadImageIcon("i_undo_primary.png", false);
        m_IconLabel = new JLabel(m_Icon);
    }

    public void setBackGround(Color bg) {
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        DimmedPanel panel = new DimmedPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setAlignmentY(Component.TOP_ALIGNMENT);
        panel.setOpaque(false);
        panel.add(Box.createHorizontalStrut(2));

        // With no list or value, the cell is just an empty panel holding the 2-pixel strut.
        if ((list == null) || (value == null)) {
            return panel;
        }

        Color textFg = Color.WHITE;
        // Dims only rows after the selection, and only when there is more than one entry. For
        // example, with the selection at 2 and 5 entries, rows 3 and 4 are dimmed. With no
        // selection the index is -1, so every row is dimmed.
        if ((index > list.getSelectedIndex()) && (list.getModel().getSize() > 1)) {
            textFg = Color.WHITE;
            panel.setDimmed(true);
        } else {
            textFg = Color.WHITE;
            panel.setDimmed(false);
        }

        panel.setForeground(m_fgColor);
        if (isSelected || (list.getModel().getSize() == 1)) {
            panel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.LIGHT_GRAY));
            panel.setFont(panel.getFont().deriveFont(Font.BOLD));
        } else {
            panel.setFont(panel.getFont().deriveFont(Font.PLAIN));
            // A 1-pixel empty border matches the 1-pixel matte border's insets, so text does not
            // shift when the selection moves.
            panel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        }

        // The label takes the panel's light gray foreground and the bold or plain font chosen
        // above. Values of any other type show only the strut.
        if (value instanceof String) {
            panel.add(m_IconLabel);
            JLabel nameLabel = new JLabel((String) value);
            panel.add(nameLabel);
            nameLabel.setForeground(panel.getForeground());
            nameLabel.setFont(panel.getFont());
            nameLabel.setBackground(panel.getBackground());

        }

        if (value instanceof UndoCommand) {
            panel.add(m_IconLabel);
            String title = ((UndoCommand) value).getCommandTitleString();
            JLabel nameLabel = new JLabel(title);
            panel.add(nameLabel);
            nameLabel.setForeground(panel.getForeground());
            nameLabel.setFont(panel.getFont());
            nameLabel.setBackground(panel.getBackground());

        }
        return panel;
    }
}
