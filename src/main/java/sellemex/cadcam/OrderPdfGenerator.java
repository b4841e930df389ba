/*
 * Builds a PDF summary of a CAD/CAM order. Each restoration is flattened into an
 * OrderRestorationFlat row, and the order's header values are collected into a keyed map; both go
 * to the inherited generatePDF. The label fields hold display text with English defaults, which
 * the two setters overwrite. Only restorationEmptyIndicator is read during generation, so
 * setMainPageLabels must run before generateOrderPdf for its empty-list text to take effect. Any
 * failure is logged and yields a null file.
 */
package sellemex.cadcam;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.tools.PdfGenerator;
import sellemex.tools.StringUtils;

public class OrderPdfGenerator extends PdfGenerator
{

  /**
   * Text for the single placeholder row used when an order has no restorations; replaced by the
   * first argument of setMainPageLabels.
   */
  String restorationEmptyIndicator = "No restorations defined";
  
  /**
   * Header section labels, each keeping its English default until setMainPageLabels overwrites it.
   */
  String nameLabel = "Name";
  String receivingLabLabel = "Receiving Lab";
  String patientInfoLabel = "Patient Information";
  String referringClinLabel = "Referring Clinic Information";
  String orderInfoLabel = "Order Information";
  String contactEmailLabel = "Contact Email";
  String contactNameLabel = "Contact Name";
  String patientIDLabel = "ID";
  String patientAgeLabel = "Age";
  String genderLabel = "Gender";
  String orderDateLabel = "Order Date";
  String shippingDateLabel = "Shipping Date";
  String commentsLabel = "Comments";
  String restorationsLabel = "Restorations";
  
  /**
   * Restoration row labels, all overwritten together by setRestorationLabels.
   */
  String toothNameLabel = "Tooth";
  String indicationNameLabel = "Indication";
  String implantManuLabel = "Implant Manufacturer";
  String implantProdLineLabel = "Product Line";
  String implantModelLabel = "Model";
  String implantDescLabel = "Description";
  String materialNameLabel = "Material"; 
  String shadeNameLabel = "Shade"; 
  String characterizationLabel = "Character";
  
  
  public OrderPdfGenerator(IBaseProxy baseProxy)
  {
    super(baseProxy); 
  }

  /**
   * Set language specific values for the PDF
   * 
   */
  public void setMainPageLabels(String i_restorationEmptyIndicator, String i_nameLabel, String i_receivingLabLabel,
      String i_patientInfoLabel, String i_referringClinLabel, String i_orderInfoLabel, String i_contactEmailLabel,
      String i_contactNameLabel, String i_patientIDLabel, String i_patientAgeLabel, String i_genderLabel,
      String i_orderDateLabel, String i_shippingDateLabel, String i_commentsLabel, String i_restorationsLabel)
  {
    // Every label is replaced on each call, so callers pass all fifteen values; a null argument
    // stores null for that label.
    restorationEmptyIndicator = i_restorationEmptyIndicator;
    nameLabel = i_nameLabel;
    receivingLabLabel = i_receivingLabLabel;
    patientInfoLabel = i_patientInfoLabel;
    referringClinLabel = i_referringClinLabel;
    orderInfoLabel = i_orderInfoLabel;
    contactEmailLabel = i_contactEmailLabel;
    contactNameLabel = i_contactNameLabel;
    patientIDLabel = i_patientIDLabel;
    patientAgeLabel = i_patientAgeLabel;
    genderLabel = i_genderLabel;
    orderDateLabel = i_orderDateLabel;
    shippingDateLabel = i_shippingDateLabel;
    commentsLabel = i_commentsLabel;
    restorationsLabel = i_restorationsLabel;
  }

  public void setRestorationLabels(String i_toothNameLabel, String i_indicationNameLabel, String i_implantManuLabel,
      String i_implantProdLineLabel, String i_implantModelLabel, String i_implantDescLabel, String i_materialNameLabel,
      String i_shadeNameLabel, String i_characterizationLabel)
  {
    // Same pattern for the nine restoration labels: each call overwrites all of them.
    toothNameLabel = i_toothNameLabel;
    indicationNameLabel = i_indicationNameLabel;
    implantManuLabel = i_implantManuLabel;
    implantProdLineLabel = i_implantProdLineLabel;
    implantModelLabel = i_implantModelLabel;
    implantDescLabel = i_implantDescLabel;
    materialNameLabel = i_materialNameLabel; 
    shadeNameLabel = i_shadeNameLabel; 
    characterizationLabel = i_characterizationLabel;
  }

  /**
   * Returns the generated file, or null when any exception is thrown on the way; the exception is
   * logged, not rethrown.
   */
  public File generateOrderPdf(CadCamOrder orderObj)
  {
    File pdfFile = null;
    try {
      Map<String, Object> paramsMain = new HashMap<>();
      List<Object> subRestorations = new ArrayList<>();
      boolean containJapaneseChars = false;
      ArrayList<OrderRestoration> orderRestorations = orderObj.getRestorations();
      for (OrderRestoration restoration : orderRestorations) {
        Tooth tooth = restoration.getSelectedTooth();
        // Numbering system read from settings, falling back to 0 when unset; it is read again for
        // every restoration.
        int defaultToothNumbering = RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0);
        if (tooth != null) {
          // Has to happen before the flat row is built, because OrderRestorationFlat takes the
          // tooth name from getToothNumberInCurrentSystem.
          tooth.resetToothNumberingSystem(defaultToothNumbering);
        } 
        OrderRestorationFlat restorationFlat = new OrderRestorationFlat(restoration);
        // The flag is sticky: once one restoration reports true, short-circuit evaluation skips
        // the check for the remaining ones. Tooth name and image are not part of the check.
        containJapaneseChars = containJapaneseChars || StringUtils.isAnyStringCJK(restorationFlat.getRestorationDescription(), restorationFlat.getIndicationName(),
            restorationFlat.getImplantManufacturer(), restorationFlat.getImplantProductLine(), restorationFlat.getImplantModel(),
            restorationFlat.getImplantDescription(), restorationFlat.getMaterialName(), restorationFlat.getShadeName(),
            restorationFlat.getShadeDescriptions());
        
        subRestorations.add(restorationFlat);
      }

      // An empty order still gets one row carrying only restorationEmptyIndicator, so generatePDF
      // is never handed an empty restoration list.
      if (subRestorations.size() == 0) {
        subRestorations.add(new OrderRestorationFlat(restorationEmptyIndicator));
      }
      paramsMain.put("receivingLab", orderObj.getReceivingLab());
      paramsMain.put("referringClinic", orderObj.getReferringClinic());
      paramsMain.put("contactEmail", orderObj.getContactEmail());
      paramsMain.put("contactName", orderObj.getContactName());
      paramsMain.put("patientName", orderObj.getPatientName());
      paramsMain.put("patientId", orderObj.getPatientId());
      paramsMain.put("patientAge", orderObj.getPatientAge());
      paramsMain.put("patientGender", orderObj.getPatientGender());
      paramsMain.put("toothMap", orderObj.getToothAreaImage());
      // Dates arrive as Calendar and are passed as Date for the same millisecond instant; a null
      // calendar leaves its key out of the map rather than mapping it to null.
      Calendar dateCal = orderObj.getOrderDate();
      if (dateCal != null) {
        Date date = new Date(dateCal.getTimeInMillis());
        paramsMain.put("date", date);
      } 
      Calendar shippingdateCal = orderObj.getShippingDate();
      if (shippingdateCal != null) {
        Date shippingdate = new Date(shippingdateCal.getTimeInMillis());
        paramsMain.put("shippingDate", shippingdate);
      } 
      paramsMain.put("orderDescription", orderObj.getOrderDescription());
      String orderPdfName = "orderPdf.pdf";
      // The literal names the row type of the list, and the CJK flag is passed along unchanged.
      pdfFile = generatePDF(paramsMain, subRestorations, "OrderRestorationFlat", orderPdfName, containJapaneseChars);
    } catch (Exception e) {
      // pdfFile stays null when the exception came before or from generatePDF, so callers must
      // check for null.
      RxLogWriter.LOG.debug("Order pdf generation may have failed: " + e.getMessage());
      RxLogWriter.LOG.catching(e);
    } 
    return pdfFile;
  }

}
