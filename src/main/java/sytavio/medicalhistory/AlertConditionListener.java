package sytavio.medicalhistory;

/**
 * Told by the medical history about the patient's alert conditions: the dental ones (D) and the
 * medical ones (M), by their titles.
 */
public interface AlertConditionListener
{
	/**
	 * replayAlerts calls clearAlerts, clearAlertsD and clearAlertsM in that order, then adds the
	 * current titles.
	 */
	public void clearAlerts();

	public void clearAlertsD();

	public void clearAlertsM();

	public void addAlertD(String alert);

	public void addAlertM(String alert);

	public void removeAlertD(String alert);

	public void removeAlertM(String alert);
}
