package renvitec.admin;

import java.awt.Component;
import java.awt.Frame;

import belsatec.res.AdmText;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;

/**
 * Settings of a DICOM query/retrieve AE: which AE title is used, for which patients queries run,
 * deletion of retrieved data after some days and whether queries go through the server.
 */
@SuppressWarnings("serial")
public class DicomQRSetupDlg extends DicomAeSetupDlg
{
	public DicomQRSetupDlg(Frame owner, Component source, String title, IImagingProxy imagingProxy, CDicomAe cae)
	{
		super(owner, source, title, imagingProxy, cae);
	}

	@Override
	protected void addRows()
	{
		addCheckBox(CDicomAe.ATQR_USE_SERVER_AET, AdmText.L_USE_ROMEXIS_SERVER_AET);
		addCheckBox(CDicomAe.ATQR_ONLY_FOR_CURRENT_PATIENT, AdmText.L_ALLOW_ONLY_FOR_CURRENT_PATIENT);
		addCheckBox(CDicomAe.ATQR_AUTOMATIC_FOR_PMBRIDGE_PATIENT, AdmText.L_AUTOMATIC_FOR_PMBRIDGE_PATIENT);
		addCheckBox(CDicomAe.ATQR_DELETE_OLD, AdmText.L_QR_DELETE_RETRIEVED_AFTER);
		addTextField(CDicomAe.ATQR_DELETE_AFTER_NDAYS, AdmText.L_SC_DAYS, true);
		addCheckBox(CDicomAe.ATQR_VIA_SERVER, AdmText.L_COMMUNICATE_THROUGH_SERVER);
	}
}
