package ralradex.tools.process_starter;

import com.taltalor.romexis.solanna.tools.CommandLine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

/**
 * Utility class to start a new Java process via the command line.
 */
public abstract class ProcessStarter 
{
	/**
	 * Milliseconds to wait after process start before connecting to it
	 * (for using IPC).
	 */
	public static final int WAIT_BEFORE_CONNECT_MS = 500; // half a second
	
	/**
	 * VM parameter prefix, -D.
	 * Used for determining allowed VM parameters. 
	 */
	public static final String VM_PARAMETER_D = "-D";
	
	/**
	 * VM parameter prefix, -X.
	 * Used for determining allowed VM parameters. 
	 */
	public static final String VM_PARAMETER_X = "-X";
	
	/**
	 * Listener for process start and end events.
	 */
	public interface Listener
	{
		/**
		 * Notify about successfully started process.
		 * @param source
		 */
		public void startComplete(ProcessStarter source);
		
		/**
		 * Notify about failed process start.
		 * @param source
		 */
		public void startFailed(ProcessStarter source, Exception ex);
		
		/**
		 * Notify listener that the process has ended.
		 * @param exitCode Process exit code.
		 */
		public void processEnded(ProcessStarter source, int exitCode);		
	}
	
	protected final Listener m_listener;
	protected String m_jarFileName                  = null;
	protected List<String> m_vmParameters           = null;
	protected Map<String, String> m_environmentVariables = new HashMap<String, String>();
	private Process m_process                       = null;
	
	public ProcessStarter(Listener listener)
	{
		m_listener = listener;
	}
	
	protected void setJarFileName(String jarFileName)
	{
		m_jarFileName = jarFileName;
	}
	
	/**
	 * This replaces any earlier list, including entries added through addVMParameter. A null
	 * source leaves m_vmParameters null.
	 */
	protected void setVmParameters(ArrayList<String> vmParameters)
	{
		ArrayList<String> prunedVmParameters = pruneVmParameters(vmParameters);
		m_vmParameters = prunedVmParameters;
	}
	
	protected void addVMParameter(String param)
	{
		// The list is created even when the parameter is then rejected.
		if (m_vmParameters == null)
			m_vmParameters = new ArrayList<>();
		if (isAllowedVmParameter(param))
			m_vmParameters.add(param);
	}
	
	/**
	 * The map is replaced, not merged. It must not be null, because start calls isEmpty on it.
	 */
	protected void setEnvironmentVariables(Map<String, String> map)
	{
		m_environmentVariables = map;
	}
	
	/**
	 * Start the command. Starts a new thread.
	 * 
	 * @param commandLine Optional command-line parameters. May be null. These
	 * parameters are added to the JVM command line.
	 */
	protected void start(final CommandLine commandLine)
	{
		// Runs on its own thread so the call returns at once. A missing or unset JAR reaches the
		// caller only through m_listener.startFailed.
		new Thread("ProcessStarter " + m_jarFileName)
		{
			@Override
			public void run()
			{
				try
				{
					// Sanitize parameters
					if (m_jarFileName == null || m_jarFileName.isEmpty())
						throw new IllegalStateException("JAR file name not specified");
					List<String> args = new ArrayList<>();
					String jarFile = findJarFile(m_jarFileName);
					
					// Build start command, beginning with max memory allowance
					// for the console app (starter app)
					args.add(determineJavaCmd());
					// With HotSpot the last -Xmx wins, so an -Xmx in m_vmParameters overrides this
					// value.
					args.add("-Xmx2000m");
					
					// Append our vm parameters to the command
					if (m_vmParameters != null && m_vmParameters.size() > 0)
						args.addAll(m_vmParameters);
					
					// Finally, add the -jar sentinel and the JAR file
					args.add("-jar");
					// JVM options must come before "-jar". Everything after the JAR path goes to
					// the application's main arguments.
					args.add(jarFile);
					
					// Finish off with parameters
					if (commandLine != null)
						args.addAll(commandLine.toCommandLine());
					
					// Launch it
					RxLogWriter.LOG.debug("ProcessStarter: " + args);
					try
					{
						ProcessBuilder builder = new ProcessBuilder(args);
						// The child writes to this process's console, so its own output streams
						// carry nothing for dumpOutputStreams.
						builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
						builder.redirectError(ProcessBuilder.Redirect.INHERIT);
						
						/*
						 * Inject environment
						 */
						if (!m_environmentVariables.isEmpty())
						{
							// environment() starts as a copy of this process's environment.
							// Injected keys add to it or override it.
							injectEnvironmentVariables(builder.environment(), m_environmentVariables);
						}
						
						m_process = builder.start();
						int exitCode = m_process.waitFor();
						m_listener.processEnded(ProcessStarter.this, exitCode);
					}
					catch (IOException e)
					{
						RxLogWriter.LOG.catching(e);
						m_listener.startFailed(ProcessStarter.this, e);
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
					}
				}
				catch (IOException | IllegalStateException e)
				{
					m_listener.startFailed(ProcessStarter.this, e);
				}
			}
		}.start();
	}

	/**
	 * Write the currently available output of the process to stdout and stderr.
	 * @param process
	 * @throws IOException
	 */
	protected void dumpOutputStreams(Process process) throws IOException
	{
		RxLogWriter.LOG.debug("Output streams of closed client process:");
		RxLogWriter.LOG.debug("========================================");
		
		// available() counts only bytes readable without blocking. This dumps what is buffered and
		// never waits for the process.
		int blen = process.getInputStream().available();
		if (blen > 0)
		{
			byte buf[] = new byte[blen];
			process.getInputStream().read(buf);
			System.out.write(buf);
		}
		
		blen = process.getErrorStream().available();
		if (blen > 0)
		{
			byte buf[] = new byte[blen];
			process.getErrorStream().read(buf);
			System.err.write(buf);
		}

		RxLogWriter.LOG.debug("========================================");
	}

	private String determineJavaCmd()
	{
		// The embedded JRE is preferred; otherwise "java" is resolved through PATH.
		String embeddedJava = RxTools.getCanonicalPathToJavaCmd();
		if (embeddedJava != null)
			return embeddedJava;
		return "java";
	}
	
	/**
	 * Find the JAR file location, given a file name. A relative name is
	 * resolved against the current working directory.
	 * @param jarFileName JAR file name.
	 * @return Absolute path to the JAR file.
	 * @throws IOException Thrown in case the JAR file could not be found.
	 */
	protected String findJarFile(String jarFileName) throws IOException
	{
		File f = new File(jarFileName);
		// A directory with the JAR's name also counts as not found.
		if (!f.exists() || f.isDirectory())
			throw new IOException("File not found: " + f.getAbsolutePath());
		return f.getAbsolutePath();
	}
	
	/**
	 * Inject map of environment variables into this java.lang.ProcessBuilder environment instance.
	 * 
	 * @param target target map, should be the map returned from ProcessBuilder.environment()
	 * @param source map containing the injected environment variables.
	 */
	protected void injectEnvironmentVariables(Map<String, String> target, Map<String, String> source)
	{
		for (String key : source.keySet())
		{
			RxLogWriter.LOG.debug("Inject env: " + key + "=" + source.get(key));
			target.put(key, source.get(key));
		}
	}
	
	/**
	 * Prunes our list of VM parameters of possible invalid entries. The parameters
	 * that we received may have invalid entries e.g. ones farmed from the default
	 * system properties.
	 * 
	 * @param source
	 * @return new list containing only the allowed parameters, or null if source is null.
	 */
	protected ArrayList<String> pruneVmParameters(ArrayList<String> source)
	{
		// Null stays null rather than an empty list, so callers can tell that no list was given.
		if (source == null)
			return null;
		
		ArrayList<String> result = new ArrayList<>();
		for (String elem : source)
		{
			if (isAllowedVmParameter(elem))
			{
				result.add(elem);
			}
		}
		
		return result;
	}
	
	/**
	 * Check if the VM parameter is allowed.
	 * A valid parameter begins with "-D" or "-X".
	 * @param param
	 * @return True if this is an allowed VM parameter. False otherwise, or if param is null or empty.
	 */
	protected boolean isAllowedVmParameter(String param)
	{
		if (param == null || param.isEmpty())
			return false;
		
		// A parameter like "-D" is also invalid
		if (!(param.startsWith(VM_PARAMETER_D) || param.startsWith(VM_PARAMETER_X)) || param.length() <= 2)
		{
			RxLogWriter.LOG.warn("Invalid VM parameter for process start, ignoring: " + param);
			return false;
		}
		return true;
	}
}
