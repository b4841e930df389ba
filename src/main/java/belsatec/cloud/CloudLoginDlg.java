package belsatec.cloud;

import java.awt.Frame;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.RxDialog;

import solmetra.types.CUser;

public class CloudLoginDlg extends RxDialog 
{
	private IRxApplication m_App;
	private Frame m_Frame;

	private CloudConnector m_CloudConnector;
	
	private boolean m_connectionOk = false;

	private boolean m_onlyCredentialComparison = false;

	private int m_comparisonResult;
	
	private boolean m_showLoginDlg = true; // if false, the dialog is never shown by the connect/check calls
	

	public CloudLoginDlg(IRxApplication app, CUser user, String title, boolean modal)
	{
		this(app, user, title, modal, false);
	}

	public CloudLoginDlg(IRxApplication app,
			CUser user, 
			String title, 
			boolean modal,
			boolean onlyCredentialComparison) 
	{
		// app must be non-null; its main frame is both the owner and the anchor for positioning.
		super(app.getMainFrame(), title, modal, true, false);

		m_App = app;
		m_Frame = m_App.getMainFrame();

		m_onlyCredentialComparison = onlyCredentialComparison;
		
		m_CloudConnector = new CloudConnector(this, app, onlyCredentialComparison);
		
		add(m_CloudConnector.getPanel());
		
		addOkCancelPanel();
		pack();
		
		setLocationRelativeTo(m_Frame);
		
		m_CloudConnector.setUser(user);
		
		
	}

	public void updateCloudCredentialsOrKeys()
	{
		if (!isVisible() && m_showLoginDlg) 
		{
			setLocationRelativeTo(m_Frame);
			setVisible(true);			
		}
	}
	
	/**
	 * Connect to Cloud and show the dialog if new credentials are needed
	 * @return last Cloud connection result
	 */
	public boolean connectCloud()
	{
		int returnVal = m_CloudConnector.connectCloud(m_showLoginDlg);
		
		m_connectionOk = (returnVal == 5);
		
		if (returnVal == 7) // SHOW DIALOG
		{
			if (!isVisible() && m_showLoginDlg) 
			{
				setLocationRelativeTo(m_Frame);
				setVisible(true);
				
			}
		}
		else if (returnVal == 10)
		{
			if (!isVisible() && m_showLoginDlg) 
			{
				setLocationRelativeTo(m_Frame);
				setVisible(true);
				
			}
			else
			{
				dispose();
			}
		}
		else
		{
			dispose();
		}
		
		return m_connectionOk;
	}
	
	/**
	 * Result 9 shows the dialog when allowed, other results dispose it; only 8 returns true.
	 */
	public boolean checkCloudKeys()
	{
		int returnVal = m_CloudConnector.checkCloudKeys(m_showLoginDlg);
		
		if (returnVal == 9)
		{
			if (!isVisible() && m_showLoginDlg) 
			{
				setLocationRelativeTo(m_Frame);
				setVisible(true);
			}
		}
		else
		{
			dispose();
		}
		
		return (returnVal == 8);
	}
	
	/**
	 * Display the Cloud login dialog if it is not yet visible
	 */
	public void compareLoginToActiveCredentials()
	{
		if (!isVisible()) 
		{
			setVisible(true);
			setLocationRelativeTo(m_Frame);
		}
		
	}

	/**
	 * NOTE set only with m_onlyCredentialComparison = true
	 * @return
	 */
	
	public int getComparisonResult()
	{
		return m_comparisonResult;
	}
	
	/**
	 * OK-BUTTON COMMAND
	 * - comparison mode: compare entered login to active credentials and hide the dialog
	 * - otherwise: save changed values and connect to Cloud
	 */
	@Override 
	public void onOK()
	{
		// In comparison mode the dialog is hidden, not disposed, so the caller can still read
		// getComparisonResult().
		if (m_onlyCredentialComparison)
		{
			m_comparisonResult = m_CloudConnector.compareLoginToActiveCredentials();
			
			setVisible(false);
		}
		else
		{
			m_CloudConnector.saveOrUpdateChangedCloudValues();
			
			// Re-runs the connection, which may show the dialog again or dispose it.
			connectCloud(); 
		}
	}

	/**
	 * CANCEL-BUTTON COMMAND
	 * 
	 * if only comparison of credential used, hide this dialog
	 * or otherwise
	 * dispose of this dialog
	 * 
	 */
	@Override 
	public void onCancel()
	{
		if (m_onlyCredentialComparison)
		{
			// Cancel in comparison mode stores 2 so the caller still gets a result.
			m_comparisonResult = 2;
			setVisible(false);
		}
		else 
		{
			dispose();
		}
	}

	public boolean isConnectionOk() {
		return m_connectionOk;
	}

	@Override
	public int getHelpCode() 
	{
		return -1;
	}

	/**
	 * Sets whether the dialog may be displayed upon failed credentials or keys
	 * @param showLoginDlg
	 */
	public void showLoginDlg(boolean showLoginDlg)
	{
		m_showLoginDlg = showLoginDlg;
	}
	
	/**
	 * @param args
	 */
	public static void main(String[] args) 
	{
	}

	
}
