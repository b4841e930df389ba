package renvitec.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;

import sytavio.radiology.RadiologyController;
import sytavio.radiology.RadiologyTableModel;
import sytavio.radiology.RadiologyTools;
import sytavio.ui.DentalRecord;

import sellemex.types.CImage;

/**
 * Radiological findings in the 2D module: the findings of the viewed images and studies, the
 * odontogram and the note menu, for the images of the module's image frame.
 */
public class RadiologyPanelXray extends RadiologyPanel
{
	private static final long serialVersionUID = 1L;

	private static final int PANEL_WIDTH = 620;

	/**
	 * @param imageFrame the 2D module's image frame (its image list reaches the panel through
	 *                   imgListChanged)
	 */
	public RadiologyPanelXray(DentalRecord dr, MultiImageFrame imageFrame)
	{
		// The super constructor has already built the GUI through createGUI when this registration
		// runs.
		super(dr, RadiologyController.ROOT_PANE_2D_MENU);
		if (m_controller != null)
			m_controller.registerRadiologyView(RadiologyController.VIEW_2D, this);
	}

	@Override
	protected void createGUI()
	{
		setLayout(new BorderLayout());
		// The panes must exist before createFindingsPanel and the menu panel below add them.
		createAndRegisterPanes(m_moduleID);

		JPanel teethPanel = createToothGraphics(m_DR);
		if (teethPanel != null)
		{
			teethPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
			// The width is fixed to PANEL_WIDTH; the height stays the odontogram's preferred
			// height.
			LayoutTools.setComponentSize(teethPanel, PANEL_WIDTH, teethPanel.getPreferredSize().height);
			add(wrapIntoBorderPanel(teethPanel, ResImg.L_ODONTOGRAM), BorderLayout.NORTH);
		}

		JPanel bottomPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel menuPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		menuPanel.setOpaque(false);
		menuPanel.add(createNavigationButtonPanel());
		menuPanel.add(m_menuRootPane);
		bottomPanel.add(wrapIntoBorderPanel(createFindingsPanel(), ResImg.L_RADIOLOGICAL_FINDINGS));
		// The menu pane gets a border with an empty title.
		bottomPanel.add(wrapIntoBorderPanel(menuPanel, ""));
		add(bottomPanel, BorderLayout.CENTER);
		revalidate();
	}

	/**
	 * Findings can be entered while a single image or stack is viewed.
	 */
	public void imgListChanged(LinkedList<CImage> imgList)
	{
		// Recomputed on every change of the frame's image list, so the findings controls follow
		// what is viewed.
		enableUI(RadiologyTools.containSingleImageOrStack(imgList));
	}

	/**
	 * The table lists all images and the studies, no 3D views.
	 */
	@Override
	public RadiologyTableModel.ModelProperties getTableProperties()
	{
		RadiologyTableModel.ModelProperties props = new RadiologyTableModel.ModelProperties();
		props.showAllImages = true;
		props.showViews = false;
		props.show3dImages = false;
		props.showStudies = true;
		return props;
	}

	@Override
	protected AbstractButton[] createToolbarButtons()
	{
		// The controller gets the checkbox state on every click.
		final JCheckBox viewAll = new JCheckBox(ResImg.L_SHOW_ALL_VALUES);
		viewAll.setOpaque(false);
		viewAll.addActionListener(e -> {
			if (m_controller != null)
				m_controller.setViewAllImages(viewAll.isSelected());
		});
		final JButton btnFreeText = createFreeTextButton();
		final JButton approveButton = createApproveButton();
		return new AbstractButton[] { viewAll, btnFreeText, approveButton };
	}
}
