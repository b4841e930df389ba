package sytavio.notes;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import sytavio.enums.AreaType;
import sytavio.enums.ToothSiteType;

/**
 * The teeth (and their areas, mucosal and extraoral areas) a note applies to: one SelectionEntry
 * per tooth site and dentition, in the order added. It is kept with the note and written as the
 * note's tooth site attributes.
 */
public class PlainSelection implements Serializable, Iterable<SelectionEntry>, Cloneable
{
	static final long serialVersionUID = 1L;

	private LinkedList<SelectionEntry> m_Entries = new LinkedList<SelectionEntry>();

	public PlainSelection()
	{
	}

	/**
	 * Adds the entry; an entry for the same tooth site and dentition is replaced.
	 */
	public void add(SelectionEntry entry)
	{
		SelectionEntry old = find(entry.isPrimary(), entry.getToothSite());
		// An entry without a tooth site is never replaced, always appended, so several of them can
		// coexist.
		if (old != null && entry.getToothSite() != null)
			m_Entries.set(m_Entries.indexOf(old), entry);
		else
			m_Entries.add(entry);
	}

	/**
	 * Adds the area of the tooth to the selection (to the tooth's entry when it has one).
	 */
	public void add(boolean isPrimary, ToothSiteType site, AreaType area)
	{
		SelectionEntry old = find(isPrimary, site);
		// The area joins the tooth's existing areas, and the entry's mucosal and extraoral areas
		// are kept. A null area makes or keeps the entry without adding any.
		AreaSet areas = old == null ? new AreaSet() : old.getAreas();
		if (area != null)
			areas = areas.add(area);
		if (old == null)
			m_Entries.add(new SelectionEntry(isPrimary, site, areas));
		else
			m_Entries.set(m_Entries.indexOf(old), new SelectionEntry(isPrimary, site, areas,
					old.getMucosalAreas(), old.getExtraoralAreas()));
	}

	private SelectionEntry find(boolean isPrimary, ToothSiteType site)
	{
		for (SelectionEntry e : m_Entries)
			if (e.getToothSite() == site && e.isPrimary() == isPrimary)
				return e;
		return null;
	}

	/**
	 * @return whether the selection holds the tooth site (in either dentition)
	 */
	public boolean contains(ToothSiteType site)
	{
		for (SelectionEntry e : m_Entries)
			if (e.getToothSite() == site)
				return true;
		return false;
	}

	public boolean isEmpty()
	{
		return m_Entries.isEmpty();
	}

	public int size()
	{
		return m_Entries.size();
	}

	public Iterator<SelectionEntry> iterator()
	{
		return m_Entries.iterator();
	}

	/**
	 * @return a copy holding the same entries
	 */
	@Override
	public Object clone()
	{
		PlainSelection c = new PlainSelection();
		// A new list with the same entry objects, so adding to the copy leaves this selection
		// unchanged.
		c.m_Entries = new LinkedList<SelectionEntry>(m_Entries);
		return c;
	}

	/**
	 * @return whether the selection is exactly the whole upper arch (permanent or primary)
	 */
	public boolean equalsMax()
	{
		return isArch(true, false, false) || isArch(true, false, true);
	}

	/**
	 * @return whether the selection is exactly the whole lower arch (permanent or primary)
	 */
	public boolean equalsMand()
	{
		return isArch(false, true, false) || isArch(false, true, true);
	}

	/**
	 * @param primary the primary dentition instead of the permanent one
	 * @return whether the selection is exactly both arches of that dentition
	 */
	public boolean equalsMaxMand(boolean primary)
	{
		return isArch(true, true, primary);
	}

	private boolean isArch(boolean upper, boolean lower, boolean primary)
	{
		int wanted = 0;
		for (ToothSiteType t = ToothSiteType.FIRST; t != ToothSiteType.END; t = (ToothSiteType) t.next())
		{
			boolean inArch = t.isUpper() ? upper : lower;
			// For the primary dentition, only teeth whose FDI unit digit is 1 to 5 count, e.g. 16
			// is skipped.
			if (!inArch || (primary && t.toFDIInt() % 10 > 5))
				continue;
			wanted++;
			if (find(primary, t) == null)
				return false;
		}
		// Exact match: any extra entry (another arch, the other dentition, a site without a tooth)
		// makes the count differ. wanted > 0 keeps an empty arch from matching.
		return wanted > 0 && m_Entries.size() == wanted;
	}

	/**
	 * @return the teeth as FDI numbers (primary teeth 51-85) with their crown surfaces
	 *         (M, O, D, B, L), e.g. "16MO, 17"
	 */
	public String asString()
	{
		StringBuilder sb = new StringBuilder();
		for (SelectionEntry e : m_Entries)
		{
			// Entries without a tooth, such as mucosal-only ones, are left out of the text.
			if (e.getToothSite() == null || e.getToothSite() == ToothSiteType.NONE)
				continue;
			if (sb.length() > 0)
				sb.append(", ");
			int fdi = e.getToothSite().toFDIInt();
			if (e.isPrimary())
				fdi += 40;
			sb.append(fdi);
			AreaSet a = e.getAreas();
			if (a != null)
			{
				if (a.contains(AreaType.CROWN_MESIAL))
					sb.append('M');
				if (a.contains(AreaType.CROWN_OCCLUSAL))
					sb.append('O');
				if (a.contains(AreaType.CROWN_DISTAL))
					sb.append('D');
				if (a.contains(AreaType.CROWN_BUCCAL))
					sb.append('B');
				if (a.contains(AreaType.CROWN_LINGUAL))
					sb.append('L');
			}
		}
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return asString();
	}
}
