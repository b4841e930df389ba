/*
 * Reads command-line switches in main into static flags, then starts the scan in one of two ways.
 * Either an external native executable runs on a background thread, or the no-argument constructor
 * does all the TWAIN work. That constructor sets up the shared wrapper once and turns the flags
 * into a mode number. It then acquires images, opens source selection, or lists source names. Any
 * returned string is written to a text file in the temp directory. The static fields are the only
 * link between main and the constructor, so they must be set before construction.
 */
package renvitec.ui.twainloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;

import ralradex.tools.RxLogWriter;

import pelvanex.TwainWrapper;

/**************************************************
 * <b>Description:</b>main class which drives the TWAIN wrapper<br>
 * <br>
 *************************************************/
public class TwainLoader
{
	/**
	 * Shared by all instances. The first no-argument construction creates it; later ones reuse it
	 * and stop at once if TwainWrapper reports the library as not loaded.
	 */
	public static TwainWrapper m_TwainWrapper = null;

	public static boolean m_WaitForClose = false;
	public static boolean m_PreferMemxfer = false;
	/**
	 * Passed unchanged to acquire or acquireStudy; -1 when no patid argument was given.
	 */
	public static int m_nPatID = -1;
	public static boolean m_SelectSource = false;
	public static boolean m_GetSourceNames = false;
	public static boolean m_SetSource = false;
	/**
	 * A value above 0 switches acquisition from acquire to acquireStudy.
	 */
	public static int m_nStudyOrder = 0;

	/**
	 * Built from the setsource value plus every unrecognised argument, each joined with a space;
	 * surrounding single quotes are stripped in main.
	 */
	private static String m_sourceName = "";

	/** used when scanning through the native executable */
	private Process m_TWAINProcess;
	/**
	 * The last matching argument wins: nativeapp and a setsource value with the marker set it,
	 * while selectsource clears it. For example, "nativeapp selectsource" ends false, but
	 * "selectsource nativeapp" ends true.
	 */
	private static boolean m_UseNativeApp = false;
	
	public TwainLoader() {
		if (m_TwainWrapper == null) {
			m_TwainWrapper = new TwainWrapper();
			try {
				// If init throws, the wrapper stays assigned, so later constructions go to the
				// isLoaded check instead of retrying init.
				m_TwainWrapper.init();
			} catch (Throwable e) {
                RxLogWriter.LOG.catching(e);
				return;
			}
		} else if (!TwainWrapper.isLoaded()) {
			return;
		}

        String fileNames = null;
		int mode = 0;

		// Later checks override earlier ones. With waitforclose, prefermemxfer and selectsource
		// all true, mode becomes 3 and then 4; getsourcenames overrides both.
		try {
			/* modes: 0-direct close, 1-waitforclose, 2-memxfer, 3-waitfor/memxfer, 4-select source, 5-source names */

			if (m_WaitForClose && !m_PreferMemxfer) {
				mode = 1;
			}

			if (!m_WaitForClose && m_PreferMemxfer) {
				mode = 2;
			}

			if (m_WaitForClose && m_PreferMemxfer) {
				mode = 3;
			}

			if (m_SelectSource) {
				mode = 4;
			}

			if (m_GetSourceNames) {
				mode = 5;
			}

			// The source is set before the mode runs, so acquisition uses the chosen source.
			if (m_SetSource) {
				m_TwainWrapper.setSource(m_sourceName);
			}

			if (mode < 4) {
				if (m_nStudyOrder > 0) {
					fileNames = m_TwainWrapper.acquireStudy(mode, m_nPatID, m_nStudyOrder);
				} else {
					fileNames = m_TwainWrapper.acquire(mode, m_nPatID);
				}
			} else {
				if (mode == 4) {
					m_TwainWrapper.selectSource();
					// Source selection returns early, so no output file is written.
					return;
				} else if (mode == 5) {
					fileNames = m_TwainWrapper.getSourceNames();
				}
			}
		}catch(Throwable e){
            RxLogWriter.LOG.catching(e);
		}


        FileWriter fileWriter = null;
        // fileNames stays null if the wrapper call threw, and then no file is written.
        if (fileNames != null) {
            try {
                String tempDir = System.getProperty("java.io.tmpdir");

                File file = null;
				// Mode 5 writes the source list; modes 0 to 3 write the acquired file names. The
				// name is appended directly to the java.io.tmpdir value.
				if (mode == 5) {
					file = new File(tempDir + "twainsources.txt");
				} else {
					file = new File(tempDir + "twainfiles.txt");
				}

                file.delete();
                // Deleting first and opening with append false replaces any earlier result.
                fileWriter = new FileWriter(file, false);
                fileWriter.write(fileNames);

            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            } finally {
                try {
                    fileWriter.close();
                } catch (Exception e1) {
                }
            }
		}
    }

    /* Constructor used when scanning through the native executable,
	    * see scanWithExec(). Does nothing.
	 */
	public TwainLoader(boolean bUseNativeExec) {
	}

    /**
     * Works out the same modes 0 to 3 from the flags and starts the executable with patid and
     * mode. The method returns true at once, while the process is still running on its own thread;
     * any exception inside the thread is swallowed.
     */
    public  boolean scanWithExec() {
	    boolean bRes = true;
	    Thread m_scannerThread;
	    m_scannerThread = new Thread(new Runnable() {
		    @Override
		    public void run() {
			    try {
				    int mode = 0;

				    if (m_WaitForClose && !m_PreferMemxfer) {
					    mode = 1;
				    }

				    if (!m_WaitForClose && m_PreferMemxfer) {
					    mode = 2;
				    }

				    if (m_WaitForClose && m_PreferMemxfer) {
					    mode = 3;
				    }

				    String execs = "PmTwainApp.exe  patid=" + m_nPatID + "  mode=" + mode;
				    // Runtime.exec with a single string splits the command on whitespace, so the
				    // doubled spaces make no difference.
				    m_TWAINProcess = Runtime.getRuntime().exec(execs);
                    RxLogWriter.LOG.debug("Native app:starting scanner process");
                    RxLogWriter.LOG.debug(execs);

				    // wait until scanner terminated
				    m_TWAINProcess.waitFor();

                    RxLogWriter.LOG.debug("Native app:scanner process ended");
			    } catch (Throwable e) {
			    }
		    }
	    });

	    m_scannerThread.start();
	    return bRes;
    }

    public static void main(String[] args) {
	    String commandLine = "";
	    boolean bWhiteSpace = false;

        // Twainloader.system.out.txt
	    try {
		    String temp = System.getProperty("java.io.tmpdir").toLowerCase();
		    // java.io.tmpdir is lowercased, and a backslash separator is added before the file
		    // name.
		    String file = temp + "\\Twainloader.system.out.txt";

		    // create stream and redirect System.out
		    OutputStream output = new FileOutputStream(file);
		    PrintStream printOut = new PrintStream(output);
		    System.setOut(printOut);
		    // Standard output and standard error both go to the same file.
		    System.setErr(printOut);
	    } catch (Exception ex) {
            RxLogWriter.LOG.debug("Could not redirect System.out prints to a log file");
	    }

        if (args.length > 0) {
            // Each handler matches a lowercased, trimmed prefix, so "WaitForClose=TRUE" is
            // accepted. commandLine only collects text for the debug log.
            for (String arg : args) {
                boolean bArgHandled = false;

                if (arg.toLowerCase().trim().startsWith("waitforclose")) {
                    commandLine += arg;
                    String[] sp = arg.split("\\=");

                    // Only an "=true" value, in any case, sets the flag; a bare "waitforclose"
                    // still counts as handled.
                    if ((sp != null) && (sp.length > 1) && sp[1].toLowerCase().equals("true")) {
                        m_WaitForClose = true;
                        commandLine += "true";
                    }
                    bArgHandled = true;
                    commandLine += " ";
                }

				if (arg.toLowerCase().trim().startsWith("prefermemxfer")) {
					commandLine += arg;
					String[] sp = arg.split("\\=");

					if ((sp != null) && (sp.length > 1) && sp[1].toLowerCase().equals("true")) {
						m_PreferMemxfer = true;
					}
					bArgHandled = true;
					commandLine += " ";
				}

				if (arg.toLowerCase().trim().startsWith("patid")) {
					commandLine += arg;
					String[] sp = arg.split("\\=");

					if ((sp != null) && (sp.length > 1)) {
						// A non-numeric value throws NumberFormatException, which main does not
						// catch.
						m_nPatID = Integer.parseInt(sp[1]);
					}
					bArgHandled = true;
					commandLine += " ";
				}

				if (arg.toLowerCase().trim().startsWith("selectsource")) {
					commandLine += arg;
					String[] sp = arg.split("\\=");

					if ((sp != null) && (sp.length > 1) && sp[1].toLowerCase().equals("true")) {
						m_SelectSource = true;
					}

                    // The flag is set whatever value is given, so "selectsource=false" still
                    // selects the source.
                    m_SelectSource = true; //applies here also
                    m_UseNativeApp = false;

					bArgHandled = true;
					commandLine += " ";
				}


				if (arg.toLowerCase().trim().startsWith("studyorder")) {
					commandLine += arg;
					String[] sp = arg.split("\\=");

					if ((sp != null) && (sp.length > 1)) {
						m_nStudyOrder = Integer.parseInt(sp[1]);
					}
					bArgHandled = true;
					commandLine += " ";
				}


				if (arg.toLowerCase().trim().startsWith("getsourcenames")) {
					commandLine += arg;
					String[] sp = arg.split("\\=");

					if ((sp != null) && (sp.length > 1) && sp[1].toLowerCase().equals("true")) {
						m_GetSourceNames = true;
					}

                    // As with selectsource, any value turns source listing on.
                    m_GetSourceNames = true; //applies here also
					bArgHandled = true;
					commandLine += " ";
				}

				if (arg.toLowerCase().trim().startsWith("setsource")) {
					commandLine += arg;
					// Everything after the first "=" up to the next "=" becomes the name. A bare
					// "setsource" with no "=" throws ArrayIndexOutOfBoundsException.
					String[] sp = arg.split("\\=");

					/* NOTE:
					* source name might contain spaces, e.g.
					* setsource=VI nPort Gen'l Capture v2.5
					* the remaining parts arrive as further arguments
					*/
					m_sourceName = sp[1];
                    RxLogWriter.LOG.debug("***Source name parsed: " + m_sourceName);

                    //this source is scanned with the native app
					if (sp[1].contains("CarestreamHealth")) {
						m_UseNativeApp = true;
					}

					m_SetSource = true;
					bArgHandled = true;
					commandLine += " ";
				}

				// use the native app
				if (arg.toLowerCase().startsWith("nativeapp")) {
					commandLine += arg;
					m_UseNativeApp = true;
					bArgHandled = true;
					commandLine += " ";
				}

                // For example, the arguments "setsource=Scanner" and "Two" give "Scanner Two".
                if (!bArgHandled) {
                    bWhiteSpace = true;

                    // further part of a source name containing spaces
                    m_sourceName += " " + arg;
                }
            }
        }

        //source names containing white spaces are split over several arguments, joined in the loop above
        RxLogWriter.LOG.debug("CMD line: " + commandLine);

	    //argumets may be trapped with '
	    if(m_sourceName.length() > 1 && m_sourceName.startsWith("'") && m_sourceName.endsWith("'")) {
		    int nLen = m_sourceName.length();
		    m_sourceName = m_sourceName.substring(1, nLen-1);
		    bWhiteSpace = true;
	    }

        if (bWhiteSpace) {
            RxLogWriter.LOG.debug("Final source name parsed: " + m_sourceName);
        }

	    // The native path uses only the patid, waitforclose and prefermemxfer flags.
	    if (m_UseNativeApp) {
		    RxLogWriter.LOG.debug("****Special version for Northwind: Using nativeapp PmTwainApp.exe\n");

		    TwainLoader tl = new TwainLoader(true);
		    tl.scanWithExec();

		    RxLogWriter.LOG.debug("****Native app ended\n");
	    } else {
		    new TwainLoader();
	    }
    }

}
