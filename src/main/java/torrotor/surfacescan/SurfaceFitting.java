/*
 * Aligns an "after" surface to a "before" surface with ICP, then derives a deviation map or an
 * overlay offset from the aligned pair. Callers first assign the two groups through addROIToGroup,
 * which tags each SurfaceModel with a fitting group and enables the deviation button once both
 * groups are set. onFitAfterToBefore samples both point sets, moves the before points into world
 * space and runs ICP on a worker thread or inline. ICP calls back into reportIntermediateResult
 * and reportFinalResult, which move the after shape and drive a ProgressMonitor. While that
 * monitor is non-null, a new fit waits. calculateDeviationMap builds a grid-based or mesh-based
 * deviation calculator from world-space copies of both meshes and hands it to the adjustment
 * panel.
 */
package torrotor.surfacescan;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;

import javax.media.j3d.Appearance;
import javax.media.j3d.Transform3D;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.RootPaneContainer;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.icp.ICP;
import torrotor.icp.IFittingReporter;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxMatrixUtils;
import sellemex.types.SurfaceModel;
import sellemex.typesg.Overlay;

public class SurfaceFitting implements IFittingReporter {

	private Frame m_DialogOwner;
	private SurfaceScanUI m_SurfaceScanUI;
	private DeviationMapAdjustmentPanel m_AdjustmentPanel;
	private SurfaceController m_SurfaceController;
	private ActionController m_ActionController;
	
	private ControllableShape3D m_After = null;
	private ControllableShape3D m_Before = null;
	private FittingSettingsDlg m_FittingSettingsDlg;
	
	/**
	 * The ordinals (NONE 0, AFTER 1, BEFORE 2) are the group ids stored in SurfaceModel and
	 * compared in removeGrouping.
	 */
	public enum FITGroup { NONE, AFTER, BEFORE };	 
	/**
	 * Non-null while a fit is running. It is set back to null on the final result, on cancel and
	 * on failure, and onFitAfterToBefore polls for that null before starting or returning.
	 */
	ProgressMonitor     m_ProgressMonitor = null;
	/**
	 * Counts intermediate reports of the current fit. It is reset to 0 per fit, and the monitor's
	 * maximum is the configured iteration count.
	 */
	int                 m_Progress = 0;
	private ICP         m_ICP = null;
	/**
	 * Formats the MSE with three decimals, e.g. 0.0123456 becomes "0.012".
	 */
	DecimalFormat       m_FitDecFormat = new DecimalFormat("0.000");
	/**
	 * Glass pane of the main frame. It is made visible while a fit runs so that it catches mouse
	 * presses, and its listener is the second place where a cancel is detected.
	 */
	Component           m_OldGlassPane = null;
	private SurfaceDeviationCalculator m_Sdc;
	private SurfaceDeviationCalculatorF m_SdcF;
	/**
	 * The after model for which the last deviation calculator was built successfully;
	 * updateDeviationColors paints onto this model, so it must be set before colors are applied.
	 */
	private SurfaceModel m_SmDeviationA = null;
	/**
	 * Together with m_ShowDeviationMap, these are one-shot requests read by the fitting thread
	 * after a successful doICP and reset to false right after.
	 */
	private boolean m_SaveOverlayOffset = false;
	private boolean m_ShowDeviationMap = false;

	public SurfaceFitting(Frame owner,
						  SurfaceScanUI surfaceScanUI,
						  SurfaceController surfaceController,
						  ActionController actionController)
	{
		m_FittingSettingsDlg = new FittingSettingsDlg(owner);
		m_SurfaceScanUI = surfaceScanUI;
		m_SurfaceController = surfaceController;
		m_ActionController = actionController;

		// Create mouse listener to handle cancel actions of the progress monitor and the in ui frame
		m_OldGlassPane = ((RootPaneContainer)m_SurfaceScanUI.getMainFrame()).getGlassPane();
		// A press on the glass pane checks whether Cancel was pressed on the progress monitor; if
		// so it stops ICP and hides the pane. Otherwise the pane stays visible and keeps
		// swallowing input.
		m_OldGlassPane .addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me)
			{
				m_OldGlassPane.setVisible(true);
				m_OldGlassPane.validate();
				if((m_ProgressMonitor != null) && (m_ProgressMonitor.isCanceled() == true) && (m_ICP != null))
				{
					m_ICP.cancel();
					m_OldGlassPane.setVisible(false);
					return;
				}
			}
		});
	}
	
	public void showFittingSettingsDlg() {
		m_FittingSettingsDlg.setVisible(true);
	}
	
	public void setGroupAfter(ControllableShape3D cs) {
		m_After = cs;
	}
	
	public void setGroupBefore(ControllableShape3D cs) {
		m_Before = cs;
	}

	public ControllableShape3D getGroupAfter() {
		return m_After;
	}
	
	public ControllableShape3D getGroupBefore() {
		return m_Before;
	}

	/**
	 * The shape's user data must be a SurfaceModel, since it is cast without a check. BEFORE is
	 * marked in blue; any other value, NONE included, is treated as AFTER and marked in green.
	 */
	public void addROIToGroup(ControllableShape3D cs, Color selectionColor, FITGroup fitGroup) 
	{
		SurfaceModel sm = (SurfaceModel)cs.getUserData();
		if (fitGroup == FITGroup.BEFORE) {
			sm.addROIToFittingGroup(cs.getAppearance(), FITGroup.BEFORE.ordinal(), Color.BLUE);
			setGroupBefore(cs);
		}
		else {
			sm.addROIToFittingGroup(cs.getAppearance(), FITGroup.AFTER.ordinal(), Color.GREEN);
			setGroupAfter(cs);
		}

		// The deviation button is only enabled here, once both groups exist; nothing in this
		// method disables it.
		if((m_After != null) && (m_Before != null))
			m_SurfaceScanUI.m_DeviationButton.setEnabled(true);
	}
	
	/**
	 * If no shape has the model's image id, the groups stay unchanged. For AFTER the init position
	 * still runs, and it reads both groups, so a before group must already be assigned.
	 */
	public void addROIToGroup(SurfaceModel sm, Color selectionColor, FITGroup fitGroup) 
	{
		ControllableShape3D cs = m_SurfaceScanUI.getControllableShapeWithImageId(sm.getImageId());
		if(cs != null)
			addROIToGroup(cs, selectionColor, fitGroup);		
		
		if (fitGroup.equals(FITGroup.AFTER))
			setAfterGroupInitPosition();
	}

	/**
	 * Initializes the position of the after group from the position of the before group.
	 * For pro-face and rendering snapshot shapes the before transform is copied as is.
	 * For imported models the after shape is additionally translated by the offset between the model centers.
	 */
	private void setAfterGroupInitPosition()
	{
		ControllableShape3D csBefore = getGroupBefore();
		ControllableShape3D csAfter = getGroupAfter();
		SurfaceModel smBefore = (SurfaceModel)csBefore.getUserData();
		SurfaceModel smAfter = (SurfaceModel)csAfter.getUserData();
		Transform3D tfxBefore = csBefore.getTransform();
		Matrix4d matrixBefore = new Matrix4d();
		tfxBefore.get(matrixBefore);

		// For any surface type other than the three listed, the after transform is left untouched.
		if(smBefore.getType().equals(SurfaceModel.SurfaceType.PROFACE) ||
		   smBefore.getType().equals(SurfaceModel.SurfaceType.RENDERING_SNAPSHOT))
		{
			csAfter.setTransform(new Transform3D(matrixBefore));
		}
		else if(smBefore.getType().equals(SurfaceModel.SurfaceType.IMPORT_MODEL))
		{
			// Get shape's initial positions
			Vector3d centerBefore = smBefore.getCenter();
			Vector3d centerAfter = smAfter.getCenter();
			
			// Get the offset
			Vector3d offset = new Vector3d();
			// offset = centerBefore - centerAfter, e.g. (10,0,0) - (4,2,0) = (6,-2,0).
			offset.sub(centerBefore, centerAfter);
			
			// Combine to matrix
			Matrix4d offsetMat = new Matrix4d();
			offsetMat.setIdentity();
			// Multiplying as matrixBefore * T(offset) first moves the after center onto the before
			// center in local coordinates. The before transform then places it at the same world
			// position as the before center.
			offsetMat.setTranslation(offset);
			// Combine with original transformation
			offsetMat.mul(matrixBefore, offsetMat);
			
			csAfter.setTransform(new Transform3D(offsetMat));
		}
	}
	
	/**
	 * Each group is cleared only if its model still carries the matching group id. Afterwards the
	 * after appearance is rebuilt, both references are dropped and the deviation map is switched
	 * off.
	 */
	public void onRemoveAllGroupings()
	{
		removeGrouping(FITGroup.AFTER, getGroupAfter());
		removeGrouping(FITGroup.BEFORE, getGroupBefore());
		
		// The deviation map may have changed the colors of the after group
		// So inform surfacemodel about this to reset colors if necessary  
		if(getGroupAfter() != null)
		{
			SurfaceModel smAfter = ((SurfaceModel)getGroupAfter().getUserData());
			// Texture is shown when the canvas is not in surface mode. Passing null colors removes
			// any per-vertex deviation coloring from the fresh appearance.
			smAfter.setShowTexture(!m_SurfaceScanUI.m_Canvas.getSurfaceMode(), getGroupAfter().getAppearance());
			Appearance app = smAfter.getAppearance();
			getGroupAfter().setAppearance(app);
			smAfter.setSurfaceColors(null,app);
		}
			
		setGroupAfter(null);
		setGroupBefore(null);
		m_SurfaceScanUI.setShowDeviationMap(false, false);		
	}

	/**
	 * A null shape is ignored. The id check keeps a shape that now belongs to the other group from
	 * being cleared by the wrong call.
	 */
	public void removeGrouping(FITGroup group, ControllableShape3D cs) {
		if (cs != null) {
			SurfaceModel sm = (SurfaceModel)cs.getUserData();
			if (sm.getFittingGroup() == group.ordinal())
				sm.clearFittingGroup(cs.getAppearance());
		}
	}

	public void setShowDeviationMap (boolean value)
	{
		m_ShowDeviationMap = value;
	}

	public void setSaveOverlayOffset (boolean value)
	{
		m_SaveOverlayOffset = value;
	}

	/**
	 * Returns -1 when a group is missing, is not a SurfaceModel or has no points. With
	 * separateThread set it also returns -1 at once, because the MSE is only read after an inline
	 * run.
	 */
	public double onFitAfterToBefore(boolean separateThread) {
		double mse = -1;
		if (getGroupAfter() == null || getGroupBefore() == null 
			|| (! (getGroupAfter().getUserData() instanceof SurfaceModel)) 
			|| ( ! (getGroupBefore().getUserData() instanceof SurfaceModel)) )
			return mse;

		if (m_Before == null || m_After == null) {
			JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_BEFORE_OR_AFTER_GROUP_IS_MISSING, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
			return mse;
		}

		SurfaceModel smAfter = (SurfaceModel)m_After.getUserData();
		SurfaceModel smBefore =(SurfaceModel)m_Before.getUserData();

		Point3d[] after = smAfter.getFittingGroupPoints();
		Point3d[] before = smBefore.getFittingGroupPoints();
		if (after.length == 0 || before.length == 0) {
			JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_BOTH_GROUPS_MUST_CONTAIN_POINTS, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
			return mse;
		}
		// When the after group has more points, it is thinned with an integer stride. For example,
		// with 1000 after and 300 before points, delta is 3 and the 299 kept points are indices 0,
		// 3, …, 894.
		if (after.length > before.length) {
			RxLogWriter.LOG.error("SurfaceFitting:onFitAfterToBefore(): Removing points from after group...");
			// Reduce points from a model
			int delta = after.length / before.length;
			Point3d[] afterDecreased = new Point3d[before.length-1];
			int i = 0;
			int j = 0;
			while(i < afterDecreased.length) {
				afterDecreased[i] = after[j];
				i++;
				j += delta;
			}
			after = afterDecreased;
		}
				
		// Keeps the even indices only, ceil(n/2) points. For example, 7 points become 4 (0, 2, 4,
		// 6), while a single point is kept as is.
		if(m_FittingSettingsDlg.getUseEverySecondPnt())
		{
			if(after.length > 1)
			{
				Point3d[] pHalf = new Point3d[(int)Math.ceil(((double)after.length / 2.0))];
				for(int i = 0; i < after.length; i += 2)
				{
					pHalf[i/2] = after[i];
				}
				after = pHalf;				
			}
			
			if(before.length > 1)
			{
				Point3d[] mHalf = new Point3d[(int)Math.ceil(((double)before.length / 2.0))];
				for(int i = 0; i < before.length; i += 2)
				{
					mHalf[i/2] = before[i]; 
				}			
				before = mHalf;
			}
		}
		
		// Polls every 100 ms until a previous fit has released m_ProgressMonitor, so a new fit
		// does not start while an earlier monitor is still in use.
		m_Progress = 0;
		while(m_ProgressMonitor != null)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				RxLogWriter.LOG.catching(e);
			}
		}
		
		// The monitor's range is 0 to the maximum iteration count, matching one setProgress step
		// per intermediate report. A popup delay of 0 makes it decide at once.
		m_ProgressMonitor = new ProgressMonitor(	m_SurfaceScanUI, 
													"Fitting data sets",
													"", 
													0, 
													m_FittingSettingsDlg.getMaxIterations());
		m_ProgressMonitor.setNote("Please wait..");
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setProgress(0);


		
		// Passing this as the reporter is what routes ICP's progress and final result into
		// reportIntermediateResult and reportFinalResult.
		m_ICP = new ICP(m_FittingSettingsDlg.getMaxIterations(), 0.005, 1e-14, this);
		final Matrix4d resultMatrix = new Matrix4d();
		final Point3d[] afterFinal = after;
		final Point3d[] beforeFinal = before;
		
		// The after points stay in local coordinates, and their local-to-world matrix is handed to
		// ICP as the starting pose. The before points are transformed into world space in place by
		// the loop below.
		Transform3D initTfx = getGroupAfter().getLocalToVirtualWorld();
		final Matrix4d initMat = new Matrix4d();
		initTfx.get(initMat);
		
		
		Transform3D beforeTfx = getGroupBefore().getLocalToVirtualWorld();
		Matrix4d beforeMat = new Matrix4d();
		beforeTfx.get(beforeMat);

		// Transform points of the before group
		for(int i = 0; i < before.length; i++)
			beforeTfx.transform(before[i]);
		
		// Show the glass pane while fitting is running
		m_OldGlassPane.setVisible(true); 
		
		// On success the one-shot flags are honored and reset. On any exception a warning is shown
		// and the monitor is closed and nulled, which releases the wait loops.
		Thread fittingThread = new Thread("Surface Fitting Thread") {
			public void run() {
				// Runs the fitting algorithm. The ICP class reports its progress through
				// reportIntermediateResult() and reportFinalResult(), which are implemented by this class.
				try
				{
					m_ICP.doICP(afterFinal, beforeFinal, initMat, resultMatrix, m_FittingSettingsDlg.getOverlap());
					if(m_SaveOverlayOffset)
						saveOverlayOffset();
					if(m_ShowDeviationMap)
						m_SurfaceScanUI.setShowDeviationMap(true, m_ShowDeviationMap);
					
					m_SaveOverlayOffset = false;
					m_ShowDeviationMap = false;
				}
				catch(Exception ex)
				{
					JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_COULD_NOT_FIT_CHOSEN_OBJECTS, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
					RxLogWriter.LOG.info("SurfaceFitting:onFitAfterToBefore(): Failed to fit chosen objects  - " + ex.getMessage(), true);
					if(m_ProgressMonitor != null)
						m_ProgressMonitor.close();
					m_ProgressMonitor = null;
					m_OldGlassPane.setVisible(false);
				}
			}
		};
		
		// start() returns immediately. run() executes the same body on the calling thread, after
		// which the loop waits until reportFinalResult or the failure path has nulled the monitor
		// before reading the MSE.
		if(separateThread)
		{
			fittingThread.start();
		}
		else
		{
			fittingThread.run();
			while(m_ProgressMonitor != null)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					RxLogWriter.LOG.catching(e);
				}
			}
			mse = m_ICP.getMSEError();
		}
		
		after = null;
		before = null;
		return mse;
	}
	

	/**
	 * The offset is applied only when it is non-null and non-singular. On cancel, ICP is stopped,
	 * the pane hidden and the monitor nulled before any further progress update.
	 */
	@Override
	public void reportIntermediateResult(int iterations, double mse, Matrix4d offset)
	{
		if( (offset != null) && (offset.determinant() != 0))
			getGroupAfter().updateShapeTransformFromICP(offset);
		if(m_ProgressMonitor != null)
		{
			// Check if cancel button was pressed
			if(m_ProgressMonitor.isCanceled() == true)
			{
				if(m_ICP != null)
				{
					m_ICP.cancel();
					m_OldGlassPane.setVisible(false);
					m_ProgressMonitor = null;
					return;
				}
			}
				
			// Builds a note such as "<L_ITERATION> 3/50" from the current iteration and the
			// configured maximum.
			m_ProgressMonitor.setNote(ResImg3D.L_ITERATION + " " 
					                                              + String.valueOf(iterations) 
				                                                  + "/" 
             															+ String.valueOf(m_FittingSettingsDlg.getMaxIterations()));
			m_Progress++;
			m_ProgressMonitor.setProgress(m_Progress);
		}
	}


	/**
	 * A singular offset skips moving the shape and refreshing measurements, but the MSE message is
	 * still shown. The monitor is nulled only after the modal message is dismissed, so waiting
	 * loops resume after that.
	 */
	@Override
	public void reportFinalResult(int iterations, double mse, Matrix4d offset)
	{
		RxLogWriter.LOG.debug("reportFinalResult");
		if(m_ProgressMonitor != null)
			m_ProgressMonitor.close();
		
		// Moves the after shape to the fitted pose, then refreshes measurements, surface
		// parameters and the current scan image in that order.
		if(offset.determinant() != 0)
		{
			getGroupAfter().updateShapeTransformFromICP(offset);			
			m_SurfaceScanUI.updateMeasurements();
			m_SurfaceScanUI.updateSurfaceParams(getGroupAfter());
			m_SurfaceController.updateCImage(m_SurfaceController.getCurrentScan(), null);			
		}			
		
		final String text1 = ResImg3D.MSG_FITTING_READY + ", " + ResImg3D.MSG_MSE + ": " + m_FitDecFormat.format( m_ICP.getMSEError() );
		JOptionPane.showMessageDialog(m_DialogOwner, text1, ResImg3D.MSG_FITTING_RESULT, JOptionPane.INFORMATION_MESSAGE);
		m_OldGlassPane.setVisible(false);
		if(m_ProgressMonitor != null)
		{
			m_ProgressMonitor.close();
			m_ProgressMonitor = null;			
		}
	}
	
	/**
	 * When switching on, the after model loses its texture and every model with a different image
	 * id is hidden before the map is computed. Without an after group, nothing happens. Switching
	 * off resets the surface colors.
	 */
	public void showDeviationMap(boolean showDeviation)
	{
		if(showDeviation)
		{
			if (getGroupAfter() != null)
			{
				SurfaceModel smAfter = (SurfaceModel)getGroupAfter().getUserData();
				smAfter.setShowTexture(false, null);
				Appearance app = smAfter.getAppearance();
				getGroupAfter().setAppearance(app);
				// Hide other models
				for(SurfaceModel sm : m_SurfaceController.getSurfaceModels())
				{
					if (sm.getImageId() != smAfter.getImageId())
						sm.setVisible(false);
				}
				
				// The panel must be fetched first, because calculateDeviationMap hands its
				// calculator to m_AdjustmentPanel.
				m_AdjustmentPanel = m_SurfaceScanUI.getDeviationMapAdjustmentPanel();
				calculateDeviationMap();
				m_ActionController.updateProFaceOverlays();
			}
		}
		else
		{
			m_SurfaceScanUI.resetSurfaceColors();
		}
	}
	
	public void calculateDeviationMap()
	{
		if (getGroupAfter() == null || getGroupBefore() == null)
		{
			JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_COULD_NOT_CALCULATE_DEVIATION_MAP, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		SurfaceModel smP = (SurfaceModel)getGroupAfter(). getUserData();
		SurfaceModel smX = (SurfaceModel)getGroupBefore().getUserData();
		if(smP == null || smX == null)
			return;

		long timer = System.currentTimeMillis();
		
		// The grid path is taken only when both models are pro-faces and both are grid based.
		// Every other combination, mixed types included, uses the mesh path.
		boolean arePureProfaces = false;
		
		// Grid based pro-face points are laid out in 2D
		if(smP.getType().equals(SurfaceModel.SurfaceType.PROFACE) && smX.getType().equals(SurfaceModel.SurfaceType.PROFACE))
		{
			arePureProfaces = true;
			
			if(smP.isGridBasedProface() == false || smX.isGridBasedProface() == false)
				arePureProfaces = false;
		}
		
		if(arePureProfaces)
		{
			// Grid meshes may hold null entries. The copies keep each null at its index so that
			// positions still match the grid width and height.
			Point3d[] pOrig = smP.getFloatMeshAsDoubleMesh();
			Point3d[] xOrig = smX.getFloatMeshAsDoubleMesh();
			Vector3f[] nOrig = smP.getNormals();
			
			// Copies are transformed, so the world transforms below do not alter the points the
			// models hold.
			Point3f[] p = new Point3f[pOrig.length];
			Point3f[] x = new Point3f[xOrig.length];
			Vector3f[] normals = new Vector3f[nOrig.length];
	
			// Create copies of the model points
			for(int i = 0; i < pOrig.length; i++)
			{
				if(pOrig[i] != null)
					p[i] = new Point3f(pOrig[i]);
			}
			
			for(int i = 0; i < xOrig.length; i++)
			{
				if(xOrig[i] != null)
					x[i] = new Point3f(xOrig[i]);
			}
			
	
			for(int i = 0; i < nOrig.length; i++)
			{
				if(nOrig[i] != null)
					normals[i] = new Vector3f(nOrig[i]);
			}

	
			// Transform the model points to match their correct 3D positions
			Transform3D pTfx = getGroupAfter().getLocalToVirtualWorld();
			Transform3D xTfx = getGroupBefore().getLocalToVirtualWorld();
			
			for(int i = 0; i < p.length; i++)
			{
				if(p[i] != null)
				{
					pTfx.transform(p[i]);
					// The normals array is indexed like p, so it must be at least as long as p.
					// Transform3D.transform on a Vector3f applies only the rotation and scale
					// part, without the translation.
					pTfx.transform(normals[i]);
				}
			}
				
			
			for(int i = 0; i < x.length; i++)
			{
				if(x[i] != null)
					xTfx.transform(x[i]);
			}
			
			// The wait cursor is reset after the try block, so it is restored whether or not
			// construction fails.
			m_SurfaceScanUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			// Generate SurfaceDeviationCalculator
			try
			{
				// Grid sizes are passed as before (x) width and height, then after (p) width and
				// height.
				m_Sdc = new SurfaceDeviationCalculator(normals, p, x, smX.getGridWidth(), smX.getGridHeight(), smP.getGridWidth(), smP.getGridHeight());
				// Set only when the calculator was built, so a failed build keeps the previous
				// model for updateDeviationColors.
				m_SmDeviationA = smP;
				// The grid calculator goes in the second argument; the mesh path below fills the
				// first argument instead.
				m_AdjustmentPanel.initSurfaceDeviationCalculator(null ,m_Sdc);
			}
			catch(Exception ex)
			{
				JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_COULD_NOT_CALCULATE_DEVIATION_MAP, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
				RxLogWriter.LOG.info("SurfaceScanUI:createFittingControlsPanel() - Failed to calculate deviation map  - " + ex.getMessage(), true);
			}
					
			m_SurfaceScanUI.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			
			p = null;
			x = null;
			normals = null;
		}
		else
		{
			// Copying calls new Point3f on every entry without a null check, so these meshes must
			// contain no nulls.
			Point3f[] pOrig = smP.getMesh();
			Point3f[] xOrig = smX.getMesh();
			
			Point3f[] p = new Point3f[pOrig.length];
			Point3f[] x = new Point3f[xOrig.length];
			
			// Create copies of the model points
			for(int i = 0; i < pOrig.length; i++)
				p[i] = new Point3f(pOrig[i]);
			
			for(int i = 0; i < xOrig.length; i++)
				x[i] = new Point3f(xOrig[i]);
			
			// Transform the model points to match their correct 3D positions
			Transform3D pTfx = getGroupAfter().getLocalToVirtualWorld();
			Transform3D xTfx = getGroupBefore().getLocalToVirtualWorld();
			
			for(int i = 0; i < p.length; i++)
			{
				if(p[i] != null)
					pTfx.transform(p[i]);
			}
			
			for(int i = 0; i < x.length; i++)
			{
				if(x[i] != null)
					xTfx.transform(x[i]);
			}			
			
			// Generate SurfaceDeviationCalculator
			try
			{
				// timer holds the time taken when this method started.
				m_SdcF = new SurfaceDeviationCalculatorF(smP, p, smX, x, timer);
				m_SmDeviationA = smP;
				m_AdjustmentPanel.initSurfaceDeviationCalculator(m_SdcF, null);
			}
			catch(Exception ex)
			{
				JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_COULD_NOT_CALCULATE_DEVIATION_MAP, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
				RxLogWriter.LOG.info("SurfaceScanUI:createFittingControlsPanel() - Failed to calculate deviation map  - " + ex.getMessage(), true);
			}
			p = null;
			x = null;
		}
	}
	
	// Applies a new set of deviation colors to the after model's surface
	public void updateDeviationColors(Color3f[] colors)
	{
            // Null colors are ignored. Otherwise colors are written through the after group's
            // current appearance onto m_SmDeviationA, which needs an earlier successful
            // calculateDeviationMap.
            if(colors != null)
            {
                Appearance ap = getGroupAfter().getAppearance();
                m_SmDeviationA.setSurfaceColors(colors,ap);
            }         
	}
	
	/**
	 * Computes the after model's overlay pose as O_before * inverse(W_before) * W_after and stores
	 * it locally and through the imaging proxy. Here W is each group's local-to-world transform.
	 */
	public void saveOverlayOffset()
	{
		if(getGroupAfter() != null && getGroupBefore() != null)
		{
			Transform3D tfxBefore = getGroupBefore().getLocalToVirtualWorld();
			Transform3D tfxAfter = getGroupAfter().getLocalToVirtualWorld();
			
			SurfaceModel smBefore = null;
			SurfaceModel smAfter = null;
			
			// smBefore or smAfter stays null when the user data is not a SurfaceModel; calls made
			// on them inside the try then end in the error dialog.
			if(getGroupBefore().getUserData() != null && getGroupBefore().getUserData() instanceof SurfaceModel)
				smBefore = (SurfaceModel)getGroupBefore().getUserData();

			if(getGroupAfter().getUserData() != null && getGroupAfter().getUserData() instanceof SurfaceModel)
				smAfter = (SurfaceModel)getGroupAfter().getUserData();
			
			ImageController imageController = m_SurfaceController.getImageController();
            if (imageController.imageAvailable())
            {
				// get target overlay to calculate the offset
            	Overlay afterOverlay = imageController.getOverlay(1, smAfter.getImageId());
				// For a pro-face before model the overlay offset is read from the model's own overlay
				
            	Matrix4d overlayOffsetBefore = new Matrix4d();
				// Stays identity unless the before model is a pro-face with an overlay, in which
				// case the result reduces to the before-to-after relative transform.
				overlayOffsetBefore.setIdentity();
				
				try{
            	if(smBefore.getType().equals(SurfaceModel.SurfaceType.PROFACE))
				{
					Overlay beforeOverlay = smBefore.getOverlay();
					if(beforeOverlay != null)
					{
						// Get "matrix" from overlay
						double x = 0, y = 0, z = 0, rot_x = 0, rot_y = 0, rot_z = 0;
						x = beforeOverlay.getX();
				        y = beforeOverlay.getY();
				        z = beforeOverlay.getZ();
				        rot_x = beforeOverlay.getRotX();
				        rot_y = beforeOverlay.getRotY();
				        rot_z = beforeOverlay.getRotZ();

				        // Convert into a matrix
				        Transform3D tfxOverlayOffsetBefore = new Transform3D();
						// setEuler resets the non-rotation elements as for an identity matrix, so
						// the translation must be set after it or it would be lost.
						tfxOverlayOffsetBefore.setEuler(new Vector3d(rot_x, rot_y, rot_z));
						tfxOverlayOffsetBefore.setTranslation(new Vector3d(x,y,z));
						overlayOffsetBefore.setIdentity();
						tfxOverlayOffsetBefore.get(overlayOffsetBefore);
					}
				}
            	
				// Now we can do the actual offset calculation.
				 		
				// Convert the current global transforms into matrices
				tfxBefore.invert();
				Matrix4d matBefore = new Matrix4d();
				// tfxBefore was inverted in place just above, so matBefore is the inverse world
				// transform of the before group.
				tfxBefore.get(matBefore);
				Matrix4d matAfter = new Matrix4d();
				tfxAfter.get(matAfter);
				
				// Get the offset from before to after
				Matrix4d matBeforeToAfter = new Matrix4d();
				matBeforeToAfter.setIdentity();
				// inverse(W_before) * W_after gives the after pose in the before frame. For
				// example, with W_before a +5 x shift and W_after a +8 x shift, the result is a +3
				// x shift.
				matBeforeToAfter.mul(matBefore, matAfter);
				
				// And combine with the original overlay offset. The result should give the offset from the volume to the after mesh 
				Matrix4d overlayOffsetAfter = new Matrix4d();
				// With an identity O_before and the example above, the new overlay gets x = 3 and
				// no rotation.
				overlayOffsetAfter.mul(overlayOffsetBefore, matBeforeToAfter);
				
				// Convert matrix back to the proper format for the overlay
				Vector3d eulerAngles = new Vector3d();
				// Rotation is read back as Euler angles, and translation is taken straight from
				// column 3 (m03, m13, m23).
				RxMatrixUtils.getEulerAngles(overlayOffsetAfter, eulerAngles);

				// Store new values in target overlay and send it to server
				Overlay newAfterOverlay = new Overlay(afterOverlay);
				newAfterOverlay.setX(overlayOffsetAfter.m03);
				newAfterOverlay.setY(overlayOffsetAfter.m13);
				newAfterOverlay.setZ(overlayOffsetAfter.m23);
				newAfterOverlay.setRotX(eulerAngles.x);
				newAfterOverlay.setRotY(eulerAngles.y);
				newAfterOverlay.setRotZ(eulerAngles.z);
				smAfter.setOverlay(newAfterOverlay); 
				try
				{
					newAfterOverlay = imageController.getImagingProxy().updateOverlay(afterOverlay, newAfterOverlay);
				} 				
				catch(Exception e)
				{
					RxLogWriter.LOG.info("SurfaceScanUI:saveOverlayOffset() - Failed to save offset for active overlay (overlay_id=" + 
																		String.valueOf(afterOverlay.getOverlayID()) + ") - " +
															e.getMessage(), true);
				}
				
				// Groupings are cleared and models reloaded only when nothing above threw;
				// otherwise the error dialog is shown instead.
				onRemoveAllGroupings();				
				m_SurfaceController.updateSurfaceModels();
				}catch(Exception e){
					RxLogWriter.LOG.info("SurfaceScanUI:saveOverlayOffset() - Failed to save overlay offset - " + e.getMessage(), true);
					JOptionPane.showMessageDialog(m_DialogOwner, "Failed to save overlay offset: " + e.getMessage(), ResImg3D.MSG_ERROR, JOptionPane.INFORMATION_MESSAGE);
				}
            }
            else{
            	// Reached when the image controller reports no image.
            	JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_RENDERING_IMAGE_HAS_NO_OVERLAY, ResImg3D.MSG_ERROR, JOptionPane.INFORMATION_MESSAGE);
            }
		}
		else
			JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_GROUPS_HAVE_TO_BE_DEFINED, ResImg3D.MSG_ERROR, JOptionPane.INFORMATION_MESSAGE);
	}
	
	
	
}
