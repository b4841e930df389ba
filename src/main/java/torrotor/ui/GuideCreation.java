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
			guideParams.dataZoffset=((float)(minz-(zs+1-maxz)))*m_pixelSizeMM/newPixelSizeMM;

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
}
