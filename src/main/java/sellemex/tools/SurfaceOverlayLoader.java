/*
 * Reads the binary mesh and texture files named by a surface overlay and stores the decoded data
 * on its CSurfaceOverlay. The single static method walks seven file kinds in a fixed order.
 * Vertices, indices, normals, texture coordinates and vertex colours take their paths from the
 * SurfaceOverlay; the texture image and excluded-triangle paths come from overlay attributes 2 and
 * 3. Each file is read whole, converted by RxMeshTools where needed, and passed to the matching
 * setter.
 */
package sellemex.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import ralradex.tools.RxLogWriter;

import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.SurfOverlayAttr;
import sellemex.typesg.SurfaceOverlay;

public class SurfaceOverlayLoader {

	/**
	 * Loads all binary files of the corresponding CSurfaceOverlay object, if they exist in the SurfaceOverlay object.
	 * @param cso The CSurfaceOverlay to load the binary data for.
	 * @param ignoreMissingFiles If true, missing files will be ignored.
	 * @return True on success.
	 * @throws IOException Will be thrown if a file (i.e. reading from disk) can not be read.
	 */
	public static boolean loadCSurfaceOverlayBinaryData(final CSurfaceOverlay cso, boolean ignoreMissingFiles) throws IOException {

		final SurfaceOverlay so = cso.getSurfaceOverlay();

		final int TYPE_VERTICES_FILE=1, TYPE_INDICES_FILE=2, TYPE_NORMALS_FILE=3, TYPE_TEXTURE_FILE=4, TYPE_VERTEXCOLORS_FILE=5, TYPE_TEXTURE_IMAGE = 6, TYPE_EXCLUDED_TRIANGLES_FILE=7;

		int[] typeArray=new int[] {TYPE_VERTICES_FILE, TYPE_INDICES_FILE, TYPE_NORMALS_FILE, TYPE_TEXTURE_FILE, TYPE_VERTEXCOLORS_FILE, TYPE_TEXTURE_IMAGE, TYPE_EXCLUDED_TRIANGLES_FILE};

		// The order matters: the excluded-triangle entry must come after indices, because it sizes
		// its array from the indices set earlier in this same loop.
		for(int type : typeArray) {

			String filepath=null;

			switch(type) {
			case TYPE_VERTICES_FILE: {
				filepath=so.getVerticesFile();
				break;
			}

			case TYPE_INDICES_FILE: {
				filepath=so.getIndicesFile();
				break;
			}

			case TYPE_NORMALS_FILE: {
				filepath=so.getNormalsFile();
				break;
			}

			case TYPE_TEXTURE_FILE: {
				filepath=so.getTextureFile();
				break;
			}

			case TYPE_VERTEXCOLORS_FILE: {
				filepath=so.getVertexColorsFile();
				break;
			}

			case TYPE_TEXTURE_IMAGE:
				// When the attribute is absent, filepath stays null and this type is skipped.
				SurfOverlayAttr soa=cso.getSurfaceOverlayAttrib(2);
				if(soa!=null) {
					filepath=soa.getStringValue();
				}
				break;

			case TYPE_EXCLUDED_TRIANGLES_FILE:
				soa=cso.getSurfaceOverlayAttrib(3);
				if(soa!=null) {
					filepath=soa.getStringValue();
				}
				break;

			default :
				throw new IllegalStateException("Type: "+type+" not supported");
			}

			// A null or empty path means the overlay names no such file, and the type is skipped
			// without logging.
			if(filepath!=null && !filepath.isEmpty()) {
				File f=new File(filepath);
				if(!f.exists()) {

					String msg="File of type "+type+" does not exist: "+f.getPath();
					// A missing file stops the load with FileNotFoundException unless
					// ignoreMissingFiles is set. In that case it is logged and the remaining types
					// are still processed. Types loaded earlier stay set either way.
					if(!ignoreMissingFiles) {
						throw new FileNotFoundException(msg);
					} else {
						RxLogWriter.LOG.info(SurfaceOverlayLoader.class.getCanonicalName()+"::loadCSurfaceOverlayBinaryData: "+msg);
					}

				} else {

					// The whole file is read into memory; read errors propagate as IOException.
					byte[] fileBytes=Files.readAllBytes(f.toPath());

					switch(type) {
					case TYPE_VERTICES_FILE: {
						float[] verticesF=RxMeshTools.convertByteToFloatArray(fileBytes);
						cso.setVerticesF(verticesF);
						break; }
					case TYPE_INDICES_FILE: {
						cso.setAllIndices(RxMeshTools.convertByteToIntArray(fileBytes));
						break; }
					case TYPE_NORMALS_FILE: {
						cso.setNormalsF(RxMeshTools.convertByteToFloatArray(fileBytes));
						break; }
					case TYPE_TEXTURE_FILE: {
						cso.setTexCoordsF(RxMeshTools.convertByteToFloatArray(fileBytes));
						break; }
					case TYPE_VERTEXCOLORS_FILE: {
						cso.setSurfaceColorsF(RxMeshTools.convertByteToFloatArray(fileBytes));
						break; }
					case TYPE_TEXTURE_IMAGE: {
						cso.setTextureImage(fileBytes);
						break;
					}
					case TYPE_EXCLUDED_TRIANGLES_FILE: {
						boolean[] tmpExcludedTriangles = RxMeshTools.convertByteArrayToBooleans(fileBytes);

						boolean[] excludedTriangles = null;

						//Correct the excluded triangles array if needed
						int countExtraBooleans = tmpExcludedTriangles.length - (cso.getAllIndices().length/3);

						// The boolean array is trimmed or padded to one entry per triangle, at
						// three indices each. With 36 indices (12 triangles) and 16 decoded
						// booleans, countExtraBooleans is 4 and copyOf keeps the first 12. If
						// fewer booleans were decoded, copyOf pads the array with false.
						if(countExtraBooleans==0) {
							excludedTriangles=tmpExcludedTriangles;
						} else {
							excludedTriangles=Arrays.copyOf(tmpExcludedTriangles, tmpExcludedTriangles.length-countExtraBooleans);
						}

						cso.setExcludedTriangles(excludedTriangles);
						break;
					}
					default : throw new IllegalStateException("Type: "+type+" not supported");
					}
				}
			}
		}

		// true is returned whenever no exception was thrown, even if every file was missing and
		// skipped.
		return true;
	}


}
