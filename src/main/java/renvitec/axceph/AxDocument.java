package renvitec.axceph;

import java.util.LinkedList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One document of the integration: an image, or an analysis, superimposition or VTO with its
 * files. The id is the image ID of the document's image.
 */
@Root(name = "document")
public class AxDocument extends CephXmlElement{

	public AxDocument (){
	}

	@Element(name = "id", required = false)
	private String id = "";

	@Element(name = "doctype", required = false)
	private String docType = "";

	@ElementList(name = "files", required = false)
	private LinkedList<AxFile> files = new LinkedList<AxFile>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDocType() {
		return docType;
	}

	public void setDocType(String docType) {
		this.docType = docType;
	}

	public LinkedList<AxFile> getFiles() {
		return files;
	}

	public void addFile(AxFile file){
		files.add(file);
	}

	public boolean hasFiles(){
		return files != null && !files.isEmpty();
	}

	/**
	 * The files of the given type, compared ignoring case; an empty list when none.
	 */
	public LinkedList<AxFile> getFilesByFileType(String fileType){
		LinkedList<AxFile> result = new LinkedList<AxFile>();
		if (files != null){
			for (AxFile file : files){
				if (file.getFileType() != null && file.getFileType().equalsIgnoreCase(fileType)){
					result.add(file);
				}
			}
		}
		return result;
	}

	public String getDocumentString(){
		StringBuffer sb = new StringBuffer();
		sb.append("<document>\n");
		sb.append("<id>" + validateElement(id) + "</id>\n");
		sb.append("<doctype>" + validateElement(docType) + "</doctype>\n");
		if (hasFiles()){
			sb.append("<files>\n");
			for (AxFile file : files){
				sb.append(file.getFileString());
			}
			sb.append("</files>\n");
		}
		sb.append("</document>\n");
		return sb.toString();
	}
}
