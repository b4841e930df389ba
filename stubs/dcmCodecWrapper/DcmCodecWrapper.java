package dcmCodecWrapper;

/**
 * Plain stand-in for the native DICOM JPEG / JPEG-LS codec wrapper (a JNI library, not available
 * on this machine). isLoaded() reports that the native codec is not loaded, so DcmImage decodes
 * and stores through PixelMed instead; the codec calls answer the error code -1 (nothing done).
 * Only the members the project calls.
 */
public class DcmCodecWrapper {

	private static final int ERROR = -1;

	public DcmCodecWrapper() {
	}

	/** False: the native codec library is not present. */
	public boolean isLoaded() {
		return false;
	}

	public int decodeJ(byte[] in, long inSize, byte[] out, long outSize) {
		return ERROR;
	}

	public int decodeLS(byte[] in, long inSize, byte[] out, long outSize) {
		return ERROR;
	}

	public long decodeToFile(byte[] in, long inSize, String outFileName, int useLog) {
		return ERROR;
	}

	public int encode(byte[] in, int inSize, String fileName) {
		return ERROR;
	}

	public int encodeLS(byte[] in, int inSize, String fileName) {
		return ERROR;
	}

	public int allocImageBuffer(long size) {
		return ERROR;
	}

	public int fillImageBuffer(byte[] data, long length) {
		return ERROR;
	}

	public int compressAndSaveBuffer(String fileName) {
		return ERROR;
	}
}
