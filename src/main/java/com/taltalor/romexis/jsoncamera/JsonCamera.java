/*
 * Converts cameras to and from Gson JSON objects. The serialized form is an envelope with a type
 * key, which must equal KEY_VALUE_TYPE_SOLANNA, and a data object: toJson builds it from any
 * Camera through cameraToJsonData, and fromJson checks the type and wraps the data object. A
 * JsonCamera holds that data object and reads it again in every getter, so nothing is cached and
 * later edits to the object show up at once. Required keys are read directly, while the location
 * unit, credentials, available firmware, error report and source URL configuration are written
 * only when present and read back as null when absent.
 */
package com.taltalor.romexis.jsoncamera;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taltalor.romexis.firmware.AvailableFirmware;
import com.taltalor.romexis.solanna.camera.Camera;
import com.taltalor.romexis.solanna.camera.Credentials;
import com.taltalor.romexis.solanna.camera.ErrorReport;
import com.taltalor.romexis.solanna.camera.HostDentalUnit;
import com.taltalor.romexis.solanna.camera.SolannaCredentials;
import com.taltalor.romexis.solanna.camera.SourceUrlConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.bind.DatatypeConverter;

public class JsonCamera implements Camera {

    /**
     * Returns null rather than throwing for any other type value; both the type and data keys are
     * expected, and data must be a JSON object.
     */
    public static JsonCamera fromJson(JsonObject json) {
        String type = json.get(KEY_VALUE_TYPE).getAsString();
        if (!type.equals(KEY_VALUE_TYPE_SOLANNA)) {
            return null;
        }

        return new JsonCamera(json.get(KEY_VALUE_DATA).getAsJsonObject());
    }

    /**
     * Counterpart of fromJson: fromJson(toJson(camera)) yields a JsonCamera whose getters read
     * back the values that cameraToJsonData writes.
     */
    public static JsonObject toJson(Camera camera) {
        JsonObject result = new JsonObject();

        result.addProperty(KEY_VALUE_TYPE, KEY_VALUE_TYPE_SOLANNA);
        JsonObject json = cameraToJsonData(camera);
        result.add(KEY_VALUE_DATA, json);

        return result;
    }


    /**
     * Holds the data object, not the envelope; asJson hands out this same instance.
     */
    protected final JsonObject m_json;

    /**
     * Builds the json data object of the camera.
     * <p>
     * In incoming json camera data some keys might not exist
     */
    protected static JsonObject cameraToJsonData(Camera camera) {
        JsonObject result = new JsonObject();

        // Gson stores a null String as JSON null, so the key is still written, with a null value.
        result.addProperty(KEY_DEVICE_NAME, camera.getName());
        result.addProperty(KEY_SERIAL_NUMBER, camera.getSerialNumber());
        result.addProperty(KEY_FIRMWARE_VERSION, camera.getFirmwareVersion());

        // Written as UTC ISO 8601 text by dateToISO; lastSeen parses it back with
        // DatatypeConverter.
        result.addProperty(KEY_LAST_SEEN, dateToISO(camera.lastSeen()));

        // Only the host unit's serial number is kept; its name and unit type are dropped, and a
        // JsonCamera reports them as null and 0.
        HostDentalUnit hdu = camera.getHostDentalUnit();
        if (hdu != null) {
            result.addProperty(KEY_LOCATION_UNIT, hdu.getSerialNumber());
        }

        result.addProperty(KEY_IP_ADDRESS, camera.getIpAddress());

        // The authentication flag is always written, but credentials only when getCredentials is
        // non-null. A null username or password inside them becomes JSON null, which
        // getCredentials later maps back to no credentials.
        result.addProperty(KEY_AUTHENTICATION_ENABLED, camera.isAuthenticationEnabled());
        Credentials c = camera.getCredentials();
        if (c != null) {
            result.addProperty(KEY_USERNAME, c.getUsername());
            result.addProperty(KEY_PASSWORD, c.getPassword());
        }
        // Both URL lists are always written as arrays of url-wrapper objects, and a null list
        // becomes an empty array, so the getters can rely on these keys.
        result.add(KEY_STREAM_URLS, listToJson(camera.getStreamUrls()));
        result.add(KEY_SNAPSHOT_URLS, listToJson(camera.getSnapshotUrls()));

        // Only the two version strings are stored; size and publish date are lost, which is why
        // JsonAvailableFirmware reports 0 and null for them.
        AvailableFirmware af = camera.getAvailableFirmware();
        if (af != null) {
            JsonObject availableFirmware = new JsonObject();
            availableFirmware.addProperty(KEY_CURRENT_VERSION, af.currentVersion());
            availableFirmware.addProperty(KEY_AVAILABLE_VERSION, af.availableVersion());
            result.add(KEY_AVAILABLE_FIRMWARE, availableFirmware);
        }

        // Nested under its own key; getErrorReport treats errorCode as required and the other
        // three fields as optional.
        ErrorReport er = camera.getErrorReport();
        if (er != null) {
            JsonObject errorReport = new JsonObject();
            errorReport.addProperty(KEY_ERROR_CODE, er.getErrorCode());
            errorReport.addProperty(KEY_ERROR_MESSAGE, er.getErrorMessage());
            errorReport.addProperty(KEY_FAULT_CODE, er.getFaultCode());
            errorReport.addProperty(KEY_FAULT_STRING, er.getFaultString());
            result.add(KEY_ERROR_REPORT, errorReport);
        }

        // Serialization is delegated to JsonSourceUrlConfiguration, whose fromJson reads it back
        // in getSourceUrlConfiguration.
        SourceUrlConfiguration suc = camera.getSourceUrlConfiguration();
        if (suc != null) {
            JsonObject sourceUrlConfiguration = JsonSourceUrlConfiguration.toJson(suc);
            result.add(KEY_SOURCE_URL_CONFIGURATION, sourceUrlConfiguration );
        }

        return result;
    }

    protected JsonCamera(JsonObject json) {
        this.m_json = json;
    }

    /**
     * Returns the live data object itself, so changes made through it affect this camera's
     * getters.
     */
    public JsonObject asJson() {
        return m_json;
    }

    @Override
    public String getName() {
        return m_json.get(KEY_DEVICE_NAME).getAsString();
    }

    /**
     * Returns all stream urls
     */
    @Override
    public List<String> getStreamUrls() {
        // Unwraps each {"url":"u1"} entry into "u1" and keeps array order; the streamUrls key must
        // exist and every entry must carry a url.
        List<String> result = new ArrayList<String>();
        JsonArray a = m_json.get(KEY_STREAM_URLS).getAsJsonArray();
        for (JsonElement e : a) {
            result.add(e.getAsJsonObject().get(KEY_URL).getAsString());
        }
        return result;
    }

    /**
     * Returns all snapshot urls
     */
    @Override
    public List<String> getSnapshotUrls() {
        // Same unwrapping as getStreamUrls, applied to the snapshotUrls array.
        List<String> result = new ArrayList<String>();
        JsonArray a = m_json.get(KEY_SNAPSHOT_URLS).getAsJsonArray();
        for (JsonElement e : a) {
            result.add(e.getAsJsonObject().get(KEY_URL).getAsString());
        }
        return result;
    }

    @Override
    public String getSerialNumber() {
        return m_json.get(KEY_SERIAL_NUMBER).getAsString();
    }

    @Override
    public Date lastSeen() {
        // Expects the ISO 8601 text that dateToISO writes; the Calendar from DatatypeConverter
        // carries the parsed offset, and getTime turns it into an absolute instant.
        String isoDate = m_json.get(KEY_LAST_SEEN).getAsString();
        Calendar c = DatatypeConverter.parseDateTime(isoDate);
        return c.getTime();
    }

    @Override
    public String getFirmwareVersion() {
        return m_json.get(KEY_FIRMWARE_VERSION).getAsString();
    }

    @Override
    public HostDentalUnit getHostDentalUnit() {
        // A new adapter is returned on every call and never null, even when no locationUnit is
        // stored. Only its serial number comes from the JSON, and it is looked up each time it is
        // asked for.
        HostDentalUnit result = new HostDentalUnit() {

            @Override
            public String getName() {
                return null;
            }

            @Override
            public String getSerialNumber() {
                // A missing key and an explicit JSON null both yield null, which matches what
                // cameraToJsonData writes for a host unit without a serial number.
                JsonElement e = m_json.get(KEY_LOCATION_UNIT);
                if (e == null || e.isJsonNull()) {
                    return null;
                }

                return e.getAsString();
            }

            @Override
            public int getUnitType() {
                return 0;
            }

        };

        return result;
    }

    @Override
    public String getIpAddress() {
        return m_json.get(KEY_IP_ADDRESS).getAsString();
    }

    // Json key names
    public static final String KEY_DEVICE_NAME = "deviceName"; // Solanna device name
    public static final String KEY_SERIAL_NUMBER = "serialNumber"; // Solanna device serialNumber
    public static final String KEY_FIRMWARE_VERSION = "firmwareVersion"; // Solanna device firmware version
    public static final String KEY_LAST_SEEN = "lastSeen"; // Solanna last seen in ISO 8601 format
    public static final String KEY_LOCATION_UNIT = "locationUnit"; // serial number of DTH device if it is located with Solanna
    public static final String KEY_IP_ADDRESS = "ipAddress"; // Solanna device ip address
    public static final String KEY_STREAM_URLS = "streamUrls"; // Solanna device list of streaming urls (wrapped with json)
    public static final String KEY_SNAPSHOT_URLS = "snapshotUrls"; // Solanna device list of snapshot urls (wrapped with json)
    public static final String KEY_URL = "url"; // wrapper for url-string

    public static final String KEY_AUTHENTICATION_ENABLED = "authenticationEnabled"; // Solanna device authenticationEnabled true/false
    public static final String KEY_USERNAME = "username"; // Solanna device credentials username
    public static final String KEY_PASSWORD = "password"; // Solanna device credentials password

    public static final String KEY_AVAILABLE_FIRMWARE = "availableFirmware"; // Solanna available firmware wrapper to contain current and available firmware data
    public static final String KEY_CURRENT_VERSION = "currentVersion"; // Solanna available firmware current version
    public static final String KEY_AVAILABLE_VERSION = "availableVersion"; // Solanna available firmware available  version

    public static final String KEY_ERROR_CODE = "errorCode"; // Solanna error code
    public static final String KEY_ERROR_MESSAGE = "errorMessage"; // Solanna error message
    public static final String KEY_FAULT_CODE = "faultCode"; // Solanna fault code
    public static final String KEY_FAULT_STRING = "faultString"; // Solanna fault string
    public static final String KEY_ERROR_REPORT = "errorReport"; // Solanna error report wrapper to contain errorCode, errorMessage, faultCode and faultString

    public static final String KEY_VALUE_TYPE = "type"; // Type of json solanna camera device wrapper
    public static final String KEY_VALUE_DATA = "data"; // Type of data json for solanna camera wrapper

    public static final String KEY_VALUE_TYPE_SOLANNA = "solanna"; // static solanna type value

    public static final String KEY_SOURCE_URL_CONFIGURATION = "sourceUrlConfiguration"; // Solanna source url configuration

    /**
     * A fresh formatter per call avoids sharing SimpleDateFormat, whose state is mutable, between
     * callers. With the zone set to UTC, the XXX pattern prints the offset as Z, so output ends
     * like T12:30:05.250Z.
     */
    protected static String dateToISO(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    /**
     * Wraps each string as a url object, so [u1, u2] becomes [{"url":"u1"},{"url":"u2"}]. A null
     * list gives an empty array, which the URL getters read back as an empty list.
     */
    protected static JsonArray listToJson(List<String> urlList) {
        JsonArray result = new JsonArray();

        if (urlList != null) {
            for (String url : urlList) {
                JsonObject urlObject = new JsonObject();
                urlObject.addProperty(KEY_URL, url);
                result.add(urlObject);
            }
        }

        return result;
    }

    @Override
    public Credentials getCredentials() {
        // Both keys must be present and both values non-null; anything less means no credentials
        // rather than a partial pair. For example, a stored username with a JSON-null password
        // returns null.
        if (!m_json.has(KEY_USERNAME) || !m_json.has(KEY_PASSWORD)) {
            return null;
        }
        final String username = m_json.get(KEY_USERNAME).isJsonNull() ? null : m_json.get(KEY_USERNAME).getAsString();
        final String password = m_json.get(KEY_PASSWORD).isJsonNull() ? null : m_json.get(KEY_PASSWORD).getAsString();

        if (username == null || password == null) {
            return null;
        }

        Credentials c = new SolannaCredentials(username, password);

        return c;
    }

    @Override
    public boolean isAuthenticationEnabled() {
        // The key is required; cameraToJsonData always writes it.
        return m_json.get(KEY_AUTHENTICATION_ENABLED).getAsBoolean();
    }

    @Override
    public AvailableFirmware getAvailableFirmware() {
        // An absent key means no update information; when the key is present, both version strings
        // are required.
        if (!m_json.has(KEY_AVAILABLE_FIRMWARE)) {
            return null;
        }
        JsonObject availableData = m_json.get(KEY_AVAILABLE_FIRMWARE).getAsJsonObject();
        return new JsonAvailableFirmware(
                availableData.get(KEY_CURRENT_VERSION).getAsString(),
                availableData.get(KEY_AVAILABLE_VERSION).getAsString()
        );
    }

    @Override
    public SourceUrlConfiguration getSourceUrlConfiguration() {
        
        // More lenient than the other optional readers: a missing key, JSON null or any non-object
        // value all give null.
        JsonElement elem = m_json.get(KEY_SOURCE_URL_CONFIGURATION );
        
        if ( elem == null || elem.isJsonNull() || !elem.isJsonObject() ) {
            return null;
        }
        
        return JsonSourceUrlConfiguration.fromJson(elem.getAsJsonObject());
    }

    @Override
    public ErrorReport getErrorReport() {
        // Only errorCode is mandatory and must be numeric; each of the other three fields may be
        // missing or JSON null and then passes through as null.
        if (!m_json.has(KEY_ERROR_REPORT)) {
            return null;
        }

        JsonObject errorReport = m_json.get(KEY_ERROR_REPORT).getAsJsonObject();

        String errorMessage = null;
        String faultCode = null;
        String faultString = null;

        JsonElement errorMessageElement = errorReport.get(KEY_ERROR_MESSAGE);
        JsonElement faultCodeElement = errorReport.get(KEY_FAULT_CODE);
        JsonElement faultStringElement = errorReport.get(KEY_FAULT_STRING);

        if (errorMessageElement != null && !errorMessageElement.isJsonNull()) {
            errorMessage = errorMessageElement.getAsString();
        }
        if (faultCodeElement != null && !faultCodeElement.isJsonNull()) {
            faultCode = faultCodeElement.getAsString();
        }
        if (faultStringElement != null && !faultStringElement.isJsonNull()) {
            faultString = faultStringElement.getAsString();
        }

        return new ErrorReport(errorReport.get(KEY_ERROR_CODE).getAsInt(),
                errorMessage,
                faultCode,
                faultString
        );
    }
}
