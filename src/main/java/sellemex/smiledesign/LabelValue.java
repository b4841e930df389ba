/*
 * Holds two label/value string pairs, one for patient info and one for clinic info, filled by the
 * constructor; each getter writes its value to the debug log before returning it.
 */
package sellemex.smiledesign;

import ralradex.tools.RxLogWriter;

public class LabelValue {

   String labelPatientInfo, valuePatientInfo;
   String labelClinicInfo, valueClinicInfo;

   /**
    * Arguments are stored as given, with no null check, and only code in the same package can
    * construct this.
    */
   LabelValue(String lPatInfo, String vPatIno, String lClinicInfo, String vClinicInfo) {
      labelPatientInfo = lPatInfo;
      valuePatientInfo = vPatIno;
      labelClinicInfo = lClinicInfo;
      valueClinicInfo = vClinicInfo;
   }

   public String getLabelPatientInfo() {
      // Every getter call logs, so patient and clinic values appear in debug output.
      RxLogWriter.LOG.debug("getLabelPatientInfo() ret: " + labelPatientInfo);
      return labelPatientInfo;
   }

   public String getValuePatientInfo() {
      RxLogWriter.LOG.debug("getValuePatientInfo() ret: " + valuePatientInfo);
      return valuePatientInfo;
   }

   public String getLabelClinicInfo() {
      RxLogWriter.LOG.debug("getLabelClinicInfo() ret: " + labelClinicInfo);
      return labelClinicInfo;
   }

   public String getValueClinicInfo() {
      RxLogWriter.LOG.debug("getValueClinicInfo() ret: " + valueClinicInfo);
      return valueClinicInfo;
   }

}
