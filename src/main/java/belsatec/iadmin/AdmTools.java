/*
 * Static helpers for admin panels. They cache the group and clinic lists loaded through
 * IResourceProxy in static fields, and show an error dialog when a load fails. They also turn
 * radio-button or text-field input into GlobalSetting objects. The getNewSetting methods look up
 * the existing setting by key, build a new object from it or create one with that key, then store
 * the value. Each marks the result clean when the value did not change, so callers can tell which
 * settings changed. The caches are shared by all callers until setGroups or setClinics replaces
 * them.
 */
package belsatec.iadmin;

import java.awt.Component;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import belsatec.uikit.UITools;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.typesg.GlobalSetting;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CGroup;
import solmetra.typesg.Clinic;

public class AdmTools 
{
	
	/**
	 * Shared caches; null means not yet loaded, filled lazily by the get methods or directly by
	 * the setters.
	 */
	static LinkedList<CGroup> 	m_CGroups=null;
	static LinkedList<Clinic> 	m_Clinics=null;
	
	private AdmTools() 
	{
		//not called
	}
		
	/**
	 * Calls the proxy only while the cache is null; later calls return the cached list. On an
	 * exception it logs, shows a database-error dialog over parentComponent, and returns the
	 * cache, which is still null because the assignment never happened.
	 */
	public static LinkedList<CGroup> getCGroups(Component parentComponent,IResourceProxy resourceProxy)
	{
		
		if(m_CGroups==null)
		{
		
			
			try 
			{
				
				m_CGroups = resourceProxy.selectCGroups();
			} 
			catch (Exception ex) 
			{
				String strCaption = RxText.T_ERR_DB;
				RxLogWriter.LOG.error(ex);
				JOptionPane.showMessageDialog(parentComponent, ex.getMessage(), strCaption,  JOptionPane.ERROR_MESSAGE);
				return m_CGroups;
			}
		}
	
		return m_CGroups;
		
	}
	
	
	public static void setGroups(LinkedList<CGroup> cgroups)
	{
		m_CGroups = cgroups;
	}
	
	/**
	 * Names come out in cache order, e.g. two cached groups give an array of length 2; returns
	 * null when the cache is null or empty.
	 */
	public static String[] getGroupNames()
	{
		if (m_CGroups != null  && !m_CGroups.isEmpty()) 
		{
			int n = 0;
			String groupNames[] = new String[m_CGroups.size()];
			for (CGroup cgroup : m_CGroups) 
			{
				groupNames[n] = cgroup.getGroup().getGroupName();
				n++;
			}
			
			return groupNames;
		}
		
		return null;
	}
	
	
	/**
	 * Same lazy caching as getCGroups, passing null to selectClinics; on failure it logs, shows
	 * the dialog and returns null.
	 */
	public static LinkedList<Clinic> getClinics(Component parentComponent,IResourceProxy resourceProxy)
	{
		
		if(m_Clinics==null)
		{
		
			try
			{
			
			    m_Clinics = resourceProxy.selectClinics(null);
			} 
			catch (Exception ex) 
			{
				String strCaption = RxText.T_ERR_DB;
				RxLogWriter.LOG.error(ex);
				JOptionPane.showMessageDialog(parentComponent, ex.getMessage(), strCaption,  JOptionPane.ERROR_MESSAGE);
			
				return null;
			}
		}
	
		return m_Clinics;
		
	}
	
	
	public static void setClinics(LinkedList<Clinic> clinics)
	{
		m_Clinics = clinics;
	}
	
	
	/**
	 * Maps the selected button index to values[index], e.g. index 1 with values {10,20} gives an
	 * int setting of 20. A negative index or one past the end of values yields a bare new
	 * GlobalSetting with no key or value set.
	 */
	public static GlobalSetting getRbSetting(JRadioButton[] rbuttons,int key,int[]values,
		LinkedList<GlobalSetting> old_settings)
	{
		int old_value=-1;
		int value=-1;
		int index = UITools.getSelectedRadioButton(rbuttons);
		GlobalSetting gs = null;
		
		if(index>=0 && index<values.length)
		{
			value = values[index];
			gs=getNewSettingGN(key,value,old_settings);
		}
		else
		{
			gs = new GlobalSetting();
		}
	
		return gs;
		
	}
	
	/**
	 * The selected button's index itself becomes the int value of the setting.
	 */
	public static GlobalSetting getRbSetting(JRadioButton[] rbuttons,int key,
			LinkedList<GlobalSetting> old_settings)
	{
		int value = UITools.getSelectedRadioButton(rbuttons);
		
		return getNewSettingGN(key, value, old_settings);
		
	}
	
	   
	
	/**
	 * Any parse failure, such as empty or non-numeric text, leaves the value at 0.0.
	 */
	public static GlobalSetting getTextFieldSettingD(int key,JTextField field,
			LinkedList<GlobalSetting> old_settings)
	{
		double value=0.0;
			
		try
		{
			value = Double.parseDouble(field.getText());
		}
		catch(Exception e)
		{
			//ignore, value=0.0
		}
	 
		return AdmTools.getNewSettingGD(key,value,old_settings);
			
	}
	 
	
	
	/**
	 * With no existing setting, old_value stays at the sentinel -1.0, so a new value of exactly
	 * -1.0 is also marked clean. Otherwise the result is a new GlobalSetting constructed from the
	 * match, and it is clean only if the double is unchanged.
	 */
	public static GlobalSetting getNewSettingGD(int key,double value,LinkedList<GlobalSetting> old_settings)
	{
		double old_value=-1.0;
		
		GlobalSetting gn = getSetting(old_settings,key);
		if(gn!=null)
		{
			old_value=gn.getDoubleValue();
			gn = new GlobalSetting(gn);
		}
		else
		{
			gn = new GlobalSetting();
			gn.setSKey(key);
		}
		
		gn.setDoubleValue(value);
		
		if(value==old_value)
		{
			gn.setClean();
		}
		 
		return gn;
	}
	
	
	/**
	 * Text that does not parse as an int, e.g. "12a", gives 0.
	 */
	public static GlobalSetting getTextFieldSetting(int key,JTextField field,
			LinkedList<GlobalSetting> old_settingsGN)
	{
		int value=0;
			
		try
		{
			value = Integer.parseInt(field.getText());
		}
		catch(Exception e)
		{
			//ignore, value=0
		}
		
		return getNewSettingGN(key,value,old_settingsGN);
	}
	
	/**
	 * Same flow as getNewSettingGD for ints: old value 5, new 5 gives a clean setting; new 6
	 * leaves it not marked clean. With no existing setting, -1 is the sentinel.
	 */
	public static GlobalSetting getNewSettingGN(int key,int value,LinkedList<GlobalSetting> old_settings)
	{
		int old_value=-1;
				
		GlobalSetting gn = getSetting(old_settings,key);
		if(gn!=null)
		{
			old_value=gn.getIntValue();
			gn = new GlobalSetting(gn);
		}
		else
		{
			gn = new GlobalSetting();
			gn.setSKey(key);
		}
		
		gn.setIntValue(value);
		
		if(value==old_value)
		{
			gn.setClean();
		}
		 
		
		return gn;
	}
	
	/**
	 * value must be non-null because equals is called on it. With no existing setting, old_value
	 * is "", so a new empty string is marked clean.
	 */
	public static GlobalSetting getNewSettingGS(int key,String value,LinkedList<GlobalSetting> old_settings)
	{
		String old_value="";
				
		GlobalSetting gn = getSetting(old_settings,key);
		if(gn!=null)
		{
			old_value=gn.getStringValue();
			gn = new GlobalSetting(gn);
		}
		else
		{
			gn = new GlobalSetting();
			gn.setSKey(key);
		}
		
		gn.setStringValue(value);
		
		if(value.equals(old_value))
		{
			gn.setClean();
		}
		 
		
		return gn;
	}
	
	
	/**
	 * Linear scan returning the first setting with a matching key; a null list or no match gives
	 * null.
	 */
	public static GlobalSetting getSetting(LinkedList<GlobalSetting> settings,int key)
	{
		
		if(settings != null)
		{
			for (GlobalSetting gs : settings) 
			{
				if(gs.getSKey()==key)
				{
					return gs;
				}
			}
		}
		
		return null;
	}
	
	 /**
	  * Returns -1 when the key is absent.
	  */
	 public static int getSettingsGNValue(LinkedList<GlobalSetting> settings,int key)
	{
		    GlobalSetting gs = getSetting(settings,key);
		    if(gs == null)
		    {
		    	return -1;
		    }
	    	
		    return gs.getIntValue();
	}
	 
	 public static int getSettingsGNValue(LinkedList<GlobalSetting> settings,int key,int defaultValue)
		{
			    GlobalSetting gs = getSetting(settings,key);
			    if(gs == null)
			    {
			    	return defaultValue;
			    }
		    	
			    return gs.getIntValue();
		}
	 
	 
	 public static double getSettingsGDValue(LinkedList<GlobalSetting> settings,int key,double defaultValue)
		{
			    GlobalSetting gs = getSetting(settings,key);
			    if(gs == null)
			    {
			    	return defaultValue;
			    }
		    	
			    return gs.getDoubleValue();
		}
	 
	 
	 /**
	  * Returns "" when the key is absent.
	  */
	 public static String getSettingsGSValue(LinkedList<GlobalSetting> settings,int key)
		{
			    GlobalSetting gs = getSetting(settings,key);
			    if(gs == null)
			    {
			    	return "";
			    }
		    	
			    return gs.getStringValue();
		}
	 
	 
	 public static String getSettingsGSValue(LinkedList<GlobalSetting> settings,int key,String defaultValue)
		{
			    GlobalSetting gs = getSetting(settings,key);
			    if(gs == null)
			    {
			    	return defaultValue;
			    }
		    	
			    return gs.getStringValue();
		}
	 

	
	
}
