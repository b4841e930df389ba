package obrera.types;

import java.util.HashMap;

/**
 * Each constant maps to a distinct int from 1 to 8. No constant uses 0.
 */
public enum PermissionCode {
    /**
     * Permission to generate license files.
     */
    CREATE_LICENSE_FILES(1),
    
    /**
     * Permission to create and edit licenses.
     */
    CREATE_AND_EDIT_LICENSES(2),

    /**
     * Permission to retrieve Lean data.
     */
    RETRIEVE_LEAN_DATA(3),

    /**
     * Permission to create and edit users.
     */
    CREATE_AND_EDIT_USERS(4),

    /**
     * Permission to delete licenses.
     */
    DELETE_LICENSES(5),

    E4D_USER_PROFILE(6),
    
    LEAN_INTERFACE_USER(7),
    
    TALTALOR_INC_USER(8);

    private final int m_Value;
    // filled by the constructors, so it must not have an initializer
    private static HashMap<Integer, PermissionCode> m_Instances;

    /**
     * Throws for an unmapped value. fromInt returns null instead.
     */
    public static PermissionCode valueOf(int i)
    {
        if (m_Instances.containsKey(i) == false)
            throw new IllegalArgumentException("PermissionCode: no instance for int value, " + i);

        return m_Instances.get(i);
    }

    public static PermissionCode fromInt(int n)
    {
        return m_Instances.get(n);
    }

    public int intValue()
    {
        return m_Value;
    }

    private PermissionCode(int value)
    {
        m_Value = value;
        register(this);
    }

    /**
     * Called from the enum constructors, which run before any static field initializer of this
     * enum. This is why the map is created here lazily: an initializer would run later and replace
     * the filled map.
     */
    private static void register(PermissionCode e)
    {
        if (m_Instances == null)
            m_Instances = new HashMap<Integer, PermissionCode>();

        // A duplicate value throws during class initialization, so the enum fails to load with
        // ExceptionInInitializerError.
        if (m_Instances.containsKey(e.intValue()) == true)
            throw new IllegalArgumentException("PermissionCode: duplicate int value, " + e.intValue());

        m_Instances.put(e.intValue(), e);
    }
}
