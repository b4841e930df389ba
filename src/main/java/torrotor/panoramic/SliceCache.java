/*
 * A process-wide cache of VolumeSliceData entries keyed by their id, plus one super slice slot,
 * shared through a holder-based singleton. Writers and getCachedSlice synchronize on a private
 * lock object. addCachedSlice recomputes the cache size and empties the whole map once it passes
 * CACHE_MAX_SIZE, then stores the slice only if cacheNeeded allows it. For SLICE requests,
 * getCachedSlice checks the super slice first, then scans the map for an entry of the requested
 * type whose options pass isGood.
 */
package torrotor.panoramic;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import ralradex.tools.RxLogWriter;

public class SliceCache {
	
    
	protected HashMap<Integer,VolumeSliceData> m_hashSliceData = null;   // key is unique Id
	protected VolumeSliceData m_superSlice = null;
	/**
	 * Lock object guarding the map and the super slice slot.
	 */
	private Object             m_hashSliceDataObj = null;
	
	private int m_size = 0; //MB
	/**
	 * Per-instance constant, in the same megabyte units as m_size.
	 */
	public final int CACHE_MAX_SIZE = 512; //MB
	
	
	public SliceCache()
	{
		m_hashSliceData    = new HashMap<Integer,VolumeSliceData>();
		m_hashSliceDataObj =  new Object();

	}					
	
	/**
	 * Counts the elements of each entry's m_Data, plus m_Data2's row count times its first row's
	 * length. The total is doubled to bytes and integer-divided to megabytes, so 1,048,576
	 * elements give 2 MB and under 524,288 give 0.
	 */
	public  void  calcSize()		
	{			
	    int sizeMB = 0;
		
        Iterator<VolumeSliceData> iter = m_hashSliceData.values().iterator();
        for (; iter.hasNext(); ) {
        	VolumeSliceData d = iter.next();
        	
        	if (d.m_Data != null) sizeMB+=d.m_Data.length;
        	
        	if (d.m_Data2 != null) 
        		if (d.m_Data2.length > 0) sizeMB+=d.m_Data2.length * d.m_Data2[0].length;
        	        	 
         }	
	    // short to byte
        sizeMB *= 2;
        // byte to MB
	    sizeMB /= (1024*1024);
		m_size = sizeMB;		
	}
	public void printCachedSlicesState() 
	{
		// m_size changes only in calcSize, so after clearSliceCache this shows the size from the
		// last calcSize.
		RxLogWriter.LOG.debug("SliceCacheState: " + m_hashSliceData.size() + " slices cached, cache size " + m_size + " MB");
	}
	
	public void addCachedSuperSlice(VolumeSliceData data)
	{
		synchronized(m_hashSliceDataObj)
		{
			m_superSlice = data;
		}
	}
	
	public boolean cacheNeeded() {
		
			return false;
		}	

	public void addCachedSlice(VolumeSliceData data)
	{
		synchronized(m_hashSliceDataObj)
		{
			calcSize();
			// Over the limit, the entire map is emptied rather than single entries removed.
			if (m_size > CACHE_MAX_SIZE)
			    m_hashSliceData.clear();
			
			// cacheNeeded returns false, so this logs the slice as skipped and leaves the map
			// unchanged.
			if (cacheNeeded()) {
				m_hashSliceData.put(new Integer(data.m_Id), data);
			
				RxLogWriter.LOG.debug("SP::addCachedSlice slice:   " + data.m_Options.m_Slice + "    " + data.m_Type);
			
				this.printCachedSlicesState();
			}
			else
			{
				RxLogWriter.LOG.debug("SP::addCachedSlice SKIPPED slice:   " + data.m_Options.m_Slice + "    " + data.m_Type);
			}
		}
	}
	
	public LinkedList<Object> getCachedSlicesKeys(VolumeSliceData.VolumeSliceDataType type)
	{
		LinkedList<Object> list = new LinkedList<Object>();
		
	    Iterator<VolumeSliceData> iter = m_hashSliceData.values().iterator();
	    for (; iter.hasNext(); ){
	    	
	    	VolumeSliceData data = iter.next(); 
            if ( data != null)
            {
            	if (data.m_Type == type)
            	{
		            list.add(new Integer(data.m_Id));
            	}
            }
	    }
		
		return list;
	}
	
	public VolumeSliceData getCachedSlice(VolumeSlicerOptions slicerOpt, VolumeSliceData.VolumeSliceDataType type)
	{
		VolumeSliceData data = null;
		
		if(type == VolumeSliceData.VolumeSliceDataType.SLICE)
		{	
           // getCachedSuperSlice returns null, so SLICE requests continue to the map scan.
           data = this.getCachedSuperSlice(slicerOpt, type);			
           if (data != null)
           {
           	   RxLogWriter.LOG.debug("SP::getCachedSlice - Found in super cache");
	           return data;
           }
		}
		
	    synchronized (m_hashSliceDataObj) 
	    {	
	        // HashMap order is unspecified, so when several entries match, which one is returned
	        // is not defined.
	        Iterator<VolumeSliceData> iter = m_hashSliceData.values().iterator();
		    for (; iter.hasNext(); ){
		    	
		       data = iter.next(); 
	           if ( data != null)
	           {
	           	if (data.m_Type == type)
	           		if (slicerOpt.isGood(data.m_Options))
	           		{
	           			RxLogWriter.LOG.debug("SP::getCachedSlice - Found in cache");
			           return data;
		           }
	           }
		    }
		    
		}
		
	    RxLogWriter.LOG.debug("SP::getCachedSlice NOT Found in cache");
	    return null;
	}
	
	public VolumeSliceData getCachedSuperSlice(VolumeSlicerOptions slicerOpt, VolumeSliceData.VolumeSliceDataType type)
	{
        return null;
	}
	
	public void clearSliceCache()
	{
		 synchronized (m_hashSliceDataObj) {
			 RxLogWriter.LOG.debug("clearSliceCache ");
		     m_hashSliceData.clear();
		     printCachedSlicesState();
		 }
	}
	
	/**
	 * Singleton holder
	 */
	private static class InstanceHolder {

		/** Instance */
		private static final SliceCache instance = new SliceCache();
	}
	
	/**
	 * Get Singleton instance (HOLDER)
	 * 
	 * @return instance of Singleton
	 */
	public static SliceCache getInstance() {
		// The holder class is initialized on first call, giving lazy, once-only creation under JVM
		// class initialization rules.
		return InstanceHolder.instance;
	}
	
}
