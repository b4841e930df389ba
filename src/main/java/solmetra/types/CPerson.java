/*
 * Wraps one Person record together with its Address list and PersonAttrib list, and keeps a
 * Hashtable from attribute type to attribute so that lookups by type avoid scanning the list. The
 * attribute setters and the replace and remove methods update the list and that table together.
 * The key helpers split long strings across consecutive attribute types of at most LEN_StringValue
 * characters each, and join them back. Getters for names, display ID, phone, birth date and age
 * cache their first result in fields; setPerson clears most of those caches but keeps
 * m_DisplayName. Most getters read m_Person directly, so a person must be set before they are
 * called.
 */
package solmetra.types;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import solmetra.typesg.Address;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

/*
 * Gathers together the local object types Person, the person's Addresses and the person's PersonAttrib's.
 */
public class CPerson implements Serializable {

	/**
	 * Maximum length of one attribute string value. replaceAttribute cuts longer values, and the
	 * key setters use it as their chunk size, so 8 private-key types hold up to 2080 characters.
	 */
	public static final short LEN_StringValue = 260;

	/**
	 * Address type codes, compared with Address.getAddressType by getAddress and setAddress.
	 */
	public static final int ADDRESS_HOME = 1;
	public static final int ADDRESS_WORK = 2;
	public static final int ADDRESS_CLINIC = 4;

	/**
	 * Attribute type codes: each one is the getAttribType value of one PersonAttrib, and the table
	 * holds at most one attribute per code.
	 */
	public static final int AT_IS_PATIENT = 1;
	public static final int AT_IS_PROVIDER = 2;
	public static final int AT_IS_USER = 3;
	public static final int AT_IS_PHYSICIAN = 4;

	public static final int AT_PATIENT_TYPE = 5;
	public static final int AT_PATIENT_CLINIC = 6;
	public static final int AT_PATIENT_CONTACT_AT = 7;
	public static final int AT_PATIENT_CONTACT_TIME = 8;
	public static final int AT_PATIENT_RECALL_TYPE = 9;
	public static final int AT_PHONE_HOME = 10;
	public static final int AT_PHONE_WORK = 11;
	public static final int AT_PHONE_MOBILE = 12;
	public static final int AT_PHONE_OTHER = 13;

	public static final int AT_FAX_CLINIC = 14;

	public static final int AT_EMAIL_HOME = 20;
	public static final int AT_EMAIL_WORK = 21;

	public static final int AT_EMPLOYER_1 = 25;
	public static final int AT_EMPLOYER_2 = 26;

	public static final int AT_PATIENT_COVERED_BY_INSURANCE = 30;
	public static final int AT_PATIENT_COMMENTS = 31;
	public static final int AT_PATIENT_FREE_ACCESS = 32;
	public static final int AT_PATIENTS_PHYSICIAN = 33;

	public static final int AT_PROVIDER_TYPE = 50;
	public static final int AT_PROVIDER_GRADED = 51;
	public static final int AT_PROVIDER_MULTI_CHAIRS = 52;
	public static final int AT_PROVIDER_END_DATE = 53;
	public static final int AT_PROVIDER_MANAGER = 54;
	public static final int AT_PROVIDER_PRACTICE = 55;
	public static final int AT_PROVIDER_LICENSE_TYPE = 56;
	public static final int AT_PROVIDER_STANDING = 57;
	public static final int AT_PROVIDER_SPECIALITY = 58;
	public static final int AT_PROVIDER_COMMENTS = 59;

        public static final int AT_DEVICE_ALERT_LISTENER = 70;
        public static final int AT_DEFAULT_UNIT_SETTING_ID = 71;

	public static final int AT_STUDENT_YEAR = 80;
	public static final int AT_STUDENT_GROUP = 81;

	public static final int AT_PATIENTS_PHYSICIAN_PHONE = 90;
	public static final int AT_PATIENTS_DENTIST = 91;
	public static final int AT_PATIENTS_DENTIST_PHONE = 92;

	public static final int AT_MOTHER_NAME= 93;
	public static final int AT_MOTHER_PHONE_HOME= 94;
	public static final int AT_MOTHER_PHONE_WORK= 95;
	public static final int AT_MOTHER_PHONE_MOBILE= 96;
	public static final int AT_OTHER_NAME= 97;
	public static final int AT_OTHER_PHONE_HOME= 98;
	public static final int AT_OTHER_PHONE_WORK= 99;
	public static final int AT_OTHER_PHONE_MOBILE= 100;
	public static final int AT_ALTERNATE_NAME= 101;
	public static final int AT_ALTERNATE_RELATIONSHIP= 102;
	public static final int AT_ALTERNATE_PHONE_HOME= 103;
	public static final int AT_ALTERNATE_PHONE_WORK= 104;
	public static final int AT_ALTERNATE_PHONE_MOBILE= 105;

	public static final int AT_PIN = 106;
	public static final int AT_LOCK_USER = 107;
	public static final int AT_WRONG_PWD_COUNT = 108;
	public static final int AT_PWD_UPDATE_DATE = 109;

	public static final int AT_CLOUD_USER = 110;
	public static final int AT_CLOUD_USER_PWD = 111;
	/**
	 * Private key chunks occupy every type from FIRST to LAST inclusive, 112 to 119, which is 8
	 * slots; setPrivateKey and getPrivateKey walk this range in ascending order.
	 */
	public static final int AT_CLOUD_USER_PRV_KEY_FIRST = 112;
	public static final int AT_CLOUD_USER_PRV_KEY_LAST = 119;
	/**
	 * Public key chunks use types 121 to 124, which is 4 slots, so setPublicKey stores at most 4
	 * times LEN_StringValue characters.
	 */
	public static final int AT_CLOUD_USER_PUB_KEY_FIRST = 121;
	public static final int AT_CLOUD_USER_PUB_KEY_LAST = 124;

	public static final int AT_CLOUD_USER_USE_OTHER = 125;
	public static final int AT_CLOUD_USER_OTHER_SUBSCR_USER = 126;
	public static final int AT_CLOUD_PATIENT_UUID = 127;


	public static final int AT_DDX_USER = 140;
	public static final int AT_DDX_USER_PWD = 141;
	/**
	 * DDX private key chunks use types 142 to 149, which is 8 slots.
	 */
	public static final int AT_DDX_USER_PRV_KEY_FIRST = 142;
	public static final int AT_DDX_USER_PRV_KEY_LAST = 149;
	/**
	 * DDX public key chunks use only 151 and 152, so at most 520 characters are kept.
	 */
	public static final int AT_DDX_USER_PUB_KEY_FIRST = 151;
	public static final int AT_DDX_USER_PUB_KEY_LAST = 152;
	public static final int AT_DDX_USER_ACCOUNT= 153;

	public static final int AT_DDX_DENTRIX_GUID = 160;

    public static final int AT_LAST_IMAGE_DATE = 200;

    public static final int AT_CLOUD_CASE_STATUS = 201;

    public static final int AT_CLOUD_CASE_COMMENT = 202;

    public static final int AT_WORKLIST_DESCRIPTION = 203;

    public static final int AT_WORKLIST_AE = 204;


	public static final int AT_USER_RFID = 301;
	public static final int AT_USER_RFID_EDITABLE= 302;
	public static final int AT_PATIENT_RFID = 303;
	public static final int AT_DEVICE_MAINTAINER = 310;
	public static final int AT_DEVICE_MAINTAINER_GROUPID = 311;
	public static final int AT_PATIENT_IDENTIFICATION_REQUIRED = 312;

	public static final int AT_CLOUD_TRAIL_ID = 320;


	public static final int AT_VET_SPECIES = 400;
	public static final int AT_VET_BREED = 401;

        public static final int AT_HL7_UPDATE_NOTIFICATION_PIX = 501;
        public static final int AT_HL7_UPDATE_NOTIFICATION_PIXV3 = 502;
        public static final int AT_HL7_PIX_IS_RECORD_ADDED = 503;
        public static final int AT_HL7_PIXV3_IS_RECORD_ADDED = 504;
        public static final int AT_HL7_PIX_IS_RECORD_REVISED = 505;
        public static final int AT_HL7_PIXV3_IS_RECORD_REVISED = 506;
        public static final int AT_HL7_PIX_MANAGER_RECEIVING_FACILITIES = 507;
        public static final int AT_HL7_PIXV3_MANAGER_RECEIVING_FACILITIES = 508;
        public static final int AT_HL7_PIX_IS_RECEIVING_FACILITIES = 509;
        public static final int AT_HL7_PIXV3_IS_RECEIVING_FACILITIES = 510;
	/**
	 * Provider types
	 */
	public static final int PROV_TYPE_DOCTOR = 1;
	public static final int PROV_TYPE_HYGIENIST = 2;
	public static final int PROV_TYPE_STUDENT = 3;


	/**
	 * Patient types
	 */
	public static final int PTYPE_TEMPLATE_PATIENT = 1;
	/**
	 * Like the template value above, isPersonType compares this value with the int value of the
	 * AT_PATIENT_TYPE attribute.
	 */
	public static final int PTYPE_VIRTUAL_PATIENT = 2;

    /**
     * The wrapped record; most getters and getPersonID dereference it without a check.
     */
    protected Person m_Person;
    /**
     * Either list may be null, in which case getAddresses and getAttributes hand out a new empty
     * list that is not stored, so adding to that list changes nothing here.
     */
    protected LinkedList<Address> m_Addresses;
    protected LinkedList<PersonAttrib> m_PersonAttributes;

    // Attributes by type for faster lookup
    protected Hashtable<Integer, PersonAttrib> m_PersonAttributeHash;


    /**
     * Leaves every field null. getAttrib, addAttrib and setAddress create the lists lazily, but
     * getters that read m_Person need setPerson first.
     */
    protected CPerson() {
    }

    /**
     * Primary constructor starts by hashing attributes for faster lookup
     * @param person
     * @param personAttributes
     * @param addresses
     */
    public CPerson(Person person, LinkedList<PersonAttrib> personAttributes, LinkedList<Address> addresses) {
        super();
        m_Person = person;
        m_PersonAttributes = personAttributes;
        m_Addresses = addresses;
        // Builds the type-to-attribute table from the given list. The list itself is kept, not
        // copied, so later changes the caller makes to it directly bypass the table.
        hashAttributes();
        return;
    }

    /**
     * Copy constructor uses the same components not making copies
     * @param cperson
     */
    public CPerson(CPerson cperson) {
        super();
        // Person and both lists are shared with the source and only the table is rebuilt, so an
        // attribute added through one instance enters the shared list but only that instance's
        // table. Cached name and phone strings start empty and are recomputed.
        m_Person = cperson.m_Person;
        m_PersonAttributes = cperson.m_PersonAttributes;
        m_Addresses = cperson.m_Addresses;
        hashAttributes();
    }

    /**
	 * Create a clone i.e. a full deep copy
	 * @return
	 */
    @Override
    public CPerson clone() {
        Person person;
        LinkedList<PersonAttrib> personAttributes = null;
        LinkedList<Address> addresses = null;
        CPerson cPerson;

        // Each component goes through its copy constructor. A null source list becomes an empty
        // list in the clone, and cached strings and any display-name override are not carried
        // over.
        person = new Person(m_Person);
        personAttributes = new LinkedList<PersonAttrib>();
        if (m_PersonAttributes!=null) {
            for (PersonAttrib attr : m_PersonAttributes) {
            PersonAttrib attr_copy = new PersonAttrib(attr);
            personAttributes.add(attr_copy);
            }
        }
        addresses = new LinkedList<Address>();
        if (m_Addresses!=null) {
            for (Address addr : m_Addresses) {
                Address addr_copy = new Address(addr);
                addresses.add(addr_copy);
            }
        }
        cPerson = new CPerson(person, personAttributes,  addresses);
        return cPerson;
    }


    public boolean isDirty() {
        // Checks the person's dirty flag first. The attribute scan runs only if nothing dirty has
        // been found yet, but the address scan always runs and stops at the first dirty address.
        boolean bDirty = m_Person.isDirty();

        if (m_PersonAttributes!=null && !bDirty)
            for (PersonAttrib attrib : m_PersonAttributes) {
                if (attrib.isDirty()) {
                    bDirty = true;
                    break;
                }
            }

        if (m_Addresses!=null)
            for (Address attrib : m_Addresses) {
                if (attrib.isDirty()) {
                    bDirty = true;
                    break;
                }
            }
        return bDirty;
    }


    public boolean attributesEqual(CPerson cperson, boolean setClean) {
        boolean equal = true;
        // Two null lists count as equal and one null list as unequal; this is decided before any
        // size is read.
        if (cperson.m_PersonAttributes==null) {
            if (m_PersonAttributes==null)
                return true;
            else
                return false;
        }
        if (m_PersonAttributes==null)
            return false;
        int size1= m_PersonAttributes.size();
        int size2= cperson.m_PersonAttributes.size();

        // A size mismatch sets the result, but the loop below still runs, so setClean still
        // updates the attributes that match.
        if (size1 != size2)
            equal = false;

            for (PersonAttrib attrib1 : m_PersonAttributes) {
                // Looks up the other side by type only, so types present only in cperson are
                // caught through the size check. Example: types {10,12} here and {10,13} there
                // have equal sizes, but 12 is not found, giving false.
                PersonAttrib attrib2 = cperson.getAttrib(attrib1.getAttribType());
                if (attrib2==null) {
                    equal = false;
                    continue;
                }
                // Status  must match as well
                if (attrib2.getStatus() != attrib1.getStatus() ||
                    attrib2.getIntValue() != attrib1.getIntValue()) {
                    equal = false;
                }
                else {
                    String val1 = attrib1.getStringValue();
                    String val2 = attrib2.getStringValue();
                    // Null and empty string values compare as equal.
                    val1 = (val1==null) ? "" : val1;
                    val2 = (val2==null) ? "" : val2;
                    if (!val1.equals(val2)) {
                        equal = false;
                    }
                    else {
                        if (setClean) {
                            // On a full match the other object's attribute takes this side's
                            // attribute ID and this person's ID and is marked clean; this needs
                            // m_Person to be set.
                            attrib2.setAttribID(attrib1.getAttribID());
                            attrib2.setPersonID(this.getPersonID());
                            attrib2.setClean();
                        }
                    }
                }
            }
        return equal;
    }

    private void hashAttributes() {
    	// With no list the table stays null, so getAttrib and hasAttribValue fall back to their
    	// list scans, which also find nothing.
    	if (m_PersonAttributes== null) {
    		m_PersonAttributeHash = null;
    		return;
    	}
        m_PersonAttributeHash = new Hashtable<Integer, PersonAttrib>();
        for (PersonAttrib attrib : m_PersonAttributes) {
             // For duplicate types the table keeps only the last attribute in list order, while
             // removeAttrib deletes every list entry of that type.
             m_PersonAttributeHash.put(attrib.getAttribType(),  attrib);
        }
        return;
    }

    public LinkedList<PersonAttrib> getAttributes() {
        return (m_PersonAttributes!=null) ? m_PersonAttributes : new LinkedList<PersonAttrib>();
    }

    public void setAttributes(LinkedList<PersonAttrib> attributes) {
        m_PersonAttributes = attributes;
        // Rebuilds the table so that lookups reflect the new list; cached values such as the
        // default phone number are left as they are.
        hashAttributes();
        return;
    }

    public boolean isPersonType(int type) {
        // True only when an AT_PATIENT_TYPE attribute exists with this int value, e.g.
        // isPersonType(PTYPE_VIRTUAL_PATIENT) needs int value 2.
        boolean b=  this.hasAttribValue(AT_PATIENT_TYPE , type);
        return b;
    }

    public PersonAttrib getAttrib(int attribType) {
        // The table answers whenever it exists; the list scan, which returns the first match, is
        // reached only when the table is null.
        if (m_PersonAttributeHash!=null) {
        	PersonAttrib pa = m_PersonAttributeHash.get(attribType);
        	return pa;
        }
        else if (m_PersonAttributes!=null) {
            for (PersonAttrib attrib : m_PersonAttributes) {
                if (attrib.getAttribType() == attribType)
                    return attrib;
            }
        }
        return null;
    }

    public String getAttribString(int attribType) {
        PersonAttrib attrib= this.getAttrib(attribType);
        if (attrib!=null) {
            return attrib.getStringValue();
        }
        return null;
    }

    public Integer getAttribInteger(int attribType) {
        PersonAttrib attrib= this.getAttrib(attribType);
        if (attrib!=null) {
            // Boxes the int value so that null can mean no attribute of this type, unlike
            // getAttribInt, which substitutes a default.
            return new Integer(attrib.getIntValue());
        }
        return null;
    }

    public int getAttribInt(int attribType, int defaultValue) {
        int value = defaultValue;
        PersonAttrib attrib= this.getAttrib(attribType);
        if (attrib!=null) {
            value = attrib.getIntValue();
        }
        return value;
    }

    private boolean hasAttribValue(int attribType, int value) {
        boolean b= false;
        // Uses the same lookup order as getAttrib: the table when present, otherwise a scan of the
        // list that accepts any entry of that type with the value.
        if (m_PersonAttributeHash!=null) {
        	PersonAttrib pa = m_PersonAttributeHash.get(attribType);
            if (pa!=null && pa.getIntValue()==value)
                b = true;
            return b;
        }
        else if (m_PersonAttributes!=null) {
            for (PersonAttrib attrib : m_PersonAttributes) {
                if (attrib.getAttribType() == attribType && attrib.getIntValue()==value)
                    b= true;
            }
        }
        return b;
    }

    public void setAttrib(int attribType, int value) {
        PersonAttrib attrib= getAttrib(attribType);
        if (attrib!=null) {
            // An existing attribute is written only when its int value changes. A new one is
            // created with this person's ID, so m_Person must be set, and goes through addAttrib
            // so that it enters both the list and the table.
            if (attrib.getIntValue()!= value)
                attrib.setIntValue(value);
        }
        else {
            attrib= new PersonAttrib();
            attrib.setAttribType(attribType);
            attrib.setIntValue(value);
            attrib.setPersonID(this.getPersonID());
            this.addAttrib(attrib);
        }
        return;
    }

    public void setAttrib(int attribType, String value) {
        PersonAttrib attrib= this.getAttrib(attribType);
        if (attrib!=null) {
            String sval= attrib.getStringValue();
            // Writes when the stored string is null or differs. A null argument with a non-null
            // stored value makes equals(null) false, so null is written.
            if (sval == null || !sval.equals(value))
                attrib.setStringValue(value);
        }
        else {
            // The new attribute gets only its type, string value and person ID; the value is not
            // shortened here, unlike in replaceAttribute.
            attrib= new PersonAttrib();
            attrib.setAttribType(attribType);
            attrib.setStringValue(value);
            attrib.setPersonID(this.getPersonID());
            this.addAttrib(attrib);
        }
        return;
    }

    public void addAttrib(PersonAttrib attrib) {
        // Creates the list and table on first use. The table entry for this type is overwritten,
        // but an older list entry of the same type stays, which is why replaceAttrib removes
        // first.
        if (m_PersonAttributes == null) {
            m_PersonAttributes = new LinkedList<PersonAttrib>();
    	}
        m_PersonAttributes.add(attrib);

        if (m_PersonAttributeHash==null)
            m_PersonAttributeHash = new Hashtable<Integer, PersonAttrib>();
        m_PersonAttributeHash.put(attrib.getAttribType(),  attrib);
    }

    public void replaceAttrib(PersonAttrib newAttrib) {
        // Removes every existing entry of the type from the list and the table, then appends the
        // new one at the end of the list.
        this.removeAttrib(newAttrib.getAttribType());
        addAttrib(newAttrib);
        return;
    }

	public void replaceAttribute(int attribType, String value) {
		PersonAttrib attrib = new PersonAttrib();
		attrib.setAttribType(attribType);
		int id = getPersonID();
		// The person ID is set only when it is positive, otherwise the new attribute keeps its
		// default; getPersonID still needs m_Person to be non-null.
		if (id > 0)
			attrib.setPersonID(id);
		// Values longer than LEN_StringValue are cut to one character less, so a 300-character
		// value keeps 259. A value of exactly 260 is kept whole, which is why the key setters'
		// 260-character chunks pass unchanged.
		if (value != null && value.length() > CPerson.LEN_StringValue)
			value = value.substring(0, CPerson.LEN_StringValue - 1);
		attrib.setStringValue(value);
		replaceAttrib(attrib);
		return;
	}


    public void removeAttrib(int attribType) {
        if (m_PersonAttributes!= null) {
            ListIterator<PersonAttrib> itr= m_PersonAttributes.listIterator();
            while (itr.hasNext()) {
                PersonAttrib att = itr.next();
                // To avoid ConcurrentException we need to use iterator.remove
                if (att.getAttribType() == attribType) {
                    itr.remove();
                }
            }
        }
        // Every list entry of the type has been removed above; the table holds one entry per type,
        // so one remove clears it.
        if (m_PersonAttributeHash!=null)
        	m_PersonAttributeHash.remove(attribType);
        return;
    }


    public Person getPerson() {
        return m_Person;
    }

    public LinkedList<Address> getAddresses() {
        return (m_Addresses!=null) ? m_Addresses : new LinkedList<Address>();
    }

    /**
     * Returns the first address of the type in list order, or null when there is none or no list.
     */
    public Address getAddress(int addressType) {
        Address address= null;
        if (m_Addresses!=null) {
            for (Address a : m_Addresses) {
                if (a.getAddressType() == addressType) {
                    address = a;
                    break;
                }
            }
        }
        return address;
    }

    /**
     * Cache for getDispID, cleared only by setPerson.
     */
    protected String m_DispID= null;
    public String getDispID(int pidUsage) {
        if (m_DispID==null) {
            if (m_Person== null)
                return "";
            // pidUsage 0 picks the external ID and 1 the other ID; any other value goes straight
            // to the numeric person ID. A null or empty result also falls back to it, e.g. person
            // 42 with no external ID shows 42. The first call fixes the result, so later calls
            // with another pidUsage get the cached value.
            if (pidUsage==0)
                m_DispID= m_Person.getExternalID();
            else if (pidUsage==1)
                m_DispID= m_Person.getOtherID();
            if (m_DispID==null ||  m_DispID.length()==0) {
                m_DispID= Integer.toString(m_Person.getPersonID());
            }
        }
        return m_DispID;
    }

    protected String m_DefaultPhoneNumber= null;
    public String getPhoneNumber() {
        // The AT_PATIENT_CONTACT_AT int value names the attribute type that holds the preferred
        // number and defaults to AT_PHONE_MOBILE; e.g. value 10 reads AT_PHONE_HOME first. It is
        // read on every call but used only when the cache is empty.
        int contactAt= this.getAttribInt(CPerson.AT_PATIENT_CONTACT_AT , AT_PHONE_MOBILE);
        if (m_DefaultPhoneNumber==null) {
            // With no attribute list this returns an empty string without caching, so a later call
            // can still find numbers once attributes arrive.
            if (m_PersonAttributes== null)
                return "";
            if (contactAt > 0) {
                m_DefaultPhoneNumber= getAttribString(contactAt);
            }
            // Use mobile by default
            if (m_DefaultPhoneNumber==null)
                m_DefaultPhoneNumber= getAttribString(AT_PHONE_MOBILE);
            // Then home, work and other are tried, taking the first attribute whose string value
            // is non-null.
            if (m_DefaultPhoneNumber==null)
                m_DefaultPhoneNumber= getAttribString(AT_PHONE_HOME);
            if (m_DefaultPhoneNumber==null)
                m_DefaultPhoneNumber= getAttribString(AT_PHONE_WORK);
            if (m_DefaultPhoneNumber==null)
                m_DefaultPhoneNumber= getAttribString(AT_PHONE_OTHER);
        }
        // A single space, not an empty string, is returned when no number was found; that result
        // is not cached, so the search repeats on the next call.
        return (m_DefaultPhoneNumber!=null) ? m_DefaultPhoneNumber : " ";
    }

	/**
	 * Clears the cached number so the next getPhoneNumber call searches again; the attribute
	 * setters do not do this themselves.
	 */
	public void resetDefaultPhoneNumber() {
		m_DefaultPhoneNumber= null;
	}

	/**
	 * Used to override the display name
	 */
    String m_DisplayName= null;
    /**
     * A non-null name set here is returned by getDisplayName as it is; setting null makes the next
     * call rebuild and cache the name.
     */
    public void setDisplayName(String name) {
		m_DisplayName= name; 
	}

    /**
     * Builds and caches the display name unless it has been overridden
     * @param list use the patient list format setting
     * @return
     */
    public String getDisplayName(boolean list) {
        if (m_DisplayName==null) {
	        String pdname= "";
	        // The list flag decides only whether the list format setting is read; otherwise format
	        // 0, full names, is used. The vet property switches the divider between names to a
	        // spaced dash.
	        int patient_list_format= (list) ? RxSettings.getGN(RxSettings.KEY_GN_PATIENT_LIST_PERSON_NAME_FORMAT , 0) : 0;
	        String divider = " ";
	        if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET))
	        	divider = " - ";
	
	        // Display order 1 puts the first name first, and any other value puts the last name
	        // first. Example with first Ann and last Lee: order 1 gives Ann Lee, Ann L. or A. L.
	        // for formats 0, 1 and 2; order 0 gives Lee Ann, L. Ann or L. A. respectively.
	        int order= RxSettings.getGN(RxSettings.KEY_GN_PERSON_NAME_DISPLAY_ORDER, 0);
	        if (order==1) {
	            // first followed by lastname
	            switch (patient_list_format) {
	                case 1: // Firstname and Lastname initial
	                    pdname += getFirstName() + divider + ((getLastName().length()>0) ? getLastName().charAt(0) : "") + ".";
	                    break;
	                case 2: // Firstname and Lastname initials
	                    pdname += ((getFirstName().length()>0) ? getFirstName().charAt(0) : "") + ". "
	                        + ((getLastName().length()>0) ? getLastName().charAt(0) : "") + ".";
	                    break;
	                default:  // firstname Lastname
	                    pdname += getFirstName() + divider + getLastName();
	            }
	        }
	        else {
	            switch (patient_list_format) {
	                case 1: // LastName initial + Firstname
	                    pdname += ((getLastName().length()>0) ? getLastName().charAt(0) : "") + ". " + getFirstName();
	                    break;
	                case 2: // Lastname and Firstname initials
	                    pdname += ((getLastName().length()>0) ? getLastName().charAt(0) : "") + ". " + ((getFirstName().length()>0) ? getFirstName().charAt(0) : "") + ".";
	                    break;
	                default: // Lastname Firstname
	                    pdname += getLastName() + divider + getFirstName();
	            }
	        }
	        // Cached until setDisplayName is called; setPerson does not clear it, and later calls
	        // ignore the list flag.
	        m_DisplayName= pdname;
        }
        return m_DisplayName;
    }

    
    protected String m_Name= null;
    public String getName(int nDisplayOrder) {
        if (m_Name==null) {
            if (m_Person== null)
                return "";
            // The first call's display order is cached; setPerson clears it.
            m_Name= getName(m_Person, nDisplayOrder);
        }
        return m_Name;
    }


    /**
     * Builds title, names and suffix separated by single spaces. Order 0 puts the last name and
     * divider before the first name, and any other order puts the divider and last name after the
     * other given names. Example: title Dr, first Ann, second Marie, last Lee gives Dr Lee Ann
     * Marie for order 0 and Dr Ann Marie Lee for order 1.
     */
    public static String getName(Person person, int nDisplayOrder) {
        if (person== null)
            return "";
        String divider = " ";
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET))
        	divider = " - ";
    	
        StringBuffer sb= new StringBuffer(100);
        String s= person.getTitle();
        if (s!=null && s.length()>0) {
            sb.append(s);
            sb.append(" ");
        }
        if (nDisplayOrder==0) {
            sb.append(person.getLastName());
            sb.append(divider);
        }
        sb.append(person.getFirstName());
        s= person.getSecondName();
        if (s!=null && s.length()>0) {
            sb.append(" ");
            sb.append(s);
        }
        s= person.getThirdName();
        if (s!=null && s.length()>0) {
            sb.append(" ");
            sb.append(s);
        }
        if (nDisplayOrder!=0) {
            sb.append(divider);
            sb.append(person.getLastName());
        }
        s= person.getNameSuffix();
        if (s!=null && s.length()>0) {
            sb.append(" ");
            sb.append(s);
        }
        // Trimming removes spaces left at either end, e.g. order 0 with an empty first name would
        // otherwise end with the divider's space.
        return sb.toString().trim();
    }

    protected String m_LastName= null;
    public String getLastName() {
        if (m_LastName==null) {
            if (m_Person== null)
                return "";
            // A null last name is cached as empty so that getDisplayName can call length on it.
            m_LastName= m_Person.getLastName();
            if (m_LastName==null)
                m_LastName= "";
        }
        return m_LastName;
    }

    protected String m_FirstName= null;
    public String getFirstName() {
        if (m_FirstName!=null) 
            return m_FirstName;

        if (m_Person== null)
            return "";

        // Joins the first, second and third names with single spaces, skipping null or empty
        // parts, so Ann, null, Marie gives Ann Marie. getDisplayName uses this combined value,
        // while getName reads the parts separately.
        String[] firstNames = {m_Person.getFirstName(), m_Person.getSecondName(), m_Person.getThirdName()};
        String firstName = "";
        for (String name : firstNames) {
            if (name!= null && !name.isEmpty()) {
                firstName += firstName.isEmpty() ? "" : " ";
                firstName+= name;
            }
        }
        
        m_FirstName= firstName;
        return m_FirstName;
    }

    protected String m_BirthDate= null;
    public String getBirthDate() {
        if (m_BirthDate ==null) {
            // There is no null check on m_Person here. A date of birth of zero or less gives an
            // empty string; otherwise RxTimeTools formats the int.
            int dob = m_Person.getDateOfBirth();
            if (dob > 0)
                m_BirthDate = RxTimeTools.formatDate(dob);
            else
                m_BirthDate = "";
        }
        return m_BirthDate;
    }

    public int getBirthDateAsInt() {
        return m_Person.getDateOfBirth();
    }

    protected String m_Age= null;
    public String getAge() {
        if (m_Age ==null) {
            int dob = m_Person.getDateOfBirth();
            int age = 0;
            // A negative age from RxTimeTools.getAge is shown as 0, while a missing date of zero
            // or less gives an empty string rather than 0.
            if (dob > 0) {
                age = RxTimeTools.getAge(dob);
                if (age<0)
                	age = 0;
                m_Age = Integer.toString(age);
            }
            else
                m_Age = "";
        }
        return m_Age;
    }

    protected String m_Title= null;
    public String getTitle() {
        if (m_Title==null) {
            if (m_Person== null)
                return "";
            m_Title= m_Person.getTitle();
            if (m_Title==null)
                m_Title= "";
        }
        return m_Title;
    }
    protected String m_Gender= null;
    public String getGender() {
        if (m_Gender==null) {
            if (m_Person== null)
                return "";
            m_Gender= m_Person.getGender();
            if (m_Gender==null)
                m_Gender= "";
        }
        return m_Gender;
    }

    /**
     * Sets the person and invalidates all cached values derived from it
     *
     * @param person
     */
    public void setPerson(Person person) {
        // Clears every cached value derived from the person except m_DisplayName; attributes,
        // addresses and the table are unchanged.
        m_DispID= null;
    	m_DefaultPhoneNumber= null;
        m_Name= null;
        m_LastName= null;
        m_FirstName= null;
        m_BirthDate= null;
        m_Age= null;
        m_Gender= null;
        m_Title= null;
        m_Person= person;
    }

    /**
     * This is used to set an address directly
     * @param address
     */
    public void setAddress( Address address) {
        if (m_Addresses == null) {
            m_Addresses = new LinkedList<Address>();
    	}
        // The address must not be null, since its type is read before anything else.
        int addrType = address.getAddressType();
        // Remove an address of the same type if already set
        ListIterator itr= m_Addresses.listIterator();
        while (itr.hasNext()) {
            int oldType = ((Address) itr.next()).getAddressType();
            // Every address of the same type is removed and the new one is then appended, so at
            // most one address per type remains after this call.
            if (addrType == oldType) {
                itr.remove();
            }
        }
        m_Addresses.add(address);
    }


    /********************************************************************************
     * Handling of encrypting keys saved in attributes
     */
    /**
     * Saves private key into up to 8 attributes
     * @param key
     */
    public void setPrivateKey(String key) {
    	// Null or empty keys leave the stored chunks untouched.
    	if (key==null)
    		return;
    	if (key.isEmpty())
    		return;
        int beg = 0;
        int len= key.length();
        for (int n=CPerson.AT_CLOUD_USER_PRV_KEY_FIRST; n<=CPerson.AT_CLOUD_USER_PRV_KEY_LAST; ) {
        	// Each pass stores the next slice of up to LEN_StringValue characters in the next
        	// type. Example: a 600-character key fills 112 and 113 with 260 characters each and
        	// 114 with 80, then leaves through the cleanup below. A key longer than 8 chunks ends
        	// the loop at the end of the range, and the rest is not stored.
        	int end= Math.min(beg+ CPerson.LEN_StringValue, len);
            String s= key.substring(beg, end);
            this.replaceAttribute(n++, s);
            beg = end;
            if (beg<len)
                continue;
            // Check if must remove current last attribute value
            
            if (n <= CPerson.AT_CLOUD_USER_PRV_KEY_LAST) {
                // Attributes in the unused types after the last chunk, 115 to 119 in that example,
                // get status 3 and are moved to the end of the list with a rebuilt table entry;
                // they are not removed.
                for (int i=n; i<=CPerson.AT_CLOUD_USER_PRV_KEY_LAST; i++) {
	                PersonAttrib oldAttrib = getAttrib(i);
	                if (oldAttrib != null) {
	                	oldAttrib.setStatus(3);
	                	replaceAttrib(oldAttrib);
	                }
                }
            }

            break;
        }
        return;
    }

    public String getPrivateKey() {
        StringBuffer key= null;
        // Appends chunk values in ascending type order, skipping missing types and stopping at the
        // first null string value. When no chunk exists at all the result is null, not an empty
        // string.
        for (int n= CPerson.AT_CLOUD_USER_PRV_KEY_FIRST; n<=CPerson.AT_CLOUD_USER_PRV_KEY_LAST; n++) {
            PersonAttrib attr= this.getAttrib(n);
            if (attr!=null) {
                String s= attr.getStringValue();
                if (s==null)
                    break;
                if (key== null)
                    key= new StringBuffer(CPerson.LEN_StringValue*2);
                key.append(s);
            }
        }
        if (key!= null)
            return key.toString();
        return null;
    }


    /**
     * Saves public key into several attributes
     * @param key
     */
    public void setPublicKey(String key) {
    	if (key==null)
    		return;
    	if (key.isEmpty())
    		return;
        int beg = 0;
        int len= key.length();
        for (int n=CPerson.AT_CLOUD_USER_PUB_KEY_FIRST; n<=CPerson.AT_CLOUD_USER_PUB_KEY_LAST; ) {
        	// Uses the same chunking as setPrivateKey over 121 to 124: a 600-character key fills
        	// 121, 122 and 123, and an existing 124 gets status 3.
        	int end= Math.min(beg+ CPerson.LEN_StringValue, len);
            String s= key.substring(beg, end);
            this.replaceAttribute(n++, s);
            beg = end;
            if (beg<len)
                continue;
            if (n <= CPerson.AT_CLOUD_USER_PUB_KEY_LAST) {
                for (int i=n; i<=CPerson.AT_CLOUD_USER_PUB_KEY_LAST; i++) {
	                PersonAttrib oldAttrib = getAttrib(i);
	                if (oldAttrib != null) {
	                	oldAttrib.setStatus(3);
	                	replaceAttrib(oldAttrib);
	                }
                }
            }
            break;
        }
        return;
    }

    public String getPublicKey() {
        StringBuffer key= null;
        // Joins 121 to 124 in the same way as getPrivateKey.
        for (int n= CPerson.AT_CLOUD_USER_PUB_KEY_FIRST; n<=CPerson.AT_CLOUD_USER_PUB_KEY_LAST; n++) {
            PersonAttrib attr= this.getAttrib(n);
            if (attr!=null) {
                String s= attr.getStringValue();
                if (s==null)
                    break;
                if (key== null)
                    key= new StringBuffer(CPerson.LEN_StringValue*2);
                key.append(s);
            }
        }
        if (key!= null)
            return key.toString();
        return null;
    }

    /**
     * Saves DDX public key into several attributes
     * @param key
     */
    public void setDDXPublicKey(String key) {
    	if (key==null)
    		return;
    	if (key.isEmpty())
    		return;
        int beg = 0;
        int len= key.length();
        for (int n=CPerson.AT_DDX_USER_PUB_KEY_FIRST; n<= CPerson.AT_DDX_USER_PUB_KEY_LAST; ) {
        	// Only two slots: a 300-character key gives 260 characters in 151 and 40 in 152, and
        	// anything beyond 520 characters is not stored.
        	int end= Math.min(beg+ CPerson.LEN_StringValue, len);
            String s= key.substring(beg, end);
            this.replaceAttribute(n++, s);
            beg = end;
            if (beg<len)
                continue;
            if (n <= CPerson.AT_DDX_USER_PUB_KEY_LAST) {
                for (int i=n; i<= CPerson.AT_DDX_USER_PUB_KEY_LAST; i++) {
	                PersonAttrib oldAttrib = getAttrib(i);
	                if (oldAttrib != null) {
	                	oldAttrib.setStatus(3);
	                	replaceAttrib(oldAttrib);
	                }
                }
            }
            break;
        }
        return;
    }

    public String getDDXPublicKey() {
        StringBuffer key= null;
        // Joins 151 and 152, returning null when neither exists.
        for (int n= CPerson.AT_DDX_USER_PUB_KEY_FIRST; n<=CPerson.AT_DDX_USER_PUB_KEY_LAST; n++) {
            PersonAttrib attr= this.getAttrib(n);
            if (attr!=null) {
                String s= attr.getStringValue();
                if (s==null)
                    break;
                if (key== null)
                    key= new StringBuffer(CPerson.LEN_StringValue*2);
                key.append(s);
            }
        }
        if (key!= null)
            return key.toString();
        return null;
    }


    /**
     * Saves DDX private key into up to 8 attributes
     * @param key
     */
    public void setDDXPrivateKey(String key) {
    	if (key==null)
    		return;
    	if (key.isEmpty())
    		return;
        int beg = 0;
        int len= key.length();
        for (int n= CPerson.AT_DDX_USER_PRV_KEY_FIRST; n<= CPerson.AT_DDX_USER_PRV_KEY_LAST; ) {
        	// Uses the same chunking as setPrivateKey over 142 to 149.
        	int end= Math.min(beg+ CPerson.LEN_StringValue, len);
            String s= key.substring(beg, end);
            this.replaceAttribute(n++, s);
            beg = end;
            if (beg<len)
                continue;
            // Check if must remove current last attribute value
            
            if (n <= CPerson.AT_DDX_USER_PRV_KEY_LAST) {
                for (int i=n; i<= CPerson.AT_DDX_USER_PRV_KEY_LAST; i++) {
	                PersonAttrib oldAttrib = getAttrib(i);
	                if (oldAttrib != null) {
	                	oldAttrib.setStatus(3);
	                	replaceAttrib(oldAttrib);
	                }
                }
            }

            break;
        }
        return;
    }

    public String getDDXPrivateKey() {
        StringBuffer key= null;
        // Joins 142 to 149 in order, as getPrivateKey does.
        for (int n= CPerson.AT_DDX_USER_PRV_KEY_FIRST; n<= CPerson.AT_DDX_USER_PRV_KEY_LAST; n++) {
            PersonAttrib attr= this.getAttrib(n);
            if (attr!=null) {
                String s= attr.getStringValue();
                if (s==null)
                    break;
                if (key== null)
                    key= new StringBuffer(CPerson.LEN_StringValue*2);
                key.append(s);
            }
        }
        if (key!= null)
            return key.toString();
        return null;
    }

    /**
     * Cloud user name
     * @return
     */
    public String getCloudUserName() {
        String userName= null;
        // Null when no AT_CLOUD_USER attribute exists; an attribute with a null string also yields
        // null.
        PersonAttrib perAtt = this.getAttrib(AT_CLOUD_USER);
        if (perAtt != null) {
            userName = perAtt.getStringValue();
            }
        return userName;
    }

    public void setCloudUserName(String uname) {
    	// Null is stored as an empty string, so the attribute exists after this call; the value is
    	// not shortened to LEN_StringValue.
    	if (uname==null)
    		uname = "";
        this.setAttrib(AT_CLOUD_USER, uname);
    }

    public String getCloudPassword() {
        String pwd= null;
        PersonAttrib perAtt = this.getAttrib(AT_CLOUD_USER_PWD);
        if (perAtt != null) {
        	pwd = perAtt.getStringValue();
            }
        return pwd;
    }


    public void setCloudPassword(String passwd) {
    	// Null maps to an empty string. The value goes through setAttrib, so it is not shortened
    	// to LEN_StringValue.
    	if (passwd==null)
    		passwd = "";
        this.setAttrib(AT_CLOUD_USER_PWD, passwd);
    }

    
    /********************************************************************************
     * Person ID management
     */

    public void setPersonID(int nID) {
        // Without a person the ID is dropped, and attributes already present keep their own person
        // ID either way.
        if (m_Person != null)
        	m_Person.setPersonID(nID);
    }

    public int getPersonID() {
        // Needs m_Person to be set; setAttrib, replaceAttribute and attributesEqual call this.
        return m_Person.getPersonID();
    }


}
