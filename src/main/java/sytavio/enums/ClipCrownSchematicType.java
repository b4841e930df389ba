package sytavio.enums;

/**
 * Parameters for the schematic crown and root views.
 */
public final class ClipCrownSchematicType extends EnumeratedType {

	/** Keep the sequence of settings and do not place a new setting between existing options.
	 */
	private static final long serialVersionUID = 2L;

    /**
     * Public, so callers can build any position, including ones not listed. Values are fixed
     * positions, not a count: they jump from 3 to 22 and from 32 to 44. Within each root block the
     * surfaces run buccal, mesial, lingual, distal.
     */
    public ClipCrownSchematicType(int i) {
        super(i);
    }
	
	// do not change the values of these settings!
	public final static ClipCrownSchematicType 
		// design setting for permanent teeth
		PERM_OUTLINE		= new ClipCrownSchematicType(0),
		PERM_SOLID			= new ClipCrownSchematicType(1),
		PERM_CLICK_MASK		= new ClipCrownSchematicType(2),
		PERM_DEFECT			= new ClipCrownSchematicType(3),
		ROOT_OUTLINE		= new ClipCrownSchematicType(22),
		ROOT_SOLID			= new ClipCrownSchematicType(23),
		ROOT_CLICK_MASK		= new ClipCrownSchematicType(24),
		ROOT_BUCCAL			= new ClipCrownSchematicType(25),
		ROOT_MESIAL			= new ClipCrownSchematicType(26),
		ROOT_LINGUAL 		= new ClipCrownSchematicType(27),
		ROOT_DISTAL			= new ClipCrownSchematicType(28),
		ROOT_HOLLOW_BUCCAL	= new ClipCrownSchematicType(29),
		ROOT_HOLLOW_MESIAL	= new ClipCrownSchematicType(30),
		ROOT_HOLLOW_LINGUAL = new ClipCrownSchematicType(31),
		ROOT_HOLLOW_DISTAL	= new ClipCrownSchematicType(32),
		ROOT_RECURRING_BUCCAL = new ClipCrownSchematicType(44),
		ROOT_RECURRING_MESIAL  = new ClipCrownSchematicType(45),
		ROOT_RECURRING_LINGUAL = new ClipCrownSchematicType(46),
		ROOT_RECURRING_DISTAL  = new ClipCrownSchematicType(47),
		ROOT_DEFECT_BUCCAL 	   = new ClipCrownSchematicType(48),
		ROOT_DEFECT_MESIAL 	   = new ClipCrownSchematicType(49),
		ROOT_DEFECT_LINGUAL	   = new ClipCrownSchematicType(50),
		ROOT_DEFECT_DISTAL	   = new ClipCrownSchematicType(51);
}
