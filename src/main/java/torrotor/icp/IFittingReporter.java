package torrotor.icp;

import javax.vecmath.Matrix4d;

/**
 * Used by the ICP class to report intermediate and final results
 */

public interface IFittingReporter {
	/**
	 * This method gets called once the ICP algorithm completed an ICP iteration with a new intermediate result.
	 * @param inter_iteration Current iteration count 
	 * @param inter_err Current MSE error
	 * @param inter_result Current transformation matrix 
	 */
	public void reportIntermediateResult(int inter_iteration, double inter_err, Matrix4d inter_result);
	
	/**
	 * This method gets called once the ICP algorithm completed with the final result.
	 * @param final_iteration Iteration count
	 * @param final_err MSE error
	 * @param final_result Final transformation matrix 
	 */
	public void reportFinalResult(int final_iteration, double final_err, Matrix4d final_result);
}
