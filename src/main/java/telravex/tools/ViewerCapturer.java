/*
 * Captures a CBVT volume for an external viewer request and saves it as DICOM, with captureCBVT
 * picking the path by the settings' source number. Source 1 always writes a three-line text report
 * to the file named by parameter 30: Result, ErrorMsg and File. Before that report, it either
 * copies a demo image (simulation) or captures, clamps the volume to 12 bits and saves it. Source
 * 0 only captures when parameter 13 starts with "acq", and only logs its errors. captureImage gets
 * images from a capture dialog or from the 2D service's Viso capture, and drops images of type 8.
 * It stitches several images through the 3D service and stamps date, time and the caller's
 * attributes. saveImage writes the DICOM output plus a JPEG preview of the middle frame.
 */
package telravex.tools;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import norrevia.NorreVia;

import torrotor.capture.CBCTCaptureDlg;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;

import valroro.service.DcmImage;
import valroro.types.CWorklistEntry;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class ViewerCapturer
{
	/**
	 * Used only for stitching; when null, a multi-image capture falls back to its last image.
	 */
	private I3DImagingServices m_service3d;
	/**
	 * Used only by captureWithViso.
	 */
	private IImagingServices m_service2d;

	
	public ViewerCapturer(I3DImagingServices service3d, IImagingServices service2d)
	{
		m_service3d = service3d;
		m_service2d = service2d;
	}
	
	/**
	 * Null settings, or a source other than 0 or 1, do nothing.
	 */
	public void captureCBVT(ViewerCaptureSettings settings)
	{
		if (settings != null)
		{
			if (settings.getSource() == 1) // Dolphin
			{
				captureForDolphin(settings);
			}
			else if (settings.getSource() == 0) // Eaglesoft
			{
				captureForEaglesoft(settings);
			}
		}
	}
	
	private void captureForDolphin(ViewerCaptureSettings settings)
	{
		String errorMsg = null;

		String imageName = null;
		BufferedWriter bw = null;
		
		try
		{
			// The report file is opened, and truncated, before any capture, so that the finally
			// block can report both success and failure.
			String textfileName = settings.getParam(30);
			File file = new File(textfileName);
			bw = new BufferedWriter(new FileWriter(file));
			
			boolean isSimulation = settings.isSimulation();
			
			if(isSimulation)
			{
				// Simulation copies the demo image to <user.dir>/captured_vol0.dcm; the File line
				// gets that path only when the copy succeeded.
				String targetFilepath = getDefaultFilepath();

				errorMsg = simulateDolphin(settings,targetFilepath);
				
				if(errorMsg == null)
				{
					imageName = targetFilepath;
				}
			}

			else
			{
	
				
				CImage cimage = captureImage(settings);
				
				if (cimage == null)
				{
					errorMsg = "Error while capturing CBVT-image";
				}
				else
				{
					String format = settings.getParam(32);
					boolean enhancedCT = false;
					
					// A parameter 32 starting with "multi" (case-insensitive) selects one enhanced
					// multi-frame file; anything else, including null, gives per-slice files in a
					// directory.
					if(format!= null && format.toLowerCase().startsWith("multi"))
					{
						enhancedCT = true;
					}
					String filepath = getDefaultFilepath();
					CPatient cpatient = settings.getCPatient();

					
					try 
					{
						if(!enhancedCT)
						{
							// Drops the last five characters, e.g. /work/captured_vol0.dcm becomes
							// /work/captured_vol, which is then used as the output directory.
							filepath = filepath.substring(0,filepath.length()-5);// remove index and .dcm
							
							File checkdir = new File(filepath);
							
							// Emptying an existing directory keeps files from an earlier capture
							// out of this one.
							if(checkdir.exists())//delete all files within target dir
							{
								File [] dfiles = checkdir.listFiles();
								
								for(File dfile : dfiles)
								{
									dfile.delete();
								}
							}
							if(!checkdir.exists())
							{
								checkdir.mkdir();
							}
							// The save receives the prefix /work/captured_vol/vol_ in this mode,
							// and the report names the first file it returns.
							filepath+= (FileTools.getFileSeparator()+"vol_");// -> +index

							RxLogWriter.LOG.debug("RxViewer:captureForDolphin:setting output name:"+filepath);
						}
						
						
						
						RxLogWriter.LOG.debug("RxViewer:captureForDolphin:12-bit check on");

						RawImage ri  = cimage.getRawImage();
						if(ri != null)
						{
							short[][] data = ri.getData16();
							if(data != null)
							{
								// Masking with 0xffff reads each sample as unsigned, so stored
								// values such as 0xFFFF (65535) clamp to 4095. The clamp changes
								// the captured raw data in place before saving.
								for(int i = data.length-1; i >=0;i--)
								{
									for(int j = data[i].length-1;j>=0;j--)
									{
										int d = data[i][j]&0xffff;
										if(d> 4095)//12-bit max
										{
											data[i][j] = 4095;
										}
									}
								}
							}
						}
						
						
						LinkedList<String> names = saveImage(cimage, cpatient, filepath,enhancedCT);
						
						if(!enhancedCT)
						{

							imageName = names.getFirst();
							
						}
						else
						{
							imageName = filepath;
						}
						
						RxLogWriter.LOG.debug("RxViewer:captureForDolphin:setting output name:"+imageName);
					} 
					catch(Throwable ex)
					{
						RxLogWriter.LOG.info(getClass().getCanonicalName()+ "::captureForDolphin: caught Exception: "+ex.getMessage());
						ex.printStackTrace();
						RxLogWriter.LOG.catching(ex);
						// Any Throwable from the clamp or save ends up here; capture and file-open
						// failures reach the outer catch instead.
						errorMsg = "Error while saving image to path: "+filepath;
					}
				}
			}
		} 
		catch (Exception e) 
		{
			errorMsg = "Error while opening outputfile or capturing CBVT-image";
			RxLogWriter.LOG.error("RxViewer: captureForDolphin: ", e);
			RxLogWriter.LOG.catching(e);
			RxLogWriter.writeAllStackTraces();
		}
		finally
		{
			//write output textfile

			writeDolphinOutpufile(bw, errorMsg, imageName);

			if (bw != null)
			{
				try 
				{
					bw.close();
				} 
				catch (Exception e)
				{
					RxLogWriter.LOG.error("RxViewer: captureForDolphin: closeFile: ", e);
				}
			}
		}
	}
	
	/**
	 * Returns null on success, otherwise the message that becomes ErrorMsg; parameter 2 holds the
	 * demo path.
	 */
	private String simulateDolphin(ViewerCaptureSettings settings,String targetFilepath)
	{
		String errorMsg = null;
		
		String demoPath = settings.getParam(2);
		if(demoPath != null)
		{
			File in = new File(demoPath);
			if(in.exists())
			{
				
				File out = new File(targetFilepath);
				
				
				try 
				{
					
					
					FileTools.copyFile(in, out);
					
				}
				catch (Exception ex1) 
				{
					errorMsg = "Could not copy demo-image: "+ex1.getMessage();
				}
			}
			else
			{
				errorMsg = "Demo-image not found";
			}
		}
		else
		{
			errorMsg = "Demo-image not found";
		}
		
		return errorMsg;
	}
	
	
	private String getDefaultFilepath()
	{
		return getDefaultFilepath(0);
	}
	/**
	 * For example, index 0 gives <user.dir><separator>captured_vol0.dcm; in this class only the
	 * no-argument overload calls it, always with 0.
	 */
	private String getDefaultFilepath(int volumeIndex)
	{
		String curDir = System.getProperty("user.dir");

		String filename = "captured_vol"+Integer.toString(volumeIndex)+".dcm";
		
		return curDir+FileTools.getFileSeparator()+filename;
	}

	
	private void captureForEaglesoft(ViewerCaptureSettings settings)
	{	
		// Without the "acq" prefix (case-insensitive), or with a null mode, nothing is captured.
		String mode = settings.getParam(13);

		if (mode != null && mode.toLowerCase().startsWith("acq"))
		{

			try
			{
				CImage cimage = captureImage(settings);
				
				if (cimage != null)
				{
					// Parameter 11 names the target file; this path always saves one enhanced
					// file.
					String filepath = settings.getParam(11);
					
					if (filepath == null)
					{
						filepath = getDefaultFilepath();
					}
					
					CPatient cpatient = settings.getCPatient();
					
					try 
					{
						saveImage(cimage, cpatient, filepath, true /*enhancedCT*/);
					}
					catch (Throwable ex) 
					{
						RxLogWriter.LOG.error("RxViewer: captureForEaglesoft: saveImage: ", ex);
					}
				}
			} 
			catch (Exception ex) 
			{
				RxLogWriter.LOG.error("RxViewer: captureForEaglesoft: ", ex);
				RxLogWriter.LOG.catching(ex);
				RxLogWriter.writeAllStackTraces();
				RxLogWriter.LOG.catching(ex);
			}
		}
	}
	
	/**
	 * Stitches only when there is more than one image and a 3D service; the stitched result is
	 * discarded.
	 */
	public void debugStitching(LinkedList<CImage> images)
	{
		if (images.size() > 1 && m_service3d != null)
		{
			m_service3d.stitchForViewer(images);
		}
	}
	
	private CImage captureImage(ViewerCaptureSettings settings) throws Exception
	{
		// The property chooses Viso capture through the 2D service; otherwise the reconstruction
		// dialog is used.
		boolean isViso = RxProperties.getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE);

		LinkedList<CImage> images;
		
		if (!isViso)
		{
			images = captureWithPromax(settings);
		}
		else
		{
			images = captureWithViso();
		}
				
		if (images != null && !images.isEmpty())
		{
			CImage retImage = null;
			
			Iterator<CImage> imageIt = images.iterator();
			boolean bMsgShown = false;
			
			// Images of type 8 are removed, with at most one warning dialog per call however many
			// are dropped.
			while (imageIt.hasNext()) 
			{
				CImage cimage = imageIt.next();
				
				if (cimage.getImageType() == 8) // ProFace
				{
					imageIt.remove();
					
					String msg = "ProFace Capturing is not supported by viewer";
					RxLogWriter.LOG.info(msg);
					
					if (!bMsgShown)
					{
						JOptionPane.showMessageDialog(null, msg, RxText.L_WARNING, JOptionPane.WARNING_MESSAGE);
						bMsgShown = true;
					}
				}
			}
			
			// With two or more remaining images and a 3D service, the images are renumbered and
			// stitched, and a failed stitch gives null. Otherwise the last image is used. If every
			// image was removed, the list is empty and getLast throws NoSuchElementException,
			// which propagates to the caller's catch.
			if (images.size() > 1 && m_service3d != null) // stitching
			{
				RxLogWriter.LOG.debug("Starting stitching.. ");
				
				prepareImagesForStitching(images);
				
				retImage = m_service3d.stitchForViewer(images);
				boolean success = retImage != null;
				
				RxLogWriter.LOG.debug("Stitch complete, success = " + success);
			}
			else
			{
				retImage = images.getLast();
			}
			
			if (retImage != null)
			{
				ImageInfo info = retImage.getImageInfo();
				info.setImageDate(RxTimeTools.getDateInt());
				info.setImageTime(RxTimeTools.getTimeInt());
				
				LinkedList<ImageAttrib> attribs = settings.getImageAttributes();
				
				if (attribs != null)
				{
					// A non-null string value wins, then a non-zero int, then a non-zero double.
					// An attribute whose values are all null or zero is skipped, so zero can never
					// be set this way.
					for (ImageAttrib attrib : attribs) 
					{
						if (attrib.getStringValue() != null)
						{
							retImage.replaceAttribute(attrib.getAttribType(), attrib.getStringValue());
						}
						else if (attrib.getIntValue() != 0)
						{
							retImage.replaceAttribute(attrib.getAttribType(), attrib.getIntValue());
						} 
						else if (attrib.getDoubleValue() != 0)
						{
							retImage.replaceAttribute(attrib.getAttribType(), attrib.getDoubleValue());
						}
					}
				}
			}
			
			System.runFinalization();
			return retImage;
		}
		
		return null;
	}
	
	private LinkedList<CImage> captureWithViso() throws Exception
	{
		// Any List is accepted: a LinkedList is returned as is and any other list is copied.
		List<CImage> capturedImages = m_service2d.onCaptureViso();
		
		if (capturedImages == null)
		{
			return null;
		}
		
		if (capturedImages instanceof LinkedList<?>)
		{
			return (LinkedList<CImage>)capturedImages;
		}
		
		return new LinkedList<CImage>(capturedImages);
	}
	
	private LinkedList<CImage> captureWithPromax(ViewerCaptureSettings settings)
	{
		String recoHost = settings.getParam(0);
		String strRecoPort = settings.getParam(1);
		
		// Port 5000 is used when parameter 1 is missing or not numeric, since parseInt(null) also
		// throws NumberFormatException.
		int recoPort = 5000;

		try
		{
			recoPort = Integer.parseInt(strRecoPort);
		} 
		catch (NumberFormatException ex)
		{
			// ignore exception and use default port
		}

		IImagingProxy imagingProxy = null;
		int clientWsID = 0;
		CUser cuser = null;
		
		NorreVia api = new NorreVia(null);
		CWorklistEntry wlEntry = null;
		boolean artefactElim = false;
		
		Component parent = null;
		
		CPatient cpatient = settings.getCPatient();
		// The dialog gets the host and port from parameters 0 and 1 and the patient, with no
		// proxy, user, worklist entry or calibration.
		CBCTCaptureDlg captureDlg = new CBCTCaptureDlg(null, parent, null/*ainfo*/, api, imagingProxy, 
						recoHost, recoPort, 
						cpatient,
						cuser, wlEntry, clientWsID, false /*isForced*/,	null /*pcode*/, 
						null /*calib*/, artefactElim, false /*bAutoRecons*/);

		String title = settings.getParam(10);
		
		if (title != null)
		{
			captureDlg.setTitle(title);
		}
		
		captureDlg.setLocationRelativeTo(null);
		captureDlg.setVisible(true);
		
		// Only an OK result yields images; cancelling makes captureImage return null.
		if (captureDlg.getReturnValue() == JOptionPane.OK_OPTION) 
		{
			return captureDlg.getSavedImages();
		}
		
		return null;
	}
	
	private LinkedList<String> saveImage(CImage cimage, CPatient cpatient, String filepath, boolean enhancedCT) throws Exception
	{
		CStudy cstudy = null;
		boolean useProcessedImage = false;
		String clientAeTitle = "ROMEXIS";
		
		boolean sendAnnotations = false;
		boolean sendLUT = false;
		String[] forcedSOPClasses = null;
		String[] forcedModalities = null;
		
		
		RawImage rawImage = cimage.getRawImage(); 
		
		// The returned names are what the source-1 path reports; enhanced output ignores them
		// there.
		LinkedList<String> names = DcmImage.saveImage(clientAeTitle, cpatient, new CDecodedImage(cimage), useProcessedImage, enhancedCT, 
								   cstudy, filepath, 
								   null /*overlaidata*/, sendAnnotations, sendLUT, 
								   forcedSOPClasses, forcedModalities, 0);

		int w = rawImage.getWidth();
		int h = rawImage.getHeight();
		BufferedImage image16 = new BufferedImage (w , h , BufferedImage.TYPE_USHORT_GRAY );
		short [] arr16 = ImageTools.getArray16(image16);
		// Copies the middle frame into the 16-bit image, e.g. frame 200 of 400, or frame 0 for a
		// single frame.
		rawImage.getFrame16(rawImage.getNumFrames()/2 , arr16);
		
		// Prepare
		ImageInfo imageInfo = new ImageInfo();
		CImage tmpCImage = new CImage(imageInfo , null);
		
		//Create image
		CDecodedImage cdimage = new CDecodedImage(tmpCImage);
		cdimage.setImage(image16);
		boolean readOnly = true;
		// The 16-bit frame is wrapped in a temporary decoded image only to get its 8-bit display
		// rendering for the JPEG.
		BufferedImage image8 = cdimage.getDisplayImage(true);
		// store as temp jpg
		String overviewName =filepath.substring(0,filepath.length()-4);
		overviewName+=".jpg"; // strip last 4 chars + add jpg
		// A failed preview write is only logged; the DICOM names are still returned.
		try
		{
			ImageIO.write(image8, "jpg", new File(overviewName));
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.catching(ex);
			RxLogWriter.LOG.catching(ex);
		}
		return names;
	}
	
	private void prepareImagesForStitching(LinkedList<CImage> images)
	{
		try
		{
			// IDs are assigned from 100000 upward in list order, e.g. three images get 100000,
			// 100001 and 100002.
			int startId = 100000;
			
			for (CImage cimage : images) 
			{
				ImageInfo info = cimage.getImageInfo();
				
				// ensure IDs are good
				info.setImageID(startId++);

				// add fake date and time
				if (info.getImageDate() == 0)
				{
					info.setImageDate(RxTimeTools.getDateInt());
				}
				
				if (info.getImageTime() == 0)
				{
					info.setImageTime(RxTimeTools.getTimeInt());
				}
			}
		} 
		catch (Exception ex) 
		{
			RxLogWriter.LOG.error("RxViewer: prepareImagesForStitching: ", ex);
		}
	}

	
	/**
	 * Writes CRLF-terminated lines; a null error message means Result TRUE with an empty ErrorMsg.
	 */
	private void writeDolphinOutpufile(BufferedWriter bw,String errorMsg,String filename)
	{
		try
		{
			String CRLF = "\r\n";
			String result = "";
			if (errorMsg == null)
			{
				result = "TRUE";
				errorMsg = "";
			}
			else
			{
				result = "FALSE";
			}
			
			bw.write("Result: " + result + CRLF);
			bw.write("ErrorMsg: " + errorMsg + CRLF);
			
			if(filename == null)
			{
				filename = "";
			}
			// A null filename becomes empty, and forward slashes become backslashes, e.g.
			// C:/data/a.dcm becomes C:\data\a.dcm.
			filename = filename.replace( "/" ,"\\");
			bw.write("File: " + filename +  CRLF);
			
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.error("RxViewer: writeDolphinOutpufile: ", ex);
		}
	}
}
