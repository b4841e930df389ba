package renvitec.smiledesign;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class ThreadPoolService {
	
	private static ExecutorService m_ThreadPool;
	private static int CPUcount;

	/**
	 * Creates the pool on first call, with one thread per available processor.
	 */
	public static ExecutorService getExecutorService() {
		
		if (m_ThreadPool == null) {
			CPUcount = Runtime.getRuntime().availableProcessors();
			m_ThreadPool = Executors.newFixedThreadPool( CPUcount );
		}
		return m_ThreadPool;
		
	}

	
	/**
	 * Sized by CPUcount, which stays 0 until getExecutorService has run once.
	 */
	public static Future[] createFutures() {
        Future[] myFutures = new Future[CPUcount];
        return myFutures;
	}

	
    /**
     * Blocks on each future in turn. Null slots throw inside the try, where they are ignored;
     * task failures and interrupts are rethrown as unchecked exceptions.
     */
    public static void waitForComplete( Future[] myFutures  ) {
	    for (int t = 0; t < myFutures.length; t++) {
	        try {
		    myFutures[t].get();
		    } catch (InterruptedException e) {
		    	Thread.currentThread().interrupt();
		    	throw new RuntimeException(e);
		    } catch (ExecutionException e) {
		    	throw new RuntimeException(e.getCause());
		    } catch (Exception e) {
		    }
	    }
    }


    	
}
