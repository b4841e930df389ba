/*
 * Carries the inputs of one slicing request and its output buffer.
 * VolumeSlicer.getPanoramicPixelsForRender(params) reads the options, points and volume data from
 * it and writes into m_SliceBuffer.
 */
package torrotor.panoramic;

import java.util.ArrayList;

import torrotor.renderer.RendererRendParams;
import torrotor.ui.SimpleStoppable;
import torrotor.ui.SliceViewOptions;

import sellemex.math.RxVector3;

public class VolumeSlicerParams {

	VolumeSlicerOptions m_slicerOpts;
	
	SliceViewOptions m_ImageOpts;
	RendererRendParams m_RendOpts;
	ArrayList<RxVector3[]> m_panPnts;
	SimpleStoppable m_Stop;
	
	short [][] m_data;
	/**
	 * Kept between calls and reused only when it has height rows of panWidth times thickness
	 * columns; otherwise the slicer replaces it.
	 */
	short [][] m_SliceBuffer;
	
	public int m_RendMode;
	public int m_RendModeParam1;
	
	public VolumeSlicerParams(VolumeSlicerOptions opts) {
		this.m_slicerOpts = opts;
	}
	
	public void clear() {
		m_slicerOpts = null;
		m_ImageOpts = null;
		m_RendOpts = null;
		m_panPnts = null;
		m_Stop = null;
		m_data = null;
		m_SliceBuffer = null;
	}
	
	@Override
	public String toString() {
		// A non-null m_data or m_SliceBuffer must have at least one row, since row 0's length is
		// read.
		String s1 = (m_data==null)?" m_data=null":"m_data["+m_data.length+","+m_data[0].length+"]";
		String s2 = (m_SliceBuffer==null)?" m_SliceBuffer=null":"m_SliceBuffer["+m_SliceBuffer.length+","+m_SliceBuffer[0].length+"]";
		String s = String.format("VolumeSlicerParams m_slicerOpts: "+m_slicerOpts+
				", m_ImageOpts: "+m_ImageOpts+
				", m_RendOpts: "+m_RendOpts+
				" m_panPnts: "+((m_panPnts==null)?"null":String.valueOf(m_panPnts.size()))+
				s1+","+s2);
		return s;
	}
	
}
