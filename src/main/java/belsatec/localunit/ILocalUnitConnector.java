package belsatec.localunit;

import belsatec.imodule.IRxApplication;

import solmetra.typesg.Device;

/**
 * Interface to local unit plugins. All methods may be called on other than AWT
 * thread, unless otherwise stated.
 */
public interface ILocalUnitConnector {

    /**
     * Initialize this connector instance. This method is always called first.
     * The connector should initialize itself at this point but the remainder of
     * activities like starting communication threads should be performed in
     * connectDentalUnit(Device) which is called next.
     *
     * @param application a handle to the RxApplication interface.
     * @param unitName the name of the dental unit in use.
     */
    public void init(IRxApplication application, String unitName);

    /**
     * Connect the dental unit that was selected by user. This method is called
     * after init(IRxApplication,String).
     *
     * @param device the device corresponding to the dental unit selected to be
     * in use. Contains all the neccessary information for communication, like
     * the host name and the port.
     */
    public void connectDentalUnit(Device device);

    /**
     * loginDone() and onLogout() are usually called on another thread.
     */
    /**
     * After user logs in, this method is called. This method will be called
     * after connectDentalUnit(Device)
     */
    public void loginDone();

    /**
     * Called when user logs out of Romexis. The dental unit connection should
     * no longer be available after this point.
     */
    public void onLogout();

    /**
     * On exit functions.
     */
    public void onExit();

    /**
     * For sending RomexisEvent to connected unit.
     *
     * @return builder for a camera event
     */
    public ILocalRomexisCameraEventBuilder createLocalRomexisCameraEventBuilder();

    /**
     * When a camera event created with above mentioned builder is ready to be
     * sent, use this method to send the event.
     *
     * @param event to send
     */
    public void sendRomexisEvent(ILocalRomexisEvent event);

}
