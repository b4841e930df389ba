package ralradex.tools;

/**
 * One named value of an undo command: its type name ("Object", "Value", "UndoValue" or a
 * command specific name) and the value.
 */
public class UndoCommandParams {

	public String CommandValueType;

	public Object CommandValue;

	public UndoCommandParams() {
	}

	public UndoCommandParams(String type, Object value) {
		CommandValueType = type;
		CommandValue = value;
	}

	@Override
	public String toString() {
		return CommandValueType + "=" + CommandValue;
	}
}
