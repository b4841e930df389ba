package belsatec.localunit;

/**
 * Plain mutable holder with public fields and no synchronization. A new instance reports camera
 * off, no error, record 0 and display 1.
 */
public class RomexisCameraState {

    // Current display number (to which image is to be sent at command)
    public int displayNumber = 1;
    // Are we recording and if so, how many frames left
    public int record = 0;
    public ILocalRomexisCameraEvent.ErrorCode error = ILocalRomexisCameraEvent.ErrorCode.NONE;
    // Is only live feed on (without even freeze image)
    public boolean feed = false;
    // Is freeze mode on
    public boolean freeze = false;
    // 0 = camera is turned off, 1 = camera is turned on.
    public int cameraStatus = 0;

    // Serial number of the camera in use, or null if none is set.
    public String cameraSerial = null;

    /** Check if this state is using a camera with given serial number. */
    public boolean hasCamera(String serialNumber) {
        // Camera is turned off...
        if (cameraStatus == 0) {
            return false;
        }

        if (cameraSerial == null) {
            return false;
        }

        if (serialNumber == null) {
            return false;
        }

        // Reached only when cameraStatus is nonzero, so any nonzero value counts as on, not just
        // 1. The serial match is exact and case-sensitive.
        return serialNumber.equals(cameraSerial);
    }



}
