package sytavio.notes;

import java.awt.Point;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.Iterator;

import sytavio.enums.MucosalAreaType;

import ralradex.tools.RxLogWriter;

/**
 * Represents a set of mucosal areas, each with an optional point.
 */
public final class MucosalAreaSet implements Serializable {
	/**
	 * Class serialization version ID.
	 */
	static final long serialVersionUID = 1L;

	private final static int m_Min = MucosalAreaType.minInt(MucosalAreaType.class);
	private final static int m_Max = MucosalAreaType.maxInt(MucosalAreaType.class);

	/**
	 * Bit index is the area's intValue; the size leaves room for every index up to m_Max.
	 */
	private BitSet m_Set = new BitSet(m_Max + 2);
	private Hashtable<Integer,Point> m_Points = new Hashtable<Integer,Point>();

	public Point getPoint(int areaType){
		return m_Points.get(areaType);
	}
	public BitSet getSet(){
		return m_Set;
	}
	/**
	 * Compare this {@code MucosalAreaSet} with the given {@code Object}.
	 * @param o the {@code MucosalAreaSet}
	 * @return zero if the sets are equal, otherwise the difference of their sizes
	 */
	public int compareTo(Object o) {
		if ((o == null) || !(o instanceof MucosalAreaSet)) throw new IllegalArgumentException();
		MucosalAreaSet x = (MucosalAreaSet) o;
		// Returns zero when both sets hold the same areas. Otherwise it returns the size
		// difference, so two different sets of the same size also give zero.
		if (m_Set.equals(x.m_Set)) return 0;

		return m_Set.cardinality() - x.m_Set.cardinality();
	}

	/**
	 * Get an iterator that iterates over the set.
	 * @return the iterator
	 */
	public Iterator<MucosalAreaType> iterator() {
		return new java.util.Iterator<MucosalAreaType>() {
			int i;
			// Iterates over a copy taken when the iterator is made, so later changes to this set
			// do not affect it.
			BitSet left = (BitSet) m_Set.clone();

			public boolean hasNext() { return (!left.isEmpty()); }
			public MucosalAreaType next() {
				// Each call takes the lowest remaining bit, so areas come in ascending order. Once
				// the copy is empty, nextSetBit gives -1 and clear(-1) throws
				// IndexOutOfBoundsException.
				i = left.nextSetBit(0);
				left.clear(i);
				return MucosalAreaType.fromInt(MucosalAreaType.class, i);
			}
			public void remove() { }
		};
	}

	public MucosalAreaSet(){

	}
	public MucosalAreaSet(MucosalAreaType area, Point p){
		m_Set.clear();
		m_Set.set(area.intValue());
		// A point is stored only when one is given. getPoint then returns null for this area.
		if (p!=null)
			m_Points.put(area.intValue(),p);
	}

	@Override
	public boolean equals(Object o) {
		if ((o != null) && (o instanceof MucosalAreaSet)) return m_Set.equals(((MucosalAreaSet) o).m_Set);
		return false;
	}

	@Override
	public int hashCode() {
		return m_Set.hashCode();
	}
	/**
	 * Add a mucosal area.
	 * @param area the area to add
	 * @param p the point
	 * @return this set if the area is already present, otherwise a {@code MucosalAreaSet} sharing this set's data
	 */
	public MucosalAreaSet add(MucosalAreaType area, Point p) {
		if (m_Set.get(area.intValue())) return this;

		// The new set is given this set's own bit set and point table, so the area and point are
		// also added to this set.
		MucosalAreaSet t = new MucosalAreaSet();
		t.m_Set = m_Set;
		t.m_Points = m_Points;
		t.m_Set.set(area.intValue());
		if (p!=null)
			t.m_Points.put(area.intValue(),p);
		return t;
	}
	/**
	 * Remove a mucosal area.
	 * @param area the area to remove
	 * @return this set if the area is not present, otherwise a {@code MucosalAreaSet} sharing this set's areas
	 */
	public MucosalAreaSet remove(MucosalAreaType area) {
		if (!m_Set.get(area.intValue())) return this;

		MucosalAreaSet t = new MucosalAreaSet();
		t.m_Set = m_Set;
		t.m_Points = m_Points;
		t.m_Set.clear(area.intValue());
		return t;
	}
	/**
	 * Check if the set has an area.
	 * @param area the area to check
	 * @return {@code true} if has
	 */
	public boolean contains(MucosalAreaType area) {
		return m_Set.get(area.intValue());
	}
	/**
	 * Check if the set is empty.
	 * @return {@code true} if empty
	 */
	public boolean isEmpty() {
		return m_Set.isEmpty();
	}
	/**
	 * Comma-separated names of the areas in the set.
	 */
	public String asString() {
		StringBuilder s = new StringBuilder(128);
		// Walks from m_Min to m_Max in ascending order. An empty set gives an empty string.
		for (int i = m_Min; i <= m_Max; i++) {
			if (!m_Set.get(i)) continue;

			MucosalAreaType at = MucosalAreaType.fromInt(MucosalAreaType.class, i);
			if (s.length() > 0) s.append(',');
			s.append(at.toString(0));
		}

		return s.toString();
	}
	/**
	 * Encodes the set as "area.x.y," entries; {@code null} if the set is empty.
	 */
	public String asByteString() {
		if (m_Set.isEmpty()) return null;

		String s = "";
		// Every entry ends with a comma, and a missing point is written as 0.0. Example: area 2 at
		// (5,7) and area 4 with no point give "2.5.7,4.0.0,".
		for (int i = 0; i < m_Max+1; i++) {
			if (!m_Set.get(i)) continue;

			s+=i+".";
			if (m_Points.get(i)!=null){
				Point p = m_Points.get(i);
				s+=p.x+"."+p.y+",";
			}
			else{
				s+="0.0,";
			}



		}

		return s;
	}
	/**
	 * Create a mucosal area set from string.
	 * @param src the source string
	 */
	public MucosalAreaSet(String src) {
		m_Set.clear();
		if (src == null) return;
		// Only the text before the first ':' is read. Entries are separated by ',' and fields by
		// '.'.
		String[] sss = src.split(":");
		if (sss.length<1)
			return;
		
		String[] ss = sss[0].split(",");
		if ((ss == null) || (ss.length < 1)) return;
		for (int i = 0, j = ss.length; i < j; i++) {
			// The dot is escaped because split takes a regex.
			String[] s = ss[i].split("\\.");
			// Entries with fewer than three fields are skipped. Non-numeric fields throw
			// NumberFormatException out of the constructor.
			if (s==null||s.length<3)
				continue;
			int k = Integer.parseInt(s[0]);
			// Area numbers outside 1..m_Max are logged and skipped.
			if (k<1||k>MucosalAreaSet.m_Max){
				RxLogWriter.LOG.debug("MucosalAreaSet:invalid mucosal area read from db");
				continue;
			}
			int x = Integer.parseInt(s[1]);
			int y = Integer.parseInt(s[2]);
			m_Set.set(k);
			// A point is always stored, so an entry written as "0.0" reads back as Point(0,0), not
			// null.
			Point p = new Point(x,y);
			
			m_Points.put(k,p);
		}
	}


}
