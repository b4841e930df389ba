package sellemex.tools;

import com.sun.j3d.utils.geometry.GeometryInfo;

import java.util.ArrayList;
import java.util.Arrays;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import ralradex.tools.RxLogWriter;

public class RxNormalGenerator
{
	/**
     * Generate normals for geometry.
     */
	public static void generateNormals( GeometryInfo m_gi )
	{
		Point3f[] vertices = m_gi.getCoordinates();
		int[] indices = m_gi.getCoordinateIndices();
		
		Vector3f[] vertexNormals = generateNormals( vertices, indices );
		
		m_gi.setNormals( vertexNormals );
		// Cloned so the normal indices do not share one array with the coordinate indices.
		m_gi.setNormalIndices( indices.clone() );
	}
	/**
     * Generate normals for geometry.
     */
	public static float[] createNormals( int[] indices, float[] vertices )
	{
		float[] normals = new float[ vertices.length ];
		Arrays.fill( normals, 0 );
		float failed = 0.0f;		
		float succs	 = 0.0f;		
		for( int i=0; i<indices.length; )
		{
			int index1 = indices[i++] ;
			int index2  = indices[i++] ;
			int index3  = indices[i++] ;
			
			// A triangle with a repeated index has no area. It is skipped and counted in the
			// quality figure.
			if ( index1 == index2 || index1 == index3 || index2 == index3 )
			{
				//
				// Omit possible degenerate triangle
				//
				failed += 1;
				continue;
			}
			Point3f p1 = new Point3f( vertices[ 3 * index1 ], vertices[ 3 * index1 + 1 ], vertices[ 3 * index1 + 2 ] );
			Point3f p2 = new Point3f( vertices[ 3 * index2 ], vertices[ 3 * index2 + 1 ], vertices[ 3 * index2 + 2 ] );
			Point3f p3 = new Point3f( vertices[ 3 * index3 ], vertices[ 3 * index3 + 1 ], vertices[ 3 * index3 + 2 ] );

			Vector3f n = normal( p1, p2, p3 );
			if ( Float.isNaN( n.x ) || Float.isNaN( n.y ) || Float.isNaN( n.z ) )
			{
				//
				// Omit triangle with coincident or collinear vertices
				//
				failed += 1;
				continue;
			}
			succs += 1;

			normals[ 3 * index1 ]      += n.x;
			normals[ 3 * index1 + 1 ] += n.y;
			normals[ 3 * index1 + 2 ] += n.z;
			
			normals[ 3 * index2 ]      += n.x;
			normals[ 3 * index2 + 1 ] += n.y;
			normals[ 3 * index2 + 2 ] += n.z;

			normals[ 3 * index3 ]      += n.x;
			normals[ 3 * index3 + 1 ] += n.y;
			normals[ 3 * index3 + 2 ] += n.z;
			
		}
		
		RxLogWriter.LOG.debug("TRIANGLE QUALITY (N) WAS: "+( 100.0f * ( succs / ( succs + failed ) ) ) );
		
		//
		// Normalize...
		//
		for( int i=0; i< normals.length / 3; i++ )
		{
			Vector3f v = new Vector3f( normals[ i * 3 ], normals[ i * 3 + 1 ], normals[ i * 3 + 2 ] );
			v.normalize();
			
			normals[ i * 3 + 0 ] = v.x;
			normals[ i * 3 + 1 ] = v.y;
			normals[ i * 3 + 2 ] = v.z;
		}
		
		return normals;
	}

	/**
     * Compute the unit normal of a triangle.
     */
	public static Vector3f normal( Point3f origin, Point3f second, Point3f third )
	{
		Vector3f d1 = new Vector3f( second );
		Vector3f d2 = new Vector3f( third );
		Vector3f v = new Vector3f( origin );
		d1.sub( v );
		d2.sub( v );
		
		Vector3f n = new Vector3f();
		n.cross( d1, d2 );
		n.normalize();
		return n;
	}
	
    public static float[] generateNormals( float vertices[], int[] vertexIndices)
    {
        return generateNormals(vertices, vertexIndices, false);
    }
    
    /**
     * vertices is a flat x,y,z array, and every three indices form one triangle. Each vertex gets
     * the weighted mean of the unit normals of its triangles. That mean is not scaled back to unit
     * length. Example: two perpendicular faces with equal weights give a length of about 0.707.
     */
    public static float[] generateNormals( float vertices[], int[] vertexIndices, boolean areaWeightedNormals )
    {
        int nVertices = vertices.length/3;
        int nFaces = vertexIndices.length/3;

        Vector3d[] faceNormals = new Vector3d[nFaces];
  
        float[] vertexNormals = new float[vertices.length];

        // save length = area of the associated face
        float[] normalWeights = new float[nFaces];
        
        Vector3d a = new Vector3d();
        Vector3d b = new Vector3d();

        for (int i=0; i<nFaces; i++)
        {
            faceNormals[i] = new Vector3d();
            int base=i*3;
            
            int index1 = vertexIndices[base];
            int index2 = vertexIndices[base+1];
            int index3 = vertexIndices[base+2];
            double vdx = vertices[index1*3+0]; 
            double vdy = vertices[index1*3+1]; 
            double vdz = vertices[index1*3+2]; 
            a.x = vertices[index2*3+0] - vdx; 
            a.y = vertices[index2*3+1] - vdy; 
            a.z = vertices[index2*3+2] - vdz;
            b.x = vertices[index3*3+0] - vdx; 
            b.y = vertices[index3*3+1] - vdy; 
            b.z = vertices[index3*3+2] - vdz;
            faceNormals[i].cross(a,b);

            // The cross product's length is twice the triangle's area. The factor of two cancels
            // when dividing by the weight sum. Example: faces with lengths 2 and 6 get weights
            // 0.25 and 0.75.
            float normalLength = (float)(faceNormals[i].length());

            // This threshold applies to the length itself. The Point3f variant compares the
            // squared length.
            if (normalLength < 0.0000001f)
            {
                // A near-zero face is dropped from every vertex list below. It is never read in
                // the averaging loop, so its null entry is never dereferenced.
                faceNormals[i] = null;
            }
            else
            {
                faceNormals[i].normalize();
                
            }

            if (areaWeightedNormals)
            {
                normalWeights[i] = normalLength;
            }
            else
            {
                normalWeights[i] = 1.0f;
            }
        }

        // Create the vertex to triangle lists
        ArrayList<Integer>[] vertexToFaceList =(ArrayList<Integer>[])(new ArrayList[nVertices]);

        for (int i=0; i<nVertices; i++)
        {
            // not all vertices invididuals have to appear in the index list as there might be vertices
            // that are not referenced in the index list as they are not necessary to describe the geometry
            vertexToFaceList[i] = new ArrayList<>();
        }

        for (int i=0; i<nFaces; i++)
        {
            if (faceNormals[i] != null)
            {
                int base=i*3;
                vertexToFaceList[vertexIndices[base]].add(i);
                vertexToFaceList[vertexIndices[base+1]].add(i);
                vertexToFaceList[vertexIndices[base+2]].add(i);
            }
        }
        
        // determine the number of cores of the CPU
        int CPUcount=Runtime.getRuntime().availableProcessors();
        Thread[] threads=new Thread[CPUcount];
        // Splits the vertices into one contiguous range per processor, and the last thread takes
        // the remainder. Example: 10 vertices on 4 processors give 0-2, 2-4, 4-6 and 6-10. With
        // fewer vertices than processors, ncount is 0 and the last thread does all the work.
        int ncount=nVertices/CPUcount;
        
        for (int t=0;t<CPUcount;t++) {
            final int starti=t*ncount;
            final int stopi=(t==CPUcount-1)?nVertices:(t+1)*ncount;  
        
            threads[t] = new Thread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                    for (int i=starti; i<stopi; i++)
                    {
                        float nx = 0;
                        float ny = 0;
                        float nz = 0;
                        
                        int vs=vertexToFaceList[i].size();
                        // A vertex with no usable face copies the normal of vertex i-1 if that
                        // vertex has faces. Otherwise it gets (1,0,0).
                        if (vs==0)
                        {
                            if (i>0 && vertexToFaceList[i-1].size()>0)
                            {
                                nx=vertexNormals[(i-1)*3+0];
                                ny=vertexNormals[(i-1)*3+1];
                                nz=vertexNormals[(i-1)*3+2];
                            }
                            else
                            {
                                nx = 1;
                            }
                        }
                        else
                        {
                            float wSum=0.0f;
                            for (Integer j : vertexToFaceList[i])
                            {
                                float w =  normalWeights[j];
                                
                                nx += faceNormals[j].x*w;
                                ny += faceNormals[j].y*w;
                                nz += faceNormals[j].z*w;
                                wSum += w;
                            }
                            // Divide by number of elements in vertexToFaceList[i]
                            //        with the associated surface area of each face as weight --> area weighted average 
                            // Divide by number of triangles connected to this vertex i of the mesh might not be very accurate if you do not provide sufficient tessellation. 
                            // e.g. A quad subdivided into 2 trianges only results in 2 vertices and a vertex would be connected to 
                            // only one triangle. Normalizing by weights (length) might help...
                            nx /= wSum;
                            ny /= wSum;
                            nz /= wSum;
                        }

                        // Each thread writes only its own index range. The joins below make all of
                        // its results visible before the array is returned.
                        vertexNormals[i*3+0]=nx;
                        vertexNormals[i*3+1]=ny;
                        vertexNormals[i*3+2]=nz;
                         
                    }
                    }
                }
            );
        
            threads[t].start();
        }

        for (int t=0;t<CPUcount;t++)
        {
            try
            {
                // An interrupted join is only logged. The loop still joins the remaining threads.
                threads[t].join();
            }
            catch (InterruptedException ex)
            {
                RxLogWriter.LOG.error(ex);
            }
         }
        
        return vertexNormals;
    }
    
    /**
     * Gives each vertex the unweighted mean of the unit normals of its non-degenerate triangles.
     * Vertices and normals are one-to-one by index.
     */
    public static Vector3f[] generateNormals(Point3f vertices[], int[] vertexIndices)
    {
        int nVertices = vertices.length;
        int nFaces = vertexIndices.length/3;

        Vector3d[] faceNormals = new Vector3d[nFaces];

        Vector3f[] vertexNormals = new Vector3f[nVertices];

        Vector3d a = new Vector3d();
        Vector3d b = new Vector3d();

        for (int i=0; i<nFaces; i++)
        {
          faceNormals[i] = new Vector3d();
          int base=i*3;
          int index1 = vertexIndices[base];
          int index2 = vertexIndices[base+1];
          int index3 = vertexIndices[base+2];
          double vdx = vertices[index1].x; 
          double vdy = vertices[index1].y;
          double vdz = vertices[index1].z;
          a.x = vertices[index2].x - vdx; 
          a.y = vertices[index2].y - vdy;
          a.z = vertices[index2].z - vdz;
          b.x = vertices[index3].x - vdx; 
          b.y = vertices[index3].y - vdy;
          b.z = vertices[index3].z - vdz;
          faceNormals[i].cross(a,b);

          if (faceNormals[i].lengthSquared() < 0.0000001f)
          {
              faceNormals[i]=null;
          }
          else
          {
              faceNormals[i].normalize();
          }
        }

        // Create the vertex to triangle lists
        ArrayList<Integer>[] vertexToFaceList =(ArrayList<Integer>[])(new ArrayList[nVertices]);

        for (int i=0; i<nVertices; i++)
        {
            // not all vertices invididuals have to appear in the index list as there might be vertices
            // that are not referenced in the index list as they are not necessary to describe the geometry
            vertexToFaceList[i] = new ArrayList<>();
        }

        for (int i=0; i<nFaces; i++)
        {
            if (faceNormals[i]!=null)
            {
                int base=i*3;
                vertexToFaceList[vertexIndices[base]].add(i);
                vertexToFaceList[vertexIndices[base+1]].add(i);
                vertexToFaceList[vertexIndices[base+2]].add(i);
            }
        }
        
        // determine the number of cores of the CPU
        int CPUcount=Runtime.getRuntime().availableProcessors();
        Thread[] threads=new Thread[CPUcount];
        int ncount=nVertices/CPUcount;
        
        for (int t=0;t<CPUcount;t++) {
            final int starti=t*ncount;
            final int stopi=(t==CPUcount-1)?nVertices:(t+1)*ncount;  
        
            threads[t]=new Thread(
                    new Runnable() {

                        @Override
                        public void run() {
                            for (int i=starti; i<stopi; i++)
                            {
                                    Vector3f n = new Vector3f(0f,0f,0f);

                                    int vs=vertexToFaceList[i].size();
                                    if (vs==0)
                                    {
                                    // This fallback tests whether vertex i-1 already has a normal,
                                    // not whether it has faces.
                                    if (i>0 && vertexNormals[i-1]!=null)
                                    {
                                    n = new Vector3f(vertexNormals[i-1]);
                                    }
                                    else
                                    {
                                    n = new Vector3f(1f,0f,0f);
                                    }
                                    }
                                    else
                                    {
                                    for (Integer j : vertexToFaceList[i])
                                    {
                                    n.x += faceNormals[j].x;
                                    n.y += faceNormals[j].y;
                                    n.z += faceNormals[j].z;
                                    }

                                    // Divide by number of elements in vertexToFaceList[i]
                                    // Divide by number of triangles connected to this vertex i of the mesh might not be very accurate if you do not provide sufficient tesselation. 
                                    // e.g. A quad subdivided into 2 trianges only results in 2 vertices and a vertex would be connected to 
                                    // only one triangle. Normalizing by weights (length) might help...
                                    n.scale(1f/(float)vs);
                                    }
                                    vertexNormals[i]=n;
                                    }
                    }
                }
            );
        
            threads[t].start();
        }

        for (int t=0;t<CPUcount;t++)
        {
            try
            {
                threads[t].join();
            }
            catch (InterruptedException ex)
            {
                RxLogWriter.LOG.error(ex);
            }
         }
        return vertexNormals;
    }
	
	/**
	 * Single-threaded variant of the vertex normal generation.
	 */
	public static void generateNormalsOld( GeometryInfo m_gi )
	{
		Point3f[] vertices = m_gi.getCoordinates();
		int[] indices = m_gi.getCoordinateIndices();

		int nVertices = vertices.length;
		int nFaces = indices.length/3;

		Vector3f[] faceNormals = new Vector3f[nFaces];
		Vector3f[] vertexNormals = new Vector3f[nVertices];

		Vector3f a = new Vector3f();
		Vector3f b = new Vector3f();

		for (int i=0; i<nFaces; i++)
		{
		  faceNormals[i] = new Vector3f();
          int base=i*3;
		  a.sub(vertices[indices[base+1]], vertices[indices[base]]);
		  b.sub(vertices[indices[base+2]], vertices[indices[base]]);
		  faceNormals[i].cross(a,b);
		  
		  // Compares the squared length, so faces with a cross-product length below about 3.2e-4
		  // count as degenerate.
		  if (faceNormals[i].lengthSquared() < 0.0000001f)
		  {
			  faceNormals[i]=null;
		  }
		  else
		  {
			  faceNormals[i].normalize();
		  }
		}

		// Create the vertex to triangle lists
		ArrayList<Integer>[] vertexToFaceList =(ArrayList<Integer>[])(new ArrayList[nVertices]);

		for (int i=0; i<nVertices; i++)
		{
		  // not all vertices invididuals have to appear in the index list as there might be vertices
		  // that are not referenced in the index list as they are not necessary to describe the geometry
		  vertexToFaceList[i] = new ArrayList<>();
		}

		for (int i=0; i<nFaces; i++)
		{
			if (faceNormals[i]!=null)
			{
                int base=i*3;
			    vertexToFaceList[indices[base]].add(i);
			    vertexToFaceList[indices[base+1]].add(i);
			    vertexToFaceList[indices[base+2]].add(i);
			}
		}

		for (int i=0; i<nVertices; i++)
		{
		  Vector3f n = new Vector3f(0f,0f,0f);

		  if (vertexToFaceList[i].isEmpty())
		  {
			  // This default vector is arbitrarily chosen
			  if (i>0)
			  {
				  n = new Vector3f(vertexNormals[i-1]);
			  }
			  else
			  {
				  n = new Vector3f(1f,0f,0f);
			  }
		  }
		  else
		  {
			  for (Integer j : vertexToFaceList[i])
			  {
				n.add(faceNormals[j]);
			  }

			  // Divide by number of elements in vertexToFaceList[i]
			  // Divide by number of triangles connected to this vertex i of the mesh might not be very accurate if you do not provide sufficient tesselation. 
			  // e.g. A quad subdivided into 2 trianges only results in 2 vertices and a vertex would be connected to 
			  // only one triangle. Normalizing by weights (length) might help...
			  n.scale(1f/(float)vertexToFaceList[i].size());
		  }

		  vertexNormals[i]=n;
		}

		m_gi.setNormals(vertexNormals);
		m_gi.setNormalIndices(indices.clone());
	}
}
