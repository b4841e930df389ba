/*
 * Holds the settings and shared flow for disc burning, with the platform work left to subclasses
 * that getInstance picks by operating system. The constructor loads the device and logging
 * settings from local settings. Callers then set the folder, volume name, speed and cross-platform
 * flag, and call init, makeIsoImage, burnImageToCD and finally cleanUp. Subclasses read the
 * folder, temporary ISO path, cancel flag and log flag while they run their external commands, and
 * each step reports its status as an integer code from one of three groups of constants.
 */
package belsatec.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.LinkedList;
import java.util.OptionalInt;

import javax.naming.SizeLimitExceededException;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;

public abstract class RxBurner {

    IBaseProxy m_BaseProxy;
    		
	protected String m_folderToBurn;
	/**
	 * Stays 'AUTOMATIC' unless setting 210 names a device; subclasses treat that word as meaning
	 * no device is configured.
	 */
	protected String m_scsiBus = "AUTOMATIC";
		
	/**
	 * Empty means no speed option is passed to the burn command.
	 */
	protected OptionalInt m_burnSpeed = OptionalInt.empty();
	
    protected static final String DEFAULT_VOL_ID = "TALTALOR";
    protected String m_volumeID = DEFAULT_VOL_ID;
    
    
    /**
     * The burn, ISO and disc-status codes overlap in value (3 is both BURN_CANCELLED and
     * DISC_STATUS_FAILED), so a code has to be read against the method that returned it.
     */
    public static final int BURN_SUCCESSED = 1;
    public static final int BURN_FAILED = 2;
    public static final int BURN_CANCELLED = 3;
    
    public static final int ISO_SUCCESSED = 4;
    public static final int ISO_FAILED = 5;
    public static final int ISO_NO_SPACE = 6;
    public static final int ISO_CANCELLED = 7;
    
    public static final int NO_DISK_OR_NOT_EMPTY = 0;
    public static final int DRIVE_HAS_CD = 1;
    public static final int DRIVE_HAS_DVD = 2;
    public static final int DISC_STATUS_FAILED = 3;
    
    protected static final boolean DEV_SIMULATE = false;

    protected boolean m_bCrossPlatform = true;
        
    LinkedList<IBurnProcessListener> m_listeners = new LinkedList<IBurnProcessListener>();
    
    /**
     * Set by cancel() and polled by a running burn loop; reset by the constructor and by init.
     */
    boolean m_cancel = false;
    
    protected boolean m_enableLog = false;   
    
    protected static final String TEMP_ISO_FILE = "temp.iso";
    protected String m_cdrFolder;
    
    
	protected RxBurner(IBaseProxy baseProxy) 
	{		
		m_BaseProxy = baseProxy;
		
		//load CDRBurner info
		m_scsiBus = CLocalSettings.getStringVal(210, "AUTOMATIC", true);
		
		
    	// remove any possible comment from the config-file! :) 
    	if (!m_scsiBus.equals("AUTOMATIC")){

    		// Keeps only the text before the first whitespace, so a value like '1,0,0 main burner'
    		// becomes '1,0,0'; a value that starts with whitespace becomes empty.
    		char[] chars = m_scsiBus.toCharArray();
    		String temp = "";
    		
    		for (int i = 0 ; i < chars.length ; i++){    			
    			if (Character.isWhitespace(chars[i])){
    				// lets break out of loop at first whitespace char!
    				break;
    			} else {
    				temp += chars[i];
    			}
    		}
    		m_scsiBus = temp;
    		
    		RxLogWriter.LOG.info("RxBurner: Burner configured to SCSI-device: "+m_scsiBus);
    	} else {
    		RxLogWriter.LOG.info("RxBurner: Burner configured to default SCSI-device");
    	}
    	
    	
    	
		// Setting 211 above zero turns on verbose output for the external tools and logs their
		// lines at info instead of debug.
		int log = CLocalSettings.getIntVal(211);		
		m_enableLog = (log > 0);
		
		m_cancel = false;
		
	}
	
	
	
	/**
	 * This method will create a new CD/DVD burner instance depending on operating system
	 */
	public static RxBurner getInstance(IBaseProxy baseProxy) {
		// Returns null on any other system; isBurnerAvailable reports true only for these two.
		if (RxTools.isMacOS()) {
			return new MacBurner(baseProxy);
		} else if (RxTools.isWindowsOS()) {
			return new WinBurner(baseProxy);
		} else {
			return null;
		}
	}
	
	
	/**
	 * Check if the CD burner is available on the system.
	 * !!NOTE!! Disc is not checked, only the possibility to burn
	 */
	public static boolean isBurnerAvailable() {
		
		// Viewer mode turns burning off even on a supported system; a missing property counts as
		// not being a viewer.
		Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
		if (isViewer != null && isViewer) {
			return false;
		}
		
		return RxTools.isWindowsOS() || RxTools.isMacOS();
	}
	

    
    // listener
    public void addListener(IBurnProcessListener listener) {
        // Null listeners are dropped, so notifyListeners can call each entry without a check;
        // duplicates are kept and notified twice.
        if (listener != null) {
            m_listeners.add(listener);
        }
    }

    protected void notifyListeners(int status) 
    {
    	for (IBurnProcessListener listener : m_listeners) 
    	{
            listener.burnProcessCompleted(status);
        }
    }	
	
    
    
    
    /**
     * This is 2^31 bytes; the check uses strictly greater, so a file of exactly this size is
     * accepted.
     */
    final long TWO_GB = 2147483648l;
	private boolean m_bOversizeFileEncountered;
	private long m_LargestFileSize;
    
    
	public void setFolderToBurn(String folder) throws IllegalArgumentException, SizeLimitExceededException {
    	
        // replace '\' to '/'
        folder = changeFilenameSeparators(folder);        
        
        // folder must end with '/'
        if (!folder.endsWith("/")) {
            // Example: 'C:\cases\123' becomes 'C:/cases/123/' after both steps.
            folder += "/";
        }
        
        File burnFolderFile = new File(folder);
        if (!burnFolderFile.isDirectory()) {
            throw new IllegalArgumentException(folder + " is not a directory!");
        }
        
        // Assigned before the size check, so the folder stays set even if the oversize exception
        // is thrown below.
        m_folderToBurn = folder;

		// On macOS the method returns here, so the largest-size fields keep their earlier values.
		if (RxTools.isMacOS()) {
			RxLogWriter.LOG.info(this.getClass().getCanonicalName() + "::setFolderToBurn: not performing file size check on OS X");
			return;
		}

		/*
		 * Folders containing files bigger than 2 GB are rejected.
		 */
        m_bOversizeFileEncountered = false;
        m_LargestFileSize = 0;        

        final Path burnFolderPath = burnFolderFile.toPath();
        
        try
		{
			// The walk stops at the first file over the limit, so m_LargestFileSize is only the
			// largest size seen up to that file; directories themselves are not sized.
			Files.walkFileTree(burnFolderPath, new SimpleFileVisitor<Path>()
			{
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
				        throws IOException
				{
					long filesize = attrs.size();
					if ( filesize > m_LargestFileSize)
					{
						m_LargestFileSize = filesize;
					}
					
					if(attrs.size() > TWO_GB)
					{
						m_bOversizeFileEncountered = true;
						return FileVisitResult.TERMINATE;
					}
	        		return FileVisitResult.CONTINUE;	
				}	                
			});
		} catch (IOException ioe)
		{
			// An I/O error is logged, not thrown, so the decision below uses whatever the walk
			// reached before the failure.
			RxLogWriter.LOG.info(this.getClass().getCanonicalName() + "::setFolderToBurn: caught IOException when examining files");
			RxLogWriter.LOG.catching(ioe);
		}
		
		RxLogWriter.LOG.info(this.getClass().getCanonicalName() + "Largest file encountered: " + m_LargestFileSize);
		
		if (m_bOversizeFileEncountered)
		{
			throw new SizeLimitExceededException("Folder contains a file which exceeds 2 GB");
		}
    }
	
	
	
	public void setVolumeID(String id) {
	    if (id != null) {
	        m_volumeID = id;
	    }
	}
	
	public void cancel() {
		m_cancel = true;
	}
	
	public abstract boolean init(); 
	
	public void cleanUp() {
		 try{
			 // m_cdrFolder is null until a subclass's init sets it, and then there is nothing to
			 // remove; errors are logged rather than thrown.
			 if (m_cdrFolder != null) {
				 File folder = new File(m_cdrFolder);
				 
				 if (folder.exists()) {
					 FileTools.deleteAllFiles(folder);
				 }
			 }
	    } catch (Exception ex) {
	        RxLogWriter.LOG.error("RxBurner: cleanUp(): ", ex);
	    }
	}
    
    
    public int makeIsoImage() {
    	// Targets the same temp.iso under m_cdrFolder that burnImageToCD reads.
    	return makeIsoImage(m_cdrFolder + TEMP_ISO_FILE);
    }
    
    public abstract int makeIsoImage(String targetIsoFile);
    
        
     
	public abstract boolean burnImageToCD();
	
    
    public abstract int checkDisk();
    
    
    protected String changeFilenameSeparators(String filename) {
        return filename.replace('\\', '/');
    }

    
    public abstract LinkedList<String> getCDRDevices();

    
    public void setBurnSpeed(int speed) {
    	// Any int is stored here; the Mac burner skips negative values and raises 0 to 1.
    	m_burnSpeed = OptionalInt.of(speed);
    }
    
    public void setCrossPlatform(boolean crossPlatform) {
		this.m_bCrossPlatform = crossPlatform;
	}
}
