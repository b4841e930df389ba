package sellemex.iclient;

import java.util.LinkedList;

import sellemex.types.CImage;

/**
 * Progress is pushed through captureProgress, while cancellation is pulled by polling
 * hasCancelBeenRequested.
 */
public interface IImageCaptureListener {

    /**
     * notifies the listener about the current <code>CaptureProgress</code> status
     *
     * @param caProg
     */
    public void captureProgress(CaptureProgress caProg);

    /**
     * notifies the listener about the current <code>CaptureProgress</code> status
     *
     * @param caProg
     */
    public void captureProgress(CaptureProgress caProg, String statusMsg);

    /**
     * capture has completed with success
     * @param caStruc the captured images
     */
    public void captureCompleted(LinkedList<CImage> caStruc);


    /**
     * is checked by the backend during an (exposing) capture which is done asynchronously
     * @return true if client has requested the cancel of ongoing capture
     */
    public boolean hasCancelBeenRequested();

    /**
     * Constants are declared in ascending order of their values, 0 to 11, so later flow steps rank
     * higher. Keep that order when adding values.
     */
    public enum CaptureProgress {
        WAITING_FOR_INITIALIZATION(0), // initial beginning of waiting
        CAPTURE_INITIALIZED(1), // waiting is finished
        LOADING_CALIBRATIONS(2), // needed calibrations are loaded
        WAITING_FOR_READY(3), // waiting for ready of the sensor
        WAITING_FOR_EXPOSURE(4), // if sensor is ready, but then release is still not detected
        EXPOSING(5), // client has now 2 changes to interrupt the capture:
        EXPOSING_BUT_ALLOWING_CANCEL(6),
        /**
         * Two constants share this line: FINISHING_EXPOSURE is 7 and CAPTURING is 8. The trailing
         * comment belongs to CAPTURING.
         */
        FINISHING_EXPOSURE(7), CAPTURING(8), // exposure successful finished, but still not read from sensor
        /**
         * Canceled, completed and error hold the highest values, so they outrank every in-progress
         * state.
         */
        CAPTURE_CANCELED(9), // capture has been canceled
        CAPTURE_COMPLETED(10), // capture has now successful finished
        ERROR_ENCOUNTERED(11); // an error has encountered


        private int numValue;

        private CaptureProgress(int numValue) {
            this.numValue = numValue;
        }

        /**
         * a value which reflects the typical order of this values; will be used to determine the most current <code>CaptureProgress</code>, e.g. if a previous value is broadcast, it will be ignored
         *
         * @return
         */
        public int getNumValue() {
            return numValue;
        }
    }

}
