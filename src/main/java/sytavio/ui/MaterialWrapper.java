package sytavio.ui;

import evronia.typesg.Material;

/**
 * Wrapper for a Material, shown and sorted
 * by its product name and brand
 */
class MaterialWrapper implements Comparable
{
	private Material m_Material;
	
	public MaterialWrapper(Material o)
	{
		m_Material = o;	
	}
		
	@Override
	public String toString()
	{
		return m_Material.getProductName() + " (" + m_Material.getBrand() + ")";
	}
	
	/**
	 * Sorts by the "name (brand)" text, so materials with the same name are ordered by brand.
	 */
	public int compareTo(Object o)
	{
		return toString().compareTo(o.toString());
	}

	public Material getMaterial()
	{
		return m_Material;
	}
}
