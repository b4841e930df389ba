package torrotor.ui;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.ItemListener;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import javax.media.j3d.Transform3D;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import belsatec.imodule.IRxApplication;
import belsatec.implant.ModelChangeListener;
import belsatec.ui.IncrementPanel;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.Printer3DSettings;
import ralradex.tools.RxLogWriter;
import sellemex.math.RxVector3;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.RawImage;

import solmetra.types.CUser;
import java.awt.event.ItemEvent;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import belsatec.implant.ModelChangeEvent;
import belsatec.res.img.ResImg;
import torrotor.implant.ImplantModel;
import ralradex.types.RxSettings;
import sellemex.types.CSleeve;
import sellemex.types.ToothMask;
import sellemex.typesg.SleeveAttr;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import javax.media.j3d.Geometry;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import belsatec.res.ResBase;
import belsatec.res.ui.ResUI;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.QuickColorChooser;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.IRxTextFieldListener;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;
import torrotor.implant.SectionUI;
import torrotor.renderer.RendOptions;
import torrotor.renderer.RendPreset;
import ralradex.tools.FileTools;
import java.awt.Font;
import java.awt.Insets;
import java.util.Arrays;
import javax.swing.JTextArea;
import torrotor.renderer.SleeveHolder;
import cyrerex.RomexisLookAndFeel;
import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.DataBufferByte;
import java.lang.reflect.Method;
import java.util.concurrent.Future;
import sellemex.math.RxMathUtils;
import sellemex.math.Shape3DCalculationCache;
import java.util.concurrent.Executors;
import java.io.BufferedWriter;
import java.io.FileWriter;
import torrotor.renderer.MarchingCubes;
import java.util.Stack;
import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.typesg.SurfaceOverlay;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import javax.vecmath.Point2i;
import torrotor.implant.SleeveModel;
import java.util.Iterator;
import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;
import torrotor.renderer.OverlayShape3D;
import torrotor.renderer.RxBranchGroup;
import sellemex.types.CSleeveLib;
import java.awt.image.DataBufferInt;
import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.vecmath.Color3f;
import sellemex.tools.RxMeshTools;

public class GuideCreation implements IDrawListener, ModelChangeListener {

	float m_XOB=0;
	float m_YOB=0;
	float m_ZOB=0;
	IRxApplication m_App;
	RendererPanelRT  m_RendererPanel;
	AbstractUI m_UI;
	ImageController m_ImageController;
	private ActionController m_ActionController;
	OptionsDialog m_OptionsDialog;
	Vector3d m_InsertionDirection;
	/**
	 * Voxel size of the guide and splint volume in mm; all guide voxel coordinates assume 0.2 mm.
	 */
	final float GUIDE_AND_SPLINT_VOXEL_RESOLUTION=0.2f;

	float guide_thickness=2.0f;
	float guide_gap=0.13f;
	float guide_sleeve_gap=0.07f;
	float strut_diameter=2.0f;
	float full_width=16;
	float gap_width=2;
	float holder_wall_thickness=2;
	/**
	 * Upper bound for the per-implant arrays below; valid indices are 0..31.
	 */
	final int max_implants=32;

	float collar_diam_inner[]=new float[max_implants];
	float collar_diam_outer[]=new float[max_implants];
	float collar_wall_thickness[]=new float[max_implants];
	float flange_height[]=new float[max_implants];
	float flange_diam[]=new float[max_implants];
	float collar_height[]=new float[max_implants];
	float collar_height_extra[]=new float[max_implants];
	float collar_offset[]=new float[max_implants];

	HashMap<Integer,Double> last_known_offsets=new HashMap<Integer,Double>();
	HashMap<Integer,Integer> index_to_key=new HashMap<Integer,Integer>();

	float collar_offset_extra[]=new float[max_implants];
	float collar_angle[]=new float[max_implants];
	float collar_width[]=new float[max_implants];
	Integer collar_implant_key[]=new Integer[max_implants];

	short [][]m_VoxelBuf; // temporary or permanent splint modeling voxel buffer

	short [][]m_VoxelBufF; // float (clamped) permanent splint modeling voxel buffer

	int [][]m_VoxelBufI; // integer permanent splint modeling voxel buffer

	int [][]m_VoxelBufC; // integer permanent splint modeling voxel buffer (connected component table)

	short [][]m_DataBackup; // backup of CBCT data if it would be needed to restored

	LinkedList<String> implant_list=new LinkedList<String>();

	class SleeveParams { // class for old sleeve parameters (for modifying implant size)
		public float collar_diam_inner;
		public float collar_diam_outer;
		public float collar_height;
		public float collar_height_extra;
		public float collar_offset;
		public float collar_offset_extra;
	};
	/**
	 * Keeps earlier sleeve values so a change of implant size can be compared with them.
	 */
	HashMap<Integer,SleeveParams> stored_sleeve_params=new HashMap<Integer,SleeveParams>();

	IncrementPanel diameterIncPanel;
	IncrementPanel heightIncPanel;
	IncrementPanel offsetIncPanel;
	JToggleButton lockValues;
	ArrayList<Vector3f> m_BackupRemoveRays;
	ArrayList<Float> m_BackupRemoveScales;
	ArrayList<Vector3f> m_BackupRemoveHits;
	ArrayList<RayTracingPanel.UndoPoint> m_BackupUndoPoints;
	ArrayList<RayTracingPanel.TextUndoPoint> m_BackupTextUndoPoints;
	int m_BackupCurrentUndoPoint;
	short[][] m_BackupCleanData;
	boolean m_BackupHadCleanData;
	boolean m_centricWasOn=false;
	int m_preSelectedImplantId=0;
	JProgressBar m_Progress;
	ProgressMonitor m_ProgressMonitor;

	JRadioButton maxilla;
	JRadioButton mandible;
	JRadioButton normal_quality;
	JRadioButton high_quality;
	JCheckBox removeThin;
	JCheckBox autoTrim;
	JCheckBox exportModel;
	JCheckBox generateReport;
	JCheckBox exportTo3DPrint;
	JCheckBox keepMax;
	JCheckBox removeArea;
	JCheckBox toothExtraction;
	JCheckBox m_useInnerSurface;

	JToggleButton showButton;
	JToggleButton hideButton;

	JToggleButton m_SetMaterialMode;
	JToggleButton m_SetStrutMode;

	JButton m_UndoGuide;
	JButton m_RedoGuide;
	JButton m_ResetGuide;
	JButton m_EditText;
	RxDialog text_dialog;

	JButton previewButton;
	JButton createButton;

	BufferedImage xz_slice,yz_slice,xy_slice;
	GeneralPath []xz_paths;
	GeneralPath []yz_paths;
	GeneralPath []xy_paths;

	BufferedImage xz_slice_extraction,yz_slice_extraction,xy_slice_extraction;
	GeneralPath []xz_paths_extraction;
	GeneralPath []yz_paths_extraction;
	GeneralPath []xy_paths_extraction;
	boolean m_ExtractionInUse=false;
	float pixelsize;
	float m_origPixelsize=1;

	int xsize,ysize,zsize;
	double gen_scale=1.0;
	/**
	 * The -1 starting values cannot match a real scale, radius or size, so the first comparison
	 * always sees a change.
	 */
	double prev_gen_scale=-1.0;
	int prev_rad=-1,prev_grad=-1;
	int prev_xsize=-1,prev_ysize=-1,prev_zsize=-1;

	ExecutorService m_ThreadPool;

	double pstep;
	/**
	 * Volatile so progress written by one thread is visible to a thread reading it.
	 */
	volatile double prog;


	Point3f []transformed_coords;

	float []m_ColorBackup=null;
	byte []m_SelectedTriangles=null;
	boolean m_FillMode;
	boolean m_FinalFlag=false;
	File m_OutputFile=null;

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

	Printer3DSettings.Printer3D []m_printers=null;
	ItemListener implant_selection_listener=null;
	boolean implant_selection_just_created=true;

	Color old_rend_color;


	boolean index_selection=false;
	boolean printer_index_selection=false;

	boolean allow_controlling_restore_value=true;

	/**
	 * These start as an inverted range (min above max) and are rewritten in host voxels, then
	 * guide voxels, during init.
	 */
	float minx=1.0E9f,maxx=-1.0E9f;
	float miny=1.0E9f,maxy=-1.0E9f;
	float minz=1.0E9f,maxz=-1.0E9f;

	static final int REND_THRES=1010;

	boolean []m_isInvertCandidate=null;
	boolean []m_triangleVisible=null;
	boolean m_origSaved=false;
	boolean m_modelStatsCalculated=false;
	float m_numberOfTrianglesToErode=0;
	Point3f []m_origVertices=null;
	int []m_origIndices=null;
	float []m_origNormals=null;
	Point3f []m_invertVertices=null;
	int []m_invertIndices=null;
	ControlledOverlay3D m_invertOverlay=null;
	SurfaceOverlayModel m_invertSurfaceModel=null;
	CSurfaceOverlay m_invertCSurfaceOverlay=null;


	class GuideVoxelCube { // Class for guide design voxel cube
		short[][] m_data=null;
		int m_Xs=100,m_Ys=100,m_Zs=100;
		float m_pixelSizeMM=0.25f;

		public void initVoxelBufferForModels(ControlledOverlay3D m1, ControlledOverlay3D m2, float margin) {

			// The cube is built only once; later calls keep the existing buffer. pixelsize is
			// still reset on every call.
			if (m_data==null) {
				initFromHostData(m1,m2,margin,true);
			}
			pixelsize=m_pixelSizeMM; // PIXEL SIZE OF OUR GUIDE (VOLUME)
		}

		private void initFromHostData(ControlledOverlay3D first, ControlledOverlay3D second, float margin, boolean splint) {
			// Sizes and pixel size are read from the host cube before anything is rescaled.
			// m_origPixelsize keeps the host value for later conversions.
			int xs=m_ImageController.getVoxelCube(0).getSizeX();
			int ys=m_ImageController.getVoxelCube(0).getSizeY();
			int zs=m_ImageController.getVoxelCube(0).getSizeZ();
			short data[][]=m_ImageController.getVoxelCube(0).getData();
			m_pixelSizeMM=(float) m_ImageController.getVoxelCube(0).getPixelSizeMM();
			m_origPixelsize=m_pixelSizeMM;
			// Offset between the host voxel size and the guide grid, in guide voxels. A 0.4 mm
			// host voxel gives 0.4/0.2-1 = 1.0; a host voxel of 0.2 mm gives 0.
			guideParams.zShift=m_origPixelsize/GUIDE_AND_SPLINT_VOXEL_RESOLUTION-1;
			// Only the guide path backs up the CBCT data. The splint path never replaces the host
			// image, so it has nothing to restore.
			if (!splint) backupCBCTData(); // backup of images data (so that the original is known (mainly for the edge detection))

			setMinAndMaxBasedOnModels(first,second,m_pixelSizeMM,zs);

			float marginInMM=5; // 5mm margin around the bounding box
			if (!splint) {
				// We make guide volume a bit bigger, if the implants are sticking out
				Point3f pMin=new Point3f(minx,miny,minz);
				Point3f pMax=new Point3f(maxx,maxy,maxz);
				extendBoundaryWithImplants(pMin,pMax); // modifies pMin and pMax by taking into account the queued implants, if there are any
				minx=pMin.x;
				miny=pMin.y;
				minz=pMin.z;
				maxx=pMax.x;
				maxy=pMax.y;
				maxz=pMax.z;
			}

			float newPixelSizeMM=GUIDE_AND_SPLINT_VOXEL_RESOLUTION; // 200 micrometer

			// This must run before min/max are rescaled below, because it uses the host voxel
			// bounds and the host slice count zs. Example: zs=400, minz=100, maxz=250, host 0.4 mm
			// gives (100-(401-250))*2 = -102 guide voxels.
			guideParams.dataZoffset=(minz-(zs+1-maxz))*m_pixelSizeMM/newPixelSizeMM;

			// CONVERT TO NORMALIZED COORDINATES (PIXELS)
			minx=minx*m_pixelSizeMM/newPixelSizeMM;
			miny=miny*m_pixelSizeMM/newPixelSizeMM;
			minz=minz*m_pixelSizeMM/newPixelSizeMM;
			maxx=maxx*m_pixelSizeMM/newPixelSizeMM;
			maxy=maxy*m_pixelSizeMM/newPixelSizeMM;
			maxz=maxz*m_pixelSizeMM/newPixelSizeMM;
			// ADD A BIT ROOM AROUND IMPLANT, ETC.
			float dataMinX=minx-marginInMM/newPixelSizeMM;
			float dataMinY=miny-marginInMM/newPixelSizeMM;
			float dataMinZ=minz-marginInMM/newPixelSizeMM;
			float dataMaxX=maxx+marginInMM/newPixelSizeMM;
			float dataMaxY=maxy+marginInMM/newPixelSizeMM;
			float dataMaxZ=maxz+marginInMM/newPixelSizeMM;
			// The OB offsets are the negated volume start, so guide voxel (0,0,0) sits at dataMin.
			m_XOB=-(dataMinX);
			m_YOB=-(dataMinY);
			m_ZOB=-(dataMinZ);

			guideParams.dataMinX=dataMinX;
			guideParams.dataMinY=dataMinY;
			guideParams.dataMinZ=dataMinZ;
			// Dimensions are truncated, not rounded. Example: minx 200 and maxx 600 with a
			// 25-voxel margin span 175..625, giving dataXs=450.
			guideParams.dataXs=(int)(dataMaxX-dataMinX);
			guideParams.dataYs=(int)(dataMaxY-dataMinY);
			guideParams.dataZs=(int)(dataMaxZ-dataMinZ);
			RxLogWriter.LOG.debug("MINIMAL BOUNDING BOX:X:"+minx+"-"+maxx+" Y:"+miny+"-"+maxy+" Z:"+minz+"-"+maxz);
			// Whole-scan sizes are rescaled with rounding: 501 host voxels at 0.4 mm become 1002.
			// m_Xs/m_Ys/m_Zs hold these values, while m_data is laid out with
			// guideParams.dataXs/dataYs/dataZs.
			xs=(int)(xs*m_pixelSizeMM/newPixelSizeMM+0.5f);
			ys=(int)(ys*m_pixelSizeMM/newPixelSizeMM+0.5f);
			zs=(int)(zs*m_pixelSizeMM/newPixelSizeMM+0.5f);
			m_pixelSizeMM=newPixelSizeMM;
			pixelsize=m_pixelSizeMM;

			// New buffer, zero-filled, indexed [z][y*dataXs+x].
			short [][]newdata=new short[guideParams.dataZs][guideParams.dataYs*guideParams.dataXs];
			if (!splint) {
				RawImage temp=new RawImage(guideParams.dataXs,guideParams.dataYs,guideParams.dataZs,newdata,null);
				getVoxelCube().getCImage().setRawImage(temp);

				// next update renderers
				m_RendererPanel.m_RayTracingPanel.m_CleanData=null;
				m_RendererPanel.m_RayTracingPanel.m_HadCleanData=false;
				m_RendererPanel.m_RayTracingPanel.init(m_ImageController.getImageID(0),newdata,guideParams.dataXs,guideParams.dataYs,guideParams.dataZs,guideParams.dataXs*m_pixelSizeMM,guideParams.dataYs*m_pixelSizeMM,guideParams.dataZs*m_pixelSizeMM,m_RendererPanel.m_RayTracingPanel.m_CurrentPseudoPoints, m_RendererPanel.m_RayTracingPanel.m_CurrentPseudoColors, true, false);
				// The offset is passed in millimetres: voxel offsets times the 0.2 mm guide pixel
				// size.
				m_RendererPanel.getCubeRenderer().setGuideOffset(m_XOB*m_pixelSizeMM,m_YOB*m_pixelSizeMM,(m_ZOB+guideParams.dataZoffset)*m_pixelSizeMM); // sets the correct offset between the cube and 3d model(s) during design
			}
			data=newdata;
			// Once m_data is set, the getters no longer trigger init.
			m_data=data;
			m_Xs=xs;
			m_Ys=ys;
			m_Zs=zs;
		}

		private void initFromHostData() {
			initFromHostData(null, null,0,false);
		}

		public short[][] getData() {
			if (m_data==null) {
				// Every lazy getter runs the no-argument init on first use. That path has
				// splint=false, so it backs up the CBCT data, replaces the raw image and re-inits
				// the ray tracer. Only initVoxelBufferForModels takes the splint path.
				initFromHostData();
			}
			return m_data;
		}

		public float getPixelSizeMM() {
			if (m_data==null) {
				initFromHostData();
			}
			return m_pixelSizeMM;
		}
		public int getSizeX() {
			if (m_data==null) {
				initFromHostData();
			}
			return m_Xs;
		}
		public int getSizeY() {
			if (m_data==null) {
				initFromHostData();
			}
			return m_Ys;
		}
		public int getSizeZ() {
			if (m_data==null) {
				initFromHostData();
			}
			return m_Zs;
		}
		/**
		 * Unlike the other getters, this one never triggers init and always returns the host
		 * cube's image.
		 */
		public CImage getCImage() {
			return m_ImageController.getVoxelCube(0).getCImage();
		}
	}
	GuideVoxelCube m_guideVoxelCube=new GuideVoxelCube();
	IBaseProxy m_baseProxy;
	private CUser m_currentUser;

	class OptionsDialog extends RxDialog {
		public OptionsDialog(Window frameOwner, String title, boolean modal,
				boolean largetitle, boolean isBlack) {
			super(frameOwner, title, modal, largetitle, isBlack);
		}
		protected void onOK() {
			revert();
			m_UI.archMode(false, false);
			RxLogWriter.LOG.debug("OK:");
		}

		public void onCancel() {

			// If nothing was coloured or voxelized, cancel reverts without asking.
			if (m_ColorBackup==null && m_VoxelBuf==null) {
				revert();
				super.onCancel();
				m_UI.archMode(false, true);
				return;
			}
			// If we have colored something...
			int v=JOptionPane.showConfirmDialog(m_UI, ResImg3D.MSG_CANCEL_GUIDE_DESIGN , ResImg3D.L_CANCEL_GUIDE_DESIGN, JOptionPane.YES_NO_OPTION);
			// OK_OPTION has the same value as YES_OPTION. Only Yes reverts; No or closing the
			// prompt keeps the dialog open.
			if (v==JOptionPane.OK_OPTION) {
				revert();
				super.onCancel();
				m_UI.archMode(false, true);
			}
		}
		protected int getHelpCode() {
			return -1;
		}
		public void revert() {
			m_RendererPanel.getRayTracingPanel().setAllowControlling(allow_controlling_restore_value);

			// Revert possible non-cube data modifications first!
			// invertable, visibility modified model data
			if (m_origSaved) {
				invertRestoreOriginal(); // restores modified original vertices to haptic, overlay and invert renderer(s) and renders them again
				invertUpdate3DModel(); // updates invert renderer to match normal rendering...
			}


			// revert possible cube modifications second
			if (m_DataBackup!=null) {
				GuideVoxelCube cube=getVoxelCube();
				// The original raw image is committed and the ray tracer re-inited at host pixel
				// size before the voxel rows are overwritten.
				if (m_OldRaw!=null){
					cube.getCImage().setRawImage(m_OldRaw); // commit original
					m_RendererPanel.m_RayTracingPanel.init(m_ImageController.getImageID(0),m_OldRaw.getData16(),m_OldRaw.getWidth(),m_OldRaw.getHeight(),m_OldRaw.getNumFrames(),m_OldRaw.getWidth()*m_ImageController.getPixelSizeMM(),m_OldRaw.getHeight()*m_ImageController.getPixelSizeMM(),m_OldRaw.getNumFrames()*m_ImageController.getPixelSizeMM() ,m_RendererPanel.m_RayTracingPanel.m_CurrentPseudoPoints, m_RendererPanel.m_RayTracingPanel.m_CurrentPseudoColors, true, true);
				}
				short [][]data=m_ImageController.getVoxelCube(0).getData();
				// This copy is row by row over data's own lengths, so m_DataBackup must have at
				// least the same shape.
				for (int i=0;i<data.length;i++)
					System.arraycopy(m_DataBackup[i],0,data[i],0,data[i].length);
				m_RendererPanel.getCubeRenderer().setGuideOffset(0,0,0);
				// When clean data exists it overwrites the backup just copied, and the ray
				// tracer's removal and undo state is restored along with it.
				if (m_BackupCleanData!=null) {
					for (int i=0;i<data.length;i++) System.arraycopy(m_BackupCleanData[i],0,data[i],0,data[i].length);
					m_RendererPanel.m_RayTracingPanel.setCleanedData(m_BackupCleanData);
					m_RendererPanel.m_RayTracingPanel.m_RemoveRays=m_BackupRemoveRays;
					m_RendererPanel.m_RayTracingPanel.m_RemoveScales=m_BackupRemoveScales;
					m_RendererPanel.m_RayTracingPanel.m_RemoveHits=m_BackupRemoveHits;
					m_RendererPanel.m_RayTracingPanel.m_UndoPoints=m_BackupUndoPoints;
					m_RendererPanel.m_RayTracingPanel.m_CurrentUndoPoint=m_BackupCurrentUndoPoint;
					m_RendererPanel.m_RayTracingPanel.m_CleanData=m_BackupCleanData;
					m_RendererPanel.m_RayTracingPanel.m_HadCleanData=m_BackupHadCleanData;
				}

			}

		}
	};

	class GuideParams { // this are some structed temporary parameters when creating a guide
		ControlledOverlay3D controlledOverlay; // guide controlled overlay (triangle rendering)
		int cpus; // number of cpu's available
		int xstep,ystep,zstep; // step size of points in raycasting (unaffected by resolution)
		int voxelii [][]; // integer voxel buffer
		int voxelcc [][]; // connected component table (NULL if not needed)
		short voxelba [][]; // actual byte voxel buffer used in guide creation
		short voxelba_ext [][]; // actual byte voxel buffer used in tooth extraction
		short voxelbaf [][]; // float (clamped) voxel buffer
		short data [][]; // actual cbct voxel buffer
		float dataMinX,dataMinY,dataMinZ; // cbct voxel buffer linear start coordinates
		int dataXs,dataYs,dataZs; // cbct voxel buffer dimensions
		float dataZoffset; // cbct voxel buffer z-offset
		float zShift=0; // z-shift from the original pixel size to the guide resolution
		short voxelSplintMask [][]; // temporary voxel mask for splint modelling
		Vector4f vec_vol[][]; // geometry volume for surface geometry transformation
		byte silhouette[]; // silhouette for drawing 2D -> 3D transform
		BufferedImage silhouette_i; // image of silhouette
		int xs,ys,zs; // cbct voxel resolution
		Transform3D tf; // guide model (affine) transform parameters
		int crad; // voxel radius for guides or teeth cast support
		int rad; // sphere radius for guides or teeth cast support
		int rad2; // sphere radius^2 for guides or teeth cast support
		int cgrad; // d parameter for guides or teeth cast support
		double dgrad; // s parameter for guides or teeth cast support
		int gap_rad; // radius for gap
		int gap_rad2; // radius^2 for gap
		int off; // margin offset for the sides of arch
		double draw_gen_scale; // when interactively painting with mouse
		double draw_gen_scale2; // significantly reduced scale, when tapering support or fields etc.
		int bi_xs,bi_ys,bi_zs; // buffered image (used to detect high slopes) resolutions
		int bi_xs2,bi_ys2,bi_zs2; // buffered image resolutions in two times bigger resolution
		short voxelb[][]; // actual CBCT voxel buffer
		RxVector3 uwy,uhy,udy; // slice tool direction vectors
		RxVector3 uwx,uhx,udx; // slice tool direction vectors
		RxVector3 uwz,uhz,udz; // slice tool direction vectors
		double unit_x,unit_y,unit_z; // scaling of guide model by pixels
		int trace_x,trace_y; // x,y points for slice tracing
		Point3i hit_points[][]; // table for detecting where rays do exceed or hit only once
		Point3i hit_pointsF[][]; // follow point along the ray and try to detect if we exit guide or not
		Point3d [][]hit_pointsD; // same as hit_pointsF, but then again with doubles for accuracy
		boolean [][]hit_pointsD_onExtractionArea; // whether the hit_pointsD point lies on the extraction area
		Vector3d [][]hit_normals; // normals of hit_points
		byte [][]dont_go_here; // temporary table to detect if some area is untouchable (to avoid crowding of tight areas)
		Point3f vertices[]; // local vertex buffer for surface modeling
		int indices[]; // local index buffer for surface modeling
		JProgressBar progressBar;

	}

	/**
	 * A single shared parameter set that the guide-building steps fill in and read.
	 */
	final GuideParams guideParams=new GuideParams();
	RawImage m_OldRaw;


    public GuideCreation(AbstractUI ui,
    		ImageController controller,
    		ActionController actionController,
    		RendererPanelRT renderer,
    		CUser currentUser,
    		IBaseProxy baseProxy) {

    	m_UI = ui;
    	m_ImageController = controller;
    	m_ActionController = actionController;
    	m_RendererPanel = renderer;
    	m_currentUser = currentUser;
    	m_baseProxy = baseProxy;
    	m_App =  m_ImageController.getModule().m_App;

    }


    /**
     * Leaves the UI and user fields null. refreshImplantsUIAndArrays then returns early, and no
     * settings are saved.
     */
    public GuideCreation(ImageController controller) {
    	m_ImageController = controller;
    }


    double error = 0.0;


    private GuideVoxelCube getVoxelCube() {
    	return m_guideVoxelCube;
    }



    public void modelChangePerformed(ModelChangeEvent event) {
    	// ID 37 rebuilds the list and all arrays. ID 1 only re-syncs collar offsets whose implant
    	// offset changed.
    	if (event.getID() == 37) {
    		//need to refresh the UI
    		refreshImplantsUIAndArrays(true);
    	}
    	else if(event.getID() == 1) {
    		//need to update if offset changed
    		//determine implant
    		int selected = -1;
    		if(implant_selection != null)
    		{
    			selected = implant_selection.getSelectedIndex();
    		}
    		// Combo index 0 is the all-implants entry, so only an implant entry is matched,
    		// shifted down to its array slot.
    		if(selected>0)
    		{
    			selected--;
    			HashMap<Integer, ImplantModel> implants = getVisibleImplants(true);
    			for (Integer key : implants.keySet()) {
    				if(index_to_key.containsValue(key))
    				{
    					for(Integer index : index_to_key.keySet())
    					{
    						if(index_to_key.get(index).equals(key))
    						{
    							if(last_known_offsets.containsKey(key))
    							{
    								ImplantModel overlay = implants.get(key);
    								CSleeve sleevi = null;
    								if(sleeveExistsForImplantModel(overlay)) {
    									sleevi = overlay.getSleeveModel().getSleeve();
    								}
    								if(sleevi != null)
    								{
    									// The 0.0001 tolerance keeps float noise from counting as
    									// a moved offset. Offsets are only tracked for keys that
    									// already have an entry.
    									if(Math.abs(sleevi.getImplantOffset()-last_known_offsets.get(key))>0.0001)
    									{
    										//update offset
    										if(stored_sleeve_params.get(key) != null)
    										{
    											SleeveParams sp = stored_sleeve_params.get(key);
    											double intra_ld = 0.0;
    											if(overlay.getImplant().getIntraOsseousLength()>0)
    											{
    												// Extra is the catalog length minus the
    												// intra-osseous length, used only when the latter is
    												// positive. For example, 10 - 8.5 gives 1.5.
    												intra_ld =  overlay.getImplant().getCatalogLength()-overlay.getImplant().getIntraOsseousLength();
    											}
    											sp.collar_offset = (float)(sleevi.getImplantOffset()+intra_ld);
    										}


    										last_known_offsets.put(key,sleevi.getImplantOffset());
    										// The array offset is the raw implant offset plus the
    										// catalog-minus-intra-osseous extra, while the field
    										// shows it without the extra. With an offset of 3 and
    										// an extra of 1.5, the slot holds 4.5 and the field
    										// shows 3.
    										collar_offset[(int)index] = (float)sleevi.getImplantOffset()+collar_offset_extra[(int)index];
    										if(index == selected)
    										{
    											offset.setText(Float.toString(collar_offset[(int)index]-collar_offset_extra[(int)index]));
    										}
    									}
    								}
    							}
    							// Each key maps to at most one index, because keys are unique per
    							// refresh.
    							break;
    						}
    					}
    				}
    			}
    		}
    	}
    }


    /**
     * A sleeve counts only when it is active and its model exists.
     */
    private boolean sleeveExistsForImplantModel(ImplantModel implantModel) {
    	return implantModel.hasActiveSleeve() && implantModel.getSleeveModel() != null;
    }


    /**
     * Does nothing until the combo exists. Resets all slots to defaults, fills them from sleeve
     * data, then lets stored params override.
     */
    public void refreshImplantsUIAndArrays(boolean selectFirst)
    {
    	if(implant_selection==null)
    		return;
    	int imp,impc;

    	// Rebuilt from scratch so slots from an earlier ordering cannot linger. Only implants with
    	// a sleeve get an entry.
    	index_to_key = new HashMap<>();

    	HashMap<Integer, ImplantModel> implants = getVisibleImplants( true);
    	Vector<Integer> toRemove = new Vector<Integer>();
    	for (Integer key : stored_sleeve_params.keySet())
    		if(implants.containsKey(key)==false)
    			toRemove.add(key);
    	// Removal is collected first because removing while iterating keySet would throw
    	// ConcurrentModificationException.
    	for (Integer key : toRemove)
    		stored_sleeve_params.remove(key);

    	//default
    	for(imp=0;imp<32;imp++)
    	{
    		collar_diam_inner[imp] = 4f;
    		// Default outer diameter is inner plus two walls: 4 + 2*2 = 8.
    		collar_diam_outer[imp] = collar_diam_inner[imp]+holder_wall_thickness*2.f;
    		collar_wall_thickness[imp] = holder_wall_thickness;
    		collar_height[imp] = 4f;
    		collar_height_extra[imp]=0;
    		collar_offset[imp] = 4f;
    		collar_offset_extra[imp]=0;
    	}
    	boolean got_info = false;

    	if (implants!=null && !implants.isEmpty()) {
    		// imp counts only non-crown implants in map order. The label loop below skips the same
    		// crowns in the same order, so array slot imp always matches combo entry imp+1, since
    		// entry 0 is the all-implants row.
    		imp = 0;
    		for (int key : implants.keySet()) {
    			ImplantModel overlay =  implants.get(key);
    			if (overlay.isGenericCrown()) {
    				continue;
    			}
    			// Recorded for every non-crown implant, including those without a sleeve.
    			collar_implant_key[imp] = key;

    			
    			CSleeve sleevi = null;
    			if(sleeveExistsForImplantModel(overlay)) {
    				sleevi = overlay.getSleeveModel().getSleeve();
    			}

    			if(sleevi != null)
    			{
    				index_to_key.put(imp, key);
    				RxLogWriter.LOG.debug("GuideCreation:updateSleeves:got sleeve info from implant:"+(float)(sleevi.getRotation()/(Math.PI/180.0)));
    				
    				int attrsc = 0;
    				LinkedList<SleeveAttr> ats = sleevi.getAttributes();
    				if(ats!=null)
    				{
    					attrsc = ats.size();

    					for(SleeveAttr at:ats)
    					{
    						RxLogWriter.LOG.debug("GuideCreation:got sleeve attrs:"+at.getAttribType()+":"+at.getIntValue()+":"+at.getDoubleValue());
    					}
    				}
    				collar_diam_inner[imp]  = (float)sleevi.getOuterDiam();
    				collar_diam_outer[imp] = (float)sleevi.getOuterDiam()+holder_wall_thickness*2.f;
    				//for collar height, we subtract extra
    				collar_height[imp] = (float)sleevi.getSleeveHeight();
    				// Extra is sleeve height minus total height. The field shows collar_height
    				// minus this extra.
    				collar_height_extra[imp] = (float)sleevi.getSleeveHeight()-(float)sleevi.getTotalHeight();
    				LinkedList<SleeveAttr> attrs = sleevi.getAttributesByType(32);//CUT2HEIGHT
    				if(attrs!=null && attrs.size() > 0)
    				{
    					RxLogWriter.LOG.debug("GuideCreation:updateSleeves:got sleeve attrs for CUT2 HEIGHT from implant:"+attrs.size());
    					flange_height[imp]  = (float)attrs.get(0).getDoubleValue();
    				}
    				attrs = sleevi.getAttributesByType(31);//CUT2WIDTH
    				if(attrs!=null && attrs.size() > 0)
    				{
    					RxLogWriter.LOG.debug("GuideCreation:updateSleeves:got sleeve attrs for CUT2 WIDTH from implant:"+attrs.size());
    					collar_width[imp]  = (float)attrs.get(0).getDoubleValue();
    				}
    				attrs = sleevi.getAttributesByType(31);
    				if(attrs!=null && attrs.size() > 0)
    				{
    					RxLogWriter.LOG.debug("GuideCreation:updateSleeves:got sleeve attrs for CUT2 DIAM from implant:"+attrs.size());
    					flange_diam[imp]  = (float)attrs.get(0).getDoubleValue();
    				}
    				collar_offset[imp] = (float)sleevi.getImplantOffset();
    				RxLogWriter.LOG.debug("GuideCreation:updateSleeves:sleeve offset from implant:"+sleevi.getImplantOffset());
    				
    				//difference between catalog length and intra osseous length
    				double intra_ld = 0.0;
    				if(overlay.getImplant().getIntraOsseousLength()>0)
    				{
    					intra_ld =  overlay.getImplant().getCatalogLength()-overlay.getImplant().getIntraOsseousLength();
    				}
    				
    				//offset is increased by the entire length of the implant minus the portion of it which did not go in (so that it is from the view of the gingiva)
    				collar_offset_extra[imp] = (float)intra_ld;
    				collar_offset[imp] += (float)intra_ld;
    				RxLogWriter.LOG.debug("GuideCreation:updateSleeves:intra osseus length difference from catalog length:"+intra_ld);

    				// The cut width overrides any width read from attribute type 31 above.
    				collar_width[imp]  = (float)sleevi.getCutWidth();
    				collar_angle[imp]  = (float)sleevi.getRotation();
    				collar_wall_thickness[imp] = 2.f;

    				got_info = true;
    			}
    			// Stored params are written on the first sighting of a key and reused afterwards,
    			// so edits survive later refreshes.
    			if(stored_sleeve_params.get(key) != null)
    			{//stored values take precedence
    				SleeveParams sp = stored_sleeve_params.get(key);
    				collar_diam_inner[imp] = sp.collar_diam_inner;
    				collar_diam_outer[imp] = sp.collar_diam_outer;
    				collar_height[imp] = sp.collar_height;
    				collar_height_extra[imp] = sp.collar_height_extra;
    				collar_offset[imp] = sp.collar_offset;
    				collar_offset_extra[imp] = sp.collar_offset_extra;
    			}
    			else
    			{
    				storeSleeveParams(key,imp);    				
    				if(sleevi != null)
    				{
    					// The baseline is set only here on first storage. Later changes are
    					// tracked in modelChangePerformed.
    					last_known_offsets.put(key,sleevi.getImplantOffset());
    				}
    			}

    			imp++;
    		}
    	}


    	// Detach the listener before repopulating so that removeAllItems and addItem fire no
    	// selection handling. The just_created flag then makes the first event after the rebuild
    	// skip the deselect step.
    	if(implant_selection_listener != null)
    		implant_selection.removeItemListener(implant_selection_listener);
    	implant_selection_just_created=true;
    	implant_list.clear();
    	implant_list.add(ResImg3D.L_SLEEVE_HOLDER_PARAMS_FOR_ALL_IMPLANTS);

    	if (implants != null && !implants.isEmpty()) {
    		impc = 1;
    		for (int key : implants.keySet()) {
    			ImplantModel overlay = implants.get(key);
    			if (overlay.isGenericCrown()) {
    				continue;
    			}
    			double cd = 0, cl = 0;
    			if (overlay.getImplant().getImplant().getCatalogDiam() > 0.) {
    				cd = overlay.getImplant().getImplant().getCatalogDiam();
    			} else {
    				cd = overlay.getDisplayDiameter_mm();
    			}
    			if (overlay.getImplant().getImplant().getCatalogLength()> 0.) {
    				cl = overlay.getImplant().getImplant().getCatalogLength();
    			} else {
    				cl = overlay.getlength_mm();
    			}

    			String prod = ResImg.L_GENERIC_IMPLANT;
    			if (overlay.getImplant().getImplant().getProductLine() != null)
    				prod = overlay.getImplant().getImplant().getProductLine() + ":" + overlay.getImplant().getImplant().getModel();
    			String nbr = "";
    			String post = " ("+impc+")";
    			if(overlay.getImplant().getImplant().getToothNumber()>0) {
    				ToothMask tm = new ToothMask(overlay.getImplant().getImplant().getToothNumber());
    				nbr =  tm.makeQuadString(RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0))+":";
    			}

    			// DecimalFormat "#.##" drops trailing zeros, so 4.10 x 10.0 prints as "4.1x10".
    			// The suffix is the 1-based implant number.
    			implant_list.add(nbr+" "+new DecimalFormat("#.##").format(cd)+"x"+new DecimalFormat("#.##").format(cl)+" "+prod+post);
    			impc++;
    		}

    	}
    	implant_selection.removeAllItems();
    	for(String n : implant_list)
    		implant_selection.addItem(n);

    	//disable editing smartgly
    	if(got_info)
    	{
    		RxLogWriter.LOG.debug("!!!!!!!!!DISABLING EDIT FIELDS!!!!");
    		diameterIncPanel.setEnabled(false);
    		heightIncPanel.setEnabled(false);
    		offsetIncPanel.setEnabled(false);
    		lockValues.setSelected(true);
    	}
    	else
    	{
    		diameterIncPanel.setEnabled(true);
    		heightIncPanel.setEnabled(true);
    		offsetIncPanel.setEnabled(true);
    		lockValues.setSelected(false);
    	}


    	implant_selection_listener = new ItemListener() {
    		public void itemStateChanged(ItemEvent ie) {
    			try {
    				//deselect 
    				if(implant_selection_just_created==false)
    				{
    					if(ie.getStateChange() == ItemEvent.DESELECTED)
    					{
    						String item = (String)ie.getItem();
    						int ind=0;
    						boolean found =false; 
    						for(String l : implant_list)
    						{
    							// Reference comparison works because the combo holds the same
    							// String objects that were added from implant_list.
    							if(l == item)
    							{
    								found=true;
    								break;
    							}
    							ind++;
    						}
    						if(found)
    						{
    							RxLogWriter.LOG.debug("DESELECTED:"+implant_selection.getSelectedIndex()+":"+ind);
    							parseTextFields(ind,false);//do not store values used by default...
    						}
    					}
    				}
    				else
    				{
    					implant_selection_just_created=false;
    				}
    				if(ie.getStateChange() == ItemEvent.SELECTED)
    				{
    					RxLogWriter.LOG.debug("SELECTED:"+implant_selection.getSelectedIndex());
    					// Stays true only while the fields are filled programmatically.
    					index_selection=true;
    					// The all-implants entry (index 0) displays slot 0's values.
    					int sl = implant_selection.getSelectedIndex()-1;//entry 0 is the "all implants" entry
    					if(sl<0)
    						sl = 0;
    					//now set the fields
    					diam_inner.setText(Float.toString(collar_diam_inner[sl]));
    					//we need to covert outer diameter to wall thickness
    					float wt = (float)((collar_diam_outer[sl]-collar_diam_inner[sl])/2.0);
    					wall_thickness.setText(String.format("%2.2f", wt));
    					height.setText(Float.toString(collar_height[sl]-collar_height_extra[sl]));
    					offset.setText(Float.toString(collar_offset[sl]-collar_offset_extra[sl]));
    					index_selection=false;
    				}
    			} catch(Exception ex)
    			{RxLogWriter.LOG.error(ex);}
    		}
    	};
    	implant_selection.addItemListener(implant_selection_listener);

    	// Picks the first implant, and only when at least one implant entry follows the
    	// all-implants row.
    	if(selectFirst && implant_list.size()>1)
    		implant_selection.setSelectedIndex(1);

    	return;
    }



    private void storeSleeveParams(int key, int i) {
    	SleeveParams sp = new SleeveParams();
    	sp.collar_diam_inner = collar_diam_inner[i];
    	sp.collar_diam_outer = collar_diam_outer[i];
    	sp.collar_height = collar_height[i];
    	sp.collar_height_extra = collar_height_extra[i];
    	sp.collar_offset = collar_offset[i];
    	sp.collar_offset_extra = collar_offset_extra[i];
    	stored_sleeve_params.put(key, sp);
    }



    private void enableModifyTools(boolean enable) {

    	m_SetMaterialMode.setEnabled(enable);
    	m_SetStrutMode.setEnabled(enable);
    	m_UndoGuide.setEnabled(enable);
    	m_RedoGuide.setEnabled(enable);
    	m_ResetGuide.setEnabled(enable);
    	m_EditText.setEnabled(enable);
    }



    /**
     * Returns the strut diameter in voxels. Non-numeric text falls back to 2.0, and the value is
     * clamped to 0.4..10 mm. With 2 mm and a pixelsize of 0.2 the result is 10. pixelsize must be
     * set and nonzero.
     */
    public double getStrutSize()
    {
    	double size = 2.0;
    	try
    	{
    		size = Double.parseDouble(strut_diam.getText());
    	}
    	catch(Exception e)
    	{
    		//nonnumber, will set to default
    	}
    	if(size<0.4)
    	{
    		size = 0.4;
    		strut_diam.setText("0.4");
    		strut_diameter = 0.4F;
    	}
    	if(size>10)
    	{
    		size = 10.0;
    		strut_diam.setText("10");
    		strut_diameter=10;
    	}

    	// The strut setting is saved only when a user is known.
    	if(m_currentUser!=null)
    		RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(
    				2104,
    				strut_diameter,
    				m_currentUser.getPersonID(), m_baseProxy);

    	return size/pixelsize;
    }



    /**
     * Persists holder wall thickness, strut diameter and printer choice for the current user. Any
     * failure is ignored so saving never interrupts the caller.
     */
    private void saveUsedParametersToSettings() {
    	try
    	{
    		if(m_currentUser!=null)
    		{
    			int personID = m_currentUser.getPersonID();
    			RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(
    					2103,
    					holder_wall_thickness,
    					personID, m_baseProxy);

    			RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(
    					2104,
    					strut_diameter,
    					personID, m_baseProxy);

    			String printer = (String)printer_selection.getSelectedItem();
    			RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(
    					2106,
    					printer,
    					personID, m_baseProxy);
    		}
    	}
    	catch(Exception ex)
    	{
    	}
    }


    /**
     * Copies the first voxel cube only once, while no backup exists, so repeated calls keep the
     * earliest data. The copy is row by row, so later edits to the cube do not reach the backup.
     */
    public void backupCBCTData() {


    	short [][] data = m_ImageController.getVoxelCube(0).getData();



    	if (m_DataBackup == null) {

    		// Every row is allocated with row 0's length.
    		m_DataBackup = new short [data.length][data[0].length];

    		for (int i=0; i<data.length; i++)
    			System.arraycopy(data[i], 0, m_DataBackup[i], 0, data[i].length);

    		m_OldRaw = m_ImageController.getVoxelCube(0).getCImage().getRawImage();

    		if (m_RendererPanel.m_RayTracingPanel.hasCleanOperations()) {
    			data = m_RendererPanel.m_RayTracingPanel.getRayTracerData().getData();
    			// Clean-operation state is kept by reference, not copied.
    			m_BackupRemoveRays = m_RendererPanel.m_RayTracingPanel.m_RemoveRays;
    			m_BackupRemoveScales = m_RendererPanel.m_RayTracingPanel.m_RemoveScales;
    			m_BackupRemoveHits = m_RendererPanel.m_RayTracingPanel.m_RemoveHits;
    			m_BackupUndoPoints = m_RendererPanel.m_RayTracingPanel.m_UndoPoints;
    			m_BackupCurrentUndoPoint = m_RendererPanel.m_RayTracingPanel.m_CurrentUndoPoint;
    			m_BackupCleanData = m_RendererPanel.m_RayTracingPanel.m_CleanData;
    			m_BackupHadCleanData = m_RendererPanel.m_RayTracingPanel.m_HadCleanData;
    		}

    		// Draw buffers are cleared only after the backup has been taken.
    		m_RendererPanel.m_RayTracingPanel.clearDrawBuffers();

    	}
    }


    /**
     * The LinkedHashMap keeps the controller's order, which the index mapping above depends on.
     * With forPanoramic false, every implant is returned.
     */
    private HashMap<Integer, ImplantModel> getVisibleImplants(boolean forPanoramic) {
    	LinkedHashMap<Integer, ImplantModel> all = m_ImageController.getImplants();
    	LinkedHashMap<Integer, ImplantModel> pruned = new LinkedHashMap<Integer, ImplantModel>();
    	for(Map.Entry<Integer, ImplantModel> entry : all.entrySet()) {
    		if(forPanoramic && entry.getValue().isVisible() == false) continue;
    		pruned.put(entry.getKey(), entry.getValue()); 
    	}
		return pruned;
	}

    
    IndexedTriangleArray m_TriangleArray;

    Transform3D m_Transform;


    /**
     * This enters or leaves guide design. Entering validates the scene, builds the options dialog
     * and returns true only when the dialog was set up. Leaving restores the renderer, may import
     * the output STL and the report, and always returns false. isCancel suppresses the report.
     */
    public boolean archMode(boolean on, boolean isCancel)
    {
        // Without a renderer, neither entry nor exit does anything.
        if (m_RendererPanel == null)
            return false;
        
        if (on)
        {
            // The panel's allow-controlling state is kept before it is switched off for the
            // session.
            allow_controlling_restore_value = m_RendererPanel.getRayTracingPanel().getAllowControlling();
            m_RendererPanel.getRayTracingPanel().setAllowControlling(false);
            if (((SectionUI)m_UI).m_Controller.getImplantPlanModel() != null)
            {
                m_centricWasOn = ((SectionUI)m_UI).m_Controller.getImplantPlanModel().centricViewModeOn();

                // Centric view is turned off during guide design. With no current implant, the
                // flag is cleared so exit does not try to reactivate one.
                if (m_centricWasOn)
                {
                    if (((SectionUI)m_UI).m_Controller.getImplantPlanModel().getCurrentImplant() != null)
                        m_preSelectedImplantId = ((SectionUI)m_UI).m_Controller.getImplantPlanModel().getCurrentImplant().getImplantId();
                    else
                        m_centricWasOn = false;
                    ((SectionUI)m_UI).m_Controller.setCentricViewMode(((SectionUI)m_UI).getUIKey(), false, false);
                }
                int[] ids = {0};
                ((SectionUI)m_UI).m_Controller.getImplantPlanModel().setImplantGuideVisibility(ids, false);
            }
            else
                m_centricWasOn = false;
        }

        if (!on)
        {
            // The licensed feature is released on every exit, cancelled or not.
            m_App.releaseLicensedFeature(159);
        }
        if (!on)
        {
            m_RendererPanel.m_RayTracingPanel.clearDrawBuffers();
            
            if (m_OptionsDialog != null)
            {
                // Reverted before dispose so the dialog's own changes are undone first.
                m_OptionsDialog.revert();
                m_OptionsDialog.dispose();
            }
            m_RendererPanel.m_RayTracingPanel.m_BGColor = old_rend_color;
            m_RendererPanel.m_RayTracingPanel.setDrawMode(false, false, false, false, false, false, this, false);
            m_RendererPanel.m_RayTracingPanel.setSmoothing(false, false);
            m_RendererPanel.m_RayTracingPanel.getRayTracerData().clearSmoothedData();
            m_RendererPanel.getCubeRenderer().removeSleeves();
            // Model colours are restored after sleeves and smoothed data are cleared.
            setOriginalColors();
            // Queued to run on the event thread after the current event. Panel 0's saved rendering
            // values are restored only after the crop reset and the 100 ms pause, and before the
            // sliders and views are refreshed from them.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    //Restore rendering parameters
                    m_RendererPanel.showAnnotationOverlay(true);
                    m_RendererPanel.resetCropRawImage();
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        RxLogWriter.LOG.catching(e);
                    }
                    m_ImageController.restoreSavedRendValuesForPanel(0, m_RendererPanel);
                    m_UI.updateRendSliderValues();
                    m_UI.updateRendValues();
                    m_RendererPanel.updateViewOperations();
                    m_RendererPanel.updateJava3D();
                }
            });
            // A helper thread waits 100 ms and then queues this work. It lands on the event queue
            // behind the restore runnable above, so centric mode, the remembered implant and the
            // orientation are re-applied after rendering values are back.
            if (m_centricWasOn)
            {
                Thread t = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            Thread.sleep(100);
                            SwingUtilities.invokeLater(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ((SectionUI)m_UI).m_Controller.setCentricViewMode(((SectionUI)m_UI).getUIKey(), true, false);
                                    ((SectionUI)m_UI).m_Controller.activateImplant(m_preSelectedImplantId);
                                    ((SectionUI)m_UI).m_Controller.setOrientationAccordingToCurrentOverlayModel(((SectionUI)m_UI).getUIKey(), true);
                                }
                            });
                        }
                        catch (InterruptedException e)
                        {
                            RxLogWriter.LOG.catching(e);
                        }
                    }
                });
                t.start();
            }
            m_UI.enableRestoreR(true);
            m_UI.restorePanels();
            // A generated file is read and added to the view straight away. Read or insert
            // failures are only logged and do not stop the exit.
            if (m_OutputFile != null)
            {
                try
                {
                    byte[] data = FileTools.readAsBytes(m_OutputFile);
                    
                    //Add to view immediately
                    insertSTL(data, new Color(20,160,250).getRGB(), 10, 10);
                    m_RendererPanel.updateJava3D();
                }
                catch (Exception ex)
                {
                    RxLogWriter.LOG.error(ex);
                }
            }
            // The report is produced only on a non-cancel exit with the report box checked and a
            // SectionUI host.
            if ( (!isCancel) && generateReport.isSelected() && (m_UI instanceof SectionUI) )
                ((SectionUI)m_UI).pressGuideReportButton();
            
            return false;
        }

        // Saved before validation, so even a refused entry overwrites the slot.
        // restoreSavedRendValuesForPanel(0, ...) on exit reads back this snapshot.
        m_ImageController.saveCurrentRendValues(0);
        int shapes = 0;
        // Exactly one visible dental model is required. With zero or with two or more, an error is
        // shown and archMode returns false before any dialog is built.
        for (ControlledOverlay3D c : m_RendererPanel.getCubeRenderer().getControlledShapes())
        {
            if (!(c instanceof ControlledOverlay3D) || (!c.isDentalModel()) || (!c.isVisible()))
                continue;
            shapes++;
            RxLogWriter.LOG.debug("GuideCreation:" + c.getName() + ":" + shapes);
        }
        if (shapes < 1)
        {
            JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_GUIDE_ONE_SCAN_NEEDED, ResImg3D.ERR_GUIDE_ONE_SCAN_NEEDED, JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (shapes > 1)
        {
            JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_GUIDE_MORE_THAN_ONE_SCAN, ResImg3D.ERR_GUIDE_MORE_THAN_ONE_SCAN, JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // A new dialog is built on every entry. The old one was disposed on exit.
        m_OptionsDialog = new OptionsDialog(m_App.getMainFrame(), ResImg3D.L_CREATE_GUIDE + " ", false, false, true);
        m_OptionsDialog.setResizable(false);
        
        //Add options and checkmarks here
        JPanel layout = new JPanel();
        layout.setOpaque(false);
        layout.setLayout(new BoxLayout(layout, BoxLayout.Y_AXIS));
        layout.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        layout.setAlignmentX(Box.LEFT_ALIGNMENT);
        layout.setAlignmentY(Box.TOP_ALIGNMENT);

        JPanel drawingPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        drawingPanel.setOpaque(false);
        JToggleButton setAreaDrawMode = new JToggleButton(ResImg3D.L_DRAW_GUIDE_AREA);
        setAreaDrawMode.setOpaque(false);
        PanelFactory.createRoundShadedBorder(setAreaDrawMode, false);
        drawingPanel.add(Box.createVerticalStrut(8));
        JPanel drawingPanelInner = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        drawingPanelInner.setOpaque(false);
        JPanel drawingPanelInnerX = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        drawingPanelInnerX.setOpaque(false);
        drawingPanelInner.add(drawingPanelInnerX);
        drawingPanelInnerX.add(setAreaDrawMode);
        UsageTrackingTools.register(setAreaDrawMode, "ResImg3D.L_DRAW_GUIDE_AREA", "GuideCreation");

        JPanel drawingPanelInnerX2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        drawingPanelInnerX2.setOpaque(false);
        drawingPanelInner.add(Box.createVerticalStrut(8));
        drawingPanelInner.add(drawingPanelInnerX2);

        removeArea = new JCheckBox(ResImg3D.L_GUIDE_REMOVE);
        removeArea.setSelected(false);
        PanelFactory.createRoundShadedBorder(removeArea, false);
        drawingPanelInnerX2.add(removeArea);
        
        toothExtraction = new JCheckBox(ResImg3D.L_GUIDE_TOOTH_EXTRACTION);
        toothExtraction.setSelected(false);
        PanelFactory.createRoundShadedBorder(toothExtraction, false);
        drawingPanelInnerX2.add(Box.createHorizontalStrut(8));
        drawingPanelInnerX2.add(toothExtraction);
        // Checkbox changes go straight to the ray tracing panel, so toggling them mid-drawing
        // takes effect without re-entering draw mode.
        toothExtraction.addChangeListener(new ChangeListener() 
        {
            @Override
            public void stateChanged(ChangeEvent changeEvent) 
            {
                AbstractButton abstractButton = (AbstractButton)changeEvent.getSource();
                ButtonModel buttonModel = abstractButton.getModel();
                m_RendererPanel.m_RayTracingPanel.setDrawAreaExtractionMode(buttonModel.isSelected());
            }
        });
        removeArea.addChangeListener(new ChangeListener() 
        {
            @Override
            public void stateChanged(ChangeEvent changeEvent) 
            {
                AbstractButton abstractButton = (AbstractButton)changeEvent.getSource();
                ButtonModel buttonModel = abstractButton.getModel();
                m_RendererPanel.m_RayTracingPanel.setDrawAreaRemoveMode(buttonModel.isSelected());
            }
        });
        UsageTrackingTools.register(removeArea, "ResImg3D.L_GUIDE_REMOVE", "GuideCreation");

        // Area drawing takes the remove and extraction settings as they are at click time.
        // m_FillMode is true for area drawing and false for midline drawing.
        setAreaDrawMode.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                m_RendererPanel.m_RayTracingPanel.setDrawMode(setAreaDrawMode.isSelected(), true, removeArea.isSelected(), false, false, toothExtraction.isSelected(), GuideCreation.this, true);
                m_FillMode = true;
            }
        });
        drawingPanel.add(drawingPanelInner);

        JToggleButton setDrawMode = new JToggleButton("Draw Guide Midline");
        setDrawMode.setOpaque(false);
        setDrawMode.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                m_RendererPanel.m_RayTracingPanel.setDrawMode(setDrawMode.isSelected(), false, false, false, false, false, GuideCreation.this, true);
                m_FillMode = false;
            }
        });
        UsageTrackingTools.register(setDrawMode, "Draw Guide Midline", "GuideCreation");
        PanelFactory.createRoundShadedBorder(setDrawMode, false);

        JButton resetDrawMode = new JButton(ResImg3D.L_RESET_GUIDE_AREA);
        resetDrawMode.setOpaque(false);
        resetDrawMode.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // Reset clears both draw toggles, the selection, the extraction flag, the voxel
                // buffer, the guide text and the transformed coordinates. It recolours for the
                // current insertion direction, and modify tools stay off until the next preview.
                setDrawMode.setSelected(false);
                setAreaDrawMode.setSelected(false);
                m_RendererPanel.m_RayTracingPanel.setDrawMode(setDrawMode.isSelected(), false, false, false, false, false, GuideCreation.this, true);
                m_SelectedTriangles = null;
                m_ExtractionInUse = false;
                calcInsertion(false);
                m_RendererPanel.updateJava3D();
                m_VoxelBuf = null;
                enableModifyTools(false);
                m_RendererPanel.m_RayTracingPanel.clearGuideTextBuffer();
                transformed_coords = null;
            }
        });
        UsageTrackingTools.register(resetDrawMode, "ResImg3D.L_RESET_GUIDE_AREA", "GuideCreation");
        PanelFactory.createRoundShadedBorder(resetDrawMode, false);
        drawingPanelInnerX.add(Box.createHorizontalStrut(8));
        drawingPanelInnerX.add(resetDrawMode);
        
        JPanel insertionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        insertionPanel.setOpaque(false);
        JPanel insertionPanelInner = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        insertionPanelInner.setOpaque(false);
        JButton setInsertion = new JButton(ResImg3D.L_SET_INSERTION_MANUALLY);
        setInsertion.setOpaque(false);
        setInsertion.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // The arch follows the sign of the insertion direction's z. Positive z selects
                // Maxilla, while zero or negative selects Mandible.
                m_OptionsDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                calcInsertion(true);
                m_RendererPanel.updateJava3D();
                m_OptionsDialog.setCursor(Cursor.getDefaultCursor());
                if (m_InsertionDirection.z > 0)
                    maxilla.setSelected(true);
                else
                    mandible.setSelected(true);
            }
        });
        UsageTrackingTools.register(setInsertion, "ResImg3D.L_SET_INSERTION_MANUALLY", "GuideCreation");
        PanelFactory.createRoundShadedBorder(setInsertion, false);
        insertionPanel.add(Box.createVerticalStrut(8));
        insertionPanel.add(insertionPanelInner);
        insertionPanelInner.add(setInsertion);
        
        JButton autoInsertion = new JButton(ResImg3D.L_SET_INSERTION_AUTOMATICALLY);
        autoInsertion.setOpaque(false);
        autoInsertion.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                m_OptionsDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // Automatic mode replaces any manual direction with the average implant
                // orientation before recolouring.
                m_InsertionDirection = getAveImplantOrientation();
                calcInsertion(false);
                m_RendererPanel.updateJava3D();
                m_OptionsDialog.setCursor(Cursor.getDefaultCursor());
                if (m_InsertionDirection.z > 0)
                    maxilla.setSelected(true);
                else
                    mandible.setSelected(true);
            }
        });
        UsageTrackingTools.register(autoInsertion, "ResImg3D.L_SET_INSERTION_AUTOMATICALLY", "GuideCreation");
        PanelFactory.createRoundShadedBorder(autoInsertion, false);
        insertionPanelInner.add(Box.createHorizontalStrut(8));
        insertionPanelInner.add(autoInsertion);
        m_useInnerSurface = new JCheckBox(ResImg3D.L_GUIDE_USE_DENTURE);
        PanelFactory.setDockedLookAndFeel(m_useInnerSurface);
        m_useInnerSurface.setSelected(false);
        m_useInnerSurface.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                // Checking the box inverts the model and unchecking restores the original.
                // Triangle colouring by insertion direction is recomputed either way.
                if (m_useInnerSurface.isSelected())
                {
                    m_OptionsDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    invertModel();
                    m_OptionsDialog.setCursor(Cursor.getDefaultCursor());
                }
                else
                    invertRestoreOriginal();
                calcInsertionDirectionTriangleColoring();
            }            
        });
        insertionPanel.add(m_useInnerSurface);
        UsageTrackingTools.register(m_useInnerSurface, "Use denture model", "GuideCreation");
        
        JPanel guideOptionsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        guideOptionsPanel.setOpaque(false);

        maxilla = new JRadioButton("Maxilla");
        mandible = new JRadioButton("Mandible");
        ButtonGroup bg = new ButtonGroup();
        bg.add(maxilla);
        bg.add(mandible);
        // Mandible is the default until an insertion direction is computed.
        mandible.setSelected(true);
        PanelFactory.createRoundShadedBorder(maxilla, false);
        PanelFactory.createRoundShadedBorder(mandible, false);
        guideOptionsPanel.add(Box.createVerticalStrut(8));
        JPanel radios = new JPanel();
        radios.setOpaque(false);
        radios.setLayout(new BoxLayout(radios, BoxLayout.X_AXIS));
        radios.add(maxilla);
        radios.add(mandible);
        radios.setAlignmentX(Box.LEFT_ALIGNMENT);
        radios.setAlignmentY(Box.TOP_ALIGNMENT);
        
        JCheckBox removeUnderCuts = new JCheckBox("Remove undercuts");
        removeUnderCuts.setSelected(true);
        PanelFactory.createRoundShadedBorder(removeUnderCuts, false);
        UsageTrackingTools.register(removeUnderCuts, "Remove undercuts", "GuideCreation");

        JPanel sleevePanel;

        float wt;

        // The voxel cube is initialised from the first visible dental model only. The check above
        // guarantees there is exactly one.
        for (ControlledOverlay3D c : m_RendererPanel.getCubeRenderer().getControlledShapes())
        {
            if (!(c instanceof ControlledOverlay3D) || (!c.isDentalModel()) || (!c.isVisible()))
                continue;
            getVoxelCube().initFromHostData(c, null, 0, false);
            break;
        }

        // pixelsize is millimetres per voxel. The limit sits just above 0.2, so a 0.2 mm volume
        // passes while 0.25 mm warns. The warning does not stop the dialog.
        pixelsize = getVoxelCube().getPixelSizeMM();
        //Show text saying if resolution is too coarse to generate a stl sensibly
        if(pixelsize > 0.2001f)
        {
            JOptionPane.showMessageDialog(m_OptionsDialog, ResImg3D.L_GUIDE_TOO_COARSE_VOLUME_REMINDER, ResImg3D.MSG_CAUTION, JOptionPane.WARNING_MESSAGE);
        }
        //Load the user's last used guide parameters
        try
        {
            // Per-user values are read under keys 2100 to 2104, with the current field as the
            // default. Any failure, including a stored value that is not a Double, lands in the
            // empty catch. Fields read before the failure keep their loaded values, and the rest
            // keep their defaults.
            guide_thickness = ((Double)RxSettings.getUserSpecificSettingFromGlobalSettings(2100, guide_thickness, m_currentUser.getPersonID())).floatValue();
            guide_gap = ((Double)RxSettings.getUserSpecificSettingFromGlobalSettings(2101, guide_gap, m_currentUser.getPersonID())).floatValue();
            guide_sleeve_gap = ((Double)RxSettings.getUserSpecificSettingFromGlobalSettings(2102, guide_sleeve_gap, m_currentUser.getPersonID())).floatValue();
            strut_diameter = ((Double)RxSettings.getUserSpecificSettingFromGlobalSettings(2104, strut_diameter, m_currentUser.getPersonID())).floatValue();
            holder_wall_thickness = ((Double)RxSettings.getUserSpecificSettingFromGlobalSettings(2103, holder_wall_thickness, m_currentUser.getPersonID())).floatValue();
        }
        catch (Exception e)
        {
        }
        // The combo starts empty and is filled by populate3DPrinterCombo.
        String string2[] = new String[0];
        printer_selection = new JComboBox(string2);
        PanelFactory.setDockedLookAndFeel(printer_selection);
        Dimension cosp = printer_selection.getPreferredSize();
        cosp.width = 200;
        printer_selection.setMinimumSize(cosp);
        printer_selection.setSize(cosp);
        printer_selection.setPreferredSize(cosp);
        printer_selection.setMaximumSize(cosp);
        printer_selection.setAlignmentX(Box.LEFT_ALIGNMENT);
        printer_selection.setAlignmentY(Box.TOP_ALIGNMENT);
        Frame thisFrame = m_UI.getMainFrame();
        Action action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The combo is repopulated after setVisible returns, so edited presets appear.
                Printer3DSettingsDlg pd = new Printer3DSettingsDlg(m_ImageController, thisFrame, (String)printer_selection.getSelectedItem(), false);
                pd.setVisible(true);
                populate3DPrinterCombo();
            }
        };
        JButton buttonEditPrinterPresets = UITools.createButton(action,
                ResUI.loadIcon("i_browser_settings_primary.png"),
                ResUI.loadIcon("i_browser_settings_selected.png"),
                ResUI.loadIcon("i_browser_settings_selected.png"),
                ResImg.TIP_SHOW_3D_PRINTERS_LIST,
                "ResImg.TIP_SHOW_3D_PRINTERS_LIST",
                new Dimension(24, 24));
        buttonEditPrinterPresets.setOpaque(false);
        PanelFactory.createRoundShadedBorder(buttonEditPrinterPresets, false);

        ItemListener printer_selection_listener = new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent ie)
            {
                try
                {
                    // Only SELECTED events are acted on, because a combo also fires DESELECTED for
                    // the previous item. Errors are logged, not rethrown.
                    if (ie.getStateChange() == ItemEvent.SELECTED)
                    {
                        String item = (String) ie.getItem();
                        selectPrinter(item);
                    }
                }
                catch (Exception ex)
                {
                    RxLogWriter.LOG.error(ex);
                }
            }
        };
        printer_selection.addItemListener(printer_selection_listener);
        JPanel printerPresets = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        printerPresets.setOpaque(false);
        printerPresets.add(printer_selection);
        printerPresets.add(Box.createHorizontalStrut(3));
        printerPresets.add(buttonEditPrinterPresets);
        printerPresets.add(Box.createHorizontalGlue());
        printer_selection.setAlignmentY(Box.TOP_ALIGNMENT);
        buttonEditPrinterPresets.setAlignmentY(Box.TOP_ALIGNMENT);
        PanelFactory.setDockedLookAndFeel(printerPresets);
        guideOptionsPanel.add(printerPresets);

        guideOptionsPanel.add(Box.createVerticalStrut(8));
        thickness = new RxTextField(8, 5, 4);
        thickness.setText(Float.toString(guide_thickness));
        gap = new RxTextField(8, 5, 4);
        gap.setText(Float.toString(guide_gap));
        JPanel oi11 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        oi11.setOpaque(false);
        oi11.add(Box.createHorizontalGlue());
        oi11.add(new JLabel(ResImg3D.L_GUIDE_THICKNESS + " "));
        oi11.add(thickness);
        oi11.add(new IncrementPanel(thickness, 0.1));
        oi11.add(new JLabel(" " + ResImg3D.L_MILLIMETERS));
        PanelFactory.setDockedLookAndFeel(oi11);
        guideOptionsPanel.add(oi11);
        JPanel oi12 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        oi12.setOpaque(false);
        oi12.add(Box.createHorizontalGlue());
        oi12.add(new JLabel(ResImg3D.L_GUIDE_GAP_TO_TEETH + " "));
        oi12.add(gap);
        oi12.add(new IncrementPanel(gap, 0.01));
        oi12.add(new JLabel(" " + ResImg3D.L_MILLIMETERS));
        PanelFactory.setDockedLookAndFeel(oi12);
        guideOptionsPanel.add(oi12);
        sleeve_gap = new RxTextField(8, 5, 4);
        sleeve_gap.setText(Float.toString(guide_sleeve_gap));
        JPanel oi13 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        oi13.setOpaque(false);
        oi13.add(Box.createHorizontalGlue());
        oi13.add(new JLabel(ResImg3D.L_GUIDE_GAP_TO_SLEEVE + " "));
        oi13.add(sleeve_gap);
        oi13.add(new IncrementPanel(sleeve_gap, 0.01));
        oi13.add(new JLabel(" " + ResImg3D.L_MILLIMETERS));
        PanelFactory.setDockedLookAndFeel(oi13);
        guideOptionsPanel.add(oi13);
        sleevePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        sleevePanel.setOpaque(false);
        implant_selection = new JComboBox();
        PanelFactory.setDockedLookAndFeel(implant_selection);
        sleevePanel.add(Box.createVerticalStrut(8));
        JPanel sleevePanel1 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        sleevePanel1.setOpaque(false);
        sleevePanel1.add(implant_selection);
        sleevePanel1.add(Box.createHorizontalStrut(8));
        lockValues = (JToggleButton) ButtonFactory.createButton(null, ResUI.loadIcon("i_locked_primary.png"),
                ResUI.loadIcon("i_locked_selected.png"), ResUI.loadIcon("i_locked_selected.png"), ResImg.l_LOCK, true, "");
        lockValues.setOpaque(false);
        lockValues.setAlignmentX(Box.LEFT_ALIGNMENT);
        lockValues.setAlignmentY(Box.TOP_ALIGNMENT);
        JPanel sleevePanel2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        sleevePanel2.setBackground(Color.GRAY);
        sleevePanel2.setOpaque(false);
        sleevePanel2.add(lockValues);
        sleevePanel1.add(sleevePanel2);
        sleevePanel.add(sleevePanel1);
        sleevePanel.add(Box.createVerticalStrut(8));
        Dimension cos = implant_selection.getPreferredSize();
        cos.width = 200;
        implant_selection.setMinimumSize(cos);
        implant_selection.setSize(cos);
        implant_selection.setPreferredSize(cos);
        implant_selection.setMaximumSize(cos);
        implant_selection.setAlignmentX(Box.LEFT_ALIGNMENT);
        implant_selection.setAlignmentY(Box.TOP_ALIGNMENT);
        diam_inner = new RxTextField(8, 5, 4);
        diam_inner.setText(Float.toString(collar_diam_inner[0]));
        wall_thickness = new RxTextField(8, 5, 4);
        // Wall thickness is shown as half the difference of the diameters. For example, outer 6.0
        // and inner 4.0 give 1.00, printed with two decimals.
        wt = (float) ((collar_diam_outer[0] - collar_diam_inner[0]) / 2.0);
        RxLogWriter.LOG.debug("WT:" + wt);
        wall_thickness.setText(String.format("%2.2f", wt));
        height = new RxTextField(8, 5, 4);
        // The height and offset fields show the stored value minus its _extra part. Index 0 seeds
        // all four fields.
        height.setText(Float.toString(collar_height[0] - collar_height_extra[0]));
        offset = new RxTextField(8, 5, 4);
        offset.setText(Float.toString(collar_offset[0] - collar_offset_extra[0]));

        // Edits are ignored while index_selection is set. Otherwise every field is reparsed with
        // index -1, and the sleeves and 3D view are rebuilt on each change.
        class Listener implements IRxTextFieldListener
        {
            public Listener()
            {
            }

            @Override
            public void valueChanged(Component comp)
            {
                if (!index_selection)
                {
                    parseTextFields(-1, true);
                    updateSleeves();
                    m_RendererPanel.updateJava3D();
                }
            }
        }
        diam_inner.addTextFieldListener(new Listener());
        wall_thickness.addTextFieldListener(new Listener());
        height.addTextFieldListener(new Listener());
        offset.addTextFieldListener(new Listener());
        JPanel oi22 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        oi22.setOpaque(false);

        oi22.add(Box.createHorizontalGlue());
        oi22.add(new JLabel(ResImg3D.L_SLEEVE_HOLDER_WALL_THICKNESS + " "));
        oi22.add(wall_thickness);
        IncrementPanel ip22 = new IncrementPanel(wall_thickness, 0.1);
        oi22.add(ip22);
        oi22.add(new JLabel(" " + ResImg3D.L_MILLIMETERS));
        PanelFactory.setDockedLookAndFeel(oi22);

        sleevePanel.add(oi22);

        JPanel oi21 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        oi21.setOpaque(false);
        oi21.add(Box.createHorizontalGlue());
        oi21.add(new JLabel(ResImg3D.L_SLEEVE_HOLDER_INNER_DIAMETER + " "));
        oi21.add(diam_inner);
        diameterIncPanel = new IncrementPanel(diam_inner, 0.1);
        oi21.add(diameterIncPanel);
        oi21.add(new JLabel(" " + ResImg3D.L_MILLIMETERS));
        PanelFactory.setDockedLookAndFeel(oi21);

        sleevePanel.add(oi21);
        JPanel oi23 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        oi23.setOpaque(false);
        oi23.add(Box.createHorizontalGlue());
        oi23.add(new JLabel(ResImg3D.L_SLEEVE_HOLDER_HEIGHT + " "));
        oi23.add(height);
        heightIncPanel = new IncrementPanel(height, 0.1);
        oi23.add(heightIncPanel);
        oi23.add(new JLabel(" " + ResImg3D.L_MILLIMETERS));
        PanelFactory.setDockedLookAndFeel(oi23);

        sleevePanel.add(oi23);
        JPanel oi24 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        oi24.setOpaque(false);
        oi24.add(Box.createHorizontalGlue());
        oi24.add(new JLabel(ResImg3D.L_SLEEVE_HOLDER_DISTANCE + " "));
        oi24.add(offset);
        offsetIncPanel = new IncrementPanel(offset, 0.1);
        oi24.add(offsetIncPanel);
        oi24.add(new JLabel(" " + ResImg3D.L_MILLIMETERS));
        PanelFactory.setDockedLookAndFeel(oi24);

        sleevePanel.add(oi24);
        // The implant list and arrays are refreshed before the lock listener is attached.
        refreshImplantsUIAndArrays(false);
        lockValues.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // Locking disables only the diameter, height and offset increment buttons. The
                // wall thickness buttons and the text fields stay editable.
                diameterIncPanel.setEnabled(!lockValues.isSelected());
                heightIncPanel.setEnabled(!lockValues.isSelected());
                offsetIncPanel.setEnabled(!lockValues.isSelected());
            }
        });

        JPanel previewPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        previewPanel.setOpaque(false);
        JPanel editPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        editPanel.setOpaque(false);
        JPanel createPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        createPanel.setOpaque(false);

        normal_quality = new JRadioButton("Normal");
        high_quality = new JRadioButton("High");
        ButtonGroup bgq = new ButtonGroup();
        bgq.add(normal_quality);
        bgq.add(high_quality);
        normal_quality.setSelected(true);
        PanelFactory.createRoundShadedBorder(normal_quality, false);
        PanelFactory.createRoundShadedBorder(high_quality, false);
        previewPanel.add(Box.createVerticalStrut(8));
        JPanel radiosq = new JPanel();
        radiosq.setOpaque(false);
        radiosq.setLayout(new BoxLayout(radiosq, BoxLayout.X_AXIS));
        JLabel ql = new JLabel("Quality ");
        PanelFactory.setDockedLookAndFeel(ql);
        radiosq.add(ql);
        radiosq.add(normal_quality);
        radiosq.add(high_quality);
        radiosq.setAlignmentX(Box.LEFT_ALIGNMENT);
        radiosq.setAlignmentY(Box.TOP_ALIGNMENT);

        removeThin = new JCheckBox(ResImg3D.L_GUIDE_REMOVE_SHARP_EDGES);
        removeThin.setSelected(false);
        PanelFactory.setDockedLookAndFeel(removeThin);
        previewPanel.add(removeThin);
        UsageTrackingTools.register(removeThin, "ResImg3D.L_GUIDE_REMOVE_SHARP_EDGES", "GuideCreation");
        autoTrim = new JCheckBox("Automatically Trim Edges");
        autoTrim.setSelected(false);
        PanelFactory.setDockedLookAndFeel(autoTrim);
        UsageTrackingTools.register(autoTrim, "Automatically trim edges", "GuideCreation");

        keepMax = new JCheckBox("Keep Largest Connected");
        keepMax.setSelected(true);
        PanelFactory.setDockedLookAndFeel(keepMax);
        UsageTrackingTools.register(keepMax, "Keep Largest Connected", "GuideCreation");

        previewPanel.add(Box.createVerticalStrut(8));
        m_SetMaterialMode = new JToggleButton(ResImg3D.L_GUIDE_REMOVE_MATERIAL);
        m_SetMaterialMode.setOpaque(false);
        m_SetMaterialMode.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // Material removal and support bar modes exclude each other, and an open text
                // dialog is closed.
                m_SetStrutMode.setSelected(false);
                m_RendererPanel.m_RayTracingPanel.setDrawMode(m_SetMaterialMode.isSelected(), false, false, true, false, false, GuideCreation.this, true);
                if (text_dialog != null)
                    text_dialog.dispose();
                m_FillMode = true;
            }
        });
        PanelFactory.createRoundShadedBorder(m_SetMaterialMode, false);

        UsageTrackingTools.register(m_SetMaterialMode, "ResImg3D.L_GUIDE_REMOVE_MATERIAL", "GuideCreation");

        m_SetStrutMode = new JToggleButton(ResImg3D.L_GUIDE_ADD_SUPPORT_BAR);
        m_SetStrutMode.setOpaque(false);
        m_SetStrutMode.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                m_SetMaterialMode.setSelected(false);
                m_RendererPanel.m_RayTracingPanel.setDrawMode(m_SetStrutMode.isSelected(), false, false, false, true, false, GuideCreation.this, true);
                if (text_dialog != null)
                    text_dialog.dispose();
                m_FillMode = true;
            }
        });
        PanelFactory.createRoundShadedBorder(m_SetStrutMode, false);

        UsageTrackingTools.register(m_SetStrutMode, "ResImg3D.L_GUIDE_ADD_SUPPORT_BAR", "GuideCreation");

        m_UndoGuide = new JButton(ResImg.L_EDIT_UNDO);
        m_UndoGuide.setOpaque(false);
        m_UndoGuide.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                m_OptionsDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                m_RendererPanel.m_RayTracingPanel.undoRemoveMode(true);
                m_OptionsDialog.setCursor(Cursor.getDefaultCursor());
            }
        });
        PanelFactory.createRoundShadedBorder(m_UndoGuide, false);

        UsageTrackingTools.register(m_UndoGuide, "ResImg.L_EDIT_UNDO", "GuideCreation");

        m_RedoGuide = new JButton(ResImg.L_EDIT_REDO);
        m_RedoGuide.setOpaque(false);
        m_RedoGuide.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                m_OptionsDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                m_RendererPanel.m_RayTracingPanel.redoRemoveMode(true);
                m_OptionsDialog.setCursor(Cursor.getDefaultCursor());
            }
        });
        PanelFactory.createRoundShadedBorder(m_RedoGuide, false);

        UsageTrackingTools.register(m_RedoGuide, "ResImg.L_EDIT_REDO", "GuideCreation");

        m_ResetGuide = new JButton(ResImg.L_EDIT_REVERT);
        m_ResetGuide.setOpaque(false);
        m_ResetGuide.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                m_OptionsDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                m_RendererPanel.m_RayTracingPanel.revertRemoveMode();
                m_OptionsDialog.setCursor(Cursor.getDefaultCursor());
            }
        });
        PanelFactory.createRoundShadedBorder(m_ResetGuide, false);

        UsageTrackingTools.register(m_ResetGuide, "ResImg.L_EDIT_REVERT", "GuideCreation");
        
        previewButton = new JButton(ResImg3D.L_GUIDE_PREVIEW);
        previewButton.setOpaque(false);
        PanelFactory.createRoundShadedBorder(previewButton, false);
        previewPanel.add(previewButton);
        JPanel createPanelShowHide = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        createPanelShowHide.setOpaque(false);

        showButton = new JToggleButton(ResImg3D.L_GUIDE_SHOW_ONLY_GUIDE);
        showButton.setOpaque(false);
        showButton.setEnabled(false);
        PanelFactory.createRoundShadedBorder(showButton, false);

        hideButton = new JToggleButton(ResImg3D.L_GUIDE_HIDE);
        hideButton.setOpaque(false);
        hideButton.setEnabled(false);

        ActionListener showAction = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                hideButton.setSelected(false);
                // Show-only-guide and hide deselect each other. Show-only hides the annotation
                // overlay while it is selected.
                m_RendererPanel.setThreshold(1010, false);
                m_RendererPanel.showAnnotationOverlay(!showButton.isSelected());
            }
        };
        showButton.addActionListener(showAction);
        UsageTrackingTools.register(showButton, "ResImg3D.L_GUIDE_SHOW_ONLY_GUIDE", "GuideCreation");

        ActionListener hideAction = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                int n_threshold;
                // Hide switches the threshold between 4095 when selected and 1010 when not, and
                // always keeps annotations visible.
                if (hideButton.isSelected())
                {
                    n_threshold = 4095;
                }
                else
                {
                    n_threshold = 1010;
                }
                m_RendererPanel.setThreshold(n_threshold, false);
                m_RendererPanel.showAnnotationOverlay(true);
                showButton.setSelected(false);
            }
        };
        hideButton.addActionListener(hideAction);
        UsageTrackingTools.register(hideButton, "ResImg3D.L_GUIDE_HIDE", "GuideCreation");

        ActionListener previewAction = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // The draw toggles are cleared before setDrawMode so it receives false. Fields are
                // parsed here on the event thread before the worker starts, so the calculation
                // sees the current parameters.
                showButton.setSelected(false);
                hideButton.setSelected(false);
                m_OptionsDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                setDrawMode.setSelected(false);
                setAreaDrawMode.setSelected(false);
                m_RendererPanel.m_RayTracingPanel.setDrawMode(setDrawMode.isSelected(), false, false, false, false, false, GuideCreation.this, false);
                m_RendererPanel.m_RayTracingPanel.setSmoothing(false, false);
                m_RendererPanel.m_RayTracingPanel.getRayTracerData().clearSmoothedData();
                parseTextFields(-1, false);
                // Guide calculation runs off the event thread
                Thread calc = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A final run keeps the voxel buffer, guide text and removal edits from
                        // the previous preview, so the created guide includes the manual changes.
                        // A plain preview discards all three and starts from scratch.
                        if (!m_FinalFlag)
                        {
                            m_VoxelBuf = null;
                            m_RendererPanel.m_RayTracingPanel.clearGuideTextBuffer();
                            m_RendererPanel.m_RayTracingPanel.revertRemoveMode();
                        }
                        // Preview and Create stay disabled while calcGuide runs, so a second
                        // calculation cannot be started on top of the first.
                        previewButton.setEnabled(false);
                        createButton.setEnabled(false);
                        calcGuide();
                        showButton.setEnabled(true);
                        hideButton.setEnabled(true);
                        previewButton.setEnabled(true);
                        createButton.setEnabled(true);
                        enableModifyTools(true);
                        // Only after a final run are the used parameters saved, and only then is
                        // guide mode left with isCancel false. The preview preset below is never
                        // applied in that case, and the report may follow on exit.
                        if (m_FinalFlag)
                        {
                            saveUsedParametersToSettings();
                            m_UI.archMode(false, false);
                            return;
                        }
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // This preset is used for viewing a previewed guide. The render
                                // quality is set afterwards, because the preset is applied first.
                                RendPreset rp2 = new RendPreset();
                                rp2.setThreshold(1010);
                                rp2.setMode(3);
                                rp2.setTransparency(1);
                                rp2.setBrightness(2000);
                                rp2.setContrast(3000);
                                rp2.setGamma(2.5);
                                rp2.setPointArray(new Point2D.Double[]{new Point2D.Double(0.0, 10.0), new Point2D.Double(0.1, 10.0), new Point2D.Double(0.5, 10.0), new Point2D.Double(1.0, 10.0)});
                                rp2.setColorArray(new Color[]{new Color(0f, 0f, 0f), new Color(0f, 0f, 1f), new Color(0f, 0.5f, 1f), new Color(1f, 1f, 1f)});
                                rp2.setSmoothing(true);
                                RendOptions.setPreset(m_UI, m_ImageController, m_RendererPanel, rp2);
                                m_RendererPanel.updateJava3D();
                                m_RendererPanel.m_RayTracingPanel.m_RendQual = 2;
                                m_OptionsDialog.setCursor(Cursor.getDefaultCursor());
                                m_SetMaterialMode.setEnabled(true);
                                // The selection is detached while the coordinates are recomputed
                                // at gen_scale 1.0, then put back. calcTransformedCoords therefore
                                // runs with no selection, and the user's painted triangles survive
                                // the preview.
                                byte[] old_tris = m_SelectedTriangles;
                                transformed_coords = null;
                                m_SelectedTriangles = null;
                                gen_scale = 1.0;                                
                                calcTransformedCoords(m_TriangleArray, m_Transform, true);
                                m_SelectedTriangles = old_tris;
                            }
                        });
                    }
                });
                calc.start();
                
            }
        };
        previewButton.addActionListener(previewAction);
        UsageTrackingTools.register(previewButton, "ResImg3D.L_GUIDE_PREVIEW", "GuideCreation");
        PanelFactory.createRoundShadedBorder(hideButton, false);
        previewPanel.add(Box.createVerticalStrut(4));
        previewPanel.add(createPanelShowHide);
        createPanelShowHide.add(showButton);
        createPanelShowHide.add(Box.createHorizontalStrut(4));
        createPanelShowHide.add(hideButton);

        JPanel createPanelUndo = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        createPanelUndo.setOpaque(false);
        createPanelUndo.add(m_UndoGuide);
        createPanelUndo.add(Box.createHorizontalStrut(8));
        createPanelUndo.add(m_RedoGuide);
        createPanelUndo.add(Box.createHorizontalStrut(8));
        createPanelUndo.add(m_ResetGuide);

        JPanel createText = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        createText.setOpaque(false);
        m_EditText = new JButton(ResImg3D.L_GUIDE_ADD_TEXT);
        m_EditText.setOpaque(false);
        m_EditText.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                m_SetStrutMode.setSelected(false);
                m_SetMaterialMode.setSelected(false);
                // The second call leaves the panel in the material-removal draw mode before the
                // text dialog opens.
                m_RendererPanel.m_RayTracingPanel.setDrawMode(false, false, false, false, true, false, GuideCreation.this, true);
                m_RendererPanel.m_RayTracingPanel.setDrawMode(false, false, false, true, false, false, GuideCreation.this, true);
                addText();
            }
        });
        PanelFactory.createRoundShadedBorder(m_EditText, false);
        createText.add(m_EditText);
        UsageTrackingTools.register(m_EditText, "ResImg3D.L_GUIDE_ADD_TEXT", "GuideCreation");

        editPanel.add(Box.createVerticalStrut(8));
        editPanel.add(m_SetMaterialMode);
        JPanel strut_options = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        strut_options.setOpaque(false);
        strut_diam = new RxTextField(8, 5, 4);
        strut_diam.setText(Float.toString(strut_diameter));
        strut_diam.setMaxValue(10.0);
        strut_diam.setMinValue(0.4);
        JPanel ois11 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        ois11.setOpaque(false);
        ois11.add(Box.createHorizontalGlue());
        ois11.add(new JLabel(ResImg3D.L_GUIDE_SUPPORT_DIAMETER + " "));
        ois11.add(strut_diam);
        ois11.add(new IncrementPanel(strut_diam, 0.1, false, true));
        ois11.add(new JLabel(" " + ResImg3D.L_MILLIMETERS));
        PanelFactory.setDockedLookAndFeel(ois11);
        m_SetStrutMode.setAlignmentY(Box.TOP_ALIGNMENT);
        ois11.setAlignmentY(Box.TOP_ALIGNMENT);
        strut_options.add(m_SetStrutMode);
        strut_options.add(Box.createHorizontalStrut(8));
        strut_options.add(ois11);
        editPanel.add(strut_options);

        editPanel.add(createPanelUndo);
        editPanel.add(Box.createVerticalStrut(8));
        editPanel.add(createText);
        createButton = new JButton(ResImg3D.L_GUIDE_CREATE);
        createButton.setOpaque(false);
        createButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // Creation proceeds only if the disclaimer is accepted. It then sets m_FinalFlag
                // and reuses the preview action, so the same calculation path produces the final
                // guide.
                if (!showDisclaimer())
                    return;
                m_FinalFlag = true;
                previewAction.actionPerformed(ae);

            }
        });
        UsageTrackingTools.register(createButton, "ResImg3D.L_GUIDE_CREATE", "GuideCreation");
        PanelFactory.createRoundShadedBorder(createButton, false);

        JPanel createInnerPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        createInnerPanel.setOpaque(false);
        createInnerPanel.add(createButton);
        JButton cancelButton = new JButton(ResBase.L_CANCEL);
        cancelButton.setOpaque(false);
        cancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // If nothing has been computed or recoloured yet (no colour backup and no voxel
                // buffer), cancelling needs no confirmation.
                if ((m_ColorBackup == null) && (m_VoxelBuf == null))
                {
                    m_UI.archMode(false, true);
                    return;
                }
                int v = JOptionPane.showConfirmDialog(m_UI, ResImg3D.MSG_CANCEL_GUIDE_DESIGN, ResImg3D.L_CANCEL_GUIDE_DESIGN, JOptionPane.YES_NO_OPTION);
                if (v == JOptionPane.YES_OPTION)
                    m_UI.archMode(false, true);
            }
        });
        UsageTrackingTools.register(cancelButton, "ResBase.L_CANCEL", "GuideCreation");
        PanelFactory.createRoundShadedBorder(cancelButton, false);
        createInnerPanel.add(Box.createHorizontalGlue());
        createInnerPanel.add(cancelButton);
        createPanel.add(Box.createVerticalStrut(8));
        createPanel.add(createInnerPanel);
        JPanel panelChecks = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        panelChecks.setOpaque(false);
        exportModel = new JCheckBox(ResImg3D.L_GUIDE_EXPORT_STL);
        exportModel.setSelected(true);
        PanelFactory.setDockedLookAndFeel(exportModel);
        createPanel.add(Box.createVerticalStrut(8));
        panelChecks.add(exportModel);
        UsageTrackingTools.register(exportModel, "ResImg3D.L_GUIDE_EXPORT_STL", "GuideCreation");

        generateReport = new JCheckBox(ResImg3D.L_GUIDE_EXPORT_PDF);
        generateReport.setSelected(true);
        PanelFactory.setDockedLookAndFeel(generateReport);
        panelChecks.add(generateReport);
        createPanel.add(panelChecks);
        
        UsageTrackingTools.register(generateReport, "ResImg3D.L_GUIDE_EXPORT_PDF", "GuideCreation");
        
        exportTo3DPrint = new JCheckBox(ResImg3D.L_GUIDE_PRINT_CREO);
        exportTo3DPrint.setSelected(false);
        PanelFactory.setDockedLookAndFeel(exportTo3DPrint);
        UsageTrackingTools.register(exportTo3DPrint, "ResImg3D.L_GUIDE_PRINT_CREO", "GuideCreation");

        JButton createwButton = new JButton("WYSIWYG");
        createwButton.setOpaque(false);
        createwButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                createModel();
                m_UI.archMode(false, false);
            }
        });
        PanelFactory.createRoundShadedBorder(createwButton, false);
        UsageTrackingTools.register(createwButton, "WYSIWYG", "GuideCreation");
        m_Progress = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
        m_Progress.setOpaque(false);
        createPanel.add(Box.createVerticalStrut(8));
        createPanel.add(m_Progress);
        Dimension di = m_Progress.getPreferredSize();
        di.width = 251;
        m_Progress.setMinimumSize(di);
        m_Progress.setSize(di);
        m_Progress.setPreferredSize(di);
        m_Progress.setMaximumSize(di);
        m_Progress.setAlignmentX(Box.LEFT_ALIGNMENT);
        m_Progress.setAlignmentY(Box.TOP_ALIGNMENT);
        PanelFactory.setTitleBorder(insertionPanel, ResImg3D.L_GUIDE_STEP1_INSERTION_DIRECTION);
        layout.add(insertionPanel);
        layout.add(Box.createVerticalStrut(8));
        PanelFactory.setTitleBorder(drawingPanel, ResImg3D.L_GUIDE_STEP2_ACTIVE_AREA);
        layout.add( drawingPanel);
        layout.add(Box.createVerticalStrut(8));
        PanelFactory.setTitleBorder(guideOptionsPanel, ResImg3D.L_GUIDE_STEP3_GUIDE_OPTIONS);
        layout.add(guideOptionsPanel);
        layout.add(Box.createVerticalStrut(8));
        PanelFactory.setTitleBorder(sleevePanel, ResImg3D.L_GUIDE_STEP4_HOLDER_PARAMETERS);
        layout.add(sleevePanel);
        layout.add(Box.createVerticalStrut(8));
        PanelFactory.setTitleBorder(previewPanel, ResImg3D.L_GUIDE_STEP5_PREVIEW);
        layout.add(previewPanel);
        layout.add(Box.createVerticalStrut(8));
        PanelFactory.setTitleBorder(editPanel, ResImg3D.L_GUIDE_STEP6_MODIFY);
        layout.add(editPanel);
        layout.add(Box.createVerticalStrut(8));
        PanelFactory.setTitleBorder(createPanel, ResImg3D.L_GUIDE_STEP7_FINALIZE);
        layout.add(createPanel);
        
        LayoutTools.makeSameSize(new JComponent[]
        {
            insertionPanel,guideOptionsPanel,sleevePanel,previewPanel,editPanel,createPanel}, (short) 1);
        m_OptionsDialog.m_OutermostPanel.add(layout);

        m_OptionsDialog.pack();
        Point p = m_UI.getLocationOnScreen();
        Dimension ss = m_UI.getSize();
        Dimension cs = m_OptionsDialog.getSize();
        // The dialog is placed at the right edge of the UI with a 10 px inset, 125 px above its
        // top. For example, with the UI at x 100 and width 1200 and a dialog width 300, x is 990.
        m_OptionsDialog.setLocation(p.x + ss.width - cs.width - 10, p.y - 125);
        // Bounding box of the dental model in voxel coordinates
        float lminz = 999999, lmaxz = -999999;
        float lminy = 999999, lmaxy = -999999;
        float lminx = 999999, lmaxx = -999999;
        Vector<ControlledOverlay3D> css = m_RendererPanel.getCubeRenderer().getControlledShapes();
        for (ControlledOverlay3D c : css)
        {
            if (!(c instanceof ControlledOverlay3D) || (!c.isDentalModel()) || (!c.isVisible()))
                continue;
            Shape3D shape = c.getShape();
            Geometry geom = shape.getGeometry();
            if (geom instanceof IndexedTriangleArray)
            {

                IndexedTriangleArray ta = (IndexedTriangleArray) geom;
                Transform3D tf = new Transform3D();
                c.getTransform(tf);
                int i = ta.getVertexCount();
                Point3f coords3f[] = getCoordinates(ta);
                float zm1 = (getVoxelCube().getSizeZ() - 1);
                for (int j = 0; j < i; j++)
                {
                    // Transforms and rescales the returned points in place. The values feed only
                    // the min/max search and the debug log.
                    tf.transform(coords3f[j]);
                    coords3f[j].z /= pixelsize;
                    coords3f[j].y /= pixelsize;                    
                    coords3f[j].x /= pixelsize;
                    coords3f[j].z = zm1 - coords3f[j].z;
                    if (coords3f[j].z < lminz)
                        lminz = coords3f[j].z;
                    if (coords3f[j].z > lmaxz)
                        lmaxz = coords3f[j].z;

                    if (coords3f[j].y < lminy)
                        lminy = coords3f[j].y;
                    if (coords3f[j].y > lmaxy)
                        lmaxy = coords3f[j].y;

                    if (coords3f[j].x < lminx)
                        lminx = coords3f[j].x;
                    if (coords3f[j].x > lmaxx)
                        lmaxx = coords3f[j].x;
                }
            }
        }
        RxLogWriter.LOG.debug("BOUNDING BOX1:" + "X:" + lminx + "-" + lmaxx + " " + "Y:" + lminy + "-" + lmaxy + " Z:" + lminz + "-" + lmaxz);
        // The second entry is preselected whenever the implant list has more than one entry.
        if (implant_list.size() > 1)
            implant_selection.setSelectedIndex(1);

        // Create the printer presets once
        String created = RxSettings.getGS(RxSettings.KEY_GS_GUIDE_CUSTOM_3D_PRINTER_CREATED, "0");
        if (!created.equals("1"))
        {            
            addCustomPrinterWithCurrentParameters();            
            RxSettings.insertOrUpdateSettingToGlobalSettings(2105, "1", m_baseProxy);
        }
        populate3DPrinterCombo();
        if (printer_selection.getItemCount() > 0)
        {
            // This is the user's last printer name from key 2106. An empty value selects the first
            // entry. A name missing from this non-editable combo leaves the current selection
            // unchanged.
            String n = (String) RxSettings.getUserSpecificSettingFromGlobalSettings(2106, "", m_currentUser.getPersonID());
            if (n.length() > 0)
                printer_selection.setSelectedItem(n);
            else
                printer_selection.setSelectedIndex(0);

        }
        // Deferred so the dialog is fully laid out before it is shown. The initial insertion
        // direction comes from the average implant orientation, and the sleeves are built from the
        // parsed fields.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                m_UI.maximizeR();
                m_UI.enableRestoreR(false);
                m_OptionsDialog.setVisible(true);
                m_InsertionDirection = getAveImplantOrientation();
                calcInsertion(false);
                parseTextFields(-1, false);
                updateSleeves();
                m_UI.m_NerveObjGrp.eyeSelected(false);
                m_UI.m_ProfaceObjGrp.eyeSelected(false);
                m_UI.m_ProfaceObjGrp.allEyesSelected(false);
                m_UI.m_AnnotationObjBGrp.eyeSelected(false);
                m_UI.m_SegmentedToothObjGrp.eyeSelected(false);
                m_RendererPanel.updateJava3D();
            }
        });
        // Threshold 4095 and the dark background are set for the session. The previous background
        // is kept in old_rend_color and put back on exit.
        m_UI.m_RendThresholdSlider.setValue(4095);
        old_rend_color = m_RendererPanel.m_RayTracingPanel.m_BGColor;
        m_RendererPanel.m_RayTracingPanel.m_BGColor = QuickColorChooser.DARK_MODE;
        // Modify tools stay disabled until a preview has produced a guide.
        enableModifyTools(false);

        return true;
    }

	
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
						(float)(sleevi.getRotation()/(Math.PI/180)));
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

	
	
	static int pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);


	boolean agree = false;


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


	private void addText() {
		// Without a voxel buffer from the preview there is nothing to draw text into, so no dialog
		// is opened.
		if(m_VoxelBuf == null) {
			RxLogWriter.LOG.debug("no guide design buffer from preview to use");
			return;
		}
		final JTextArea text = new JTextArea();
		
		
		text_dialog = new RxDialog(m_UI.getMainFrame(), ResImg3D.L_GUIDE_TEXT_DRAG, false, false, true) {
			public void onOK() {
				dispose();
			}
			public int getHelpCode() {
				return -1;
			}
		};
		
		text.setMinimumSize(new Dimension(5, 5));
		text.setOpaque(false);
		
		text_dialog.setSize(420, 230);
		text_dialog.setMinimumSize(new Dimension(220, 130));
		JButton cancel = new JButton(ResBase.L_CANCEL);
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				text_dialog.dispose();
			}
		});
		UsageTrackingTools.register(cancel, "ResBase.L_CANCEL", "GuideCreation");
		
		JButton create = new JButton(ResImg3D.L_GUIDE_TEXT_CREATE);
		

		text_dialog.setBackground(Color.BLACK);
		
		create.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// The 5 by 5 limit matches the text area's minimum size. A smaller region closes
				// the dialog without drawing.
				Dimension d = text.getSize();
				if(d.width >= 5 && d.height >= 5) {

					BufferedImage bo = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
					Graphics2D g2 = bo.createGraphics();
					text.paint(g2);
					g2.dispose();

					int xoff = 0;
					int yoff = 0;
					// The text is placed at its on-screen offset from the render panel, so it
					// lands where the translucent dialog shows it over the view.
					Point p1 = m_RendererPanel.m_RayTracingPanel.getLocationOnScreen();
					Point p2 = text.getLocationOnScreen();
					xoff = p2.x - p1.x;
					yoff = p2.y - p1.y;
					
					Point3d offset = new Point3d(0.0, 0.0, 0.0);
					
					// The undo buffer is truncated before drawPixels modifies the volume.
					m_RendererPanel.m_RayTracingPanel.truncateUndoBuffer();
					m_RendererPanel.m_RayTracingPanel.drawPixels(bo, xoff, yoff, null, null, offset,true);
					m_RendererPanel.m_RayTracingPanel.refresh3D();
					
					text_dialog.dispose();
				} else {
					RxLogWriter.LOG.debug("GuideCreation:text region too small");
					text_dialog.dispose();
				}
			}
		});
		UsageTrackingTools.register(create, "ResImg3D.L_GUIDE_TEXT_CREATE", "GuideCreation");

		PanelFactory.createRoundShadedBorder(cancel, false);
		PanelFactory.createRoundShadedBorder(create, false);
		JPanel base = new JPanel();
		base.setLayout(new BorderLayout());
		
		JPanel cancelCreate = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		cancelCreate.setOpaque(false);
		cancelCreate.add(Box.createHorizontalGlue());
		cancelCreate.add(create);
		cancelCreate.add(Box.createHorizontalStrut(8));
		cancelCreate.add(cancel);
		
		cancelCreate.setMinimumSize(cancelCreate.getPreferredSize());
		
		text.setForeground(Color.WHITE);
		text.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 64f));

		String patient_name = m_UI.m_Img3DModule.m_CPatient.getName(RxSettings.getGN(RxSettings.KEY_GN_PERSON_NAME_DISPLAY_ORDER, 0));

		String dispID;
		// pidUsage 0 shows the external ID, 1 shows the person's other ID, and any other value
		// shows the numeric person ID.
		if(pidUsage == 0) {
			dispID = m_UI.m_Img3DModule.m_CPatient.getExternalID();
		} else if(pidUsage == 1) {
			dispID = m_UI.m_Img3DModule.m_CPatient.getPerson().getOtherID();
		} else {
			dispID = Integer.toString(m_UI.m_Img3DModule.m_CPatient.getPersonID());
		}
		text.setText(dispID + "\n" + patient_name);
		text.setCaretColor(Color.WHITE);
		text.setAlignmentX(Component.LEFT_ALIGNMENT);
		text.setAlignmentY(Component.TOP_ALIGNMENT);
		base.add(text, BorderLayout.CENTER);
		base.add(cancelCreate, BorderLayout.SOUTH);
		base.setOpaque(false);
		text_dialog.m_OutermostPanel.add(base);
		text.setBorder(null);
		text_dialog.setResizable(true);
		text_dialog.setVisible(true);
		
		// Opacity is set after the dialog is shown, through reflection. If the class or method is
		// not available, the failure is only logged and the dialog stays opaque.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// make the window translucent
				try {
					Class<?> awtUtilitiesClass = Class.forName("com.sun.awt.AWTUtilities");
					Method mSetWindowOpacity = awtUtilitiesClass.getMethod("setWindowOpacity", Window.class, float.class);
					mSetWindowOpacity.invoke(null, text_dialog, 0.5f);
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}
			}
		});
	}





	/**
	 * Trilinear interpolation between two adjacent z slices. The (int) casts truncate toward zero,
	 * so coordinates between -1 and 0 fall on index 0.
	 */
	public double interp(double xdd, double ydd, double zdd, int[][] data, int xsize) {
		int noxif = (int)xdd;
		int noyif = (int)ydd;
		int nozif = (int)zdd;
		double xd = xdd - noxif;
		double yd = ydd - noyif;
		double zd = zdd - nozif;

		// Slices are row-major: data[z][y * xsize + x]. offs3 is the (x+1, y+1) neighbour and
		// offs3 - 1 is (x, y+1). For example, x = 2.25, y = 3.5, xsize = 10 gives offs1 = 32 and
		// offs3 = 43.
		int offs1 = xsize * noyif + noxif;
		int offs3 = offs1 + xsize + 1;
		
		int nozifm1 = nozif + 1;
		
		if(nozif >= 0 && nozifm1 < data.length && offs1 >= 0 && offs3 < data[nozif].length && data[nozif] != null && data[nozifm1] != null) { 
			double omzd = 1.0 - zd;
			double omyd = 1.0 - yd;
			return ((data[nozif][offs1] * omzd + 
					data[nozifm1][offs1] * zd) * omyd +
				   (data[nozif][offs3 - 1] * omzd +
					data[nozifm1][offs3 - 1] * zd) * yd)
							* (1.0 - xd) + 
					(
					(
					 data[nozif][offs1 + 1] * omzd +
					 data[nozifm1][offs1 + 1] * zd) * omyd +
					(data[nozif][offs3] * omzd +
					 data[nozifm1][offs3] * zd) * yd) * xd;
		} else {
			// When the full 2x2x2 cell is not available, the lower-corner sample is returned
			// without interpolation. -1.0 means even that sample is out of range.
			if(nozif >= 0 && nozif < data.length && offs1 >= 0 && offs1 < data[nozif].length) { 
				return data[nozif][offs1];
			}
		}
		return -1.0;
	}


	
	/**
	 * Same interpolation as the int version, for short slice data.
	 */
	public double interp(double xdd, double ydd, double zdd, short[][] data, int xsize) {
		int noxif = (int)xdd;
		int noyif = (int)ydd;
		int nozif = (int)zdd;
		double xd = xdd - noxif;
		double yd = ydd - noyif;
		double zd = zdd - nozif;

		int offs1 = xsize * noyif + noxif;
		int offs3 = offs1 + xsize + 1;
		
		int nozifm1 = nozif + 1;
		if(nozif >= 0 && nozifm1 < data.length && offs1 >= 0 && offs3 < data[nozif].length && data[nozif] != null && data[nozifm1] != null) { 
			double omzd = (1.0 - zd);
			double omyd = 1.0 - yd;
			return ((data[nozif][offs1] * omzd + 
					data[nozifm1][offs1] * zd) * omyd +
				   (data[nozif][offs3 - 1] * omzd +
					data[nozifm1][offs3 - 1] * zd) * yd)
							* (1.0 - xd) + 
					(
					(
					 data[nozif][offs1 + 1] * omzd +
					 data[nozifm1][offs1 + 1] * zd) * omyd +
					(data[nozif][offs3] * omzd +
					 data[nozifm1][offs3] * zd) * yd) * xd;
		} else {
			if(nozif >= 0 && nozif < data.length && offs1 >= 0 && offs1 < data[nozif].length) { 
				return data[nozif][offs1];
			}
		}
		return -1.0;
	}

	
	int points = 0;

	int points2 = 0;

	int balls = 0;

	int goods = 0;

	int nosurf = 0;


	static final int GUIDE_SURFACE = 4000;

	
	private void rasterizeShapeOntoVoxelBuffer(
			int cpus,
			final double minDir,
			final double maxDir,
			final double fminx,
			final double fminy,
			final double fminz,
			final double step,
			final int bi_w,
			final int bi_h,
			final GeneralPath[] dir_paths,
			final RxVector3 vecUcMask,
			final Shape3DCalculationCache cache,
			final Shape3D shape,
			final Transform3D transform,
			final RxVector3 unitWidth,
			final RxVector3 unitHeight,
			final RxVector3 unitDepth,
			final int xSize,
			final int ySize,
			final int zSize,
			final double gen_scale,
			final double draw_gen_scale,
			final double draw_offset,
			final double foff,
			final double drawxoff,
			final int ball_radius,
			final int gap_radius,
			final int[][] voxelii,
			final int[][] voxelcc,
			final int principleDir,
			final GuideParams params
			) {
		
		// The cpus argument is replaced by the processor count, so the value the caller passes has
		// no effect.
		cpus = Runtime.getRuntime().availableProcessors();
		Future[] myFutures = new Future[cpus];
		for(int t = 0; t < cpus;t++) {
			// one task per processor, each covering its own range of directions
					final double startDir = minDir + t * step;
					// The last task runs to maxDir so that the remainder left by the step is still
					// processed. For example, minDir = 10, maxDir = 110, step = 25, 4 CPUs gives
					// tasks of [10, 35), [35, 60), [60, 85) and [85, 110).
					final double stopDir = t == cpus - 1 ? maxDir : (t + 1) * step + minDir;
					Runnable exec = new Runnable() {
						public void run() {
					// Each task owns its own slice image, mapper and coordinate array, so tasks
					// share no drawing state.
					BufferedImage dir_slice = new BufferedImage(bi_w, bi_h, BufferedImage.TYPE_BYTE_GRAY);
					int[] coordMapper = new int[3];
					initializeCoordinateMapper(coordMapper, principleDir);
					
					double k1[] = new double[3];
					
					double valDir = startDir;
					for(; valDir < stopDir;valDir += 1) {
						RxVector3 uc =
								new RxVector3(valDir / gen_scale * vecUcMask.x, valDir / gen_scale * vecUcMask.y,
										valDir / gen_scale * vecUcMask.z);
						// 2.1 get the intersection plane between the shape and the normal direction from axial, sagittal or
						// frontal
						GeneralPath gp =
								RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, transform, pixelsize, unitWidth,
										unitHeight, unitDepth, uc, xSize, ySize, zSize);
						// The slot is the direction rounded to the nearest index relative to
						// minDir. Only the first path stored for a slot is kept.
						int slot = (int)(valDir - minDir + 0.5);
						if(dir_paths[slot] == null) {
							dir_paths[slot] = gp;
						}
						
						Graphics2D g2 = dir_slice.createGraphics();
						g2.setColor(Color.WHITE);
						g2.translate(draw_offset, 0.0);
						if(draw_gen_scale > 1.0) {
							g2.scale(draw_gen_scale, draw_gen_scale);
						}
						g2.draw(gp);
						g2.dispose();

						byte[] bdata = ((DataBufferByte)dir_slice.getRaster().getDataBuffer()).getData();
						
						for(int iy = 0;iy < bi_h;iy++) {
							double diy = iy;
							for(int ix = 0;ix < bi_w;ix++) {
								double dix = ix;
								if(bdata[iy * bi_w + ix] > 0) {
									
									// coordMapper sends direction, row and column to the z, y or x
									// slot that fits the principal direction. The lines below then
									// round each coordinate to the nearest voxel.
									k1[coordMapper[0]] = valDir;
									k1[coordMapper[1]] = diy;
									k1[coordMapper[2]] = dix;
									
									int kiz = (int) (k1[0] - fminz + foff + 0.5);
									int kiy = (int) (k1[1] - fminy + foff + 0.5);
									int kix = (int) (k1[2] - fminx - drawxoff + foff + 0.5);

									addBallHere(kiz, kiy, kix, ball_radius, gap_radius, voxelii, voxelcc, 0);
									
								}
							}
						}
						/* erase dir_slice */
						Arrays.fill(bdata, (byte)0);

						prog += pstep;
						if(params.progressBar != null) params.progressBar.setValue((int)prog);
					}
						}};
					myFutures[t] = m_ThreadPool.submit(exec);
		}

		// Waits for every task, so the voxel buffers are complete when the method returns.
		for(int t = 0; t < cpus;t++) {
			try {
				myFutures[t].get();
			} catch(Exception e1) {

			}
		}
	}


	private void rasterizeFullShapeOntoVoxelBuffer(
			int cpus,
			final double minDir,
			final double maxDir,
			final double fminx,
			final double fminy,
			final double fminz,
			final double step,
			final int bi_w,
			final int bi_h,
			final GeneralPath[] dir_paths,
			final RxVector3 vecUcMask,
			final Shape3DCalculationCache cache,
			final Shape3D shape,
			final Vector4f[][] vec_vol,
			final Transform3D transform,
			final RxVector3 unitWidth,
			final RxVector3 unitHeight,
			final RxVector3 unitDepth,
			final int xs,
			final int ys,
			final int zs,
			final int xSize,
			final int ySize,
			final int zSize,
			final double gen_scale,
			final double draw_gen_scale2,
			final double draw_offset,
			final double foff,
			final double drawxoff,
			final double pixelCentererX,
			final double pixelCentererY,
			final double pixelCentererZ,
			final short[][] voxelbaf,
			 final int principleDir,
			final GuideParams params
			) {
		
		cpus = Runtime.getRuntime().availableProcessors();
		Future[] myFutures = new Future[cpus];
		for(int t = 0; t < cpus;t++) {
			// one task per processor, each covering its own range of directions
					final double startDir = minDir - 100 + t * step;
					final double stopDir = t == cpus - 1 ? maxDir + 100 : (t + 1) * step + (minDir - 100);
					Runnable exec = new Runnable() {
						public void run() {
							try {
								BufferedImage dir_slice = new BufferedImage(bi_w, bi_h, BufferedImage.TYPE_BYTE_GRAY);
								int[] coordMapper = new int[3];
								initializeCoordinateMapper(coordMapper, principleDir);

								double k1[] = new double[3];

								for(double dirVal = startDir; dirVal < stopDir;dirVal += 1) {
									RxVector3 uc =
											new RxVector3(vecUcMask.x * (dirVal / gen_scale), vecUcMask.y * (dirVal / gen_scale),
													vecUcMask.z * (dirVal / gen_scale));
									// 2.1 get the intersection plane between the shape and the normal direction from axial, sagittal or
									// frontal
									GeneralPath gp =
											RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, transform, pixelsize, unitWidth,
													unitHeight, unitDepth, uc, xs * 2, ys * 2, zs);
									// Slots can fall outside dir_paths because the range runs past
									// both ends, hence the bounds check.
									int slot = (int)(dirVal - minDir + 0.5);
									if(slot >= 0 && slot < dir_paths.length) {
										dir_paths[slot] = gp;
										RxLogWriter.LOG.debug(".");
									}
									Graphics2D g2 = dir_slice.createGraphics();
									g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
									g2.setColor(Color.WHITE);
									g2.translate(drawxoff, 0.0);
									if(draw_gen_scale2 > 1.0) {
										g2.scale(draw_gen_scale2, draw_gen_scale2);
									}
									g2.draw(gp);
									g2.dispose();

									byte[] bdata = ((DataBufferByte)dir_slice.getRaster().getDataBuffer()).getData();

									for(int iy = 0;iy < bi_h;iy++) {

										for(int ix = 0;ix < bi_w;ix++) {

											// Masked to 0..255 because Java bytes are signed and
											// anti-aliased edge pixels can exceed 127.
											int v = bdata[iy * bi_w + ix] & 0xff;
											if(v != 0) {
												k1[coordMapper[0]] = dirVal * 2;
												k1[coordMapper[1]] = (iy);
												k1[coordMapper[2]] = (ix - drawxoff);

												// Positions are doubled here and halved below, so
												// each image pixel lands at half a voxel step in row
												// and column. The intersection path is computed at
												// twice the size (xs * 2, ys * 2), which makes the
												// halving line up. For example, ix = 41 with
												// drawxoff = 1 gives k1[2] / 2 = 20.
												float fiz = (float)(k1[0] / 2 - fminz + foff);
												float fiy = (float)(k1[1] / 2 - fminy + foff);
												float fix = (float)(k1[2] / 2 - fminx + foff);
												int kiz = (int)(fiz + 0.5);
												int kiy = (int)(fiy + 0.5);
												int kix = (int)(fix + 0.5);

												// The voxel index is taken before this shift, so the
												// pixel centerers move only the stored positions,
												// never the chosen voxel.
												fiz = (float)(fiz + pixelCentererZ);
												fiy = (float)(fiy + pixelCentererY);
												fix = (float)(fix + pixelCentererX);

												// anti-aliased pixel intensity used as weight
												float w = (v / 255.0f);

												if(kiz >= 0 && kiy >= 0 && kix >= 0 && kiz < zSize && kiy < ySize && kix < xSize) {
													// Each voxel collects a sum of weighted positions
													// and the total weight in w, so x / w, y / w, z / w
													// is the weighted centroid. For example, hits of
													// weight 1.0 at x = 4.2 and 0.5 at x = 4.6 give (4.2
													// + 2.3) / 1.5 ≈ 4.33.
													if(vec_vol[kiz][kiy * xSize + kix] == null) {
														vec_vol[kiz][kiy * xSize + kix] = new Vector4f(fix * w, fiy * w, fiz * w, w);
													} else {
														Vector4f old = vec_vol[kiz][kiy * xSize + kix];
														old.x += fix * w;
														old.y += fiy * w;
														old.z += fiz * w;
														old.w += w;
													}

													// Balls are stamped only on every other row and
													// column, which quarters the number of ball stamps
													// per slice.
													if(iy % 2 == 0 && ix % 2 == 0) {
														addBallHere2(kiz, kiy, kix, 7, voxelbaf);
													}
												}
											}
										}
									}
									/* erase dir_slice */
									Arrays.fill(bdata, (byte)0);

									prog += pstep;
									if(params.progressBar != null) params.progressBar.setValue((int)prog);
								}
							} catch(Throwable e) {
								RxLogWriter.LOG.catching(e);
							}
						}
					};
					myFutures[t] = m_ThreadPool.submit(exec);
		}

		for(int t = 0; t < cpus;t++) {
			try {
				myFutures[t].get();
			} catch(Exception e1) {

			}
		}
	}


    int scaledes = 0;

    int scaledesn = 0;


    /**
     * Fills params for one guide calculation. Returns false, after showing an error dialog, when
     * calcTransformedCoords rejects the model; nothing after that call runs then.
     */
    private boolean prepareForGuideCalculation(ControlledOverlay3D c,
            Geometry geom, GuideParams params,
            boolean resetExtremes) {

        params.cpus = Runtime.getRuntime().availableProcessors();

        // The pool is made once and reused, so its size stays at the processor count seen on the
        // first call.
        if (m_ThreadPool == null) {
            m_ThreadPool = Executors.newFixedThreadPool(params.cpus);
        }

        // General quality settings:
        if (normal_quality == null) {
            gen_scale = 1.0;
        } else {
            // Any state other than normal quality doubles gen_scale. That doubles the radius, the
            // padding and every bitmap size below.
            if (normal_quality.isSelected()) {
                gen_scale = 1.0;
            } else {
                gen_scale = 2.0;
            }
        }

        GuideVoxelCube cube = getVoxelCube();
        params.data = cube.getData();
        params.xs = guideParams.dataXs;
        // For a non-negative zShift, adding 0.5 before the int cast rounds to the nearest voxel.
        // For example, 2.6 gives 3.
        params.ys = guideParams.dataYs * 2;
        params.zs = cube.getSizeZ() + (int) (guideParams.zShift + 0.5f);

        RxLogWriter.LOG.debug("VOLUMEX:" + params.xs + ":VOLUMEY:" + params.ys + ":VOLUMEZ:" + params.zs);

        IndexedTriangleArray ta = (IndexedTriangleArray) geom;

        params.tf = new Transform3D();
        c.getTransform(params.tf);

        transformed_coords = null;

        // The extremes are read right after this call to size the volume, so it must stay before
        // them.
        boolean res = calcTransformedCoords(ta, params.tf, resetExtremes);
        if (!res) {
            JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_GUIDE_AREA_TOO_SMALL, ResImg3D.ERR_GUIDE_AREA_TOO_SMALL, JOptionPane.ERROR_MESSAGE);
            return false;
        }

        m_TriangleArray = ta;
        m_Transform = params.tf;

        // The radius is clamped to 3..100 voxels. For example, width 16 at scale 2 gives 32.
        params.crad = (int) (full_width * gen_scale);
        if (params.crad < 3) {
            params.crad = 3;
        }
        if (params.crad > 100) {
            params.crad = 100;
        }

        params.rad = params.crad;
        params.rad2 = params.rad * params.rad;
        params.cgrad = (int) (gap_width * gen_scale);

        // dgrad keeps the fractional gap, and a negative width gives 0. cgrad is the truncated int
        // and is clamped separately below.
        params.dgrad = gap_width < 0 ? 0 : (gap_width * gen_scale);

        if (params.cgrad < 0) {
            params.cgrad = 0;
        }
        // The gap radius stays below the radius. Since crad is at least 3, the gap is at most
        // crad-1.
        if (params.cgrad > params.crad - 1) {
            params.cgrad = params.crad - 1;
        }

        params.gap_rad = params.cgrad;
        params.gap_rad2 = params.gap_rad * params.gap_rad;
        RxLogWriter.LOG.debug("GUIDE VOXEL RADIUS:" + params.rad + ":GAP RADIUS:" + params.gap_rad);

        // Padding around the model extremes
        int buff = ((int) (60.0 * gen_scale)) + params.crad;

        params.off = (int) (((double) buff / 2.0));
        // The casts truncate. An extent of 100.7 with buff 76 gives 176.
        zsize = (int) (maxz - minz + buff);
        ysize = (int) (maxy - miny + buff);
        xsize = (int) (maxx - minx + buff);

        m_VoxelBuf = null;
        m_VoxelBufF = null;
        xz_paths = null;
        yz_paths = null;
        xy_paths = null;
        xz_paths_extraction = null;
        yz_paths_extraction = null;
        xy_paths_extraction = null;

        // Clear cache if gui scale parameters changed... (radius / gap)
        if ((gen_scale != prev_gen_scale) || (params.rad != prev_rad) || (params.gap_rad != prev_grad)) {
            m_VoxelBuf = null;
        }

        if (m_VoxelBuf == null) {
            if ((xsize != prev_xsize) || (ysize != prev_ysize) || (zsize != prev_zsize)) {
                m_VoxelBufF = null;
            }
            m_VoxelBufC = null;
            m_VoxelBufI = null;
        }

        // These are recorded only after the comparisons above, so the next call compares against
        // this call's values.
        prev_gen_scale = gen_scale;
        prev_rad = params.rad;
        prev_grad = params.gap_rad;
        prev_xsize = xsize;
        prev_ysize = ysize;
        prev_zsize = zsize;

        RxLogWriter.LOG.debug("GuideCreation:allocating buf:Z:" + zsize + ":Y:" + ysize + ":X:" + xsize + "=" + (zsize * ysize * xsize * 2) + " bytes");

        // Each z slice is one flat array of ysize*xsize entries. A null cached buffer gets a new
        // array of that shape.
        params.voxelba = m_VoxelBuf == null ? new short[zsize][ysize * xsize] : m_VoxelBuf;
        params.voxelba_ext = new short[zsize][ysize * xsize];
        params.voxelbaf = m_VoxelBufF == null ? new short[zsize][ysize * xsize] : m_VoxelBufF;
        params.voxelii = m_VoxelBufI == null ? new int[zsize][ysize * xsize] : m_VoxelBufI;
        params.voxelcc = m_VoxelBufC == null ? new int[zsize][ysize * xsize] : m_VoxelBufC;

        // This is the progress increment, weighted by the y and x extents. For example, a y extent
        // of 100 and an x extent of 80 give 60/1140, about 0.053.
        pstep = 60.0 / (3 * (maxy - miny) + 60 * 5
                + 3 * (maxx - minx) + 3 * 100);

        prog = 0;

        // The second scale is twice the first. With xs 200 at gen_scale 2, bi_xs is 400 and bi_xs2
        // is 800.
        params.draw_gen_scale = gen_scale * 1.0;
        params.draw_gen_scale2 = gen_scale * 2.0;

        params.bi_xs = (int) (params.xs * params.draw_gen_scale);
        params.bi_ys = (int) (params.ys * params.draw_gen_scale);
        params.bi_zs = (int) (params.zs * params.draw_gen_scale);

        params.bi_xs2 = (int) (params.xs * params.draw_gen_scale2);
        params.bi_ys2 = (int) (params.ys * params.draw_gen_scale2);
        params.bi_zs2 = (int) (params.zs * params.draw_gen_scale2);

        // Bitmaps are allocated again on every call at the current scale.
        xz_slice = new BufferedImage(params.bi_xs, params.bi_zs, BufferedImage.TYPE_BYTE_GRAY);
        yz_slice = new BufferedImage(params.bi_ys, params.bi_zs, BufferedImage.TYPE_BYTE_GRAY);
        xy_slice = new BufferedImage(params.bi_xs, params.bi_ys, BufferedImage.TYPE_BYTE_GRAY);

        if (m_ExtractionInUse) {
            xz_slice_extraction = new BufferedImage(params.bi_xs, params.bi_zs, BufferedImage.TYPE_BYTE_GRAY);
            yz_slice_extraction = new BufferedImage(params.bi_ys, params.bi_zs, BufferedImage.TYPE_BYTE_GRAY);
            xy_slice_extraction = new BufferedImage(params.bi_xs, params.bi_ys, BufferedImage.TYPE_BYTE_GRAY);
        }

        scaledes = 0;
        scaledesn = 0;

        // There is one path slot per whole unit of extent, plus 2. An extent of 50.3 gives 52
        // slots. The extraction arrays exist only if m_ExtractionInUse is set at this point.
        if (xz_paths == null || xz_paths.length != ((int) (maxy - miny)) + 2) {
            xz_paths = new GeneralPath[((int) (maxy - miny)) + 2];
            yz_paths = new GeneralPath[((int) (maxx - minx)) + 2];
            xy_paths = new GeneralPath[((int) (maxz - minz)) + 2];
            if (m_ExtractionInUse) {
                xz_paths_extraction = new GeneralPath[((int) (maxy - miny)) + 2];
                yz_paths_extraction = new GeneralPath[((int) (maxx - minx)) + 2];
                xy_paths_extraction = new GeneralPath[((int) (maxz - minz)) + 2];
            }
        }

        params.voxelb = new short[zsize][ysize * xsize];

        initLookUp(params.rad, params.gap_rad, 200, 200);

        // Slice plane unit vectors (width, height, depth) for each axis
        params.uwy = new RxVector3(1, 0, 0);
        params.uhy = new RxVector3(0, 0, 1);
        params.udy = new RxVector3(0, 1, 0);
        params.uwx = new RxVector3(0, 1, 0);
        params.uhx = new RxVector3(0, 0, 1);
        params.udx = new RxVector3(1, 0, 0);
        params.uwz = new RxVector3(1, 0, 0);
        params.uhz = new RxVector3(0, 1, 0);
        params.udz = new RxVector3(0, 0, 1);

        return true;
    }


    /**
     * Rasterizes the model into the voxel buffers by sweeping slice planes along y, then x, then
     * z. Work is done only while m_VoxelBuf is null. It relies on params from
     * prepareForGuideCalculation: cpus, tf, the unit vectors, sizes and path arrays.
     */
    private void createGuideBulkVolume(Shape3D shape, GuideParams params) {

        if (m_VoxelBuf == null) {

            if (m_ThreadPool == null) {
                m_ThreadPool = Executors.newFixedThreadPool(params.cpus);
            }

            // Each axis range is split into one equal step per processor. For example, a y range
            // of 120 on 8 processors gives 15.
            double yrange = (maxy - miny);
            double ystep = yrange / ((double) (params.cpus));
            double fminy = miny;
            double xrange = (maxx - minx);
            double xstep = xrange / ((double) (params.cpus));
            double fminx = minx;
            double zrange = (maxz - minz);
            double zstep = zrange / ((double) (params.cpus));
            double fminz = minz;
            double foff = (double) (params.off);

            Shape3DCalculationCache cache = null;

            RxLogWriter.LOG.debug("rasterizing 3d shape x-dir...");
            RxVector3 tuc = new RxVector3(0, miny, 0);

            // Each sweep gets its own new cache. The intersection call and the rasterize call that
            // follow share it.
            cache = new Shape3DCalculationCache();
            GeneralPath tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape,
                    params.tf, pixelsize,
                    params.uwy, params.uhy, params.udy, tuc,
                    params.xs, params.zs, params.zs, m_SelectedTriangles, (byte) 1);
            // The final int tells the sweeps apart: 1 is y, 2 is x and 0 is z. Only the y sweep
            // passes the shift -minx, and only when minx is negative.
            rasterizeShapeOntoVoxelBuffer(params.cpus,
                    (double) miny,
                    (double) maxy,
                    fminx, fminy, fminz,
                    ystep, params.bi_xs, params.bi_zs, xz_paths, new RxVector3(0, 1, 0),
                    cache,
                    shape,
                    params.tf, params.uwy, params.uhy, params.udy, params.xs,
                    params.zs, params.zs, gen_scale,
                    params.draw_gen_scale, (double) (minx < 0 ? -minx : 0),
                    foff,
                    (double) (minx < 0 ? -minx : 0),
                    params.rad, params.gap_rad, params.voxelii, params.voxelcc,
                    1, params);
            RxLogWriter.LOG.debug("rasterizing 3d shape y-dir...");
            tuc = new RxVector3(minx, 0, 0);
            cache = new Shape3DCalculationCache();
            tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape,
                    params.tf, pixelsize,
                    params.uwx, params.uhx, params.udx, tuc,
                    params.ys, params.zs, params.zs, m_SelectedTriangles, (byte) 1);
            rasterizeShapeOntoVoxelBuffer(params.cpus,
                    (double) minx,
                    (double) maxx,
                    fminx, fminy, fminz,
                    xstep, params.bi_ys, params.bi_zs, yz_paths, new RxVector3(1, 0, 0),
                    cache,
                    shape,
                    params.tf, params.uwx, params.uhx, params.udx, params.ys,
                    params.zs,
                    params.zs, gen_scale,
                    params.draw_gen_scale,
                    0.0,
                    foff,
                    0.0,
                    params.rad, params.gap_rad, params.voxelii, params.voxelcc,
                    2, params);

            RxLogWriter.LOG.debug("rasterizing 3d shape z-dir...");
            tuc = new RxVector3(0, 0, minz);
            cache = new Shape3DCalculationCache();
            tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape,
                    params.tf, pixelsize,
                    params.uwz, params.uhz, params.udz, tuc,
                    params.xs, params.ys, params.zs, m_SelectedTriangles, (byte) 1);
            rasterizeShapeOntoVoxelBuffer(params.cpus,
                    (double) minz,
                    (double) maxz,
                    fminx, fminy, fminz,
                    zstep, params.bi_xs, params.bi_ys, xy_paths,
                    new RxVector3(0, 0, 1),
                    cache,
                    shape,
                    params.tf, params.uwz, params.uhz, params.udz, params.xs,
                    params.ys, params.zs, gen_scale,
                    params.draw_gen_scale,
                    0.0,
                    foff,
                    0.0,
                    params.rad, params.gap_rad, params.voxelii, params.voxelcc,
                    0, params);
            // scaledes and scaledesn are reset to 0 in prepareForGuideCalculation, so this reports
            // counts for this run only.
            RxLogWriter.LOG.debug("rasterizing done..." + scaledes + "/" + scaledesn);

            /*
             * Extraction only renderer
             */
            if (m_ExtractionInUse) {

                RxLogWriter.LOG.debug("rasterizing 3d extraction shape x-dir...");
                tuc = new RxVector3(0, miny, 0);
                cache = new Shape3DCalculationCache();
                // The byte 2, in place of 1, is passed with m_SelectedTriangles. Otherwise these
                // sweeps repeat the three above exactly.
                tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape,
                        params.tf, pixelsize,
                        params.uwy, params.uhy, params.udy, tuc,
                        params.xs, params.zs, params.zs, m_SelectedTriangles, (byte) 2);
                // This writes into the same voxelii and voxelcc buffers as the first three sweeps.
                rasterizeShapeOntoVoxelBuffer(params.cpus,
                        (double) miny,
                        (double) maxy,
                        fminx, fminy, fminz,
                        ystep, params.bi_xs, params.bi_zs, xz_paths_extraction, new RxVector3(0, 1, 0),
                        cache,
                        shape,
                        params.tf, params.uwy, params.uhy, params.udy, params.xs,
                        params.zs, params.zs, gen_scale,
                        params.draw_gen_scale, (double) (minx < 0 ? -minx : 0),
                        foff,
                        (double) (minx < 0 ? -minx : 0),
                        params.rad, params.gap_rad, params.voxelii, params.voxelcc,
                        1, params);
                RxLogWriter.LOG.debug("rasterizing 3d extraction shape y-dir...");
                tuc = new RxVector3(minx, 0, 0);
                cache = new Shape3DCalculationCache();
                tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape,
                        params.tf, pixelsize,
                        params.uwx, params.uhx, params.udx, tuc,
                        params.ys, params.zs, params.zs, m_SelectedTriangles, (byte) 2);
                rasterizeShapeOntoVoxelBuffer(params.cpus,
                        (double) minx,
                        (double) maxx,
                        fminx, fminy, fminz,
                        xstep, params.bi_ys, params.bi_zs, yz_paths_extraction, new RxVector3(1, 0, 0),
                        cache,
                        shape,
                        params.tf, params.uwx, params.uhx, params.udx, params.ys,
                        params.zs, params.zs, gen_scale,
                        params.draw_gen_scale,
                        0.0,
                        foff,
                        0.0,
                        params.rad, params.gap_rad, params.voxelii, params.voxelcc,
                        2, params);

                RxLogWriter.LOG.debug("rasterizing 3d extraction shape z-dir...");
                tuc = new RxVector3(0, 0, minz);
                cache = new Shape3DCalculationCache();
                tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape,
                        params.tf, pixelsize,
                        params.uwz, params.uhz, params.udz, tuc,
                        params.xs, params.ys, params.zs, m_SelectedTriangles, (byte) 2);
                rasterizeShapeOntoVoxelBuffer(params.cpus,
                        (double) minz,
                        (double) maxz,
                        fminx, fminy, fminz,
                        zstep, params.bi_xs, params.bi_ys, xy_paths_extraction,
                        new RxVector3(0, 0, 1),
                        cache,
                        shape,
                        params.tf, params.uwz, params.uhz, params.udz, params.xs,
                        params.ys, params.zs, gen_scale,
                        params.draw_gen_scale,
                        0.0,
                        foff,
                        0.0,
                        params.rad, params.gap_rad, params.voxelii, params.voxelcc,
                        0, params);
                RxLogWriter.LOG.debug("rasterizing done..." + scaledes + "/" + scaledesn);
            }
        }
    }

    
    int[][][] lookup03;

    
    /**
     * Runs in three stages. The intensity buffer and guide gaps are built only while m_VoxelBuf is
     * null, and the shape is rasterized along y, x and z only while m_VoxelBufF is null. The
     * weighted surface positions are reset and normalised on every call.
     */
    private void drawShapeOntoVoxelBuffers(Shape3D shape,GuideParams params) {
    	
    	// build the intensity buffer and draw the guide gap only once
        if (m_VoxelBuf==null) {
        	
        	long avec = 0;
        	long avecc = 0;
        	int rollers = 0;
        	for (int z = 0 ; z < zsize ; z++) {
        		for (int y = 0 ; y < ysize ; y++) {
        			for (int x = 0 ; x < xsize ; x++) {
        				if (params.voxelii[z][y*xsize+x] < 0) {
        					rollers++;
        					params.voxelb[z][y*xsize+x]=100; 
        				} else {
        					if (params.voxelcc[z][y*xsize+x]>0) {
        						avec += params.voxelcc[z][y*xsize+x];
        						avecc++;
        						// Mean intensity per count, scaled by 10 and offset by 100. For
        						// example, ii 300 and cc 10 give 30*10+100 = 400. Negative ii and
        						// zero counts both map to the 100 baseline.
        						params.voxelb[z][y*xsize+x]=(short)((((double)params.voxelii[z][y*xsize+x])/params.voxelcc[z][y*xsize+x])*10 + 100); 
        					} else {
        						params.voxelb[z][y*xsize+x]=100;
        					}
        				}
        			}
        		}
        	}
        
        	// This guard keeps the long division from dividing by zero when no voxel had counts.
        	if (avecc>0)
        	RxLogWriter.LOG.debug("ave counts:"+(avec/avecc)+":rollers:"+rollers);
        	
            drawGuideGap(minx,maxx,miny,maxy,minz,maxz,params.off, 1, 1,params.voxelba, xz_paths, yz_paths, xy_paths, 
            		xz_slice, yz_slice, xy_slice, prog, pstep, (short)4000);
           
            if (m_ExtractionInUse)
                drawGuideGap(minx,maxx,miny,maxy,minz,maxz,params.off,10, 10,params.voxelba_ext, xz_paths_extraction, yz_paths_extraction, xy_paths_extraction, 
                		xz_slice_extraction, yz_slice_extraction, xy_slice_extraction, prog, pstep, (short)4000);
        }
    		    	
        m_VoxelBuf = params.voxelba;
        m_VoxelBufC = params.voxelcc;
        m_VoxelBufI = params.voxelii;
        
    	lookup03 = null;

        // vec_vol is reallocated on every call, so accumulation always starts empty.
        params.vec_vol = new Vector4f[zsize][(ysize)*(xsize)];
        initLookUp2(7,1,4000);
        
        if (m_VoxelBufF==null) {
	        
	        // There is one path per unit step of the bounding box, plus 2. For example, miny 10.4
	        // and maxy 50.9 give (int)40.5+2 = 42.
	        xz_paths = new GeneralPath[(int)(maxy-miny) + 2];
	        yz_paths = new GeneralPath[(int)(maxx-minx) + 2];
	        xy_paths = new GeneralPath[(int)(maxz-minz) + 2];
	        
	        if (m_ThreadPool==null)
	            m_ThreadPool = Executors.newFixedThreadPool(params.cpus);
	        
	        params.cpus = Runtime.getRuntime().availableProcessors();
	        
	    	Future[] myFutures = new Future[params.cpus];
	    	
	    	Shape3DCalculationCache cache = new Shape3DCalculationCache();
	    	
        	// Each axis range is padded by 200 before it is split per cpu. For example, a span of
        	// 100 on 4 cpus gives 300/4 = 75 per band.
        	double yrange = (maxy-miny+200);
        	double ystep = yrange/params.cpus;
        	final double fminy = miny;

        	double xrange = (maxx-minx+200);
        	double xstep = xrange/params.cpus;
        	final double fminx = minx;

        	double zrange = (maxz-minz+200);
        	double zstep = zrange/params.cpus;
        	final double fminz = minz;

        	final double foff = params.off;

        	RxLogWriter.LOG.debug("MINX:"+minx+":MAXX:"+maxx+":MINY:"+miny+":MAXY:"+maxy+":MINZ:"+minz+":MAXZ:"+maxz);
        	
        	RxLogWriter.LOG.debug("rasterizing 3d shape x-dir...!!!");	
	    	RxVector3 tuc = new RxVector3(0,miny,0);
        	GeneralPath tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, params.tf, pixelsize, params.uwy,params.uhy,params.udy, tuc, params.xs*2, params.ys*2, params.zs, null, (byte)0);        	
    		rasterizeFullShapeOntoVoxelBuffer(params.cpus,miny, maxy, fminx, fminy, fminz,
    			ystep, params.bi_xs2, params.bi_zs2, xz_paths,
    			new RxVector3(0, 1, 0),cache,
    			shape, params.vec_vol, params.tf, params.uwy, params.uhy, params.udy,params.xs, params.ys,
    			params.zs, xsize, ysize, zsize,gen_scale,params.draw_gen_scale2, minx<0?(-minx*params.draw_gen_scale2):0, foff, minx<0?(-minx*params.draw_gen_scale2):0,0,0,0,
    			params.voxelbaf,1,params);

        	RxLogWriter.LOG.debug("rasterizing 3d shape y-dir...!!!");	
    	    tuc = new RxVector3(minx,0,0);
    	    
    	    cache = new Shape3DCalculationCache();
        	tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, params.tf, pixelsize, params.uwx,params.uhx,params.udx, tuc, params.xs*2, params.ys*2, params.zs, null, (byte)0);
        	
    		rasterizeFullShapeOntoVoxelBuffer(params.cpus,minx, maxx, fminx, fminy, fminz,
        			xstep, params.bi_ys2, params.bi_zs2, yz_paths,
        			new RxVector3( 1, 0, 0),cache,
        			shape, params.vec_vol, params.tf, params.uwx, params.uhx, params.udx,params.xs, params.ys,
        			params.zs, xsize, ysize, zsize,gen_scale,
        			params.draw_gen_scale2, 0, foff,0,0,0,0,
        			params.voxelbaf,2,params);

        	RxLogWriter.LOG.debug("rasterizing 3d shape z-dir...!!!");	
    	    tuc = new RxVector3(0,0,minz);
    	    
    	    cache = new Shape3DCalculationCache();
        	tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, params.tf, pixelsize, params.uwz,params.uhz,params.udz, tuc, params.xs*2, params.ys*2, params.zs, null, (byte)0);
        	
    		rasterizeFullShapeOntoVoxelBuffer(params.cpus,minz, maxz, fminx, fminy, fminz,
    				zstep, params.bi_xs2, params.bi_ys2, xy_paths,
        			new RxVector3( 0, 0, 1),cache,
        			shape, params.vec_vol, params.tf, params.uwz, params.uhz, params.udz,params.xs, params.ys,
        			params.zs, xsize, ysize, zsize,gen_scale,params.draw_gen_scale2,0, foff,0,0,0,0,
        			params.voxelbaf,0,params);

    		RxLogWriter.LOG.debug("!");
    		RxLogWriter.LOG.debug("rasterizing done...");
        }
        
        m_VoxelBufF = params.voxelbaf;

        float maxw = 0;
        float avew = 0;
        float avewc = 0;
        // divide the accumulated surface positions by their weight
        for (int z = 0 ; z < zsize ; z++)
	        for (int y = 0 ; y < ysize ; y++)
	            for (int x = 0 ; x < xsize ; x++) {
                	// Null means no rasterized surface reached this voxel. The ray caster treats
                	// null as no surface point.
                	Vector4f v = params.vec_vol[z][y*xsize+x];
                	if (v!=null) {
                		avew += v.w;
                		avewc ++;
                		if (v.w > maxw)
                			maxw = v.w;
	                	v.x/=v.w;
	                	v.y/=v.w;
	                	v.z/=v.w;
	                	}
                	}
                
                	// This guard keeps the average from dividing by zero when no voxel had a
                	// surface point.
                	if (avewc>0)
            	RxLogWriter.LOG.debug("MAXW:"+maxw+":AVE:"+(avew/avewc));
	}

    
    
    /**
     * Casts a grid of parallel rays along the insertion direction. It records the first hit,
     * surface point and normal per ray, and clears everything behind that hit from
     * volumeToRemoveFrom.
     */
    private void removeOccludedMaterialbyCastingRaysFromInsertionDirection(GuideParams params, short[][] volumeToRemoveFrom) {

        int lastx = -1;
        int lasty = -1;
        int lastz = -1;

        // remove material occluded by the guide
    	
        params.unit_x = m_InsertionDirection.x;
        params.unit_y = m_InsertionDirection.y;
        // The z component is negated here, and the start point below adds z where it subtracts x
        // and y. Both use the same flipped axis, so the rays start behind the volume and march
        // toward it.
        params.unit_z = -m_InsertionDirection.z;
        
        Vector3d unit = new Vector3d(params.unit_x, params.unit_y, params.unit_z);
        // This is a fixed helper vector used to build a plane perpendicular to the ray. cross1 is
        // only defined when unit is not parallel to it.
        Vector3d rand = new Vector3d(1, 0, -1);
        Vector3d cross1 = new Vector3d();
        cross1.cross(unit, rand);
        cross1.normalize();
        Vector3d cross2 = new Vector3d();
        cross2.cross(unit, cross1);
        cross2.normalize();
        final Vector3d cross3 = new Vector3d(cross1);cross3.scale(-1);
        final Vector3d cross4 = new Vector3d(cross2);cross4.scale(-1);
        
        RxLogWriter.LOG.debug("UNIT:"+unit);
        RxLogWriter.LOG.debug("CROSS1:"+cross1);
        RxLogWriter.LOG.debug("CROSS2:"+cross2);
        final Vector3d centroid = new Vector3d(xsize/2, ysize/2, zsize/2);
        final double centroid_length = centroid.length();
        Vector3d startpoint = new Vector3d(centroid); 
        
        startpoint.x -= m_InsertionDirection.x*centroid_length;
        startpoint.y -= m_InsertionDirection.y*centroid_length;
        startpoint.z += m_InsertionDirection.z*centroid_length;
        
        // The start point is shifted back by half the grid extent plus a 50 margin along both
        // plane axes, so the grid is centred on the volume. For example, ysize 200 gives an offset
        // of 150 and a grid of 0..300 along cross1.
        startpoint.x-=(ysize/2+50)*cross1.x;
        startpoint.x-=(xsize/2+50)*cross2.x;
        startpoint.y-=(ysize/2+50)*cross1.y;
        startpoint.y-=(xsize/2+50)*cross2.y;
        startpoint.z-=(ysize/2+50)*cross1.z;
        startpoint.z-=(xsize/2+50)*cross2.z;
        
        // trace buffer size
        params.trace_x = (xsize*2+200);
        params.trace_y = (ysize*2+200);

        params.hit_points = new Point3i[params.trace_y][params.trace_x];
        params.hit_pointsF = new Point3i[params.trace_y][params.trace_x];
        params.hit_pointsD = new Point3d[params.trace_y][params.trace_x];
        params.hit_pointsD_onExtractionArea = new boolean[params.trace_y][params.trace_x];
        params.hit_normals = new Vector3d[params.trace_y][params.trace_x];
        
        params.dont_go_here = new byte[zsize][(ysize)*(xsize)];
        
        params.silhouette_i = new BufferedImage(params.trace_x, params.trace_y, BufferedImage.TYPE_BYTE_GRAY);
        // This is the image's own backing array, so writes to silhouette show up in silhouette_i.
        params.silhouette = ((java.awt.image.DataBufferByte) params.silhouette_i.getRaster().getDataBuffer()).getData();
    	
        // cast the rays in parallel, one band of trace lines per thread
        
        if (m_ThreadPool==null)
            m_ThreadPool = Executors.newFixedThreadPool(params.cpus);
        
        params.cpus = Runtime.getRuntime().availableProcessors();
        
        Future[] myFutures = new Future[params.cpus];
        
        final GuideParams localparams = params;
			        
        // The division is integer, so the last band runs up to ysize+100 to take the remainder.
        // For example, 350/4 = 87 gives bands 0-87, 87-174, 174-261 and 261-350.
        params.ystep = (ysize+100)/params.cpus;
        
        for (int t = 0 ; t < params.cpus ; t++) {
        	final double starty = t*params.ystep;
        	final double stopy = (t==params.cpus-1?(ysize+100):(t+1)*params.ystep);
        	
	    	Runnable exec = new Runnable() {
	    		public void run() {
	    			try {
        	
		        	double y_plane = starty;
		            // Rows advance 0.5 per hit row, so the first hit row of a band is twice its
		            // starting plane coordinate.
		            int hit_y = (int)(starty*2);
		            
		            while (y_plane < stopy) {
		            	
		                double x_plane = 0;
		                int hit_x = 0;
		                
		                while (x_plane < xsize + 100 ) {

		                    double x = startpoint.x + y_plane*cross1.x + x_plane*cross2.x;
		                    double y = startpoint.y + y_plane*cross1.y + x_plane*cross2.y;
		                    double z = startpoint.z + y_plane*cross1.z + x_plane*cross2.z;
		
		                    boolean guide_found = false;
		                    Point3d guide_pos = null;

		                    // The ray starts centroid_length before the centre, so
		                    // 2*centroid_length unit steps carry it through the whole volume.
		                    for (int ray_step = 0; ray_step < centroid_length*2; ray_step++) {
		
		                        int iz = (int)(z+0.5);
		                        int iy = (int)(y+0.5);
		                        int ix = (int)(x+0.5);
		
		                        // Samples within one voxel of any border are skipped.
		                        if (!(iz<1 || iz>=zsize-1 || iy<1 || iy>=ysize-1 || ix<1 || ix>=xsize-1)) {
		                            
		int v = (int)interp(x, y, z, localparams.voxelbaf, xsize);

		                            // if real ray-hit
	                            if (v >= 1500) {
		
		                                // Silhouette codes, read unsigned: 0 means no hit, 128
		                                // (-128) means a hit in both the filtered and unfiltered
		                                // volume, and 255 (-1) means a hit in the filtered volume
		                                // only. smoothAndFillIOScanSilhuette depends on these
		                                // exact values.
		                                localparams.silhouette[hit_y*localparams.trace_x + hit_x] = -128;
		
		                                localparams.hit_pointsF[hit_y][hit_x] = new Point3i(ix, iy, iz);

			                            boolean copy = true;
			                            boolean extract = false;
			                            
		v = (int)interp(x, y, z, localparams.voxelba, xsize);
		
				                        if (v<1500) {
					                        localparams.silhouette[hit_y*localparams.trace_x + hit_x] = -1;
				                            copy = false;
				                        }		

										// A hit counts as extraction area when the extraction
										// volume exceeds 500 at the sample.
										if (m_ExtractionInUse) {
										v = (int)interp(x, y, z, localparams.voxelba_ext, xsize);
												if (v > 500)
		                                            extract = true;
										}
										
											// hit_points gets only the hits that the unfiltered
											// volume confirms. hit_pointsF above gets every
											// filtered hit, and later fills holes.
											if (copy) {
			
												points++;
				                                
				                                localparams.hit_points[hit_y][hit_x] = new Point3i(ix, iy, iz);
											}
		
				                            Vector4f surface = null;
				                            
				                            // look for a surface point along the ray near the hit
				                            try {
					                            // The hit voxel is tried first, then neighbours
					                            // along the ray. An index outside the volume is
					                            // swallowed and leaves surface null.
					                            surface = localparams.vec_vol[iz][iy*xsize+ix];
					                            
					                            if (surface == null) {
					                            	
					                            	iz = (int)(z-localparams.unit_z+0.5);
					                            	iy = (int)(y-localparams.unit_y+0.5);
					                            	ix = (int)(x-localparams.unit_x+0.5);
					                            	
					                            	surface = localparams.vec_vol[iz][iy*xsize+ix];
					                            	if (surface==null) {
					                            		iz = (int)(z+localparams.unit_z+0.5);
						                            	iy = (int)(y+localparams.unit_y+0.5);
						                            	ix = (int)(x+localparams.unit_x+0.5);
						                            	surface = localparams.vec_vol[iz][iy*xsize+ix];
						                            	if (surface==null) {
						                            		iz = (int)(z+2*localparams.unit_z+0.5);
							                            	iy = (int)(y+2*localparams.unit_y+0.5);
							                            	ix = (int)(x+2*localparams.unit_x+0.5);
							                            	surface = localparams.vec_vol[iz][iy*xsize+ix];
							                            	if (surface==null) {
							                            		iz = (int)(z-2*localparams.unit_z+0.5);
								                            	iy = (int)(y-2*localparams.unit_y+0.5);
								                            	ix = (int)(x-2*localparams.unit_x+0.5);
								                            	}
							                            	surface = localparams.vec_vol[iz][iy*xsize+ix];
						                            	}
					                            	}
					                            }
				                            }catch(Exception e) {};
				                            
				                            // When found, the hit snaps to the weighted mean
				                            // surface position. Otherwise it stays at the ray
				                            // sample and is counted in nosurf.
				                            if (surface != null) {
				                                x = surface.x;
				                                y = surface.y;
				                                z = surface.z;
				                        		
				                            } else {
				                            	nosurf++;
				                            }
				                            
											localparams.hit_pointsD[hit_y][hit_x] = new Point3d(x, y, z);
											
											// OR keeps the flag true once any ray has set it for
											// this cell.
											localparams.hit_pointsD_onExtractionArea[hit_y][hit_x] |= extract;
				                            
				                            // estimate the surface normal from the gradient a bit in front of the hit
				                            double norm_x = x-localparams.unit_x*3;
				                            double norm_y = y-localparams.unit_y*3;
				                            double norm_z = z-localparams.unit_z*3;
				                            iz = (int)(norm_z+0.5);
				                            iy = (int)(norm_y+0.5);
				                            ix = (int)(norm_x+0.5);
				                            
				                            // This is a central difference over two voxels on each
				                            // side, taken 3 units back along the ray. If the
				                            // neighbourhood leaves the volume, the exception is
				                            // swallowed and hit_normals keeps null for this cell.
				                            try {
				                            int diffz = localparams.voxelbaf[iz+2][iy*xsize+ix] + localparams.voxelbaf[iz+1][iy*xsize+ix]
				                                    -(localparams.voxelbaf[iz-2][iy*xsize+ix] + localparams.voxelbaf[iz-1][iy*xsize+ix]);
				                            int diffy = localparams.voxelbaf[iz][(iy+2)*xsize+ix] + localparams.voxelbaf[iz][(iy+1)*xsize+ix]
				                                    -(localparams.voxelbaf[iz][(iy-2)*xsize+ix] + localparams.voxelbaf[iz][(iy-1)*xsize+ix]);
				                            int diffx = localparams.voxelbaf[iz][(iy)*xsize+ix+2] + localparams.voxelbaf[iz][(iy)*xsize+ix+1]
				                                    -(localparams.voxelbaf[iz][(iy)*xsize+ix-2] + localparams.voxelbaf[iz][(iy)*xsize+ix-1]);
				                            Vector3d normal = new Vector3d(diffx, diffy, diffz);
				                        	normal.normalize();
				                            localparams.hit_normals[hit_y][hit_x] = normal;
				                            }catch(Exception e) {};
		                            
					                            // MOVE POSITION!!
		                            x += localparams.unit_x;
	                            	y += localparams.unit_y;
	                            	z += localparams.unit_z;
					                            
					                            iz = (int)(z+0.5);
					                            iy = (int)(y+0.5);
					                            ix = (int)(x+0.5);
					                        	
				                    		// remove material behind the hit until the ray leaves the volume
				                    		if (!(iz<1 || iz>=zsize-1 || iy<1 || iy>=ysize-1 || ix<1 || ix>=xsize-1)) {
				                    		// Every voxel passed after the hit is marked 2 in
				                    		// dont_go_here and cleared in half-unit steps until
				                    		// the ray leaves the interior.
				                    		do {

			                            		localparams.dont_go_here[iz][iy*xsize+ix] = 2;
			                                    
				                    			x += (localparams.unit_x/2);
			                                    y += (localparams.unit_y/2);
			                                    z += (localparams.unit_z/2);
		
			                                    removePoint(x, y, z, volumeToRemoveFrom, 0.5);
			                                    
				                            	iz = (int)(z+0.5);
				                            	iy = (int)(y+0.5);
				                            	ix = (int)(x+0.5);
				                            	
				                        	} while(!(iz<1 || iz>=zsize-1 || iy<1 || iy>=ysize-1 || ix<1 || ix>=xsize-1));
			                            
				                    	}
				                    	
		                                // Each ray handles only its first hit.
		                                break;
		                                
		                            }
		                        }
		                        
		                        z += localparams.unit_z;
	                            y += localparams.unit_y;
	                            x += localparams.unit_x;
		
		            }
		
		            x_plane += 0.5;
	                hit_x++;
		            }
		
		            
		            y_plane += 0.5;
	                hit_y++;
		            }
	    			} catch (Exception ex) {
	    				// A failure ends only this band. The other bands keep running.
	    				RxLogWriter.LOG.error(ex);
	    			}
	    		}
	    	};
	    	
	    	myFutures[t] = m_ThreadPool.submit(exec);
        }
        
        for (int t = 0 ; t < params.cpus ; t++) {
        	try {
        		// This waits for every band, because the callers read the hit arrays next. A
        		// failed band was already logged and is ignored here.
        		myFutures[t].get();
        	} catch (Exception e) {}
        }
	}

    
    
    
    /**
     * Blurs the silhouette, marks pixels between the hit classes, labels them, and then copies
     * filtered hits into the gaps in hit_points.
     */
    private void smoothAndFillIOScanSilhuette(GuideParams params) {
        
        // The blur writes to its own buffer so that every pixel is averaged from the original
        // silhouette codes and not from pixels already blurred in this pass.
        byte[] blur_debug = new byte[params.silhouette.length];
        
        // blur the silhouette
        for (int y = 0 ; y < params.trace_y ; y++) 
            for (int x = 0 ; x < params.trace_x ; x++) {
                // Masking turns the signed byte codes into 0..255.
                int a=0, ac=0, v = params.silhouette[y*params.trace_x + x]&0xff;
                if (v > 0) {
                    // Only non-zero neighbours are averaged, so empty pixels never pull a value
                    // down. For example, three 128 neighbours and one 255 give (384+255)/4 = 159,
                    // which falls between the two codes and gets marked.
                    for (int yy = y-2 ; yy <= y+2 ; yy++)
                        for (int xx = x-2 ; xx <= x+2 ; xx++) {
                            if (yy>=0 && xx >=0 && yy<params.trace_y && xx<params.trace_x) {
                            	int cv = params.silhouette[yy*params.trace_x + xx]&0xff;
                                if (cv > 0) { 
                                	a+=cv;
                                	ac++;
                                }
                            }
                        }
                    if (ac>0)
                        a /= ac;
                }
                blur_debug[y*params.trace_x + x] = (byte)a;
            }
        
        // mark pixels whose blurred value lies between the hit classes
        for (int x = 0 ; x < params.silhouette.length ; x++)
            if ((blur_debug[x]&0xff)>=128 && (blur_debug[x]&0xff)<255)
                params.silhouette[x] = -64;
        	
        start2DLabeling(params.trace_y, params.trace_x, params.silhouette, 1, (int)(1000*gen_scale), true, 4, 0);
        
    	// fill holes with the unfiltered hit points
        int fillers = 0;
        for (int yy = 0 ; yy < params.trace_y ; yy++)
            for (int xx = 0 ; xx < params.trace_x ; xx++) {
	            int v = params.silhouette[yy*params.trace_x + xx]&0xff; 
                // 192 is the -64 mark set after the blur, so a hole is filled only where the two
                // hit classes meet and the filtered pass found a voxel that the unfiltered pass
                // missed.
                if (v==192 && params.hit_points[yy][xx]==null && params.hit_pointsF[yy][xx]!=null) {
                	fillers++;
                	params.hit_points[yy][xx] = params.hit_pointsF[yy][xx];
                }
            }
        
        RxLogWriter.LOG.debug("filled holes:"+fillers);
	
    }

    
    
    
    private boolean TESTCODE_showIntermediateResult(GuideParams params) {
		return false;
	}


    /**
     * Works on the voxel based representation of the guide model. Walks along the traced
     * hit points in both directions and adds balls wherever the guide is thinner than
     * params.rad, so that the guide keeps its thickness.
     */
    private void ensureCorrectGuideThickness(GuideParams params) {
        RxLogWriter.LOG.debug("Filling gaps");

        // This overwrites params.cpus, and the futures array and row split follow it.
        params.cpus = Runtime.getRuntime().availableProcessors();

        Future[] myFutures = new Future[params.cpus];
        // Pass 0 walks along the second index of hit_points and pass 1 along the first, so thin
        // spots are looked for in both scan directions.
        for (int loop = 0; loop < 2; loop++) {

            balls = 0;

            final int kkmax = (loop == 0) ? params.trace_y : params.trace_x;
            final int jjmax = (loop == 0) ? params.trace_x : params.trace_y;

            // Rows are split evenly over the threads and the last thread takes the remainder.
            // Example: kkmax 110 with 4 cpus gives ystep 25 and slices 0-25, 25-50, 50-75 and
            // 75-100. With fewer rows than cpus, ystep is 0 and the last thread does all of them.
            params.ystep = (kkmax - 10) / params.cpus;
            for (int t = 0; t < params.cpus; t++) {
                final int starty = t * params.ystep;
                final int stopy = (t == (params.cpus - 1)) ? kkmax - 10 : (t + 1) * params.ystep;
                final int tloop = loop;
                Runnable exec = new Runnable() {
                    public void run() {
                        Point3i prev = null;
                        Vector3d prev_n = null;

                        for (int kk = starty; kk < stopy; kk++) {
                            Vector3d prev_norm = null;
                            if ((kk % 10) == 0) {
                                RxLogWriter.LOG.debug(".");
                            }

                            int first_hits = 0;
                            // Stopping ten short of jjmax keeps the lookahead of up to +10 inside
                            // the array, so the last ten rows or columns are never processed.
                            for (int jj = 0; jj < (jjmax - 10); jj++) {
                                int j = jj, k = kk;
                                if (tloop == 0) {
                                    j = kk;
                                    k = jj;
                                }

                                if (params.hit_points[j][k] != null) {
                                    // hit some point
                                    first_hits++;

                                    if (prev == null) {
                                        prev = params.hit_points[j][k];
                                        prev_n = params.hit_normals[j][k];
                                    } else {
                                        // The first nine hits of each unbroken run only seed prev.
                                        // From the tenth hit on, the two samples behind lie in the
                                        // same run, so the lookback at index - 2 stays inside the
                                        // array.
                                        if (first_hits < 10) {
                                            prev = params.hit_points[j][k];
                                            prev_n = params.hit_normals[j][k];
                                        } else {
                                            Point3i hit = params.hit_points[j][k];
                                            Point3i hit2 = (tloop == 0) ? params.hit_points[j][k + 2] : params.hit_points[j + 2][k];
                                            Point3i hit4 = (tloop == 0) ? params.hit_points[j][k + 4] : params.hit_points[j + 4][k];
                                            Point3i hit6 = (tloop == 0) ? params.hit_points[j][k + 6] : params.hit_points[j + 6][k];
                                            Point3i hit8 = (tloop == 0) ? params.hit_points[j][k + 8] : params.hit_points[j + 8][k];
                                            Point3i hit10 = (tloop == 0) ? params.hit_points[j][k + 10] : params.hit_points[j + 10][k];
                                            // A hit is processed only when the samples 2, 4, 6, 8
                                            // and 10 ahead are hits too, so points within ten
                                            // samples of a run's end add nothing.
                                            if (hit2 == null) {
                                                prev = null;
                                                prev_norm = null;
                                            } else {
                                                if (hit4 == null) {
                                                    prev = null;
                                                    prev_norm = null;
                                                } else {
                                                    if (hit6 == null) {
                                                        prev = null;
                                                        prev_norm = null;
                                                    } else {
                                                        if (hit8 == null) {
                                                            prev = null;
                                                            prev_norm = null;
                                                        } else {
                                                            if (hit10 == null) {
                                                                prev = null;
                                                                prev_norm = null;
                                                            } else {
                                                                Point3i hitm2 = (tloop == 0) ? params.hit_points[j][k - 2] : params.hit_points[j - 2][k];
                                                                Point3i hitm1 = (tloop == 0) ? params.hit_points[j][k - 1] : params.hit_points[j - 1][k];
                                                                Point3i hitp1 = (tloop == 0) ? params.hit_points[j][k + 1] : params.hit_points[j + 1][k];
                                                                Point3i hitp2 = (tloop == 0) ? params.hit_points[j][k + 2] : params.hit_points[j + 2][k];

                                                                if (hitp1 == null)
                                                                    hitp1 = new Point3i(hit);
                                                                if (hitp2 == null)
                                                                    hitp2 = new Point3i(hitp1);
                                                                if (hitm1 == null)
                                                                    hitm1 = new Point3i(hit);
                                                                if (hitm2 == null)
                                                                    hitm2 = new Point3i(hitm1);

                                                                // hitp averages the hit with the two samples behind
                                                                // it, and hitc averages it with the two ahead.
                                                                // Example: x values 8, 9, 10, 11, 12 give hitp.x 9,
                                                                // hitc.x 11 and len 2, probed at l = 0, 0.5, 1, 1.5
                                                                // and 2.
                                                                Point3d hitp = new Point3d();
                                                                hitp.x = (hit.x + hitm1.x + hitm2.x) / 3.0;
                                                                hitp.y = (hit.y + hitm1.y + hitm2.y) / 3.0;
                                                                hitp.z = (hit.z + hitm1.z + hitm2.z) / 3.0;

                                                                Point3d hitc = new Point3d();
                                                                hitc.x = (hit.x + hitp1.x + hitp2.x) / 3.0;
                                                                hitc.y = (hit.y + hitp1.y + hitp2.y) / 3.0;
                                                                hitc.z = (hit.z + hitp1.z + hitp2.z) / 3.0;

                                                                Vector3d normal_h = params.hit_normals[j][k];
                                                                double xstart = hitp.x;
                                                                double ystart = hitp.y;
                                                                double zstart = hitp.z;

                                                                Vector3d dir = new Vector3d(hitc.x, hitc.y, hitc.z);
                                                                dir.x -= hitp.x;
                                                                dir.y -= hitp.y;
                                                                dir.z -= hitp.z;
                                                                double len = dir.length();

                                                                dir.normalize();

                                                                // The probe direction is the cross product of the
                                                                // scan axis and dir. It is replaced by the reversed
                                                                // hit normal whenever one is stored.
                                                                Vector3d xaxis = new Vector3d(1, 0, 0);
                                                                if (tloop == 0) {
                                                                    xaxis.x = 0;
                                                                    xaxis.y = 1;
                                                                    xaxis.z = 0;
                                                                }
                                                                Vector3d cross = new Vector3d();
                                                                cross.cross(xaxis, dir);
                                                                if (normal_h != null) {
                                                                    cross.x = -normal_h.x;
                                                                    cross.y = -normal_h.y;
                                                                    cross.z = -normal_h.z;
                                                                }

                                                                Vector3d cross_d1 = new Vector3d();
                                                                cross_d1.cross(cross, dir);
                                                                cross_d1.normalize();

                                                                for (double l = 0; l <= len; l += 0.5) {
                                                                    double xxstart = xstart + (l) * dir.x;
                                                                    double yystart = ystart + (l) * dir.y;
                                                                    double zzstart = zstart + (l) * dir.z;

                                                                    int count = 0;
                                                                    // This is the thickness test. It takes rad samples
                                                                    // at m times cross from the point and counts voxels
                                                                    // above 100; samples outside the volume count as
                                                                    // empty.
                                                                    for (int m = 0; m < params.rad; m++) {
                                                                        int ix = (int) (xxstart + m * cross.x + 0.5);
                                                                        int iy = (int) (yystart + m * cross.y + 0.5);
                                                                        int iz = (int) (zzstart + m * cross.z + 0.5);
                                                                        if (iz >= 0 && iz < zsize && iy >= 0 && iy < ysize && ix >= 0 && ix < xsize) {
                                                                            int oldv = params.voxelb[iz][iy * xsize + ix];
                                                                            if (oldv > 100) {
                                                                                count++;
                                                                            }
                                                                        }
                                                                    }

                                                                    // Fewer than rad - 1 filled samples means the guide
                                                                    // is too thin here, so addBallHere is called with
                                                                    // rad - gap_rad. Example: rad 5 needs at least 4 of
                                                                    // the 5 samples above 100.
                                                                    if (count < params.rad - 1) {
                                                                        balls++;
                                                                        int ix = (int) (xxstart + 0.5);
                                                                        int iy = (int) (yystart + 0.5);
                                                                        int iz = (int) (zzstart + 0.5);
                                                                        // Balls go into voxelii and voxelcc. voxelb is
                                                                        // rebuilt from them only after both passes.
                                                                        addBallHere(iz, iy, ix, params.rad - params.gap_rad, 0, params.voxelii, params.voxelcc, params.gap_rad);
                                                                    } else
                                                                        goods++;
                                                                }
                                                                points2++;
                                                                prev = hit;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // no hit, represent gap in data => reset "previous hit"
                                    first_hits = 0;
                                    prev = null;
                                    prev_norm = null;
                                }
                            }
                        }
                    }
                };
                // m_ThreadPool must be set before this method runs.
                myFutures[t] = m_ThreadPool.submit(exec);
            }
            // Each pass waits for every slice before the next pass starts. An exception in a slice
            // is dropped, and the rest of that slice gets no balls.
            for (int t = 0; t < params.cpus; t++) {
                try {
                    myFutures[t].get();
                } catch (Exception e1) {
                } // throw away error
            }

            RxLogWriter.LOG.debug("LOOP:" + loop + ":" + balls);
        }

        RxLogWriter.LOG.debug("!");

        // voxelb becomes 1000 plus ten times the mean of voxelii over voxelcc, and untouched
        // voxels get exactly 1000, below the 1010 level used by marching cubes. Example: a sum of
        // 30 over 3 entries gives 1100. The cast to short wraps for a mean above 3176.
        for (int z = 0; z < zsize; z++) {
            for (int y = 0; y < ysize; y++) {
                for (int x = 0; x < xsize; x++) {
                    if (params.voxelcc[z][y * xsize + x] > 0)
                        params.voxelb[z][y * xsize + x] = (short) ((((double) params.voxelii[z][y * xsize + x]) / params.voxelcc[z][y * xsize + x] * 10) + 1000);
                    else
                        params.voxelb[z][y * xsize + x] = 1000;
                }
            }
        }
    }


    /**
     * Loops through the hit points that lie on the extraction area and removes
     * material along the scan direction under each of them.
     *
     * @param vol
     */
    private void removeMaterialUnderExtractedArea(short[][] vol, GuideParams params) {
        for (int hit_y = 0; hit_y < params.trace_y; hit_y++) {
            for (int hit_x = 0; hit_x < params.trace_x; hit_x++) {
                if (params.hit_pointsD[hit_y][hit_x] == null) {
                    continue;
                }
                else if (params.hit_pointsD_onExtractionArea[hit_y][hit_x]) {
                    double x = params.hit_pointsD[hit_y][hit_x].x;
                    double y = params.hit_pointsD[hit_y][hit_x].y;
                    double z = params.hit_pointsD[hit_y][hit_x].z;

                    // step once before erasing starts
                    x += params.unit_x;
                    y += params.unit_y;
                    z += params.unit_z;

                    // erase voxels
                    do {
                        x += params.unit_x;
                        y += params.unit_y;
                        z += params.unit_z;

                        int iz = (int) (z + 0.5);
                        int iy = (int) (y + 0.5);
                        int ix = (int) (x + 0.5);
                        // The extraction area uses 900.0 where removeMaterialUnderIOScan uses
                        // 100.0. Otherwise the two walks are the same.
                        removePoint(x, y, z, vol, 900.0, 1.0);
                    } while (z >= 1.0d && z < zsize - 1 && y >= 1.0d && y < ysize - 1 && x >= 1.0d && x < xsize - 1);
                }
            }
        }
    }


    /**
     * Loops through the hit points that lie outside the extraction area and removes
     * material along the scan direction under each of them.
     *
     * @param vol
     */
    private void removeMaterialUnderIOScan(short[][] vol, GuideParams params) {
        for (int hit_y = 0; hit_y < params.trace_y; hit_y++) {
            for (int hit_x = 0; hit_x < params.trace_x; hit_x++) {
                if (params.hit_pointsD[hit_y][hit_x] == null) {
                    continue;
                }
                else if (!params.hit_pointsD_onExtractionArea[hit_y][hit_x]) {
                    double x = params.hit_pointsD[hit_y][hit_x].x;
                    double y = params.hit_pointsD[hit_y][hit_x].y;
                    double z = params.hit_pointsD[hit_y][hit_x].z;

                    // step once before erasing starts
                    x += params.unit_x;
                    y += params.unit_y;
                    z += params.unit_z;

                    // erase voxels
                    do {
                        x += params.unit_x;
                        y += params.unit_y;
                        z += params.unit_z;

                        int iz = (int) (z + 0.5);
                        int iy = (int) (y + 0.5);
                        int ix = (int) (x + 0.5);
                        // The IO scan uses 100.0 where removeMaterialUnderExtractedArea uses
                        // 900.0. Otherwise the two walks are the same.
                        removePoint(x, y, z, vol, 100.0, 1.0);
                    } while (z >= 1.0d && z < zsize - 1 && y >= 1.0d && y < ysize - 1 && x >= 1.0d && x < xsize - 1);
                }
            }
        }
    }


    /**
     * Clears the two outermost voxel layers of voxelb and resamples it into params.data,
     * averaging neighbouring voxels when the scale is larger than one or the final flag is set.
     */
    private void clearCubeBoundaryAndBlurResult(GuideParams params) {
        // remove guide voxels that lie on cube boundary lines
        short[][] voxelb = params.voxelb;

        // This zeroes the two outermost layers on all six faces, which needs xsize, ysize and
        // zsize of at least 2. Zero lies below the 1010 surface level, so no face voxel of voxelb
        // counts as guide.
        for (int z = 0; z < zsize; z++) {
            for (int y = 0; y < ysize; y++) {
                voxelb[z][y * xsize + 0] = 0;
                voxelb[z][y * xsize + 1] = 0;
                voxelb[z][y * xsize + xsize - 2] = 0;
                voxelb[z][y * xsize + xsize - 1] = 0;
            }
        }

        for (int z = 0; z < zsize; z++) {
            for (int x = 0; x < xsize; x++) {
                voxelb[z][0 * xsize + x] = 0;
                voxelb[z][1 * xsize + x] = 0;
                voxelb[z][(ysize - 2) * xsize + x] = 0;
                voxelb[z][(ysize - 1) * xsize + x] = 0;
            }
        }

        for (int y = 0; y < ysize; y++) {
            for (int x = 0; x < xsize; x++) {
                voxelb[0][y * xsize + x] = 0;
                voxelb[1][y * xsize + x] = 0;
                voxelb[zsize - 2][y * xsize + x] = 0;
                voxelb[zsize - 1][y * xsize + x] = 0;
            }
        }


        // voxelb is sampled every gen_scale voxels and mapped to a data index as (pos + min - off)
        // / gen_scale + 0.5 + offset. Example: gen_scale 2, z 5, minz 10, off 3 and m_ZOB 0 give
        // 12 / 2 + 0.5 = 6.5, stored at iz 6.
        for (double z = 1; z < zsize - 1; z += gen_scale) {
            for (double y = 1; y < ysize - 1; y += gen_scale) {
                for (double x = 1; x < xsize - 1; x += gen_scale) {
                    int iz = (int) ((((z + minz - params.off) / (gen_scale)) + 0.5 + m_ZOB));
                    int iy = (int) ((((y + miny - params.off) / (gen_scale)) + 0.5 + m_YOB));
                    int ix = (int) ((((x + minx - params.off) / (gen_scale)) + 0.5 + m_XOB));


                    if (iz >= 1 && iz < params.zs - 1 && iy >= 1 && iy < params.ys - 1 && ix >= 1 && ix < params.xs - 1) {
                        int val = 0;
                        int valc = 0;

                        int iiz = (int) (z + 0.5);
                        int iiy = (int) (y + 0.5);
                        int iix = (int) (x + 0.5);

                        // Testing against 1.01 rather than 1 keeps a scale of 1 with rounding
                        // error on the single-voxel path.
                        if (gen_scale > 1.01 || m_FinalFlag) {
                            // The window half-width is gen_scale / 2 truncated, with a minimum of
                            // 1. gen_scale 1 with the final flag averages 27 voxels and gen_scale
                            // 4 averages 125. The sum is divided by integer division.
                            int step = (int) (gen_scale / 2.0);
                            if (step < 1)
                                step = 1;

                            for (int izz = iiz - step; izz <= iiz + step; izz++) {
                                for (int iyy = iiy - step; iyy <= iiy + step; iyy++) {
                                    for (int ixx = iix - step; ixx <= iix + step; ixx++) {
                                        val += voxelb[izz][iyy * xsize + ixx];
                                        valc++;
                                    }
                                }
                            }
                            val /= valc;
                        } else
                            val = voxelb[iiz][iiy * xsize + iix];
                        // A value is written only when it is inside both the xs/ys/zs interior and
                        // the data array; other samples are dropped.
                        if (iz >= 0 && iy >= 0 && ix >= 0 && iz < params.dataZs && iy < params.dataYs && ix < params.dataXs) {
                            params.data[iz][iy * params.dataXs + ix] = (short) val;
                        }
                    }
                }
            }

        }
    }



    private void finalizeVoxelGuide(GuideParams params) {
        if (removeThin.isSelected()) {
            RxLogWriter.LOG.debug("Start remove thin edges");
            removeThinEdges(params.data, params.dataXs, params.dataYs, params.dataZs, false, 8, 30, 999, params);
            RxLogWriter.LOG.debug("End remove thin edges");
        }

        m_RendererPanel.m_RayTracingPanel.replayRemoveUndoPoint(null, 2, true);
    }


    /**
     * Generates surface guide model from voxel guide model data using Marching Cubes algorithm.
     */
    private MarchingCubes createGuideModelWithMarchingCubes(GuideParams params) {
        MarchingCubes mc = new MarchingCubes(false, null);
        // 1010 sits ten above the 1000 base set in ensureCorrectGuideThickness. Vertices come out
        // scaled by pixelsize on all three axes.
        mc.GenerateSurface(params.data, (short) 1010, params.dataXs, params.dataYs, params.dataZs, 0, params.dataXs, 0, params.dataYs, 0, params.dataZs, pixelsize, pixelsize, pixelsize);
        return mc;
    }


    /**
     * Returns true if mc generated model is valid, else false.
     */
    private boolean checkGuideModelValidity(GuideParams params) {
        if (params.vertices == null || params.indices == null || params.vertices.length < 1 || params.indices.length < 1) {
            if (params.vertices != null)
                RxLogWriter.LOG.debug("vertices:" + params.vertices.length);
            if (params.indices != null)
                RxLogWriter.LOG.debug("indices:" + params.indices.length);
            // This is shown for any missing or empty array, and the caller has to stop on false.
            JOptionPane.showMessageDialog(m_OptionsDialog, "Vertices:" + params.vertices + ":Indices:" + params.indices, ResImg3D.ERR_GUIDE_SURFACE, JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }



    /**
     * Cleans up and fixes certain triangles and vertices:
     * 1. removing degenerate (too small) triangles
     * 2. reverse order of indices (winding)
     * 3. modify Marching Cubes vertices with guide offsets
     */
    private void cleanUpGuideModel(GuideParams params) {
        // clean up triangles (remove too small triangles)
        final float tooSmallTriangleThresholdMm = .00001f * .001f;

        // The threshold is compared with squared distances, so any edge shorter than 0.0001 (the
        // square root of 1e-8) marks the triangle bad.
        int badTriangles = 0;

        // indices must hold whole triangles, a multiple of 3, or i + 2 runs past the end.
        boolean[] triangleIsGood = new boolean[params.indices.length/3];
        Arrays.fill(triangleIsGood, true);

        // detect bad triangles
        for (int i = 0; i < params.indices.length; i += 3) {
            if (params.vertices[params.indices[i]].distanceSquared(params.vertices[params.indices[i + 1]]) < tooSmallTriangleThresholdMm
                    || params.vertices[params.indices[i]].distanceSquared(params.vertices[params.indices[i + 2]]) < tooSmallTriangleThresholdMm
                    || params.vertices[params.indices[i + 1]].distanceSquared(params.vertices[params.indices[i + 2]]) < tooSmallTriangleThresholdMm) {

                ++badTriangles;
                triangleIsGood[i/3] = false;
            }
        }

        // save good triangles to indices
        int[] goodIndices = new int[params.indices.length - badTriangles * 3];
        int idx = 0;
        for (int i = 0; i < params.indices.length; i += 3) {
            if (triangleIsGood[i/3]) {
                goodIndices[idx++] = params.indices[i];
                goodIndices[idx++] = params.indices[i + 1];
                goodIndices[idx++] = params.indices[i + 2];
            }
        }

        // Only indices are dropped. All vertices stay, and some may now be unreferenced.
        params.indices = goodIndices;


        // reverse order of indices (winding)
        for (int i = 0; i < params.indices.length; i += 3) {
            // Swapping the first and third index flips each triangle's winding and so the
            // direction of its face normal.
            int i0 = params.indices[i];
            int i2 = params.indices[i + 2];
            params.indices[i] = i2;
            params.indices[i + 2] = i0;
        }

        // shift vertices back by the guide offsets
        for (Point3f v : params.vertices) {
            // m_XOB, m_YOB and m_ZOB are in voxels, the same offsets added to data indices during
            // resampling, so they are scaled by pixelsize before being taken off the vertices.
            v.x -= (m_XOB * pixelsize);
            v.y -= (m_YOB * pixelsize);
            v.z -= (m_ZOB * pixelsize);
        }
    }






    private void writeGuideTxtFile(File f) {
        try {
            String path = f.getCanonicalPath();
            if (path != null) {
                // The suffix test is case-sensitive: "guide.stl" gives "guide.txt", but
                // "guide.STL" gives "guide.STL.txt".
                if (path.endsWith(".stl"))
                    path = path.substring(0, path.length() - 4) + ".txt";
                else
                    path += ".txt";
            }

            File txtFile = new File(path);
            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new FileWriter(txtFile));

                writer.write("GUIDE FILE: " + f.getCanonicalPath());
                writer.newLine();
                writer.write("Thickness    : " + guide_thickness + "mm");
                writer.newLine();
                writer.write("Gap to teeth : " + guide_gap + "mm");
                writer.newLine();
                writer.write("Gap to sleeve: " + guide_sleeve_gap + "mm");
                writer.newLine();

                HashMap<Integer, ImplantModel> implants = getVisibleImplants(true);

                if (implants != null && !implants.isEmpty()) {
                    int imp = 0;
                    // imp counts only the implants written, so the n-th written implant takes
                    // collar entry n in HashMap key order. The collar arrays have 32 entries. A
                    // further implant throws, and the exception is logged and the file ends there.
                    for (int key : implants.keySet()) {
                        ImplantModel overlay = implants.get(key);
                        if (overlay.isGenericCrown())
                            continue;

                        String prod = "N/A";
                        if (overlay.getProductLine() == null)
                            prod = "diameter " + overlay.getDisplayDiameter_mm() + "mm";
                        else
                            prod = overlay.getProductLine();
                        String mod = "N/A";
                        if (overlay.getModel() == null)
                            mod = "length " + overlay.getRealLength_mm() + "mm";
                        else
                            mod = overlay.getModel();
                        writer.write("IMPLANT <" + prod + " : " + mod + ">");

                        CSleeve sleevi = null;
                        if (sleeveExistsForImplantModel(overlay)) {
                            sleevi = overlay.getSleeveModel().getSleeve();
                            prod = "N/A";
                            if (sleevi.getProductLine() == null)
                                prod = "diameter " + sleevi.getOuterDiam() + "mm";
                            else
                                prod = sleevi.getProductLine();
                            mod = "N/A";
                            if (sleevi.getModel() == null)
                                mod = "height " + sleevi.getTotalHeight() + "mm";
                            else
                                mod = sleevi.getModel();
                            writer.write(" SLEEVE <" + prod + " : " + mod + ">");
                        }
                        writer.newLine();

                        // Wall thickness is half the diameter difference: outer 5.0 and inner 3.2
                        // give 0.9 mm.
                        float wt = (float) ((collar_diam_outer[imp] - collar_diam_inner[imp]) / 2.0);
                        writer.write("  Thickness            : " + wt + "mm");
                        writer.newLine();
                        writer.write("  Inner Diameter       : " + Float.toString(collar_diam_inner[imp]) + "mm");
                        writer.newLine();
                        // The reported height and distance leave out the extra parts.
                        writer.write("  Height               : " + Float.toString(collar_height[imp] - collar_height_extra[imp]) + "mm");
                        writer.newLine();
                        writer.write("  Distance from implant: " + Float.toString(collar_offset[imp] - collar_offset_extra[imp]) + "mm");
                        writer.newLine();

                        imp++;
                    }
                }
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            } finally {
                try {
                    writer.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }


	private void exportGuideModel(GuideParams params, boolean exportToFile, boolean includeAlsoTxtFile, Frame frame)
	{
		try
		{
			String stl_name = "RxGuide_" + RxTimeTools.getDateString() + "_" + RxTimeTools.getTimeString();
			// The temporary STL is always written and kept in m_OutputFile, even when the save
			// dialog is cancelled.
			File test = File.createTempFile(stl_name, ".stl");
			StlFileWriter.writeSTL(params.vertices, null, params.indices, test);
			RxLogWriter.LOG.debug("FILE NAME:" + test.getAbsolutePath());
			m_OutputFile = test;

			if(exportToFile)
			{
				File[] files;
				files = UITools.openFileChooser(m_OptionsDialog, null, null, ResImg3D.L_GUIDE_SAVE_AS_STL, RxText.L_SAVE, false, false, false, false, true, true, -1, stl_name + ".stl");

				if(files == null || files[0] == null)
					return;

				if(files[0].exists())
				{
					int opt = JOptionPane.showConfirmDialog(frame, RxText.Q_FILE_EXISTS_OVERWRITE + "\n\n" + files[0].getAbsolutePath(), ResImg3D.L_GUIDE_SAVE_AS_STL, JOptionPane.YES_NO_OPTION);
					// Declining the overwrite leaves the chosen file untouched and writes no text
					// file.
					if(opt == JOptionPane.YES_OPTION)
					{
						StlFileWriter.writeSTL(params.vertices, null, params.indices, files[0]);
						if(includeAlsoTxtFile)
							writeGuideTxtFile(files[0]);
					}
				}
				else
				{
					StlFileWriter.writeSTL(params.vertices, null, params.indices, files[0]);
					if(includeAlsoTxtFile)
						writeGuideTxtFile(files[0]);
				}

			}

		}
		catch (Exception ex)
		{
			// Failures are only logged. The caller is not told whether the export succeeded.
			RxLogWriter.LOG.error(ex);
		}
	}



	private void calculateExtremes(IndexedTriangleArray ta, Transform3D tf, float voxelZSize)
	{
		int i = ta.getVertexCount();

		Point3f[] coords3f = getCoordinates(ta);

		// Converts mm to voxels and flips z. Example: 10 mm at 0.2 mm is 50, so with 400 slices z
		// becomes 349, before gen_scale.
		float zm1 = voxelZSize-1.0f;
		for(int j=0; j<i; j++)
		{
			Point3f pnt = new Point3f(coords3f[j]);
			tf.transform(pnt);
			pnt.z/=pixelsize;
			pnt.y/=pixelsize;
			pnt.x/=pixelsize;
			pnt.z = zm1-pnt.z;
			pnt.z*=gen_scale;
			pnt.y*=gen_scale;
			pnt.x*=gen_scale;

			// This only widens the running extremes. The caller must reset them first.
			if(pnt.z < minz) minz = pnt.z;
			if(pnt.z > maxz) maxz = pnt.z;

			if(pnt.y < miny) miny = pnt.y;
			if(pnt.y > maxy) maxy = pnt.y;

			if(pnt.x < minx) minx = pnt.x;
			if(pnt.x > maxx) maxx = pnt.x;
		}
	}


	private void setMinAndMaxBasedOnModels(ControlledOverlay3D c1, ControlledOverlay3D c2, float pixelSizeMM, int voxelZSize)
	{
		// If both overlays are null, the sentinels remain and min ends up greater than max.
		minx = 1e9f;
		maxx = -1e9f;

		miny = 1e9f;
		maxy = -1e9f;

		minz = 1e9f;
		maxz = -1e9f;

		pixelsize = pixelSizeMM;

		for(int pass=0; pass < 2; pass++)
		{
			ControlledOverlay3D c = pass == 0 ? c1 : c2;
			if(c == null)
				continue;

			Geometry geom = c.getShape().getGeometry();

			// The shape's geometry must be an IndexedTriangleArray, or the cast throws.
			IndexedTriangleArray ta = (IndexedTriangleArray)geom;

			Transform3D xform = new Transform3D();
			c.getTransform(xform);

			calculateExtremes(ta, xform, voxelZSize);
		}

	}


	private void rasterizePlaneOntoBulkVolume(Point3f center, Vector3f vX, Vector3f vY, short WALL_VALUE, GuideParams params)
	{
		// Rasterize a plane patch spanned by vX and vY around the center point
		Point3f p = new Point3f();

		// Each step is half a voxel when vX and vY are unit vectors, so a 200 by 160 volume gives
		// 800 by 640 samples over a patch from -100 to +99.5 and -80 to +79.5 along the two axes.
		for(float yy = - ysize / 2; yy < ysize / 2; yy+=0.5f)
		{
			for(float xx = - xsize / 2; xx < xsize / 2 ; xx+= 0.5f)
			{
				p.set(center.x + xx * vX.x + yy * vY.x, center.y + xx * vX.y + yy * vY.y, center.z + xx * vX.z + yy * vY.z);

				// Only add material if it was inside the array bounds
				if(p.z >= 0 && p.y >= 0 && p.x >= 0 && p.z + 1 < zsize && p.y + 1 < ysize && p.x + 1 < xsize)
					params.voxelSplintMask[(int)(p.z + 0.5f)][(int)(p.y+0.5f) * xsize + (int)(p.x+0.5f)] = WALL_VALUE;
			}
		}
	}


	private void addMaterialAtPoint(Point3f pnt, float bulgeRadius, short materialValue, GuideParams params)
	{
		// Skip points whose sphere would reach outside the volume
		if(pnt.x - bulgeRadius < 0 || pnt.y - bulgeRadius < 0 || pnt.z - bulgeRadius < 0 
				|| pnt.x + bulgeRadius >= (float)xsize || pnt.y + bulgeRadius >= (float)ysize || pnt.z + bulgeRadius >= (float)zsize)
		{
			return;
		}


		float radSqr = bulgeRadius*bulgeRadius;
		// Loops run from -(int)r up to but not including (int)r, so r = 2.5 visits offsets -2 to
		// 1.
		for(int z = -(int)bulgeRadius; z < (int)bulgeRadius; z++)
		{
			for(int y = -(int)bulgeRadius; y < (int)bulgeRadius; y++)
			{
				for(int x = -(int)bulgeRadius; x < (int)bulgeRadius; x++)
				{
					float distSqr = x*x+y*y+z*z;
					if(distSqr < radSqr)
					{
						params.voxelSplintMask[(int)pnt.z + z][((int)pnt.y + y)*xsize + (int)pnt.x + x] = materialValue;
					}
				}
			}
		}
	}


	float[][] blurLookup = null;



	int voxels_removed;

	/**
	 * Six directional passes, each moving a quarter of a voxel's value to one neighbour. Integer
	 * division drops remainders, so values below 4 move nothing. Each move only adds to a
	 * neighbour, so the total is kept apart from short overflow.
	 */
	private void blurSplintBulk(GuideParams params)
	{
		int z, y, x;

		for(z = 0; z < zsize; z++)
		{
			for(y = 0; y < ysize; y++)
			{
				// Starting at 1 keeps x-1 in range. The receiving voxel has already been visited,
				// so a value moves at most one step per pass: 100 leaves 75 here and gives 25.
				for(x = 1; x < xsize; x++)
				{
					int take = params.voxelSplintMask[z][y*xsize+x] / 4;
					params.voxelSplintMask[z][y*xsize+x] -= take;
					params.voxelSplintMask[z][y*xsize+x-1] += take;
				}
			}
		}

		for(z = 0; z < zsize; z++)
			for(y = 0; y < ysize; y++)
				for(x = xsize-2; x >= 0; x--)
				{
					int take = params.voxelSplintMask[z][y*xsize+x] / 4;
					params.voxelSplintMask[z][y*xsize+x] -= take;
					params.voxelSplintMask[z][y*xsize+x+1] += take;
				}

		for(z = 0; z < zsize; z++)
			for(y = 1; y < ysize; y++)
				for(x = 0; x < xsize; x++)
				{
					int take = params.voxelSplintMask[z][y*xsize+x] / 4;
					params.voxelSplintMask[z][y*xsize+x] -= take;
					params.voxelSplintMask[z][(y-1)*xsize+x] += take;
				}


		for(z = 0; z < zsize; z++)
			for(y = ysize-2; y >= 0; y--)
				for(x = 0; x < xsize; x++)
				{
					int take = params.voxelSplintMask[z][y*xsize+x] / 4;
					params.voxelSplintMask[z][y*xsize+x] -= take;
					params.voxelSplintMask[z][(y+1)*xsize+x] += take;
				}

		for(z = 1; z < zsize; z++)
			for(y = 0; y < ysize; y++)
				for(x = 0; x < xsize; x++)
				{
					int take = params.voxelSplintMask[z][y*xsize+x] / 4;
					params.voxelSplintMask[z][y*xsize+x] -= take;
					params.voxelSplintMask[z-1][y*xsize+x] += take;
				}


		for(z = zsize-2; z >= 0; z--)
			for(y = 0; y < ysize; y++)
				for(x = 0; x < xsize; x++)
				{
					int take = params.voxelSplintMask[z][y*xsize+x] / 4;
					params.voxelSplintMask[z][y*xsize+x] -= take;
					params.voxelSplintMask[z+1][y*xsize+x] += take;
				}
	}




	private void markVolumeBoundaryWithValue(short[][] vol, short val)
	{
		int y;
		for(y = 0; y < ysize; y++)
			for(int x = 0; x < xsize; x++)
			{
				vol[0][y*xsize+x] = val;
				vol[zsize-1][y*xsize+x] = val;
			}

		int z;
		for(z = 0; z < zsize; z++)
			for(int x = 0; x < xsize; x++)
			{
				vol[z][0*xsize+x] = val;
				vol[z][(ysize-1)*xsize+x] = val;
			}

		for(z = 0; z < zsize; z++)
			for(y = 0; y < ysize; y++)
			{
				vol[z][y*xsize+0] = val;
				vol[z][y*xsize+xsize-1] = val;
			}
	}


	private void TESTCODE_generateTestSplintBulkPaths(Point3f[] lowerPath, Point3f[] upperPath, boolean[] reinforcementMask, Vector3f lowerInsertionDirection, Vector3f upperInsertionDirection)
	{
		float buffer = 10;

		float rad = (float) (ysize / 2);
		float cx = (float) (xsize / 2);
		float cy = ysize / 2+buffer;

		RxLogWriter.LOG.debug("DEBUG: rad = " + rad);
		RxLogWriter.LOG.debug("DEBUG: cx = " + cx);
		RxLogWriter.LOG.debug("DEBUG: cy = " + cy);
		RxLogWriter.LOG.debug("DEBUG: xsize = " + xsize);
		RxLogWriter.LOG.debug("DEBUG: ysize = " + ysize);
		upperPath = new Point3f[3600];
		lowerPath = new Point3f[3600];
		reinforcementMask = new boolean[3600];
		for(int ang = 0; ang < 3600; ang++)
		{
			float radAngle = (float) Math.toRadians(ang / 10.0f);
			float x = (float) (cx + Math.cos(radAngle) * rad);
			float y = (float) (cy + Math.sin(radAngle) * rad);

			float ylimit = (ysize-buffer) * 0.9f;
			// Points beyond ylimit are reflected back below it and marked for reinforcement.
			// Example: ylimit 90 and y 95 give 85.
			if(y  > ylimit)
			{
				y = (int) (ylimit - (y - ylimit));
				reinforcementMask[ang] = true;
			}
			else
				reinforcementMask[ang] = false;

			x = Math.max(buffer, x);
			y = Math.max(buffer, y);

			x = Math.min((float)xsize-buffer, x);
			y = Math.min((float)ysize-buffer, y);

			lowerPath[ang] = new Point3f(x, y, zsize/2 + 20);
			upperPath[ang] = new Point3f(x, y, zsize/2 - 20);
			if(ang == 10 && reinforcementMask[10] == false && reinforcementMask[9] == false)
			{
				float d = upperPath[9].distance(upperPath[10]);
				RxLogWriter.LOG.debug("Splint sample segment distance = " + d + "mm, in voxels = " + d/pixelsize);
			}
		}


		lowerInsertionDirection.set(0, 0, -1);
		upperInsertionDirection.set(0, 0, 1);
	}



	private void rasterizeSplintWallOntoVoxelBuffer(GuideParams params, Point3f[] lowerPath, Point3f[] upperPath, short WALL_VALUE)
	{
		// Briefly, we give the user a continuous loop, in two dimensions, to indicate where to put the teeth.
		// We rasterize the space between the coordinates on this path, along with a buffer for extra walls:
		Point3f lowerInterpolated = new Point3f();
		Point3f upperInterpolated = new Point3f();
		Vector3f segV = new Vector3f();
		Vector3f v = new Vector3f();
		for(int i=0; i < upperPath.length; i++)
		{
			// The path is closed, so index 0 pairs with the last point.
			int iMinus1 = (i + upperPath.length - 1) % upperPath.length;

			// We lay the path out as vertices on the "walls" of the splint. 
			// So as we now traverse the splint, we line-rasterize from each point to its neighbour.
			float horizontalStep = 99.9f;
			{
				// We might exceed half a pixel in footprint between sample points, dependent on tesselation.
				// Pre-interpolate vertically if necessary:
				float dLower = lowerPath[iMinus1].distance(lowerPath[i]);
				float dUpper = upperPath[iMinus1].distance(upperPath[i]);
				float d = Math.max(dLower, dUpper);
				if(d > 0.5f)
				{
					// We divide the step between the two vertices' XY coordinates into the required number of steps:
					horizontalStep = 0.5f / d;
				}
			}


			for(float horizontalPhase = 0; horizontalPhase < 1; horizontalPhase+=horizontalStep)
			{
				// Interpolate along this straight line
				lowerInterpolated.set(lowerPath[iMinus1].x * horizontalPhase + lowerPath[i].x * (1-horizontalPhase), lowerPath[iMinus1].y * horizontalPhase + lowerPath[i].y * (1-horizontalPhase), 
						lowerPath[iMinus1].z * horizontalPhase +lowerPath[i].z * (1-horizontalPhase));
				upperInterpolated.set(upperPath[iMinus1].x * horizontalPhase + upperPath[i].x * (1-horizontalPhase), upperPath[iMinus1].y * horizontalPhase + upperPath[i].y * (1-horizontalPhase), 
						upperPath[iMinus1].z * horizontalPhase +upperPath[i].z * (1-horizontalPhase));

				// Rasterize this slice of splint too
				{
					Point3f upperP = upperInterpolated;
					Point3f lowerP = lowerInterpolated;
					// The swap makes the vertical segment always run from the higher z to the
					// lower z.
					if(upperInterpolated.z > lowerInterpolated.z)
					{
						upperP = lowerInterpolated;
						lowerP = upperInterpolated;
					}

					segV.set(upperP);
					segV.sub(lowerP);
					float segmentLen = segV.length();
					segV.normalize();
					for(float segP = 0; segP <= segmentLen; segP+=0.5f)
					{
						// We can afford fairly coarse tesselation here, we just want walls.
						v.set(segV);
						v.scale(segP);
						v.add(lowerP);

						// No bounds check is made here. Both paths must lie at least half a voxel
						// inside the volume.
						params.voxelSplintMask[(int)(v.z+0.5f)][((int)(v.y+0.5f))*xsize+(int)(v.x+0.5f)] = WALL_VALUE;
					}
				}
			}


		}
	}


	private void rasterizeSplintTopAndBottomOntoVoxelBuffer(GuideParams params, Point3f[] lowerPath, Point3f[] upperPath, Vector3f lowerInsertionDirection, Vector3f upperInsertionDirection, short WALL_VALUE)
	{
		// Find the centroid of each path:
		float samples = 0;
		Point3f pLower = new Point3f(0, 0, 0);
		Point3f pUpper = new Point3f(0, 0, 0);
		int stride = Math.max(lowerPath.length / 10, 1);
		for(int i = 0; i < lowerPath.length; i++)
		{
			pLower.x += lowerPath[i].x;
			pLower.y += lowerPath[i].y;
			pLower.z += lowerPath[i].z;
			pUpper.x += upperPath[i].x;
			pUpper.y += upperPath[i].y;
			pUpper.z += upperPath[i].z;
			samples++;
		}
		pLower.x /= samples;
		pLower.y /= samples;
		pLower.z /= samples;
		pUpper.x /= samples;
		pUpper.y /= samples;
		pUpper.z /= samples;


		if(true)
		{
			Vector3f vLowerRight = new Vector3f(1, 0, 0);
			Vector3f vLowerUp = new Vector3f();

			// The plane basis comes from cross products with the x axis. An insertion direction
			// parallel to x gives a zero vector, and normalize then yields NaN.
			vLowerUp.cross(lowerInsertionDirection, vLowerRight);
			vLowerUp.normalize();
			vLowerRight.cross(lowerInsertionDirection, vLowerUp);
			vLowerRight.normalize();

			Vector3f vUpperRight = new Vector3f(1, 0, 0);
			Vector3f vUpperUp = new Vector3f();

			vUpperUp.cross(upperInsertionDirection, vUpperRight);
			vUpperUp.normalize();
			vUpperRight.cross(upperInsertionDirection, vUpperUp);
			vUpperRight.normalize();

			// Pre-rasterize the top and bottom planes of the splint:
			rasterizePlaneOntoBulkVolume(pLower, vLowerRight, vLowerUp, WALL_VALUE, params);
			rasterizePlaneOntoBulkVolume(pUpper, vUpperRight, vUpperUp, WALL_VALUE, params);
		}
	}




	private void floodFillMainSplintBulk(GuideParams params, Point3f[] lowerPath, Point3f[] upperPath, short WALL_VALUE, short INSIDE_VALUE)
	{



		int centerI = lowerPath.length / 4;
		// The seed is the midpoint between the two paths at a quarter of the loop. It is moved 4
		// voxels along the XY perpendicular of the path direction, since (x, y) turns into (y, -x)
		// and is then negated.
		Point3f ffSeed = new Point3f(lowerPath[centerI].x*0.5f + upperPath[centerI].x*0.5f, lowerPath[centerI].y*0.5f + upperPath[centerI].y*0.5f, lowerPath[centerI].z*0.5f + upperPath[centerI].z*0.5f);
		Vector3f toNext = new Vector3f(lowerPath[centerI+1]);
		toNext.sub(lowerPath[centerI]);
		float oldX = toNext.x;
		toNext.x = toNext.y;
		toNext.y = -oldX;
		toNext.normalize();
		toNext.scale(-4);
		ffSeed.add(toNext);
		Point3i seed = new Point3i((int)ffSeed.x, (int)ffSeed.y, (int)ffSeed.z);


		// The 999 border stops the scanline walks and the neighbour checks before they leave the
		// array. finalizeMainSplintBulk resets it to 0.
		markVolumeBoundaryWithValue(params.voxelSplintMask, (short)999);
		int val = params.voxelSplintMask[seed.z][seed.y*xsize+seed.x];
		if(val == WALL_VALUE)
			return;

		Stack<Point3i> stack = new Stack<Point3i>();
		stack.push(seed);
		do {

			// Pop next item from the stack
			Point3i p = stack.pop();

			// Find westernmost pixel we can go to, and the easternmost, in our range:
			Point3i w = new Point3i(p);
			Point3i e = new Point3i(p);

			// Any value below 1 counts as fillable, so WALL_VALUE and INSIDE_VALUE must both be at
			// least 1. Otherwise filled voxels are pushed again and the walls are crossed.
			while(params.voxelSplintMask[w.z][w.y*xsize+w.x] < 1)
				w.x--;
			while(params.voxelSplintMask[e.z][e.y*xsize+e.x] < 1)
				e.x++;

			// Fill all pixels between these two, and record vertical neighbours for further expansion of the stack:
			int xpos;
			for(xpos = w.x+1; xpos < e.x; xpos++)
			{
				params.voxelSplintMask[w.z][w.y*xsize+xpos] = INSIDE_VALUE;

				if(params.voxelSplintMask[w.z][(w.y-1)*xsize+xpos] < 1 ) stack.add(new Point3i(xpos, w.y-1, w.z));
				if(params.voxelSplintMask[w.z][(w.y+1)*xsize+xpos] < 1) stack.add(new Point3i(xpos, w.y+1, w.z));

				if(params.voxelSplintMask[w.z-1][w.y*xsize+xpos] < 1) stack.add(new Point3i(xpos, w.y, w.z-1));
				if(params.voxelSplintMask[w.z+1][w.y*xsize+xpos] < 1) stack.add(new Point3i(xpos, w.y, w.z+1));



			}

		} while(stack.size() > 0);

		return;
	}


	private void finalizeMainSplintBulk(GuideParams params, short WALL_VALUE, short INSIDE_VALUE)
	{
		// Returns the border set during the flood fill to empty.
		markVolumeBoundaryWithValue(params.voxelSplintMask, (short)0);



		{
			// Now remove all the wall voxels from the bulk mask:
			for(int z = 0; z < zsize; z++)
				for(int y = 0; y < ysize; y++)
					for(int x = 0; x < xsize; x++)
						if(params.voxelSplintMask[z][y*xsize+x] == WALL_VALUE)
							params.voxelSplintMask[z][y*xsize+x] = 0; // Remove this wall voxel
		}

		// Growth goes through a separate marker so a voxel grown in this sweep cannot seed more
		// growth. The fill grows by exactly one voxel in the 26-neighbourhood. INSIDE_VALUE must
		// not equal 2.
		final int EXPANSION_VALUE = 2;
		for(int z = 1; z < zsize-1; z++)
			for(int y = 1; y < ysize-1; y++)
				for(int x = 1; x < xsize-1; x++)
					if(params.voxelSplintMask[z][y*xsize+x] != INSIDE_VALUE)
						findLabel: for(int zz = z-1; zz <= z+1; zz++)
							for(int yy = y-1; yy <= y+1; yy++)
								for(int xx = x-1; xx <= x+1; xx++)
									if(params.voxelSplintMask[zz][yy*xsize+xx] == INSIDE_VALUE)
									{
										params.voxelSplintMask[z][y*xsize+x] = EXPANSION_VALUE;
										break findLabel;
									}
		for(int z = 0; z < zsize; z++)
			for(int y = 0; y < ysize; y++)
				for(int x = 0; x < xsize; x++)
					if(params.voxelSplintMask[z][y*xsize+x] == EXPANSION_VALUE)
						params.voxelSplintMask[z][y*xsize+x] = INSIDE_VALUE; // Add this expansion voxel



	}



	private void addReinforcementRidgeToSplintBulk(GuideParams params, Point3f[] lowerPath, Point3f[] upperPath, boolean[] reinforcementMask, Vector3f lowerInsertionDirection, Vector3f upperInsertionDirection, float reinforcementRadiusMM, short INSIDE_VALUE)
	{
		// Create reinforcement bulges if necessary:
		for(int i = 0; i <= 3600; i++)
		{
			float origF = (float)i / 3600.0f * (float)(upperPath.length - 1);
			int origI = (int)origF;
			if(reinforcementMask[origI])
			{
				// Thickness is in scaled voxels. Example: 3 mm at 0.2 mm pixels and scale 1 is 15.
				// With 10 already present, the bulge radius is 5.
				float requiredThickness = (float) (reinforcementRadiusMM / pixelsize * gen_scale);
				float existingThickness = lowerPath[origI].distance(upperPath[origI]);
				float bulgeRadius =  requiredThickness - existingThickness;

				// Written as a negation so that a NaN radius is skipped as well.
				if(!(bulgeRadius > 0))
					continue;

				float along = origF - origI;
				Vector3f inward = findInwardsVectorAtPathPoint(upperPath, origI, upperInsertionDirection);

				if(inward.lengthSquared() < 0.00001f)
					continue;
				Point3f pnt = new Point3f(upperPath[origI].x * (1-along) + upperPath[(origI+1)%upperPath.length].x * along, 
						upperPath[origI].y * (1-along) + upperPath[(origI+1)%upperPath.length].y * along, 
						upperPath[origI].z * (1-along) + upperPath[(origI+1)%upperPath.length].z * along);

				inward.scale(bulgeRadius);
				pnt.add(inward);

				// Lay down adjacent bulges rather than just one.
				inward.scale(0.5f);
				
				// Six spheres step inward by half a radius each, with radii shrinking from the
				// full size to one sixth.
				for(int b = 0; b < 6; b++)
				{
					float radius = bulgeRadius * (float)(6-b) / 6.0f;
					Point3f pnt2 = new Point3f(pnt);
					Vector3f inward2 = new Vector3f(inward);
					inward2.scale(b);
					pnt2.add(inward2);
					addMaterialAtPoint(pnt2, radius, INSIDE_VALUE, params);
				}

			}
		}
	}


    /**
     * Add holes to splint bulk
     *
     * @param holes Points for holes
     * @param holeDiameterMM diameter of hole size
     * @param upperInsertionDirection insertion direction
     */
    private void drillRetainerHolesToSplintBulk(GuideParams params, Point3f[] lowerPath, Point3f[] upperPath, Point3f[] holes, float holeDiameterMM, Vector3f upperInsertionDirection) {
        if (holes != null && holes.length > 0) {
            for (int i = 0; i < holes.length; i++) {
                // find closest index from upper path for holes[i]
                Point3f holePnt = holes[i];
                int closest = 0;
                // If upperPath is empty, closest stays 0.
                float closestDist = 99999.9f;
                for (int j = 0; j < upperPath.length; j++) {
                    float d = holePnt.distance(upperPath[j]);
                    if (d < closestDist) {
                        closestDist = d;
                        closest = j;
                    }
                }
                // get length of bar at that position
                float origF = closest;
                int origI = (int) origF;
                // lowerPath is indexed with an index found on upperPath, so the two paths must be
                // the same length. The 10% margin makes the drill run past the bar's full height.
                float existingThickness = lowerPath[origI].distance(upperPath[origI]) * 1.1f;
                // draw hole: start at a distance above
                for (float phase = -existingThickness / 20.0f; phase <= existingThickness; phase += 0.5f) {
                    Point3f pnt2 = new Point3f(holePnt);
                    Vector3f v = new Vector3f(upperInsertionDirection); // always draw in insertion direction
                    v.scale(phase);
                    pnt2.add(v);
                    // make each hole a circle 
                    addMaterialAtPoint(pnt2, holeDiameterMM / 2.0f / pixelsize, (short) 0, params);
                }
            }
        }
    }


    /**
     * Add extension brim to splint bulk, using the upper path as it's
     * baseplate.
     *
     * @param upperPath Points for upper splint path
     * @param upperInsertionDirection insertion direction
     * @param extensionWidthMM width of extension around upper feet
     */
    private void addExtensionBrimToSplintBulk(GuideParams params, Point3f[] lowerPath, Point3f[] upperPath, Vector3f upperInsertionDirection, float extensionThicknessMM, float extensionWidthMM, boolean[] reinforcementMask, short INSIDE_VALUE) {
        final int sampling_count = 3600;
        final float width = extensionWidthMM / pixelsize;
        final float thickness = extensionThicknessMM / pixelsize;
        for (int i = 0; i <= sampling_count; i++) {
            // Maps sample i onto a fractional path index. With 101 points, i = 1800 gives 50.0. At
            // i = 3600 the index is the last point and along is 0, so the wrapped neighbour at
            // index 0 has no weight.
            float origF = (float) i / (float) sampling_count * (upperPath.length - 1);
            int origI = (int) origF;
            // check if we have reinforcement at this point
            if (reinforcementMask[origI]) {
                // yes -> skip this
                continue;
            }
            // find inwards vector at this path point
            Vector3f inward = findInwardsVectorAtPathPoint(upperPath, origI, upperInsertionDirection);
            float along = origF - origI;
            // findInwardsVectorAtPathPoint returns a zero vector where the neighbouring points
            // give no direction; such samples get no brim.
            if (inward.lengthSquared() < 1e-5f) {
                // unable to find inwards -> skip point
                continue;
            }
            // interpolated point along the path
            Point3f pnt = new Point3f(upperPath[origI].x * (1-along) + upperPath[(origI+1)%upperPath.length].x * along,
                    upperPath[origI].y * (1-along) + upperPath[(origI+1)%upperPath.length].y * along,
                    upperPath[origI].z * (1-along) + upperPath[(origI+1)%upperPath.length].z * along);
            // Flipped so the brim is painted from the inset path back outward, away from the
            // teeth, covering the width by which createInsetUpperPath moved it in.
            inward.scale(-1.0f);
            // The centre moves half the brim thickness along the insertion direction, matching the
            // half-thickness size passed to addMaterialAtPoint.
            Vector3f down = new Vector3f(upperInsertionDirection);
            down.scale(thickness/2);
            pnt.add(down);
            // paint width
            for (float b=0; b<width; b+=0.5f) {
                Point3f pnt2 = new Point3f(pnt);
                Vector3f inward2 = new Vector3f(inward);
                inward2.scale(b);
                pnt2.add(inward2);
                
                addMaterialAtPoint(pnt2, thickness/2, INSIDE_VALUE, params);
            }
        }
    }


    /**
     * Find inwards vector to the given point & path. (Path is flattened to the
     * plane given as normal vector)
     *
     * @param path
     * @param i index for path
     * @param pathPlaneNormal normal for Path plane
     * @return inwards vector
     */
    private Vector3f findInwardsVectorAtPathPoint(Point3f[] path, int i, Vector3f pathPlaneNormal) {
        int bef = (i + path.length) % path.length;
        int aft = (i + 1) % path.length;
        Point3f p_i = new Point3f(path[i]);
        Point3f p_i_minus_1 = new Point3f(path[bef]);
        p_i.sub(p_i_minus_1);
        Vector3f v1 = new Vector3f(p_i);
        p_i = new Point3f(path[i]);
        Point3f p_i_plus_1 = new Point3f(path[aft]);
        p_i_plus_1.sub(p_i);
        Vector3f v2 = new Vector3f(p_i_plus_1);
        v1.add(v2); // vector "along path"

        if (v1.lengthSquared() > 1e-9f) {
            v1.normalize();
            // rotate this into "inwards"
            Vector3f inward = new Vector3f();
            // The tangent crossed with the plane normal lies in the path plane and is
            // perpendicular to the path. Which side counts as "towards the teeth" depends on the
            // winding of the path.
            inward.cross(v1, pathPlaneNormal);
            inward.normalize();
            inward.scale(-1); // pointing towards the teeth
            return inward;
        } else {
            return new Vector3f(0, 0, 0);
        }
    }


    /**
     * Create an inset upper path which includes the given extension width with
     * areas without reinforcement ("extensions")
     *
     * @param upperPath Points for upper splint path
     * @param upperInsertionDirection insertion direction
     * @param reinforcementMask mask for reinforcement
     * @param extensionWidthMM width of extension around upper feet
     */
    private Point3f[] createInsetUpperPath(Point3f[] lowerPath, Point3f[] upperPath, Vector3f upperInsertionDirection, boolean[] reinforcementMask, float extensionThicknessMM, float extensionWidthMM) {
        // outside: start & stop i
        int firstOut = 0;
        int lastOut = upperPath.length - 1;
        // Records the last switch from reinforced to free (firstOut) and from free to reinforced
        // (lastOut). For T T F F F F T T T T, firstOut = 2 and lastOut = 5. If the mask never
        // changes, they stay 0 and length - 1.
        boolean weAreIn = reinforcementMask[0];
        for (int i = 1; i < upperPath.length; i++) {
            if (!reinforcementMask[i] && weAreIn) {
                firstOut = i;
                weAreIn = false;
            }
            if (reinforcementMask[i] && !weAreIn) {
                lastOut = i - 1;
                weAreIn = true;
            }
        }
        int last = lastOut;
        // A free run that crosses index 0 wraps. With 10 points and F F T T T F F F F F, firstOut
        // = 5 and lastOut = 1, so last = 11 and the run length is 6.
        if (last < firstOut) {
            last += upperPath.length;
        }
        int outsideLength = last - firstOut;
        // The fade covers a tenth of the free run, but at least 5 points. A run of 30 gives 3,
        // raised to 5.
        int fadeDist = outsideLength / 10; // adjust "fading" distance
        if (fadeDist < 5) {
            fadeDist = 5;
        }

        Point3f[] ret = new Point3f[upperPath.length];
        float widthInVoxels = extensionWidthMM /  pixelsize;
        for (int i = 0; i < upperPath.length; i++) {
            if (!reinforcementMask[i]) {
                // outside: create inset path
                Vector3f inward = findInwardsVectorAtPathPoint(upperPath, i, upperInsertionDirection);
                // fading: at the outside
                // -> calculate a fading factor from 1 to 0 based on distance to firstOut & lastOut
                float fadeScaler = getFadeScalerForPosition(i, firstOut, lastOut, fadeDist,upperPath.length);
                // scale for the index: EXTENSION width & fading
                inward.scale(widthInVoxels * fadeScaler);
                Point3f p = new Point3f(upperPath[i]);
                p.add(inward);
                ret[i] = p;
            } else {
                // inside: copy
                ret[i] = new Point3f(upperPath[i]);
            }
        }
        return ret;
    }


    /**
     * @param i
     * @param firstOut start of "outside"
     * @param lastOut exit of "outside"
     * @param fadeDist distance over which the "outside" fades out
     * @param loopLength length of the upper loop
     * @return a scaling factor between 0 & 1
     */
    private float getFadeScalerForPosition(int i, int firstOut, int lastOut, int fadeDist, int loopLength) {
        // scale for the index: EXTENSION width & fading
        float ret = 1;
        int dist = 0;
        // from firstOut 
        if (i>firstOut) {
            dist = i - firstOut;
            if (dist < fadeDist) {
                ret = (float)dist / (float)fadeDist;
            }
        }
        {
            int ii = i + loopLength;
            if (ii>firstOut) {
                dist = ii - firstOut;
                if (dist < fadeDist) {
                    ret = Math.min(ret, (float)dist / (float)fadeDist);
                }
            }
        }
        // to lastOut
        if (i<lastOut) {
            dist = lastOut - i;
            if (dist < fadeDist) {
                ret = Math.min(ret, (float)dist / (float)fadeDist);
            }
        }
        {
            int lastOut2 = lastOut + loopLength;
            if (i<lastOut2) {
                dist = lastOut2 - i;
                if (dist < fadeDist) {
                    ret = Math.min(ret, (float)dist / (float)fadeDist);
                }
            }
        }
        ret = 1;
        return ret;
    }


    /**
     * Create the splint bulk volume data
     *
     * @param upperPath Points for upper splint path
     * @param lowerPath Points for lower splint path
     * @param upperInsertionDirection insertion direction
     */
    private void createSplintBulkVolume(GuideParams params, Point3f[] lowerPath, Point3f[] upperPath, boolean[] reinforcementMask, Point3f[] holes, float holeDiameterMM, float extensionThicknessMM, float extensionWidthMM, Vector3f lowerInsertionDirection, Vector3f upperInsertionDirection, float reinforcementRadiusMM) {
        // FAKE "REAL" input data for paths, splint, cross-sections
        if (lowerPath == null) {
            TESTCODE_generateTestSplintBulkPaths(lowerPath, upperPath, reinforcementMask, lowerInsertionDirection, upperInsertionDirection);
        }
        // A missing mask means no reinforcement anywhere. It is sized from lowerPath.
        if (reinforcementMask == null) {
            reinforcementMask = new boolean[lowerPath.length];
            Arrays.fill(reinforcementMask, false);
        }
        
        // Wall and interior get distinct values so the flood fill and the finalize step can tell
        // them apart.
        final short WALL_VALUE = 99;
        final short INSIDE_VALUE = 1500;
        
        // The brim is built only when both its thickness and width exceed 0.0001 mm.
        boolean hasExtension = extensionThicknessMM > 0.0001f && extensionWidthMM > 0.0001f;
        Point3f[] shrunkUpperPath = null;
        if (hasExtension) {
            shrunkUpperPath = createInsetUpperPath(lowerPath, upperPath, upperInsertionDirection, reinforcementMask, extensionThicknessMM, extensionWidthMM);
        }

        // With an extension, the walls follow the inset upper path, so the main bulk stops short
        // of the original path. The brim added later fills that band back out.
        rasterizeSplintWallOntoVoxelBuffer(params, lowerPath, hasExtension?shrunkUpperPath:upperPath, WALL_VALUE);

        rasterizeSplintTopAndBottomOntoVoxelBuffer(params, lowerPath, upperPath, lowerInsertionDirection, upperInsertionDirection, WALL_VALUE);
        
        floodFillMainSplintBulk(params, lowerPath, hasExtension?shrunkUpperPath:upperPath, WALL_VALUE, INSIDE_VALUE);
        
        finalizeMainSplintBulk(params, WALL_VALUE, INSIDE_VALUE);
        
        addReinforcementRidgeToSplintBulk(params, lowerPath, upperPath, reinforcementMask, lowerInsertionDirection, upperInsertionDirection, reinforcementRadiusMM, INSIDE_VALUE);
        
        // add extension, if needed
        if (hasExtension) {
            addExtensionBrimToSplintBulk(params, lowerPath, shrunkUpperPath, upperInsertionDirection, extensionThicknessMM, extensionWidthMM, reinforcementMask, INSIDE_VALUE);
        }

        // drill retention holes
        if (holes != null && holes.length > 0) {
            drillRetainerHolesToSplintBulk(params, lowerPath, upperPath, holes, holeDiameterMM, upperInsertionDirection);
        }
        
        for (int blurPass = 0; blurPass < 8; blurPass++) {
            blurSplintBulk(params);
        }

    }


    private void TESTCODE_burnDirectionSpikesToData(GuideParams params, Vector3f lowerInsertionDirection, Vector3f upperInsertionDirection, Point3f[] lowerPath, Point3f[] upperPath) {
        // DEBUG code -> burn to centers of both insertion dirs
        final short INSIDE_VALUE = 1500;
        Point3f lowDir = new Point3f(lowerInsertionDirection);
        Point3f uppDir = new Point3f(upperInsertionDirection);
        for (float phase = 0; phase<200; phase+=0.5f) {
            // from center of lower path, burn along insertion direction
            Point3f pnt = new Point3f(lowerPath[lowerPath.length*3/4]);
            Point3f lowDir2 = new Point3f(lowDir);
            lowDir2.scale(phase);
            pnt.add(lowDir2);
            int xx = (int) pnt.x;
            int yy = (int) pnt.y;
            int zz = (int) pnt.z;
            if (zz > 0 && zz < zsize && yy > 10 && yy < ysize-11 && xx>10 && xx<xsize-11) {
                for (int yyy=yy-10; yyy<=yy+10; yyy++) {
                    for (int xxx=xx-10; xxx<=xx+10; xxx++) {
                        params.voxelSplintMask[zz][yyy*xsize + xxx] = INSIDE_VALUE;
                    }
                }
            }
            // from center of upper path, burn along insertion direction
            pnt = new Point3f(upperPath[lowerPath.length*3/4]);
            Point3f uppDir2 = new Point3f(uppDir);
            uppDir2.scale(phase);
            pnt.add(uppDir2);
            xx = (int) pnt.x;
            yy = (int) pnt.y;
            zz = (int) pnt.z;
            if (zz > 0 && zz < zsize && yy > 10 && yy < ysize-11 && xx>10 && xx<xsize-11) {
                for (int yyy=yy-10; yyy<=yy+10; yyy++) {
                    for (int xxx=xx-10; xxx<=xx+10; xxx++) {
                        params.voxelSplintMask[zz][yyy*xsize + xxx] = INSIDE_VALUE;
                    }
                }
            }
        }
    }


    /**
     * Changes the given points in place: mm to voxels, z mirrored against the cube's last slice,
     * scaled, shifted by the min corner, then padded by params.off. With pixelsize 0.2, z = 10 mm
     * and 201 slices, z becomes 200 - 50 = 150 before the shift.
     */
    private void convertPathToVoxelCoordinates(GuideParams params, Point3f[] path) {
        // path scaling: voxel size
        // general transformer
        float zm1 = (float) (getVoxelCube().getSizeZ() - 1); // z coordinate fix
        for (int i = 0; i < path.length; i++) {
            Point3f pnt = path[i];
            pnt.z /= pixelsize;
            pnt.y /= pixelsize;
            pnt.x /= pixelsize;
            pnt.z = zm1 - pnt.z;
            pnt.z *= gen_scale;
            pnt.y *= gen_scale;
            pnt.x *= gen_scale;
            pnt.z -= minz;
            pnt.y -= miny;
            pnt.x -= minx;
            pnt.z += (float) params.off; // start padding
            pnt.y += (float) params.off; // start padding
            pnt.x += (float) params.off; // start padding
        }
    }


    /**
     * Overwrites both insertion-direction vectors in place. Each is the normal of the plane
     * through the path points at indices 0, n/3 and 2n/3. Its sign follows the winding of the
     * path, so the lower one is negated to point up. Collinear samples give a zero cross product,
     * which yields no usable direction.
     */
    private void convertPathsAndInsertionDirectionsToVoxelCoordinates(GuideParams params, ControlledOverlay3D lowerModel, ControlledOverlay3D upperModel, Point3f[] lowerPath, Point3f[] upperPath, Point3f[] holes, Vector3f lowerInsertionDirection, Vector3f upperInsertionDirection) {
        // path scaling: voxel size
        // general transformer
        convertPathToVoxelCoordinates(params, lowerPath);
        convertPathToVoxelCoordinates(params, upperPath);
        if (holes != null) {
            convertPathToVoxelCoordinates(params, holes);
        }
        // calculate new insertion directions
        // path is modified: just take first & extremes as vectors to cross product
        int pnts = lowerPath.length;
        Point3f lowerP1 = new Point3f(lowerPath[0]);
        // n comes from lowerPath but also indexes upperPath, so both paths must have at least as
        // many points as lowerPath.
        Point3f lowerP2 = new Point3f(lowerPath[pnts/3]);
        Point3f lowerP3 = new Point3f(lowerPath[2 * (pnts/3)]);
        Vector3f lower1to2 = new Vector3f(lowerP2.x-lowerP1.x, lowerP2.y-lowerP1.y, lowerP2.z-lowerP1.z);
        lower1to2.normalize();
        Vector3f lower1to3 = new Vector3f(lowerP3.x-lowerP1.x, lowerP3.y-lowerP1.y, lowerP3.z-lowerP1.z);
        lower1to3.normalize();
        lowerInsertionDirection.cross(lower1to2, lower1to3);
        lowerInsertionDirection.normalize();
        lowerInsertionDirection.scale(-1); // inverse, pointing up

        Point3f upperP1 = new Point3f(upperPath[0]);
        Point3f upperP2 = new Point3f(upperPath[pnts/3]);
        Point3f upperP3 = new Point3f(upperPath[2 * (pnts/3)]);
        Vector3f upper1to2 = new Vector3f(upperP2.x-upperP1.x, upperP2.y-upperP1.y, upperP2.z-upperP1.z);
        upper1to2.normalize();
        Vector3f upper1to3 = new Vector3f(upperP3.x-upperP1.x, upperP3.y-upperP1.y, upperP3.z-upperP1.z);
        upper1to3.normalize();
        upperInsertionDirection.cross(upper1to2, upper1to3);
        upperInsertionDirection.normalize();
    }



    /**
     * Each triangle adds all three of its corners to each corner's sum. A vertex therefore becomes
     * the average of itself and its neighbours, weighted by the triangles they share. A vertex in
     * 6 triangles divides by 18. All averages use the positions from before the pass, because
     * results go to a new array.
     */
    private void blurSplintTriangleMesh(GuideParams params) {
        Point3f[] vertices = new Point3f[params.vertices.length];
        int[] counts = new int[params.vertices.length];
        Arrays.fill(counts, 0);
        for (int i=0;i<vertices.length;i++) {
            vertices[i] = new Point3f(0, 0, 0);
        }
        for (int i=0;i<params.indices.length/3;i++) {
            int tri = i*3;
            vertices[params.indices[tri]].add(params.vertices[params.indices[tri]]);
            vertices[params.indices[tri]].add(params.vertices[params.indices[tri+1]]);
            vertices[params.indices[tri]].add(params.vertices[params.indices[tri+2]]);
            vertices[params.indices[tri+1]].add(params.vertices[params.indices[tri]]);
            vertices[params.indices[tri+1]].add(params.vertices[params.indices[tri+1]]);
            vertices[params.indices[tri+1]].add(params.vertices[params.indices[tri+2]]);
            vertices[params.indices[tri+2]].add(params.vertices[params.indices[tri]]);
            vertices[params.indices[tri+2]].add(params.vertices[params.indices[tri+1]]);
            vertices[params.indices[tri+2]].add(params.vertices[params.indices[tri+2]]);
            counts[params.indices[tri]]+=3;
            counts[params.indices[tri+1]]+=3;
            counts[params.indices[tri+2]]+=3;
        }
        for (int i=0;i<vertices.length;i++) {
            vertices[i].scale(1.0f/counts[i]);
        }
        params.vertices = vertices;
    }

        
    public class SplintModel {
        public Point3f[] vertices;
        public int[] indices;
    }

    /**
     * Do the full splint from models and lower/upper splint paths.
     *
     * @return Point3f[] vertices, int[] indices
     */
    public SplintModel createDentalSplintForModels(
            ControlledOverlay3D lowerModel,
            ControlledOverlay3D upperModel,
            // these two define path & insertion direction
            Point3f[] lowerPath,
            Point3f[] upperPath,
            boolean[] reinforcementMask,
            final float reinforcementMinimumThicknessMM,
            Point3f[] holes,
            float holeDiameterMM,
            Vector3f lowerInsertionDirection,
            Vector3f upperInsertionDirection,

            float gapToTeethMM,
            float extensionThicknessMM,
            float extensionWidthMM,
            
            ProgressMonitor progressMonitor,
            boolean blur,
            Frame DEBUG_frame,
            boolean DEBUG_exportModel
            ) {

        progressMonitor.setProgress(2);

        getVoxelCube().initVoxelBufferForModels(lowerModel, upperModel, 10.0f);
        this.guideParams.data = this.getVoxelCube().getData();

        this.gen_scale = 1;

        this.setMinAndMaxBasedOnModels(lowerModel, upperModel, this.pixelsize, this.getVoxelCube().getSizeZ());

        progressMonitor.setProgress(3);
        // WARN: code is now in mm, not voxels -> we use millimeters for everything
        this.pixelsize = this.getVoxelCube().getPixelSizeMM();

        this.guide_gap = gapToTeethMM;
        this.guide_thickness = 2.0f;

        this.gap_width = this.guide_gap / this.pixelsize;
        // A negative gap is clamped to zero, which also skips drawGuideGap2 below.
        if (this.gap_width < 0) {
            this.gap_width = 0;
        }

        // full_width ... in voxels
        this.full_width = this.guide_thickness / this.pixelsize + this.gap_width;

        // save step
        double oldStep = pstep;
        
        progressMonitor.setProgress(5);
        for (int pass = 0; pass < 2; pass++) {
            // do for lower, then upper models
            ControlledOverlay3D c = (pass == 0 ? lowerModel : upperModel);
            Shape3D shape;
            Geometry geom;

            shape = c.getShape();
            geom = shape.getGeometry();

            if (!this.prepareForGuideCalculation(c, geom, guideParams, false)) {
                pstep = oldStep;
                return null;
            }

            // Each pass owns 40 progress units: the lower model reports 8 to 40 and the upper one
            // 48 to 80.
            progressMonitor.setProgress(pass * 40 + 8);
            // The paths are converted only on the first pass. Conversion mutates them in place, so
            // a second run would transform them twice. The splint mask is also created once here
            // and shared by both passes.
            if (pass == 0) {
                //convert path coordinates to voxel coordinates
                this.convertPathsAndInsertionDirectionsToVoxelCoordinates(guideParams, upperModel, lowerModel, lowerPath, upperPath, holes, lowerInsertionDirection, upperInsertionDirection);
                // MASK for the full splint (Main SplintMask), separate form ioScan mask
                guideParams.voxelSplintMask = new short[zsize][ysize * xsize];
                // create splint bulk between lower & upper (and round holes)
                createSplintBulkVolume(guideParams, lowerPath, upperPath, reinforcementMask, holes, holeDiameterMM, extensionThicknessMM, extensionWidthMM, lowerInsertionDirection, upperInsertionDirection, reinforcementMinimumThicknessMM);
            }
            //render IO scan into buffer using insertion path
            progressMonitor.setProgress(pass * 40 + 10);

            //calculate the progress step
            this.pstep = 10.0 / ((maxy - miny) * 3 + 300 + (maxx - minx) * 3 + 300);
            this.prog = pass * 40 + 10;

            this.createGuideBulkVolume(shape, guideParams);
            progressMonitor.setProgress(pass * 40 + 20);
            shape = c.getShape();

            guideParams.tf = new Transform3D();
            c.getTransform(guideParams.tf);
            guideParams.controlledOverlay = c;

            // insertion direction for the current model
            if (pass == 0) {
                m_InsertionDirection = new Vector3d(upperInsertionDirection);
                // z is negated, matching the z mirroring that convertPathToVoxelCoordinates
                // applied when the directions were computed.
                m_InsertionDirection.z *= -1;
            } else {
                m_InsertionDirection = new Vector3d(lowerInsertionDirection);
                m_InsertionDirection.z *= -1;
            }

            this.prog = pass * 40 + 20;
            drawShapeOntoVoxelBuffers(shape, guideParams); // push stuff onto "vec_vol"
            
            progressMonitor.setProgress(pass * 40 + 30);
            removeOccludedMaterialbyCastingRaysFromInsertionDirection(guideParams, guideParams.voxelSplintMask); // remove occluded areas

            progressMonitor.setProgress(pass * 40 + 33);
            smoothAndFillIOScanSilhuette(guideParams);

            progressMonitor.setProgress(pass * 40 + 36);
            removeMaterialUnderIOScan(guideParams.voxelSplintMask, guideParams);

            if (this.gap_width > 0) {
                drawGuideGap2(guideParams.vec_vol, guideParams.voxelSplintMask,null);
            }

            progressMonitor.setProgress(pass * 40 + 40);
        }

        // use the whole main voxel mask
        guideParams.voxelb = guideParams.voxelSplintMask;
        
        // clear small partial stuff away
        removeThinEdges(guideParams.voxelb, this.xsize, this.ysize, this.zsize, false, (int) (8 * this.gen_scale), 30, 999, guideParams);
        progressMonitor.setProgress(90);
        
        //remove small pieces
        this.keepMaxConnected(guideParams.voxelb, 1, 1001, guideParams);

        // The data buffer is zeroed so that nothing written during the two model passes carries
        // into the cube boundary clearing and blur.
        for (int z = 0; z < guideParams.dataZs; z++) {
            Arrays.fill(guideParams.data[z], (short) 0);
        }

        this.clearCubeBoundaryAndBlurResult(guideParams);

        progressMonitor.setProgress(95);
        //use marching cubes to generate a model
        MarchingCubes mc = this.createGuideModelWithMarchingCubes(guideParams);

        guideParams.vertices = mc.getVertices();
        guideParams.indices = mc.getIndices();
        // transform to millimeters again
        for (int v = 0; v < guideParams.vertices.length; v++) {
            // Back to millimetres. x and y get a half-voxel offset, while z is shifted by the data
            // z offset plus one voxel.
            guideParams.vertices[v].x += (guideParams.dataMinX + 0.5) * pixelsize;
            guideParams.vertices[v].y += (guideParams.dataMinY + 0.5) * pixelsize;
            guideParams.vertices[v].z += guideParams.dataMinZ * pixelsize;
            guideParams.vertices[v].z -= (guideParams.dataZoffset + 1.0f) * pixelsize;
        }

        if (blur) {
            for (int s = 0; s < 2; s++) {
                blurSplintTriangleMesh(guideParams);
            }
        }
 
        // swap indices (flip model)
        for (int ti = 0; ti < guideParams.indices.length / 3; ti++) {
            int swapper = guideParams.indices[ti * 3 + 1];
            guideParams.indices[ti * 3 + 1] = guideParams.indices[ti * 3 + 2];
            guideParams.indices[ti * 3 + 2] = swapper;
        }

        progressMonitor.setProgress(100);

        if (DEBUG_exportModel) {
            exportGuideModel(guideParams, true, false, DEBUG_frame);
        }
        pstep = oldStep;
        SplintModel ret = new SplintModel();
        ret.vertices = guideParams.vertices;
        ret.indices = guideParams.indices;
        // done
        progressMonitor.close();
        return ret;
    }

	private void createGuideForModel(ControlledOverlay3D co , JProgressBar progressBar)
	{
        Shape3D shape = co.getShape();
        Geometry geom = shape.getGeometry();

        // Any other geometry type returns without touching guideParams or the progress bar.
        if (!(geom instanceof IndexedTriangleArray))
        	return; // Generate only from triangle meshes

        guideParams.controlledOverlay = co;
        guideParams.progressBar = progressBar;
        if (guideParams.progressBar!=null)
        	guideParams.progressBar.setValue(0);

        if (!prepareForGuideCalculation(guideParams.controlledOverlay, geom, guideParams, false))
        	return;

		createGuideBulkVolume(shape, guideParams);

		drawShapeOntoVoxelBuffers(shape, guideParams);

        RxLogWriter.LOG.debug("DONE DRAWING");

        if (guideParams.progressBar!=null)
        	guideParams.progressBar.setValue(60);

        RxLogWriter.LOG.debug("tracing points...");
        
        removeOccludedMaterialbyCastingRaysFromInsertionDirection(guideParams, guideParams.voxelb);

        RxLogWriter.LOG.debug("No exact surface point found when tracing:"+nosurf);

        if (guideParams.progressBar!=null)
        	guideParams.progressBar.setValue(70);

        // A true result ends the run with the intermediate volume left as it is.
        if (TESTCODE_showIntermediateResult(guideParams))
        			return;

		smoothAndFillIOScanSilhuette(guideParams);

		ensureCorrectGuideThickness(guideParams);

		if (m_FinalFlag)
		{
			RayTracingPanel.AltBufferInfo abi = new RayTracingPanel.AltBufferInfo();
			abi.vol=guideParams.voxelb;
			abi.sX=xsize;
			abi.sY=ysize;
			abi.sZ=zsize;
			// Adding 0.5 before the int cast rounds to nearest only when the sum is non-negative;
			// negative sums are truncated toward zero.
			abi.offsetX=(int)(-minx+guideParams.off+0.5-m_XOB);
			abi.offsetY=(int)(-miny+guideParams.off+0.5-m_YOB);
			abi.offsetZ=(int)(-minz+guideParams.off+0.5-m_ZOB);
			m_RendererPanel.m_RayTracingPanel.replayRemoveUndoPoint(abi,1,true);
		}
		
		if (m_ExtractionInUse)
			removeMaterialUnderExtractedArea(guideParams.voxelb, guideParams);

		// The final pass draws collars with a different value than the preview, so later
		// thresholds treat them differently.
		drawImplantCollars(minx, miny, minz, guideParams.off, guideParams.voxelb, m_FinalFlag ? (short)2000 : (short)3000, guideParams);
		
		removeMaterialUnderIOScan(guideParams.voxelb, guideParams);

		// calcGuide clamps gap_width at 0, so a non-positive guide_gap skips the gap entirely.
		if (gap_width>0)
		{
			if (m_ExtractionInUse)
				drawGuideGap2(guideParams.vec_vol, guideParams.voxelb, guideParams.voxelba_ext);
			else
				drawGuideGap2(guideParams.vec_vol, guideParams.voxelb, null);
		}

        RxLogWriter.LOG.debug("HIT POINTS:"+points+":POINTS2:"+points2+":BALLS:"+balls+":GOODS:"+goods);

        if (guideParams.progressBar!=null)
        	guideParams.progressBar.setValue(90);

	    // Thin-edge removal runs only for the preview. It comes before keepMaxConnected so that
	    // pieces it separates go through that step.
	    if (!m_FinalFlag && removeThin.isSelected())
	    {
	        RxLogWriter.LOG.debug("Start remove thin edges");
	        removeThinEdges(guideParams.voxelb,xsize,ysize,zsize,false,(int)(8*gen_scale),30,999,guideParams);
	        RxLogWriter.LOG.debug("End remove thin edges");
	    }

	    if (guideParams.progressBar!=null)
	    	guideParams.progressBar.setValue(95);
	    
        RxLogWriter.LOG.debug("Start keep max connected");
        keepMaxConnected(guideParams.voxelb,1,1001,guideParams);
        RxLogWriter.LOG.debug("End keep max connected");

  		// The data volume is zeroed before the blur step writes the result into it.
  		for (int z=0;z<guideParams.dataZs;z++)
  			Arrays.fill(guideParams.data[z],(short)0);
		clearCubeBoundaryAndBlurResult(guideParams);
	    m_RendererPanel.m_RayTracingPanel.setThresholdMarked(false);
	    m_RendererPanel.m_RayTracingPanel.getRayTracerData().markThreshold();
	    
        if (m_FinalFlag)
        {
			finalizeVoxelGuide(guideParams);

		    MarchingCubes mc = createGuideModelWithMarchingCubes(guideParams);
  		    guideParams.vertices = mc.getVertices();
  		    guideParams.indices = mc.getIndices();
  		    
  		    for (int v=0;v<guideParams.vertices.length;v++)
  		    {
  		    	// Shifts vertices back by the z offset of the data slab. For example, dataZoffset
  		    	// 10 with pixelsize 0.2 lowers z by 2.0.
  		    	guideParams.vertices[v].z -= (guideParams.dataZoffset*pixelsize);
  		    }
  		    
		    // An invalid model ends the run before cleanup and export, and the progress bar is not
		    // set to 100.
		    if (!checkGuideModelValidity(guideParams))
		    	return;
		    
		    cleanUpGuideModel(guideParams);
		    exportGuideModel(guideParams,exportModel.isSelected(),true, m_UI.getMainFrame());
        }
		
        if (guideParams.progressBar!=null)
        	guideParams.progressBar.setValue(100);
	}

    
	private void calcGuide()
	{
		// The debug counters are reset so each run logs only its own totals.
		points=0;
		points2=0;
		balls=0;
		goods=0;
		nosurf=0;
		
		// Converts the gap from pixelsize units into voxels. With pixelsize 0.2, a gap of 0.13
		// gives 0.65 voxels and a thickness of 2.0 gives full_width 10.65.
		gap_width = (guide_gap/pixelsize);
		if (gap_width<0)
			gap_width = 0;

		full_width = (guide_thickness/pixelsize)+gap_width;
		// Only the first visible dental model is used
		java.util.Vector<ControlledOverlay3D> cs = m_RendererPanel.getCubeRenderer().getControlledShapes();
		for (ControlledOverlay3D c : cs)
		{
			if (!(c instanceof ControlledOverlay3D))
				continue;
			if (!c.isDentalModel() || !c.isVisible())
				continue;
			createGuideForModel(c , m_Progress);
			// Stops after the first match, so any further visible dental models are ignored.
			break;
		}
	}


	private void TESTCODE_generateProtoSplint()
	{
		java.util.Vector<ControlledOverlay3D> cs = m_RendererPanel.getCubeRenderer().getControlledShapes();
		Vector<ControlledOverlay3D> models = new Vector<ControlledOverlay3D>();
		for (ControlledOverlay3D c : cs)
		{
			if (!(c instanceof ControlledOverlay3D))
				continue;
			if (c.isDentalModel() && c.isVisible())
				models.add(c);
		}
		// Runs only with exactly two visible dental models. The second one gets the opposite
		// insertion direction.
		if (models.size()==2)
		{
			Vector3f ins1 = new Vector3f(m_InsertionDirection);
			Vector3f ins2 = new Vector3f(m_InsertionDirection);
			ins2.scale(-1);
			createDentalSplintForModels(models.get(0), models.get(1),
					null, null, null, 4f, null, 1.5f, ins1,
					ins2, 0.13f, 0, 0, m_ProgressMonitor,false,m_UI.getMainFrame(),true);
		}
	}

	

	// 2D labeling
	private void start2DLabeling(int sh, int sw, byte[] image, int thres, int holesize, boolean fillHoles, int keepOnlyMax, int badmark)
	{
		RxLogWriter.LOG.debug("2D Labeling start");
		// Label codes: 1 is unvisited, 2 is queued, and 3 and up are area ids.
		short[][] labvol = new short[sh][sw];
		for (int y=0;y<sh;y++)
			for (int x=0;x<sw;x++)
				labvol[y][x]=1;
		
		int areac=3;

		int maxarea=0;
		int maxareac=0;

		int smaxarea=0;
		int smaxareac=0;
		int tmaxarea=0;
		int tmaxareac=0;
		int qmaxarea=0;
		int qmaxareac=0;

		LinkedList<Integer> good_areas = new LinkedList<Integer>();
		LinkedList<Integer> bad_areas = new LinkedList<Integer>();
		HashMap<Integer,LinkedList<Integer>> bad_area_pixels = new HashMap<Integer,LinkedList<Integer>>();
		
		// Holds (y,x) pairs as shorts, so sw and sh must stay below 32768. Each pixel is set to 2
		// before it is pushed, so it is pushed at most once.
		short[] search_stacks = new short[2097152]; // flood fill stack of (y,x) pairs

		for (int y=0;y<sh;y++)
		{

			for (int x=0;x<sw;x++)
			{
				if (labvol[y][x]!=1)
					continue;

				int cv = (image[y*sw+x]&0xff);
				if (cv==badmark)
					continue;

				int stack_ptr = 0;
				search_stacks[stack_ptr++]=(short)y;
				search_stacks[stack_ptr++]=(short)x;
				labvol[y][x]=2;

				int marked=0;
				
				LinkedList<Integer> pixels = new LinkedList<Integer>();
				
				do
				{
					// Pops x before y because each pair is pushed y first.
					short cx = search_stacks[--stack_ptr];
					short cy = search_stacks[--stack_ptr];

					if (labvol[cy][cx]==2)
					{
						// Packs x in the high 16 bits and y in the low 16 bits; the hole filling
						// below unpacks it the same way.
						pixels.add((cx<<16)|(cy));
						marked++;
						labvol[cy][cx]=(short)areac;
						
						// With keepOnlyMax>0 the threshold compares each neighbour to the current
						// pixel, so an area can drift gradually. Otherwise every neighbour is
						// compared with the seed value.
						if (keepOnlyMax>0)
							cv = (image[cy*sw+cx]&0xff);
						
						if (cy<sh-1)
						{
							int v = (image[(cy+1)*sw+cx]&0xff);
							int d=v-cv;
							if (d<0) d=-d;
							if ((v!=badmark)&&(labvol[cy+1][cx]==1)&&(d<thres))
							{
								labvol[cy+1][cx]=2;
								search_stacks[stack_ptr++]=(short)(cy+1);
								search_stacks[stack_ptr++]=cx;
							}
						}
						if (cy>0)
						{
							int v = (image[(cy-1)*sw+cx]&0xff);
							int d=v-cv;
							if (d<0) d=-d;
							if ((v!=badmark)&&(labvol[cy-1][cx]==1)&&(d<thres))
							{
								labvol[cy-1][cx]=2;
								search_stacks[stack_ptr++]=(short)(cy-1);
								search_stacks[stack_ptr++]=cx;
							}
						}
						if (cx<sw-1)
						{
							int v = (image[(cy)*sw+cx+1]&0xff);
							int d=v-cv;
							if (d<0) d=-d;
							if ((v!=badmark)&&(labvol[cy][cx+1]==1)&&(d<thres))
							{
								labvol[cy][cx+1]=2;
								search_stacks[stack_ptr++]=cy;
								search_stacks[stack_ptr++]=(short)(cx+1);
							}
						}
						if (cx>0)
						{
							int v = (image[(cy)*sw+cx-1]&0xff);
							int d=v-cv;
							if (d<0) d=-d;
							if ((v!=badmark)&&(labvol[cy][cx-1]==1)&&(d<thres))
							{
								labvol[cy][cx-1]=2;
								search_stacks[stack_ptr++]=cy;
								search_stacks[stack_ptr++]=(short)(cx-1);
							}
						}
					}

				} while (stack_ptr>0);
								
				// Keeps the four largest areas as a ranked list; a new entry shifts the lower
				// ranks down one place.
				if (marked>maxareac)
				{
					qmaxareac=tmaxareac;
					qmaxarea=tmaxarea;
					tmaxareac=smaxareac;
					tmaxarea=smaxarea;
					smaxareac=maxareac;
					smaxarea=maxarea;
					maxareac=marked;
					maxarea=areac;
				} else if (marked>smaxareac)
				{	
					qmaxareac=tmaxareac;
					qmaxarea=tmaxarea;
					tmaxareac=smaxareac;
					tmaxarea=smaxarea;
					smaxareac=marked;
					smaxarea=areac;
				} else if (marked>tmaxareac)
				{	
					qmaxareac=tmaxareac;
					qmaxarea=tmaxarea;
					tmaxareac=marked;
					tmaxarea=areac;
				} else if (marked>qmaxareac)
				{	
					qmaxareac=marked;
					qmaxarea=areac;
				}

				// An area larger than holesize is kept. Smaller ones are stored with their pixels
				// for hole filling.
				if (marked>holesize)
				{	
					good_areas.add(new Integer(areac));
					RxLogWriter.LOG.debug("Added good area:"+areac+":"+marked);
				}
				else
				{
					bad_areas.add(new Integer(areac));
					bad_area_pixels.put(new Integer(areac),pixels);
				}

				areac++;
			}
		}
		RxLogWriter.LOG.debug("search end:"+areac+":max:"+maxarea+":maxarec:"+maxareac+":smax:"+smaxarea+":smaxareac:"+smaxareac+":tmax:"+tmaxarea+":tmaxareac:"+tmaxareac);

		if (fillHoles)
		{
			// Fill holes
			for (Integer area : bad_areas)
			{
	    		LinkedList<Integer> pixels = bad_area_pixels.get(area);
	    		
				for (Integer pix : pixels)
				{
					int x = pix>>16;
					int y = pix&0xffff;
					image[y*sw+x]=(byte)badmark;
				}
			}
			for (Integer area : bad_areas)
			{
				RxLogWriter.LOG.debug(".");
	    		LinkedList<Integer> pixels = bad_area_pixels.get(area);

				// Each pixel takes the first non-bad neighbour in its 3x3 window, scanned row by
				// row. Pixels filled earlier in the list count as sources, so the fill spreads
				// inward. A pixel with no such neighbour stays badmark.
				for (Integer pix : pixels)
				{
					int x = pix>>16;
					int y = pix&0xffff;
					
					float repy=-9999;
					int narea=0;
					for (int yy=y-1;yy<=y+1;yy++)
					{
						for (int xx=x-1;xx<=x+1;xx++)
						{
							if ((yy<0)||(yy>=sh)||(xx<0)||(xx>=sw))
								continue;
							if ((image[yy*sw+xx]&0xff)!=badmark)
							{
								repy = (image[yy*sw+xx]&0xff);
								narea = labvol[yy][xx];
								break;
							}
						}
						if (repy!=-9999)
							break;
					}
					if (repy!=-9999)
					{
						image[y*sw+x]=(byte)repy;
						// Takes the neighbour's label, so filled pixels survive the keepOnlyMax
						// pass with that area.
						labvol[y][x]=(short)narea;
					}
					
				}
			}
			RxLogWriter.LOG.debug("search end2");
		}
		
		if (keepOnlyMax>0)
		{
			// Ranks below holesize get -1, which matches no label. Only the largest area is kept
			// regardless of size.
			if (smaxareac<holesize)
				smaxarea=-1;
			if (tmaxareac<holesize)
				tmaxarea=-1;
			if (qmaxareac<holesize)
				qmaxarea=-1;
				
			for (int yy=0;yy<sh;yy++)
			{
				for (int xx=0;xx<sw;xx++)
				{
					int c = labvol[yy][xx];
					if (keepOnlyMax==1)
					{
						if (c!=maxarea)
							image[yy*sw+xx]=(byte)badmark;
					}
					else if (keepOnlyMax==2)
					{
						if ((c!=maxarea)&&(c!=smaxarea))
							image[yy*sw+xx]=(byte)badmark;
					}
					else if (keepOnlyMax==3)
					{
						if ((c!=maxarea)&&(c!=smaxarea)&&(c!=tmaxarea))
							image[yy*sw+xx]=(byte)badmark;
					}
					else if (keepOnlyMax==4)
					{
						if ((c!=maxarea)&&(c!=smaxarea)&&(c!=tmaxarea)&&(c!=qmaxarea))
							image[yy*sw+xx]=(byte)badmark;
					}
				}
			}
			RxLogWriter.LOG.debug("search end3");
			
		}
		
		RxLogWriter.LOG.debug("Labeling stop:"+areac+":max:"+maxarea+":maxarec:"+maxareac+":smax:"+smaxarea+":smaxareac:"+smaxareac+":tmax:"+tmaxarea+":tmaxareac:"+tmaxareac);
	}


	private void createModel()
	{
	    GuideVoxelCube cube = getVoxelCube(); 
	    cube.getData();
 	   int xs = cube.getSizeX();
 	   int ys = cube.getSizeY();
 	   int zs = cube.getSizeZ();

 	   try
       {
           MarchingCubes mc = new MarchingCubes(false,null);

  		   mc.GenerateSurface(m_RendererPanel.m_RayTracingPanel.getRayTracerData().getData(), (short)1010,
  		            xs,ys,zs,
  		            0, xs,
  		            0, ys,
  		            0, zs,
  		            pixelsize,pixelsize,pixelsize);
  		   Point3f[] vertices = mc.getVertices();
  		   int[] indices = mc.getIndices();

  		   
  		   // An empty surface shows an error dialog and leaves m_OutputFile unchanged.
  		   if ((vertices==null)||(indices==null)||(vertices.length<1)||(indices.length<1))
  		   {
  			 if (vertices!=null)
  				 RxLogWriter.LOG.debug("vertices:"+vertices.length);
  			 if (indices!=null)
  				 RxLogWriter.LOG.debug("indices:"+indices.length);
  			 JOptionPane.showMessageDialog(m_OptionsDialog, ResImg3D.MSG_STLEXPORT_ERROR, ResImg3D.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE);
  				return;
  		   }
  		   // Reverse triangle winding
  		   for (int i=0;i<indices.length;i+=3)
  		   {
  			   int f = indices[i],t = indices[i+2];
  			   indices[i] = t;
  			   indices[i+2] = f;
  		   }
   		   // Date and time in the prefix tell successive exports apart; createTempFile adds its
   		   // own unique part.
   		   File test = File.createTempFile("RxGuide_"+RxTimeTools.getDateString()+"_"+RxTimeTools.getTimeString(),".stl");
     	 	StlFileWriter.writeSTL(vertices,null,indices,test);
    		RxLogWriter.LOG.debug("FILE NAME:"+test.getAbsolutePath());
    		m_OutputFile = test;
       }
       catch (Exception ex)
       {
    	   RxLogWriter.LOG.error(ex);
       }
	}

    
	public void insertSTL(byte[] stlbytes, int color, double length, double diam)
	{
    	SurfaceOverlay simp = new SurfaceOverlay();
    	simp.setModel(ResImg.L_IMPLANT_GUIDE);
    	simp.setColor(color);
    	simp.setOverlayType(6);
    	simp.setCommentText("RxGuide "+RxTimeTools.getDateString()+ " "+RxTimeTools.getTimeString());
        CSurfaceOverlay csimp = new CSurfaceOverlay(simp);
        csimp.setVisible(true);
    	SurfaceOverlayModel som = m_ActionController.addSurfaceOverlay(csimp, stlbytes,".stl");
    	// A failed store is only logged; the caller gets no signal.
    	if (som==null)
    		RxLogWriter.LOG.debug("Failed to store STL bytes to database");
	}


	private void cutAlongEdges(int trace_x, int trace_y, byte[] silhouette, BufferedImage silhouette_i,
			Vector3d[][] hit_normals, Point3d[][] hit_pointsD, double unit_x, double unit_y, double unit_z, double rad,
			short[][] voxelb, short[][] voxelba, short[][] voxelbaf) {
		// Find the edge pixels.
		// Get the edge hits as "Point2i" list.
		ArrayList<Point2i> edge_points = new ArrayList<>(2000);
		boolean[] edge_pixels = new boolean[trace_y * trace_x];
		byte[] edge_pic = new byte[(trace_y) * (trace_x)];
		for (int y = 0; y < trace_y; y++) {
			// Clearing the one-pixel frame makes seen pixels next to the image border count as
			// edges, so contours close there.
			if (y == 0 || y == trace_y - 1) {
				for (int x = 0; x < trace_x; x++) {
					// Clear the border to get good edge detection.
					silhouette[y * trace_x + x] = 0;
				}
			} else {
				silhouette[y * trace_x + 0] = 0;
				silhouette[y * trace_x + trace_x - 1] = 0;
			}

		}

		int noedge = 0;
		for (int y = 0; y < trace_y; y++) {
			for (int x = 0; x < trace_x; x++) {
				int v = silhouette[y * trace_x + x] & 0x0ff;
				if (v == 192) {
					// edge_pic marks every seen pixel, not only edge pixels, so the contours
					// follow the boundary of the seen region.
					edge_pic[y * trace_x + x] = (byte) 255;

					boolean edge = false;
					for (int yy = y - 1; yy <= y + 1; yy++) {
						for (int xx = x - 1; xx <= x + 1; xx++) {
							if (yy >= 0 && xx >= 0 && yy < trace_y && xx < trace_x) {
								int cv = silhouette[yy * trace_x + xx] & 0x0ff;
								if (cv != 192) {
									// Edge pixel only if an unseen pixel is next to it.
									edge = true;
									break;
								}
							}
						}
					}
					if (edge) {
						edge_pixels[y * trace_x + x] = true;
						edge_points.add(new Point2i(x, y));
					} else
						noedge++;
				}
			}
		}
		// Mark edge pixels black.
		for (int x = 0; x < silhouette.length; x++) {
			if (edge_pixels[x])
				silhouette[x] = 0;
			else
				silhouette[x] = (byte) 255;
		}

		MarchingSquares ms = new MarchingSquares(edge_pic, 128, trace_x, trace_y);
		GeneralPath gp = ms.generate();

		Arrays.fill(silhouette, (byte) 0);
		Graphics2D g22 = silhouette_i.createGraphics();

		g22.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g22.setColor(Color.DARK_GRAY);
		g22.draw(gp);
		g22.dispose();
		// Convert Marching Squared General Path to ArrayList<Point2i>
		LinkedList<ArrayList<Point2i>> eps = new LinkedList<>();
		PathIterator pi = gp.getPathIterator(null);
		ArrayList<Point2i> ep = new ArrayList<>(2000);
		double[] coords = new double[6];
		int p_ind = 0;
		final int MIN_PATH_LEN=20;
		int last_move=0;
		// The body runs before isDone is checked, so gp must have at least one segment.
		do {

			int type = pi.currentSegment(coords);
			if (type == PathIterator.SEG_MOVETO) {
				RxLogWriter.LOG.debug("MOVE TO:" + coords[0] + ":" + coords[1] + ":" + p_ind);
				// Short edge loops are thrown away instead of being cut.
				if (p_ind-last_move>MIN_PATH_LEN) {
					eps.add(ep);
					RxLogWriter.LOG.debug("Contour added:" + (p_ind-last_move) + "/" + ep.size());				
				} else
					RxLogWriter.LOG.debug("Too short contour discarded:" + (p_ind-last_move));
				
				last_move=p_ind;
				ep = new ArrayList<>();
			}
			// SEG_CLOSE writes no coordinates, so a close adds the previous point again.
			// Coordinates are truncated to whole pixels.
			ep.add(new Point2i((int) coords[0], (int) coords[1]));
			p_ind++;
			pi.next();
		} while (! pi.isDone());
	
		if (ep.size()>MIN_PATH_LEN) {
			eps.add(ep);
			RxLogWriter.LOG.debug("Contour added:" + ep.size());				
		} else
			RxLogWriter.LOG.debug("Too short contour discarded:" + ep.size());

		LinkedList<Area> areas = new LinkedList<>();
		ArrayList<GeneralPath> geepees = new ArrayList<>();

		for (ArrayList<Point2i> co : eps) {
			GeneralPath ap = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
			ap.moveTo(co.get(0).x, co.get(0).y);
			for (int i = 1; i < co.size(); i++) {
				ap.lineTo(co.get(i).x, co.get(i).y);
			}
			ap.closePath();
			geepees.add(ap);
			ap = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
			ap.moveTo(co.get(0).x, co.get(0).y);
			for (int i = 1; i < co.size(); i++) {
				ap.lineTo(co.get(i).x, co.get(i).y);
			}
			ap.closePath();
			areas.add(new Area(ap));
		}

		boolean[] intersecters = new boolean[areas.size()];
		int areac = 0;
		for (Area area : areas) {
			boolean intersects = false;
			int areac2 = 0;
			for (Area area2 : areas) {
				if (area2 != area) {
					// geepees.get(areac2) is the outline of area2 itself, so t equals area2 and
					// the test becomes: the bounding box of area lies inside the bounding box of
					// another contour.
					Area t = new Area(geepees.get(areac2));
					t.intersect(area2);
					if (! t.getBounds().isEmpty()) {
						Rectangle r1 = t.getBounds();
						Rectangle r2 = area.getBounds();
						if (r1.contains(r2)) {
							intersects = true;
							RxLogWriter.LOG.debug("area intersects with another area and is contained within that area:"
									+ areac2 + ":" + areac);

							break;
						} else
							System.out.println("non equal bounding boxes:" + areac2 + ":" + r1 + ":" + areac + ":" + r2);
					}
				}
				areac2++;
			}
			if (intersects)
				intersecters[areac] = true;
			areac++;
		}
		int keep_area_count = 0;
		// These are contours not nested in another. More than one turns on the no-go limit below.
		for (boolean i : intersecters)
			if (! i)
				keep_area_count++;
		
		RxLogWriter.LOG.debug("keep area count:" + keep_area_count);

		RxLogWriter.LOG.debug("Found edge loops:" + eps.size());
		RxLogWriter.LOG.debug("Found edge points:" + edge_points.size() + "/" + noedge);
		
		
		int wrong = 0;
		int es = edge_points.size();
		LinkedList<ArrayList<Point2i>> sorted_ones = new LinkedList<>();
		sorted_ones = eps;
		RxLogWriter.LOG.debug("Sorted:" + sorted_ones.size());
		// With autoTrim off, no contour is processed and nothing is cut.
		if (! autoTrim.isSelected())
			sorted_ones = new LinkedList<>();

		for (ArrayList<Point2i> sorted : sorted_ones) {

			es = sorted.size();
			if (es<5){
				RxLogWriter.LOG.debug("Area too small, discarding:" + es);
				continue;
				
			}

			ArrayList<Vector3d> edge_normals = new ArrayList<Vector3d>(es);
			ArrayList<Point3d> edge_3dpoints = new ArrayList<Point3d>(es);
			// Average the normals and 3d hit points around each edge pixel.
			for (Point2i edge : sorted) {
				// Pixels with no neighbouring hit are skipped, so edge_3dpoints can be shorter
				// than sorted. The averaged normal is not rescaled to unit length.
				Vector3d normal_h = new Vector3d();
				Point3d hit_point = new Point3d();
				double cc = 0;
				for (int yy = edge.y - 1; yy <= edge.y + 1; yy++) {
					for (int xx = edge.x - 1; xx <= edge.x + 1; xx++) {
						if (yy >= 0 && xx >= 0 && yy < trace_y && xx < trace_x) {
							Vector3d cm = hit_normals[yy][xx];
							Point3d ch = hit_pointsD[yy][xx];
							if (cm != null && ch != null) {
								cc++;
								normal_h.x += cm.x;
								normal_h.y += cm.y;
								normal_h.z += cm.z;

								hit_point.x += ch.x;
								hit_point.y += ch.y;
								hit_point.z += ch.z;
							}
						}

					}
				}
				if (cc > 0) {
					normal_h.scale(1.0 / cc);
					hit_point.scale(1.0 / cc);
					edge_normals.add(normal_h);
					edge_3dpoints.add(hit_point);
				}

			}
			es = edge_3dpoints.size();

			RxLogWriter.LOG.debug("3d points from edge points:" + es);
			{
				// Finally, smooth hit point data.
				ArrayList<Point3d> smoothed = new ArrayList<Point3d>(es);

				final int s_size = (int) (3 * gen_scale);
				// The window holds 2 * s_size + 1 points and wraps around the closed contour. With
				// gen_scale 1, point 0 averages points es-3 to 3. It needs es of at least s_size.
				for (int i = 0; i < edge_normals.size(); i++) {
					double avenx = 0;
					double aveny = 0;
					double avenz = 0;

					double avepx = 0;
					double avepy = 0;
					double avepz = 0;
					double avec = 0;
					for (int j = i - s_size; j <= i + s_size; j++) {
						int jj = j;
						if (j < 0)
							jj = es + j;
						else if (j >= es)
							jj = j - es;

						avenx += edge_normals.get(jj).x;
						aveny += edge_normals.get(jj).y;
						avenz += edge_normals.get(jj).z;

						avepx += edge_3dpoints.get(jj).x;
						avepy += edge_3dpoints.get(jj).y;
						avepz += edge_3dpoints.get(jj).z;
						avec++;
					}
					avenx /= avec;
					aveny /= avec;
					avenz /= avec;

					avepx /= avec;
					avepy /= avec;
					avepz /= avec;

					// Normals are overwritten in place, so point i's window reads already smoothed
					// normals before i. Points go to a new list and are not mixed this way.
					edge_normals.get(i).x = avenx;
					edge_normals.get(i).y = aveny;
					edge_normals.get(i).z = avenz;

					smoothed.add(new Point3d(avepx, avepy, avepz));

				}
				edge_3dpoints = smoothed;

				RxLogWriter.LOG.debug("smoothed edge points:" + edge_3dpoints.size());
				double avex = 0;
				double avey = 0;
				double avez = 0;
				double avec = 0;
				for (int i = 0; i < edge_3dpoints.size(); i++) {
					avex += edge_3dpoints.get(i).x;
					avey += edge_3dpoints.get(i).y;
					avez += edge_3dpoints.get(i).z;
					avec++;
				}
				// With no 3D points avec is 0 and the centroid is NaN. The loops below then do
				// nothing.
				final double midx = avex / avec;
				final double midy = avey / avec;
				final double midz = avez / avec;

				final ArrayList<Point3d> scaled_edge3dpoints = new ArrayList<>(es);
				BufferedImage no_go_image = new BufferedImage(trace_x, trace_y, BufferedImage.TYPE_BYTE_GRAY);
				byte[] no_go_data = ((DataBufferByte) no_go_image.getRaster().getDataBuffer()).getData();
				GeneralPath no_go_area = new GeneralPath();
				for (int i = 0; i < edge_3dpoints.size(); i++) {
					double x = edge_3dpoints.get(i).x;
					double y = edge_3dpoints.get(i).y;
					double z = edge_3dpoints.get(i).z;
					{
						x = (x - midx);
						y = (y - midy);
						z = (z - midz);
						double nog_x = x * 1.333;
						double nog_y = y * 1.333;
						double nog_z = z * 1.333;
						if (i == 0)
							no_go_area.moveTo(nog_x + trace_x / 2, nog_y + trace_y / 2);
						else
							no_go_area.lineTo(nog_x + trace_x / 2, nog_y + trace_y / 2);

						x *= 2;
						y *= 2;
						z *= 2;
						x += midx;
						y += midy;
						z += midz;
						// Offsets from the centroid are doubled, then the point moves against the
						// unit direction by rad + 40 * gen_scale. With rad 10 and gen_scale 1, a
						// point 5 units from the centroid ends 10 units from it and 50 units back.
						x = x - unit_x * (rad + 40 * gen_scale);
						y = y - unit_y * (rad + 40 * gen_scale);
						z = z - unit_z * (rad + 40 * gen_scale);
						scaled_edge3dpoints.add(new Point3d(x, y, z));
					}
				}
				no_go_area.closePath();
				Graphics2D gee2 = no_go_image.createGraphics();
				gee2.setColor(Color.WHITE);
				gee2.fill(no_go_area);
				gee2.dispose();
				{
				int zeroc = 0;
				double avecutback = 0;
				double avecutbackc = 0;
				double avecutback2 = 0;
				double avecutbackc2 = 0;
				for (int i = 0; i < es; i++) {
					Point3d small_cur = edge_3dpoints.get(i);
					Point3d big_cur = scaled_edge3dpoints.get(i);
					Point3d small_next = null;
					Point3d big_next = null;

					if (i + 1 < es) {
						small_next = edge_3dpoints.get(i + 1);
						big_next = scaled_edge3dpoints.get(i + 1);
					} else {
						small_next = edge_3dpoints.get(0);
						big_next = scaled_edge3dpoints.get(0);
					}
					// Steps of 0.1 give about ten samples per segment. Ten steps sum to just under
					// 1.0, so an eleventh sample lands almost on the next point.
					for (double tt = 0; tt < 1.0; tt += 0.1) {
						Point3d small = new Point3d(small_cur.x * (1.0 - tt) + small_next.x * tt,
								small_cur.y * (1.0 - tt) + small_next.y * tt, small_cur.z * (1.0 - tt) + small_next.z * tt);
						Point3d big = new Point3d(big_cur.x * (1.0 - tt) + big_next.x * tt,
								big_cur.y * (1.0 - tt) + big_next.y * tt, big_cur.z * (1.0 - tt) + big_next.z * tt);

						double step = 1.0 / ((rad + 20)) / 2.0;
						// unitc points from the enlarged, shifted outline toward the edge point.
						// The next loop walks outward along it until voxelbaf is 4000, or 30 *
						// gen_scale if it never is. The cut starts that far out and runs back
						// toward the big outline.
						Vector3d unitc = new Vector3d(small.x - big.x, small.y - big.y, small.z - big.z);
						unitc.normalize();
						// Step back until a tooth voxel is found.
						double max_back = 30 * gen_scale;
						for (double t = 0.0; t < max_back; t += 0.5) {
							int ix = (int) (small.x + unitc.x * t + 0.5);
							int iy = (int) (small.y + unitc.y * t + 0.5);
							int iz = (int) (small.z + unitc.z * t + 0.5);
							if (iz >= 1 && iz < zsize - 1 && iy >= 1 && iy < ysize - 1 && ix >= 1 && ix < xsize - 1) {
								int vv = voxelbaf[iz][iy * xsize + ix];
								if (vv == 4000) {
									max_back = t;
									break;
								}
							}

						}
						avecutback += max_back;
						avecutbackc++;

						small.x += unitc.x * max_back;
						small.y += unitc.y * max_back;
						small.z += unitc.z * max_back;

						// max_back is added so the length counts from the original edge point.
						// With one kept contour the no-go test is off and the cut runs 250 instead
						// of 50 units.
						double maxt = (rad + 50 * gen_scale) + max_back;
						if (keep_area_count <= 1)
							maxt = (rad + 250 * gen_scale) + max_back;
						double t;
						for (t = 0; t <= maxt; t += 0.5) {
							double x = small.x - unitc.x * t;
							double y = small.y - unitc.y * t;
							double z = small.z - unitc.z * t;
							int iz = (int) (z + 0.5);
							int iy = (int) (y + 0.5);
							int ix = (int) (x + 0.5);
							// This is the no-go outline's centroid-centred mapping without the
							// 1.333 factor, so the ray stops once it leaves an outline enlarged by
							// a third.
							int iix = (int) (x - midx + 0.5) + trace_x / 2;
							int iiy = (int) (y - midy + 0.5) + trace_y / 2;

							if (keep_area_count > 1) {
								int v = no_go_data[iiy * trace_x + iix] & 0x0ff;
								// Pixels inside the filled outline are 255 and outside 0. The fill
								// reaches no_go_data because it is the image's backing array.
								if (v < 128) {
									zeroc++;
									break;
								}
							}

							// The ±1 neighbours are passed as well, hence a two-voxel margin here
							// against one in the look-ahead.
							if (iz >= 2 && iz < zsize - 2 && iy >= 2 && iy < ysize - 2 && ix >= 2
									&& ix < xsize - 2) {
								removePoint(x, y, z, voxelb);
								removePoint(x + 1.0, y, z, voxelb);
								removePoint(x - 1.0, y, z, voxelb);
								removePoint(x, y + 1.0, z, voxelb);
								removePoint(x, y - 1.0, z, voxelb);
								removePoint(x, y, z - 1.0, voxelb);
								removePoint(x, y, z + 1.0, voxelb);
							} else
								break;

							// zeroc is shared by every ray of this contour and never reset, so
							// once more than three empty look-aheads or no-go stops are counted,
							// each later ray stops at its first empty look-ahead.
							if (t > (10)) {
								x = small.x - unitc.x * (t + 4);
								y = small.y - unitc.y * (t + 4);
								z = small.z - unitc.z * (t + 4);

								iz = (int) (z + 0.5);
								iy = (int) (y + 0.5);
								ix = (int) (x + 0.5);

								if (iz >= 1 && iz < zsize - 1 && iy >= 1 && iy < ysize - 1 && ix >= 1
										&& ix < xsize - 1) {
									int vv1 = voxelb[iz][iy * xsize + ix];
									int vv2 = voxelba[iz][iy * xsize + ix];
									int vv3 = voxelbaf[iz][iy * xsize + ix];
									if (vv1 <= 1000 && vv2 <= 1000 && vv3 <= 1000) {
										zeroc++;
										if (zeroc > 3)
											break;
									}
								}
							}
						}
						avecutback2 += t;
						avecutbackc2++;
					}
				}
				RxLogWriter.LOG.debug("cutted short:" + zeroc);
				if (avecutbackc > 0) {
					RxLogWriter.LOG.debug("Ave cut back distance1:" + (float) (avecutback / avecutbackc));
					RxLogWriter.LOG.debug("Ave cut back distance2:" + (float) (avecutback2 / avecutbackc2));
				}

				edge_points = sorted;

				// Grey rises along the contour from 0 toward 255. Example: 510 points give 0.5 per
				// point.
				double step = 255.0 / edge_points.size();
				double count = 0;
				for (Point2i point : edge_points) {
					int col = ((int) (step * count));
					count++;
					silhouette[point.y * trace_x + point.x] = (byte) col;
				}
				int counti = 0;
				Graphics2D g2 = silhouette_i.createGraphics();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setColor(Color.BLACK);
				for (Point2i point : edge_points) {
					if (counti % 4 == 0) {
						// counti indexes both lists, which line up only while no edge pixel was
						// skipped during averaging.
						if (counti < edge_normals.size()) {
							Vector3d nor = edge_normals.get(counti);
							g2.drawLine(point.x, point.y, point.x + (int) (nor.x * 15), point.y + (int) (nor.y * 15));
						}
					}
					counti++;
				}
				// Draw no-go-region.
				g2.setColor(Color.DARK_GRAY);
				for (int i = 0; i < edge_3dpoints.size() - 1; i++) {
					Point3d point1 = smoothed.get(i);
					Point3d point2 = smoothed.get(i + 1);

					g2.drawLine(trace_x - (int) (point1.x * 2), trace_y - (int) (point1.y * 2),
							trace_x - (int) (point2.x * 2), trace_y - (int) (point2.y * 2));

				}

				g2.setColor(Color.WHITE);
				for (int i = 0; i < edge_3dpoints.size() - 1; i++) {
					Point3d point1 = scaled_edge3dpoints.get(i);
					Point3d point2 = scaled_edge3dpoints.get(i + 1);

					g2.drawLine(trace_x - (int) (point1.x * 2), trace_y - (int) (point1.y * 2),
							trace_x - (int) (point2.x * 2), trace_y - (int) (point2.y * 2));

				}
				g2.setColor(Color.GRAY);
				g2.scale(-2, -2);
				g2.translate(-trace_x + midx, -trace_y + midy);
				g2.draw(no_go_area);
				g2.dispose();

			}
		}
	}
	}


	// Clears voxels whose neighbourhood fill is below fill_percent.
	private int removeThinEdges(final short[][] volume, int xsize, int ysize, int zsize, boolean neighbour_count,
			int thickness, int fill_percent, final int threshold, GuideParams params) {
		Thread[] threads = new Thread[params.cpus];
		voxels_removed = 0;
		final short[][] labvol = new short[volume.length][volume[0].length];
		// Each thread gets a z slab of zsize / cpus slices and the last takes the remainder: zsize
		// 100 with 3 cpus gives 0-33, 33-66, 66-100. cpus must be at least 1. A thread writes only
		// its own slices of volume.
		final int iistep = zsize / params.cpus;

		// labvol is filled before any thread starts, so removals during the pass never change
		// another voxel's count and slab order does not matter.
		for (int zz = 0; zz < zsize; zz++) {
			for (int yy = 0; yy < ysize; yy++) {
				for (int xx = 0; xx < xsize; xx++) {
					if (volume[zz][yy * xsize + xx] > threshold) {
						labvol[zz][yy * xsize + xx] = 100;
					} else {
						labvol[zz][yy * xsize + xx] = 0;
					}
				}
			}
		}
		for (int t = 0; t < params.cpus; t++) {
			final int starti = t == 0 ? 0 : t * iistep;
			final int stopi = t == params.cpus - 1 ? zsize : (t + 1) * iistep;
			threads[t] = new Thread(new Runnable() {
				public void run() {
					final int req_t = thickness;
					// The box spans 2 * (thickness / 2) + 1 voxels per axis, so thickness 4 and 5
					// both give 5. y and z are clamped at the volume edge and x is skipped, so
					// border boxes hold fewer voxels.
					final int req_t2 = req_t / 2;
					for (int zz = starti; zz < stopi; zz++) {
						
						
						int staz = zz - req_t2;
						if (staz < 0)
							staz = 0;
						int stoz = zz + req_t2;
						if (stoz >= zsize)
							stoz = zsize - 1;

						final int startz = staz;
						final int stopz = stoz;
							
							for (int yy = 0; yy < ysize; yy++) {
								
								int stay = yy - req_t2;
								if (stay < 0)
									stay = 0;
								int stoy = yy + req_t2;
								if (stoy >= ysize)
									stoy = ysize - 1;

								final int starty = stay;
								final int stopy = stoy;
								

								for (int xx = 0; xx < xsize; xx++) {
									// Any positive voxel is tested, including those at or below
									// threshold.
									if (volume[zz][yy * xsize + xx] > 0) {
										
										int startx = xx - req_t2;
										int stopx = xx + req_t2;

										int ave = 0;
										int avec = 0;
										for (int z = startz; z <= stopz; z++) {

											for (int y = starty; y <= stopy; y++) {

												for (int x = startx; x <= stopx; x++) {
													if (x < 0 || x >= xsize)
														continue;
													ave += labvol[z][y * xsize + x];
													avec++;

												}
											}
										}
										// labvol holds 100 or 0, so ave is the filled percentage
										// of the clipped box. The voxel itself is always inside,
										// so avec is at least 1. Example: 18 of 27 filled gives
										// 1800 / 27 = 66.
										ave /= avec;

										if (ave < fill_percent) {
											volume[zz][yy * xsize + xx] = 0;
											voxels_removed++;
										}
									}
								}
							}
						}
					}
			});
			threads[t].start();
		}
		for (int t = 0; t < params.cpus; t++) {
			try {
				threads[t].join();
			} catch (InterruptedException e) {
			}
		}
		RxLogWriter.LOG.debug("GuideCreation:" + "removeThinEdges" + ":" + voxels_removed);

		return voxels_removed;
	}


	int labc = 0;

	int notkept = 0;


	/**
	 * Zeroes every voxel of volume that is above threshold but outside the kept 6-connected
	 * components. The largest component is always kept. The second to fourth are kept only if
	 * keep_largest allows them and each has more than crad*5000 voxels.
	 */
	private void keepMaxConnected(final short[][] volume, int keep_largest, final int threshold, final GuideParams params) {
		final short[][] labvol = new short[volume.length][volume[0].length];
		// Each thread labels a band of z slices, and the last thread also takes the remainder. For
		// example, zsize 100 with 3 cpus gives bands 0-33, 33-66 and 66-100.
		int iistep = zsize / params.cpus;
		RxLogWriter.LOG.debug("3D Labeling start:" + iistep);
		Thread[] threads = new Thread[params.cpus];
		labc = 0;

		for (int t = 0; t < params.cpus; t++) {
			final int starti = (t == 0) ? 0 : t * iistep;
			final int stopi = (t == params.cpus - 1) ? zsize : (t + 1) * iistep;

			threads[t] = new Thread(new Runnable() {
				@Override
				public void run() {
					for (int z = starti; z < stopi; z++) {
						for (int y = 0; y < ysize; y++) {
							for (int x = 0; x < xsize; x++) {
								if (volume[z][y * xsize + x] > threshold) {
									labvol[z][y * xsize + x] = 1;

									labc++;
								}
							}
						}

					}
				}
			});
			threads[t].start();
		}
		for (int t = 0; t < params.cpus; t++) {
			try {
				threads[t].join();
			}
			catch (InterruptedException e1) {}
		}
		RxLogWriter.LOG.debug("3D Labeling:non zeroes:" + labc);

		// Labels 0 to 2 are reserved (0 below threshold, 1 unvisited, 2 queued), so component
		// labels start at 3.
		int areac = 3, maxarea = 0;
		int maxareac = 0, smaxarea = 0, smaxareac = 0, tmaxarea = 0, tmaxareac = 0, qmaxarea = 0, qmaxareac = 0;
		// The stack holds (z, y, x) triples as shorts, so no axis may exceed Short.MAX_VALUE. At
		// gen_scale 1 it starts at 3*256*256*64 = 12,582,912 entries.
		short search_stacks[] = new short[3 * 256 * 256 * 64 * (int)gen_scale];
		// The 20-entry headroom covers one pop, which can push up to 6 neighbours of 3 shorts
		// each, 18 entries, before the size check runs.
		int max_stack = search_stacks.length - 10 - 10;

		int marked = 0;
		for (int z = 0; z < zsize; z++) {
			for (int y = 0; y < ysize; y++) {
				for (int x = 0; x < xsize; x++) {
					if (labvol[z][y * xsize + x] == 1) {
						int stack_ptr = 3;
						search_stacks[0] = (short)z;
						search_stacks[1] = (short)y;
						search_stacks[2] = (short)x;
						// Voxels are set to 2 when pushed, so each voxel enters the stack at most
						// once.
						labvol[z][y * xsize + x] = 2;

						marked = 0;
						do {
							// Triples were pushed as z, y, x, so they are popped in reverse order.
							int cx = search_stacks[--stack_ptr];
							int cy = search_stacks[--stack_ptr];
							int cz = search_stacks[--stack_ptr];

							if (labvol[cz][cy * xsize + cx] == 2) {
								marked++;
								labvol[cz][cy * xsize + cx] = (short)areac;
								if (cz < zsize - 1) {
									if (labvol[cz + 1][cy * xsize + cx] == 1) {
										labvol[cz + 1][cy * xsize + cx] = 2;
										search_stacks[stack_ptr++] = (short)(cz + 1);
										search_stacks[stack_ptr++] = (short)(cy);
										search_stacks[stack_ptr++] = (short)cx;
									}
									if (cy < ysize - 1) {
									}
									if (cx < xsize - 1) {
									}
								}
								if (cz > 0) {
									if (labvol[cz - 1][cy * xsize + cx] == 1) {
										labvol[cz - 1][cy * xsize + cx] = 2;

										search_stacks[stack_ptr++] = (short)(cz - 1);
										search_stacks[stack_ptr++] = (short)cy;
										search_stacks[stack_ptr++] = (short)cx;
									}
									if (cy < ysize - 1 && cx < xsize - 1) {
									}
									if (cy > 0 && cx < xsize - 1) {
									}
									if (cx < xsize - 1) {
									}
								}
								if (cy < ysize - 1) {
									if (labvol[cz][(cy + 1) * xsize + cx] == 1) {
										labvol[cz][(cy + 1) * xsize + cx] = 2;
										search_stacks[stack_ptr++] = (short)cz;
										search_stacks[stack_ptr++] = (short)(cy + 1);
										search_stacks[stack_ptr++] = (short)(cx);
									}
									if (cx < xsize - 1) {
									}
								}
								if (cy > 0) {
									if (labvol[cz][(cy - 1) * xsize + cx] == 1) {
										labvol[cz][(cy - 1) * xsize + cx] = 2;
										search_stacks[stack_ptr++] = (short)cz;
										search_stacks[stack_ptr++] = (short)(cy - 1);
										search_stacks[stack_ptr++] = (short)(cx);
									}
									if (cx < xsize - 1) {
									}
								}
								if (cx < xsize - 1) {
									if (labvol[cz][cy * xsize + cx + 1] == 1) {
										labvol[cz][cy * xsize + cx + 1] = 2;
										search_stacks[stack_ptr++] = (short)cz;
										search_stacks[stack_ptr++] = (short)(cy);
										search_stacks[stack_ptr++] = (short)(cx + 1);
									}
								}
								if (cx > 0) {
									if (labvol[cz][cy * xsize + cx - 1] == 1) {
										labvol[cz][cy * xsize + cx - 1] = 2;
										search_stacks[stack_ptr++] = (short)cz;
										search_stacks[stack_ptr++] = (short)(cy);
										search_stacks[stack_ptr++] = (short)(cx - 1);
									}
								}
							}

							// The stack doubles before the next pop could push past its end.
							// Raising max_stack keeps the loop condition true.
							if (stack_ptr >= max_stack) {
								RxLogWriter.LOG.debug("Growing search stack:" + search_stacks.length * 2);
								short[] newstack = new short[search_stacks.length * 2];
								max_stack = newstack.length - 10 - 10;
								System.arraycopy(search_stacks, 0, newstack, 0, search_stacks.length);
								search_stacks = newstack;
							}

						}
						while (stack_ptr > 0 && stack_ptr < max_stack);

						// Keeps the four largest components sorted by voxel count. A new entry
						// shifts the smaller ones down one place.
						if (marked > maxareac) {
							qmaxareac = tmaxareac;
							qmaxarea = tmaxarea;
							tmaxareac = smaxareac;
							tmaxarea = smaxarea;
							smaxareac = maxareac;
							smaxarea = maxarea;
							maxareac = marked;
							maxarea = areac;
						}
						else if (marked > smaxareac) {
							qmaxareac = tmaxareac;
							qmaxarea = tmaxarea;
							tmaxareac = smaxareac;
							tmaxarea = smaxarea;
							smaxareac = marked;
							smaxarea = areac;
						}
						else if (marked > tmaxareac) {
							qmaxareac = tmaxareac;
							qmaxarea = tmaxarea;
							tmaxareac = marked;
							tmaxarea = areac;
						}
						else if (marked > qmaxareac) {
							qmaxareac = marked;
							qmaxarea = areac;
						}
						areac++;

						// Labels must fit in a short: keep the four largest areas, drop the rest
						if (areac >= Short.MAX_VALUE) {
							RxLogWriter.LOG.debug("Too many areas, compressing...");
							int remo = 0;
							for (int zz = 0; zz < zsize; zz++) {
								for (int yy = 0; yy < ysize; yy++) {
									for (int xx = 0; xx < xsize; xx++) {
										if (labvol[zz][yy * xsize + xx] > 1) {
											// The four kept components are renumbered 3 to 6 and
											// all other labels become 0, which frees label values
											// so counting restarts at 7.
											if (labvol[zz][yy * xsize + xx] == maxarea) {
												labvol[zz][yy * xsize + xx] = 3;
												continue;
											}
											if (labvol[zz][yy * xsize + xx] == smaxarea) {
												labvol[zz][yy * xsize + xx] = 4;
												continue;
											}
											if (labvol[zz][yy * xsize + xx] == tmaxarea) {
												labvol[zz][yy * xsize + xx] = 5;
												continue;
											}
											if (labvol[zz][yy * xsize + xx] == qmaxarea) {
												labvol[zz][yy * xsize + xx] = 6;
												continue;
											}
											labvol[zz][yy * xsize + xx] = 0;
											remo++;
										}
									}
								}
							}
							RxLogWriter.LOG.debug("Removed voxels:" + remo);
							maxarea = 3;
							smaxarea = 4;
							tmaxarea = 5;
							qmaxarea = 6;
							areac = 7;
						}
					}
				}
			}
		}
		RxLogWriter.LOG.debug("3D Labeling stop1:" + areac + ":max:" + maxarea + ":maxarec:" + maxareac
				+ ":smax:" + smaxarea + ":smaxareac:" + smaxareac
				+ ":tmax:" + tmaxarea + ":tmaxareac:" + tmaxareac
				+ ":qmax:" + qmaxarea + ":qmaxareac:" + qmaxareac);

		threads = new Thread[params.cpus];

		if (keep_largest > 0) {
			if (keep_largest == 1) {
				// A label of -1 never matches, because labels are 0 or at least 3. This drops
				// those components from the kept set.
				smaxarea = -1;
				tmaxarea = -1;
				qmaxarea = -1;
			}
			if (keep_largest == 2) {
				tmaxarea = -1;
				qmaxarea = -1;
			}
			if (keep_largest == 3) {
				qmaxarea = -1;
			}
		}
		// With full_width 16 and gen_scale 1, crad is 16, so a secondary component needs more than
		// 80,000 voxels to be kept.
		int crad = (int)(full_width * gen_scale);
		RxLogWriter.LOG.debug("Area count limit:" + (crad * 5000));
		final int fmaxarea = maxarea;
		final int fsmaxarea = (smaxareac > (crad * 5000)) ? smaxarea : -1;
		final int ftmaxarea = (tmaxareac > (crad * 5000)) ? tmaxarea : -1;
		final int fqmaxarea = (qmaxareac > (crad * 5000)) ? qmaxarea : -1;
		notkept = 0;
		for (int t = 0; t < params.cpus; t++) {
			final int starti = (t == 0) ? 0 : t * iistep;
			final int stopi = (t == params.cpus - 1) ? zsize : (t + 1) * iistep;
			final short[][] flabvol = labvol;
			threads[t] = new Thread(new Runnable() {
				@Override
				public void run() {
					for (int zz = starti; zz < stopi; zz++) {
						for (int yy = 0; yy < ysize; yy++) {
							for (int xx = 0; xx < xsize; xx++) {
								int v = flabvol[zz][yy * xsize + xx];
								if (!(v == fmaxarea || v == fsmaxarea || v == ftmaxarea || v == fqmaxarea)) {
									// Voxels labelled 0 are left untouched in volume.
									if (v == 0) {
										continue;
									}
									volume[zz][yy * xsize + xx] = 0;
									notkept++;
								}
							}
						}
					}
				}
			});
			threads[t].start();
		}
		for (int t = 0; t < params.cpus; t++) {
			try {
				threads[t].join();
			}
			catch (InterruptedException e1) {}
		}

		RxLogWriter.LOG.debug("3D Labeling stop2:" + areac + ":max:" + fmaxarea + ":maxarec:" + maxareac
				+ ":smax:" + fsmaxarea + ":smaxareac:" + smaxareac
				+ ":tmax:" + ftmaxarea + ":tmaxareac:" + tmaxareac
				+ ":qmax:" + fqmaxarea + ":qmaxareac:" + qmaxareac);
		RxLogWriter.LOG.debug("Nulling unconnected areas stop:" + notkept);
	}


	/**
	 * For each voxel with a vector v and weight v.w >= 1, removes the point at (v.x, v.y, v.z).
	 * When avoidArea is given, its value at that point must be at most 1500.
	 */
	private void drawGuideGap2(Vector4f[][] vec_vol, short[][] voxelb, short[][] avoidArea) {
		double use_gap = (gap_width * gen_scale);
		double iwe = 1.0;
		// A gap narrower than one voxel scales down the weight at the centre.
		if (use_gap < 1.0) {
			iwe = use_gap;
		}
		RxLogWriter.LOG.debug("drawGuideGap2:gap_width:" + gap_width + ":use:" + use_gap + ":" + (float)iwe);

		for (int z = 0; z < zsize; z++) {
			for (int y = 0; y < ysize; y++) {
				for (int x = 0; x < xsize; x++) {
					Vector4f v = vec_vol[z][y * xsize + x];
					if (v == null) {
						// nothing to do
					}
					else if ((avoidArea == null || avoidArea[(int)v.z][(int)v.y * xsize + (int)v.x] <= 1500) && v.w >= 1.0) {
						// Half the vector weight, capped at 1.
						double ww = v.w / 2.0;
						if (ww > 1.0) {
							ww = 1.0;
						}
						removePoint(v.x, v.y, v.z, voxelb, iwe * ww);

						// Points inside the radius get full weight. Points exactly on the squared
						// radius get the fractional part: use_gap 2.5 gives gap_w 2 and resi 0.5.
						if (use_gap > 1.0) {
							int gap_w = (int)use_gap;
							double resi = (use_gap - gap_w);
							for (int zz = -gap_w; zz <= gap_w; zz++) {
								for (int yy = -gap_w; yy <= gap_w; yy++) {
									for (int xx = -gap_w; xx <= gap_w; xx++) {
										int dist = zz * zz + yy * yy + xx * xx;
										if (dist > 0) {
											if (dist < gap_w * gap_w) {
												removePoint(v.x + xx, v.y + yy, v.z + zz, voxelb, 1.0 * ww);
											}
											else if (dist == gap_w * gap_w) {
												removePoint(v.x + xx, v.y + yy, v.z + zz, voxelb, resi * ww);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Initializes an array to determine how coordinates map based on the principle direction.
	 * 
	 * @param ik, the array that determines coordinate mapping.
	 * @param ip, the principle direction.
	 */
	private void initializeCoordinateMapper(int[] ik, int ip) {
		// k1 is ordered (z, y, x). Case 0 maps (d, iy, ix) to (z, y, x), case 1 to (y, z, x), and
		// case 2 to (x, z, y). Any other ip leaves ik all zero.
		switch (ip) {
			case 0:
				ik[0] = 0;
				ik[1] = 1;
				ik[2] = 2;
				break;
			case 1:
				ik[0] = 1;
				ik[1] = 0;
				ik[2] = 2;
				break;
			case 2:
				ik[0] = 2;
				ik[1] = 0;
				ik[2] = 1;
				break;
		}
	}


	/**
	 * Simple function to handle a draw pass 
	 *  
	 * @param minDir
	 * @param maxDir
	 * @param dir_paths
	 * @param dir_slice
	 * @param drawxoff
	 * @param minx
	 * @param miny
	 * @param minz
	 * @param xsize
	 * @param ysize
	 * @param zsize
	 * @param bi_zs
	 * @param bi_xs
	 * @param off
	 * @param grad
	 * @param grad2
	 * @param voxelba
	 * @param gap_val
	 * @param principleDir
	 */
	private int drawGuideGapPass(double minDir, double maxDir, GeneralPath[] dir_paths, BufferedImage dir_slice, double drawxoff, double minx, double miny, double minz, int xsize, int ysize, int zsize, int bi_zs, int bi_xs, double off, int grad, int grad2, short[][] voxelba, short gap_val, int principleDir) {
		int[] ik = new int[3];
		initializeCoordinateMapper(ik, principleDir);
		double[] k1 = new double[3];
		int paths = 0;
		int pc = 0;
		for (double d = minDir; d < maxDir; d++, pc++) {
			if (pc >= dir_paths.length) {
				RxLogWriter.LOG.debug("GuideCreation:drawGuideGap:pc >= dir_paths.length?:" + pc + ":" + dir_paths.length);
				break;
			}
			// pc still advances on null paths, so path index pc stays paired with slice position
			// d.
			if (dir_paths[pc] == null) {
				continue;
			}
			Graphics2D g2 = dir_slice.createGraphics();
			g2.setColor(Color.WHITE);
			g2.scale(gen_scale, gen_scale);
			g2.translate(drawxoff, 0);
			g2.draw(dir_paths[pc]);
			g2.dispose();

			// Reads the raster as one byte per pixel with row stride bi_xs, so dir_slice must be
			// backed by a DataBufferByte of that layout.
			byte[] bdata = ((DataBufferByte)dir_slice.getRaster().getDataBuffer()).getData();
			paths++;
			for (int iy = 0; iy < bi_zs; iy++) {
				for (int ix = 0; ix < bi_xs; ix++) {
					int v = (bdata[(iy) * bi_xs + ix]) & 0xff;
					if (v != 0) {

						k1[ik[0]] = d;
						k1[ik[1]] = iy;
						k1[ik[2]] = ix;

						// Adding 0.5 before the int cast rounds non-negative values to the nearest
						// voxel.
						int kiz = (int)(k1[0] - minz + off + 0.5);
						int kiy = (int)(k1[1] - miny + off + 0.5);
						// drawxoff was added when drawing and is subtracted here, so the shift
						// does not move the voxel.
						int kix = (int)(k1[2] - minx - drawxoff + off + 0.5);

						if (kiz < 0 || kiz >= zsize || kiy < 0 || kiy >= ysize || kix < 0 || kix >= xsize) {
							continue;
						}
						for (int zz = kiz - grad; zz <= kiz + grad; zz++) {
							for (int yy = kiy - grad; yy <= kiy + grad; yy++) {
								for (int xx = kix - grad; xx <= kix + grad; xx++) {
									if (xx < 0 || yy < 0 || zz < 0 || xx >= xsize || yy >= ysize || zz >= zsize) {
										continue;
									}
									int dist = (xx - kix) * (xx - kix) + (yy - kiy) * (yy - kiy) + (zz - kiz) * (zz - kiz);
									if (dist <= grad2) {
										voxelba[zz][yy * xsize + xx] = gap_val;
									}
								}
							}
						}
					}
				}
			}
			// Cleared so the next path is drawn on an empty image.
			Arrays.fill(bdata, (byte)0);
		}
		return paths;
	}


	/**
	 * Runs the xz, yz and xy passes. prog is returned unchanged.
	 */
	private double drawGuideGap(final double minx, final double maxx, final double miny, final double maxy, final double minz, final double maxz, final double off, final int grad, final int grad2, final short[][] voxelba, GeneralPath[] xz_pths, GeneralPath[] yz_pths, GeneralPath[] xy_pths, BufferedImage xz_slce, BufferedImage yz_slce, BufferedImage xy_slce, double prog, final double pstep, short gap_val) {
		int paths = 0;
		double drawx_off = 0;
		// Image sizes come from the xz_slice and yz_slice fields, not from the slice parameters.
		int bi_xs = xz_slice.getWidth();
		int bi_ys = yz_slice.getWidth();
		int bi_zs = xz_slice.getHeight();

		// Negative x would fall left of the image, so the xz paths are shifted right by -minx.
		drawx_off = (minx < 0) ? -minx : 0;
		paths += drawGuideGapPass(miny, maxy, xz_pths, xz_slce, drawx_off, minx, miny, minz, xsize, ysize, zsize, bi_zs, bi_xs, off, grad, grad2, voxelba, gap_val, 1);
		drawx_off = 0;
		paths += drawGuideGapPass(minx, maxx, yz_pths, yz_slce, drawx_off, minx, miny, minz, xsize, ysize, zsize, bi_zs, bi_ys, off, grad, grad2, voxelba, gap_val, 2);
		paths += drawGuideGapPass(minz, maxz, xy_pths, xy_slce, drawx_off, minx, miny, minz, xsize, ysize, zsize, bi_ys, bi_xs, off, grad, grad2, voxelba, gap_val, 0);

		RxLogWriter.LOG.debug("GuideCreation:drawGuideGap:drew gap paths:" + paths + ":for gap:" + grad + ":val:" + gap_val);
		return prog;

	}


	/**
	 * Widens pMin and pMax in place to include each implant's apex and its occlusal point. That
	 * point is pushed outward along the implant axis by the protrusion length. Generic crowns are
	 * skipped.
	 */
	private void extendBoundaryWithImplants(Point3f pMin, Point3f pMax) {
		HashMap<Integer, ImplantModel> implants = getVisibleImplants(false);
		if (implants == null || implants.isEmpty()) {
			return;
		}
		int imp = 0;
		for (int key : implants.keySet()) {
			ImplantModel overlay = implants.get(key);

			if (overlay.isGenericCrown()) {
				continue;
			}

			Vector3d apex = new Vector3d(overlay.getImplant().getImplant().getApicalX(),
					overlay.getImplant().getImplant().getApicalY(),
					overlay.getImplant().getImplant().getApicalZ());
			Vector3d top = new Vector3d(overlay.getImplant().getImplant().getOcclusalX(),
					overlay.getImplant().getImplant().getOcclusalY(),
					overlay.getImplant().getImplant().getOcclusalZ());

			//Calculate the protrusion length.
			double len = 0;
			// The sleeve length is used as it is, while the offset and the extra 5 are divided by
			// m_origPixelsize. Without a sleeve, the protrusion is 15 / m_origPixelsize, which is
			// 75 at a pixel size of 0.2.
			if (sleeveExistsForImplantModel(overlay)) {
				SleeveModel sleeveModel = overlay.getSleeveModel();
				len = sleeveModel.getRealLength();
				if (sleeveModel.getSleeve() != null) {
					len += sleeveModel.getSleeve().getImplantOffset() / m_origPixelsize;
				}
				len += 5 / m_origPixelsize;
			}
			else {
				len += 15 / m_origPixelsize;
			}

			Vector3d dir = new Vector3d(top);
			dir.sub(apex);
			dir.normalize();
			dir.scale(len);

			top.add(dir);

			pMin.x = (float)Math.min(pMin.x, apex.x);
			pMin.y = (float)Math.min(pMin.y, apex.y);
			pMin.z = (float)Math.min(pMin.z, apex.z);
			pMax.x = (float)Math.max(pMax.x, apex.x);
			pMax.y = (float)Math.max(pMax.y, apex.y);
			pMax.z = (float)Math.max(pMax.z, apex.z);
			pMin.x = (float)Math.min(pMin.x, top.x);
			pMin.y = (float)Math.min(pMin.y, top.y);
			pMin.z = (float)Math.min(pMin.z, top.z);
			pMax.x = (float)Math.max(pMax.x, top.x);
			pMax.y = (float)Math.max(pMax.y, top.y);
			pMax.z = (float)Math.max(pMax.z, top.z);
			imp++;
		}
	}


	/**
	 * Averages the occlusal-minus-apical direction of the visible implants, then searches nearby
	 * rotations for a better insertion direction.
	 */
	private Vector3d getAveImplantOrientation() {
		HashMap<Integer,ImplantModel> implants=getVisibleImplants(true);		
		Vector3d ave=new Vector3d();
		double avec=0.;		
		if(implants!=null&&implants.isEmpty()==false) {
			int key;
			ImplantModel overlay;
			for(Iterator it=implants.keySet().iterator(); it.hasNext(); ) {
				key=(Integer)it.next();				
				overlay=implants.get(key);
				if(overlay.isGenericCrown()) continue;

				Point3d lower=new Point3d();				
				lower.x=overlay.getImplant().getImplant().getApicalX();
				lower.y=overlay.getImplant().getImplant().getApicalY();
				lower.z=overlay.getImplant().getImplant().getApicalZ();			

				Point3d higher=new Point3d();
				higher.x=overlay.getImplant().getImplant().getOcclusalX();
				higher.y=overlay.getImplant().getImplant().getOcclusalY();
				higher.z=overlay.getImplant().getImplant().getOcclusalZ();			

				Vector3d implant=new Vector3d(higher);
				implant.sub(lower);			
				implant.normalize();
				ave.add(implant);	
				avec++;
			}
		}
		ave.scale(1./avec);
		ave.normalize();			
		// Only x and y are flipped; z keeps its sign, and the search below starts from this
		// flipped vector.
		ave.x=-ave.x;
		ave.y=-ave.y;
		RxLogWriter.LOG.debug("GuideCreation:getAveImplantOrientation:"+ave);
		Vector<ControlledOverlay3D> cs=m_RendererPanel.getCubeRenderer().getControlledShapes();
		ControlledOverlay3D c;
		Shape3D shape;
		Geometry geom;
		float[] normals=null;
		IndexedTriangleArray ta;
		int vc=0;
		Transform3D xform=new Transform3D();
		// Only the last visible dental model is used, because each match overwrites the normals,
		// vertex count and transform of earlier ones.
		for(ControlledOverlay3D c2:cs) {
            c = c2;
            RxLogWriter.LOG.debug("ControlledShape3D:" + c.getClass().getName());
			if(c instanceof ControlledOverlay3D
					&&c.isDentalModel()&&c.isVisible()) {
				shape=c.getShape();
				geom=shape.getGeometry();
				if(geom instanceof IndexedTriangleArray) {
					ta=(IndexedTriangleArray)geom;
					vc=ta.getVertexCount();
					normals=getNormals(ta);
				}
				c.getTransform(xform);
				// The inverse maps each candidate direction into the model's local frame, where
				// the normals are expressed.
				xform.invert();
			}
		}
		if(normals!=null) {
			// optimize insertion
			RxLogWriter.LOG.debug("optimize insertion start");
            double maxxrots=0.,maxxrota=0.,maxyrota=0.,maxzrota=0.;
            double step=0.1;
            double range=0.5;
            double curz=0.;
            double cury=0.;
            double curx=0.;
            double x,y,z;
            double dirsum;
            int i;
            double mvecx=ave.x,mvecy=ave.y,mvecz=ave.z;
            // The first pass tries ±0.5 rad in 0.1 steps per axis, about 11³ = 1331 candidates.
            // The second pass tries ±0.1 rad in 0.02 steps around the best angles from the first.
            for(int l=0;l<2;l++) {
                for(double zrot=curz-range;zrot<=curz+range;zrot+=step) {
                    RxLogWriter.LOG.debug(".");
				    for(double yrot=cury-range;yrot<=cury+range;yrot+=step) {
				        for(double xrot=curx-range;xrot<=curx+range;xrot+=step) {
				            Vector3d direction=new Vector3d(ave);
				            x=direction.x;
				            y=direction.y;
				            z=direction.z;
				            // Rotations are applied about z, then y, then x. They do not commute,
				            // so reordering them changes the result.
				            direction.x=x*Math.cos(zrot)-y*Math.sin(zrot);
				            direction.y=x*Math.sin(zrot)+y*Math.cos(zrot);
				            x=direction.x;
				            y=direction.y;

				            direction.x=x*Math.cos(yrot)+z*Math.sin(yrot);
				            direction.z=-x*Math.sin(yrot)+z*Math.cos(yrot);
				            z=direction.z;

				            direction.y=y*Math.cos(xrot)-z*Math.sin(xrot);
				            direction.z=y*Math.sin(xrot)+z*Math.cos(xrot);

				            direction.normalize();
				            Vector3d directionScan=new Vector3d(direction);
				            xform.transform(directionScan);
				            // The reversed direction is scored, so the search favours normals that
				            // face against the insertion direction.
				            directionScan.x=-directionScan.x;
				            directionScan.y=-directionScan.y;
				            directionScan.z=-directionScan.z;

				            dirsum=0.;
				            if(m_SelectedTriangles!=null) {
				                // Every second vertex is sampled, with three normal floats per
				                // vertex. Bit 0 of the selection byte marks a vertex as included.
				                for(i=0;i<vc;i+=2) {
				                    if((m_SelectedTriangles[i]&1)!=0)
				                        dirsum+=normals[i*3+0]*directionScan.x
                                                +normals[i*3+1]*directionScan.y
                                                +normals[i*3+2]*directionScan.z;
                                }
                            } else {
                                for(i=0;i<vc;i+=2)
                                    dirsum+=normals[i*3+0]*directionScan.x
                                            +normals[i*3+1]*directionScan.y
                                            +normals[i*3+2]*directionScan.z;
                            }
				            // The best score starts at 0, so a non-positive sum never replaces the
				            // starting direction.
				            if(dirsum>maxxrots){
					            maxxrots=dirsum;
					            maxxrota=xrot;
					            maxyrota=yrot;
					            maxzrota=zrot;
					            			            
					            mvecx=direction.x;
					            mvecy=direction.y;
					            mvecz=direction.z;
				            }
				        }
				    }
				}			
				RxLogWriter.LOG.debug("!");
				RxLogWriter.LOG.debug("max xrot:"+((float)maxxrota));
				RxLogWriter.LOG.debug("max yrot:"+((float)maxyrota));
				RxLogWriter.LOG.debug("max zrot:"+((float)maxzrota));
				if(l==0) {
				    curz=maxzrota;
				    cury=maxyrota;
				    curx=maxxrota;
				    range=0.1;
				    step=0.02;
                }
			}
			ave.x=mvecx;
			ave.y=mvecy;
			ave.z=mvecz;
			ave.normalize();
		} else {	
			RxLogWriter.LOG.debug("no normals from model");
		}
		return ave;
	}


	/**
	 * Two passes over all visible implants stamp the collars into voxelb. Pass 0 only adds
	 * material with value, and pass 1 only removes. So the openings, cuts and bore of each implant
	 * also cut through material added by a neighbouring collar. Coordinates are voxel indices of
	 * the sub-volume whose origin lies at (min - off) on each axis. When no implant is visible,
	 * voxelb is left untouched.
	 */
	private void drawImplantCollars(final double minx, final double miny, final double minz, final double off, final short[][] voxelb, final short value,
		final GuideParams params)
	{

		final HashMap<Integer, ImplantModel> implants = getVisibleImplants(true);

		if ((implants == null) || implants.isEmpty())
		{
			return;
		}
		final float[] collar_offsets_to_use = new float[collar_offset.length];
		// pass 0 adds the collar material, pass 1 removes openings and cuts from it
		for (int drawloop = 0; drawloop < 2; drawloop++)
		{
			final Vector3d rand = new Vector3d(0.0, 0.0, 1.0);
			int imp = 0;
			for (final int key : implants.keySet())
			{
				final ImplantModel overlay = implants.get(key);
				// Generic crowns are skipped before imp is incremented, so the per-implant arrays
				// are indexed by position among the other implants.
				if (overlay.isGenericCrown())
				{
					continue;
				}
				if (drawloop == 0)
				{
					// Logged only in pass 0 so each implant appears once.
					RxLogWriter.LOG.debug("Implant key:" + key + ":" + imp + ":" + overlay.getImplant().getImplant().getManufacturer() + ":"
						+ overlay.getImplant().getImplant().getModel() + ":" + overlay.getImplant().getImplant().getName());
				}
				CSleeve sleevi = null;
				// Without a sleeve, the collar height serves for both sleeve heights.
				double o_sleeve_height = collar_height[imp];
				double o_sleeve_total_height = collar_height[imp];
				collar_offsets_to_use[imp] = collar_offset[imp];
				if (sleeveExistsForImplantModel(overlay))
				{
					sleevi = overlay.getSleeveModel().getSleeve();
					if (sleevi != null)
					{
						o_sleeve_total_height = sleevi.getTotalHeight();
						o_sleeve_height = sleevi.getSleeveHeight();
						double intra_ld = 0;
						// The length difference is taken only when an intra-osseous length is set;
						// otherwise it stays 0.
						if (overlay.getImplant().getIntraOsseousLength() > 0)
						{
							intra_ld = overlay.getImplant().getCatalogLength() - overlay.getImplant().getIntraOsseousLength();
						}
						collar_offset_extra[imp] = (float) intra_ld;
						RxLogWriter.LOG
							.debug("GuideCreation:drawImplantCollars:intra osseus length difference from catalog length:" + intra_ld);
					}
				}
				final double total_height = o_sleeve_total_height;
				double flange_height = 0.0;
				double flange_width = 0.0;
				double flange2_height = 0.0;
				double flange2_width = 0.0;
				double collar_width = 0.0;
				double funnel_width = 0.0;
				double funnel_height = 0.0;
				double opening_angle = 0.0;
				double opening_height = 0.0;
				double opening_diam = 0.0;
				double bump_angle = 0.0;
				double bump_offset = 0.0;
				double bump_height = 0.0;
				double cut1_angle = 0.0;
				double cut2_angle = 0.0;
				double cut3_angle = 0.0;
				double bump2_angle_in_radians = 0.0;
				double bump2_offset = 0.0;
				double bump2_length = 0.0;
				double bump2_width = 0.0;

				int max_cut_pos = 100;
				double[] cut_widths = new double[max_cut_pos];
				double[] cut_heights = new double[max_cut_pos];
				double[] cut_offsets = new double[max_cut_pos];
				int[] cut_types = new int[max_cut_pos];
				double[] opening_angles = new double[max_cut_pos];
				double[] opening_heights = new double[max_cut_pos];
				double[] opening_offsets = new double[max_cut_pos];
				int[] opening_orders = new int[max_cut_pos];
				// -1 marks an unused opening slot. Unused cut slots are marked by kind 0 instead.
				Arrays.fill(opening_orders, -1);

				if (sleevi != null)
				{
					final LinkedList<SleeveAttr> ats = sleevi.getAttributes();
					int attrsc = 0;
					if (ats != null)
					{
						attrsc = ats.size();
						for (final SleeveAttr at : ats)
						{
							RxLogWriter.LOG.debug("GuideCreation:got sleeve attrs:" + CSleeveLib.getAttrNameFromTypeInt(at.getAttribType()) + ":"
								+ at.getAttribType() + ":" + at.getIntValue() + ":" + at.getDoubleValue());
							// cut widths
							if ((at.getAttribType() == 101) || (at.getAttribType() == 31)
								|| (at.getAttribType() == 105) || (at.getAttribType() == 41)
								|| (at.getAttribType() == 51) || (at.getAttribType() == 61))
							{
								final int order = at.getIntValue();
								if ((order >= 0) && (order < max_cut_pos))
								{
									switch (at.getAttribType())
									{
									case 31:
										cut_types[order] = 2;
										break;
									case 41:
										cut_types[order] = 4;
										break;
									case 51:
										cut_types[order] = 6;
										break;
									case 61:
										cut_types[order] = 8;
										break;
									case 101:
										cut_types[order] = 1;
										break;
									case 105:
										cut_types[order] = 3;
										break;
									}
									if ((at.getAttribType() == 101) || (at.getAttribType() == 105))
									{
										// Values of kinds 1 and 3 are doubled here and halved
										// again when turned into a radius, so the value becomes
										// the radius directly. For the other kinds the radius is
										// half the value.
										cut_widths[order] = at.getDoubleValue() * 2;
									}
									else
									{
										cut_widths[order] = at.getDoubleValue();
									}
								}
							}
							// cut heights
							if ((at.getAttribType() == 102) || (at.getAttribType() == 32)
								|| (at.getAttribType() == 106) || (at.getAttribType() == 42)
								|| (at.getAttribType() == 52) || (at.getAttribType() == 62))
							{
								final int order = at.getIntValue();
								if ((order >= 0) && (order < max_cut_pos))
								{
									switch (at.getAttribType())
									{
									case 32:
										cut_types[order] = 2;
										break;
									case 42:
										cut_types[order] = 4;
										break;
									case 52:
										cut_types[order] = 6;
										break;
									case 62:
										cut_types[order] = 8;
										break;
									case 102:
										cut_types[order] = 1;
										break;
									case 106:
										cut_types[order] = 3;
										break;
									}
									cut_heights[order] = at.getDoubleValue();
								}
							}
							// cut offsets
							if ((at.getAttribType() == 103) || (at.getAttribType() == 33)
								|| (at.getAttribType() == 107) || (at.getAttribType() == 43)
								|| (at.getAttribType() == 53) || (at.getAttribType() == 63))
							{
								final int order = at.getIntValue();
								if ((order >= 0) && (order < max_cut_pos))
								{
									switch (at.getAttribType())
									{
									case 33:
										cut_types[order] = 2;
										break;
									case 43:
										cut_types[order] = 4;
										break;
									case 53:
										cut_types[order] = 6;
										break;
									case 63:
										cut_types[order] = 8;
										break;
									case 103:
										cut_types[order] = 1;
										break;
									case 107:
										cut_types[order] = 3;
										break;
									}
									cut_offsets[order] = at.getDoubleValue();
								}
							}
							if (at.getAttribType() == 104)
							{
								cut1_angle = at.getDoubleValue();
							}
							if (at.getAttribType() == 111)
							{
								cut2_angle = at.getDoubleValue();
							}
							if (at.getAttribType() == 112)
							{
								cut3_angle = at.getDoubleValue();
							}
							if (at.getAttribType() == 12)
							{
								// The first non-zero flange value fills the first flange and any
								// later one the second. A third value overwrites the second.
								if (flange_height == 0)
								{
									flange_height = at.getDoubleValue();
								}
								else
								{
									flange2_height = at.getDoubleValue();
								}
							}
							if (at.getAttribType() == 11)
							{
								if (flange_width == 0)
								{
									flange_width = at.getDoubleValue();
								}
								else
								{
									flange2_width = at.getDoubleValue();
								}
							}
							if (at.getAttribType() == 21)
							{
								funnel_width = at.getDoubleValue();
							}
							if (at.getAttribType() == 22)
							{
								funnel_height = at.getDoubleValue();
							}
							if (at.getAttribType() == 71)
							{
								final int order = at.getIntValue();
								if ((order >= 0) && (order < max_cut_pos))
								{
									opening_orders[order] = order;
									opening_angles[order] = at.getDoubleValue();
								}
								// This single value keeps the last opening seen, separately from
								// the per-slot arrays.
								opening_angle = at.getDoubleValue();
							}
							if (at.getAttribType() == 73)
							{
								final int order = at.getIntValue();
								if ((order >= 0) && (order < max_cut_pos))
								{
									opening_orders[order] = order;
									opening_offsets[order] = at.getDoubleValue();
								}
							}
							if (at.getAttribType() == 72)
							{
								final int order = at.getIntValue();
								if ((order >= 0) && (order < max_cut_pos))
								{
									opening_orders[order] = order;
									opening_heights[order] = at.getDoubleValue();
								}
								opening_height = at.getDoubleValue();
							}
							if (at.getAttribType() == 82)
							{
								bump_angle = at.getDoubleValue();
							}
							if (at.getAttribType() == 81)
							{
								bump_height = at.getDoubleValue();
							}
							if (at.getAttribType() == 83)
							{
								bump_offset = at.getDoubleValue();
							}
							if (at.getAttribType() == 109)
							{
								// This angle is converted to radians here, while the other angles
								// stay in degrees until after parsing.
								bump2_angle_in_radians = at.getDoubleValue() / 180.0 * Math.PI;
							}
							if (at.getAttribType() == 116)
							{
								bump2_length = at.getDoubleValue();
							}
							if (at.getAttribType() == 110)
							{
								bump2_offset = at.getDoubleValue();
							}
							if (at.getAttribType() == 108)
							{
								bump2_width = at.getDoubleValue();
							}
						}
					}
				}
				// 999999 means none left. The loop below ends once the next lowest offset is not
				// under 99999, so real offsets must stay below that.
				double lowest_cut_pos = 999999;
				int cut_posses = 0;
				for (int i = 0; i < max_cut_pos; i++)
				{
					if (cut_types[i] != 0)
					{
						if (cut_offsets[i] < lowest_cut_pos)
						{
							lowest_cut_pos = cut_offsets[i];
						}
						cut_posses++;
					}
				}
				final double[] fcut_widths_in_voxels = new double[cut_posses];
				final double[] fcut_heights_in_voxels = new double[cut_posses];
				final double[] fcut_offsets_in_voxels = new double[cut_posses];
				final int[] fcut_types = new int[cut_posses];
				// Converts the gap to voxels. With gen_scale 1 and pixelsize 0.25, 0.07 becomes
				// 0.28 voxels. It is added to every radius below.
				final double sleeve_gap = guide_sleeve_gap * gen_scale / pixelsize;
				int fill_index = 0;
				// collect the cuts ordered by ascending offset
				do
				{
					for (int i = 0; i < max_cut_pos; i++)
					{
						if ((cut_types[i] != 0) && (cut_offsets[i] == lowest_cut_pos))
						{
							fcut_widths_in_voxels[fill_index] = cut_widths[i] * gen_scale / pixelsize / 2 + sleeve_gap;
							fcut_heights_in_voxels[fill_index] = cut_heights[i] * gen_scale / pixelsize;
							fcut_offsets_in_voxels[fill_index] = cut_offsets[i] * gen_scale / pixelsize;
							fcut_types[fill_index] = cut_types[i];
							RxLogWriter.LOG.debug(fill_index + ":CUT" + cut_types[i] + ":" + cut_widths[i] + ":" + cut_heights[i] + ":" + cut_offsets[i]);
							fill_index++;
							break;
						}
					}
					final double tlowest = lowest_cut_pos;
					lowest_cut_pos = 999999;
					for (int j = 0; j < max_cut_pos; j++)
					{
						if ((cut_types[j] != 0) && (cut_offsets[j] > tlowest))
						{
							if (cut_offsets[j] < lowest_cut_pos)
							{
								lowest_cut_pos = cut_offsets[j];
							}
						}
					}
				}
				while (lowest_cut_pos < 99999.0);

				double lowest_opening_pos = 999999;
				int opening_posses = 0;
				for (int i = 0; i < max_cut_pos; i++)
				{
					if (opening_orders[i] >= 0)
					{
						if (opening_offsets[i] < lowest_opening_pos)
						{
							lowest_opening_pos = opening_offsets[i];
						}
						opening_posses++;
					}
				}
				final double[] fopening_angles = new double[opening_posses];
				final double[] fopening_heights_in_voxels = new double[opening_posses];
				final double[] fopening_offsets_in_voxels = new double[opening_posses];
				fill_index = 0;
				// collect the openings ordered by ascending offset
				do
				{
					for (int i = 0; i < max_cut_pos; i++)
					{
						if ((opening_orders[i] >= 0) && (opening_offsets[i] == lowest_opening_pos))
						{
							fopening_heights_in_voxels[fill_index] = opening_heights[i] * gen_scale / pixelsize;
							fopening_offsets_in_voxels[fill_index] = opening_offsets[i] * gen_scale / pixelsize;
							// Stored as half the angle in radians so the test can be symmetric:
							// 90° becomes π/4, and samples within ±45° are opened.
							fopening_angles[fill_index] = Math.toRadians(opening_angles[i]) / 2.0;
							RxLogWriter.LOG.debug(fill_index + ":OPENING" + opening_orders[i] + ":" + opening_angles[i] + ":" + opening_heights[i] + ":"
								+ opening_offsets[i]);
							fill_index++;
							break;
						}
					}
					final double tlowest = lowest_opening_pos;
					lowest_opening_pos = 999999;
					for (int j = 0; j < max_cut_pos; j++)
					{
						if ((opening_orders[j] >= 0) && (opening_offsets[j] > tlowest))
						{
							if (opening_offsets[j] < lowest_opening_pos)
							{
								lowest_opening_pos = opening_offsets[j];
							}
						}
					}
				}
				while (lowest_opening_pos < 99999.0);

				final double fopening_angle = Math.toRadians(opening_angle) / 2.0;
				final double fcut1_angle = Math.toRadians(cut1_angle);
				final double fcut2_angle = Math.toRadians(cut2_angle);
				final double fcut3_angle = Math.toRadians(cut3_angle);
				final double fbump_angle = Math.toRadians(bump_angle);
				// Start of the bump, placed so that its centre lies bump_offset below the sleeve
				// height. With sleeve height 5, bump_offset 1 and bump_height 2, the start is 3
				// and the centre 4.
				final double fbump_offset = o_sleeve_height - bump_offset - bump_height * 0.5;
				final double fbump_height = bump_height;
				final double supersleeve_angle = bump2_angle_in_radians;
				final double supersleeve_offset = bump2_offset;
				final double supersleeve_length = bump2_length;
				final double supersleeve_width = bump2_width;

				// Half-voxel adjustment in z after rescaling. Equal pixel sizes give +0.5, and a
				// pixelsize half the original gives +1.5.
				final float fExtra = (m_origPixelsize / pixelsize - 0.5f);

				final Point3d lower = new Point3d();
				// Implant endpoints are brought from the original pixel grid to the current one by
				// gen_scale and the pixel size ratio.
				lower.x = overlay.getImplant().getImplant().getApicalX() * gen_scale * (m_origPixelsize / pixelsize);
				lower.y = overlay.getImplant().getImplant().getApicalY() * gen_scale * (m_origPixelsize / pixelsize);
				lower.z = overlay.getImplant().getImplant().getApicalZ() * gen_scale * (m_origPixelsize / pixelsize) + guideParams.zShift + fExtra;

				final Point3d higher = new Point3d();
				higher.x = overlay.getImplant().getImplant().getOcclusalX() * gen_scale * (m_origPixelsize / pixelsize);
				higher.y = overlay.getImplant().getImplant().getOcclusalY() * gen_scale * (m_origPixelsize / pixelsize);
				higher.z = overlay.getImplant().getImplant().getOcclusalZ() * gen_scale * (m_origPixelsize / pixelsize) + guideParams.zShift + fExtra;

				lower.x -= (minx - off);
				lower.y -= (miny - off);
				lower.z -= (minz - off);
				higher.x -= (minx - off);
				higher.y -= (miny - off);
				higher.z -= (minz - off);

				// Only the occlusal point has to lie inside the volume; the apical point may be
				// outside.
				if ((higher.x > 0.0) && (higher.x < xsize) && (higher.y > 0.0) && (higher.y < ysize) && (higher.z > 0.0) && (higher.z < zsize))
				{
					final Vector3d implant = new Vector3d(higher);
					if (drawloop == 0)
					{
						RxLogWriter.LOG.debug("Lower:" + lower);
					}
					implant.sub(lower);
					implant.normalize();
					final RxBranchGroup rbg = m_RendererPanel.getCubeRenderer().getImplantBranches().get(overlay.getId());
					final ControlledOverlay3D ci3 = rbg.getControlledImplant3D();
					final OverlayShape3D storedImplant = ci3.getImplantShape();

					final Transform3D tfx = storedImplant.getImplantTfx();
					
					// The two points lie one unit either side of the implant's local origin in x,
					// so their difference cancels the translation. It leaves the implant's local x
					// axis in voxel space, which orients the collar cross-section.
					Point3d test_p = new Point3d(1.0, 1.0, 0.0);
					tfx.transform(test_p); 
					test_p.x /= pixelsize;
					test_p.y /= pixelsize;
					test_p.z /= pixelsize;
					
					// z is mirrored with params.zs - 1 - z so the transformed point uses the same
					// z direction as the voxel volume.
					test_p.z = params.zs - 1 - test_p.z;

					Point3d test_p2 = new Point3d(-1.0, 1.0, 0.0);
					tfx.transform(test_p2);
					test_p2.x /= pixelsize;
					test_p2.y /= pixelsize;
					test_p2.z /= pixelsize;
					test_p2.z = params.zs - 1 - test_p2.z;

					test_p.x -= (minx - off);
					test_p.y -= (miny - off);
					test_p.z -= (minz - off);

					test_p2.x -= (minx - off);
					test_p2.y -= (miny - off);
					test_p2.z -= (minz - off);
					final Vector3d trav = new Vector3d(test_p.x - test_p2.x, test_p.y - test_p2.y, test_p.z - test_p2.z);
					trav.normalize();

					final Vector3d cross1 = new Vector3d();

					cross1.cross(rand, implant);

					if (cross1.length() < 0.0000001)
					{
						cross1.x = -1.0;
					}
					cross1.normalize();
					cross1.x = trav.x;
					cross1.y = trav.y;
					cross1.z = trav.z;
					final Vector3d cross2 = new Vector3d();
					// cross2 is perpendicular to cross1 and to the axis; together they span the
					// sample grid.
					cross2.cross(cross1, implant);
					cross2.normalize();
					final double offset_in_voxels = collar_offsets_to_use[imp] * gen_scale / pixelsize;
					if (drawloop == 0)
					{
						RxLogWriter.LOG.debug("Sleeve GAP:" + sleeve_gap);
					}
					// Radii include the sleeve gap. An outer diameter of 5 with gen_scale 1 and
					// pixelsize 0.25 gives radius 10.28 and grid width 20.56.
					final double collar_rad_outer_in_voxels = (collar_diam_outer[imp] * gen_scale / pixelsize / 2.0 + sleeve_gap);
					final double collar_rad_inner_in_voxels = collar_diam_inner[imp] * gen_scale / pixelsize / 2.0 + sleeve_gap;
					final double collar_diam_in_voxels = collar_diam_outer[imp] * gen_scale / pixelsize + sleeve_gap * 2;
					final double height_in_voxels = collar_height[imp] * gen_scale / pixelsize;
					double tflange_in_voxels = 0.0;
					double tflange2_in_voxels = 0.0;
					double tflange_rad_inner_in_voxels = 0.0;
					double tflange2_rad_inner_in_voxels = 0.0;
					if (flange_width > 0.0)
					{
						tflange_rad_inner_in_voxels = (flange_width * gen_scale / pixelsize / 2.0 + sleeve_gap);
					}
					if (flange2_width > 0.0)
					{
						tflange2_rad_inner_in_voxels = (flange2_width * gen_scale / pixelsize / 2.0 + sleeve_gap);
					}
					if (flange_height > 0.0)
					{
						tflange_in_voxels = flange_height * gen_scale / pixelsize;
					}
					if (flange2_height > 0.0)
					{
						tflange2_in_voxels = flange2_height * gen_scale / pixelsize;
					}
					final double flange_height_in_voxels = tflange_in_voxels;
					final double flange_rad_inner_in_voxels = tflange_rad_inner_in_voxels;
					final double flange2_height_in_voxels = tflange2_in_voxels;
					final double flange2_rad_inner_in_voxels = tflange2_rad_inner_in_voxels;
					final double funnel_rad_inner_in_voxels = funnel_width * gen_scale / pixelsize / 2.0 + sleeve_gap;
					final double funnel_height_in_voxels = funnel_height * gen_scale / pixelsize;
					final double opening_height_in_voxels = opening_height * gen_scale / pixelsize;
					final double bump_rad_in_voxels = fbump_height * gen_scale / pixelsize / 2.0;
					final double bump_offset_in_voxels = (fbump_offset) * gen_scale / pixelsize;
					final double bump_offset_top_in_voxels = (bump_offset_in_voxels + bump_rad_in_voxels + bump_rad_in_voxels);
					final double bump_offset_center_in_voxels = (bump_offset_in_voxels + bump_rad_in_voxels);
					final double supersleeve_offset_in_voxels = supersleeve_offset * gen_scale / pixelsize;
					final double supersleeve_length_in_voxels = supersleeve_length * gen_scale / pixelsize;
					double halfAng = 0.0;
					// Half the angle that a chord of length supersleeve_length spans on the inner
					// radius. A length of 4 voxels on radius 4 gives asin(0.5) = 30°. The guard
					// keeps halfAng at 0 when either value is zero. A chord longer than the
					// diameter yields NaN, and then no sample passes the angle test.
					if (collar_rad_inner_in_voxels > 0.0000001 && supersleeve_length_in_voxels > 0.0000001)
					{
						halfAng = Math.asin((0.5 * supersleeve_length_in_voxels) / collar_rad_inner_in_voxels);
					}
					final double supersleeve_length_halfangle = halfAng;
					final double supersleeve_width_in_voxels = supersleeve_width * gen_scale / pixelsize;
					// collar_ang lies in [0, π], and every cut, opening and bump angle below is
					// taken relative to it.
					final double collar_ang = trav.angle(implant);
					if (drawloop == 0)
					{
						RxLogWriter.LOG.debug("TFX1:");
						RxLogWriter.LOG.debug(tfx);
						RxLogWriter.LOG.debug(test_p);
						RxLogWriter.LOG.debug(test_p2);
						RxLogWriter.LOG.debug("Angle1:" + (float) (Math.toDegrees(collar_ang)));
						RxLogWriter.LOG.debug("Angle2:" + (float) (Math.toDegrees(collar_angle[imp])));
					}
					final double collar_ang_cos = Math.cos(collar_ang);
					final double collar_ang_sin = Math.sin(collar_ang);
					final Vector2d v_n = new Vector2d(collar_ang_cos, collar_ang_sin);
					final Vector2d v_n2 = new Vector2d(collar_ang_sin, -collar_ang_cos);
					final Point2d p_a = new Point2d(collar_rad_outer_in_voxels, collar_rad_outer_in_voxels);

					final double cut1_collar_ang_cos = Math.cos(collar_ang - fcut1_angle);
					final double cut1_collar_ang_sin = Math.sin(collar_ang - fcut1_angle);
					final Vector2d cut1_v_n = new Vector2d(cut1_collar_ang_cos, cut1_collar_ang_sin);
					final Point2d cut1_p_a = new Point2d(collar_rad_outer_in_voxels, collar_rad_outer_in_voxels);

					final double cut2_collar_ang_cos = Math.cos(collar_ang - fcut2_angle);
					final double cut2_collar_ang_sin = Math.sin(collar_ang - fcut2_angle);
					final Vector2d cut2_v_n = new Vector2d(cut2_collar_ang_cos, cut2_collar_ang_sin);

					final double cut3_collar_ang_cos = Math.cos(collar_ang - fcut3_angle);
					final double cut3_collar_ang_sin = Math.sin(collar_ang - fcut3_angle);
					// The three cut-kind-3 normals lie at 0°, 120° and 240° from the cut angle.
					final double cut3_collar_ang_cos2 = Math.cos(collar_ang - (fcut3_angle + Math.toRadians(120.0)));
					final double cut3_collar_ang_sin2 = Math.sin(collar_ang - (fcut3_angle + Math.toRadians(120.0)));
					final double cut3_collar_ang_cos3 = Math.cos(collar_ang - (fcut3_angle + Math.toRadians(240.0)));
					final double cut3_collar_ang_sin3 = Math.sin(collar_ang - (fcut3_angle + Math.toRadians(240.0)));

					final Vector2d cut3_v_n = new Vector2d(cut3_collar_ang_cos, cut3_collar_ang_sin);
					final Vector2d cut3_v_n2 = new Vector2d(cut3_collar_ang_cos2, cut3_collar_ang_sin2);
					final Vector2d cut3_v_n3 = new Vector2d(cut3_collar_ang_cos3, cut3_collar_ang_sin3);

					if (drawloop == 0)
					{
						RxLogWriter.LOG.debug("Collar offset:" + collar_offsets_to_use[imp] + ":" + (float) offset_in_voxels);
						RxLogWriter.LOG.debug("Collar height:" + collar_height[imp] + ":" + (float) height_in_voxels);
						RxLogWriter.LOG.debug("Collar diam:" + collar_diam_outer[imp] + ":" + (float) collar_diam_in_voxels);
						RxLogWriter.LOG.debug("Collar rad outer:" + (float) (collar_diam_outer[imp] / 2.0) + ":" + (float) collar_rad_outer_in_voxels);
						RxLogWriter.LOG.debug("Collar rad inner:" + (float) (collar_diam_inner[imp] / 2.0) + ":" + (float) collar_rad_inner_in_voxels);
						RxLogWriter.LOG.debug("Flange rad inner:" + (float) (flange_diam[imp] / 2.0) + ":" + (float) flange_rad_inner_in_voxels);
						RxLogWriter.LOG.debug("Flange height:" + flange_height + ":" + (float) flange_height_in_voxels);
						RxLogWriter.LOG.debug("Flange2 height:" + flange_height + ":" + (float) flange2_height_in_voxels);
						RxLogWriter.LOG.debug("Funnel height:" + funnel_height + ":" + (float) funnel_height_in_voxels);
						RxLogWriter.LOG.debug("Opening height:" + opening_height + ":" + (float) opening_height_in_voxels);
						RxLogWriter.LOG.debug("Opening angle:" + opening_angle + ":" + (float) fopening_angle);
						RxLogWriter.LOG.debug("Bump angle:" + bump_angle + ":" + (float) fbump_angle);
						RxLogWriter.LOG.debug("Bump rad:" + fbump_height + ":" + (float) bump_rad_in_voxels);
					}
					// Start corner of the cross-section grid. From the occlusal point it moves
					// offset_in_voxels plus one voxel along the axis, then back by the outer
					// radius along cross1 and cross2. This centres the (xd, yd) grid, which runs
					// from 0 to the diameter, on the axis.
					double startx = offset_in_voxels * implant.x
						+ higher.x
						- (cross1.x * collar_rad_outer_in_voxels + cross2.x * collar_rad_outer_in_voxels) + implant.x;
					double starty = offset_in_voxels * implant.y
						+ higher.y
						- (cross1.y * collar_rad_outer_in_voxels + cross2.y * collar_rad_outer_in_voxels) + implant.y;
					double startz = offset_in_voxels * implant.z
						+ higher.z
						- (cross1.z * collar_rad_outer_in_voxels + cross2.z * collar_rad_outer_in_voxels) + implant.z;

					// Along the axis, p runs from -lower.z/|z| up to zsize/|z|, enough to cross
					// the whole z extent. With implant.z = 0.5, zsize = 100 and lower.z = 20,
					// stepz2 is 40, stepz is 240 and p runs from -40 to 200.
					final double stepz1 = (zsize / Math.abs(implant.z));
					final double stepz2 = (lower.z / Math.abs(implant.z));
					final double stepz = stepz1 + stepz2;

					// the range along the implant axis is split evenly between the worker threads
					final int cpus = Runtime.getRuntime().availableProcessors();
					// The pool is created on the first call, sized to the processor count at that
					// time, and reused afterwards.
					if (m_ThreadPool == null)
					{
						m_ThreadPool = Executors.newFixedThreadPool(cpus);
					}
					final Future[] myFutures = new Future[cpus];
					final double step = stepz / cpus;
					for (int t = 0; t < cpus; t++)
					{
						final double starth = t * step;
						// Slices have equal length, but the last one ends exactly at stepz so
						// rounding in step never drops the tail.
						final double stoph = (t == (cpus - 1) ? stepz : ((t + 1) * step));
						// Copied into a final local so the worker can read it.
						final int fdrawloop = drawloop;
						final Runnable exec = new Runnable()
						{
							@Override
							public void run()
							{
								final double startp = starth - stepz2;
								final double stopp = stoph - stepz2;
								// Sampling at quarter-voxel steps along the axis and across the
								// section hits each voxel several times, so rounding leaves no
								// holes.
								for (double p = startp; p < stopp; p += 0.25)
								{
									boolean clear_top_area = false;
									boolean clear_inner_area = false;

									double inner_rad = collar_rad_inner_in_voxels;
									double round_edges = 0;

									// he is the full stacked height of collar, funnel, first
									// flange and second flange. Cut and opening offsets are
									// measured downwards from it.
									final double he = (height_in_voxels + funnel_height_in_voxels + flange_height_in_voxels + flange2_height_in_voxels);

									// Inner radius along p: the collar bore below
									// height_in_voxels, then a linear funnel from the collar
									// radius to the funnel radius, then the flange radius. Without
									// a funnel the flange radius applies, switching to the second
									// flange radius above the first flange. Halfway up a funnel
									// (ratio 0.5) the radius is the mean of the two.
									if (p >= height_in_voxels)
									{
										if (funnel_height_in_voxels > 0.0)
										{
											if (p >= (height_in_voxels + funnel_height_in_voxels))
											{
												inner_rad = flange_rad_inner_in_voxels;
											}
											else
											{
												final double curp = p - height_in_voxels;
												final double ratio = curp / funnel_height_in_voxels;
												inner_rad = (1.0 - ratio) * collar_rad_inner_in_voxels + ratio * funnel_rad_inner_in_voxels;
											}
										}
										else
										{
											inner_rad = flange_rad_inner_in_voxels;
											if ((flange2_height_in_voxels > 0.0) && (p >= (height_in_voxels + flange_height_in_voxels)))
											{
												inner_rad = flange2_rad_inner_in_voxels;
											}

										}
									}

									// Above he the whole outer disc is cleared, and below p = 1
									// the bore disc is cleared.
									if (p >= he)
									{
										clear_top_area = true;
									}
									if (p < 1.0)
									{
										clear_inner_area = true;
									}

									double cut_width_in_voxels = 0.0;
									int cut_type = 0;
									if (fcut_types.length > 0)
									{
										for (int f = 0; f < fcut_types.length; f++)
										{
											// A cut applies in the band [he - offset - height, he
											// - offset). With the arrays sorted by offset, the
											// lowest offset wins where bands overlap.
											if ((p >= (he - (fcut_offsets_in_voxels[f] + fcut_heights_in_voxels[f])))
												&& (p < (he - fcut_offsets_in_voxels[f])))
											{
												cut_width_in_voxels = fcut_widths_in_voxels[f];
												cut_type = fcut_types[f];
												break;
											}
										}
									}

									boolean opening = false;
									double opening_angle = 0.0;
									if (fopening_angles.length > 0)
									{
										for (int f = 0; f < fopening_angles.length; f++)
										{
											// Opening bands follow the same rule as cut bands,
											// with the lowest offset winning.
											if ((p >= (he - (fopening_offsets_in_voxels[f] + fopening_heights_in_voxels[f])))
												&& (p < (he - fopening_offsets_in_voxels[f])))
											{
												opening_angle = fopening_angles[f];
												opening = true;
												break;
											}
										}
									}

									boolean bump = false;
									double bump_rad_in_voxels_to_use = bump_rad_in_voxels;
									// The bump follows a circular profile: at distance d from its
									// centre its radial depth is r*sqrt(1 - (d/r)^2). With d = r/2
									// the depth is about 0.866 r, and it falls to 0 at both ends.
									if ((bump_offset_in_voxels > 0.0) && (p >= bump_offset_in_voxels) && (p < bump_offset_top_in_voxels))
									{
										bump = true;
										double dist = (bump_offset_center_in_voxels - p);
										if (dist < 0.0)
										{
											dist = -dist;
										}
										double ratio = dist / bump_rad_in_voxels;
										ratio = Math.sqrt(1.0 - (ratio * ratio));
										bump_rad_in_voxels_to_use = ratio * bump_rad_in_voxels;
									}

									boolean supersleeve_groove = false;
									if ((supersleeve_length > 0.0000001) && (p >= (height_in_voxels - supersleeve_offset_in_voxels)))
									{
										supersleeve_groove = true;
									}

									double cornerx = startx + p * implant.x;
									double cornery = starty + p * implant.y;
									double cornerz = startz + p * implant.z;
									double cut3OffsetAngle = 0, cut3_cos1 = 0, cut3_sin1 = 0, cut3_cos2 = 0, cut3_sin2 = 0, cut3_cos3 = 0, cut3_sin3 = 0;
									Vector2d cut3_n1 = null, cut3_n2 = null, cut3_n3 = null;
									if (cut_type == 3)
									{
										cut3OffsetAngle = -Math.toRadians(30.0);
										cut3_cos1 = Math.cos(collar_ang - (fcut3_angle + cut3OffsetAngle));
										cut3_sin1 = Math.sin(collar_ang - (fcut3_angle + cut3OffsetAngle));
										cut3_cos2 = Math.cos(collar_ang - (fcut3_angle + cut3OffsetAngle + Math.toRadians(120.0)));
										cut3_sin2 = Math.sin(collar_ang - (fcut3_angle + cut3OffsetAngle + Math.toRadians(120.0)));
										cut3_cos3 = Math.cos(collar_ang - (fcut3_angle + cut3OffsetAngle + Math.toRadians(240.0)));
										cut3_sin3 = Math.sin(collar_ang - (fcut3_angle + cut3OffsetAngle + Math.toRadians(240.0)));
										cut3_n1 = new Vector2d(cut3_cos1, cut3_sin1);
										cut3_n2 = new Vector2d(cut3_cos2, cut3_sin2);
										cut3_n3 = new Vector2d(cut3_cos3, cut3_sin3);
									}
									for (double yd = 0.0; yd < collar_diam_in_voxels; yd += 0.25)
									{
										for (double xd = 0.0; xd < collar_diam_in_voxels; xd += 0.25)
										{
											final double dist = Math.sqrt((xd - collar_rad_outer_in_voxels) * (xd - collar_rad_outer_in_voxels)
												+ (yd - collar_rad_outer_in_voxels) * (yd - collar_rad_outer_in_voxels));
											final double ddx = cornerx + cross1.x * xd;
											final double ddy = cornery + cross1.y * xd;
											final double ddz = cornerz + cross1.z * xd;
											// Bounds are checked on the rounded voxel, while
											// addPoint and removePoint receive the unrounded
											// position.
											final int ix = (int) (ddx + 0.5);
											final int iy = (int) (ddy + 0.5);
											final int iz = (int) (ddz + 0.5);
											if (((iz >= 0) && (iz < zsize) && (iy >= 0) && (iy < ysize) && (ix >= 0) && (ix < xsize)))
											{
												// In pass 1 the bottom clearing takes precedence
												// over the top clearing, and both take precedence
												// over all shaping below.
												if (clear_inner_area)
												{
													if ((dist <= collar_rad_inner_in_voxels))
													{
														if (fdrawloop == 1)
														{
															GuideCreation.this.removePoint(ddx, ddy, ddz, voxelb, 100.0, 0.032);
														}
													}
												}
												else
												if (clear_top_area)
												{
													if ((dist < collar_rad_outer_in_voxels))
													{
														if (fdrawloop == 1)
														{
															GuideCreation.this.removePoint(ddx, ddy, ddz, voxelb, 100.0, 0.032);
														}
													}
												}
												else
												{
													// In pass 1 an opening removes, across the full
													// wall, samples whose angle from
													// getAngleForCollarPoint lies within ±opening_angle.
													// The bump is cut on one side only: the angle is
													// mirrored by the sign of a_minus_p_dot_n and must
													// lie in [0, fbump_angle).
													if (opening && (fdrawloop == 1) && (dist <= collar_rad_outer_in_voxels))
													{
														final double[] a_minus_p_dot_n = new double[1];
														double angle = getAngleForCollarPoint(xd, yd, p_a, v_n, a_minus_p_dot_n);
														if ((angle < opening_angle) && (angle >= -opening_angle))
														{
															GuideCreation.this.removePoint(ddx, ddy, ddz, voxelb, 100.0, 0.032);
														}
														if (bump)
														{
															if (a_minus_p_dot_n[0] < 0)
															{
																angle = -angle;
															}
															if ((angle < fbump_angle) && (angle >= 0.0)
																&& (dist >= collar_rad_inner_in_voxels)
																&& (dist <= (collar_rad_inner_in_voxels + bump_rad_in_voxels_to_use)))
															{
																GuideCreation.this.removePoint(ddx, ddy, ddz, voxelb, 100.0, 0.032);
															}
														}
													}
													// The wall between inner_rad and the outer radius
													// gets material in pass 0, except inside a
													// supersleeve groove.
													if ((dist < collar_rad_outer_in_voxels) && (dist > inner_rad))
													{
														if (round_edges > 0.0)
														{
															if (dist <= (collar_rad_outer_in_voxels - round_edges))
															{
																if (fdrawloop == 0)
																{
																	GuideCreation.this.addPoint(ddx, ddy, ddz, value, voxelb, 0.016);
																}
															}
														}
														else
														{
															if (fdrawloop == 0)
															{
																if (supersleeve_groove)
																{
																	final double[] a_minus_p_dot_n = new double[1];
																	double angle = getAngleForCollarPoint(xd, yd, p_a, v_n,
																		a_minus_p_dot_n)
																		- supersleeve_angle;
																	// The groove is cut both at supersleeve_angle and at
																	// the opposite side, π away, each within the chord's
																	// half-angle.
																	final boolean withinAngle = (Math.abs(angle) < supersleeve_length_halfangle)
																		|| (Math.abs(angle > 0 ? angle - Math.PI : angle + Math.PI) < supersleeve_length_halfangle)
																		? true
																		: false;
																	if (withinAngle && (dist < supersleeve_width_in_voxels))
																	{
																		GuideCreation.this.removePoint(ddx, ddy, ddz, voxelb, 100.0, 0.032);
																	}
																	else
																	{
																		GuideCreation.this.addPoint(ddx, ddy, ddz, value, voxelb, 0.016);
																	}
																}
																else
																{
																	GuideCreation.this.addPoint(ddx, ddy, ddz, value, voxelb, 0.016);
																}
															}
														}
													}
													else if (dist <= inner_rad)
													{
														if (cut_width_in_voxels > 0.0)
														{
															final Vector2d v_p = new Vector2d(xd, yd);
															final Vector2d a_minus_p = new Vector2d(cut_type == 1 ? cut1_p_a : p_a);
															a_minus_p.sub(v_p);
															double a_minus_p_dot_n = 0.0;
															if (cut_type == 1)
															{
																a_minus_p_dot_n = a_minus_p.dot(cut1_v_n);
															}
															else if (cut_type == 2)
															{
																a_minus_p_dot_n = a_minus_p.dot(cut2_v_n);
															}
															else if (cut_type == 3)
															{
																a_minus_p_dot_n = a_minus_p.dot(cut3_v_n);
															}
															else
															{
																a_minus_p_dot_n = a_minus_p.dot(v_n);
															}
															Vector2d v_t = null;
															if (cut_type == 1)
															{
																v_t = new Vector2d(cut1_v_n);
															}
															else if (cut_type == 2)
															{
																v_t = new Vector2d(cut2_v_n);
															}
															else if (cut_type == 3)
															{
																v_t = new Vector2d(cut3_v_n);
															}
															else
															{
																v_t = new Vector2d(v_n);
															}
															v_t.scale(a_minus_p_dot_n);
															a_minus_p.sub(v_t);
															final double distance_from_line = a_minus_p.length();

															boolean withinCutArea = false;

															if (cut_type == 3)
															{
																final Vector2d a_minus_p2 = new Vector2d(p_a);
																a_minus_p2.sub(v_p);
																final double a_minus_p_dot_n2 = a_minus_p2.dot(cut3_v_n2);
																final Vector2d v_t2 = new Vector2d(cut3_v_n2);
																v_t2.scale(a_minus_p_dot_n2);
																a_minus_p2.sub(v_t2);
																final double distance_from_line2 = a_minus_p2.length();

																final Vector2d a_minus_p3 = new Vector2d(p_a);
																a_minus_p3.sub(v_p);
																final double a_minus_p_dot_n3 = a_minus_p3.dot(cut3_v_n3);
																final Vector2d v_t3 = new Vector2d(cut3_v_n3);
																v_t3.scale(a_minus_p_dot_n3);
																a_minus_p3.sub(v_t3);
																final double distance_from_line3 = a_minus_p3.length();

																// Kind 3 counts as inside only when the sample is
																// within the cut width of all three lines, which lie
																// 120° apart.
																withinCutArea = ((distance_from_line >= cut_width_in_voxels)
																	|| (distance_from_line2 >= cut_width_in_voxels) || (distance_from_line3 >= cut_width_in_voxels))
																	? !true
																	: true;
															}
															else
															{
																withinCutArea = (distance_from_line < cut_width_in_voxels);
															}

															if (withinCutArea)
															{
																// Kinds 4 and 8 also require the sample to lie
																// within the width of the perpendicular line along
																// v_n2, so only the overlap of both strips is
																// removed.
																if ((cut_type == 4) || (cut_type == 8))
																{
																	final Vector2d a_minus_p2 = new Vector2d(p_a);
																	a_minus_p2.sub(v_p);
																	final double a_minus_p_dot_n2 = a_minus_p2.dot(v_n2);
																	final Vector2d v_t2 = new Vector2d(v_n2);
																	v_t2.scale(a_minus_p_dot_n2);
																	a_minus_p2.sub(v_t2);
																	final double distance_from_line2 = a_minus_p2.length();
																	if ((distance_from_line2 < cut_width_in_voxels))
																	{
																		if (fdrawloop == 1)
																		{
																			GuideCreation.this.removePoint(ddx, ddy, ddz, voxelb, 100.0, 0.032);
																		}
																	}
																}
																else if ((cut_type == 2) || (cut_type == 1) || (cut_type == 3))
																{
																	if (fdrawloop == 1)
																	{
																		GuideCreation.this.removePoint(ddx, ddy, ddz, voxelb, 100.0, 0.032);
																	}
																}
															}
															else
															{
																// Outside the strip, pass 0 refills the bore with
																// material. For kind 1, pass 1 then removes the side
																// where the cross product with the line through p_a
																// along v_n is not positive. That removal wins
																// because pass 1 runs last.
																boolean isleft = false;
																if (cut_type == 1)
																{
																	final Point2d line_point_1 = new Point2d(p_a);
																	final Point2d line_point_2 = new Point2d(line_point_1.x + v_n.x, line_point_1.y + v_n.y);
																	final Point2d check_point = new Point2d(xd, yd);
																	isleft = ((line_point_2.x - line_point_1.x) * (check_point.y - line_point_1.y)
																		- (line_point_2.y - line_point_1.y) * (check_point.x - line_point_1.x) > 0) ? true
																		: false;

																	if (!isleft && (fdrawloop == 1))
																	{
																		GuideCreation.this.removePoint(ddx, ddy, ddz, voxelb, 100.0, 0.032);
																	}
																}
																else if (cut_type == 3)
																{
																	if (fdrawloop == 1)
																	{
																		final Vector2d check_vector = new Vector2d(xd - collar_diam_in_voxels / 2,
																			yd - collar_diam_in_voxels / 2);
																		check_vector.normalize();
																		// Kind 3 removes samples whose direction from the
																		// centre lies within about 25.8° (acos 0.9) of the
																		// reverse of one of its three normals. These normals
																		// are turned by -30° from the strip normals.
																		final double relProj = 0.9;
																		final double proj1 = check_vector.dot(cut3_n1);
																		final double proj2 = check_vector.dot(cut3_n2);
																		final double proj3 = check_vector.dot(cut3_n3);
																		if (Math.abs(proj1) > relProj)
																		{
																			if (proj1 < -0.5)
																			{
																				GuideCreation.this.removePoint(ddx, ddy, ddz, voxelb, 100.0, 0.032);
																			}
																		}
																		else if (Math.abs(proj2) > relProj)
																		{
																			if (proj2 < -0.5)
																			{
																				GuideCreation.this.removePoint(ddx, ddy, ddz, voxelb, 100.0, 0.032);
																			}
																		}
																		else if (Math.abs(proj3) > relProj)
																		{
																			if (proj3 < -0.5)
																			{
																				GuideCreation.this.removePoint(ddx, ddy, ddz, voxelb, 100.0, 0.032);
																			}
																		}
																	}
																}
																if (fdrawloop == 0)
																{
																	GuideCreation.this.addPoint(ddx, ddy, ddz, value, voxelb, 0.016);
																}

															}
														}
														else
														{
															// Inside the bore, where no cut band applies, pass 1
															// removes the material.
															if (fdrawloop == 1)
															{
																GuideCreation.this.removePoint(ddx, ddy, ddz, voxelb, 100.0, 0.032);
															}
														}
													}
												}
											}
										}
										// One yd step moves the row a quarter unit along cross2,
										// matching the 0.25 step of yd.
										cornerx += cross2.x / 4.0;
										cornery += cross2.y / 4.0;
										cornerz += cross2.z / 4.0;
									}

								}
							}
						};
						myFutures[t] = m_ThreadPool.submit(exec);
					}
					// Every slice of this implant and pass finishes before the next implant
					// starts, so pass 1 removals never run alongside pass 0 additions.
					for (int t = 0; t < cpus; t++)
					{
						try
						{
							myFutures[t].get();
						}
						catch (final Exception e)
						{
						}
					}

				}

				imp++;
			}
		} // drawloop
	}


    /**
     * a point p is located on different sides of a line
     * depending on the sign of the cross product of the line direction
     * with the vector from a point on the line to the given point <br>
     * the projection of (a - p) onto the line direction vn gives the
     * component along the line, the rest is the distance from the line <br>
     * the angle is computed from both components <br>
     *
     * @param pa_x                  x (horizontal) coord of the point
     * @param pa_y                  y (vertical) coord of the point
     * @param p_a                   point on the line
     * @param v_n                   direction vector of the line
     * @param a_minus_p_dot_n_array receives (a - p) dot vn at index 0
     */
    private double getAngleForCollarPoint(double pa_x, double pa_y,
                                          Point2d p_a, Vector2d v_n, double[] a_minus_p_dot_n_array) {

        //  AP Vector
        Vector2d v_p = new Vector2d(pa_x, pa_y);
        // a - p points from the query point back to the line point. Its sign matters only for the
        // value returned through the array.
        Vector2d a_minus_p = new Vector2d(p_a);
        a_minus_p.sub(v_p);

        // v_n must be unit length. Otherwise v_t is not the projection and the remainder is not
        // perpendicular to the line.
        double a_minus_p_dot_n = a_minus_p.dot(v_n);
        a_minus_p_dot_n_array[0] = a_minus_p_dot_n;

        //  gives the scaled direction along the line
        Vector2d v_t = new Vector2d(v_n);
        // Because only its length is used below, the angle cannot tell which way along the line
        // the point lies. The signed value is kept only in a_minus_p_dot_n_array[0].
        v_t.scale(a_minus_p_dot_n);

        //  distance of the point from the line
        a_minus_p.sub(v_t);
        double distance_from_line = a_minus_p.length();

        // check if the point is on the left side of the line

        Point2d line_point_1 = new Point2d(p_a);
        Point2d line_point_2 = new Point2d(line_point_1.x + v_n.x, line_point_1.y + v_n.y);
        Point2d check_point = new Point2d(pa_x, pa_y);

        // This is the 2D cross product of v_n with (p - a). It is positive when the point is
        // counterclockwise of the line direction, and a point exactly on the line counts as not
        // left.
        boolean isleft = ((line_point_2.x - line_point_1.x) * (check_point.y - line_point_1.y) - (line_point_2.y - line_point_1.y) * (check_point.x - line_point_1.x)) > 0;

        // The result is in [0, pi]. For a = (0,0) and v_n = (1,0): p = (0,-1) gives 0, p = (0,1)
        // gives pi, and both (1,1) and (-1,1) give 3*pi/4.
        return Math.atan2(v_t.length(), isleft ? -distance_from_line : distance_from_line);

    }


    /**
     * special version of removePoint with weight set to 0.25
     *
     * @param px
     * @param py
     * @param pz
     * @param a_data
     */
    private void removePoint(double px, double py, double pz, short[][] a_data) {
        removePoint(px, py, pz, a_data, 0.25);
    }


    /**
     * remove ...
     * clean the volume at this point down to 0
     *
     * @param px
     * @param py
     * @param pz
     * @param a_data
     * @param weight 0..1.0
     */
    private void removePoint(double px, double py, double pz, short[][] a_data, double weight) {
        removePoint(px, py, pz, a_data, 0.0, weight);
    }


    /**
     * remove ...
     * clean the volume at this point, no voxel goes below temove_value
     *
     * @param px
     * @param py
     * @param pz
     * @param a_data
     * @param temove_value lower limit, an interpolated value at or below it is left unchanged
     * @param weight       0..1
     */
    private void removePoint(double px, double py, double pz, short[][] a_data, double temove_value, double weight) {

        int next_z;

        double w1, w2, w3, w4, w5, w6, w7, w8;
        int ix, iy, iz;
        double xd, yd, zd, omxd, omyd, omzd;
        double v1, v2, v3, v4, v5, v6, v7, v8;
        double nv1, nv2, nv3, nv4, nv5, nv6, nv7, nv8;
        double vw1, vw2, vw3, vw4, vw5, vw6, vw7, vw8;
        double diff, curv, diffweighted;
        int offs1, offs2, offs3, offs4;
        int xsm1, ysm1, zsm1;

        xsm1 = xsize - 1;
        ysm1 = ysize - 1;
        zsm1 = zsize - 1;
        // The cast truncates, so px = 2.25 gives ix = 2 and xd = 0.25.
        ix = (int) px;
        iy = (int) py;
        iz = (int) pz;
        // The last index on each axis is accepted here, unlike in addPoint. The clamps below
        // handle the missing neighbour.
        if ((iz < 0) || (iz >= zsize) || (iy < 0) || (iy >= ysize) || (ix < 0) || (ix >= xsize))
            return;
        xd = px - ix;
        yd = py - iy;
        zd = pz - iz;
        offs1 = xsize * iy + ix;
        // On the last column or row the neighbour offset falls back to the voxel itself. Its
        // corner weights then land on the same voxel twice.
        offs4 = ((ix < xsm1) ? offs1 + 1 : offs1);
        offs2 = ((iy < ysm1) ? offs1 + xsize : offs1);
        offs3 = ((iy < ysm1) ? offs4 + xsize : offs4);
        // take care about the black pixel on the other side of the volume

        next_z = ((iz < zsm1) ? iz + 1 : 0);


        omzd = 1.0 - zd;
        omyd = 1.0 - yd;
        omxd = 1.0 - xd;
        // These are trilinear weights and always sum to 1. At a voxel centre w1 is 1 and the rest
        // are 0.
        w1 = omzd * omyd * omxd;
        w2 = zd * omyd * omxd;
        w3 = omzd * yd * omxd;
        w4 = zd * yd * omxd;
        w5 = omzd * omyd * xd;
        w6 = zd * omyd * xd;
        w7 = omzd * yd * xd;
        w8 = zd * yd * xd;

        v1 = a_data[iz][offs1];
        v2 = a_data[next_z][offs1];
        v3 = a_data[iz][offs2];
        v4 = a_data[next_z][offs2];
        v5 = a_data[iz][offs4];
        v6 = a_data[next_z][offs4];
        v7 = a_data[iz][offs3];
        v8 = a_data[next_z][offs3];

        vw1 = w1 * v1;
        vw2 = w2 * v2;
        vw3 = w3 * v3;
        vw4 = w4 * v4;
        vw5 = w5 * v5;
        vw6 = w6 * v6;
        vw7 = w7 * v7;
        vw8 = w8 * v8;

        curv = vw1 + vw2 + vw3 + vw4 + vw5 + vw6 + vw7 + vw8;

        diff = curv - temove_value;
        // When the interpolated value is already at or below the limit, nothing is written.
        if (diff <= 0) return;

        diffweighted = diff * weight;
        // Each corner drops in proportion to its weight, so the interpolated value drops by
        // diffweighted * sum(w_i^2). That is the full diffweighted at a voxel centre and
        // diffweighted / 8 at a cell centre.
        nv1 = v1 - diffweighted * w1;
        nv2 = v2 - diffweighted * w2;
        nv3 = v3 - diffweighted * w3;
        nv4 = v4 - diffweighted * w4;
        nv5 = v5 - diffweighted * w5;
        nv6 = v6 - diffweighted * w6;
        nv7 = v7 - diffweighted * w7;
        nv8 = v8 - diffweighted * w8;


        // A single corner never goes below the limit, even when the interpolated value was above
        // it.
        if (nv1 < temove_value) nv1 = temove_value;
        if (nv2 < temove_value) nv2 = temove_value;
        if (nv3 < temove_value) nv3 = temove_value;
        if (nv4 < temove_value) nv4 = temove_value;
        if (nv5 < temove_value) nv5 = temove_value;
        if (nv6 < temove_value) nv6 = temove_value;
        if (nv7 < temove_value) nv7 = temove_value;
        if (nv8 < temove_value) nv8 = temove_value;

        // The narrowing cast truncates toward zero, so fractional decrements below 1 are lost.
        a_data[iz][offs1] = (short) nv1;
        a_data[next_z][offs1] = (short) nv2;
        a_data[iz][offs2] = (short) nv3;
        a_data[next_z][offs2] = (short) nv4;
        a_data[iz][offs4] = (short) nv5;
        a_data[next_z][offs4] = (short) nv6;
        a_data[iz][offs3] = (short) nv7;
        a_data[next_z][offs3] = (short) nv8;

    }

    double errorc = 0;

    int recurse = 0, norecurse = 0;


    private void addPoint(double px, double py, double pz, int vnew, short[][] a_data, double weight) {

        int next_z;

        double w1, w2, w3, w4, w5, w6, w7, w8;
        int ix, iy, iz;
        double xd, yd, zd, omxd, omyd, omzd;
        double v1, v2, v3, v4, v5, v6, v7, v8;
        double nv1, nv2, nv3, nv4, nv5, nv6, nv7, nv8;
        double vw1, vw2, vw3, vw4, vw5, vw6, vw7, vw8;
        double diffweighted;
        int offs1, offs2, offs3, offs4;
        int xsm1, ysm1, zsm1;

        xsm1 = xsize - 1;
        ysm1 = ysize - 1;
        zsm1 = zsize - 1;
        ix = (int) px;
        iy = (int) py;
        iz = (int) pz;
        // The last index on each axis is rejected, so every neighbour offset below always steps
        // forward. Points in the top slice, row or column are ignored.
        if ((iz < 0) || (iz >= zsm1) || (iy < 0) || (iy >= ysm1) || (ix < 0) || (ix >= xsm1))
            return;
        xd = px - ix;
        yd = py - iy;
        zd = pz - iz;
        offs1 = xsize * iy + ix;
        offs4 = ((ix < xsm1) ? offs1 + 1 : offs1);
        offs2 = ((iy < ysm1) ? offs1 + xsize : offs1);
        offs3 = ((iy < ysm1) ? offs4 + xsize : offs4);
        // the last slice is excluded above, so the next slice always exists

        next_z = ((iz < zsm1) ? iz + 1 : iz);


        omzd = 1.0 - zd;
        omyd = 1.0 - yd;
        omxd = 1.0 - xd;
        w1 = omzd * omyd * omxd;
        w2 = zd * omyd * omxd;
        w3 = omzd * yd * omxd;
        w4 = zd * yd * omxd;
        w5 = omzd * omyd * xd;
        w6 = zd * omyd * xd;
        w7 = omzd * yd * xd;
        w8 = zd * yd * xd;

        v1 = a_data[iz][offs1];
        v2 = a_data[next_z][offs1];
        v3 = a_data[iz][offs2];
        v4 = a_data[next_z][offs2];
        v5 = a_data[iz][offs4];
        v6 = a_data[next_z][offs4];
        v7 = a_data[iz][offs3];
        v8 = a_data[next_z][offs3];

        vw1 = w1 * v1;
        vw2 = w2 * v2;
        vw3 = w3 * v3;
        vw4 = w4 * v4;
        vw5 = w5 * v5;
        vw6 = w6 * v6;
        vw7 = w7 * v7;
        vw8 = w8 * v8;

        double curvv = vw1 + vw2 + vw3 + vw4 + vw5 + vw6 + vw7 + vw8;
        // Values are only ever raised toward vnew, never lowered.
        if (curvv >= vnew) return;

        diffweighted = (vnew - curvv) * weight;

        // There is no upper clamp. As in removePoint, the interpolated value moves by (vnew -
        // curvv) * weight * sum(w_i^2).
        nv1 = v1 + diffweighted * w1;
        nv2 = v2 + diffweighted * w2;
        nv3 = v3 + diffweighted * w3;
        nv4 = v4 + diffweighted * w4;
        nv5 = v5 + diffweighted * w5;
        nv6 = v6 + diffweighted * w6;
        nv7 = v7 + diffweighted * w7;
        nv8 = v8 + diffweighted * w8;

        a_data[iz][offs1] = (short) nv1;
        a_data[next_z][offs1] = (short) nv2;
        a_data[iz][offs2] = (short) nv3;
        a_data[next_z][offs2] = (short) nv4;
        a_data[iz][offs4] = (short) nv5;
        a_data[next_z][offs4] = (short) nv6;
        a_data[iz][offs3] = (short) nv7;
        a_data[next_z][offs3] = (short) nv8;

    }


    private void initLookUp(int rad, int grad, int g_val, int gap_val) {
        int v;
        // The 1D table is indexed by squared distance 0..rad*rad, so no square root is needed.
        int maxd = rad * rad;
        RxLogWriter.LOG.debug("GuideCreation:addBallHere:creating 3d lookup:" + g_val + ":" + rad + ":" + gap_val + ":" + grad);
        int gapd = grad * grad;

        double lscale, scaler = (double) (rad * rad);
        lookup = new int[maxd + 1];
        for (int i = 0; i <= maxd; i++) {
            lscale = 1.0 - (double) i / scaler;
            // The value falls linearly with squared distance. For rad 4 and g_val 200: d^2 = 0
            // gives 200, 8 gives 100, 16 gives 0.
            v = (int) (lscale * g_val + .5);
            // The clamp only matters for a negative g_val.
            if (v < 0) v = 0;
            lookup[i] = v;
        }
        int size = rad + rad + 1;
        lookup3 = new int[size][size][size];
        int cent = rad;
        int zdist, ydist, dist;
        for (int zz = -rad; zz <= rad; zz++) {
            zdist = zz * zz;
            for (int yy = -rad; yy <= rad; yy++) {
                ydist = yy * yy;
                for (int xx = -rad; xx <= rad; xx++) {
                    dist = xx * xx + ydist + zdist;
                    // The gap test runs first, so inside grad it overrides the ball value even
                    // when grad exceeds rad. Cube corners beyond rad keep Java's default 0.
                    if (gapd > 0 && dist < gapd) {
                        lookup3[cent + zz][cent + yy][cent + xx] = gap_val;
                    } else if (dist <= maxd) {
                        v = lookup[dist];
                        lookup3[cent + zz][cent + yy][cent + xx] = v;
                    }
                }
            }
        }

    }


    int[] lookup;

    int[][][] lookup3;


    public void addBallHere(int kiz, int kiy, int kix, int ball_radius, int gap_radius, int[][] voxelba, int[][] voxelcc, int offset) {
        int zz, yy, xx;
        int lookz, looky;
        int[] lookup;
        int startz = kiz - ball_radius, stopz = kiz + ball_radius;
        int starty = kiy - ball_radius, stopy = kiy + ball_radius;
        int startx = kix - ball_radius, stopx = kix + ball_radius;
        for (zz = startz; zz <= stopz; zz++) {
            // Clipped voxels are skipped, but lookz and looky come from start, so the table stays
            // aligned with the ball centre.
            if (zz < 0) continue;
            if (zz >= zsize) continue;
            lookz = zz - startz;
            for (yy = starty; yy <= stopy; yy++) {
                if (yy < 0) continue;
                if (yy >= ysize) continue;
                int yyoff = yy * xsize;
                looky = yy - starty;
                // lookup3 must have been built by initLookUp with rad at least ball_radius, or
                // this index runs past the table.
                lookup = lookup3[lookz][looky];
                for (xx = startx; xx <= stopx; xx++) {
                    if (xx < 0) continue;
                    if (xx >= xsize) continue;
                    // offset shifts the table row. xx - startx + offset must stay below 2 * rad +
                    // 1. voxelcc counts the contributions so a caller can average voxelba.
                    voxelba[zz][yyoff + xx] += lookup[xx - startx + offset];
                    voxelcc[zz][yyoff + xx]++;
                }
            }
        }
    }


    private void initLookUp2(int rad, int grad, int gap_val) {
        int v;
        int rad2 = rad * rad;
        int grad2 = grad * grad;
        int maxd = rad * rad;
        RxLogWriter.LOG.debug("GuideCreation:addBallHere2:creating 3d lookup:" + gap_val + ":" + rad2 + ":" + grad2);
        int gapd = grad * grad;

        double lscale, scaler = (double) (rad * rad);
        lookup2 = new int[maxd + 1];
        for (int i = 0; i <= maxd; i++) {
            lscale = 1.0 - (double) i / scaler;
            // This is the same falloff as initLookUp with the peak fixed at 200.
            v = (int) (lscale * 200 + .5);
            if (v < 0) v = 0;
            lookup2[i] = v;
        }
        int size = rad + rad + 1;
        lookup32 = new int[size][size][size];
        int cent = rad;
        int zdist, ydist, dist;
        for (int zz = -rad; zz <= rad; zz++) {
            zdist = zz * zz;
            for (int yy = -rad; yy <= rad; yy++) {
                ydist = yy * yy;
                for (int xx = -rad; xx <= rad; xx++) {
                    dist = xx * xx + ydist + zdist;
                    if (gapd > 0 && dist < gapd) {
                        lookup32[cent + zz][cent + yy][cent + xx] = gap_val;
                    } else if (dist <= maxd) {
                        v = lookup2[dist];
                        lookup32[cent + zz][cent + yy][cent + xx] = v;
                    }
                }
            }
        }
    }


    int[] lookup2;

    int[] lookup0;

    int[][][] lookup32;

    int[][][] lookup3_100;

    int[][][] lookup3_010;

    int[][][] lookup3_001;

    int[][][] lookup3_110;

    int[][][] lookup3_011;

    int[][][] lookup3_101;

    int[][][] lookup3_111;


    public void addBallHere2(int kiz, int kiy, int kix, int rad, short[][] voxelba) {
        int v, ov;
        int zz, yy, xx;
        int lookz;
        int[] look;
        int startz = kiz - rad, stopz = kiz + rad;
        int starty = kiy - rad, stopy = kiy + rad;
        int startx = kix - rad, stopx = kix + rad;
        for (zz = startz; zz <= stopz; zz++) {
            if (zz < 0) continue;
            if (zz >= zsize) continue;
            lookz = zz - startz;
            for (yy = starty; yy <= stopy; yy++) {
                if (yy < 0) continue;
                if (yy >= ysize) continue;
                int yyoff = yy * xsize;
                // lookup32 comes from initLookUp2, whose rad must be at least this rad.
                look = lookup32[lookz][yy - starty];
                for (xx = startx; xx <= stopx; xx++) {
                    if (xx < 0) continue;
                    if (xx >= xsize) continue;
                    v = look[xx - startx];
                    ov = voxelba[zz][yyoff + xx];
                    // keep the maximum of the existing and the ball value
                    if (ov < v) voxelba[zz][yyoff + xx] = (short) v;
                }
            }
        }
    }


    public void addBallHere3(int kiz, int kiy, int kix, double grad, int[][] voxelba, int[][] voxelcc, int gap_val) {
        int igrad = (int) grad;
        int size = (igrad * 2) + 1;
        double resi = grad - igrad;
        // For grad 3.4 and gap_val 100: igrad = 3, size = 7, resv = 40.
        int resv = (int) (resi * gap_val);
        // The table is cached by size only. A new gap_val, or a new fractional part of grad with
        // the same integer part, reuses the old values.
        if (lookup03 == null || lookup03.length != size) {
            RxLogWriter.LOG.debug("GuideCreation:addBallHere3:creating 3d lookup:" + gap_val + ":" + igrad + ":" + size + ":" + resv);
            lookup03 = new int[size][size][size];
            int zdist, ydist, dist;
            int cent = igrad;
            for (int zz = -igrad; zz <= igrad; zz++) {
                zdist = zz * zz;
                for (int yy = -igrad; yy <= igrad; yy++) {
                    ydist = yy * yy;
                    for (int xx = -igrad; xx <= igrad; xx++) {
                        dist = xx * xx + ydist + zdist;
                        // the surface gets the fractional part of the radius
                        if (dist == (igrad * igrad)) {
                            // Only lattice points at exactly igrad^2, such as (3,0,0) or (2,2,1),
                            // get resv. Points outside stay 0.
                            lookup03[cent + zz][cent + yy][cent + xx] = resv;
                        } else if (dist < (igrad * igrad)) {
                            lookup03[cent + zz][cent + yy][cent + xx] = gap_val;
                        }
                    }
                }
            }
        }
        int zz;
        int lookz;
        int[] look;
        int startz = kiz - igrad, stopz = kiz + igrad;
        int starty = kiy - igrad, stopy = kiy + igrad;
        int startx = kix - igrad, stopx = kix + igrad;
        for (zz = startz; zz <= stopz; zz++) {
            if (zz < 0) continue;
            if (zz >= zsize) continue;
            lookz = zz - startz;
            for (int yy0 = starty; yy0 <= stopy; yy0++) {
                if (yy0 < 0) continue;
                if (yy0 >= ysize) continue;
                int yy0off = yy0 * xsize;
                look = lookup03[lookz][yy0 - starty];
                for (int xx0 = startx; xx0 <= stopx; xx0++) {
                    if (xx0 < 0) continue;
                    if (xx0 >= xsize) continue;
                    // Values accumulate rather than take a maximum, and voxelcc is incremented for
                    // every voxel in the cube, including zero entries.
                    voxelba[zz][yy0off + xx0] += look[xx0 - startx];
                    voxelcc[zz][yy0off + xx0]++;
                }
            }
        }
    }


    private void drawStrut(Point3d start, Point3d end) { }



    /**
     * Marks the vertices under the painted overlay pixels of every visible dental model. A
     * right-button stroke or the remove-area box deselects instead. In strut mode, it draws a
     * strut along the ray instead.
     */
    @Override
    public void drawingDone(ArrayList<Point2D.Double> points, Point3d eyepos,
                            Vector3d ray, boolean right_mouse) {
        if(m_SetStrutMode.isSelected()){
            drawStrut(eyepos, new Point3d(ray));

            m_RendererPanel.update();
            return;
        }
        Vector<ControlledOverlay3D> cs = m_RendererPanel.getCubeRenderer().getControlledShapes();
        m_VoxelBuf = null;
        enableModifyTools(false);
        m_RendererPanel.m_RayTracingPanel.clearGuideTextBuffer();
        m_RendererPanel.m_RayTracingPanel.revertRemoveMode();
        for (ControlledOverlay3D c:cs) {
            if(!(c instanceof ControlledOverlay3D)) continue;
            if(!c.isDentalModel() || !c.isVisible()) continue;
            Shape3D shape = c.getShape();
            Geometry geom = shape.getGeometry();
            if(!(geom instanceof IndexedTriangleArray)){
                continue;
            }
            IndexedTriangleArray ta = (IndexedTriangleArray)geom;
            Transform3D tf = new Transform3D();
            c.getTransform(tf);

            int vc = ta.getVertexCount();
            // The projection below assumes unscaled voxel coordinates, so gen_scale must be 1
            // before the coordinates are computed.
            gen_scale = 1;

            // This has an effect only while transformed_coords is null. Afterwards the cached
            // coordinates are reused as they are.
            calcTransformedCoords(ta, tf, true);

            int projection_plane_w = m_RendererPanel.m_RayTracingPanel.getWidth();
            int projection_plane_h = m_RendererPanel.m_RayTracingPanel.getHeight();
            int hw = (projection_plane_w/2);
            int hh = (projection_plane_h/2);
            Vector3d[] vecs = m_RendererPanel.m_RayTracingPanel.getEyeVector(hw,hh,true);
            Vector3d[] vecs2 = m_RendererPanel.m_RayTracingPanel.getEyeVector(hw+1,hh,true);
            Vector3d[] vecs3 = m_RendererPanel.m_RayTracingPanel.getEyeVector(hw,hh+1,true);
            // One bucket of vertex indices per screen pixel. It is filled lazily, so pixels that
            // no vertex projects onto stay null.
            ArrayList<Integer>indices[][] = new ArrayList[projection_plane_h][projection_plane_w];
            Vector3d normal = vecs[0];
            // The difference between the [1] vectors of horizontally adjacent pixels is the world
            // step of one screen pixel. Its length becomes zoom_scale, and once normalized it is
            // the screen x axis. plane_y is built the same way from the vertically adjacent pixel.
            Vector3d plane_x = vecs2[1];
            plane_x.x -= vecs[1].x;
            plane_x.y -= vecs[1].y;
            plane_x.z -= vecs[1].z;
            Vector3d plane_y = vecs3[1];
            plane_y.x -= vecs[1].x;
            plane_y.y -= vecs[1].y;
            plane_y.z -= vecs[1].z;
            double zoom_scale = plane_x.length();
            RxLogWriter.LOG.debug("NORMAL:"+normal);
            RxLogWriter.LOG.debug("PLANE_X:"+plane_x);
            RxLogWriter.LOG.debug("PLANE_Y:"+plane_y);
            plane_x.normalize();
            plane_y.normalize();
            Vector3d proj = new Vector3d();
            float colors[] = getColors(ta);
            RxLogWriter.LOG.debug("Vertex count:"+vc+":colors:"+colors.length+":c/3:"+(colors.length/3)+":transformed:"+transformed_coords.length);
            int hits = 0;
            int index = 0;
            getVoxelCube();
            double zm1 = guideParams.dataZs-1;
            int xs = guideParams.dataXs;
            int ys = guideParams.dataYs;
            int zs = guideParams.dataZs;
            double m_CenterX = xs/2.0;
            double m_CenterY = ys/2.0;
            double m_CenterZ = zs/2.0;
            int[] data = ((DataBufferInt)m_RendererPanel.m_RayTracingPanel.m_PaintOverlay2.getRaster().getDataBuffer()).getData();
            if(!m_FillMode) {
                Arrays.fill(data, 0);
            }
            Vector3d wpos = new Vector3d();
            // project every vertex onto the view plane and bucket it by pixel
            for(Point3f p:transformed_coords) {
                // This undoes the voxel conversion of calcTransformedCoords: flip z back, centre
                // on the cube and scale by pixelsize to world units. The offsets then shift the
                // vertex the same way the volume is shifted.
                wpos.x = (p.x-m_CenterX)*pixelsize;
                wpos.y = (p.y-m_CenterY)*pixelsize;
                wpos.z = ((zm1-p.z)-m_CenterZ)*pixelsize;
                wpos.x += (m_XOB*pixelsize);
                wpos.y += (m_YOB*pixelsize);
                wpos.z -= (m_ZOB*pixelsize);
                proj.x = wpos.x-vecs[1].x;
                proj.y = wpos.y-vecs[1].y;
                proj.z = wpos.z-vecs[1].z;
                double x = proj.dot(plane_x);
                double y = proj.dot(plane_y);
                // This converts a plane offset to a pixel relative to the centre. For example,
                // with zoom_scale 0.2 and x = 1.0, the result is 5 pixels right of centre: ix =
                // 405 on an 800-pixel-wide panel.
                int ix = ((int)(x/zoom_scale+0.5))+hw;
                int iy = ((int)(y/zoom_scale+0.5))+hh;
                if(ix < 0 || ix >= projection_plane_w || iy < 0 || iy >= projection_plane_h) {
                    // outside the projection plane
                } else {
                    hits++;
                    if(indices[iy][ix] == null) {
                        indices[iy][ix] = new ArrayList<Integer>(10);
                    }
                    // The value stored is the position in transformed_coords, and it is used below
                    // as the vertex index into colors and m_SelectedTriangles.
                    indices[iy][ix].add(index);
                }
                index++;
            }
            RxLogWriter.LOG.debug("HITS:"+hits);
            boolean remove = false;
            if(removeArea.isSelected() || right_mouse) {
                remove = true;
            }

            // In fill mode, colours and selection bits carry over between strokes. The overlay is
            // cleared only after it has been applied.
            if(m_ColorBackup != null) {
                if(!m_FillMode) {
                    // Outside fill mode, each stroke starts from the undimmed backup with
                    // everything dimmed by 3. Only this stroke's selection is brightened again.
                    System.arraycopy(m_ColorBackup, 0, colors, 0, colors.length);
                    for(int i=0;i<colors.length;i++) colors[i] /= 3.0f;
                }
            } else {
                m_ColorBackup = new float[colors.length];
                System.arraycopy(colors, 0, m_ColorBackup, 0, colors.length);
                // On the first stroke, a remove or extraction stroke leaves the model at full
                // brightness, because everything starts as kept. The fill-mode branch below sets
                // bit 1 on every vertex to match.
                if(!remove && !toothExtraction.isSelected()) {
                    for(int i=0;i<colors.length;i++) colors[i] /= 3.0f;
                }
            }
            if(m_FillMode) {
                if(m_SelectedTriangles == null) {
                    // One entry per vertex, because colors holds three floats per vertex.
                    m_SelectedTriangles = new byte[colors.length/3];
                    if(remove || toothExtraction.isSelected()) Arrays.fill(m_SelectedTriangles, (byte)1);
                }
            } else {
                m_SelectedTriangles = new byte[colors.length/3];
            }

            hits = 0;

            for(int y=0;y<projection_plane_h;y++) {
                for(int x=0;x<projection_plane_w;x++) {
                    int offset = (y*projection_plane_w)+x;
                    // Only the lowest 8 bits of each ARGB overlay pixel decide whether the stroke
                    // covered it. Any nonzero value there counts as painted.
                    int oldv = data[offset]&0xff;
                    if(oldv <= 0 || indices[y][x] == null) {
                        continue;
                    }
                    hits++;
                    ArrayList<Integer> incs = indices[y][x];
                    if(incs != null) {
                        for(Integer ind:incs) {
                            int tri = ind.intValue();
                            if(toothExtraction.isSelected()) {
                                if(remove) {
                                    // Each selection bit is checked before the colour is scaled,
                                    // so a vertex covered by several pixels or strokes is scaled
                                    // only once per transition. Without the check, the brightness
                                    // would compound.
                                    if((m_SelectedTriangles[tri]&2) != 0) {
                                        // Clearing bit 2 keeps bit 1, and the factor of 10 undoes
                                        // the earlier divide by 10, so the guide brightness (kept
                                        // or dimmed by 3) comes back.
                                        m_SelectedTriangles[tri] &= 1;
                                        colors[(tri*3)+0] *= 10.0f;
                                        colors[(tri*3)+1] *= 10.0f;
                                        colors[(tri*3)+2] *= 10.0f;
                                    }
                                } else {
                                    if((m_SelectedTriangles[tri]&2) == 0) {
                                        m_SelectedTriangles[tri] |= 2;
                                        colors[(tri*3)+0] /= 10.0f;
                                        colors[(tri*3)+1] /= 10.0f;
                                        colors[(tri*3)+2] /= 10.0f;
                                        m_ExtractionInUse = true;
                                    }
                                }
                            } else {
                                if(remove) {
                                    if((m_SelectedTriangles[tri]&1) != 0) {
                                        // Clearing bit 1 keeps the extraction mark in bit 2.
                                        // Removed vertices end at a third of their kept
                                        // brightness.
                                        m_SelectedTriangles[tri] &= 2;
                                        colors[(tri*3)+0] /= 3.0f;
                                        colors[(tri*3)+1] /= 3.0f;
                                        colors[(tri*3)+2] /= 3.0f;
                                    }
                                } else {
                                    if((m_SelectedTriangles[tri]&1) == 0) {
                                        m_SelectedTriangles[tri] |= 1;
                                        colors[(tri*3)+0] *= 3.0f;
                                        colors[(tri*3)+1] *= 3.0f;
                                        colors[(tri*3)+2] *= 3.0f;
                                    }
                                }

                            }
                        } //for inc
                    } //incs!= null
                } //for x
            } //for y

            if(m_FillMode) Arrays.fill(data, 0);
            RxLogWriter.LOG.debug("HITS:"+hits);

            shape.getAppearance().getMaterial().setAmbientColor(0.25f, 0.25f, 0.25f);
            shape.getAppearance().getMaterial().setDiffuseColor(0.5f, 0.5f, 0.5f);
            shape.getAppearance().getMaterial().setSpecularColor(1,1,1);

            if((ta.getVertexFormat()&(GeometryArray.BY_REFERENCE)) > 0) {
                // By-reference geometry takes the array itself. Otherwise the colours are copied
                // into the geometry.
                ta.setColorRefFloat(colors);
            } else {
                ta.setColors(0,colors);
            }
            m_RendererPanel.updateJava3D();
        } //for controlledshapes
    }


    /**
     * Returns one new point per vertex. In by-reference geometry without a float or double
     * coordinate array, all points stay at the origin.
     */
    private Point3f[] getCoordinates(GeometryArray ta) {
        int i = ta.getVertexCount();
        Point3f[] coords3f = new Point3f[i];
        for(int j=0;j<i;j++) coords3f[j] = new Point3f();
        if((ta.getVertexFormat()&(GeometryArray.BY_REFERENCE)) > 0) {
            float[] ref = ta.getCoordRefFloat();
            if(ref != null) {
                for(int j=0;j<coords3f.length;j++) {
                    coords3f[j].x = ref[(j*3)+0];
                    coords3f[j].y = ref[(j*3)+1];
                    coords3f[j].z = ref[(j*3)+2];
                }
            } else {
                double[] refd = ta.getCoordRefDouble();
                if(refd != null) {
                    for(int j=0;j<coords3f.length;j++) {
                        coords3f[j].x = (float)refd[(j*3)+0];
                        coords3f[j].y = (float)refd[(j*3)+1];
                        coords3f[j].z = (float)refd[(j*3)+2];
                    }
                }
            }
        } else {
            ta.getCoordinates(0,coords3f);
        }
        return coords3f;
    }


    private float[] getNormals(GeometryArray ta) {
        int vc = ta.getVertexCount();
        float[] normals = new float[vc*3];
        if((ta.getVertexFormat()&(GeometryArray.BY_REFERENCE)) > 0) {
            float[] ref = ta.getNormalRefFloat();
            if(ref != null) {
                for(int j=0;j<normals.length;j++) {
                    normals[j] = ref[j];
                }
            } else {
                double[] refd = ta.getCoordRefDouble();
                if(refd != null) {
                    for(int j=0;j<normals.length;j++) {
                        normals[j] = (float)refd[j];
                    }
                }
            }
        } else {
            ta.getNormals(0,normals);
        }
        return normals;
    }


    /**
     * Assumes three colour components per vertex. By-reference geometry without a float colour
     * array yields all zeros.
     */
    private float[] getColors(GeometryArray ta) {
        int vc = ta.getVertexCount();
        float[] colors = new float[vc*3];
        if((ta.getVertexFormat()&(GeometryArray.BY_REFERENCE)) > 0) {
            float[] ref = ta.getColorRefFloat();
            if(ref != null) {
                for(int j=0;j<colors.length;j++) {
                    colors[j] = ref[j];
                }
            }
        } else {
            ta.getColors(0,colors);
        }
        return colors;
    }


    /**
     * Fills transformed_coords once, in voxel units with z flipped. Example: pixelsize 0.2, x = 10
     * gives 50; z = 4 in a cube of 401 slices gives 400 - 20 = 380. When m_SelectedTriangles
     * exists, only vertices with bit 1 are kept. If none are kept, it returns false and
     * transformed_coords stays null.
     */
    private boolean calcTransformedCoords(IndexedTriangleArray ta, Transform3D tf, boolean resetExtremes) {
        int i = ta.getVertexCount();
        if(transformed_coords == null) {
            Point3f[] coords3f = getCoordinates(ta);

            if(m_SelectedTriangles != null) {
                int nondisabled = 0;
                for(int di=0;di<m_SelectedTriangles.length;di++) {
                    if((m_SelectedTriangles[di]&1) != 0) {
                        nondisabled++;
                    }
                }
                Point3f[] tp = new Point3f[nondisabled];
                RxLogWriter.LOG.debug("GuideCreation:calcTransformedCoords:retaining "+nondisabled+" triangles out of original "+(i/3));
                if(nondisabled < 1) return false; //all triangles of the model have been removed
                int count = 0;
                for(int di=0;di<m_SelectedTriangles.length;di++) {
                    if((m_SelectedTriangles[di]&1) != 0) {
                        tp[count] = coords3f[di];
                        count++;
                    }
                }
                transformed_coords = tp;
                i = nondisabled;
                // Without a reset, the bounding box keeps growing across calls.
                if(resetExtremes) {
                    minx = 1e9f;
                    maxx = -1e9f;
                    miny = 1e9f;
                    maxy = -1e9f;
                    minz = 1e9f;
                    maxz = -1e9f;
                }
            } else {
                transformed_coords = coords3f;
            }
            float zm1 = getVoxelCube().getSizeZ()-1;
            for (int j=0;j<i;j++) {
                // The points come fresh from getCoordinates, so transforming them in place leaves
                // the geometry untouched.
                tf.transform(transformed_coords[j]);
                transformed_coords[j].z = transformed_coords[j].z/pixelsize;
                transformed_coords[j].y = transformed_coords[j].y/pixelsize;
                transformed_coords[j].x = transformed_coords[j].x/pixelsize;
                transformed_coords[j].z = zm1-transformed_coords[j].z;
                transformed_coords[j].z *= gen_scale;
                transformed_coords[j].y *= gen_scale;
                transformed_coords[j].x *= gen_scale;

                if(transformed_coords[j].z < minz) minz = transformed_coords[j].z;
                if(transformed_coords[j].z > maxz) maxz = transformed_coords[j].z;
                if(transformed_coords[j].y < miny) miny = transformed_coords[j].y;
                if(transformed_coords[j].y > maxy) maxy = transformed_coords[j].y;
                if(transformed_coords[j].x < minx) minx = transformed_coords[j].x;
                if(transformed_coords[j].x > maxx) maxx = transformed_coords[j].x;
            }
            RxLogWriter.LOG.debug("BOUNDING BOX2:X:"+minx+"-"+maxx+" Y:"+miny+"-"+maxy+" Z:"+minz+"-"+maxz);
        }
        return true;
    }


    private void calcInsertion(boolean get_new_vec) {
        if(get_new_vec) {
            setNewInsertionDirection();
            if(m_useInnerSurface.isSelected()) {
                // Inverting the model can take a while, so the wait cursor is shown until it
                // finishes.
                m_OptionsDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                invertModel();
                m_OptionsDialog.setCursor(Cursor.getDefaultCursor());
            }
        }
        calcInsertionDirectionTriangleColoring();
    }


    private void setNewInsertionDirection() {
        m_InsertionDirection = m_RendererPanel.m_RayTracingPanel.getEyeVector(-1,-1,true)[0];
        // Normalized so that the dot product with unit normals below is a cosine.
        m_InsertionDirection.normalize();
        RxLogWriter.LOG.debug("MIDDLE RAY:"+m_RendererPanel.m_RayTracingPanel.getEyeVector(-1,-1,true)[0]);
    }


    private void calcInsertionDirectionTriangleColoring() {
        Vector<ControlledOverlay3D> cs = m_RendererPanel.getCubeRenderer().getControlledShapes();
        for (ControlledOverlay3D c:cs) {
            RxLogWriter.LOG.debug("ControlledShape3D:"+c.getClass().getName());
            if(!(c instanceof ControlledOverlay3D)) continue;
            if(!c.isDentalModel() || !c.isVisible()) continue;
            Shape3D shape = c.getShape();
            Geometry geom = shape.getGeometry();
            if(!(geom instanceof IndexedTriangleArray)){
                RxLogWriter.LOG.debug("GEOM:"+geom.getClass().getName());
                continue;
            }
            IndexedTriangleArray ta = (IndexedTriangleArray)geom;
            int vc = ta.getVertexCount();
            float[] normals = getNormals(ta);
            float[] colors = new float[3*vc];
            Vector3d direction = new Vector3d(m_InsertionDirection);
            if(m_useInnerSurface.isSelected()) direction.scale(-1);
            Transform3D xform = new Transform3D();
            c.getTransform(xform);
            // Normals are in model space, so the direction is moved into model space through the
            // inverse model transform. It is then negated, so that faces turned toward the viewer
            // give a positive dot product.
            xform.invert();
            xform.transform(direction);
            direction.x = -direction.x;
            direction.y = -direction.y;
            direction.z = -direction.z;
            Vector3d normal = new Vector3d();
            // color each vertex from red to green by how well its normal faces the insertion direction
            for(int i=0;i<vc;i++) {
                normal.x = normals[(i*3)+0];
                normal.y = normals[(i*3)+1];
                normal.z = normals[(i*3)+2];
                // Example: a cosine of 0.3 becomes 0.191, giving red 1 and green 0.76. A cosine of
                // 0.6 becomes 0.382, giving red 0.47 and green 1. From a cosine of about 0.785
                // upward the colour is pure green. Back faces stay red.
                double dir = direction.dot(normal);
                if(dir < 0) dir = 0;
                dir /= (Math.PI/2);
                if(dir > 0.5) dir = 0.5;
                float fr = 0, fg = 1, fb = 0;
                if(dir > 0.25) {
                    dir -= 0.25;
                    dir *= 4;
                    fr = (float)(1.0-dir);
                } else {
                    dir *= 4;
                    fr = 1;
                    fg = (float)dir;
                }
                colors[(i*3)+0] = fr;
                colors[(i*3)+1] = fg;
                colors[(i*3)+2] = fb;
                // Vertices that are not kept are dimmed by 3, matching the brightness scheme used
                // while drawing.
                if(m_SelectedTriangles != null) {
                    int tri = i;
                    if((m_SelectedTriangles[tri]&1) == 0) {
                        colors[(i*3)+0] /= 3.0f;
                        colors[(i*3)+1] /= 3.0f;
                        colors[(i*3)+2] /= 3.0f;
                    }
                }
            }
            Appearance a = shape.getAppearance();
            if(a != null) {
                Material m = a.getMaterial();
                if(m != null) {
                    shape.getAppearance().getMaterial().setAmbientColor(0.25f, 0.25f, 0.25f);
                    shape.getAppearance().getMaterial().setDiffuseColor(0.5f, 0.5f, 0.5f);
                    shape.getAppearance().getMaterial().setSpecularColor(1,1,1);
                } else {
                    RxLogWriter.LOG.debug("GuideCreation:calcInsertionDirectionTriangleColoring:shape Material is null!"+c.getColor());
                    // A shape without a material gets a fresh appearance in the model's colour.
                    a = RxMeshTools.createIOScanAppearance(c.getColor());
                    shape.setAppearance(a);
                }
            } else {
                RxLogWriter.LOG.debug("GuideCreation:calcInsertionDirectionTriangleColoring:shape Appearance is null!"+c.getColor());
                a = RxMeshTools.createIOScanAppearance(c.getColor());
                shape.setAppearance(a);
            }

            if((ta.getVertexFormat()&(GeometryArray.BY_REFERENCE)) > 0) {
                ta.setColorRefFloat(colors);
            } else {
                ta.setColors(0,colors);
            }
            // Dropped so that the next stroke backs up these new insertion colours instead of
            // older ones.
            m_ColorBackup = null;
            RxLogWriter.LOG.debug("GEOM:"+geom.getClass().getName()+":"+vc);
        }
    }


    private void setOriginalColors() {
        Vector<ControlledOverlay3D> cs = m_RendererPanel.getCubeRenderer().getControlledShapes();
        for (ControlledOverlay3D c:cs) {
            if(!(c instanceof ControlledOverlay3D)) continue;
            if(!c.isDentalModel() || !c.isVisible()) continue;
            RxLogWriter.LOG.debug("ControlledShape3D:"+c.getClass().getName());
            Shape3D shape = c.getShape();
            Geometry geom = shape.getGeometry();
            Color orig = c.getColor();
            float or = orig.getRed()/255.0f;
            float og = orig.getGreen()/255.0f;
            float ob = orig.getBlue()/255.0f;
            if(!(geom instanceof IndexedTriangleArray)){
                RxLogWriter.LOG.debug("GEOM:"+geom.getClass().getName());
                continue;
            }
            IndexedTriangleArray ta = (IndexedTriangleArray)geom;
            int vc = ta.getVertexCount();
            float colors[] = new float[3*vc];
            for(int i=0;i<vc;i++) {
                colors[(i*3)+0] = or;
                colors[(i*3)+1] = og;
                colors[(i*3)+2] = ob;
            }
            // Ambient and diffuse both use the darker shade of the model colour. They are set only
            // when the shape already has a material.
            Color3f ambientColor = new Color3f(orig.darker().getRed()/255.0f, orig.darker().getGreen()/255.0f, orig.darker().getBlue()/255.0f);
            Color3f diffuseColor = new Color3f(orig.darker().getRed()/255.0f, orig.darker().getGreen()/255.0f, orig.darker().getBlue()/255.0f);
            Color3f specularColor = new Color3f(1, 1, 1);
            Appearance a = shape.getAppearance();
            if(a != null) {
                Material m = a.getMaterial();
                if(m != null) {
                    shape.getAppearance().getMaterial().setAmbientColor(ambientColor);
                    shape.getAppearance().getMaterial().setDiffuseColor(diffuseColor);
                    shape.getAppearance().getMaterial().setSpecularColor(specularColor);
                }
            }
            if((ta.getVertexFormat()&(GeometryArray.BY_REFERENCE)) > 0) {
                ta.setColorRefFloat(colors);
            } else {
                ta.setColors(0,colors);
            }
        }
    }
}
