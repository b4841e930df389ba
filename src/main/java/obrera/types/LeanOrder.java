/*
 * Holds one order as a serializable bean: company ID, dealer and destination country, dealer name,
 * end-user name and email, order number, and a table mapping string codes to integers. The setters
 * for company ID and both country codes check the length and throw IllegalArgumentException before
 * storing, so a rejected value leaves the previous one in place. All other setters store whatever
 * they receive. getCountry resolves a single country from the two country fields, and toString
 * summarises every field.
 */
package obrera.types;

import java.io.Serializable;
import java.util.Hashtable;

public class LeanOrder implements Serializable {

    private static final long serialVersionUID = 1L;

    public LeanOrder() {
    }

    private String m_companyID;
    private String m_dealerCountry;
    /**
     * Starts as an empty string, unlike the other strings except the order number, which start
     * null.
     */
    private String m_dealerName = "";
    private String m_endUserName;
    private String m_endUserEmail;
    private String m_destinationCountry;
    /**
     * Created empty with each instance. getFeCodes returns this same table, so changes a caller
     * makes to it go straight into the order; setFeCodes replaces the table.
     */
    private Hashtable<String, Integer> m_feCodes = new Hashtable<String, Integer>();
    private String m_orderNo = "";
    
    public String getCompanyID() {
        return m_companyID;
    }
    
    public void setCompanyID(String companyID) throws IllegalArgumentException {
        // Null is accepted, but any ID of 20 or more characters is rejected, so 19 characters is
        // the longest allowed.
        if (companyID != null && companyID.length() >= 20)
            throw new IllegalArgumentException("Company ID is too long");
        
        m_companyID = companyID;
    }

    public String getCountry() {
        
        String country = getDestinationCountry();
        // The destination country wins whenever it is non-null, and only then is the dealer
        // country returned, which may itself be null. An empty string can never get here, since
        // the setters reject length 0.
        if (country != null) {
            return country;
        } else {
            return getDealerCountry();
        }
    }
    
    public String getDealerCountry() {
        return m_dealerCountry;
    }

    public void setDealerCountry(String dealerCountry) throws IllegalArgumentException {
        // The code must be exactly three characters or null, so a two-letter code such as "XY"
        // throws and the old value is kept.
        if (dealerCountry != null && dealerCountry.length() != 3)
            throw new IllegalArgumentException("Invalid country code length: " + dealerCountry);
        
        m_dealerCountry = dealerCountry;
    }
    
    public String getDestinationCountry() {
        return m_destinationCountry;
    }

    public void setDestinationCountry(String countryCode) throws IllegalArgumentException {
        // Uses the same three-character-or-null rule as the dealer country.
        if (countryCode != null && countryCode.length() != 3)
            throw new IllegalArgumentException("Invalid country code length: " + countryCode);
        
        m_destinationCountry = countryCode;
    }

    public String getDealerName() {
        return m_dealerName;
    }

    public void setDealerName(String dealerName) {
        this.m_dealerName = dealerName;
    }

    public String getEndUserEmail() {
        return m_endUserEmail;
    }

    public void setEndUserEmail(String m_endUserEmail) {
        this.m_endUserEmail = m_endUserEmail;
    }

    public String getEndUserName() {
        return m_endUserName;
    }

    public void setEndUserName(String endUserName) {
        this.m_endUserName = endUserName;
    }

    public Hashtable<String, Integer> getFeCodes() {
        return m_feCodes;
    }

    public void setFeCodes(Hashtable<String, Integer> feCodes) {
        this.m_feCodes = feCodes;
    }

    public String getOrderNo() {
        return m_orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.m_orderNo = orderNo;
    }

    @Override
    public String toString() {

        // The fe-code table appears only as its entry count, so a table holding two codes prints
        // "FeCodes (pcs): 2".
        String msg = "Company ID: " + this.getCompanyID() +
                ", Dealer country: " + this.getDealerCountry() +
                ", Dealer name: " + this.getDealerName() +
                ", Destination country: " + this.getDestinationCountry() +
                ", End user email: " + this.getEndUserEmail() +
                ", End user name: " + this.getEndUserName() +
                ", Order number: " + this.getOrderNo() +
                ", FeCodes (pcs): " + this.getFeCodes().size();

        return msg;
    }
}
