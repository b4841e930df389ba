package torrotor.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.Timer;

import ralradex.tools.RxLogWriter;

/**
 *
 * class holding a clean array of shorts, so that the array can be reused instead of allocated without cleanup each time
 *
 */
public class MemoryCleaner {

	/**
	 * Grown on demand by getCleanArray and set to null by clear(); a null buffer is reallocated on
	 * the next request.
	 */
	private short[] m_buffer 		= null;
	private int[] m_bufferInt = null;

	private static final int DEFAULT_SIZE = 1024*1024;
	private static final int MAX_SIZE = 10*1024*1024;

	// lock
	private Object m_lockObj = new Object();
	private Object m_lockObjInt = new Object();

	/**
	 * One-shot Swing timer: 30 seconds after it is started it calls onTimer on the event dispatch
	 * thread, which drops both shared buffers so a grown buffer is not held indefinitely.
	 */
	private Timer m_timer = new Timer(30000, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			onTimer();
		}
	});

	private static final boolean DEBUG = false;

	private static final boolean USE_OLD = true;

	/**
	 * Holder idiom: the instance is built on the first getInstance call, and class initialization
	 * makes that thread-safe. Building it starts the timer and allocates 1M shorts and 1M ints.
	 */
	private static class InstanceHolder {
        private static final MemoryCleaner instance = new MemoryCleaner();
    }

	public static MemoryCleaner getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * Reallocates array and returns stored base object if its length are enough
	 *
	 * @param buffer
	 * @param size
	 * @return
	 */
	public static short[] reallocArray(short[] buffer, int size) {
		// Only grows. A long enough buffer is returned as is, with its old contents kept.
		if(buffer == null || buffer.length < size) {
			buffer = new short[size];
		}
		return buffer;
	}

	/**
	 * Reallocates array and returns stored base object if its length are enough
	 *
	 * @param buffer
	 * @param size
	 * @return
	 */
	public static int[] reallocArray(int[] buffer, int size) {
		if(buffer == null || buffer.length < size) {
			buffer = new int[size];
		}
		return buffer;
	}

	/**
	 * dest may come back longer than source. The tail after source.length is overwritten from the
	 * shared array of getCleanArrayInt, e.g. source length 3, dest length 5: elements 3 and 4 are
	 * copied from it.
	 */
	public static int[] copyArray(int[] source, int[] dest) {
		dest = reallocArray(dest, source.length);
		System.arraycopy(source, 0, dest, 0, source.length);

		int diff = dest.length - source.length;

		if(diff > 0) {
			System.arraycopy(MemoryCleaner.getInstance().getCleanArrayInt(diff), 0, dest, source.length, diff);
		}

		return dest;
	}

	/**
	 * Destination array is reallocated if its not enough to process the data.
	 * Otherwise the buffer is used. Allocated memory stays, but it is performance
	 * optimization.
	 *
	 * @param source
	 * @param dest
	 * @return
	 */
	public static short[] copyArray(short[] source, short[] dest) {
		// Same as the int version: the tail past source.length is copied from the shared
		// getCleanArray buffer.
		dest = reallocArray(dest, source.length);
		System.arraycopy(source, 0, dest, 0, source.length);

		int diff = dest.length - source.length;

		if(diff > 0) {
			System.arraycopy(MemoryCleaner.getInstance().getCleanArray(diff), 0, dest, source.length, diff);
		}

		return dest;
	}


	/**
	 * Reallocates array and clears if needed. Multithread safe.
	 *
	 * @param buffer
	 * @param size
	 * @return
	 */
	public static short[] clearArray(short[] buffer, int size) {
		return MemoryCleaner.getInstance().reallocClearArray(buffer, size);
	}

	/**
	 * Reallocates array and clears if needed. Multithread safe.
	 *
	 * @param buffer
	 * @param size
	 * @return
	 */
	public static int[] clearArray(int[] buffer, int size) {
		return MemoryCleaner.getInstance().reallocClearArray(buffer, size);
	}

	/**
	 * Fills the array with zeros. Multithread safe.
	 * @param buffer
	 */
	public static void clearArray(short[] buffer) {
		// Buffers of MAX_SIZE or more are filled in chunks of MAX_SIZE, then the remainder.
		// Example: length 25,000,000 gives 2 rounds (20,971,520) and pad 4,028,480.
		if(buffer.length < MAX_SIZE) {
			System.arraycopy(MemoryCleaner.getInstance().getCleanArray(buffer.length), 0, buffer, 0, buffer.length);
		} else {
			int rounds = buffer.length / MAX_SIZE;
			int pad = buffer.length - rounds * MAX_SIZE;
			for(int i=0; i<rounds; i++) {
				System.arraycopy(MemoryCleaner.getInstance().getCleanArray(MAX_SIZE), 0, buffer, i*MAX_SIZE, MAX_SIZE);
			}
			System.arraycopy(MemoryCleaner.getInstance().getCleanArray(MAX_SIZE), 0, buffer, rounds * MAX_SIZE, pad);
		}
	}

	public static void clearArray(int[] buffer) {
		if(buffer.length < MAX_SIZE) {
			System.arraycopy(MemoryCleaner.getInstance().getCleanArrayInt(buffer.length), 0, buffer, 0, buffer.length);
		} else {
			int rounds = buffer.length / MAX_SIZE;
			int pad = buffer.length - rounds * MAX_SIZE;
			for(int i=0; i<rounds; i++) {
				System.arraycopy(MemoryCleaner.getInstance().getCleanArrayInt(MAX_SIZE), 0, buffer, i*MAX_SIZE, MAX_SIZE);
			}
			System.arraycopy(MemoryCleaner.getInstance().getCleanArrayInt(MAX_SIZE), 0, buffer, rounds * MAX_SIZE, pad);
		}
	}

	// timer handler
	private static void onTimer() {
		RxLogWriter.LOG.debug("MemoryCleaner::onTimer()");
		MemoryCleaner.getInstance().clear();
	}

	// activate timer for clearing buffer
	private void resetTimer() {
		// Arms the one-shot timer so the newly grown buffer is released after the delay.
		m_timer.setRepeats(false);
		m_timer.start();
	}

	// constructor
	public MemoryCleaner() {
		// activate timer
		m_timer.setRepeats(false);
		m_timer.start();

		m_buffer = new short[DEFAULT_SIZE];
		m_bufferInt = new int[DEFAULT_SIZE];
	}

	/**
	 * Gets shared array. May contain any kind of data.
	 *
	 * @param size
	 * @return
	 */
	public short[] getCleanArray(int size) {
		short[] array;
		synchronized (m_lockObj) {
			// Strict "<": a request equal to the buffer length allocates a new buffer. The array
			// is shared by all callers and may be longer than size, so callers copy only the range
			// they need.
			if (m_buffer != null && size < m_buffer.length) {
				return m_buffer;
			} else {
				// The new buffer is exactly size long and is not shrunk until clear().
				m_buffer = new short[size];

				resetTimer();
				array = m_buffer;
			}
		}

		return array;
	}

	public int[] getCleanArrayInt(int size) {
		int[] array;
		synchronized (m_lockObjInt) {
			if (m_bufferInt != null && size < m_bufferInt.length) {
				return m_bufferInt;
			} else {
				m_bufferInt = new int[size];

				resetTimer();
				array = m_bufferInt;
			}
		}

		return array;
	}

	/**
	 * Clears data in array properly, memory can be reused.
	 *
	 * @param size
	 * @return
	 */
	public short[] reallocClearArray(short[] buffer, int size) {
		// Works on the caller's own array, not the shared buffers: grows it if shorter, then
		// zeroes its whole length, including any part beyond size.
		buffer = reallocArray(buffer, size);
		Arrays.fill(buffer, (short) 0);
		return buffer;
	}

	/**
	 * Clears data in array properly, memory can be reused.
	 *
	 * @param size
	 * @return
	 */
	public int[] reallocClearArray(int[] buffer, int size) {
		buffer = reallocArray(buffer, size);
		Arrays.fill(buffer, 0);
		return buffer;
	}

	// releases the shared buffers

	public void clear() {
		// Separate locks, so the short and int buffers are released independently. Callers already
		// holding a reference keep using it.
		synchronized (m_lockObj) {
			m_buffer = null;
		}
		synchronized (m_lockObjInt) {
			m_bufferInt = null;
		}
	}

	// test
	public static void main(String[] args) {
		// number of threads: arbitrary
		Thread[] pool = new Thread[20];

		// First half of the threads fetch the shared array and copy from it.
		for( int i = 0; i < pool.length / 2; i++ ) {
			pool[i] = new Thread( new Runnable() {
				public void run() {
					MemoryCleaner mc = MemoryCleaner.getInstance();
					int size = (int)(Math.random() * 1024);
					short[] buff = new short[size];
					for(int i=0; i<buff.length; i++) buff[i] = (short)i;

					try { Thread.sleep((int)(Math.random() * 100)); } catch( InterruptedException e ) {RxLogWriter.LOG.catching(e);}

					short[] cleanBuff = mc.getCleanArray(size);
					try { Thread.sleep((int)(Math.random() * 200)); } catch( InterruptedException e ) {RxLogWriter.LOG.catching(e);}
					System.arraycopy(cleanBuff, 0, buff, 0, buff.length);

					try { Thread.sleep((int)(Math.random() * 100)); } catch( InterruptedException e ) {RxLogWriter.LOG.catching(e);}
				} } );

			pool[i].setName( "mcThread " + i );
		}

		// Second half grow and clear their own arrays and release the shared buffers concurrently.
		for( int i = pool.length / 2; i < pool.length; i++ ) {
			pool[i] = new Thread( new Runnable() {
				public void run() {
					MemoryCleaner mc = MemoryCleaner.getInstance();
					int size = (int)(Math.random() * 1024);
					short[] buff = new short[size];
					for(int i=0; i<buff.length; i++) buff[i] = (short)i;
					// size is below 1024, so size2 is below 1024*1024.
					int size2 = (int)(size * Math.random() * 1024);
					buff = mc.reallocClearArray(buff, size2);
					// Logs a stack trace when the returned array is shorter than requested.
					if(buff == null || buff.length < size2) {
						try {
							throw new Exception();
						} catch ( Exception e ) {
							RxLogWriter.LOG.catching(e);
						}
					}
					mc.clear();

				} } );

			pool[i].setName( "mcThread " + i );
		}

		RxLogWriter.LOG.debug( "Starting" );

		for( int i = 0; i < pool.length; i++ ) {
			pool[i].start();
		}

		RxLogWriter.LOG.debug( "Waiting" );

		for( int i = 0; i < pool.length; i++ ) {
			try {
				pool[i].join();
			} catch ( InterruptedException e ) {
				RxLogWriter.LOG.catching(e);
			}
		}

		getInstance().clear();

		short[] buf = null;
		// buf stays null; a new array is allocated and the result is discarded.
		getInstance().reallocClearArray(buf, 100);
		getInstance().clear();

		RxLogWriter.LOG.debug( "Done" );
	}
}
