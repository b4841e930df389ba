package torrotor.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * Fit model: when the fit is done, STLImportDialog.clear stops its ray tracer's idle workers
 * with Thread.stop; a stopped worker ends quietly, so the program's uncaught-exception handler
 * (which shows the "unexpected error" dialog) is not reached.
 */
public class WorkerStopTest
{
	/**
	 * Thread.stop is deprecated and marked for removal, so both warnings are suppressed for the
	 * calls below.
	 */
	@SuppressWarnings({ "deprecation", "removal" })
	@Test
	public void stoppedIdleWorkerEndsQuietly() throws Exception
	{
		// Records any throwable that escapes the worker; if it is still null after the join, the
		// worker ended quietly.
		AtomicReference<Throwable> uncaught = new AtomicReference<Throwable>();
		// With no method and no target, the worker has nothing to run and stays idle.
		Thread thread = new Thread(new Worker(0, null, null));
		thread.setUncaughtExceptionHandler((t, e) -> uncaught.set(e));
		thread.start();
		// Gives the worker time to reach its idle wait before it is stopped.
		Thread.sleep(200);

		thread.stop();
		// Bounded join: a worker that survives the stop fails the isAlive check instead of hanging
		// the test.
		thread.join(5000);

		assertFalse(thread.isAlive());
		assertNull(uncaught.get());
	}

	/**
	 * Counts calls of work, which the worker makes through reflection.
	 */
	private int m_Runs;

	public void work(int id)
	{
		m_Runs++;
	}

	/**
	 * The fit dialog's preview renderer is shared, so the next dialog starts the workers whose
	 * threads the last one stopped; the run is done (it froze the client waiting for them).
	 */
	@SuppressWarnings({ "deprecation", "removal" })
	@Test(timeout = 10000)
	public void stoppedWorkerRunsAtItsNextStart() throws Throwable
	{
		// getMethod finds only public methods, so work must stay public and take one int.
		Worker worker = new Worker(0, getClass().getMethod("work", Integer.TYPE), this);
		Thread thread = new Thread(worker);
		thread.start();
		Thread.sleep(200);
		thread.stop();
		thread.join(5000);

		// The same worker object is started again after its thread was stopped; the test timeout
		// catches a worker that never finishes.
		worker.startWork();
		worker.waitUntilFinished();

		assertEquals(1, m_Runs);
	}
}
