/*
 * Shows the currently selected images in a grid of image controls. setImages supplies the full
 * image list. updateSelection keeps m_ImageSelection in step with each image's own selected flag.
 * update_GUI clears the frame, picks a layout from the selection count and adds each selected
 * image. When nothing is selected, the panel falls back to a single-cell layout and hands control
 * back to the overview listener.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;

import ralradex.tools.RxLogWriter;

import sellemex.iclient.IDRImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.ImageLayout;

public class ImageGridPanel extends MultiImageFrame
{
	private ArrayList<CDecodedImage>	m_ArrImages;
	private final LinkedList<CDecodedImage>	m_ImageSelection = new LinkedList<CDecodedImage>();
	private Dimension					[] m_config = { new Dimension(1,1),new Dimension(1,1),new Dimension(2,1),new Dimension(2,2),new Dimension(2,2),new Dimension(3,2),new Dimension(3,2),new Dimension(4,2),new Dimension(4,2),new Dimension(3,3),new Dimension(4,3),new Dimension(4,3),new Dimension(4,3),new Dimension(5,3),new Dimension(5,3),new Dimension(5,3) };
	/**
	 * Indexed by selection count; each array's numbers add up to its index (index 5 is {2,2,1}),
	 * and index 0 repeats index 1. The last index is 12, which limits how many images update_GUI
	 * shows.
	 */
	protected ImageLayout [] m_Config = { new ImageLayout(new int[]{1},1),
		       new ImageLayout(new int[]{1},1),
		       new ImageLayout(new int[]{1,1},1),
		       new ImageLayout(new int[]{2,1},1),
		       new ImageLayout(new int[]{2,2},1),
		       new ImageLayout(new int[]{2,2,1},1),
		       new ImageLayout(new int[]{2,2,2},1),
		       new ImageLayout(new int[]{3,2,2},1),
		       new ImageLayout(new int[]{3,3,2},1),
		       new ImageLayout(new int[]{3,3,3},1),
		       new ImageLayout(new int[]{4,3,3},1),
		       new ImageLayout(new int[]{4,4,3},1),
		       new ImageLayout(new int[]{4,4,4},1),
			};
	
	public ImageGridPanel(Frame parent, IImagingProxy imagingproxy, IImgOverviewListener imgOverviewListener, IRxApplication app) 
	{
		super(parent, imagingproxy, null, imgOverviewListener, app);
		m_PaintSelection = false;
		m_ImagePanel.setBackground(Color.BLUE);			
		m_ShowTitlePanel = true;
	}

	/**
	 * Returns the inherited list itself, so changes made by callers are seen by the frame.
	 */
	@Override
	public LinkedList<ImageControl> getImageControls()
	{
		return m_ImageControls;
	}

	public LinkedList<CDecodedImage> getImages()
	{
		return m_Images;
	}

	@Override
	public void addImageToFrame(CDecodedImage cdimage)
	{
		// After the base class adds the image, this re-applies zoom and modes to every control,
		// not just the new one. Image types 1 and 2 are zoomed to fit width.
		super.addImageToFrame(cdimage);
		if (m_ImageControls != null)
		{
			for (ImageControl ctrl : m_ImageControls)
			{
				if (ctrl.getImageView() != null)
				{
					if (ctrl.getImageView().getViewImage() != null)
					{
						if (ctrl.getImageView().getViewImage().getImageType() == 2 ||
							ctrl.getImageView().getViewImage().getImageType() == 1)
						{
							ctrl.getImageView().zoomToFitWidth();
						}
					}
				}
				setModes(ctrl);
			}
		}
	}
	
	@Override
	public void setDefaultMode()
	{
		for (ImageControl ctrl : m_ImageControls)
		{
			setModes(ctrl);
		}
	}
	
	@Override
	public void removeImageCtrl(ImageControl ctrl, CDecodedImage image)
	{
		super.removeImageCtrl(ctrl, image);
		
		// Closing the last image deselects it, empties the selection and returns to the browser.
		if (m_Images.isEmpty() == true)
		{
			image.setSelected(false);
			clearSelection();
			switchToBrowser();			
		}
	}

	/**
	 * The tab is switched only when the overview listener is the very same object as the imaging
	 * service found through the application.
	 */
	private void switchToBrowser() 
	{
		m_ImgOverviewListener.selectionChanged();		
		IDRImagingServices is = m_App.getServiceProvider(IDRImagingServices.class);
		if (m_ImgOverviewListener == is)
		{
			is.setDRTab();
		}
	}


	public void setModes(final ImageControl ctrl)
	{
		// Deferred to the event dispatch thread, so the zoom, image size and panel bounds are read
		// when the task runs rather than when it is queued.
		SwingUtilities.invokeLater(new Runnable()
		{				
			@Override
			public void run()
			{
				try
				{					
					ctrl.setPanMode(true);					
					if (ctrl.getImageView() != null)
					{
						if (ctrl.getImageView().getViewImage() != null)
						{
							double zoom = ctrl.getImageView().getZoomFactor();
							int origh = ctrl.getImageView().getViewImage().getHeight();
							int origw = ctrl.getImageView().getViewImage().getWidth();
							int zoomh = (int)(zoom*origh);
							int zoomw = (int)(zoom*origw);
							Rectangle r = ctrl.getImagePanel().getBounds();
							// Turns the overview on only when the zoomed image is bigger than a
							// panel that already has a size. Example: zoom 0.5 on 2000x1000 gives
							// 1000x500, and an 800x600 panel puts it in overview mode. A 0x0 panel
							// never does.
							if (r.height > 0 && r.width > 0 && (zoomh > r.height || zoomw > r.width))
							{
								ctrl.setShowOverviewMode(true, null);
							}
							else
							{
								ctrl.setShowOverviewMode(false, null);
							}
						}
					}
				}
				catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}
			}
		});
	}
	
	/**
	 * Replaces the source list and rebuilds the selection from scratch. update_GUI runs here even
	 * if updateSelection already ran it, so the grid is always rebuilt.
	 */
	public void setImages(ArrayList<CDecodedImage> arrImages)
	{
		m_ArrImages = arrImages;
		m_ImageSelection.clear();			
		updateSelection();
		update_GUI();
	}

	public int getNumSelected()
	{
		return m_ImageSelection.size();
	}
	
	public void clearSelection()
	{
		m_ImageSelection.clear();
		update_GUI();
	}
	
	/**
	 * Works in two passes. Pass one appends selected images that are not yet listed, matched by
	 * image ID. Pass two drops listed images whose flag is now cleared. Example: images [A*,B,C*]
	 * with selection [B] gives [B,A,C] and then [A,C]. The grid is redrawn only if something
	 * changed.
	 */
	public void updateSelection()
	{
		if (m_ArrImages == null) 
			return;
		boolean bSelChange = false;		
		int size = m_ImageSelection.size(), n;
		int sizeImages = m_ArrImages.size();
		for (int i = 0; i < sizeImages; ++i)
		{
			if (m_ArrImages.get(i).isSelected())
			{
				boolean bInList = false;
				int id = m_ArrImages.get(i).getImageID();
				for (n = 0; n < size && bInList == false; ++n)
				{
					CDecodedImage cdimage = m_ImageSelection.get(n);						
					if (cdimage.getImageID() == id)
					{
						bInList = true;
					}
				}
				if (bInList == false)
				{
					m_ImageSelection.add(m_ArrImages.get(i));
					// Images added in this pass are included in the duplicate scan, so two
					// selected images with the same ID are listed once.
					++size;
					bSelChange = true;
				}
			}
		}
		n = 0;
		while (n < m_ImageSelection.size())
		{
			CDecodedImage cdimage = m_ImageSelection.get(n);
			if (cdimage.isSelected() == false)
			{
				// n is not advanced after a removal because the next element shifts into position
				// n.
				m_ImageSelection.remove(n);
				bSelChange = true;
			}
			else
			{
				++n;
			}
		}
		if (bSelChange)
			update_GUI();
	}
	
	private void update_GUI()
	{
		super.clearLists();
		int size = m_ImageSelection.size(), index = 0;
		if (size < 1)
		{
			setDefaultLayout(1);
			switchToBrowser();
			return;
		}
		
		// A selection larger than 12 shows only its first 12 images, in selection order.
		size = Math.min(size, m_Config.length-1);
		ImageLayout layout = m_Config[size];
		setImageLayout(layout, true);
		for (int n = 0; n < size; ++n)
		{
			CDecodedImage cdimage = m_ImageSelection.get(n);				
			// Goes through the overriding addImageToFrame, so each addition re-queues setModes for
			// every control present.
			addImageToFrame(cdimage);
		}
		
	}
}
