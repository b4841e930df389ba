/*
 * Keeps one AnnotationModel per UI key and routes annotation requests to it. Keys are passed
 * through Constant3D.getUIKey both when registering and when looking up, so different keys that
 * map to the same UI key reach the same model. Most methods forward to the model found by
 * getCorrectModel, which throws UnsupportedOperationException when none is registered; the
 * default-colour and label-placement setters instead apply to every registered model. Free-region
 * and 3D-region growth calls always use the model registered under the literal key "E".
 */
package torrotor.panoramic;

import java.awt.Color;
import java.util.HashMap;
import java.util.Hashtable;

import torrotor.event.AnnotationChangeListener;
import torrotor.ui.CubeOrientation;

import sellemex.types.CAnnotation;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;

public class AnnotationFactory
{

	/**
	 * Filled only through addAnnotationModel; a second model under the same normalised key
	 * replaces the first.
	 */
	HashMap<String, AnnotationModel> m_AnnotationModels = new HashMap<String, AnnotationModel>();


	public void addAnnotationModel(String key, AnnotationModel annoModel)
	{
		key = Constant3D.getUIKey(key);
		m_AnnotationModels.put(key, annoModel);
	}

	public HashMap<String, AnnotationModel> getAnnotationModels()
	{
		// Returns the live map, so changes made through it affect routing here.
		return m_AnnotationModels;
	}

	public void conclude(String key)
	{
		// Like the other single-key calls, this throws UnsupportedOperationException when no model
		// is registered for the normalised key.
		getCorrectModel(key).conclude();
	}

	public void resetData(String key)
	{
		// This tests the normalised key. A key with no registered model is skipped, and nothing
		// is thrown.
		if (m_AnnotationModels.containsKey(Constant3D.getUIKey(key)))
		{
			getCorrectModel(key).resetData();
		}
	}

	public void setAnnotations(String key, Hashtable<CView3d, CAnnotation> annotations)
	{
		getCorrectModel(key).setAnnotations(annotations);
	}

	public CView3d getView(String key, int annotationNumber)
	{
		return (getCorrectModel(key).getView(annotationNumber));
	}

	public void setManualLabelPlacementMode(boolean mode)
	{
		// Applies to every registered model; with none registered it does nothing.
		for (AnnotationModel controller : m_AnnotationModels.values())
		{
			controller.setManualLabelPlacementMode(mode);
		}
	}

	public Length2D createNewLength(String key, String moduleKey, int slice, boolean poly)
	{
		return getCorrectModel(key).createNewLength(moduleKey, slice, poly);
	}

	public Angle2D createNewAngle(String key, String moduleKey, int slice)
	{
		return getCorrectModel(key).createNewAngle(moduleKey, slice);
	}

	public Text2D createNewText(String key, String moduleKey, int slice, int type)
	{
		return getCorrectModel(key).createNewText(moduleKey, slice, type);
	}

	public ROI2D createNew2DROI(String key, String moduleKey, int slice, int type)
	{
		return getCorrectModel(key).createNew2DROI(moduleKey, slice, type);
	}

	public void activateAnnotation(String key, int annotationNumber)
	{
		getCorrectModel(key).activateAnnotation(annotationNumber);
	}

	public void deActivateAnnotation(String key)
	{
		getCorrectModel(key).deActivateAnnotation();
	}

	public void setDefaultHorizontalLengthColor(Color color)
	{
		for (AnnotationModel controller : m_AnnotationModels.values())
		{
			controller.setDefaultHorizontalLengthColor(color);
		}
	}

	public void setDefaultVerticalLengthColor(Color color)
	{
		for (AnnotationModel controller : m_AnnotationModels.values())
		{
			controller.setDefaultVerticalLengthColor(color);
		}
	}

	public void setDefaultColor(Color color, int annotationType)
	{
		for (AnnotationModel controller : m_AnnotationModels.values())
		{
			controller.setDefaultColor(color, annotationType);
		}
	}

	public void storeLength(String key)
	{
		getCorrectModel(key).storeLength();
	}

	public void storeAngle(String key)
	{
		getCorrectModel(key).storeAngle();
	}

	public void storeROI(String key)
	{
		getCorrectModel(key).storeROI();
	}

	public void store3DROI(String key)
	{
		// The model receives the key as the caller gave it, not the normalised form used for the
		// lookup.
		getCorrectModel(key).store3DROI(key);
	}

	public void storeText(String key)
	{
		getCorrectModel(key).storeText();
	}

	public void updateLength(String key, Length2D len)
	{
		getCorrectModel(key).updateLength(len);
	}

	public void updateAngle(String key, Angle2D ang)
	{
		getCorrectModel(key).updateAngle(ang);
	}

	public void updateText(String key, Text2D text)
	{
		getCorrectModel(key).updateText(text);
	}

	public void updateROI(String key, ROI2D roi)
	{
		getCorrectModel(key).updateROI(roi);
	}

	public void update3DROI(String key, ROI3D roi)
	{
		getCorrectModel(key).update3DROI(roi);
	}

	public void redo3DROI(String key, ROI3D roi)
	{
		getCorrectModel(key).redoRegion(roi);
	}

	public void repaintROI3D(String key)
	{
		getCorrectModel(key).repaintROI3D();
	}

	public void setCurrentRegionROI(String key, int annoNumber)
	{
		getCorrectModel(key).setCurrentRegionROI(annoNumber);
	}

	public void setDefaultColorValues(String key)
	{
		getCorrectModel(key).setDefaultColorValues();
	}

	// Free Region and others
	// --------------------

	public FreeROI2D createNewFreeRegionPlane(String moduleKey, int slice)
	{
		// Fixed to the model under "E"; throws if that key has no registered model.
		return getCorrectModel("E").createNewFreeRegionPlane(moduleKey, slice);
	}

	public void deleteFreeRegionPlane(Integer key)
	{
		getCorrectModel("E").deleteFreeRegionPlane(key);
	}

	public FreeROI2D getFreeRegionPlane(String moduleKey, int slice)
	{
		return getCorrectModel("E").getFreeRegionPlane(moduleKey, slice);
	}

	public void abortFreeRegionGrow()
	{
		getCorrectModel("E").abortFreeRegionGrow();
	}

	public void storeFreeRegionPlane()
	{
		getCorrectModel("E").storeFreeRegionPlane();
	}

	public void growCurrentFreeRegion()
	{
		getCorrectModel("E").growCurrentFreeRegion();
	}

	public void createNew3DROI(int type)
	{
		getCorrectModel("E").createNew3DROI(type);
	}

	public void growRegion(ROI3D roi, CubeOrientation orientation)
	{
		getCorrectModel("E").growRegion(roi, orientation);
	}

	// Extra methods
	// -------------

	public void regenerate(String key)
	{
		getCorrectModel(key).regenerate();
	}

	public void addAnnotationChangeListener(String key, AnnotationChangeListener listener)
	{
		getCorrectModel(key).addAnnotationChangeListener(listener);
	}

	public void removeAnnotationChangeListener(String key, AnnotationChangeListener listener)
	{
		getCorrectModel(key).removeAnnotationChangeListener(listener);
	}

	public AnnotationModel getCorrectModel(String key)
	{
		// Normalises first so lookups match the keys stored by addAnnotationModel.
		key = Constant3D.getUIKey(key);
		AnnotationModel controller = m_AnnotationModels.get(key);
		if (controller == null)
		{
			throw new UnsupportedOperationException("AnnotationController for UI " + key + " does not exists!");
		}

		return (controller);
	}
}
