package torrotor.renderer;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.BitSet;
import javax.media.j3d.Switch;
import javax.swing.JPanel;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4d;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.typesg.Overlay;

/**
 * Panel that paints the Java3D scene held by m_CubeRenderer into a Graphics2D, then layers enabled
 * overlays over it. It also listens for segment changes.
 */
public class RayTracingPanel extends JPanel implements ISegmentChangeListener {




	/**
	 * Owns the Java3D switches toggled while painting. It must be non-null before any paint.
	 */
	CubeRenderer m_CubeRenderer;
	private J3DPanelRT m_J3DPanel;
	private RayTracerData m_Data = null;
	private ArrayList<RayTracerData> m_RTData = new ArrayList<RayTracerData>();
	public boolean m_IsCephDialog = false;
	/**
	 * Mode 2 keeps the current Java3D camera and only sends the light, reversed.
	 */
	public int m_LightMode = 0;
	/**
	 * When set, the paint rebuilds geometry before deciding whether the mask is drawn.
	 */
	public boolean m_NeedToUpdateGeometry = true;
	public double m_FOV;
	public Vector4d m_COI;
	public Vector3d m_Up = new Vector3d(0.0, 1.0, 0.0);
	public Vector3f m_Light = new Vector3f(-1.f, 0.f, 0.f);
	private Point3d m_J3D_COI = new Point3d();
	private Point3d m_J3D_EYE = new Point3d();
	private Vector3d m_J3D_UP = new Vector3d();

	/**
	 * Written at the end of each full paint from the volume size, or from a fixed value when an
	 * overlay is enabled.
	 */
	double m_MinCut;
	double m_MaxCut;
	
	protected double m_PixelSize = 1.0;
	protected int trueWidth,trueHeight;
	protected int m_BufImgWidth;
	protected int m_BufImgHeight;
	protected BufferedImage m_BufSTL;

	// Updates the Java3D view and draws the rendered scene, then draws each enabled overlay
	// separately with the other scene elements hidden.
	private  void  paintJava3DAdditions(Graphics2D g2d, boolean has_visible_overlays)
	{

		if (m_LightMode != 2)
			{
			m_J3D_UP.set(m_Up);
			// Java3D axes are the volume axes rotated: J3D (x, y, z) = volume (y, z, x), each
			// shifted by that axis's limit. For example, eye (1, 2, 3) with limits X=10, Y=20,
			// Z=30 becomes (22, 33, 11). The centre of interest on the next line must use the same
			// mapping, or the camera aims off target.
			m_J3D_EYE.set(m_Data.m_EYE.y + m_Data.m_YLimit, m_Data.m_EYE.z + m_Data.m_ZLimit, m_Data.m_EYE.x + m_Data.m_XLimit);
			m_J3D_COI.set(m_COI.y + m_Data.m_YLimit, m_COI.z + m_Data.m_ZLimit, m_COI.x + m_Data.m_XLimit);
			m_J3DPanel.setEye(m_J3D_EYE);
			m_J3DPanel.setCOI(m_J3D_COI);
			m_J3DPanel.setUp(m_J3D_UP);
			m_J3DPanel.setFOV(m_FOV);
			// The light is a direction, so it gets the same axis rotation but no limit offsets.
			m_J3DPanel.setLightDirection(m_Light.y, m_Light.z, m_Light.x);
			}
		else
		{
			// In light mode 2 only the reversed light is pushed. Eye, centre, up and FOV keep
			// whatever the Java3D panel last had.
			m_J3DPanel.setLightDirection(-m_Light.y, -m_Light.z, -m_Light.x);
		}
		// Called after all setters so the view is rebuilt from the values just pushed.
		m_J3DPanel.updateView();
		
		refreshControlledShapes();

		// Declared outside the overlay branch so the restore step can read them. They hold values
		// only when overlays are visible.
		BitSet coordState = null;
		BitSet explorerStateXBS = null;
		BitSet explorerStateYBS = null;
		BitSet explorerStateZBS = null;
		BitSet surgeryStateXBS = null;
		BitSet surgeryStateYBS = null;
		BitSet surgeryStateZBS = null;
		BitSet panoramicStateBS = null;
		BitSet compareStateBS = null;
		BitSet overlayStateBS = null;
		BitSet implantStateBS = null;
		BitSet ioscanStateBS = null;
		BitSet splintStateBS = null;
		BitSet promodelImplantStateBS = null;
		BitSet promodelScrewStateBS = null;
		BitSet toothStateBS = null;
		BitSet cephPointStateBS = null;
		BitSet rootTipStateBS = null;
		BitSet anatomicLandmarkAnnotationStateBS = null;
		BitSet rotationToolStateBS = null;
		BitSet surgicalPlaneStateBS = null;
		BitSet segmentStateBS = null;
		BitSet occlusionPlaneStateBS = null;
		BitSet frankfurtPlaneStateBS = null;
		BitSet midLinePlaneStateBS = null;
		BitSet refCoordinateStateBS = null;
		BitSet rotationAxisStateBS = null;
		BitSet jawStateBS = null;
		BitSet markerStateBS = null;
		BitSet trackMarkerStateBS = null;
		BitSet regionStateBS = null;
		BitSet nerveStateBS = null;
		BitSet measureStateBS = null;

		int explorerStateXN = 0;
		int explorerStateYN = 0;
		int explorerStateZN = 0;
		int surgeryStateXN = 0;
		int surgeryStateYN = 0;
		int surgeryStateZN = 0;
		int panoramicStateN = 0;
		int compareStateN = 0;
		int overlayStateN = 0;
		int implantStateN = 0;
		int ioscanStateN = 0;
		int splintStateN = 0;
		int promodelImplantStateN = 0;
		int promodelScrewStateN = 0;
		int toothStateN = 0;
		int cephPointStateN = 0;
		int rootTipStateN = 0;
		int anatomicLandmarkAnnotationStateN = 0;
		int rotationToolStateN = 0;
		int surgicalPlaneStateN = 0;
		int segmentStateN = 0;
		int occlusionPlaneStateN = 0;
		int frankfurtPlaneStateN = 0;
		int midLinePlaneStateN = 0;
		int refCoordinateStateN = 0;
		int rotationAxisStateN = 0;
		int jawStateN = 0;
		int trackMarkerStateN = 0;
		int markerStateN = 0;
		int regionStateN = 0;
		int nerveStateN = 0;
		int measureStateN = 0;

		// Starts at 1 so that skipping the geometry update still lets the threshold alone decide
		// the mask.
		int  mask_quads= 1;
		boolean showVoiBox = false;
		boolean showProfile = false;
		
		// In the ceph dialog a hidden profile ends the paint before anything is captured or drawn.
		// The mask is never drawn there.
		if(m_IsCephDialog)
		{
			showProfile = m_J3DPanel.getShowProfile();
			if(!showProfile)
				return;
			m_J3DPanel.setDrawMask(false);
		}
		else
		{
			showProfile = true;
			// Geometry is rebuilt only when flagged. Its result decides whether the mask can be
			// drawn.
			if(m_NeedToUpdateGeometry)
				mask_quads = updateGeometry();
			// m_RTData must hold at least one entry, or get(0) throws. A threshold of 4095 or more
			// turns the mask off whatever the geometry.
			int tr = m_RTData.get(0).m_Threshold;
			if( tr < 4095  && mask_quads > 0)
				m_J3DPanel.setDrawMask( true );
			else
				m_J3DPanel.setDrawMask( false );
		}
		// remove overlay from m_CubeRenderer
		if(m_CubeRenderer.getOverlaySwitch() != null)
			if(has_visible_overlays)
			{
				// The overlay switch state is saved before hiding, so the base image is captured
				// without overlays. A Switch is either in CHILD_MASK mode, driven by a bit mask,
				// or shows a single index. Hiding clears whichever is in use: an empty mask, or
				// CHILD_NONE.
				overlayStateN = m_CubeRenderer.getOverlaySwitch().getWhichChild();
				overlayStateBS = m_CubeRenderer.getOverlaySwitch().getChildMask();
				if (overlayStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getOverlaySwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getOverlaySwitch().setWhichChild(Switch.CHILD_NONE);
			}

		// A null capture ends the paint with nothing more drawn.
		BufferedImage stlBuf = m_J3DPanel.getCanvasImage(m_BufSTL,m_PixelSize);
		if(stlBuf == null)
			return;
		// The captured size and the buffer size are both passed, since the capture need not match
		// m_BufImgWidth by m_BufImgHeight.
		setTransparency2(stlBuf,  stlBuf.getWidth(),stlBuf.getHeight(),  m_BufImgWidth,  m_BufImgHeight);
		
		// The capture is scaled to the panel's true size, so a pixel size other than 1 still fills
		// the panel.
		g2d.drawImage(stlBuf, 0,0,  trueWidth, trueHeight, null);

		// redraw each overlay on its own with all other elements hidden
		double diac = Math.sqrt(3.0 * m_Data.m_RealSizeX * m_Data.m_RealSizeX) / 2.0;
		Overlay overlay;
		if(m_CubeRenderer.getOverlaySwitch() != null)
			if(has_visible_overlays)
			{
				// remove explorer
				explorerStateXN = m_CubeRenderer.getExplorerSwitchX().getWhichChild();
				explorerStateXBS = m_CubeRenderer.getExplorerSwitchX().getChildMask();
				// Each helper switch follows the same save-then-hide pattern. Both the mode and
				// the mask are kept, so the restore below can put back a mask or an index exactly.
				if (explorerStateXN == Switch.CHILD_MASK)
					m_CubeRenderer.getExplorerSwitchX().setChildMask(new BitSet());
				else
					m_CubeRenderer.getExplorerSwitchX().setWhichChild(Switch.CHILD_NONE);
				explorerStateYN = m_CubeRenderer.getExplorerSwitchY().getWhichChild();
				explorerStateYBS = m_CubeRenderer.getExplorerSwitchY().getChildMask();
				if (explorerStateYN == Switch.CHILD_MASK)
					m_CubeRenderer.getExplorerSwitchY().setChildMask(new BitSet());
				else
					m_CubeRenderer.getExplorerSwitchY().setWhichChild(Switch.CHILD_NONE);
				explorerStateZN = m_CubeRenderer.getExplorerSwitchZ().getWhichChild();
				explorerStateZBS = m_CubeRenderer.getExplorerSwitchZ().getChildMask();
				if (explorerStateZN == Switch.CHILD_MASK)
					m_CubeRenderer.getExplorerSwitchZ().setChildMask(new BitSet());
				else
					m_CubeRenderer.getExplorerSwitchZ().setWhichChild(Switch.CHILD_NONE);
				// remove surgical views
				surgeryStateXN = m_CubeRenderer.getSurgerySwitchX().getWhichChild();
				surgeryStateXBS = m_CubeRenderer.getSurgerySwitchX().getChildMask();
				if (surgeryStateXN == Switch.CHILD_MASK)
					m_CubeRenderer.getSurgerySwitchX().setChildMask(new BitSet());
				else
					m_CubeRenderer.getSurgerySwitchX().setWhichChild(Switch.CHILD_NONE);
				surgeryStateYN = m_CubeRenderer.getSurgerySwitchY().getWhichChild();
				surgeryStateYBS = m_CubeRenderer.getSurgerySwitchY().getChildMask();
				if (surgeryStateYN == Switch.CHILD_MASK)
					m_CubeRenderer.getSurgerySwitchY().setChildMask(new BitSet());
				else
					m_CubeRenderer.getSurgerySwitchY().setWhichChild(Switch.CHILD_NONE);
				surgeryStateZN = m_CubeRenderer.getSurgerySwitchZ().getWhichChild();
				surgeryStateZBS = m_CubeRenderer.getSurgerySwitchZ().getChildMask();
				if (surgeryStateZN == Switch.CHILD_MASK)
					m_CubeRenderer.getSurgerySwitchZ().setChildMask(new BitSet());
				else
					m_CubeRenderer.getSurgerySwitchZ().setWhichChild(Switch.CHILD_NONE);
				// remove panoramic view
				panoramicStateN = m_CubeRenderer.getPanoramicSwitch().getWhichChild();
				panoramicStateBS = m_CubeRenderer.getPanoramicSwitch().getChildMask();
				if (panoramicStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getPanoramicSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getPanoramicSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove compare view
				compareStateN = m_CubeRenderer.getCompareSwitch().getWhichChild();
				compareStateBS = m_CubeRenderer.getCompareSwitch().getChildMask();
				if (compareStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getCompareSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getCompareSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove implants
				implantStateN = m_CubeRenderer.getImplantSwitch().getWhichChild();
				implantStateBS = m_CubeRenderer.getImplantSwitch().getChildMask();
				if (implantStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getImplantSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getImplantSwitch().setWhichChild(Switch.CHILD_NONE);
				//remove IO scans
				ioscanStateN = m_CubeRenderer.getIOScanSwitch().getWhichChild();
				ioscanStateBS = m_CubeRenderer.getIOScanSwitch().getChildMask();
				if (ioscanStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getIOScanSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getIOScanSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove surgical splints
				splintStateN = m_CubeRenderer.getSurgicalSplintSwitch().getWhichChild();
				splintStateBS = m_CubeRenderer.getSurgicalSplintSwitch().getChildMask();
				if (splintStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getSurgicalSplintSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getSurgicalSplintSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove promodel implants
				promodelImplantStateN = m_CubeRenderer.getProModelImplantSwitch().getWhichChild();
				promodelImplantStateBS = m_CubeRenderer.getProModelImplantSwitch().getChildMask();
				if (promodelImplantStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getProModelImplantSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getProModelImplantSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove promodel screws
				promodelScrewStateN = m_CubeRenderer.getProModelScrewSwitch().getWhichChild();
				promodelScrewStateBS = m_CubeRenderer.getProModelScrewSwitch().getChildMask();
				if (promodelScrewStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getProModelScrewSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getProModelScrewSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove tooth
				toothStateN = m_CubeRenderer.getToothSwitch().getWhichChild();
				toothStateBS = m_CubeRenderer.getToothSwitch().getChildMask();
				if (toothStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getToothSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getToothSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove Jaw
				jawStateN = m_CubeRenderer.getJawSwitch().getWhichChild();
				jawStateBS = m_CubeRenderer.getJawSwitch().getChildMask();
				if (jawStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getJawSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getJawSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove markerRoot
				markerStateN = m_CubeRenderer.getMarkerSwitch().getWhichChild();
				markerStateBS = m_CubeRenderer.getMarkerSwitch().getChildMask();
				if (markerStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getMarkerSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getMarkerSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove Jaw tracking markers
				trackMarkerStateN = m_CubeRenderer.getJawTrackingSphereSwitch().getWhichChild();
				trackMarkerStateBS = m_CubeRenderer.getJawTrackingSphereSwitch().getChildMask();
				if (trackMarkerStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getJawTrackingSphereSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getJawTrackingSphereSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove Regions
				regionStateN = m_CubeRenderer.getRegionSwitch().getWhichChild();
				regionStateBS = m_CubeRenderer.getRegionSwitch().getChildMask();
				if (regionStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getRegionSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getRegionSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove Nerves
				nerveStateN = m_CubeRenderer.getNerveSwitch().getWhichChild();
				nerveStateBS = m_CubeRenderer.getNerveSwitch().getChildMask();
				if (nerveStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getNerveSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getNerveSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove measurements	
				measureStateN = m_CubeRenderer.getMeasurementSwitch().getWhichChild();
				measureStateBS = m_CubeRenderer.getMeasurementSwitch().getChildMask();
				if (measureStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getMeasurementSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getMeasurementSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove Ceph points
				cephPointStateN = m_CubeRenderer.getCephPointSwitch().getWhichChild();
				cephPointStateBS = m_CubeRenderer.getCephPointSwitch().getChildMask();
				if (cephPointStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getCephPointSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getCephPointSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove Root tips
				rootTipStateN = m_CubeRenderer.getRootTipSwitch().getWhichChild();
				rootTipStateBS = m_CubeRenderer.getRootTipSwitch().getChildMask();
				if (rootTipStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getRootTipSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getRootTipSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove ProModel Annotations
				anatomicLandmarkAnnotationStateN = m_CubeRenderer.getAnatomicLandmarkAnnotationSwitch().getWhichChild();
				anatomicLandmarkAnnotationStateBS = m_CubeRenderer.getAnatomicLandmarkAnnotationSwitch().getChildMask();
				if (anatomicLandmarkAnnotationStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getAnatomicLandmarkAnnotationSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getAnatomicLandmarkAnnotationSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove Rotation Tools
				rotationToolStateN = m_CubeRenderer.getRotationToolSwitch().getWhichChild();
				rotationToolStateBS = m_CubeRenderer.getRotationToolSwitch().getChildMask();
				if (rotationToolStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getRotationToolSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getRotationToolSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove ProModel Surgical planes
				surgicalPlaneStateN = m_CubeRenderer.getSurgicalPlaneSwitch().getWhichChild();
				surgicalPlaneStateBS = m_CubeRenderer.getSurgicalPlaneSwitch().getChildMask();
				if (surgicalPlaneStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getSurgicalPlaneSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getSurgicalPlaneSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove segments
				segmentStateN = m_CubeRenderer.getSegmentSwitch().getWhichChild();
				segmentStateBS = m_CubeRenderer.getSegmentSwitch().getChildMask();
				if (segmentStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getSegmentSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getSegmentSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove occlusion planees
				occlusionPlaneStateN = m_CubeRenderer.getJawSegmentationLimitingShapeSwitch().getWhichChild();
				occlusionPlaneStateBS = m_CubeRenderer.getJawSegmentationLimitingShapeSwitch().getChildMask();
				if (occlusionPlaneStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getJawSegmentationLimitingShapeSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getJawSegmentationLimitingShapeSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove Frankfurt and vertical planes
				frankfurtPlaneStateN = m_CubeRenderer.getHorizontalPlaneSwitch().getWhichChild();
				frankfurtPlaneStateBS = m_CubeRenderer.getHorizontalPlaneSwitch().getChildMask();
				if (frankfurtPlaneStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getHorizontalPlaneSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getHorizontalPlaneSwitch().setWhichChild(Switch.CHILD_NONE);
				midLinePlaneStateN = m_CubeRenderer.getVerticalPlaneSwitch().getWhichChild();
				midLinePlaneStateBS = m_CubeRenderer.getVerticalPlaneSwitch().getChildMask();
				if (midLinePlaneStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getVerticalPlaneSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getVerticalPlaneSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove reference coordinate system
				refCoordinateStateN = m_CubeRenderer.getRefCoordinateSwitch().getWhichChild();
				refCoordinateStateBS = m_CubeRenderer.getRefCoordinateSwitch().getChildMask();
				if (refCoordinateStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getRefCoordinateSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getRefCoordinateSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove rotation axis
				rotationAxisStateN = m_CubeRenderer.getRotationAxisSwitch().getWhichChild();
				rotationAxisStateBS = m_CubeRenderer.getRotationAxisSwitch().getChildMask();
				if (rotationAxisStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getRotationAxisSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getRotationAxisSwitch().setWhichChild(Switch.CHILD_NONE);

				ArrayList<Overlay> overlays = m_CubeRenderer.getOverlays();
				int child = 0;
				// Overlay list order must match the overlay switch's child order. child advances
				// for disabled overlays too, so each index still points at its own overlay.
				for (Overlay oly : overlays)
				{

					if (oly.getEnabled() == 1)
					{
						// Once any overlay is enabled, the cut planes use this fixed value rather
						// than one derived from the volume size.
						diac = 175;
						// Selecting a single child index shows only this overlay. Every other
						// helper switch is already hidden, so the capture holds just this overlay.
						m_CubeRenderer.getOverlaySwitch().setWhichChild(child);
						overlay = oly;
						if (overlay != null)
						{
							 stlBuf = m_J3DPanel.getCanvasImage(m_BufSTL,m_PixelSize);
							if(stlBuf == null)
								return;
							// In the ceph dialog the canvas is still captured per overlay, but
							// nothing is drawn.
							if(!m_IsCephDialog) // disabled for ceph
							{
								int transparency = 255;
								// Transparency 0..1 maps to alpha 255*(1-t), so 0.25 gives 191 and
								// 1 gives 0. Values above 1 leave the layer fully opaque at 255.
								if((float)overlay.getTransparency() <=1)
									transparency = (int)(255.0 * (1.0-overlay.getTransparency()));

								setTransparency(stlBuf, transparency);
								// Each enabled overlay is layered over the base scene and over
								// earlier overlays, in list order.
								g2d.drawImage(stlBuf, 0,0,  trueWidth, trueHeight, null);
							}
						}
					}
					child++;
				}
				// restore the saved switch states
				if (explorerStateXN == Switch.CHILD_MASK)
				{
					// Every switch hidden above must be restored here from its saved mode and
					// mask. Otherwise helper elements stay invisible in later frames.
					m_CubeRenderer.getExplorerSwitchX().setChildMask(explorerStateXBS);
				}
				else
					m_CubeRenderer.getExplorerSwitchX().setWhichChild(explorerStateXN);
				if (explorerStateYN == Switch.CHILD_MASK)
					m_CubeRenderer.getExplorerSwitchY().setChildMask(explorerStateYBS);
				else
					m_CubeRenderer.getExplorerSwitchY().setWhichChild(explorerStateYN);
				if (explorerStateZN == Switch.CHILD_MASK)
					m_CubeRenderer.getExplorerSwitchZ().setChildMask(explorerStateZBS);
				else
					m_CubeRenderer.getExplorerSwitchZ().setWhichChild(explorerStateZN);
				if (surgeryStateXN == Switch.CHILD_MASK)
					m_CubeRenderer.getSurgerySwitchX().setChildMask(surgeryStateXBS);
				else
					m_CubeRenderer.getSurgerySwitchX().setWhichChild(surgeryStateXN);
				if (surgeryStateYN == Switch.CHILD_MASK)
					m_CubeRenderer.getSurgerySwitchY().setChildMask(surgeryStateYBS);
				else
					m_CubeRenderer.getSurgerySwitchY().setWhichChild(surgeryStateYN);
				if (surgeryStateZN == Switch.CHILD_MASK)
					m_CubeRenderer.getSurgerySwitchZ().setChildMask(surgeryStateZBS);
				else
					m_CubeRenderer.getSurgerySwitchZ().setWhichChild(surgeryStateZN);
				if (panoramicStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getPanoramicSwitch().setChildMask(panoramicStateBS);
				else
					m_CubeRenderer.getPanoramicSwitch().setWhichChild(panoramicStateN);
				if (compareStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getCompareSwitch().setChildMask(compareStateBS);
				else
					m_CubeRenderer.getCompareSwitch().setWhichChild(compareStateN);
				if (implantStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getImplantSwitch().setChildMask(implantStateBS);
				else
					m_CubeRenderer.getImplantSwitch().setWhichChild(implantStateN);
				if (ioscanStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getIOScanSwitch().setChildMask(ioscanStateBS);
				else
					m_CubeRenderer.getIOScanSwitch().setWhichChild(ioscanStateN);
				if (splintStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getSurgicalSplintSwitch().setChildMask(splintStateBS);
				else
					m_CubeRenderer.getSurgicalSplintSwitch().setWhichChild(splintStateN);
				if (promodelImplantStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getProModelImplantSwitch().setChildMask(promodelImplantStateBS);
				else
					m_CubeRenderer.getProModelImplantSwitch().setWhichChild(promodelImplantStateN);
				if (promodelScrewStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getProModelScrewSwitch().setChildMask(promodelScrewStateBS);
				else
					m_CubeRenderer.getProModelScrewSwitch().setWhichChild(promodelScrewStateN);
				if (toothStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getToothSwitch().setChildMask(toothStateBS);
				else
					m_CubeRenderer.getToothSwitch().setWhichChild(toothStateN);
				if (jawStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getJawSwitch().setChildMask(jawStateBS);
				else
					m_CubeRenderer.getJawSwitch().setWhichChild(jawStateN);
				if (markerStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getMarkerSwitch().setChildMask(markerStateBS);
				else
					m_CubeRenderer.getMarkerSwitch().setWhichChild(markerStateN);
				if (trackMarkerStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getJawTrackingSphereSwitch().setChildMask(trackMarkerStateBS);
				else
					m_CubeRenderer.getJawTrackingSphereSwitch().setWhichChild(trackMarkerStateN);
				if (regionStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getRegionSwitch().setChildMask(regionStateBS);
				else
					m_CubeRenderer.getRegionSwitch().setWhichChild(regionStateN);
				if (nerveStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getNerveSwitch().setChildMask(nerveStateBS);
				else
					m_CubeRenderer.getNerveSwitch().setWhichChild(nerveStateN);
				// The overlay loop left this switch on the last enabled overlay's index. Restoring
				// it returns the state saved before the base capture.
				if (overlayStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getOverlaySwitch().setChildMask(overlayStateBS);
				else
					m_CubeRenderer.getOverlaySwitch().setWhichChild(overlayStateN);
				if (measureStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getMeasurementSwitch().setChildMask(measureStateBS);
				else
					m_CubeRenderer.getMeasurementSwitch().setWhichChild(measureStateN);
				if (cephPointStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getCephPointSwitch().setChildMask(cephPointStateBS);
				else
					m_CubeRenderer.getCephPointSwitch().setWhichChild(cephPointStateN);
				if (rootTipStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getRootTipSwitch().setChildMask(rootTipStateBS);
				else
					m_CubeRenderer.getRootTipSwitch().setWhichChild(rootTipStateN);
				if (anatomicLandmarkAnnotationStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getAnatomicLandmarkAnnotationSwitch().setChildMask(anatomicLandmarkAnnotationStateBS);
				else
					m_CubeRenderer.getAnatomicLandmarkAnnotationSwitch().setWhichChild(anatomicLandmarkAnnotationStateN);
				if (rotationToolStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getRotationToolSwitch().setChildMask(rotationToolStateBS);
				else
					m_CubeRenderer.getRotationToolSwitch().setWhichChild(rotationToolStateN);
				if (surgicalPlaneStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getSurgicalPlaneSwitch().setChildMask(surgicalPlaneStateBS);
				else
					m_CubeRenderer.getSurgicalPlaneSwitch().setWhichChild(surgicalPlaneStateN);
				if (segmentStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getSegmentSwitch().setChildMask(segmentStateBS);
				else
					m_CubeRenderer.getSegmentSwitch().setWhichChild(segmentStateN);
				if (occlusionPlaneStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getJawSegmentationLimitingShapeSwitch().setChildMask(occlusionPlaneStateBS);
				else
					m_CubeRenderer.getJawSegmentationLimitingShapeSwitch().setWhichChild(occlusionPlaneStateN);
				if (frankfurtPlaneStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getHorizontalPlaneSwitch().setChildMask(frankfurtPlaneStateBS);
				else
					m_CubeRenderer.getHorizontalPlaneSwitch().setWhichChild(frankfurtPlaneStateN);
				if (midLinePlaneStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getVerticalPlaneSwitch().setChildMask(midLinePlaneStateBS);
				else
					m_CubeRenderer.getVerticalPlaneSwitch().setWhichChild(midLinePlaneStateN);
				if (refCoordinateStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getRefCoordinateSwitch().setChildMask(refCoordinateStateBS);
				else
					m_CubeRenderer.getRefCoordinateSwitch().setWhichChild(refCoordinateStateN);
				if (rotationAxisStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getRotationAxisSwitch().setChildMask(rotationAxisStateBS);
				else
					m_CubeRenderer.getRotationAxisSwitch().setWhichChild(rotationAxisStateN);
			}

		// diac is half the space diagonal of a cube with side m_RealSizeX, s*sqrt(3)/2, so a side
		// of 200 gives about 173.2. Any enabled overlay replaces it with 175. Then MinCut = 175 -
		// 600 = -425 and MaxCut = -175 - 600 = -775. These cuts are set only when the method
		// reaches its end.
		m_MinCut = diac - 600.0;
		m_MaxCut = -diac - 600.0;
	}

}
