/*
 * Builds a parametric abutment model from an Abutment's diameters, lengths and angles. It produces
 * two outputs: a 2D side profile of three polygons in drawing coordinates (collar, tilted
 * connection, occlusal part), and a 3D triangle mesh of stacked rings that the
 * TriangleModelVoxelizer superclass turns into voxel bytes. updatePolygonShapesForAbutment must
 * run before updateAbutment3DModel. The 2D pass computes the unscaled occlusal centre and writes
 * pivot height, abutment length and extension height back into the abutment, and the 3D pass reads
 * that centre. load3DData, getVoxelData and getAbutmentShape3d rebuild on demand when a dirty flag
 * is set. copyValuesAndData takes over another instance's state without rebuilding it.
 */
package belsatec.implant;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import java.awt.Color;
import java.awt.Polygon;
import java.awt.geom.GeneralPath;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import ralradex.tools.RxLogWriter;

import sellemex.tools.TriangleModelVoxelizer;
import sellemex.typesg.Abutment;

/**
 * m_dirty, m_VoxelData, m_Coords, m_VoxelModel, m_OrigRes and the size, offset and scale fields
 * are inherited from TriangleModelVoxelizer. This class fills m_Coords with triangles and hands
 * them to fillVoxelDataArray.
 */
public class AbutmentData extends TriangleModelVoxelizer {

    /**
     * Always a private copy. Both constructors and copyValuesAndData build a new Abutment rather
     * than keeping the caller's reference.
     */
    private Abutment m_abutment;

    /**
     * Pixels per abutment unit for the 2D profile. It stays 5 unless the preview constructor
     * replaces it with 1/preview2dScale.
     */
    double m_2dDrawingScale = 5;
    /**
     * Factor from abutment units to 3D model units. At 1.0 the mesh uses abutment units directly.
     */
    double m_3dDrawingScale = 1.0;

    private GeneralPath m_collarGP; // collar area (the straight, cylindrical area under the connections area)
    private GeneralPath m_tiltGP; // connections area (the area where the tilt occurs)
    private GeneralPath m_occlusalGP; // occlusal area (the occlusal area above the connections area)

    // extra variables for autosizer drawings
    double m_imageCenterY = 0; 	// image center in drawing coordinates
    /**
     * Set by updatePolygonShapesForAbutment: X to half the frame width and Y to four fifths of the
     * frame height. The apical base is drawn at that point, and profile Y grows upward from there.
     */
    double m_imageCenterX = 0; 	// image center in drawing coordinates

    /**
     * Measured from the apical base centre, with Y pointing up. Written by createOcclusalPolygon
     * and read both by getOcclusalHeightLine (after scaling) and by updateAbutment3DModel.
     */
    double m_occlusalCenterX_2D_n_3D = 0; // used for 2D drawing & 3D modeling, in abutment units (unscaled)
    double m_occlusalCenterY_2D_n_3D = 0; // used for 2D drawing & 3D modeling, in abutment units (unscaled)
    /**
     * The occlusal corners are already in drawing coordinates and are replaced on every profile
     * update.
     */
    Point2d m_occlusalTopLeftCorner = new Point2d(0, 0);
    Point2d m_occlusalTopRightCorner = new Point2d(0, 0);

    /**
     * Tilt reference points in drawing coordinates. The upper centre sits on the axis at pivot
     * height, and the lower centre sits on the axis at the collar top.
     */
    Point2d m_tiltUpperCenter = new Point2d(0, 0);
    Point2d m_tiltLowerCenter = new Point2d(0, 0);
    Point2d m_tiltRightCorner = new Point2d(0, 0);

    Point2d m_tiltLeftUpperCorner = new Point2d(0, 0);
    Point2d m_tiltLeftLowerCorner = new Point2d(0, 0);

    /**
     * Collar reference points in drawing coordinates, at the apical base level.
     */
    Point2d m_collarCenter = new Point2d(0, 0);
    Point2d m_collarLeftLowCorner = new Point2d(0, 0);
    Point2d m_collarRightLowCorner = new Point2d(0, 0);

    /**
     * Here it is only logged and copied between instances, never computed.
     */
    double m_pixelSize = 1.0;

    /**
     * Cached mesh from updateAbutment3DModel. It stays null until the first build and is shared by
     * reference with copies.
     */
    GeometryArray m_geometryArray = null;

    /**
     * Preview constructor with fixed default dimensions. setClean marks these defaults as
     * unchanged, so they alone do not count as a change for load3DData. A preview2dScale of 0.2,
     * for example, gives a drawing scale of 5 pixels per unit.
     */
    public AbutmentData(final double preview2dScale) {
        m_abutment = new Abutment();
        m_abutment.setAbutmentType(2);
        m_abutment.setName("");
        m_abutment.setOcclusalDiam(3);
        m_abutment.setPlatformDiam(4);
        m_abutment.setAbutmentDiam(5);
        m_abutment.setExtensionLength(4);
        m_abutment.setCollarLength(1);
        m_abutment.setExtensionAngle(0);
        m_abutment.setTiltAngle(0);
        m_abutment.setColor(Color.BLUE.getRGB());
        m_abutment.setClean();

        m_2dDrawingScale = 1.0 / preview2dScale;
    }
    
    /**
     * Copies the given abutment and forces its type to 2. The drawing scale keeps its default of
     * 5.
     */
    public AbutmentData(final Abutment abutment) {
        m_abutment = new Abutment(abutment);
        m_abutment.setAbutmentType(2);
        printAbutmentValues("Initing with vals:");
    }

    /**
     * Debug dump of the current abutment parameters plus the inherited original resolution,
     * prefixed with the caller's text.
     */
    public void printAbutmentValues(final String text) {
        RxLogWriter.LOG.debug("printAbutmentValues: " + text + " abutmentName: " + m_abutment.getName()
        + ", m_pixelSize:" + m_pixelSize + ", m_diamOcclusal:" + m_abutment.getOcclusalDiam()
        + ", m_diamCollar:" + m_abutment.getPlatformDiam() + ", m_diamAtConnection:" + m_abutment.getAbutmentDiam()
        + ", extensionLength:" + m_abutment.getExtensionLength()
        + ", m_heightCollar:" + m_abutment.getCollarLength()
        + ", abutmentLength:" + m_abutment.getAbutmentLength()
        + ", m_occlInclination:" + m_abutment.getExtensionAngle()
        + ", m_extInclination:" + m_abutment.getExtensionAngle()
        + ", m_tiltAngle:" + m_abutment.getTiltAngle()
        + ", m_OrigRes:" + m_OrigRes
        + ", abutment dirty:" + m_abutment.isDirty());
    }

    public Abutment getAbutment() {
        return m_abutment;
    }

    public GeneralPath getCollarGP() {
        return m_collarGP;
    }

    /**
     * Replaces the path and raises the dirty flag only when equals reports a difference. It calls
     * equals on the current path, so updatePolygonShapesForAbutment must have created one first.
     */
    public void setCollarGP(final GeneralPath collarGP) {
        if (!m_collarGP.equals(collarGP)) {
            m_collarGP = collarGP;
            m_dirty = true;
        }
    }

    public GeneralPath getTiltGP() {
        return m_tiltGP;
    }

    public void setTiltGP(final GeneralPath tiltGP) {
        if (!m_tiltGP.equals(tiltGP)) {
            m_tiltGP = tiltGP;
            m_dirty = true;
        }
    }

    public GeneralPath getOcclusalGP() {
        return m_occlusalGP;
    }

    public void setOcclusalGP(final GeneralPath occlusalGP) {
        if (!m_occlusalGP.equals(occlusalGP)) {
            m_occlusalGP = occlusalGP;
            m_dirty = true;
        }
    }

    /**
     * The private accessors below let copyValuesAndData read another instance's inherited
     * voxelizer state.
     */
    private boolean[][][] getVoxelModel() {
        return m_VoxelModel;
    }

    private boolean isDirty() {
        return m_dirty;
    }

    private Point3d[] getCoordinates() {
        return m_Coords;
    }

    private double getPixelSize() {
        return m_pixelSize;
    }

    public double getOcclusalCenterX() {
        return m_occlusalCenterX_2D_n_3D;
    }

    public double getOcclusalCenterY() {
        return m_occlusalCenterY_2D_n_3D;
    }

    /**
     * Converts the unscaled occlusal centre to drawing coordinates and draws a line from it to the
     * tilt upper centre. X is added to the image centre, and Y is subtracted because screen Y
     * grows downward. For example, a centre of (0, 5) at scale 5 with image centre (147.5, 200)
     * maps to (147.5, 175).
     */
    public GeneralPath getOcclusalHeightLine() {
        final GeneralPath polyline = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 2);

        final double occlusalCenterX2d = m_imageCenterX + (m_occlusalCenterX_2D_n_3D * m_2dDrawingScale);
        final double occlusalCenterY2d = m_imageCenterY - (m_occlusalCenterY_2D_n_3D * m_2dDrawingScale);

        polyline.moveTo(occlusalCenterX2d, occlusalCenterY2d);
        polyline.lineTo(m_tiltUpperCenter.getX(), m_tiltUpperCenter.getY());

        return polyline;
    }

    /**
     * A vertical segment on the axis from the base centre up to the collar top, so its length is
     * the scaled collar length.
     */
    public GeneralPath getCollarHeightLine() {
        final GeneralPath polyline = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 2);
        polyline.moveTo(m_collarCenter.getX(), m_collarCenter.getY());
        polyline.lineTo(m_tiltLowerCenter.getX(), m_tiltLowerCenter.getY());
        return polyline;
    }

    /**
     * Only points are joined here. All coordinates come from the last
     * updatePolygonShapesForAbutment call, so these lines are stale until it runs.
     */
    public GeneralPath getCollarBottomLine() {
        final GeneralPath polyline = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 2);
        polyline.moveTo(m_collarLeftLowCorner.getX(), m_collarLeftLowCorner.getY());
        polyline.lineTo(m_collarRightLowCorner.getX(), m_collarRightLowCorner.getY());
        return polyline;
    }

    public GeneralPath getOcclusalTopLine() {
        final GeneralPath polyline = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 2);
        polyline.moveTo(m_occlusalTopLeftCorner.getX(), m_occlusalTopLeftCorner.getY());
        polyline.lineTo(m_occlusalTopRightCorner.getX(), m_occlusalTopRightCorner.getY());
        return polyline;
    }

    public GeneralPath getTiltLeftVerticalLine() {
        final GeneralPath polyline = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 2);
        polyline.moveTo(m_tiltLeftLowerCorner.getX(), m_tiltLeftLowerCorner.getY());
        polyline.lineTo(m_tiltLeftUpperCorner.getX(), m_tiltLeftUpperCorner.getY());
        return polyline;
    }

    /**
     * The bottom edge of the tilt triangle is horizontal at collar-top level. The top line built
     * below is its slanted edge.
     */
    public GeneralPath getTiltBottomLine() {
        final GeneralPath polyline = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 2);
        polyline.moveTo(m_tiltLeftLowerCorner.getX(), m_tiltLeftLowerCorner.getY());
        polyline.lineTo(m_tiltRightCorner.getX(), m_tiltRightCorner.getY());
        return polyline;
    }

    public GeneralPath getTiltTopLine() {
        final GeneralPath polyline = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 2);
        polyline.moveTo(m_tiltLeftUpperCorner.getX(), m_tiltLeftUpperCorner.getY());
        polyline.lineTo(m_tiltRightCorner.getX(), m_tiltRightCorner.getY());
        return polyline;
    }

    /**
     * Returns the stored Point2d itself, not a copy. A caller that modifies it changes this
     * object's state until the next profile update replaces it.
     */
    public Point2d getExtAngleInitPoint() {
        return (m_tiltUpperCenter);
    }

    public Point2d getTiltAngleInitPoint() {
        return (m_tiltRightCorner);
    }

    public GeometryArray getGeometryArray() {
        return (m_geometryArray);
    }

    /**
     * Default frame is 250 high and 295 wide, which puts the apical base at (147.5, 200).
     */
    public void updatePolygonShapesForAbutment() {
        // default frame size
        updatePolygonShapesForAbutment(250.,295.);
    }

    /**
     * Works in abutment units with the apical base centre at the origin and Y up. Each point then
     * maps to drawing coordinates as (cx + s*x, cy - s*y). Polygon vertices are cast to int, which
     * truncates fractions, while the Point2d corners keep full precision.
     */
    public void updatePolygonShapesForAbutment(final double frameHeight, final double frameWidth) {
        Polygon collarPolygon = null;
        Polygon tiltPolygon = null;
        Polygon occlusalPolygon = null;

        // straight total height from tip to start of occlusal area
        final double abutmentStraightHeight = m_abutment.getCollarLength() + m_abutment.getExtensionLength();

        // For a height of 250 the base lies at y = 200, which leaves most of the frame above it
        // for the abutment.
        m_imageCenterY = 4 * frameHeight / 5;
        m_imageCenterX = frameWidth / 2;
        double apicalX = 0;
        double apicalY = 0;

        // occlusal center point
        double occlusalCenterX = 0;
        final double occlusalCenterY = abutmentStraightHeight;

        // COLLAR POLYGONS
        // create an abutment collar polygon: upper right, lower right, lower left, upper left
        collarPolygon = new Polygon();

        // The collar top uses the abutment (connection) diameter and the bottom uses the platform
        // diameter, so the collar is a trapezoid when the two differ. The defaults of 5 and 4 give
        // top x = ±2.5 and bottom x = ±2.
        final double collarXrightTop = apicalX + (m_abutment.getAbutmentDiam() / 2);
        final double collarXrightBottom = apicalX + (m_abutment.getPlatformDiam() / 2);

        final double collarXleftBottom = apicalX - (m_abutment.getPlatformDiam() / 2);
        final double collarXleftTop = apicalX - (m_abutment.getAbutmentDiam() / 2);

        final double collarYbottom = apicalY;
        final double collarYtop = apicalY + m_abutment.getCollarLength();

        // The lower corners are kept as fields because getCollarBottomLine and getCollarHeightLine
        // draw from them.
        m_collarLeftLowCorner = new Point2d(
                m_imageCenterX + (m_2dDrawingScale * collarXleftBottom),
                m_imageCenterY + (-m_2dDrawingScale * collarYbottom));
        m_collarRightLowCorner = new Point2d(
                m_imageCenterX + (m_2dDrawingScale * collarXrightBottom),
                m_imageCenterY + (-m_2dDrawingScale * collarYbottom));

        m_collarCenter = new Point2d(
                m_imageCenterX + (apicalX * m_2dDrawingScale),
                m_imageCenterY + (-collarYbottom * m_2dDrawingScale));

        collarPolygon.addPoint((int)(m_imageCenterX + (m_2dDrawingScale * collarXrightTop)),(int)(m_imageCenterY + (-m_2dDrawingScale * collarYtop)));
        collarPolygon.addPoint((int)m_collarRightLowCorner.getX(),(int)m_collarRightLowCorner.getY());
        collarPolygon.addPoint((int)m_collarLeftLowCorner.getX(),(int)m_collarLeftLowCorner.getY());
        collarPolygon.addPoint((int)(m_imageCenterX + (m_2dDrawingScale * collarXleftTop)),(int)(m_imageCenterY + (-m_2dDrawingScale * collarYtop)));

        if (collarPolygon != null) {
            m_collarGP = new GeneralPath(collarPolygon);
        }

        tiltPolygon = new Polygon();

        final double tiltAngleDegrees = m_abutment.getTiltAngle();
        final double tiltAngleRad = tiltAngleDegrees * (Math.PI / 180);

        // Equals the abutment diameter, because the top corners are placed symmetrically around x
        // = 0.
        final double connectionWidth = collarXrightTop - collarXleftTop;

        // The left side rises by tan(tilt) times the width while the right corner stays at
        // collar-top level. For diameter 5 and tilt 10°, the rise is 0.1763 * 5 ≈ 0.882, and half
        // of that, ≈ 0.441, is the lift at the axis.
        final double yDiffLeft = Math.tan(tiltAngleRad) * connectionWidth;

        final double tiltYleftBottom = collarYtop;
        final double tiltYleftTop = collarYtop + yDiffLeft;

        final double tiltYright = collarYtop;
        final double tiltXleft = collarXleftTop;
        final double tiltXright = collarXrightTop;

        final double yDiffMiddle = yDiffLeft / 2;

        // The pivot is the point where the slanted tilt edge crosses the axis, at collar length
        // plus half the rise. For example, with collar length 1: 1 + 0.441 = 1.441.
        m_abutment.setPivotHeight(collarYtop + yDiffMiddle);

        // The tilt area is a triangle: left upper, left lower, and the right corner at collar-top
        // level. With tilt 0 the two left corners coincide and the triangle is flat.
        m_tiltLeftUpperCorner = new Point2d(
                m_imageCenterX + (m_2dDrawingScale * tiltXleft),
                m_imageCenterY + (-m_2dDrawingScale * tiltYleftTop));

        m_tiltLeftLowerCorner = new Point2d(
                m_imageCenterX + (m_2dDrawingScale * tiltXleft),
                m_imageCenterY + (-m_2dDrawingScale * tiltYleftBottom));

        // Lies on the axis at pivot height. The occlusal height line and the occlusal centre
        // calculation both start from this level.
        m_tiltUpperCenter = new Point2d(
                m_imageCenterX + (m_2dDrawingScale * apicalX),
                m_imageCenterY + (-m_2dDrawingScale * (collarYtop + yDiffMiddle)));

        m_tiltLowerCenter =  new Point2d(
                m_imageCenterX + (m_2dDrawingScale * apicalX),
                m_imageCenterY + (-m_2dDrawingScale * collarYtop));

        m_tiltRightCorner = new Point2d(
                m_imageCenterX + (m_2dDrawingScale * tiltXright),
                m_imageCenterY + (-m_2dDrawingScale * tiltYright));

        tiltPolygon.addPoint((int)m_tiltLeftUpperCorner.getX(),(int)m_tiltLeftUpperCorner.getY());
        tiltPolygon.addPoint((int)m_tiltLeftLowerCorner.getX(),(int)m_tiltLeftLowerCorner.getY());
        tiltPolygon.addPoint((int)m_tiltRightCorner.getX(),(int)m_tiltRightCorner.getY());

        if (tiltPolygon != null) {
            m_tiltGP = new GeneralPath(tiltPolygon);
        }

        // createOcclusalPolygon reads m_tiltRightCorner and m_tiltLeftUpperCorner, so it has to
        // run after they are set above.
        occlusalPolygon = createOcclusalPolygon(m_imageCenterY, m_imageCenterX, tiltYright, yDiffMiddle);

        if (occlusalPolygon != null) {
            m_occlusalGP = new GeneralPath(occlusalPolygon);
        }
    }

    /**
     * Places the occlusal centre at extension length from the pivot. Its direction leans from
     * vertical by the extension angle plus the tilt angle. The occlusal disc is then spread across
     * that centre at the same combined angle, and the result is used to update the abutment's
     * length fields.
     */
    private Polygon createOcclusalPolygon(double imageCenterY, double imageCenterX, double tiltYright, double yDiffMiddle) {
        Polygon occlusalPolygon = new Polygon();

        final double inclinationAngle = m_abutment.getExtensionAngle();

        // the center of the occlusal area lies at extension length distance from the tilt's upper center,
        // in the direction given by the combined inclination and tilt angles

        final double tiltAngle = m_abutment.getTiltAngle();

        // The direction angle measured from the horizontal. A combined lean of 0° gives 90°, which
        // is straight up.
        final Double rotationDegrees = 90 - (inclinationAngle + tiltAngle);
        final Double rotationRad = rotationDegrees * (Math.PI / 180);

        final Double inclinationDegrees = inclinationAngle + tiltAngle;
        final Double inclinationRad = inclinationDegrees * (Math.PI / 180);

        // right triangle, calculate x
        // hypotenuse^2 = x^2 + y^2, where y = tan(a) * x
        // hypotenuse^2 = x^2 + (tan(a) * x)^2
        // hypotenuse^2 = x^2 + x^2 * tan(a)^2
        // hypotenuse^2 = x^2 * (1 + tan(a)^2)
        // hypotenuse^2 / (1 + tan(a)^2) = x^2
        // sqrt((hypotenuse^2) / (1 + tan(a)^2)) = x

        Double occlusalCenterXDouble = 0.0;
        // At exactly 90° the tangent blows up, so the centre stays on the axis (x = 0) and the
        // rise equals the extension length. Otherwise x = L·|cos(rotation)|. For a combined lean
        // of 30° and L = 4: tan 60° = 1.732, x = sqrt(16/4) = 2, and the rise below is 2 * 1.732 =
        // 3.464.
        if (rotationDegrees != 90) {
            occlusalCenterXDouble = Math.sqrt(
                    Math.pow(m_abutment.getExtensionLength(),2) / (1 + Math.pow(Math.tan(rotationRad),2)));
        }

        final double occlusalCenterX = occlusalCenterXDouble;

        Double occlusalCenterYdouble = m_abutment.getExtensionLength();
        if (rotationDegrees != 90) {
            occlusalCenterYdouble = new Double(occlusalCenterXDouble * Math.tan(rotationRad));
        }

        // absolute Y from upper height line
        final double occlusalCenterY = tiltYright + yDiffMiddle + occlusalCenterYdouble;

        // Stored unscaled, because the 2D height line and the 3D model apply their own scales.
        m_occlusalCenterX_2D_n_3D = occlusalCenterX;
        m_occlusalCenterY_2D_n_3D = occlusalCenterY;

        // for inclination calculations, x = occlusal diam / 2, y = tan(angle) * x from 0,0, then add difference to calculated occlusal center point.
        final Double occlusalXincl = Math.sqrt(
                Math.pow((m_abutment.getOcclusalDiam() / 2),2) / (1 + Math.pow(Math.tan(inclinationRad),2)));


        final double occlusalXrightTop = occlusalCenterX + occlusalXincl;
        final double occlusalXleftTop = occlusalCenterX - occlusalXincl;

        // The left edge rises and the right edge drops by x·tan(angle). At 30° that is 1.299 *
        // 0.577 ≈ 0.75, giving 4.464 + 0.75 = 5.214 on the left and 3.714 on the right.
        final double occlusalYleftTop = occlusalCenterY - new Double(-occlusalXincl.doubleValue() * Math.tan(inclinationRad));
        final double occlusalYrightTop = occlusalCenterY - new Double(occlusalXincl.doubleValue() * Math.tan(inclinationRad));

        // write back the actual length, since inclination & diameters change the total apico-occlusal length
        final double actualHeight = Math.max(occlusalYleftTop,occlusalYrightTop);
        // The higher occlusal corner defines the overall length: 5.214 in the example, with an
        // extension height of 5.214 - 1 = 4.214.
        m_abutment.setAbutmentLength(actualHeight);
        m_abutment.setExtensionHeight(actualHeight - m_abutment.getCollarLength());

        // precalc corners
        m_occlusalTopLeftCorner = new Point2d(imageCenterX + (m_2dDrawingScale * occlusalXleftTop), imageCenterY + (-m_2dDrawingScale * occlusalYleftTop));
        m_occlusalTopRightCorner = new Point2d(imageCenterX + (m_2dDrawingScale * occlusalXrightTop), imageCenterY + (-m_2dDrawingScale * occlusalYrightTop));

        // The quad runs occlusal top right, tilt right corner, tilt left upper corner, occlusal
        // top left, so the occlusal part sits directly on the slanted tilt edge.
        occlusalPolygon.addPoint((int)m_occlusalTopRightCorner.getX(),(int)m_occlusalTopRightCorner.getY());

        occlusalPolygon.addPoint((int)m_tiltRightCorner.getX(),(int)m_tiltRightCorner.getY());
        occlusalPolygon.addPoint((int)m_tiltLeftUpperCorner.getX(),(int)m_tiltLeftUpperCorner.getY());

        occlusalPolygon.addPoint((int)m_occlusalTopLeftCorner.getX(),(int)m_occlusalTopLeftCorner.getY());

        return occlusalPolygon;
    }

    // 3D MODELLING ////////////////////////////////////////////////////////////

    public GeometryArray updateAbutment3DModel() {

        // Builds four rings of points: base at the platform radius, collar top at the connection
        // radius, an oval tilt ring, and the occlusal disc. It then stitches neighbouring rings
        // into triangles. The rings are posed with the same angles and occlusal centre that the 2D
        // pass produced.
        RxLogWriter.LOG.debug("Updating abutment 3D model...");

        final double viewTranslationX = 0;
        final double viewTranslationY = 0;
        final double viewTranslationZ = 0;

        // rotY resets the matrix to a 1° turn around Y on each iteration. The turn accumulates
        // because the same vectors are transformed in place every time.
        final Matrix3d matrix = new Matrix3d();
        matrix.setIdentity();

        // how many triangles in one of the surrounding cylinder sides etc.
        final int amountPointsPerCircle = 360;
        final double precisionAngle = (double)360 / amountPointsPerCircle;
        final double precisionAngleRads = precisionAngle * (Math.PI / 180);

        final double tiltAngleDegrees = m_abutment.getTiltAngle();
        final double tiltRad = tiltAngleDegrees * (Math.PI / 180);

        final double heightMid = m_abutment.getCollarLength() * m_3dDrawingScale; // collar height
        final double radiusCollar = (m_abutment.getPlatformDiam() / 2) * m_3dDrawingScale; // bottom
        final double radiusConnection = (m_abutment.getAbutmentDiam() / 2) * m_3dDrawingScale; // connection bottom
        // The semi-axis of the tilted cut across a cylinder of the connection diameter. For
        // diameter 5 and tilt 10°: 2.5 / 0.9848 ≈ 2.539.
        final double radiusTilt = (m_abutment.getAbutmentDiam() / (2 * Math.cos(tiltRad))) * m_3dDrawingScale; // tilt disc radius, along the tilted plane
        final double radiusOcclusal = (m_abutment.getOcclusalDiam() / 2) * m_3dDrawingScale;
        
        // The same lift at the axis as yDiffMiddle in the 2D pass: about 0.441 for diameter 5 and
        // tilt 10°.
        final double tiltLiftAtCentre = (Math.tan(tiltRad) * m_abutment.getAbutmentDiam() * m_3dDrawingScale) / 2;
        
        RxLogWriter.LOG.debug("PlatformDiam:" + m_abutment.getPlatformDiam() + ", AbutmentDiam:" + m_abutment.getAbutmentDiam() + ", OcclusalDiam:" + m_abutment.getOcclusalDiam());
        RxLogWriter.LOG.debug("radiusCollar:" + radiusCollar + ", radiusConnection:" + radiusConnection + ", radiusOcclusal:" + radiusOcclusal);
        final Vector3d vec1 = new Vector3d(radiusCollar, 0, 0);
        final Vector3d vec2 = new Vector3d(radiusConnection, 0, 0);
        final Vector3d vec2tilt = new Vector3d(radiusTilt, 0, 0); // equals radiusConnection when tilt is 0
        final Vector3d vec3 = new Vector3d(radiusOcclusal, 0, 0);

        final Point3d botCentre = new Point3d(0, 0, 0);
        final Point3d midCentre = new Point3d(0, 0, 0);
        final Point3d tiltCentre = new Point3d(0, 0, 0);
        final Point3d topCentre = new Point3d(0, 0, 0);

        // Element i is stored after i + 1 turns of 1°, so element 360 sits at 361°, which equals
        // element 0. The extra slot closes each ring.
        final Point3d[] botArray = new Point3d[amountPointsPerCircle + 1];
        final Point3d[] midArray = new Point3d[amountPointsPerCircle + 1];
        final Point3d[] tiltArray = new Point3d[amountPointsPerCircle + 1];
        final Point3d[] topArray = new Point3d[amountPointsPerCircle + 1];

        // The fraction by which the tilt ring shrinks from radiusTilt toward radiusConnection. It
        // is 0 when the tilt is 0.
        final double radiusDiffScaled = (radiusTilt - radiusConnection) / radiusTilt;
        for (int i = 0; i <= amountPointsPerCircle; i++) {

            double angleRads;

            matrix.rotY(precisionAngleRads);

            matrix.transform(vec1);
            botArray[i] = new Point3d(vec1);

            matrix.transform(vec2);
            midArray[i] = new Point3d(vec2);

            // make the tilt disc oval
            double newScale = 1; // default scale
            final boolean useOvalTiltDisc = true;
            // Scales the tilt point by 1 - f·sin²θ before rotating it. Points along the x
            // direction keep radiusTilt, while points at 90° shrink to about radiusConnection:
            // 2.539 * (1 - 0.039/2.539) ≈ 2.5. The scale is undone after storing, because the
            // vector is reused for the next step.
            if (tiltAngleDegrees != 0 && useOvalTiltDisc) {
                angleRads = ((double)i / amountPointsPerCircle) * 2 * Math.PI;
                if (angleRads != 0) {
                    // shrink towards the connection radius by sin^2 of the angle around the axis
                    final double scaleDiff = radiusDiffScaled * Math.pow((Math.abs(Math.sin(angleRads))),2);
                    newScale = 1 - scaleDiff;
                    vec2tilt.scale(newScale); 
                }
            }
            matrix.transform(vec2tilt);            
            tiltArray[i] = new Point3d(vec2tilt);

            // back to the original scale for next iteration
            if (tiltAngleDegrees != 0 && useOvalTiltDisc) {
                vec2tilt.scale(1 / newScale);
            }

            matrix.transform(vec3);
            topArray[i] = new Point3d(vec3);
        }

        // The base ring and botCentre stay at y = 0. Only the collar-top ring is lifted, by the
        // scaled collar length.
        double centerX = viewTranslationX;
        double centerY = viewTranslationY + heightMid;
        double centerZ = viewTranslationZ;

        // connecting area
        transferPoint3dArray(midCentre, midArray, centerX, centerY, centerZ);

        // rotate the tilt disc around its center first, then lift it to its final position
        turnInclination2(tiltCentre, tiltArray, m_abutment.getTiltAngle());
        // turnInclination2 rotates around the Z axis through the origin. Rotating after the lift
        // would swing the ring around the base instead of around its own centre.
        centerX = viewTranslationX;
        centerY = viewTranslationY + heightMid + tiltLiftAtCentre;
        centerZ = viewTranslationZ;

        transferPoint3dArray(tiltCentre, tiltArray, centerX, centerY, centerZ);

        // rotate the occlusal disc, then move it to the occlusal centre point
        final double inclination = m_abutment.getExtensionAngle();
        // The occlusal ring is leaned by extension angle plus tilt, the same combined angle the 2D
        // profile uses for the occlusal disc.
        turnInclination2(topCentre, topArray, inclination + m_abutment.getTiltAngle());

        // The occlusal centre comes from the last 2D pass. Without that pass both values are 0,
        // and the disc would sit at the base.
        centerX = viewTranslationX + (m_occlusalCenterX_2D_n_3D * m_3dDrawingScale);
        centerY = viewTranslationY + (m_occlusalCenterY_2D_n_3D * m_3dDrawingScale);
        centerZ = viewTranslationZ;

        transferPoint3dArray(topCentre, topArray, centerX, centerY, centerZ);

        final GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY); 

        // The size works out to 9*359*2 + 6*359 + 24 = 8640, which is exactly 360 steps times the
        // 24 vertices the loop writes per step.
        m_Coords = new Point3d[9 * (amountPointsPerCircle - 1) * 2 + 6 * (amountPointsPerCircle - 1) + 18 + 6];

        int n = 0;
        // Each 1 degree step makes 8 triangles (24 vertices): bottom fan, two collar side, two
        // connection side, top fan and two occlusal side. Index x + 1 reaches 360, which is why
        // the rings hold 361 points.
        for (int x = 0; x <= amountPointsPerCircle - 1; x++) {

            // bottom disc
            m_Coords[n++] = botArray[x];
            m_Coords[n++] = botCentre;
            m_Coords[n++] = botArray[x + 1];

            // collar side area
            m_Coords[n++] = midArray[x + 1];
            m_Coords[n++] = midArray[x];
            m_Coords[n++] = botArray[x + 1];

            m_Coords[n++] = botArray[x + 1];
            m_Coords[n++] = midArray[x];
            m_Coords[n++] = botArray[x];

            // connection (tilt) side area
            m_Coords[n++] = tiltArray[x + 1];
            m_Coords[n++] = tiltArray[x];
            m_Coords[n++] = midArray[x + 1];
            
            m_Coords[n++] = midArray[x + 1];
            m_Coords[n++] = tiltArray[x];
            m_Coords[n++] = midArray[x];

            // at top: occlusal disc
            m_Coords[n++] = topArray[x + 1];
            m_Coords[n++] = topCentre;
            m_Coords[n++] = topArray[x];

            // occlusal side area
            m_Coords[n++] = topArray[x + 1];
            m_Coords[n++] = topArray[x];
            m_Coords[n++] = tiltArray[x + 1];

            m_Coords[n++] = tiltArray[x + 1];
            m_Coords[n++] = topArray[x];
            m_Coords[n++] = tiltArray[x];
        }

        // With TRIANGLE_ARRAY, each consecutive group of three coordinates forms one triangle, so
        // the order written above fixes each triangle's winding.
        gi.setCoordinates(m_Coords);

        final NormalGenerator ng = new NormalGenerator();
        // Normals are derived from the triangle geometry because no normals are supplied.
        ng.generateNormals(gi);

        RxLogWriter.LOG.debug("coordis at [0]: " + gi.getCoordinates()[0].x + " " + gi.getCoordinates()[0].y + " " + gi.getCoordinates()[0].z + " ");

        m_geometryArray = gi.getGeometryArray();

        return m_geometryArray;
    }

    /**
     * Moves the centre and every point in place by the given offset. The arrays passed in are
     * modified, not copied.
     */
    private void transferPoint3dArray(final Point3d centre, final Point3d[] array, final double distX, final double distY, final double distZ) {

        final Matrix4d transferMat = new Matrix4d();
        transferMat.setIdentity();

        final Vector3d viewTranslation = new Vector3d(distX, distY, distZ);
        transferMat.setTranslation(viewTranslation);
        transferMat.transform(centre);

        for (final Point3d p : array) {
            transferMat.transform(p);
        }
    }

    @SuppressWarnings("unused")
	private void turnInclination1(final Point3d centre, final Point3d[] array, final double inclAngle) {
        // rotates the whole point set around the (1,1,1) axis by the inclination angle

        final double turnAngleDegrees = inclAngle;
        final double turnAngleRad = turnAngleDegrees * (Math.PI / 180);

		final Vector3d axis = new Vector3d(1,1,1);
		final AxisAngle4d rotation4d = new AxisAngle4d(axis.x, axis.y, axis.z, turnAngleRad);

        final Matrix4d angleMat = new Matrix4d();
        angleMat.setIdentity();

        angleMat.setRotation(rotation4d);

        angleMat.transform(centre);

        for (final Point3d p : array) {
            angleMat.transform(p);
        }
    }

    /**
     * Rotates the centre and the points in place around Z by minus the angle. A ring point (r, 0,
     * 0) becomes (r·cos a, -r·sin a, 0), so for a positive angle the +x side drops and the -x side
     * rises, matching the 2D profile where the left side of the tilt is higher.
     */
    private void turnInclination2(final Point3d centre, final Point3d[] array, final double inclAngle) {

        final double turnAngleDegrees2 = -inclAngle; // negative value for clockwise rotation
        final double turnAngleRad2 = turnAngleDegrees2 * (Math.PI / 180);

        final Matrix3d matrix2 = new Matrix3d();
        matrix2.setIdentity();

        matrix2.rotZ(turnAngleRad2);

        matrix2.transform(centre);

        int i = 0;
        for (final Point3d p : array) {
            matrix2.transform(p);
        }
    }

    /**
     * Rebuilds the profile, the mesh and the voxel bytes when no voxel data exists yet, or when
     * this object or its abutment is dirty.
     */
    @Override
	public byte[] load3DData(byte[] arBuffer) {
        // regenerate also when the abutment parameters have changed
        m_dirty = m_dirty || (m_abutment.isDirty());

		if(m_VoxelData == null || m_dirty) {

            // first update 2d & 3d polygons based on abutment parameter values
            updatePolygonShapesForAbutment();
            m_geometryArray = updateAbutment3DModel();
            if(m_Coords != null) {
                // fillVoxelDataArray is the superclass step that voxelizes m_Coords into
                // m_VoxelData.
                fillVoxelDataArray();
            }
        }
        // Both dirty flags are cleared only once voxel data exists, so a call that produced
        // nothing retries on the next call.
        if (m_VoxelData != null) {
            m_abutment.setClean();
            m_dirty = false;
        }
        if (m_VoxelData != null) {
            RxLogWriter.LOG.debug("Generated abutment voxel bytes: " + m_VoxelData.length);
        } else {
            RxLogWriter.LOG.info("Abutment vox array was empty.");
        }
        return m_VoxelData;
	}

    /**
     * Generates the voxel data as load3DData(byte[]) does and, when a renderer is given, shows
     * the abutment's 3D model in it.
     */
    public byte[] load3DData(AbutmentModelRenderer renderer) {
        // The cast selects the byte[] overload. A bare null would match both overloads and fail to
        // compile.
        byte[] voxelData = load3DData((byte[]) null);
        if (renderer != null) {
            // The renderer receives a freshly built Shape3D and the length written back by the 2D
            // pass.
            renderer.updateAbutment(getAbutmentShape3d(), m_abutment.getAbutmentLength());
        }
        return voxelData;
    }

    @Override
    public byte[] getVoxelData() {
        return getVoxelData(true);
    }

    @Override
    public byte[] getVoxelData(final boolean loadIfDirty) {
        // regenerates the voxel data when missing, or when dirty if requested
        if (m_VoxelData == null || (loadIfDirty && m_dirty)) {  
            // With loadIfDirty false, only missing data triggers a rebuild. copyValuesAndData
            // relies on this so that copying a dirty source does not force it to regenerate.
            load3DData((byte[]) null);
        } 
       return m_VoxelData;
    }

    /**
     * Rebuilds the geometry when none is cached or when this object's own flag is set. The
     * abutment's flag is not checked here, and m_dirty is left unchanged. Each call creates a new
     * Shape3D with its own appearance.
     */
    public Shape3D getAbutmentShape3d() {

        GeometryArray abutmentGeometryArray = m_geometryArray;
        if (abutmentGeometryArray == null || m_dirty) {
            updatePolygonShapesForAbutment(); // update abutment 2D polygons based on abutment parameter values
            abutmentGeometryArray = updateAbutment3DModel(); // update abutment 3D model
        }

        final Appearance appearance = new Appearance();
        final Color3f color = new Color3f(Color.GREEN);
        final Color3f black = new Color3f(0.0f, 0.0f, 0.0f);
        final Color3f white = new Color3f(1.0f, 1.0f, 1.0f);
        final Texture texture = new Texture2D();
        final TextureAttributes texAttr = new TextureAttributes();
        texAttr.setTextureMode(TextureAttributes.MODULATE);
        texture.setBoundaryModeS(Texture.WRAP);
        texture.setBoundaryModeT(Texture.WRAP);
        texture.setBoundaryColor(new Color4f(0.0f, 1.0f, 0.0f, 0.0f));
        // The arguments are ambient, emissive, diffuse, specular and shininess: green ambient and
        // diffuse, no emission, white highlights, shininess 70.
        final Material mat = new Material(color, black, color, white, 70);
        appearance.setTextureAttributes(texAttr);
        appearance.setMaterial(mat);
        appearance.setTexture(texture);

        final Shape3D shape = new Shape3D(abutmentGeometryArray, appearance);

        // appearance and geometry read/write capabilities
        shape.setCapability(18);
        shape.setCapability(14);
        shape.setCapability(19);
        shape.setCapability(15);
        shape.setCapability(12);
        shape.setCapability(13);

        return shape;
    }

    @SuppressWarnings("unused")
	private void exportStl(final Point3d[] coords, final double dataDim, final double pixelSize) throws Exception {
        final PrintWriter stlFile = new PrintWriter(new FileOutputStream("C:\\Users\\exampleuser\\AppData\\Local\\Temp\\stl-kokeilut\\kokeilu.stl"), true);

        stlFile.println("solid ascii");

        double x1,y1,z1,x2,y2,z2,x3,y3,z3;

        final Vector3f normal = new Vector3f();

        for (int i=0; i < coords.length - 2; i++) {
            x1 = coords[i].x / dataDim * pixelSize;
            y1 = coords[i].y / dataDim * pixelSize;
            z1 = coords[i].z / dataDim * pixelSize;

            x2 = coords[i+1].x / dataDim * pixelSize;
            y2 = coords[i+1].y / dataDim * pixelSize;
            z2 = coords[i+1].z / dataDim * pixelSize;

            x3 = coords[i+2].x / dataDim * pixelSize;
            y3 = coords[i+2].y / dataDim * pixelSize;
            z3 = coords[i+2].z / dataDim * pixelSize;

            // facet normal from the cross product of two edges
            final Vector3f v1 = new Vector3f((float)(x1 - x2), (float)(y1 - y2), (float)(z1 - z2));
            final Vector3f v2 = new Vector3f((float)(x3 - x1), (float)(y3 - y1), (float)(z3 - z1));

            normal.cross(v1, v2);
            normal.normalize();

            stlFile.println("facet normal " + normal.x + " " + normal.y + " " + normal.z);

            stlFile.println(" outer loop");

            stlFile.println("  vertex " + x1 + " " + y1 + " " + z1);
            stlFile.println("  vertex " + x2 + " " + y2 + " " + z2);
            stlFile.println("  vertex " + x3 + " " + y3 + " " + z3);

            stlFile.println(" endloop");
            stlFile.println("endfacet");

        }

        stlFile.println("endsolid");
        stlFile.close();
    }

    /**
     * Copies the parameters, paths, occlusal centre, pixel size, voxel bytes and mesh from another
     * instance. The paths and mesh are the same objects, not copies.
     */
    public void copyValuesAndData(final AbutmentData abutmentData) {

        // The dirty flag is taken from the source and its abutment. It decides below whether the
        // inherited voxelizer state is copied too.
        m_dirty = abutmentData.isDirty() || abutmentData.getAbutment().isDirty();

		m_abutment = new Abutment(abutmentData.getAbutment());

        m_collarGP = abutmentData.getCollarGP();
        m_tiltGP = abutmentData.getTiltGP();
        m_occlusalGP = abutmentData.getOcclusalGP();
        m_occlusalCenterX_2D_n_3D = abutmentData.getOcclusalCenterX();
        m_occlusalCenterY_2D_n_3D = abutmentData.getOcclusalCenterY();
        m_pixelSize = abutmentData.getPixelSize();

        // Uses getVoxelData(false), so a dirty source only generates data if it has none yet.
        m_VoxelData = abutmentData.getVoxelData(false);
        m_geometryArray = abutmentData.getGeometryArray();

        if (m_dirty) {
            m_abutment.setAbutmentLibID(m_abutment.getAbutmentLibID());
        } else {
            // The voxel model, coordinates, sizes, offsets and scale are copied only when the
            // source is clean. A dirty copy leaves them as they were, and a later load3DData
            // rebuilds them.
            m_VoxelModel = abutmentData.getVoxelModel();
            m_Coords = abutmentData.getCoordinates();
            m_OrigRes = abutmentData.getVoxelizingRes();
            m_XSize = abutmentData.getSizeX();
            m_YSize = abutmentData.getSizeY();
            m_ZSize = abutmentData.getSizeZ();
            m_VoxelingOffsetX = abutmentData.getVoxelizingOffsetX();
            m_VoxelingOffsetY = abutmentData.getVoxelizingOffsetY();
            m_VoxelingOffsetZ = abutmentData.getVoxelizingOffsetZ();
            m_VoxelingScale = abutmentData.getVoxelingScale();
        }
    }

}
