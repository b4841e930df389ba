package belsatec.imodule;

import javax.swing.SwingUtilities;

import ralradex.tools.RxLogWriter;

/**
 * A IRxCommand that is guaranteed to be executed on the EDT
 *
 */
public class RxSwingCommand implements IRxCommand {
	
	private final IRxCommand m_command;

	public RxSwingCommand(IRxCommand command) {
		m_command = command;
	}

	@Override
	public void execute() {
		if(!SwingUtilities.isEventDispatchThread()) {
			RxLogWriter.LOG.debug("Delegating command to Swing EDT");
			// Re-enters execute on the EDT, where the check passes and the wrapped command runs
			// once.
			SwingUtilities.invokeLater(() -> execute());
			return;
		}
		
		m_command.execute();
	}

}
