/*
 * Client side of a JSON-over-TCP link to a stream process. It acknowledges commands with coded
 * JsonResponses, pushes snapshot, clip and status notifications as enqueued requests, and
 * dispatches inbound requests by command number to a Listener. Connection setup and closing are
 * reported to the same listener. With no listener set, inbound requests are dropped, and inbound
 * responses are always ignored.
 */
package com.taltalor.romexis.solanna.stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taltalor.romexis.jsoncamera.JsonSourceUrlConfiguration;
import com.taltalor.romexis.jsonmessage.JsonParts;
import com.taltalor.romexis.jsonmessage.JsonRequest;
import com.taltalor.romexis.jsonmessage.JsonResponse;
import com.taltalor.romexis.jsontcp.IBearer;
import com.taltalor.romexis.solanna.camera.SourceUrlConfiguration;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StreamProcessClientConnection extends StreamProcessConnection {
        
    private static final Logger logger = LogManager.getLogger(StreamProcessClientConnection.class);

    public interface Listener {
        void onStreamCommand(int command, String commandDetails);
        void onStreamConnected();
        void onStreamDisconnected();
        void onPatientChanged(String patient);
        void onStartRequest(String unitName, String cameraSerial);
        void onSourceUrlConfiguration(SourceUrlConfiguration urlConfiguration);
    }
    
    /**
     * May be null; connection events and inbound requests are then skipped.
     */
    protected Listener m_listener = null;
    
    public StreamProcessClientConnection(Listener listener) {
        setListener(listener);
    }
    
    /**
     * Until setListener is called, every inbound request is discarded without a reply.
     */
    public StreamProcessClientConnection() {
        this(null);
    }
    
    public void setListener(Listener listener) {
        m_listener = listener;
    }
    
    public void sendStartResponse() throws IOException {
        // Each send...Response method sends a JsonResponse that carries only a fixed code, here
        // 701, and no values.
        sendResponse(new JsonResponse(701));
    }

    public void sendStopResponse() throws IOException {
        sendResponse(new JsonResponse(702));
    }
    
    public void sendFreezeOnResponse() throws IOException {
        sendResponse(new JsonResponse(704));
    }
    
    public void sendFreezeOffResponse() throws IOException {
        sendResponse(new JsonResponse(705));
    }
    
    public void sendPhotoResponse() throws IOException {
        sendResponse(new JsonResponse(703));
    }
    
    public void sendCloseResponse() throws IOException {
        sendResponse(new JsonResponse(706));
    }
    
    public void sendStartRecordingResponse() throws IOException {
        sendResponse(new JsonResponse(708));
    }
    
    public void sendStopRecordingResponse() throws IOException {
        sendResponse(new JsonResponse(709));
    }
    
    /**
     * Only the filename is sent; parent and snapshotUrl are not part of the request.
     */
    public void sendSnapshotTaken(SnapshotTaker parent, String snapshotUrl,
            String filename) throws IOException {
        
        enqueue(createRequest(7, Arrays.asList(filename)));
        
    }
    
    public void sendVideoClipTaken(String filename, String patient) throws IOException {
        // The two values go in the order filename, then patient.
        enqueue(createRequest(10, Arrays.asList(filename, patient)));
        
    }
    
    public void sendAskPhotoRequest() throws IOException {
        enqueue(createRequest(15));
    }
    
    public void sendGenericCommandRequest(String serialNumber, String commandName, List<String> arguments) throws IOException {
        
        // Delegates to the inherited requestGenericCommand with the arguments unchanged.
        requestGenericCommand(serialNumber, commandName, arguments);
    }
    
    public void sendPatientChangedResponse() throws IOException {
        sendResponse(new JsonResponse(712));
    }
    
    public void sendModeResponse() throws IOException {
        sendResponse(new JsonResponse(714));
    }

    public void sendNextModeResponse() throws IOException {
        sendResponse(new JsonResponse(716));
    }

    public void sendSourceUrlConfigurationResponse() throws IOException {
        sendResponse(new JsonResponse(717));
    }
    
    public void sendStatusFreeze(boolean freeze) throws IOException {
        // Values are sent as strings, e.g. true becomes "true" and 30 becomes "30".
        enqueue(createRequest(51, Arrays.asList(Boolean.toString(freeze))));
    }
    
    public void sendStatusRecording(int secondsLeft) throws IOException {
        enqueue(createRequest(52, Arrays.asList(Integer.toString(secondsLeft))));
    }

    public void sendStatusSwitchDisplay(int currentDisplay) throws IOException {
        enqueue(createRequest(53, Arrays.asList(Integer.toString(currentDisplay))));
    }

    public void sendStatusVideoStream(int streamStatus) throws IOException {
        enqueue(createRequest(54, Arrays.asList(Integer.toString(streamStatus))));
    }
    
    @Override
    public void setConnectedBearer(IBearer bearer) {
        // The superclass stores the bearer first, so the listener already sees a connected object
        // when it reacts.
        super.setConnectedBearer(bearer);
        
        if (m_listener != null) {
            m_listener.onStreamConnected();
        }
    }
    
    @Override
    public void closeConnection() throws IOException {
        
        // Only notifies the listener; the inherited closeConnection is not called.
        if (m_listener != null) {
            m_listener.onStreamDisconnected();
        }
        
    }
    
    @Override
    protected void handleInboundRequest(JsonRequest jsonRequest) {
        
        if (m_listener == null) {
            return; 
        }
        
        int command = jsonRequest.getCommand();
        // Commands 14 and 16 share the mode handler, and any other number still reaches the
        // listener through onStreamCommand with null details.
        switch (command) {
        case 1:
            handleInboundStartRequest(jsonRequest);
            break;
        case 12:
            handleInboundPatientChangedRequest(jsonRequest);
            break;
        case 13:
            handleInboundGenericCommandRequest(jsonRequest);
            break;
        case 14:
        case 16:
            handleInboundModeRequest(jsonRequest);
            break;
        case 17:
            handleInboundSourceUrlConfigurationRequest(jsonRequest);
            break;
        default:
            handleInboundUnknownCommandRequest(jsonRequest);
            break;
        }
        
    }
    
    protected void handleInboundGenericCommandRequest(JsonRequest jsonRequest) {
        
        int command = jsonRequest.getCommand();
        // Only the first "generic-command" value is passed on; extra values are ignored and none
        // gives null.
        List<String> arguments = JsonParts.readStringValues("generic-command", jsonRequest.getValues());
        
        if (arguments.size() > 0) {
            m_listener.onStreamCommand(command, arguments.get(0));
        } else {
            m_listener.onStreamCommand(command, null);
        }
        
    }
    
    protected void handleInboundModeRequest(JsonRequest jsonRequest) {
        
        int command = jsonRequest.getCommand();
        // Mode requests read the "generic-argument" key, not "generic-command".
        List<String> arguments = JsonParts.readStringValues("generic-argument", jsonRequest.getValues());
        
        if (arguments.size() > 0) {
            m_listener.onStreamCommand(command, arguments.get(0));
        } else {
            m_listener.onStreamCommand(command, null);
        }
        
    }
    
    protected void handleInboundUnknownCommandRequest(JsonRequest jsonRequest) {
        
        int command = jsonRequest.getCommand();

        m_listener.onStreamCommand(command, null);        
    }

    protected void handleInboundPatientChangedRequest(JsonRequest jsonRequest) {
        
        String patient = null;

        // patient stays null when the request carries no argument, and the listener is still
        // called.
        List<String> arguments = JsonParts.readStringValues("generic-argument", jsonRequest.getValues());
        if (arguments.size() > 0) {
            patient = arguments.get(0);
        }
        
        m_listener.onPatientChanged(patient);
        
    }

    protected void handleInboundSourceUrlConfigurationRequest(JsonRequest jsonRequest) {
        
        SourceUrlConfiguration urlConfiguration = null;
        JsonObject urlConfigurationJson = null;
        
        JsonArray values = jsonRequest.getValues();
        for (JsonElement elem : values) {
            // Each value must be a JSON object, otherwise getAsJsonObject throws; if several carry
            // the configuration type, the last one wins.
            JsonObject obj = elem.getAsJsonObject();
            // The "" default makes untyped entries fail the type check instead of throwing.
            String type = JsonParts.readType(obj, "");
            if (type.equals("source-url-configuration")) {
                urlConfigurationJson = JsonParts.readObjectValue(obj, null);
            }
        }

        if (urlConfigurationJson != null) {
            urlConfiguration = JsonSourceUrlConfiguration.fromJson(urlConfigurationJson);
        }
        
        // The listener receives null when no configuration object was found.
        m_listener.onSourceUrlConfiguration(urlConfiguration);
    }

    protected void handleInboundStartRequest(JsonRequest jsonRequest) {
        
        // "Default" stands in for a unit name or serial that is missing from the request.
        String unitName = "Default";
        String cameraSerial = "Default";
        
        JsonArray arguments = jsonRequest.getValues();
        List<String> names = JsonParts.readStringValues("unit-name", arguments);
        List<String> serials = JsonParts.readStringValues("serial-number", arguments);
        
        if (names.size() > 0) {
            unitName = names.get(0);
        }
        
        if (serials.size() > 0) {
            cameraSerial = serials.get(0);
        }
        
        m_listener.onStartRequest(unitName, cameraSerial);
        
    }

    @Override
    protected void handleInboundResponse(JsonResponse jsonResponse) {
        // Do nothing
    }

}
