package torrotor.renderer.attributes;

import javax.vecmath.Point3d;

/**
 * A point setting, e.g. the view point; its text form is "x y z".
 */
public class CoordAttr extends Attr {
	Point3d m_Value = new Point3d();
	Point3d m_InitValue = new Point3d();

	public CoordAttr(String name, Point3d def_value) {
		super(name);
		m_Value.set(def_value);
		m_InitValue.set(def_value);
	}

	/** Text without three numbers leaves the value unchanged. */
	public void set(String stringValue) {
		try {
			// Splits on whitespace or commas, so "1 2 3" and "1, 2, 3" both work. Fewer parts, bad
			// numbers or null end in the ignored exception.
			String[] p = stringValue.trim().split("[\\s,]+");
			set(new Point3d(Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2])));
		} catch (RuntimeException e) {
		}
	}

	public void set(Point3d newValue) {
		m_Value.set(newValue);
	}

	public Point3d getValue() {
		return new Point3d(m_Value);
	}

	public void reset() {
		m_Value.set(m_InitValue);
	}

	public void initialize() {
		m_InitValue.set(m_Value);
	}

	public String toString() {
		return m_Name + " " + m_Value.x + " " + m_Value.y + " " + m_Value.z;
	}
}
