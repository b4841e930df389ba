package ralradex.tools;

import java.util.ArrayList;

import ralradex.interfaces.IUndoCommand;
import ralradex.interfaces.IUndoCommandExecute;

/**
 * An undoable command kept by an undo manager: the command id, the target object ("Object"), the
 * new value ("Value") and the value to restore ("UndoValue"), plus any further named values.
 * Execute (redo), Undo and Dispose hand the command to its executor.
 */
public class UndoCommand implements IUndoCommand {

	/** Type name of the command's target. */
	public static final String VALUE_OBJECT = "Object";
	/** Type name of the value the command sets. */
	public static final String VALUE_VALUE = "Value";
	/** Type name of the value an undo restores. */
	public static final String VALUE_UNDO_VALUE = "UndoValue";

	/**
	 * Merges a new command into the last one of the same kind (for commands added with update
	 * instead of as a new history point).
	 */
	public static class UpdateCommandChecker {

		/**
		 * Called with the new command and the last command in the history; the default keeps the
		 * last command as it is.
		 */
		public void onSameCommand(UndoCommand newcmd, UndoCommand lastCommand) {
		}
	}

	private final String m_CommandId;
	private String m_Desc;
	private final ArrayList<UndoCommandParams> m_Params = new ArrayList<UndoCommandParams>();
	private IUndoCommandExecute m_Executor;
	private UpdateCommandChecker m_SameCommandChecker;

	public UndoCommand(String commandId) {
		m_CommandId = commandId;
	}

	/**
	 * Creates a command with its target, the value it sets and the value an undo restores.
	 */
	public static UndoCommand createCmd(Object target, String commandId, Object value, Object undoValue) {
		UndoCommand cmd = new UndoCommand(commandId);
		cmd.addValue(VALUE_OBJECT, target);
		cmd.addValue(VALUE_VALUE, value);
		cmd.addValue(VALUE_UNDO_VALUE, undoValue);
		return cmd;
	}

	public String getCommandId() {
		return m_CommandId;
	}

	public void setDesc(String desc) {
		m_Desc = desc;
	}

	/**
	 * The description when one is set, else the command id.
	 */
	public String getCommandTitleString() {
		return m_Desc != null ? m_Desc : m_CommandId;
	}

	public void add(UndoCommandParams param) {
		m_Params.add(param);
	}

	public void add(UndoCommandParams param1, UndoCommandParams param2) {
		m_Params.add(param1);
		m_Params.add(param2);
	}

	public void addValue(String type, Object value) {
		m_Params.add(new UndoCommandParams(type, value));
	}

	/**
	 * Replaces the value of the first parameter of the type (adds one when there is none).
	 */
	public void replaceValue(String type, Object value) {
		UndoCommandParams param = getParam(type);
		if (param != null) {
			param.CommandValue = value;
		} else {
			addValue(type, value);
		}
	}

	/**
	 * The first parameter of the type, or null.
	 */
	public UndoCommandParams getParam(String type) {
		for (UndoCommandParams p : m_Params) {
			if (p.CommandValueType != null && p.CommandValueType.equals(type)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * The value of the first parameter of the type, or null.
	 */
	public Object getValue(String type) {
		UndoCommandParams p = getParam(type);
		return p != null ? p.CommandValue : null;
	}

	public void setExecutor(IUndoCommandExecute executor) {
		m_Executor = executor;
	}

	public IUndoCommandExecute getExecutor() {
		return m_Executor;
	}

	public void setSameCommand(UpdateCommandChecker checker) {
		m_SameCommandChecker = checker;
	}

	/**
	 * True when the other command has the same id and the same target.
	 */
	public boolean sameCommand(UndoCommand other) {
		return other != null && m_CommandId != null && m_CommandId.equals(other.m_CommandId)
				&& getValue(VALUE_OBJECT) == other.getValue(VALUE_OBJECT);
	}

	/**
	 * Lets this command's checker merge newcmd into lastCommand.
	 */
	public void onSameCommand(UndoCommand newcmd, UndoCommand lastCommand) {
		if (m_SameCommandChecker != null) {
			m_SameCommandChecker.onSameCommand(newcmd, lastCommand);
		}
	}

	@Override
	public void Execute() {
		if (m_Executor != null) {
			m_Executor.Redo(this);
		}
	}

	@Override
	public void Undo() {
		if (m_Executor != null) {
			m_Executor.Undo(this);
		}
	}

	@Override
	public void Dispose() {
		if (m_Executor != null) {
			m_Executor.Dispose(this);
		}
	}

	@Override
	public String toString() {
		return getCommandTitleString();
	}
}
