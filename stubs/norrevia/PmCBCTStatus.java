/*
 * Stand-in for the reconstruction PC link's status callback (norrevia, not available here). The
 * capture dialog implements it; the link reports progress, images, errors and completion.
 */
package norrevia;

public interface PmCBCTStatus {
	/** Kinds of status reports. */
	enum StatusType {
		GeneralStatus, SensorStatus, RecPCStatus, ProMaxStatus, RecProgress, FramesMovedFromSensor, TotalVolumes, CurrentVolume, volumeReady,
		ExposureProgramNumber
	}

	/** Values of GeneralStatus (ordinal is sent). */
	enum GeneralStatusValue {
		Idle, Connecting, WaitingForExposure, Exposure, MovingFrames, Reconstruction, Ready
	}

	/** Values of ProMaxStatus (ordinal is sent). */
	enum ProMaxStatusValue {
		NotReady, ReadyPressed, ExposureStarted, ExposureEnded
	}

	void statusChanged(StatusType statusType, int value);

	void setImage(int imageNumber, int width, int height, short[] data, int type);

	void setScanImage(int imageNumber, int width, int height, byte[] data);

	void setColorImage(int imageNumber, int width, int height, int[] data);

	void userActionNeededToProceed(int code, String optionalHelpString);

	void error(int code, String optionalString);

	void done();
}
