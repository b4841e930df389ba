package solmetra.types;

import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.LinkedList;

import solmetra.typesg.Address;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

/**
 * A person handled as a patient. Besides the person record with its attributes and addresses
 * (CPerson) it carries the patient's providers, the reason, date and time of the current access,
 * and the client side caches of the patient's image list, decoded images and face picture. The
 * caches are transient: they never travel to the server, and detachBinaryData/attachBinaryData
 * carry them over to the object a server call returns.
 */
public class CPatient extends CPerson {

	private static final long serialVersionUID = 1L;

	/**
	 * Reason code of the current access to the patient (0 when none was given).
	 */
	protected int m_AccessReason = 0;
	/**
	 * Date (yyyymmdd) and time (hhmmss) of the last access, as ints.
	 */
	protected int m_AccessDate = 0;
	protected int m_AccessTime = 0;

	/**
	 * The primary provider and the secondary ones.
	 */
	protected CPerson m_Provider = null;
	protected LinkedList<CPerson> m_SecondaryProviders = new LinkedList<CPerson>();

	/**
	 * The patient's image infos (sellemex.typesg.ImageInfo) and decoded images
	 * (sellemex.types.CDecodedImage) by image ID. They are typed loosely, as this package sits
	 * below the imaging types.
	 */
	protected transient LinkedList<?> m_ImageList = null;
	protected transient Hashtable<Integer, Object> m_CDImages = null;
	protected transient BufferedImage m_PatientImage = null;

	public CPatient(Person person, LinkedList<PersonAttrib> personAttributes, LinkedList<Address> addresses) {
		super(person, personAttributes, addresses);
	}

	/**
	 * A patient with no attributes and the one address given (none when null).
	 */
	public CPatient(Person person, Address address) {
		super(person, new LinkedList<PersonAttrib>(), new LinkedList<Address>());
		// The list was just created here, so adding to it touches no caller's list.
		if (address != null)
			m_Addresses.add(address);
	}

	/**
	 * Uses the components of cperson, not copies of them (see the CPerson copy constructor).
	 */
	public CPatient(CPerson cperson) {
		super(cperson);
	}

	public String getExternalID() {
		// Requires a person record.
		return m_Person.getExternalID();
	}

	//----------------------------------------------------------------------------------------
	// Access

	public int getAccessReason() {
		return m_AccessReason;
	}

	public void setAccessReason(int reason) {
		m_AccessReason = reason;
	}

	public int getAccessDate() {
		return m_AccessDate;
	}

	public void setAccessDate(int date) {
		m_AccessDate = date;
	}

	public int getAccessTime() {
		return m_AccessTime;
	}

	public void setAccessTime(int time) {
		m_AccessTime = time;
	}

	//----------------------------------------------------------------------------------------
	// Providers

	public CPerson getProvider() {
		return m_Provider;
	}

	public void setProvider(CPerson provider) {
		m_Provider = provider;
	}

	/**
	 * Adds the provider unless one with the same person ID is already a secondary provider.
	 */
	public void addSecondaryProvider(CPerson provider) {
		if (provider == null)
			return;
		// The list is recreated when null, so adding always has somewhere to go.
		if (m_SecondaryProviders == null)
			m_SecondaryProviders = new LinkedList<CPerson>();
		for (CPerson p : m_SecondaryProviders) {
			// Duplicates are found by person ID, not object identity.
			if (p.getPersonID() == provider.getPersonID())
				return;
		}
		m_SecondaryProviders.add(provider);
	}

	/**
	 * Removes the secondary provider with the same person ID as provider.
	 */
	public void removeSecondaryProvider(CPerson provider) {
		if (provider == null || m_SecondaryProviders == null)
			return;
		// Removes every entry with that person ID, not just the first.
		m_SecondaryProviders.removeIf(p -> p.getPersonID() == provider.getPersonID());
	}

	/**
	 * True when the person is the primary or a secondary provider of this patient.
	 */
	public boolean isAssignedTo(int providerPersonID) {
		if (m_Provider != null && m_Provider.getPersonID() == providerPersonID)
			return true;
		if (m_SecondaryProviders != null) {
			for (CPerson p : m_SecondaryProviders) {
				if (p.getPersonID() == providerPersonID)
					return true;
			}
		}
		return false;
	}

	//----------------------------------------------------------------------------------------
	// Client side image caches

	/**
	 * The patient's image infos. Never null: an empty list is created on first use, so callers
	 * can add to it and lock on it.
	 */
	public synchronized LinkedList<?> getImageList() {
		if (m_ImageList == null)
			m_ImageList = new LinkedList<Object>();
		// This is the live list, not a copy; work done on it after return is not guarded by this
		// object's lock.
		return m_ImageList;
	}

	public synchronized void setImageList(LinkedList<?> imageList) {
		m_ImageList = imageList;
	}

	/**
	 * Replaces the decoded image cache (kept as given).
	 */
	@SuppressWarnings("unchecked")
	public synchronized void setCDImageList(Hashtable<Integer, ?> cdimages) {
		// Unchecked: the same table object is kept, so later addCDecodedImage calls also write
		// into the caller's table.
		m_CDImages = (Hashtable<Integer, Object>) cdimages;
	}

	/**
	 * A shallow copy of the decoded image cache (image ID to decoded image), so callers can walk
	 * it while images are added or removed. Empty when there is no cache.
	 */
	public synchronized Hashtable<Integer, ?> getCDImageHashtableCopy() {
		if (m_CDImages == null)
			return new Hashtable<Integer, Object>();
		// Only the mapping is copied; the image objects are shared.
		return new Hashtable<Integer, Object>(m_CDImages);
	}

	/**
	 * Adds a decoded image (sellemex.types.CDecodedImage) to the cache.
	 */
	public synchronized void addCDecodedImage(int imageID, Object cdimage) {
		// Null images are ignored because Hashtable rejects null values.
		if (cdimage == null)
			return;
		if (m_CDImages == null)
			m_CDImages = new Hashtable<Integer, Object>();
		// Replaces any image already cached under this ID.
		m_CDImages.put(imageID, cdimage);
	}

	public synchronized void removeCDecodedImage(int imageID) {
		if (m_CDImages != null)
			m_CDImages.remove(imageID);
	}

	public BufferedImage getPatientImage() {
		return m_PatientImage;
	}

	public void setPatientImage(BufferedImage image) {
		m_PatientImage = image;
	}

	/**
	 * Takes the image caches (image list, decoded images, face picture) off this patient and
	 * returns them, so the record can go to the server without them; attachBinaryData puts them
	 * on the object the server returns.
	 */
	public synchronized ImageDataHolder detachBinaryData() {
		// The holder takes the references before the fields are nulled, so this order matters.
		ImageDataHolder holder = new ImageDataHolder(m_ImageList, m_CDImages, m_PatientImage);
		// Until attachBinaryData runs, this patient has no caches, and getImageList would hand out
		// a new empty list.
		m_ImageList = null;
		m_CDImages = null;
		m_PatientImage = null;
		return holder;
	}

	public synchronized void attachBinaryData(ImageDataHolder holder) {
		// A null holder leaves the current caches in place.
		if (holder == null)
			return;
		// Overwrites whatever caches this object already has.
		m_ImageList = holder.m_ImageList;
		m_CDImages = holder.m_CDImages;
		m_PatientImage = holder.m_PatientImage;
	}

	/**
	 * Holds a patient's image caches by reference while they are detached from it.
	 */
	public static class ImageDataHolder {
		/**
		 * Plain references: the holder neither copies nor locks the caches.
		 */
		private final LinkedList<?> m_ImageList;
		private final Hashtable<Integer, Object> m_CDImages;
		private final BufferedImage m_PatientImage;

		/**
		 * Private, so only detachBinaryData makes holders.
		 */
		private ImageDataHolder(LinkedList<?> imageList, Hashtable<Integer, Object> cdimages,
				BufferedImage patientImage) {
			m_ImageList = imageList;
			m_CDImages = cdimages;
			m_PatientImage = patientImage;
		}
	}
}
