/*
 * Crown states as fixed EnumeratedType instances, each holding an int code handed to the
 * superclass.
 */
package sytavio.enums;

public class ArtificialCrownStateType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	/**
	 * Codes run from 1 to 5, with no constant at 0.
	 */
	public final static ArtificialCrownStateType
		NONE = new ArtificialCrownStateType(1),
		PONTIC = new ArtificialCrownStateType(2),
		ABUTMENT = new ArtificialCrownStateType(3),
		DENTURE	 = new ArtificialCrownStateType(4),
		CROWN =		new ArtificialCrownStateType(5);
	
	private ArtificialCrownStateType(int i) {
		super(i);    
    }
}
