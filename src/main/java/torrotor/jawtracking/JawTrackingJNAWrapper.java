/*
 * Drives the native jaw-tracking library through JNA, optionally feeding it frame pairs from a
 * NorreVia device. The constructor chooses the library name by operating system and rejects 32-bit
 * processes; startCapture creates the native instance and initialises the device.
 * getResultsBlocking then pushes camera images, fetches 4x4 upper and lower jaw transforms and
 * fills 240x376 preview images. stopCapture stops the device and destroys the instance. Integer
 * results use 0 for success, 5 when no instance exists and 1 when no frame pair arrived.
 */
package torrotor.jawtracking;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.ArrayList;

import javax.vecmath.Point3d;

import norrevia.NorreVia;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

public class JawTrackingJNAWrapper implements IJawTrackingAlgorithm
{
	public static interface JawTrackingJNALibrary extends Library 
	{
		/**
		 * Loaded when the interface is first used, with whatever name the static field holds then;
		 * a wrapper must be constructed before the first native call for the OS-specific name to
		 * apply.
		 */
		JawTrackingJNALibrary INSTANCE = Native.loadLibrary(platformSpecificLibraryName, JawTrackingJNALibrary.class);
		// device handling
		Pointer get_jaw_tracking_instance(String cameraCalibrationXML, int bytes_per_pixel, String algorithmCalibrationFilename, int[] status);
		Pointer get_jaw_tracking_instance2(String cameraCalibrationXML, int[] status);
		void set_marker_positions(Pointer jaw_tracking_instance, double[] up_markers, double[] low_markers);
		int get_transformations(Pointer jaw_tracking_instance, double[] up_trans, double[] low_trans);
		int get_transformations2(Pointer jaw_tracking_instance, double[] up_trans, double[] low_trans, byte[] cam0, byte[] cam1);
		void destroy_jaw_tracking_instance(Pointer pointer);
		int update_cameras(Pointer jaw_tracking_instance);
		void get_camera_preview_images(Pointer jaw_tracking_instance, byte[] cam0, byte[] cam1);
		void get_camera_preview_image_size(Pointer jaw_tracking_instance, int[] size);
		int set_kalman_filter_parameters(Pointer jaw_tracking_instance, double p00, double p01, double p10, double p11);
		void set_camera_images(Pointer jaw_tracking_instance, byte[] cam0, byte[] cam1);
	}
	
	public static String platformSpecificLibraryName = "JawTracking";  //+ ".dll" on windows
	private NorreVia m_norrevia = null;

	Pointer m_jawTrackingJNAInstance = null;
	private String cameraCalibrationXML_;
	
	public JawTrackingJNAWrapper(String cameraCalibrationXML, NorreVia norrevia) throws Exception
	{
		m_norrevia = norrevia;
		if (RxTools.isMacOS())
			platformSpecificLibraryName = "JawTracking";
		else if (RxTools.isWindowsOS())
			platformSpecificLibraryName = "JawTracking.dll";
		else // Linux only 64 bits
			platformSpecificLibraryName = "JT";
		
		RxLogWriter.LOG.error("platformSpecificLibraryName:  " + platformSpecificLibraryName);

		if (!RxTools.is64bitProcess())
			throw new Exception("Jaw tracking suppots only 64 bits process");
		
		cameraCalibrationXML_ = cameraCalibrationXML;
	}
	
	@Override
	public boolean connectionClosed()
	{
		return (m_jawTrackingJNAInstance == null);
	}

	@Override
	public boolean setMarkerPositions(ArrayList<Point3d> upperJawSphereCenterPointsInMM, ArrayList<Point3d> lowerJawSphereCenterPointsInMM)
	{
		if (m_jawTrackingJNAInstance == null)
			return false;
		// Exactly five markers per jaw are required; each is stored as x, y, z, hence 15 doubles.
		if (upperJawSphereCenterPointsInMM.size() != 5 || lowerJawSphereCenterPointsInMM.size() != 5)
			return false;
		double[] upperMarkers = new double[15];
		double[] lowerMarkers = new double[15];
		int i = 0;
		for (Point3d p : upperJawSphereCenterPointsInMM)
		{
			upperMarkers[i*3] = (float) p.x;
			upperMarkers[i*3+1] = (float) p.y;
			upperMarkers[i*3+2] = (float) p.z;
			i++;
		}
		i = 0;
		for (Point3d p : lowerJawSphereCenterPointsInMM)
		{
			lowerMarkers[i*3] = p.x;
			lowerMarkers[i*3+1] = p.y;
			lowerMarkers[i*3+2] = p.z;
			i++;
		}
		JawTrackingJNALibrary.INSTANCE.set_marker_positions(m_jawTrackingJNAInstance, upperMarkers, lowerMarkers);
		return true;
	}

	public boolean getCameraPreviewImageSize(int[] size)
	{
		// Fixed size, not queried from the native side; it matches the images allocated in
		// getResultsBlocking.
		size[0] = 240;
		size[1] = 376;
		return true;
	}

	@Override
	public boolean stopCapture()
	{
		if (m_norrevia != null)
		{
			m_norrevia.stopJawTracking();
			m_norrevia.disconnect();
		}
		JawTrackingJNALibrary.INSTANCE.destroy_jaw_tracking_instance(m_jawTrackingJNAInstance);
		m_jawTrackingJNAInstance = null;
		return true;
	}

	public int updateCameraImages()
	{
		// Without an instance or a device, nothing is sent and 5 is returned.
		if (m_jawTrackingJNAInstance == null || m_norrevia == null)
			return 5;

		byte[][] pair = m_norrevia.getJawTrackingPair();
		if (pair == null)
			return 1;

		// Index 0 of the pair goes to camera 0 and index 1 to camera 1.
		JawTrackingJNALibrary.INSTANCE.set_camera_images(m_jawTrackingJNAInstance, pair[0], pair[1]);
		return 0;
	}

	public boolean getCameraPreviewImages(BufferedImage cam0, BufferedImage cam1)
	{
		if (m_jawTrackingJNAInstance == null)
			return false;
		// Requires byte-backed rasters such as TYPE_BYTE_GRAY, large enough for the native copy.
		byte[] pixelsCam0 = ((DataBufferByte) cam0.getRaster().getDataBuffer()).getData();
		byte[] pixelsCam1 = ((DataBufferByte) cam1.getRaster().getDataBuffer()).getData();
		JawTrackingJNALibrary.INSTANCE.get_camera_preview_images(m_jawTrackingJNAInstance, pixelsCam0, pixelsCam1);
		return true;
	}

	public synchronized int getTransformations(double[] upperJawTransformation, double[] lowerJawTransformation)
	{
		if (m_jawTrackingJNAInstance == null)
			return 5;
		int retval = 0; 
		// Without a device the native side acquires frames itself; with one, up to three attempts
		// are made to obtain a pair.
		if (m_norrevia == null)
			retval = JawTrackingJNALibrary.INSTANCE.get_transformations(m_jawTrackingJNAInstance, upperJawTransformation, lowerJawTransformation);
		else
		{
			byte[][] pair = null;
			int timeout = 3;
			while( pair == null && timeout-- > 0)
				pair = m_norrevia.getJawTrackingPair();
			if (pair != null)
				retval = JawTrackingJNALibrary.INSTANCE.get_transformations2(m_jawTrackingJNAInstance, upperJawTransformation, lowerJawTransformation, pair[0], pair[1]);
			else
			{
					// No pair after three attempts shuts capture down, so later calls see no
					// instance and return 5.
					stopCapture();
					return 1;
			}
		}
		return retval;
	}
	
	@Override
	public int setKalmanFilterParameters(double p00, double p01, double p10, double p11)
	{
		RxLogWriter.LOG.error("JawTrackingJNAWrapper:setKalmanFilterParameters: p0: " + p00 + " p1: " + p01 + " p2: " + p10 + " p3: " + p11);

		if (m_jawTrackingJNAInstance == null)
			return 5;
	
		int retval = JawTrackingJNALibrary.INSTANCE.set_kalman_filter_parameters(m_jawTrackingJNAInstance, p00, p01, p10, p11);

		return retval;
	}

	@Override
	public boolean startCapture()
	{
		int[] status = new int[1];
		// A null pointer or a non-zero status makes startCapture fail and leaves the wrapper
		// unable to track.
		m_jawTrackingJNAInstance = JawTrackingJNALibrary.INSTANCE.get_jaw_tracking_instance2(cameraCalibrationXML_, status);
		
		if (m_jawTrackingJNAInstance == null || status[0] != 0)
			return false;

		int[] params = new int[1];
		params[0] = 120; 
        // Without a device initialisation is skipped and treated as success; a negative device
        // result fails.
        int retval = (m_norrevia != null) ? m_norrevia.initJawTracking(params) : 0;
        if (retval < 0)
        	return false;
        
        return true;
	}

	@Override
	public JawTrackingAlgorithmResult getResultsBlocking()
	{
		if (m_jawTrackingJNAInstance == null)
			return null;
		
		JawTrackingAlgorithmResult res = new JawTrackingAlgorithmResult();
		res.upperJawTransformation = new double[16];
		res.lowerJawTransformation = new double[16];
		// With a device this pushes one pair, and getTransformations then fetches another pair of
		// its own.
		if (updateCameraImages() != 0)
			return null;
		
		res.status = getTransformations(res.upperJawTransformation, res.lowerJawTransformation);
		
		// On a non-zero status the transforms are dropped but the preview images are still filled.
		if (res.status != 0)
		{
			res.upperJawTransformation = null;
			res.lowerJawTransformation = null;
		}
		
		res.cam0 = new BufferedImage(240, 376, BufferedImage.TYPE_BYTE_GRAY);
		res.cam1 = new BufferedImage(240, 376, BufferedImage.TYPE_BYTE_GRAY);
		getCameraPreviewImages(res.cam0, res.cam1);
		return res;
	}
}
