package sytavio.notes;

import java.awt.Point;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Hashtable;

import ralradex.tools.RxLogWriter;

/**
 * Represents a set of extraoral areas (numbered from 1, each with an optional point on the face
 * picture). It is stored with the mucosal areas of a note as "mucosal:extraoral"; this set reads
 * and writes the part after the ':' as "area.x.y," entries.
 */
public final class ExtraoralAreaSet implements Serializable
{
	static final long serialVersionUID = 1L;

	/** Highest area number. */
	public static final int MAX_AREA = 63;

	/**
	 * Bit 0 is never set; areas are 1 to MAX_AREA.
	 */
	private BitSet m_Set = new BitSet(MAX_AREA + 1);
	/**
	 * Only areas given with a point have an entry; m_Set alone decides membership.
	 */
	private Hashtable<Integer, Point> m_Points = new Hashtable<Integer, Point>();

	public ExtraoralAreaSet()
	{
	}

	/**
	 * Reads the set from the note's stored string "mucosal:extraoral" (only the part after the
	 * first ':' is read; null or no ':' gives an empty set).
	 */
	public ExtraoralAreaSet(String src)
	{
		if (src == null)
			return;
		int c = src.indexOf(':');
		if (c < 0)
			return;
		String part = src.substring(c + 1);
		// For example, "x:3.120.45,7.0.0," gives area 3 at (120,45) and area 7 at (0,0). The
		// trailing comma yields no extra entry.
		for (String e : part.split(","))
		{
			String[] s = e.split("\\.");
			if (s.length < 3)
				continue;
			int k;
			try
			{
				k = Integer.parseInt(s[0]);
			}
			catch (NumberFormatException ex)
			{
				// Entries with a non-numeric area number are skipped quietly; out-of-range numbers
				// are logged and skipped.
				continue;
			}
			if (k < 1 || k > MAX_AREA)
			{
				RxLogWriter.LOG.debug("ExtraoralAreaSet:invalid extraoral area read from db");
				continue;
			}
			m_Set.set(k);
			// The coordinates are not caught like the area number: a non-numeric x or y ends the
			// constructor with NumberFormatException.
			m_Points.put(k, new Point(Integer.parseInt(s[1]), Integer.parseInt(s[2])));
		}
	}

	public ExtraoralAreaSet(int area, Point p)
	{
		add(area, p);
	}

	/**
	 * Adds an area (1 to MAX_AREA) with its point (may be null).
	 */
	public void add(int area, Point p)
	{
		if (area < 1 || area > MAX_AREA)
			throw new IllegalArgumentException("extraoral area " + area);
		// Adding an area again with a null point keeps the point it already had.
		m_Set.set(area);
		if (p != null)
			m_Points.put(area, p);
	}

	public void remove(int area)
	{
		// No range check here; a negative area throws IndexOutOfBoundsException from the BitSet.
		m_Set.clear(area);
		m_Points.remove(area);
	}

	public boolean contains(int area)
	{
		return m_Set.get(area);
	}

	public Point getPoint(int area)
	{
		return m_Points.get(area);
	}

	public boolean isEmpty()
	{
		return m_Set.isEmpty();
	}

	/**
	 * Encodes the set as "area.x.y," entries (a missing point as 0.0); null if the set is empty.
	 */
	public String asByteString()
	{
		// Callers get null, not an empty string, for an empty set.
		if (m_Set.isEmpty())
			return null;
		StringBuilder s = new StringBuilder();
		for (int i = m_Set.nextSetBit(0); i >= 0; i = m_Set.nextSetBit(i + 1))
		{
			Point p = m_Points.get(i);
			// A missing point is written as 0.0 and reads back as the point (0,0), not as null.
			s.append(i).append('.').append(p != null ? p.x : 0).append('.').append(p != null ? p.y : 0).append(',');
		}
		return s.toString();
	}

	/**
	 * @return zero if the sets hold the same areas, otherwise the difference of their sizes
	 */
	public int compareTo(Object o)
	{
		if (!(o instanceof ExtraoralAreaSet))
			throw new IllegalArgumentException();
		ExtraoralAreaSet x = (ExtraoralAreaSet) o;
		// Only the areas count here and in equals; sets that differ only in points compare equal.
		if (m_Set.equals(x.m_Set))
			return 0;
		return m_Set.cardinality() - x.m_Set.cardinality();
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ExtraoralAreaSet && m_Set.equals(((ExtraoralAreaSet) o).m_Set);
	}

	@Override
	public int hashCode()
	{
		return m_Set.hashCode();
	}
}
