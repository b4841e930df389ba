package ralradex.tools;

import java.beans.PropertyChangeListener;

/**
 * A task that sends or receives a cloud case and shows its progress: told the byte counts sent
 * and received so far, the file size, the progress range and progress of the steps outside the
 * transfer, the end of the transfer and a cancel.
 */
public interface ICloudProgressCounter {

	void setListeningTransfer(boolean listening);

	void transferred(long bytes);

	void downloaded(long bytes);

	void cloudTransferDone();

	void cloudCancel(boolean cancel);

	boolean hasCancelRequest();

	void setCloudProcessLimits(int min, int max);

	void setFileSize(long fileSize);

	/**
	 * The name of the file being transferred, for tasks that show it; tasks that do not keep
	 * it need not implement this.
	 */
	default void setFileName(String fileName) {
	}

	void setNonCloudProgress(int progress);

	void addCloudPropertyChangeListener(PropertyChangeListener listener);

	void cloudExecute();
}
