/*
 * Runs a soft tissue simulation on a background thread and stores its results as surface overlays
 * in the surgery container. The worker builds a labelled simulation volume from the image and the
 * per-label matrices, separates every moved label from every unmoved one, and runs four simulation
 * updates. The simulation then deforms two kinds of surface: each active surface of every proface
 * image, first placed in volume space, and a body surface built by marching cubes on a
 * half-resolution, thresholded copy of the image. Both results are saved to operation steps. The
 * downsampling, flood-fill and morphology helpers serve only the body surface path.
 */
package torrotor.surgery;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.media.j3d.Transform3D;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.renderer.MarchingCubes;
import torrotor.soft_tissue_simulation.SoftTissueSimulation;
import torrotor.soft_tissue_simulation.SoftTissueSimulationVolume;
import torrotor.tools.SimpleHeatmap;

import ralradex.tools.RxLogWriter;

import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.LabeledTissueContainer;
import sellemex.typesg.SurfaceOverlay;
import sellemex.typesg.SurfaceParams;

public class SoftTissueSimulationCtrl {

	private SurgeryUI m_surgeryUI;
	private SurgeryContainer m_surgeryContainer;
	private ImageController m_ImageController;
	private Img3DModule m_Img3DModule;
	private ActionController m_Controller;

	public SoftTissueSimulationCtrl(SurgeryUI surgeryUI, SurgeryContainer surgeryContainer, ImageController imageController, Img3DModule img3DModule, ActionController controller) {
		m_surgeryUI = surgeryUI;
		m_surgeryContainer = surgeryContainer;
		m_ImageController = imageController;
		m_Img3DModule = img3DModule;
		m_Controller = controller;
	}

	/**
	 * Returns false only when the simulation is not installed. True means the worker thread was
	 * started, not that the simulation succeeded, since failures are reported later through an
	 * error dialog.
	 */
	public boolean startSoftTissueSimulation() {

		if (!SoftTissueSimulation.isInstalled())
			return false;

		ProgressMonitor progressMonitor = new ProgressMonitor(m_surgeryUI, "Soft Tissue Simulation in Progress", "Please Wait", 0, 100);
		progressMonitor.setNote("");
		// With a zero decide time, the monitor judges on its first progress update whether to pop
		// up.
		progressMonitor.setMillisToDecideToPopup(0);
		progressMonitor.setProgress(0);
		
		// The worker shares the progress monitor with the caller and updates it directly from this
		// thread. The error dialog is posted back to the event thread with invokeLater.
		Thread t = new Thread(() -> {

			SoftTissueSimulation sts = null;
			boolean goSimulate = true;
			
			try {


					// generate tissue-labeled volume, which is used in the simulation to rotate tissues
					LabeledTissueContainer ltc = m_surgeryContainer.generateLabeledVolumeDataForTissueSimulation();
					byte[] labels = ltc.getFullTissueArray();
					progressMonitor.setProgress(5);

					// image volume
					short[][] image = m_ImageController.getData(); // no downsample
					int xs = m_ImageController.getSizeX();
					int ys = m_ImageController.getSizeY();
					int zs = m_ImageController.getSizeZ();
					float pixelSize = (float) m_ImageController.getPixelSizeMM();
					float simulationRes = 4.0f;
					
					// initiate simulation volume
					SoftTissueSimulationVolume sv = new SoftTissueSimulationVolume(image, labels, xs, ys, zs, pixelSize, pixelSize, pixelSize, simulationRes);
					progressMonitor.setProgress(10);

					// separate moved object from the rest of the volume
					List<Integer> fixedLabels = new ArrayList<>();
					List<Integer> movingLabels = new ArrayList<>();

					// A label whose matrix is within 1e-6 of identity, as a summed absolute
					// difference, counts as fixed, and any other label is moving. Example: a
					// matrix with a 0.5 mm translation in x gives a sum of 0.5, so that label is
					// moving.
					for (Map.Entry<Integer, Matrix4d> labelAndMatrix : ltc.getMatrices().entrySet()) {
						if (isIdentity(labelAndMatrix.getValue())) 
							fixedLabels.add(labelAndMatrix.getKey());
						else
							movingLabels.add(labelAndMatrix.getKey());
					}
					// Every moving label is separated from every fixed label, so m moving and f
					// fixed labels give m times f calls. Label keys are narrowed to byte for the
					// volume.
					for (int movingLabel : movingLabels) {
						for (int fixedLabel : fixedLabels) {
							sv.separateLabels((byte) movingLabel, (byte) fixedLabel);
						}
					}
					progressMonitor.setProgress(15);

					if (goSimulate) {
						// simulate movement of separated labels
						sts = new SoftTissueSimulation(sv);
						for (Map.Entry<Integer, Matrix4d> labelAndMatrix : ltc.getMatrices().entrySet())
							sts.setLabelTransformation((byte) (int) labelAndMatrix.getKey(), labelAndMatrix.getValue());
						// The four update passes move the bar to 20, 35, 50 and 65 before the jump
						// to 70.
						for (int i = 0; i < 4; i++) {
							progressMonitor.setProgress(20 + (15 * i));
							sts.updateSimulation();
						}
					}
					progressMonitor.setProgress(70);
					
					// deform proface surface geometries also into another surgery overlay
					
					boolean createdDeformedProface = false;
					
					// This is half the X extent in mm; for example, 512 voxels at 0.2 mm give
					// 51.2. Y and Z use their own sizes, and the translation below adds each
					// axis's half-extent.
					float imageXSMM = (float) (m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM()) * 0.5f; // assume volume is centered 
					float imageYSMM = (float) (m_ImageController.getSizeY() * m_ImageController.getPixelSizeMM()) * 0.5f;
					float imageZSMM = (float) (m_ImageController.getSizeZ() * m_ImageController.getPixelSizeMM()) * 0.5f;
					
					ArrayList<CImage> profaceImages = m_Img3DModule.getProfaceCImages();
					for (CImage proface : profaceImages) {

						// Transforms the proface surface vertices into the volume space
						Matrix4d matrix = new Matrix4d();
						matrix.setIdentity();

						// Apply offset of proface image
						Transform3D orientationTfx = new Transform3D();
						orientationTfx.setIdentity();
						// setEuler sets the rotation and clears the translation, and
						// setTranslation then fills only the translation. The result rotates first
						// and then shifts by the proface offset plus the half-extent.
						orientationTfx.setEuler(new Vector3d(proface.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_X), proface.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Y), proface.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Z)));
						orientationTfx.setTranslation(new Vector3d(proface.getDoubleAttrib(CImage.AT_PF_OFFSET_X) + imageXSMM, proface.getDoubleAttrib(CImage.AT_PF_OFFSET_Y) + imageYSMM, proface.getDoubleAttrib(CImage.AT_PF_OFFSET_Z) + imageZSMM)); 
						orientationTfx.get(matrix);

						// Apply the surface parameters saved for this proface image (relative movement)
						for (SurfaceParams p : proface.getSurfaceParamsList()) {
							if (proface.getImageID() != p.getImageID()) continue; // we have saved all parameters in the same list
							Transform3D pieceTfx = new Transform3D();
							pieceTfx.setIdentity();
							pieceTfx.setEuler(new Vector3d(p.getRotX(), p.getRotY(), p.getRotZ()));
							pieceTfx.setTranslation(new Vector3d(p.getX(), p.getY(), p.getZ()));
							Matrix4d temp = new Matrix4d();
							pieceTfx.get(temp);
							// mul post-multiplies, giving matrix = offset times piece, so a vertex
							// is moved by the saved piece transform first and then by the proface
							// offset.
							matrix.mul(temp);
							break; // only the first matching parameter object is used
						}

						for (CSurfaceOverlay s : proface.getActiveCSurfaceOverlays()) {
							
							// Vertices are flat x, y, z triples, so both arrays match the length
							// of the stored float vertex array.
							float[] verticesOut = new float[s.getVerticesF().length];
							float[] verticesIn = new float[verticesOut.length];
							
							Point3f[] vertices = s.getVerticesAsPoint3f();
							for (int i = 0; i < vertices.length; i++) {
								Point3f p = new Point3f(vertices[i]);
								matrix.transform(p);
								verticesIn[i * 3] = p.x;
								verticesIn[i * 3 + 1] = p.y;
								verticesIn[i * 3 + 2] = p.z;
							}

							// The indices are cloned so the new overlay does not share the source
							// overlay's index array.
							int[] indices = s.getAllIndices().clone();
							float[] distancesOut = new float[verticesOut.length / 3];
							Color color = new Color(255, 255, 255);

							// transform
							sts.transformMesh(verticesIn, indices, verticesOut, distancesOut);

							// No normals, distance map or original colours are passed, so this
							// overlay stays plain white and shows the texture copied from the
							// source surface instead of a heatmap.
							CSurfaceOverlay deformedProface = createNewOverlay(verticesOut, null, indices, color, null, null);
							deformedProface.setTexCoordsF(s.getTexCoordsF().clone());
							deformedProface.setTextureImage(s.getTextureImage().clone());
							deformedProface.getSurfaceOverlay().setTextureFile(s.getSurfaceOverlay().getTextureFile());

							// Deformed proface surfaces are saved with code 17, apart from the
							// body surface, which is saved with code 16 further down.
							m_surgeryContainer.saveTissueSimulationToOpStep(deformedProface, 17, "RxSoftTissueSimulation_");

							createdDeformedProface = true;
						}
					}
					progressMonitor.setProgress(80);


					// Generate new simulated mesh
					MarchingCubes mc = generateBodyMesh(labels);
					progressMonitor.setProgress(90);

					// transform existing mc object
					float[] verticesIn = mc.getVerticesFloatCopy();
					int[] indices = mc.getIndices();
					float[] verticesOut = new float[verticesIn.length];
					float[] distancesOut = new float[verticesOut.length / 3];

					// Deformed positions go to verticesOut while verticesIn keeps the undeformed
					// mesh, which the orientation check below compares against.
					if (goSimulate) sts.transformMesh(verticesIn, indices, verticesOut, distancesOut);
					else {
						// only for debugging purposes
						verticesOut = mc.getVerticesFloatCopy();
						distancesOut = null;
					}
					
					// check that normal is same, if dot product of normal is negative, flip orientation
					for (int i = 0; i < indices.length; i += 3) {
						int a = indices[i];
						int b = indices[i + 1];
						int c = indices[i + 2];
						Vector3f n0 = getNormal(verticesIn, a, b, c);
						Vector3f n1 = getNormal(verticesOut, a, b, c);
						if (n0.dot(n1) < 0)  {
							// flip indices
							indices[i] = c;
							indices[i + 2] = a;
						}
					}
					
					Color color = new Color(255, 255, 255);
					// Passing the per-vertex distances from transformMesh colours the body surface
					// as a heatmap.
					CSurfaceOverlay tissueCSurf = createNewOverlay(verticesOut, null, indices, color, distancesOut, null);
					m_surgeryContainer.saveTissueSimulationToOpStep(tissueCSurf, 16, "RxSoftTissueSimulation_");
					
					progressMonitor.setProgress(100);

			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(m_surgeryUI, "Soft Tissue Simulation failed: " + e.getMessage(), "Soft Tissue Simulation", JOptionPane.ERROR_MESSAGE));
			} finally {
				progressMonitor.close();
				if (sts != null) sts.release();
			}
		});
		t.start();

		return true;

	}
	/**
	 * Averages each 2x2x2 block into one voxel of a half-size volume. Example: with xs 512 the
	 * output rows are 256 wide, and output voxel (3, 2) reads input offset 512*4+6 = 2054 and its
	 * neighbours at +1, +xs and +xs+1 on slices 2z and 2z+1. The outer one-voxel frame of the
	 * result stays zero, and odd sizes drop the last row, column or slice.
	 */
	private static short[][] downsample(short[][] image, int xs, int ys, int zs) {
		int lowXS = xs / 2;
		int lowYS = ys / 2;
		int lowZS = zs / 2;
		short[][] temp = new short[lowZS][lowXS * lowYS];
		for (int z = 1; z < lowZS - 1; z++) {
			for (int y = 1; y < lowYS - 1; y++) {
				for (int x = 1; x < lowXS - 1; x++) {
					int ix = xs * y * 2 + x * 2;
					int sum = image[z * 2][ix] + image[z * 2][ix + 1] + image[z * 2][ix + xs] + image[z * 2][ix + xs + 1];
					sum += image[z * 2 + 1][ix] + image[z * 2 + 1][ix + 1] + image[z * 2 + 1][ix + xs] + image[z * 2 + 1][ix + xs + 1];
					sum /= 8;
					temp[z][lowXS * y + x] = (short) sum;
				}
			}
		}
		return temp;
	}
	
	/**
	 * Builds an overlay labelled as a simulated facial surface. With a distance map, each vertex
	 * indexes a 1024-entry heatmap scaled so that 10 mm reaches the top. Example: 2.5 mm gives
	 * index 256, and 12 mm clamps to 1023. 0.04 mm gives index 4, which is under 5, so it takes
	 * the original colour, or grey when there is none.
	 */
	public CSurfaceOverlay createNewOverlay(float[] vertices, float[] normals, int[] indices, Color color, float[] distanceMap, float[] origColors) {
		CSurfaceOverlay surfaceOverlay = new CSurfaceOverlay(new SurfaceOverlay());
		surfaceOverlay.setVerticesF(vertices);
		surfaceOverlay.setAllIndices(indices);
		surfaceOverlay.setColor(color);
		surfaceOverlay.getSurfaceOverlay().setOverlayType(4);
		surfaceOverlay.getSurfaceOverlay().setModel("Simulated facial surface");
		surfaceOverlay.getSurfaceOverlay().setDataPosition(1);
		surfaceOverlay.getSurfaceOverlay().setCommentText("Simulated facial surface");
		
		if (distanceMap != null) {
			float[] surfaceColors = new float[vertices.length];
			Color3f grey = new Color3f(0.5f, 0.5f, 0.5f);
			Color3f[] heatMap = SimpleHeatmap.getHeatmap(1024);
			heatMap[0] = grey;
			float maxDist = 10.0f;
			// to have useful differences, scale maximum distance and don't reserve full blue-red scale for faster distances
			float onePerMaxDist = 1.0f / maxDist;
			for (int i = 0; i < distanceMap.length; i++) {
				int ix = (int) ((heatMap.length * distanceMap[i]) * onePerMaxDist);
				if (ix >= heatMap.length) ix = heatMap.length - 1;
				if (ix < 0) ix = 0;
				Color3f c = heatMap[ix];
				if (ix < 5) {
					// small distances keep the original colour, or grey without one
					if (origColors != null) {
						c.x = origColors[i * 3];
						c.y = origColors[i * 3 + 1];
						c.z = origColors[i * 3 + 2];
					}
					else c = heatMap[0];
				}
				surfaceColors[i * 3] = c.x;
				surfaceColors[i * 3 + 1] = c.y;
				surfaceColors[i * 3 + 2] = c.z;
			}
			surfaceOverlay.setSurfaceColorsF(surfaceColors);
		}
		if (normals != null) {
			surfaceOverlay.setNormalsF(normals);
		}
		
		return surfaceOverlay;
		
	}

	// erode 1-valued area: zero the diagonal neighbours of every 0-valued voxel
	byte[][] erode(byte[][] image, int xs, int ys, int zs) {
		// Only the input is read and only the copy is written, so clearing cannot spread from
		// newly cleared voxels within one call. Voxels on the outer frame are never tested.
		byte[][] output = new byte[zs][];
		for (int z = 0; z < zs; z++) {
			output[z] = image[z].clone();
		}
		for (int z = 1; z < zs - 1; z++) {
			for (int y = 1; y < ys - 1; y++) {
				for (int x = 1; x < xs - 1; x++) {
					if (image[z][xs * y + x] == 0) {
						for (int k = -1; k <= 1; k+=2) {
							for (int j = -1; j <= 1; j+=2) {
								for (int i = -1; i <= 1; i+=2) {
									output[z + k][xs * (y + j) + x + i] = 0;
								}
							}
						}
					}
				}
			}
		}
		return output;
	}

	// dilate 1-valued area by size 1
	byte[][] dilate(byte[][] image, int xs, int ys, int zs) {
		// Only interior voxels equal to exactly 1 grow, into themselves and all 26 neighbours.
		// Reading the input while writing the copy limits growth to one voxel per call.
		byte[][] output = new byte[zs][];
		for (int z = 0; z < zs; z++) {
			output[z] = image[z].clone();
		}
		for (int z = 1; z < zs - 1; z++) {
			for (int y = 1; y < ys - 1; y++) {
				for (int x = 1; x < xs - 1; x++) {
					if (image[z][xs * y + x] == 1) {
						for (int k = -1; k <= 1; k++) {
							for (int j = -1; j <= 1; j++) {
								for (int i = -1; i <= 1; i++) {
									output[z + k][xs * (y + j) + x + i] = 1;
								}
							}
						}
					}
				}
			}
		}
		return output;
	}

	/**
	 * Keeps the body as values at or above the 600 surface level. Background below 600 that is
	 * reachable from the slice corner is flood-filled and then dilated by one voxel. Everything
	 * outside that mask is copied, with dark voxels raised to 1000, so enclosed cavities become
	 * solid. Two erosions then shrink the mask, and the rim they free gets its original values
	 * back; background stays zero.
	 */
	short[][] extractBody(short[][] image, int xs, int ys, int zs) {
		short threshold = 600;

		short[][] body = new short[zs][];
		byte[][] visited = new byte[zs][];
		for (int z = 0; z < zs; z++) {
			body[z] = new short[xs * ys];
			visited[z] = new byte[xs * ys];
		}

		// Flood fill the background below the threshold from the corner of each slice and mark it visited
		for (int z = 0; z < zs; z++) {
			// Parallel stacks hold the x and y of pending pixels. The fill is 8-connected and
			// stays within one slice.
			Stack<Integer> xStack = new Stack<>();
			Stack<Integer> yStack = new Stack<>();
			xStack.push(0);
			yStack.push(0);
			visited[0][0] = 1;
			while (!xStack.empty()) {
				int x = xStack.pop();
				int y = yStack.pop();
				// Test all adjacent points
				for (int j = -1; j <= 1; j++) {
					for (int i = -1; i <= 1; i++) {
						if (!(i == 0 && j == 0)) {
							// Find new point
							int x_n = x + i;
							int y_n = y + j;
							// Check that new point is inside of image
							if ((x_n >= 0) && (x_n < xs) && (y_n >= 0) && (y_n < ys)) {
								// Check that new point has not been visited and it is in threshold
								if ((visited[z][xs * y_n + x_n] == 0) && ((image[z][xs * y_n + x_n] < threshold))) {
									// Mark visited
									visited[z][xs * y_n + x_n] = 1;
									// Add to stack
									xStack.push(x_n);
									yStack.push(y_n);
								}
							}
						}
					}
				}
			}
		}
		
		// grow background to cut away lighter bone in jaw
		visited = dilate(visited, xs, ys, zs);
		
		// Copy voxels outside the visited area, raising values below 600 to 1000
		for (int z = 0; z < zs; z++) {
			for (int i = 0; i < xs * ys; i++) {
				if (visited[z][i] == 0) {
					short val = image[z][i];
					if (val < 600) {
						val = 1000;
					}
					body[z][i] = val;
				}
			}
		}
		
		// A body voxel that is still zero was never copied, because copied values are either at
		// least 600 or raised to 1000. This pass fills the voxels freed by the erosions with
		// unmodified image values.
		visited = erode(visited, xs, ys, zs);
		visited = erode(visited, xs, ys, zs);
		
		for (int z = 0; z < zs; z++) {
			for (int i = 0; i < xs * ys; i++) {
				if (body[z][i] == 0 && visited[z][i] == 0) {
					short val = image[z][i];
					body[z][i] = val;
				}
				
			}
		}
		return body;
	}

	/**
	 * Meshes the body at iso value 600, with a voxel size of twice the pixel size, then shifts all
	 * vertices by one pixel size, which is half a downsampled voxel. Returns null when no
	 * triangles are produced.
	 */
	private MarchingCubes generateBodyMesh(byte[] labels) {
		
		short[][] image = m_ImageController.getData();
		int xs = m_ImageController.getSizeX();
		int ys = m_ImageController.getSizeY();
		int zs = m_ImageController.getSizeZ();
		double pixelSize = m_ImageController.getPixelSizeMM();
		
		// downsample by 2 in each dimension
		short[][] temp = downsample(image, xs, ys, zs);
		short[][] body = extractBody(temp, xs / 2, ys / 2, zs / 2);
		MarchingCubes mc = new MarchingCubes(false, null);
		mc.GenerateSurface(body, (short) 600, xs / 2, ys / 2, zs / 2, 0, xs / 2, 0, ys / 2, 0, zs / 2, (float) pixelSize * 2.0f, (float) pixelSize * 2.0f, (float) pixelSize * 2.0f);
		
		Point3f[] vertices = mc.getVertices();
		// shift by half a downsampled voxel
		float offset = (float) (pixelSize * 1.0);
		for (int i = 0; i < vertices.length; i++) {
			vertices[i].add(new Point3f(offset, offset, offset));
		}
		
		Color color = new Color(153, 153, 153);
		if (mc.getIndices().length == 0) return null;

		return mc;
	}
	
	// Unit normal of the triangle a, b, c
	private Vector3f getNormal(float[] vertices, int a, int b, int c) {
		// The normal is the normalized cross product of AB and AC, so its direction follows the
		// index order. A degenerate triangle yields NaN components, which makes the caller's dot
		// test false.
		Vector3f ab = new Vector3f();
		Vector3f ac = new Vector3f();
		a *= 3; b *= 3; c *= 3;
		ab.x = vertices[b + 0] - vertices[a + 0];
		ab.y = vertices[b + 1] - vertices[a + 1];
		ab.z = vertices[b + 2] - vertices[a + 2];
		ac.x = vertices[c + 0] - vertices[a + 0];
		ac.y = vertices[c + 1] - vertices[a + 1];
		ac.z = vertices[c + 2] - vertices[a + 2];
		Vector3f n = new Vector3f();
		n.cross(ab, ac);
		n.normalize();
		return n;
	}
	
	/**
	 * Sums the absolute differences from identity over all 16 entries; a sum below 1e-6 counts as
	 * identity.
	 */
	private boolean isIdentity(Matrix4d matrix) {
		Matrix4d identity = new Matrix4d();
		identity.setIdentity();
		identity.sub(matrix);
		double sum = 0;
		for (int j = 0; j < 4; j++) {
			for (int i = 0; i < 4; i++) {
				sum += Math.abs(identity.getElement(i, j));
			}
		}
		return sum < 1.0e-6;
	}
}
