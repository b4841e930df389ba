package sytavio.enums;

/**
 * This class includes all the types of tooth Canals.
 *
 */
public final class CanalType extends EnumeratedType {

	private static final long serialVersionUID = 2L;

    private CanalType(int i) {
        super(i);
    }
	
	/**
	 * Values run 0 to 3. Unlike most types here, this one has no FIRST or END bound.
	 */
	public final static CanalType 
		DISTAL		= new CanalType(0),
		MESIAL		= new CanalType(1),
		BUCCAL		= new CanalType(2),
		LINGUAL		= new CanalType(3);
	
}
