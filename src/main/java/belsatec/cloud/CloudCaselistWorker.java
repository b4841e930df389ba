/*
 * Receives remote cloud-list callbacks over RMI and turns each into a CloudChangeEvent with a
 * fixed id for one local listener. Each callback starts a new thread that builds the event and
 * calls the listener, so the remote caller gets control back at once.
 */
package belsatec.cloud;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import ralradex.cloud.ICloudCaselistWorker;

import sellemex.cloud.CloudChangeEvent;
import sellemex.cloud.CloudChangeListener;

public class CloudCaselistWorker extends UnicastRemoteObject implements ICloudCaselistWorker
{
	private CloudChangeListener m_listener;
	
	/**
	 * UnicastRemoteObject's inherited constructor exports this object when it is created, which is
	 * why RemoteException is declared.
	 */
	public CloudCaselistWorker(CloudChangeListener listener) throws RemoteException 
	{
		m_listener = listener;
	}
	
	@Override
	public boolean isAlive() throws IOException, RemoteException 
	{
		// Trivial check: alive as long as a listener is set
		if (m_listener != null)
			return true;
		else
			return false;
	}

	/**
	 * synchronized covers only starting the thread; listener calls on the started threads can
	 * overlap.
	 */
	@Override
	public synchronized void updateCloudCases() throws IOException, RemoteException 
	{
		// events are delivered on dedicated threads so the remote call returns immediately
		Thread eventThread = new Thread(new Runnable() {

			@Override
			public void run() 
			{
				// Inside the Runnable, this refers to the anonymous Runnable, so it becomes the
				// event source rather than the worker.
				CloudChangeEvent changeEvent = new CloudChangeEvent(this, 9); // CLOUD_LIST_AVAILABLE

				m_listener.cloudChangeActionPerformed(changeEvent);
			}
			
		});
		
		eventThread.start();
		
	}

	@Override
	public synchronized void updateCloudCasesTableAddOne() throws IOException, RemoteException 
	{
		Thread eventThread = new Thread(new Runnable() {

			@Override
			public void run() 
			{
				CloudChangeEvent changeEvent = new CloudChangeEvent(this, 11); // ADDED_CASE_TO_LIST

				m_listener.cloudChangeActionPerformed(changeEvent);
			}
			
		});
		
		eventThread.start();
		
	}

	@Override
	public synchronized void updateCloudCase(final String caseFileName) throws IOException, RemoteException 
	{
		Thread eventThread = new Thread(new Runnable() {

			public void run() 
			{
				// The case file name is passed as the event's string value, which the listener
				// uses to fetch that case.
				CloudChangeEvent changeEvent = new CloudChangeEvent(this, 10, caseFileName); // UPDATED_CASE_TO_LIST

				m_listener.cloudChangeActionPerformed(changeEvent);
			}
			
		});
		
		eventThread.start();
	}

	@Override
	public synchronized void closeOpenCloudCases() throws IOException, RemoteException 
	{
		Thread eventThread = new Thread(new Runnable() {

			public void run() 
			{
				CloudChangeEvent changeEvent = new CloudChangeEvent(this, 12); // CLOSE_OPEN_CASES

				m_listener.cloudChangeActionPerformed(changeEvent);
			}
			
		});
		
		eventThread.start();
	}



}
