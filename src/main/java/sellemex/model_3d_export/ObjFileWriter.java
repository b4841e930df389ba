/*
 * Exports a surface model as a Wavefront OBJ set: an .OBJ geometry file, a .MTL material file and,
 * when a texture image is available, a .PNG texture, all in one directory under one base name.
 * writeSurfaceModelAsOBJ picks between a grid path, which derives UV coordinates from each
 * vertex's row and column, and a triangle-mesh path that uses the model's own normals, colors and
 * texture coordinates. Both paths optionally copy the vertices through a Transform3D, decode the
 * overlay's texture bytes and pass everything to writeObjDataToFiles. Exceptions from the writing
 * step are logged and turn into a null result instead of propagating.
 */
package sellemex.model_3d_export;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.imageio.ImageIO;
import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageTools;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.SurfaceModel;

public class ObjFileWriter {
	
	/**
	 * Each extension includes its leading dot; the texture one also supplies the ImageIO format
	 * name once the dot is stripped.
	 */
	public static final String OBJ_FILE_EXTENSION = ".OBJ";
	public static final String TEX_FILE_EXTENSION = ".PNG";
	public static final String MAT_FILE_EXTENSION = ".MTL";

	public ObjFileWriter() {
	}
	
	
	/**
	 * withModifications forces the triangle-mesh path with the modified mesh and normals; the grid
	 * path uses the overlay's own vertices and passes no disabled-triangle array.
	 */
	public String[] writeSurfaceModelAsOBJ(SurfaceModel sm, Transform3D tfx, String path, String filenameWithoutExt, boolean withModifications) {

		File parentDir = new File(path);
		// The return value is ignored, so a directory that cannot be created only shows up later
		// as a failed file write.
		parentDir.mkdirs();
		
		// Grid based proface, OBJ file can be written using grid size 
		if (sm.isGridBasedProface() && !withModifications) {
			
			int rows = sm.getGridHeight();
			int cols = sm.getGridWidth();
			// Columns go in as the grid width and rows as the grid height, matching the callee's
			// parameter order.
			return writeGridBasedProfaceAsOBJ(sm.getCSurfaceOverlay(), sm.getCSurfaceOverlay().getVerticesAsPoint3f(), null, cols, rows, tfx, path, filenameWithoutExt);
			
		}
		// Triangle mesh based model
		else {
			return writeSurfaceOverlayAsOBJ(
					sm.getCSurfaceOverlay(), 
					withModifications ? sm.getModifiedMesh() : sm.getMesh(), 
					withModifications ? sm.getModifiedNormals() : sm.getNormals(), 
					sm.getColors(),
					sm.getTextureCoordinatesF(), 
					sm.getAllIndices(), 
					sm.getDisabledTriangleArray(), 
					tfx, path, filenameWithoutExt);
			}				
		}	
	
	
	// Writes a triangle mesh based model
	private String[] writeSurfaceOverlayAsOBJ(CSurfaceOverlay surfaceOverlay, Point3f mesh[], Vector3f[] normals, Color3f[] colors, float texCoords[], 
							int[] indices, boolean[] disabledTriangles, Transform3D tfx, String path, String filenameWithoutExt) {
		
		
		// A missing mesh yields null before any file is created.
		if (mesh == null)
			return null;
		
//		Modify mesh vertex coordinates - position and orientation - according to given
//		Transform3D object.
		if (tfx != null) {
			
			// Transformed points go into a new array, so the caller's vertices are not changed;
			// null entries stay null and are skipped when writing.
			Point3f transformedMesh[] = new Point3f[mesh.length];
			
			for (int i=0; i < mesh.length; i++) {
				if (mesh[i] != null) {
					Point3f dTemp = new Point3f(mesh[i]);
		            tfx.transform(dTemp);
				    transformedMesh[i] = dTemp;	
				}
			}
			mesh = transformedMesh; 
		}
		
		BufferedImage textureImage = null;
		
		// The texture is decoded only when the model has texture coordinates; a decode failure
		// here aborts the whole export with null.
		if (texCoords != null && surfaceOverlay.getTextureImage() != null) {
			
			try {
				textureImage = ImageTools.loadFromByteArr(surfaceOverlay.getTextureImage(), null);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
				return null;
			}
		}

		String[] filenames = null;
	
		try {
			// On failure the exception is logged and filenames stays null.
			filenames = writeObjDataToFiles(path, filenameWithoutExt, mesh, normals, colors, texCoords, indices, disabledTriangles, textureImage);	
		}
		catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}

		return filenames;
	}

	
	
	public String[] writeGridBasedProfaceAsOBJ(CSurfaceOverlay surfaceOverlay, int gridWidth, int gridHeight, Transform3D tfx, String path, String filenameWithoutExt) {
		// This overload uses the overlay's excluded triangles as the disabled-triangle array.
		return writeGridBasedProfaceAsOBJ(surfaceOverlay, surfaceOverlay.getVerticesAsPoint3f(), surfaceOverlay.getExcludedTriangles(),
				gridWidth, gridHeight, tfx, path, filenameWithoutExt);
	}
	
//	Writes grid based data; the mesh must have gridWidth * gridHeight vertices.
	public String[] writeGridBasedProfaceAsOBJ(CSurfaceOverlay surfaceOverlay, Point3f mesh[], boolean[] disabledTriangles,
				int gridWidth, int gridHeight, Transform3D tfx, String path, String filenameWithoutExt) {

		if (mesh == null)
			return null;
		
		// For example, a 4 x 3 grid needs exactly 12 vertices; 11 or 13 logs an error and returns
		// null.
		if( mesh.length != gridWidth * gridHeight) {
			RxLogWriter.LOG.error("Mesh has different number of vertices than grid width * height");
			return null;
		}
		
//		Modify mesh vertex coordinates - position and orientation - according to given
//		Transform3D object.
				
		if (tfx != null) {
			
			Point3f transformedMesh[] = new Point3f[mesh.length];
			
			for (int i=0; i < mesh.length; i++) {
				if (mesh[i] != null) {
					Point3f dTemp = new Point3f(mesh[i]);
		            tfx.transform(dTemp);
				    transformedMesh[i] = dTemp;	
				}
			}
			mesh = transformedMesh; 
		}
			
//		UV-coordinates to map the grid onto the texture image
		float texCoords[] = new float[mesh.length * 2];
		
		// Vertices are in row-major order. With gridWidth 4 and gridHeight 3, column 2 of row 1 is
		// index 6 and gets u = 2/4 = 0.5, v = 1/3 ≈ 0.333.
		for (int j = 0; j < gridHeight; j++) {
			for (int i=0; i < gridWidth; i++) {
				
				final int index = j * gridWidth + i;
			
				texCoords[2*index] = (float)i / gridWidth;
				texCoords[2*index+1] = (float)j / gridHeight; 
			}	
		}
	
		// The overlay's indices must refer to vertices in this same row-major order.
		int[] indices = surfaceOverlay.getAllIndices();
		
		BufferedImage textureImage = null;
		
		try {
			// Unlike the mesh path, a failed decode keeps going without a texture: no .PNG, no
			// map_Kd line, and a null third filename.
			textureImage = ImageTools.loadFromByteArr(surfaceOverlay.getTextureImage(), null);
		}
		catch (Exception e) {
			RxLogWriter.LOG.catching(e);
			textureImage = null;
		}

		String[] filenames = null;
		
	
		try {		
			filenames = writeObjDataToFiles(path, filenameWithoutExt, mesh, null, null, texCoords, indices, disabledTriangles, textureImage);	
		}
		catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}

		return filenames;
	}
	
	
	
	// Writes the texture image, the .OBJ file and the .MTL file and returns their paths
	private String[] writeObjDataToFiles(String path, String filenameWithoutExt, Point3f mesh[], Vector3f normals[], Color3f colors[], float texCoords[],
										 int[] indices, boolean[] disabledTriangles, BufferedImage textureImage) throws Exception {
	
		final String newLine = "\n";
		
		// Two floats per vertex are required, so 12 vertices need 24 texture values.
		if (texCoords != null) {
			if (mesh.length * 2 != texCoords.length)
				throw new Exception("The number of mesh vertices != number of texture coordinates");
		}
				
//		Create .PNG file first
			
		String texFilename = null;
		
		try {
			if (textureImage != null) {
				// The texture is written before the .OBJ; texFilename stays null when there is no
				// image.
				texFilename = path + File.separator + filenameWithoutExt + TEX_FILE_EXTENSION;
				// Stripping the dot gives "PNG" as the format name.
				ImageIO.write(textureImage, TEX_FILE_EXTENSION.substring(1), new File(texFilename));
			}
		}
		catch(Exception e) {
			throw new Exception( "ObjFileWriter - Failed to write texture image - " + texFilename + " - " + e.getMessage() );
		}

		// Create .OBJ file
		
		String objFilename = "";
		String matFilename = "";
		
		try {
			objFilename = path + File.separator + filenameWithoutExt + OBJ_FILE_EXTENSION;
			FileOutputStream fos = new FileOutputStream(objFilename);
	        Writer w = new BufferedWriter(new OutputStreamWriter(fos));

	        w.write("# Romexis generated OBJ file" + newLine);
	        w.write("# www.imaging-vendor.example" + newLine);
	        
	        // The material library is named without a directory, so the .MTL must stay next to the
	        // .OBJ.
	        final String mtllibStr = "mtllib " + filenameWithoutExt + MAT_FILE_EXTENSION + newLine;  
	        w.write(mtllibStr); 
	        
			StringBuffer sbVertices = new StringBuffer();
			// 1-based position of each written vertex in the .OBJ file, 0 for skipped null vertices
			int[] objIndex = new int[mesh.length];
			int nWritten = 0;
			StringBuffer sbTexture = new StringBuffer();	    
		    
		    for (int i=0; i < mesh.length; i++) {
		    			    	
		    	if (mesh[i] != null) {
		    		
		    		// Only non-null vertices are counted. For the mesh [p0, null, p2], objIndex
		    		// becomes [1, 0, 2].
		    		objIndex[i] = ++nWritten;
		    		
		    		// Each vertex's normal line comes right before its vertex line. The normals
		    		// and colors arrays must have an entry at every non-null vertex index.
		    		if (normals != null) {
		    			sbVertices.append("vn ");
		    			sbVertices.append(normals[i].x);
		    			sbVertices.append(" ");
		    			sbVertices.append(normals[i].y);
		    			sbVertices.append(" ");
		    			sbVertices.append(normals[i].z);
						sbVertices.append(newLine);
		    		}
		    		
		    		sbVertices.append("v ");
					sbVertices.append(mesh[i].x);
					sbVertices.append(" ");
					sbVertices.append(mesh[i].y);
					sbVertices.append(" ");
					sbVertices.append(mesh[i].z);
					
		    		// Colors are appended as three extra values after x y z on the same v line.
		    		if (colors != null) {
		    			sbVertices.append(" ");
						sbVertices.append(colors[i].x);
						sbVertices.append(" ");
						sbVertices.append(colors[i].y);
						sbVertices.append(" ");
						sbVertices.append(colors[i].z);
		    		}
					
					sbVertices.append(newLine);
				
					// Texture lines are collected in their own buffer, so the k-th vt line belongs
					// to the k-th written vertex.
					if (texCoords != null) {
						sbTexture.append("vt ");
						sbTexture.append(texCoords[2*i]);
						sbTexture.append(" ");
						// Flip y-axis
						sbTexture.append(1.0 - texCoords[2*i + 1]); 
						sbTexture.append(newLine);
					}
				}
			}
		    
		    // All v and vn lines come first, then all vt lines.
		    w.write(sbVertices.toString());
			w.write(sbTexture.toString());	
			
			sbVertices.delete(0, sbVertices.length());
			sbVertices = null;
			sbTexture.delete(0, sbTexture.length());
			sbTexture = null;
			
			// This material name must equal the newmtl name written to the .MTL file.
			final String usemtlStr = "usemtl Material.001_" + filenameWithoutExt + TEX_FILE_EXTENSION + newLine;
	        w.write(usemtlStr);
	        
		    w.write("s off" + newLine);  
	        
			StringBuffer sbFaces = new StringBuffer();    
		    
		    // Integer division drops any trailing indices that do not form a whole triangle.
		    int nTriangles = indices.length / 3;
		    
	        for (int i=0; i < nTriangles; i++) {
				// Degenerate triangles that repeat a vertex, such as (5, 5, 7), are skipped.
				if (indices[ 3 * i ] != indices[ 3 * i + 1] && indices[ 3 * i] != indices[ 3 * i + 2] 
					 && indices[3 * i + 1] != indices[ 3 * i + 2] ) {

					// disabledTriangles is indexed by triangle number, not by vertex index.
					if (disabledTriangles == null || disabledTriangles[i] == false) {		
						
						// Indexing is 1-based in .OBJ format
						
						int a = objIndex[indices[i*3]];
						int b = objIndex[indices[i*3+1]];
						int c = objIndex[indices[i*3+2]];
						// A zero means the triangle touches a null vertex that was not written, so
						// the face is left out.
						if (a == 0 || b == 0 || c == 0)
							continue;

						sbFaces.append("f ");
						// The same number serves as both the vertex and the texture-coordinate
						// index, because both lists hold one entry per written vertex.
						sbFaces.append(a + "/" + a + " ");
						sbFaces.append(b + "/" + b + " ");
						sbFaces.append(c + "/" + c + "\n");
						
						// Each face is written at once and the buffer is cleared, so it never
						// holds more than one face.
						w.write(sbFaces.toString());
						sbFaces.delete(0, sbFaces.length());
					}
				}
	        }
	        
	        sbFaces.delete(0, sbFaces.length());
	        sbFaces = null;

	        w.flush();
	        w.close();
		    
        }
		catch (IOException ioe) {
			throw new Exception( "ObjFileWriter - Failed to write .OBJ file - " + objFilename + " - " + ioe.getMessage());
		}
	
		//	Create .MTL file	
			
		try {
			// The material file is written last, after the .OBJ that references it.
			matFilename = path + File.separator + filenameWithoutExt + MAT_FILE_EXTENSION;
			FileOutputStream fos = new FileOutputStream(matFilename);
	        Writer w = new BufferedWriter(new OutputStreamWriter(fos));
	        
	        w.write("# Romexis generated MTL File: " + newLine);
	        w.write("# Material Count: " + 1 + newLine);
	        final String newmtlStr = "newmtl Material.001_" + filenameWithoutExt + TEX_FILE_EXTENSION + newLine;  
	        w.write(newmtlStr); 
	        w.write("Ns 100.000000" + newLine); 
	        w.write("Ka 0.000000 0.000000 0.000000" + newLine); 
	        w.write("Kd 0.640000 0.640000 0.640000" + newLine); 
	        w.write("Ks 0.500000 0.500000 0.500000" + newLine); 
	        w.write("Ni 1.000000" + newLine); 
	        w.write("d 1.000000" + newLine); 
	        w.write("illum 2" + newLine); 
	        
	        // The diffuse map line appears only when a .PNG was written above.
	        if (textureImage != null) {
		        final String mapKdStr = "map_Kd " + filenameWithoutExt + TEX_FILE_EXTENSION + newLine;  
		        w.write(mapKdStr); 	  
	        }
	        
	        w.flush();
	        w.close();
	        
		}
		catch (IOException ioe) {
			throw new Exception( "ObjFileWriter - Failed to write .MAT file - " + matFilename + " - " + ioe.getMessage());
		}


		// Slot 0 is the .OBJ, slot 1 the .MTL, and slot 2 the texture, which stays null when no
		// image was written.
		String[] filenames = new String[3];
		
		filenames[0] = path + File.separator + filenameWithoutExt + OBJ_FILE_EXTENSION;
		filenames[1] = path + File.separator + filenameWithoutExt + MAT_FILE_EXTENSION;
	
		if (textureImage != null)
			filenames[2] = path + File.separator + filenameWithoutExt + TEX_FILE_EXTENSION;
		
		return filenames;	
	}
	
	
	/**
	 * Returns a new "OBJ" string on every call.
	 */
	public String getResultFormat() {
		return new String("OBJ");
	}

}
