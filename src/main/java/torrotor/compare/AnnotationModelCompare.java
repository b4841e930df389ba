package torrotor.compare;

import java.util.LinkedList;
import java.util.Vector;

import javax.vecmath.Point3d;

import torrotor.event.AnnotationChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.AnnotationModel;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.ROI2D;
import torrotor.panoramic.ROI3D;
import torrotor.panoramic.Region2D;
import torrotor.panoramic.SliceModel;
import torrotor.panoramic.Text2D;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;

import sellemex.types.CAnnotation;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;
import sellemex.typesg.ViewAttrib;

/**
 * Implementation for the AnnotationModel that handles annotations when two images are compared.
 *
 */
public class AnnotationModelCompare extends AnnotationModel {

    /** Orientations. */
    private CrossCubeOrientation[] m_Orientations = m_ImageController.getCompareOrientations();


    /**
     * Constructor.
     *
     * @param ic Controller for the whole imaging application.
     * @param sc Controller maintaining the image slices.
     * @param key Key of the current user interface.
     */
    public AnnotationModelCompare(ImageController ic, SliceModel sc, String key) {
        // Subclass field initialisers run only after super(...) returns, so m_Orientations is
        // filled from the controller set up by the superclass. At least one compare orientation
        // must exist, or index 0 throws.
        super(ic, sc, key);
        m_Orientation = m_Orientations[0];
        m_SliceController = sc;
    }


    /**
     * Init annotation change listener.
     *
     * @param acl annotation change listener
     */
    @Override
    public void addAnnotationChangeListener(AnnotationChangeListener acl) {
        // superimposed images share the annotations of their master key,
        // so the master key is added to the module keys
        String moduleKey = acl.getModuleKey();
        // A superimposed view has no storage of its own. Its master key is registered once, with
        // empty length, angle, text and 2D ROI vectors. The contains check keeps a second listener
        // of the same group from replacing storage that already holds annotations.
        if (Constant3D.keyOfSuperimpose(moduleKey)) {
            String masterKey = Constant3D.getMasterKey(moduleKey);
            if (masterKey != null && !m_ModuleKeys.contains(masterKey)) {
                m_ModuleKeys.add(masterKey);
                m_LengthStorage.put(masterKey, new Vector<Length2D>());
                m_AngleStorage.put(masterKey, new Vector<Angle2D>());
                m_TextStorage.put(masterKey, new Vector<Text2D>());
                m_2DROIStorage.put(masterKey, new Vector<ROI2D>());
            }
        }

        // now we add the listener (if not present yet)
        Object[] listeners = m_EventListeners.getListenerList();
        // Returns without adding when acl is already registered, so one listener never receives
        // the same event twice.
        for (Object o : listeners) {
            if (o.equals(acl)) {
                System.out.println("AnnotationController:addAnnotationChangeListener:already a listener:" +
                        acl.getClass().getName());
                return;
            }
        }
        m_EventListeners.add(AnnotationChangeListener.class, acl);
    }


    /**
     * Close shapes.
     *
     * @param key Key of the current ui.
     */
    @Override
    protected void conclude(String key) {
        // A null key concludes nothing. Any other key is resolved to its master key, so shapes are
        // closed in the shared storage.
        if (key != null) {
            String masterKey = Constant3D.getMasterKey(key);
            super.conclude(masterKey);
        }
    }


    /**
     * Convert an annotation to 2D.
     *
     * @param key Key of the current ui.
     * @param index Index of the current slice.
     * @param anno The annotation.
     * @param id ID of the annotation.
     * @return Result of the conversion.
     */
    @Override
    protected boolean convertTo2D(String key, double index, CAnnotation anno, String id) {
        // Every key is mapped to its master key before delegating. This makes all views of a
        // superimpose group read and write the same annotation set.
        String masterKey = Constant3D.getMasterKey(key);
        return super.convertTo2D(masterKey, index, anno, id);
    }


    /**
     * Convert commands to readable "3d" values.
     *
     * @param co Current controlpoints.
     * @param key Key of the current UI.
     * @param index Index of the current slice.
     *
     * @return Transformed Point3d array.
     */
    @Override
    protected Point3d[] convertTo3D(Vector<Point3d> co, String key, double index) {
        String masterKey = Constant3D.getMasterKey(key);
        return super.convertTo3D(co, masterKey, index);
    }


    /**
     * Create a new length.
     *
     * @param key Key of the current UI.
     * @param index Index of the current slice.
     * @param poly Polyline flag.
     *
     * @return Line created.
     */
    @Override
    public Length2D createNewLength(String key, int index, boolean poly) {
        // Created under the master key, so the new length is visible in every view of the group.
        String masterKey = Constant3D.getMasterKey(key);
        return super.createNewLength(masterKey, index, poly);
    }


    /**
     * Create a new angle.
     *
     * @param key Key of the current UI.
     * @param index Index of the current slice.
     *
     * @return Angle created.
     */
    @Override
    public Angle2D createNewAngle(String key, int index) {
        String masterKey = Constant3D.getMasterKey(key);
        return super.createNewAngle(masterKey, index);
    }


    /**
     * Create a new text.
     *
     * @param key Key of the current UI.
     * @param index Index of the current slice.
     * @param type Text type.
     *
     * @return Text created.
     */
    @Override
    public Text2D createNewText(String key, int index, int type) {
        String masterKey = Constant3D.getMasterKey(key);
        return super.createNewText(masterKey, index, type);
    }


    /**
     * Return all created lines of the current slice.
     *
     * @param key Key of the current UI.
     * @param slice Index of the current slice.
     *
     * @return All lines of current slice.
     */
    @Override
    public Vector<Length2D> getLengths(String key, int slice) {
        // Reads the master key's storage, so all views of a group list the same lengths.
        String masterKey = Constant3D.getMasterKey(key);
        return super.getLengths(masterKey, slice);
    }


    /**
     * Return all created angles of the current slice.
     *
     * @param key Key of the current UI.
     * @param slice Index of the current slice.
     *
     * @return All angles of current slice.
     */
    @Override
    public Vector<Angle2D> getAngles(String key, int slice) {
        String masterKey = Constant3D.getMasterKey(key);
        return super.getAngles(masterKey, slice);
    }


    /**
     * Return all created text of the current slice.
     *
     * @param key Key of the current UI.
     * @param slice Index of the current slice.
     *
     * @return All texts of current slice.
     */
    @Override
    public Vector<Text2D> getTexts(String key, int slice) {
        String masterKey = Constant3D.getMasterKey(key);
        return super.getTexts(masterKey, slice);
    }


    /**
     * 2D ROIs are not supported when comparing images.
     *
     * @param key Key of the current UI.
     * @param slice Index of the current slice.
     *
     * @return Always an empty vector.
     */
    @Override
    public Vector<ROI2D> getROIs(String key, int slice) {
        // A new empty vector is returned on each call, so a caller may fill it without affecting
        // any storage.
        Vector<ROI2D> tmp = new Vector<>();
        return tmp;
    }


    /**
     * 3D ROIs are not supported when comparing images.
     *
     * @return Always an empty vector.
     */
    @Override
    public Vector<ROI3D> get3DROIs() {
        Vector<ROI3D> tmp = new Vector<>();
        return tmp;
    }


    /**
     * Region projections are not supported when comparing images.
     *
     * @param orientation Image slice orientation.
     * @param polygon 2D annotated polygon.
     * @param slice Number of current slice.
     *
     * @return Always an empty vector.
     */
    @Override
    public Vector<Region2D> get2DRegionProjection(CubeOrientation orientation, Object polygon, int slice) {
        Vector<Region2D> tmp = new Vector<>();
        return tmp;
    }


    /**
     * Create a new cview3d Object.
     *
     * @param key Key of the current UI.
     * @param cviewName Name of the CView3d.
     * @param planarViewAttribs Planar attributes.
     *
     * @return CView3d created.
     */
    @Override
    protected CView3d createCView3d(String key, String cviewName, LinkedList<ViewAttrib> planarViewAttribs) {
        // The cast requires the constructor's orientation to be a CrossCubeOrientation. Slices are
        // rounded half up by adding 0.5 before truncating. For example, 12.5 becomes 13 and 12.49
        // becomes 12.
        CView3d cview = ((CrossCubeOrientation) m_Orientation).getOrganizedView(key);
        cview.setSliceX((int) (m_SliceController.getCurrentSlice("CX") + 0.5));
        cview.setSliceY((int) (m_SliceController.getCurrentSlice("CY") + 0.5));
        cview.setSliceZ((int) (m_SliceController.getCurrentSlice("CZ") + 0.5));

        // The caller's planarViewAttribs list is modified in place, with the cross attributes
        // appended after the planar ones. It must not be null.
        LinkedList<ViewAttrib> crossAttribs = cview.getViewAttributes();
        if (crossAttribs != null) {
            planarViewAttribs.addAll(crossAttribs);
        }
        cview.setViewAttributes(planarViewAttribs);
        cview.setGroupID(m_ImageController.getCurrentSuperimposeGroupId());

        // The second compare orientation is attached as sub-image view 1. It gets the same rounded
        // slices but only its own attributes, copied into a fresh list, never the planar ones.
        if (m_Orientations.length > 1) {
            CView3d cview2 = m_Orientations[1].getOrganizedView(key);
            cview2.setSliceX((int) (m_SliceController.getCurrentSlice("CX") + 0.5));
            cview2.setSliceY((int) (m_SliceController.getCurrentSlice("CY") + 0.5));
            cview2.setSliceZ((int) (m_SliceController.getCurrentSlice("CZ") + 0.5));
            cview2.setViewName(cviewName);
            cview2.setViewType(12);

            LinkedList<ViewAttrib> attributes2 = new LinkedList<>();
            LinkedList<ViewAttrib> crossAttribs2 = cview2.getViewAttributes();
            if (crossAttribs2 != null) {
                attributes2.addAll(crossAttribs2);
            }
            cview2.setViewAttributes(attributes2);
            cview2.setGroupID(m_ImageController.getCurrentSuperimposeGroupId());
            cview.setSubImageView(1, cview2);
        }

        cview.setViewName(cviewName);
        cview.setViewType(4);

        return cview;
    }


    /**
     * An annotation has been changed, so all instances that are interested in the change must be notified.
     *
     * @param type Type of change.
     * @param key Key of module to notify.
     */
    @Override
    protected void fireAnnotationChangeEvent(int type, String key) {
        // The given key is notified first, then every key synchronised with it. With a null key
        // only the first notification is sent.
        super.fireAnnotationChangeEvent(type, key);

        if (key != null) {
            String[] synchronizedKeys = Constant3D.getSynchronizedKeys(key);
            if (synchronizedKeys != null) {
                for (String k : synchronizedKeys) {
                    super.fireAnnotationChangeEvent(type, k);
                }
            }
        }
    }

}
