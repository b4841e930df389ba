package renvitec.admin;

import java.awt.Component;
import java.awt.Frame;

import belsatec.res.AdmText;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;

/**
 * Settings of a DICOM worklist AE: default modality, whether the patient ID conflict dialog
 * is hidden and whether queries go through the server.
 */
@SuppressWarnings("serial")
public class DicomWorklistSetupDlg extends DicomAeSetupDlg
{
	public DicomWorklistSetupDlg(Frame owner, Component source, String title, IImagingProxy imagingProxy, CDicomAe cae)
	{
		super(owner, source, title, imagingProxy, cae);
	}

	@Override
	protected void addRows()
	{
		addTextField(CDicomAe.ATW_DEFAULT_MODALITY, AdmText.L_DEFAULT_MODALITY, false);
		addCheckBox(CDicomAe.ATW_HIDE_ID_CONFLICT_DLG, AdmText.L_HIDE_PATIENT_ID_CONFLICT_DLG);
		addCheckBox(CDicomAe.ATW_VIA_SERVER, AdmText.L_COMMUNICATE_THROUGH_SERVER);
	}
}
