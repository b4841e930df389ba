package renvitec.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import belsatec.ui.LevelsDlg;
import belsatec.uikit.PanelFactory;

import sellemex.tools.PseudoColors;

/**
 * A class for drawing the gradient panel and creating and displaying it's
 * menu for choosing the gradient set.
 *
 */
public class GradientPanelElement extends LevelsDlg {

    /** The owning frame */
    private Frame m_UI;

    /**
     * Constructor of gradient panel element.
     *
     * @param parentUI the parent frame
     * @param width
     * @param pseudoPoints
     * @param pseudoColors
     */
    public GradientPanelElement(Frame parentUI, int width, Point2D[] pseudoPoints, Color[] pseudoColors) {
        m_UI = parentUI;
        m_Width = width;
        // With height 25 the color panel is 25 high and the gradient strip is 15 high. The strip
        // is m_Width - 28 wide, e.g. 172 for a width of 200.
        Dimension bd = new Dimension(22, 25);

        m_ColorPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_ColorPanel.setAlignmentY(0.5f);
        m_ColorPanel.setBackground(Color.WHITE);
        m_ColorPanel.setMinimumSize(new Dimension(m_Width, bd.height));
        m_ColorPanel.setPreferredSize(new Dimension(m_Width, bd.height));
        m_ColorPanel.setMaximumSize(new Dimension(m_Width, bd.height));
        add(m_ColorPanel);

        gp = new GradientPanel(null);
        gp.setLayout(new BoxLayout(gp, BoxLayout.X_AXIS));
        gp.setMinimumSize(new Dimension(m_Width - bd.height - 3, bd.height - 10));
        gp.setPreferredSize(new Dimension(m_Width - bd.height - 3, bd.height - 10));
        gp.setMaximumSize(new Dimension(m_Width - bd.height - 3, bd.height - 10));
        // Called with 12 and 15. It must run before m_GradientButton is styled and added below.
        createGradientMenu(bd.height / 2, bd.height - 10);

        gp.setAlignmentY(0.5f);
        m_GradientButton.setAlignmentY(0.5f);
        m_GradientButton.setAlignmentX(1f);
        m_GradientButton.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));

        m_ColorPanel.add(Box.createHorizontalStrut(6));
        m_ColorPanel.add(gp);
        m_ColorPanel.add(m_GradientButton);

        // Colors and points are set after the panel is built; the repaint below shows them.
        m_Colors = pseudoColors;
        m_Points = pseudoPoints;

        gp.repaint();
    }

    @Override
    public void updateColorsToRenderer() {
    }

    public JPanel getColorPanel() {
        return m_ColorPanel;
    }

    /**
     * Listener for drop down menu that handles selection of pseudo color sets
     */
    public class MenuItemListener extends AbstractAction {

        /**
         * Handles the selection of different gradient set.
         *
         * @param e The event source triggering this function
         */
        @Override
        public void actionPerformed(ActionEvent e) {

            // Find from which item the event came
            int set = 0;

            JMenuItem item = (JMenuItem) e.getSource();
            // If no item matches, set stays 0 and the first set is used; if several match, the
            // last index wins.
            for (int i = 0; i < m_Sets; i++) {
                if (m_MenuItems[i].equals(item)) {
                    set = i;
                }
            }

            m_Colors = PseudoColors.getDefaultPseudoColors(set);
            // Points are always reset to the 3D defaults, whichever set was picked.
            m_Points = PseudoColors.getDefaultPseudoPointsFor3D();

            gp.repaint();
            updateColorsToRenderer();
        }
    }

    /**
     * This class handles the drawing of a single grandient menu item. It is
     * invoked from the paint routine of the dropdown menu item.
     *
     */
    protected class GradientMenuItem extends JMenuItem {

        /** The image of this gradient item */
        private BufferedImage m_Image;

        /**
         * Create gradient menu item.
         *
         * @param bi The image of this gradient item.
         */
        public GradientMenuItem(BufferedImage bi) {
            m_Image = bi;
        }

        /**
         * Draw paint operation of this gradient menu item.
         *
         * @param g graphics context where menu item should be drawn.
         */
        @Override
        protected final void paintComponent(Graphics g) {
            super.paintComponent(g);
            // The image is drawn unscaled at the top-left corner, over the default item painting.
            g.drawImage(m_Image, 0, 0, null);
        }
    }

}
