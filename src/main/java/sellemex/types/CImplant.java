/*
 * Wraps one implant record together with its optional abutment, sleeve, grouped crown, attribute
 * list and typed transform matrices, and keeps these parts consistent with each other. An instance
 * is built in one of three ways: by copying catalogue fields from a library entry into a fresh
 * Implant, by deep-copying another wrapper, or by sharing another wrapper's parts. Status 3 marks
 * a part as deleted. Parts that already carry a database id or updated date are only flagged with
 * that status, while unsaved parts are dropped from memory at once. Dirty checks, clean resets and
 * id propagation all walk the same set of owned parts. Several type checks fall back to heuristics
 * when the stored implant type is 0.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import sellemex.tools.RxMeshTools;
import sellemex.typesg.Abutment;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;
import sellemex.typesg.RxMatrix4d;

public class CImplant  implements Serializable, ILockableModel {

	/**
	 * Attribute type codes, matched against ImplantAttrib.getAttribType() when searching
	 * m_ImplantAttribs.
	 */
	public static final int			AT_TYPE_ABUTMENT							=			1;
	public static final int			AT_STIF_OFFSET_XYZ							=			2;
	public static final int			AT_STIF_OFFSET_ROT_MATRIX					=			3;
	public static final int			AT_STIF_OFFSET_AUTO_XYZ						=			4;
	public static final int			AT_STIF_OFFSET_AUTO_ROT_XYZ					=			5;
	public static final int			AT_STIF_OFFSET_AUTO_ROT_CENTER_XYZ			=			6;
	public static final int			AT_TYPE_RENDERING_ORIENTATION				=			7;
	public static final int			AT_TYPE_CONVERTED							=			8;
	public static final int			AT_TYPE_GROUPED_CROWN						=			9;
	public static final int			AT_TYPE_LOCKED 								=		   11;

	public static final String		SURFACE_SCAN								=	"Surface scan";

	/**
	 * Implant type codes stored through setImplantType; a stored type of 0 means unset and sends
	 * isGenericCrown, isIOScan and isRealistic into their fallback rules.
	 */
	public static final int			TYPE_ONE_PIECE_REALISTIC					=			1;
	public static final int			TYPE_TWO_PIECE_REALISTIC					=			2;
	public static final int			TYPE_GENERIC_CROWN							=			3;
	public static final int			TYPE_IOSCAN									=			4;
	public static final int			TYPE_SEGMENTED_TOOTH						=			5;
	public static final int 		TYPE_FIXATION_PIN							=			6;
	public static final int			TYPE_SURGERY_SCREW							=			7;

	/**
	 * These are the only two values isAllowedDataPosition accepts.
	 */
	public static final int 		POSITION_UPPER								=			1;
	public static final int 		POSITION_LOWER								=			2;
	
	private Implant					m_Implant;
	private Abutment	 			m_Abutment;
	private CSleeve 				m_Sleeve;
	/**
	 * A second CImplant grouped with this one; setCrown and removeCrown set the grouped flag on
	 * both objects together.
	 */
	private CImplant				m_Crown;

	
	/**
	 * The export fields are filled through setExportCtrlPnts or their setters, and none of them is
	 * copied by the cloning constructor or checked by isDirty.
	 */
	private String 					m_ExportName;
	private Point3d					m_ExportUpperCtrl;
	private Point3d					m_ExportLowerCtrl;
	private double					m_ExportLength;
	private double					m_ExportDiam;
	private Point3f[]				m_ExportCoords;
	private LinkedList<ImplantAttrib>	m_ImplantAttribs;	
	private boolean					m_IsSurfaceScan = false;
	private boolean					m_IsGrouped = false;
	
	/**
	 * Initialised here and never reassigned, so the matrix loops below do not need a null check;
	 * setRxMatrices replaces the contents, not the list.
	 */
	private ArrayList<CRxMatrix4d>		m_RxMatrices = new ArrayList<CRxMatrix4d>();

	
	public CImplant(Implant impl) {
		m_Implant = impl;
		
	}
	
	
	/**
	 * Copies each catalogue field one by one. Visibility is forced to 2, and since isVisible
	 * treats only 1 as hidden, a new implant starts out visible.
	 */
	public CImplant(CImplantLib impl) {

		m_Implant = new Implant();
		m_Implant.setModel(impl.getModel());
		m_Implant.setProductLine(impl.getProductLine());
		m_Implant.setManufacturer(impl.getManufacturer());
		m_Implant.setColor(impl.getColor().getRGB());
		m_Implant.setImplantLength(impl.getLength());
		m_Implant.setCollarLength(impl.getCollarLength());
		m_Implant.setOcclusalDiam(impl.getOcclusalDiameter());
		m_Implant.setApicalDiam(impl.getApicalDiameter());
		m_Implant.setDisplayDiam(impl.getDisplayDiameter());
		m_Implant.setImplantLibID(impl.getExternalId());
		m_Implant.setSourceFile(impl.getSourceFile());
		m_Implant.setTotalLength(impl.getTotalLength());
		m_Implant.setCatalogLength(impl.getCatalogLength());
		m_Implant.setIntraOssLength(impl.getIntraOsseousLength());
		m_Implant.setIntraOssDiam(impl.getIntraOsseousDiameter());
		m_Implant.setPivotHeight(impl.getPivotHeight());
		m_Implant.setExtensionAngle(impl.getExtensionAngle());
		m_Implant.setPlatformDiam(impl.getPlatformDiameter());
		m_Implant.setCatalogDiam(impl.getCatalogDiameter());
		m_Implant.setImplantType(impl.getImplantType());
		// 2 = visible
		m_Implant.setVisibility(2);
		m_Implant.setDrillTipLength(impl.getDrillTipLength());
	}
	
	/**
	 * With clone true, the implant, abutment, sleeve and each attribute are copied, and the
	 * attribute list is always non-null even if the source had none. With clone false, the same
	 * objects are shared, so a change made through either wrapper shows in both. In neither branch
	 * are the crown, the matrices, the export data or the grouped flag carried over.
	 */
	public CImplant(CImplant impl, boolean clone) {
		
		if (clone) {
			
			if(impl.getImplant() != null) { 
				m_Implant = new Implant(impl.getImplant());
			} 
			
			if (impl.getAbutment() != null) {
				m_Abutment =  new Abutment(impl.getAbutment()); 
			}
			
			if (impl.getSleeve() != null) {
				m_Sleeve = new CSleeve(impl.getSleeve());
			}
			m_ImplantAttribs = new LinkedList<ImplantAttrib>();
			LinkedList<ImplantAttrib> existingAttribs = impl.getImplantAttribs();
			if (existingAttribs != null) {
				for (ImplantAttrib implAtrt : existingAttribs) {
					m_ImplantAttribs.add(new ImplantAttrib(implAtrt));
				}
			}

		} else { 
			m_Implant = impl.getImplant();
			m_Abutment = impl.getAbutment();
			m_Sleeve = impl.getSleeve();
			m_ImplantAttribs = impl.getImplantAttribs();
		}
	}


	public void setType(int type){
		m_Implant.setImplantType(type);
	}

	
	/**
	 * Discards the current wrappers and wraps each incoming matrix in a new CRxMatrix4d.
	 */
	public void setRxMatrices(LinkedList<RxMatrix4d> matrices) {
		m_RxMatrices.clear();
		for (RxMatrix4d mat : matrices) {
			m_RxMatrices.add(new CRxMatrix4d(mat));
		}
	}

	
	public ArrayList<CRxMatrix4d>	getCRxMatrices(){
		return m_RxMatrices;
	}

	/**
	 * Returns null rather than an empty list when there are no matrices; otherwise it returns a
	 * new list of the wrapped RxMatrix4d objects.
	 */
	public LinkedList<RxMatrix4d>	getRxMatrices() {
		if (m_RxMatrices != null && m_RxMatrices.isEmpty() != true) {
			LinkedList<RxMatrix4d> matrices = new LinkedList<RxMatrix4d>();
			
			for (CRxMatrix4d m : m_RxMatrices) {
				matrices.add(m.getRxMatrix());
			}
			return matrices;
		} else return null;
	}

	
	public Implant	getImplant() {
		return m_Implant;
	}
	
	public int getImplantId() {
		return m_Implant.getImplantID();
	}
	
	/**
	 * Writes the same id into the implant, every non-null attribute, every matrix and the sleeve,
	 * so that all of them refer to this implant; the abutment is not touched.
	 */
	public void setId(int id) {
		m_Implant.setImplantID(id);
		
		if (m_ImplantAttribs != null) {
			for (ImplantAttrib attr : m_ImplantAttribs) {
				if (attr == null) continue;
				attr.setImplantID(id);
			}
		}
		
		if (m_RxMatrices != null) {
			for (CRxMatrix4d m : m_RxMatrices) {
				m.setImplantId(id);
			}
		}
		
		if (this.m_Sleeve != null) {
			m_Sleeve.setImplantID(id);
		}
		
	}
	
	
	public void setAbutment(Abutment abutment) {
		m_Abutment = abutment;
	}

	public Abutment getAbutment() {
		return m_Abutment;
	}
	
	public void setSleeve(CSleeve sleeve) {
		m_Sleeve = sleeve;
	}

	public CSleeve getSleeve() {
		return m_Sleeve;
	}

	/**
	 * A sleeve with an updated date is flagged with status 3, which makes hasSleeve return false;
	 * an unsaved sleeve is simply dropped.
	 */
	public void deleteSleeve() {
		if (!sleeveStoredToDB()) {
			m_Sleeve = null;
		} else {
			// 3 = deleted
			m_Sleeve.setStatus(3);
		}
	}

	
	public void setCrown(CImplant crown) {	
		m_Crown = crown;
		if (m_Crown != null) { 
			m_Crown.setGrouped(true);
			m_IsGrouped = true;
		}
	}
	
	/**
	 * Clears the grouped flag on both objects and handles the grouped-crown attribute: one with a
	 * database id is flagged with status 3, and one with id 0 is removed from the list. m_Crown
	 * ends up null even when no crown was set.
	 */
	public void removeCrown() {
		if (m_Crown != null) { 
			m_Crown.setGrouped(false);
			m_IsGrouped = false;
			
			ImplantAttrib ia = getImplantAttrib(CImplant.AT_TYPE_GROUPED_CROWN);
			if (ia != null) {
				if (ia.getAttribID() != 0) {
					ia.setStatus(3);
				} else {
					m_ImplantAttribs.remove(ia);
				}
			}
		}
		m_Crown = null;
	}
	
	public CImplant getCrown() {	
		return m_Crown;
	}
	
	
	public void setGrouped(boolean grouped) {
		m_IsGrouped = grouped;
	}
	
	public boolean isGrouped(){
		return m_IsGrouped;
	}

	public void setImplantAttribs(LinkedList<ImplantAttrib> implantAttribs) {
		m_ImplantAttribs = implantAttribs;
	}
	
	public LinkedList<ImplantAttrib> getImplantAttribs() {
		return m_ImplantAttribs;
	}
	
	public String getStringAttrib(int attribType) {
		ImplantAttrib attrib = this.getImplantAttrib(attribType);
		String s = null;
		if (attrib != null) {
			s = attrib.getStringValue();
		}
		return s;
	}
	
	/**
	 * Returns the first non-null attribute of the given type; any later duplicates of that type
	 * are never reached.
	 */
	public ImplantAttrib  getImplantAttrib(int type) {
		
		if (m_ImplantAttribs == null) return null;
		
		for (ImplantAttrib attr : m_ImplantAttribs ) {
			if (attr == null) continue;
			if (type == attr.getAttribType()) {
				return attr;
			}
		}
		return null;
	}

	/**
	 * Merges by type. If an attribute of that type exists, its int, string and double values are
	 * overwritten and its id and status are kept, so the passed object is not added. When the list
	 * is null, the new list already holds attrib, so the loop matches attrib against itself and it
	 * is not appended a second time.
	 */
	public void setImplantAttrib(ImplantAttrib attrib) {
		if (attrib == null) return;
		
		final int type = attrib.getAttribType();
		
		if (m_ImplantAttribs == null) {
			m_ImplantAttribs = new LinkedList<ImplantAttrib>();
			m_ImplantAttribs.add(attrib);
		}
		
		boolean found = false;
		for (ImplantAttrib a : m_ImplantAttribs) {
			if (type == a.getAttribType()) {
				a.setIntValue(attrib.getIntValue());
				a.setStringValue(attrib.getStringValue());
				a.setDoubleValue(attrib.getDoubleValue());
				found = true;
				break;
			}
		}
		if (!found) m_ImplantAttribs.add(attrib);
	}

	public void removeImplantAttrib(ImplantAttrib a) {
		m_ImplantAttribs.remove(a);
	}
	
	/**
	 * Returns at the first dirty part found; the local flag is never set, so reaching the end
	 * always means clean.
	 */
	public boolean isDirty() {
		
		boolean isDirty = false;
		
		if (m_Implant != null && m_Implant.isDirty()) {
			return true;
		}
		if (m_Abutment != null && m_Abutment.isDirty()) {
			return true;
		}
		if (m_Sleeve != null && m_Sleeve.isDirty()) {
			return true;
		} 
		if (m_ImplantAttribs != null) {
			for (ImplantAttrib attr : m_ImplantAttribs) {
				if (attr.isDirty()) {
					return true;
				}
			}
		}
		if (m_RxMatrices != null) {
			for (CRxMatrix4d mat : m_RxMatrices) {
				if (mat.isDirty()) {
					return true;
				}
			}
		}
		
		return isDirty;
	}
	
	/**
	 * Matrices are cleaned through their wrapped RxMatrix4d.
	 */
	public void setClean() {
		
		if (m_Implant != null) {
			m_Implant.setClean();
		}
		if (m_Abutment != null) {
			m_Abutment.setClean();
		}
		if (m_Sleeve != null) {
			m_Sleeve.setClean();
		} 
		if (m_ImplantAttribs != null) {
			for (ImplantAttrib attr : m_ImplantAttribs) {
				attr.setClean();
			}
		}
		if (m_RxMatrices != null) {
			for (CRxMatrix4d mat : m_RxMatrices) {
				mat.getRxMatrix().setClean();
			}
		}
	}
	
	/**
	 * Status 3 is the deleted marker used throughout this class.
	 */
	public boolean isDeleted() {
		return m_Implant.getStatus() == 3;
	}
	
	public boolean hasAbutment() {
		if (m_Abutment != null && m_Abutment.getStatus() != 3) {
			return true;
		} 
		return false;
	}
	
	
	public boolean hasSleeve() {
		if (m_Sleeve != null && m_Sleeve.getStatus() != 3) {
			return true;
		}
		return false;
	}
	
	public boolean hasCrown() {
		return (this.m_Crown != null);
	}
	
	
	/**
	 * With type 0, the library id decides: for example, 350 gives true, while 299 or 400 give
	 * false.
	 */
	public boolean isGenericCrown() {
		
		int type = m_Implant.getImplantType();
		
		if (type == 0) {
			// type not set: library ids 300..399 are generic crowns
			int externalId = m_Implant.getImplantLibID();
			if (externalId > 299 && externalId < 400) {
				return true;
			} else {
				return false;
			}
		} else if (type == CImplant.TYPE_GENERIC_CROWN) {
			return true;
		}
		return false;
	}
	
	/**
	 * With type 0, the implant counts as a scan if it has a rotation-offset attribute. Failing
	 * that, it counts as a scan only if the model equals SURFACE_SCAN, a source file is set and
	 * the product line is null; a product line of "X" therefore gives false.
	 */
	public boolean isIOScan() {
		final int type = m_Implant.getImplantType();
		if (type == 0) {
			final ImplantAttrib attrib = this.getImplantAttrib(CImplant.AT_STIF_OFFSET_ROT_MATRIX);
			
			if (attrib == null) {
				String model = m_Implant.getModel();
				String source = m_Implant.getSourceFile();
				String prodLn = m_Implant.getProductLine();
				if (model == null ||  source == null || prodLn != null || !model.equals(CImplant.SURFACE_SCAN)) {
					return false;
				}
			}
			return true;
		} else if (type == CImplant.TYPE_IOSCAN) {
			return true;
		}
		return false;
	}
	
	public boolean isSurgeryScrew() {
		final int type = m_Implant.getImplantType();
		if (type == CImplant.TYPE_SURGERY_SCREW) {
			return true;
		}
		return false;
	}
	
	public boolean isFixationPin() {
		final int type = m_Implant.getImplantType();
		if (type == CImplant.TYPE_FIXATION_PIN) {
			return true;
		}
		return false;
	}
	
	public boolean isSegmentedTooth() {
		final int type = m_Implant.getImplantType();
		if (type == CImplant.TYPE_SEGMENTED_TOOTH) {
			return true;
		}
		return false;
	}
	
	/**
	 * With type 0, anything that is not a generic crown and names a manufacturer counts as
	 * realistic.
	 */
	public boolean isRealistic() {
		final int type = m_Implant.getImplantType();
		
		if (type == 0) {
			
			if (!this.isGenericCrown() && m_Implant.getManufacturer() != null) {
				return true;
			}
			
		} else if (type == CImplant.TYPE_ONE_PIECE_REALISTIC || type == CImplant.TYPE_TWO_PIECE_REALISTIC) {
			return true;
		}
		
		return false;
	}
	
	public boolean isConverted() {
		if (m_ImplantAttribs != null) {
			for (ImplantAttrib attr : m_ImplantAttribs) {
				if (attr.getAttribType() == CImplant.AT_TYPE_CONVERTED) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Stores the given id as the int value; an existing converted attribute is updated in place by
	 * setImplantAttrib instead of being duplicated.
	 */
	public void setConverted(int idOfConverted) {
		ImplantAttrib attr = new ImplantAttrib();
		attr.setAttribType(CImplant.AT_TYPE_CONVERTED);
		attr.setIntValue(idOfConverted);
		setImplantAttrib(attr);
	}

	
	/**
	 * Flags the implant and each attribute with status 3 and removes the abutment through
	 * deleteAbutment; the sleeve and matrices keep their status.
	 */
	public void delete() {
		
		m_Implant.setStatus(3);
		this.deleteAbutment();
		if (m_ImplantAttribs != null) {
			for (ImplantAttrib attr : m_ImplantAttribs) {
				attr.setStatus(3);
			}
		}
	}

	/**
	 * An abutment with updated date 0 is dropped, otherwise it is flagged. Its attribute goes the
	 * same way: with attribute id 0 it is removed, otherwise it gets status 3.
	 */
	public void deleteAbutment() {
		
		if (m_Abutment != null) {
			if (this.m_Abutment.getUpdatedDate() == 0) {
				m_Abutment = null;
			} else {
				m_Abutment.setStatus(3);
			}
			if (m_ImplantAttribs != null) {
				ImplantAttrib abutAttr = getImplantAttrib(CImplant.AT_TYPE_ABUTMENT);
				if (abutAttr != null) {
					if (abutAttr.getAttribID() == 0) {
						// not used in DB -> delete from list as well
						m_ImplantAttribs.remove(abutAttr);
						
					} else {
						abutAttr.setStatus(3);
					}
				}
			}
		}
	}

	
	/**
	 * Requires both a nonzero id and a nonzero updated date; sleeveStoredToDB below checks only
	 * the date.
	 */
	public boolean isStoredToDB() {
		return (m_Implant.getImplantID() !=0 ) && (m_Implant.getUpdatedDate() != 0);
	}
	
	public boolean abutmentStoredToDB() {
		if (m_Abutment != null) {
			return (this.m_Abutment.getAbutmentID() != 0 ) && (this.m_Abutment.getUpdatedDate() != 0);
		} else return false;
	}
	
	public boolean sleeveStoredToDB() {
		if (m_Sleeve != null) {
			return m_Sleeve.getUpdatedDate() != 0;
		} else return false;
	}


	/**
	 * Bounds are read as xmin, xmax, ymin, ymax, zmin, zmax. Both points sit on the box's centre
	 * axis, with the lower point at zmax and the upper point at zmin. Only the diameter and length
	 * are scaled by pixelSize. Example: bounds {0,10,0,6,2,22} with pixelSize 0.1 give the centre
	 * (5,3), diameter max(10,6)*0.1=1.0 and length 20*0.1=2.0.
	 */
	public void setExportCtrlPnts(float[] bounds, double pixelSize) {
		
		double sizeX = bounds[1] - bounds[0];
		double sizeY = bounds[3] - bounds[2];
		double sizeZ = bounds[5] - bounds[4];
		
		m_ExportLowerCtrl = new Point3d(0.5 * sizeX + bounds[0], 0.5 * sizeY + bounds[2], bounds[5]);
		m_ExportUpperCtrl = new Point3d(0.5 * sizeX + bounds[0], 0.5 * sizeY + bounds[2], bounds[4]);
		m_ExportDiam = Math.max(sizeX, sizeY) * pixelSize;
		m_ExportLength = sizeZ * pixelSize;

	}

	
	/**
	 * Diameter and length are not recomputed from these points.
	 */
	public void setExportCtrlPnts(Point3d upper, Point3d lower) {
		m_ExportUpperCtrl = upper;
		m_ExportLowerCtrl = lower;
	}
	
	public Point3d getExportUpperCtrl() {
		return m_ExportUpperCtrl;
	}

	public Point3d getExportLowerCtrl() {
		return m_ExportLowerCtrl;
	}
	
	public void setExportLength(double length) {
		m_ExportLength = length;
	}
	
	public double getExportLength() {
		return m_ExportLength;

	}
	
	public void setExportDiam(double diam) {
		m_ExportDiam = diam;
	}
	
	public double getExportDiam() {
		return m_ExportDiam;
	}

	public Point3f[] getExportCoords() {
		return m_ExportCoords;
	}

	public void setExportCoords(Point3f[] coords) {
		this.m_ExportCoords = coords;
	}


	public int getImplantType() {
		return m_Implant.getImplantType();
	}


	public double getCatalogDiameter() {
		return m_Implant.getCatalogDiam();
	}
	
	public double getCatalogLength() {
		return m_Implant.getCatalogLength();
	}
	
	public double getIntraOsseousLength() {
		return m_Implant.getIntraOssLength();
	}
	
	public boolean isVisible() {
		// 1 = hidden
		return m_Implant.getVisibility() != 1; 
	}
	
	/**
	 * Maps true to 2 and false to 1, the codes that isVisible reads.
	 */
	public void setVisible(boolean b) {
		this.m_Implant.setVisibility(b ? 2 : 1);
	}

	/**
	 * The lock state lives in an AT_TYPE_LOCKED attribute whose int value 1 means locked; the
	 * first such attribute decides, and having none means unlocked.
	 */
	@Override
	public boolean isLocked() {
		if (m_ImplantAttribs == null) {
			return false;
		}
		for (ImplantAttrib ia : m_ImplantAttribs) {
			if (ia.getAttribType() == CImplant.AT_TYPE_LOCKED) {
				return ia.getIntValue() == 1;
			}
		}
		return false;
	}


	/**
	 * Reuses the existing lock attribute or creates a new one. setImplantAttrib then either copies
	 * the value onto that same object or appends the new one, creating the list if needed.
	 */
	@Override
	public void setLocked(boolean b) {
		ImplantAttrib iaToUse = null;
		if (m_ImplantAttribs != null) {
			for (ImplantAttrib ia : m_ImplantAttribs) {
				if (ia.getAttribType() == CImplant.AT_TYPE_LOCKED) {
					iaToUse = ia;
					break;
				}
			}
		}
		if (iaToUse == null) {
			iaToUse = new ImplantAttrib();
			iaToUse.setAttribType(CImplant.AT_TYPE_LOCKED);
		}
		int value = b ? 1 : 0;
		iaToUse.setIntValue(value);
		setImplantAttrib(iaToUse);
	}


	/**
	 * Any position above 0 counts as set, although setDataPosition only ever stores 1 or 2.
	 */
	public boolean dataPositionSet() {
		return (this.m_Implant.getDataPosition() > 0);
	}
	
	
	/**
	 * Values other than POSITION_UPPER and POSITION_LOWER are ignored without error.
	 */
	public void setDataPosition(int pos) {
		if (isAllowedDataPosition(pos)) {
			m_Implant.setDataPosition(pos);
		}
	}
	
	public static boolean isAllowedDataPosition(int pos) {
			
		if ( (pos != CImplant.POSITION_LOWER) && (pos != CImplant.POSITION_UPPER)) {
			return false;
		}
		return true;
	}


	/**
	 * An identity matrix means no transform. An existing entry of this type is deleted and no new
	 * entry is created. Only the first entry of a type is considered, and a matrix equal to the
	 * stored one is left untouched.
	 */
	public void setMatrix(Matrix4d matrix, int type) {
		
		boolean isIdentityMatrix = RxMeshTools.isIdentityMatrix(matrix);
		boolean found = false; 
		for (CRxMatrix4d mat : m_RxMatrices) {
			if (mat.isType(type)) {
				found = true;
				if (isIdentityMatrix) {
					mat.delete();
				} else if (!mat.getMatrix().equals(matrix)) {
					mat.setMatrix(matrix);
				}
				break;
			} 
		}
		if (!found && !isIdentityMatrix) {
			CRxMatrix4d cmat = new CRxMatrix4d(matrix, type);
			m_RxMatrices.add(cmat);
		}
	}


	/**
	 * Returns null when no entry of this type exists.
	 */
	public Matrix4d getMatrix(int type) {
		
		for (CRxMatrix4d mat : m_RxMatrices) {
			if (mat.isType(type)) {
				return mat.getMatrix();
			}
		}
		return null;
	}

	
	public RxMatrix4d getRxMatrix(int type) {
		for (CRxMatrix4d mat : m_RxMatrices) {
			if (mat.isType(type)) {
				return mat.getRxMatrix();
			}
		}
		return null;
	}
	
	public String toStringShort() {
		Implant imp = this.getImplant();
		// Platform diameter is formatted with %s, while the other sizes use two decimals.
		String s1 = String.format("CImplant ID: %d, LibId: %d, Man: %s, Model:%s, Name: %s, CatalogDiam: %.2f,  CatalogLen:%.2f, DisplayDiamMM: %.2f, ApicalDiamMM: %.2f, PlatformDiam:%s, TotalLength: %.2f ",
				this.getImplantId(), imp.getImplantLibID(), imp.getManufacturer(), imp.getModel(), imp.getName(), this.getCatalogDiameter(), this.getCatalogLength(), imp.getDisplayDiam(), imp.getApicalDiam(), imp.getPlatformDiam(), imp.getTotalLength());
		return s1;
	}
	
	public double getDrillTipLength() {
		return m_Implant.getDrillTipLength();
	}
}
