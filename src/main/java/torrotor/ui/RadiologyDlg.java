/*
 * Hosts a RadiologyPanel3d, built from the dental record supplied by the application's dental
 * record service, for the 3D module. The window's own close action does nothing, and OK and Cancel
 * ask the module to hide the dialog rather than dispose of it, so the same instance and panel can
 * be shown again.
 */
package torrotor.ui;

import java.awt.Container;
import java.awt.Frame;

import javax.swing.BoxLayout;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;

import sytavio.ui.DentalRecord;

import renvitec.ui.RadiologyPanel;

import torrotor.module.Img3DModule;

import ralradex.tools.RxLogWriter;

import evronia.iclient.IDentalRecordServices;

public class RadiologyDlg extends RxDialog
{
	Img3DModule m_3dmodule;
	RadiologyPanel3d m_panel;

	public RadiologyDlg(Frame dialogOwner, Img3DModule module3d, IRxApplication app)
	{
		super(dialogOwner, ResImg.L_DENTAL_FINDINGS, false, true);
		setDefaultCloseOperation (DO_NOTHING_ON_CLOSE);
		// Construction errors are only logged; the dialog still exists, stays hidden and may hold
		// a null m_panel.
		try
		{
			m_3dmodule = module3d;
			m_panel = createPanel(app, module3d);
			createUI(m_panel);
			
			if (dialogOwner != null)
				setLocationRelativeTo(dialogOwner);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("RadiologyDlg: createUI: ", e);
		}
		setVisible(false);
	}

	/**
	 * Returns null when the service is missing, when the record is missing or is not a
	 * DentalRecord, or on any exception. Of these cases, only the missing service is logged at
	 * info level.
	 */
	private RadiologyPanel3d createPanel(IRxApplication app, Img3DModule module3d)
	{
		RadiologyPanel3d panel = null;
		
		try
		{
			Object drServices = app.getServiceProvider(IDentalRecordServices.class);
			if (drServices != null)
			{
				Object o = ((IDentalRecordServices)drServices).getDentalRecord();
				if (o != null && o instanceof DentalRecord)
				{
					DentalRecord dr = (DentalRecord)o;
					panel = new RadiologyPanel3d(dr, module3d);
				}
			}
			else
			{
				RxLogWriter.LOG.info("RadiologyDlg: cannot initialize, Dental Record missing!");
			}
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("RadiologyDlg: failed to create RadiologyPanel: ", e);
		}
		return panel;
	}
	
	public RadiologyPanel3d getPanel()
	{
		return m_panel;
	}
	
	@Override
	public int getHelpCode() 
	{
		return 0;
	}

	@Override
	public void onOK() 
	{
		m_3dmodule.setRadiologyDlgVisible(false);
	}

	@Override
	public void onCancel() 
	{	
		m_3dmodule.setRadiologyDlgVisible(false);
	}
	
	private void createUI(RadiologyPanel radPanel)
	{
		Container contentPane = getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
		contentPane.add(radPanel);
		pack();
		validate();
	}
	
}
