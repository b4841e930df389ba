/*
 * Request form of JsonMessage; AbstractProcessConnection wraps it under "request" and records its
 * command as the active request.
 */
package com.taltalor.romexis.jsonmessage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Json Request message
 *
 */
public class JsonRequest extends JsonMessage {

	
	public JsonRequest(int command, JsonArray values) {
		super(command, values);
	}

	

	public JsonRequest(int command)
	{
		super(command);
    }

	public JsonRequest(JsonObject req)
	{
		super(req);
    }
	
}
