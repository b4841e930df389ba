package renvitec.module;
import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.archive.ArchiveRetriever;
import belsatec.archive.ArchiveTools;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageParamDlg;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.ui.MainImageFrame;
import renvitec.ui.StudyPreviewDlg;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import valroro.iserver.IDicomProxy;
import valroro.pmdicom.MppsSenderThread;
import valroro.service.DcmMppsScu;
import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import valroro.types.PerformedProcedureStep;
import valroro.types.Series;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.ImagingPlan;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

import pelvanex.TwainSource;

/**
 * Panel for the X-ray module. It serves imaging plan calls, image import, and double-click and
 * retrieval callbacks from the image overview. Plan calls go to m_ImagingProxy, MPPS messages go
 * through m_DicomProxy, and imported images are added to m_ImgContext.
 */
public class XRayModule extends RxPanel implements IRxImagingModule,IImagingServices,IImgOverviewListener,ICloudSteward,IntracamKeyEventHandler.Listener 
{
	/* proxy interface to insert, delete, retrieve images, imaging plans, etc
	 * directly from database */
	protected IImagingProxy					m_ImagingProxy;
	private IDicomProxy						m_DicomProxy;
	private Device							m_ClientWorkstation;

	protected IRxApplication	m_App;
	protected Frame				m_MainFrame;
	protected CPatient			m_CPatient;
	protected ImgLoader			m_ImgContext;
	protected CUser				m_CUser;
	public CWorklistEntry		m_WorklistEntry;
	protected ImgOverviewPanel2	m_OverviewPanel;
	protected MainImageFrame	m_ImageFrame;
	/**
	 * These three are volatile so threads other than the one running prepareImageDblClicked see
	 * the current progress. m_PrepareCount is 1-based: for a stack of 3 it reads 1, 2, 3 while
	 * preparing and ends at 4.
	 */
	private volatile boolean	m_PreparingImage;
	private volatile int		m_PrepareMax;
	private volatile int		m_PrepareCount;
	
	/**
	 * On any failure the error is logged, shown over parent, and null is returned, so callers must
	 * treat null as "not stored".
	 */
	@Override
	public CImagingPlan insertImagingPlan(Frame parent, CImagingPlan cplan)
	{
		try
		{
			cplan = m_ImagingProxy.insertCImagingPlan(cplan);
			return cplan;
		}
		catch (Throwable e)
		{
			RxLogWriter.LOG.catching(e);
			JOptionPane.showMessageDialog(parent, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
	
	@Override
	public CImagingPlan updateImagingPlan(Frame parent, CImagingPlan old_cplan, CImagingPlan new_cplan)
	{
		try
		{
			ImagingPlan plan = new_cplan.getPlan();
			// a plan without expiry date expires today
			if (plan.getExpiryDate() == 0)
			{
				plan.setExpiryDate(RxTimeTools.getDateInt());
			}
			new_cplan = m_ImagingProxy.updateCImagingPlan(old_cplan, new_cplan);
			return new_cplan;
		}
		catch (Throwable e)
		{
			RxLogWriter.LOG.catching(e);
			JOptionPane.showMessageDialog(parent, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
	
	/**
	 * Both plan states are queried (acceptedOnly is false). Returns null after showing the error.
	 */
	@Override
	public LinkedList<CImagingPlan> selectImagingPlans(Frame parent, ImagingPlan plan)
	{
		LinkedList<CImagingPlan> cplan = null;
		try
		{
			boolean acceptedOnly = false;
			cplan = m_ImagingProxy.selectCImagingPlans(plan, acceptedOnly);
			return cplan;
		}
		catch (Throwable e)
		{
			RxLogWriter.LOG.catching(e);
			JOptionPane.showMessageDialog(parent, ResImg.E_GET_IMAGING_PLANS + "\n" + e.getMessage(), RxText.T_ERR_DB,
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
	
	/**
	 * Returns null while no image context is loaded.
	 */
	@Override
	public ArrayList<CStudy> getStudies()
	{
		if (m_ImgContext == null)
		{
			return null;
		}
		return m_ImgContext.getCStudies();
	}
	
	@Override
	public void viewStudyForImagingPlan(Component parent, CImagingPlan cplan)
	{
		CStudy cstudy = getStudyForImagingPlan(cplan);
		if (cstudy != null)
		{
			StudyPreviewDlg studyPreviewDlg = new StudyPreviewDlg(m_MainFrame, parent, "Study Preview", cstudy);
			studyPreviewDlg.setVisible(true);
		}
		else
		{
			RxLogWriter.LOG.debug("No study found for the imaging plan");
		}
	}
	
	/**
	 * Same as the full overload with no TwainSource, so the orientation passed to the dialog is
	 * -2.
	 */
	public boolean importImage(String strStudyDescriptionInit, File fileToImport, boolean bdicomToImport,  
			boolean autostore, int defaultImagingType, String defaultAttNr, double defaultRes, boolean showdialog,
			boolean twain, boolean bDICOMLicensed, LinkedList<ImageParam> params)
	{
		return importImage(strStudyDescriptionInit,
				fileToImport,  
				bdicomToImport, 
				autostore, 
				defaultImagingType, 
				defaultAttNr, 
				defaultRes, 
				showdialog,
				twain,
				bDICOMLicensed,
				params,
				null);
	}
	
	/**
	 * Adds the imported image to the frame (doAddToFrame is true).
	 */
	public boolean importImage(String strStudyDescriptionInit, File fileToImport, boolean bdicomToImport,  
			boolean autostore, int defaultImagingType, String defaultAttNr, double defaultRes, boolean showdialog,
			boolean twain, boolean bDICOMLicensed, LinkedList<ImageParam> params, TwainSource ts)
	{
		return importImage(strStudyDescriptionInit,
				fileToImport,  
				bdicomToImport, 
				autostore, 
				defaultImagingType, 
				defaultAttNr, 
				defaultRes, 
				showdialog,
				twain,
				bDICOMLicensed,
				true,
				params,
				ts);
	}
	/**
	 * Defaults: not output as DICOM, compress mode 0, bStudyOpen false, and no capturedImages
	 * list.
	 */
	public boolean importImage(String strStudyDescriptionInit, File fileToImport, boolean bdicomToImport,  
			boolean autostore, int defaultImagingType, String defaultAttNr, double defaultRes, 
			boolean showdialog, boolean twain, boolean bDICOMLicensed, boolean doAddToFrame,
			LinkedList<ImageParam> params, TwainSource ts)
	{
		return importImage(
				strStudyDescriptionInit, 
				fileToImport, 
				bdicomToImport,
				autostore, 
				defaultImagingType, 
				defaultAttNr, 
				defaultRes, 
				showdialog,
				twain,
				bDICOMLicensed,
				doAddToFrame,
				params,
				ts,
				false,
				0,
				false,
				null);
	}
	/** Imports an image through the image parameter dialog and, when MPPS is enabled,
	 * reports the performed procedure step.
	 * 
	 * @param showdialog 		the dialog is shown to the user, else the image is stored directly
	 * @param twain 			the image is collected into capturedImages instead of being added to the context
	 * @return the save status of the dialog
	 */
	public boolean importImage(String strStudyDescriptionInit, File fileToImport, boolean bdicomToImport,  boolean autostore, int defaultImagingType, String defaultAttNr, double defaultRes, 
			boolean showdialog, boolean twain, boolean bDICOMLicensed, boolean doAddToFrame, LinkedList<ImageParam> params, TwainSource ts,
			boolean bOutputAsDicom, int nCompressMode, boolean bStudyOpen, LinkedList<CDecodedImage> capturedImages)
	{
		// The dialog gets -2 when there is no TwainSource, and the source's setting (default -1)
		// when there is one.
		int twainOrientation = -1;
		if (ts != null)
			twainOrientation = ts.getIntSetting(9, -1);
		else
			twainOrientation = -2;
		
		// Workstation ID 0 is passed when no client workstation is known.
		int wsid = m_ClientWorkstation == null ? 0 : m_ClientWorkstation.getDeviceID();
		ImageParamDlg importDlg = new ImageParamDlg(m_MainFrame, strStudyDescriptionInit,	fileToImport, bdicomToImport, m_ImagingProxy,
				m_CPatient, m_CUser, wsid, autostore, false, defaultImagingType, defaultAttNr, defaultRes, m_WorklistEntry,
				twain,params,twainOrientation,bOutputAsDicom, nCompressMode, null);
		
		CDicomAe	cAe					= null;
		boolean		bMppsEnabled		= false;
		CStudy 		cStudy 				= null;
		MppsSenderThread mppsSenderThread = null;
		CSeries		cSeries				= null;
		PerformedProcedureStep performedProcedureStep = null;
		
		if (bDICOMLicensed)
		{
			//check if the mpps sender option is on
			bMppsEnabled = RxSettings.getGN(192, 0) == 1;
		}
		
		// MPPS runs only when DICOM is licensed, the setting equals 1 and a worklist entry is set.
		// After this point bMppsEnabled implies m_WorklistEntry != null.
		if(m_WorklistEntry == null && bMppsEnabled)
		{
			bMppsEnabled = false;
			RxLogWriter.LOG.debug("DICOM Mpps enabled, but no worklist set. Worklist/MPPS server not running? NOT sending MPPS messages\r\n");
		}
		if(bMppsEnabled == true)
		{
			RxLogWriter.LOG.debug("Sending DICOM MPPS messages");
			cAe = DbTools.getDicomAE(m_ImagingProxy,this,191,"DICOM MPPS");
		}
		// N-CREATE is started before the dialog opens, so it runs while the user works. The N-SET
		// below depends on its result.
		if(bMppsEnabled == true && m_WorklistEntry != null)
		{
			//create a series and send the MPPS N-CREATE
			Series series = new Series();
			series.setSeriesNumber(10);
			if(cStudy != null)
			{
				series.setStudyID(cStudy.getStudy().getStudyID());
			}
			series.setSeriesInstanceUID(DicomTools.generateUID(m_CPatient.getPersonID()));

			int date = RxTimeTools.getDateInt();
			int time = RxTimeTools.getTimeInt();
			
			series.setSeriesDate(date);
			series.setSeriesTime(time);

			series.setModality("CR"); // need something
			
			cSeries = new CSeries(series);
			
			RxLogWriter.LOG.info("MPPS N-CREATE message will be sent.");
			
			performedProcedureStep = new PerformedProcedureStep();

			if(mppsSenderThread != null)
			{
				mppsSenderThread.interruptThread();
			}
			int clientWsID = m_ClientWorkstation.getDeviceID();
			
			try
			{
				mppsSenderThread =  new MppsSenderThread(
						DcmMppsScu.N_CREATE, 
						null, 
						performedProcedureStep, 
						m_CPatient,
						m_WorklistEntry,
						cStudy,
						cSeries,
						clientWsID,
						cAe);
				mppsSenderThread.startThread(m_DicomProxy);
			}
			catch(Exception exx)
			{
				RxLogWriter.LOG.debug("DICOM MPPS set, but DICOM Mpps AE title not created??\r\n");
			}
		}
		
		boolean bSaveStatus = true;
		if(showdialog)
		{	
			// The dialog is skipped only when autostore is on and no image is ready.
			// getReturnValue is read either way.
			if(!autostore || importDlg.getImage() != null)
			{
				importDlg.setVisible(true);
			}
			// This path always adds the image to the frame; doAddToFrame applies only when no
			// dialog is shown.
			if(importDlg.getReturnValue() == JOptionPane.OK_OPTION)
			{

				final CDecodedImage cdimage = importDlg.getImage();
				bSaveStatus = importDlg.getSaveStatus();
				if(cdimage != null)
				{
					// With twain the image only goes into capturedImages, which must be non-null
					// then. The caller handles the context.
					if(twain)
					{
						capturedImages.add(cdimage);
					}
					else if (!SwingUtilities.isEventDispatchThread())
					{
						SwingUtilities.invokeLater(
								new Runnable()
								{
									@Override
									public void run()
									{
										m_ImgContext.addImage(cdimage);
										// Sorting happens before listeners are notified, so they
										// see the new image in order.
										m_ImgContext.sortData();
										notifyImageLoadListeners();
										addImageToFrame(cdimage);
										revalidate();
									}
								});
					} 
					else
					{
						m_ImgContext.addImage(cdimage);
						m_ImgContext.sortData();
						notifyImageLoadListeners();
						addImageToFrame(cdimage);
						revalidate();
					}
					// The series modality follows the last imported image: type 2 gives DX, type 1
					// gives PX, any other type gives IO.
					if(bMppsEnabled)
					{
						//get image type
						int nType = cdimage.getImageType();
						String strModality = "IO";
						
						if(nType == 2)
						{
							strModality = "DX";
						}
						else if(nType == 1)
						{
							strModality = "PX";
						}

						if(cSeries != null)
						{
							cSeries.getSeries().setModality(strModality);
							cSeries.addImage(cdimage);
						}
					}
				}
			}
		}
		else
		{
			// onOK stores the image without showing the dialog.
			importDlg.onOK();
			bSaveStatus = importDlg.getSaveStatus();
			final CDecodedImage cdimage = importDlg.getImage();
			if(cdimage != null)
			{
				
				if(twain)
				{
					capturedImages.add(cdimage);
				}
				else if (!SwingUtilities.isEventDispatchThread())
				{
					SwingUtilities.invokeLater(
							new Runnable()
							{
								@Override
								public void run()
								{
									m_ImgContext.addImage(cdimage);
									m_ImgContext.sortData();
									notifyImageLoadListeners();
									
									if(doAddToFrame)
									{
										addImageToFrame(cdimage);
										revalidate();		
									}
								}
							});
				} 
				
				else
				{
					m_ImgContext.addImage(cdimage);
					m_ImgContext.sortData();
					notifyImageLoadListeners();
					if(doAddToFrame)
					{
						addImageToFrame(cdimage);
						revalidate();		
					}
				}
				if(bMppsEnabled)
				{
					//get image type
					int nType = cdimage.getImageType();
					String strModality = "IO";
					
					if(nType == 2)
					{
						strModality = "DX";
					}
					else if(nType == 1)
					{
						strModality = "PX";
					}
					if(cSeries != null)
					{
						cSeries.getSeries().setModality(strModality);
						cSeries.addImage(cdimage);
					}

				}
			}
		}
		
		boolean bMppsCreated = true;
		
		// The create thread is interrupted whether or not it succeeded. N-SET is sent only when a
		// create thread exists and reported success; the discontinuation code stays null.
		if(bMppsEnabled == true && m_WorklistEntry != null)
		{
			if(mppsSenderThread != null)
			{
				if(!mppsSenderThread.getCreateOK())
				{
					bMppsCreated = false;
				}
				mppsSenderThread.interruptThread();
			}
			else
			{
				bMppsCreated = false;
			}

			String discontinuationCode = null;
			if(bMppsCreated == true)
			{
				//send the mpps N-SET message
				mppsSenderThread =  new MppsSenderThread(
							DcmMppsScu.N_SET, 
							discontinuationCode, 
							performedProcedureStep, 
							m_CPatient,
							m_WorklistEntry,
							cStudy,
							cSeries,
							m_ClientWorkstation.getDeviceID(),
							cAe);
				mppsSenderThread.startThread(m_DicomProxy);
			}
		}		
		
		return bSaveStatus;
	}
	
	/**
	 * Asks the user to retrieve one archived image. Returns true only if at least one image was
	 * retrieved. The archive ID shows as "unknown" when the attribute is missing.
	 */
	private boolean askForImageRetrieval(CDecodedImage cdimage, boolean selectAfterRetrieval)
	{
		boolean success = false;
		CImage cimage; 
		cimage =cdimage.getCImage();
		if(cimage == null)
			return false;
		String strArchiveID = "unknown";
		ImageAttrib attID = cimage.getAttrib(131);
		if(attID != null)
		{
			strArchiveID = Integer.toString(attID.getIntValue());
		}
		int option = JOptionPane.showConfirmDialog(m_App.getMainFrame(), ResImg.L_IMAGE_ARHIVED_INTO+ " ID " + strArchiveID + ". " + ResImg.L_RETRIEVE_IMAGE_QUERY, 
			ResBase.L_LTA, JOptionPane.YES_NO_OPTION);
		if (option == JOptionPane.YES_OPTION)
		{
			LinkedList<CDecodedImage> list = new LinkedList<>();
			list.add(cdimage);
			int successCount = retrieveImages(list);
			if (successCount > 0)
			{
				success = true;
				LinkedList<ImageInfo> imagesToSelect = new LinkedList<>();
				
				if (selectAfterRetrieval)
				{
					imagesToSelect.add(cdimage.getImageInfo());
				}
				// The listener is registered before the list is refreshed so it receives the
				// resulting load. With selectAfterRetrieval false its list is empty, and it only
				// unregisters.
				LTARetrieveListener listener = new LTARetrieveListener(imagesToSelect);
				registerImageLoadListener(listener);
				refreshImageList(false);
			}
		}
		return success;
	}
	
	/** Opens the retrieved images in the frame once the image list has been reloaded, then unregisters itself. */
	private class LTARetrieveListener implements IImageLoadListener
    {
      private LinkedList<ImageInfo> m_imageList;

      public LTARetrieveListener(LinkedList<ImageInfo> imagesToRetrieve)
      {
        this.m_imageList = imagesToRetrieve;
      }

      @Override
      public void imagesLoaded(ImgContext ctx) {
        for (ImageInfo ii : this.m_imageList) {
          CDecodedImage existingImage = ctx.findImage(ii.getImageID());
          if (existingImage == null) {
            RxLogWriter.LOG.debug("XRayModule: LTARetrieveListener: CDecodedImage not found:" + ii.getImageID());
          }
          else
          {
            if (existingImage.getCImage().isArchived()) continue;
            XRayModule.this.addImageToFrame(existingImage);
          }
        }

        XRayModule.this.removeImageLoadListener(this);
      }
    }
	
	  /**
	   * Returns the number of images retrieved. Returns 0 for a null or empty list, for images
	   * without an archive attribute, and when every retrieval fails.
	   */
	  private int retrieveImages(LinkedList<CDecodedImage> cdImageList)
	  {
	    int successCount = 0;
	    if ((cdImageList == null) || (cdImageList.size() == 0)) return successCount;
	    try
	    {
	      LinkedList<CImage> imageList = new LinkedList<>();
	      for (CDecodedImage cd : cdImageList) {
	        CImage cimage = cd.getCImage();
	        if (cimage == null) continue;
	        imageList.add(cimage);
	      }

	      // Sorting keeps images of one archive next to each other, so the directory chooser opens
	      // once per archive run. For example, archive IDs 3, 3, 5 show the chooser twice.
	      Collections.sort(imageList, ArchiveTools.getArchiveComparator());
	      ArchiveRetriever retriever = new ArchiveRetriever(this.m_ImagingProxy, this.m_App);
	      int lastArchiveID = -1;
	      File archiveDir = null;
	      for (CImage cimage : imageList) {
	        ImageAttrib attID = cimage.getAttrib(131);
	        if (attID == null)
	        {
	          continue;
	        }

	        int archiveID = attID.getIntValue();
	        // the directory chosen for an archive is reused for further images of the same archive
	        boolean showFileChooser = true;
	        // If the chooser was cancelled, archiveDir is null, so the next image of the same
	        // archive asks again.
	        if ((archiveID == lastArchiveID) && (archiveDir != null))
	        {
	          showFileChooser = false;
	        }

	        lastArchiveID = archiveID;
	        if (showFileChooser) {
	          ImageAttrib attDefPath = cimage.getAttrib(132);
	          // "." is the chooser's start path when the image has no default path attribute.
	          String strDefPath = ".";
	          if (attDefPath != null)
	            strDefPath = attDefPath.getStringValue();
	          archiveDir = retriever.showFileChooser(this, strDefPath, archiveID);
	          RxLogWriter.LOG.debug("Archive dir = " + archiveDir);
	        }
	        if (archiveDir == null) {
	          continue;
	        }

	        boolean returnData = false;
	        // One image's failure is shown and the loop goes on with the rest.
	        try
	        {
	          CImage retrievedImage = retriever.retrieveImage(this.m_CPatient, cimage, archiveDir, returnData);
	          if (retrievedImage != null)
	            successCount++;
	        }
	        catch (Exception ex) {
	          RxLogWriter.LOG.error("XRayModule: retrieveImages: retrieveImage: imageID: " + 
	            cimage.getImageID(), ex);
	          RxLogWriter.LOG.error(ex);
	          String msg = ex.getMessage();
	          JOptionPane.showMessageDialog(this, msg, ResBase.L_LTA, 0);
	        }
	      }

	      // The patient is reloaded after the loop even when nothing was retrieved.
	      retriever.loadPatientWithImages(this.m_CPatient, true);
	    }
	    catch (Exception e) {
	      RxLogWriter.LOG.error("XRayModule, retrieveImages:", e);
	      RxLogWriter.writeAllStackTraces();
	    }
	    return successCount;
	  }
	
	@Override
	public void selectionChanged()
	{
		m_OverviewPanel.selectionChanged(); 
	}
	
	@Override
	public boolean askForImageRetrieval(CDecodedImage cdimage)
	{
		boolean selectIn2dModule = false;
		return askForImageRetrieval(cdimage, selectIn2dModule);
	}
	
	@Override
	public void imageRightClicked(Object o, int x, int y)
	{

	}
	
	/**
	 * The counters and flag are set before preparing, so progress readers see the totals from the
	 * start. Type 5 with subtype 1, and type 8, are not prepared here.
	 */
	@Override
	public void prepareImageDblClicked(Object image)
	{
		if (image instanceof CDecodedImage)
		{
			CDecodedImage cdimage = (CDecodedImage) image;
			if (cdimage.getImageType() == 5)
			{
				if (cdimage.getImageInfo().getImageSubType() == 1)
				{
					RxLogWriter.LOG.debug("XRayModule:don't open 3d images in xray module");
					return;
				}
			}
			if (cdimage.getImageType() == 8)
			{
				RxLogWriter.LOG.debug("XRayModule:don't open surface scan images in xray module");
				return;
			}
		}
		
		// single cdimage
		if (image instanceof CDecodedImage)
		{
			RxLogWriter.LOG.debug("XRayModule:prepareImageDblClicked:preparing single full size image...");
			m_PreparingImage = true;
			m_PrepareCount = 1;
			m_PrepareMax = 1;
			getFullSizedImage((CDecodedImage) image);
			m_PreparingImage = false;
		}

		// collection of cdimages
		else if (image instanceof ArrayList)
		{
			ArrayList<CDecodedImage> imageStack = (ArrayList<CDecodedImage>) image;
			RxLogWriter.LOG.debug("XRayModule:prepareImageDblClicked:preparing image stack:" + imageStack.size());
			m_PrepareMax = imageStack.size();
			m_PrepareCount = 1;
			m_PreparingImage = true;
			for (CDecodedImage cdimage : imageStack)
			{
				getFullSizedImage(cdimage);
				m_PrepareCount++;
			}
			m_PreparingImage = false;
		}
	}

	

	/**
	 * Archived images only trigger the retrieval question and nothing opens here. Retrieved images
	 * are opened later by LTARetrieveListener. When a stack holds any archived image, none of the
	 * stack opens.
	 */
	@Override
	public void imageDblClicked(Object image)
	{
		boolean isArchived = false;

		// check if the image is a 3D image
		if (image instanceof CDecodedImage)
		{
			CDecodedImage cdimage = (CDecodedImage) image;
			if (cdimage.getImageType() == 5)
			{
				if (cdimage.getImageInfo().getImageSubType() == 1)
				{
					RxLogWriter.LOG.debug("XRayModule:don't open 3d images in xray module");
					return;
				}
			}
			if (cdimage.getImageType() == 8)
			{
				RxLogWriter.LOG.debug("XRayModule:don't open surface scan images in xray module");
				return;
			}
		}
		
		// open single cdimage
		if (image instanceof CDecodedImage)
		{
			CDecodedImage cdimage = (CDecodedImage) image;
			if (cdimage.getCImage().isArchived())
			{
				boolean selectAfterRetrieve = true;
				askForImageRetrieval(cdimage,selectAfterRetrieve);
				isArchived = true;
			}
			// A single image that carries stacked images is opened as its stack.
			if(cdimage.getStackedImages() != null)
			{
				image = cdimage.getStackedImages();
			}
		}

		// open collection of cdimages
		else if (image instanceof ArrayList)
		{
			ArrayList<CDecodedImage> imageStack = (ArrayList<CDecodedImage>) image;
			for (CDecodedImage cdimage : imageStack)
			{
				if (cdimage.getCImage().isArchived())
				{
					boolean selectAfterRetrieve = true;
					askForImageRetrieval(cdimage,selectAfterRetrieve);
					isArchived = true;
				}
			}
		}

		if (isArchived)
		{
			return;
		}
		// The frame cursor is reset before the wait cursor is set on this panel.
		m_ImageFrame.resetCursor();
		setCursor(UITools.WAIT_CURSOR);

		// single cdimage
		if (image instanceof CDecodedImage)
		{
			CDecodedImage cdimage = (CDecodedImage) image;
			
			// Type 9999 opens its linked study instead of an image frame.
			if(cdimage.getImageType() == 9999)
			 {
				CStudy cs=cdimage.getThumbnailLinkedStudy();
			   viewStudy(cs);
			 }
			 else
			addImageToFrame(cdimage);
			
			// Opened images are deselected, then selectionChanged refreshes the overview.
			cdimage.setSelected(false);
		}

		// collection of cdimages
		else if (image instanceof Collection)
		{
			ArrayList<CDecodedImage> imageStack = (ArrayList<CDecodedImage>) image;
			addImageToFrame(imageStack);
			for (CDecodedImage cdimage : imageStack)
			{
				cdimage.setSelected(false);
			}
		}
		selectionChanged();
		setCursor(UITools.DEFAULT_CURSOR);
	}

	/**
	 * Defaults: not all images, with both remaining options set to true.
	 */
	@Override
	public void exportImages(AbstractList<CDecodedImage> cdimages)
	{
		exportImages(cdimages, false, true, true);
	}
	@Override
	public void exportImages(AbstractList<CDecodedImage> cdimages, boolean bExportAllImages)
	{
		exportImages(cdimages, bExportAllImages, true, true);
	}
}
