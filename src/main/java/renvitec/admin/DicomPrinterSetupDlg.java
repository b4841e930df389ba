package renvitec.admin;

import java.awt.Component;
import java.awt.Frame;

import belsatec.res.AdmText;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;

/**
 * Settings of a DICOM printer AE: film orientation and size, magnification and smoothing,
 * header/footer/annotation text heights, margins and whether printing goes through the server.
 */
@SuppressWarnings("serial")
public class DicomPrinterSetupDlg extends DicomAeSetupDlg
{
	public DicomPrinterSetupDlg(Frame owner, Component source, String title, IImagingProxy imagingProxy, CDicomAe cae)
	{
		super(owner, source, title, imagingProxy, cae);
	}

	@Override
	protected void addRows()
	{
		addComboBox(CDicomAe.ATP_ORIENTATION, AdmText.L_ORIENTATION, new String[] { "PORTRAIT", "LANDSCAPE" });
		addComboBox(CDicomAe.ATP_FILM_SIZE_ID, AdmText.L_FILM_SIZE, new String[] { "8INX10IN", "10INX12IN", "10INX14IN",
				"11INX14IN", "14INX14IN", "14INX17IN", "24CMX24CM", "24CMX30CM", "A4", "A3" });
		addComboBox(CDicomAe.ATP_MAGNIFICATION_TYPE, AdmText.L_MAGN_TYPE, new String[] { "REPLICATE", "BILINEAR", CDicomAe.MAGN_CUBIC, "NONE" });
		addTextField(CDicomAe.ATP_MAGNIFICATION_FACTOR, AdmText.L_MAGN_FACTOR, false);
		addTextField(CDicomAe.ATP_SMOOTHING_TYPE, AdmText.L_SMOOTHING_TYPE, false);
		addTextField(CDicomAe.ATP_HEADER_TEXT_HEIGHT, AdmText.L_HEADER_HEIGHT, true);
		addTextField(CDicomAe.ATP_FOOTER_TEXT_HEIGHT, AdmText.L_FOOTER_HEIGHT, true);
		addTextField(CDicomAe.ATP_ANNOTATION_TEXT_HEIGHT, AdmText.L_ANNOTATION_HEIGHT, true);
		addCheckBox(CDicomAe.ATP_INCLUDE_MARGINS, AdmText.L_FILM_BOX);
		addCheckBox(CDicomAe.ATP_VIA_SERVER, AdmText.L_COMMUNICATE_THROUGH_SERVER);
	}
}
