/*
 * Open actions for cloud package content, covering patients, 2D and 3D images, attachments,
 * CAD/CAM, ortho and smile design cases, and surface model display.
 */
package sellemex.cloud;

import java.util.ArrayList;
import java.util.LinkedList;

import sellemex.types.CCloudCase;
import sellemex.types.CImage;

import solmetra.types.CPatient;

public interface ICloudPackageInputHandler {

    public void openPatient(CPatient a_pat);

    public void open2dImages(CPatient a_pat, int a_tagid);

    /**
     * The open2dImages overloads select images either by a tag id or by an explicit list of image
     * ids.
     */
    public void open2dImages(CPatient a_pat, ArrayList<Integer> a_imageIds);

    public void open3dCaseImage(CCloudCase a_cloudCase);

    public void open3dCaseImage(CImage a_imageInfo, LinkedList<CImage> a_allOpenableInfos, CPatient a_pat);

    public void openAttachment(CImage a_attInfo);

    public void openCadCamCase(CPatient a_pat);

    public void openOrthoCase(CPatient a_pat, ArrayList<Integer> a_imageIds);

    public void openSmileDesignCase(CPatient a_pat, ArrayList<Integer> a_imageIds);

    /**
     * Links the handler back to its view; this is the counterpart of
     * ICloudCaseView.setInputHandler.
     */
    public void setParentView(ICloudCaseView a_mainView);

    public void onDownloadImportOpen(final boolean downloadOnly, final CCloudCase cloudCase);

    public void displayModels(LinkedList<CImage> surfaceModels, boolean showInScanner);
}
