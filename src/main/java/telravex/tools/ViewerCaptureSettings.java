/*
 * Holds the settings of one viewer capture job: the source kind, a table of string parameters
 * keyed by the PARAM_ ids, a patient and a list of image attributes. read resets the parameter
 * table and attribute list. It then fills them from either an INI-style settings file or a
 * colon-separated key/value text file, depending on the source id. updateParam may add or override
 * parameters afterwards, but a later read replaces the table and drops values set before it.
 */
package telravex.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;

import ralradex.tools.FileTools;
import ralradex.tools.RxIniReader;
import ralradex.tools.RxLogWriter;
import ralradex.types.RomexisVersion;

import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

/*
 * Holds the data of the capture job
 * 
 */

public class ViewerCaptureSettings
{
	public static final String DEFAULT_CAPTURE_FILENAME_PREFIX = "captured_vol";
	public static final String SIMULATION_CAPTURE_FILENAME = "db_image_vol0.dcm";
	
	// source ids
	public final static int SOURCE_EAGLESOFT = 0;
	public final static int SOURCE_DOLPHIN = 1;
	
	// parameter ids
	public final static int PARAM_RECO_PC_IP = 0;
	public final static int PARAM_RECO_PC_PORT = 1;
	public final static int PARAM_SIMULATION_INPUTFILE_FULLPATH = 2;
	/**
	 * Ids are grouped by source: 0 to 2 are shared, 10 to 13 come from the INI file, and 30 to 32
	 * come from the key/value file.
	 */
	public final static int PARAM_ES_WINDOW_TITLE = 10;
	public final static int PARAM_ES_OUTPUT_FILE = 11;
	public final static int PARAM_ES_INPUT_FILE = 12;
	public final static int PARAM_ES_MODE = 13;
	public final static int PARAM_DOL_OUTPUT_TXT_FILE = 30;
	public final static int PARAM_DOL_TIMEPOINT = 31;
	public final static int PARAM_DOL_FORMAT = 32;
	
	/**
	 * Stays -1 until read is called, and keeps the given value even when it matches neither source
	 * id.
	 */
	private int m_source = -1;
	/**
	 * Null until read or updateParam runs, so getParam before either one throws
	 * NullPointerException.
	 */
	private Hashtable<Integer, String> m_params;
	private LinkedList<ImageAttrib> m_ImageAttribs;
	private CPatient m_CPatient;
	
	// simulation mode settings
	private boolean m_simulate = false;
	
	public ViewerCaptureSettings()
	{		
	}
	
	/**
	 * Reads the correct file
	 * @param filesource
	 * @param filename
	 * @throws Exception 
	 */
	public void read(int filesource, String filename) throws Exception
	{
		m_source = filesource;
		m_params = new Hashtable<Integer, String>();
		m_ImageAttribs = new LinkedList<ImageAttrib>();
		
		// An unknown source id leaves the new table and list empty and the patient as it was.
		if(filesource == SOURCE_EAGLESOFT)
		{
			readEaglesoftFile(filename);
		}
		else if(filesource == SOURCE_DOLPHIN)
		{
			readDolphinFile(filename);
		}
	}
	
	public boolean isSimulation()
	{
		return m_simulate;
	}
	
	public void setIsSimulation(boolean simulate)
	{
		m_simulate = simulate;
	}
	
	public int getSource()
	{
		return m_source;
	}
	
	public CPatient getCPatient()
	{
		return m_CPatient;
	}
	
	public LinkedList<ImageAttrib> getImageAttributes()
	{
		return m_ImageAttribs;
	}
	
	public void updateParam(int id, String value)
	{
		if(m_params == null)
		{
			m_params = new Hashtable<Integer, String>();
		}
		
		m_params.put(id, value);
	}
	
	public String getParam(int paramId)
	{
		return m_params.get(paramId);
	}
	
	@SuppressWarnings("resource")
	private void readEaglesoftFile(String filename) throws Exception
	{
		//read patient and image parameter from eaglesoft file
		
		File file = new File(filename);
		
		// A missing file, or any error while the reader opens it, is reported as
		// FileNotFoundException carrying the file name.
		if(!file.exists())
		{
			throw new FileNotFoundException(filename);
		}
		
		// read the eaglesoft settings file
		RxIniReader reader = null;
		try
		{
			reader = new RxIniReader(filename);
		}
		catch (Throwable e)
		{
			throw new FileNotFoundException(filename);
		}
		
		// Every lookup below uses this same null section and null default.
		String section = null;
		String defaultVal = null;
		
		//parse and store windows parameters (self defined)
		String output = reader.getParameter(section, "OutputImageFileName", defaultVal);
		// Window and connection values are stored only when present and non-empty, so getParam
		// returns null for an absent one.
		if(output != null && output.length() >0)
		{
			m_params.put(ViewerCaptureSettings.PARAM_ES_OUTPUT_FILE, output);
		}
		String input = reader.getParameter(section, "InputImageFileName", defaultVal);
		if(input != null && input.length() >0)
		{
			m_params.put(ViewerCaptureSettings.PARAM_ES_INPUT_FILE, input);
		}
		String title = reader.getParameter(section, "WindowTitle", defaultVal);
		if(title != null && title.length() >0)
		{
			// The window title gets two spaces and the version object's string form appended.
			title += "  " + new RomexisVersion();
			m_params.put(ViewerCaptureSettings.PARAM_ES_WINDOW_TITLE, title);
		}
		String recIp = reader.getParameter(section, "RecHostName", defaultVal);
		if(recIp != null && recIp.length() >0)
		{
			m_params.put(ViewerCaptureSettings.PARAM_RECO_PC_IP, recIp);
		}
		String recPort = reader.getParameter(section, "RecPort", defaultVal);
		if(recPort != null && recPort.length() >0)
		{
			m_params.put(ViewerCaptureSettings.PARAM_RECO_PC_PORT, recPort);
		}
		
		String mode = reader.getParameter(section, "Mode", defaultVal);
		if(mode != null && mode.length() >0)
		{
			m_params.put(ViewerCaptureSettings.PARAM_ES_MODE, mode);
		}
		
		//parse patient parameter and store it in patient structure
		Person dummyPerson = new Person();
		dummyPerson.setExternalID(reader.getParameter(section, "PatientID", defaultVal));
		dummyPerson.setLastName(reader.getParameter(section, "PatientsLastName", defaultVal));
		dummyPerson.setFirstName(reader.getParameter(section, "PatientsFirstName", defaultVal));
		dummyPerson.setSecondName(reader.getParameter(section, "PatientsMiddleInitial", defaultVal));
		String birthDate = reader.getParameter(section, "BirthDate", defaultVal);
		if(birthDate != null && birthDate.length() >0)
		{
			try
			{
				// The birth date must parse as an int. Text such as 1980-01-01 fails, is logged,
				// and leaves the date unset.
				dummyPerson.setDateOfBirth(Integer.valueOf(birthDate));
			}
			catch (Throwable t)
			{
				RxLogWriter.LOG.debug("invalid date of birth format " + birthDate);
			}
		}
		dummyPerson.setGender(reader.getParameter(section, "Sex", defaultVal));
		
		m_CPatient = new CPatient(dummyPerson, null);
		
		//parse cimage parameters
		ImageInfo imageInfo = new ImageInfo();
		// A throwaway image collects the UID and series values, and its attribute list then
		// replaces m_ImageAttribs.
		CImage cimage = new CImage(imageInfo, null);
		String imageInstanceUID = reader.getParameter(section, "ImageInstanceUID", defaultVal);
		// Unlike the window values, these are kept whenever they are non-null, even if empty.
		if(imageInstanceUID != null)
		{
			cimage.replaceAttribute(CImage.AT_IMAGE_INSTANCE_UID, imageInstanceUID);
		}
		String studyInstanceUID = reader.getParameter(section, "StudyInstanceUID", defaultVal);
		if(studyInstanceUID != null)
		{
			cimage.replaceAttribute(CImage.AT_STUDY_INSTANCE_UID, studyInstanceUID);
		}
		String seriesInstanceUID = reader.getParameter(section, "SeriesInstanceUID", defaultVal);
		if(seriesInstanceUID != null)
		{
			cimage.replaceAttribute(CImage.AT_SERIES_INSTANCE_UID, seriesInstanceUID);
		}
		String seriesNumber = reader.getParameter(section, "SeriesNumber", defaultVal);
		if(seriesNumber != null)
		{
			cimage.replaceAttribute(CImage.AT_SERIES_NUMBER, seriesNumber);
		}
		m_ImageAttribs = cimage.getAttributes();
	}
	
	private void readDolphinFile(String filename) throws Exception
	{		
		// read the "key: value" text file
		File file = new File(filename);
		LinkedList<String> lines = FileTools.readTextFile(file, false);
		Hashtable<String, String> keyValuePairs = new Hashtable<String, String>();
		
		for(String line : lines)
		{
			try
			{
				// Each line splits at its first colon, with both sides trimmed, so Timepoint: T1:
				// late gives key Timepoint and value T1: late. Lines without a colon, or with an
				// empty side, are dropped, and a repeated key keeps its last value.
				int sepIndex = line.indexOf(":");
				
				if(sepIndex >=0)
				{
					String key = line.substring(0, sepIndex).trim();
					String value = line.substring(sepIndex+1).trim();
					
					if(key.length() > 0 && value.length() > 0)
					{
						keyValuePairs.put(key, value);
					}
				}
			}
			catch(Exception e)
			{
				RxLogWriter.LOG.info("ViewerCaptureSettings: readDolphinFile: Error while reading parameter from line: " + line);
			}
		}
		
		//parse and store parameters in matching structures
		parseDolphinParameters(keyValuePairs);
	}

	private void parseDolphinParameters(Hashtable<String, String> keyValuePairs)
	{
		Person person = new Person();
		
		Set<String> keys = keyValuePairs.keySet();
		for(String key : keys)
		{
			String value = keyValuePairs.get(key);
			
			// Keys match in any case; keys other than name, id, timepoint, format and birthday are
			// ignored.
			if(key.toLowerCase().equals("name"))
			{
				//extract firstname and lastname
				int sepIndex = value.indexOf("^");
				if(sepIndex >=0)
				{
					String lastName = value.substring(0, sepIndex).trim();
					String firstName = value.substring(sepIndex+1).trim();
					person.setLastName(lastName);
					person.setFirstName(firstName);
				}
				else
				{
					person.setLastName(value);
				}
			}
			else if(key.toLowerCase().equals("id"))
			{
				person.setExternalID(value);
			}
			else if(key.toLowerCase().equals("timepoint"))
			{
				m_params.put(PARAM_DOL_TIMEPOINT, value);
			}
			else if(key.toLowerCase().equals("format"))
			{
				m_params.put(PARAM_DOL_FORMAT, value);
			}
			else if(key.toLowerCase().equals("birthday"))
			{
				try
				{
					// Same rule as the INI birth date: the value must parse as an int, or it is
					// logged and left unset.
					person.setDateOfBirth(Integer.valueOf(value));
				}
				catch (Throwable t)
				{
					RxLogWriter.LOG.debug("invalid date of birth format " + value);
				}
			}
		}
		
		// The patient is replaced even when no name or id key was present, which leaves an empty
		// person.
		m_CPatient = new CPatient(person, null);
	}
}
