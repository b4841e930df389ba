package sytavio.enums;

/**
 * Parameters for the crown views of permanent and primary teeth.
 */
public final class ClipCrownType extends EnumeratedType {

	/** Keep the sequence of settings and do not place a new setting between existing options.
	 */
	private static final long serialVersionUID = 2L;

    /**
     * Public, so any position can be built. Values are positions, not a dense range, and
     * declaration order is not value order. Permanent surfaces run occlusal, buccal, mesial,
     * lingual, distal in every block (4 to 8, 18 to 22, 23 to 27, 28 to 32, 35 to 39). The primary
     * base surfaces (3 to 7) run occlusal, buccal, distal, lingual, mesial, so those offsets
     * cannot be shared. Primary values reuse permanent numbers, e.g. PRIM_DESIGN and PERM_DESIGN
     * are both 0. PERM_LOCATION_BLACK_MASK and PERM_LOCATION_CLICK_MASK share 36 and 37 with
     * PERM_SPOT_B and PERM_SPOT_M.
     */
    public ClipCrownType(int i) {
        super(i);
    }
	
	// do not change the values of these settings!
	//--------------------------------------------------------------------------------------------
	public final static ClipCrownType 
		// design setting for permanent teeth
		PERM_DESIGN			= new ClipCrownType(0),
		PERM_GRID			= new ClipCrownType(2),
		PERM_MASK_CLICK		= new ClipCrownType(1),
		PERM_MASK_BLACK		= new ClipCrownType(3),
		// Occlusal view
		PERM_OCCLUSAL		= new ClipCrownType(4),
		PERM_BUCCAL			= new ClipCrownType(5),
		PERM_DISTAL			= new ClipCrownType(8),  // alpha-positions are 6,7,8
		PERM_LINGUAL 		= new ClipCrownType(7),
		PERM_MESIAL 		= new ClipCrownType(6),
		PERM_HOLLOW_OCCLUSAL= new ClipCrownType(28),
		PERM_HOLLOW_BUCCAL	= new ClipCrownType(29),
		PERM_HOLLOW_MESIAL	= new ClipCrownType(30),
		PERM_HOLLOW_LINGUAL = new ClipCrownType(31),
		PERM_HOLLOW_DISTAL	= new ClipCrownType(32),
		PERM_TOP_HALF		= new ClipCrownType(9),
		PERM_BOTTOM_HALF 	= new ClipCrownType(10),
		PERM_DEFECT_CROWN 	= new ClipCrownType(11),
		PERM_TELESCOPE  	= new ClipCrownType(12),
		PERM_OV_B			= new ClipCrownType(13),
		PERM_OV_D			= new ClipCrownType(16),   // alpha-positions are 13,14,16
		PERM_OV_L			= new ClipCrownType(15),
		PERM_OV_M			= new ClipCrownType(14),
		permTelescopeBold	= new ClipCrownType(17),
		PERM_SPOT_O			= new ClipCrownType(35),
		PERM_SPOT_B			= new ClipCrownType(36),
		PERM_SPOT_D			= new ClipCrownType(39),   // alpha-positions are 35,36,39
		PERM_SPOT_L			= new ClipCrownType(38),
		PERM_SPOT_M			= new ClipCrownType(37),
		PERM_REC_O			= new ClipCrownType(23),
		PERM_REC_B			= new ClipCrownType(24),
		PERM_REC_D			= new ClipCrownType(27),   // alpha-positions are 23,24,27
		PERM_REC_L			= new ClipCrownType(26),
		PERM_REC_M			= new ClipCrownType(25),
		PERM_DEFECT_O		= new ClipCrownType(18),
		PERM_DEFECT_B		= new ClipCrownType(19),
		PERM_DEFECT_D		= new ClipCrownType(22),   // alpha-positions are 18,19,22
		PERM_DEFECT_L		= new ClipCrownType(21),
		PERM_DEFECT_M		= new ClipCrownType(20),
		PERM_ABUTMENT		= new ClipCrownType(34),
		PERM_PONTIC			= new ClipCrownType(33),
		PERM_LOCATION_BLACK_MASK = new ClipCrownType(36),
		PERM_LOCATION_CLICK_MASK = new ClipCrownType(37),
		PERM_FISSURE		= new ClipCrownType(40),
		// design settings for primary teeth start here.
		PRIM_DESIGN			= new ClipCrownType(0),
		//-----------------------------------------------------
		PRIM_BLACK_MASK		= new ClipCrownType(1),
		PRIM_MASK_CLICK		= new ClipCrownType(2),
		PRIM_OCCLUSAL		= new ClipCrownType(3),
		PRIM_BUCCAL			= new ClipCrownType(4),
		PRIM_DISTAL			= new ClipCrownType(5),  // alpha-positions are 3,4,5
		PRIM_LINGUAL 		= new ClipCrownType(6),
		PRIM_MESIAL 		= new ClipCrownType(7),
		//-----------------------------------------------------
		PRIM_REC_O			= new ClipCrownType(23),
		PRIM_REC_B			= new ClipCrownType(24),
		PRIM_REC_D			= new ClipCrownType(27),  // alpha-positions are 23,24,27
		PRIM_REC_L			= new ClipCrownType(26),
		PRIM_REC_M			= new ClipCrownType(25),
		PRIM_FISSURE		= new ClipCrownType(40);
					// design settings for primary teeth end here.
	//--------------------------------------------------------------------------------------------
}
