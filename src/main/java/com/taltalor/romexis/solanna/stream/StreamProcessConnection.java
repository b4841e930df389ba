/*
 * Holds the protocol vocabulary shared by both ends of a JSON stream connection and helpers that
 * build requests from it. Every request carries an int command number plus an optional array of
 * typed value entries, and the string tags below label those entries. requestGenericCommand packs
 * an optional serial number, a command name and its arguments into one array and queues it. The
 * createRequest helpers build requests for subclasses without queuing them, so callers decide when
 * to enqueue.
 */
package com.taltalor.romexis.solanna.stream;

import com.google.gson.JsonArray;
import com.taltalor.romexis.jsonmessage.JsonParts;
import com.taltalor.romexis.jsonmessage.JsonRequest;
import com.taltalor.romexis.jsonmessage.JsonResponse;
import com.taltalor.romexis.jsontcp.AbstractProcessConnection;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps no state of its own. The subclass shown handles inbound traffic and uses these helpers and
 * constants to build outgoing requests.
 */
public abstract class StreamProcessConnection extends AbstractProcessConnection {

    private static final Logger logger = LogManager.getLogger(StreamProcessConnection.class);

    /**
     * Each value entry in a request's values array is tagged with one of these strings. The
     * receiving side picks entries out by matching the tag, so both ends must use identical
     * spellings.
     */
    public static final String  GENERIC_COMMAND_TYPE = "generic-command";
    public static final String  GENERIC_ARGUMENT_TYPE = "generic-argument";
    public static final String  SERIAL_NUMBER_TYPE = "serial-number";
    public static final String  UNIT_NAME_TYPE = "unit-name";
    public static final String  SOURCE_URL_CONFIGURATION_TYPE = "source-url-configuration";



    // Request numbers.
    public static final int     SOLANNA_START_REQUEST = 1;
    public static final int     SOLANNA_STOP_REQUEST = 2;
    public static final int     SOLANNA_PHOTO_REQUEST = 3;
    public static final int     SOLANNA_FREEZE_ON_REQUEST = 4;
    public static final int     SOLANNA_FREEZE_OFF_REQUEST = 5;
    public static final int     SOLANNA_CLOSE_REQUEST = 6;
    public static final int     SOLANNA_PHOTO_TAKEN = 7;
    public static final int     SOLANNA_START_RECORDING_REQUEST = 8;
    public static final int     SOLANNA_STOP_RECORDING_REQUEST = 9;
    public static final int     SOLANNA_VIDEO_CLIP_TAKEN = 10;
    /**
     * No command is defined for number 11, so the sequence jumps from 10 to 12, and the response
     * numbers do the same.
     */
    public static final int     SOLANNA_PATIENT_CHANGED_REQUEST = 12;
    public static final int     SOLANNA_GENERIC_COMMAND_REQUEST = 13;
    public static final int     SOLANNA_MODE_REQUEST = 14;
    public static final int     SOLANNA_ASK_PHOTO_REQUEST = 15;
    public static final int     SOLANNA_NEXTMODE_REQUEST = 16;
    public static final int     SOLANNA_SEND_URL_CONFIGURATION_REQUEST = 17;

    // Status request numbers.
    public static final int     SOLANNA_STATUS_FREEZE_REQUEST = 51;
    public static final int     SOLANNA_STATUS_RECORDING_REQUEST = 52;
    public static final int     SOLANNA_STATUS_SWITCH_DISPLAY_REQUEST = 53;
    public static final int     SOLANNA_STATUS_VIDEO_STREAM_REQUEST = 54;

    // Response numbers (request number + 700).
    public static final int     SOLANNA_START_RESPONSE = 701;
    public static final int     SOLANNA_STOP_RESPONSE = 702;
    public static final int     SOLANNA_PHOTO_RESPONSE = 703;
    public static final int     SOLANNA_FREEZE_ON_RESPONSE = 704;
    public static final int     SOLANNA_FREEZE_OFF_RESPONSE = 705;
    public static final int     SOLANNA_CLOSE_RESPONSE = 706;
    public static final int     SOLANNA_PHOTO_TAKEN_RESPONSE = 707;
    public static final int     SOLANNA_START_RECORDING_RESPONSE = 708;
    public static final int     SOLANNA_STOP_RECORDING_RESPONSE = 709;
    public static final int     SOLANNA_VIDEO_CLIP_TAKEN_RESPONSE = 710;
    public static final int     SOLANNA_PATIENT_CHANGED_RESPONSE = 712;
    public static final int     SOLANNA_GENERIC_COMMAND_RESPONSE = 713;
    public static final int     SOLANNA_MODE_RESPONSE = 714;
    public static final int     SOLANNA_ASK_PHOTO_RESPONSE = 715;
    public static final int     SOLANNA_NEXTMODE_RESPONSE = 716;
    public static final int     SOLANNA_SEND_URL_CONFIGURATION_RESPONSE = 717;

    // Status response numbers.
    public static final int     SOLANNA_STATUS_FREEZE_RESPONSE = 751;
    public static final int     SOLANNA_STATUS_RECORDING_RESPONSE = 752;
    public static final int     SOLANNA_STATUS_SWITCH_DISPLAY_RESPONSE = 753;

    public StreamProcessConnection() {
    }

    /**
     * Builds the values in order: serial number, command name, then one entry per argument. For
     * example, serial null, command "reset" and arguments ["a","b"] give [command reset, argument
     * a, argument b].
     */
    protected void requestGenericCommand(String serialNumber, String commandName, List<String> arguments)
            throws IOException {
        JsonArray values = new JsonArray();

        // A null or empty serial leaves out the serial entry entirely. A receiver that requires a
        // serial will then drop the command.
        if (serialNumber != null && !serialNumber.isEmpty()) {
            values.add(JsonParts.createValue(SERIAL_NUMBER_TYPE, serialNumber));
        }
        values.add(JsonParts.createValue(GENERIC_COMMAND_TYPE, commandName));
        // Each list element becomes its own generic-argument entry. addAll then flattens these
        // entries into values instead of nesting a second array.
        JsonArray args = JsonParts.createJsonArray(GENERIC_ARGUMENT_TYPE, arguments);
        values.addAll(args);

        logger.trace("Enqueue generic command: " + commandName);
        // The request goes into the connection's queue rather than being written directly. The
        // trace log records only the command name.
        this.enqueue(new JsonRequest(SOLANNA_GENERIC_COMMAND_REQUEST, values));
    }

    /**
     * Acknowledges a generic command with number 713 and no values.
     */
    public void sendGenericCommandResponse() throws IOException {
        sendResponse(new JsonResponse(SOLANNA_GENERIC_COMMAND_RESPONSE));
    }

    /**
     * Wraps each payload string as a generic-argument entry. The literal here is the same text as
     * GENERIC_ARGUMENT_TYPE.
     */
    protected JsonRequest createRequest(int command, List<String> payload) {
        return new JsonRequest(command, JsonParts.createJsonArray("generic-argument", payload));
    }

    /**
     * Builds a request that carries only the command number and no values.
     */
    protected JsonRequest createRequest(int command) {
        return new JsonRequest(command);
    }
}
