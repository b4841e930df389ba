/*
 * Response form of JsonMessage; AbstractProcessConnection accepts one only when its command equals
 * the active request's command plus 700.
 */
package com.taltalor.romexis.jsonmessage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Json Response message
 *
 */
public class JsonResponse extends JsonMessage {

	

	public JsonResponse(int command, JsonArray values) {
		super(command, values);
	}

	
	public JsonResponse(int command)
	{
		super(command);
    }


	public JsonResponse(JsonObject res) {
		super(res);
	}
	
	
}
