/*
 * Exports decoded images to disk as plain image files or as DICOM. It can also write a text info
 * file beside each image, burn a text footer into the picture, e-mail the results, or hand the
 * export folder to ExportTools to package it with a viewer, into an ISO image or onto a CD. Each
 * public entry point shows an ExportDlg, reads the user's choices and loops over the images,
 * calling exportImage or the private exportDicomImage once per image. Those calls work out the
 * output path, ask before overwriting, and either fetch the original bytes from IImagingProxy or
 * render the painted display image and write it through writeBufferedImageToFile. Mail, packaging
 * and export-all work run on new threads after the dialog closes. Two static fields carry state
 * between calls: the export-all progress monitor, and the last overwrite answer, which
 * askOverWriteForExportAllImages sets and onExportAllImagesThread reads after each exportImage
 * call.
 */
package renvitec.tools;

import com.pixelmed.dicom.DicomException;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import org.apache.commons.codec.binary.Hex;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.ExportTools;
import belsatec.tools.ImagePaintTools;
import belsatec.tools.RxClientTools;
import belsatec.tools.STLSplitter;
import belsatec.ui.CloneBrushListener;
import belsatec.uikit.RxOptionPane;

import sytavio.radiology.RadiologyController;

import renvitec.ui.ExportDlg;
import renvitec.ui.MainImageFrame;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.CEmail;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import valroro.service.DcmImage;

import evronia.iclient.IDentalRecordServices;

import sellemex.iclient.ISmileDesignServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.tools.ImplantShape2D;
import sellemex.tools.IpFile;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CStudy;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Device;

/**
 * Holds only static members, so the progress monitor and overwrite answer below are shared by
 * every caller in the process.
 */
public class ImgExporter {

    /**
     * Set by createProgressMonitor before an export-all thread starts, with a range of 0 to the
     * number of images; onExportAllImagesThread advances it and the export-all thread closes it
     * when the loop ends.
     */
    private static ProgressMonitor m_ProgressMonitor;
    /**
     * Holds the last option index returned by the multi-choice overwrite dialog; the export-all
     * loop reads 1 as yes to all, 2 as no and 3 as cancel, and resets it to -1 before each image
     * so that an image that needed no prompt is not judged by an older answer.
     */
    private static int m_exportAllOverwriteAnswer = 0;

    /**
     * Private so the class is only used through its static methods.
     */
    private ImgExporter() {
    }

    /**
     * Runs on the mail thread started by exportImages, and returns at once when sendMail is null.
     * When a 32-bit Java command is available and useMailJar is 1, it hands the file list to an
     * external jar process and returns without deleting anything. Otherwise it sends through the
     * native CEmail library, reports any error code in a dialog, and then deletes the first
     * numFiles exported files.
     */
    private static void onSendEmailThread(final Component source, CEmail sendMail, final String[] strFileNames, final int numFiles, final int useMailJar) {
        if (sendMail == null) {
            return;
        }

        // A null command means the in-process library path below is taken even when useMailJar
        // asks for the jar.
        String jvmCmd = RxClientTools.get32bitJavaCmd();
        if ((jvmCmd != null) && (useMailJar == 1)) {
            // The file name array is written with Java serialization and then hex-encoded, so the
            // list file holds one line of plain hex text instead of raw binary.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                new ObjectOutputStream(out).writeObject(strFileNames);
            } catch (IOException e) {
                RxLogWriter.LOG.catching(e);
            }
            String toString = new String(Hex.encodeHex(out.toByteArray()));
            File newTextFile = null;
            String temp = FileTools.getTempDir();
            // Uses a fixed file name in the temp directory, so each send replaces the list written
            // by the previous one.
            String fullpath = temp + "mailfiles";
            try {
                newTextFile = new File(fullpath);
                FileWriter fw = new FileWriter(newTextFile);
                fw.write(toString);
                fw.close();
            } catch (IOException iox) {
                RxLogWriter.LOG.error(iox);
            }
            // Builds the command "java -Xmx300m -jar PmMail.jar <list file>"; the jar name has no
            // folder, so it is resolved against this process's working directory, which
            // ProcessBuilder passes on to the child by default.
            LinkedList<String> args = new LinkedList<String>();
            String filename = "PmMail.jar";
            args.add(jvmCmd);
            args.add("-Xmx300m");
            args.add("-jar");
            args.add(filename);
            args.add(fullpath);
            final Process mailPr;
            try {
                // If the process cannot be started, the failure is logged and the method returns,
                // leaving the exported files on disk.
                mailPr = new ProcessBuilder(args).start();
            } catch (IOException e) {
                RxLogWriter.LOG.catching(e);
                return;
            }
            try {
                // Blocks the mail thread until the child exits; an interruption is only logged,
                // and the output is still read afterwards.
                mailPr.waitFor();
            } catch (InterruptedException e) {
                RxLogWriter.LOG.catching(e);
            }
            int blen = 0;
            try {
                // available() after exit reports only what is already buffered, so at most that
                // many bytes are read in one call and echoed to this process's standard output.
                blen = mailPr.getInputStream().available();
            } catch (IOException e) {
                RxLogWriter.LOG.catching(e);
            }
            byte[] buf = null;
            if (blen > 0) {
                buf = new byte[blen];
                try {
                    mailPr.getInputStream().read(buf);
                } catch (IOException e) {
                    RxLogWriter.LOG.catching(e);
                }
                try {
                    System.out.write(buf);
                } catch (IOException e) {
                    RxLogWriter.LOG.catching(e);
                }
            }
            try {
                // The child's error stream is handled the same way and also echoed to System.out,
                // not System.err.
                blen = mailPr.getErrorStream().available();
            } catch (IOException e) {
                RxLogWriter.LOG.catching(e);
            }
            if (blen > 0) {
                buf = new byte[blen];
                try {
                    mailPr.getErrorStream().read(buf);
                } catch (IOException e) {
                    RxLogWriter.LOG.catching(e);
                }
                try {
                    System.out.write(buf);
                } catch (IOException e) {
                    RxLogWriter.LOG.catching(e);
                }
            }
            // Returns without the deletion loop below, so files sent through the jar stay in the
            // temp folder.
            return;
        }

        try {
            // exportImages has already loaded the library once before the dialog, to fail early;
            // it is loaded again here on the mail thread.
            sendMail.loadLibrary();
            // A failed init is only written to the debug log, with no dialog, but the exported
            // files are still deleted below.
            if (!CEmail.InitLib()) {
                RxLogWriter.LOG.debug("Cannot init mail lib");
            } else {
                // The whole array is passed; a result of 0 means sent, and any other value is
                // turned into a localized message.
                int nRes = CEmail.SendMmail("Exported Image from Romexis", strFileNames);
                if (0 != nRes) {
                    RxLogWriter.LOG.debug(ResImg.E_MAIL_SEND + " ERRN=" + Integer.toString(nRes));
                    String strMessage = ResImg.E_MAIL_SEND + "\n";
                    // Each known code appends its own text; any code not listed, for example 7,
                    // gives "<send error>\n7 : <default text>", so the raw number still reaches
                    // the user.
                    switch (nRes) {
                        case 1:
                            strMessage += ResImg.E_MAIL_USER_ABORT;
                            break;
                        case 2:
                            strMessage += ResImg.E_MAIL_FAILURE;
                            break;
                        case 3:
                            strMessage += ResImg.E_MAIL_LOGIN_FAILURE;
                            break;
                        case 4:
                            strMessage += ResImg.E_MAIL_DISK_FULL;
                            break;
                        case 5:
                            strMessage += ResImg.E_MAIL_INSUFFICIENT_MEMORY;
                            break;
                        case 6:
                            strMessage += ResImg.E_MAIL_ACCESS_DENIED;
                            break;
                        case 9:
                            strMessage += ResImg.E_MAIL_TOO_MANY_FILES;
                            break;
                        case 10:
                            strMessage += ResImg.E_MAIL_TOO_MANY_RECIPIENTS;
                            break;
                        case 11:
                            strMessage += ResImg.E_MAIL_ATTACHMENT_NOT_FOUND;
                            break;
                        case 12:
                            strMessage += ResImg.E_MAIL_ATTACHMENT_OPEN_FAILURE;
                            break;
                        case 14:
                            strMessage += ResImg.E_MAIL_UNKNOWN_RECIPIENT;
                            break;
                        case 15:
                            strMessage += ResImg.E_MAIL_BAD_RECIPTYPE;
                            break;
                        case 16:
                            strMessage += ResImg.E_MAIL_NO_MESSAGES;
                            break;
                        case 17:
                            strMessage += ResImg.E_MAIL_INVALID_MESSAGE;
                            break;
                        case 18:
                            strMessage += ResImg.E_MAIL_TEXT_TOO_LARGE;
                            break;
                        case 19:
                            strMessage += ResImg.E_MAIL_INVALID_SESSION;
                            break;
                        case 22:
                            strMessage += ResImg.E_MAIL_MESSAGE_IN_USE;
                            break;
                        case 23:
                            strMessage += ResImg.E_MAIL_NETWORK_FAILURE;
                            break;
                        case 25:
                            strMessage += ResImg.E_MAIL_INVALID_RECIPS;
                            break;
                        case 26:
                            strMessage += ResImg.E_MAIL_NOT_SUPPORTED;
                            break;
                        default:
                            strMessage += Integer.toString(nRes);
                            strMessage += " : ";
                            strMessage += ResImg.E_MAIL_DEFAULT;
                            break;
                    }
                    RxLogWriter.LOG.debug(strMessage);
                    // The message goes to both logs and then to an error dialog owned by the
                    // source component.
                    RxLogWriter.LOG.info(strMessage, true);
                    JOptionPane.showMessageDialog(source, strMessage, ResImg.L_2DEXPORT, JOptionPane.ERROR_MESSAGE);
                }
            }
            // Runs after success and after failure alike, so the temporary exported copies are
            // removed once the send attempt is over.
            for (int i = 0; i < numFiles; i++) {
                File f = new File(strFileNames[i]);
                if (f.exists()) {
                    f.delete();
                }
            }
        } catch (Throwable e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    /**
     * Exports an image as display image, to the specified location in requested
     * format. The image data must be within a cache of <br>
     * the associated cimage object var:CDecodedImage cdimage <br>
     *
     * @param var:Component source
     * @param var:String folder
     * @param var:String name
     * @param var:CDecodedImage cdimage
     * @param var:int numImages
     * @param var:int nimg
     * @param var:int exportType
     * @param var:boolean askForOverwrite
     * @param var:String reqsuffix
     * @param var:IImagingProxy m_ImagingProxy
     * @param var:boolean writeInfoFile
     * @param var:boolean burnInfoFooter
     * @param var:boolean bSendByEmail
     * @param var:CPatient cpatient
     * @param var:CPerson operator
     * @param var:ImageView paintView
     * @param var:bForceColor
     * @return String
     */
    public static String exportImage(Component source, String folder, String name, CDecodedImage cdimage, int numImages,
            int nimg, int exportType, boolean askForOverwrite, String reqsuffix, IImagingProxy m_ImagingProxy, boolean writeInfoFile,
            boolean burnInfoFooter, boolean bSendByEmail, CPatient cpatient, CPerson operator, ImageView paintView, boolean bForceColor) {
        // Same export with exportAllImages false, so names use the per-image index or no suffix
        // instead of the image ID.
        return exportImage(source, folder, name, cdimage, numImages, nimg, exportType, askForOverwrite, reqsuffix,
                m_ImagingProxy, writeInfoFile, burnInfoFooter, bSendByEmail, false, cpatient, operator, paintView,
                bForceColor);
    }

    /**
     * Exports an image as display image, to the specified location in requested
     * format. The image data must be within a cache of the associated cimage
     * object.
     *
     * @param var:Component source
     * @param var:String folder
     * @param var:String name
     * @param var:CDecodedImage cdimage
     * @param var:int numImages
     * @param var:int nimg
     * @param var:int exportType
     * @param var:boolean askForOverwrite
     * @param var:String reqsuffix
     * @param var:IImagingProxy m_ImagingProxy
     * @param var:boolean writeInfoFile
     * @param var:boolean burnInfoFooter
     * @param var:boolean bSendByEmail
     * @param var:boolean exportAllImages
     * @param var:CPatient cpatient
     * @param var:CPerson operator
     * @param var:ImageView paintView
     * @param var:bForceColor
     * @return String
     */

    public static String exportImage(Component source, String folder, String name, CDecodedImage cdimage, int numImages,
            int nimg, int exportType, boolean askForOverwrite, String reqsuffix, IImagingProxy m_ImagingProxy, boolean writeInfoFile,
            boolean burnInfoFooter, boolean bSendByEmail, boolean exportAllImages, CPatient cpatient, CPerson operator, ImageView paintView,
            boolean bForceColor) {

        // Returns the written image path, or null when the user declines an overwrite, fetching or
        // writing fails, or no image can be found; exportImages stops its whole run on null, while
        // the export-all loop only leaves that image out of its count. exportType 1 copies the
        // original data, exportType 0 renders the painted image in the requested format, and
        // exportType 2 uses the display image without painting.
        ImageInfo info = cdimage.getImageInfo();
        String infoSuffix = ".txt";
        // By default use requested format (exportType zero):
        String fmt = reqsuffix;
        // Use original format if the type is different:
        if (exportType == 1) {
            // For original exports the extension follows the stored format, whatever reqsuffix was
            // passed.
            fmt = info.getImageFormat();
        }
        // Automatically use tif if dicom was requested:
        if ((exportType == 0) && fmt.equalsIgnoreCase("dcm")) {
            // Processed exports that ask for dcm are written as tif here; DICOM output goes
            // through exportDicomImage instead.
            fmt = "tif";
        }
        // Viewer aina tallentaa png:na
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER) && (exportType == 1)) {
            // In viewer mode original exports always get a png extension, which matches the bytes
            // produced from getOrigImage below.
            fmt = "png";
        }
        String suffix = "." + fmt;

        // With name "scan", fmt "png" and image ID 57, export-all gives scan_57.png and
        // scan_57_png.txt; the third of several images gives scan_3.png and scan_3.txt; a single
        // or e-mailed image gives scan.png, even if the user typed "scan.png". E-mailed images get
        // no index because exportImages already gives each one a unique name.
        if (exportAllImages && !bSendByEmail) {
            suffix = "_" + cdimage.getImageID() + suffix;
            infoSuffix = "_" + cdimage.getImageID() + "_" + fmt + infoSuffix;
        } else {
            if ((numImages > 1) && !bSendByEmail) {
                suffix = "_" + nimg + suffix;
                infoSuffix = "_" + nimg + infoSuffix;
            } else {
                // Strip the suffix if the name already ends with it
                if (name.toLowerCase().endsWith(suffix)) {
                    int suffixIndex = name.length() - suffix.length();
                    name = name.substring(0, suffixIndex);
                }
            }
        }

        // Make sure the folder ends with a separator
        folder = folder + (folder.endsWith(File.separator) ? "" : File.separator);

        String path = folder + name + suffix;
        String infofilePath = folder + name + infoSuffix;
        // Export-all uses the multi-choice dialog, which also records the answer in the static
        // field; other exports use a yes/no confirm, where OK_OPTION has the same value as
        // YES_OPTION.
        if (askForOverwrite) {
            File file = new File(path);
            if (file.exists()) {
                if (exportAllImages) {
                    if (!askOverWriteForExportAllImages(source, path)) {
                        return null;
                    }
                } else {
                    int opt = JOptionPane.showConfirmDialog(source,
                            RxText.Q_FILE_EXISTS_OVERWRITE + "\n\n" + path,
                            ResImg.L_2DEXPORT, JOptionPane.YES_NO_OPTION);

                    if (opt != JOptionPane.OK_OPTION) {
                        return null;
                    }
                }
            }
        }

        // Stays false, so info files written by this method are not anonymized.
        boolean anonymize = false;
        if (exportType == 1) {
            // Builds a CImage carrying the stored info and a copy of the attributes, used only as
            // the request object for getOrigImageData.
            CImage cimage = new CImage(info, null);
            cimage.setAttributes(cdimage.getCImage().getAttributes());

            byte[] arrImage;
            try {
                // In viewer mode the original is re-encoded as PNG in memory from the decoded
                // original image, instead of being asked from the server.
                if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
                    RxLogWriter.LOG.debug("ImgExporter:exportImage:viewer original, forcing png format");
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    ImageIO.write(cdimage.getOrigImage(), "png", bos);
                    arrImage = bos.toByteArray();
                    bos.close();
                } else {
                    arrImage = m_ImagingProxy.getOrigImageData(cimage);
                }

            } catch (Throwable e) {
                // Any failure, including runtime errors from the proxy, shows an error dialog and
                // ends the export of this image with null.
                String msg = ResImg.E_GET_IMAGE_FROM_SERVER + "\n" + e;
                RxLogWriter.LOG.info(msg, false);
                JOptionPane.showMessageDialog(source, msg, ResImg.L_2DEXPORT, JOptionPane.ERROR_MESSAGE);
                return null;
            }
            try {
                // The bytes are written unchanged, so the file has exactly the stored encoding of
                // the original.
                FileTools.writeByteArr(path, arrImage, false);
            } catch (Throwable e) {
                String msg = ResImg.E_WRITE_IMAGE_FAILED + "\n" + path + "\n" + e;
                RxLogWriter.LOG.info(msg, true);
                JOptionPane.showMessageDialog(source, msg, ResImg.L_2DEXPORT, JOptionPane.ERROR_MESSAGE);
                return null;
            }
        } else {
            boolean readOnly = true;

            // Replay the annotations for a processed export:
            if (exportType == 0) {

                // Must run before the display image is taken below, so that the replayed
                // annotations are part of what gets rendered.
                CloneBrushListener.replayAnnotations(cdimage);
            }

            // Type 2 keeps this display image as it is; types 0 and others replace it with the
            // image painted through paintView, whose annotation and measurement modes the caller
            // has set, using the colour variant when bForceColor is set.
            BufferedImage image = cdimage.getDisplayImage(true);
            if (exportType != 2) {
                if (bForceColor) {
                    image = ImagePaintTools.getPaintedImageColor(cdimage, paintView);
                } else {
                    image = ImagePaintTools.getPaintedImage(cdimage, paintView);
                }
            }
            // Cropping comes after painting, so overlays are cut to the same region as the pixels.
            if (cdimage.imageCropEnabled()) {
                image = cdimage.getImageCroppedImage(image, false);
            }
            // Falls back from the display or painted image to the thumbnail and then to the
            // decoded image; if all three are null the method returns null without a dialog.
            if (image == null) {
                RxLogWriter.LOG.debug("ImgExporter:exportImage:getDisplayImage returned null");
                RxLogWriter.LOG.debug(
                        "ImgExporter:exportImage:image has thumbnail:" + cdimage.getCImage().hasThumbnail() + ":is thumbnail:"
                        + cdimage.getCImage().isThumbnail());
                image = cdimage.getImageThumbnail();
                if (image == null) {
                    RxLogWriter.LOG.debug("ImgExporter:exportImage:getImageThumbnail returned null");
                    image = cdimage.getImage();
                    if (image == null) {
                        RxLogWriter.LOG.debug("ImgExporter:exportImage:getImage returned null");
                        return null;
                    }
                }
            }

            // The footer is burned after cropping, so its width is compared with the cropped
            // width.
            if (burnInfoFooter && (image != null)) {
                CImage cimage = null;
                cimage = cdimage.getCImage();

                image = burnInfoToImageFooter(image, cimage, cpatient, operator);
            }

            try {
                int nDPIvalue = 0;

                // Convert the calibration (mm per pixel) to DPI
                double dCaliScale = cdimage.getCImage().getCalibScale();
                if (dCaliScale > 0) {
                    // 25.4 mm per inch divided by mm per pixel gives pixels per inch, truncated: a
                    // scale of 0.1 gives 254 DPI and 0.076 gives 334; a scale of zero or below
                    // leaves 0 to be passed to the writer.
                    nDPIvalue = (int) (25.4 / dCaliScale);
                }

                // A writer that returns false is turned into an IOException carrying the format
                // name, so it reaches the same error dialog as any thrown failure.
                if (!writeBufferedImageToFile(image, fmt, path, true, nDPIvalue)) {
                    throw new IOException(fmt);
                }
            } catch (Throwable e) {
                String msg = ResImg.E_WRITE_IMAGE_FAILED + "\n" + path + "\n" + e;
                RxLogWriter.LOG.info(msg, true);
                JOptionPane.showMessageDialog(source, msg, ResImg.L_2DEXPORT, JOptionPane.ERROR_MESSAGE);
                return null;
            }
        }

        // Info file failures are only logged, and the image path is still returned.
        if (writeInfoFile) {
            CImage cimage = cdimage.getCImage();
            ImageInfo origImageInfo = cimage.getImageInfo();

            try {
                ImageInfo infoToWrite = origImageInfo;
                // For non-original exports a copy of the info gets the written format, so the text
                // file describes the file on disk without changing the stored info.
                if (exportType != 1) {
                    infoToWrite = new ImageInfo(origImageInfo);
                    infoToWrite.setImageFormat(fmt);
                }

                // Radiology findings are copied into the CImage before writing, but only when the
                // controller singleton exists.
                RadiologyController ctrl = RadiologyController.getInstance();
                if (ctrl != null) {
                    ctrl.updateFindingsToCImage(cimage, false);
                }
                ExportTools.writeImageInfoFile(cimage, cpatient, operator, infofilePath, infoToWrite, anonymize);
            } catch (Throwable e) {
                RxLogWriter.LOG.error("ImgExporter: exportImage: Error writing infoFile: ", e);
            }
        }
        // Returns only the image path; callers rebuild the info file path themselves.
        return path;

    }

    /**
     * Writes the image object to the specified file with the requested format,
     * allowing compression.
     *
     * @param image
     * @param format
     * @param path
     * @param DPIvalue
     * @return
     * @throws Exception
     */
    private static boolean writeBufferedImageToFile(BufferedImage image, String format, String path,
            int DPIvalue) throws Exception {
        // Passes uncompressed as false, so JPEG goes through ImageIO with its default settings
        // rather than the full-quality IpFile path.
        return writeBufferedImageToFile(image, format, path, false, DPIvalue);
    }

    /**
     * Writes the image object to the specified file with the requested format.
     *
     * @param image
     * @param format
     * @param path
     * @param uncompressed If set, JPEG images are written at full quality.
     * @return
     * @throws Exception
     */
    public static boolean writeBufferedImageToFile(BufferedImage image, String format, String path, boolean uncompressed,
            int nDPIvalue) throws Exception {
        // Full-quality JPEG goes to IpFile with quality 1.0 and the DPI value, and reports true
        // whatever IpFile does, since any failure has to surface as an exception.
        if (uncompressed) {
            if (format.trim().toLowerCase().equals("jpeg") || format.trim().toLowerCase().equals("jpg")) {
                IpFile.writeImage(image, path, 1, 1.0f, false, nDPIvalue);
                return true;
            }
        }

        boolean res = false;
        // TIFF is always written by IpFile with the DPI value; every other format goes through
        // ImageIO, which is not given the DPI value.
        if (format.trim().toLowerCase().equals("tif")) {
            IpFile.writeImage(image, path, 0, 1.0f, false, nDPIvalue);
            res = true;
        } else {
            // Convert to RGB for the BMP writer
            format = format.trim();
            // Redraws into TYPE_INT_RGB because ImageIO's BMP writer will not take images with an
            // alpha channel; fully transparent pixels come out black, the empty value of a new RGB
            // image.
            if (format.toUpperCase().compareTo("BMP") == 0) {
                BufferedImage temp = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g2d = temp.createGraphics();
                g2d.drawImage(image, 0, 0, null);
                g2d.dispose();
                image = temp;
            }
            // ImageIO.write returns false when no writer exists for the format name; the available
            // format names and any writers for this name are then logged, and the false result is
            // returned to the caller.
            res = ImageIO.write(image, format.trim(), new File(path));
            if (!res) {
                RxLogWriter.LOG.debug("ImgExporter:exportImage:failed:unable to find writer for format:" + format);
                RxLogWriter.LOG.debug("ImgExporter:exportImage:available formats:");
                for (String writer : javax.imageio.ImageIO.getWriterFormatNames()) {
                    RxLogWriter.LOG.debug(writer + ",");
                }
                RxLogWriter.LOG.debug(".");
                Iterator<ImageWriter> i = javax.imageio.ImageIO.getImageWritersByFormatName(format);
                while (i.hasNext()) {
                    ImageWriter iw = i.next();
                    RxLogWriter.LOG.debug("ImgExporter:exportImage:available writers:" + iw.getClass().getName());
                }
            }
        }
        return res;
    }

    /**
     * Returns a copy of the given image with a footer showing the patient, the
     * image parameters and the operator.
     *
     * @param origImage
     * @param cimage
     * @param cpatient
     * @param operator
     * @return
     */
    public static BufferedImage burnInfoToImageFooter(BufferedImage origImage, CImage cimage, CPatient cpatient,
            CPerson operator) {
        // Returns a new image that is taller by the footer, with the original copied at the top
        // and three white text lines below it: patient ID and name, image parameters, and
        // operator. The original is not changed. The footer height is 10 + 3 × (line height + 10),
        // so a line height of 38 gives 154 pixels. The width is the larger of the original width
        // and the widest line plus 40.
        final int LINE_SEPARATION = 10;
        final int TEXT_X_OFFSET = 20;

        final int FONTSIZE = 32;

        // The same name order setting is used for both the operator and the patient.
        int nameDispOrder = RxSettings.getGN(RxSettings.KEY_GN_PERSON_NAME_DISPLAY_ORDER, 0);
        String operatorName = "";
        if (operator != null) {
            operatorName = operator.getName(nameDispOrder);
        }

        int pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
        // cpatient must not be null here, since its ID and name are read without a check.
        String patientId = cpatient.getDispID(pidUsage);
        String line1 = patientId + " : " + cpatient.getName(nameDispOrder);
        String line2 = cimage.getImageParamString();
        String line3 = operatorName;
        String[] lines = {line1, line2, line3};

        // "ffont" is not a standard family name, so Java falls back to its default font; measuring
        // and drawing use the same Font object, so both agree.
        Font footerFont = new Font("ffont", Font.PLAIN, FONTSIZE);
        // The original image's graphics are used only to measure text, and are disposed once the
        // sizes are known.
        Graphics g = origImage.getGraphics();
        FontMetrics fm = g.getFontMetrics(footerFont);
        int defLineHeight = fm.getHeight();

        int footerHeight = LINE_SEPARATION;
        int maxWidth = -1;
        for (int i = 0; i < lines.length; i++) {
            Rectangle2D r2d = fm.getStringBounds(lines[i], g);
            footerHeight += (defLineHeight + LINE_SEPARATION);
            int lineWidth = (int) r2d.getWidth();
            if (lineWidth > maxWidth) {
                maxWidth = lineWidth;
            }
        }
        maxWidth += TEXT_X_OFFSET * 2;
        g.dispose();

        int origWidth = origImage.getWidth();
        int origHeight = origImage.getHeight();

        // TYPE_CUSTOM cannot be passed to the BufferedImage constructor, so such images are
        // rebuilt as TYPE_INT_RGB.
        int origType = origImage.getType();
        if (origType == BufferedImage.TYPE_CUSTOM) {
            origType = BufferedImage.TYPE_INT_RGB;
        }

        // Don't shrink image width:
        int newWidth = origWidth;
        if (newWidth < maxWidth) {
            newWidth = maxWidth;
        }

        // With an original of 1000 pixels and a footer of 154, the new image is 1154 pixels high.
        int newHeight = origHeight + footerHeight;
        BufferedImage newImage = new BufferedImage(newWidth, newHeight, origType);
        Graphics2D g2d = newImage.createGraphics();

        // First clear the entire area:
        g2d.setColor(Color.BLACK);
        // The CLEAR composite zeroes the pixels, which means fully transparent for alpha types and
        // black for RGB types; this becomes the footer background and the strip beside a narrower
        // original.
        g2d.setComposite(
                AlphaComposite.getInstance(AlphaComposite.CLEAR, (float) 0.0));
        g2d.fill(new Rectangle2D.Float(0, 0, newWidth - 1, newHeight - 1));

        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Set the color:
        g2d.setColor(Color.WHITE);

        // First draw original image into the new base image. This should not use
        // alpha, but a plain copy operation to overwrite the "transparent"
        // content which is created when the buffer is created, with the
        // actual image...
        Composite c = AlphaComposite.getInstance(AlphaComposite.SRC, (float) 1.0);
        // SRC copies the original's pixels, alpha included, instead of blending them over the
        // cleared area.
        g2d.setComposite(c);
        g2d.drawImage(origImage, 0, 0, null);

        // Now select the font for writing:
        g2d.setFont(footerFont);
        FontMetrics fontMet = g2d.getFontMetrics();
        int ascent = fontMet.getAscent();

        for (int i = 0; i < lines.length; i++) {
            // Baselines step down by line height plus 10 from the bottom of the original: with
            // height 1000, ascent 30 and line height 38, the lines sit at 1040, 1088 and 1136.
            int posY = origHeight + LINE_SEPARATION + ascent + i * (defLineHeight + LINE_SEPARATION);
            g2d.drawString(lines[i], TEXT_X_OFFSET, posY);
        }

        return newImage;
    }

    public static void exportDicomImages(Component source, CPatient patient, CUser auser, IRxApplication app,
            MainImageFrame mainImgFrame) {
        // Same DICOM export with smiledesign false.
        exportDicomImages(source, patient, auser, app, mainImgFrame, false);
    }

    /**
     * Export dicom images<br>
     *
     * @param mainImgFrame
     */
    public static void exportDicomImages(Component source, CPatient patient, CUser auser, IRxApplication app,
            MainImageFrame mainImgFrame, boolean smiledesign) {

        // At least one open image is required; otherwise a warning is shown and the method returns
        // without saving the dialog settings.
        if (mainImgFrame.getImageCount() == 0) {
            JOptionPane.showMessageDialog(source, ResImg.T_OPEN_IMAGE_FOR_EXPORT,
                    ResImg.L_2DEXPORT, JOptionPane.WARNING_MESSAGE);
            return;
        }

        Frame frameOwner = app.getMainFrame();
        IResourceProxy resourceProxy = app.getResourceProxy();
        IBaseProxy baseProxy = app.getBaseProxy();
        IImagingProxy imgProxy = app.getImagingProxy();
        IDentalRecordServices dentalRecordServices = app.getServiceProvider(IDentalRecordServices.class);

        Device clientWorkstation = app.getClientWorkstation();
        LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
        // openImages is passed to getViewedImages and is cleared when the export finishes.
        LinkedList<CDecodedImage> images = mainImgFrame.getViewedImages(openImages);

        ExportDlg exportDlg = new ExportDlg(frameOwner, source,
                patient, images.size(), true, false, smiledesign);
        exportDlg.setVisible(true);

        // On cancel everything below is skipped except the settings update at the end.
        if (exportDlg.getReturnValue() == JOptionPane.OK_OPTION) {
            final boolean exportToISO = exportDlg.isExportToISOSelected();
            final boolean writeToCD = exportDlg.isBurnToCDSelected();
            final int burningSpeed = exportDlg.getBurningSpeed();
            final boolean exportWithViewer = exportDlg.isExportWithViewerSelected();
            final int viewerType = exportDlg.getViewerExportPlatform();
            final boolean autoLaunchViewer = exportDlg.isAutoLaunchSelected();

            String exportLanguage = exportDlg.getSelectedLanguage();

            // Final export folder
            String baseFolder = "";
            File fViewerFolder;
            // ISO and CD exports are first staged in a "viewer" folder under the temp directory,
            // which is emptied first; the ISO file itself goes to the dialog folder later.
            if (exportToISO || writeToCD) {
                baseFolder = FileTools.getTempDir() + "viewer";
                fViewerFolder = new File(baseFolder);
                // Is there stuff from the last export? Clear it!
                if (fViewerFolder.exists()) {
                    FileTools.deleteAllFiles(fViewerFolder);
                }
            } else {
                baseFolder = exportDlg.getFolder();
                fViewerFolder = new File(baseFolder);
            }
            String fileName = exportDlg.getFileName();

            String imgFolder;
            if (exportWithViewer) {
                imgFolder = baseFolder + FileTools.getFileSeparator()
                        + ExportTools.VIEWER_EXPORT_IMAGE_FOLDER + FileTools.getFileSeparator()
                        + fileName + FileTools.getFileSeparator();
            } else {
                imgFolder = baseFolder;
            }
            fViewerFolder = new File(imgFolder);
            fViewerFolder.mkdirs();

            int exportType = exportDlg.getExportType();

            boolean useProcImage = false;
            boolean anonymizeDICOMFile = exportDlg.isAnonymizeDICOMSelected();
            // ISO and CD exports always get info files, whatever the checkbox says.
            boolean writeInfoFile = exportDlg.isWriteInfoFileSelected()
                    || exportToISO || writeToCD;
            boolean regenerateDICOMHeaders = exportDlg.isRegenerateDICOMHeadersSelected();
            // Only exportType 0 exports the processed image with annotations drawn; other types
            // let exportDicomImage copy the stored DICOM where it can.
            if (exportType == 0) {
                useProcImage = true;
            }
            int n = 1; // Image counter
            int numImages = images.size();

            // Create and initialize progress monitor:
            ProgressMonitor progressMonitor = null;
            // Multiplied by 10 so that we can use part of it for the viewer
            int STEP_SIZE = 10;
            // Each image takes 10 units and a viewer export reserves 50 more, so 4 images with a
            // viewer give a maximum of 90; without a viewer a monitor is made only for more than
            // one image.
            int progressMax = STEP_SIZE * numImages;
            if ((numImages > 1) || exportWithViewer) {
                if (exportWithViewer) {
                    // Add for burn etc:
                    progressMax += 50;
                }
                progressMonitor = new ProgressMonitor(exportDlg,
                        ResImg.T_EXPORT_IMAGES, ResImg.T_PLEASE_WAIT, 0, progressMax);
                progressMonitor.setMillisToDecideToPopup(0);
                progressMonitor.setMillisToPopup(0);
                progressMonitor.setProgress(0);
            }

            for (CDecodedImage cdimage : images) {
                // Look up the operator for the image
                ImageInfo info = cdimage.getImageInfo();
                CPerson operator = ExportTools.getOperatorForImage(resourceProxy, info);

                // false means the user declined an overwrite or writing failed; the remaining
                // images, the packaging and the settings update are all skipped, and files already
                // written stay.
                if (exportDicomImage(source, cdimage, imgFolder, fileName, useProcImage,
                        numImages, n, regenerateDICOMHeaders,
                        anonymizeDICOMFile, false, writeInfoFile, patient, operator, clientWorkstation, imgProxy)) {
                    // Adds a case history note for each image that was exported.
                    if (dentalRecordServices != null) {
                        dentalRecordServices.insertImageExportedCaseHistoryNote(cdimage.getCImage(), auser);
                    }
                    if (progressMonitor != null) {
                        progressMonitor.setProgress(n * STEP_SIZE);
                    }
                    n++;
                } else {
                    // Abandoning:
                    if (progressMonitor != null) {
                        progressMonitor.close();
                    }
                    return;
                }
            }

            // Export to an ISO image or burn to CD
            if (exportToISO || writeToCD) {
                // Adds ".iso" unless it is already there in any case, so "case1" becomes
                // "case1.iso" and "CASE1.ISO" stays as it is.
                final String suffix = ".iso";

                // Make sure the ISO file name has its suffix
                if (!fileName.toLowerCase().endsWith(suffix)) {
                    fileName += suffix;
                }

                final String destFolder = exportDlg.getFolder();
                File fDest = new File(destFolder);
                fDest.mkdirs();
                final String isoFilename = destFolder + FileTools.getFileSeparator() + fileName;

                final String fFolder = baseFolder;
                final ProgressMonitor fMonitor = progressMonitor;
                final int startCount = n;
                final int stopCount = progressMax;

                // Packaging runs on its own thread and takes over the monitor, so this method goes
                // on to save the settings while packaging may still be running.
                Thread t = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        if (exportToISO) {
                            ExportTools.exportWithViewerToISO(source, isoFilename, fFolder, app,
                                    fMonitor, startCount, stopCount, exportWithViewer, viewerType,
                                    autoLaunchViewer, exportLanguage);
                        } else if (writeToCD) {
                            ExportTools.exportWithViewerAndBurn(source, fFolder, app,
                                    fMonitor, startCount, stopCount, exportWithViewer,
                                    viewerType, autoLaunchViewer, exportLanguage, burningSpeed);
                        }
                    }
                });
                t.start();
            } else if (exportWithViewer) {
                final String fFolder = baseFolder;
                final ProgressMonitor fMonitor = progressMonitor;
                final int startCount = n;
                final int stopCount = progressMax;

                Thread t = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        ExportTools.exportWithViewer(source, fFolder, app,
                                fMonitor, startCount, stopCount,
                                viewerType, autoLaunchViewer, exportLanguage);
                    }
                });
                t.start();
            }

            // Clearing the list drops the references that getViewedImages put in it.
            openImages.clear();
            openImages = null;
        }

        // Runs after a completed export and after a cancel alike.
        updateExportSettings(source, clientWorkstation, exportDlg, baseProxy);
    }

    public static void exportDicomImage(Component source, CPatient patient, CLocalSettings clocalSettings,
            CUser auser, IRxApplication app,
            CDecodedImage cdimage, String folder, String fileName, boolean useProcImage,
            boolean anonymizeDICOMFile, boolean anonymizeNameOnly) {

        // Exports one image as DICOM without a dialog: headers are always regenerated, no info
        // file is written, and the counter is 1 of 1, so no index suffix is added. The result only
        // decides whether a case history note is added.
        IResourceProxy resourceProxy = app.getResourceProxy();
        IImagingProxy imgProxy = app.getImagingProxy();
        IDentalRecordServices dentalRecordServices = app.getServiceProvider(IDentalRecordServices.class);

        Device clientWorkstation = app.getClientWorkstation();
        boolean writeInfoFile = false;
        boolean regenerateDICOMHeaders = true;

        int n = 1; // Image counter
        int numImages = 1;

        // Look up the operator for the image
        ImageInfo info = cdimage.getImageInfo();
        CPerson operator = ExportTools.getOperatorForImage(resourceProxy, info);

        String imgFolder = folder;

        if (exportDicomImage(source, cdimage, imgFolder, fileName, useProcImage,
                numImages, n, regenerateDICOMHeaders,
                anonymizeDICOMFile, anonymizeNameOnly, writeInfoFile, patient, operator, clientWorkstation, imgProxy)) {
            if (dentalRecordServices != null) {
                dentalRecordServices.insertImageExportedCaseHistoryNote(cdimage.getCImage(), auser);
            }
        }
    }

    /**
     * Exports a single image as DICOM, optionally writing an info file.
     */
    private static boolean exportDicomImage(
            Component source,
            CDecodedImage cdimage, String folder, String name,
            boolean useProcessedImage, int numImages, int nimg, boolean regenerateDICOMHeaders,
            boolean anonymizeDICOMFile, boolean anonymizeNameOnly, boolean writeInfoFile, CPatient patient, CPerson operator,
            Device clientWorkstation,
            IImagingProxy imagingProxy) {

        // Returns true when the DICOM file was written; a failure of the info file is only logged
        // and does not change the result. Name "scan", image 2 of 3 gives scan_2.DCM and
        // scan_2.txt; a single image named "scan.dcm" keeps that name, because the suffix is
        // dropped, and its info file becomes scan.dcm.txt.
        String format = "DCM";
        String suffix = ".DCM";
        String infoSuffix = ".txt";

        // Always true, so an existing file always triggers the yes/no prompt.
        boolean askForOverwrite = true;

        // Draw the annotations:
        boolean drawAnnotations = false;

        File file = null;

        // Update name:
        if (numImages > 1) {
            suffix = "_" + nimg + suffix;
            infoSuffix = "_" + nimg + infoSuffix;
        } else {
            // Don't add the suffix again if the name already ends with it
            if (name.toLowerCase().endsWith(suffix.toLowerCase())) {
                suffix = "";
            }
        }

        String path = folder + FileTools.getFileSeparator() + name + suffix;
        String infofilePath = folder + FileTools.getFileSeparator() + name + infoSuffix;

        // Check if it can and must be overwritten:
        if (askForOverwrite) {
            file = new File(path);
            if (file.exists()) {
                int opt = JOptionPane.showConfirmDialog(source, RxText.Q_FILE_EXISTS_OVERWRITE
                        + "\n\n" + path, ResImg.L_2DEXPORT, JOptionPane.YES_NO_OPTION);
                if (opt != JOptionPane.OK_OPTION) {
                    return false;
                }
            }
        }

        // A processed image gets its annotations drawn; otherwise an original
        // DICOM image can be copied as is
        if (useProcessedImage) {
            // A processed export always goes through DcmImage.saveImage with annotations drawn.
            drawAnnotations = true;
        } else {
            // The stored file is copied byte for byte only when the image is not processed, its
            // stored format is DCM in any case, and headers are not to be regenerated; a null
            // anywhere along the info chain falls through to saveImage.
            if (cdimage != null && cdimage.getCImage() != null && cdimage.getCImage().getImageInfo() != null
                    && cdimage.getCImage().getImageInfo().getImageFormat() != null && cdimage.getCImage().getImageInfo().getImageFormat().equalsIgnoreCase("DCM")
                    && !regenerateDICOMHeaders) {
                // Create dummy object for image retrieval:
                CImage cimage = new CImage(cdimage.getCImage().getImageInfo(), null);
                // This CImage is only a request object for getOrigImageData, built from the stored
                // info and a copy of the attributes.
                cimage.setAttributes(cdimage.getCImage().getAttributes());

                // Fetch the original image data from the server
                byte[] arrImage;
                try {
                    arrImage = imagingProxy.getOrigImageData(cimage);
                } catch (Throwable e) {
                    // Server and write failures show an error dialog, while saveImage failures
                    // below are only logged.
                    String msg = ResImg.E_GET_IMAGE_FROM_SERVER + "\n" + e;
                    RxLogWriter.LOG.info(msg, false);
                    JOptionPane.showMessageDialog(source, msg, ResImg.L_2DEXPORT, JOptionPane.ERROR_MESSAGE);
                    return false;
                }

                try {
                    FileTools.writeByteArr(path, arrImage, false);
                } catch (Throwable e) {
                    String msg = ResImg.E_WRITE_IMAGE_FAILED + "\n" + path + "\n" + e;
                    RxLogWriter.LOG.info(msg, true);
                    JOptionPane.showMessageDialog(source, msg, ResImg.L_2DEXPORT, JOptionPane.ERROR_MESSAGE);
                    return false;
                }

                if (writeInfoFile) {
                    // The info file records the format "DCM" for the copied file.
                    writeInfoFile(cdimage, format, patient, operator, infofilePath, anonymizeDICOMFile, anonymizeNameOnly);

                }
                return true;
            }
        }
        try {
            // clientWorkstation must not be null; its device ID selects the AE title written into
            // the new DICOM data.
            String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(clientWorkstation.getDeviceID());

            CStudy study = null;
            boolean sendVOI_LUT = false;
            String[] forcedSOPClasses = null;
            String[] forcedModalities = null;
            // useProcessedImage and drawAnnotations decide which pixels are encoded, and the two
            // anonymize flags are passed through unchanged.
            DcmImage.saveImage(clientAeTitle, patient, cdimage, useProcessedImage, false,
                    study,
                    path, null, false, drawAnnotations, anonymizeDICOMFile, 1,
                    anonymizeNameOnly,
                    sendVOI_LUT, forcedSOPClasses, forcedModalities, null, 0, imagingProxy);
        } catch (DicomException de) {
            // All three catch blocks log the error and return false without telling the user,
            // which stops a multi-image loop in exportDicomImages.
            RxLogWriter.LOG.error("ImgExporter:exportDicomImage - ", de);
            RxLogWriter.LOG.catching(de);
            return false;
        } catch (IOException ioe) {
            RxLogWriter.LOG.error("ImgExporter:exportDicomImage - ", ioe);
            RxLogWriter.LOG.catching(ioe);
            return false;
        } catch (Exception e) {
            RxLogWriter.LOG.error("ImgExporter:exportDicomImage - ", e);
            RxLogWriter.LOG.catching(e);
            return false;
        }
        // Written only after saveImage succeeded, so a failed DICOM write never leaves an info
        // file alone.
        if (writeInfoFile) {
            writeInfoFile(cdimage, format, patient, operator, infofilePath, anonymizeDICOMFile, anonymizeNameOnly);
        }
        return true;
    }

    /**
     * Write info file
     */
    public static void writeInfoFile(CDecodedImage cdimage, String format, CPatient cpatient, CPerson operator,
            String infofilePath, boolean anonymize, boolean anonymizeNameOnly) {
        // Uses no enhanced CT flag, no alternative path list and no case description.
        writeInfoFile(cdimage, format, cpatient, operator, infofilePath, anonymize, anonymizeNameOnly, false, null, null);
    }

    /**
     * Write info file with an optional explicit case description text
     */
    public static void writeInfoFile(CDecodedImage cdimage, String format, CPatient cpatient, CPerson operator,
            String infofilePath, boolean anonymize, boolean anonymizeNameOnly, String caseDescription) {
        // Same as the shorter form, but with a case description added to the file.
        writeInfoFile(cdimage, format, cpatient, operator, infofilePath, anonymize, anonymizeNameOnly, false, null, caseDescription);
    }

    /**
     * Write info file with an optional list of alternative image paths
     */
    public static void writeInfoFile(CDecodedImage cdimage, String format, CPatient cpatient, CPerson operator,
            String infofilePath, boolean anonymize, boolean anonymizeNameOnly, boolean enhancedCT,
            LinkedList<String> alternativeImagePathList, String caseDescription) {
        // Works on a copy of the image info carrying the given format, so the stored info is not
        // changed, and pushes radiology findings into the CImage first when the controller exists;
        // any Throwable is only logged, so callers cannot tell a failed write.
        try {
            CImage cimage = cdimage.getCImage();
            ImageInfo infoToWrite = new ImageInfo(cimage.getImageInfo());
            infoToWrite.setImageFormat(format);

            // Add the radiology findings to cimage
            RadiologyController ctrl = RadiologyController.getInstance();
            if (ctrl != null) {
                ctrl.updateFindingsToCImage(cimage, false);
            }

            ExportTools.writeImageInfoFile(cimage, cpatient, operator, infofilePath, infoToWrite, anonymize, anonymizeNameOnly, enhancedCT, alternativeImagePathList, caseDescription);
        } catch (Throwable e) {
            RxLogWriter.LOG.error("ImgExporter: writeInfoFile: Error writing infoFile: ", e);
        }
    }

    /**
     * Exports the given images
     *
     * @param source, the component which called this
     * @param auser
     * @param m_CPatient, fallback when no patient is found for an image
     * @param app
     * @param images, the images to export
     */
    public static void exportImages(
            Component source, CUser auser, CPatient m_CPatient,
            IRxApplication app, LinkedList<CDecodedImage> images, boolean showAnnotations, boolean showMeasurements) {
        // Exports the given list with no e-mail, no frame and no STL splitter; without a frame,
        // whole-view export and implant drawing are off.
        exportImages(source, auser, m_CPatient, app, false, null, images, null, false, showAnnotations, showMeasurements);
    }

    /**
     *
     * @param source
     * @param auser
     * @param m_CPatient
     * @param app
     * @param bSendEmail, whether the files should be emailed after export
     * @param mainImgFrame
     * @param stlSplitter, splitter for mapping the implants to the image
     */
    public static void exportImages(Component source, CUser auser, CPatient m_CPatient, IRxApplication app,
            boolean bSendEmail, MainImageFrame mainImgFrame, STLSplitter stlSplitter, boolean showAnnotations, boolean showMeasurements) {
        // Takes the images from the frame, with no alternative list, and not in smile design mode.
        exportImages(source, auser, m_CPatient, app, bSendEmail, mainImgFrame, null, stlSplitter, false, showAnnotations, showMeasurements);
    }

    /**
     *
     * @param source
     * @param auser
     * @param m_CPatient
     * @param app
     * @param bSendEmail, whether the files should be emailed after export
     * @param mainImgFrame
     * @param alternativeImages, images used when no frame is given
     * @param stlSplitter, splitter for mapping the implants to the image
     */
    public static void exportImages(Component source, CUser auser, CPatient m_CPatient, IRxApplication app,
            boolean bSendEmail, MainImageFrame mainImgFrame, LinkedList<CDecodedImage> alternativeImages, STLSplitter stlSplitter, boolean smiledesign, boolean showAnnotations, boolean showMeasurements) {

        // Shows the export dialog and then runs one of three flows: smile design output, a
        // whole-view image, or a per-image export followed by e-mail, ISO or CD packaging, or
        // viewer packaging. Any null result from exportImage ends the whole run at once.
        IImagingProxy m_ImagingProxy = app.getImagingProxy();
        Frame frame = app.getMainFrame();
        IDentalRecordServices dentalRecordServices = app.getServiceProvider(IDentalRecordServices.class);
        Device clientWorkstation = app.getClientWorkstation();
        CEmail sendMail = null;
        // For e-mail the native library is loaded before the dialog, so a load failure shows an
        // error and returns before anything is asked or written.
        if (bSendEmail == true) {
            try {
                String server = "";
                sendMail = new CEmail(server);
                sendMail.loadLibrary();
            } catch (Exception ex) {
                RxLogWriter.LOG.error(ex);
                String msg = "Failed to load PmMail.dll/PmMail_64.dll via CEmail";
                RxLogWriter.LOG.info(msg, false);
                String title = "Email";
                int fmessageType = JOptionPane.ERROR_MESSAGE;
                JOptionPane.showMessageDialog(frame, msg, title, JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        LinkedList<CDecodedImage> imagesToExport = null;
        LinkedList<CDecodedImage> openImages = new LinkedList<>();

        // A frame, when given, supplies the viewed images; a null list becomes an empty one, so
        // the dialog is always given a count.
        if (mainImgFrame != null) {
            imagesToExport = mainImgFrame.getViewedImages(openImages);
        } else {
            imagesToExport = alternativeImages;
        }
        if (imagesToExport == null) {
            imagesToExport = new LinkedList<>();
        }

        // Use frame to determine also whether or not to enable view export:
        boolean disableViewExport = (mainImgFrame == null);

        ExportDlg exportDlg = null;
        // Smile design mode takes priority over e-mail when choosing the dialog constructor.
        if (smiledesign == true) {
            exportDlg = new ExportDlg(frame, source, m_CPatient, imagesToExport.size(),
                    false, bSendEmail, true);
        } else if (bSendEmail) {
            exportDlg = new ExportDlg(frame, source, m_CPatient,
                    bSendEmail, imagesToExport.size());
        } else {
            exportDlg = new ExportDlg(frame, source, disableViewExport,
                    imagesToExport.size(), m_CPatient);
        }

        exportDlg.setVisible(true);

        IResourceProxy resourceProxy = app.getResourceProxy();
        IBaseProxy baseProxy = app.getBaseProxy();
        // A cancelled dialog still saves its settings before returning.
        if (exportDlg.getReturnValue() != JOptionPane.OK_OPTION) {
            updateExportSettings(source, clientWorkstation, exportDlg, baseProxy);
            return;
        }

        // Smile design project export
        if (exportDlg.getExportType() == 5) {
            RxLogWriter.LOG.debug("Export as smile design project");
            String filepath = exportDlg.getFolder() + File.separator + exportDlg.getFileName();
            ISmileDesignServices smileDesignServices = app.getServiceProvider(ISmileDesignServices.class);
            smileDesignServices.exportAsSmileDesignProject(filepath);
            return;
        }

        // Smile design STL export
        if (exportDlg.getExportType() == 6) {
            RxLogWriter.LOG.debug("Export as smile design STL");
            String filepath = exportDlg.getFolder() + File.separator + exportDlg.getFileName();
            ISmileDesignServices smileDesignServices = app.getServiceProvider(ISmileDesignServices.class);
            smileDesignServices.exportSTL(filepath);
            return;
        }

        final boolean exportToISO = exportDlg.isExportToISOSelected();
        final boolean writeToCD = exportDlg.isBurnToCDSelected();
        final boolean exportISOorCD = exportToISO || writeToCD;
        final int burningSpeed = exportDlg.getBurningSpeed();

        final boolean exportWithViewer = exportDlg.isExportWithViewerSelected();
        final int viewerType = exportDlg.getViewerExportPlatform();
        final boolean autoLaunchViewer = exportDlg.isAutoLaunchSelected();

        // The viewer language setting
        String exportLanguage = exportDlg.getSelectedLanguage();

        String baseFolder = "";
        // ISO and CD exports are staged in a "viewer" folder under the temp directory, which is
        // emptied first.
        if (exportISOorCD) {
            baseFolder = FileTools.getTempDir() + "viewer";
            File fViewerFolder = new File(baseFolder);
            // Is there stuff from the last export? Clear it!
            if (fViewerFolder.exists()) {
                FileTools.deleteAllFiles(fViewerFolder);
            }
        } else {
            baseFolder = exportDlg.getFolder();
        }

        String fileName = exportDlg.getFileName();

        // Final export folder
        String imgFolder;
        if (exportWithViewer) {
            imgFolder = baseFolder + FileTools.getFileSeparator()
                    + ExportTools.VIEWER_EXPORT_IMAGE_FOLDER + FileTools.getFileSeparator()
                    + fileName + FileTools.getFileSeparator();
        } else {
            imgFolder = baseFolder;
        }
        File fViewerFolder = new File(imgFolder);
        fViewerFolder.mkdirs();

        // A viewer export always writes info files here, whatever the checkbox says.
        boolean writeInfoFile = exportDlg.isWriteInfoFileSelected()
                || exportWithViewer;
        boolean burnFooter = exportDlg.isBurnFooterSelected();
        int exportType = exportDlg.getExportType();
        boolean askForOverwrite = true;

        // Export the whole view as a single image
        if (exportType == 2 && mainImgFrame != null) {
            BufferedImage viewImage = mainImgFrame.getFrameAsSingleImage();
            int patientId = 0;
            int imagetype = 4;
            int imageSubtype = 0;
            if (imagesToExport != null && imagesToExport.size() > 0) {
                int type = 0;
                for (int i = 0; i < imagesToExport.size(); i++) {
                    CDecodedImage cdi = imagesToExport.get(i);
                    if (cdi != null) {
                        ImageInfo info = cdi.getImageInfo();
                        patientId = info.getPatientID();
                        if (i == 0) {
                            type = info.getImageType();
                            imagetype = type;
                            imageSubtype = info.getImageSubType();
                        } else {
                            if (type != info.getImageType()) {
                                imagetype = 4;
                                imageSubtype = 0;
                                break;
                            }
                        }
                    }
                }
            }
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setPatientID(patientId);
            imageInfo.setImageType(imagetype);
            imageInfo.setImageSubType(imageSubtype);
            if (auser != null) {
                imageInfo.setOperatorID(auser.getPersonID());
            }
            String format = exportDlg.getFormat();
            // Use the "jpg" extension for JPEG
            if (format.toLowerCase().startsWith("jpe")) {
                format = "jpg";
            }
            imageInfo.setImageFormat(format);
            imageInfo.setImageDate(RxTimeTools.getDateInt());
            imageInfo.setImageTime(RxTimeTools.getTimeInt());
            CImage cimage = new CImage(imageInfo, null);
            CDecodedImage cdimage = new CDecodedImage(cimage);
            cdimage.setImage(viewImage);
            imagesToExport = new LinkedList<>();
            imagesToExport.add(cdimage);
        }

        int n = 1; // Image counter
        int numImages = imagesToExport.size();
        String infoSuffix = ".txt";

        // With info files each image takes two slots, image then info file, so 3 images need 6
        // entries.
        int numFiles;
        String[] strFileNames;
        if (writeInfoFile) {
            numFiles = numImages * 2;
            strFileNames = new String[numImages * 2];
        } else {
            numFiles = numImages;
            strFileNames = new String[numImages];
        }

        int nEmailImag = 0;
        for (CDecodedImage cdimage : imagesToExport) {
            // Choose the output format:
            String format = cdimage.getImageInfo().getImageFormat();
            // Only processed exports use the dialog format; other types keep the stored format,
            // and exportImage sets the format again for type 1.
            if (exportType == 0) {
                format = exportDlg.getFormat();
                // Use the "jpg" extension for JPEG
                if (format.toLowerCase().startsWith("jpe")) {
                    format = "jpg";
                }
            }

            // Get current info
            ImageInfo info = cdimage.getImageInfo();
            // The patient is looked up per image and falls back to the caller's patient when none
            // is found.
            CPatient cpatient = ExportTools.getCPatientForImage(resourceProxy, info);
            CPerson operator = ExportTools.getOperatorForImage(resourceProxy, info);

            // Fall back to the given patient:
            if (cpatient == null) {
                cpatient = m_CPatient;
            }

            // Email compatible name
            if (bSendEmail) {
                // E-mailed files go to the JVM temp directory with its last character cut off,
                // since exportImage adds the separator back, and are named "<patient ID>_<image
                // ID>", such as 12_57, unless the name-based export setting is above 0 and a
                // patient is given.
                baseFolder = System.getProperty("java.io.tmpdir"); //Get OS temp directory
                int nLen = baseFolder.length();
                imgFolder = baseFolder.substring(0, nLen - 1);
                fileName = Integer.toString(info.getPatientID()) + "_"
                        + Integer.toString(info.getImageID());
                if ((m_CPatient != null)
                        && (RxSettings.getGN(RxSettings.KEY_GN_PATIENT_EXPORT_USING_NAME, 0) > 0)) {
                    fileName = ExportTools.getExportFilenameFromPatientName(m_CPatient, info, fileName);
                }
            }
            //end email compatible name

            // Create an image view to act as paint container:
            CImage cimage = cdimage.getCImage();
            // Implants are drawn only when a frame is given; deleted implants are left out, and
            // stlSplitter must be non-null when any implant has a source file.
            LinkedList<CImplant> implants = cimage.getImplants();

            ImageView paintView = new ImageView(cdimage);
            paintView.setShowAnnotationsMode(showAnnotations);
            paintView.setShowMeasurementsMode(showMeasurements);
            paintView.setIsPrinting(true);
            if (mainImgFrame != null) {
                if (implants != null && implants.size() > 0) {
                    Vector<ImplantShape2D> implantShapes = new Vector<>();
                    double pixelSize = cimage.getCalibScale();
                    if (implants != null) {
                        for (CImplant imp : implants) {
                            if (!imp.isDeleted()) {
                                ImplantShape2D implant = new ImplantShape2D(imp, pixelSize);
                                String stlSource = imp.getImplant().getSourceFile();
                                if (stlSource != null) {
                                    implant.setVoxelBytes(stlSplitter.getVoxelBytes("geometries/implants/", stlSource));
                                }
                                implantShapes.add(implant);
                            }
                        }
                    }
                    paintView.updateImplants(implantShapes);
                }
            }

            // n++ passes the current counter and then increments it, so after the call n is one
            // more than this image's 1-based index.
            String path = exportImage(source, imgFolder, fileName, cdimage,
                    numImages, n++, exportType, askForOverwrite, format, m_ImagingProxy,
                    writeInfoFile, burnFooter, bSendEmail, cpatient, operator, paintView, false);
            // A null path ends the whole run, so no mail is sent, no packaging starts and no
            // settings are saved.
            if (path == null) {
                return;
            }
            if (path != null) {
                if (dentalRecordServices != null) {
                    dentalRecordServices.insertImageExportedCaseHistoryNote(cdimage.getCImage(), auser);
                }
                // E-mailed files are stored in order by nEmailImag, with the info path built as
                // exportImage builds it when no index suffix is used.
                if (bSendEmail) {
                    if (writeInfoFile) {
                        strFileNames[nEmailImag * 2] = path;
                        String infofilePath = imgFolder + FileTools.getFileSeparator()
                                + fileName + infoSuffix;
                        strFileNames[nEmailImag * 2 + 1] = infofilePath;
                    } else {
                        strFileNames[nEmailImag] = path;
                    }
                    nEmailImag++;
                } else {
                    if (writeInfoFile) {
                        try {
                            // Since n has already moved on, n - 2 is the 0-based index: after the
                            // second image n is 3, so slots 2 and 3 are filled and the info name
                            // ends in "_2.txt".
                            strFileNames[(n - 2) * 2] = path;
                            String infofilePath = imgFolder + FileTools.getFileSeparator()
                                    + fileName + "_" + Integer.toString(n - 1) + infoSuffix;
                            strFileNames[(n - 2) * 2 + 1] = infofilePath;
                        } catch (Exception ex) {
                            RxLogWriter.LOG.debug("ExportImages: Out of index!");
                        }
                    } else {
                        try {
                            strFileNames[n - 2] = path;
                        } catch (Exception ex) {
                            RxLogWriter.LOG.debug("ExportImages: Out of index!");
                        }
                    }
                }
            }
        }

        // Read once here; the ISO file is written into this folder, not into the staging folder.
        final String destFolder = exportDlg.getFolder();

        // Send by email
        if (bSendEmail) {
            // The mail thread receives the whole file array and its full slot count; the local
            // setting read here decides whether the external jar is used.
            final CEmail sendMailTemp = sendMail;
            final int numFilesTemp = numFiles;
            final int useMailJar = CLocalSettings.getIntVal(3111);
            Thread mailThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    onSendEmailThread(source, sendMailTemp, strFileNames, numFilesTemp, useMailJar);
                }
            });
            mailThread.start();

        } else {
            // Export to an ISO image or burn to CD
            if (exportISOorCD) {
                final String suffix = ".iso";

                // Make sure the ISO file name has its suffix
                if (!fileName.toLowerCase().endsWith(suffix)) {
                    fileName += suffix;
                }
                final File fDest = new File(destFolder);
                fDest.mkdirs();
                final String isoFilename = destFolder + FileTools.getFileSeparator() + fileName;

                final String fFolder = baseFolder;
                // This monitor is created only after all images are written and runs from 0 to
                // 100, starting at 1; packaging gets the range 1 to 100, while viewer-only
                // packaging below starts at 20.
                final ProgressMonitor progressMonitor = new ProgressMonitor(
                        exportDlg, ResImg.L_2DEXPORT, ResImg.T_PLEASE_WAIT, 0, 100);
                progressMonitor.setMillisToDecideToPopup(0);
                progressMonitor.setMillisToPopup(0);
                progressMonitor.setProgress(1);

                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (exportToISO) {
                            ExportTools.exportWithViewerToISO(source, isoFilename, fFolder, app,
                                    progressMonitor, 1, 100, exportWithViewer, viewerType,
                                    autoLaunchViewer, exportLanguage);
                        } else if (writeToCD) {
                            ExportTools.exportWithViewerAndBurn(source, fFolder, app,
                                    progressMonitor, 1, 100, exportWithViewer,
                                    viewerType, autoLaunchViewer, exportLanguage, burningSpeed);
                        }
                    }
                });
                // Packaging runs on a new thread, so this method returns and saves its settings
                // while packaging may still be running.
                t.start();
            } else if (exportWithViewer) {
                final String fFolder = baseFolder;
                final ProgressMonitor progressMonitor = new ProgressMonitor(
                        exportDlg, ResImg.L_2DEXPORT, ResImg.T_PLEASE_WAIT, 0, 100);
                progressMonitor.setMillisToDecideToPopup(0);
                progressMonitor.setMillisToPopup(0);
                progressMonitor.setProgress(1);

                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ExportTools.exportWithViewer(source, fFolder, app,
                                progressMonitor, 20, 100,
                                viewerType, autoLaunchViewer, exportLanguage);
                    }
                });
                t.start();
            }
        }

        // Clearing the list drops the references that getViewedImages put in it.
        openImages.clear();
        openImages = null;

        // Reached after a completed export, including an e-mail export whose mail thread may still
        // be running.
        updateExportSettings(source, clientWorkstation, exportDlg, baseProxy);
    }

    private static void updateExportSettings(Component source, Device clientWorkstation, ExportDlg exportDlg, IBaseProxy baseProxy) {
        // Saves the dialog settings for this workstation's device ID; any failure is logged and
        // shown with the exception message as the dialog text.
        try {
            exportDlg.updateSettings(baseProxy, clientWorkstation.getDeviceID());
        } catch (Throwable e) {
            String msg = e.getMessage();
            RxLogWriter.LOG.info(msg, true);
            JOptionPane.showMessageDialog(source, msg, ResImg.L_2DEXPORT, JOptionPane.ERROR_MESSAGE);
        }
    }

    public static void exportAllImages(Component source, CUser user, CPatient patient, IRxApplication app, LinkedList<CDecodedImage> images) {
        // Exports every given image into a per-patient folder on a background thread, after one
        // dialog and a folder write check. The settings are saved right after the thread starts,
        // not after it finishes. patient must not be null, since its display ID names the folder.
        final Device clientWorkstation = app.getClientWorkstation();
        IBaseProxy baseProxy = app.getBaseProxy();
        Frame mainFrame = app.getMainFrame();
        if (images == null) {
            images = new LinkedList<CDecodedImage>();
        }
        final LinkedList<CDecodedImage> imagesToExport = images;

        ExportDlg exportDlg = new ExportDlg(mainFrame, source, true,
                images.size(), patient, true);
        exportDlg.setVisible(true);
        if (exportDlg.getReturnValue() != JOptionPane.OK_OPTION) {
            return;
        }

        // The folder is "<dialog folder>/<patient display ID>" and is created here if missing.
        final String imgFolder = getExportAllFolderName(exportDlg.getFolder(), patient);
        final String exportDlgFormat = getExportFormat(exportDlg);
        final String fileName = exportDlg.getFileName();
        final boolean writeInfoFile = exportDlg.isWriteInfoFileSelected();
        final boolean burnFooter = exportDlg.isBurnFooterSelected();
        final int exportType = exportDlg.getExportType();
        // A folder that cannot be written stops the export before any thread or monitor is
        // created, and the settings are not saved.
        if (!checkFolderPermissions(source, imgFolder, 0)) {
            return;
        }

        // Must run before the thread starts, because the thread reads the static monitor and
        // closes it when done.
        createProgressMonitor(mainFrame, images.size());
        final IRxApplication fApp = app;
        final Component fSource = source;
        final CPatient m_CPatient = patient;
        final CUser fUser = user;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                onExportAllImagesThread(fSource, fApp, m_CPatient, fUser, imagesToExport,
                        imgFolder, fileName, exportDlgFormat, writeInfoFile, burnFooter, exportType);
                // Aina suljetaan, lopetettiin tallennus alkuperäiseen tai ei
                m_ProgressMonitor.close();
            }
        });
        t.start();

        updateExportSettings(source, clientWorkstation, exportDlg, baseProxy);
    }

    /**
     * Exports each image with exportAllImages true, so file names carry the image ID. It counts
     * the images that were written and shows the total on the event thread.
     */
    private static void onExportAllImagesThread(Component source,
            IRxApplication app, CPatient patient, CUser user,
            LinkedList<CDecodedImage> images,
            String folder, String fileName, String exportFormat,
            boolean writeInfoFile, boolean burnFooter, int exportType) {
        int n = 0; // Image counter
        int exportedImagesCount = 0;
        boolean askForOverwrite = true;
        int numImages = images.size();
        IDentalRecordServices dentalRecordServices = app.getServiceProvider(IDentalRecordServices.class);

        IImagingProxy imagingProxy = app.getImagingProxy();
        IResourceProxy resourceProxy = app.getResourceProxy();
        imageLoop:
        for (CDecodedImage cdimage : images) {
            ImageInfo info = cdimage.getImageInfo();
            String format = info.getImageFormat();

            CPatient cpatient = ExportTools.getCPatientForImage(resourceProxy, info);
            CPerson operator = ExportTools.getOperatorForImage(resourceProxy, info);

            // Create an image view to act as paint container:
            ImageView paintView = new ImageView(cdimage);
            // Annotations and measurements are always shown in export-all output.
            paintView.setShowAnnotationsMode(true);
            paintView.setShowMeasurementsMode(true);

            // Counted before the export, so the first image is 1 and the monitor shows progress as
            // n of numImages.
            n++;

            // If set, uses request format:
            if (exportType == 0) {
                format = exportFormat;
            }

            // Fall back to the given patient:
            if (cpatient == null) {
                cpatient = patient;
            }

            // No overwrite answer for this image yet
            m_exportAllOverwriteAnswer = -1;

            String path = exportImage(source, folder, fileName, cdimage, numImages,
                    n, exportType, askForOverwrite, format, imagingProxy, writeInfoFile, burnFooter,
                    false, true, cpatient, operator, paintView, false);

            // Act on the overwrite answer:
            switch (m_exportAllOverwriteAnswer) {
                case 1: // yes to all
                    askForOverwrite = false;
                    break;
                case 2: // no
                    continue;
                case 3: // cancel
                    break imageLoop;
                default:
                    break;
            }

            // A null path here means the file was not written, either because the user said no or
            // because writing failed.
            if (path != null) {
                exportedImagesCount++;
            }

            if (path != null) {
                if (dentalRecordServices != null) {
                    dentalRecordServices.insertImageExportedCaseHistoryNote(cdimage.getCImage(), user);
                }
            }

            m_ProgressMonitor.setProgress(n);
            m_ProgressMonitor.setNote(ResImg.T_EXPORT_IMAGES + " " + n + "/" + numImages);
        }

        final String exportReadyMsg = exportedImagesCount + " " + ResImg.L_NUM_IMAGES_EXPORTED;
        // The summary dialog and the cursor reset run on the Swing event thread; a null cursor
        // reverts to the default cursor.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                source.setCursor(null);
                JOptionPane.showMessageDialog(source, exportReadyMsg);
            }
        });
    }

    private static boolean checkFolderPermissions(Component parent, String imgFolder, int i) {
        // Retries recursively, with i counting the retries: the prompt appears for i from 0 to 9,
        // and a tenth "try again" reaches i = 10 and shows the general failure message instead.
        // canWrite is also false for a folder that does not exist.
        File folder = new File(imgFolder);
        if (i >= 10) {
            String msg = ResImg.MSG_EXPORT_FAILED;
            JOptionPane.showMessageDialog(parent, msg, ResImg.L_2DEXPORT, JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (!folder.canWrite() && (i < 10)) {
            String msg = imgFolder + " " + ResImg.L_EXPORT_PERMISSION_DENIED;
            String[] buttons = {ResImg.L_TRY_AGAIN, ResImg.L_CANCEL};
            int answer = JOptionPane.showOptionDialog(parent, msg, ResImg.L_2DEXPORT,
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, buttons, buttons[0]);
            // showOptionDialog returns the index of the chosen button, so only the first button,
            // "try again", matches YES_OPTION; cancel or closing the dialog returns false.
            if (answer != JOptionPane.YES_OPTION) {
                return false;
            }
            return checkFolderPermissions(parent, imgFolder, ++i);
        }
        return true;
    }

    private static String getExportFormat(ExportDlg exportDlg) {
        // Any format starting with "jpe", in any case, becomes "jpg"; other formats are returned
        // exactly as the dialog gives them, so "PNG" stays "PNG".
        String format;
        // Use the "jpg" extension for JPEG
        if (exportDlg.getFormat().toLowerCase().startsWith("jpe")) {
            format = "jpg";
        } else {
            format = exportDlg.getFormat();
        }
        return format;
    }

    private static void createProgressMonitor(Frame mainFrame, int max) {
        // Replaces any earlier static monitor, with a range of 0 to max and the note "1/max"; the
        // zero delays make it pop up at once.
        String note = ResImg.T_EXPORT_IMAGES + " " + 1 + "/" + max;
        m_ProgressMonitor = new ProgressMonitor(mainFrame, null, note, 0, max);
        m_ProgressMonitor.setMillisToDecideToPopup(0);
        m_ProgressMonitor.setMillisToPopup(0);
        m_ProgressMonitor.setProgress(1);
    }

    private static String getExportAllFolderName(String baseFolder, CPatient patient) {
        // Create export-all folder name, using the same semantics as for "view all"
        // export:
        int pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
        // For base "/exports" and display ID "A123" this gives "/exports/A123"; if mkdirs fails,
        // the caller's write check catches it.
        String folder = baseFolder + FileTools.getFileSeparator()
                + patient.getDispID(pidUsage);
        File defaultExportFolder = new File(folder);

        if (!defaultExportFolder.exists()) {
            defaultExportFolder.mkdirs();
        }

        return folder;
    }

    private static boolean askOverWriteForExportAllImages(Component source, String path) {
        // 0 and 1 both mean overwrite this file; the raw option index is stored so the export-all
        // loop can also act on yes to all, no and cancel.
        int opt = RxOptionPane.showOptionDialog(source, RxText.Q_FILE_EXISTS_OVERWRITE
                + "\n\n" + path, ResImg.L_EXPORT, 3);
        // Handle Yes & YesToAll the same:
        boolean overWriteImage = false;
        if ((opt == 0) || (opt == 1)) {
            overWriteImage = true;
        }

        // Store the result, so that the caller knows what to do, and how to
        // handle yesToAll, noToAll, etc.
        m_exportAllOverwriteAnswer = opt;

        return overWriteImage;
    }
}
