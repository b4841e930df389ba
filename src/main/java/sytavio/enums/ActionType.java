/*
 * Constants for what a charted note does to the tooth model, from NONE through conditions,
 * fillings, crowns, bridges, root treatment and removals to RESET_TEETH. The class only declares
 * instances through a private constructor and passes name and value lookups to the reflective
 * helpers of EnumeratedType. Its readResolve maps a deserialized value back to the declared
 * instance, so == comparisons keep working.
 */
package sytavio.enums;

/**
 * What a charted note does to the tooth model (condition, treatment or reset). Each menu item of the clinical content names one; SequenceMap maps the old three-number codes to these.
 */
public final class ActionType extends EnumeratedType {
	/**
	 * Changing this value makes streams written with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 2L;

	/**
	 * Private, so the fields below are the only instances and identity comparison agrees with
	 * equals.
	 */
	private ActionType(int i) {
		super(i);
	}

	/**
	 * Values are contiguous from 0 to 83 and rise in declaration order. The adhesive abutments 65
	 * to 67 sit apart from their conventional forms 52 to 57, so related actions are not always
	 * adjacent. END is derived from RESET_TEETH, so a constant declared after it falls outside
	 * loops from FIRST unless END is derived from the new last one.
	 */
	public final static ActionType
		NONE = new ActionType(0),
		MISSING = new ActionType(1),
		EXISTS_PERMANENT = new ActionType(2),
		EXISTS_PRIMARY = new ActionType(3),
		ERUPTING_PRIMARY = new ActionType(4),
		IMPACTED = new ActionType(5),
		ABRASION = new ActionType(6),
		ROOT_TIP = new ActionType(7),
		ROOT_RESECTION = new ActionType(8),
		MESIAL_DRIFT = new ActionType(9),
		CARIES = new ActionType(10),
		CARIES_INCIPIENT_1 = new ActionType(11),
		CARIES_INCIPIENT_2 = new ActionType(12),
		CARIES_SICCA = new ActionType(13),
		RECURRING = new ActionType(14),
		ROOT_CARIES = new ActionType(15),
		FILLING_TEMPORARY = new ActionType(16),
		FILLING_COMPOSITE = new ActionType(17),
		FILLING_GLASIONOMER = new ActionType(18),
		FILLING_AMALGAM = new ActionType(19),
		FILLING_INLAY = new ActionType(20),
		FILLING_CERAMIC_INLAY = new ActionType(21),
		FILLING_ONLAY = new ActionType(22),
		FILLING_PREVENTIVE_RESIN = new ActionType(23),
		CROWN_METAL_CERAMIC = new ActionType(24),
		CROWN_RESIN_BONDED = new ActionType(25),
		CROWN_FULL_CAST = new ActionType(26),
		CROWN_CERAMIC = new ActionType(27),
		CROWN_TELESCOPIC = new ActionType(28),
		CROWN_QUARTER = new ActionType(29),
		CROWN_VENEER = new ActionType(30),
		CROWN_TEMPORARY = new ActionType(31),
		CROWN_PREFABRICATED_METAL = new ActionType(32),
		DENTURE_PARTIAL = new ActionType(33),
		DENTURE_OVERDENTURE = new ActionType(34),
		DENTURE_FULL = new ActionType(35),
		FISSURE_SEALING = new ActionType(36),
		DEFECT = new ActionType(37),
		OVERHANG = new ActionType(38),
		TEXTUAL_NOTE = new ActionType(39),
		SENSITIVITY_PLUS = new ActionType(40),
		SENSITIVITY_MINUS = new ActionType(41),
		SENSITIVITY_HYPER = new ActionType(42),
		PULPITIS = new ActionType(43),
		PERIODONTITIS_ACUTE = new ActionType(44),
		PERIODONTITIS_CHRONIC = new ActionType(45),
		ROOT_FILLING_FULL = new ActionType(46),
		ROOT_FILLING_HALF = new ActionType(47),
		ROOT_FILLING_TEMPORARY = new ActionType(48),
		POST_AND_CORE = new ActionType(49),
		ROOT_FILLING_OVER_APEX = new ActionType(50),
		RETENTION_PINS = new ActionType(51),
		ABUTMENT_METAL_CERAMIC_CONVENTIONAL = new ActionType(52),
		ABUTMENT_FULL_CAST_CONVENTIONAL = new ActionType(53),
		ABUTMENT_CERAMIC_CONVENTIONAL = new ActionType(54),
		ABUTMENT_RESIN_BONDED_CONVENTIONAL = new ActionType(55),
		ABUTMENT_TELESCOPIC_CONVENTIONAL = new ActionType(56),
		ABUTMENT_RESIN_BONDED = new ActionType(57),
		PONTIC_METAL_CERAMIC = new ActionType(58),
		PONTIC_FULL_CAST = new ActionType(59),
		PONTIC_CERAMIC = new ActionType(60),
		PONTIC_RESIN_BONDED = new ActionType(61),
		ROOT_FILLING_REMOVE = new ActionType(62),
		APIC_CHRONIC_REMOVE = new ActionType(63),
		TEMPORARY_BRIDGE = new ActionType(64),
		ABUTMENT_METAL_CERAMIC_ADHESIVE = new ActionType(65),
		ABUTMENT_FULL_CAST_ADHESIVE = new ActionType(66),
		ABUTMENT_RESIN_BONDED_ADHESIVE = new ActionType(67),
		CARIES_EXCAVATION = new ActionType(68),
		ALL_CARIES_EXCAVATION = new ActionType(69),
		REMOVE_SUB_GINGEVAL = new ActionType(70),
		REMOVE_SUPRA_GINGEVAL = new ActionType(71),
		REMOVE_POST_AND_CORE = new ActionType(72),
		REMOVE_INLAY = new ActionType(73),
		REMOVE_CROWN = new ActionType(74),
		REMOVE_BRIDGE = new ActionType(75),
		ROOT_FRACTURE = new ActionType(76),
		CROWN_FRACTURE = new ActionType(77),
		CROWN_ROOT_FRACTURE = new ActionType(78),
		IMPLANT = new ActionType(79),
		EXPOSURE_OF_UNERUPTED_TOOTH = new ActionType(80),
		INLAY_ABUTMENT = new ActionType(81),
		PERIO_MEASUREMENT = new ActionType(82),
		RESET_TEETH = new ActionType(83),
		FIRST = NONE,
		END = (ActionType) RESET_TEETH.next();

	/**
	 * Matches the exact, case-sensitive field name, for example "CARIES" gives the constant with
	 * value 10; a null or unknown name gives null.
	 */
	public static ActionType fromString(final String str) {
		return fromString(ActionType.class, str);
	}

	/**
	 * Returns the non-alias constant with value i, so fromInt(0) gives NONE; any i outside 0 to 83
	 * gives null.
	 */
	public static ActionType fromInt(final int i) {
		return fromInt(ActionType.class, i);
	}

}
