/*
 * Builds the materials page of the administration panel. getMainPanel returns a vertical panel
 * that stays empty until createUI adds a materials panel, built from the application's main frame
 * and dental record proxy. setUser then shows that panel only to a non-null user who holds
 * permission 30. Title and help code are fixed constants.
 */
package sytavio.module;

import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.tools.RxHelp;
import belsatec.uikit.PanelFactory;

import solmetra.types.CUser;

import sytavio.ui.MaterialsManagementPanel;

/**
 * The dental record's page in the administration panel: the clinic's materials catalogue
 * (MaterialsManagementPanel), open to users with the permission to manage materials.
 */
public class DRAdminModule implements IAdminModule
{
	/** Permission to manage materials. */
	private static final int PERM_MANAGE_MATERIALS = 30;

	private final IRxApplication m_App;
	private final JPanel m_MainPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	private MaterialsManagementPanel m_MaterialsPanel;

	public DRAdminModule(IRxApplication app)
	{
		m_App = app;
	}

	@Override
	public String getTitle()
	{
		return AdmText.L_TAB_MATERIALS;
	}

	@Override
	public int getHelpCode()
	{
		return RxHelp.ADMIN_DR_MATERIALS;
	}

	@Override
	public void setUser(CUser cuser)
	{
		// Before createUI there is no panel, so a user set earlier is not applied; the panel's
		// visibility only follows the next setUser call after createUI.
		if (m_MaterialsPanel != null)
			m_MaterialsPanel.setVisible(cuser != null && cuser.hasPermission(PERM_MANAGE_MATERIALS));
	}

	@Override
	public void createUI()
	{
		Frame frame = m_App.getMainFrame();
		// The main frame is handed in as the panel's owner window, and the proxy gives the panel
		// its access to the materials catalogue.
		m_MaterialsPanel = new MaterialsManagementPanel(frame, m_App.getDentalRecordProxy());
		m_MainPanel.add(m_MaterialsPanel);
	}

	@Override
	public JComponent getMainPanel()
	{
		return m_MainPanel;
	}
}
