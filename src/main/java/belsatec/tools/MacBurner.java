/*
 * Burns discs on macOS by running the system tools drutil and hdiutil as child processes.
 * checkDisk reads 'drutil status' output to classify the inserted disc, makeIsoImage builds an
 * image of the folder set on the base class with 'hdiutil makehybrid', and burnImageToCD writes
 * that image with 'hdiutil burn'. init has to run first, since it clears leftover state and
 * creates the temporary folder whose temp.iso both the no-argument makeIsoImage and burnImageToCD
 * use. The running burn process is held in a static field, so one instance's init or finally block
 * can destroy a burn started by another instance.
 */
package belsatec.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

public class MacBurner extends RxBurner {

	protected MacBurner(IBaseProxy baseProxy) {
		super(baseProxy);
	}
	
	@Override
	public boolean init() {
		// Clears a cancel request left from an earlier run, so the next burn loop is not stopped
		// at once.
		m_cancel = false;
		// Kills a burn process that an earlier run left behind, since the process field is static
		// and outlives instances.
		tryDestroyProcess();

		// This folder holds temp.iso, which makeIsoImage() writes and burnImageToCD reads.
		m_cdrFolder = System.getProperty("java.io.tmpdir") + "cdrtools" + File.separator;

		File fCDRFolder = new File(m_cdrFolder);

		// Emptying before creating gives each run a fresh folder; mkdirs returns false if the
		// directory already exists, so init reports true only when the folder had to be created.
		FileTools.deleteAllFiles(fCDRFolder);
		return fCDRFolder.mkdirs();
	}
	
	private void tryDestroyProcess() {
		if (m_burnProcess != null) {
			RxLogWriter.LOG.info("MacBurner: Burn process left hanging, destroying it");
			try {
				m_burnProcess.destroy();
			} catch (Exception ex) {
				RxLogWriter.LOG.info("MacBurner: failed to destroy process.");
				RxLogWriter.LOG.catching(ex);
			}
		}
		// Cleared even when destroy throws, so later calls do not try the same process again.
		m_burnProcess = null;

	}

	@Override
	public int checkDisk() {
	    // Starts as 'no usable disc' and is returned unchanged if drutil cannot be run.
	    int type = NO_DISK_OR_NOT_EMPTY;
        boolean empty = false;
        boolean erasable = false;
     
        try {
        	int n = 0;
            int cmdParamCount = 2;
            
        	// default is AUTOMATIC, meaning no SCSI bus is configured
        	boolean deviceConfigured = false;
        	// The configured bus only raises cmdParamCount; the array is cut back to the n filled
        	// entries before launch, so drutil gets just 'status'.
        	if (m_scsiBus != null && !m_scsiBus.equals("AUTOMATIC")){
        		deviceConfigured = true;
        	}

        	// if user configured a scsi bus, add one more parameter to command line!
        	if (deviceConfigured){
        		cmdParamCount++;
        	}
        	
        	
            String[] startCmdCDR = new String[cmdParamCount];
            
            
            startCmdCDR[n++] = "drutil";
            startCmdCDR[n++] = "status";
                    
            ProcessBuilder launcher = new ProcessBuilder();
            launcher.command(Arrays.copyOf(startCmdCDR, n));
            Process pCDR = launcher.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(pCDR.getInputStream()));
            
            String line = null;         
            int exitValue = -1;
            boolean finished = false;
            
            do {
                
                line = null;
                
                // Polling with ready() keeps the loop from blocking on readLine while the process
                // is silent; when nothing is ready, the else branch checks whether it has exited.
                if (reader.ready()) {
                    line = "CD-INFO  |  " + reader.readLine();
                }
                
                if (line != null) {
                    
                    // The patterns are tested in order: a Type line containing CD wins first, then
                    // DVD+RW gets the literal code 3, then any other DVD gets DRIVE_HAS_DVD. For
                    // example 'Type: DVD+RW' skips the first test and yields 3, while 'Type:
                    // DVD-R' yields DRIVE_HAS_DVD.
                    if (line.matches(".*Type:.*CD.*")) {
                        type = DRIVE_HAS_CD;
                    } else if (line.matches(".*Type:.*DVD[+]RW.*")) {
                        type = 3;
                    } else if (line.matches(".*Type:.*DVD[+-]?.*")) {
                        type = DRIVE_HAS_DVD;
                    }
                    
                    if (line.matches(".*Writability:.*blank.*")) {
                        empty = true;
                    }
                    
                    if (line.matches(".*Writability:.*erasable.*")) {
                        erasable = true;
                    }                    
                    
                    RxLogWriter.LOG.debug(line);
                    
                } else {                
                    try {
                        // exitValue throws while the process still runs, so the loop sleeps 100 ms
                        // and polls again; once it returns, the loop ends.
                        exitValue = pCDR.exitValue();
                        finished = true;
                    } catch (Throwable ex) {
                        Thread.sleep(100);
                    }

                }
                
            } while (!finished);        
        
        } catch (Exception ex) {
            RxLogWriter.LOG.error("RxBurner: checkDisk(): Error: ", ex);
            RxLogWriter.LOG.catching(ex);
        }

        
        // Any result other than 3 needs a blank disc: a non-blank CD or DVD becomes
        // NO_DISK_OR_NOT_EMPTY, while a DVD+RW keeps 3 whatever its writability. Example: 'Type:
        // CD-R' with 'Writability: appendable' returns 0.
        if (type != 3 && !empty) {
            type = NO_DISK_OR_NOT_EMPTY;
        }
        
        return type;
	}

	/**
	 * Static, so it is shared by all instances; it is set while hdiutil burn runs and cleared by
	 * tryDestroyProcess.
	 */
	private static Process m_burnProcess;
	
	@Override
	public int makeIsoImage(String targetIsoName) {
	    // Starts as ISO_FAILED, so an exception at any step returns failure.
	    int ok = ISO_FAILED;
	    
	    try {
	    	ArrayList<String> cmdParams = new ArrayList<String>();
	    	
	    	// Builds 'hdiutil makehybrid -o <target> <folder> [-iso -joliet] -hfs
	    	// -default-volume-name <id> [-verbose]'; ISO and Joliet are added only for
	    	// cross-platform discs, while HFS is always added.
	    	cmdParams.add("hdiutil");
	    	cmdParams.add("makehybrid");
	    	cmdParams.add("-o");
	    	cmdParams.add(targetIsoName);
	    	cmdParams.add(m_folderToBurn);
	    	
	    	if(m_bCrossPlatform) {
	    		cmdParams.add("-iso");
				cmdParams.add("-joliet");
	    	}
	    	
	    	cmdParams.add("-hfs");
	    	cmdParams.add("-default-volume-name");
	    	cmdParams.add(m_volumeID);
	    	
	    	
	    	if (m_enableLog) {	    		
	    		cmdParams.add("-verbose");
	    	}
	    	
	    	ProcessBuilder launcher = new ProcessBuilder();
	        launcher.command(cmdParams.toArray(new String[0]));
	        // Merging stderr into stdout lets one reader drain all of the output, so the child
	        // cannot stall on a full error pipe.
	        launcher.redirectErrorStream(true);
	        Process pImg = launcher.start();
	        
	        BufferedReader reader = new BufferedReader(new InputStreamReader(pImg.getInputStream()));
	        
	        String line;
	        // Reading to the end of the stream before waitFor keeps the output pipe emptied; with
	        // logging on, lines go to info, otherwise to debug.
	        while ( (line = reader.readLine()) != null) {
	        	
	        	if (m_enableLog) {
	        		        		
	        		RxLogWriter.LOG.info(line);
	        	} else {        		
	        		RxLogWriter.LOG.debug(line);
	        	}
	        }
	        reader.close();
	        
	        pImg.waitFor();
	        
	        int exitValue = pImg.exitValue();  
	        
	        // Only exit code 0 counts as success.
	        if (exitValue == 0) {
	        	ok = ISO_SUCCESSED;
	        } else {
	        	ok = ISO_FAILED;
	        }
	        
	    } catch (Exception ex) {
	        RxLogWriter.LOG.error("RxBurner: makeIsoImage(): Error: ", ex);
	        RxLogWriter.LOG.catching(ex);
	    }
	    
	    return ok;
	}

	@Override
	public boolean burnImageToCD() {
	       boolean ok = false;
	        
	        try {
	            List<String> startCmdCDR = new ArrayList<String>();
	            startCmdCDR.add("hdiutil");
	            startCmdCDR.add("burn");
	            
	            // A speed is passed only if one was set and is not negative, and 0 is raised to 1:
	            // setBurnSpeed(0) yields '-speed 1', while setBurnSpeed(-1) leaves the option out.
	            if (m_burnSpeed.isPresent() && m_burnSpeed.getAsInt() >= 0) {
	            	int speed = m_burnSpeed.getAsInt();
	            	
	            	if (speed == 0) { // 0 is a prohibited value for "-speed", has to be 1 at least?
	            		speed = 1;
	            	}
	            	
	            	startCmdCDR.add("-speed");
	                startCmdCDR.add(Integer.toString(speed));
	            }

	            if (m_enableLog) {
	            	startCmdCDR.add("-verbose");
	            }
	                        
	            // Burns the image at the fixed path that the no-argument makeIsoImage writes, so
	            // that method must have run first.
	            startCmdCDR.add(m_cdrFolder + TEMP_ISO_FILE);

	            String startCmdString = "";
	            for (String line : startCmdCDR) {
	                startCmdString += (line + " ");
	            }
	            
	            RxLogWriter.LOG.info(getClass().getSimpleName() + "::burnImageToCD: CD-BURN | Burning with command " + startCmdString);

	            ProcessBuilder launcher = new ProcessBuilder();
	            launcher.command(startCmdCDR);
	            
	            // redirect error stream to output stream
	            launcher.redirectErrorStream(true);
	            
	            // Stored in the static field so tryDestroyProcess can kill it on cancel, on error,
	            // or from a later init.
	            m_burnProcess = launcher.start();
	            BufferedReader reader = new BufferedReader(new InputStreamReader(m_burnProcess.getInputStream()));
	            
	            String line = null;         
	            int exitValue = -1;
	            boolean finished = false;
	            
	            // The loop also ends when cancel() sets m_cancel; exitValue then stays -1, so a
	            // cancelled burn returns false and the finally block destroys the process that is
	            // still running.
	            do {
	                
	                line = null;
	                
	                if (reader.ready()) {
	                    line = "CD-BURN  |  " + reader.readLine();
	                }
	                
	                if (line != null) {
	                    if (m_enableLog) {
	        	            RxLogWriter.LOG.info(line);
	                    } else {
	                        RxLogWriter.LOG.debug(line);
	                    }
	                    
	                } else {                
	                    try {
	                        exitValue = m_burnProcess.exitValue();
	                        finished = true;
	                        m_burnProcess = null;
	                    } catch (Throwable ex) {
	                        Thread.sleep(100);
	                    }

	                }
	                
	            } while (!finished && !m_cancel);
	            
	            if (exitValue == 0) {
	                ok = true;
	            } else {
	                ok = false;
	            }

	        } catch (Exception ex) {
	            
	            RxLogWriter.LOG.error("RxBurner: burnImageToCD(): Error: ", ex);
	            RxLogWriter.LOG.catching(ex);
	        } finally {
	        	// Runs on every exit path; after a normal finish the field is already null, so
	        	// nothing is destroyed.
	        	tryDestroyProcess();
	        }
	        
	        return ok;
	}

	@Override
	public LinkedList<String> getCDRDevices() {
		return null;
	}
	public static void main(String[] args) {
		
	}
}
