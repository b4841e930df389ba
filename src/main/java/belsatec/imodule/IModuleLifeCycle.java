package belsatec.imodule;

import javafx.concurrent.Task;

/**
 * When module is set to null in RxMainBaseWin.openModule, it is very hard to have any asynchronous operations working during the execution of the <code>leave</code> method.
 * Implementing this interface one can prepare a <code>Task</code> which will work synchronously 
 * while the module is leaving.
 * 
 * If there is no need for long operations, then the module could implement it simply to return null 
 * and the default <code>leave</code> method will be executed.
 *
 */
public interface IModuleLifeCycle {

	/**
	 * May return null when nothing long is needed; the returned task carries no result value.
	 */
	public Task<Void> getOnLeaveModuleTask();
}
