package torrotor.surfacescan;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import javax.media.j3d.Transform3D;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import belsatec.imodule.IModuleLifeCycle;
import belsatec.implant.ModelChangeListener;
import belsatec.tools.ImportTools;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;

import renvitec.tools.CardinalSpline;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.jawtracking.RxCanvas3D;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;

import cyrerex.LAFConstants;
import ralradex.tools.RxLogWriter;

import sellemex.math.RxMatrixUtils;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.SurfaceModel;
import sellemex.types_3d.SurfaceModification3d;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageParam;
import sellemex.typesg.Overlay;

public class SurfaceScanUI extends AbstractUI
        implements ActionModeChangeListener, ModuleChangeListener, ModelChangeListener, ShapeToolListener, IModuleLifeCycle {

    private SurfaceAndRendererPanel m_SurfaceAndRendererPanel;
    private SurfaceController m_SurfaceController;
    private DeviationMapAdjustmentPanel m_DeviationMapPanel;

    protected JToggleButton m_ROIButton;
    protected JToggleButton m_DeviationButton;
    protected JToggleButton m_ROIPaintbrush;
    protected JToggleButton m_ROIEraserPaintbrush;
    protected JToggleButton m_TrimPaintbrush;
    protected JToggleButton m_PrecisionCutKnife;
    protected LinkedList<Object> m_ButtonList = new LinkedList<Object>();

    SurfaceCanvas3D m_Canvas;

    private TriangleSelection m_TriangleAreaSelection;

    private SurfaceFitting m_SurfaceFitting;

    public ShapeTool m_ShapeTool;

    public void setShowDeviationMap(boolean enable, boolean value) {
        m_DeviationButton.setEnabled(enable);
        // The requested value is applied only when the button ends up enabled. Disabling always
        // turns the map off and passes nulls as the distance inputs, whatever value was asked for.
        if (m_DeviationButton.isEnabled()) {
            m_DeviationButton.setSelected(value);
            m_DeviationMapPanel.setVisible(value);
            m_SurfaceFitting.showDeviationMap(value);
            m_Canvas.setShowDistance(value, m_SurfaceFitting.getGroupAfter(),
                    m_DeviationMapPanel.getSurfaceDeviationCalculatorF(),
                    m_DeviationMapPanel.getSurfaceDeviationCalculator());
        } else {
            m_DeviationButton.setSelected(false);
            m_DeviationMapPanel.setVisible(false);
            m_SurfaceFitting.showDeviationMap(false);
            m_Canvas.setShowDistance(false, null, null, null);
        }
    }

    public void recreateSurfaceColors() {
        ArrayList<ControllableShape3D> controlledShapes = getAllShapes();
        for (ControllableShape3D cs : controlledShapes) {
            // Shapes without SurfaceModel user data are skipped.
            SurfaceModel sm = (SurfaceModel) cs.getUserData();
            if (sm != null) {
                // recreate the colors for the original data
                sm.setSurfaceColors(null, cs.getAppearance());
                // clear the just-so-created data of any ROI colors
                sm.clearROI(cs.getAppearance());
            }
        }
    }

    public void resetSurfaceColors() {
        // recreate with brand new colors
        recreateSurfaceColors();

        // ...and finally, enforce all overlays to apply again
        m_Controller.updateProFaceOverlays();
    }

    protected JPanel createTrimControlsPanel(int maintoolbar, int subtoolbar) {
        JPanel trimControlsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        trimControlsPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        trimControlsPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        trimControlsPanel.setOpaque(false);
        Action action = null;
        boolean toggleButton = false;
        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

        // i_trim_erase_32.png
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Turning the trim brush on or off always deselects the ROI tools and clears the
                // current ROI, so the two painting modes never overlap.
                m_ROIButton.setSelected(false);
                m_ROIEraserPaintbrush.setSelected(false);
                m_ROIPaintbrush.setSelected(false);
                m_Canvas.clearROI();
                if (m_TrimPaintbrush.isSelected()) {
                    untoggleModeButtons(m_TrimPaintbrush);
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.ROI);
                    m_Canvas.setROIType(RxCanvas3D.ROIType.TRIM_PAINTBRUSH);
                    m_Canvas.setSelectionColor(Color.DARK_GRAY);
                    Action TrimAction = new AbstractAction() {
                        public void actionPerformed(ActionEvent e) {
                            // Trim selects in all-triangles mode, so everything inside the painted
                            // area is cut, not only the faces in view.
                            ControllableShape3D selectedCS = selectROI(false, false);
                            if (selectedCS != null) {
                                // the selected triangles include things to be erased out
                                SurfaceModel sm = (SurfaceModel) selectedCS.getUserData();
                                // remove the selected triangles from data
                                sm.cutData(m_TriangleAreaSelection.getSelectedTriangles(), true);
                                // The rendering is updated after the data cut so the removed
                                // triangles disappear from view.
                                updateVolumeRendering(false);
                            }
                        }
                    };
                    m_Canvas.setTrimAction(TrimAction);
                } else {
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
                }
            }
        };
        toggleButton = true;
        m_TrimPaintbrush = (JToggleButton) ButtonFactory.createButton(action,
            ResImg3D.loadIcon("i_trim_erase_32.png"), ResImg3D.loadIcon("i_trim_erase_32_s.png"), ResImg3D.loadIcon("i_trim_erase_32_h.png"),
            ResImg3D.TIP_TRIM_PAINTBRUSH, toggleButton, "ResImg3D.TIP_TRIM_PAINTBRUSH");
        buttonList.add(m_TrimPaintbrush);

        // icon_precision_cut.png
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                m_Canvas.clearROI();
                if (m_PrecisionCutKnife.isSelected()) {
                    // If the shape tool is showing its modified state, it is toggled back before
                    // precision cut mode starts.
                    if (m_ShapeTool != null && m_ShapeTool.isShowingModified()) {
                        toggleShapeToolBeforeAfter();
                    }
                    untoggleModeButtons(m_PrecisionCutKnife);
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.PRECISION_CUT);
                    m_Canvas.setROIType(RxCanvas3D.ROIType.GENERAL_PATH);
                    Action ROIAction = new AbstractAction() {
                        public void actionPerformed(ActionEvent e) {
                            // get the selected (or the only) shape
                            ControllableShape3D selectedCS = selectROI(true, true);
                            // A null shape means there was nothing to select, and the ROI is kept
                            // as it is.
                            if (selectedCS != null) {
                                // apply selection
                               addROIToSelection(selectedCS, null, false);
                               m_Canvas.clearROI();
                               m_Controller.updateSurfaceModels();
                            }
                        }
                    };
                    m_Canvas.setROIAction(ROIAction);
                    m_Canvas.clearROI();
                } else {
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
                }
            }
        };
        toggleButton = true;
        m_PrecisionCutKnife = (JToggleButton) ButtonFactory.createButton(action,
            ResImg3D.loadIcon("icon_precision_cut.png"), ResImg3D.loadIcon("icon_precision_cut_s.png"), ResImg3D.loadIcon("icon_precision_cut_h.png"),
            ResImg3D.TIP_PRECISION_CUT_KNIFE, toggleButton, "ResImg3D.TIP_PRECISION_CUT_KNIFE");
        buttonList.add(m_PrecisionCutKnife);

       action = new AbstractAction() {
          public void actionPerformed(ActionEvent e) {
              resetCut();
          }
      };
      toggleButton = false;
      AbstractButton button = ButtonFactory.createButton(action,
          ResImg3D.loadIcon("i_trim_reset.png"), ResImg3D.loadIcon("i_trim_reset_s.png"), null,
          ResImg3D.TIP_RESET_TRIM, toggleButton, "ResImg3D.TIP_RESET_TRIM");
      buttonList.add(button);

        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        buttonPanel.setOpaque(false);
        JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_GENERAL, buttonList, -6, maintoolbar, subtoolbar, true, false);
        buttonPanel.add(tbg0);
        // The section label is added ahead of its buttons, so the entries in m_ButtonList follow
        // each label with its own group.
        m_ButtonList.add(new String(ResImg3D.L_TRIM));
        m_ButtonList.addAll(buttonList);
        trimControlsPanel.add(buttonPanel);
        buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        return trimControlsPanel;

    }

    public DeviationMapAdjustmentPanel getDeviationMapAdjustmentPanel() {
        return m_DeviationMapPanel;
    }

    @Override
    protected void onSaveRenderingSnapshot() {
        SurfaceModel pfiSnapshot = m_RendererPanel.getRenderingSnapshot();
        if (pfiSnapshot != null) {
            // there is a snapshot available
            CImage cimage = ImportTools.import3dModel(m_Img3DModule.m_App, m_Img3DModule.m_App.getCurrentPatient(),
                pfiSnapshot.getOwnerCImage(), 9,
                createImageParamsForRenderingSnapshot(),
                createImageAttribsForRenderingSnapshot()
                );
            // When the import returns null, nothing is added and no message is shown.
            if (cimage != null) {
                addCImage(cimage);
            }
        } else {
            // The warning depends on the renderer. Rendering type 1 with mode 2 or higher gets the
            // message about missing CBVT; every other case gets the rendering-mode message.
            if (m_RendererPanel != null && m_RendererPanel.getRenderingType() == 1) {
                if (m_RendererPanel.getMode() < 2) {
                    JOptionPane.showMessageDialog(
                        m_SurfaceAndRendererPanel.getTopmostFrame(),
                        ResImg3D.MSG_SNAPSHOT_CANT_BE_MADE_IN_THIS_RENDERING_MODE,
                        ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(
                        m_SurfaceAndRendererPanel.getTopmostFrame(),
                        ResImg3D.MSG_SNAPSHOT_CANT_BE_MADE_WITHOUT_CBVT,
                        ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                }
            } else {
                JOptionPane.showMessageDialog(
                    m_SurfaceAndRendererPanel.getTopmostFrame(),
                    ResImg3D.MSG_SNAPSHOT_CANT_BE_MADE_IN_THIS_RENDERING_MODE,
                    ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
            }

        }
    }

    private LinkedList<ImageParam> createImageParamsForRenderingSnapshot() {
        LinkedList<ImageParam> ret = null;
        return ret;
    }

    private LinkedList<ImageAttrib> createImageAttribsForRenderingSnapshot() {
        LinkedList<ImageAttrib> ret = null;
        // uses the last active overlay of type 1
        LinkedList<Overlay> overlays = m_ImageController.getActiveOverlays();
        Overlay overlay = null;
        if (overlays != null) {
            for (Overlay o : overlays) {
                if (o.getType() == 1) {
                    overlay = o;
                }
            }
        }
        // With no overlay list, or no active overlay of type 1, this returns null rather than an
        // empty list.
        if (overlay == null) {
            return ret;
        }


        // invert the overlay transform and get its euler angles
        Matrix4d offset = new Matrix4d();
        offset.setIdentity();
        Vector3d eulerAngles = new Vector3d();
        Transform3D tfxOffset = new Transform3D();
        // setEuler resets the translation, so the translation has to be set after the rotation and
        // not before.
        tfxOffset.setEuler(new Vector3d(overlay.getRotX(), overlay.getRotY(), overlay.getRotZ()));
        tfxOffset.setTranslation(new Vector3d(overlay.getX(), overlay.getY(), overlay.getZ()));
        tfxOffset.get(offset);
        // The attributes describe the inverse of the overlay transform. For example, an overlay at
        // (10, 0, 0) with no rotation gives m03 = -10, so type 301 gets -10 and types 304 to 306
        // get 0.
        offset.invert();
        RxMatrixUtils.getEulerAngles(offset, eulerAngles);

        // translation and rotation attribs
        ret = new LinkedList<ImageAttrib>();
        ImageAttrib attrib = new ImageAttrib();
        attrib.setAttribType(301);
        attrib.setDoubleValue(offset.m03);
        ret.add(attrib);

        attrib = new ImageAttrib();
        attrib.setAttribType(302);
        attrib.setDoubleValue(offset.m13);
        ret.add(attrib);

        attrib = new ImageAttrib();
        attrib.setAttribType(303);
        attrib.setDoubleValue(offset.m23);
        ret.add(attrib);

        attrib = new ImageAttrib();
        attrib.setAttribType(304);
        attrib.setDoubleValue(eulerAngles.x);
        ret.add(attrib);

        attrib = new ImageAttrib();
        attrib.setAttribType(305);
        attrib.setDoubleValue(eulerAngles.y);
        ret.add(attrib);

        attrib = new ImageAttrib();
        attrib.setAttribType(306);
        attrib.setDoubleValue(eulerAngles.z);
        ret.add(attrib);
        return ret;
    }

    private Point2D[] generateSplinedPathFromROI(GeneralPath roiIn, GeneralPath roiOut) {
        Point2D[] ret = null;
        // Only move-to and line-to points are kept. Curve segments add nothing to the spline's
        // control points.
        PathIterator pi = roiIn.getPathIterator(null);
        List<Point3f> allPts = new ArrayList<Point3f>();
        float[] pts = new float[6];
        while (!pi.isDone()) {
            int rv = pi.currentSegment(pts);
            if (rv == PathIterator.SEG_MOVETO || rv == PathIterator.SEG_LINETO) {
                allPts.add(new Point3f(pts[0], pts[1], pts[2]));
            }
            pi.next();
        }
        // With an empty path this returns null and roiOut is left untouched. Callers treat null as
        // no selection.
        if (allPts.size() <= 0) {
            return ret;
        }

        Point2D.Float orig[] = new Point2D.Float[allPts.size()];
        for (int i = 0; i < allPts.size(); i++) {
            orig[i] = new Point2D.Float(allPts.get(i).x, allPts.get(i).y);
        }
        Point2D ret0[] = CardinalSpline.cardinalSpline(orig, null, 0.5, false);
        if (ret0 == null) {
            return ret;
        }
        ret = CardinalSpline.createContour(ret0, 0.1, true);
        if (ret == null) {
            return ret;
        }

        // roiOut is appended to, so callers pass an empty path. The contour is written as a closed
        // polygon: points A, B, C give moveTo A, lineTo B, lineTo C, lineTo A.
        roiOut.moveTo(ret[0].getX(), ret[0].getY());
        for (int i = 1; i < ret.length; i++) {
            roiOut.lineTo(ret[i].getX(), ret[i].getY());
        }
        roiOut.lineTo(ret[0].getX(), ret[0].getY());
        return ret;
    }

    private ControllableShape3D selectROI(boolean selectOnlyVisible, boolean precisionCut) {
        // select the last clicked (or the only) shape
        ControllableShape3D selectedCS = getSelectedOrOnlyShape();
        if (selectedCS != null) {
            if (selectedCS.getUserData() != null && selectedCS.getUserData() instanceof SurfaceModel) {
                SurfaceModel sm = (SurfaceModel) selectedCS.getUserData();
                Transform3D localToVirtualWorld = new Transform3D();
                localToVirtualWorld = selectedCS.getLocalToVirtualWorld();
                // The selection object is created on first use and then reused. The trim action
                // reads its selected triangles after this method returns.
                if (m_TriangleAreaSelection == null) {
                    m_TriangleAreaSelection = new TriangleSelection(m_Canvas);
                }
                // There are three modes. The precision cut selects only visible triangles inside
                // the splined path. Plain visible selection skips the cut. The trim paintbrush
                // passes false and false and selects regardless of visibility.
                if (selectOnlyVisible) {
                    if (precisionCut) {
                        GeneralPath roi2 = new GeneralPath();
                        Point2D[] splined = generateSplinedPathFromROI((GeneralPath) m_Canvas.getROI(), roi2);
                        if (splined != null) {
                            m_TriangleAreaSelection.doSelection(sm, sm.getAllIndices(), sm.getMesh(), sm.getDisabledTriangleArray(), localToVirtualWorld, true, roi2);
                            // The cut operation is started before the precise selection so that
                            // the operation exists while the selection runs. It is recorded as a
                            // modification only when doPreciseSelection returns true.
                            sm.startCutOperation();
                            if (m_TriangleAreaSelection.doPreciseSelection(sm, sm.getAllIndices(), sm.getMesh(), sm.getDisabledTriangleArray(), sm.getColors(), localToVirtualWorld, true, selectedCS, roi2)) {
                                sm.addModification(sm.getCurrentCutOperation());
                                cutROIFromData(false);
                                m_Canvas.clearROI();
                                recreateSurfaceColors();
                            }
                        }
                    } else {
                        m_TriangleAreaSelection.doSelection(sm, sm.getAllIndices(), sm.getMesh(), sm.getDisabledTriangleArray(), localToVirtualWorld, true, null);
                    }
                } else {
                    m_TriangleAreaSelection.doSelection(sm, sm.getAllIndices(), sm.getMesh(), localToVirtualWorld);
                }
            }
        }
        // The shape is returned even when its user data is not a SurfaceModel and nothing was
        // selected. Callers treat any non-null result as a selection to apply.
        return selectedCS;
    }

    private boolean saveImageWithoutSendingBinaryData(SurfaceModel sm) {
        long startTime = System.currentTimeMillis();

        CImage cimage = sm.getOwnerCImage();
        if (cimage == null) {
            return false;
        }

        // Store the current surface overlay (with binary data) in a variable for
        // later use. This is to prevent the binary data from being sent again.
        CSurfaceOverlay surfaceOverlay = (CSurfaceOverlay) cimage.getCSurfaceOverlays().getFirst();
        // The binary data is detached before the update so it is not sent again, and every exit
        // after this point puts it back: the failure branch onto the original overlay, the success
        // branch onto the returned one.
        CSurfaceOverlay.SurfaceOverlayDataHolder sodh = surfaceOverlay.detachBinaryData();

        // A map of the modifications by annotation number, so they can be
        // updated from the annotations returned by the server.
        HashMap<Integer, SurfaceModification3d> map = new HashMap<Integer, SurfaceModification3d>();
        for (SurfaceModification3d mod : sm.getModifications()) {
            map.put(mod.getAsCAnnotation().getAnnotationNumber(), mod);
        }

        // Save the image to server without binary data (they have been detached).
        CImage updatedCImage = null;
        try {
            updatedCImage = this.m_Img3DModule.m_ImagingProxy.updateImage(cimage);
        } catch (Exception e) {
        }

        // A thrown exception ends up here too, because updatedCImage is still null; the local
        // image gets its binary data back and the caller sees false.
        if (updatedCImage == null) {
            surfaceOverlay.attachBinaryData(sodh);
            return false;
        }

        // update the modifications with the annotations returned by the server
        updatedCImage.getCAnnotations().forEach(cAnnotation -> {
            SurfaceModification3d mod = map.get(cAnnotation.getAnnotationNumber());
            if (mod != null) {
                mod.updateCAnnotation(cAnnotation);
            }
        });

        // attach the binary data again to the current surface overlay, so the
        // CImage can be kept in sync with persisted data
        surfaceOverlay = (CSurfaceOverlay) updatedCImage.getCSurfaceOverlays().getFirst();
        surfaceOverlay.attachBinaryData(sodh);

        cimage.updateContents(updatedCImage);
        // Measurements are refreshed only when the saved image is the scan currently shown.
        if (this.m_SurfaceController.getCurrentScan() == cimage) {
            this.m_SurfaceController.refreshMeasurements();
        }

        RxLogWriter.LOG.debug("saveImageWithoutSendingBinaryData took " + (System.currentTimeMillis() - startTime) + " ms");

        return true;
    }

}
