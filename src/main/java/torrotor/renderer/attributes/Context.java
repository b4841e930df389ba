package torrotor.renderer.attributes;

import java.util.LinkedHashMap;

/**
 * The rendering settings of one 3D view: the named attributes, the grey and colour lookup tables
 * of the volume, the crop box (-1 = no crop) and the texture quality flag.
 */
public class Context {
	/**
	 * Insertion order, so initialize and reset visit attributes in the order they were added;
	 * re-adding a name keeps its first position.
	 */
	private final LinkedHashMap<String, Attr> m_Attrs = new LinkedHashMap<String, Attr>();
	/** High quality: one 3D texture instead of 2D slice textures. */
	public boolean m_HQ = false;
	private int[] m_LookupTable;
	private int[] m_ColorLookupTable;
	private int[] m_Crop = {-1, -1, -1, -1, -1, -1};

	public void addAttr(Attr attr) {
		m_Attrs.put(attr.getName(), attr);
	}

	/** The attribute of this name, or null. */
	public Attr getAttr(String name) {
		return m_Attrs.get(name);
	}

	/** Makes every attribute's current value its reset value. */
	public void initialize() {
		for (Attr a : m_Attrs.values())
			a.initialize();
	}

	public void reset() {
		for (Attr a : m_Attrs.values())
			a.reset();
	}

	public void setLookupTable(int[] table) {
		m_LookupTable = table;
	}

	/** 16 bit table; values are kept as ints. */
	public void setLookupTable(short[] table) {
		if (table == null) {
			m_LookupTable = null;
			return;
		}
		int[] t = new int[table.length];
		for (int i = 0; i < t.length; i++)
			t[i] = table[i] & 0xffff;
		m_LookupTable = t;
	}

	public int[] getLookupTable() {
		return m_LookupTable;
	}

	public void setColorLookupTable(int[] table) {
		m_ColorLookupTable = table;
	}

	/** Crop box in voxels; -1 everywhere means none. */
	public void setCrop(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
		m_Crop = new int[] {minX, maxX, minY, maxY, minZ, maxZ};
	}

	/** minX, maxX, minY, maxY, minZ, maxZ. */
	public int[] getCrop() {
		// A copy, so callers cannot change the stored crop box.
		return m_Crop.clone();
	}
}
