/*
 * Remote interface for a worker that reports liveness and refreshes or closes cloud cases, all
 * together or one by rxid; every call may throw IOException or RemoteException.
 */
package ralradex.cloud;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ICloudCaselistWorker extends Remote {

    boolean isAlive()
            throws IOException, RemoteException;

    void updateCloudCases()
            throws IOException, RemoteException;

    void updateCloudCasesTableAddOne()
            throws IOException, RemoteException;

    void updateCloudCase(String rxid)
            throws IOException, RemoteException;

    void closeOpenCloudCases()
            throws IOException, RemoteException;

}
