/*
 * Static helpers for patient records behind an IResourceProxy. They look up persons by one
 * configured ID, by external or other ID, or by name and birth date, and filter out those flagged
 * deleted through isPatientDeleted. personExists chains two of these lookups with Swing dialogs to
 * detect a duplicate before a person is added. Other helpers score how closely two persons match,
 * link providers to patients, filter the patients a user may see, restore inactivated or deleted
 * status, and validate a Swedish personal identity number. Status is held as a type-1 person
 * attribute, and no state is shared between calls.
 */
package vallanix.tools;

import java.awt.Component;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import vallanix.res.ResResource;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

//###############################################
public class ResTools {

    //----------------------------------------------------------------
    //Tools
    //----------------------------------------------------------------

    private ResTools() {
        //do not instantiate this class
    }

    //----------------------------------------------------------------
    public static LinkedList<Person> findPersonByID( IResourceProxy resourceProxy,
                                                     String sid )
    {
        Person        person         = new Person();

        //setting 52 selects which ID field the given ID is matched against
        int iPatID = RxSettings.getGN( RxSettings.KEY_GN_PERSON_ID_USAGE, 0 );
        // Setting value 2 matches the integer personID and 1 the other ID; any other value,
        // including the default 0 when unset, matches the external ID.
        if( iPatID == 2 )
        {
            //search by integer personID
            int i = 0;
            try
            {
                // A non-numeric sid such as "A12" is only logged, so i stays 0 and the query is
                // sent with personID 0; a null sid throws NullPointerException, which this catch
                // does not handle.
                i = Integer.parseInt( sid.trim() );
            }
            catch( NumberFormatException nfe)
            {
                RxLogWriter.LOG.info( "ResTools: findPersonByID: invalid input parameter: sid = " + sid );
            }
            person.setPersonID( i );
        }
        else if( iPatID == 1 )
        {
            //search by other ID
            person.setOtherID( sid );
        }
        else
        {
            //search by external ID
            person.setExternalID( sid );
        }

        LinkedList<Person> personList = null;
        try
        {
            // A failure here leaves personList null, so the caller receives null.
            personList = resourceProxy.selectPerson( person );

            //remove any patients marked deleted
            LinkedList<Person> notDeletedPersonList = new LinkedList<Person>();
            if( personList != null )
            {
                for( Person p : personList )
                {
                    if( !isPatientDeleted( resourceProxy, p.getPersonID() ))
                    {
                        notDeletedPersonList.add( p );
                    }
                }
            }
            // If every match is flagged deleted, or the result is empty, the filtered list is
            // empty and the unfiltered result is returned instead.
            if( notDeletedPersonList.size() > 0 )
                personList = notDeletedPersonList;
        }
        catch( Exception ex )
        {
            RxLogWriter.LOG.error( "ResTools: findPersonByID: selectPerson: ", ex );
        }
        return personList;
    }

    //----------------------------------------------------------------
    public static LinkedList<Person> findPersonByExtID( IResourceProxy resourceProxy,
                                                        String externalID, String otherID )
        throws Exception
    {
        LinkedList<Person> personList = null;

        Person qperson = new Person();
        // Records whether at least one non-empty ID was given; when both are given, both go into
        // the same query object.
        boolean pidAvailable = false;
        //use whichever of extid and otherid are available
        if( externalID != null && externalID.length() > 0 )
        {
            qperson.setExternalID( externalID );
            pidAvailable = true;
        }
        if( otherID != null && otherID.length() > 0 )
        {
            qperson.setOtherID( otherID );
            pidAvailable = true;
        }

        // With neither ID given the proxy is not queried at all and null is returned.
        if( !pidAvailable )
            return null;

        //search by PID
        personList = resourceProxy.searchPerson( qperson );

        //remove any patients marked deleted
        Iterator<Person> it = personList.iterator();
        while (it.hasNext())
        {
            Person p = it.next();
            if( isPatientDeleted(resourceProxy, p.getPersonID()))
                it.remove();
        }

        // An empty result, whether nothing matched or every match was flagged deleted, is reported
        // as null rather than an empty list, which the null check in personExists relies on.
        return personList.isEmpty() ? null : personList;
    }

    //----------------------------------------------------------------
    public static LinkedList<Person> findPersonByNameAndBirthDate(IResourceProxy resourceProxy,
                                                                  Person person)
            throws Exception
    {
        LinkedList<Person> personList = null;

        // First name, last name and a non-zero birth date are all required, otherwise no query is
        // made and null is returned; second and third names only narrow the search when present.
        if( person.getFirstName() != null &&
            person.getLastName() != null &&
            person.getDateOfBirth() != 0 )
        {
            Person qperson = new Person();
            qperson.setFirstName( person.getFirstName() );
            if( person.getSecondName() != null )
                qperson.setSecondName( person.getSecondName() );
            if( person.getThirdName() != null )
                qperson.setThirdName( person.getThirdName() );
            qperson.setLastName( person.getLastName() );
            qperson.setDateOfBirth( person.getDateOfBirth() );

            personList = resourceProxy.searchPerson( qperson );

            //remove any patients marked deleted
            Iterator<Person> it = personList.iterator();
            while (it.hasNext())
            {
                Person p = it.next();
                if( isPatientDeleted(resourceProxy, p.getPersonID()) )
                {
                    it.remove();
                }
            }
        }

        // Unlike findPersonByExtID, a search whose matches are all deleted returns an empty list,
        // not null.
        return personList;
    }

    //----------------------------------------------------------------
    public static boolean personExists( Component parentComponent,
                                        IResourceProxy resourceProxy,
                                        Person person )
    {
        // Passes true, so the warning dialog is shown when an external or other ID match is found.
        return personExists( parentComponent, resourceProxy, person, true );
    }

    //----------------------------------------------------------------
    //showIdFound = true: show message (warning)
    //    if patient has been found because of the ext id
    //showIdFound = false: don't show the message (return true)
    //    if patient has been found because of the ext id
    public static boolean personExists( Component parentComponent,
                                        IResourceProxy resourceProxy,
                                        Person person,
                                        boolean showIdFound)
    {
        try
        {
            // An ID match counts as an existing person outright, with no question asked.
            LinkedList<Person> extIdList =
                findPersonByExtID(resourceProxy, person.getExternalID(), person.getOtherID());
            if( extIdList != null )
            {
                String strTitle = ResResource.T_PERSON_EXISTS;
                if( showIdFound )
                    JOptionPane.showMessageDialog( parentComponent, ResResource.E_PERSON_EXISTS,
                                                    strTitle, JOptionPane.WARNING_MESSAGE );
                return true;
            }

            //look for patients with similar name and birth date
            LinkedList<Person> list = findPersonByNameAndBirthDate(resourceProxy,
                                                                   person);
            // Reached when no ID match was found, including when neither ID was set; no name and
            // birth date match means the person does not exist.
            if( list == null || list.isEmpty() )
                return false;

            // Only the first name-and-birth-date match is shown to the user; its external ID is
            // preferred, falling back to the numeric personID, e.g. 4711 when the external ID is
            // empty.
            Person p = list.get( 0 );
            String strID = p.getExternalID();
            if( strID == null || strID.length() == 0 )
                strID = Integer.toString( p.getPersonID() );

            String strTitle = ResResource.T_PERSON_EXISTS;
            String strMsg = ResResource.QMSG_PERSON_EXISTS_1 + "\n" +
                            ResResource.QMSG_PERSON_EXISTS_2 + strID + "\n" +
                            ResResource.QMSG_PERSON_EXISTS_3 + "\n";

            int opt = JOptionPane.showConfirmDialog( parentComponent, strMsg,
                                                        strTitle, JOptionPane.YES_NO_OPTION,
                                                        JOptionPane.QUESTION_MESSAGE );

            // Answering Yes returns false, as if no match were found; No or closing the dialog
            // continues below.
            if( opt == JOptionPane.YES_OPTION )
            {
                return false;
            }

            // The list is non-empty at this point, so this is true whenever the person being
            // checked has no external ID, and the exception is caught below and shown as an error
            // dialog.
            boolean isError = ((list == null || !list.isEmpty()) &&
                              (person.getExternalID() == null || person.getExternalID().isEmpty()));

            if (isError)
            {
                throw new Exception("Missing person search parameters.");
            }

            // With an external ID present, the match is reported as an existing person.
            return ((list != null) && !list.isEmpty());
        }
        catch( Exception ex )
        {
            // Every exception, from the proxy or the one thrown above, is logged and its message
            // shown, and the method then returns true, so a failure counts as the person existing.
            RxLogWriter.LOG.info(ex.toString());
            RxLogWriter.LOG.catching(ex);
            String strCaption = RxText.T_ERR_DB;
            JOptionPane.showMessageDialog( parentComponent, ex.getMessage(),
                                            strCaption, JOptionPane.ERROR_MESSAGE );
        }
        return true;
    }

    //----------------------------------------------------------------
    public static boolean isPatientInactivated( IResourceProxy resourceProxy,
                                                int personID )
    {
        try
        {
            //patient status attribute (type 1), status 5 = inactivated
            PersonAttrib pa = new PersonAttrib();
            pa.setPersonID( personID );
            pa.setAttribType( 1 );
            pa.setStatus( 5 );

            LinkedList<PersonAttrib> attribs = resourceProxy.selectPersonAttrib( pa );
            // Any matching attribute row means inactivated; a query failure is treated as not
            // inactivated.
            if( attribs == null || attribs.isEmpty() )
                return false;
        }
        catch( Exception e )
        {
            return false;
        }
        return true;
    }

    //----------------------------------------------------------------
    public static boolean isPatientDeleted( IResourceProxy resourceProxy,
                                            int personID )
    {
        try
        {
            //patient status attribute (type 1), status 3 = deleted
            PersonAttrib pa = new PersonAttrib();
            pa.setPersonID( personID );
            pa.setAttribType( 1 );
            pa.setStatus( 3 );

            LinkedList<PersonAttrib> attribs = resourceProxy.selectPersonAttrib( pa );
            if( attribs == null || attribs.isEmpty() )
                return false;
        }
        catch( Exception e )
        {
            // A query failure counts as not deleted, so the finder methods then keep that person.
            return false;
        }
        return true;
    }

    //----------------------------------------------------------------
    public static boolean matchesByNameAndBirthDate( Person person1, Person person2 )
    {
        String lastName1 = person1.getLastName();
        String firstName1 = person1.getFirstName();
        String lastName2 = person2.getLastName();
        String firstName2 = person2.getFirstName();

        // Null names are compared as empty strings, so two persons with no last name match on it;
        // the birth dates must be exactly equal, including both being 0.
        if( lastName1 == null ) lastName1 = "";
        if( firstName1 == null ) firstName1 = "";
        if( lastName2 == null ) lastName2 = "";
        if( firstName2 == null ) firstName2 = "";

        if( !lastName1.equals( lastName2 ))
            return false;
        if( !firstName1.equals( firstName2 ))
            return false;
        if( person1.getDateOfBirth() != person2.getDateOfBirth() )
            return false;

        return true;
    }

    //----------------------------------------------------------------
    public static int numMatchingFields( Person person1, Person person2 )
    {
        // Score from 0 to 3, one point each for equal last name, equal first name and equal birth
        // date.
        int numMatches = 0;

        String lastName1 = person1.getLastName();
        String firstName1 = person1.getFirstName();
        String lastName2 = person2.getLastName();
        String firstName2 = person2.getFirstName();

        // Null names become empty, so two missing first names still earn a point.
        if( lastName1 == null ) lastName1 = "";
        if( firstName1 == null ) firstName1 = "";
        if( lastName2 == null ) lastName2 = "";
        if( firstName2 == null ) firstName2 = "";

        if( lastName1.equals( lastName2 ))
            ++numMatches;
        if( firstName1.equals( firstName2 ))
            ++numMatches;
        // The birth date point needs a positive value, so two unset (0) dates add nothing, unlike
        // in matchesByNameAndBirthDate.
        if(( person1.getDateOfBirth() == person2.getDateOfBirth() ) && ( person1.getDateOfBirth() > 0 ))
            ++numMatches;

        return numMatches;
    }

    //----------------------------------------------------------------
    public static Person findBestMatch( Person person, LinkedList<Person> personList )
    {
        Person matchingPerson = null;

        int numBestMatch = 0;

        for( Person p : personList )
        {
            int numMatch = numMatchingFields( person, p );
            // A candidate needs at least 2 matching fields and must strictly beat the best so far,
            // so on a tie the earlier one wins; e.g. scores 1, 3, 2, 3 select the second person,
            // and scores all below 2 give null.
            if( numMatch > 1 && numMatch > numBestMatch )
            {
                numBestMatch = numMatch;
                matchingPerson = p;
            }
        }
        return matchingPerson;
    }

    //----------------------------------------------------------------
    public static void setProvidersToPatients( AbstractList<CPatient> cpatientList,
                                               AbstractList<CUser> cuserList )
    {
        // Patients are left untouched when there are no users.
        if( cuserList == null || cuserList.isEmpty() )
            return;
        for( CPatient cpatient : cpatientList )
        {
            int patientID = cpatient.getPersonID();
            for( CUser cuser : cuserList )
            {
                // The primary check comes first, so a user assigned as primary is not also added
                // as a secondary provider for that patient.
                if( cuser.isAssignedTo( patientID, true ))
                {
                    cpatient.setProvider( cuser.getCPerson() );
                }
                else if( cuser.isAssignedTo( patientID, false ))
                {
                    cpatient.addSecondaryProvider( cuser.getCPerson() );
                }
            }
        }
    }

    //----------------------------------------------------------------
    public static void removeNotOwned( CUser cuser,
                                       AbstractList<CPatient> cpatientList )
    {
        boolean done = false;
        // Always false here, so every ownership check calls isAssignedTo with false.
        boolean primaryOnly = false;
        // Removes one not-owned patient per pass and rescans from the start, since removing inside
        // the for-each would make its iterator fail; the cost grows with the square of the list
        // size.
        while( !done )
        {
            CPatient notOwnedPatient = null;
            for( CPatient cpatient : cpatientList )
            {
                //attribute 32: free access flag
                Integer freeAccess = cpatient.getAttribInteger( CPerson.AT_PATIENT_FREE_ACCESS );
                // A patient is kept if it has a non-zero free access value or the user is assigned
                // to it.
                if( (freeAccess == null || freeAccess.intValue() == 0) &&
                     !cuser.isAssignedTo( cpatient.getPersonID(), primaryOnly ))
                {
                    notOwnedPatient = cpatient;
                    break;
                }
            }
            if( notOwnedPatient != null )
            {
                cpatientList.remove( notOwnedPatient );
            }
            else
            {
                done = true;
            }
        }
    }

    //----------------------------------------------------------------
    public static boolean reactivatePatient( IResourceProxy resourceProxy,
                                             int patientPersonID,
                                             int userPersonID )
    {
        try
        {
            PersonAttrib pa = new PersonAttrib();
            pa.setPersonID( patientPersonID );
            pa.setAttribType( 1 );
            pa.setStatus( 5 );
            LinkedList<PersonAttrib> attribs = resourceProxy.selectPersonAttrib( pa );
            // Only the first inactivated row is restored; no row means there is nothing to
            // reactivate and false is returned.
            if( attribs == null || attribs.size() == 0 )
                return false;
            PersonAttrib attrib = attribs.getFirst();
            if( attrib == null )
                return false;

            //set the status back to active
            PersonAttrib newattrib = new PersonAttrib( attrib );
            // The copy keeps the other fields of the found row and becomes active with status 1
            // and int value 1.
            newattrib.setAttribType( 1 );
            newattrib.setStatus( 1 );
            newattrib.setIntValue( 1 );

            // updatedBy is stamped on the existing row, which is passed together with the new
            // values to updatePersonAttrib.
            attrib.setUpdatedBy( userPersonID );
            resourceProxy.updatePersonAttrib( attrib, newattrib );
        }
        catch( Exception e )
        {
            // Any proxy failure is reported only as false, without logging.
            return false;
        }

        return true;
    }

    //----------------------------------------------------------------
    public static boolean undeletePatient( IResourceProxy resourceProxy,
                                           int patientPersonID,
                                           int userPersonID )
    {
        try
        {
            PersonAttrib pa = new PersonAttrib();
            pa.setPersonID( patientPersonID );
            pa.setAttribType( 1 );
            pa.setStatus( 3 );
            LinkedList<PersonAttrib> attribs = resourceProxy.selectPersonAttrib( pa );
            // Same steps as reactivatePatient, but starting from the deleted row with status 3.
            if( attribs == null || attribs.size() == 0 )
                return false;
            PersonAttrib attrib = attribs.getFirst();
            if( attrib == null )
                return false;

            //set the status back to active
            PersonAttrib newattrib = new PersonAttrib( attrib );
            newattrib.setAttribType( 1 );
            newattrib.setStatus( 1 );
            newattrib.setIntValue( 1 );

            attrib.setUpdatedBy( userPersonID );
            resourceProxy.updatePersonAttrib( attrib, newattrib );
        }
        catch( Exception e )
        {
            return false;
        }

        return true;
    }
    //----------------------------------------------------------------
    /*
     * Checks a Swedish personal identity number given in the 12-digit form
     *
     *      YYYYMMDD-XXXC   (the dash is optional)
     *
     * The century digits are skipped and the control digit C is verified
     * with the Luhn algorithm over the remaining 9 digits YYMMDDXXX: every
     * other digit, starting with the first, is doubled and the digits of
     * the product are added together.
     */
    public static boolean checkSwedishSocSecNum( String origPin )
    {
        // Length is checked before the dash is removed, so a 12-character input that contains a
        // dash shrinks to 11, the substring below throws, and the catch leaves valid false.
        if( origPin == null || origPin.length() < 12 )
            return false;

        boolean valid = false;
        try
        {
            String pin = origPin.replace( "-", "" );
            // Drops the two century digits, leaving the 10 digits YYMMDDXXXC.
            pin = pin.substring( 2, 12 );
            String crcSource = pin.substring( 0, 9);
            // strToInt returns -1 for a non-digit, which is rejected here.
            int inputControlNo = strToInt( pin.substring( 9, 10) );
            if( inputControlNo < 0 )
                return false;

            int crc = 0;
            boolean even = true;

            for( int i = 0; i < crcSource.length(); ++i )
            {
                String singleChar = crcSource.substring( i, i + 1 );
                int nValue = strToInt( singleChar );
                if( nValue < 0 )
                    return false;
                // Example: digit 8 in a doubled position gives 16, and addNumbersTogether adds 1 +
                // 6 = 7; digit 3 in an undoubled position adds 3.
                if( even )
                {
                    int mul = 2 * nValue;
                    crc += addNumbersTogether( mul );
                }
                else
                {
                    crc += nValue;
                }
                even = !even;
            }
            // The control digit brings crc up to a multiple of 10: a sum of 47 needs 3 and a sum
            // of 50 needs 0, which is why mod 0 is handled apart.
            int mod = crc % 10;
            int correctControlNo = 0;
            if( mod != 0 )
                correctControlNo = 10 - mod;

            if( correctControlNo == inputControlNo )
                valid = true;
            else
                valid = false;
        }
        catch( Exception e)
        {
            // Parse or substring failures are logged, and the number is reported invalid.
            RxLogWriter.LOG.error( "ResTools: checkSwedishSocSecNum: ", e );
        }
        return valid;
    }

    //----------------------------------------------------------------
    private static int strToInt( String str )
    {
        // -1 marks a string that is not an integer; callers here pass single characters, so valid
        // results are 0 to 9.
        int res = -1;
        try
        {
            res = Integer.parseInt( str );
        }
        catch( NumberFormatException nfe )
        {}

        return res;
    }

    //----------------------------------------------------------------
    private static int addNumbersTogether( int value )
    {
        // The value is at most 18 here, so its tens and units digits give the full digit sum, e.g.
        // 14 gives 1 + 4 = 5.
        int firstNo = value / 10;
        int secondNo = value % 10;
        return firstNo + secondNo;
    }

    //----------------------------------------------------------------
}
//###############################################
