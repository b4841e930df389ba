/*
 * Captures images one at a time into a dialog that holds only a preview panel, with the image type
 * chosen from the device type. The driver is armed by a window listener added in the constructor.
 * Each ready image is saved with a default ImageInfo and linked to the first free plan entry of
 * that type, if there is one. Missed images are ignored.
 */
package renvitec.capture;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;

import javax.swing.BorderFactory;

import valroro.types.CWorklistEntry;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImagingPlan;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.PlanImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;

import branovo.DidapiWrapper;

/**
 * Captures panorama / ceph images using the didapi driver.
 */
public class DidapiCapturePanDlg extends DidapiCaptureDlg
{
  /**
   * Used as the image type when searching the plan and to choose the series modality.
   */
  private int m_ImageType; // 2 for device type 2, otherwise 1

  // Constructor
  public DidapiCapturePanDlg(final Frame frameOwner, final String title,
      final IImagingProxy imagingProxy, final CPatient cpatient, final boolean isPregnant,  
	  final CWorklistEntry worklistEntry,  final CUser cuser, int clientWsID,
	  final CImagingPlan cimagingPlan, final DidapiWrapper didapiWrapper, 
	  final short nDeviceType, final short resolutionMode, boolean bDicomLicensed,  
	  boolean autoclose)
  {
    super(frameOwner, title, imagingProxy, cpatient, isPregnant, worklistEntry, 
    		 cuser, clientWsID, cimagingPlan, didapiWrapper, nDeviceType, 
    		 resolutionMode, bDicomLicensed);
    m_autoCloseDialogAfterCapture = autoclose;
    m_CImagingPlan = cimagingPlan;
    // For example, device type 2 gives 2; any other type, including 3, gives 1.
    m_ImageType = nDeviceType == 2 ? 2 : 1;
    m_encryptedPatientID = DidapiTools.getBytesForPatientNameAndID(cpatient);
    create_GUI(frameOwner);
    addWindowListener(new DidapiCaptureDlg.DCaptureAdapter());
    
    // The modality is PX, or DX for image type 2. It is applied only when MPPS, the license, a
    // worklist entry and a series are all present.
    String strModality = "PX";
	if ( m_ImageType == 2 )
		strModality = "DX";
	
	//Set the proper modality for MPPS messaging
	if ( m_MppsEnabled && bDicomLicensed && worklistEntry != null && m_CSeries != null)
		m_CSeries.getSeries().setModality(strModality);
  }
  
  // Create GUI
  private void create_GUI(final Frame frameOwner)
  {
    m_PreviewPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
    add(m_PreviewPanel, BorderLayout.CENTER);
  }

  // Events
  @Override
  protected void onOK()
  {
    super.onOK();
    // smartPan_done runs after the base OK handling and only when a driver wrapper exists.
    if ( m_DidapiWrapper != null )
      m_DidapiWrapper.smartPan_done();
  }
  
  @Override
  protected void onCancel()
  {
    super.onCancel();
  }

  //didapi
  @Override
  protected void imageReady()
  {
    // planImage stays null when there is no plan or no free entry; the ImageInfo keeps its default
    // values.
    PlanImage planImage = null;
    if ( m_CImagingPlan != null )
      planImage = m_CImagingPlan.findFreeImage(m_ImageType, 0, 0);
    ImageInfo imageInfo = new ImageInfo();
    saveImage(imageInfo, planImage);
  }
  
  @Override
  protected void imageMissed()
  {
    // not neccessary for pan
  }
}
