package renvitec.axceph;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * What the ceph program does when it starts: "run" (just start) or "open" with the file to open.
 */
@Root(name = "action")
public class AxAction extends CephXmlElement{

	public AxAction (){
	}

	public AxAction (String i_action, String i_fileName){
		action = i_action;
		fileName = i_fileName;
	}

	@Element(name = "type", required = false)
	private String action = "run";

	@Element(name = "filename", required = false)
	private String fileName = "";

	public String getAction() {
		return action;
	}

	public String getFileName() {
		return fileName;
	}

	public String getActionString(){
		StringBuffer sb = new StringBuffer();
		sb.append("<action>\n");
		sb.append("<type>" + validateElement(action) + "</type>\n");
		sb.append("<filename>" + validateElement(fileName) + "</filename>\n");
		sb.append("</action>\n");
		return sb.toString();
	}
}
