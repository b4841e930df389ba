package torrotor.ui;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.geom.Point2D;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.JCheckBox;
import javax.swing.JToggleButton;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import belsatec.implant.ModelChangeListener;
import belsatec.uikit.RxTextField;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.RendererPanelRT;
import ralradex.tools.RxLogWriter;
import sellemex.tools.RxMeshTools;

/**
 * Lets the user paint over dental models to choose which vertices belong to the guide or are
 * marked for tooth extraction. It also colours models by how well they face the insertion
 * direction.
 */
public class GuideCreation implements IDrawListener, ModelChangeListener {
    RendererPanelRT m_RendererPanel;
    OptionsDialog m_OptionsDialog;

    Vector3d m_InsertionDirection;

    short[][] m_VoxelBuf;

    JCheckBox removeArea;
    JCheckBox toothExtraction;
    JCheckBox m_useInnerSurface;

    JToggleButton m_SetStrutMode;
    boolean m_ExtractionInUse = false;

    float pixelsize;
    double gen_scale = 1;

    Point3f[] transformed_coords;

    float[] m_ColorBackup;
    // per vertex: bit 1 = kept in the guide, bit 2 = marked for tooth extraction
    byte[] m_SelectedTriangles;
    boolean m_FillMode;

    RxTextField offset;

    float minx = 1e9f, maxx = -1e9f, miny = 1e9f, maxy = -1e9f, minz = 1e9f, maxz = -1e9f;

    final GuideParams guideParams = new GuideParams();

    float m_XOB = 0, m_YOB = 0, m_ZOB = 0;

    int points = 0;


    /**
     * Marks the vertices under the painted overlay pixels of every visible dental model. A
     * right-button stroke or the remove-area box deselects instead. In strut mode, it draws a
     * strut along the ray instead.
     */
    @Override
    public void drawingDone(ArrayList<Point2D.Double> points, Point3d eyepos,
                            Vector3d ray, boolean right_mouse) {
        if(m_SetStrutMode.isSelected()){
            drawStrut(eyepos, new Point3d(ray));

            m_RendererPanel.update();
            return;
        }
        Vector<ControlledOverlay3D> cs = m_RendererPanel.getCubeRenderer().getControlledShapes();
        m_VoxelBuf = null;
        enableModifyTools(false);
        m_RendererPanel.m_RayTracingPanel.clearGuideTextBuffer();
        m_RendererPanel.m_RayTracingPanel.revertRemoveMode();
        for (ControlledOverlay3D c:cs) {
            if(!(c instanceof ControlledOverlay3D)) continue;
            if(!c.isDentalModel() || !c.isVisible()) continue;
            Shape3D shape = c.getShape();
            Geometry geom = shape.getGeometry();
            if(!(geom instanceof IndexedTriangleArray)){
                continue;
            }
            IndexedTriangleArray ta = (IndexedTriangleArray)geom;
            Transform3D tf = new Transform3D();
            c.getTransform(tf);

            int vc = ta.getVertexCount();
            // The projection below assumes unscaled voxel coordinates, so gen_scale must be 1
            // before the coordinates are computed.
            gen_scale = 1;

            // This has an effect only while transformed_coords is null. Afterwards the cached
            // coordinates are reused as they are.
            calcTransformedCoords(ta, tf, true);

            int projection_plane_w = m_RendererPanel.m_RayTracingPanel.getWidth();
            int projection_plane_h = m_RendererPanel.m_RayTracingPanel.getHeight();
            int hw = (projection_plane_w/2);
            int hh = (projection_plane_h/2);
            Vector3d[] vecs = m_RendererPanel.m_RayTracingPanel.getEyeVector(hw,hh,true);
            Vector3d[] vecs2 = m_RendererPanel.m_RayTracingPanel.getEyeVector(hw+1,hh,true);
            Vector3d[] vecs3 = m_RendererPanel.m_RayTracingPanel.getEyeVector(hw,hh+1,true);
            // One bucket of vertex indices per screen pixel. It is filled lazily, so pixels that
            // no vertex projects onto stay null.
            ArrayList<Integer>indices[][] = new ArrayList[projection_plane_h][projection_plane_w];
            Vector3d normal = vecs[0];
            // The difference between the [1] vectors of horizontally adjacent pixels is the world
            // step of one screen pixel. Its length becomes zoom_scale, and once normalized it is
            // the screen x axis. plane_y is built the same way from the vertically adjacent pixel.
            Vector3d plane_x = vecs2[1];
            plane_x.x -= vecs[1].x;
            plane_x.y -= vecs[1].y;
            plane_x.z -= vecs[1].z;
            Vector3d plane_y = vecs3[1];
            plane_y.x -= vecs[1].x;
            plane_y.y -= vecs[1].y;
            plane_y.z -= vecs[1].z;
            double zoom_scale = plane_x.length();
            RxLogWriter.LOG.debug("NORMAL:"+normal);
            RxLogWriter.LOG.debug("PLANE_X:"+plane_x);
            RxLogWriter.LOG.debug("PLANE_Y:"+plane_y);
            plane_x.normalize();
            plane_y.normalize();
            Vector3d proj = new Vector3d();
            float colors[] = getColors(ta);
            RxLogWriter.LOG.debug("Vertex count:"+vc+":colors:"+colors.length+":c/3:"+(colors.length/3)+":transformed:"+transformed_coords.length);
            int hits = 0;
            int index = 0;
            getVoxelCube();
            double zm1 = guideParams.dataZs-1;
            int xs = guideParams.dataXs;
            int ys = guideParams.dataYs;
            int zs = guideParams.dataZs;
            double m_CenterX = xs/2.0;
            double m_CenterY = ys/2.0;
            double m_CenterZ = zs/2.0;
            int[] data = ((DataBufferInt)m_RendererPanel.m_RayTracingPanel.m_PaintOverlay2.getRaster().getDataBuffer()).getData();
            if(!m_FillMode) {
                Arrays.fill(data, 0);
            }
            Vector3d wpos = new Vector3d();
            // project every vertex onto the view plane and bucket it by pixel
            for(Point3f p:transformed_coords) {
                // This undoes the voxel conversion of calcTransformedCoords: flip z back, centre
                // on the cube and scale by pixelsize to world units. The offsets then shift the
                // vertex the same way the volume is shifted.
                wpos.x = (p.x-m_CenterX)*pixelsize;
                wpos.y = (p.y-m_CenterY)*pixelsize;
                wpos.z = ((zm1-p.z)-m_CenterZ)*pixelsize;
                wpos.x += (m_XOB*pixelsize);
                wpos.y += (m_YOB*pixelsize);
                wpos.z -= (m_ZOB*pixelsize);
                proj.x = wpos.x-vecs[1].x;
                proj.y = wpos.y-vecs[1].y;
                proj.z = wpos.z-vecs[1].z;
                double x = proj.dot(plane_x);
                double y = proj.dot(plane_y);
                // This converts a plane offset to a pixel relative to the centre. For example,
                // with zoom_scale 0.2 and x = 1.0, the result is 5 pixels right of centre: ix =
                // 405 on an 800-pixel-wide panel.
                int ix = ((int)(x/zoom_scale+0.5))+hw;
                int iy = ((int)(y/zoom_scale+0.5))+hh;
                if(ix < 0 || ix >= projection_plane_w || iy < 0 || iy >= projection_plane_h) {
                    // outside the projection plane
                } else {
                    hits++;
                    if(indices[iy][ix] == null) {
                        indices[iy][ix] = new ArrayList<Integer>(10);
                    }
                    // The value stored is the position in transformed_coords, and it is used below
                    // as the vertex index into colors and m_SelectedTriangles.
                    indices[iy][ix].add(index);
                }
                index++;
            }
            RxLogWriter.LOG.debug("HITS:"+hits);
            boolean remove = false;
            if(removeArea.isSelected() || right_mouse) {
                remove = true;
            }

            // In fill mode, colours and selection bits carry over between strokes. The overlay is
            // cleared only after it has been applied.
            if(m_ColorBackup != null) {
                if(!m_FillMode) {
                    // Outside fill mode, each stroke starts from the undimmed backup with
                    // everything dimmed by 3. Only this stroke's selection is brightened again.
                    System.arraycopy(m_ColorBackup, 0, colors, 0, colors.length);
                    for(int i=0;i<colors.length;i++) colors[i] /= 3.0f;
                }
            } else {
                m_ColorBackup = new float[colors.length];
                System.arraycopy(colors, 0, m_ColorBackup, 0, colors.length);
                // On the first stroke, a remove or extraction stroke leaves the model at full
                // brightness, because everything starts as kept. The fill-mode branch below sets
                // bit 1 on every vertex to match.
                if(!remove && !toothExtraction.isSelected()) {
                    for(int i=0;i<colors.length;i++) colors[i] /= 3.0f;
                }
            }
            if(m_FillMode) {
                if(m_SelectedTriangles == null) {
                    // One entry per vertex, because colors holds three floats per vertex.
                    m_SelectedTriangles = new byte[colors.length/3];
                    if(remove || toothExtraction.isSelected()) Arrays.fill(m_SelectedTriangles, (byte)1);
                }
            } else {
                m_SelectedTriangles = new byte[colors.length/3];
            }

            hits = 0;

            for(int y=0;y<projection_plane_h;y++) {
                for(int x=0;x<projection_plane_w;x++) {
                    int offset = (y*projection_plane_w)+x;
                    // Only the lowest 8 bits of each ARGB overlay pixel decide whether the stroke
                    // covered it. Any nonzero value there counts as painted.
                    int oldv = data[offset]&0xff;
                    if(oldv <= 0 || indices[y][x] == null) {
                        continue;
                    }
                    hits++;
                    ArrayList<Integer> incs = indices[y][x];
                    if(incs != null) {
                        for(Integer ind:incs) {
                            int tri = ind.intValue();
                            if(toothExtraction.isSelected()) {
                                if(remove) {
                                    // Each selection bit is checked before the colour is scaled,
                                    // so a vertex covered by several pixels or strokes is scaled
                                    // only once per transition. Without the check, the brightness
                                    // would compound.
                                    if((m_SelectedTriangles[tri]&2) != 0) {
                                        // Clearing bit 2 keeps bit 1, and the factor of 10 undoes
                                        // the earlier divide by 10, so the guide brightness (kept
                                        // or dimmed by 3) comes back.
                                        m_SelectedTriangles[tri] &= 1;
                                        colors[(tri*3)+0] *= 10.0f;
                                        colors[(tri*3)+1] *= 10.0f;
                                        colors[(tri*3)+2] *= 10.0f;
                                    }
                                } else {
                                    if((m_SelectedTriangles[tri]&2) == 0) {
                                        m_SelectedTriangles[tri] |= 2;
                                        colors[(tri*3)+0] /= 10.0f;
                                        colors[(tri*3)+1] /= 10.0f;
                                        colors[(tri*3)+2] /= 10.0f;
                                        m_ExtractionInUse = true;
                                    }
                                }
                            } else {
                                if(remove) {
                                    if((m_SelectedTriangles[tri]&1) != 0) {
                                        // Clearing bit 1 keeps the extraction mark in bit 2.
                                        // Removed vertices end at a third of their kept
                                        // brightness.
                                        m_SelectedTriangles[tri] &= 2;
                                        colors[(tri*3)+0] /= 3.0f;
                                        colors[(tri*3)+1] /= 3.0f;
                                        colors[(tri*3)+2] /= 3.0f;
                                    }
                                } else {
                                    if((m_SelectedTriangles[tri]&1) == 0) {
                                        m_SelectedTriangles[tri] |= 1;
                                        colors[(tri*3)+0] *= 3.0f;
                                        colors[(tri*3)+1] *= 3.0f;
                                        colors[(tri*3)+2] *= 3.0f;
                                    }
                                }

                            }
                        } //for inc
                    } //incs!= null
                } //for x
            } //for y

            if(m_FillMode) Arrays.fill(data, 0);
            RxLogWriter.LOG.debug("HITS:"+hits);

            shape.getAppearance().getMaterial().setAmbientColor(0.25f, 0.25f, 0.25f);
            shape.getAppearance().getMaterial().setDiffuseColor(0.5f, 0.5f, 0.5f);
            shape.getAppearance().getMaterial().setSpecularColor(1,1,1);

            if((ta.getVertexFormat()&(GeometryArray.BY_REFERENCE)) > 0) {
                // By-reference geometry takes the array itself. Otherwise the colours are copied
                // into the geometry.
                ta.setColorRefFloat(colors);
            } else {
                ta.setColors(0,colors);
            }
            m_RendererPanel.updateJava3D();
        } //for controlledshapes
    }

    /**
     * Returns one new point per vertex. In by-reference geometry without a float or double
     * coordinate array, all points stay at the origin.
     */
    private Point3f[] getCoordinates(GeometryArray ta) {
        int i = ta.getVertexCount();
        Point3f[] coords3f = new Point3f[i];
        for(int j=0;j<i;j++) coords3f[j] = new Point3f();
        if((ta.getVertexFormat()&(GeometryArray.BY_REFERENCE)) > 0) {
            float[] ref = ta.getCoordRefFloat();
            if(ref != null) {
                for(int j=0;j<coords3f.length;j++) {
                    coords3f[j].x = ref[(j*3)+0];
                    coords3f[j].y = ref[(j*3)+1];
                    coords3f[j].z = ref[(j*3)+2];
                }
            } else {
                double[] refd = ta.getCoordRefDouble();
                if(refd != null) {
                    for(int j=0;j<coords3f.length;j++) {
                        coords3f[j].x = (float)refd[(j*3)+0];
                        coords3f[j].y = (float)refd[(j*3)+1];
                        coords3f[j].z = (float)refd[(j*3)+2];
                    }
                }
            }
        } else {
            ta.getCoordinates(0,coords3f);
        }
        return coords3f;
    }

    private float[] getNormals(GeometryArray ta) {
        int vc = ta.getVertexCount();
        float[] normals = new float[vc*3];
        if((ta.getVertexFormat()&(GeometryArray.BY_REFERENCE)) > 0) {
            float[] ref = ta.getNormalRefFloat();
            if(ref != null) {
                for(int j=0;j<normals.length;j++) {
                    normals[j] = ref[j];
                }
            } else {
                double[] refd = ta.getCoordRefDouble();
                if(refd != null) {
                    for(int j=0;j<normals.length;j++) {
                        normals[j] = (float)refd[j];
                    }
                }
            }
        } else {
            ta.getNormals(0,normals);
        }
        return normals;
    }

    /**
     * Assumes three colour components per vertex. By-reference geometry without a float colour
     * array yields all zeros.
     */
    private float[] getColors(GeometryArray ta) {
        int vc = ta.getVertexCount();
        float[] colors = new float[vc*3];
        if((ta.getVertexFormat()&(GeometryArray.BY_REFERENCE)) > 0) {
            float[] ref = ta.getColorRefFloat();
            if(ref != null) {
                for(int j=0;j<colors.length;j++) {
                    colors[j] = ref[j];
                }
            }
        } else {
            ta.getColors(0,colors);
        }
        return colors;
    }

    /**
     * Fills transformed_coords once, in voxel units with z flipped. Example: pixelsize 0.2, x = 10
     * gives 50; z = 4 in a cube of 401 slices gives 400 - 20 = 380. When m_SelectedTriangles
     * exists, only vertices with bit 1 are kept. If none are kept, it returns false and
     * transformed_coords stays null.
     */
    private boolean calcTransformedCoords(IndexedTriangleArray ta, Transform3D tf, boolean resetExtremes) {
        int i = ta.getVertexCount();
        if(transformed_coords == null) {
            Point3f[] coords3f = getCoordinates(ta);

            if(m_SelectedTriangles != null) {
                int nondisabled = 0;
                for(int di=0;di<m_SelectedTriangles.length;di++) {
                    if((m_SelectedTriangles[di]&1) != 0) {
                        nondisabled++;
                    }
                }
                Point3f[] tp = new Point3f[nondisabled];
                RxLogWriter.LOG.debug("GuideCreation:calcTransformedCoords:retaining "+nondisabled+" triangles out of original "+(i/3));
                if(nondisabled < 1) return false; //all triangles of the model have been removed
                int count = 0;
                for(int di=0;di<m_SelectedTriangles.length;di++) {
                    if((m_SelectedTriangles[di]&1) != 0) {
                        tp[count] = coords3f[di];
                        count++;
                    }
                }
                transformed_coords = tp;
                i = nondisabled;
                // Without a reset, the bounding box keeps growing across calls.
                if(resetExtremes) {
                    minx = 1e9f;
                    maxx = -1e9f;
                    miny = 1e9f;
                    maxy = -1e9f;
                    minz = 1e9f;
                    maxz = -1e9f;
                }
            } else {
                transformed_coords = coords3f;
            }
            float zm1 = getVoxelCube().getSizeZ()-1;
            for (int j=0;j<i;j++) {
                // The points come fresh from getCoordinates, so transforming them in place leaves
                // the geometry untouched.
                tf.transform(transformed_coords[j]);
                transformed_coords[j].z = transformed_coords[j].z/pixelsize;
                transformed_coords[j].y = transformed_coords[j].y/pixelsize;
                transformed_coords[j].x = transformed_coords[j].x/pixelsize;
                transformed_coords[j].z = zm1-transformed_coords[j].z;
                transformed_coords[j].z *= gen_scale;
                transformed_coords[j].y *= gen_scale;
                transformed_coords[j].x *= gen_scale;

                if(transformed_coords[j].z < minz) minz = transformed_coords[j].z;
                if(transformed_coords[j].z > maxz) maxz = transformed_coords[j].z;
                if(transformed_coords[j].y < miny) miny = transformed_coords[j].y;
                if(transformed_coords[j].y > maxy) maxy = transformed_coords[j].y;
                if(transformed_coords[j].x < minx) minx = transformed_coords[j].x;
                if(transformed_coords[j].x > maxx) maxx = transformed_coords[j].x;
            }
            RxLogWriter.LOG.debug("BOUNDING BOX2:X:"+minx+"-"+maxx+" Y:"+miny+"-"+maxy+" Z:"+minz+"-"+maxz);
        }
        return true;
    }

    private void calcInsertion(boolean get_new_vec) {
        if(get_new_vec) {
            setNewInsertionDirection();
            if(m_useInnerSurface.isSelected()) {
                // Inverting the model can take a while, so the wait cursor is shown until it
                // finishes.
                m_OptionsDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                invertModel();
                m_OptionsDialog.setCursor(Cursor.getDefaultCursor());
            }
        }
        calcInsertionDirectionTriangleColoring();
    }

    private void setNewInsertionDirection() {
        m_InsertionDirection = m_RendererPanel.m_RayTracingPanel.getEyeVector(-1,-1,true)[0];
        // Normalized so that the dot product with unit normals below is a cosine.
        m_InsertionDirection.normalize();
        RxLogWriter.LOG.debug("MIDDLE RAY:"+m_RendererPanel.m_RayTracingPanel.getEyeVector(-1,-1,true)[0]);
    }

    private void calcInsertionDirectionTriangleColoring() {
        Vector<ControlledOverlay3D> cs = m_RendererPanel.getCubeRenderer().getControlledShapes();
        for (ControlledOverlay3D c:cs) {
            RxLogWriter.LOG.debug("ControlledShape3D:"+c.getClass().getName());
            if(!(c instanceof ControlledOverlay3D)) continue;
            if(!c.isDentalModel() || !c.isVisible()) continue;
            Shape3D shape = c.getShape();
            Geometry geom = shape.getGeometry();
            if(!(geom instanceof IndexedTriangleArray)){
                RxLogWriter.LOG.debug("GEOM:"+geom.getClass().getName());
                continue;
            }
            IndexedTriangleArray ta = (IndexedTriangleArray)geom;
            int vc = ta.getVertexCount();
            float[] normals = getNormals(ta);
            float[] colors = new float[3*vc];
            Vector3d direction = new Vector3d(m_InsertionDirection);
            if(m_useInnerSurface.isSelected()) direction.scale(-1);
            Transform3D xform = new Transform3D();
            c.getTransform(xform);
            // Normals are in model space, so the direction is moved into model space through the
            // inverse model transform. It is then negated, so that faces turned toward the viewer
            // give a positive dot product.
            xform.invert();
            xform.transform(direction);
            direction.x = -direction.x;
            direction.y = -direction.y;
            direction.z = -direction.z;
            Vector3d normal = new Vector3d();
            // color each vertex from red to green by how well its normal faces the insertion direction
            for(int i=0;i<vc;i++) {
                normal.x = normals[(i*3)+0];
                normal.y = normals[(i*3)+1];
                normal.z = normals[(i*3)+2];
                // Example: a cosine of 0.3 becomes 0.191, giving red 1 and green 0.76. A cosine of
                // 0.6 becomes 0.382, giving red 0.47 and green 1. From a cosine of about 0.785
                // upward the colour is pure green. Back faces stay red.
                double dir = direction.dot(normal);
                if(dir < 0) dir = 0;
                dir /= (Math.PI/2);
                if(dir > 0.5) dir = 0.5;
                float fr = 0, fg = 1, fb = 0;
                if(dir > 0.25) {
                    dir -= 0.25;
                    dir *= 4;
                    fr = (float)(1.0-dir);
                } else {
                    dir *= 4;
                    fr = 1;
                    fg = (float)dir;
                }
                colors[(i*3)+0] = fr;
                colors[(i*3)+1] = fg;
                colors[(i*3)+2] = fb;
                // Vertices that are not kept are dimmed by 3, matching the brightness scheme used
                // while drawing.
                if(m_SelectedTriangles != null) {
                    int tri = i;
                    if((m_SelectedTriangles[tri]&1) == 0) {
                        colors[(i*3)+0] /= 3.0f;
                        colors[(i*3)+1] /= 3.0f;
                        colors[(i*3)+2] /= 3.0f;
                    }
                }
            }
            Appearance a = shape.getAppearance();
            if(a != null) {
                Material m = a.getMaterial();
                if(m != null) {
                    shape.getAppearance().getMaterial().setAmbientColor(0.25f, 0.25f, 0.25f);
                    shape.getAppearance().getMaterial().setDiffuseColor(0.5f, 0.5f, 0.5f);
                    shape.getAppearance().getMaterial().setSpecularColor(1,1,1);
                } else {
                    RxLogWriter.LOG.debug("GuideCreation:calcInsertionDirectionTriangleColoring:shape Material is null!"+c.getColor());
                    // A shape without a material gets a fresh appearance in the model's colour.
                    a = RxMeshTools.createIOScanAppearance(c.getColor());
                    shape.setAppearance(a);
                }
            } else {
                RxLogWriter.LOG.debug("GuideCreation:calcInsertionDirectionTriangleColoring:shape Appearance is null!"+c.getColor());
                a = RxMeshTools.createIOScanAppearance(c.getColor());
                shape.setAppearance(a);
            }

            if((ta.getVertexFormat()&(GeometryArray.BY_REFERENCE)) > 0) {
                ta.setColorRefFloat(colors);
            } else {
                ta.setColors(0,colors);
            }
            // Dropped so that the next stroke backs up these new insertion colours instead of
            // older ones.
            m_ColorBackup = null;
            RxLogWriter.LOG.debug("GEOM:"+geom.getClass().getName()+":"+vc);
        }
    }

    private void setOriginalColors() {
        Vector<ControlledOverlay3D> cs = m_RendererPanel.getCubeRenderer().getControlledShapes();
        for (ControlledOverlay3D c:cs) {
            if(!(c instanceof ControlledOverlay3D)) continue;
            if(!c.isDentalModel() || !c.isVisible()) continue;
            RxLogWriter.LOG.debug("ControlledShape3D:"+c.getClass().getName());
            Shape3D shape = c.getShape();
            Geometry geom = shape.getGeometry();
            Color orig = c.getColor();
            float or = orig.getRed()/255.0f;
            float og = orig.getGreen()/255.0f;
            float ob = orig.getBlue()/255.0f;
            if(!(geom instanceof IndexedTriangleArray)){
                RxLogWriter.LOG.debug("GEOM:"+geom.getClass().getName());
                continue;
            }
            IndexedTriangleArray ta = (IndexedTriangleArray)geom;
            int vc = ta.getVertexCount();
            float colors[] = new float[3*vc];
            for(int i=0;i<vc;i++) {
                colors[(i*3)+0] = or;
                colors[(i*3)+1] = og;
                colors[(i*3)+2] = ob;
            }
            // Ambient and diffuse both use the darker shade of the model colour. They are set only
            // when the shape already has a material.
            Color3f ambientColor = new Color3f(orig.darker().getRed()/255.0f, orig.darker().getGreen()/255.0f, orig.darker().getBlue()/255.0f);
            Color3f diffuseColor = new Color3f(orig.darker().getRed()/255.0f, orig.darker().getGreen()/255.0f, orig.darker().getBlue()/255.0f);
            Color3f specularColor = new Color3f(1, 1, 1);
            Appearance a = shape.getAppearance();
            if(a != null) {
                Material m = a.getMaterial();
                if(m != null) {
                    shape.getAppearance().getMaterial().setAmbientColor(ambientColor);
                    shape.getAppearance().getMaterial().setDiffuseColor(diffuseColor);
                    shape.getAppearance().getMaterial().setSpecularColor(specularColor);
                }
            }
            if((ta.getVertexFormat()&(GeometryArray.BY_REFERENCE)) > 0) {
                ta.setColorRefFloat(colors);
            } else {
                ta.setColors(0,colors);
            }
        }
    }

}
