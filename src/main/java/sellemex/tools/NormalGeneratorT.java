package sellemex.tools;

import com.sun.j3d.utils.geometry.GeometryInfo;

/**
 * Generates smooth per-vertex normals for indexed triangle geometry (a NormalGenerator for
 * triangle arrays), with the project's normal calculation (RxNormalGenerator).
 */
public class NormalGeneratorT {

	public NormalGeneratorT() {
	}

	/**
	 * Sets the normals and normal indices of the geometry from its coordinates and coordinate
	 * indices.
	 */
	public void generateNormals(GeometryInfo gi) {
		// Holds no state and hands everything to RxNormalGenerator.
		RxNormalGenerator.generateNormals(gi);
	}
}
