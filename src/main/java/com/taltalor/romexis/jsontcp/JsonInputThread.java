package com.taltalor.romexis.jsontcp;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Thread to handle incoming messages in Json.
 * The class handles only Json object messages.
 * 
 *
 */
public class JsonInputThread extends InputThread
{

	private static final Logger logger = LogManager.getLogger(JsonInputThread.class);

	

    
    /**
     * The parser is used to process received string, which should be
     * in Json format.
     */
    protected final JsonParser m_jsonParser;
    
    protected JsonReader m_jsonReader = null;
 
    /**
     * Creates the thread
     * @param name
     * @param bearer
     * @param listener is called after the object is parsed from buffer
     */
    public JsonInputThread(String name, IBearer bearer, Listener listener)
	{
		super(name, bearer, listener);
		m_jsonParser = new JsonParser();
	}
    
	@Override
	public void inputInitialize(InputStream is){
		 m_jsonReader = new JsonReader(new InputStreamReader(is, StandardCharsets.UTF_8 ));  
		 // Lenient mode lets one reader take several top-level objects in a row from the stream,
		 // which is how messages arrive.
		 m_jsonReader.setLenient(true);
	}

	@Override
	public void inputReceive(InputStream is) throws IOException {
		JsonObject jsonObject = null;
		logger.trace("Waiting for input");
		if (m_jsonReader.hasNext()) {
			// hasNext blocks until data arrives. A non-object top-level value makes
			// getAsJsonObject throw IllegalStateException, which ends the thread.
			jsonObject = m_jsonParser.parse(m_jsonReader).getAsJsonObject();
		}
		if(jsonObject != null){
			logger.trace("Json Message received : " + jsonObject.toString());
			handleObject(jsonObject);
		}
		else{
			logger.warn("Received null json object");
		}
	}
    

}
