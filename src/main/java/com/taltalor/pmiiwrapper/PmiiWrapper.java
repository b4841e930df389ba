/*
 * Wraps a PmiiController in a lazily created singleton that initializes the device API, starts
 * captures, streams received images or jaw-motion framesets to caller callbacks, and stops or
 * exits the API. Callers must call initialize before capturing; its parsed results fill the
 * supported-device set, and every capture path checks the requested device against that set. Each
 * capture runs on one shared daemon thread in this order: device check, start, wait for data
 * through a receiver, then an optional stop. The results of the last image capture and its unsaved
 * scan jobs are kept in fields for later reads. Static demo methods and two file-writing callbacks
 * show complete initialize-capture-exit sessions.
 */
package com.taltalor.pmiiwrapper;

import com.taltalor.pmiiwrapper.exceptions.ObjectToXmlException;
import com.taltalor.pmiiwrapper.exceptions.PmiiApiLoadingException;
import com.taltalor.pmiiwrapper.exceptions.PmiiCaptureException;
import com.taltalor.pmiiwrapper.exceptions.PmiiInitializeException;
import com.taltalor.pmiiwrapper.image.PmiiImage;
import com.taltalor.pmiiwrapper.image.PmiiJawMotionData;
import com.taltalor.pmiiwrapper.xml.options.Coordinate;
import com.taltalor.pmiiwrapper.xml.options.CuiWindowConfig;
import com.taltalor.pmiiwrapper.xml.options.InitializeOptions;
import com.taltalor.pmiiwrapper.xml.options.IntraTemplateConfig;
import com.taltalor.pmiiwrapper.xml.options.JawMotionTrackingPiece;
import com.taltalor.pmiiwrapper.xml.options.Sphere;
import com.taltalor.pmiiwrapper.xml.options.StartCaptureOptions;
import com.taltalor.pmiiwrapper.xml.options.TemplateRow;
import com.taltalor.pmiiwrapper.xml.options.TemplateSlot;
import com.taltalor.pmiiwrapper.xml.options.WaitForCaptureDataOptions;
import com.taltalor.pmiiwrapper.xml.options.WindowPosition;
import com.taltalor.pmiiwrapper.xml.options.WindowSize;
import com.taltalor.pmiiwrapper.xml.results.InitializeResults;
import com.taltalor.pmiiwrapper.xml.results.JawMotionFrameset;
import com.taltalor.pmiiwrapper.xml.results.UnsavedScanJob;
import com.taltalor.pmiiwrapper.xml.results.WaitForCaptureDataResults;
import com.sun.jna.Memory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PmiiWrapper{
  /**
   * One logger shared by instance methods and the static demo and file-writing helpers.
   */
  private static final Logger logger = LoggerFactory.getLogger(PmiiWrapper.class);
  /**
   * Every API call in this class goes through this controller; it is fixed at construction, so one
   * wrapper always talks to one controller.
   */
  private final PmiiController pmiiController;
  /**
   * Created only by getInstance; stays null until the first construction succeeds.
   */
  private static PmiiWrapper instance;
  /**
   * Device set reported by the last successful initialize. While it is empty, capture paths skip
   * the device check and accept any device.
   */
  private Set<PmiiDevice> supportedDevices = new HashSet<>();
  /**
   * Unsaved scan jobs reported by the data receiver of the last capture.
   * */
  private ArrayList<UnsavedScanJob> unsavedScanJobs = new ArrayList<>();
  /**
   * Results received at the end of the last capture.
   */
  private WaitForCaptureDataResults captureResults;

  /**
   * A single worker thread runs all capture tasks, so captures queued from several callers run one
   * after another in submission order rather than overlapping on the controller.
   */
  private final ExecutorService captureExecutor = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r);
    // As a daemon, a capture thread that is still running or idle does not keep the JVM alive once
    // other threads have finished.
    thread.setDaemon(true);
    return thread;
  });

  /**
   * Creates the PmiiWrapper instance, if one does not exist. Uses PmiiControllerJna implementation.
   * @throws PmiiApiLoadingException when PmiiApi not found
   */
  public static synchronized PmiiWrapper getInstance() throws PmiiApiLoadingException {
      if (instance == null) {
          instance = new PmiiWrapper(new PmiiControllerJna());
      }
      return instance;
  }

  /**
   * Package-private, so code in this package can supply another controller implementation;
   * getInstance always supplies PmiiControllerJna.
   */
  PmiiWrapper(PmiiController wrapper) {
    this.pmiiController = wrapper;
    // Runs once per wrapper, in the constructor, before any public method can reach the
    // controller.
    pmiiController.updatePmiiParametersBeforeFirstPmiiCall();
  }

  /**
   * An empty Optional is passed straight to the controller, so it decides the defaults. On success
   * the supported-device set is replaced; on failure it keeps its earlier contents and a
   * PmiiInitializeException carrying the numeric result code is thrown.
   */
  public void initialize(Optional<InitializeOptions> initializeOptions)
      throws PmiiCaptureException {
    logger.info("Initialize PmiiApi");
    if (initializeOptions.isPresent()) {
        logger.info(initializeOptions.get().getXml());
    }
    PmiiResponse pmiiResult = pmiiController.initialize(initializeOptions);
    if (pmiiResult.resultCode.equals(PmiiResult.PMII_OK)) {
      logger.info("Initialized PmiiApi successfully");
      String resultsXmlAsString = pmiiResult.xmlData;
      // The XML from the controller is parsed only on PMII_OK; on failure no parsing happens.
      InitializeResults results = InitializeResults.parse(resultsXmlAsString);
      // Get supported devices
      supportedDevices = getSupportedDevicesFromResults(results);
      logger.info("ResultsXml:\n" + resultsXmlAsString);
    } else {
      //Warn fail and throw exception.
      logger.warn("Failed to Initialize PmiiApi: " + pmiiResult.resultCode);
      throw new PmiiInitializeException("Failed to Initialize PmiiApi. PmiiApi error code: " + pmiiResult.resultCode.value);
    }
  }

  /**
   * Maps each reported adapter name to a PmiiDevice. Null results or a null adapter list give an
   * empty set, which turns off the device check in the capture paths. Two adapters with the same
   * name collapse into one entry because the result is a set.
   */
  private Set<PmiiDevice> getSupportedDevicesFromResults(
      InitializeResults results) {
    Set<PmiiDevice> supportedDevices = new HashSet<>();
    if (results != null && results.adapters != null) {
      for (InitializeResults.Adapter adapter : results.adapters) {
        supportedDevices.add(PmiiDevice.getFromName(adapter.name));
      }
    }
    return supportedDevices;
  }

  public Set<PmiiDevice> getSupportedDevices() {
    // Returns a copy, so callers cannot change the set that the capture checks read.
    return new HashSet<>(supportedDevices);
  }

  public int[] getInterfaceVersion() {
    return pmiiController.getInterfaceVersion();
  }

  /**
   * True when the interface version is at least 1.7, comparing major then minor: {1,7} and {2,0}
   * give true, {1,6} gives false, and a null array or one with fewer than two entries gives false.
   */
  public boolean isProScanner2StudySupported() {
    int[] interfaceVersion = getInterfaceVersion();
    if (interfaceVersion != null && interfaceVersion.length >= 2 && (interfaceVersion[0] > 1 || (interfaceVersion[0] == 1 && interfaceVersion[1] >= 7))) {
        return true;
    }
    return false;
  }


  /**
   * Starts the capture, receives the captured frames and calls the imageConsumer.
   * @param imageConsumer Callback to receive images, non-blocking
   * @param captureOptions Capture Options
   * @param returnedImages (optional) Images will be added to this list
   * @throws RuntimeException on failure
   * @return CompletableFuture<Void> Future to check for exceptions and completion
   */
  private CompletableFuture<Void> capture(Consumer<PmiiImage> imageConsumer,
      CaptureOptions captureOptions, ArrayList<PmiiImage> returnedImages) throws RuntimeException {
    return CompletableFuture.runAsync(() -> {
      try {
        // With null options this check is skipped; startCapture then throws for the missing
        // options before getWaitForCaptureDataOptions could dereference them.
        if (captureOptions != null && !supportedDevices.isEmpty() && !supportedDevices.contains(captureOptions.device)) {
            throw new PmiiCaptureException("Device " + captureOptions.device + " is not supported. Please update PmiiApi");
        }
        // Clears the previous jobs before starting, so a capture that fails does not leave the
        // last capture's jobs readable through getUnsavedScansJobs.
        clearUnsavedScanJobs();
        startCapture(captureOptions);
        Optional<WaitForCaptureDataOptions> waitForCaptureDataOptions = getWaitForCaptureDataOptions(captureOptions);
        // captureResults is written on the capture thread; a caller that waits on the future with
        // get() sees the new value afterward.
        captureResults = receiveDataWithResults(imageConsumer, waitForCaptureDataOptions, returnedImages);
        logger.info("All data received");
      } catch (PmiiCaptureException e) {
        logger.error("Exception during capture: ", e);
        throw new RuntimeException(e);
      } finally {
        try {
          // The stop runs even when the start or the receive failed. Null options count as
          // auto-stop. A RuntimeException thrown here replaces any exception already leaving the
          // try block, so the capture error is then only in the log.
          if (captureOptions == null || captureOptions.stopCaptureAutomatically) {
            stopCapture();
          }
        } catch (PmiiCaptureException e) {
          logger.error("Exception while stopping Pmii Capture: ", e);
          throw new RuntimeException(e);
        }
      }
    }, captureExecutor);
  }

  /**
   * Public form with no collecting list; images reach the caller only through imageConsumer.
   */
  public CompletableFuture<Void> capture(Consumer<PmiiImage> imageConsumer, CaptureOptions captureOptions) throws RuntimeException {
    return capture(imageConsumer, captureOptions, null);
  }

  /**
   * Follows the same check, start, receive and stop order as capture, but starts through
   * startCaptureWithData so existing data can be handed to the API. The receive step here does not
   * collect into a list.
   */
  private CompletableFuture<Void> captureWithData(Consumer<PmiiImage> imageConsumer,
      CaptureOptions captureOptions, PmiiBufferItem[] buffers, int bufferItemCount) {
    return CompletableFuture.runAsync(() -> {
      try {
        if (captureOptions != null && !supportedDevices.isEmpty() && !supportedDevices.contains(captureOptions.device)) {
          throw new PmiiCaptureException("Device " + captureOptions.device + " is not supported. Please update PmiiApi");
      }
        clearUnsavedScanJobs();
        startCaptureWithData(captureOptions, buffers, bufferItemCount);
        Optional<WaitForCaptureDataOptions> waitForCaptureDataOptions = getWaitForCaptureDataOptions(captureOptions);
        captureResults = receiveDataWithResults(imageConsumer, waitForCaptureDataOptions);
        logger.info("All data received");
      } catch (PmiiCaptureException e) {
        logger.error("Exception during capture: ", e);
        throw new RuntimeException(e);
      } finally {
        try {
          if (captureOptions == null || captureOptions.stopCaptureAutomatically) {
            stopCapture();
          }
        } catch (PmiiCaptureException e) {
          logger.error("Exception while stopping Pmii Capture: ", e);
          throw new RuntimeException(e);
        }
      }
    }, captureExecutor);
  }

  /**
   * Copies each Java byte array into newly allocated native memory, with length and capacity both
   * set to the array size. For example, two arrays of 10 and 20 bytes give two items with lengths
   * 10 and 20 and bufferItemCount 2. The list must not be empty, because element 0 is read below.
   */
  public CompletableFuture<Void> captureWithData(Consumer<PmiiImage> imageConsumer, CaptureOptions captureOptions, ArrayList<byte[]> buffers) {

    ArrayList<PmiiBufferItem> bufferList =  new ArrayList<PmiiBufferItem>();
    for (int ii = 0; ii < buffers.size(); ii++) {
      PmiiBufferItem bufferItem = new PmiiBufferItem();
      bufferItem.length = buffers.get(ii).length;
      bufferItem.capacity = bufferItem.length;
      bufferItem.data = new Memory(bufferItem.length);
      bufferItem.data.write(0L, buffers.get(ii), 0, bufferItem.length);
      bufferList.add(bufferItem);
    }
    int bufferitemcount = bufferList.size();
    PmiiBufferItem[] bufferItems = new PmiiBufferItem[bufferitemcount];
    bufferItems = bufferList.toArray(bufferItems);  
    // Indexing element 0 throws ArrayIndexOutOfBoundsException when the buffers list is empty.
    PmiiBufferItem initialBufferItem = bufferItems[0];
    // Builds a second array of bufferitemcount items starting from the first item, then fills each
    // one below from the matching entry of bufferItems and buffers.
    PmiiBufferItem[] buffers2 = (PmiiBufferItem[]) initialBufferItem.toArray(bufferitemcount);

    int jj=0;
    for (PmiiBufferItem item: buffers2) {
         item.capacity = bufferItems[jj].capacity;
         item.length = bufferItems[jj].length;
         // Items with zero capacity get no new native memory.
         if (item.capacity!=0) {
          item.data = new Memory(item.capacity);
          byte[] buffer = buffers.get(jj);
          item.data.write(0L, buffer, 0, buffer.length);         
         }
         jj++;
    } 
    return captureWithData(imageConsumer, captureOptions, bufferItems, buffers.size());
  }

  /**
   * Starts the capture, receives the frames and returns a list with all captured images.
   * @param captureOptions Capture Options
   * @return List of requested Images
   * @throws RuntimeException on failure
   */
  public CompletableFuture<ArrayList<PmiiImage>> capture(CaptureOptions captureOptions) throws RuntimeException {
    // The list is filled on the capture thread by the consumer and handed back only after the
    // capture completes, through thenApply.
    ArrayList<PmiiImage> images = new ArrayList<PmiiImage>();
    return capture(images::add, captureOptions).thenApply(v -> images);
  }

  /**
   * Starts a capture for jaw motion, receives the data and calls the dataConsumer.
   */
  public CompletableFuture<Void> captureForJawMotion(Consumer<PmiiJawMotionData> dataConsumer,
      CaptureOptions captureOptions) {
    // Unlike the image captures, this path does not clear or set the unsaved scan jobs, leaves
    // captureResults as it was, and has no finally step that stops the capture.
    return CompletableFuture.runAsync(() -> {
      try {
        if (captureOptions != null && !supportedDevices.isEmpty() && !supportedDevices.contains(captureOptions.device)) {
            throw new PmiiCaptureException("Device " + captureOptions.device + " is not supported. Please update PmiiApi");
        }
        startCapture(captureOptions);
        Optional<WaitForCaptureDataOptions> waitForCaptureDataOptions = getWaitForCaptureDataOptions(captureOptions);
        receiveDataForJawMotion(dataConsumer, waitForCaptureDataOptions);
        logger.info("All data received");
      } catch (PmiiCaptureException e) {
        logger.error("Exception during capture: ", e);
        throw new RuntimeException(e);
      }
    }, captureExecutor);
  }

  /**
   * Null options fail here with a PmiiCaptureException; any result code other than PMII_OK also
   * becomes a PmiiCaptureException that names the code.
   */
  private void startCapture(CaptureOptions captureOptions) throws PmiiCaptureException {
    if(captureOptions == null) {
      throw new PmiiCaptureException("Failed to start capture: no capture options");
    }
    StartCaptureOptions startCaptureOptions = getStartCaptureOptions(captureOptions);
    logger.info("\n*** PMII_start_capture() ***\n");
    logger.info("Enabled features: " + Arrays.toString(startCaptureOptions.enabledFeatures.toArray()));
    PmiiResponse pmiiResult = pmiiController.startCapture(startCaptureOptions);
    if (!pmiiResult.resultCode.equals(PmiiResult.PMII_OK)) {
      throw new PmiiCaptureException("Failed to start capture: " + pmiiResult.resultCode);
    }
  }

  /**
   * Same checks as startCapture. When the options carry no dataset, buffers and bufferItemCount
   * are ignored and a plain start is made.
   */
  private void startCaptureWithData(CaptureOptions captureOptions, PmiiBufferItem[] buffers, int bufferItemCount) throws PmiiCaptureException {
    if(captureOptions == null) {
      throw new PmiiCaptureException("Failed to start capture: no capture options");
    }
    StartCaptureOptions startCaptureOptions = getStartCaptureOptions(captureOptions);
    logger.info("\n*** PMII_start_capture() ***\n");
    logger.info("Enabled features: " + Arrays.toString(startCaptureOptions.enabledFeatures.toArray()));
    PmiiResponse pmiiResult;

    if (startCaptureOptions.dataset == null) {
      pmiiResult = pmiiController.startCapture(startCaptureOptions);
    } else {
      // Passes only buffers[0] together with the item count, not the whole Java array.
      pmiiResult = pmiiController.startCaptureWithData(startCaptureOptions, buffers[0], bufferItemCount);
    }

    if (!pmiiResult.resultCode.equals(PmiiResult.PMII_OK)) {
      throw new PmiiCaptureException("Failed to start capture: " + pmiiResult.resultCode);
    }
  }

  /**
   * Converts the caller's enum features into their XML values and copies patient, user and device
   * data into a new StartCaptureOptions. Optional sections are assigned only when set, so unset
   * ones keep whatever defaults StartCaptureOptions has. The caller's options must not be null and
   * must have a non-null enabledFeatures collection.
   */
  private StartCaptureOptions getStartCaptureOptions(
      CaptureOptions captureOptions) {
    StartCaptureOptions startCaptureOptions = new StartCaptureOptions();
    captureOptions.enabledFeatures.forEach(v -> startCaptureOptions.enabledFeatures.add(v.getXmlValue()));
    startCaptureOptions.patientInfo = captureOptions.patientInfo;
    startCaptureOptions.userInfo = captureOptions.userInfo;
    if (captureOptions.device != null) {
      // The adapter name sent to the API comes from the device's name field, which is the same
      // value that initialize matched adapters against.
      startCaptureOptions.adapterName = captureOptions.device.name;
    }
    if (captureOptions.jawMotionTrackingPieceLower != null) {
      startCaptureOptions.jawMotionTrackingPieceLower = captureOptions.jawMotionTrackingPieceLower;
    }
    if (captureOptions.jawMotionTrackingPieceUpper != null) {
      startCaptureOptions.jawMotionTrackingPieceUpper = captureOptions.jawMotionTrackingPieceUpper;
    }
    if (captureOptions.intraTemplateConfig != null) {
      startCaptureOptions.intraTemplateConfig = captureOptions.intraTemplateConfig;
    }
    if (captureOptions.dataset != null) {
      startCaptureOptions.dataset = captureOptions.dataset;
    }
    if (captureOptions.cuiWindowConfig != null) {
      startCaptureOptions.cuiWindowConfig = captureOptions.cuiWindowConfig;
    }
    return startCaptureOptions;
  }

  /**
   * Only PmiiDevice.PROSCANNER2 gets explicit wait options, with the single return condition
   * capture_completed. Every other device gets an empty Optional and the receiver's own default.
   */
  private Optional<WaitForCaptureDataOptions> getWaitForCaptureDataOptions(
      CaptureOptions captureOptions) {
    if (captureOptions.device == PmiiDevice.PROSCANNER2) {
      WaitForCaptureDataOptions waitForCaptureDataOptions = new WaitForCaptureDataOptions();
      waitForCaptureDataOptions.returnConditions.add("capture_completed");
      return Optional.of(waitForCaptureDataOptions);
    }
    return Optional.empty();
  }

  private void receiveData(
	      Consumer<PmiiImage> imageConsumer,
	      Optional<WaitForCaptureDataOptions> waitForCaptureDataOptions) throws PmiiCaptureException {
	  // Wraps the caller's consumer so each image is passed to it first and then logged at debug
	  // level. The log message is built only when debug logging is on.
	  DataReceiver receiver = new DataReceiver(pmiiController,
	      imageConsumer.andThen(img -> {
	        if (logger.isDebugEnabled()) {
	          logger.debug("Image: " + img.getDataset().index + " : data arrays: " + img.getAllFrames().size());
	        }
	      }));
	  receiver.waitForReceived(waitForCaptureDataOptions);
	  this.unsavedScanJobs = receiver.getUnsavedScanJobs();
	}

  /**
   * Blocks until the DataReceiver returns, then stores that receiver's unsaved scan jobs and
   * returns its received results. returnedImages may be null.
   */
  private WaitForCaptureDataResults receiveDataWithResults(
      Consumer<PmiiImage> imageConsumer,
      Optional<WaitForCaptureDataOptions> waitForCaptureDataOptions, ArrayList<PmiiImage> returnedImages) throws PmiiCaptureException {
    DataReceiver receiver = new DataReceiver(pmiiController,
        imageConsumer.andThen(img -> {
          if (logger.isDebugEnabled()) {
            logger.debug("Image: " + img.getDataset().index + " : data arrays: " + img.getAllFrames().size());
          }
        }));
    receiver.waitForReceived(waitForCaptureDataOptions, returnedImages);
    this.unsavedScanJobs = receiver.getUnsavedScanJobs();
    return receiver.receivedResults;
  }

  /**
   * Public form that collects into no list. It runs on the calling thread, not on captureExecutor,
   * and does not start or stop a capture itself.
   */
  public WaitForCaptureDataResults receiveDataWithResults(
        Consumer<PmiiImage> imageConsumer,
        Optional<WaitForCaptureDataOptions> waitForCaptureDataOptions) throws PmiiCaptureException {
    return receiveDataWithResults(imageConsumer, waitForCaptureDataOptions, null);
  }

  private void receiveDataForJawMotion(Consumer<PmiiJawMotionData> dataConsumer,
      Optional<WaitForCaptureDataOptions> waitForCaptureDataOptions) throws PmiiCaptureException {
    // Works like the image receive path but for jaw-motion data. Each item goes to the caller
    // first and is then logged at debug level with its frameset index.
    JawMotionDataReceiver receiver = new JawMotionDataReceiver(pmiiController,
        dataConsumer
            .andThen(
                img -> {
                  if (logger.isDebugEnabled()) {
                    logger.debug("Frameset: " + img.getFrameset().framesetIndex + " : data arrays: " + img.getAllFrames().size());
                  }
                }));
    receiver.waitForReceivedJawMotionData(waitForCaptureDataOptions);
  }

  /**
   * Stops Pmii capture
   * @throws PmiiCaptureException on failure
   */
  public void stopCapture() throws PmiiCaptureException {
    logger.info("Stop PmiiApi Capture");
    PmiiResponse pmiiResult = null;
    try {
      pmiiResult = pmiiController.stopCapture(Optional.empty());
    } catch (ObjectToXmlException e) {
      throw new PmiiCaptureException("Failed to stop PmiiApi capture", e);
    }
    // pmiiResult is always set here, because a conversion failure has already thrown.
    if (pmiiResult.resultCode.equals(PmiiResult.PMII_OK)) {
      logger.info("Stopped PmiiApi successfully");
    } else {
      logger.warn("Failed to Stop PmiiApi: " + pmiiResult);
      throw new PmiiCaptureException("Failed to stop PmiiApi capture" + pmiiResult.resultCode.name());
    }
  }

  /**
   * Exit Pmii
   * @throws PmiiCaptureException on failure
   */
  public void exit() throws PmiiCaptureException {
    logger.info("Exit PmiiApi Capture");
    PmiiResponse pmiiResult = null;
    try {
      pmiiResult = pmiiController.exit(Optional.empty());
    } catch (ObjectToXmlException e) {
      throw new PmiiCaptureException("Failed to exit PmiiApi", e);
    }
    if (pmiiResult.resultCode.equals(PmiiResult.PMII_OK)) {
      logger.info("Exited PmiiApi successfully");
    } else {
      logger.warn("Failed to exit PmiiApi: " + pmiiResult);
      throw new PmiiCaptureException(
          "Failed to exit PmiiApi: " + pmiiResult.resultCode.name());
    }
  }
  
  public ArrayList<UnsavedScanJob> getUnsavedScansJobs() {
    // Returns a copy of the jobs from the last image capture, so callers cannot change the stored
    // list.
    return new ArrayList<>(unsavedScanJobs);
  }

  private void clearUnsavedScanJobs() {
    // Assigns a fresh list rather than clearing the old one, so any list read earlier stays as it
    // was.
    unsavedScanJobs = new ArrayList<>();
  }

  /**
   * Demo session: initialize with capture UI options, capture with five enabled features and
   * automatic stop, save every frame through saveImages, wait for completion, then exit.
   * Exceptions from get() propagate to the caller.
   */
  private static void runProScanner2Capture()
      throws PmiiApiLoadingException, PmiiCaptureException,
      InterruptedException, ExecutionException {
    PmiiWrapper pmii = getInstance();
    final String applicationWindowTitle = "title";
    InitializeOptions initializeOptions = new InitializeOptions();
    initializeOptions.version = "1.7.0";
    initializeOptions.domain = 93;
    InitializeOptions.VisoOptions visoOptions = new InitializeOptions.VisoOptions();
    InitializeOptions.CaptureUi visoCaptureUi = new InitializeOptions.CaptureUi();
    visoCaptureUi.windowMode = "floating";
    visoCaptureUi.theme = "romexis5";
    visoOptions.captureUiConfig = visoCaptureUi;
    initializeOptions.visoOptions = visoOptions;
    InitializeOptions.Proscanner2Options proscanner2Options = new InitializeOptions.Proscanner2Options();
    InitializeOptions.CaptureUi proscanner2CaptureUi = new InitializeOptions.CaptureUi();
    proscanner2CaptureUi.windowMode = "floating";
    proscanner2CaptureUi.theme = "romexis5";
    proscanner2Options.captureUiConfig = proscanner2CaptureUi;
    proscanner2Options.enabled = true;
    initializeOptions.proscanner2Options = proscanner2Options;
    initializeOptions.parentWindowTitle = applicationWindowTitle;
    pmii.initialize(Optional.of(initializeOptions));

    CaptureOptions captureOptions = new CaptureOptions();
    captureOptions.patientInfo = new PersonInfo();
    captureOptions.patientInfo.databaseId = "databaseId";
    captureOptions.patientInfo.personId = "personId";
    captureOptions.patientInfo.familyName = "last";
    captureOptions.patientInfo.firstName = "first";
    captureOptions.patientInfo.dateOfBirth = new PersonInfo.PmiiDate();
    captureOptions.patientInfo.dateOfBirth.day = 13;
    captureOptions.patientInfo.dateOfBirth.month = 12;
    captureOptions.patientInfo.dateOfBirth.year = 2013;
    captureOptions.enabledFeatures.add(
        EnabledFeature.FEATURE_2D_VIEW);
    captureOptions.enabledFeatures.add(
        EnabledFeature.FEATURE_VOLUME);
    captureOptions.enabledFeatures.add(
        EnabledFeature.FEATURE_PANORAMIC);
    captureOptions.enabledFeatures.add(
        EnabledFeature.FEATURE_PROFACE);
    captureOptions.enabledFeatures
        .add(EnabledFeature.FEATURE_FRAME);
    captureOptions.device = PmiiDevice.PROSCANNER2;
    captureOptions.stopCaptureAutomatically = true;
    CompletableFuture<Void> future =
        pmii.capture(
        PmiiWrapper::saveImages, captureOptions);
    // Blocks until the capture task ends; a failed capture shows up here as an ExecutionException.
    future.get();
    System.out.println("*********** ALL IMAGES RECEIVED ****************");
    pmii.exit();
  }

  /**
   * Demo of a two-pass study. The first capture uses an intraoral template and collects its
   * images. If results came back, dataset 0 is reused with the collected frames copied into native
   * buffers, and a second capture is started with that data.
   */
  private static void runProScanner2StudyCapture()
        throws PmiiApiLoadingException, PmiiCaptureException,
        InterruptedException, ExecutionException {
    PmiiWrapper pmii = getInstance();
    final String applicationWindowTitle = "title";
    InitializeOptions initializeOptions = new InitializeOptions();
    initializeOptions.version = "1.7.0";
    initializeOptions.domain = 93;
    InitializeOptions.VisoOptions visoOptions = new InitializeOptions.VisoOptions();
    InitializeOptions.CaptureUi visoCaptureUi = new InitializeOptions.CaptureUi();
    visoCaptureUi.windowMode = "floating";
    visoCaptureUi.theme = "romexis5";
    visoOptions.captureUiConfig = visoCaptureUi;
    initializeOptions.visoOptions = visoOptions;
    InitializeOptions.Proscanner2Options proscanner2Options = new InitializeOptions.Proscanner2Options();
    InitializeOptions.CaptureUi proscanner2CaptureUi = new InitializeOptions.CaptureUi();
    proscanner2CaptureUi.windowMode = "floating";
    proscanner2CaptureUi.theme = "romexis5";
    proscanner2Options.captureUiConfig = proscanner2CaptureUi;
    proscanner2Options.enabled = true;
    initializeOptions.proscanner2Options = proscanner2Options;
    initializeOptions.parentWindowTitle = applicationWindowTitle;

    pmii.initialize(Optional.of(initializeOptions));
    CaptureOptions captureOptions = new CaptureOptions();
    captureOptions.patientInfo = new PersonInfo();
    captureOptions.patientInfo.databaseId = "databaseId";
    captureOptions.patientInfo.personId = "personId";
    captureOptions.patientInfo.familyName = "last";
    captureOptions.patientInfo.firstName = "first";
    captureOptions.patientInfo.dateOfBirth = new PersonInfo.PmiiDate();
    captureOptions.patientInfo.dateOfBirth.day = 13;
    captureOptions.patientInfo.dateOfBirth.month = 12;
    captureOptions.patientInfo.dateOfBirth.year = 2013;
    captureOptions.patientInfo.planId = "87654321";

    captureOptions.userInfo = new PersonInfo();
    captureOptions.userInfo.familyName = "last + User";
    captureOptions.userInfo.firstName = "first + User";
    captureOptions.userInfo.planId = "12345678";

    captureOptions.enabledFeatures.add(EnabledFeature.FEATURE_INTRAORAL_WITH_EXPOSURE_VALUES);
    captureOptions.device = PmiiDevice.PROSCANNER2;
    captureOptions.stopCaptureAutomatically = true;
    captureOptions.cuiWindowConfig = new CuiWindowConfig();
    captureOptions.cuiWindowConfig.position = new WindowPosition(100, 100);
    captureOptions.cuiWindowConfig.size = new WindowSize(1280, 800);
    // The template has three rows of 4, 3 and 3 slots. Slot numbers run 1 to 9, and the middle
    // slot of the second row is hidden and has no slot number.
    captureOptions.intraTemplateConfig = new IntraTemplateConfig();
    captureOptions.intraTemplateConfig.reverseRowCol = false;
    captureOptions.intraTemplateConfig.templateName = "Test Template";
    captureOptions.intraTemplateConfig.rows = new ArrayList<TemplateRow>();
    captureOptions.intraTemplateConfig.rows.add(new TemplateRow());
    captureOptions.intraTemplateConfig.rows.add(new TemplateRow());
    captureOptions.intraTemplateConfig.rows.add(new TemplateRow());
    captureOptions.intraTemplateConfig.rows.get(0).slots = new ArrayList<TemplateSlot>();
    captureOptions.intraTemplateConfig.rows.get(0).slots.add(new TemplateSlot());
    captureOptions.intraTemplateConfig.rows.get(0).slots.add(new TemplateSlot());
    captureOptions.intraTemplateConfig.rows.get(0).slots.add(new TemplateSlot());
    captureOptions.intraTemplateConfig.rows.get(0).slots.add(new TemplateSlot());
    captureOptions.intraTemplateConfig.rows.get(1).slots = new ArrayList<TemplateSlot>();
    captureOptions.intraTemplateConfig.rows.get(1).slots.add(new TemplateSlot());
    captureOptions.intraTemplateConfig.rows.get(1).slots.add(new TemplateSlot());
    captureOptions.intraTemplateConfig.rows.get(1).slots.add(new TemplateSlot());
    captureOptions.intraTemplateConfig.rows.get(2).slots = new ArrayList<TemplateSlot>();
    captureOptions.intraTemplateConfig.rows.get(2).slots.add(new TemplateSlot());
    captureOptions.intraTemplateConfig.rows.get(2).slots.add(new TemplateSlot());
    captureOptions.intraTemplateConfig.rows.get(2).slots.add(new TemplateSlot());
    // Upper 4

    captureOptions.intraTemplateConfig.rows.get(0).slots.get(0).slotNumber = 1;
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(0).hidden = false;
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(0).rotationDeg = 0;
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(0).verticalAlignment = "bottom";
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(0).horizontalAlignment = "middle";
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(0).toothPositions = new ArrayList<Integer>();
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(0).toothPositions.add(11);
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(0).toothPositions.add(12);

    captureOptions.intraTemplateConfig.rows.get(0).slots.get(1).slotNumber = 2;
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(1).hidden = false;
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(1).rotationDeg = 90;
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(1).verticalAlignment = "middle";
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(1).horizontalAlignment = "left";
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(1).toothPositions = new ArrayList<Integer>();
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(1).toothPositions.add(21);
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(1).toothPositions.add(22);
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(1).toothPositions.add(23);

    captureOptions.intraTemplateConfig.rows.get(0).slots.get(2).slotNumber = 3;
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(2).hidden = false;
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(2).rotationDeg = 180;
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(2).verticalAlignment = "middle";
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(2).horizontalAlignment = "left";
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(2).toothPositions = new ArrayList<Integer>();
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(2).toothPositions.add(21);
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(2).toothPositions.add(22);
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(2).toothPositions.add(23);

    captureOptions.intraTemplateConfig.rows.get(0).slots.get(3).slotNumber = 4;
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(3).hidden = false;
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(3).rotationDeg = 270;
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(3).verticalAlignment = "middle";
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(3).horizontalAlignment = "left";
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(3).toothPositions = new ArrayList<Integer>();
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(3).toothPositions.add(21);
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(3).toothPositions.add(22);
    captureOptions.intraTemplateConfig.rows.get(0).slots.get(3).toothPositions.add(23);

    // Lower 3

    captureOptions.intraTemplateConfig.rows.get(1).slots.get(0).slotNumber = 5;
    captureOptions.intraTemplateConfig.rows.get(1).slots.get(0).hidden = false;
    captureOptions.intraTemplateConfig.rows.get(1).slots.get(0).rotationDeg = 180;
    captureOptions.intraTemplateConfig.rows.get(1).slots.get(0).verticalAlignment = "top";
    captureOptions.intraTemplateConfig.rows.get(1).slots.get(0).horizontalAlignment = "right";
    captureOptions.intraTemplateConfig.rows.get(1).slots.get(0).toothPositions = new ArrayList<Integer>();
    captureOptions.intraTemplateConfig.rows.get(1).slots.get(0).toothPositions.add(31);

    // This hidden slot sets only hidden and rotation; its slot number, alignments and tooth list
    // are left at their defaults.
    captureOptions.intraTemplateConfig.rows.get(1).slots.get(1).hidden = true;
    captureOptions.intraTemplateConfig.rows.get(1).slots.get(1).rotationDeg = 0;

    captureOptions.intraTemplateConfig.rows.get(1).slots.get(2).slotNumber = 6;
    captureOptions.intraTemplateConfig.rows.get(1).slots.get(2).hidden = false;
    captureOptions.intraTemplateConfig.rows.get(1).slots.get(2).rotationDeg = 0;
    captureOptions.intraTemplateConfig.rows.get(1).slots.get(2).verticalAlignment = "middle";
    captureOptions.intraTemplateConfig.rows.get(1).slots.get(2).horizontalAlignment = "middle";
    captureOptions.intraTemplateConfig.rows.get(1).slots.get(2).toothPositions = new ArrayList<Integer>();
    captureOptions.intraTemplateConfig.rows.get(1).slots.get(2).toothPositions.add(32);
    captureOptions.intraTemplateConfig.rows.get(1).slots.get(2).toothPositions.add(33);

    captureOptions.intraTemplateConfig.rows.get(2).slots.get(0).slotNumber = 7;
    captureOptions.intraTemplateConfig.rows.get(2).slots.get(0).hidden = false;
    captureOptions.intraTemplateConfig.rows.get(2).slots.get(0).rotationDeg = 270;
    captureOptions.intraTemplateConfig.rows.get(2).slots.get(0).verticalAlignment = "top";
    captureOptions.intraTemplateConfig.rows.get(2).slots.get(0).horizontalAlignment = "right";
    captureOptions.intraTemplateConfig.rows.get(2).slots.get(0).toothPositions = new ArrayList<Integer>();
    captureOptions.intraTemplateConfig.rows.get(2).slots.get(0).toothPositions.add(34);

    captureOptions.intraTemplateConfig.rows.get(2).slots.get(1).slotNumber = 8;
    captureOptions.intraTemplateConfig.rows.get(2).slots.get(1).hidden = false;
    captureOptions.intraTemplateConfig.rows.get(2).slots.get(1).rotationDeg = 90;
    captureOptions.intraTemplateConfig.rows.get(2).slots.get(1).verticalAlignment = "middle";
    captureOptions.intraTemplateConfig.rows.get(2).slots.get(1).horizontalAlignment = "middle";
    captureOptions.intraTemplateConfig.rows.get(2).slots.get(1).toothPositions = new ArrayList<Integer>();
    captureOptions.intraTemplateConfig.rows.get(2).slots.get(1).toothPositions.add(35);
    captureOptions.intraTemplateConfig.rows.get(2).slots.get(1).toothPositions.add(36);

    captureOptions.intraTemplateConfig.rows.get(2).slots.get(2).slotNumber = 9;
    captureOptions.intraTemplateConfig.rows.get(2).slots.get(2).hidden = false;
    captureOptions.intraTemplateConfig.rows.get(2).slots.get(2).rotationDeg = 270;
    captureOptions.intraTemplateConfig.rows.get(2).slots.get(2).verticalAlignment = "top";
    captureOptions.intraTemplateConfig.rows.get(2).slots.get(2).horizontalAlignment = "right";
    captureOptions.intraTemplateConfig.rows.get(2).slots.get(2).toothPositions = new ArrayList<Integer>();
    captureOptions.intraTemplateConfig.rows.get(2).slots.get(2).toothPositions.add(34);

    ArrayList<PmiiImage> capturedImages = new ArrayList<PmiiImage>();
    // Passes a list so every received image is also kept for building the buffers of the second
    // pass.
    CompletableFuture<Void> future
            = pmii.capture(PmiiWrapper::saveImages, captureOptions,capturedImages);
    future.get();
    
    System.out.println("*********** ALL IMAGES RECEIVED ****************");
    
    // Reading captureResults right after get() returns sees the value written on the capture
    // thread. The second pass runs only if the first returned datasets, and it always takes the
    // first one.
    if (pmii.captureResults.datasets != null) {
      captureOptions.dataset = pmii.captureResults.datasets.get(0);

      // Each frame of the reused dataset is marked as not a new scan and given an image id and a
      // job id, for example imageId TestImageId_1 for the frame at index 0. Each frame must have
      // non-null traits.
      for (int ii = 0; ii<captureOptions.dataset.frames.size(); ii++) {
          captureOptions.dataset.frames.get(ii).proscanner2FrameTraits.newScan = false;
          captureOptions.dataset.frames.get(ii).proscanner2FrameTraits.imageId = "TestImageId_" + Integer.toString(ii+1);
          captureOptions.dataset.frames.get(ii).proscanner2FrameTraits.jobId  = 12345;
      }
      
      System.out.println("Images captured, resuming the study capture...");

      ArrayList<PmiiBufferItem> bufferList =  new ArrayList<PmiiBufferItem>();
      ArrayList<byte[]> frameList = new ArrayList<byte[]>();
      System.out.println("Reusing " + capturedImages.size() + " buffers from the previous capture.");
      // Flattens the frames of all collected images, in order, into parallel lists: native buffer
      // items and the source byte arrays that refill them below.
      for (int ii = 0; ii<capturedImages.size(); ii++) {
        for (byte[] buffer : capturedImages.get(ii).getAllFrames()) {
           PmiiBufferItem bufferItem = new PmiiBufferItem();
           bufferItem.data = new Memory(buffer.length);
           bufferItem.data.write(0L, buffer, 0, buffer.length);
           bufferItem.capacity = buffer.length;
           bufferItem.length = buffer.length;
           bufferList.add(bufferItem);
           frameList.add(buffer);
        }           
      }

      int bufferitemcount = bufferList.size();
      PmiiBufferItem[] buffers = new PmiiBufferItem[bufferitemcount];
      buffers = bufferList.toArray(buffers);  
      // Needs at least one collected frame; with none, indexing element 0 throws
      // ArrayIndexOutOfBoundsException.
      PmiiBufferItem initialBufferItem = buffers[0];
      // Builds the item array handed to the second capture from the first buffer item, then
      // refills each element from the matching entry of buffers and frameList.
      PmiiBufferItem[] buffers2 = (PmiiBufferItem[]) initialBufferItem.toArray(bufferitemcount);
   
      int jj=0;
      for (PmiiBufferItem item: buffers2) {
           item.capacity = buffers[jj].capacity;
           item.length = buffers[jj].length;
           if (item.capacity!=0) {
            item.data = new Memory(item.capacity);
            byte[] buffer = frameList.get(jj);
            item.data.write(0L, buffer, 0, buffer.length);         
           }
           
           System.out.println("Adding new item, capacity = " + item.capacity + ", length = " + item.length);
           System.out.println("data 3 first bytes: [" + item.data.getByte(100000) + "] [" + item.data.getByte(100001) + "] ["+ item.data.getByte(100002) + "]");
           
           jj++;
      } 
            
      // The second pass reuses captureOptions, which now carries the dataset, so
      // startCaptureWithData takes its with-data branch.
      future = pmii.captureWithData(PmiiWrapper::saveImages, captureOptions, buffers2, bufferitemcount);
      future.get();
   
      System.out.println("*********** ALL IMAGES RECEIVED ****************");
    }

    pmii.exit();
  }

  /**
   * Demo of a jaw-motion session: initialize, set patient and user data plus lower and upper
   * tracking pieces of three spheres each, capture through captureForJawMotion, save each
   * frameset, wait for completion, then exit.
   */
  private static void runVisoJawMotionCapture()
      throws PmiiApiLoadingException, PmiiCaptureException,
      InterruptedException, ExecutionException {
    PmiiWrapper pmii = getInstance();
    final String applicationWindowTitle = "title";
    InitializeOptions initializeOptions = new InitializeOptions();
    initializeOptions.version = "1.7.0";
    initializeOptions.domain = 93;
    InitializeOptions.VisoOptions visoOptions = new InitializeOptions.VisoOptions();
    InitializeOptions.CaptureUi visoCaptureUi = new InitializeOptions.CaptureUi();
    visoCaptureUi.windowMode = "floating";
    visoCaptureUi.theme = "romexis5";
    visoOptions.captureUiConfig = visoCaptureUi;
    initializeOptions.visoOptions = visoOptions;
    initializeOptions.parentWindowTitle = applicationWindowTitle;
    pmii.initialize(Optional.of(initializeOptions));

    CaptureOptions captureOptions = new CaptureOptions();
    captureOptions.patientInfo = new PersonInfo();
    captureOptions.patientInfo.databaseId = "databaseId";
    captureOptions.patientInfo.personId = "personId";
    captureOptions.patientInfo.familyName = "last";
    captureOptions.patientInfo.firstName = "first";
    captureOptions.patientInfo.dateOfBirth = new PersonInfo.PmiiDate();
    captureOptions.patientInfo.dateOfBirth.day = 13;
    captureOptions.patientInfo.dateOfBirth.month = 12;
    captureOptions.patientInfo.dateOfBirth.year = 2013;
    // formattedBirthDay is built from the year, month and day fields set just above, in that
    // order.
    captureOptions.patientInfo.formattedBirthDay = String.format("%d년%d월%d일",
        captureOptions.patientInfo.dateOfBirth.year,
        captureOptions.patientInfo.dateOfBirth.month,
        captureOptions.patientInfo.dateOfBirth.day);
    captureOptions.patientInfo.planId = "87654321";
    captureOptions.userInfo = new PersonInfo();
    captureOptions.userInfo.familyName = "last + User";
    captureOptions.userInfo.firstName = "first + User";
    captureOptions.userInfo.planId = "12345678";
    captureOptions.enabledFeatures.add(EnabledFeature.FEATURE_JAW_MOTION);
    captureOptions.device = PmiiDevice.VISO;
    captureOptions.jawMotionTrackingPieceLower = new JawMotionTrackingPiece();
    captureOptions.jawMotionTrackingPieceLower.model = "basic_five_sphere_model";
    captureOptions.jawMotionTrackingPieceLower.spheres = new ArrayList<Sphere>();
    // Each Sphere pairs an id string with an x, y, z coordinate; the lower piece uses ids 0, 2 and
    // 5 and the upper piece uses ids 1, 4 and 3.
    captureOptions.jawMotionTrackingPieceLower.spheres.add(new Sphere("0", new Coordinate(1.1, 2.2, 3.3)));
    captureOptions.jawMotionTrackingPieceLower.spheres.add(new Sphere("2", new Coordinate(4.4, 5.5, 6.6)));
    captureOptions.jawMotionTrackingPieceLower.spheres.add(new Sphere("5", new Coordinate(7.7, 8.8, 9.9)));
    captureOptions.jawMotionTrackingPieceUpper = new JawMotionTrackingPiece();
    captureOptions.jawMotionTrackingPieceUpper.model = "basic_five_sphere_model";
    captureOptions.jawMotionTrackingPieceUpper.spheres = new ArrayList<Sphere>();
    captureOptions.jawMotionTrackingPieceUpper.spheres.add(new Sphere("1", new Coordinate(1.1, 2.2, 3.3)));
    captureOptions.jawMotionTrackingPieceUpper.spheres.add(new Sphere("4", new Coordinate(4.4, 5.5, 6.6)));
    captureOptions.jawMotionTrackingPieceUpper.spheres.add(new Sphere("3", new Coordinate(7.7, 8.8, 9.9)));
    CompletableFuture<Void> future
        = pmii.captureForJawMotion(PmiiWrapper::saveJawMotionData, captureOptions);
    future.get();
    System.out.println("*********** ALL IMAGES RECEIVED ****************");
    pmii.exit();
  }

  /**
   * Runs only the jaw-motion demo; the two other demos are called from nowhere in this class.
   */
  public static void main(String[] args)
      throws PmiiApiLoadingException, PmiiCaptureException,
      InterruptedException, ExecutionException {
    runVisoJawMotionCapture();
  }

  /**
   * Writes each frame of an image to its own raw file named by frame position and the matching
   * dataset frame's size; for example, frame 0 of 640 by 480 gives frame_0_640x480.raw. Relies on
   * the dataset's frames list being in the same order as getAllFrames and being at least as long.
   */
  private static void saveImages(PmiiImage image) {
    int frameIndex = 0;
    for(byte[] imageData : image.getAllFrames()) {
      String fileName = String.format("frame_%d_%dx%d.raw", frameIndex, image.getDataset().frames.get(frameIndex).width, image.getDataset().frames.get(frameIndex).height);
      frameIndex++;
      Path path = Paths.get("C:\\temp\\pmii\\" + fileName);
      try {
        // Creates the fixed output directory on first use.
        if (!Files.exists(path.getParent())) {
          Files.createDirectories(path.getParent());
        }
        Files.write(path, imageData);
        logger.info("File of {} bytes written to {}", imageData.length, path);
      } catch (Exception e) {
        logger.warn("Failed to write data", e);
      }
    }
  }

  /**
   * Writes three files per frameset: a text file with both tracking reprojection errors and
   * transformations, then the lower and the upper frame, each chosen by its item index. The
   * frameset, both tracking entries and both frame entries must be non-null.
   */
  private static void saveJawMotionData(PmiiJawMotionData jawMotionData) {
    String fileName;
    Path path;
    JawMotionFrameset frameset = jawMotionData.getFrameset();
    // Includes the frameset index in the name, so for example frameset 3 gives
    // frameset_3_trackingdata.txt.
    fileName = String.format("frameset_%d_trackingdata.txt", frameset.framesetIndex);
    path = Paths.get("C:\\temp\\pmii\\" + fileName);
    try {
      if (!Files.exists(path.getParent())) {
        Files.createDirectories(path.getParent());
      }
      String trackingData = String.format("Frameset: %d\nTrackingLow.ReprojectError: %f\nTrackingLow.Transformation4x4: %s\nTrackingUp.ReprojectError: %f\nTrackingUp.Transformation4x4: %s\n",
          frameset.framesetIndex,
          frameset.trackingLower.reprojectionError,
          frameset.trackingLower.transformation4x4,
          frameset.trackingUpper.reprojectionError,
          frameset.trackingUpper.transformation4x4);
      // getBytes uses the platform default charset.
      Files.write(path, trackingData.getBytes());
    } catch (Exception e) {
      logger.warn("Failed to write data", e);
    }

    // The item index, not a running counter, picks the data passed to getFrame. Both frame files
    // take their size from the shared frame traits, and their extension is the frame's format
    // value.
    int frameIndex = frameset.frameLower.itemIndex;
    fileName = String.format("frameset_%d_lower_%dx%d.%s", frameset.framesetIndex, jawMotionData.getFrameTraits().frameWidth, jawMotionData.getFrameTraits().frameHeight, frameset.frameLower.format);
    path = Paths.get("C:\\temp\\pmii\\" + fileName);
    try {
      byte[] imageData = jawMotionData.getFrame(frameIndex);
      if (!Files.exists(path.getParent())) {
        Files.createDirectories(path.getParent());
      }
      Files.write(path, imageData);
      logger.info("File of {} bytes written to {}", imageData.length, path);
    } catch (Exception e) {
      logger.warn("Failed to write data", e);
    }
    frameIndex = frameset.frameUpper.itemIndex;
    // Same naming as the lower frame with upper in place of lower, for example
    // frameset_3_upper_<width>x<height>.<format>.
    fileName = String.format("frameset_%d_upper_%dx%d.%s", frameset.framesetIndex, jawMotionData.getFrameTraits().frameWidth, jawMotionData.getFrameTraits().frameHeight, frameset.frameUpper.format);
    path = Paths.get("C:\\temp\\pmii\\" + fileName);
    try {
      byte[] imageData = jawMotionData.getFrame(frameIndex);
      if (!Files.exists(path.getParent())) {
        Files.createDirectories(path.getParent());
      }
      Files.write(path, imageData);
      logger.info("File of {} bytes written to {}", imageData.length, path);
    } catch (Exception e) {
      logger.warn("Failed to write data", e);
    }
  }
}
