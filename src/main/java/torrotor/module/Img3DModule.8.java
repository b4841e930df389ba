package torrotor.module;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.uikit.RxPanel;
import torrotor.event.ModuleChangeEvent;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.surgery.SurgeryUI;
import torrotor.ui.VoxelCubeUI;
import vallanix.tools.GlobalStatusText;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import valroro.pmdicom.PMDcmTools;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CBoneSegment;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.SurfaceModel;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import solmetra.types.CUser;

/**
 * This class implements the 3D panel.
 */
public class Img3DModule	extends	RxPanel
						implements	IRxImagingModule,
									IImageLoadListener,
									I3DImagingServices,
									ICloudSteward,
									IModuleLifeCycle
{
	public    IImagingProxy				 m_ImagingProxy;	  // proxy to access imaging server
	public  	LinkedList<ImageInfo> 	 m_CTImages;		  // list of currently opened 3d images
	public  JComboBox<String>			 m_ComboImageList;    // combo box to select opened images

	public IRxApplication m_App;

	public VoxelCubeUI m_VoxelCubeUI;

	public SurfaceScanUI		   m_SurfaceScanUI;

	public SurgeryUI					m_SurgeryUI;

	public ImageController		 m_ImageController;
	protected	RendererPanelRT		 m_RendererPanel;

	protected	CUser		m_CUser;

	public ProgressMonitor				m_ProgressMonitor;
	private Module3dFeatureQueryHelper	m_featureQueryHelper;

	protected	int	m_SurfaceScanIndex  = 6;
	protected	int	m_JawTrackingIndex	= 7;
	private		String 				m_CurrentImage;
	private	RadiologyCtrl3d			m_RadiologyCtrl;

	ActionController			   m_ActionController;
	private SurfaceController m_SurfaceController;

	private boolean m_isMPRClient;

	protected	boolean		first = true;
	private boolean			m_UseJawTrackingTab = false;

	int	call_count = 0;
	long	setcimage_start_time = 0;

	ArrayList<CImage>	m_ImportedProfaceOverlays;
	String				m_GlobalStatusText = null;
	JLabel				m_GlobalStatusLabel = null;

	/**
	 * Shows the given image in this module; changes of the previously shown image are stored first.
	 * @param cimage image to show, or <b>null</b> to clear the module
	 * @param addToList <b>true</b> if the image has to be added to the image list
	 */
	@Override
	public void setCImage(CImage cimage, boolean addToList)
	{
		if (m_VoxelCubeUI == null)
			return;

		call_count++;

		// The previous image comes from the image controller, or else from the current surface
		// scan, so a module showing only a surface scan still gets its changes stored and its
		// views cleared below.
		CImage lastCImage = m_ImageController.getCImage();
		if (lastCImage == null)
			lastCImage = m_SurfaceController.getCurrentScan();

		// if the function gets called with null, even if we previously have no
		// images, just return to not mess anything up.
		if ((lastCImage == null) && (cimage == null))
		{
			RxLogWriter.LOG.debug("Img3DModule:setCImage:called with null but was already null... do nothing");
			return;
		}

		// avoid some needless function calls in the renderer
		if (m_RendererPanel != null)
			m_RendererPanel.m_InSetCImage = true;

		setcimage_start_time = System.nanoTime();

		// Changes are stored only when the previous image's info status is 1 and its type is not
		// 8; a type-8 image only gets the autostorage attribute in the branch further down.
		if ((lastCImage != null) && (lastCImage.getImageInfo().getStatus() == 1)
								 &&  (lastCImage.getImageType() != 8))
		{
			if (lastCImage.isPmImage())
				PMDcmTools.addAutostorageAttrib(lastCImage, (m_CUser != null) ? m_CUser.getPersonID() : 0);

			RxLogWriter.LOG.debug("Img3DModule:setCImage()");

			// The view is stored while the previous image is still loaded in the controller; the
			// controller slots are cleared further down.
			m_ImageController.storeCurrentView();

			byte[] ravolume = null;

			if ((m_RendererPanel != null) && (m_RendererPanel.m_RayTracingPanel != null))
				ravolume = m_RendererPanel.m_RayTracingPanel.getCleanedVolumeBytes();

			// A cleaned volume from the ray-tracing panel is written as binary attribute 1900 of
			// the previous image; a failed write is only logged, so the image switch goes on.
			if (ravolume != null)
			{
				try
				{
					RxLogWriter.LOG.debug("Img3DModule:setCImage:writing cleaned volume data...");
					m_ImageController.saveBinaryFileToImageAttrib(1900, ravolume);
					RxLogWriter.LOG.debug("Img3DModule:setCImage:writing cleaned volume data done.");
				}
				catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}
			}
			else	// perhaps cleaning action was undone - remove from server in this case
			{
				try
				{
					ImageAttrib attr = lastCImage.getAttrib(1900);

					// The server file is deleted only when the image already carries attribute
					// 1900 and the ray-tracing panel reports that its earlier edits were reverted;
					// the attribute status is then set to 3 locally.
					if ((attr != null) && (m_RendererPanel != null) && (m_RendererPanel.m_RayTracingPanel != null) && (m_RendererPanel.m_RayTracingPanel.revertedPreviousEdits()))
					{
						RxLogWriter.LOG.debug("Img3DModule:setCImage:deleting cleaned volume data...");
						m_ImageController.getImagingProxy().deleteImageSpecificBinaryFile(lastCImage, 1900);
						attr.setStatus(3);
					}
				}
				catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}
			}

			// image has modified segment tree??
			ImageAttrib surgerySegmentAttr = lastCImage.getAttrib(1802);

			// @ ToDo: This needs to be improved to check if really something has changed
			boolean saveSurgerySegmentGroups = (((lastCImage instanceof CBoneSegment) && (((CBoneSegment) lastCImage).hasSegmentChilds()))
											||  (surgerySegmentAttr != null));
			boolean devEnv = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_DEV_ENV);

			// With the dev-env property set, or without a surgery root segment, the surgery tree
			// is not re-saved here and only a dirty image is updated.
			if ((!devEnv) && (saveSurgerySegmentGroups) && (m_SurgeryUI!=null) && (m_SurgeryUI.getSurgeryContainer() != null) && (m_SurgeryUI.getSurgeryContainer().getRootSegment() != null))
			{
				m_SurgeryUI.getSurgeryContainer().getRootSegment();

				// The tree is re-saved only if the container reports dirty data, so unchanged
				// surgery data costs no server write.
				boolean isFullOrPartialDirty = m_SurgeryUI.getSurgeryContainer().isAnyDataDirty();

				if (isFullOrPartialDirty)
				{
					RxLogWriter.LOG.info("Updating current Surgery data before image change/close");

					double orig_pixelsize = lastCImage.getPixelSize_mm();

					// don't perform updateSegment, but before re-saving tree childs it might make sense to do it ONCE here if current selected SurgeryMission is an intermediate step
					m_SurgeryUI.getSurgeryContainer().updateIfCurrentIsIntermedOpStep();

					// re-save the surgery segment tree
					m_SurgeryUI.getSurgeryContainer().saveTreeChildsRecursivelyInReversedOrder((CBoneSegment) lastCImage, true, orig_pixelsize, 0, null, null); // forceTreeSave param set TRUE
				}
				else
				{
					RxLogWriter.LOG.info("Current Surgery data already uptodate - no need to re-save before image change/close");
				}
			}
			else if (lastCImage.isDirty())
			{
				RxLogWriter.LOG.debug("Img3DModule:setCImage:updating image");
				m_ImageController.updateCurrentImage();
			}
			else
			{
				RxLogWriter.LOG.debug("Img3DModule:setCImage:no image update needed");
			}
		}
		else if ((lastCImage != null) && (lastCImage.getImageType() == 8) && (lastCImage.isPmImage()))
		{
			PMDcmTools.addAutostorageAttrib(lastCImage, (m_CUser != null) ? m_CUser.getPersonID() : 0);
		}

		// Clearing runs when there was a previous image, or on the first call, and never for an
		// MPR client; first is reset only by an image of type 5.
		if (((lastCImage != null) || (first)) && (!m_isMPRClient))
		{
			boolean isProfaceImage = (cimage != null) && (cimage.getImageInfo() != null) 
					&& (cimage.getImageInfo().getImageType() == 5);
			
			if (isProfaceImage) 
				first = false;
			
			if (lastCImage != null) 
			{
				m_ImageController.clearImage(0);
				m_ImageController.clearImage(1);
				m_ImageController.clearSurfaceImages();
			}

			if (m_SurfaceScanUI == null)
				m_SurfaceController.clearSurfaceModels();
		}

		if (lastCImage != null)
		{
			lastCImage = null;
			System.runFinalization();
		}

		/**
		 * Warn the user if the we have a 3D image which is not stored according to the LPS+ coordinate system
		 */
		if (cimage == null || ImageTools.check3DImageOrientation(cimage))
		{

		}
		else
		{
			// show a dialog asking the user to cancel or accept
			boolean acceptAndContinue = false;

			// display a confirm dialog
			String options[] = new String[] {ResImg3D.L_ACCEPT_AND_CONTINUE, RxText.L_CANCEL};
			int ret = JOptionPane.showOptionDialog(this, ResImg3D.MSG_NON_SUPPORTED_ORIENTATION, ResImg3D.ERR_NON_SUPPORTED_ORIENTATION, JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[1]);
			// Any answer other than the first option, including closing the dialog (-1), abandons
			// the switch; the previous image has already been stored and cleared at this point.
			if(ret == 0)
			{
				acceptAndContinue = true;
			}
			else
			{
				acceptAndContinue = false;
			}

			if(!acceptAndContinue)
			{
				m_CurrentImage = null;
				return;
			}
		}

		// add image to combo box
		if (cimage != null)
		{
			if(addToList){

				// add the image to the combobox
				ImageInfo	ii = new ImageInfo(cimage.getImageInfo());
				// The list is created on demand, and the copied info goes to the front, so
				// setImageList with setFirst selects index 0, which is this image.
				if (m_CTImages == null)
					m_CTImages = new LinkedList<>();
				m_CTImages.addFirst(ii);

				boolean forcedResetWasNecessary = true;
				// With forcedReset true, setImageList calls this method again with null before the
				// new image is handed to the controllers below.
				setImageList(m_CTImages, true, forcedResetWasNecessary);
				// select the image(ii) is unecessary - it is done by setImageList()
			}
		}

		// here we may already have the CBoneSelf (non abstract) image instance of "cimage"
		if ((cimage != null) && ((cimage.getImageInfo() == null) || (cimage.getImageInfo().getImageType() != 5)))
		{
			if (	(m_featureQueryHelper.isSurfaceScanEnabled() || m_featureQueryHelper.isJawTrackingEnabled()) &&
					!m_UseJawTrackingTab &&
					(cimage.getImageInfo().getImageSubType() != 112)
				)
			{
				// if necessary load a new surface model
				m_SurfaceController.setCImage(cimage);

				if (m_SurfaceController.getSurfaceModels() == null)
					m_SurfaceController.loadSurfaceModels(cimage);
			}
		}
		else
		{
			// A null image also reaches this branch, which empties both controller slots.
			m_ImageController.setCImage(cimage, 0);
			m_ImageController.setCImage(null, 1);

			if (m_ImageController.imageAvailable())
			{
				// Pending imported overlays are handed to the surface controller once and then
				// dropped.
				if ((m_ImportedProfaceOverlays != null) && (m_ImportedProfaceOverlays.size() > 0))
				{
					for (CImage overlay : m_ImportedProfaceOverlays)
						m_SurfaceController.addOverlay(overlay);
					m_ImportedProfaceOverlays = null;
				}

				if (m_SurfaceController.getSurfaceModels() == null)
					m_SurfaceController.loadSurfaceModels(null);

				// When surface models exist but no scan is current, the owner image of the first
				// model becomes the current scan.
				if ((m_SurfaceController.hasSurfaceModels()) && (m_SurfaceController.getCurrentScan() == null))
				{
					SurfaceModel first_model = (SurfaceModel) m_SurfaceController.getSurfaceModels().get(0);
					CImage owner_cimage = first_model.getOwnerCImage();
					m_SurfaceController.setCImage(owner_cimage);
				}

				byte[] ravolume = null;

				try
				{
					// image already has edit results??
					ImageAttrib attr = cimage.getAttrib(1900);
					// Edited volume data is loaded only when attribute 1900 is present; a failed
					// load is logged and the volume is shown unedited.
					if (attr != null)
					{
						RxLogWriter.LOG.debug("Img3DModule:setCImage:trying to load edited volume data");
						ravolume = m_ImageController.getImageAttribBinaryFile(1900);
					}
					else
					{
						RxLogWriter.LOG.debug("Img3DModule:setCImage:image has no edited volume data");
					}
				}
				catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}

				if ((ravolume != null) && (m_RendererPanel != null) && (m_RendererPanel.m_RayTracingPanel != null))
					m_RendererPanel.m_RayTracingPanel.setCleanedVolumeBytes(ravolume);
			}
		}

		// reset view orientations for both explorer and panoramic
		m_ImageController.resetExplorerOrientations();
		m_ImageController.resetPanoramicOrientations();

		// enable imaging buttons
		if ((cimage == null) || (cimage.getImageType() == 5))
		{
			enableImagingButtons(cimage != null, false);
		}

		int tabindex = 0;

		// activate image
		if (cimage != null)
		{
			if (m_ImageController.imageAvailable())
				m_ImageController.openImage();
			else if (m_SurfaceController.imageAvailable())
			{
				if (m_ProgressMonitor != null)
					m_ProgressMonitor.close();

				m_ImageController.fireOpenSurfaceImageEvent();
			}

			if (cimage.getImageType() == 5)
			{
				double pixelsize = cimage.getPixelSize_mm();

				// Dimensions come from attributes 140 to 142, falling back to the raw image width,
				// height and frame count when an attribute is 0 or less.
				int x = cimage.getIntAttrib(140);	if (x <= 0) x = cimage.getRawImage().getWidth();
				int y = cimage.getIntAttrib(141);	if (y <= 0) y = cimage.getRawImage().getHeight();
				int z = cimage.getIntAttrib(142);	if (z <= 0) z = cimage.getRawImage().getNumFrames();

				double voltage = cimage.getDoubleParam(100);
				double current = cimage.getDoubleParam(101);
				double exptime = cimage.getDoubleParam(102);
				double dap = cimage.getDoubleParam(107);

				String m_VoltageField = null;
				String m_CurrentField = null;
				String m_ExpTimeField = null;
				String m_DapField = null;

				// The numeric exposure values are formatted only when voltage, current and time
				// are all positive; otherwise string attributes 11 to 14 are used.
				if ((exptime > 0) && (current > 0) && (voltage > 0))
				{
					m_VoltageField = String.format(Locale.US, "%.0f", voltage);
					m_CurrentField = String.format(Locale.US, "%.1f", current);
					m_ExpTimeField = String.format(Locale.US, "%.3f", exptime);

					if (dap > 0)
						m_DapField = String.format(Locale.US, "%.0f", dap);
				}
				else
				{
					m_VoltageField = cimage.getStringAttrib(11, "");
					m_CurrentField = cimage.getStringAttrib(12, "");
					m_ExpTimeField = cimage.getStringAttrib(13, "");
					m_DapField = cimage.getStringAttrib(14, "");
				}

				// Pixel size is in mm, so dividing by 10 gives cm; e.g. x = y = 500, z = 400 at
				// 0.2 mm gives "Ø10.0 × 8.0 cm (500 × 500 × 400)".
				double circ = Math.max(x, y) * pixelsize / 10;
				double height = z * pixelsize / 10;

				String size = "\u00d8" + String.format(Locale.US, "%.01f", circ) + " \u00d7 " + String.format(Locale.US, "%.01f", height) + " cm (" + x + " \u00d7 " + y + " \u00d7 " + z + ")";

				m_GlobalStatusText = cimage.getImageDateTime() +
						" - " + size +
						" - " + String.format(Locale.US, "%.03f", pixelsize) + " mm" +
						" - " + m_VoltageField + " kV " + m_CurrentField + " mA " + m_ExpTimeField + " s" +
						" - " + cimage.getStringAttrib(2, "");
			}
			else
				m_GlobalStatusText = cimage.getImageDateTime() + " - " + cimage.getStringAttrib(2, "");

			m_GlobalStatusLabel.setText(m_GlobalStatusText);
			setCurrentUI(m_VoxelCubeUI);			

			// change to a corresponding tab
			if (cimage.getImageType() == 5)
				tabindex = 1;
			else if ((m_featureQueryHelper.isSurfaceScanEnabled() == false) && (m_featureQueryHelper.isJawTrackingEnabled() == false))
				tabindex = 0;	// 3D
			else if ((m_featureQueryHelper.isJawTrackingEnabled()) && (m_UseJawTrackingTab || (cimage.getImageInfo().getImageSubType() == 112)))
			{
				enableJawTrackingButtons(true);
				tabindex = m_JawTrackingIndex;
			}
			else if (m_featureQueryHelper.isSurfaceScanEnabled())
			{
				enableProFaceButtons(true);
				tabindex = m_SurfaceScanIndex;
			}
			else
				tabindex = 0;	// 3D

		}

		else
		{
			if (m_GlobalStatusLabel != null)
				m_GlobalStatusLabel.setText(" ");

			m_GlobalStatusText = null;
			GlobalStatusText.clearStatus();

			tabindex = 0;
		}

		// activate correct module tab if map exists
		try
		{
			// close progress monitor if exists
			if (m_ProgressMonitor != null)
				m_ProgressMonitor.close();

			// select sub module
			if (!selectSubModule(tabindex))
			{
				getCurrentUI().setSizes();

				if (m_RendererPanel != null)
				{
					ModuleChangeEvent changeEvent = new ModuleChangeEvent(this, 3, "E", null);
					m_RendererPanel.moduleChangePerformed(changeEvent);
				}
			}
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.error(ex);
		}

		if (cimage != null)
			RxLogWriter.LOG.debug("Img3DModule:setCImage: imageID: " + cimage.getImageID());

		cimage = null;

		// update status bar (image info), reset crop to default, reset rotation to default
		if (addToList && (m_RendererPanel != null))
			m_RendererPanel.updateSwitches();

		if (m_RendererPanel != null)
		{
			// m_InSetCImage is cleared only in this later event task, so renderer calls stay
			// suppressed for all events queued during this method; Java3D is queued once more so
			// it runs after the ray-tracing update.
			SwingUtilities.invokeLater(new Runnable()
				{
				@Override
				public void run()
				{
					m_RendererPanel.m_InSetCImage = false;
					m_RendererPanel.updateRaytracing();
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							m_RendererPanel.updateJava3D();
							m_ActionController.setGenerationState("E", true);
						}
					});
				}
				});
		}

		// Nanoseconds divided by 1e9 give seconds, e.g. 2,500,000,000 ns is logged as 2.5 s.
		RxLogWriter.LOG.debug("Img3DModule:setCImage:took:" + (float)((System.nanoTime() - setcimage_start_time) / 1000000000.0) + " s");
	}

	/**
	 * Adds the image to the 3D combo box in top right corner
	 * @param ii
	 * @param comment
	 */
	private void addImageToCombo(ImageInfo ii, String comment)
	{
		// Without a given comment, attribute type 2 is fetched from the server; any failure is
		// logged and the entry is shown without a comment.
		if (comment == null)
		{
			try
			{
				ImageAttrib attrib = new ImageAttrib();
				attrib.setImageID(ii.getImageID());
				attrib.setAttribType(2);

				LinkedList<ImageAttrib> attribs = m_ImagingProxy.selectImageAttrib(attrib);
				if (attribs != null && !attribs.isEmpty())
				{
					comment = attribs.getFirst().getStringValue();
				}
			}
			catch (Throwable e)
			{
				RxLogWriter.LOG.error("Failed to get 3D image attribute (comment)", e);
			}
		}

		String text = RxTimeTools.formatDate(ii.getImageDate()) + " " + RxTimeTools.formatTimeWithSecs(ii.getImageTime());
		if (comment != null)
			text += " - " + comment;

		// if the value is already in the list, add a special token to be certain that the name is unique
		int j = m_ComboImageList.getItemCount();
		for (int i = 0; i < j; i++)
		{
			String s = m_ComboImageList.getItemAt(i);
			if (s.equals(text))
				text = text + "(2)";
		}

		m_ComboImageList.addItem(text);
	}

	public SurfaceController getSurfaceController() {
		return m_SurfaceController;
	}

	/**
	 * Sets the images to the panel
	 * @param ctimages
	 * @param setFirst
	 * @param forcedReset
	 */

	public void setImageList(LinkedList<ImageInfo> ctimages, boolean setFirst, boolean forcedReset)
	{
		setImageList(ctimages, null, setFirst, forcedReset);
	}

	/**
	 * m_CTImages is assigned even when there is no combo box.
	 */
	public void setImageList(LinkedList<ImageInfo> ctimages, ArrayList<CDecodedImage> images, boolean setFirst, boolean forcedReset)
	{
		// Set global variable
		m_CTImages = ctimages;

		// Set the combo box
		if (m_ComboImageList == null)
			return;

		m_ComboImageList.removeAllItems();

		if (forcedReset)
		{
			// disable buttons
			enableImagingButtons(false, false);
		}

		if (m_RadiologyCtrl != null)
			m_RadiologyCtrl.set3DImageList(ctimages);


		if (ctimages != null && !ctimages.isEmpty())
		{
			// The loop runs over a copy, because ctimages is the same list as m_CTImages.
			ctimages = (LinkedList<ImageInfo>) ctimages.clone();
			for (ImageInfo ii: ctimages)
			{
				String comment = null;
				boolean showImage = true;
				// images of these sub types are not listed
				if(ii.getImageSubType() == 150 || ii.getImageSubType() == 152)
				{
					showImage = false;
				}

				// The label lets the inner loop leave the whole block once the matching decoded
				// image has supplied the comment.
				mainloop:
				if (images != null)
				{
					for (CDecodedImage cdi: images)
					{
						if (cdi.getImageID() == ii.getImageID())
						{
							comment = cdi.getCImage().getStringAttrib(2);
							break mainloop;
						}
					}
				}

				if(showImage)
				{
					addImageToCombo(ii, comment);
				}
			}

			if(setFirst)
			{
				// select the first and display it
				m_ComboImageList.setSelectedIndex(0);
			}
		}
		// After the list is rebuilt, a forced reset clears the shown image and resets the voxel
		// cube data.
		if (forcedReset)
		{
			// TODO remove medical images if available
			setCImage(null, false);
			m_VoxelCubeUI.getController().resetData(m_VoxelCubeUI.getUIKey());
		}

		repaint();
	}

	@Override
	public boolean setSelectedWithImage(final int imageID)
	{
		/**
		 * Make sure that this module is selected
		 */
		boolean force = true;
		// The module is selected at once; the combo selection is deferred to the event dispatch
		// thread.
		m_App.selectModule(this, force);

		/**
		 * Select the image combo box entry for the image ID later on the event dispatch thread,
		 * after any pending requests.
		 */
		SwingUtilities.invokeLater(() -> {
			int nIndexFound = -1;
			int nIndex = -1;	// Correcting image combo box indices, because the combo box starts counting images from 0

			/**
			 * Search for the image
			 */
			if (m_CTImages != null && !m_CTImages.isEmpty())
				for (ImageInfo image : m_CTImages)
				{
					++nIndex;
					if (image.getImageID() == imageID)
					{
						nIndexFound = nIndex;
						break;
					}
				}

			/**
			 * If we did NOT find the requested image, then return
			 */
			if (nIndexFound == -1)
			{
				RxLogWriter.LOG.debug("(setSelectedWithImage) 3D image having the given ID NOT found!\r\n");
				return;
			}

			/**
			 * Select within the combo box. Caution must be taken as some images may have the same name/DateTime
			 * attributes therefore the selection may not exact.
			 */
			try
			{
				// An out-of-range index is caught and logged, and the image is then not opened.
				m_ComboImageList.setSelectedIndex(nIndexFound);
			}
			catch (Throwable e)
			{
				RxLogWriter.LOG.debug("(setSelectedWithImage) The given 3D Combo box index out of range!\r\n");
				return;
			}

			/**
			 * Perform image open
			 */
			onViewImage();
		});

		// Returns true whether or not the image is found later.
		return true;
	}
}
