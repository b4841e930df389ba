/*
 * Gives modules reads and writes of this workstation's local settings without calling the database
 * themselves. The settings, workstation and proxy are taken from the application once, in the
 * constructor. Reads go to CLocalSettings, mostly through its static methods; double reads use the
 * captured instance. Each setter compares the new value with the current one and, only if they
 * differ, sends a LocalSetting to DbTools.updateSetting under the workstation's device ID. Setter
 * errors are logged and never reach the caller.
 */
package belsatec.tools;

import belsatec.imodule.IRxApplication;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

import solmetra.typesg.Device;

/**
 * This class delegates the local settings parameter to avoid exposing
 * communication with database during local parameter loading and saving.
 *
 */
public class SettingsDelegator {

    private CLocalSettings      m_CLocalSettings;
    private Device              m_ClientWorkstation;
    private IBaseProxy          m_BaseProxy;
    
    private IRxApplication      m_App;

    /**
     * Captures references once; if the application later returns different objects, this delegator
     * keeps the old ones.
     */
    public SettingsDelegator(IRxApplication app) {

        m_App = app;
        
        m_CLocalSettings = m_App.getLocalSettings();
        m_ClientWorkstation = m_App.getClientWorkstation();
        m_BaseProxy = m_App.getBaseProxy();

    } // constructor

    
    public int getIntVal(int key, int defaultValue ) {
		return CLocalSettings.getIntVal(key, defaultValue);
	}

    /**
     * Unlike the double getLocalSettingsValue, this has no null check on m_CLocalSettings.
     */
    public double getDoubleValue(int key, double defaultValue ) {
		return m_CLocalSettings.getDoubleValue(key, defaultValue);
	}

    public int getIntVal(int key) {
		return CLocalSettings.getIntVal(key);
	}

    public String getStringVal(int key) {
		return CLocalSettings.getStringVal(key);
	}

    public String getStringVal(int key, boolean bUseGlobalDefaults) {
		return CLocalSettings.getStringVal(key, bUseGlobalDefaults);
	}

    public String getStringVal(int key, String defaultValue) {
		return CLocalSettings.getStringVal(key, defaultValue);
	}

    public void setLocalSettingValue(int key, int value) {
    	
        try {

            // The current value is read with -1 as the fallback for an unset key. A value equal to
            // that fallback is therefore not written.
            int oldVal = CLocalSettings.getIntVal(key, -1);

            if (value != oldVal) {

                LocalSetting localSetting = new LocalSetting();
                localSetting.setIntValue(value);

                DbTools.updateSetting(m_BaseProxy, key, m_ClientWorkstation.getDeviceID(), localSetting);
                
            }

        } catch(Throwable e) {
        	// Any Throwable, including a null workstation, is logged and swallowed, so the caller
        	// can't tell whether the write happened.
        	RxLogWriter.LOG.catching(e);
        }

    } // setLocalSettingValue(int, int)
    
    public int getLocalSettingsValue(int key, int defaultVal) {
        return CLocalSettings.getIntVal(key, defaultVal);
    }

    public void setLocalSettingValue(int key, String value) {
    	
        try {

            // Fallback "" means an empty string is not written for an unset key. A null value
            // throws on the equals call below and is only logged.
            String oldVal = CLocalSettings.getStringVal(key, "");

            if (!value.equals(oldVal)) {

                LocalSetting localSetting = new LocalSetting();
                localSetting.setStringValue(value);

                DbTools.updateSetting(m_BaseProxy, key, m_ClientWorkstation.getDeviceID(), localSetting);

            }

        } catch(Throwable e) {
        	RxLogWriter.LOG.catching(e);
        }

    } // setLocalSettingValue(int, String)
    

    public String getLocalSettingsValue(int key, String defaultVal) {
        return CLocalSettings.getStringVal(key, defaultVal);
    }

    public void setLocalSettingValue(int key, double value) {
    	
        try {

        	// The comparison is exact double equality against the current value, which falls back
        	// to -1 for an unset key.
        	double oldVal = m_CLocalSettings.getDoubleValue(key, -1.);

            if (value != oldVal) {

                LocalSetting localSetting = new LocalSetting();
                localSetting.setDoubleValue(value);

                DbTools.updateSetting(m_BaseProxy, key, m_ClientWorkstation.getDeviceID(), localSetting);
                
            }

        } catch(Throwable e) {
        	RxLogWriter.LOG.catching(e);
        }

    } // setLocalSettingValue(int, double)

    public double getLocalSettingsValue(int key, double defaultVal) {
    	
    	// Returns -1 rather than defaultVal when no settings object was obtained.
    	if( m_CLocalSettings == null ) {
    		return -1.;
    	}
        return m_CLocalSettings.getDoubleValue(key, defaultVal);
    }

} // class SettingsDelegator
