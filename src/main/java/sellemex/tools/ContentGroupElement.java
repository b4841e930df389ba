package sellemex.tools;

import java.io.Serializable;

import sellemex.typesg.Annotation;

/**
 * One image group membership in an exported image content (CImageContent): the group's id in
 * the export, name, type and position, and the member, either a sub image content (group types
 * 2 and 4 sub images, 3 operation steps) or an annotation (types 6 and 7). A JavaBean, so that
 * XMLEncoder/XMLDecoder write and read it with the content.
 */
public class ContentGroupElement implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The field names are not part of the XML; XMLEncoder writes the bean properties named by the
	 * getters and setters.
	 */
	private int m_GroupId;
	private String m_GroupName;
	private int m_GroupType;
	private int m_GroupPosition;
	private CImageContent m_Image;
	private Annotation m_Annotation;

	/**
	 * XMLDecoder needs this public no-argument constructor and the getter and setter pairs;
	 * renaming a property stops stored content from restoring it.
	 */
	public ContentGroupElement() {
	}

	public ContentGroupElement(int groupId, String groupName, int groupType, int groupPosition, CImageContent image,
			Annotation annotation) {
		m_GroupId = groupId;
		m_GroupName = groupName;
		m_GroupType = groupType;
		m_GroupPosition = groupPosition;
		m_Image = image;
		m_Annotation = annotation;
	}

	public int getGroupId() {
		return m_GroupId;
	}

	public void setGroupId(int groupId) {
		m_GroupId = groupId;
	}

	public String getGroupName() {
		return m_GroupName;
	}

	public void setGroupName(String groupName) {
		m_GroupName = groupName;
	}

	public int getGroupType() {
		return m_GroupType;
	}

	public void setGroupType(int groupType) {
		m_GroupType = groupType;
	}

	public int getGroupPosition() {
		return m_GroupPosition;
	}

	public void setGroupPosition(int groupPosition) {
		m_GroupPosition = groupPosition;
	}

	public CImageContent getImage() {
		return m_Image;
	}

	public void setImage(CImageContent image) {
		m_Image = image;
	}

	public Annotation getAnnotation() {
		return m_Annotation;
	}

	public void setAnnotation(Annotation annotation) {
		m_Annotation = annotation;
	}
}
