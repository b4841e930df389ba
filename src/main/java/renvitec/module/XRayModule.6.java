package renvitec.module;
import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.ui.IntraNavigatorState;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.RxPanel;
import sytavio.radiology.RadiologyController;
import renvitec.ui.MainImageFrame;
import vallanix.patient.PatientSelectionDlg;

import cyrerex.LAFConstants;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;
import solmetra.types.CPatient;
import solmetra.types.CUser;

import branovo.DidapiWrapper;

public class XRayModule 
	extends RxPanel
	implements IRxImagingModule, 
    			IImagingServices,
    			IImgOverviewListener,
    			ICloudSteward,
                IntracamKeyEventHandler.Listener
{
	protected IImagingProxy m_ImagingProxy;
    protected IRxApplication m_App;
    protected Frame m_MainFrame;
    protected CPatient m_CPatient;
    /**
     * This class can also behave like a normal ImgContext that can be used by IImageServices impementations
     */
    protected ImgLoader m_ImgContext;
    protected CUser m_CUser;
    /**
     * Static, so the value is shared by every instance. createToolBar reads it to decide whether
     * the capture group is shown.
     */
    public static DidapiWrapper m_DidapiWrapper = null;
	
    /**
     * The button lists are handed to toolbar panels in createToolBar, one list per group.
     */
    private final LinkedList<AbstractButton> m_CaptureButtons = new LinkedList<AbstractButton>();
    protected final LinkedList<AbstractButton> m_InputButtons = new LinkedList<AbstractButton>();
    protected final LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton>();
    protected final LinkedList<AbstractButton> m_OutputButtons = new LinkedList<AbstractButton>();
    protected final LinkedList<AbstractButton> m_ImportButtons = new LinkedList<AbstractButton>();
    protected final LinkedList<AbstractButton> m_ExportButtons = new LinkedList<AbstractButton>();
    
    
    protected JPanel m_ToolBarPanel;
	
	protected ImgOverviewPanel2 m_OverviewPanel;
	/**
	 * setOverviewImages refreshes every panel in this list. m_OverviewPanel alone decides whether
	 * a refresh or a clear happens, and whose navigator state is saved.
	 */
	protected LinkedList<ImgOverviewPanel2> m_OverviewPanels;
	protected IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();
	
	protected MainImageFrame m_ImageFrame;
   
    private RadiologyController m_RadiologyController;
    private IPermissionService m_PermissionService;
    
	//---------------------------------------------------------------------------
	// IImagingServices implementation ------------------------------------------
	//---------------------------------------------------------------------------

    @Override
	public boolean moveImage(Component source, ArrayList<CDecodedImage> cdimageStack)
	{
		// The permission check comes before any list expansion or dialog, so an unauthorized user
		// sees no patient selection.
		if (!m_PermissionService.checkAnyPermissionWithAuthDlg(76))
		{
			return false;
		}
        
        /*
         if thumbnail is selected to move, selected study has to be passed to the patient selection
         for that reason we'll add all related images instead of study into first list 
         */
        ArrayList<CDecodedImage> toadd = new ArrayList<CDecodedImage>();        
        LinkedList<CStudy> studiesToMove = new LinkedList<CStudy>();
                    
        for ( CDecodedImage cdi : cdimageStack )
        {
            if ( cdi.getImageType() == 9999 )
            {
                CStudy linked = cdi.getThumbnailLinkedStudy();
                studiesToMove.add( linked );
                //get its images and add to list
                for ( CTemplateImage cti : linked.getCTemplateImages() )
                {
                    for( CStudyImage csi : cti.getCStudyImages() )
                    {
                        CDecodedImage instudy = csi.getCDecodedImage();
                        if ( instudy != null )
                        {
                            // Only the caller's original list is searched here, not toadd.
                            boolean found = false;
                            //iterate over main stack to look if it is there
                            //if its not, add it to toadd list
                            for ( CDecodedImage cdi2 : cdimageStack )
                            {
                                if ( cdi2.getImageID() == instudy.getImageID() )
                                {
                                    found = true;
                                    break;
                                }
                            }
                            if ( !found )
                            {
                                toadd.add(instudy);
                            }
                        }
                    }
                }
            }
        }
         //add all images related to studies to main list
        cdimageStack.addAll( toadd );
        
        //Do the check later since locking of both image is required
        if (!checkImageLock(cdimageStack)) {
            return false;
        }
        
        
		PatientSelectionDlg patientSelectionDlg =
				new PatientSelectionDlg(m_MainFrame, m_App.getResourceProxy(), false);
		patientSelectionDlg.setVisible(true);
		
		if (patientSelectionDlg.getReturnValue() == JOptionPane.OK_OPTION)
		{
			CPatient cpatient = patientSelectionDlg.getSelectedPatient();
			
			// Choosing the current patient again is refused with a warning, before anything is
			// written.
			if (cpatient.getPersonID() == m_CPatient.getPersonID())
			{
				JOptionPane.showMessageDialog(this, ResImg.E_MOVE_IMAGE, ResImg.L_MOVE_IMAGE,
						JOptionPane.WARNING_MESSAGE);
				return false;
			}
			
            for (int i = 0; i < cdimageStack.size(); i++)
            {
                CDecodedImage cdimage = (CDecodedImage) cdimageStack.get(i);
                
                //since after adding study images there can be studies (thumbnails) we will not copy
                //we will move linked study of thumbnails too
                if ( cdimage.getImageType() != 9999 )
                {
                   // Attribute updates have their own catch, so a failure here is only logged and
                   // the image is still moved to the new patient.
                   try
                    {
                        // Images of type 5 keep their attributes 4 and 16 unchanged. Only
                        // attribute 102 is touched for them.
                        if (cdimage.getImageType() != 5)
                        {
                            ImageAttrib aStudyInstanceUID = cdimage.getCImage().getAttrib(4);

                            if (aStudyInstanceUID != null)
                            {
                                ImageAttrib aNewStudyInstanceUID = new ImageAttrib(aStudyInstanceUID);
                                aNewStudyInstanceUID.setStatus(3);
                                aNewStudyInstanceUID.setUpdatedBy(m_CUser.getPersonID());
                                aNewStudyInstanceUID.setUpdatedDate(0);
                                aNewStudyInstanceUID.setUpdatedTime(0);

                                m_ImagingProxy.updateImageAttrib(aStudyInstanceUID, aNewStudyInstanceUID);
                            }

                            ImageAttrib aSeriesInstanceUID = cdimage.getCImage().getAttrib(16);

                            if (aSeriesInstanceUID != null)
                            {
                                ImageAttrib aNewSeriesInstanceUID = new ImageAttrib(aSeriesInstanceUID);
                                aNewSeriesInstanceUID.setStatus(3);
                                aNewSeriesInstanceUID.setUpdatedBy(m_CUser.getPersonID());
                                aNewSeriesInstanceUID.setUpdatedDate(0);
                                aNewSeriesInstanceUID.setUpdatedTime(0);

                                m_ImagingProxy.updateImageAttrib(aSeriesInstanceUID, aNewSeriesInstanceUID);
                            }
                        }
                        
                        ImageAttrib attr = cdimage.getCImage().getAttrib(102);
                        // The write is skipped when the value is already 1, which avoids a
                        // redundant server update.
                        if(attr!=null && attr.getIntValue() != 1)
                        {
                            ImageAttrib aNewattr = new ImageAttrib(attr);
                            aNewattr.setIntValue(1);
                            aNewattr.setUpdatedBy(m_CUser.getPersonID());
                            aNewattr.setUpdatedDate(0);
                            aNewattr.setUpdatedTime(0);
                            m_ImagingProxy.updateImageAttrib(attr, aNewattr);
                        }
                    }
                    catch(Throwable ex)
                    {
                        String msg = "XRayModule:moveImage() - Error occured while cleaning up study and series instance UIDs";
                        RxLogWriter.LOG.error(msg, true);
                    }
                    
                    ImageInfo imageInfo = new ImageInfo(cdimage.getImageInfo());
                    imageInfo.setPatientID(cpatient.getPersonID());
                    imageInfo.setUpdatedBy(m_CUser.getPersonID());
                    imageInfo.setUpdatedDate(0);
                    imageInfo.setUpdatedTime(0);
                    
                    CImage cimage = new CImage(imageInfo, null);
                    // The method returns at the first failing image. Images handled before it stay
                    // with the new patient, and studies are not moved.
                    try
                    {                    
                        m_ImagingProxy.updateImage(cimage);

                        //detach the image from its studies unless one of them is moved too
                        boolean alsoMovingStudy = false;
                        // An image keeps its study links only if at least one of those studies is
                        // in studiesToMove. With no studies being moved, or with no study links on
                        // the image, the image is always detached.
                        if (!studiesToMove.isEmpty() && cdimage.getCStudyImages() != null )
                        {
                            for ( CStudyImage csi : cdimage.getCStudyImages() )
                            {
                                int studyId = csi.getStudyImage().getStudyID();
                                for ( CStudy study : studiesToMove )
                                {
                                    if ( study.getStudyID() == studyId )
                                    {
                                        alsoMovingStudy = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if ( !alsoMovingStudy )
                        {
                            // This passes the new ImageInfo, which already carries the target
                            // patient, not the one held by cdimage.
                            m_ImagingProxy.detachImageFromStudies(cimage.getImageInfo());
                        }
                    }
                    catch(Throwable e)
                    {
                        String msg = ResImg.E_UPDATE_IMAGE + " "  +
                                cdimage.getImageID() + "\n" + e;

                        RxLogWriter.LOG.error(msg, true);
                        JOptionPane.showMessageDialog(this, msg,
                                                      ResImg.L_MOVE_IMAGE, 
                                                      JOptionPane.ERROR_MESSAGE);
                        
                        return false;
                    }
                }                         

                // The return value is ignored. The context is reloaded from the server at the end
                // anyway.
                if (m_ImgContext.removeImage(cdimage.getImageID()))
                {	    
                }
            }
            
            //now if a study (thumbnail) is moving too, move it and images of if not previously moved
            for ( CStudy study : studiesToMove )
            {
                Study newStudy = new Study(study.getStudy());
                newStudy.setPatientID(cpatient.getPersonID());
                newStudy.setUpdatedBy(m_CUser.getPersonID());
                newStudy.setUpdatedDate(0);
                newStudy.setUpdatedTime(0);
                
                try
                {
                    m_ImagingProxy.updateStudy(study.getStudy(), newStudy);
                }
                catch(Throwable e)
                {
                    String msg = ResImg.E_UPDATE_IMAGE + " "  +
                        study.getStudyID() + "\n" + e;
        
                    RxLogWriter.LOG.info(msg, true);                
                    JOptionPane.showMessageDialog(this, msg,
                                  ResImg.L_MOVE_IMAGE, 
                                  JOptionPane.ERROR_MESSAGE);
                
                    return false;
                }
                m_ImgContext.removeStudy( study.getStudyID() );        
            }
            
            //show result
            int moved = cdimageStack.size();
            String msg = moved   + " " + ResImg.L_IMAGE_MOVED_TO + " " 
            		+ cpatient.getName(RxSettings.getGN(51, 0));
			JOptionPane.showMessageDialog(this, msg,
					ResImg.L_MOVE_IMAGE, JOptionPane.PLAIN_MESSAGE);
            
            // reload images and studies from the database
            m_ImgContext.loadStudies(m_ImagingProxy);
            m_ImgContext.addImagesToStudies();
            setOverviewImages(false);
            notifyImageLoadListeners();
            
            return true;
		}
		
		return false;
	}

    @Override
    public ImgContext getImageContext() {
        // The context is created lazily. With no current patient the method returns null and
        // leaves the field null, so a later call tries again.
        if (m_ImgContext == null)
        {                       
                CPatient cp = m_App.getCurrentPatient();
                
                if (cp == null) {
                    return null;
                }
                
                ImgLoader  imgLoader = new ImgLoader(cp);

                // A load failure is only logged, and the partly loaded loader is still cached.
                // Later calls then return it without retrying.
                try
                {
                    imgLoader.loadImages(m_ImagingProxy, null, false);
                }
                catch(Throwable ex)
                {
                    RxLogWriter.LOG.error(ex);
                }
               
                m_ImgContext = imgLoader;               
        }
         
        return m_ImgContext;
    }
    
    @Override
    public IRxApplication getApp() { return m_App; }
    
    @Override
    public boolean deleteImage(Component source, CDecodedImage cdimage)
    {
    	ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>(1);
    	cdimageStack.add(cdimage);
        
    	return deleteImage(source, cdimageStack);            
    }

    public boolean deleteImage(Component source, ArrayList<CDecodedImage> imageList)
    {
    	return deleteImage(source, imageList, true);
    }
    
    public boolean deleteImage(Component source, ArrayList<CDecodedImage> imageList, boolean askConfirmation)
    {

        if (!m_PermissionService.authorizedForDelete()) {
            return false;
        }

        if (askConfirmation)
        {
            int ret = JOptionPane.showConfirmDialog(source, ResImg.Q_DELETE_IMAGE, 
                                                    RxText.L_DELETE, JOptionPane.YES_NO_OPTION);

            // Swing defines YES_OPTION and OK_OPTION as the same value, so Yes proceeds.
            if (ret != JOptionPane.OK_OPTION)
            {
                    return false;
            }
        }

        // Each image is deleted and the overview refreshed one at a time. The first failure
        // returns false, and images deleted before it stay deleted.
        for(CDecodedImage cdimage:imageList)
        {
            try
            {
                
                CImage cimage = cdimage.getCImage();
                cimage.resetShapes();//remove shapes                
                m_ImagingProxy.deleteImage(cdimage.getCImage());
                // This status is set only locally, after the server call has succeeded.
                cdimage.getCImage().getImageInfo().setStatus(3);
                
                // Studies are reloaded only when the image was actually in the context.
                if (m_ImgContext.removeImage(cdimage.getImageID()))
                {
                    //update studies and their images
                    m_ImgContext.loadStudies(m_ImagingProxy);
                    m_ImgContext.addImagesToStudies();
                }
                setOverviewImages(false);
                notifyImageLoadListeners();                

            }
            catch(Throwable e)
            {
                String msg = ResImg.E_DELETE_IMAGE + " "  +
                        cdimage.getImageID() + "\n" + e;

                RxLogWriter.LOG.info(msg, true);
                JOptionPane.showMessageDialog(this, msg, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
                
                return false;
            }
        }
      

        return true;
                
    }
	
	@Override
	public boolean inactivateImage(Component source, CDecodedImage cdimage)
	{
            ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>(1);
            cdimageStack.add(cdimage);
            // The temporary list holds exactly one element.
            boolean retValue = inactivateImage(source, cdimageStack);
            cdimageStack.clear();
            cdimageStack = null;
            return retValue;
	}
	
	@Override
	public boolean inactivateImage(Component source, ArrayList<CDecodedImage> cdimage)
	{
            return inactivateImage(source, cdimage, false);
	}
	
        @Override
        public boolean inactivateImage(Component source, ArrayList<CDecodedImage> cdimageStack, boolean attachment)
        {
            return inactivateImage(source, cdimageStack, attachment, true);
        }

	/**
	 * Shows a warning if any of the given images or studies is locked.
	 * @param cdimageStack images to check
	 * @return false if a locked image or study was found
	 */
        private boolean checkImageLock(ArrayList<CDecodedImage> cdimageStack) {
            // The scan stops at the first locked entry, so the message type depends on that entry
            // alone. An empty list returns true.
            boolean isLocked = false;
            boolean isStudy = false;
            for (CDecodedImage cdimage : cdimageStack) {
                if (cdimage.isLocked()) {
                    isLocked = true;
                    if (cdimage.getImageType() == 9999) {
                        isStudy = true;
                    }
                    break;
                }
            }
            if (isLocked) {
                JOptionPane.showMessageDialog(this,
                        isStudy ? ResBase.T_STUDY_IS_LOCKED : ResBase.T_IMAGE_IS_LOCKED,
                        "", 
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }
            return true;
        }
	public boolean inactivateImage(Component source, ArrayList<CDecodedImage> cdimageStack, boolean attachment,
                boolean askConfirmation)
	{
            
            // Locked images stop the call before the permission dialog or confirmation is shown.
            if (!checkImageLock(cdimageStack)) {
                return false;
            }

            if(!m_PermissionService.checkAnyPermissionWithAuthDlg(77, 75))
            {
                return false;
            }
            
            if (askConfirmation)
            {
                int ret = 0;

                if (cdimageStack.size() > 1)
                {
                    ret = JOptionPane.showConfirmDialog(source, 
                                    ResImg.Q_INACTIVATE_IMAGES1, 
                                    RxText.L_INACTIVATE + " " + cdimageStack.size() + 
                                            " " + ResImg.Q_INACTIVATE_IMAGES2, 
                                                                            JOptionPane.YES_NO_OPTION);
                    
                }
                else
                {
                    ret = JOptionPane.showConfirmDialog(source, ResImg.Q_INACTIVATE_IMAGE,
                                                             RxText.L_INACTIVATE, JOptionPane.YES_NO_OPTION);
                }
                    
                // Swing defines YES_OPTION and OK_OPTION as the same value, so a Yes answer passes
                // this test.
                if (ret != JOptionPane.OK_OPTION)
                {
                    return false;
                }
            }

            boolean retValue = true;        
                       
            // A failure is reported and the loop goes on. The method then returns false if any
            // image failed, while the others stay inactivated.
            for(CDecodedImage cdimage:cdimageStack)
            {
               try
               {
                    // imageInfo is the object held by the image, so the copy must be taken before
                    // the setters change it. The copy is what the server receives as the old
                    // value.
                    ImageInfo imageInfo = cdimage.getCImage().getImageInfo();               
                    ImageInfo oldImageInfo = new ImageInfo( imageInfo );
                    imageInfo.setStatus(5);
                    imageInfo.setUpdatedBy(m_CUser.getPersonID());
                    imageInfo.setUpdatedDate(0);
                    imageInfo.setUpdatedTime(0);
            
                    // The server's returned info replaces the local one, so cdimage reflects what
                    // was stored.
                    imageInfo = m_ImagingProxy.updateImageInfo(oldImageInfo, imageInfo);
                    cdimage.getCImage().setImageInfo(imageInfo);
                                   
                    m_ImgContext.removeImage(cdimage.getImageID());
               }
               catch(Throwable e)
               {
                   String msg = ResImg.E_DELETE_IMAGE + " "  +
                           cdimage.getImageID() + "\n" + e;                   

                   RxLogWriter.LOG.info(msg, true);
                   JOptionPane.showMessageDialog(this, msg, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);                   
                   retValue = false;
               }             
            }
            
            // The reload and overview refresh always run, even after failures, so the view matches
            // whatever was stored.
            m_ImgContext.loadStudies(m_ImagingProxy);
            m_ImgContext.addImagesToStudies();
            setOverviewImages(false);
            notifyImageLoadListeners();

            return retValue;
	}

	@Override
	public boolean getSelectedAsFullSized()
	{
		return false;
	}

	//---------------------------------------------------------------------------
	// IImgOverviewListener implementation --------------------------------------
	//---------------------------------------------------------------------------


	@Override
	public void setOverviewImages(boolean resetImageFrame)
	{
		RxLogWriter.LOG.debug("setOverviewImages resetImageFrame: " + resetImageFrame);
		
		if (resetImageFrame)
		{
			m_IntraNavigatorState.initState(); 
		}
		
		if (resetImageFrame)
		{
			// Layout reset failures are logged at debug level only and do not stop the refresh.
			try
			{				
				m_ImageFrame.resetLayout(1);
			}
			catch (Exception e)
			{
				RxLogWriter.LOG.debug(e);
			}
		}
		
		// The overview is cleared when there is no context or its images are not loaded yet.
		if (m_ImgContext != null && m_OverviewPanel != null && m_ImgContext.imagesLoaded())
		{
			m_ImgContext.resetThumbnails(false);
			
			boolean setDefaultState = resetImageFrame;
			// Without a reset, the current navigator state is saved before the panels get new
			// images, so the user's position survives the refresh.
			if (!setDefaultState)
			{
				m_OverviewPanel.saveNavigatorState();
			}
			
			for (ImgOverviewPanel2 op : m_OverviewPanels)
			{
				op.setImages(m_ImgContext, setDefaultState);
				op.setAttachments(m_ImgContext.getImages(9));
			}
			
			// The controller is set only by createRadiologyModule, so it is null when the feature
			// is unlicensed.
			if (m_RadiologyController != null)
			{
				m_RadiologyController.updateThumbnails(m_ImgContext);
			}
		}
		else if (m_OverviewPanel != null)
		{
			m_OverviewPanel.clearImages();
		}
		
		repaint();
	}

	/**
	 * Creates a radiology module and returns reference to it
	 * Depending on the implementation this can be created in a here or from a subclass
	 * @return May be null 
	 */
    protected RadiologyModule createRadiologyModule()
    {
    	RadiologyModule module = null;
        // Without the license this returns null and leaves m_RadiologyController unchanged.
        if (m_App.isFeatureLicensed(125))
        {
            RadiologyModule.createModule(m_App, this, m_ImageFrame, this);
            module = RadiologyModule.getInstance();
            m_RadiologyController = module.getRadiologyController();
        }
        return module;
    }
    
    protected void createToolBar()
    {
        // Buttons are created before the panels below receive the button lists.
        createButtons();
        
        m_ToolBarPanel = new JPanel();
        m_ToolBarPanel.setBackground(LAFConstants.grey7);
        
        m_ToolBarPanel.setLayout(new BoxLayout(m_ToolBarPanel, BoxLayout.X_AXIS));
        
        m_ToolBarPanel.setAlignmentX(0.0f);
        m_ToolBarPanel.setAlignmentY(0.0f);
        
        RomexisToolBar.registerMainToolBar(m_ToolBarPanel, 
                                            RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_HORIZONTAL,
                                            ResBase.L_TOOLBAR_2DIMAGING_HORIZONTAL );
        
        // In viewer mode the import and capture groups are left out entirely.
        if(!RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER))
        {
            m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_IMPORT, m_ImportButtons, 0,
                    RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_HORIZONTAL,
                    RomexisToolBar.TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S1, true, false));
            
            // Capturing modules
            boolean isViso = RxProperties.getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE);
            // The capture group appears only when the static wrapper has been set or the capture
            // property is on.
            if (m_DidapiWrapper != null || isViso)
            {
                JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G0, m_CaptureButtons, 0,
                        RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_HORIZONTAL,
                        RomexisToolBar.TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S2, true, false);
                m_ToolBarPanel.add(LayoutTools.createHorizontalSpacer(48));
                m_ToolBarPanel.add(tbg0);
            }
            m_ToolBarPanel.add(LayoutTools.createHorizontalSpacer(48));
        }
        
        final JPanel tbg1 = RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G1, m_InputButtons, 0, 
                                                                RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_HORIZONTAL,
                                                                RomexisToolBar.TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S3, true, false );
        tbg1.setOpaque(false);
        m_ToolBarPanel.add(tbg1);
        // Glue on both sides of the view group lets it take the spare width. Input stays to the
        // left, and output and export stay to the right.
        m_ToolBarPanel.add(Box.createHorizontalGlue());
        m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G2, m_ViewButtons, 0,
                RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_HORIZONTAL,
                RomexisToolBar.TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S4, true, false));
        m_ToolBarPanel.add(Box.createHorizontalGlue());
        m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G3, m_OutputButtons, 0,
                RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_HORIZONTAL,
                RomexisToolBar.TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S5, true, false));
        
        m_ToolBarPanel.add(LayoutTools.createHorizontalSpacer(48));
        
        m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_EXPORT, m_ExportButtons, 0,
                RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_HORIZONTAL,
                RomexisToolBar.TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S6, true, false));
        m_ToolBarPanel.setAlignmentX(0.0f);
        m_ToolBarPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
    }
 }
