/*
 * Prepares one MPPS message, either N-CREATE or N-SET, and sends it to a DICOM MPPS entity on a
 * background daemon thread, retrying as configured. The constructor supplies a fallback worklist
 * entry and reads the retry settings. It then fills the performed procedure step with start data
 * for a create, or end data for an update. startThread runs runMppsSender once: it records an
 * activity through the proxy when one is given, then calls sendMppsMessage until it succeeds,
 * termination is requested or the attempts run out. The outcome is kept in flags read through
 * getCreateOK and getSetOK.
 */
package valroro.pmdicom;

import com.lansazo.utils.RxDBLogWriter;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import valroro.service.DcmImage;
import valroro.service.DcmMppsScu;
import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import valroro.types.PerformedProcedureStep;
import valroro.types.Series;

import sellemex.tools.DicomTools;
import sellemex.types.CDicomActivity;
import sellemex.types.CDicomAe;
import sellemex.types.CStudy;

import zendania.iserver.IRomexisProxy;

import solmetra.types.CPatient;

public class MppsSenderThread
{
	/**
	 * Set by interruptThread and checked before each attempt in the send loop.
	 */
	private boolean m_Terminate;
	private Thread m_Thread;
	private CDicomAe m_MppsAE;
	private String m_CallingAeTitle;
	private PerformedProcedureStep m_PerformedProcedureStep;
	private int m_MaxNumRetries;
	private int m_RetryIntervalS;
	private int m_MessageType;
	private String m_DiscontinuationCode;

	protected CDicomAe m_CAe = null;

	/**
	 * Set only after a successful send of the matching message type, so both stay false if every
	 * attempt fails.
	 */
	protected boolean m_MppsCreateOk = false;
	protected boolean m_MppsSetOk = false;

	protected CStudy m_CStudy = null;
	protected CSeries m_CSeries = null;
	CWorklistEntry m_WorklistEntry = null;
	CPatient m_CPatient = null;

	protected final int m_ClientWsID;
	
	public MppsSenderThread(final int MessageType, 
			final String DiscontinuationCode, 
			PerformedProcedureStep pps, 
			CPatient cpatient, 
			CWorklistEntry worklistEntry, 
			final CStudy cstudy, 
			final CSeries cseries, 
			final int clientWsID, 
			final CDicomAe mppsAE)
	{
		m_MessageType = MessageType;
		m_DiscontinuationCode = DiscontinuationCode;
		m_PerformedProcedureStep = pps;
		m_MppsAE = m_CAe;
		m_CPatient = cpatient;
		m_WorklistEntry = worklistEntry;
		m_CStudy = cstudy;
		m_CSeries = cseries;
	
		m_ClientWsID = clientWsID;
		m_MppsAE = mppsAE;

		m_MaxNumRetries = 1;
		m_RetryIntervalS = 3;
		m_CallingAeTitle = CLocalSettings.getDefaultClientAeTitle(m_ClientWsID);
		CWorklistEntry wle = m_WorklistEntry;
		
		// Without a worklist entry, a fallback is built from the study UID and the series
		// modality; m_CSeries is dereferenced here, so it must not be null in that case.
		if (wle == null) {
			
			wle = new CWorklistEntry();

			if (m_CStudy != null) {
				wle.setStudyInstanceUID(m_CStudy.getStudy().getStudyInstanceUID());
			}

			Series series = m_CSeries.getSeries();
			wle.setModality(series.getModality());
			m_WorklistEntry = wle;
		}

		// setting 193: number of send attempts
		m_MaxNumRetries = RxSettings.getGN(RxSettings.KEY_GN_DICOM_MPPS_MAX_RETRY, 1);
		// A setting below 1 falls back to 1, so the send loop always makes at least one attempt.
		if (m_MaxNumRetries < 1) {
			m_MaxNumRetries = 1;
		}

		// setting 194: seconds between send attempts
		m_RetryIntervalS = RxSettings.getGN(RxSettings.KEY_GN_DICOM_MPPS_RETRY_DELAY, 3);
		// A value below 1 becomes 3, so a setting of 0 gives 3000 ms between attempts.
		if (m_RetryIntervalS < 1) {
			m_RetryIntervalS = 3;
		}
		
		// Any message type other than N_CREATE is prepared as an N-SET update.
		if (m_MessageType == DcmMppsScu.N_CREATE) {
			createPps();
		}
		else {
			updatePps();
		}
	}
	
	/**
	 * Returns without touching the step when there is no patient. Start date and time come from
	 * the study when present, otherwise from the series, so one of the two must be non-null. The
	 * step ID is the current time as an int.
	 */
	protected void createPps()
	{
		String uid = null;

		if (m_CPatient == null) {
			RxLogWriter.LOG.debug("createPp: No patient");
			return;
		}

		uid = DicomTools.generateUID(m_CPatient.getPersonID());
		m_PerformedProcedureStep.setPpsInstanceUID(uid);

		m_PerformedProcedureStep.setPerformedStationName(CLocalSettings.getDefaultStationName());
		m_PerformedProcedureStep.setPerformedStationAeTitle(m_CallingAeTitle);
		m_PerformedProcedureStep.setPerformedLocation(CLocalSettings.getDefaultDepartmentName());

		if (m_CStudy != null) {
			m_PerformedProcedureStep.setStartDate(m_CStudy.getStudy().getStudyDate());

			m_PerformedProcedureStep.setStartTime(RxTimeTools.getTimeWithoutMilliseconds(
					m_CStudy.getStudy().getStudyTime()));
		}
		else {
			final Series ser = m_CSeries.getSeries();
			m_PerformedProcedureStep.setStartDate(ser.getSeriesDate());
			m_PerformedProcedureStep.setStartTime(ser.getSeriesTime());
		}

		m_PerformedProcedureStep.setStepStatus("IN PROGRESS");
		int time = RxTimeTools.getTimeInt();
		m_PerformedProcedureStep.setStepID(Integer.toString(time));
	}
	
	protected void updatePps()
	{
		// A null step leaves nothing to update; the send still runs with it as is.
		if (m_PerformedProcedureStep == null) {
			RxLogWriter.LOG.debug("updatePps: Performed procedure step out of sync!");
			return;
		}

		// A non-null code marks the step DISCONTINUED and stores it as the reason; null means
		// COMPLETED.
		if (m_DiscontinuationCode != null) {
			m_PerformedProcedureStep.setStepStatus("DISCONTINUED");
			m_PerformedProcedureStep.setDiscontinuationReason(m_DiscontinuationCode);
		}
		else {
			m_PerformedProcedureStep.setStepStatus("COMPLETED");
		}

		int date = RxTimeTools.getDateInt();
		m_PerformedProcedureStep.setEndDate(date);
		int time = RxTimeTools.getTimeInt();
		m_PerformedProcedureStep.setEndTime(RxTimeTools.getTimeWithoutMilliseconds(time));
	}

	public void startThread(final IRomexisProxy proxy)
	{
		// Only the first call creates and starts a thread; later calls do nothing.
		if (m_Thread == null) {
			// Runs one below the caller's priority, clamped at MIN_PRIORITY: caller 5 gives 4,
			// caller 1 gives 0, which is raised to 1.
			int priority = Thread.currentThread().getPriority() - 1;
			priority = Math.max(priority, Thread.MIN_PRIORITY);
			Runnable adapter = new Runnable() {
				public void run()
				{
					runMppsSender(proxy);
				}
			};
			
			m_Thread = new Thread(adapter, "MPPS Sender");
			m_Thread.setPriority(priority);
			// As a daemon, the sender does not keep the JVM alive once other threads end.
			m_Thread.setDaemon(true);
			m_Thread.start();
		}
	}

	public void interruptThread()
	{
		// The flag is set before the interrupt. Once the interrupt cuts the sleep short, the loop
		// condition sees the flag and exits.
		m_Terminate = true;

		if (m_Thread != null) {
			m_Thread.interrupt();
		}
	}

	/**
	 * Can also be called directly, and then runs on the caller's thread.
	 */
	public void runMppsSender(final IRomexisProxy proxy)
	{
		final DcmMppsScu mppsScu = new DcmMppsScu();

		int numRetry = 0;

		final String dicomCommand = (m_MessageType == DcmMppsScu.N_CREATE) ? "N-CREATE (MPPS)" : "N-SET (MPPS)";
		
		CDicomActivity activity = null;

		// An activity is created and logged only when a proxy is given; the later activity updates
		// check for it.
		if (proxy != null) {
			
			activity = DcmImage.createDicomActivity(dicomCommand, 
					m_CallingAeTitle, 
					m_MppsAE, 
					"127.0.0.1", 
					0, 
					1, 
					null, 
					m_CPatient, 
					1);

			if (m_PerformedProcedureStep != null) {
				activity.setSOPClassUID("1.2.840.10008.3.1.2.3.3");
			}

			activity = DcmImage.insertDicomActivity(activity, proxy);
			
			final String calledAET = (m_MppsAE != null) ? m_MppsAE.getAe().getAeTitle() : "";
			RxDBLogWriter.writeLogMsg(proxy, "Sending MPPS call (" + dicomCommand + ") to " + calledAET + ".", 2, activity, null);
		}

		boolean success = false;

		// With m_MaxNumRetries = 2, attempts run with numRetry 0 and 1 unless one succeeds first.
		while ((!success) && (!m_Terminate) && (numRetry < m_MaxNumRetries)) {
			
			try {
				
				success = mppsScu.sendMppsMessage(	m_MppsAE,
						m_CallingAeTitle,
						m_WorklistEntry, 
						m_CStudy, 
						m_PerformedProcedureStep,
						m_MessageType, m_CSeries);

				if (success) {
					if (m_MessageType == DcmMppsScu.N_CREATE) {
						m_MppsCreateOk = true;
					}
					else {
						m_MppsSetOk = true;
					}
				}
			} 
			catch (final Throwable e) {
				
				// the first failure goes to the activity log when there is one, everything else to the output log
				if ((activity != null) && (proxy != null) && (numRetry == 0)) {
					RxDBLogWriter.writeLogMsg(proxy, "Failed to send MPPS message: " + e.toString(), 4, activity, null);
				}
				else {
					if (numRetry == 0) {
						RxLogWriter.LOG.error("Failed to send MPPS message" , e);
					}
					else {
						RxLogWriter.LOG.debug("Failed to send MPPS message\n" + e);
					}
				}
			}

			// Counts only failures. A sleep follows every failed attempt, including the last, so
			// one failed attempt still waits m_RetryIntervalS seconds before the loop ends.
			if (!success) {
				numRetry++;
				try {
					Thread.sleep(1000 * m_RetryIntervalS);
				} catch (final Exception e) {}
			}
		}

		// When an activity exists, it is finished with status 8 and a level-2 message on success,
		// or status 9 and a level-4 message on failure.
		if (success) {
			if (m_MessageType == DcmMppsScu.N_CREATE) {
			}
			RxLogWriter.LOG.debug("MPPS message sent successfully");
			if ((activity != null) && (proxy != null)) {
				DcmImage.updateActivityFinished(8, activity, proxy);
				RxDBLogWriter.writeLogMsg(proxy, "MPPS message sent successfully", 2, activity, null);
			}
		}
		else {
			RxLogWriter.LOG.debug("Failed to send MPPS message");
			if ((activity != null) && (proxy != null)) {
				DcmImage.updateActivityFinished(9, activity, proxy);
				RxDBLogWriter.writeLogMsg(proxy, "Failed to send MPPS message", 4, activity, null);
			}
		}
	}
	
	/**
	 * Stays false until an N-CREATE send succeeds on the sender thread.
	 */
	public boolean getCreateOK()
	{
		return m_MppsCreateOk;
	}

	public boolean getSetOK()
	{
		return m_MppsSetOk;
	}
}
