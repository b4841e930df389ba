package sytavio.enums;

import java.util.Hashtable;

/**
 * Contains menu entries for tooth measures, labels, tags.
 */
public final class AttributeType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	
	public static AttributeType fromString(final String str) {
		return fromString(AttributeType.class, str);
	}
	
	@Override
	public String asString() {
		return super.asString();
	}

    /**
     * Private, so only the constants declared in this class exist.
     */
    private AttributeType(int i) {
        super(i);
    }
	
	public static AttributeType fromInt(final int i) {
		return fromInt(AttributeType.class, i);
	}
	
	// placeholder attribute
	public final static AttributeType DUMMY = new AttributeType(9999);
	
	// menu entries for tooth status/size etc.
	public final static AttributeType 
		HAS_CONDITION		=	new AttributeType(0),
		LINGUAL				=	new AttributeType(1),
		BUCCAL				=	new AttributeType(2),
		MESIAL				=	new AttributeType(3),
		DISTAL				=	new AttributeType(4),
		OCCLUSAL			=	new AttributeType(5),
		LEFT				=	new AttributeType(6),
		RIGHT			    =	new AttributeType(7),
		KENNEDY_CLASS_I		=	new AttributeType(8),
		KENNEDY_CLASS_II	=	new AttributeType(9),
		KENNEDY_CLASS_III	=	new AttributeType(10),
		KENNEDY_CLASS_IV	=	new AttributeType(11),
		CROWN				=	new AttributeType(12),
		CROWNROOT			=	new AttributeType(13),
		YES					=	new AttributeType(14),
		NO					=	new AttributeType(15),
		POSITIVE			=	new AttributeType(16),
		NEGATIVE			=	new AttributeType(17),
		PULPAL_INVOLVEMENT	=	new AttributeType(18),
		NO_PULPAL_INVOLVEMENT=	new AttributeType(19),
		V_HORIZONTAL		=	new AttributeType(20),
		VERTICAL_APICAL		=	new AttributeType(21),
		VERTICAL_MIDDLE		=	new AttributeType(22),
		VERTICAL_CORONAL	=	new AttributeType(23),
		APICAL				=	new AttributeType(24),
		CERVICAL			=	new AttributeType(25),
		MIDROOT				=	new AttributeType(26),
		SINUS				=	new AttributeType(27),
		NASOFOSSA			=	new AttributeType(28),
		SUBMANDIBULARFOSSA  =   new AttributeType(29),
		MANDIBULAR_CANAL	=	new AttributeType(30),
		LOCALIZED			=	new AttributeType(31),
		GENERALIZED			=	new AttributeType(32),
		MILD				=	new AttributeType(33),
		MODERATE			=	new AttributeType(34),
		SEVERE				=	new AttributeType(35),
		GINGIVAL			=	new AttributeType(36),
		PERIODONTAL			=	new AttributeType(37),
		PERICORONAL			=	new AttributeType(38),
		UPPER				=	new AttributeType(39),
		LOWER				=	new AttributeType(40),
		FLAT				=	new AttributeType(41),
		ELEVATED			=	new AttributeType(42),
		ULCERATED			=	new AttributeType(43),
		NONULCERATED		=	new AttributeType(44),
		HOMOGENEOUS			=	new AttributeType(45),
		NONHOMOGENEOUS		=	new AttributeType(46),
		CORRECTED			=	new AttributeType(47),
		NONCORRECTED		=	new AttributeType(48),
		PAIN 				= 	new AttributeType(49),
		NO_PAIN				= 	new AttributeType(50),
		WIDTH				=	new AttributeType(51),
		HEIGHT				=	new AttributeType(52),
		LENGTH				=	new AttributeType(53),
		SIZE				=	new AttributeType(54),
		CUSTOM				=	new AttributeType(55),
		DECIMAL				=	new AttributeType(56),
		INTEGER				=	new AttributeType(57),
		VERTICAL			=	new AttributeType(58),
		HORIZONTAL			=	new AttributeType(59),
		MESIOANGULAR		=	new AttributeType(60),
		DISTOANGULAR		=	new AttributeType(61),
		SOFT				=	new AttributeType(62),
		HARD				=	new AttributeType(63),
		FIRST = DUMMY,
		END = (AttributeType) HARD.next();
		
	/* binding text values */
	//-------------------------------------------------------------
	private static Hashtable<AttributeType, Class> m_Classes = 
		new Hashtable<AttributeType, Class>();
	
	/**
	 * These maps, like m_Classes, are filled by the static block below. Static initializers run in
	 * textual order, so the maps must stay declared before that block, or init() would find them
	 * null.
	 */
	private static Hashtable<AttributeType, String> m_ButtonStrings = 
		new Hashtable<AttributeType, String>();

	private static Hashtable<AttributeType, String> m_PluginTexts = 
		new Hashtable<AttributeType, String>();
	
	private static Hashtable<AttributeType, String> m_Tooltips = 
		new Hashtable<AttributeType, String>();
	
	private static Hashtable<AttributeType, String> m_Tags = 
		new Hashtable<AttributeType, String>();
	
	/** Use instead of toString(), returns text (for button).
	 * @param type - a kind of attribute entry
	 * @return The button string of the entry (for table cell or plugin header).
	 */
	public static String getButtonText(final AttributeType type) {
		// Returns null for a type that never went through init(). A null type throws
		// NullPointerException, since Hashtable rejects null keys. The same holds for the other
		// getters.
		return m_ButtonStrings.get(type);
	}

	/** Use instead of toString(), returns text (for plugin).
	 * @param type - a kind of attribute entry
	 * @return The text of the entry (for plugin in cell).
	 */
	public static String getPluginText(final AttributeType type) {
		return m_PluginTexts.get(type);
	}

	/** Use instead of toString() to get tooltip for attribute.
	 * @param type - a kind of attribute entry
	 * @return The tooltip of the entry.
	 */
	public static String getTooltip(final AttributeType type) {
		return m_Tooltips.get(type);
	}
	
	/**
	 * @param type - a kind of attribute entry
	 * @return Getting tag used to identify attribute in table columns.
	 */
	public static String getTag(final AttributeType type) {
		return m_Tags.get(type);
	}
	
	/**
	 * @param type - a kind of attribute entry
	 * @return Getting class of an attribute (like Boolean, Integer etc.).
	 */
	public static Class getClass(final AttributeType type) {
		// Gives Boolean for option entries, Double for measures, Integer for INTEGER and String
		// for CUSTOM, as bound in the static block.
		return m_Classes.get(type);
	}

	/**
	 * Create bindings AttributeType <--> (displayable) text, tooltip, Class, tag.
	 * @param type - a kind of attribute
	 * @param c - Class that represents type
	 * @param button - text to show in button instead of the capitalized lower-case name
	 * @param plugin - text for the plugin instead of the lower-case name
	 * @param tooltip - tooltip's text instead of [button]
	 * @param tag - tag that describes attribute semantics for table headers/columns
	 */
	private static void init(final AttributeType type, final Class c, final String button, 
			final String plugin, final String tooltip, final String tag) {
		// Default texts derive from asString(). For example, if it yields "NO_PULPAL_INVOLVEMENT",
		// the plugin text is "no pulpal involvement" and the button text is "No pulpal
		// involvement".
		String str = type.asString().toLowerCase(); 
		str = str.replaceAll("_", " ");
		
		// When button is null, str must not be empty, or substring(0, 1) throws.
		if (button == null)
			m_ButtonStrings.put(type, str.substring(0, 1).toUpperCase() + str.substring(1)); 
		else
			m_ButtonStrings.put(type, button);
		
		if (plugin == null)
			m_PluginTexts.put(type, str);
		else
			m_PluginTexts.put(type, plugin);
		
		// This must run after the button string is stored, because a null tooltip copies that
		// string.
		if (tooltip == null)
			m_Tooltips.put(type, m_ButtonStrings.get(type));
		else
			m_Tooltips.put(type, tooltip);
		
		// Hashtable rejects null values, so c and tag must be non-null. Only the three text
		// arguments may be null, because they are replaced by defaults before being stored.
		m_Classes.put(type, c);
		m_Tags.put(type, tag);
	}
	//---------------------------------------------------------------
	
	/*
	 * Binds each attribute to its texts, class and tag.
	 */
	static {
		/* for an attribute that has no text - use null as a parameter. */
		init(DUMMY, Boolean.class, null, null, null, "[dummy]");
		// Every constant must be passed to init() here, or its getters return null. Entries that
		// share a tag form one group of alternatives for a table column, e.g. the five surfaces
		// under "[lbmdo]".
		init(HAS_CONDITION, Boolean.class, null, null, null, "[]");
		init(LINGUAL, Boolean.class, null, null, null, "[lbmdo]");
		init(BUCCAL, Boolean.class, null, null, null, "[lbmdo]");
		init(MESIAL, Boolean.class, null, null, null, "[lbmdo]");
		init(DISTAL, Boolean.class, null, null, null, "[lbmdo]");
		init(OCCLUSAL, Boolean.class, null, null, null, "[lbmdo]");
		init(LEFT,  Boolean.class, null, null, null, "[lr]");
		init(RIGHT, Boolean.class, null, null, null, "[lr]");
		init(KENNEDY_CLASS_I, Boolean.class, null, null, null, "[kc]");
		init(KENNEDY_CLASS_II, Boolean.class, null, null, null, "[kc]");
		init(KENNEDY_CLASS_III, Boolean.class, null, null, null, "[kc]");
		init(KENNEDY_CLASS_IV, Boolean.class, null, null, null, "[kc]");
		init(CROWN, Boolean.class, null, null, null, "[cr]");
		init(CROWNROOT, Boolean.class, null, null, null, "[cr]");
		init(YES, Boolean.class, null, null, null, "[yn]");
		init(NO, Boolean.class, null, null, null, "[yn]");
		init(POSITIVE, Boolean.class, null, null, null, "[pn]");
		init(NEGATIVE, Boolean.class, null, null, null, "[pn]");
		init(PULPAL_INVOLVEMENT, Boolean.class, null, null, null, "[pi]");
		init(NO_PULPAL_INVOLVEMENT, Boolean.class, null, null, null, "[pi]");
		init(V_HORIZONTAL, Boolean.class, null, null, null, "[hamd]");
		init(VERTICAL_APICAL, Boolean.class, null, null, null, "[hamd]");
		init(VERTICAL_MIDDLE, Boolean.class, null, null, null, "[hamd]");
		init(VERTICAL_CORONAL, Boolean.class, null, null, null, "[hamd]");
		init(APICAL, Boolean.class, null, null, null, "[acm]");
		init(CERVICAL, Boolean.class, null, null, null, "[acm]");
		init(MIDROOT, Boolean.class, null, null, null, "[acm]");
		init(SINUS, Boolean.class, null, null, null, "[snsm]");
		init(NASOFOSSA, Boolean.class, null, null, null, "[snsm]");
		init(SUBMANDIBULARFOSSA, Boolean.class, null, null, null, "[snsm]");
		init(MANDIBULAR_CANAL, Boolean.class, null, null, null, "[snsm]");
		init(LOCALIZED, Boolean.class, null, null, null, "[lg]");
		init(GENERALIZED, Boolean.class, null, null, null, "[lg]");
		init(MILD, Boolean.class, null, null, null, "[mms]");
		init(MODERATE, Boolean.class, null, null, null, "[mms]");
		init(SEVERE, Boolean.class, null, null, null, "[mms]");
		init(GINGIVAL, Boolean.class, null, null, null, "[gpp]");
		init(PERIODONTAL, Boolean.class, null, null, null, "[gpp]");
		init(PERICORONAL, Boolean.class, null, null, null, "[gpp]");
		init(UPPER, Boolean.class, null, null, null, "[ul]");
		init(LOWER, Boolean.class, null, null, null, "[ul]");
		init(FLAT, Boolean.class, null, null, null, "[fe]");
		init(ELEVATED, Boolean.class, null, null, null, "[fe]");
		init(ULCERATED, Boolean.class, null, null, null, "[un]");
		init(NONULCERATED, Boolean.class, null, null, null, "[un]");
		init(HOMOGENEOUS, Boolean.class, null, null, null, "[hn]");
		init(NONHOMOGENEOUS, Boolean.class, null, null, null, "[hn]");
		init(CORRECTED, Boolean.class, null, null, null, "[cn]");
		init(NONCORRECTED, Boolean.class, null, null, null, "[cn]");
		// These reuse the "[pn]" tag of POSITIVE and NEGATIVE, so the tag alone does not separate
		// the two pairs.
		init(PAIN, Boolean.class, null, null, null, "[pn]");
		init(NO_PAIN, Boolean.class, null, null, null, "[pn]");
		// The measures get Double values and separate single-entry tags, unlike the grouped
		// Boolean options above.
		init(WIDTH, Double.class, null, null, null, "[nw]");
		init(HEIGHT, Double.class, null, null, null, "[nh]");
		init(LENGTH, Double.class, null, null, null, "[nl]");
		init(SIZE, Double.class, null, null, null, "[ns]");
		init(DECIMAL, Double.class, null, null, null, "[nd]");
		init(INTEGER, Integer.class, null, null, null, "[ni]");
		init(CUSTOM, String.class, null, null, null, "[sub]");
		init(VERTICAL, Boolean.class, null, null, null, "[vhmd]");
		init(HORIZONTAL, Boolean.class, null, null, null, "[vhmd]");
		init(MESIOANGULAR, Boolean.class, null, null, null, "[vhmd]");
		init(DISTOANGULAR, Boolean.class, null, null, null, "[vhmd]");
		init(SOFT, Boolean.class, null, null, null, "[sh]");
		init(HARD, Boolean.class, null, null, null, "[sh]");
	}

	/**
	 * Gives the asString() form, not the display text. Use getButtonText or getPluginText for
	 * anything shown in the UI.
	 */
	@Override
	public String toString() {
		return asString();
	}
}
