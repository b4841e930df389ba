/*
 * Turns panoramic sample points from an image volume into slice data and then into displayable
 * images, either as plain 12-bit grayscale slices or as buffers handed to a panorama renderer,
 * each with an autofocus variant. doSlice is the central path: it picks one of four
 * getSliceAsData* producers by slice mode and render mode, turns the result into an image, and
 * passes it to the observer. Slices are held in one local field per type and in an optional shared
 * SliceCache, and are reused while their options still match and are not marked invalid.
 * regenerateAsync feeds a queue drained by an inner worker thread that exits after a long idle
 * spell, while regenerateSync runs the same path on the caller's thread.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Timer;

import torrotor.module.ImageController;
import torrotor.renderer.PanoramaRenderer;
import torrotor.renderer.RendererPanelRT;
import torrotor.renderer.RendererRendParams;
import torrotor.ui.RenderMode;
import torrotor.ui.SimpleStoppable;
import torrotor.ui.SliceSharpen;
import torrotor.ui.SliceViewOptions;
import torrotor.ui.VoxelCube;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;
import sellemex.tools.ImageTools;
import sellemex.tools.TextureImageTools;

/*
 * Contains Threads for slicing, rendering, 
 * Handling Cache for Slices and Rendered Slices. 
 * Generates BufferedImage from VolumeSliceData
 */
public class PanoramicPanelSlicer 
{
	/**
	 * Receives each finished image from doSlice, which calls it without a null check, so
	 * setObserver must be called before any job completes.
	 */
	private PanoramicPanelSlicerObserver m_Observer;
	private SliceModelPanoramic m_SliceController;
	private ImageController m_ImageController;
	/**
	 * Optional shared cache; while it is null, the add and lookup methods skip it and only the
	 * local per-type buffers below are used.
	 */
	protected SliceCache m_sliceCache = null;
	// Slice data buffers
	private VolumeSliceData m_VolSliceBuffer; 
	private VolumeSliceData m_VolAutofocusBuffer; 
	private VolumeSliceData m_VolRenderedBuffer; 
	private VolumeSliceData m_VolRenderedAutofocusBuffer;
    
	protected PanoramicAutofocus m_panAutofocus = null;
	protected PanoramaRenderer m_Renderer = null;
	/**
	 * Single fair permit held by the worker thread for its whole lifetime, so a replacement worker
	 * for this instance cannot start slicing until the previous one has finished.
	 */
	private Semaphore m_RegenBusy = new Semaphore(1,true);
	
	// Intermediate Buffer to hold interpolated slice (needed for sharpening only)
	private short[] m_SliceBuffer;
	/**
	 * Working copy of the current slice: the noise filter uses it as its second buffer, and
	 * getSliceAsImage builds the displayed image from it.
	 */
	private short[] m_SharpenBuffer;
	/**
	 * Sharpen level last applied; Integer.MIN_VALUE means no level has been applied to the current
	 * buffer yet.
	 */
	private int m_LastSharpen = Integer.MIN_VALUE;
	private String m_Id;
	
    /**
     * Holds pending slice requests; regenerateAsync clears it before each offer so that only the
     * newest request waits.
     */
    BlockingQueue<VolumeSlicerParams> m_Queue = new LinkedBlockingQueue<VolumeSlicerParams>();	
    SlicerThread m_SlicerThread;
	/**
	 * Built by createAutoLevelsLookup with 0x8000 entries; createBufferedImage16 indexes it with
	 * raw sample values.
	 */
	private short[] m_LookupTable;
	private int[] m_RGBLookupTable;

	
	/**
	 * Builds the autofocus helper and the renderer up front and loads the render presets once, so
	 * the later render calls find them ready.
	 */
	public PanoramicPanelSlicer(SliceModelPanoramic sliceController, ImageController imageController){
		m_SliceController = sliceController;
		m_ImageController = imageController;
		m_panAutofocus = new PanoramicAutofocus(m_SliceController, imageController);
		m_Renderer = new PanoramaRenderer();
		m_Renderer.loadRendPresets();
	}
	
	
	public void setId(String id){
		m_Id = id;
	}
	
	public void setObserver(PanoramicPanelSlicerObserver observer){
		m_Observer = observer;
		
	}

	/*
	 * creates VolumeSliceData
	 * either loaded from cache or computed from the panoramic points
	 */
	public VolumeSliceData getSliceAsData(VolumeSlicerParams params) {
		
		// Without panoramic points there is nothing to sample, so the caller receives null and
		// doSlice then produces no image.
		if(params.m_panPnts == null ){ // fallback
			return null;
		}		
		long startTime = System.currentTimeMillis();
		VolumeSliceData data = null;
		VolumeSlicerOptions sopts2 = params.m_slicerOpts;		
		ArrayList<RxVector3[]> points = params.m_panPnts;
		boolean bInterpolate = false;
		
		if (sopts2.m_interpolate && sopts2.m_Thickness/sopts2.m_PixelSize_mm < 3997){
			bInterpolate = true;
		}else{
			bInterpolate = false;
		}
		
		
		int sliceWidth = points.size();
		// One column per panoramic point and one row per Z step: for example, 600 points with MinZ
		// 50 and MaxZ 450 give a 600 by 400 slice of 240000 samples.
		int sliceHeight = sopts2.m_MaxZ-sopts2.m_MinZ;
		int minZ = sopts2.m_MinZ;
		int maxZ = sopts2.m_MaxZ;
		int thickVoxelCount = sopts2.m_Thickness;
		
		// check cache and return cached slice
		if (!params.m_slicerOpts.m_dataInvalid) {
			// A cached slice is reused only when the options do not flag the data as invalid and
			// the cached copy still holds its sample array.
			VolumeSliceData dataCached = getSliceBufferCached(sopts2, VolumeSliceData.VolumeSliceDataType.SLICE);
			if (dataCached != null && dataCached.m_Data != null) {
				return dataCached;
			}
		}
		
		// create new slice
		this.clearSliceBuffer(VolumeSliceData.VolumeSliceDataType.SLICE);

		// create new dataBuffer
		data = new VolumeSliceData(sopts2);
		data.m_Type = VolumeSliceData.VolumeSliceDataType.SLICE;
		data.m_Options.m_Width = sliceWidth;
		data.m_Options.m_Height = sliceHeight;	
		data.m_Data = clearArray(data.m_Data,sliceWidth * sliceHeight);
		
		long startTime2 = System.currentTimeMillis();
		
		m_ImageController.getPanoramicPixels(
										points, 
										true, 
										minZ, 
										maxZ, 
										thickVoxelCount, 
										bInterpolate, 
										params.m_RendMode, 
										params.m_RendModeParam1,
										data.m_Data);
		RxLogWriter.LOG.debug("    getSliceAsData  getPanoramicPixels done in "+((System.currentTimeMillis()-startTime2)/1000.0) + " sec \n");		

		if(data.m_Data == null){
			RxLogWriter.LOG.debug("["+m_Id+"] getPanoramicPixels ret null");
			this.m_SharpenBuffer = null;
			return null;
		}
		
		//clipping
		for(int i=0;i < data.m_Data.length;i++){
			// Caps samples at 4095 so every value fits the 12-bit range that the grayscale image
			// and the 4096-entry auto-levels histogram expect.
			if(data.m_Data[i] > 0xFFF){
				data.m_Data[i] = 0xFFF;
			}
		}
		
		// take over into sharpened data buffer
		m_LastSharpen = Integer.MIN_VALUE;
		// The sharpen buffer is resized to the slice and filled with a copy of the raw samples,
		// which the noise filter then uses alongside the original array.
		this.m_SharpenBuffer = clearArray(this.m_SharpenBuffer,sliceWidth * sliceHeight);
		System.arraycopy(data.m_Data, 0, this.m_SharpenBuffer, 0, this.m_SharpenBuffer.length);
		//slice filter
		data.m_Data = getNoiseReductionImage(data.m_Data, this.m_SharpenBuffer, sliceWidth, sliceHeight);		
		
		// Set as Slice Buffer to be fetchable as image
		setSliceBuffer(data);

		RxLogWriter.LOG.debug("getSliceAsData  done in "+((System.currentTimeMillis()-startTime)/1000.0) + " sec \n");		

		return data;
	}

	/*
	 * Method to create VolumeSliceData with Autofocus
	 */
	public VolumeSliceData getSliceAsDataAutofocus(VolumeSlicerParams params){
		VolumeSlicerOptions sopts = params.m_slicerOpts;
		// Works on a clone, so the data object's own options, whose width and height are
		// overwritten below, stay separate from the caller's options.
		VolumeSlicerOptions sopts2 = sopts.clone();
		
		// check cache and return cached slice
		if (!params.m_slicerOpts.m_dataInvalid) {
			VolumeSliceData dataCached = getSliceBufferCached(sopts, VolumeSliceData.VolumeSliceDataType.AUTOFOCUS);
			if (dataCached != null && dataCached.m_Data != null) {
				return dataCached;
			}
		}
		
		// create new slice
		this.clearSliceBuffer(VolumeSliceData.VolumeSliceDataType.AUTOFOCUS);
		
		
		int minZ = sopts2.m_MinZ;
		int maxZ = sopts2.m_MaxZ;
		double pixelSize = sopts2.m_Thickness;
		
		// create new dataBuffer
		VolumeSliceData data = new VolumeSliceData(sopts2);
		data.m_Type = VolumeSliceData.VolumeSliceDataType.AUTOFOCUS;
		
		RxLogWriter.LOG.debug("["+m_Id+"] Autofocusmode: on, getPanoramicAutofocusImage()");
		// Builds the trial spline surfaces and their render-rotated counterparts, and the
		// autofocus helper derives the image from both.
		ArrayList<ArrayList<RxVector3[]>> vec3Spline3DTrial = m_SliceController.getVec3Spline3D(sopts2.m_Slice);
		ArrayList<ArrayList<RxVector3[]>> vec3Spline3DTrialRend =
				m_SliceController.getRendRotatedVec3Spline3D(vec3Spline3DTrial);
		
		data.m_Data = m_panAutofocus.getPanoramicAutofocusImage(vec3Spline3DTrial,
						vec3Spline3DTrialRend, minZ, maxZ, pixelSize, true);
		 
		// The width and height are read from the autofocus helper after the image has been
		// computed, and they size both the sharpen buffer and the stored options.
		int[] size = m_panAutofocus.getPanoramicAutofocusImageSize();
		int width = size[0];
		int height = size[1];

		if(data.m_Data == null){
			RxLogWriter.LOG.debug("["+m_Id+"] m_SliceBuffer is null");
			this.m_SharpenBuffer = null;
			return null;
		}

		
		m_LastSharpen = Integer.MIN_VALUE;
		this.m_SharpenBuffer = clearArray(this.m_SharpenBuffer,width * height);
		System.arraycopy(data.m_Data, 0, this.m_SharpenBuffer, 0, this.m_SharpenBuffer.length);

		//slice filter
		data.m_Data = getNoiseReductionImage(data.m_Data, this.m_SharpenBuffer, width, height);
		
		// Unlike the plain slice path, the full sharpen is applied here, straight after noise
		// reduction and before the slice is stored.
		if(m_SliceController.getPanoramicSharpen()){
			SliceSharpen.sharpenSliceFull(data.m_Data, m_SharpenBuffer, width, height);
		}
		
		data.m_Options.m_Width = width;  
		data.m_Options.m_Height = height;  
		
		// Set as Slice Buffer to be fetchable as image
		setSliceBuffer(data);		
		RxLogWriter.LOG.debug(" getSliceAsDataRendered - data.m_Options.m_Height"+data.m_Options.m_Height);
		
		return data;
	}

	
	public VolumeSliceData getSliceAsDataRendered(VolumeSlicerParams params){

		VolumeSlicerOptions sopts = params.m_slicerOpts;
		VolumeSlicerOptions sopts2 = sopts.clone();
		// check cache and return cached slice
		VolumeSliceData.VolumeSliceDataType sliceType = sopts.m_interpolate ? VolumeSliceData.VolumeSliceDataType.RENDERED 
                                                                        : VolumeSliceData.VolumeSliceDataType.RENDERED_PREVIEW;

		VolumeSliceData dataCached = null;
		dataCached = getSliceBufferCached(sopts, sliceType);
		// The cache is used only if the result holds the renderer buffer m_Data2; on a hit its
		// invalid flag is cleared so that getSliceAsImageRend treats it as current.
		if ( !sopts.m_dataInvalid && dataCached != null && dataCached.m_Data2 != null) {
			RxLogWriter.LOG.debug("");
			dataCached.m_Options.m_dataInvalid = false;
			return dataCached;
		}
		// On a miss the caller's own options are flagged as invalid, and this flag stays on the
		// request object after the call returns.
		sopts.m_dataInvalid = true;

		
		// create new slice
		RxLogWriter.LOG.debug("["+m_Id+"]    PanoramicPanel - fetching new PanoramicSliceBuffer");
		this.clearSliceBuffer(sliceType);

		// create new dataBuffer
		dataCached = new VolumeSliceData(sopts2);
		dataCached.m_Type = sliceType;
		dataCached.m_Options.m_dataInvalid = true;
		/*
		 * clear buffer with optimizing
		 */
		int panHeight = params.m_slicerOpts.m_MaxZ - params.m_slicerOpts.m_MinZ;
		// The render buffer has one row per Z step and one column per point and thickness step:
		// with MinZ 100, MaxZ 400, 500 points and thickness 20 it is 300 by 10000.
		int panWidth = params.m_panPnts.size()*params.m_slicerOpts.m_Thickness;
		dataCached.m_Data2 = clearArray(dataCached.m_Data2, panHeight, panWidth);

		/*
		 * compute data from panoramic points
		 * data tightly packed, due to absolute pixel/byte calculation !
		 */
		VolumeSlicer.getPanoramicPixelsForRender(
				params.m_panPnts, 
				m_ImageController.getSizeX(), 
				m_ImageController.getSizeY(), 
				m_ImageController.getSizeZ(), 
				sopts2.m_Thickness,
				sopts2.m_MinZ, 
				sopts2.m_MaxZ, 
				m_ImageController.getData(), 
				dataCached.m_Data2,
				params.m_Stop);
		
		// only cache the slice when it was not stopped
		if(params.m_Stop.isRun()){
			// A run cancelled through the stop token can leave the buffer partly filled, so such a
			// result is returned but not stored for reuse.
			setSliceBuffer(dataCached);
		}
		m_LastSharpen = Integer.MIN_VALUE;
		return dataCached;
	}

	
	/* 
	 * Method to create rendered VolumeSliceData with Autofocus
	 */
	public VolumeSliceData getSliceAsDataRenderedAutofocus(VolumeSlicerParams params){
		
		VolumeSlicerOptions sopts = params.m_slicerOpts;
		VolumeSlicerOptions sopts2 = sopts.clone();
		// check cache and return cached slice
		VolumeSliceData.VolumeSliceDataType sliceType = VolumeSliceData.VolumeSliceDataType.RENDERED_AUTOFOCUS;

		VolumeSliceData dataCached = null;
		dataCached = getSliceBufferCached(sopts, sliceType);
		if ( !sopts.m_dataInvalid && dataCached != null && dataCached.m_Data2 != null) {        
			RxLogWriter.LOG.debug("");
			dataCached.m_Options.m_dataInvalid = false;
			return dataCached;
		}
		sopts.m_dataInvalid = true;
		
		// create new slice
		RxLogWriter.LOG.debug("["+m_Id+"]    PanoramicPanel - fetching new PanoramicSliceBuffer");
		this.clearSliceBuffer(sliceType);
		
		// create new dataBuffer
		dataCached = new VolumeSliceData(sopts2);
		dataCached.m_Type = sliceType;
		dataCached.m_Options.m_dataInvalid = true;
		/*
		 * clear buffer with optimizing
		 */
		ArrayList<ArrayList<RxVector3[]>> panPntsList = m_SliceController.getPanoramicAutofocusSurface();
		int panHeight = params.m_slicerOpts.m_MaxZ - params.m_slicerOpts.m_MinZ;
		int panWidth = params.m_panPnts.size()*params.m_slicerOpts.m_Thickness;
		dataCached.m_Data2 = clearArray(dataCached.m_Data2, panHeight, panWidth);

		for(int i=0; i<panPntsList.size();i++){
			ArrayList<RxVector3[]> panPnts = panPntsList.get(i);
		}
		// replace the middle surface with the current points
		panPntsList.set(panPntsList.size()/2, params.m_panPnts); 
		/*
		 * compute data from panoramic points
		 * data tightly packed, due to absolute pixel/byte calculation !
		 */
		VolumeSlicer.getPanoramicPixelsForRender(
				panPntsList.get(panPntsList.size()/2), 
				m_ImageController.getSizeX(), 
				m_ImageController.getSizeY(), 
				m_ImageController.getSizeZ(), 
				sopts2.m_Thickness,
				sopts2.m_MinZ, 
				sopts2.m_MaxZ, 
				m_ImageController.getData(), 
				dataCached.m_Data2,
				params.m_Stop);
		
		m_LastSharpen = Integer.MIN_VALUE;
		return dataCached;
	}
	
	
	
	
	public BufferedImage getSliceAsImage(VolumeSliceData data, SliceViewOptions viewOpts){
		
		BufferedImage retImage = null;
		// Any missing input yields a null image, which doSlice treats as nothing to publish.
		if(data == null || viewOpts == null || data.m_Data == null){
			return retImage;
		}
		int height = 0;
		int width = 0;
		long startTime = System.currentTimeMillis();
		
		height = data.m_Options.m_Height;
		width = data.m_Options.m_Width;
		
		// use buffer for sharpen
		// Always copy from input slice to intermediate Sharpen buffer first for better performance
		this.m_LastSharpen = Integer.MIN_VALUE;
		this.m_SharpenBuffer = clearArray(m_SharpenBuffer , width * height);
		// The image is built from this copy, so whatever sharpening leaves in it is what is
		// displayed; without sharpening it is the plain slice.
		System.arraycopy(data.m_Data, 0, this.m_SharpenBuffer, 0, this.m_SharpenBuffer.length);
		
		// sharpen
		if(data.m_Options.m_interpolate){  //only do sharp when m_interpolate flag true
			if(m_SliceController.getPanoramicSharpen()){
				RxLogWriter.LOG.debug("PP:getSliceAsImage() SliceSharpen.sharpenSliceFull ");
				SliceSharpen.sharpenSliceFull(data.m_Data, m_SharpenBuffer, width, height);
			}else{
				int cubeSharpen = m_SliceController.m_ImageController.getSharpen();
				if (m_LastSharpen != cubeSharpen) {
					RxLogWriter.LOG.debug("PP:getSliceAsImage SliceSharpen.sharpenSlice val:"+cubeSharpen);
					SliceSharpen.sharpenSlice(cubeSharpen, data.m_Data, m_SharpenBuffer, width, height);
					m_LastSharpen = cubeSharpen;
				} else {
					RxLogWriter.LOG.debug("PP:getSliceAsImage already sharpened val:"+cubeSharpen);
				}
			}
		} else { // not interpolate  ->  preview Mode ->  .m_interpolate flag false
			RxLogWriter.LOG.debug("preview Mode, skip sharpening");
		}
		if(data.m_Options.m_halfData){
			// Rounds the halved height up: 501 rows become 251. Both image builders stop at the
			// image's own array length, so only the first rows of the buffer are used.
			height = (int) (height/2.0+0.5);
			RxLogWriter.LOG.debug("PP::getSliceAsImage - HALF DATA!");
		}
		
		if(data.m_Options.m_getShorts ){
			retImage = createBufferedImage16(this.m_SharpenBuffer,width, height);
		}else{
			retImage = createBufferedImage24(this.m_SharpenBuffer, width, height);
		}
		// Store slice buffer
		this.m_SliceBuffer = data.m_Data;
		data.m_Options.m_dataInvalid = false;
		
		RxLogWriter.LOG.debug("getSliceAsImage  done in "+((System.currentTimeMillis()-startTime)/1000.0) + " sec \n");		
		
		return retImage;
	}

	
	public BufferedImage getSliceAsImageRend(VolumeSliceData data, SliceViewOptions viewOpts, RendererRendParams rendOpts, SimpleStoppable stop){
		BufferedImage retImage = null;
		// When the stop token is no longer running, no rendering happens and null comes back.
		if(stop.isRun()){
			if(m_Renderer.isInitDone() 
					&& data.m_Type != VolumeSliceData.VolumeSliceDataType.RENDERED_PREVIEW 
					&& !data.m_Options.m_dataInvalid){
				RxLogWriter.LOG.debug("["+m_Id+"] PanoramicRenderer - UPDATE ");
				retImage = getRenderedImage(data, viewOpts, rendOpts, stop);
			}else{
				// create new with VolumeSliceData
				RxLogWriter.LOG.debug("["+m_Id+"] PanoramicRenderer - RENDER");
				retImage = getRenderedImage(data, viewOpts, rendOpts, stop);
			}
		}
		return retImage;
	}
	
	/**
	 * Adding to the cache only has an effect once setSliceCache has supplied one.
	 */
	public void addCachedSlice(VolumeSliceData data){
		if (m_sliceCache != null) {
			m_sliceCache.addCachedSlice(data);
		}
	}

	// look for specified slice in cache
	public VolumeSliceData getCachedSlice(VolumeSlicerOptions slicerOpt, VolumeSliceData.VolumeSliceDataType type) { 
		if (m_sliceCache != null) {
			return m_sliceCache.getCachedSlice(slicerOpt, type);
		} else {
			return null;
		}
	} 
	
	/*
	 * get local slice variable  (which is later moved to cache)  
	 */
	public VolumeSliceData getSliceBuffer(VolumeSlicerOptions slicerOpt, VolumeSliceData.VolumeSliceDataType type) { 
		
		// The shared cache takes priority; the local field for the type is the fallback.
		// RENDERED_PREVIEW has no local field, so on a cache miss it falls to the default and
		// returns null.
		VolumeSliceData data = getCachedSlice(slicerOpt, type);
		if(data != null){
			return data;
		}
		switch (type) {
		case SLICE:
			return this.m_VolSliceBuffer;
		case AUTOFOCUS:
			return this.m_VolAutofocusBuffer;
		case RENDERED:
			return this.m_VolRenderedBuffer;
		case RENDERED_AUTOFOCUS:
			return this.m_VolRenderedAutofocusBuffer;
		default:
			return null; 
		} 
	} 
	
	/*
	 * get local slice variable  (which is later moved to cache)  
	 */
	public VolumeSliceData getSliceBufferCached(VolumeSlicerOptions slicerOpt, VolumeSliceData.VolumeSliceDataType type) { 
		VolumeSliceData dataCached = getSliceBuffer(slicerOpt, type);
		// isGood compares the stored options against the requested ones, so a buffer computed for
		// other settings is rejected and the caller recomputes.
		if(dataCached != null && dataCached.m_Options.isGood(slicerOpt)){
			return dataCached;
		}else{
			return null;
		}
	} 	
	
	/*
	 * sets the m_VolSliceBuffer referenced Object
	 * and clears previously cached Object inside VolumeSliceData
	 */
	public void setSliceBuffer(VolumeSliceData data) { 		
 
		// The new slice goes into the cache first; the previous local object of the same type is
		// then cleared and replaced. A RENDERED_PREVIEW slice matches no case and is only cached.
		addCachedSlice(data); 
		clearSliceBuffer(data.m_Type);
		switch (data.m_Type) {
			case SLICE:
				m_VolSliceBuffer = data;
				break;
		
			case AUTOFOCUS:
				m_VolAutofocusBuffer = data;
				break;
			case RENDERED:
				m_VolRenderedBuffer = data;		
				break;
			case RENDERED_AUTOFOCUS:
				m_VolRenderedAutofocusBuffer = data;
		} 
	} 
	
	/*
	 * Clears the cached VolumeSliceData  inside VolumeSliceData object 
	 */
	public void clearSliceBuffer(VolumeSliceData.VolumeSliceDataType dataType) {
		// Any slice-buffer clear also drops the reference returned by getSliceBuffer(), whatever
		// the type.
		this.m_SliceBuffer = null;
		switch (dataType) {
		case SLICE:
			if (m_VolSliceBuffer != null) {
				m_VolSliceBuffer.clear();
				m_VolSliceBuffer = null;
			}
			break;
		case AUTOFOCUS:
			if (m_VolAutofocusBuffer != null) {
				m_VolAutofocusBuffer.clear();
				m_VolAutofocusBuffer = null;
			}
			break;
		case RENDERED:
			if (m_VolRenderedBuffer != null) {
				m_VolRenderedBuffer.clear();
				m_VolRenderedBuffer = null;
			}
		case RENDERED_AUTOFOCUS:
			if (m_VolRenderedAutofocusBuffer != null) {
				m_VolRenderedAutofocusBuffer.clear();
				m_VolRenderedAutofocusBuffer = null;
			}
		} 
	} 


	public void clearRenderPreset(){
		// Reloads the render presets from scratch, discarding any brightness, contrast, threshold
		// or transparency values set on them earlier.
		m_Renderer.loadRendPresets();
	}
	
	public RendererRendParams getRenderImagePreset(SliceViewOptions viewOpts){
		RendererRendParams rp = new RendererRendParams();
		
		RenderMode mode = viewOpts.getRenderMode();
		int rendMode = mode.ordinal();
		// Presets are indexed from the second RenderMode constant onward: a mode with ordinal 2
		// picks preset 1.
		rp.m_preset = m_Renderer.getPreset(rendMode-1);  
		rp.m_rendMode = rendMode;
		for(int id:SliceViewOptions.RENDERING_SLICEVIEWOPTS){
			Double val = viewOpts.getViewAttrib(id);
			// Only finite values above Double.MIN_VALUE are applied, which rules out zero and
			// negatives; for example 12.7 sets brightness 12, while 0.0 leaves the preset
			// unchanged.
			if(val != null
					&& !val.isNaN()
					&& !val.isInfinite()
					&& val > Double.MIN_VALUE
					&& val < Double.MAX_VALUE){
				switch(id){
					case 48: // brightness
						rp.m_preset.setBrightness(val.intValue());
						break;
					case 49: // contrast
						rp.m_preset.setContrast(val.intValue());
						break;
					case 51: // threshold
						rp.m_preset.setThreshold(val.intValue());
						break;
					case 52: // transparency
						rp.m_preset.setTransparency(val.intValue());
						break;
				}
			}
		}
		return rp;
	}
	
    private void debugPanel(String string) {
        RxLogWriter.LOG.debug("["+m_Id+"] PPSlicer :");
    }
	
	public BufferedImage getRenderedImage(VolumeSliceData data, SliceViewOptions viewOpts, RendererRendParams rendOpts, SimpleStoppable stop){
    	// The order matters: the renderer is reset, then given the buffer, the parameters and the
    	// stop token before render() runs, and the image is read back only afterwards.
    	m_Renderer.resetRayTracingPanel();  
    	RendererRendParams rp = rendOpts;
		// The caller's parameter object is changed in place, so its pixel size and preview flag
		// follow the most recent slice.
		rp.m_pixelSize  = data.m_Options.m_PixelSize_mm; 
		rp.m_preview = data.m_Type == VolumeSliceData.VolumeSliceDataType.RENDERED_PREVIEW;

		m_Renderer.setData(data.m_Data2);
		m_Renderer.setParams(rp);
		m_Renderer.setStoppable(stop);
		// render 
		m_Renderer.render();
		String str = String.format("getRenderedImage (%d,%d,%d) pixelSize=%f, preview=%b, panWidth=%d rendMode=%d",
				rp.m_panWidth, rp.m_panHeight, rp.m_panthickness, rp.m_pixelSize, rp.m_preview, rp.m_panWidth, rp.m_rendMode);
		RxLogWriter.LOG.debug("getRenderedImage: "+str);
		return m_Renderer.getRenderedImage();
	}

	
	public double getRenderedImageScaleFactor(){
		return m_Renderer.getRenderedImageScaleFactor();
	}

	
	/*
	 *  perform intermediate image rendering with update data arrays 
	 */
	public BufferedImage getUpdatedRenderedImage(boolean preview, SliceViewOptions viewOpts, RendererRendParams rendOpts, SimpleStoppable stop){
		
		// Reuses the data that getRenderedImage last passed to the renderer and calls update()
		// instead of render(), changing only the parameters and, when one is given, the stop
		// token.
		RendererRendParams rp = rendOpts;
		rp.m_preview = preview;
		
		m_Renderer.setParams(rp);
		if(stop != null){
			m_Renderer.setStoppable(stop);
		}
		
		m_Renderer.update();
		return m_Renderer.getRenderedImage();
	}

	
	/*
	 * create lowpass image and use the average of the raw and the lowpass image
	 */
	private short[] getNoiseReductionImage(short[] sliceBuffer, short[] sharpenBuffer, int width, int height) {

		// When noise reduction is off, the slice is returned unchanged and the sharpen buffer
		// keeps its raw copy.
		if(m_SliceController.getPanoramicNoiseReduction()){
			int thresh = 40;
			int steps = 3;
			int radius = 1;
			TextureImageTools.noiseFilterShort(sliceBuffer, sharpenBuffer, width, height, thresh, steps, radius);
			// average 
			for(int i=0; i < sliceBuffer.length;i++){
				// Masking with 0xFFFF reads both samples as unsigned, so the mean of 1000 and 1200
				// is 1100 and the sum cannot turn negative.
				int v1 = 0xFFFF & sharpenBuffer[i];
				int v2 = 0xFFFF & sliceBuffer[i];
				sliceBuffer[i] = (short)((v1 +v2)/2); 
			}
		}
		return sliceBuffer;
	}
	
	
	private BufferedImage createBufferedImage16(short[] sliceBuffer, int width, int height) {
	
		short[] reverselut = null;  
		 // With auto levels on, the shared lookup table must be rebuilt from this slice before the
		 // loop below reads it; its return value is not needed here.
		 if(m_SliceController.getPanoramicAutoLevels()){
				reverselut = RendererPanelRT.createReverseLUT(m_ImageController.getGammaValue(), m_ImageController.getWindowValue(), 
					m_ImageController.getLevelValue());
				createAutoLevelsLookup(sliceBuffer);
		 }
		 
		 // A 12-bit grayscale image, which matches the 4095 cap applied to plain slices.
		 BufferedImage image = ImageTools.createGrayscaleImage(width, height, 12);
	     short[] btsS = ImageTools.getArray16(image);
	     int n=btsS.length;
	     while (--n >= 0) {
	    	 	 if(m_SliceController.getPanoramicAutoLevels()){
		    		 btsS[n] = reverselut[m_LookupTable[sliceBuffer[n]]];
	    		 }else{
	    			 btsS[n] =  sliceBuffer[n];
	    		 }	
	     } 
	     System.out.format("createBufferedImage16() image %dx%d\n",image.getWidth(),image.getHeight());
	     return image;
	}	

	
	
	public BufferedImage createBufferedImage24(short[] sliceBuffer, int width, int height) {
		
		RxLogWriter.LOG.debug("PP:createBufferedImage24");
		int[] r = null;
		// With auto levels the colour table comes from this slice's histogram; otherwise it is the
		// image controller's table.
		if(m_SliceController.getPanoramicAutoLevels()){
			r = createAutoLevelsLookup(sliceBuffer);
		 }
		else
			r = m_ImageController.getRGBLookupTable();

		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		int[] bts = ImageTools.getArray24(image);  
		int val = 0;
		for (int i = 0; i < sliceBuffer.length && i < bts.length; i++) {
			val = sliceBuffer[i];
			
            val = sliceBuffer[i] & 0xFFFF;  
            if (val < 0) {
            		System.out.format("createBufferedImage24() skipped: ",val); 
            		val = 0;
            } 

			
			// Samples at or beyond the table's last index are drawn with its last colour, so
			// out-of-range values cannot index past the table.
			if(val >= r.length-1){     
				System.out.format("createBufferedImage24() skipped: ",val); 
				val = r.length - 1;
			}            
			bts[i] = r[val];
		}
		
		System.out.format("createBufferedImage24() image %dx%d\n",image.getWidth(),image.getHeight());
		return image;
	}

	
	/*
	 * computes min, max and gamma from the histogram of the slice
	 * and returns the resulting RGB lookup table
	 */
	private int[] createAutoLevelsLookup(short[] sliceBuffer) {
		int i;
        double gamma = 0.9;
		int[] counts = new int[4096];
		int p;
		int c;
		int tc = 0;
		int min = 1;
		int max = 3000;
		// Builds a histogram over samples up to 3000; the 0xffff mask turns negative shorts into
		// large values that fall outside it, and tc counts only the samples that were kept.
		for (i = 0; i < sliceBuffer.length; i++) {
			p = ((int) sliceBuffer[i]) & 0xffff;      
			if(p <= max) {
				tc++;
				counts[p]++;	
			}
		}
		c=0;
		// Clips the brightest 0.1 percent of non-zero samples: with one million of them, highcut
		// is 1000 and the scan walks down from 3000 until 1000 samples have been summed. If it
		// never gets there, max ends at 100.
		int highcut = (tc-counts[0]) / 1000;
		max = 3000;
		for (i = max; i > 100; i--) {
			c += counts[i];
			if(c >= highcut) {
				break;
			}
		}
		max = i;
		RxLogWriter.LOG.debug("MAX:"+max);
		c=0;
		// Clips the darkest 1 percent the same way, scanning up from 1; with one million non-zero
		// samples the scan stops once 10000 have been summed.
		int lowcut = (tc- counts[0]) / 100;
		min = 1;
		for (i = min; i < 3500; i++) {
			c += counts[i];
			if(c >= lowcut) {
				break;
			}
		}
		min = i;
		RxLogWriter.LOG.debug("MIN:"+min);
         double hw = max - min;
         // Gamma is the used range over 3000, clamped to 0.8 to 1.0: min 200 and max 2600 give
         // 0.8, and min 100 and max 3000 give about 0.967.
         hw /= 3000.0;
         if(hw > 1.0){
                 hw = 1.0;
         }
         if(hw < 0.8){
                 hw = 0.8;
         }
         gamma = hw;

         RxLogWriter.LOG.debug("GAMMA:"+gamma);
 		if(m_LookupTable == null){
			m_LookupTable = new short[0x8000];
		}
		if(m_RGBLookupTable == null){
			m_RGBLookupTable = new int[0x8000];
		}
		VoxelCube.calcLut16(m_LookupTable,4095,true,min,max,gamma);
		//create RGB Table
		for(i=0; i < 4096; i++){

			// Scales each table entry down by 16 to an 8-bit grey level, so an entry of 4095
			// becomes 255.
			int comp = (m_LookupTable[i]/16) & 0xff;
			Color color = new Color(comp,comp,comp);
			m_RGBLookupTable[i] = color.getRGB();	
		}
		
		int white  =  Color.WHITE.getRGB()	;  
		// and set rest to white
		for(i=0x1000; i < 0x8000 && i < m_RGBLookupTable.length; i++){
			m_RGBLookupTable[i] = white;		
		}
		
		
		return m_RGBLookupTable;
		
	}

	
	/**
	 * The existing array is reused when its length already matches, which avoids a new allocation
	 * for every slice of the same size.
	 */
	public static short[] reallocArray(short[] buffer, int size){
		if (buffer == null || buffer.length != size) {
			buffer = new short[size];
		}
		return buffer;
	}
	
	private static short[][] reallocArray(short[][] buffer, int rows, int cols){
		// Only the first row's length is checked against cols, which is enough because every
		// reallocation creates uniform rows.
		if (buffer == null || buffer.length != rows || buffer[0].length != cols) {
			buffer = new short[rows][cols];
		}
		return buffer;
	}
	
	public static short[] clearArray(short[] buffer, int size){
		buffer = reallocArray(buffer, size);
		// The array is zero-filled whether it was reused or newly made, so callers always start
		// from an empty buffer.
		Arrays.fill(buffer, 0, buffer.length, (short) 0);
		return buffer;		
	} 
	
	public static short[][] clearArray(short[][] buffer, int row, int cols){
		buffer = reallocArray(buffer, row, cols);
		for(int i = 0; i < buffer.length; i++){
			Arrays.fill(buffer[i], 0, buffer[i].length, (short) 0);	
		}
		return buffer;
	} 
	

	/**
	 * Releases the local buffers and, if present, empties the whole shared cache, so every
	 * following request recomputes its slice.
	 */
	public void clearSliceBuffers() {
		clearSliceBuffer(VolumeSliceData.VolumeSliceDataType.SLICE);
		clearSliceBuffer(VolumeSliceData.VolumeSliceDataType.AUTOFOCUS);
		clearSliceBuffer(VolumeSliceData.VolumeSliceDataType.RENDERED);
		if (m_sliceCache != null) {
			m_sliceCache.clearSliceCache();
		}
	}
	
	public short[] getSliceBuffer() {
		return m_SliceBuffer;
	}

	
	////////// INNER SLICER THREAD CLASS
	// ref Atomic Sequence Generator
    private static AtomicInteger SlicerThreadCounter = new AtomicInteger(0);
    final class SlicerThread 
    {
        /**
         * Idle timeout of 60 seconds: a worker left waiting on the queue this long is stopped and
         * interrupted.
         */
        private static final int SLICER_SHUTDOWNTIME = 60*1000;
        BlockingQueue<VolumeSlicerParams> m_Queue;
        private SimpleStoppable m_Stop;
        private Thread m_Thread;
        /**
         * Numbers come from the static counter, so each worker created in the process gets a
         * distinct number for its log prefix.
         */
        private int m_ThreadNumber = SlicerThreadCounter.getAndIncrement();
		private String m_Id = new String("SlicerThread ("+ m_ThreadNumber+ ") ");
		public static final int PENDING = 0;
		public static final int STARTED = 1;
		public static final int DONE = 2;
		private int m_State = PENDING;
		private Timer m_ShutdownTimer;
		
		
		public void setState(int state){
			this.m_State = state;
		}
		private SlicerThread(){			
		}
		
		/**
		 * Blocks until a request arrives, with the state PENDING meanwhile so that the shutdown
		 * timer can tell that the worker is idle. The stop token is restarted for each new
		 * request, so a stop aimed at an earlier job does not cancel it; an interrupt makes this
		 * return null.
		 */
		private final synchronized VolumeSlicerParams getNext() {		
			VolumeSlicerParams data = null;
			setState(PENDING);
			try {
				data = m_Queue.take();
				m_Stop.restart();
			} catch (InterruptedException e) {
				// interrupted while waiting
			}
			return data;
		}
		
		public Thread createThread() {
			Thread thread = new Thread() {
				public void run() {					
					try {

						// Holds the permit for the worker's whole life; the outer finally marks
						// the worker DONE, which lets regenerateAsync replace it on its next call.
						m_RegenBusy.acquire();
						while ( (SlicerThread.this.getState() != SlicerThread.DONE) ) {
							try {
								VolumeSlicerParams params = null;
								while (( params = getNext()) != null) {
									setState(SlicerThread.STARTED);
									// Each new request re-arms the idle timer, so the 60 seconds
									// count from the last dequeued job.
									m_ShutdownTimer.restart();
									if(isInterrupted()){
										break;
									}
									// The job shares the worker's stop token, which lets stopStask
									// cancel a slice that is already running.
									params.m_Stop = m_Stop;
									doSlice(params);
									params.clear();
									params = null;
								}							
							} catch (Exception e) {
								RxLogWriter.LOG.debug(m_Id + "  EXCEPTION: " + e);
								RxLogWriter.LOG.catching(e);
							} finally {
								RxLogWriter.LOG.debug(m_Id + "  FINALLY RELEASE m_RegenBusy" );
								// A null from getNext, or an exception, ends up here; DONE ends
								// the outer loop as well, so the worker then releases the permit
								// and its thread ends.
								setState(SlicerThread.DONE);
								m_ShutdownTimer.stop();
								m_ShutdownTimer=null;
							}						
						}
					} catch (Exception e) { 	
					}finally{
						setState(SlicerThread.DONE);
					}
					m_RegenBusy.release();
				}
			};
			thread.setName("PanoramicPanelSlicer-" + m_Id);
			return thread;
		}

		
		public synchronized void startThread() {
			// The timer must exist before the thread starts because the run loop restarts it. It
			// fires once per arming: an idle worker is stopped and interrupted, a busy one is
			// re-armed, and a finished one just stops the timer.
			m_ShutdownTimer = new Timer(SLICER_SHUTDOWNTIME, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if(getState() == 0){//PENDING ... still sleeping
						if(m_Stop != null){
							m_Stop.stop();
						}
						try {
							if(m_Thread != null){
								m_Thread.interrupt();
							}
						} catch (Exception e1) {
								
						}
					}else if(getState() == 1){// STARTED
						m_ShutdownTimer.restart();
					}else{// Already done //DONE
						m_ShutdownTimer.stop();						
					}
				}
			});
			m_ShutdownTimer.setRepeats(false);	
			m_ShutdownTimer.start();
			// The stop token is also created before the thread starts, since getNext restarts it
			// as soon as the first request is taken.
			m_Stop = SimpleStoppable.create();
			m_Thread = createThread();
			m_Thread.start();
		}
		
		public void stopStask(){
			// Only signals the running job through the shared token; the thread and its queue stay
			// alive.
			if(m_Stop != null){
				m_Stop.stop();
			}
		}
		
		public void setId(String id){
			// The log prefix here includes the panel id given by the outer instance.
			m_Id = "["+id+"]  SlicerThread (" + m_ThreadNumber+ ") ";
		}

		public int getState() {
			return m_State;
		}
		
		public synchronized void setQueue(BlockingQueue<VolumeSlicerParams> queue){
			m_Queue = queue;
		}
		public void clear() {
			// Interrupts a worker that may be blocked in take(), then drops its thread, queue and
			// timer references so that this object can no longer be started or fed.
			try {
				if(m_Thread != null){
					m_Thread.interrupt();
				}
			} catch (Exception e) {
	
			}
			m_Thread = null;
			m_Queue = null;
			if(m_ShutdownTimer != null){
				m_ShutdownTimer.stop();
				m_ShutdownTimer=null;
			}
		}

		public void interrupt() {
			try {
				if(m_Thread != null){
					m_Thread.interrupt();
				}
			} catch (Exception e) {
				
			}
			m_Thread = null;
			m_Queue = null;
			if(m_ShutdownTimer != null){
				m_ShutdownTimer.stop();
				m_ShutdownTimer=null;
			}
		}
    }
    
	public void doSlice(VolumeSlicerParams params){
		doSlice(params,true);
	}
	
	
    /* This method is called in SlicerThread  
     */
	public BufferedImage doSlice(VolumeSlicerParams params,  boolean notifyObserver){
		
		BufferedImage image = null;
		VolumeSliceData sliceData = null;		
		// generate Slice	
		
		switch (params.m_ImageOpts.getSliceMode()) {
		case SLICE_NORMAL:
			if(params.m_ImageOpts.getRenderMode() == RenderMode.REND_NOREND){
				sliceData = getSliceAsData(params);
			}else{
				sliceData = getSliceAsDataRendered(params);
			}
			break;
		case SLICE_AUTOFOCUS:
			if(params.m_ImageOpts.getRenderMode() == RenderMode.REND_NOREND){
				sliceData = getSliceAsDataAutofocus(params);
			}else{
				sliceData = getSliceAsDataRenderedAutofocus(params);
			}
			break;
		default:
			throw new RuntimeException(" Unsupported SliceMode: "
					+ params.m_ImageOpts.getSliceMode());
		}
		

		
		// set image 
		RenderMode rendMode = params.m_ImageOpts.getRenderMode();
		// Plain slices go through the grayscale path; every other render mode goes through the
		// renderer with the request's stop token.
		switch (rendMode) {
		case REND_NOREND:
			image = getSliceAsImage(sliceData, params.m_ImageOpts);
			break;
		default:
			image = getSliceAsImageRend(sliceData, params.m_ImageOpts, params.m_RendOpts, params.m_Stop);
		}
		
		
		if(image != null){
			// Cancelled jobs return their image but never publish it. A 16-bit result is first
			// turned into an RGB image, and the size sent along comes from the slicer options
			// rather than from the image itself.
			if(params.m_Stop.isRun()){
				if(image.getData().getDataBuffer().getDataType() == DataBuffer.TYPE_USHORT){ 
					BufferedImage imageRGB = createBufferedImage24(ImageTools.getArray16(image), image.getWidth(), image.getHeight());
					this.m_Observer.setLastImage(imageRGB,params.m_slicerOpts.m_Width,  params.m_slicerOpts.m_Height);
				}else{ 
					this.m_Observer.setLastImage(image,params.m_slicerOpts.m_Width,  params.m_slicerOpts.m_Height);
				}
			}
		}
		return image;
	}
	
	public void regenerateSync(VolumeSlicerParams params){
		// Runs the whole slice-and-publish path on the caller's thread, without the queue or the
		// worker.
		doSlice(params);
	}

	public void regenerateAsync(VolumeSlicerParams params) {
		RxLogWriter.LOG.debug("regenerateAsync params: "+params);
		synchronized(this){
			// A live worker is asked to drop its current job; a missing or finished one is
			// discarded and a fresh worker is started on the shared queue.
			if (! (m_SlicerThread == null || (m_SlicerThread != null && m_SlicerThread.getState() == SlicerThread.DONE)) ) {
				m_Queue.clear();
				m_SlicerThread.stopStask();
			}else {
				if(m_SlicerThread != null){
					m_SlicerThread.clear();
					m_SlicerThread = null;
				}
				
				m_SlicerThread = new SlicerThread();
				m_SlicerThread.setQueue(m_Queue);
				m_SlicerThread.setId(m_Id);
				m_SlicerThread.startThread();
				m_Queue.clear();
			}
		}
		try{
			// Stops the running job again and leaves only this request in the queue: after three
			// quick calls, at most the latest request is still waiting.
			m_SlicerThread.stopStask();
			synchronized (m_Queue) {
				m_Queue.clear();
				m_Queue.offer(params);
				RxLogWriter.LOG.debug("GenerateAsync queue: "+ " m_Queue size: " + m_Queue.size());
			}			
		}catch(Exception e){
			
		}
	}
	

	public void setSliceCache(SliceCache cache) {
		// The cache may be shared; it is used for all later lookups and stores, and a null here
		// turns caching off.
		this.m_sliceCache = cache;
	}


}
