package belsatec.archive;

import belsatec.res.ResBase;

/**
 * 	Contains archiving info and event for progress info.
 *  Contains event codes:<br>
 * 	- 1 = ARCHIVES_INITIALIZED
 * 	- 2 = ARCHIVE_CREATED
 * 	- 3 = FILE_ARCHIVED
 */
public class ArchiverEvent
{
	/**
	 * Positive codes report progress. The negative ERROR_ codes below are the only ones
	 * getErrorMessage turns into text.
	 */
	public static final int	ARCHIVES_INITIALIZED = 1;
	public static final int	ARCHIVE_CREATED = 2;
	public static final int	FILE_ARCHIVED = 3;
	
	public static final int	ERROR_CANT_CREATE_ARCHIVE_FOLDER = -1;	
	public static final int	ERROR_CANT_COPY_FILE = -2;	
	public static final int	ERROR_CANT_DELETE_FILE = -3;	
	public static final int	ERROR_FAILED_TO_UPDATE_DB = -4;
	
	/**
	 * The counters and the archive ID stay 0 until set. The setters store values without checking
	 * them.
	 */
	private int 	m_validImageCount = 0;
	private int 	m_tooBigImageCount = 0;
	private int 	m_excludedImageCount = 0;
	private int		m_archiveCount = 0;
	private int 	m_archiveID = 0;
	private int		m_code;
	
	/** Constructor. */
	public ArchiverEvent(int code)
	{
		// The code is fixed at construction; there is no setter for it.
		m_code = code;
	}
	
	/** Returns event code. */
	public int getCode() {return m_code;}

	/** Returns error message based upon current code. */
	public String getErrorMessage()
	{
		// Null for progress codes and for any code not listed.
		String msg = null;
		if (m_code == ERROR_CANT_CREATE_ARCHIVE_FOLDER)			msg = ResBase.E_CANT_CREATE_ARCHIVE_FOLDER;
		else if (m_code == ERROR_CANT_COPY_FILE)	  			msg = ResBase.E_CANT_COPY_FILE;
		else if (m_code == ERROR_CANT_DELETE_FILE)	  			msg = ResBase.E_CANT_DELETE_FILE;
		else if (m_code == ERROR_FAILED_TO_UPDATE_DB)	  		msg = ResBase.E_FAILED_TO_UPDATE_DB;
		return msg;
	}
	
	/** Always returns an empty string. */
	public String getFilename() {return "";}
	
	/** Returns count of all created/scanned archive(s). */
	public int getArchiveCount() {return m_archiveCount;}
	public void setArchiveCount(int count) {m_archiveCount = count;}
	
	/** Returns count of valid archived files. */
	public int getValidImageCount() {return m_validImageCount;}
	public void setValidImageCount(int count) {m_validImageCount = count;}
	
	/** Returns count of files too big for the archive. */
	public int getTooBigImageCount() {return m_tooBigImageCount;}
	public void setTooBigImageCount(int count) {m_tooBigImageCount = count;}
	
	/** Returns count of excluded images from archive. */
	public int getExcludedImageCount() {return m_excludedImageCount;}
	public void setExcludedImageCount(int count) {m_excludedImageCount = count;}
	
	/** Returns DB ID of the current archive. */
	public int getArchiveID() {return m_archiveID;}
	public void setArchiveID(int id) {m_archiveID = id;}

} // end of class
