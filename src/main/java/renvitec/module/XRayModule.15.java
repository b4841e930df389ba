package renvitec.module;
import java.awt.Cursor;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.LinkedList;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.FileTransfer;
import belsatec.tools.IPermissionService;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import renvitec.ui.MainImageFrame;
import renvitec.ui.StudySelectionDlg;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import solmetra.types.CPatient;

import pelvanex.TwainSource;

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward, IntracamKeyEventHandler.Listener
{
	protected IImagingProxy    m_ImagingProxy;
	protected IRxApplication   m_App;
	protected Frame            m_MainFrame;
    protected CPatient         m_CPatient;
    protected ImgLoader        m_ImgContext;
    protected MainImageFrame   m_ImageFrame;
    private IPermissionService m_PermissionService;

    Process m_TWAINProcess;
    JDialog m_ScannerDialog;
    boolean m_TWAINScanning;
    boolean m_bTwainProcess;
    boolean m_bCalledByPmBridge;
    Thread m_scannerThread;
    
	public void onTwainAcquire(boolean bCalledByPmBridge, TwainSource ts, boolean useStudy, boolean allowWithoutStudy)
	{
		// Permission check
		if (!m_PermissionService.authorizedForTWAIN())
		{
			return;
		}
		
		/* on PmBridge call */
		m_bCalledByPmBridge = bCalledByPmBridge;
		/* delete old instance */
		m_TWAINProcess = null;
		boolean      showLaunchDialog;
		boolean      autoImport;
		boolean      waitForClose;
		boolean      preferMemxfer;
		
		if (ts != null)
		{
			int val;
			
			val = CLocalSettings.getIntVal(85, 1);
			showLaunchDialog = (ts.getIntSetting(6, val).intValue() != 0);
			val = CLocalSettings.getIntVal(80, 0);
			autoImport = (ts.getIntSetting(1, val).intValue() != 0);
			val = CLocalSettings.getIntVal(83, 0);
			waitForClose = (ts.getIntSetting(4, val).intValue() != 0);
			val = CLocalSettings.getIntVal(84, 0);
			preferMemxfer = (ts.getIntSetting(5, val).intValue() != 0);
			val = 0;
			useStudy = (ts.getIntSetting(19, val).intValue() != 0);
		}
		else
		{
			showLaunchDialog = (CLocalSettings.getIntVal(85, 1) != 0);
			autoImport = (CLocalSettings.getIntVal(80, 0) != 0);
			waitForClose = (CLocalSettings.getIntVal(83, 0) != 0);
			preferMemxfer = (CLocalSettings.getIntVal(84, 0) != 0);
			useStudy = (CLocalSettings.getIntVal(89, 0) != 0);
		}
		
		/* get temp directory */
		String td = System.getProperty("java.io.tmpdir");
		String fileNames = null;
		if (!getTwaintempFiles(td, autoImport, m_ImageFrame.isInStudyMode()))
		{
			return;
		}
		boolean   bIsLicensed = m_App.isFeatureLicensed(20);
		
		int planType = 2;
		if (useStudy)
			planType = 1;
		/* Check if a Twain capture plan exists */
		CImagingPlan cimagingPlan = getPlanForImageType(3, planType);   
		/* check if an open study exists and ask */
		Frame frame = m_MainFrame;
		CStudy cstudy = null;
		if ((cimagingPlan != null) && bIsLicensed)
		{
			cstudy = getStudyForImagingPlan(cimagingPlan);
		}
		if (useStudy && (cstudy == null) && bIsLicensed)
		{
			boolean getStudies = false; 
			boolean getTemplates = false;
			boolean siteSelectionEnabled = false;
			StudySelectionDlg studySelectionDlg = new StudySelectionDlg(frame, ResImg.L_SELECT_STUDY_OR_TEMPLATE, false, allowWithoutStudy);
			getStudies = true;
			getTemplates = true;
			if (studySelectionDlg.fill(m_ImagingProxy, m_ImgContext, getStudies, getTemplates))
			{
				studySelectionDlg.setVisible(true);
				if (studySelectionDlg.getReturnValue() == 0)
				{
					cstudy = studySelectionDlg.getSelectedStudy();
				}
				else if (studySelectionDlg.getReturnValue() == 3)	// Without study is chosen
				{
					cstudy = null;
					useStudy = false;
				}
				else
					return;
			}
		}
		if (useStudy && bIsLicensed)
		{
			LinkedList<CDecodedImage> images = captureTWAINStudy(cstudy, cimagingPlan, td, ts);
			m_ImgContext.addImages(images, m_ImagingProxy);
			if (cstudy != null)
				m_ImgContext.addCStudy(cstudy);
			m_ImgContext.sortData();
			setOverviewImages(false);
	        notifyImageLoadListeners();
	        setStudyLayout(cstudy);
	        return;
		}
		m_scannerThread = new Thread(new Runnable() 
		{
			public void run() 
			{
				try
				{
					String fileNames = null;
					String lpo = System.getProperty("java.library.path");
					System.getProperty("java.class.path");
					StringBuffer sb = new StringBuffer(lpo.length());
					// strip quotes from the library path
					for (int i=0; i<lpo.length();i++)
					{
						if (lpo.charAt(i) != '"')
							sb.append(lpo.charAt(i));
					}
					sb.toString();
					/* delete old files if any */
					File f = new File(td+"twainfiles.txt");
					f.delete();
					String filename = "TwainLoader.jar";
					URL location = getClass().getProtectionDomain().getCodeSource().getLocation();
					String urlstring = location.toString();
					boolean webstart = false;
					if (urlstring.toLowerCase().startsWith("http"))
					{
						RxLogWriter.LOG.debug("XRayModule:onTwainAqcuire:WebStart detected, check for TwainLoader.jar");
						urlstring = urlstring.replaceFirst("Romexis.jar", "TwainLoader.jar");
						File local = new File(System.getProperty("java.io.tmpdir")+"TwainLoader.jar");
						File local2 = new File(System.getProperty("java.io.tmpdir")+"jpeg_8.dll");
						File local3 = new File(System.getProperty("java.io.tmpdir")+"jpeg_12.dll");
						filename = local.getAbsolutePath();
						if (!local.exists() || !local2.exists() || !local3.exists())
						{
							RxLogWriter.LOG.debug("XRayModule:onTwainAqcuire:downloading TwainLoader.jar to temp from:"+urlstring);
							FileTransfer tf = new FileTransfer();
							tf.download(new URL(urlstring), local);
							// download c-libary too
							local = new File(System.getProperty("java.io.tmpdir")+"PmTwainJ.dll");
							urlstring = urlstring.replaceFirst("TwainLoader.jar", "PmTwainJ.dll");
							tf.download(new URL(urlstring), local);
							// download libjpeg_8 & _12
							local = new File(System.getProperty("java.io.tmpdir")+"jpeg_8.dll");
							urlstring = urlstring.replaceFirst("PmTwainJ.dll", "jpeg_8.dll");
							tf.download(new URL(urlstring), local);
							local = new File(System.getProperty("java.io.tmpdir")+"jpeg_12.dll");
							urlstring = urlstring.replaceFirst("jpeg_8.dll", "jpeg_12.dll");
							tf.download(new URL(urlstring), local);
						}
						webstart = true;
					}
					String tempdir = System.getProperty("java.io.tmpdir");
					String jvmCmd = RxTools.getCanonicalPathToJavaCmd(true);
					if (jvmCmd == null)
						jvmCmd = "java";
					int nPersonID = m_CPatient.getPersonID();
					String execs;
					if (webstart)
					{
						execs = "cmd /C cd "+tempdir+" & ";
						execs += jvmCmd+" -Xss10m -Xmx300m -jar TwainLoader.jar waitforclose="+waitForClose+" prefermemxfer="+preferMemxfer+" patid="+nPersonID;
					}
					else
					{
						execs = jvmCmd+" -Xss10m -Xmx300m -jar TwainLoader.jar waitforclose="+waitForClose+" prefermemxfer="+preferMemxfer+" patid="+nPersonID;
						if (ts != null)
						{
							execs += " setsource="+ts.getManufacturer().trim()+","+ts.getProductFamily().trim()+","+ts.getProductName().trim();
						}
					}
					m_TWAINProcess = Runtime.getRuntime().exec(execs);
					RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:starting scanner process");
					RxLogWriter.LOG.debug(execs);
					m_TWAINProcess.waitFor();
					RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:scanner process ended");
					int blen = m_TWAINProcess.getInputStream().available();
					byte[] buf;
					if (blen > 0)
					{
						buf = new byte[blen];
						m_TWAINProcess.getInputStream().read(buf);
						System.out.write(buf);
					}
					blen = m_TWAINProcess.getErrorStream().available();
					if (blen > 0)
					{
						buf = new byte[blen];
						m_TWAINProcess.getErrorStream().read(buf);
						System.out.write(buf);
					}
					f = new File(td+"twainfiles.txt");
					if (f.exists() && (f.length() > 0))
					{
						FileReader fr = new FileReader(f);
						BufferedReader br = new BufferedReader(fr);
						fileNames = br.readLine();
						RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:fileNames:"+fileNames);
						try 
						{
							br.close();
							fr.close();
						}
						catch (Exception e) 
						{
							// ignore
						}
						f.delete();
					}
					else
					{
						RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:no file list from scanner process");
					}
					if (m_ScannerDialog != null && m_ScannerDialog.isShowing())
					{
						m_ScannerDialog.dispose();
						m_ScannerDialog = null;
					}
					fetchTWAINFiles(fileNames, autoImport, ts, m_ImageFrame.isInStudyMode());
				}
				catch (Throwable e)
				{
					RxLogWriter.LOG.error("TWAIN/Failed to aquire images", e);
					RxLogWriter.LOG.catching(e);
					JOptionPane.showMessageDialog(m_MainFrame,
							ResImg.E_TWAIN_FAILED+"\n"+e.getMessage(),
							ResImg.T_TWAIN_ERROR,
	    					JOptionPane.ERROR_MESSAGE);
				}
				finally
				{
					if (m_ScannerDialog != null && m_ScannerDialog.isShowing())
					{
						m_ScannerDialog.dispose();
						m_ScannerDialog = null;
						m_TWAINScanning = false;
					}
				}
			}
		});
		m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		JOptionPane m_ScannerOption = new JOptionPane(ResImg.MSG_TWAIN_SCANNING_STARTED, JOptionPane.INFORMATION_MESSAGE);
		m_ScannerDialog = m_ScannerOption.createDialog(m_MainFrame, ResImg.L_TWAIN_SCANNING_STARTED);
		m_ScannerDialog.setModal(true);
		hideButtons(m_ScannerDialog.getContentPane());
		m_TWAINScanning = true;
		m_bTwainProcess= true;
		if (showLaunchDialog)
		{
			m_scannerThread.start();
			m_ScannerDialog.setVisible(true);
		}
		else
		{
			m_scannerThread.start();
		}
		if ((!m_scannerThread.isAlive()) && (m_TWAINProcess == null))
		{
			m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			m_bTwainProcess= false;
			return;
		}
		if (!showLaunchDialog)
		{
			while (true)
			{
				Integer ret = null;
				// null indicates still running
				// !null means exit process value
				try
				{
					ret = m_TWAINProcess.exitValue();
				}
				catch (Exception e)
				{
					;// still running
				}
				if (ret != null)
				{
					if(m_bCalledByPmBridge){
						try {
							m_scannerThread.join();
						} catch (InterruptedException e1) {
						}
					}
					m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					break;
				}
				try
				{
					Thread.sleep(200);
				}
				catch (InterruptedException e1)
				{
					;// ignore
				}
			}
		}
		else
		{
			// Check if the Twain process has ended
			Integer ret = null;
			// null indicates still running
			// !null means exit process value
			try
			{
				ret = m_TWAINProcess.exitValue();
			}
			catch (Exception e)
			{
				;// still running
			}
			m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			if (ret == null)
			{
				RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:Scanner Process still running");
				// still running, ask user what to do
				int i = JOptionPane.showConfirmDialog(
					m_MainFrame, 
					ResImg.MSG_TWAIN_CONFIRM_ABORT,
					ResImg.MSG_TWAIN_STILL_RUNNING,
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE);
				if (i == JOptionPane.OK_OPTION)
				{
					// confirmed, abort
					RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:Killing scanner process");
					// repeatedly destroy the process while showing progress
					final ProgressMonitor m_Monitor = new ProgressMonitor(
						this, 
						ResImg.MSG_TWAIN_TRYING_ABORT, 
						null, 0, 100);
					m_Monitor.setMillisToDecideToPopup(0);
					m_Monitor.setMillisToPopup(0);
					m_Monitor.setProgress(1);
					Thread destroyThread = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							int i = 1;
							Integer ret = null;
							do
							{
								m_TWAINProcess.destroy();
								ret = null;
								try
								{
									ret = m_TWAINProcess.exitValue();
									RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:TWAIN Process exit value:"+ret);
								}
								catch (Exception e)
								{
									;// still running
								}
								i+=5;
								m_Monitor.setProgress(i);
								if (ret == null)
								{
									try
									{
										Thread.sleep(500);
									}
									catch (InterruptedException ex)
									{
									}
								}
							} while ((i<100) && (ret == null));
							m_Monitor.close();
						}
					});
					destroyThread.run();
				}
			}
			if(m_bCalledByPmBridge){
				try {
					m_scannerThread.join();
				} catch (InterruptedException e1) {
				}
			}
			m_bTwainProcess= false;
		}
		m_TWAINScanning = false;
	}
	public boolean getTwaintempFiles(String td, boolean autoImport, boolean bStudyIsOpen)
	{
		return getScannerTempFiles(true, td, autoImport, bStudyIsOpen);
	}

	public boolean getProScannerTempFiles(String td, boolean autoImport)
	{
		return getScannerTempFiles(false, td, autoImport, false);
	}
}
