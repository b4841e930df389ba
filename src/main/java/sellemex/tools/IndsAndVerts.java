/*
 * Holds a mesh as an index array plus a Point3f vertex array. The arrays are kept by reference,
 * not copied, and each size getter reports 0 while its array is null.
 */
package sellemex.tools;

import javax.vecmath.Point3f;

public class IndsAndVerts {
	
	int[] indices;
	Point3f[] vertices;
	
	public IndsAndVerts() {
		
	}
	
	public int getIndicesSize() {
		return indices != null ? indices.length : 0;
		
	}
	
	public int getVerticesSize() {
			return vertices != null ? vertices.length : 0;
	}
	public IndsAndVerts(int[] indices, Point3f[] vertices) {
		super();
		this.indices = indices;
		this.vertices = vertices;
	}
	
	public int[] getIndices() {
		return indices;
	}
	
	public void setIndices(int[] indices) {
		this.indices = indices;
	}

	
	public Point3f[] getVertices() {
		return vertices;
	}

	public void setVertices(Point3f[] vertices) {
		this.vertices = vertices;
	} 
	

}
