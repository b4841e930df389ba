package sytavio.notes;

import java.io.Serializable;

import sytavio.enums.ToothSiteType;

/**
 * An entry of a selection: tooth site, tooth areas, mucosal areas and extraoral areas.
 */
public final class SelectionEntry  implements Serializable, java.lang.Comparable {
	static final long serialVersionUID = 1L;
	private ToothSiteType m_ToothSite;
	private AreaSet m_Areas;
	private MucosalAreaSet m_MucosalAreas;
	private ExtraoralAreaSet m_ExtraoralAreas;
	private boolean m_Primary;

	/**
	 * Compare this {@code SelectionEntry} with the given {@code Object}.
	 * @param o the {@code SelectionEntry}
	 * @return negative integer if this smaller, zero if this equals {@code o}, positive integer if this greater than {@code o}
	 */
	public int compareTo(Object o) {
		// Sort keys in order: tooth site (reversed), tooth areas, mucosal areas, extraoral areas,
		// then primary first. A key is compared only when both sides have it non-null; otherwise
		// comparison moves to the next key.
		if (o == null || !(o instanceof SelectionEntry)) {
			throw new IllegalArgumentException();
		}

		SelectionEntry x = (SelectionEntry) o;

		if (m_ToothSite != null && x.m_ToothSite != null) {
			// Multiplying by -1 reverses the natural tooth-site order.
			int i = m_ToothSite.compareTo(x.m_ToothSite) * -1;
			if (i != 0) {
				return i;
			}
		}

		if (m_Areas != null && x.m_Areas != null) {
			int i = m_Areas.compareTo(x.m_Areas);
			if (i != 0) {
				return i;
			}
		}

		if (m_MucosalAreas != null && x.m_MucosalAreas != null) {
			int i = m_MucosalAreas.compareTo(x.m_MucosalAreas);
			if (i != 0) {
				return i;
			}
		}

		if (m_ExtraoralAreas != null && x.m_ExtraoralAreas != null) {
			int i = m_ExtraoralAreas.compareTo(x.m_ExtraoralAreas);
			if (i != 0) {
				return i;
			}
		}

		if (m_Primary == x.m_Primary) {
			return 0;
		}

		// Primary entries sort before non-primary ones.
		if (m_Primary) {
			return -1;
		} else {
			return 1;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof SelectionEntry)) {
			return false;
		}

		SelectionEntry e = (SelectionEntry)o;
		// Tooth sites are compared by identity. This entry's areas, mucosal areas and extraoral
		// areas are dereferenced, so all three must be non-null.
		return (m_ToothSite == e.m_ToothSite && m_Areas.equals(e.m_Areas) 
				&& m_MucosalAreas.equals(e.m_MucosalAreas)
				&& m_ExtraoralAreas.equals(e.m_ExtraoralAreas)
				&& m_Primary == e.m_Primary);
	}

	@Override
	public int hashCode() {
		// Needs non-null tooth site, areas and mucosal areas. Extraoral areas and the primary flag
		// do not affect the hash.
		int areas = m_Areas.hashCode();
		return m_ToothSite.intValue() + areas + m_MucosalAreas.hashCode();
	}
	/**
	 * Create a mucosal areas only selection entry.
	 * @param areas the mucosal areas
	 */	
	public SelectionEntry(MucosalAreaSet areas) {
		m_Primary=false;
		// The unused fields get NONE and empty sets so that equals and hashCode can dereference
		// them.
		m_ToothSite = ToothSiteType.NONE;
		m_Areas = new AreaSet();
		m_MucosalAreas=areas;
		m_ExtraoralAreas = new ExtraoralAreaSet();
	}
	/**
	 * Create an extraoral areas only selection entry.
	 * @param extra the extraoral areas
	 */	
	public SelectionEntry(ExtraoralAreaSet extra) {
		m_Primary=false;
		m_ToothSite = ToothSiteType.NONE;
		m_Areas = new AreaSet();
		m_MucosalAreas = new MucosalAreaSet();
		m_ExtraoralAreas = extra;
	}
	/**
	 * Create a selection entry.
	 * @param autoPrimary if {@code true} this entry will be primary
	 * @param site the tooth site
	 * @param areas the tooth areas
	 */

	public SelectionEntry(boolean autoPrimary, ToothSiteType site, AreaSet areas) {
		m_Primary = autoPrimary;
		m_ToothSite = site;
		m_Areas = areas;
		m_MucosalAreas = new MucosalAreaSet();
		m_ExtraoralAreas = new ExtraoralAreaSet();
	}

	/**
	 * Create a selection entry.
	 * @param isPrimary if {@code true} this entry will be primary
	 * @param site the tooth site
	 * @param areas the tooth areas
	 * @param mucosalAreas the mucosal areas
	 */

	public SelectionEntry(boolean isPrimary, ToothSiteType site, AreaSet areas,MucosalAreaSet mucosalAreas) {
		m_Primary = isPrimary;
		m_ToothSite = site;
		m_Areas = areas;
		// m_ExtraoralAreas gets an empty set so that equals can dereference it.
		m_MucosalAreas = mucosalAreas;
		m_ExtraoralAreas = new ExtraoralAreaSet();
	}
	/**
	 * Create a selection entry.
	 * @param isPrimary if {@code true} this entry will be primary
	 * @param site the tooth site
	 * @param areas the tooth areas
	 * @param mucosalAreas the mucosal areas
	 * @param extra the extraoral areas
	 */

	public SelectionEntry(boolean isPrimary, ToothSiteType site, AreaSet areas,MucosalAreaSet mucosalAreas, ExtraoralAreaSet extra) {
		m_Primary = isPrimary;
		m_ToothSite = site;
		m_Areas = areas;
		m_MucosalAreas = mucosalAreas;
		m_ExtraoralAreas = extra;
	}

	/**
	 * Determine if this entry is marked as primary.
	 * @return {@code true} if primary
	 */
	public boolean isPrimary() {
		return m_Primary;
	}

	/**
	 * @param isPrimary sets the primary status
	 */
	public void setPrimary(boolean isPrimary) {
		this.m_Primary = isPrimary;
	}

	/**
	 * Get the tooth site.
	 * @return the tooth site
	 */
	public ToothSiteType getToothSite() {
		return m_ToothSite;
	}

	/**
	 * Get the tooth areas.
	 * @return the tooth areas
	 */
	public AreaSet getAreas() {
		return m_Areas;
	}

	/**
	 * Get the mucosal areas.
	 * @return the mucosal areas
	 */
	public MucosalAreaSet getMucosalAreas() {
		return m_MucosalAreas;
	}
	/**
	 * Get the extraoral areas.
	 * @return the extraoral areas
	 */
	public ExtraoralAreaSet getExtraoralAreas() {
		return m_ExtraoralAreas;
	}
}
