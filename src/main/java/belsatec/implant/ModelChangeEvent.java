package belsatec.implant;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.EventObject;

import ralradex.tools.RxLogWriter;

/**
 * Carries a change id and up to two flags. Flags that a constructor does not take stay false.
 */
public class ModelChangeEvent extends EventObject {

    /**
     * Ids must stay distinct, otherwise toString could return either matching name.
     */
    public static final int IMPLANT_MODEL_CHANGED = 0x01;
    public static final int IMPLANT_FOCUS_CHANGED = 0x02;
    public static final int STL_IMPLANT_MODEL_CHANGED = 0x03;
    public static final int IMPLANT_LIBRARY_CHANGED = 0x04;
    public static final int MODEL_FOCUS_LOST = 0x05;
    public static final int ABUTMENT_LIBRARY_CHANGED = 0x06;
    public static final int SLEEVE_LIBRARY_CHANGED = 0x07;
    public static final int IMPLANT_LIBRARY_FAVORITES_CHANGED = 0x08;
    public static final int IMPLANT_LIBRARY_FAVORITE_TREE_CHANGED = 0x09;

	protected int m_Id;
	protected boolean m_ChangeOn;
	protected boolean m_Value;
	protected String m_ModuleKey;

    /**
     * Constructs a Model Change Event
     *
     * @param source source of the event
     * @param id describing the change in the model
     */
    public ModelChangeEvent(Object source, int id) {
        super(source);
        m_Id = id;
    }

    /**
     * Constructs a Model Change Event
     *
     * @param source source of the event
     * @param id describing the change in the model
     */
    public ModelChangeEvent(Object source, int id, boolean value, boolean changeOn) {
        super(source);
        m_Id = id;
        m_Value = value;
        m_ChangeOn = changeOn;
    }

    /**
     * Constructs a Model Change Event
     *
     * @param source source of the event
     * @param id describing the change in the model
     */
    public ModelChangeEvent(Object source, int id, boolean changeOn) {
        super(source);
        m_Id = id;
        m_ChangeOn = changeOn;
    }

    /**
     * Gets the model change Id
     *
     * @return model change id
     */
    public int getID() {
        return m_Id;
    }

    /**
     * Gets the module key
     * @return module key as string
     */
    public String getModuleKey() {
        return m_ModuleKey;
    }

    /**
     * Gets the implant state change
     * @return implant state change
     */
    public boolean getState() {
        return m_ChangeOn;
    }

    /**
     * Gets the event value if used
     * @return value to be interpreted by the event handler
     */
    public boolean getValue() {
        return m_Value;
    }

    /**
     * Gives the name of the constant matching the event id
     * @return constant name, or "?" followed by the id if none matches
     */
    @Override
    public String toString() {
        // Reads every static field by reflection, so a new constant is named without further code.
        // The id is boxed to Integer, so only int constants can match. For example, id 3 gives
        // STL_IMPLANT_MODEL_CHANGED and id 10 gives "?10".
        Field fields[] = ModelChangeEvent.class.getDeclaredFields();
        for (Field f : fields) {
            if (!Modifier.isStatic(f.getModifiers()))
                continue;
            f.setAccessible(true);
            Object val = null;
            try {
                // A field that cannot be read is logged and skipped rather than ending the search.
                val = f.get(null);
            } catch (Exception ex) {
                RxLogWriter.LOG.error(ex);
            }
            if (val != null && val.equals(m_Id))
                return f.getName();
        }
        return "?" + m_Id;
    }
}
