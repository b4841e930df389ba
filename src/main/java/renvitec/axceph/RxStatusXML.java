package renvitec.axceph;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Status data with root element "AxCephComData".
 * The status field holds the time of the last status update in milliseconds.
 */
@Root(name = "AxCephComData")
public class RxStatusXML implements IIntegrationXML {
	
	/** The file name of the status file */
	public final static String STATUS_XML = "status.xml";
	public final static long INTERVAL = 3000;	
	public final static long TIMEOUT = 10000;
	
	/** the time of the last status update in milliseconds, kept as String */
	@Element(name = "Status", required = false)
	private String status = ""+new Date().getTime();
	
	public String getStatus() {
		return status;
	}

	/**
	 * Throws NumberFormatException when status is empty or not a whole number, for example after
	 * reading an empty Status element.
	 */
	public long getStatusValue() {
		return Long.parseLong(status);
	}
	
	public void setStatus(String status) {
		this.status = status;
	}

	
	public void updateStatus(){
		status = Long.toString(new Date().getTime());
	}
	
	@Override
	public String generateXML(){
		StringBuffer xmlBuffer = new StringBuffer();
		xmlBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xmlBuffer.append("<RxStatusXML>\n");
		// Only the status value is written. After updateStatus it is always the digits of a
		// millisecond time.
		xmlBuffer.append("<Status>"+status+"</Status>\n");
		xmlBuffer.append("</RxStatusXML>\n");
		return xmlBuffer.toString();
	}
}
