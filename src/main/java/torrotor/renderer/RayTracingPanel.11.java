package torrotor.renderer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import javax.media.j3d.PickRay;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import sellemex.cloud.ISegmentChangeListener;

public class RayTracingPanel extends JPanel implements ISegmentChangeListener {

    CubeRenderer m_CubeRenderer;
    public boolean m_UseJ3DRendering = true;

    private ControlledShape3D.PickedAxis m_AxisDragDirection = ControlledShape3D.PickedAxis.NONE;
    private ControlledShape3D.PickedControl m_SwingDragPoint = ControlledShape3D.PickedControl.NONE;
    private boolean m_AllowControlling = true;
    private Timer m_Timer;

    int count = 0;

    boolean m_DrawMode = false;
    boolean m_DrawAreaMode = false;
    boolean m_DrawAreaRemoveMode = false;
    boolean m_DrawAreaExtractionMode = false;
    boolean m_DrawRemoveMode = false;
    boolean m_DrawStrutMode = false;

    int m_RemoveRadius = 20;
    BufferedImage m_PaintOverlay;
    public BufferedImage m_PaintOverlay2;
    ArrayList<Point> m_DrawPoints;
    ArrayList<Point2D.Double> m_FilteredPoints;

    /**
     * Handle mouse dragged while draw mode is active.
     */
    public void handleDrawModeMouseDragged(MouseEvent me) {

        // Strut mode ignores drags entirely, so no points are recorded and the overlay is not
        // redrawn.
        if (m_DrawStrutMode) {
            return;
        }

        if (m_DrawPoints != null) {
            m_DrawPoints.add(me.getPoint());
        }

        // Until a stroke has at least two points and both overlays exist, only a repaint is
        // requested. This also keeps the get(0) below from failing on an empty list.
        if (m_DrawPoints == null || m_DrawPoints.size() <= 1 || m_PaintOverlay == null || m_PaintOverlay2 == null) {
            //not enough points to fill the drawing
            repaint();
            return;
        }

        // smooth the stroke with a moving average over up to 11 neighbouring points
        m_FilteredPoints = new ArrayList<>(m_DrawPoints.size());
        for (int i = 0; i < m_DrawPoints.size(); i++) {
            double xave = 0;
            double yave = 0;
            double count = 0;

            // The window is cut off at the ends of the stroke. For example, at i = 0 only points
            // 0..5 are summed, so count is 6.
            for (int j = i - 5; j <= i + 5; j++) {
                if (j < 0 || j >= m_DrawPoints.size()) {
                    continue;
                }

                xave += m_DrawPoints.get(j).getX();
                yave += m_DrawPoints.get(j).getY();
                count++;
            }

            // count is at least 1 because j = i is always in range, so this never divides by zero.
            m_FilteredPoints.add(new Point2D.Double(xave / count, yave / count));
        }

        //clear 2nd image for the actual selection graphics
        int[] data2 = ((DataBufferInt) m_PaintOverlay2.getRaster().getDataBuffer()).getData();
        // This assumes the overlay is backed by a DataBufferInt; any other raster type makes the
        // cast throw.
        Arrays.fill(data2, 0);

        Graphics2D g2 = m_PaintOverlay.createGraphics();

        //clear old
        g2.setComposite(AlphaComposite.Clear);
        g2.fillRect(0, 0, m_PaintOverlay.getWidth(), m_PaintOverlay.getHeight());
        g2.setComposite(AlphaComposite.SrcOver);

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        GeneralPath shape = new GeneralPath();

        double prev_x;
        double prev_y;
        prev_x = m_FilteredPoints.get(0).getX();
        prev_y = m_FilteredPoints.get(0).getY();
        shape.moveTo(prev_x, prev_y);

        for (int i = 1; i < m_FilteredPoints.size(); i++) {
            double cur_x = m_FilteredPoints.get(i).getX();
            double cur_y = m_FilteredPoints.get(i).getY();
            shape.lineTo(cur_x, cur_y);
            prev_x = cur_x;
            prev_y = cur_y;
        }

        // Only area strokes are closed. The remove-mode loop below therefore sees SEG_CLOSE only
        // when area mode is also on.
        if (m_DrawAreaMode) {
            shape.closePath();
        }

        if (m_DrawAreaMode) {

            if (SwingUtilities.isRightMouseButton(me)) {
                g2.setColor(new Color(128, 0, 0, 128));
            } else {
                g2.setColor(new Color(0, 0, 0, 128));
            }
            g2.fill(shape);

            //draw selected area ...
            //white dashed / solid selection ...
            Graphics2D g22 = m_PaintOverlay2.createGraphics();

            g22.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g22.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

            float[] dash1 = {10.0f};
            BasicStroke dashed = new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10.0f, dash1, 0.0f);

            g22.setStroke(dashed);
            if (m_DrawAreaExtractionMode) {
                g22.setPaint(getOrCreateExtractionTexture());
            } else {
                g22.setColor(new Color(0.01f, 0.01f, 0.01f, 0.5f));
            }
            g22.fill(shape);

            //draw top most ....
            if (SwingUtilities.isRightMouseButton(me) || m_DrawAreaRemoveMode) {
                g22.setColor(new Color(1.0f, 0.2f, 0.2f, 0.75f));
            } else {
                g22.setColor(new Color(0.2f, 1.0f, 0.2f, 0.75f));
            }
            g22.draw(shape);
            g22.dispose();

        }

        if (m_DrawRemoveMode) {
            g2.setColor(new Color(255, 0, 0));

            // The stroke width is the diameter, so the erased band matches the circle cursor drawn
            // in handleDrawModeMouseMoved.
            g2.setStroke(new BasicStroke(m_RemoveRadius * 2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

            PathIterator pi = shape.getPathIterator(null);

            double coords[] = new double[6];

            double startx = 0;
            double starty = 0;
            // Each segment is drawn on its own, so every joint gets round caps of the full eraser
            // width.
            while (!pi.isDone()) {
                int type = pi.currentSegment(coords);

                if (type == PathIterator.SEG_MOVETO) {
                    startx = coords[0];
                    starty = coords[1];
                }

                if (type == PathIterator.SEG_LINETO) {
                    // Adding 0.5 before the cast rounds non-negative coordinates to the nearest
                    // pixel, so 3.6 becomes 4. Negative coordinates truncate toward zero instead.
                    g2.drawLine((int) (startx + 0.5), (int) (starty + 0.5), (int) (coords[0] + 0.5), (int) (coords[1] + 0.5));
                    startx = coords[0];
                    starty = coords[1];
                }

                //are we done...full circle ... / polygon
                if (type == PathIterator.SEG_CLOSE) {
                    break;
                }
                pi.next();
            }
        } else {

            //draw outline ..strut ....
            float[] dash1 = {2.0f};
            // Two dashed passes use the same 2-pixel dash with phases 0 and 2, so the black dashes
            // fill the gaps left by the white ones. The result is an alternating white/black
            // outline.
            BasicStroke bs = new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 4.0f, dash1, 0.0f);
            g2.setStroke(bs);
            g2.setColor(Color.WHITE);

            g2.draw(shape);
            bs = new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 4.0f, dash1, 2.0f);

            g2.setStroke(bs);
            g2.setColor(Color.BLACK);
            g2.draw(shape);
        }

        g2.dispose();
        repaint();
    }

    public void handleDrawModeMouseMoved(MouseEvent me) {

        // While the left button is not held, the whole first overlay is wiped and only the eraser
        // circle is redrawn at the pointer. Any stroke still shown on that overlay is removed.
        if (m_DrawRemoveMode && !SwingUtilities.isLeftMouseButton(me)) {
            int[] data = ((DataBufferInt) m_PaintOverlay.getRaster().getDataBuffer()).getData();
            Arrays.fill(data, 0);

            Graphics2D g2 = m_PaintOverlay.createGraphics();

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            g2.setColor(Color.RED);
            g2.drawOval(me.getX() - m_RemoveRadius, me.getY() - m_RemoveRadius, m_RemoveRadius * 2, m_RemoveRadius * 2);

            g2.dispose();
            repaint();
        }
    }

    /**
     * Each wheel click changes the radius by 2. A step that would leave the range 2..100 is
     * dropped rather than clamped, so 99 plus one click stays 99.
     */
    public void handleDrawModeMouseWheelMoved(MouseWheelEvent me, int clicks) {
        int newSize = m_RemoveRadius;
        newSize += 2 * clicks;

        if (newSize <= 100 && newSize >= 2) {
            m_RemoveRadius = newSize;
        }

        //repaint cursor
        handleDrawModeMouseMoved(me);
    }

    public class PanelMouseListener extends MouseAdapter implements MouseMotionListener, MouseWheelListener {

        private final Point m_Anchor = new Point(-1, -1);
        private Point3d m_PrevEyepos = null;
        private boolean m_Dragged = false;
        private boolean m_Controlled = false;
        private boolean m_IsInMoveMode = true;

        PanelMouseListener() {
        }

        double wheel_rotation = 0;

        @Override
        public void mouseClicked(MouseEvent me) {
            m_Dragged = false;
        }

        @Override
        public void mousePressed(MouseEvent me) {

            // Presses with Alt held or with the right button are not treated as drawing. They fall
            // through to picking and navigation.
            if (m_DrawMode && !me.isAltDown() && !SwingUtilities.isRightMouseButton(me)) {
                handleDrawModeMousePressed(me);
                return;
            }

            // with Alt held in draw mode, continue with an event carrying only the left-button modifier
            if (m_DrawMode && me.isAltDown()) {
                // The rebuilt event drops Alt and any right-button flag, so the checks below treat
                // an Alt+right press as a left press.
                int modifier = 16;
                MouseEvent me2 = new MouseEvent((Component) me.getSource(), me.getID(), me.getWhen(), modifier, me.getX(), me.getY(), me.getClickCount(),
                        me.isPopupTrigger());
                me = me2;
            }

            // Without J3D rendering, no picking is done and only the drag anchor is recorded.
            if (!m_UseJ3DRendering) {
                m_Timer.stop();
                m_Anchor.x = me.getX();
                m_Anchor.y = me.getY();
                m_Dragged = false;
                return;
            }

            //Identify the control
            if (RayTracingPanel.this.m_AllowControlling && RayTracingPanel.this.m_CubeRenderer != null) {
                ControlledShape3D.setAdjustmentDone(false);

                Vector<ControlledOverlay3D> controlledShapes = RayTracingPanel.this.m_CubeRenderer.getControlledShapes();

                PickRay pickRay = RayTracingPanel.this.createPickRay(RayTracingPanel.this.m_CubeRenderer.canvas, me.getX(), me.getY());

                Point3d eyepos = new Point3d();
                Vector3d ray = new Vector3d();
                pickRay.get(eyepos, ray);
                double[] dist = new double[1];
                boolean isRightDown = SwingUtilities.isRightMouseButton(me);
                // The eye position is kept so later drag handling can refer back to where this
                // press was picked.
                m_PrevEyepos = eyepos;
                double dMinDist = Double.MAX_VALUE;
                double curDist = 0;
                ControlledOverlay3D closestGroup = null;
                boolean hitControl = false;
                if (ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING) {
                    for (int i = 0; i < controlledShapes.size(); i++) {
                        if (controlledShapes.get(i) instanceof ControlledOverlay3D
                                && !controlledShapes.get(i).isSelected() && !controlledShapes.get(i).isSelectable()) {
                            continue;
                        }
                        if (m_IsInMoveMode && controlledShapes.get(i).isSelected()) {
                            // This is overwritten for every selected shape, so the last selected
                            // shape in the list decides the swing drag point.
                            m_SwingDragPoint = controlledShapes.get(i).isSwingControlPicked(eyepos, ray, isRightDown);
                            if (m_SwingDragPoint != ControlledShape3D.PickedControl.NONE) {
                                controlledShapes.get(i).setControlPointReference(m_SwingDragPoint, me.getX(), me.getY());
                                hitControl = true;
                            }
                        }

                        curDist = controlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                        if (curDist >= 0) {
                            if (curDist < dMinDist) {
                                dMinDist = curDist;
                                closestGroup = controlledShapes.get(i);
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < controlledShapes.size(); i++) {

                        if (!m_IsInMoveMode) {
                            curDist = controlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                            if (curDist >= 0) {
                                if (curDist < dMinDist) {
                                    dMinDist = curDist;
                                    closestGroup = controlledShapes.get(i);
                                }
                            }
                            continue;
                        }

                        if (controlledShapes.get(i).isSelected()) {
                            ControlledShape3D.PickedAxis axis = controlledShapes.get(i).isAxisPicked(eyepos, ray, dist);
                            //allow adjustign axis of selected controlled shape
                            if (dist[0] >= 0) {
                                dMinDist = dist[0];

                                hitControl = true;

                            }

                            // This is set from every selected shape, including NONE, so the last
                            // selected shape in the list wins.
                            RayTracingPanel.this.m_AxisDragDirection = axis;
                        }

                        curDist = controlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                        if (curDist >= 0) {
                            if (curDist < dMinDist) {
                                dMinDist = curDist;
                                closestGroup = controlledShapes.get(i);
                            }
                        }

                    }
                }
                // Selection is exclusive: all shapes are cleared and then only the nearest box is
                // selected. A hit on a control keeps the current selection.
                if (closestGroup != null && !hitControl) {
                    for (int i = 0; i < controlledShapes.size(); i++) {
                        controlledShapes.get(i).setSelected(false);
                    }
                    closestGroup.setSelected(true);
                    RayTracingPanel.this.m_CubeRenderer.setOverlaySelected(closestGroup.getId(), closestGroup.getType());

                } else if (!m_IsInMoveMode && closestGroup == null) {
                    for (int i = 0; i < controlledShapes.size(); i++) {
                        controlledShapes.get(i).setSelected(false);
                    }
                }
            }
            // Every press that reaches this point stops the timer and starts a new drag from this
            // position.
            m_Timer.stop();
            m_Anchor.x = me.getX();
            m_Anchor.y = me.getY();
            m_Dragged = false;

        }
    }
}
