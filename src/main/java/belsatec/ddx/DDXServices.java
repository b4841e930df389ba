package belsatec.ddx;

import java.awt.Desktop;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.event.EventListenerList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.xml.sax.InputSource;

import belsatec.cloud.ICloudSteward;
import belsatec.ddx.types.DDXServiceResponse;

import ralradex.tools.DDXDentalTools;
import ralradex.tools.FileTools;
import ralradex.tools.ICloudProgressCounter;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.iclient.ICadCamServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.ImageAttrib;

import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

/**
 * DDXService performs all the necessary steps to send an APERIO scan(s) to DDX Cloud.
 * For that it uses DDXDentalTools and DDXTools methods.
 */
public class DDXServices implements IDDXServices, PropertyChangeListener {
	public static final String DDX_3D_PREFIX = "3D_"; 
	public static final String DDX_2D_PREFIX = "2D_"; 	
	// Error codes returned by DDXServiceResponse object.
	/**
	 * This error code refers to any errors that may occur
	 * prior to or on the HTTP calls to DDX cloud services. 
	 */
	public static final int SERVICE_INTERNAL_ERROR = 1;
	/**
	 * This error code is used to note that an exception occured during HTTP requests or responses. 
	 * The {@link DDXServiceResponse} has also a {@link DDXServiceResponse#getHttpStatus()} method 
	 * to return an error code from a failed HTTP request/response call. 
	 */
	public static final int SERVICE_HTTP_ERROR = 99;
	private static final String HTTP_STATUS_NOT_OK = "HTTP status not OK: ";
	// Filename. 
	private static final String FILENAME_TMP = "image";
	// Case Status OPEN is used to get all the available case from DDX website.
	private static final String CASE_STATUS_OPEN = "OPEN";	
	// DDX DentalWeb service names.
	private static final String SERVICE_DEFAULT = "/service/default/";
	private static final String SERVICE_APPLICATION_GET_INFO_METHOD = "application_get_info";
	// Request parameters
	private static final String REQ_PARAM_VAR = "var"; 
	private static final String REQ_PARAM_SRC = "src";
	private static final String REQ_PARAM_ID = "id";
	private static final String REQ_PARAM_PRACTICE_ID = "practice_id";
	// DDX DentalWeb service names.
	private static final String CASE_FILE_GET_METHOD = "case_file_get";
	private static final String CASE_TOKEN_TRANSLATE_METHOD = "case_token_translate";
	// DDX Cloud services: HTTP methods.
	private static final String SERVICE_CASE_FILE_REPLACE_METHOD = "case_file_replace";
	private static final String SERVICE_ACCOUNTS_GET_METHOD = "accounts_get";
	private static final String SERVICE_CASES_GET_METHOD = "cases_get";
	private static final String SERVICE_CASE_GET_METHOD = "case_get";
	// Service paths: where the HTTP service is.
	private static final String SERVICE_CASES = "/service/cases/";
		// -> /service/cases/case_file_replace
	private static final String SERVICE_PRACTICE_PORTAL = "/service/practice_portal/";
		// -> /service/practice_portal/accounts_get
		// -> /service/practice_portal/cases_get
	// DDX result responses until we know which HTTP error is what.
	private static final int REQ_RESP_ERROR_OBJECT_NOT_FOUND = 13;
	// Result files. Used to store information retrieved from DDX Cloud.
	private static final String SERVICE_CASE_FILE_REPLACE_RESPONSE_XML = "DDX_case_file_replace_response.xml";
	private static final String SERVICE_CASES_GET_RESPONSE_XML = "BulkCasesWeb.xml";
	private static final String SERVICE_CASE_TRANSLATE_RESPONSE_XML = "NewCase.xml";	
	// Parsing parameters.
	private static final String REQ_RESPONSE_ERROR_MESSAGE = "//response/error_message";
	private static final String REQ_RESPONSE_ERROR_DETAILS = "//response/error_details";
	private static final String REQ_RESPONSE_LAB_ID = "//response/lab_id";
	private static final String REQ_RESPONSE_ERROR = "//response/error";
	private static final String REQ_RESPONSE_OKAY = "//response/okay";
	// DDX request parameters.
	private static final String REQ_PARAM_DOB = "dob";
	private static final String REQ_PARAM_PM_ID = "pm_id";
	private static final String REQ_PARAM_EXTERNAL_ID = "external_id";
	private static final String REQ_PARAM_GENDER = "gender";
	private static final String REQ_PARAM_LAST_NAME = "last_name";
	private static final String REQ_PARAM_FIRST_NAME = "first_name";
	private static final String REQ_PARAM_PAGE = "page";
	private static final String REQ_PARAM_STATUS = "status";
	private static final String REQ_PARAM_PROVIDER = "provider";
	// DDX website URLs. 
	private static final String PRACTICE_PORTAL = "/practice_portal/";
	private static final String CASES_CASE_ID_URL = "/cases/case/id/";
	// Protocols.
	private static final String HTTPS = "https://";
	private static final String EXPORT_3_SHAPE = "export_3Shape";
	/*
	 * Export status flags. Used to identify the state of the ongoing DDX Cloud file export process.
	 * EXPORT_STARTED: the process has started
	 * EXPORT_STOPPED: the process has finished succesfully 
	 * EXPORT_CANCELLED: the process has been interrupted
	 */
	public static int EXPORT_STOPPED = 0;
	public static int EXPORT_CANCELLED = 1;
	public static int EXPORT_STARTED = 2;
	// Listeners.
	protected EventListenerList m_EventListeners = new EventListenerList();
	// DDX service credentials 
	private String m_hostName = "www.ddxdental.com";
	private String m_proxyAddress = "";
	private short m_proxyPort = 0;
	private String m_appKey, m_prvKey;
	// Full path name of the case being exported to DDX cloud.
	private String m_fullPathExportName = "";
	private int m_nStatus = 0;
	String m_fileNames[];
	String m_tokenBackupFile = "Backup";
	String m_imageNamesBackupFile = "Backup";
	boolean m_bCaseCreated = false;
	boolean m_bFilesSent = false;
	boolean m_b3shapeCase = false;
	boolean m_bSendingThreadRunning = false;
	boolean m_bStopSending = false;
	TaskProgDDX m_taskProg = null;
	int m_nFilesNames = 0;

    private String practiceIdCached;
	// Check if the DDX process has been cancelled by the user.
	private boolean isCanceled = false;
	
	/**
	 * DDXServices constructors.
	 */
	public DDXServices(String hostName, String appKey, String prvKey, String proxyName, int proxyPort) {
		RxLogWriter.LOG.info("DDX using server " + hostName + "; ProxyName: " + proxyName + "; "
	  						 + "Proxy Port: " + proxyPort, Boolean.valueOf(true));
		m_hostName = hostName;
		// Set the proxy address.
		m_proxyAddress = proxyName;
		// The port is narrowed to short. Values above 32767 wrap to negative, for example 40000
		// becomes -25536.
		m_proxyPort = (short) proxyPort;
		// Set the DDX credentials.
		m_appKey = appKey;
    	m_prvKey = prvKey;
	}
	
	/**
	 * Check if the DDX application key and private key are set.
	 * @return true if the keys are set, false otherwise.
	 */
	@Override
	public boolean bAreKeysSet(){
        // Set the flag.
        boolean bSet = true;        
        // A null or empty value for either key counts as not set.
        if((m_appKey == null) || (m_prvKey == null) || m_appKey.isEmpty() || m_prvKey.isEmpty()) {
            bSet = false;
        }
        return bSet;
	}

	/**
     * Open file (.pdf, .3oxz) with web browser using file path.
	 * @param filePath
	 * @return 
	 */
	@Override
	public boolean openFileWithWB(String filePath) {
        boolean success = false;
        try{
            DesktopWrapper dw = new DesktopWrapper();
            dw.browse(filePath);
            success = true;
        }catch(Throwable t){
        		RxLogWriter.LOG.error(t);
            success = false;
          }
        return success;
	}

	/**
	 * Start the Web Browser presenting the DDX web page generated from
	 * the DDX token.
     * 
     * This operation requires the local lab to come up with a case token and complete patient information,
     * then it will then message the end user to this portal where they need to login to the DDX Dental Practice 
     * Portal in order to receive the case details. 
     * 
     * Provider treatment list, patient data and token are transmitted as URL query variables.
     * Note: DDX return parameters are sent back in token as URL query variables also.
	 *  
	 * @param caseToken
	 * @param data
	 * @param res
	 * @return true When OK.
	 */
	@Override
	public boolean setCaseNewWB(String caseToken, Map<String, String> data, DDXServiceResponse res) {
        String request = "";
        /*
         * Build the request starting from the URL query parameters stored in the map.
         * Note that the URL query parameters are sent back in token URL query parameters also.
         * The URL query parameter "token" (caseToken) is appended to the webAddress.
         */
        List<String> reqKeys = new ArrayList<String>(data.keySet());
        for (String key : reqKeys) {
        		String value = data.get(key);
        		String valueEnc = value;
        		try {
        			// Java guarantees UTF-8 support, so the fallback to the raw value does not
        			// happen in practice.
        			valueEnc = URLEncoder.encode(value, "UTF-8");
        		}catch(UnsupportedEncodingException e) {
        			// Do not fail: use the not encoded string.
        		}
            // Only values are URL-encoded, while keys are used as they are. For example, first
            // name "Ann Lee" becomes "first_name=Ann+Lee&". Parameter order follows HashMap
            // iteration, not insertion.
            request += key + "=" + valueEnc + "&";
        }
        // The token is appended unencoded. That works because a UUID string contains only hex
        // digits and hyphens.
        request += "token=" + caseToken;
        /*
         * Build the URL in this format: 
         * 			"https://<hostName>/practice_portal/case_new?request"
         */
        String servicePath = PRACTICE_PORTAL;
        String method = "case_new";
        String webAddress = HTTPS + m_hostName;
        // Open a connection to "https://<hostName>".
  		URL url = null;
  		URLConnection conn = null;
  		try {
  			url = new URL(webAddress);
  		} catch (MalformedURLException e) {
  			return false;
  		}
        try {
        		// Opening a connection to the host root only checks that the host is reachable.
        		// Nothing is read from it. An IOException aborts before the browser is launched.
        		conn = url.openConnection();
        		// Open the connection.
        		conn.connect();
      } catch (SSLHandshakeException e) {
      		RxLogWriter.LOG.debug("SSL handshake failed: " + url );
      		res.setErrorCode(SERVICE_HTTP_ERROR);
			res.setErrorMessage(e.toString());
      } catch (IOException e) {
      		RxLogWriter.LOG.catching(e);
			res.setErrorCode(SERVICE_HTTP_ERROR);
			res.setErrorMessage(e.toString());
          return false;
      }
        // Create the DDX Web Page request.
        String urlString = webAddress + servicePath + method + "?" + request;
        /*
         * This operation is non-blocking. Once the operation finish to generate the browser request with the proper data,
         * it will return back to the API caller. 
         * 
         */
        boolean success = false;
        try{
            DesktopWrapper dw = new DesktopWrapper();
            dw.browse(urlString);
            success = true;
        }catch(Throwable t) {
        		RxLogWriter.LOG.error(t);
            success = false;
          }
        return success;
	}
	
	/**
	 * Translates and valid a particular case token. If response file does not already exists, it will be created.
     * 
     * This service validates the given case token does translate into a case with the given lab
     * and defines for what timeframe the case is linked to the token. If the token is valid it only 
     * gives wenb portal access rights to the timeframe in which the practice it was issued for is linked to the case. 
     * If the validation is successful it returns a lab id in the DDX Dental Webportal.
     * 
     * @param token	  Unique UUID identifier returned by the DDX Web page.
     * @param fileNameXML	Where to write the response file.
     * @return the HTTP status code. 
	 */
	@Override
	public int getCaseTokenTranslate(String token, String fileNameXML) {
        // Token translation goes to the main host, not to a lab host.
        DDXDentalTools ddxTool = new DDXDentalTools(m_hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);
        Map<String, String> m = new HashMap<String, String>();
        fillBasisForMap(ddxTool, m);
        m.put("token", token);
        HttpResponse response = ddxTool.executeGetXMLFile(SERVICE_PRACTICE_PORTAL, m, CASE_TOKEN_TRANSLATE_METHOD, fileNameXML);
		int sc = response.getStatusLine().getStatusCode();
        return sc;
	}
	
	/**
	 * Retrieves a file asset associated with a case on the Dental Webportal.
	 * 
	 * @param labID		Lab ID of Dental Webportal case.
	 * @param caseID    Case unique identification number.
	 * @param practiceID	
	 * @param fileNameImport	the file name to download.
	 * @param fileNameOut
	 * @param listener an implementation of ICloudProgressCounter to show download progress.
	 * @return HTTP status code.
	 */
	@Override
	public int getFileGet(String labID, String caseID, String practiceID, String fileNameImport, String fileNameOut, ICloudProgressCounter listener) {
		int nRet = -1;
		String hostName = labID + m_hostName.substring(3);
    	DDXDentalTools ddxTool = new DDXDentalTools(hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);
    	Map<String, String> m = new HashMap<String, String>();
    	fillBasisForMap(ddxTool, m);
    	m.put(REQ_PARAM_ID, caseID);
    	m.put(REQ_PARAM_PRACTICE_ID, practiceID);
    	m.put(REQ_PARAM_SRC, fileNameImport);
    	m.put(REQ_PARAM_VAR, "full_inline");
        HttpResponse response = ddxTool.executeGetFile(SERVICE_CASES, m, CASE_FILE_GET_METHOD, fileNameOut, listener);
        nRet = response.getStatusLine().getStatusCode();
        return nRet;
	}
	
	/**
	 * Get information on our Application ID, showing if it is valid
     * and returns a list of all the modules it has access to.
	 * 
	 * @param appKey
	 * @param fileNameXML filename of the XML file to store the response.
	 * @return HTTP status code.
	 */
	@Override
	public int appGetInfo(String appKey, String fileNameXML) {
    	// Uses the appKey argument instead of m_appKey, together with the stored private key.
    	DDXDentalTools ddxTool = new DDXDentalTools(m_hostName, appKey, m_prvKey, m_proxyAddress, m_proxyPort);
        Map<String, String> m = new HashMap<String, String>();
        fillBasisForMap(ddxTool, m);
        HttpResponse response = ddxTool.executeGetXMLFile(SERVICE_DEFAULT, m, SERVICE_APPLICATION_GET_INFO_METHOD, fileNameXML);
		int sc = response.getStatusLine().getStatusCode();
        return sc;		
	}
	
	/**
	 * Get case Practice list.
	 * 
	 * @param statusText Default value is "OPEN".
	 * @param page Result page.
	 * @param fileNameXML filename of the XML file to store the response.
	 * @return HTTP status code.
	 */
	@Override
	public int getCasesGetPractice(String statusText, String page, String fileNameXML) {
    	DDXDentalTools ddxTool = new DDXDentalTools(m_hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);
        Map<String, String> m = new HashMap<String, String>();
        fillBasisForMap(ddxTool, m);
        m.put(REQ_PARAM_STATUS, statusText);
        m.put(REQ_PARAM_PAGE, page);
        HttpResponse response = ddxTool.executeGetXMLFile(SERVICE_PRACTICE_PORTAL, m, SERVICE_CASES_GET_METHOD, fileNameXML);
        int sc = response.getStatusLine().getStatusCode();
        return sc;
	}
	
	/**
	 * Get all cases on the portal from a particular lab_id for the given status. 
	 * Results presented in pages of 10 unless you filter on a specific status.
	 * 
	 * @param labID
	 * @param statusText
	 * @param page
	 * @param fileNameXML
	 * @return HTTP status code.
	 */
	@Override
	public int getCasesGetLab(String labID, String statusText, String page, String fileNameXML) {
		int nRet = -1;
		// Build a new substring using the labID.
		String hostName = labID + m_hostName.substring(3);
    	DDXDentalTools ddxTool = new DDXDentalTools(hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);
        Map<String, String> m = new HashMap<String, String>();
        fillBasisForMap(ddxTool, m);
        m.put(REQ_PARAM_STATUS, statusText);
        m.put(REQ_PARAM_PAGE, page);
        HttpResponse response = ddxTool.executeGetXMLFile(SERVICE_CASES, m, SERVICE_CASES_GET_METHOD, fileNameXML);
        nRet = response.getStatusLine().getStatusCode();
        return nRet;
	}
	
	/**
	 * Request information on a case owned by a particular practice, specified by a Lab id and Practice id.
     * 
	 * @param labID
	 * @param caseID
	 * @param practiceID
	 * @param fileNameXML
	 * @return HTTP status code.
	 */
	@Override
	public int getCaseGet(String labID, String caseID, String practiceID, String fileNameXML) {
		int nRet = -1;
		// Build a new substring using the labID.
		String hostName = labID + m_hostName.substring(3);
		DDXDentalTools ddxTool = new DDXDentalTools(hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);
		String servicePath = SERVICE_CASES; 
		String method = SERVICE_CASE_GET_METHOD;
		Map<String, String> m = new HashMap<String, String>();
		fillBasisForMap(ddxTool, m);
		m.put(REQ_PARAM_ID, caseID);
		m.put(REQ_PARAM_PRACTICE_ID, practiceID);
        HttpResponse response = ddxTool.executeGetXMLFile(servicePath, m, method, fileNameXML);
        nRet = response.getStatusLine().getStatusCode();
        return nRet;
	}
	
	/**
	 * Get case list. 
	 * Returns accounts owned and managed by a practice specified by the Practice ID.
	 * 
	 * @param statusText
	 * @param page
	 * @param fileNameXML
	 * @return HTTP status code.
	 */
	@Override
	public int getCasesGet(String statusText, String page, String fileNameXML) {
    	DDXDentalTools ddxTool = new DDXDentalTools(m_hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);
        Map<String, String> m = new HashMap<String, String>();
        fillBasisForMap(ddxTool, m);
        m.put(REQ_PARAM_STATUS, statusText);
        m.put(REQ_PARAM_PAGE, page);
        HttpResponse response = ddxTool.executeGetXMLFile(SERVICE_PRACTICE_PORTAL, m, SERVICE_CASES_GET_METHOD, fileNameXML);
        int sc = response.getStatusLine().getStatusCode();
        return sc;
	}

	/**
	 * Uploads case asset files successfully to the DDX Cloud.
	 * 
	 * @param labID 			lab ID in DDX cloud.
	 * @param caseID			case ID in DDX cloud.
	 * @param practiceID		practice ID in DDX cloud.
	 * @param fileNameWithPath  the full filename path (in temp folder).
	 * @param mimeType			the multi-part mime type.
	 * @param responseFileName  path name of the response xml file. Contains the xml response from the server. 
	 * @param sender
	 * @return HTTP status code.
	 */
	@Override
	public int setCaseFileReplaceExt(String labID, String caseID, String practiceID, String fileNameWithPath, String mimeType, String responseFileName, ICloudProgressCounter sender) {
		int nRet = -1;
		// create hostName: 
		String hostName = labID + m_hostName.substring(3);
		DDXDentalTools ddxTool = new DDXDentalTools(hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);
		Map<String, String> m = new HashMap<String, String>();
		fillBasisForMap(ddxTool, m);
		m.put(REQ_PARAM_ID, caseID);
		m.put(REQ_PARAM_PRACTICE_ID, practiceID);
	    HttpResponse response = ddxTool.executePostFileExt(SERVICE_CASES, m, SERVICE_CASE_FILE_REPLACE_METHOD, fileNameWithPath, mimeType, responseFileName, sender);
	    nRet = response.getStatusLine().getStatusCode();
        return nRet;
	}
	
	/**
	 * This listener removes itself only when progress reaches 100. A task that never gets there
	 * keeps it registered.
	 */
	public void addTask(TaskProgDDX task){
		task.addPropertyChangeListener(this);
	}

	/**
	 * Invoked when a task's progress property changes.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
        if ("progress".equals(evt.getPropertyName())){
            int progress = (Integer) evt.getNewValue();
            RxLogWriter.LOG.debug("PROGRESS " + progress);
            TaskProgDDX task = (TaskProgDDX) evt.getSource();
			String message = String.format("Completed %d%%.\n", progress);
			RxLogWriter.LOG.debug("(DEBUG) (DDXServices) propertyChange: " + message);
            // Removal happens once the task reports completion.
            if (progress == 100){
            		task.removePropertyChangeListener(this);
            }
        }
	}
	
	/**
	 * Get dental practice accounts.
	 * 
	 * @param fileName
	 * @return HTTP status code.
	 */
	@Override
	public int getAccounts(String fileName) {
    	DDXDentalTools ddxTool = new DDXDentalTools(m_hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);
        Map<String, String> m = new HashMap<String, String>();
        fillBasisForMap(ddxTool, m);
        HttpResponse response = ddxTool.executeGetXMLFile(SERVICE_PRACTICE_PORTAL, m, SERVICE_ACCOUNTS_GET_METHOD, fileName);
        int sc = response.getStatusLine().getStatusCode();
        return sc;
	}

	/**
	 * The timestamp and nonce are taken when this runs, so a map carries the values from the
	 * moment it was filled.
	 */
	private void fillBasisForMap(DDXDentalTools ddxTool, Map<String, String> m) {
		m.put("ddx_app_key", ddxTool.getAppKey());
		m.put("ddx_signature_method", "MD5");
		String nowAsString = RxTimeTools.getISO8601DateTime();
		m.put("ddx_timestamp", nowAsString);
		String nonce = ddxTool.getNonce();
		m.put("ddx_nonce", nonce);
		m.put("ddx_version", "1.0");
		m.put("format", "XML");
	}
	
	/**
	 * Get the DDX export folder name.
	 * @return export folder name.
	 */
	@Override
	public String getExportFolderName(){
		return DDXTools.getDDXExportFolder();
	}
	
	@Override
	public boolean setExportFileName(String path){
		m_fullPathExportName = path;
		return true;
	}

	/**
	 * Get the full pathname of the file being exported. 
	 * 
	 * @return the full pathname of the file asset being exported.
	 */
	@Override
	public String getExportFileName(){
		return m_fullPathExportName;
	}
	
	/**
	 * Open Web page or a file with default browser. 
	 */
	public class DesktopWrapper {
	    /**
	     * Exceptions are caught and logged here. Callers' catch blocks only see Errors, and they
	     * report success even when no browser opened.
	     */
	    public void browse(String URLStr){
	        try{
	          URL myUrl = new URL(URLStr);
	          Desktop desktop = Desktop.getDesktop();
	          desktop.browse(myUrl.toURI());
	        }catch(Exception e){
	            RxLogWriter.LOG.catching( e);
	            RxLogWriter.LOG.info( "DesktopWrapper:browse() - " +
	                                      "Failed to open browser: " + e.getMessage());
	        }
	    }
	}
			
	/**
	 * Renew DDX credentials, either free trial or purchased version. 
	 */
	@Override
	public void setUserKeys(String pubKey, String prvKey) {
		m_appKey = pubKey;
		m_prvKey = prvKey;
	}
	
	private int getErrorCode(String responseFileName){
    	InputSource source = new InputSource(responseFileName);
    	String errorStr = DDXTools.evaluateFirstValue(REQ_RESPONSE_ERROR, source);
    	// An empty or missing error element means 0, which is treated as no error. Text that is
    	// not numeric throws NumberFormatException.
    	return (errorStr.isEmpty())? 0 : Integer.valueOf(errorStr);
	}
	
	private String getErrorMessage(String responseFileName){
    	InputSource source = new InputSource(responseFileName);
        return DDXTools.evaluateFirstValue(REQ_RESPONSE_ERROR_MESSAGE, source);
	}
	
	private String getErrorDetails(String responseFileName){
		InputSource source = new InputSource(responseFileName);
        return DDXTools.evaluateFirstValue(REQ_RESPONSE_ERROR_DETAILS, source);
	}
	
	/**
	 * Create a new DDX case. Opens the DDX web page and polls DDX cloud until the case exists
	 * or the operation is cancelled.
	 * 
	 * @param patient
	 * @return the DDX service response.
	 */
	@Override
	public DDXServiceResponse sendCaseNew(CPatient patient) {
		// Init data.
		DDXServiceResponse res = DDXServiceResponse.builder()
												.withErrorCode(0)
												.withHttpStatus(m_nStatus)
												.withRequestSuccess(false)
												.build();
		// Generate case token.
		String caseToken = UUID.randomUUID().toString();
		// Create parameter map for DDX request.
		Map<String, String> reqParams = new HashMap<String, String>();
		// Patient's name.
		reqParams.put(REQ_PARAM_PROVIDER, REQ_PARAM_PROVIDER);
		reqParams.put(REQ_PARAM_FIRST_NAME, patient.getFirstName().trim());
		reqParams.put(REQ_PARAM_LAST_NAME, patient.getLastName().trim());
		String gender = patient.getGender();
		// Gender is sent only when non-empty. First and last names are trimmed.
		if(!gender.isEmpty()) {
			reqParams.put(REQ_PARAM_GENDER, patient.getGender());
		}
		// Setting 52 (default 0) selects which id getDispID returns. getPIDString reads the same
		// setting, so the external id and the backup file name agree.
		int nPID = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
		String strPID = patient.getDispID(nPID);
		// The patient ID is sent as the external ID.
		if(strPID.isEmpty()) {
			res.setErrorCode(SERVICE_INTERNAL_ERROR);
			res.setErrorMessage("(Error) sendCaseNew():  Patient ID empty!");
			return res;
		}
		reqParams.put(REQ_PARAM_EXTERNAL_ID, strPID);
		// Set pm_id.
		Person pers = patient.getPerson();
		PersonAttrib attr = patient.getAttrib(CPerson.AT_DDX_DENTRIX_GUID);
		// pm_id is sent only when the patient has this attribute.
		if(attr != null) {
			String guid = attr.getStringValue();  
			reqParams.put(REQ_PARAM_PM_ID, guid);
		}
		// Format to ISO8601: YYYY-MM-DD.
		int nDOB = pers.getDateOfBirth();
		String bod = RxTimeTools.formatISO8601Date(nDOB);
		reqParams.put(REQ_PARAM_DOB, bod);
		// Open web page with web browser.
		boolean browserOpen = setCaseNewWB(caseToken, reqParams, res);
		// If the browser step fails, the response keeps requestSuccess false, along with any error
		// set by setCaseNewWB.
		if (browserOpen) {
			try {
				// Poll DDX cloud and wait for the DDX process to be completed.
				requestAndWaitForNewCase(caseToken);
				if(isCanceled) {
					res.setRequestSuccess(false);
					res.setRequestCanceled(true);
				}else {
					res.setRequestSuccess(true);
					// NewCase.xml is the file requestCaseTranslateNew wrote on its last,
					// successful pass. This parse must stay after the loop, and nothing may write
					// that file in between.
					res.setResponseCase(DDXTools.parseNewCase(DDXTools.createCasePath(SERVICE_CASE_TRANSLATE_RESPONSE_XML), null));
				}
			} catch (InterruptedException e) {
				RxLogWriter.LOG.catching(e);
				res.setErrorCode(SERVICE_INTERNAL_ERROR);
				res.setErrorMessage(e.getMessage());
				res.setHttpStatus(m_nStatus);
				res.setRequestSuccess(false);				
				// Restore the interrupt.
				Thread.currentThread().interrupt();
			}catch (DDXServiceResponseException e) { 
				RxLogWriter.LOG.catching(e);
				setDDXServiceError(res, e);
			}
		}

		return res;
	}	
	
	private void setDDXServiceError(DDXServiceResponse res, DDXServiceResponseException e) {
		res.setErrorCode(e.getErrorCode());
		res.setErrorMessage(e.getErrorMessage());
		res.setErrorDetails(e.getErrorDetails());
		res.setHttpStatus(e.getHttpStatusCode());
		res.setRequestSuccess(false);
	}

	/**
	 * Send HTTP request and wait for new case.
	 *  
	 * @param caseToken
	 * @throws InterruptedException
	 * @throws DDXServiceResponseException 
	 */
	private void requestAndWaitForNewCase(String caseToken) throws InterruptedException, DDXServiceResponseException {
        // Wait for object to be created, polling with sleep delays.
		isCanceled = false;
		// Polls every 10 seconds with no limit on attempts. The loop ends when the token
		// translates to a lab id, when stopDDXWebListening sets isCanceled, or when
		// requestCaseTranslateNew throws. A cancel is only seen after the current sleep, so it can
		// take up to 10 seconds to take effect. Because isCanceled is reset just above, a cancel
		// made before this call is discarded.
		while(!requestCaseTranslateNew(caseToken) && !isCanceled) {
			Thread.sleep(10000);
		}
	}

	/**
	 * Upload the attached CADCAM or profaces files to the DDX Cloud.
	 * 
	 * @param labID
	 * @param caseID		the case id returned by DDX cloud on creation.
	 * @param practiceID  	
	 * @param fileNameWithPathList
	 * @param sender			
	 */
	@Override
	public DDXServiceResponse sendCaseFilesReplace(String labID, String caseID, String practiceID, List<String> fileNameWithPathList, ICloudProgressCounter sender) {
		// Init response for this webservice method.
		CaseInfoXML caseInfoXML = new CaseInfoXML();
		caseInfoXML.setCaseList(new ArrayList<CaseXML>());
		DDXServiceResponse res = DDXServiceResponse.builder()
				.withErrorCode(0)
				.withHttpStatus(0)
				.withRequestSuccess(false)
				.withServiceMethod(SERVICE_CASE_FILE_REPLACE_METHOD)
				.withResponseCases(caseInfoXML)
				.build();
		// Use a full path for the response file. 
		String responseFileName = DDXTools.createExportCasePath(SERVICE_CASE_FILE_REPLACE_RESPONSE_XML);
		String mimeType = "multipart/form-data";
		HttpResponse response;
		try {
			for(String fileNamePath : fileNameWithPathList) {
				String hostName = labID + m_hostName.substring(3);
				DDXDentalTools ddxTool = new DDXDentalTools(hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);
				Map<String, String> m = new HashMap<String, String>();
				fillBasisForMap(ddxTool, m);
				m.put(REQ_PARAM_ID, caseID);
				m.put(REQ_PARAM_PRACTICE_ID, practiceID);
				// Send files to DDX cloud; returns a response file 'DDX_case_file_replace_response.xml'
				response = ddxTool.executePostFileExt(SERVICE_CASES, m, SERVICE_CASE_FILE_REPLACE_METHOD, fileNamePath, mimeType, responseFileName, sender);
				if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					// Throw new DDXServiceResponse exception: HTTP not OK.
					throw new DDXServiceResponseException(SERVICE_HTTP_ERROR, response.getStatusLine().getStatusCode(), HTTP_STATUS_NOT_OK + response.getStatusLine().getStatusCode(), null);
				}

				// Check if the response file contains any errors  (e.g. Incorrect decoding ...).
				if(getErrorCode(responseFileName) != 0) {
					// Throw new DDXServiceResponse exception: DDXService error.
					throw new DDXServiceResponseException(getErrorCode(responseFileName), response.getStatusLine().getStatusCode(), getErrorMessage(responseFileName), getErrorDetails(responseFileName));
				}
				// Upload file to DDX cloud was successfully.
				InputSource source = new InputSource(responseFileName);
				String okay = DDXTools.evaluateFirstValue(REQ_RESPONSE_OKAY, source);
				// Success is recorded per file from the presence of an okay element. An exception
				// for any file later overwrites it through setDDXServiceError.
				if(!okay.isEmpty()){
					res.setRequestSuccess(true);
					res.setHttpStatus(response.getStatusLine().getStatusCode());
				}
			}
		} catch (DDXServiceResponseException e) {
			RxLogWriter.LOG.catching(e);
			setDDXServiceError(res, e);
		}
		// Delete the temporary files after they were uploaded to the DDX Cloud.
		removeExportedTempFiles(fileNameWithPathList);
		return res;
	}

	/**
	 * Check with the DDX cloud if the new case exists or not.
	 * 
	 * @param caseToken
	 * @return true if request successed, false otherwise.
	 * @throws DDXServiceResponseException
	 */
	private boolean requestCaseTranslateNew(String caseToken) throws DDXServiceResponseException {
		boolean labIdFound = false;
		// Every poll overwrites the same NewCase.xml file.
		String fileNameResponse = DDXTools.createCasePath(SERVICE_CASE_TRANSLATE_RESPONSE_XML);
		int sc = getCaseTokenTranslate(caseToken, fileNameResponse);
		if(sc != HttpStatus.SC_OK) {
			throw new DDXServiceResponseException(SERVICE_HTTP_ERROR, sc, HTTP_STATUS_NOT_OK + sc, null);
		}
		InputSource source = new InputSource(fileNameResponse);
    	String error = DDXTools.evaluateFirstValue(REQ_RESPONSE_ERROR, source);
    	// Check if the object was not found.
    	if (error.isEmpty()) {
    		// Now get new LAB_ID.
    		String lab_id = DDXTools.evaluateFirstValue(REQ_RESPONSE_LAB_ID, source);
    		if(lab_id.isEmpty()){
    			// Throw new DDXServiceResponse exception: DDXService error.
    			throw new DDXServiceResponseException(SERVICE_INTERNAL_ERROR, sc, "ERROR. No response error but LAB_ID is empty!", null);
    		}
    		labIdFound = true;
    	}else if(Integer.parseInt(error) == REQ_RESP_ERROR_OBJECT_NOT_FOUND){
    		// Waits for a while and then retry. 
    		RxLogWriter.LOG.debug("DDX case_token_translate error object not found. Trying again.");
    	}else {
    		String errorMessage = DDXTools.evaluateFirstValue(REQ_RESPONSE_ERROR_MESSAGE, source);
    		String errorDetails = DDXTools.evaluateFirstValue(REQ_RESPONSE_ERROR_DETAILS, source);
    		// Throw new DDXServiceResponse exception: DDX error.
    		throw new DDXServiceResponseException(Integer.parseInt(error), sc, errorMessage, errorDetails);
    	}
		return labIdFound;
	}

	@Override
	/**
	 * Send HTTP request to DDX system to get case information. 
	 * 
	 *  @param labID
	 *  @param caseID
	 *  @param practiceID
	 *  @return DDXServiceResponse.
	 */
	public DDXServiceResponse getCaseGet(String labID, String caseID, String practiceID) {
		// Init response for this webservice method.
		CaseInfoXML caseInfoXML = new CaseInfoXML();
		caseInfoXML.setCaseList(new ArrayList<CaseXML>());
		DDXServiceResponse res = DDXServiceResponse.builder()
				.withErrorCode(0)
				.withHttpStatus(m_nStatus)
				.withRequestSuccess(false)
				.withServiceMethod(SERVICE_CASE_GET_METHOD)
				.withResponseCases(caseInfoXML)
				.build();
		// create hostName: 
		String hostName = labID + m_hostName.substring(3);
		// The name includes the case id and epoch seconds, so repeated lookups keep separate
		// files. Two calls for the same case within one second share a file.
		String caseFileNameResponse = DDXTools.createCasePath("Case_" + caseID + "_" + Instant.now().getEpochSecond() + ".xml");
		HttpResponse response;
		// Send HTTP request to DDX cloud and get the case information.
		DDXDentalTools ddxTool = new DDXDentalTools(hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);
		Map<String, String> m = new HashMap<String, String>();
		fillBasisForMap(ddxTool, m);
		m.put(REQ_PARAM_ID, caseID);
		m.put(REQ_PARAM_PRACTICE_ID, practiceID);
	    response = ddxTool.executeGetXMLFile(SERVICE_CASES, m, SERVICE_CASE_GET_METHOD, caseFileNameResponse);
	    try {
	    		if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// Throw new DDXServiceResponse exception: HTTP not OK.
	    			throw new DDXServiceResponseException(
						SERVICE_HTTP_ERROR, response.getStatusLine().getStatusCode(), 
						hostName, caseFileNameResponse);
			}
			// Parse the response file and get case information.
			CCase cc = DDXTools.getCase(caseFileNameResponse, null, labID, practiceID, new StringBuffer());
			res.setRequestSuccess(true);
			res.setResponseCase(cc);
	    }catch (DDXServiceResponseException e) { 
	    		RxLogWriter.LOG.catching(e);
			setDDXServiceError(res, e);
		}
		// Runs on both paths, so the final HTTP status always comes from the actual response.
		res.setHttpStatus(response.getStatusLine().getStatusCode());
		return res;
	}
	
	/**
	 * Retrieves the case list owned by a particular Practice.
	 * Presented in pages of 10 results unless you filter on a specific status.
	 * 
	 * @param statusText	case status filter, e.g. 'OPEN'.
	 * @param patient 	    optional. If not null, response is filtered by patient information.
	 * @return a DDXServiceResponse.
	 */
	@Override
	public DDXServiceResponse getCasesGetPractice(String statusText, CPatient patient) {
		// Set response for this operation.
		CaseInfoXML caseInfoXML = new CaseInfoXML();
		caseInfoXML.setCaseList(new ArrayList<CaseXML>());
		DDXServiceResponse res = DDXServiceResponse.builder()
									.withErrorCode(0)
									.withHttpStatus(m_nStatus)
									.withServiceMethod(SERVICE_CASES_GET_METHOD)
									.withRequestSuccess(false)
									.withResponseCases(caseInfoXML)
									.build();
		// 1. send HTTP request to DDX cloud.
    	DDXDentalTools ddxTool = new DDXDentalTools(m_hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);
    	String responseFileName = DDXTools.createCasePath(SERVICE_CASES_GET_RESPONSE_XML);
        Map<String, String> m = new HashMap<String, String>();
        fillBasisForMap(ddxTool, m);
		m.put(REQ_PARAM_STATUS, statusText);
		HttpResponse response;
		try {
			// Requests pages 1 to 99. The loop stops when handleGetCasesHttpOk marks success or an
			// error code is set. If all 99 pages come back full, the loop ends with requestSuccess
			// still false, but the cases collected so far stay in the response.
			for(int page = 1; page < 100; page++) {
				m.put(REQ_PARAM_PAGE, String.valueOf(page));
				// Send the HTTP request to DDX cloud, and get the case information back in the specified path file.
		        response = ddxTool.executeGetXMLFile(SERVICE_PRACTICE_PORTAL, m, SERVICE_CASES_GET_METHOD, responseFileName);
				if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					// Throw new DDXServiceResponse exception: HTTP not OK.
					throw new DDXServiceResponseException(SERVICE_HTTP_ERROR, response.getStatusLine().getStatusCode(), HTTP_STATUS_NOT_OK + response.getStatusLine().getStatusCode(), null);
				}
				handleGetCasesHttpOk(res, responseFileName, response);
				// A non-zero error code stops paging even without an exception.
				if(res.getRequestSuccess() || (res.getErrorCode() != 0)) {
					break;
				}
			}
		} catch (DDXServiceResponseException e) {
			RxLogWriter.LOG.catching(e);
			setDDXServiceError(res, e);
		}
		// 2. Filter the returned case list by patient's name and/or external ID.
	    if(res.getRequestSuccess() && (!res.getResponseCases().getCaseList().isEmpty()) && (patient != null) && (patient.getPerson() != null)) {
	    		Person person = patient.getPerson();
	    		List<CaseXML> filteredCases = res.getResponseCases().getCaseList().stream()
	   			.filter(c -> (c.getPatient_name().trim().equalsIgnoreCase(person.getFirstName().trim() + " " + person.getLastName().trim()) ||
							// Check if the PID is a valid string and is not empty.
	   					((c.getPatient_external_id() != null) && !c.getPatient_external_id().isEmpty() && c.getPatient_external_id().equalsIgnoreCase(person.getExternalID())) 
				)).collect(Collectors.toList()); 
	    		res.getResponseCases().setCaseList(filteredCases);
	    }
	    return res;
	}

	private void handleGetCasesHttpOk(DDXServiceResponse res, String responseFileName, HttpResponse response) throws DDXServiceResponseException {
		// The status is updated for each page, so it reflects the last page fetched.
		res.setHttpStatus(response.getStatusLine().getStatusCode());
		// Check if the response contains the errorMessage element. 
		String respErrorMsg = getErrorMessage(responseFileName);
		// Parse the response and store the cases to be shown.
		if(respErrorMsg.isEmpty()){
			ArrayList<CaseXML> casesToShow = new ArrayList<CaseXML>();
			List<CaseXML> listCaseXML = new ArrayList<CaseXML>();
			// Parsing the retrieved file and get the cases.
			DDXTools.parseCasesBulkXMLFile(responseFileName, casesToShow, listCaseXML, new StringBuffer());
			// Save the batch of cases, and check if there might be another batch to process.
			if(!casesToShow.isEmpty()) {
				// Cases from every page accumulate in the same list held by the response.
				res.getResponseCases().getCaseList().addAll(casesToShow);
				// If retrieved less than 10 cases, I have aggregated all the cases from DDX cloud.
				if(casesToShow.size() < 10) {
					res.setRequestSuccess(true);
				}
			}else{
				// No Cases exist or don't meet criteria.
				res.setRequestSuccess(true);
			}
		}else {
			// Throw new DDXServiceResponse exception: DDXService error.
			throw new DDXServiceResponseException(getErrorCode(responseFileName), response.getStatusLine().getStatusCode(), getErrorMessage(responseFileName), getErrorDetails(responseFileName));
		}
	}

	/**
	 * Delete the temporary files generated to be exported to the DDX Cloud platform.
	 * 
	 * @param fileNameWithPathList
	 */
	@Override
	public boolean removeExportedTempFiles(List<String> fileNameWithPathList) {
		for(String filename: fileNameWithPathList) {
			File file = new File(filename);
			try {
				Files.delete(file.toPath());
			} catch (IOException e) {
		 		RxLogWriter.LOG.error("Failed to delete DDX Service temp file: " + filename);
		 		// Deletion stops at the first failure, leaving the later files in place. A file
		 		// that is already missing also counts as a failure, because Files.delete throws
		 		// NoSuchFileException, which is an IOException.
		 		return false;
			}
		}
		return true;
	}

	/**
	 * Exports files to the DDXServices exports folder; the files are ready to be uploaded to the DDX Cloud platform.
	 * The export operation is based using the user's DDXServices configuration.
	 * 
	 * @param exportFormat
	 * @param surf3D
	 * @param imagingProxy
	 * @param m_surfaceModels
	 * @param m_CadCamServices
	 * @param m_CloudSteward
	 * @param patient
	 * @return
	 */
	@Override
	public Map<Integer, List<String>> exportCADCAMFiles(DDXCadCamExportFormat exportFormat,
														CImage surf3D,
														IImagingProxy imagingProxy,
														List<CImage> m_surfaceModels,
														ICadCamServices m_CadCamServices,
														ICloudSteward m_CloudSteward,
														CPatient patient) {
		Map<Integer, List<String>> fileNameMap = new HashMap<Integer, List<String>>();
		String folder_tmp = getExportFolderName();
		String[] fileNames;
		int nImages = 0;
		fileNames = null;
		byte[] data = null;
		if (DDXCadCamExportFormat.CADCAM.equals(exportFormat)) {
			try {
				data = imagingProxy.getOrigImageData(surf3D);
			} catch (Exception ex) {
				RxLogWriter.LOG.debug("Could not read Cad/Cam case file \r\n");
				RxLogWriter.LOG.catching(ex);
			}
			String name = surf3D.getStringAttrib(CImage.AT_CADCAM_SCAN_ID);
			// All whitespace is removed from the name. For example, "Upper Jaw" gives
			// "CADCAM_UpperJaw.zip".
			String noWhites = name.replaceAll("\\s", "");
			// Create full filename for the temporary file.
			String zipFileName = "CADCAM_" + noWhites + ".zip";
			// The file name is appended directly to the folder string, so this relies on the
			// export folder ending with a separator.
			String zipFullPath = folder_tmp + zipFileName;// <folder>CADCAM_<name>.zip
			nImages = 1;
			fileNames = new String[nImages];
			// With no data, nothing is written. fileNames[0] stays null and surf3D gets no map
			// entry.
			if (data != null && data.length > 0) {
				try {
					FileTools.writeByteArr(zipFullPath, data, false);
					fileNames[0] = zipFullPath;
					fileNameMap.put(surf3D.getImageID(), Collections.singletonList(zipFullPath));
				} catch (Exception ex) {
					RxLogWriter.LOG.error("Could not write ZIP file: ");
					RxLogWriter.LOG.error(zipFullPath);
					RxLogWriter.LOG.error("\r\n");
				}
			}
		} else if (DDXCadCamExportFormat.CADCAM3SHAPE.equals(exportFormat)) {
			// The subfolder name is appended without a separator, relying on the export folder's
			// trailing one.
			folder_tmp = folder_tmp + EXPORT_3_SHAPE;
			File ffolder = new File(folder_tmp);
			// Stores the .3oxz, summary.xml and the .stl files.
			nImages = m_surfaceModels.size();
			// Slot 0 holds summary.xml and slot 1 holds order.3oxz, so the STLs start at index 2.
			// For example, three surface models give 5 slots.
			int totalFiles = 2 + nImages;
			// Without CadCam services, fileNames stays null. No 3Shape files are listed, and
			// setFileNames logs and returns.
			if (m_CadCamServices != null) {
				m_CadCamServices.get3ShapeFiles(surf3D, ffolder);
				fileNames = new String[totalFiles];
				// get3ShapeFiles receives the folder without a trailing separator. The separator
				// is added only afterwards so the names built below join correctly.
				folder_tmp = folder_tmp + FileTools.getFileSeparator();
				set3shapefiles(fileNames, folder_tmp);
				fileNameMap.put(surf3D.getImageID(), Arrays.asList(fileNames));
				// Arrays.asList returns a fixed-size view backed by fileNames. The STL paths that
				// exportSTLs writes from index 2 on therefore also appear in the list already
				// mapped to surf3D.
				exportSTLs(folder_tmp, fileNames, 2, m_surfaceModels, m_CloudSteward, fileNameMap);
			} else {
				RxLogWriter.LOG.debug("(ERROR on exportCADCAMFiles) 'CadCamservices' or 'folder' pointer null.");
				RxLogWriter.LOG.debug("Could not write 3shape files\r\n");
			}
		} else if (DDXCadCamExportFormat.STL.equals(exportFormat)) {
			int nStartIndex = 0;
			nImages = m_surfaceModels.size();
			fileNames = new String[nImages];
			exportSTLs(folder_tmp, fileNames, nStartIndex, m_surfaceModels, m_CloudSteward, fileNameMap);
		} else if (DDXCadCamExportFormat.PLY.equals(exportFormat)) {
			RxLogWriter.LOG.debug("Get PLY formatted files");
			int nStartIndex = 0;
			nImages = m_surfaceModels.size();
			fileNames = new String[nImages];
			exportPLYs(folder_tmp, fileNames, nStartIndex, m_surfaceModels, imagingProxy, fileNameMap);
		}
		// Also reached when no format matched. In that case fileNames is null and the previous
		// names are kept.
		setFileNames(fileNames, patient);
		return fileNameMap;
	}

	private void exportSTLs(String folder_tmp, String[] fileNames, int nStartIndex, List<CImage> m_surfaceModels,
			ICloudSteward m_CloudSteward, Map<Integer, List<String>> fileNameMap) {
		String filename_tmp = FILENAME_TMP;
		LinkedList<ImageAttrib> attribs = null;
		for (CImage cimage : m_surfaceModels) {
			attribs = cimage.getAttributes();
			filename_tmp = DDX_3D_PREFIX + FILENAME_TMP + "_" + cimage.getImageID();
			int nAttribLen = attribs.size();
			// Build the file name from the first string attribute.
			for (int j = 0; j < nAttribLen; j++) {
				ImageAttrib imgAtt = attribs.get(j);
				if (imgAtt.getAttribType() != 3)
					continue;
				String fileName;
				if (cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS) != null) {
					fileName = cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS) + "_" + imgAtt.getStringValue();
				} else {
					fileName = imgAtt.getStringValue();
				}
				filename_tmp = DDX_3D_PREFIX + fileName;
				break;
			}
			// Only models whose getArrImage is null or has fewer than two entries are exported.
			// Other models get no file and no map entry.
			if (cimage.getArrImage() == null || cimage.getArrImage().length < 2) {
				String exportFileName = null;
				exportFileName = m_CloudSteward.exportStlOrProfaceToCloudPackage(folder_tmp, cimage, filename_tmp, false);
				if (exportFileName != null && !exportFileName.isEmpty()) {
					// The path is rebuilt as folder + name + ".stl" rather than taken from
					// exportFileName. The returned name only signals success, so this relies on
					// the exporter writing exactly that file.
					String path = folder_tmp + filename_tmp + ".stl";
					// nStartIndex advances only on a successful export. Exported paths are
					// therefore packed together from the start index, and unused trailing slots
					// stay null.
					fileNames[nStartIndex] = path;
					nStartIndex++;
					fileNameMap.put(cimage.getImageID(), Collections.singletonList(path));
				} else {
					RxLogWriter.LOG.debug("Could not set export STL file name:");
					RxLogWriter.LOG.debug(exportFileName);
					RxLogWriter.LOG.debug("\r\n");
				}
			}
		}
	}
	
	private void exportPLYs(String folder_tmp, String[] fileNames, int nStartIndex, List<CImage> m_surfaceModels,
			IImagingProxy m_ImagingProxy, Map<Integer, List<String>> fileNameMap) 
	{
		int nImageOrder = 0;
		String filename_tmp = FILENAME_TMP;
		LinkedList<ImageAttrib> attribs = null;
		for (CImage cimage : m_surfaceModels) {
			attribs = cimage.getAttributes();
			String fileName = FILENAME_TMP + "_" + cimage.getImageID();
			filename_tmp = folder_tmp + fileName + ".ply";
			int nAttribLen = attribs.size();
			// Build the file name from the first string attribute.
			for (int j = 0; j < nAttribLen; j++) {
				ImageAttrib imgAtt = attribs.get(j);
				if (imgAtt.getAttribType() != 3)
					continue;
				if (cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS) != null) {
					fileName = cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS) + "_" + imgAtt.getStringValue();
				} else {
					fileName = imgAtt.getStringValue();
				}
				filename_tmp = folder_tmp + fileName + ".ply";
				break;
			}
			if (cimage.getArrImage() == null || cimage.getArrImage().length < 2) {
				File targetFile = new File(filename_tmp);
				byte[] attribFileByteArr = null;
				// Only the first surface overlay is considered.
				if (cimage.getCSurfaceOverlays() != null && !cimage.getCSurfaceOverlays().isEmpty()) {
					CSurfaceOverlay sco = cimage.getCSurfaceOverlays().getFirst();
					String plyBinaryPath = sco.getSurfaceOverlay().getOriginalFile();
					if (plyBinaryPath != null && !plyBinaryPath.isEmpty()
							&& plyBinaryPath.toLowerCase().endsWith(".ply")) {
						try {
							attribFileByteArr = m_ImagingProxy.getBinaryFile(plyBinaryPath);
						} catch (RemoteException e) {
							RxLogWriter.LOG.catching(e);
						} catch (Exception e) {
							RxLogWriter.LOG.catching(e);
						}
					}
				}
				// Fall back to the image specific binary scan file.
				if (attribFileByteArr == null || attribFileByteArr.length < 1)
				{  
					int binaryAttribID = 1121;
					try
					{
						attribFileByteArr = m_ImagingProxy.getImageSpecificBinaryFile(cimage, binaryAttribID);
					}
					catch (RemoteException e)
					{
						RxLogWriter.LOG.catching(e);
					}
					catch (Exception e)
					{
						RxLogWriter.LOG.catching(e);
					}
				}
				// Only null is skipped. An empty array from the fallback is still written as a
				// zero-byte file.
				if (attribFileByteArr != null) {
					try {
						RxLogWriter.LOG.info("Exporting .PLY file " + cimage.getImageID() + " to " + targetFile);
						FileTools.writeByteArr(targetFile.getAbsolutePath(), attribFileByteArr, false);
						fileNames[nImageOrder] = filename_tmp;
						fileNameMap.put(cimage.getImageID(), Collections.singletonList(filename_tmp));
					} catch (IOException e) {
						RxLogWriter.LOG.catching(e);
					}   
				}
			}
			// Unlike exportSTLs, the index advances for every model. Each slot matches the model's
			// position, and skipped or failed models leave null gaps.
			nImageOrder++;
		}
	}

	/**
	 * Set the temporary file names of the files which will be uploaded to the DDX Cloud. 
	 * 
	 * @param fileNames
	 * @param patient
	 */
	private void setFileNames(String fileNames[], CPatient patient)
	{
	   // A null array leaves m_fileNames and m_nFilesNames unchanged.
	   if(fileNames == null) {
		   RxLogWriter.LOG.error("(ERROR) setFileNames() - 'fileNames' = null \r\n");
		   return;
	   }
	   m_fileNames = fileNames;
       m_nFilesNames = m_fileNames.length;
	   for(int i=0;i<m_nFilesNames;i++) {
		   RxLogWriter.LOG.debug(m_fileNames[i] + "\r\n");
	   }
	   // The in-memory list is already replaced at this point, but the backup file is not written
	   // while a send is running.
	   if(m_bSendingThreadRunning) {
		   RxLogWriter.LOG.debug("(WARNING) Adding/downloading file(s) still running!\r\n");
		   return;
	   }
	   m_bFilesSent = false;
	   String strPID = getPIDString(patient);
	   if (strPID.isEmpty()) {
			RxLogWriter.LOG.debug("(Error) Patient ID empty! \r\n");
			return;
	   }
	   // Write the file names to the patient's backup file.
	   m_imageNamesBackupFile = DDXTools.createNamesOfImagesFilePath(strPID);
	   File fToken = new File(m_imageNamesBackupFile);
	   FileWriter fw = null;
	   try {
		   fw = new FileWriter(fToken);
		   for(int i=0;i<m_nFilesNames;i++) {
			   // The backup holds the paths separated by ";" with a trailing one, for example
			   // "a.stl;b.stl;".
			   fw.write(m_fileNames[i] + ";");
		   }
		   fw.close();
	   }catch (IOException iox){
			RxLogWriter.LOG.error(iox);
	   }	   
	}
	
    /** 
     * Set the names of the 3shape files to be exported: the xml summary and the order file.
     * 
     * @param fileNames
     * @param folder_tmp
     */
    private void set3shapefiles(String[] fileNames, String folder_tmp)
    {
		fileNames[0] = folder_tmp + "summary.xml";
		fileNames[1] = folder_tmp + "order.3oxz"; 
    }    
	
    /**
	 * Get the patient's ID from the CPatient object.
	 * @param patient
	 * @return
	 */
	private String getPIDString(CPatient patient) {
		// A null patient gives an empty id, which setFileNames treats as "write no backup".
		if(patient == null) {
			return "";
		}
		int nPID = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
		return patient.getDispID(nPID);
	}

	/**
	 * Get the Practice ID.
	 * 
	 * The Practice ID is requested from the DDX Cloud platform through the first open case.
	 * A previously retrieved Practice ID is cached and used when no case is available. 
	 *  
	 * @return the success/failed Practice ID DDX reponse. 
	 */
	@Override
	public DDXServiceResponse getPracticeId() {
		// Set response for this method.
		DDXServiceResponse res = DDXServiceResponse.builder()
				.withErrorCode(0)
				.withHttpStatus(m_nStatus)
				.withServiceMethod(SERVICE_CASES_GET_METHOD)
				.withRequestSuccess(false)
				.build();

		// Check if the Practice Id was already retrieved from a previous call.
		if((practiceIdCached != null) && !practiceIdCached.isEmpty()) {
			res.setRequestSuccess(true);
			res.setPracticeId(practiceIdCached);
		}
		// Get the practice ID by getting the complete information of all the cases.
		DDXServiceResponse getAllCasesRes = getCasesGetPractice(CASE_STATUS_OPEN, null);
		if(getAllCasesRes.getRequestSuccess()) {
			// Check if there is any case in response.
			if(!getAllCasesRes.getResponseCases().getCaseList().isEmpty()) {
				// Request a case and get its practice ID.
				CaseXML caseXml = getAllCasesRes.getResponseCases().getCaseList().get(0);
				// The practice id is not known yet, so an empty one is passed.
				DDXServiceResponse getCaseRes = getCaseGet(caseXml.getLab_id(), caseXml.getCase_id(), "");
				if(getCaseRes.getRequestSuccess() && getCaseRes.getResponseCase() != null) {
					// Set the practice ID.
					res.setPracticeId(getCaseRes.getResponseCase().getPractice_id());
					// Set output return variables successful.
					res.setRequestSuccess(true);
					// Cache the practice ID.
					practiceIdCached = getCaseRes.getResponseCase().getPractice_id();
				}
			}
		}else {
			res.setErrorCode(getAllCasesRes.getErrorCode());
			res.setErrorMessage(getAllCasesRes.getErrorMessage());
			res.setErrorDetails(getAllCasesRes.getErrorDetails());
			res.setHttpStatus(getAllCasesRes.getHttpStatus());
		}
		return res;
	}

	@Override
	public void stopDDXWebListening() {
		// Read by the polling loop at its next check, after the current sleep.
		isCanceled = true;
	}

	/**
	 * Get the URL of the DDX Case to be opened on the DDX cloud.
	 * 
	 * @param labID
	 * @param caseID
	 * @return
	 */
	@Override
	public URL getCaseUrl(String labID, String caseID) {
		URL caseUrl = null;
		// A null or empty case id gives null. A malformed URL is logged and also gives null.
		if((caseID != null) && !caseID.isEmpty()) {
			String host = labID + m_hostName.substring(3);
			String caseUrlStr = HTTPS + host + CASES_CASE_ID_URL + caseID;
			try {
				caseUrl = new URL(caseUrlStr);
			}catch(MalformedURLException e) {
				RxLogWriter.LOG.catching(e);
			} 
		}
		return caseUrl;
	}
	
}
