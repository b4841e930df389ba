package belsatec.cloud;

import java.io.File;
import java.util.LinkedList;

import belsatec.imodule.IRxApplication;

import sellemex.tools.ExportCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Export services for building cloud packages. It writes image info files, checks export approval,
 * and exports 3D cases, STL/Proface data and DICOM images.
 */
public interface ICloudSteward {
  
  /**
   * Write a image data file with all the info about the image
   * @param image
   * @param infofilefullpath
   * @param extra_patient
   * @param extra_text
   * @param writeInfo
   * @param extra_imagemd5
   * @param approvalForExport
   */
  public void writeImageInfoFile(CDecodedImage image, String infofilefullpath, CPatient extra_patient, 
                                 String extra_text, boolean writeInfo, String extra_imagemd5, CUser approvalForExport); 

  /**
   * checks approval for exporting
   * @param checkForCad
   * @return the user approving the export
   */
  public CUser getCUserApprovalForExport(boolean checkForCad);
    
  /**
   * Tells the user that a CAD/CAM export was refused. It takes no arguments, so the message cannot
   * name the case or the user.
   */
  public void showCadcamExportDeniedMsg();
  
  /**
   * Export a case for cloud package
   * @param packagetype
   * @param path
   * @param info
   * @param overwrite
   * @return
   */
  public LinkedList<String> export3x3DforCloudPackage(String packagetype, String path, ExportCase info, boolean overwrite);

  /**
   * Export STL or Proface from CImage for cloud package
   * @param packagetype
   * @param image
   * @param path
   * @param overwrite
   * @return
   */
  public String exportStlOrProfaceToCloudPackage(String packagetype, CImage image, String path, boolean overwrite);

  /**
   * 
   * @param patient
   * @param rxapplication
   * @param image
   * @param exportFile
   * @param path
   * @param with_annots
   * @param is_2x2_image
   */
  public void exportDicomImage(CPatient patient, IRxApplication rxapplication, CDecodedImage image, File exportFile, String path, boolean with_annots, boolean is_2x2_image);

}
