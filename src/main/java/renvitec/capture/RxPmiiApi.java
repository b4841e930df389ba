/*
 * Connects the application to a shared PmiiWrapper capture API and turns what it captures into
 * stored CImages. The constructor initializes the wrapper with the parent window handle. capture()
 * builds CaptureOptions from the patient, the user and the device. When a study is given, it also
 * turns the study's template into a slot layout, and its existing images into 16-bit frames with
 * matching byte buffers. Each image the API delivers is queued on a single daemon thread, which
 * checks the patient id, converts and annotates the image, and then preprocesses, inserts or
 * collects it by kind and by viewer mode. The public reference fields (at least app and cPatient)
 * must be set before capture(), and results collect in savedImages until clear() is called.
 */
package renvitec.capture;

import com.taltalor.pmiiwrapper.CaptureOptions;
import com.taltalor.pmiiwrapper.EnabledFeature;
import com.taltalor.pmiiwrapper.PersonInfo;
import com.taltalor.pmiiwrapper.PmiiDevice;
import com.taltalor.pmiiwrapper.PmiiWrapper;
import com.taltalor.pmiiwrapper.exceptions.PmiiApiLoadingException;
import com.taltalor.pmiiwrapper.exceptions.PmiiCaptureException;
import com.taltalor.pmiiwrapper.image.Dataset;
import com.taltalor.pmiiwrapper.image.FrameTraits;
import com.taltalor.pmiiwrapper.image.FrameTraitsMetadata;
import com.taltalor.pmiiwrapper.image.ImageKind;
import com.taltalor.pmiiwrapper.image.PmiiImage;
import com.taltalor.pmiiwrapper.image.Proscanner2FrameTraits;
import com.taltalor.pmiiwrapper.utils.PmiiDateTimeFormatter;
import com.taltalor.pmiiwrapper.xml.options.CuiWindowConfig;
import com.taltalor.pmiiwrapper.xml.options.InitializeOptions;
import com.taltalor.pmiiwrapper.xml.options.IntraTemplateConfig;
import com.taltalor.pmiiwrapper.xml.options.TemplateRow;
import com.taltalor.pmiiwrapper.xml.options.TemplateSlot;
import com.taltalor.pmiiwrapper.xml.options.WindowPosition;
import com.taltalor.pmiiwrapper.xml.options.WindowSize;
import com.taltalor.pmiiwrapper.xml.results.UnsavedScanJob;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;

import renvitec.module.XRayModule;

import ralradex.tools.RxTimeTools;
import ralradex.types.RomexisVersion;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import valroro.pmdicom.PMDcmTools;
import valroro.types.CSeries;
import valroro.types.CWorklistEntry;

import sellemex.iclient.I3DImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.types.ImageLayout;
import sellemex.types.ToothMask;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Device;

/**
 * Takes care of all interactions with PMII API.
 */
public class RxPmiiApi {
    private static final Logger logger = LoggerFactory.getLogger(RxPmiiApi.class);

    /**
     * Static, so it is shared by every instance and by the static exit(). Each constructor fetches
     * the singleton again and initializes it again.
     */
    private static PmiiWrapper pmiiWrapper;
    /**
     * Appended to only on the storing thread, by storeImage and its helpers. clear() replaces the
     * list instead of emptying it, so a list returned earlier by getSavedImages keeps its old
     * contents.
     */
    protected LinkedList<CImage> savedImages = new LinkedList<>();    //	current images

    /**
     * Non-null only while capture() runs. convertImageDataToDicom reads it on the storing thread,
     * which is why capture() waits for every storing future before resetting it.
     */
    private CStudy currentStudy = null;

    // Associated images are stored with a single thread executor. These
    // images should be stored in order and a thread will be created for
    // handling them.
    private final ExecutorService imageStoringExecutor =
            Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r);
                    // A daemon worker does not keep the JVM alive. No method here shuts the
                    // executor down.
                    thread.setDaemon(true);
                    return thread;
                }
            });

    /**
     * References
     */
    public IImagingProxy imagingProxy;
    /**
     * Required during capture: the dataset patient id and checkIfCorrectPatient read its person id
     * without a null check. Frame storage is skipped when it is null.
     */
    public CPatient cPatient;
    public CUser cUser;
    public CWorklistEntry worklistEntry;
    public CSeries cSeries;
    /**
     * When true, the pregnancy attribute is written as 1 on every stored image. When false, the
     * attribute is left untouched.
     */
    public boolean isPregnant;
    public I3DImagingServices xrayModule3D;
    public XRayModule xrayModule2D;
    /**
     * Its device id is used for frame insertion and DICOM conversion. storeFrames skips every
     * frame while it is null.
     */
    public Device clientWorkstation;
    /**
     * Parent component for the unsaved-scans warning dialog.
     */
    public Frame frame;

    /**
     * Main window handle (passed to PMII API as the parent window)
     */
    private Long handle;
    /**
     * Used only to look up patients named by unsaved scan jobs.
     */
    private IResourceProxy resourceProxy;
    /**
     * Must be set before capture(): getUserInfo calls app.getCurrentUser() without a null check,
     * and VISO captures call ensureModuleInited on it.
     */
    public IRxApplication app;

    public RxPmiiApi(Long hwnd, IResourceProxy resProxy) throws PmiiApiLoadingException, PmiiCaptureException {
        // The handle is assigned before initialize() because getInitializeOptions copies it into
        // the options.
        this.handle = hwnd;
        this.resourceProxy = resProxy;

        // If initialize() throws, the static wrapper reference has already been replaced, and the
        // exception leaves the constructor.
        pmiiWrapper = PmiiWrapper.getInstance();
        pmiiWrapper.initialize(Optional.of(getInitializeOptions()));
        logger.info("PMII API initialized");
    }

    /**
     * Gets initialization options for PMII API.
     * @return InitializeOptions
     */
    private InitializeOptions getInitializeOptions() {
        InitializeOptions initializeOptions = new InitializeOptions();
        // Passed to the API as the parent window. It may be null, since the field is a boxed Long.
        initializeOptions.parentWindowHandle = handle;

        RomexisVersion romexisVersion = new RomexisVersion();
        initializeOptions.applicationInfo = "Taltalor Romexis " + romexisVersion.getFullVersion();

        InitializeOptions.Proscanner2Options proscanner2Options = new InitializeOptions.Proscanner2Options();
        initializeOptions.proscanner2Options = proscanner2Options;
        // Proscanner2 support is always switched on at initialization, whatever device is captured
        // later.
        proscanner2Options.enabled = true;

        InitializeOptions.CaptureUi proscanner2CaptureUi = new InitializeOptions.CaptureUi();
        proscanner2CaptureUi.theme = "romexis6";
        proscanner2Options.captureUiConfig = proscanner2CaptureUi;

        return initializeOptions;
    }

    /**
     * Starts capture with given options.
     * @param device PMII device
     * @param cstudy optional study to use
     * @param plan optional imaging plan (not used at the moment)
     * @param windowSize size of the capture window
     * @param windowPosition location of the capture window (not used at the moment)
     * @throws PmiiApiLoadingException throws if the API could not be loaded
     * @throws PmiiCaptureException throws if something went wrong while capturing the images
     */
    public void capture(PmiiDevice device, CStudy cstudy, CImagingPlan plan, Dimension windowSize, Point windowPosition)
            throws PmiiApiLoadingException, PmiiCaptureException {

        // Device features, patient info and user info are filled in first. The window
        // configuration below is attached to the same object.
        CaptureOptions captureOptions = getCaptureOptions(device);
        captureOptions.cuiWindowConfig = new CuiWindowConfig();
        captureOptions.cuiWindowConfig.size = new WindowSize(windowSize);
        // The window is always placed at the origin. Only the size comes from the caller.
        captureOptions.cuiWindowConfig.position = new WindowPosition(0, 0);

        // Set before the capture starts so that images stored during the capture can be converted
        // against this study.
        currentStudy = cstudy;

        // One byte array per dataset frame, in the same order, so buffer i belongs to the frame
        // whose index is i.
        ArrayList<byte[]> buffers = new ArrayList<>();

        if (cstudy != null) {
            IntraTemplateConfig intraTemplateConfig = new IntraTemplateConfig();
            // Layout type 2 flips rows and columns. The flag must be set before
            // setStudyLayoutToIntraTemplateConfig, which reads it to decide how it looks up
            // template images.
            if (cstudy.getCTemplate().getTemplate().getLayoutType() == 2) {
                intraTemplateConfig.reverseRowCol = true;
            } else {
                intraTemplateConfig.reverseRowCol = false;
            }

            intraTemplateConfig.templateName = generateTemplateNameFromStudy(cstudy);
            setStudyLayoutToIntraTemplateConfig(intraTemplateConfig, cstudy);

            // Yields null when no study image could be converted. The capture below then runs
            // without data.
            captureOptions.dataset = generateStudyDatasetAndFillBuffers(cstudy, buffers);

            logger.info("TemplateConfig.rows.size == " + intraTemplateConfig.rows.size());

            captureOptions.intraTemplateConfig = intraTemplateConfig;
        }

        ArrayList<CompletableFuture<Void>> storingFutures = new ArrayList<>();
        CompletableFuture<Void> captureFuture;

        if (cstudy != null) {
            if (captureOptions.dataset != null) {
                // Existing study images are passed along with the capture as buffers
                captureFuture = pmiiWrapper.captureWithData((image) ->
                                storingFutures.add(addImageStoringToExecutor(image, captureOptions)),
                                captureOptions, buffers);
            } else {
                // A study whose images could not be turned into frames still sends its template
                // layout, but no buffers.
                captureFuture = pmiiWrapper.capture((image) ->
                                storingFutures.add(addImageStoringToExecutor(image, captureOptions)),
                                captureOptions);
            }
        } else {
            // Without a study, no template or dataset is sent. Each delivered image is still
            // queued for storage through the same callback.
            captureFuture = pmiiWrapper.capture((image) ->
                            storingFutures.add(addImageStoringToExecutor(image, captureOptions)),
                            captureOptions);
        }

        try {
            // The 3d module needs to be initialized for VISO captures.
            if (device == PmiiDevice.VISO) {
                // Called after the capture has been started and before waiting on it.
                app.ensureModuleInited("3D", true);
            }

            // Blocks until the API reports that the capture is finished. Storing futures were
            // added by the callback while it ran.
            captureFuture.get();
            logger.info("All images captured");
            // Waits for every queued store. Because the executor has one thread, the stores finish
            // in the order the images arrived.
            CompletableFuture.allOf(
                    storingFutures.toArray(new CompletableFuture[storingFutures.size()])).join();
            logger.info("All images stored");

            // Only PROSCANNER2 captures are checked for scans that were read but never saved.
            if (device.equals(PmiiDevice.PROSCANNER2)) {
                logger.info("Checking for unsaved scans...");
                ArrayList<UnsavedScanJob> unsavedScanJobs = pmiiWrapper.getUnsavedScansJobs();
                if (!unsavedScanJobs.isEmpty()) {
                    infoUserOfUnsavedScanJobs(unsavedScanJobs);
                } else {
                    logger.info("No unsaved scans");
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            // Failures are logged and not rethrown. Execution continues to reset currentStudy.
            logger.error("Failed to capture images", e);
        }

        currentStudy = null;
    }

    /**
     * Generate study data set and fill images buffers.
     *
     * @param cstudy study to use
     * @param buffers buffers of the images to add to the data set of the study
     */
    private Dataset generateStudyDatasetAndFillBuffers(CStudy cstudy, ArrayList<byte[]> buffers) {
        Dataset studyDataset = new Dataset();
        // The estimate is left at -1. The real count is kept in currentItemCount as frames are
        // added.
        studyDataset.estimateItemCount = -1;
        studyDataset.currentItemCount = 0;
        studyDataset.isReprocessed = false;
        studyDataset.kind = "frame";
        studyDataset.frames = new ArrayList<>();
        studyDataset.frameTraits = new FrameTraits();
        studyDataset.frameTraits.frameTraitsMetadata = new FrameTraitsMetadata();
        // The same string form that checkIfCorrectPatient later compares against each returned
        // image's metadata.
        studyDataset.frameTraits.frameTraitsMetadata.patientId = Integer.toString(cPatient.getPersonID());
        studyDataset.frameTraits.frameTraitsMetadata.scannerName = "";
        studyDataset.frameTraits.frameTraitsMetadata.scannerSerialNo = "";

        // Advances only when a frame is actually added, so frame indices stay contiguous and match
        // buffer positions even when images are skipped.
        int frameIndex = 0;
        // Counts every study image, including ones that end up skipped. It is compared with the
        // added count at the end.
        int expectedImageCount = 0;

        for (CTemplateImage cTempImg : cstudy.getCTemplateImages()) {
            expectedImageCount += cTempImg.getCStudyImages().size();
            // Each template slot's images are visited from last to first. A slot holding A, B, C
            // yields frames for C, then B, then A.
            for (int imgIndex = cTempImg.getCStudyImages().size() - 1; imgIndex >= 0; imgIndex--) { // for-loop downwards
                CStudyImage cStudyImg = cTempImg.getCStudyImages().get(imgIndex);
                if (cStudyImg.getCDecodedImage() != null) {
                    BufferedImage origImage = cStudyImg.getCDecodedImage().getOrigImage();
                    if (origImage == null) {
                        // Called only for its side effect of producing the original image. If that
                        // still leaves it null, the study image is skipped.
                        cStudyImg.getCDecodedImage().getImage(); // generate orig image from scratch
                        origImage = cStudyImg.getCDecodedImage().getOrigImage();
                    }

                    if (origImage != null) {
                        byte[] buffer = null;
                        // The widened result is little-endian: an 8-bit sample 200 (0xC8) becomes
                        // the bytes 0xC8, 0x00, which read as 200 in uint16.
                        if (origImage.getType() == BufferedImage.TYPE_BYTE_GRAY) {
                            byte[] buffer8 = ImageTools.getArray8(origImage);
                            // Frames are sent as 16-bit data, so each 8-bit sample is widened
                            // to a little-endian 16-bit sample with a zero high byte.
                            buffer = new byte[2 * buffer8.length];
                            for (int i = 0; i < buffer8.length; i++) {
                                buffer[2 * i] = buffer8[i];
                            }
                        } else if (origImage.getType() == BufferedImage.TYPE_USHORT_GRAY) {
                            short[] buffer2 = ImageTools.getArray16(origImage);
                            buffer = new byte[2 * buffer2.length];
                            // i walks the output two bytes at a time and i/2 indexes the source
                            // sample. The low byte goes first: 0x1234 becomes 0x34, 0x12. For
                            // 0xFFFF (short -1), the shift still yields 0xFF for the high byte
                            // after the byte cast.
                            for (int i = 0; i < 2 * buffer2.length; i+=2) {
                                buffer[i+1] = (byte) (buffer2[i/2] >>> 8);
                                buffer[i] = (byte) buffer2[i/2];
                            }
                        } else {
                            // Unsupported type
                            continue;
                        }

                        if (buffer != null) {
                            buffers.add(buffer);

                            // Fully qualified because java.awt.Frame is also imported.
                            com.taltalor.pmiiwrapper.image.Frame frame =
                                    new com.taltalor.pmiiwrapper.image.Frame();

                            frame.width = origImage.getWidth();
                            frame.height = origImage.getHeight();
                            // Always twice the number of pixel samples, because both branches emit
                            // two bytes per sample.
                            frame.dataSizeInBytes = buffer.length;
                            frame.index = frameIndex;
                            frame.datatype = "uint16";
                            frame.imageFormat = "raw";
                            frame.proscanner2FrameTraits = new Proscanner2FrameTraits();
                            // The same exposure order that setStudyLayoutToIntraTemplateConfig
                            // stores as slot.slotNumber, which ties the frame to its template
                            // slot.
                            frame.proscanner2FrameTraits.slotNumber = cTempImg.getExposureOrder();
                            frame.proscanner2FrameTraits.backsideExposed = false; // TODO: What should this be?
                            ImageAttrib imageComment = cStudyImg.getCDecodedImage().getCImage().getAttrib(CImage.AT_IMAGE_COMMENTS);
                            // A missing comment attribute becomes an empty string, never null.
                            frame.proscanner2FrameTraits.comment = imageComment != null ? imageComment.getStringValue() : "";

                            // The stored update date and time are merged into one value, then
                            // split back into date and time strings joined by 'T'.
                            Calendar updatedDateTimeCalendar = RxTimeTools.longToCalendar(RxTimeTools.dateTimeToLong(
                                    cStudyImg.getCDecodedImage().getCImage().getUpdatedDate(),
                                    cStudyImg.getCDecodedImage().getCImage().getUpdatedTime()));
                            frame.proscanner2FrameTraits.dateTimeIso = String.format("%sT%s",
                                    RxTimeTools.getDateString(updatedDateTimeCalendar),
                                    RxTimeTools.getTimeString(updatedDateTimeCalendar));

                            frame.proscanner2FrameTraits.jobId = -1; // TODO: job ID? From study image ID?
                            // Built from the study image id, for example id 42 gives "imageId=42".
                            frame.proscanner2FrameTraits.imageId = String.format("imageId=%d", cStudyImg.getStudyImage().getImageID());

                            ImageInfo imageInfo = cStudyImg.getCDecodedImage().getImageInfo();
                            if (imageInfo != null) {
                                // Mirroring and rotation stay at their defaults when the decoded
                                // image has no ImageInfo.
                                frame.proscanner2FrameTraits.mirrorYaxis = (imageInfo.getIsMirrored() > 0);
                                frame.proscanner2FrameTraits.rotationAngleDegree = imageInfo.getRotationAngle();
                            }

                            String voltageString = cStudyImg.getCDecodedImage().getCImage().getVoltage(false);
                            // Each exposure value is set only when its string is non-empty. A
                            // non-numeric string makes parseDouble throw NumberFormatException,
                            // which leaves capture() before the capture starts.
                            if (voltageString != null && !voltageString.isEmpty()) {
                                frame.proscanner2FrameTraits.kv = Double.parseDouble(voltageString);
                            }
                            String currentString = cStudyImg.getCDecodedImage().getCImage().getCurrent(false);
                            if (currentString != null && !currentString.isEmpty()) {
                                frame.proscanner2FrameTraits.ma = Double.parseDouble(currentString);
                            }
                            String expTimeString = cStudyImg.getCDecodedImage().getCImage().getExpTime(false);
                            if (expTimeString != null && !expTimeString.isEmpty()) {
                                // Multiplied by 1000 and truncated toward zero, so "0.1234"
                                // becomes 123.
                                frame.proscanner2FrameTraits.exposureTimeMs = (int) (1000 * Double.parseDouble(expTimeString));
                            }
                            String dapString = cStudyImg.getCDecodedImage().getCImage().getDAP(false);
                            if (dapString != null && !dapString.isEmpty()) {
                                frame.proscanner2FrameTraits.dap = Double.parseDouble(dapString);
                            }

                            // TODO: Should items be obtained from proscanner2?
                            frame.proscanner2FrameTraits.plateSerialNo = cStudyImg.getCDecodedImage().getCImage().getStringParam(500);
                            frame.proscanner2FrameTraits.plateSize = "s2";
                            frame.proscanner2FrameTraits.toothMap = "default_human"; // TODO: What value be here?

                            // Selected teeth become integer FDI numbers through
                            // getToothNumbersFromToothSelection.
                            if (imageInfo != null) {
                                frame.proscanner2FrameTraits.teeth.addAll(
                                        getToothNumbersFromToothSelection(
                                                ToothMask.selectionFromToothMask(imageInfo.getToothMask())));
                            }

                            studyDataset.frames.add(frame);
                            frameIndex++;
                            studyDataset.currentItemCount++;
                        }
                    }
                }
            }
        }

        // Every counted frame is reported as returned.
        studyDataset.returnedItemCount = studyDataset.currentItemCount;

        // With four study images and one of an unsupported type, three frames are returned and the
        // warning is logged. With zero frames the method returns null.
        if (studyDataset.currentItemCount > 0) {
            if (studyDataset.currentItemCount < expectedImageCount) {
                logger.warn("Unexpected number of images in a study. Expected "
                        + expectedImageCount + " images, got " + studyDataset.currentItemCount);
            }
            return studyDataset;
        } else {
            return null;
        }
    }

    /**
     * Sets layout of the study to intra template configuration.
     *
     * @param intraTemplateConfig (out) configuration where the study layout will be set
     * @param cstudy study the contains the layout information
     * @throws PmiiCaptureException Thrown if the layout of the study cannot be determined properly
     */
    private void setStudyLayoutToIntraTemplateConfig(IntraTemplateConfig intraTemplateConfig, CStudy cstudy) throws PmiiCaptureException {
        ImageLayout imgLayout = ImageLayout.fromTemplate(cstudy.getCTemplate());
        // Entry i is the slot count of row i. For example {2, 3} gives a row of two slots, then a
        // row of three.
        int[] layout = imgLayout.getLayout();
        // The highest exposure order among visible slots. Hidden slots are numbered after it once
        // every slot has been built.
        int maxActualSlotNumber = 0;

        for (int i = 0; i < layout.length; i++) {
            // Rows are appended in order, so rows.get(i) is always the row just added.
            intraTemplateConfig.rows.add(new TemplateRow());
            for (int j = 0; j < layout[i]; j++) {
                intraTemplateConfig.rows.get(i).slots.add(new TemplateSlot());

                TemplateSlot slot = intraTemplateConfig.rows.get(i).slots.get(j);

                CTemplateImage templateImage;
                // Template lookups are 1-based. For i=0, j=1 the normal case asks for row 1,
                // column 2, and the reversed case for row 2, column 1.
                if (intraTemplateConfig.reverseRowCol) {
                    // Switch row & column while reading images as reverseRowCol
                    templateImage = cstudy.getCTemplate().getImageByRowAndCol(j+1, i+1);
                } else {
                    // Normal row & column
                    templateImage = cstudy.getCTemplate().getImageByRowAndCol(i+1, j+1);
                }
                slot.rotationDeg = templateImage.getOrientation();
                slot.hidden = templateImage.isVoid();
                slot.slotNumber = templateImage.getExposureOrder();
                // Hidden slots are left out, so their exposure order cannot raise the maximum.
                if (!slot.hidden && slot.slotNumber > maxActualSlotNumber) {
                    maxActualSlotNumber = slot.slotNumber;
                }

                // 0, 1 and 2 map to middle, left and right. Any other value throws, which aborts
                // capture() before the capture starts.
                switch (templateImage.getTemplateImage().getAlignmentX()) {
                    case 0:
                        slot.horizontalAlignment = "middle";
                        break;
                    case 1:
                        slot.horizontalAlignment = "left";
                        break;
                    case 2:
                        slot.horizontalAlignment = "right";
                        break;
                    default:
                        throw new PmiiCaptureException("Unknown template image horizontal alignment.");
                }

                // 0, 1 and 2 map to middle, top and bottom. Other values throw, as for the
                // horizontal case.
                switch (templateImage.getTemplateImage().getAlignmentY()) {
                    case 0:
                        slot.verticalAlignment = "middle";
                        break;
                    case 1:
                        slot.verticalAlignment = "top";
                        break;
                    case 2:
                        slot.verticalAlignment = "bottom";
                        break;
                    default:
                        throw new PmiiCaptureException("Unknown template image vertical alignment.");
                }

                slot.toothPositions.addAll(
                        getToothNumbersFromToothSelection(
                                ToothMask.selectionFromToothMask(templateImage.getToothMask())));
            }
        }

        // Set a new slot index to hidden (void) images
        for (TemplateRow row : intraTemplateConfig.rows) {
            for (TemplateSlot slot : row.slots) {
                // Hidden slots get consecutive numbers in row-major order, after the highest
                // visible one: with visible slots 1 to 3 and two hidden slots, the hidden ones
                // become 4 and 5.
                if (slot.hidden) {
                    maxActualSlotNumber++;
                    slot.slotNumber = maxActualSlotNumber;
                }
            }
        }
    }

    /**
     * Generates name for the template created from the study.
     *
     * @param cstudy Study to generate name for
     * @return Template name
     */
    private static String generateTemplateNameFromStudy(CStudy cstudy) {
        // Study id 0 means the study has not been saved, so only the template description is used.
        if (cstudy.getStudyID() == 0) {
            // New template
            return cstudy.getCTemplate().getDescription();
        } else {
            // Saved study
            String studyComment = "";
            if (cstudy.getStudy().getStudyComment() != null) {
                studyComment = cstudy.getStudy().getStudyComment();
            }
            // The parts are joined by spaces. A null comment becomes empty, so the name then ends
            // in a trailing space after the date.
            return String.format("%s %s %s",
                    cstudy.getCTemplate().getDescription(),
                    RxTimeTools.formatDate(cstudy.getStudy().getStudyDate()),
                    studyComment);
        }
    }

    /**
     * Converts tooth selection from VE style tooth selection to integers of actual tooth FDI numbers.
     *
     * @param toothSelection boolean array of tooth selection
     * @return list of tooth numbers
     */
    private ArrayList<Integer> getToothNumbersFromToothSelection(boolean[] toothSelection) {
        ArrayList<Integer> toothNumbers = new ArrayList<>();
        // Index k of the selection array is turned into an FDI label. The label is trimmed and
        // parsed, and a label that does not parse is logged and dropped, so the list can be
        // shorter than the number of selected teeth.
        for (int k = 0; k < toothSelection.length; k++) {
            if (toothSelection[k]) {
                String toothNumber = ToothMask.toothLabelFDI(k, false);
                try {
                    toothNumbers.add(Integer.parseInt(toothNumber.trim()));
                } catch (NumberFormatException ex) {
                    logger.error("Failed to parse tooth number: " + ex.getMessage());
                }
            }
        }
        return toothNumbers;
    }

    /**
     * Creates capture options with given Pmii device.
     * @param device PMII device
     * @return Capture options
     */
    private CaptureOptions getCaptureOptions(PmiiDevice device) {
        CaptureOptions captureOptions = new CaptureOptions();

        // PROSCANNER2 gets frame and intraoral features. Every other device gets stitched volume,
        // frame and proface features.
        if (device == PmiiDevice.PROSCANNER2) {
            captureOptions.enabledFeatures.add(EnabledFeature.FEATURE_FRAME);
            captureOptions.enabledFeatures.add(EnabledFeature.FEATURE_INTRAORAL);

            int[] pmiiApiVersion = pmiiWrapper.getInterfaceVersion();
            // Exposure values feature is enabled only from interface version 1.7 on
            if (pmiiApiVersion != null && pmiiApiVersion[0] >= 1 && pmiiApiVersion[1] >= 7) {
                captureOptions.enabledFeatures.add(EnabledFeature.FEATURE_INTRAORAL_WITH_EXPOSURE_VALUES);
            }
        } else {
            captureOptions.enabledFeatures.add(EnabledFeature.FEATURE_VOLUME_STITCHED);
            captureOptions.enabledFeatures.add(EnabledFeature.FEATURE_FRAME);
            captureOptions.enabledFeatures.add(EnabledFeature.FEATURE_PROFACE);
        }
        // Null when no patient is set. The options then carry no patient.
        PersonInfo patientInfo = getPatientInfo();
        captureOptions.patientInfo = patientInfo;
        captureOptions.userInfo = getUserInfo();
        captureOptions.device = device;
        // Every capture uses automatic stopping, whatever the device.
        captureOptions.stopCaptureAutomatically = true;             // After each capture capture UI does not continue anything further

        return captureOptions;
    }

    /**
     * Returns patient information in format acceptable by PMII API.
     * @return PMII API person info (null if patient is not selected)
     */
    private PersonInfo getPatientInfo() {
        if (this.cPatient != null) {
            PersonInfo patientInfo = new PersonInfo();

            patientInfo.firstName = cPatient.getFirstName();
            patientInfo.familyName = cPatient.getLastName();
            patientInfo.databaseId = Integer.toString(cPatient.getPersonID());
            int dateOfBirthAsInt = cPatient.getBirthDateAsInt();
            // Only an 8-digit value is split into year, month and day: 19850314 gives 1985, 3 and
            // 14. Any other length, such as 0, leaves dateOfBirth unset.
            if (String.valueOf(dateOfBirthAsInt).length() == 8) {
                patientInfo.dateOfBirth = new PersonInfo.PmiiDate();
                patientInfo.dateOfBirth.year = Integer.parseInt(Integer.toString(dateOfBirthAsInt).substring(0,4));
                patientInfo.dateOfBirth.month = Integer.parseInt(Integer.toString(dateOfBirthAsInt).substring(4,6));
                patientInfo.dateOfBirth.day = Integer.parseInt(Integer.toString(dateOfBirthAsInt).substring(6,8));
                patientInfo.formattedBirthDay = RxTimeTools.formatDate(dateOfBirthAsInt);
            }

            patientInfo.planId = cPatient.getAttribString(CPerson.AT_PATIENT_RFID);

            // The displayed patient ID depends on the configured ID usage
            int pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
            String personID = cPatient.getDispID(pidUsage);

            // A null display id leaves personId at its default, not null.
            if (personID != null)
                patientInfo.personId = personID;

            return patientInfo;
        }
        return null;
    }

    /**
     * Returns current user information in format acceptable by PMII API.
     * @return User info (null if no user is selected)
     */
    private PersonInfo getUserInfo() {
        // The user comes from the application, not from the cUser field. cUser is used only when
        // annotating stored images.
        CUser currentUser = app.getCurrentUser();

        if (currentUser != null) {

            CPerson person = currentUser.getCPerson();
            PersonInfo userInfo = new PersonInfo();

            userInfo.firstName = person.getFirstName();
            userInfo.familyName = person.getLastName();
            // Only names and the user tag are sent. No database or person id is set for the user.
            userInfo.planId = person.getAttribString(CPerson.AT_USER_RFID);

            return userInfo;
        }
        return null;
    }

    /**
     * Adds PmiiImage storing to executors
     * @param image image from callback
     * @return task's CompletableFuture (to be used with CompletableFuture.allOf)
     */
    public CompletableFuture<Void> addImageStoringToExecutor(PmiiImage image, CaptureOptions captureOptions) {
        // Both steps run on the single storing thread, so images are checked and stored in
        // callback order. If either step throws, the returned future completes exceptionally.
        return CompletableFuture.runAsync(() -> {
            checkIfCorrectPatient(image, captureOptions);
            storeImage(image);
        }, imageStoringExecutor);
    }

    /**
     * Checks if images belong to correct patent based on patient id.
     * @param image Image from the callback that should contain patient ID
     * @param captureOptions Options used for the capturing
     */
    private void checkIfCorrectPatient(PmiiImage image, CaptureOptions captureOptions) {
        // Compared as a string with the patient id the API echoes in each image's frame metadata.
        String currentPatientId = Integer.toString(cPatient.getPersonID());

        Dataset dataset = image.getDataset();
        if (dataset != null && dataset.frameTraits != null && dataset.frameTraits.frameTraitsMetadata != null) {
            String metadataPatientId = dataset.frameTraits.frameTraitsMetadata.patientId;
            // A null or empty metadata id is not checked. A mismatch is only logged, and
            // storeImage still stores the image afterwards.
            if (metadataPatientId != null && !metadataPatientId.isEmpty() &&
                !metadataPatientId.equals(currentPatientId)) {
                // TODO: Only logs now, should add a mechanism to recover from:
                // 1. Log a message
                // 2. Delete plate readings from proscanner storage.
                // 3. Add delete reading support to pmii-wrapper and PMII API
                // 4. Recapture images
                logger.warn("Wrong frame patient id! Expected ({}), was ({})",
                        currentPatientId, metadataPatientId);
            }
        }
    }

    /**
     * Collects and stores images captured from PMII device
     * @param pmiiImage reference to imported (converted) image (containing image data)
     */
    private void storeImage(PmiiImage pmiiImage) {
        logger.info("PmiiImage to store: " + pmiiImage.getDataset().getImageKind() +
                " with index " + pmiiImage.getDataset().index);
        // One PmiiImage can produce several CImages. All of them get the same general info and the
        // same storage path.
        ArrayList<CImage> cimages = PmiiImageToCImages.buildCimages(pmiiImage, xrayModule3D);
        for (CImage cimage : cimages) {
            addGeneralImageInfo(cimage);
        }

        // In viewer mode nothing is inserted into storage. Frames are still preprocessed, and
        // images of every kind are only collected in savedImages.
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
            if (pmiiImage.getDataset().getImageKind().equals(ImageKind.FRAME)) {
                preprocessFrames(cimages);
            }
            savedImages.addAll(cimages);
        } else {
            // Outside viewer mode, volumes go through the 3D module, frames are preprocessed and
            // then inserted, and blobs are collected directly. Any other kind is neither stored
            // nor collected.
            if (pmiiImage.getDataset().getImageKind().equals(ImageKind.VOLUME)) {
                storeVolumes(cimages);
            }
            else if (pmiiImage.getDataset().getImageKind().equals(ImageKind.FRAME)) {
                // Custom preprocessing ops are added before storing the DICOM
                preprocessFrames(cimages);
                storeFrames(cimages);
            } else if (pmiiImage.getDataset().getImageKind().equals(ImageKind.BLOB)) {
                savedImages.addAll(cimages);
            }
        }
    }

    private void addGeneralImageInfo(CImage cimage) {
        ImageInfo imageInfo = cimage.getImageInfo();

        // Patient and user ids are written only when those references are set. Otherwise the
        // values from conversion stay.
        if (this.cPatient != null) {
            imageInfo.setPatientID(this.cPatient.getPersonID());
        }
        if (this.cUser != null) {
            imageInfo.setUpdatedBy(this.cUser.getPersonID());
            imageInfo.setOperatorID(this.cUser.getPersonID());
        }

        // Only the value 1 is ever written, and only for pregnant patients.
        int patientIsPregranant = 1;
        if (this.isPregnant) {
            cimage.replaceAttribute(CImage.AT_IS_PATIENT_PREGNANT, patientIsPregranant);
        }
        if (this.cUser != null) {
            cimage.replaceAttribute(CImage.AT_OPERATOR_ID, this.cUser.getPersonID());
        }

        if (this.worklistEntry != null) {
            // Worklist details are added only when a worklist entry was given. Workstation details
            // are added to every image.
            PMDcmTools.addWorklistInfo(cimage, this.worklistEntry);
        }

        PMDcmTools.addWorkstationInfo(cimage);

        // When a series is set, each image is wrapped in a CDecodedImage and added to it before it
        // is stored.
        if (this.cSeries != null) {
            CDecodedImage cdimage = new CDecodedImage(cimage);
            this.cSeries.addImage(cdimage);
        }
    }

    /**
     * Stores volumes to database
     */
    private void storeVolumes(ArrayList<CImage> cimages) {
        // With no 3D module, volumes are neither inserted nor collected. A failed insert is
        // logged, and the remaining volumes are still tried.
        if (this.xrayModule3D != null) {
            for (CImage cimage : cimages) {
                logger.info("Storing 3d image:");
                try {
                    CImage savedImage = this.xrayModule3D.insertImage(cimage);
                    // The raw image data of the input is copied onto the object returned by the
                    // insert.
                    savedImage.setRawImage(cimage.getRawImage()); // TODO: is this needed?
                    this.savedImages.add(savedImage);
                } catch (Exception e) {
                    logger.error("Failed to save volume", e);
                }
            }
        }
    }

    /**
     * Stores frames to database (filesystem)
     */
    private void storeFrames(ArrayList<CImage> cimages) {
        for (CImage cimage : cimages) {
            logger.info("Storing 2d image:");
            // A frame is dropped without being collected if the proxy, the patient or the
            // workstation is missing.
            if (this.imagingProxy != null && this.cPatient != null && this.clientWorkstation != null) {
                insertFrameImage(cimage);
            }
        }
    }

    /**
     * Does image preprocessing operations to all SmartPan images before they are saved. The images
     * that need the operations are determined based on image type.
     * @param cimages Images to preprocess
     */
    private void preprocessFrames(ArrayList<CImage> cimages) {
        int randomNumberForIdGeneration = 1; // The number is only used because it is required to generate UID, but is not used for anything
        // One UID is generated per call, that is per delivered PmiiImage, and shared by every
        // type-1 image in that batch.
        String smartPanUid = DicomTools.generateUID(randomNumberForIdGeneration);
        cimages.stream()
                .filter(cimage -> cimage.getImageInfo().getImageType() == 1)
                .forEach(cimage -> {
                    // Add preprocess ops to images
                    preprocessSmartPan(cimage);
                    // Set SmartPan properties
                    setSmartPanProperties(cimage, smartPanUid);
                });
    }

    private void preprocessSmartPan(CImage cimage) {
        // If custom settings are enabled use them, otherwise use the default SmartPan operations.
        int defaultValueForCustomSettings = 0;
        // Any value above 0 selects the configured custom operations. The default 0 adds the fixed
        // operation list below.
        int customSettingsEnabled = RxSettings.getGN(RxSettings.KEY_GN_PAN_CUSTOM_PREPROCESSING_ENABLED, defaultValueForCustomSettings);
        if (customSettingsEnabled > 0) {
            ImageTools.applyCustomPreprocessOps(cimage);
        } else {
            // default if smart pan
            ImageTools.addPreprocessOp(cimage, 116, 117, 118, 119, 120);
        }
    }

    private void setSmartPanProperties(CImage cimage, String smartPanUid) {
        // The stack position and the SmartPan UID attributes are needed for the autolayer stack
        int autolayerStackPosition = 9;
        // Both attributes are replaced, so reprocessing an image does not duplicate them.
        cimage.replaceAttribute(CImage.AT_SMARTPAN_STACK_POSITION, autolayerStackPosition);
        cimage.replaceAttribute(CImage.AT_SMARTPAN_INSTANCE_UID, smartPanUid);
    }

    /**
     * Stores a frame image into the database.
     */
    private void insertFrameImage(CImage cimage) {
        try {
            // Also convert to dicom right now if the image format is DICOM
            if ("dcm".equals(cimage.getImageInfo().getImageFormat())) { // TODO: isn't there a variable for this?
                convertImageDataToDicom(cimage);
            }
            CImage savedImage;
            // An image with no array data is collected as it is, without being inserted.
            if (cimage.getArrImage() != null) {
                savedImage = ImageTools.insertImage(
                        imagingProxy, cPatient, null,
                        cimage, cimage.getArrImage(), clientWorkstation.getDeviceID(), false);
                // The inserted image is given the same array data as the image that was sent.
                savedImage.setImageArr(cimage.getArrImage());
            } else {
                savedImage = cimage;
            }
            this.savedImages.add(savedImage);
        } catch (Exception e) {
            logger.error("Failed to save frame", e);
        }
    }

    /**
     * Converts the image data to DICOM format.
     *
     * @param cimage Image to convert
     */
    private void convertImageDataToDicom(CImage cimage) {
        try {
            // Uses currentStudy, which is set only while capture() is running. The converted data
            // replaces the image's array data.
            cimage.setArrImage(PMDcmTools.convertFromTiffToDicom(imagingProxy, cimage,
                        this.currentStudy, cPatient, this.clientWorkstation.getDeviceID()));
        } catch (Exception ex){
            logger.warn("Failed to convert image to DICOM format:" + ex.getMessage());
        }
    }

    /**
     * Informs user about unsaved scan jobs (ProScanner2)
     * @param unsavedScanJobs Unsaved scan jobs
     */
    private void infoUserOfUnsavedScanJobs(ArrayList<UnsavedScanJob> unsavedScanJobs) {
        logger.info("Found {} unsaved scan job(s)!", unsavedScanJobs.size());

        String patientInfos = "";
        Map<Integer, List<UnsavedScanJob>> unsavedScanJobMap = new HashMap<>();
        for (UnsavedScanJob unsavedScanJob : unsavedScanJobs) {
            // Jobs with an empty or non-numeric patient id are skipped, and the non-numeric ones
            // are logged.
            if (unsavedScanJob.patientDatabaseId != null && !unsavedScanJob.patientDatabaseId.isEmpty()) {
                try {
                    Integer patientDatabaseId = Integer.valueOf(unsavedScanJob.patientDatabaseId);
                    // Jobs are grouped by patient id. Since the map is a HashMap, the order of
                    // patients in the message is unspecified.
                    unsavedScanJobMap.putIfAbsent(patientDatabaseId, new ArrayList<>());
                    unsavedScanJobMap.get(patientDatabaseId).add(unsavedScanJob);
                } catch (NumberFormatException e) {
                    logger.warn("Invalid patient id: {}", unsavedScanJob.patientDatabaseId);
                }
            }
        }

        // TODO: Add option to save unsaved scans.
        // TODO: Add unsaved scans to DB directly instead of prompting the user?
        for (Map.Entry<Integer, List<UnsavedScanJob>> unsavedScanJobEntry : unsavedScanJobMap.entrySet()) {
            String infoOfPatient = "";
            Integer patientDatabaseId = unsavedScanJobEntry.getKey();

            try {
                // The whole patient list is fetched again for each patient id. Ids with no
                // matching patient add nothing, and lookup failures are logged and skipped.
                CPatient unsavedScanPatient = resourceProxy.getCPatients().stream()
                        .filter(patientId -> patientId.getPersonID() == patientDatabaseId)
                        .findAny()
                        .orElse(null);
                if (unsavedScanPatient != null) {
                    List<UnsavedScanJob> unsavedScansOfPatientId = unsavedScanJobEntry.getValue();

                    for (UnsavedScanJob unsavedScanJob : unsavedScansOfPatientId) {
                        // The name and birth date header is written once per patient, followed by
                        // one line per unsaved job.
                        if (infoOfPatient.isEmpty()) {
                            // TODO: Is there better way to format this?
                            infoOfPatient = String.format("%s %s\t%s\n",
                                    unsavedScanPatient.getFirstName().trim(),
                                    unsavedScanPatient.getLastName(),
                                    unsavedScanPatient.getBirthDate());
                        }
                        infoOfPatient += formatUnsavedImageInfo(unsavedScanJob);
                    }

                    // A blank line separates patients in the message.
                    patientInfos += infoOfPatient + "\n";
                }
            } catch (Exception e) {
                logger.warn("Failed to retrieve patient info for patiend database ID {}",
                        patientDatabaseId, e);
            }
        }

        // The dialog appears only when at least one job could be matched to a known patient.
        if (!patientInfos.isEmpty()) {
            String message = String.format(ResImg.MSG_PROSCANNER_2_UNSAVED_SCANS, patientInfos);
            JTextArea textArea = new JTextArea(message);
            // The text area gets a 72-pixel left margin.
            textArea.setMargin(new Insets(0, 72, 0, 0));
            JOptionPane.showMessageDialog(this.frame, textArea,
                    ResImg.MSG_PROSCANNER_2_UNSAVED_SCANS_TITLE, JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Helper to format image info for X-Ray module
     * @param unsavedScanJob Unsaved scan job
     */
    private String formatUnsavedImageInfo(UnsavedScanJob unsavedScanJob) {
        LocalDateTime captureTime = PmiiDateTimeFormatter.getDateTimeFromIso(unsavedScanJob.captureTime);
        // Fields are not zero-padded: a job of 3 images captured on day 5 of month 3 at 9:07:02
        // gives "3 <label>\t5.3.<year>\t9:7:2".
        return String.format("%d %s\t%d.%d.%d\t%d:%d:%d\n",
                unsavedScanJob.imageCount,
                ResImg.L_SCANNED_IMAGES,
                captureTime.getDayOfMonth(), captureTime.getMonthValue(), captureTime.getYear(),
                captureTime.getHour(), captureTime.getMinute(), captureTime.getSecond());
    }

    public void abortCapture() {
        try {
            // Failures to stop are logged, not rethrown.
            pmiiWrapper.stopCapture();
            logger.info("PMII API capture aborted");
        } catch (PmiiCaptureException e) {
            logger.error("Failed to abort capture", e);
        }
    }

    public void clear() {
        // Earlier references from getSavedImages keep the old list and its images.
        this.savedImages = new LinkedList<>();
    }

    public LinkedList<CImage> getSavedImages() {
        // Returns the live list, not a copy. The storing thread may still append to it during a
        // capture.
        return this.savedImages;
    }

    public int[] getPmiiApiVersion() {
        // May be null. getCaptureOptions checks for that before reading its elements.
        return pmiiWrapper.getInterfaceVersion();
    }

    public boolean isProScanner2StudySupported() {
        return pmiiWrapper.isProScanner2StudySupported();
    }

    /**
     * Exits PMII API
     */
    public static void exit() {
        // Does nothing if no instance has ever been constructed. Failures to exit are logged only.
        if (pmiiWrapper != null) {
            try {
                pmiiWrapper.exit();
                logger.info("PMII API exited");
            } catch (PmiiCaptureException e) {
                logger.error("Failed to exit PMII API", e);
            }
        }
    }

}
