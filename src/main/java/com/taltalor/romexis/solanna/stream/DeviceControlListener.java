package com.taltalor.romexis.solanna.stream;

import java.util.List;

/**
 * Receives generic commands by name; the return value tells whether the command was handled.
 */
public interface DeviceControlListener {	
	/**
	 * Performs the generic command
	 * 
	 * @param command the command to be performed
	 * 
	 * @param arguments the command arguments that may be used
	 * 
	 * @return true if the command is successful (processed), otherwise false
	 */
	public boolean performGenericCommand(String command, List<String> arguments);
}
