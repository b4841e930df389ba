package renvitec.ui;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.BoundedRangeModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import belsatec.archive.ArchiveTools;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.ui.IntraNavigatorState;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;
import renvitec.module.XRayModule;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.ImgContext;
import solmetra.typesg.Device;

public final class ImgPrintEditor extends RxDialog
									implements IImgOverviewListener, IFontChangeListener, IPrintImage
{
	private Frame				m_Owner;
	private Device				m_ClientWS;
	private IBaseProxy			m_BaseProxy;

	private IntraNavigatorState	m_IntraNavigatorState;
	
	private IRxApplication		m_App;

	private ImgOverviewPanel2	m_OverviewPopup;				// imagelist component
	private ImgContext			m_ImgContext;
	
	private MainImageFrame		m_MainImageFrame;				// image rendering
	private XRayModule			m_Module;
	
	private AbstractButton		m_ButtonShowOverview;

	/**
	 * A4 landscape in millimetres.
	 */
	protected double		m_PageWidth = 297;		// mm
	protected double		m_PageHeight = 210;		// mm
	
	protected double		m_TopMargin = 10;		// mm
	protected double		m_BottomMargin = 10;	// mm
	protected double		m_LeftMargin = 10;		// mm
	protected double		m_RightMargin = 10;		// mm
	
	/**
	 * Header and footer heights in millimetres; 25.4 mm is one inch.
	 */
	protected double 		m_HeaderHeight = 25.4;
	protected double		m_FooterHeight = 25.4;
	
	protected LinkedList<LayoutObject>	m_Layout = new LinkedList<>();
	
	LayoutObject m_Selected;
	
	JPanel			m_PagesPanel;
	protected EditorPane	editorPane;
	JScrollPane		m_EditorScroll;
	
	private void onZoomOut(ActionEvent e)
	{
		Dimension pagessize = m_PagesPanel.getSize();
		Dimension oldsize = editorPane.getSize();
		// Shrinks the pane by 10%; 1000×800 becomes 900×720.
		Dimension d = new Dimension((int) (oldsize.getWidth()*0.9), (int) (oldsize.getHeight()*0.9));
		editorPane.setSize(d);
		editorPane.setPreferredSize(d);
		BoundedRangeModel model = m_EditorScroll.getVerticalScrollBar().getModel();
		int min = model.getMinimum();
		int max = model.getMaximum();
		int val = model.getValue();
		int ext = model.getExtent();
		// Scroll positions are scaled by the same 0.9 so the view stays at the same relative spot.
		m_EditorScroll.getVerticalScrollBar().setValue((int) (val*0.9));
		model = m_EditorScroll.getHorizontalScrollBar().getModel();
		min = model.getMinimum();
		max = model.getMaximum();
		val = model.getValue();
		ext = model.getExtent();
		m_EditorScroll.getHorizontalScrollBar().setValue((int) (val*0.9));
		// Pins the pages panel to its previous size so resizing the pane does not resize the
		// surrounding layout.
		m_PagesPanel.setMinimumSize(pagessize);
		m_PagesPanel.setPreferredSize(pagessize);
		m_PagesPanel.setMaximumSize(pagessize);
	}
	
	
	public void onZoomToFit(ActionEvent e)
	{
		Dimension pagessize = m_PagesPanel.getSize();
		Dimension d = m_EditorScroll.getSize();
		// Scrollbar sizes are subtracted so the pane fits the viewport without needing scrollbars.
		d.width -= m_EditorScroll.getVerticalScrollBar().getWidth();
		d.height -= m_EditorScroll.getHorizontalScrollBar().getHeight();
		editorPane.setSize(d);
		editorPane.setPreferredSize(d);
		m_PagesPanel.setMinimumSize(pagessize);
		m_PagesPanel.setPreferredSize(pagessize);
		m_PagesPanel.setMaximumSize(pagessize);
	}
	
	private void updateMargin(JTextField field, int key)
	{
		String smargin = field.getText();
		
		if (smargin != null && smargin.length() > 0)
		{
			// Non-numeric text throws NumberFormatException out of this method.
			double margin1 = Double.valueOf(smargin);
			
			// The -1 default means nothing is stored yet, so any entered margin is written.
			double margin2 = CLocalSettings.getDoubleValue(key, -1);
			
			if (margin1 != margin2)
			{
				LocalSetting setting = new LocalSetting();			
				setting.setDoubleValue(margin1);
				
				updateSetting(key, setting);
			}
		}
		else
		{
			double margin2 = CLocalSettings.getDoubleValue(key, -1);
			
			// Empty text with a positive stored margin writes a setting with no value set.
			if (margin2 > 0)
			{
				LocalSetting setting = new LocalSetting();			
				updateSetting(key, setting);
			}
		}
	}
	
	private void updateSetting(int key, LocalSetting newSetting)
	{
		try
		{
			DbTools.updateSetting(m_BaseProxy, key, m_ClientWS.getDeviceID(), newSetting);
		}
		catch (Throwable e)
		{
			// Failures are only shown to the user, not rethrown.
			JOptionPane.showMessageDialog(m_Owner, e.getMessage(), "Local Settings", 
					JOptionPane.ERROR_MESSAGE);
		}
	}
	
	@Override
	public void selectionChanged()
	{
		m_OverviewPopup.selectionChanged();
	}
	
	private void viewSelected(AbstractList<CDecodedImage> images)
	{
		if (images != null)
		{
			for (CDecodedImage cdimage : images)
			{
				if (cdimage.isSelected())
				{									
					getFullSizedImage(cdimage);
					
					LayoutObject o = new LayoutObject(cdimage, this);
					o.m_ShowAnnotations = m_MainImageFrame.isShowAnnotations();
					o.m_ShowMeasurements = m_MainImageFrame.isShowMesurements();
					m_Layout.add(o);
					m_Selected = o;
					// The crop defaults to the whole image and is replaced by the image crop when
					// one is enabled and present.
					m_Selected.m_CropRec = new Rectangle2D.Double(0, 0, cdimage.getWidth(), cdimage.getHeight());
					
					if (cdimage.imageCropEnabled())
					{
						Rectangle rect = cdimage.getImageCrop();
						
						if (rect != null)
						{
							m_Selected.m_CropRec = new Rectangle2D.Double(rect.getX(), rect.getY(), 
																		rect.getWidth(), rect.getHeight()); 
						}
					}					
					// Clearing the flag stops the same image from being laid out again on the next
					// call.
					cdimage.setSelected(false);
				}
			}
		}
	}
	
	@Override
	public void viewSelected(boolean studyView)
	{				
		if (m_ImgContext != null && m_ImgContext.imagesLoaded())
		{
			setCursor(UITools.WAIT_CURSOR);
			
			boolean showArchiveMsg = false;
			
			try
			{
				LinkedList<CDecodedImage> allImages = new LinkedList<>();
				
				// Collects images from each context type. Type 3 is included only in study view;
				// otherwise the navigator's selection is used.
				allImages.addAll(m_ImgContext.getImages(1));
				allImages.addAll(m_ImgContext.getImages(2));
				allImages.addAll(m_ImgContext.getImages(4));
				allImages.addAll(m_ImgContext.getImages(7));
				allImages.addAll(m_ImgContext.getImages(5));
				
				if (studyView)
					allImages.addAll(m_ImgContext.getImages(3));
				else
					allImages.addAll(m_IntraNavigatorState.getImageSelection());
								
				allImages = keepOnlySelected(allImages);
				
				LinkedList<CDecodedImage> validImages = ArchiveTools.removeArchivedImages(allImages);
	
				// A size difference means archived images were dropped, which triggers the
				// retrieval message.
				if (validImages.size() != allImages.size())
					showArchiveMsg = true;
				
				viewSelected(validImages);			

				if (m_OverviewPopup != null)
					m_OverviewPopup.clearSelection();
			}			
			catch (Throwable ex)
			{
				RxLogWriter.LOG.error(ex);
			}		
			
			editorPane.repaint();
			repaint();
			final boolean showMsg = showArchiveMsg;
			
			// Deferred so the message appears after the selection update. The cursor is already
			// reset by the time this runs.
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{			
					editorPane.setSelected();
					if (showMsg)
					{
						JOptionPane.showMessageDialog(m_App.getMainFrame(), 
								ResImg.E_RETRIEVE_BEFORE_SELECTION, ResBase.L_LTA,
								JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			setCursor(UITools.DEFAULT_CURSOR);
		}
	}
	
	private LinkedList<CDecodedImage> keepOnlySelected(AbstractList<CDecodedImage> images)
	{
		// Returns null for null input; otherwise keeps the selected images in their original
		// order.
		if (images == null)
			return null;
		
		LinkedList<CDecodedImage> selected = new LinkedList<>();
		
		for (CDecodedImage cdimage : images)
		{			
			if (cdimage.isSelected())
				selected.add(cdimage);
		}	
		
		return selected;		
	}
	
	@Override
	public void viewStudy(CStudy cstudy)
	{
		setCursor(UITools.WAIT_CURSOR);
		
		m_Module.viewStudy(cstudy);
		
		setCursor(UITools.DEFAULT_CURSOR);
		
		if (!m_MainImageFrame.getImageList().isEmpty())
		{
			final String[] options = {RxText.L_CLEAR, ResImg.L_PRINT_EDITOR_KEEP};
			
			if (m_Layout.size() > 0)
			{
				int i = JOptionPane.showOptionDialog(this, ResImg.MSG_PRINT_EDITOR_KEEP, 
						ResImg.L_VIEW_STUDY, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 
						null, options, options[0]);
				
				// YES_OPTION is options[0], "Clear".
				if (i == JOptionPane.YES_OPTION)
				{
					m_Layout.clear();
					m_Selected = null;
					editorPane.setSelected();
				}
			}		
			
			m_OverviewPopup.setVisible(false);
			m_ButtonShowOverview.setSelected(false);
			Dimension dim = m_MainImageFrame.m_ImagePanel.getSize();
			// Printable width over the height left after header and footer, times the panel's
			// height over width. With the defaults, 277 / 159.2 ≈ 1.74; on an 800×600 panel that
			// gives 1.74 × 0.75 ≈ 1.30.
			double aspectRatio = (m_PageWidth-m_LeftMargin-m_RightMargin)/(m_PageHeight-m_FooterHeight-m_HeaderHeight)
							*((double) dim.height/(double) dim.width);
			// Study mode ignores the panel shape and uses the template's default ratio.
			if (m_MainImageFrame.isInStudyMode())
				aspectRatio = CTemplate.getDefaultAspectRatio();					
			int numImageTypes = CDecodedImage.getNumImageTypes(m_MainImageFrame.getImageList());
			double maxPixelSize = m_MainImageFrame.getMaxPixelSize_mm();
			
			// Mixed image types pass -1 instead of the frame's maximum pixel size.
			if (numImageTypes > 1)
				maxPixelSize = -1;

			arrangeFrame(aspectRatio, maxPixelSize, 0, 0, m_MainImageFrame.m_UsePrintCrop);
		}
	}
	
	@Override
	public boolean deleteStudy(CStudy cstudy)
	{
		return false;
	}

	@Override
	public void imageRightClicked(Object image, int x, int y)
	{
	}
	
	@Override
	public void prepareImageDblClicked(Object image)
	{		
	}
	

	@Override
	public void imageDblClicked(Object image)
	{		
		CDecodedImage cdimage = null;
		
		if (image instanceof CDecodedImage)
		{
			cdimage = (CDecodedImage) image;
			
			// Type 9999 is a thumbnail linked to a study, so the study is opened instead of the
			// image.
			if (cdimage.getImageType() == 9999)
			{
				viewStudy(cdimage.getThumbnailLinkedStudy());
				return;
			}			
		}
		else if (image instanceof ArrayList)
		{
			ArrayList<CDecodedImage> cdimageStack	= (ArrayList<CDecodedImage>) image;
			boolean isSmartPan		= false;

			if (cdimageStack.isEmpty())
				return;			
			
			Object[] options = new Object[2];

			cdimage = cdimageStack.get(0);

			if (cdimage == null)
				return;

			if (cdimage.getCImage().isSmartPanImage())			
			{
				// For a SmartPan stack the middle layer is offered instead of the top one; a stack
				// of 7 opens index 3.
				cdimage = cdimageStack.get(cdimageStack.size()/2);		
				
				options[0] = ResBase.T_WHOLE_STACK;
				options[1] = ResBase.T_MIDDLE_LAYER;
			}
			else 
			{		
				options[0] = ResBase.T_WHOLE_STACK;
				options[1] = ResBase.T_TOP_LAYER;
			}
		
			int retVal = JOptionPane.showOptionDialog(this, ResBase.T_HOW_TO_OPEN_STACK, 
					ResBase.T_IMAGE_OPEN, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 
					null, options, options[1]);

			// YES_OPTION is options[0], the whole stack, so each non-null layer is added through a
			// recursive call. Any other answer, including closing the dialog, falls through and
			// adds only the single layer picked above.
			if (retVal == JOptionPane.YES_OPTION)
			{
				for (CDecodedImage cdi : cdimageStack)
				{
					if (cdi != null)
						imageDblClicked(cdi);
				}					

				return;
			}				
		}
		
		boolean isArchived = cdimage.getCImage().isArchived();
		
		if (isArchived)
		{
			JOptionPane.showMessageDialog(this, ResImg.E_RETRIEVE_BEFORE_SELECTION,
					ResBase.L_LTA, JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		boolean found = false;
		LayoutObject slot = null;
		
		for (LayoutObject o : m_Layout)
		{
			// Duplicates are detected by image ID.
			if (o.m_Image != null && o.m_Image.getImageID() == cdimage.getImageID())
			{
				found = true; break;
			}
		}
		
		// The first pass prefers an empty slot whose positive subtype matches the image's
		// attribute 190. Only if none is found is any empty slot of the same type taken. m_Layout
		// order decides which slot wins.
		for (LayoutObject o : m_Layout)
		{
			if (o.m_Image == null && o.m_ImageType == cdimage.getImageType() 
					&& o.m_ImageSubType > 0 && o.m_ImageSubType == cdimage.getCImage().getIntAttrib(190))
			{
				slot = o;
				break;
			}
		}
		
		if (slot == null)
		{
			for (LayoutObject o : m_Layout)
			{
				if (o.m_Image == null && o.m_ImageType == cdimage.getImageType())
				{
					slot = o;
					break;
				}
			}			
		}	
		
		if (found)
		{
			int i = JOptionPane.showConfirmDialog(this, ResImg.MSG_PRINT_EDITOR_ADD_AGAIN,
					ResImg.MSG_PRINT_EDITOR_IMAGE_EXISTS, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			
			// Only an explicit NO cancels. Closing the dialog returns CLOSED_OPTION, so the image
			// is added again.
			if (i == JOptionPane.NO_OPTION)
				return;
		}
		
		getFullSizedImage(cdimage);
		
		// An image already in the layout is regenerated before being reused.
		if (found)
			cdimage.regenerateImage();
		
		if (slot != null)
		{			
	        slot.m_Image = cdimage;
	        slot.m_PixelSize_mm = cdimage.getCImage().getCalibScale();
	        slot.m_NotCalibrated = cdimage.getCImage().isCalibrated();
	        
	        double imagew_in_mm = cdimage.getWidth()*slot.m_PixelSize_mm;
	        double imageh_in_mm = cdimage.getHeight()*slot.m_PixelSize_mm;
	        
	        if (cdimage.imageCropEnabled())
				{
					Rectangle rect = cdimage.getImageCrop();
					
					if (rect != null)
					{
						imagew_in_mm = rect.getWidth()*slot.m_PixelSize_mm;
						imageh_in_mm = rect.getHeight()*slot.m_PixelSize_mm;
					}
				}
	        
	        // The image is scaled to fit inside the slot, keeping its aspect ratio. The cropped
	        // size is used when a crop is enabled.
	        double scale1 = slot.m_Width/imagew_in_mm;
	        double scale2 = slot.m_Height/imageh_in_mm;
	        slot.m_Scale = Math.min(scale1, scale2);	        	        
	        m_Selected = slot;	        
	        m_Selected.m_CropRec = new Rectangle2D.Double(0, 0, cdimage.getWidth(), cdimage.getHeight());
		}
		else
		{
			LayoutObject o = new LayoutObject(cdimage, this);
			m_Layout.add(o);
			m_Selected = o;	
			m_Selected.m_CropRec = new Rectangle2D.Double(0, 0, cdimage.getWidth(), cdimage.getHeight());
			if (cdimage.imageCropEnabled())
			{
				Rectangle rect = cdimage.getImageCrop();
				
				if (rect != null)
				{
					m_Selected.m_CropRec = new Rectangle2D.Double(rect.getX(), rect.getY(), 
																rect.getWidth(), rect.getHeight()); 
				}
			}					
		}
		
		editorPane.setSelected();		
		editorPane.repaint();
		repaint();
	}

	public boolean getFullSizedImage(CDecodedImage cdimage)
	{
		// Only non-archived thumbnails are loaded; anything else returns true without change.
		if(cdimage.getCImage().isThumbnail() && !cdimage.getCImage().isArchived())
		{
			CImage cimage = cdimage.getCImage();
			boolean getPixels = true;
			boolean getThumbnail = false;
			CImage fullSizedImage = null;
			
			try
			{
				// load the full-sized image
				fullSizedImage = m_App.getImagingProxy().getCImage(cimage.getImageInfo(), true, false);
			}
			catch (Throwable e)
			{
				String msg = ResImg.E_GET_IMAGE_FROM_SERVER + " image id: " + cimage.getImageID() + 
						"\n\n" + e;
				RxLogWriter.LOG.info(msg, true);
				
				JOptionPane.showMessageDialog(m_App.getMainFrame(), msg, RxText.T_ERR_DB, 
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
	
			CDecodedImage cdimageFS = new CDecodedImage(fullSizedImage);
			
			try
			{
				boolean resetImageArr = true;
				cdimageFS.decode(resetImageArr);
			}
			catch (Throwable e)
			{
				String msg = ResImg.E_DECODE_IMAGE + " image id: " + cimage.getImageID() + 
						"\n\n" + e;
				RxLogWriter.LOG.info(msg, true);
				
				JOptionPane.showMessageDialog(m_App.getMainFrame(), msg, RxText.T_ERR_DB, 
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			// The full image's data replaces the thumbnail's, and only then is it marked as not a
			// thumbnail. If regeneration fails later, the flag is already cleared, so the load is
			// not retried.
			cimage.updateContents(fullSizedImage);
			
			BufferedImage image = cdimageFS.getOrigImage();
			
			cdimage.setImage(image);
	
			cimage.setIsThumbnail(false);
			
			try
			{
				cdimage.regenerateImage();
			}
			catch (Throwable e)
			{
				String msg = ResImg.E_REGENERATE_IMAGE + " image id: " + cdimage.getImageID() + 
						"\n\n" + e;
				RxLogWriter.LOG.info(msg, true);
				
				JOptionPane.showMessageDialog(m_App.getMainFrame(), msg, RxText.T_ERR_DB, 
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			m_OverviewPopup.repaint();
		}
			
		return true;
	}
	
	@Override
	public void setOverviewImages(boolean resetImageFrame)
	{		
	}

	@Override
	public void showOverview(boolean show)
	{
	}

	@Override
	public void refreshImageList(boolean flushOldImageList)
	{		
	}

	@Override
	public boolean getSelectedAsFullSized()
	{
		return false;
	}

	/**
	 * Overview actions that would change images are refused here; each returns false.
	 */
	@Override
	public boolean deleteImage(Component source, CDecodedImage cdimage)
	{
		return false;
	}

	@Override
	public boolean inactivateImage(Component source, CDecodedImage cdimage)
	{
		return false;
	}

	@Override
	public boolean inactivateImage(Component source, ArrayList<CDecodedImage> cdimage)
	{
		return false;
	}

	@Override
	public boolean moveImage(Component source, CDecodedImage cdimage)
	{
		return false;
	}

	@Override
	public boolean moveImage(Component source, ArrayList<CDecodedImage> cdimageStack)
	{
		return false;
	}

	@Override
	public void exportImages(AbstractList<CDecodedImage> cdimages)
	{
	}

	@Override
	public ImgContext getImageContext()
	{
		return m_ImgContext;
	}	
	
	@Override
	public IRxApplication getApp()
	{
		return m_App;
	}

	public void scaleToFit(LayoutObject lo)
	{
		double w = lo.m_Image.getWidth();
		double h = lo.m_Image.getHeight();
		if (lo.m_CropRec != null)
		{
			w = lo.m_CropRec.getWidth();
			h = lo.m_CropRec.getHeight();
		}
		// An enabled image crop takes precedence over m_CropRec when choosing the size.
		if (lo.m_Image.imageCropEnabled())
		{
			Rectangle rect = lo.m_Image.getImageCrop();
			
			if (rect != null)
			{
				w = rect.width;
				h = rect.height;
			}
		}
		
		// Fits the image into the area inside the margins, header and footer. With the defaults
		// that is 277 × 139.2 mm. A 2000×1500 px image at 0.1 mm/px is 200×150 mm, so scalex ≈
		// 1.385 and scaley = 0.928; the smaller one wins, giving 185.6×139.2 mm.
		double scalex = (m_PageWidth-m_LeftMargin-m_RightMargin)/(w*lo.m_PixelSize_mm);
		double scaley = (m_PageHeight-m_TopMargin-m_BottomMargin-m_FooterHeight-m_HeaderHeight)/(h*lo.m_PixelSize_mm);
		
		lo.m_Scale = Math.min(scalex, scaley);		
		lo.m_Width = lo.m_PixelSize_mm*w*lo.m_Scale;
		lo.m_Height = lo.m_PixelSize_mm*h*lo.m_Scale;

		// Centred on the whole page, not on the printable area. In the example above this gives X
		// = 55.7 and Y = 35.4.
		lo.m_X = (m_PageWidth-lo.m_Width)/2;
		lo.m_Y = (m_PageHeight-lo.m_Height)/2;

		editorPane.setSelected();
		editorPane.repaint();
	}
}
