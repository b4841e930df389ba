package sellemex.model_3d_export;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import ralradex.tools.RxLogWriter;

/**
 * Writes binary STL: an 80-byte header, a little-endian 32-bit triangle count, then 50 bytes per
 * triangle with a zero normal.
 */
public class StlFileWriter {

   /**
    * Write STL file
    *
    * @param vertices_f vertices in float
    * @param vertices_d vertices in double
    * @param indices polygon elements
    * @param output output file
    * @throws Exception some error happen
    */
   @SuppressWarnings("NestedAssignment")
   public static void writeSTL(Point3f[] vertices_f, Point3d[] vertices_d, int indices[],
           java.io.File output) throws Exception {
      // All zeros, so the 80-byte STL header is blank.
      byte[] stlBytes = new byte[80];
      FileOutputStream bais = null;
      DataOutputStream dis = null;

      try {
         bais = new FileOutputStream(output);
         // A 1 MiB buffer gathers the many single-byte writes before they reach the file.
         dis = new DataOutputStream(new BufferedOutputStream(bais, 1024 * 1024));
         dis.write(stlBytes);

         // length of array
         int maxcount = (indices != null) ? indices.length : (vertices_f != null) ? vertices_f.length : vertices_d.length;
         // number of triangles
         int triangles = maxcount / 3;
         // 4-byte little endian
         dis.write(triangles & 255);
         // The count is written byte by byte, lowest first, to get little-endian order.
         // DataOutputStream's own writeInt would write big-endian.
         dis.write((triangles & 65280) >> 8);
         dis.write((triangles & 16711680) >> 16);
         // write(int) keeps only the low 8 bits, so the sign extension from the arithmetic shift
         // does not change the byte written.
         dis.write((triangles & 0xff000000) >> 24);

         // Triangle data must follow the count straight away, with nothing in between.
         writeSTLToOutputStream(vertices_f, vertices_d, indices, dis, maxcount);

      } catch (Exception ex) {
         throw ex;
      } finally {
         // Failures while closing are only logged, so an error thrown during writing is the one
         // the caller sees.
         try {
            if (dis != null) {
               dis.close();
            }
            if (bais != null) {
               bais.close();
            }
         } catch (Exception ex) {
            RxLogWriter.LOG.error(ex);
         }
      }
   }

   /**
    * Write STL in byte array
    *
    * @param vertices_f vertices in float
    * @param vertices_d vertices in double
    * @param indices polygon elements
    * @return bytes
    * @throws Exception some error happen
    */
   @SuppressWarnings("NestedAssignment")
   public static byte [] writeSTLtoBytes(Point3f[] vertices_f, Point3d[] vertices_d, int indices[]) throws Exception {
      // Stays null unless the whole body completes. The result is returned only after a normal
      // exit.
      byte[] stlBytesFinal = null;
      byte[] stlBytes = new byte[80];
      ByteArrayOutputStream bais = null;
      DataOutputStream dis = null;

      try {
         bais = new ByteArrayOutputStream();
         dis = new DataOutputStream(bais);
         dis.write(stlBytes);

         // length of array
         int maxcount = (indices != null) ? indices.length : (vertices_f!=null) ? vertices_f.length : vertices_d.length;
         // number of triangles
         int triangles = maxcount / 3;
         // 4-byte little endian
         dis.write(triangles & 255);
         dis.write((triangles & 65280) >> 8);
         dis.write((triangles & 16711680) >> 16);
         dis.write((triangles & 0xff000000) >> 24);

         writeSTLToOutputStream(vertices_f, vertices_d, indices, dis, maxcount);
         // Flushes so every written byte is in the array before toByteArray copies it.
         dis.flush();

         // get the bytes
         stlBytesFinal = bais.toByteArray();

      } catch (Exception ex) {
         try {
            if (dis != null) {
               dis.close();
            }
            if (bais != null) {
               bais.close();
            }
         } catch (Exception ex2) {
            RxLogWriter.LOG.error(ex2);
         }
         // The exception reaches the caller. Failures while closing are only logged.
         throw ex;
      } finally {
         try {
            if (dis != null) {
               dis.close();
            }
            if (bais != null) {
               bais.close();
            }
         } catch (Exception ex) {
            RxLogWriter.LOG.error(ex);
         }
      }
      return stlBytesFinal;
   }


   /**
    * Write STL to DataOutputStream
    * @param vertices_f vertices in float
    * @param vertices_d vertices in double
    * @param indices polygon elements
    * @param dis output stream
    * @param maxcount number of elements
    * @throws Exception some error happen
    */
   public static void writeSTLToOutputStream(Point3f[] vertices_f, Point3d[] vertices_d, int indices[],
                                             DataOutputStream dis, int maxcount) throws Exception{
      // A null stream writes nothing and returns without error.
      if (dis == null) return;

      // Zero bytes. The first 12 serve as the blank normal and the first 2 as the attribute count.
      byte[] stlBytes = new byte[80];

      try {
         // With double input, p points at this one object, so its coordinates must be written
         // before the next vertex overwrites it.
         Point3f tp = new Point3f(); // reusable
         
         int count = 0;
         while (count + 3 <= maxcount) {
            // dummy normal
            dis.write(stlBytes, 0, 12);

            for (int i = 0; i < 3; ++i) {
               Point3f p = null;
               if (indices != null) {
                  if (vertices_f!=null)
                     p = vertices_f[indices[count]];
                  else{
                     // Double coordinates are narrowed to float, since STL stores 32-bit floats.
                     tp.x = (float) vertices_d[indices[count]].x;
                     tp.y = (float) vertices_d[indices[count]].y;
                     tp.z = (float) vertices_d[indices[count]].z;
                     p = tp;
                  }
               } else {
                  if (vertices_f!=null)
                     p = vertices_f[count];
                  else{
                     tp.x = (float) vertices_d[count].x;
                     tp.y = (float) vertices_d[count].y;
                     tp.z = (float) vertices_d[count].z;
                     p = tp;
                  }
               }

               //writing 3D point
               int bits = Float.floatToRawIntBits(p.x);
               // write floats as 4-byte little endian.
               dis.write(bits & 255);
               // Raw bits are used, so NaN payloads pass through unchanged, and they are written
               // lowest byte first as STL needs.
               dis.write((bits & 65280) >> 8);
               dis.write((bits & 16711680) >> 16);
               dis.write((bits & 0xff000000) >> 24);

               bits = Float.floatToRawIntBits(p.y);
               // write floats as 4-byte little endian.
               dis.write(bits & 255);
               dis.write((bits & 65280) >> 8);
               dis.write((bits & 16711680) >> 16);
               dis.write((bits & 0xff000000) >> 24);

               bits = Float.floatToRawIntBits(p.z);
               // write floats as 4-byte little endian.
               dis.write(bits & 255);
               dis.write((bits & 65280) >> 8);
               dis.write((bits & 16711680) >> 16);
               dis.write((bits & 0xff000000) >> 24);
               // count runs across all triangles, so with indices it walks the index array, and
               // without them the vertex array, in order.
               ++count;
            }
            // Two-byte attribute count per triangle, always zero.
            dis.write(stlBytes, 0, 2);
            // Checked only after a whole triangle, so the output always holds complete 50-byte
            // triangle records.
            if (count >= maxcount) {
               break;
            }
         }
      } catch (Exception ex) {
         throw ex;
      }
   }


   /**
    * Serialize into STL bytes
    *
    * @param vertices access to vertices
    * @return bytes for STL file
    */
   public static byte[] serializeToSTL(float[] vertices) {
      byte[] stlHeader = new byte[80];
      int sizeof_integer = 4;
      int sizeof_float = 4;
      // 12 bytes of normal, 36 bytes for three vertices and 2 attribute bytes make 50 bytes per
      // triangle.
      int triangleSize = 3 * sizeof_float + 3 * 3 * sizeof_float + 2;

      // The array is flat x,y,z triples with three vertices per triangle. Floats past the last
      // full triangle are ignored, for example 20 floats give 6 vertices and 2 triangles.
      int nVertices = vertices.length / 3;
      final int triangles = nVertices / 3;
      // For example, 2 triangles give 80 + 4 + 2*50 = 184 bytes. The buffer is sized exactly, so a
      // mismatch with the writes below would throw on overflow.
      final int stlFileSize = stlHeader.length + sizeof_integer + (triangles * triangleSize);
      final ByteBuffer stlBuffer = ByteBuffer.allocate(stlFileSize);
      // STL is little-endian, but ByteBuffer defaults to big-endian.
      stlBuffer.order(ByteOrder.LITTLE_ENDIAN);
      stlBuffer.put(stlHeader);
      stlBuffer.putInt(triangles);

      int count = 0;
      for (int triangleIx = 0; triangleIx < triangles; ++triangleIx) {
         // normal is not provided
         for (int i = 0; i < 3; ++i) {
            stlBuffer.putFloat(0);
         }

         // vertexes
         for (int i = 0; i < 3 * 3; ++i) {
            // Triangle t uses floats 9t through 9t+8.
            stlBuffer.putFloat(vertices[(triangleIx * 3 * 3) + i]);
         }

         // triangle attribute bytes
         stlBuffer.put((byte) 0);
         stlBuffer.put((byte) 0);
      }

      // The buffer is full, so the whole backing array is the file content.
      return stlBuffer.array();
   }

   /**
    * Serialize into STL format
    *
    * @param vertices access to vertices
    * @param indices triangles
    * @return bytes for STL file
    */
   public static byte[] serializeToSTL(Point3f[] vertices, int indices[]) {
      // Three indices per triangle. Any extra one or two indices are ignored, and a null array
      // throws.
      int maxcount = indices.length;
      int triangles = maxcount / 3;

      byte[] stlHeader = new byte[80];
      int sizeof_integer = 4;
      int sizeof_float = 4;
      int triangleSize = 3 * sizeof_float + 3 * 3 * sizeof_float + 2;

      final int stlFileSize = stlHeader.length + sizeof_integer + (triangles * triangleSize);
      final ByteBuffer stlBuffer = ByteBuffer.allocate(stlFileSize);
      stlBuffer.order(ByteOrder.LITTLE_ENDIAN);
      stlBuffer.put(stlHeader);
      stlBuffer.putInt(triangles);

      int count = 0;
      for (int triangleIx = 0; triangleIx < triangles; ++triangleIx) {
         // normal is not provided
         for (int i = 0; i < 3; ++i) {
            stlBuffer.putFloat(0);
         }

         // vertices
         for (int i = 0; i < 3; ++i) {
            // Each index must be a valid position in vertices, and each point it selects must be
            // non-null.
            Point3f p = vertices[indices[(triangleIx * 3) + i]];
            stlBuffer.putFloat(p.x);
            stlBuffer.putFloat(p.y);
            stlBuffer.putFloat(p.z);
         }

         // triangle attribute bytes
         stlBuffer.put((byte) 0);
         stlBuffer.put((byte) 0);
      }

      return stlBuffer.array();
   }

}
