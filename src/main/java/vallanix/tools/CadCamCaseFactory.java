/*
 * Builds a model-analyzer CadCamCaseObj from an ortho case image. The case holds the other members
 * of the case's image group, a freshly loaded copy of the case image, and order-form PDFs found
 * two levels down through attribute-linked binary images. generateFromOrthoCase calls
 * fetchChildBinaryCImagesBySubtype twice: once on the case for the first-level binaries, then on
 * each of those for the PDFs. All lookups go through the supplied IImagingProxy. Failures in the
 * PDF search are logged and skipped, so the case object is still built.
 */
package vallanix.tools;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;

import ralradex.tools.RxLogWriter;

import sellemex.cadcam.CadCamCaseObj;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageGroupElem;
import sellemex.typesg.ImageInfo;

public class CadCamCaseFactory {
  public static CadCamCaseObj generateFromOrthoCase(CImage caseImage, IImagingProxy ip) throws Exception {
    var stlImages = new LinkedList<CImage>();
    // Every element of the case's first image group of this type is loaded as a model image,
    // except the case itself; elements for which the proxy returns null are left out.
    CImageGroup group = caseImage.getFirstImageGroupByType(4);
    for (ImageGroupElem elem : group.getGroupElements()) {
      if (elem.getImageID() == caseImage.getImageID()) {
        continue; //don't add orhto case itself 
      }
      var tmpImageInfo = new ImageInfo();
      tmpImageInfo.setImageID(elem.getImageID());
      var modelData = ip.getCImage(tmpImageInfo, false, false);
      if (modelData != null) {
        stlImages.add(modelData);
      }
    }
    // The case image is reloaded through the proxy, and this loaded copy is what the case object
    // wraps.
    var tempCimage = ip.getCImage(caseImage.getImageInfo(), false, false);
    var orderFormPDFs = new ArrayList<CImage>();
    ArrayList<CImage> xmlBinCimages = null;
    try {
      // An exception here is logged and leaves the list null, so the case is built with no order
      // forms.
      xmlBinCimages = fetchChildBinaryCImagesBySubtype(ip, caseImage, 140); // binary CImage
    } catch (Exception e1) {
      RxLogWriter.LOG.catching(e1);
    }
    if (xmlBinCimages != null) { // found
      for (var xmlBinCimage : xmlBinCimages) {
        try {
          var pdfList = fetchChildBinaryCImagesBySubtype(ip, xmlBinCimage, 141); // binary CImage
          if (pdfList != null && !pdfList.isEmpty()) {
            // Only the first matching child of each first-level binary is taken, so each one adds
            // at most one PDF.
            orderFormPDFs.add(pdfList.get(0)); // only the first one is used
          }
        } catch (Exception e) {
          RxLogWriter.LOG.catching(e);
        }
      }
    }
    var caseObj = new CadCamCaseObj(tempCimage, stlImages, orderFormPDFs, false);
    caseObj.setType(CadCamCaseObj.Type.ModelAnalyzer);
    return caseObj;
  }

  /**
   * Finds binary images linked to caseIm by an attribute whose integer value is caseIm's image ID.
   * Each matching attribute names a candidate image, which is loaded and kept only when its
   * subtype equals subType. Returns an empty list, not null, when the proxy is null or nothing
   * matches.
   */
  public static ArrayList<CImage> fetchChildBinaryCImagesBySubtype(IImagingProxy imagingProxy, CImage caseIm, int subType)
      throws RemoteException, Exception {
    final ArrayList<CImage> binCImages = new ArrayList<>();
    if (imagingProxy == null) {
      return binCImages;
    }
    final ImageAttrib imAttribSearch = new ImageAttrib();
    imAttribSearch.setStatus(1);
    imAttribSearch.setAttribType(625);
    imAttribSearch.setIntValue(caseIm.getImageID());
    final LinkedList<ImageAttrib> imAttribs = imagingProxy.selectImageAttrib(imAttribSearch);
    // now for all CImages with this image attribute
    if (imAttribs != null && imAttribs.size() > 0) {
      for (final ImageAttrib imageIdRefAttrib : imAttribs) {
        final ImageInfo imInfoSearch = new ImageInfo();
        imInfoSearch.setStatus(1);
        imInfoSearch.setImageType(CImage.TYPE_BINARY);
        imInfoSearch.setImageSubType(subType);
        imInfoSearch.setImageID(imageIdRefAttrib.getImageID());
        final CImage binaryFileCImage = imagingProxy.getCImage(imInfoSearch, false, false);
        // The subtype is compared again on the loaded image, so only images of the requested
        // subtype are added, whatever the proxy returns for the search fields.
        if (binaryFileCImage != null && binaryFileCImage.getImageSubType() == subType) { // double check
          binCImages.add(binaryFileCImage);
        }
      }
    }
    return binCImages;
  }
}
