package ralradex.types;

import ralradex.tools.StrTools;

public class IPAddress {

	// - separates ip address from port
	public static final String PORT_SEPARATOR = ":";
	public static final String NETMASK_SEPARATOR = "/";
	
	private String m_ip;
	private int m_port;
	private String m_netMask;

	public IPAddress() {
	}
	public IPAddress(String ip, int port) {
		this(ip, port, null);
	}
	
	public IPAddress(String ip, int port, String netMask) {
		m_ip = ip;
		m_port = port;
		m_netMask = netMask;
	}
	
	public String getIp() {
		return m_ip;
	}
	
	public int getPort() {
		return m_port;
	}
	
	/**
	 * True for the no-argument constructor or a null ip. In that case toString returns an empty
	 * string.
	 */
	public boolean isNull() {
		return m_ip == null;
	}
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		if (m_ip != null) {
			buf.append(m_ip);
			// A port of 0 or less is left out of the output. A netmask is still appended after the
			// ip.
			if (m_port > 0) {
				buf.append(PORT_SEPARATOR);
				buf.append(Integer.toString(m_port));
			}
			if (m_netMask != null) {
				buf.append(NETMASK_SEPARATOR);
				buf.append(m_netMask);
			}
		}
		return buf.toString();
	}
	
	/**
	 * Parses the ip address from a string.
	 * Strings should have a format int.int.int.int separated with "."
	 * Input can contain the port number like 123.456.789.012:12345 or
	 * with netmask 192.168.2.1:8104/255.255.255.0
	 */
	public static IPAddress parseFromString(String str) {
		return parseFromString(str, 0);
	}
	
	/**
	 * Parses the ip address from a string.
	 * Strings should have a format int.int.int.int separated with "."
	 * Input can contain the port number like 123.456.789.012:12345 or
	 * with netmask 192.168.2.1:8104/255.255.255.0
	 */
	public static IPAddress parseFromString(String str, int defaultPort) {
		if (str == null)
			return null;
		String ip = null;
		int port = defaultPort;
		String netMask = null;
		String[] split = str.split(PORT_SEPARATOR);
		if (split.length > 0) {
			ip = split[0];
			if (split.length > 1) {
				String portAndMask = split[1];
				if (portAndMask.contains(NETMASK_SEPARATOR)) {
					String[] portSplit = portAndMask.split(NETMASK_SEPARATOR);
					// defaultPort is passed as the fallback when the port text is parsed.
					port = StrTools.parseInt(portSplit[0], defaultPort);
					if (portSplit.length > 1) {
						netMask = portSplit[1];
					}
				} else {
					port = StrTools.parseInt(portAndMask, defaultPort);
				}
			}
		}
		// An empty ip, as from "" or ":8104", gives null rather than an object.
		return (ip != null && ip.length() != 0) ? 
				new IPAddress(ip, port, netMask) : null;
	}
	
}
