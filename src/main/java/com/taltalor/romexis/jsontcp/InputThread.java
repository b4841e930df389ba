package com.taltalor.romexis.jsontcp;

import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thread reading an connection stream, parses the buffer and processes
 * messages received from sockets.  The thread stops if the connection
 * is terminated.
 * 
 *
 */
public abstract class InputThread extends Thread {
	private static final Logger logger = LogManager.getLogger(InputThread.class);
	/**
	 * Base class for listener of received messages.
	 *
	 */
	public  interface Listener {
		/**
		 * Handles a message object, which is a result of parsing the socket content.
		 * @param data
		 */
        public void handleObject(Object data);
        
        /**
    	 * Closes the connection and all its entities.
    	 * @throws IOException 
    	 */
    	public void closeConnection() throws IOException;
    	
	}
	
	protected final IBearer m_bearer;

    protected InputStream m_inputStream = null;
   
    /**
     * Checked only between receives, so a read that is already blocked keeps waiting until data
     * arrives or the stream fails.
     */
    protected boolean m_terminate = false;

    protected final Listener m_listener;
    
    /**
     * Creates the thread
     * @param name
     * @param bearer
     * @param listener is called after the object is parsed from buffer
     */
    public InputThread(String name, IBearer bearer, Listener listener)
    {
    	super(name);
        m_bearer = bearer;
        m_listener = listener;
    }

    @Override
    public void run()
    {
        try {
        	m_inputStream = m_bearer.getInputStream();
            inputInitialize(m_inputStream);
            while(!m_terminate) {
            	// Any exception, including one from a closed socket, ends the loop and is passed
            	// to inputError.
            	inputReceive(m_inputStream);
            }
        } catch (IOException ex) {
            // IOException is not logged here. inputError decides what happens, and by default it
            // does nothing.
            inputError(ex);
        	
        } catch (Exception ex) {
        	logger.debug(ex.toString(), ex);
            inputError(ex);
        }
        finally{
            try {
            	// On every exit from the loop, the listener is told before the stream is closed.
            	closeConnection();
				if (m_inputStream != null) {
					m_inputStream.close();
                	m_inputStream = null;
				}
			} catch (IOException e) {
			}		
        }
    }
    
    
    /**
     * Closes the receive thread
     */
   public void close()
   {
	   // Takes effect only at the next loop check and does not interrupt a blocked read.
	   m_terminate = true;
   }
    
    
    /**
     * Closes the connection from the socket and closes the socket input and output streams.
     * @throws IOException 
     */
    protected void closeConnection() throws IOException
    {
    	if(m_listener != null){
			m_listener.closeConnection();
		}
	}
    
    /**
     * Received objects after input parsing are handled with this method.
     * @param data is usually an object of some class.
     */
    protected void handleObject(Object data) {
		if(m_listener != null){
			m_listener.handleObject(data);
		}
	}
    
    /**
     * Initialization logic to be run after the streams have been initialized.
     * @throws IOException 
     */
    protected abstract void inputInitialize(InputStream is) throws IOException;
    
    
    /**
     * Receive passes the input stream, which is used to read and parse the data.
     * Upon successful method completion the parsed data is handled with listener's
     * handleObject.
     * 
     * @param is is the stream from which the message should be received.
     * @throws IOException
     */
    protected abstract void inputReceive(InputStream is) throws IOException;
    
    /**
     * Method to handle exceptions from input.
     * Not abstract
     * 
     * @param e
     */
    protected void inputError(Exception e)
    {
    }

}
