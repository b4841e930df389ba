package renvitec.capture;

import java.nio.charset.Charset;
import java.util.LinkedList;

import belsatec.res.img.ResImg;

import ralradex.tools.RxLogWriter;

import sellemex.types.CImage;
import sellemex.typesg.ImageParam;

import solmetra.types.CPatient;

import branovo.DidapiWrapper;

/**
 * Utilities for the Didapi library
 */
public class DidapiTools
{
  /**
   * Holds static helpers only.
   */
  private DidapiTools()
  {
  }


  /**
   * Returns true if the captured image was taken with the bitewing program
   */
  public static boolean isBitewingProgram(CImage capturedImage)
  {
    boolean isBitewing = false;
    // Parameter 1000 is read as a double and truncated, so 4000.9 counts as 4000. A missing
    // parameter gives false.
    ImageParam program = capturedImage.getImageParam(1000);

    if (program != null)
    {
      int value = (int) program.getDoubleValue();

      if (value == 4000 || value == 4000)
      {
        isBitewing = true;
      }
    }

    return isBitewing;
  }


  /**
   * Returns the settings key for bit depth. A bit depth is sensor-dependent.
   * 
   * @param imgType
   * @return the settings key, -1 if not available
   */
  public static int getBitDepthKey(int imgType)
  {
    // Only sensor types 1 to 3 have a key; callers must check for -1.
    if (imgType == 1)
    {
      return 110;
    }
    else if (imgType == 2)
    {
      return 125;
    }
    else if (imgType == 3)
    {
      return 140;
    }
    else
    {
      return -1;
    }
  }


  /**
   * Returns the correct settings key for a custom preprocessing enabled setting,
   * given the sensor type and sub type
   * 
   * @param imgType The sensor type
   * @param subType The sub type
   * @return The correct settings key, -1 if not found
   */
  public static int getCustomPreprocessingEnabledSettingsKey(int imgType, int subType)
  {
    // Sub type matters for types 1 and 3 only; type 2 always maps to 1302. Unlisted sub types fall
    // back to 1300 or 1301.
    if (imgType == 1)
    {
      if (subType == 20)
      {
        return 1303;
      }
      else
      {
        return 1300;
      }
    }
    else if (imgType == 2)
    {
      return 1302;
    }
    else if (imgType == 3)
    {
      if (subType == 50)
      {
        return 1304;
      }
      else if (subType == 52)
      {
        return 1305;
      }
      else if (subType == 51)
      {
        return 1306;
      }
      else
      {
        return 1301;
      }
    }
    else
    {
      return -1;
    }
  }


  /**
   * Returns all of the supported parameters of the given Didapi instance
   * 
   * @param didapi The Didapi instance
   * 
   * @return A list with the parameters or an empty list if none of the params are
   *         supported
   */
  public static LinkedList<ImageParam> getParamsFromDidapi(DidapiWrapper didapi)
  {
    // A null wrapper gives an empty list, as does a maximum of zero or less.
    if (didapi == null)
    {
      return new LinkedList<ImageParam>();
    }

    // Indices run from 0 to maxParam - 1. A parameter is kept only when its read returns 1, and
    // types other than 0, 1 and 2 are skipped.
    int maxParam = didapi.GetMaxParam();
    // One-slot output buffers are reused for every index; each value is copied into its ImageParam
    // before the next read.
    double [] dval = new double[1];
    short [] retval = new short[1];
    LinkedList<ImageParam> imageParams = new LinkedList<ImageParam>();

    for (int n=0; n<maxParam ;n++)
    {
      int type = didapi.GetParamType(n);

      if (type == 0)
      {
        if(didapi.GetDParam(n, dval) == 1)
        {
          ImageParam param = new ImageParam();
          param.setParamNumber(n);
          param.setDoubleValue(dval[0]);
          imageParams.add(param);
        }
      }

      else if (type == 1)
      {
        // Status comes back in retval[0], not as the return value.
        String sval = didapi.GetSParam(n, retval);

        if (retval[0] == 1)
        {
          ImageParam param = new ImageParam();
          param.setParamNumber(n);
          param.setStringValue(sval);
          imageParams.add(param);
        }
      }

      else if (type == 2)
      {
        // only param 508
        if (n == 508)
        {
          // Type 2 parameters are read as doubles, and only for index 508.
          if ((didapi.GetDParam(n, dval)) == 1)
          {
            ImageParam param = new ImageParam();
            param.setParamNumber(n);
            param.setDoubleValue(dval[0]);
            imageParams.add(param);
          }
        }
      }
    }
    
    return imageParams;
  }

  /**
   * Returns UTF-16 encoded byte arrays of the patient name and id.
   * 
   * @param patient The patient
   * 
   * @return A two-dimensional byte array, where the first row represents the
   *         byte array for the patient name, and the second for the id
   */
  public static byte[][] getBytesForPatientNameAndID(CPatient patient)
  {
    String firstname = patient.getFirstName();
    String lastname = patient.getLastName();
    String id = patient.getExternalID();

    // Name order is "last first". A null name part becomes the text "null", while a null external
    // ID throws NullPointerException below.
    String name = lastname + " " + firstname;

    byte [][] ret = new byte [2][];

    // Java's UTF-16 encoder writes big-endian with a two-byte byte order mark, so "Ab" becomes 6
    // bytes: FE FF 00 41 00 62.
    ret[0] = name.getBytes(Charset.forName("UTF-16"));
    ret[1] = id.getBytes(Charset.forName("UTF-16"));

    return ret;
  }

  /**
   * Encrypts the patient name and ID using the Didapi library.
   * 
   * The patient name and ID are UTF-16 encoded
   * 
   * @param didapi An instance of DidapiWrapper
   * @param patient The patient whose name and id are encrypted
   * @return The encrypted name and id in an array. If is unsuccessful, null will be returned. 
   */
  public static byte[][] encryptPatientId(DidapiWrapper didapi,
                                          CPatient patient)
  {
    // Returns null on any failure, never a half-filled result. The ID is only encrypted after the
    // name succeeded.
    byte[][] src = getBytesForPatientNameAndID(patient);
    
    short [] retval = new short[1];
    byte[][] result = new byte[2][];
    
    try
    {
      result[0] = didapi.pn(1, src[0], retval);

      if (retval[0] != 1)
      {
        RxLogWriter.LOG.debug("DidapiTools:pn ERROR code:" + retval[0]);
        return (byte[][])null;
      }
      
      result[1] = didapi.pn(1, src[1], retval);
      if (retval[0] == 1)
        return result;
      else
      {
        RxLogWriter.LOG.debug("DidapiTools:pn ERROR code:" + retval[0]);
        return (byte[][])null;
      }
    }
    catch (UnsatisfiedLinkError e)
    {
      // Thrown when the native library lacks the pn entry point.
      RxLogWriter.LOG.debug("DIDAPI or DIDAPIJ too old");
      return (byte[][])null;
    }
    catch (Throwable t)
    {
      RxLogWriter.LOG.error(t);
      return (byte[][])null;
    }
  }
  
  /**
   * Returns the corresponding Didapi error message for the given error code.
   * If the code is not recognized, returns null.
   * 
   * @param nErrCode the error code
   * @return the Didapi error message or null if the code is not recognized
   */
  public static String getErrorMsg (int nErrCode)
  {
    // Codes without a case return null, including 1, which the other calls treat as success, and
    // 11, so callers must handle null. Case order does not matter; 100 sits among the others.
    String msg = null;
    
    switch (nErrCode)
    {
      case 2:
      {
        msg = ResImg.E_MSG_DIDAPI_DEV_NOT_PRESENT;
        break;
      }
      case 3:
      {
        msg = ResImg.E_MSG_DIDAPI_NOT_INITIALIZED;
        break;
      }
      case 4:
      {
        msg = ResImg.E_MSG_DIDAPI_OS_ERROR;
        break;
      }
      case 5:
      {
        msg = ResImg.E_MSG_DIDAPI_GRAB_TIMEOUT;
        break;
      }
      case 6:
      {
        msg = ResImg.E_MSG_DIDAPI_TRANSFER_ERROR;
        break;
      }
      case 7:
      {
        msg = ResImg.E_MSG_DIDAPI_GRAB_NOT_READY;
        break;
      }
      case 8:
      {
        msg = ResImg.E_MSG_DIDAPI_GRAB_BUSY;
        break;
      }
      case 9:
      {
        msg = ResImg.E_MSG_DIDAPI_GRAB_DONE;
        break;
      }
      case 10:
      {
        msg = ResImg.E_MSG_DIDAPI_BAD_PARAM_INDEX;
        break;
      }
      case 12:
      {
        msg = ResImg.E_MSG_DIDAPI_BAD_PARAM_OPERATION;
        break;
      }
      case 100:
      {
        msg = ResImg.E_MSG_DIDAPI_BAD_PARAM_VALUE;
        break;
      }
      case 13:
      {
        msg = ResImg.E_MSG_DIDAPI_ROI_OUT_OF_BOUNDS;
        break;
      }
      case 14:
      {
        msg = ResImg.E_MSG_DIDAPI_DEV_NOT_CALIBRATED;
        break;
      }
      case 15:
      {
        msg = ResImg.E_MSG_DIDAPI_CALIB_FAILURE;
        break;
      }
      case 16:
      {
        msg = ResImg.E_MSG_DIDAPI_FILE_NOT_OPENED;
        break;
      }
      case 17:
      {
        msg = ResImg.E_MSG_DIDAPI_FILE_WRITE_FAILURE;
        break;
      }
      case 18:
      {
        msg = ResImg.E_MSG_DIDAPI_HW_NOT_PRESENT;
        break;
      }
      case 19:
      {
        msg = ResImg.E_MSG_DIDAPI_BAD_MODE;
        break;
      }
      case 20:
      {
        msg = ResImg.E_MSG_DIDAPI_BAD_PROG;
        break;
      }
      case 21:
      {
        msg = ResImg.E_MSG_DIDAPI_IMAGE_UNFINISHED;
        break;
      }
      case 22:
      {
        msg = ResImg.E_MSG_DIDAPI_OUT_OF_MEMORY;
        break;
      }
      case 23:
      {
        msg = ResImg.E_MSG_DIDAPI_MISSING_TEMP_DIR;
        break;
      }
      case 24:
      {
        msg = ResImg.E_MSG_DIDAPI_NO_IMAGE_DATA;
        break;
      }
      case 25:
      {
        msg = ResImg.E_MSG_DIDAPI_WARNING_OLD_CAL_FILE;
        break;
      }
      case 26:
      {
        msg = ResImg.E_MSG_DIDAPI_INCORRECT_PASSWORD;
        break;
      }
      case 27:
      {
        msg = ResImg.E_MSG_DIDAPI_PAN_SENSOR_NOT_CONNECTED;
        break;
      }
      case 28:
      {
        msg = ResImg.E_MSG_DIDAPI_CEPH_SENSOR_NOT_CONNECTED;
        break;
      }
      case 29:
      {
        msg = ResImg.E_MSG_DIDAPI_XRAY_BUSY;
        break;
      }
      case 30:
      {
        msg = ResImg.E_MSG_DIDAPI_PC_COMM_DISABLED_IN_XRAY;
        break;
      }
      case 31:
      {
        msg = ResImg.E_MSG_DIDAPI_UNABLE_TO_RESOLVE_HOST_NAME;
        break;
      }
      case 32:
      {
        msg = ResImg.E_MSG_DIDAPI_UNABLE_TO_MAKE_TCP_CONNECTION;
        break;
      }
      case 33:
      {
        msg = ResImg.E_MSG_DIDAPI_CONNECTION_TO_SENSOR_IS_BAD;
        break;
      }
      case 34:
      {
        msg = ResImg.E_MSG_DIDAPI_BUFFER_TOO_SMALL_PARAMS;
        break;
      }
      case 35:
      {
        msg = ResImg.E_MSG_DIDAPI_BUFFER_TOO_SMALL_STRINGDATA;
        break;
      }
      case 36:
      {
        msg = ResImg.E_MSG_DIDAPI_VALUE_NOT_AVAILABLE;
        break;
      }
      case 37:
      {
        msg = ResImg.E_MSG_DIDAPI_CANNOT_SET_PARAMETER;
        break;
      }
      case 38:
      {
        msg = ResImg.E_MSG_DIDAPI_DEVICE_NOT_SELECTED;
        break;
      }
      case 39:
      {
        msg = ResImg.E_MSG_DIDAPI_INVALID_PARAMETER_VALUE;
        break;
      }
      case 40:
      {
        msg = ResImg.E_MSG_DIDAPI_X_RAY_NOT_WORKING_PROPERLY;
        break;
      }
      case 41:
      {
        msg = ResImg.E_MSG_DIDAPI_REMOVE_3D_SENSOR;
        break;
      }
      case 42:
      {
        msg = ResImg.E_MSG_DIDAPI_TOO_OLD_DEVICE_SW;
        break;
      }
    }
    
    return msg;
  }
}
