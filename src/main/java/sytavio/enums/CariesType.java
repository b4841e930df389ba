/*
 * Caries kinds as fixed EnumeratedType instances coded 0 to 9, with FIRST and END bounds and a
 * count.
 */
package sytavio.enums;

public final class CariesType extends EnumeratedType {

	private CariesType(int i) {
		super(i);    
    }
	
	public final static CariesType 
		NONE				= new CariesType(0),
		CARIES				= new CariesType(1),
		CARIES_INCIPIENT_1	= new CariesType(2),
		CARIES_INCIPIENT_2	= new CariesType(3),
		CARIES_SICCA		= new CariesType(4),
		CARIES_ARRESTED		= new CariesType(5),
		CARIES_ENAMEL		= new CariesType(6),
		CARIES_DENTIN		= new CariesType(7),
		CARIES_RESTORABLE	= new CariesType(8),
		CARIES_PULPAL		= new CariesType(9),
		FIRST = NONE,
		END = (CariesType) CARIES_PULPAL.next(); 
		
	/**
	 * CARIES_PULPAL has the highest code, 9, so size is 9 + 1 = 10; it stays right only while that
	 * holds.
	 */
	final public static int size = CARIES_PULPAL.intValue() + 1;   // number of caries types
}
