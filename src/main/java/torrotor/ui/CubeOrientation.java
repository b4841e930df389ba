/*
 * Holds the slicing frame of a voxel volume: three base vectors and a center kept in an inner
 * Orientation. From that frame it derives slice planes, 4x4 world transforms, orientation letters
 * and saved view records. Most mutators on the outer class delegate to Orientation, which rebuilds
 * its RotationMatrix in updateMatrix after each change. Each then repeats the call on an optional
 * linked peer when the link is attached and callLinkedOrientation is true; the forwarded call
 * always passes false, so propagation stops after one hop. Directions are the identity-compared
 * tokens DIR_X, DIR_Y and DIR_Z. World-space matrices flip the z axis relative to the slice frame,
 * and static helpers paint shadowed text overlays.
 */
package torrotor.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.panoramic.SliceModel;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.RotationMatrix;
import sellemex.typesg.View3d;

/**
 * Class for handling basic cube geometry information and orientation.
 */
public class CubeOrientation {

    /**
     * Six-decimal format whose separator is forced to '.' in the (VoxelCube, int) constructor, so
     * output does not depend on the default locale; the copy constructor clones it and requires it
     * to be non-null on the source.
     */
    protected DecimalFormat m_SixDigitFormat;

    /**
     * Plain Object tokens compared with ==, never equals; any other object passed as a direction
     * makes the switch-style methods here throw IllegalArgumentException. The crop-offset methods
     * instead return 0 for an unknown direction.
     */
    public static final Object DIR_X = new Object();

    public static final Object DIR_Y = new Object();

    public static final Object DIR_Z = new Object();

    /**
     * Primary colors are mapped to and from their translucent SECONDARY_ variants by
     * getSecondaryColor and getPrimaryColor using Color.equals. Because these fields are public,
     * static and not final, reassigning one changes that mapping for every instance.
     */
    public static Color AXIAL = new Color(30, 30, 255);

    public static Color SECONDARY_AXIAL = new Color(0, 0, 255, 160);

    public static Color PANORAMA = new Color(30, 255, 30);

    public static Color SECONDARY_PANORAMA = new Color(0, 255, 0, 140);

    public static Color SAGITTAL = new Color(255, 30, 30);

    public static Color SECONDARY_SAGITTAL = new Color(255, 0, 0, 140);

    public static Color TERTIARY_SAGITTAL = new Color(255, 0, 0, 100);

    public static Color PANORAMA_CONTOUR = new Color(255, 255, 30);

    public static Color PANORAMA_CONTOUR_TR = new Color(255, 255, 0, 140);

    public static Color IMPLANT_CENTRIC_COLOR = new Color(0, 204, 255);

    public static Color TANGENT_COLOR = new Color(255, 0, 255);

    /**
     * Notified in list order by cubeExplored, cubeTurned and dataTurned, each call receiving
     * m_CubeId; the copy constructor takes a shallow copy, so both copies notify the same
     * controller objects.
     */
    protected ArrayList<SliceModel> m_SliceControllers = new ArrayList<SliceModel>();



    /**
     * Cross-hair position in voxel coordinates. It is public and getCrossPosition returns this
     * same instance, so callers that modify it move the cross directly. resetView puts it at the
     * cube middle, and rotate uses it as the pivot when m_RotateAroundCrossMode is on.
     */
    public Vector3d m_CrossPosition = new Vector3d(0, 0, 0);

    /**
     * Supplies the X, Y and Z sizes, pixel size and window/level values. Orientation reads it
     * directly and updateMatrix dereferences it without a check, so most frame changes require it
     * to be non-null.
     */
    protected VoxelCube m_VoxelCube;

    /**
     * Created by the main constructor; the copy constructor leaves it null when the source's is
     * null, and nearly every method here then fails with a NullPointerException.
     */
    private Orientation m_Orientation;

    /**
     * Set true by cubeExplored and dataTurned and false by cubeTurned; read only through
     * inExploredState.
     */
    protected boolean m_Explored = false;

    protected int m_CubeId = 0;

    /**
     * When true, the rotate methods also swing m_Center around the cross point, so the cross stays
     * fixed on screen while the frame turns.
     */
    protected boolean m_RotateAroundCrossMode = false;

    /**
     * Peer that receives forwarded calls. Forwarding always passes false, so a peer that links
     * back to this object does not bounce the call back.
     */
    protected CubeOrientation m_LinkedCubeOrientation = null;

    /**
     * Gates every forwarding step and defaults to true. When false, setView sends the peer only
     * the subview of type 13 that getView stored for it.
     */
    protected boolean m_LinkedOrientationAttached = true;

    /**
     * Defaults to 0; in the code here it is only set by the copy constructor.
     */
    protected int m_SliceOffset = 0;

    /**
     * Copy constructor. Orientation is an inner class, so the object returned by clone() is bound
     * to cclone; copying its fields into a fresh Orientation binds the copy to this instance, so
     * its updateMatrix and cross-mode reads use this object's cube and cross. The link, the
     * explored flag and m_HeadOrientationOffset are not copied, so the copy starts unlinked and
     * unexplored with a zero head offset.
     */
    public CubeOrientation(CubeOrientation cclone) {
        m_VoxelCube = cclone.m_VoxelCube;
        m_CubeId = cclone.m_CubeId;
        if (cclone.m_Orientation != null) {
            Orientation src = cclone.m_Orientation.clone();
            m_Orientation = new Orientation();
            m_Orientation.m_BaseX = src.m_BaseX;
            m_Orientation.m_BaseY = src.m_BaseY;
            m_Orientation.m_BaseZ = src.m_BaseZ;
            m_Orientation.m_Center = src.m_Center;
            m_Orientation.m_RotMatrix = src.m_RotMatrix;
        }
        m_SixDigitFormat = (DecimalFormat) cclone.m_SixDigitFormat.clone();
        // Unchecked cast of ArrayList.clone(): the copy gets its own list holding the same
        // controller objects.
        m_SliceControllers = (ArrayList<SliceModel>) cclone.m_SliceControllers.clone();
        m_CrossPosition = (Vector3d) cclone.m_CrossPosition.clone();
        m_RotateAroundCrossMode = cclone.m_RotateAroundCrossMode;
        m_LinkedOrientationAttached = cclone.m_LinkedOrientationAttached;
        m_SliceOffset = cclone.m_SliceOffset;
    }

    /**
     * The frame starts with identity base vectors and a center at the origin, not the cube middle;
     * resetView, resetViewCenter or a setOrientation call places the center.
     */
    public CubeOrientation(VoxelCube cube, int cubeId) {
        m_VoxelCube = cube;
        m_CubeId = cubeId;

        m_Orientation = new Orientation();

        // Starts from the default-locale symbols and then overrides only the decimal separator.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        m_SixDigitFormat = new DecimalFormat("0.000000", dfs);
    }

    public void setLinkedCubeOrientation(CubeOrientation crossCubeOrientation) {
        m_LinkedCubeOrientation = crossCubeOrientation;
    }

    public boolean hasLinkedOrientation() {
        if (m_LinkedCubeOrientation == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Attaching pushes this frame to the peer at once through setOrientation(this, false), so the
     * peer copies this object's base vectors and center. Detaching changes neither side.
     */
    public void setLinkedCubeOrientationAttached(boolean attach) {
        m_LinkedOrientationAttached = attach;
        if (attach) {
            if (m_LinkedCubeOrientation != null) {
                m_LinkedCubeOrientation.setOrientation(this, false);
            }
        }
    }

    public void setRotationAroundCross(boolean on) {
        m_RotateAroundCrossMode = on;
    }

    public boolean isRotationAroundCross() {
        return m_RotateAroundCrossMode;
    }

    public void addSliceController(SliceModel controller) {
        m_SliceControllers.add(controller);
    }

    /**
     * Controllers are told before the flag is set, and the peer is called with false so it updates
     * its own controllers and flag without calling back.
     */
    public void cubeExplored(boolean callLinkedOrientation) {
        for (int i = 0; i < m_SliceControllers.size(); i++) {
            m_SliceControllers.get(i).cubeExplored(m_CubeId);
        }
        m_Explored = true;
        if (m_LinkedOrientationAttached) {
            if (callLinkedOrientation) {
                if (m_LinkedCubeOrientation != null) {
                    m_LinkedCubeOrientation.cubeExplored(false);
                }
            }
        }
    }

    /**
     * Same sequence as cubeExplored, but it clears m_Explored on this object and on the attached
     * peer.
     */
    public void cubeTurned(boolean callLinkedOrientation) {
        for (int i = 0; i < m_SliceControllers.size(); i++) {
            m_SliceControllers.get(i).cubeTurned(m_CubeId);
        }
        m_Explored = false;
        if (m_LinkedOrientationAttached) {
            if (callLinkedOrientation) {
                if (m_LinkedCubeOrientation != null) {
                    m_LinkedCubeOrientation.cubeTurned(false);
                }
            }
        }
    }

    /**
     * Unlike cubeExplored and cubeTurned, this never forwards to the linked peer, and it leaves
     * the object marked as explored.
     */
    public void dataTurned() {
        for (int i = 0; i < m_SliceControllers.size(); i++) {
            m_SliceControllers.get(i).dataTurned(m_CubeId);
        }
        m_Explored = true;
    }

    public boolean inExploredState() {
        return m_Explored;
    }

    /**
     * Restores identity base vectors and puts both the center and the cross at the cube middle
     * (see Orientation.resetView), then optionally repeats this on the attached peer.
     */
    public void resetView(boolean callLinkedOrientation) {
        m_Orientation.resetView();
        if (callLinkedOrientation) {
            if (m_LinkedCubeOrientation != null) {
                if (m_LinkedOrientationAttached) {
                    m_LinkedCubeOrientation.resetView(false);
                }
            }
        }
    }

    public Vector3d getCrossPosition() {
        return m_CrossPosition;
    }

    public void setCrossX(double x) {
        m_CrossPosition.x = x;
    }

    public void setCrossY(double y) {
        m_CrossPosition.y = y;
    }

    public void setCrossZ(double z) {
        m_CrossPosition.z = z;
    }

    /**
     * Returns the cross coordinate along the horizontal screen axis of a slice viewed along dir,
     * matching getWidthDir. For example, cross (10, 20, 30) with DIR_X gives 20, and getCrossPntY
     * gives 30.
     */
    public double getCrossPntX(Object dir) {
        if (dir == DIR_X) {
            return m_CrossPosition.y;
        } else if (dir == DIR_Y) {
            return m_CrossPosition.x;
        } else if (dir == DIR_Z) {
            return m_CrossPosition.x;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Returns the cross coordinate along the vertical screen axis, matching getHeightDir: z for
     * the X and Y slices and y for the Z slice.
     */
    public double getCrossPntY(Object dir) {
        if (dir == DIR_X) {
            return m_CrossPosition.z;
        } else if (dir == DIR_Y) {
            return m_CrossPosition.z;
        } else if (dir == DIR_Z) {
            return m_CrossPosition.y;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Returns true when the center of this object or of the peer changed. Because the method call
     * sits on the right of |=, the peer is reset even when this object already changed.
     */
    public boolean resetViewCenter(boolean callLinkedOrientation) {
        boolean changed = m_Orientation.resetViewCenter();
        if (callLinkedOrientation) {
            if (m_LinkedCubeOrientation != null) {
                if (m_LinkedOrientationAttached) {
                    changed |= m_LinkedCubeOrientation.resetViewCenter(false);
                }
            }
        }
        return changed;
    }

    public Vector3d getCenter() {
        return m_Orientation.getCenter();
    }

    /**
     * The direction is ignored; every direction shares the same center vector, which is the live
     * instance rather than a copy.
     */
    public Vector3d getCenter(Object dir) {
        return m_Orientation.getCenter();
    }

    /**
     * Geometric middle of the cube in voxel units, independent of m_Center. For example, a 400 x
     * 400 x 300 cube gives (200, 200, 150).
     */
    public Point3d getUntranslatedCenter() {
        double sizex = m_VoxelCube.getSizeX();
        double sizey = m_VoxelCube.getSizeY();
        double sizez = m_VoxelCube.getSizeZ();

        return new Point3d(sizex / 2.0, sizey / 2.0, sizez / 2.0);
    }

    /**
     * Returns the live base vector, not a copy. Orientation.rotate transforms it in place, so a
     * reference held by the caller changes after the next rotation, and writing to it bypasses
     * updateMatrix.
     */
    public Vector3d getBaseVec(Object dir) {
        return m_Orientation.getBaseVec(dir);
    }

    public Orientation getOrientation(String moduleKey) {
        return m_Orientation;
    }

    public CubeOrientation getLinkedOrientation() {
        return m_LinkedCubeOrientation;
    }

    /**
     * Builds a fresh unit axis on each call, so callers may modify the result without touching the
     * frame.
     */
    public Vector3d getUnrotatedBaseVec(Object dir) {
        if (dir == DIR_X) {
            return new Vector3d(1.0, 0.0, 0.0);
        } else if (dir == DIR_Y) {
            return new Vector3d(0.0, 1.0, 0.0);
        } else if (dir == DIR_Z) {
            return new Vector3d(0.0, 0.0, 1.0);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public int getSize(Object dir) {
        if (dir == DIR_X) {
            return m_VoxelCube.getSizeX();
        } else if (dir == DIR_Y) {
            return m_VoxelCube.getSizeY();
        } else if (dir == DIR_Z) {
            return m_VoxelCube.getSizeZ();
        } else {
            throw new IllegalArgumentException();
        }
    }

    public int getSliceOffset() {
        return m_SliceOffset;
    }

    /**
     * Screen layout per slice direction: an X slice shows Y across and Z up, a Y slice shows X
     * across and Z up, and a Z slice shows X across and Y up. getHeightDir, getWidth, getHeight
     * and the vector getters follow the same table.
     */
    public Object getWidthDir(Object dir) {
        if (dir == DIR_X) {
            return DIR_Y;
        } else if (dir == DIR_Y) {
            return DIR_X;
        } else if (dir == DIR_Z) {
            return DIR_X;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public Object getHeightDir(Object dir) {
        if (dir == DIR_X) {
            return DIR_Z;
        } else if (dir == DIR_Y) {
            return DIR_Z;
        } else if (dir == DIR_Z) {
            return DIR_Y;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Same result as getSize(getWidthDir(dir)), read straight from the cube.
     */
    public int getWidth(Object dir) {
        if (dir == DIR_X) {
            return m_VoxelCube.getSizeY();
        } else if (dir == DIR_Y) {
            return m_VoxelCube.getSizeX();
        } else if (dir == DIR_Z) {
            return m_VoxelCube.getSizeX();
        } else {
            throw new IllegalArgumentException();
        }
    }

    public int getHeight(Object dir) {
        if (dir == DIR_X) {
            return m_VoxelCube.getSizeZ();
        } else if (dir == DIR_Y) {
            return m_VoxelCube.getSizeZ();
        } else if (dir == DIR_Z) {
            return m_VoxelCube.getSizeY();
        } else {
            throw new IllegalArgumentException();
        }
    }

    public Vector3d getWidthVec(Object dir) {
        return m_Orientation.getWidthVec(dir);
    }

    /**
     * Unrotated counterpart of getWidthVec, returned as RxVector3 rather than Vector3d.
     */
    public RxVector3 getUnrotatedWidthVec(Object dir) {
        if (dir == DIR_X) {
            return new RxVector3(0, 1, 0);
        } else if (dir == DIR_Y) {
            return new RxVector3(1, 0, 0);
        } else if (dir == DIR_Z) {
            return new RxVector3(1, 0, 0);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public Vector3d getHeightVec(Object dir) {
        return m_Orientation.getHeightVec(dir);
    }

    public RxVector3 getUnrotatedHeightVec(Object dir) {
        if (dir == DIR_X) {
            return new RxVector3(0, 0, 1);
        } else if (dir == DIR_Y) {
            return new RxVector3(0, 0, 1);
        } else if (dir == DIR_Z) {
            return new RxVector3(0, 1, 0);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Turns the frame by da radians about its current, already rotated base vector for dir. The
     * peer receives the same direction and angle, but it turns about its own base vector, so the
     * two frames only move together while they already agree.
     */
    public void rotate(Object dir, double da, boolean callLinkedOrientation) {
        m_Orientation.rotate(dir, da);
        if (m_LinkedCubeOrientation != null) {
            if (m_LinkedOrientationAttached) {
                if (callLinkedOrientation) {
                    m_LinkedCubeOrientation.rotate(dir, da, false);
                }
            }
        }
    }

    /**
     * Moves the center against the drag along the base vectors of dir's width and height
     * directions; see Orientation.translate for the sign.
     */
    public void translate(Object dir, double tx, double ty, boolean callLinkedOrientation) {
        m_Orientation.translate(dir, tx, ty);
        if (m_LinkedCubeOrientation != null) {
            if (m_LinkedOrientationAttached) {
                if (callLinkedOrientation) {
                    m_LinkedCubeOrientation.translate(dir, tx, ty, false);
                }
            }
        }
    }

    /**
     * Turns the frame about an arbitrary axis given in volume coordinates; the peer is turned
     * about the same axis.
     */
    public void rotate(RxVector3 axis, double da, boolean callLinkedOrientation) {
        m_Orientation.rotate(axis, da);
        if (callLinkedOrientation) {
            if (m_LinkedCubeOrientation != null) {
                if (m_LinkedOrientationAttached) {
                    m_LinkedCubeOrientation.rotate(axis, da, false);
                }
            }
        }
    }

    public void translate(RxVector3 widthBase, RxVector3 heightBase, double tx, double ty, boolean callLinkedOrientation) {
        m_Orientation.translate(widthBase, heightBase, tx, ty);
        if (m_LinkedCubeOrientation != null) {
            if (m_LinkedOrientationAttached) {
                if (callLinkedOrientation) {
                    m_LinkedCubeOrientation.translate(widthBase, heightBase, tx, ty, false);
                }
            }
        }
    }

    /**
     * When no rotation is set, the argument itself is returned rather than a copy, so callers
     * should not rely on receiving a new point.
     */
    public Point3d unrotatePoint(Point3d pnt) {
        if (m_Orientation.rotationSet()) {
            return m_Orientation.getRotationMatrix().unrotatePnt(pnt);
        } else {
            return pnt;
        }
    }

    public Point3d rotatePoint(Point3d pnt) {
        if (m_Orientation.rotationSet()) {
            return m_Orientation.getRotationMatrix().rotatePoint(pnt);
        } else {
            return pnt;
        }
    }

    /**
     * Orientation.setRotation keeps the passed vectors themselves, and the same objects are then
     * handed to the peer, so both frames end up holding identical Vector3d instances.
     */
    public void setRotation(Vector3d baseVecX, Vector3d baseVecY, Vector3d baseVecZ, boolean callLinkedOrientation) {
        m_Orientation.setRotation(baseVecX, baseVecY, baseVecZ);
        if (callLinkedOrientation) {
            if (m_LinkedCubeOrientation != null) {
                if (m_LinkedOrientationAttached) {
                    m_LinkedCubeOrientation.setRotation(baseVecX, baseVecY, baseVecZ, false);
                }
            }
        }
    }

    /**
     * The center vector is kept by reference on this side and on the peer, as in setRotation.
     */
    public void setTranslation(Vector3d centerVec, boolean callLinkedOrientation) {
        m_Orientation.setTranslation(centerVec);
        if (callLinkedOrientation) {
            if (m_LinkedCubeOrientation != null) {
                if (m_LinkedOrientationAttached) {
                    m_LinkedCubeOrientation.setTranslation(centerVec, false);
                }
            }
        }
    }

    /**
     * The peer receives the original source orient, not this object, so both end up with separate
     * copies of the source frame.
     */
    public void setOrientation(CubeOrientation orient, boolean callLinkedOrientation) {
        m_Orientation.setOrientation(orient);
        if (callLinkedOrientation) {
            if (m_LinkedCubeOrientation != null) {
                if (m_LinkedOrientationAttached) {
                    m_LinkedCubeOrientation.setOrientation(orient, false);
                }
            }
        }
    }

    /**
     * Always returns true, even when Orientation.setOrientation finds the frame unchanged and
     * skips the rebuild.
     */
    public boolean setOrientation(Vector3d baseX, Vector3d baseY, Vector3d baseZ, Vector3d center,
            boolean callLinkedOrientation) {
        m_Orientation.setOrientation(baseX, baseY, baseZ, center);
        if (callLinkedOrientation) {
            if (m_LinkedCubeOrientation != null) {
                if (m_LinkedOrientationAttached) {
                    m_LinkedCubeOrientation.setOrientation(baseX, baseY, baseZ, center, false);
                }
            }
        }
        return true;
    }

    public RotationMatrix getRotationMatrix() {
        return m_Orientation.getRotationMatrix();
    }

    public RotationMatrix getRotationMatrix(Object dir) {
        return m_Orientation.getRotationMatrix();
    }

    public RotationMatrix getRotationMatrix(String moduleKey) {
        return m_Orientation.getRotationMatrix();
    }

    public boolean rotationSet() {
        return m_Orientation.rotationSet();
    }

    public boolean onlyTranslated() {
        return m_Orientation.onlyTranslated();
    }

    public Matrix4d getRotationInWorldTfx4x4() {
        return m_Orientation.getRotationInWorldTfx4x4();
    }

    public Matrix4d getRotationInWorld(String moduleKey) {
        return m_Orientation.getRotationInWorld();
    }

    /**
     * Corner of slice number slice: start at the center, step back half the size along the width,
     * height and depth vectors, then forward slice voxels along depth. For a 400 x 400 x 300 cube
     * with identity frame, DIR_Z and slice 10, the corner is (0, 0, 10); the depth 300 then gives
     * a z offset of 300 - 10 - 1 = 289.
     */
    public Matrix4d getPlaneInWorldTfx(Object dir, int slice) {

        Vector3d uwv = getWidthVec(dir);
        Vector3d uhv = getHeightVec(dir);
        Vector3d udv = getBaseVec(dir);
        RxVector3 uw = new RxVector3(uwv.x, uwv.y, uwv.z);
        RxVector3 uh = new RxVector3(uhv.x, uhv.y, uhv.z);
        RxVector3 ud = new RxVector3(udv.x, udv.y, udv.z);

        int w = getSize(getWidthDir(dir));
        int h = getSize(getHeightDir(dir));
        int d = getSize(dir);
        RxVector3 center = new RxVector3(getCenter(dir));
        RxVector3 uc = center.add(uw.scale(w * -0.5)).add(uh.scale(h * -0.5)).add(ud.scale(d * -0.5));
        uc = uc.add(ud.scale(slice));

        return getPlaneInWorldTfx(uc, uw, uh, d);
    }

    /**
     * Same computation as the direction overload after moduleToDir has turned the key into a
     * direction.
     */
    public Matrix4d getPlaneInWorldTfx(String moduleKey, int slice) {

        Object dir = moduleToDir(moduleKey);

        Vector3d uwv = getWidthVec(dir);
        Vector3d uhv = getHeightVec(dir);
        Vector3d udv = getBaseVec(dir);
        RxVector3 uw = new RxVector3(uwv.x, uwv.y, uwv.z);
        RxVector3 uh = new RxVector3(uhv.x, uhv.y, uhv.z);
        RxVector3 ud = new RxVector3(udv.x, udv.y, udv.z);

        int w = getSize(getWidthDir(dir));
        int h = getSize(getHeightDir(dir));
        int d = getSize(dir);
        RxVector3 center = new RxVector3(getCenter(dir));
        RxVector3 uc = center.add(uw.scale(w * -0.5)).add(uh.scale(h * -0.5)).add(ud.scale(d * -0.5));
        uc = uc.add(ud.scale(slice));

        return getPlaneInWorldTfx(uc, uw, uh, d);
    }

    /**
     * Maps axial keys to DIR_Z, sagittal keys to DIR_X and coronal keys to DIR_Y, tested in that
     * order; any other key throws UnsupportedOperationException.
     */
    public static Object moduleToDir(String moduleKey) {
        if (Constant3D.axialModule(moduleKey)) {
            return CubeOrientation.DIR_Z;
        } else if (Constant3D.sagittalModule(moduleKey)) {
            return CubeOrientation.DIR_X;
        } else if (Constant3D.coronalModule(moduleKey)) {
            return CubeOrientation.DIR_Y;
        } else {
            throw new UnsupportedOperationException("dir for module " + moduleKey + " not supported!");
        }

    }

    /**
     * Builds a world transform for a plane. The columns are the width vector, the height vector
     * and their cross product, each with its z component negated to switch from the slice frame to
     * world coordinates. The z translation is mirrored as maxHeight - corner.z - 1. For example,
     * width (1, 0, 0) and height (0, 0, 1) become (1, 0, 0) and (0, 0, -1), giving a normal of (0,
     * 1, 0).
     */
    public static Matrix4d getPlaneInWorldTfx(RxVector3 corner, RxVector3 unitWidth, RxVector3 unitHeight, int maxHeight) {

        Vector3d xvec = new Vector3d();
        xvec.x = unitWidth.x;
        xvec.y = unitWidth.y;
        xvec.z = -unitWidth.z;

        Vector3d yvec = new Vector3d();
        yvec.x = unitHeight.x;
        yvec.y = unitHeight.y;
        yvec.z = -unitHeight.z;

        Vector3d zvec = new Vector3d();
        zvec.cross(xvec, yvec);

        Matrix4d tfx = new Matrix4d();
        tfx.setIdentity();
        tfx.m00 = xvec.x;
        tfx.m10 = xvec.y;
        tfx.m20 = xvec.z;
        tfx.m01 = yvec.x;
        tfx.m11 = yvec.y;
        tfx.m21 = yvec.z;
        tfx.m02 = zvec.x;
        tfx.m12 = zvec.y;
        tfx.m22 = zvec.z;

        tfx.m03 = corner.x;
        tfx.m13 = corner.y;
        tfx.m23 = (maxHeight - corner.z) - 1; // z-offset

        return tfx;

    }

    /**
     * Reads box[0] as the corner, box[1] as the end of the x edge and box[3] as the end of the y
     * edge, so the array needs at least four points. Each edge is normalised to a unit vector
     * before the matrix is filled.
     */
    public Matrix4d getBoxInWorldTf(Point3d[] box) {

        Point3d tmp = box[0];
        RxVector3 corner = new RxVector3(tmp.x, tmp.y, tmp.z);
        tmp = box[1];
        RxVector3 ux = new RxVector3(tmp.x, tmp.y, tmp.z);
        ux = ux.sub(corner);
        double sizeX = ux.len();
        ux = ux.scale(1.0 / sizeX);
        tmp = box[3];
        RxVector3 uy = new RxVector3(tmp.x, tmp.y, tmp.z);
        uy = uy.sub(corner);
        double sizeY = uy.len();
        uy = uy.scale(1.0 / sizeY);

        Vector3d xvec = new Vector3d();
        xvec.x = ux.x;
        xvec.y = ux.y;
        xvec.z = -ux.z;

        Vector3d yvec = new Vector3d();
        yvec.x = uy.x;
        yvec.y = uy.y;
        yvec.z = -uy.z;

        Vector3d zvec = new Vector3d();
        // The cross product is taken as y x x, the reverse of the static plane transform, so the
        // third column points the other way. For example, x (1, 0, 0) and y (0, 1, 0) give (0, 0,
        // -1).
        zvec.cross(yvec, xvec);

        Matrix4d tfx = new Matrix4d();
        tfx.setIdentity();
        tfx.m00 = xvec.x;
        tfx.m10 = xvec.y;
        tfx.m20 = xvec.z;
        tfx.m01 = yvec.x;
        tfx.m11 = yvec.y;
        tfx.m21 = yvec.z;
        tfx.m02 = zvec.x;
        tfx.m12 = zvec.y;
        tfx.m22 = zvec.z;

        tfx.m03 = corner.x;
        tfx.m13 = corner.y;
        // The z translation is mirrored against the cube's own Z size: size Z - 1 - corner.z.
        tfx.m23 = (m_VoxelCube.getSizeZ() - 1) - corner.z; // z-offset

        return tfx;

    }

    /**
     * The transform places an implant at top and turns +Z onto the top-to-bottom direction. A
     * right-hand chain of quarter turn about X, spin about Y, then scale is applied to vertices in
     * reverse order. After the quarter turn, local y lies along the implant axis, so axisScales[2]
     * stretches along the axis and axisRotation spins about it.
     */
    public Matrix4d getImplantInWorldTfx(Point3d top, Point3d bottom, double axisRotation, double[] axisScales) {
        Vector3f initOrientation = new Vector3f(0, 0, 1);

        Transform3D transform = new Transform3D();

        transform.setTranslation(new Vector3f((float) top.x, (float) top.y, (float) top.z));
        Vector3f orientation = new Vector3f((float) (bottom.x - top.x), (float) (bottom.y - top.y),
                (float) (bottom.z - top.z));
        orientation.normalize();
        float angle = orientation.angle(initOrientation);

        Vector3f axis = new Vector3f();
        axis.cross(initOrientation, orientation);

        // When the implant axis is parallel or anti-parallel to +Z, the cross product is near
        // zero; forcing x to -1 gives a usable axis, producing no turn at angle 0 and a half turn
        // about -X at angle pi.
        if (axis.length() < 0.000001) {
            axis.x = -1;
        }

        AxisAngle4f rotation = new AxisAngle4f(axis.x, axis.y, axis.z, angle);
        transform.setRotation(rotation);
        Matrix4d implantTfx = new Matrix4d();
        transform.get(implantTfx);

        Matrix4d rotX90 = new Matrix4d();
        rotX90.rotX(Math.PI / 2.0);
        implantTfx.mul(implantTfx, rotX90);
        Matrix4d rotY = new Matrix4d();
        rotY.rotY(axisRotation);
        implantTfx.mul(implantTfx, rotY);

        double xsca = axisScales[0];
        double ysca = axisScales[2];
        double zsca = axisScales[1];
        Matrix4d scale = new Matrix4d();
        scale.m00 = xsca;
        scale.m11 = ysca;
        scale.m22 = zsca;
        scale.m33 = 1.0;
        implantTfx.mul(implantTfx, scale);

        return implantTfx;
    }

    /**
     * Same placement as getImplantInWorldTfx but without the X quarter turn or scaling: the spin
     * is about local Z, which the first rotation has already aligned with the top-to-bottom
     * direction.
     */
    public Matrix4d getImplantInWorldTfx2(Point3d top, Point3d bottom, double axisRotation, double[] axisScales) {
        Vector3f initOrientation = new Vector3f(0, 0, 1);

        Transform3D transform = new Transform3D();

        transform.setTranslation(new Vector3f((float) top.x, (float) top.y, (float) top.z));
        Vector3f orientation = new Vector3f((float) (bottom.x - top.x), (float) (bottom.y - top.y),
                (float) (bottom.z - top.z));
        orientation.normalize();
        float angle = orientation.angle(initOrientation);

        Vector3f axis = new Vector3f();
        axis.cross(initOrientation, orientation);

        if (axis.length() < 0.000001) {
            axis.x = -1;
        }

        AxisAngle4f turn = new AxisAngle4f(axis.x, axis.y, axis.z, angle);
        transform.setRotation(turn);
        Matrix4d implantTfx = new Matrix4d();
        transform.get(implantTfx);

        Matrix4d rotZ = new Matrix4d();
        rotZ.rotZ(axisRotation);
        implantTfx.mul(implantTfx, rotZ);

        return implantTfx;
    }

    /**
     * Picks screen-edge letters for the slice viewed along dir. Entries 0 and 2 come from the
     * height vector and entries 1 and 3 from the width vector, and wDir and hDir (for example +1
     * or -1) flip those vectors. Each vector is tested against anterior, posterior, left and right
     * in that order within 45 degrees, so on an exact 45-degree tie the earlier axis wins. A
     * vector mostly along z leaves its pair null.
     */
    public String[] getLabels(Object dir, int wDir, int hDir) {

        double limitAngle = Math.PI / 4.0;
        String[] labels = new String[4];
        Vector3d wvv = getWidthVec(dir);
        Vector3d hvv = getHeightVec(dir);
        RxVector3 wv = new RxVector3(wvv.x, wvv.y, wvv.z).scale(wDir);
        RxVector3 hv = new RxVector3(hvv.x, hvv.y, hvv.z).scale(hDir);

        // Entry 0 receives the letter opposite to the height direction. For example, height (0,
        // -1, 0) is 0 degrees from anterior, giving "P" then "A", whereas width (1, 0, 0) gives
        // "L" then "R".
        if (getAnteriorAngle(hv) <= limitAngle) {
            labels[0] = "P";
            labels[2] = "A";
        } else if (getPosteriorAngle(hv) <= limitAngle) {
            labels[0] = "A";
            labels[2] = "P";
        } else if (getLeftAngle(hv) <= limitAngle) {
            labels[0] = "R";
            labels[2] = "L";
        } else if (getRightAngle(hv) <= limitAngle) {
            labels[0] = "L";
            labels[2] = "R";
        }

        if (getAnteriorAngle(wv) <= limitAngle) {
            labels[1] = "A";
            labels[3] = "P";
        } else if (getPosteriorAngle(wv) <= limitAngle) {
            labels[1] = "P";
            labels[3] = "A";
        } else if (getLeftAngle(wv) <= limitAngle) {
            labels[1] = "L";
            labels[3] = "R";
        } else if (getRightAngle(wv) <= limitAngle) {
            labels[1] = "R";
            labels[3] = "L";
        }

        return labels;
    }

    /**
     * Same rules as the direction overload, applied to the given vectors without any sign flips.
     */
    public String[] getLabels(RxVector3 widthVec, RxVector3 heightVec) {

        double limitAngle = Math.PI / 4.0;
        String[] labels = new String[4];

        if (getAnteriorAngle(heightVec) <= limitAngle) {
            labels[0] = "P";
            labels[2] = "A";
        } else if (getPosteriorAngle(heightVec) <= limitAngle) {
            labels[0] = "A";
            labels[2] = "P";
        } else if (getLeftAngle(heightVec) <= limitAngle) {
            labels[0] = "R";
            labels[2] = "L";
        } else if (getRightAngle(heightVec) <= limitAngle) {
            labels[0] = "L";
            labels[2] = "R";
        }

        if (getAnteriorAngle(widthVec) <= limitAngle) {
            labels[1] = "A";
            labels[3] = "P";
        } else if (getPosteriorAngle(widthVec) <= limitAngle) {
            labels[1] = "P";
            labels[3] = "A";
        } else if (getLeftAngle(widthVec) <= limitAngle) {
            labels[1] = "L";
            labels[3] = "R";
        } else if (getRightAngle(widthVec) <= limitAngle) {
            labels[1] = "R";
            labels[3] = "L";
        }

        return labels;
    }

    /**
     * Two letters for one vector, starting from A/P. Each later axis replaces the choice when it
     * is within 45 degrees or closer than the best so far, so a later axis within 45 degrees wins
     * a tie. For example, (1, -1, 0) is 45 degrees from both anterior and left and ends as "L",
     * "R".
     */
    public String[] getLabels(RxVector3 wv) {
        String[] labels = new String[2];
        double limitAngle = Math.PI / 4.0;
        double smallestAngle = getAnteriorAngle(wv);
        labels[0] = "A";
        labels[1] = "P";

        double angle = getPosteriorAngle(wv);
        if (angle <= limitAngle || smallestAngle > angle) {
            labels[0] = "P";
            labels[1] = "A";
            smallestAngle = angle;
        }

        angle = getLeftAngle(wv);
        if (angle <= limitAngle || smallestAngle > angle) {
            labels[0] = "L";
            labels[1] = "R";
            smallestAngle = angle;
        }

        angle = getRightAngle(wv);
        if (angle <= limitAngle || smallestAngle > angle) {
            labels[0] = "R";
            labels[1] = "L";
            smallestAngle = angle;
        }

        return labels;
    }

    /**
     * Reference axes for the letters: anterior is -y, posterior +y, right -x and left +x. The
     * results are compared with pi/4 in getLabels.
     */
    public double getAnteriorAngle(RxVector3 vec) {
        RxVector3 anterior = new RxVector3(0.0, -1.0, 0.0);
        double angle = vec.angle(anterior);
        return angle;
    }

    public double getPosteriorAngle(RxVector3 vec) {
        RxVector3 posterior = new RxVector3(0.0, 1.0, 0.0);
        double angle = vec.angle(posterior);
        return angle;
    }

    public double getRightAngle(RxVector3 vec) {
        RxVector3 right = new RxVector3(-1.0, 0.0, 0.0);
        double angle = vec.angle(right);
        return angle;
    }

    public double getLeftAngle(RxVector3 vec) {
        RxVector3 left = new RxVector3(1.0, 0.0, 0.0);
        double angle = vec.angle(left);
        return angle;
    }

    /**
     * Always false, so both crop-offset methods always delegate to Orientation.
     */
    public boolean crossRotated() {
        return false;
    }

    public double getCropOffsetX(Object dir) {
        if (!crossRotated()) {
            return m_Orientation.getCropOffsetX(dir);
        } else {
            return 0;
        }
    }

    public double getCropOffsetY(Object dir) {
        if (!crossRotated()) {
            return m_Orientation.getCropOffsetY(dir);
        } else {
            return 0;
        }
    }

    @Override
    public String toString() {
        return m_Orientation.toString();
    }

    public String dirToString(Object dir) {
        if (dir == DIR_X) {
            return "DIR_X";
        } else if (dir == DIR_Y) {
            return "DIR_Y";
        } else if (dir == DIR_Z) {
            return "DIR_Z";
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Unknown colors are returned unchanged; getPrimaryColor is the inverse mapping.
     */
    public Color getSecondaryColor(Color color) {
        if (color.equals(AXIAL)) {
            return SECONDARY_AXIAL;
        } else if (color.equals(PANORAMA)) {
            return SECONDARY_PANORAMA;
        } else if (color.equals(SAGITTAL)) {
            return SECONDARY_SAGITTAL;
        } else {
            return color;
        }
    }

    public Color getPrimaryColor(Color color) {
        if (color.equals(SECONDARY_AXIAL)) {
            return AXIAL;
        } else if (color.equals(SECONDARY_PANORAMA)) {
            return PANORAMA;
        } else if (color.equals(SECONDARY_SAGITTAL)) {
            return SAGITTAL;
        } else {
            return color;
        }
    }

    /**
     * Format for the scale value written by paintScaleText.
     */
    protected static DecimalFormat m_ValueFormat = new DecimalFormat("0.00");

    /**
     * Writes scale text on a given position into graphics context.
     */
    public static void paintScaleText(Graphics g, double scale, int x, int y) {
        // The text is drawn in black one pixel down and right, then in white at the given point,
        // which keeps it readable on light and dark backgrounds; the font is restored and the
        // color is left white.
        String str = ResImg3D.L_SCALE + " " + m_ValueFormat.format(scale);
        Font f = g.getFont();
        g.setColor(Color.BLACK);
        g.drawString(str, x + 1, y + 1);
        g.setColor(Color.WHITE);
        g.drawString(str, x, y);
        g.setFont(f);
    }

    /**
     * Writes HU value text on a given position into graphics context.
     */
    public static void paintHUText(Graphics g, int hu, int x, int y) {
        // Same shadowed drawing in a bold 12-point variant of the current font, which is restored
        // afterwards.
        String str = ResImg3D.L_HU + " " + hu;
        Font f = g.getFont();
        g.setFont(f.deriveFont(Font.BOLD, 12.0f));
        g.setColor(Color.BLACK);
        g.drawString(str, x + 1, y + 1);
        g.setColor(Color.WHITE);
        g.drawString(str, x, y);
        g.setFont(f);
    }

    /**
     * Writes dicom ordinal marker text with highlighted background for readability
     */
    public static void paintOrdinalText(Graphics g, String str, int x, int y, Color c) {
        // The color and font are saved for restoring at the end, and the casts require the context
        // to be a Graphics2D. The box size comes from the font size and the string width, so the
        // highlight fits the text.
        Color oldc = g.getColor();
        Font f = g.getFont();
        g.setFont(f.deriveFont(Font.BOLD));
        int fh = g.getFont().getSize();
        int strw = g.getFontMetrics().stringWidth(str);
        g.setColor(c);
        Composite org = ((Graphics2D) g).getComposite();

        ((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .4f));
        // The rounded box is filled at 40 percent opacity and the original composite is restored
        // before the text, so only the box is translucent.
        g.fillRoundRect(x - 2, y - fh + 1, strw + 4, fh + 1, 8, 8);
        ((Graphics2D) g).setComposite(org);

        // Fonts larger than 12 points are lifted by two pixels to sit better inside the box.
        int yoff = 0;
        if (fh > 12) {
            yoff = 2;
        }

        g.setColor(Color.BLACK);
        g.drawString(str, x + 1, y + 1 - yoff);
        g.setColor(Color.WHITE);
        g.drawString(str, x, y - yoff);
        g.setFont(f);
        g.setColor(oldc);
    }

    /**
     * Records this frame as the main view. When a peer exists and its frame differs in any base
     * vector or the center, the peer's view is appended as an unnamed subview of type 13, which
     * setView looks for when the link is detached.
     */
    public CView3d getView(AbstractUI container) {
        CView3d cview = m_Orientation.getView(container);
        if (m_LinkedCubeOrientation != null) {
            if (!m_Orientation.hasSameOrientation(m_LinkedCubeOrientation.m_Orientation)) {
                CView3d view = m_LinkedCubeOrientation.m_Orientation.getView(container);
                view.setViewType(13);
                view.setViewName("");
                cview.addSubView(view);
            }
        }
        return cview;
    }

    /**
     * The base vectors and center are applied through setRotation and setTranslation, which
     * rebuild the matrix only when a value differs. An attached peer receives the same main view;
     * a detached peer receives the first type-13 subview, and is left untouched when there is
     * none.
     */
    public void setView(CView3d cview, boolean callLinkedOrientation) {
        View3d view = cview.getView3d();
        m_Orientation.setRotation(new Vector3d(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ()), new Vector3d(
                view.getBaseYX(), view.getBaseYY(), view.getBaseYZ()), new Vector3d(view.getBaseZX(), view.getBaseZY(),
                        view.getBaseZZ()));
        m_Orientation.setTranslation(new Vector3d(view.getCenterX(), view.getCenterY(), view.getCenterZ()));

        if (m_LinkedCubeOrientation != null && callLinkedOrientation) {
            if (!m_LinkedOrientationAttached) {
                LinkedList<CView3d> subViews = cview.getSubViews();
                for (CView3d subView : subViews) {
                    int type = subView.getViewType();
                    if (type == 13) {
                        m_LinkedCubeOrientation.setView(subView, false);
                        return;
                    }
                }
            } else {
                m_LinkedCubeOrientation.setView(cview, false);
            }
        }
    }

    /**
     * Applies only the frame from the record, never touches the peer, and ignores the stored
     * level, window, gamma and slice values.
     */
    public void setView(CView3d cview) {
        View3d view = cview.getView3d();
        m_Orientation.setRotation(new Vector3d(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ()), new Vector3d(
                view.getBaseYX(), view.getBaseYY(), view.getBaseYZ()), new Vector3d(view.getBaseZX(), view.getBaseZY(),
                        view.getBaseZZ()));
        m_Orientation.setTranslation(new Vector3d(view.getCenterX(), view.getCenterY(), view.getCenterZ()));

    }

    /**
     * Returns width, height and depth sizes. For example, DIR_X on a cube sized 400 x 500 x 300
     * (X, Y, Z) gives [500, 300, 400].
     */
    public int[] getDimensions(String moduleKey) {
        Object dir = moduleToDir(moduleKey);
        return getDimensions(dir);
    }

    public int[] getDimensions(Object dir) {
        int[] dims = new int[3];
        dims[0] = getSize(getWidthDir(dir));
        dims[1] = getSize(getHeightDir(dir));
        dims[2] = getSize(dir);
        return dims;
    }

    public RxVector3[] getPlane(String moduleKey, int slice) {
        Object dir = moduleToDir(moduleKey);
        return getPlane(dir, slice);
    }

    /**
     * Returns the same corner as getPlaneInWorldTfx followed by the unit width, height and depth
     * vectors, all as new RxVector3 objects.
     */
    public RxVector3[] getPlane(Object dir, int slice) {
        RxVector3[] plane = new RxVector3[4];

        int w = getSize(getWidthDir(dir));
        int h = getSize(getHeightDir(dir));
        int d = getSize(dir);

        Vector3d uwv = getWidthVec(dir);
        Vector3d uhv = getHeightVec(dir);
        Vector3d udv = getBaseVec(dir);
        RxVector3 uw = new RxVector3(uwv.x, uwv.y, uwv.z);
        RxVector3 uh = new RxVector3(uhv.x, uhv.y, uhv.z);
        RxVector3 ud = new RxVector3(udv.x, udv.y, udv.z);

        RxVector3 uc = new RxVector3(getCenter(dir));
        uc = uc.add(uw.scale(w * -0.5)).add(uh.scale(h * -0.5)).add(ud.scale(d * -0.5));
        uc = uc.add(ud.scale(slice));

        plane[0] = uc;
        plane[1] = uw;
        plane[2] = uh;
        plane[3] = ud;

        return plane;
    }

    public RxVector3[] getPlane(RxVector3[] pntVec, int rangeMin, double width, boolean rotate, boolean mirror) {
        return m_Orientation.getPlane(pntVec, rangeMin, width, rotate, mirror);
    }

    /**
     * Non-static inner class: it reads the outer m_VoxelCube, m_CrossPosition and
     * m_RotateAroundCrossMode. m_RotMatrix is derived from the base vectors and the center, so
     * every change to those must end with updateMatrix to keep it in step.
     */
    public class Orientation {

        protected RotationMatrix m_RotMatrix;

        public Vector3d m_BaseX = new Vector3d(1.0, 0.0, 0.0);

        public Vector3d m_BaseY = new Vector3d(0.0, 1.0, 0.0);

        public Vector3d m_BaseZ = new Vector3d(0.0, 0.0, 1.0);

        public Vector3d m_Center = new Vector3d(0.0, 0.0, 0.0);

        /**
         * Head translation in voxels, set only by setOrientation(Matrix4d, boolean); its y
         * component is always 0.
         */
        public Vector3d m_HeadOrientationOffset = new Vector3d(0.0, 0.0, 0.0);

        public Orientation() {
            m_RotMatrix = new RotationMatrix();
        }

        /**
         * Deep-copies the vectors and the rotation matrix's three fields, but not
         * m_HeadOrientationOffset; the clone stays bound to the same outer object.
         */
        @Override
        public Orientation clone() {
            Orientation clone = new Orientation();
            clone.m_BaseX = new Vector3d(m_BaseX);
            clone.m_BaseY = new Vector3d(m_BaseY);
            clone.m_BaseZ = new Vector3d(m_BaseZ);
            clone.m_Center = new Vector3d(m_Center);

            clone.m_RotMatrix = new RotationMatrix();
            if (m_RotMatrix.m_RotationMatrix != null) {
                clone.m_RotMatrix.m_RotationMatrix = new Matrix3d(m_RotMatrix.m_RotationMatrix);
            }
            if (m_RotMatrix.m_UnrotationMatrix != null) {
                clone.m_RotMatrix.m_UnrotationMatrix = new Matrix3d(m_RotMatrix.m_UnrotationMatrix);
            }
            if (m_RotMatrix.m_Center != null) {
                clone.m_RotMatrix.m_Center = new Vector3d(m_RotMatrix.m_Center);
            }
            return clone;
        }

        /**
         * Compares the rotation matrix, then each base vector, then the center, with exact
         * equality. The numbered debug lines identify which check failed, and a null field on this
         * side skips its comparison.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }

            if (o instanceof Orientation) {
                Orientation o2 = (Orientation) o;
                if (m_RotMatrix != null && o2.m_RotMatrix == null) {
                    RxLogWriter.LOG.debug("1");
                    return false;
                }
                if (m_RotMatrix == null && o2.m_RotMatrix != null) {
                    RxLogWriter.LOG.debug("2");
                    return false;
                }
                if (!m_RotMatrix.equals(o2.m_RotMatrix)) {
                    RxLogWriter.LOG.debug("3");
                    return false;
                }
                if (m_BaseX != null && !m_BaseX.equals(o2.m_BaseX)) {
                    RxLogWriter.LOG.debug("4");
                    return false;
                }
                if (m_BaseY != null && !m_BaseY.equals(o2.m_BaseY)) {
                    RxLogWriter.LOG.debug("5");
                    return false;
                }
                if (m_BaseZ != null && !m_BaseZ.equals(o2.m_BaseZ)) {
                    RxLogWriter.LOG.debug("6");
                    return false;
                }
                if (m_Center != null && !m_Center.equals(o2.m_Center)) {
                    RxLogWriter.LOG.debug("7");
                    return false;
                }
                return true;
            }
            RxLogWriter.LOG.debug("8");
            return false;
        }

        /**
         * New vectors are created rather than reset in place, so references handed out earlier
         * keep the old values.
         */
        public void resetView() {
            m_BaseX = new Vector3d(1.0, 0.0, 0.0);
            m_BaseY = new Vector3d(0.0, 1.0, 0.0);
            m_BaseZ = new Vector3d(0.0, 0.0, 1.0);

            m_Center = new Vector3d(0.0, 0.0, 0.0);

            if (m_VoxelCube != null) {
                double sizex = m_VoxelCube.getSizeX();
                double sizey = m_VoxelCube.getSizeY();
                double sizez = m_VoxelCube.getSizeZ();

                m_Center.set(sizex / 2.0, sizey / 2.0, sizez / 2.0);
                m_CrossPosition.set(sizex / 2.0, sizey / 2.0, sizez / 2.0);
            }
            updateMatrix();
        }

        /**
         * Exact comparison against the cube middle; the base vectors are untouched and the matrix
         * is rebuilt only when the center actually moves.
         */
        public boolean resetViewCenter() {
            boolean changed = false;
            if (m_VoxelCube != null) {
                double sizex = m_VoxelCube.getSizeX();
                double sizey = m_VoxelCube.getSizeY();
                double sizez = m_VoxelCube.getSizeZ();

                Vector3d c = new Vector3d(sizex / 2.0, sizey / 2.0, sizez / 2.0);
                if (!m_Center.equals(c)) {
                    changed = true;
                    m_Center = c;
                    updateMatrix();
                }
            }
            return changed;
        }

        public Vector3d getCenter() {
            return m_Center;
        }

        /**
         * Returns the stored vector itself, as do the width and height getters below.
         */
        public Vector3d getBaseVec(Object dir) {
            if (dir == DIR_X) {
                return m_BaseX;
            } else if (dir == DIR_Y) {
                return m_BaseY;
            } else if (dir == DIR_Z) {
                return m_BaseZ;
            } else {
                throw new IllegalArgumentException();
            }
        }

        public Vector3d getWidthVec(Object dir) {
            if (dir == DIR_X) {
                return m_BaseY;
            } else if (dir == DIR_Y) {
                return m_BaseX;
            } else if (dir == DIR_Z) {
                return m_BaseX;
            } else {
                throw new IllegalArgumentException();
            }
        }

        public Vector3d getHeightVec(Object dir) {
            if (dir == DIR_X) {
                return m_BaseZ;
            } else if (dir == DIR_Y) {
                return m_BaseZ;
            } else if (dir == DIR_Z) {
                return m_BaseY;
            } else {
                throw new IllegalArgumentException();
            }
        }

        /**
         * Sets cube orientation with orientation given in world coordinates.
         */
        public void setOrientation(Matrix4d orientationInWorld, boolean resetCenter) {
            if (orientationInWorld == null) {
                orientationInWorld = new Matrix4d();
                orientationInWorld.setIdentity();
            }

            Matrix4d J3DToSliceFrame = new Matrix4d();
            J3DToSliceFrame.setIdentity();
            J3DToSliceFrame.m22 = -1;

            orientationInWorld.mul(J3DToSliceFrame);
            J3DToSliceFrame.mul(orientationInWorld);

            Vector3d baseX = getUnrotatedBaseVec(CubeOrientation.DIR_X);
            Vector3d baseY = getUnrotatedBaseVec(CubeOrientation.DIR_Y);
            Vector3d baseZ = getUnrotatedBaseVec(CubeOrientation.DIR_Z);

            J3DToSliceFrame.transform(baseX);
            J3DToSliceFrame.transform(baseY);
            J3DToSliceFrame.transform(baseZ);

            m_BaseX = new Vector3d(baseX);
            m_BaseY = new Vector3d(baseY);
            m_BaseZ = new Vector3d(baseZ);

            // store the translation in voxels in "HeadOrientationOffset"
            double pixelsize_l = m_VoxelCube.getPixelSizeMM();
            // F only changes the third column, so the translation entries are still those of the
            // caller's matrix; they are converted from millimetres to voxels. For example, m03 = 4
            // with a 0.2 mm pixel size gives 20, and the y translation is dropped.
            double xOffset = orientationInWorld.m03 / pixelsize_l;
            double zOffset = orientationInWorld.m23 / pixelsize_l;
            m_HeadOrientationOffset = new Vector3d(xOffset, 0.0, zOffset);

            // Without resetCenter the current center is kept and only the axes change.
            if (resetCenter) {
                // calc center (xyz)
                int sizeX = m_VoxelCube.getSizeX();
                int sizeY = m_VoxelCube.getSizeY();
                int sizeZ = m_VoxelCube.getSizeZ();
                Vector3d center = new Vector3d(0.5 * sizeX, 0.5 * sizeY, 0.5 * sizeZ);
                m_Center = new Vector3d(center);
            }
            updateMatrix();
        }

        public Vector3d getHeadOrientationOffset() {
            return m_HeadOrientationOffset;
        }

        /**
         * Normalising first removes drift that builds up over repeated rotations. AxisAngle4d
         * copies the axis components before the base vectors are transformed in place, so
         * transforming the vector that is the axis does not disturb this rotation.
         */
        public void rotate(Object dir, double da) {
            m_BaseX.normalize();
            m_BaseY.normalize();
            m_BaseZ.normalize();

            Vector3d axis = getBaseVec(dir);

            AxisAngle4d rotation = new AxisAngle4d(axis.x, axis.y, axis.z, da);
            Matrix4d newMat = new Matrix4d();
            newMat.setIdentity();
            newMat.setRotation(rotation);
            Matrix3d rmat = new Matrix3d();
            newMat.getRotationScale(rmat);
            rmat.transform(m_BaseX);
            rmat.transform(m_BaseY);
            rmat.transform(m_BaseZ);

            // The cross is mapped through the matrix before it is rebuilt, so the pivot reflects
            // the old frame. The center is then moved to the pivot, rotated and moved back; this
            // must happen before updateMatrix.
            if (m_RotateAroundCrossMode) {
                Point3d rotCross = new Point3d(m_CrossPosition);
                rotCross = m_RotMatrix.rotatePnt(rotCross);
                m_Center.sub(rotCross);
                rmat.transform(m_Center);
                m_Center.add(rotCross);
            }

            updateMatrix();
        }

        /**
         * Same steps as the direction overload, with the given axis used as it is.
         */
        public void rotate(RxVector3 axis, double da) {
            m_BaseX.normalize();
            m_BaseY.normalize();
            m_BaseZ.normalize();

            AxisAngle4d rotation = new AxisAngle4d(axis.x, axis.y, axis.z, da);
            Matrix4d newMat = new Matrix4d();
            newMat.setIdentity();
            newMat.setRotation(rotation);
            Matrix3d rmat = new Matrix3d();
            newMat.getRotationScale(rmat);
            rmat.transform(m_BaseX);
            rmat.transform(m_BaseY);
            rmat.transform(m_BaseZ);

            if (m_RotateAroundCrossMode) {
                Point3d rotCross = new Point3d(m_CrossPosition);
                rotCross = m_RotMatrix.rotatePnt(rotCross);
                m_Center.sub(rotCross);
                rmat.transform(m_Center);
                m_Center.add(rotCross);
            }

            updateMatrix();
        }

        /**
         * Subtracts tx times the width base vector and ty times the height base vector from the
         * center. For example, DIR_Z with identity axes, tx = 5 and ty = -2 moves the center by
         * (-5, 2, 0).
         */
        public void translate(Object d, double tx, double ty) {
            Object dx = getWidthDir(d);
            Object dy = getHeightDir(d);

            Vector3d tmp = new Vector3d(getBaseVec(dx));
            tmp.scale(-tx);
            m_Center.add(tmp);

            tmp = new Vector3d(getBaseVec(dy));
            tmp.scale(-ty);
            m_Center.add(tmp);

            updateMatrix();
        }

        public void translate(RxVector3 widthBase, RxVector3 heightBase, double tx, double ty) {
            RxVector3 tmp = widthBase.scale(-tx);
            m_Center.add(new Vector3d(tmp.x, tmp.y, tmp.z));
            tmp = heightBase.scale(-ty);
            m_Center.add(new Vector3d(tmp.x, tmp.y, tmp.z));
            updateMatrix();
        }

        /**
         * Stores the given vectors themselves; the matrix is rebuilt only when at least one
         * differs exactly from the current value.
         */
        public void setRotation(Vector3d baseVecX, Vector3d baseVecY, Vector3d baseVecZ) {
            if (!m_BaseX.equals(baseVecX) || !m_BaseY.equals(baseVecY) || !m_BaseZ.equals(baseVecZ)) {
                m_BaseX = baseVecX;
                m_BaseY = baseVecY;
                m_BaseZ = baseVecZ;
                updateMatrix();
            }
        }

        public void setTranslation(Vector3d centerVec) {
            if (!m_Center.equals(centerVec)) {
                m_Center = centerVec;
                updateMatrix();
            }
        }

        /**
         * This takes copies of orient's vectors, so both orientations then hold separate Vector3d
         * objects. The in-place normalize and transform done by rotate on either side therefore
         * do not show up in the other.
         */
        public void setOrientation(CubeOrientation orient) {
            m_BaseX = new Vector3d(orient.getBaseVec(CubeOrientation.DIR_X));
            m_BaseY = new Vector3d(orient.getBaseVec(CubeOrientation.DIR_Y));
            m_BaseZ = new Vector3d(orient.getBaseVec(CubeOrientation.DIR_Z));
            m_Center = new Vector3d(orient.getCenter());
            updateMatrix();
        }

        /**
         * Returns false and does nothing when all four values are exactly equal; otherwise it
         * stores copies and rebuilds the matrix.
         */
        public boolean setOrientation(Vector3d baseX, Vector3d baseY, Vector3d baseZ, Vector3d center) {
            if (m_BaseX.equals(baseX) && m_BaseY.equals(baseY) && m_BaseZ.equals(baseZ) && m_Center.equals(center)) {
                return false;
            }
            m_BaseX = new Vector3d(baseX);
            m_BaseY = new Vector3d(baseY);
            m_BaseZ = new Vector3d(baseZ);
            m_Center = new Vector3d(center);
            updateMatrix();
            return true;
        }

        /**
         * Creates a new RotationMatrix pivoted at the cube middle on each call, so a
         * RotationMatrix obtained earlier through getRotationMatrix no longer follows later
         * changes. The center is passed as a copy.
         */
        protected void updateMatrix() {
            m_RotMatrix = new RotationMatrix(new Vector3d(m_VoxelCube.getSizeX() / 2.0, m_VoxelCube.getSizeY() / 2.0,
                    m_VoxelCube.getSizeZ() / 2.0));
            m_RotMatrix.setRotation(m_BaseX, m_BaseY, m_BaseZ, new Vector3d(m_Center.x, m_Center.y, m_Center.z));

        }

        public RotationMatrix getRotationMatrix() {
            return m_RotMatrix;
        }

        public boolean rotationSet() {
            return m_RotMatrix.rotationSet();
        }

        public boolean onlyTranslated() {
            return m_RotMatrix.onlyTranslated();
        }

        /**
         * The size is halved with integer division before subtracting, so the result is center
         * minus half size. For example, size 401 and center 210 give 210 - 200 = 10.
         */
        public double getCropOffsetX(Object dir) {
            double xoff = 0.0;
            if (dir == DIR_X) {
                xoff = m_VoxelCube.getSizeY() / 2 - m_Center.y;
            } else if (dir == DIR_Y) {
                xoff = m_VoxelCube.getSizeX() / 2 - m_Center.x;
            } else if (dir == DIR_Z) {
                xoff = m_VoxelCube.getSizeX() / 2 - m_Center.x;
            }
            return -xoff;
        }

        public double getCropOffsetY(Object dir) {
            double yoff = 0.0;
            if (dir == DIR_X) {
                yoff = m_VoxelCube.getSizeZ() / 2 - m_Center.z;
            } else if (dir == DIR_Y) {
                yoff = m_VoxelCube.getSizeZ() / 2 - m_Center.z;
            } else if (dir == DIR_Z) {
                yoff = m_VoxelCube.getSizeY() / 2 - m_Center.y;
            }
            return -yoff;
        }

        @Override
        public String toString() {
            return "base vectors:\n" + m_BaseX + "\n" + m_BaseY + "\n" + m_BaseZ + "\ncenter:\n" + m_Center;
        }

        /**
         * Exact equality of the base vectors and the center, with no tolerance; the rotation
         * matrix is not compared.
         */
        public boolean hasSameOrientation(Orientation o) {
            boolean sameOrientation = true;

            if (!m_BaseX.equals(o.m_BaseX)) {
                sameOrientation = false;
            } else if (!m_BaseY.equals(o.m_BaseY)) {
                sameOrientation = false;
            } else if (!m_BaseZ.equals(o.m_BaseZ)) {
                sameOrientation = false;
            } else if (!m_Center.equals(o.m_Center)) {
                sameOrientation = false;
            }
            return sameOrientation;
        }

        /**
         * A gamma of 0.01 or less is stored as 1.0, and the slice numbers are filled only when a
         * container is given.
         */
        public CView3d getView(AbstractUI container) {
            View3d view = new View3d();
            view.setViewLevel(m_VoxelCube.getLevelValue());
            view.setViewWindow(m_VoxelCube.getWindowValue());
            view.setViewGamma(m_VoxelCube.getGammaValue());
            if (view.getViewGamma() <= 0.01) {
                view.setViewGamma(1.0);
            }
            if (container != null) {
                view.setSliceX(container.getSlice(DIR_X));
                view.setSliceY(container.getSlice(DIR_Y));
                view.setSliceZ(container.getSlice(DIR_Z));
            }
            view.setCenterX(m_Center.x);
            view.setCenterY(m_Center.y);
            view.setCenterZ(m_Center.z);
            view.setBaseXX(m_BaseX.x);
            view.setBaseXY(m_BaseX.y);
            view.setBaseXZ(m_BaseX.z);
            view.setBaseYX(m_BaseY.x);
            view.setBaseYY(m_BaseY.y);
            view.setBaseYZ(m_BaseY.z);
            view.setBaseZX(m_BaseZ.x);
            view.setBaseZY(m_BaseZ.y);
            view.setBaseZZ(m_BaseZ.z);

            CView3d cview = new CView3d(view);
            return cview;
        }

        /**
         * Reads pntVec[0] as the corner and pntVec[1] and pntVec[2] as points along the width and
         * height, optionally mapped through the rotation first. mirror reverses the width
         * direction. The corner is then moved back half the width and forward rangeMin along the
         * height. For example, points (0,0,0), (10,0,0) and (0,10,0) with width 40 and rangeMin 5
         * give corner (-20, 5, 0) and normal (0, 0, 1).
         */
        public RxVector3[] getPlane(RxVector3[] pntVec, int rangeMin, double width, boolean rotate, boolean mirror) {
            RxVector3[] plane = new RxVector3[4];
            RxVector3[] pv = pntVec.clone();
            if (rotate) {
                pv = m_RotMatrix.rotateVecPoint(pntVec);
            }
            RxVector3 corner = pv[0];
            RxVector3 uw = pv[1];
            if (mirror) {
                uw = corner.sub(uw);
            } else {
                uw = uw.sub(corner);
            }
            uw = uw.scale(1.0 / uw.len());
            RxVector3 uh = pv[2];
            uh = uh.sub(corner);
            uh = uh.scale(1.0 / uh.len());
            corner = corner.add(uw.scale(-0.5 * width));
            corner = corner.add(uh.scale(rangeMin));

            // Cross product of the width and height vectors written out component by component,
            // then normalised to give the plane normal.
            double nx = uw.y * uh.z - uw.z * uh.y;
            double ny = uw.z * uh.x - uw.x * uh.z;
            double nz = uw.x * uh.y - uw.y * uh.x;
            RxVector3 ud = new RxVector3(nx, ny, nz);
            ud = ud.scale(1.0 / ud.len());

            plane[0] = corner;
            plane[1] = uw;
            plane[2] = uh;
            plane[3] = ud;

            return plane;
        }

        /**
         * Puts the base vectors in the columns of R and returns F*R*F with the z flip F, the
         * inverse of the conversion in setOrientation(Matrix4d, boolean). Passing the result back
         * through that method therefore reproduces these base vectors.
         */
        public Matrix4d getRotationInWorld() {
            Matrix4d rotationInSliceFrame = new Matrix4d();
            rotationInSliceFrame.setIdentity();
            rotationInSliceFrame.m00 = m_BaseX.x;
            rotationInSliceFrame.m10 = m_BaseX.y;
            rotationInSliceFrame.m20 = m_BaseX.z;
            rotationInSliceFrame.m01 = m_BaseY.x;
            rotationInSliceFrame.m11 = m_BaseY.y;
            rotationInSliceFrame.m21 = m_BaseY.z;
            rotationInSliceFrame.m02 = m_BaseZ.x;
            rotationInSliceFrame.m12 = m_BaseZ.y;
            rotationInSliceFrame.m22 = m_BaseZ.z;

            Matrix4d coordTransform = new Matrix4d(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1);

            Matrix4d rotationInWorld = new Matrix4d();
            rotationInSliceFrame.mul(coordTransform);
            rotationInWorld.mul(coordTransform, rotationInSliceFrame);

            return rotationInWorld;
        }

        /**
         * Base vectors as columns with no translation and, unlike getRotationInWorld, no z flip.
         */
        public Matrix4d getRotationInWorldTfx4x4() {

            Vector3d zvec = new Vector3d();
            zvec.cross(m_BaseX, m_BaseY);

            Matrix4d tfx = new Matrix4d();
            tfx.setIdentity();
            tfx.m00 = m_BaseX.x;
            tfx.m10 = m_BaseX.y;
            tfx.m20 = m_BaseX.z;
            tfx.m01 = m_BaseY.x;
            tfx.m11 = m_BaseY.y;
            tfx.m21 = m_BaseY.z;
            tfx.m02 = m_BaseZ.x;
            tfx.m12 = m_BaseZ.y;
            tfx.m22 = m_BaseZ.z;

            return tfx;

        }

    }

}
