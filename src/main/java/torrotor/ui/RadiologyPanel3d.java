/*
 * Adapts the radiology panel to the 3D module. It registers itself with the inherited controller
 * as a radiology view and lays out an odontogram on top, with the findings list next to a column
 * of navigation buttons and menu below. It limits the table to views and 3D images, and enables
 * its UI only when the current image list holds a single image or a stack, as RadiologyTools
 * decides.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;

import sytavio.radiology.RadiologyTableModel;
import sytavio.radiology.RadiologyTools;
import sytavio.ui.DentalRecord;

import renvitec.ui.RadiologyPanel;

import torrotor.module.Img3DModule;

import cyrerex.LAFConstants;

import sellemex.types.CImage;

public class RadiologyPanel3d extends RadiologyPanel
{
	Img3DModule m_module3d;
	
	// this is just a convenient value to have a layout
	private static final int PANEL_TOTAL_WIDTH = 800;

	public RadiologyPanel3d(DentalRecord dr, Img3DModule module)
	{
		super (dr, 2);
		m_module3d = module;
		m_controller.registerRadiologyView(101, this);
		// Width and height are both set to PANEL_TOTAL_WIDTH, giving an 800 by 800 panel.
		LayoutTools.setComponentSize(this, PANEL_TOTAL_WIDTH, PANEL_TOTAL_WIDTH);
	}
	
	@Override
	protected void createGUI()
	{
		// Replaces the inherited layout with a BorderLayout: the labeled odontogram goes to NORTH,
		// and the horizontal box added without a constraint fills CENTER with findings on the left
		// and the menu column on the right.
		setLayout(new BorderLayout());
        setBackground(LAFConstants.TAB_BLUE);
        createAndRegisterPanes(m_moduleID);
        
        JPanel panelFindings = createFindingsPanel();
        JPanel teethPanel = createToothGraphics(m_DR);
        // Sizing applies only when tooth graphics exist; the panel is then widened to the full 800
        // while keeping its preferred height.
        if (teethPanel != null)
        {
     		teethPanel.setAlignmentY(Component.TOP_ALIGNMENT);
     		teethPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
     		LayoutTools.setComponentSize(teethPanel, PANEL_TOTAL_WIDTH, teethPanel.getPreferredSize().height);
        }
        
        JPanel labeledTeeth   = wrapIntoBorderPanel(teethPanel, ResImg.L_ODONTOGRAM);
        add(labeledTeeth, BorderLayout.NORTH);

        JPanel bottomPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        
        JPanel panelRight    = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JPanel menuPanel     = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        menuPanel.setBackground(LAFConstants.TAB_BLUE);
        menuPanel.setOpaque(false);
        JPanel navigationButtonPanel      = createNavigationButtonPanel();
        menuPanel.add(navigationButtonPanel, 0.0f);
        menuPanel.add(m_menuRootPane);
        
        panelRight.add(menuPanel);
        JPanel labeledMenu = wrapIntoBorderPanel(panelRight, "");
        JPanel labeledFindings  = wrapIntoBorderPanel(panelFindings, ResImg.L_RADIOLOGICAL_FINDINGS);
        
        bottomPanel.add(labeledFindings, 0.0f);
        bottomPanel.add(labeledMenu, 1.0f);
        add(bottomPanel);
        
        revalidate();
	}

	public void imgListChanged(LinkedList<CImage> img_list)
	{
		// Called with the current image list; a list that is not one image or one stack disables
		// the panel.
		boolean enableUI = RadiologyTools.containSingleImageOrStack(img_list);
		enableUI(enableUI);
	}
	
	@Override
	public RadiologyTableModel.ModelProperties getTableProperties() 
	{
		// Limits the table to views and 3D images, with all-images and study rows turned off.
		RadiologyTableModel.ModelProperties props = new RadiologyTableModel.ModelProperties();
		props.showAllImages = false;
		props.showViews = true;
		props.show3dImages = true;
		props.showStudies = false;
		return props;
	}

	@Override
	protected AbstractButton[] createToolbarButtons()
	{
		final JButton createGroupBtn = new JButton(ResImg.L_CREATE_GROUP);
		createGroupBtn.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				
			}
		});
		
		final JButton btnFreeText = createFreeTextButton();
		final JButton approveButton = createApproveButton();
		
		// The toolbar receives the free-text button first and the approve button second.
		final AbstractButton[] btns = {btnFreeText, approveButton};
		return btns;
	}
	
}
