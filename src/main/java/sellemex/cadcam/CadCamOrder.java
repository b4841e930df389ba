package sellemex.cadcam;

import java.awt.Image;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import ralradex.tools.RxLogWriter;

/**
 * Class including data for CAD/CAM order
 *
 */
public class CadCamOrder implements Serializable
{

	/**
	 * serial version uid to use when serializing
	 */
	static final long		serialVersionUID 		= 1;
	
	/**
	 * order name
	 */
	String					orderName;
	
	/**
	 * order description
	 */
	String					orderDescription;
	
	/**
	 * lab receiving the order	
	 */
	String					receivingLab			= "";
	
	/**
	 * name of the referring clinic
	 */
	String					referringClinic			= "";
	
	/**
	 * contact email of the dentist/clinic
	 */
	String					contactEmail			= "";

	/**
	 * contact name of the dentist/clinic
	 */
	String					contactName				= "";
	
	/**
	 * name of the patient
	 */
	String					patientName				= "";
	
	/**
	 * ID of the patient
	 */
	String					patientId				= "";
	
	/**
	 * age of the patient
	 */
	int						patientAge				= 0;
	
	/**
	 * patient gender
	 */
	String					patientGender			= "";
	
	/**
	 * date of order
	 */
	Calendar				orderDate;
	
	/**
	 * date of shipping
	 */
	Calendar				shippingDate;
	
	/**
	 * list containing restorations included in order
	 */
	ArrayList<OrderRestoration>	restorations;
	
	/**
	 * image of tooth area
	 */
	transient Image			toothAreaImage;
	
	/**
	 * dirty bit
	 */
	boolean					dirty 					= false;
	
	
	/**
	 * constructor
	 */
	public CadCamOrder()
	{
		// The list starts empty rather than null, but setRestorations can later replace it with
		// null.
		restorations = new ArrayList<OrderRestoration>();
	}
	
	
	/**
	 * add a restoration to CAD/CAM order
	 */
	public void addRestoration(OrderRestoration newRestoration)
	{
		// check if restoration is not empty
		if (newRestoration != null) {
			restorations.add(newRestoration);
			// A restoration that is not null must have a selected tooth, or building this log
			// message throws.
			RxLogWriter.LOG.debug("Added restoration for tooth: " + newRestoration.getSelectedTooth().
					getToothNumberInCurrentSystem() + ", now restoration count: " + restorations.size());
		} else {
			// The order is still marked dirty below, even though nothing was added.
			RxLogWriter.LOG.debug("CAD/CAM Order restoration data was empty");
		}
		
		// order has been updated
		dirty = true;
	}
	
	
	/**
	 * remove restoration from CAD/CAM order
	 */
	public void removeRestoration(OrderRestoration restoration)
	{
		// remove restoration if it exists in the order
		if (restoration != null && restorations != null && restorations.contains(restoration)) {
			// The order is marked dirty after this block whether or not anything was removed.
			restorations.remove(restoration);
		}
		
		// order has been updated
		dirty = true;
	}
	
	/**
	 * return restorations added to the order
	 */
	public ArrayList<OrderRestoration> getRestorations()
	{
		return this.restorations;
	}

	
	/**
	 * Set new restoration object list to this order (replaces old list with the new)
	 */
	public void setRestorations(ArrayList<OrderRestoration> restorations)
	{
		// Replacing the list does not mark the order dirty. After this call, isDirty checks the
		// new list's restorations.
		this.restorations = restorations;
	}
	
	
	public String getOrderName()
	{
		return orderName;
	}

	
	public void setOrderName(String orderName)
	{
		// Unlike the other text setters, the order name never marks the order dirty.
		this.orderName = orderName;
	}

	
	public String getOrderDescription()
	{
		return orderDescription;
	}

	
	public void setOrderDescription(String orderDescription)
	{
		// A null argument never marks the order dirty, yet it is still stored. The same rule
		// applies to every text setter below.
		if (orderDescription != null && !orderDescription.equals(this.orderDescription)) {
			dirty = true;
		}
		this.orderDescription = orderDescription;
	}
	
	
	public String getReceivingLab() {
		return receivingLab;
	}

	
	public void setReceivingLab(String receivingLab)
	{
		if (receivingLab != null && !receivingLab.equals(this.receivingLab)) {
			dirty = true;
		}
		this.receivingLab = receivingLab;
	}
	
	
	public String getReferringClinic() {
		return referringClinic;
	}

	
	public void setReferringClinic(String referringClinic)
	{
		if (referringClinic != null && !referringClinic.equals(this.referringClinic)) {
			dirty = true;
		}
		this.referringClinic = referringClinic;
	}

	
	public String getContactEmail() {
		return contactEmail;
	}

	
	public void setContactEmail(String contactEmail)
	{
		if (contactEmail != null && !contactEmail.equals(this.contactEmail)) {
			dirty = true;
		}
		this.contactEmail = contactEmail;
	}
	
	
	public String getContactName() {
		return contactName;
	}

	
	public void setContactName(String contactName)
	{
		if (contactName != null && !contactName.equals(this.contactName)) {
			dirty = true;
		}
		this.contactName = contactName;
	}

	
	public String getPatientName() {
		return patientName;
	}

	
	public void setPatientName(String patientName)
	{
		if (patientName != null && !patientName.equals(this.patientName)) {
			dirty = true;
		}
		this.patientName = patientName;
	}

	
	public String getPatientId() {
		return patientId;
	}

	
	public void setPatientId(String patientId)
	{
		if (patientId != null && !patientId.equals(this.patientId)) {
			dirty = true;
		}
		this.patientId = patientId;
	}

	
	public int getPatientAge() {
		return patientAge;
	}

	
	public void setPatientAge(int patientAge)
	{
		// Any change of age marks the order dirty, including a change to 0.
		if (patientAge != this.patientAge) {
			dirty = true;
		}
		this.patientAge = patientAge;
	}

	
	public String getPatientGender() {
		return patientGender;
	}

	
	public void setPatientGender(String patientGender)
	{
		if (patientGender != null && !patientGender.equals(this.patientGender)) {
			dirty = true;
		}
		this.patientGender = patientGender;
	}
	
	
	public Calendar getOrderDate()
	{
		return orderDate;
	}

	
	public void setOrderDate(Calendar date)
	{
		// Only the first assignment of a date marks the order dirty. Changing an existing date, or
		// clearing it to null, does not. The same holds for the shipping date.
		if (orderDate == null && date != null) {
			dirty = true;
		}
		this.orderDate = date;
	}
	
	
	public Calendar getShippingDate()
	{
		return shippingDate;
	}

	
	public void setShippingDate(Calendar date)
	{
		if (shippingDate == null && date != null) {
			dirty = true;
		}
		this.shippingDate = date;
	}
	
	
	/**
	 * return order tooth area image
	 */
	public Image getToothAreaImage()
	{
		return toothAreaImage;
	}
	
	
	/**
	 * inserts tooth area image
	 */
	public void insertToothAreaImage(Image i_toothAreaImage)
	{
		// Setting or removing the tooth area image does not mark the order dirty.
		this.toothAreaImage = i_toothAreaImage;
	}
	
	
	/**
	 * removes tooth area image if it exists
	 */
	public void removeToothAreaImage()
	{
		this.toothAreaImage = null;
	}
	
	
	/**
	 * if order contains restoration for this tooth
	 */
	public boolean containsTooth(int toothNumber)
	{
		if (this.restorations != null && this.restorations.size() > 0) {
			for (OrderRestoration restoration : restorations) {
				Tooth tooth = restoration.getSelectedTooth();
				// Matches on getToothNumber. Restorations without a selected tooth are skipped.
				if (tooth != null && tooth.getToothNumber() == toothNumber) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * return tooth instance contained in the list of teeth with restorations
	 * <p>
	 * if tooth does not have restoration, return null
	 */
	public Tooth getToothWithRestoration(int toothNumber, boolean skipBridges)
	{
		// retrieve tooth restoration for the tooth number
		OrderRestoration restoration = getRestoration(toothNumber, skipBridges);
		
		// if possible restoration was found, return tooth
		if (restoration != null) {
			return restoration.getSelectedTooth();
		}
		
		return null;
	}
	
	
	/**
	 * return tooth restoration for the defined tooth number if it exists
	 * @param skipBridges if bridge restorations are ignored
	 */
	public OrderRestoration getRestoration(int toothNumber, boolean skipBridges)
	{
		// Returns the first restoration in list order whose tooth matches, or null if there is
		// none.
		OrderRestoration returnRestoration = null;
		
		if (this.restorations != null && this.restorations.size() > 0) {
			for (OrderRestoration restoration : restorations) {
				
				Tooth tooth = restoration.getSelectedTooth();
				Indication indication = restoration.getSelectedIndication();
				
				// if tooth exists
				if (tooth != null && tooth.getToothNumber() == toothNumber) {
					
					// if skip bridges when bridge indication
					if (skipBridges && indication.isBridge()) {
						// Scanning continues, so a non-bridge restoration for the same tooth later
						// in the list can still be found. When skipBridges is true, the indication
						// of a matching restoration must not be null.
						continue;
					}
					
					// set restoration as return restoration if it is for the tooth
					returnRestoration = restoration;
					break;
				}
			}
		}
		
		return returnRestoration;
	}
	
	
	/**
	 * return bridge tooth restoration of the defined tooth number from the order
	 * 
	 * @return bridge restoration or null
	 */
	public OrderRestoration getBridgeRestoration(int toothNumber)
	{
		OrderRestoration returnRestoration = null;
		
		if (this.restorations != null && this.restorations.size() > 0) {
			for (OrderRestoration restoration : restorations) {
				
				Tooth tooth = restoration.getSelectedTooth();
				Indication indication = restoration.getSelectedIndication();
				
				// if tooth exists and is bridge, set it as return tooth
				if (tooth != null && tooth.getToothNumber() == toothNumber && indication.isBridge()) {
					// The indication is read only after the tooth matches, so it must be non-null
					// for that restoration. The first matching bridge wins.
					returnRestoration = restoration;
					break;
				}
			}
		}
		
		return returnRestoration;
	}
	
	
	/**
	 * return dirty bit, including the restorations' dirty state
	 */
	public boolean isDirty()
	{
		boolean isRestorationDirty = false;

		if (restorations != null && !restorations.isEmpty()) {
			// check if any of the restoration objects is dirty
			for (OrderRestoration restoration : restorations) {
				// The scan stops at the first dirty restoration. A null or empty list leaves only
				// the order's own flag.
				isRestorationDirty = restoration.isDirty();
				if (isRestorationDirty) {
					break;
				}
			}
		}
		
		return (isRestorationDirty || dirty);
	}
	
	
	/**
	 * set cadcam order and its restorations clean
	 */
	public void setClean()
	{
		// Clears the order's own flag and every restoration's flag, so isDirty returns false until
		// the next change.
		dirty = false;
		
		if (restorations != null && !restorations.isEmpty()) {
			for (OrderRestoration restoration : restorations) {
				restoration.setClean();
			}
		}
	}
	
}
