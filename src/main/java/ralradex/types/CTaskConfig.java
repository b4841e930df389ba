/*
 * Holds a task's scheduling configuration as a TaskConfig record plus a list of typed TaskAttrib
 * values. Named getters and setters for run time, run days, arguments, jar path and socket command
 * sit on top of them. Attributes are not edited in place: an update marks the current active
 * attribute (status 1) as status 5 and appends a new one, so the list keeps older values next to
 * the current one. Lookups go through getAttr, which sees only status-1 entries; a missing value
 * reads as -1 for ints and null for strings. copy rebuilds the record and every attribute, and
 * isDirty reports whether any of them changed.
 */
package ralradex.types;

import java.io.Serializable;
import java.util.LinkedList;

import ralradex.tools.StrTools;
import ralradex.typesg.TaskAttrib;
import ralradex.typesg.TaskConfig;

public class CTaskConfig implements Serializable
{
     // - types of timing
     public static final int TYPE_RUN_ONCE = 1;
     public static final int TYPE_RUN_DAILY = 2;
     public static final int TYPE_RUN_PERIODICALLY = 3;
     public static final int TYPE_RUN_ON_SOCKET_EVENT = 4;
	 // - attribute id's (1-9 for string arguments)
	 public static final int AT_S_ARGUMENTS = 1; 
	 public static final int AT_S_EXTERNAL_JAR_PATH = 2; // for external mechanism task loading
	 public static final int AT_S_SOCKET_CMD = 3;        // for socket event based task loading
	 // - attribute id's (10-19 for int arguments)
	 public static final int AT_N_RUN_TIME_HHMM = 10;
	 public static final int AT_N_RUN_DATE = 11;
	 public static final int AT_N_RUN_PERIOD = 12;
	 public static final int AT_N_RETRY_COUNT_ON_FAILURE = 13;
	 //  - allowed run-date integer values
	 public static final int MONDAY    = 1<<0;
	 public static final int TUESDAY   = 1<<1;
	 public static final int WEDNESDAY = 1<<2;
	 public static final int THURSDAY  = 1<<3;
	 public static final int FRIDAY    = 1<<4;
	 public static final int SATURDAY  = 1<<5;
	 public static final int SUNDAY    = 1<<6;
	 public static final int WHOLE_WEEK = (MONDAY|TUESDAY|WEDNESDAY|THURSDAY|FRIDAY|SATURDAY|SUNDAY);
	 
	 //=====================================================================
	 //                             members
	 //=====================================================================
	 private LinkedList<TaskAttrib> m_attrs;
	 /**
	  * Most getters and setters dereference this without a null check, so it must be set before
	  * they are used; only copy handles a null record.
	  */
	 private TaskConfig m_config;
	 
	 //=====================================================================
	 //                     *** methods ***
	 //=====================================================================
	 //-------------------------------------------------------------------------
	 //  ctor
	 //-------------------------------------------------------------------------
		public CTaskConfig(TaskConfig config,LinkedList<TaskAttrib> attrs)
		{
			m_config = config;
			// The attribute list is kept by reference and may be null; addAttr creates one on
			// first use.
			m_attrs = attrs;
		}
		//-------------------------------------------------------------------------
		//  copy
		//-------------------------------------------------------------------------
		public CTaskConfig copy()
		{
			TaskConfig c = null;
			// Null parts stay null in the copy. Otherwise the record and every attribute, inactive
			// ones included, are rebuilt with their copy constructors into a new list.
			if(m_config != null) c = new TaskConfig(m_config);
			LinkedList<TaskAttrib> attrs = null;
			if(m_attrs != null)
			{
				attrs = new LinkedList<TaskAttrib>();
				for(TaskAttrib a : m_attrs)
				{
					TaskAttrib newtask = new TaskAttrib(a);
					attrs.add(newtask);
				}
			}
			return new CTaskConfig(c,attrs);
		}
		//-------------------------------------------------------------------------
		//  getConfig
		//-------------------------------------------------------------------------
		public TaskConfig getConfig() { return m_config; }
		//-------------------------------------------------------------------------
		//  getAttributes
		//-------------------------------------------------------------------------
		public LinkedList<TaskAttrib> getAttributes() { return m_attrs; }
		//-------------------------------------------------------------------------
		//  isDirty
		//-------------------------------------------------------------------------
		public boolean isDirty()
		{
			// Requires m_config to be set. Returns true as soon as the record or any attribute is
			// dirty, inactive attributes included.
			if(m_config.isDirty())  return true;
			if(m_attrs != null)
			{
				for(TaskAttrib a : m_attrs)
				{
				    if(a.isDirty()) return true;
				}
			}
			return false;
		}
		//-------------------------------------------------------------------------
		//  getIsActive
		//-------------------------------------------------------------------------
		public boolean getIsActive() 
		{ 
			// Any positive stored value counts as active; zero or a negative value counts as
			// inactive.
			if(m_config.getIsActive() > 0) return true;
			return false;
		}
		//-------------------------------------------------------------------------
		//  setIsActive
		//-------------------------------------------------------------------------
		public void setIsActive(boolean b) 
		{ 
			int val = (b ? 1:0);
			int oldval = m_config.getIsActive();
			// The record is written only when the value differs, so calling this with the current
			// state leaves m_config untouched.
			if(val != oldval) m_config.setIsActive(val);
		}
		//-------------------------------------------------------------------------
		//  getArgString
		//-------------------------------------------------------------------------
		public String getArgString()
		{
			return getAttrStringVal(AT_S_ARGUMENTS);
		}
		//-------------------------------------------------------------------------
		//  getArgs
		//-------------------------------------------------------------------------
		public String[] getArgs()
		{
			String[] argslist = null;
			String args = getAttrStringVal(AT_S_ARGUMENTS);
			// Returns null when no active argument attribute exists; otherwise the string is split
			// by StrTools.parseArgArrayFromString.
			if(args != null) argslist = StrTools.parseArgArrayFromString(args);
			return argslist;
		}
		//-------------------------------------------------------------------------
		//  setArgs
		//-------------------------------------------------------------------------
		public void setArgs(String queryarg)
		{
			// Stores the whole argument string as one attribute; getArgs splits it only when read.
			updateStringAttr(AT_S_ARGUMENTS,queryarg);
		}
		//-------------------------------------------------------------------------
		//  setName
		//-------------------------------------------------------------------------
		public void setName(String name) { m_config.setTaskName(name);  }
		//-------------------------------------------------------------------------
		//  getName
		//-------------------------------------------------------------------------
		public String getName() { return m_config.getTaskName(); }
		//-------------------------------------------------------------------------
		//  getId
		//-------------------------------------------------------------------------
		public int getId() { return m_config.getTaskID(); }
		//-------------------------------------------------------------------------
		//  setType
		//-------------------------------------------------------------------------
		public void setType(int type) { m_config.setTaskType(type); }
		//-------------------------------------------------------------------------
		//  getType
		//-------------------------------------------------------------------------
		public int getType() { return m_config.getTaskType(); }
		//-------------------------------------------------------------------------
		//  setRunTimeHHMM
		//-------------------------------------------------------------------------
		public void setRunTimeHHMM(int hhmm) { updateIntAttr(AT_N_RUN_TIME_HHMM,hhmm); }
		//-------------------------------------------------------------------------
		//  getRunTimeHHMM
		//-------------------------------------------------------------------------
		public int getRunTimeHHMM() { return getAttrIntVal(AT_N_RUN_TIME_HHMM); }
		//-------------------------------------------------------------------------
		//  setRunDateEncodedInt
		//-------------------------------------------------------------------------
		public void setRunDateEncodedInt(int encodedday) { updateIntAttr(AT_N_RUN_DATE,encodedday);  }
		//-------------------------------------------------------------------------
		//  getRunDateEncodedInt
		//-------------------------------------------------------------------------
		public int getRunDateEncodedInt() { return getAttrIntVal(AT_N_RUN_DATE);  }
		//-------------------------------------------------------------------------
		//  canRunThisDay
		//-------------------------------------------------------------------------
		public boolean canRunThisDay(int rundate) { 
			boolean tmp = false;
			// This reads -1 when no active run-date attribute exists, and the val >= 0 test turns
			// that into false. Example: val = MONDAY|FRIDAY = 17 and rundate = FRIDAY = 16 give 17
			// & 16 = 16, so the result is true; rundate = TUESDAY = 2 gives 0, so it is false.
			int val = getRunDateEncodedInt();
			if(val >= 0)
			{
				if((val & rundate) > 0) tmp = true;  
			}
			return tmp;
		}
		//-------------------------------------------------------------------------
		//  canRunThisDay
		//-------------------------------------------------------------------------
		public static boolean canRunThisDay(int rundate,int selection) { 
			boolean tmp = false;
			// Unlike the instance form, this has no check for a negative selection. A selection of
			// -1 has every bit set and so matches any non-zero rundate.
			if((selection & rundate) > 0) tmp = true;  
			return tmp;
		}
		//-------------------------------------------------------------------------
		//  getClassName
		//-------------------------------------------------------------------------
		public String getClassName() { return m_config.getTaskClass(); }
		//-------------------------------------------------------------------------
		//  setClassName
		//-------------------------------------------------------------------------
		public void setClassName(String classname) { m_config.setTaskClass(classname); }
		//-------------------------------------------------------------------------
		//  getExternalJarName
		//-------------------------------------------------------------------------
		public String getExternalJarName() { return getAttrStringVal(AT_S_EXTERNAL_JAR_PATH); }
		//-------------------------------------------------------------------------
		//  setExternalJarName
		//-------------------------------------------------------------------------
		public void setExternalJarName(String jarname) { updateStringAttr(AT_S_EXTERNAL_JAR_PATH,jarname); }
		//-------------------------------------------------------------------------
		//  getSocketCmd
		//-------------------------------------------------------------------------
		public String getSocketCmd() { return getAttrStringVal(AT_S_SOCKET_CMD); }
		//-------------------------------------------------------------------------
		//  setSocketCmd
		//-------------------------------------------------------------------------
		public void setSocketCmd(String cmd) { updateStringAttr(AT_S_SOCKET_CMD,cmd); }
		//-------------------------------------------------------------------------
		//  addAttr
		//-------------------------------------------------------------------------
		public void addAttr(TaskAttrib a)
		{
			// The list is created lazily. The attribute is appended without checking for an
			// existing one of the same type or looking at its status.
			if(m_attrs == null)
			{
				m_attrs = new LinkedList<TaskAttrib>();
			}
			m_attrs.add(a);
		}
		//-------------------------------------------------------------------------
		//  getAttr
		//  - returns the active (status 1) attribute of the given type
		//-------------------------------------------------------------------------
		private TaskAttrib getAttr(int type)
		{
			if(m_attrs != null)
			{
				for(TaskAttrib a : m_attrs)
				{
					// The first active entry in list order wins; inactive (status 5) versions left
					// behind by updates are skipped.
					if(a.getAttrType() == type && a.getStatus() == 1)
					{
						return a;
					}
				}
			}
			return null;
		}
		//-------------------------------------------------------------------------
		//  updateIntAttr
		//-------------------------------------------------------------------------
		private void updateIntAttr(int type,int nVal)
	    {
			// getAttrIntVal returns -1 both for a missing attribute and for a stored -1, so
			// setting -1 when nothing is stored adds nothing. A changed value retires the old
			// attribute before the new one is appended.
			int oldval = getAttrIntVal(type);
			if(nVal != oldval)
			{
				// - inactivate old attribute
				inactivateAttr(type);
				// - create new attribute
				TaskAttrib newattr = newAttr(type,nVal);
				addAttr(newattr);
			}
	    }
		//-------------------------------------------------------------------------
		//  updateStringAttr
		//-------------------------------------------------------------------------
		private void updateStringAttr(int type,String sVal)
	    {
			String oldval = getAttrStringVal(type);
			// A missing old value always causes a new attribute, even when sVal is null. Otherwise
			// equals decides, so setting the same string twice adds only one attribute.
			if(oldval == null || !oldval.equals(sVal))
			{
				// - inactivate old attribute
				inactivateAttr(type);
				// - create new attribute
				TaskAttrib newattr = newAttr(type,sVal);
				addAttr(newattr);
			}
	    }
		//-------------------------------------------------------------------------
		//  inactivateAttr
		//-------------------------------------------------------------------------
		private void inactivateAttr(int type)
	    {
			TaskAttrib oldattr = getAttr(type);
			if(oldattr != null)
			{
				// Status 5 hides the old attribute from getAttr but keeps it in the list, where
				// copy and isDirty still see it.
				oldattr.setStatus(5);
			}
	    }
		//-------------------------------------------------------------------------
		//  newAttr
		//-------------------------------------------------------------------------
		private TaskAttrib newAttr(int type,String sVal)
	    {
			// The new attribute's status is whatever TaskAttrib's constructor sets; getAttr finds
			// it only if that status is 1.
			TaskAttrib a = new TaskAttrib();
			a.setAttrType(type);
			a.setStringValue(sVal);
			return a;
	    }
		//-------------------------------------------------------------------------
		//  newAttr
		//-------------------------------------------------------------------------
		private TaskAttrib newAttr(int type,int nVal)
	    {
			TaskAttrib a = new TaskAttrib();
			a.setAttrType(type);
			a.setIntValue(nVal);
			return a;
	    }
		//-------------------------------------------------------------------------
		//  getAttrIntVal
		//-------------------------------------------------------------------------
	    public int getAttrIntVal(int type)
	    {
	    	TaskAttrib a = getAttr(type);
	    	// -1 marks a missing attribute, so callers cannot tell it apart from a stored -1.
	    	int val = -1;
	    	if(a != null)  val = a.getIntValue(); 
	    	return val;
	    }
		//-------------------------------------------------------------------------
		//  getAttrStringVal
		//-------------------------------------------------------------------------
	    public String getAttrStringVal(int type)
	    {
	    	TaskAttrib a = getAttr(type);
	    	// Returns null when no active attribute of this type exists; the stored string may
	    	// itself also be null.
	    	String val = null;
	    	if(a != null)  val = a.getStringValue(); 
	    	return val;
	    }
}
