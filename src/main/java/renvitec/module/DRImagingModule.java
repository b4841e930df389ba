/*
 * Ties a dental-record module to the shared imaging services by wrapping a DRModule and an image
 * overview panel in one Swing panel that the host application drives through the module lifecycle.
 * The host calls initModule, which registers an inner service object and creates the DRModule,
 * then loadServices, which looks up the imaging services and subscribes to image-load events, then
 * createUI. When imagesLoaded delivers a context for the current patient, the context is stored
 * and pushed to the overview panel. Later, setSelected either rebuilds the views or only resets
 * thumbnails, depending on the m_UpdateImageView flag. Selection changes go out to listeners added
 * through the service object, and double clicks on thumbnails change the selection or the dental
 * record's expand and collapse state according to the active overview tab.
 */
package renvitec.module;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.ui.IntraNavigatorState;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;

import sytavio.module.DRModule;

import ralradex.tools.RxLogWriter;

import sellemex.iclient.IDRImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImageSelectionListener;
import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Template;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Serves at once as the module, as its own main panel (getMainPanel returns this), as the receiver
 * of image-load callbacks and as the listener for the overview panel's thumbnail events.
 */
public class DRImagingModule extends RxPanel implements IRxModule, IImageLoadListener, IImgOverviewListener{

	private IRxApplication m_App;
	private DRModule m_DRModule;
	private IImagingServices m_ImagingServices;
    
	/**
	 * Set on patient change, user change and image load. It is cleared by setImagesToComponents
	 * and by a double click, and setSelected reads it to choose between a full rebuild and a plain
	 * thumbnail reset.
	 */
	private boolean m_UpdateImageView;
    private CPatient m_cpatient;
    private CUser m_CUser;
    private ImgContext m_ImgContext;
    private ImgOverviewPanel2 m_OverviewPanel;

    // keep track of current navigator state 
    private IntraNavigatorState m_NavigatorState = new IntraNavigatorState();
	
	/**
	 * Static, so every instance shares one reference, and each createUI call replaces it.
	 */
	private static JPanel m_ImgPanel;    
    
    /**
     * Holds the overview tab index, 0 or 1, in which the last double click landed; setDRTab passes
     * it back to the overview panel.
     */
    private int m_DoubleClickTab;
    
    /**
     * Filled through DRImagingServices.addImageSelectionListener; each listener receives the
     * context's image selection in selectionChanged.
     */
    private final LinkedList<IImageSelectionListener> m_IImageSelectionListeners = new LinkedList<IImageSelectionListener>();
    
    /**
     * Static and written by every constructor, so the most recently constructed instance decides
     * it for all of them; when true, createUI builds no overview panel and the evaluation-text
     * setters do nothing.
     */
    public static boolean m_FindingsMode;

    public DRImagingModule(boolean findingsMode)
    {
    	super(1, null);
    	m_FindingsMode = findingsMode;
	}
    @Override
	public boolean needsPatient() {
            return true;
    }
    /**
     * Compares person IDs, so a different object for the same person keeps the current context,
     * while a null patient always passes and clears it. m_DRModule must already exist, so
     * initModule has to run first.
     */
    @Override
	public void setPatient(CPatient cpatient)
    {
    	// don't set same patient twice in a row ...
    	if (  (m_cpatient != null) && (cpatient != null) && (m_cpatient.getPerson().getPersonID() == cpatient.getPerson().getPersonID()) )
    		return;
    	
        m_ImgContext = null;         //if changed patient, then this ImgContext must be released.
        m_cpatient = cpatient;
        
        // Clearing here keeps the previous patient's thumbnails from showing until imagesLoaded
        // supplies a context whose patient ID matches the new person.
        if( m_OverviewPanel != null ){
        	m_OverviewPanel.clearImages();
        }	
        
        m_DRModule.setPatient(cpatient);
       
    	// Makes the next setSelected, once a context has arrived, rebuild the views instead of
    	// only resetting thumbnails.
    	m_UpdateImageView = true;	
    }
	@Override
	public void setUser(CUser cuser) {
		// Marks the view stale in the same way as setPatient; the overview panel exists only after
		// createUI in non-findings mode, hence the null check.
		m_CUser = cuser;
		m_DRModule.setUser(cuser);
		m_UpdateImageView = true;
		if( m_OverviewPanel!=null )
			m_OverviewPanel.setUser(cuser);
	}

	@Override
	public void initModule(IRxApplication app) throws Exception {
		m_App = app;
        // The service is registered before the DRModule is created, so it is already available
        // when DRModule.initModule runs against the same application.
        m_App.registerService(IDRImagingServices.class, new DRImagingServices());
        m_DRModule = new DRModule(this);
       
        m_DRModule.initModule(app);
	}

	@Override
	public void loadServices() {
		// Assumes initModule has run; registering as a load listener is what routes later loads
		// into imagesLoaded.
		m_DRModule.loadServices();
		m_ImagingServices = m_App.getServiceProvider(IImagingServices.class);
        m_ImagingServices.registerImageLoadListener(this);
	}
	
    @Override
	public void exitModule() {
		m_DRModule.exitModule();
        if( m_OverviewPanel!=null )
        	m_OverviewPanel.clearImages();
	}

	@Override
	public String getName() {
		return "Dental Record";		
	}

	@Override
	public int[] getDisablingPermissionCodes() {
		 return new int[]{163};
	}

	@Override
	public int getHelpCode() {
		 // This default is returned until initModule has created the DRModule.
		 int code = 301;
		 if ( m_DRModule != null )
			 code = m_DRModule.getHelpCode();
		 return code;
	}
	@Override
	public void setSelected()
	{
		// With no context yet, only the DRModule is selected and listeners are notified. With a
		// stale view, the context is pushed again and marked clean; otherwise thumbnails are only
		// reset, with deselection.
		if( m_ImgContext != null ){
			if (m_UpdateImageView) {
				setImagesToComponents();
				m_ImgContext.setClean();
			} else {
				boolean deselect = true;
				m_ImgContext.resetThumbnails(deselect);
			}
		}
		
		m_DRModule.setSelected();

		// let module set up some things when selection changes 
		selectionChanged();
	}

	public void frameMoved() {
    	// The DRModule is notified only when a compare panel exists.
    	if ( (m_OverviewPanel != null) && (m_OverviewPanel.getImageComparePanel() != null) )
    	{
    		m_OverviewPanel.getImageComparePanel().frameMoved();
    		if ( m_DRModule != null )
    			m_DRModule.frameMoved();
    	}
	}
	@Override
	public JComponent getMainPanel() {
		return this;
	}	
	@Override
	public IAdminModule getAdminModule() {
		 return m_DRModule.getAdminModule();
	}
	@Override
	public boolean canClose() {
		 return m_DRModule.canClose();
	}

    /**
     * Registered with the application in initModule. It reads and changes the outer module's
     * context and overview panel, so most calls have no effect until both imagesLoaded and
     * createUI have run.
     */
    private class DRImagingServices implements IDRImagingServices
    {
    	/**
    	 * Filled by getTemplateName with each template fetched from the imaging proxy, so repeated
    	 * lookups of the same ID skip the proxy.
    	 */
    	private final LinkedList<Template> m_Templates = new LinkedList<Template>();
    	
    	@Override
    	  public Object getImageInfos(CPatient cpatient)
		{
    		// Returns the list cached on the patient when it has entries. Otherwise it queries the
    		// proxy with an ImageInfo holding only the patient ID, and any exception yields null
    		// with nothing cached.
    		LinkedList<?> list = cpatient.getImageList();
			
			if (list != null && !list.isEmpty()) {
				RxLogWriter.LOG.debug(">>>>>>>>>>>>>>>>>>>>>>SERVING CACHED IMAGEINFO LIST");
				return list;
			}
			
			ImageInfo imageInfo = new ImageInfo();
			imageInfo.setPatientID(cpatient.getPersonID());
			LinkedList<ImageInfo> infos = null;
			try {
				infos = m_App.getImagingProxy().getImageInfos(imageInfo);
			} catch (RemoteException ex) {
				return null;
			} catch (Exception ex) {
				return null;
			}

			// Caches only when the patient has no list at all; an empty list already set stays and
			// causes a new fetch on every call.
			if (cpatient.getImageList() == null) {
				cpatient.setImageList(infos);
			}
			return infos;
    	  }
		
		@Override
		public Object getOverview()
		{
			return m_OverviewPanel;
		}

		@Override
		public void addImageSelectionListener(IImageSelectionListener listener)
		{
			m_IImageSelectionListeners.add(listener);
		}
		
		@Override
		public void clearImageSelection() {
			if (m_OverviewPanel != null) {
				m_OverviewPanel.clearDRSelection();
			}
		}

		@Override
		public boolean setImageSelected(int imageID)
		{
			// Attachments skip the context selection and report true even without an overview
			// panel; other images go through the context, and a successful select switches the
			// overview to compare mode.
			RxLogWriter.LOG.debug("DRImagingModule:DRImagingServices:setImageSelected:" + imageID);
			boolean selected = false;
			//To set an image selected its context must be available
			
			if (m_ImgContext != null) {
				CDecodedImage cdi = m_ImgContext.findImage(imageID);

				// Check if this is a attachment image
				if (cdi != null && cdi.getImageType() == 9) {
					// select it -> show attachment
					if (m_OverviewPanel != null)
						m_OverviewPanel.selectAttachment(cdi);
					return true;
				}

				selected = m_ImgContext.setImageSelected(imageID);
				if (selected && m_OverviewPanel != null) {
					// Force compare mode if tab changes
					m_OverviewPanel.setCompareMode(true);
				}
			}
			return selected;
		}

		@Override
		public boolean setStudySelected(int studyID)
		{
			boolean selected = false;
			// Delegates to the overview panel only when a context is loaded; the method reports
			// true either way.
			if (m_ImgContext != null) {
				m_OverviewPanel.selectStudy(studyID);
			}
			return true;
		}
		
		@Override
		public void setImageEvaluationAbbrevation(int imageID, String text)
		{	
			// Only in non-findings mode, and only for an image present in the loaded context.
			if( m_ImgContext != null && m_FindingsMode != true ){
				CDecodedImage cdimage = m_ImgContext.findImage(imageID);
				
				if( cdimage != null ){
					cdimage.setEvaluationText(text);
					cdimage.setImageThumbnail(null);   //this marks thumbnail for recalculation
					repaint();
				}
			}
		}

		@Override
		public void setStudyEvaluationAbbrevation(int studyID, String text)
		{	
			if( m_ImgContext != null && m_FindingsMode != true ){
				
				// Finds the study by a linear scan of the context's studies and stops at the first
				// ID match.
				ArrayList<CStudy> studies = m_ImgContext.getCStudies();
				CStudy cstudy = null;
				for(CStudy std : studies){
					if( std.getStudy().getStudyID() == studyID ){
						cstudy = std;
						break;
					}
				}
				if( cstudy != null ){
					for( CTemplateImage cti : cstudy.getCTemplateImages() )
					{
						// Template slots that hold no study image are skipped.
						CStudyImage sti = cti.getTopmostStudyImage();
						if( sti != null ){
							int imageID = sti.getCDecodedImage().getImageID();
							// The image is looked up again in the context by ID, so the text lands
							// on the context's own decoded image.
							CDecodedImage cdimage = m_ImgContext.findImage(imageID);
							if( cdimage != null ){
								cdimage.setEvaluationText(text);
								cdimage.setImageThumbnail(null);      //this marks thumbnail for recalculation
							}
						}
					}
					repaint();
				}	
			}
		}
		
		@Override
		public String getTemplateName(int templateID)
		{
			// Answers from the cache first. On a miss it asks the proxy and caches any template
			// found; a missing template or an error returns a message string instead of null, and
			// since nothing is cached, the next call retries.
			for (Template template : m_Templates) {
				if (template.getTemplateID() == templateID) {
					return template.getDescription();
				}
			}
			String str = null;

			try {
				Template temp = m_App.getImagingProxy().selectTemplate(templateID);
				if (temp != null) {
					m_Templates.add(temp);
					str = temp.getDescription();
				} else {
					str = "Failed to find template. Template ID: " + templateID;
					RxLogWriter.LOG.info(str, true);
				}
			} catch (Throwable e) {
				str = "ERROR: failed to get template from database. Template ID: " + templateID + "\n";
				RxLogWriter.LOG.info(str + e, true);
			}
			return str;
		}
		@Override
		public int getTemplateImageCount(int templateID)
		{
			// Returns -1 when the CTemplate cannot be loaded or has no image list, and otherwise
			// the list size; for example, a template with four image slots gives 4.
			int count = -1;
			CTemplate ctemplate = null;

			if (ctemplate == null) {
				try {
					ctemplate = m_App.getImagingProxy().selectCTemplate(templateID);

				} catch (Throwable e) {
					RxLogWriter.LOG.info("Failed to get CTemplate for ID " + templateID + "\n" + e, false);
				}
			}
			if (ctemplate != null) {
				LinkedList<CTemplateImage> ctemplateImages = ctemplate.getCTemplateImages();
				if (ctemplateImages != null) {
					count = ctemplateImages.size();
				}
			}
			return count;
		}
		
		@Override
		public boolean isImageOpen(CDecodedImage cdimage)
		{
			// Without an overview panel (findings mode, or before createUI), no image counts as
			// open.
			if (m_OverviewPanel == null) {
				return false;
			}
			return m_OverviewPanel.getImageComparePanel().isImageOpen(cdimage);
		}
		
		@Override
		public void setDRTab() {
			DRImagingModule.this.setDRTab();
			
		}
    }

    @Override
	public void selectionChanged() {
    	// tell components 
    	if ( m_ImgContext != null )
    	{
    		LinkedList<CImage> selection = m_ImgContext.getImageSelection();	
 
    		for (IImageSelectionListener listener : m_IImageSelectionListeners)
    			listener.selectionChanged(selection);	
    	}	
    	if ( m_OverviewPanel != null )
    		m_OverviewPanel.selectionChanged();
    }
    
    @Override
	public void imageRightClicked( Object image, int x, int y )
    {
    	// Builds a fresh one-item popup on each right click and shows it relative to the main
    	// frame at the given coordinates.
    	JPopupMenu pop = new JPopupMenu();
    	JMenuItem view;
    	AbstractAction viewAction = new AbstractAction("View in 2D Imaging Module")
        {
            @Override
			public void actionPerformed(ActionEvent e)
            {
            	// Only a CDecodedImage is passed on to the imaging services as selected; other
            	// objects make the menu item do nothing.
            	if (image instanceof CDecodedImage) {
            		CDecodedImage cdimage = (CDecodedImage) image;
            		// set image selected
            		m_ImagingServices.setSelectedWithImage(cdimage, true);
        		}
            }
        };
        view = new JMenuItem(viewAction);

    	pop.add(view);
    	pop.show(m_App.getMainFrame(), x, y);
    }
    
    //Double click retrieving functions
    @Override
    public void prepareImageDblClicked( Object image )
    {
    }
    
    @Override
	public void imageDblClicked( Object image )
    {
        CDecodedImage cdimage = null;
        // A collection of images is ignored.
        if ( image instanceof CDecodedImage )
        	cdimage = (CDecodedImage) image;
        else if ( image instanceof Collection )
        	return;
		
        boolean isArchived = cdimage.getCImage().isArchived();
        // Archived images are handed to the imaging services for retrieval, and nothing else
        // happens.
        if( isArchived ){
        	if( m_ImagingServices != null )
        		m_ImagingServices.askForImageRetrieval(cdimage);
        	return;
        }
        
        if( m_ImagingServices != null ){
        	// Clearing the flag makes the next setSelected reset thumbnails instead of rebuilding
        	// the views.
        	m_UpdateImageView = false;
        	cdimage.setSelected(true);
        }
        
        // Tabs 0 and 1 take the same path: record the tab, select the image in the context, expand
        // the dental record horizontally for image types 1 or 2, force compare mode and notify. If
        // the context refuses the selection, the later tab checks don't match and the method ends
        // without more changes.
        if (m_OverviewPanel.getSelectedTabIndex() == 0) {
        	m_DoubleClickTab = 0;
			if (m_ImgContext != null) {
				cdimage.setSelected(true);
				if (m_ImgContext.setImageSelected(cdimage.getImageID())) {
					if (cdimage.getImageType() == 1 || cdimage.getImageType() == 2) {
	        				// Queued on the Swing event thread, so the expansion runs after the
	        				// current double-click handling finishes.
	        				SwingUtilities.invokeLater(new Runnable() { 
	        					public void run() {
	        						m_DRModule.getDentalRecordServices().getDentalRecord().expandHorizontal();
	        					} 
	        				});
					}
					// Force compare mode if tab changes
					m_OverviewPanel.setCompareMode(true);
					selectionChanged();
					return;
				}
			}
        }
        if( m_OverviewPanel.getSelectedTabIndex() == 1 ){	
        	m_DoubleClickTab = 1;
        	if( m_ImgContext != null ){
				cdimage.setSelected(true);
				if (m_ImgContext.setImageSelected(cdimage.getImageID())) {
					if (cdimage.getImageType() == 1 || cdimage.getImageType() == 2) {
    				SwingUtilities.invokeLater(new Runnable() { 
    					public void run() {
    						m_DRModule.getDentalRecordServices().getDentalRecord().expandHorizontal();
    					} 
    				});
					}
					// Force compare mode if tab changes
					m_OverviewPanel.setCompareMode(true);
					selectionChanged();
					return;
        		}
        	}
        }

		// On tab 2, vertical expansion is toggled. For image types other than 1 and 2, the
		// horizontal state then follows it (vertically collapsed gives horizontal collapse,
		// expanded gives expand), while types 1 and 2 leave the horizontal state as it was.
		if( m_OverviewPanel.getSelectedTabIndex() == 2 ){
			m_DRModule.getDentalRecordServices().getDentalRecord().toggleExpandCollapseVertical();
			
			if (cdimage.getImageType() == 1 || cdimage.getImageType() == 2) 
			{
			
			}
			else
			{
				if (!m_DRModule.getDentalRecordServices().getDentalRecord().isVerticalExpanded()) {
					m_DRModule.getDentalRecordServices().getDentalRecord().collapseHorizontal();
				} else {
					m_DRModule.getDentalRecordServices().getDentalRecord().expandHorizontal();
				}
			}
			return;
		}	
    }
    @Override
	public void viewSelected(boolean studyView) {	
    	return;
    }
	@Override
	public void viewStudy(CStudy cstudy) {
		return;
	}
	@Override
	public boolean deleteStudy(CStudy cstudy) {
		return false;
	}
    /* IImgOverviewListener methods */
	@Override
	public void setOverviewImages(boolean resetImageFrame) {
		// Ignores resetImageFrame; it needs a loaded context because setImagesToComponents
		// dereferences it.
		setImagesToComponents();
	}

	@Override
	public void showOverview(boolean show) {
	}

	/*Refresh list*/
	@Override
	public void refreshImageList(boolean flushOldImageList) {
		if ( m_ImagingServices != null) 
			m_ImagingServices.refreshImageList(flushOldImageList);
	}
	
	/*Delete Image*/
	@Override
	public boolean deleteImage(Component source, CDecodedImage cdimage) {
		return false;
	}
	
	/*Inactivate*/
	@Override
	public boolean inactivateImage(Component source, CDecodedImage cimage) {
		return false;
	}
	@Override
	public boolean inactivateImage(Component source,	ArrayList<CDecodedImage> cimage) {
		// Forwards the batch with the flag set to true and reports false whatever the outcome.
		m_ImagingServices.inactivateImage(source, cimage, true);
		return false;
	}

	@Override
	public boolean moveImage(Component source, CDecodedImage cdimage) {
		return false;
	}
	@Override
	public boolean moveImage(Component source, ArrayList<CDecodedImage> cdimageStack) {
		return false;
	}

	@Override
	public void exportImages(AbstractList<CDecodedImage> cdimages) {
		return;
	}

	@Override
	public ImgContext getImageContext() {
		return m_ImgContext;
	}

	@Override
	public IRxApplication getApp() {
		return m_App;
	}
	
	// is selected to be showed as fullsized
	@Override
	public boolean getSelectedAsFullSized() {
		// True only when every selected image reports full size, so an empty selection gives true;
		// without services or a context, the result is false.
		if (m_ImagingServices != null && m_ImgContext != null) {
			LinkedList<CDecodedImage> selectedImages = m_ImgContext.getSelectedImages();
			for (CDecodedImage cdimage : selectedImages) {
				if (!m_ImagingServices.getFullSizedImage(cdimage)) {
					return false;
				}
			}
			return true;
		} else
			return false;
	}
	
	/**
	 * Set at the end of createUI, so it stays false if createUI throws part way.
	 */
	boolean m_CreateUIDone = false;
    @Override
    public boolean createUIDone() { return m_CreateUIDone; }
    
	@Override
	public void createUI() {
		// Must follow initModule because it uses m_DRModule and m_App. In findings mode no
		// overview panel is built, and nothing is added to this panel.
		m_ImgPanel = PanelFactory.createEmptyPanel(0);
		m_ImgPanel.setOpaque(false);
		
		boolean xrayModule = false;
		if( !m_FindingsMode ){
			m_OverviewPanel = new ImgOverviewPanel2(m_App, m_NavigatorState, this, null, false, false);
			m_DRModule.createUI();
			m_DRModule.addImagingComponent(m_ImgPanel, m_OverviewPanel);	
			add(m_DRModule.getMainPanel());
		}
		else
		{
			m_DRModule.createUI();
		}
		m_CreateUIDone = true;	
	}
	
	@Override
	public void imagesLoaded(ImgContext imgContext)
	{
		// Contexts for any other patient are dropped, so a late load for a previous patient can't
		// replace the current one; for example, with the current patient ID 42, a context for
		// patient 17 is ignored.
		if (m_cpatient != null && m_cpatient.getPersonID() == imgContext.getPatientID()) {
			m_UpdateImageView = true;
			m_ImgContext = imgContext;
			setImagesToComponents();
		}
	}
    
	/**
	 * Requires m_ImgContext to be non-null. It resets the navigator, deselects all thumbnails,
	 * gives the context to the overview with its default state, and clears the stale flag before
	 * repainting.
	 */
	private void setImagesToComponents()
	{
		// reset navigator state
		m_NavigatorState.initState();
		
		boolean deselect = true;

		m_ImgContext.resetThumbnails(deselect);

		boolean setDefaultState = true;
		if (m_OverviewPanel != null)
			m_OverviewPanel.setImages(m_ImgContext, setDefaultState);

		m_UpdateImageView = false;
		
		repaint();
	}
	
	public void setDRTab(){
		// Restores the overview to the tab of the last double click, then collapses the dental
		// record in both directions.
		if (m_OverviewPanel != null)
			m_OverviewPanel.setDRTab(m_DoubleClickTab);
		m_DRModule.getDentalRecordServices().getDentalRecord().collapseVertical();
		m_DRModule.getDentalRecordServices().getDentalRecord().collapseHorizontal();
	}
	@Override
	public String isBusyOnBackground() {
		return null;
	}
}
