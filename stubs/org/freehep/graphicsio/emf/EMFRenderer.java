/*
 * Reads the metafile header with EMFInputStream.readHeader() and keeps each later record as a raw
 * type and body until the end-of-file record. paint then hands a copy of the graphics to a
 * Painter, which plays the records in order. While it plays them, the Painter keeps a drawing
 * state, a SaveDC stack, the objects made so far and any open path. Records for bitmaps and for
 * clipping change nothing here, unlike FreeHEP's renderer, which draws image records and applies
 * clip regions.
 */
package org.freehep.graphicsio.emf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the FreeHEP EMF renderer (org.freehep.graphicsio.emf.EMFRenderer), with only the
 * members this project's EMF importer (renvitec.tools.EmfImgImporter) and the served
 * org.freehep.graphicsio.emf.EMFPanel call: the two constructors, getHeader, getTags,
 * setProportionalThicknessAndFontsize, getSize and paint.
 * <p>
 * The header is read with the served EMFInputStream.readHeader(); the records after it are read
 * raw (type, size, body) from the same stream and drawn here following the published EMF record
 * layouts: lines, poly lines/polygons/beziers (32 and 16 bit), rectangles, round rectangles,
 * ellipses, arcs, paths, text (ExtTextOutW/A), pens, brushes, fonts, stock objects, world
 * transform, window/viewport origin and extent, map mode and SaveDC/RestoreDC. Bitmaps, clipping
 * and palettes are skipped. Hatched and pattern brushes fill with their plain colour.
 * <p>
 * The header's device bounds are mapped onto getSize() (one device unit = one pixel).
 * Proportional sizes: when the factors are set above zero, every stroke is drawn
 * {@code thicknessFactor * getSize().width} pixels wide and every font is
 * {@code fontSizeFactor * getSize().width} pixels high, whatever the metafile's pens and fonts
 * say, so that the drawing keeps the same look at any picture size.
 */
public class EMFRenderer {

    /** One metafile record after the header: its type and its body (without type and size). */
    public static final class EMFRecord {
        private final int m_type;
        private final byte[] m_data;

        EMFRecord(int type, byte[] data) {
            m_type = type;
            m_data = data;
        }

        /** @return the EMR_ record type */
        public int getType() {
            return m_type;
        }
    }

    private static final int EMR_EOF = 14;

    private final EMFHeader m_header;
    private final List<EMFRecord> m_records;
    private float m_thicknessFactor = 0f;
    private float m_fontSizeFactor = 0f;

    /**
     * Reads the header and all records up to the end-of-file record from the stream.
     *
     * @param is metafile stream, positioned at the start
     * @throws IOException when the stream cannot be read
     */
    public EMFRenderer(EMFInputStream is) throws IOException {
        m_header = is.readHeader();
        List<EMFRecord> records = new ArrayList<EMFRecord>();
        while (true) {
            int type;
            try {
                type = is.readDWORD();
            } catch (IOException e) {
                break; // stream ended without an EOF record
            }
            int size = is.readDWORD();
            if (size < 8) {
                break;
            }
            byte[] data = is.readBYTE(size - 8);
            if (type == EMR_EOF) {
                break;
            }
            records.add(new EMFRecord(type, data));
        }
        m_records = Collections.unmodifiableList(records);
    }

    /**
     * Makes a renderer over records already read by another renderer.
     *
     * @param header metafile header
     * @param tags   records after the header
     */
    public EMFRenderer(EMFHeader header, List<EMFRecord> tags) {
        m_header = header;
        m_records = tags;
    }

    /** @return the metafile header */
    public EMFHeader getHeader() {
        return m_header;
    }

    /** @return the records after the header (read only) */
    public List<EMFRecord> getTags() {
        return m_records;
    }

    /**
     * Sets stroke width and font height as fractions of the picture width (0 keeps the metafile's
     * own pen widths and font heights).
     *
     * @param thickness stroke width / picture width
     * @param fontsize  font height / picture width
     */
    public void setProportionalThicknessAndFontsize(float thickness, float fontsize) {
        m_thicknessFactor = thickness;
        m_fontSizeFactor = fontsize;
    }

    /** @return the size of the picture: the header's device bounds */
    public Dimension getSize() {
        java.awt.Rectangle b = m_header.getBounds();
        return new Dimension(Math.max(1, b.width), Math.max(1, b.height));
    }

    /**
     * Draws the metafile with the header's bounds at (0,0) of the graphics.
     *
     * @param g2 target graphics
     */
    public void paint(Graphics2D g2) {
        Graphics2D g = (Graphics2D) g2.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            new Painter(g).run();
        } finally {
            g.dispose();
        }
    }

    /** Drawing state that SaveDC/RestoreDC keep. */
    private static final class DC implements Cloneable {
        int mapMode = 1;
        Point2D.Double winOrg = new Point2D.Double();
        Point2D.Double winExt = new Point2D.Double(1, 1);
        Point2D.Double vpOrg = new Point2D.Double();
        Point2D.Double vpExt = new Point2D.Double(1, 1);
        AffineTransform world = new AffineTransform();
        Object pen = STOCK_BLACK_PEN;
        Object brush = STOCK_WHITE_BRUSH;
        Object font = STOCK_FONT;
        Color textColor = Color.BLACK;
        int textAlign = 0;
        boolean winding = false;
        Point2D.Double pos = new Point2D.Double();

        DC copy() {
            DC c = new DC();
            c.mapMode = mapMode;
            c.winOrg = (Point2D.Double) winOrg.clone();
            c.winExt = (Point2D.Double) winExt.clone();
            c.vpOrg = (Point2D.Double) vpOrg.clone();
            c.vpExt = (Point2D.Double) vpExt.clone();
            c.world = new AffineTransform(world);
            c.pen = pen;
            c.brush = brush;
            c.font = font;
            c.textColor = textColor;
            c.textAlign = textAlign;
            c.winding = winding;
            c.pos = (Point2D.Double) pos.clone();
            return c;
        }
    }

    /** Logical pen. */
    private static final class Pen {
        final int style;
        final double width;
        final Color color;

        Pen(int style, double width, Color color) {
            this.style = style;
            this.width = width;
            this.color = color;
        }
    }

    /** Logical brush; a null colour is the hollow brush. */
    private static final class Brush {
        final Color color;

        Brush(Color color) {
            this.color = color;
        }
    }

    /** Logical font. */
    private static final class LFont {
        final int height;
        final int escapement;
        final int weight;
        final boolean italic;
        final String face;

        LFont(int height, int escapement, int weight, boolean italic, String face) {
            this.height = height;
            this.escapement = escapement;
            this.weight = weight;
            this.italic = italic;
            this.face = face;
        }
    }

    private static final Pen STOCK_BLACK_PEN = new Pen(0, 0, Color.BLACK);
    private static final Brush STOCK_WHITE_BRUSH = new Brush(Color.WHITE);
    private static final LFont STOCK_FONT = new LFont(-12, 0, 400, false, Font.SANS_SERIF);

    /** Stock object for a SelectObject index with the high bit set. */
    private static Object stockObject(int index) {
        switch (index & 0x7fffffff) {
            case 0: return STOCK_WHITE_BRUSH;
            case 1: return new Brush(Color.LIGHT_GRAY);
            case 2: return new Brush(Color.GRAY);
            case 3: return new Brush(Color.DARK_GRAY);
            case 4: return new Brush(Color.BLACK);
            case 5: return new Brush(null);
            case 6: return new Pen(0, 0, Color.WHITE);
            case 7: return STOCK_BLACK_PEN;
            case 8: return new Pen(5, 0, Color.BLACK);
            case 10:
            case 11: return new LFont(-12, 0, 400, false, Font.MONOSPACED);
            case 18: return STOCK_WHITE_BRUSH;
            case 19: return STOCK_BLACK_PEN;
            default: return STOCK_FONT;
        }
    }

    /** Plays the records onto one graphics. */
    private final class Painter {
        private final Graphics2D m_g;
        private final float m_width;
        private final Map<Integer, Object> m_objects = new HashMap<Integer, Object>();
        private final Deque<DC> m_saved = new ArrayDeque<DC>();
        private DC m_dc = new DC();
        private GeneralPath m_path = null;
        private ByteBuffer m_in;

        Painter(Graphics2D g) {
            m_g = g;
            m_width = getSize().width;
        }

        void run() {
            for (EMFRecord r : m_records) {
                m_in = ByteBuffer.wrap(r.m_data).order(ByteOrder.LITTLE_ENDIAN);
                try {
                    play(r.m_type);
                } catch (RuntimeException e) {
                    // a short or damaged record is skipped, the rest is still drawn
                }
            }
        }

        // ---- reading ----

        private int i32() {
            return m_in.getInt();
        }

        private Point2D.Double pointL() {
            int x = m_in.getInt();
            int y = m_in.getInt();
            return new Point2D.Double(x, y);
        }

        private Point2D.Double pointS() {
            int x = m_in.getShort();
            int y = m_in.getShort();
            return new Point2D.Double(x, y);
        }

        private Rectangle2D.Double rectL() {
            int l = m_in.getInt();
            int t = m_in.getInt();
            int r = m_in.getInt();
            int b = m_in.getInt();
            return new Rectangle2D.Double(Math.min(l, r), Math.min(t, b), Math.abs(r - l),
                    Math.abs(b - t));
        }

        private Color colorRef() {
            int r = m_in.get() & 0xff;
            int g = m_in.get() & 0xff;
            int b = m_in.get() & 0xff;
            m_in.get();
            return new Color(r, g, b);
        }

        private Point2D.Double[] points(int count, boolean small) {
            Point2D.Double[] p = new Point2D.Double[count];
            for (int i = 0; i < count; i++) {
                p[i] = small ? pointS() : pointL();
            }
            return p;
        }

        // ---- records ----

        private void play(int type) {
            switch (type) {
                case 2: case 85: { // POLYBEZIER(16)
                    m_in.position(16);
                    Point2D.Double[] p = points(i32(), type == 85);
                    GeneralPath s = new GeneralPath();
                    if (p.length > 0) {
                        s.moveTo(p[0].x, p[0].y);
                        addBeziers(s, p, 1);
                    }
                    shape(s, false, true);
                    break;
                }
                case 3: case 86: { // POLYGON(16)
                    m_in.position(16);
                    shape(poly(points(i32(), type == 86), true), true, true);
                    break;
                }
                case 4: case 87: { // POLYLINE(16)
                    m_in.position(16);
                    shape(poly(points(i32(), type == 87), false), false, true);
                    break;
                }
                case 5: case 88: { // POLYBEZIERTO(16)
                    m_in.position(16);
                    Point2D.Double[] p = points(i32(), type == 88);
                    GeneralPath s = new GeneralPath();
                    s.moveTo(m_dc.pos.x, m_dc.pos.y);
                    addBeziers(s, p, 0);
                    toPathOrStroke(s);
                    if (p.length > 0) {
                        m_dc.pos = p[p.length - 1];
                    }
                    break;
                }
                case 6: case 89: { // POLYLINETO(16)
                    m_in.position(16);
                    Point2D.Double[] p = points(i32(), type == 89);
                    GeneralPath s = new GeneralPath();
                    s.moveTo(m_dc.pos.x, m_dc.pos.y);
                    for (Point2D.Double q : p) {
                        s.lineTo(q.x, q.y);
                    }
                    toPathOrStroke(s);
                    if (p.length > 0) {
                        m_dc.pos = p[p.length - 1];
                    }
                    break;
                }
                case 7: case 8: case 90: case 91: { // POLYPOLYLINE / POLYPOLYGON (16)
                    m_in.position(16);
                    int n = i32();
                    i32();
                    int[] counts = new int[n];
                    for (int i = 0; i < n; i++) {
                        counts[i] = i32();
                    }
                    boolean closed = type == 8 || type == 91;
                    GeneralPath s = new GeneralPath();
                    for (int c : counts) {
                        s.append(poly(points(c, type >= 90), closed), false);
                    }
                    shape(s, closed, true);
                    break;
                }
                case 9: m_dc.winExt = pointL(); break;
                case 10: m_dc.winOrg = pointL(); break;
                case 11: m_dc.vpExt = pointL(); break;
                case 12: m_dc.vpOrg = pointL(); break;
                case 17: m_dc.mapMode = i32(); break;
                case 19: m_dc.winding = i32() == 2; break;
                case 22: m_dc.textAlign = i32(); break;
                case 24: m_dc.textColor = colorRef(); break;
                case 27: m_dc.pos = pointL(); // MOVETOEX
                    if (m_path != null) {
                        Point2D d = device().transform(m_dc.pos, null);
                        m_path.moveTo(d.getX(), d.getY());
                    }
                    break;
                case 31: case 32: { // SCALEVIEWPORTEXTEX / SCALEWINDOWEXTEX
                    double xn = i32(), xd = i32(), yn = i32(), yd = i32();
                    Point2D.Double e = type == 31 ? m_dc.vpExt : m_dc.winExt;
                    if (xd != 0 && yd != 0) {
                        e.x = e.x * xn / xd;
                        e.y = e.y * yn / yd;
                    }
                    break;
                }
                case 33: m_saved.push(m_dc.copy()); break;
                case 34: { // RESTOREDC (relative, negative)
                    int n = i32();
                    for (int i = 0; i < -n - 1 && m_saved.size() > 1; i++) {
                        m_saved.pop();
                    }
                    if (!m_saved.isEmpty()) {
                        m_dc = m_saved.pop();
                    }
                    break;
                }
                case 35: m_dc.world = xform(); break;
                case 36: { // MODIFYWORLDTRANSFORM
                    AffineTransform x = xform();
                    int mode = i32();
                    if (mode == 1) {
                        m_dc.world = new AffineTransform();
                    } else if (mode == 2) {
                        m_dc.world.concatenate(x);
                    } else if (mode == 3) {
                        m_dc.world.preConcatenate(x);
                    } else if (mode == 4) {
                        m_dc.world = x;
                    }
                    break;
                }
                case 37: { // SELECTOBJECT
                    int index = i32();
                    Object o = (index & 0x80000000) != 0 ? stockObject(index)
                            : m_objects.get(Integer.valueOf(index));
                    if (o instanceof Pen) {
                        m_dc.pen = o;
                    } else if (o instanceof Brush) {
                        m_dc.brush = o;
                    } else if (o instanceof LFont) {
                        m_dc.font = o;
                    }
                    break;
                }
                case 38: { // CREATEPEN
                    int index = i32();
                    int style = i32();
                    int width = i32();
                    i32();
                    m_objects.put(Integer.valueOf(index), new Pen(style, width, colorRef()));
                    break;
                }
                case 95: { // EXTCREATEPEN
                    int index = i32();
                    m_in.position(20);
                    int style = i32();
                    int width = i32();
                    int brushStyle = i32();
                    Color c = colorRef();
                    m_objects.put(Integer.valueOf(index),
                            new Pen(brushStyle == 1 ? 5 : style, width, c));
                    break;
                }
                case 39: { // CREATEBRUSHINDIRECT
                    int index = i32();
                    int style = i32();
                    Color c = colorRef();
                    m_objects.put(Integer.valueOf(index), new Brush(style == 1 ? null : c));
                    break;
                }
                case 93: case 94: { // CREATEMONOBRUSH / CREATEDIBPATTERNBRUSHPT: drawn grey
                    m_objects.put(Integer.valueOf(i32()), new Brush(Color.GRAY));
                    break;
                }
                case 40: m_objects.remove(Integer.valueOf(i32())); break;
                case 82: { // EXTCREATEFONTINDIRECTW
                    int index = i32();
                    int height = i32();
                    i32();
                    int escapement = i32();
                    i32();
                    int weight = i32();
                    boolean italic = m_in.get() != 0;
                    m_in.position(m_in.position() + 7);
                    m_objects.put(Integer.valueOf(index),
                            new LFont(height, escapement, weight, italic, utf16(32)));
                    break;
                }
                case 42: {
                    Rectangle2D.Double r = rectL();
                    shape(new Ellipse2D.Double(r.x, r.y, r.width, r.height), true, true);
                    break;
                }
                case 43: shape(rectL(), true, true); break;
                case 44: {
                    Rectangle2D.Double r = rectL();
                    Point2D.Double corner = pointL();
                    shape(new RoundRectangle2D.Double(r.x, r.y, r.width, r.height, corner.x,
                            corner.y), true, true);
                    break;
                }
                case 45: case 46: case 47: { // ARC / CHORD / PIE
                    Rectangle2D.Double r = rectL();
                    Point2D.Double start = pointL();
                    Point2D.Double end = pointL();
                    int closure = type == 45 ? Arc2D.OPEN : type == 46 ? Arc2D.CHORD : Arc2D.PIE;
                    shape(arc(r, start, end, closure), type != 45, true);
                    break;
                }
                case 54: { // LINETO
                    Point2D.Double p = pointL();
                    if (m_path != null) {
                        Point2D d = device().transform(p, null);
                        m_path.lineTo(d.getX(), d.getY());
                    } else {
                        shape(new Line2D.Double(m_dc.pos, p), false, true);
                    }
                    m_dc.pos = p;
                    break;
                }
                case 59: m_path = new GeneralPath(); break;
                case 61: {
                    if (m_path != null) {
                        m_path.closePath();
                    }
                    break;
                }
                case 60: break; // ENDPATH: the path stays until it is used
                case 62: case 63: case 64: { // FILLPATH / STROKEANDFILLPATH / STROKEPATH
                    if (m_path != null) {
                        GeneralPath p = m_path;
                        m_path = null;
                        p.setWindingRule(m_dc.winding ? GeneralPath.WIND_NON_ZERO
                                : GeneralPath.WIND_EVEN_ODD);
                        drawDevice(p, type != 64, type != 62);
                    }
                    break;
                }
                case 68: m_path = null; break;
                case 83: case 84: text(type == 84); break;
                default:
                    break; // bitmaps, clipping, palettes and settings without visible effect
            }
        }

        private String utf16(int chars) {
            byte[] b = new byte[chars * 2];
            m_in.get(b);
            String s = new String(b, StandardCharsets.UTF_16LE);
            int end = s.indexOf('\0');
            return end >= 0 ? s.substring(0, end) : s;
        }

        private AffineTransform xform() {
            float m11 = m_in.getFloat(), m12 = m_in.getFloat(), m21 = m_in.getFloat();
            float m22 = m_in.getFloat(), dx = m_in.getFloat(), dy = m_in.getFloat();
            return new AffineTransform(m11, m12, m21, m22, dx, dy);
        }

        private GeneralPath poly(Point2D.Double[] p, boolean closed) {
            GeneralPath s = new GeneralPath();
            for (int i = 0; i < p.length; i++) {
                if (i == 0) {
                    s.moveTo(p[i].x, p[i].y);
                } else {
                    s.lineTo(p[i].x, p[i].y);
                }
            }
            if (closed && p.length > 0) {
                s.closePath();
            }
            return s;
        }

        private void addBeziers(GeneralPath s, Point2D.Double[] p, int from) {
            for (int i = from; i + 2 < p.length; i += 3) {
                s.curveTo(p[i].x, p[i].y, p[i + 1].x, p[i + 1].y, p[i + 2].x, p[i + 2].y);
            }
        }

        private Shape arc(Rectangle2D.Double r, Point2D.Double start, Point2D.Double end,
                int closure) {
            double cx = r.getCenterX(), cy = r.getCenterY();
            // angles measured counterclockwise on screen (y down), as Arc2D wants them
            double a0 = Math.toDegrees(Math.atan2(-(start.y - cy) / Math.max(r.height, 1e-9),
                    (start.x - cx) / Math.max(r.width, 1e-9)));
            double a1 = Math.toDegrees(Math.atan2(-(end.y - cy) / Math.max(r.height, 1e-9),
                    (end.x - cx) / Math.max(r.width, 1e-9)));
            double extent = a1 - a0;
            if (extent <= 0) {
                extent += 360;
            }
            return new Arc2D.Double(r, a0, extent, closure);
        }

        // ---- mapping ----

        /** Logical (world) coordinates to the picture's pixels. */
        private AffineTransform device() {
            AffineTransform t = new AffineTransform();
            java.awt.Rectangle b = m_header.getBounds();
            t.translate(-b.x, -b.y);
            t.concatenate(page());
            t.concatenate(m_dc.world);
            return t;
        }

        /** Page (window) to device (viewport) mapping of the current map mode. */
        private AffineTransform page() {
            AffineTransform t = new AffineTransform();
            int mode = m_dc.mapMode;
            if (mode == 7 || mode == 8) { // ISOTROPIC / ANISOTROPIC
                double sx = m_dc.winExt.x == 0 ? 1 : m_dc.vpExt.x / m_dc.winExt.x;
                double sy = m_dc.winExt.y == 0 ? 1 : m_dc.vpExt.y / m_dc.winExt.y;
                if (mode == 7) {
                    double s = Math.min(Math.abs(sx), Math.abs(sy));
                    sx = Math.signum(sx) * s;
                    sy = Math.signum(sy) * s;
                }
                t.translate(m_dc.vpOrg.x, m_dc.vpOrg.y);
                t.scale(sx, sy);
                t.translate(-m_dc.winOrg.x, -m_dc.winOrg.y);
            } else if (mode >= 2 && mode <= 6) { // metric / english / twips, y up
                double mmPerUnit = mode == 2 ? 0.1 : mode == 3 ? 0.01 : mode == 4 ? 0.254
                        : mode == 5 ? 0.0254 : 25.4 / 1440;
                Dimension dev = m_header.getDevice();
                Dimension mm = m_header.getMillimeters();
                double px = mm.width > 0 ? (double) dev.width / mm.width : 96 / 25.4;
                double py = mm.height > 0 ? (double) dev.height / mm.height : 96 / 25.4;
                t.translate(m_dc.vpOrg.x, m_dc.vpOrg.y);
                t.scale(mmPerUnit * px, -mmPerUnit * py);
                t.translate(-m_dc.winOrg.x, -m_dc.winOrg.y);
            } else { // TEXT: one unit is one device pixel
                t.translate(m_dc.vpOrg.x - m_dc.winOrg.x, m_dc.vpOrg.y - m_dc.winOrg.y);
            }
            return t;
        }

        // ---- drawing ----

        /** Appends an open figure to the path, or strokes it. */
        private void toPathOrStroke(Shape s) {
            if (m_path != null) {
                m_path.append(device().createTransformedShape(s), true);
            } else {
                drawDevice(device().createTransformedShape(s), false, true);
            }
        }

        /** Draws a shape in logical coordinates, or adds it to the open path. */
        private void shape(Shape s, boolean fill, boolean stroke) {
            Shape d = device().createTransformedShape(s);
            if (m_path != null) {
                m_path.append(d, false);
                return;
            }
            if (d instanceof GeneralPath) {
                ((GeneralPath) d).setWindingRule(m_dc.winding ? GeneralPath.WIND_NON_ZERO
                        : GeneralPath.WIND_EVEN_ODD);
            }
            drawDevice(d, fill, stroke);
        }

        /** Fills with the brush and strokes with the pen, in picture pixels. */
        private void drawDevice(Shape d, boolean fill, boolean stroke) {
            Brush brush = (Brush) m_dc.brush;
            if (fill && brush.color != null) {
                m_g.setColor(brush.color);
                m_g.fill(d);
            }
            Pen pen = (Pen) m_dc.pen;
            if (stroke && (pen.style & 0xf) != 5) {
                m_g.setColor(pen.color);
                m_g.setStroke(stroke(pen));
                m_g.draw(d);
            }
        }

        private BasicStroke stroke(Pen pen) {
            float w;
            if (m_thicknessFactor > 0) {
                w = m_thicknessFactor * m_width;
            } else {
                AffineTransform t = device();
                w = (float) (pen.width * Math.sqrt(Math.abs(t.getDeterminant())));
            }
            w = Math.max(1f, w);
            int endCap = pen.style & 0xf00;
            int cap = endCap == 0x100 ? BasicStroke.CAP_SQUARE
                    : endCap == 0x200 ? BasicStroke.CAP_BUTT : BasicStroke.CAP_ROUND;
            int joinStyle = pen.style & 0xf000;
            int join = joinStyle == 0x1000 ? BasicStroke.JOIN_BEVEL
                    : joinStyle == 0x2000 ? BasicStroke.JOIN_MITER : BasicStroke.JOIN_ROUND;
            float[] dash;
            switch (pen.style & 0xf) {
                case 1: dash = new float[] {3 * w, w}; break;
                case 2: dash = new float[] {w, w}; break;
                case 3: dash = new float[] {3 * w, w, w, w}; break;
                case 4: dash = new float[] {3 * w, w, w, w, w, w}; break;
                default: dash = null; break;
            }
            if (dash != null && cap == BasicStroke.CAP_ROUND) {
                cap = BasicStroke.CAP_BUTT;
            }
            return new BasicStroke(w, cap, join, 10f, dash, 0f);
        }

        /** EXTTEXTOUTW / EXTTEXTOUTA. */
        private void text(boolean wide) {
            m_in.position(28); // bounds, graphics mode, x and y scale
            Point2D.Double ref = pointL();
            int chars = i32();
            int offString = i32();
            if (chars <= 0) {
                return;
            }
            m_in.position(offString - 8); // the offset counts from the record's start
            String s;
            if (wide) {
                byte[] b = new byte[chars * 2];
                m_in.get(b);
                s = new String(b, StandardCharsets.UTF_16LE);
            } else {
                byte[] b = new byte[chars];
                m_in.get(b);
                s = new String(b, StandardCharsets.ISO_8859_1);
            }
            int align = m_dc.textAlign;
            if ((align & 1) != 0) { // TA_UPDATECP
                ref = m_dc.pos;
            }
            AffineTransform t = device();
            Point2D p = t.transform(ref, null);
            LFont lf = (LFont) m_dc.font;
            float size;
            if (m_fontSizeFactor > 0) {
                size = m_fontSizeFactor * m_width;
            } else {
                double sy = Math.sqrt(Math.abs(t.getDeterminant()));
                size = (float) Math.max(1, Math.abs(lf.height == 0 ? 12 : lf.height) * sy);
            }
            int style = (lf.weight >= 600 ? Font.BOLD : 0) | (lf.italic ? Font.ITALIC : 0);
            Font font = new Font(lf.face.isEmpty() ? Font.SANS_SERIF : lf.face, style, 1)
                    .deriveFont(size);
            Graphics2D g = (Graphics2D) m_g.create();
            try {
                g.setFont(font);
                g.setColor(m_dc.textColor);
                g.translate(p.getX(), p.getY());
                if (lf.escapement != 0) {
                    g.rotate(-Math.toRadians(lf.escapement / 10.0));
                }
                FontMetrics fm = g.getFontMetrics();
                float x = 0;
                int horizontal = align & 6;
                if (horizontal == 2) {
                    x = -fm.stringWidth(s);
                } else if (horizontal == 6) {
                    x = -fm.stringWidth(s) / 2f;
                }
                int vertical = align & 24;
                float y = vertical == 24 ? 0 : vertical == 8 ? -fm.getDescent() : fm.getAscent();
                g.drawString(s, x, y);
            } finally {
                g.dispose();
            }
        }
    }
}
