/*
 * Drives the stream process from the controlling side and turns the stream process's own requests
 * into Listener callbacks. Outgoing control requests are queued with enqueue, and their responses
 * are ignored. Inbound requests are decoded in handleInboundRequest, which sends the command
 * number plus 700 back for every request, including unknown or failing ones. Attaching a bearer
 * raises onStreamConnected and closeConnection raises onStreamDisconnected. The listener is
 * optional and can be replaced at any time, and a null listener only suppresses callbacks.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StreamProcessServerConnection extends StreamProcessConnection {

    private static final Logger logger = LogManager.getLogger(StreamProcessServerConnection.class);

    /**
     * Receives decoded inbound events. Missing arguments are replaced with defaults before a
     * callback runs, for example onStatusSwitchDisplay receives 1 when no argument arrived.
     */
    public interface Listener {

        void onStreamConnected();

        void onStreamDisconnected();

        void onSnapshotTaken(List<String> arguments);

        void onVideoClipTaken(String clipPath, String text);

        void onAskPhoto();

        void onStatusFreeze(boolean on);

        void onStatusRecording(int onStatusRecording);

        void onStatusSwitchDisplay(int onStatusSwitchDisplay);

        void onStatusVideoStream(int videoStreamStatus);

        void onGenericCommand(String cameraSerialNumber, String commandName, List<String> arguments);
    }

    /**
     * When null, inbound events are dropped but still acknowledged.
     */
    protected Listener m_listener = null;

    public StreamProcessServerConnection(Listener listener) {
        super();
        setListener(listener);
    }

    /**
     * Starts with no listener; call setListener before traffic arrives if events must be received.
     */
    public StreamProcessServerConnection() {
        this(null);
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    /**
     * Calls the base class first so the bearer is in place before the listener reacts to the
     * connection.
     */
    @Override
    public void setConnectedBearer(IBearer b) {
        super.setConnectedBearer(b);
        if (m_listener != null) {
            m_listener.onStreamConnected();
        }
    }

    /**
     * Sends the unit name and then the serial as typed entries. Unlike the generic command path,
     * neither value is checked for null or empty.
     */
    public void requestStart(String unitName, String cameraSerial) throws IOException {
        JsonArray arguments = new JsonArray();
        arguments.add(JsonParts.createValue(UNIT_NAME_TYPE, unitName));
        arguments.add(JsonParts.createValue(SERIAL_NUMBER_TYPE, cameraSerial));
        this.enqueue(new JsonRequest(SOLANNA_START_REQUEST, arguments));
    }

    public void requestClose() throws IOException {
        this.enqueue(new JsonRequest(SOLANNA_CLOSE_REQUEST));
    }

    public void requestFreezeOn() throws IOException {
        this.enqueue(new JsonRequest(SOLANNA_FREEZE_ON_REQUEST));
    }

    public void requestFreezeOff() throws IOException {
        this.enqueue(new JsonRequest(SOLANNA_FREEZE_OFF_REQUEST));
    }

    public void requestPhoto() throws IOException {
        this.enqueue(new JsonRequest(SOLANNA_PHOTO_REQUEST));
    };

    public void requestStartRecording() throws IOException {
        this.enqueue(new JsonRequest(SOLANNA_START_RECORDING_REQUEST));
    };

    public void requestStopRecording() throws IOException {
        this.enqueue(new JsonRequest(SOLANNA_STOP_RECORDING_REQUEST));
    };

    /**
     * A null patient sends the request with no values. Otherwise the patient is sent as a single
     * generic-argument entry.
     */
    public void requestPatientChanged(String patient) throws IOException {
        if (patient != null) {
            this.enqueue(new JsonRequest(SOLANNA_PATIENT_CHANGED_REQUEST,
                    JsonParts.createJsonArray("generic-argument", Arrays.asList(patient))));
        } else {
            this.enqueue(new JsonRequest(SOLANNA_PATIENT_CHANGED_REQUEST));
        }
    }

    /**
     * The mode value is sent as a one-element argument list.
     */
    public void requestMode(String modeValue) throws IOException {
        this.enqueue(new JsonRequest(SOLANNA_MODE_REQUEST,
                JsonParts.createJsonArray("generic-argument", Arrays.asList(modeValue))));
    }

    public void requestNextMode(String modeValue) throws IOException {
        this.enqueue(new JsonRequest(SOLANNA_NEXTMODE_REQUEST,
                JsonParts.createJsonArray("generic-argument", Arrays.asList(modeValue))));
    }

    /**
     * Passes a null argument list through to the two-argument overload.
     */
    public void requestGenericCommand(String commandName) throws IOException {
        requestGenericCommand(commandName, null);
    }

    /**
     * Uses a null serial, so the sent command carries no serial entry.
     */
    public void requestGenericCommand(String commandName, List<String> arguments) throws IOException {
        requestGenericCommand(null, commandName, arguments);
    }

    /**
     * The configuration is serialized by JsonSourceUrlConfiguration and sent as a single
     * source-url-configuration entry.
     */
    public void requestSendUrlConfiguration(SourceUrlConfiguration sourceUrlConfiguration) {
        JsonArray arguments = new JsonArray();
        arguments.add(JsonParts.createValue(SOURCE_URL_CONFIGURATION_TYPE,
                JsonSourceUrlConfiguration.toJson(sourceUrlConfiguration)));
        this.enqueue(new JsonRequest(SOLANNA_SEND_URL_CONFIGURATION_REQUEST, arguments));
    }

    /**
     * Here this only informs the listener and does not call the base class method.
     */
    @Override
    public void closeConnection() throws IOException {
        if (m_listener != null) {
            m_listener.onStreamDisconnected();
        }
    }

    /**
     * Reads the generic-argument strings once, and every case uses them except the generic
     * command, which rescans all values. Parse failures, such as "abc" for a recording status, are
     * logged and swallowed.
     */
    @Override
    protected void handleInboundRequest(JsonRequest jsonRequest) {
        int command = jsonRequest.getCommand();
        List<String> arguments = JsonParts.readStringValues(GENERIC_ARGUMENT_TYPE, jsonRequest.getValues());

        try {
            switch (command) {
            case SOLANNA_PHOTO_TAKEN: {
                if (m_listener != null) {
                    m_listener.onSnapshotTaken(arguments);
                }
                break;
            }
            case SOLANNA_VIDEO_CLIP_TAKEN: {
                // The first argument is the clip path. Text is taken only when exactly two
                // arguments arrived, so one or three arguments leave text null.
                String clipPath = arguments.isEmpty() ? null : arguments.get(0);
                String text = arguments.size() == 2 ? arguments.get(1) : null;
                if (m_listener != null) {
                    m_listener.onVideoClipTaken(clipPath, text);
                }
                break;
            }
            case SOLANNA_GENERIC_COMMAND_REQUEST: {
                handleGenericCommandRequest(jsonRequest);
                break;
            }
            case SOLANNA_ASK_PHOTO_REQUEST: {
                if (m_listener != null) {
                    m_listener.onAskPhoto();
                }
                break;
            }
            case SOLANNA_STATUS_FREEZE_REQUEST: {
                // Boolean.parseBoolean returns true only for "true" in any letter case, so "1" or
                // "yes" mean off.
                boolean freeze = arguments.isEmpty() ? false : Boolean.parseBoolean(arguments.get(0));
                if (m_listener != null) {
                    m_listener.onStatusFreeze(freeze);
                }
                break;
            }
            case SOLANNA_STATUS_RECORDING_REQUEST: {
                int cameraStatus = arguments.isEmpty() ? 0 : Integer.parseInt(arguments.get(0));
                if (m_listener != null) {
                    m_listener.onStatusRecording(cameraStatus);
                }
                break;
            }
            case SOLANNA_STATUS_SWITCH_DISPLAY_REQUEST: {
                // Switch display defaults to 1 when no argument arrived, whereas the recording and
                // video stream statuses default to 0.
                int solannaDisplay = arguments.isEmpty() ? 1 : Integer.parseInt(arguments.get(0));
                if (m_listener != null) {
                    m_listener.onStatusSwitchDisplay(solannaDisplay);
                }
                break;
            }
            case SOLANNA_STATUS_VIDEO_STREAM_REQUEST: {
                int videoStreamStatus = arguments.isEmpty() ? 0 : Integer.parseInt(arguments.get(0));
                if (m_listener != null) {
                    m_listener.onStatusVideoStream(videoStreamStatus);
                }
                break;
            }
            default:
                logger.debug("Unknown inbound stream command " + command);
                break;
            }
        } catch (Exception e) {
            logger.debug("Error handling request: " + e.toString(), e);
        } finally {
            try {
                // Runs after every branch, including the unknown and exception paths. For example,
                // 52 is answered with 752 and an unknown 99 with 799.
                sendResponse(new JsonResponse(command + 700));
            } catch (IOException e) {
                logger.debug("Error sending response: " + e.toString(), e);
            }
        }
    }

    /**
     * Scans every value entry by its tag and keeps arguments in arrival order. A repeated command
     * or serial entry overwrites the earlier one, and entries with other tags are ignored. A
     * missing serial or name aborts with a warning and no callback, but the caller still
     * acknowledges the request.
     */
    protected void handleGenericCommandRequest(JsonRequest jsonRequest) {
        String genericCommand = null;
        String cameraSerialNumber = null;
        List<String> arguments = new ArrayList<>();
        JsonArray values = jsonRequest.getValues();
        for (JsonElement elem : values) {
            // A value that is not a JSON object makes Gson throw. The exception is caught in
            // handleInboundRequest and the request is still acknowledged.
            JsonObject obj = elem.getAsJsonObject();
            // An entry without a type reads as an empty string, which matches none of the tags.
            String type = JsonParts.readType(obj, "");
            if (type.equals(GENERIC_COMMAND_TYPE)) {
                genericCommand = JsonParts.readStringValue(obj, null);
            } else if (type.equals(SERIAL_NUMBER_TYPE)) {
                cameraSerialNumber = JsonParts.readStringValue(obj, null);
            } else if (type.equals(GENERIC_ARGUMENT_TYPE)) {
                arguments.add(JsonParts.readStringValue(obj, null));
            }
        }
        if (cameraSerialNumber == null) {
            logger.warn("Invalid camera serial number for generic command");
            return;
        }
        if (genericCommand == null) {
            logger.warn("Invalid command name for generic command");
            return;
        }
        if (m_listener != null) {
            m_listener.onGenericCommand(cameraSerialNumber, genericCommand, arguments);
        }
    }

    /**
     * Responses to this side's own requests are ignored.
     */
    @Override
    protected void handleInboundResponse(JsonResponse jsonResponse) {
    }
}
