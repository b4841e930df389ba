/*
 * Parses an ini-style text file into top-level key/value pairs and named sections of key/value
 * pairs, then answers lookups with caller-supplied defaults. The constructor does all reading; the
 * getters and setParameter work only on the two in-memory tables, and nothing reaches disk until
 * saveIni writes the sorted dump from printToStream. Saving keeps keys and values but drops
 * comments and the original line order.
 */
package ralradex.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * Class that handles reading of .ini files.
 * 
 */
public class RxIniReader {
	    
	private File m_File;
	
	/**
	 * Section name to that section's keys; the parser never adds a section that collected no keys.
	 */
	private Hashtable<String, Hashtable<String, String>>	m_Sections;																				
	/**
	 * Keys that appear before the first section header.
	 */
	private Hashtable<String, String> 						m_Props;																					
	private Matcher 										match;
	private Pattern 										sectionPat;
	
	/**
	 * Because .+ is greedy, the name runs to the last "]", so "[a]b] x" yields section "a]b".
	 */
	public static final String SECTION	=	"^\\[.+\\]";
	
	//konstruktorit
	public RxIniReader(String fileName) throws Throwable {
		this(new File(fileName));		
	}
		
	public RxIniReader(File file) throws Throwable {
		m_Sections = new Hashtable<String, Hashtable<String, String>>();
		m_Props = new Hashtable<String, String>();							
		
		m_File = file;		
		if (!file.exists() || !file.canRead()) {
		    RxLogWriter.LOG.error("Romexis IniReader: Can't read " + file);
			// A missing or unreadable file throws before any parsing.
			throw new Exception();
		}
		// Any error while reading is swallowed, leaving whatever was parsed before it.
		try
		{
			sectionPat = Pattern.compile(SECTION);			  
			FileReader fr = new FileReader(file);			
			BufferedReader in = new BufferedReader(fr);
			String line;
			String section = "";
			boolean bSection = false;
			Hashtable<String, String> params = new Hashtable<String, String>();			
			while ((line = in.readLine()) != null) {
				line = line.trim();
				//tutkitaan onko line section.
				match = sectionPat.matcher(line);
				if (match.find()){
					bSection = true;
					// The initial empty table keeps the "" name from being stored at the first
					// header; a repeated header replaces the earlier section's table.
					if ((params != null) && (params.size() > 0) && (m_Sections != null)) { 						
						m_Sections.put(section, params);
					}					
					section = line.substring(match.start()+1, (match.end() - 1));
					params = new Hashtable<String, String>();					
				}				
				// The line is split at the first '=', so "url = a=b" gives key "url" and value
				// "a=b"; a later duplicate key overwrites the earlier one.
				if ((line.indexOf('=') > 0) && (line.indexOf(';') != 0) && (line.indexOf('#')!= 0) && (line.indexOf('\'') != 0) && (line.indexOf("//") != 0)){
					String paramName = line.substring(0, line.indexOf('='));
					String paramValue = line.substring(line.indexOf('=') + 1, line.length());
					paramName = paramName.trim();
					paramValue = paramValue.trim();
					if (bSection){						
						params.put(paramName, paramValue);
					} else { 
						m_Props.put(paramName, paramValue);
					}					
				}
			}
			// Stores the last section, which no later header would flush.
			if (bSection && params.size() > 0){
				m_Sections.put(section, params);
			}
			fr.close();
		}
		catch (Exception e)
		{
		}	
	}
	
	public void printToStream(PrintStream out){
		Enumeration<String> eSections = m_Sections.keys();
		String paramValue;
		String key;
		
		TreeSet<String> propSet = new TreeSet<String>();
		propSet.addAll(m_Props.keySet());
		
		Iterator<String> iterator = propSet.iterator();
		while( iterator.hasNext() ){
			key = iterator.next();
			paramValue = m_Props.get(key);
			out.println(key + " = " + paramValue);						
		}

		if(m_Props.size() > 0){
			out.println();
		}		
		
		// Sections follow in Hashtable order, which is unspecified, each with sorted "key = value"
		// lines that the constructor parses back.
		while (eSections.hasMoreElements()){
			key = eSections.nextElement();
			out.println("[" + key + "]");
			Hashtable<String, String> params = m_Sections.get(key);			

			TreeSet<String> paramSet = new TreeSet<String>();
			paramSet.addAll(params.keySet());
			Iterator<String> paramIterator = paramSet.iterator();

			while( paramIterator.hasNext() ){
				key = paramIterator.next();
				paramValue = params.get(key);
				out.println(key + " = " + paramValue);						
			}

			out.println();
		}			
	}
	
	public void printIni(){	
		printToStream(System.out);
	}	
	
	public void saveIni(File file){			
		try{			
			File out = file;
			FileOutputStream fos = new FileOutputStream(out);
			PrintStream ps = new PrintStream(fos, true);
			printToStream(ps);
			fos.close();
		}
		catch(Exception e){			
		}	
	}
	
	public void saveIni(){
		saveIni(m_File);
	}
		
	public void setParameter(String section, String parameter, String value){
		// A null section targets the top-level table; an unknown section is created holding just
		// this key. Hashtable rejects null keys and values.
		if (section == null){						
				m_Props.remove(parameter);				
				m_Props.put(parameter, value);
			} else if (m_Sections.get(section) != null){
				Hashtable<String,String> params = m_Sections.get(section);
				params.remove(parameter);
				params.put(parameter, value);
			} else{				
				Hashtable<String,String> param = new Hashtable<String,String>();
				param.put(parameter, value);				
				m_Sections.put(section, param);
			}
			
	}
		
	public int getIntegerParameter(String section,String key, int defaultValue) {
		    // The default travels as text so a missing key parses back to the same number; a value
		    // such as "0x10" fails decimal parsing and yields defaultValue.
		    String parameter =  getParameter(section, key, Integer.toString(defaultValue));
		    
		    try {
		        return new Integer(parameter).intValue();
            } catch (NumberFormatException e) {
                RxLogWriter.LOG.info("RxIniReader::getIntegerParameter: failed to ");
            }

            return defaultValue;
	}
	
	public String getParameter(String section,String key, String defaultValue){
		
		// A missing section or key falls through to defaultValue, while an empty value from the
		// file is returned as is.
		if (section == null){
			if (m_Props.get(key) != null){
				return m_Props.get(key);
			}
		}
		else if (m_Sections.get(section) != null){
			Hashtable<String,String> params = m_Sections.get(section);
			if (params.get(key) != null){
				return params.get(key);
			}
		}		
		return defaultValue;
	}

    public static int getIntegerParameter(RxIniReader reader, String section, String key, int defaultValue) {
        // Lets callers pass a reader whose construction failed and still get the default.
        if (reader == null) {
            return defaultValue;
        }

        return reader.getIntegerParameter(section, key, defaultValue);
    }

    public static String getParameter(RxIniReader reader, String section, String key, String defaultValue) {
        if (reader == null) {
            return defaultValue;
        }

        return reader.getParameter(section, key, defaultValue);
    }
}
