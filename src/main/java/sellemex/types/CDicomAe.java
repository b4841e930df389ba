package sellemex.types;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import ralradex.types.CCertificate;
import ralradex.types.CKeyStoreEntry;

import sellemex.tools.DicomTools;
import sellemex.typesg.DicomAe;
import sellemex.typesg.DicomAeAttrib;

/**
 * Wraps one DicomAe row with its typed attributes, an optional keystore entry and trust-store
 * certificates. The alias stored in the AE is kept equal to the alias of the keystore entry.
 */
public class CDicomAe implements Serializable {

	private static final long serialVersionUID = 7555305530011020661L;

	public static final int ATS_SUPPORTS_ENHANCED_CT = 1;
	public static final int ATS_SEND_PROCESSED_IMAGES = 2;	// werden auch bearbeitete Bilder und Annotationen gesendet?
	public static final int ATS_SEND_ANNOTATIONS = 3;	// werde bearbeitete Bilder mit Linien und Texten oder ohne gesendet
	public static final int ATS_SC_ENABLED = 4;		// Soll dieses AET als SC erkannt werden
	public static final int ATS_SC_TWO_ASSOC_MODE = 5;	// Soll die Kommunikation mit diesem AET im Zweiverbindungsmodus laufen?
	public static final int ATS_SC_LISTENING_PORT = 6;		// Soll von diesem AE der Port gehört werden?
	public static final int ATS_SC_LISTENING_PORT_CLIENT = 1007;	// Soll zu diesem AE eine Verbindung hergestellt werden?
	public static final int ATS_SC_TIMEOUT = 7;		// Wieviele Sekunden ist das "aktivste" Timeout
	public static final int ATS_REUSE_ASSOC_FOR_SF = 8;
	public static final int ATS_VIA_SERVER = 9;		// laeuft die Kommunikation mit diesem AET ueber den Server (wenn der Server da ist)
	public static final int ATS_SEND_VOI_LUT = 10;		
	public static final int ATS_FORCE_SOP_CLASS = 11; 	// wird fuer diesen aet ein fixer SOP-Class-Code verwendet?
	public static final int ATS_SOP_CLASS_PAN = 12;
	public static final int ATS_SOP_CLASS_CEPH = 13;
	public static final int ATS_SOP_CLASS_INTRA = 14;
	public static final int ATS_SOP_CLASS_PHOTO = 15;
	public static final int ATS_SOP_CLASS_CBVT = 16;
	public static final int ATS_SOP_CLASS_CBVT_SS = 17;
	public static final int ATS_FORCE_MODALITY = 18;
	public static final int ATS_MODALITY_PAN = 19;
	public static final int ATS_MODALITY_CEPH = 20;
	public static final int ATS_MODALITY_INTRA = 21;
	public static final int ATS_MODALITY_PHOTO = 22;
	public static final int ATS_MODALITY_CBVT = 23;
	public static final int ATS_MODALITY_CBVT_SS = 24;
	public static final int ATS_SEND_ROTATED_IMAGES = 25;	// Bei diesem AET Bilder gedrehend senden 
	public static final int ATS_SC_THREADED_MODE = 26;		// Mode bei dem Senden und Empfangen innerhalb einer Assioziation stattfindet
	
	public static final int ATAS_2D_PAN_AUTO_STORAGE = 30;
	public static final int ATAS_2D_CEPH_AUTO_STORAGE = 31;
	public static final int ATAS_2D_INTRA_AUTO_STORAGE = 32;
	public static final int ATAS_2D_PHOTO_AUTO_STORAGE = 33;
	public static final int ATAS_2D_CBCT_AUTO_STORAGE = 34;
	public static final int ATAS_3D_AUTO_STORAGE = 35;
	public static final int ATAS_SURFACE_AUTO_STORAGE = 36;
	
	public static final int ATP_ORIENTATION = 100;
	public static final int ATP_FILM_SIZE_ID = 101;
	public static final int ATP_MAGNIFICATION_TYPE = 102;
	public static final int ATP_MAGNIFICATION_FACTOR = 103;
	public static final int ATP_HEADER_TEXT_HEIGHT = 104;
	public static final int ATP_FOOTER_TEXT_HEIGHT = 105;
	public static final int ATP_SMOOTHING_TYPE = 106;
	public static final int ATP_ANNOTATION_TEXT_HEIGHT = 107;
	public static final int ATP_INCLUDE_MARGINS = 108;	// soll immer ein kleiner Rand um die Bilder gezeichnet werden
	public static final int ATP_VIA_SERVER = 109;		// sollen diese Printer ueber den Server laufen (wenn der Server vorhanden ist)

	public static final int ATG_TRANSFER_SYNTAXES = 200; 	// welche Transfer-Syntaxes erlaubt
	public static final int ATG_TLS_ENABLED = 201; // flag defining if using TLS (TLS capatible operation of AET) is enabled
	public static final int ATG_IGNORE_PEER_CERTIFICATE = 202;

	
	public static final int ATW_VIA_SERVER = 300;		// laeuft der Worklist über den Server (wenn der Server vorhanden ist)
	public static final int ATW_HIDE_ID_CONFLICT_DLG = 301;	// soll die Meldung bei der Benutztung nicht angezeigt werden
	public static final int ATW_DEFAULT_MODALITY = 302;
	
	public static final int ATQR_VIA_SERVER = 400;		// laeuft der QR über den Server (wenn der Server vorhanden ist)
	public static final int ATQR_USE_SERVER_AET = 401;		// nutzt der QR-Client den AE des Romexis-Servers (oder seinen eigenen)
	public static final int ATQR_ONLY_FOR_CURRENT_PATIENT = 402;	// immer nur fuer einen aktuellen Patienten
	public static final int ATQR_AUTOMATIC_FOR_PMBRIDGE_PATIENT = 403;	// immer nur fuer einen aktuellen Patienten, der aus der Praxismanager-Bridge kam
	public static final int ATQR_DELETE_OLD = 404; // Werden die ueber QR gewonnenen Dokumente irgendwann einmal geloescht
	public static final int ATQR_DELETE_AFTER_NDAYS = 405;

	public static final double	MIN_MAGNIFICATION 	= 0.5;
	public static final double	MAX_MAGNIFICATION 	= 3.0;
	public static final int MIN_TEXT_HEIGHT = 14;
	public static final String MAGN_CUBIC = "CUBIC";

	private DicomAe m_DicomAe;
	private LinkedList<DicomAeAttrib> m_Attributes;
	private CKeyStoreEntry m_KeystoreEntry;
	private List<CCertificate> m_Certificates;
	
	public CDicomAe(DicomAe ae, LinkedList<DicomAeAttrib> aeAttributes, CKeyStoreEntry keystoreEntry) {
		// Validation runs before any field is set, so a rejected pair leaves no half-built object.
		// The ae argument must be non-null.
		ensureCtorParamsAreValid(ae, keystoreEntry);
		m_DicomAe = ae;
		m_Attributes = aeAttributes;
		setKeyStoreEntry(keystoreEntry);
	}
	
		
	/**
	 * An AE with no alias (null or empty) must come with a null entry. An AE with an alias needs
	 * an entry whose alias is exactly equal to it. Any other pairing throws
	 * IllegalArgumentException.
	 */
	private void ensureCtorParamsAreValid(DicomAe ae, CKeyStoreEntry keystoreEntry) {
		boolean entryNull = keystoreEntry == null;
		boolean keystoreEntryAliasInAeNull = ae.getKeystoreEntryAlias() == null || ae.getKeystoreEntryAlias().isEmpty();
		
		if(keystoreEntryAliasInAeNull) {
			if(!entryNull) 
				throw new IllegalArgumentException("DicomAe initialized with invalid CKeyStoreEntry");
		} else if(entryNull || keystoreEntry.getAlias() == null || !keystoreEntry.getAlias().equals(ae.getKeystoreEntryAlias())) {
			throw new IllegalArgumentException("DicomAe initialized with invalid CKeyStoreEntry");
		}
	}


	public DicomAe getAe() {
		return m_DicomAe;
	}
	
	/**
	 * The alias of the current keystore entry is written onto the new AE, replacing whatever alias
	 * it carried.
	 */
	public void setAe(DicomAe aeBase) {
		m_DicomAe = aeBase;
		updateKeystoreEntryAliasToAe();
	}
	
	/**
	 * When no list is held, a fresh empty list is returned and not stored, so anything added to it
	 * is lost.
	 */
	public LinkedList<DicomAeAttrib> getAttributes() {
		if (m_Attributes == null)
			return new LinkedList<DicomAeAttrib>();
		return m_Attributes;
	}
	
	public void setAttributes(LinkedList<DicomAeAttrib> attributes) {
		m_Attributes = attributes;
	}
	
	public int getAeID() {
		return m_DicomAe.getAeID();
	}

	
	/**
	 * Returns the first attribute of that type, or null when there is none or no list exists.
	 */
	public DicomAeAttrib getAttribute(int attribType){
		if (m_Attributes != null)
		for (DicomAeAttrib attrib: m_Attributes){
			if (attrib.getAttribType() == attribType)
				return attrib;
		}
		return null;
	}
	
	/**
	 * 
	 * @return true, wenn der AETitle oder die Attribute veraendert wurden
	 */
	public boolean isDirty(){
		boolean b = m_DicomAe.isDirty();
		if (!b){
			if (m_Attributes != null){
				for (DicomAeAttrib attrib: m_Attributes){
					if (attrib.isDirty()){
						b = true;
						break;
					}
				}
			}
		}
		return b;
	}

	public String getStringAttrib(int attribType){
		DicomAeAttrib attrib = getAttribute(attribType);
		if (attrib != null) return attrib.getStringValue();
		return null;
	}

	/**
	 * Returns -1 when the attribute is missing, so a stored -1 looks the same as an absent
	 * attribute.
	 */
	public int getIntAttrib(int attribType){
		DicomAeAttrib attrib = getAttribute(attribType);
		if (attrib != null) return attrib.getIntValue();
		return -1;
	}
	
	/**
	 * 
	 * @param attribType Attribut, das ersetzt oder eingefuegt werden soll.
	 * @param value Wert, der ersetzt werden soll oder von Anfang an gesetzt wird.
	 */
	public void replaceAttribute(int attribType, int value){
		DicomAeAttrib attrib = getAttribute(attribType);
		if (attrib != null){
			int currentValue = attrib.getIntValue();
			if (currentValue != value)
				attrib.setIntValue(value);
		}
		else{
			attrib = new DicomAeAttrib();
			attrib.setIntValue(value);
			addAttrib(attrib,attribType);
		}
	}
	
	/**
	 * 
	 * @param attribType Attribut, das ersetzt oder eingefuegt werden soll.
	 * @param value Wert, der ersetzt werden soll oder von Anfang an gesetzt wird.
	 */
	public void replaceAttribute(int attribType, String value){
		DicomAeAttrib attrib = getAttribute(attribType);
		if (attrib != null){
			String currentValue = attrib.getStringValue();
			// A stored null counts as empty, so writing "" over it changes nothing, while writing
			// null always writes.
			if (currentValue == null) 
				currentValue = "";
			if (!currentValue.equals(value))
				attrib.setStringValue(value);
		}
		else{
			attrib = new DicomAeAttrib();
			attrib.setStringValue(value);
			addAttrib(attrib,attribType);
		}
	}
	
	/**
	 * The attribute takes the AE id current at this moment. The list is created on first use.
	 */
	private void addAttrib(DicomAeAttrib attrib, int attribType){
		attrib.setAttribType(attribType);
		attrib.setAeID(m_DicomAe.getAeID());
		if (m_Attributes == null) m_Attributes = new LinkedList<DicomAeAttrib>();
		m_Attributes.add(attrib);
	}
	
	/**
	 * Only flags the AE and its attributes; nothing is removed from the list.
	 */
	public void markDeleted(){
		m_DicomAe.setStatus(3);
		if (m_Attributes != null){
			for (DicomAeAttrib attrib: m_Attributes){
				attrib.setStatus(3);
			}
		}
	}
	
	
	private static final int TRANSFER_SYNTAX_JPEG = 5;
	/**
	 * The attribute holds comma-separated indices into DicomTools.TRANSFER_SYNTAXES. For example,
	 * "0, 5, 99" with bSkipCompressionSyntax set yields entry 0 only: 5 is the JPEG entry and 99
	 * is out of range. Non-numeric parts are skipped silently. A missing attribute gives an empty
	 * array, not null.
	 */
	public String[] getTransferSyntaxes(boolean bSkipCompressionSyntax){
		// a negative entry lifts the restriction, null is returned then
		boolean isTSRestricted = true;

		ArrayList<String> tslist = new ArrayList<String>();
		String transferSyntaxes = getStringAttrib(ATG_TRANSFER_SYNTAXES);
		if(transferSyntaxes != null){
			String[] splitArray = transferSyntaxes.split(",");
			for(int i = 0; i < splitArray.length; i++) {
				try {
					int value = Integer.parseInt(splitArray[i].trim()); 
					if(value < 0)
						isTSRestricted = false;
					else {// handle out of bound array 
						if(value < DicomTools.TRANSFER_SYNTAXES.length ) {
							if(!bSkipCompressionSyntax || DicomTools.TRANSFER_SYNTAXES[value] != DicomTools.TRANSFER_SYNTAXES[TRANSFER_SYNTAX_JPEG])
								tslist.add(DicomTools.TRANSFER_SYNTAXES[value]);
						}
					}
				}
				catch(Exception e) {
					
				}
			}
		}
		// One negative index anywhere overrides every other entry and means no restriction.
		if (!isTSRestricted)
			return null;
		
		return tslist.toArray(new String[tslist.size()]);
	}
	
	private static final int JPEG_BASELINE_COMPRESSION = 195;
	
	/**
	 * liest aus den Transfer-Syntaxes den Kompressionsmodus
	 */
	public int getCompressionMode() {

		String[] allowedTSforAE = getTransferSyntaxes(false);
		if (allowedTSforAE == null){
			return 0;
		}
		for (String sMode: allowedTSforAE){
			if(sMode.contains(DicomTools.TRANSFER_SYNTAXES[5]))
				return JPEG_BASELINE_COMPRESSION;
		}
		
		return 0;
	}
	
	/**
	 * Returns the first AE with a matching id, or null for a null list or no match.
	 */
	public static CDicomAe getAe(AbstractList<CDicomAe> aeList, int id) {
		
		if(aeList == null)
			return null;
		
		CDicomAe cae = null;
		
		for(Iterator<CDicomAe> itCae = aeList.iterator(); itCae.hasNext();){
			
			cae = itCae.next();
			if(cae.getAeID() == id)
				break;
			else
				cae = null; // not found yet
		}
		
		return cae;
	}
	
	/**
	 * The list must be non-null and every AE in it needs a non-null title. The match is exact and
	 * case-sensitive, and the first match wins.
	 */
	public static CDicomAe getAeByTitle(AbstractList<CDicomAe> aeList, String aeTitle) {
		
		CDicomAe cae = null;
		DicomAe ae = null;
		
		for (Iterator<CDicomAe> itCae = aeList.iterator(); itCae.hasNext();) {
			
			cae = itCae.next();
			ae = cae.getAe();
			
			if(ae.getAeTitle().equals(aeTitle))
				break;
			else
				cae = null; // not found yet
		}
		
		return cae;
	}
	
	/**
	 * The AE, keystore entry and attributes are copied into new objects. The certificate list is a
	 * new list holding the same certificate objects. The constructor's alias check also runs on
	 * the copy.
	 */
	public static CDicomAe cloneAe(CDicomAe dicomAe) {
		DicomAe dicomAeOriginal = dicomAe.getAe();
		DicomAe aeBase = new DicomAe(dicomAeOriginal);
		CKeyStoreEntry keystoreEntry = null;
		if(dicomAe.getKeyStoreEntry() != null) {
			keystoreEntry = new CKeyStoreEntry(dicomAe.getKeyStoreEntry().getKeystoreEntry(), dicomAe.getKeyStoreEntry().getCertificates());
		}
		
		LinkedList<DicomAeAttrib> new_attributes = null;
		LinkedList<DicomAeAttrib> attributes = dicomAe.getAttributes(); 
		if(attributes != null) {
			new_attributes = new LinkedList<>();
			for(DicomAeAttrib attr : attributes) {
				new_attributes.add(new DicomAeAttrib(attr));
			}
		}
		
		CDicomAe clone = new CDicomAe(aeBase, new_attributes, keystoreEntry);
		if(dicomAe.m_Certificates != null)
			clone.m_Certificates = dicomAe.m_Certificates.stream().collect(Collectors.toList());
		return clone;
	}

	public CKeyStoreEntry getKeyStoreEntry() {
		return m_KeystoreEntry;
	}

	/**
	 * Unlike the constructor, no alias check is done here. The AE's alias is simply made to follow
	 * the entry, and a null entry clears it.
	 */
	public void setKeyStoreEntry(CKeyStoreEntry entry) {
		m_KeystoreEntry = entry;
		updateKeystoreEntryAliasToAe();
	}


	/**
	 * The AE is written only when the alias actually changes.
	 */
	private void updateKeystoreEntryAliasToAe() {
		String keystoreEntryAlias = m_KeystoreEntry != null ? m_KeystoreEntry.getAlias() : null;
		String keystoreEntryAliasInAe = m_DicomAe.getKeystoreEntryAlias();
		
		// Keep the alias stored in the AE in sync with the keystore entry
		if(keystoreEntryAlias == null) {
			if(keystoreEntryAliasInAe != null)
				m_DicomAe.setKeystoreEntryAlias(null);
		} else if(keystoreEntryAliasInAe == null || !keystoreEntryAliasInAe.equals(keystoreEntryAlias)) {
			m_DicomAe.setKeystoreEntryAlias(keystoreEntryAlias);
		}
	}
	
	// Get a flag which indicates if TLS should be enabled (AET is TLS capable)
	public boolean isTLSEnabled() {
		return getBooleanValue(ATG_TLS_ENABLED);
	}
	
	public void setTLSEnabled(boolean isEnabled) {
		setBooleanValue(ATG_TLS_ENABLED, isEnabled);
	}

	// Get flag defining, if provided peer AET certificate is being ignored
	public boolean isPeerCertificateIgnored() {
		return getBooleanValue(ATG_IGNORE_PEER_CERTIFICATE);
	}

	public void setPeerCertificateIgnored(boolean isIgnored) {
		setBooleanValue(ATG_IGNORE_PEER_CERTIFICATE, isIgnored);
	}
	
	/**
	 * TLS without a keystore entry of its own counts as anonymous TLS.
	 */
	public boolean isAnonymousTLS() {
		return isTLSEnabled() && m_KeystoreEntry == null;
	}

	/**
	 * Flags are stored as int attributes, 1 for true and 0 for false.
	 */
	private void setBooleanValue(int attrType, boolean val) {
		replaceAttribute(attrType, val ? 1 : 0);
	}
	
	private boolean getBooleanValue(int attrType) {
		DicomAeAttrib attr = getAttribute(attrType);
		if(attr == null)
			return false;
		// Only exactly 1 is true; a missing attribute or any other value is false.
		return attr.getIntValue() == 1;
	}


	/**
	 * The list is created and stored on first call, so callers may add to the returned list.
	 */
	public List<CCertificate> getTrustStoreCertificates() {
		if(m_Certificates == null)
			m_Certificates = new LinkedList<>();
		return m_Certificates;
	}
	
	public void setTrustStoreCertificates(List<CCertificate> certificates) {
		m_Certificates = certificates;
	}
	
}
