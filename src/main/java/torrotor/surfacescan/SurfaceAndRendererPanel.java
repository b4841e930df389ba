/*
 * Lays out two columns side by side. The left column holds the volume-renderer container, or a
 * notice when rendering is disabled. The right column holds the gradient-painted surface
 * container, and both are handed to a WindowGlue. Three layouts switch visibility and size between
 * them: surface only (the default and maximizeS), renderer only (maximizeR), and two halves
 * (restorePanels with the renderer shown). addPanels puts a renderer panel and a surface canvas
 * into their containers, adding a given canvas at most once.
 */
package torrotor.surfacescan;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.uikit.PanelFactory;

import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import cyrerex.LAFConstants;
import cyrerex.WindowGlue;

import ralradex.tools.RxLogWriter;

/**
 * The panel that brings RendererRT (3D R) and SurfaceRenderer (3D S)
 * to window in maximized modes. 
 */

public class SurfaceAndRendererPanel extends JPanel {

    private JPanel 			m_CenterPanelLeft;
    private JPanel 			m_CenterPanelRight;
    private JPanel 			m_ContainerS;
    private JPanel 			m_ContainerR;
	WindowGlue 				m_windowGlue;
	
	public SurfaceAndRendererPanel(boolean renderingEnabled) {
		// createSurfacePanel makes the panel non-opaque; it is switched back to opaque here.
		m_ContainerS = createSurfacePanel();
		m_ContainerS.setOpaque(true);
		m_ContainerR = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ContainerR.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_ContainerR.setOpaque(true);
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setAlignmentX(Component.LEFT_ALIGNMENT);
		setAlignmentY(Component.LEFT_ALIGNMENT);
		setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		setOpaque(false);
		m_CenterPanelRight = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_CenterPanelRight.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_CenterPanelRight.setOpaque(false);
		m_CenterPanelLeft = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_CenterPanelLeft.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_CenterPanelLeft.setOpaque(false);
		// When rendering is disabled, m_ContainerR is never shown, though addPanels still adds
		// renderer panels to it.
		if (! renderingEnabled) {
			JLabel label = new JLabel(ResImg3D.MSG_JAVA3D_NOT_INSTALLED);
			m_CenterPanelLeft.add(label);
		}
		else {
			m_CenterPanelLeft.add(m_ContainerR);
		}
		add(m_CenterPanelLeft);
		add(m_CenterPanelRight);
		// Default mode
		m_CenterPanelLeft.setVisible(false);
		m_CenterPanelRight.setVisible(true);
		m_ContainerS.setVisible(true);
		// getTopmostFrame returns the JFrame this glue object provides.
		m_windowGlue = new WindowGlue(m_CenterPanelRight, m_ContainerS);
	}
	
	public JFrame getTopmostFrame() {
		return m_windowGlue.getJFrame();
	}
	
	private JPanel createSurfacePanel() {
		// After the normal painting, this fills the whole area with a vertical gradient from
		// near-black at the top to blue-grey at the bottom.
		JPanel panel = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				Graphics2D g2d = (Graphics2D) g;
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				GradientPaint gp = new GradientPaint(0, 0, new Color(22, 23, 25), 0, getHeight(), new Color(103, 116, 131));
				g2d.setPaint(gp);
				g2d.fillRect(0, 0, getWidth(), getHeight());
			}
		};
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.setAlignmentY(Component.LEFT_ALIGNMENT);
		panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		panel.setOpaque(false);
		return panel;
	}
	
	public void addPanels(RendererPanelRT rendererPanel, SurfaceCanvas3D canvas) {
		m_ContainerR.add(rendererPanel);
		// Add the canvas only if it is not yet in the surface container
		boolean found = false;
		// The identity scan keeps the same canvas from being added to the surface container a
		// second time.
		int c = m_ContainerS.getComponentCount();
		for (int i = 0; i < c ; i++) {
			Component co = m_ContainerS.getComponent(i);
			if (co == canvas) {
				found = true;
				break;
			}
		}
		if (! found) {
			try {
				m_ContainerS.add(canvas);
			}
			catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}
	}
	
	public void removeRendererPanel(RendererPanelRT rendererPanel) {
		m_ContainerR.remove(rendererPanel);
	}
	
    @Override
    public void paint(Graphics g) {
        super.paint(g);
    }

	protected void resetCursor() {
		setCursor(null);
	}

	/**
	 * With the renderer shown, each column and its container gets half the width at full height,
	 * for example 1200×800 gives 600×800 (1201 also gives 600). Otherwise the surface fills d.
	 * Either way the panel itself is sized to d.
	 */
	public void restorePanels(Dimension d, boolean showVolumeRenderer) {
		if (showVolumeRenderer) {
			m_CenterPanelLeft.setVisible(true);
			m_CenterPanelRight.setVisible(true);
			Dimension halfDimension = new Dimension(d.width / 2, d.height);
			m_ContainerS.setMaximumSize(halfDimension);
			m_ContainerS.setPreferredSize(halfDimension);
			m_ContainerS.setSize(halfDimension);
			m_CenterPanelLeft.setMaximumSize(halfDimension);
			m_CenterPanelLeft.setPreferredSize(halfDimension);
			m_CenterPanelLeft.setSize(halfDimension);
			m_ContainerR.setMaximumSize(halfDimension);
			m_ContainerR.setPreferredSize(halfDimension);
			m_ContainerR.setSize(halfDimension);
			m_CenterPanelRight.setMaximumSize(halfDimension);
			m_CenterPanelRight.setPreferredSize(halfDimension);
			m_CenterPanelRight.setSize(halfDimension);
		}
		else {
			maximizeS(d);
		}
		setMaximumSize(d);
		setPreferredSize(d);
	}

	/**
	 * Hides the surface column and gives the renderer column and its container the full size.
	 */
	public void maximizeR(Dimension dim) {
		m_CenterPanelRight.setVisible(false);
		m_CenterPanelLeft.setVisible(true);
		m_CenterPanelLeft.setMaximumSize(dim);
		m_CenterPanelLeft.setPreferredSize(dim);
		m_CenterPanelLeft.setSize(dim);
		m_ContainerR.setMaximumSize(dim);
		m_ContainerR.setPreferredSize(dim);
		m_ContainerR.setSize(dim);
	}

	/**
	 * Hides the renderer column and gives the surface column and its container the full size.
	 */
	public void maximizeS(Dimension dim) {
		m_CenterPanelLeft.setVisible(false);
		m_CenterPanelRight.setVisible(true);
		m_CenterPanelRight.setMaximumSize(dim);
		m_CenterPanelRight.setPreferredSize(dim);
		m_CenterPanelRight.setSize(dim);
		m_ContainerS.setMaximumSize(dim);
		m_ContainerS.setPreferredSize(dim);
		m_ContainerS.setSize(dim);
	}

}
