package belsatec.localunit;

/**
 * This class is used to communicate status changes with the camera control
 * panel, and possibly other software as well, in dental units.
 */
public interface ILocalRomexisEvent {

    /**
     * Send message to dental unit. This message may be in any format that the
     * dental unit uses.
     *
     * @return event message that will be sent to dental unit.
     */
    public String toUnitMessage();

}
