/*
 * Keeps the lengths, angles, texts, 2D ROIs, 3D ROIs and grown regions drawn on one image's slice
 * views in step with the image's stored annotations and named 3D views. Drawing runs as a create,
 * edit, store cycle: a createNew method first ends any unfinished object through conclude and puts
 * the new 2D object into per-module storage. A store method then converts its slice-plane points
 * to 3D, keeps them as integers scaled by 1000, adds a CAnnotation to the image, and adds a view
 * whose colon-separated name carries the measured values. Loading runs the other way:
 * setAnnotations takes a view-to-annotation map, updatePlanarModels rebuilds 2D objects for views
 * whose planes match the current orientation, and update3DROIs rebuilds 3D boxes and regrows or
 * reuses region models. Grown regions sit in two maps, all regions and visible regions. Every
 * change is announced to registered listeners as an AnnotationChangeEvent with a numeric type and
 * a module key.
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.event.EventListenerList;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;

import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.res.ResImg3D;
import torrotor.tools.CoordinateSystemHelpers;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;

import ralradex.tools.RxLogWriter;

import sellemex.spline.SplineFactory;
import sellemex.types.CAnnotation;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.Model2D;
import sellemex.types_3d.RotationMatrix;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

/**
 * Listens to slice changes so the 2D objects and 3D boxes are rebuilt whenever the slice model
 * reports a change.
 */
public class AnnotationModel implements SliceChangeListener
{
   /**
    * Source of slice views, slice thickness, slice distance and current slice positions, all read
    * when view attributes and organized views are built.
    */
   protected SliceModel m_SliceController;

   /**
    * Holds AnnotationChangeListener entries as class and listener pairs, the layout that
    * fireAnnotationChangeEvent walks two slots at a time.
    */
   protected EventListenerList m_EventListeners = new EventListenerList();
   protected ImageController m_ImageController;
   /**
    * First explorer orientation of the image controller; it supplies plane sizes, rotation
    * matrices, base vectors and the organized views new annotations are saved under.
    */
   protected CubeOrientation m_Orientation;

   /**
    * Color handed to every created or loaded object through setEditColor.
    */
   protected Color m_EditColor = Color.GREEN;
   protected Color m_HorzLenColor = Color.RED;
   protected Color m_VertLenColor = Color.RED;
   protected Color m_LenColor = Color.RED;
   protected Color m_AngleColor = Color.RED;
   protected Color m_TextColor = Color.RED;
   protected Color m_ArrowColor = Color.RED;
   protected Color m_EllipseColor = Color.RED;
   protected Color m_SquareColor = Color.RED;
   protected Color m_CubeColor = Color.RED;
   protected Color m_EllipsoidColor = Color.RED;
   /**
    * One stroke shared by every Length2D, Angle2D, Text2D, ROI2D, FreeROI2D and ROI3D this class
    * creates; it is built in the constructor.
    */
   protected Stroke m_Stroke;

   /**
    * Objects still being drawn; createNew methods set them, conclude and the store methods finish
    * or drop them, and setAnnotations clears them.
    */
   protected Length2D m_CurrentLength;
   protected Angle2D m_CurrentAngle;
   protected Text2D m_CurrentText;
   protected ROI2D m_Current2DROI;
   /**
    * Set by createNew3DROI and read by store3DROI and growRegion callers; it is not in m_3DROIs
    * until the saved annotation is reloaded by update3DROIs.
    */
   protected ROI3D m_ROI3DinTheMaking;
   protected FreeROI2D m_CurrentFreeROI;

   /**
    * Saved annotations keyed by the view that carries them; the view name holds the annotation
    * number, the module key and the values, and lookups by annotation number scan this map.
    */
   protected Hashtable<CView3d, CAnnotation> m_Annotations =
      new Hashtable<CView3d, CAnnotation>();
   /**
    * Per-module lists of 2D objects; a module key gets empty lists only when a listener with that
    * key is registered, so lookups for any other key return null.
    */
   protected HashMap<String, Vector<Length2D> > m_LengthStorage =
      new HashMap<String, Vector<Length2D> >();
   protected HashMap<String, Vector<Angle2D> > m_AngleStorage =
      new HashMap<String, Vector<Angle2D> >();
   protected HashMap<String, Vector<Text2D> > m_TextStorage =
      new HashMap<String, Vector<Text2D> >();
   protected HashMap<String, Vector<ROI2D> > m_2DROIStorage =
      new HashMap<String, Vector<ROI2D> >();
   /**
    * Rebuilt from scratch by update3DROIs on each load, so references held by callers go stale
    * after setAnnotations.
    */
   protected Vector<ROI3D> m_3DROIs = new Vector<ROI3D>();
   
   // all grown regions for each orthogonal slices
   private HashMap<Integer, RegionModel> m_AllRegions =
      new HashMap<Integer, RegionModel>();
   // the visible segmented with a different color
   private HashMap<Integer, RegionModel> m_VisibleRegions = 
      new HashMap<Integer, RegionModel>();
   
   // Annotations used for doing Free Region grow
   protected HashMap<Integer, FreeROI2D> m_FreeRegionPlanes = 
      new HashMap<Integer, FreeROI2D>();
   /**
    * Module of the first plane drawn for a free-region grow; later planes from other modules are
    * refused until the planes are grown or aborted.
    */
   protected String m_CurrentFreeRegionModule;

   /**
    * Module keys in registration order; viewPointChanged and setAnnotations send one event per
    * key.
    */
   protected Vector<String> m_ModuleKeys = new Vector<String>();
   /**
    * Module of the object being drawn, or null when nothing is open; conclude uses it to find the
    * storage to clean up.
    */
   protected String m_CurrentKey;
   /**
    * Always formats with '.' as separator, so the text it produces can be read back by
    * Double.valueOf whatever the default locale is.
    */
   protected DecimalFormat m_DecimalFormat;
   /**
    * Formats volumes with three decimals for view names, for example 12.3456 becomes "12.346".
    */
   protected DecimalFormat m_TreeDigitFormat = new  DecimalFormat("0.000");
   protected Color m_DefaultRegionColor = Color.CYAN;
   
   /**
    * Annotation number of the last region grown or chosen; update3DROIs activates the reloaded
    * region with this number.
    */
   protected int m_CurrentRegionId = -1;
   /**
    * The object that activateAnnotation found last; conclude and setAnnotations reset it to null.
    */
   protected Model2D m_ActivatedAnnotation = null;
   protected String m_UIKey;
   /**
    * Passed to each new Length2D; the constructor reads it from local setting 515 and
    * setManualLabelPlacementMode can change it later.
    */
   protected boolean m_ManualLabelPlacementMode = false;

   /**
    * Needs an image controller that returns at least one explorer orientation, because the first
    * entry is taken without a length check.
    */
   public AnnotationModel(ImageController imageController, SliceModel sliceController, String uiKey)
   {
      this.m_ImageController = imageController;
      CrossCubeOrientation[] orients = m_ImageController.getExplorerOrientations();
      m_Orientation = orients[0];
      this.m_SliceController = sliceController;
      this.m_UIKey = uiKey;
      // Stroke one pixel wide with round caps and bevel joins, used for all drawn objects.
      m_Stroke = new BasicStroke(1.0f, BasicStroke.CAP_ROUND,
         BasicStroke.JOIN_BEVEL);

      // The decimal separator is fixed to '.' because formatted thickness and distance values are
      // parsed again with Double.valueOf in the view-attribute builders; a comma separator would
      // make that parse fail.
      DecimalFormatSymbols dfs = new DecimalFormatSymbols();
      dfs.setDecimalSeparator('.');
      m_DecimalFormat = new DecimalFormat("0.00000", dfs);
      setDefaultColorValues();
      // Manual placement is on only when the stored setting value is exactly 1; a missing setting
      // falls back to 0, which means off.
      m_ManualLabelPlacementMode = imageController.getLocalSettingsValue(515, 0) == 1;
   }

   /**
    * Registers a listener once and prepares empty length, angle, text and 2D ROI lists for its
    * module key the first time that key is seen.
    */
   public void addAnnotationChangeListener(AnnotationChangeListener acl)
   {
      String moduleKey = acl.getModuleKey();
      // A null key registers the listener without any storage, and a repeated key keeps its
      // existing lists so objects already drawn under it survive.
      if ((moduleKey != null) && (!m_ModuleKeys.contains(moduleKey)))
      {
         m_ModuleKeys.add(moduleKey);
         m_LengthStorage.put(moduleKey, new Vector<Length2D>());
         m_AngleStorage.put(moduleKey, new Vector<Angle2D>());
         m_TextStorage.put(moduleKey, new Vector<Text2D>());
         m_2DROIStorage.put(moduleKey, new Vector<ROI2D>());
      }
      // getListenerList alternates class objects and listeners, so comparing every entry with
      // equals finds an earlier registration of the same listener and leaves the list unchanged.
      Object[] listeners = m_EventListeners.getListenerList();
      for (Object o : listeners)
      {
         if (o.equals(acl))
         {
            RxLogWriter.LOG.debug("AnnotationController:addAnnotationChangeListener:already a listener:"
                              + acl.getClass().getName());
            return;
         }
      }
      m_EventListeners.add(AnnotationChangeListener.class, acl);
   }

   /**
    * Removes the listener but keeps its module key and storage lists.
    */
   public void removeAnnotationChangeListener(AnnotationChangeListener acl)
   {
      m_EventListeners.remove(AnnotationChangeListener.class, acl);
   }

   public String getUIKey()
   {
      return m_UIKey;
   }
   
   public void setManualLabelPlacementMode(boolean mode)
   {
      m_ManualLabelPlacementMode = mode;
   }
   
   /**
    * Appends both airway splines as scaled integer vertices, the first spline's points before the
    * second's, but only when both are present and have the same number of points; otherwise
    * nothing is added.
    */
   protected void addAirwaysPoints(CAnnotation canno, Vector<Point3f> airwaysSpline,
      Vector<Point3f> airwaysSliceSpline)
   {
      if (airwaysSpline == null || airwaysSliceSpline == null)
         return;
      
      if (airwaysSpline.size() == airwaysSliceSpline.size())
      {
         for (Point3f pnt : airwaysSpline)
         {
            // Coordinates are scaled by 1000 and rounded by adding 0.5 before the int cast, so x =
            // 1.2345 is stored as 1235; the cast truncates toward zero, so -1.2345 gives -1234.
            canno.addVertex((int)(pnt.x * 1000f + 0.5),
               (int)(pnt.y * 1000f + 0.5), (int)(pnt.z * 1000f + 0.5));
         }
         for (Point3f pnt : airwaysSliceSpline)
         {
            canno.addVertex((int)(pnt.x * 1000f + 0.5),
               (int)(pnt.y * 1000f + 0.5), (int)(pnt.z * 1000f + 0.5));
         }
          
      }
   }

   /**
    * Same scaling as addAirwaysPoints for each point in array order; convertLabels and
    * getFreeRegionPlanes undo it by dividing by 1000.
    */
   protected void addPoints(CAnnotation canno, Point3d[] pnts)
   {
      for (int i = 0; i < pnts.length; i++)
      {
         Point3d pnt = pnts[i];
         canno.addVertex((int)(pnt.x * 1000.0 + 0.5),
            (int)(pnt.y * 1000.0 + 0.5), (int)(pnt.z * 1000.0 + 0.5));
      }
   }

   /**
    * Vector form of addPoints, used for the plane outlines of free regions.
    */
   protected void addPoints(CAnnotation canno, Vector<Point3d> pnts)
   {
      for (Point3d pnt : pnts)
      {
         canno.addVertex((int)(pnt.x * 1000.0 + 0.5),
            (int)(pnt.y * 1000.0 + 0.5), (int)(pnt.z * 1000.0 + 0.5));
      }
   }

   /**
    * Adds one vertex, used for the seed point of grown regions.
    */
   protected void addPoint(CAnnotation canno, Point3d pnt)
   {
      canno.addVertex((int)(pnt.x * 1000.0 + 0.5),
         (int)(pnt.y * 1000.0 + 0.5), (int)(pnt.z * 1000.0 + 0.5));
   }

   /**
    * Each label position becomes a child annotation of type 12 whose first point holds the scaled
    * position; convertLabels reads only children of that type back, in the same order.
    */
   protected void addLabels(CAnnotation canno, Point3d[] labelPos)
   {
      final int imageId = m_ImageController.getCImage().getImageID();
      for (int i = 0; i < labelPos.length; i++)
      {
         Point3d l = labelPos[i];
         CAnnotation lanno = new CAnnotation(imageId, 12);
         lanno.setPoint1((int)(l.x * 1000.0 + 0.5),
            (int)(l.y * 1000.0 + 0.5), (int)(l.z * 1000.0 + 0.5));
         canno.addChild(lanno);
      }
   }

   /**
    * Returns label positions in child order, divided back by 1000; null when the annotation has no
    * children and an empty vector when none of the children is of type 12.
    */
   protected Vector<Point3d> convertLabels(CAnnotation canno)
   {
      LinkedList<CAnnotation> cannos = canno.getChildren();
      if (cannos == null)
         return null;
      Vector<Point3d> labelPnts = new Vector<Point3d>();
      for (CAnnotation cann : cannos)
      {
         if (cann.getType() == 12)
         {
            Point3d pnt = new Point3d();
            pnt.set(cann.getX1(1.0) / 1000.0, cann.getY1(1.0) / 1000.0, cann.getZ1(1.0) / 1000.0);
            labelPnts.add(pnt);
         }
      }
      return labelPnts;
   }

   /**
    * Reads each type 26 child, written by storeFreeRegion and update3DROI, as one plane outline
    * with its vertices divided by 1000; null when there are no children.
    */
   protected Vector<Vector<Point3d> > getFreeRegionPlanes(CAnnotation canno)
   {
      LinkedList<CAnnotation> children = canno.getChildren();
      if (children == null)
         return null;

      Vector<Vector<Point3d> > pointArray = new Vector<Vector<Point3d> >();
      for (CAnnotation child : children)
      {
         if (child.getType() == 26)
         {
            LinkedList<AnnotationVertex> verts = child.getVertices();
            Vector<Point3d> points = new Vector<Point3d>();
            for (AnnotationVertex vert : verts)
            {
               Point3d pnt = new Point3d(vert.getX() / 1000.0, vert.getY() / 1000.0,
                  vert.getZ() / 1000.0);
               points.add(pnt);
            }
            pointArray.add(points);
         }
      }
      return pointArray;
   }

   /**
    * Building a new Color from the RGB value with hasAlpha false makes the stored color fully
    * opaque even when the given one is translucent.
    */
   public void setDefaultHorizontalLengthColor(Color color)
   {
      m_HorzLenColor = new Color(color.getRGB(), false);
      RxLogWriter.LOG.debug("setDefaultHorizontalLengthColor " + color);
   }

   public void setDefaultVerticalLengthColor(Color color)
   {
      m_VertLenColor = new Color(color.getRGB(), false);
      RxLogWriter.LOG.debug("setDefaultVerticalLengthColor " + color);
   }

   /**
    * Type 3 sets the plain, horizontal and vertical length colors together; any type not listed
    * here is ignored.
    */
   public void setDefaultColor(Color color, int type)
   {
      if (type == 3)
      {
         m_LenColor = color;
         m_HorzLenColor = color;
         m_VertLenColor = color;
      }
      else if (type == 4)
         m_AngleColor = color;
      else if (type == 5)
         m_TextColor = color;
      else if (type == 6)
         m_ArrowColor = color;
      else if (type == 7)
         m_SquareColor = color;
      else if (type == 8)
         m_EllipseColor = color;
      else if (type == 9)
         m_CubeColor = color;
      else if (type == 10)
         m_EllipsoidColor = color;
   }


   /**
    * Loads each default color from its own local setting, falling back to opaque red when that
    * setting is missing.
    */
   public void setDefaultColorValues()
   {
      int red = Color.RED.getRGB();
      Color color = new Color(m_ImageController.getLocalSettingsValue(520, red));
      m_LenColor = color;

      color = new Color(m_ImageController.getLocalSettingsValue(523, red));
      m_AngleColor = color;

      color = new Color(m_ImageController.getLocalSettingsValue(524, red));
      m_TextColor = color;

      color = new Color(m_ImageController.getLocalSettingsValue(525, red));
      m_ArrowColor = color;

      color = new Color(m_ImageController.getLocalSettingsValue(527, red));
      m_SquareColor = color;

      color = new Color(m_ImageController.getLocalSettingsValue(526, red));
      m_EllipseColor = color;

      color = new Color(m_ImageController.getLocalSettingsValue(529, red));
      m_CubeColor = color;

      color = new Color(m_ImageController.getLocalSettingsValue(528, red));
      m_EllipsoidColor = color;

      color = new Color(m_ImageController.getLocalSettingsValue(522, red));
      m_HorzLenColor = color;

      color = new Color(m_ImageController.getLocalSettingsValue(521, red));
      m_VertLenColor = color;
   }

   /**
    * Ends the open object of the current module and also clears the activated annotation.
    */
   public void conclude()
   {
      m_ActivatedAnnotation = null;
      conclude(m_CurrentKey);
   }

   /**
    * Cleans up objects left unfinished when drawing moves on; with a null key nothing happens and
    * m_CurrentKey stays null.
    */
   protected void conclude(String moduleKey)
   {
      if (moduleKey == null)
         return;

      // An unfinished angle is removed from its list and the removal is announced with event type
      // 7.
      if ((m_CurrentAngle != null) && !m_CurrentAngle.done())
      {
         Vector<Angle2D> angles =
            m_AngleStorage.get(moduleKey);
         angles.remove(m_CurrentAngle);
         fireAnnotationChangeEvent(7, moduleKey);
      }
      if ((m_CurrentLength != null) && !m_CurrentLength.done())
      {
         // An unfinished length with at least two control points is kept and saved through
         // storeLength; with zero or one point it is dropped; either way event type 6 is sent.
         if (m_CurrentLength.getCtrlPnts().size() > 1)
            storeLength();
         else
         {
            Vector<Length2D> lengths = m_LengthStorage.get(moduleKey);
            lengths.remove(m_CurrentLength);
         }
         fireAnnotationChangeEvent(6, moduleKey);
      }
      // An unfinished text is removed silently, and unfinished 2D ROIs are not touched here.
      if ((m_CurrentText != null) && !m_CurrentText.done())
      {
         Vector<Text2D> texts = m_TextStorage.get(moduleKey);
         texts.remove(m_CurrentText);
      }
      // The current objects stay referenced after this, but m_CurrentKey is reset so the next
      // conclude call without a new object does nothing.
      m_CurrentKey = null;
   }

   /**
    * Rebuilds one 2D object from a saved annotation and adds it to the storage of the module; only
    * explorer and superimpose keys are handled and the method returns false in every case.
    */
   protected boolean convertTo2D(String moduleKey, double slice, CAnnotation anno,
      String value)
   {
      int type = anno.getAnnotation().getAnnotationType();
      int number = anno.getAnnotationNumber();
      LinkedList<AnnotationVertex> verts = anno.getVertices();
      // The value is split on tabs and single spaces, so for a length saved by storeLength the
      // third name field is the resource label, the number and "mm", and sp[1] is the number as
      // long as the label contains no space.
      String[] sp = value.split ("[\t ]");

      Point3d pnt = null;
      int width = 0;
      int height = 0;
      // Width and height are the cube sizes along the two in-plane directions of the view; for a
      // key matching none of the three planes they stay 0.
      if (Constant3D.sagittalModule(moduleKey))
      {
         CubeOrientation orientation = m_Orientation;
         width = orientation.getSize(orientation.getWidthDir(CubeOrientation.DIR_X));
         height = orientation.getSize(orientation.getHeightDir(CubeOrientation.DIR_X));
      }
      else if (Constant3D.coronalModule(moduleKey))
      {
         CubeOrientation orientation = m_Orientation;
         width = orientation.getSize(orientation.getWidthDir(CubeOrientation.DIR_Y));
         height = orientation.getSize(orientation.getHeightDir(CubeOrientation.DIR_Y));
      }
      else if (Constant3D.axialModule(moduleKey))
      {
         CubeOrientation orientation = m_Orientation;
         width = orientation.getSize(orientation.getWidthDir(CubeOrientation.DIR_Z));
         height = orientation.getSize(orientation.getHeightDir(CubeOrientation.DIR_Z));
      }

      // Half the orientation's slice offset is added to both projected coordinates of every point
      // and label to place them on the slice plane.
      double sliceOffset = 0.5 * m_Orientation.getSliceOffset();
      // When the orientation has a rotation for this module, each stored 3D point is unrotated
      // before being projected onto the plane.
      if (Constant3D.keyOfExplorer(moduleKey) || Constant3D.keyOfSuperimpose(moduleKey))
      {
         RotationMatrix rotationMatrix = m_Orientation.getRotationMatrix(moduleKey);
         
         // Type 20 is what storeLength writes; each vertex gets the label stored at the same index
         // when enough labels exist.
         if (type == 20)
         {
            Vector<Point3d> labelPnts = convertLabels(anno);
            Length2D len = new Length2D(m_Stroke, anno.getColor(), true,
               m_ImageController.getPixelSizeMM(), moduleKey);
            len.setDataDimensions(width, height, -1);
            Label2D label = null;
            for (int i = 0; i < verts.size(); i++)
            {
               AnnotationVertex vert = verts.get(i);
               pnt = new Point3d(vert.getX() / 1000.0, vert.getY() / 1000.0,
                  vert.getZ() / 1000.0);
               
               // Unrotating first makes the projection below a plain coordinate pick: sagittal
               // keeps y and z, coronal x and z, axial x and y.
               if (rotationMatrix.rotationSet())
                  pnt = rotationMatrix.unrotatePnt(pnt);
               
               // The label variable keeps its last value, so when there are fewer labels than
               // vertices the later points reuse the last label built.
               if (labelPnts != null && labelPnts.size() > i)
               {
                  Point3d lpnt = labelPnts.get(i);
                  if (rotationMatrix.rotationSet())
                     lpnt = rotationMatrix.unrotatePnt(lpnt);
                  label = new Label2D(Label2D.LENGTH, i, moduleKey);
                  if (Constant3D.sagittalModule(moduleKey))
                     label.set(lpnt.y + sliceOffset, lpnt.z + sliceOffset);
                  else if (Constant3D.coronalModule(moduleKey))
                     label.set(lpnt.x + sliceOffset, lpnt.z + sliceOffset);
                  else if (Constant3D.axialModule(moduleKey))
                     label.set(lpnt.x + sliceOffset, lpnt.y + sliceOffset);
               }

               // For example an axial point (10.2, 20.4, 5.0) with a slice offset of 1.0 becomes
               // the plane point (10.7, 20.9).
               if (Constant3D.sagittalModule(moduleKey))
                  len.addPoint(pnt.y + sliceOffset, pnt.z + sliceOffset, label);
               else if (Constant3D.coronalModule(moduleKey))
                  len.addPoint(pnt.x + sliceOffset, pnt.z + sliceOffset, label);
               else if (Constant3D.axialModule(moduleKey))
                  len.addPoint(pnt.x + sliceOffset, pnt.y + sliceOffset, label);
            }
            len.updateLabelPositions();
            len.setSlice(slice);
            len.setAnnotationNumber(number);
            len.setEditColor(m_EditColor);
            // The displayed length is taken from the view name rather than recomputed, and finish
            // is then called so the object counts as complete.
            len.setValue(sp[1]);
            len.finish();
            (m_LengthStorage.get(moduleKey)).add(len);
         }
         else if (type == 21)
         {
            // Type 21 is what storeAngle writes; only the first stored label is used, with index
            // 1, and the same label is passed for every vertex.
            Vector<Point3d> labelPnts = convertLabels(anno);
            Label2D label = null;
            if (labelPnts != null && labelPnts.size() != 0)
            {
               Point3d lpnt = labelPnts.get(0);
               if (rotationMatrix.rotationSet())
                  lpnt = rotationMatrix.unrotatePnt(lpnt);
               label = new Label2D(Label2D.ANGLE, 1, moduleKey);
               if (Constant3D.sagittalModule(moduleKey))
                  label.set(lpnt.y + sliceOffset, lpnt.z + sliceOffset);
               else if (Constant3D.coronalModule(moduleKey))
                  label.set(lpnt.x + sliceOffset, lpnt.z + sliceOffset);
               else if (Constant3D.axialModule(moduleKey))
                  label.set(lpnt.x + sliceOffset, lpnt.y + sliceOffset);
            }
            Angle2D ang = new Angle2D(m_Stroke, anno.getColor(), true,
               m_ImageController.getPixelSizeMM(), moduleKey);
            ang.setDataDimensions(width, height, -1);

            for (int i = 0; i < verts.size(); i++)
            {
               AnnotationVertex vert = verts.get(i);
               pnt = new Point3d(vert.getX() / 1000.0, vert.getY() / 1000.0,
                  vert.getZ() / 1000.0);
               if (rotationMatrix.rotationSet())
                  pnt = rotationMatrix.unrotatePnt(pnt);
               if (Constant3D.sagittalModule(moduleKey))
                  ang.addPoint(pnt.y + sliceOffset, pnt.z + sliceOffset, label);
               else if (Constant3D.coronalModule(moduleKey))
                  ang.addPoint(pnt.x + sliceOffset, pnt.z + sliceOffset, label);
               else if (Constant3D.axialModule(moduleKey))
                  ang.addPoint(pnt.x + sliceOffset, pnt.y + sliceOffset, label);
            }
            ang.updateLabelPositions();
            ang.setSlice(slice);
            ang.setAnnotationNumber(number);
            ang.setEditColor(m_EditColor);
            ang.setValue(sp[1]);
            (m_AngleStorage.get(moduleKey)).add(ang);
         }
         else if (type == 16 || type == 15)
         {
            // Types 16 and 15 are the rectangle and ellipse ROIs from storeROI; the first label,
            // if any, goes with the first point only.
            Vector<Point3d> labelPnts = convertLabels(anno);
            
            Label2D label = null;
            if (labelPnts != null && labelPnts.size() != 0)
            {
               Point3d lpnt = labelPnts.get(0);
               if (rotationMatrix.rotationSet())
                  lpnt = rotationMatrix.unrotatePnt(lpnt);
               label = new Label2D(Label2D.TEXT, 0, moduleKey);
               if (Constant3D.sagittalModule(moduleKey))
                  label.set(lpnt.y + sliceOffset, lpnt.z + sliceOffset);
               else if (Constant3D.coronalModule(moduleKey))
                  label.set(lpnt.x + sliceOffset, lpnt.z + sliceOffset);
               else if (Constant3D.axialModule(moduleKey))
                  label.set(lpnt.x + sliceOffset, lpnt.y + sliceOffset);
            }

            // Maps annotation type 16 to ROI2D type 7 and 15 to type 8, the inverse of the choice
            // made in storeROI and updateROI.
            ROI2D roi = new ROI2D(m_Stroke, anno.getColor(), true,
               m_ImageController.getPixelSizeMM(), moduleKey,
               type == 16 ? 7 : 8);
            roi.setDataDimensions(width, height, -1);
            
            // Only vertices 0, 2, 4 and so on are read back; with four stored vertices, indices 0
            // and 2 become the two points.
            for (int i = 0; i < verts.size(); i += 2)
            {
               AnnotationVertex vert = verts.get(i);
               pnt = new Point3d(vert.getX() / 1000.0, vert.getY() / 1000.0,
                  vert.getZ() / 1000.0);
               if (rotationMatrix.rotationSet())
                  pnt = rotationMatrix.unrotatePnt(pnt);
               if (Constant3D.sagittalModule(moduleKey))
                  roi.addPoint(pnt.y + sliceOffset, pnt.z + sliceOffset, (i == 0) ? label : null);
               else if (Constant3D.coronalModule(moduleKey))
                  roi.addPoint(pnt.x + sliceOffset, pnt.z + sliceOffset, (i == 0) ? label : null);
               else if (Constant3D.axialModule(moduleKey))
                  roi.addPoint(pnt.x + sliceOffset, pnt.y + sliceOffset, (i == 0) ? label : null);
            }
            roi.updateLabelPositions();
            roi.setSlice(slice);
            roi.setAnnotationNumber(number);
            roi.setEditColor(m_EditColor);
            // The four fields come from the view name: updatePlanarModels joins name fields 3 to 6
            // with spaces, which storeROI filled with the mean, std, min and max, so min and max
            // must parse as integers.
            roi.setStatistics(Double.valueOf(sp[0]), Double.valueOf(sp[1]), Integer.valueOf(sp[2]), Integer.valueOf(sp[3]));
            
            m_2DROIStorage.get(moduleKey).add(roi);
         }
         else if (type == 11 || type == 2)              
         {
            // Types 11 and 2 are the two text kinds written by storeText; the anchor is the
            // annotation's first point, not its vertex list.
            Vector<Point3d> labelPnts = convertLabels(anno);
            Label2D label = null;
            if (labelPnts != null && labelPnts.size() != 0)
            {
               Point3d lpnt = labelPnts.get(0);
               if (rotationMatrix.rotationSet())
                  lpnt = rotationMatrix.unrotatePnt(lpnt);
               label = new Label2D(Label2D.TEXT, 1, moduleKey);
               if (Constant3D.sagittalModule(moduleKey))
                  label.set(lpnt.y + sliceOffset, lpnt.z + sliceOffset);
               else if (Constant3D.coronalModule(moduleKey))
                  label.set(lpnt.x + sliceOffset, lpnt.z + sliceOffset);
               else if (Constant3D.axialModule(moduleKey))
                  label.set(lpnt.x + sliceOffset, lpnt.y + sliceOffset);
            }

            // Maps type 11 to Text2D type 5 and type 2 to type 6, matching storeText, which writes
            // 11 for type 5 and 2 otherwise.
            Text2D text = new Text2D(m_Stroke, anno.getColor(), true,
               m_ImageController.getPixelSizeMM(), moduleKey,
               type == 11 ? 5 : 6);
            text.setDataDimensions(width, height, -1);

            pnt = new Point3d(anno.getX1(1.0) / 1000.0, anno.getY1(1.0) / 1000.0,
               anno.getZ1(1.0) / 1000.0);
            if (rotationMatrix.rotationSet())
               pnt = rotationMatrix.unrotatePnt(pnt);
            if (Constant3D.sagittalModule(moduleKey))
               text.addPoint(pnt.y + sliceOffset, pnt.z + sliceOffset, label);
            else if (Constant3D.coronalModule(moduleKey))
               text.addPoint(pnt.x + sliceOffset, pnt.z + sliceOffset, label);
            else if (Constant3D.axialModule(moduleKey))
               text.addPoint(pnt.x + sliceOffset, pnt.y + sliceOffset, label);
            text.updateLabelPositions();
            text.setSlice(slice);
            text.setAnnotationNumber(number);
            text.setEditColor(m_EditColor);
            // Texts keep the whole third name field as their value, unsplit, so spaces inside the
            // text survive.
            text.setValue(value);
            (m_TextStorage.get(moduleKey)).add(text);
         }
      }
      return false;
   }

   /**
    * Turns plane control points of one module and slice into 3D image coordinates with the current
    * orientation; the store and update methods use it for both points and label positions.
    */
   protected Point3d[] convertTo3D(Vector<Point3d> ctrlPnts, String moduleKey,
      double slice)
   {
      return CoordinateSystemHelpers.convertSlicePlanePointsTo3DImageCoordinates(
         ctrlPnts, moduleKey, slice, m_Orientation);
   }

   /**
    * Concludes the previous object, then makes a length that is placed in storage at once, so
    * getLengths returns it while it is still being drawn.
    */
   public Length2D createNewLength(String moduleKey, int slice, boolean poly)
   {
      conclude(m_CurrentKey);
      Length2D length = new Length2D(m_Stroke, m_LenColor, true,
         m_ImageController.getPixelSizeMM(), moduleKey);
      length.setManualLabelPlacementMode(m_ManualLabelPlacementMode);
      length.setEditColor(m_EditColor);
      length.setSlice(slice);
      // A two-point length gets separate horizontal and vertical colors with orientation coloring
      // on; a polyline keeps the single length color.
      if (!poly)
      {
         length.setHorizontalColor(m_HorzLenColor);
         length.setVerticalColor(m_VertLenColor);
         length.setOrientationColorOn(true);
      }
      m_CurrentLength = length;
      Vector<Length2D> lengths = m_LengthStorage.get(moduleKey);
      lengths.add(m_CurrentLength);
      m_CurrentKey = moduleKey;
      return m_CurrentLength;
   }

   /**
    * Same cycle as createNewLength for an angle; conclude will drop it if it is not done by the
    * time drawing moves on.
    */
   public Angle2D createNewAngle(String moduleKey, int slice)
   {
      conclude(m_CurrentKey);
      Angle2D angle = new Angle2D(m_Stroke, m_AngleColor, true,
         m_ImageController.getPixelSizeMM(), moduleKey);
      angle.setEditColor(m_EditColor);
      angle.setSlice(slice);
      m_CurrentAngle = angle;
      Vector<Angle2D> angles = m_AngleStorage.get(moduleKey);
      angles.add(m_CurrentAngle);
      m_CurrentKey = moduleKey;
      return m_CurrentAngle;
   }

   /**
    * Type 6 takes the arrow color and any other type the text color; the type is passed through to
    * Text2D and later decides the annotation type in storeText.
    */
   public Text2D createNewText(String moduleKey, int slice, int type)
   {
      conclude(m_CurrentKey);
      Text2D text = new Text2D(m_Stroke, type == 6 ? m_ArrowColor : m_TextColor, true,
         m_ImageController.getPixelSizeMM(), moduleKey, type);
      text.setEditColor(m_EditColor);
      text.setSlice(slice);
      m_CurrentText = text;
      Vector<Text2D> texts = m_TextStorage.get(moduleKey);
      texts.add(m_CurrentText);
      m_CurrentKey = moduleKey;
      return m_CurrentText;
   }

   /**
    * Type 7 takes the square color and any other type the ellipse color, mirroring the type 16
    * versus 15 choice when storing.
    */
   public ROI2D createNew2DROI(String moduleKey, int slice, int type)
   {
      conclude(m_CurrentKey);
      ROI2D roi = new ROI2D(m_Stroke, type == 7 ? m_SquareColor : m_EllipseColor, true,
         m_ImageController.getPixelSizeMM(), moduleKey, type);
      roi.setEditColor(m_EditColor);
      roi.setSlice(slice);
      m_Current2DROI = roi;
      Vector<ROI2D> roi2Ds = m_2DROIStorage.get(moduleKey);
      roi2Ds.add(m_Current2DROI);
      m_CurrentKey = moduleKey;
      return m_Current2DROI;
   }

   /**
    * Builds a 3D box under module key "E", sized to the whole image, and announces it with event
    * type 10; it is saved only when store3DROI finds it done.
    */
   public void createNew3DROI(int type)
   {
      conclude(m_CurrentKey);
      ROI3D roi = new ROI3D(m_Stroke, type == 9 ?
            m_CubeColor : m_EllipsoidColor, true, m_ImageController.getPixelSizeMM(), "E", type, m_Orientation);
      roi.setEditColor(m_EditColor);
      roi.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(),
         m_ImageController.getSizeZ());
      m_ROI3DinTheMaking = roi;
      m_CurrentKey = "E";
      fireAnnotationChangeEvent(10, "E");
   }

   /**
    * Starts a new outline for a free-region grow on the given slice; planes are kept per slice of
    * a single module, and the object is only remembered after storeFreeRegionPlane.
    */
   public FreeROI2D createNewFreeRegionPlane(String moduleKey, int slice)
   {
      // With no stored planes the module of this call becomes the free-region module, so the first
      // plane fixes which view later planes must come from.
      if (m_FreeRegionPlanes.isEmpty())
         m_CurrentFreeRegionModule = moduleKey;
      
      // A call from another module while planes exist returns null at the end of the method.
      if (m_CurrentFreeRegionModule.equals(moduleKey))
      {
         // The slice number is the plane's key, so drawing again on the same slice replaces the
         // earlier plane when stored.
         Integer key = new Integer(slice);
         Color color = Constant3D.getModuleColor(moduleKey);
         m_CurrentFreeROI = new FreeROI2D(m_Stroke, color, true, 
            m_ImageController.getPixelSizeMM(), moduleKey, key);
         
         // The plane size is the image extent along the two in-plane axes: Y and Z for sagittal, X
         // and Z for coronal, X and Y for axial.
         if (Constant3D.sagittalModule(moduleKey))
            m_CurrentFreeROI.setDataDimensions(m_ImageController.getSizeY(), 
               m_ImageController.getSizeZ(), -1);
         else if (Constant3D.coronalModule(moduleKey))
            m_CurrentFreeROI.setDataDimensions(m_ImageController.getSizeX(), 
               m_ImageController.getSizeZ(), -1);
         else if (Constant3D.axialModule(moduleKey))
            m_CurrentFreeROI.setDataDimensions(m_ImageController.getSizeX(), 
               m_ImageController.getSizeY(), -1);
         
         m_CurrentFreeROI.setEditColor(m_EditColor);
         
         return m_CurrentFreeROI;
      }
      
      return null;
   }

   /**
    * Keeps the current outline only once it is done and a free-region module is set, then sends
    * event type 5 for that module.
    */
   public void storeFreeRegionPlane()
   {
      if (m_CurrentFreeROI == null || m_CurrentFreeRegionModule == null || 
      !m_CurrentFreeROI.done())
         return;

      m_FreeRegionPlanes.put(m_CurrentFreeROI.getKey(), m_CurrentFreeROI);
      fireAnnotationChangeEvent(5, m_CurrentFreeRegionModule);
   }
   
   /**
    * Removes one stored plane by slice key and announces it; unknown keys and an empty map change
    * nothing.
    */
   public void deleteFreeRegionPlane(Integer key)
   {
      if (m_FreeRegionPlanes.isEmpty() || m_CurrentFreeRegionModule == null || 
      key == null)
         return;

      if (m_FreeRegionPlanes.containsKey(key))
      {
         m_FreeRegionPlanes.remove(key);
         fireAnnotationChangeEvent(5, m_CurrentFreeRegionModule);
      }
   }

   /**
    * Returns the stored plane for this slice only when the key belongs to the active free-region
    * module, otherwise null.
    */
   public FreeROI2D getFreeRegionPlane(String moduleKey, int slice)
   {
      FreeROI2D roi = null;
      
      if (!m_FreeRegionPlanes.isEmpty() && m_CurrentFreeRegionModule != null)
         if (m_CurrentFreeRegionModule.equals(moduleKey))
         {
            Integer key = new Integer(slice);
            if (m_FreeRegionPlanes.containsKey(key))
               roi = m_FreeRegionPlanes.get(key);
         }
         
      return roi;
   }
   
   public String getCurrentFreeRegionModule()
   {
      return m_CurrentFreeRegionModule;
   }
   
   /**
    * Returns the live map, so changes made by the caller act on the planes used by
    * growCurrentFreeRegion.
    */
   public HashMap<Integer, FreeROI2D> getFreeRegionPlanes()
   {
      return m_FreeRegionPlanes;
   }
   
   /**
    * Discards all planes and, if a module was active, announces the change before forgetting the
    * module.
    */
   public void abortFreeRegionGrow()
   {
      m_FreeRegionPlanes.clear();
      if (m_CurrentFreeRegionModule != null)
         fireAnnotationChangeEvent(5, m_CurrentFreeRegionModule);
      m_CurrentFreeRegionModule = null;
   }


   public ROI3D getRoi3DinTheMaking()
   {
      return m_ROI3DinTheMaking;
   }

   /**
    * Returns the live vector, which update3DROIs replaces on each reload.
    */
   public Vector<ROI3D> get3DROIs()
   {
      return m_3DROIs;
   }

   public boolean contains3DROIs()
   {
      return !m_3DROIs.isEmpty();
   }

   /**
    * Clears the activated flag on every stored 2D object and every 3D ROI, then asks all modules
    * to redraw.
    */
   public void deActivateAnnotation()
   {
      for (String moduleKey : m_AngleStorage.keySet())
      {
         for (Angle2D a : m_AngleStorage.get(moduleKey))
            a.setActivated(false);
      }
      for (String moduleKey : m_LengthStorage.keySet())
      {
         for (Length2D a : m_LengthStorage.get(moduleKey))
            a.setActivated(false);
      }
      for (String moduleKey : m_TextStorage.keySet())
      {
         for (Text2D a : m_TextStorage.get(moduleKey))
            a.setActivated(false);
      }
      for (String moduleKey : m_2DROIStorage.keySet())
      {
         for (ROI2D a : m_2DROIStorage.get(moduleKey))
            a.setActivated(false);
      }
      for (ROI3D r : m_3DROIs)
      {
         r.setActivated(false);
      }
      m_ActivatedAnnotation = null;
      viewPointChanged();
   }

   /**
    * Activates the first object whose annotation number matches, searching angles, lengths, texts,
    * 2D ROIs and then 3D ROIs; objects activated earlier are not switched off here.
    */
   public void activateAnnotation(int annotationNumber)
   {
      boolean found = false;
      for (String moduleKey : m_AngleStorage.keySet())
      {
         for (Angle2D a : m_AngleStorage.get(moduleKey))
         {
            if (a.getAnnotationNumber() == annotationNumber)
            {
               a.setActivated(true);
               m_ActivatedAnnotation = a;
               found = true;
               break;
            }
         }
         if (found)
            break;
      }
      if (found)
      {
         viewPointChanged();
         return;
      }
      for (String moduleKey : m_LengthStorage.keySet())
      {
         for (Length2D a : m_LengthStorage.get(moduleKey))
         {
            if (a.getAnnotationNumber() == annotationNumber)
            {
               a.setActivated(true);
               m_ActivatedAnnotation = a;
               found = true;
               break;
            }
         }
         if (found)
            break;
      }
      if (found)
      {
         viewPointChanged();
         return;
      }
      for (String moduleKey : m_TextStorage.keySet())
      {
         for (Text2D a : m_TextStorage.get(moduleKey))
         {
            if (a.getAnnotationNumber() == annotationNumber)
            {
               a.setActivated(true);
               m_ActivatedAnnotation = a;
               found = true;
               break;
            }
         }
         if (found)
            break;
      }
      if (found)
      {
         viewPointChanged();
         return;
      }
      for (String moduleKey : m_2DROIStorage.keySet())
      {
         for (ROI2D a : m_2DROIStorage.get(moduleKey))
         {
            if (a.getAnnotationNumber() == annotationNumber)
            {
               a.setActivated(true);
               m_ActivatedAnnotation = a;
               found = true;
               break;
            }
         }
         if (found)
            break;
      }
      if (found)
      {
         viewPointChanged();
         return;
      }
      // The 3D search is the last one, so it needs no found flag; a redraw is requested whether or
      // not anything matched, and m_ActivatedAnnotation keeps its old value on no match.
      for (ROI3D r : m_3DROIs)
      {
         if (r.getAnnotationNumber() == annotationNumber)
         {
            r.setActivated(true);
            m_ActivatedAnnotation = r;
            break;
         }
      }
      viewPointChanged();
   }

   public Model2D getActivatedAnnotation()
   {
      return m_ActivatedAnnotation;
   }

   /**
    * Sends event type 8 once per registered module key, in registration order.
    */
   public void viewPointChanged()
   {
      for (int i = 0; i < m_ModuleKeys.size(); i++)
         viewPointChanged(m_ModuleKeys.get(i));
   }

   public void viewPointChanged(String moduleKey)
   {
      fireAnnotationChangeEvent(8, moduleKey);
   }

   /**
    * Drops every object in progress and the activation, replaces the saved annotations, rebuilds
    * 2D and 3D objects from them, and sends event type 5 to each module.
    */
   public void setAnnotations(Hashtable<CView3d, CAnnotation> annotations)
   {
      m_CurrentLength = null;
      m_CurrentAngle = null;
      m_CurrentText = null;
      m_Current2DROI = null;
      m_ROI3DinTheMaking = null;
      m_ActivatedAnnotation = null;

      m_Annotations = annotations;
      updatePlanarModels();
      update3DROIs();
      for (int i = 0; i < m_ModuleKeys.size(); i++)
         fireAnnotationChangeEvent(5, m_ModuleKeys.get(i));
   }
   
   /**
    * Forgets every cached region model, so the next update3DROIs has to regrow regions instead of
    * reusing them.
    */
   public void resetData()
   {
      m_AllRegions.clear();
      m_VisibleRegions.clear();
   }

   public Hashtable<CView3d, CAnnotation> getAnnotations()
   {
      return m_Annotations;
   }

   /**
    * Empties each module's lists and rebuilds them from the saved views whose planes line up with
    * the current orientation; views that do not line up are skipped.
    */
   protected void updatePlanarModels()
   {
      // put on a key that already exists only replaces the value and does not change the key set,
      // so it is allowed while iterating keySet.
      for (String moduleKey : m_AngleStorage.keySet())
         m_AngleStorage.put(moduleKey, new Vector<Angle2D>());
      for (String moduleKey : m_LengthStorage.keySet())
         m_LengthStorage.put(moduleKey, new Vector<Length2D>());
      for (String moduleKey : m_TextStorage.keySet())
         m_TextStorage.put(moduleKey, new Vector<Text2D>());
      for (String moduleKey : m_2DROIStorage.keySet())
         m_2DROIStorage.put(moduleKey, new Vector<ROI2D>());

      // These vectors are reused for every view; each branch sets the ones it needs before
      // crossing them.
      Vector3d ax = new Vector3d();
      Vector3d ay = new Vector3d();
      Vector3d az = new Vector3d();
      Vector3d cpx = new Vector3d();
      Vector3d cpy = new Vector3d();
      Vector3d cpz = new Vector3d();
      String value = null;
      String moduleKey = null;
      Enumeration e = m_Annotations.keys();
      while (e.hasMoreElements())
      {
         CView3d cview = (CView3d)e.nextElement();
         View3d view = cview.getView3d();
         Vector3d vc = new Vector3d(view.getCenterX(), view.getCenterY(),
            view.getCenterZ());
         // The view name is split on colons: field 1 is the module key, field 2 the label and
         // value, and fields 3 to 6 the ROI statistics.
         String[] sp = view.getViewName().split(":");
         moduleKey = sp[1];

         if (Constant3D.axialModule(moduleKey))
         {
            CubeOrientation.Orientation orientation = m_Orientation.getOrientation(moduleKey);
            Vector3d x = orientation.getBaseVec(CubeOrientation.DIR_X);
            Vector3d y = orientation.getBaseVec(CubeOrientation.DIR_Y);
            Vector3d z = orientation.getBaseVec(CubeOrientation.DIR_Z);

            CAnnotation annotation = m_Annotations.get(cview);
            az.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
            boolean carryOn = false;
            // An ROI must have all three view base vectors parallel to the orientation's axes;
            // other kinds need only the plane normal to be parallel and the centers on the same
            // level.
            if (annotation.getType() == 15 ||
                annotation.getType() == 16)
            {
               ay.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
               ax.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
               // Two unit vectors are parallel when their cross product is near zero in every
               // component, which parallel checks.
               cpx.cross(ax, x);
               cpy.cross(ay, y);
               cpz.cross(az, z);
               if (parallel(cpx) && parallel(cpy) && parallel(cpz))
               {
                  // For ROIs the four statistics fields are joined with spaces so that convertTo2D
                  // can split them again into sp[0] to sp[3].
                  value = sp[3] + " " + sp[4] + " " + sp[5] + " " + sp[6];
                  carryOn = true;
               }
            }         
            else
            {
               // For a non-ROI annotation the view center and the orientation center must have the
               // same truncated projection on the normal, so only views of the current slice level
               // are kept.
               Vector3d c = orientation.getCenter();
               cpz.cross(az, z);
               if (parallel(cpz) && sameLevel(z, vc, c)) 
               {
                  value = sp[2];
                  carryOn = true;
               }
            }
            if (carryOn)
            {
               // The slice comes from attribute 23 as a double, else attribute 8 as an int, else
               // the view's own slice index; createPlanarViewAttribs writes 23 exactly and 8
               // rounded.
               ViewAttrib attrib = cview.getViewAttribute(23, moduleKey);
               double slice;
               if (attrib != null)
                  slice = attrib.getDoubleValue();
               else
               {
                  attrib = cview.getViewAttribute(8, moduleKey);
                  if (attrib != null)
                     slice = attrib.getIntValue();
                  else
                     slice = view.getSliceZ();
               }
               // value keeps its previous content if no branch set it, but it is only used when
               // carryOn is true, which means it was just set.
               convertTo2D(moduleKey, slice, annotation, value);
            }
         }
         else if (Constant3D.coronalModule(moduleKey))
         {
            // Coronal views use the same checks as axial ones with the Y base vector as the plane
            // normal and getSliceY as the last slice fallback.
            CubeOrientation.Orientation orientation = m_Orientation.getOrientation(moduleKey);
            Vector3d x = orientation.getBaseVec(CubeOrientation.DIR_X);
            Vector3d y = orientation.getBaseVec(CubeOrientation.DIR_Y);
            Vector3d z = orientation.getBaseVec(CubeOrientation.DIR_Z);

            CAnnotation annotation = m_Annotations.get(cview);
            ay.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
            boolean carryOn = false;
            if (annotation.getType() == 15 ||
                annotation.getType() == 16)
            {
               az.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
               ax.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
               cpx.cross(ax, x);
               cpy.cross(ay, y);
               cpz.cross(az, z);
               if (parallel(cpx) && parallel(cpy) && parallel(cpz))
               {
                  value = sp[3] + " " + sp[4] + " " + sp[5] + " " + sp[6];
                  carryOn = true;
               }
            }
            else
            {
               Vector3d c = orientation.getCenter();
               cpy.cross(ay, y);
               if (parallel(cpy) && sameLevel(y, vc, c)) 
               {
                  value = sp[2];
                  carryOn = true;
               }
            }
            if (carryOn)
            {
               ViewAttrib attrib = cview.getViewAttribute(23, moduleKey);
               double slice;
               if (attrib != null)
                  slice = attrib.getDoubleValue();
               else
               {
                  attrib = cview.getViewAttribute(8, moduleKey);
                  if (attrib != null)
                     slice = attrib.getIntValue();
                  else
                     slice = view.getSliceY();
               }
               convertTo2D(moduleKey, slice, annotation, value);
            }
         }
         else if (Constant3D.sagittalModule(moduleKey))
         {
            // Sagittal views use the X base vector as the plane normal and getSliceX as the last
            // slice fallback.
            CubeOrientation.Orientation orientation = m_Orientation.getOrientation(moduleKey);
            Vector3d x = orientation.getBaseVec(CubeOrientation.DIR_X);
            Vector3d y = orientation.getBaseVec(CubeOrientation.DIR_Y);
            Vector3d z = orientation.getBaseVec(CubeOrientation.DIR_Z);

            CAnnotation annotation = m_Annotations.get(cview);
            ax.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
            boolean carryOn = false;
            if (annotation.getType() == 15 ||
                annotation.getType() == 16)
            {
               ay.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
               az.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
               cpx.cross(ax, x);
               cpy.cross(ay, y);
               cpz.cross(az, z);
               if (parallel(cpx) && parallel(cpy) && parallel(cpz))
               {
                  value = sp[3] + " " + sp[4] + " " + sp[5] + " " + sp[6];
                  carryOn = true;
               }
            }
            else
            {
               Vector3d c = orientation.getCenter();
               cpx.cross(ax, x);
               if (parallel(cpx) && sameLevel(x, vc, c)) 
               {
                  value = sp[2];
                  carryOn = true;
               }
            }
            if (carryOn)
            {
               ViewAttrib attrib = cview.getViewAttribute(23, moduleKey);
               double slice;
               if (attrib != null)
                  slice = attrib.getDoubleValue();
               else
               {
                  attrib = cview.getViewAttribute(8, moduleKey);
                  if (attrib != null)
                     slice = attrib.getIntValue();
                  else
                     slice = view.getSliceX();
               }
               convertTo2D(moduleKey, slice, annotation, value);
            }
         }
      }
   }
   
   /**
    * Lets each 3D ROI recompute itself for the current view point without rebuilding it from the
    * annotations.
    */
   protected void refresh3DROIs()
   {
      for (ROI3D roi : m_3DROIs)
         roi.viewPointChanged();
   }

   /**
    * Rebuilds the 3D ROI list from views saved under module "E" or the free-region keys EOX, EOY
    * and EOZ, reusing or regrowing region models, and prunes cached regions whose annotations are
    * gone.
    */
   protected void update3DROIs()
   {
      // The visible-region map starts empty, so each region is made visible again only by
      // loadRegion or loadFreeRegion below.
      m_3DROIs = new Vector<ROI3D>();
      m_VisibleRegions = new HashMap<Integer, RegionModel>();
      
      Vector<Integer> allRegions = new Vector<Integer>();

      Enumeration<CView3d> e = m_Annotations.keys();
      while (e.hasMoreElements())
      {
         CView3d cview = e.nextElement();
         View3d view = cview.getView3d();
         String[] sp = view.getViewName().split(":");
         String moduleKey = sp[1];
         
         boolean freeRegion = false;
         // Free-region views carry no thresholds or filter in their name and are rebuilt from
         // stored plane outlines instead of a seed point.
         if (moduleKey.equals("EOX") || moduleKey.equals("EOY") || 
               moduleKey.equals("EOZ"))
            freeRegion = true;
         

         if (!moduleKey.equals("E") && !freeRegion)
            continue;

         CAnnotation annotation = m_Annotations.get(cview);
         int roitype;
         int annotype = annotation.getType();
         int annoNum = annotation.getAnnotationNumber();
         // Maps annotation types to ROI types: 18 to 9, 69 to 16, 17 to 10, 24 to 11, 70 to 17, 23
         // to 12 and 25 to 14; the last four are regions and their numbers are collected for
         // pruning.
         if (annotype == 18)
            roitype = 9;
         else if (annotype == 69)
            roitype = 16;
         else if (annotype == 17)
            roitype = 10;
         else if (annotype == 24)
         {
            roitype = 11;
            allRegions.add(new Integer(annoNum));
         }
         else if (annotype == 70)
         {
            roitype = 17;
            allRegions.add(new Integer(annoNum));
         }
         else if (annotype == 23)
         {
            roitype = 12;
            allRegions.add(new Integer(annoNum));
         }
         else if (annotype == 25)
         {
            roitype = 14;
            allRegions.add(new Integer(annoNum));
         }
         else
            return;
         
         Vector<Point3d> labelPnts = convertLabels(annotation);
         LinkedList<AnnotationVertex> verts = annotation.getVertices();
         ROI3D roi = new ROI3D(m_Stroke, annotation.getColor(), true,
            m_ImageController.getPixelSizeMM(), moduleKey, roitype, m_Orientation);
         roi.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(),
            m_ImageController.getSizeZ());

         // Labels are set only when exactly three are stored, one per plane, using the y-z, x-z
         // and x-y coordinates of the three positions in that order.
         if (labelPnts != null && labelPnts.size() == 3)
         {
            Point3d lpnt = labelPnts.get(0);
            Label2D labelS = new Label2D(Label2D.TEXT, 0, moduleKey);
            labelS.set(lpnt.y, lpnt.z);
            lpnt = labelPnts.get(1);
            Label2D labelC = new Label2D(Label2D.TEXT, 1, moduleKey);
            labelC.set(lpnt.x, lpnt.z);
            lpnt = labelPnts.get(2);
            Label2D labelA = new Label2D(Label2D.TEXT, 2, moduleKey);
            labelA.set(lpnt.x, lpnt.y);

            roi.setLabels(labelS, labelC, labelA);
         }

         // The first eight vertices are the box corners and a ninth, if present, is the seed
         // point; more vertices are ignored here.
         Point3d[] roiPnts = new Point3d[8];
         if (verts != null)
         {
            for (int i = 0; i < Math.min(verts.size(), 9); i++)
            {
               AnnotationVertex vert = verts.get(i);
               Point3d pnt = new Point3d(vert.getX() / 1000.0, vert.getY() / 1000.0,
                  vert.getZ() / 1000.0);
               if (i < 8)
                  roiPnts[i] = pnt;
               else
                  roi.setSeedPoint(pnt);
            }
         }
         else
         {
            // Without vertices the box collapses to eight points at the origin.
            for (int i = 0; i < 8; i++)
               roiPnts[i] = new Point3d(0.0, 0.0, 0.0);
         }
         
         roi.setCtrlPoints(roiPnts);
         roi.updateLabelPositions();
         
         // For ROI types 16 and 17 the vertices after index 8 hold two splines of equal length,
         // the first half for the airway path and the second for its slice spline.
         if ((roi.getType() == 16 || 
         roi.getType() == 17) && 
         verts.size() > 9)
         {
            int base1 = 9;
            // For example 19 vertices give count 5: the spline takes indices 9 to 13 and the slice
            // spline 14 to 18; an odd remainder leaves the last vertex unused.
            int count = (verts.size() - base1) / 2;
            int base2 = base1 + count;
            
            if (count > 0)
            {
               Vector<Point3f> spline = new Vector<Point3f>();
               Vector<Point3f> sliceSpline = new Vector<Point3f>();
               for (int i = base1; i < base1 + count; i++)
               {
                  AnnotationVertex vert = verts.get(i);
                  Point3f splinePnt = new Point3f(vert.getX() / 1000f,
                     vert.getY() / 1000f, vert.getZ() / 1000f);
                  spline.add(splinePnt);
   
                  vert = verts.get(i + count);
                  splinePnt = new Point3f(vert.getX() / 1000f,
                     vert.getY() / 1000f, vert.getZ() / 1000f);
                  sliceSpline.add(splinePnt);
               }
               
               roi.setAirwaysSpline(spline);
               roi.setAirwaysSliceSpline(sliceSpline);
            }
         }

         roi.setAnnotationNumber(annoNum);
         roi.setEditColor(m_EditColor);
         // Name fields 3 to 6 hold the mean, std, min and max written by the store and update
         // methods; min and max must parse as integers.
         roi.setStatistics(Double.valueOf(sp[3]), Double.valueOf(sp[4]), 
         Integer.valueOf(sp[5]), Integer.valueOf(sp[6]));
         // set the region parameters
         if (roi.regionROI())
         { 
            // Region names add field 7 for the region volume and field 8 for the color as an RGB
            // integer, as written by update3DROI and storeFreeRegion.
            roi.setRegionVolume(Integer.valueOf(sp[7]));
            roi.setRegionColor(new Color(Integer.valueOf(sp[8]).intValue()));
            
            // Fields 9 to 11, the thresholds and filter options, exist only for seed-grown
            // regions.
            if (!freeRegion)
            {
               roi.setGlobalThreshold(Integer.valueOf(sp[9]));
               roi.setLocalThreshold(Integer.valueOf(sp[10]));
               roi.setFilterOptions(Integer.valueOf(sp[11]));
            }
                           
            // A fresh orientation set to this annotation's own view is passed to the grow, so the
            // region is grown in the plane setup it was saved with.
            CubeOrientation orientation = m_ImageController.getNewCubeOrientation(0, false);
            orientation.setView(cview);

            if (freeRegion)
            {
               Vector<Vector<Point3d> > freeRegPlanes = getFreeRegionPlanes(annotation);
               loadFreeRegion(roi, orientation, freeRegPlanes, moduleKey);
            }
            else
               loadRegion(roi, orientation);
            
            // The region whose number matches the last grown or selected region is activated again
            // after reload.
            if (annoNum == m_CurrentRegionId)
            {
               roi.setActivated(true);
               m_ActivatedAnnotation = roi;
            }
            orientation = null;
         }
         m_3DROIs.add(roi);
         
         // Event type 13 is sent once per loaded 3D ROI.
         fireAnnotationChangeEvent(13, "E");
      }
      // Cached regions whose annotation numbers were not seen in this load are dropped; the check
      // runs only when fewer region numbers were found than are cached.
      if (allRegions.size() < m_AllRegions.size())
      {
         HashMap<Integer, RegionModel> temp = new HashMap<Integer, RegionModel>();
         Set<Integer> set = m_AllRegions.keySet();
         Iterator<Integer> i = set.iterator();
         while (i.hasNext())
         {
            Integer regionId = i.next();
            if (allRegions.contains(regionId))
            {
               temp.put(regionId, m_AllRegions.get(regionId));
            }
         }
         // update
         m_AllRegions = temp;
         fireAnnotationChangeEvent(13, "E");
      }
   }

   /**
    * Returns true when every component of the cross product is at most 0.005 in absolute value;
    * for example (0.001, -0.004, 0.0) passes and (0.006, 0, 0) does not.
    */
   protected boolean parallel(Vector3d cross)
   {
      boolean parallel = true;
      double abs = Math.abs(cross.x);
      if (abs > 0.005)
         parallel = false;
      abs = Math.abs(cross.y);
      if (parallel && abs > 0.005)
         parallel = false;
      abs = Math.abs(cross.z);
      if (parallel && abs > 0.005)
         parallel = false;
      return parallel;
   }

   /**
    * Compares the truncated dot products of the normal with the two centers, so with normal
    * (0,0,1) centers at z 10.7 and 10.2 both give 10 and match, while 10.7 and 11.1 do not.
    */
   protected boolean sameLevel(Vector3d normal, Vector3d center1, Vector3d center2)
   {
      boolean sameLevel = true;
      int dotProd1 = (int)(normal.x * center1.x + normal.y * center1.y + normal.z * center1.z);
      int dotProd2 = (int)(normal.x * center2.x + normal.y * center2.y + normal.z * center2.z);
      if (dotProd1 != dotProd2)
         sameLevel = false;
      return sameLevel;
   }

   /**
    * Returns a new vector with the lengths of one module on exactly this slice; the module key
    * must have been registered by addAnnotationChangeListener or the lookup gives null and the
    * loop fails.
    */
   public Vector<Length2D> getLengths(String moduleKey, int slice)
   {
      Vector<Length2D> lengths = m_LengthStorage.get(moduleKey);
      Vector<Length2D> lv = new Vector<Length2D>();
      for (int i = 0; i < lengths.size(); i++)
      {
         Length2D l = lengths.get(i);
         if (l.getSlice() == slice)
            lv.add(l);
      }
      return lv;
   }

   public Vector<Angle2D> getAngles(String moduleKey, int slice)
   {
      Vector<Angle2D> angles = m_AngleStorage.get(moduleKey);
      Vector<Angle2D> av = new Vector<Angle2D>();
      for (int i = 0; i < angles.size(); i++)
      {
         Angle2D a = angles.get(i);
         if (a.getSlice() == slice)
            av.add(a);
      }
      return av;
   }

   public Vector<Text2D> getTexts(String moduleKey, int slice)
   {
      Vector<Text2D> texts = m_TextStorage.get(moduleKey);
      Vector<Text2D> tv = new Vector<Text2D>();
      for (int i = 0; i < texts.size(); i++)
      {
         Text2D t = texts.get(i);
         if (t.getSlice() == slice)
            tv.add(t);
      }
      return tv;
   }

   public Vector<ROI2D> getROIs(String moduleKey, int slice)
   {
      Vector<ROI2D> roi2Ds = m_2DROIStorage.get(moduleKey);
      Vector<ROI2D> tv = new Vector<ROI2D>();
      for (int i = 0; i < roi2Ds.size(); i++)
      {
         ROI2D t = roi2Ds.get(i);
         if (t.getSlice() == slice)
            tv.add(t);
      }
      return tv;
   }

   /**
    * Saves the current length as annotation type 20 plus a view, or drops it from storage when it
    * has fewer than two control points; a length already stored is left alone.
    */
   public void storeLength()
   {
      if (m_CurrentLength == null)
         return;

      String moduleKey = m_CurrentLength.getModuleKey();
      if (!(m_CurrentLength.getCtrlPnts().size() >= 2))
      {
         Vector<Length2D> lengths = m_LengthStorage.get(moduleKey);
         lengths.remove(m_CurrentLength);
      }
      else if (!m_CurrentLength.stored())
      {
         // When finish returns true the method returns without saving anything.
         if (m_CurrentLength.finish())
            return;
         Point3d[] pnts = convertTo3D(m_CurrentLength.getCtrlPnts(),
            m_CurrentLength.getModuleKey(), m_CurrentLength.getSlice());
         Point3d[] labelPos = convertTo3D(m_CurrentLength.getLabelPositions(),
            m_CurrentLength.getModuleKey(), m_CurrentLength.getSlice());
         // The annotation is added to the image first so it receives its annotation number, which
         // the 2D object and the view name then carry.
         CAnnotation canno = new CAnnotation(
            m_ImageController.getCImage().getImageID(), 20);
         canno.setColor(m_CurrentLength.getColor());
         addPoints(canno, pnts);
         addLabels(canno, labelPos);
         m_ImageController.getCImage().addAnnotation(canno);
         m_CurrentLength.setAnnotationNumber(canno.getAnnotationNumber());
         // The view name is "number:module:label value mm"; updatePlanarModels and convertTo2D
         // rely on this colon and space layout to read the value back.
         String name = canno.getAnnotationNumber() + ":" +
            moduleKey + ":" + ResImg.L_LENGTH + " " +
            m_CurrentLength.getValue() + " mm";
         // View id 0 is used for a new view; the update methods pass the id found for the existing
         // view instead.
         LinkedList<ViewAttrib> attributes = createPlanarViewAttribs(
            0, moduleKey, m_CurrentLength.getSlice());
         CView3d cview = createCView3d(moduleKey, name, attributes);
         // The view is added to cube 0 with argument 4, the same view type createCView3d sets.
         m_ImageController.addVoxelCubeView(0, cview, 4);

         fireAnnotationChangeEvent(2, moduleKey);
      }
   }

   /**
    * Rewrites the saved annotation and view of an edited length, keeping its annotation number and
    * the view id of the old annotation; the old view is found by scanning for the same annotation
    * number.
    */
   public void updateLength(Length2D len)
   {
      int annoNum = len.getAnnotationNumber();
      CAnnotation oldanno = null;
      String oldName = null;
      int viewId = 0;
      Enumeration e = m_Annotations.keys();
      // Hashtable enumeration order is unspecified, so if two views carry the same annotation
      // number either may be found.
      while (e.hasMoreElements())
      {
         CView3d cview = (CView3d)e.nextElement();
         oldanno = m_Annotations.get(cview);
         if (oldanno.getAnnotationNumber() == annoNum)
         {
            oldName = cview.getViewName();
            viewId = cview.getViewID();
            break;
         }
      }
      if (oldanno == null)
         return;
      String moduleKey = len.getModuleKey();
      Point3d[] pnts = convertTo3D(len.getCtrlPnts(), len.getModuleKey(), len.getSlice());
      Point3d[] labelPos = convertTo3D(len.getLabelPositions(), len.getModuleKey(), len.getSlice());
      CAnnotation canno = new CAnnotation(
         m_ImageController.getCImage().getImageID(), 20);
      canno.setColor(len.getColor());
      // Setting the number before updateAnnotation makes the image replace the annotation in place
      // rather than add a second one.
      canno.setAnnotationNumber(annoNum);
      canno.getAnnotation().setViewID(oldanno.getAnnotation().getViewID());
      addPoints(canno, pnts);
      addLabels(canno, labelPos);
      // The view keeps its identity while its name and attributes are replaced through updateView,
      // which finds it by its old name.
      m_ImageController.getCImage().updateAnnotation(canno, annoNum);
      String name = canno.getAnnotationNumber() + ":" +
         moduleKey + ":" + ResImg.L_LENGTH + " " + len.getValue() + " mm";
      LinkedList<ViewAttrib> attributes = createPlanarViewAttribs(viewId, moduleKey, len.getSlice());
      updateView(oldName, name, attributes);
   }

   /**
    * Same rewrite as updateLength for an angle, saved as type 21 with a degree sign after the
    * value in the view name.
    */
   public void updateAngle(Angle2D ang)
   {
      int annoNum = ang.getAnnotationNumber();
      CAnnotation oldanno = null;
      String oldName = null;
      int viewId = 0;
      Enumeration e = m_Annotations.keys();
      while (e.hasMoreElements())
      {
         CView3d cview = (CView3d)e.nextElement();
         oldanno = m_Annotations.get(cview);
         if (oldanno.getAnnotationNumber() == annoNum)
         {
            oldName = cview.getViewName();
            viewId = cview.getViewID();
            break;
         }
      }
      if (oldanno == null)
         return;

      String moduleKey = ang.getModuleKey();
      m_SliceController.getSliceView(moduleKey);
      Point3d[] pnts = convertTo3D(ang.getCtrlPnts(), ang.getModuleKey(), ang.getSlice());
      Point3d[] labelPos = convertTo3D(ang.getLabelPositions(), ang.getModuleKey(), ang.getSlice());
      CAnnotation canno = new CAnnotation(
         m_ImageController.getCImage().getImageID(), 21);
      canno.setColor(ang.getColor());
      canno.getAnnotation().setViewID(oldanno.getAnnotation().getViewID());
      canno.setAnnotationNumber(annoNum);
      addPoints(canno, pnts);
      addLabels(canno, labelPos);
      m_ImageController.getCImage().updateAnnotation(canno, annoNum);
      String name = annoNum + ":" + moduleKey + ":" +
         ResImg3D.L_ANGLE + " " + ang.getValue() + "\u00b0";
      LinkedList<ViewAttrib> attributes = createPlanarViewAttribs(viewId, moduleKey, ang.getSlice());
      updateView(oldName, name, attributes);
   }

   /**
    * Saves the current angle as annotation type 21 with a view once it is not yet stored; when
    * finish returns true nothing is saved.
    */
   public void storeAngle()
   {
      if (m_CurrentAngle == null)
         return;

      if (!m_CurrentAngle.stored())
      {
         if (m_CurrentAngle.finish())
            return;
         String moduleKey = m_CurrentAngle.getModuleKey();
         Point3d[] pnts = convertTo3D(m_CurrentAngle.getCtrlPnts(), moduleKey, m_CurrentAngle.getSlice());
         Point3d[] labelPos = convertTo3D(m_CurrentAngle.getLabelPositions(), moduleKey, m_CurrentAngle.getSlice());
         CAnnotation canno = new CAnnotation(
            m_ImageController.getCImage().getImageID(), 21);
         canno.setColor(m_CurrentAngle.getColor());
         addPoints(canno, pnts);
         addLabels(canno, labelPos);
         m_ImageController.getCImage().addAnnotation(canno);
         int annoNum = canno.getAnnotationNumber();
         m_CurrentAngle.setAnnotationNumber(annoNum);
         String name = annoNum + ":" + moduleKey + ":" +
            ResImg3D.L_ANGLE + " " + m_CurrentAngle.getValue() + "\u00b0";
         LinkedList<ViewAttrib> attributes = createPlanarViewAttribs(0, moduleKey, m_CurrentAngle.getSlice());
         CView3d cview = createCView3d(moduleKey, name, attributes);
         m_ImageController.addVoxelCubeView(0, cview, 4);
         fireAnnotationChangeEvent(1, moduleKey);

      }
   }

   /**
    * Saves the current text with annotation type 11 for text type 5 and type 2 for any other; only
    * the first converted control point is kept, as the annotation's first point.
    */
   public void storeText()
   {
      if (m_CurrentText == null)
         return;

      if (!m_CurrentText.stored())
      {
         Point3d[] pnts = convertTo3D(m_CurrentText.getCtrlPnts(),
            m_CurrentText.getModuleKey(), m_CurrentText.getSlice());
         Point3d[] labelPos = convertTo3D(m_CurrentText.getLabelPositions(),
            m_CurrentText.getModuleKey(), m_CurrentText.getSlice());
         CAnnotation canno = new CAnnotation(m_ImageController.getCImage().getImageID(),
            m_CurrentText.getType() == 5 ? 11 : 2);
         canno.setColor(m_CurrentText.getColor());
         Point3d pnt = pnts[0];
         canno.setPoint1((int)(pnt.x * 1000.0 + 0.5), (int)(pnt.y * 1000.0 + 0.5),
            (int)(pnt.z * 1000.0 + 0.5));
         addLabels(canno, labelPos);
         m_ImageController.getCImage().addAnnotation(canno);
         m_CurrentText.setAnnotationNumber(canno.getAnnotationNumber());
         String moduleKey = m_CurrentText.getModuleKey();
         String name = canno.getAnnotationNumber() + ":" + moduleKey + ":" +
            m_CurrentText.getValue();
         // View names longer than 200 characters are cut to their first 200, which can shorten the
         // text that convertTo2D later restores.
         if (name.length() > 200)
            name = name.substring(0, 200);
         LinkedList<ViewAttrib> attributes = createPlanarViewAttribs(0, moduleKey, m_CurrentText.getSlice());
         CView3d cview = createCView3d(moduleKey, name, attributes);
         m_ImageController.addVoxelCubeView(0, cview, 4);

         fireAnnotationChangeEvent(3, moduleKey);
      }
   }

   /**
    * Rewrites the saved text annotation and view in place, with the same type mapping and
    * first-point anchor as storeText, but without the 200-character cut.
    */
   public void updateText(Text2D text)
   {
      int annoNum = text.getAnnotationNumber();
      CAnnotation oldanno = null;
      String oldName = null;
      int viewId = 0;
      Enumeration e = m_Annotations.keys();
      while (e.hasMoreElements())
      {
         CView3d cview = (CView3d)e.nextElement();
         oldanno = m_Annotations.get(cview);
         if (oldanno.getAnnotationNumber() == annoNum)
         {
            oldName = cview.getViewName();
            viewId = cview.getViewID();
            break;
         }
      }
      if (oldanno == null)
         return;

      String moduleKey = text.getModuleKey();
      m_SliceController.getSliceView(moduleKey);
      Point3d[] pnts = convertTo3D(text.getCtrlPnts(), text.getModuleKey(), text.getSlice());
      Point3d[] labelPos = convertTo3D(text.getLabelPositions(), text.getModuleKey(), text.getSlice());

      CAnnotation canno = new CAnnotation(m_ImageController.getCImage().getImageID(),
         text.getType() == 5 ? 11 : 2);
      canno.setColor(text.getColor());
      canno.getAnnotation().setViewID(oldanno.getAnnotation().getViewID());
      canno.setAnnotationNumber(annoNum);
      Point3d pnt = pnts[0];
      canno.setPoint1((int)(pnt.x * 1000.0 + 0.5), (int)(pnt.y * 1000.0 + 0.5),
         (int)(pnt.z * 1000.0 + 0.5));
      addLabels(canno, labelPos);
      m_ImageController.getCImage().updateAnnotation(canno, annoNum);
      String name = canno.getAnnotationNumber() + ":" + moduleKey + ":" +
         text.getValue();
      LinkedList<ViewAttrib> attributes = createPlanarViewAttribs(
         viewId, moduleKey, text.getSlice());
      updateView(oldName, name, attributes);
   }

   /**
    * Saves the current 2D ROI with annotation type 16 for ROI type 7 and 15 otherwise, all control
    * points as vertices, and the statistics in the view name.
    */
   public void storeROI()
   {
      if (m_Current2DROI == null)
         return;

      if (!m_Current2DROI.stored())
      {
         Point3d[] pnts = convertTo3D(m_Current2DROI.getCtrlPnts(),
            m_Current2DROI.getModuleKey(), m_Current2DROI.getSlice());
         Point3d[] labelPos = convertTo3D(m_Current2DROI.getLabelPositions(),
            m_Current2DROI.getModuleKey(), m_Current2DROI.getSlice());
         CAnnotation canno = new CAnnotation(m_ImageController.getCImage().getImageID(),
            m_Current2DROI.getType() == 7 ? 16 : 15);
         canno.setColor(m_Current2DROI.getColor());
         addPoints(canno, pnts);
         addLabels(canno, labelPos);
         m_ImageController.getCImage().addAnnotation(canno);
         m_Current2DROI.setAnnotationNumber(canno.getAnnotationNumber());
         String moduleKey = m_Current2DROI.getModuleKey();
         // Name fields after the label are mean, std, min and max, the fields that
         // updatePlanarModels joins back for ROIs.
         String name = canno.getAnnotationNumber() + ":" + moduleKey + ":" +
            (ResImg.L_ROI + " " + m_Current2DROI.getValue() + " mm\u00b2" + ":"
             + m_Current2DROI.getMean() + ":" + m_Current2DROI.getStd() + ":" 
             + m_Current2DROI.getMin() + ":" + m_Current2DROI.getMax());
         LinkedList<ViewAttrib> attributes = createPlanarViewAttribs(
            0, moduleKey, m_Current2DROI.getSlice());
         CView3d cview = createCView3d(moduleKey, name, attributes);
         m_ImageController.addVoxelCubeView(0, cview, 4);

         fireAnnotationChangeEvent(4, moduleKey);
      }
   }

   /**
    * Saves the 3D ROI being drawn only when it is done and not yet stored; moduleKey picks the
    * organized view, while the name carries the ROI's own module key.
    */
   public void store3DROI(String moduleKey)
   {
      if (m_ROI3DinTheMaking == null)
         return;

      if (!m_ROI3DinTheMaking.stored() && m_ROI3DinTheMaking.done())
      {
         Point3d[] pnts = m_ROI3DinTheMaking.getCtrlPoints();
         Point3d[] labelPos = m_ROI3DinTheMaking.getLabelPosArray();
         
         // ROI type 10 is saved as annotation type 17, 16 as 69, and 9 or any other type as 18.
         int annoType = 18;
         switch (m_ROI3DinTheMaking.getType())
         {
         case 10:
            annoType = 17;
            break;
         case 16:
            annoType = 69;
            break;
         case 9:
         default:
            annoType = 18;
            break;
         }

         CAnnotation canno = new CAnnotation(m_ImageController.getCImage().getImageID(),
            annoType);
         canno.setColor(m_ROI3DinTheMaking.getColor());
         addPoints(canno, pnts);
         if (annoType == 69 ||
             annoType == 70)
         {
            addAirwaysPoints(canno, m_ROI3DinTheMaking.getAirwaysSpline(), 
               m_ROI3DinTheMaking.getAirwaysSliceSpline());
         }
         addLabels(canno, labelPos);
         m_ImageController.getCImage().addAnnotation(canno);
         m_ROI3DinTheMaking.setAnnotationNumber(canno.getAnnotationNumber());
         String uiKey = m_ROI3DinTheMaking.getModuleKey();
         // The volume is divided by 1000 and printed with three decimals, for example 12345.6
         // becomes "12.346" before the cm³ unit.
         String name = canno.getAnnotationNumber() + ":" + uiKey + ":" +
            (ResImg.L_3DROI + " " +
             m_TreeDigitFormat.format(m_ROI3DinTheMaking.getVolume() / 1000.0) + " " +
             "cm\u00b3" + ":" + m_ROI3DinTheMaking.getMean() + ":" +
             m_ROI3DinTheMaking.getStd() + ":" + m_ROI3DinTheMaking.getMin() + 
             ":" + m_ROI3DinTheMaking.getMax());
         // 3D ROI views get thickness, distance and grid attributes for all three planes instead
         // of slice attributes.
         LinkedList<ViewAttrib> attributes = createROI3DViewAttribs(0);
         CView3d cview = createCView3d(moduleKey, name, attributes);
         m_ImageController.addVoxelCubeView(0, cview, 4);

         fireAnnotationChangeEvent(11, uiKey);
      }
   }
   
   /**
    * Saves a free region as annotation type 25 with its eight corners, labels and one type 26
    * child per plane outline, then registers its region model as both known and visible and makes
    * it the current region.
    */
   public void storeFreeRegion(ROI3D roi, Vector<Vector<Point3d> > pointArray, String moduleKey,
         RegionModel regioModel)
   {
      Point3d[] pnts = roi.getCtrlPoints();
      Point3d[] labelPos = roi.getLabelPosArray();

      CAnnotation canno = new CAnnotation(m_ImageController.getCImage().getImageID(), 
         25);
      canno.setColor(roi.getColor());
      addPoints(canno, pnts);
      addLabels(canno, labelPos);
      
      // The outlines saved here are the plane control points, which loadFreeRegion later smooths
      // into paths again.
      for (Vector<Point3d> points : pointArray)
      {
         CAnnotation planeAnno = new CAnnotation(m_ImageController.getCImage().getImageID(),
            26);
         addPoints(planeAnno, points);
         canno.addChild(planeAnno);
      }
      m_ImageController.getCImage().addAnnotation(canno);
      roi.setAnnotationNumber(canno.getAnnotationNumber());
      int annoNumber = roi.getAnnotationNumber();
      m_CurrentRegionId = annoNumber;
      Integer ID = new Integer(annoNumber);
      regioModel.setId(annoNumber);
      m_AllRegions.put(ID, regioModel);
      m_VisibleRegions.put(ID, regioModel);
      
      String uiKey = roi.getModuleKey();
      // The name carries value, mean, std, min, max, region volume and color as fields 2 to 8, but
      // no threshold or filter fields, matching how update3DROIs reads free regions.
      String name = canno.getAnnotationNumber() + ":" +
         uiKey + ":" + ResImg.L_REGION + " " + 
         roi.getValue() + ":" + roi.getMean() + ":" + roi.getStd()  + ":"
         + roi.getMin() + ":" + roi.getMax() + ":" + roi.getRegionVolume() +
         ":" + roi.getRegionColor().getRGB();
         
      LinkedList<ViewAttrib> attributes = createROI3DViewAttribs(0);
      CView3d cview = createCView3d(moduleKey, name, attributes);
      m_ImageController.addVoxelCubeView(0, cview, 4);
   }
   
   /**
    * Sends event type 12 for module "E" without changing any data.
    */
   public void repaintROI3D()
   {
      fireAnnotationChangeEvent(12, "E");
   }
   
   /**
    * Chooses which region update3DROIs activates on the next reload.
    */
   public void setCurrentRegionROI(int annoNum)
   {
      m_CurrentRegionId = annoNum;
   }

   /**
    * Rewrites a saved 2D ROI and its view in place after editing, using the same type mapping and
    * name layout as storeROI.
    */
   public void updateROI(ROI2D roi)
   {
      int annoNum = roi.getAnnotationNumber();
      CAnnotation oldanno = null;
      String oldName = null;
      int viewId = 0;
      Enumeration e = m_Annotations.keys();
      while (e.hasMoreElements())
      {
         CView3d cview = (CView3d)e.nextElement();
         oldanno = m_Annotations.get(cview);
         if (oldanno.getAnnotationNumber() == annoNum)
         {
            oldName = cview.getViewName();
            viewId = cview.getViewID();
            break;
         }
      }
      if (oldanno == null)
         return;

      String moduleKey = roi.getModuleKey();
      Point3d[] pnts = convertTo3D(roi.getCtrlPnts(), roi.getModuleKey(), roi.getSlice());
      Point3d[] labelPos = convertTo3D(roi.getLabelPositions(), roi.getModuleKey(), roi.getSlice());
      CAnnotation canno = new CAnnotation(m_ImageController.getCImage().getImageID(),
         roi.getType() == 7 ? 16 : 15);
      canno.setColor(roi.getColor());
      canno.getAnnotation().setViewID(oldanno.getAnnotation().getViewID());
      canno.setAnnotationNumber(annoNum);
      addLabels(canno, labelPos);
      addPoints(canno, pnts);
      m_ImageController.getCImage().updateAnnotation(canno, annoNum);
      String name = canno.getAnnotationNumber() + ":" + moduleKey + ":" +
         (ResImg.L_ROI + " " +
          roi.getValue() + " " + "mm\u00b2" + ":" + roi.getMean() + ":" + 
          roi.getStd() + ":" + roi.getMin() + ":" + roi.getMax());
      LinkedList<ViewAttrib> attributes = createPlanarViewAttribs(viewId, moduleKey, roi.getSlice());
      updateView(oldName, name, attributes);
   }

   /**
    * Rewrites a saved 3D ROI or region and its view in place; any ROI type outside the seven
    * mapped ones returns without changes.
    */
   public void update3DROI(ROI3D roi)
   {
      int annoNum = roi.getAnnotationNumber();
      CAnnotation oldanno = null;
      String oldName = null;
      int viewId = 0;
      Enumeration e = m_Annotations.keys();
      while (e.hasMoreElements())
      {
         CView3d cview = (CView3d)e.nextElement();
         oldanno = m_Annotations.get(cview);
         if (oldanno.getAnnotationNumber() == annoNum)
         {
            oldName = cview.getViewName();
            viewId = cview.getViewID();
            break;
         }
      }
      if (oldanno == null)
         return;
      
      boolean freeRegion = false;
      
      int annotype;
      // This mapping is the inverse of the one in update3DROIs, so an ROI loaded there is saved
      // back under the same annotation type.
      if (roi.getType() == 9)
         annotype = 18;
      else if (roi.getType() == 16)
         annotype = 69;
      else if (roi.getType() == 10)
         annotype = 17;
      else if (roi.getType() == 11)
         annotype = 24;
      else if (roi.getType() == 17)
         annotype = 70;
      else if (roi.getType() == 12)
         annotype = 23;
      else if (roi.getType() == 14)
      {
         annotype = 25;
         freeRegion = true;
      }
      else
         return;
      
      CAnnotation canno = new CAnnotation(m_ImageController.getCImage().getImageID(),
         annotype);
      canno.setColor(roi.getColor());
      canno.getAnnotation().setViewID(oldanno.getAnnotation().getViewID());
      canno.setAnnotationNumber(annoNum);
      
      // Free regions copy their plane outlines from the old annotation, since the ROI object
      // itself does not hold them here.
      if (freeRegion)
      {
         Vector<Vector<Point3d> > freeRegPlanes = getFreeRegionPlanes(oldanno);
         for (Vector<Point3d> points : freeRegPlanes)
         {
            CAnnotation planeAnno = new CAnnotation(m_ImageController.getCImage().getImageID(),
               26);
            addPoints(planeAnno, points);
            canno.addChild(planeAnno);
         }
      }
      
      String moduleKey = roi.getModuleKey(); 
      Point3d[] pnts = roi.getCtrlPoints();
      addPoints(canno, pnts);
      
      // Seed-grown regions store their seed right after the eight corners, the ninth vertex that
      // update3DROIs reads back as the seed.
      if (!freeRegion && roi.regionROI())
      { 
         Point3d seed = roi.getSeedPoint();
         addPoint(canno, seed); 
      }
      
      // Airway splines follow the corners and seed, matching the reading from index 9 onward in
      // update3DROIs.
      if (annotype == 69 ||
          annotype == 70)
         addAirwaysPoints(canno, roi.getAirwaysSpline(), roi.getAirwaysSliceSpline());
      
      Point3d[] labelPos = roi.getLabelPosArray();
      addLabels(canno, labelPos);
      m_ImageController.getCImage().updateAnnotation(canno, annoNum);
      
      // The fields after the label are volume, mean, std, min and max, the layout update3DROIs
      // parses from field 3 onward.
      String name = canno.getAnnotationNumber() + ":" + moduleKey + ":" +
         ((roi.regionROI() ? ResImg.L_REGION : ResImg.L_3DROI) + " " +
          m_TreeDigitFormat.format(roi.getVolume() / 1000.0) + " " +
          "cm\u00b3" + ":" + roi.getMean() + ":" + roi.getStd() + ":" + roi.getMin() + ":" + roi.getMax());
      
      // Regions append region volume and color, and seed-grown regions also thresholds and filter
      // options, giving name fields 7 to 11.
      if (roi.regionROI())
         if (freeRegion)
            name += ":" + roi.getRegionVolume() + ":" + roi.getRegionColor().getRGB();
         else
            name += ":" + roi.getRegionVolume() + ":" + roi.getRegionColor().getRGB() + ":" + 
                    roi.getGlobalThreshold() + ":" + roi.getLocalThreshold() + ":" + roi.getFilterOptions();
      
      LinkedList<ViewAttrib> attributes = createROI3DViewAttribs(viewId);
      updateView(oldName, name, attributes);
   }

   /**
    * Events 19 and 27 rebuild all 2D objects and refresh the 3D boxes; events 2 and 11 only
    * request a redraw for explorer or superimpose keys; event 20 for cube 0 empties the annotation
    * map.
    */
   @Override
   public void sliceChangePerformed(SliceChangeEvent event)
   {
      int id = event.getID();
      if (id == 19 ||
          id == 27)
      {
         SliceModel sc = (SliceModel)event.getSource();
         updatePlanarModels();
         refresh3DROIs();
         viewPointChanged();
      }
      else if (id == 2 ||
               id == 11)
      {
         String moduleKey = event.getKey();
         if (Constant3D.keyOfExplorer(moduleKey) ||
             Constant3D.keyOfSuperimpose(moduleKey))
            viewPointChanged();
      }
      else if (id == 20)
      {
         // Only the map is replaced; the 2D lists and 3D ROIs built from it stay until the next
         // rebuild.
         if (event.getCubeId() == 0)
            m_Annotations = new Hashtable<CView3d, CAnnotation>();
      }
   }

   /**
    * Builds one event and hands it to each AnnotationChangeListener on the calling thread.
    */
   protected void fireAnnotationChangeEvent(int type, String moduleKey)
   {
      AnnotationChangeEvent changeEvent = new AnnotationChangeEvent(this, type,
         moduleKey);
      Object[] listeners = m_EventListeners.getListenerList();
      // The list holds class and listener pairs, so stepping back two slots from the end visits
      // every listener, the most recently added first.
      for (int i = listeners.length - 2; i >= 0; i -= 2)
      {
         if (listeners[i] == AnnotationChangeListener.class)
         {
            ((AnnotationChangeListener)listeners[i + 1])
               .annotationChangePerformed(changeEvent);
         }
      }
   }

   /**
    * Builds the attributes saved with a planar annotation: exact and rounded slice, thickness,
    * distance, and the grid panel and row counts of the module's slice view.
    */
   protected LinkedList<ViewAttrib> createPlanarViewAttribs(int viewId,
      String moduleKey, double slice)
   {
      SliceView grid = m_SliceController.getSliceView(moduleKey);
      LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
      // Attribute 23 keeps the exact slice and attribute 8 the slice rounded half up, for example
      // 12.6 gives 13; updatePlanarModels prefers 23 and falls back to 8.
      attributes.add(
         createViewAttrib(viewId, 23, moduleKey, slice));
      attributes.add(
         createViewAttrib(viewId, 8, moduleKey, (int)(slice + 0.5)));
      // Thickness and distance pass through the five-decimal format before being parsed, so
      // 1.23456789 is stored as 1.23457.
      attributes.add(
         createViewAttrib(viewId, 4, moduleKey,
            Double.valueOf(m_DecimalFormat.format(m_SliceController.getThickness(moduleKey)))));
      attributes.add(
         createViewAttrib(viewId, 5, moduleKey,
            Double.valueOf(m_DecimalFormat.format(m_SliceController.getDistance(moduleKey)))));
      attributes.add(
         createViewAttrib(viewId, 6, moduleKey, grid.getGridPanelCnt()));
      attributes.add(
         createViewAttrib(viewId, 7, moduleKey, grid.getGridRowCnt()));
      return attributes;
   }

   /**
    * Same thickness, distance and grid attributes as the planar version, repeated for modules X, Y
    * and Z, with no slice attributes.
    */
   protected LinkedList<ViewAttrib> createROI3DViewAttribs(int viewId)
   {
      LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
      attributes.add(
         createViewAttrib(viewId, 4, "X",
            Double.valueOf(m_DecimalFormat.format(m_SliceController.getThickness("X")))));
      attributes.add(
         createViewAttrib(viewId, 5, "X",
            Double.valueOf(m_DecimalFormat.format(m_SliceController.getDistance("X")))));
      SliceView grid = m_SliceController.getSliceView("X");
      attributes.add(
         createViewAttrib(viewId, 6, "X", grid.getGridPanelCnt()));
      attributes.add(
         createViewAttrib(viewId, 7, "X", grid.getGridRowCnt()));
      attributes.add(
         createViewAttrib(viewId, 4, "Y",
            Double.valueOf(m_DecimalFormat.format(m_SliceController.getThickness("Y")))));
      attributes.add(
         createViewAttrib(viewId, 5, "Y",
            Double.valueOf(m_DecimalFormat.format(m_SliceController.getDistance("Y")))));
      grid = m_SliceController.getSliceView("Y");
      attributes.add(
         createViewAttrib(viewId, 6, "Y", grid.getGridPanelCnt()));
      attributes.add(
         createViewAttrib(viewId, 7, "Y", grid.getGridRowCnt()));
      attributes.add(
         createViewAttrib(viewId, 4, "Z",
            Double.valueOf(m_DecimalFormat.format(m_SliceController.getThickness("Z")))));
      attributes.add(
         createViewAttrib(viewId, 5, "Z",
            Double.valueOf(m_DecimalFormat.format(m_SliceController.getDistance("Z")))));
      grid = m_SliceController.getSliceView("Z");
      attributes.add(
         createViewAttrib(viewId, 6, "Z", grid.getGridPanelCnt()));
      attributes.add(
         createViewAttrib(viewId, 7, "Z", grid.getGridRowCnt()));
      return attributes;
   }

   /**
    * The three overloads differ only in which value setter they use; overload resolution picks
    * int, double or String from the argument type.
    */
   protected ViewAttrib createViewAttrib(int viewId, int attribType,
      String moduleKey, int value)
   {
      ViewAttrib viewAttr = new ViewAttrib();
      viewAttr.setViewID(viewId);
      viewAttr.setModuleKey(moduleKey);
      viewAttr.setAttribType(attribType);
      viewAttr.setIntValue(value);
      return viewAttr;
   }

   protected ViewAttrib createViewAttrib(int viewId, int attribType,
      String moduleKey, double value)
   {
      ViewAttrib viewAttr = new ViewAttrib();
      viewAttr.setViewID(viewId);
      viewAttr.setModuleKey(moduleKey);
      viewAttr.setAttribType(attribType);
      viewAttr.setDoubleValue(value);
      return viewAttr;
   }

   protected ViewAttrib createViewAttrib(int viewId, int attribType,
      String moduleKey, String value)
   {
      ViewAttrib viewAttr = new ViewAttrib();
      viewAttr.setViewID(viewId);
      viewAttr.setModuleKey(moduleKey);
      viewAttr.setAttribType(attribType);
      viewAttr.setStringValue(value);
      return viewAttr;
   }

   /**
    * Starts from the organized view of the module, sets its three slice indices from the current
    * slices rounded half up, and puts the given attributes first, followed by the view's own
    * existing attributes.
    */
   protected CView3d createCView3d(String moduleKey, String name,
         LinkedList<ViewAttrib> planarViewAttribs)
   {
      CView3d cview = ((CrossCubeOrientation)m_Orientation).getOrganizedView(moduleKey);
      
      // update x y & z slice indexes from the related modules!
      cview.setSliceX((int)(m_SliceController.getCurrentSlice("X") + 0.5));
      cview.setSliceY((int)(m_SliceController.getCurrentSlice("Y") + 0.5));
      cview.setSliceZ((int)(m_SliceController.getCurrentSlice("Z") + 0.5));
      
      // The given list is extended in place, so the caller's attribute list ends up holding the
      // organized view's attributes too.
      LinkedList<ViewAttrib> crossAttribs = cview.getViewAttributes();
      // append the attributes of the organized view
      if (crossAttribs != null)
         planarViewAttribs.addAll(crossAttribs);
      cview.setViewName(name);
      cview.setViewType(4);
      cview.setViewAttributes(planarViewAttribs);
      return cview;
   }

   /**
    * Variant that names and types the organized view without touching its slices or attributes.
    */
   protected CView3d createCView3d(String moduleKey, String name)
   {
      CView3d cview = ((CrossCubeOrientation)m_Orientation).getOrganizedView(moduleKey);
      cview.setViewName(name);
      cview.setViewType(4);
      return cview;
   }

   /**
    * Returns the first view found whose annotation has this number, or null when none has it.
    */
   public CView3d getView(int annotationNumber)
   {
      CView3d targetCView = null;
      Enumeration e = m_Annotations.keys();
      while (e.hasMoreElements())
      {
         CView3d cview = (CView3d)e.nextElement();
         CAnnotation anno = m_Annotations.get(cview);
         if (anno.getAnnotationNumber() == annotationNumber)
         {
            targetCView = cview;
            break;
         }
      }
      return targetCView;
   }

   /**
    * Renames the first stored view of type 4 whose name equals the old name and replaces its
    * attributes, then writes all views back; nothing happens without an image.
    */
   public void updateView(String oldName, String newName,
      LinkedList<ViewAttrib> attributes)
   {
      if (!m_ImageController.imageAvailable())
         return;

      LinkedList<CView3d> views = m_ImageController.getViews(false);
      for (CView3d view : views)
      {
         // Views are matched by name, so the old name must be exactly the name the view was saved
         // with.
         if (!view.getViewName().equals(oldName) ||
            view.getViewType() != 4)
            continue;
         view.setViewName(newName);
         view.setViewAttributes(attributes);
         // A view with sub view 13 but no attribute 56 loses those sub views and gets its z slice
         // from attribute 8 when present.
         if (view.hasSubView(13))
         {
            ViewAttrib attr = view.getViewAttribute(56);
            if (attr == null)
            {
               view.deleteSubViews(13);
               attr = view.getViewAttribute(8);
               if (attr != null)
                  view.setSliceZ(attr.getIntValue());
            }
         }
         break;
      }
      // All views are stored back even when no view matched.
      m_ImageController.storeViews(0, views, true);
   }

   /**
    * Sends event type 9 under this model's UI key without changing any data.
    */
   public void regenerate()
   {
      fireAnnotationChangeEvent(9, m_UIKey);
   }
   
   /**
    * Creates a RegionModel for the ROI and grows the region from its seed point.
    * @param roi
    * @param orientation
    */
   public void growRegion(ROI3D roi, CubeOrientation orientation)
   {
      // Airway ROIs are first resized around their slice spline and saved; the region is then
      // grown from the ROI's seed point in the given orientation, or in the orientation of the
      // ROI's saved view when none is given.
      long t1 = System.nanoTime();

      boolean airways = roi.getType() == 17
         || roi.getType() == 16;
      
      if (airways)
      {
         setupAirwaysROIForRegionGrow(roi, m_Orientation);
         // The airway box is saved under module key "PS" only if it is done and not yet stored, so
         // the annotation number read next may be one the save just assigned.
         store3DROI("PS");
      }
      
      int annoNumber = roi.getAnnotationNumber();
      
      // When no orientation is given, a new one is set to the view whose annotation number
      // matches; if none matches it keeps its default setup.
      if (orientation == null)
      {
         orientation = m_ImageController.getNewCubeOrientation(0, false);
         Enumeration e = m_Annotations.keys();
         while (e.hasMoreElements())
         {
            CView3d cview = (CView3d)e.nextElement();
            CAnnotation anno = m_Annotations.get(cview);
            if (anno.getAnnotationNumber() == annoNumber)
            {
               orientation.setView(cview);
               break;
            }
         }
      }
      RegionModel model = new RegionModel(roi);
      // The ROI is switched to a region after its model is created and before growing.
      roi.toRegion();
      RegionGrow rg = new RegionGrow(m_ImageController);
      // grow the region
      rg.growFromSeedPoint(model, roi, orientation);
      RxLogWriter.LOG.debug("Alloc + Grow time:"+(float)((System.nanoTime()-t1)/1e6)+" us");
      // The grown model becomes both the current region and a visible one, keyed by annotation
      // number, replacing any earlier model with that number.
      m_CurrentRegionId = annoNumber;
      Integer ID = new Integer(annoNumber);
      model.setId(annoNumber);
      m_AllRegions.put(ID, model);
      m_VisibleRegions.put(ID, model);
      
      // update3DROI writes the grown region's values back into its saved annotation and view name.
      update3DROI(roi);

      // repaint all
      fireAnnotationChangeEvent(13, "E");
   }
   
   /**
    * Widens vMin and vMax to cover every path point; callers start them at ±999999 so the first
    * point sets them, and an empty path leaves them unchanged.
    */
   protected void findExtremesOfPath(Vector<Point3f> path, Point3d vMin, Point3d vMax)
   {
      for (int i = 0; i < path.size(); i++)
      {
         vMin.x = Math.min(vMin.x, path.get(i).x);
         vMax.x = Math.max(vMax.x, path.get(i).x);
         vMin.y = Math.min(vMin.y, path.get(i).y);
         vMax.y = Math.max(vMax.y, path.get(i).y);
         vMin.z = Math.min(vMin.z, path.get(i).z);
         vMax.z = Math.max(vMax.z, path.get(i).z);
      }
   }
   
   /**
    * Makes the ROI an axis-aligned box around the airway slice spline, padded in each direction,
    * and rotates its corners with the "PS" matrix when the orientation has a rotation.
    */
   private void setupAirwaysROIForRegionGrow(ROI3D roi, CubeOrientation orientation)
   {
      Point3d vMin = new Point3d(999999.0, 999999.0, 999999.0);
      Point3d vMax = new Point3d(-999999.0, -999999.0, -999999.0);
      findExtremesOfPath(roi.getAirwaysSliceSpline(), vMin, vMax);

      // Multiplying by the reciprocal of the pixel size turns millimetres into pixels; with 0.5 mm
      // pixels the 40, 20 and 10 mm pads become 80, 40 and 20.
      double pixelToMM = 1.0 / m_ImageController.getPixelSizeMM();
      vMin.x -= 40.0 * pixelToMM;
      vMax.x += 40.0 * pixelToMM;
      vMin.y -= 20.0 * pixelToMM;
      vMax.y += 20.0 * pixelToMM;
      vMin.z -= 10.0 * pixelToMM;
      vMax.z += 10.0 * pixelToMM;
      
      // Corners 0 to 3 go round the low-z face and 4 to 7 round the high-z face in the same order
      // growFreeRegion uses.
      Point3d[] roiCtrls = new Point3d[8];
      roiCtrls[0] = new Point3d(vMin.x, vMin.y, vMin.z);
      roiCtrls[1] = new Point3d(vMax.x, vMin.y, vMin.z);
      roiCtrls[2] = new Point3d(vMax.x, vMax.y, vMin.z);
      roiCtrls[3] = new Point3d(vMin.x, vMax.y, vMin.z);
      roiCtrls[4] = new Point3d(vMax.x, vMin.y, vMax.z);
      roiCtrls[5] = new Point3d(vMin.x, vMin.y, vMax.z);
      roiCtrls[6] = new Point3d(vMin.x, vMax.y, vMax.z);
      roiCtrls[7] = new Point3d(vMax.x, vMax.y, vMax.z);

      if (orientation.rotationSet())
      {
         Point3d[] rotatedRoiCtrls = new Point3d[8];
         RotationMatrix matrix = orientation.getRotationMatrix("PS");
         for (int i = 0; i < roiCtrls.length; i++)
            rotatedRoiCtrls[i] = matrix.rotatePnt(roiCtrls[i]);
         roi.setCtrlPoints(rotatedRoiCtrls);
      }
      else
         roi.setCtrlPoints(roiCtrls);
      roi.updateLabelPositions();
   }
   
   /**
    * Grows a region between the stored planes of the active module, then clears the planes,
    * announces the change with event type 5 and forgets the module.
    */
   public void growCurrentFreeRegion()
   {
      if (m_CurrentFreeRegionModule == null)
         return;
      
      growFreeRegion(m_FreeRegionPlanes, m_CurrentFreeRegionModule, m_Orientation);
      
      m_FreeRegionPlanes.clear();
      fireAnnotationChangeEvent(5, m_CurrentFreeRegionModule);
      m_CurrentFreeRegionModule = null;
   }
   
   /**
    * Grows a region between at least two plane outlines of one module: it sorts planes by slice,
    * finds their padded bounding box, shifts the outlines to start at zero, builds an ROI box in
    * the module's axis layout, and grows and saves the region.
    */
   public void growFreeRegion(HashMap<Integer, FreeROI2D> planes, String moduleKey, 
         CubeOrientation orientation)
   { 
      if (planes.size() < 2 || moduleKey == null)
         return;
      
      long t1 = System.nanoTime();
      
      boolean first = true;
      double m_MinX = 0.0;
      double m_MaxX = 0.0;
      double m_MinY = 0.0;
      double m_MaxY = 0.0;
      double m_MinZ = 0.0;
      double m_MaxZ = 0.0;

      Vector<Vector<Point3d> > pointArray = new Vector<Vector<Point3d> >();
      Vector<Vector<Point3d> > ctrlPointArray = new Vector<Vector<Point3d> >();
      
      // Planes are ordered by slice number so the outlines reach the grower from lowest to highest
      // slice.
      List<Integer> keys = new ArrayList<Integer>(planes.keySet());
      Collections.sort(keys);
      
      for (Integer key : keys)
      {
         FreeROI2D fr2d = planes.get(key);
         Vector<Point3d> points = fr2d.getPoints();
         Vector<Point3d> ctrlPnts = fr2d.getCtrlPnts();
         pointArray.add(points);
         ctrlPointArray.add(ctrlPnts);
         
         // Each plane's extent is widened by one pixel on every side, so the box leaves a border
         // of one around the outlines.
         int minx = fr2d.getMinX() - 1;
         int maxx = fr2d.getMaxX() + 1;
         int miny = fr2d.getMinY() - 1;
         int maxy = fr2d.getMaxY() + 1;
         int minz = fr2d.getMinZ() - 1;
         int maxz = fr2d.getMaxZ() + 1;
         
         // The first plane seeds the bounds; the comparisons that follow then leave them unchanged
         // for that plane.
         if (first)
         {
            m_MinX = minx;
            m_MinY = miny;
            m_MinZ = minz;
            
            m_MaxX = maxx;
            m_MaxY = maxy;
            m_MaxZ = maxz;
            
            first = false;
         }
         
         if (minx < m_MinX)
            m_MinX = minx;
         if (maxx > m_MaxX)
            m_MaxX = maxx;
         
         if (miny < m_MinY)
            m_MinY = miny;
         if (maxy > m_MaxY)
            m_MaxY = maxy;
         
         if (minz < m_MinZ)
            m_MinZ = minz;
         if (maxz > m_MaxZ)
            m_MaxZ = maxz;
      }   
      
      // translate the points to get the region model in 0,0,0 position
      Point3d min = new Point3d(m_MinX + 1.0, m_MinY + 1.0, m_MinZ + 1.0);
      // Subtracting min, the unpadded minimum, moves the lowest outline point to 0; for a plane
      // with getMinX 10, m_MinX is 9, min.x is 10 and a point at x 10 becomes 0. The point objects
      // from getPoints are changed in place.
      for (Vector<Point3d> points : pointArray)
         for (Point3d pnt : points)
            pnt.sub(min);
      
      String freeRegModule = null;
      Color regionColor = null;
      Point3d[] roiCtrls = new Point3d[8]; 
      // Dimensions include the one-pixel border on both sides, for example bounds 9 to 51 give 42.
      Point3d regionDimensions = new Point3d(m_MaxX-m_MinX,m_MaxY-m_MinY,m_MaxZ-m_MinZ);
      
      // Z planes keep their axes as they are, colored blue under module key EOZ.
      if (moduleKey.equals("Z"))
      {
         roiCtrls[0] = new Point3d(m_MinX, m_MinY, m_MinZ);
         roiCtrls[1] = new Point3d(m_MaxX, m_MinY, m_MinZ);
         roiCtrls[2] = new Point3d(m_MaxX, m_MaxY, m_MinZ);
         roiCtrls[3] = new Point3d(m_MinX, m_MaxY, m_MinZ);
         roiCtrls[4] = new Point3d(m_MaxX, m_MinY, m_MaxZ);
         roiCtrls[5] = new Point3d(m_MinX, m_MinY, m_MaxZ);
         roiCtrls[6] = new Point3d(m_MinX, m_MaxY, m_MaxZ);
         roiCtrls[7] = new Point3d(m_MaxX, m_MaxY, m_MaxZ);
         regionColor = Color.BLUE;
         freeRegModule = "EOZ";
      }
      else if (moduleKey.equals("Y"))
      {
         // Y planes swap the plane's second axis and the slice axis, so the box uses the stored z
         // range as 3D y and the y range as 3D z, colored green under EOY.
         roiCtrls[0] = new Point3d(m_MinX, m_MinZ, m_MinY);
         roiCtrls[1] = new Point3d(m_MaxX, m_MinZ, m_MinY);
         roiCtrls[2] = new Point3d(m_MaxX, m_MaxZ, m_MinY);
         roiCtrls[3] = new Point3d(m_MinX, m_MaxZ, m_MinY);
         roiCtrls[4] = new Point3d(m_MaxX, m_MinZ, m_MaxY);
         roiCtrls[5] = new Point3d(m_MinX, m_MinZ, m_MaxY);
         roiCtrls[6] = new Point3d(m_MinX, m_MaxZ, m_MaxY);
         roiCtrls[7] = new Point3d(m_MaxX, m_MaxZ, m_MaxY);
         regionColor = Color.GREEN;
         freeRegModule = "EOY";
      }
      else if (moduleKey.equals("X"))
      {
         // X planes put the stored z range on 3D x, x on y and y on z, colored red under EOX; any
         // other key returns without growing.
         roiCtrls[0] = new Point3d(m_MinZ, m_MinX, m_MinY);
         roiCtrls[1] = new Point3d(m_MaxZ, m_MinX, m_MinY);
         roiCtrls[2] = new Point3d(m_MaxZ, m_MaxX, m_MinY);
         roiCtrls[3] = new Point3d(m_MinZ, m_MaxX, m_MinY);
         roiCtrls[4] = new Point3d(m_MaxZ, m_MinX, m_MaxY);
         roiCtrls[5] = new Point3d(m_MinZ, m_MinX, m_MaxY);
         roiCtrls[6] = new Point3d(m_MinZ, m_MaxX, m_MaxY);
         roiCtrls[7] = new Point3d(m_MaxZ, m_MaxX, m_MaxY);
         regionColor = Color.RED;
         freeRegModule = "EOX";
      }
      else // not supported yet!
      {
         RxLogWriter.LOG.debug("Veird module. Throw not supported exception...");
         return;
      }
      
      // The new ROI uses ROI type 14, the free-region type, and the cube color for its outline.
      ROI3D roi = new ROI3D(m_Stroke, m_CubeColor, true, 
            m_ImageController.getPixelSizeMM(), freeRegModule, 
            14, orientation);
      roi.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(),
            m_ImageController.getSizeZ());
  
      // With a rotation set, each corner is rotated with the matrix of the drawing module before
      // being stored.
      if (orientation.rotationSet())
      {
         Point3d[] rotatedRoiCtrls = new Point3d[8];
         RotationMatrix matrix = orientation.getRotationMatrix(moduleKey);
         for (int i = 0; i < roiCtrls.length; i++)
            rotatedRoiCtrls[i] = matrix.rotatePnt(roiCtrls[i]);
         roi.setCtrlPoints(rotatedRoiCtrls);
      }
      else
         roi.setCtrlPoints(roiCtrls);
      
      roi.updateLabelPositions();
      roi.setEditColor(m_EditColor);
      // Statistics are sampled over the box; the result array is reordered, with elements 0 and 3
      // filling the two double arguments and elements 1 and 2, cast to int, the two int arguments.
      double res[] = m_ImageController.getCubicalHU(roi.getCornerPoint(), roi.getXVec(), 
         roi.getYVec(), roi.getZVec(), roi.getXDim(), roi.getYDim(), roi.getZDim(), false);
      roi.setStatistics(res[0], res[3], (int)res[1], (int)res[2]);
      roi.setRegionColor(regionColor);
      
      // The shifted outlines and the padded dimensions are what the grower receives, so it works
      // in the box's own coordinates.
      RegionModel model = new RegionModel(roi);
      
      RegionGrow rg = new RegionGrow(m_ImageController);
      
      rg.growFromPlanesRegion(model, roi, regionDimensions, orientation, pointArray, 
         moduleKey);
      
      RxLogWriter.LOG.debug("Alloc + Grow time:"+(float)((System.nanoTime()-t1)/1e6)+" us");
      
      // The unshifted control points are saved, not the shifted outline points, so the stored
      // planes can be smoothed again in loadFreeRegion.
      storeFreeRegion(roi, ctrlPointArray, moduleKey, model);
      // repaint all
      fireAnnotationChangeEvent(13, "E");
   }
   
   /**
    * Creates a new RegionModel for the ROI and grows the region again from its seed point.
    * @param roi
    */
   public void redoRegion(ROI3D roi)
   {
      // Drops any cached model for this annotation number, regrows the region from its seed point
      // in the orientation of the ROI's saved view, and writes the result back like growRegion.
      long t1 = System.nanoTime();

      int annoNumber = roi.getAnnotationNumber();
      Integer ID = new Integer(annoNumber);
      // The fresh orientation keeps its default setup when no saved view carries this annotation
      // number.
      CubeOrientation orientation = m_ImageController.getNewCubeOrientation(0, false);
      Enumeration e = m_Annotations.keys();
      while (e.hasMoreElements())
      {
         CView3d cview = (CView3d)e.nextElement();
         CAnnotation anno = m_Annotations.get(cview);
         if (anno.getAnnotationNumber() == annoNumber)
         {
            orientation.setView(cview);
            break;
         }
      }
      
      // The remove calls get the model object as their argument, while the maps are keyed by
      // annotation number; the put calls below replace the entries for this number in any case.
      if (m_AllRegions.containsKey(ID))
      {
         RegionModel model = m_AllRegions.get(ID);
         m_AllRegions.remove(model);
         m_VisibleRegions.remove(model);
      }
      
      // The airway flag computed below is not used by anything later in this method.
      RegionModel model = new RegionModel(roi);
      roi.toRegion();
      boolean airways = roi.getType() == 16 || 
                        roi.getType() == 17;
      RegionGrow rg = new RegionGrow(m_ImageController);
      // grow the region
      rg.growFromSeedPoint(model, roi, orientation);
      RxLogWriter.LOG.debug("Alloc + Grow time:"+(float)((System.nanoTime()-t1)/1e6)+" us");
      m_CurrentRegionId = annoNumber;
      model.setId(annoNumber);
      m_AllRegions.put(ID, model);
      m_VisibleRegions.put(ID, model);
      update3DROI(roi);

      // repaint all
      fireAnnotationChangeEvent(13, "E");
   }
   
   /**
    * Makes a seed-grown region visible again after a reload, reusing the cached model when the ROI
    * has not changed and regrowing it otherwise; an already visible region is left as it is.
    */
   private void loadRegion(ROI3D roi, CubeOrientation orientation)
   {
      int annoNumber = roi.getAnnotationNumber();
      Integer ID = new Integer(annoNumber);
      boolean grow = false;
      
      if (!m_VisibleRegions.containsKey(ID))
      {
         if (m_AllRegions.containsKey(ID))
         {
            RegionModel model = m_AllRegions.get(ID);
            // The changed check decides between regrowing and reusing; a reused model only takes
            // on the ROI's current region color.
            if (model.changed(roi))
            {   
               grow = true;
               m_AllRegions.remove(model);
            }
            else
            {
               model.setColor(roi.getRegionColor());
               m_VisibleRegions.put(ID, model);
           }        
         }
         else 
            grow = true;
         if (grow)
         {
            // Any exception while growing is caught and logged with the ROI id, its corners and
            // its seed point, and the region stays out of both maps.
            try
            {
               RegionModel model = new RegionModel(roi);
               long t1 = System.nanoTime();
               RegionGrow rg = new RegionGrow(m_ImageController);
               boolean airways = roi.getType() == 16
                  || roi.getType() == 17;
                  rg.growFromSeedPoint(model, roi, orientation);
               RxLogWriter.LOG.debug("Alloc + Grow time:"+(float)((System.nanoTime()-t1)/1e6)+" us");
               // Airway regions get their minimum and maximum cross-section areas recomputed after
               // each grow.
               if (airways)
                  updateAirwayROIStats(roi);
               model.setId(annoNumber);
               m_AllRegions.put(ID, model);
               m_VisibleRegions.put(ID, model);

               fireAnnotationChangeEvent(13, "E");
            }
            catch (Exception e)
            {
               // Log output is the only trace of a failed load; no event is sent in that case.
               RxLogWriter.LOG.error("Failed to load region with id " + roi.getId() + " vertices:");
               for (Point3d pnt : roi.getCtrlPoints())
                  RxLogWriter.LOG.error(pnt);
               RxLogWriter.LOG.error("Seed point:\n" + roi.getSeedPoint());
            }
         }
      }
   }
   
   /**
    * Finds the smallest and largest airway area and converts both by the square of the pixel size;
    * with 0.5 mm pixels an area of 100 becomes 25 mm². With no areas the minimum stays at the
    * 999999.9 start value, scaled, and the maximum at 0.
    */
   private void updateAirwayROIStats(ROI3D roi)
   {
      float[] areas = roi.getAirwaysAreas();
      float minArea = 999999.9f;
      float maxArea = 0f;
      for (int i = 0; i < areas.length; i++)
      {
         minArea = Math.min(areas[i], minArea);
         maxArea = Math.max(areas[i], maxArea);
      }
      minArea = (float)(minArea * (m_ImageController.getPixelSizeMM() * 
                                   m_ImageController.getPixelSizeMM()));
      maxArea = (float)(maxArea * (m_ImageController.getPixelSizeMM() *
                                   m_ImageController.getPixelSizeMM()));
      roi.setAirwayStatistics(minArea, maxArea);
   }
   
   /**
    * Rebuilds a free region from its saved plane control points after a reload: cached models are
    * shown again, otherwise the outlines are smoothed, shifted to the box origin and grown.
    */
   private void loadFreeRegion(ROI3D roi, CubeOrientation orientation,
         Vector<Vector<Point3d> > planeCtrlArray, String moduleKey)
   {
      int annoNumber = roi.getAnnotationNumber();
      Integer ID = new Integer(annoNumber);
      boolean grow = false;
      
      // A free region that is already visible is skipped; a cached one is shown again without a
      // change check.
      if (!m_VisibleRegions.containsKey(ID))
      {
         if (m_AllRegions.containsKey(ID))
         {
            RegionModel model = m_AllRegions.get(ID);
            model.setColor(roi.getRegionColor());
            m_VisibleRegions.put(ID, model);
         }
         else 
            grow = true;
         if (grow)
         {   
            RegionModel model = new RegionModel(roi);
            // The box sizes are reordered below into the plane layout growFreeRegion used for each
            // module.
            double xSize = roi.getXDim();
            double ySize = roi.getYDim();
            double zSize = roi.getZDim();
            Point3d regionDimensions = new Point3d();
            Point3d min = new Point3d();
            String freeRegModule = null;
        
            // For X the unrotated first corner is read back into plane order as y, z, x; the added
            // 1.0 undoes the one-pixel border that growFreeRegion put around the box.
            if (moduleKey.equals("EOX") || moduleKey.equals("X"))
            {
               freeRegModule = "X";
               regionDimensions.set(ySize, zSize, xSize);
               RotationMatrix matrix = orientation.getRotationMatrix(freeRegModule);
               Point3d corner = matrix.unrotatePnt(roi.getCtrlPoints()[0]);
               // With no rotation on the orientation, min stays at the origin and regionDimensions
               // keeps zero sizes when none of the three keys matches.
               min.set(corner.y + 1.0, corner.z + 1.0, corner.x + 1.0);
            }
            else if (moduleKey.equals("EOY") || moduleKey.equals("Y"))
            {
               freeRegModule = "Y";
               regionDimensions.set(xSize, zSize, ySize);    
               RotationMatrix matrix = orientation.getRotationMatrix(freeRegModule);
               Point3d corner = matrix.unrotatePnt(roi.getCtrlPoints()[0]);
               min.set(corner.x + 1.0, corner.z + 1.0, corner.y + 1.0);
            }
            else if (moduleKey.equals("EOZ") || moduleKey.equals("Z"))
            { 
               freeRegModule = "Z";
               regionDimensions.set(xSize, ySize, zSize);
               RotationMatrix matrix = orientation.getRotationMatrix(freeRegModule);
               Point3d corner = matrix.unrotatePnt(roi.getCtrlPoints()[0]);
               min.set(corner.x + 1.0, corner.y + 1.0, corner.z + 1.0);
            }
   
            Vector<Vector<Point3d> > planeGeneralPaths = new Vector<Vector<Point3d> >();
            
            // recreate the smooth plane paths from the control points
            for (Vector<Point3d> planeCtrls : planeCtrlArray)
            {
               // Outlines with fewer than two control points cannot form a spline and are dropped.
               if (planeCtrls.size() > 1)
               {
                  // Each outline is rebuilt as a Catmull-Rom spline from its control points with
                  // 30 passed as the sampling argument, then shifted by min like the outlines in
                  // growFreeRegion.
                  Vector<Point3d> generalPath = SplineFactory.createCatmullRom(planeCtrls, 30);
                  
                  for (Point3d pnt : generalPath)
                     pnt.sub(min);
   
                  planeGeneralPaths.add(generalPath);
               }
            }
            // Growing needs at least two usable outlines, the same minimum growFreeRegion
            // requires; otherwise only a debug message is logged and the region stays out of both
            // maps.
            if (planeGeneralPaths.size() > 1)
            {
               long t1 = System.nanoTime();
               RegionGrow rg = new RegionGrow(m_ImageController);
               rg.growFromPlanesRegion(model, roi, regionDimensions, orientation, planeGeneralPaths, 
                                       freeRegModule);
               RxLogWriter.LOG.debug("Alloc + Grow time:"+(float)((System.nanoTime()-t1)/1e6)+" us");
               model.setId(annoNumber);
               m_AllRegions.put(ID, model);
               m_VisibleRegions.put(ID, model);
               fireAnnotationChangeEvent(13, "E");
            }
            else
               RxLogWriter.LOG.debug("Failed to load free region with annotation number " + annoNumber); 
         }
      }
   }

   /**
    * Fills a region model with a box-shaped blob: one bit per voxel in the packed array and one
    * short per voxel in a per-slice array, clearing a 20-voxel corner cube and a border of about
    * five voxels.
    */
   private void createRectangularSpeudoBlob(RegionModel model, int xSize, int ySize, int zSize)
   {
      // The bit array is rounded up to whole bytes; a 30 by 30 by 30 volume has 27000 voxels and
      // needs 3375 bytes.
      int arrayLen = xSize * ySize * zSize;
      int byteArrLen = arrayLen / 8;
      if (arrayLen % 8 != 0)
         byteArrLen++;
      
      short[][] rendArr = new short[zSize][ySize * xSize];
      byte[] blob = new byte[byteArrLen];
      int index = 0;
      int byteIndex = 0;
      int bytePos = 0;
      for (int z = 0; z < zSize; z++)
         for (int y = 0; y < ySize; y++)
            for (int x = 0; x < xSize; x++)
            {
               // Voxels are numbered x first, then y, then z; for xSize 30 and ySize 30 the voxel
               // (2, 1, 1) has index 932, stored in byte 116 at bit 4.
               index = x + y * xSize + z * ySize * xSize;
               byteIndex = index / 8;
               bytePos = index % 8;
               // Cleared voxels are those with x, y and z all below 20, or any coordinate below 5,
               // or any coordinate above its size minus 5; with size 30 that clears 0 to 4 and 26
               // to 29 on each axis.
               if (x < 20 && y < 20 && z < 20 || x > xSize - 5 || y > ySize - 5 || z > zSize - 5 ||
                   x < 5 || y < 5 || z < 5)
               {
                  blob[byteIndex] &= ~(1 << bytePos); 
                  rendArr[z][x + y * xSize] = 0;
               }
               else
               {
                  blob[byteIndex] |= (1 << bytePos); 
                  rendArr[z][x + y * xSize] = 1;
               }
            }
      model.setRegionBlob(blob);
      model.setRendRegionBlob(rendArr);
   }
   
   /**
    * Fills a region model with an ellipsoid blob centred in the volume, with semi-axes five voxels
    * short of half each size; the per-slice array is written with its z order reversed.
    */
   private void createEllipsoidalSpeudoBlob(RegionModel model, int xSize, int ySize, int zSize)
   {
      int arrayLen = xSize * ySize * zSize;
      int byteArrLen = arrayLen / 8;
      if (arrayLen % 8 != 0)
         byteArrLen++;
      
      short[][] rendArr = new short[zSize][ySize * xSize];
      byte[] blob = new byte[byteArrLen];
      // Integer division happens before the subtraction, so xSize 31 gives a semi-axis of 10 and a
      // centre of 15.
      double a = xSize / 2 - 5;
      double b = ySize / 2 - 5;
      double c = zSize / 2 - 5;
      
      double cx = xSize / 2;
      double cy = ySize / 2;
      double cz = zSize / 2;
      double xDiv = a * a;
      double yDiv = b * b;
      double zDiv = c * c;
          
      int index = 0;
      int byteIndex = 0;
      int bytePos = 0;
      for (int z = 0; z < zSize; z++)
         for (int y = 0; y < ySize; y++)
            for (int x = 0; x < xSize; x++)
            {
               index = x + y * xSize + z * ySize * xSize;
               byteIndex = index / 8;
               bytePos = index % 8;
               a = x - cx;
               b = y - cy;
               c = z - cz;
               
               if (a * a / xDiv + b * b / yDiv + c * c / zDiv > 1.0)
               {
                  blob[byteIndex] &= ~(1 << bytePos); 
                  // Slice z is written at row zSize - z - 1, so with zSize 30 slice 0 lands in row
                  // 29.
                  rendArr[zSize - z - 1][x + y * xSize] = 0;
               }
               else
               {
                  blob[byteIndex] |= (1 << bytePos); 
                  rendArr[zSize - z - 1][x + y * xSize] = 1;
               }
            }
      model.setRegionBlob(blob);
      model.setRendRegionBlob(rendArr);
   }
   
   /**
    * Collects the 2D projections of every visible region onto the given slice, skipping regions
    * whose projection is null; the order follows the hash map's iteration.
    */
   public Vector<Region2D> get2DRegionProjection(CubeOrientation orientation, 
                                                 Object dir, int slice)
   {
      Vector<Region2D> regions = new Vector<Region2D>();

      Set<Integer> set = m_VisibleRegions.keySet();
      Iterator<Integer> i = set.iterator(); 
      while(i.hasNext()) 
      { 
         Integer regionId = i.next();
         RegionModel regionModel = m_VisibleRegions.get(regionId);
         if (regionModel != null)
         {
            Region2D region = regionModel.get2DProjection(orientation, dir, slice);
            if (region != null)
               regions.add(region);
         }
      }
      return regions;
   }

   /**
    * Returns the live map of every grown region, which update3DROIs and the grow methods replace
    * or change.
    */
   public HashMap<Integer, RegionModel> getAllRegions()
   {
      return m_AllRegions;
   }
}
