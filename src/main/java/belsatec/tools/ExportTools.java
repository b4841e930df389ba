/*
 * Exports images and a server-supplied viewer bundle to a folder, an ISO file or a burned disc,
 * and writes and reads the key=value info files of exported images. Viewer exports download server
 * files into the target, rewrite the launcher config, and then stop, build an image through
 * createISO, or let checkDiskSpace match the disc to the folder size before burnFiles runs. Each
 * entry point posts progress to an optional ProgressMonitor on the Swing event thread, reports in
 * a dialog, and closes the monitor only when its maximum equals the stop value it was given. Other
 * methods export 3D models and 2D or 3D images, and rewrite a startup script's language parameter.
 */
package belsatec.tools;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.naming.SizeLimitExceededException;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.vecmath.Vector3f;

import belsatec.cloud.CloudPackageOutputHandler;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.ui.ImageControlHandler;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RomexisVersion;

import valroro.service.DcmImage;

import sellemex.iclient.I3DImagingServices;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.tools.ExportCase;
import sellemex.tools.ImageView;
import sellemex.tools.ImplantShape2D;
import sellemex.tools.PLYObjectJ3D;
import sellemex.tools.TransferTools;
import sellemex.types.CCloudCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Device;
import solmetra.typesg.Person;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated, so
 * every call goes through the class name.
 */
public class ExportTools {

    public final static String VIEWER_EXPORT_DATA_FOLDER = "data";
    /**
     * Relative path of the exported image folder inside an export root, built with the platform
     * separator, so it reads "data/images" where the separator is "/" and "data\images" where it
     * is "\".
     */
    public final static String VIEWER_EXPORT_IMAGE_FOLDER = VIEWER_EXPORT_DATA_FOLDER + FileTools.getFileSeparator() + "images";

    /**
     * Platform line separator used for info files, startup scripts and for splitting findings
     * text; the launcher config is the one file written with fixed CRLF endings instead.
     */
    private final static String EOL = System.getProperty("line.separator");


    /**
     * Limits are in megabytes and are compared with folder sizes computed by the callers.
     * checkDiskSpace divides bytes by 1000 twice while exportWithViewerToISO divides by 1024
     * twice, so a 700,000,000-byte folder counts as 700 in the first and 667 in the second.
     */
    private final static long MAX_CD_SIZE = 670; //CD 670MB
    private final static long MAX_DVD_SIZE = 4600; //4.6GB   
    private final static long MAX_DL_SIZE = 8200; // 8.2GB
    /**
     * Used only by exportWithViewerToISO to warn before writing an image larger than this many
     * megabytes.
     */
    private final static long MAX_FAT32_SIZE = 4100;
    private ExportTools() {
        // nothing
    }
    
    /**
     * Shortest overload: autoStart is false, the viewer language is fixed to "en" rather than the
     * UI locale (the locale is used only when the language is null), and the success dialog is
     * shown.
     */
    public static void exportWithViewer(Component parent, String exportPath, IRxApplication app, ProgressMonitor mon, int startProg, int stopProg, int viewerType) {
        exportWithViewer(parent, exportPath, app, mon, startProg, stopProg, viewerType, false, "en");
    }

    /**
     * Same as the full overload with the success dialog enabled.
     */
    public static void exportWithViewer(Component parent, final String exportPath, final IRxApplication app, final ProgressMonitor mon, final int startProg, final int stopProg, final int viewerType, final boolean autoStart, final String exportLanguage) {
        exportWithViewer(parent, exportPath, app, mon, startProg, stopProg, viewerType, autoStart, exportLanguage, true);
    }
    /**
     * Unlike the other entry points, parent may be null here, because its name is checked only
     * after a null test. The export runs on the calling thread, and dialogs and the monitor close
     * are queued to the Swing event thread.
     */
    public static void exportWithViewer(Component parent, final String exportPath, final IRxApplication app, final ProgressMonitor mon, final int startProg, final int stopProg, final int viewerType, final boolean autoStart, final String exportLanguage, final boolean showSuccessMsg) {
        String fExport;
        // A parent named "3D Imaging" gets the 3D export title for every dialog; any other name, a
        // null name or a null parent gets the plain export title. The same choice repeats in each
        // entry point below.
        if(parent != null && parent.getName() != null && parent.getName().equals("3D Imaging")) { //is from 3D export?  
            fExport = ResImg.L_3DEXPORT;
        }else {
            fExport = ResImg.L_EXPORT;
        }
        try {
            // prepare viewer files to export folder
            updateProgMonitor(mon, startProg, ResImg.MSG_CDR_PREPARE_VIEWER);
            // Downloads the viewer files and rewrites config.ini; any exception here skips the
            // success message and goes to the failure dialog instead.
            prepareViewerFilesToFolder(app, exportPath, viewerType, autoStart, exportLanguage);
            updateProgMonitor(mon, stopProg, "");
            // The success dialog is queued with invokeLater after the progress update queued just
            // above, and the event queue runs them in that order, so the monitor shows stopProg
            // before the dialog appears.
            if(showSuccessMsg) {
                final String fmessage = ResImg.MSG_EXPORT_SUCCESSFUL;
                final int fType = JOptionPane.INFORMATION_MESSAGE;
                SwingUtilities.invokeLater(new Runnable() {
                    
                    public void run() {
                        JOptionPane.showMessageDialog(parent, fmessage, fExport, JOptionPane.INFORMATION_MESSAGE);
                    }
                });
            }
        } catch (Exception ex) {
            // The failure is logged with all thread stack traces, and the dialog appends the
            // exception's own message to the generic failure text.
            RxLogWriter.LOG.info(ExportTools.class.getSimpleName() + "::exportWithViewer: " + ex.getMessage());
            RxLogWriter.LOG.catching(ex);
            RxLogWriter.writeAllStackTraces();
            SwingUtilities.invokeLater(new Runnable() {
                
                public void run() {
                    JOptionPane.showMessageDialog(parent, ResImg.MSG_EXPORT_FAILED + ": " + ex.getMessage(), fExport, JOptionPane.ERROR_MESSAGE);
                }
            });
        } finally {
            // The close is queued rather than done here, so it runs after the progress updates
            // already queued. Closing happens only when the monitor's maximum equals stopProg, so
            // a caller whose monitor spans further steps past stopProg keeps it open for them.
            SwingUtilities.invokeLater(new Runnable() {
                
                public void run() {
                    try {
                        if(mon != null && mon.getMaximum() == stopProg) {
                            mon.close();
                        }
                    } catch(Exception e) {
                        RxLogWriter.LOG.error("ExportTools: exportWithViewer: exception while closing progress monitor", e);
                    }
                }
            });
        }
    }

    /**
     * Asks the user to load a disc that fits the folder and returns 1 to go on burning or 3 to
     * stop. Choosing "Recheck" calls the whole check again, so the user can change the disc and
     * retry any number of times before the final code comes back.
     */
    public static int checkDiskSpace(final String tempPath, final Component parent, RxBurner burner) {
        String message = "";
        int success = 3;
        int messageType = JOptionPane.INFORMATION_MESSAGE;
        int option = -9;
        int optContinue = 0;
        // Folder size in decimal megabytes, truncated: 699,999,999 bytes gives 699 and so counts
        // as fitting a CD.
        long requiredSpace = FileTools.getFolderSizeInBytes(new File(tempPath)) / 1000 / 1000; //  get temp folder's file size in MB
        // Only the codes 0, 1 and 3 from checkDisk select a prompt below; any other code falls to
        // the final else and counts as ready.
        int type = burner.checkDisk(); 
        String fExport;
        if(parent.getName() != null &&  parent.getName().equals("3D Imaging")) { //is from 3D export? 
           fExport = ResImg.L_3DEXPORT;
        }else {
           fExport = ResImg.L_EXPORT;
        }
        // Too large even for a DVD: only an information dialog is shown, option keeps its initial
        // -9, none of the resolution branches below match, and the method returns 3.
        if (requiredSpace > MAX_DVD_SIZE) {
            message = ResImg.MSG_CANNOT_FIT_DVD;
            JOptionPane.showMessageDialog(parent, message, fExport, messageType);
        } else if (type == 0 && requiredSpace < MAX_CD_SIZE) {
            // Example: with checkDisk reporting 0 and 500 MB to burn, this branch asks for a blank
            // CD; with 2,000 MB the next branch asks for a blank DVD instead.
            message = ResImg.MSG_INSERT_BLANK_CD;
            // showOptionDialog returns the index of the chosen button, and indexes 0, 1 and 2
            // equal YES_OPTION, NO_OPTION and CANCEL_OPTION, so Recheck leads to the recursive
            // call, Ignore to 1 and Cancel to 3. Closing the dialog returns -1, which leaves the
            // result at 3.
            Object[] buttons = {"Recheck", "Ignore", "Cancel"};
            option = JOptionPane.showOptionDialog(parent,message, fExport, JOptionPane.YES_NO_CANCEL_OPTION, messageType, null, buttons, buttons[0]);  
        } else if (type == 0 && requiredSpace < MAX_DVD_SIZE) {
            message = ResImg.MSG_INSERT_BLANK_DVD;
            Object[] buttons = {"Recheck", "Ignore", "Cancel"};
            option = JOptionPane.showOptionDialog(parent,message, fExport, JOptionPane.YES_NO_CANCEL_OPTION, messageType, null, buttons, buttons[0]);
        } else if (type == 3) {
            // For code 3 only OK and Cancel are offered; OK equals YES_OPTION and sets
            // optContinue, so the first resolution branch returns 1 and no recheck happens.
            message = ResImg.MSG_DISC_STATUS_FAILED;
            option = JOptionPane.showConfirmDialog(parent, message, fExport, JOptionPane.OK_CANCEL_OPTION, messageType);
            if (option == JOptionPane.YES_OPTION) {
                optContinue = 1;
            }
        } else if (type == 1 && requiredSpace > MAX_CD_SIZE && requiredSpace < MAX_DVD_SIZE) {
            // Code 1 with a size strictly between the CD and DVD limits asks for a disc change;
            // code 1 with 670 MB or less falls to the else branch and proceeds.
            message = ResImg.MSG_CHANGE_CD_DVD;
            Object[] buttons = {"Recheck", "Ignore", "Cancel"};
            option = JOptionPane.showOptionDialog(parent,message, fExport, JOptionPane.YES_NO_CANCEL_OPTION, messageType, null, buttons, buttons[0]);
        } else {
            // No prompt was needed, so burning may start; option stays -9 and nothing below
            // changes this.
            success = 1;
        }
        // Resolution order matters: optContinue and Ignore both give 1 before the Recheck test, so
        // only a real Recheck choice leads to recursion.
        if (optContinue == 1 || option == JOptionPane.NO_OPTION) {
            success = 1;
        } else if ((option == JOptionPane.YES_OPTION || option == JOptionPane.YES_OPTION)) {
            // The recursive result is returned as is, so the outcome of the last prompt the user
            // answered decides.
            success = checkDiskSpace(tempPath, parent, burner);
        } else if (option == JOptionPane.CANCEL_OPTION || (success != 1 && option == JOptionPane.CANCEL_OPTION)) {
            // Cancel gives 3, the same code the initial value already holds for dismissed or
            // unmatched dialogs.
            success = 3;
        }
        return success;
    }

    /**
     * Burns the contents of tempPath as they are, without adding viewer files, using a fixed
     * volume name. parent must not be null, because its name is read without a null check.
     */
    public static void exportImageAndBurn(final Component parent, String tempPath, IRxApplication app, final ProgressMonitor mon, int startProg, int stopProg, Boolean autoStart) {
        final String fExport;
        if(parent.getName() != null && parent.getName().equals("3D Imaging")) { //is from 3D export?
           fExport = ResImg.L_3DEXPORT;
        }else {
           fExport = ResImg.L_EXPORT;
        }
        
        try {          
            updateProgMonitor(mon, startProg, ResImg.MSG_CDR_PREPARE_VIEWER);

            String message = "";
            int messageType = JOptionPane.INFORMATION_MESSAGE;
            String dirToBurn = tempPath;
            IBaseProxy baseProxy = app.getBaseProxy();
            // The burner comes from RxBurner.getInstance for the base proxy and is then set up in
            // order: folder, init, disc check, burn.
            RxBurner burner = RxBurner.getInstance(baseProxy);

            // If the folder is too large for cross-platform burning, ask whether to continue without it
            try {
                // setFolderToBurn signals with SizeLimitExceededException that the folder is too
                // large for cross-platform burning; the user may go on without cross-platform mode
                // or abort.
                burner.setFolderToBurn(dirToBurn);
            }
            catch (SizeLimitExceededException e) {
                // The warning text is expected to hold a format specifier that takes the operating
                // system name.
                final String title = RxText.L_WARNING;
                String msg = ResApp.MSG_CROSSPLATFORM_FILE_TOO_LARGE_1 + "\n" + ResApp.MSG_CROSSPLATFORM_FILE_TOO_LARGE_2;
                
                try {
                // A text that does not fit the format only logs the IllegalFormatException, and
                // the unformatted text is shown instead.
                msg = String.format(msg, RxTools.isMacOS() ? "OS X" : "Windows");
                }
                catch(IllegalFormatException fe) {
                    RxLogWriter.LOG.info(ExportTools.class.getCanonicalName() + "::createISO: caught IllegalFormatException: " + fe.getMessage());
                }
                // Null options and initial value give the standard OK/Cancel buttons, so OK
                // returns YES_OPTION.
                int nResult = JOptionPane.showOptionDialog(parent, msg, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null);
                // OK
                if (nResult == JOptionPane.YES_OPTION)
                {
                    burner.setCrossPlatform(false);
                }
                // Cancel and other
                else
                {
                    // Returning here shows no result dialog; the finally block still closes the
                    // monitor.
                    return;
                }
            }
            // A failed init reports burning failed without asking about the disc, so
            // checkDiskSpace and burnFiles never run.
            boolean initOk = burner.init();
            if (!initOk) {
                message = ResImg.MSG_CDR_BURNING_CD_FAILED;
                messageType = JOptionPane.ERROR_MESSAGE;
            } else {
                // Status mapping shared with exportWithViewerAndBurn: 1 success, 2 or 5 failure, 3
                // or 7 cancelled, 6 ISO write failure. checkDiskSpace itself can only return 1 or
                // 3, so a stop there is reported as cancelled.
                int status = checkDiskSpace(tempPath, parent, burner);
                if (status == 1) {
                    // burnFiles spreads its own progress steps between startProg and stopProg, so
                    // the monitor moves on from the value set at the start.
                    status = burnFiles(baseProxy, "RomexisImage", mon, startProg, stopProg, burner);
                    if (status == 1) {
                        message = ResImg.MSG_CDR_BURNING_SUCCESS;
                        messageType = JOptionPane.INFORMATION_MESSAGE;
                    } else if (status == 5 || status == 2) {
                        message = ResImg.MSG_CDR_BURNING_CD_FAILED;
                        messageType = JOptionPane.ERROR_MESSAGE;
                    } else if (status == 3 || status == 7) {
                        message = ResImg.MSG_CDR_BURNING_CANCELED;
                        messageType = JOptionPane.ERROR_MESSAGE;
                    } else if (status == 6) {
                        message = ResImg.MSG_CDR_WRITING_ISO_IMAGE_FAILED;
                        messageType = JOptionPane.ERROR_MESSAGE;
                    }
                } else if (status == 3 || status == 7) {
                    message = ResImg.MSG_CDR_BURNING_CANCELED;
                    messageType = JOptionPane.ERROR_MESSAGE;
                }
            }
            final String fmessage = message;
            final int fType = messageType;
            // The result dialog is queued to the event thread so it shows after the queued
            // progress updates.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    JOptionPane.showMessageDialog(parent, fmessage, fExport, fType);
                }
            });
        } catch (Exception ex) {
            RxLogWriter.LOG.info(ExportTools.class.getSimpleName() + "::exportImageAndBurn: " + ex.getMessage());
            RxLogWriter.LOG.catching(ex);
            RxLogWriter.writeAllStackTraces();
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    JOptionPane.showMessageDialog(parent, ResImg.MSG_EXPORT_FAILED + ": " + ex.getMessage(), fExport, JOptionPane.ERROR_MESSAGE);
                }
            });
        } finally {
            try {
                // Here the monitor is closed directly in finally, again only when its maximum
                // equals stopProg.
                if (mon != null && mon.getMaximum() == stopProg) {
                    mon.close();
                }
            } catch(Exception e) {
                RxLogWriter.LOG.error(ExportTools.class.getSimpleName() + "::exportImageAndBurn: exception while closing progressmonitor", e);
            }
        }
    }

    /**
     * Short overload: always adds viewer files, does not start the viewer on its own, and lets a
     * null language fall back to the UI locale; the boolean result is dropped.
     */
    public static void exportWithViewerAndBurn(Component parent, String tempPath, IRxApplication app, ProgressMonitor mon, int startProg, int stopProg, int viewerType, int burningSpeed) {
        exportWithViewerAndBurn(parent, tempPath, app, mon, startProg, stopProg, true, viewerType, false, null, burningSpeed);
    }
    /**
     * Returns true only when burnFiles reports 1: every other status, and every disc-check stop,
     * sets an error message type. It also returns false, with no dialog, when the user declines
     * the cross-platform warning or an exception occurs.
     */
    public static boolean exportWithViewerAndBurn(final Component parent, String tempPath, final IRxApplication app, final ProgressMonitor mon, final int startProg, final int stopProg, final Boolean exportWithViewer, final int viewerType, final Boolean autoStart, final String exportLanguage, final int burningSpeed) {
        String fExport;
        if(parent.getName() != null && parent.getName().equals("3D Imaging")) { //is from 3D export?
           fExport = ResImg.L_3DEXPORT;
        }else {
           fExport = ResImg.L_EXPORT;
        }
        
        boolean rcValue = false;
        final String fmessage;
        final int fType;
        try {            
            updateProgMonitor(mon, startProg, ResImg.MSG_CDR_PREPARE_VIEWER);
            // The viewer files and config go into tempPath before the burner takes that folder, so
            // they end up on the disc with the images; exportWithViewer and autoStart are unboxed
            // and must not be null.
            if (exportWithViewer) {
                // prepare viewer files to temp folder
                prepareViewerFilesToFolder(app, tempPath, viewerType, autoStart, exportLanguage);
            }
            String message = "";
            int messageType = JOptionPane.INFORMATION_MESSAGE;
            String dirToBurn = tempPath;
            IBaseProxy baseProxy = app.getBaseProxy();
            RxBurner burner = RxBurner.getInstance(baseProxy);
            // The burn speed is set before the folder and init, so it is in place before burning
            // starts.
            burner.setBurnSpeed(burningSpeed);

            // Crossplatfrom setups
            try {
                // Same cross-platform handling as in exportImageAndBurn; declining returns false
                // without a result dialog.
                burner.setFolderToBurn(dirToBurn);
            }
            catch (SizeLimitExceededException e) {
                final String title = RxText.L_WARNING;
                String msg = ResApp.MSG_CROSSPLATFORM_FILE_TOO_LARGE_1 + "\n" + ResApp.MSG_CROSSPLATFORM_FILE_TOO_LARGE_2;
                
                try {
                    msg = String.format(msg, RxTools.isMacOS() ? "OS X" : "Windows");
                }
                catch(IllegalFormatException fe) {
                    RxLogWriter.LOG.info(ExportTools.class.getCanonicalName() + "::createISO: caught IllegalFormatException: " + fe.getMessage());
                }
                int nResult = JOptionPane.showOptionDialog(parent, msg, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null);
                // OK
                if (nResult == JOptionPane.YES_OPTION)
                {
                    burner.setCrossPlatform(false);
                }
                // Cancel and other
                else
                {
                    return false;
                }
            }


            //Init burner
            boolean initOk = burner.init();
            if (!initOk) {
                message = ResImg.MSG_CDR_BURNING_CD_FAILED;
                messageType = JOptionPane.ERROR_MESSAGE;
            } else {
                // Disc check and status mapping as in exportImageAndBurn, but with a different
                // fixed volume name.
                int status = checkDiskSpace(tempPath, parent, burner);
                if (status == 1) {
                    status = burnFiles(baseProxy, "RomexisViewer", mon, startProg, stopProg, burner);
                    if (status == 1) {
                        message = ResImg.MSG_CDR_BURNING_SUCCESS;
                        messageType = JOptionPane.INFORMATION_MESSAGE;
                    } else if (status == 5  || status == 2) {
                        message = ResImg.MSG_CDR_BURNING_CD_FAILED;
                        messageType = JOptionPane.ERROR_MESSAGE;
                    } else if (status == 3  || status == 7) {
                        message = ResImg.MSG_CDR_BURNING_CANCELED;
                        messageType = JOptionPane.ERROR_MESSAGE;
                    } else if (status == 6) { 
                        message = ResImg.MSG_CDR_WRITING_ISO_IMAGE_FAILED;
                        messageType = JOptionPane.ERROR_MESSAGE;
                    } 
                } else if (status == 3  || status == 7) {
                    message = ResImg.MSG_CDR_BURNING_CANCELED;
                    messageType = JOptionPane.ERROR_MESSAGE;
                }
            }
            fmessage = message;
            fType = messageType;
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    JOptionPane.showMessageDialog(parent, fmessage, fExport, fType);
                }
            });
            // The return value follows the message type, so only the success branch, which keeps
            // INFORMATION_MESSAGE, yields true.
            rcValue = messageType == JOptionPane.INFORMATION_MESSAGE;
        } catch (Exception ex) {
            RxLogWriter.LOG.info(ExportTools.class.getSimpleName() + "::exportWithViewerAndBurn: " + ex.getMessage());
            RxLogWriter.LOG.catching(ex);
            RxLogWriter.writeAllStackTraces();
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    JOptionPane.showMessageDialog(parent, ResImg.MSG_EXPORT_FAILED + ": " + ex.getMessage(), fExport, JOptionPane.ERROR_MESSAGE);
                }
            });
        } finally {
            try {
                if (mon != null && mon.getMaximum() == stopProg) {
                    mon.close();
                }
            } catch(Exception e) {
                RxLogWriter.LOG.error("ExportTools: exportWithViewerAndBurn: exception while closing progress monitor", e);
            }
        }
        return rcValue;
    }

    /**
     * Short overload: always adds viewer files, does not start the viewer on its own, and lets a
     * null language fall back to the UI locale.
     */
    public static void exportWithViewerToISO(Component parent, final String targetFileFullName, final String tempPath, final IRxApplication app, final ProgressMonitor mon, final int startProg, final int stopProg, final int viewerType) {
        exportWithViewerToISO(parent, targetFileFullName, tempPath, app, mon, startProg, stopProg, true, viewerType, false, null);
    }

    /**
     * Builds an ISO file at targetFileFullName from tempPath instead of burning. parent must not
     * be null, and exportWithViewer and autoStart are unboxed.
     */
    public static void exportWithViewerToISO(Component parent, final String targetFileFullName, final String tempPath, final IRxApplication app, final ProgressMonitor mon, final int startProg, final int stopProg, final Boolean exportWithViewer, final int viewerType, final Boolean autoStart, final String exportLanguage) {
        String fExport;
        if(parent.getName() != null && parent.getName().equals("3D Imaging")) { //is from 3D export?
           fExport = ResImg.L_3DEXPORT;
        }else {
           fExport = ResImg.L_EXPORT;
        }
        
        try {            
            updateProgMonitor(mon, startProg, ResImg.MSG_CDR_PREPARE_VIEWER);
            // The viewer files are added before the size check, so they count towards the ISO
            // size.
            if (exportWithViewer) {
                // prepare viewer files to temp folder
                prepareViewerFilesToFolder(app, tempPath, viewerType, autoStart, exportLanguage);
            }
            String message = "";
            int messageType = JOptionPane.INFORMATION_MESSAGE;
            // A cancel during viewer preparation skips both the size prompts and createISO and
            // ends with an information dialog.
            if (checkCancelled(mon)) {
                message = ResImg.MSG_EXPORT_CANCELLED;
                messageType = JOptionPane.INFORMATION_MESSAGE;
            }
            else {
            // Size is in binary megabytes. option starts at 0, which equals YES_OPTION, so folders
            // of up to 4100 MB go straight to createISO without any prompt.
            long bytes = FileTools.getFolderSizeInBytes(new File(tempPath)) / 1024 / 1024;
            int option = 0;
            // Example: 5,000 MB gets only the FAT32 warning; 9,000 MB gets it and then the
            // dual-layer warning, and the answer to the second prompt overwrites the first.
            if(bytes > MAX_FAT32_SIZE) {
                 message = ResImg.MSG_ISO_LARGER_THAN_FAT + " ("+ MAX_FAT32_SIZE + "MB). "+ ResImg.MSG_ISO_CONTINUE;
                 option = JOptionPane.showConfirmDialog(parent, message, fExport, JOptionPane.OK_CANCEL_OPTION, messageType);
            }
            if(bytes > MAX_DL_SIZE) {
                 message =  ResImg.MSG_ISO_LARGER_THAN_DVD_DUALLAYER + " ("+ MAX_DL_SIZE + "MB). "+ ResImg.MSG_ISO_CONTINUE;
                 option = JOptionPane.showConfirmDialog(parent, message, fExport, JOptionPane.OK_CANCEL_OPTION, messageType);
            }
            // Only OK on the last prompt shown, or no prompt at all, leads to createISO; a
            // declined prompt skips it.
            if (option == JOptionPane.YES_OPTION) {
                String dirToExp = tempPath;
                IBaseProxy baseProxy = app.getBaseProxy();
                int status = createISO(parent, targetFileFullName, baseProxy, dirToExp, "RomexisViewer", mon, startProg, stopProg);
                // createISO's success code is 4, not 1 as in burnFiles; 7 covers both a cancel and
                // a declined cross-platform warning.
                if(status == 4) {
                    message = ResImg.MSG_ISO_CREATION_SUCCESS;
                    messageType = JOptionPane.INFORMATION_MESSAGE;
                }
                else if(status == 5){
                    message = ResImg.MSG_ISO_CREATION_FAILED;
                    messageType = JOptionPane.ERROR_MESSAGE;
                } 
                else if(status == 6){
                    message = ResImg.MSG_CDR_WRITING_ISO_IMAGE_FAILED;
                    messageType = JOptionPane.ERROR_MESSAGE;
                } 
                else if(status == 7) {
                    message = ResImg.MSG_EXPORT_CANCELLED;
                    messageType = JOptionPane.ERROR_MESSAGE;
                }
            }
            }
            final String fmessage = message;
            final int fType = messageType;
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    JOptionPane.showMessageDialog(parent, fmessage, fExport, fType);
                }
            });
        } catch (Exception ex) {
            RxLogWriter.LOG.error(ExportTools.class.getSimpleName() + "::exportWithViewerToISO: ", ex);
            RxLogWriter.writeAllStackTraces();
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    JOptionPane.showMessageDialog(parent,  ResImg.MSG_EXPORT_FAILED + ": " + ex.getMessage(), fExport, JOptionPane.ERROR_MESSAGE);
                }
            });
        } finally {
            try {
                if (mon != null && mon.getMaximum() == stopProg) {
                    mon.close();
                }
            }
            catch(Exception e) {
                RxLogWriter.LOG.error("ExportTools: exportWithViewerToISO: exception while closing progress monitor", e);
            }
        }
    }

    /**
     * Downloads the viewer files for viewerType into targetPath and then sets language, automatic
     * start and version in its data/config.ini. autoStart is unboxed when passed on, so it must
     * not be null.
     */
    private static void prepareViewerFilesToFolder(IRxApplication app, String targetPath, int viewerType, Boolean autoStart, String exportLanguage) throws Exception{
        IBaseProxy baseProxy = app.getBaseProxy();
        downloadViewerFiles(baseProxy, viewerType, targetPath);
        String launcherConfigFile = "config.ini";
        // Example: a targetPath of "/x/out" gives "/x/out/data/config.ini", because formatDirPath
        // adds the trailing separator first.
        String configFullName = formatDirPath(targetPath) + VIEWER_EXPORT_DATA_FOLDER + FileTools.getFileSeparator() + "config.ini";
        // A null language falls back to the language code of the current UI locale.
        if(exportLanguage == null) {
            exportLanguage = RxRes.getLocale().getLanguage();
        }
        // Runs after the download, so a config.ini delivered with the viewer files is edited
        // instead of a new one being created.
        modifyLauncherConfig(configFullName, exportLanguage, autoStart);
    }

    /**
     * Modifies the launcher config of the exported viewer (language, automatic start, viewer version).
     * A new config file also gets Dicomdir search and CD restrictions disabled.
     * @param filename Full name of the launcher config file
     * @param language Language to be used in viewer
     * @param autoStart whether viewer should start automatically
     */
    private static void modifyLauncherConfig(String filename, String language, boolean autoStart) {
        // Merges the property map into config.ini line by line, keeping all other lines as they
        // were; any failure is only logged and leaves the export to go on with the file unchanged.
        try {
            RomexisVersion rv = new RomexisVersion();
            String viewerVersion = rv.getFullVersion();
            // A LinkedHashMap keeps insertion order, so keys missing from the file are appended in
            // the order put here.
            LinkedHashMap<String,String> newProperties = new LinkedHashMap<>();
            newProperties.put("language", language);
            newProperties.put("skipMainScreen", autoStart ? "1" : "0");
            newProperties.put("viewerVersion", viewerVersion);
            File f = new File(filename);
            // Both keys are added only when the file is missing, so an existing file keeps
            // whatever values it has for them.
            if(!f.exists()) { //config.ini does not yet exist in /data.-folder in target path
                newProperties.put("searchDicomdirFromParentFolder", "0");
                newProperties.put("disableCDRestrictions", "0");
            }
            List<String> fileContents;
            if(f.exists()) {
                fileContents = FileTools.readTextFile(f, false);
            }
            else { //file does not exist; create new
                // A new file starts with the section header, and all keys are appended after it.
                fileContents = new ArrayList<String>();
                fileContents.add("[settings]");
            }
            //modify config parameters
            propLoop:for(Map.Entry<String, String> property : newProperties.entrySet()) {
                // For each key, the first line that begins with the key text is replaced whole,
                // wherever it is in the file; only when no line matches is key=value appended at
                // the end.
                String key = property.getKey();
                String value = property.getValue();
                String newLine = key + "=" + value;
                //find the line starting with this key. If exists, replace the line, else add the line
                for(int i=0; i<fileContents.size(); i++) {
                    String oldLine = fileContents.get(i);
                    // The match is a plain prefix test, with no section check and no check for a
                    // following '='. Example: with "language=en" present and language "fi", that
                    // line becomes "language=fi".
                    if(oldLine.startsWith(key)) {
                        fileContents.set(i, newLine);
                        // Jumps to the next property after the first replacement, so a key
                        // matching several lines changes only the first of them.
                        continue propLoop;
                    }
                }
                //did not find existing key, so add the new line
                fileContents.add(newLine);
            } 
            String LF = "\r\n"; // the ini file is written with Windows line feeds
            // FileWriter uses the platform default charset and overwrites the file from the start,
            // so the lines read earlier are all written back.
            FileWriter writer = new FileWriter(filename);
            for(String line : fileContents) {
                writer.write(line + LF);
            }
            writer.flush();
            writer.close();
        } catch (Exception e) {
            RxLogWriter.LOG.error(ExportTools.class.getSimpleName() + "::modifyLauncherConfig: failed to change language", e);
        } 
    }

    /**
     * Burns the folder already set on the burner. Return codes: 2 when burning fails or an
     * exception occurs, 3 when
     * cancelled before or after burning, 7 when cancelled after the ISO image, 5 or 6 passed on
     * from makeIsoImage, and 1 otherwise.
     */
    public static int burnFiles(IBaseProxy baseProxy, String volumeName, ProgressMonitor progMonitor, int startProgress, int stopProgress, RxBurner burner) {
        // Runs the burn steps in order — set volume, make image, burn — on a burner whose folder
        // and init were already prepared by the caller, and always ends with cleanUp. The return
        // codes are listed above.
        boolean cancel = false;

        // Five progress values: initialize, create iso-image, burn, ready, finished
        final int[] progressSteps = new int[5];
        // Example: start 10 and stop 100 give the steps 10, 40, 70, 99 and 100. Integer division
        // rounds each third down, so start 0 and stop 10 give 0, 3, 6, 9 and 10.
        progressSteps[0] = startProgress;
        progressSteps[1] = startProgress + ((stopProgress - startProgress) / 3);
        progressSteps[2] = startProgress + (2 * ((stopProgress - startProgress) / 3));
        progressSteps[3] = stopProgress - 1;
        progressSteps[4] = stopProgress;
        int step = 0;
        try {
            burner.setVolumeID(volumeName);
            // step++ records how far the run got, so the finally block can post the next step even
            // after an early return.
            updateProgMonitor(progMonitor, progressSteps[step++], ResImg.MSG_INITIALIZING_BURNER);
            cancel = checkCancelled(progMonitor);
            if (cancel) 
            {
                return 3;
            }
            RxLogWriter.LOG.info("Burn-operation initialized successfully.");
            updateProgMonitor(progMonitor, progressSteps[step++], ResImg.MSG_CDR_CREATING_ISO_IMAGE);
            // The cancel check comes before the ISO result is examined, so a cancel during image
            // creation returns 7 even if the image also failed.
            int isoOk = burner.makeIsoImage();
            cancel = checkCancelled(progMonitor);
            if (cancel) 
            {
                return 7;
            }
            // Codes 6 and 5 from makeIsoImage are passed through unchanged; any other code counts
            // as a usable image.
            if (isoOk == 6) 
            {
                
                return 6; 
            }
            if (isoOk == 5)
            {
                return 5;
            }
            RxLogWriter.LOG.info("ISO-image created successfully.");

            updateProgMonitor(progMonitor, progressSteps[step++], ResImg.MSG_CDR_BURNING_CD);
            // After burning, a cancel is tested before the burn result, so it returns 3 even when
            // the burn also failed.
            boolean burnOk = burner.burnImageToCD();
                        
            cancel = checkCancelled(progMonitor);
            if (cancel) {
                RxLogWriter.LOG.info("Burning process cancelled.");
                return 3;
            }
            if (!burnOk) {
                return 2;
            }
            RxLogWriter.LOG.info("ISO-image burned successfully.");
            updateProgMonitor(progMonitor, progressSteps[step++], ResImg.MSG_CDR_CD_READY);
        } catch (Exception e) {
            RxLogWriter.LOG.error("ExportTools.burnFiles: ", e);
            RxLogWriter.writeAllStackTraces();
            return 2;
        } finally {
            // cleanUp runs on every path, including returns and exceptions. The return value is
            // fixed before finally runs, so the update here does not change it.
            burner.cleanUp();
            // Posts the step after the last one reached: a cancel at the first check posts step 1,
            // and a full run posts step 4, which equals stopProgress.
            updateProgMonitor(progMonitor, progressSteps[step++], ResImg.MSG_CDR_CD_READY);
        }
        return 1;
    }
    

    /**
     * Return codes: 5 when init or makeIsoImage reports 5 or an exception occurs, 6 from
     * makeIsoImage, 7 when cancelled
     * or when the user declines the cross-platform warning, and 4 otherwise. The image is written
     * to targetImageFullPath.
     */
    public static int createISO(Component parent, String targetImageFullPath, IBaseProxy baseProxy, String folderToBurn, String volumeName, ProgressMonitor progMonitor, int startProgress, int stopProgress) 
    {
        // Same shape as burnFiles, but it gets its own burner, runs the folder and init setup
        // itself, and writes the image to a file instead of a disc.
        boolean cancel = false;
        // Four progress values: initialize, create image, ready, finished
        final int[] progressSteps  = new int[4];
        // Example: start 0 and stop 100 give the steps 0, 50, 99 and 100; the last is reached in
        // finally after a successful run.
        progressSteps[0] = startProgress;
        progressSteps[1] = startProgress + ((stopProgress - startProgress) / 2);
        progressSteps[2] = stopProgress - 1;
        progressSteps[3] = stopProgress;
        int step = 0;
        // The burner comes from RxBurner.getInstance for the proxy, so its volume, folder and
        // cross-platform settings are made here rather than by the caller.
        RxBurner burner = RxBurner.getInstance(baseProxy);
        try 
        {
            burner.setVolumeID(volumeName);
            
            updateProgMonitor(progMonitor, progressSteps[step++], ResImg.MSG_INITIALIZING_ISO);
            
            // Setups for writing long file names
            try {
                // Too large for cross-platform mode: the user may turn it off and go on, or
                // decline, which returns 7 and is reported to the user as a cancel.
                burner.setFolderToBurn(folderToBurn);
            }
            catch (SizeLimitExceededException e) {
                final String title = RxText.L_WARNING;
                String message = ResApp.MSG_CROSSPLATFORM_FILE_TOO_LARGE_1 + "\n" + ResApp.MSG_CROSSPLATFORM_FILE_TOO_LARGE_2;
                
                try {
                    message = String.format(message, RxTools.isMacOS() ? "OS X" : "Windows");
                }
                catch(IllegalFormatException fe) {
                    RxLogWriter.LOG.info(ExportTools.class.getCanonicalName() + "::createISO: caught IllegalFormatException: " + fe.getMessage());
                }
                int nResult = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null);
                // OK
                if (nResult == JOptionPane.YES_OPTION)
                {
                    burner.setCrossPlatform(false);
                }
                // Cancel and other
                else
                {
                    return 7;
                }
            }
            
            boolean initOk = burner.init();
            // A cancel during init wins over an init failure, so it returns 7 even when init also
            // failed.
            cancel = checkCancelled(progMonitor);
            if (cancel) 
            {
                return 7;
            }
            if (!initOk) 
            {
                return 5;
            }
            RxLogWriter.LOG.info("ISO-operation initialized successfully.");
            updateProgMonitor(progMonitor, progressSteps[step++], ResImg.MSG_CDR_CREATING_ISO_IMAGE);
            // Same cancel-first order as in burnFiles; 6 and 5 from makeIsoImage pass through, and
            // any other code counts as success.
            int isoOk = burner.makeIsoImage(targetImageFullPath);
            cancel = checkCancelled(progMonitor);
            if (cancel) {
                return 7;
            }
            if (isoOk == 6) {
                return 6; 
            }
            if(isoOk == 5) {
                return 5;
            }
            RxLogWriter.LOG.info("ISO-image created successfully.");
            updateProgMonitor(progMonitor, progressSteps[step++], ResImg.MSG_ISO_READY);
        } catch (Exception e) {
            RxLogWriter.LOG.error("ExportTools.createISO: ", e);
            RxLogWriter.writeAllStackTraces();
            return 5;
        } finally {
            // cleanUp always runs, and the last progress step posted depends on how far the run
            // got, as in burnFiles.
            burner.cleanUp();
            updateProgMonitor(progMonitor, progressSteps[step++], ResImg.MSG_ISO_READY);
        }
        return 4;
    }

    /**
     * Swing components are updated on the event thread, so progress and note are posted there as
     * one task; a null monitor is ignored, which lets every caller pass null to run without
     * progress.
     */
    private static void updateProgMonitor(final ProgressMonitor progMonitor, final int progress, final String note) {
        if(progMonitor != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    progMonitor.setProgress(progress);
                    progMonitor.setNote(note);
                 }
            });
        }
    }
    /**
     * Reads the cancel flag on the calling thread; a null monitor never reports a cancel.
     */
    private static boolean checkCancelled(final ProgressMonitor progMonitor) {
        boolean cancel = false;
        if(progMonitor != null) {
            cancel = progMonitor.isCanceled();
        }
        return cancel;
    }

    public static List<String> downloadViewerFiles(IBaseProxy baseProxy, int viewerType, String targetFolder) throws Exception {
        // The server lists the files for this viewer type, and each is fetched from the "viewer/"
        // server folder. Zipped entries go through the temp folder before unpacking, so the zip
        // itself never lands in the target.
        LinkedList<String> fileNames = baseProxy.getViewerFileNames(viewerType);
        return downloadFilesFromServerFolder(baseProxy, "viewer/", fileNames, targetFolder, true);
    }
    /**
     * Downloads files from given source folder of the server and replicates folder in the given destination folder.
     * @param baseProxy proxy used for fetching the files
     * @param serverFolder source folder on the server
     * @param fileNames names of the files to download
     * @param targetFolder destination folder
     * @return full paths of the downloaded files
     */
    public static List<String> downloadFilesFromServerFolder(IBaseProxy baseProxy, String serverFolder, LinkedList<String> fileNames, String targetFolder) throws Exception {
        // Same as the five-argument version with the temp-folder step off, so a zip is written
        // into the target folder before it is unpacked and deleted.
        return downloadFilesFromServerFolder(baseProxy, serverFolder, fileNames, targetFolder, false);
    }

    /**
     * Files are handled in list order; an exception from any download or write ends the loop and
     * reaches the caller, and files written so far stay on disk.
     */
    public static List<String> downloadFilesFromServerFolder(IBaseProxy baseProxy, String serverFolder, LinkedList<String> fileNames, String targetFolder, boolean useTempFolderBeforeDecompressing) throws Exception {
        List<String> fullPaths = new ArrayList<String>();
        boolean readOnly = false;
        String folder = formatDirPath(targetFolder);
        String TAG_UNZIP = "UNZIP";
        for(Iterator<String> i = fileNames.iterator(); i.hasNext();) {
            String name = i.next();
            // if file name starts with unzip directive, the file will be unzipped in target destination folder
            boolean unzip = false;
            // The tag test ignores case and uses the root locale, so "unzip", "Unzip" and "UNZIP"
            // all match in any UI language.
            if(name.toUpperCase(Locale.ROOT).startsWith(TAG_UNZIP)) {
                // Example: "UNZIP lib/x.zip" becomes "lib/x.zip", which is both the server name
                // and the path relative to the target.
                name = name.substring(TAG_UNZIP.length()).trim();
                unzip = true;
            }
            byte[] content = baseProxy.getSysFile(serverFolder, name);
            String downloadFileName = "";
            // Zips can be held in a fixed subfolder of java.io.tmpdir instead of the target,
            // keeping the archive out of the export folder.
            if(unzip && useTempFolderBeforeDecompressing) {
                downloadFileName = System.getProperty("java.io.tmpdir") + "romexisExportTmpFiles" + File.separator + name;
            }
            else {
                downloadFileName = folder + name;
            }
            File downloadRootDir = new File(downloadFileName).getParentFile();
            // Parent folders are created first, so names with subfolders such as "lib/x.zip" can
            // be written.
            downloadRootDir.mkdirs();
            FileTools.writeByteArr(downloadFileName, content, readOnly);
            if(unzip) {
                // The archive unpacks into the target folder plus the name's own subfolder: target
                // "/x/out" and name "lib/x.zip" unpack into "/x/out/lib/".
                File destinationRootDir = new File(folder + name).getParentFile();
                destinationRootDir.mkdirs();
                String destinationRoot = formatDirPath(destinationRootDir.getAbsolutePath());
                // The returned list of unpacked paths takes the zip's place in the result; a null
                // list adds nothing.
                List<String> unzippedFiles = FileTools.unZipFile(downloadFileName, destinationRoot);
                if(unzippedFiles != null) {
                    fullPaths.addAll(unzippedFiles);
                }
                // delete downloaded zip file
                new File(downloadFileName).delete();
            } else {
                fullPaths.add(downloadFileName);
            }
        }
        // on Mac OS the downloaded files get read, write and execute rights for everyone
        if(RxTools.isMacOS()) {
            // Runs after all downloads, so it covers the unpacked files as well as the plain ones.
            increaseFileRights(fullPaths);
        }
        return fullPaths;
    }

    /**
     * Paths that no longer exist are skipped. Any Throwable is only logged, so a rights failure
     * never fails the export; files after the failing one then keep their rights as they were.
     */
    private static void increaseFileRights(List<String> fullFilePaths) {
        try {
            for(String path : fullFilePaths){
                    File f = new File(path);
                    if(f.exists()) {
                        f.setExecutable(true, false);
                        f.setReadable(true, false);
                        f.setWritable(true, false);
                    }
            }
        }
        catch(Throwable t) {
            RxLogWriter.LOG.error("ExportTools.increaseFileRights: exception; ", t);
            RxLogWriter.writeAllStackTraces();
        }
    }

    /**
     * Adds the platform separator unless the path already ends in '\' or '/', so "C:\out" becomes
     * "C:\out" plus the separator and "/x/out/" stays unchanged.
     */
    private static String formatDirPath(String path) {
        String formatted = new String(path);
        if(!formatted.endsWith("\\") && !formatted.endsWith("/")) {
            formatted = formatted + FileTools.getFileSeparator();
        }
        return formatted;
    }

    /**
     * Writes the server file's bytes, not read-only, to targetFile and returns that same path so
     * callers can chain on it.
     */
    public static String downloadFile(IBaseProxy baseProxy, String sysFolder, String sourceFile, String targetFile) throws Exception {
        boolean readOnly = false;
        byte[] content = baseProxy.getSysFile(sysFolder, sourceFile);
        FileTools.writeByteArr(targetFile, content, readOnly);
        return targetFile;
    }

    /**
     * Looks up the image's patient by its person ID; IDs below 1 return null without a query, and
     * lookup errors are logged and also return null.
     */
    public static CPatient getCPatientForImage(IResourceProxy resourceProxy, ImageInfo info) {
        CPatient cpatient = null;
        try {
            int patientId = info.getPatientID();
            if(patientId < 1) {
                return null;
            }
            Person qPerson = new Person();
            qPerson.setPersonID(patientId);
            ArrayList<CPatient> list = resourceProxy.selectCPatient(qPerson, false, null);
            // Only the first patient returned is used.
            if(list != null && list.size() > 0) {
                cpatient = list.get(0);
            }
        } catch (Exception e) {
            RxLogWriter.LOG.error("ExportTools: getCPatientForImage: ", e);
        }
        return cpatient;
    }

    /**
     * Same as getCPatientForImage for the image's operator, wrapping the first person found in a
     * CPerson with null extras.
     */
    public static CPerson getOperatorForImage(IResourceProxy resourceProxy, ImageInfo info) {
        CPerson operator = null;
        try {
            int operatorId = info.getOperatorID();
            if(operatorId < 1) {
                return null;
            }
            Person qOperator = new Person();
            qOperator.setPersonID(operatorId);
            LinkedList<Person> operatorList = resourceProxy.selectPerson(qOperator);
            if(operatorList != null && operatorList.size() > 0) {
                operator = new CPerson(operatorList.getFirst(), null, null);
            }
        } catch (Exception e) {
            RxLogWriter.LOG.error("ExportTools: getOperatorForImage: ", e);
        }
        return operator;
    }

    /**
     * Builds LASTNAME_FIRSTNAME_imageID from the trimmed, upper-cased names. Example: last name
     * "alpha " and first name "beta" with image 42 give "ALPHA_BETA_42". Without a patient, or
     * when every part is missing, defaultName is returned.
     */
    public static String getExportFilenameFromPatientName(CPatient m_CPatient, ImageInfo info, String defaultName) {
        String fileName = null;
        if(m_CPatient != null) {
            fileName = "";
            if(m_CPatient.getLastName() != null) {
                fileName = fileName + m_CPatient.getLastName().toUpperCase().trim();
            }
            if(m_CPatient.getFirstName() != null) {
                // A missing last name still gets the underscore, so only a first name "beta" with
                // image 42 gives "_BETA_42".
                fileName = fileName + "_" + m_CPatient.getFirstName().toUpperCase().trim();
            }
            if(info != null) {
                fileName = fileName + "_" + Integer.toString(info.getImageID());
            }
        }
        if(fileName == null || fileName.length() == 0) {
            fileName = defaultName;
        }
        return fileName;
    }

    /**
     * Writes with the image's own info, no name-only anonymization, enhancedCT false, and no
     * alternative paths or case text.
     */
    public static void writeImageInfoFile(CImage cimage, CPatient cpatient, CPerson operator, final String filename, boolean anonymizeAll) throws Exception {
        writeImageInfoFile(cimage, cpatient, operator, filename, cimage.getImageInfo(), anonymizeAll, false, false, null, null);
    }

    /**
     * As above, adding IMAGE_ALTERNATIVE lines for the given paths.
     */
    public static void writeImageInfoFile(CImage cimage, CPatient cpatient, CPerson operator, final String filename, boolean anonymizeAll, LinkedList<String> alternativeImagePathList) throws Exception {
        writeImageInfoFile(cimage, cpatient, operator, filename, cimage.getImageInfo(), anonymizeAll, false, false, alternativeImagePathList, null);
    }


    /**
     * As the first overload, but with the caller's ImageInfo, which lets a caller write values
     * different from the image's own.
     */
    public static void writeImageInfoFile(CImage cimage, CPatient cpatient, CPerson operator, final String filename, ImageInfo info, boolean anonymizeAll) throws Exception {
        writeImageInfoFile(cimage, cpatient, operator, filename, info, anonymizeAll, false, false, null, null);
    }

    /**
     * Writes the [PATIENT], [TREATMENT] and [IMAGE] sections, then [FINDINGS] and [CASE INFO] when
     * they have text, as key=value lines with platform line ends. The updateInfoFromFile methods
     * read the same keys back.
     */
    public static void writeImageInfoFile(CImage cimage, CPatient cpatient, CPerson operator, final String filename, ImageInfo info, boolean anonymizeAll, boolean anonymizeNameOnly, boolean enhancedCT, LinkedList<String> alternativeImagePathList, String caseDescription) throws Exception {
        // The file is created and truncated before anything is written, so a later failure leaves
        // a partial file behind, which the finally block still closes.
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF8"));
        // Missing patient or operator objects are replaced by blank ones, so the getters below can
        // be called without null checks.
        if(cpatient == null) {
            cpatient = new CPatient(new Person(), null);
        }
        if(operator == null) {
            operator = new CPerson(new Person(), null, null);
        }
        try {
            // Patient's info
            bw.write("[PATIENT]" + EOL);
            // anonymizeAll blanks the ID and replaces the name; anonymizeNameOnly keeps the
            // patient ID and only replaces the name. anonymizeAll wins when both are set.
            if(anonymizeAll) {
                bw.write("PATIENT_ID=" + EOL);
                bw.write("FIRST_NAME=Patient" + EOL);
                bw.write("FAMILYNAME=Anonymized"  + EOL); 
            } else if (anonymizeNameOnly) {
                bw.write("PATIENT_ID=" + info.getPatientID() + EOL);
                bw.write("FIRST_NAME=Patient" + EOL);
                bw.write("FAMILYNAME=Anonymized" + EOL); 
            } else {
                bw.write("PATIENT_ID=" + info.getPatientID() + EOL);
                bw.write("FIRST_NAME=" + cpatient.getFirstName() + EOL);
                bw.write("FAMILYNAME=" + cpatient.getLastName() + EOL);            
            }
            // BIRTH_DATE is left out entirely when the date is 0 or less; under anonymizeAll it is
            // written with an empty value.
            int birthDate = cpatient.getBirthDateAsInt();
            if (birthDate > 0) {
                if(anonymizeAll){
                    bw.write("BIRTH_DATE=" + EOL);
                } else {
                    bw.write("BIRTH_DATE=" + Integer.toString(birthDate) + EOL);
                }
            }
            if(anonymizeAll) {
                bw.write("SEX=" + EOL);
                bw.write("EXTERNAL_ID=" + EOL);
            } else {
                bw.write("SEX=" +  cpatient.getGender() + EOL);
                bw.write("EXTERNAL_ID=" + cpatient.getExternalID() + EOL);
            }
            bw.write(EOL);
           
            // Operator's info
            bw.write("[TREATMENT]" + EOL);
            bw.write("DOCTOR=" + operator.getFirstName() + " " + operator.getLastName() + EOL);  
            bw.write(EOL);

            // Image's info
            bw.write("[IMAGE]" + EOL);
            bw.write("IMAGENUMBER=" + info.getImageID() + EOL);
            
            // DATE is written as the stored integer; TIME is written divided by 1000.
            bw.write("DATE=" + Integer.toString(info.getImageDate()) + EOL);
            // Integer division drops the remainder, so a stored 123456 is written as 123 and read
            // back by updateInfoFromFile as 123000.
            int nTime =  info.getImageTime() / 1000;
            bw.write("TIME=" + Integer.toString(nTime) + EOL);
            
            bw.write("PIXELSIZE=" + info.getPixelSize() + EOL);
            bw.write("BIT_DEPTH=" +info.getBitDepth()  + EOL);
            double scale = cimage.getCalibScale();
            // DecimalFormat follows the default locale, so a locale with a decimal comma gives
            // "0,100000"; the replace makes every file use a dot, e.g. 0.1 always becomes
            // "0.100000".
            DecimalFormat scaleFormat = new  DecimalFormat("0.000000");
            String calibScale = scaleFormat.format(scale);
            calibScale = calibScale.replace(",", ".");
            bw.write("CALIBRATED_SCALE=" + calibScale + EOL);
            bw.write("ROTATION_ANGLE=" + info.getRotationAngle() + EOL);
            bw.write("HORZ_MIRROR=" + info.getIsMirrored()  + EOL);
            bw.write("IMAGE_TYPE=" +info.getImageType()  + EOL);
            bw.write("IMAGE_SUB_TYPE=" + info.getImageSubType() + EOL);
            bw.write("IMAGE_FORMAT=" + info.getImageFormat() + EOL);
            // The single-frame marker is written only for image type 5 with sub type 1, and only
            // when enhancedCT is off.
            if(info.getImageType() == 5 && info.getImageSubType() == 1 && !enhancedCT) {
			   bw.write("IMAGE_IS_SINGLEFRAME=1"  + EOL);			
            }

            if(alternativeImagePathList != null && alternativeImagePathList.size() > 0) {
                try {
                    Iterator it = alternativeImagePathList.iterator();
                    while(it.hasNext()) {
                        String altPath = (String)it.next();
                        // Only the file name after the last separator is written; a path without
                        // any separator gives lastIndex -1 and is written whole.
                        int lastIndex = altPath.lastIndexOf(FileTools.getFileSeparator());
                        bw.write("IMAGE_ALTERNATIVE=" + altPath.substring(lastIndex + 1) + EOL);
                    }
                } catch(Exception e) {
                    RxLogWriter.LOG.info("ExportTools: writeImageInfoFile: Failed sorting proFaceFiles: " + e.getMessage());
                }
            }

            // Negative offsets are left out, so only offsets of 0 and above appear in the file.
            int leftOffset = cimage.getIntAttrib(CImage.AT_LEFT_OFFSET);
            if(leftOffset >= 0){
                bw.write("LEFT_OFFSET=" + leftOffset + EOL);
            }
			
            String originalFileName = cimage.getStringAttrib(CImage.AT_IMPORTED_FILE_ORIG_NAME);
            // The original import name is written only for the "pro" and "stl" formats, compared
            // without case, and only when the name is non-empty.
            if((info.getImageFormat().equalsIgnoreCase("pro") || info.getImageFormat().equalsIgnoreCase("stl") ) && originalFileName != null && originalFileName.length() > 0) {
                bw.write("ORIGINAL_FILENAME=" + originalFileName + EOL);
            }

            bw.write("TOOTH_MASK=" +  info.getToothMask() + EOL);
            
            // A missing comment, or any comment under anonymizeAll, is written as an empty REMARK.
            String comments = cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
            if(comments == null || anonymizeAll) {
                comments = "";
            }
            bw.write("REMARK=" + comments + EOL);
            
            // Writing image specific parameters
            LinkedList<ImageParam> list = cimage.getImageParams();
            
            // Each image parameter becomes one SPARAM_ or DPARAM_ line, formatted by
            // createStringFromParam.
            if(list != null){
                Iterator<ImageParam> it = list.iterator();
                while(it.hasNext()){
                    ImageParam iParam = it.next();
                    String tagAndValue = createStringFromParam(iParam);
                    bw.write(tagAndValue + EOL);
                }
            }           
            // Diagnose may be a long string. Replace "\n" with "~~" and write it with the number
            // of DIMAXIS_ATTR_MAX_LENGTH long pieces it covers
            String diagnose = cimage.getDiagnose();
            if (diagnose != null){
                int DIMAXIS_ATTR_MAX_LENGTH = 250;
                int attrCount = 0;
                // Line breaks are replaced before counting, so each break adds two characters to
                // the length used for the count. A CR before a newline goes with it, as the reader
                // would end the line at the CR.
                diagnose = diagnose.replace("\r\n", "\n").replace("\n", "~~");
                // Example: a 600-character text gives 2.4, cut to 2, and the 100 characters left
                // over add one more, so the key is DIAGNOSE_3; exactly 500 characters gives
                // DIAGNOSE_2, and an empty text gives DIAGNOSE_0. The whole text still goes on the
                // one line.
                double dblAttrCount = diagnose.length() / (double)DIMAXIS_ATTR_MAX_LENGTH;
                attrCount = (int) dblAttrCount;
                if(diagnose.length() - (attrCount*DIMAXIS_ATTR_MAX_LENGTH) > 0) {
                    attrCount = attrCount + 1;
                }
                // Anonymizing clears the text and writes the count 0, so the reader takes no
                // following lines as diagnose rows.
                if(anonymizeAll) {
                    diagnose = "";
                    attrCount = 0;
                }
                bw.write("DIAGNOSE_" + Integer.toString(attrCount) + "=" + diagnose + EOL);
            }

            bw.write(EOL);
            
            // Radiological findings may be a long string which must be saved into its own part in info-filen
            String findings = cimage.getRadiologicalFindings();
            if (findings != null && findings.length() > 0) {
                bw.write("[FINDINGS]" + EOL);
                // Findings are split on the platform line separator, and empty pieces are skipped
                // without using up an index, so the FINDING_n numbers have no gaps.
                String[] singleNotes = findings.split(EOL);
                int index = 0;
                for(String note : singleNotes) {
                    if(note.length() > 0) {
                        bw.write("FINDING_" + Integer.toString(index) + "=" + note + EOL);
                        index++;
                    }
                }
                bw.write(EOL);
            }

            // Case description is also saved to own section
            if(caseDescription != null && caseDescription.length() > 0) {
                // Written only when the description is non-empty; line breaks in it are not
                // replaced, so they end up in the file as written.
                bw.write("[CASE INFO]" + EOL);
                bw.write("CASE_DESCRIPTION=" + caseDescription + EOL);
                bw.write(EOL);
            }
            

            bw.write(EOL);
            bw.flush();

        } catch (Exception e) {
            // Rethrown after the finally block has closed the writer, so the caller sees the
            // original exception.
            throw e;
        } finally {
            bw.close();
        }
    }

    /**
     * Reads info-file lines into LinkedList
     * @param filename info file to read
     * @return lines of the file, or null if reading failed
     */
    private static LinkedList<String> readInfoFile(String filename) throws Exception {
        // UTF-8 is tried first, then the default reading; when both fail only a log entry is
        // written and null is returned.
        LinkedList<String> lines = null;
        try {
            // read file in UTF-8 encoding
            lines = FileTools.readTextFile(new File(filename), false, "UTF-8");
        }
        catch(Exception e) {
            // If reading file as UTF-8 file fails, try read it in ACSII way
            RxLogWriter.LOG.info("ExportTools: readInfoFile: not an UTF-8 file, reading ascii way: " + filename);
            try {
                // FileTools.readTextFile without a charset argument is the second, more lenient
                // attempt for files that are not valid UTF-8.
                lines = FileTools.readTextFile(new File(filename), false);
            }
            catch(Exception e2) {
                RxLogWriter.LOG.info("ExportTools: readInfoFile: failed reading file: " + filename);
            }
        }
        return lines;
    }

    /**
     * Reads patient and ImageInfo fields first, then the scale, offset and remark into image
     * attributes, and last the diagnose. A null cimage limits it to the patient fields.
     */
    public static void updateInfoFromFile(String filename, CImage cimage, CPatient cpatient) throws Exception {
        ImageInfo info = null;
        if(cimage != null) {
            info = cimage.getImageInfo();
        }
        // lines is used by both passes below without a null check, so a file that cannot be read
        // at all ends with an exception here.
        LinkedList<String> lines = readInfoFile(filename);
        updateInfoFromFile(lines, info, cpatient);
        if(cimage != null) {
            // A second pass handles the keys that live in image attributes rather than in
            // ImageInfo; a bad value only logs that line and the loop goes on.
            for(String line : lines) {
                try {
                    int index = line.indexOf("=");
                    if(index > -1) {
                        String key = line.substring(0 ,index);
                        key = key.trim();
                        String value = line.substring(index+1);
                        value = value.trim();
                        // Keys match by prefix after trimming, so "CALIBRATED_SCALE = 0.100000" is
                        // read the same as the form without spaces.
                        if(key.startsWith("CALIBRATED_SCALE")) {
                            double scale = Double.parseDouble(value);
                            cimage.replaceAttribute(CImage.AT_CALIBRATED_SCALE, scale);
                        }
                       else if(key.startsWith("LEFT_OFFSET")){
                            int offset = Integer.parseInt(value);
                            cimage.replaceAttribute(CImage.AT_LEFT_OFFSET, offset);
                       }
                       else if(key.startsWith("REMARK")){
                           cimage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, value);
                       }
                   }
               } catch (Exception e) {
                   RxLogWriter.LOG.error("ExportTools: updateImageInfoFromFile: failed to parse key value pair : " + line, e);
               }
           }

           // Getting diagnose from the splitted image info file
           String diagnose = parseDiagnose(lines);
           // An empty result, such as from an anonymized DIAGNOSE_0 line, leaves the image's
           // existing diagnose unchanged.
           if(!diagnose.isEmpty()) {
               cimage.setDiagnose(diagnose);
           }
       }
   }

   /**
    * Turns DIAGNOSE lines back into text, restoring each "~~" as CRLF. In the current layout
    * "DIAGNOSE_2=first~~second" gives "first\r\nsecond"; in the old layout the key carries no
    * value and the text sits on the lines after it.
    */
   private static String parseDiagnose(LinkedList<String> lines) {

       StringBuffer diagnose = new StringBuffer();
       Pattern underLnP =Pattern.compile("[_]+");       //Split at every '_'
       Pattern duoTildeP = Pattern.compile("~{2}");
       Pattern equalsP = Pattern.compile("=");
       String[] splitRes = null;
       // Every line starting with DIAGNOSE is parsed, and their texts are appended one after
       // another into the same buffer.
       for(int i = 0; i < lines.size(); i++) {
           String line = lines.get(i);
           if (line.startsWith("DIAGNOSE")){
               // The limit of 2 splits only at the first '=', so any '=' inside the diagnose text
               // stays in the value.
               splitRes = equalsP.split(line, 2);
               String key = splitRes[0];
               try {
                   // A line without a value part is handled as the old version
                   boolean oldVersion = false;
                   String value = "";

                   // Only a line with a non-empty value after the first '=' counts as the
                   // current layout. Any other line is read as the old layout, whose text sits on
                   // the following lines.
                   if(splitRes.length == 2 && !splitRes[1].isEmpty()) {
                       // Only a non-empty value marks the current layout; "DIAGNOSE_0=" and a bare
                       // "DIAGNOSE_3" are both read the old way.
                       value = splitRes[1];
                   }
                   else {
                       oldVersion = true;
                   }

                   //key 'DIAGNOSE_3' is split into DIAGNOSE,3 - the second part is the row count
                   splitRes = underLnP.split(key);

                   //parse  'key' into Integer for determining how long the diagnose tag is
                   int rowCnt = Integer.valueOf(splitRes[1].trim());
                   
                   // In the old layout the count is raised by one so the loop bound below takes
                   // exactly that many following lines: "DIAGNOSE_2" with no value reads lines i+1
                   // and i+2.
                   if(oldVersion) {
                       rowCnt = rowCnt + 1;
                   }
                   // Java's split drops trailing empty strings, so "a~~" gives just "a", while
                   // "a~~~~b" gives "a", "" and "b" and comes back as "a\r\n\r\nb".
                   splitRes = duoTildeP.split(value);
                   //For separating each line properly
                   for(int j = 0; j < splitRes.length;j++) {
                       diagnose.append((j == 0 ? splitRes[j] : "\r\n" + splitRes[j]));
                   }
                   // Each following line in the old layout is added with a leading CRLF, and the
                   // loop stops at the end of the file if fewer lines remain.
                   if(oldVersion && rowCnt > 1) { // if more than one line of diagnose...
                       // Get next lines
                       for(int j = i + 1; j < rowCnt + i && j < lines.size(); j++) {
                           line = lines.get(j);
                           splitRes = duoTildeP.split(line);
                           for(int k = 0; k < splitRes.length; k++) {
                               diagnose.append(("\r\n" + splitRes[k]));
                           }
                       }
                   }
               }
               catch(Exception e) {
                   RxLogWriter.LOG.catching(e);
               }
           }
       }

       return diagnose.toString();
   }

   /**
    * Reads the file and updates only the patient's person fields and the given ImageInfo; either
    * may be null to skip that part.
    */
   public static void updateInfoFromFile(String filename, ImageInfo info, CPatient cpatient) throws Exception {
       LinkedList<String> lines = readInfoFile(filename);
       updateInfoFromFile(lines, info, cpatient);
   }

   /**
    * Each key=value line updates at most one field, chosen by key prefix; other keys, such as
    * IMAGENUMBER or PATIENT_ID, are ignored.
    */
   private static void updateInfoFromFile(LinkedList<String> lines, ImageInfo info, CPatient cpatient) throws Exception {
       Person person = null;
       if(cpatient != null) {
           person = cpatient.getPerson();
       }
       // Each line is parsed in its own try, so one bad value does not stop the others.
       for(String line : lines) {
           try {
               int index = line.indexOf("=");
               if(index > -1) {
                   String key = line.substring(0 ,index);
                   key = key.trim();
                   String value = line.substring(index+1);
                   value = value.trim();
                   // Patient fields are read only when a patient was given; writing into the
                   // person object changes the patient passed in.
                   if(person != null) {
                       if(key.startsWith("FIRST_NAME")) {
                           person.setFirstName(value);
                       } 
                       else if(key.startsWith("FAMILYNAME")) {
                           person.setLastName(value);
                       }
                       else if(key.startsWith("BIRTH_DATE")) {
                           // An anonymized file holds an empty BIRTH_DATE, whose parse fails, so
                           // that line is only logged and the birth date stays as it was.
                           int nBirthDay = Integer.parseInt(value);
                           person.setDateOfBirth(nBirthDay);
                       }
                       else if(key.startsWith("SEX")) {
                           person.setGender(value);
                       }
                       else if(key.startsWith("EXTERNAL_ID")) {
                           person.setExternalID(value);
                       }
                   }
                   // Keys match by prefix: "DATE" does not match "BIRTH_DATE", and "IMAGE_TYPE"
                   // does not match "IMAGE_SUB_TYPE", so each key lands on its own field.
                   if(info != null) {
                       if(key.startsWith("DATE")) {
                           int date = Integer.parseInt(value);
                           info.setImageDate(date);
                       }
                       else if(key.startsWith("TIME")) {
                           // Undoes the division by 1000 from writeImageInfoFile; the remainder
                           // lost there is not restored.
                           int time = Integer.parseInt(value);
                           time = time * 1000;
                           info.setImageTime(time);
                       }
                       else if(key.startsWith("PIXELSIZE")) {
                           int nVal = Integer.parseInt(value);
                           info.setPixelSize(nVal);
                       }
                       else if(key.startsWith("BIT_DEPTH")) {
                           int nVal = Integer.parseInt(value);
                           info.setBitDepth(nVal);
                       }
                       else if(key.startsWith("ROTATION_ANGLE")) {
                           int nVal = Integer.parseInt(value);
                           info.setRotationAngle(nVal);
                       }                        
                       else if(key.startsWith("HORZ_MIRROR")) {
                           int nVal = Integer.parseInt(value);
                           info.setIsMirrored(nVal);
                       }
                       else if(key.startsWith("HORZ_MIRROR")) {
                           int nVal = Integer.parseInt(value);
                           info.setIsMirrored(nVal);
                       }
                       else if(key.startsWith("IMAGE_TYPE")) {
                           int nVal = Integer.parseInt(value);
                           info.setImageType(nVal);
                       }
                       else if(key.startsWith("IMAGE_SUB_TYPE")) {
                           int nVal = Integer.parseInt(value);
                           info.setImageSubType(nVal);
                       }
                       else if(key.startsWith("IMAGE_FORMAT")) {
                           info.setImageFormat(value);
                       }
                       else if(key.startsWith("TOOTH_MASK")) {
                           int nVal = Integer.parseInt(value);
                           info.setToothMask(nVal);
                       }
                   }
               }
           } catch (Exception e) {
               RxLogWriter.LOG.error("ExportTools: updateInfoFromFile: failed to parse key value pair : " + line, e);
           }

       }       
   }
   
   //String parameters are the following: 110,	111,	500,	600,	605,	1001,	1002
   private static boolean isStringParam(int tag) {        
        // Parameter numbers in this set are written as text with SPARAM_, and all others as
        // numbers with DPARAM_.
        if ((tag == 110) || (tag == 111) ||(tag == 500)  || (tag == 600) || (tag == 605) || (tag == 1001) || (tag == 1002)){
            return true;
        }
        return false;
    }

    /**
     * Creates string like SPARAM_0111=value from ImageParam object
     * @param iParam parameter to convert
     * @return tag and value joined with '='
     */
    private static String createStringFromParam(ImageParam iParam) {
        
        // Builds the prefix from the number's kind and pads the number, then formats the value:
        // text as is, with null as empty, and numbers to three decimals with a dot.
        int paramNo = iParam.getParamNumber();
        //Check if the param is a stringParam or dParam
        boolean isString = isStringParam(paramNo);
        String tag = null; //stringParam or Dparam -> starts either SPARAM_ or DPARAM_
        if(isString){
            tag = "SPARAM_" ;
        } else {
            tag = "DPARAM_"; 
        }
        String strParamNo = Integer.toString(paramNo);
        // One zero is added when the number has fewer than four digits, so 111 becomes "0111" and
        // 1002 stays "1002".
        if (strParamNo.length() < 4){
            strParamNo = "0" + strParamNo;
        }
        tag += strParamNo; //e.g SPARAM_0111 or DPARAM_1002
        
        String value ="";        
        if(isString){
            value = iParam.getStringValue();
            if(value == null) {
                value = "";
            }
        }else {
            double dVal = iParam.getDoubleValue();
            // Three decimals with rounding, e.g. 1.23456 becomes "1.235"; the comma replace keeps
            // the dot whatever the default locale is.
            DecimalFormat format = new  DecimalFormat("0.000");
            value = format.format(dVal);   
            value = value.replace(",",".");
        }
        
        return tag + "=" + value;
    }

    /**
     * Applies the language change to the line that starts the configuration tool, identified by a
     * fixed jar name.
     */
    public static void replaceConfigStartupFileLanguageParameter(final File file, String newLanguage) throws Exception {
        final String mainClass = "RomexisConfig.jar";
        replaceClientStartupFileLanguageParameter(file,  mainClass, newLanguage); 
    }
    /**
     * Replaces language parameter (language=XX) for the main client in given startup file.
     * Language fixer must be de- or activated outside this method.
     * @param file startup file to modify
     * @param mainClass The jar file to be used as main class. Not case-sensitive.
     * @param newLanguage New language code, e.g. fi, sv, zh-CN. If null, language parameter will be removed.
     */
    private static void replaceClientStartupFileLanguageParameter(final File file, String mainClass, String newLanguage) throws Exception {
        // Copies the file line by line into "<name>.tmp", changing only lines that contain both
        // "java" and the main jar name (case ignored), then puts the copy in place of the
        // original.
        final String LANGUAGE_TAG = "language=";
        BufferedReader reader = null;
        BufferedWriter writer = null;
        File tempFile = null;
        try {
            // The canonical path is used so the temp file sits next to the real file even when the
            // given path is relative.
            final String ORIG_FILENAME = file.getCanonicalPath();
            final String tempFileName = ORIG_FILENAME + ".tmp";
            tempFile = new File(tempFileName);
            reader = new BufferedReader(new FileReader(file));
            writer = new BufferedWriter(new FileWriter(tempFile));
            String line = null;
            while ((line = reader.readLine()) != null) {
                String newLine = new String(line);
                // Both tests ignore case, so a line like "JAVA -jar Tool.jar" counts as the
                // startup line for "tool.jar".
                final boolean javaFound = line.toLowerCase().indexOf("java") >= 0;
                final boolean mainClassFound = line.toLowerCase().indexOf(mainClass.toLowerCase()) >= 0;
                if(javaFound && mainClassFound) {
                    // Splitting on single spaces keeps empty tokens for runs of spaces, and the
                    // rebuild below adds one space after each of them, so the spacing is kept.
                    String[] params = line.split(" ");
                    boolean paramFound = false;
                    for(int i=0; i<params.length; i++) {
                        // The prefix test ignores case, so "LANGUAGE=de" is found too; every
                        // matching token is replaced, or set to null when the language is removed.
                        if(params[i].toLowerCase().startsWith(LANGUAGE_TAG)) {
                            paramFound = true;
                            String newParam = null; //if newLanguage==null, remove language parameter
                            if(newLanguage != null) {
                                newParam = LANGUAGE_TAG + newLanguage;
                            }
                            params[i] = newParam;
                        }
                    }
                    // language=XX parameter was found; rebuild the line, leaving out removed parameters
                    if(paramFound) {
                        // Example: "java -jar x.jar language=en" with "fi" becomes "java -jar
                        // x.jar language=fi " with a trailing space, because every kept token is
                        // followed by a space; null tokens are left out.
                        newLine = "";
                        for(int i=0; i<params.length; i++) {
                            if(params[i] != null) {
                                newLine += params[i] + " ";
                            }
                        }
                    }
                    else { //no language=XX present in line. Add new language parameter if new value given
                        // Without an existing parameter the new one is appended after a space,
                        // e.g. "java -jar x.jar" becomes "java -jar x.jar language=fi"; a null
                        // language leaves the line unchanged.
                        if(newLanguage != null) {
                            newLine += " " + LANGUAGE_TAG + newLanguage;
                        }
                    }
                }
                writer.write(newLine + EOL);
            }
            // Both streams are closed, and the fields cleared, before the file swap, so the files
            // are not held open during delete and rename and the finally block does not close them
            // a second time.
            writer.close();
            writer = null;
            reader.close();
            reader = null;
            // The original is replaced by deleting it and renaming the temp file onto its name.
            file.delete();
            tempFile.renameTo(file);
        } catch (Exception e) {
            throw e;
        }
        finally {
            if(reader != null) {
                reader.close();
            }
            if(writer != null) {
                writer.close();
            }
        }
    }
    
    //Adding for 3D export
   
    public static void export3DModel (IRxApplication app, CPatient m_CPatient, CDecodedImage cdiSelected, String exportFolder, String fileNameWithoutSuffix){
       // Writes the first active surface overlay of the selected image as .pro, .ply or .stl, with
       // a .txt info file of the same stem beside it. Nothing is written when the image has no
       // active overlays, and errors are only logged.
       String suff;
       CImage cimage = cdiSelected.getCImage();
       // Fetch the image from the database together with its surface overlays
       boolean getPixels = true;
       boolean getThumbnail = true;
       try {
           // The selected image is replaced by the one fetched from the imaging proxy with pixels
           // and thumbnail, so the overlays examined below come from that fetch.
           cimage = app.getImagingProxy().getCImage(cimage.getImageInfo(), getPixels, getThumbnail);
           if(cimage.getActiveCSurfaceOverlays() != null && !cimage.getActiveCSurfaceOverlays().isEmpty()){
               // Only the first active overlay is exported; any others are ignored.
               CSurfaceOverlay surfaceOverlay = cimage.getActiveCSurfaceOverlays().get(0);
               // Example: folder "/x/out" and stem "case1" give "/x/out/case1.txt", with the model
               // written as "/x/out/case1" plus the chosen suffix.
               String infofilePath = exportFolder + FileTools.getFileSeparator() + fileNameWithoutSuffix+ ".txt";
            
               // Type 8 goes through TransferTools.exportProfaceFromDB, which is given the folder
               // and stem rather than a full file path.
               if(surfaceOverlay.getType() == 8){ //Profaces are exported as they are
                   String imageFolder = exportFolder + FileTools.getFileSeparator();
                 TransferTools.exportProfaceFromDB(app.getImagingProxy(), imageFolder, fileNameWithoutSuffix, cimage);
                   suff=".pro";
                   write3DModelImageInfoFile(cdiSelected, suff, m_CPatient, infofilePath, app.getCurrentUser()); //writes the image information to .txt-file
            
               }else if(surfaceOverlay.getSurfaceColorsF() != null && surfaceOverlay.getSurfaceColorsF().length > 0){ //Is the image  a colored mesh?
               
                   // An overlay with any surface colours is written as PLY; one without colours
                   // falls to the STL branch.
                   String imagePath = exportFolder + FileTools.getFileSeparator() + fileNameWithoutSuffix+ ".ply";
                   suff = ".ply";
                
                   float[] normalsF = surfaceOverlay.getNormalsF();

                   Vector3f[] normals = new Vector3f[normalsF.length/3];
                   int vertexIndex = 0;                    
                   for (int i = 0; i < normalsF.length;){
                       Vector3f normal = new Vector3f();
                       normal.x = normalsF[i++];
                       normal.y = normalsF[i++];
                       normal.z = normalsF[i++];                        
                       normals[vertexIndex] = normal;
                    
                       vertexIndex++;
                   }
                   // The PLY object is filled from the whole overlay before being written to
                   // imagePath.
                   PLYObjectJ3D plyObj = new PLYObjectJ3D();
                   plyObj.load(surfaceOverlay); 
                   plyObj.writeToFile(new File(imagePath));
                   write3DModelImageInfoFile(cdiSelected, suff, m_CPatient, infofilePath, app.getCurrentUser()); //writes the image information to .txt-file
                            
               }else{ //Export an uncolored mesh as .stl
                   String imagePath = exportFolder + FileTools.getFileSeparator() + fileNameWithoutSuffix+ ".stl";
                   suff = ".stl";
                   // STL is written from the overlay's vertices and all its indices.
                   StlFileWriter.writeSTL(surfaceOverlay.getVerticesAsPoint3f(), null, surfaceOverlay.getAllIndices(), new File(imagePath));
                   write3DModelImageInfoFile(cdiSelected, suff, m_CPatient, infofilePath, app.getCurrentUser()); //writes the image information to .txt-file
               }
            
           }
       } catch (RemoteException e1) {
           // Errors are only logged, so a caller cannot tell a failed export from a successful
           // one; a model file may exist without its info file if the failure came in between.
           RxLogWriter.LOG.error(e1);
       }
       catch (Exception e1) {
           RxLogWriter.LOG.error(e1);
       }
    }

    /**
     * Writes an info file for a 3D model with the given format suffix, e.g. ".stl", without
     * anonymization; a null user writes a blank operator, and any failure is only logged.
     */
    public static void write3DModelImageInfoFile(CDecodedImage cdimage, String format, CPatient cpatient, String infofilePath, CUser user){
       try {
           CPerson operator;
           if(user == null) {
               operator = null;
           } else {
               operator = user.getCPerson();
           }
           RxLogWriter.LOG.info("Writing info file " + infofilePath);
           CImage cimage = cdimage.getCImage();
           ImageInfo infoToWrite = null;
           // The format is set on the separate ImageInfo built from the image's info and passed as
           // the info to write, so IMAGE_FORMAT in the file carries the given suffix.
           infoToWrite = new ImageInfo(cimage.getImageInfo()); // Create copy of image info.
           infoToWrite.setImageFormat(format);
           boolean anonymize = false;
           boolean enhancedCT = false;
           LinkedList<String> alternativeImagePathList = null;
           String caseDescription = null;
           boolean anonymizeNameOnly = false;
           // Uses the full overload so that the modified info, not the image's own, is written.
           ExportTools.writeImageInfoFile(cimage, cpatient, operator, infofilePath, infoToWrite, anonymize, anonymizeNameOnly, enhancedCT, alternativeImagePathList, caseDescription);
       } catch (Exception e) {
           RxLogWriter.LOG.error("ExportTools: write3DModelImageInfoFile: Error writing infoFile: ", e);
       }
    }

   /**
    * Exports a 2D image as PNG with its annotations, measurements and implant outlines drawn in,
    * through CloudPackageOutputHandler. Fetch or painting failures are logged and the export still
    * runs with whatever data is at hand.
    */
   public static void export2DViaGenericExport(IRxApplication app, CPatient cPatient, CDecodedImage cdiSelected, String exportFolder, String fileName, String fileNameWithoutSuffix, String imagePath, String suff, File imageFile){
       // Exports the image as png and its info file through CloudPackageOutputHandler
       CCloudCase caseObj = new CCloudCase();
       caseObj.setCPatient(cPatient);
       caseObj.setSmileDesignCase(false); // default: false
       byte[] arrImage = null;
       try {
           // Type 9 sends the original image bytes and skips the painting below; other types are
           // fetched again in full and decoded.
           if(cdiSelected.getImageType() == 9){
               arrImage = app.getImagingProxy ().getOrigImageData(cdiSelected.getCImage());
            
           }else{  
               // fetch the actual image from the server, not only the thumbnail
               CImage cimage = app.getImagingProxy ().getCImage (cdiSelected.getCImage ().getImageInfo (), true, false);
               // The decoded full image replaces the selection, so painting works on full pixels
               // rather than on the object the caller passed in.
               arrImage = cimage.getArrImage ();
               cdiSelected = new CDecodedImage(cimage);
               cdiSelected.decode();
           }
        
       }
       catch (Exception e) {
           RxLogWriter.LOG.info("Error: Exception occurred while fetching cloud file bytes. File not included to cloud package.");
           RxLogWriter.LOG.catching(e);
       }
       // arrImage may be null, but let's go on anyhow no matter what
        
       // Add paint and processing to the picture
       if(cdiSelected.getImageType() != 9){
           // Any painting failure is logged and the export goes on with the decoded image,
           // unpainted.
           try {
               // The database controller serves only to build the STL splitter that supplies
               // implant geometry for the outlines.
               LinkedList<CImplant> implants = cdiSelected.getCImage().getImplants();
               DatabaseController dbController = new DatabaseController(app.getMainFrame(), app.getImagingProxy(), app.getBaseProxy());
               STLSplitter stlSplitter = new STLSplitter(dbController);
            
               //Create an ImageView for painting the processed pic
            
               ImageView paintView = new ImageView(cdiSelected);
               paintView.setShowAnnotationsMode(true);
               paintView.setShowMeasurementsMode(true);
            
               //Add implant paint
            
               if(implants != null && implants.size() > 0){
                   // Each non-deleted implant becomes a 2D shape scaled by the image's calibration
                   // scale, and gets its geometry bytes from "geometries/implants/" when it has a
                   // source file.
                   Vector<ImplantShape2D> implantShapes = new Vector<ImplantShape2D>();            
                   double pixelSize = cdiSelected.getCImage().getCalibScale();
                   if(implants != null){
                       for(CImplant imp : implants) {                    
                        
                           if(imp.isDeleted()) {
                               continue;
                           }
                           ImplantShape2D implant = new ImplantShape2D(imp, pixelSize);
                           String stlSource = imp.getImplant().getSourceFile();
                           if(stlSource != null){
                               implant.setVoxelBytes(stlSplitter.getVoxelBytes("geometries/implants/", stlSource));
                           }
                           implantShapes.add(implant);
                       }
                   }
                   paintView.updateImplants(implantShapes);                                            
               }
            
               // The base painted image comes from the view with annotation and measurement
               // display switched on above, and the image control handler then paints over it on
               // the same graphics.
               BufferedImage burned = ImagePaintTools.getPaintedImage(cdiSelected, paintView);
                     
               Graphics2D g2 = burned.createGraphics();
                
               Rectangle bounds = new Rectangle(0, 0, burned.getWidth(),burned.getHeight());
               g2.setClip(0, 0, burned.getWidth(), burned.getHeight());
                
               // The control paint covers the whole image at scale 1.0, with the clip matching the
               // image bounds, so nothing is drawn outside it.
               IImageControlPaintListener.ImageControlPaintData paintData = new IImageControlPaintListener.ImageControlPaintData(g2,bounds,1.0);
               ImageControlHandler m_ImageControlHandler = new ImageControlHandler();                
               m_ImageControlHandler.imageContolPaint(paintData);
                
               g2.dispose();
                
               // The painted image becomes the processed image, and the bit depth is taken from
               // its colour model so that the written file matches what was drawn.
               cdiSelected.setProcessedImage(burned);
               int bitsPerPixel = burned.getColorModel().getPixelSize();
               cdiSelected.setBitsPerPixel(bitsPerPixel);
               RxLogWriter.LOG.info("Exported image ("+cdiSelected.getImageID() +") with permanent processing, annotations and measurements. Bit per pixel: " + bitsPerPixel);
            
           }catch (Exception e) {
               RxLogWriter.LOG.info("ERROR while generating processed image export: " + e.getMessage ());
               RxLogWriter.LOG.catching(e);
           }
       }
        
       // The info used for the export is built from the possibly replaced selection, after
       // painting.
       ImageInfo cur = new ImageInfo(cdiSelected.getImageInfo());
       ICloudSteward cloudSteward2d = (ICloudSteward) app.getServiceProvider (I3DImagingServices.class);
       String infonameWithoutSuffix = exportFolder + FileTools.getFileSeparator() + fileNameWithoutSuffix;
        
       // The PNG and its info file are written through the cloud package handler, with the info
       // file named from the export folder and stem and the image placed in imageFile's folder.
       CloudPackageOutputHandler.exportImageFile(null, true, false, false, cdiSelected, arrImage,cur , fileNameWithoutSuffix, fileName, true, suff, "png", imagePath, infonameWithoutSuffix, cloudSteward2d, caseObj, app, imageFile.getParent(), false);
    }

    /**
     * Exports a 3D image through an ExportCase: refetches the full image, makes sure a raw volume
     * is present, saves the volume as DICOM for types other than 12, runs the value export and
     * writes the info file through the 3D imaging service.
     */
    public static void export3DViaGenericExport(IRxApplication app, CPatient cPatient, CDecodedImage cdiSelected, final String exportFolder, final String fileName, final String fileNameWithoutSuffix, final String imagePath) {
        
        ExportCase exportCase = new ExportCase(app.getImagingProxy());
        exportCase.setIncludeAnnotations(true);
        // Implants and nerves, segmented teeth and segmented jaws are included only when the
        // application reports the listed feature numbers as licensed; jaws also need the tooth
        // feature.
        exportCase.setIncludeImplantsAndNerves(app.isFeatureLicensed(103)||app.isFeatureLicensed(104));  
        exportCase.setIncludeIOScans(true);
        exportCase.setIncludeSegmetedTooth(app.isFeatureLicensed(156), false);
        boolean toothSegmentationEnabled = app.isFeatureLicensed(156);
        exportCase.setIncludeSegmentedJaws(toothSegmentationEnabled && app.isFeatureLicensed(155));
        boolean include4DPOICoords = true;
        exportCase.setIncludeJawTrackingPOICoordinates(include4DPOICoords);
        exportCase.setCpatient(cPatient);
        boolean isSurgery = false;
        if(isSurgery){
            exportCase.setEnableSurgeryCaseExport(false);
            exportCase.setIncludeMeshOrientationAsMatrix(false);
        }

        // Colored meshes include their orientation as a matrix
        if(cdiSelected.getCImage().getImageType() == 12){
            // Type 12 images include the mesh orientation as a matrix; for them the volume save
            // and the max value below are skipped too.
            exportCase.setIncludeMeshOrientationAsMatrix(true);
        }

        
        CImage cimageFull = null;
        try {
        // The image is fetched with pixels and without a thumbnail; a failure only logs and leaves
        // cimageFull null.
        cimageFull = app.getImagingProxy().getCImage(cdiSelected.getCImage().getImageInfo(), true, false);
        }catch (RemoteException e) {
            RxLogWriter.LOG.catching(e);
        }
        catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }

        // A type 5 image that arrives with bytes but no raw image is decoded with DcmImage and the
        // decoded raw image is attached, so the max value and the volume save below have raw data.
        if(cimageFull != null && cimageFull.getImageType() == 5 && cimageFull.getArrImage() != null && cimageFull.getRawImage() == null) {
            DcmImage dcmImage = new DcmImage();
            try {
                dcmImage.loadImage(cimageFull.getArrImage());
                if(dcmImage.getCDImage() != null){
                    CDecodedImage decodedImage = dcmImage.getCDImage();
                    RawImage ri = decodedImage.getCImage().getRawImage();
                    cimageFull.setRawImage(ri);
                }
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            }
        }

        // A new decoded image wraps the refetched image and becomes the case's image, replacing
        // the caller's selection.
        CDecodedImage cdi = new CDecodedImage(cimageFull);

        // For non-mesh types the raw image's maximum sets the decoded image's max value; without a
        // raw image this is only logged.
        if(cimageFull.getImageType() != 12){
            if(cimageFull.getRawImage() != null) {
                cdi.setMaxValue(cimageFull.getRawImage().getMaxValue());
            }
            else {
                RxLogWriter.LOG.info("Unexpected: rw image was N/A for the image to be exported: " + cimageFull.getImageID());
            }
        }

        exportCase.setCDecodedImage(cdi);
        exportCase.setPathName(imagePath);
        

        int nCompressMode = 0;
        boolean compressImage= false;
        if (compressImage){
            nCompressMode = 195;    
        }
        String imageStem = fileName;
        ICloudSteward img3dModule = (ICloudSteward) app.getServiceProvider (I3DImagingServices.class);

        boolean skip_volume = false;
        // The volume is saved as enhanced DICOM to the case path name through
        // exportDcmImageToFile; a failure is logged and the info file is still written.
        if(!skip_volume && exportCase.getCImage().getImageType () != 12){
            CDecodedImage volumeImage = exportCase.getCDecodedImage ();
            try{
                Device m_ClientWorkstation;
                m_ClientWorkstation = app.getClientWorkstation();

                exportDcmImageToFile(false, false, exportCase, nCompressMode, true, null, exportCase.getPathName(), volumeImage, m_ClientWorkstation);
            }catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            }
        }

        exportCase.getPathName();
    
        LinkedList<String> alternativeImagePathList = new LinkedList<String> ();
        exportCase.setPathList(alternativeImagePathList);

        // The case gets an empty alternative path list before the value export runs.
        TransferTools.exportCImageValues(exportCase);
        String suff = cimageFull.getImageInfo().getImageFormat();

        String infonameWithoutSuffix = exportFolder + FileTools.getFileSeparator() + fileNameWithoutSuffix;
        // The info file takes the image's own format as suffix and is named from the export folder
        // and stem, written by the 3D imaging service with the current user.
        img3dModule.writeImageInfoFile(cdi, suff, exportCase.getCpatient(), infonameWithoutSuffix,false, null, app.getCurrentUser());
    }

    /**
     * Saves the volume image through DcmImage.saveImage and returns the file names it reports;
     * exceptions reach the caller.
     */
    public static LinkedList<String> exportDcmImageToFile(boolean anonymize, boolean anonymizeNameOnly, 
            ExportCase exportCase, int nCompressMode, boolean enhancedCT, CStudy cstudy, String pathName, CDecodedImage volumeImage, Device m_ClientWorkstation) throws Exception {
        boolean useProcessedImage = true;
        boolean sendVOI_LUT = false;
        String[] forcedSOPClasses = null;
        String[] forcedModalities = null;
        // The client AE title is looked up by the workstation's device ID, so m_ClientWorkstation
        // must not be null.
        String clientAeTitle = CLocalSettings.getDefaultClientAeTitle( m_ClientWorkstation.getDeviceID() );
        LinkedList<String> exportedNames = DcmImage.saveImage(clientAeTitle, 
                exportCase.getCpatient(), volumeImage, true, enhancedCT, cstudy, pathName, null, false, false, anonymize, 1, anonymizeNameOnly, sendVOI_LUT,forcedSOPClasses, forcedModalities, null, nCompressMode, null);
        
        return exportedNames;
    }
}
