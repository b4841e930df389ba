/*
 * Shows two image datasets side by side: the left side of a horizontal split pane stacks an upper
 * row and a lower row, each holding three ScrollPanels (X, Y, Z). The right side holds either a
 * container for a RendererPanelRT or, when no renderer is available but rendering is enabled, a
 * message label. Every slice panel listens to the ActionController under the container's UI key.
 * Sizes come from the container's available size and the divider position kept in
 * m_PrevCenterLocation, which the maximize methods save and restore() reapplies. After each layout
 * change, the controller's panelResized is queued with invokeLater so it runs after the new layout
 * has settled.
 */
package torrotor.compare;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.ScrollPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;

/**
 * A panel for side by side view of 2 2D datasets along with a 3D panel on the
 * right side
 */
public class SideBySidePanel extends JPanel {

	/**
	 * Supplies the UI key used to register listeners and notify the controller, and the available
	 * size that every sizing method starts from.
	 */
	private SuperimposeUI m_Container;
	private ImageController m_ImageController;
	private ActionController m_Controller;

	/**
	 * Each row has one panel per letter; set*Visible and restore always switch the upper and lower
	 * panel of the same letter together.
	 */
	protected ScrollPanel m_PanelXUpper;
	protected ScrollPanel m_PanelYUpper;
	protected ScrollPanel m_PanelZUpper;
	protected ScrollPanel m_PanelXLower;
	protected ScrollPanel m_PanelYLower;
	protected ScrollPanel m_PanelZLower;

	// initial view has only axial panes, so here we keep the upper and lower
	// panes in containers
	private JPanel m_ContainerUpper;
	private JPanel m_ContainerLower;

	private JPanel m_ContainerR;
	private JPanel m_CenterPanelLeft;
	private JPanel m_CenterPanelRight; // never read

	/**
	 * The left side is m_CenterPanelLeft; the right side is m_ContainerR, or the message label
	 * built in the constructor.
	 */
	protected JSplitPane m_CenterPanel;

	/**
	 * Kept in a field so setSizes can detach and reattach the same instance.
	 */
	private java.beans.PropertyChangeListener m_CenterPanelListener;

	protected RendererPanelRT m_RendererPanel;

	/**
	 * The first selection runs a full setSizes; later selections only recompute the renderer size.
	 */
	protected boolean m_FirstVisit = true;

	/**
	 * -1 means unset; setSizes replaces any negative value with half the available width.
	 */
	private int m_PrevCenterLocation = -1;

	/**
	 * The renderer panel is only stored here; addRendererPanel, setModuleSelected or restore put
	 * it into m_ContainerR.
	 */
	public SideBySidePanel(SuperimposeUI container, ImageController imageController, ActionController controller, boolean noRendererPanel, boolean renderingEnabled,
			RendererPanelRT rendererPanel) {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		this.m_Container = container;
		this.m_ImageController = imageController;
		this.m_Controller = controller;
		m_RendererPanel = rendererPanel;

		m_PanelXUpper = new ScrollPanel(container, imageController, controller, "CXU");
		m_PanelYUpper = new ScrollPanel(container, imageController, controller, "CYU");
		m_PanelZUpper = new ScrollPanel(container, imageController, controller, "CZU");
		m_PanelXLower = new ScrollPanel(container, imageController, controller, "CXL");
		m_PanelYLower = new ScrollPanel(container, imageController, controller, "CYL");
		m_PanelZLower = new ScrollPanel(container, imageController, controller, "CZL");

		// All six panels register under the same UI key, so one slice change for this UI reaches
		// both rows.
		controller.addSliceChangeListener(container.getUIKey(), m_PanelXUpper);
		controller.addSliceChangeListener(container.getUIKey(), m_PanelYUpper);
		controller.addSliceChangeListener(container.getUIKey(), m_PanelZUpper);
		controller.addSliceChangeListener(container.getUIKey(), m_PanelXLower);
		controller.addSliceChangeListener(container.getUIKey(), m_PanelYLower);
		controller.addSliceChangeListener(container.getUIKey(), m_PanelZLower);

		m_PanelXUpper.setBackground(Color.BLACK);
		m_PanelYUpper.setBackground(Color.BLACK);
		m_PanelZUpper.setBackground(Color.BLACK);
		m_PanelXLower.setBackground(Color.BLACK);
		m_PanelYLower.setBackground(Color.BLACK);
		m_PanelZLower.setBackground(Color.BLACK);

		// two rows with 3 views
		m_ContainerUpper = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ContainerUpper.add(m_PanelXUpper);
		m_ContainerUpper.add(m_PanelYUpper);
		m_ContainerUpper.add(m_PanelZUpper);
		// Only the Z panel of each row starts visible; setSagittalVisible and setCoronalVisible
		// reveal the X and Y panels.
		m_PanelXUpper.setVisible(false);
		m_PanelYUpper.setVisible(false);
		m_PanelZUpper.setVisible(true);

		m_ContainerUpper.setOpaque(false);

		m_ContainerLower = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ContainerLower.add(m_PanelXLower);
		m_ContainerLower.add(m_PanelYLower);
		m_ContainerLower.add(m_PanelZLower);
		m_PanelXLower.setVisible(false);
		m_PanelYLower.setVisible(false);
		m_PanelZLower.setVisible(true);
		m_ContainerLower.setOpaque(false);

		// create the center panel

		setBackground(new Color(30, 30, 30));

		m_CenterPanelLeft = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_CenterPanelLeft.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_CenterPanelLeft.setOpaque(false);

		m_CenterPanelRight = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_CenterPanelRight.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_CenterPanelRight.setOpaque(false);

		m_CenterPanelLeft.add(m_ContainerUpper);
		m_CenterPanelLeft.add(Box.createVerticalStrut(4));
		m_CenterPanelLeft.add(m_ContainerLower);

		// This is the only case that builds the split pane here, so the null test below picks
		// m_ContainerR as the right side in every other case.
		if (noRendererPanel && renderingEnabled) {
			JLabel label = new JLabel(ResImg3D.MSG_JAVA3D_NOT_INSTALLED);
			m_CenterPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_CenterPanelLeft, label);
		}

		m_ContainerR = new JPanel(new BorderLayout());
		m_ContainerR.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_ContainerR.setBackground(Color.BLACK);

		m_ContainerR.setOpaque(false);
		m_ContainerR.setAlignmentY(JPanel.TOP_ALIGNMENT);

		if (m_CenterPanel == null)
			m_CenterPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_CenterPanelLeft, m_ContainerR);

		m_CenterPanel.setBackground(new Color(30, 30, 30));
		m_CenterPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_CenterPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		m_CenterPanel.setBackground(java.awt.Color.BLACK);
		m_CenterPanel.setOneTouchExpandable(true);
		// Zero minimum sizes let the divider move to either edge, which maximizeR needs when it
		// sets the location to 0.
		m_CenterPanel.getLeftComponent().setMinimumSize(new Dimension(0, 0));
		m_CenterPanel.getRightComponent().setMinimumSize(new Dimension(0, 0));

		add(m_CenterPanel);

		// Runs on any split-pane property change, including divider drags. It leaves the maximized
		// renderer state and shows both rows, but it does not show m_ContainerR.
		m_CenterPanelListener = new java.beans.PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent event) {
				if (m_RendererPanel != null)
					m_RendererPanel.setIsMaximized(false);
				m_ContainerUpper.setVisible(true);
				m_ContainerLower.setVisible(true);

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						m_Controller.panelResized(m_Container.getUIKey());
					}
				});
			}

		};

		m_CenterPanel.addPropertyChangeListener(m_CenterPanelListener);

	}

	protected void addRendererPanel(RendererPanelRT rendererPanel) {
		m_ContainerR.add(rendererPanel, BorderLayout.CENTER);
	}

	/**
	 * Does nothing when there is no renderer panel. add without a constraint puts the panel in
	 * BorderLayout.CENTER.
	 */
	protected void setModuleSelected(boolean selected) {
		if (m_RendererPanel != null) {
			if (selected) {
				if (m_FirstVisit) {
					setSizes();
					m_FirstVisit = false;
				} else
					resetRendererSize();
				m_ContainerR.add(m_RendererPanel);
			} else
				m_ContainerR.remove(m_RendererPanel);
		}
	}

	/**
	 * Only records the value; it takes effect at the next restore or setSizes.
	 */
	public void setDividerLocation(int location) {
		m_PrevCenterLocation = location;
	}

	/**
	 * Undoes any maximize state. Views whose flag is false keep their current visibility rather
	 * than being hidden. The divider is set before setSizes, so setSizes sizes the rows from the
	 * same stored location.
	 */
	public void restore(boolean showAxial, boolean showCoronal, boolean showSagittal) {
		m_ContainerUpper.setVisible(true);
		m_ContainerLower.setVisible(true);
		m_ContainerR.setVisible(true);

		m_CenterPanel.setDividerLocation(m_PrevCenterLocation);

		if (showAxial) {
			m_PanelZUpper.restore();
			m_PanelZLower.restore();
			m_PanelZUpper.setVisible(true);
			m_PanelZLower.setVisible(true);
		}
		if (showCoronal) {
			m_PanelYUpper.restore();
			m_PanelYLower.restore();
			m_PanelYUpper.setVisible(true);
			m_PanelYLower.setVisible(true);
		}
		if (showSagittal) {
			m_PanelXUpper.restore();
			m_PanelXLower.restore();
			m_PanelXUpper.setVisible(true);
			m_PanelXLower.setVisible(true);
		}

		setSizes();

		if (m_RendererPanel != null) {
			m_RendererPanel.setIsMaximized(false);
			m_ContainerR.add(m_RendererPanel);
		}
	}

	/**
	 * The preferred and maximum sizes of the split pane, both rows and both split sides all follow
	 * from the container's available size and the stored divider location.
	 */
	public void setSizes() {

		// The resizing of the center panels & its elements in this method will
		// pop different events.

		// To avoid these from reaching the ActionController, remove the
		// Listener, do the resize then add the listener again.

		m_CenterPanel.removePropertyChangeListener(m_CenterPanelListener);

		Dimension dim = m_Container.getAvailableSize();

		m_CenterPanel.setPreferredSize(dim);
		m_CenterPanel.setMaximumSize(dim);

		// if center location is not yet set, set it to half of available width
		if (m_PrevCenterLocation < 0) {
			// For an available width of 1200, the divider starts at 600.
			m_PrevCenterLocation = (int) (0.5 * dim.width);
		}

		m_CenterPanel.setDividerLocation(m_PrevCenterLocation);

		// With the divider at 600, a divider size of 10 and a height of 800, each row is set to
		// 590 by 400.
		int w = m_PrevCenterLocation - m_CenterPanel.getDividerSize();
		int h = (int) (0.5 * dim.height);

		Dimension d = new Dimension(w, h);
		m_ContainerUpper.setPreferredSize(d);
		m_ContainerUpper.setSize(d);

		m_ContainerLower.setPreferredSize(d);
		m_ContainerLower.setSize(d);

		m_ContainerUpper.setVisible(true);
		m_ContainerLower.setVisible(true);

		// The renderer gets the width to the right of the divider; see resetRendererSize.
		if (m_RendererPanel != null)
			resetRendererSize();

		RxLogWriter.LOG.debug("setSizes dim " + dim);

		m_CenterPanel.getLeftComponent().setMinimumSize(new Dimension(0, 0));
		m_CenterPanel.getLeftComponent().setMaximumSize(dim);
		m_CenterPanel.getRightComponent().setMinimumSize(new Dimension(0, 0));
		m_CenterPanel.getRightComponent().setMaximumSize(dim);

		// The listener is reattached only after every size setter has run, so none of their events
		// reach the controller.
		m_CenterPanel.addPropertyChangeListener(m_CenterPanelListener);

		// make sure the dimensions of the scrollpanes are set before updating
		// them
		validate();

		// The inner runnable is queued only when the outer one runs, so panelResized and the
		// raytracing update wait behind every event already queued by validate and the size
		// changes.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {

						m_Controller.panelResized(m_Container.getUIKey());

						if (m_ContainerR != null && m_RendererPanel != null)
							m_RendererPanel.updateRaytracing();

					}
				});
			}
		});

	}

	/**
	 * Shows or hides the X pair. revalidate queues the new layout, and the deferred panelResized
	 * lets the controller see the new panel sizes.
	 */
	protected void setSagittalVisible(boolean visible) {
		m_PanelXUpper.setVisible(visible);
		m_PanelXLower.setVisible(visible);
		revalidate();

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				m_Controller.panelResized(m_Container.getUIKey());
			}
		});
	}

	protected void setCoronalVisible(boolean visible) {
		m_PanelYUpper.setVisible(visible);
		m_PanelYLower.setVisible(visible);
		revalidate();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				m_Controller.panelResized(m_Container.getUIKey());
			}
		});
	}

	protected void setAxialVisible(boolean visible) {
		m_PanelZUpper.setVisible(visible);
		m_PanelZLower.setVisible(visible);
		revalidate();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				m_Controller.panelResized(m_Container.getUIKey());
			}
		});
	}

	/**
	 * Does nothing while no image is available at index 0. Otherwise it saves the divider, hides
	 * the lower row and the right side, and gives the upper row the whole available size. restore
	 * brings back the other parts.
	 */
	protected void maximizeUpper() {
		if (!m_ImageController.imageAvailable(0))
			return;

		m_PrevCenterLocation = m_CenterPanel.getDividerLocation();

		m_ContainerUpper.setVisible(true);
		m_ContainerLower.setVisible(false);
		if (m_ContainerR != null) {
			m_ContainerR.setVisible(false);
			if (m_RendererPanel != null)
				m_ContainerR.remove(m_RendererPanel);
		}

		Dimension d = m_Container.getAvailableSize();
		LayoutTools.setComponentSize(m_ContainerUpper, d.width, d.height);
	}

	/**
	 * Same as maximizeUpper, for the lower row and image index 1.
	 */
	protected void maximizeLower() {
		if (!m_ImageController.imageAvailable(1))
			return;

		m_PrevCenterLocation = m_CenterPanel.getDividerLocation();

		m_ContainerUpper.setVisible(false);
		m_ContainerLower.setVisible(true);

		if (m_ContainerR != null) {
			m_ContainerR.setVisible(false);
			if (m_RendererPanel != null)
				m_ContainerR.remove(m_RendererPanel);
		}

		Dimension d = m_Container.getAvailableSize();
		LayoutTools.setComponentSize(m_ContainerLower, d.width, d.height);
	}

	/**
	 * Moving the divider to 0 hands the full width to the right side. Unlike the other maximize
	 * methods, it dereferences m_RendererPanel without a null check, so it needs a renderer panel
	 * to be set.
	 */
	protected void maximizeR() {

		m_PrevCenterLocation = m_CenterPanel.getDividerLocation();

		m_ContainerUpper.setVisible(false);
		m_ContainerLower.setVisible(false);
		m_ContainerR.setVisible(true);

		m_CenterPanel.setDividerLocation(0);
		Dimension dim = m_Container.getAvailableSize();

		m_ContainerR.setMaximumSize(dim);
		m_ContainerR.setPreferredSize(dim);
		m_ContainerR.setSize(dim);

		m_RendererPanel.setIsMaximized(true);
	}

	/**
	 * Width is the available width minus the divider location and the divider size, for example
	 * 1200 - 600 - 10 = 590; height is the full available height.
	 */
	private void resetRendererSize() {
		Dimension dim = m_Container.getAvailableSize();

		int w = dim.width - m_PrevCenterLocation - m_CenterPanel.getDividerSize();
		int h = dim.height;

		m_RendererPanel.setCanvasSize(new Dimension(w, h));
		m_RendererPanel.setVisible(true);
		m_RendererPanel.setIsMaximized(false);
	}

	/**
	 * A null cursor makes each component use its parent's cursor.
	 */
	protected void resetCursor() {
		setCursor(null);
		m_PanelXUpper.setCursor(null);
		m_PanelYUpper.setCursor(null);
		m_PanelZUpper.setCursor(null);
		m_PanelXLower.setCursor(null);
		m_PanelYLower.setCursor(null);
		m_PanelZLower.setCursor(null);
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
	}

}
