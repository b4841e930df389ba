package belsatec.localunit;

import com.taltalor.romexis.solanna.camera.OverriddenStreamSource;
import com.taltalor.romexis.solanna.camera.StreamSource;
import com.taltalor.romexis.solanna.tools.SystemProperty;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;

import ralradex.tools.RxLogWriter;

import romexis_lib_clinic.iserver.IClinicProxy;
import romexis_lib_clinic.types.CDevice;

import zendania.iserver.IRomexisProxy;

/**
 * Instances can be used to locate a suitable Romexis Camera.
 */
public class RomexisCameraFinder {

    /**
     * May be null. Then the camserial lookup is skipped and only URL overrides or the unit's own
     * search apply.
     */
    protected final IClinicProxy m_clinicProxy;

    /**
     * System property that can be used to override the URL used for the
     * device stream.
     */
    public static final String SOLANNA_STREAMURL_OVERRIDE = "solanna.streamurl.override";
    /**
     * System property that can be used to override the URL used for
     * snapshots.
     */
    public static final String SOLANNA_SNAPSHOTURL_OVERRIDE = "solanna.snapshoturl.override";


    /**
     * System property that can be used to set the serial number of the
     * camera to use. It is ignored if a URL override is set.
     */
    public static final String SOLANNA_CAMSERIAL = "solanna.camserial";

    /**
     * The proxy must also implement IClinicProxy, or the cast throws ClassCastException. A null
     * proxy passes the cast.
     */
    public RomexisCameraFinder(IRomexisProxy clinicProxy) {
        m_clinicProxy = (IClinicProxy) clinicProxy;
    }

    /**
     * Locates the most suitable Taltalor camera.
     *
     * @param unit the unit to search the camera for
     * @return the most suitable camera, or null if none was found.
     */
    public StreamSource findAttachedCamera(LocalUnit unit) {
        StreamSource result = null;
        String streamUrlOverride =
                SystemProperty.getString(SOLANNA_STREAMURL_OVERRIDE, null);
        String snapshotUrlOverride =
                SystemProperty.getString(SOLANNA_SNAPSHOTURL_OVERRIDE, null);
        String camSerial =
                SystemProperty.getString(SOLANNA_CAMSERIAL, null);

        // Precedence is URL overrides, then camserial, then the unit. One override alone is
        // enough; the other is passed on as null. A camserial with no matching device returns null
        // without falling back to the unit. A null unit also yields null.
        if (streamUrlOverride != null || snapshotUrlOverride != null) {
            result = new OverriddenStreamSource(streamUrlOverride, snapshotUrlOverride);
        } else if (camSerial != null && m_clinicProxy != null) {
            result = createStreamSourceWithSerial(camSerial);
        } else {
            if (unit != null) {
                result = unit.findAttachedCamera();
            }
        }
        return result;
    }

    /**
     * Returns serial number if Romexis system property is used.
     *
     * @return null if clinic proxy does not exist or the property is not set
     */
    public String getCamSerial() {
        // Mirrors the condition in findAttachedCamera: without a clinic proxy the property is not
        // used, so null is returned even when it is set.
        if (m_clinicProxy == null) {
            return null;
        }
        return SystemProperty.getString(SOLANNA_CAMSERIAL, null);
    }

    /** Finds an active camera device with the given serial number. */
    protected StreamSource createStreamSourceWithSerial(String serial) {
        RxLogWriter.LOG.debug("Looking for a camera with camserial " + serial);
        StreamSource result = null;
        List<CDevice> devices = null;
        try {
            devices = m_clinicProxy.getCDevices();

            // The first device whose serial equals the given one exactly wins. Remote and SQL
            // failures are logged and give null.
            for (CDevice d : devices) {
                if (d.getDeviceStatus() == 2 && d.getDeviceType() == 11) {
                    if (d.getSerialNumber() != null && d.getSerialNumber().equals(serial)) {
                        result = LocalUnit.createStreamSourceFromDevice(m_clinicProxy, d);
                        break;
                    }
                }
            }
        } catch (RemoteException e) {
            RxLogWriter.LOG.catching(e);
        } catch (SQLException e) {
            RxLogWriter.LOG.catching(e);
        }
        return result;
    }
}
