/*
 * Keeps the 2D measurement graphics (lengths, angles, ROIs and texts) of axial and cross-sectional
 * TMJ module views in step with the 3D annotations stored in the image. Inbound, setAnnotations
 * and the slice and action events call updatePlanarModels and updateSectionModels, which pick the
 * annotation views that match the working orientation and the current section grid and project
 * them through convertTo2D into the per-module storage vectors; listeners are then told through
 * fireAnnotationChangeEvent. Outbound, the store and update methods turn edited graphics back into
 * 3D points with convertTo3D, write a CAnnotation into the image, and attach a view whose
 * colon-separated name and attributes carry the values that the inbound path later parses back.
 * m_GenerationState decides whether events rebuild at once, and m_GenerationNeeded records skipped
 * work that is applied when action event 31 switches generation back on.
 */
package torrotor.tmj;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.vecmath.Point2i;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.AnnotationModel;
import torrotor.panoramic.Label2D;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.ROI2D;
import torrotor.panoramic.SliceView;
import torrotor.panoramic.Text2D;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;

import sellemex.math.RxVector3;
import sellemex.types.CAnnotation;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

public class AnnotationModelTMJ
extends AnnotationModel
implements	SliceChangeListener,
ActionModeChangeListener
{
  /**
   * This is a reference to the {@link SliceModelTMJ}
   */
  private SliceModelTMJ	m_SliceController;

  /**
   * Indicates whether slice and view changes are processed immediately
   */
  private boolean m_GenerationState;

  /**
   * Indicates whether a slice change occurred during ignored slice change events.
   * In this case the possibly necessary operations have to be applied later when setting
   * {@link #m_GenerationState} to true
   */
  private boolean	m_GenerationNeeded;


	/**
	 * Constructor
	 * 
	 * @param	imageController	Reference to the image controller
	 * @param	sliceController	Reference to the TMJ slice model
	 * @param	uiKey			Key of the UI context
	 */
	public AnnotationModelTMJ(	ImageController			imageController,
								SliceModelTMJ			sliceController,
								String					uiKey			)
  {
    super(imageController, sliceController, uiKey);
    // Generation starts on, so slice and view events rebuild the 2D models straight away until
    // action mode event 31 or 58 switches it off.
    this.m_GenerationState = true;
    this.m_GenerationNeeded = false;

    // The first panoramic orientation becomes the working orientation for every projection and
    // axis comparison in this class; an empty array makes this index throw.
    CubeOrientation[] orients = this.m_ImageController.getPanoramicOrientations();
    this.m_Orientation = orients[0];
    this.m_SliceController = sliceController;
  } // Constructor


  /**
   * Builds a new vector with one point per vertex, in list order, dividing each coordinate by
   * 1000; convertTo2D applies the same scale inline, and storeText reverses it by multiplying by
   * 1000 and rounding.
   */
  private Vector<Point3d> convertVertices(LinkedList<AnnotationVertex> verts)
  {
    Vector<Point3d> vertices = new Vector<Point3d>();
    for (AnnotationVertex vert : verts)
    {
      Point3d pnt = new Point3d();
      pnt.set(vert.getX() / 1000.0, vert.getY() / 1000.0, vert.getZ() / 1000.0);
      vertices.add(pnt);
    } // for
    return vertices;
  } // convertVertices


  /**
   * Convert the annotation data associated to the given slice and annotation from 3D to 2D
   * 
   * @param	moduleKey	Images module key
   * @param	slice		The slice the annotation belongs to
   * @param anno		The annotation to convert
   * @param value		Contains the text value or, for ROIs, the statistics values of the annotation
   * @param mirrorPoints	Contains whether the points of this annotation have to be mirrored in order to fit in 
   * 					a mirrored panoramic
   * @return	Whether the annotation data is deprecated
   */
  protected boolean convertTo2D(String moduleKey, double slice, CAnnotation anno, String value, boolean mirrorPoints)
  {
    boolean depricatedData = false;
    // The type selects the graphic: 20 builds a Length2D, 21 an Angle2D, 15 and 16 an ROI2D, 2 and
    // 11 a Text2D; any other type leaves all storages unchanged.
    int type = anno.getAnnotation().getAnnotationType();
    int number = anno.getAnnotationNumber();
    LinkedList<AnnotationVertex> verts = anno.getVertices();
    Point3d pnt = null;
    int width = 0, height = 0;

    // Axial views use the width and height of the orientation's Z-direction plane; cross-sectional
    // views set only the height this way and take the rounded section width instead.
    if (Constant3D.axialModule(moduleKey))
    {
      width = this.m_Orientation.getSize(this.m_Orientation.getWidthDir(CubeOrientation.DIR_Z));
      height = this.m_Orientation.getSize(this.m_Orientation.getHeightDir(CubeOrientation.DIR_Z));
    } // if
    if (Constant3D.crossSecOfThisModule(moduleKey, "T"))
    {
      // The slice is rounded to the nearest section index, so 12.5 asks for section 13; the
      // returned array holds a corner and two further points whose differences from that corner
      // give the width and height directions.
      RxVector3[] section = this.m_SliceController.getSection((int)(slice + 0.5), moduleKey);
      height = this.m_Orientation.getSize(this.m_Orientation.getHeightDir(CubeOrientation.DIR_Z));
      double dWidth = this.m_SliceController.getSectionWidth(moduleKey);
      RxVector3 corner = section[0];
      RxVector3 unitW = section[1];
      RxVector3 unitH = section[2];
      // Both directions are scaled to unit length, so a distance measured along unitW is in the
      // same units as the section width dWidth.
      unitW = unitW.sub(corner);
      unitW = unitW.scale(1.0 / unitW.len());
      unitH = unitH.sub(corner);
      unitH = unitH.scale(1.0 / unitH.len());
      // Moves the corner half a section width back along unitW, so section x runs from 0 at one
      // edge to dWidth at the other; a point on the original corner ends up at dWidth / 2, e.g. 40
      // for a width of 80.
      corner = corner.add(unitW.scale(-0.5 * dWidth));

      // Every vertex becomes a control point; a label is made for each index that has a label
      // point, and the label variable keeps the last one made, so later points without a label
      // point share it.
      if (type == 20)
      {
        Vector<Point3d> labelPnts = this.convertLabels(anno);
        Length2D len = new Length2D(this.m_Stroke, anno.getColor(), true, this.m_ImageController.getPixelSizeMM(), moduleKey);
        len.setDataDimensions((int)(dWidth + 0.5), height, -1);
        Label2D label = null;
        for (int i = 0; i < verts.size(); i++)
        {
          AnnotationVertex vert = verts.get(i);
          // Stored vertex coordinates are divided by 1000, then unrotated into the orientation's
          // frame when the orientation has a rotation, before being projected onto the section.
          pnt = new Point3d(vert.getX() / 1000.0, vert.getY() / 1000.0, vert.getZ() / 1000.0);
          if (this.m_Orientation.rotationSet()) pnt = this.m_Orientation.getRotationMatrix().unrotatePnt(pnt);
          if ((labelPnts != null) && (labelPnts.size() > i))
          {
            Point3d lpnt = labelPnts.get(i);
            if (this.m_Orientation.rotationSet()) lpnt = this.m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
            label = new Label2D(Label2D.LENGTH, i, moduleKey);
            // Only x and y enter the horizontal projection; z passes through unchanged as the
            // vertical coordinate of the section image.
            RxVector3 vecPnt = new RxVector3(lpnt.x, lpnt.y, 0);
            vecPnt = vecPnt.sub(corner);
            int x;
            // x is the rounded in-plane distance from the shifted corner, made negative when the
            // offset points more than 1.0 radian away from unitW; an offset of length 12.4 along
            // unitW gives 12, the same length pointing back against unitW gives -12.
            if (unitW.angle(vecPnt) > 1.0) x = (int)(-1.0 * vecPnt.len() - 0.5);
            else x = (int)(vecPnt.len() + 0.5);
            // Mirroring flips x inside the section width: with dWidth 80, x = 10 becomes 70 and x
            // = 40 stays 40.
            if (mirrorPoints) label.set(dWidth - x, lpnt.z);
            else label.set(x, lpnt.z);
          } // if
          // The vertex is projected exactly as its label point above, so point and label stay in
          // the same section coordinates.
          RxVector3 vecPnt = new RxVector3(pnt.x, pnt.y, 0);
          vecPnt = vecPnt.sub(corner);
          int x;
          if (unitW.angle(vecPnt) > 1.0) x = (int)(-1.0 * vecPnt.len() - 0.5);
          else x = (int)(vecPnt.len() + 0.5);
          if (mirrorPoints) len.addPoint(dWidth - x, pnt.z, label);
          else len.addPoint(x, pnt.z, label);
        } // for
        // Labels are positioned only after all points exist; slice, annotation number and edit
        // colour follow, and lengths are finished here while angles are not.
        len.updateLabelPositions();
        len.setSlice(slice);
        len.setAnnotationNumber(number);
        len.setEditColor(this.m_EditColor);
        len.finish();
        // Only existing storage entries are replaced by the update methods, so a vector for this
        // module key must already be present in the storage.
        this.m_LengthStorage.get(moduleKey).add(len);
      } // if: Length
      else if (type == 21)
      {
        Vector<Point3d> labelPnts = this.convertLabels(anno);
        Label2D label = null;
        if ((labelPnts != null) && (labelPnts.size() != 0))
        {
          Point3d lpnt = labelPnts.get(0);
          if (this.m_Orientation.rotationSet()) lpnt = this.m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
          label = new Label2D(Label2D.ANGLE, 1, moduleKey);
          RxVector3 vecPnt = new RxVector3(lpnt.x, lpnt.y, 0);
          vecPnt = vecPnt.sub(corner);
          int x;
          if (unitW.angle(vecPnt) > 1.0) x = (int)(-1.0 * vecPnt.len() - 0.5);
          else x = (int)(vecPnt.len() + 0.5);
          if (mirrorPoints) label.set(dWidth - x, lpnt.z);
          else label.set(x, lpnt.z);
        } // if
        Angle2D ang = new Angle2D(this.m_Stroke, anno.getColor(), true, this.m_ImageController.getPixelSizeMM(), moduleKey);
        ang.setDataDimensions((int)(dWidth + 0.5), height, -1);
        for (int i = 0; i < verts.size(); i++)
        {
          AnnotationVertex vert = verts.get(i);
          pnt = new Point3d(vert.getX() / 1000.0, vert.getY() / 1000.0, vert.getZ() / 1000.0);
          if (this.m_Orientation.rotationSet()) pnt = this.m_Orientation.getRotationMatrix().unrotatePnt(pnt);
          RxVector3 vecPnt = new RxVector3(pnt.x, pnt.y, 0);
          vecPnt = vecPnt.sub(corner);
          int x;
          if (unitW.angle(vecPnt) > 1.0) x = (int)(-1.0 * vecPnt.len() - 0.5);
          else x = (int)(vecPnt.len() + 0.5);
          if (mirrorPoints) ang.addPoint(dWidth - x, pnt.z, label);
          else ang.addPoint(x, pnt.z, label);
        } // for
        ang.updateLabelPositions();
        ang.setSlice(slice);
        ang.setAnnotationNumber(number);
        ang.setEditColor(this.m_EditColor);
        this.m_AngleStorage.get(moduleKey).add(ang);
      } // else: Angle
      else if ((type == 16) || (type == 15))
      {
        Vector<Point3d> labelPnts = this.convertLabels(anno);
        Label2D label = null;
        if ((labelPnts != null) && (labelPnts.size() != 0))
        {
          Point3d lpnt = labelPnts.get(0);
          if (this.m_Orientation.rotationSet()) lpnt = this.m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
          label = new Label2D(Label2D.TEXT, 0, moduleKey);
          RxVector3 vecPnt = new RxVector3(lpnt.x, lpnt.y, 0);
          vecPnt = vecPnt.sub(corner);
          int x;
          if (unitW.angle(vecPnt) > 1.0) x = (int)(-1.0 * vecPnt.len() - 0.5);
          else x = (int)(vecPnt.len() + 0.5);
          if (mirrorPoints) label.set(dWidth - x, lpnt.z);
          else label.set(x, lpnt.z);
        } // if: With label 
        ROI2D roi = new ROI2D(	this.m_Stroke, anno.getColor(), true, this.m_ImageController.getPixelSizeMM(),
            moduleKey, (type == 16) ? 7 : 8	);
        roi.setDataDimensions((int)(dWidth + 0.5), height, -1);
        // Only even-indexed vertices are used: six stored vertices give control points from
        // indices 0, 2 and 4, and only the first receives the label.
        for (int i = 0; i < verts.size(); i += 2)
        {
          AnnotationVertex vert = verts.get(i);
          pnt = new Point3d(vert.getX() / 1000.0, vert.getY() / 1000.0, vert.getZ() / 1000.0);
          if (this.m_Orientation.rotationSet()) pnt = this.m_Orientation.getRotationMatrix().unrotatePnt(pnt);
          RxVector3 vecPnt = new RxVector3(pnt.x, pnt.y, 0);
          vecPnt = vecPnt.sub(corner);
          int x;
          if (unitW.angle(vecPnt) > 1.0) x = (int)(-1.0 * vecPnt.len() - 0.5);
          else x = (int)(vecPnt.len() + 0.5);
          if (mirrorPoints) roi.addPoint(dWidth - x, pnt.z, (i == 0) ? label : null);
          else roi.addPoint(x, pnt.z, (i == 0) ? label : null);
        } // for
        roi.updateLabelPositions();
        roi.setSlice(slice);
        roi.setAnnotationNumber(number);
        roi.setEditColor(this.m_EditColor);
        // value needs at least four tokens split on single tabs or spaces, two doubles then two
        // integers such as 101.5 12.25 40 230; fewer tokens throw ArrayIndexOutOfBoundsException,
        // and a doubled separator yields an empty token that fails to parse.
        String[] sp = value.split("[\t ]");
        roi.setStatistics(Double.valueOf(sp[0]), Double.valueOf(sp[1]), Integer.valueOf(sp[2]), Integer.valueOf(sp[3]));
        this.m_2DROIStorage.get(moduleKey).add(roi);
      } // else: ROI
      else if ((type == 2) || (type == 11))
      {
        Vector<Point3d> labelPnts = this.convertLabels(anno);
        Label2D label = null;
        if ((labelPnts != null) && (labelPnts.size() != 0))
        {
          Point3d lpnt = labelPnts.get(0);
          if (this.m_Orientation.rotationSet()) lpnt = this.m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
          label = new Label2D(Label2D.TEXT, 1, moduleKey);
          RxVector3 vecPnt = new RxVector3(lpnt.x, lpnt.y, 0);
          vecPnt = vecPnt.sub(corner);
          int x;
          if (unitW.angle(vecPnt) > 1.0) x = (int)(-1.0 * vecPnt.len() - 0.5);
          else x = (int)(vecPnt.len() + 0.5);
          if (mirrorPoints) label.set(dWidth - x, lpnt.z);
          else label.set(x, lpnt.z);
        } // if: With label
        Text2D text = new Text2D(	this.m_Stroke, anno.getColor(), true, this.m_ImageController.getPixelSizeMM(),
            moduleKey, (type == 11) ? 5 : 6	);
        text.setDataDimensions((int)(dWidth + 0.5), height, -1);
        // The anchor comes from getX1, getY1 and getZ1 called with 1.0, not from the vertex list
        // used by the other kinds.
        pnt = new Point3d(anno.getX1(1.0) / 1000.0, anno.getY1(1.0) / 1000.0, anno.getZ1(1.0) / 1000.0);
        if (this.m_Orientation.rotationSet()) pnt = this.m_Orientation.getRotationMatrix().unrotatePnt(pnt);
        RxVector3 vecPnt = new RxVector3(pnt.x, pnt.y, 0);
        vecPnt = vecPnt.sub(corner);
        int x;
        if (unitW.angle(vecPnt) > 1.0) x = (int)(-1.0 * vecPnt.len() - 0.5);
        else x = (int)(vecPnt.len() + 0.5);
        if (mirrorPoints) text.addPoint(dWidth - x, pnt.z, label);
        else text.addPoint(x, pnt.z, label);
        text.updateLabelPositions();
        text.setSlice(slice);
        text.setAnnotationNumber(number);
        text.setEditColor(this.m_EditColor);
        text.setValue(value);
        this.m_TextStorage.get(moduleKey).add(text);
      } // else: Text
    } // if: Cross-sectional module
    else if (Constant3D.axialModule(moduleKey))
    {
      if (type == 20)
      {
        Vector<Point3d> labelPnts = this.convertLabels(anno);
        Length2D len = new Length2D(this.m_Stroke, anno.getColor(), true, this.m_ImageController.getPixelSizeMM(), moduleKey);
        len.setDataDimensions(width, height, -1);
        Label2D label = null;
        for (int i = 0; i < verts.size(); i++)
        {
          AnnotationVertex vert = verts.get(i);
          pnt = new Point3d(vert.getX() / 1000.0, vert.getY() / 1000.0, vert.getZ() / 1000.0);
          if (this.m_Orientation.rotationSet()) pnt = this.m_Orientation.getRotationMatrix().unrotatePnt(pnt);
          if ((labelPnts != null) && (labelPnts.size() > i))
          {
            Point3d lpnt = labelPnts.get(i);
            if (this.m_Orientation.rotationSet()) lpnt = this.m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
            label = new Label2D(Label2D.LENGTH, i, moduleKey);
            // The nested axialModule checks always pass here, because this branch is entered only
            // for axial module keys.
            if (Constant3D.axialModule(moduleKey)) label.set(lpnt.x, lpnt.y);
          } // if
          if (Constant3D.axialModule(moduleKey)) len.addPoint(pnt.x, pnt.y, label);
        } // for
        len.updateLabelPositions();
        len.setSlice(slice);
        len.setAnnotationNumber(number);
        len.setEditColor(this.m_EditColor);
        len.finish();
        this.m_LengthStorage.get(moduleKey).add(len);
      } // if: Length
      else if (type == 21)
      {
        Vector<Point3d> labelPnts = this.convertLabels(anno);
        Label2D label = null;
        if ((labelPnts != null) && (labelPnts.size() != 0))
        {
          Point3d lpnt = labelPnts.get(0);
          if (this.m_Orientation.rotationSet()) lpnt = this.m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
          label = new Label2D(Label2D.ANGLE, 1, moduleKey);
          if (Constant3D.axialModule(moduleKey)) label.set(lpnt.x, lpnt.y);
        } // if
        Angle2D ang = new Angle2D(this.m_Stroke, anno.getColor(), true, this.m_ImageController.getPixelSizeMM(), moduleKey);
        ang.setDataDimensions(width, height, -1);
        for (int i = 0; i < verts.size(); i++)
        {
          AnnotationVertex vert = verts.get(i);
          pnt = new Point3d(vert.getX() / 1000.0, vert.getY() / 1000.0, vert.getZ() / 1000.0);
          if (this.m_Orientation.rotationSet()) pnt = this.m_Orientation.getRotationMatrix().unrotatePnt(pnt);
          if (Constant3D.axialModule(moduleKey)) ang.addPoint(pnt.x, pnt.y, label);
        } // for
        ang.updateLabelPositions();
        ang.setSlice(slice);
        ang.setAnnotationNumber(number);
        ang.setEditColor(this.m_EditColor);
        this.m_AngleStorage.get(moduleKey).add(ang);
      } // else: Angle
      else if ((type == 16) || (type == 15))
      {
        Vector<Point3d> labelPnts = this.convertLabels(anno);
        Label2D label = null;
        if ((labelPnts != null) && (labelPnts.size() != 0))
        {
          Point3d lpnt = labelPnts.get(0);
          if (this.m_Orientation.rotationSet()) lpnt = this.m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
          label = new Label2D(Label2D.TEXT, 0, moduleKey);
          if (Constant3D.axialModule(moduleKey)) label.set(lpnt.x, lpnt.y);
        } // if: With label
        ROI2D roi = new ROI2D(	this.m_Stroke, anno.getColor(), true, this.m_ImageController.getPixelSizeMM(),
            moduleKey, (type == 16) ? 7 : 8	);
        roi.setDataDimensions(width, height, -1);
        for (int i = 0; i < verts.size(); i += 2)
        {
          AnnotationVertex vert = verts.get(i);
          pnt = new Point3d(vert.getX() / 1000.0, vert.getY() / 1000.0, vert.getZ() / 1000.0);
          if (this.m_Orientation.rotationSet()) pnt = this.m_Orientation.getRotationMatrix().unrotatePnt(pnt);
          if (Constant3D.axialModule(moduleKey)) roi.addPoint(pnt.x, pnt.y, (i == 0) ? label : null);
        } // for
        roi.updateLabelPositions();
        roi.setSlice(slice);
        roi.setAnnotationNumber(number);
        roi.setEditColor(this.m_EditColor);
        // Same four-token rule for the statistics string as in the cross-sectional branch.
        String[] sp = value.split("[\t ]");
        roi.setStatistics(Double.valueOf(sp[0]), Double.valueOf(sp[1]), Integer.valueOf(sp[2]), Integer.valueOf(sp[3]));
        this.m_2DROIStorage.get(moduleKey).add(roi);
      } // else: ROI
      else if ((type == 2) || (type == 11))
      {
        Vector<Point3d> labelPnts = this.convertLabels(anno);
        Label2D label = null;
        if ((labelPnts != null) && (labelPnts.size() != 0))
        {
          Point3d lpnt = labelPnts.get(0);
          if (this.m_Orientation.rotationSet()) lpnt = this.m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
          label = new Label2D(Label2D.TEXT, 1, moduleKey);
          if (Constant3D.axialModule(moduleKey)) label.set(lpnt.x, lpnt.y);
        } // if: With label
        Text2D text = new Text2D(	this.m_Stroke, anno.getColor(), true, this.m_ImageController.getPixelSizeMM(),
            moduleKey, (type == 11) ? 5 : 6	);
        text.setDataDimensions(width, height, -1);
        pnt = new Point3d(anno.getX1(1.0) / 1000.0, anno.getY1(1.0) / 1000.0, anno.getZ1(1.0) / 1000.0);
        if (this.m_Orientation.rotationSet()) pnt = this.m_Orientation.getRotationMatrix().unrotatePnt(pnt);
        if (Constant3D.axialModule(moduleKey)) text.addPoint(pnt.x, pnt.y, label);
        text.updateLabelPositions();
        text.setSlice(slice);
        text.setAnnotationNumber(number);
        text.setEditColor(this.m_EditColor);
        text.setValue(value);
        this.m_TextStorage.get(moduleKey).add(text);
      } // else: Text
    } // else if: Axial module

    return depricatedData;
  } // convertTo2D


  /**
   * Convert the given 2D contorl points to 3D points, using the 2D control point grid and slice data
   * 
   * @param	ctrlPnts	Control points in the 2D grid coordinates
   * @param	moduleKey	The parent module's key
   * @param	slice		The slice on which the 2D graphic is (and from on which is was converted to 2D)
   * @return	List of 3D points used in the Image object for this graphics
   */
  @Override
  protected Point3d[] convertTo3D(Vector<Point3d> ctrlPnts, String moduleKey, double slice)
  {
    // Produces one 3D point per 2D control point, in the same order; an empty input yields an
    // empty array.
    Point3d[] points = new Point3d[ctrlPnts.size()];
    if (Constant3D.axialModule(moduleKey))
    {
      for (int i=0; i<ctrlPnts.size(); i++)
      {
        Point3d pp = ctrlPnts.get(i);
        // The slice number becomes z, and the rotation is then applied forward, the counterpart of
        // the unrotation convertTo2D performs.
        Point3d pnt = new Point3d(pp.x, pp.y, slice);
        if (this.m_Orientation.rotationSet()) pnt = this.m_Orientation.getRotationMatrix().rotatePnt(pnt);
        points[i] = pnt;
      } // for
    } // if: Axial module
    else
    {
      // The section frame is rebuilt just as in convertTo2D, so 2D x is a distance along unitW
      // from the corner shifted back by half the section width.
      RxVector3[] section = this.m_SliceController.getSection((int)(slice + 0.5), moduleKey);
      double width = this.m_SliceController.getSectionWidth(moduleKey);
      RxVector3 corner = section[0];
      RxVector3 unitW = section[1];
      RxVector3 unitH = section[2];
      unitW = unitW.sub(corner);
      unitW = unitW.scale(1.0 / unitW.len());
      unitH = unitH.sub(corner);
      unitH = unitH.scale(1.0 / unitH.len());
      corner = corner.add(unitW.scale(-0.5 * width));
      for (int i=0; i<ctrlPnts.size(); i++)
      {
        Point3d pp = ctrlPnts.get(i);
        // With a width of 80 and pp.x 40 the result lands on the section's own corner; 2D y
        // becomes z unchanged.
        RxVector3 vecPnt = corner.add(unitW.scale(pp.x));
        Point3d pnt = new Point3d(vecPnt.x, vecPnt.y, pp.y);
        if (this.m_Orientation.rotationSet()) pnt = this.m_Orientation.getRotationMatrix().rotatePnt(pnt);
        points[i] = pnt;
      } // for
    } // else: cross-sectional module
    return points;
  } // convertTo3D


  /**
   * Applies the view point change to all modules.
   */
  @Override
  public void viewPointChanged()
  {
    // Fires or defers one view change per registered module key, in list order.
    for (int i=0; i<this.m_ModuleKeys.size(); i++)
    {
      this.viewPointChanged(this.m_ModuleKeys.get(i));
    } // for
  } // viewPointChanged


  /**
   * The view on the given module has been changed. If the generation state is true,<br>
   * then notify the listeners. Otherwise, set the class level flag<br>
   * to remember for later.
   * <p>
   * @param	moduleKey	Key for the affected module
   */
  @Override
  public void viewPointChanged(String moduleKey)
  {
    // With generation off only the pending flag is set; the event follows when action event 31
    // switches generation on again.
    if (this.m_GenerationState)
    {
      this.fireAnnotationChangeEvent(8, moduleKey);
    } // if
    else this.m_GenerationNeeded = true;
  } // viewPointChanged


  /**
   * The annotations changed. Convert the annotations to 2D
   * 
   * @param	annotations	The new annotations
   */
  @Override
  public void setAnnotations(Hashtable<CView3d, CAnnotation> annotations)
  {
    // The table is kept as given; both rebuilds read it, planar first and sections second, and run
    // whatever the generation state before every module receives event type 5.
    this.m_Annotations = annotations;
    this.updatePlanarModels();
    this.updateSectionModels();
    for (int i=0; i<this.m_ModuleKeys.size(); i++)
    {
      this.fireAnnotationChangeEvent(5, this.m_ModuleKeys.get(i));
    } // for
  } // setAnnotations


  /**
   * Updates the representation models of all axial annotation graphics
   */
  @Override
  protected void updatePlanarModels()
  {
    // Axial storage vectors are replaced with new empty ones rather than cleared, so any reference
    // to a previous vector keeps its old graphics.
    for (String moduleKey : this.m_AngleStorage.keySet())
    {
      if (Constant3D.axialModule(moduleKey))
      {
        this.m_AngleStorage.put(moduleKey, new Vector<Angle2D>());
      } // if
    } // for
    for (String moduleKey : this.m_LengthStorage.keySet())
    {
      if (Constant3D.axialModule(moduleKey))
      {
        this.m_LengthStorage.put(moduleKey, new Vector<Length2D>());
      } // if
    } // for
    for (String moduleKey : this.m_TextStorage.keySet())
    {
      if (Constant3D.axialModule(moduleKey))
      {
        this.m_TextStorage.put(moduleKey, new Vector<Text2D>());
      } // if
    } // for
    for (String moduleKey : this.m_2DROIStorage.keySet())
    {
      if (Constant3D.axialModule(moduleKey))
      {
        this.m_2DROIStorage.put(moduleKey, new Vector<ROI2D>());
      } // if
    } // for

    // The orientation axes and center are read once and compared with every annotation view in the
    // loop below.
    Vector3d x = this.m_Orientation.getBaseVec(CubeOrientation.DIR_X);
    Vector3d y = this.m_Orientation.getBaseVec(CubeOrientation.DIR_Y);
    Vector3d z = this.m_Orientation.getBaseVec(CubeOrientation.DIR_Z);
    Vector3d c = this.m_Orientation.getCenter();
    Vector3d ax = new Vector3d(); 
    Vector3d ay = new Vector3d(); 
    Vector3d az = new Vector3d(); 
    Vector3d cpx = new Vector3d(); 
    Vector3d cpy = new Vector3d(); 
    Vector3d cpz = new Vector3d(); 
    String value = null;
    Enumeration e = this.m_Annotations.keys();
    while (e.hasMoreElements())
    {
      CView3d cview = (CView3d)e.nextElement();
      View3d view = cview.getView3d();
      Vector3d vc = new Vector3d(view.getCenterX(), view.getCenterY(), view.getCenterZ());
      // View names have the form number:moduleKey:text, as built by the store and update methods,
      // so field 1 is the module key; a name without a colon makes this index throw.
      String[] sp = view.getViewName().split(":");
      String moduleKey = sp[1];
      if (Constant3D.axialModule(moduleKey))
      {
        CAnnotation annotation = this.m_Annotations.get(cview);
        az.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
        boolean carryOn = false;
        // ROI views must match the orientation on all three axes; each axis pair goes through a
        // cross product, which is zero when the two axes are collinear, and the result is passed
        // to parallel().
        if (	(annotation.getType() == 15) || 
        		(annotation.getType() == 16))
        {
          ay.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
          ax.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
          cpx.cross(ax, x);
          cpy.cross(ay, y);
          cpz.cross(az, z);
          if (	this.parallel(cpx) && 
              this.parallel(cpy) && 
              this.parallel(cpz)		)
          {
            // Fields 3 to 6 are the values storeROI appends after the ' :' separator; a name
            // ending :101.5:12.25:40:230 yields 101.5 12.25 40 230, the form convertTo2D splits
            // for its statistics.
            value = sp[3] + " " + sp[4] + " " + sp[5] + " " + sp[6];
            carryOn = true;
          } // if
        } // if
        else
        {
          // Other kinds need only parallel Z axes and sameLevel() accepting the view center
          // against the orientation center; their value is name field 2, cut short at any further
          // colon in the text.
          cpz.cross(az, z);
          if (	this.parallel(cpz) && 
              this.sameLevel(z, vc, c) ) 
          {
            value = sp[2];
            carryOn = true;
          } // if
        } // else
        if (carryOn)
        {
          // The view's Z slice is the slice passed on, and axial graphics are never mirrored.
          int slice = view.getSliceZ();
          this.convertTo2D(moduleKey, slice, annotation, value, false);
        } // if
      } // if
    } // while
  } // updatePlanarModels


  /**
   * For each tomographic module: updates the representation models of all cross-sectional annotation  
   * graphics belonging to that module if that module fits on the current panoramic.
   */
  private void updateSectionModels()
  {
    // Only keys passing crossSecOfThisModule with "T" are reset, so the axial storages keep what
    // updatePlanarModels built.
    for (String moduleKey : this.m_AngleStorage.keySet())
    {
      if (Constant3D.crossSecOfThisModule(moduleKey, "T"))
      {
        this.m_AngleStorage.put(moduleKey, new Vector<Angle2D>());
      } // if
    } // for
    for (String moduleKey : this.m_LengthStorage.keySet())
    {
      if (Constant3D.crossSecOfThisModule(moduleKey, "T"))
      {
        this.m_LengthStorage.put(moduleKey, new Vector<Length2D>());
      } // if
    } // for
    for (String moduleKey : this.m_TextStorage.keySet())
    {
      if (Constant3D.crossSecOfThisModule(moduleKey, "T"))
      {
        this.m_TextStorage.put(moduleKey, new Vector<Text2D>());
      } // if
    } // for
    for (String moduleKey : this.m_2DROIStorage.keySet())
    {
      if (Constant3D.crossSecOfThisModule(moduleKey, "T"))
      {
        this.m_2DROIStorage.put(moduleKey, new Vector<ROI2D>());
      } // if
    } // for

    Vector3d x = this.m_Orientation.getBaseVec(CubeOrientation.DIR_X);
    Vector3d y = this.m_Orientation.getBaseVec(CubeOrientation.DIR_Y);
    Vector3d z = this.m_Orientation.getBaseVec(CubeOrientation.DIR_Z);
    Vector3d c = this.m_Orientation.getCenter();
    Vector3d ax = new Vector3d(); 
    Vector3d ay = new Vector3d(); 
    Vector3d az = new Vector3d(); 
    Vector3d ac = new Vector3d(); 
    Vector3d cpx = new Vector3d(); 
    Vector3d cpy = new Vector3d(); 
    Vector3d cpz = new Vector3d();
    Vector3d cpc = new Vector3d();
    RxVector3 end1 = new RxVector3();
    RxVector3 end2 = new RxVector3();
    double pixelSize = this.m_SliceController.getPixelSize();
    Enumeration e = this.m_Annotations.keys();
    String value = null;
    while (e.hasMoreElements())
    {
      CView3d cview = (CView3d)e.nextElement();
      // Views without attributes are skipped; cross-sectional views carry the set written by
      // createCrossSectionViewAttribs.
      if (cview.getViewAttributes().size() > 0)
      {
        View3d view = cview.getView3d();
        String[] sp = view.getViewName().split(":");
        String moduleKey = sp[1];
        if (Constant3D.crossSecOfThisModule(moduleKey, "T"))
        {
          // Determine the current section index of the panoramic
          int secSize = this.m_SliceController.getSectionCnt(moduleKey);
          ViewAttrib attrib = cview.getViewAttribute(8, moduleKey);
          // Attribute 8 holds the slice as an offset from the middle section, so adding secSize /
          // 2 recovers the index: 41 sections and offset -3 give 20 - 3 = 17; indices outside 0 to
          // secSize - 1 are skipped.
          int slice = secSize / 2 + attrib.getIntValue();
          if ((slice >= 0) && (slice < secSize))
          {
            // Calculate the (rounded) section distances in pixels and check whether the
            // annotation's section lies on a section of the current distance grid
            int currentDist = (int)Math.rint(this.m_SliceController.getDistance(moduleKey) / pixelSize + 0.5);
            attrib = cview.getViewAttribute(5, moduleKey);
            int annoSecDist = (int)Math.rint(attrib.getDoubleValue() / pixelSize + 0.5);
            // Both distances are rounded to whole pixels by Math.rint after adding 0.5, so exact
            // halves go to the even neighbour: pixel size 0.25 with distances 1.0 and 0.5 gives
            // 4.5 to 4 and 2.5 to 2; slice 6 gives 12 % 4 = 0 and is kept, slice 5 gives 10 % 4 =
            // 2 and is dropped. A current distance of 0 rounds to 0 pixels and makes this modulo
            // throw ArithmeticException.
            int remainder = (slice * annoSecDist) % currentDist;
            if (remainder == 0)
            {
              CAnnotation annotation = this.m_Annotations.get(cview);
              ax.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
              ay.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
              az.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
              ac.set(view.getCenterX(), view.getCenterY(), view.getCenterZ());
              cpx.cross(ax, x);
              cpy.cross(ay, y);
              cpz.cross(az, z);
              // Besides the three axes, the view center and the orientation center must also pass
              // the cross-product parallel test.
              cpc.cross(ac, c);
              if (	this.parallel(cpx) && 
                  this.parallel(cpy) && 
                  this.parallel(cpz) && 
                  this.parallel(cpc)		)
              {
                // Without end points for the module's current panoramic, nothing is built for this
                // view.
                double[] currEndPnts = this.m_SliceController.getEndPoints(moduleKey);
                if (currEndPnts != null)
                {
                  // Calculate the panoramic axis and its middle point
                  // of the panoramic attachd to the module
                  end1.set(currEndPnts[0], currEndPnts[1], 0.0);
                  end2.set(currEndPnts[2], currEndPnts[3], 0.0);
                  // The axis runs from the second end point to the first; end1 is then reused to
                  // hold the midpoint, end2 plus half that vector.
                  RxVector3 currentPA = end1.sub(end2);
                  end1 = end2.add(currentPA.scale(0.5));
                  // Midpoint coordinates are rounded and then integer-halved, so (101.6, 57.2)
                  // gives (51, 28); the stored line is reduced the same way, so both midpoints are
                  // compared on the same grid.
                  Point2i currMiddle = new Point2i((int)(end1.x + 0.5) / 2, (int)(end1.y + 0.5) / 2);
                  currentPA = currentPA.scale(1.0 / currentPA.len());

                  // Calculate the panoramic axis and its middle point
                  // of the module corresponding to the current
                  // section recorded in the annotation view
                  attrib = cview.getViewAttribute(	10, 
                  	moduleKey.startsWith("P") ? moduleKey : this.m_SliceController.getCrossingKey(moduleKey)	);
                  // Attribute 10 holds x1:y1:x2:y2 from the end points recorded at store time,
                  // read under the same key createCrossSectionViewAttribs uses as paKey.
                  String[] tmj = attrib.getStringValue().split(":");
                  end1.set(Double.valueOf(tmj[0]), Double.valueOf(tmj[1]), 0.0);
                  end2.set(Double.valueOf(tmj[2]), Double.valueOf(tmj[3]), 0.0);
                  RxVector3 modelPA = end1.sub(end2);
                  end1 = end2.add(modelPA.scale(0.5));
                  Point2i modelMiddle = new Point2i((int)(end1.x + 0.5) / 2, (int)(end1.y + 0.5) / 2);
                  modelPA = modelPA.scale(1.0 / modelPA.len());

                  Vector3d currPA = new Vector3d(currentPA.x, currentPA.y, currentPA.z);
                  Vector3d modPA = new Vector3d(modelPA.x, modelPA.y, modelPA.z);
                  Vector3d crossPA = new Vector3d();
                  // The stored and current axes must be collinear and their halved midpoints
                  // equal; only then is the annotation converted for this panoramic.
                  crossPA.cross(currPA, modPA);
                  if (	this.parallel(crossPA) && 
                  		currMiddle.equals(modelMiddle)		)
                  {
                    // The value is chosen as in updatePlanarModels: name field 2 for non-ROI
                    // kinds, fields 3 to 6 joined by spaces for ROIs.
                    if (	(annotation.getType() != 15) &&
                    		(annotation.getType() != 16)		)
                    {
                      value = sp[2];
                    } // if
                    else value = sp[3] + " " + sp[4] + " " + sp[5] + " " + sp[6];
                    // A width attribute 9 is looked up under "PAR" for module keys ending in R and
                    // under "PAL" otherwise; when it is absent the points are mirrored.
                    attrib = cview.getViewAttribute(	9, 
                    	moduleKey.endsWith("R") ? "PAR" : "PAL"	);
                    boolean mirrorPoints = false;
                    if (attrib == null) mirrorPoints = true;
                    // slice here is the recovered integer section index, not the rounded offset.
                    this.convertTo2D(moduleKey, slice, annotation, value, mirrorPoints);
                  } // if
                } // if
              } // if
            } // if
          } // if
        } // if
      } // if
    } // while
  } // updateSectionModels


  /**
   * Saves the current length as an annotation of the image and creates
   * the corresponding 3D view data
   */
  @Override
  public void storeLength()
  {
    // Without a current length nothing is stored.
    if (this.m_CurrentLength == null) return;
    String moduleKey = this.m_CurrentLength.getModuleKey();
    // A length with fewer than two control points is removed from its module's storage instead of
    // being written to the image.
    if (this.m_CurrentLength.getCtrlPnts().size() < 2)
    {
      Vector<Length2D> lengths = this.m_LengthStorage.get(moduleKey);
      lengths.remove(this.m_CurrentLength);
    } // if: Not enough control points
    else if (!this.m_CurrentLength.stored())
    {
      // When finish() returns true, the method returns before any annotation or view is written.
      if (this.m_CurrentLength.finish()) return;

      // Control points and label positions are converted with the length's own module key and
      // slice, not the current ones.
      Point3d[] pnts = this.convertTo3D(	this.m_CurrentLength.getCtrlPnts(), this.m_CurrentLength.getModuleKey(), 
      									this.m_CurrentLength.getSlice()						);
      Point3d[] labelPos = this.convertTo3D(	this.m_CurrentLength.getLabelPositions(), this.m_CurrentLength.getModuleKey(), 
      										this.m_CurrentLength.getSlice()						);
      // Annotation type 20 is the one convertTo2D turns back into a Length2D.
      CAnnotation canno = new CAnnotation(this.m_ImageController.getCImage().getImageID(), 20);
      canno.setColor(this.m_CurrentLength.getColor());
      this.addPoints(canno, pnts);
      this.addLabels(canno, labelPos);
      this.m_ImageController.getCImage().addAnnotation(canno);
      // The number is read from canno after addAnnotation and copied to the graphic, so
      // updateLength can find the matching view later.
      this.m_CurrentLength.setAnnotationNumber(canno.getAnnotationNumber());

      // Create 3D view for annotation view data
      this.m_SliceController.getSliceView(moduleKey);
      LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
      String name = null;
      if (Constant3D.axialModule(moduleKey))
      {
        // Field 2 of this name, the label plus value and unit, is what the rebuild methods read
        // back as the value.
        name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + this.m_CurrentLength.getValue() + " mm";
        // The "TA" thickness is formatted with m_DecimalFormat and parsed back, so it is stored at
        // the formatter's precision.
        attributes.add(this.createViewAttrib(	0, 4, moduleKey, 
        										Double.valueOf(this.m_DecimalFormat.format(this.m_SliceController.getThickness("TA"))).doubleValue()	));
      } // if: Axial length
      else
      {
        name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + this.m_CurrentLength.getValue() + " mm";
        // Cross-sectional lengths get the full attribute set, with the slice rounded to the
        // nearest section index.
        attributes = this.createCrossSectionViewAttribs(0, moduleKey, (int)(this.m_CurrentLength.getSlice() + 0.5));
      } // else: Cross-sectional length
      CView3d view = this.m_Orientation.getView(null);
      // The zero X and Y slices are overwritten below; the final view holds the crossing section
      // in X, the module's current slice in Y, both rounded, and the "TA" slice in Z, truncated.
      view.setSliceX(0);
      view.setSliceY(0);
      view.setSliceZ((int)this.m_SliceController.getCurrentSlice("TA"));
      view.setViewName(name);
      view.setViewType(4);
      view.setViewAttributes(attributes);
      view.setSliceX((int)(this.m_SliceController.getCurrentCrossingSection(moduleKey) + 0.5));
      view.setSliceY((int)(this.m_SliceController.getCurrentSlice(moduleKey) + 0.5));
      // The view is added for cube 0 with view type 4, and listeners then receive event type 2 for
      // this module.
      this.m_ImageController.addVoxelCubeView(0, view, 4);
      this.fireAnnotationChangeEvent(2, moduleKey);
    } // if: Not yet stored
  } // storeLength


  /**
   * Replaces the current annotation with the modified one agains, while staying
   * at the same view slice. This is needed whenever the shape or the control point positions
   * of the length have changed.
   * 
   * @param len	The modified length
   */
  @Override
  public void updateLength(Length2D len)
  {
    // Searches the table for the view whose annotation carries the same number, to reuse its name
    // and view ID.
    int annoNum = len.getAnnotationNumber();
    CAnnotation oldanno = null;
    String oldName = null;
    int viewId = 0;
    Enumeration e = this.m_Annotations.keys();
    while (e.hasMoreElements())
    {
      CView3d cview = (CView3d)e.nextElement();
      oldanno = this.m_Annotations.get(cview);
      if (oldanno.getAnnotationNumber() == annoNum)
      {
        oldName = cview.getViewName();
        viewId = cview.getViewID();
        break;
      } // if
    } // while
    // With an empty table oldanno stays null and the method changes nothing.
    if (oldanno == null) return;

    String moduleKey = len.getModuleKey();
    Point3d[] pnts = this.convertTo3D(len.getCtrlPnts(), len.getModuleKey(), len.getSlice());
    Point3d[] labelPos = this.convertTo3D(len.getLabelPositions(), len.getModuleKey(), len.getSlice());
    CAnnotation canno = new CAnnotation(this.m_ImageController.getCImage().getImageID(), 20);
    canno.setColor(len.getColor());
    // The replacement keeps the old annotation's view ID and number before it is passed to
    // updateAnnotation.
    canno.getAnnotation().setViewID(oldanno.getAnnotation().getViewID());
    canno.setAnnotationNumber(annoNum);
    this.addPoints(canno, pnts);
    this.addLabels(canno, labelPos);
    this.m_ImageController.getCImage().updateAnnotation(canno, annoNum);

    // Create 3D view for annotation view data
    LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
    String name = null;
    if (Constant3D.axialModule(moduleKey))
    {
      name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + len.getValue() + "mm";
      // Attributes carry the found view ID rather than the 0 used by storeLength.
      attributes.add(this.createViewAttrib(	viewId, 4, moduleKey, 
      										Double.valueOf(this.m_DecimalFormat.format(this.m_SliceController.getThickness("TA"))).doubleValue()	));
    } // if
    else
    {
      name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + len.getValue() + "mm";
      attributes = this.createCrossSectionViewAttribs(viewId, moduleKey, (int)(len.getSlice() + 0.5));
    } // if
    // The name found above, the new name and the rebuilt attributes are handed to updateView.
    this.updateView(oldName, name, attributes);
  } // updateLength


  /**
   * Replaces the current annotation with the modified one agains, while staying
   * at the same view slice. This is needed whenever the shape or the control point positions
   * of the angle have changed.
   * 
   * @param ang	The modified angle
   */
  @Override
  public void updateAngle(Angle2D ang)
  {
    // The same number search as in updateLength locates the view to replace.
    int annoNum = ang.getAnnotationNumber();
    CAnnotation oldanno = null;
    String oldName = null;
    int viewId = 0;
    Enumeration e = this.m_Annotations.keys();
    while (e.hasMoreElements())
    {
      CView3d cview = (CView3d)e.nextElement();
      oldanno = this.m_Annotations.get(cview);
      if (oldanno.getAnnotationNumber() == annoNum)
      {
        oldName = cview.getViewName();
        viewId = cview.getViewID();
        break;
      } // if
    } // while
    if (oldanno == null) return;

    String moduleKey = ang.getModuleKey();
    Point3d[] pnts = this.convertTo3D(ang.getCtrlPnts(), ang.getModuleKey(), ang.getSlice());
    Point3d[] labelPos = this.convertTo3D(ang.getLabelPositions(), ang.getModuleKey(), ang.getSlice());
    // Annotation type 21 is the one convertTo2D turns back into an Angle2D.
    CAnnotation canno = new CAnnotation(this.m_ImageController.getCImage().getImageID(), 21);
    canno.setColor(ang.getColor());
    canno.getAnnotation().setViewID(oldanno.getAnnotation().getViewID());
    canno.setAnnotationNumber(annoNum);
    this.addPoints(canno, pnts);
    this.addLabels(canno, labelPos);
    this.m_ImageController.getCImage().updateAnnotation(canno, annoNum);

    // Create 3D view for annotation view data
    LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
    String name = null;
    if (Constant3D.axialModule(moduleKey))
    {
      // The name carries ResImg3D.L_ANGLE and the value followed by a degree sign.
      name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + ang.getValue() + "°";
      attributes.add(this.createViewAttrib(	viewId, 4, moduleKey,
      										Double.valueOf(this.m_DecimalFormat.format(this.m_SliceController.getThickness("TA"))).doubleValue()	));
    } // if
    else
    {
      name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + ang.getValue() + "°";
      // Cross-sectional angles reuse the found view ID with the rounded slice.
      attributes = this.createCrossSectionViewAttribs(viewId, moduleKey, (int)(ang.getSlice() + 0.5));
    } // else
    this.updateView(oldName, name, attributes);
  } // updateAngle


  /**
   * Saves the current angle as an annotation of the image and creates
   * the corresponding 3D view data
   */
  @Override
  public void storeAngle()
  {
    // Unlike storeLength, no minimum number of control points is checked before storing.
    if (this.m_CurrentAngle == null) return;
    if (!this.m_CurrentAngle.stored())
    {
      // When finish() returns true, nothing is written.
      if (this.m_CurrentAngle.finish()) return;

      Point3d[] pnts = this.convertTo3D(this.m_CurrentAngle.getCtrlPnts(), this.m_CurrentAngle.getModuleKey(), this.m_CurrentAngle.getSlice());
      Point3d[] labelPos = this.convertTo3D(this.m_CurrentAngle.getLabelPositions(), this.m_CurrentAngle.getModuleKey(), this.m_CurrentAngle.getSlice());
      CAnnotation canno = new CAnnotation(this.m_ImageController.getCImage().getImageID(), 21);
      canno.setColor(this.m_CurrentAngle.getColor());
      this.addPoints(canno, pnts);
      this.addLabels(canno, labelPos);
      this.m_ImageController.getCImage().addAnnotation(canno);
      int annoNum = canno.getAnnotationNumber();
      // The number is copied to the graphic so updateAngle can find its view later.
      this.m_CurrentAngle.setAnnotationNumber(annoNum);

      // Create 3D view for annotation view data
      String moduleKey = this.m_CurrentAngle.getModuleKey();
      LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
      String name = null;
      if (Constant3D.axialModule(moduleKey))
      {
        name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + this.m_CurrentAngle.getValue() + "°";
        attributes.add(this.createViewAttrib(	0, 4, moduleKey, 
        										Double.valueOf(this.m_DecimalFormat.format(this.m_SliceController.getThickness("TA"))).doubleValue()	));
      } // if
      else
      {
        name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + this.m_CurrentAngle.getValue() + "°";
        attributes = this.createCrossSectionViewAttribs(0, moduleKey, (int)(this.m_CurrentAngle.getSlice() + 0.5));
      } // else
      // View slices are set as in storeLength: crossing section in X, module slice in Y, "TA"
      // slice in Z.
      CView3d view = this.m_Orientation.getView(null);
      view.setSliceX(0);
      view.setSliceY(0);
      view.setSliceZ((int)this.m_SliceController.getCurrentSlice("TA"));
      view.setViewName(name);
      view.setViewType(4);
      view.setViewAttributes(attributes);
      view.setSliceX((int)(this.m_SliceController.getCurrentCrossingSection(moduleKey) + 0.5));
      view.setSliceY((int)(this.m_SliceController.getCurrentSlice(moduleKey) + 0.5));
      this.m_ImageController.addVoxelCubeView(0, view, 4);
      this.fireAnnotationChangeEvent(2, moduleKey);
    } // if
  } // storeAngle


  /**
   * Saves the current text as an annotation of the image and creates
   * the corresponding 3D view data
   */
  @Override
  public void storeText()
  {
    // Text is stored without a finish() call or a control-point count check.
    if (this.m_CurrentText == null) return;
    if (!this.m_CurrentText.stored())
    {
      Point3d[] pnts = this.convertTo3D(this.m_CurrentText.getCtrlPnts(), this.m_CurrentText.getModuleKey(), this.m_CurrentText.getSlice());
      Point3d[] labelPos = this.convertTo3D(this.m_CurrentText.getLabelPositions(), this.m_CurrentText.getModuleKey(), this.m_CurrentText.getSlice());
      // Text2D type 5 is stored as annotation type 11 and any other type as 2, the reverse of
      // convertTo2D's mapping.
      CAnnotation canno = new CAnnotation(this.m_ImageController.getCImage().getImageID(), (this.m_CurrentText.getType() == 5) ? 11 : 2);
      canno.setColor(this.m_CurrentText.getColor());
      // Only the first converted point is kept, scaled by 1000 and rounded, so x 12.3456 becomes
      // 12346; an empty control-point list makes this index throw.
      Point3d pnt = pnts[0];
      canno.setPoint1((int)(pnt.x * 1000.0 + 0.5), (int)(pnt.y * 1000.0 + 0.5), (int)(pnt.z * 1000.0 + 0.5));
      // Labels are added, but no vertex list; convertTo2D reads text anchors from point 1.
      this.addLabels(canno, labelPos);
      this.m_ImageController.getCImage().addAnnotation(canno);
      this.m_CurrentText.setAnnotationNumber(canno.getAnnotationNumber());

      // Create 3D view for annotation view data
      String moduleKey = this.m_CurrentText.getModuleKey();
      LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
      String name = null;
      if (Constant3D.axialModule(moduleKey))
      {
        // The raw text becomes name field 2, so any colon in it splits the value when the name is
        // parsed back.
        name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + this.m_CurrentText.getValue();
        attributes.add(this.createViewAttrib(	0, 4, moduleKey, 
        										Double.valueOf(this.m_DecimalFormat.format(this.m_SliceController.getThickness("TA"))).doubleValue()	));
      } // if
      else
      {
        name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + this.m_CurrentText.getValue();
        attributes = this.createCrossSectionViewAttribs(0, moduleKey, (int)(this.m_CurrentText.getSlice() + 0.5));
      } // else
      CView3d view = this.m_Orientation.getView(null);
      view.setSliceX(0);
      view.setSliceY(0);
      view.setSliceZ((int)this.m_SliceController.getCurrentSlice("TA"));
      view.setViewName(name);
      view.setViewType(4);
      view.setViewAttributes(attributes);
      view.setSliceX((int)(this.m_SliceController.getCurrentCrossingSection(moduleKey) + 0.5));
      view.setSliceY((int)(this.m_SliceController.getCurrentSlice(moduleKey) + 0.5));
      this.m_ImageController.addVoxelCubeView(0, view, 4);
      // Text uses event type 2, like lengths and angles.
      this.fireAnnotationChangeEvent(2, moduleKey);
    } // if
  } // storeText


  /**
   * Replaces the current annotation with the modified one agains, while staying
   * at the same view slice. This is needed whenever the shape or the control point positions
   * of the text have changed.
   * 
   * @param text	The modified text
   */
  @Override
  public void updateText(Text2D text)
  {
    int annoNum = text.getAnnotationNumber();
    CAnnotation oldanno = null;
    String oldName = null;
    int viewId = 0;
    Enumeration e = this.m_Annotations.keys();
    while (e.hasMoreElements())
    {
      CView3d cview = (CView3d)e.nextElement();
      oldanno = this.m_Annotations.get(cview);
      if (oldanno.getAnnotationNumber() == annoNum)
      {
        oldName = cview.getViewName();
        viewId = cview.getViewID();
        break;
      } // if
    } // while
    if (oldanno == null) return;

    String moduleKey = text.getModuleKey();
    // Only the module key and the graphic's own slice shape the conversion below.
    this.m_SliceController.getSliceView(moduleKey);
    Point3d[] pnts = this.convertTo3D(text.getCtrlPnts(), text.getModuleKey(), text.getSlice());
    Point3d[] labelPos = this.convertTo3D(text.getLabelPositions(), text.getModuleKey(), text.getSlice());
    // Same type mapping as storeText: Text2D type 5 to 11, otherwise 2.
    CAnnotation canno = new CAnnotation(this.m_ImageController.getCImage().getImageID(), (text.getType() == 5) ? 11 : 2);
    canno.setColor(text.getColor());
    canno.getAnnotation().setViewID(oldanno.getAnnotation().getViewID());
    canno.setAnnotationNumber(annoNum);
    // As in storeText, only the first point is written, scaled by 1000 and rounded.
    Point3d pnt = pnts[0];
    canno.setPoint1((int)(pnt.x * 1000.0 + 0.5), (int)(pnt.y * 1000.0 + 0.5), (int)(pnt.z * 1000.0 + 0.5));
    this.addLabels(canno, labelPos);
    this.m_ImageController.getCImage().updateAnnotation(canno, annoNum);

    // Create 3D view for annotation view data
    LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
    String name = null;
    if (Constant3D.axialModule(moduleKey))
    {
      name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + text.getValue();
      attributes.add(this.createViewAttrib(	viewId, 4, moduleKey, 
      										Double.valueOf(this.m_DecimalFormat.format(this.m_SliceController.getThickness("TA"))).doubleValue()	));
    } // if
    else
    {
      name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + text.getValue();
      attributes = this.createCrossSectionViewAttribs(viewId, moduleKey, (int)(text.getSlice() + 0.5));
    } // if
    this.updateView(oldName, name, attributes);
  } // updateText


  /**
   * Saves the current ROI as an annotation of the image and creates
   * the corresponding 3D view data
   */
  @Override
  public void storeROI()
  {
    if (this.m_Current2DROI == null) return;
    if (!this.m_Current2DROI.stored())
    {
      String moduleKey = this.m_Current2DROI.getModuleKey();
      Point3d[] pnts = this.convertTo3D(this.m_Current2DROI.getCtrlPnts(), moduleKey, this.m_Current2DROI.getSlice());
      Point3d[] labelPos = this.convertTo3D(this.m_Current2DROI.getLabelPositions(), moduleKey, this.m_Current2DROI.getSlice());
      // ROI2D type 7 is stored as annotation type 16 and any other type as 15, the reverse of
      // convertTo2D's mapping.
      CAnnotation canno = new CAnnotation(	this.m_ImageController.getCImage().getImageID(), 
      										(this.m_Current2DROI.getType() == 7) ? 16 : 15	);
      canno.setColor(this.m_Current2DROI.getColor());
      this.addPoints(canno, pnts);
      this.addLabels(canno, labelPos);
      this.m_ImageController.getCImage().addAnnotation(canno);
      this.m_Current2DROI.setAnnotationNumber(canno.getAnnotationNumber());

      // Create 3D view for annotation view data
      LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
      // After ' :' come mean, std, min and max, read back as name fields 3 to 6; convertTo2D
      // parses min and max with Integer.valueOf, so they must print as integers.
      String name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_ROI + " " + this.m_Current2DROI.getValue() + " mm²" + 
      				" :" + this.m_Current2DROI.getMean() + ":" + this.m_Current2DROI.getStd() + ":" + this.m_Current2DROI.getMin() + ":" + this.m_Current2DROI.getMax();

      if (Constant3D.axialModule(moduleKey))
      {
        attributes.add(this.createViewAttrib(	0, 4, moduleKey, 
        										Double.valueOf(this.m_DecimalFormat.format(this.m_SliceController.getThickness("TA"))).doubleValue()	));
      } // if
      else attributes = this.createCrossSectionViewAttribs(0, moduleKey, (int)(this.m_Current2DROI.getSlice() + 0.5));
      CView3d view = this.m_Orientation.getView(null);
      view.setSliceX(0);
      view.setSliceY(0);
      view.setSliceZ((int)this.m_SliceController.getCurrentSlice("TA"));
      view.setViewName(name);
      view.setViewType(4);
      view.setViewAttributes(attributes);
      view.setSliceX((int)(this.m_SliceController.getCurrentCrossingSection(moduleKey) + 0.5));
      view.setSliceY((int)(this.m_SliceController.getCurrentSlice(moduleKey) + 0.5));
      this.m_ImageController.addVoxelCubeView(0, view, 4);
      // ROIs notify with event type 4 rather than the type 2 used by the other kinds.
      this.fireAnnotationChangeEvent(4, moduleKey);
    } // if
  } // storeROI


  /**
   * Replaces the current annotation with the modified one agains, while staying
   * at the same view slice. This is needed whenever the shape or the control point positions
   * of the ROI have changed.
   * 
   * @param roi	The modified ROI
   */
  @Override
  public void updateROI(ROI2D roi)
  {
    // The same number search as in updateLength locates the view to replace.
    int annoNum = roi.getAnnotationNumber();
    CAnnotation oldanno = null;
    String oldName = null;
    int viewId = 0;
    Enumeration e = this.m_Annotations.keys();
    while (e.hasMoreElements())
    {
      CView3d cview = (CView3d)e.nextElement();
      oldanno = this.m_Annotations.get(cview);
      if (oldanno.getAnnotationNumber() == annoNum)
      {
        oldName = cview.getViewName();
        viewId = cview.getViewID();
        break;
      } // if
    } // while
    if (oldanno == null) return;

    String moduleKey = roi.getModuleKey();
    Point3d[] pnts = this.convertTo3D(roi.getCtrlPnts(), roi.getModuleKey(), roi.getSlice());
    Point3d[] labelPos = this.convertTo3D(roi.getLabelPositions(), roi.getModuleKey(), roi.getSlice());
    // Same type mapping as storeROI: ROI2D type 7 to 16, otherwise 15.
    CAnnotation canno = new CAnnotation(this.m_ImageController.getCImage().getImageID(), (roi.getType() == 7) ? 16 : 15);
    canno.setColor(roi.getColor());
    canno.getAnnotation().setViewID(oldanno.getAnnotation().getViewID());
    canno.setAnnotationNumber(annoNum);
    this.addPoints(canno, pnts);
    this.addLabels(canno, labelPos);
    this.m_ImageController.getCImage().updateAnnotation(canno, annoNum);

    // Create 3D view for annotation view data
    LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
    // The name is rebuilt with the current statistics, so a later rebuild shows the edited values.
    String name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_ROI + " " + roi.getValue() + " mm²" + 
    			  " :" + roi.getMean() + ":" + roi.getStd() + ":" + roi.getMin() + ":" + roi.getMax();
    if (Constant3D.axialModule(moduleKey))
    {
      attributes.add(this.createViewAttrib(	viewId, 4, moduleKey, 
      										Double.valueOf(this.m_DecimalFormat.format(this.m_SliceController.getThickness("TA"))).doubleValue()	));
    } // if
    else attributes = this.createCrossSectionViewAttribs(viewId, moduleKey, (int)(roi.getSlice() + 0.5));
    this.updateView(oldName, name, attributes);
  } // updateROI


  /**
   * Reacts to the given event:<br>
   * <ul>
   * 		<li>Switch the generation state and apply pending updates</li>
   * 		<li>Conclude current annotation</li>
   * </ul>
   * <p>
   * @param	event	The action mode change event
   */
  @Override
  public void actionModeChangePerformed(ActionModeChangeEvent event)
  {
    int id = event.getID();
    boolean on = event.on();
    if (id == 31)
    {
      // ID 31 sets generation from event.on(); switching on with work pending rebuilds both model
      // sets and sends a view change to every module.
      this.m_GenerationState = on;
      if ((this.m_GenerationState) && (this.m_GenerationNeeded))
      {
        this.updatePlanarModels();
        this.updateSectionModels();
        this.viewPointChanged();
        // The flag is cleared last; viewPointChanged above fires directly because generation is
        // already on, so it does not set the flag again.
        this.m_GenerationNeeded = false;
      } // if: Pending updates
    } // if: Generation state changed, apply pending updates
    else if (id == 58)
    {
      // ID 58 changes the state but neither applies nor clears pending work; that waits for an ID
      // 31 event that switches generation on.
      this.m_GenerationState = on;

    } // if: Generation state changed
    else if (	(id == 50) || 
                (id == 49) || 
                (id == 27) ||
                (id == 32)	)
    {
      // IDs 50, 49, 27 and 32 call conclude() whatever event.on() holds.
      this.conclude();
    } // if: An action mode that requires to conclude ongoing graphic entries

  } // actionModeChangePerformed


  /**
   * Reacts to the given event by updating the annotation graphics,
   * or by remembering the update for later if the generation state is off.
   * <p>
   * @param	event	The slice change event
   */
  @Override
  public void sliceChangePerformed(SliceChangeEvent event)
  {
    int id = event.getID();
    boolean changeOn = event.getChangeState();
    if (	(id == 33) ||
        (id == 11)					)
    {
      // IDs 33 and 11 react only to the stop event, where the change state is false; start events
      // are ignored.
      if (!changeOn)
      {
        if (this.m_GenerationState)
        {
          this.updateSectionModels();
          this.viewPointChanged();
        } // if
        else this.m_GenerationNeeded = true;
      } // if: Stop event received
    } // if
    else if (id == 17)
    {
      // ID 17 rebuilds the planar models once for each axial module key and notifies that module;
      // with generation off nothing is rebuilt and no pending flag is set.
      for (int i=0; i<this.m_ModuleKeys.size(); i++)
      {
        String moduleKey = this.m_ModuleKeys.get(i);
        if (Constant3D.axialModule(moduleKey))
        {
          if (this.m_GenerationState)
          {
            this.updatePlanarModels();
            this.viewPointChanged(moduleKey);
          } // if
        } // if: Axial module
      } // for
    } // if
    else if (	(id == 19) ||
        (id == 27)					)
    {
      // IDs 19 and 27 rebuild both sets and send event type 8 to every module directly, the same
      // events viewPointChanged() sends while generation is on.
      if (this.m_GenerationState)
      {
        this.updatePlanarModels();
        this.updateSectionModels();
        for (int i=0; i<this.m_ModuleKeys.size(); i++)
        {
          this.fireAnnotationChangeEvent(8, this.m_ModuleKeys.get(i));
        } // for
      } // if
      else this.m_GenerationNeeded = true;
    } // if
    else if (id == 31)
    {
      if (this.m_GenerationState)
      {
        // ID 31 rebuilds only the section models, or defers when generation is off.
        this.updateSectionModels();
        this.viewPointChanged();
      } // if
      else this.m_GenerationNeeded = true;
    } // if
    else if (id == 2)
    {
      String moduleKey = event.getKey();
      // ID 2 reacts only to key "TA" and rebuilds only planar models; event.getKey() must not be
      // null here.
      if (moduleKey.equals("TA"))
      {
        if (this.m_GenerationState)
        {
          this.updatePlanarModels();
          this.viewPointChanged();
        } // if
        else this.m_GenerationNeeded = true;
      } // if
    } // if
    else if (	(id == 20) && 
        (event.getCubeId() == 0)					)
    {
      // ID 20 for cube 0 replaces the annotation table with an empty one; the storage vectors keep
      // their graphics until the next rebuild.
      this.m_Annotations = new Hashtable<CView3d, CAnnotation>();
    } // if: Reset the annotations
  } // sliceChangePerformed


  /**
   * Fires an event with the given type.
   * <p>
   * @param	type		The event's type
   * @param	moduleKey	Key of the affected module
   */
  @Override
  protected void fireAnnotationChangeEvent(int type, String moduleKey)
  {
    AnnotationChangeEvent changeEvent;
    changeEvent = new AnnotationChangeEvent(this, type, moduleKey);
    // The listener array alternates class and instance, so stepping back by two from length - 2
    // visits each pair, the last registered first, and only AnnotationChangeListener entries are
    // called.
    Object[] listeners = this.m_EventListeners.getListenerList();
    for (int i = listeners.length-2; i>=0; i-=2)
    {
      if (listeners[i] == AnnotationChangeListener.class)
      {
        ((AnnotationChangeListener)listeners[i+1]).annotationChangePerformed(changeEvent);
      } // if
    } // for
  } // fireAnnotationChangeEvent


  /**
   * Creates the attributes for a view representing the annotation of the given slice
   * 
   * @param viewId		Id of the view
   * @param moduleKey	Key of the module
   * @param slice		The annotation's slice
   * @return	The view attributes
   */
  protected LinkedList<ViewAttrib> createCrossSectionViewAttribs(int viewId, String moduleKey, int slice)
  {
    // The slice view supplies the grid panel and row counts recorded below.
    SliceView grid = this.m_SliceController.getSliceView(moduleKey);
    LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
    double[] paEndPnts = this.m_SliceController.getEndPoints(moduleKey);
    // The four end point values, joined by colons, form the x1:y1:x2:y2 line that
    // updateSectionModels splits to compare panoramic axes.
    String tmjLine = this.m_DecimalFormat.format(paEndPnts[0]) + ":" + this.m_DecimalFormat.format(paEndPnts[1]) + 
    ":" + this.m_DecimalFormat.format(paEndPnts[2]) + ":" + this.m_DecimalFormat.format(paEndPnts[3]);

    // A key starting with P is its own panoramic key and its crossing key is the section key; for
    // any other key the roles swap.
    String paKey = moduleKey.startsWith("P") ? moduleKey : this.m_SliceController.getCrossingKey(moduleKey);
    String secKey = moduleKey.startsWith("P") ? this.m_SliceController.getCrossingKey(moduleKey) : moduleKey;

    attributes.add(this.createViewAttrib(viewId, 10, paKey, tmjLine));
    // Two width attributes with ID 9 are written, one per key; updateSectionModels looks one up
    // under PAR or PAL to decide mirroring.
    attributes.add(this.createViewAttrib(	viewId, 9, secKey, 
                    						Double.valueOf(this.m_DecimalFormat.format(this.m_SliceController.getSectionWidth(secKey))).doubleValue()	));
    attributes.add(this.createViewAttrib(	viewId, 9, paKey, 
                    						Double.valueOf(this.m_DecimalFormat.format(this.m_SliceController.getSectionWidth(paKey))).doubleValue()	));
    // Attribute 5 is the section distance, compared on the pixel grid in updateSectionModels.
    attributes.add(this.createViewAttrib(	viewId, 5, moduleKey, 
                    						Double.valueOf(this.m_DecimalFormat.format(this.m_SliceController.getDistance(moduleKey))).doubleValue()	));
    attributes.add(this.createViewAttrib(	viewId, 4, moduleKey, 
                    						Double.valueOf(this.m_DecimalFormat.format(this.m_SliceController.getThickness(moduleKey))).doubleValue()	));
    // Attributes 2 and 3 record the slice model's data range minimum and maximum.
    attributes.add(this.createViewAttrib(viewId, 2, moduleKey, this.m_SliceController.getDataRangeMin()));
    attributes.add(this.createViewAttrib(viewId, 3, moduleKey, this.m_SliceController.getDataRangeMax()));
    // The slice is stored as an offset from the middle section: with 41 sections, slice 17 gives
    // 17 - 20 = -3, which updateSectionModels turns back into 17.
    attributes.add(this.createViewAttrib(viewId, 8, moduleKey, slice - this.m_SliceController.getSectionCnt(moduleKey) / 2));
    attributes.add(this.createViewAttrib(viewId, 6, moduleKey, grid.getGridPanelCnt()));
    attributes.add(this.createViewAttrib(viewId, 7, moduleKey, grid.getGridRowCnt()));
    // The lock mode is stored as 1 when set and 0 otherwise.
    attributes.add(this.createViewAttrib(viewId, 26, moduleKey, this.m_SliceController.getLockMode() ? 1 : 0));
    return attributes;
  } // createCrossSectionViewAttribs

} // AnnotationModelTMJ
