package renvitec.module;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import belsatec.archive.ArchiveTools;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.types.IImgLoaderListener;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.ui.IntraNavigatorState;
import belsatec.uikit.RxPanel;
import sytavio.ui.DentalRecord;
import renvitec.ui.ImgOverviewPanel;
import renvitec.ui.ImgPrintEditor;
import renvitec.ui.MainImageFrame;
import renvitec.ui.StudySelectionDlg;
import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import evronia.iclient.IDentalRecordServices;
import sellemex.iclient.IImageCaptureListener;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ReslicerSliceComparator;
import sellemex.tools.SmartPanLayerComparator;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImagingPlan;
import sellemex.typesg.PlanImage;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward, IntracamKeyEventHandler.Listener
{
	protected IImagingProxy m_ImagingProxy;
	private IBaseProxy m_BaseProxy;
	private Device m_ClientWorkstation;
	protected IRxApplication m_App;
	protected Frame m_MainFrame;
	/**
	 * Static, so capture listeners are shared by every instance of this module.
	 */
	private static final LinkedList<IImageCaptureListener> m_ImgCaptureListeners = new LinkedList<IImageCaptureListener>();

	
	protected CPatient m_CPatient;
	protected ImgLoader m_ImgContext;
	protected CUser m_CUser;
	
	
	private CDicomAe m_PrinterAE;
	private CDicomAe m_StorageAE;
	
	
	protected AbstractButton m_ButtonShowOverview;
	protected JPanel m_ToolBarPanel;
	protected ImgOverviewPanel2 m_OverviewPanel  ;
	protected IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();
	protected MainImageFrame m_ImageFrame;
	public IDentalRecordServices m_DentalRecordServices;
	
	private SmartPanLayerComparator smartPanComparator = new SmartPanLayerComparator();
	JPanel fullscreenmain;
	JPanel panelmain;
	
	
	public void removeImageCaptureListener(IImageCaptureListener listener)
	{
		m_ImgCaptureListeners.remove(listener);
	}
	
	@Override
	public void refreshImageListAndChangeModule()
	{
		refreshImageList(false);
		final boolean force = true;
		m_App.selectModule(this, force);
	}
	
	@Override
	public void refreshImageList(final boolean flushOldImageList)
	{
		final boolean refresh = true;
		if(flushOldImageList && m_CPatient != null)
		{
			m_CPatient.setImageList(null); // decouple
		}
		startImageLoader(refresh);
	}
	@Override
	public void refreshImageListInCurrentThread(final boolean resetImageFrame, final boolean hideToolbar) {
		final boolean refresh = true;
		if(hideToolbar){
			m_ToolBarPanel.setVisible(false);
		}
		final boolean bRefresh = true;
		if (m_CPatient == null)
			return;
		m_CPatient.setImageList(null); // decouple

		final ImageLoaderSimpleClass loader = new ImageLoaderSimpleClass(m_CPatient, bRefresh, resetImageFrame);
		loader.refreshImages();
	}

	/**
	 * Loads images synchronously in the calling thread. The count callbacks are left empty because
	 * no progress is shown on this path.
	 */
	private class ImageLoaderSimpleClass implements IImgLoaderListener {
		private ImgLoader 	m_ImgLoader;
		private boolean 	m_Refresh;
		private boolean 	m_ResetImageFrame;

		public ImageLoaderSimpleClass(final CPatient cpatient, boolean refresh, boolean resetImageFrame)
		{
			m_ImgLoader = new ImgLoader(cpatient);
			m_ImgLoader.initLoading();
			m_Refresh = refresh;
			m_ResetImageFrame = resetImageFrame;
		}

		@Override
		public void setNumImages(int nImg)
		{
		}

		@Override
		public void setNumImagesLoaded(int nLoaded)
		{
		}


		public void refreshImages() {
			// The patient ID is taken before loading so that a result arriving after the user
			// switched patient is dropped instead of overwriting the new patient's context.
			final int nPatientID = m_ImgLoader.getPatientID();
			try
			{
				m_ImgLoader.loadImages(m_ImagingProxy, this, m_Refresh);
			}
			catch (final Throwable ex)
			{
				if (m_CPatient != null && nPatientID == m_CPatient.getPersonID())
				{
					// Even on failure the loader is adopted for the same patient, so later calls
					// find a context instead of creating a fresh one.
					m_ImgContext = m_ImgLoader;
				}
				final Frame frame = m_MainFrame;
				RxLogWriter.LOG.error(ex);
				// The toolbar is shown again on every exit path because
				// refreshImageListInCurrentThread may have hidden it before loading.
				m_ToolBarPanel.setVisible(true);
				JOptionPane.showMessageDialog(frame, ResImg.E_GET_IMAGE_FROM_SERVER + "\n" + ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return;
			}

			// only apply the result if the patient has not changed meanwhile
			if (m_CPatient != null && nPatientID == m_CPatient.getPersonID()) {
				m_ImgContext = m_ImgLoader;
				setImageEvaluations();
				setOverviewImages(m_ResetImageFrame);

				m_ToolBarPanel.setVisible(true);
				notifyImageLoadListeners(m_ImgLoader);
			}
			else{
				m_ToolBarPanel.setVisible(true);
			}
		}


	}

	@Override
	public int[] getDisablingPermissionCodes() {
		return new int[] { 164 };
	}
	
	@Override
	public boolean getFullSizedImage(final CDecodedImage cdimage)
	{
		final boolean ret = ImgLoader.getFullSizedImage(cdimage, m_ImagingProxy, m_MainFrame);
		m_OverviewPanel.repaint();
		// After a full-sized image is fetched, the dental record's overview is repainted as well.
		// ImgOverviewPanel also gets m_Resize set before the repaint.
		if(m_DentalRecordServices != null && !m_App.isFeatureLicensed(125)){
			final DentalRecord dr = (DentalRecord) m_DentalRecordServices.getDentalRecord();
			if(dr != null){
				

				final Object ov = dr.getDRImaginServices().getOverview();
				if( ov instanceof ImgOverviewPanel){
					final ImgOverviewPanel droverview = (ImgOverviewPanel)ov;
					if(droverview != null){
						droverview.m_Resize = true;
						droverview.repaint();
					}
				}
				if( ov instanceof ImgOverviewPanel2){
					final ImgOverviewPanel2 droverview = (ImgOverviewPanel2)ov;
					if(droverview != null){
						droverview.repaint();
					}
				}
			}
		}
		return ret;
	}
	
	@Override
	public void addImageToView(final int imageId, final boolean closeOthers) {
		// The context is created lazily. With no patient there is no context, and the call does
		// nothing.
		if (m_ImgContext == null && m_CPatient != null)
		{
			m_ImgContext = new ImgLoader(m_CPatient);
		}
		if (m_ImgContext != null)
		{
			final CDecodedImage existingImage = m_ImgContext.findImage(imageId);
			
			if (existingImage!=null) {
				if (closeOthers){
					m_ImageFrame.closeAll();
				}
				// Archived images go through the retrieval prompt instead of being opened
				// directly.
				if (existingImage.isArchived() ){
					askForImageRetrieval(existingImage,true);
				}else{
					addImageToFrame( existingImage);
					selectionChanged();
				}
			}
		}
	}
	
	@Override
	public void addImageToView(final String smartpanUID, final boolean closeOthers) {
		if (m_ImgContext == null && m_CPatient != null)
		{
			m_ImgContext = new ImgLoader(m_CPatient);
		}
		if (m_ImgContext != null)
		{
			final ArrayList<CDecodedImage> stack = m_ImgContext.findSmartpanStack(smartpanUID);
			if(stack!=null) {
				if (closeOthers) {
					m_ImageFrame.closeAll();
				}
				addImageToFrame( stack);
				selectionChanged();
			} else {
				RxLogWriter.LOG.debug("Could not find stack for uid : " + smartpanUID);
			}
		}

	}

	@Override
	public boolean isImageOpen(final CDecodedImage cdimage)
	{
		return m_ImageFrame.isImageOpen(cdimage, null);
	}
	
	@Override
	public void setSelectedWithImage(final CDecodedImage cdimage)
	{
		setSelectedWithImage(cdimage, true);
	}
	
	@Override
	public void setSelectedWithImage(final CDecodedImage cdimage, boolean changemodule)
	{
		if (m_ImgContext == null && m_CPatient != null)
		{
			m_ImgContext = new ImgLoader(m_CPatient);
		}
		
		final CImage cimage = cdimage.getCImage();
		
		if (cimage.isArchived() ){
			final boolean selectIn2dModule = true; 
			final boolean startedRetrieving = askForImageRetrieval(cdimage,selectIn2dModule);
			// If retrieval of an archived image was not started, the module is not switched, so
			// the user stays where the prompt appeared.
			if (startedRetrieving == false){
				changemodule = false;
			}
			
		}else{
			
			if (m_ImgContext != null)
			{
				final CDecodedImage existingImage = m_ImgContext.findImage(cdimage.getImageInfo().getImageID());
				// An image is added only when the context does not hold it yet. sortData follows
				// each add so the overview is rebuilt from ordered data.
				if (existingImage == null)
				{
					m_ImgContext.addImage(cdimage);
					m_ImgContext.sortData();
					setOverviewImages(true);
				}
				m_ImageFrame.closeAll();
				addImageToFrame(cdimage);
			}
			
		}
		if (changemodule)
		{
			final boolean force = true;
			m_App.selectModule(this, force);
		}
		selectionChanged();
	}
	
	@Override
	public void setBrowserMode(final int mode)
	{
		m_OverviewPanel.setBrowserMode(mode);
	}

	@Override
	public void setSelectedWithCDImages(final LinkedList<CDecodedImage> cdimages)
	{
		if (cdimages == null)
		{
			final boolean force = true;
			m_App.selectModule(this, force);
			return;
		}
		// Archived images are dropped here. A null list only brings this module forward.
		final LinkedList<CDecodedImage> validImages = ArchiveTools.removeArchivedImages(cdimages);
		m_ImageFrame.closeAll();
		prepareImageView();
		for (final CDecodedImage cdimage : validImages)
		{
			if (m_ImgContext == null && m_CPatient != null)
			{
				m_ImgContext = new ImgLoader(m_CPatient);
			}
			if (m_ImgContext != null)
			{
				final CDecodedImage existingImage = m_ImgContext.findImage(cdimage.getImageInfo().getImageID());
				if (existingImage == null){
					m_ImgContext.addImage(cdimage);
					m_ImgContext.sortData();
					setOverviewImages(false);
				}
				// An image is put into the frame only if its full-sized data could be fetched.
				if (getFullSizedImage(cdimage)){
					m_ImageFrame.addImageToFrame(cdimage);
				}
			}
		}
		final boolean force = true;
		m_App.selectModule(this, force);
		selectionChanged();

		// This is deferred to a later event-thread pass so the view setup runs after the events
		// queued by the module switch.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				prepareImageView();
				m_ButtonShowOverview.setSelected(true);
				onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
			}
		});
	}

	public void setSelectedWithCDImageStack(final LinkedList<CDecodedImage> cdimages) {
		final ReslicerSliceComparator comp = new ReslicerSliceComparator();
		final boolean force = true;
		// A null or empty list only brings this module forward.
		if(cdimages==null || cdimages.isEmpty()){
			m_App.selectModule(this, force);
			return;
		}
		final LinkedList<CDecodedImage> validImages = ArchiveTools.removeArchivedImages(cdimages);
		// The comparator is chosen from the first image of the unfiltered list, before archived
		// images are removed.
		if(cdimages.getFirst().getImageType() == 5) {
			Collections.sort(validImages, comp);
		} else {
			Collections.sort(validImages, smartPanComparator);
		}
		final ArrayList<CDecodedImage> sortedImages = new ArrayList<CDecodedImage>(validImages);
		// the middle image represents the stack
		final CDecodedImage cdi = sortedImages.get(sortedImages.size()/2);
		// With 7 sorted images the representative is index 3; with 6 it is also index 3, the upper
		// of the two middle ones.
		cdi.setStackedImages(sortedImages);
		cdi.setShowStackFigure(true);
		m_ImageFrame.closeAll();
		// Unlike the other entry points, this one does not create m_ImgContext, so a context must
		// already exist.
		m_ImgContext.addImageStack(cdi);
		setOverviewImages(false);
		addImageToFrame(sortedImages);
		m_App.selectModule(this, force);
		selectionChanged();

		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				prepareImageView();
				m_ButtonShowOverview.setSelected(true);
				onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
			}
		});
	}
	
	@Override
	public void insertCDImages(final LinkedList<CDecodedImage> cdimages, final boolean closePrevious)
	{
		final LinkedList<CDecodedImage> validImages = ArchiveTools.removeArchivedImages(cdimages);
		if(closePrevious)
		{
			m_ImageFrame.closeAll();
		}
		// The overview is shown before the images are added and shown again after layout in the
		// deferred step.
		m_ButtonShowOverview.setSelected(true);
		onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
		for (final CDecodedImage cdimage : validImages)
		{
			if (m_ImgContext == null && m_CPatient != null)
			{
				m_ImgContext = new ImgLoader(m_CPatient);
			}
			if (m_ImgContext != null)
			{
				final CDecodedImage existingImage = m_ImgContext.findImage(cdimage.getImageInfo().getImageID());
				if (existingImage == null){
					m_ImgContext.addImage(cdimage);
					m_ImgContext.sortData();
					setOverviewImages( false);
				}
				if (getFullSizedImage(cdimage)){
					m_ImageFrame.addImageToFrame(cdimage);
				}
			}
		}

		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				prepareImageView();
				m_ButtonShowOverview.setSelected(true);
				onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
			}
		});
		
	}

	@Override
	public void printCDImages(final LinkedList<CDecodedImage> cdimages, final boolean dicom,final String previousModule)
	{
		// Switches to the Print module first. The editor is built on a later event-thread pass and
		// handed to the module looked up by the name "Print", which must be a PrintModule.
		m_App.setSelectedModule("Print", true);
		
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				final ImgPrintEditor setupDlg = new ImgPrintEditor(m_MainFrame, m_ImageFrame.getMainPanel(), m_ClientWorkstation, m_BaseProxy, m_ImagingProxy,
						m_DentalRecordServices, dicom, m_App, m_IntraNavigatorState, m_ImgContext, m_ImageFrame, XRayModule.this, m_CPatient, m_CUser,
						cdimages, m_ImageFrame.getSTLSplitter());
				// Without a previous module, "2D" is passed as the module to return to.
				if(previousModule != null){
					((PrintModule) (m_App.getModuleTable().get("Print"))).setPrintEditor( setupDlg, previousModule);
				}else{
					((PrintModule) (m_App.getModuleTable().get("Print"))).setPrintEditor( setupDlg, "2D");
				}
			}
		});
	}
	
	@Override
	public void setSelectedWithImages(final LinkedList<ImageInfo> images)
	{
		IImageLoadListener l = new IImageLoadListener()
		{
			@Override
			public void imagesLoaded(final ImgContext ctx)
			{
				try
				{
					if(m_ImageFrame != null){
						m_ImageFrame.closeAll();
					}
					boolean containsStacks = false;
					ArrayList<CDecodedImage> imagesToOpen = new ArrayList<CDecodedImage>();
					for (final ImageInfo ii : images)
					{
						final CDecodedImage existingImage = ctx.findImage(ii.getImageID());
						if (existingImage == null)
						{
							RxLogWriter.LOG.debug("XRayModule:setSelectedWithImages:CDecodedImage not found:" +ii.getImageID());
							continue;
						}
						
						if(!existingImage.getCImage().isArchived() ){
							if(containsStacks == false &&( existingImage.getCImage().isSmartPanImage()|| existingImage.getCImage().isResliceStackImage() )){
								containsStacks = true;
							}
							imagesToOpen.add(existingImage);
						}
					}
					
					// Only the first image to open is checked. If it has a stacked list, that list
					// replaces all selected images. containsStacks implies at least one image was
					// added, so get(0) has an element.
					if(containsStacks){// replace the first stack member by its whole stack
						CDecodedImage stack_member = imagesToOpen.get(0);
						if(stack_member.getStackedImages() != null){
							imagesToOpen = stack_member.getStackedImages();
							RxLogWriter.LOG.debug("XRayModule:setSelectedWithImages:imagesLoaded:replacing placehold with stack:" + imagesToOpen.size());
						}
					}
					selectionChanged();
					final boolean fcontainsStacks = containsStacks;
					final ArrayList<CDecodedImage> fimagesToOpen = imagesToOpen;
					// wait until the module has been laid out before opening the images
					Thread waiter = new Thread(new Runnable(){

						@Override
						public void run() {
							// This polls every 50 ms until the module is at least 10 pixels wide,
							// then hands the opening over to the event thread. An interrupt is
							// logged and the wait goes on.
							while(getWidth() <10){
								RxLogWriter.LOG.debug("XRayModule:setSelectedWithImages:WAITING UNTIL VISIBLE");
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									RxLogWriter.LOG.catching(e);
								}
							}

							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{

									if(fcontainsStacks){
										final ArrayList<Object> stackedImagesToOpen = new ArrayList<Object>();
										ImgOverviewPanel2.stackSmartPanAndReslicerImages( fimagesToOpen, stackedImagesToOpen);

										for(final Object obj : stackedImagesToOpen){
											if(obj instanceof CDecodedImage ){
												final CDecodedImage cdimage = (CDecodedImage)obj;
												addImageToFrame(cdimage);
											}else if(obj instanceof Collection ){

												// Stack entries produced by
												// stackSmartPanAndReslicerImages are cast to
												// ArrayList. Any other Collection type would fail
												// here.
												final ArrayList<CDecodedImage> imageStack = (ArrayList<CDecodedImage>)obj;
												RxLogWriter.LOG.debug("XRayModule:setSelectedWithImages:imagesLoaded:opening stack:" + imageStack.size());
												addImageToFrame(imageStack);
											}
										}

									}else{
										for(final CDecodedImage cdim : fimagesToOpen){
											addImageToFrame(cdim);
										}
									}
									m_ButtonShowOverview.setSelected(true);
									onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
								}
							});

						}

					});
					waiter.start();
				}
				finally
				{
					// The listener removes itself in finally, so it runs at most once even if
					// opening throws.
					removeImageLoadListener(this);
				}
			}
		};
		// Without a context, opening is deferred until the new loader reports its images.
		// Otherwise the current context is used right away.
		if(m_ImgContext == null)
		{
			m_ImgContext = new ImgLoader(m_CPatient);
			registerImageLoadListener(l);
		}
		else
		{
			l.imagesLoaded(m_ImgContext);
		}
		final boolean force = true;
		m_App.selectModule(this, force);
	}
	
	@Override
	public void closeAllImages()
	{
		// Leaves fullscreen by showing the normal panel again. fullscreenmain is expected to exist
		// whenever panelmain does.
		if(panelmain != null){
			panelmain.setVisible(true);
			fullscreenmain.setVisible(false);
		}
		m_ImageFrame.closeAll();
		m_OverviewPanel.clearSelection();
	}

	@Override
	public void saveModifiedImages()
	{
		m_ImageFrame.saveModified();
	}
	
	@Override
	public CDicomAe getPrinterAE(final Component source)
	{
		// The printer AE is looked up once and then cached as its own clone. A null result is not
		// cached, so the next call asks again.
		if (m_PrinterAE == null)
		{
			m_PrinterAE = DbTools.getDicomAE(m_ImagingProxy, source, 171, ResImg.L_DICOM_PRINT);
			if (m_PrinterAE != null)	// getDicomAE may return null
			{
				// keep a copy of its own
				m_PrinterAE = CDicomAe.cloneAe(m_PrinterAE);
			}
		}
		return m_PrinterAE;
	}


	@Override
	public CDicomAe getStorageAE(final Component source)
	{
		// Unlike the printer AE, the storage AE is looked up again on every call.
		m_StorageAE = DbTools.getDicomAE(m_ImagingProxy, source, 170, ResImg.L_DICOM_STORAGE);
		return m_StorageAE;
	}


	@Override
	public CImagingPlan requestTemplate(final Frame parent, final Component source)
	{
		final boolean siteSelectionEnabled = true;
		final StudySelectionDlg studySelectionDlg = new StudySelectionDlg(parent, "Select Template for Imaging Plan", siteSelectionEnabled, false);
		if (source != null)
			studySelectionDlg.setLocationRelativeTo(source);
		final boolean getStudies = false;
		final boolean getTemplates = true;
		if (studySelectionDlg.fill( m_ImagingProxy,m_ImgContext,getStudies, getTemplates))
		{
			// Reading the result right after setVisible relies on setVisible blocking until the
			// dialog closes.
			studySelectionDlg.setVisible(true);
			if (studySelectionDlg.getReturnValue() == 0)
			{
				final CStudy cstudy = studySelectionDlg.getSelectedStudy();
				if (cstudy != null)
				{
					final CTemplate ctemplate = cstudy.getCTemplate();
					final ImagingPlan plan = new ImagingPlan();
					plan.setTemplateID(ctemplate.getTemplateID());
					final LinkedList<PlanImage> planImages = new LinkedList<PlanImage>();
					final boolean selection = ctemplate.isSelection();
					final LinkedList<CTemplateImage> ctemplateImages = ctemplate.getCTemplateImages();
					// A template without an image list yields null, the same as a cancelled
					// dialog.
					if (ctemplateImages != null)
					{
						for (final CTemplateImage ctimage : ctemplateImages)
						{
							// For selection templates, only the images marked as selected go into
							// the plan.
							if (selection &&!ctimage.isSelected())
								continue;
							
							final PlanImage planImage = new PlanImage();
							planImage.setTemplateImageID(ctimage.getTemplateImageID());
							planImage.setToothMask(ctimage.getToothMask());
							planImage.setImageType(ctimage.getImageType());
							planImages.add(planImage);
						}
						// A plan is returned even when no template image passed the filter.
						final CImagingPlan cplan = new CImagingPlan(plan, planImages);
						return cplan;
					}
				}
			}
		}
		return null;
	}
	

}
