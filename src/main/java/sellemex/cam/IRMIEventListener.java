package sellemex.cam;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface for remotely receiving event notifications.
 */
public interface IRMIEventListener extends Remote {

    // RMI server name, port and command types.
    public static final String INTRACAM_RMI_SERVER = "ROMEXIS_INTRACAM";
    /**
     * Peers on both ends of the RMI link have to agree on this port and on the server name above.
     */
    public static final int INTRACAM_RMI_PORT = 6910;
    /**
     * These are the aType values passed to eventReceived. Renumbering them breaks any peer still
     * using the old numbers.
     */
    public static final int INTRACAM_START_CMD_TYPE = 0;
    public static final int INTRACAM_SHUTDOWN_CMD_TYPE = 1;
    public static final int INTRACAM_SAVE_CMD_TYPE = 2;
    public static final int INTRACAM_PAUSE_CMD_TYPE = 3;

    /** Remote method for getting called upon a certain event.
     *  @param aType Event type. */
    public void eventReceived(int aType) throws RemoteException;

    /** Returns the PID of the remote IRMIEventListener. */
    public int getReturnPID() throws RemoteException;

}
