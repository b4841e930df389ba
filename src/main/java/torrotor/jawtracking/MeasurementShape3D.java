/*
 * Builds the Java 3D nodes for one annotation measurement: a sphere for each placed vertex, a
 * camera-facing text label at the first vertex and, unless the annotation type is 61, a line
 * geometry that reads its coordinates from a shared array. Vertices arrive one at a time through
 * addVertex, which scales each one, records its transform-group index and builds the sphere, label
 * and line nodes as slots fill. The caller then fetches the branch groups through the getters to
 * attach them. The arrays are not allocated here and must exist before addVertex is called;
 * updateGeometry flags the shared coordinate array as changed.
 */
package torrotor.jawtracking;

import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.geometry.Text2D;

import java.awt.Color;
import java.awt.Font;

import javax.media.j3d.Appearance;
import javax.media.j3d.Billboard;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.renderer.ControlledShape3D;

import cyrerex.RomexisLookAndFeel;

import sellemex.types.CAnnotation;
import sellemex.typesg.AnnotationVertex;

public abstract class MeasurementShape3D
{
  /**
   * One branch group per vertex slot, stored by createMeasurementSphere under the same index as
   * the vertex.
   */
  protected BranchGroup      [] m_BgSpheres;
  protected BranchGroup         m_BgText;
  protected BranchGroup         m_BgLineArray; 
  /**
   * Storage for the line geometry, handed over by reference, so writing into it moves the line;
   * holds x, y and z for each point and needs at least 3 * m_NumOfLineArrayCoordinates entries.
   */
  protected double           [] m_Coordinates;

  protected LineArray           m_LineArray;
  protected Shape3D             m_LineArrayShape;

  protected Sphere           [] m_Spheres;
  /**
   * A null slot means that vertex has not been placed yet; addVertex always fills the lowest null
   * slot.
   */
  protected Point3d          [] m_Vertices;
  /**
   * For each vertex, the index into the Transform3D arrays passed to the placement methods.
   */
  protected int              [] m_TfxGroups;
  
  protected CAnnotation         m_CAnnotation;

  /**
   * Left at 0, the finish check in addVertex never matches, so a real count must be set before
   * vertices arrive.
   */
  protected int                 m_NumOfVertices = 0;
  protected int                 m_NumOfLineArrayCoordinates = 0;

  protected boolean             m_IsFinished = false;
  
  public MeasurementShape3D(CAnnotation cannotation)
  {
    m_CAnnotation = cannotation;
  }

  public abstract void updateCoordinates(Point3d point, Transform3D tfx);
  public abstract void updateCoordinates(Transform3D[] tfx);

  public CAnnotation getCAnnotation()
  {
    return m_CAnnotation;
  }

  public boolean isFinished()
  {
    return m_IsFinished;
  }

  /**
   * Places the vertex in the first empty slot and returns whether that slot was the last expected
   * one; if every slot is already filled, nothing is stored and the current finished flag is
   * returned.
   */
  public boolean addVertex(AnnotationVertex vertex, int tfxGroup, Transform3D[] tfx)
  {
    for (int i=0; i<m_Vertices.length; i++)
    {
      if (m_Vertices[i] != null) continue;
      // Coordinates are scaled by 1/1000, so a vertex at (1500, 0, -250) is stored as (1.5, 0,
      // -0.25).
      m_Vertices[i] = new Point3d(vertex.getX() / 1000.0, vertex.getY() / 1000.0, vertex.getZ() / 1000.0);
      m_TfxGroups[i] = tfxGroup;
      m_Spheres[i] = createMeasurementSphere(i, tfx);
      // With m_NumOfVertices = 2, the first call fills slot 0 and the second fills slot 1, which
      // sets the flag.
      if (i == m_NumOfVertices-1) m_IsFinished = true;
      // The label hangs on the first vertex, so it is built as soon as that vertex exists.
      if (i == 0) createMeasurementText(tfx);
      break;
    }
    // The second slot is still empty only right after the first vertex is placed, so the line is
    // built once per measurement, with every point starting at that vertex.
    if (m_CAnnotation.getType() != 61 && m_Vertices[1] == null)
    {
      createMeasurementLineArrays(tfx);
    }
    return m_IsFinished;
  }

  public BranchGroup[] getSphereBranchGroups()
  {
    return m_BgSpheres;
  }
  public BranchGroup getLineArrayBranchGroup()
  {
    return m_BgLineArray;
  }
  public BranchGroup getTextBranchGroup()
  {
    return m_BgText;
  }

  public int getNumOfVertices()
  {
    return m_NumOfVertices;
  }

  /**
   * Recolours every sphere and the line with the annotation colour; it expects each sphere slot to
   * be filled, and it rebuilds the label because the colour is baked into the Text2D when it is
   * created.
   */
  public void updateMeasurementColor(Transform3D[] tfx)
  {
    // set color of spheres
    Color colorLineArray = m_CAnnotation.getColor();
    // remember: material-colors are [0..1], not [0..255]
    float[] measureColor = {0.8f, 0.2f, 0.2f};
    // Overwrites the default components with the annotation colour on the 0..1 scale that the
    // material needs.
    colorLineArray.getColorComponents(measureColor);
    for (Sphere sph : m_Spheres)
    {
      Material mat = sph.getAppearance().getMaterial();
      Color3f ambientColor = new Color3f(measureColor[0], measureColor[1], measureColor[2]);
      Color3f diffuseColor = new Color3f(measureColor[0], measureColor[1], measureColor[2]);
      mat.setAmbientColor(ambientColor);
      mat.setDiffuseColor(diffuseColor);
    }
    if (m_LineArrayShape != null)
    {
      ColoringAttributes atrCol = new ColoringAttributes(new Color3f(measureColor[0], measureColor[1], measureColor[2]), ColoringAttributes.SHADE_FLAT);
      Appearance appLine = m_LineArrayShape.getAppearance();
      appLine.setColoringAttributes(atrCol);
    }
    // Rebuilding creates a new m_BgText, so the caller must fetch and attach it again; the old
    // group is not detached here.
    if (m_Text2D != null) createMeasurementText(tfx);
  }

  private Text2D m_Text2D;
  /**
   * Only valid once the first vertex has created the label.
   */
  public void updateMeasurementText()
  {
    m_Text2D.setString(m_CAnnotation.getText());
  }

  /**
   * Builds the line so that every point sits on the first vertex, transformed by that vertex's
   * group, until updateCoordinates spreads the points out.
   */
  protected void createMeasurementLineArrays(Transform3D[] tfx)
  {
    Point3d p = new Point3d(m_Vertices[0]);
    tfx[m_TfxGroups[0]].transform(p);

    // determine coordinates
    for (int i=0; i<m_NumOfLineArrayCoordinates; i++)
    {
      m_Coordinates[i*3+0] = p.x;
      m_Coordinates[i*3+1] = p.y;
      m_Coordinates[i*3+2] = p.z;
    }
    // BY_REFERENCE makes m_Coordinates the live data, so later writes show up without copying the
    // array into the geometry.
    m_LineArray = new LineArray(m_NumOfLineArrayCoordinates, LineArray.COORDINATES | GeometryArray.BY_REFERENCE);
    m_LineArray.setCapability(0);
    m_LineArray.setCapability(1);
    m_LineArray.setCapability(21);
    m_LineArray.setCapability(19);
    m_LineArray.setCoordRefDouble(m_Coordinates);

    // set line-color
    Appearance appLine = new Appearance();
    LineAttributes atrApp = new LineAttributes();
    atrApp.setLineWidth(2.0f);
    ColoringAttributes atrCol = new ColoringAttributes(new Color3f(m_CAnnotation.getColor()), ColoringAttributes.SHADE_FLAT);
    TransparencyAttributes transAttr = new TransparencyAttributes();
    transAttr.setTransparency(0.0f);

    appLine.setColoringAttributes(atrCol);
    appLine.setLineAttributes(atrApp);
    appLine.setTransparencyAttributes(transAttr);
    appLine.setCapability(9);

    m_LineArrayShape = new Shape3D(m_LineArray, appLine);
    m_LineArrayShape.setCapability(19);

    // measurement root
    m_BgLineArray = new BranchGroup();
    m_BgLineArray.setCapability(17);
    m_BgLineArray.addChild(m_LineArrayShape);
  }
  /**
   * Puts a sphere of radius 1.5 at the stored vertex, using the transform T of its group as T
   * times translate(T⁻¹·p). Its centre lands on p and its orientation follows T; with T a pure
   * shift by (10,0,0) and p = (12,0,0), the translation is (2,0,0) and the result is (12,0,0).
   */
  protected Sphere createMeasurementSphere(int index, Transform3D[] tfx)
  { 
    Point3d point = new Point3d(m_Vertices[index]);

    Transform3D temp = new Transform3D(tfx[m_TfxGroups[index]]);
    temp.invert();
    temp.transform(point);
    
    Transform3D t = new Transform3D();
    t.setTranslation(new Vector3d(point.x, point.y, point.z));
    Transform3D t2 = new Transform3D(tfx[m_TfxGroups[index]]);
    t2.mul(t);
    
    Sphere sphere = new Sphere(1.5f);
    Color3f color = new Color3f(m_CAnnotation.getColor());
    // The appearance carries its own Material, which updateMeasurementColor later changes in
    // place.
    Appearance sphereAppearance = ControlledShape3D.createAppearance(color.x, color.y, color.z);
    sphere.setCapability(19);
    sphere.setCapability(15);
    sphere.setAppearance(sphereAppearance);
    
    TransformGroup pointTransformGroup = new TransformGroup();
    pointTransformGroup.setCapability(18);
    pointTransformGroup.setCapability(14);
    pointTransformGroup.setCapability(12);
    pointTransformGroup.setCapability(13);
    pointTransformGroup.setTransform(t2);
    
    pointTransformGroup.addChild(sphere);

    BranchGroup bgSphere = new BranchGroup();
    bgSphere.setCapability(17);
    bgSphere.addChild(pointTransformGroup);
    
    m_BgSpheres[index] = bgSphere;
    
    return sphere;
  }
  
  /**
   * Uses the same placement as the spheres, at vertex 0, and replaces any earlier text branch
   * group.
   */
  protected void createMeasurementText(Transform3D[] tfx)
  {
    Point3d point = new Point3d(m_Vertices[0]);

    Transform3D temp = new Transform3D(tfx[m_TfxGroups[0]]);
    temp.invert();
    temp.transform(point);
    
    Transform3D t = new Transform3D();
    t.setTranslation(new Vector3d(point.x, point.y, point.z));
    Transform3D t2 = new Transform3D(tfx[m_TfxGroups[0]]);
    t2.mul(t);

    TransformGroup textTransformGroup = createBillBoard(t2);
    
    m_BgText = new BranchGroup();
    m_BgText.setCapability(17);
    m_BgText.addChild(textTransformGroup);
  }
  
  /**
   * Builds the hierarchy: an outer group with the placement transform, then an inner group holding
   * the Text2D and a Billboard behaviour that turns the inner group to face the viewer.
   */
  private TransformGroup createBillBoard(Transform3D tfx)
  {
    // Create billboard
    BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1000.0);
    Color3f color = new Color3f(m_CAnnotation.getColor());
    
    // Uses the application's font face at size 1200, bold; the text and colour come from the
    // annotation.
    m_Text2D = new Text2D(m_CAnnotation.getText(), color, RomexisLookAndFeel.getFont().getFontName(), 1200, Font.BOLD);
    m_Text2D.setCapability(14);
    m_Text2D.setCapability(15);
    m_Text2D.setCapability(18);
    m_Text2D.setCapability(19);
    m_Text2D.getAppearance().setCapability(2);
    m_Text2D.getAppearance().setCapability(3);
    m_Text2D.getAppearance().getTexture().setCapability(4);
    m_Text2D.getAppearance().getTexture().setCapability(7);
    m_Text2D.getAppearance().setCapability(8);
    m_Text2D.getAppearance().setCapability(9);
    
    TransformGroup billBoardGroup = new TransformGroup();
    billBoardGroup.setCapability(18);
    
    billBoardGroup.addChild(m_Text2D);
    
    // create Billboard
    Billboard billBoard = new Billboard(billBoardGroup, Billboard.ROTATE_ABOUT_POINT, new Vector3f(0.0f, 0.0f, 0.0f));
    // The behaviour only runs while the view is inside a sphere of radius 1000 around the origin.
    billBoard.setSchedulingBounds(bounds);

    // transformation group and transformation
    TransformGroup tfxGroup = new TransformGroup(tfx);
    tfxGroup.setCapability(12);
    tfxGroup.setCapability(13);
    
    tfxGroup.addChild(billBoardGroup);
    billBoardGroup.addChild(billBoard);
    
    return tfxGroup;
  }

  /**
   * Calls updateData with an empty updater, which marks the by-reference coordinates as changed so
   * the renderer rereads m_Coordinates.
   */
  protected void updateGeometry()
  {
    if (m_LineArray != null)
    {
      LineArray geometryArray = m_LineArray;
      geometryArray.updateData(new GeometryUpdater() {
        @Override
        public void updateData(Geometry geometry) {}
      });
    }
  }
}
