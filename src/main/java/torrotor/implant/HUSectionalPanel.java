/*
 * Samples one planar section of the image volume, turns it into an RGB or pseudo-colour picture
 * and paints it scaled inside the panel, with a frame, millimetre rulers, an implant overlay,
 * nerve splines, cursor lines, orientation labels and a Hounsfield readout under the mouse.
 * setupPanel derives the section geometry (corner, width, height and normal vectors) from the
 * slice orientation, fetches the implant and nerve projections from the HU dialog and then calls
 * regenerate, which builds m_Image through getSliceAsBufferedImage. setScale computes
 * m_ScaleFactor and the picture offsets. paint, the mouse handlers and every overlay share that
 * scale and those offsets, so setScale must run before them whenever the panel size or zoom
 * changes.
 */
package torrotor.implant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JPanel;
import javax.vecmath.Point3d;

import torrotor.module.ImageController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.Spline2D;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.SlicePanel;

import sellemex.math.RxVector3;
import sellemex.tools.ImageTools;
import sellemex.tools.PointProjection;
import sellemex.tools.PseudoColors;
import sellemex.types_3d.Model2D;

/**
 * Sectional panel showing HU values around a planned implant.
 */
public class HUSectionalPanel extends JPanel implements IPrintablePanel, IScrollablePanel {

    private boolean m_Attached = false;
    private PointProjection m_AttachedPoint = null;
    private Model2D m_AttachedObject = null;
    protected Length2D m_CurrentLength = null;
    protected Angle2D m_CurrentAngle = null;
    /**
     * Transparent ARGB overlay rebuilt on every paintAccessories call, sized to the scaled image
     * and holding the implant and nerve drawings.
     */
    private BufferedImage m_PlanImage;

    /**
     * Vectors spanning the slice vertically and horizontally.
     */
    protected RxVector3 m_UnitHeight = new RxVector3(0.0, 1.0, 0.0);
    /**
     * setupPanel replaces both vectors with base vectors of the slice orientation; one image pixel
     * step moves m_Corner by one of these vectors in volume space, which handleMouseMove and the
     * slice sampling rely on.
     */
    protected RxVector3 m_UnitWidth = new RxVector3(1.0, 0.0, 0.0);
    /**
     * The Top-Left corner of the first slice.
     */
    protected RxVector3 m_Corner = new RxVector3();
    /**
     * The vector pointing from one slice to another.
     */
    protected RxVector3 m_Normal = new RxVector3();
    /**
     * The panel dimensions.
     */
    protected int m_Width = 80;
    /**
     * Starts as the volume's Z size from the constructor and is replaced by setupPanel; it is the
     * row count of the sampled image.
     */
    protected int m_Height;
    /**
     * The slice part that will be displayed.
     */
    protected int m_MinZ;
    /**
     * The constructor sets these to 0 and the volume's Z size; m_MinZ is added to mouse rows and
     * subtracted from the corner for full-size images, and both are passed to the realistic
     * implant drawing.
     */
    protected int m_MaxZ;
    /**
     * The size of the border of the slice image in the panel.
     */
    protected int BORDER = 1;
    /**
     * The actual orientation of the slice in space.
     */
    private CubeOrientation m_SliceOrientation;
    /**
     * Read only in setupPanel, to build a corner and axes in the implant's frame for the implant
     * projection, independent of the slice frame.
     */
    private CubeOrientation m_ImplantOrientation;

    /**
     * The color of this panel.
     */
    protected Color m_Color;
    /**
     * The crossing's color
     */
    private Color m_CrossColor;
    private Color m_SecondaryCrossColor;
    /**
     * The slice picture.
     */
    protected BufferedImage m_Image;
    /**
     * The last generated slice picture.
     */
    protected BufferedImage m_LastImage;
    protected boolean m_FullRangePrint = false;
    /**
     * Whether painting is enabled.
     */
    protected boolean m_GenerationState = true;
    protected boolean m_SliceGenerationNeeded = true;
    protected boolean m_AnnoGenerationNeeded = false;
    /**
     * The regeneration abort flag
     */
    private volatile boolean regenAbortRequested;
    /**
     * m_AxialSlice is a row of the unscaled slice image; paintCursors multiplies it by the scale
     * to place the blue axial line.
     */
    protected int m_AxialSlice, m_VisibleAxialCnt, m_FocusAxial;
    /**
     * m_Thickness is in millimetres and getOffsets turns it into a voxel count; m_Distance is in
     * voxels and getDistance multiplies it by the pixel size.
     */
    protected double m_AxialDistance, m_Thickness, m_Distance;
    protected int m_VisibleCrossCnt, m_FocusCross;
    protected double m_CrossDistance;
    protected int m_CurrentCross;
    /**
     * The rotation slices vector.
     */
    protected ArrayList<RxVector3[]> m_RotSections;
    /**
     * The axial slices vector.
     */
    protected ArrayList<RxVector3[]> m_Sections;
    /**
     * The distance and width of the each voxel in mm.
     */
    protected double m_PixelSize_mm;
    /**
     * Zoom factor A value of 1 means the picture will fit into the panel if panel size is equal to picture size.
     */
    protected double m_ZoomFactor = 1.0;
    /**
     * Picture offsets in the panel
     */
    protected int m_Xoffset = 0;
    /**
     * Panel position of the picture's top-left corner; it becomes negative when the zoomed picture
     * is larger than the panel and has been shifted.
     */
    protected int m_Yoffset = 0;
    /**
     * Coordinates of the mouse-wheel zooming point
     */
    protected int m_WheelZoomCenterX = -1;
    /**
     * A value of -1 means no wheel anchor point; setScale then centres the picture instead of
     * keeping a point under the pointer.
     */
    protected int m_WheelZoomCenterY = -1;
    /**
     * Scale factor
     */
    protected double m_ScaleFactor = 1.0;
    /**
     * The mouse wheel listeners.
     */
    protected MouseWheelListener m_MouseWheelListener;
    /**
     * m_MouseWheelListener holds whichever of the two listeners is currently installed; each one
     * is created once on first use and reused on later mode switches.
     */
    protected MouseWheelListener m_ZoomMouseWheelListener;
    protected MouseWheelListener m_LayerMouseWheelListener;

    /**
     * Panel current position
     */
    protected int m_Position;
    protected int m_FullRangePosition = 0;
    /**
     * Currently focused slice number (in a number of slices) {0-4}
     */
    protected int m_Focus = 2;
    /**
     * Currently visible slices in the panel number in a number of slices
     */
    protected int m_VisibleCnt = 5;
    /**
     * Current slice number in a number of slices
     */
    protected int m_CurrentSlice = 0;
    /**
     * The currently focused slice
     */
    protected double m_FocusSlice;
    /**
     * Measuring flags
     */
    protected boolean m_AngleMeasuring = false;
    protected boolean m_LengthMeasuring = false;
    protected boolean m_PolyLength = false;
    protected boolean m_MeasuringOn = false;
    /**
     * Some states
     */
    protected boolean m_ShowRulers = true;
    /**
     * When false, the on-screen scale text in paintCursors is omitted.
     */
    protected boolean m_ShowNumbers = true;
    protected boolean m_OrdinalSectionLabels = true;
    /**
     * Controls only whether the blue axial line is drawn.
     */
    protected boolean m_ShowAxial = true;
    protected boolean m_ShowAllAxial = true;
    protected boolean m_ShowCross = true;
    protected boolean m_ShowAllCross = true;
    protected boolean m_ShowNerves = true;
    protected boolean m_ShowImplants = true;
    /**
     * When true, paintScale, paintCursors and paintOrientationLabels draw nothing, leaving just
     * the image and overlays.
     */
    protected boolean m_ClearView = false;
    /**
     * When false, mouse moves neither sample a HU value nor repaint, and no HU text is painted.
     */
    protected boolean m_MouseOn = false;
    protected boolean m_Mirrored = true;
    private DecimalFormat m_ValueFormat = new DecimalFormat("0.00");

    // Cursors.
    protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    /**
     * Each cursor is loaded from a resource image with the given hotspot point.
     */
    protected static final Cursor penCursor = ResImg3D.getCursor("pencil.png", new Point(1, 30));
    protected static final Cursor handCursor = ResImg3D.getCursor("hand.gif", new Point(12, 8));
    protected static final Cursor emptyCursor = ResImg3D.getCursor("nothing.png", new Point(16, 16));
    protected static final Cursor rotateCursor = ResImg3D.getCursor("rotate.gif", new Point(8, 8));

    protected String m_ModuleKey;
    /**
     * the current HU
     */
    protected int m_HU;
    /**
     * length types belonging to this panel
     */
    protected Vector<Length2D> m_Lengths = new Vector<>();
    /**
     * Angle types belonging to this panel
     */
    protected Vector<Angle2D> m_Angles = new Vector<>();
    private boolean m_Selected = false;
    private boolean m_OldDataInvalid = true;
    private int m_OrdinalLabel;
    private double m_PanoramicLabel;
    /**
     * While true the mouse-motion listener skips handleMouseMove.
     */
    private boolean m_Blank = false;
    /**
     * transient mouse helpers
     */
    protected Point m_LastMousePoint;
    private Object m_MovementDir;
    private boolean m_Crossing;
    /**
     * Control points stored by setPseudoParameters with their x values shifted; regenerate uses
     * pseudo colours only when the mode is on and m_PseudoColors is non-null.
     */
    private Point2D[] m_PseudoPnts;
    private Color[] m_PseudoColors;
    private boolean m_PseudoMode = false;
    /**
     * Supplies the implant projection, implant size and colour, and the nerve projections.
     */
    private HUDlg m_HUDlg;
    /**
     * Used only in realistic mode; otherwise m_ImplantDiam and m_ImplantHeight, in slice pixels,
     * drive a plain rectangle in paintAccessories.
     */
    private Implant2D m_Implant2D;
    private boolean m_RealisticImplant = false;
    private double m_ImplantDiam;
    private double m_ImplantHeight;
    /**
     * Nerve splines projected onto this section by setupPanel and drawn into the overlay on each
     * paint.
     */
    private Vector<Spline2D> m_N2d = new Vector<Spline2D>();
    private ImageController m_ImageController;

    /**
     * Stores the controller, orientations and dialog, sizes the panel to the full volume height
     * until setupPanel runs, gives crossing panels a red frame with a green cursor line and other
     * panels the reverse, forwards mouse moves unless blank, and starts with the wheel in zoom
     * mode.
     */
    public HUSectionalPanel(ImageController imageController, CubeOrientation sliceOrient, CubeOrientation impOrient,
            boolean crossing, HUDlg huDlg) {
        m_ImageController = imageController;
        m_SliceOrientation = sliceOrient;
        m_ImplantOrientation = impOrient;
        m_MinZ = 0;
        m_MaxZ = m_ImageController.getSizeZ();
        m_Height = m_MaxZ;
        m_Crossing = crossing;
        m_HUDlg = huDlg;
        if (m_Crossing) {
            m_Color = Color.RED;
            m_CrossColor = Color.GREEN;
        } else {
            m_Color = Color.GREEN;
            m_CrossColor = Color.RED;
        }

        setBackground(Color.BLACK);

        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent me) {
                if (!m_Blank) {
                    handleMouseMove(me);
                }
            }
        });

        // Installs the zoom listener so the wheel zooms until setLayerAdjMode is called.
        setZoomMode();
    }

    /**
     * Undoes the offset and scale to get a slice pixel, for example pointer x 50 with offset 10
     * and scale 2 gives column 20, then walks from m_Corner along the width and height vectors to
     * a volume point and reads its HU value. A pointer outside the image reports -1000. The
     * repaint lets paintCursors show the new value.
     */
    public void handleMouseMove(MouseEvent e) {
        Point pnt = e.getPoint();
        int x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
        // Adding m_MinZ makes the row relative to the first volume row; the bounds test below uses
        // this shifted row.
        int y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor) + m_MinZ;
        if (m_MouseOn) {
            if (x >= 0 && x < m_Width && y >= 0 && y < m_Height) {
                RxVector3 v = new RxVector3(m_Corner);
                v = v.add(m_UnitWidth.scale(x));
                v = v.add(m_UnitHeight.scale(y));
                m_HU = m_ImageController.getHU3x3(new Point3d(v.x, v.y, v.z), CubeOrientation.DIR_Z);
            } else {
                m_HU = -1000;
            }

            repaint();
        }
    }

    /**
     * Switches the mouse wheel to layer adjusting.
     */
    public void setLayerAdjMode() {
        // Every installed wheel listener is removed first, so only one wheel mode is active at a
        // time.
        for (MouseWheelListener lsn : getMouseWheelListeners()) {
            this.removeMouseWheelListener(lsn);
        }

        if (m_LayerMouseWheelListener == null) {
            m_LayerMouseWheelListener = new MouseWheelListener() {
                @Override
                public void mouseWheelMoved(MouseWheelEvent mwe) {
                    int slice;
                    if (mwe.getWheelRotation() > 0) {
                        // Adding 0.5 before truncation rounds to the nearest slice, e.g.
                        // m_FocusSlice 3.6 gives 3 when scrolling down and 5 when scrolling up.
                        slice = (int) (m_FocusSlice - 1.0 + 0.5);
                    } else {
                        slice = (int) (m_FocusSlice + 1.0 + 0.5);
                        if (slice < getSliceCount()) {
                        }
                    }
                }
            };
        }

        m_MouseWheelListener = m_LayerMouseWheelListener;
        this.addMouseWheelListener(m_MouseWheelListener);
    }

    /**
     * Enables zooming by the mouse wheel
     */
    public void setZoomMode() {
        // Removes all wheel listeners so zoom and layer modes never run together.
        for (MouseWheelListener lsn : this.getMouseWheelListeners()) {
            this.removeMouseWheelListener(lsn);
        }

        if (m_ZoomMouseWheelListener == null) {
            m_ZoomMouseWheelListener = new MouseWheelListener() {
                @Override
                public void mouseWheelMoved(MouseWheelEvent mwe) {
                    // zoom centers on the pointed point

                    Point pnt = mwe.getPoint();
                    // Pointer position in unscaled image pixels; unlike handleMouseMove, m_MinZ is
                    // not added, because setScale works in picture coordinates.
                    m_WheelZoomCenterX = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
                    m_WheelZoomCenterY = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);

                    // Clamping to the image keeps the zoom anchor on the picture, e.g. a pointer
                    // past the right edge anchors at column m_Width - 1.
                    if (m_WheelZoomCenterX < 0) {
                        m_WheelZoomCenterX = 0;
                    }
                    if (m_WheelZoomCenterY < 0) {
                        m_WheelZoomCenterY = 0;
                    }
                    if (m_WheelZoomCenterX > m_Width - 1) {
                        m_WheelZoomCenterX = m_Width - 1;
                    }
                    if (m_WheelZoomCenterY > m_Height - 1) {
                        m_WheelZoomCenterY = m_Height - 1;
                    }

                    double zoom;
                    // A positive rotation shrinks the zoom by 5 percent and a negative one grows
                    // it by the factor 1/0.95, about 5.26 percent, so opposite steps cancel
                    // exactly.
                    if (mwe.getWheelRotation() > 0) {
                        zoom = m_ZoomFactor * 0.95;
                    } else {
                        zoom = m_ZoomFactor / 0.95;
                    }

                    // Steps that would reach 0.4 or 2.0 are ignored and the zoom stays put; e.g.
                    // 1.95 / 0.95 = 2.05 is rejected.
                    if (zoom < 2.0 && zoom > 0.4) {
                        m_ZoomFactor = zoom;
                        // The scale and offsets must be recomputed before regeneration so the
                        // repaint uses the new geometry.
                        setScale();
                        regenerate(true, true);
                    }
                }
            };
        }

        m_MouseWheelListener = m_ZoomMouseWheelListener;
        this.addMouseWheelListener(m_MouseWheelListener);
    }

    @Override
    public String getModuleKey() {
        return m_ModuleKey;
    }

    @Override
    public void setSelected(boolean selected, boolean generationState) {
        // With generationState false, paint stops after drawing the background.
        m_Selected = selected;
        m_GenerationState = generationState;
    }

    @Override
    public boolean setScale() {
        // Fits the picture: for each axis the panel size times the zoom minus both borders is
        // divided by the image size, and the smaller quotient wins. Example: panel 400x300, zoom
        // 1, border 1, image 80x120 gives 398/80 = 4.975 and 298/120 = 2.483, so the scale is
        // 2.483 and the picture is height-limited. Returns true only when the scale itself
        // changed; offsets may change either way.
        double oldscale = m_ScaleFactor;
        boolean scaleChanged = false;
        Dimension size = getSize();

        double wscale = (size.width * m_ZoomFactor - (2 * BORDER)) / (double) m_Width;
        double hscale = (size.height * m_ZoomFactor - (2 * BORDER)) / (double) m_Height;

        if (wscale >= hscale) {
            if (m_ScaleFactor != hscale) {
                m_ScaleFactor = hscale;
                scaleChanged = true;
            }
        } else {
            if (m_ScaleFactor != wscale) {
                m_ScaleFactor = wscale;
                scaleChanged = true;
            }
        }

        // An anchor exists only after a wheel zoom; setupPanel resets it to -1.
        if (m_WheelZoomCenterX >= 0) {
            // if zoom centers on a point then recalculate pan according to the new scale factor to keep the point on its
            // place
            double ox = (m_WheelZoomCenterX * m_ScaleFactor) - (m_WheelZoomCenterX * oldscale);
            double oy = (m_WheelZoomCenterY * m_ScaleFactor) - (m_WheelZoomCenterY * oldscale);

            int spacex = size.width - 2 * BORDER; // width of the available space
            int spacey = size.height - 2 * BORDER; // height of the available space
            int sizex = (int) (m_Width * m_ScaleFactor); // width of the scaled picture
            int sizey = (int) (m_Height * m_ScaleFactor); // height of the scaled picture

            if (sizex < spacex) {
                // case1: if the scaled picture's width is less than panel's width then centers it horizontally
                m_Xoffset = (int) (size.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2 + BORDER;
            } else {
                // case2: if the scaled picture's width is greater than panel's width, then make it available for whole
                // horizontal scrolling, so that there is no any space left on a side
                m_Xoffset = (int) (m_Xoffset - ox); // offset the picture according to the new scale factor;
                // A negative offset is kept unless the right side would show a gap, which is then
                // closed; e.g. space 398, picture 500, offset -120 ends at 380, so the offset
                // grows by 18 to -102. A non-negative offset is set to 0 so no gap shows on the
                // left.
                if (m_Xoffset < 0) {
                    if (sizex + m_Xoffset < spacex) {
                        // if a part of panel at right gets an empty space then push the picture to the right
                        m_Xoffset += spacex - (sizex + m_Xoffset);
                    }
                } else {
                    m_Xoffset = 0;
                }
            }

            if (sizey < spacey) {
                // case1: vertical take into account
                m_Yoffset = (int) (size.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2 + BORDER;
            } else {
                // case2: vertical take into account
                m_Yoffset = (int) (m_Yoffset - oy);
                // Same rule vertically: a gap at the bottom is closed, and a non-negative offset
                // becomes 0.
                if (m_Yoffset < 0) {
                    if (sizey + m_Yoffset < spacey) {
                        // if a part of panel at bottom gets an empty space then push the picture to the bottom
                        m_Yoffset += spacey - (sizey + m_Yoffset);
                    }
                } else {
                    m_Yoffset = 0;
                }
            }
        } else {
            // determine offsets in the zoom center (no point matters)
            m_Xoffset = (int) (size.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2 + BORDER;
            m_Yoffset = (int) (size.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2 + BORDER;
        }

        return scaleChanged;
    }

    public void setPseudoMode(boolean on) {
        // Regenerates without reusing buffered pixel data, since the output format differs between
        // the two modes.
        m_PseudoMode = on;
        this.regenerate(true, false);
    }

    public void setPseudoParameters(Point2D[] pseudoPnts, Color[] pseudoColors, boolean reset) {

        // Points are copied into new objects with x raised by 1000/4096, about 0.244, and y
        // unchanged; the colour array is stored as given. A null point array throws
        // NullPointerException at the length read.
        m_PseudoPnts = new Point2D.Double[pseudoPnts.length];
        double shift = 1.0 / 4096.0 * 1000.0;
        for (int i = 0; i < pseudoPnts.length; i++) {
            Point2D pnt = pseudoPnts[i];
            m_PseudoPnts[i] = new Point2D.Double(pnt.getX() + shift, pnt.getY());
        }
        m_PseudoColors = pseudoColors;
        // Without reset the new parameters take effect at the next regeneration.
        if (reset) {
            regenerate(true, false);
        }
    }

    /**
     * Sets up the panel for the given size and implant display mode.
     *
     */
    public void setupPanel(int width, int height, boolean realistic) {
        // Must run before meaningful painting, since it sets the pixel size, image size and every
        // geometry vector that sampling and overlays use.
        m_PixelSize_mm = m_ImageController.getPixelSizeMM();
        m_Width = width;
        m_Height = height;
        m_RealisticImplant = realistic;

        // The section is built around the orientation's centre point.
        m_Corner = new RxVector3(m_SliceOrientation.getCenter());
        // Crossing panels run their width along the orientation's Y axis and step between slices
        // along X; other panels use the opposite pairing. Height always runs along Z.
        if (m_Crossing) {
            m_UnitWidth = new RxVector3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Y));
            m_Normal = new RxVector3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_X));
        } else {
            m_UnitWidth = new RxVector3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_X));
            m_Normal = new RxVector3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Y));
        }
        m_UnitHeight = new RxVector3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Z));
        // Moves the corner back by half the width and an eighth of the height, so the centre lands
        // at column m_Width/2 and row m_Height/8; e.g. width 80, height 200 puts it at column 40,
        // row 25.
        m_Corner = m_Corner.add(m_UnitWidth.scale((double) m_Width * -0.5)).add(
                m_UnitHeight.scale((double) m_Height * -0.125));

        // Clearing the anchor makes setScale centre the picture for the new size.
        m_WheelZoomCenterX = -1; // no point is defined
        m_WheelZoomCenterY = -1;
        setScale();

        // Für Implantatlage
        RxVector3 corner = new RxVector3(m_ImplantOrientation.getCenter());
        RxVector3 unitW;
        if (m_Crossing) {
            unitW = new RxVector3(m_ImplantOrientation.getBaseVec(CubeOrientation.DIR_Y));
        } else {
            unitW = new RxVector3(m_ImplantOrientation.getBaseVec(CubeOrientation.DIR_X));
        }
        RxVector3 unitH = new RxVector3(m_ImplantOrientation.getBaseVec(CubeOrientation.DIR_Z));

        corner = corner.add(unitW.scale((double) m_Width * -0.5)).add(unitH.scale((double) m_Height * -0.125));

        // Realistic mode asks the dialog for a full 2D projection; otherwise only height and
        // diameter are read and drawn later as a rectangle.
        if (m_RealisticImplant) {
            m_Implant2D = m_HUDlg.getImplantProjection(corner, unitW, unitH, m_Height, m_Width);
        } else {
            m_ImplantHeight = m_HUDlg.getImplantHeight();
            m_ImplantDiam = m_HUDlg.getImplantDiameter();
        }
        // Für Nerv projektion

        m_N2d = m_HUDlg.getNerveSProjection(new RxVector3(m_SliceOrientation.getCenter()),
                new RxVector3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_X)),
                new RxVector3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Y)),
                new RxVector3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Z)),
                m_Crossing ? new RxVector3(0.0, 1.0, 0.0) : new RxVector3(1.0, 0.0, 0.0), m_Width, m_Height);

        // Geometry changed, so buffered pixel data is not reused.
        regenerate(true, false);
    }

    public void setImplantColor(Color color) {
        // Only realistic mode holds an Implant2D; the rectangle reads its colour from the dialog
        // on each paint, so a repaint is enough.
        if (m_RealisticImplant) {
            m_Implant2D.setColor(color);
        }
        this.repaint();
    }

    public Color getColor() {
        return m_Color;
    }

    public int getPosition() {
        return m_Position;
    }

    protected double getAngle(Point p) {
        int w = getWidth();
        int h = getHeight();
        // Angle in radians, -π to π, of the point around the panel centre, found with atan2;
        // screen y grows downward, so positive angles turn clockwise. The centre uses integer
        // halves of the size.
        return Math.atan2(p.y - h / 2, p.x - w / 2);
    }

    public void setAxialSlice(int slice) {
        m_AxialSlice = slice;
        this.repaint();
    }

    public int getSliceCount() {
        // Number of entries in m_RotSections.
        return m_RotSections.size();
    }

    @Override
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        // super.paint fills the black background, so a disabled panel shows only black.
        super.paint(g2);
        if (!m_GenerationState) {
            return;
        }
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        // Nothing beyond the background is drawn until regenerate has produced an image and the
        // controller reports data.
        if (m_Image != null && m_ImageController.imageAvailable()) {
            int imagew = m_Image.getWidth();
            int imageh = m_Image.getHeight();

            // Scaled size truncated to whole pixels; overlays use the same truncation, so they
            // line up with the picture.
            int imagews = (int) (imagew * m_ScaleFactor);
            int imagehs = (int) (imageh * m_ScaleFactor);

            g2.drawImage(m_Image, m_Xoffset, m_Yoffset, imagews, imagehs, null);
            // Draw order is image, frame and rulers, implant and nerve overlays with annotations,
            // cursor lines and text, then labels; each layer paints over the previous ones.
            paintScale(g2, m_ScaleFactor, BORDER, false);
            // paint implant, nerves and annotations
            paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);

            paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
            paintOrientationLabels(g2, getWidth(), getHeight());
        }
    }

    BufferedImage m_OneToOne = null;
    int[] m_ClearBuffer = null;

    /**
     * Paints the crossing section line and the axial slice line.
     */
    @Override
    public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color,
            boolean[] hideList) {
        int h = getHeight();
        int w = getWidth();

        if (!m_ClearView) {

            g.setStroke(new BasicStroke(1.0f));
            String scaleStr = ResImg3D.L_SCALE + " " + m_ValueFormat.format(m_ScaleFactor);
            if (!print) {
                if (m_ShowNumbers) {
                    // Scale text goes at the top-left, the HU value 61 and 31 pixels in from the
                    // bottom-right corner.
                    CubeOrientation.paintScaleText(g, m_ScaleFactor, 10, 17);
                }
                if (m_MouseOn) {
                    CubeOrientation.paintHUText(g, m_HU, getWidth() - 61, getHeight() - 31);
                }
            }

            // crossing section line
            int x1;
            // The vertical cursor marks the image's centre column, where setupPanel placed the
            // orientation centre; e.g. width 80, scale 2.5, offset 60 gives x = 160.
            x1 = (int) (m_Width * 0.5 * scale) + xOffset;
            int x2 = x1;
            int y1;
            int y2;
            // For print the line spans only the image; on screen it runs from y = 2 to the panel
            // bottom.
            if (print) {
                y1 = yOffset;
                y2 = (int) (m_Height * scale) + yOffset;
            } else {
                y1 = 2;
                y2 = getHeight();
            }

            g.setColor(m_CrossColor);
            g.drawLine(x1, y1, x2, y2);

            // axial slice line
            if (print) {
                x1 = xOffset;
                x2 = (int) (m_Width * scale) + xOffset;
            } else {
                x1 = 2;
                x2 = getWidth() - 2;
            }
            // The axial row is scaled and shifted like the picture, so it follows zoom and
            // panning.
            y1 = y2 = (int) (m_AxialSlice * scale) + yOffset;
            if (m_ShowAxial) {
                g.setColor(Color.BLUE);

                g.drawLine(x1, y1, x2, y2);
            }
        }
    }

    /**
     * Returns the current slice position in cm.
     */
    public double getPanoramaPosition() {
        // Millimetres divided by 10 give centimetres; e.g. 0.2 mm pixels at slice 50 give 1.0 cm.
        return (m_PixelSize_mm * m_CurrentSlice) / 10.0;
    }

    int m_PlanImageWidth = -1;
    int m_PlanImageHeight = -1;
    static int[] m_ClearBufferInt = null;
    BufferedImage m_OrigPlanImage = null;

    /**
     * Size of the last generated image; a mismatch with the current size forces fresh buffers and
     * a new fetch.
     */
    int m_OldWidth;
    int m_OldHeight;
    short[] m_FetchBuffer;
    /**
     * Holds the sampled values before the lookup table or 12-bit conversion is applied.
     */
    int[] m_ResultBuffer;
    int[] m_ClearBufferRe;
    short[] m_ClearBufferShort;
    /**
     * Unsharpened copy of the sampled values, so a changed sharpen level always starts from raw
     * data.
     */
    int[] m_SharpenBuffer;
    /**
     * Sharpen level last applied to m_ResultBuffer; reset to 0 whenever data is freshly fetched.
     */
    int m_LastSharpen;

    @Override
    public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color) {

        // The overlay is built in realistic mode or whenever the nerve list is non-null, which it
        // is after construction.
        if (m_RealisticImplant || m_N2d != null) {
            int w = (int) (m_Width * m_ScaleFactor);
            int h = (int) (m_Height * m_ScaleFactor);
            m_PlanImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D m_G2d = m_PlanImage.createGraphics();
            // The fill uses alpha 0, so the overlay starts fully transparent and only drawn
            // objects cover the slice.
            m_G2d.setColor(new Color(0, 0, 255, 0));
            m_G2d.drawRect(0, 0, w, h);
            m_G2d.fillRect(0, 0, w, h);

            if (m_RealisticImplant && m_Implant2D != null) {
                // Passes the scale and the visible Z range so the projection matches the displayed
                // rows.
                m_Implant2D.drawOnImage(m_PlanImage, print, color, m_ScaleFactor, m_MinZ, m_MaxZ, true);
            }

            for (int i = 0; i < m_N2d.size(); i++) {
                Spline2D nerve = m_N2d.get(i);
                nerve.drawOnImage(m_PlanImage, false, print, color, m_ScaleFactor);
            }

            // Drawn at the same origin as the slice image, so overlay pixels share its
            // coordinates.
            g2.drawImage(m_PlanImage, xPos, yPos, m_PlanImage.getWidth(), m_PlanImage.getHeight(), null);
        }

        if (!m_RealisticImplant) {
            // Rectangle centred horizontally and starting at the eighth-height row where
            // setupPanel put the centre; e.g. width 80, diameter 20, scale 2, xPos 10 gives x =
            // 70.
            int x = (int) (((double) m_Width - m_ImplantDiam) * 0.5 * m_ScaleFactor) + xPos;
            int y = (int) (((double) m_Height) * 0.125 * m_ScaleFactor) + yPos;
            int h = (int) (m_ImplantHeight * m_ScaleFactor);
            int w = (int) (m_ImplantDiam * m_ScaleFactor);

            Color c = m_HUDlg.getImplantColor();
            g2.setColor(c);
            g2.drawRect(x, y, w, h);
            // Keeps the implant's RGB with alpha 0x40, 64 of 255, about 25 percent opacity, so the
            // slice stays visible under the fill while the outline stays opaque.
            Color ac = new Color(0x40000000 | (c.getRGB() & 0x00ffffff), true);
            g2.setColor(ac);
            g2.fillRect(x, y, w, h);
        }
        // Annotations are painted last and so sit above implant and nerves.
        paintAnnotations(g2, print, color);
    }

    @Override
    public Object[] getOrientationInfo() {
        // Order is orientation, width vector, height vector.
        return new Object[] { m_SliceOrientation, m_UnitWidth, m_UnitHeight };
    }

    @Override
    public void paintOrientationLabels(Graphics2D g2, int width, int height) {
        if (!m_ClearView) {
            // Labels sit 30 pixels above the vertical middle; labels[0] goes at the right edge and
            // labels[1] at the left, chosen by the orientation for the width direction.
            int my = height / 2 - 30;
            String[] labels = m_SliceOrientation.getLabels(m_UnitWidth);
            Font f = g2.getFont();
            g2.setFont(f.deriveFont(Font.BOLD, SlicePanel.m_OrientationLabelSize));

            // Each label is drawn black one pixel lower, then white, producing a drop shadow
            // readable on any grey level.
            g2.setColor(Color.BLACK);
            g2.drawString(labels[0], width - 14, my + 1);
            g2.setColor(Color.WHITE);
            g2.drawString(labels[0], width - 15, my);

            g2.setColor(Color.BLACK);
            g2.drawString(labels[1], 13, my + 1);
            g2.setColor(Color.WHITE);
            g2.drawString(labels[1], 14, my);

            // Restores the caller's font so later text is unaffected.
            g2.setFont(f);
        }
    }

    /**
     * This variant draws nothing.
     */
    @Override
    public void paintOrientationLabels(Graphics2D g2, int cornerX, int cornerY, int width, int height,
            boolean paintLeft, boolean paintRight) {
    }

    protected void paintAnnotations(Graphics2D g2, boolean print, boolean color) {
        // Lengths are drawn before angles, so angles appear on top; only the scale is passed, not
        // the picture offsets.
        for (int i = 0; i < m_Lengths.size(); i++) {
            Length2D length2d = m_Lengths.get(i);
            length2d.drawOnImage(g2, print, m_ScaleFactor, color, false);
        }
        for (int i = 0; i < m_Angles.size(); i++) {
            Angle2D angle2d = m_Angles.get(i);
            angle2d.drawOnImage(g2, print, m_ScaleFactor, color, false);
        }
    }

    /**
     * Paints the frame and the rulers around the slice image.
     */
    public void paintScale(Graphics2D g, double scale, int margin, boolean print) {
        // Draws a frame and millimetre rulers along the bottom and left. For print the frame
        // surrounds the unscaled image at margin - 1; on screen it follows the panel edges.
        if (!m_ClearView) {
            g.setColor(m_Color);

            if (!m_ClearView) {
                if (m_ShowRulers) {
                    int x1;
                    int x2;
                    int y1;
                    int y2;
                    if (print) {
                        int height = m_Height;
                        int width = m_Width;
                        y1 = margin - 1;
                        y2 = height + margin - 1;
                        x1 = margin - 1;
                        x2 = width + margin - 1;

                        g.drawLine(x1, y1, x1, y2);
                        g.drawLine(x1, y1, x2, y1);
                        g.drawLine(x2, y1, x2, y2);
                        g.drawLine(x1, y2, x2, y2);
                    } else {
                        int height = getHeight();
                        int width = getWidth();
                        y1 = 0;
                        y2 = height - BORDER;
                        x1 = BORDER;
                        x2 = width - BORDER;

                        g.drawLine(x1, y1, x1, y2);
                        g.drawLine(x1, y1, x2, y1);
                        g.drawLine(x2, y1, x2, y2);
                        g.drawLine(x1, y2, x2, y2);
                    }
                    // Screen pixels per millimetre, e.g. scale 2.5 with 0.25 mm pixels gives 10;
                    // the threshold avoids dividing by a zero or near-zero pixel size, and without
                    // it no ruler is drawn.
                    double mmUnit = -1;
                    if (m_PixelSize_mm > 0.000001) {
                        mmUnit = m_ScaleFactor * (1 / m_PixelSize_mm);
                    }
                    if (mmUnit > 0) {
                        // paint ruler
                        int w;
                        int h;
                        if (m_Image != null) {
                            w = (int) (m_Image.getWidth() * m_ScaleFactor);
                            h = (int) (m_Image.getHeight() * m_ScaleFactor);
                            // When panned left the ruler starts at the first visible millimetre:
                            // offset -35 with 10 px/mm hides 3.5 mm, so the value is 4 and the
                            // first tick starts at pixel (4 - 3.5) * 10 = 5.
                            if (m_Xoffset < 0) {
                                double xv = -1 * m_Xoffset / mmUnit;
                                int xValPos = (int) (xv + .5);
                                int firstTick = (int) ((xValPos - xv) * 10.0);
                                paintScaleX(g, xValPos, firstTick, getHeight() - 2 * BORDER, w, 1, true, mmUnit, false);
                            } else {
                                // Unpanned, counting starts at 0 at the picture's left edge, drawn
                                // along the bottom of the panel.
                                paintScaleX(g, 0, m_Xoffset, getHeight() - 2 * BORDER, w, 1, true, mmUnit, false);
                            }

                            // The vertical ruler starts at the full image height in millimetres at
                            // the top and counts down, so the bottom of the image reads 0.
                            double yv = m_Height * m_PixelSize_mm; // start from bottom

                            // Panned up by -40 with 10 px/mm, 200 rows at 0.25 mm give 50 - 4 = 46
                            // mm at the panel top, and the first tick offset is 0.
                            if (m_Yoffset < 0) {
                                yv += (m_Yoffset / mmUnit);
                                int yValPos = (int) (yv + .5);
                                int firstTick = (int) ((yv - yValPos) * 10.0);
                                paintScaleY(g, yValPos, BORDER, firstTick, getHeight() - 2 * BORDER, 1, true, mmUnit,
                                        false);
                            } else {
                                int yValPos = (int) (yv + .5);
                                paintScaleY(g, yValPos, BORDER, m_Yoffset, h, 1, true, mmUnit, false);
                            }
                        }
                    }

                } else {
                    // Without rulers only the left and top frame edges are drawn.
                    int x1;
                    int x2;
                    int y1;
                    int y2;
                    int height = getHeight();
                    int width = getWidth();
                    y1 = BORDER - 1;
                    y2 = height - BORDER;
                    x1 = BORDER - 1;
                    x2 = width - BORDER;

                    g.drawLine(x1, y1, x1, y2);
                    g.drawLine(x1, y1, x2, y1);
                }
            }
        }
    }

    /**
     * paints ruler-like scaling horizontally
     */
    @Override
    public void paintScaleX(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color,
            double mmUnit, boolean print) {

        // Ticks go every mmUnit pixels from xPos while the count climbs from valuePos: each tick
        // is 5 px tall, every fifth 7 px, every tenth 10 px with a label of count/10, i.e.
        // centimetres; zero is never labelled. Starting at 4, the tick for 10 is long and reads 1.
        // Ticks point upward from yPos.
        if (!m_ClearView && m_ShowRulers) {
            int cnt = valuePos; // 0..invisible tick
            if (color) {
                g.setColor(getColor());
            } else {
                g.setColor(Color.WHITE);
            }
            g.drawLine(xPos, yPos, xPos + length, yPos);
            for (double x = 0; x < length + 1; x += mmUnit) {
                int intVal = (int) x + xPos;
                g.drawLine(intVal, yPos, intVal, yPos - 5);
                if (cnt % 5 == 0) {
                    g.drawLine(intVal, yPos, intVal, yPos - 7);
                }
                if (cnt % 10 == 0) {
                    g.drawLine(intVal, yPos, intVal, yPos - 10);
                    if (cnt != 0) {
                        g.drawString("" + cnt / 10, intVal - 3, yPos - 13);
                    }
                }
                cnt++;
            }
        }
    }

    /**
     * paints ruler-like scaling vertically.
     */
    @Override
    public void paintScaleY(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color,
            double mmUnit, boolean print) {
        if (!m_ClearView && m_ShowRulers) {
            // Mirrors the horizontal ruler, but the count falls going down so values shrink toward
            // the bottom, ticks point right, labels sit 13 px to the right, and the loop stops
            // before reaching the full length.
            int cnt = valuePos; // 0..invisible tick
            if (color) {
                g.setColor(getColor());
            } else {
                g.setColor(Color.WHITE);
            }
            g.drawLine(xPos, yPos, xPos, yPos + length);
            g.drawLine(xPos, yPos, xPos, yPos + length);
            for (double y = 0; y < length; y += mmUnit) {
                int intVal = (int) y + yPos;
                g.drawLine(xPos, intVal, xPos + 5, intVal);
                if (cnt % 5 == 0) {
                    g.drawLine(xPos, intVal, xPos + 7, intVal);
                }
                if (cnt % 10 == 0) {
                    g.drawLine(xPos, intVal, xPos + 10, intVal);
                    if (cnt != 0) {
                        g.drawString("" + cnt / 10, xPos + 13, intVal + 5);
                    }
                }
                cnt--;
            }
        }
    }

    public boolean imageAvailable() {
        // Checks only the panel's slice dimensions, not whether the controller holds volume data.
        boolean available = true;
        if (m_Width == 0 || m_Height == 0) {
            available = false;
        }
        return available;
    }

    /**
     * Produces an unscaled image covering the full volume height.
     *
     */
    public BufferedImage getFullSizeImage(boolean wysiwyg) {
        // RGB image covering every volume row, sampled fresh with interpolation.
        return getSliceAsBufferedImage(true, false, false, true);
    }

    /**
     * Returns the last generated image, generating one if there is none.
     */
    @Override
    public BufferedImage getImage(boolean wysiwyg) {
        // regenerate clears the cache, so after it the image is rebuilt here once.
        if (m_LastImage == null) {
            return getSliceAsBufferedImage(true, false, false, false);
        } else {
            return m_LastImage;
        }
    }

    @Override
    public BufferedImage getImage16(boolean wysiwyg) {
        // 12-bit grey image with interpolation and no reuse of buffered data.
        return getSliceAsBufferedImage(true, true, false, false);
    }

    /**
     * Creates the slice image, either as RGB through the lookup table or as 12 bit grey values.
     *
     * @param useOldData
     *            reuses the previously fetched pixel data if it is still valid
     */
    public BufferedImage getSliceAsBufferedImage(boolean interpolate, boolean getShorts, boolean useOldData, boolean fullSize) {
        // One offset per sampling pass along the section normal; several passes give a slab
        // average.
        RxVector3[] ov = getOffsets(interpolate); // Offsets / thickness
        int height = m_Height;
        // Full size uses every volume row instead of the panel's height.
        if (fullSize) {
            height = m_ImageController.getSizeZ();
        }
        BufferedImage image = null;

        if (getShorts) {
            // Buffers are reallocated only when the size changes; the shared clear buffer on
            // SlicePanel only grows and is replaced under its lock.
            image = ImageTools.createGrayscaleImage(m_Width, height, 12);
            if (m_ResultBuffer == null || m_OldWidth != m_Width || m_OldHeight != height) {
                m_ResultBuffer = new int[m_Width * height];
                m_LastImage = null;
                if (SlicePanel.m_ClearBufferInt == null || SlicePanel.m_ClearBufferInt.length < (m_Width * height)) {
                    synchronized (SlicePanel.synchObj) {
                        SlicePanel.m_ClearBufferInt = new int[m_Width * height];
                    }
                }
                useOldData = false;
            }
        }

        else {
            // The RGB path reuses the cached image when the size matches; otherwise a new image
            // and result buffer are made and buffered data is treated as stale.
            if (m_LastImage != null && m_OldWidth == m_Width && m_OldHeight == height) {
                image = m_LastImage;
            } else {
                image = new BufferedImage(m_Width, height, BufferedImage.TYPE_INT_RGB);

                m_ResultBuffer = new int[m_Width * height];
                if (SlicePanel.m_ClearBufferInt == null || SlicePanel.m_ClearBufferInt.length < (m_Width * height)) {
                    synchronized (SlicePanel.synchObj) {
                        SlicePanel.m_ClearBufferInt = new int[m_Width * height];
                    }
                }
                useOldData = false;
            }
        }

        // Remembered so the next call can tell whether buffers still fit.
        m_OldWidth = m_Width;
        m_OldHeight = height;

        int ni = ov.length; // micro shift number
        // Clears the result buffer from the shared clear buffer, then samples one plane per
        // offset; dividing by the pass count afterwards gives the slab mean.
        if (!useOldData || m_OldDataInvalid) {
            m_OldDataInvalid = false;
            System.arraycopy(SlicePanel.m_ClearBufferInt, 0, m_ResultBuffer, 0, m_ResultBuffer.length);
            RxVector3 corner = new RxVector3(m_Corner);
            if (fullSize) {
                // Steps back by m_MinZ rows so row 0 of the full-size image is the first volume
                // row.
                corner = m_Corner.sub(m_UnitHeight.scale(m_MinZ));
            }
            for (int j = 0; j < ni; j++) {
                m_ImageController.getSlicePixels(m_ResultBuffer, m_Width, height, corner.add(ov[j]), m_UnitWidth, m_UnitHeight,
                        interpolate, true);
                // Only RGB builds stop early; they clear the flag and return null. Grey builds
                // ignore it and leave it set.
                if (regenAbortRequested && !getShorts) {
                    regenAbortRequested = false;
                    return null;
                }
            }

            // Turns sums into means, e.g. three passes summing 3000 give 1000.
            if (ni > 1) {
                for (int i = 0; i < m_ResultBuffer.length; i++) {
                    m_ResultBuffer[i] /= ni;
                }
            }

            // Fresh data has no sharpening yet; the raw values are saved so later level changes
            // work from unsharpened input.
            m_LastSharpen = 0;
            int sharpen = m_ImageController.getSharpen();
            if (sharpen != 0) {
                if (m_SharpenBuffer == null || m_SharpenBuffer.length < m_ResultBuffer.length) {
                    m_SharpenBuffer = new int[m_ResultBuffer.length];
                }
                System.arraycopy(m_ResultBuffer, 0, m_SharpenBuffer, 0, m_ResultBuffer.length);
            }
        }

        int sharpen = m_ImageController.getSharpen();

        // Covers reuse calls where sharpening is on but no saved copy of the right size exists
        // yet.
        if (sharpen != 0
                && (m_SharpenBuffer == null || m_SharpenBuffer.length < m_ResultBuffer.length)) {
            m_SharpenBuffer = new int[m_ResultBuffer.length];
            System.arraycopy(m_ResultBuffer, 0, m_SharpenBuffer, 0, m_ResultBuffer.length);
        }
        // Sharpening reruns only when the level differs from the last applied one; coming from 0,
        // the current values are saved first as the raw input.
        if (m_LastSharpen != sharpen) {
            if (m_LastSharpen == 0) {
                System.arraycopy(m_ResultBuffer, 0, m_SharpenBuffer, 0, m_ResultBuffer.length);
            }
            AbstractSlicePanel.sharpenSlice(sharpen, m_SharpenBuffer, m_ResultBuffer, m_Width, height);
        }
        m_LastSharpen = sharpen;

        // Maps sample values to packed RGB pixels for the colour path.
        int[] lookupTable = m_ImageController.getRGBLookupTable();

        int[] bts = null;
        short[] btsS = null;
        if (getShorts) {
            btsS = ImageTools.getArray16(image);
            // Grey values at 4095 or above, the 12-bit maximum, are written as 4095; e.g. 5000
            // becomes 4095.
            for (int i = 0; i < btsS.length && i < m_ResultBuffer.length; i++) {

                if ((short) (m_ResultBuffer[i]) < 4096 - 1) {
                    btsS[i] = (short) (m_ResultBuffer[i]);
                } else {
                    btsS[i] = 4095;
                }

            }
        } else {
            bts = ImageTools.getArray24(image);
            // Values are clamped into the table's index range, e.g. with 4096 entries -20 maps to
            // index 0 and 5000 to 4095.
            for (int i = 0; i < bts.length && i < m_ResultBuffer.length; i++) {
                int val = m_ResultBuffer[i];
                if (val < 0) {
                    val = 0;
                }

                if (val >= lookupTable.length - 1) {
                    val = (lookupTable.length - 1);
                }
                bts[i] = lookupTable[val];
            }
        }

        // Only RGB images are cached for getImage.
        if (!getShorts) {
            m_LastImage = image;
        }

        return image;
    }

    private RxVector3[] getOffsets(boolean interpolate) {
        // Slab depth in voxels, rounded; e.g. 1.0 mm thickness with 0.25 mm pixels gives 4.
        int depth = (int) ((m_Thickness) / m_PixelSize_mm + 0.5);
        // aktuelle Layer- / Schnittdicke
        if (interpolate && depth >= 2) {
            double[] k = new double[depth];
            int n = 0;
            // Integer steps centred on zero, dropping the top one for even depths: depth 4 gives
            // -2, -1, 0, 1 and depth 5 gives -2 to 2.
            int min = (-1 * (int) ((double) depth)) / 2;
            int max = (depth) / 2;
            if (depth % 2 == 0) {
                max--;
            }
            for (int i = min; i <= max; i++) {
                k[n++] = i;
            }
            RxVector3[] t = new RxVector3[depth];
            RxVector3 x = m_UnitWidth;
            RxVector3 y = m_UnitHeight;
            // The cross product of the width and height vectors points across the section, and
            // each pass is shifted by a multiple of it.
            RxVector3 cross = RxVector3.crossProduct(x, y);
            for (int i = 0; i < t.length; i++) {
                t[i] = cross.scale(k[i]);
            }
            return t;
        } else {
            // Without interpolation or with depth below 2, a single zero offset yields one plane.
            final RxVector3[] t = {
                    new RxVector3(0.0,0.0,0.0)
            };
            return t;
        }
    }

    /**
     * Regenerates the slice image without annotations.
     * 
     */
    public void regenerate(boolean interp, boolean useOldData) {
        // Clears both images so neither paint nor getImage shows stale content; with no volume
        // data or a zero size it returns with m_Image null, and paint then draws only the
        // background.
        m_Image = null;
        m_LastImage = null;
        if (!m_ImageController.imageAvailable() || m_Width == 0 || m_Height == 0) {
            return;
        }

        if (m_PseudoMode && m_PseudoColors != null) {
            // A resized result buffer is marked invalid so the next build fetches fresh data.
            if (m_ResultBuffer == null || m_ResultBuffer.length != m_Width * m_Height) {
                m_ResultBuffer = new int[m_Width * m_Height];
                m_OldDataInvalid = true;
                if (SlicePanel.m_ClearBufferInt == null || SlicePanel.m_ClearBufferInt.length < (m_Width * m_Height)) {
                    synchronized (SlicePanel.synchObj) {
                        SlicePanel.m_ClearBufferInt = new int[m_Width * m_Height];
                    }
                }
            }
            // The 12-bit data is drawn into an 8-bit grey image, which PseudoColors then maps into
            // the ARGB display image.
            BufferedImage tmpIm = getSliceAsBufferedImage(true, true, useOldData, false);
            int w = tmpIm.getWidth();
            int h = tmpIm.getHeight();
            BufferedImage greyIm = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
            greyIm.getGraphics().drawImage(tmpIm, 0, 0, w, h, null);

            m_Image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            PseudoColors.getPseudoImage(greyIm, m_Image, m_PseudoPnts, m_PseudoColors);
            repaint();
        } else {
            // regenerate cleared m_LastImage above, so this RGB build always allocates and
            // fetches, whatever useOldData says. A null result from an aborted build leaves
            // m_Image null and skips the repaint.
            BufferedImage t = getSliceAsBufferedImage(true, false, useOldData, false);
            if (t != null) {
                m_Image = t;
                repaint();
            }
        }
    }

    private Point convertTo2D(Point3d pnt) {
        return null;
    }

    @Override
    public double getDistance() {
        // Converts a voxel distance to millimetres.
        return m_Distance * m_PixelSize_mm;
    }

    @Override
    public double getThickness() {
        return m_Thickness;
    }

    @Override
    public double getFullRangeInMM() {
        // Rotation section count times pixel size.
        return m_RotSections.size() * m_PixelSize_mm;
    }

    @Override
    public void setFullRangePrintPosition(int position) {
        m_FullRangePosition = position;

    }

    @Override
    public double getPositionInMM() {
        // Current slice index converted to millimetres.
        return m_PixelSize_mm * m_CurrentSlice;
    }

    @Override
    public double getFocusInMM() {
        return m_PixelSize_mm * m_FocusSlice;
    }

    @Override
    public double getScale() {
        // Returns 1 whatever the on-screen scale factor is.
        return 1;
    }

    @Override
    public boolean getImplantCentricMode() {
        return false;
    }

}
