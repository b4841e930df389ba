/*
 * Pairs an event type with a text to describe something a dental unit reported; the one-argument
 * constructor gives an empty text. There are no setters, so an instance keeps its values once
 * made.
 */
package belsatec.localunit;

/**
 * Events generated from dental units.
 */
public class LocalUnitEvent {

    /**
     * Kinds of events that LocalUnit.postUnitEvent hands to each ILocalUnitEventListener; the
     * SOLANNA_ entries are a separate set from the plain CAMERA_ and IMAGE_ ones.
     */
    public enum Types {
        UNKNOWN,
        CONNECTION_ESTABLISHED,
        CONNECTION_LOST,
        CAMERA_ACTIVATED,
        CAMERA_DEACTIVATED,
        IMAGE_FREEZE_REQUESTED,
        IMAGE_SAVE_REQUESTED,
        PLANSCAN_ACTIVATED,
        PLANSCAN_DEACTIVATED,
        PLANSCAN_TOGGLE_SCAN,
        PLANSCAN_CREATE_MODEL,
        PLANSCAN_STATUS_UP,
        PLANSCAN_STATUS_DOWN,
        PLANSCAN_SNAPSHOT,
        HELP_CODE_ON,
        HELP_CODE_OFF,
        ERROR_ON,
        ERROR_OFF,
        USER_LOGGED_IN,
        USER_LOGGED_OUT,
        SOLANNA_CAMERA_ACTIVATED,
        SOLANNA_CAMERA_DEACTIVATED,
        SOLANNA_IMAGE_FREEZE_ON_REQUESTED,
        SOLANNA_IMAGE_FREEZE_OFF_REQUESTED,
        SOLANNA_IMAGE_SAVE_REQUESTED,
        SOLANNA_START_RECORDING_REQUESTED,
        SOLANNA_STOP_RECORDING_REQUESTED,
        SOLANNA_GENERIC_COMMAND_REQUESTED,
        SOLANNA_MODE_REQUESTED,
        SOLANNA_RESOLUTION_INFO
    }

    /**
     * Both constructors overwrite these defaults, so a null type or text passed in is kept as
     * null.
     */
    private Types m_type = Types.UNKNOWN;
    private String m_localizedText = ""; //NOI18N

    public LocalUnitEvent(Types eventType) {
        this(eventType, ""); //NOI18N
    }

    public LocalUnitEvent(Types eventType, String localisedText) {
        m_type = eventType;
        m_localizedText = localisedText;
    }

    public Types getType() {
        return m_type;
    }

    public String getLocalizedText() {
        return m_localizedText;
    }

}
