/*
 * Holds one volume slice: its slicer options, its data arrays and its type. clone gives a copy
 * with the same id, while set assigns a new random id.
 */
package torrotor.panoramic;

public class VolumeSliceData {

    public enum VolumeSliceDataType {
        SLICE,
        AUTOFOCUS,
        RENDERED,
        RENDERED_AUTOFOCUS,
        RENDERED_PREVIEW
    }

    /** A random ID identifying this slice; clones share it. */
    Integer m_Id = new Integer((int)(Math.random()*Integer.MAX_VALUE));
    
    /** The slicer options of this slice */
    VolumeSlicerOptions m_Options;
    
    /** The actual slice data */
    short[] m_Data;
    
    short[][] m_Data2;
    
    VolumeSliceDataType   m_Type;
    

    public VolumeSliceData() {
        m_Options = new VolumeSlicerOptions();
        m_Data = null;
        m_Data2 = null;
        m_Type = VolumeSliceDataType.SLICE;
    }
    public VolumeSliceData( VolumeSlicerOptions slicerOpt ) {
        m_Data = null;
        m_Data2 = null;
        m_Type = VolumeSliceDataType.SLICE;
        m_Options = slicerOpt.clone();
    }

    /**
     * The copy keeps the id, type and a cloned set of options, but its data arrays stay null.
     */
    public VolumeSliceData clone() {
        VolumeSliceData    d = new VolumeSliceData();
        
        d.m_Id = m_Id;
        d.m_Options = m_Options.clone();
        d.m_Type = m_Type;
        return d;
    }
    
    /**
     * Gets a new id and resets the type to SLICE, but leaves the data arrays as they are.
     */
    public void set( VolumeSlicerOptions slicerOpt ) {
        m_Id = new Integer((int)(Math.random()*Integer.MAX_VALUE));
        m_Type = VolumeSliceDataType.SLICE;
        m_Options = slicerOpt.clone();
    }
 
    /**
     * Keeps the id and type.
     */
    public void clear() {
        m_Options = null;
        m_Data = null;
        m_Data2 = null;
    }
}
