/*
 * Holds a list of AxDocument entries and writes them as a Romexis XML fragment, with each document
 * rendered by its own getDocumentString in list order.
 */
package renvitec.axceph;

import java.util.LinkedList;

import org.simpleframework.xml.ElementList;

public class Romexis{
	
	public Romexis ()  {
		documents = new LinkedList<AxDocument>();
	}
	
	/**
	 * Keeps the caller's list itself, not a copy, so changes made through either reference show in
	 * both. If the list is null, addDocument throws NullPointerException.
	 */
	public Romexis (LinkedList<AxDocument> i_documents){
		documents = i_documents;
	}
	
	@ElementList (name = "documents", required = false)
	private LinkedList<AxDocument>  documents;

	public void addDocument(AxDocument i_document){
		documents.add(i_document);
	}
	
	/**
	 * @return the documents
	 */
	public LinkedList<AxDocument> getDocuments() {
		return documents;
	}

	/**
	 * @param documents the documents to set
	 */
	public void setDocuments(LinkedList<AxDocument> documents) {
		this.documents = documents;
	}

	public String getRomexisString (){
		StringBuffer sb = new StringBuffer();
		sb.append("<Romexis>\n");
		
		// A null or empty list writes only the Romexis tags and leaves out the documents element.
		if (documents != null && !documents.isEmpty()){
			sb.append("<documents>\n");
			for (AxDocument doc: documents){
				sb.append(doc.getDocumentString());
			}
			sb.append("</documents>\n");
		}
		
		sb.append("</Romexis>\n");
		return sb.toString();
	}
	
}
