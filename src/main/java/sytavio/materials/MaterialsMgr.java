package sytavio.materials;

import java.util.Hashtable;
import java.util.LinkedList;

import evronia.iserver.IDentalRecordProxy;
import evronia.typesg.Material;

import sytavio.enums.MaterialGroupType;

import ralradex.tools.RxLogWriter;

/**
 * The materials catalogue of the clinic, read from the server by the dental record when it
 * starts. A material belongs to the group whose value equals its material type.
 */
public final class MaterialsMgr
{
	/**
	 * The table finds a material by ID, and the list keeps the catalogue's order for
	 * getMaterialsInGroup.
	 */
	private static Hashtable<Integer, Material> m_Materials = new Hashtable<Integer, Material>();
	private static LinkedList<Material> m_Order = new LinkedList<Material>();

	private MaterialsMgr()
	{
	}

	/**
	 * Reads the catalogue from the server; on failure the catalogue stays as it was.
	 */
	public static void loadMaterials(IDentalRecordProxy proxy)
	{
		try
		{
			// setMaterials runs only when the read succeeds. On an exception the error is logged
			// and the old catalogue is kept.
			setMaterials(proxy.selectMaterials());
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
	}

	/**
	 * Replaces the catalogue.
	 */
	public static synchronized void setMaterials(LinkedList<Material> materials)
	{
		// New collections are made rather than the old ones cleared, so a reader still iterating
		// the old list is not disturbed.
		m_Materials = new Hashtable<Integer, Material>();
		m_Order = new LinkedList<Material>();
		// A null list leaves the catalogue empty, unlike a failed read, which keeps the old one.
		if (materials == null)
			return;
		for (Material m : materials)
		{
			// A repeated ID keeps only the last material in the table but every copy in the list.
			m_Materials.put(m.getMaterialID(), m);
			m_Order.add(m);
		}
	}

	/**
	 * @return the material, or null when the catalogue has none with that ID
	 */
	public static Material getMaterial(int materialID)
	{
		return m_Materials.get(materialID);
	}

	/**
	 * @return the material, or null when the catalogue has none with that ID
	 */
	public static AMaterial getAMaterial(int materialID)
	{
		Material m = m_Materials.get(materialID);
		return m == null ? null : new AMaterial(m);
	}

	/**
	 * @return the materials of the group, in catalogue order (none for a null group)
	 */
	public static LinkedList<AMaterial> getMaterialsInGroup(MaterialGroupType group)
	{
		LinkedList<AMaterial> l = new LinkedList<AMaterial>();
		if (group == null)
			return l;
		// A material matches when its type equals the group's int value.
		for (Material m : m_Order)
			if (m.getMaterialType() == group.intValue())
				l.add(new AMaterial(m));
		return l;
	}
}
