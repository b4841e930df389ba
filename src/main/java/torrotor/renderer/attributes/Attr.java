package torrotor.renderer.attributes;

/**
 * A named rendering setting kept in a {@link Context}. Each kind of value (toggle, number, text,
 * point, plane...) is a subclass; every one can be set from text, reset to the value it had when
 * last initialized, and initialized to make its current value that baseline.
 */
public abstract class Attr {
	protected String m_Name;

	/**
	 * The name is the key under which a Context keeps the attribute; a second attribute of the
	 * same name replaces the first.
	 */
	public Attr(String name) {
		m_Name = name;
	}

	public String getName() {
		return m_Name;
	}

	/** Sets the value from its text form. */
	public abstract void set(String value);

	/** Goes back to the value of the last initialize(). */
	public abstract void reset();

	/** Makes the current value the one reset() goes back to. */
	public abstract void initialize();
}
