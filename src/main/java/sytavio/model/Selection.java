package sytavio.model;

import sytavio.enums.AreaType;
import sytavio.enums.ToothSiteType;
import sytavio.notes.AreaSet;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;

/**
 * The teeth (and their areas) selected in the chart, which the next note made from a menu
 * applies to. Notes keep the PlainSelection they are made with, so a change makes a new one
 * instead of changing the old.
 */
public class Selection
{
	private PlainSelection m_Plain = new PlainSelection();

	/**
	 * @return the selected entries
	 */
	public PlainSelection getPlainSelection()
	{
		return m_Plain;
	}

	public void setPlainSelection(PlainSelection plain)
	{
		m_Plain = plain == null ? new PlainSelection() : plain;
	}

	public boolean isEmpty()
	{
		return m_Plain.isEmpty();
	}

	public boolean contains(ToothSiteType site)
	{
		return m_Plain.contains(site);
	}

	public void clear()
	{
		m_Plain = new PlainSelection();
	}

	/**
	 * Adds the area of the tooth (the whole tooth when area is null).
	 */
	public void add(boolean primary, ToothSiteType site, AreaType area)
	{
		// The old PlainSelection is cloned and replaced, never changed, since notes made earlier
		// still hold it.
		PlainSelection p = (PlainSelection) m_Plain.clone();
		p.add(primary, site, area);
		m_Plain = p;
	}

	/**
	 * Drops the tooth site from the selection.
	 */
	public void remove(ToothSiteType site)
	{
		PlainSelection p = new PlainSelection();
		for (SelectionEntry e : m_Plain)
			if (e.getToothSite() != site)
				p.add(e);
		m_Plain = p;
	}

	/**
	 * Selects the tooth when it is not selected, else drops it.
	 */
	public void toggle(boolean primary, ToothSiteType site)
	{
		if (contains(site))
			remove(site);
		else
			add(primary, site, null);
	}

	/**
	 * Selects the area (a crown surface) of the tooth when it is not selected, else drops it; a
	 * tooth left without areas is dropped.
	 */
	public void toggleArea(boolean primary, ToothSiteType site, AreaType area)
	{
		SelectionEntry old = null;
		// Where several entries share the site, the last one is taken.
		for (SelectionEntry e : m_Plain)
			if (e.getToothSite() == site)
				old = e;
		if (old == null || old.getAreas() == null || !old.getAreas().contains(area))
		{
			// An entry for the whole tooth (no areas) is replaced by one holding just this area.
			if (old != null && (old.getAreas() == null || old.getAreas().isEmpty()))
				remove(site);
			add(primary, site, area);
			return;
		}
		// The remaining areas go into a new entry that keeps the mucosal and extraoral areas. With
		// no crown area left, the tooth is dropped.
		AreaSet rest = old.getAreas().remove(area);
		PlainSelection p = new PlainSelection();
		for (SelectionEntry e : m_Plain)
			if (e != old)
				p.add(e);
			else if (!rest.isEmpty())
				p.add(new SelectionEntry(e.isPrimary(), site, rest, e.getMucosalAreas(), e.getExtraoralAreas()));
		m_Plain = p;
	}

	@Override
	public String toString()
	{
		return m_Plain.toString();
	}
}
