package renvitec.admin;

import java.awt.Component;
import java.awt.Frame;

import belsatec.res.AdmText;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;

/**
 * Settings of a DICOM storage AE: what is sent (processed images, annotations, rotation),
 * storage commitment (on, mode and timeout), forced SOP classes and modalities, and whether sending goes
 * through the server.
 */
@SuppressWarnings("serial")
public class DicomStorageSetupDlg extends DicomAeSetupDlg
{
	public DicomStorageSetupDlg(Frame owner, Component source, String title, IImagingProxy imagingProxy, CDicomAe cae)
	{
		super(owner, source, title, imagingProxy, cae);
	}

	@Override
	protected void addRows()
	{
		addCheckBox(CDicomAe.ATS_SEND_PROCESSED_IMAGES, AdmText.L_SEND_WITH_PROCESSING);
		addCheckBox(CDicomAe.ATS_SEND_ANNOTATIONS, AdmText.L_SEND_WITH_ANNOTATIONS);
		addCheckBox(CDicomAe.ATS_SEND_ROTATED_IMAGES, AdmText.L_SEND_WITH_ROTATION);
		addCheckBox(CDicomAe.ATS_REUSE_ASSOC_FOR_SF, AdmText.L_REUSE_ASSOCIATION_FOR_SF);
		addCheckBox(CDicomAe.ATS_SC_ENABLED, AdmText.L_SC_ENABLED);
		addCheckBox(CDicomAe.ATS_SC_TWO_ASSOC_MODE, AdmText.L_SC_TWO_ASSOCIATION_MODE);
		addCheckBox(CDicomAe.ATS_SC_THREADED_MODE, AdmText.L_SC_THREADED_MODE);
		addTextField(CDicomAe.ATS_SC_TIMEOUT, AdmText.L_SC_TIMEOUT, true);
		addCheckBox(CDicomAe.ATS_FORCE_SOP_CLASS, AdmText.L_FORCE_SOP_CLASSES);
		addCheckBox(CDicomAe.ATS_FORCE_MODALITY, AdmText.L_FORCE_MODALITIES);
		addCheckBox(CDicomAe.ATS_VIA_SERVER, AdmText.L_COMMUNICATE_THROUGH_SERVER);
	}
}
