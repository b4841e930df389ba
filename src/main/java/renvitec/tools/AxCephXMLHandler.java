/*
 * Converts integration XML between objects and files. writeXml turns an IIntegrationXML into text
 * with its generateXML method and writes it as UTF-8. Each of the three read methods parses a file
 * into one class through a Simple XML Persister. All methods are static and share no state, and
 * file and parse failures are logged through RxLogWriter, so callers see them only as a false or
 * null return.
 */
package renvitec.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import renvitec.axceph.AxCephResultXML;
import renvitec.axceph.AxCephRomexisXML;
import renvitec.axceph.IIntegrationXML;
import renvitec.axceph.RxStatusXML;

import ralradex.tools.RxLogWriter;

public class AxCephXMLHandler {
	
	public static final String DEFAULT_CHARSET = "UTF-8";

	
	/**
	 * Returns true only if the text was written, flushed and the writer closed without an
	 * exception; a path that cannot be opened leaves out null and yields false.
	 */
	public static boolean writeXml(String pathToFile, IIntegrationXML xml){

		File xmlTarget = new File(pathToFile);
		FileOutputStream fos = null;
		OutputStreamWriter out = null;
		boolean writeSuccessful = false;

		try {
			fos = new FileOutputStream(xmlTarget);
			out = new OutputStreamWriter(fos, DEFAULT_CHARSET);
		} catch (UnsupportedEncodingException e1) {
			RxLogWriter.LOG.error(e1);

		} catch (FileNotFoundException e1) {
			RxLogWriter.LOG.error(e1);

		}

		// out is non-null only when both the file stream and the UTF-8 writer were created.
		if(out!=null){
			// generateXML runs outside the try below, so an exception it throws reaches the caller
			// instead of being logged.
			String generatedXML = xml.generateXML();
			
			try {
				try {
					out.write(generatedXML);
					out.flush();
				}finally{
					// Closing the writer also closes fos, and doing it in finally releases the
					// file even when write or flush fails.
					out.close();
				}
				// Reached only after close returns, so a failure while closing also counts as
				// unsuccessful.
				writeSuccessful = true;
			} catch (IOException e) {
				RxLogWriter.LOG.catching(e);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		} else {
			RxLogWriter.LOG.info("Error creating xml file.", true);

		}
		
		return writeSuccessful;
	}


	/**
	 * Returns null when the file is missing or cannot be parsed, or when the Persister throws
	 * anything else, and logs each case differently.
	 */
	public static AxCephResultXML readResultXml(String pathToFile){
		AxCephResultXML readData = null;
		FileInputStream fis = null;

		try{
			fis = new FileInputStream(pathToFile);
			Serializer persister = new Persister();
			readData = persister.read(AxCephResultXML.class, fis);
		}catch(FileNotFoundException e){
			RxLogWriter.LOG.info("Result xml file was not found.", true);
		}catch(XMLStreamException e){
			RxLogWriter.LOG.info("Result xml file was corrupted.", true);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		} finally {
			try {
				// fis stays null when the file was not found, so the close is skipped in that
				// case.
				if(fis!=null)
					fis.close();
				fis = null;
			} catch (IOException e) {
				RxLogWriter.LOG.catching(e);
			}
		}

		return readData;
	}
	
	/**
	 * Same flow as readResultXml, bound to RxStatusXML and with status-specific log messages.
	 */
	public static RxStatusXML readStatusXml(String pathToFile){
		RxStatusXML readData = null;
		FileInputStream fis = null;

		try{
			fis = new FileInputStream(pathToFile);
			Serializer persister = new Persister();
			readData = persister.read(RxStatusXML.class, fis);
		}catch(FileNotFoundException e){
			RxLogWriter.LOG.info("Status xml file was not found.", true);
		}catch(XMLStreamException e){
			RxLogWriter.LOG.info("Status xml file was corrupted.", true);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		} finally {
			try {
				if(fis!=null)
					fis.close();
				fis = null;
			} catch (IOException e) {
				RxLogWriter.LOG.catching(e);
			}
		}

		return readData;
	}

	
	/**
	 * Same flow as readResultXml for AxCephRomexisXML, with a debug log of the path before
	 * opening.
	 */
	public static AxCephRomexisXML readAxCephRomexisXml(String pathToFile){
		RxLogWriter.LOG.debug("Trying to read " + pathToFile);
		AxCephRomexisXML readData = null;
		FileInputStream fis = null;

		try{
			fis = new FileInputStream(pathToFile);
			Serializer persister = new Persister();
			readData = persister.read(AxCephRomexisXML.class, fis);
		}catch(FileNotFoundException e){
			RxLogWriter.LOG.info("Integration xml file was not found.", true);
		}catch(XMLStreamException e){
			RxLogWriter.LOG.info("Integration xml file was corrupted.", true);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		} finally {
			try {
				if(fis!=null)
					fis.close();
				fis = null;
			} catch (IOException e) {
				RxLogWriter.LOG.catching(e);
			}
		}

		return readData;
	}


}
