/*
 * Dialog that reuses DicomStorageDlg as it is: the constructor only reorders its arguments,
 * placing the owner component after the two proxies, and passes null as the superclass's last
 * argument.
 */
package torrotor.dicom;

import java.awt.Component;
import java.util.LinkedList;

import belsatec.imodule.IRxApplication;

import renvitec.dicom.DicomStorageDlg;

import ralradex.iserver.IBaseProxy;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CStudy;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class DicomStorage3DDlg extends DicomStorageDlg
{
    private static final long serialVersionUID = 6421523473404908070L;

    public DicomStorage3DDlg(IRxApplication app, Component owner, IBaseProxy baseProxy, IImagingProxy imgProxy,
	    CPatient patient, CUser user, CDicomAe modality, String clientTitle,
	    LinkedList<CDecodedImage> decodedImagesData, CStudy study)
    {
        // The superclass takes owner fourth, after baseProxy and imgProxy, so the order here
        // differs from this constructor's own parameter list.
        super(app, baseProxy, imgProxy, owner, patient, user, modality, clientTitle, decodedImagesData, study, null);
    }
}
