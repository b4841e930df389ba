/*
 * Describes one row of a notes table. A row is either a note row, built by createRow from a dental
 * note, or a header row of one of the TYPE_HEADER kinds, built by the factory methods. Rows can
 * point to a parent row, and the collapse state is read from the row itself or from its topmost
 * ancestor.
 */
package sytavio.radiology;

import sytavio.notes.ADentalNote;

public class NoteRow {

	/**
	 * Type codes stored in m_type and returned by getType: TYPE_NOTE marks a note row and each
	 * other code marks one header kind.
	 */
	public static int TYPE_NOTE = 0;
	public static int TYPE_HEADER_IMAGE = 1;
	public static int TYPE_HEADER_STUDY = 2;
	public static int TYPE_HEADER_GROUP = 3;
	public static int TYPE_HEADER_STACK = 4;
	public static int TYPE_HEADER_REQUEST = 5;

	ADentalNote m_note;
	boolean m_isHeader = false;
	boolean m_hasLink = false;
	int m_type = TYPE_NOTE;
	int m_imgId = 0;
	int m_studyId = 0;
	int m_view3dID = 0;

	String m_text = null;
	String m_stackUID = null;

	boolean m_isCollapsed = false;
	NoteRow m_parent = null;


	/**
	 * Private, so rows come only from the factory methods, which set m_isHeader and m_type
	 * together.
	 */
	private NoteRow(ADentalNote note,boolean header, int type, String text, boolean hasLink, int imgId, int studyId, int viewID, String stackUID){
		m_note = note;
		m_isHeader = header;
		m_type = type;
		m_text = text;
		m_hasLink = hasLink;
		m_imgId = imgId;
		m_studyId = studyId;
		m_view3dID = viewID;
		m_stackUID = stackUID;
	}

	public static NoteRow createStackHeader(String headerText, int imgIdForThumbnail, String stackUID){
		return createHeader(TYPE_HEADER_STACK, headerText, true, imgIdForThumbnail, 0, stackUID);
	}

	public static NoteRow createImgHeader(String headerText, boolean hasLink, int imageId){
		return createHeader(TYPE_HEADER_IMAGE, headerText, hasLink, imageId, 0, null);
	}

	public static NoteRow createStudyHeader(String headerText, int studyId){
		return createHeader(TYPE_HEADER_STUDY, headerText, true, 0, studyId, null);
	}

	public static NoteRow createIndicationHeader(String headerText){
		return createHeader(TYPE_HEADER_REQUEST, headerText, true, 0, 0, null);
	}


	/**
	 * Header rows carry no note and a view 3D id of 0. Among the wrappers, only stack and image
	 * headers pass an image id, only study headers pass a study id, and only stack headers pass a
	 * stack UID.
	 */
	public static NoteRow createHeader(int headerType, String headerText, boolean hasLink, int imageId, int studyId, String stackUID){
		return new NoteRow(null, true, headerType, headerText, hasLink, imageId, studyId, 0, stackUID);
	}


	/**
	 * A null note leaves every id at 0. hasLink is true only when the view 3D id is positive, so 7
	 * gives true and 0 gives false.
	 */
	public static NoteRow createRow(ADentalNote note){
		int imgId = 0;
		int studyId = 0;
		int viewID = 0;
		if(note!=null){
			imgId = note.getImageID();
			studyId = note.getStudyID();
			viewID = note.getView3dID();
		}
		boolean hasLink = viewID>0;

		return new NoteRow(note, false, TYPE_NOTE, null, hasLink, imgId, studyId, viewID, null);
	}

	public boolean isHeader() {
		return m_isHeader;
	}
	public boolean hasLink() {
		return m_hasLink;
	}
	public int getType() {
		return m_type;
	}
	public int getImageId(){
		return m_imgId;
	}
	public int getStudyId(){
		return m_studyId;
	}
	public int getView3dId(){
		return m_view3dID;
	}

	public void setParent(NoteRow parent){
		m_parent = parent;
	}

	public void setCollapsed(boolean collapse){
		m_isCollapsed = collapse;
	}

	/**
	 * With checkParent true and a parent set, the call climbs the parents to the topmost row and
	 * returns that row's own flag, ignoring this row's flag. With false, only this row's flag
	 * counts.
	 */
	public boolean isCollapsed(boolean checkParent){
		if(checkParent && m_parent!=null){
			return m_parent.isCollapsed(checkParent);
		}
		return m_isCollapsed;
	}


	public ADentalNote getNote(){
		return m_note;
	}
	public String getText() {
		return m_text;
	}
	public String getStackUID(){
		return m_stackUID;
	}

}
