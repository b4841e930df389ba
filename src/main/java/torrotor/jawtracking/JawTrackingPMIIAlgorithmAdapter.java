/*
 * Adapts a native imaging wrapper's jaw motion capture to the jaw tracking algorithm interface.
 * The constructor builds one set of capture options, setMarkerPositions fills in the sphere
 * positions, and startCapture hands those options to the wrapper together with a per-frameset
 * callback. The callback decodes both camera images, draws reprojection error bars, maps the
 * capture status to a numeric code, parses the two 4x4 transformations and queues one result.
 * Consumers take results from the queue with getResultsBlocking, and stopCapture cancels the
 * running capture.
 */
package torrotor.jawtracking;

import com.taltalor.pmiiwrapper.CaptureOptions;
import com.taltalor.pmiiwrapper.EnabledFeature;
import com.taltalor.pmiiwrapper.PersonInfo;
import com.taltalor.pmiiwrapper.PmiiDevice;
import com.taltalor.pmiiwrapper.PmiiWrapper;
import com.taltalor.pmiiwrapper.exceptions.PmiiApiLoadingException;
import com.taltalor.pmiiwrapper.exceptions.PmiiCaptureException;
import com.taltalor.pmiiwrapper.image.PmiiJawMotionData;
import com.taltalor.pmiiwrapper.xml.options.Coordinate;
import com.taltalor.pmiiwrapper.xml.options.JawMotionTrackingPiece;
import com.taltalor.pmiiwrapper.xml.options.Sphere;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.vecmath.Point3d;

import ralradex.tools.RxLogWriter;

/**
 * Capture runs on whatever thread the wrapper uses for callbacks, so the result queue is the
 * hand-off point between that thread and the thread calling getResultsBlocking.
 */
public class JawTrackingPMIIAlgorithmAdapter implements IJawTrackingAlgorithm
{
	/**
	 * Stays null if the wrapper library fails to load; startCapture then returns false instead of
	 * starting.
	 */
	PmiiWrapper pmiiWrapper_;
	/**
	 * Built once in the constructor and reused for every capture, so marker positions set later
	 * are sent with the next startCapture call.
	 */
	CaptureOptions captureOptions_;
	CompletableFuture<Void> captureFuture_;
	/**
	 * Unbounded: the capture callback adds results and getResultsBlocking removes them; anything
	 * not consumed piles up until the next startCapture clears it.
	 */
	LinkedBlockingQueue<JawTrackingAlgorithmResult> resultQueue_ = new LinkedBlockingQueue<>();
	
	// Frame rate measurement
	private int m_fpsCounter;
	/**
	 * Start time in nanoseconds of the current 20-frame measuring window, set when the counter is
	 * zero.
	 */
	private long m_fpsTimer;

	public JawTrackingPMIIAlgorithmAdapter()
	{
		// Get an instance of the PMII Wrapper
		try
		{
			pmiiWrapper_ = PmiiWrapper.getInstance();
		}
		catch (PmiiApiLoadingException e)
		{
			RxLogWriter.LOG.catching(e);
		}
		
		if (pmiiWrapper_ == null)
		{
			RxLogWriter.LOG.error("PMII Wrappper is null! This indicates broken VISO imaging package installation");
		}

		// Capture Options
		captureOptions_ = new CaptureOptions();

		// Set the device: Always use VISO for Jaw Motion Tracking!
		captureOptions_.device = PmiiDevice.VISO;

		// We want to capture data for jaw motion tracking
		captureOptions_.enabledFeatures.add(EnabledFeature.FEATURE_JAW_MOTION);

		// Configure the tracking pieces
		// JawTrackingPieces contain spheres, which are indexed. We need to pass in sphere positions in order.
		captureOptions_.jawMotionTrackingPieceLower = new JawMotionTrackingPiece();
		captureOptions_.jawMotionTrackingPieceUpper = new JawMotionTrackingPiece();
		captureOptions_.jawMotionTrackingPieceLower.model = "basic_five_sphere_model";
		captureOptions_.jawMotionTrackingPieceUpper.model = "basic_five_sphere_model";

		// Patient details are fixed values required by the capture options, not taken from any
		// real record.
		captureOptions_.patientInfo = new PersonInfo();
		captureOptions_.patientInfo.databaseId = "databaseId";
		captureOptions_.patientInfo.familyName = "last";
		captureOptions_.patientInfo.firstName = "first";
		captureOptions_.patientInfo.dateOfBirth = new PersonInfo.PmiiDate();
		captureOptions_.patientInfo.dateOfBirth.day = 13;
		captureOptions_.patientInfo.dateOfBirth.month = 12;
		captureOptions_.patientInfo.dateOfBirth.year = 2013;

		m_fpsCounter = 0;
		m_fpsTimer = 0;
		RxLogWriter.LOG.info("Jaw Tracking PMII Algorithm Adapter: initialized");
	}
	

	@Override
	public boolean startCapture()
	{
		RxLogWriter.LOG.info("Jaw Tracking PMII Algorithm Adapter: startCapture");
		
		if (pmiiWrapper_ == null)
		{
			return false;
		}
		
		// Clear old results from the results queue
		resultQueue_.clear();
		
		// Run the capture, passing in a callback that is called for each received frameset
		captureFuture_ = pmiiWrapper_.captureForJawMotion(this::receiveJawMotionData, captureOptions_);
		
		return true;
	}

	
	private void receiveJawMotionData(PmiiJawMotionData jawMotionData)
	{
		// Log the frame rate measured over 20 frames
		if (m_fpsCounter == 0)
		{
			// The first frame of a window only records the start time, so 21 calls span 20 frame
			// intervals.
			m_fpsTimer = System.nanoTime();
		}
		m_fpsCounter++;
		if (m_fpsCounter == 21)
		{
			long stopTime = System.nanoTime();
			// Seconds per frame, averaged over 20 intervals; for example 2,000,000,000 ns over 20
			// frames gives 0.1 s, logged as 10 FPS.
			double elapsedTime = (stopTime - m_fpsTimer) / (1000000000.0 * 20.0);
			RxLogWriter.LOG.info("Jaw Tracking FPS: " + 1 / elapsedTime);
			m_fpsCounter = 0;
		}

		// Get the data for the latest frame
		byte[] lowerFrameData = jawMotionData.getFrame(jawMotionData.getFrameset().frameLower.itemIndex);
		byte[] upperFrameData = jawMotionData.getFrame(jawMotionData.getFrameset().frameUpper.itemIndex);	

		BufferedImage cam0;
		BufferedImage cam1;
		try
		{
			cam0 = ImageIO.read(new ByteArrayInputStream(upperFrameData));
			cam1 = ImageIO.read(new ByteArrayInputStream(lowerFrameData));

			// Add visual information how accurately tracker has tracked current frame, drawn as bars sized by the reprojection errors
			int upperErrorInPixels = (int) Math.max(0, Math.min(jawMotionData.getFrameset().trackingUpper.reprojectionError * (cam1.getWidth() - 4) / 2, cam1.getWidth() - 4));
			int lowerErrorInPixels = (int) Math.max(0, Math.min(jawMotionData.getFrameset().trackingLower.reprojectionError * (cam1.getWidth() - 4) / 2, cam1.getWidth() - 4));
			
			Graphics graphics = cam1.getGraphics();
			graphics.setColor(Color.RED);
			// Upper error bar at y=3 and lower at y=9, each 3 pixels high, starting 3 pixels from
			// the left edge.
			graphics.fillRect(3, 3, upperErrorInPixels, 3);
			graphics.fillRect(3, 9, lowerErrorInPixels, 3);


		}
		catch (IOException e)
		{
			RxLogWriter.LOG.info("Jaw Tracking PMII Algorithm Adapter error in receiveJawMotionData: " + e.toString());
			// A frame whose image cannot be decoded is dropped, and nothing is queued for it.
			return;
		}
		
		JawTrackingAlgorithmResult res = new JawTrackingAlgorithmResult();
		res.timeStamp = jawMotionData.getFrameset().timestampMs;
		res.cam0 = cam0;
		res.cam1 = cam1;
		
		// Map the capture status to the jaw tracking status code; unknown statuses are handled as initialization failures
		if (jawMotionData.getFrameset().getStatus() == null)
		{
			// A missing status is treated the same as success, so the transformations are still
			// parsed.
			res.status = 0;
		}
		else
		{
			switch (jawMotionData.getFrameset().getStatus())
			{
				case SUCCESS:
					res.status = 0;
					break;
				case ERROR_MARKERS_NOT_FOUND:
					res.status = 4;
					break;
				case ERROR_CALIBRATIONS_MISSING:
					res.status = 102;
					break;
				case ERROR_POSE_NOT_SOLVED:
					res.status = 7;
					break;
				case ERROR_INITIALIZATION_FAILED:
					res.status = 5;
					break;
				default:
					res.status = 5;
					break;
			}
		}
		
		// Transformations are only read for successful frames; on other statuses the result is
		// queued with images and status but no matrices.
		if (res.status == 0)
		{
			String upperTransformationStr = jawMotionData.getFrameset().trackingUpper.transformation4x4;
			String lowerTransformationStr = jawMotionData.getFrameset().trackingLower.transformation4x4;
			
			List<Double> transformationUpper = new ArrayList<Double>();
			List<Double> transformationLower = new ArrayList<Double>();
			if (upperTransformationStr != null && lowerTransformationStr != null)
			{
				String[] tokens = null;
				
				tokens = upperTransformationStr.split(",");
				// Fewer than 16 comma-separated values means the matrix is incomplete, and the
				// whole frame is dropped without queuing a result.
				if (tokens.length < 16)
				{
					return;
				}
				for (String s : tokens)
				{
					// Empty tokens, such as those between two adjacent commas, are skipped rather
					// than parsed.
					if (s.isEmpty() == false)
					{
						transformationUpper.add(Double.parseDouble(s));
					}
				}

				tokens = lowerTransformationStr.split(",");
				if (tokens.length < 16)
				{
					return;
				}
				for (String s : tokens)
				{
					if (s.isEmpty() == false)
					{
						transformationLower.add(Double.parseDouble(s));
					}
				}
				
				// Tracking has two reprojection error values, upper and lower; the result error is their sum
				res.error = jawMotionData.getFrameset().trackingUpper.reprojectionError + jawMotionData.getFrameset().trackingLower.reprojectionError;
			
				res.upperJawTransformation	= new double[16];
				res.lowerJawTransformation	= new double[16];

				// Only the first 16 parsed values of each matrix are copied, in the order they
				// appeared in the string.
				for (int i = 0; i < 16; i++)
				{
					res.upperJawTransformation[i] = transformationUpper.get(i);
					res.lowerJawTransformation[i] = transformationLower.get(i);
				}
			}
			else
			{
				// A successful status without both matrix strings is downgraded to the same code
				// used for an unsolved pose.
				res.status = 7;
			}
		}
		else
		{
			// Non success status encountered
			RxLogWriter.LOG.info("Non success status encountered during tracking: " + jawMotionData.getFrameset().getStatus().toString());
		}
		resultQueue_.add(res);
	}

	@Override
	public boolean setMarkerPositions(ArrayList<Point3d> upperJawSphereCenterPointsInMM, ArrayList<Point3d> lowerJawSphereCenterPointsInMM)
	{
		RxLogWriter.LOG.info("Jaw Tracking PMII Algorithm Adapter setMarkerPositions");	
		// Each call replaces both sphere lists, so calling it twice does not accumulate markers.
		captureOptions_.jawMotionTrackingPieceLower.spheres = new ArrayList<Sphere>() ;
		captureOptions_.jawMotionTrackingPieceUpper.spheres = new ArrayList<Sphere>();
		// Ids are numbered across both pieces; with five upper and five lower spheres, the upper
		// ones get "0" to "4" and the lower ones "5" to "9". Sphere order follows the list order
		// given.
		int id = 0;
		for (Point3d p : upperJawSphereCenterPointsInMM)
		{
			captureOptions_.jawMotionTrackingPieceUpper.spheres.add(new Sphere(""+id, new Coordinate(p.x, p.y, p.z)));
			id++;
		}
		for (Point3d p : lowerJawSphereCenterPointsInMM)
		{
			captureOptions_.jawMotionTrackingPieceLower.spheres.add(new Sphere(""+id, new Coordinate(p.x, p.y, p.z)));
			id++;
		}
		return true;
	}

	@Override
	public boolean stopCapture()
	{
		RxLogWriter.LOG.info("Jaw Tracking PMII Algorithm Adapter stopCapture called");	
		if (captureFuture_ != null)
		{
			// Cancelling the future alone does not stop the native capture, so the wrapper is told
			// to stop as well.
			captureFuture_.cancel(true);
		}

		try {
			pmiiWrapper_.stopCapture();
		}
		catch (PmiiCaptureException e)
		{
			RxLogWriter.LOG.info("Jaw Tracking PMII Algorithm Adapter, pmiiWrapper threw exception " + e.toString());
			return false;
		}
		return true;
	}

	@Override
	public JawTrackingAlgorithmResult getResultsBlocking()
	{
		try {
			// Block for a maximum of 250ms, and return null if we have timed out.
			JawTrackingAlgorithmResult res = resultQueue_.poll(250, TimeUnit.MILLISECONDS);
			return res;
		} catch (InterruptedException e)
		{
			// On interruption, returns null the same way as a timeout, and the thread's interrupt
			// status is not restored.
			return null;
		}
	}

	@Override
	public int setKalmanFilterParameters(double value1, double value2, double value3, double value4)
	{
		// Filter parameters are accepted and ignored; 0 is always returned.
		return 0;
	}

	@Override
	public boolean connectionClosed()
	{
		// Returns false before any capture has started; after that it is true once the capture
		// future has finished normally, with an exception or through cancellation.
		boolean retval = captureFuture_ != null && (captureFuture_.isDone() || captureFuture_.isCompletedExceptionally());
		if (retval)
		{
			RxLogWriter.LOG.info("Jaw Tracking PMII Algorithm Adapter, PMII Wrapper Capture is complete.");	
		}
		return retval;
	}
}
