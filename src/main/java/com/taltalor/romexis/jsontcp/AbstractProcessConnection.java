package com.taltalor.romexis.jsontcp;

import com.google.gson.JsonObject;
import com.taltalor.romexis.jsonmessage.JsonRequest;
import com.taltalor.romexis.jsonmessage.JsonResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * AbstractProcessConnection represents base functionality to handle the TCP connection between devices.
 * 
 * The object wraps a TCP connection and base functionality for processing json messages over it.
 * The communication is based on requests and responses.  Sending messages is implemented in asynchronous
 * and single threaded request-response -paradigm.  Receiving requests or responses is handled asynchronously from all directions.
 * 
 * There may be multiple devices behind the TCP connection, but a single device is addressed at a time. 
 *
 */


public abstract class AbstractProcessConnection implements  JsonConnection.Listener {

	
	private static final Logger logger = LogManager.getLogger(AbstractProcessConnection.class);
	
	/**
	 * Values for serialization
	 */
	protected static final String KEY_REQUEST = "request";
    protected static final String KEY_RESPONSE = "response";
    
    
    public static final int NO_REQUEST = -1;
    /**
     * A response's command is its request's command plus this base, so a reply to request 5
     * carries 705.
     */
    public static final int RESPONSE_BASE = 700;
    
    /**
	 * Listens to data received from the connection
	 */
	protected final JsonConnection m_jsonConnection;
	
	/**
	 * Requests wait here until connected with no request pending. Guarded by m_requestQueueLock.
	 */
	protected List<JsonRequest> m_requestQueue = new ArrayList<>();
	protected final Object m_requestQueueLock = new Object();
	
	/**
	 * Stores the msg type of current request
	 * 
	 * Only a single msg request may be sent and pending on a single connection
	 */
	protected int m_activeRequestType = -1;
	
    /**
	 * Base constructor
	 */
	public AbstractProcessConnection()
	{
		m_jsonConnection = new JsonConnection(this);
	}
	/**
	 * Sets the connected bearer.  A single connection may only have a single bearer
	 * set once.
	 * This must be called before start is. 
	 * 
	 * @param b
	 */
	public void setConnectedBearer(IBearer b)
	{
		m_jsonConnection.setBearer(b);
	}
	
	/**
	 * Starts the connection and the possible active request
	 * @throws IOException 
	 */
	public void start() throws IOException
	{
		logger.debug("Sending start to jsonconn");
		m_jsonConnection.start();
		// Requests queued before start are sent once the connection is up.
		processQueue();
	}
	
	
	/**
	 * Stops the input of this connection.
	 */
	public void stop()
	{
		m_jsonConnection.stop();
	}
	
	public boolean isConnected()
	{
		return m_jsonConnection != null && m_jsonConnection.isConnected();
	}
	
	/**
	 * Stops and closes the connection.
	 */
	public void close()
	{
		if (m_jsonConnection != null) {
			stop();
			try {
				m_jsonConnection.close();
			} catch (IOException e) {
				 logger.catching(e);
			}
		}
	}
	
	
	/**
	 * Sends the request and marks it as the active request
	 * @param req
	 * @throws IOException
	 */
	protected void sendRequest(JsonRequest req) throws IOException
	{
		// Set before writing, so a response read on the input thread right after the write can
		// already be matched.
		m_activeRequestType = req.getCommand();
		JsonObject message = new JsonObject();
		message.add(KEY_REQUEST, req.getJsonObject());
		sendMessage(message);
	}
	
	/**
     * Sends the response
     * @param resp
	 * @throws IOException 
     */public void sendResponse(JsonResponse resp) throws IOException 
	{
		JsonObject message = new JsonObject();
		message.add(KEY_RESPONSE, resp.getJsonObject());
		sendMessage(message);
    }
	
	/**
	 * Sends the json message over socket
	 * @param message
	 * @throws IOException 
	 */
	protected void sendMessage(JsonObject message)  throws IOException 
	{
		m_jsonConnection.send(message);
	}

	
	/**
	 * Adds a request to the queue and processes the queue.
	 * @param req
	 */
	public void enqueue(JsonRequest req)
    {
		// May be called before start or while disconnected; the request then waits in the queue.
		synchronized (m_requestQueueLock) {
			m_requestQueue.add(req);
		}
		processQueue();
    }

	/**
	 * Checks the queue and sends the next entry if no request is active.
	 * On a send error the connection is closed.
	 */
	protected void processQueue() {
		// While disconnected the queue is left as is; start or the next response drains it.
		if(!isConnected()){
			return;
		}
		logger.trace("Process queue of " + m_requestQueue.size());
		try {
			synchronized (m_requestQueueLock) {
				// Sending inside the lock keeps two callers from both seeing no active request and
				// sending at once.
				if(m_requestQueue != null && ! m_requestQueue.isEmpty() &&
						m_activeRequestType == NO_REQUEST){
					JsonRequest req = m_requestQueue.remove(0);
					sendRequest(req);
				}
			}
		} catch (IOException e) {
			logger.debug("Error sending: " + e.toString());
			// A failed send closes the whole connection. The request already removed from the
			// queue is not put back.
			try {
				if(m_jsonConnection != null){
					m_jsonConnection.close();
				}	
				closeConnection();
			} catch (IOException e1) {
				// ignore.
			}
		}
	}
	
	
	
	
	/**
	 * Handles received the requests for this object.
	 * 
	 * @param request
	 */
	protected abstract void handleInboundRequest(JsonRequest request);
	
	/**
	 * Handles received the response for this object.
	 * 
	 * @param response
	 */
	protected abstract void handleInboundResponse(JsonResponse response);
	

	/**
	 * Handles the inbound Json from Bearer and differentiates request and response
	 * to according handler. 
	 * 
	 * This overrides JsonConnection listener method. 
	 * 
	 */
	@Override
    public void handleJson(JsonObject data)
	{
		logger.trace("Handle json " +data.toString());
        // getAsJsonObject throws ClassCastException when the member isn't an object;
        // JsonConnection.handleObject catches it.
        JsonObject res = data.getAsJsonObject(KEY_RESPONSE);
        JsonResponse jsonResponse;
        if(res != null){
        	jsonResponse = new JsonResponse(res);
        	// Note: responses not matching the active request will be ignored.
        	if (clearActiveRequest(jsonResponse)) {
        		handleInboundResponse(jsonResponse);
        	}
        	// Runs after every response, but it only sends when the response above cleared the
        	// active request.
        	processQueue(); // pick the next request to the queue
        }
        else{
	    	// A message with neither key reaches the handler as a request wrapping null, whose
	    	// command is COMMAND_UNKNOWN.
	    	JsonObject req = data.getAsJsonObject(KEY_REQUEST);
	      	JsonRequest jsonRequest = new JsonRequest(req);
	        handleInboundRequest(jsonRequest);
        }
    }
	
	/**
	 * Checks whether response belongs to current request and updates status accordingly.
	 * The returned 'boolean' defines whether the response is accepted and how it should
	 * be processed.
	 * 
	 * @param jsonResponse
	 * @return
	 */
	protected boolean clearActiveRequest(JsonResponse jsonResponse) {
		int command = jsonResponse.getCommand();
		logger.trace("Inbound response " + command);
		// Commands of 700 or less are never responses, and the active request stays pending.
		if(command <= RESPONSE_BASE){
			return false;
		}
		
		if (m_activeRequestType == NO_REQUEST) {
			logger.warn("Response received without a request, ignoring");
			return false;
		}
    	
		// Example: with request 5 active, only command 705 is accepted; 706 is logged and dropped.
		if (m_activeRequestType + RESPONSE_BASE != command) {
			logger.warn("Active command was " + m_activeRequestType + " but received response " + command +
					", ignoring");
			return false;
		}
		    	
		// this is en eligible response for active request
		m_activeRequestType = NO_REQUEST;
		return true;
	}
	
	@Override
    public abstract void closeConnection() throws IOException;
}
