package sytavio.enums;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of the type-safe enumerations of the dental record. Each subclass declares its constants
 * as public static final fields built with an int value; the name of a constant is the name of
 * its field. FIRST and END (and FIRST_x/END_x) are aliases or bounds for loops that step with
 * next() in declaration order and compare with !=.
 */
public abstract class EnumeratedType implements Serializable, Comparable<EnumeratedType> {
	private static final long serialVersionUID = 2L;

	/** The value of this constant. */
	protected final int m_Value;

	protected EnumeratedType(int i) {
		m_Value = i;
	}

	/**
	 * @return the int value of this constant.
	 */
	public int intValue() {
		return m_Value;
	}

	/**
	 * @return the constant declared after this one in its class (aliases such as FIRST and END
	 *         skipped), or null after the last. Loops run from FIRST while != END (END is null
	 *         when declared as LAST.next()).
	 */
	public EnumeratedType next() {
		// The constant list is rebuilt by reflection on every call, so stepping through n
		// constants costs about n squared field reads. When END = LAST.next() runs during class
		// initialisation, later alias fields are still null and are skipped.
		java.util.List<EnumeratedType> l = constants(getClass());
		for (int i = 0; i < l.size(); i++)
			if (l.get(i) == this)
				return i + 1 < l.size() ? l.get(i + 1) : null;
		return null;
	}

	/**
	 * @return the first constant declared in class c, or null when it declares none
	 */
	@SuppressWarnings("unchecked")
	public static <T extends EnumeratedType> T first(Class<T> c) {
		java.util.List<EnumeratedType> l = constants(c);
		return l.isEmpty() ? null : (T) l.get(0);
	}

	/**
	 * @return the name of the field that holds this constant (aliases such as FIRST and END only
	 *         when no other name holds it), or the value as text when no field does.
	 */
	public String asString() {
		String alias = null;
		for (Field f : getClass().getDeclaredFields()) {
			if (!isConstantField(f, getClass()))
				continue;
			try {
				if (f.get(null) == this) {
					if (!isAlias(f.getName()))
						return f.getName();
					if (alias == null)
						alias = f.getName();
				}
			} catch (IllegalAccessException ex) {
				// skip
			}
		}
		return alias != null ? alias : String.valueOf(m_Value);
	}

	@Override
	public String toString() {
		return asString();
	}

	@Override
	public boolean equals(Object o) {
		// Equality uses class and value, and hashCode uses the same pair, so constants of
		// different classes are never equal even when their values match.
		return o != null && o.getClass() == getClass() && ((EnumeratedType) o).m_Value == m_Value;
	}

	@Override
	public int hashCode() {
		return getClass().hashCode() * 31 + m_Value;
	}

	public int compareTo(EnumeratedType o) {
		// Only values are compared, not classes, so constants of different subclasses can compare
		// as 0.
		return Integer.compare(m_Value, o.m_Value);
	}

	/**
	 * Keeps == working for constants read back from a stream.
	 */
	protected Object readResolve() throws ObjectStreamException {
		// A value that no declared field holds keeps the copy read from the stream, and == against
		// any constant then fails for it.
		EnumeratedType t = find(getClass(), m_Value);
		return t != null ? t : this;
	}

	/**
	 * @return the constant of class c named str (a declared field name), or null.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends EnumeratedType> T fromString(Class<T> c, String str) {
		// Matching is exact and case-sensitive. Aliases are accepted, so "END" gives null because
		// END holds null.
		if (str == null)
			return null;
		for (Field f : c.getDeclaredFields()) {
			if (isConstantField(f, c) && f.getName().equals(str)) {
				try {
					return (T) f.get(null);
				} catch (IllegalAccessException ex) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * @return the first declared constant of class c with value i, or null.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends EnumeratedType> T fromInt(Class<T> c, int i) {
		return (T) find(c, i);
	}

	/**
	 * @return the lowest value of the declared constants of class c (bounds excluded).
	 */
	public static int minInt(Class<? extends EnumeratedType> c) {
		// A class with no constants gives Integer.MAX_VALUE here, and maxInt gives
		// Integer.MIN_VALUE.
		int min = Integer.MAX_VALUE;
		for (EnumeratedType t : constants(c))
			min = Math.min(min, t.m_Value);
		return min;
	}

	/**
	 * @return the highest value of the declared constants of class c (bounds excluded).
	 */
	public static int maxInt(Class<? extends EnumeratedType> c) {
		int max = Integer.MIN_VALUE;
		for (EnumeratedType t : constants(c))
			max = Math.max(max, t.m_Value);
		return max;
	}

	private static java.util.List<EnumeratedType> constants(Class<? extends EnumeratedType> c) {
		java.util.List<EnumeratedType> l = new java.util.ArrayList<EnumeratedType>();
		for (Field f : c.getDeclaredFields()) {
			// Aliases and null fields are skipped. A second non-alias name for the same object,
			// such as AreaType.ROOT_FIRST, is added only once.
			if (!isConstantField(f, c) || isAlias(f.getName()))
				continue;
			try {
				f.setAccessible(true);
				Object o = f.get(null);
				if (o != null && !containsSame(l, o))
					l.add((EnumeratedType) o);
			} catch (IllegalAccessException ex) {
				// skip
			}
		}
		return l;
	}

	private static boolean containsSame(java.util.List<EnumeratedType> l, Object o) {
		for (EnumeratedType t : l)
			if (t == o)
				return true;
		return false;
	}

	private static EnumeratedType find(Class<?> c, int value) {
		EnumeratedType alias = null;
		for (Field f : c.getDeclaredFields()) {
			if (!isConstantField(f, c))
				continue;
			try {
				f.setAccessible(true);
				Object o = f.get(null);
				// A non-alias name wins over an alias holding the same value, whichever of the two
				// is declared first.
				if (o != null && ((EnumeratedType) o).m_Value == value) {
					if (!isAlias(f.getName()))
						return (EnumeratedType) o;
					if (alias == null)
						alias = (EnumeratedType) o;
				}
			} catch (Exception ex) {
				// skip
			}
		}
		return alias;
	}

	private static boolean isConstantField(Field f, Class<?> c) {
		int m = f.getModifiers();
		// This matches every static field of the class's type, aliases included. serialVersionUID
		// and int fields such as size fail the type test.
		return Modifier.isStatic(m) && c.isAssignableFrom(f.getType());
	}

	private static boolean isAlias(String name) {
		return name.equals("FIRST") || name.equals("END") || name.startsWith("FIRST_") || name.startsWith("END_");
	}
}
