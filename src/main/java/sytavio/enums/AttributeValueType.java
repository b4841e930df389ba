/*
 * Clear-or-set value kind as fixed EnumeratedType instances; string and int lookups pass this
 * class to the superclass helpers.
 */
package sytavio.enums;

public final class AttributeValueType extends EnumeratedType {
	private static final long serialVersionUID = 2L;
	
	/**
	 * END is whatever SET.next() returns, so it moves only if this line is edited.
	 */
	final public static AttributeValueType 
		CLEAR = new AttributeValueType(0),
		SET = new AttributeValueType(1),
		FIRST = CLEAR,
		END = (AttributeValueType) SET.next();
	
	public static AttributeValueType fromString(final String str) {
		return fromString(AttributeValueType.class, str);
	}
	
	@Override
	public String toString() {
		return super.asString();
	}

	private AttributeValueType(int i) {
		super(i);
    }
	
	public static AttributeValueType fromInt(final int i) {
		return fromInt(AttributeValueType.class, i);
	}
}
