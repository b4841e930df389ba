package renvitec.module;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import belsatec.archive.ArchiveTools;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageBrowserPanel;
import belsatec.ui.ImageControl;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.tools.ImgExporter;
import renvitec.ui.ImageAdjustment;
import renvitec.ui.MainImageFrame;

import cyrerex.LAFConstants;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * XRay imaging module that uses an overview panel (ImgOverviewPanel2)
 * and a main image frame with an image adjustment panel.
 */
public class XRayModule extends RxPanel implements 
IRxImagingModule, IImagingServices, IImgOverviewListener,
ICloudSteward, IntracamKeyEventHandler.Listener
{
	
	
	// App context
	protected IImagingProxy m_ImagingProxy;
	protected IRxApplication m_App;

	protected CPatient m_CPatient;
	protected ImgLoader m_ImgContext;
	protected CUser m_CUser;

	protected AbstractButton m_ButtonShowOverview;

	protected ImgOverviewPanel2 m_OverviewPanel;
	
	protected MainImageFrame m_ImageFrame;
	
	private IPermissionService m_PermissionService;

	JPanel fullscreenmain;
	JPanel panelmain;
	JPanel m_MainXPanel;
	ImageAdjustment m_ImageAdjustmentDlg;
	
	/**
	 * One-shot listener used after an archive retrieval: when images are loaded, each requested
	 * image is looked up in the context by its ID and added to the frame unless it is still
	 * archived; then it unregisters itself.
	 */
	private class LTARetrieveListener implements IImageLoadListener
	{
		private LinkedList<ImageInfo> m_imageList;
		public LTARetrieveListener(LinkedList<ImageInfo> imagesToRetrieve)
		{
			m_imageList = imagesToRetrieve;
		}

		@Override
		public void imagesLoaded(ImgContext ctx)
		{
			// add the retrieved images to the main frame
			for (ImageInfo ii : m_imageList)
			{
				// get the CDecodedImage from the ctx
				CDecodedImage existingImage = ctx.findImage(ii.getImageID());
				// A requested image may be missing from the reloaded context; it is only logged
				// and the rest of the list is still handled.
				if (existingImage == null)
				{
					RxLogWriter.LOG.debug("XRayModule: LTARetrieveListener: CDecodedImage not found:" + ii.getImageID());
				}
				
				// add it to imageframe if it is not archived
				else if (!existingImage.getCImage().isArchived())
				{
					addImageToFrame(existingImage);
				}
			}
			
			// one-shot listener
			removeImageLoadListener(this);
		}
	} // LTARetrieveListener
	

	/**
	 * export the given images; archived images are skipped,
	 * the user has to retrieve them first
	 */
	public void exportImages(
			AbstractList<CDecodedImage> cdimages,
			boolean bExportAllImages, boolean showAnnotations,
			boolean showMesurements)
	{
		// A null or empty list only shows a warning and exports nothing.
		if (cdimages == null || cdimages.size() == 0)
		{
			JOptionPane.showMessageDialog(this, "Select at least one image to export", ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
			return;
		}
		// ignore archived pictures, user should retrieve them first
		LinkedList<CDecodedImage> notArchived = ArchiveTools.removeArchivedImages(cdimages);
		// still archived?
		if (notArchived == null || notArchived.size() == 0)
		{
			JOptionPane.showMessageDialog(this, "Retrieve archived images before exporting them", ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
			return;
		}
		try
		{
			// The wait cursor is reset in the finally block, so a failing export still restores
			// the default cursor.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			// only images whose full sized version could be obtained are exported
			LinkedList<CDecodedImage> imagesToExport = new LinkedList<>();
			for (CDecodedImage cdimage : notArchived)
			{
				// Images for which getFullSizedImage returns false are dropped without a message,
				// so the exporter can receive fewer images than were passed in, or none.
				if (getFullSizedImage(cdimage))
				{
					imagesToExport.add(cdimage);
				}
			}

			if (bExportAllImages)
			{
				ImgExporter.exportAllImages(this, m_CUser, m_CPatient, m_App,imagesToExport);
			}
			else
			{
				ImgExporter.exportImages(this, m_CUser, m_CPatient, m_App, imagesToExport, showAnnotations, showMesurements);
			}
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("XRayModule: exportImages: ", e);
			RxLogWriter.LOG.catching(e);
			RxLogWriter.LOG.catching(e);
		}
		finally
		{
			setCursor(Cursor.getDefaultCursor());
		}
	} // exportImages
	
	/**
	 * returns a list with only the selected images
	 * @param images
	 * @return
	 */
	private LinkedList<CDecodedImage> keepOnlySelected(AbstractList<CDecodedImage> images)
	{
		// A null list gives null, and a list with nothing selected gives an empty list.
		if (images == null)
			return null;
		
		LinkedList<CDecodedImage> selected = new LinkedList<>();
		for (CDecodedImage cdimage : images)
		{
			if (cdimage.isSelected())
				selected.add(cdimage);
		}
		return selected;
	} // keepOnlySelected

	
	Container m_OldParent = null;
	/**
	 * Set while the adjustment panel is being built, and cleared only inside the deferred runnable
	 * of prepareImageView.
	 */
	volatile boolean m_PreparingAdjustmentDlg = false;

	private void prepareImageView()
	{
		// -1 means no particular image; any id of 0 or less falls back to the first control with a
		// loaded image.
		prepareImageView(-1);
	}
	/**
	 * sets up the image adjustment panel (once) and selects the image
	 * with the given id, or the first loaded image
	 */
	private void prepareImageView(int imageid)
	{
		// Assumes the overview's image panel is an ImageBrowserPanel; any other type throws
		// ClassCastException.
		if (((ImageBrowserPanel)m_OverviewPanel.getImagePanel()).closeOnDoubleClick())
		{
			m_ButtonShowOverview.setSelected(false);
		}
		else
		{
			m_ButtonShowOverview.setSelected(true);
		}
		// The adjustment panel is built only once; later calls only reselect the image.
		if (m_ImageAdjustmentDlg == null)
		{
			m_PreparingAdjustmentDlg = true;
			
			// m_ImageFrame is for the talkback
			m_ImageAdjustmentDlg = new ImageAdjustment(
					m_App.getMainFrame(), this, m_App, m_ImageFrame);
			
			// Create a new panel and place the adjustment controls inside
			JPanel controlpanel = new JPanel();
			
			// define the border of controlpanel
			Border emp = BorderFactory.createEmptyBorder(0, 0, 0, 0);
			Border rou = RoundedBorder.createRoundedBorder(8, 1f,
					LAFConstants.GREY4, LAFConstants.grey7, LAFConstants.grey7);

			controlpanel.setBorder(BorderFactory.createCompoundBorder(emp, rou));
			
			controlpanel.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
			
			// set the layout of control panel to x axis
			controlpanel.setLayout(new BoxLayout(controlpanel, BoxLayout.X_AXIS));
			
			// the inner panel is transparent and wrapped in a scroll pane
			JPanel controlpaneli = m_ImageAdjustmentDlg.getInnerPanel();
			
			controlpaneli.setOpaque(false);
			controlpaneli.setBorder(null);

			JScrollPane scrollPane = PanelFactory.wrapInAScrollPane(
					controlpaneli,
					true);
			scrollPane.setWheelScrollingEnabled(true);
			scrollPane.getVerticalScrollBar().setUnitIncrement(16);
			scrollPane.getVerticalScrollBar().setBlockIncrement(100);
			m_ImageAdjustmentDlg.setParentScrollPanel(scrollPane);

			controlpanel.add(scrollPane);
			
			controlpanel.setAlignmentX(LEFT_ALIGNMENT);
			controlpanel.setAlignmentY(TOP_ALIGNMENT);

			scrollPane.setMinimumSize(m_ImageAdjustmentDlg.getMinimumSize());

			// add a small invisible strut as a substitute for left margin
			m_MainXPanel.add(Box.createHorizontalStrut(6));

			m_MainXPanel.add(controlpanel);
			
			// find the position of the control panel in its parent
			JPanel imageAdjustmentDlgParent = m_MainXPanel;
			// controlpanel was just appended, so the loop finds it at the last index and the
			// default 0 is not used.
			int imageAdjustmentDlgParentIndex = 0;
			for (int i=0; i<imageAdjustmentDlgParent.getComponentCount(); i++)
			{
				if (imageAdjustmentDlgParent.getComponent(i) == controlpanel)
				{
					imageAdjustmentDlgParentIndex = i;
					break;
				}
			}
			
			// tell the main image frame about it
			m_ImageFrame.setAdjustmentControl(
					m_ImageAdjustmentDlg,
					controlpanel,
					imageAdjustmentDlgParent,
					imageAdjustmentDlgParentIndex);

			Dimension controlSize = controlpaneli.getMinimumSize();

			controlpanel.setOpaque(false);
			// The width is capped at the inner panel's minimum width while the height of 9999 lets
			// BoxLayout stretch the panel vertically only.
			controlpanel.setMaximumSize(new Dimension(controlSize.width, 9999));

			// compute the image browser size
			int overviewHeight = m_OverviewPanel.getMinimumSize().height;
			
			// A stored height greater than 0 overrides the overview's minimum height.
			if (m_OverviewPanel.m_StoredHeight>0)
			{
				overviewHeight = m_OverviewPanel.m_StoredHeight;
				RxLogWriter.LOG.debug("XRayModule:onShowOverview:using stored height:" + overviewHeight);
			}
			Dimension size = this.getSize();
			RxLogWriter.LOG.debug("XRayModule:prepareImageView:module size:" + size);
			// Before the first layout the module size can be 0, so 1000x1000 is used instead. For
			// example, with a width of 1000 and a control minimum width of 250, the browser gets a
			// width of 750.
			if (size.width == 0 || size.height == 0)
			{
				size.width = 1000;
				size.height = 1000;
			}
			
			Dimension lower = new Dimension(size.width, overviewHeight);
			lower.width = (int) (lower.width - controlSize.getWidth());
			RxLogWriter.LOG.debug("ControlPanel WIDTH:" + controlSize.getWidth() + ":xray width:" + size.width + ":lower width:" + lower.width);

			sizeImageBrowser(lower);
		} // dlg == null
		else
		{
			RxLogWriter.LOG.debug("XRayModule:prepareImageView:ImageAdjustment exists already");
		}

		// pick the image control showing the requested image
		ImageControl ic = null;
		if (imageid > 0)
		{
			for (ImageControl i : m_ImageFrame.m_ImageControls)
			{
				if (i.getImageView()!=null && i.getImageView().getViewImage() != null)
				{
					if (i.getImageView().getCImage().getImageID() == imageid)
					{
						ic = i;
						break;
					}
				}
			}
		}
		
		// otherwise the first one with a loaded image
		if (ic == null)
		{
			for (ImageControl i : m_ImageFrame.m_ImageControls)
			{
				if (i.getImageView()!=null && i.getImageView().getViewImage() != null)
				{
					ic = i;
					break;
				}
			}
		}
		
		
		if (ic != null)
		{
			final ImageControl fic = ic;
			
			// Deferred to the event thread, so selection happens after the panel changes above.
			// All loaded controls are deselected first, so fic ends up as the only selected one.
			SwingUtilities.invokeLater(new Runnable()
				{
				  @Override
				  public void run()
				  {
					  m_ImageAdjustmentDlg.setImageControl(fic);
					  for (ImageControl i : m_ImageFrame.m_ImageControls)
					  {
						  if (i.getImageView()!=null && i.getImageView().getViewImage() != null)
						  {
							  i.setSelected(false);
						  }
					  }
					  fic.setSelected(true);
					  m_PreparingAdjustmentDlg = false;
					  onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
					  XRayModule.this.revalidate();
					  XRayModule.this.repaint();
					  m_ImageFrame.getMainPanel().revalidate();
					  m_ImageFrame.getMainPanel().repaint();
				  }});
		}
		
		// panelmain may be null; it is hidden in favour of fullscreenmain.
		if (panelmain != null)
		{
			if (panelmain.isVisible())
			{
				panelmain.setVisible(false);
			}
		}

		if (!fullscreenmain.isVisible())
		{
			fullscreenmain.setVisible(true);
			fullscreenmain.revalidate();
			Dimension size = this.getSize();
			if (((ImageBrowserPanel)m_OverviewPanel.getImagePanel()).closeOnDoubleClick())
			{
			}
		}
	}



	/**
	 * the selected images and studies are shown;
	 * archived images can be retrieved first on request
	 */
	@Override
	public void viewSelected(boolean studyView)
	{
		// nothing to view if we dont have a context
		if (!(m_ImgContext == null || !m_ImgContext.imagesLoaded())) 
		{
			// Runs only when a context exists and its images are loaded.
			prepareImageView();
		try
		{
			// collect the images of all image types, studies last
			LinkedList<CDecodedImage> allImages = new LinkedList<CDecodedImage>();
			// The order of these calls sets the order in which images are shown; type 9999 entries
			// are handled below as study thumbnails.
			allImages.addAll(m_ImgContext.getImages(1));
			allImages.addAll(m_ImgContext.getImages(2));
			allImages.addAll(m_ImgContext.getImages(4));
			allImages.addAll(m_ImgContext.getImages(7));
			allImages.addAll(m_ImgContext.getImages(5));
			allImages.addAll(m_ImgContext.getImages(9999));
			allImages.addAll(m_ImgContext.getImages(3));
			allImages = keepOnlySelected(allImages);
						
			LinkedList<CDecodedImage> archivedImages = ArchiveTools.getArchivedImages(allImages);
			
			// should we retrieve?
			boolean retrieve = false;
			// The question is asked only when some selected images are archived.
			if (archivedImages.size() > 0)
			{
				String msg = ResImg.L_RETRIEVE_IMAGES_QUERY;
				if (JOptionPane.showConfirmDialog(this, msg, ResBase.L_LTA, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
					retrieve = true;
			}
			
			// On yes, only the retrieval starts here. Images reach the frame later through the
			// listener, and only the images that were archived. On no, archived images are dropped
			// and the rest are shown now.
			if (retrieve)
			{
				int successCount = retrieveImages(archivedImages);
				// If nothing was retrieved, no listener is registered and nothing is refreshed.
				if (successCount > 0)
				{
					LinkedList<ImageInfo> imagesToSelect = new LinkedList<>();
					for (CDecodedImage cdi : archivedImages)
					{
						imagesToSelect.add(cdi.getImageInfo());
					}
					LTARetrieveListener listener = new LTARetrieveListener(imagesToSelect);
					// Registered before the refresh, so it is already in place when the reloaded
					// images are reported.
					registerImageLoadListener(listener);
					// don't uncheck already checked images in overviewpanel
					refreshImageList(false);
				}
			}
			else
			{
			allImages = ArchiveTools.removeArchivedImages(allImages);
		 	m_ImageFrame.resetCursor();
		    setCursor(UITools.WAIT_CURSOR);
			for (CDecodedImage cdimage : allImages)
			{
				// study thumbnails open their study layout
				if (cdimage.getImageType() == 9999)
				{
					viewStudy(cdimage.getThumbnailLinkedStudy());
				}
				else
					addImageToFrame(cdimage);
			}
			
			// Cleared only after all selected images have been handed to the frame.
			m_OverviewPanel.clearSelection();
			}
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
		// Reached after a caught exception too, so the cursor is always reset here.
		repaint();
		setCursor(UITools.DEFAULT_CURSOR);
		}
	} // viewSelected

	/**
	 * show the layout of the given study
	 */
	@Override
	public void viewStudy(CStudy cstudy)
	{
		// A null study is ignored.
		if (cstudy != null)
		{
			setStudyLayout(cstudy);

			m_ButtonShowOverview.setSelected(true);
			
			onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
			
		}
	}
	
	@Override
	public boolean deleteStudy(CStudy cstudy)
	{
		// The permission check runs before the lock check and the confirmation; if it is refused,
		// the method returns false.
		if (!m_PermissionService.checkAnyPermissionWithAuthDlg(78))
			return false;
		
		if (cstudy.isLocked())
		{
			JOptionPane.showMessageDialog(this, ResBase.T_STUDY_IS_LOCKED, "", JOptionPane.WARNING_MESSAGE);
			return false;
		}

		int ret = JOptionPane.showConfirmDialog(this, ResImg.Q_DELETE_STUDY, RxText.L_DELETE, JOptionPane.YES_NO_OPTION);
		if(ret != JOptionPane.YES_OPTION)
			return false;
		
		try
		{
			Study study = cstudy.getStudy();
		
			// The server delete runs first. If it throws, the local context, layout and overview
			// are left unchanged.
			m_ImagingProxy.deleteStudy(study);
			m_ImgContext.removeStudy(study.getStudyID());
			
			m_ImageFrame.resetLayout(2);
			setOverviewImages(false);
			notifyImageLoadListeners();
			return true;
		}
		catch (Throwable e)
		{
			// The error is logged, shown to the user and reported as false.
			String msg = ResImg.E_DELETE_STUDY + " " + cstudy.getStudy().getStudyID() + "\n" + e;
			RxLogWriter.LOG.info(msg, true);
			JOptionPane.showMessageDialog(this, msg, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	
	/**
	 * move a single image, delegates to the stack version
	 */
	@Override
	public boolean moveImage(Component source, CDecodedImage cdimage)
	{
		// A single image is wrapped in a one-element list so the list version handles both cases.
		ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>(1);
		cdimageStack.add(cdimage);
		boolean retValue = moveImage(source, cdimageStack);
		cdimageStack.clear();
		cdimageStack = null;
		return retValue;
	}
}
