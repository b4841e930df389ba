/*
 * Wraps an OverlayShape3D as a selectable, controllable shape, adding an overlay id and a lock
 * flag to the ControlledShape3D base. The constructor hands the shape's scales, surface flag and
 * control-point distance to the base class. It then hangs the line, extension and safety-area
 * shapes under the inherited switches. Type, color and visibility queries read m_ImplantShape,
 * while lock and selection state live here. setSelected refuses to select a locked or hidden
 * overlay and cascades to every addition.
 */
package torrotor.renderer;

import java.awt.Color;

import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import torrotor.implant.OverlayModel;

import sellemex.types.ILockableModel;

public class ControlledOverlay3D extends ControlledShape3D implements ILockableModel {

    private int m_ID;
    private int m_MaxZ;
    private Matrix4d m_WorldInRenderingMatrix;
    private Matrix4d m_ControlPointInWorld;
    private Matrix4d m_ControlPointInRendering;
    Point3d m_P1 = new Point3d();
    Point3d m_P2 = new Point3d();
    private boolean m_Locked = false;

    public ControlledOverlay3D(OverlayShape3D implantShape, int maxZ) {
        super(implantShape.getAxisScales(), implantShape.isSurfaceOverlay(), implantShape.getControlPointDistance());
        super.init(implantShape, implantShape.getGeometryTfx());
        m_ID = implantShape.getId();
        m_MaxZ = maxZ;

        if (implantShape.canHaveExtension()) {
            // A Java 3D node can have only one parent, so the line and extension shapes are
            // attached only when they are not already in a scene graph.
            if (implantShape.getLineShape3D().getParent() == null) {
                m_Switch.addChild(implantShape.getLineShape3D());
            }

            if (implantShape.getExtensionShape3D().getParent() == null) {
                m_ExtensionSwitch.addChild(implantShape.getExtensionShape3D());
            }
            setExtensionVisible(implantShape.extensionVisible());
        }

        if (implantShape.canHaveSafetyArea()) {
            if (implantShape.getSafetyAreaShape3D().getParent() == null) {
                m_SafetyAreaSwitch.addChild(implantShape.getSafetyAreaShape3D());
            }
            setSafetyAreaVisible(implantShape.isSafetyAreaVisible());
        }

        m_ControlPointInWorld = new Matrix4d();
        m_ControlPointInRendering = new Matrix4d();
        m_WorldInRenderingMatrix = new Matrix4d();

        // The lock is taken from the shape only at construction; later changes go through
        // setLocked.
        if(implantShape.isLocked()) {
            m_Locked= true;
        }
    }

    public void setOverlayID(int id) {
        m_ID = id;
    }

    public int getOverlayID() {
        return m_ID;
    }

    /**
     * Hidden or locked overlays are not offered for selection; this mirrors the check setSelected
     * applies.
     */
    public boolean isSelectable() {
        return !m_Locked && isVisible();
    }

    public boolean isSurfaceOverlay() {
        return m_ImplantShape.isSurfaceOverlay();
    }

    public boolean isImplant() {
        return m_ImplantShape.isImplant();
    }

    public boolean isSegmentedTooth() {
        return m_ImplantShape.isSegmentedTooth();
    }

    public boolean isDentalModel() {
        return m_ImplantShape.isDentalModel();
    }
    
    public boolean isSurgiGuide() {
        return m_ImplantShape.isSurgiGuide();
    }

    public boolean isGenericCrown() {
        return m_ImplantShape.isGenericCrown();
    }

    public boolean isAbutment() {
        return m_ImplantShape.isAbutment();
    }

    public boolean isVisible() {
        return m_ImplantShape.isVisible();
    }

    public Color getColor() {
        return m_ImplantShape.getColor();
    }

    public int getSurfaceModelDataPosition() {
        return m_ImplantShape.getSurfaceModelDataPosition();
    }

    /**
     * Returns the same id as getOverlayID, so setOverlayID changes both.
     */
    public int getId() {
        return m_ID;
    }

    public OverlayModel.OverlayType getType() {
        return m_ImplantShape.getOverlayType();
    }

    /**
     * No-op when the extension switch is null. Otherwise it shows or hides every extension child
     * and refreshes.
     */
    public void setExtensionVisible(boolean visible) {
        if (m_ExtensionSwitch == null) {
            return;
        }

        if (visible) {
            m_ExtensionSwitch.setWhichChild(Switch.CHILD_ALL);
        } else {
            m_ExtensionSwitch.setWhichChild(Switch.CHILD_NONE);
        }
        refresh();
    }

    /**
     * Same pattern as setExtensionVisible, applied to the safety-area switch.
     */
    public void setSafetyAreaVisible(boolean visible) {
        if (m_SafetyAreaSwitch == null) {
            return;
        }

        if (visible) {
            m_SafetyAreaSwitch.setWhichChild(Switch.CHILD_ALL);
        } else {
            m_SafetyAreaSwitch.setWhichChild(Switch.CHILD_NONE);
        }
        refresh();
    }

    @Override
    public void setLocked(boolean lock) {
        m_Locked = lock;
    }

    @Override
    public boolean isLocked() {
        return m_Locked;
    }

    public void setSelected(boolean selected) {

        // Locked or hidden overlays can only be deselected
        if (m_Locked || !this.isVisible()) {
            if(selected) {
                return;
            }
        }

        // While selected, the body is not pickable and the bounding box and control switches are
        // shown; deselecting reverses all three.
        m_Selected = selected;
        if (selected) {
            m_Shape.setPickable(false);
            m_BBSwitch.setWhichChild(Switch.CHILD_ALL);
            m_CtrlSwitch.setWhichChild(Switch.CHILD_ALL);
        } else {
            m_Shape.setPickable(true);
            m_BBSwitch.setWhichChild(Switch.CHILD_NONE);
            m_CtrlSwitch.setWhichChild(Switch.CHILD_NONE);
        }
        refresh();

        // Propagates the same state to each addition. Every addition must be a ControlledOverlay3D
        // or the cast fails, and a locked or hidden addition will itself refuse selection.
        for (ControlledShape3D addi : m_Additions) {
            ((ControlledOverlay3D) addi).setSelected(selected);
        }

        if (selected) {

            Transform3D trans = new Transform3D();
            getTransform(trans);
        }
    }

    /**
     * Shows the bounding-box switch whatever the argument, and changes no selection, pickability
     * or control-point state.
     */
    public void DEBUG_setSelected(boolean selected) {
        m_BBSwitch.setWhichChild(Switch.CHILD_ALL);
    }
}
