package torrotor.module;

import java.util.LinkedList;

import sytavio.radiology.RadiologyController;

import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.ui.RadiologyPanel3d;

import ralradex.tools.RxLogWriter;

import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.typesg.ImageInfo;

public class RadiologyCtrl3d implements ImageChangeListener
{
	/**
	 * May be null. The constructor only logs this and still builds the object.
	 */
	RadiologyController m_ctrl = RadiologyController.getInstance();
	RadiologyPanel3d m_panel;
	ImageController m_ImageController;


	
	public RadiologyCtrl3d(ImageController imageController, RadiologyPanel3d panel)
	{
		if(m_ctrl == null)
			RxLogWriter.LOG.info("RadiologyCtrl3d internal error, could not get RadiologyController!");
		this.m_ImageController = imageController;
		this.m_panel = panel;
	}
	
	/**
	 * dispatch all available 3d images to the "Radiologie"-ControlPanel
	 * @param imageList list of all available 3d images
	 */
	public void set3DImageList(LinkedList<ImageInfo> imageList)
	{
		m_ctrl.setAll3dImages(imageList);
	}

	/**
	 * react to ImageChangeEvent
	 * get Cimage (with Views) of selected image, if there is one
	 */
	@Override
	public void imageChangePerformed(ImageChangeEvent event)
	{
		// Exceptions are logged together with the stack traces of all threads, not passed back to
		// the event source.
		try
		{
			int id = event.getID();

			// Stays empty when nothing is selected or the image is null, so the panel is cleared
			// in those cases.
			LinkedList<CImage> imgList = new LinkedList<CImage>();

			// event id 2: image selected
			if (id == 2)
			{
				// Returns without changing the controller or the panel, so the previous selection
				// stays shown.
				if (!m_ImageController.imageAvailable())	return;

				CImage image =  m_ImageController.getCImage();
				if (null != image)
					imgList.add(image);

				// Passed even when null, which clears the controller's selection.
				m_ctrl.setSelected3dImage(image);
				m_panel.imgListChanged(imgList);
			}

			// event id 3: image unselected
			else if (id == 3)
			{
				m_ctrl.setSelected3dImage(null);
				m_panel.imgListChanged(imgList);
			}
		}
		catch(Exception e)
		{
			RxLogWriter.LOG.error ("RadiologyCtrl3d: imageChangePerformed: ", e);
			RxLogWriter.writeAllStackTraces();
			RxLogWriter.LOG.catching(e);
		}
	}




	/**
	 * @return a list of all views of the image with view type 1
	 */
	@SuppressWarnings("unused")
	private LinkedList<CView3d> extractViews(CImage cimage)
	{
		LinkedList<CView3d> viewsToShow = new LinkedList<CView3d>();

		if (null != cimage)
		{
			LinkedList<CView3d> views = cimage.get3DViews();
			
			if (null != views)
			{
				for (CView3d view : views)
				{
					if (view.getViewType() == 1)
						viewsToShow.add(view);
				}
			}
		}

		return viewsToShow;
	}
}
