/*
 * Shows a dialog that lists the current patient's images and lets the user tick which ones belong
 * to the open cloud case. Pressing the update button adds newly ticked images to the case and
 * removes unticked ones through the CloudCaseManager. Both constructors run initDlg, which stores
 * the collaborators and then builds the GUI. createGUI starts a background loader that fills the
 * shared ImgLoader, preselects images already in the case, and then enables the update button on
 * the Swing thread. The update handler reads the selection flags from that same ImgLoader, decides
 * stacked images as a group by a weighted vote, picks a packaging route per image type, and
 * finally refreshes the case view and disposes the dialog.
 */
package vallanix.cloud;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import belsatec.cloud.CloudCaseManager;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.types.IImgLoaderListener;
import belsatec.types.ImgLoader;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.ui.PseudoButtonPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import vallanix.tools.CadCamCaseFactory;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.cadcam.CadCamCaseObj;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;

import solmetra.types.CPatient;

public class CloudImageSelectorDlg extends RxDialog
{
	IRxApplication m_App;
	IImagingProxy m_ImagingProxy;
	CPatient m_cpatient;
	JButton m_updateToCaseBtn;
	CloudCaseManager m_cloudCaseManager;
	CloudCaseView m_caseView;
	/**
	 * Progress callbacks from the loader go to the no-op implementation created in createGUI, so
	 * they have no effect.
	 */
	IImgLoaderListener m_ImgLoaderListener;
	/**
	 * Holds the loaded images and their selection flags. It is shared by the loader thread, the
	 * overview adapter and the update handler, so it must exist before loadImagesInThread runs.
	 */
	ImgLoader m_imgLoader;
	/**
	 * Set while the update handler works and reset with setCursor(null) in its finally block.
	 */
	protected static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	/**
	 * Owner window, used to centre the dialog and as the parent of the licence warning.
	 */
	Window m_frame;

	/**
	 * Packaging route chosen per image by determineImageType; addImageToCase maps each value to an
	 * init2DCloudPackage or init3DCloudPackage call.
	 */
	private enum ImType
	{
		ATTACHMENT_FILE,
		CADCAM_CASE,
		IMAGE_2D,
		IMAGE_3D,
		MODEL_ANALYZER_CASE,
		SURFACE_SCAN,
		SD_CASE
	}

	/**
	 * Variant with a dialog as owner; both constructors pass the same title and flags to RxDialog
	 * and then defer to initDlg.
	 */
	public CloudImageSelectorDlg(JDialog frame, IRxApplication app, final CPatient currentPatient,
			CloudCaseManager cloudCaseManager, CloudCaseView parentView)
	{
		super(frame, ResBase.L_ADD_IMAGES_TO_CASE, true, true, false);
		initDlg(frame, app, currentPatient, cloudCaseManager, parentView);
	}
	
	public CloudImageSelectorDlg(Frame frame, IRxApplication app, final CPatient currentPatient,
			CloudCaseManager cloudCaseManager, CloudCaseView parentView)
	{
		super(frame, ResBase.L_ADD_IMAGES_TO_CASE, true, true, false);
		initDlg(frame, app, currentPatient, cloudCaseManager, parentView);
	}
	
	/**
	 * Collaborators are stored before createGUI because the GUI code reads m_cpatient, m_App,
	 * m_ImagingProxy and m_cloudCaseManager and immediately starts the loader thread. Positioning
	 * follows createGUI so that the packed size is known.
	 */
	private void initDlg(Window frame, IRxApplication app, final CPatient currentPatient,
			CloudCaseManager cloudCaseManager, CloudCaseView parentView)
	{
		m_frame = frame;
		m_App = app;
		m_ImagingProxy = app.getImagingProxy();
		m_cpatient = currentPatient;
		m_cloudCaseManager = cloudCaseManager;
		m_caseView = parentView;
		createGUI();
		setLocationRelativeTo(frame);
	}

	private void createGUI()
	{
		// The loader is bound to the patient and is filled only by loadImagesInThread.
		m_imgLoader = new ImgLoader(m_cpatient);
		m_ImgLoaderListener = new IImgLoaderListener()
		{
			@Override
			public void setNumImages(int nImg)
			{
			}
			@Override
			public void setNumImagesLoaded(int nLoaded)
			{
			}
		};
		
		ImageOverviewAdapter adap = new ImageOverviewAdapter(m_App)
		{
			// Debounce state for prepareImageDblClicked: one timer reused for the dialog's
			// lifetime, plus the id of the most recent request.
			Timer waiter_timer = null;
			int wait_imageid;
			@Override
			public void imageDblClicked(Object cdimage)
			{
				if (!(cdimage instanceof CDecodedImage))
					return;
				
				// Only logs: the id of the clicked image and then the id of the first image in the
				// loader list flagged selected, which need not be the clicked one.
				RxLogWriter.LOG.debug("IMAGEIDIN:" + ((CDecodedImage)cdimage).getImageInfo().getImageID());
				ImageInfo ii = null;
				ArrayList<CDecodedImage> picsa = m_imgLoader.getImages(99);
				for (CDecodedImage pic : picsa)
				{
					if (pic.isSelected())
					{
						ii = pic.getImageInfo();
						break;
					}
				}
				if (ii!=null) // using as a sign to check if a selected image was found
					RxLogWriter.LOG.debug("IMAGEIDOUT:" + ii.getImageID());
				return;
			}
			
			@Override
			public void selectionChanged()
			{
				// m_ImageOverview can still be null here because the adapter is handed to the
				// panel's constructor before that field is assigned.
				if (m_ImageOverview == null)
					return;
				// Finds the first selected image in loader order and counts the unselected images
				// before it in s. For example, five images with only the third selected give s =
				// 2, c = 5 and imageid of the third. With no selection, s equals c and imageid
				// stays 0, so no button is highlighted and no scroll is requested.
				ArrayList<CDecodedImage> picsa = m_imgLoader.getImages(99);
				int c = picsa.size();
				int s = 0;
				
				int imageid = 0;
				int cat_offset = 0;
				
				for (Iterator<CDecodedImage> it = picsa.iterator(); it.hasNext();)
				{
					CDecodedImage pic = it.next();
					if (pic.isSelected() == false)
					{	
						s++;
						continue;
					}
					imageid = pic.getImageID();

					// cat_offset is a multiple of cat_header_size (72). Type 5 gives 72. Type 8
					// gives 144, 216 or 288 depending on the type of its first active surface
					// overlay. Any other type gives 288. A type 8 image without overlays leaves it
					// at 0.
					if (pic.getImageType() == 5)
						cat_offset = cat_header_size;
					else if (pic.getImageType() == 8)
					{
						LinkedList<CSurfaceOverlay> csurfs = pic.getCImage().getActiveCSurfaceOverlays();
						if (csurfs != null && !csurfs.isEmpty())
						{
							CSurfaceOverlay cso = csurfs.getFirst();
							if (cso.getOverlayType() == 8)
								cat_offset = cat_header_size * 2;
							else if (cso.getOverlayType() == 9)
								cat_offset = cat_header_size * 3;
							else
								cat_offset = cat_header_size * 4;
						}
						else
						{
							RxLogWriter.LOG.info("No surfaces to determine cat size");
						}
					}
					else
						cat_offset = cat_header_size * 4;
					// Only the first selected image is examined.
					break;
				}
				// Clears every highlight before marking at most one button, so only the first
				// selected image's button can stay highlighted.
				if (m_ImageButtons != null)
					for (PseudoButtonPanel pbp : m_ImageButtons.values())
					{
						pbp.setSelected(false);
					}
				if (imageid != 0 && m_ImageButtons != null)
				{
					PseudoButtonPanel pbp = m_ImageButtons.get(imageid);
					if (pbp != null) pbp.setSelected(true);
				}
				// s < c holds only when a selected image was found, which also rules out an empty
				// list.
				if (s < c && c > 0)
					scrollToImage(imageid, s, c, cat_offset);
				return;
			}
			
			@Override
			public void refreshImageList(boolean flush)
			{
				// Copies each image's comment attribute into its label in m_CommentLabels. Missing
				// or blank comments become a single space, and images without a label are skipped.
				ArrayList<CDecodedImage> picsa = m_imgLoader.getImages(99);
				int c = 0;
				
				for (Iterator<CDecodedImage> it = picsa.iterator(); it.hasNext();)
				{
					CDecodedImage pic = it.next();
					c++;
					String comments = pic.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS);
					if (comments == null || comments.trim().length() < 1)
						comments = " ";
					JLabel l = m_CommentLabels.get(pic.getImageID());
					if (l != null)
					{
						l.setText(comments);
					}
				}
			}
			
			@Override
			public void prepareImageDblClicked(Object image)
			{
				
				if (!(image instanceof CDecodedImage))
					return;
				CDecodedImage cdi = (CDecodedImage)image;
				// A later request overrides any pending earlier one, because only the id stored
				// here is read when the timer fires.
				wait_imageid = cdi.getImageID();
				
				// The timer already exists, so it is restarted and the 500 ms delay counts from
				// this call; rapid requests therefore end in a single scrollToImage call for the
				// last image.
				if (waiter_timer!=null)
				{
					RxLogWriter.LOG.debug("Timer was running:restart it!");
					waiter_timer.restart();
					return;
				}
				
				// First request only: the timer stops itself after firing once, and later requests
				// reuse it through restart instead of creating another.
				waiter_timer = new javax.swing.Timer(500, new AbstractAction()
				{
					public void actionPerformed(ActionEvent ae)
					{
						RxLogWriter.LOG.debug("Waiter timer 500 done");
						((javax.swing.Timer)ae.getSource()).stop();
						scrollToImage(wait_imageid, -1, -1, -1);
					}
				});
				waiter_timer.start();
			}
		};
		
		// The reported minimum size only grows, so the overview keeps the largest size it has needed.
		m_ImageOverview = new ImgOverviewPanel2(m_App, null, adap, null, null, true,
				false, false)
		{
			@Override
			public Dimension getMinimumSize()
			{
				Dimension d = super.getMinimumSize();
				m_MinimumSize.width = Math.max(m_MinimumSize.width, d.width);
				m_MinimumSize.height = Math.max(m_MinimumSize.height, d.height);
				return m_MinimumSize;
			}
		};
		m_ImageOverview.setCloudBrowserMode();
		loadImagesInThread();
		m_updateToCaseBtn = new JButton(ResBase.L_UPDATE_CASE);
		// Enabled by the loader once it has preselected the images already in the case.
		m_updateToCaseBtn.setEnabled(false);
    	
        // Glue before the button pushes it to the right edge of the row.
        JPanel bottomRowPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        bottomRowPanel.add(Box.createHorizontalGlue());
        bottomRowPanel.add(m_updateToCaseBtn);
        
        m_updateToCaseBtn.addActionListener(new ActionListener()
        {
			private ImType determineImageType(CDecodedImage cdimage) throws Exception
			{
				// Maps raw type and subtype to an ImType. Type 9 with subtype 130 is a CAD/CAM
				// case; other type 9 files are SmileDesign cases when flagged as such, and
				// attachments otherwise. Type 5 is 3D with subtype 1 and 2D otherwise. Unlisted
				// types throw, and addImageToCase logs that and skips the image.
				switch (cdimage.getImageType())
				{
					case 9:
						{
							if (cdimage.getCImage().getImageSubType() == 130)
								return ImType.CADCAM_CASE;
							// The file could also belong to a SmileDesign project
							else if (cdimage.getCImage().isSmileDesignSmilePhotoImage() || cdimage.getCImage().isSmileDesignIntraPhotoImage())
								return ImType.SD_CASE;
							else
								return ImType.ATTACHMENT_FILE;
						}
					case 5:
						{
							if (cdimage.getCImage().getImageSubType() == 1)
								return ImType.IMAGE_3D;
							else
								return ImType.IMAGE_2D;
						}
					case 12:
						return ImType.MODEL_ANALYZER_CASE;
					case 1:
					case 2:
					case 3:
					case 4:
					case 6:
					case 7:
					case 13:
					case 14:
					case 15:
						{
							//Image can be SmileDesign 2D photo
							if (cdimage.getCImage().isSmileDesignSmilePhotoImage() || cdimage.getCImage().isSmileDesignIntraPhotoImage())
								return ImType.SD_CASE;
							else
								return ImType.IMAGE_2D;
						}
					case 8:
						return ImType.SURFACE_SCAN;
					default:
						throw new Exception("Unknown image type: " + cdimage.getImageType());
				}
			}
        	
            @Override
            public void actionPerformed(ActionEvent arg0)
            {
				try {
					setCursor(WAIT_CURSOR);
					ArrayList<CDecodedImage> picsa = m_imgLoader.getImages();
					// Per-stack vote: each member adds 20 if selected and 10 if not, and the count
					// map records the members. The later average therefore lies between 10 (none
					// selected) and 20 (all selected).
					HashMap<String, Double> imageStackSelectionsWeightSum = new HashMap<String, Double>();
					HashMap<String, Double> imageStackSelectionsCount = new HashMap<String, Double>();
					int forbiddenCadCamImages = 0;
					// When isFeatureLicensed(51) returns true, unstacked CAD/CAM STL images that
					// would be added are counted instead of added, and a warning is shown after
					// the loops.
					boolean cadCamImageExpForbidden = m_App.isFeatureLicensed(51);
					for (Iterator<CDecodedImage> it = picsa.iterator(); it.hasNext();)
					{
						CDecodedImage cdimage = it.next();
		        		boolean isImageSelected = cdimage.isSelected();
		        		// Images without a stack id are decided individually right here. Selected
		        		// and not in the case means add; unselected and in the case means remove;
		        		// anything else is left alone.
		        		String stackId = getImageStackID(cdimage.getCImage().getAttributes());
		        		if (stackId == null || stackId.isEmpty())
		        		{
		        			boolean isImageInCurrentCase = m_cloudCaseManager.isImageInCase(cdimage.getImageID());
		        			if (isImageSelected)
		        			{
		        				if (!isImageInCurrentCase)
		        				{
			        				RxLogWriter.LOG.debug("Adding selected image " + cdimage.getImageID());
			        				boolean isCadCamImage = cdimage.getCImage() != null ? cdimage.getCImage().isCadCamSTL() : false;
			        				if (isCadCamImage && cadCamImageExpForbidden)
			        				{
			        					forbiddenCadCamImages++;
			        				}
			        				else
			        				{
				        				addImageToCase(cdimage);
			        				}
		        				}
		        			}
		        			else
		        			{
		        				if (isImageInCurrentCase)
		        				{
			        				RxLogWriter.LOG.debug("Removing unselected image " + cdimage.getImageID());
		        					removeImageFromCase(cdimage);
		        				}
		        			}
		        			
		        			continue;
		        		}
		        		// The first member of a stack seeds both maps, and later members
		        		// accumulate into them.
		        		if (!imageStackSelectionsWeightSum.containsKey(stackId))
		        		{
		        			double selectionValue = isImageSelected ? 20 : 10;
		        			imageStackSelectionsWeightSum.put(stackId, selectionValue);
		        			imageStackSelectionsCount.put(stackId, (double)1);
		        		}
		        		else
		        		{
		        			Double stackSelectionSum = imageStackSelectionsWeightSum.get(stackId);
		        			double selectionValue = isImageSelected ? 20 : 10;
		        			double newStackSelSumVal = stackSelectionSum + selectionValue;
		        			imageStackSelectionsWeightSum.put(stackId, newStackSelSumVal);
		        			Double stackSelectionCount = imageStackSelectionsCount.get(stackId);
		        			double newStackSelCountVal = stackSelectionCount + 1;
		        			imageStackSelectionsCount.put(stackId, newStackSelCountVal);	        			
		        		}
		        	}

					// The second pass applies each stack's vote to every member, so all images of
					// one stack are brought into or out of the case together.
					for (Iterator<CDecodedImage> it = picsa.iterator(); it.hasNext();)
					{
						CDecodedImage cdimage = it.next();
		        		String stackId = getImageStackID(cdimage.getCImage().getAttributes());
		        		if (stackId == null || stackId.isEmpty())
		        			continue;
        				double stackSelectionSum = imageStackSelectionsWeightSum.get(stackId);
        				double stackSelectionCount = imageStackSelectionsCount.get(stackId);
        				double stackSelectionValue = stackSelectionCount > 0 ? (stackSelectionSum / stackSelectionCount) : 10.0;
		        		// Traced with 4 members: 1 selected gives (20+30)/4 = 12.5, so the stack
		        		// is selected. 2 selected give 60/4 = 15 and 3 selected give 17.5, both
		        		// not selected. All 4 give 20, selected; none give 10, not selected.
		        		boolean isStackSelected = ((stackSelectionValue > 10) && (stackSelectionValue < 15)) || (stackSelectionValue == 20);
	        			boolean isImageInCurrentCase = m_cloudCaseManager.isImageInCase(cdimage.getImageID());
		        		if (isStackSelected)
		        		{
		        			if (!isImageInCurrentCase)
		        			{
		        				RxLogWriter.LOG.debug("Adding selected stack image " + cdimage.getImageID());
		        				addImageToCase(cdimage);
		        			}
		        		}
		        		else
		        		{
		        			if (isImageInCurrentCase)
		        			{
		        				RxLogWriter.LOG.debug("Removing unselected stack image " + cdimage.getImageID());
		        				removeImageFromCase(cdimage);
		        			}
		        		}
		        	}
					// Runs only after every add and remove, so the cleanup and the view refresh
					// see the final case contents.
					m_cloudCaseManager.removeRedundantEmptySubCases();
					m_cloudCaseManager.populateCloudCaseInView(false);
					
					if (forbiddenCadCamImages > 0)
					{
						RxLogWriter.LOG.info("CAD/CAM stl export prevented for some images: "+forbiddenCadCamImages);
						JOptionPane.showMessageDialog(m_frame, "CAD/CAM STL model not exported due to license restriction.", RxText.L_WARNING, JOptionPane.INFORMATION_MESSAGE);
					}
				} 
				catch (Exception ee)
				{
					RxLogWriter.LOG.catching(ee);
				}
				finally
				{
					setCursor(null);
				}
				
				// Reached after the finally block, so the dialog closes even when the update threw
				// part way, keeping any changes already made.
				close();
            }
            
            private void removeImageFromCase(CDecodedImage cdimage)
            {
				// The returned flag is only logged.
				boolean imageRemoved = m_cloudCaseManager.removeImageFromCase(cdimage.getImageID());
				RxLogWriter.LOG.debug("Image " + cdimage.getImageID() + " was removed: " + imageRemoved);
			}

			public void addImageToCase(CDecodedImage cdimage)
            {
				ImType imageType;
				try
				{
					// An unknown type aborts this image only; the caller goes on with the
					// remaining images.
					imageType = determineImageType(cdimage);
				}
				catch (Exception e)
				{
					RxLogWriter.LOG.info(e.toString());
					RxLogWriter.LOG.catching(e);
					return;
				}
				
				// Refreshes the cached CImage contents from the server before packaging; a failed
				// or null fetch keeps the existing contents.
				if (m_ImagingProxy != null)
				{
					try
					{
						CImage tempCimage = m_ImagingProxy.getCImage(cdimage.getImageInfo(), false, false);
						if (tempCimage != null)
							cdimage.getCImage().updateContents(tempCimage);
					}
					catch (Exception e)
					{
						RxLogWriter.LOG.catching(e);
					}
				}
				
                // 2D images and attachments go to the 2D package one at a time, each call with a
                // single-element list.
                if (imageType == ImType.IMAGE_2D || imageType == ImType.ATTACHMENT_FILE)
				{
					LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>();
					images.add(cdimage);
					RxLogWriter.LOG.debug("Adding to 2D case image " + cdimage.getImageID());
					m_cloudCaseManager.init2DCloudPackage(images, false);
				}
				else if (imageType == ImType.IMAGE_3D)
				{
					// Each lookup failure is logged and leaves an empty list, so the volume is
					// still packaged without fitted models or profaces.
					ArrayList<CSurfaceOverlay> fittedSTLs = new ArrayList<CSurfaceOverlay>();
					ArrayList<CImage> fittedProfaces = new ArrayList<CImage>();

		        	try
		        	{
		        		fittedSTLs = getFittedSTLImplants();
		        	}
		        	catch (Exception e)
		        	{
		        		RxLogWriter.LOG.info("Failed to fetch fitted models for the volume: " + e.getMessage());
		        	}
		        	
		        	try
		        	{
		        		fittedProfaces = getActiveProfaceCImages(cdimage.getImageID());
		        	}
		        	catch (Exception e)
		        	{
		        		RxLogWriter.LOG.info("Failed to fetch fitted profaces for the volume: " + e.getMessage());
		        	}
		        	
					m_cloudCaseManager.init3DCloudPackage(cdimage.getCImage(), null, fittedSTLs,
							fittedProfaces, false, null);
				}
				else if (imageType == ImType.SURFACE_SCAN)
				{
					// Surface scans become the surface list of a 3D package with the surface flag
					// set, with no volume and no CAD/CAM case.
					LinkedList<CImage> images = new LinkedList<CImage>();
					images.add(cdimage.getCImage());
					m_cloudCaseManager.init3DCloudPackage(null, images, null, null, true, null);
				}
				else if (imageType == ImType.CADCAM_CASE)
				{
					// The case object bundles the image with the related surface models and
					// order-form PDFs found by generateCadCamCaseObj.
					CadCamCaseObj cadCamCase = generateCadCamCaseObj(cdimage);
					if (cadCamCase != null)
					{
						m_cloudCaseManager.init3DCloudPackage(null, null, null, null, false, cadCamCase);
					}
					else
					{
						RxLogWriter.LOG.info("Unexpectedly CAD/CAM case export data was not generated for image: " + (cdimage != null ? cdimage.getImageID() : "null"));
					}
				}
				else if (imageType == ImType.SD_CASE)
				{
					LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>();
					images.add(cdimage);
					RxLogWriter.LOG.debug("Adding to SD case image " + cdimage.getImageID());
					m_cloudCaseManager.init2DCloudPackage(images, false);
				}
				else if (imageType == ImType.MODEL_ANALYZER_CASE)
				{
					// A factory failure skips this image. Otherwise the factory's case image and
					// case object fill the 3D package, with empty lists for the other inputs.
					CadCamCaseObj caseObj;
					try
					{
						caseObj = CadCamCaseFactory.generateFromOrthoCase(cdimage.getCImage(), m_ImagingProxy);
					}
					catch (Exception e)
					{
						RxLogWriter.LOG.info(e.toString());
						RxLogWriter.LOG.catching(e);
						return;
					}
					LinkedList<CImage> surfaceModels = new LinkedList<CImage>();
					ArrayList<CSurfaceOverlay> fittedSTLs = new ArrayList<CSurfaceOverlay>();
					ArrayList<CImage> fittedProfaces = new ArrayList<>();
					boolean isSurfaceScanTab = false;
					m_cloudCaseManager.init3DCloudPackage(caseObj.getCaseImgObj(), surfaceModels, fittedSTLs,
							fittedProfaces, isSurfaceScanTab, caseObj);
				}
            }
        });
        
		getContentPane().add(m_ImageOverview);
		getContentPane().add(Box.createVerticalStrut(16));
		getContentPane().add(bottomRowPanel);
		
		// A fixed 1200 by 800 content size is set as minimum, maximum and preferred before pack,
		// so pack sizes the dialog to it.
		Dimension m_dialogDims = new Dimension(1200, 800);
		getContentPane().setMinimumSize(m_dialogDims);
		getContentPane().setMaximumSize(m_dialogDims);
		getContentPane().setPreferredSize(m_dialogDims);
		getContentPane().setSize(m_dialogDims);
		pack();
		validate();
	}

	// Loads the patient's images in a background thread and preselects those already in the case
	public void loadImagesInThread()
	{
		Thread imageLoaderThread = new Thread()
		{
			public void run()
			{
				try
				{
					// Blocking load on this worker thread.
					m_imgLoader.loadImages(m_ImagingProxy, m_ImgLoaderListener, false);

					List<CDecodedImage> attachments = m_imgLoader.getImages(9);
					attachments.removeIf(cdi -> cdi.getImageInfo().getImageSubType() == 140);
					
					ArrayList<CDecodedImage> picsa = m_imgLoader.getImages();
					// Preselects every image already in the cloud case, so the dialog opens
					// showing the case's current contents.
					for (Iterator<CDecodedImage> it = picsa.iterator(); it.hasNext();)
					{
						CDecodedImage cdimage = it.next();
						boolean isInCurrentCase = m_cloudCaseManager.isImageInCase(cdimage.getImageID());
						if (isInCurrentCase)
						{
							cdimage.setSelected(true);
						}
					}
	
				}
				catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}
				// Runs even when loading threw, so the overview shows whatever was loaded and the
				// button is enabled in either case; the Swing components are touched on the event
				// thread.
				SwingUtilities.invokeLater(() -> {
					m_ImageOverview.setImages(m_imgLoader, true);
					m_updateToCaseBtn.setEnabled(true);
				});
			}
		};
		imageLoaderThread.start();
	}
	
    public String getImageStackID(final List<ImageAttrib> imageAttribs)
    {
    	// Returns the string of the first attribute that has status 1, type 171 or 194 and a
    	// non-null string. Returns null for a null or empty list or when nothing matches. Callers
    	// treat an empty string like null.
    	if (imageAttribs == null || imageAttribs.isEmpty())
    		return null;
    	
    	for (ImageAttrib imageAttr : imageAttribs)
    	{
    		if (imageAttr.getStatus() == 1 &&
    				(imageAttr.getAttribType() == 171 ||
    				imageAttr.getAttribType() == 194) &&
    				imageAttr.getStringValue() != null)
    			return imageAttr.getStringValue();
    	}
    	
    	return null;
    }
    
    protected CadCamCaseObj generateCadCamCaseObj(CDecodedImage cdimage)
	{
		// Looks up all of the patient's surface-scan images and keeps those whose
		// attachment-parent attribute equals this image's id. A lookup failure ends the search and
		// keeps what was found so far.
		LinkedList<CImage> smImages = new LinkedList<CImage>();
		CadCamCaseObj caseToExport = null;
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setPatientID(cdimage.getCImage().getImageInfo().getPatientID());
		imageInfo.setImageType(CImage.TYPE_SURFACE_SCAN);
		LinkedList<ImageInfo> smImInfos = new LinkedList<ImageInfo>();
		CImage binaryFileCImage = null;
		try
		{
			smImInfos = m_App.getImagingProxy().getImageInfos(imageInfo);
			if (smImInfos != null)
			{
				for (ImageInfo imInfoSearch : smImInfos)
				{
					binaryFileCImage = m_App.getImagingProxy().getCImage(imInfoSearch, false, false);
					if (binaryFileCImage != null)
					{
						ImageAttrib parentRefAttr = binaryFileCImage.getAttrib(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID);
						if (parentRefAttr != null && parentRefAttr.getIntValue() == cdimage.getImageID())
							smImages.add(binaryFileCImage);
					}
				}
			}
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
		ArrayList<CImage> orderFormPDFs = new ArrayList<CImage>();

		ArrayList<CImage> xmlBinCimages = null;
		try
		{
			// Order-form PDFs: for each child binary of subtype 140 of the case image, the first
			// child of subtype 141 is taken. A failure for one child is logged and that child is
			// skipped.
			xmlBinCimages = CadCamCaseFactory.fetchChildBinaryCImagesBySubtype(m_App.getImagingProxy(),
					cdimage.getCImage(), 140);
		} catch (Exception e1)
		{
			RxLogWriter.LOG.error(e1);
		}
		if (xmlBinCimages != null)
		{
			for (CImage xmlBinCimage : xmlBinCimages)
			{
				try
				{
					
					ArrayList<CImage> pdfList = CadCamCaseFactory.fetchChildBinaryCImagesBySubtype(
							m_App.getImagingProxy(), xmlBinCimage, 141);
					if (pdfList != null && !pdfList.isEmpty())
					{
						orderFormPDFs.add(pdfList.get(0));
					}
					// only the first PDF of each order form is used
				}
				catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}
			}
		}

		// Built even when both the model list and the PDF list are empty.
		caseToExport = new CadCamCaseObj(cdimage.getCImage(), smImages, orderFormPDFs, false);
		return caseToExport;
	}
    
    /**
     * Looks up the binary-type image with the same id as caseIm and returns its original data. A
     * failure of the data fetch is logged and yields null, while a failure of the lookup
     * propagates.
     */
    private byte[] fetchRelatedCImageBinaryData(CImage caseIm)
    		throws RemoteException, Exception
	{
		byte[] data = null;
		ImageInfo imInfoSearch = new ImageInfo();
		imInfoSearch.setStatus(1);
		imInfoSearch.setImageType(CImage.TYPE_BINARY);
		imInfoSearch.setImageID(caseIm.getImageID());
		CImage binaryFileCImage = m_App.getImagingProxy().getCImage(imInfoSearch, false, false);
		try
		{
			data = m_App.getImagingProxy().getOrigImageData(binaryFileCImage);
		} 
		catch (Exception ex)
		{
			RxLogWriter.LOG.error(ex);
		}
		return data;
	}
    
	private void close()
	{
		this.dispose();
	}
	
	@Override
	protected void onOK()
	{
		
	}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}
	
	/**
	 * Loaded once per class; its dimensions size the image buttons.
	 */
	public static ImageIcon m_NoPreviewImage = ResImg.loadIcon("icon_no_preview.png");
	static final int defw = m_NoPreviewImage.getIconWidth();
	static final int defh = m_NoPreviewImage.getIconHeight();
	/**
	 * Base unit for the cat_offset values computed in selectionChanged.
	 */
	int cat_header_size = 72;
	int image_button_size = defh + 7;
	
	// image buttons keyed by image id
	HashMap<Integer, PseudoButtonPanel> m_ImageButtons = new HashMap<Integer, PseudoButtonPanel>();
	// comment labels keyed by image id
	HashMap<Integer, JLabel> m_CommentLabels = new HashMap<Integer, JLabel>();
	/**
	 * Assigned in createGUI; read by the adapter callbacks and by the loader's Swing-thread step.
	 */
	ImgOverviewPanel2 m_ImageOverview;
	
	private void scrollToImage(int imageid, int selected, int imagecount, int cat_offset)
	{
		RxLogWriter.LOG.debug("scrollToImage requested but NOT IMPLEMENTED");
	}
	
	private ArrayList<CSurfaceOverlay> getFittedSTLImplants()
	{
		ArrayList<CSurfaceOverlay> fittedSTLs = new ArrayList<CSurfaceOverlay>();
		return fittedSTLs;
	}
	
	private ArrayList<CImage> getActiveProfaceCImages(int volumeImageId)
	{
		ArrayList<CImage> profaceCImages = new ArrayList<CImage>();
		// Only enabled overlays of type 1 are fetched, each by its pf image id.
		int OVERLAY_TYPE_PROFACE = 1;
		try
		{
			if (m_ImagingProxy != null )
			{
				LinkedList<Overlay> overlays = m_ImagingProxy.getOverlays(volumeImageId);
				if (overlays != null)
				{
					for (Overlay overlay : overlays)
					{
        				if (overlay.getType() == OVERLAY_TYPE_PROFACE && overlay.getEnabled() != 0)
        				{
                			CImage cimage = null;
        					// A failed fetch skips just this overlay.
        					try
        					{
        						ImageInfo ii = new ImageInfo();
        						ii.setImageID(overlay.getPfImageID());
        						cimage = m_ImagingProxy.getCImage(ii, false, false);
        					}
        					catch (Exception e)
        					{
        					}
                			if (cimage != null)
                				profaceCImages.add(cimage);
        				}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any other failure returns the profaces collected so far.
			RxLogWriter.LOG.catching(e);
		}
		return profaceCImages;
	}

}
