package torrotor.implant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Vector;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point2f;
import javax.vecmath.Vector3d;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import sellemex.tools.IVoxelSource;
import sellemex.tools.PointProjection;
import sellemex.types_3d.Constant3D;

/*
 * Code for 2D implants made from STL geometry files.
 */
public class STLImplant2D extends Implant2D {
        
    /**
     * Flag indicating if implant testing is enabled.
     */
    private boolean m_ImplantCheck;
    
    /**
     * The stroke that is used to draw dotted lines.
     */
    private Stroke m_DotStroke;
    
    /**
     * The current angle by which the implant is to be rotated.
     */
    private double m_RotationAngle;

    /**
     * Creates an STL implant.
     * @param c The color of the implant.
     * @param id An id that defines the type of the implant.
     * @param limitCheck Flag indicating if the implant ends will be checked whether or not within the image.
     * @param canScale Flag indicating whether or not the implant can be scaled.
     * @param type Defining the type of the module the implant is created for (corresponding current module). 
     */
    public STLImplant2D(Color c, int id, boolean limitCheck, boolean canScale, int type, String moduleKey) {
        super(c, id, limitCheck, canScale, type, moduleKey, null);
        
        m_RotationAngle = 0;
        
        m_Color = c;
        m_Id = id;
        m_Type = type;
        m_LimitCheck = limitCheck;
        m_CanScale = canScale;
        
        m_ImplantCheck = RxProperties.getBoolProperty(RxProperties.KEY_B_IMPLANT_TESTING);
        float dash[] = { 2.0f };
        m_DotStroke = new BasicStroke(0.5f,
                                      BasicStroke.CAP_ROUND,
                                      BasicStroke.JOIN_BEVEL,
                                      2.0f, dash, 2.0f);        
    }
    
    /**
     * An STL implant is always treated as unrealistic.
     * @return Always false.
     */
    @Override
    public boolean isRealistic() {
        return false;
    }

    /**
     * STL implants have no realistic parameters, therefore nothing is set.
     */
    @Override
    public void setRealisticParameters(IVoxelSource refVolume, 
                                       double[] teethPositions, 
                                       double[] channelPositionsX, 
                                       double[] channelPositionsY, 
                                       double[] channelPositionsZ, 
                                       ArrayList<RxVector3[]> splineVectors, 
                                       Matrix4d AInIv, 
                                       double implantScale, 
                                       int panSurface) {}

    /**
     * Sets the boundary points of the implant.
     * @param pnts The boundary points in inital orientation.
     */
    @Override
    public void addPoints(Vector<Point2d> pnts) {
        // An empty list leaves the previous shape in place. Any other list replaces the shape
        // rather than appending to it.
        if (pnts.isEmpty()) {
            return;
        }
        Point2d start = pnts.get(0);

        m_ImplantShape = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
        // The loop below starts with the first point again, so the path begins with a zero-length
        // segment. Even-odd winding only matters if the shape is filled; here it is only drawn.
        m_ImplantShape.moveTo((float) start.x, (float) start.y);

        for (Point2d point : pnts) {
            float x = (float) point.x;
            float y = (float) point.y;
            m_ImplantShape.lineTo(x, y);
        }

        // This closes the outline back to the first point, so the last point needs no duplicate in
        // the input.
        m_ImplantShape.lineTo((float) start.x, (float) start.y);
    }

    /**
     * Draws the implant on an image.
     * @param g The graphics for painting the image.
     * @param width The image width.
     * @param height The image height.
     * @param print Flag indicating if the image is to be printed.
     * @param color Flag indicating if the implant is to be drawn in the designated color or in white.
     * @param scale The current scale (zoom) of the image.
     * @param stick Flag indicating if a pin (or stick) is to be drawn, connecting two points of a dental implant.
     * @param rangeMinZ The minimum z coordinate of a sectional image.
     */
    @Override
    public void drawOnImage(Graphics2D g, int width, int height, boolean print, boolean color, double scale, boolean stick, int rangeMinZ) {
        drawGeneralPathOnImage(g, print, color, scale, rangeMinZ, stick);
    }

    /**
     * Draws the implant on a panoramic image.
     * @param image The panoramic image as a buffered image.
     * @param print Flag indicating if the image is to be printed.
     * @param color Flag indicating if the implant is to be drawn in the designated color or in white.
     * @param scale The current scale (zoom) of the image.
     * @param rangeXMin The minimum x coordinate of the panoramic image.
     * @param rangeXMax The maximum x coordinate of the panoramic image.
     * @param stick Flag indicating if a pin (or stick) is to be drawn, connecting two points of a dental implant.
     */
    @Override
    public void drawOnImage(BufferedImage image, boolean print, boolean color, double scale, int rangeXMin, int rangeXMax, boolean stick) {
        // getGraphics creates a new context on each call, so it is disposed here after drawing.
        Graphics2D g2D = (Graphics2D) image.getGraphics();
        drawGeneralPathOnImage(g2D, print, color, scale, rangeXMin, stick);
        g2D.dispose();
    }

    /**
     * Draws the implant using a GeneralPath.
     * @param g2D The graphics used to draw.
     * @param print Flag indicating if the image is printed.
     * @param color Flag indicating if the implant is drawn colored.
     * @param scale The image scale.
     * @param rangeMin The minimum coordinate of the image range.
     * @param stick Flag indicating if the implant pin will be drawn.
     */
    public void drawGeneralPathOnImage(Graphics2D g2D, boolean print, boolean color, double scale, int rangeMin, boolean stick) {
        // move() scales its rotation pivots by this value, so the scale from the last draw decides
        // where the preview rotation appears.
        m_CurScale = scale;
        // The scale transform is reset before scaling so zoom factors do not multiply across
        // repeated draws.
        m_ScaleTrans.setToIdentity();
        m_ScaleTrans.scale(scale, scale);
        
        try {
            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2D.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            if (!color) {
                g2D.setColor(Color.WHITE);
            }
            else {
                g2D.setColor(m_Color);
            }

            // The preview rotation is applied to the graphics and not to the points. It must be
            // undone by the matching inverse further down, or the caller's transform stays
            // rotated.
            if (m_Moved && m_Movement != 0) {
                g2D.transform(m_ScaledRotateTrans);
            }

            java.awt.Shape transPath;
            if (m_ImplantShape != null) {
                // rangeMin is in image units and is scaled to pixels, e.g. scale 2 and rangeMin 10
                // shift the outline 20 pixels down. The cast truncates, and the same amount is
                // translated back below.
                int cMin = (int) (scale * rangeMin);
                g2D.translate(0, cMin);
                // Translation comes before scaling, so m_TranslateTrans holds unscaled image
                // offsets. An offset of 5 moves the outline 10 pixels at scale 2.
                transPath = m_TranslateTrans.createTransformedShape(m_ImplantShape);
                transPath = m_ScaleTrans.createTransformedShape(transPath);
                // When activated, a wide white outline is drawn first and the normal thin stroke
                // on top, which leaves a white halo.
                if (m_Activated) {
                    g2D.setColor(Color.WHITE);
                    g2D.setStroke(new BasicStroke(2.5f));
                    g2D.draw(transPath);

                    if (!color) {
                        g2D.setColor(Color.WHITE);
                    }
                    else {
                        g2D.setColor(m_Color);
                    }
                }
                g2D.setStroke(new BasicStroke(1.2f));
                g2D.draw(transPath);
                g2D.translate(0, -cMin);
            }

            g2D.setStroke(new BasicStroke(1));
            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // draw pin
            if (stick && hasCutLine() && m_CtrlPntsSet && m_CtrlPnt1.isVisible() && m_CtrlPnt2.isVisible()) {
                // The pin runs one control-point distance past each end, three times the point
                // spacing. For p1 (10,10) and p2 (10,20) it runs from (10,0) to (10,30) before
                // scaling.
                double dx = m_CtrlPnt2.m_X - m_CtrlPnt1.m_X;
                double dy = m_CtrlPnt2.m_Y - m_CtrlPnt1.m_Y;
                g2D.drawLine((int) ((m_CtrlPnt1.m_X - dx) * scale + 0.5),
                             (int) ((m_CtrlPnt1.m_Y - dy) * scale + 0.5),
                             (int) ((m_CtrlPnt2.m_X + dx) * scale + 0.5),
                             (int) ((m_CtrlPnt2.m_Y + dy) * scale + 0.5));
            }

            // Handles are 8x8 circles centred on the scaled point, hence the offset of 4. The fill
            // follows the outline at the same bounds, so only the outer part of the black stroke
            // remains as a rim.
            if (m_Activated && !print && m_CtrlPntsSet) {
                g2D.setColor(Color.BLACK);
                g2D.setStroke(new BasicStroke(2.0f));
                if (m_CtrlPnt1.isVisible()) {
                    g2D.drawOval((int) (m_CtrlPnt1.m_X * scale + 0.5) - 4, 
                                (int) (m_CtrlPnt1.m_Y * scale + 0.5) - 4, 8, 8);
                    g2D.setColor(Color.WHITE);
                    g2D.fillOval((int) (m_CtrlPnt1.m_X * scale + 0.5) - 4, 
                                (int) (m_CtrlPnt1.m_Y * scale + 0.5) - 4, 8, 8);
                }
                if (m_CtrlPnt2.isVisible()) {
                    // Black is set again because the first handle left the colour white.
                    g2D.setColor(Color.BLACK);
                    g2D.drawOval((int) (m_CtrlPnt2.m_X * scale + 0.5) - 4, 
                                (int) (m_CtrlPnt2.m_Y * scale + 0.5) - 4, 8, 8);
                    g2D.setColor(Color.WHITE);
                    g2D.fillOval((int) (m_CtrlPnt2.m_X * scale + 0.5) - 4, 
                                (int) (m_CtrlPnt2.m_Y * scale + 0.5) - 4, 8, 8);
                }
            }

            if (m_Moved && m_Movement != 0) {
                AffineTransform inverse = m_ScaledRotateTrans.createInverse();
                g2D.transform(inverse);
            }

        } catch (Exception e) {
            // Drawing errors are only logged and never reach the caller.
            RxLogWriter.LOG.catching(e);
        }        
    }

    @Override
    public void drawCylinderOnImage(Graphics2D g2D, boolean print, boolean color, double scale, boolean stick) {
    }
    
    @Override
    public void drawRealisticPlaneOnImage(Graphics2D g2D, int width, int height, boolean print, boolean color, double scale, boolean stick) {
    }

    @Override
    public void drawRealisticSectionalOnImage(BufferedImage image, boolean print, boolean color, double scale, int sectionNr, boolean stick) {
    }

    @Override
    public void drawRealisticPanoramicOnImage(BufferedImage image, boolean print, boolean color, double scale, int xRangeMin, int xRangeMax, boolean stick) {
    }

    /**
     * Moves the dental implant, taking into account the mouse movement.
     * Movement kinds: 0 moves the shape, 1 drags point 1, 2 drags point 2, 4 rotates around the midpoint.
     * @param currPnt The current mouse position.
     */
    @Override
    public void move(Point currPnt) {
        
        // m_PrevPnt is in unscaled image units including minY, as set by contains().
        double diffX = currPnt.getX() - m_PrevPnt.getX();
        double diffY = currPnt.getY() - m_PrevPnt.getY();        
        
        // These are the same objects as the control points, so translating them in movement 0
        // changes the control points directly.
        m_AttachedPnt1 = m_CtrlPnt1;
        m_AttachedPnt2 = m_CtrlPnt2;     
        
        
        if (m_Movement == 1) {
            // Dragging point 1 only stores a rotation about point 2. Point 1 itself moves only
            // when getAttachedPoint() applies the unscaled transform.
            if (currPnt.x != (int) m_AttachedPnt1.m_X || currPnt.y != (int) m_AttachedPnt1.m_Y) {
                // rotate around p2 while p1 is dragged
                m_RotationAngle = RxMathUtils.getRotationAngle(m_AttachedPnt2.m_X, 
                                m_AttachedPnt2.m_Y, 
                                m_AttachedPnt1.m_X, 
                                m_AttachedPnt1.m_Y, 
                                currPnt.x, 
                                currPnt.y);
                // The scaled transform rotates the drawing in pixels; the unscaled one with the
                // same angle is later applied to the control point in image units.
                m_ScaledRotateTrans = AffineTransform.getRotateInstance(m_RotationAngle, 
                                                                        m_AttachedPnt2.m_X * m_CurScale, 
                                                                        m_AttachedPnt2.m_Y * m_CurScale);
                m_NonScaledRotateTrans = AffineTransform.getRotateInstance(m_RotationAngle, 
                                                                        m_AttachedPnt2.m_X, 
                                                                        m_AttachedPnt2.m_Y);              
                m_Moved = true;
           }                                                
        }
        else if (m_Movement == 2) {
            // Mirror of movement 1: point 2 is dragged and point 1 is the pivot.
            if (currPnt.x != (int) m_AttachedPnt2.m_X || currPnt.y != (int) m_AttachedPnt2.m_Y) {
                // rotate around p1 while p2 is dragged
                m_RotationAngle = RxMathUtils.getRotationAngle(m_AttachedPnt1.m_X, 
                                m_AttachedPnt1.m_Y, 
                                m_AttachedPnt2.m_X, 
                                m_AttachedPnt2.m_Y, 
                                currPnt.x, 
                                currPnt.y);                
                m_ScaledRotateTrans = AffineTransform.getRotateInstance(m_RotationAngle, 
                                m_AttachedPnt1.m_X * m_CurScale, 
                                m_AttachedPnt1.m_Y * m_CurScale);                
                m_NonScaledRotateTrans = AffineTransform.getRotateInstance(m_RotationAngle, 
                                        m_AttachedPnt1.m_X, 
                                        m_AttachedPnt1.m_Y);                                   
                m_Moved = true;
            }                                        
        }
        else if (m_Movement == 0) {
            if (!currPnt.equals(m_PrevPnt)) {                                                
                // move the shape
                m_TranslateTrans.translate(diffX, diffY);

                // The offset accumulates both in the drawing transform and in m_Translation.
                m_Translation.x += diffX;
                m_Translation.y += diffY;

                // Screen axes map to volume axes per module. Coronal uses x to X and y to Z,
                // sagittal uses x to Y and y to Z, and any other module uses x to X and y to Y.
                if (Constant3D.coronalModule(m_ModuleKey)) {                
                    m_AttachedPnt1.m_X += diffX;
                    m_AttachedPnt2.m_X += diffX;
                    m_AttachedPnt1.m_Z += diffY;
                    m_AttachedPnt2.m_Z += diffY;
                } else if (Constant3D.sagittalModule(m_ModuleKey)) {                
                    m_AttachedPnt1.m_Y += diffX;
                    m_AttachedPnt2.m_Y += diffX;
                    m_AttachedPnt1.m_Z += diffY;
                    m_AttachedPnt2.m_Z += diffY;
                } else {
                    m_AttachedPnt1.m_X += diffX;
                    m_AttachedPnt2.m_X += diffX;
                    m_AttachedPnt1.m_Y += diffY;
                    m_AttachedPnt2.m_Y += diffY;
                }

                m_Moved = true;
            }                        
            // m_PrevPnt advances only for plain moves. In the rotating movements it stays at the
            // grab point.
            m_PrevPnt = currPnt;
        }
        else if (m_Movement == 4) {
            if (!currPnt.equals(m_PrevPnt)) {                                                

                // rotate around the midpoint of the control points
                double midpntX = m_CtrlPnt1.m_X + 0.5 * (m_CtrlPnt2.m_X - m_CtrlPnt1.m_X);
                double midpntY = m_CtrlPnt1.m_Y + 0.5 * (m_CtrlPnt2.m_Y - m_CtrlPnt1.m_Y);
                // Vertical uses Z in coronal, and sagittal uses Y and Z, matching the axis mapping
                // of plain moves. E.g. p1 Z 10 and p2 Z 30 give a midpoint of 20.
                if (Constant3D.coronalModule(m_ModuleKey)) {                
                    midpntY = m_CtrlPnt1.m_Z + 0.5 * (m_CtrlPnt2.m_Z - m_CtrlPnt1.m_Z);
                } else if (Constant3D.sagittalModule(m_ModuleKey)) {                
                    midpntX = m_CtrlPnt1.m_Y + 0.5 * (m_CtrlPnt2.m_Y - m_CtrlPnt1.m_Y);
                    midpntY = m_CtrlPnt1.m_Z + 0.5 * (m_CtrlPnt2.m_Z - m_CtrlPnt1.m_Z);
                }

                // Because m_PrevPnt stays at the grab point, this is the total angle since the
                // grab. The transforms are replaced, not composed.
                m_RotationAngle = RxMathUtils.getRotationAngle(midpntX, midpntY, 
                                                            m_PrevPnt.x, m_PrevPnt.y, 
                                                            currPnt.x, currPnt.y);
                m_ScaledRotateTrans = AffineTransform.getRotateInstance(m_RotationAngle, 
                                                                        midpntX * m_CurScale,
                                                                        midpntY * m_CurScale);
                m_NonScaledRotateTrans = AffineTransform.getRotateInstance(m_RotationAngle,
                                                                        midpntX, 
                                                                        midpntY);              
                m_Moved = true;
                
            }
        }                                
        
    }        
    
    /**
     * Retrieves the rotation matrix.
     * @return The rotation matrix in STL orientation.
     */
    public Matrix4d getRotationMatrix() {
        Matrix4d mat4d = new Matrix4d();
        mat4d.setIdentity();
        
        // The angle comes from AffineTransform rotations, so it is in radians. Each module rotates
        // about the axis normal to its slice, and sagittal uses the negated angle.
        if (Constant3D.sagittalModule(m_ModuleKey)) {
            mat4d.rotX(-m_RotationAngle);
        }
        else if (Constant3D.coronalModule(m_ModuleKey)) {
            mat4d.rotY(m_RotationAngle);
        }
        else {
            mat4d.rotZ(m_RotationAngle);
        }
        
        return mat4d;
    }
    
    /**
     * Retrieves the rotation matrix, taking into account the current rotation of the slices in world space.
     * @param sliceRotationInWorld The current rotation of the slices in world space.
     * @return The rotation matrix for rotating the implant in world space.
     */
    public Matrix4d getRotationMatrix(Matrix3d sliceRotationInWorld) {
        Vector3d axis = new Vector3d();
        Matrix4d mat4d = new Matrix4d();
        mat4d.setIdentity();
        
        // The slice normal is taken in world space: column 0 for sagittal, 1 for coronal, 2
        // otherwise. Starting from identity, the translation part stays zero.
        if (Constant3D.sagittalModule(m_ModuleKey)) {
            sliceRotationInWorld.getColumn(0, axis);
            AxisAngle4d aa4d = new AxisAngle4d(axis, -m_RotationAngle);
            mat4d.setRotation(aa4d);
        }
        else if (Constant3D.coronalModule(m_ModuleKey)) {
            sliceRotationInWorld.getColumn(1, axis);
            AxisAngle4d aa4d = new AxisAngle4d(axis, m_RotationAngle);
            mat4d.setRotation(aa4d);
        }
        else {
            sliceRotationInWorld.getColumn(2, axis);
            AxisAngle4d aa4d = new AxisAngle4d(axis, m_RotationAngle);
            mat4d.setRotation(aa4d);
        }
        
        
        return mat4d;
    }

    @Override
    protected boolean movementInLimits(double diffx, double diffy) {

        boolean inLimits = true;
        
        // Without control points every movement passes. Point 2 is checked only when point 1 is
        // inside.
        if (m_CtrlPntsSet) {
            
            // check point 1
            double tmpx = m_CtrlPnt1.m_X + diffx;
            double tmpy = m_CtrlPnt1.m_Y + diffy;

            if ( tmpx <= 0 || tmpx > m_XSize ||
                 tmpy <= 0 || tmpy > m_YSize ) {
                inLimits = false;
            }

            // check point 2
            if (inLimits) {
                tmpx = m_CtrlPnt2.m_X + diffx;
                tmpy = m_CtrlPnt2.m_Y + diffy;

                 if ( tmpx < 0 || tmpx >= m_XSize ||
                     tmpy < 0 || tmpy >= m_YSize ) {
                    inLimits = false;
                }
            }
        }

        return inLimits;
    }

    /**
     * Checks if the implant shape has been moved.
     * @return True if the implant shape has been moved, else false.
     */
    @Override
    public boolean moved() {
        return m_Moved;
    }

    /**
     * Retrieves the kind of movement.
     * @return The kind of movement as integer.
     */
    @Override
    public int getMovement() {
        return m_Movement;
    }

    /**
     * Retrieves the moved point, i.e. the point under mouse control.
     * @return The point that is under mouse control.
     */
    @Override
    public PointProjection getAttachedPoint() {        
        // After a plain move, the attached points already are the control points, so nothing is
        // transformed.
        if (m_Movement == 0) {
            m_CtrlPnt1 = m_AttachedPnt1;
            m_CtrlPnt2 = m_AttachedPnt2;
            return m_CtrlPnt1;
        }

        // Each call applies the stored rotation again, so it must be called once per finished
        // drag. Any movement other than 0 and 2, including rotation 4, rotates point 1.
        if (m_Movement == 2) {
            m_CtrlPnt2.transform(m_NonScaledRotateTrans);
            return m_CtrlPnt2;
        }
        m_CtrlPnt1.transform(m_NonScaledRotateTrans);
        return m_CtrlPnt1;
    }

    /**
     * Checks if the implant contains a point.
     * @param pnt The point to check.
     * @param scale The scaling factor.
     * @param minY Relative minimum y value used for maximum intensity projections.
     * @param rightMouseDown If the right mouse button is pressed. Right mouse pressed indicates rotation.
     * @return True if the point lies within the implant, else false.
     */
    @Override
    public boolean contains(Point pnt, double scale, int minY, boolean rightMouseDown) {

        // A left click goes through the control-point test. A right click only tests the shape
        // bounds and always selects rotation 4 here.
        if (!rightMouseDown) {
            return contains(pnt, scale, minY);
        }
        
        boolean pntHit = false;

        if (m_IsLocked) {
            return pntHit;
        }
                
        if (m_ImplantShape != null) {
            double scaX = pnt.getX()/scale;
            double scaY = pnt.getY()/scale;

            // This hit test uses the bounding box, not the outline, so clicks in concave gaps also
            // hit.
            if (m_ImplantShape.getBounds2D().contains(scaX, scaY)) {                
                pntHit = true;
                m_Movement = rightMouseDown ? 4 : 0;
                
                Rectangle2D bounds = m_ImplantShape.getBounds2D();
                // This is the truncated distance from the click to the nearest box edge. Bounds x
                // 10..50 and y 0..100 with a click at (20,90) give min(10,30,90,10) = 10.
                m_MinDistance = (int) Math.min((scaX - bounds.getMinX()), (bounds.getMaxX() - scaX));
                m_MinDistance = (int) Math.min((scaY - bounds.getMinY()), m_MinDistance);
                m_MinDistance = (int) Math.min(m_MinDistance, (bounds.getMaxY() - scaY));
            }
        }

        // For example, pnt (100,60) at scale 2 with minY 5 stores (50,35).
        if (pntHit) {
            // initialize previous scaled point
            m_PrevPnt = new Point((int) (pnt.x / scale), (int) (pnt.y / scale) + minY);
        }

        return pntHit;
    }    

    /**
     * Checks if the implant contains a point.
     * @param pnt The point to check.
     * @param scale The scaling factor.
     * @param minY Relative minimum y value used for maximum intensity projections.
     */
    @Override
    public boolean contains(Point pnt, double scale, int minY) {

        boolean pntHit = false;

        if (m_IsLocked) {
            return pntHit;
        }
        
        // A new grab starts from no rotation, so an earlier drag's angle is not reapplied.
        m_RotationAngle = 0.0;
        
        // Handles are tested before the shape, so a click on a handle never drags the whole
        // implant.
        if (m_CtrlPntsSet && m_CtrlPnts.get(0).isVisible() && m_CtrlPnts.get(0).contains(pnt, scale, minY)) {
            pntHit = true;

            // check if same as point2
            if (m_CtrlPnts.get(1).contains(pnt, scale, minY)) {
                // When both handles are under the cursor, the pivot would sit under the cursor and
                // give no usable angle, so the whole implant is moved.
                m_Movement = 0;
            }
            else {
                m_Movement = 1;
            }
        }
        else if (m_CtrlPntsSet && m_CtrlPnts.get(1).isVisible() && m_CtrlPnts.get(1).contains(pnt, scale, minY)) {
            pntHit = true;

            // check if same as point1
            if (m_CtrlPnts.get(0).contains(pnt, scale, minY)) {                
                m_Movement = 0;
            }
            else {
                m_Movement = 2;
            }
        }
        else if (m_ImplantShape != null) {

            double scaX = pnt.getX()/scale;
            double scaY = pnt.getY()/scale;

            if (m_ImplantShape.getBounds2D().contains(scaX, scaY)) {                
                pntHit = true;
                m_Movement = 0;
                
                Rectangle2D bounds = m_ImplantShape.getBounds2D();
                m_MinDistance = (int) Math.min((scaX - bounds.getMinX()), (bounds.getMaxX() - scaX));
                m_MinDistance = (int) Math.min((scaY - bounds.getMinY()), m_MinDistance);
                m_MinDistance = (int) Math.min(m_MinDistance, (bounds.getMaxY() - scaY));
            }
        }

        if (pntHit) {
            // initialize previous scaled point
            m_PrevPnt = new Point((int) (pnt.x / scale), (int) (pnt.y / scale) + minY);
        }

        return pntHit;
    }   

    @Override
    public int getAnnotationNumber() {
        // STL implants carry no annotation, and -1 stands for none.
        return -1;
    }

    @Override
    public String getValue() {
        return null;
    }

    @Override
    public boolean viewType() {
        return false;
    }    
    
}
