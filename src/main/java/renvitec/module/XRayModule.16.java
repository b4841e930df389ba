package renvitec.module;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import renvitec.ui.MainImageFrame;
import renvitec.ui.PartitionDialog;
import renvitec.ui.StudySelectionDlg;
import renvitec.ui.TwainSettingsDlg;
import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;
import solmetra.typesg.Person;

import pelvanex.TwainSource;

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener,
        ICloudSteward, IntracamKeyEventHandler.Listener {

    protected IImagingProxy m_ImagingProxy;
    private IResourceProxy m_ResourceProxy;

    private IBaseProxy m_BaseProxy;

    private Device m_ClientWorkstation;

    protected IRxApplication m_App;
    protected Frame m_MainFrame;
    protected CPatient m_CPatient;
    protected ImgLoader m_ImgContext;
    protected CUser m_CUser;
    protected MainImageFrame m_ImageFrame;
    private IPermissionService m_PermissionService;

    private Frame m_Owner;
    private Device m_ClientWS;

    // Imports scanned files of the current patient left in the temp folder and warns about
    // files of other patients; returns whether scanning may proceed
    public boolean getScannerTempFiles(Boolean isTwain, String td, boolean autoImport, boolean bStudyIsOpen) {
        boolean canProceed = true;
        // Bit unwieldy to send treen as string...
        String fileNames = null;
        File folder = new File(td);
        String strName;
        String strBegin;
        if (isTwain) {
            strBegin = "_pm_twain_";
        } else {
            strBegin = "_pm_proscanner_";
        }
        LinkedList<Integer> llOtherIDs = new LinkedList<>();
        LinkedList<File> tempFiles = FileTools.findFilesBeginFromFolder(folder, strBegin);
        File file;
        String strTemp;
        strName = "";
        if (tempFiles != null && tempFiles.size() > 0) {
            boolean bCurPat = false;
            boolean bCurPatFound = false;
            int nID = m_CPatient.getPersonID();
            // the patient ID follows the file name prefix
            int nPrefixLen = strBegin.length();
            // The current patient's files are matched by prefix plus person ID; ProScanner adds a
            // trailing "_" so that, for example, ID 12 stops at the underscore and does not match
            // a file for ID 123.
            strBegin = strBegin + Integer.toString(nID);
            if (!isTwain) {
                strBegin = strBegin + "_";
            }
            int nFilesOther = 0;
            int nFilesCur = 0;
            for (int i = 0; i < tempFiles.size(); i++) {
                bCurPat = false;
                file = tempFiles.get(i);
                strName = file.getName();
                if (strName.endsWith(".txt")) {
                    // Skip txt file when searching scanned files ("_pm_twain_" && "_NOPATGIVEN.dcmjpeg")
                    continue;
                } else if (!isTwain && (strName.contains("_proscanner_files_") || strName.contains("_NOPATGIVEN"))) {
                    // Skip ProScanner files to be deleted ("_pm_proscanner_iii_proscanner_files_txt" and "_pm_proscanner_iii_NOPATGIVEN.dcmjpeg")
                    continue;
                } else {
                    if (strName.contains(strBegin)) {
                        bCurPatFound = true;
                        nFilesCur++;
                        bCurPat = true;
                        if (!isTwain) {
                            if (nFilesCur == 1) {
                                // fileNames is "folder;name1;name2;...", with the temp folder as
                                // the first element, e.g. "C:/tmp;a.dcm;b.dcm;". fetchTWAINFiles
                                // and fetchProScannerFiles split it on ";".
                                fileNames = td + ";" + strName;
                            } else {
                                fileNames = fileNames + strName;
                            }
                            fileNames = fileNames + ";";
                        }

                    } else {
                        // check if files belong to other patients
                        nFilesOther++;
                        strTemp = "";
                        // Another patient's ID sits between the prefix and the next "_", e.g.
                        // "_pm_proscanner_57_a.dcm" yields "57". Names with no later "_" add to
                        // nFilesOther but contribute no ID.
                        int nFound = strName.indexOf("_", nPrefixLen);
                        if (nFound > 0) {
                            strTemp = strName.substring(nPrefixLen, nFound);
                            try {
                                // Integer.decode also reads "0x"/"#" hex and a leading "0" as
                                // octal, so "012" becomes 10; non-numeric segments are skipped and
                                // no ID is recorded.
                                int nIDOther = Integer.decode(strTemp);
                                Integer boxedID = nIDOther;
                                llOtherIDs.add(boxedID);
                            } catch (NumberFormatException ex) {
                                // nothing to do
                            }
                        }

                    }
                    if (isTwain) {
                        if (nFilesCur == 1) {
                            fileNames = td + ";" + strName;
                        } else if (bCurPat) {
                            fileNames = fileNames + strName;
                        }
                        if (bCurPat) {
                            fileNames = fileNames + ";";
                        }
                    }
                }
            }

            String strMessage = new String();
            int iOption = 0;
            // Files of the current patient take precedence: they are imported right away and the
            // method returns false so a new scan does not start. Other patients' files are only
            // reported when none belong to this patient.
            if (bCurPatFound && nFilesCur > 0) {
                Object[] options = {RxText.L_OK};
                try {
                    if (isTwain) {
                        strMessage = String.format(ResImg.MSG_TWAIN_SCANNED_IMAGES_WARNING1, nFilesCur);
                    } else {
                        strMessage = String.format(ResImg.MSG_PROSCANNER_SCANNED_IMAGES_WARNING1, nFilesCur);
                    }
                } catch (IllegalFormatException ex) {
                    strMessage = "Previously scanned image(s) that have not been imported to Romexis found for this patient.\n" +
                            "Images are imported now. After that please start scanning again!";
                }

                // The dialog offers only OK and its result is not used; the import below runs
                // however the dialog is closed.
                if (isTwain) {
                    iOption = JOptionPane.showOptionDialog(null, strMessage,
                            ResImg.L_TB_H_TWAIN_CAPTURE, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                            null, options, options[0]);
                } else {
                    iOption = JOptionPane.showOptionDialog(null, strMessage,
                            ResImg.L_TB_H_PROSCANNER, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                            null, options, options[0]);
                }
                boolean isDicomOutput = false;
                int nCompressMode = 0;
                // The DICOM choice is based on strName, which holds the name of the last file the
                // loop visited.
                if (!isTwain && strName.endsWith(".dcm")) {
                    isDicomOutput = true;
                    int losslessCompress = RxSettings.getGN(195, 0);
                    int lsCompress = RxSettings.getGN(196, 0);
                    // Compress mode becomes 195 only when setting 195 is positive; setting 196
                    // alone leaves it at 0.
                    if ((losslessCompress > 0 || lsCompress > 0) && losslessCompress > 0) {
                        nCompressMode = 195;
                    }
                }
                RxLogWriter.LOG.debug("XRayModule: Import unsaved images");
                try {
                    if (isTwain) {
                        this.fetchTWAINFiles(fileNames, autoImport, bStudyIsOpen);
                    } else {
                        this.fetchProScannerFiles(fileNames, autoImport, isDicomOutput, nCompressMode);
                    }
                } catch (Throwable e) {
                    if (isTwain) {
                        RxLogWriter.LOG.info("TWAIN/Failed to aquire images", e);
                        RxLogWriter.LOG.catching(e);
                        JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_TWAIN_FAILED + "\n" + e.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
                    } else {
                        RxLogWriter.LOG.error("ProScanner/Failed to aquire images", e);
                        RxLogWriter.LOG.catching(e);
                        JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_PROSCANNER_FAILED + "\n" + e.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
                    }
                }
                return false;
            }
            // Files not to this currently selected patient
            else if (nFilesOther > 0) {
                Object[] options = {RxText.L_OK, RxText.L_CANCEL};
                CPatient cpatient;
                String strID;
                AbstractList<CPatient> m_PatientList = null;
                boolean caseSensitive = false;
                Person person = new Person();
                int lenOtherIDs = llOtherIDs.size();
                String strOtherExtIDs = "";
                int nPrevIDO = -1;
                for (int i = 0; i < lenOtherIDs; i++) {
                    Integer intID = llOtherIDs.get(i);
                    int nIDO = intID.intValue();
                    // Do only one query per patient ID (if more files to the same patient...)
                    if (nIDO != nPrevIDO) {
                        nPrevIDO = nIDO;
                        person.setPersonID(nIDO);
                        try {
                            m_PatientList = m_ResourceProxy.selectCPatient(person, caseSensitive, null);
                        } catch (Exception exx) {
                            RxLogWriter.LOG.debug("Could not initialize patientlist\r\n");
                            // If the patient lookup throws, the method returns true and scanning
                            // may proceed without the warning.
                            return true;
                        }
                        int nPat = m_PatientList.size();
                        cpatient = null;
                        strID = "";
                        int PidUsage = RxSettings.getGN(52, 0);
                        if (nPat >= 0 && m_PatientList != null) {
                            for (int j = 0; j < nPat; j++) {
                                cpatient = m_PatientList.get(j);
                                strID = cpatient.getDispID(PidUsage);
                                strOtherExtIDs = strOtherExtIDs + "\"" + strID + "\" ";
                            }
                        }
                    }
                }
                try {
                    if (isTwain) {
                        strMessage = String.format(ResImg.MSG_TWAIN_SCANNED_IMAGES_WARNING2, nFilesOther, strOtherExtIDs);
                    } else {
                        strMessage = String.format(ResImg.MSG_PROSCANNER_SCANNED_IMAGES_WARNING2, nFilesOther, strOtherExtIDs);
                    }
                } catch (IllegalFormatException ex) {
                    strMessage = "Format failed! Previously scanned image(s) that have not been imported to Romexis found for other patient(s)\n" +
                            "You may continue with this patient!";
                }
                // The warning is shown only when at least one other patient ID was parsed;
                // otherwise canProceed stays true.
                if (lenOtherIDs > 0) {
                    JOptionPane pane = new JOptionPane();
                    if (isTwain) {
                        iOption = JOptionPane.showOptionDialog(null, strMessage,
                                ResImg.L_TB_H_TWAIN_CAPTURE, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                                null, options, options[0]);
                    } else {
                        iOption = JOptionPane.showOptionDialog(null, strMessage,
                                ResImg.L_TB_H_PROSCANNER, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                                null, options, options[0]);
                    }

                    // Index 1 is Cancel. Closing the dialog returns -1, which also lets scanning
                    // proceed.
                    if (iOption == 1) {
                        canProceed = false;
                    } else {
                        canProceed = true;
                    }
                }

            }
        }

        // True when the folder holds no matching temp files.
        return canProceed;
    }

    /**
     * Hides every JButton at any depth under container. A JButton is itself a Container, so its
     * children are walked too.
     */
    private void hideButtons(Container container) {
        int c = container.getComponentCount();
        for (int i = 0; i < c; i++) {
            Component com = container.getComponent(i);
            if (com instanceof JButton) {
                com.setVisible(false);
            }
            if (com instanceof Container) {
                hideButtons((Container) com);
            }
        }
    }

    /**
     * Imports the scanned TWAIN files listed in fileNames ("folder;name1;name2;...")
     * using the local TWAIN settings.
     */
    private void fetchTWAINFiles(String fileNames, boolean autoImport, boolean bStudyOpen) throws Exception {
        // Without a TwainSource only the local settings apply.
        fetchTWAINFiles(fileNames, autoImport, null, bStudyOpen);
    }

    private void fetchTWAINFiles(String fileNames, boolean autoImport, TwainSource ts, boolean bStudyOpen) throws Exception {
        boolean showImportDialog;
        // A given TwainSource overrides with its own setting 7, falling back to local setting 86.
        if (ts == null) {
            showImportDialog = CLocalSettings.getIntVal(86, 1) != 0;
        } else {
            int defaultVal = CLocalSettings.getIntVal(86, 1);
            showImportDialog = ts.getIntSetting(7, defaultVal) != 0;

        }

        final LinkedList<CDecodedImage> capturedImages = new LinkedList<CDecodedImage>();
        // With no files and no auto import, nothing is imported and no listeners are notified.
        if (fileNames == null && !autoImport) {
            RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:No new files");
        } else {
            boolean dicomfullEnabled = m_App.isFeatureLicensed(108);
            String indir = CLocalSettings.getStringVal(81, "");
            String errordir = CLocalSettings.getStringVal(82, "");
            if (ts != null) {
                indir = ts.getStringSetting(2, indir);
                errordir = ts.getStringSetting(3, errordir);
            }
            boolean fromAuto = false;

            // Auto import builds the same "folder;name;" list from every regular file in indir;
            // subdirectories are skipped. File.list returns null when indir is not a directory;
            // the resulting exception is caught and fileNames becomes null.
            if (fileNames == null && autoImport) {
                fromAuto = true;
                RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:no filenames from TWAIN, trying auto import from:'" + indir + "'");
                if (indir != null && indir.trim().length() >= 1) {
                    try {
                        File dir = new File(indir);
                        String[] children = dir.list();
                        for (String child : children) {
                            // Get filename of file or directory
                            String cn = dir.getCanonicalPath() + "/" + child;
                            File childfile = new File(cn);
                            if (childfile.isFile()) {
                                RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:auto import:" + cn);
                                if (fileNames == null) {
                                    fileNames = dir.getCanonicalPath() + ";";
                                }
                                fileNames = fileNames + child + ";";
                            }
                        }
                    } catch (Exception e) {
                        RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:auto import failed");
                        RxLogWriter.LOG.catching(e);
                        fileNames = null;
                    }
                } else {
                    RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:bad auto import dir");
                }
            }

            ProgressMonitor m_Monitor = null;


            // The progress monitor exists only when no import dialog is shown. m_Monitor stays
            // null otherwise, so every use is guarded by the same flag.
            if (!showImportDialog) {
                m_Monitor = new ProgressMonitor(this, "Processing Images from TWAIN",
                        "Inserting Images To Database (0/0)         ", 1, 1);

            }
            // A string with ";" is read as folder followed by file names. A string without ";" is
            // taken as one file path below.
            if (fileNames != null && fileNames.contains(";")) {
                StringTokenizer tokenizer = new StringTokenizer(fileNames, ";");
                if (tokenizer.hasMoreTokens() == false) {
                    return;
                }
                String folder = tokenizer.nextToken();
                File file;
                String name;
                int defaultType;
                double resolution;
                File paramFile;
                FileInputStream stream;
                Properties p;
                String res, types;
                String scanner;
                int type;
                String task = ResImg.L_IMPORT;
                boolean isInitialImport = false;
                boolean isDicom;
                int images;
                // Counted after the folder token was consumed, so this is the number of file
                // names, e.g. 2 for "C:/t;a;b;".
                images = tokenizer.countTokens();
                int curimage = 1;
                if (!showImportDialog) {
                    m_Monitor.setMaximum(images);
                    m_Monitor.setMillisToDecideToPopup(0);
                    m_Monitor.setMillisToPopup(0);
                    m_Monitor.setProgress(1);

                }
                while (tokenizer.hasMoreTokens()) {
                    if (!showImportDialog) {
                        RxLogWriter.LOG.debug("XRayModule:fetchTWAINFiles:image:" + curimage + ":" + images);
                        m_Monitor.setNote("Inserting Images To Database (" + curimage + "/" + images + ")");
                        // Progress shows the images already finished: for 3 images the values are
                        // 0, 1, 2.
                        m_Monitor.setProgress(curimage - 1);
                        curimage++;
                    }

                    name = tokenizer.nextToken();
                    file = new File(folder + "/" + name);
                    if (!file.exists()) {
                        RxLogWriter.LOG.info("File from scanner does not exist\n" + file.getCanonicalPath(), false);
                    } else {

                        defaultType = CLocalSettings.getIntVal(87, 2);
                        if (ts != null) {
                            defaultType = ts.getIntSetting(8, defaultType);
                        }
                        // The configured type is shifted by one to match the type codes 1 to 3
                        // used below; the default 2 becomes 3.
                        defaultType++;
                        scanner = null;
                        resolution = -1.0;

                        // try to read parameter file
                        paramFile = new File(folder + "/" + name + ".txt");
                        if (paramFile.exists()) {
                            p = new Properties();
                            stream = new FileInputStream(paramFile);
                            p.load(stream);
                            scanner = p.getProperty("Device");
                            res = p.getProperty("Resolution");
                            try {
                                resolution = Double.parseDouble(res);
                            } catch (NumberFormatException e) {
                            }
                            types = p.getProperty("Imagetype");
                            type = 0;
                            try {
                                type = Integer.parseInt(types);
                            } catch (NumberFormatException e) {
                            }
                            // Only the exact values 0x1, 0x10 and 0x20 change the type. Any other
                            // value, including combined bits such as 0x11, keeps the configured
                            // default.
                            switch (type) {
                                case 0x1:
                                    defaultType = 3;
                                    break;
                                case 0x10:
                                    defaultType = 1;
                                    break;
                                case 0x20:
                                    defaultType = 2;
                                    break;
                            }
                            RxLogWriter.LOG.debug("XRayModule:fetchTWAINFiles:param file:type:" + defaultType + "/" + type + ":device:" + scanner + ":resolution:" + resolution);
                            stream.close();
                        }
                        boolean bOutputAsDicom = false;
                        int nFormat = 0;
                        switch (defaultType) {
                            case 1: {
                                nFormat = RxSettings.getGN(112, 0);
                                break;
                            }
                            case 2: {
                                nFormat = RxSettings.getGN(127, 0);
                                break;
                            }
                            case 3: {
                                nFormat = RxSettings.getGN(262, 0);
                                break;
                            }
                        }
                        // 4 = DICOM
                        int nCompressMode = 0;
                        if (nFormat == 4) {
                            bOutputAsDicom = true;
                            int losslessCompress = RxSettings.getGN(195, 0);
                            int lsCompress = RxSettings.getGN(196, 0);
                            if ((losslessCompress > 0 || lsCompress > 0) && losslessCompress > 0) {
                                nCompressMode = 195;
                            }
                        }

                        boolean result = false;
                        try {
                            result = importImage(task, file, isInitialImport, autoImport, defaultType, scanner, resolution, showImportDialog, true, dicomfullEnabled, false, null, ts, bOutputAsDicom,
                                    nCompressMode, bStudyOpen, capturedImages);
                        } catch (Exception e) {
                            RxLogWriter.LOG.error("XRayModule: importImage(): ", e);
                            result = false;
                        }
                        // Only auto-imported files that fail are moved to errordir, replacing a
                        // file of the same name there. Failed scanner files stay in the temp
                        // folder, where getScannerTempFiles finds them again.
                        if (fromAuto && !result) {
                            if (errordir != null && errordir.trim().length() >= 1) {
                                String newname;
                                try {
                                    File error = new File(errordir);
                                    newname = error.getCanonicalPath() + File.separatorChar + file.getName();
                                    RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:moving failed import to error dir:" + newname);
                                    File newfile = new File(newname);
                                    if (newfile.exists()) {
                                        try {
                                            newfile.delete();
                                        } catch (Exception e) {
                                        }
                                    }
                                    file.renameTo(new File(newname));
                                } catch (Exception e) {
                                    RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:moving to error dir failed");
                                    RxLogWriter.LOG.catching(e);
                                }
                            } else {
                                RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:bad auto import dir");
                            }
                        } else if (result) {
                            {
                                try {
                                    file.delete();
                                    String strTxtFile = folder + "/" + name + ".txt";
                                    RxLogWriter.LOG.debug("Text file: " + strTxtFile);
                                    file = new File(strTxtFile);
                                    if (!file.exists()) {
                                        RxLogWriter.LOG.info("Text file from scanner in temp folder does not exist\n" + file.getCanonicalPath(), false);
                                    } else {
                                        if (!file.delete()) {
                                            RxLogWriter.LOG.debug("Could not delete TWAIN text file :" + strTxtFile);
                                        }
                                    }
                                } catch (Exception ex) {
                                    RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:error deleting TWAIN file:" + file.getCanonicalFile());
                                    RxLogWriter.LOG.error(ex);
                                }
                            }
                        } else {
                            RxLogWriter.LOG.info("XRayModule:onTwainAcquire: FAILED to save scanned file.Image not deleted in TEMP folder\n");
                        }
                    }
                }
            } else if (fileNames != null) {
                boolean isDicom = false;
                importImage(ResImg.L_IMPORT, new File(fileNames), false, autoImport, -1, null, -1.0,
                        true, true, dicomfullEnabled, null, ts);
            }
            CStudy cstudy = null;
            // cstudy is always null here, so captured images are passed without a study and the
            // flag is false.
            setCapturedImages(capturedImages, cstudy, cstudy != null, 2);
            notifyImageLoadListeners();
            if (!showImportDialog) {
                m_Monitor.close();
            }
        }

    }

    /**
     * Stores the owner and workstation for later use and opens the TWAIN settings dialog.
     */
    public void setSettings(final Frame owner, final Component source, Device clientWorkstation, IBaseProxy baseProxy) {
        m_Owner = owner;
        m_ClientWS = clientWorkstation;
        TwainSettingsDlg ts = new TwainSettingsDlg(m_MainFrame, owner, source, m_BaseProxy, m_ClientWS);
        ts.setVisible(true);
    }

    private void onTwainSelectSource() {
        // Without TWAIN permission the settings dialog is never opened.
        if (!m_PermissionService.authorizedForTWAIN()) {
            return;
        }
        try {
                setSettings(m_MainFrame, m_ImageFrame.getMainPanel(), m_ClientWorkstation, m_BaseProxy);
        } catch (Throwable e) {
            JOptionPane.showMessageDialog(m_MainFrame, e.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
        }
    }

    private void onNewStudy() {
        Frame frame = m_MainFrame;
        boolean siteSelectionEnabled = false;
        StudySelectionDlg studySelectionDlg = new StudySelectionDlg(frame, ResImg.L_SELECT_TEMPLATE, false, false);
        boolean getStudies = false;
        boolean getTemplates = true;
        // When fill returns false no dialog is shown and no study is created.
        if (studySelectionDlg.fill(m_ImagingProxy, m_ImgContext, false, true)) {
            studySelectionDlg.setVisible(true);
            // Any return value other than 0 leaves the patient without a new study.
            if (studySelectionDlg.getReturnValue() != 0) {
                return;
            }
            CStudy cstudy = studySelectionDlg.getSelectedStudy();
            insertNewStudy(cstudy);
        }
    }

    private void onPartitionImage() {
        LinkedList<CDecodedImage> imagesToExport = m_ImageFrame.getViewedImages(new LinkedList<CDecodedImage>());
        int imageCnt = imagesToExport.size();
        // Partitioning needs exactly one viewed image; zero or several are rejected.
        if (imageCnt != 1) {
            JOptionPane.showMessageDialog(m_ImageFrame.getMainPanel(), "Open only one image for partitioning", "Partition Image", JOptionPane.WARNING_MESSAGE);
            return;
        }

        Frame frame = m_MainFrame;
        boolean siteSelectionEnabled = false;
        StudySelectionDlg studySelectionDlg = new StudySelectionDlg(frame, ResImg.L_SELECT_TEMPLATE, false, false);
        boolean getStudies = false;
        boolean getTemplates = true;
        if (studySelectionDlg.fill(m_ImagingProxy, m_ImgContext, false, true)) {
            CStudy cstudy = null;
            {
                m_App.getLocalSettings();
                // A positive local setting 900 is matched against template IDs so the dialog can
                // be skipped. If no study matches, the dialog is shown as usual.
                int val = CLocalSettings.getIntVal(900, 0);
                if (val > 0) {
                    ArrayList<CStudy> studies = studySelectionDlg.getStudies();
                    for (CStudy study : studies) {
                        if (study.getCTemplate().getTemplateID() == val) {
                            cstudy = study;
                            break;
                        }
                    }
                }

                if (cstudy == null) {
                    studySelectionDlg.setVisible(true);
                }

                if (cstudy == null)
                    if (studySelectionDlg.getReturnValue() != 0) {
                        return;
                    }
                if (cstudy == null) {
                    cstudy = studySelectionDlg.getSelectedStudy();
                }
            }

            PartitionDialog pd = new PartitionDialog(frame, cstudy, imagesToExport.getFirst(), studySelectionDlg, m_CPatient, m_CUser, m_ImagingProxy, m_ClientWorkstation.getDeviceID(), m_App);
            pd.setVisible(true);
            // Saved images are stored only when the partition dialog returns 0.
            if (pd.getReturnValue() == 0) {
                setCapturedImages(pd.getSavedImages(), pd.getStudy(), true, -1);
            }
        }
    }
}
