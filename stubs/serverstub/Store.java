// Stands in for the outside server host's database: the records the server keeps (users, groups,
// permissions, persons, patients, studies, settings, notes, DICOM AEs ...) as objects in memory,
// written to <data folder>/store.ser after every change and read back at start.
package serverstub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import ralradex.tools.RxLogWriter;

/**
 * Records by their class. A new record gets the next free ID in its ID field (setPrimaryKey, or
 * set&lt;ClassName&gt;ID). Queries are by example: a stored record matches a query object of its
 * class when every ID (int) field the query sets (non zero) and every text field it sets
 * (non empty) are equal.
 */
public class Store {

	/** Person IDs handed out here start high, apart from the patients' IDs of ViewerData. */
	static final int FIRST_ID = 100000;

	private HashMap<String, ArrayList<Object>> m_Tables = new HashMap<>();
	private int m_NextID = FIRST_ID;
	private final File m_File;

	@SuppressWarnings("unchecked")
	public Store(File dataFolder) {
		dataFolder.mkdirs();
		m_File = new File(dataFolder, "store.ser");
		if (m_File.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(m_File))) {
				m_NextID = in.readInt();
				m_Tables = (HashMap<String, ArrayList<Object>>) in.readObject();
			} catch (Exception e) {
				RxLogWriter.LOG.error("Store: cannot read " + m_File, e);
			}
		}
	}

	public synchronized int nextID() {
		return ++m_NextID;
	}

	private ArrayList<Object> table(Class<?> cls) {
		return m_Tables.computeIfAbsent(cls.getName(), k -> new ArrayList<>());
	}

	/** All records of the class (and of its subclasses). */
	@SuppressWarnings("unchecked")
	public synchronized <T> LinkedList<T> all(Class<T> cls) {
		LinkedList<T> list = new LinkedList<>();
		for (ArrayList<Object> t : m_Tables.values())
			for (Object o : t)
				if (cls.isInstance(o))
					list.add((T) o);
		return list;
	}

	/** Records of the query's class that match it. */
	@SuppressWarnings("unchecked")
	public synchronized <T> LinkedList<T> select(T query) {
		LinkedList<T> list = new LinkedList<>();
		for (Object o : all(query.getClass()))
			if (matches(query, o))
				list.add((T) o);
		return list;
	}

	/** Stores the record, giving it an ID when it has none. */
	public synchronized <T> T insert(T record) {
		if (getID(record) == 0)
			setID(record, nextID());
		table(record.getClass()).add(record);
		save();
		return record;
	}

	/** Replaces the stored record with the old one's ID (or equal to it) by the new one. */
	public synchronized <T> T update(T oldRecord, T newRecord) {
		int id = getID(oldRecord);
		ArrayList<Object> t = table(oldRecord.getClass());
		for (int i = 0; i < t.size(); i++) {
			Object o = t.get(i);
			if (o == oldRecord || o.equals(oldRecord) || (id != 0 && getID(o) == id)) {
				if (getID(newRecord) == 0)
					setID(newRecord, getID(o));
				t.set(i, newRecord);
				save();
				return newRecord;
			}
		}
		return insert(newRecord);
	}

	public synchronized boolean delete(Object record) {
		int id = getID(record);
		boolean removed = table(record.getClass()).removeIf(o -> o == record || o.equals(record) || (id != 0 && getID(o) == id));
		save();
		return removed;
	}

	private void save() {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(m_File))) {
			out.writeInt(m_NextID);
			out.writeObject(m_Tables);
		} catch (Exception e) {
			RxLogWriter.LOG.error("Store: cannot write " + m_File, e);
		}
	}

	/** The record's ID: getPrimaryKey, else get&lt;ClassName&gt;ID, else 0. */
	static int getID(Object o) {
		Method m = idMethod(o.getClass(), "get");
		try {
			return m == null ? 0 : ((Number) m.invoke(o)).intValue();
		} catch (Exception e) {
			return 0;
		}
	}

	static void setID(Object o, int id) {
		Method m = idMethod(o.getClass(), "set");
		try {
			if (m != null)
				m.invoke(o, id);
		} catch (Exception e) {
			RxLogWriter.LOG.error("Store: cannot set the ID of " + o.getClass().getName(), e);
		}
	}

	private static Method idMethod(Class<?> cls, String prefix) {
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			for (String name : new String[] { prefix + "PrimaryKey", prefix + c.getSimpleName().replaceFirst("^C(?=[A-Z])", "") + "ID",
					prefix + c.getSimpleName() + "ID" }) {
				try {
					return prefix.equals("get") ? cls.getMethod(name) : cls.getMethod(name, int.class);
				} catch (NoSuchMethodException e) {
					// next name
				}
			}
		}
		return null;
	}

	/** Query by example over the public int and String getters. */
	static boolean matches(Object query, Object o) {
		return matches(query, o, false);
	}

	/**
	 * Query by example; with like, the query's texts are SQL LIKE patterns as the database takes
	 * them ('%' any run of characters, '_' one, '' a quote).
	 */
	static boolean matches(Object query, Object o, boolean like) {
		if (!query.getClass().isInstance(o))
			return false;
		for (Method m : query.getClass().getMethods()) {
			if (m.getParameterCount() != 0 || !m.getName().startsWith("get") || Modifier.isStatic(m.getModifiers()))
				continue;
			try {
				if (m.getReturnType() == int.class && m.getName().endsWith("ID")) {
					int q = (Integer) m.invoke(query);
					if (q != 0 && q != (Integer) m.invoke(o))
						return false;
				} else if (m.getReturnType() == String.class) {
					String q = (String) m.invoke(query);
					if (q != null && !q.isEmpty() && !(like ? like(q, (String) m.invoke(o)) : q.equalsIgnoreCase((String) m.invoke(o))))
						return false;
				}
			} catch (Exception e) {
				// a getter that fails on a record takes no part in the match
			}
		}
		return true;
	}

	/** Whether the text matches the SQL LIKE pattern, in any case. */
	static boolean like(String pattern, String text) {
		if (text == null)
			return false;
		StringBuilder regex = new StringBuilder();
		for (String part : pattern.replace("''", "'").split("(?<=[%_])|(?=[%_])"))
			regex.append(part.equals("%") ? ".*" : part.equals("_") ? "." : java.util.regex.Pattern.quote(part));
		return java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL).matcher(text).matches();
	}

	/** True for a type the store keeps as records: the project's serializable value classes. */
	static boolean isRecord(Object o) {
		return o instanceof Serializable && !(o instanceof String) && !(o instanceof Number) && !(o instanceof Boolean)
				&& !(o instanceof java.util.Collection) && !(o instanceof java.util.Map) && !o.getClass().isArray()
				&& !o.getClass().getName().startsWith("java.");
	}

	static List<Object> records(Object[] args) {
		List<Object> list = new ArrayList<>();
		if (args != null)
			for (Object a : args)
				if (a != null && isRecord(a))
					list.add(a);
		return list;
	}
}
