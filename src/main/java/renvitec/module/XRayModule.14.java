package renvitec.module;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;

import javafx.application.Platform;
import javafx.scene.control.Dialog;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.FxTools;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.pspcapture.ProScannerProcessLauncher;
import renvitec.ui.StudySelectionDlg;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.typesg.ImageParam;
import solmetra.types.CPatient;

/** This is a class which provides the X-Ray imaging functionality.
 */

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener,ICloudSteward, IntracamKeyEventHandler.Listener
{
	protected IImagingProxy m_ImagingProxy;
	protected ImgLoader m_ImgContext;
	protected IRxApplication m_App;

	/** Frame which is the main frame of the application.
    */
	protected Frame m_MainFrame;

	/** Patient selected in this module.	
    */
	protected CPatient m_CPatient;
	// layout
	protected ImgOverviewPanel2 m_OverviewPanel;

	boolean m_ProScanning;
	Process m_PROScannerProcess;
	Thread m_proscannerThread;
	Timer oneShotTimer = null;

	Dialog<Boolean> m_ProScannerFxDialog;
	boolean m_bCalledByPmBridge;


	public void onProScannerAcquire(boolean bCalledByPmBridge, boolean useStudy, boolean allowWithoutStudy)
	{
		// set temp dir for ProScanner
		String tempdirOS = null;


		// This base path must match the one built in readProScannerFiles, because the scanner's
		// file list is looked up there after the run.
		if(!UITools.isMac())
		{
			tempdirOS = FileTools.getAppDataFolder() + "\\Planmeca\\Proscanner\\";
		}
		else
		{
			tempdirOS = "/Library/Preferences/Taltalor/ProScanner/";
		}
		final String tempdir = tempdirOS;
		// Abort the whole acquisition when getProScannerTempFiles reports false for this folder.
		if (!getProScannerTempFiles(tempdir, true))
			return;

		this.m_bCalledByPmBridge = bCalledByPmBridge;

		int planType = useStudy ? 1 : 2;
		final CImagingPlan cimagingPlan = getPlanForImageType(3, planType);

		final Frame frame = m_MainFrame;

		CStudy cstudy = null;
		if (cimagingPlan != null)
			cstudy = getStudyForImagingPlan(cimagingPlan);

		// A study is only asked for when one is wanted and the imaging plan gave none.
		if (useStudy && cstudy == null)
		{

			boolean siteSelectionEnabled = false;
			StudySelectionDlg studySelectionDlg = new StudySelectionDlg(frame, ResImg.L_SELECT_STUDY_OR_TEMPLATE, false, allowWithoutStudy);
			boolean getStudies = true;
			boolean getTemplates = true;

			if (studySelectionDlg.fill(m_ImagingProxy, m_ImgContext, getStudies, getTemplates))
			{
				studySelectionDlg.setVisible(true);

				// Return value 0 takes the selected study and 3 continues without a study on the
				// direct scanner path below. Any other value cancels the acquisition.
				if (studySelectionDlg.getReturnValue() == 0)
				{
					cstudy = studySelectionDlg.getSelectedStudy();
				}
				else if (studySelectionDlg.getReturnValue() != 3)
				{
					return;
				}
				else
				{
					cstudy = null;
					useStudy = false;
				}
			}
		}

		if (useStudy)
		{
			enterWindowedModeIfOnMac();
			final CStudy fcstudy = cstudy;
			// The capture runs later on the event thread, so this method returns before any image
			// is added. Images are added and sorted before the overview is refreshed and listeners
			// are notified.
			SwingUtilities.invokeLater(() -> {
            LinkedList<CDecodedImage> images = captureProScanner(fcstudy, cimagingPlan, tempdir);

            enterFullScreenModeIfOnMac();

            m_ImgContext.addImages(images, m_ImagingProxy);
            if (fcstudy != null)
                m_ImgContext.addCStudy(fcstudy);

            m_ImgContext.sortData();

            setOverviewImages(false);
            notifyImageLoadListeners();

            if (fcstudy != null)
                setStudyLayout(fcstudy);
			});

			return;
		}



		m_OverviewPanel.clearSelection();
		this.m_bCalledByPmBridge = bCalledByPmBridge;

		final boolean autoImport = true;

		// The scanner process is started and awaited on this worker, and the calling thread blocks
		// on it below.
		m_proscannerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// start process which runs scanner
					int nPersonID = m_CPatient.getPersonID();
					
					// first clean up previous import file
					File f = new File(tempdir + "_pm_proscanner_files_" + nPersonID + ".txt");
					// Remove the list left by an earlier run, so readProScannerFiles can only see
					// this run's output.
					f.delete();
					
					LinkedList<String> args = new LinkedList<String>();
                    int nQuality = RxSettings.getGN(223, 0);
                    int nFormat = RxSettings.getGN(222, 0);
                    
                    File workFolderFile = null;
                    String workFolderName = "";
                    
					//for Windows
					if (!UITools.isMac())
					{
						//Read Scanner configuration directoryPath
						workFolderName = CLocalSettings.getStringVal(3112, true);
						// The scanner folder comes from local setting 3112, then from the
						// installed location, and last from the current working directory.
						if (workFolderName == null || workFolderName.isEmpty()) 
						{
		                    workFolderName = ProScannerProcessLauncher.getProScannerInstallationLocationWin();
		                    if (workFolderName == null || workFolderName.isEmpty())
		                    {
		                    	workFolderName = System.getProperty("user.dir");
		                    }
						}
						workFolderFile = new File(workFolderName);
	                    // The Windows arguments are the executable, "-p:<person id>" and, only for
	                    // format 1, "-q:<quality>".
	                    args.add(workFolderName + "\\ProScannerApp.exe");
	                    args.add("-p:" + Integer.toString(nPersonID));
	                    if (nFormat == 1)	// if JPEG
	                    {
	                        args.add("-q:" + Integer.toString(nQuality));
	                    }
					}
					//for Mac
					else
					{
						workFolderName = "/Applications/Taltalor/ProScanner";
						workFolderFile = new File(workFolderName);
						// The Mac arguments pass the person id positionally and, for format 1,
						// "-Jpeg " with its trailing space and the quality as separate arguments.
						args.add(workFolderName + "/ProScannerOSX.app/Contents/MacOS/ProScannerOSX");
						args.add(Integer.toString(nPersonID));
						if (nFormat == 1) {	// if JPEG
							args.add("-Jpeg ");
							args.add(Integer.toString(nQuality));
						}
					}
                    
				    m_PROScannerProcess = new ProcessBuilder(args).directory(workFolderFile).start();
				    RxLogWriter.LOG.debug("XRayModule:onProScannerAcquire:starting scanner process");
				    m_PROScannerProcess.waitFor();
				    RxLogWriter.LOG.debug("XRayModule:onProScannerAcquire:scanner process ended");

				    // do some working to avoid locking
					int blen = m_PROScannerProcess.getInputStream().available();
					if (blen > 0)
					{
						byte[] buf = new byte[blen];
						m_PROScannerProcess.getInputStream().read(buf);
						System.out.write(buf);
					}
					blen = m_PROScannerProcess.getErrorStream().available();
					if (blen > 0)
					{
						byte[] buf = new byte[blen];
						m_PROScannerProcess.getErrorStream().read(buf);
						System.out.write(buf);
					}
				} 
				catch (Throwable e) 
				{
					RxLogWriter.LOG.error("ProScanner/Failed to aquire images", e);
					RxLogWriter.LOG.catching(e);
					JOptionPane.showMessageDialog(m_MainFrame,
							ResImg.E_PROSCANNER_FAILED + "\n" + e.getMessage(), ResImg.T_PROSCANNER_ERROR,
							JOptionPane.ERROR_MESSAGE);
				} 
				finally 
				{
					// The busy flag is cleared whether the scanner run succeeded or threw.
					m_ProScanning=false;
				}
			}
		});
		// let's go
		m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		m_ProScanning = true;
		enterWindowedModeIfOnMac();
		m_proscannerThread.start();

		// Only when the worker has already ended with no process object is the wait skipped and
		// the screen restored. Otherwise the dialog is shown and the method waits.
		if (!m_proscannerThread.isAlive() && m_PROScannerProcess == null) 
		{
			m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			enterFullScreenModeIfOnMac();
			return;
		}

		// show the scanning dialog on the FX thread
		Platform.runLater(() -> m_ProScannerFxDialog = FxTools.showFxOptionDialog(m_App.getPrimaryStage(),
				ResImg.L_PRO_SCANNING_STARTED, ResImg.MSG_PRO_SCANNING_STARTED, true));
		try {
			// This blocks until the worker returns, which is after waitFor, so the loop below
			// normally sees an exit value at once.
			m_proscannerThread.join();
		} catch (InterruptedException e1) {
		}

		//Wait for the scanner process to finish
		while (true)
		{
			Integer ret = null;
			try {
				// exitValue throws while the process is still running. The exception is ignored
				// and ret stays null, so the loop sleeps 200 ms and checks again.
				ret = m_PROScannerProcess.exitValue();
			} catch (Exception e1) {
			}
			if (ret != null)
			{
				//If scanner process has ended running
				//Remove the dialog
				//Get scanner created image files
				//Get back to full screen
				Platform.runLater(()-> {
					m_ProScannerFxDialog.setResult(Boolean.FALSE);
					m_ProScannerFxDialog.hide();
				});
				m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				m_ProScanning = false;

				///Wait to make it sure all the results are written to disk by scanner
				oneShotTimer = new Timer(1000, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent ae) {
						// A Swing Timer repeats by default, so it is stopped first to make the
						// file read run once, one second after exit.
						oneShotTimer.stop();
						readProScannerFiles();
					}
				});
				oneShotTimer.start();
				enterFullScreenModeIfOnMac();
				break;
			} else
			{
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
				}
			}
		}
	}

	/**
	 * This reads the list written by the scanner process and imports it. If there is no list,
	 * fileNames stays null and the auto import folder is used instead.
	 */
	private void readProScannerFiles()
	{
		//Read files from the scanner process
		String tempdirOS = null;

		if(!UITools.isMac())
		{
			tempdirOS = FileTools.getAppDataFolder() + "\\Planmeca\\Proscanner\\";
		}
		else
		{
			tempdirOS = "/Library/Preferences/Taltalor/ProScanner/";
		}
		final String tempdir = tempdirOS;
		// read file that we have got from ProScanner process
		int nPersonID = m_CPatient.getPersonID();
		String fileNames = null;
		String scannedInfoFile = "_pm_proscanner_files_" + nPersonID + ".txt";
		String path = tempdir + scannedInfoFile;
		File f = new File(path);

		if (f.exists() && f.length() > 0)	// don't continue if length 0
		{
			FileReader fr;
			try 
			{
				fr = new FileReader(f);
				BufferedReader br = new BufferedReader(fr);
				// Only the first line is used. It holds either a single path or
				// "folder;name;name;...".
				fileNames = br.readLine();
				try
				{
					br.close();
					fr.close();
				}
				catch(Exception e){}
			} 
			catch (FileNotFoundException e) 
			{
				RxLogWriter.LOG.catching(e);
			} 
			catch (IOException e) 
			{
				RxLogWriter.LOG.catching(e);
			}
			// The list file is deleted even if reading it failed, so it is never imported twice.
			f.delete();
		}
		else
		{
			RxLogWriter.LOG.debug("XRayModule::readProScannerFiles:no file list from scanner process");
		}
		boolean autoImport=true;

		int nFormat = RxSettings.getGN(222, 0);
		boolean isDicomOutput = false;
		int nCompressMode = 0;
		// Output counts as DICOM only for format 4. The compress mode becomes 195 only when the
		// lossless setting is positive, and setting 196 alone leaves it at 0.
		if (nFormat == 4) // if DICOM
		{
			isDicomOutput = true;
			int losslessCompress = RxSettings.getGN(195, 0);
			int lsCompress = RxSettings.getGN(196, 0);
			if (losslessCompress > 0 || lsCompress > 0)
			{
				if (losslessCompress > 0)
					nCompressMode = 195;
			}
		}
		try
		{
			fetchProScannerFiles(fileNames, true, isDicomOutput, nCompressMode);
		}
		catch(Exception e)
		{
			RxLogWriter.LOG
			.debug("Failed to read proscannerfile in fetchProScannerFiles() via readProScannerFiles()");
		}

	}
	
	/** Fetches proscanner files from the paths given from the scanner process or from
	 * auto import directory.
	 */
	private void fetchProScannerFiles(String fileNames,boolean autoImport, boolean isDicomOutput, int nCompressMode) throws Exception
	{
		boolean showImportDialog =	(CLocalSettings.getIntVal(86, 1)==0?false:true);
		final boolean NOT_TWAIN_IMPORT = false;
		if (fileNames == null && !autoImport)
		{
			RxLogWriter.LOG.debug("XRayModule::fetchProScannerFiles:No new files");
		}
		else
		{

			boolean dicomfullEnabled = m_App.isFeatureLicensed(108);
			String indir = CLocalSettings.getStringVal(81, "");
			String errordir = CLocalSettings.getStringVal(82, "");
			boolean fromAuto = false;


			// if auto import is enabled check files from directory
			if (fileNames == null && autoImport)
			{
				fromAuto = true;
				RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:no filenames from ProScanner, trying auto import from:'"+indir+"'");
				if (indir != null && indir.trim().length() >= 1)
				{
					try
					{
						File dir = new File(indir);
						// list() gives null when indir is not a readable directory. The resulting
						// exception is caught below and fileNames is reset to null.
						String[] children = dir.list();
						for (String child : children)
						{
							String cn = dir.getCanonicalPath() + "/" + child;
							File childfile = new File(cn);

							if (childfile.isFile())
							{
								RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:auto import:" + cn);
								if (fileNames == null)
								{
									// The auto import list uses the same format as the scanner's
									// list, for example "/in;a.png;b.png;".
									fileNames = dir.getCanonicalPath() + ";";
								}
								fileNames = fileNames + child + ";";
							}
						}
					}
					catch(Exception e)
					{
						RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:auto import failed");
						RxLogWriter.LOG.catching(e);
						fileNames = null;
					}
				}
				else
				{
					RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:bad auto import dir");
				}
			}
			
			ProgressMonitor m_Monitor = null;

			if(!showImportDialog)
				m_Monitor = new ProgressMonitor(this, "Processing Images from ProScanner", "Inserting Images To Database (0/0)         ", 1, 1);


			if (fileNames != null && fileNames.contains(";"))	// image list
			{
				StringTokenizer tokenizer = new StringTokenizer(fileNames, ";");
				if (!tokenizer.hasMoreTokens())
					return;
				String folder = tokenizer.nextToken();
				// The count is taken after the folder token is consumed. For
				// "C:/scan;a.png;b.png;" the folder is C:/scan and images is 2.
				int images = tokenizer.countTokens();
				int curimage = 1;
				if(!showImportDialog)
				{
					m_Monitor.setMaximum(images);
					// pop up the monitor immediately
					m_Monitor.setMillisToDecideToPopup(0);
					m_Monitor.setMillisToPopup(0);
					m_Monitor.setProgress(1);
				}
				while (tokenizer.hasMoreTokens())
				{
					if(!showImportDialog)
					{
						RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:image:" + curimage + ":" + images);
						m_Monitor.setNote("Inserting Images To Database (" + curimage + "/" + images + ")");
						m_Monitor.setProgress(curimage - 1);
						curimage++;
					}
					String nameImage = tokenizer.nextToken();
					File file = new File(folder + "/" + nameImage);

					if (!file.exists())
					{
						RxLogWriter.LOG.info("File from scanner does not exist\n"+ file.getCanonicalPath(), false);
					}
					else
					{
						int defaultType = CLocalSettings.getIntVal(87, 2);
						String scanner = null;
						double resolution = -1D;
						defaultType = 3;

						LinkedList<ImageParam> ImageParams = new LinkedList<>();
						File paramFile = new File(folder + "/" + nameImage + ".txt");
						// Image parameters come only from a sidecar "<name>.txt". Without it, the
						// list stays empty, scanner stays null and resolution stays -1.
						if (paramFile.exists())
						{
							Properties p = new Properties();
							FileInputStream stream = new FileInputStream(paramFile);
							p.load(stream);
							scanner= p.getProperty("PN");
							String size = p.getProperty("SIZE");
							String RFID = p.getProperty("RFID");
							String res = p.getProperty("RES");
							double scale = 0;
							int nRes = 1;
							try {
								// RES 0 gives 64 and any other integer gives 35. Scale is
								// resolution times 1e-6, so 35 gives 0.000035. A non-numeric RES
								// leaves resolution at -1 and scale at 0.
								nRes = Integer.parseInt(res);
								if (nRes == 0)
                                {
									resolution=64D;
                                }
								else
                                {
									resolution=35D;
                                }
								scale=resolution*0.000001;

							} catch (NumberFormatException e) {/* Ignore */}
							
							RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:param file:" + defaultType + "/SIZE:" + size + "/RFID:" + RFID + "/devicePN:" +scanner+":resolution:"+resolution);
							stream.close();

							ImageParam param = new ImageParam();
							int nNumber = 9999;
							param.setParamNumber(nNumber);
							ImageParams.add(param);

							ImageParam param1 = new ImageParam();
							nNumber = 19;
							param1.setParamNumber(nNumber);
							param1.setStringValue(RFID);
							ImageParams.add(param1);

							ImageParam param2 = new ImageParam();
							nNumber = 151;
							param2.setParamNumber(nNumber);
							param2.setStringValue(scanner);
							ImageParams.add(param2);

							ImageParam param3 = new ImageParam();
							nNumber = 20;
							param3.setParamNumber(nNumber);
							param3.setDoubleValue(scale);
							ImageParams.add(param3);
						}


						//add client image to database
						boolean isDicom = false;
						boolean result = false;
						try
						{
							result = importImage( ResImg.L_IMPORT, file, false, autoImport, defaultType, scanner, resolution,showImportDialog, false, dicomfullEnabled,true,ImageParams,null,isDicomOutput, nCompressMode, false, null);
						} 
						catch (Exception e) 
						{
							RxLogWriter.LOG.error("XRayModule: importImage(): ", e);
						}

						// move files with error to error folder
						if (fromAuto && !result)
						{
							if (errordir != null && errordir.trim().length() >= 1)
							{
								try
								{
									File error = new File(errordir);
									String newname = error.getCanonicalPath() + File.separatorChar + file.getName();
									RxLogWriter.LOG.debug("XRayModule:fetchProScannerFile:moving failed import to error dir:"+newname);
									// delete destination if it already exists
									File newfile = new File(newname);
									if (newfile.exists())
									{
										try
										{
											newfile.delete();
										}
										catch(Exception e){}
									}
									file.renameTo(new File(newname));
								}
								catch(Exception e)
								{
									RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:moving to error dir failed");
									RxLogWriter.LOG.catching(e);
								}
							}
							else
							{
								RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:bad auto import dir");
							}
						}
						else if(result)
						{
							// After a successful import, both the image and its sidecar text file
							// are removed from the scanner folder.
							try
							{
								//delete image in the (temp) proscanner folder!
								file.delete();

								//delete text file in TEMP FOLDER
								String strTxtFile = folder + "/" + nameImage + ".txt";

								RxLogWriter.LOG.debug("Text file: " + strTxtFile);
								file= new File(strTxtFile);
								if (!file.exists())
								{
									RxLogWriter.LOG.info("Text file from scanner in (temp) folder does not exist\n"+ file.getCanonicalPath(), false);
								}
								else if(!file.delete())
									RxLogWriter.LOG.debug("Could not delete proscanner text file :" + strTxtFile);

							}
							catch(Exception ex)
							{
								System.out.println("XRayModule:fetchProScannerFiles:error deleting ProScanner temp file:" + file.getCanonicalFile());
								RxLogWriter.LOG.error(ex);
							}

						}
						else
						{
							RxLogWriter.LOG.info("XRayModule:fetchProScannerFiles: FAILED to save scanned file.Image not deleted in TEMP folder" + "\n");
						}

					}
				}
			}
			else if (fileNames != null) // image
			{
				boolean isDicom = false;
				importImage(ResImg.L_IMPORT, new File(fileNames), false, autoImport, -1, null, -1, true, true, false,dicomfullEnabled,null,null,isDicomOutput, nCompressMode, false, null);
			}
			notifyImageLoadListeners();
			final boolean resetImageFrame = false;
			setOverviewImages(false);

			// The monitor is closed only on the path that created it.
			if(!showImportDialog)
				m_Monitor.close();
		}
	}

	public void onTwainAcquire(boolean bCalledByPmBridge, boolean useStudy, boolean allowWithoutStudy) {
		onTwainAcquire(bCalledByPmBridge, null, useStudy, allowWithoutStudy);
	}


}
