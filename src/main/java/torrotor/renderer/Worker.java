package torrotor.renderer;

import java.lang.reflect.Method;

import ralradex.tools.RxLogWriter;

/**
 * A thread body that runs one method of a target, with its worker number as the only argument,
 * each time it is started: the ray tracer starts all its workers (one per processor) and then
 * waits for all of them, so each call works on its part of the image. The thread stays alive
 * between jobs, waiting for the next start; a worker whose thread was stopped (STLImportDialog.clear
 * stops the shared preview renderer's workers) starts a new thread at its next start.
 */
public class Worker implements Runnable
{
	private final int m_Id;
	private final Method m_Work;
	private final Object m_Target;
	private boolean m_Start = false;
	private boolean m_Busy = false;
	private Throwable m_Failure;
	private Thread m_Thread;

	public Worker(int id, Method work, Object target)
	{
		m_Id = id;
		m_Work = work;
		m_Target = target;
	}

	/**
	 * Starts one run of the method on the worker's thread.
	 */
	public synchronized void startWork()
	{
		// A stopped thread is replaced; the new thread records itself in m_Thread when it first
		// takes the lock.
		if (m_Thread != null && !m_Thread.isAlive())
			new Thread(this).start();
		m_Failure = null;
		// Busy is set here, not in run, so a waitUntilFinished right after this call always waits
		// for this run.
		m_Busy = true;
		m_Start = true;
		notifyAll();
	}

	/**
	 * Waits until the current run is done; a failure of the run is thrown here.
	 */
	public synchronized void waitUntilFinished() throws Throwable
	{
		while (m_Busy)
			wait();
		if (m_Failure != null)
			throw m_Failure;
	}

	@Override
	public void run()
	{
		while (!Thread.currentThread().isInterrupted())
		{
			synchronized (this)
			{
				m_Thread = Thread.currentThread();
				while (!m_Start)
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
						return;
					}
					catch (ThreadDeath stopped)
					{
						// stopped by the owner of its renderer (STLImportDialog.clear): ends quietly
						return;
					}
				}
				m_Start = false;
			}
			Throwable failure = null;
			try
			{
				if (m_Work != null)
					m_Work.invoke(m_Target, m_Id);
			}
			catch (Throwable t)
			{
				failure = t;
				RxLogWriter.LOG.catching(t);
			}
			synchronized (this)
			{
				m_Failure = failure;
				m_Busy = false;
				notifyAll();
			}
		}
	}
}
