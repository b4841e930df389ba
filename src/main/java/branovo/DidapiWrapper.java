package branovo;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

/**
 * This class contains all methods to handle basic DIDAPI queries regarding the
 * compatible x-ray sensor devices
 */

public class DidapiWrapper {
  
  // error states
  public static final short DIDAPI_OK = 1;
  public static final short DIDAPI_DEV_NOT_PRESENT = 2;
  public static final short DIDAPI_NOT_INITIALIZED = 3;
  public static final short DIDAPI_OS_ERROR = 4;
  public static final short DIDAPI_GRAB_TIMEOUT = 5;
  public static final short DIDAPI_TRANSFER_ERROR = 6;
  public static final short DIDAPI_GRAB_NOT_READY = 7;
  public static final short DIDAPI_GRAB_BUSY = 8;
  public static final short DIDAPI_GRAB_DONE = 9;
  public static final short DIDAPI_BAD_PARAM_INDEX = 10;
  public static final short DIDAPI_BAD_PARAM_VALUE = 100;
  public static final short DIDAPI_BAD_PARAM_OPERATION = 12;
  public static final short DIDAPI_ROI_OUT_OF_BOUNDS = 13;
  public static final short DIDAPI_DEV_NOT_CALIBRATED = 14;
  public static final short DIDAPI_CALIB_FAILURE = 15;
  public static final short DIDAPI_FILE_NOT_OPENED = 16;
  public static final short DIDAPI_FILE_WRITE_FAILURE = 17;
  public static final short DIDAPI_HW_NOT_PRESENT = 18;
  public static final short DIDAPI_BAD_MODE = 19;
  public static final short DIDAPI_BAD_PROG = 20;
  public static final short DIDAPI_IMAGE_UNFINISHED = 21;
  public static final short DIDAPI_OUT_OF_MEMORY = 22;
  public static final short DIDAPI_MISSING_TEMP_DIR = 23;
  public static final short DIDAPI_NO_IMAGE_DATA = 24;
  public static final short DIDAPI_WARNING_OLD_CAL_FILE = 25;
  public static final short DIDAPI_INCORRECT_PASSWORD = 26;
  public static final short DIDAPI_PAN_SENSOR_NOT_CONNECTED = 27;
  public static final short DIDAPI_CEPH_SENSOR_NOT_CONNECTED = 28;
  public static final short DIDAPI_XRAY_BUSY = 29;
  public static final short DIDAPI_PC_COMM_DISABLED_IN_XRAY = 30;
  public static final short DIDAPI_UNABLE_TO_RESOLVE_HOST_NAME = 31;
  public static final short DIDAPI_UNABLE_TO_MAKE_TCP_CONNECTION = 32;
  public static final short DIDAPI_CONNECTION_TO_SENSOR_IS_BAD = 33;
  public static final short DIDAPI_BUFFER_TOO_SMALL_PARAMS = 34;
  public static final short DIDAPI_BUFFER_TOO_SMALL_STRINGDATA = 35;
  public static final short DIDAPI_VALUE_NOT_AVAILABLE = 36;
  public static final short DIDAPI_CANNOT_SET_PARAMETER = 37;
  public static final short DIDAPI_DEVICE_NOT_SELECTED = 38;
  public static final short DIDAPI_INVALID_PARAMETER_VALUE = 39;
  public static final short DIDAPI_X_RAY_NOT_WORKING_PROPERLY = 40;
  public static final short DIDAPI_REMOVE_3D_SENSOR = 41;
  public static final short DIDAPI_TOO_OLD_DEVICE_SW = 42;  
  
  // values of parameter with index JID_PAN_JAW_WIDTH
  public static final short DIDAPI_PAN_JAW_WIDTH_NORMAL = 0;
  public static final short DIDAPI_PAN_JAW_WIDTH_LARGE = 1;
  public static final short DIDAPI_PAN_JAW_WIDTH_NARROW = 2;
  // values of parameter with index JID_PAN_JAW_FORM
  public static final short DIDAPI_PAN_JAW_FORM_NORMAL = 0;
  public static final short DIDAPI_PAN_JAW_FORM_SQUARE = 1;
  public static final short DIDAPI_PAN_JAW_FORM_PROTRUSIVE = 2;
  
  // image formats
  public static final short DIDAPI_DEPTH_BYTE = 8;
  public static final short DIDAPI_DEPTH_WORD = 16;
  public static final short DIDAPI_TIFF_8 = 3;
  public static final short DIDAPI_TIFF_16 = 4;
  public static final short DIDAPI_JPEG_8 = 7;
  public static final short DIDAPI_JPEG_12 = 8;
  
  // values of image types
  public static final short DIDAPI_XRAY_PAN = 1;
  public static final short DIDAPI_XRAY_CEPH = 2;
  public static final short DIDAPI_XRAY_INTRA = 3;
  public static final short DIDAPI_XRAY_NONE = 100;
  
  // value types
  public static final short DIDAPI_VALUE_TYPE_DOUBLE = 0;
  public static final short DIDAPI_VALUE_TYPE_UNICODE_STRING = 1;
  public static final short DIDAPI_VALUE_TYPE_NOT_DEFINED = 2;
  
  /**
   * Identifiers for GetString's jID. main passes 10, which is STRID_MODULE_NAME.
   */
  public static final int STRID_PATH_IMAGEDIR                 = 1;
  public static final int STRID_PATH_LATEST_GRABBED_IMG       = 2;
  public static final int STRID_PATH_LATEST_GRABBED_IMG_PAN   = 3;
  public static final int STRID_PATH_LATEST_GRABBED_IMG_CEPH  = 4;
  public static final int STRID_PATH_LATEST_GRABBED_IMG_INTRA = 5;
  public static final int STRID_PATH_DIDAPI_INI               = 6;
  public static final int STRID_PATH_DIDAPIUI_INI             = 7;
  public static final int STRID_PATH_DIDAPI_LOG               = 8;
  public static final int STRID_PATH_CALIBRATION_FILES        = 9;
  public static final int STRID_MODULE_NAME                   = 10;
  public static final int STRID_PATH_CONFIG_FILES             = 11;
  public static final int STRID_PATH_DIDAPI_DATA_ROOT         = 12;
  public static final int STRID_PATH_TALTALOR_DATA_ROOT       = 13;

  public static final int STRID_DEF_PATH_DIDAPI_LOG           = 14;
  public static final int STRID_DEF_PATH_CALIBRATION_FILES    = 15;
  public static final int STRID_DEF_PATH_CONFIG_FILES         = 16;
  
  
  static {
    // Try load jni library on 32bit or 64bit
    String libName = "didapiJ";
    // The native library name follows the bitness of the running process. Loading happens once at
    // class initialization, and failure there makes the class unusable.
    if (RxTools.is64bitWindowsProcess()) {
      libName = "didapiJ_64";
    }
    System.loadLibrary(libName);    
  }
  
  // Enable/Disable calibration
  private static final short ENABLE_CALIBRATION = 1;
  
  /**
   * Holds 100 (the same value as DIDAPI_XRAY_NONE) while no device is selected. It is static, so
   * every DidapiWrapper instance shares one selection.
   */
  private static short m_nSelectedDevType = 100;
  
  // Current resolution mode
  private static short m_nResolutionMode = 0;
  
  /**
   * Static like the selection, so grabbing state is shared across all instances.
   */
  private  static boolean m_bIsGrabbing = false;
  
  /**
   * Returns true if the device is grabbing images
   */
  public boolean isGrabbing() {
    return m_bIsGrabbing;
  }
  
  
  /**
   * Finds the selected x-ray device and connects to it
   * @param nDevType The type of selected device
   */
  public short findAndSelectDevice(short nDevType) {
      // A null ID skips the patient-name step.
      return findAndSelectDevice(nDevType, (byte[][])null);
  }

  /**
     * Finds the selected x-ray device and connects to it
     * @param nDevType The type of selected device
     */
    public short findAndSelectDevice(short nDevType, byte[][] encryptedID) {
        // Try to select correct device
        if(nDevType == m_nSelectedDevType) {
            // A repeated request for the already selected type returns OK at once, without
            // re-enumerating or re-sending the patient name.
            return DidapiWrapper.DIDAPI_OK;
        }

        short i = 0;

        short device_index = -1;
        // One-element arrays act as out parameters that the native call fills.
        short[] devType = { 0 };
        short[] HWrevision = { 0 };
        short[] SWrevision = { 0 };
        // Starts at 1 so the enumeration loop below runs at least once.
        short ret = 1;

        // If there is an ongoing grabing, finalize it
        if(m_bIsGrabbing) {
            // A running grab is finished before another device is searched for or selected.
            FinishGrabbing();
            m_bIsGrabbing = false;
        }

        // Find correct device type
        for (i = 0; ret == 1; i++){
            // Indexes are probed from 0 upward until InquireDevices returns anything other than 1.
            // The first device whose type matches is used.
            ret = InquireDevices(i, devType, HWrevision, SWrevision);
            if (ret == 1 && devType[0] == nDevType) {
                device_index = i;
                break;
            }
        }

        // Still -1 only when no enumerated device had the requested type.
        if (device_index == -1) {
            return DidapiWrapper.DIDAPI_DEV_NOT_PRESENT;
        }

        // Set the patient name every time the device is connected
        if(encryptedID != null && encryptedID.length > 1 && encryptedID[0] != null && encryptedID[1] != null) {
            // Only called when both halves are present. Its result is overwritten by SelectDevice,
            // so it never decides the return value.
            try {
                ret = setPatientName(encryptedID[0], encryptedID[1]);
            }
            catch (java.lang.UnsatisfiedLinkError e) {
                // A native library built without setPatientName throws UnsatisfiedLinkError here.
                // The selection continues without the name.
                RxLogWriter.LOG.debug("DIDAPI or DIDAPIJ too old");
            }
        }

        // Select the device
        ret = SelectDevice(device_index);

        // On failure the tracked type is left as before, so the next call with the same type tries
        // again instead of returning OK early.
        if (ret != DIDAPI_OK) {
            return ret;
        }

        // Keep track of the current dev type
        m_nSelectedDevType = nDevType;

        // Set default resolution mode according to the device type
        if (m_nSelectedDevType == DIDAPI_XRAY_INTRA) {
            // These defaults match setResolution(0) for each type. Any other type keeps the
            // previous mode.
            m_nResolutionMode = 2;
        }
        else if (m_nSelectedDevType == DIDAPI_XRAY_PAN) {
            m_nResolutionMode = 4;
        }
        else if (m_nSelectedDevType == DIDAPI_XRAY_CEPH) {
            m_nResolutionMode = 4;
        }
        return DidapiWrapper.DIDAPI_OK;
    }
  
  /**
   * Disconnects the currently selected device
   */
  public void unselectDevice() {
    // Unselect the device
    SelectDevice((short) 100);
    // The native return value is ignored, and the tracked type resets to none either way.
    m_nSelectedDevType = 100;
  }
  
  /**
   * Returns the currently connected device type
   */
  public short getSelectedDevType() {
    return m_nSelectedDevType;
  }

  /**
    * Sets resolution of current device
    * @param nResolution Constation identifer
    */
  public short setResolution(short nResolution) {
    // Mapping from nResolution to mode. For intra, 0 gives 2 and any other value gives 1. For
    // other devices, including none selected, 0 gives 4, 1 gives 3 and anything else gives 2.
    short mode = 0;

    if (m_nSelectedDevType == DidapiWrapper.DIDAPI_XRAY_INTRA) {
      if (nResolution == 0) {
        mode = 2;
      }
      else {
        mode = 1;
      }
    }
    else {
      if (nResolution == 0) {
        mode = 4;
      }
      else if (nResolution == 1) {
        mode = 3;
      }
      else {
        mode = 2;
      }
    }

    short ret = SetDevResolution(mode);

    // The cached mode changes only when the device accepts it.
    if(ret == DIDAPI_OK) {
      m_nResolutionMode = mode;
    }
    return ret;
  }

  /**
   * Initializes x-ray exposure device
   */
  public short initExposure() {
    short ret = DIDAPI_OK;

    // Calling this while grabbing is already active does nothing and returns OK.
    if (m_bIsGrabbing == false) {
      // Init grabbing
      ret = InitGrabbing();

      if (ret == DIDAPI_OK) {
        m_bIsGrabbing = true;
      }
    }

    return ret;
  }

  /**
   * Finishes/Ends x-ray exposure
   */
  public short finishExposure() {
    short ret = DIDAPI_OK;

    if(m_bIsGrabbing == true) {
      // The flag is cleared even when FinishGrabbing reports an error. The native result is still
      // returned.
      ret = FinishGrabbing();
      m_bIsGrabbing = false;
    }

    return ret;
  }

  /**
   * Gets the inquired image size
   */
  public short inquireImage(short []imageWidth, short []imageHeight, short []pixelSizeH, short  []pixelSizeV, short []pixelDepth) {
    // The cached m_nResolutionMode is not passed here; fixed -1 values go instead.
    short prog = -1;    
    short mode = -1;
    return InquireImage(mode, prog, ENABLE_CALIBRATION, imageWidth, imageHeight, pixelSizeH, pixelSizeV, pixelDepth);    
  }

  // Initizalizes DIDAPI
  public native short Initialize(short[] versnr);
  
  // Finds and inquires the connected device's type, HW and SW revisions
  private native short InquireDevices(short index, short []devType, short []HWrevision, short []SWrevision);

  // Selects the current device to initialize
  private native short SelectDevice(short devIndex);
  
  // Sets the image resolution mode
  private native short SetDevResolution(short mode);

  // Gets the inquired image size, according to current mode and program
  private native short InquireImage(short mode, short prog, short option, short[] imageWidth, short[] imageHeight, short[] pixelSizeH, short[] pixelSizeV, short[] pixelDepth);

  // Lets x-ray device to start grabbing image pixels from sensor
  private native short InitGrabbing();  
  
  // Finishes/Ends the grabbing of images
  private native short FinishGrabbing();
  
  // Gets the current device's status about the end of scan layer
  public native short GetDeviceStatus(short[] scanLen);
  
  /**
   * Returns whether SmartPan grabbing is finished
   * @return done Address of return value
   */
  public short smartPan_done() {
    return SmartPan_done();
  }       

  /**
   * Returns whether layer is grabbed
   * @param index Order number of the layer
   * @return done Address of return value
   */
  public short smartPan_layer(int index) {
    return SmartPan_layer(index);        
  }        

  /**
   * Returns the minimum and maximum layer IDs of scanned layers
   * @return minLayer Address of the minimum layer ID
   * @return maxLayer Address of the maximum layer ID
   */
  public short smartPan_min_max_layers(int []min, int []max) {
    return SmartPan_min_max_layers(min, max);        
  }        

  private native short SmartPan_done();
  
  private native short SmartPan_layer(int index);

  private native short SmartPan_min_max_layers(int[] min, int[] max);
  
  // Reprocesses an image
  public native short ReprocessImage(String inputFile, String outputFile, short format);

  // Saves a scanned image
  public native short SaveImage(String fileName, short format);
  
  // Gets image buffer
  public native short GetImage(byte []buffer, short xOffset, short yOffset, short width, short height, short depth, short format);
  
  /**
   * main treats this as the number of parameter indexes, probing 0 through max-1.
   */
  public native int GetMaxParam();
  
  public native short GetDParam(int index, double []value);
  
  public native String GetSParam(int index, short [] retval);
  
  public native short GetParamType(int index);

  public native short SetDParam(int index, double value);
  
  public native short SetSParam(int index, String value);
  
  public native short ExposureEnabled(short enabled);
  
  public native short ExposureDone(short []done);

  // Ends/Finalizes DIDAPI connection
  public native void Exit();

  public short smartPan_save_image_slice(String fileName, short[] OsError, short format, int sliceIdx, int[] nSliceCount) {
    return Save_Image_Slice(fileName, OsError, format, sliceIdx, nSliceCount);        
  }
  private native short Save_Image_Slice(String fileName, short[] OsError, short format, int sliceIdx, int[] nSliceCount);
    
  // Returns possible autofocus status
  public short smartPan_getAFStatus(int []result) {
    return GetAFStatus(result);        
  }
  private native short GetAFStatus(int[] result);
    
  public short smartPan_getAFImage() {
    return GetAFImage();        
  }
  private native short GetAFImage();
    
  // Get topography info
  public short smartPan_getTopographyInfo(int [] width, int[] height) {
    return GetTopographyInfo(width, height);        
  }
  private native short GetTopographyInfo(int [] width, int[] height);
    
  // Get topography data
  public short smartPan_getTopography(double []topygraphymap, int width, int height) {
    return GetTopography(topygraphymap, width, height);        
  }
  private native short GetTopography(double []topygraphymap, int width, int height);
  
  // Returns a string with current error state
  public String getErrorString(short code, short [] retval) {
    // The status of the lookup comes back in retval[0]. The string is meaningful only when that is
    // DIDAPI_OK.
    String errString = GetErrorString(code, retval);
    return errString;
  }
  private native String GetErrorString(short code, short [] retval);

  public String getString(int jID, int[] arg, short[] retval) {
    String string = GetString(jID, arg, retval);
    return string;
  }
  private native String GetString(int jID, int []arg, short []retval);  
  
  public short getVersion(int sw, int[] major, int[] minor, int[] fix, int[] build, int[] buildType) {
    short ret = GetVersion(sw, major, minor, fix, build, buildType);
    return ret;
  }
  private native short GetVersion(int sw, int[] major, int[] minor, int[] fix, int[] build, int[] buildType);
  
  
  // Returns a patient name
  public native byte [] pn(int id, byte[] data, short[] retval);
  
  // Sets a patient name
  public native short setPatientName(byte[] firstPart, byte[] secondPart);
  
  // Resets a patient name
  public native short resetPatientName();
  
  
  /**
   * Main test
   * @param args
   */
  public static void main(String[] args) {

    DidapiWrapper didapiWrapper1 = new DidapiWrapper();

    // init didapi
    short[] versnr = new short[1];
    short[] scanLen = new short[1];
    short[] retval = new short[1];
    short ret = 0;    
    
    ret = didapiWrapper1.Initialize(versnr);

    RxLogWriter.LOG.debug("ret "+ret+" vers "+versnr[0]);

    int [] major = new int[1];
    int [] minor = new int[1];
    int [] fix = new int[1];
    int [] build = new int[1];
    int [] buildType = new int[1];
    int sw = 0;
    ret  = didapiWrapper1.getVersion(sw, major, minor, fix, build, buildType);
    RxLogWriter.LOG.debug("getVersion ="+major[0]+"   "+minor[0]+"   "+fix[0]+"    "+build[0]+"   "+buildType[0]);
    
    short code = 101;
    String errStr = didapiWrapper1.getErrorString(code, retval);
    if (retval[0] == DIDAPI_OK) {
      RxLogWriter.LOG.debug("Err str code string (101) ="+errStr);
    }
    else {
      RxLogWriter.LOG.debug("Error getting errorString!!!");
    }
    
    code = 10;
    String codeStr = "";
    int [] arg = new int[1];
    
    codeStr = didapiWrapper1.GetString(code, arg, retval);
    if (retval[0] == DIDAPI_OK) {
      RxLogWriter.LOG.debug("Err str code string (10) ="+codeStr);
    }
    else {
      RxLogWriter.LOG.debug("Error getting getString!!!");
    }
     
    
    // Inquire devices
    short idx = 0;
    short[] devType = new short[1];
    short[] HWrevision = new short[1];
    short[] SWrevision = new short[1];

    // Lists every device reported from index 0 up, stopping at the first non-1 return.
    while (true) {

      ret = didapiWrapper1.InquireDevices(idx, devType, HWrevision, SWrevision);

      if (ret != 1) {
        break;
      }

      RxLogWriter.LOG.debug("Idx " + idx + " type " + devType[0] + " hwrev " + HWrevision[0] + " swrev " + SWrevision[0]);
      idx++;
    }

    // Device select
    short devIndex = 0;

    // Selects index 0 directly, bypassing findAndSelectDevice. m_nSelectedDevType therefore stays
    // 100, and setResolution(1) below takes the non-intra branch, giving mode 3.
    ret = didapiWrapper1.SelectDevice(devIndex);

    if (ret != 1) {
      didapiWrapper1.Exit();
      return;
    }

    short mode = 1;

    didapiWrapper1.setResolution(mode);

    // Wait until the device status is OK
    while (true) {
    // There is no timeout or delay. The loop exits only when GetDeviceStatus returns 1.
    ret = didapiWrapper1.GetDeviceStatus(scanLen);
    if(ret == 1) {
      break;
    }
  }
  
    
    String filename = "c:\\temp\\jdidapi.tif";
    ret = didapiWrapper1.SaveImage(filename, DIDAPI_TIFF_8);
    
    filename = "c:\\temp\\jdidapi_smartpan.tif";
    short OsErr[] = new short[1];
    short format = DIDAPI_TIFF_8;
    int sliceID = 1;
    int nSlicecunt[] = new int[10];
    ret = didapiWrapper1.smartPan_save_image_slice(filename, OsErr, format, sliceID,nSlicecunt);    
    
    int [] nResult = new int[1];
    ret = didapiWrapper1.smartPan_getAFStatus(nResult);
    
    int [] width = new int[1];
    int [] height = new int[1];
    ret = didapiWrapper1.smartPan_getTopographyInfo(width, height);    
    
    ret = didapiWrapper1.smartPan_getAFImage();    
    
    double [] map = new double[5];
    int nWid = 20;
    int nHei = 50;
    ret = didapiWrapper1.smartPan_getTopography(map, nWid, nHei);    

    // test 16bit
    filename = "c:\\temp\\jdidapi_16.tif";
    
    ret = didapiWrapper1.SaveImage(filename, DIDAPI_TIFF_16);

    // Test parameters : Max param, get value type, get param
    
    int max = didapiWrapper1.GetMaxParam();
    int type;
    double [] dval = new double[1];
      
    // Parameters whose type is neither double nor string are only logged with their type.
    for (int n = 0; n < max; n++) {
      
      type = didapiWrapper1.GetParamType(n);
      
      RxLogWriter.LOG.debug("Param: " + n + " Type: " + type);
      
      if (type == DIDAPI_VALUE_TYPE_DOUBLE) {
        ret = didapiWrapper1.GetDParam(n, dval);
        if (ret == 1) {
          RxLogWriter.LOG.debug("\tDParam " + n + " Value: " + dval[0]);
        }
        else {
          RxLogWriter.LOG.debug("\tParam " + n + " not available");
        }
      }
      else if (type == DIDAPI_VALUE_TYPE_UNICODE_STRING) {
        // String parameters report success through retval[0], not through a return code.
        String sval = didapiWrapper1.GetSParam(n, retval);
        if (retval[0] == DIDAPI_OK) {
          RxLogWriter.LOG.debug("\tSParam " + n + " Value: " + sval);
        }
        else {
          RxLogWriter.LOG.debug("\tNo param for index " + n);
        }
      }
    }

    // Exit is reached only after a successful selection. A failed SelectDevice exits earlier.
    didapiWrapper1.Exit();
  }
}
