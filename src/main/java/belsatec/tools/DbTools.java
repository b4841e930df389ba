package belsatec.tools;

import java.awt.Component;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import belsatec.res.AdmText;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;
import ralradex.typesg.LaunchTarget;
import ralradex.typesg.LocalSetting;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Device;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

/**
 * Static helpers for settings, launch targets, DICOM AE lookup and person or device names. It is
 * never instantiated.
 */
public class DbTools
{
	private DbTools()
	{
	}

	/**
	 * Updates app specific setting of software settings.
	 * 
	 * Copies the new settings to the local client settings instance.
	 *
	 * @param baseProxy
	 * @param clocalSettings instance
	 * @param key settings parameter key (base and imaging common)
	 * @param workstationID the setting is set for.
	 * @param newSetting instance that must have at least value set and for simplicity rest.
	 * @throws Exception 
	 * @deprecated use method without local settings instance
	 */
	@Deprecated
	public static void updateSetting(IBaseProxy baseProxy, CLocalSettings clocalSettings, int key, int workstationID, LocalSetting newSetting) throws Exception
	{
		// The local settings argument is ignored.
		updateSetting( baseProxy, key, workstationID, newSetting );
	}
	
	/**
	 * Updates app specific setting of software settings.
	 * 
	 * Copies the new settings to the local client settings instance.
	 *
	 * @param baseProxy
	 * @param key settings parameter key (base and imaging common)
	 * @param workstationID the setting is set for.
	 * @param newSetting instance that must have at least value set and for simplicity rest.
	 * @throws Exception 
	 */
	public static void updateSetting(IBaseProxy baseProxy, int key, int workstationID, LocalSetting newSetting) throws Exception
	{
		// The existing local setting decides whether the call updates or inserts. Its id is
		// carried over so the server changes the same record. newSetting is modified: its key and
		// workstation are overwritten.
		LocalSetting oldSetting = CLocalSettings.getSetting( key );

		newSetting.setSKey(key);
		newSetting.setClientWsID(workstationID);
		
		try
		{
			if ( oldSetting != null )
			{
				newSetting.setSettingID( oldSetting.getSettingID() );
				newSetting = baseProxy.updateLocalSetting( oldSetting, newSetting );
			}
			else
			{
				newSetting = baseProxy.insertLocalSetting( newSetting );
			}
			
			// The local copy is replaced only after the server call succeeds, and it takes the
			// instance the server returned.
			CLocalSettings.replaceSetting( newSetting );
		}
		catch ( Exception e )
		{
			// The original exception is replaced by a plain Exception that keeps only its message.
			String msg = RxText.E_UPDATE_LOCAL_SETTINGS_FAILED + " Key: " + key + "\n" + e.getMessage();
			RxLogWriter.LOG.info( msg, false );
			throw new Exception( msg );
		}
	}

	
	/**
	 * Updates integer value of specific workstation specific setting.
	 *
	 * Copies the updated setting to local settings instance.
	 * 
	 * @param baseProxy
	 * @param workstationID the setting is set for.
	 * @param key
	 * @param nVal value
	 * @throws Exception 
	 */
	public static void updateSettingN(IBaseProxy baseProxy, int workstationID, int key, int nVal) throws Exception
	{
		// Same flow as updateSetting, but the setting is built here from the key, workstation and
		// integer value.
		LocalSetting oldSetting = CLocalSettings.getSetting( key );

		LocalSetting newSetting = new LocalSetting();
		newSetting.setSKey(key);
		newSetting.setClientWsID(workstationID);
		newSetting.setIntValue(nVal);
		
		try
		{
			if ( oldSetting != null )
			{
				newSetting.setSettingID( oldSetting.getSettingID() );
				newSetting = baseProxy.updateLocalSetting( oldSetting, newSetting );
			}
			else
			{
				newSetting = baseProxy.insertLocalSetting( newSetting );
			}
			
			CLocalSettings.replaceSetting( newSetting );
		}
		catch ( Exception e )
		{
			String msg = RxText.E_UPDATE_LOCAL_SETTINGS_FAILED + " Key: " + key + "\n" + e.getMessage();
			RxLogWriter.LOG.info( msg, false );
			throw new Exception( msg );
		}
	}
	
	
	/**
	 * Returns null on a database failure, which callers can tell apart from an empty list.
	 */
	public static LinkedList<LaunchTarget> getLaunchTargets( IBaseProxy baseProxy, int moduleID ){
		LaunchTarget launchTarget = new LaunchTarget();
		launchTarget.setModuleID( moduleID );
		LinkedList<LaunchTarget> targets = null;
		try
		{
			targets = baseProxy.selectLaunchTargets(launchTarget);
		}
		catch ( Exception e )
		{
			RxLogWriter.LOG.info( "Failed to get LaunchTargets from database\n" + e, false );
			return null;
		}
		
		return targets;
    }
    
	
	/**
	 * @param baseProxy
	 * @param moduleID
	 * @param targets optional list, or from null gets existing list content.
	 * @param key local setting holding the selected target id, < 0 if none configured
	 * @return
	 */
    public static LaunchTarget getDefaultLaunchTarget( IBaseProxy baseProxy, int moduleID, LinkedList<LaunchTarget> targets, int key )
    {
      	if (targets==null){
      		targets = getLaunchTargets( baseProxy, moduleID );
        	if (targets == null){
        	    return null;
        	}
      	}
    	
    	if (targets.size()==1){
    		return targets.getFirst(); // if only one, use that
    	}
    	
    	// first check for user configuration	
    	int id = CLocalSettings.getIntVal(key, -1, true);
    	if (id < 0){
    		return null; // no target was selected
    	}
    	
    	// the ID has been previously selected
    	for (LaunchTarget target : targets){
    		if (target.getLtID()==id){
    			return target; // return this selected target
    		}
    	}
    	
    	return null;
    }
	
	/**
	 * Updates global CLIENT level string setting to database and globally shared settings.
	 * 
	 * @param baseProxy
	 * @param key
	 * @param value
	 * @return
	 */
	public static boolean replaceGlobalSettingS( IBaseProxy baseProxy, int key, String value, JComponent parent ){
		
		GlobalSetting gs = new GlobalSetting(); 
		gs.setSKey(key);
		gs.setStringValue(value);
		try
		{
			gs = baseProxy.replaceGlobalSettingValue(gs);
			RxSettings.replaceGlobalSetting( gs );
			return true;
		}
		catch ( Exception e )
		{
			// The log gets the exception's full text, while the dialog shows only its message. The
			// method returns false instead of throwing.
			String msg = RxText.E_UPDATE_GLOBAL_SETTINGS_FAILED + " Key: " + key + "\n" + e;
			RxLogWriter.LOG.info( msg, false );

			msg = RxText.E_UPDATE_GLOBAL_SETTINGS_FAILED + " Key: " + key + "\n" + e.getMessage();
			JOptionPane.showMessageDialog( parent, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE );
			return false;
		}
	}

	/**
	 * Updates global CLIENT level setting to database and globally shared settings.
	 * 
	 * @param baseProxy
	 * @param gs (must have setting id set)
	 * @return
	 * @throws Exception 
	 */
	public static boolean replaceGlobalSetting( IBaseProxy baseProxy, GlobalSetting gs ) throws Exception{
		// Exceptions propagate. It either returns true or throws.
		gs = baseProxy.replaceGlobalSettingValue(gs);
		RxSettings.replaceGlobalSetting( gs );
		return true;
	}
	

	public static boolean replaceGlobalSettingN( IBaseProxy baseProxy, int key, int value, JComponent parent ){
		GlobalSetting gs = new GlobalSetting(); 
		gs.setSKey(key);
		gs.setIntValue(value);
		try
		{
			gs = baseProxy.replaceGlobalSettingValue(gs);
			RxSettings.replaceGlobalSetting( gs );
			return true;
		}
		catch ( Exception e )
		{
			String msg = RxText.E_UPDATE_GLOBAL_SETTINGS_FAILED + " Key: " + key + "\n" + e;
			RxLogWriter.LOG.info( msg, false );

			msg = RxText.E_UPDATE_GLOBAL_SETTINGS_FAILED + " Key: " + key + "\n" + e.getMessage();
			JOptionPane.showMessageDialog( parent, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE );
			return false;
		}
	}
	
	/**
	 * Get named DICOM-AE setting. Messages are shown only if source is given.
	 * 
	 * @see #getDicomAE(IImagingProxy, Component, int, String, boolean)
	 * @param imagingProxy
	 * @param source
	 * @param key
	 * @param msgTitle title of the message boxes
	 * @return
	 */
	public static CDicomAe getDicomAE( IImagingProxy imagingProxy, Component source, int key, String msgTitle )
	{
		// Message boxes are shown only when a parent component is given.
		return getDicomAE( imagingProxy, source, key, msgTitle, source != null);
	}


	/**
	 * Get named DICOM-AE setting
	 * 
	 * @param imagingProxy
	 * @param source
	 * @param key
	 * @param msgTitle title of the message boxes
	 * @param showMsgs
	 * @return
	 */
	public static CDicomAe getDicomAE( IImagingProxy imagingProxy, Component source, int key, String msgTitle, boolean showMsgs )
	{
		CDicomAe cae = null;
		
		// -1 means no AE is configured for this key.
		int aeID = RxSettings.getGN( key, -1);
		if ( aeID < 0 ){
			
			if ( showMsgs )
				JOptionPane.showMessageDialog( source, AdmText.MSG_DICOM_AE_NOT_DEFINED, msgTitle, JOptionPane.WARNING_MESSAGE );
			
			return null;
		}
		
		DicomAe ae = new DicomAe();
		ae.setAeID( aeID);
		
		try
		{
			cae = imagingProxy.selectDicomAe( ae );
			
			if ( cae != null )
				return cae;
			
			// A null result counts as a misconfigured AE, not as an error.
			if ( showMsgs )
				JOptionPane.showMessageDialog( source, AdmText.MSG_DICOM_AE_IS_NOT_CORRECTLY_SET_UP, msgTitle, JOptionPane.WARNING_MESSAGE );
			
		}
		catch(Throwable e)
		{
			if ( showMsgs )
				JOptionPane.showMessageDialog( source, AdmText.MSG_FAILED_TO_GET_DICOM_AE + "\n" + e, msgTitle, JOptionPane.WARNING_MESSAGE );
		}
		return null;
	}

	
	
	/**
	 * Must be set before the name lookups are used. While it is null, getDeviceName and getName
	 * return the id as text and getDicomName returns "".
	 */
	public static IResourceProxy m_ResourceProxy;
	/**
	 * The name caches never expire. Failed lookups are cached as the id text, so later successful
	 * lookups of that id are never made.
	 */
	private static Hashtable<Integer, String>  m_DeviceNames;
	private static Hashtable<Integer, String> m_Names;
	
	public static String getDeviceName(int id){
		
		if (m_ResourceProxy == null){
			return Integer.toString( id );
		}
		
		String name = "";
		
		if (m_DeviceNames == null){
			m_DeviceNames = new Hashtable<Integer, String>();
		}
		
		LinkedList<Device> deviceList = null;
		
		// Ids of zero or less give "" and are not cached.
		if (id <= 0){
			return name;
		}
		if (m_DeviceNames.get( id ) != null){
			return m_DeviceNames.get( id );
		}
		Device qdevice = new Device();
		qdevice.setDeviceID( id );
		
		try{
			deviceList = m_ResourceProxy.getDevices( qdevice );
		} catch(Exception e){
			RxLogWriter.LOG.catching(e);
		}
		
		if (deviceList == null || deviceList.size() == 0 || deviceList == null) {
			deviceList = null;
			name += ""+id;
		} else {
			name += deviceList.getFirst().getDeviceName();
		}
		m_DeviceNames.put(id, name);	
		
		return name;
		
	}
	
	public static String getName(int id){
		
		if (m_ResourceProxy == null){
			return Integer.toString( id );
		}
		
		String name = "";
		
		if (m_Names == null){
			m_Names = new Hashtable<Integer, String>();
		}
		
		LinkedList<Person> personList = null;
		
		if (id <= 0){
			return name;
		}
		if (m_Names.get( id ) != null){
			return m_Names.get( id );
		}
		Person qperson = new Person();
		qperson.setPersonID( id );
		
		try{
			personList = m_ResourceProxy.selectPerson( qperson );
		} catch( Exception e){
			RxLogWriter.LOG.catching(e);
		}
		
		if (personList == null || personList.size() == 0 || personList == null) {
			personList = null;
			name += ""+id;
		} else {
			// name display order setting: 1 = first name first
			int order = RxSettings.getGN( RxSettings.KEY_GN_PERSON_NAME_DISPLAY_ORDER, 0 );
			// Names stay cached in the order that applied when they were first looked up.
			if (order == 1)
				name += personList.getFirst().getFirstName() + " " + personList.getFirst().getLastName();
			else
				name += personList.getFirst().getLastName() + " " + personList.getFirst().getFirstName();
		}
		
		m_Names.put(id, name);		
		return name;
		
	
		
	}
	
	/**
	 * 
	 * @param resourceProxy
	 * @param rfid
	 * @param exludePerson
	 * @return null, a patient person or a user person
	 * @throws Exception
	 */
	public static CPerson getPersonUsingRFID( IResourceProxy resourceProxy, String rfid, CPerson exludePerson ) throws Exception {
		if (rfid != null && rfid.contentEquals(""))
			return null;
		if (rfid == null || rfid.isEmpty())
			return null;
		
		int exludePersonId = -1;
		if (exludePerson != null)
			exludePersonId = exludePerson.getPersonID();
			
		//first check patient attributes for rfid
		PersonAttrib qattrib2 = new PersonAttrib();
		qattrib2.setAttribType( 303 );
		qattrib2.setStringValue( rfid );
		LinkedList<CPerson> patientPersons = resourceProxy.selectCPersonWithAttrib( new Person(), qattrib2 );
		
		if (patientPersons != null && patientPersons.size() > 0 ){
			for (CPerson person : patientPersons){
			    if ( person.getPersonID() != exludePersonId && person.getPerson().getStatus() == 1){
			    	return person;
			    }
			    
			}
		}
		{
			// no active, non-excluded patient has this RFID, check from users
			PersonAttrib qattrib = new PersonAttrib();
			qattrib.setAttribType( 301 );
			qattrib.setStringValue( rfid );
			LinkedList<CPerson> userPersons = resourceProxy.selectCPersonWithAttrib( new Person(), qattrib );
			
			if (userPersons != null && userPersons.size() > 0 ){
				// A person matches only when an active user has the same person id. All users are
				// loaded for this check.
				LinkedList<CUser> users = resourceProxy.selectAllCUsers();
				for (CPerson person : userPersons){
				    if ( person.getPersonID() != exludePersonId && person.getPerson().getStatus() == 1){
				    	
						for (CUser user : users){
							
							if (user.getPersonID() == person.getPersonID() && user.getUser().getStatus() == 1){
								return person; /// match
							}
							
						}
				    }
				}
				
			}
		}
		
		return null;
	}


	/**
	 * Builds a DICOM person name, "Last^First", with no caching. It returns "" when the proxy is
	 * missing, the id is not positive, or the lookup fails.
	 */
	public static String getDicomName( int id )
	{
		if ( m_ResourceProxy == null )
		{
			return "";
		}
		LinkedList<Person> personList = null;
		
		if ( id <= 0 )
		{
			return "";
		}
		Person qperson = new Person();
		qperson.setPersonID( id );
		
		try
		{
			personList = m_ResourceProxy.selectPerson( qperson );
		}
		catch( Exception e )
		{
			RxLogWriter.LOG.catching(e);
		}
		
		String name = "";
		if ( personList == null || personList.isEmpty() )
		{
			return "";
		}
			
		name += personList.getFirst().getLastName() ;
		name += "^";
		name += personList.getFirst().getFirstName() ;
		
		return name;
	}
}
