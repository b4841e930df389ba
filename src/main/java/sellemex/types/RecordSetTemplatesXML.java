/*
 * Root XML element that holds a list of record set templates; an empty file loads as an empty
 * list.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="TaltalorJawTrackingRecordSetTemplates")
public class RecordSetTemplatesXML implements Serializable{	
	@ElementList(type=RecordSetTemplate.class, entry="RecordSetTemplate", inline=true, required=false)
	private ArrayList<RecordSetTemplate> m_Templates = new ArrayList<RecordSetTemplate>();
	
	public RecordSetTemplatesXML(){
	}
	
	public RecordSetTemplatesXML(ArrayList<RecordSetTemplate> templates){
		// The list is kept by reference, not copied.
		m_Templates = templates;
	}
	
	public ArrayList<RecordSetTemplate> getTemplates(){
		return m_Templates;
	}
}
