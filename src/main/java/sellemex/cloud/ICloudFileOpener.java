/*
 * Callbacks for opening cloud content. Only openCadcamCaseList reports a result, returning a
 * boolean, while the other openers return nothing.
 */
package sellemex.cloud;

import java.util.ArrayList;

import sellemex.types.CCloudCase;

import solmetra.types.CPatient;

/**
 * Provides access to methods related to opening cloud file.
 */
public interface ICloudFileOpener {

    public void open2dImages2(CPatient a_pat, ArrayList<Integer> a_imageIds);

    public void open3dCaseImage(CCloudCase a_imgInfo, CPatient a_pat);

    public void openSmileDesignCase(CPatient a_pat);

    public boolean openCadcamCaseList(String a_filename, String a_tag);
}
