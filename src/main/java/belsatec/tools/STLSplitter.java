package belsatec.tools;

import java.util.Hashtable;

import ralradex.tools.Obfuscator;

public class STLSplitter {
	
	/**
	 * Keyed by the geometry path together with the STL file name. Null results are
	 * not cached, so failed loads are retried on every call.
	 */
	private Hashtable<String, byte[]> m_VoxCache = new Hashtable<String, byte[]> ();

	private DatabaseController m_DatabaseController;
	
	public STLSplitter(DatabaseController controller)
	{
		m_DatabaseController = controller;
	} // constructor
	
	
	public byte[] getVoxelBytes (String geometryPath, String stlFile) {
		
		// Check cache first
		
		String cacheKey = geometryPath + '\0' + stlFile;
		
		if (m_VoxCache.containsKey(cacheKey))
			
			return m_VoxCache.get(cacheKey);
		
		// Not found from cache, load the vox file
		
		String voxFile = m_DatabaseController.getVoxFile(geometryPath, stlFile);
		
		
		byte[] voxBytes = Obfuscator.getCryptedFileAsByteArray(voxFile);
		
		// Append to cache
		
		if (voxBytes != null)
			
			m_VoxCache.put(cacheKey, voxBytes);
		
		return voxBytes;
		
	} // getVoxelBytes
	
	

} // class STLSplitter
