package torrotor.module;
import java.awt.Cursor;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;
import belsatec.imodule.RxSwingCommand;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.types.CommandLine;

import torrotor.res.ResImg3D;
import torrotor.ui.CadCamLauncher;
import torrotor.ui.CadCamMassImportDlg;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LaunchTarget;

import valroro.types.CWorklistEntry;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.ICadCamServices;
import sellemex.iclient.IImagingServices;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.iclient.IPatientModule;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public class ImgCadCamModule extends JPanel implements ICadCamServices, IRxImagingModule {
    IRxApplication m_App;
    Img3DModule m_3DModule;
    private CPatient m_patient;
    protected static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    
    private boolean m_export3OXZ = true;
    private boolean m_exportSummaryXML = true;

    ArrayList<CadCamLauncher> m_runningLaunchers = new ArrayList<>();
    
    LinkedList<AbstractButton> m_ScanButtons = new LinkedList<AbstractButton>();
    
    private CWorklistEntry m_worklistEntry;
    
    /**
     * Pairs an image with the file it is exported to. The file is set later, once the export name
     * is known.
     */
    class ExportableStl{
        File exportFile;
        CImage cimage;
        public ExportableStl(CImage cimage, File exportFile) {
            this.cimage = cimage;
            this.exportFile = exportFile;
        }
        public File getExportFile() {
            return exportFile;
        }

        public void setExportFile(File exportFile) {
            this.exportFile = exportFile;
        }

        public CImage getCimage() {
            return cimage;
        }

        /**
         * 0 stands for no image.
         */
        public int getImageId() {
            if(cimage != null) return cimage.getImageID();
            return 0;
        }
        
    }
    
    private CImage saveOrderFileAsBinaryImage(CImage parentCimage, CImage originalCImage, CPatient cpatient, File file, String comments, int subType){
        // FYI: comment field used to store Upper, Lower, Prep, Opposing information(if present)

        byte fileBytes[] = null;
        try {
            if(file.isFile())
                fileBytes = FileTools.readAsBytes(file);
        }
        catch(Exception e) {
            RxLogWriter.LOG.catching(e);
        }
        // A missing, unreadable or empty file leaves the image unchanged, and the method returns
        // it as given, possibly null. If saving throws, the caller gets the image as built so far,
        // which may not be stored.
        if(fileBytes != null && fileBytes.length > 0){
            try {
                boolean isExistingCimage = true;
                ImageInfo attImageInfo = null;
                if(originalCImage == null){
                    // no cimage, create new standalone image
                    attImageInfo = new ImageInfo();
                    attImageInfo.setImageType(9) ;
                    attImageInfo.setImageSubType(subType);                        
                    originalCImage = new CImage(attImageInfo, fileBytes);
                    
                    isExistingCimage = false;
                }
                
                attImageInfo = originalCImage.getImageInfo();
                attImageInfo.setPatientID(cpatient.getPersonID());    
                // Image date and time come from the file's last-modified time, not from the
                // current time, and the updated date and time are reset to 0.
                long filedate = file.lastModified();
                Calendar ca = Calendar.getInstance();
                ca.setTimeInMillis(filedate);
                int dateint = RxTimeTools.getDateInt(ca);
                int timeint = RxTimeTools.getTimeInt(ca);
                attImageInfo.setImageDate(dateint);
                attImageInfo.setImageTime(timeint);
                attImageInfo.setUpdatedDate(0);
                attImageInfo.setUpdatedTime(0);
                attImageInfo.setImageSize(fileBytes != null ? fileBytes.length : 0);
                String filename = file.getName();
                // The text after the last dot is the format: "scan.stl" gives "stl", "a.tar.gz"
                // gives "gz", and a name without a dot gives "-".
                int dot = filename.lastIndexOf('.');
                String extension = (dot>=0) ? filename.substring(dot+1) : "-";
                attImageInfo.setImageFormat(extension);
                attImageInfo.setOperatorID(m_3DModule.m_App.getCurrentUser().getPersonID());

                // comments, format, file name
                originalCImage.replaceAttribute(2, comments);    
                originalCImage.replaceAttribute(624, extension);
                originalCImage.replaceAttribute(623, file.getName());
                if(parentCimage != null){
                    // link to the parent image
                    ImageAttrib parentAttrib = new ImageAttrib();
                    parentAttrib.setAttribType(625);
                    parentAttrib.setIntValue(parentCimage.getImageID());
                    originalCImage.replaceAttribute(parentAttrib);
                }
                // operator id
                originalCImage.replaceAttribute(23, m_3DModule.m_App.getCurrentUser().getPersonID());
                // New images are inserted with the file bytes under this workstation's device id.
                // Existing images have their bytes stored first, and that result is then passed on
                // for the attribute update.
                if(!isExistingCimage){
                    originalCImage = ImageTools.insertImage(m_3DModule.m_ImagingProxy, cpatient, null, originalCImage, fileBytes, m_3DModule.m_App.getClientWorkstation().getDeviceID(), false);
                }
                else {
                    // ensure the updated file bytes are also inserted into storage
                    originalCImage = m_3DModule.m_ImagingProxy.updateExistingImage(originalCImage, fileBytes, null);
                    // update the changes done to CImage-attributes
                    originalCImage = m_3DModule.m_ImagingProxy.updateImage(originalCImage);
                }
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            }
        }
        return originalCImage;
    }
    
    private void onLaunchOrthoStudio(ArrayList<ExportableStl> exportableStls) {
        // Export and launch run on a separate thread, so the caller returns at once.
        Thread launcherThread = new Thread(new Runnable() {
            public void run() {
                LaunchTarget m_LaunchTarget = null;
                LaunchTarget t;
                String target_name_pre_45  = "PRESET_ORTHOSTUDIO_PRE_4.5.0.R";
                String target_name         = "PRESET_ORTHOSTUDIO";
                
                // The pre-4.5 preset is looked up first and the general preset only if it is
                // absent. The first target with a matching name wins, and each lookup reads the
                // targets again.
                if (target_name_pre_45 != null) {
                    LinkedList<LaunchTarget> targets = DbTools.getLaunchTargets(m_App.getBaseProxy(), 0);
                    for (Iterator iterator = targets.iterator(); iterator.hasNext();) {
                        t = (LaunchTarget) iterator.next();
                        if(target_name_pre_45.equals(t.getName())){
                            m_LaunchTarget = t;
                            break;
                        }
                    }
                }

                if (m_LaunchTarget == null && target_name != null) {
                    LinkedList<LaunchTarget> targets = DbTools.getLaunchTargets(m_App.getBaseProxy(), 0);
                    for (Iterator iterator = targets.iterator(); iterator.hasNext();) {
                        t = (LaunchTarget) iterator.next();
                        if(target_name.equals(t.getName())){
                            m_LaunchTarget = t;
                            break;
                        }
                    }
                }

                if (m_LaunchTarget == null) {
                    JOptionPane.showMessageDialog(getMainFrame(), ResImg3D.MSG_LAUNCH_APPLICATION_NOT_CONFIGURED, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
                    return;
                }
                
                boolean stlexport = false;
                // The low byte of the module id picks the export mode (0x07 STL export, 0x06 one
                // file per frame, 0x08 fitted data without volume), and bits 0x0100, 0x0200 and
                // 0x0400 add options. For example, 0x0307 gives STL export, includes proface, and
                // clears profaceformat.
                if( (((m_LaunchTarget.getModuleID() & 0x00ff) == 0x07)) ) {
                    stlexport = true;
                }
                
                int imageID = 0;
                
                // The first exportable decides the id used in paths. It is 0 when the list is
                // empty or that entry has no image.
                if(exportableStls.size() > 0){
                    imageID = exportableStls.get(0).getImageId();
                }
                
                int binning = CLocalSettings.getIntVal(10, 1, true);
                // restrict to 1, 2 or 3
                if(binning < 1) binning = 1;
                else if(binning > 3) binning = 3;
                
                boolean multiframe = true;
                if((m_LaunchTarget.getModuleID() & 0x00ff) == 0x06) {
                    multiframe = false;
                }

                boolean includeproface = false;
                if(((m_LaunchTarget.getModuleID()& 0x0100) >> 8) != 0 || ((m_LaunchTarget.getModuleID()& 0x0200) >> 8) != 0)
                {
                    includeproface = true;
                }
                boolean profaceformat = true;
                if(((m_LaunchTarget.getModuleID()& 0x0200) >> 8) != 0){
                    profaceformat = false;
                }
                boolean include_fitted = false;
                if(((m_LaunchTarget.getModuleID()& 0x0400) >> 8) != 0 ){
                    include_fitted = true;
                }
                boolean skip_volume = false;
                if( ((m_LaunchTarget.getModuleID() & 0x00ff) == 0x08) ) {
                    include_fitted = true ;
                    skip_volume = true ;
                }

                String fileName="";
                String path="";
                // When frames are exported separately, files go into a temp subdirectory named
                // after the image id, with names prefixed "<id>_" (id 42 gives directory 42 and
                // names starting "42_"). Otherwise they go straight into the temp directory, and
                // the id is the name prefix only for STL export.
                if(multiframe == false){
                    File newdir = new File(FileTools.getTempDir() + Integer.toString(imageID));
                    if(!newdir.exists()){
                        newdir.mkdir();
                    }
                    path = FileTools.getTempDir() + Integer.toString(imageID) + FileTools.getFileSeparator();
                    fileName = Integer.toString(imageID) + "_";
                }
                else{
                    path = FileTools.getTempDir();
                    if (stlexport == true) {
                        fileName    = Integer.toString(imageID);                                              
                    }
		}
                LinkedList<String> filePaths = new LinkedList<>();
                try {
                    setCursor(WAIT_CURSOR);
                    RxLogWriter.LOG.debug("ImgCadCamModule:onLaunchOrthoStudio:exporting data");
                    String filenameWithoutExt = path + FileTools.getFileSeparator() + fileName;
                    
                    if(exportableStls.size() == 1){
                        ExportableStl xportableStl = (ExportableStl) exportableStls.get(0);
                        CImage expCImg = xportableStl.getCimage();
                        String comment = expCImg.getStringAttrib(2);
                        String fn = null;
                        final String STL_EXT = ".stl";
                        fn = filenameWithoutExt + comment;
                        File stlFile = new File(fn + STL_EXT);
                        xportableStl.setExportFile(stlFile);
                        exportExportableStl(xportableStl);
                        
                        String nameUpper = "";
                        String nameLower = "";
                        if(comment != null){
                            if(comment.toLowerCase().contains("upper")){
                                nameUpper = stlFile.getAbsolutePath();
                            }
                            else if(comment.toLowerCase().contains("lower")){
                                nameLower = stlFile.getAbsolutePath();
                            }
                            else if(comment.toLowerCase().contains("prep")){
                                nameUpper = stlFile.getAbsolutePath();
                            }
                            else if(comment.toLowerCase().contains("opposing")){
                                nameLower = stlFile.getAbsolutePath();
                            }
                            else{   
                                nameUpper = stlFile.getAbsolutePath();
                            }
                        }
                        else{
                            nameUpper = stlFile.getAbsolutePath();
                        }

                        // With a single STL, filePaths always holds two entries: index 0 is the
                        // upper slot and index 1 the lower slot, and an empty string marks an
                        // unused slot. Prep goes to the upper slot, opposing to the lower one, and
                        // a null or unrecognised comment falls back to the upper slot.
                        filePaths.add(0, nameUpper);
                        filePaths.add(1, nameLower);
                        
                    }
                    else if(exportableStls.size() > 1){
                        final String STL_EXT = ".stl";
                        String fn = null;
                        int i = 1;
                        
                        ExportableStl stlUpper = null;
                        ExportableStl stlLower = null;
                        ExportableStl stlPrep = null;
                        ExportableStl stlOpposing = null;
                        
                        // Only images whose comment contains prep, opposing, upper or lower get an
                        // export file. The running counter i keeps names distinct, e.g.
                        // "Upper_1.stl" and "Lower_2.stl". If two images share a keyword, the
                        // later one replaces the earlier. Upper is tested before lower, so a
                        // comment containing both counts as upper.
                        for (ExportableStl xportableStl : exportableStls){
                            CImage expCImg = xportableStl.getCimage();
                            String comment = expCImg.getStringAttrib(2);
                            if(comment != null &&
                                    (comment.toLowerCase().contains("prep") ||
                                    comment.toLowerCase().contains("opposing") ||
                                    comment.toLowerCase().contains("upper") ||
                                    comment.toLowerCase().contains("lower"))){
                                fn = filenameWithoutExt + comment + "_" + i ;
                                File stlFile = new File(fn + STL_EXT);
                                xportableStl.setExportFile(stlFile);
                                if(comment.toLowerCase().contains("upper"))
                                    stlUpper = xportableStl;
                                else if(comment.toLowerCase().contains("lower"))
                                    stlLower = xportableStl;
                                else if(comment.toLowerCase().contains("prep"))
                                    stlPrep = xportableStl;
                                else if(comment.toLowerCase().contains("opposing"))
                                    stlOpposing = xportableStl;
                                i++;
                            }
                        }
                        // Slot 0 prefers the upper scan over the prep scan, and slot 1 prefers the
                        // lower scan over the opposing scan. A slot gets a path only when the
                        // export returns a file.
                        if(stlUpper != null){
                            File exportedFile = exportExportableStl(stlUpper);
                            if(exportedFile != null)
                                filePaths.add(0, exportedFile.getAbsolutePath());
                        }
                        else if(stlPrep!= null){
                            File exportedFile = exportExportableStl(stlPrep);
                            if(exportedFile != null)
                                filePaths.add(0, exportedFile.getAbsolutePath());
                        }
                        else{
                            filePaths.add(0, "");
                        }
                        
                        if(stlLower != null){
                            File exportedFile = exportExportableStl(stlLower);
                            if(exportedFile != null)
                                filePaths.add(1, exportedFile.getAbsolutePath());
                        }
                        else if(stlOpposing!= null){
                            File exportedFile = exportExportableStl(stlOpposing);
                            if(exportedFile != null)
                                filePaths.add(1, exportedFile.getAbsolutePath());
                        }
                        else{
                            filePaths.add(1, "");
                        }  
                    }
                    RxLogWriter.LOG.debug("ImgCadCamModule:onLaunchOrthoStudio:export finished");
                    System.runFinalization();
                    setCursor(null);
                }
                catch (Throwable e) {
                    setCursor(null);
                    String msg = ResImg3D.MSG_LAUNCH_APPLICATION_FAILED_TO_GET_IMAGE;
                    RxLogWriter.LOG.error(msg, e);

                    msg += "\n";
                    msg += e.getMessage();
                    JOptionPane.showMessageDialog(getMainFrame(), msg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);
                    return;
                }
                finally {
                   setCursor(null);
                }
                if(filePaths == null || filePaths.size() < 1){
                    RxLogWriter.LOG.debug("Exception in Ortho launch: No STLs exported!");
                }
                // The name passed to the command line is recomputed here: the per-image directory
                // when frames are separate, otherwise the temp path plus the prefix. It is
                // formatted together with the patient and the two STL paths.
                if(multiframe == false)
                    fileName = FileTools.getTempDir() + Integer.toString(imageID) + FileTools.getFileSeparator();
                else{
                    fileName    = path +  fileName;
                }
                LinkedList<String> cmdList = new LinkedList<>();
                cmdList.add(m_LaunchTarget.getPath());

                try {
                    cmdList.addAll(CommandLine.formatCommandLineAsList(m_LaunchTarget.getCommandLine(), m_patient, fileName, filePaths));
                    ProcessBuilder pb = new ProcessBuilder(cmdList);
                    RxLogWriter.LOG.info("Launching: " + cmdList.toString());
                    // start() does not wait for the program, and the process is not tracked
                    // afterwards.
                    pb.start();
                    return;
                }catch(Throwable e){
                   String msg = ResImg3D.MSG_LAUNCH_APPLICATION_FAILED
                       + " " + m_LaunchTarget.getName() + "\n" + m_LaunchTarget.getPath()
                       + "\nCommand Line: " + cmdList.toString() + "\n";   
                   RxLogWriter.LOG.error(msg, e);
                   msg += e.getMessage();
                   JOptionPane.showMessageDialog(getMainFrame(), msg, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);                   
                }
            }          
        });
        launcherThread.start();
    }
    
    /**
     * A non-null message means launchers are still listed as running, and null means the module is
     * idle.
     */
    @Override
    public String isBusyOnBackground() {
        boolean isBusySaving = m_runningLaunchers != null && m_runningLaunchers.size() > 0;
        if(isBusySaving){
            RxLogWriter.LOG.debug("isBusyOnBackground(): launchers running: " + m_runningLaunchers.size());
            return "CAD/CAM case saving is still in progress. Please wait few moments and try again.";
        }
        return null;
    }

    /**
     * These flags stay set on the module after this call and apply to later exports as well.
     */
    private void export3ShapeFilesToDir(CImage selectedCaseCimage, File exportDir) {
        m_export3OXZ = true;
        m_exportSummaryXML = false;
        exportCaseFilesToDir(null, selectedCaseCimage, exportDir, false, null, false);
    }

    @Override
    public void get3ShapeFiles(CImage selectedCaseCimage, File exportDir) {
        export3ShapeFilesToDir(selectedCaseCimage, exportDir);
    }

    /**
     * Returns false when no 3D imaging service is available; otherwise returns the result of the
     * delete.
     */
    @Override
    public boolean inactivateCase(CImage caseCImage) {
        I3DImagingServices threedee = (I3DImagingServices) m_App.getServiceProvider(I3DImagingServices.class);
            if (threedee != null) {
                return threedee.deleteImage(caseCImage);
            } else {                
                return false;
        }
        
    }

    /**
     * Each check shows its own warning and stops the import. The user must be logged in and hold
     * both permissions before the dialog opens.
     */
    @Override
    public void importCadCamCases() {
        CUser cuser = m_App.getCurrentUser();
        if (cuser == null) {
            JOptionPane.showMessageDialog(getMainFrame(), ResImg.M_MUST_BE_LOGGED_IN, ResImg.L_IMPORT, JOptionPane.WARNING_MESSAGE);
            return;
        }
	if (cuser.hasPermission(57) == false) {
            JOptionPane.showMessageDialog(getMainFrame(), ResImg.M_NO_APPROVAL_FOR_ADDING_PATIENTS, ResImg.L_IMPORT, JOptionPane.WARNING_MESSAGE);
            return;
        }       
        if (cuser.hasPermission(72)== false) {
            JOptionPane.showMessageDialog(getMainFrame(), ResImg.M_NO_APPROVAL_FOR_IMPORT, ResImg.L_IMPORT, JOptionPane.WARNING_MESSAGE);
            return;
        }    
        
        CPatient cpatient = m_App.getCurrentPatient();
        Device clientWS = m_App.getClientWorkstation();
        m_App.getLocalSettings();
        String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(clientWS.getDeviceID());
        CadCamMassImportDlg ccImportDlg = new CadCamMassImportDlg(getMainFrame(), null, cuser, cpatient, null, m_App, m_App.getImagingProxy(),
                m_App.getResourceProxy(), m_App.getBaseProxy(),clientAeTitle, clientWS.getDeviceID());
        ccImportDlg.setVisible(true);
        // The patient list is refreshed after the dialog returns, so patients added during import
        // appear.
        IPatientModule patientModule = (IPatientModule) m_App.getServiceProvider(IPatientModule.class);
        if (patientModule != null) {
            patientModule.refreshPatientList();
        }
    }

    private Frame getMainFrame() {
       return m_App.getMainFrame();
    }
    
    /**
     * The command list expects the scan-only button at index 0 and the scan-and-design button at
     * index 1. LinkedList.get throws if fewer buttons have been added. A button is clicked only
     * while enabled, so commands follow the same enabling as the UI.
     */
    private void registerCommands() {
        RxCommandExecutor.register(RxCommandKey.CadCamUI.START_SCAN_ONLY, new RxSwingCommand(() -> {
            if (m_ScanButtons.get(0) != null) {
                if (m_ScanButtons.get(0).isEnabled()) {
                    m_ScanButtons.get(0).doClick();
                }
            }
        }));
        RxCommandExecutor.register(RxCommandKey.CadCamUI.START_SCAN_AND_DESIGN, new RxSwingCommand(() -> {
            if (m_ScanButtons.get(1) != null) {
                if (m_ScanButtons.get(1).isEnabled()) {
                    m_ScanButtons.get(1).doClick();
                }
            }
        }));
    }

    @Override
    public void setWorklistEntry(CWorklistEntry worklistEntry) {
        m_worklistEntry = worklistEntry;
    }

    /**
     * @return the m_worklistEntry
     */
    public CWorklistEntry getWorklistEntry() {
        return m_worklistEntry;
    }
    
    /**
     * Nothing happens when no imaging service is registered.
     */
    @Override
    public void notifyImageLoadListeners(CImage image) {
        IImagingServices imagingServices = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
        if (imagingServices != null) {
            imagingServices.addImage(new CDecodedImage(image));
        }
    }
}
