package torrotor.module;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.util.HashMap;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.implant.Implant2D;
import torrotor.implant.ImplantModel;
import torrotor.implant.OverlayModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.SplineModel;
import torrotor.res.ResImg3D;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.ProModelOrderForm;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.types.CImage;
import sellemex.types.RawImage;

public class Img3DModule extends RxPanel implements IRxImagingModule, 
											IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle {

	public IRxApplication m_App;
	private File m_ImportFolder;
	public ImageController m_ImageController;
	protected CrossCubeOrientation[] m_ExplorerOrientations;
	protected CubeOrientation[] m_PanoramicOrientations;
	ActionController m_ActionController;

	public void burnOverlayModels(CImage cimg, int nbits, boolean with_overlays, 
							boolean burn_teeth, boolean original_version, 
							int downsize, boolean original_size) {
		try {
			// Voxel values above max are reserved as overlay ids, so clamping only runs when
			// 12-bit output or burned overlays are requested.
			if (nbits == 12 || with_overlays || burn_teeth) {
				RawImage ri = cimg.getRawImage();
				short[][] ds = null;
				// When original_size is set, the array returned by getData16 is clamped and burned
				// in place rather than a fresh array.
				if (original_size) {
					ds = ri.getData16();
				}
				else {
					ds = new short[ri.getNumFrames()][ri.getWidth()*ri.getHeight()];
				}
				RawImage risig = new RawImage(ri.getWidth(), ri.getHeight(), ri.getNumFrames(), ds, null);
				short[][] ds_orig = ri.getData16();
				
				// Each nerve, implant and surface model lowers max by one. For example, 12-bit
				// with 2 nerves and 3 implants gives max 4090, and ids start at 4091.
				int max = 32767;
				if (nbits == 12) {
					max = 4095;
				}
				CubeOrientation orientation = null;
				// original_version uses a reset orientation, the "E" UI copies the explorer Z
				// orientation, and any other UI uses the panoramic one.
				if (original_version) {
					orientation = m_ImageController.getNewCubeOrientation(0, false);
					orientation.resetView(true);
				}
				else if (getCurrentUI().getUIKey().equals("E")) {
					orientation = m_ImageController.getNewCubeOrientation(0, false);
					orientation.resetView(true);
					CubeOrientation.Orientation or = m_ExplorerOrientations[0].getOrientation(CubeOrientation.DIR_Z);
					orientation.setOrientation(or.m_BaseX, or.m_BaseY, or.m_BaseZ, or.getCenter(), true);
				}
				else {
					orientation = m_PanoramicOrientations[0];
				}
				
				HashMap<Integer, SplineModel> curve_models = m_ImageController.getNerves();
				if (with_overlays && curve_models != null && !curve_models.isEmpty()) {
					max -= curve_models.size();
				}
				HashMap<Integer, ImplantModel> implant_models = m_ImageController.getImplants();
				if (with_overlays && implant_models != null && !implant_models.isEmpty()) {
					max -= implant_models.size();
				}
				HashMap<Integer, SurfaceOverlayModel> surface_models = m_ImageController.getSurfaceOverlays();
				if (burn_teeth && surface_models != null && !surface_models.isEmpty()) {
					max -= surface_models.size();
				}
				
				// Clamping runs over all frames before any id is written, so no image voxel can
				// collide with an overlay id.
				for (int i = 0; i < ds.length; i++) {
					for (int j = 0; j < ds[i].length; j++) {
		    			int v = ds_orig[i][j];
		    			if (v > max)
		    				v = max;
		    			ds[i][j] = (short)v;
			    	}
				}
				if (nbits == 12) {
					risig.setMaxValue(4095);
				}
				else {
					risig.setMaxValue(32767);
				}
				// The image now holds risig, so the overlays below are burned into ds, which backs
				// the new raw image.
				cimg.setRawImage(risig);
				
				double factord = downsize;
				if (with_overlays || burn_teeth) {
					int cval = max+1;	// next id to be burned
					int xOrig = ri.getWidth();
					int yOrig = ri.getHeight();
					int zOrig = ri.getNumFrames();

					if (curve_models != null && with_overlays) {
						for (int key : curve_models.keySet()) {
							SplineModel spl = curve_models.get(key);
							// burn to each z the points
							
							double hdiam = (spl.getDiameter_mm()/2.0 / cimg.getPixelSize_mm());
							int ir = (int)(hdiam + 0.5);
							// Burn for each curve id its own color
							Point3d[] coords = spl.getSplineAsPoints((original_version ? null : orientation));
							for (Point3d p : coords) {
								// Spline points are divided by the downsize factor and rounded.
								// For example, x 101 at factor 2 gives 51.
								int x = (int)((p.x/factord)+0.5);
								int y = (int)((p.y/factord)+0.5);
								int z = (int)((p.z/factord)+0.5);
								// Points outside the volume are skipped rather than clamped to the
								// border.
								if (x < 0 || x >= xOrig || y < 0 || y >= yOrig || z < 0 || z >= zOrig)
									continue;
								ds[z][y*xOrig+x] = (short)cval;
								// With a radius of one pixel or less, only the centre voxel is
								// written.
								if (ir > 1) {
									for (int nz = z-ir; nz < z+ir; nz++) {
										for (int ny = y-ir; ny < y+ir; ny++) {
											for (int nx = x-ir; nx < x+ir; nx++) {
												double d = Math.sqrt(
														  (nz-z)*(nz-z)
														+ (ny-y)*(ny-y)
														+ (nx-x)*(nx-x));
												if (d <= hdiam) {
													if (nx < 0 || nx >= xOrig || ny < 0 || ny >= yOrig || nz < 0 || nz >= zOrig)
														continue;
													ds[nz][ny*xOrig+nx] = (short)cval;
												}
											}
										}
									}
								}
							}
							// Each curve gets its own id, whether or not any of its points fell
							// inside the volume.
							cval++;
						}
					}
					BufferedImage implant_draw = new BufferedImage(xOrig, yOrig, BufferedImage.TYPE_INT_ARGB);
					if (implant_models != null && with_overlays) {
						for (int key : implant_models.keySet()) {
							ImplantModel im = implant_models.get(key);
							// burn to each z the points
							burnOverlayModel(im, orientation, xOrig, yOrig, zOrig, downsize, cval, ds, implant_draw);
							cval++;
							if (im.hasAbutment()) {
								OverlayModel am = im.getAbutmentModel();
								burnOverlayModel(am, orientation, xOrig, yOrig, zOrig, downsize, cval, ds, implant_draw);
								cval++;
							}
						}
					}
					if (surface_models != null && burn_teeth) {
						for (int key : surface_models.keySet()) {
							SurfaceOverlayModel sm = surface_models.get(key);
							if (sm.isSegmentedTooth()) {
								burnOverlayModel(sm, orientation, xOrig, yOrig, zOrig, downsize, 8, ds, implant_draw);
								cval++;
							}
						}
					}
				}
			}
			else
				cimg.getRawImage().setMaxValue(32767);
		}
		catch(Throwable ex) {
			String msg = ResImg3D.MSG_EXPORT_FAILED_TO_PREPROCESS;
			RxLogWriter.LOG.error(msg, ex);
			msg += "\n";
			msg += ex;
			JOptionPane.showMessageDialog(this, msg, ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);
		}
	}
	
	private void burnOverlayModel(OverlayModel m, CubeOrientation orient, int xOrig, int yOrig, int zOrig, int factor, int cval, short[][] ds, BufferedImage implant_draw) {
		m.setImplantPlanModel(m_ActionController.getImplantPlanModel());
		m.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ());
		Graphics2D g2 = null;
		// 15: segmented tooth, filled; 1: other overlays, outline only
		int type = (m.isSegmentedTooth() ? 15 : 1);
		// A downsized slice z is projected at full-resolution slice z*factor.
		for (int z = 0; z < zOrig; z++) {
			Implant2D imp2 = null;
			if (m.isRealistic()) {
				imp2 = m.get2DPlaneRealisticProjection(orient, "CA", (z*factor), null, type);
				// A realistic model with no realistic shape falls back to the cylinder projection.
				if (!imp2.hasRealisticShape())
					imp2 = m.get2DPlaneCylinderProjection("CA", orient, (z*factor), type);
			}
			else {
				imp2 = m.get2DPlaneCylinderProjection("CA", orient, (z*factor), type);
			}
			if (imp2 != null) {
				// The shared buffer is cleared to opaque black for each slice, so only this
				// slice's drawing differs from black.
				g2 = implant_draw.createGraphics();
				g2.setColor(Color.BLACK);
				g2.fillRect(0, 0, xOrig, yOrig);
				g2.dispose();
				
				// Draw implant
				imp2.drawOnImage(implant_draw, true, false, 1/(double)factor, 0, 0, false);
				int[] datab = ((DataBufferInt)implant_draw.getRaster().getDataBuffer()).getData();

				// burn it to the data
				int black = Color.BLACK.getRGB();
				for (int by = 0; by < yOrig; by++) {
					for (int bx = 0; bx < xOrig; bx++) {
						if (datab[by*xOrig+bx] != black) {
							if (type == 15)
								ds[z][by*xOrig+bx] = (short)cval;
							else {
								// For outlines, only drawn pixels with at least one black 3x3
								// neighbour are burned. Neighbours outside the image do not count.
								int count = 0;
								for (int bby = by-1; bby <= by+1; bby++) {
									for (int bbx = bx-1; bbx <= bx+1; bbx++) {
										if (bby >= 0 && bby < yOrig && bbx >= 0 && bbx < xOrig) {
											if (datab[bby*xOrig+bbx] == black)
												count++;
										}
									}
								}
								if (count >= 1)
									ds[z][by*xOrig+bx] = (short)cval;
							}
						}
					}
				}
			}
		}
	}

	private void deleteExportTempFiles() {
		try {
			// The jre folder is deleted separately after the viewer folder. Failures are only
			// logged.
			String viewerFolder = System.getProperty("java.io.tmpdir") + "viewer" + File.separator;
			File fViewerFolder = new File(viewerFolder);
			if (fViewerFolder.exists())
				FileTools.deleteAllFiles(fViewerFolder);
			File fJre = new File(viewerFolder + "jre/");
			if (fJre.exists())
				FileTools.deleteAllFiles(fJre);
		}
		catch(Exception ex) {
			RxLogWriter.LOG.error("Img3DModule: deleteExportTempFiles: ", ex);
		}
	}
	
	private File[] chooseDicomFiles(boolean multiSelectionEnabled) {
		
		Frame parentFrame = m_App.getMainFrame();
		// The chooser uses the system look and feel, and the Romexis one is restored once the
		// dialog closes.
		UITools.setSystemLookAndFeel();
		JFileChooser chooser = null;
		if (m_ImportFolder != null) {
			chooser = new JFileChooser(m_ImportFolder);
		}
		else {
			chooser = new JFileChooser();
		}
		chooser.setMultiSelectionEnabled(multiSelectionEnabled);
		
		boolean isDicom = true;
		
		int returnVal = chooser.showOpenDialog(parentFrame);
		UITools.setRomexisLookAndFeel();
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// The directory is remembered as the starting folder for the next chooser.
			m_ImportFolder = chooser.getCurrentDirectory();
			if (multiSelectionEnabled)
				return chooser.getSelectedFiles();
			else {
				File file = chooser.getSelectedFile();
				return new File[] {file};
			}
		}
		// Null means the dialog was cancelled or closed.
		return null;
	}

	public void onCreateProModelOrder(CImage parentCimage) {
		ProModelOrderForm pm = new ProModelOrderForm(this, m_ImageController, parentCimage);
		pm.setVisible(true);
	}

}
