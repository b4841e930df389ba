/*
 * Wraps a native soft-tissue simulation library loaded through JNA. The constructor picks the
 * library name for the OS and creates one native instance from a SoftTissueSimulationVolume. The
 * label, update and mesh methods all pass that handle, and release destroys it, so release must be
 * the last call. isInstalled only checks for the library file and never loads it.
 */
package torrotor.soft_tissue_simulation;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.File;

import javax.vecmath.Matrix4d;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

public class SoftTissueSimulation {

	/**
	 * Read once, when the nested interface is first initialized to build INSTANCE; later changes
	 * have no effect, so the constructor sets it before it first touches INSTANCE.
	 */
	public static String platformSpecificLibraryName = "soft_tissue_simulation";
			
	public interface SoftTissueSimulationJNALibrary extends Library {
		SoftTissueSimulationJNALibrary INSTANCE = Native.loadLibrary(platformSpecificLibraryName, SoftTissueSimulationJNALibrary.class);

		Pointer create_soft_tissue_simulation(short[] volume, byte[] labels, int xs, int ys, int zs,
				float xres, float yres, float zres);
		void destroy_soft_tissue_simulation(Pointer stsInstance);
		
		void set_label_transformation(Pointer stsInstance, byte label, float[] M);
		boolean update_simulation(Pointer stsInstance);
		
		void transform_mesh(Pointer stsInstance, int numberOfVertices, float[] verticesIn, 
				int numberOfTriangles, int[] triangleIndices, 
				float[] verticesOut, float[] displacementsOut);
	}
	
	Pointer m_stsInstance = null;
	
	/*
	 * Class creator
	 */
	public SoftTissueSimulation(SoftTissueSimulationVolume stsv) throws Exception {
		
		// Choose the platform-specific library name
    	if(RxTools.isMacOS())
    		platformSpecificLibraryName = "soft_tissue_simulation";
    	else if(RxTools.isWindowsOS())
    		platformSpecificLibraryName = "soft_tissue_simulation.dll";
    	
    	// On a 32-bit process no native call is made and the constructor throws, and a null handle
    	// also throws, so any constructed object holds a non-null handle.
    	if(RxTools.is64bitProcess()) {
    		
    		RxLogWriter.LOG.debug(System.getProperty("user.dir"));
    		
    		m_stsInstance = SoftTissueSimulationJNALibrary.INSTANCE.create_soft_tissue_simulation(stsv.volume_, stsv.labels_, stsv.xs_, stsv.ys_, stsv.zs_, 
    				stsv.xres_, stsv.yres_, stsv.zres_);
    		
    		if(m_stsInstance == null) {
    			throw new Exception("Could not initialize soft tissue simulation library");
    		}
    	}
    	else {
    		throw new Exception("Soft tissue simulation only runs on 64 bit Romexis");
    	}
	}
	
	/*
	 * Class release
	 */
	public void release() {
		SoftTissueSimulationJNALibrary.INSTANCE.destroy_soft_tissue_simulation(m_stsInstance);
	}
	
	/*
	 * Reset label transformation (ie. initial state)
	 */
	public void resetLabelTransformation(byte label) {
		// Passes null in place of the 16-element matrix array.
		SoftTissueSimulationJNALibrary.INSTANCE.set_label_transformation(m_stsInstance, label, null);
	}
	
	/*
	 * Label transformation
	 */
	public void setLabelTransformation(byte label, Matrix4d M) {
		
		float[] M_flat = new float[16]; 

		// Flattens row by row: row j, column i goes to index j*4+i, so row 1, column 3 lands at
		// index 7; each value is narrowed to float.
		for (int j = 0; j < 4; j++) {
			for (int i = 0; i < 4; i++) {
				M_flat[j*4+i] = (float)(M.getElement(j, i));
			}
		}
		SoftTissueSimulationJNALibrary.INSTANCE.set_label_transformation(m_stsInstance, label, M_flat);
	}
	
	/*
	 * Update simulation
	 */
	public boolean updateSimulation() {
		return SoftTissueSimulationJNALibrary.INSTANCE.update_simulation(m_stsInstance);
	}
	
	/*
	 * Mesh transformation
	 */
	public void transformMesh(float[] verticesIn, int[] triangleIndices, 
			float[] verticesOut, float[] displacementsOut) {
		
		// Integer division by 3 means 12 floats give 4 vertices, and one or two trailing values
		// are not counted; the native call writes into the caller's output arrays.
		int numberOfVertices = verticesIn.length / 3;
		int numberOfTriangles = triangleIndices.length / 3;
		
		SoftTissueSimulationJNALibrary.INSTANCE.transform_mesh(m_stsInstance, numberOfVertices, verticesIn, 
				numberOfTriangles, triangleIndices, verticesOut, displacementsOut);
	}
        
        public static boolean isInstalled() {
            // Check the 64-bit requirement
            if (!RxTools.is64bitProcess()) {
                return false;
            }            
            // Check that the library is available. 
            File f = null;
            // Only macOS and Windows have a path to check, and other systems return false; the
            // Windows name is relative, so it is resolved against the working directory.
            if(RxTools.isMacOS()) {
                f = new File("/Applications/ExampleVendor/Romexis/client/libsoft_tissue_simulation.dylib");                
            } else if (RxTools.isWindowsOS()) {
                f = new File("soft_tissue_simulation.dll");                
            }
            if (f == null) {
                return false;
            }
            if (!f.exists()) {
                return false;
            }
            return true;
        } 
}
