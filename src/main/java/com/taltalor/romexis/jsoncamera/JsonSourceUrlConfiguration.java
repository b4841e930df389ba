/*
 * Presents a stored JsonObject as a read-only SourceUrlConfiguration and turns any
 * SourceUrlConfiguration back into JSON. The JSON holds one array under "streamUrlParameters", and
 * JsonUrlConfigurationParameters converts each element of it in both directions.
 * getStreamUrlParameters rebuilds a fresh list from the wrapped object on every call.
 */
package com.taltalor.romexis.jsoncamera;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taltalor.romexis.solanna.camera.SourceUrlConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Implemented as a read-only wrapper for a Json object.
 *
 */

public class JsonSourceUrlConfiguration implements SourceUrlConfiguration {

	public static JsonSourceUrlConfiguration fromJson(JsonObject json) 
	{
		return new JsonSourceUrlConfiguration(json);
	}
	
	public static JsonSourceUrlConfiguration fromJsonString(String json) 
	{
		JsonParser parser = new JsonParser();
		JsonElement jsonElement   = parser.parse(json);
		// Only a JSON object is accepted, so text such as "[1]" or "null" yields null instead of a
		// configuration.
		if(jsonElement == null || jsonElement.isJsonNull() || jsonElement.isJsonObject() == false){
			return null;
		}
		return fromJson(jsonElement.getAsJsonObject());
	}
	
	public JsonSourceUrlConfiguration fromConfiguration(JsonObject json)
	{
		return null;
	}
	
	/**
     * Convert a SourceUrlConfiguration to Json
     */
    public static JsonObject toJson(SourceUrlConfiguration configuration) 
    {
    	if(configuration == null){
    		return null;
    	}
        JsonObject result = new JsonObject();
 
        // Parameter parts
        List<SourceUrlConfiguration.Parameters> params = configuration.getStreamUrlParameters();
        // A null parameter list gives a null result rather than an empty array, so toJsonString
        // then returns the text "null".
        if(params == null){
        	return null;
        }
        
        JsonArray array = new JsonArray();
        // An empty list still writes the key, producing {"streamUrlParameters":[]}.
        if(!params.isEmpty()){
	        for(SourceUrlConfiguration.Parameters parameters:params){
	        	array.add(JsonUrlConfigurationParameters.toJson(parameters));
	        }
        }
        
        result.add(KEY_STREAM_URL_PARAMETERS, array);
        return result;
    }
    
    
    /**
     * Creates a Json String that may be saved
     * 
     * @param configuration
     */
    public static String toJsonString(SourceUrlConfiguration configuration) 
    {
    	JsonObject obj = toJson(configuration);
    	// String.valueOf turns a null object into the four-letter string "null" rather than
    	// throwing.
    	return String.valueOf(obj);
    }
    
    protected final JsonObject m_json;
    
    public static final String KEY_STREAM_URL_PARAMETERS = "streamUrlParameters";
    

    protected JsonSourceUrlConfiguration(JsonObject json)
    {
        m_json = json;
    }
    
	@Override
	public List<SourceUrlConfiguration.Parameters> getStreamUrlParameters() 
	{
		 if(m_json == null){
	        	return null;
	        }
		 
		 JsonElement e = m_json.get(KEY_STREAM_URL_PARAMETERS);
		 // A missing key or a non-array value gives null, which is distinct from an empty array
		 // giving an empty list.
		 if(e == null || !e.isJsonArray()){
			 return null;
		 }
		 
		 JsonArray array = e.getAsJsonArray();
		 List<SourceUrlConfiguration.Parameters> result = new ArrayList<>();
		 for(JsonElement elem:array){
			 // Entries that are not objects are skipped, so [1, {...}] yields a single parameter
			 // set.
			 if(elem == null || !elem.isJsonObject()){
				 continue;
			 }
			 // Each object must carry all six keys, or fromJson throws while reading the absent
			 // one.
			 SourceUrlConfiguration.Parameters p = JsonUrlConfigurationParameters.fromJson(elem.getAsJsonObject());
			 result.add(p);
		 }
    	return result;
	}
	
}
