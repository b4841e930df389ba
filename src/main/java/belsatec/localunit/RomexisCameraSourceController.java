/*
 * Forwards generic commands to the device control proxy that the clinic proxy gives for one device
 * ID. It reports every failure as false instead of throwing.
 */
package belsatec.localunit;

import com.taltalor.romexis.solanna.camera.SourceController;

import java.rmi.RemoteException;
import java.util.List;

import ralradex.tools.RxLogWriter;

import romexis_lib_clinic.iserver.IClinicProxy;
import romexis_lib_clinic.iserver.IDeviceControlProxy;

/**
 * Implementation that uses the Romexis proxy to implement its functionality.
 */
public class RomexisCameraSourceController implements SourceController {

    private final IClinicProxy m_clinicProxy;
    private final int m_deviceID;

    public RomexisCameraSourceController(IClinicProxy clinicProxy, int deviceID) {
        m_clinicProxy = clinicProxy;
        m_deviceID = deviceID;
    }

    /**
     * Returns false when there is no clinic proxy, no control proxy for the device, or a
     * RemoteException; otherwise it returns the remote result as it is.
     */
    @Override
    public boolean performGenericCommand(String command, List<String> arguments) {
        if (m_clinicProxy == null) {
            return false;
        }

        try {
            // Looked up on each call instead of cached, so a control proxy that appears after
            // construction is still used.
            IDeviceControlProxy proxy = m_clinicProxy.getControlProxyFor(m_deviceID);
            if (proxy != null) {
                return proxy.performGenericCommand(command, arguments);
            } else {
                RxLogWriter.LOG.debug("No IDeviceControlProxy available");
                return false;
            }
        } catch (RemoteException e) {
            RxLogWriter.LOG.debug("Error calling device control proxy: " + e.toString());
            return false;
        }
    }
}
