package com.taltalor.romexis.jsonmessage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds JsonObject parts
 * 
 * Each part has a 'type' -string and a 'data' part
 * 
 * Value types  vary as string, integers etc.
 *
 */
public class JsonParts {

	public static final String KEY_TYPE = "type";
	
	/**
	 * Data is stored in a JsonObject with a single key-value pair
	 */
	public static final String KEY_DATA = "data";
	public static final String KEY_STRING_DATA = "datastring";
	
	
	
	/**
	 * Create a value JsonObject as follows
	 *  {type: type, data: {datastring: dataString}}
	 * @param type
	 * @param dataString
	 * @return
	 */
	public static JsonObject createValue(String type, String dataString)
	{
		// Example: createValue("name", "abc") gives {"type":"name","data":{"datastring":"abc"}}. A
		// null dataString is stored as JSON null.
		JsonObject result = new JsonObject();
		result.addProperty(KEY_TYPE, type);

		JsonObject dataObject = new JsonObject();
		dataObject.addProperty(KEY_STRING_DATA, dataString);
		result.add(KEY_DATA, dataObject);
		return result;
	}
	
	
	/**
	 * Create a value JsonObject as follows
	 *  {type: type, data: {datakey:value}}  
	 * @param type
	 * @param dataObject
	 * @return
	 */
	public static JsonObject createValue(String type, JsonObject dataObject)
	{
		JsonObject result = new JsonObject();
		result.addProperty(KEY_TYPE, type);
		// dataObject is added as given; a null one is stored as JSON null.
		result.add(KEY_DATA, dataObject);
		return result;
	}
	
	
	/**
	 * Parse String data from the object or default value if failed.
	 * @param value
	 * @param defaultValue
	 * @return
	 */
	public static String readStringValue(JsonObject value, String defaultValue)
	{
		if(value == null){
			return defaultValue;
		}
		JsonElement dataElement = value.get(KEY_DATA);
		if(dataElement == null){
			return defaultValue;
		}
		if (!dataElement.isJsonObject()) {
			return defaultValue;
		}
		JsonObject dataObject = dataElement.getAsJsonObject();
        JsonElement stringElement = dataObject.get(KEY_STRING_DATA);
        // JSON null is not a primitive, so a null datastring also yields the default.
        if(stringElement == null || !stringElement.isJsonPrimitive()){
        	return defaultValue;
        }
        return stringElement.getAsString();
	}
	
	/**
	 * Parse object value from the object or default value if failed
	 * @param value
	 * @param defaultValue
	 * @return
	 */
	public static JsonObject readObjectValue(JsonObject value, JsonObject defaultValue)
	{
		if(value == null){
			return defaultValue;
		}
		JsonElement dataElement = value.get(KEY_DATA);
		if(dataElement == null){
			return defaultValue;
		}
		if (!dataElement.isJsonObject()) {
			return defaultValue;
		}
		return dataElement.getAsJsonObject();
	}
	
	/**
	 * Parse type value from the object or default value if failed
	 * @param value
	 * @param defaultValue
	 * @return
	 */
	public static String readType(JsonObject value, String defaultValue)
	{
		if(value == null){
			return defaultValue;
		}
		JsonElement typeElement = value.get(KEY_TYPE);
		if(typeElement == null){
			return defaultValue;
		}
		if (!typeElement.isJsonPrimitive()) {
			return defaultValue;
		}
		return typeElement.getAsString();
	}
	
	public static JsonArray createJsonArray(String type, List<String> stringValues)
	{
		JsonArray result = new JsonArray();
		// A null type or list gives an empty array, never null.
		if(type == null || stringValues == null){
			return result;
		}
		for(String elem :stringValues){
			result.add(createValue(type,  elem));
		}
		return result;
	}
	
	/**
	 * Read list of strings in the array.
	 * The array should contain string parts
	 * 
	 * @param type
	 * @param array
	 * @return
	 */
	public static List<String> readStringValues(String type, JsonArray array)
	{
		List<String> result = new ArrayList<>();
		if(type == null || array == null){
			return result;
		}
		for(JsonElement elem:array){
			// Every element must be a JSON object; getAsJsonObject throws on anything else.
			JsonObject obj = elem.getAsJsonObject();
			// The "" default keeps equals from meeting null when an element has no type.
			String elementType = readType(obj, "");
			if(elementType.equals(type)){
				// Elements of other types are skipped. A matching element without string data adds
				// null.
				result.add(readStringValue(obj, null));
			}
		}
		return result;
	}
}
