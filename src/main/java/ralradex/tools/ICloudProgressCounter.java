package ralradex.tools;

/**
 * Receives the progress of a cloud transfer of a case: bytes sent and received so far, the end
 * of the transfer and a cancel.
 */
public interface ICloudProgressCounter {

	void setListeningTransfer(boolean listening);

	void transferred(long bytes);

	void downloaded(long bytes);

	void cloudTransferDone();

	void cloudCancel(boolean cancel);
}
