/*
 * Wraps a stored image group record together with its element records and tracks which element is
 * the master. A group is either built empty from a type and name, in which case the first element
 * added through addNewGroupElement becomes master at position 0, or built from loaded records,
 * where the constructor picks the master. Later elements get positions one above the current
 * maximum, and the sub-element and sub-image queries return everything except the master. Deletion
 * and dirty checks cover both the group and its elements.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import sellemex.typesg.ImageGroup;
import sellemex.typesg.ImageGroupElem;

public class CImageGroup implements Serializable {

	public static final int AT_GROUP_TYPE_SUPERIMPOSE = 1;

	public static final int AT_GROUP_TYPE_SURGERY = 2;
	public static final int AT_GROUP_TYPE_SURGERY_OP_STEP_COUNTERPARTS = 3;
	public static final int AT_GROUP_TYPE_SURFACE_MODEL_COLLECTION = 4;
	public static final int AT_GROUP_TYPE_OP_STEP_INTERMED_TO_FINAL = 5;
	
	@Deprecated
	public static final int AT_GROUP_TYPE_SURFACE_MODEL_MEASUREMENT = 6;
	
	public static final int AT_GROUP_TYPE_SURGERY_MEASUREMENT = 7;

	public static final int AT_GROUP_TYPE_PROMODEL_ORDER  = 8;
	public static final int AT_GROUP_TYPE_SCANNING_DATA  = 9;


	public static final int GROUP_POSITION_MASTER 		= 0;
	public static final int GROUP_POSITION_UNDETERMINED	= 1;
	
	private LinkedList<ImageGroupElem> m_GroupElements;
	private ImageGroup m_Group;
	private ImageGroupElem m_MasterElement;
	
	
	public CImageGroup(int type, String groupName) {
		m_Group = new ImageGroup();
		m_Group.setGroupType(type);
		m_Group.setGroupName(groupName);
		m_GroupElements = new LinkedList<ImageGroupElem>();
	}
	
	// Master element: the (last) element at the master position if there is one,
	// otherwise the element with the lowest element id.
	public CImageGroup(ImageGroup group, LinkedList<ImageGroupElem> groupElements) {
		
		boolean	allElementsHaveSamePosition	= true;
		int	previousPosition			= -2;
		
		// Starts from the first element, so the list must not be empty; LinkedList.get(0) throws
		// otherwise.
		ImageGroupElem MasterSelectByOrder		= groupElements.get(0);	
		ImageGroupElem MasterSelectByHierarchy	= null;
		
		for(ImageGroupElem ge: groupElements) {
			if(ge.getGroupPosition() == GROUP_POSITION_MASTER) {
				if(previousPosition < 0) {
					previousPosition = ge.getGroupPosition();
				} else {
					if(previousPosition != ge.getGroupPosition())
						allElementsHaveSamePosition = false;
				}
				// Each element at the master position overwrites this one, so the last such
				// element in list order wins; e.g. elements with ids 7 (position 1), 4 (position
				// 2) and 9 (position 0) give master 9, and without a position-0 element the lowest
				// id, 4, is chosen.
				MasterSelectByHierarchy = ge;
			}
			if( ge.getElementID() < MasterSelectByOrder.getElementID())
				MasterSelectByOrder = ge;
		}
		
		if(allElementsHaveSamePosition) {
			for(ImageGroupElem ge: groupElements) {
				if( ge.getElementID() < MasterSelectByOrder.getElementID())
					MasterSelectByOrder = ge;
			}
		}
		
		m_Group = group;
		m_GroupElements = groupElements;

		if(MasterSelectByHierarchy != null)
			m_MasterElement = MasterSelectByHierarchy;
		else
			m_MasterElement = MasterSelectByOrder;
		
	}
	
	public void setImageGroup(ImageGroup group) {
		m_Group = group;
	}
	
	public ImageGroup getGroup() {
		return m_Group;
	}
	
	public LinkedList<ImageGroupElem> getGroupElements() {
		return m_GroupElements;
	}
	
	public List<ImageGroupElem> getSubElements(){
		List<ImageGroupElem> elements = new ArrayList<ImageGroupElem>();
		if (m_GroupElements != null){
			for (ImageGroupElem elem: m_GroupElements){
				// Compares by reference, whereas getSubImageIds compares with equals.
				if (elem != m_MasterElement)
					elements.add(elem);
			}
		}
		return elements;		
	}

	public ImageGroupElem addNewGroupElement(int imageID) {
		ImageGroupElem element = new ImageGroupElem();
		element.setGroupID(getGroupId());
		element.setImageID(imageID);
		
		// Only an empty group gives the new element the master position; otherwise positions
		// continue after the highest one, e.g. existing positions 0, 1 and 3 give 4.
		if(m_GroupElements.isEmpty()) {
			// create master if necessary
			element.setGroupPosition(GROUP_POSITION_MASTER);
			m_MasterElement = element;
		} else {
			element.setGroupPosition(getNextGroupPosition());
		}
		
		m_GroupElements.add(element);
		
		return element;
	}

	public void addGroupElement(ImageGroupElem groupElem) {
		// Neither the position nor the master reference is set here; the element only gets this
		// group's id.
		m_GroupElements.add(groupElem);
		groupElem.setGroupID(m_Group.getGroupID());
	}

	public int getGroupId() {
		return m_Group.getGroupID();
	}

	public int getGroupType() {
		return m_Group.getGroupType();
	}
	
	/**
	 * identifiziert, ob das gegebene Bild das Master-Bild dieser Group ist.
	 * 
	 * @param imageID
	 * @return true, Master Image, false otherwise.
	 */
	public boolean isMasterImage(int imageID) {

		// Image id 0 never counts as master, even if the master element carries that id.
		if(imageID == 0)
			return false;
		
		if(m_MasterElement==null)
			return false;
		
		if (m_MasterElement.getImageID() == imageID){
			return true;
		}
		return false;
		
	}
	
	public int getMasterImageId() {
		if(m_MasterElement != null)
			return m_MasterElement.getImageID();
		else return 0;
	}
	
	/**
	 * The array holds one slot fewer than the element count when the master is in the list, which
	 * assumes the master is in the list at most once.
	 */
	public int[] getSubImageIds() {

		// bei Gruppe mit nur einem Element wird kein Array zurückgegeben
		int elementCnt = m_GroupElements.size();
		// A group with 0 or 1 element yields null rather than an empty array; e.g. three elements
		// including the master yield an array of two ids.
		if (elementCnt < 2)
			return null;
		
		int[] subImageIds = new int[m_GroupElements.contains(m_MasterElement) ? elementCnt - 1 : elementCnt];
		int i = 0;
		for (ImageGroupElem element : m_GroupElements) {
			if (element.equals(m_MasterElement))
				continue;
			
			subImageIds[i] = element.getImageID();
			i++;
		}
		
		return subImageIds;
		
	}
	
	public void setDeleted() {
		LinkedList<ImageGroupElem> elements = new LinkedList<>();
		
		// Keep only elements already stored in the DB and mark them as deleted.
		for(ImageGroupElem element : m_GroupElements) {
			// An element id of 0 or less is taken as not persisted; such elements leave the list
			// entirely rather than getting status 3.
			if(element.getElementID() > 0) {
				element.setStatus(3);
				elements.add(element);
			}
		}
		m_GroupElements = elements;
		m_Group.setStatus(3);
	}
	
	public ImageGroupElem getElement(int imageID){
		for(ImageGroupElem element : m_GroupElements) {
			if(element.getImageID() == imageID)
				return(element);
		}
		
		return null;
	}
	
	
	public boolean hasElement(int imageID){
		for(ImageGroupElem element : m_GroupElements) {
			if(element.getImageID() == imageID)
				return(true);
		}
		return false;
	}
	

	public boolean hasActiveElement(int imageID){
		for(ImageGroupElem element : m_GroupElements) {
			// Only status 1 counts as active here; other statuses are ignored.
			if(element.getImageID() == imageID && element.getStatus() == 1)
				return(true);
		}
		return false;
	}
	
	public int getNextGroupPosition(){
		int maxPos = getMaxGroupPosition();
		return maxPos + 1;
	}
	
	public int getMaxGroupPosition(){
		// Starting at 0 means an empty group or one holding only the master reports 0, so the next
		// position is 1.
		int maxPos = 0;
		for(ImageGroupElem element : m_GroupElements) {
			if (maxPos < element.getGroupPosition()){
				maxPos = element.getGroupPosition();
			}
		}
		return maxPos;
	}
	
	public boolean isDirty() {
		if(m_Group.isDirty())
			return true;
		
		for(ImageGroupElem element : m_GroupElements) {
			if(element != null && element.isDirty())
				return true;
		}

		return false;
	}

	public ImageGroupElem getMasterElement() {
		return m_MasterElement;
	}

}
