package com.taltalor.romexis.jsonmessage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * JsonMessage is base class for all Json based messages
 * 
 * Each Json message has two parts 
 * - command identified with an integer
 * - values, which are represented with an array 
 *
 */
public class JsonMessage {

	
	
	protected static final String KEY_COMMAND = "command";
    protected static final String KEY_VALUES = "values";
	
    public static final int COMMAND_UNKNOWN = -1;
    
	/**
	 * Built messages always hold a command and a values array. A wrapped object is used as is and
	 * may lack either.
	 */
	final JsonObject m_messageObject;
	
	
	/**
	 * Create the JsonMessage with values
	 * 
	 * @param command
	 * @param values
	 */
	public JsonMessage(int command, JsonArray values)
	{
		JsonObject msg = new JsonObject();
		msg.addProperty(KEY_COMMAND, command);
		// A null array is replaced, so a built message always has a values member.
		if(values == null){
			 values = new JsonArray();
		}
		msg.add(KEY_VALUES, values);
        m_messageObject = msg;
    }
	
	
	/**
	 * Creates a Json message without values
	 * 
	 * @param command
	 */
	public JsonMessage(int command)
	{
		this(command, null);
    }

	
	/**
	 * Built an message object from a JsonObject
	 * @param msg
	 */
	public JsonMessage(JsonObject msg)
	{
        // Wraps without copying, so later changes to msg show in this message.
        m_messageObject = msg;
    }
	
	
	/**
	 * Returns the command value
	 * @return
	 */
	public int getCommand()
	{
		if(m_messageObject == null){
			return COMMAND_UNKNOWN;
		}
		// The command member must be present and numeric, otherwise this throws.
		return m_messageObject.get(KEY_COMMAND).getAsInt();
	}
	
	
	/**
	 * Values may be 'null' if no values were given
	 * 
	 * @return
	 */
	public JsonArray getValues(){
		JsonArray values = null;
		// A missing or non-array member gives null. A null wrapped object throws here, unlike in
		// getCommand.
		JsonElement valuesElement = m_messageObject.get(KEY_VALUES);
		if(valuesElement != null && valuesElement.isJsonArray()){
			values = valuesElement.getAsJsonArray();
		}
		return values;
	}
	
	public JsonObject getJsonObject()
	{
		return m_messageObject;
	}
	
}
