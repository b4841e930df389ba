package torrotor.surfacescan;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import ralradex.tools.RxLogWriter;

/**
 * Scanline rasterizer for debugging: each triangle is reduced to one [min, max] x span per row,
 * which is then filled. Every covered pixel gets the triangle index and a gray shade, and the
 * shades build up in one image across calls.
 */
public class TriangleRasterizerDebug
{
  
  protected int[] m_XMin;
  protected int[] m_XMax;
  protected int m_YMin;
  protected int m_YMax;
  
  protected int m_Width;
  protected int m_Height;
  
  BufferedImage dst;
  
  public TriangleRasterizerDebug(int width, int height)
  {
    m_Width = width;
    m_Height = height;
    // One edge-buffer entry per image row.
    m_XMin = new int[height];
    m_XMax = new int[height];
    
    dst = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_BYTE_GRAY);
  }
  
  public static BufferedImage convertToGray(BufferedImage source)
  {
    //Transforming the pixel structure of the BufferedImage
    byte[] srcp = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
    
    BufferedImage dest = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
    byte[] dstp = ((DataBufferByte) dest.getRaster().getDataBuffer()).getData();
    
    // Reads three source bytes per output pixel and stores their average, e.g. 30, 60, 90 gives
    // 60. The source must be backed by a DataBufferByte or the cast throws.
    for (int i = 0, j = 0, n = srcp.length; i < n;)
    {
      int r = srcp[i++] & 0xff;
      int g = srcp[i++] & 0xff;
      int b = srcp[i++] & 0xff;
      int avg = (r + g + b) / 3;
      dstp[j++] = (byte) avg;
    }
    return dest;
  }
  
  public void drawTriangleImage()
  {
    try
    {
      // Writes everything drawn so far to a fixed PNG path. Failures are logged and not thrown.
      ImageIO.write(dst, "png", new File("C:\\triangles.png"));
    }
    catch (Exception e)
    {
      RxLogWriter.LOG.catching(e);
      RxLogWriter.LOG.catching(e);
    }
  }
  
  public void drawTriangle(byte shade, int[] triangleIndexArray, int triangleIndex, int x0, int y0,
      int x1, int y1, int x2, int y2)
  {
    byte[] dstp = ((DataBufferByte) dst.getRaster().getDataBuffer()).getData();
    
    boolean marked = false;
    
    // Untouched rows keep min above max, so the fill loop skips them.
    Arrays.fill(m_XMin, m_Width);
    Arrays.fill(m_XMax, -1);
    
    //Trivial clipping at this point
    m_YMin = Math.max(0, Math.min(y0, Math.min(y1, y2)));
    m_YMax = Math.min(m_Height - 1, Math.max(y0, Math.max(y1, y2)));
    
    if (computeEdgeBuffers(x0, y0, x1, y1, x2, y2))
    {
      for (int y = m_YMin; y <= m_YMax; y++)
        for (int x = m_XMin[y]; x <= m_XMax[y]; x++)
        {
          // The index array is row-major with at least width*height entries; at width 640, pixel
          // (3, 2) is entry 1283.
          triangleIndexArray[y * m_Width + x] = triangleIndex;
          dstp[y*m_Width+x] = shade;
        }
    }
  }
  
  
  // EdgeBuffer methods
  //updates m_XMin edge buffer
  private void updateMin(int x0, int y0, int x1, int y1)
  {
    int x, y;
    int dx, ax, sx;
    int dy, ay, sy;
    int decx, decy;
    
    x = x0;
    y = y0;
    
    // An edge lying wholly above or wholly below the buffer is skipped entirely.
    if ((y < 0 && y1 < 0) || (y >= m_XMin.length && y1 >= m_XMin.length))
      return;
    
    dx = x1 - x0;
    dy = y1 - y0;
    
    if (dx > 0)
    {
      sx = 1;
    }
    else if (dx < 0)
    {
      sx = -1;
      dx = -dx;
    }
    else
    {
      sx = 0;
    }
    if (dy > 0)
    {
      sy = 1;
    }
    else if (dy < 0)
    {
      sy = -1;
      dy = -dy;
    }
    else
    {
      sy = 0;
    }
    ax = 2 * dx;
    ay = 2 * dy;
    // Bresenham walk. When x changes at least as fast as y, x steps every iteration and y steps
    // when the decision term turns non-negative; otherwise the roles swap.
    if (dy <= dx)
    {
      for (decy = ay - dx;; x += sx, decy += ay)
      {
        if (y >= 0 && y < m_Height && x < m_XMin[y])
        {
          // Pixels left of the image count as column 0.
          if (x < 0)
            m_XMin[y] = 0;
          else
            m_XMin[y] = x;
        }
        if (x == x1)
          break;
        if (decy >= 0)
        {
          decy -= ax;
          y += sy;
        }
      }
    }
    else
    {
      for (decx = ax - dy;; y += sy, decx += ax)
      {
        if (y >= 0 && y < m_Height && x < m_XMin[y])
        {
          if (x < 0)
            m_XMin[y] = 0;
          else
            m_XMin[y] = x;
        }
        if (y == y1)
          break;
        if (decx >= 0)
        {
          decx -= ay;
          x += sx;
        }
      }
    }
  }
  
  /**
   * Update the maximum x edge buffer for an edge. The vertices of any edge are in
   * arbitrary order.
   *
   * @param x0 x-coordinate of start vertex
   * @param y0 y-coordinate of start vertex
   * @param x1 x-coordinate of end vertex
   * @param y1 y-coordinate of end vertex
   */
  private void updateMax(int x0, int y0, int x1, int y1)
  {
    int x, y;
    int dx, ax, sx;
    int dy, ay, sy;
    int decx, decy;
    
    x = x0;
    y = y0;
    if ((y < 0 && y1 < 0) || (y >= m_XMax.length && y1 >= m_XMax.length))
      return;
    dx = x1 - x0;
    dy = y1 - y0;
    if (dx > 0)
    {
      sx = 1;
    }
    else if (dx < 0)
    {
      sx = -1;
      dx = -dx;
    }
    else
    {
      sx = 0;
    }
    if (dy > 0)
    {
      sy = 1;
    }
    else if (dy < 0)
    {
      sy = -1;
      dy = -dy;
    }
    else
    {
      sy = 0;
    }
    ax = 2 * dx;
    ay = 2 * dy;
    if (dy <= dx)
    {
      for (decy = ay - dx;; x += sx, decy += ay)
      {
        if (y >= 0 && y < m_Height && x > m_XMax[y])
        {
          // Pixels right of the image count as the last column.
          if (x >= m_Width)
            m_XMax[y] = m_Width - 1;
          else
            m_XMax[y] = x;
        }
        if (x == x1)
          break;
        if (decy >= 0)
        {
          decy -= ax;
          y += sy;
        }
      }
    }
    else
    {
      for (decx = ax - dy;; y += sy, decx += ax)
      {
        if (y >= 0 && y < m_Height && x > m_XMax[y])
        {
          if (x >= m_Width)
            m_XMax[y] = m_Width - 1;
          else
            m_XMax[y] = x;
        }
        if (y == y1)
          break;
        if (decx >= 0)
        {
          decx -= ay;
          x += sx;
        }
      }
    }
  }
  
  /**
   * Update edge buffers for a triangle.
   *
   * @param x0 x-coordinate of triangle vertex 0
   * @param y0 y-coordinate of triangle vertex 0
   * @param x1 x-coordinate of triangle vertex 1
   * @param y1 y-coordinate of triangle vertex 1
   * @param x2 x-coordinate of triangle vertex 2
   * @param y2 y-coordinate of triangle vertex 2
   */
  private boolean computeEdgeBuffers(int x0, int y0, int x1, int y1, int x2, int y2)
  {
    int minx, maxx;
    
    // Orders the vertices by y. Distinct y values go to the general case, a single top vertex over
    // a shared bottom row to case 2, a shared top row over a bottom vertex to case 3.
    if (y0 < y1 && y1 < y2)
    {
      return updateEdgeBuffer1(x0, y0, x1, y1, x2, y2);
    }
    else if (y0 < y2 && y2 < y1)
    {
      return updateEdgeBuffer1(x0, y0, x2, y2, x1, y1);
    }
    else if (y1 < y0 && y0 < y2)
    {
      return updateEdgeBuffer1(x1, y1, x0, y0, x2, y2);
    }
    else if (y1 < y2 && y2 < y0)
    {
      return updateEdgeBuffer1(x1, y1, x2, y2, x0, y0);
    }
    else if (y2 < y0 && y0 < y1)
    {
      return updateEdgeBuffer1(x2, y2, x0, y0, x1, y1);
    }
    else if (y2 < y1 && y1 < y0)
    {
      return updateEdgeBuffer1(x2, y2, x1, y1, x0, y0);
    }
    else if (y0 < y1 && y1 == y2)
    {
      return updateEdgeBuffer2(x0, y0, x1, y1, x2, y2);
    }
    else if (y1 < y2 && y2 == y0)
    {
      return updateEdgeBuffer2(x1, y1, x2, y2, x0, y0);
    }
    else if (y2 < y1 && y1 == y0)
    {
      return updateEdgeBuffer2(x2, y2, x1, y1, x0, y0);
    }
    else if (y0 == y1 && y1 < y2)
    {
      return updateEdgeBuffer3(x0, y0, x1, y1, x2, y2);
    }
    else if (y0 == y2 && y2 < y1)
    {
      return updateEdgeBuffer3(x0, y0, x2, y2, x1, y1);
    }
    else if (y2 == y1 && y1 < y0)
    {
      return updateEdgeBuffer3(x2, y2, x1, y1, x0, y0);
    }
    else
    {
      // All three y values are equal, so only row y0 is covered, from the smallest to the largest
      // x.
      minx = Math.min(x0, Math.min(x1, x2));
      maxx = Math.max(x0, Math.max(x1, x2));
      updateMin(minx, y0, minx, y0);
      updateMax(maxx, y0, maxx, y0);
      return true;
    }
  }
  
  /**
   * Update edge buffers for a triangle, where the vertices have distinct
   * y coordinates ordered y0<y1<y2. Which edges bound the left and right
   * side is decided by the orientation of the triangle.
   *
   * @param x0 x-coordinate of triangle vertex 0
   * @param y0 y-coordinate of triangle vertex 0
   * @param x1 x-coordinate of triangle vertex 1
   * @param y1 y-coordinate of triangle vertex 1
   * @param x2 x-coordinate of triangle vertex 2
   * @param y2 y-coordinate of triangle vertex 2
   */
  private boolean updateEdgeBuffer1(int x0, int y0, int x1, int y1, int x2, int y2)
  {
    int dx0, dy0, dx1, dy1;
    double det;
    
    dx0 = x1 - x0;
    dy0 = y1 - y0;
    dx1 = x2 - x0;
    dy1 = y2 - y0;
    // Cross product of v0→v1 and v0→v2. Its sign tells on which side of the long edge v0→v2 the
    // middle vertex lies, e.g. (0,0), (-5,5), (0,10) gives -50: v1 is left, so its two edges feed
    // the minimum.
    det = dx0 * dy1 - dx1 * dy0;
    if (det < 0)
    {
      updateMin(x0, y0, x1, y1);
      updateMin(x1, y1, x2, y2);
      updateMax(x0, y0, x2, y2);
      return true;
    }
    else if (det > 0)
    {
      updateMax(x0, y0, x1, y1);
      updateMax(x1, y1, x2, y2);
      updateMin(x0, y0, x2, y2);
      return true;
    }
    else
    {
      // Collinear vertices: the long edge bounds both sides.
      updateMin(x0, y0, x2, y2);
      updateMax(x0, y0, x2, y2);
      return true;
    }
  }
  
  private boolean updateEdgeBuffer2(int x0, int y0, int x1, int y1, int x2, int y2)
  {
    // The bottom vertex with the smaller x bounds the left side.
    if (x1 < x2)
    {
      updateMax(x0, y0, x2, y2);
      updateMin(x0, y0, x1, y1);
      return true;
    }
    else if (x1 != x2)
    {
      updateMin(x0, y0, x2, y2);
      updateMax(x0, y0, x1, y1);
      return true;
    }
    else /* x1 == x2 */
    {
      updateMin(x0, y0, x2, y2);
      updateMax(x0, y0, x2, y2);
      return true;
    }
  }
  
  private boolean updateEdgeBuffer3(int x0, int y0, int x1, int y1, int x2, int y2)
  {
    // The top vertex with the smaller x bounds the left side down to v2.
    if (x0 < x1)
    {
      updateMax(x1, y1, x2, y2);
      updateMin(x0, y0, x2, y2);
      return true;
    }
    else if (x0 != x1)
    {
      updateMin(x1, y1, x2, y2);
      updateMax(x0, y0, x2, y2);
      return true;
    }
    else /* x0 == x1 */
    {
      updateMin(x0, y0, x2, y2);
      updateMax(x0, y0, x2, y2);
      return true;
    }
  }
}
