package renvitec.axceph;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * result.xml: the outcome of a ceph program session. Written with status 1 (pending) when the
 * session starts; the ceph program replaces it when it ends.
 */
@Root(name = "AxCephResultXML")
public class AxCephResultXML implements IIntegrationXML {

	/** session still running */
	public static final int STATUS_PENDING = 1;

	@Element(name = "ResultStatus", required = false)
	private int resultStatus = STATUS_PENDING;

	@Element(name = "ResultMessage", required = false)
	private String resultMessage = "";

	public int getResultStatus() {
		return resultStatus;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	@Override
	public String generateXML(){
		StringBuffer xmlBuffer = new StringBuffer();
		xmlBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xmlBuffer.append("<AxCephResultXML>\n");
		xmlBuffer.append("<ResultStatus>" + resultStatus + "</ResultStatus>\n");
		xmlBuffer.append("<ResultMessage>" + new CephXmlElement().validateElement(resultMessage) + "</ResultMessage>\n");
		xmlBuffer.append("</AxCephResultXML>\n");
		return xmlBuffer.toString();
	}
}
