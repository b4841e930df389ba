package belsatec.tools;

import java.util.Hashtable;

import ralradex.tools.Obfuscator;

public class STLSplitter {
	
	/**
	 * Keyed by the STL file name alone; geometryPath plays no part in the lookup. Null results are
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
		
		if (m_VoxCache.containsKey(stlFile))
			
			return m_VoxCache.get(stlFile);
		
		// Not found from cache, load the vox file
		
		String voxFile = m_DatabaseController.getVoxFile(geometryPath, stlFile);
		
		
		byte[] voxBytes = Obfuscator.getCryptedFileAsByteArray(voxFile);
		
		// Append to cache
		
		if (voxBytes != null)
			
			m_VoxCache.put(stlFile, voxBytes);
		
		return voxBytes;
		
	} // getVoxelBytes
	
	

} // class STLSplitter
