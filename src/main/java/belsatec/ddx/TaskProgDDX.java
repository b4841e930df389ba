/*
 * Reports cloud transfer progress to Swing listeners. The transfer calls transferred or downloaded
 * to store a count in m_Progress. doInBackground polls that count every 500 ms on a worker thread
 * and republishes it through setProgress, which fires property change events. Listeners should be
 * added with addCloudPropertyChangeListener before cloudExecute starts the loop, which ends once
 * progress reaches 100 or the task is cancelled.
 */
package belsatec.ddx;

import java.awt.Toolkit;
import java.beans.PropertyChangeListener;

import javax.swing.SwingWorker;

import ralradex.tools.ICloudProgressCounter;
import ralradex.tools.RxLogWriter;

public class TaskProgDDX extends SwingWorker<Void, Void> implements ICloudProgressCounter{

	private int m_Min = 0;
	private int m_Max = 100;
	private int m_Progress = 0;
	
	private boolean m_bCancelRequest = false;
	
	@Override
	public void cloudTransferDone(){
		// Jumps straight to the maximum and publishes it at once, so the polling loop exits on its
		// next check.
		m_Progress = m_Max;
		RxLogWriter.LOG.debug("DDX TaskProg Set progress " + Math.min(m_Progress, m_Max));
		setProgress(m_Progress);
	}
	
	public void setCancelRequest(boolean bRequest) {
		// Only stored for hasCancelRequest; the polling loops stop on isCancelled, which
		// cloudCancel sets.
		m_bCancelRequest = bRequest;
	}
	
	/*
	 * Main task. Executed in background thread.
	 */
	@Override
	public Void doInBackground() {
		
		// m_Progress starts at 0 and m_Min is 0, so this wait only runs if a negative count was
		// stored.
		while(m_Progress < m_Min && !this.isCancelled()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ignore) {
			}
		}
		while ( m_Progress < m_Max && !this.isCancelled()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ignore) {
			}
			
			// SwingWorker.setProgress accepts only 0 to 100, so counts above m_Max are clamped;
			// for example, 250 is published as 100.
			setProgress(Math.min(m_Progress, m_Max));	
		}
		// With m_Max at 100, this wait ends at once after the previous loop.
		while (m_Progress < 100 && !this.isCancelled()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ignore) {
			}
		}

		return null;
	}

	/*
	 * Executed in event dispatching thread
	 */
	@Override
	public void done() {

		// SwingWorker also calls done after a cancel, so the beep sounds either way.
		Toolkit.getDefaultToolkit().beep();
	}

	@Override
	public void transferred(long num) {
		// The long count is narrowed to int, and the polling loop treats it as a value from 0 to
		// 100.
		m_Progress = (int) num;
	}
	
	@Override
	public void downloaded(long num) {
		m_Progress = (int) num;
		// Sleeps 50 ms on the caller's thread, slowing each downloaded callback.
		try {
			Thread.sleep(50);
		} catch (InterruptedException ignore) {
		}
	}
	
	@Override
	public boolean hasCancelRequest(){
		return m_bCancelRequest;
	}

	/**
	 * The limits are ignored; the published range stays 0 to 100.
	 */
	@Override
	public void setCloudProcessLimits(int min, int max) {
		//nothing
	}

	@Override
	public void setFileName(String filename) {
		//nothing
	}

	@Override
	public void setFileSize(long filesize) {
		//nothing
	}

	@Override
	public void setNonCloudProgress(int progress) {
		//nothing
	}

	@Override
	public void addCloudPropertyChangeListener(PropertyChangeListener listener) {
		this.addPropertyChangeListener(listener);
	}

	@Override
	public void cloudExecute() {
		this.execute();
	}
	
	@Override
	public void cloudCancel(boolean mayInterruptIfRunning){
		this.cancel(mayInterruptIfRunning);
	}

	@Override
	public void setListeningTransfer(boolean listeningTransfer) {
		//nothing
	}
}
