/*
 * Stores a named list of records as a reusable layout and turns them into stub records that keep
 * only each comment. A stub gets the template name as its workflow and has no poses, so
 * Record.isStub is true for it.
 */
package sellemex.types;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

@Element(name = "RecordSetTemplate")
public class RecordSetTemplate {
	
	@Attribute(name ="Name")
	protected String m_Name = "New record set template";

	public String getName() {
		return m_Name;
	}
	
	public void setName(String name) {
		m_Name = name;
	}

	@ElementList(type = Record.class, entry = "Record", inline = true)
	protected ArrayList<Record> m_Records;
	
	public RecordSetTemplate(){
	}
	
	public RecordSetTemplate(ArrayList<Record> records){
		// This runs after the field initializer, so stubs made here get the default name as their
		// workflow, not a name set later.
		m_Records = createFrom(records);
	}
	
	private ArrayList<Record> createFrom(ArrayList<Record> records){
		ArrayList<Record> stubs = new ArrayList<Record>();
		
		if ( records != null ) {
			for(Record rec : records){
				// Null entries are skipped, so the stub list can be shorter than the input.
				if ( rec != null ){
					Record newRecordPlaceHolder = new Record();
					newRecordPlaceHolder.setComment(rec.getComment());
					newRecordPlaceHolder.setWorkflow(m_Name);
					stubs.add(newRecordPlaceHolder);
				}
			}
		}
		return stubs;
	}
	
	public ArrayList<Record> createRecordStubs(){
		// Uses the current name, so stubs made after setName carry that name.
		return createFrom(m_Records);
	}
}
