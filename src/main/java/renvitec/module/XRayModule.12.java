package renvitec.module;

import com.apple.eawt.Application;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.FileTransfer;
import belsatec.tools.RxClientTools;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;

import sytavio.enums.AttributeType;
import renvitec.ui.AttachmentPanel;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import ralradex.tools.StrTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import ralradex.typesg.LaunchTarget;

import valroro.iserver.IDicomProxy;
import valroro.pmdicom.MppsSenderThread;
import valroro.service.DcmMppsScu;
import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import valroro.types.PerformedProcedureStep;
import valroro.types.Series;

import sellemex.cam.IRMIEventListener;
import sellemex.iclient.IImagingServices;
import sellemex.intracam.IntraCamProperties;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CStudy;
import zendania.rmissl.RMISSLClientSocketFactory;
import zendania.rmissl.RMISSLServerSocketFactory;
import zendania.rmissl.RMISSLUtils;
import solmetra.types.CPatient;
import solmetra.typesg.Device;

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices,
		IImgOverviewListener, ICloudSteward, IntracamKeyEventHandler.Listener
{
	// application level objects
	protected IImagingProxy m_ImagingProxy;
	
	private IBaseProxy m_BaseProxy;
	private IDicomProxy m_DicomProxy;
	
	private Device m_ClientWorkstation;
	
	protected IRxApplication m_App;
	protected Frame m_MainFrame;
	protected CPatient m_CPatient;
	
	public CWorklistEntry m_WorklistEntry;
	
    IRMIEventListener m_RMIEventListener = null;
    Process m_IntraCamProcess;

    public volatile boolean m_IntraCamActive = false;
    volatile boolean m_IntraCamLaunching = false;

    public void onCaptureCamThread()
    {
        CDicomAe cAe = null;
        boolean m_MppsEnabled = false;
        CStudy cStudy = null;
        MppsSenderThread mppsSenderThread = null;
        CSeries cSeries = null;
        PerformedProcedureStep performedProcedureStep = null;

        m_IntraCamActive = true;
        try
        {
            m_IntraCamLaunching = true;

            int port = 6910;
            port = CLocalSettings.getIntVal(44, port);
            String filename = "IntraCamExe.jar";
            if (UITools.isMac())
                filename = "IntraCamOSX.jar";

            URL location = getClass().getProtectionDomain().getCodeSource().getLocation();
            String urlstring = location.toString();
            boolean webstart = false;
            if (!UITools.isMac() && urlstring.toLowerCase().startsWith("http"))
            {
                RxLogWriter.LOG.debug("XRayModule:onCaptureCam:WebStart detected, check for " + filename);

                urlstring = urlstring.replaceFirst("Romexis.jar", filename);
                File local = new File(System.getProperty("java.io.tmpdir") + filename);
                filename = local.getAbsolutePath();

                RxLogWriter.LOG.debug("XRayModule:onCaptureCam:downloading " + filename + " to temp from:" + urlstring);

                FileTransfer tf = new FileTransfer();
                tf.download(new URL(urlstring), local);

                local = new File(System.getProperty("java.io.tmpdir") + "intracamJ.dll");
                urlstring = urlstring.replaceFirst("IntraCamExe.jar", "intracamJ.dll");
                tf.download(new URL(urlstring), local);

                local = new File(System.getProperty("java.io.tmpdir") + "intracam.dll");
                urlstring = urlstring.replaceFirst("intracamJ.dll", "intracam.dll");
                tf.download(new URL(urlstring), local);

                local = new File(System.getProperty("java.io.tmpdir") + "intracam.ini");
                urlstring = urlstring.replaceFirst("intracam.dll", "intracam.ini");
                tf.download(new URL(urlstring), local);

                webstart = true;
            }

            String tempdir = System.getProperty("java.io.tmpdir");
            String execs = "";

            LinkedList<String> args = new LinkedList<>();

            boolean bExternalApp = false;
            LaunchTarget target = null;

            if (!UITools.isMac())
            {
                // search for a 32bit jvm on windows, fall back to the default java command
                String jvmCmd = RxTools.getCanonicalPathToJavaCmd(true);
                if (jvmCmd == null)
                {
                    RxLogWriter.LOG.info("XRayModule: onCaptureCamThread(): WARNING, could not find 32bit java");
                    jvmCmd = "java";
                }

                if (webstart)
                {
                    execs = "cmd /C cd " + tempdir + " & ";
                    execs += (jvmCmd + " -Xmx300m -jar " + filename + " " + port + " " + RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR) + " " + (m_App.isSSLEnabled() ? 1 : 0));
                }
                else
                {
                    int enabledExternalApp = CLocalSettings.getIntVal(3110);
                    if (enabledExternalApp == 1)
                    {
                        target = DbTools.getDefaultLaunchTarget(m_BaseProxy, 4, null, 33);
                        if (target != null && target.getName() != null)
                        {
                            bExternalApp = true;
                        }
                    }

                    if (!bExternalApp)
                    {
                        args.add(jvmCmd);
                        args.add("-Xmx300m");
                        args.add("-jar");
                        args.add(filename);
                        args.add("" + port);
                        args.add("" + RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR));
                        args.add("" + (m_App.isSSLEnabled() ? 1 : 0));
                    }
                }
            }
            else
            {
                // check java version, if java 6 ==> use QT capture with 32bit
                boolean bUseNewJAR = true;

                String jvmCmd = RxClientTools.get32bitJavaCmd();
                if (jvmCmd != null && jvmCmd.contains("1.6.0"))
                {
                    filename = "IntraCamQTExe.jar";
                    bUseNewJAR = false;
                }

                if (bUseNewJAR)
                    jvmCmd = RxTools.getCanonicalPathToJavaCmd();

                args.add(jvmCmd);
                if (!bUseNewJAR)
                    args.add("-d32");
                args.add("-Xmx300m");
                args.add("-jar");
                args.add(filename);
                args.add("" + port);

                if (bUseNewJAR)
                {
                    args.add("" + RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR));
                    args.add("" + (m_App.isSSLEnabled() ? 1 : 0));
                }
            }

            int value = RxSettings.getGN(192, 0);
            m_MppsEnabled = (value == 1) ? true : false;

            // MPPS needs a worklist entry
            if (m_WorklistEntry == null)
            {
                m_MppsEnabled = false;
            }

            if (m_MppsEnabled)
            {
                RxLogWriter.LOG.debug("Sending DICOM MPPS messages");

                cAe = DbTools.getDicomAE(m_ImagingProxy, this, 191, "DICOM MPPS");

                if (cAe == null)
                {
                    RxLogWriter.LOG.info("MPPS enabled but AE not defined!");
                    return;
                }
                Series series = new Series();
                series.setSeriesNumber(10);
                String strUID = DicomTools.generateUID(m_CPatient.getPersonID());
                series.setSeriesInstanceUID(strUID);

                int date = RxTimeTools.getDateInt();
                int time = RxTimeTools.getTimeInt();

                series.setSeriesDate(date);
                series.setSeriesTime(time);
                series.setModality("XC");

                cSeries = new CSeries(series);

                RxLogWriter.LOG.info("MPPS N-CREATE message will be sent.");

                performedProcedureStep = new PerformedProcedureStep();
                if (mppsSenderThread != null)
                {
                    mppsSenderThread.interruptThread();
                }
                int clientWsID = m_ClientWorkstation.getDeviceID();
                mppsSenderThread = new MppsSenderThread(DcmMppsScu.N_CREATE, null, performedProcedureStep, m_CPatient, m_WorklistEntry, cStudy,
                        cSeries, clientWsID, cAe);
                mppsSenderThread.startThread(m_DicomProxy);
            }

            enterWindowedModeIfOnMac();

            m_IntraCamLaunching = false;
            RxLogWriter.LOG.debug("XRayModule:onCaptureCam:starting intracam process:");
            if (webstart)
            {
                RxLogWriter.LOG.info("XRayModule: onCaptureCamThread: starting (WebStart): " + execs, true);
                m_IntraCamProcess = Runtime.getRuntime().exec(execs);
            }
            else
            {
                RxLogWriter.LOG.info("XRayModule: onCaptureCamThread: starting: " + Arrays.toString(args.toArray()), true);
                // launch the intracam exe
                if(!bExternalApp)
                {
                    ProcessBuilder builder = new ProcessBuilder(args);
                    builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
                    builder.redirectError(ProcessBuilder.Redirect.INHERIT);
                    m_IntraCamProcess = builder.start();

                    if (IntraCamProperties.isPreviousIntracamFocusImpl())
                    {
                        RxLogWriter.LOG.info("XRayModule: onCaptureCamThread: set focus with previous impl");

                        // bring the main frame to front once
                        m_MainFrame.setAlwaysOnTop(true);
                        m_MainFrame.toFront();
                        m_MainFrame.requestFocus();
                        m_MainFrame.setAlwaysOnTop(false);
                    }
                }
                else
                {
                    args.add(target.getPath()); // set the PATH of the external app
                    String szCmdLine = target.getCommandLine();
                    StringTokenizer tokenizer = null;
                    boolean bFound = false;
                    String arg = null;
                    int nPos = 0;

                    int enabledImportFolder = CLocalSettings.getIntVal(309);
                    String importCamFolderName = CLocalSettings.getStringVal(3109, true);

                    // First case is with tokens: "/.."
                    if(szCmdLine.contains("/f"))
                    {
                        tokenizer = new StringTokenizer(szCmdLine, "/");
                        bFound = tokenizer.hasMoreTokens();

                        if(bFound)
                        {
                            while(tokenizer.hasMoreTokens())
                            {
                                arg = tokenizer.nextToken();

                                if(arg.contains("%F"))
                                {
                                    nPos = arg.indexOf("%F");
                                    arg = arg.substring(0, nPos) + m_CPatient.getFirstName().trim() + "\"";
                                }
                                else
                                if(arg.contains("%L"))
                                {
                                    nPos = arg.indexOf("%L");
                                    arg = arg.substring(0, nPos) + m_CPatient.getLastName().trim() + "\"";
                                }
                                else
                                if(arg.contains("%V"))
                                {
                                    nPos = arg.indexOf("%V");

                                    if(enabledImportFolder == 1 && !importCamFolderName.isEmpty())
                                        arg = arg.substring(0, nPos) + importCamFolderName.trim() + "\"";
                                }

                                args.add("/" + arg);

                            }
                        }
                    }
                    else
                    // else, the second case is with tokens: "--.."
                    {
                        tokenizer = new StringTokenizer(szCmdLine, "--");
                        bFound = tokenizer.hasMoreTokens();

                        if(bFound)
                        {
                            while(tokenizer.hasMoreTokens())
                            {
                                arg = tokenizer.nextToken();

                                if(arg.contains("%F"))
                                {
                                    nPos = arg.indexOf("%F");
                                    arg = arg.substring(0, nPos) + m_CPatient.getFirstName().trim() + "\"";
                                }
                                else
                                if(arg.contains("%L"))
                                {
                                    nPos = arg.indexOf("%L");
                                    arg = arg.substring(0, nPos) + m_CPatient.getLastName().trim() + "\"";
                                }
                                else
                                if(arg.contains("%V"))
                                {
                                    nPos = arg.indexOf("%V");

                                    if(enabledImportFolder == 1 && !importCamFolderName.isEmpty())
                                        arg = arg.substring(0, nPos) + importCamFolderName.trim() + "\"";
                                }

                                args.add("--" + arg);

                            }
                        }
                        else
                        {
                            // look for simple token "-.." as final case: (First Name, Last Name)
                            tokenizer = new StringTokenizer(szCmdLine, "-");
                            bFound = tokenizer.hasMoreTokens();

                            if(bFound)
                            {
                                while(tokenizer.hasMoreTokens())
                                {
                                    arg = tokenizer.nextToken();

                                    if(arg.contains("%F"))
                                    {
                                        nPos = arg.indexOf("%F");
                                        arg = arg.substring(0, nPos) + m_CPatient.getFirstName().trim() + "\"";
                                    }
                                    else
                                    if(arg.contains("%L"))
                                    {
                                        nPos = arg.indexOf("%L");
                                        arg = arg.substring(0, nPos) + m_CPatient.getLastName().trim() + "\"";
                                    }
                                    else
                                    if(arg.contains("%V"))
                                    {
                                        nPos = arg.indexOf("%V");

                                        if(enabledImportFolder == 1 && !importCamFolderName.isEmpty())
                                            arg = arg.substring(0, nPos) + importCamFolderName.trim() + "\"";
                                    }

                                    args.add("-" + arg);

                                }
                            }
                        }
                    }

                    RxLogWriter.LOG.debug(args);
                    m_IntraCamProcess = new ProcessBuilder(args).start();
                }
            }

            // try to get the RMI reference of the intracam application for
            // communicating
            boolean communicationError = true;
            try
            {
                RMISSLClientSocketFactory.setSSLEnabled(m_App.isSSLEnabled());
                RMISSLServerSocketFactory.setSSLEnabled(m_App.isSSLEnabled());
                RMISSLUtils.initializeRMISocketFactory();

                Thread.sleep(1000); // give the intracam some time to register
                Registry registry = LocateRegistry.getRegistry("127.0.0.1", port, RMISSLClientSocketFactory.getInstance());
                Remote remote = registry.lookup("ROMEXIS_INTRACAM");

                RxLogWriter.LOG.info("XRayModule:onCaptureCam: intracam communication started: remote:" + remote.getClass().getName());

                // register listener
                m_RMIEventListener = (IRMIEventListener) remote;
                // notify intracam that it is active
                m_RMIEventListener.eventReceived(8);
                communicationError = false;
            }
            catch (Exception exx)
            {
                RxLogWriter.LOG.info("XRayModule:onCaptureCam: intracam process not found: retry after 10 seconds");
            }
            if (communicationError)
            {
                try
                {
                    Thread.sleep(3000); // give the intracam some more time to register
                    Registry registry = LocateRegistry.getRegistry("127.0.0.1", port, RMISSLClientSocketFactory.getInstance());
                    Remote remote = registry.lookup("ROMEXIS_INTRACAM");

                    RxLogWriter.LOG.info("XRayModule:onCaptureCam: intracam communication started: remote:" + remote.getClass().getName());

                    // register listener
                    m_RMIEventListener = (IRMIEventListener) remote;
                    communicationError = false;
                }
                catch (Exception exxz)
                {
                    RxLogWriter.LOG.debug("XRayModule:onCaptureCam:error looking up remote in registry:" + exxz);
                    RxLogWriter.LOG.error("XRayModule: onCaptureCamThread: ERROR: Communication with intracam process failed", exxz);
                }
            }

            // wait for process termination
            m_IntraCamProcess.waitFor();

            int blen = m_IntraCamProcess.getInputStream().available();
            if (blen > 0)
            {
                byte[] buf = new byte[blen];
                m_IntraCamProcess.getInputStream().read(buf);
                System.out.write(buf);
            }

            blen = m_IntraCamProcess.getErrorStream().available();
            if (blen > 0)
            {
                byte[] buf = new byte[blen];
                m_IntraCamProcess.getErrorStream().read(buf);
                System.out.write(buf);
            }
            RxLogWriter.LOG.info("XRayModule:onCaptureCam:intracam process ended");
        }
        catch (Exception ex)
        {
            RxLogWriter.LOG.error("XRayModule: onCaptureCamThread: ERROR, intraCam process", ex);
            String message = "Failed to start intracam process, " + ex.getMessage();
            JOptionPane.showMessageDialog(this, message, ResImg.L_INTRACAM_ERR, JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            m_IntraCamActive = false;
            m_RMIEventListener = null;
            m_IntraCamLaunching = false;
        }

        // process ended enter full screen
        if (UITools.isMac())
        {
            enterFullScreenModeIfOnMac();
            Application.getApplication().requestForeground(true);
        }

        try
        {
            // now check read in all captured images subsequently deleting them
            // works only if temp dir is set exclusively for temp images
            int imageno = 0;
            AbstractList<CDecodedImage> capturedImages = new ArrayList<CDecodedImage>();

            // Serial Number for USB Camera
            String szUSBserialNumber = null;
            
            while (true)
            {
                BufferedImage image = null;
                String path = "";

                try
                {
                    path = FileTools.getTempDir() + "PmIntraCam" + imageno + ".png";
                    image = ImageIO.read(new File(path));

                    // after read was succesfull delete file
                    if (!new File(path).delete())
                    {
                        RxLogWriter.LOG.info("XRayModule:onCaptureCam: Failed to delete file:" + path);
                    }

                    // INTRACAM's file has style: PmIntraCam_"USB serial number"".png"
                    // Store the serial number into a variable
                    File folder = new File(FileTools.getTempDir());
                    String strBegin = "PmIntraCam_";
                    LinkedList<File> tempFiles = FileTools.findFilesBeginFromFolder(folder, strBegin);

                    if (tempFiles != null && tempFiles.size() > 0)
                    {
                        for (int i = 0; i < tempFiles.size(); i++)
                        {
                            File file = tempFiles.get(i);
                            String strName = file.getName();
                            szUSBserialNumber = StrTools.getSubStringBetweenSeps(strName, "_", "\\.");

                            if(szUSBserialNumber == null)
                            {
                                RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not find/parse USB serial number");
                            }
                            else
                            {
                                RxLogWriter.LOG.info("XRayModule:onCaptureCam: Serial number: " + szUSBserialNumber);
                            }

                            boolean bRet = file.delete();
                            if (!bRet)
                                RxLogWriter.LOG.info("XRayModule:onCaptureCam: Failed to delete file:" + strName);
                        }
                    }
                    
                }
                catch (Exception e)
                {
                    RxLogWriter.LOG.info("XRayModule:onCaptureCam:no image from intracam:" + e);

                    /*
                    *   Retrieve images and avis from Intracam import folder
                    */
                    int enabledImportFolder = CLocalSettings.getIntVal(309);
                    String importCamFolderName = CLocalSettings.getStringVal(3109, true);

                    // check for enabled folder import option
                    if(enabledImportFolder == 1 && !importCamFolderName.isEmpty())
                    {
                        File importCamFolder = new File(importCamFolderName);
                        LinkedList<File> TIFFfiles = FileTools.findFilesFromFolder(importCamFolder, "tif", true);
                        LinkedList<File> JPEGfiles = FileTools.findFilesFromFolder(importCamFolder, "jpg", true);
                        
                        String path1 = "";
                        
                        for(File fileI:TIFFfiles)
                        {
                            BufferedImage image1 = null;
                            try
                            {
                                image1 = ImageIO.read(fileI);
                                boolean bRet = fileI.delete();
                                if(!bRet) {RxLogWriter.LOG.info("XRayModule:onCaptureCam: Failed to delete file:" + fileI.getAbsolutePath());}
                                if(image1 != null)
                                    addCamImageToList(capturedImages, image1, "jpg", szUSBserialNumber, m_MppsEnabled, cSeries);
                                else
                                    RxLogWriter.LOG.info("XRayModule:onCaptureCam: Image == NULL:" + fileI.getAbsolutePath());
                            }
                            catch(Exception ex)
                            {
                                RxLogWriter.LOG.info("XRayModule:onCaptureCam: Failed to read image:" + fileI.getAbsolutePath());
                            }

                        }

                        for(File fileI:JPEGfiles)
                        {
                            BufferedImage image1 = null;
                            try
                            {
                                image1 = ImageIO.read(fileI);
                                boolean bRet = fileI.delete();
                                if(!bRet) {RxLogWriter.LOG.info("XRayModule:onCaptureCam: Failed to delete file:" + fileI.getAbsolutePath());}
                                if(image1 != null)
                                    addCamImageToList(capturedImages, image1, "jpg", szUSBserialNumber, m_MppsEnabled, cSeries);
                                else
                                    RxLogWriter.LOG.info("XRayModule:onCaptureCam: Image == NULL:" + fileI.getAbsolutePath());
                            }
                            catch(Exception ex)
                            {
                                RxLogWriter.LOG.info("XRayModule:onCaptureCam: Failed to read image:" + fileI.getAbsolutePath());
                            }

                        }

                        // Check potential *.xml files and delete it if any
                        LinkedList<File>tempXMLFiles = FileTools.findFilesFromFolder(importCamFolder, "xml");
                        // Now delete tmp files
                        if (tempXMLFiles != null && tempXMLFiles.size() > 0)
                        {
                            RxLogWriter.LOG.debug("XRayModule: Found XML files...remove them.");

                            for (int i = 0; i < tempXMLFiles.size(); i++)
                            {
                                File file = tempXMLFiles.get(i);

                                boolean bRet = file.delete();
                                if (!bRet)
                                    RxLogWriter.LOG.debug("onOK: FAILED to delete XML file: " + file.getAbsolutePath());
                            }
                        }

                    }

                    if (!capturedImages.isEmpty())
                    {
                        boolean studyView = false;
                        setCapturedImages(capturedImages, null, studyView, 2);
                    }

                    String comment = "IntraCamExe Video";
                    String fileName = "";
                    String attrs = AttributeType.getTag(AttributeType.CUSTOM);

                    // Videos from the IntraExe, start with number 1. e.g. PmIntraCamVideo1.avi
                    imageno = 1;
                    boolean bExit = false;

                    do
                    {
                        BufferedImage image1 = null;
                        String path1 = "";
                        try
                        {
                            path1 = FileTools.getTempDir() + "PmIntraCamVideo" + imageno + ".avi";
                            File fVidAttach = new File(path1);

                            if (fVidAttach.exists())
                            {
                                boolean bRet = AttachmentPanel.insertAttachment(m_App, fVidAttach, comment, attrs);
                                if (!bRet)
                                    RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not save file as attachment: " + path1);
                                else
                                {
                                    if(!fVidAttach.delete())
                                    {
                                        RxLogWriter.LOG.info("XRayModule:onCaptureCam: FAILED to delete file : " + path1);
                                    }
                                }
                            }
                            else
                                bExit = true;
                        }
                        catch (Exception ex)
                        {
                            RxLogWriter.LOG.info("XRayModule:onCaptureCam: no more AVI IntraCamExe video file: " + path1);
                            bExit = true;
                            break;
                        }

                        imageno++;

                        if (imageno > 100)
                            bExit = true;
                    }
                    while (!bExit);

                    // MP4 file ?
                    imageno = 1;
                    bExit = false;

                    do
                    {
                        BufferedImage image1 = null;
                        String path1 = "";
                        try
                        {
                            path1 = FileTools.getTempDir() + "PmIntraCamVideo" + imageno + ".mp4";
                            File fVidAttach = new File(path1);

                            if (fVidAttach.exists())
                            {
                                boolean bRet = AttachmentPanel.insertAttachment(m_App, fVidAttach, comment, attrs);
                                if (!bRet)
                                    RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not save file as attachment: " + path1);
                                else
                                {
                                    if(!fVidAttach.delete())
                                    {
                                        RxLogWriter.LOG.info("XRayModule:onCaptureCam: FAILED to delete file : " + path1);
                                    }
                                }
                            }
                            else
                                bExit = true;
                        }
                        catch (Exception ex)
                        {
                            RxLogWriter.LOG.info("XRayModule:onCaptureCam: no more AVI IntraCamExe video file: " + path1);
                            bExit = true;
                            break;
                        }

                        imageno++;

                        if (imageno > 100)
                            bExit = true;
                    }
                    while (!bExit);

                    // MOV file ?
                    imageno = 1;
                    bExit = false;

                    do
                    {
                        String path1 = "";
                        try
                        {
                            path1 = FileTools.getTempDir() + "PmIntraCamVideo" + imageno + ".mov";
                            File fVidAttach = new File(path1);

                            if (fVidAttach.exists())
                            {
                                boolean bRet = AttachmentPanel.insertAttachment(m_App, fVidAttach, comment, attrs);
                                if (!bRet)
                                    RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not save file as attachment: " + path1);
                                else
                                {
                                    if(!fVidAttach.delete())
                                    {
                                        RxLogWriter.LOG.info("XRayModule:onCaptureCam: FAILED to delete file : " + path1);
                                    }
                                }
                            }
                            else
                                bExit = true;
                        }
                        catch (Exception ex)
                        {
                            RxLogWriter.LOG.info("XRayModule:onCaptureCam: no more AVI IntraCamExe video file: " + path1);
                            bExit = true;
                            break;
                        }

                        imageno++;

                        if (imageno > 100)
                            bExit = true;
                    }
                    while (!bExit);
                    
                    if (enabledImportFolder == 1 && !importCamFolderName.isEmpty())
                    {
                        try
                        {
                            File importCamFolder = new File(importCamFolderName);

                            LinkedList<File> MPEGfiles = FileTools.findFilesFromFolder(importCamFolder, "mpg", true);
                            LinkedList<File> AVIfiles = FileTools.findFilesFromFolder(importCamFolder, "avi", true); // .avi extension
                            LinkedList<File> MP4files = FileTools.findFilesFromFolder(importCamFolder, "mp4", true);

                            String path1 = "";

                            comment = "Imported MPEG Video";

                            for(File fileV:MPEGfiles)
                            {
                                boolean bRet = AttachmentPanel.insertAttachment(m_App, fileV, comment, attrs);
                                if (!bRet)
                                {
                                    path1 = fileV.getAbsolutePath();
                                    RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not save file as attachment: " + path1);
                                }
                                else
                                {
                                    if(!fileV.delete())
                                    {
                                        RxLogWriter.LOG.info("XRayModule:onCaptureCam: FAILED to delete file : " + fileV.getAbsolutePath());
                                    }
                                }

                            }

                            comment = "Imported AVI Video";

                            for(File fileV:AVIfiles)
                            {
                                boolean bRet = AttachmentPanel.insertAttachment(m_App, fileV, comment, attrs);
                                if (!bRet)
                                {
                                    path1 = fileV.getAbsolutePath();
                                    RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not save file as attachment: " + path1);
                                }
                            }

                            comment = "Imported MP4 Video";

                            for(File fileV:MP4files)
                            {
                                boolean bRet = AttachmentPanel.insertAttachment(m_App, fileV, comment, attrs);
                                if (!bRet)
                                {
                                    path1 = fileV.getAbsolutePath();
                                    RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not save file as attachment: " + path1);
                                }
                            }
                        }
                        catch (Exception ex2)
                        {
                            RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not open cam import folder: " +  importCamFolderName);
                        }

                    }

                    // finish while ()
                    break;

                }

                // add and save file
                if (image != null)
                {
                    addCamImageToList(capturedImages, image, "jpg", szUSBserialNumber, m_MppsEnabled, cSeries);
                }
                else
                    RxLogWriter.LOG.info("XRayModule:onCaptureCam: Image == NULL:" + path);

                imageno++;
            }
            // end of while(...) , check for intracam captured images
        }
        catch (Exception cx)
        {
            RxLogWriter.LOG.info("XRayModule:onCaptureCam: intracam error:" + cx);
        }

        if (m_MppsEnabled)
        {
            if (mppsSenderThread != null)
            {
                mppsSenderThread.interruptThread();
            }
            // prepare a thread for sending Dicom MPPS
            String discontinuationCode = null;
            mppsSenderThread = new MppsSenderThread(DcmMppsScu.N_SET, discontinuationCode, performedProcedureStep, m_CPatient, m_WorklistEntry, cStudy,
                    cSeries, m_ClientWorkstation.getDeviceID(), cAe);
            mppsSenderThread.startThread(m_DicomProxy);
        }

    }

}
