/*
 * Holds the settings for reaching a cloud server (host, port, proxy, credentials, license
 * identifiers, retry count) plus an HTTP client, and joins scheme, host and port into the service
 * URL. The five-argument constructor picks the scheme from the port once; later setters change
 * fields but never re-derive the prefix. closeConnection acts on the client stored through
 * setHttpclient, and only after setLeaveConnIdle(false), because idling is the default.
 */
package ralradex.cloud;

import java.io.IOException;

import org.apache.http.impl.client.CloseableHttpClient;

import ralradex.tools.RxLogWriter;

/**
 * Class cloud connection parameters
 */
public class CloudConnection {

    //<editor-fold defaultstate="collapsed" desc="@variables">
    //cloud-server address
    private String hostName = "localhost"; // Host server name 
    private int hostPort = 8080; // Host server port
    private String proxyAddress = "";
    private int proxyPort = 0;
    private String Username = "";
    private String Password = "";
    /**
     * Starts as plain http; only the five-argument constructor or setHttpProtoPrefix switches it
     * to https.
     */
    private String httpProtoPrefix = HTTP_PREFIX;

    private String[] licenseIdentifiers;

    private static final int REQUEST_RETRIES_DEFAULT = 5;
    /**
     * Each instance starts at 5 retries; this class only stores the value.
     */
    private int requestRetries = REQUEST_RETRIES_DEFAULT;

    private CloseableHttpClient httpclient;
    /**
     * Package-private and true by default, so closeConnection returns without closing until this
     * is set to false.
     */
    boolean leaveConnIdle = true;
//</editor-fold>

    public final static String HTTPS_PREFIX = "https://";
    public final static String HTTP_PREFIX = "http://";

    private static final String SERVER_APP_INSTANCE = "/rmxcloud/app";

    public CloudConnection() {

    }

    public CloudConnection(String hostname, int port, String proxyAddress, int proxyport, String[] licenseIdentifiers) {
        this.hostName = hostname;
        this.hostPort = port;
        this.proxyAddress = proxyAddress;
        this.proxyPort = proxyport;
        this.licenseIdentifiers = licenseIdentifiers;
        /*
         * Use SSL
         */
        if (port == 8443 || port == 443) {
            this.httpProtoPrefix = HTTPS_PREFIX;
        }
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public int getHostPort() {
        return hostPort;
    }

    public void setHostPort(int hostPort) {
        this.hostPort = hostPort;
    }

    public String getProxyAddress() {
        return proxyAddress;
    }

    public void setProxyAddress(String proxyAddress) {
        this.proxyAddress = proxyAddress;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    /**
     * Takes a short that is widened to the int field, so this setter only reaches ports up to
     * 32767; the constructor accepts any int.
     */
    public void setProxyPort(short proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getUsername() {
        return Username;
    }

    public void setUsername(String username) {
        this.Username = username;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String Password) {
        this.Password = Password;
    }

    public String getHttpProtoPrefix() {
        return httpProtoPrefix;
    }

    public void setHttpProtoPrefix(String httpProtoPrefix) {
        this.httpProtoPrefix = httpProtoPrefix;
    }

    public String[] getLicenseIdentifiers() {
        return licenseIdentifiers;
    }

    public void setLicenseIdentifiers(String[] licenseIdentifiers) {
        this.licenseIdentifiers = licenseIdentifiers;
    }

    public CloseableHttpClient getHttpclient() {
        return httpclient;
    }

    public void setHttpclient(CloseableHttpClient httpclient) {
        this.httpclient = httpclient;
    }

    public String getServiceString() {
        return this.httpProtoPrefix + this.hostName + ":" + this.hostPort + SERVER_APP_INSTANCE;
    }

    public int getRequestRetries() {
        return requestRetries;
    }

    public void setRequestRetries(int requestRetries) {
        this.requestRetries = requestRetries;
    }

    public void setLeaveConnIdle(boolean leaveConnectionIdle) {
        this.leaveConnIdle = leaveConnectionIdle;
    }

    public boolean isLeaveConnIdle() {
        return leaveConnIdle;
    }

    /**
     * Closes the connection unless the leaveConnIdle parameter tells us not to.
     */
    public void closeConnection() {
        // While idling is requested, the call only logs and the client stays open for reuse.
        if (isLeaveConnIdle()) {
            RxLogWriter.LOG.debug("closeConnection() called but server requests keeping connection alive");
            return;
        }
        RxLogWriter.LOG.debug("closeConnection() called, closing...");
        try {
            this.httpclient.close();
        } catch (IOException ex) {
            // A failed close is logged at info level and swallowed, and the client reference is
            // kept.
            RxLogWriter.LOG.info("Error while trying to close http client connection: " + ex.getMessage());
        }
    }

}
