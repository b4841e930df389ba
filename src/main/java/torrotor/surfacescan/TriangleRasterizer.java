package torrotor.surfacescan;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * this class is used to convert the viewport plotted triangles to a rasterized ROI
 *
 */
public class TriangleRasterizer {
    /// the xmin array
    protected int[] m_XMin;
    /// the xmax array
    protected int[] m_XMax;
    /// the y min value
    protected int m_YMin;
    /// the y max value
    protected int m_YMax;
    /// width of image
    protected int m_Width;
    /// height of image
    protected int m_Height;

    /**
     * constructor TriangleRasterizer
     * @param imageWidth width of image
     * @param imageHeight height of image
     */
    public TriangleRasterizer(int imageWidth, int imageHeight) {
        m_Width = imageWidth;
        m_Height = imageHeight;
        // There is one span per image row: m_XMin[y]..m_XMax[y] are the columns a triangle covers
        // on row y.
        m_XMin = new int[imageHeight];
        m_XMax = new int[imageHeight];
    }

    /**
     * mark a triangle, depending on roi
     * @param triangleIndexArray integer array with all image pixels
     * @param triangleIndex index of triangle to be marked
     * @param x0 x position one point of triangle
     * @param y0 y position one point of triangle
     * @param x1 x position one point of triangle
     * @param y1 y position one point of triangle
     * @param x2 x position one point of triangle
     * @param y2 y position one point of triangle
     * @param roi the roi to be checked
     * @param markOnlyVisible true, if the triangle should only be marked if visible pixels are inside the ROI
     * @return true if marking was done
     */
    public boolean markTriangle(int[] triangleIndexArray, int triangleIndex, int x0, int y0, int x1, int y1, int x2, int y2, Shape roi, boolean markOnlyVisible) {
        // Every call resets the spans, so one instance can serve many triangles but not concurrent
        // calls.
        boolean marked = false;

		// Min starts past the right edge and max past the left, so a row that no edge touches has min
		// > max and the fill loop skips it.
		Arrays.fill(m_XMin, m_Width);
		Arrays.fill(m_XMax, -1     );

        // Rows are clamped to the image here; columns are clamped inside updateMin and updateMax.
        m_YMin = Math.max(0, Math.min(y0, Math.min(y1, y2)));
        m_YMax = Math.min(m_Height-1, Math.max(y0, Math.max(y1, y2)));

        // Without markOnlyVisible, a triangle whose three corners lie in the ROI, or any triangle
        // when there is no ROI, counts as marked even if none of its pixels is written.
        if (!markOnlyVisible && (roi == null || (roi != null && (roi.contains(x0, y0) && roi.contains(x1, y1) && roi.contains(x2, y2))))) {
            marked = true;
        }

        if (computeEdgeBuffers(x0, y0, x1, y1, x2, y2)) {
            for(int y=m_YMin; y<=m_YMax; y++){
                for (int x=m_XMin[y]; x<=m_XMax[y]; x++) {
                    if (roi == null || roi.contains(x, y)) {
                        // Later triangles overwrite earlier ones, so the caller's drawing order
                        // decides which index a pixel keeps; the array must hold at least
                        // width*height entries.
                        triangleIndexArray[y*m_Width+x] = triangleIndex;
                        marked = true;
                    }
                }
            }
        }

        return marked;
    }

    /**
     * mark a triangle, depending on painted points
     * @param triangleIndexArray integer array with all image pixels
     * @param triangleIndex index of triangle to be marked
     * @param x0 x position one point of triangle
     * @param y0 y position one point of triangle
     * @param x1 x position one point of triangle
     * @param y1 y position one point of triangle
     * @param x2 x position one point of triangle
     * @param y2 y position one point of triangle
     * @param pbPoints the painted points, if applicable (not null)
     * @return true if marking was done
     */
    public boolean markTriangle(int[] triangleIndexArray, int triangleIndex, int x0, int y0, int x1, int y1, int x2, int y2, LinkedList<Ellipse2D> pbPoints) {
        boolean marked = false;

		Arrays.fill(m_XMin, m_Width);
		Arrays.fill(m_XMax, -1     );

        m_YMin = Math.max(0, Math.min(y0, Math.min(y1, y2)));
        m_YMax = Math.min(m_Height-1, Math.max(y0, Math.max(y1, y2)));
        
        // pbPoints must not be null; an empty list marks nothing and returns false.
        if (!pbPoints.isEmpty()) {
            if (computeEdgeBuffers(x0, y0, x1, y1, x2, y2)) {
                for(int y=m_YMin; y<=m_YMax; y++){
                    for (int x=m_XMin[y]; x<=m_XMax[y]; x++) {
                        // Pixels past the end of the array are skipped rather than written.
                        if (triangleIndexArray.length > y*m_Width+x && pointInsidePaintedROI(pbPoints, x, y)) {
                            triangleIndexArray[y*m_Width+x] = triangleIndex;
                            marked = true;
                        }
                    }
                }
            }
        }

        return marked;
    }

    /**
     * compute, if a point is inside the painted regions;
     * the list can be changed by other threads, so it is checked under its lock
     *
     * @param pbPoints the painted points
     * @param x x position of the point
     * @param y y position of the point
     * @return true if the point lies inside one of the painted points
     */
    private boolean pointInsidePaintedROI(LinkedList<Ellipse2D> pbPoints, int x, int y) {
        boolean isInside = false;

        synchronized (pbPoints) {
            if (pbPoints != null && pbPoints.size() >= 1) {
                for (Ellipse2D pbp : pbPoints) {
                    if (pbp.contains(x, y)) {
                        isInside = true;
                        break;
                    }
                }
            } else {
                isInside = false;
            }
        }

        return isInside;
    }

    /**
     * update the minimum xmin buffer, based on two coordinates
     * @param x0 xposition of point 1
     * @param y0 yposition of point 1
     * @param x1 xposition of point 2
     * @param y1 yposition of point 2
     */
    private void updateMin(int x0, int y0, int x1, int y1){
        // Walks the edge from (x0,y0) to (x1,y1) in integer Bresenham steps and lowers m_XMin on
        // each row it visits.
        int d;
        int ax;
        int ay;
        int sx;
        int sy;
        int dx;
        int dy;
        int x  = x0;
        int y  = y0;

        if((y < 0 && y1 < 0) || (y >= m_XMin.length && y1 >= m_XMin.length)) return;

        dx = x1-x0;
        dy = y1-y0;

        if (dx > 0){
            sx = +1;
        }else if (dx < 0){
            sx = -1;
            dx = -dx;
        }else{
            sx = 0;
        }
        if (dy > 0){
            sy = +1;
        }else if (dy < 0){
            sy = -1;
            dy = -dy;
        }else{
            sy = 0;
        }
        ax = 2 * dx;
        ay = 2 * dy;
        // In the x-major case x moves every step and y only when d >= 0. Example: (0,0) to (4,2)
        // gives dx 4, dy 2, ax 8, ay 4 and d starting at 0, and visits
        // (0,0),(1,1),(2,1),(3,2),(4,2).
        if (dy <= dx){
            d = ay - dx;
            while (true){
                if(y >= 0 && y < m_Height){
                    if (x < m_XMin[y]){
                        if (x < 0)
                            m_XMin[y] = 0;
                        else
                            m_XMin[y] = x;
                    }
                }
                // sx steps toward x1, so this end test is always reached; a zero-length edge
                // visits only its start point.
                if (x == x1){
                    return;
                }
                if (d >= 0){
                    d -= ax;
                    y += sy;
                }
                x += sx;
                d += ay;
            }
        }else{
            // The y-major case is the same walk with x and y swapped, ending when y reaches y1.
            d = ax - dy;
            while (true){
                if(y >= 0 && y < m_Height){
                    if (x < m_XMin[y]){
                        if (x < 0)
                            m_XMin[y] = 0;
                        else
                            m_XMin[y] = x;
                    }
                }
                if (y == y1){
                    return;
                }
                if (d >= 0){
                    d -= ay;
                    x += sx;
                }
                y += sy;
                d += ax;
            }
        }
    }

    /**
     * update the maximum xmax buffer, based on two coordinates
     * @param x0 xposition of point 1
     * @param y0 yposition of point 1
     * @param x1 xposition of point 2
     * @param y1 yposition of point 2
     */
    private void updateMax(int x0, int y0, int x1, int y1){
        // This mirrors updateMin: it raises m_XMax along the edge and clamps to the last column.
        int d;
        int ax;
        int ay;
        int sx;
        int sy;
        int dx;
        int dy;
        int x  = x0;
        int y  = y0;

        if((y < 0 && y1 < 0) || (y >= m_XMax.length && y1 >= m_XMax.length)) return;

        dx = x1-x0;
        dy = y1-y0;

        if (dx > 0){
            sx = +1;
        }else if (dx < 0){
            sx = -1;
            dx = -dx;
        }else{
            sx = 0;
        }
        if (dy > 0){
            sy = +1;
        }else if (dy < 0){
            sy = -1;
            dy = -dy;
        }else{
            sy = 0;
        }
        ax = 2 * dx;
        ay = 2 * dy;
        if (dy <= dx){
            d = ay - dx;
            while (true){
                if(y >= 0 && y < m_Height){
                if (x > m_XMax[y]){
                    if (x >= m_Width)
                        m_XMax[y] = m_Width-1;
                    else
                        m_XMax[y] = x;
                }
                }
                if (x == x1){
                    return;
                }
                if (d >= 0){
                    d -= ax;
                    y += sy;
                }
                x += sx;
                d += ay;
            }
        }else{
            d = ax - dy;
            while (true){
                if(y >= 0 && y < m_Height){
                if (x > m_XMax[y]){
                    if (x >= m_Width)
                        m_XMax[y] = m_Width-1;
                    else
                        m_XMax[y] = x;
                }
                }
                if (y == y1){
                    return;
                }
                if (d >= 0){
                    d -= ay;
                    x += sx;
                }
                y += sy;
                d += ax;
            }
        }
    }

    /**
     * compute edge buffers
     * @param x0 x position one point of triangle
     * @param y0 y position one point of triangle
     * @param x1 x position one point of triangle
     * @param y1 y position one point of triangle
     * @param x2 x position one point of triangle
     * @param y2 y position one point of triangle
     * @return true if something done...
     */
    private boolean computeEdgeBuffers(int x0, int y0, int x1, int y1, int x2, int y2){
      // Different cases:
      // 
      // y0 < y1 < y2
      // y0 < y2 < y1
      // y1 < y0 < y2
      // y1 < y2 < y0
      // y2 < y0 < y1
      // y2 < y1 < y0
      // y0 < y1 = y2
      // y1 < y2 = y0
      // y2 < y1 = y0
      // y1 = y2 < y0
      // y2 = y0 < y1
      // y0 = y1 < y2

      if(y0 < y1 && y1 < y2)
        return updateEdgeBuffer1(x0,y0,x1,y1,x2,y2);
      // Each branch passes the vertices sorted by row with the topmost first, so updateEdgeBuffer1
      // sees top, middle, bottom.
      if(y0 < y2 && y2 < y1)
        return updateEdgeBuffer1(x0,y0,x2,y2,x1,y1);
      if(y1 < y0 && y0 < y2)
        return updateEdgeBuffer1(x1,y1,x0,y0,x2,y2);
      if(y1 < y2 && y2 < y0)
        return updateEdgeBuffer1(x1,y1,x2,y2,x0,y0);
      if(y2 < y0 && y0 < y1)
        return updateEdgeBuffer1(x2,y2,x0,y0,x1,y1);
      if(y2 < y1 && y1 < y0)
        return updateEdgeBuffer1(x2,y2,x1,y1,x0,y0);

      // Flat bottom: the top vertex comes first, then the two vertices sharing the lowest row.
      if(y0 < y1 && y1 == y2)
        return updateEdgeBuffer2(x0,y0,x1,y1,x2,y2);
      if(y1 < y2 && y2 == y0)
        return updateEdgeBuffer2(x1,y1,x2,y2,x0,y0);
      if(y2 < y1 && y1 == y0)
        return updateEdgeBuffer2(x2,y2,x1,y1,x0,y0);

      // Flat top: the two vertices sharing the top row come first, then the lower apex.
      if(y0 == y1 && y1 < y2)
        return updateEdgeBuffer3(x0,y0,x1,y1,x2,y2);
      if(y0 == y2 && y2 < y1)
        return updateEdgeBuffer3(x0,y0,x2,y2,x1,y1);
      if(y2 == y1 && y1 < y0)
        return updateEdgeBuffer3(x2,y2,x1,y1,x0,y0);

      // All edges are on the same scanline
      int minx = Math.min(x0,Math.min(x1,x2));
      int maxx = Math.max(x0,Math.max(x1,x2));
      // All three vertices share one row, so the span runs from the leftmost to the rightmost x on
      // it.
      updateMin(minx,y0,minx,y0);
      updateMax(maxx,y0,maxx,y0);

      return true;
    }

    /**
     * update the edge buffer 1
     * @param x0 x position one point of triangle
     * @param y0 y position one point of triangle
     * @param x1 x position one point of triangle
     * @param y1 y position one point of triangle
     * @param x2 x position one point of triangle
     * @param y2 y position one point of triangle
     * @return true, if something was done (always)
     */
    private boolean updateEdgeBuffer1(int x0, int y0, int x1, int y1, int x2, int y2){
      // y0 < y1 < y2
      // y0 < y2 < y1
      // y1 < y0 < y2
      // y1 < y2 < y0
      // y2 < y0 < y1
      // y2 < y1 < y0

      int dx0 = x1 - x0;
      int dy0 = y1 - y0;
      int dx1 = x2 - x0;
      int dy1 = y2 - y0;

      // the sign of the determinant tells on which side the middle point lies
      double det = dx0 * dy1 - dx1 * dy0;
      // The sign tells on which side of the long top-to-bottom edge the middle vertex lies.
      // Example: (0,0),(-5,5),(0,10) gives -5*10 - 0*5 = -50, so the middle vertex is on the left
      // and its two edges bound the minimum side.
      if(det < 0.0)
      {
        updateMin(x0,y0,x1,y1);
        updateMin(x1,y1,x2,y2);
        updateMax(x0,y0,x2,y2);
      }
      else if(det > 0.0)
      {
        updateMax(x0,y0,x1,y1);
        updateMax(x1,y1,x2,y2);
        updateMin(x0,y0,x2,y2);
      }
      else // det == 0 valid in some degenerate cases
      {
        updateMin(x0,y0,x2,y2);
        updateMax(x0,y0,x2,y2);
      }

      return true;
    }

    /**
     * update the edge buffer 2
     * @param x0 x position one point of triangle
     * @param y0 y position one point of triangle
     * @param x1 x position one point of triangle
     * @param y1 y position one point of triangle
     * @param x2 x position one point of triangle
     * @param y2 y position one point of triangle
     * @return true, if something was done (always)
     */
    private boolean updateEdgeBuffer2(int x0, int y0, int x1, int y1, int x2, int y2){
      // y0 < y1 = y2
      // y1 < y2 = y0
      // y2 < y1 = y0

      if(x1 < x2)
      {
        // The bottom vertex with the smaller x lies on the left, so its edge from the top bounds
        // m_XMin and the other edge bounds m_XMax.
        updateMax(x0,y0,x2,y2);
        updateMin(x0,y0,x1,y1);
      }
      else if(x1 != x2)
      {
        updateMin(x0,y0,x2,y2);
        updateMax(x0,y0,x1,y1);
      }
      else
      {
    	// With equal x both bottom vertices coincide, and the triangle is a line from the top
    	// vertex.
    	updateMin(x0,y0,x2,y2);
        updateMax(x0,y0,x2,y2);
      }

      return true;
    }

    /**
     * update the edge buffer 3
     * @param x0 x position one point of triangle
     * @param y0 y position one point of triangle
     * @param x1 x position one point of triangle
     * @param y1 y position one point of triangle
     * @param x2 x position one point of triangle
     * @param y2 y position one point of triangle
     * @return true, if something was done (always)
     */
    private boolean updateEdgeBuffer3(int x0, int y0, int x1, int y1, int x2, int y2){
      // y1 = y2 < y0
      // y2 = y0 < y1
      // y0 = y1 < y2

      if(x0 < x1)
      {
        // The top vertex with the smaller x starts the left edge to the bottom apex, and the other
        // starts the right edge.
        updateMax(x1,y1,x2,y2);
        updateMin(x0,y0,x2,y2);
      }
      else if(x0 != x1)
      {
    	updateMin(x1,y1,x2,y2);
        updateMax(x0,y0,x2,y2);
      }
      else
      {
    	updateMin(x0,y0,x2,y2);
        updateMax(x0,y0,x2,y2);
      }

      return true;
    }
}
