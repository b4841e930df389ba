package com.taltalor.romexis.jsontcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bearer is a connection, which is able to provide input and output streams
 * and form them an input-output -message transfer channel.
 * 
 * Further, the socket thread should be able to terminate the threads reading the socket, 
 * even if waiting for permanent from socket.
 * 
 * 
 */
public interface IBearer {
	
	/**
	 * Reserves the output stream
	 * @return
	 * @throws IOException
	 */
	public OutputStream getOutputStream() throws IOException;
	
	
	/**
	 * Reserves the input stream
	 * @return
	 * @throws IOException
	 */
	public InputStream getInputStream() throws IOException;
	
	
	/**
	 * Returns a description suitable for debugging
	 * @return
	 */
    public String toString();

   /**
    * Returns the connected state of the bearer 
    */
    public boolean isConnected();
    
    /**
     * Closes the bearer -- and the possible reserved input and output streams
     * @throws IOException 
     */
    
    public void close() throws IOException;
    

}
