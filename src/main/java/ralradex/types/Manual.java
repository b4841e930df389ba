/*
 * Describes one language version of a manual: its language and default file, a table mapping
 * dialog ids to document ids, and optional paths and arguments for opening it in a viewer or from
 * a web server. The language and default file are fixed at construction, while the other values
 * can be changed through setters.
 */
package ralradex.types;

import java.io.Serializable;
import java.util.Hashtable;

public class Manual implements Serializable
{
	//=====================================================================
	//                             members
	//=====================================================================
	// - for launching viewer
	private String m_appPath;
	/**
	 * The application path and arguments stay null until their setters are called; nothing here
	 * checks them.
	 */
	private String m_appArgs;
	// - for web server
	private String m_serverBasePath;
	/**
	 * Never null, because the constructor starts it empty and setIdMapping ignores null.
	 */
	private Hashtable<Integer,String> m_idMap;
	// - language of this manual
	private String m_language;
	/**
	 * Set only by the constructor and read through getDocFilename.
	 */
	private String m_defaultFile;
	//=====================================================================
	//                     *** methods ***
	//=====================================================================
	//-------------------------------------------------------------------------
	//  ctor
	//-------------------------------------------------------------------------
	public Manual(String language,String defaultfile)
	{
		m_language = language;
		m_defaultFile = defaultfile;
		// Starts empty, so getDocId returns null for every id until a mapping is set.
		m_idMap = new Hashtable<Integer,String>();
	}
	//-------------------------------------------------------------------------
	//  setIdMapping
	//-------------------------------------------------------------------------
	public void setIdMapping(Hashtable<Integer,String> map)
	{
		// The caller's table itself is stored, not copied, so later changes to it show through
		// getDocId; a null argument keeps the current table.
		if(map != null) m_idMap = map;
	}
	//-------------------------------------------------------------------------
	//  getDocId
	//-------------------------------------------------------------------------
	public String getDocId(int dialogid)
	{
	   // The int is boxed to an Integer key, and an id with no entry yields null.
	   return m_idMap.get(dialogid);
	}
	//-------------------------------------------------------------------------
	//  getLanguage
	//-------------------------------------------------------------------------
	public String getLanguage() { return m_language; }
	//-------------------------------------------------------------------------
	//  getDocFilename
	//-------------------------------------------------------------------------
	public String getDocFilename() { return m_defaultFile; }
	// - for web server
	//-------------------------------------------------------------------------
	//  getServerBasePath
	//-------------------------------------------------------------------------
	public String getServerBasePath() { return m_serverBasePath; }
	//-------------------------------------------------------------------------
	//  setServerBasePath
	//-------------------------------------------------------------------------
	public void setServerBasePath( String path) { m_serverBasePath = path; }
	// - for viewer launch	
	//-------------------------------------------------------------------------
	//  getAppPath
	//-------------------------------------------------------------------------
	public String getAppPath() { return m_appPath; }
	//-------------------------------------------------------------------------
	//  getAppArgs
	//-------------------------------------------------------------------------
	public String getAppArgs() { return m_appArgs; }
	//-------------------------------------------------------------------------
	// setAppPath
	//-------------------------------------------------------------------------
	public void setAppPath( String path) { m_appPath = path; }
	//-------------------------------------------------------------------------
	// setAppArgs
	//-------------------------------------------------------------------------
	public void setAppArgs( String args) { m_appArgs = args; }
}
