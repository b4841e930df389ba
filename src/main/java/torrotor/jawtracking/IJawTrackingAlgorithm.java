/*
 * Defines the contract for a jaw tracking algorithm: marker setup, filter parameters, capture
 * control, and a blocking call that returns per-frame results with a status code. The status
 * constants are shared codes. Values 0 to 8 are the algorithm's own results, and values from 100
 * up are a separate group. The calibration dialog treats codes 4 and 7 as transient frame failures
 * and stops on any other non-zero code.
 */
package torrotor.jawtracking;

import java.util.ArrayList;

import javax.vecmath.Point3d;

public interface IJawTrackingAlgorithm{

    /**
     * The only code that callers treat as a valid pose for both jaws.
     */
    public static final int JT_SUCCESS = 0;
    public static final int JT_ERROR_COULD_NOT_CONNECT_TO_GRABBER = 1;
    public static final int JT_ERROR_ALREADY_INITIALIZED = 2;
    public static final int JT_ERROR_COULD_NOT_OPEN_CALIBRATION_FILE = 3;
    public static final int JT_ERROR_COULD_NOT_EXTRACT_ALL_MARKERS = 4;
    public static final int JT_ERROR_NOT_INITIALIZED = 5;
    public static final int JT_ERROR_KALMAN_FILTER_DISPARITY = 6;
    public static final int JT_ERROR_COULD_NOT_SOLVE_POSE = 7;
    public static final int JT_ERROR_UNEXPECTED_NUMBER_OF_MARKERS = 8;
    public static final int JT_ERROR_RX_RECOPC_IP_NOT_DEFINED = 100;
    public static final int JT_ERROR_RX_COULD_NOT_CONNECT_TO_RECOPC = 101;
    public static final int JT_ERROR_RX_CALIBRATION_DATA_MISSING = 102;
    public static final int JT_ERROR_RX_ALREADY_INITIALIZED = 103;
        
    public boolean setMarkerPositions(ArrayList<Point3d> firstMarkerPositions, ArrayList<Point3d> secondMarkerPositions);

    /**
     * Returns an int status rather than a boolean, presumably one of the codes above.
     */
    public int setKalmanFilterParameters(double q, double r, double stateEstimate, double covarEstimate);
    
    public boolean startCapture();

    public boolean stopCapture();

    /**
     * Blocks until the next result exists, so callers poll it from a background thread and
     * interrupt that thread to stop.
     */
    public JawTrackingAlgorithmResult getResultsBlocking();

    public boolean connectionClosed();

}
