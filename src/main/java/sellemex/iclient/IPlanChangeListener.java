/*
 * Callback that is handed a CImagingPlan after it changes.
 */
package sellemex.iclient;

import sellemex.types.CImagingPlan;

public interface IPlanChangeListener {

	public void imagingPlanChanged(CImagingPlan changedPlan);
}
