package torrotor.compare;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.ScrollPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;

/**
 * This is the part of the overlay dialog containing the image slices views.
 *
 */
public class OverlayPanel extends JPanel {

    /** The main panel. **/
    private SuperimposeUI m_Container;
    /** The ImageController contains all data objects. **/
    private ImageController m_ImageController;
    /** ActionController realizes the ActionListeners. **/
    private ActionController m_Controller;

    /** Slice view X. **/
    protected ScrollPanel m_PanelX;
    /** Slice view Y. **/
    protected ScrollPanel m_PanelY;
    /** Slice view Z. **/
    protected ScrollPanel m_PanelZ;

    /** Container panel for X slice view. **/
    protected JPanel m_ContainerX;
    /** Container panel for Y slice view. */
    protected JPanel m_ContainerY;
    /** Container panel for Z slice view. */
    protected JPanel m_ContainerZ;
    /** Container panel for 3D renderer view. */
    protected JPanel m_ContainerR;

    /** Container panel for the top row. */
    protected JPanel m_CenterPanelUpper;
    /** Container panel for the bottom row. */
    protected JPanel m_CenterPanelLower;
    /** Container panel for the upper and lower row. */
    protected JPanel m_CenterPanel;


    /**
     * Constructor.
     *
     * @param container Instance of the complete UI.
     * @param ic Controller for the imaging.
     * @param ac Action controller.
     * @param noRenderer If true, the 3D rendering panel will be not created.
     * @param renderingEnabled If true and no renderer is created, a message label is shown instead of the 3D view.
     */
    public OverlayPanel(SuperimposeUI container,
            ImageController ic,
            ActionController ac,
            boolean noRenderer,
            boolean renderingEnabled) {
        // The three slice views use the keys CX, CY and CZ, which are the same keys the slice
        // controller is queried with.
        super();

        // Set the Box Layout
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        m_Container = container;
        m_ImageController = ic;
        m_Controller = ac;

        // Init Panel X
        m_PanelX = new ScrollPanel(m_Container, m_ImageController, m_Controller, "CX");
        // Init Panel Y
        m_PanelY = new ScrollPanel(m_Container, m_ImageController, m_Controller, "CY");
        // Init Panel Z
        m_PanelZ = new ScrollPanel(m_Container, m_ImageController, m_Controller, "CZ");

        // assign the key to the superimpose group (uikey)
        m_Controller.addSliceChangeListener(m_Container.getUIKey(), m_PanelX);
        // All views register under the superimpose group's UI key, so a slice change in the group
        // reaches each of them.
        m_Controller.addSliceChangeListener(m_Container.getUIKey(), m_PanelY);
        m_Controller.addSliceChangeListener(m_Container.getUIKey(), m_PanelZ);

        // Init the panel X
        m_PanelX.setBackground(Color.BLACK);
        m_ContainerX = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_ContainerX.add(m_PanelX);
        m_ContainerX.setOpaque(false);
        m_PanelY.setBackground(Color.BLACK);
        m_ContainerY = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_ContainerY.add(m_PanelY);
        m_ContainerY.setOpaque(false);
        m_PanelZ.setBackground(Color.BLACK);
        m_ContainerZ = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_ContainerZ.add(m_PanelZ);
        m_ContainerZ.setOpaque(false);

        // center panel contains two panels (vertically)
        // on the top two slice views are placed (horizontally)
        // and on the bottom the third slice view and the renderer view.
        m_CenterPanelUpper = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_CenterPanelUpper.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_CenterPanelUpper.setOpaque(false);

        m_CenterPanelLower = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_CenterPanelLower.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_CenterPanelLower.setOpaque(false);

        m_CenterPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_CenterPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        m_CenterPanel.setAlignmentY(JComponent.TOP_ALIGNMENT);
        m_CenterPanel.setBackground(new Color(30, 30, 30));

        m_CenterPanel.add(m_CenterPanelUpper);
        m_CenterPanel.add(Box.createVerticalStrut(4));
        m_CenterPanel.add(m_CenterPanelLower);

        // The top row holds Y then X. The bottom row holds Z, then either the renderer container
        // or the message label. Views are separated by 4-pixel struts.
        m_CenterPanelUpper.add(m_ContainerY);
        m_CenterPanelUpper.add(Box.createHorizontalStrut(4));
        m_CenterPanelUpper.add(m_ContainerX);

        m_CenterPanelLower.add(m_ContainerZ);
        m_CenterPanelLower.add(Box.createHorizontalStrut(4));

        // m_ContainerR is created only if a renderer is wanted

        add(m_CenterPanel);

        m_ContainerX.setOpaque(false);
        m_ContainerY.setOpaque(false);
        m_ContainerZ.setOpaque(false);


        // With noRenderer, m_ContainerR stays null. addRendererPanel, removeRendererPanel and
        // maximizeR must then not be called. The label is added only when renderingEnabled is also
        // true.
        if (noRenderer) {
            if (renderingEnabled) {
                final JLabel label = new JLabel(ResImg3D.MSG_JAVA3D_NOT_INSTALLED);
                m_CenterPanelLower.add(label);
            }

        } else {
            m_ContainerR = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            m_ContainerR.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
            m_ContainerR.setBackground(Color.BLACK);
            m_ContainerR.setOpaque(false);
            m_CenterPanelLower.add(m_ContainerR);
        }


    }


    protected void addRendererPanel(final RendererPanelRT rendererPanel) {
        // Requires the panel to have been built with noRenderer false.
        m_ContainerR.add(rendererPanel, BorderLayout.CENTER);
    }


    protected void removeRendererPanel(final RendererPanelRT rendererPanel) {
        m_ContainerR.remove(rendererPanel);
    }


    @Override
    public void paint(Graphics g) {
        super.paint(g);
    }

    protected void maximizeX() {
        // Without an image, maximising does nothing.
        if (!m_ImageController.imageAvailable()) {
            return;
        }
        m_ContainerX.setVisible(true);
        m_ContainerY.setVisible(false);
        m_ContainerZ.setVisible(false);
        // The renderer container is removed from the lower row, not just hidden. Only
        // restorePanels with restoreRenderer true puts it back.
        if (m_ContainerR != null) {
            m_ContainerR.setVisible(false);
            m_CenterPanelLower.remove(m_ContainerR);
        }

        //computing dimension and setting; subtracted to avoid border overlap
        int w = getWidth();
        // For example, a width of 1000 and an m_CenterPanelHeight of 700 give a 993 x 692 view.
        w -= 7;
        Dimension d = new Dimension(w, m_Container.m_CenterPanelHeight - 8);
        m_ContainerX.setMaximumSize(d);
        m_ContainerX.setPreferredSize(d);
        m_ContainerX.setSize(d);
    }


    protected void maximizeY() {
        if (!m_ImageController.imageAvailable()) {
            return;
        }
        m_ContainerX.setVisible(false);
        m_ContainerY.setVisible(true);
        m_ContainerZ.setVisible(false);
        if (m_ContainerR != null) {
            m_ContainerR.setVisible(false);
            m_CenterPanelLower.remove(m_ContainerR);
        }

        //computing dimension and setting; subtracted to avoid border overlap
        int w = getWidth();
        w -= 7;

        Dimension d = new Dimension(w, m_Container.m_CenterPanelHeight - 8);
        m_ContainerY.setMaximumSize(d);
        m_ContainerY.setPreferredSize(d);
        m_ContainerY.setSize(d);
    }

    protected void maximizeZ() {
        if (!m_ImageController.imageAvailable()) {
            return;
        }
        m_ContainerX.setVisible(false);
        m_ContainerY.setVisible(false);
        m_ContainerZ.setVisible(true);
        if (m_ContainerR != null) {
            m_ContainerR.setVisible(false);
            m_CenterPanelLower.remove(m_ContainerR);
        }

        //computing dimension and setting; subtracted to avoid border overlap
        int w = getWidth();
        w -= 7;
        Dimension d = new Dimension(w, m_Container.m_CenterPanelHeight - 8);
        m_ContainerZ.setMaximumSize(d);
        m_ContainerZ.setPreferredSize(d);
        m_ContainerZ.setSize(d);
    }


    /**
     * Unlike the slice maximisers, this runs without an image check and leaves the other
     * containers in the layout, only hidden.
     */
    protected void maximizeR(Dimension dim) {
        m_ContainerX.setVisible(false);
        m_ContainerY.setVisible(false);
        m_ContainerZ.setVisible(false);
        m_ContainerR.setVisible(true);


        m_ContainerR.setMaximumSize(dim);
        m_ContainerR.setPreferredSize(dim);
        m_ContainerR.setSize(dim);
    }


    /**
     * All three slice containers get the same size d, and each view's restore is called after its
     * container is resized.
     */
    protected void restorePanels(Dimension d, boolean restoreRenderer) {
        m_ContainerX.setVisible(true);
        m_ContainerY.setVisible(true);
        m_ContainerZ.setVisible(true);
        if (m_ContainerR != null) {
            m_ContainerR.setVisible(true);
        }

        m_ContainerX.setMaximumSize(d);
        m_ContainerX.setPreferredSize(d);
        m_ContainerX.setSize(d);
        m_PanelX.restore();

        m_ContainerY.setMaximumSize(d);
        m_ContainerY.setPreferredSize(d);
        m_ContainerY.setSize(d);
        m_PanelY.restore();

        m_ContainerZ.setMaximumSize(d);
        m_ContainerZ.setPreferredSize(d);
        m_ContainerZ.setSize(d);
        m_PanelZ.restore();

        // Components are compared by reference, so the renderer container is added back only when
        // absent and is never added twice.
        if (restoreRenderer && m_ContainerR != null) {
            boolean found = false;
            final int c = m_CenterPanelLower.getComponentCount();
            for (int i = 0; i < c; i++) {
                final Component co = m_CenterPanelLower.getComponent(i);
                if (co == m_ContainerR) {
                    found = true;
                }
            }
            if (!found) {
                try {
                    m_CenterPanelLower.add(m_ContainerR);
                } catch (Exception eee) {
                    RxLogWriter.LOG.catching(eee);
                }
            }
        }
    }

    protected void resetCursor() {
        // A null cursor makes each component use its parent's cursor again.
        setCursor(null);
        m_PanelX.setCursor(null);
        m_PanelY.setCursor(null);
        m_PanelZ.setCursor(null);
    }

}
