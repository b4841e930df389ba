package sytavio.ui;

import sytavio.enums.MaterialGroupType;

/**
 * Wrapper for a MaterialGroupType, shown and sorted
 * by the name of the material group
 */
class MaterialGroupWrapper implements Comparable
{
	private MaterialGroupType m_MaterialGroup;
	
	public MaterialGroupWrapper(MaterialGroupType o)
	{
		m_MaterialGroup = o;	
	}
		
	@Override
	public String toString()
	{
		return m_MaterialGroup.asString();
	}
	
	/**
	 * Compares display names, so the sort order matches the text shown in the list.
	 */
	public int compareTo(Object o)
	{
		return toString().compareTo(o.toString());
	}

	public MaterialGroupType getMaterialGroup()
	{
		return m_MaterialGroup;
	}
}
