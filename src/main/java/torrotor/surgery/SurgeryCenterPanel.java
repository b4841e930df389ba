package torrotor.surgery;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.panoramic.ScrollPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.ui.IPrintablePanel;

import ralradex.tools.RxLogWriter;

/**
 * This class manages all main UI panels.
 * 
 **/
public class SurgeryCenterPanel extends JPanel
	{
	/**
	 * Supplies the surgery container whose root segment is pushed to the slice panels when an MPR
	 * tab is shown.
	 */
	private SurgeryUI m_Container;

	// composite panels
	private JPanel m_ContainerUpper;
	private JPanel m_ContainerLower;
	private JPanel m_ContainerR;
	private JPanel m_CenterPanelLeft;
	private JPanel m_CenterPanelRight;
	private JPanel m_CenterPanel;

	// Tabbed panels in upper half of surface view
	private ScrollPanel m_PanelX;
	private ScrollPanel m_PanelY;
	private ScrollPanel m_PanelZ;

	/**
	 * The center panel that can hold anything.
	 * 
	 * @param container
	 */
	public SurgeryCenterPanel(SurgeryUI container)
	{
		/**********************************************************************/
		/** Surgery UI (center panels) **/
		/**********************************************************************/

		// center panel left where the MPR panels go
		// center panel right where the renderer panel goes

		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		// The layout is: a left column (upper MPR container, 4 px strut, lower container), then a
		// 4 px strut, then a right column holding the renderer container.
		this.setAlignmentY(0.0f);
		this.setAlignmentX(0.0f);
		this.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		m_Container = container;

		m_ContainerUpper = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ContainerUpper.setBackground(Color.BLACK);
		m_ContainerUpper.setOpaque(false);

		m_ContainerLower = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ContainerLower.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_ContainerLower.setOpaque(false);

		m_CenterPanelLeft = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_CenterPanelLeft.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_CenterPanelLeft.setOpaque(false);
		m_CenterPanelLeft.add(m_ContainerUpper);
		m_CenterPanelLeft.add(Box.createVerticalStrut(4));
		m_CenterPanelLeft.add(m_ContainerLower);

		m_ContainerR = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ContainerR.setBackground(Color.BLACK);
		m_ContainerR.setOpaque(false);

		m_CenterPanelRight = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_CenterPanelRight.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_CenterPanelRight.setOpaque(false);
		m_CenterPanelRight.add(m_ContainerR);

		m_CenterPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_CenterPanel.setBackground(new Color(30, 30, 30));
		m_CenterPanel.setAlignmentX(0.0f);
		m_CenterPanel.setAlignmentY(0.0f);

		m_CenterPanel.add(m_CenterPanelLeft);
		m_CenterPanel.add(Box.createHorizontalStrut(4));
		m_CenterPanel.add(m_CenterPanelRight);

		this.add(m_CenterPanel);
	}

	/**
	 * Adds the renderer panel, and the MPR panels if the upper container is still empty.
	 * 
	 * @param p3D
	 * @param panelX
	 * @param panelY
	 * @param panelZ
	 * @param lowerPanel
	 */
	public void addPanels(RendererPanelRT p3D, ScrollPanel panelX, ScrollPanel panelY, ScrollPanel panelZ,
			JPanel lowerPanel)
	{
		// The renderer is added on every call. The MPR panels from the first call are kept, and
		// later arguments for them are ignored.
		m_ContainerR.add(p3D, BorderLayout.CENTER);
		// add the MPR panels only once
		if (m_ContainerUpper.getComponentCount() == 0)
		{
			m_PanelX = panelX;
			m_PanelY = panelY;
			m_PanelZ = panelZ;

			m_ContainerUpper.add(m_PanelX, BorderLayout.CENTER);
			m_ContainerUpper.add(m_PanelY, BorderLayout.CENTER);
			m_ContainerUpper.add(m_PanelZ, BorderLayout.CENTER);
		}
	}

	public void removeRendererPanel(RendererPanelRT p3D)
	{
		m_ContainerR.remove(p3D);
	}

	public void restoreRendererPanel(RendererPanelRT p3D)
	{
		m_ContainerR.add(p3D);
	}

	/**
	 * The xyz MPR panels are (ScrollPanel format) tabbed. Because of this, we must be careful about
	 * who are the active and who the visible panels.
	 * 
	 * @param key name of the tab to set as visible
	 */
	public void setMPRPanelVisible(String key)
	{
		// Requires addPanels to have run first, and a non-null key. All three panels are hidden
		// first, then one is shown. "SY" shows Y, "SZ" shows Z, and any other key shows X.
		m_PanelX.setVisible(false);
		m_PanelY.setVisible(false);
		m_PanelZ.setVisible(false);

		if (key.equals("SY"))
		{
			m_PanelY.setVisible(true);
			// update loaded segment view on the panel
			IPrintablePanel[] panels = m_PanelY.getVisiblePanels();
			// Null entries are skipped, and only SurgerySlicePanel instances are refreshed with
			// the current root segment.
			for (IPrintablePanel panel : panels)
				if (panel != null)
				{
					if (panel instanceof SurgerySlicePanel)
					{
						SurgerySlicePanel slicePanel = (SurgerySlicePanel) panel;
						slicePanel.refreshSegmentSliceView(m_Container.getSurgeryContainer().getRootSegment());
					}
				}
		}
		else if (key.equals("SZ"))
		{
			m_PanelZ.setVisible(true);
			// update loaded segment view on the panel
			IPrintablePanel[] panels = m_PanelZ.getVisiblePanels();
			for (IPrintablePanel panel : panels)
				if (panel != null)
				{
					if (panel instanceof SurgerySlicePanel)
					{
						SurgerySlicePanel slicePanel = (SurgerySlicePanel) panel;
						slicePanel.refreshSegmentSliceView(m_Container.getSurgeryContainer().getRootSegment());
					}
				}
		}
		else
		{
			m_PanelX.setVisible(true);
			// update loaded segment view on the panel
			IPrintablePanel[] panels = m_PanelX.getVisiblePanels();
			for (IPrintablePanel panel : panels)
				if (panel != null)
				{
					if (panel instanceof SurgerySlicePanel)
					{
						SurgerySlicePanel slicePanel = (SurgerySlicePanel) panel;
						slicePanel.refreshSegmentSliceView(m_Container.getSurgeryContainer().getRootSegment());
					}
				}
		}
	}

	protected void resetCursor()
	{
		this.setCursor(null);
	}

	/**
	 * Hides both MPR containers and gives the renderer container the whole given size.
	 */
	public void maximizeR(Dimension dim)
	{
		m_ContainerUpper.setVisible(false);
		m_ContainerLower.setVisible(false);
		m_ContainerR.setVisible(true);

		m_ContainerR.setMaximumSize(dim);
		m_ContainerR.setPreferredSize(dim);
		m_ContainerR.setSize(dim);
	}

	public void restorePanels(RendererPanelRT p3D, Dimension dim, boolean restoreRenderer)
	{
		m_ContainerUpper.setVisible(true);
		m_ContainerLower.setVisible(true);
		m_ContainerR.setVisible(true);
		// Each MPR container gets half the width and half the height. For example, 1600x900 gives
		// 800x450 each, and the renderer below gets 800x900.
		Dimension d = new Dimension(dim.width / 2, dim.height / 2);

		m_ContainerUpper.setMinimumSize(d);
		m_ContainerUpper.setMaximumSize(d);
		m_ContainerUpper.setPreferredSize(d);
		m_ContainerUpper.setSize(d);

		m_ContainerLower.setMinimumSize(d);
		m_ContainerLower.setMaximumSize(d);
		m_ContainerLower.setPreferredSize(d);
		m_ContainerLower.setSize(d);

		if (p3D != null && restoreRenderer)
		{
			// The renderer container is re-added to the right column only if it is not already one
			// of its children.
			boolean found = false;
			int c = m_CenterPanelRight.getComponentCount();
			for (int i = 0; i < c; i++)
			{
				Component co = m_CenterPanelRight.getComponent(i);
				if (co == m_ContainerR)
					found = true;
			}

			if (!found)
			{
				try
				{
					m_CenterPanelRight.add(m_ContainerR);
				}
				catch (Exception eee)
				{
					RxLogWriter.LOG.catching(eee);
				}
			}

			RxLogWriter.LOG.debug("rendererPanel: isMaximized? " + p3D.getIsMaximized());
			// Clears the renderer's maximized flag so it matches the restored layout.
			p3D.setIsMaximized(false);

			d = new Dimension(dim.width / 2, dim.height);
			p3D.setVisible(true);

			m_ContainerR.setMaximumSize(d);
			m_ContainerR.setPreferredSize(d);
			m_ContainerR.setSize(d);
		}
	}
	
	public JPanel getContainerLower()
	{
		return m_ContainerLower;
	}
	}
