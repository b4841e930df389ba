package torrotor.ui;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;
import javax.media.j3d.Geometry;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.imodule.IRxApplication;
import belsatec.implant.ModelChangeListener;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import torrotor.implant.ImplantModel;
import torrotor.implant.SectionUI;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.module.ImageController;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.RendererPanelRT;
import torrotor.renderer.SleeveHolder;
import torrotor.res.ResImg3D;

import cyrerex.RomexisLookAndFeel;
import ralradex.tools.Printer3DSettings;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;
import sellemex.types.CSleeve;
import sellemex.types.CSurfaceOverlay;

public class GuideCreation implements IDrawListener, ModelChangeListener {
	IRxApplication m_App;

	RendererPanelRT m_RendererPanel;
	AbstractUI m_UI;

	ImageController m_ImageController;
	Vector3d m_InsertionDirection;

	float guide_thickness = 2.0f;
	float guide_gap = 0.13f;
	float guide_sleeve_gap = 0.07f;
	float strut_diameter = 2.0f;
	
	float holder_wall_thickness = 2.0f;
	float [] collar_diam_inner = new float[32];
	float [] collar_diam_outer = new float[32];
	float [] collar_wall_thickness = new float[32];
	float [] flange_height = new float[32];
	float [] flange_diam = new float[32];
	float [] collar_height = new float[32];
	float [] collar_height_extra = new float[32];
	float [] collar_offset = new float[32];
	HashMap<Integer, Double> last_known_offsets = new HashMap<Integer, Double>();
	HashMap<Integer, Integer> index_to_key = new HashMap<Integer, Integer>();
	float [] collar_offset_extra = new float[32];
	Integer [] collar_implant_key = new Integer[32];
	LinkedList<String> implant_list = new LinkedList<String>();
	
	RxTextField diam_inner;
	RxTextField wall_thickness;
	RxTextField height;
	RxTextField offset;
	RxTextField gap;
	RxTextField sleeve_gap;
	RxTextField thickness;
	RxTextField strut_diam;
	
	JComboBox printer_selection;
	JComboBox implant_selection;
	
	Printer3DSettings.Printer3D [] m_printers = null;
	
	boolean [] m_isInvertCandidate = null;
	boolean [] m_triangleVisible = null;
	
	boolean m_origSaved = false;
	boolean m_modelStatsCalculated = false;
	float m_numberOfTrianglesToErode = 0.0f;
	
	Point3f [] m_origVertices = null;
	int [] m_origIndices = null;
	
	Point3f [] m_invertVertices = null;
	int [] m_invertIndices = null;
	
	ControlledOverlay3D m_invertOverlay = null;
	SurfaceOverlayModel m_invertSurfaceModel = null;
	CSurfaceOverlay m_invertCSurfaceOverlay = null;
	
	/**
	 * Saves the first visible dental model's mesh and its surface overlay once, then rebuilds the
	 * visibility state from that saved copy on every call. Returns false when every triangle faces
	 * along the insertion direction.
	 */
	private boolean initInvert() {
		if (!m_origSaved) {
			Vector<ControlledOverlay3D> cs = m_RendererPanel.getCubeRenderer().getControlledShapes();
			for (ControlledOverlay3D c: cs) {
						
				if ((c instanceof ControlledOverlay3D) && c.isDentalModel() && c.isVisible()) {
					
					Shape3D shape = c.getShape();
					Geometry geom = shape.getGeometry();
					if (geom instanceof IndexedTriangleArray) {
						IndexedTriangleArray ita = (IndexedTriangleArray)geom;
						m_origVertices = getCoordinates(ita);
						m_origIndices = new int[ita.getIndexCount()];
						ita.getCoordinateIndices(0, m_origIndices);
						
						if (!m_modelStatsCalculated) {
							// Now we can determine average triangle size
							m_modelStatsCalculated = true;
							double total = 0.0;
							double count = 0.0;
							// Each triangle adds its three edges, so an edge shared by two
							// triangles is counted twice; the result is a mean edge length, not a
							// mean triangle size.
							for (int tri=0; tri<m_origIndices.length/3; ++tri) {
								Vector3f v = new Vector3f(m_origVertices[m_origIndices[tri*3+1]]);
								v.sub(m_origVertices[m_origIndices[tri*3+0]]);
								total += v.length();
								
								v = new Vector3f(m_origVertices[m_origIndices[tri*3+2]]);
								v.sub(m_origVertices[m_origIndices[tri*3+1]]);
								total += v.length();
								
								v = new Vector3f(m_origVertices[m_origIndices[tri*3+0]]);
								v.sub(m_origVertices[m_origIndices[tri*3+2]]);
								total += v.length();
								
								count += 3.0;
							}
							total /= count;
							RxLogWriter.LOG.debug("DEBUG: Average triangle span = " + total + "mm");
							// The erosion pass count scales with mesh density: a 0.5 mm average
							// span gives about 51.7 passes.
							m_numberOfTrianglesToErode = (float)(total*103.41645766876576);
							RxLogWriter.LOG.debug("DEBUG: number of triangles to erode = " + m_numberOfTrianglesToErode);
						}
						
						
						m_origSaved = true;
						m_invertOverlay = c;
						int sid = c.getOverlayID();
							// This requires m_UI to be a SectionUI. If no matching surface model
							// is found, the overlay fields stay null and invertModel only logs an
							// error.
							if (((SectionUI)m_UI).m_Controller.getImplantPlanModel()!=null) {
								
								HashMap<Integer, SurfaceOverlayModel> models = 
									((SectionUI)m_UI).m_Controller.getImplantPlanModel().getSurfaceOverlayModels();
								
								if (models != null) {
									SurfaceOverlayModel som = models.get(sid);
									if (som != null) {
										m_invertCSurfaceOverlay = som.getSurfaceOverlay();
										m_invertSurfaceModel = som;
									}
								}
							}
						
						break;
					}
				}
			}
		}
		
		
		// Swapping the second and third index of each triangle reverses its winding, so the cross
		// product below points opposite to the stored mesh normal. The reversed copy is used only
		// for the visibility test; the surface keeps the original winding.
		int [] newIndices = new int[m_origIndices.length];
		for (int i=0; i<newIndices.length; i+=3) {
			int jem = m_origIndices[i+2];
			newIndices[i] = m_origIndices[i];
			newIndices[i+2] = m_origIndices[i+1];
			newIndices[i+1] = jem;
		}
		
		
		
		m_isInvertCandidate = new boolean[m_origVertices.length];
		Arrays.fill(m_isInvertCandidate, false);
		m_triangleVisible = new boolean[m_origIndices.length/3];
		Arrays.fill(m_triangleVisible, true);
		
		boolean ret = invertHideBackfacingTriangles(m_origVertices, newIndices, null, m_invertOverlay);
		if (ret) {
			m_invertVertices = m_origVertices;
			m_invertIndices = newIndices;
		}
		
		return ret;
		
	}
	
	
	/**
	 * Hides the triangles of a surface mesh that face along the insertion direction.
	 * Returns whether any triangle stays visible.
	 */
	private boolean invertHideBackfacingTriangles(Point3f [] vertices, int [] indices, Vector3f [] normals, ControlledOverlay3D overlay){
				
		// Visibility is reset first, so each call depends only on the current insertion direction.
		Arrays.fill(m_triangleVisible, true);
		
		// The mesh vertices are in the overlay's local frame, so the insertion direction is moved
		// into that frame with the inverse transform. Transforming a vector ignores the
		// translation part.
		Vector3f direction = new Vector3f(m_InsertionDirection);
		Transform3D xform = new Transform3D();
		overlay.getTransform(xform);
		xform.invert();
		xform.transform(direction);
		
		boolean allHidden = true;
		for (int i=0; i<indices.length/3; ++i) {
			Point3f v1, v2, v3;
			v1 = vertices[indices[i*3]]; 
			v2 = vertices[indices[i*3+1]];
			v3 = vertices[indices[i*3+2]];
			Vector3f to2 = new Vector3f(v2);
			to2.sub(v1);
			Vector3f to3 = new Vector3f(v3);
			to3.sub(v1);
			Vector3f n = new Vector3f();
			n.cross(to2, to3);
			// A degenerate triangle has a zero normal and stays visible. Only a strictly positive
			// dot product hides a triangle.
			if (direction.dot(n) > 0.0) {
				m_triangleVisible[i] = false;
			} else {
				allHidden = false;
			}
		}
		return !allHidden;
	}
	
	
	/**
	 * similar to <code>invertHideBackfacingTriangles</code>, but hides each visible triangle
	 * that shares a vertex with a hidden one.
	 * @return whether any triangle is still visible
	 */
	private boolean invertErode() {
		// Marking all vertices first and hiding triangles in a second loop limits each call to one
		// ring of triangles. Hiding while scanning would let the ring spread further within the
		// same pass.
		Arrays.fill(m_isInvertCandidate, false);
		for (int i=0; i<m_triangleVisible.length; ++i) {
			if (m_triangleVisible[i] == false) {
				m_isInvertCandidate[m_invertIndices[i*3+0]] = true;
				m_isInvertCandidate[m_invertIndices[i*3+1]] = true;
				m_isInvertCandidate[m_invertIndices[i*3+2]] = true;
			}
		}
		
		for (int i=0; i<m_triangleVisible.length; ++i) {
			if (m_triangleVisible[i]) {
				if (m_isInvertCandidate[m_invertIndices[i*3+0]] ||
					m_isInvertCandidate[m_invertIndices[i*3+1]] ||
					m_isInvertCandidate[m_invertIndices[i*3+2]]) {
					m_triangleVisible[i] = false;
				}
			}
		}
		for (int i=0; i<m_triangleVisible.length; ++i) {
			if (m_triangleVisible[i]) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * This is the reverse operation of <code>invertErode</code>: shows each hidden triangle
	 * that shares a vertex with a visible one.
	 */
	private void invertExpand() {
		// This uses the same two-loop pattern as the erode step, so each call grows the visible
		// region by exactly one ring.
		Arrays.fill(m_isInvertCandidate, false);
		for (int i=0; i<m_triangleVisible.length; ++i) {
			if (m_triangleVisible[i] == true) {
				m_isInvertCandidate[m_invertIndices[i*3+0]] = true;
				m_isInvertCandidate[m_invertIndices[i*3+1]] = true;
				m_isInvertCandidate[m_invertIndices[i*3+2]] = true;
			}
		}
		
		for (int i=0; i<m_triangleVisible.length; ++i) {
			if (m_triangleVisible[i] == false) {
				if (m_isInvertCandidate[m_invertIndices[i*3+0]] ||
					m_isInvertCandidate[m_invertIndices[i*3+1]] ||
					m_isInvertCandidate[m_invertIndices[i*3+2]]) {
					m_triangleVisible[i] = true;
				}
			}
		}
		
	}
	
	private void invertModel() {
		boolean doInvert = initInvert();
		if (!doInvert) {
			JOptionPane.showMessageDialog(m_App.getMainFrame(), 
					ResImg3D.MSG_NON_DENTURE_MODEL, 
					ResImg3D.TITLE_NON_DENTURE_MODEL, JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// The loop bounds are floats, so each count rounds up. With N = 51.7 this runs 52 erode
		// passes, then 156 expand passes (155.1), then 109 erode passes (108.57). Any erode that
		// leaves nothing visible aborts with the non-denture message and leaves the surface
		// untouched.
		for (int i=0; i<m_numberOfTrianglesToErode; ++i) {
			doInvert = invertErode();
			if (!doInvert) {
				JOptionPane.showMessageDialog(m_App.getMainFrame(), 
						ResImg3D.MSG_NON_DENTURE_MODEL, 
						ResImg3D.TITLE_NON_DENTURE_MODEL, JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		for (int i=0; i<m_numberOfTrianglesToErode*3; ++i) {
			invertExpand();
		}
		for (int i=0; i<m_numberOfTrianglesToErode*2.1f; ++i) {
			doInvert = invertErode();
			if (!doInvert) {
				JOptionPane.showMessageDialog(m_App.getMainFrame(), 
						ResImg3D.MSG_NON_DENTURE_MODEL, 
						ResImg3D.TITLE_NON_DENTURE_MODEL, JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		if (m_invertCSurfaceOverlay != null) {
			
			int vis = 0;
			for (int i=0; i<m_triangleVisible.length; ++i) {
				if (m_triangleVisible[i]) ++vis;
			}
			// The indices are copied from the original winding, not the reversed copy. Triangle i
			// in m_triangleVisible still matches triangle i here because both arrays keep the same
			// triangle order.
			int [] indices = new int[vis*3];
			int j = 0;
			for (int i=0; i < m_origIndices.length/3; ++i) {
				if (m_triangleVisible[i]) {
					indices[j*3+0] = m_origIndices[i*3+0];
					indices[j*3+1] = m_origIndices[i*3+1];
					indices[j*3+2] = m_origIndices[i*3+2];
					++j;
				}
			}
			
			m_invertCSurfaceOverlay.setAllIndices(indices);
			invertUpdate3DModel();
			
		} else {
			RxLogWriter.LOG.debug("ERROR: Surface model does not exist!");
		}
		
	}
	
	
	/**
	 * Valid only after initInvert has found a surface overlay; it puts back the untouched original
	 * indices.
	 */
	private void invertRestoreOriginal() {
		m_invertCSurfaceOverlay.setAllIndices(m_origIndices);
		invertUpdate3DModel();
	}
	
	private void invertUpdate3DModel() {
		m_invertSurfaceModel.refreshShape3D();
		((SectionUI)m_UI).m_Controller.getImplantPlanModel().fireModelChanges();
	}
	
	private void addCustomPrinterWithCurrentParameters() {
		
		Printer3DSettings.Printer3D printer = new Printer3DSettings.Printer3D();
		printer.name = "Custom parameters";
		printer.thickness = thickness.getDoubleValue();
		printer.gapToTeeth = gap.getDoubleValue();
		printer.gapToSleeve = sleeve_gap.getDoubleValue();
		printer.isFactory = false;
		
		Printer3DSettings.addNewUserdefPrinter(printer, m_ImageController.getBaseProxy());
		
	}
	
	private void selectPrinter(String printerName) {
		if (printerName != null) {
			for (Printer3DSettings.Printer3D pri: m_printers) {
				// The printer name is matched case-insensitively and the first match wins. When
				// nothing matches, the fields keep their current text.
				if (pri.name.equalsIgnoreCase(printerName)) {
					thickness.setText(Double.toString(pri.thickness));
					gap.setText(Double.toString(pri.gapToTeeth));
					sleeve_gap.setText(Double.toString(pri.gapToSleeve));
					return;
				}
			}
		}
	}
	
	private void populate3DPrinterCombo() {
		Printer3DSettings.Printer3D [] printers = Printer3DSettings.get3DPrinters(m_ImageController.getBaseProxy());
		if (printers != null && printers.length > 0) {
			
			m_printers = printers;
			// The previous choice is kept only if a printer with exactly that name still exists;
			// otherwise the first entry is selected. A null or empty printer list leaves both the
			// combo and m_printers as they were.
			String old = (String) printer_selection.getSelectedItem();
			String oldValidated = null;
			printer_selection.removeAllItems();
			int i=0;
			for (Printer3DSettings.Printer3D p: printers) {
				printer_selection.insertItemAt(p.name, i);
				if (p.name.equals(old)) {
					oldValidated = old;
				}
				++i;
			}
			if (oldValidated != null && oldValidated.length() > 0) {
				printer_selection.setSelectedItem(oldValidated);
			} else if (printer_selection.getItemCount() > 0) {
				printer_selection.setSelectedIndex(0);
			}
		}
	}

	float m_XOB = 0.0f;
	float m_YOB = 0.0f;
	float m_ZOB = 0.0f;
	
	private void updateSleeves() {
			
		HashMap<Integer, ImplantModel> implants = getVisibleImplants(true);
		
		if (implants == null || implants.isEmpty()) {
			return;
		}
		int imp = 0;
		// imp counts only non-crown implants, so slot n of the collar arrays belongs to the n-th
		// non-crown implant in map iteration order.
		for (int key : implants.keySet()) {
			ImplantModel overlay = implants.get(key);
			if (overlay.isGenericCrown()) {
				// crowns get no sleeve
				continue;
			}
			
			CSleeve sleevi = null;
			if (sleeveExistsForImplantModel(overlay)) {
				sleevi = overlay.getSleeveModel().getSleeve();
			}
			SleeveHolder sleeve = new SleeveHolder();
			sleeve.collar_diam_inner = collar_diam_inner[imp];
			sleeve.collar_diam_outer = collar_diam_outer[imp];
			sleeve.collar_height = collar_height[imp];
			sleeve.collar_offset = collar_offset[imp];
			sleeve.collar_wall_thickness = collar_wall_thickness[imp];
			sleeve.flange_height = flange_height[imp];
			sleeve.flange_diam = flange_diam[imp];
			
			if (sleevi != null) {
				RxLogWriter.LOG.debug("GuideCreation:updateSleeves:got sleeve info from implant:"+
						(float)((double)(sleevi.getRotation()/(Math.PI/180))));
				sleeve.cut_width = sleevi.getCutWidth();
				sleeve.cut_angle = sleevi.getRotation();
			}
			
			
			
			m_RendererPanel.getCubeRenderer().addSleeve(overlay, sleeve);
				
			++imp;
		}
	}

	/**
	 * A negative sl takes the combo selection. An sl of 0 rewrites all 32 slots, and sl > 0
	 * rewrites only slot sl-1. If a field fails to parse, the exception is logged, slots written
	 * before the failure keep their new values, and the guide-wide values below keep their old
	 * ones.
	 */
	private void parseTextFields(int sl, boolean updateLastKnownValue) {
		if (sl<0) {
			sl = implant_selection.getSelectedIndex();
		}
		try {
			int minind = 0;
			int maxind = 32;
			
			if (sl>0) {
				minind = sl-1;
				maxind = sl;
			}
			RxLogWriter.LOG.debug("GuideCreation:parseTextFields:sl:"+sl+":min:"+minind+":max:"+maxind);
			float newWallThickness = 0.0f;
			HashMap<Integer, ImplantModel> implants = getVisibleImplants(true);
			for (int i=minind; i<maxind; ++i) {
				
				collar_height[i] = Float.parseFloat(height.getText())  + collar_height_extra[i];
				collar_offset[i] = Float.parseFloat(offset.getText())  + collar_offset_extra[i];
				if(updateLastKnownValue && implants != null && !implants.isEmpty() && 
						index_to_key.get(i) != null) {
					int key = (index_to_key.get(i)).intValue();
					ImplantModel implantModel = implants.get(key);
					if(implantModel != null && sleeveExistsForImplantModel(implantModel)) {
						CSleeve sleevi = implantModel.getSleeveModel().getSleeve();
						if (sleevi != null) {
							last_known_offsets.put(key, sleevi.getImplantOffset());
						}
					}
				}
				collar_diam_inner[i] = Float.parseFloat(diam_inner.getText());
				float wall = Float.parseFloat(wall_thickness.getText());
				// The holder wall takes the largest wall among the rewritten slots. It is left
				// unchanged when no positive wall was parsed.
				if (wall > newWallThickness) {
					newWallThickness = wall;
				}
				// The wall is added on both sides: an inner diameter of 5.0 with a 1.0 wall gives
				// an outer diameter of 7.0.
				collar_diam_outer[i] = collar_diam_inner[i] + wall*2;
				// Per-implant parameters are stored only when more than one implant is listed.
				if (implant_list.size() > 1) {
					storeSleeveParams(collar_implant_key[i],i);
				}
			}
			if (newWallThickness > 0.0001f) {
				holder_wall_thickness = newWallThickness;
			}
			guide_gap = Float.parseFloat(gap.getText());
			guide_sleeve_gap = Float.parseFloat(sleeve_gap.getText());
			guide_thickness = Float.parseFloat(thickness.getText());		
			strut_diameter = Float.parseFloat(strut_diam.getText());
		} catch (Exception ex) {
			RxLogWriter.LOG.error(ex);
		}
	}
	
	
	static int pidUsage = RxSettings.getGN(52, 0);

	boolean agree = false;
	IndexedTriangleArray m_TriangleArray;
	Transform3D m_Transform;

	private boolean showDisclaimer() {

		// agree is reset so that Cancel, OK or any other close returns false. The result is read
		// after setVisible, so it relies on that call returning only once the dialog has closed.
		agree = false;

		JTextArea text = new JTextArea();

		final RxDialog text_dialog = new RxDialog(
				m_UI.getMainFrame(), ResImg3D.L_GUIDE_DISCLAIMER + " ", true, false,
				true) {
			@Override
			public void onOK() {
				dispose();
			}

			@Override
			public int getHelpCode() {
				return -1;
			}
		};

		Dimension td = new Dimension(500,250);
		text.setMinimumSize(td);
		text.setPreferredSize(td);
		text.setSize(td);
		text.setOpaque(false);
		text.setMargin(new java.awt.Insets(10, 10, 10, 10));

		text_dialog.setSize(420, 360);
		text_dialog.setResizable(true);

		
		

		JButton cancel = new JButton(ResImg3D.L_CANCEL);
		cancel.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ae) {
				text_dialog.dispose();
			}

		});

		JButton create = new JButton(ResImg3D.L_GUIDE_DISCLAIMER_AGREE);
		text_dialog.setBackground(Color.BLACK);
		create.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ae) {
				text_dialog.dispose();
				GuideCreation.this.agree = true;
			}

		});

		UsageTrackingTools.register(create, "ResImg3D.L_GUIDE_DISCLAIMER_AGREE", "GuideCreation");
		
		
		PanelFactory.createRoundShadedBorder(cancel, false);
		PanelFactory.createRoundShadedBorder(create, false);
		
		JPanel base = PanelFactory.createEmptyPanel(1);
		JPanel cancelCreate = PanelFactory.createEmptyPanel(0);
		
		cancelCreate.setOpaque(false);
		cancelCreate.add(Box.createHorizontalGlue());
		cancelCreate.add(cancel);
		cancelCreate.add(Box.createHorizontalStrut(8));
		cancelCreate.add(create);
		

		text.setForeground(Color.WHITE);
		text.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 12f));
		text.setText(ResImg3D.MSG_GUIDE_DISCLAIMER);
		text.setCaretColor(Color.WHITE);
		

		
		
		text.setAlignmentX(Component.LEFT_ALIGNMENT);
		text.setAlignmentY(Component.TOP_ALIGNMENT);
		

		text.setWrapStyleWord(true);
		text.setLineWrap(true);
		text.setEditable(false);

		

		base.add(text);
		base.add(Box.createVerticalStrut(8));
		base.add(cancelCreate);

		
		
		base.setOpaque(false);
		
		text_dialog.m_OutermostPanel.add(base);
		// Swing rejects setUndecorated on a displayable window, so this must run before
		// setVisible.
		text_dialog.setUndecorated(true);
		text_dialog.setLocationRelativeTo(m_UI);
		text_dialog.setVisible(true);
		
		
		return agree;
	}

	

}
