package sytavio.enums;

public final class AttributeInputMethod extends EnumeratedType {
	private static final long serialVersionUID = 2L;
	
	/**
	 * END is derived from NO_CHANGE via next(). A constant added to this list does not move END
	 * unless this line is edited too.
	 */
	public final static AttributeInputMethod 
		CLEAR      = new AttributeInputMethod(0),
		SET        = new AttributeInputMethod(1),
		ASK_USER   = new AttributeInputMethod(2),
		NO_CHANGE  = new AttributeInputMethod(3),
		FIRST = AttributeInputMethod.CLEAR,
		END = (AttributeInputMethod) AttributeInputMethod.NO_CHANGE.next();
	
	
	public static AttributeInputMethod fromString(final String str) {
		return fromString(AttributeInputMethod.class, str);
	}
	
	@Override
	public String asString() {
		return super.asString();
	}

	private AttributeInputMethod(int i) {
		super(i);
    }
	
	public static AttributeInputMethod fromInt(final int i) {
		return fromInt(AttributeInputMethod.class, i);
	}
}
