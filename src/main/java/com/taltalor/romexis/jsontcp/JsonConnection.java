package com.taltalor.romexis.jsontcp;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Json connection handles the Json inputs and outputs from the connection.
 *
 */
public class JsonConnection implements InputThread.Listener {
	
	private static final Logger logger = LogManager.getLogger(JsonConnection.class);



	/**
	 * The Json listener for the connection
	 * The JsonConnection delegates received messages to such a listener.
	 *
	 */
	public  interface Listener {
	    public void handleJson(JsonObject data);
	    
	    /**
	     * Closes the connection and all its entities.
	     * @throws IOException 
	     */
	    public void closeConnection() throws IOException;
	}
	
	/**
	 * Listens to data received from the connection
	 */
	protected final Listener m_listener;

	protected IBearer m_bearer = null;
	
	protected JsonInputThread m_jsonInputThread = null;
	
	protected OutputStream m_outputStream = null;
	
	/**
	 * Base constructor
	 * @param listener
	 */
	public JsonConnection(Listener listener)
	{
		m_listener = listener;
	}
	
	/**
	 * Set the bearer connection
	 * @param b
	 */
	public void setBearer(IBearer b)
	{
		m_bearer = b;
	}
	
   
	/**
	 * Starts connection's input. If the input is already active, then it is
	 * closed.
	 * @throws IOException 
	 */
	public void start() throws IOException
	{
		// Interrupts any earlier input thread before a new one reads from the bearer.
		stop();
		// The bearer must be set first. The output stream is fetched before the thread starts, so
		// send works as soon as start returns.
		m_outputStream = m_bearer.getOutputStream();
		logger.trace("Start json input thread");
		m_jsonInputThread = new JsonInputThread("JsonInput from " + m_bearer.toString(), m_bearer,
				this);
		m_jsonInputThread.start();
	}
			
	
	/**
	 * Stops the input thread
	 */
	public void stop()
	{
		if(m_jsonInputThread != null){
			// Interrupt alone does not unblock a socket read. close() also closes the bearer,
			// which ends it.
			m_jsonInputThread.interrupt();
		}
	}
	
	/**
	 * Returns the connected state
	 * @return
	 */
    public boolean isConnected()
    {
    	return m_bearer != null && m_bearer.isConnected();
	}
	
    
    /**
     * Outputs the json object to stream
     * @param data
     * @throws IOException 
     */
    public void send(JsonObject data)throws IOException
    {
    	// Sends made before start are logged and dropped without an exception.
    	if(m_outputStream == null){
    		logger.error("JsonConnection is not started, cannot send");
    		return;
    	}
		// Objects go out back to back with no separator. The receiving JsonReader splits them by
		// JSON structure.
		byte[] outputJson  = data.toString().getBytes(Charset.forName("UTF-8"));
		m_outputStream.write(outputJson);
		m_outputStream.flush();
    }
    
    /**
	 * Closes the connection.  
	 * @throws IOException 
	 */
	public void close() throws IOException
	{
		stop();
		if(m_outputStream != null){
			m_outputStream.close();
		}
		if(m_bearer != null){
			m_bearer.close();
		}
	}

	@Override
	public void handleObject(Object data) {
		logger.trace("Handle object to handle json");
		try{
		// A non-object message or a malformed member is logged and skipped, so the input thread
		// keeps reading.
		m_listener.handleJson((JsonObject) data);
		}catch(ClassCastException | IllegalStateException e){
			logger.warn("Error handling inbound data: " + e.toString());
		}
	}

	@Override
	public void closeConnection() throws IOException {
		m_listener.closeConnection();
		
	}
	
}
