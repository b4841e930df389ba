package renvitec.axceph;

import java.util.LinkedList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The part of the integration file for the ceph program: its start action and the documents
 * handed over. Export threads add documents at the same time, so adding is synchronized.
 */
@Root(name = "AxCeph")
public class AxCeph {

	public AxCeph (){
	}

	@Element(name = "action", required = false)
	private AxAction action;

	@ElementList(name = "documents", required = false)
	private LinkedList<AxDocument> documents = new LinkedList<AxDocument>();

	public void setAction(AxAction action) {
		this.action = action;
	}

	public synchronized void addDocument(AxDocument document){
		documents.add(document);
	}

	/**
	 * A copy, so it can be walked while other threads add documents.
	 */
	public synchronized LinkedList<AxDocument> getDocuments() {
		return new LinkedList<AxDocument>(documents);
	}

	public synchronized String getAxCephString(){
		StringBuffer sb = new StringBuffer();
		sb.append("<AxCeph>\n");
		if (action != null){
			sb.append(action.getActionString());
		}
		if (!documents.isEmpty()){
			sb.append("<documents>\n");
			for (AxDocument doc : documents){
				sb.append(doc.getDocumentString());
			}
			sb.append("</documents>\n");
		}
		sb.append("</AxCeph>\n");
		return sb.toString();
	}
}
