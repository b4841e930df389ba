package sytavio.notes;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

import sytavio.enums.AreaType;

/**
 * The areas of one tooth site that a note marks (crown surfaces, roots, root surfaces, soft
 * tissue sides, periodontium), one bit per AreaType, so the set packs into an int (stored as the
 * note's tooth site attribute).
 */
public final class AreaSet implements Serializable, Iterable<AreaType>
{
	static final long serialVersionUID = 1L;

	/**
	 * Each AreaType's intValue is or-ed into these bits, and 0 is the empty set. The int from the
	 * constructor is taken unchecked.
	 */
	private int m_Bits;

	public AreaSet()
	{
	}

	/**
	 * @param bits the packed set, as given by asInt
	 */
	public AreaSet(int bits)
	{
		m_Bits = bits;
	}

	public AreaSet(AreaType area)
	{
		m_Bits = area.intValue();
	}

	/**
	 * @return the set packed into an int (the AreaType values or-ed together)
	 */
	public int asInt()
	{
		return m_Bits;
	}

	public boolean contains(AreaType area)
	{
		// An area whose value is 0 is never contained. A value with several bits needs all of them
		// set.
		return area.intValue() != 0 && (m_Bits & area.intValue()) == area.intValue();
	}

	public boolean isEmpty()
	{
		return m_Bits == 0;
	}

	public int size()
	{
		return Integer.bitCount(m_Bits);
	}

	/**
	 * @return a set holding also the area
	 */
	public AreaSet add(AreaType area)
	{
		// add and remove return a new set and leave this one unchanged.
		return new AreaSet(m_Bits | area.intValue());
	}

	/**
	 * @return a set without the area
	 */
	public AreaSet remove(AreaType area)
	{
		return new AreaSet(m_Bits & ~area.intValue());
	}

	/**
	 * Iterates the areas in bit order (crown surfaces first).
	 */
	public Iterator<AreaType> iterator()
	{
		return new Iterator<AreaType>()
		{
			int left = m_Bits;

			public boolean hasNext()
			{
				return left != 0;
			}

			public AreaType next()
			{
				if (left == 0)
					throw new NoSuchElementException();
				// Lowest bit first. For example, bits 0b0110 give fromInt(2), then fromInt(4).
				int bit = Integer.lowestOneBit(left);
				left &= ~bit;
				return AreaType.fromInt(bit);
			}

			public void remove()
			{
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * Orders by the number of areas, then by the packed value.
	 */
	public int compareTo(Object o)
	{
		if (!(o instanceof AreaSet))
			throw new IllegalArgumentException();
		AreaSet x = (AreaSet) o;
		if (size() != x.size())
			return size() - x.size();
		// Integer.compare rather than subtraction, so a set using the sign bit still orders
		// correctly.
		return Integer.compare(m_Bits, x.m_Bits);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof AreaSet && ((AreaSet) o).m_Bits == m_Bits;
	}

	@Override
	public int hashCode()
	{
		return m_Bits;
	}

	/**
	 * @return the names of the areas, comma-separated
	 */
	public String asString()
	{
		StringBuilder sb = new StringBuilder();
		for (AreaType a : this)
		{
			if (sb.length() > 0)
				sb.append(',');
			sb.append(a.asString());
		}
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return asString();
	}
}
