package belsatec.localunit;

/**
 * This class is used to communicate status changes with the camera control
 * panel, and possibly other software as well, in dental units.
 */
public interface ILocalRomexisCameraEvent extends ILocalRomexisEvent {

    /**
     * Values for the recording-left field set through setRecordingLeft. RECORDING_OFF equals the
     * default record value of 0 in RomexisCameraState.
     */
    final static int RECORDING_ON = -1;
    final static int RECORDING_OFF = 0;

    /**
     * Display resolution of the Romexis project.
     */
    public enum DisplaySize {
        /**
         * Unknown resolution.
         */
        UNKNOWN {
            // Each toString returns a fixed label, not the constant name. valueOf still needs the
            // name (for example "FOURK", not "4K").
            @Override
            public String toString() {
                return "Unknown"; //NOI18N
            }
        },

        /**
         * VGA resolution, 640 * 480.
         */
        VGA {
            @Override
            public String toString() {
                return "VGA"; //NOI18N
            }
        },

        /**
         * HD-Ready resolution, 1280 * 720.
         */
        HD {
            @Override
            public String toString() {
                return "HD-Ready"; //NOI18N
            }
        },

        /**
         * Full HD resolution, 1920 * 1080.
         */
        FULLHD {
            @Override
            public String toString() {
                return "Full-HD"; //NOI18N
            }
        },

        /**
         * 1440 * 2560 resolution - WQHD.
         */
        WQHD {
            @Override
            public String toString() {
                return "WQHD"; //NOI18N
            }
        },

        /**
         * 4K resolution, 3840 * 2160, or more accurate 4096 * 2160.
         */
        FOURK {
            @Override
            public String toString() {
                return "4K"; //NOI18N
            }
        };

    }

    /**
     * RomexisCameraState starts with NONE, so an unset error reads as no error rather than null.
     */
    public enum ErrorCode {
        NONE,
        CAMERA_NOT_FOUND,
        RECORD_START_FAILED_NO_PATIENT,
        RECORD_START_FAILED_OTHER,
        SNAPSHOT_FAILED_NO_PATIENT,
        SNAPSHOT_FAILED_OTHER,
        FREEZE_FAILED,
        UNSPECIFIED_ERROR
    }

}
