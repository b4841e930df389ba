package renvitec.smiledesign;

import static ralradex.tools.RxLogWriter.LOG;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.swing.JSlider;
import belsatec.imodule.IRxApplication;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import belsatec.ui.MultiImageFrame;
import renvitec.module.XRayModule;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.ui.SmileDesignImageList;
import renvitec.ui.MainImageFrame;

import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.IpFile;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener
{
	protected MainImageFrame m_ImageFrame;
	protected IRxApplication m_App;
	protected IImagingProxy m_ImagingProxy;
	private final JPanel m_Panel;
	SmileDesignImageList m_ProjectImageBrowser;
	JSlider m_TransparencySlider;
	JSlider m_SimTransparencySlider;
	JSlider m_SimTempSlider;
	JSlider m_TransparencyIntraSlider;
	public Project m_Project;
	private IControl m_IntraControl;
	private IController m_Controller;
	private ImageControlHandler m_ImageControlHandler = null;
	private ImagePaint m_SmileAreaPaintListener;
	private ImagePaint m_IntraContolPaintListener;
	SmileDesignDB m_DB;
	private IImagingServices m_ImagingService;
	private int m_WhiteningSliderValue = 100;
	private int m_HighlightsSliderValue = 100;
	private int m_BrightnessSliderValue = 30;
	private BufferedImage m_BeforeImage;
	protected Point2D m_IntraOffset;

	private void onImportFacePhoto(String fname)
	{
		BufferedImage img = null;
		// A null name or a missing file leaves img null, and the method then does nothing.
		if (fname != null && new File(fname).exists())
			try
			{
				m_ImageFrame.getMainPanel().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				final long startTime = System.currentTimeMillis();
				String ext="";
				// The extension stays empty when the name has no dot.
				int i = fname.lastIndexOf('.');
				if (i >=0)
					ext = fname.substring(i+1);
				img = IpFile.readAsBufferedImage(fname,ext);
				if(img!=null)
					LOG.debug(" READING IMAGE ("+img.getWidth()+","+img.getHeight()+")");

				final long estimatedTime = System.currentTimeMillis() - startTime;
				System.out.format("image loaded in %ds\n",(int)(estimatedTime/1000.));
				img = ImageTools.createCopy(img);
				m_ImageFrame.getMainPanel().setCursor(Cursor.getDefaultCursor());
			} 
			catch (Exception e)
			{
				m_ImageFrame.getMainPanel().setCursor(Cursor.getDefaultCursor());
			}
		if(img != null)
		{
			Shell shell = null;
			// The project is created on the first import and handed to the browser.
			if(m_Project==null)
			{
				m_Project = new Project(this);
				m_ProjectImageBrowser.setProject(m_Project);
			}
			LayerImage li = new LayerImage(img);
			li.setType(0);
			li.updateDisplayImage();
			LOG.debug("created layerimage: "+li.getId());
			
			
			CDecodedImage cdImage = li.getDecodedImage();
			CImage cimg= cdImage.getCImage();

			// Convert image and save to DB
			cimg.setSmileDesignSmilePhotoImage();
			CImage saved = m_DB.saveImage(cimg);
			
			MultiImageFrame.updateThumbnail(cdImage,this.m_ImagingProxy,m_Panel);
			// A shell is created only after the DB save succeeds. On failure, shell stays null and
			// onSelectImage still receives it.
			if(saved!=null)
			{
				LOG.debug("onImportFacePhoto - createShell");

				shell = (Shell)m_Project.createShell();
				shell.addImage(li,true);
				
				LOG.debug("onImportFacePhoto - new shell id: "+shell.getId());
				
				m_Project.setShell(shell);
				update2DModule(cdImage);
				sortAllByDateDesc();
				
				updateImageBrowserUI();
				shell.setModified();
			}
			else
			{
				LOG.debug("onImportFacePhoto - image save to DB failed");

			}

			ImageControl ctrl = getImageControl();
			onSelectImage(shell);
			ctrl.zoomToFit();
		}
	}

	/** update 2D Module if present with newly created image
	 */
	private void update2DModule(CDecodedImage cdImage)
	{
		// This is null when no imaging module is registered. In that case the DB save is the only
		// place the image goes.
		XRayModule m_XRayModule = (XRayModule)m_App.getServiceProvider(IImagingServices.class);
		if(m_XRayModule!=null)
		{
			m_XRayModule.addImage(cdImage);
		}
	}
	
	/**
	 * This is a snapshot of teeth and overlay simulation values. toString lists only the four
	 * transparency and temperature fields.
	 */
	private class SimulationSettings
	{
		public int transparency;
		public int[] teethcolors;
		public int simtransparency;
		public int simtemperature;
		public int intratransparency;
		public int whitening;
		public int highlights;
		public int brightness;
		
		@Override
		public String toString()
		{
			String str = String.format("th-transp:%d, io-transp:%d, sim-transp:%d, sim-temp:%d",
					transparency, intratransparency, simtransparency, simtemperature);
			return str;
		}
	}

	/**
	 * Store current simulation settings
	 */
	private void storeSimulationSettings(SimulationSettings s)
	{
		Shell shell = (Shell)m_Project.getShell();
		if(shell!=null)
		{
			SmileArea sa = shell.getSmileArea();
			if(sa!=null)
			{
				s.whitening = sa.getWhiteningValue();
				LOG.debug("storeSimulationSettings using SA values");
			}
			else
			{
				s.whitening = m_WhiteningSliderValue;
				LOG.debug("storeSimulationSettings  SA is null, using slider values");
			}
			
			TeethHolder th = shell.getTeethHolder();
			if(th!=null)
			{
				s.transparency = th.getTransparency();
				s.simtemperature = th.getSimTemp();
				s.simtransparency = th.getSimTransparency();
				s.teethcolors = th.getToothShades();
				
				s.highlights = th.getHighlightsValue();
				s.brightness = th.getBrightnessValue();
				LOG.debug("storeSimulationSettings using TeethHoler values");
			}
			else
			{
				s.transparency = m_TransparencySlider.getValue();
				s.simtemperature = m_SimTempSlider.getValue();
				s.simtransparency = m_SimTransparencySlider.getValue();

				s.highlights = m_HighlightsSliderValue;
				s.brightness = m_BrightnessSliderValue;
				LOG.debug("storeSimulationSettings  TeethHoler is null, using slider values");
			}
			
			LayerImage intra = (LayerImage)shell.getIntraImage();
			if(intra!=null)
				s.intratransparency = intra.getTransparency();
			else
				s.intratransparency = m_TransparencyIntraSlider.getValue();
			
			LOG.debug("storeSimulationSettings : "+s);
		}
	}
	
	private void restoreSimulationSettings(SimulationSettings s)
	{
		if(s!=null)
		{
			LOG.debug("restoreSimulationSettings : "+s);
			Shell shell = (Shell)m_Project.getShell();
			if(shell!=null)
			{
				TeethHolder th = shell.getTeethHolder();
				restoreSimulationSettings(s,th);
			}
		}
	}

	/**
	 * Teeth values are applied only when th is non-null. Sliders and cached fields are updated in
	 * either case.
	 */
	private void restoreSimulationSettings(SimulationSettings s,TeethHolder th)
	{
		if(s!=null)
		{
			LOG.debug("restoreSimulationSettings : "+s);
			Shell shell = (Shell)m_Project.getShell();
			if(shell!=null)
			{
				if(th!=null)
				{
					th.setTransparency(s.transparency);
					th.setSimTransparency(s.simtransparency);
					th.setSimTemp(s.simtemperature);
					
					th.setHighlightsValue(s.highlights);
					th.setBrightnessValue(s.brightness);
				}
				LayerImage intra = (LayerImage)shell.getIntraImage();
				// Intra transparency is applied to the image only when it is positive. The slider
				// and setter below receive it in every case.
				if(intra!=null&&s.intratransparency>0)
				{
					intra.setTransparency(s.intratransparency);
				}

				setTransparencyIntraValue(s.intratransparency);
				setTransparencyValue(s.transparency);
				setSimTransparencyValue(s.simtransparency);
				
				m_TransparencySlider.setValue(s.transparency);

				m_TransparencyIntraSlider.setValue(s.intratransparency);
				m_SimTempSlider.setValue(s.simtemperature);
				m_SimTransparencySlider.setValue(s.simtransparency);
				
				// Whitening is only cached here and is not pushed to a smile area.
				m_WhiteningSliderValue = s.whitening;
				m_HighlightsSliderValue = s.highlights;
				m_BrightnessSliderValue = s.brightness;
				
			}
		}
	}

	  private void onImportIntraImageNew(int state)
		{
			// The paint listener is removed and the active control finished before the view
			// position is saved.
			if(m_SmileAreaPaintListener != null)
			{
				m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
				m_SmileAreaPaintListener = null;
			}

			if(m_Controller != null)
				finishCurrentControl();
			saveImageViewPosition();


			// State 0 only resets button 103.
			if (state == 0)
			{
				setButtonState(103, false);
				LOG.debug("onImportIntraImage: done");
				return;
			}


			Shell shell = null;
			// The project is created lazily. The shell is then always taken from getShell.
			if(m_Project==null)
			{
				m_Project = new Project(this);
				shell = (Shell)m_Project.createShell();
				m_ProjectImageBrowser.setProject(m_Project);
			}
			shell = (Shell)m_Project.getShell();
			if(shell.getSelectedImage()!=null)
			{
				// Type 1 marks intra images and type 0 face photos, as set at creation. Import is
				// refused while an intra image is selected.
				if(shell.getSelectedImage().getType() == 1)
				{
					LOG.debug("not supported for intra image");
					return;
				}
			}
			LayerImage faceImage = (LayerImage)shell.getFaceImage(); 
			
			// An intra image needs a face photo as its parent.
			if(faceImage == null)
			{
				setButtonState(103, false);
				return;
			}
			LayerImage intraImage = (LayerImage)shell.getIntraImage();
			String fname = null;
			if( intraImage != null)
			{
				LOG.debug("onImportImage - intra image aleady exits");
			}
			else
			{
				LOG.debug("onImportImage - load intra image");
				fname = selectFileRx(null);
			}
			
			// This is fixed before the dialog runs. It decides whether a cancel deletes the image,
			// and which transparency default applies afterwards.
			boolean createNewImage = (intraImage == null);
			BufferedImage img = null;
			
			if(fname == null && intraImage == null)
			{
				setButtonState(103, false);
				return;
			}
			if(fname != null)
			{
				try
				{
					m_ImageFrame.getMainPanel().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					String extension = "jpg";
					int i = fname.lastIndexOf('.');
					// The extension counts only when the last dot comes after the last path
					// separator. So "C:\a.b\photo" keeps the default "jpg".
					int p = Math.max(fname.lastIndexOf('/'),fname.lastIndexOf('\\'));
					if (i > p)
						extension = fname.substring(i + 1);
		
					final long startTime = System.currentTimeMillis();
					
					img = IpFile.readAsBufferedImage(fname, extension);
					img = ImageTools.createCopy(img);
					final long estimatedTime = System.currentTimeMillis() - startTime;
					System.out.format("image loaded in %ds\n", (int) (estimatedTime / 1000.));
					
					m_ImageFrame.getMainPanel().setCursor(Cursor.getDefaultCursor());
				} 
				catch (Exception e)
				{
					LOG.catching(e);
					m_ImageFrame.getMainPanel().setCursor(Cursor.getDefaultCursor());
				}
			}
			
			Shell currentShell = shell;
			int parentId = faceImage.getDecodedImage().getCImage().getImageID();
			
			ImageControl imageControl =  getImageControl();
			
			if(m_IntraContolPaintListener!=null)
			{
				m_ImageControlHandler.unregisterPaintListener(m_IntraContolPaintListener);
				m_IntraControl = null;
				m_IntraContolPaintListener = null;
			}
			
			BufferedImage thumb = null;
			// create new io image
			if(createNewImage)
			{
				// If the read failed in the catch above, img is null and no intra image is
				// created.
				if (img == null)
					return;
				LOG.debug("Creating new IntraImage");
				intraImage = new LayerImage(img);
				intraImage.setType(1);
				intraImage.setParentImage(faceImage);
				intraImage.setTransparency(50);
				
				// Convert image and save to DB
				thumb = ImageTools.createRoundIconImage(img,120);
				CImage parentImg = intraImage.getParentImage().getDecodedImage().getCImage();
				CImage cimg = intraImage.getDecodedImage().getCImage();
				// The face image's ID is recorded as the parent, both here and through attribute
				// 1114.
				cimg.setSmileDesignIntraPhotoImage(parentImg.getImageID());
				cimg.replaceAttribute(1114,parentId);
				
				ImageInfo imageInfo = cimg.getImageInfo();
				// The intra image is stored as PNG whatever the source format, and its bytes are
				// re-encoded from img.
				imageInfo.setImageFormat("png");
				byte[] arrImage = null;
				try
				{
						arrImage = ImageTools.getImageAsByteArr(img, imageInfo.getImageFormat());
				} catch (Exception e1)
				{
						LOG.error(e1);
				}
				cimg.setImageArr(arrImage);
				LOG.debug("onImportIntraImage: imageid: "+cimg.getImageID());

				CImage saved = m_DB.saveImage(cimg);
				MultiImageFrame.updateThumbnail(intraImage.getDecodedImage(),m_ImagingProxy,m_Panel);
				cimg.updateContents(saved);
				LOG.debug("onImportIntraImage: saved imageid: "+(saved!=null ? saved.getImageID() : -1));
				if(saved!=null)
				{
					update2DModule(intraImage.getDecodedImage());
					
					
					final BufferedImage thumbFinal = thumb;
					LOG.debug("IntraImage : "+"saved imageId: "+cimg.getImageID()+" parentId: "+faceImage.getDecodedImage().getImageID());
					LOG.debug("IntraImage pos:" + intraImage.getDebugIntraDumpInfo());
					currentShell.addImage(intraImage,thumbFinal,false);
					
					updateImageBrowserUI();
				}
				else
					LOG.debug("IntraImage : "+"save to DB failed imageId: "+cimg.getImageID()+" parentId: "+faceImage.getDecodedImage().getImageID());

				SmileDesignAnnotation.updateIntraAnnotations(intraImage);
			}
			else
			{
				LOG.debug("Adjusting existing IntraImage");
				// For an existing image, the original image stands in as the thumbnail.
				thumb = intraImage.getOriginalImage();
			}
			
			final BufferedImage thumbFinal = thumb;
			LayerImage intraImageFinal = intraImage;
			

			LOG.debug("IntraImage Offset was: "+intraImage.getIntraImageOffsetX()+","+intraImage.getIntraImageOffsetY()+
					" ANGLE: "+intraImage.getIntraImageAngle()+
					" ROT POINT: "+intraImage.getRotationPointX()+","+intraImage.getRotationPointY());
			
			ImageFittingDlg dlg = new ImageFittingDlg();
			dlg.createUI(getDialogParent());
			
			final boolean useCroppedImage = true;
			
			createSmileImagesForPresentation();

			
			dlg.setLeftImage(m_BeforeImage);
			dlg.setRightImage(intraImage.getOriginalImage());
			
			ArrayList<Point> facePoints = new ArrayList<Point>();
			ArrayList<Point> intraPoints = new ArrayList<Point>();

			/* If an cropped image is present in the dialog, we must adjust match points
			 * to match the cropped dimensions
			 * match points are stored in original size, so the offset must be corrected.
			 * */
			int facePointsCropOffsetX=0;
			// Face match points are stored in full-image coordinates, but the dialog shows the
			// cropped face image. These offsets stay 0 unless cropping is enabled with a
			// non-negative origin, so the later shifts do nothing in that case.
			int facePointsCropOffsetY=0;
			
			Rectangle crop = faceImage.getDecodedImage().getImageCrop();
			if(crop!=null && faceImage.getDecodedImage().imageCropEnabled())
			{
				if(crop.x>-1&&crop.y>-1)
				{
					facePointsCropOffsetX = crop.x;
					facePointsCropOffsetY = crop.y;
					LOG.debug("Adjust offset to crop 1: "+facePointsCropOffsetX+","+facePointsCropOffsetY);
				}
				else
					LOG.debug("Crop is not valid, no adjustment");
			}
			else
				LOG.debug("Crop is not enabled, no adjustment");

			if(createNewImage)
			{
				dlg.setDefaultPointsLeft();
				dlg.setDefaultPointsRight();
				LOG.debug("Set default match point positions ");
			}
			else
			{
				// Copy saved points
				for (Point p:intraImage.getMappingPointsFace())
					facePoints.add(new Point(p.x,p.y));
				
				for (Point p:intraImage.getMappingPointsIntra())
					intraPoints.add(new Point(p.x,p.y));
				
				// correct face points offset wrt cropped image
				Rectangle crop1 = faceImage.getDecodedImage().getImageCrop();
				if(crop1!=null && faceImage.getDecodedImage().imageCropEnabled())
				{
					if(crop1.x>-1&&crop1.y>-1)
					{
						LOG.debug("Adjust offset to crop 2: "+facePointsCropOffsetX+","+facePointsCropOffsetY);
						// Shifts stored points into cropped coordinates. For example, with the
						// crop at (200,150), a stored point (500,400) is shown at (300,250).
						for (Point p:facePoints)
						{
							LOG.debug("Adjust offset to crop: point was: "+p.x+","+p.y+" now :"+(p.x-facePointsCropOffsetX)+","+(p.y-facePointsCropOffsetY));
							p.x-=facePointsCropOffsetX;
							p.y-=facePointsCropOffsetY;
						}
					}
				}
			}

			// A match needs at least two points on each side. With fewer, such as a new image or
			// an incomplete saved set, the dialog falls back to its default points.
			if ((facePoints.size() >= 2) && (intraPoints.size() >= 2))
			{
				dlg.setFacePoints(facePoints);
				dlg.setIntraPoints(intraPoints);
			}
			else
			{
				dlg.setDefaultPointsLeft();
				dlg.setDefaultPointsRight();
				LOG.debug("Set default match  points");

			}

			dlg.updateMatch();		
			dlg.show();
			

			if (!dlg.isCanceled())
			{
				if(dlg.isIntraOralImageChanged())
				{
					LOG.debug("User has replaced io image");
					// Every later write must go to the replacement, so both references are
					// switched.
					LayerImage newLayerImage = replaceIntraImage(faceImage,intraImage,dlg.getIntraOralImage());
					// Start using new imgage
					intraImage=newLayerImage;
					intraImageFinal=intraImage;
				}
				
				
				// make visible
				if(intraImage.getTransparency()<0)
					intraImage.setTransparency(50);
				
				double overlayAngle = dlg.getOverlayAngle();
				double overlayScale = dlg.getOverlayScale();
				ArrayList<Point> listIntraPoints = dlg.getIntraPoints();
				ArrayList<Point> listFacePoints = dlg.getFacePoints();
				
				// adjust io match points offset wrt to temp cropped image
				LOG.debug("Adjust offset back from crop 3: "+facePointsCropOffsetX+","+facePointsCropOffsetY);
				// Reverses the shift from before the dialog, so the points are saved in full-image
				// coordinates again. The dialog point (300,250) goes back to (500,400) with the
				// same crop.
				for (Point p: listFacePoints)
				{
					LOG.debug("Adjust offset to crop: point was: "+p.x+","+p.y+" now :"+(p.x+facePointsCropOffsetX)+","+(p.y+facePointsCropOffsetY));
					p.x += facePointsCropOffsetX;
					p.y += facePointsCropOffsetY;
				}
				
				intraImage.setMappingPointsIntra(listIntraPoints);
				intraImage.setMappingPointsFace(listFacePoints);
				
				m_IntraOffset = new Point2D.Double();
				m_IntraOffset.setLocation(dlg.getOverlayOffsetX(), dlg.getOverlayOffsetY());

				intraImageFinal.setIntraImageOffset(m_IntraOffset.getX(), m_IntraOffset.getY());
				intraImageFinal.setIntraImageAngle(overlayAngle);
				intraImageFinal.setIntraImageRotationPointX(dlg.getRotationPointX());
				intraImageFinal.setIntraImageRotationPointY(dlg.getRotationPointY());
				intraImageFinal.setIntraImageScale(overlayScale);
			}
			
			// delete image from DB and UI
			else if(createNewImage&&intraImage!=null)
			{
				ArrayList<CDecodedImage> imageList = new ArrayList<CDecodedImage>();
				
				LOG.debug("Intra import canceled, deleting intra image: "+intraImage.getDecodedImage().getImageID());
				imageList.add(intraImage.getDecodedImage());
				
				XRayModule m_XRayModule = (XRayModule)m_ImagingService;
				
				boolean bDeleted = m_XRayModule.deleteImage(m_Panel,imageList,false);
				LOG.debug("Intra image deleted: "+bDeleted);
				
				// delete from Smiledesign module shell
				shell.setModified();
				for(CDecodedImage cdDeleted:imageList)
				{
					shell.deleteImageWithId(cdDeleted.getImageID());
				}
			}
			
			// When an existing image is re-fitted, its overlay transparency is raised to at least
			// 20. Values of 20 or more are kept.
			if(!createNewImage)
			{
				int val = m_TransparencyIntraSlider.getValue();
				if(val<20)
				{
					setTransparencyIntraSliderValue(20);
					intraImageFinal.setTransparency(m_TransparencyIntraSlider.getValue());
				}
			}
			currentShell.setModified();
			
			
			
			if(createNewImage)
			{
				if(createNewImage)
				{
					// A new intra image always ends at 30, replacing the 50 set at creation.
					setTransparencyIntraSliderValue(30);
					intraImageFinal.setTransparency(m_TransparencyIntraSlider.getValue());
				}
				
				SmileDesignAnnotation.updateIntraAnnotations(intraImageFinal);
				LOG.debug("now IntraImage pos:" + intraImageFinal.getDebugIntraDumpInfo());
			}
			onShowIntraOral(1);
			setButtonState(103, false);
			imageControl.repaint();
			updateImageBrowserUI();
			updateUI();
		}

}
