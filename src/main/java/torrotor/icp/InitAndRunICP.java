/*
 * Fits the "after" point set onto the "before" point set and shows the result by updating the
 * after scene transform group. onFitAfterToBefore thins the point sets, moves the before points by
 * the before group's transform, and runs ICP from the after group's current transform. As the ICP
 * reporter, this object writes each intermediate and final matrix back to the after group. Call
 * setSettings and setActionController before fitting, because a fit clears both point sets.
 */
package torrotor.icp;

import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import torrotor.panoramic.ActionController;

public class InitAndRunICP implements IFittingReporter {
	
	private ICP icp_;
	private ActionController actionController_;

	private Point3d[] before_;
	private Point3d[] after_;

	private TransformGroup beforeTfxGroup_;
	private TransformGroup afterTfxGroup_;
	
	//ICP settings
	private boolean useEverySecondPoint_ = false;
	private int iterations_ = 500;
	private int overlap_ = 95;
	
	public InitAndRunICP(	Point3d[] before, Matrix4d beforeOrientation, TransformGroup beforeTfxGroup, 
							Point3d[] after, Matrix4d afterOrientation, TransformGroup afterTfxGroup) {
		// Keep point sets
		before_ = before;
		after_ = after;
		
		afterTfxGroup_ = afterTfxGroup;
		beforeTfxGroup_ = beforeTfxGroup;
		
	}

	public void setActionController(ActionController actionController) {
		actionController_ = actionController;
	}

	public void setSettings(boolean useEverySecondPoint, int iterations, int overlap) {
		useEverySecondPoint_ = useEverySecondPoint;
		iterations_ = iterations;
		overlap_ = overlap;
		
	}

	public double onFitAfterToBefore(boolean separateThread) {
		double mse = -1;
		if ((before_ != null) && (after_ != null)) {
			
			// Thin out the after set so it is not larger than the before set
			if (after_.length > before_.length) { //shrink
				// Integer division keeps the stride at least 1. For example, 1000 after points and
				// 300 before points give delta 3, so 299 points are taken from indices 0, 3, …,
				// 894.
				int delta = after_.length/before_.length;
				Point3d[] afterDecreased = new Point3d[before_.length-1];
				for (int i = 0, j = 0; i < afterDecreased.length; i++, j += delta) {
					afterDecreased[i] = after_[j];
				}
				after_ = afterDecreased;
			}
			
			if (useEverySecondPoint_) {
				if (after_.length > 1) {
					// Rounding up keeps the last even index. A set of 5 points gives 3 entries,
					// from indices 0, 2 and 4.
					Point3d[] pHalf = new Point3d[(int) Math.ceil(after_.length / 2.0)];
					for (int i = 0; i < after_.length; i+=2) {
						pHalf[i/2] = after_[i];
					}
					after_ = pHalf;
				}
				if (before_.length > 1) {
					Point3d[] mHalf = new Point3d[(int) Math.ceil(before_.length / 2.0)];
					for (int i = 0; i < before_.length; i+=2) {
						mHalf[i/2] = before_[i];
					}
					before_ = mHalf;
				}
			}
			
			// Stops when the mean square error reaches 0.005 or the relative change reaches 1e-14,
			// and reports progress to this object.
			icp_ = new ICP(iterations_, 0.005d, 0.00000000000001d, this);

			final Matrix4d resultMatrix = new Matrix4d();
			final Point3d[] afterFinal = after_;
			final Point3d[] beforeFinal = before_;

			Transform3D initTfx = new Transform3D();
			afterTfxGroup_.getTransform(initTfx);
			final Matrix4d initMat = new Matrix4d();
			initTfx.get(initMat);
			
			Transform3D beforeTfx = new Transform3D();
			beforeTfxGroup_.getTransform(beforeTfx);
			final Matrix4d beforeMat = new Matrix4d();
			beforeTfx.get(beforeMat);
			// Transforms the caller's before Point3d objects in place, so they are left in scene
			// coordinates afterwards.
			for (int i = 0; i < before_.length; i++) {
				beforeTfx.transform(before_[i]);
			}

			Thread fittingThread = new Thread("ICP Thread") {
				@Override
				public void run() {
					// The overlap percent becomes a fraction, so 95 gives 0.95. Any exception,
					// such as an overlap below 50%, is swallowed and leaves the result unreported.
					try { icp_.doICP(afterFinal, beforeFinal, initMat, resultMatrix, overlap_/100d); } catch (Exception e) { }
				} 
			};
			
			// When run asynchronously this returns -1 at once, and results arrive only through the
			// reporter callbacks on the ICP thread.
			if (separateThread) {
				fittingThread.start();
			}
			else {
				fittingThread.run();
				mse = icp_.getMSEError();
			}
			
			// Because the sets are cleared, a later call on this object skips fitting and returns
			// -1.
			after_ = null;
			before_ = null;
		}
		return mse;
	}
	
	@Override
	public void reportIntermediateResult(int inter_iteration, double inter_err, Matrix4d inter_result) {
		// A zero determinant marks a singular matrix, which is not applied to the scene.
		if ((inter_result != null) && (inter_result.determinant() != 0)) {
			Matrix4d shapeTransform = new Matrix4d(inter_result);
			afterTfxGroup_.setTransform(new Transform3D(shapeTransform));
		}
	}

	@Override
	public void reportFinalResult(int final_iteration, double final_err, Matrix4d final_result) {

		if (final_result.determinant() != 0) {
			Matrix4d shapeTransform = new Matrix4d(final_result);
			afterTfxGroup_.setTransform(new Transform3D(shapeTransform));
			
			// Inform the plan model that the fitting matrix to the post op occlusion has changed
			if (actionController_ != null)
				actionController_.getImplantPlanModel().fittingMatrixToPostOpOcclusionChanged();
		}
	}
}
