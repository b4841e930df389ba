/*
 * JAXB mapping for a person record, binding each public field to a snake_case XML element, with
 * the birth date carried both as a structured PmiiDate and as a separate formatted string that
 * nothing here keeps in sync.
 */
package com.taltalor.pmiiwrapper;

import javax.xml.bind.annotation.XmlElement;

/**
 * Class for xml serialization and deserialization of person information
 */
public class PersonInfo {

    @XmlElement(name = "first_name")
    public String firstName;

    @XmlElement(name = "family_name")
    public String familyName;

    /**
     * The Java name differs from the wire name: this field reads and writes the patient_id
     * element.
     */
    @XmlElement(name = "patient_id")
    public String databaseId;

    @XmlElement(name = "person_id")
    public String personId;

    @XmlElement(name = "birth_day")
    public PmiiDate dateOfBirth;

    @XmlElement(name = "formatted_birth_day")
    public String formattedBirthDay;

    @XmlElement(name = "plan_id")
    public String planId;

    /**
     * Unset elements leave these ints at Java's default of 0.
     */
    public static final class PmiiDate {
        @XmlElement(name = "year")
        public int year;

        @XmlElement(name = "month")
        public int month;

        @XmlElement(name = "day")
        public int day;
    }
}
