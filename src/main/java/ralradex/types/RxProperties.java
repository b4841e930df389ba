package ralradex.types;

import java.util.Hashtable;
import java.util.Set;

import ralradex.tools.RxLogWriter;

/**
 * Handle properties for Romexis 
 * Use hashtable to be sure it is synchronized
 */
public class RxProperties {
    //Boolean
    public static String KEY_B_IS_VIEWER = "IsViewer";
    /**
     * Lookups go by the string value, not the field name. For example, KEY_B_IS_SURGERY_DEV stores
     * under "KEY_N_SURGERY_DEV". These fields are non-final, so reassigning one changes the key
     * every later caller uses.
     */
    public static String KEY_B_IS_VIEWER_DEMO_MODE = "IsViewerDemoMode";
    
    public static String KEY_N_MONITOR = "MonitorNo";
    public static String KEY_B_IS_MEDICAL = "IsMedical";
    public static String KEY_B_IS_VET = "IsVet";
    public static String KEY_B_IS_DEV_ENV = "IsDevelopmentEnv";
    public static String KEY_B_NO_SURFACE = "NoSurface";
    public static String KEY_B_NEWLOOK = "NewLook";
    public static String KEY_B_SMILEDESIGN_CADCAM_EXPORT_ON = "SMILEDESIGN_CADCAM_EXPORT_ON";
    public static String KEY_B_SIMULATED_JAW_TRACKING = "SimulatedJawTracking";
    public static String KEY_B_IMPLANT_TESTING = "ImplantTesting";
    public static String KEY_B_PATIENT_DETECTION_TESTING = "PatientDetectionTesting";
    public static String KEY_N_SEGMENTATION_THRESHOLD = "SegmentationThreshold";
    public static String KEY_B_SMALL_DISPLAY = "SmallDisplay";
    public static String KEY_B_NO_FADES = "NoFades";
    public static String KEY_B_NO_COMPACT = "NoCompact";
    public static String KEY_B_IS_SEGMENTATION_TO_MODEL = "SegmentationToModel";
    public static String KEY_B_IS_LIVE_RX_DEV_ENV = "IsLiveRxDevEnv";
    public static String KEY_N_NOTIFICATIONS_PORT = "NOTIFICATIONS_PORT";
    public static String KEY_B_USE_DEV_CLOUD_TO_ACTIVATE = "UseDevCloudToActivate";
    public static String KEY_N_NOTIFICATIONS_ENABLED = "KEY_N_NOTIFICATIONS_ENABLED";
    public static String KEY_N_SERVER_CONFIGURATION_PORT = "KEY_N_SERVER_CONFIGURATION_PORT";
    public static String KEY_N_SSL_DEFAULT_ENABLED = "KEY_N_SSL_DEFAULT_ENABLED";
    public static String KEY_B_IS_SURGERY_DEV = "KEY_N_SURGERY_DEV";
    public static String KEY_B_PROMODEL_ENABLED = "KEY_N_PROMODEL_MODE";
    public static String KEY_B_IS_ACCURACY_TEST_MODE = "KEY_N_ACCURACY_TEST";
    public static String KEY_B_SOFT_TISSUE_SIMULATION_ENABLED = "KEY_N_SOFT_TISSUE";
    public static String KEY_B_CADCAM_USE_RMI = "KEY_B_CADCAM_USE_RMI";

    
    //In memory database
    public static String KEY_B_HSQL_MEMORY_DB = "HSQLMemDB";
    
    //can be used to sync with another computer's local database for testing. NOT FOR PRODUCTION
    public static String KEY_B_SYNC_DEV_ENV = "SyncDevEnv"; 
    
    //A key to be read from module activator to specify if the designer is in viso capture mode
    public static String KEY_B_VISO_CAPTURE = "VisoCapture";

    //virtual instructor always opens with an empty grinding for case verification
    public static String KEY_B_VISO_CAPTURE_NO_DIALOG = "VisoCaptureN";

    //A key to be read from to check if usage tracking is on. true = track, false = not track
    public static String KEY_B_IS_USAGE_TRACK = "UsageTracking";

    //A key to be read from to check if pixel O/U paint is enabled.
    public static String KEY_B_IS_PAINT_BORDERS = "PaintBorders";

    /*A key to be read from to check if developer is testing robot. If this is true, then
     * this will avoid calling shutdown() for opensim-media plugins, and just remove objects
     * from the scene.
     */
    public static String KEY_B_IS_ROBOT_TESTING = "RobotTesting";
    
    /*Disables RxCloud.
     */
    public static String KEY_B_DISABLE_RX_CLOUD = "DisableRxCloud"; 

    // Resolves a custom Romexis server host name
    public static String KEY_S_ROMEXIS_SERVER_HOST_NAME = "KEY_S_ROMEXIS_SERVER_HOST_NAME"; 
    public static String KEY_S_CUSTOM_CLOUD_HOST_FOR_LICENSE_ACTIVATION = "KEY_S_CUSTOM_CLOUD_HOST_FOR_LICENSE_ACTIVATION"; 
    
    // Strings to hold key value pairs
    private static Hashtable<String, String> m_strProps = new Hashtable<String, String>();
    
    // Boolean values
    private static Hashtable<String, Boolean> m_bProps = new Hashtable<String, Boolean>();

    // Numbers
    private static Hashtable<String, Integer> m_nProps = new Hashtable<String, Integer>();
    
    /**
     * Only static access is intended; there are no instances.
     */
    private RxProperties() {}
    
    /**
     * Hashtable rejects a null key or value with NullPointerException, so a property cannot be
     * cleared by storing null. A bare null literal as the value does not compile, because all
     * three overloads match it.
     */
    public static void setProperty(String key, String value) {
        m_strProps.put(key, value);
    }
    
    public static void setProperty(String key, Integer value) {
    	m_nProps.put(key, value);
    }

    public static void setProperty(String key, Boolean value) {
    	m_bProps.put(key, value);
    }

    /**
     * Returns null when the key was never set as a string.
     */
    public static String getStrProperty(String key) {
    	return m_strProps.get(key);
    }
        
    public static String getStrProperty(String key, String defaultValue) {
    	String result = m_strProps.get(key);
    	if (result == null) {
    	    result = defaultValue;
    	}
    	return result;
    }

    /**
     * An unset key reads as false, so "never set" cannot be told apart from an explicit false.
     */
    public static Boolean getBoolProperty(String key) {
    	Boolean get = m_bProps.get(key);
    	if (get == null) {
    	    return false;
    	}
    	return get;
    }

    /**
     * An unset key reads as 0, so "never set" cannot be told apart from an explicit 0.
     */
    public static Integer getIntProperty(String key) {
    	Integer val = m_nProps.get(key);
    	if (val == null) {
    		return 0;
    	}
    	else {
    		return val;
    	}
    }
    
    /**
     * Logs all three tables in turn. Order within a table follows the Hashtable and is not sorted.
     */
    public static void print() {
    	RxLogWriter.LOG.debug("=== RxProperties === ");
    	Set<String> keys = m_strProps.keySet();
    	for (String key : keys) {
    	    RxLogWriter.LOG.debug(key + " = " + m_strProps.get(key));
    	}
    	keys = m_nProps.keySet();
    	for (String key : keys) {
    		RxLogWriter.LOG.debug(key + " = " + m_nProps.get(key));
	    }
    	keys = m_bProps.keySet();
    	for (String key : keys) {
    		RxLogWriter.LOG.debug(key + " = " + m_bProps.get(key));
	    }
    }
}
