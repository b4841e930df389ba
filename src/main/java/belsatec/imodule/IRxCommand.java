package belsatec.imodule;

/**
 * A command encapsulates some work in a delegate and may be registered
 * for the application so that other parts can perform the work by executing
 * the command. 
 *
 */
public interface IRxCommand {
	/**
	 * RxCommandExecutor calls this on the JavaFX application thread.
	 */
	void execute();
}
