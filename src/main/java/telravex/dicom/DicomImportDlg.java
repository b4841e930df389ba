/*
 * Lets the user pick DICOM files or folders, lists them in a table, and stores the selected images
 * with their patients through the resource and imaging proxies. Loading runs on a background
 * thread that parses headers in parallel, keeps one header-loaded DcmImage per row in
 * m_imageTable, and merges adjacent single-frame CT files of one series into one row. onOK then
 * walks the selected rows on another thread, inserts the first row's patient, stacks each merged
 * series into one multi-frame image, inserts every image and disposes the dialog. Table and cursor
 * changes are posted to the Swing event thread, and m_LoadFilesThread lets the first-show logic
 * wait for a load before it opens the file chooser.
 */
package telravex.dicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.SpecificCharacterSet;
import com.pixelmed.dicom.TagFromName;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.IllegalFormatException;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.DoubleAdder;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import belsatec.res.ResViewer;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import valroro.pmdicom.StorageMsgIn;
import valroro.service.DcmImage;
import valroro.tools.DicomTools;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * Dialog whose m_ReturnValue is set to 0 when an import completes through onOK or
 * selectFileAndCloseDlg; onCancel leaves the result to RxDialog.
 */
public class DicomImportDlg extends RxDialog
{
    private static final String      TITLE = ResViewer.T_SELECT_DICOM;

    private IResourceProxy           m_ResourceProxy;
    private IImagingProxy            m_ImagingProxy;

    /**
     * Rows are the DcmFileInfo list built by loadDicomFilesToTable; after merging, one row can
     * stand for a whole single-frame series.
     */
    private TableModelDcmFileInfo    m_model;
    private RxTable<DcmFileInfo>     m_table;
    private RxTextField              m_pathField;
    /**
     * onOK sets this to each selected row in turn, so after an import it holds the last row
     * processed; it is null when the single-file load failed.
     */
    private DcmFileInfo              m_selectedDcmInfo;
    /**
     * The folder passed to setDcmFolder or setDcmFolderForViewer, the parent of the first file
     * given to setDcmFilesForViewer, or the parent of a single imported file.
     */
    private File                     m_selectedFolder;
    /**
     * Maps each listed row to its header-loaded image; loader threads put into it concurrently,
     * and Hashtable synchronizes each of its methods; cleanUp empties it.
     */
    private Hashtable<DcmFileInfo,DcmImage>  m_imageTable = new Hashtable<>();
    /**
     * Image ID to file path for each inserted image of type 5, subtype 1; each new load replaces
     * the table, so a reference taken earlier from getImported3dFilePaths keeps only the earlier
     * entries.
     */
    private Hashtable<Integer,String>        m_Imported3DFilePaths = new Hashtable<>();
    /**
     * Parent for the file chooser and for the unsupported-file error message.
     */
    private Frame                    m_frameOwner;

    //********************************************************************************************

    public DicomImportDlg(Frame frameOwner, IResourceProxy resourceProxy, IImagingProxy iProxy)
    {
        super(frameOwner, TITLE, true, true);

        // Both proxies are used only at import time: the resource proxy stores patients, the
        // imaging proxy is handed to ImageTools.insertImage.
        m_ResourceProxy = resourceProxy;
        m_ImagingProxy = iProxy;
        m_frameOwner = frameOwner;
        // A failure while building the UI is only logged, so the dialog is still constructed;
        // later calls that use m_table or m_pathField would then meet null fields.
        try
        {
            createUI();
            if (frameOwner != null)
                setLocationRelativeTo(frameOwner);
        }
        catch(Exception e)
        {
            RxLogWriter.LOG.error("DicomImportDlg: createUI(): ", e);
        }

        setResizable(true);
    }

    /**
     * One-shot flag for the first-show logic in setVisible.
     */
    boolean m_Once = true;
    /**
     * Latest background load thread started by a browse or by one of the set methods; the
     * first-show waiter joins it.
     */
    Thread m_LoadFilesThread = null;
    /**
     * The first call to reach this override triggers the one-shot check, whether it shows or hides
     * the dialog; createUI ends with such a call. The check runs on its own thread so the join
     * never blocks the event thread.
     */
    public void setVisible( boolean flag )
    {
        super.setVisible( flag );
        if( m_Once )
        {
            m_Once = false;
            // wait for any pending file load, then open the browser if nothing was loaded
            final Thread waiter = new Thread
            (
                new Runnable(){ public void run(){
                    // Joining ensures the workers have filled m_imageTable before it is tested; an
                    // interrupted join is ignored and the test runs anyway.
                    if( m_LoadFilesThread != null )
                    {
                        try
                        {
                            m_LoadFilesThread.join();
                        }
                        catch(Exception e)
                        {
                        }
                    }
                    // An empty table here means no load ran or every file failed or was rejected,
                    // so the file chooser opens, on the event thread because it shows Swing UI.
                    if(m_imageTable.isEmpty())
                    {
                        SwingUtilities.invokeLater(
                        new Runnable(){ public void run(){
                            onBrowseButton();
                        }});
                    }
                }}
            );
            // The waiter is started from the event thread, after the events already queued there.
            SwingUtilities.invokeLater(new Runnable(){ public void run(){
                waiter.start();
            }});
        }
    }

    protected int getHelpCode()
    {
        // Nothing
        return 0;
    }

    /**
     * Imports every selected row on a separate thread, then closes the dialog with return value 0;
     * an empty table skips the warning and closes without importing anything.
     */
    public void onOK()
    {
        m_selectedDcmInfo = null;
        // With rows present but none selected, only a warning is shown and the dialog stays open.
        if ((m_table.getSelectedRowCount() == 0) && (m_model.getRowCount() > 0))
            JOptionPane.showMessageDialog(this, ResViewer.MSG_SELECT_IMAGE);
        else
        {
            Thread opener = new Thread
            (
                new Runnable()
                {
                    public void run()
                    {
                        // The monitor starts with the note "1/N..." where N is the selection size;
                        // zero delays make it pop up at once.
                        ProgressMonitor m_ProgressMonitor = new ProgressMonitor(DicomImportDlg.this, ResImg.L_IMPORT_DICOM, "1/"+DicomImportDlg.this.m_table.getSelectedRows().length+"...", 0, 100);
                        m_ProgressMonitor.setMillisToDecideToPopup( 0 );
                        m_ProgressMonitor.setMillisToPopup( 0 );
                        m_ProgressMonitor.setProgress( 1 );
                        boolean first = true;
                        CPatient op = null;
                        int to_import = DicomImportDlg.this.m_table.getSelectedRows().length;
                        int imported = 1;
                        for (int row : DicomImportDlg.this.m_table.getSelectedRows())
                        {
                            m_ProgressMonitor.setNote(imported+"/"+to_import+"...");
                            // Progress reflects rows finished before this one; with 4 rows it goes
                            // 0, 25, 50, 75.
                            int progress = ((imported-1) * 100) / to_import;
                            m_ProgressMonitor.setProgress(progress);
                            imported++;
                            DicomImportDlg.this.m_selectedDcmInfo = DicomImportDlg.this.m_model.getItemAt(row);
                            // Only the first row that has a DcmFileInfo gets its patient inserted,
                            // and op is then attached to every image of this import; if that first
                            // patient is null, op stays null for all rows.
                            if ((DicomImportDlg.this.m_selectedDcmInfo != null) && (first))
                            {
                                first = false;
                                CPatient patient = DicomImportDlg.this.m_selectedDcmInfo.getCPatient();
                                if (patient != null)
                                {
                                    DicomImportDlg.this.insertPatientToDB(patient);
                                    op = patient;
                                }
                            }
                            if (DicomImportDlg.this.m_selectedDcmInfo != null)
                            {
                                // The header-loaded image stored for this row by loadDicomFile.
                                DcmImage image = DicomImportDlg.this.m_imageTable.get(DicomImportDlg.this.m_selectedDcmInfo);
                                // A non-null frame list marks a merged CT series row, whose list
                                // starts with the row itself.
                                if ((DicomImportDlg.this.m_selectedDcmInfo.getSingleFrames() != null))
                                {
                                    // series of single-frame files, stacked into one multi-frame image
                                    LinkedList<CDecodedImage> cdimages = new LinkedList<>();
                                    CPatient cpatient = null;
                                    CImage cimageMF = null;
                                    try
                                    {
                                        boolean ffirst = true;
                                        // Fast reading copies raw samples straight from each file
                                        // at its pixel-data offset instead of decoding it; the
                                        // checks below, made on the first decoded slice, switch it
                                        // off.
                                        boolean can_fast_read = true; // assume for all frames
                                        boolean big_endian = false; // assume for all frames
                                        int rescale_offset = 0; // assume for volume
                                        long start_time = System.currentTimeMillis();
                                        // Counts the leading slices that could not be decoded; it
                                        // ends as the index of the first decoded slice.
                                        int offset = 0;
                                        for (DcmFileInfo dfi : DicomImportDlg.this.m_selectedDcmInfo.getSingleFrames()) // first pass collects meta and tries to read first slice, checking transfer syntax to see if fast read can be used
                                        {
                                            DcmImage dcmimage = new DcmImage();
                                            File f = dfi.getFile();

                                            // A file without a known pixel-data offset rules out
                                            // fast reading; only files up to the first decoded one
                                            // are checked.
                                            if((dfi.getPixelDataOffset() > 0))
                                                ;
                                            else can_fast_read = false;

                                            if(f.exists())
                                            {
                                                dcmimage.loadFile(f);
                                                CDecodedImage cdimage = dcmimage.getCDImage();
                                                if (cdimage != null)
                                                {
                                                    cdimages.add(cdimage);
                                                    // Falls back to -99999.0 when the file has no
                                                    // rescale intercept.
                                                    double rescale = Attribute.getSingleDoubleValueOrDefault(dcmimage.getAttributeList(), TagFromName.RescaleIntercept, -99999.0);
                                                    Double defi = Double.parseDouble("-1000");
                                                    // The offset is the intercept minus -1000, and
                                                    // intercepts of -1000 and -1024 leave it at 0; for
                                                    // an intercept of 0 it becomes 1000, added later to
                                                    // each fast-read sample.
                                                    if((rescale != defi) && (rescale != -1024))
                                                    {
                                                        rescale_offset = (int)(rescale - defi); // rescale_offset
                                                        RxLogWriter.LOG.debug("DicomImportDlg:create:multiframe:adjusting volume data for rescale intercept:"+rescale+":"+rescale_offset);
                                                    }
                                                    // The patient of the first decoded slice becomes the
                                                    // patient of the stacked image.
                                                    cpatient = dcmimage.getPatient();
                                                    ffirst = false;
                                                    // Fast reading assumes 16-bit samples, so fewer than
                                                    // 12 bits per pixel switches it off.
                                                    if(cdimage.getBitsPerPixel() < 12)
                                                    {
                                                        RxLogWriter.LOG.debug("DicomImportDlg:create:multiframe:can not fast read bit depth:"+cdimage.getBitsPerPixel());
                                                        can_fast_read = false;
                                                    }
                                                    // The raw copy writes into the raster's short array,
                                                    // which only a DataBufferUShort provides.
                                                    if(!(cdimage.getImage().getRaster().getDataBuffer() instanceof DataBufferUShort))
                                                    {
                                                        RxLogWriter.LOG.debug("DicomImportDlg:create:multiframe:can not fast read buffer format:"+cdimage.getImage().getRaster().getDataBuffer().getClass().getName());
                                                        can_fast_read = false;
                                                    }
                                                    // Every branch below ends the first pass, so only
                                                    // one slice is decoded here; the log text names the
                                                    // transfer syntax each UID is handled as, and any
                                                    // other syntax disables fast reading.
                                                    String tx = Attribute.getSingleStringValueOrEmptyString(dcmimage.getAttributeList(), TagFromName.TransferSyntaxUID);
                                                    if(tx.equals("1.2.840.10008.1.2.2"))
                                                    {
                                                        RxLogWriter.LOG.debug("DicomImportDlg:create:multiframe:explicitVRBigEndian");
                                                        big_endian = true;
                                                        break;
                                                    }
                                                    else if(tx.equals("1.2.840.10008.1.2.1"))
                                                    {
                                                        RxLogWriter.LOG.debug("DicomImportDlg:create:multiframe:explicitVRLittleEndian");
                                                        break;
                                                    }
                                                    else if(tx.equals("1.2.840.10008.1.2"))
                                                    {
                                                        RxLogWriter.LOG.debug("DicomImportDlg:create:multiframe:ImplicitVRLittleEndian");
                                                        break;
                                                    }
                                                    else
                                                    {
                                                        RxLogWriter.LOG.debug("DicomImportDlg:create:multiframe:can not fast read transfer syntax:"+tx);
                                                        can_fast_read = false;
                                                        break;
                                                    }
                                                }
                                            }
                                            // The break above skips this increment, so offset
                                            // stays at the decoded slice's index; if slice 0 is
                                            // missing and slice 1 decodes, offset is 1 and the
                                            // second pass starts at 2.
                                            offset++;
                                        }
                                        // The list is copied to an array for indexed access in the
                                        // second pass.
                                        int files = DicomImportDlg.this.m_selectedDcmInfo.getSingleFrames().size();
                                        DcmFileInfo[] files_to_read = new DcmFileInfo[files];
                                        DicomImportDlg.this.m_selectedDcmInfo.getSingleFrames().toArray(files_to_read);
                                        // This pass starts after the slice the first pass
                                        // decoded. Without fast reading, each slice is decoded
                                        // fully. A slice that throws is logged and left out of the
                                        // stack.
                                        for (int i = offset + 1; i < files; i++)
                                        {
                                            try
                                            {
                                                DcmImage dcmimage = new DcmImage();
                                                File f = files_to_read[i].getFile();
                                                // Slow path: each slice is fully decoded by
                                                // DcmImage, and a null decode is simply not stacked.
                                                if(!can_fast_read)
                                                {
                                                    dcmimage.loadFile(f);
                                                    CDecodedImage cdimage = dcmimage.getCDImage();
                                                    if (cdimage != null)
                                                    {
                                                        cdimages.add(cdimage);
                                                    }
                                                }
                                                else
                                                {
                                                    DcmFileInfo dfi = files_to_read[i];
                                                    // Fast path: every slice reuses a copy of the first
                                                    // slice's image header, with only the Z coordinate
                                                    // taken from its own file info.
                                                    CDecodedImage cdimage = new CDecodedImage(new CImage(cdimages.getFirst().getCImage())); // copy cimage
                                                    cdimage.setZCoord(dfi.getZCoord());
                                                    // A fresh image shaped like the first slice, whose
                                                    // short array receives the raw samples.
                                                    BufferedImage cop = ImageTools.createCompatibleImage(cdimages.getFirst().getImage());
                                                    cdimage.setImage(cop);
                                                    short[] data = ((DataBufferUShort)(cop.getRaster().getDataBuffer())).getData();
                                                    // The whole file is read into memory in one call.
                                                    int size = (int)f.length(), bytesread = 0;
                                                    byte[] buf = new byte[size];
                                                    try
                                                    {
                                                        FileInputStream fis = new FileInputStream(f);
                                                        bytesread = fis.read(buf , 0, size ); // read file into bytes[]
                                                        fis.close();
                                                    }
                                                    catch(Exception e)
                                                    {
                                                        RxLogWriter.LOG.catching(e);
                                                    }
                                                    // A short read is only logged; the unread tail of
                                                    // the buffer stays zero.
                                                    if(bytesread != size)
                                                        RxLogWriter.LOG.debug("DicomImportDlg:create:multiframe:read only:"+bytesread+":of:"+size);
                                                    ByteBuffer bb = ByteBuffer.wrap(buf);
                                                    // A ByteBuffer starts big-endian, so only
                                                    // little-endian files need the order set.
                                                    if(!big_endian)
                                                    {
                                                        bb.order(ByteOrder.LITTLE_ENDIAN);
                                                    }
                                                    try
                                                    {
                                                        // An offset past the end of the buffer throws, and
                                                        // the slice is logged and left out of the stack.
                                                        bb.position(dfi.getPixelDataOffset());
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        RxLogWriter.LOG.debug("DicomImportDlg:create:multiframe:pixel offset:"+dfi.getPixelDataOffset()+":bb:"+bb.position());
                                                        RxLogWriter.LOG.catching(e);
                                                        continue;
                                                    }
                                                    ShortBuffer sb = bb.asShortBuffer();
                                                    // Reads at most one image's worth of shorts; if
                                                    // fewer shorts remain after the offset, get throws
                                                    // BufferUnderflowException and the per-slice catch
                                                    // drops the slice.
                                                    sb.get(data, 0, Math.min(data.length, buf.length/2)); // data array (image data) may be smaller than buffer
                                                    // The rescale offset applies only to slices read on
                                                    // this fast path.
                                                    if(rescale_offset != 0)
                                                    {
                                                        for(int k=0;k<data.length;k++)
                                                            data[k] += rescale_offset;
                                                    }
                                                    cdimages.add(cdimage);
                                                }
                                            }
                                            catch(Exception ex)
                                            {
                                                RxLogWriter.LOG.error(ex);
                                            }
                                        }
                                        // Logs the stacking time in seconds.
                                        RxLogWriter.LOG.debug("DicomImportDlg:create multiframe:single frame stack read time:"+(float)((System.currentTimeMillis() - start_time)/1000.0));
                                    }
                                    catch (Exception e)
                                    {
                                        RxLogWriter.LOG.catching(e);
                                    }
                                    // Stacking needs at least one slice and the patient found in
                                    // the first pass.
                                    if ((cdimages != null) && (!cdimages.isEmpty()) && (cpatient != null))
                                    {
                                        try
                                        {
                                            // Builds the multi-frame image from the collected
                                            // slices in list order, then tags it with attribute
                                            // type 500 set to 1.
                                            cimageMF = ImageTools.createMFCImageFromSingleFrames(cdimages, cpatient);
                                            ImageAttrib stackedInViewerAttrib = new ImageAttrib();
                                            stackedInViewerAttrib.setAttribType(500);
                                            stackedInViewerAttrib.setIntValue(1);
                                            cimageMF.replaceAttribute(stackedInViewerAttrib);
                                        }
                                        catch (Throwable e)
                                        {
                                            RxLogWriter.LOG.catching(e);
                                        }
                                        if (cimageMF != null)
                                        {
                                            CDecodedImage cdimageMF = new CDecodedImage(cimageMF);
                                            RawImage rawImage = cdimageMF.getCImage().getRawImage();
                                            if (rawImage != null)
                                            {
                                                // The middle frame becomes the preview: 5 frames
                                                // give index 3, 2 frames give 1, and for 1 frame
                                                // (1+1)/2 equals the count, so index 0 is used.
                                                int nFrame = (rawImage.getNumFrames() + 1) / 2;
                                                if (nFrame >= rawImage.getNumFrames())
                                                    nFrame = 0;
                                                BufferedImage bimage = null;
                                                try
                                                {
                                                    bimage = rawImage.getFrameAsBufferedImage(nFrame, 16);
                                                }
                                                catch (Exception e)
                                                {
                                                    RxLogWriter.LOG.catching(e);
                                                }
                                                cdimageMF.setImage(bimage);
                                            }
                                            // The series row's own DcmImage receives the stacked
                                            // image, so the insert below stores the stack instead
                                            // of the first slice.
                                            image.setCDImage(cdimageMF);
                                            // The cleared path means the stacked image is inserted
                                            // without a source file path.
                                            DicomImportDlg.this.m_selectedDcmInfo.setFilePath(null);
                                        }
                                    }
                                }
                                else if (image.getSourceFileName() == null)
                                {
                                    // A row whose header-loaded image has no source file name is
                                    // reloaded from its file, with the same true flag
                                    // loadDicomFile passes.
                                    image = new DcmImage(true);
                                    try
                                    {
                                        image.loadFile(DicomImportDlg.this.m_selectedDcmInfo.getFile());
                                    }
                                    catch(Exception e)
                                    {
                                        RxLogWriter.LOG.catching(e);
                                    }
                                }

                                RxLogWriter.LOG.debug("insert:"+DicomImportDlg.this.m_selectedDcmInfo.getFileName()+":"+image.getCDImage().getImageDateTime()+":"+image.getCDImage().getImageInfo().getImageDate());
                                // Every image of this import is attached to the patient inserted
                                // for the first row.
                                image.setPatient(op);
                                // Null for a stacked series, since its path was cleared above.
                                String fileName = DicomImportDlg.this.m_selectedDcmInfo.getFilePath();
                                if (image != null)
                                    insertImageToDB(image, fileName);
                            }
                        }
                        // Closes the monitor, frees the loaded images and disposes the dialog from
                        // this worker thread after all rows are processed.
                        m_ProgressMonitor.close();
                        cleanUp();
                        m_ReturnValue = 0;
                        dispose();
                    }
                }
            );
            opener.start();
        }
    }


    /**
     * Drops the loaded images before the dialog is cancelled.
     */
    public void onCancel()
    {
        cleanUp();
        super.onCancel();
    }

    /**
     * Returns the live table, which the next load replaces with a new one.
     */
    public Hashtable<Integer,String> getImported3dFilePaths()
    {
        return m_Imported3DFilePaths;
    }
    
    /**
     * After this, m_imageTable lookups return null, while m_selectedDcmInfo stays readable.
     */
    private void cleanUp()
    {
        // Do not keep extra data
        m_imageTable.clear();
    }

    /**
     * The last row processed by onOK or the single file loaded by selectFileAndCloseDlg.
     */
    public DcmFileInfo getSelectedDcmFileInfo()
    {
        return m_selectedDcmInfo;
    }

    public File getSelectedFolder()
    {
        return m_selectedFolder;
    }
    
    /**
     * The model is updated on the event thread; callers pass null before starting a new load.
     */
    private void setDataToTable(final LinkedList<DcmFileInfo> data)
    {
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                m_model.setData(data);
                m_model.fireTableDataChanged();
            }
        });
    }

    /**
     * Loader threads use this to switch the wait cursor on and off through the event thread.
     */
    private void setCursorToGui(final Cursor cursor)
    {
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                setCursor(cursor);
            }
        });
    }

    // Scans the first bytes of a DICOM file for a fixed set of tags without a full parse
    private DcmFileInfo fastParseDicomFile(File file)
    {
        // Returns null unless an acquisition or study date is found in the scanned bytes.
        DcmFileInfo retInfo = null;
        int size = (int)file.length(), bytesread = 0;
        // Only the first 51200 bytes are scanned, and a single read may return fewer; tags beyond
        // what was read are not found.
        byte[] buf = new byte[51200];
        try
        {
            FileInputStream fis = new FileInputStream(file);
            bytesread = fis.read(buf ); // read file into bytes[]
            fis.close();
        }
        catch(Exception e)
        {
            RxLogWriter.LOG.catching(e);
        }
        // Mutable holders let the tag table point at destinations that the parse fills in; -1
        // means not found.
        AtomicInteger date = new AtomicInteger(-1), time = new AtomicInteger(-1), studydate = new AtomicInteger(-1), studytime = new AtomicInteger(-1), dob = new AtomicInteger(-1);
        // DoubleAdder destinations accumulate, so a value found twice is summed rather than
        // replaced.
        DoubleAdder slice_thickness = new DoubleAdder(), slice_location = new DoubleAdder(), image_positionX = new DoubleAdder(), image_positionY = new DoubleAdder(), image_positionZ = new DoubleAdder();
        // Sex defaults to "U" when the tag is absent.
        StringBuilder sex = new StringBuilder("U"), patient_name = new StringBuilder(), patient_id = new StringBuilder();
        // The encoding starts as ASCII and changes only when a character-set entry is parsed, so
        // it affects only text tags found after it in the buffer.
        String char_set = new String(), encoding = "ASCII";
        StringBuilder series_uid = new StringBuilder(), modality = new StringBuilder(), sopclass = new StringBuilder();
        // Stays -1 unless a pixel-data entry is matched.
        int pixeldata_offset = -1;
        // group/element bytes, VR bytes, value type, destination(s)
        ArrayList<Object[]> tags_to_look_for = new ArrayList<>();
        // The value-type code picks the parse: 1 an eight-character integer, 2 a six-character
        // integer, 3 the character set, 4 text into a StringBuilder, 5 the pixel-data position, 6
        // backslash-separated decimals into one or three DoubleAdders.
        tags_to_look_for.add(new Object[]{0x00,0x02,0x00,0x02,0x55,0x49,4,sopclass});
        tags_to_look_for.add(new Object[]{0x00,0x08,0x00,0x05,0x43,0x53,3,char_set});
        tags_to_look_for.add(new Object[]{0x00,0x08,0x00,0x12,0x44,0x41,1,date});
        tags_to_look_for.add(new Object[]{0x00,0x08,0x00,0x13,0x54,0x4D,2,time});
        tags_to_look_for.add(new Object[]{0x00,0x08,0x00,0x20,0x44,0x41,1,studydate});
        tags_to_look_for.add(new Object[]{0x00,0x08,0x00,0x30,0x54,0x4D,2,studytime});
        tags_to_look_for.add(new Object[]{0x00,0x08,0x00,0x60,0x43,0x53,4,modality});
        tags_to_look_for.add(new Object[]{0x00,0x10,0x00,0x10,0x50,0x4E,4,patient_name});
        tags_to_look_for.add(new Object[]{0x00,0x10,0x00,0x20,0x4C,0x4F,4,patient_id});
        tags_to_look_for.add(new Object[]{0x00,0x10,0x00,0x30,0x44,0x41,1,dob});
        tags_to_look_for.add(new Object[]{0x00,0x10,0x00,0x40,0x43,0x53,4,sex});
        tags_to_look_for.add(new Object[]{0x00,0x20,0x00,0x0e,0x55,0x49,4,series_uid});
        // The only entry with three destinations, filled from the first three values of the entry.
        tags_to_look_for.add(new Object[]{0x00,0x20,0x00,0x32,0x44,0x53,6,image_positionX,image_positionY,image_positionZ});
        tags_to_look_for.add(new Object[]{0x00,0x18,0x00,0x50,0x44,0x53,6,slice_thickness});
        tags_to_look_for.add(new Object[]{0x00,0x20,0x10,0x41,0x44,0x53,6,slice_location});
        // The boxed pixeldata_offset in this entry is never written; the type 5 case sets the
        // local variable directly.
        tags_to_look_for.add(new Object[]{0x7f,0xe0,0x00,0x10,0x4f,0x57,5,pixeldata_offset});
        int tags = tags_to_look_for.size();
        // Every byte position is tried against every tag; the 20-byte margin covers the fixed
        // reads of tag, VR, length and date or time, while longer values running past the buffer
        // throw and are skipped by the catch.
        outer:
        for(int i=0;i<bytesread-20;i++)
        {
            inner:
            for(int j=0;j<tags;j++)
            {
                int l = 0;
                boolean found = false, endian = false, expl = false;
                // Matches the four tag bytes in the listed order; endian then marks the length as
                // stored high byte first.
                if(((buf[i] & 0xff) == ((Integer)(tags_to_look_for.get(j)[0])).intValue()) && ((buf[i+1] & 0xff) == ((Integer)(tags_to_look_for.get(j)[1])).intValue()) && ((buf[i+2] & 0xff) == ((Integer)(tags_to_look_for.get(j)[2])).intValue()) && ((buf[i+3] & 0xff) == ((Integer)(tags_to_look_for.get(j)[3])).intValue()))
                {
                    found = true;
                    endian = true;
                }
                // Matches with each two-byte half swapped; endian stays false, so the length is
                // read low byte first.
                if(((buf[i] & 0xff) == ((Integer)(tags_to_look_for.get(j)[1])).intValue()) && ((buf[i+1] & 0xff) == ((Integer)(tags_to_look_for.get(j)[0])).intValue()) && ((buf[i+2] & 0xff) == ((Integer)(tags_to_look_for.get(j)[3])).intValue()) && ((buf[i+3] & 0xff) == ((Integer)(tags_to_look_for.get(j)[2])).intValue()))
                    found = true;
                if(!found)
                    continue;
                // The VR bytes decide the layout: when they match, the length sits at offset 6,
                // otherwise at offset 4.
                int type = (int)(tags_to_look_for.get(j)[6]);
                int offs = 4;
                // Pixel-data entries compare only the first VR byte.
                if(type == 5)
                {
                    if(((buf[i+4] & 0xff) == ((Integer)(tags_to_look_for.get(j)[4])).intValue()))
                    {
                        expl = true;
                        offs = 6;
                    }
                }
                else if(((buf[i+4] & 0xff) == ((Integer)(tags_to_look_for.get(j)[4])).intValue()) && ((buf[i+5] & 0xff) == ((Integer)(tags_to_look_for.get(j)[5])).intValue()))
                {
                    expl = true;
                    offs = 6;
                }
                // Only lengths below 256 are read; a non-zero high byte abandons this position and
                // moves on to the next byte.
                if(endian)
                {
                    if(buf[i+offs] == 0)
                        l = buf[i+offs+1] & 0xff;
                    else continue outer;
                }
                else
                {
                    if(buf[i+offs+1] == 0)
                        l = buf[i+offs] & 0xff;
                    else continue outer;
                }
                // The value starts after the length field: two bytes for a VR match, four
                // otherwise, so both layouts put it at i+8.
                if(expl)
                    offs = offs + 2;
                else offs = offs + 4;
                // A zero length skips a tag, except for pixel data, whose position is then
                // recorded and the scan ends.
                if(l <= 0)
                {
                    if(type == 5)
                    {
                        // Both layouts give i+12; a match at i=1000 gives a pixel-data offset of
                        // 1012.
                        pixeldata_offset = i+offs+4;
                        break outer;
                    }
                    continue inner;
                }
                try
                {
                    // Any failure while parsing a value, such as a non-numeric date or a read past
                    // the buffer, abandons this position through the catch.
                    switch(type)
                    {
                        case 1:
                            // Dates are read as eight characters and times as six, then parsed as
                            // integers after trimming.
                            String s = new String(buf, i+offs, 8);
                            ((AtomicInteger)(tags_to_look_for.get(j)[7])).set(Integer.parseInt(s.trim()));
                            break;

                        case 2:
                            s = new String(buf, i+offs, 6);
                            ((AtomicInteger)(tags_to_look_for.get(j)[7])).set(Integer.parseInt(s.trim()));
                            break;

                        case 3:
                            // The character set read here only changes the encoding used for later
                            // type 4 values.
                            char_set = new String(buf, i+offs, l).trim();
                            encoding = getEncodingString(char_set);
                            break;

                        case 4:
                            // Decodes l bytes in the current encoding and replaces the builder's
                            // contents.
                            String s2 = new String(buf, i+offs, l, encoding).trim();
                            StringBuilder dests =  (StringBuilder)(tags_to_look_for.get(j)[7]);
                            dests.setLength(0);
                            dests.append(s2);
                            break;

                        case 5:
                            // Pixel data ends the scan, so tags after it are never searched.
                            pixeldata_offset = i+offs+4;
                            break outer;

                        case 6:
                            s = new String(buf, i+offs, l);
                            String[] split = s.split("\\\\"); // yes it is a backslash, need \\ in regex, \\\\ in Java string
                            // Multi-valued text fills three destinations from the first three
                            // values; a single value goes to the first destination.
                            if(split.length > 1)
                            {
                                double v = Double.parseDouble(split[0]);
                                DoubleAdder destd =  (DoubleAdder)(tags_to_look_for.get(j)[7]);
                                destd.add(v);
                                v = Double.parseDouble(split[1]);
                                destd =  (DoubleAdder)(tags_to_look_for.get(j)[8]);
                                destd.add(v);
                                v = Double.parseDouble(split[2]);
                                destd =  (DoubleAdder)(tags_to_look_for.get(j)[9]);
                                destd.add(v);
                            }
                            else
                            {
                                double v = Double.parseDouble(s);
                                DoubleAdder destd =  (DoubleAdder)(tags_to_look_for.get(j)[7]);
                                destd.add(v);
                            }
                            break;

                    }
                }
                catch(Exception e)
                {
                    // A parse failure moves on to the next byte position.
                    continue outer;
                }
            }
        }
        // Missing times default to 0 once a date is known.
        if(((date.get() >= 0) || (studydate.get() >= 0)) && (patient_name != null))
        {
            if(time.get() < 0)
                time.set(0);
            if(studytime.get() < 0)
                studytime.set(0);
            Person person = new Person();
            StorageMsgIn.parsePersonName(patient_name.toString(), person);
            // The date of birth is set only when a positive value was parsed.
            if(dob.get() > 0)
                person.setDateOfBirth( dob.get() );
            // Only the first character of the sex value is kept.
            if(sex.length() > 0)
                person.setGender( sex.toString().substring(0,1) );
            CPatient cpatient = new CPatient(person, null);
            String filename = file.getName();
            String filepath = file.getPath();
            // The study date and time win when positive; otherwise the acquisition values are
            // used.
            retInfo = new DcmFileInfo(filename, filepath, (studydate.get() > 0) ? studydate.get() : date.get(), (studytime.get() > 0) ? studytime.get() : time.get(), cpatient, file, series_uid.toString(), modality.toString(), pixeldata_offset);
            // This SOP class UID marks the row as enhanced CT, which keeps it out of the series
            // merging in loadDicomFilesToTable.
            if((sopclass != null) && (sopclass.toString().equals("1.2.840.10008.5.1.4.1.1.2.1")))
                retInfo.setEnhancedCT(true);
            // Passes the sums gathered for thickness, location and the three position values, 0
            // where a tag was absent.
            retInfo.setCTParams(slice_thickness.doubleValue(), slice_location.doubleValue(), image_positionX.doubleValue(), image_positionY.doubleValue(), image_positionZ.doubleValue());
        }
        return retInfo;
    }

    /**
     * Loads the file's header into a DcmImage, rejects files the viewer check refuses, and records
     * the image in m_imageTable keyed by the returned row; it returns null on rejection or any
     * exception.
     */
    private DcmFileInfo loadDicomFile(File file)
    {
        DcmFileInfo retInfo = null;

        try
        {
            DcmImage dcmImage;

            if(retInfo == null)
            {
                boolean onlyHeader = true;
                // The same DcmImage is kept in m_imageTable and later used by onOK and
                // selectFileAndCloseDlg.
                dcmImage = new DcmImage(onlyHeader);
                dcmImage.loadFile(file);
                // A rejected file shows a blocking error dialog and yields null, so the row is
                // left out of the table.
                boolean taltalorUIDFound = DicomTools.isDcmImageAppropriateForViewer(dcmImage);
                if (!taltalorUIDFound)
                {
                    String errorMsg = ResResource.MSG_DICOM_MEDIA_IN_FILE_NOT_SUPPORTED;
                    try
                    {
                        // The message takes the file name; if formatting fails, the unformatted
                        // text is shown.
                        errorMsg = String.format(errorMsg, file.getName());
                    } catch (IllegalFormatException e)
                    {
                        RxLogWriter.LOG.info("Could not format error message: " + errorMsg);
                    }
                    JOptionPane.showMessageDialog(m_frameOwner, errorMsg, RxText.E_ERROR,
                            JOptionPane.ERROR_MESSAGE);
                    return null;
                }
                CPatient cpatient = dcmImage.getPatient();

                // The row's date and time come from the decoded image's info.
                ImageInfo imageInfo = dcmImage.getCDImage().getImageInfo();
                int date = imageInfo.getImageDate();
                int time = imageInfo.getImageTime();
                String filename = file.getName();
                String filepath = file.getPath();
                retInfo = new DcmFileInfo(filename, filepath, date, time, cpatient);
                retInfo.setFile(file);
                // Series UID and modality drive the merging of single-frame CT files in
                // loadDicomFilesToTable.
                retInfo.setSeriesUID(dcmImage.getCDImage().getCImage().getStringAttrib(CImage.AT_SERIES_INSTANCE_UID));
                retInfo.setModality(dcmImage.getCDImage().getCImage().getStringAttrib(CImage.AT_MODALITY));
                String sopclass = dcmImage.getCDImage().getCImage().getStringAttrib(CImage.AT_SOP_CLASS_UID);
                if((sopclass != null) && (sopclass.toString().equals("1.2.840.10008.5.1.4.1.1.2.1")))
                    retInfo.setEnhancedCT(true);
            }
            else
            {
                dcmImage = new DcmImage();
            }
            // Stored only for a successful load; the table key is the returned row object.
            m_imageTable.put(retInfo, dcmImage);
        }
        catch(Exception e)
        {
            // Errors are logged with all thread stack traces and yield null.
            RxLogWriter.LOG.catching(e);

            RxLogWriter.LOG.info("DicomImportDlg: loadDicomFile: exception reading file: "+file.getName());
            RxLogWriter.writeAllStackTraces();
        }
        return retInfo;
    }

    /**
     * Shared by all loader threads to drive the progress note.
     */
    private volatile int counter = 0;
    /**
     * Loads the files in parallel on one worker per processor, or fewer when there are fewer
     * files, then merges series rows and posts the result to the table. An empty list makes the
     * worker count 0, and newFixedThreadPool then throws IllegalArgumentException to the caller.
     */
    private void loadDicomFilesToTable(LinkedList<File> fileList)
    {
        ProgressMonitor m_ProgressMonitor = new ProgressMonitor( this, ResImg.L_IMPORT_DICOM, "0/"+fileList.size()+"...", 0, 100 );
        m_ProgressMonitor.setMillisToDecideToPopup( 0 );
        m_ProgressMonitor.setMillisToPopup( 0 );
        m_ProgressMonitor.setProgress( 1 );
        counter = 0;
        int files = fileList.size();
        File[] files_to_read = new File[files];
        fileList.toArray(files_to_read);
        ArrayList<DcmFileInfo> approvedList = new ArrayList<>();
        int iCPUcount = Runtime.getRuntime().availableProcessors();
        if ( files < iCPUcount )
        {
            iCPUcount = files;
        }
        final int CPUcount = iCPUcount;
        ExecutorService m_ThreadPool = Executors.newFixedThreadPool( CPUcount );
        Future<?> [] myFutures = new Future[CPUcount];
        final ArrayList<DcmFileInfo>[] lists = new ArrayList[CPUcount];

        // Each worker takes a contiguous range and the last one also takes the remainder; 10 files
        // on 4 workers give ranges 0-2, 2-4, 4-6 and 6-10.
        int fstep = files / CPUcount;
        for ( int t = 0; t < CPUcount; t++ )
        {
            final int fstart = t * fstep;
            final int fstop = ( t == CPUcount-1 ) ? files : ( fstep * (t + 1) );
            final int ft = t;
            lists[ft] = new ArrayList<>();
            Runnable exec = new Runnable()
            {
                public void run()
                {
                    for ( int i = fstart; i < fstop; i++ )
                    {
                        DcmFileInfo info = null;
                        try
                        {
                            // DICOMDIR index files are skipped by name, case-insensitively.
                            if(files_to_read[i].getName().toLowerCase().equals("dicomdir"))
                                RxLogWriter.LOG.debug("DicomImportDlg:loadDicomFilesToTable:skipping DICOMDIR file");
                            else info = loadDicomFile(files_to_read[i]);
                        }
                        catch(Exception e)
                        {
                            RxLogWriter.LOG.catching(e);
                            RxLogWriter.LOG.info("DicomImportDlg: loadDicomFiles: exception reading file: "+files_to_read[i].getAbsolutePath());
                            RxLogWriter.writeAllStackTraces();
                        }
                        // Each worker fills only its own list, so results need no locking.
                        if(info != null)
                            lists[ft].add( info );
                        counter++;
                        // The note and bar are updated only on every tenth file.
                        if ( (counter % 10) == 0 )
                        {
                            m_ProgressMonitor.setNote(counter+"/"+files+"...");
                            int progress = counter * 100 / files;
                            m_ProgressMonitor.setProgress(progress);
                        }
                    }
                }
            };
            myFutures[t] = m_ThreadPool.submit( exec );
        }

        for ( int t = 0; t < CPUcount; t++ )
        {
            try
            {
                // Waiting in worker order, with failures ignored, and appending each list keeps
                // the input file order whichever worker finishes first.
                myFutures[t].get();
            }
            catch(Exception e1)
            {
            }
            approvedList.addAll( lists[t] );
        }
        // group consecutive single-frame CT files of the same series
        LinkedList<DcmFileInfo> collapsedList = new LinkedList<>();
        int l = approvedList.size();
        for(int i=0;i<l;i++)
        {
            DcmFileInfo cur = approvedList.get(i);
            String uid = cur.getSeriesUID();
            String moda = cur.getModality();
            // Only CT rows with a series UID that are not enhanced CT start a group.
            if((uid != null) && (moda != null) && moda.equals("CT") && !cur.getEnhancedCT())
            {
                int j;
                for(j=i+1;j<l;j++)
                {
                    DcmFileInfo com = approvedList.get(j);
                    String uidc = com.getSeriesUID();
                    // Consecutive rows with the same series UID join the group whatever their
                    // modality; the first different row ends it, so a series split by another row
                    // becomes two groups.
                    if((uidc != null) && uidc.equals(uid))
                    {
                        // The group's list starts with the head row itself, which onOK decodes
                        // first.
                        if(cur.getSingleFrames() == null)
                        {
                            cur.setSingleFrames(new LinkedList<DcmFileInfo>());
                            cur.getSingleFrames().add(cur);
                        }
                        cur.getSingleFrames().add(com);
                    }
                    else break;
                }
            collapsedList.add(cur);
            // Skips the rows absorbed into the group; files A1, A2, A3, B1 of series A, A, A, B
            // give rows A1 (with frames A1 to A3) and B1.
            i = j - 1; // the for loop will add 1
            }
            else
                collapsedList.add(cur);
        }

        m_ProgressMonitor.close();
        // The table update is queued on the event thread, so events posted after this call see the
        // new rows.
        setDataToTable(collapsedList);
    }
    
    /**
     * A failed insert is only logged, and the import continues with the images.
     */
    private void insertPatientToDB(CPatient cpatient)
    {
        try
        {
            m_ResourceProxy.insertCPatient(cpatient);
        }
        catch (Exception e)
        {
            RxLogWriter.LOG.error("DicomImportDlg: insertPatientToDB:", e);
        }
    }

    /**
     * Stores one image through the imaging proxy and records the file path of type 5, subtype 1
     * images; every failure is logged and swallowed, so onOK moves on to the next row.
     */
    private void insertImageToDB(DcmImage dcmImage, String filename)
    {
        try
        {
            CPatient cpatient = dcmImage.getPatient();
            CDecodedImage cdImage = dcmImage.getCDImage();
            CImage cimage = cdImage.getCImage();
            byte[] arrImage = null;
            RawImage rawImage = cimage.getRawImage();
            // With no raw image and no byte array, and not type 5 with subtype 1, the file's bytes
            // are read from filename and attached as the image data.
            if ((rawImage == null) &&
                ((cimage.getImageInfo().getImageType() != 5) ||
                (cimage.getImageInfo().getImageSubType() != 1)) &&
                (cimage.getArrImage() == null))
            {
                // Read as byte array
                File file = new File(filename);
                arrImage = FileTools.readAsBytes(file);
                cimage.setImageArr(arrImage);
            }
            ImageInfo info = cimage.getImageInfo();
            // The image is linked to the patient passed in by onOK or selectFileAndCloseDlg.
            info.setPatientID(cpatient.getPerson().getPersonID());
            if ((info.getImageSource() == 0))
            {
                // File / Dicom Import
                info.setImageSource(3);
            }
            
            if (info.getImageType() == 5 && info.getImageSubType() == 1)
            {
                cimage.replaceAttribute(CImage.AT_IMAGE_PATH, filename);
            }
            // Type 5, subtype 1 images keep their file path as an attribute, set before this
            // insert.
            CImage savedImage = ImageTools.insertImage(m_ImagingProxy, cpatient, null, cimage, arrImage, 0, false);
            // The local image takes the stored result's contents, so the image ID read below comes
            // from the stored copy.
            cimage.updateContents(savedImage);
            
            ImageInfo imageInfo = cimage.getImageInfo();

            if (imageInfo.getImageType() == 5 && imageInfo.getImageSubType() == 1)
            {
                if (filename != null)
                {
                    int imageID = imageInfo.getImageID();
                    // Callers read these paths through getImported3dFilePaths.
                    m_Imported3DFilePaths.put(imageID, filename);
                }
            }
        }
        catch (Exception e)
        {
            RxLogWriter.LOG.catching(e);
            RxLogWriter.LOG.error("DicomImportDlg: insertImageToDB:", e);
        }
    }

    /**
     * Opens the file chooser and routes the choice: a folder is listed in the table, one file is
     * imported at once, and several files are loaded, all selected and imported.
     */
    private void onBrowseButton()
    {
        try
        {
            // The chooser starts in the last shown path when it still is a folder, otherwise in
            // the working directory.
            File currentDirectory = new File(".");
            String prevPath = m_pathField.getText();
            if (prevPath != null && prevPath.length() > 0)
            {
                File prevDir = new File(prevPath);
                if (prevDir.exists() && prevDir.isDirectory())
                {
                    currentDirectory = prevDir;
                }
            }

            RxFileFilter filter = new RxFileFilter();
            filter.addExtension("dcm");
            filter.setDescription("DICOM File");
            // A null or empty result leaves the dialog unchanged.
            final File files[] = UITools.openFileChooser(m_frameOwner, filter, currentDirectory, ResViewer.T_SELECT_FOLDER, null, true, true, false, false, true);
            if (files != null && files.length > 0)
            {
                File file = files[0];
                // When the first entry is a folder, any other chosen entries are ignored.
                if (file.isDirectory())
                {
                    setDcmFolder(file);
                }
                else
                {
                    // A single file is imported on the calling thread and the dialog closes
                    // without showing the table.
                    if( files.length == 1 )
                    {
                        selectFileAndCloseDlg( file );
                    }
                    else
                    {
                        // Several files go through the normal loader and then through onOK, as if
                        // the user had selected every row.
                        m_LoadFilesThread = new Thread("LoadDicomFilesThread")
                        {
                            public void run()
                            {
                                try
                                {
                                    setCursorToGui( java.awt.Cursor.getPredefinedCursor( java.awt.Cursor.WAIT_CURSOR ) );
                                    final LinkedList<File> list = new LinkedList<File>(Arrays.asList(files));
                                    loadDicomFilesToTable(list);
                                    // This is queued after the table update that
                                    // loadDicomFilesToTable posted, so selectAll sees the new
                                    // rows.
                                    SwingUtilities.invokeLater( () ->
                                    {
                                        DicomImportDlg.this.m_table.selectAll();

                                        SwingUtilities.invokeLater( () ->
                                        {
                                            onOK();
                                        }); // to allow table to refresh
                                    });
                                }
                                catch(Exception e)
                                {
                                    RxLogWriter.LOG.error("DicomImportDlg: LoadDicomFilesThread: ", e );
                                    RxLogWriter.LOG.catching(e);
                                }
                                finally
                                {
                                    setCursorToGui(java.awt.Cursor.getDefaultCursor());
                                }
                            }
                        };
                        m_LoadFilesThread.start();
                    }
                }
            }
        }
        catch(Exception e)
        {
            RxLogWriter.LOG.catching(e);
            RxLogWriter.LOG.error("DicomImportDlg: onBrowseButton: ", e);
        }
    }
 
    // Imports a single file and closes the dialog
    private void selectFileAndCloseDlg( File dcmFile )
    {
        File folder = dcmFile.getParentFile();
        m_selectedFolder = folder;
        // Resets the per-import state before the single file is loaded.
        m_Imported3DFilePaths = new Hashtable<>();
        m_imageTable.clear();
        // Loads only the header; the same DcmImage is what gets inserted.
        m_selectedDcmInfo = loadDicomFile( dcmFile );
        CPatient op = null;
        if(m_selectedDcmInfo != null)
        {
            CPatient patient = m_selectedDcmInfo.getCPatient();
            if (patient != null)
            {
                DicomImportDlg.this.insertPatientToDB( patient );
                op = patient;
            }
        }
        if( m_selectedDcmInfo != null )
        {
            // The image stored by loadDicomFile for this row.
            DcmImage image = m_imageTable.get( m_selectedDcmInfo );
            RxLogWriter.LOG.debug("insert:"+m_selectedDcmInfo.getFileName()+":"+image.getCDImage().getImageDateTime()+":"+image.getCDImage().getImageInfo().getImageDate());
            image.setPatient(op);
            // The absolute path is passed so a byte-array read or a recorded path points at this
            // file.
            String fileName = dcmFile.getAbsolutePath();
            if (image != null)
                insertImageToDB( image, fileName );
        }
        // Frees the loaded image and closes with return value 0, also when the load failed and
        // nothing was inserted.
        cleanUp();
        m_ReturnValue = 0;
        dispose();
    }

    /**
     * Lists the .dcm files that FileTools finds in the folder and loads them in the background; a
     * missing or non-folder argument is ignored.
     */
    public void setDcmFolder(File folder)
    {
        try
        {
            if (folder == null || !folder.exists() || !folder.isDirectory())
                return;

            m_selectedFolder = folder;
            String filename = folder.getCanonicalPath();
            m_pathField.setText(filename);

            final LinkedList<File> dcmFiles = FileTools.findFilesFromFolder(folder, ".dcm");
            m_imageTable.clear();
            // The table and image map are emptied before the new load starts.
            setDataToTable(null);
            m_Imported3DFilePaths = new Hashtable<>();

            // Overwrites m_LoadFilesThread, so the first-show waiter joins this load when it
            // starts later.
            m_LoadFilesThread = new Thread("LoadDicomFilesThread")
            {
                public void run()
                {
                    try
                    {
                        setCursorToGui(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
                        loadDicomFilesToTable(dcmFiles);
                    }
                    catch(Exception e)
                    {
                        RxLogWriter.LOG.error("DicomImportDlg: LoadDicomFilesThread: ", e );
                        RxLogWriter.LOG.catching(e);
                    }
                    finally
                    {
                        setCursorToGui(java.awt.Cursor.getDefaultCursor());
                    }
                }
            };
            m_LoadFilesThread.start();
        }
        catch(Exception e)
        {
            RxLogWriter.LOG.error("DicomImportDlg: setDcmFolder: ", e);
        }
    }
    
    /**
     * Loads the given files in the background and shows the first file's folder in the path field.
     * An empty list makes getFirst throw NoSuchElementException, which this method does not catch.
     */
    public void setDcmFilesForViewer(final LinkedList<File> dcm_files)
    {
        try
        {
            File folder = dcm_files.getFirst().getParentFile();
            m_selectedFolder = folder;
            String filename = folder.getCanonicalPath();
            m_pathField.setText(filename);

            m_imageTable.clear();
            setDataToTable(null);
            m_Imported3DFilePaths = new Hashtable<>();

            m_LoadFilesThread = new Thread("LoadDicomFilesThread")
            {
                public void run()
                {
                    try
                    {
                        setCursorToGui(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
                        loadDicomFilesToTable(dcm_files);
                    }
                    catch(Exception e)
                    {
                        RxLogWriter.LOG.error("DicomImportDlg: LoadDicomFilesThread: ", e );
                        RxLogWriter.LOG.catching(e);
                    }
                    finally
                    {
                        setCursorToGui(java.awt.Cursor.getDefaultCursor());
                    }
                }
            };
            m_LoadFilesThread.start();
        }
        catch(IOException e)
        {
            RxLogWriter.LOG.catching(e);
        }
    }
    
    /**
     * Like setDcmFolder, but searches the folder and its direct subfolders with a name filter of
     * its own.
     */
    public void setDcmFolderForViewer(File folder)
    {
        try
        {
            if (folder == null || !folder.exists() || !folder.isDirectory())
                return;

            m_selectedFolder = folder;
            String filename = folder.getCanonicalPath();
            m_pathField.setText(filename);

            // The files come from the folder and its direct subfolders, not deeper.
            final LinkedList<File> dcmFiles = findDcmImagesFromDirAndFirstLevelSubDirs(folder);
            m_imageTable.clear();
            setDataToTable(null);
            m_Imported3DFilePaths = new Hashtable<>();
            m_LoadFilesThread = new Thread("LoadDicomFilesThread")
            {
                public void run()
                {
                    try
                    {
                        setCursorToGui(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
                        loadDicomFilesToTable(dcmFiles);
                    }
                    catch(Exception e)
                    {
                        RxLogWriter.LOG.error("DicomImportDlg: LoadDicomFilesThread: ", e );
                        RxLogWriter.LOG.catching(e);
                    }
                    finally
                    {
                        setCursorToGui(java.awt.Cursor.getDefaultCursor());
                    }
                }
            };
            m_LoadFilesThread.start();
        }
        catch(Exception e)
        {
            RxLogWriter.LOG.error("DicomImportDlg: setDcmFolder: ", e);
        }
    }

    /**
     * Files of the base folder come first, then those of each subfolder in listFiles order.
     */
    private LinkedList<File> findDcmImagesFromDirAndFirstLevelSubDirs(File baseDir)
    {
        LinkedList<File> imageList = new LinkedList<>();

        File[] subDirs = baseDir.listFiles(new FileFilter()
        {
            public boolean accept(File pathname)
            {
                return pathname.isDirectory();
            }
        });

        File[] imagesInDir = listDcmImagesInGivenDir(baseDir);
        imageList.addAll(Arrays.asList(imagesInDir));

        for (File dir : subDirs)
        {
            imagesInDir = listDcmImagesInGivenDir(dir);
            imageList.addAll(Arrays.asList(imagesInDir));
        }
        return imageList;
    }

    private File[] listDcmImagesInGivenDir(File imageDir)
    {
        return imageDir.listFiles(new FileFilter()
        {
            public boolean accept(File pathname)
            {
                String nameLC = pathname.getName().toLowerCase();
                // Matches any name ending in dcm, ignoring case, with or without a dot before it.
                return nameLC.endsWith("dcm");
            }
        });
    }
    
    /**
     * Builds a read-only path field with a Browse button above a multi-select table of rows; the
     * OK and Cancel panel comes from RxDialog.
     */
    private void createUI()
    {
        //----------------------
        // BROWSE
        //----------------------
        JPanel browsePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        
        JButton browseButton = new JButton(ResImg.L_BROWSE);
        browseButton.addActionListener(new AbstractAction()
        {
            public void actionPerformed(ActionEvent ae)
            {
                onBrowseButton();
            }
        });
        // The field only shows the chosen folder; onBrowseButton reads it back as the chooser's
        // start folder.
        m_pathField = new RxTextField(37);
        m_pathField.setMaxLength(256);
        m_pathField.setEditable(false);
        
        browsePanel.add(m_pathField);
        browsePanel.add(Box.createHorizontalGlue());
        
        browsePanel.add(browseButton);
        
        //----------------------
        // TABLE
        //----------------------
        JPanel tablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        String[] columnHeaders = new String[]{TableModelDcmFileInfo.TITLE_PATIENT, TableModelDcmFileInfo.TITLE_DATE, TableModelDcmFileInfo.TITLE_TIME, TableModelDcmFileInfo.TITLE_FILENAME};
        m_model = new TableModelDcmFileInfo(columnHeaders, null);
        m_table = new RxTable<DcmFileInfo>(m_model);
        m_table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // A double-click imports the current selection, just like OK.
        m_table.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() > 1)
                {
                    DicomImportDlg.this.onOK();
                }
            }
        });
        JScrollPane sp = new JScrollPane();
        sp.setAutoscrolls(true);
        sp.getViewport().setBackground(m_table.getBackground());
        sp.getViewport().add(m_table);
        tablePanel.add(sp);

        //----------------------
        // Content Pane
        //----------------------
        Container contentPane = getContentPane();
        contentPane.add(browsePanel);
        contentPane.add(tablePanel);
        // OK and Cancel reach onOK and onCancel through RxDialog.
        addOkCancelPanel();

        pack();

        // Client can make this visible based on its dialog result setting
        setVisible(false);
    }
    

    /**
     * The Java charset for a DICOM Specific Character Set value (its first non-empty defined
     * term; "ISO 2022 IR nnn" counts as "ISO_IR nnn"). Unknown or empty values give ASCII.
     */
    private static String getEncodingString(String charSet) {
        String term = "";
        for (String t : charSet.split("\\\\")) {
            if (!t.trim().isEmpty()) {
                term = t.trim();
                break;
            }
        }
        // Value "\ISO 2022 IR 100" splits into an empty first term and "ISO 2022 IR 100"; the loop
        // keeps the latter, this rewrite makes it "ISO_IR 100", and the switch returns ISO-8859-1.
        term = term.replace("ISO 2022 IR ", "ISO_IR ");
        switch (term) {
            case "ISO_IR 100": return "ISO-8859-1";
            case "ISO_IR 101": return "ISO-8859-2";
            case "ISO_IR 109": return "ISO-8859-3";
            case "ISO_IR 110": return "ISO-8859-4";
            case "ISO_IR 144": return "ISO-8859-5";
            case "ISO_IR 127": return "ISO-8859-6";
            case "ISO_IR 126": return "ISO-8859-7";
            case "ISO_IR 138": return "ISO-8859-8";
            case "ISO_IR 148": return "ISO-8859-9";
            case "ISO_IR 166": return "TIS-620";
            case "ISO_IR 13": return "JIS_X0201";
            case "ISO_IR 192": return "UTF-8";
            case "GB18030": return "GB18030";
            case "GBK": return "GBK";
            default: return "ASCII";
        }
    }
}
