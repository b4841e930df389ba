/*
 * Contract for wizard panel controllers: a display name, plus an init hook whose default only
 * logs.
 */
package belsatec.wizards;

import belsatec.imodule.IRxApplication;

import ralradex.tools.RxLogWriter;

public interface WorkflowWizardController {
	public String getName();
	
	default public void init(IRxApplication app)	{
		RxLogWriter.LOG.debug(getName() + " wizard initialized with default init()");
	}
}
