/*
 * Declares a chainable builder for camera events: each setter returns the builder so calls can be
 * strung together, and build() yields the finished ILocalRomexisCameraEvent.
 */
package belsatec.localunit;

/**
 * A helper class for creating ILocalRomexisCameraEvents.
 */
public interface ILocalRomexisCameraEventBuilder {
    /**
     * Takes a whole RomexisCameraState, whose fields match the separate setters below, instead of
     * setting the values one by one.
     */
    public ILocalRomexisCameraEventBuilder setAllFromState(RomexisCameraState state);
    public ILocalRomexisCameraEventBuilder setFreeze(final boolean freeze);
    public ILocalRomexisCameraEventBuilder setError(final ILocalRomexisCameraEvent.ErrorCode error);
    /**
     * ILocalRomexisCameraEvent defines RECORDING_ON as -1 and RECORDING_OFF as 0 for this kind of
     * value.
     */
    public ILocalRomexisCameraEventBuilder setRecordingLeft(final int recordingLeft);
    public ILocalRomexisCameraEventBuilder setDisplay(final int display);
    public ILocalRomexisCameraEventBuilder setFeed(final boolean feed);
    public ILocalRomexisCameraEventBuilder setCameraStatus(final int cameraStatus);
    public ILocalRomexisCameraEventBuilder setCameraSerial(final String cameraSerial);
    public ILocalRomexisCameraEventBuilder setAskPhotoCommand();

    public ILocalRomexisCameraEvent build();

}
