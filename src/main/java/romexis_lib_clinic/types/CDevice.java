package romexis_lib_clinic.types;

import java.io.Serializable;
import java.util.Hashtable;

import solmetra.typesg.Device;

/**
 * A clinic device with its attributes (attribute type to text value; e.g. 5000-5005 the stream
 * and snapshot addresses of a camera, 5010 the serial number of its host).
 */
public class CDevice implements Serializable {
	private static final long serialVersionUID = 1L;

	private Device m_Device;
	/**
	 * The given attributes are copied into this table, so later changes to the caller's table are
	 * not seen; null gives no attributes.
	 */
	private Hashtable<Integer, String> m_Attrs = new Hashtable<Integer, String>();

	public CDevice(Device device, Hashtable<Integer, String> attrs) {
		m_Device = device;
		if (attrs != null)
			m_Attrs.putAll(attrs);
	}

	public Device getDevice() {
		return m_Device;
	}

	/**
	 * These getters need a non-null device.
	 */
	public int getDeviceID() {
		return m_Device.getDeviceID();
	}

	public int getDeviceStatus() {
		return m_Device.getStatus();
	}

	public int getDeviceType() {
		return m_Device.getDeviceType();
	}

	public String getDeviceName() {
		return m_Device.getDeviceName();
	}

	public String getSerialNumber() {
		return m_Device.getSerialNumber();
	}

	/**
	 * @return the attribute's value, or def when the device has none
	 */
	public String getCDeviceAttrString(int attrType, String def) {
		// The key is boxed to an Integer; an absent type and a null value both give def.
		String s = m_Attrs.get(attrType);
		return s != null ? s : def;
	}
}
