package renvitec.smiledesign;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import renvitec.smiledesign.controllers.ControlWithPointsController;
import renvitec.smiledesign.controllers.FacialAnalysCalc;
import renvitec.smiledesign.controllers.FacialAnalysisController;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.ui.SmileDesignImageList;
import renvitec.ui.MainImageFrame;
import ralradex.tools.RxLogWriter;

import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.smiledesign.SmileDesignFacialAnalysisFeatureData;
import sellemex.smiledesign.SmileDesignFacialAnalysisGridShape;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;

/**
 * Swing front end of the smile design view. Sliders and buttons drive the project's Shell, its
 * face image and its teeth and smile controls. Shell and its image are reached through m_Project,
 * which may be null; most handlers return early in that case.
 */
public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener {
	protected MainImageFrame m_ImageFrame;

	protected IImagingProxy m_ImagingProxy;

	private final JPanel m_Panel;

	SmileDesignImageList m_ProjectImageBrowser;

	JSlider m_TransparencySlider;
	JSlider m_SimTransparencySlider;
	JSlider m_SimTempSlider;

	JSlider m_TransparencyIntraSlider;

	public Project m_Project;

	private IControl m_TeethControl;
	private IControl m_SmileAreaControl;

	private IController m_Controller;

	private ControlWithPointsController m_SmileAreaController;
	private TeethHolderController m_TeethHolderController;

	/**
	 * Only these values are kept as plain fields. The rest are read from their JSlider, so these
	 * setters work even before the matching control exists.
	 */
	private int m_WhiteningSliderValue = 100;
	private int m_HighlightsSliderValue = 100;
	private int m_BrightnessSliderValue = 30;
	private int m_UpperLIpShadowSliderValue = 0;
	private int m_BackTeethShadowSliderValue = 0;

	/**
	 * State 0 ends an alignment: it marks the shell modified, refreshes the face display and
	 * clears caches. State 1 starts a manual facial analysis controller. Any other state only
	 * repaints.
	 */
	protected void onAlignImageFacialAnalysis(int state)
	{
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}

		RxLogWriter.LOG.debug("onAlignImage :" + state);
		Shell shell = (Shell) m_Project.getShell();
		ImageControl imageControl = getImageControl();

		LayerImage faceImage = (LayerImage) shell.getFaceImage();
		if (faceImage == null) {
			setButtonState(100, false);
			return;
		}

		if (state == 0) {
			shell.setModified();
			faceImage.updateDisplayImage();

			SmileDesignAnnotation.updateFaceAnnotations(faceImage);

			setButtonState(100, false);

			if (faceImage.getDecodedImage().getCropRectangle() != null) {
				imageControl.zoomToFit();
			}

			if (imageControl.m_OverviewDlg != null) {
				imageControl.m_OverviewDlg.refreshImage();
				m_ProjectImageBrowser.repaint();
			}

			clearControlCache();
		}

		if (state == 1) {
			if (shell.getSelectedImage().getType() == 1) {
				RxLogWriter.LOG.debug("not supported for intra image");
				return;
			}
			showTeeth(false);

			CImage cimg = faceImage.getDecodedImage().getCImage();
			double calibScale = (double) cimg.getCalibScale();
			// A scale below 1e-5 counts as uncalibrated, so the image's default pixel size is used
			// instead.
			if (calibScale < .00001) {
				calibScale = (float) cimg.getDefaultPixelSize_mm();
				RxLogWriter.LOG.debug("image not calibrated, using default calibration: " + calibScale);
			}
			else
				RxLogWriter.LOG.debug("got cimage calib: " + calibScale);

			RxLogWriter.LOG.debug("image size: " + faceImage.getWidth() + "," + faceImage.getHeight() + " calib: " + calibScale);

			// For an uncalibrated image, this replaces the value chosen above. The width is
			// divided by 3 in integer math before the cast. Example: width 1800 gives centerpart
			// 600, imageScale 2.0 and calibScale 1/(10*2) = 0.05.
			if (!cimg.isCalibrated()) {
				double centerpart = (double) (imageControl.getImageView().getImageWidth() / 3);
				double imageScale = centerpart / (double) 300;
				double calval = 1.0 / (10.0 * imageScale);
				RxLogWriter.LOG.debug("Prescale to imageScale:" + imageScale + " setCaliber: " + calval);
				calibScale = calval;
			}

			FacialAnalysisController alignController = new FacialAnalysisController(imageControl, shell);
			m_Controller = alignController;
			
			Rectangle s = imageControl.getImageView().getScreenImageSize();

			int w2 = imageControl.getImageView().getImageWidth();
			int h2 = imageControl.getImageView().getImageHeight();
			Point offset = imageControl.getImageView().getOffset();
			System.out.format("onAlignImage: screenSize(%d,%d)-(%d,%d), offset(%d,%d) w2:%d h2:%d \n", s.x, s.y, s.width, s.height, offset.x, offset.y, w2, h2);
			((FacialAnalysisController)m_Controller).setImageControl(imageControl);
			((FacialAnalysisController)m_Controller).setCaliber(calibScale);
			((FacialAnalysisController)m_Controller).setViewScale(imageControl.getZoomFactor());
			((FacialAnalysisController)m_Controller).preScale();

			// reuse the facial analysis data stored with the image, if any
			SmileDesignFacialAnalysisFeatureData m_FacialAnalysisFeature =	faceImage.getSmileDesignFacialAnalysisFeatureData();
			
			// Feature data stored with the image is handed to the controller only when it is
			// present.
			if (m_FacialAnalysisFeature != null) {				
				((FacialAnalysisController)m_Controller).setFacialAnalysisDataStorage(m_FacialAnalysisFeature);
			}
			
			((FacialAnalysisController)m_Controller).addListener(new ActionListener() {
				// Event id 1 finishes the control. The finish is deferred with invokeLater so it
				// runs after the controller's own event handling has returned.
				public void actionPerformed(ActionEvent e) {
					if (e.getID() == 1) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								finishCurrentControl();
							};
						});
					}
				}
			});

			((FacialAnalysisController)m_Controller).addUnregisterListener(new ActionListener() {
				// After the controller unregisters, this refreshes the frame and browser, then
				// closes with state 0. Only after that are the features stored and the teeth
				// holder created.
				public void actionPerformed(ActionEvent e) {
					if (e.getID() == 1) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								try {
									// The deferred task may run after the image was closed, so it
									// does nothing in that case.
									if (!isImageOpen()) {
										return;
									}
									if (m_ImageFrame != null) {
										if((faceImage != null) && (faceImage.getDecodedImage() != null))
											m_ImageFrame.updateImage(faceImage.getDecodedImage(), false);
									}

									if (m_ProjectImageBrowser != null) {
										m_ProjectImageBrowser.updateSelectedImage();
									}

									onAlignImageFacialAnalysis(0);

									if (alignController != null && alignController instanceof FacialAnalysisController) {
										SmileDesignFacialAnalysisFeatureData feature = alignController
												.getFacialAnalysisFeatures();
										if (feature != null) {
											faceImage.setSmileDesignFacialAnalysisFeatureData(feature);
											// Deferred again, so the teeth holder is built after
											// the state 0 refresh has been applied.
											SwingUtilities.invokeLater(new Runnable() {
												public void run() {																		
													onCreateTeethHolderWithFacialAnalysis();
												};
											});
										}
									}
								} catch (Exception e) {
									// Any failure in the deferred refresh is only logged at debug
									// level.
									RxLogWriter.LOG.debug(e);
								}

							}
						});
					}
				}
			});

			onEnableController(imageControl, m_Controller, 60);
			
		}

		imageControl.repaint();
	}
	
	/**
	 * Automatic variant of the state 1 alignment. It finds landmarks on the face image, then
	 * installs a rotate/scale op and a crop op, recording both as one undo step. It rebuilds the
	 * teeth holder and smile area afterwards.
	 */
	protected void onAlignImageFacialAnalysisAutoAlign(int state, AbstractButton source)
	{
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}

		RxLogWriter.LOG.debug("onAlignImage :" + state);
		
		// The toggle is reset at once, so it behaves as a one-shot action button.
		if (source instanceof JToggleButton) {
			JToggleButton btn = (JToggleButton) source;
			btn.setSelected(false);
		}
		
		Shell shell = (Shell) m_Project.getShell();
		ImageControl imageControl = getImageControl();

		LayerImage faceImage = (LayerImage) shell.getFaceImage();
		if (faceImage == null) {
			setButtonState(100, false);
			return;
		}

		if (state == 0) {
			
			shell.setModified();
			faceImage.updateDisplayImage();

			SmileDesignAnnotation.updateFaceAnnotations(faceImage);

			setButtonState(100, false);

			if (faceImage.getDecodedImage().getCropRectangle() != null) {
				imageControl.zoomToFit();
			}

			if (imageControl.m_OverviewDlg != null) {
				imageControl.m_OverviewDlg.refreshImage();
				m_ProjectImageBrowser.repaint();
			}

			clearControlCache();
		}

		if (state == 1) {
			if (shell.getSelectedImage().getType() == 1) {
				RxLogWriter.LOG.debug("not supported for intra image");
				return;
			}

			CDecodedImage cdImage = faceImage.getDecodedImage();
			CImage cimg = cdImage.getCImage();
			double calibScale = (double) cimg.getCalibScale();
			if (calibScale < .00001) {
				calibScale = (float) cimg.getDefaultPixelSize_mm();
				RxLogWriter.LOG.debug("image not calibrated, using default calibration: " + calibScale);
			}
			else
				RxLogWriter.LOG.debug("got cimage calib: " + calibScale);

			RxLogWriter.LOG.debug("image size: " + faceImage.getWidth() + "," + faceImage.getHeight() + " calib: " + calibScale);

			if (!cimg.isCalibrated()) {
				double centerpart = (double) (imageControl.getImageView().getImageWidth() / 3);
				double imageScale = centerpart / (double) 300;
				double calval = 1.0 / (10.0 * imageScale);
				RxLogWriter.LOG.debug("Prescale to imageScale:" + imageScale + " setCaliber: " + calval);
				calibScale = calval;
			}

			// remove the crop and rotate/scale operations before the face is searched
			cimg.removeImageOp(15);
			cimg.removeImageOp(14);
			cdImage.setImageCropEnabled(false);
			cdImage.regenerateImage();

			// The current rotation is saved, so every failure path below can restore it with
			// rotateAndRegen.
			int rotationAngle = cdImage.getImageInfo().getRotationAngle();
			BufferedImage img = cdImage.getOrigImage();
			
			//get facial analysis variables:
			Dliblandmark landmark = null;

			// Throwable is caught rather than Exception, so Errors raised while creating the
			// landmark finder still lead to a message and a restored rotation.
			try {
				landmark = new Dliblandmark();
			} catch (Throwable e) {
				cdImage.rotateAndRegen(rotationAngle);
				JOptionPane.showMessageDialog(imageControl, "Can't create Smile Design AI");
				RxLogWriter.LOG.catching(e);
				return;
			}

			// find points
			try {
				boolean bFound = landmark.findLand(img, false);

				// find face on different angle
				if (!bFound) {
					// rotate to right angles, check if found and return back to before the operation;
					for (int i = 90; i < 360; i+=90) {
						cdImage.rotateAndRegen(i);
						img = cdImage.getProcessedImage();

						RxLogWriter.LOG.debug("trying rotate to angle: " + i);

						bFound = landmark.findLand(img, false);

						if (bFound) {
							RxLogWriter.LOG.debug("found on rotated imagem rot angle: " + cdImage.getImageInfo().getRotationAngle());
							break;
						}
					}

					if (!bFound) {
						cdImage.rotateAndRegen(rotationAngle);
						JOptionPane.showMessageDialog(imageControl, "Face analysis is not reliable, can't create Smile Design AI");
						return;
					}
				}
			} catch (Throwable e) {
				cdImage.rotateAndRegen(rotationAngle);
				JOptionPane.showMessageDialog(imageControl, "Can't load Smile Design AI libraries");
				RxLogWriter.LOG.catching(e);
				return;
			}

			SmileDesignFacialAnalysisGridShape m_Grid = new SmileDesignFacialAnalysisGridShape(landmark.getRightEyePosition().getX(), landmark.getRightEyePosition().getY(),
					landmark.getLeftEyePosition().getX(), landmark.getLeftEyePosition().getY());

			// create object reference to the analysed data
			SmileDesignFacialAnalysisFeatureData featureData = new SmileDesignFacialAnalysisFeatureData();

			Rectangle cropRectFace = landmark.getCropRectangle();

			// get data from the analysis
			featureData.setEyePosition(landmark.getLeftEyePositionRotated(), landmark.getRightEyePositionRotated());
			featureData.setNosePointPosition(landmark.getNosePositionRotated());

			CImageOp opRotateAndScale1 = cimg.getCImageOpByCode(14);
			double oldScale = opRotateAndScale1!=null ? opRotateAndScale1.getParam(16) : 1.0;
			
			CImageOp opRotateAndScale2 = new CImageOp(14);
			opRotateAndScale2.setRotateAndScale(landmark.getAngle(), landmark.getMiddleEyePosition().getX(), landmark.getMiddleEyePosition().getY(), oldScale);

			// The auto crop is computed at scale 1.0. Each field is then compared separately with
			// the face rectangle: x and y take the larger value, width and height the smaller.
			// Example: crop (10,20,800,900) and face (50,0,600,1000) give (50,20,600,900).
			Rectangle cropRect = ImageTools.rotateAndScaleAutoCrop(img.getWidth(), img.getHeight(), landmark.getAngle(), landmark.getMiddleEyePosition().getX(), landmark.getMiddleEyePosition().getY(), 1.0);

			cropRect.x = cropRect.x < cropRectFace.x ? cropRectFace.x : cropRect.x;
			cropRect.y = cropRect.y < cropRectFace.y ? cropRectFace.y : cropRect.y;
			cropRect.width = cropRect.width > cropRectFace.width ? cropRectFace.width : cropRect.width;
			cropRect.height = cropRect.height > cropRectFace.height ? cropRectFace.height : cropRect.height;

			CImageOp opCrop1 = cimg.getCImageOpByCode(15);
			// The previous crop, if any, is cloned, so the undo entry does not hold the op object
			// taken from the image.
			opCrop1 = opCrop1 !=null ? opCrop1.cloneImageOp() : opCrop1; 
			CImageOp opCrop2 = new CImageOp(15);
			opCrop2.setCrop(cropRect.x, cropRect.y, cropRect.width, cropRect.height, 2);

			//create undo operation
			opRotateAndScale1 = opRotateAndScale1!=null ? opRotateAndScale1.cloneImageOp() : opRotateAndScale1;
			opRotateAndScale2 = opRotateAndScale2!=null ? opRotateAndScale2.cloneImageOp() : opRotateAndScale2;
			opCrop1 = opCrop1!=null ? opCrop1.cloneImageOp() : opCrop1;
			opCrop2 = opCrop2!=null ? opCrop2.cloneImageOp() : opCrop2;
			// The undo step is recorded before the new ops replace the current ones. It gets the
			// old ops, which may be null, and the new ones.
			createUndoCommandAlignCrop(faceImage, opRotateAndScale1, opRotateAndScale2, opCrop1, opCrop2, imageControl);

			cdImage.getCImage().replaceImageOp(opRotateAndScale2);
			cdImage.getCImage().replaceImageOp(opCrop2);
			cdImage.setImageCropEnabled(true);

			
			// The old smile area and teeth holder are dropped, together with their controllers and
			// controls, before new ones are created below. The fields are nulled so later calls do
			// not reuse them.
			shell.removeSmileArea();
			shell.removeTeethHolder();
			if (m_TeethHolderController != null) {
				m_TeethHolderController.unregister();
				m_TeethHolderController = null;
			}
			if (m_TeethControl != null) {
				m_TeethControl.cleanup();
				m_TeethControl = null;
			}

			if (m_SmileAreaController != null) {
				m_SmileAreaController.unregister();
				m_SmileAreaController = null;
			}		
			if (m_SmileAreaControl != null) {
				m_SmileAreaControl.cleanup();
				m_SmileAreaControl = null;
			}


			// This regenerates the image with the new rotate/scale and crop ops before the
			// thumbnail is refreshed from it.
			cdImage.regenerateImage();
			MultiImageFrame.updateThumbnail(cdImage, m_ImagingProxy, m_Panel);
			
			//Calculate grid features

			m_Grid.setFacialAnalysisFeatures(featureData);
			// The grid uses the size of whichever image the face was found in.
			m_Grid.setImageSize(img.getWidth(), img.getHeight());
			m_Grid.createGrid2();
			featureData = m_Grid.getFacialAnalysisFeatures();

			// Stored twice: here with the grid features, and again below after FacialAnalysCalc
			// replaces the data.
			faceImage.setSmileDesignFacialAnalysisFeatureData(featureData);

			FacialAnalysCalc calc = new FacialAnalysCalc(null, featureData, img.getWidth(), img.getHeight()); 
			featureData = calc.getData();
			
			faceImage.setSmileDesignFacialAnalysisFeatureData(featureData);

			onCreateTeethHolderWithFacialAnalysis();
			
			// Order matters: the teeth holder first, then the smile area. Each is finished, and
			// the mask is checked after each one.
			finishCurrentControl();
			setSimTransparencySliderValue(100);
			
			checkForMask();
			onSmileArea(1);
			finishCurrentControl();
			checkForMask();
			
			// Zoom to fit is deferred, so it runs after the view updates queued by the steps
			// above.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateViewControl();												
					getImageControl().zoomToFit();
				};
			});
		}	

		updateViewControl();
	}

	/**
	 * Clears the cached render buffers of the smile area and teeth holder, repainting once for
	 * each control present.
	 */
	private void clearControlCache()
	{
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}

		Shell shell = (Shell) m_Project.getShell();
		if (shell != null) {
			SmileArea sa = shell.getSmileArea();
			if (sa != null) {
				sa.clearCacheBufferes();
				repaintView();
			}

			TeethHolder th = shell.getTeethHolder();
			if (th != null) {
				th.clearTransparencyBuffer();
				repaintView();
			}
		}
	}
	
	/**
	 * JSlider.setValue notifies change listeners only when the value actually changes.
	 */
	public void setTransparencySliderValue(int val)
	{
		m_TransparencySlider.setValue(val);
	}

	public void setSimTransparencySliderValue(int val)
	{
		m_SimTransparencySlider.setValue(val);
	}

	public void setSimTempSliderValue(int val)
	{
		m_SimTempSlider.setValue(val);
	}

	public void setTransparencyIntraSliderValue(int val)
	{
		m_TransparencyIntraSlider.setValue(val);
	}

	/**
	 * m_Project must be non-null here; unlike the handlers, this setter has no guard. The value is
	 * kept even when no smile area exists yet.
	 */
	public void setWhiteningSliderValue(int val)
	{
		m_WhiteningSliderValue = val;
		Shell shell = (Shell) m_Project.getShell();
		if (shell != null) {
			SmileArea th = shell.getSmileArea();
			if (th != null) {
				th.setWhiteningValue(m_WhiteningSliderValue);
				repaintView();
			}
		}
	}

	public void setHighlightsSliderValue(int val)
	{
		m_HighlightsSliderValue = val;
		Shell shell = (Shell) m_Project.getShell();
		if (shell != null) {
			TeethHolder th = shell.getTeethHolder();
			if (th != null) {
				th.setHighlightsValue(m_HighlightsSliderValue);
				repaintView();
			}
		}
	}

	public void setBrightnessSliderValue(int val)
	{
		m_BrightnessSliderValue = val;
		Shell shell = (Shell) m_Project.getShell();
		if (shell != null) {
			TeethHolder th = shell.getTeethHolder();
			if (th != null) {
				th.setBrightnessValue(m_BrightnessSliderValue);
				repaintView();
			}
		}
	}

	public int getTransparencySliderValue()
	{
		return m_TransparencySlider.getValue();
	}

	public int getSimTransparencySliderValue()
	{
		return m_SimTransparencySlider.getValue();
	}

	public int getSimTempSliderValue()
	{
		return m_SimTempSlider.getValue();
	}

	public int getTransparencyIntraSliderValue()
	{
		return m_TransparencyIntraSlider.getValue();
	}

	public int getWhiteningSliderValue()
	{
		return m_WhiteningSliderValue;
	}

	public int getHighlightsSliderValue()
	{
		return m_HighlightsSliderValue;
	}

	public int getBrightnessSliderValue()
	{
		return m_BrightnessSliderValue;
	}

	public int getUpperLipShadowSliderValue()
	{
		return m_UpperLIpShadowSliderValue;
	}

	public int getBackTeethShadowSliderValue()
	{
		return m_BackTeethShadowSliderValue;
	}

	protected void onTransparencySliderChange(ChangeEvent e)
	{
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}

		JSlider slider = (JSlider) e.getSource();
		Shell shell = (Shell) m_Project.getShell();
		TeethHolder th = shell.getTeethHolder();
		if (th != null) {
			shell.setModified();
			// The old transparency is read before setTransparency, so the undo entry holds both
			// the new and the previous value.
			createUndoCommandSliders(slider, slider.getValue(), th.getTransparency());
			th.setTransparency(slider.getValue());

			this.getImageControl().getImagePanel().repaint();
		}

	}

	/**
	 * Applies a transparency value without recording an undo entry.
	 */
	protected void setTransparencyValue(int value)
	{
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}

		Shell shell = (Shell) m_Project.getShell();
		TeethHolder th = shell.getTeethHolder();
		if (th != null) {
			shell.setModified();
			th.setTransparency(value);

			this.getImageControl().getImagePanel().repaint();
		}
	}

	protected void onSimTransparencySliderChange(ChangeEvent e)
	{
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}

		JSlider slider = (JSlider) e.getSource();
		Shell shell = (Shell) m_Project.getShell();
		TeethHolder th = shell.getTeethHolder();
		if (th != null) {
			// Recorded before the change, so the previous sim transparency is still readable.
			createUndoCommandSliders(slider, slider.getValue(), th.getSimTransparency());
			shell.setModified();
			th.setSimTransparency(slider.getValue());

			this.getImageControl().getImagePanel().repaint();

		}

	}

	/**
	 * Applies a sim transparency value without recording an undo entry.
	 */
	protected void setSimTransparencyValue(int value)
	{
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}

		Shell shell = (Shell) m_Project.getShell();
		TeethHolder th = shell.getTeethHolder();
		if (th != null) {
			shell.setModified();
			th.setSimTransparency(value);

			this.getImageControl().getImagePanel().repaint();
		}
	}
}
