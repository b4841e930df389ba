package vallanix.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Labels of the person, address, user and group fields, read from the bundle named after this
 * class when the class is first used.
 */
public class ResourceLabels extends RxRes {

    /**
     * No instances are made; the labels are only read through the static fields.
     */
    private ResourceLabels() {
    }

    /** Label: Address line 1 */
    public static final String L_AddressLine1;
    /** Label: Address line 2 */
    public static final String L_AddressLine2;
    /** Label: City */
    public static final String L_City;
    /** Label: Clinic ID */
    public static final String L_ClinicID;
    /** Label: Clinic name */
    public static final String L_ClinicName;
    /** Label: Country code */
    public static final String L_CountryCode;
    /** Label: Date of birth */
    public static final String L_DateOfBirth;
    /** Label: Description */
    public static final String L_Description;
    /** Label: End date */
    public static final String L_EndDate;
    /** Label: External ID */
    public static final String L_ExternalID;
    /** Label: First name */
    public static final String L_FirstName;
    /** Label: Gender */
    public static final String L_Gender;
    /** Label: Group name */
    public static final String L_GroupName;
    /** Label: Initials */
    public static final String L_Initials;
    /** Label: Is primary */
    public static final String L_IsPrimary;
    /** Label: Language ID */
    public static final String L_LanguageID;
    /** Label: Last name */
    public static final String L_LastName;
    /** Label: Marital status */
    public static final String L_MaritalStatus;
    /** Label: Name suffix */
    public static final String L_NameSuffix;
    /** Label: Nationality */
    public static final String L_Nationality;
    /** Label: New password */
    public static final String L_NewPassword;
    /** Label: Occupation */
    public static final String L_Occupation;
    /** Label: Old password */
    public static final String L_OldPassword;
    /** Label: Other ID */
    public static final String L_OtherID;
    /** Label: Password */
    public static final String L_Password;
    /** Label: Patient ID */
    public static final String L_PatientID;
    /** Label: Person ID */
    public static final String L_PersonID;
    /** Label: Postal code */
    public static final String L_PostalCode;
    /** Label: Second name */
    public static final String L_SecondName;
    /** Label: Third name */
    public static final String L_ThirdName;
    /** Label: Title */
    public static final String L_Title;
    /** Label: Username */
    public static final String L_Username;

    static {
        // The bundle's base name is this class's fully qualified name. Renaming or moving the
        // class changes which bundle is looked up.
        final String MESSAGE_FILE = ResourceLabels.class.getName();
        // The bundle is read once, when the class is first initialized. The labels then keep the
        // locale in force at that moment for as long as the class stays loaded.
        ResourceBundle res = getResBundle(MESSAGE_FILE);

        // Each key is spelled like its field. Adding a label means adding the field, its
        // assignment in this block and the bundle entry. Every final field must be assigned
        // exactly once here, or the class does not compile. The NON-NLS markers tell the IDE that
        // the key strings are not to be translated.
        L_AddressLine1 = getResString(res, "L_AddressLine1"); //$NON-NLS-1$
        L_AddressLine2 = getResString(res, "L_AddressLine2"); //$NON-NLS-1$
        L_City = getResString(res, "L_City"); //$NON-NLS-1$
        L_ClinicID = getResString(res, "L_ClinicID"); //$NON-NLS-1$
        L_ClinicName = getResString(res, "L_ClinicName"); //$NON-NLS-1$
        L_CountryCode = getResString(res, "L_CountryCode"); //$NON-NLS-1$
        L_DateOfBirth = getResString(res, "L_DateOfBirth"); //$NON-NLS-1$
        L_Description = getResString(res, "L_Description"); //$NON-NLS-1$
        L_EndDate = getResString(res, "L_EndDate"); //$NON-NLS-1$
        L_ExternalID = getResString(res, "L_ExternalID"); //$NON-NLS-1$
        L_FirstName = getResString(res, "L_FirstName"); //$NON-NLS-1$
        L_Gender = getResString(res, "L_Gender"); //$NON-NLS-1$
        L_GroupName = getResString(res, "L_GroupName"); //$NON-NLS-1$
        L_Initials = getResString(res, "L_Initials"); //$NON-NLS-1$
        L_IsPrimary = getResString(res, "L_IsPrimary"); //$NON-NLS-1$
        L_LanguageID = getResString(res, "L_LanguageID"); //$NON-NLS-1$
        L_LastName = getResString(res, "L_LastName"); //$NON-NLS-1$
        L_MaritalStatus = getResString(res, "L_MaritalStatus"); //$NON-NLS-1$
        L_NameSuffix = getResString(res, "L_NameSuffix"); //$NON-NLS-1$
        L_Nationality = getResString(res, "L_Nationality"); //$NON-NLS-1$
        L_NewPassword = getResString(res, "L_NewPassword"); //$NON-NLS-1$
        L_Occupation = getResString(res, "L_Occupation"); //$NON-NLS-1$
        L_OldPassword = getResString(res, "L_OldPassword"); //$NON-NLS-1$
        L_OtherID = getResString(res, "L_OtherID"); //$NON-NLS-1$
        L_Password = getResString(res, "L_Password"); //$NON-NLS-1$
        L_PatientID = getResString(res, "L_PatientID"); //$NON-NLS-1$
        L_PersonID = getResString(res, "L_PersonID"); //$NON-NLS-1$
        L_PostalCode = getResString(res, "L_PostalCode"); //$NON-NLS-1$
        L_SecondName = getResString(res, "L_SecondName"); //$NON-NLS-1$
        L_ThirdName = getResString(res, "L_ThirdName"); //$NON-NLS-1$
        L_Title = getResString(res, "L_Title"); //$NON-NLS-1$
        L_Username = getResString(res, "L_Username"); //$NON-NLS-1$
    }
}
