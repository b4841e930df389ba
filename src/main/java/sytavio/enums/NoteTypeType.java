package sytavio.enums;

/**
 * Kinds of dental notes: plain charting (NONE) and the special notes (free text, consultation, chief concern, imaging, radiology, diagnoses...). Stored as the note attribute 12 and in the clinical content as "note-type".
 */
public final class NoteTypeType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private NoteTypeType(int i) {
		super(i);
	}

	/**
	 * NONE (0) means plain charting and is also FIRST, so a loop over the special note kinds must
	 * skip it. Values 0 to 14 have no gaps.
	 */
	public final static NoteTypeType
		NONE = new NoteTypeType(0),
		FREE_TEXT_NOTE = new NoteTypeType(1),
		CONSULTATION = new NoteTypeType(2),
		CHIEF_CONCERN = new NoteTypeType(3),
		NO_LONGER_APPLIES = new NoteTypeType(4),
		IMAGE_EVALUATION = new NoteTypeType(5),
		IMAGE_EXPORTED = new NoteTypeType(6),
		IMAGE_PRINTED = new NoteTypeType(7),
		IMAGE_RETAKE = new NoteTypeType(8),
		INDICATION_AND_REQUEST = new NoteTypeType(9),
		RADIOLOGICAL_FINDING = new NoteTypeType(10),
		RADIOLOGICAL_DIAGNOSES = new NoteTypeType(11),
		DIAGNOSES = new NoteTypeType(12),
		ETIOLOGIES = new NoteTypeType(13),
		PROGNOSES = new NoteTypeType(14),
		FIRST = NONE,
		END = (NoteTypeType) PROGNOSES.next();

	public static NoteTypeType fromString(final String str) {
		return fromString(NoteTypeType.class, str);
	}

	public static NoteTypeType fromInt(final int i) {
		return fromInt(NoteTypeType.class, i);
	}

}
