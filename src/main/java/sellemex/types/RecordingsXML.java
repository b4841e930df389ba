/*
 * Holds the list of Record entries that the Simple XML framework reads and writes under a
 * TaltalorJawTrackingSession root element.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="TaltalorJawTrackingSession")
public class RecordingsXML implements Serializable{
	
	private static final long serialVersionUID = 1L;


	/**
	 * Inline means each Record sits directly under the root as a Record element, with no wrapping
	 * list element. The no-argument constructor leaves the list null.
	 */
	@ElementList(type = Record.class, entry="Record", inline=true)
	private ArrayList<Record> m_records;
	
	public RecordingsXML(){
		m_records=null;
	}
	
	public RecordingsXML(ArrayList<Record> records){
		m_records=records;
	}

	public ArrayList<Record> getList() {
		return m_records;
	}

	public void setList(ArrayList<Record> records) {
		m_records = records;
	}
	

}
