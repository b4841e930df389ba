package renvitec.solanna;

import com.taltalor.romexis.solanna.tools.SystemProperty;

import java.util.ArrayList;
import java.util.List;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;

/**
 * Builds JVM arguments for a Solanna VM from the global client VM setting, leaving out any
 * property already set in this JVM.
 */
public class SolannaClientProperties {

	protected static final String SOLANNA_STREAM_APPLICATION_LOG_PROPERTY = "solanna.log4j.configurationFile";
	protected static final String SOLANNA_MODE_PROPERTY = "solanna.mode";
	protected static final String SOLANNA_MODE_DEFAULT = "default";
	protected static final String SOLANNA_MODE_LOWLATENCY = "lowlatency";

	private static SolannaClientProperties m_instance = null;

	private boolean m_lowLatencyDesired = false;

	/**
	 * Lazily created single instance; the low-latency flag set on it is shared by every caller.
	 */
	public static synchronized SolannaClientProperties getInstance() {
		if (m_instance == null) {
			m_instance = new SolannaClientProperties();
		}
		return m_instance;
	}

	private SolannaClientProperties() {

	}

	protected void setLowLatencyDesired(boolean desired) {
		m_lowLatencyDesired = desired;
	}

	/**
	 * Order matters: the log4j and mode arguments are added after the removal step, so a local
	 * override of log4j.configurationFile never drops them.
	 */
	public ArrayList<String> createVmParameters() {
		ArrayList<String> result = new ArrayList<String>();

		importGlobalClientVmParameters(result);
		removeAlreadyDefinedParameters(result);
		addSolannaLog4jProperty(result);
		setSolannaModePropertyIfNotDefined(result, m_lowLatencyDesired);

		// Add Stream VM properties for MacOS
		if (RxTools.isMacOS()) {
			result.add("-Xdock:name=Solanna Vision");
		}

		return result;
	}

	public boolean isModePropertyExplicitlyDefined() {
		ArrayList<String> result = new ArrayList<String>();

		importGlobalClientVmParameters(result);
		removeAlreadyDefinedParameters(result);

		if (SystemProperty.getString(SOLANNA_MODE_PROPERTY, null) != null) {
			return true;
		}
		if (result.stream().anyMatch(elem -> elem.startsWith("-D" + SOLANNA_MODE_PROPERTY))) {
			return true;
		}

		return false;
	}

	/**
	 * Imports global client VM parameters from the global settings, splits them
	 * by a space character, trims them, and adds them to a list.
	 *
	 * @param target
	 */
	private void importGlobalClientVmParameters(List<String> target) {
		String globalClientVmParameters = getGlobalClientVmParameters();
		if ((globalClientVmParameters == null) || (globalClientVmParameters.isEmpty())) {
			return;
		}

		// Split and trim the global parameter list and assign to a local array.
		String[] params = globalClientVmParameters.trim().split(" ");

		// Go through the array and add parameters to the target list after trimming.
		for (String param : params) {
			String trimParam = param.trim();
			if (!trimParam.isEmpty()) {
				target.add(trimParam);
			}
		}
	}

	/**
	 * Removes parameters from list, which already exist in the JVM.
	 *
	 * @param parameters
	 */
	private void removeAlreadyDefinedParameters(List<String> parameters) {
		// Walks backwards so remove(i) never shifts an element that has not yet been checked.
		for (int i = parameters.size() - 1; i >= 0; i--) {
			if (isParameterAlreadyDefined(parameters.get(i))) {
				parameters.remove(i);
			}
		}
	}

	/**
	 * Checks whether given parameter has already been defined in this JVM.
	 *
	 * @param param
	 * @return true if it has already been defined, false if not
	 */
	private boolean isParameterAlreadyDefined(String param) {
		if (!param.startsWith("-D")) {
			return false;
		}

		// Remove starting characters.
		String keyValue = param.substring(2);

		// Limit 2 keeps '=' inside the value, so -Da=b=c gives key a. Options without '=', or not
		// starting with -D, are always kept.
		String[] arr = keyValue.split("=", 2);
		if (arr.length != 2) {
			return false;
		}

		String key = arr[0];

		String localValue = System.getProperty(key, null);
		if (localValue != null) {
			RxLogWriter.LOG.info("System property is locally overridden: -D" + key
					+ "=" + localValue);
			return true;
		}

		return false;
	}

	/**
	 * Adds -Dlog4j.configurationFile parameter to the target list if it has been
	 * defined as system property "solanna.log4j.configurationFile".
	 *
	 * @param target
	 */
	private void addSolannaLog4jProperty(List<String> target) {
		String streamLogProperties = SystemProperty.getString(SOLANNA_STREAM_APPLICATION_LOG_PROPERTY, null);

		if (streamLogProperties != null) {
			target.add("-Dlog4j.configurationFile=" + streamLogProperties);
		}
	}

	/**
	 * Desired content of the solanna.mode system property is set to VM parameters
	 * of the Client if the content of the property is not explicitly defined
	 * already.
	 *
	 * @param target
	 */
	private void setSolannaModePropertyIfNotDefined(List<String> target, boolean lowLatencyDesired) {
		// An explicit setting wins. Otherwise only low latency adds an argument, and default mode
		// adds none.
		if (isModePropertyExplicitlyDefined()) {
			// Defined explicitly. Let's not change.
			return;
		}

		// Define as lowlatency if desired.
		if (lowLatencyDesired) {
			target.add("-D" + SOLANNA_MODE_PROPERTY
					+ "=" + SOLANNA_MODE_LOWLATENCY);
		}
	}

	/**
	 * Never returns null: a missing setting or value yields an empty string.
	 */
	private String getGlobalClientVmParameters(){
		String result = "";
		// Global setting holding the client VM options
		GlobalSetting gs = RxSettings.getGlobalSetting(670);
		if (gs != null) {
			if (gs.getStringValue() != null) {
				result = gs.getStringValue();
			}
		}
		
		return result;
	}

}
