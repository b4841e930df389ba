package valroro.types;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.TagFromName;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ralradex.types.QRQueryIdentifierDataSet;

/**
 * The constructor calls getSupportedAttributes before the subclass constructor body runs.
 * Overrides must not depend on subclass instance fields.
 */
public abstract class QRBase {

	private AttributeList m_QueryList;

	// keydatasets that need to be returned
	private LinkedList<AttributeTag> m_ReturnAttributes;

	private LinkedList<AttributeTag> m_UnsupportedKeys;

	private Set<AttributeTag> m_SupportedAttributes;

	private boolean m_HasIgnoredReturnAttribute;

	protected QRBase(AttributeList list) {
		m_QueryList = list;
		m_ReturnAttributes = new LinkedList<AttributeTag>();
		m_UnsupportedKeys = new LinkedList<AttributeTag>();
		m_SupportedAttributes = new HashSet<AttributeTag>();
		// default attribute is this which needs to be set
		addSupportedAttribute( TagFromName.QueryRetrieveLevel );
		// specific attributes
		populateSupportedAttributes();
		// fill return attributes
		calculateReturnAttributes();
	}

	/**
	 * Checks if the list contains any of the supported query attributes
	 * other than the query retrieve level.
	 */
	public boolean containsSupportedAttribute(AttributeList list)
	{
		for (AttributeTag tag : m_SupportedAttributes) {
			// The level alone does not make a query count as having supported attributes.
			if(tag == TagFromName.QueryRetrieveLevel) {
				continue;
			} 
			if(list.containsKey(tag)){
				return true;
			}
		}
		return false;
	}

	public boolean isAttributeSupported(Attribute attr)
	{
		if(m_SupportedAttributes == null) return false;
		return m_SupportedAttributes.contains(attr.getTag());
	}

	private void calculateReturnAttributes() {
		// Every query key goes into exactly one of the two lists.
		for(Map.Entry<AttributeTag, Attribute> entry : m_QueryList.entrySet()) {
			if(!isAttributeSupported(entry.getValue())) {
				// if not a supported key (because we do not support the key by now) simply collect it
				m_UnsupportedKeys.add(entry.getKey());
				continue;
			}
			m_ReturnAttributes.add(entry.getKey());
		}
	}

	private void populateSupportedAttributes() {
		for (AttributeTag tag : getSupportedAttributes()) {
			addSupportedAttribute(tag);
		}
	}


	protected AttributeList getQueryList() {
		return m_QueryList;
	}


	protected LinkedList<AttributeTag> getReturnAttributes() {
		return m_ReturnAttributes;
	}
	
	/**
	 * Returns the internal list itself, so changes made by the caller affect this object.
	 */
	public List<AttributeTag> getUnsupportedKeys() {
		return m_UnsupportedKeys;
	}

	protected abstract List<AttributeTag> getSupportedAttributes();

	protected void addSupportedAttribute(AttributeTag tag) {
		m_SupportedAttributes.add(tag);
	}

	public abstract QRQueryIdentifierDataSet parseQueryDataset();

	/**
	 * Notify that one supported return attribute was ignored
	 */
	protected void setIgnoredReturnAttribute(boolean val)
	{
		m_HasIgnoredReturnAttribute = val;

	}

	/**
	 * Whether a supported return attribute was ignored
	 */
	public boolean hasIgnoredReturnAttribute()
	{
		return m_HasIgnoredReturnAttribute;
	}


	/**
	 * Returns the live set itself, not a copy.
	 */
	public Set<AttributeTag> getSetOfSupportedAttributes() {
		return m_SupportedAttributes;
	}
}
