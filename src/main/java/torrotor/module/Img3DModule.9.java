package torrotor.module;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.IPermissionService;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPanel;

import renvitec.module.XRayModule;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanPropertiesDlg;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.surgery.SurgeryContainer;
import torrotor.ui.Img3DPropertiesDlg;
import torrotor.ui.StitchDialog;
import torrotor.ui.VolumePreview;
import torrotor.ui.VoxelCubeUI;
import vallanix.tools.LoginDialog;
import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.typesg.LaunchTarget;
import valroro.types.CWorklistEntry;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageGroupElem;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

/**
 * Swing panel for the 3D imaging module. It owns the volume and surface scan views and their
 * toolbars, and serves the imaging, lifecycle and cloud interfaces.
 */
public class Img3DModule
	extends RxPanel
	implements IRxImagingModule,IImageLoadListener,I3DImagingServices,
	ICloudSteward,IModuleLifeCycle
	{

	public IImagingProxy m_ImagingProxy;
	public IBaseProxy    m_BaseProxy;
	public LinkedList<ImageInfo> m_CTImages;
	public IRxApplication m_App;
	public Device m_ClientWorkstation;
	public CWorklistEntry m_WorklistEntry;
	private IImagingServices m_ImagingServices;
	private IPermissionService m_PermissionService;
	 //################## Imaging Related GUI elements #######################
	public VoxelCubeUI      m_VoxelCubeUI;
	public SurfaceScanUI    m_SurfaceScanUI;
	private MyCardLayout  	m_MainCardLayout;
	public ImageController	m_ImageController;

	public CPatient         m_CPatient;
	 protected CUser         m_CUser;

	protected AbstractButton m_ButtonReset3DView;
	protected AbstractButton m_ButtonIOScanImport;
	protected AbstractButton m_ButtonDicomStorage;
	protected AbstractButton m_ButtonSave2D;
	protected AbstractButton m_ButtonSave3DView;

	protected LinkedList<AbstractButton> m_LaunchButtons = new LinkedList<AbstractButton>();

	protected AbstractButton[]         m_ImagingButtons;
	 protected AbstractButton[]         m_ExplorerButtons;
	 protected AbstractButton[]         m_ProFaceButtons;
	 protected AbstractButton[]         m_CompareButtons;
	protected AbstractButton[]         m_SurgeryButtons;
	
	public JComboBox<String> m_ComboImageList;
	
	
	public ProgressMonitor m_ProgressMonitor;

	public VolumePreview m_VolumePreview;
	private SurfaceController m_SurfaceController;
	private Boolean m_IsViewer = false;
	protected StitchDialog m_StitchDialog;
	Img3DPropertiesDlg m_PropertiesDlg;
	SurfaceScanPropertiesDlg m_SurfaceScanPropertiesDlg;



	/***************************************************************************************************
	**	Enables or disables the imaging buttons; when disabling, the DICOM storage button
	**	follows enableStorage instead
	***************************************************************************************************/
	protected void enableImagingButtons(boolean enable, boolean enableStorage)
	{
		RxLogWriter.LOG.debug("Img3DModule:enableImagingButtons:"+enable);
		if( m_ImagingButtons!=null )
		{
			for(int n=0; n<m_ImagingButtons.length; n++ )
			{
				m_ImagingButtons[ n ].setEnabled( enable );
			}
		}
		
		// Enabling leaves the DICOM storage button to the loop. Disabling sets it to
		// enableStorage, so m_ButtonDicomStorage must be non-null whenever enable is false.
		if( !enable )
		{
			m_ButtonDicomStorage.setEnabled( enableStorage );
		}
	}//enableImagingButtons()
	
	

	//**************************************************************************************************
	private void enableExplorerButtons(boolean enable)
	{
		RxLogWriter.LOG.debug("Img3DModule:enableExploreButtons:"+enable);
		if( m_ExplorerButtons!=null )
		{
			for(int n=0; n<m_ExplorerButtons.length; n++ )
			{
				m_ExplorerButtons[ n ].setEnabled( enable );
			}
		}
	}//enableExplorerButtons()
	
	
	
	//**************************************************************************************************
	public void enableProFaceButtons(boolean enable)
	{
		RxLogWriter.LOG.debug("Img3DModule:enableProFaceButtons:"+enable);
		if( m_ProFaceButtons!=null )
		{
			for(int n=0; n<m_ProFaceButtons.length; n++ )
			{
				m_ProFaceButtons[ n ].setEnabled( enable );
			}
		}
		
		//These volume rendering and processing specific functions should not be invoked 
		//in the 3D Viewer module
		if( m_IsViewer )
		{
			m_ButtonSave3DView.setEnabled( false );
			m_ButtonReset3DView.setEnabled( true );
			m_ButtonSave2D.setEnabled( true );
		}
	}//enableProFaceButtons()
	
	
	
	//**************************************************************************************************
	private void enableCompareButtons(boolean enable)
	{
		RxLogWriter.LOG.debug("Img3DModule:enableCompareButtons:"+enable);
		if( m_CompareButtons!=null )
		{
			for(int n=0; n<m_CompareButtons.length; n++ )
			{
				m_CompareButtons[ n ].setEnabled( enable );
			}
		}
		
		// IO scan import is always the opposite of the compare buttons.
		m_ButtonIOScanImport.setEnabled( !enable );
	}
	
	
	
	//**************************************************************************************************
	private void enableSurgeryButtons(boolean enable)
	{
		RxLogWriter.LOG.debug("Img3DModule:enableSurgeryButtons:"+enable);
		if( m_SurgeryButtons!=null )
		{
			for(int n=0; n<m_SurgeryButtons.length; n++ )
			{
				m_SurgeryButtons[ n ].setEnabled( enable );
			}
		}
	}
	
	
	
	//**************************************************************************************************
	private void enableJawTrackingButtons(boolean enable)
	{
		RxLogWriter.LOG.debug("Img3DModule:enableJawTrackingButtons:"+enable);
		// This toggles the same array as enableProFaceButtons, but without the viewer override.
		if( m_ProFaceButtons!=null )
		{
			for(int n=0; n<m_ProFaceButtons.length; n++ )
			{
				m_ProFaceButtons[ n ].setEnabled( enable );
			}
		}
	}
	
	
	
	/***************************************************************************************************
	**	Shows the stitch dialog and, if a stitch was started, waits for it with a progress monitor
	**	and then displays the saved stitched image.
	***************************************************************************************************/
	protected void onStitch(LinkedList<Integer> imagesToOpen,boolean vertical)
	{
		onStitch( imagesToOpen, vertical, null );
	}

	/**
	 * The dialog is built only when none is kept, so imagesToOpen and vertical take effect only on
	 * first creation. The retry below passes null images and relies on the kept dialog still
	 * holding the earlier ones.
	 */
	protected void onStitch(LinkedList<Integer> imagesToOpen,boolean vertical,final Runnable onStitchingFinished)
	{
		if( m_StitchDialog==null )
		{
			m_StitchDialog =   
				new StitchDialog( 
					this, 
					m_App.getMainFrame(),
					m_CTImages, 
					m_ComboImageList, 
					m_CPatient, 
					m_CUser, 
					m_WorklistEntry, 
					m_ClientWorkstation.getDeviceID(), 
					imagesToOpen,
					vertical );
		}
		
		try{ LoginDialog.centerOnComponent( this, m_StitchDialog ); }
		catch(Exception e)
			{
			RxLogWriter.LOG.catching( e );
			}

		// StitchDialog.m_StitchThread is a static field; a non-null value after the dialog closes
		// is taken to mean a stitch was requested and is waiting to be started here.
		m_StitchDialog.setVisible( true );	//This makes blocking thread wait here while the dialog is still under way

		if( StitchDialog.m_StitchThread!=null )
		{
			 // The trailing spaces widen the message, and so the popup.
			 m_ProgressMonitor = new ProgressMonitor( this,
														ResImg3D.MSG_STITCHING_IMAGE + "                        ",
														ResImg3D.MSG_FILTERING_SOURCE,
														0, 100 );

			 // With both delays at 0, the setProgress call below makes the monitor pop up at once
			 // instead of waiting for later progress updates.
			 m_ProgressMonitor.setMillisToDecideToPopup( 0 );
			 m_ProgressMonitor.setMillisToPopup( 0 );
			 m_ProgressMonitor.setProgress( 1 );

			 //Start the stitching thread of the dialog
			 StitchDialog.m_StitchThread.start();

			 //Create and start the thread that waits for stitching 
			 //to finish next - simulating a blocking modal.
			Thread stitchwait = new Thread( () ->{
				try{
					StitchDialog.m_StitchThread.join();
				}
				catch(InterruptedException ex)
					{
					RxLogWriter.LOG.error(ex);
					}

	    		//after being freed up, re-enter SWING thread and perform the 
	    		//user interface enablements "onto/by itself"
	    		SwingUtilities.invokeLater(() -> {
	    				m_ProgressMonitor.close();
	    				
	    				// A negative return code reopens the dialog on the kept instance.
	    				// onStitchingFinished is passed along, so it runs once, after the final
	    				// attempt.
	    				if( StitchDialog.m_StitchReturnCode<0 )
	    					//error occurred, retry
	        				onStitch( null, vertical, onStitchingFinished );
	    				else
	    				{
	    		    		if( m_StitchDialog.getSavedImage()!=null )
	    		    		{
	    			    		CDecodedImage cdimage = new CDecodedImage( m_StitchDialog.getSavedImage() );
								updateFileModuleCaseList( cdimage );
	
	    		    	    	setCImage( m_StitchDialog.getSavedImage(), true );    		    	    	
	    		    		}
	
	    	    	    	//break the link to StitchDialog (GC)
	    		    		m_StitchDialog = null;
	    		    	    	
	        				// This runs even when no image was saved.
	        				if( onStitchingFinished!=null ) onStitchingFinished.run();
	        				}
	    			});
		    		});
			stitchwait.start();
		}
		else
		{
			// When no stitch was started, the callback runs at once on the calling thread, before
			// the dialog reference is dropped.
			if( onStitchingFinished!=null ) onStitchingFinished.run();

			m_StitchDialog = null;
		}
					
		
	}//onStitch()

	
	//***************************************************************************************************
	// Interface implementation: deletes with confirmation, recursively
	//***************************************************************************************************
	@Override
	public boolean deleteImage(CImage cimage)
	{
		// The interface entry point asks for confirmation and deletes recursively. The
		// two-argument form is never recursive.
		return deleteImage( cimage, true, true );
	}

	public boolean deleteImage(CImage cimage, boolean confirmDelete)
	{
		return deleteImage( cimage, confirmDelete, false );
	}

	public boolean deleteImage(CImage cimage, boolean confirmDelete, boolean deleteRecursively)
	{
		// Permission is checked before any dialog, so an unauthorised user sees no prompt and gets
		// false.
		if( !m_PermissionService.authorizedForDelete() ) {
			return false;
		}
		
		if( confirmDelete )
		{
			int ret = JOptionPane.showConfirmDialog( 
									this, 
									ResImg.Q_INACTIVATE_IMAGE, 
									RxText.L_INACTIVATE, 
									JOptionPane.YES_NO_OPTION );
		
			// Any answer other than Yes, including closing the dialog, cancels the delete.
			if( ret != JOptionPane.YES_OPTION ) return false;
		}
		
		//a surface scan that belongs to an orthodontic case collection may not be deleted
		if( cimage.getImageType() == 8 &&
			cimage.getImageSubType() == 151 )
		{
			LinkedList<ImageInfo> orthoCaseImageInfos = null;

			// Without image info the patient ID is 0, the lookup is skipped, and the collection
			// check below finds nothing to block on.
			int patientId = ( cimage.getImageInfo() != null )? cimage.getImageInfo().getPatientID() : 0;
			
			if( patientId > 0 ) {
				ImageInfo imageInfo = new ImageInfo();
				imageInfo.setImageType( 12 );
				imageInfo.setPatientID( patientId );
				try {
					orthoCaseImageInfos =  m_ImagingProxy.getImageInfos( imageInfo );
				}
				catch(Exception e) {
					RxLogWriter.LOG.catching( e );
					JOptionPane.showMessageDialog( this, 
						ResImg3D.MSG_FAILED_CHECKING_SURFACE_SCAN_OWNER_GROUP,
						RxText.L_INACTIVATE,
						JOptionPane.ERROR_MESSAGE );
					return false;
				}
			}
			
			if( orthoCaseImageInfos != null ) {
				for ( ImageInfo ii : orthoCaseImageInfos ) {
					CImage ownerImage = null;
					try {
						ownerImage =  m_ImagingProxy.getCImage( ii, false, false );
					}
					catch(Exception e) {
						RxLogWriter.LOG.catching( e );
						JOptionPane.showMessageDialog( this, 
							ResImg3D.MSG_FAILED_CHECKING_SURFACE_SCAN_OWNER_GROUP,
							RxText.L_INACTIVATE,
							JOptionPane.ERROR_MESSAGE );
						return false;
					}
					if( ownerImage != null ) {
						// Only the first group of type 4 on each owner image is searched for this
						// scan's image ID.
						CImageGroup group = ownerImage.getFirstImageGroupByType( 4 );
						if( group != null ) {
							for( ImageGroupElem elem : group.getSubElements() ) {
								if (elem.getImageID() == cimage.getImageID()) {
									JOptionPane.showMessageDialog( this, 
										ResImg3D.MSG_SURFACE_MODEL_BELONGS_TO_COLLECTION,
										RxText.L_INACTIVATE,
										JOptionPane.INFORMATION_MESSAGE );
									return false;
								}
							}
						}
					}
				}
			}
		}
		
		// Deleting is a status change to 5 on the image info, sent as an old/new pair. The copy
		// must be taken before the setters below change imageInfo.
		try
		{
			cimage.resetShapes();
			cimage.resetImageData();
			if( deleteRecursively ){
				// Surgery steps and segments are inactivated only for recursive deletes of images
				// whose attribute 1802 holds 1.
				ImageAttrib segmentTypeAttr = cimage.getAttrib( 1802 );
				if( segmentTypeAttr!=null && segmentTypeAttr.getIntValue()==1 ){
					SurgeryContainer.inactivateAllOperationSteps( cimage, m_App );
					SurgeryContainer.inactivateSurgerySegmentsRecursively( cimage, m_App );
				}
			}

			ImageInfo  imageInfo = cimage.getImageInfo();
			ImageInfo  oldImageInfo = new ImageInfo( imageInfo );
			imageInfo.setStatus( 5 );
			imageInfo.setUpdatedBy( m_CUser.getPersonID() );
			imageInfo.setUpdatedDate(0);
			imageInfo.setUpdatedTime(0);
			imageInfo = m_ImagingProxy.updateImageInfo(oldImageInfo,imageInfo);
			cimage.setImageInfo( imageInfo );
		}
		catch(Throwable e)
		{
			RxLogWriter.LOG.catching( e );
			String msg = ResImg.E_UPDATE_IMAGE + " " + cimage.getImageID();
			RxLogWriter.LOG.error(msg,e);
			msg += "\n";
			msg += e.getMessage();
			JOptionPane.showMessageDialog( 
						this, 
						msg, 
						RxText.L_INACTIVATE,
						JOptionPane.ERROR_MESSAGE  );
		}
		finally
		{
			//Remove from all lists, active and selected
			setCImage( null, false );
		}
	
		boolean resetCurrentImage = false;
		updateImageList( resetCurrentImage );

		//now manage all caches in this module
		if( m_CPatient!=null )
		{
			// The decoded-image cache is cleared, and listeners notified, only when a patient is
			// set.
			m_CPatient.removeCDecodedImage( cimage.getImageID() );

			if( m_ImagingServices!=null ) m_ImagingServices.notifyImageLoadListeners();
		}

		return true;
	}

	private void onDelete()
	{
		// Deleting is refused while the voxel cube is busy.
		if( m_VoxelCubeUI.isBusy() )
		{
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}

		CImage cimage = m_ImageController.getCImage();
		boolean surface_tab = false;

		// On the surface card "S", the current surface scan is deleted instead of the controller's
		// image.
		if( m_MainCardLayout.getCurrentCard().equals("S") )
		{
			surface_tab = true;
		}

		if( surface_tab )
		{
			cimage = m_SurfaceController.getCurrentScan();
		}

		deleteImage(cimage);
	}

	//***************************************************************************************************
	public void showProperties(CImage cimage)
	{
		showProperties( cimage, false );
	}

	public void showProperties(CImage cimage, boolean modal)
	{

		// Volumes are checked first. Each dialog kind is single-instance: a request while one is
		// showing is ignored.
		if( cimage != null && cimage.is3dVolume() )
		{
			// if properties dialog already exists in show mode, just return
			if( m_PropertiesDlg != null && m_PropertiesDlg.isShowing() )
			{
				return;
			}

			m_PropertiesDlg = new Img3DPropertiesDlg( m_App.getMainFrame(), m_App.getMainFrame(), m_ImagingProxy, cimage );
			// The volume dialog is modal only on request, while the surface scan dialog is always
			// modal.
			if (modal) {
				m_PropertiesDlg.setModal(true);
			}
			m_PropertiesDlg.setVisible( true );
			int ret = m_PropertiesDlg.getReturnValue();
			// A return value of 0 pushes the edited image back through the image controller.
			if( ret == 0 )
			{
				m_ImageController.updateImage(this, cimage);
			}
		}
		else
		if( cimage != null && cimage.getImageType() == 8)
		{
			// if properties dialog already exists in show mode, just return
			if( m_SurfaceScanPropertiesDlg != null && m_SurfaceScanPropertiesDlg.isShowing() )
			{
				return;
			}
			
			m_SurfaceScanPropertiesDlg = new SurfaceScanPropertiesDlg( m_App.getMainFrame(), m_App.getMainFrame(), m_ImagingProxy, cimage );
			m_SurfaceScanPropertiesDlg.setModal(true);
		
			m_SurfaceScanPropertiesDlg.setVisible( true );
			int ret = m_SurfaceScanPropertiesDlg.getReturnValue();

			if( ret == 0 )
			{
				m_ImageController.updateImage(this, cimage);
			}
	
		}

		//
		// force redraw of the volume table after a modal dialog
		//
		if (modal && m_VolumePreview != null) {
			m_VolumePreview.m_VolumeTable.repaint();
		}
	}
	
	private void onShowProperties()
	{
		CImage cimage = m_ImageController.getCImage();
		if( m_SurfaceScanUI != null && m_SurfaceController.getCurrentScan()!=null && 
				m_MainCardLayout.getCurrentCard().equals("S") )
		{
			// On the surface card a shape must be selected, because the properties shown are those
			// of the selected scan.
			if( m_SurfaceScanUI != null && !m_SurfaceScanUI.isShapeSelected() )
			{
				JOptionPane.showMessageDialog(m_App.getMainFrame(),
											  ResImg3D.MSG_SELECT_IMAGE,
											  ResImg3D.MSG_WARNING,
											  JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			
			int imageID = m_SurfaceScanUI.getCImageIDForSelected();
		
			// The current scan is reused when it is the one selected. Otherwise only its metadata
			// is fetched, without pixels or thumbnail.
			if(m_SurfaceController.getCurrentScan().getImageID() == imageID)
				cimage = m_SurfaceController.getCurrentScan();
			else
			{
				ImageInfo ii = new ImageInfo();
				ii.setImageID(imageID);
				try {
					boolean getPixels = false;
					boolean getThumbnail = false;
					cimage = m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
				} catch (Exception e) {
					RxLogWriter.LOG.error("Img3DModule:onShowProperties() - Failed to get CImage for surface scan", e);
				}
			}
			
		}

		// With nothing to show, no dialog opens.
		if( cimage == null ) return;
		
		showProperties(cimage);
	}
	
	
	private void onLaunchApp(final Component source)
	{
		// With no extra launch buttons, the default target is launched directly without a chooser.
		if( m_LaunchButtons.isEmpty() )
			onLaunchApp( (String)null );
		else
		{
		class LaunchDialog extends RxDialog
			{
			public LaunchDialog()
				{
				super( m_App.getMainFrame(), ResImg.L_LAUNCH_APP, true, false, true );
					
				JPanel base = PanelFactory.createEmptyPanel( 0 );
				 base.setOpaque( false );
				JPanel left = PanelFactory.createEmptyPanel( 1 );
				JPanel right = PanelFactory.createEmptyPanel( 1 );
				base.add( left );
				base.add( right );
				left.setOpaque( false );
				 right.setOpaque( false );
 
				AbstractAction action = new AbstractAction()
					{
					public void actionPerformed(ActionEvent e)
						{
						// The chooser is disposed before the launch starts.
						LaunchDialog.this.dispose();
						Img3DModule.this.onLaunchApp( (String)null );
						}//actionPerformed()
					};
				
				String launchToolTip = ResImg.TIP_LAUNCH_APP;
				// The default target's name replaces the generic tooltip text as the label, when
				// it has one.
				LaunchTarget target = DbTools.getDefaultLaunchTarget( m_BaseProxy, 0, null, 8 );
				if( target!=null && target.getName()!=null )
					launchToolTip = target.getName();
				
				final AbstractButton realButtonLaunchApp = XRayModule.createButton(   
						action,
						ResImg.loadIcon( "icon_launch_app.png" ), 
						ResImg.loadIcon( "icon_launch_app_s.png" ),
						null, 
						ResImg.TIP_LAUNCH_APP, false, false,
						ResImg.L_TB_3DH_LAUNCH, "ResImg.L_TB_3DH_LAUNCH" );
				
				realButtonLaunchApp.setEnabled( true );
				
				left.add( realButtonLaunchApp );
				JLabel l = new JLabel( launchToolTip );
				 l.setVerticalTextPosition( SwingConstants.CENTER );
				Dimension d = l.getPreferredSize();
				 // Labels get a fixed height of 32 so each row on the right pairs with its button
				 // on the left.
				 d.height = 32;
				 LayoutTools.setComponentSize( l, d.width, d.height );
				  right.add( l );
				  
				  //make the label clickable / pressable
				l.addMouseListener( new MouseAdapter()
					{
					public void mouseClicked(MouseEvent me)
						{
					    LaunchDialog.this.dispose();
					    realButtonLaunchApp.doClick();
						}
					});
	
				for(final AbstractButton launch : m_LaunchButtons)
					{
					// A Swing component has only one parent, so adding the launch buttons here
					// moves them into this dialog.
					left.add( launch );
					JLabel l1 = new JLabel( launch.getName() );
					Dimension d1 = l1.getPreferredSize();
					 d1.height = 32;
					 LayoutTools.setComponentSize( l1, d1.width, d1.height );
					  right.add( l1 );
					  
					 //make the label clickable / pressable
					l1.addMouseListener( new MouseAdapter()
						{
						public void mouseClicked(MouseEvent me)
							{
						    LaunchDialog.this.dispose();
						    launch.doClick();
							}
						});
					}//for()
				 
				add( base );
				pack();
				}//LaunchDialog()

			/**
			 * The chooser acts only through its buttons and labels, so OK does nothing.
			 */
			protected void onOK()
				{
				//do the OK action -  in this case, nothing
				}

			//---------------------------------------------------------------------------------------
			protected int getHelpCode()
				{
				return 0;
				}

			}//class LaunchDialog
		
		LaunchDialog ld = new LaunchDialog();
		 // getLocationOnScreen throws if source is not showing, so source must be on screen.
		 Point p = source.getLocationOnScreen();
		  ld.setLocation( p );
		ld.setVisible( true );
		}
	
	}//onLaunchApp()

	};
