/*
 * Abstract titled panel contract for local settings. Subclasses receive the proxies and workplace
 * device through init, build their UI, and fill and refresh fields. onSave returns the edited
 * settings keyed by integer.
 */
package belsatec.iadmin;

import java.util.HashMap;

import belsatec.types.ValidationException;
import belsatec.uikit.RxPanel;

import ralradex.iserver.IBaseProxy;
import ralradex.typesg.LocalSetting;

import zendania.iserver.IRomexisProxy;

import solmetra.typesg.Device;

public abstract class ILocalSettingsPanel extends RxPanel
{

	private static final long serialVersionUID = -386738656241794044L;

	//------------------------------------------------------------
	// Constructor
	//------------------------------------------------------------
	public ILocalSettingsPanel(int nAxis, String strTitle) 
	{
		super(nAxis, strTitle);
	}

	abstract public void init(IBaseProxy baseProxy,IRomexisProxy romexisProxy,Device workplace);
	
	abstract public void createUI();
	
	abstract public void initFields();
	abstract public void updateFields();
	

	abstract public HashMap<Integer,LocalSetting> onSave();
	
	/**
	 * Default does nothing, so saving is never blocked unless a subclass overrides this to throw
	 * ValidationException.
	 */
	public void validateInputsBeforeSave() throws ValidationException
	{
		
	}
	

}
