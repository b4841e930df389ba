/*
 * Collects files for automatic import into the viewer, sorts them into one queue per kind, and
 * later imports each queue into the viewer and its data model. Queues are filled either from an
 * info file of key=value records, each closed by [ImageEnd] (parseAutoImportFile), or from a
 * "*"-separated list of paths sorted by extension (parseAutoImportImages). ZIP archives are queued
 * as paths and unpacked at import time, and their contents are fed back into the same queues.
 * autoImport then works through the queues in a fixed order and picks the patient to show
 * afterwards; STL and OBJ queues are imported only through their own public methods. DICOM files
 * matched with alternative files by base name form sets, whose alternatives become overlays on the
 * DICOM image. All state lives in instance fields, so parsing must come before autoImport.
 */
package telravex.tools;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomDirectory;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.TagFromName;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import org.apache.commons.collections4.CollectionUtils;

import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxViewer;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.tools.ExportTools;
import belsatec.tools.ImportTools;

import renvitec.tools.ImgImporter;
import renvitec.ui.DicomDirDlg;

import torrotor.capture.CBCTCaptureDlg;

import vallanix.res.ResResource;

import telravex.model.ViewerData;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.zip4jWrapper;

import valroro.pmdicom.DicomImportMediator;
import valroro.service.DcmImage;
import valroro.tools.DicomTools;

import sellemex.iclient.I3DImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.math.RxMatrixUtils;
import sellemex.tools.IDicomImportMediator;
import sellemex.tools.ImageTools;
import sellemex.tools.TransferTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.SurfaceModel;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Address;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

/**
 * Class is used to parse the imagefile given as an argument and to
 * import images.
 *
 */

public class ViewerImporter
{

    /**
     * Separator placed between a base path and a suffix when paths are guessed or matched, e.g.
     * "scan" + "." + "pro".
     */
    private static final String SUFFIX_START_STRING = ".";


    /**
     * Viewer that creates patients and inserts images; its main frame is also the parent of the
     * error dialogs shown by the DICOM import methods.
     */
    IRxViewer m_viewer;

    // storage for images and dicom pairs to be imported
    ArrayList <File> m_autoImportDicomDirs = new ArrayList <File> ();
    /**
     * Each entry is either one multi-frame file or a numbered run of single-frame files, as
     * decided by parseDicomFile.
     */
    ArrayList <ImportableDicomFile> m_autoImportDcms = new ArrayList <ImportableDicomFile> ();
    ArrayList <File> m_autoImport2dImages = new ArrayList <File> ();
    ArrayList <File> m_autoImportProFaceImages = new ArrayList <File> ();
    /**
     * STL files queued here are not imported by autoImport; autoImportSTLFiles(IRxApplication)
     * handles them.
     */
    ArrayList <File> m_autoImportSTLImages = new ArrayList<File>();
    /**
     * ZIPs are kept as path strings and only unpacked in autoImportZipFiles, whose extracted
     * contents are then added to the other queues.
     */
    ArrayList <String> m_autoImportZips = new ArrayList <String> ();
    /**
     * OBJ files queued here are imported only by autoImportObjFiles, not by autoImport.
     */
    List<File> m_autoImportObjImages = new ArrayList <> ();

    /**
     * Filled by "combined" info-file records, by extracted ZIP sets and by searchForDcmSets;
     * parseAutoImportImages replaces the whole list with the result of searchForDcmSets.
     */
    ArrayList <DcmAlternativeSet> m_autoImportSets = new ArrayList <DcmAlternativeSet> ();

    /**
     * One entry per closed record of an info file, in file order; the DICOM import methods drop
     * entries for rejected files, and getOpenTypeList reports what remains.
     */
    ArrayList <ImportedImageInfo> m_imageList = new ArrayList <ImportedImageInfo> ();

    /**
     * Set whenever an image is queued; ZIPs found by importZipFilesFromFolder set
     * m_hasAutoImportViewerFiles instead, so callers can tell archives from images.
     */
    boolean m_hasAutoImportImages = false;

    boolean m_hasAutoImportViewerFiles = false;

    // holds reference for opened dicomdir
    File m_initialDicomDirFile = null;

    /**
     * Patient chosen at the end of autoImport: a new demo patient when different patients were
     * imported, otherwise the data model's last imported patient; null before autoImport succeeds.
     */
    CPatient m_CPatientToSet = null;

    /**
     * A DICOM source to import: parseDicomFile sets exactly one of m_multiFrameFile and
     * m_singleFrames, and m_XMLpath optionally names an XML file found by the folder scan or
     * beside a .dcm file.
     */
    class ImportableDicomFile
    {
        File   m_multiFrameFile     = null;
        LinkedList <File> m_singleFrames = null;

        String m_XMLpath            = null;

        public boolean isSingleFrame()
        {
            // A list with one file counts as not single-frame, so callers then use
            // m_multiFrameFile; parseDicomFile only builds lists of two or more files.
            return ((m_singleFrames != null) && (m_singleFrames.size() > 1));
        }
    }

    public ViewerImporter (IRxViewer viewer)
    {
        m_viewer = viewer;
    }

    public boolean hasAutoimportImages()
    {
        return m_hasAutoImportImages;
    }

    public boolean hasAutoImportViewerFiles ()
    {
        return m_hasAutoImportViewerFiles;
    }

    /**
     * Metadata of one info-file record; the fields default to empty strings, so a record that
     * lacks a key still yields a usable entry.
     */
    class ImportedImageInfo
    {
        String m_imageName = "";
        String m_imageText = "";
        String m_imageOpenType = "";
    }

    /*
     * Parses the file containing image info.
     */
    private void readImages(String imageInfoPath)
    {
        // Starts empty so that a failed read leaves nothing to iterate and no queue changes.
        LinkedList <String> lines = new LinkedList <String>();
        try
        {
            lines = readInfoFile(imageInfoPath);
        }
        catch (Exception e)
        {
            RxLogWriter.LOG.error("ViewerImporter: Failed to read imageInfoFile.", e);
        }

        // imageName and imageOpenType carry over from line to line within the current record and
        // are reset when the record closes.
        String imageName = "";
        String imageOpenType = "";
        // Alternative names are collected until a "combined" record closes; only there do they
        // become the set's alternatives and is the list reset.
        LinkedList <String> alternativeNames = new LinkedList <String>();

        ImportedImageInfo imageInfo = new ImportedImageInfo();
        for(String line : lines)
        {
            try
            {
                // Lines without "=", such as section markers, skip the key handling but still
                // reach the [ImageEnd] check below.
                int index = line.indexOf("=");
                if(index > -1)
                {
                    String key = line.substring(0, index);
                    key = key.trim();
                    String value = line.substring(index + 1);
                    value = value.trim();

                    // Keys are trimmed and matched by prefix, so a key such as "IMAGE_NAME_2" is
                    // also taken as IMAGE_NAME.
                    if(key.startsWith("IMAGE_NAME"))
                    {
                        imageName = value;
                        RxLogWriter.LOG.info(imageName);
                        imageInfo.m_imageName = value;
                    }
                    else if(key.startsWith("IMAGE_TEXT"))
                    {
                        imageInfo.m_imageText = value;
                    }
                    else if(key.startsWith("IMAGE_OPEN_TYPE"))
                    {
                        // A .pro name forces the "proface" type whatever the record says, but only
                        // when IMAGE_NAME comes before IMAGE_OPEN_TYPE: IMAGE_NAME=face.pro
                        // followed by IMAGE_OPEN_TYPE=3D gives "proface".
                        if(imageName.toLowerCase().endsWith(".pro"))
                        {
                            imageOpenType = "proface";
                        }
                        else
                        {
                            imageOpenType = value;
                        }

                        imageInfo.m_imageOpenType = imageOpenType;

                    }
                    else if(key.startsWith("IMAGE_ALTERNATIVE"))
                    {
                        alternativeNames.add(value);
                    }

                }
            }
            catch (Exception e)
            {
                RxLogWriter.LOG.error("ExportTools: updateImageInfoFromFile: failed to parse key value pair : "+ line, e);
            }

            // The end marker is tested on the untrimmed line, so a record only closes when the
            // line starts with [ImageEnd].
            if(line.startsWith("[ImageEnd]"))
            {
                // Every closed record is listed, even one whose open type matches none of the
                // branches below and so queues nothing.
                m_imageList.add(imageInfo);
                imageInfo = new ImportedImageInfo();

                File imageFile = new File(imageName);
                // String.matches needs the whole value to match and is case-sensitive, so "2d" or
                // "2D " matches no branch.
                if(imageOpenType.matches("2D"))
                {
                    if(m_autoImport2dImages == null)
                    {
                        m_autoImport2dImages = new ArrayList <File> ();
                    }
                    m_autoImport2dImages.add(imageFile);
                    m_hasAutoImportImages = true;
                }
                else if(imageOpenType.matches("3D") ||
                        imageOpenType.matches("singleframe") ||
                        imageOpenType.matches("2D_DICOM"))
                {
                    if(m_autoImportDcms == null)
                    {
                        m_autoImportDcms = new ArrayList <ImportableDicomFile> ();
                    }
                    // parseDicomFile returns null for a missing file; nothing is queued then and
                    // the flag is left unchanged.
                    ImportableDicomFile dcm = parseDicomFile(imageFile);
                    if(dcm != null)
                    {
                        m_autoImportDcms.add(dcm);
                        m_hasAutoImportImages = true;
                    }
                }
                else if(imageOpenType.matches("dicomdir"))
                {
                    if(m_autoImportDicomDirs == null)
                    {
                        m_autoImportDicomDirs = new ArrayList <File> ();
                    }
                    m_autoImportDicomDirs.add(imageFile);
                    m_hasAutoImportImages = true;
                }
                else if(imageOpenType.matches("proface"))
                {
                    if(m_autoImportProFaceImages == null)
                    {
                        m_autoImportProFaceImages = new ArrayList <File> ();
                    }
                    m_autoImportProFaceImages.add(imageFile);
                    m_hasAutoImportImages = true;
                }
                else if(imageOpenType.matches("STL"))
                {
                    if(m_autoImportSTLImages == null)
                    {
                        m_autoImportSTLImages = new ArrayList <File> ();
                    }
                    m_autoImportSTLImages.add(imageFile);
                    m_hasAutoImportImages = true;
                }
                else if(imageOpenType.matches("combined"))
                {
                    // A combined record uses its IMAGE_NAME as the DICOM file and every
                    // alternative name collected so far as overlay files; the set is kept only
                    // when the DICOM file exists, and the alternatives are not checked.
                    DcmAlternativeSet set = new DcmAlternativeSet();

                    set.dcmFile = parseDicomFile(imageFile);
                    for(String altName : alternativeNames)
                    {
                        File altFile = new File(altName);
                        set.AlternativeFiles.add(altFile);
                    }
                    if(set.dcmFile != null)
                    {
                        m_autoImportSets.add(set);
                        m_hasAutoImportImages = true;
                    }

                    alternativeNames = new LinkedList<String>();
                }
                else if(imageOpenType.matches("ZIP"))
                {
                    if(m_autoImportZips == null)
                    {
                        m_autoImportZips = new ArrayList <String> ();
                    }
                    // The raw name string is queued; autoImportZipFiles later skips paths that do
                    // not exist.
                    m_autoImportZips.add(imageName);
                    m_hasAutoImportImages = true;
                }
                else if(imageOpenType.matches("OBJ"))
                {
                    if(m_autoImportObjImages == null)
                    {
                        m_autoImportObjImages = new ArrayList <File> ();
                    }
                    m_autoImportObjImages.add(imageFile);
                    m_hasAutoImportImages = true;
                }

                // Reset so the next record starts without a name or type, even when this one
                // queued nothing.
                imageName = "";
                imageOpenType = "";
            }
        }
    }

    /*
     * Searches given directory for auto import compatible ZIP files.
     */
    public void importZipFilesFromFolder(String imagePath)
    {
        // A path that is not a directory is ignored without a log entry.
        File imageFile = new File(imagePath);

        File imageDir = null;

        if(imageFile.isDirectory())
        {
            imageDir = imageFile;

            // search for zip files
            LinkedList <String> zipFiles = FileTools.findFileNamesFromFolder(imageDir, ".zip", false);

            for(String zipFile : zipFiles)
            {
                m_autoImportZips.add(zipFile);
                // Each .zip found sets m_hasAutoImportViewerFiles rather than
                // m_hasAutoImportImages.
                m_hasAutoImportViewerFiles = true;
            }
        }
    }

    public void parseAutoImportFile(String imageFile)
    {
        // A null path does nothing, so the queues and flags keep their state.
        if(imageFile == null)
            return;

        readImages(imageFile);
    }

    public void parseAutoImportImages(String arg)
    {
        if(arg == null)
            return;

        // Paths in the argument are separated by this character, for example "a.dcm*b.pro".
        final String SPLITTER = "*";

        try
        {
            // create list of images to import from given argument
            LinkedList <String> autoImportImages = new LinkedList <String> ();

            // Splitting works from the end with lastIndexOf, so the list comes out reversed:
            // "a.dcm*b.pro" gives b.pro, then a.dcm; empty pieces such as the gap in "a**b" are
            // dropped.
            String temp = new String(arg);
            int lastIndex = -1;
            while (true)
            {
                lastIndex = temp.lastIndexOf(SPLITTER);
                if (lastIndex < 0)
                {
                    // The leftmost piece is kept only if it is not blank, while the other pieces
                    // are kept whenever they are non-empty and are trimmed below.
                    if (temp.trim().length() > 0)
                    {
                        autoImportImages.add(temp);
                    }
                    break;
                }
                String name = temp.substring(lastIndex + 1);
                if (name.length() > 0)
                {
                    autoImportImages.add(name);
                }
                temp = temp.substring(0, lastIndex);
            }
            // Sets are searched only when at least one path was given; the result replaces
            // m_autoImportSets, and paired files are taken out of their queues so that each is
            // imported once.
            if (autoImportImages.size() > 0)
            {
                for (String imgPath : autoImportImages)
                {
                    imgPath = imgPath.trim();
                    File imgFile = new File(imgPath);
                    // Existing paths are classified by their ending in addAutoImportImage.
                    if (imgFile.exists())
                    {
                        addAutoImportImage(imgPath);
                    }
                    else
                    {
                        RxLogWriter.LOG.info("Autoimport file does not exist : " + imgPath);
                        RxLogWriter.LOG.info("Trying to search the file using infofile.. ");
                        // For a missing path, an info file named path + ".txt" is tried, and its
                        // first IMAGE_FORMAT line gives the suffix: "/img/scan" with "IMAGE_FORMAT
                        // = dcm" in /img/scan.txt becomes /img/scan.dcm, which is queued only if
                        // it exists.
                        String guessedInfoFile = imgPath + SUFFIX_START_STRING + "txt";
                        File guess = new File(guessedInfoFile);
                        if (guess.exists())
                        {
                            LinkedList <String> lines = FileTools.readTextFile(guess, false);
                            String suffix = null;
                            for (String line : lines)
                            {
                                // Only lines that start exactly with IMAGE_FORMAT are read; such a
                                // line without "=" is passed over and the search goes on.
                                if (!line.startsWith("IMAGE_FORMAT"))
                                    continue;
                                int index = line.indexOf("=");
                                if (index > -1)
                                {
                                    suffix = line.substring(index + 1);
                                    suffix = suffix.trim();
                                    break;
                                }
                            }
                            if (suffix != null)
                            {
                                String guessImgPath = imgPath + SUFFIX_START_STRING + suffix;
                                File guessedImg = new File(guessImgPath);
                                if (guessedImg.exists())
                                {
                                    RxLogWriter.LOG.info("Found image using infofile: " + guessImgPath);
                                    addAutoImportImage(guessImgPath);
                                }
                            }
                        }
                    }
                }
                // parse DCM + PRO pairs
                m_autoImportSets = searchForDcmSets();
            }
        }
        catch (Exception e)
        {
            // An unexpected failure ends parsing but keeps whatever was already queued.
            RxLogWriter.LOG.error("ViewerImporter: parseAutoImportImages: ", e);
            RxLogWriter.LOG.catching(e);
        }
    }

    /*
     * Adds given image to correct autoimport collection.
     */
    private void addAutoImportImage(String imgPath)
    {
        // Endings are matched on the lowercased path with no dot, so "SCAN.JPG" counts as 2D; any
        // ending not listed here is handled as DICOM.
        String pathLC = imgPath.toLowerCase();

        File imgFile = new File(imgPath);

        if (pathLC.endsWith("dicomdir"))
        {
            if(m_autoImportDicomDirs == null)
            {
                m_autoImportDicomDirs = new ArrayList <File> ();
            }
            m_autoImportDicomDirs.add(imgFile);
            m_hasAutoImportImages = true;
        }
        else if (pathLC.endsWith("jpg") || pathLC.endsWith(
                "tif") || pathLC.endsWith(
                "bmp") || pathLC.endsWith(
                "png"))
        {
            if(m_autoImport2dImages == null)
            {
                m_autoImport2dImages = new ArrayList <File> ();
            }
            m_autoImport2dImages.add(imgFile);
            m_hasAutoImportImages = true;
        }
        else if (pathLC.endsWith("pro"))
        {
            if(m_autoImportProFaceImages == null)
            {
                m_autoImportProFaceImages = new ArrayList <File> ();
            }
            m_autoImportProFaceImages.add(imgFile);
            m_hasAutoImportImages = true;
        }
        else if (pathLC.endsWith("stl"))
        {
            if(m_autoImportSTLImages == null)
            {
                m_autoImportSTLImages = new ArrayList <File> ();
            }
            m_autoImportSTLImages.add(imgFile);
            m_hasAutoImportImages = true;
        }
        else
        {
            if(m_autoImportDcms == null)
            {
                m_autoImportDcms = new ArrayList <ImportableDicomFile> ();
            }

            // A DICOM path is queued only when parseDicomFile finds the file on disk.
            ImportableDicomFile dcm = parseDicomFile(imgFile);

            if(dcm != null)
            {
                // search xml file for frames
                if(pathLC.endsWith("dcm"))
                {
                    // "ab.dcm" looks for "ab.xml" in the same folder; sfxIdx > 1 needs at least
                    // two characters before ".dcm". An XML found here replaces any path the
                    // single-frame folder scan stored.
                    File imgParentDir = imgFile.getParentFile();
                    // This lookup is case-sensitive, unlike pathLC, so a name ending in ".DCM"
                    // gets no XML file.
                    int sfxIdx = imgFile.getName().lastIndexOf(".dcm");
                    if(imgParentDir != null && sfxIdx > 1)
                    {
                        String basename = imgFile.getName().substring(0,sfxIdx);
                        File xmlFile = new File(imgParentDir.getAbsolutePath(), basename + ".xml");
                        if(xmlFile.exists())
                            dcm.m_XMLpath = xmlFile.getAbsolutePath();
                    }
                }

                m_autoImportDcms.add(dcm);
                m_hasAutoImportImages = true;
            }
        }
    }

    /**
     * Names that contain "001" cause a scan of the folder for sibling frames, and two or more
     * matches make the entry a single-frame series; otherwise the file itself is the multi-frame
     * source.
     */
    private ImportableDicomFile parseDicomFile(File imgFile)
    {
        if( (imgFile == null) || ((imgFile != null) && !imgFile.exists()))
        {
            return null;
        }

        ImportableDicomFile dcm = null;
        String imgName = imgFile.getName();

        boolean isSingleFrame = false;
        LinkedList <File> frames = null;

        // The filter stores an XML path as a side effect while listFiles runs, so sff.xmlFilePath
        // may only be read after the listing.
        SingleFrameFilter sff = new SingleFrameFilter(imgName);

        // Example: "ct001.dcm" gives the pattern "ct(\d{3}|\d{4}).dcm", which accepts ct001.dcm,
        // ct002.dcm and ct0100.dcm in the same folder.
        if(imgName.contains("001"))
        {
            File folder = imgFile.getParentFile();
            File[] files = folder.listFiles(sff);

            if(files.length > 1)
            {
                isSingleFrame = true;
                frames = new LinkedList <File> ();

                // Frames keep the order in which listFiles returns them, and File.listFiles does
                // not promise any particular order.
                for(File f : files)
                {
                    frames.add(f);
                }
            }

        }

        dcm = new ImportableDicomFile();
        if(isSingleFrame)
        {
            dcm.m_singleFrames = frames;
            // The XML path is the last .xml file the filter saw that did not match the frame
            // pattern, or null if there was none.
            dcm.m_XMLpath = sff.xmlFilePath;
        }
        else
        {
            dcm.m_multiFrameFile = imgFile;
        }

        return dcm;
    }

    /*
     * Finds only image files with pattern "*.*001.*"
     * save path of .xml file if it exists.
     */
    class SingleFrameFilter implements FileFilter
    {
        Pattern pattern;
        String xmlFilePath;

        /**
         * Each "001" in the example name is replaced by a group of three or four digits; the rest
         * of the name is used as a regular expression as written.
         */
        public SingleFrameFilter(String exampleFileName)
        {
            String regExp = exampleFileName.replace("001", "(\\d{3}|\\d{4})");
            pattern = Pattern.compile(regExp);
        }

        @Override
        public boolean accept(File pathname)
        {
            // Directories are rejected before any pattern match.
            if(pathname.isDirectory())
                return false;

            String filename = pathname.getName();
            Matcher matcher = pattern.matcher(filename);

            // find() accepts a match anywhere in the name, so longer names that contain the
            // pattern also count as frames.
            boolean found =  matcher.find();

            // Non-matching .xml files are noted during the listing; when there are several, the
            // last one visited wins.
            if(!found && filename.endsWith(".xml"))
                xmlFilePath = pathname.getAbsolutePath();

            RxLogWriter.LOG.debug("filename = "+ filename+" found = "+found);
            return found;
        }
    }

    /*
     * Searches pairs of DCM and PRO If finds, then removes pro from m_autoImportProFaceImages list
     * If a DCM and a PRO, STL or OBJ file have the same basename then return these in an ArrayList.
     */
    private ArrayList <DcmAlternativeSet> searchForDcmSets()
    {
        // Returned even when a failure occurs midway, holding the sets built up to that point.
        ArrayList <DcmAlternativeSet> sets = new ArrayList <DcmAlternativeSet> ();

        try
        {
            // Pairing needs all three lists to be non-null, but alternatives are taken only from
            // m_autoImportProFaceImages.
            if(   m_autoImportProFaceImages != null
               && m_autoImportDcms          != null
               && m_autoImportSTLImages     != null)
            {
                ListIterator<ImportableDicomFile> dcmItr = m_autoImportDcms.listIterator();

                while(dcmItr.hasNext())
                {
                    ImportableDicomFile dcm = dcmItr.next();
                    File dcmFile  = dcm.m_multiFrameFile;

                    // A single-frame series has no single file name to match against, so it is
                    // left in its queue.
                    if(dcmFile == null)
                    {
                        RxLogWriter.LOG.debug("ignoring single frame dcm images when matching with proface files");
                        continue;
                    }

                    String dcmName = dcmFile.getName();

                    // suffixStart > 0 skips names with no dot and names that start with their only
                    // dot, such as ".dcm".
                    int suffixStart = dcmName.lastIndexOf(".");
                    if(suffixStart > 0)
                    {
                        String matchingStem = dcmName.substring(0,suffixStart);
                        ListIterator <File> altItr = m_autoImportProFaceImages.listIterator(0);
                        while(altItr.hasNext())
                        {
                            File altFile = altItr.next();

                            // Names are compared ignoring case: "Head.dcm" pairs with "HEAD.pro",
                            // "head.stl" or "head.obj" from that list.
                            if(altFile.getName().equalsIgnoreCase(matchingStem + SUFFIX_START_STRING + "pro") ||
                               altFile.getName().equalsIgnoreCase(matchingStem + SUFFIX_START_STRING + "stl") ||
                               altFile.getName().equalsIgnoreCase(matchingStem + SUFFIX_START_STRING + "obj"))
                            {
                                // create set, add to list, remove from lists
                                DcmAlternativeSet set = new DcmAlternativeSet();
                                set.dcmFile = dcm;
                                set.AlternativeFiles.add(altFile);
                                sets.add(set);
                                // Both iterators remove their current elements, so a paired DICOM
                                // file and its alternative are imported only through the set.
                                dcmItr.remove();
                                altItr.remove();
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            RxLogWriter.LOG.error("ViewerImporter: searchForDcmProPairs: ", ex);
        }
        return sets;
    }

    /*
     * Storage for dicom and link to corresponding alternative files
     */
    class DcmAlternativeSet
    {
        /**
         * Null when parseDicomFile found no file; readImages keeps only sets where this is set.
         */
        ImportableDicomFile dcmFile;
        /**
         * Each file here is imported as an overlay on the DICOM image;
         * parseExtractedSetForAutoImport replaces this list.
         */
        LinkedList <File> AlternativeFiles = new LinkedList <File> ();
    }

    /**
     * Imports every queue except STL and OBJ, then stores in m_CPatientToSet the patient to show;
     * a failure in any step skips the later steps and leaves that field unchanged.
     */
    public void autoImport(IRxApplication app, ViewerData data)
    {
        try
        {
            // Called before any import; the patient check at the end reads the inserted and
            // imported patients back from this same data model.
            data.nextPatient();

            I3DImagingServices services3d = app.getServiceProvider(I3DImagingServices.class);

            // ZIPs come first because their contents are added to the DICOMDIR, DICOM, 2D, .pro
            // and set queues that the later steps work through.
            if (!CollectionUtils.isEmpty(m_autoImportZips))
            {
                autoImportZipFiles(m_autoImportZips);
            }

            if (!CollectionUtils.isEmpty(m_autoImportDicomDirs))
            {
                autoImportDicomDirs(m_autoImportDicomDirs, app, data);
            }

            if (!CollectionUtils.isEmpty(m_autoImportDcms))
            {
                autoImportDcmFiles(m_autoImportDcms, data);
            }

            if (!CollectionUtils.isEmpty(m_autoImport2dImages))
            {
                autoImport2dFiles(m_autoImport2dImages);
            }

            // Files moved into sets by searchForDcmSets are no longer in this queue, so they are
            // not imported twice.
            if (!CollectionUtils.isEmpty(m_autoImportProFaceImages))
            {
                autoImportProFaceFiles(m_autoImportProFaceImages, services3d);
            }

            if (!CollectionUtils.isEmpty(m_autoImportSets))
            {
                autoImportDcmSets(m_autoImportSets, app, services3d, data);
            }

            // Several different patients lead to one generated demo patient; otherwise the data
            // model's last imported patient is used.
            boolean multiple = wasMultiplePatientsImported(data);

            if (multiple)
            {
                m_CPatientToSet = createDemoPatient();
            }
            else
            {
                m_CPatientToSet = data.getLastImportedPatient();
            }
        }
        catch (Exception e)
        {
            RxLogWriter.LOG.info("ViewerImporter: autoimport failed: " + e.getMessage());
            RxLogWriter.writeAllStackTraces();
            RxLogWriter.LOG.catching(e);
        }
    }

    /**
     * Gives one open type per remaining record, in record order; paths from parseAutoImportImages
     * do not appear because only readImages fills m_imageList.
     */
    public LinkedList <String> getOpenTypeList()
    {
        LinkedList <String> openTypes = new LinkedList <String> ();

        for(ImportedImageInfo iii : m_imageList)
        {
            openTypes.add(iii.m_imageOpenType);
        }
        return openTypes;
    }

    /**
     * Only neighbouring patients are compared: for A, B, A the first pair differs and the result
     * is true, while an empty or one-element list gives false. Missing names or IDs make
     * isSamePatient answer false, so such pairs count as different.
     */
    public boolean wasMultiplePatientsImported(ViewerData data)
    {
        boolean hasOnlyOnePatient = true;

        CPatient lastPatient = null;
        LinkedList <CPatient> inserted = data.getLastInsertedPatients();

        for(CPatient patient : inserted)
        {
            if((lastPatient != null) && !isSamePatient(patient, lastPatient))
            {
                hasOnlyOnePatient = false;
            }
            lastPatient = patient;
        }

        return !hasOnlyOnePatient;
    }

    /**
     * Each entry goes to importSingleFrameDcm or importDcmFile; those methods handle their own
     * failures, so one bad file does not stop the loop.
     */
    private void autoImportDcmFiles(AbstractList <ImportableDicomFile> files, ViewerData dataModel)
    {
        if(files == null)
            return;

        RxLogWriter.LOG.info("Trying to import " + files.size() + " dicom files..");

        for(ImportableDicomFile dcm : files)
        {
            if(dcm.isSingleFrame())
            {
                RxLogWriter.LOG.info("Autoimport single frame dcm file ");
                importSingleFrameDcm(dcm);
                continue;
            }

            File dcmFile = dcm.m_multiFrameFile;

            RxLogWriter.LOG.info("Autoimport dcm file : " + dcmFile.getAbsolutePath());
            importDcmFile(dcmFile, dataModel);
        }
    }


    /**
     * Counts the images inserted with a non-negative id; an exception ends the loop and returns
     * the count so far, so with three files where the second throws the result is at most 1.
     */
    public int autoImport2dFiles(AbstractList <File> files)
    {
        int count = 0;
        if(files == null)
            return count;

        RxLogWriter.LOG.info("Trying to import " + files.size() + " 2d files..");

        try
        {
            ImgImporter importer = new ImgImporter();
            for(File file : files)
            {
                String filename = file.getAbsolutePath();
                RxLogWriter.LOG.info("Autoimport file : " + filename);
                // Any result other than RESULT_IMPORT_FAILED counts as success, and the image and
                // patient are then taken from the importer.
                int result = importer.import2dImageAndPatient(filename);

                if(result != ImgImporter.RESULT_IMPORT_FAILED)
                {
                    CImage cimage = importer.getCImage();
                    CPatient cpatient = importer.getCPatient();

                    if((cimage != null) && (cpatient != null))
                    {
                        // store patient to database
                        cimage.replaceAttribute(CImage.AT_IMAGE_PATH, filename);
                        // The patient returned by storePatient is the one used for insertion, not
                        // the one read from the file.
                        cpatient = storePatient(cpatient);
                        int id = m_viewer.insertImage(cimage, cpatient);
                        if(id >= 0)
                        {
                            count++;
                        }
                    }
                }

            }
        }
        catch (Exception e)
        {
            RxLogWriter.LOG.error("autoImport2dFiles: Exception: ", e);
            RxLogWriter.LOG.catching(e);
        }
        return count;
    }

    /**
     * Public entry for the STL queue, which autoImport does not touch; does nothing when the queue
     * is null or empty.
     */
    public void autoImportSTLFiles(IRxApplication app)
    {
        if(m_autoImportSTLImages != null && !m_autoImportSTLImages.isEmpty())
        {
            I3DImagingServices services3d = app.getServiceProvider(I3DImagingServices.class);
            autoImportSTLFiles(m_autoImportSTLImages, services3d);
        }
    }

    private void autoImportSTLFiles(ArrayList <File> files, I3DImagingServices service)
    {
        if(files == null)
            return;

        RxLogWriter.LOG.info("Trying to import " + files.size() + " STL files..");

        try
        {
            for(File file : files)
            {
                String filename = file.getAbsolutePath();
                RxLogWriter.LOG.info("Autoimport file : " + filename);

                // The result is not checked; only an exception ends the loop, and it skips the
                // remaining files.
                service.onImportSTLFile(file, null, null, true);

            }
        }
        catch (Exception e)
        {
            RxLogWriter.LOG.error("autoImportSTLFiles: Exception: ", e);
            RxLogWriter.LOG.catching(e);
        }
    }

    /**
     * Each .pro file needs a patient read from an info file; files for which none is found are
     * logged and skipped.
     */
    private void autoImportProFaceFiles(ArrayList <File> files, I3DImagingServices service)
    {
        if(files == null)
            return;

        RxLogWriter.LOG.info("Trying to import " + files.size() + " ProFace files..");

        try
        {
            for(File file : files)
            {
                String filename = file.getAbsolutePath();
                RxLogWriter.LOG.info("Autoimport file : " + filename);

                CPatient cpatient = null;
                // First, the info file located for the image's own path is tried.
                if (ImgImporter.locateInfoFile(filename) != null)
                {
                    // get patient info from infoFile, if found
                    cpatient = parsePatientFromInfoFile(file.getAbsolutePath());
                }
                else
                {
                    if (file.isFile() && file.getParentFile() != null)
                    {
                        //try to guess infoFile name, by trimming basename found in _xxxx postfix
                        String fileBasename = file.getName();
                        // Fallback: "scan_0003.pro" is cut at the last underscore to "scan" (only
                        // when the underscore comes after the second character), and the first
                        // .txt file in the folder whose name starts with "scan" and yields a
                        // patient is used.
                        int underScoreIdx = fileBasename.lastIndexOf('_');
                        if (underScoreIdx > 1) fileBasename = fileBasename.substring(0, underScoreIdx);
                        if (fileBasename.length() > 0)
                        {
                            LinkedList <File> infoFileCandidates = FileTools.findFilesFromFolder(file.getParentFile(), false);
                            for (File candidate : infoFileCandidates)
                            {
                                // if any infoFile found, whose basename matches image basename, use patient from that
                                if (candidate.getName().startsWith(fileBasename) && candidate.getName().endsWith(".txt"))
                                {
                                    RxLogWriter.LOG.info("Reading patient info for " + file.getName() + " from " + candidate.getName());
                                    // filename becomes the bare base name, so the locateInfoFile
                                    // call after the import is given that name instead of the full
                                    // path.
                                    filename = fileBasename;
                                    cpatient = parsePatientFromInfoFile(candidate.getAbsolutePath());
                                    if (cpatient != null)
                                    {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                if (cpatient == null)
                {
                    RxLogWriter.LOG.info("Failed to read patient info from infoFile at autoimport. ");
                    continue;
                }

                // After a successful import, the image's info is updated from the located info
                // file, if there is one.
                CImage cimage = service.importProFaceImage(file, cpatient);
                if (cimage != null)
                {
                    File infoFile = ImgImporter.locateInfoFile(filename);
                    if (infoFile != null)
                    {
                        ExportTools.updateInfoFromFile(infoFile.getAbsolutePath(), cimage, null);
                    }
                }
            }
        }
        catch (Exception e)
        {
            RxLogWriter.LOG.error("autoImportProFaceFiles: Exception: ", e);
            RxLogWriter.LOG.catching(e);
        }
    }

    /**
     * For each set, imports the DICOM as single-frame or multi-frame, then imports each
     * alternative file and links it to the DICOM image through an overlay.
     */
    private void autoImportDcmSets(ArrayList <DcmAlternativeSet> sets, IRxApplication app, I3DImagingServices service, ViewerData dataModel)
    {
        if(sets == null || sets.size() == 0)
            return;

        RxLogWriter.LOG.info("Trying to import " + sets.size() + " dcm's with overlays..");

        try
        {
            for(DcmAlternativeSet dcmAltSet : sets)
            {
                CImage cimage;
                if(dcmAltSet.dcmFile.isSingleFrame())
                {
                    RxLogWriter.LOG.info("Autoimport single frame dcm file ");
                    cimage = importSingleFrameDcm(dcmAltSet.dcmFile);
                }
                else
                {
                    File dcmFile = dcmAltSet.dcmFile.m_multiFrameFile;
                    RxLogWriter.LOG.info("Autoimport dcm file : " + dcmFile.getAbsolutePath());
                    cimage = importDcmFile(dcmFile, dataModel);
                }
                // The patient is read from the data model's last imported patient, not from the
                // import call, so it is whichever patient the model last recorded.
                CPatient cpatient = dataModel.getLastImportedPatient();

                if((cimage != null) && (cpatient != null))
                {
                    // cimage and cpatient should be set at this point
                    for (File altFile : dcmAltSet.AlternativeFiles)
                    {
                        String filename = altFile.getAbsolutePath();
                        CImage altImage = null;
                        // Suffixes are checked ignoring case; an alternative with any other ending
                        // leaves altImage null and is only logged.
                        if(filename.toLowerCase().endsWith(".pro"))
                            altImage = service.importProFaceImage(altFile, cpatient);
                        else if(filename.toLowerCase().endsWith(".obj"))
                        {

                            // The OBJ model is imported with the DICOM image's parameters and
                            // attributes; the value 8 is passed as given.
                            altImage = ImportTools.import3dModel(
                                    app,
                                    cpatient,
                                    altFile,
                                    8,
                                    cimage.getImageParams(),
                                    cimage.getAttributes(),
                                    Optional.empty());

                            if (altImage != null)
                            {
                                // set image to include transform data
                                ImageAttrib attribIncludesTransform = new ImageAttrib();
                                // The attribute is tied to the new OBJ image through its own image
                                // id.
                                attribIncludesTransform.setAttribType(307);
                                attribIncludesTransform.setImageID(altImage.getImageID());
                                altImage.replaceAttribute(attribIncludesTransform);
                            }
                        }

                        if(altImage != null)
                        {
                            // The overlay links the DICOM image's id with the imported
                            // alternative.
                            createOverlayAndAddToViewerData(app, cimage.getImageID(), filename, altImage);
                        }
                        else
                        {
                            RxLogWriter.LOG.info("ViewerImporter: autoImportDcmSets: failed to import overlay image");
                        }
                    }
                }
                else
                {
                    RxLogWriter.LOG.info("ViewerImporter: autoImportDcmSets: failed to import image or patient from dcm file ");
                }
            }
        }
        catch (Exception e)
        {
            // A failure ends the whole loop, so the remaining sets are not imported.
            RxLogWriter.LOG.info("ViewerImporter: autoImportDcmProPairs: Exception: " + e.getMessage());
            RxLogWriter.writeAllStackTraces();
            RxLogWriter.LOG.catching(e);
        }
    }

    /**
     * Public entry for the OBJ queue, which autoImport does not touch; every file is imported for
     * the application's current patient at the time of the call.
     */
    public void autoImportObjFiles(IRxApplication app)
    {
        if(!CollectionUtils.isEmpty(m_autoImportObjImages))
        {
            I3DImagingServices services3d = app.getServiceProvider(I3DImagingServices.class);
            autoImportObjFiles(app, m_autoImportObjImages, services3d, app.getCurrentPatient());
        }
    }

    public void autoImportObjFiles(IRxApplication app, List <File> files, I3DImagingServices service, CPatient cPatient)
    {
        if(files == null)
            return;

        RxLogWriter.LOG.info("Trying to import " + files.size() + " OBJ files..");

        try
        {
            for(File file : files)
            {
                String filename = file.getAbsolutePath();
                RxLogWriter.LOG.info("Autoimport file : " + filename);

                // The result is not checked; only an exception ends the loop, and it skips the
                // remaining files.
                service.onImportOBJFile(file, null, null, true, cPatient);

            }
        }
        catch (Exception e)
        {
            RxLogWriter.LOG.error("autoImportObjFiles: Exception: ", e);
            RxLogWriter.LOG.catching(e);
        }
    }

    /*
     * Creates an overlay linking the imported surface image to the CBCT image
     */
    private void createOverlayAndAddToViewerData(IRxApplication app, int cbctImageId, String filename, CImage altImage) throws Exception
    {
        // altImage should be set and saved to db

        File infoFile = ImgImporter.locateInfoFile(filename);
        // When an info file belongs to the alternative file, its values are applied to altImage
        // and the image is saved again through the imaging proxy before the overlay is created.
        if (infoFile != null)
        {
            ExportTools.updateInfoFromFile(infoFile.getAbsolutePath(), altImage, null);
            //update altImage in datamodel
            app.getImagingProxy().updateImage(altImage);
        }

        // create Overlay
        int imageIDofProFaceImage = altImage.getImageID();

        // The person id stays 0 when no user is logged in.
        int personId = 0;
        CUser user = app.getCurrentUser();
        if (user != null)
        {
            personId = user.getPersonID();
        }

        SurfaceModel pfi = new SurfaceModel(altImage);
        // The overlay's placement comes from the surface model's offset matrix, from which Euler
        // angles are worked out into eulerAngles.
        Matrix4d offset = pfi.getOverlayOffset();
        Vector3d eulerAngles = new Vector3d();
        RxMatrixUtils.getEulerAngles(offset, eulerAngles);
        Overlay overlay = CBCTCaptureDlg.createDefaultProfaceOverlay(cbctImageId, imageIDofProFaceImage, personId,
                offset, eulerAngles);
        // The overlay's transparency is set to 0.3 before it is stored.
        overlay.setTransparency(0.3);

        app.getImagingProxy().insertOverlay(overlay);
    }

    /**
     * Loads each DICOMDIR through one DicomDirDlg driven without user input, blocking until each
     * load ends, and records the 3D file paths and last opened file of every load the dialog
     * reports as OK.
     */
    public void autoImportDicomDirs(AbstractList <File> dicomdirFiles, IRxApplication app, ViewerData dataModel)
    {
        if(dicomdirFiles == null || dicomdirFiles.size() == 0)
            return;

        RxLogWriter.LOG.info("Trying to import " + dicomdirFiles.size() + " dicomdir files..");

        final String clientAeTitle = "Example Imaging Viewer";
        Frame frame = app.getMainFrame();
        CUser user = app.getCurrentUser();
        CPatient patient = app.getCurrentPatient();
        IResourceProxy resProxy = app.getResourceProxy();
        IImagingProxy imgProxy = app.getImagingProxy();

        // One dialog instance serves every file in the list; createProgressMonitor is overridden
        // with an empty body, so the dialog creates no progress monitor.
        final DicomDirDlg ddid = new DicomDirDlg(true, frame, user, patient, imgProxy, resProxy, clientAeTitle, true)
        {
            @Override
            protected void createProgressMonitor(final String text)
            {
                // NOP
            }
        };

        for(File fileToOpen : dicomdirFiles)
        {
            String name;
            try
            {
                name = fileToOpen.getCanonicalPath();
                RxLogWriter.LOG.info("Autoimport dicomdir file: " + name);
                // If the canonical path cannot be resolved, only this file is skipped.
                ddid.setFileAndStartLoading(name);
            }
            catch (IOException e)
            {
                RxLogWriter.writeAllStackTraces();
                RxLogWriter.LOG.catching(e);
                continue;
            }

            // The dialog is confirmed in code, and the wait below lasts until it reports that
            // loading has finished.
            ddid.onButtonOkPress();

            FutureTask <Boolean> future = new FutureTask <Boolean> (new Callable <Boolean> ()
            {
                @Override
                public Boolean call()
                {
                    // Polls every 500 ms with no time limit, so a load that never finishes blocks
                    // this method; interruptions of the sleep are ignored.
                    while (!ddid.isLoadFinished())
                    {
                        try
                        {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException e1)
                        {
                        }
                        RxLogWriter.LOG.debug("Waiting for dicomdir load to finish...");
                    }
                    return true;
                }
            });
            // A new one-thread executor runs the polling for each file; future.get blocks the
            // calling thread until polling ends, and the executor is then shut down.
            ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.execute(future);
            try
            {
                // wait for DicomDirDlg to load images
                future.get().booleanValue();
            }
            catch (Exception ex)
            {
                RxLogWriter.LOG.info("RxViewer: importDicomDir: autoimport failed at future.get");
                RxLogWriter.writeAllStackTraces();
                ex.printStackTrace();
            }

            RxLogWriter.LOG.debug("future finished");

            executor.shutdown();

            // Only OK_OPTION records paths; with several DICOMDIRs, the file from the last
            // successful load is what getOpenedDicomDir returns.
            if (ddid.getReturnValue() == JOptionPane.OK_OPTION)
            {
                dataModel.update3dFilePaths(ddid.getImported3dFilePaths());

                String lastFileName = ddid.getLastOpenedFilename();
                if (lastFileName != null)
                {
                    File lastFile = new File(lastFileName);
                    if (lastFile.exists())
                    {
                        m_initialDicomDirFile = lastFile;
                    }
                }
            }
        }
    }

    /**
     * Each existing archive is extracted and its contents queued, then the archive is deleted.
     */
    public void autoImportZipFiles(ArrayList <String> zipPaths)
    {
        for(String path : zipPaths)
        {
            File file = new File(path);
            if (!file.exists()) continue;
            // Encrypted archives are extracted into the folder that holds the archive.
            String strExtractPath = file.getParent();

            zip4jWrapper zipW = new zip4jWrapper(path, false);

            // The user is asked again until a password extracts every entry or the prompt is
            // cancelled; cancelling (null input) skips the archive, while a blank entry just asks
            // again.
            if (zipW.isEncrypted())
            {
                boolean extractOk = false;
                boolean skip = false;
                do // password given/not canceled and extract not ok
                {
                    String[] vals = null;
                    String inputs = new String();
                    String input = (String) JOptionPane.showInputDialog(null,
                            "Give password for " + file.getName(), "Protected patient information",
                            JOptionPane.PLAIN_MESSAGE, null, vals, inputs);
                    String password = null;
                    if (input == null)
                    {
                        skip = true;
                    }
                    else if (!input.trim().equals(""))
                    {
                        password = input.trim();
                        ArrayList <String> names = zipW.getFileNamesInZIP();
                        for (Iterator <String> itr = names.iterator(); itr.hasNext();)
                        {
                            String name = itr.next();
                            if (!staysInsideFolder(strExtractPath, name))
                            {
                                RxLogWriter.LOG.info("ZIP entry points outside the extract folder, skipping archive: " + name);
                                extractOk = false;
                                skip = true;
                                break;
                            }
                            RxLogWriter.LOG.debug("File: " + name + " in ZIP.  Extract it to folder: " + strExtractPath);
                            extractOk = zipW.extractSingleFile(name, strExtractPath, password);
                            // A failed extraction shows a warning that names the entry and ends
                            // this attempt, after which the loop asks for the password again.
                            if (!extractOk)
                            {
                                JOptionPane.showMessageDialog(null,
                                        "<html>" + ResBase.E_FAILED_TO_EXTRACT + " '" + name + "'. <br />"
                                                + ResBase.L_CHECK_YOUR_PASSWORD + ".</html>", ResApp.L_INITIALIZING,
                                        JOptionPane.WARNING_MESSAGE);
                                break;
                            }
                        }
                        // Contents are queued and the archive deleted only when every entry was
                        // extracted; the result of delete is not checked.
                        if (extractOk)
                        {
                            parseExtractedFilesForAutoimport(strExtractPath, names);
                            // delete encrypted zip file
                            file.delete();
                        }
                    }
                }
                while (!skip && !extractOk);
            }
            else
            {
                ArrayList <String> names = zipW.getFileNamesInZIP();
                // Plain archives are extracted into a folder named after the archive:
                // "/data/case.zip" gives "/data/case", and a name that does not end in ".zip" is
                // used as it is.
                String extractPath = path.endsWith(".zip") ? path.substring(0, path.length() - 4) : path;
                // Every entry name is checked before anything is extracted; a single entry outside
                // the folder skips the whole archive.
                boolean entriesInside = true;
                for (String name : names)
                {
                    if (!staysInsideFolder(extractPath, name))
                    {
                        RxLogWriter.LOG.info("ZIP entry points outside the extract folder, skipping archive: " + name);
                        entriesInside = false;
                        break;
                    }
                }
                if (!entriesInside)
                {
                    continue;
                }
                // Contents are queued, and the archive deleted, only when extractAllFiles reports
                // success.
                boolean extractOk = zipW.extractAllFiles(extractPath);
                if (extractOk)
                {
                    parseExtractedFilesForAutoimport(extractPath, names);
                    // delete zip file
                    file.delete();
                }
            }
        }
    }

    /*
     * Checks that a ZIP entry name resolves to a location inside the given folder.
     */
    private static boolean staysInsideFolder(String baseDir, String entryName)
    {
        // Both paths are made canonical, which resolves "..": with base "/data/case" the entry
        // "../x.dcm" becomes "/data/x.dcm" and fails Path.startsWith, which compares whole name
        // elements, so "/data/case2" is not inside "/data/case" either. A null base becomes the
        // current directory via "", and any I/O error answers false.
        try
        {
            File base = new File(baseDir == null ? "" : baseDir).getCanonicalFile();
            File target = new File(base, entryName).getCanonicalFile();
            return target.toPath().startsWith(base.toPath());
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /*
     * Returns the largest volume size (frames * rows * columns) among the auto import dicom files.
     */
    public long getLargestAutoimportVolumeSize()
    {
        // Headers come from every DICOM-bearing queue: files referenced by DICOMDIRs, the DICOM
        // files of sets, and the plain DICOM queue.
        LinkedList <ImportableDicomFile> dcfList = new LinkedList <ImportableDicomFile> ();

        // store paths to dicomfiles inside dicomdirs
        if(m_autoImportDicomDirs != null)
        {
            for(File dicomDirFile : m_autoImportDicomDirs)
            {
                try
                {
                    String fullfilepath = dicomDirFile.getCanonicalPath();
                    String parentFilePath = dicomDirFile.getParent();

                    AttributeList list = new AttributeList();
                    DicomInputStream dis = new DicomInputStream(new BufferedInputStream(new FileInputStream(fullfilepath)));
                    // Reading stops at PixelData, so only the directory records are parsed.
                    list.read(dis, TagFromName.PixelData);
                    dis.close();

                    DicomDirectory treeModel = new DicomDirectory(list);
                    // Referenced file names are resolved against the DICOMDIR's parent folder.
                    Vector filenames = treeModel.findAllContainedReferencedFileNames(parentFilePath);

                    if(filenames != null)
                    {
                        for(Object dcmFilename : filenames)
                        {
                            ImportableDicomFile dcf = new ImportableDicomFile();
                            dcf.m_multiFrameFile = new File((String) dcmFilename);
                            dcfList.add(dcf);
                        }
                    }
                }
                catch (IOException e)
                {
                    RxLogWriter.writeAllStackTraces();
                    RxLogWriter.LOG.catching(e);
                }
                catch (Exception e)
                {
                }
            }
        }
        // add dcm files connecting to pro/stl images
        if(!m_autoImportSets.isEmpty())
        {
            for(DcmAlternativeSet das : m_autoImportSets)
            {
                if(das != null && das.dcmFile != null)
                    dcfList.add(das.dcmFile);
            }
        }
        // and same wise add all single dicom files
        if(!m_autoImportDcms.isEmpty())
        {
            dcfList.addAll(m_autoImportDcms);
        }

        long largestVolumeSize = 0L;
        long tmp = 0;

        for(ImportableDicomFile dcf : dcfList)
        {
            try
            {
                boolean onlyHeader = true;
                DcmImage dcmImage = new DcmImage(onlyHeader);
                try
                {
                    // Only the header of the multi-frame file, or of the first single frame, is
                    // loaded; a load error is logged and the attribute list is read anyway.
                    dcmImage.loadFile(dcf.m_multiFrameFile != null ? dcf.m_multiFrameFile : dcf.m_singleFrames.getFirst());
                }
                catch (Exception e)
                {
                    RxLogWriter.LOG.error("Error loading DICOM image file", e);
                }

                AttributeList al = dcmImage.getAttributeList();

                // Missing tags default to 1, and a single-frame series uses its file count as the
                // frame count: 200 files of 512 × 512 give 52,428,800.
                int frames = Attribute.getSingleIntegerValueOrDefault(al, TagFromName.NumberOfFrames, 1);
                if(dcf.isSingleFrame())
                {
                    frames = dcf.m_singleFrames.size();
                }
                long rows = Attribute.getSingleLongValueOrDefault(al, TagFromName.Rows, 1L);
                long columns = Attribute.getSingleLongValueOrDefault(al, TagFromName.Columns, 1L);

                if(frames > 0 && rows > 0 && columns > 0)
                {
                    // frames is an int but rows and columns are long, so the product is worked out
                    // in long arithmetic.
                    tmp = frames * rows * columns;
                    largestVolumeSize = tmp > largestVolumeSize ? tmp : largestVolumeSize;
                }
            }
            catch (Exception e)
            {
            }
        }
        // The result is 0 when there is no DICOM source or none of them could be read.
        return largestVolumeSize;
    }

    /**
     * When the archive forms a DICOM-plus-alternatives set, only that set is queued and its other
     * entries are ignored; otherwise each entry name, joined to the extract folder through
     * FileTools.formatDirPath, goes through addAutoImportImage.
     */
    private void parseExtractedFilesForAutoimport(String extractPath, ArrayList <String> names)
    {
        Iterator <String> itr = names.iterator();
        String name = null;
        if (parseExtractedSetForAutoImport(extractPath, names))
        {

        }
        else
        {
            while (itr.hasNext())
            {
                name = itr.next();
                String fullPath = FileTools.formatDirPath(extractPath) + name;
                addAutoImportImage(fullPath);
            }
        }
    }


    /**
     * Uses the first listed entry that ends in "dcm" and exists on disk, then gathers the existing
     * entries that start with its base name and end in "pro" or "stl"; returns false when either
     * step finds nothing.
     */
    private boolean parseExtractedSetForAutoImport(String extractPath, ArrayList <String> names)
    {
        String[] alternativeImageSuffixes = new String[] { "pro",
                "stl" };

        boolean hasDCM = false;
        boolean hasAltImages = false;

        String basename = "";
        File dcmFile = null;
        LinkedList <File> altFiles = new LinkedList <File> ();

        for(String str : names)
        {
            if(str.toLowerCase().endsWith("dcm"))
            {
                dcmFile = new File(extractPath, str);
                if(dcmFile.exists())
                {
                    // The base name is lowercased and compared with lowercased entry names:
                    // "Case.DCM" gives "case", which matches "case.pro" and "CASE_face.stl".
                    basename = str.toLowerCase().substring(0, str.toLowerCase().lastIndexOf(SUFFIX_START_STRING));
                    hasDCM = true;
                    break;
                }
            }
        }
        if(hasDCM == false)
            return false;

        for(String str : names)
        {
            for(String altSfx : alternativeImageSuffixes)
            {
                if(str.toLowerCase().startsWith(basename) && str.toLowerCase().endsWith(altSfx))
                {
                    File altFile = new File(extractPath, str);
                    if(altFile.exists())
                    {
                        hasAltImages = true;
                        altFiles.add(altFile);
                    }
                }
            }
        }

        if(hasAltImages == false)
            return false;

        RxLogWriter.LOG.info("Importing extracted files as a set");
        DcmAlternativeSet set = new DcmAlternativeSet();
        // parseDicomFile may turn this into a single-frame series when the name contains "001" and
        // matching sibling files exist.
        set.dcmFile = parseDicomFile(dcmFile);
        set.AlternativeFiles = altFiles;

        if(m_autoImportSets == null)
        {
            m_autoImportSets = new ArrayList <DcmAlternativeSet> ();
        }
        m_autoImportSets.add(set);
        m_hasAutoImportImages = true;

        return true;
    }

    /**
     * Loads the DICOM file, rejects files that DicomTools finds unsuitable for the viewer, and
     * otherwise stores the patient, inserts the image and records a 3D volume's file path. Returns
     * the image, or null on rejection or on any exception.
     */
    public CImage importDcmFile(File file, ViewerData data)
    {
        CImage openedImage = null;
        try
        {
            boolean onlyHeader = true;
            DcmImage dcmImage = new DcmImage(true);
            dcmImage.loadFile(file);

            boolean taltalorUIDFound = DicomTools.isDcmImageAppropriateForViewer(dcmImage);

            if(!taltalorUIDFound)
            {
                final String filename = file.getName();

                // The rejected file's record is removed from m_imageList by matching the end of
                // its stored name; if no record matches, the whole list is cleared, and
                // getOpenTypeList then reports nothing.
                Iterator <ImportedImageInfo> iii = m_imageList.iterator();
                boolean bRemoved = false;
                while(iii.hasNext())
                {
                    String imagename = iii.next().m_imageName;
                    if(imagename.endsWith(filename))
                    {
                        iii.remove();
                        bRemoved = true;
                        break;
                    }
                }
                if(!bRemoved)
                {
                    RxLogWriter.LOG.info("Could not find proper entry in imageList. Setting imagelist empty.");
                    m_imageList = new ArrayList <ImportedImageInfo> ();
                }

                // The error dialog is queued on the Swing event thread, and this method returns at
                // once without waiting for it.
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String errorMsg = ResResource.MSG_DICOM_MEDIA_IN_FILE_NOT_SUPPORTED;
                        try
                        {
                            // The message is used as a format string with the file name as its
                            // argument; if formatting throws IllegalFormatException, the
                            // unformatted text is shown.
                            errorMsg = String.format(errorMsg, filename);
                        }
                        catch (IllegalFormatException e)
                        {
                            RxLogWriter.LOG.info("Could not format error message: " + errorMsg);
                        }
                        JOptionPane.showMessageDialog(m_viewer.getMainFrame(), errorMsg, RxText.E_ERROR,
                                JOptionPane.ERROR_MESSAGE);
                    }
                });
                return null;
            }

            CDecodedImage cdimage = dcmImage.getCDImage();
            CImage cimage = cdimage.getCImage();

            // The 3D case is image type 5 with subtype 1; for other images that are not raw and
            // carry no pixel array, the whole file's bytes become the image data.
            boolean bIs3DImage = cimage.getImageType() == 5 &&
                                         cimage.getImageSubType() == 1;

            // if there is no image data (arrImage) we get it from the file
            if (!bIs3DImage && !cimage.isRawImage() && cimage.getArrImage() == null)
            {
                byte[] arrImage = FileTools.readAsBytes(file);
                cimage.setImageArr(arrImage);
            }

            CPatient cpatient = dcmImage.getPatient();

            CPatient importedPatient = storePatient(cpatient);
            int imageId = m_viewer.insertImage(cimage, importedPatient);
            // For a 3D volume, the canonical file path is stored in the data model under the new
            // image id, e.g. id 42 maps to "/data/ct.dcm".
            boolean is3D = cimage.is3dVolume();
            if(is3D)
            {
                String filename = file.getCanonicalPath();
                Hashtable <Integer, String> paths = new Hashtable <Integer, String> ();
                paths.put(imageId, filename);
                data.update3dFilePaths(paths);
            }
            openedImage = cimage;
        }
        catch (Exception e)
        {
            RxLogWriter.LOG.error("ViewerImproter: importDcmFile: ", e);
            RxLogWriter.writeAllStackTraces();
        }

        return openedImage;
    }

    /**
     * Loads every frame file, checks only the first one for viewer suitability, and joins the
     * decoded frames into one multi-frame image that is stored with the series' patient.
     */
    private CImage importSingleFrameDcm(ImportableDicomFile dcm)
    {
        if(dcm == null || dcm.isSingleFrame() == false)
            return null;

        CImage cimage = null;
        try
        {
            LinkedList <File> frames = dcm.m_singleFrames;
            DcmImage dcmImage = null;
            CPatient cpatient = null;
            boolean bFirst = true;

            LinkedList <CDecodedImage> cdimages = new LinkedList <CDecodedImage> ();

            for(File file : frames)
            {
                dcmImage = new DcmImage();
                DcmImage.setProgressMonitor(null);
                dcmImage.loadFile(file);

                if(bFirst)
                {
                    bFirst = false;
                    boolean taltalorUIDFound = DicomTools.isDcmImageAppropriateForViewer(dcmImage);

                    // Unlike importDcmFile, the error dialog here is shown on the current thread
                    // and is modal, so it blocks until dismissed.
                    if(!taltalorUIDFound)
                    {
                        final String filename = file.getName();

                        Iterator <ImportedImageInfo> iii = m_imageList.iterator();
                        boolean bRemoved = false;
                        while(iii.hasNext())
                        {
                            String imagename = iii.next().m_imageName;
                            if(imagename.endsWith(filename))
                            {
                                iii.remove();
                                bRemoved = true;
                                break;
                            }
                        }
                        if(!bRemoved)
                        {
                            RxLogWriter.LOG.info("Could not find proper entry in imageList. Setting imagelist empty.");
                            m_imageList = new ArrayList <ImportedImageInfo> ();
                        }

                        String errorMsg = ResResource.MSG_DICOM_MEDIA_IN_FILE_NOT_SUPPORTED;
                        try
                        {
                            errorMsg = String.format(errorMsg, filename);
                        }
                        catch (IllegalFormatException e)
                        {
                            RxLogWriter.LOG.info("Could not format error message: " + errorMsg);
                        }
                        JOptionPane.showMessageDialog(m_viewer.getMainFrame(), errorMsg, RxText.E_ERROR,
                                JOptionPane.ERROR_MESSAGE);
                        return null;
                    }
                }
                CDecodedImage cdimage = dcmImage.getCDImage();
                cdimages.add(cdimage);

                // The patient comes from the first frame that provides one.
                if(cpatient == null)
                {
                    cpatient = dcmImage.getPatient();
                }
            }

            cimage = ImageTools.createMFCImageFromSingleFrames(cdimages, cpatient);

            IDicomImportMediator dicomImporter = new DicomImportMediator();
            // The series' XML path, which may be null, is passed along with the combined image and
            // its patient.
            TransferTools.importCImageValues(dicomImporter, null, cimage, dcm.m_XMLpath, true, cpatient,
                    null, false);
            // mark the image as stacked in viewer
            ImageAttrib stackedInViewerAttrib = new ImageAttrib();
            stackedInViewerAttrib.setAttribType(500);
            // The stacked-in-viewer attribute takes the value 1.
            stackedInViewerAttrib.setIntValue(1);

            cimage.replaceAttribute(stackedInViewerAttrib);
            CPatient importedPatient = storePatient(cpatient);
            m_viewer.insertImage(cimage, importedPatient);
        }
        catch (Throwable t)
        {
            RxLogWriter.LOG.info("ViewerImporter: importSingleFrameDcm: Throwable: " + t.getMessage());
            RxLogWriter.LOG.catching(t);
        }
        // Returns null when the series is rejected or fails before the combined image is built;
        // once built, the image is returned even if a later step threw.
        return cimage;
    }

    public File getOpenedDicomDir()
    {
        // The last DICOMDIR file recorded by autoImportDicomDirs, or null if no load was confirmed
        // with OK.
        return m_initialDicomDirFile;
    }

    public CPatient getPatientToSet()
    {
        // Set only at the end of a successful autoImport; null before that.
        return m_CPatientToSet;
    }

    /**
     * Compares by external ID when both patients have one; otherwise it needs equal, non-null last
     * names and equal, non-null first names. Same last name with one first name null gives false,
     * so the two count as different.
     */
    private boolean isSamePatient(CPatient pat1, CPatient pat2)
    {
        if((pat1.getExternalID() != null) && (pat2.getExternalID() != null))
        {
            return pat1.getExternalID().equals(pat2.getExternalID());
        }
        else
        {
            if((pat1.getLastName() != null) && (pat2.getLastName() != null))
            {
                boolean isSame = pat1.getLastName().equals(pat2.getLastName());
                if(isSame && (pat1.getFirstName() != null) && (pat2.getFirstName() != null))
                {
                    return pat1.getFirstName().equals(pat2.getFirstName());
                }
            }
        }
        return false;
    }

    /**
     * A patient is created through storePatient(null) first and its fields are then filled from
     * the located info file; null is returned when no info file is found.
     */
    private CPatient parsePatientFromInfoFile(String imgFileName)
    {
        CPatient cpatient = null;
        try
        {
            File infoFile = ImgImporter.locateInfoFile(imgFileName);
            if (infoFile != null && infoFile.exists())
            {
                cpatient = storePatient(null);
                ExportTools.updateInfoFromFile(infoFile.getAbsolutePath(), (ImageInfo) null, cpatient);
            }
        }
        catch (Exception e)
        {
            RxLogWriter.LOG.info("RxViewer: failed to parse patient from infofile: " + e.getMessage());
            RxLogWriter.LOG.catching(e);
        }
        return cpatient;
    }

    public CPatient createDemoPatient()
    {
        Person per = new Person();

        // Each call passes a new patient named "DEMO IMAGES" with an empty first name to
        // m_viewer.createPatient.
        per.setFirstName("");
        per.setLastName("DEMO IMAGES");

        CPerson cperson = new CPerson(per, new LinkedList <PersonAttrib> (), new LinkedList <Address> ());
        CPatient cpatient = new CPatient(cperson);
        return storePatient(cpatient);
    }

    /**
     * Every patient creation in this class goes through here, and callers go on with the returned
     * patient rather than the argument.
     */
    private CPatient storePatient(CPatient cpatient)
    {
        CPatient insertedPatient = m_viewer.createPatient(cpatient);
        return insertedPatient;
    }

    /**
     * Reads the file as UTF-8 first; if that throws, it reads again through the other FileTools
     * overload, and any exception from that second read reaches readImages.
     */
    private static LinkedList <String> readInfoFile(String filename) throws Exception
    {
        LinkedList <String> lines = null;
        try
        {
            lines = FileTools.readTextFile(new File(filename), false, "UTF-8");
        }
        catch (Exception e)
        {
            RxLogWriter.LOG.info("ExportTools: readInfoFile: not an UTF-8 file, reading ascii way: " + filename);
            lines = FileTools.readTextFile(new File(filename), false);
        }
        return lines;
    }
}
