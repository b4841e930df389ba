package belsatec.imodule;

import java.util.AbstractMap;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;

import ralradex.tools.RxLogWriter;

/**
 * INSTRUCTIONS:
 * In order to use this utility
 * 1. Create your command enum or enums implementing IRxCommandKey
 * 2. Implement the commands or command versions encapsulating your code into a delegate 
 * 3. Register the commands
 * 4. Execute when you wish to exert the delegated work:
 * 
 * 
 * // main app
 * public static void main(String [] args) throws Exception {
 * 
 * 	...
 * 	
 * 	// 3. Register commands in short or as a command object
 * 	RxCommandExecutor.register(RxCommandKey.OPEN_FILES_MODULE, () -> selectModule(m_currentModuleId, false));
 * 	RxCommandExecutor.register(RxCommandKey.OPEN_CADCAM_MODULE, () -> selectModule("CAD/CAM", false));
 * 	
 *  // start modules etc
 *  ...
 *  
 *  // 4. execute when you wish to exert the delegated work:
 *		RxCommandExecutor.execute(RxCommandKey.OPEN_FILES_MODULE, RxCommandKey.OPEN_CADCAM_MODULE);
 * 
 *  ...
}
 *
 */
public class RxCommandExecutor {
	/**
	 * A concurrent map, so registration and lookup from different threads need no extra locking.
	 */
	private static final AbstractMap<IRxCommandKey, IRxCommand> m_commands = new ConcurrentHashMap<>();
	
	public static void register(IRxCommandKey key, IRxCommand command) {
		if( key == null || command == null)
			throw new IllegalArgumentException();
		
		// A duplicate key is refused instead of replacing the earlier command.
		if(m_commands.containsKey(key))
			throw new IllegalStateException("Command already registered for key " + key);
		m_commands.put(key, command);
	}
	
	/** Delegates the work to another object
	 * @param commandKeys keys of the delegates
	 */
	public synchronized static void execute(IRxCommandKey ... commandKeys) {
		if(commandKeys == null) return;
			// Each call starts a new thread, so the caller never blocks while a command is
			// awaited.
			Thread executer = new Thread(() -> {
				for (int i = 0; i < commandKeys.length ; i++) {
					// Waits up to 5000 ms for a command that has not been registered yet.
					IRxCommand command = getCommand(commandKeys[i], 5000);
					if(command == null) {
						RxLogWriter.LOG.debug("RxCommandExecutor.execute: no command registed for key " + commandKeys[i]);
						// A missing command stops the whole sequence, so later keys are not run.
						return;
					}
					// Commands run on the JavaFX thread in the order of their keys.
					Platform.runLater(() -> command.execute());
				}
			});
			executer.start();
	}

	
	private static IRxCommand getCommand(IRxCommandKey key, long millisToWaitForRegistering) {
		// Polls every 200 ms, which gives up to 25 attempts within a 5000 ms limit.
		long sleepingTime = 200;
		IRxCommand command = m_commands.get(key);
		
		long waitedSoFar = 0;
		while(command == null && waitedSoFar < millisToWaitForRegistering) {
			try {
				Thread.sleep(sleepingTime);
			} catch (InterruptedException e) {
				// Interruption ends the wait and returns null.
				return command;
			}
			waitedSoFar += sleepingTime;
			RxLogWriter.LOG.debug("Waiting for registering command " + key);
			command = m_commands.get(key);
		}
		
		return command;
	}


}
