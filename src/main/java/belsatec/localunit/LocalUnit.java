/*
 * Holds the name, user, serial and connection flag of one local dental unit. It passes unit events
 * on to registered listeners and hands camera events to a parent connector. It also finds the
 * camera device attached to the unit through the clinic proxy. findAttachedCamera fetches the
 * device list and picks the first device of the required status and type whose host serial
 * attribute equals the unit serial. When the anycam property is set it falls back to a name match,
 * then to a type match. createStreamSourceFromDevice turns a chosen device record into a
 * StreamSource that reads its URLs from device attributes.
 */
package belsatec.localunit;

import com.taltalor.romexis.jsoncamera.JsonSourceUrlConfiguration;
import com.taltalor.romexis.solanna.camera.SourceController;
import com.taltalor.romexis.solanna.camera.SourceUrlConfiguration;
import com.taltalor.romexis.solanna.camera.StreamSource;
import com.taltalor.romexis.solanna.tools.SystemProperty;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import ralradex.tools.RxLogWriter;

import romexis_lib_clinic.iserver.IClinicProxy;
import romexis_lib_clinic.types.CDevice;

/**
 * Container class for local camera/image device connection/s. If several local
 * device connections are used simultaneously, UIProps/ConnectionInfo for each
 * device can be stored in separate LocalUnit instances.
 */
public class LocalUnit {

    /**
     * Read as a boolean with default false in findAttachedCamera; when true, a unit with no
     * serial-matched camera may fall back to other camera devices.
     */
    private final static String PROPERTY_ANYCAM = "solanna.anycam";

    private ILocalUnitInfoPanel m_infoPanel;
    /**
     * A concurrent queue lets posting iterate while listeners are added or removed on other
     * threads; a listener added during a post may or may not receive that event.
     */
    private ConcurrentLinkedQueue<ILocalUnitEventListener> m_listeners = new ConcurrentLinkedQueue<ILocalUnitEventListener>();
    /**
     * Starts as an empty string rather than null; findAttachedCamera calls toString() on it in a
     * log message, so it must not be set to null.
     */
    private String m_UnitName = ""; //NOI18N
    private String m_UserName = ""; //NOI18N
    private String m_UnitSerial = ""; //NOI18N
    /**
     * Stays null until setClinicProxy is called; findAttachedCamera returns null while it is
     * unset.
     */
    private IClinicProxy m_clinicProxy = null;
    /**
     * Stays null until setParentConnector is called; createLocalRomexisCameraEventBuilder and
     * sendRomexisEvent both go through it.
     */
    private ILocalUnitConnector m_parentConnector = null;
    /**
     * Only changed through setConnected; nothing in this class sets it from the connection itself.
     */
    private boolean m_connected = false;

    public LocalUnit(ILocalUnitInfoPanel info) {
        m_infoPanel = info;
    }

    public void setUserName(String name) {
        m_UserName = name;
    }

    public String getUserName() {
        return m_UserName;
    }

    public void setName(String name) {
        m_UnitName = name;
    }

    public String getUnitName() {
        return m_UnitName;
    }

    public void setUnitSerial(String unitSerial) {
        m_UnitSerial = unitSerial;
    }

    public String getUnitSerial() {
        return m_UnitSerial;
    }

    /**
     * @return if we are connected to this unit.
     */
    public boolean isConnected() {
        return m_connected;
    }

    /**
     * @param connected if we are connected to this unit
     */
    public void setConnected(boolean connected) {
        m_connected = connected;
    }

    public void setClinicProxy(IClinicProxy proxy) {
        m_clinicProxy = proxy;
    }

    public void setParentConnector(ILocalUnitConnector connector) {
        m_parentConnector = connector;
    }

    public ILocalUnitInfoPanel getInfoPanel() {
        return m_infoPanel;
    }

    // Event listener implementation
    public void addEventListener(ILocalUnitEventListener listener) {
        // Ignores null and already registered listeners, so repeated adds of one listener give one
        // delivery per event.
        if (listener != null && !m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    public void removeEventListener(ILocalUnitEventListener listener) {
        if (listener != null) {
            m_listeners.remove(listener);
        }
    }

    /**
     * Replaces the queue instead of clearing it, so a post already iterating the old queue still
     * reaches the old listeners.
     */
    public synchronized void removeAllEventListeners() {
        m_listeners = new ConcurrentLinkedQueue<ILocalUnitEventListener>();
    }

    /**
     * Delivers on the caller's thread in registration order; if a listener throws, the rest are
     * skipped and the exception reaches the caller.
     */
    public void postUnitEvent(LocalUnitEvent event) {
        for (final ILocalUnitEventListener listener : m_listeners) {
            if (listener != null) {
                listener.eventReceived(event);
            }
        }
    }

    /**
     * Uses the same delivery order and rules as postUnitEvent.
     */
    public void onDeviceListChanged() {
        for (final ILocalUnitEventListener eventlistener : m_listeners) {
            if (eventlistener != null) {
                eventlistener.deviceListChanged();
            }
        }
    }

    /**
     * Returns null until a parent connector is set, so callers must check the result.
     */
    public ILocalRomexisCameraEventBuilder createLocalRomexisCameraEventBuilder() {
        if (m_parentConnector == null) {
            return null;
        } else {
            return m_parentConnector.createLocalRomexisCameraEventBuilder();
        }
    }

    /**
     * Needs setParentConnector first; with no connector the call throws NullPointerException.
     */
    public void sendRomexisEvent(ILocalRomexisEvent event) {
        m_parentConnector.sendRomexisEvent(event);
    }

    /**
     * Returns the Romexis Camera attached to this unit, matched by the host
     * serial number.
     *
     * @return null if there is no clinic proxy or if there is not an available
     * camera.
     */
    public StreamSource findAttachedCamera() {
        // No device list can be fetched without a proxy.
        if (m_clinicProxy == null) {
            return null;
        }

        String ourName = this.getUnitName();
        String ourSerial = this.getUnitSerial();

        List<CDevice> devices = null;
        // Remote and SQL failures are logged and leave devices null, which the check below treats
        // as no camera.
        try {
            devices = m_clinicProxy.getCDevices();
        } catch (RemoteException e) {
            RxLogWriter.LOG.catching(e);
        } catch (SQLException e) {
            RxLogWriter.LOG.catching(e);
        }
        if (devices == null) {
            RxLogWriter.LOG.debug("Device list could not be retrieved--camera not found");
            return null;
        }

        for (CDevice d : devices) {
            // Only devices with this status and type code count, and the first match in list order
            // is returned.
            if (d.getDeviceStatus() == 2 && d.getDeviceType() == 11) {
                if (hostSerialNumberMatches(d, ourSerial)) {
                    return createStreamSourceFromDevice(m_clinicProxy, d);
                }
            }
        }
        RxLogWriter.LOG.debug("Could not find a camera device with our unit "
            + ourName.toString() + "/" + ourSerial);

        // This is a special case used to ignore the normal camera attachment
        // mechanism and instead try to find any available camera.
        if (SystemProperty.getBoolean(PROPERTY_ANYCAM, false)) {
            RxLogWriter.LOG.debug("Looking for a standalone camera instead");
            // First try searching by name
            for (CDevice d : devices) {
                // Name pass: takes the first device of the required status and type whose name
                // contains the fixed substring, with a case-sensitive check.
                if (d.getDeviceStatus() == 2
                    && d.getDeviceType() == 11
                    && d.getDeviceName().contains("taltalor")) {
                    return createStreamSourceFromDevice(m_clinicProxy, d);
                }
            }
            // Second try searching by type
            for (CDevice d : devices) {
                // Type pass: with qualifying devices A then B in the list, A is returned whatever
                // its name.
                if (d.getDeviceStatus() == 2 && d.getDeviceType() == 11) {
                    return createStreamSourceFromDevice(m_clinicProxy, d);
                }
            }
        }
        RxLogWriter.LOG.debug("No suitable camera device found");
        return null;
    }

    /**
     * Returns true only when the device, the serial and the host serial attribute are all non-null
     * and the strings are exactly equal, case included.
     */
    protected boolean hostSerialNumberMatches(CDevice d, String serial) {
        if (d == null || serial == null) {
            return false;
        }

        String hostSerial = d.getCDeviceAttrString(5010, "");
        if (hostSerial == null) {
            return false;
        }

        return hostSerial.equals(serial);
    }

    /**
     * Reads the name, serial, URL attributes and JSON configuration once, at creation; the
     * returned source keeps these values and sees no later change to the device record. Its
     * controller is bound to the device ID.
     */
    static public StreamSource createStreamSourceFromDevice(IClinicProxy clinicProxy, CDevice d) {

        String name = d.getDeviceName();
        String streamUrl0 = d.getCDeviceAttrString(5000, null);
        String streamUrl1 = d.getCDeviceAttrString(5001, null);
        String streamUrl2 = d.getCDeviceAttrString(5003, null);
        String snapshotUrl0 = d.getCDeviceAttrString(5004, null);
        String snapshotUrl1 = d.getCDeviceAttrString(5005, null);

        String sourceUrlConfiguration = d.getCDeviceAttrString(5014, null);
        String serialNumber = d.getSerialNumber();
        final RomexisCameraSourceController controller = new RomexisCameraSourceController(clinicProxy, d.getDeviceID());
        // Parsed once here; stays null when the device has no configuration attribute.
        final JsonSourceUrlConfiguration jsonSourceUrlConfiguration = sourceUrlConfiguration == null ? null : JsonSourceUrlConfiguration.fromJsonString(sourceUrlConfiguration);
        return new StreamSource() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public List<String> getStreamUrls() {
                // Builds a new list on each call and stops at the first missing URL: with
                // streamUrl0 and streamUrl2 set but streamUrl1 null, the list holds only
                // streamUrl0.
                List<String> result = new ArrayList<String>();
                if (streamUrl0 != null) {
                    result.add(streamUrl0);
                    if (streamUrl1 != null) {
                        result.add(streamUrl1);
                        if(streamUrl2 != null) {
                            result.add(streamUrl2);
                        }
                    }
                }
                return result;
            }

            @Override
            public List<String> getSnapshotUrls() {
                // Uses the same prefix rule for the two snapshot URLs: an absent snapshotUrl0
                // gives an empty list even if snapshotUrl1 is set.
                List<String> result = new ArrayList<String>();
                if (snapshotUrl0 != null) {
                    result.add(snapshotUrl0);
                    if (snapshotUrl1 != null) {
                        result.add(snapshotUrl1);
                    }
                }
                return result;
            }

            @Override
            public String getSerialNumber() {
                return serialNumber;
            }

            @Override
            public String toString() {
                // Shows every captured URL, including ones the URL lists leave out, and prints
                // "null" for absent ones.
                return String.format("%s str0 %s str1 %s str2 %s ss0 %s ss1 %s", getName(), streamUrl0, streamUrl1, streamUrl2, snapshotUrl0, snapshotUrl1);
            }

            @Override
            public SourceController getSourceController() {
                return controller;
            }

            @Override
            public SourceUrlConfiguration getSourceUrlConfiguration() {
                return jsonSourceUrlConfiguration;
            }
        };
    }

}
