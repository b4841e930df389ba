package belsatec.localunit;

/**
 * Listener for getting updates of unit state.
 */
public interface ILocalUnitEventListener {

    /**
     * Called every time the unit generates an event.
     *
     * @param e the unit-generated event.
     */
    public void eventReceived(LocalUnitEvent e);

    /**
     * Called every time the device list changes to the current connection.
     */
    public void deviceListChanged();
}
