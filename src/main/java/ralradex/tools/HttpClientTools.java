/*
 * Wraps Apache HttpClient 4 to talk to a cloud service whose base URL, credentials, proxy and
 * license identifiers come from a CloudConnection, sending strings, commands, byte arrays and
 * files, and downloading to files or streams. Every request gets environment and license headers
 * from addCommonHeaders and is sent through tryAndExecuteHttpCall, which opens or reopens the
 * shared client, honours a server-set halt time and retries selected statuses. Failures come back
 * as synthetic BasicHttpResponse objects rather than exceptions, with codes such as 503, 422,
 * 9990, 9991 or 9992. The string, command and upload methods consume the body, so callers read
 * status and headers through the static getHeader helpers. Downloads run on a FileDownloader
 * thread and uploads use a prepared IOStreamEntityWithProgMonitor, both registered by bare file
 * name so another thread can attach a progress listener mid-transfer.
 */
package ralradex.tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import ralradex.cloud.CloudConnection;
import ralradex.types.RomexisVersion;

public class HttpClientTools {

	// HTTP Client return values
	public static int E_HTTPCLIENT_OK = 200;
	/**
	 * Public codes for synthetic failures. Fields are non-final, so assigning them changes the
	 * codes for every instance. The stream code is a status outside the HTTP range, as a
	 * response's status line takes no negative code.
	 */
	public static int E_HTTPCLIENT_EXCEPTION = -1;
	public static int E_HTTPCLIENT_RESPONSE = -2;
	public static int E_HTTPCLIENT_STREAM = 9992;
	
	private int                 m_retCode = E_HTTPCLIENT_OK;
	/**
	 * Counts retries after the first try in tryAndExecuteHttpCall, so one request is executed at
	 * most four times (attempts 0 to 3).
	 */
	private static final int 	HTTP_REQUEST_ATTEMPTS 	= 3;	// retry counter
	/**
	 * Used only before the third and fourth tries; the second try reopens the connection instead
	 * of waiting.
	 */
	private static final int 	HTTP_REQUEST_RETRY_DELAY = 1000; // 1 seconds
	
	/**
	 * Synthetic status set by tryAndExecuteHttpCall when execute throws; it is in the retry list,
	 * and when it is still the status after the last attempt it is returned to the caller.
	 */
	public static int LOCAL_CONNECTION_MISHANDLING 		= 9990;
	/**
	 * Status of the synthetic response returned without contacting the server while
	 * m_haltConnectionsUntil lies in the future.
	 */
	public static int SERVER_REQUESTED_CONNECTION_HALT 	= 9991;

	// Host configuration
	private BasicHttpContext				m_localContext;


	private String m_java_version;
	private String m_rx_version;
	private String m_rx_version_number;
	/**
	 * The "unknown" defaults matter only for the OS name; setVersionAndOrIdentifiers overwrites
	 * architecture and OS version with the system properties unconditionally.
	 */
	private String m_rx_running_os = "unknown";
	private String m_rx_running_os_ver = "unknown";
	private String m_rx_sys_arch = "unknown";
	
	/**
	 * Holds the shared CloseableHttpClient; every request reads the client from here at execution
	 * time, so a client rebuilt by openConnection is picked up by later calls.
	 */
	CloudConnection m_cloudConnection;
	/**
	 * True once a client has been built or handed in; closeConnection clears it, and
	 * tryAndExecuteHttpCall reopens before its first try whenever it is false.
	 */
	private boolean connectionActive = false;
	private boolean m_leaveConnIdle = true;
	
	// Mapped file downlaods
	HashMap<String, FileDownloader> fileDownloaderMap = new HashMap<String, FileDownloader>();
	// Mapped file uploads
	HashMap<String, IOStreamEntityWithProgMonitor> uploadEntityMap = new HashMap<String, IOStreamEntityWithProgMonitor>();
	
	/**
	 * Absolute time in epoch milliseconds; zero or negative means no halt, and any past time stops
	 * the halt without resetting the field.
	 */
	private long m_haltConnectionsUntil = -1;

	/**
	 * Prefix of the reason phrase in every synthetic failure response, so callers can show a
	 * consistent message.
	 */
	private String GENERAL_CONN_ERROR_MESSAGE = "Connection to Cloud server failed. ";
	
	/**
	 * Names of custom request and response header fields exchanged with the server; getHeader
	 * matches them case-insensitively.
	 */
	public final static String HEADER_CONTAINER = "Container";
	public final static String HEADER_FILENAME = "File_Name";
	public final static String HEADER_FILE_LENGTH = "File_Length";
	public final static String HEADER_ENABLE_CDN = "Enable_Cdn_Uri";
	public final static String HEADER_CDN_URI = "Cdn_Uri";
	public final static String HEADER_USER_NAME = "User_Name";
	public final static String HEADER_ACCOUNT_SIZE_USED = "Account_Size_Used";
	public final static String HEADER_KONAKART_ID = "Konakart_Id";
	public final static String HEADER_PARAM_NUMBER = "Param_Number";
	public final static String HEADER_PARAM_VALUE = "Param_Value";
	public final static String HEADER_RESPONSE_STRING = "Response_String";
	public final static String HEADER_CASE_TYPE = "Case_Type";
	public final static String HEADER_FILE_NUMBER = "File_Number";
	public final static String HEADER_URL_PATH = "Url_Path";
	public final static String HEADER_RECEIVER_EMAIL = "Receiver_Email";
	public final static String HEADER_CASE_ID = "Case_Id";
	public final static String HEADER_STARTING_BYTE = "Starting_Byte";
	public final static String HEADER_USER_PRODUCT = "User_Product";
	public final static String HEADER_MESSAGE_BODY = "Message_Body";
	public final static String HEADER_MESSAGE_SUBJECT = "Message_Subject";
	public final static String HEADER_SENDER_EMAIL = "Sender_Email";
	public final static String HEADER_DESCRIPTION = "Description";
	public final static String HEADER_FILE_PW = "File_Pw";
	public final static String HEADER_PATIENT_NAME = "Patient_Name";
	public final static String HEADER_PUBLIC_KEY = "Public_Key";
	public final static String HEADER_AUTH_UUID = "Auth_Uuid";
	public final static String HEADER_CHECKSUM = "Checksum";
	public final static String HEADER_RX_VERSION = "Romexis_Version";
	public final static String HEADER_RETURN_TEMP_URI = "Return_Temp_Uri";
	public final static String HEADER_TEMP_URI = "Temp_Uri";
	public final static String HEADER_DATE_FROM = "Date_From";
	public final static String HEADER_ORDER_STATUS = "Order_Status";
	public final static String HEADER_ACCOUNT_SIZE = "Account_Size";
	public final static String HEADER_CASE_STATUS = "Case_Status";
	public final static String HEADER_MILLISS_TO_WAIT = "Millis_To_Wait";
	public final static String HEADER_PERMISSION_TO_START = "Permission_To_Start";
	public final static String HEADER_DOWNLOAD_METHOD = "Download_Method";
	public final static String HEADER_RX_VERSION_NUMBER = "Romexis_Version_Number";
	public final static String HEADER_ENCRYPTION_LEVEL = "Case_Handling_Number";
	public final static String HEADER_IS_MOBILE_CLIENT = "Is_Mobile_Client";
	public final static String HEADER_CONN_TEST_RESULT = "Conn_Test_Result";
	public final static String HEADER_UNIQUE_LICENSE_ID = "Unique_License_Id";
	public final static String HEADER_ORDER_NUMBER = "Order_Number";
	public final static String HEADER_EXPIRE_DATE = "Expire_Date";
	public final static String HEADER_SYSTEM_INFO_CHECKSUM = "System_Info_Checksum";
	public final static String HEADER_REG_FAIL_ERROR_CODE = "Reg_Fail_Error_Code";
	public final static String HEADER_CASE_LIST_TIMESTAMP = "Case_List_Timestamp";
	public final static String HEADER_USER_ID = "User_Id";
	public final static String HEADER_CONTACT_EMAIL = "Contact_Email";
	public final static String HEADER_COMPANY = "Company";
	public final static String HEADER_CITY = "City";
	public final static String HEADER_FIRST_NAME = "First_Name";
	public final static String HEADER_LAST_NAME = "Last_Name";
	public final static String HEADER_STATUS = "Status";
	public final static String HEADER_ACCEPT_REVERSED = "Accept_Reversed";
	public final static String HEADER_SHOW_IN_SEARCHES = "Show_In_Searches";
	public final static String HEADER_REVERSE_CHARGED = "Reverse_Charged";
	public final static String HEADER_PROMOTION_ID = "Promotion_Id";
	public final static String HEADER_ORDER_YEARS = "Order_Years";
	public final static String HEADER_COUNTRY = "Country";
	public final static String HEADER_COUPON_CODE = "Coupon_Code";
	public final static String HEADER_FECODE = "Fecode";
	public final static String HEADER_RX_OS = "Romexis_Run_Os";
	public final static String HEADER_PUBLIC_KEY_EXIST = "Pub_Key_Exist";
	public final static String HEADER_CLIENT_TYPE = "Client_Type";
	public final static String HEADER_CLIENT_VER = "Client_Ver";
	public final static String HEADER_LICENSE_ID = "License_Id";
	public final static String HEADER_LIC_LIMITED_EXPORT = "License_Limited_Export";
	public final static String HEADER_LEAVE_CONN_IDLE = "Leave_Conn_Idle";
	public final static String HEADER_CASELIST_UPDATE_DELAY = "Caselist_Update_Delay";
	public final static String HEADER_CASE_TIMESTAMP = "Case_Timestamp";
	public final static String HEADER_BEGIN_OPERATION = "Begin_Operation";
	public final static String HEADER_DONE_OPERATION = "Done_Operation";
	public final static String HEADER_LIC_BINDINGS_LEFT = "Lic_Bindings_Left";
	public final static String HEADER_OPERATION_SUCCESSFUL = "Operation_Successful";
	public final static String HEADER_GET_CHANGED_ONLY = "Get_Changed_Only";
	public final static String HEADER_RETRY_UPLOAD_DELAY = "Retry_Upload_Delay";
	public final static String HEADER_LIC_RD_TEST_LICENSE = "Lic_Rd_Test_Lic";
	public final static String HEADER_LIC_IN_USE = "Lic_In_Use";
	public final static String HEADER_ORDER_MONTHS = "Order_Months";
	public final static String HEADER_CREATOR_ID = "Creator_Id";
	public final static String HEADER_TIMEZONE_ID = "Timezone_Id";
	public final static String HEADER_SMILE_DESIGN = "Smile_Design";
	public final static String HEADER_PROCESSED_IMAGES = "Processed_Images";
	public final static String HEADER_ACTIVATION_DATE = "Activation_Date";
	public final static String HEADER_ACTIVATION_TIME = "Activation_Time";
	public final static String HEADER_LIC_IS_ACTIVATED = "Lic_Is_Activated";
	public final static String HEADER_CLIENT_LICENSE_MANAGER = "Cli_Lic_Man";
	public final static String HEADER_LIC_MANAGER_INSTANCE = "Lic_Manager_Instance";
	public final static String HEADER_PRIOR_CASE_ID = "Prior_Case_Id";
	public final static String HEADER_IS_MASTER_CASE = "Is_Master_Case";
	public final static String HEADER_IS_LAST_PART = "Is_Last_Part";
	public final static String HEADER_JAVA_VERSION = "Java_Version";
	public final static String HEADER_RX_OS_VER = "Romexis_Run_Os_Ver";
	public final static String HEADER_RX_SYS_ARCH = "System_Arch";
	public final static String HEADER_ERROR_CODE = "Error_Code";
	public final static String HEADER_ERROR_MESSAGE = "Error_Message";
	public final static String HEADER_PATIENT_UUID = "Pot_Uuid";
	public final static String HEADER_SESSION_ID = "Event_Id";
	public final static String HEADER_GRACE_PERIOD_LEN = "Grace_Period_Length";
	public final static String HEADER_ONLINE_LICENSE = "Online_License";
	public final static String HEADER_BW_COMPATIBLE_CASE = "Is_Bw_Compatible";
	public final static String HEADER_ACTIONS_ENABLED = "Actions_Enabled";
	public final static String HEADER_CAD_CAM = "Cad_Cam";
	public final static String HEADER_DATA_TYPE = "Data_Type";
	public final static String HEADER_SYSTEM_INFO_ARRAY = "System_Info_Array";
	public final static String HEADER_WORKSTATION_NAME = "Workstation_Name";
	public final static String HEADER_FORCE_UPDATE = "Force_Update";
	public final static String HEADER_LIC_IS_DISABLED = "Lic_Disabled";
	public final static String HEADER_TRY_UNBIND_CURRENT_LIC = "Try_Unbind_Lic";
	public final static String HEADER_IS_ANONYMIZED = "Is_Anonymized";
	public final static String HEADER_RX_LICENSE_VERSION = "Romexis_License_Version";
	public final static String HEADER_HALT_CONNECTIONS_DELAY = "Halt_Connections_Delay";


	// Basic constructor
	public HttpClientTools() {
	}
	
	// Constructors where HttpClient is created based on initialization parameters
	public HttpClientTools(String httpProtoCol, String hostName, int hostPort, String strProxyServer,
			int nProxyPort, String strUserName, String strPassWord, int requestRetries, String[] licenseIdentifiers) {
		// The same context is passed to every execute call, so auth state from the last exchange
		// can be read back from it in the 401/407 branches.
		m_localContext = new BasicHttpContext();
		m_cloudConnection = new CloudConnection(hostName, hostPort, strProxyServer, nProxyPort, licenseIdentifiers);
		m_cloudConnection.setUsername(strUserName);
		m_cloudConnection.setPassword(strPassWord);
		m_cloudConnection.setLicenseIdentifiers(licenseIdentifiers);
		// A negative requestRetries leaves the CloudConnection's own retry count, which later
		// feeds DefaultHttpRequestRetryHandler.
		if (requestRetries >= 0) {
			m_cloudConnection.setRequestRetries(requestRetries);
		}
		
		RxLogWriter.LOG.info("HttpClientTools using service: "+m_cloudConnection.getServiceString(), true);

		// Environment values must be in place before any request, because addCommonHeaders copies
		// them into every header set.
		setVersionAndOrIdentifiers();
		// connectionActive is still false here, so openConnection skips its probe and builds a
		// fresh client.
		m_cloudConnection.setHttpclient(openConnection());
	}

	// CloudConnection constructor where HttpClient has been already initialized
	public HttpClientTools(CloudConnection cloudConnection) {
		// The default constructor leaves this context and m_cloudConnection null, so the request
		// methods need one of the two other constructors.
		m_localContext = new BasicHttpContext();
		m_cloudConnection = cloudConnection;

		setVersionAndOrIdentifiers();
		
		// With no client yet, openConnection builds one; a supplied client is trusted as open and
		// will only be rebuilt after a retryable failure.
		if (m_cloudConnection.getHttpclient() == null) {
			RxLogWriter.LOG.info("Trying to open connection using service: "+m_cloudConnection.getServiceString(), true);
			m_cloudConnection.setHttpclient(openConnection());
		} else {
			// Assuming open connection
			connectionActive = true;
		}
	}

	/**
	 * Collects the product version and JVM/OS properties sent by addCommonHeaders; for major 4 and
	 * minor 6 the version number string becomes "4.6".
	 */
	private void setVersionAndOrIdentifiers() {

		// Get Romexis version info
		RomexisVersion version = new RomexisVersion();
		this.m_rx_version = version.toString();
		this.m_rx_version_number = version.getMajor() + "." + version.getMinor();
		
		// Get running operating system name
		String osName = System.getProperty("os.name");
		// Only the OS name is guarded; an empty or absent name keeps "unknown", otherwise it is
		// lowercased before sending.
		if (osName != null && !osName.isEmpty())
		{
			this.m_rx_running_os = osName.toLowerCase();
		}
		
		// Get running operating environment version
		m_java_version = System.getProperty("java.version");
		
		// Get system architecture name
		m_rx_sys_arch = System.getProperty("os.arch");

		// Get OS version
		m_rx_running_os_ver = System.getProperty("os.version");
	}


	/**
	 * Takes an absolute epoch-millisecond deadline; tryAndExecuteHttpCall and the probe in
	 * executeGetString answer with 9991 until it passes.
	 */
	public void setHaltConnectionsUntil(long haltUntil) {
		m_haltConnectionsUntil = haltUntil;
	}

	/**
	 * Probes an existing active client with GET /test and keeps it on 200; otherwise builds a new
	 * client for the CloudConnection host and proxy. Synchronized so concurrent retries do not
	 * build clients at the same time. The caller stores the result in the CloudConnection.
	 */
	public synchronized CloseableHttpClient openConnection() {
		CloseableHttpClient httpclient = m_cloudConnection.getHttpclient();
		
		// Starts as 404 so that skipping the probe (no client or inactive) falls into the rebuild
		// branch.
		int nRet = HttpStatus.SC_NOT_FOUND;

		if (httpclient != null && connectionActive) {
			// Test the previous connection with a test service that should respond ok if connection OK
			boolean nonRecursiveExecute = true;
			// Goes straight to execute rather than tryAndExecuteHttpCall, which itself calls
			// openConnection; an exception there yields a 503 and a halt yields 9991, both forcing
			// a rebuild.
			HttpResponse response = executeGetString("/test", nonRecursiveExecute);
			nRet = response.getStatusLine().getStatusCode();
		}
		
		if(nRet == HttpStatus.SC_OK) {
			connectionActive = true;
			RxLogWriter.LOG.debug("**Connection already open, no need to reestablish.");
		} else {
			// We need to create a new connection
			RxLogWriter.LOG.info("**Connection was not open, status code: " + nRet + ". Reestablishing connection...");
			
			connectionActive = false;
			try {
				// Must convert the host-port to HttpHost

				int hostPort = m_cloudConnection.getHostPort();
				String hostName = m_cloudConnection.getHostName();

				HttpHost targetHost = null;
				// Only ports 8443 and 443 select https; every other port, such as 8080, uses plain
				// http.
				if ( ((hostPort == 8443) || (hostPort == 443))) {
					targetHost = new HttpHost(hostName, hostPort, "https");
				} else {
					targetHost = new HttpHost(hostName, hostPort, "http");
				}

				// Cloud-related Autoconfiguration
				hostPort = targetHost.getPort();
				hostName = targetHost.getHostName();


				// Request config allows us to configure individual connections
				RequestConfig defaultRequestConfig = RequestConfig.custom()
						.setCookieSpec(CookieSpecs.DEFAULT)
						.setExpectContinueEnabled(true)
						.setTargetPreferredAuthSchemes(Arrays.asList(AuthSchemes.NTLM, AuthSchemes.DIGEST, AuthSchemes.BASIC))
						.setProxyPreferredAuthSchemes(Arrays.asList(AuthSchemes.BASIC))
						.setConnectTimeout(new Integer(60000))
						.setConnectionRequestTimeout(new Integer(60000))
						.build();

				// Authentication scope for user credentials
				AuthScope serverAuthScope  = new AuthScope(hostName, hostPort);
				// Credentials are scoped to the target host and port only; no credentials are
				// registered for the proxy scope.
				CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
				// Username and password are read now, so later changes in CloudConnection take
				// effect only when the client is rebuilt.
				credentialsProvider.setCredentials(
						serverAuthScope,
						new UsernamePasswordCredentials(m_cloudConnection.getUsername(),
								m_cloudConnection.getPassword())
						);
				
				// Create Registry of authscheme providers
				Registry<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create()
	                    .register(AuthSchemes.BASIC, new BasicSchemeFactory(Consts.UTF_8))
	                    .register(AuthSchemes.DIGEST, new DigestSchemeFactory(Consts.UTF_8))
	                    .register(AuthSchemes.NTLM, new NTLMSchemeFactory())
	                    .build();

				// Allows 40 parallel connections to the single cloud host out of 80 in total, so
				// concurrent downloads and uploads do not queue on the pool.
				HttpClientBuilder builder = HttpClientBuilder.create();
				builder.setMaxConnPerRoute(40); // The HttpClient default for max connections per host is 2
				builder.setMaxConnTotal(80); // Limit of all connections (of course this is custom)

				// Set default request config
				builder.setDefaultRequestConfig(defaultRequestConfig);
				// List of credential providers
				builder.setDefaultCredentialsProvider(credentialsProvider);
				// List of authentication schemes supported
				builder.setDefaultAuthSchemeRegistry(authSchemeRegistry);
				
				// Add retry handler (also retries requests that were already sent)
				builder.setRetryHandler(new DefaultHttpRequestRetryHandler(m_cloudConnection.getRequestRetries(), true));
				
				// Set length to keep connection alive (ms or -1)
				builder.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy() {
					// The parent returns -1 when the server sends no Keep-Alive timeout, and that
					// case is capped at 5000 ms here; a server value such as 30 seconds is used as
					// is.
					@Override
					public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
						long keepAlive = super.getKeepAliveDuration(response, context);

						if (keepAlive == -1) {
							// Keep connection alive 5 seconds if a keep-alive value
							// has not be explicitly set by the server
							keepAlive = 5000;
						}
						
						return keepAlive;
					}
				});


				// Check for proxy settings
				String proxyName = m_cloudConnection.getProxyAddress();
				// A proxy is used only when both the address is non-empty and the port is
				// positive; otherwise requests go direct.
				int proxyPort = m_cloudConnection.getProxyPort();
				if ( (proxyName != null && !proxyName.isEmpty()) 
						&&  (proxyPort > 0) ) {
					HttpHost proxy = new HttpHost(proxyName, proxyPort);
					builder.setProxy(proxy);
				}

				httpclient = builder.build();

				// Reached only after a successful build; if anything above throws,
				// connectionActive stays false.
				connectionActive = true;
			} catch (Exception ex) {
				// On failure the previous client (possibly null) is returned and connectionActive
				// stays false, so the next tryAndExecuteHttpCall tries to build again.
				RxLogWriter.LOG.debug("(HttpClient:Constructor()) Exception when setting credentials");
			}	
		}

		return httpclient;
	}

	/**
	 * After this, connectionActive is false, so the next request rebuilds the client before its
	 * first try.
	 */
	public synchronized void closeConnection() {
		m_cloudConnection.closeConnection();
		connectionActive = false;
	}


	/**
	 * Public entry always goes through the retry loop; only openConnection's probe uses the direct
	 * path.
	 */
	public HttpResponse executeGetString(String serviceName, Header... requestHeaders) {
		return executeGetString(serviceName, false, requestHeaders);
	}

	/**
	 * Returns status and headers only: the finally block consumes the body, so the server's answer
	 * must be read from headers.
	 */
	private HttpResponse executeGetString(String serviceName, boolean nonRecursiveExecute, Header... requestHeaders) {
		HttpResponse response = null;
		String actionPath = serviceName;
		// serviceName is appended directly to the service string, so it must begin with the
		// separator the base URL expects, as "/test" does.
		HttpGet httpGet = new HttpGet(m_cloudConnection.getServiceString() + actionPath);

		for (Header header : requestHeaders) {
			httpGet.addHeader(header);
		}
		// Caller headers are added first, then the common ones; addHeader appends, so a name
		// present in both is sent twice.
		httpGet = (HttpGet) addCommonHeaders(httpGet);

		try {
			if (nonRecursiveExecute) {
				if (isHaltConnectionsRequested()) {
					// Integer division truncates; with a deadline 90,500 ms ahead the message says
					// 90.
					long secondsToGo = (m_haltConnectionsUntil - System.currentTimeMillis()) / 1000;
					String errorMsg = "Cloud connectivity in hold due to maintenance. Will retry in " + secondsToGo;
					String fullErrorMsg = GENERAL_CONN_ERROR_MESSAGE + errorMsg;
					// Returning from inside try still runs the finally, which sees response as
					// null and consumes nothing.
					return new BasicHttpResponse(httpGet.getProtocolVersion(), SERVER_REQUESTED_CONNECTION_HALT, fullErrorMsg);
				} else {
					response = m_cloudConnection.getHttpclient().execute(httpGet, m_localContext);
				}
			} else {
				response = tryAndExecuteHttpCall(httpGet);
			}
		} catch (NoRouteToHostException nrthe) {
			RxLogWriter.LOG.debug("Response failed (nrthe). Proxy or Cloud server address or port wrong? " + nrthe.getMessage());
			if(response == null)
				response = new BasicHttpResponse(httpGet.getProtocolVersion(), 503, GENERAL_CONN_ERROR_MESSAGE);
		}
		catch (UnknownHostException uhe) {
			RxLogWriter.LOG.debug("Response failed (uhe). Proxy or Cloud server address or port wrong? " + uhe.getMessage());
			if(response == null)
				response = new BasicHttpResponse(httpGet.getProtocolVersion(), 503, GENERAL_CONN_ERROR_MESSAGE);
		}
		catch (HttpHostConnectException hhce) {
			RxLogWriter.LOG.debug("Response failed (hhce). Proxy or Cloud server address or port wrong? " + hhce.getMessage());
			if(response == null)
				response = new BasicHttpResponse(httpGet.getProtocolVersion(), 503, GENERAL_CONN_ERROR_MESSAGE);
		}
		catch (Exception ex) {
			RxLogWriter.LOG.debug("Response failed. Proxy or Cloud server address or port wrong? ");
			RxLogWriter.LOG.error(ex);
			if(response == null)
				response = new BasicHttpResponse(httpGet.getProtocolVersion(), 503, GENERAL_CONN_ERROR_MESSAGE);
		}
		finally {
			// Consuming the entity returns the connection to the pool; skipping it would hold one
			// of the 40 per-route connections.
			if (response != null) {
				HttpEntity entity = response.getEntity();
				try { if (entity != null) EntityUtils.consume(entity); } catch (Exception ioe) { RxLogWriter.LOG.catching(ioe); }
			}
		}

		return response;
	}

	/**
	 * True only while a positive deadline is still ahead of the current clock; a deadline equal to
	 * now already counts as passed.
	 */
	protected boolean isHaltConnectionsRequested() {
		if (m_haltConnectionsUntil > 0) {
			long currentTime = System.currentTimeMillis();
			if (m_haltConnectionsUntil > currentTime) {
				// There is still time for the halt...
				return true;
			}
		}

		return false;
	}

	/**
	 * Builds the GET from the service string plus serviceName and blocks until the file is saved;
	 * see executeGetFile.
	 */
	public HttpResponse executeGetFileFromService(String serviceName, String saveFileName, ITransferInfo trInfo, Header... requestHeaders) {
		HttpResponse response = null;
		String actionPath = serviceName;
		String serviceString = m_cloudConnection.getServiceString() + actionPath;
		RxLogWriter.LOG.debug("'executeGetFileFromService', serviceString: "+serviceString);
		HttpGet httpGet = new HttpGet(serviceString);

		response = executeGetFile(httpGet, saveFileName, trInfo, requestHeaders);
		return response;
	}
	
	/**
	 * Same as executeGetFileFromService but with an absolute URL, for example a temporary or CDN
	 * address returned by the server; common headers are still added.
	 */
	public HttpResponse executeGetFileFromUrl(String url, String saveFileName, ITransferInfo trInfo, Header... requestHeaders) {
		HttpResponse response = null;
		RxLogWriter.LOG.debug("'executeGetFileFromUrl', url: "+url);
		HttpGet httpGet = new HttpGet(url);

		response = executeGetFile(httpGet, saveFileName, trInfo, requestHeaders);
		return response;
	}
	
	/**
	 * Runs the transfer on a FileDownloader thread and joins it, so the caller blocks while other
	 * threads can find the downloader by name and attach a listener.
	 */
	private HttpResponse executeGetFile(HttpGet httpGet, String saveFileName, ITransferInfo trInfo, Header[] requestHeaders) {

		// The map key is the bare file name, so two downloads to the same name in different
		// folders share one entry and the later one replaces the first.
		File saveFile = new File(saveFileName);
		FileDownloader downloader = null;


		try {
			downloader = new FileDownloader(httpGet, saveFile, trInfo, requestHeaders);
			// Put downloader to map
			fileDownloaderMap.put(saveFile.getName(), downloader);
			// The entry is stored before start so hookDownloadListener can find it as soon as the
			// transfer begins.
			downloader.start();
			// Wait for downloader to finish
			downloader.join();
		} catch (InterruptedException e) {
			RxLogWriter.LOG.catching(e);
		} finally {
			// If the wait is interrupted, the entry is removed and whatever response the thread
			// has set so far, possibly null, is returned while the thread may keep running.
			if (fileDownloaderMap.containsKey(saveFile.getName())) {
				fileDownloaderMap.remove(saveFile.getName());
			}
		}

		HttpResponse response = null;

		// downloader is null only if its constructor threw; a completed join makes the thread's
		// response field visible here.
		if (downloader != null) {
			response = downloader.getResponse(); 
		}

		return response;
	}
	
	/**
	 * Returns true only if a download with this bare file name is registered and trInfo is
	 * non-null; the listener then gets progress from the next notification on.
	 */
	public boolean hookDownloadListener(String filename, ITransferInfo trInfo) {
		RxLogWriter.LOG.debug("Trying to hook download: " +filename);
		if (fileDownloaderMap != null && fileDownloaderMap.containsKey(filename)) {
			RxLogWriter.LOG.debug("found dl entity..."+filename);
			FileDownloader downloader = fileDownloaderMap.get(filename);
			if (downloader != null && trInfo != null) {
				// Add download listener
				downloader.setTransferListener(trInfo);
				RxLogWriter.LOG.debug("added dl listener..."+filename);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Download worker whose run adds headers, executes through the retry loop, screens auth
	 * failures and copies the body to saveFile; its result is read through getResponse after join.
	 */
	class FileDownloader extends Thread {
		HttpGet httpGet;
		File saveFile;
		ITransferInfo trInfo;
		Header[] requestHeaders;
		/**
		 * Either the server response, whose status may be rewritten to 204, or a synthetic
		 * response for connection, auth or stream failures.
		 */
		HttpResponse response;

		public FileDownloader(HttpGet httpGet, File saveFile, ITransferInfo trInfo, Header... requestHeaders) {
			this.httpGet = httpGet;
			this.saveFile = saveFile;
			this.trInfo = trInfo;
			this.requestHeaders = requestHeaders;
		}
		
		public HttpResponse getResponse() {
			return response; 
		}
		
		/**
		 * Called from other threads through hookDownloadListener while run is copying; run also
		 * clears trInfo when a notification fails.
		 */
		public void setTransferListener(ITransferInfo trInfo) {
			this.trInfo = trInfo;
		}

		@Override
		public void run() {
			// Assume OK status
			int nRetCode = E_HTTPCLIENT_OK;

			// Headers are added inside the thread, so the request object must not be shared with
			// another concurrent call.
			for (Header header : requestHeaders) {
				httpGet.addHeader(header);
			}

			httpGet = (HttpGet) addCommonHeaders(httpGet);

			try {
				// tryAndExecuteHttpCall returns a response in every non-throwing path, so the
				// fallback below only covers exceptions.
				response = tryAndExecuteHttpCall(httpGet);
			} catch (Exception ex) {
				RxLogWriter.LOG.debug("Response failed. Is the 'Cloud server'on and running?");
				RxLogWriter.LOG.error(ex);
				if(response == null)
					response = new BasicHttpResponse(httpGet.getProtocolVersion(), 503, GENERAL_CONN_ERROR_MESSAGE);
			}
			int sc = response.getStatusLine().getStatusCode();
			AuthState authState = null;
			//are there error status
			if ((sc != HttpStatus.SC_OK) && (sc != HttpStatus.SC_PARTIAL_CONTENT)) {
				if (sc == (HttpStatus.SC_UNAUTHORIZED)) {
					//get scope now
					authState = (AuthState) m_localContext.getAttribute(ClientContext.TARGET_AUTH_STATE);
					RxLogWriter.LOG.debug("UNAUTHORIZED");
					nRetCode = HttpStatus.SC_UNAUTHORIZED;
				}

				// For a 401 this else branch also runs and reassigns nRetCode to sc, which is
				// again 401.
				if (sc == (HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED)) {
					authState = (AuthState) m_localContext.getAttribute(ClientContext.PROXY_AUTH_STATE);
					RxLogWriter.LOG.debug("PROXY AUTHENTICATION REQUIRED");
					nRetCode = HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED;
				}
				else
				{
					//it is other error, just send it on!
					nRetCode = sc;
				}
			} else {
				nRetCode =  HttpStatus.SC_OK;
			}
			// Handle authentication problems
			HttpEntity entity = null;
			// The synthetic response replaces the real one only when the context holds an auth
			// state for 401 or 407; any other status still falls through to the copy below,
			// writing the error body to saveFile while the response keeps the server status.
			if (authState != null) {
				//we have authentication issue
				entity = response.getEntity();
				try {
					EntityUtils.consume(entity);
				} catch(IOException e) {
				}

				// Status keeps the 401 or 407 code, with the general connection message as reason
				// phrase.
				response = new BasicHttpResponse(httpGet.getProtocolVersion(), nRetCode, GENERAL_CONN_ERROR_MESSAGE);

				return;
			}
			
			entity = response.getEntity();
			if (entity != null)
			{
				FileOutputStream flostr = null;
				InputStream instream = null;
				long length = 0;
				long nReadBytes = 0;
				
				try {		
					RxLogWriter.LOG.debug("entity, getContentType(): "+entity.getContentType());

					// HttpEntity returns a negative length when the server sends none, so the log
					// can show "read / -1".
					length = entity.getContentLength(); //byte count

					instream = entity.getContent();

					//we had some data? open outputstream				
					final int chunkSize = 2048;
					byte[] tmp = new byte[chunkSize];
					flostr = new FileOutputStream(saveFile);
					int nCount = 0;

					int bytesRead;
					// Ends at end of stream (-1); a zero-byte read just continues.
					while ((bytesRead = instream.read(tmp)) > -1) {
						nReadBytes += bytesRead;
						nCount++;
						
						if (trInfo != null) {
						// Only notify every 150 chunks
							if(nCount % 150 == 0) {
								try {
									trInfo.downloaded(nReadBytes);
								}
								// Connector may be inactive
								catch (ConnectException ce) {
									RxLogWriter.LOG.debug("Cannot update download state to client (ce): "+ce.getMessage());
									// A failing listener is dropped for the rest of the download
									// so the copy itself keeps going.
									trInfo = null;
								}
								catch (Exception e) {
									RxLogWriter.LOG.debug("Cannot update download state to client (e): "+e.getMessage());
									trInfo = null;
								}
							}
						}
						// Writes only bytesRead bytes, since the last read usually fills the
						// buffer partially.
						flostr.write(tmp, 0, bytesRead);
					}
					
					flostr.flush();
					// An empty body is reported as 204 even if the server sent 200. Stream errors
					// below are logged and reported as E_HTTPCLIENT_STREAM.
					if (nReadBytes == 0) {
						// The real status line is kept but its code is overwritten, so callers can
						// tell an empty file from one with content.
						response.setStatusCode(HttpStatus.SC_NO_CONTENT);
					} else {
						RxLogWriter.LOG.debug("Total bytes read: "+nReadBytes +" / "+ length);
					}
					RxLogWriter.LOG.debug("Done reading bytes");
				} catch (Exception ex) {
					RxLogWriter.LOG.debug("File or InputStream or FileOutputStream error");
					RxLogWriter.LOG.error(ex);
					// The partly written file is left on disk; only the response tells the caller
					// that the copy failed.
					response = new BasicHttpResponse(httpGet.getProtocolVersion(), E_HTTPCLIENT_STREAM, "File or InputStream or FileOutputStream error");
				} finally {
					try
					{
						if (instream != null)
						{
							instream.close();
						}
						if (flostr != null)
						{
							flostr.close();
						}
					} catch (Exception exfl) {
						RxLogWriter.LOG.error(exfl);
					}
				}
			} else {
				// A response without an entity is reported as 204 even after a 401 or 407 that had
				// no stored auth state.
				response.setStatusCode(HttpStatus.SC_NO_CONTENT);
			}
		}
	}


	/**
	 * Unlike the other methods, the response body is handed back unread so the caller can stream
	 * it; the connection returns to the pool only once the caller consumes or closes that content.
	 */
	public HttpResponse executeGetFileAsStream(String serviceName, ICloudProgressCounter listener, Header... requestHeaders) {
		HttpResponse response = null;
		int nRetCode = E_HTTPCLIENT_OK;
		String actionPath = serviceName;
		String serviceString = m_cloudConnection.getServiceString() + actionPath;
		
		RxLogWriter.LOG.debug("'executeGetFileAsStream', serviceString: "+serviceString);
		HttpGet httpGet = new HttpGet(serviceString);

		for (Header header : requestHeaders) {
			httpGet.addHeader(header);
		}

		httpGet = (HttpGet) addCommonHeaders(httpGet);

		try {
			response = tryAndExecuteHttpCall(httpGet);
		} catch (Exception ex) {
			RxLogWriter.LOG.debug("Response failed. Is the 'Cloud server'on and running?");
			RxLogWriter.LOG.error(ex);
			if(response == null)
				response = new BasicHttpResponse(httpGet.getProtocolVersion(), 503, GENERAL_CONN_ERROR_MESSAGE);
		}			
		int sc = response.getStatusLine().getStatusCode();
		AuthState authState = null;
		//are there error status
		if ((sc != HttpStatus.SC_OK) && (sc != HttpStatus.SC_PARTIAL_CONTENT)) {
			if (sc == (HttpStatus.SC_UNAUTHORIZED)) {
				//get scope now
				authState = (AuthState) m_localContext.getAttribute(ClientContext.TARGET_AUTH_STATE);
				RxLogWriter.LOG.debug("UNAUTHORIZED");
				nRetCode = HttpStatus.SC_UNAUTHORIZED;
			}

			if (sc == (HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED)) {
				authState = (AuthState) m_localContext.getAttribute(ClientContext.PROXY_AUTH_STATE);
				RxLogWriter.LOG.debug("PROXY AUTHENTICATION REQUIRED");
				nRetCode = HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED;
			}
			else
			{
				//it is other error, just send it on!
				nRetCode = sc;
			}
		} else {
			nRetCode =  HttpStatus.SC_OK;
		}
		// Handle authentication problems
		HttpEntity entity = null;
		if (authState != null) {
			//we have authentication issue
			entity = response.getEntity();
			try { if (entity != null) EntityUtils.consume(entity); } catch (IOException ex5) { RxLogWriter.LOG.error(ex5); }
			// The original response is discarded after its body is consumed, so the caller gets
			// only the 401 or 407 code and the general message.
			return new BasicHttpResponse(httpGet.getProtocolVersion(), nRetCode, GENERAL_CONN_ERROR_MESSAGE);
		}

		return response;
	}

	/**
	 * Sends strSend as the request body and returns status and headers only; the body of the
	 * answer is consumed before returning.
	 */
	public HttpResponse executePostString(String serviceName, String strSend, Header... requestHeaders) {
		HttpResponse response = null;

		String actionPath = serviceName;
		HttpPost httppost = new HttpPost(m_cloudConnection.getServiceString() + actionPath);

		for (Header header : requestHeaders) {
			httppost.addHeader(header);
		}

		httppost = (HttpPost) addCommonHeaders(httppost);

		// A failure to build the entity, such as a null strSend, returns a synthetic 204 without
		// sending anything.
		try{
			// Request parameters and other properties.
			httppost.setEntity(new StringEntity(strSend));
		} catch (Exception ex) {
			// Log exception
			RxLogWriter.LOG.debug("Could not set String entity");
			// return 204
			return new BasicHttpResponse(httppost.getProtocolVersion(), 204, "Could not set String entity.");
		}

		try {
			response = tryAndExecuteHttpCall(httppost);
		} catch (Exception ex) {
			RxLogWriter.LOG.debug("Response failed. Is the 'Cloud server'on and running?");
			RxLogWriter.LOG.error(ex);
			if(response == null)
				response = new BasicHttpResponse(httppost.getProtocolVersion(), 503, GENERAL_CONN_ERROR_MESSAGE);
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				try { if (entity != null) EntityUtils.consume(entity); } catch (IOException ioe) { RxLogWriter.LOG.catching(ioe); }
			}
		}

		return response;
	}


	/**
	 * Like executePostString but with no body, so all parameters travel in the request headers.
	 */
	public HttpResponse executePostCommand(String serviceName, Header... requestHeaders) {
		HttpResponse response = null;

		String actionPath = serviceName;
		HttpPost httppost = new HttpPost(m_cloudConnection.getServiceString() + actionPath);

		for (Header header : requestHeaders) {
			httppost.addHeader(header);
		}

		httppost = (HttpPost) addCommonHeaders(httppost);

		try {
			response = tryAndExecuteHttpCall(httppost);
		} catch (Exception ex) {
			RxLogWriter.LOG.debug("Response failed. Is the 'Cloud server'on and running?");
			RxLogWriter.LOG.error(ex);
			if(response == null)
				response = new BasicHttpResponse(httppost.getProtocolVersion(), 503, GENERAL_CONN_ERROR_MESSAGE);
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				try { if (entity != null) EntityUtils.consume(entity); } catch (IOException ioe) { RxLogWriter.LOG.catching(ioe); }
			}
		}

		return response;
	}

	/**
	 * Returns true only when createEntity has registered an entity for this bare file name and
	 * trInfo is non-null; the entity reports to the new listener from its next notification.
	 */
	public boolean hookUploadListener(String filename, ITransferInfo trInfo) {
		RxLogWriter.LOG.debug("Trying to hook upload: " +filename);
		if (uploadEntityMap != null && uploadEntityMap.containsKey(filename)) {
			RxLogWriter.LOG.debug("found ul entity..."+filename);
			IOStreamEntityWithProgMonitor ulEntity = uploadEntityMap.get(filename);
			if (ulEntity != null && trInfo != null) {
				// Add upload listener
				ulEntity.setListener(trInfo);
				RxLogWriter.LOG.debug("added ul listener..."+filename);
				return true;
			}
		}
		return false;
	}

	/**
	 * Must run before executePostFileStream with the same file name, so the prepared entity (with
	 * offset, hash and size) can be found and listeners hooked meanwhile. Throws
	 * IllegalArgumentException if the file does not exist.
	 */
	public void createEntity(File file, long bytesOffset, ITransferInfo trInfo, String fileMd5Hash, long fileSize) {
		// Prepare the upload entity in advance so that it can be picked up by executePostFileStream
        IOStreamEntityWithProgMonitor entity = new IOStreamEntityWithProgMonitor(file, bytesOffset, "binary/octed-stream", trInfo, true, fileMd5Hash, fileSize);
		// A second call for the same name replaces the earlier entity, whose opened input stream
		// is then no longer referenced here.
		uploadEntityMap.put(file.getName(), entity);
		RxLogWriter.LOG.debug("Added file to uploadEntityMap: " +file.getName());
	}
	
	/**
	 * Posts the entity prepared by createEntity for this file's name; the map entry is removed in
	 * every outcome, so each prepared entity serves a single call.
	 */
	public HttpResponse executePostFileStream(String serviceName, File file, Header... requestHeaders) {
		int nRetCode = E_HTTPCLIENT_OK;
		HttpResponse response = null;
		String actionPath = serviceName;
		String serviceString = m_cloudConnection.getServiceString() + actionPath;
		
		RxLogWriter.LOG.debug("'executePostFileStream', serviceString: "+serviceString);
		HttpPost httppost = new HttpPost(serviceString);
		
        // Send as object with progress bar info!
        IOStreamEntityWithProgMonitor entity = null;
        try {
        	// We (hope to) have the entity upload available in main service
    		entity = uploadEntityMap.get(file.getName());
    		
    		if (entity != null) {
    			RxLogWriter.LOG.debug("Found entity from uploadEntityMap: " +file.getName());
    		} else {
    			RxLogWriter.LOG.debug("Did NOT find entity from uploadEntityMap: " +file.getName());
    		}
        	
        	for (Header header : requestHeaders) {
    			httppost.addHeader(header);
    		}
        	
    		httppost = (HttpPost) addCommonHeaders(httppost);
        	
            // With no prepared entity, setEntity(null) sends the POST without a body.
            httppost.setEntity(entity);
    		RxLogWriter.LOG.debug("HttpClientTools.executePostFileStream(), executing http post!");
    		response = tryAndExecuteHttpCall(httppost);
        } catch (Exception ex) {
        	RxLogWriter.LOG.debug("Response failed. Is the 'Cloud server'on and running?");
        	RxLogWriter.LOG.error(ex);
			if(response == null)
				response = new BasicHttpResponse(httppost.getProtocolVersion(), 503, GENERAL_CONN_ERROR_MESSAGE);
			// Returning here still runs the finally, so the upload entry is removed on failure
			// too.
			return response;
        } finally {
        	if (response != null) {
        		HttpEntity responseEntity = response.getEntity();
        		// The response body is consumed only when a prepared entity was found; otherwise
        		// it stays unread.
        		try { if (entity != null) EntityUtils.consume(responseEntity); } catch (IOException ioe) { RxLogWriter.LOG.catching(ioe); }
        	}
    		if (uploadEntityMap.containsKey(file.getName())) {
    			uploadEntityMap.remove(file.getName());
    		}
        }
		
		return response;
	}
	
	/**
	 * Posts the raw bytes as the body; a null or empty array is answered locally with 422 and
	 * nothing is sent.
	 */
	public HttpResponse executePostByteArray(String serviceName, byte[] byteArray, Header... requestHeaders) {
		HttpResponse response = null;
		String actionPath = serviceName;
		HttpPost httppost = new HttpPost(m_cloudConnection.getServiceString() + actionPath);

		for (Header header : requestHeaders) {
			httppost.addHeader(header);
		}

		httppost = (HttpPost) addCommonHeaders(httppost);

		if ((byteArray == null)||(byteArray.length==0))
		{
			RxLogWriter.LOG.debug("HttpClientTools::executePostByteArray: Bytearray is empty or null");
			// Headers were already built, so this only uses the request's protocol version for the
			// synthetic response.
			return new BasicHttpResponse(httppost.getProtocolVersion(), 422, "Bytearray is empty or null");
		}
		
		ByteArrayEntity entity = new ByteArrayEntity(byteArray);
		httppost.setEntity(entity);

		try {
			response = tryAndExecuteHttpCall(httppost);
		} catch (Exception ex) {
			RxLogWriter.LOG.debug("Response failed. Is the 'Cloud server'on and running?");
			RxLogWriter.LOG.error(ex);
			if(response == null)
				response = new BasicHttpResponse(httppost.getProtocolVersion(), 503, GENERAL_CONN_ERROR_MESSAGE);
		} finally {
			if (response != null) {
				HttpEntity responseEntity = response.getEntity();
				try { if (entity != null) EntityUtils.consume(responseEntity); } catch (IOException ioe) { RxLogWriter.LOG.catching(ioe); }
			}
		}

		return response;
	}

	/**
	 * Posts the whole file at fileName as the body; an absent file gives a local 422 with the path
	 * in the reason phrase.
	 */
	public HttpResponse executePostXMLFile(String serviceName, String fileName, Header... requestHeaders) {
		HttpResponse response = null;
		String actionPath = serviceName;
		HttpPost httppost = new HttpPost(m_cloudConnection.getServiceString() + actionPath);

		for (Header header : requestHeaders) {
			httppost.addHeader(header);
		}

		httppost = (HttpPost) addCommonHeaders(httppost);
		
		File file = new File(fileName);
		
		// new File never returns null, so only the existence test decides this branch.
		if ( (file == null) || (file.exists() == false) ) {
		      RxLogWriter.LOG.debug( "Can not find file: " + fileName);
		      return new BasicHttpResponse(httppost.getProtocolVersion(), 422, "Can not find file: " + fileName);
		}

		// FileEntity reads the file when the request is written, so it must still exist when
		// tryAndExecuteHttpCall runs.
		FileEntity entity = new FileEntity(file, "binary/octed-stream");

		httppost.setEntity(entity);

		try {
			response = tryAndExecuteHttpCall(httppost);
		} catch (Exception ex) {
			RxLogWriter.LOG.debug("Response failed. Is the 'Cloud server'on and running?");
			RxLogWriter.LOG.error(ex);
			if(response == null)
				response = new BasicHttpResponse(httppost.getProtocolVersion(), 503, GENERAL_CONN_ERROR_MESSAGE);
		} finally {
			if (response != null) {
				HttpEntity responseEntity = response.getEntity();
				try { if (entity != null) EntityUtils.consume(responseEntity); } catch (IOException ioe) { RxLogWriter.LOG.catching(ioe); }
			}
		}
		
		return response;
	}

	/**
	 * Only 200 counts as success here, not 206. A stream failure returns E_HTTPCLIENT_STREAM (9992)
	 * instead of the server status.
	 */
	@Deprecated
	public HttpResponse executeGetXMLFile(String serviceName, String saveFileName, Header... requestHeaders) {
		HttpResponse response = null;
		HttpEntity entity = null;
		FileOutputStream flostr = null;
		InputStream instream = null;
		long nReadBytes = 0;
		String actionPath = serviceName;
		HttpGet httpget = new HttpGet(m_cloudConnection.getServiceString() + actionPath);

		for (Header header : requestHeaders) {
			httpget.addHeader(header);
		}

		httpget = (HttpGet) addCommonHeaders(httpget);

		try {
			// Unlike the other methods, an exception here returns 503 with its own message,
			// without the general prefix.
			response = tryAndExecuteHttpCall(httpget);
		} catch (Exception ex) {
			RxLogWriter.LOG.debug("Response failed. Is the 'Cloud server'on and running?");
			RxLogWriter.LOG.error(ex);
			return new BasicHttpResponse(httpget.getProtocolVersion(), 503, "Connection to cloud failed");
		}
		// Only 200 is success here; any other status without stored auth state is still written to
		// the file below.
		int sc = response.getStatusLine().getStatusCode();
		AuthState authState = null;
		int nRetCode = E_HTTPCLIENT_OK;
		//are there error status
		if (sc != HttpStatus.SC_OK) {
			if (sc == (HttpStatus.SC_UNAUTHORIZED)) {
				//get scope now
				authState = (AuthState) m_localContext.getAttribute(ClientContext.TARGET_AUTH_STATE);
				RxLogWriter.LOG.debug("UNAUTHORIZED");
				nRetCode = HttpStatus.SC_UNAUTHORIZED;
			}

			if (sc == (HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED)) {
				authState = (AuthState) m_localContext.getAttribute(ClientContext.PROXY_AUTH_STATE);
				RxLogWriter.LOG.debug("PROXY AUTHENTICATION REQUIRED");
				nRetCode = HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED;
			}
			else
			{
				//it is other error, just send it on!
				nRetCode = sc;
			}
		} else {
			nRetCode =  HttpStatus.SC_OK;
		}
		// Handle authentication problems
		entity = null;
		// Auth failures get a fixed explanation instead of the general connection message.
		if (authState != null) {
			//we have authentication issue
			entity = response.getEntity();
			try { EntityUtils.consume(entity); } catch(IOException e) {}

			return new BasicHttpResponse(httpget.getProtocolVersion(), nRetCode, "Response entity was not available due to authentication state problem.");
		}

		entity = response.getEntity();
		if (entity != null)
		{
			try {
				//we had some data? open outputstream
				instream = entity.getContent();
				entity.getContentLength(); //byte count

				int chunkSize = 2048;
				byte[] tmp = new byte[chunkSize];
				flostr = new FileOutputStream(new File(saveFileName));
				int nCount = 0;

				int bytesRead;
				// The 2048-byte buffer is copied to saveFileName; nCount is counted but drives
				// nothing here.
				while ((bytesRead = instream.read(tmp)) != -1) {
					nReadBytes += bytesRead;
					nCount++;
					flostr.write(tmp, 0, bytesRead);
				}
				flostr.flush();
				flostr.close();
				instream.close();

				// An empty body keeps the server status line but reports 204.
				if (nReadBytes == 0) {
					response.setStatusCode(HttpStatus.SC_NO_CONTENT);
				}		  
			} catch (Exception ex) {
				RxLogWriter.LOG.debug("File or InputStream or FileOutputStream error");
				// FORCE CLOSE OUTPUT AND INPUT STREAMS
				try {
					if (flostr != null) {
						flostr.close();
					}

					if (instream != null) {
						instream.close();
					}

				} catch (Exception exfl) {
					RxLogWriter.LOG.error(exfl);
				}
				// On a stream error any partly written file stays on disk and the caller gets
				// 9992.
				return new BasicHttpResponse(httpget.getProtocolVersion(), E_HTTPCLIENT_STREAM, "File or InputStream or FileOutputStream error");
			} 
		} else {
			// No entity at all is also reported as 204.
			response.setStatusCode(HttpStatus.SC_NO_CONTENT);
		}
		
		return response;
	}

	/**
	 * Executes the request with up to four tries. Retryable results are 408, 502, 503, 404, 504,
	 * 422 and exceptions (mapped to 9990); anything else returns at once. Try 0 runs directly, try
	 * 1 rebuilds the client, and tries 2 and 3 sleep 1 s, or rebuild instead if the last result
	 * was 9990. Example: four 503s give a synthetic 503 with the general message; three exceptions
	 * then a 200 return the 200. Every try also runs HttpClient's own retry handler.
	 */
	private HttpResponse tryAndExecuteHttpCall(HttpRequestBase httpRequest) throws ClientProtocolException, IOException {
		HttpResponse response = null;
		int attempt = 0;

		// Set initial state
		int responseStatus = -1;

		String errorMsg = null;
		HttpEntity entity;

		// Open connection if not already open
		if (connectionActive == false) {
			m_cloudConnection.setHttpclient(openConnection());
		}

		do {

			// Rebuilding on 9990 covers a client shut down under us; openConnection probes the old
			// client first and keeps it if /test answers 200.
			if (attempt == 1 || responseStatus == LOCAL_CONNECTION_MISHANDLING) {
				// Reopen connection in case it was closed or broken by a previous call
				m_cloudConnection.setHttpclient(openConnection());
			} else if (attempt > 1) {
				try {
					RxLogWriter.LOG.debug("Http request "+ httpRequest.getURI() + " failed (responseStatus:"+responseStatus +"), trying again. Attempt "+attempt);
					Thread.sleep(HTTP_REQUEST_RETRY_DELAY);
				} catch (InterruptedException e) {
					RxLogWriter.LOG.catching(e);
				}
			}

			try {
				// Before initiating the request, check if we have possible "halt" request from server side
				if (isHaltConnectionsRequested()) {
					long secondsToGo = (m_haltConnectionsUntil - System.currentTimeMillis()) / 1000;
					errorMsg = "Cloud connectivity in hold due to maintenance. Will retry in " + secondsToGo;
					String fullErrorMsg = GENERAL_CONN_ERROR_MESSAGE + errorMsg;
					return new BasicHttpResponse(httpRequest.getProtocolVersion(), SERVER_REQUESTED_CONNECTION_HALT, fullErrorMsg);
				}
				
				// The client is read afresh each time because openConnection may have replaced it.
				response = m_cloudConnection.getHttpclient().execute(httpRequest, m_localContext);

				responseStatus = response.getStatusLine().getStatusCode();

				// The same status list appears in the loop condition; both must change together or
				// a status could be retried without its body being released.
				if (
						responseStatus == HttpStatus.SC_REQUEST_TIMEOUT
						|| responseStatus == HttpStatus.SC_BAD_GATEWAY
						|| responseStatus == HttpStatus.SC_SERVICE_UNAVAILABLE
						|| responseStatus == HttpStatus.SC_NOT_FOUND
						|| responseStatus == LOCAL_CONNECTION_MISHANDLING
						|| responseStatus == HttpStatus.SC_GATEWAY_TIMEOUT
						|| responseStatus == HttpStatus.SC_UNPROCESSABLE_ENTITY
						) {
					// Release the failed response before retrying
					if (response != null) {
						// Consuming returns the connection to the pool before the next try reuses
						// it.
						entity = response.getEntity();
						if (entity != null) {
							EntityUtils.consume(entity);
						}
					}
				} else {

					// Non-retryable statuses, including errors such as 401 or 500, are returned
					// with their body unread for the caller to handle.
					return response;
				}
			} catch (IllegalStateException ise) {
				// Exception statuses are synthetic; the message is kept so the final failure
				// response can include it.
				errorMsg = ise.getMessage();
				RxLogWriter.LOG.info("Connection ERROR, connection was shut down or it was not opened properly, retrying... " + errorMsg);
				// Mark as local connection failure to trigger a retry
				responseStatus = LOCAL_CONNECTION_MISHANDLING;
			} catch (HttpHostConnectException e1) {
				errorMsg = e1.getMessage();
				RxLogWriter.LOG.info("Connection ERROR -> retry connecting to cloud. Possibly local proxy error? Error message: " + errorMsg);
				// Mark as local connection failure to trigger a retry
				responseStatus = LOCAL_CONNECTION_MISHANDLING;
			} catch (Exception e2) {
				errorMsg = e2.getMessage();
				RxLogWriter.LOG.info("Connection ERROR -> retry connecting to cloud. Error message: " + errorMsg);
				// Mark as local connection failure to trigger a retry
				responseStatus = LOCAL_CONNECTION_MISHANDLING;
			}
		} while (
				(responseStatus == HttpStatus.SC_REQUEST_TIMEOUT
				|| responseStatus == HttpStatus.SC_BAD_GATEWAY
				|| responseStatus == HttpStatus.SC_SERVICE_UNAVAILABLE
				|| responseStatus == HttpStatus.SC_NOT_FOUND
		 		|| responseStatus == LOCAL_CONNECTION_MISHANDLING
				|| responseStatus == HttpStatus.SC_GATEWAY_TIMEOUT
				|| responseStatus == HttpStatus.SC_UNPROCESSABLE_ENTITY  
				)
				&& ++attempt <= HTTP_REQUEST_ATTEMPTS
				);

		// All attempts failed
		String fullErrorMsg = GENERAL_CONN_ERROR_MESSAGE + (errorMsg != null ? errorMsg : "");
		// responseStatus is always a retryable code or 9990 at this point, so the caller sees the
		// last failing status; the 503 fallback covers a non-positive value.
		return new BasicHttpResponse(httpRequest.getProtocolVersion(), responseStatus > 0 ? responseStatus : 503, fullErrorMsg);
	}
	


	/**
	 * Upload entity that streams a file from a byte offset and reports bytes sent to a listener
	 * that can be swapped during the upload. A fresh input stream is opened on the next writeTo
	 * after each one, so a resent request reads the file again.
	 */
	public class IOStreamEntityWithProgMonitor extends AbstractHttpEntity implements Cloneable {

		/**
		 * Only the file path is kept; the content is read at write time.
		 */
		protected final File file;
		private ITransferInfo listener;
		/**
		 * Number of leading file bytes to skip before sending, for resuming an earlier upload.
		 */
		private long bytesOffset;
		/**
		 * Counts only bytes sent after the offset, since writeTo resets it to zero after the skip.
		 */
		private long transferredBytes;
		private InputStream inStream = null;
		
		private String md5Hash;
		/**
		 * Caller-supplied size used as the Content-Length and for the progress step; it is not
		 * measured from the file.
		 */
		private long fileSize;

		public IOStreamEntityWithProgMonitor(final File file, final long bytesOffset, final String contentType, final ITransferInfo listener, 
				boolean initStream, final String md5Hash, final long fileSize) {
			if (file == null) {
				throw new IllegalArgumentException(
						"File must exist.");
			}
			// Both a null and a non-existent file raise the same message.
			if (!file.exists()) {
				throw new IllegalArgumentException(
						"File must exist.");
			}
			this.file = file;
			this.md5Hash = md5Hash;
			this.fileSize = fileSize;
			
			// Opening early holds a file handle from createEntity until writeTo closes it.
			if (initStream) {
	            try {
					this.inStream = new BufferedInputStream (new FileInputStream (file));
				} catch (FileNotFoundException e) {
					// If opening fails here the stream stays null and writeTo tries to open the
					// file again.
					RxLogWriter.LOG.catching(e);
				}
			}
			
			this.bytesOffset = bytesOffset;
			this.listener = listener;
			this.transferredBytes = 0;
			setContentType(contentType);
		}

		// =======================================================================================
		// Overridden methods to comply with HttpEntity interface
		// =======================================================================================
		@Override
		public boolean isRepeatable() {
			// Repeatable because writeTo reopens the file after closing the previous stream, so
			// HttpClient may send the entity again.
			return true;
		}

		@Override
		public long getContentLength() {
			// The length header follows fileSize, so the caller must pass the number of bytes this
			// entity will actually write.
			return fileSize;
		}

		public void setListener(ITransferInfo listener) {
			this.listener = listener;
			RxLogWriter.LOG.debug("InputStreamEntityWithProgressBar setListener DONE");
		}
		
		@Override
		public InputStream getContent() throws IOException {
			
			if (inStream != null) {
				// Returns the pre-opened stream, which is also the one writeTo reads from;
				// consuming it here leaves writeTo with less data.
				return inStream;
			} else {
	            return new BufferedInputStream (new FileInputStream (file));
			}
		}

		@Override
		public boolean isStreaming() {
			return false;
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}

		// =======================================================================================
		// Custom methods that are not in HttpEntity interface
		// =======================================================================================
		public String getMd5Hash() {
			return this.md5Hash;
		}
		
		@Override
		public void writeTo(final OutputStream outstream) throws IOException {
		    if (outstream == null) {
		        throw new IllegalArgumentException("Output stream may not be null");
		    }

		   if (inStream == null) {
	            inStream = new BufferedInputStream (new FileInputStream (file)); 
		   }
            RxLogWriter.LOG.debug("Initialized stream for file: "+ file);

            try {
                final int chunkSize = 4096;
                // updateStep is one hundredth of fileSize rounded down to a whole number of
                // 4096-byte chunks: for 10,000,000 bytes, 100,000 / 4096 = 24, times 4096 gives
                // 98,304; below 409,600 bytes the step is 0 and only the starting notification is
                // sent.
                byte[] tmp = new byte[chunkSize];
                
                // Set the change point to every 1/100 of the file (close to 1% but also minimize number of UI updates)
                long updateStep = (fileSize/100) / chunkSize * chunkSize;
                
                long skipped = 0;
                
                // skip may move fewer bytes than asked; the actual amount is only logged, and
                // sending then starts wherever the stream stands.
                if (bytesOffset > 0) {
                	skipped = inStream.skip(bytesOffset);
                    this.transferredBytes = skipped;
                }
                if (this.transferredBytes > 0) {
                	this.transferredBytes = 0;
                }
                
				// Tells the listener 0 before the first chunk, so progress starts from the offset
				// point.
				notifyListener();
				
                RxLogWriter.LOG.debug("'InputStreamEntityWithProgressBar', bytesOffset: "+bytesOffset+", actual skipped: "+skipped);
                
                int bytesRead;
                while ((bytesRead = inStream.read(tmp)) != -1) {
                    outstream.write(tmp, 0, bytesRead);
                    this.transferredBytes += bytesRead;
                    
            		// Notify roughly every percentage of the file transferred
                    if(updateStep > 0 
                    	&& this.transferredBytes % updateStep == 0	) {
                    	// Fires only when the running count lands exactly on a multiple of
                    	// updateStep, which holds while every read returns a full chunk.
                    	notifyListener();
                    }

                }
                RxLogWriter.LOG.debug("InputStreamEntityWithProgressBar: Flushing output stream, transferredBytes: "+ this.transferredBytes);
                outstream.flush();
            } catch (Exception e) {
            	RxLogWriter.LOG.debug("InputStreamEntityWithProgressBar: ERROR occurred during upload: "+e.getMessage());
            	RxLogWriter.LOG.catching(e);
            	// Non-IO exceptions are wrapped so writeTo keeps its IOException contract.
            	throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            } finally {
            	RxLogWriter.LOG.debug("InputStreamEntityWithProgressBar: Closing streams");
                // Copy errors above are logged and rethrown, and both streams are closed either
                // way.
                outstream.close();
                // Both streams are closed on success and on error; the output stream belongs to
                // HttpClient's connection.
                inStream.close();
                // Clearing the field makes the next writeTo open a new stream at the start of the
                // file and skip again.
                inStream = null;
                RxLogWriter.LOG.debug("InputStreamEntityWithProgressBar: Input and output streams closed.");
            }
		}

		/**
		 * Any exception from the listener drops it, so later progress is lost but the upload
		 * continues.
		 */
		private void notifyListener() {
			if (listener != null) {
				try {
					RxLogWriter.LOG.debug("Transferred partion of file: "+ this.transferredBytes);
					listener.transferred(this.transferredBytes);
				}
				// Connector may be inactive
				catch (ConnectException ce) {
					RxLogWriter.LOG.debug("Cannot update transfer state to client: (ce) "+ce.getMessage());
					listener = null;
				}
				catch (Exception e) {
					RxLogWriter.LOG.debug("Cannot update transfer state to client: (e) "+e.getMessage());
					listener = null;
				}
			}

		}
	}

	/**
	 * An absent header returns an empty value, which parses to false; only a case-insensitive
	 * "true" yields true.
	 */
	public static boolean getBooleanHeader(HttpResponse request, String searchName) {
		boolean  booleanHeader = false;
		String stringHeader = getHeader(request, searchName);
		try {
			booleanHeader =  Boolean.parseBoolean(stringHeader);
		} catch( NumberFormatException nfe ) {
			RxLogWriter.LOG.catching(nfe);
			booleanHeader = false;
		}
		return booleanHeader;
	}

	/**
	 * Same rule as the response variant, for a header array such as one taken from a request.
	 */
	public static boolean getBooleanHeader(Header[] headers, String searchName) {
		boolean  booleanHeader = false;
		String stringHeader = getHeader(headers, searchName);
		try {
			booleanHeader =  Boolean.parseBoolean(stringHeader);
		} catch( NumberFormatException nfe ) {
			RxLogWriter.LOG.catching(nfe);
			booleanHeader = false;
		}
		return booleanHeader;
	}

	/**
	 * An absent or non-numeric header ends as 0, because parseInt throws NumberFormatException on
	 * such a value and the catch sets 0.
	 */
	public static int getIntHeader(HttpResponse request, String searchName) {
		int  intHeader = 0;
		String stringHeader = getHeader(request, searchName);
		try {
			intHeader =  stringHeader != "" ? Integer.parseInt(stringHeader) : 0;
		} catch( NumberFormatException nfe ) {
			RxLogWriter.LOG.catching(nfe);
			intHeader = 0;
		}
		return intHeader;
	}

	/**
	 * Same as getIntHeader but with a long range, for values such as byte counts or millisecond
	 * timestamps.
	 */
	public static long getLongHeader(HttpResponse request, String searchName) {
		long longHeader = 0;
		String stringHeader = getHeader(request, searchName);
		try {
			longHeader =  stringHeader != "" ? Long.parseLong(stringHeader) : 0;
		} catch( NumberFormatException nfe ) {
			RxLogWriter.LOG.catching(nfe);
			longHeader = 0;
		}
		return longHeader;
	}

	/**
	 * Reads every header of the response and delegates to the array variant.
	 */
	public static String getHeader(HttpResponse request, String searchName) {
		String headerValue = "";

		Header[] headers = request.getAllHeaders();
		return getHeader(headers, searchName);
	}
	
	/**
	 * Matches names case-insensitively and does not stop at the first match, so with duplicates
	 * the last value wins; no match gives an empty string.
	 */
	public static String getHeader(Header[] headers, String searchName) {
		String headerValue = "";
		
		for (Header header : headers) {
			String headerName = header.getName();
			
			if (headerName.equalsIgnoreCase(searchName)) {
				headerValue = header.getValue();
			}
		}
		
		return headerValue;
}
	
	// Add headers to be sent to both servers independent of request type
	public synchronized HttpRequestBase addCommonHeaders(HttpRequestBase method) {
		
		// Each call appends, so a request passed twice carries every header twice.
		method.addHeader(HEADER_JAVA_VERSION, m_java_version);
		method.addHeader(HEADER_RX_VERSION, m_rx_version);
		method.addHeader(HEADER_RX_VERSION_NUMBER, m_rx_version_number);
		method.addHeader(HEADER_RX_OS, m_rx_running_os);
		// Send the OS version as well
		method.addHeader(HEADER_RX_OS_VER, m_rx_running_os_ver);
		method.addHeader(HEADER_RX_SYS_ARCH, m_rx_sys_arch);
		
		// Identifiers are positional; each of the first three is sent only when present and
		// non-empty, and further entries are ignored.
		String[] licenseIdentifiers = m_cloudConnection.getLicenseIdentifiers();

		// first is always the licence id
		// second is always the unique license id
		// third is the order number
		if(licenseIdentifiers != null) {
			if(licenseIdentifiers.length > 0 && licenseIdentifiers[0] != null
					&& !licenseIdentifiers[0].isEmpty()) {
				method.addHeader(HttpClientTools.HEADER_LICENSE_ID, licenseIdentifiers[0]);
			}
			if(licenseIdentifiers.length > 1 && licenseIdentifiers[1] != null
					&& !licenseIdentifiers[1].isEmpty()) {
				method.addHeader(HttpClientTools.HEADER_UNIQUE_LICENSE_ID, licenseIdentifiers[1]);
			}
			if(licenseIdentifiers.length > 2 && licenseIdentifiers[2] != null
					&& !licenseIdentifiers[2].isEmpty()) {
				method.addHeader(HttpClientTools.HEADER_ORDER_NUMBER, licenseIdentifiers[2]);
			}
		}
		return method;
	}
	
	/**
	 * True only while an entity prepared by createEntity for this bare name has not yet been taken
	 * out by executePostFileStream.
	 */
	public boolean isFileUploading(String fileName) {
		if	(fileName != null && !fileName.isEmpty() ) {
			return uploadEntityMap.containsKey(fileName);
	    }
		return false;
	}
	
	/**
	 * True only while executeGetFile is waiting on a downloader for this bare file name.
	 */
	public boolean isFileDownloading(String fileName) {
		if	(fileName != null && !fileName.isEmpty() ) {
			return fileDownloaderMap.containsKey(fileName);
	    }
		return false;
	}


}
