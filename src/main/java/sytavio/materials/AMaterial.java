package sytavio.materials;

import evronia.typesg.Material;

/**
 * A material of the catalogue as the charting dialogs show it: the stored Material with its
 * display name "product (brand)".
 */
public class AMaterial
{
	private final Material m_Material;

	public AMaterial(Material material)
	{
		m_Material = material;
	}

	public Material getMaterial()
	{
		return m_Material;
	}

	public int getMaterialID()
	{
		return m_Material.getMaterialID();
	}

	/**
	 * @return "product (brand)", or the product alone when there is no brand
	 */
	public String getName()
	{
		String brand = m_Material.getBrand();
		// A missing product name shows as empty, so with a blank brand the name is "".
		String product = m_Material.getProductName() == null ? "" : m_Material.getProductName();
		// Product X with brand Y gives "X (Y)". A null or whitespace-only brand gives just "X".
		return (brand == null || brand.trim().isEmpty()) ? product : product + " (" + brand + ")";
	}

	public String getDataSheetUrl()
	{
		return m_Material.getDatasheetUrl();
	}

	/**
	 * @return how much of the material one unit holds
	 */
	public int getUnitVolume()
	{
		return m_Material.getUnitVolume();
	}

	@Override
	public boolean equals(Object o)
	{
		// Equality is by material ID alone, so wrappers of two Material objects with the same ID
		// are equal and hash alike, whatever else differs.
		return o instanceof AMaterial && ((AMaterial) o).getMaterialID() == getMaterialID();
	}

	@Override
	public int hashCode()
	{
		return getMaterialID();
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
