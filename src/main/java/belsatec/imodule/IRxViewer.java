/*
 * Declares a viewer's Swing main frame, its dialogs for opening DICOM directories, DCM files and
 * cloud zips, and patient and image creation.
 */
package belsatec.imodule;

import javax.swing.JFrame;

import sellemex.types.CImage;

import solmetra.types.CPatient;

public interface IRxViewer {

	public JFrame getMainFrame();

	public void showOpenDicomDirDialog();

	public void showOpenDcmDialog();

	public CPatient createPatient(CPatient cpatient);

	public int insertImage(CImage cimage, CPatient cpatient);

	public void showOpenCloudZipDialog();
}
