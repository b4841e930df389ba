package valroro.pmnetwork;

import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.network.PresentationContext;
import com.lansazo.network.PresentationContextSelectionPolicy;
import com.pixelmed.utils.CapabilitiesAvailable;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * 
 * <p>
 * Defines an {@link com.lansazo.network.PresentationContextSelectionPolicy PresentationContextSelectionPolicy} for a {@link com.pixelmed.network.DicomNetworkApplication DicomNetworkApplication} apart from those defined in
 * {@link com.pixelmed.network.BasicPresentationContextSelectionPolicy BasicPresentationContextSelectionPolicy} or
 * {@link com.pixelmed.network.DefaultPresentationContextSelectionPolicy DefaultPresentationContextSelectionPolicy}.
 * </p>
 * 
 * <p>
 * Composite Instance Query, Composite Instance Retrieve with Move and Composite Instance Retrieve with Get SOP Classes are only accepted when
 * {@link #isQrScpLicensed} is <em>true</em>. Storage Commitment Push Model is only accepted when enabled in the constructor. Presentation contexts with
 * an abstract syntax that is not accepted get the result reason <em>3</em> (abstract syntax not supported).
 * </p>
 * 
 * @see com.pixelmed.network.DicomNetworkApplication
 * @see com.lansazo.network.PresentationContextSelectionPolicy
 * @see com.pixelmed.network.BasicPresentationContextSelectionPolicy
 * @see com.pixelmed.network.DefaultPresentationContextSelectionPolicy
 * @see com.pixelmed.network.PresentationContext
 * @see com.lansazo.dicom.SOPClass
 * 
 */
public class PMPresentationContextSelectionPolicy implements PresentationContextSelectionPolicy {

    /**
     * Whether the Query/Retrieve SOP Classes are accepted.
     */
    public static volatile boolean isQrScpLicensed = false;

    /**
     * Set once per instance at construction, while isQrScpLicensed is static and shared by every
     * instance, so changing the licence flag affects all policies at once.
     */
    private boolean m_isStorageCommitmentSOPClassSupported = false;

    public PMPresentationContextSelectionPolicy(boolean isStorageCommitmentSOPClassSupported) {
	m_isStorageCommitmentSOPClassSupported = isStorageCommitmentSOPClassSupported;
    }

    /**
     * 
     * @see com.lansazo.network.PresentationContextSelectionPolicy#applyPresentationContextSelectionPolicy(java.util.LinkedList, int)
     */
    @Override
    public LinkedList applyPresentationContextSelectionPolicy(LinkedList presentationContexts, int associationNumber) {
	// The order matters. Step one sets result 0 or 3. Step two then keeps at most one transfer
	// syntax per context, and the last step reads that single choice through getTransferSyntaxUID.
	presentationContexts = applyAbstractSyntaxSelectionPolicy(presentationContexts);
	presentationContexts = applyTransferSyntaxSelectionPolicy(presentationContexts);
	presentationContexts = applyExplicitTransferSyntaxPreferencePolicy(presentationContexts);
	return presentationContexts;
    }

    /**
     * Decides acceptance from the abstract syntax alone. Each context is marked in place, and the
     * same list is returned.
     */
    private LinkedList applyAbstractSyntaxSelectionPolicy(LinkedList pcs) {
	ListIterator pcsi = pcs.listIterator();

	while (pcsi.hasNext()) {
	    PresentationContext pc = (PresentationContext) pcsi.next();
	    {
		String abstractSyntaxUID = pc.getAbstractSyntaxUID();
		// 0 = acceptance, 3 = abstract syntax not supported
		pc.setResultReason(
			((SOPClass.isImageStorage(abstractSyntaxUID) || SOPClass.isNonImageStorage(abstractSyntaxUID) || SOPClass.isVerification(abstractSyntaxUID)
				|| (abstractSyntaxUID.equalsIgnoreCase("1.2.840.10008.1.20.1") && m_isStorageCommitmentSOPClassSupported)
				|| (SOPClass.isCompositeInstanceQuery(abstractSyntaxUID) && isQrScpLicensed)
				|| (SOPClass.isCompositeInstanceRetrieveWithMove(abstractSyntaxUID) && isQrScpLicensed) || (SOPClass
				.isCompositeInstanceRetrieveWithGet(abstractSyntaxUID) && isQrScpLicensed)) ? (byte) 0
				: (byte) 3));
	    }
	}
	return pcs;
    }

    /**
     * <p>
     * Sets transfer syntax in order of preference of:
     * </p>
     * <ul>
     * <li>bzip 1.3.6.1.4.1.5962.300.1, if libbzip2 available</li>
     * <li>deflated 1.2.840.10008.1.2.1.99</li>
     * <li>Explicit VR Little Endian 1.2.840.10008.1.2.1</li>
     * <li>Explicit VR Big Endian 1.2.840.10008.1.2.2</li>
     * <li>Implicit VR Little Endian 1.2.840.10008.1.2</li>
     * </ul>
     * <p>
     * If none of these are available then sets the result to Transfer Syntaxes Not Supported.
     * </p>
     */
    private LinkedList applyTransferSyntaxSelectionPolicy(LinkedList pcs) {
	// Read once per call, so every context in one association sees the same answer.
	boolean canUseBzip = CapabilitiesAvailable.haveBzip2Support();
	ListIterator pcsi = pcs.listIterator();

	while (pcsi.hasNext()) {
	    PresentationContext pc = (PresentationContext) pcsi.next();
	    {
		boolean foundExplicitVRLittleEndian = false;
		boolean foundImplicitVRLittleEndian = false;
		boolean foundExplicitVRBigEndian = false;
		boolean foundDeflated = false;
		boolean foundBzipped = false;

		List tsuids = pc.getTransferSyntaxUIDs();
		ListIterator tsuidsi = tsuids.listIterator();
		while (tsuidsi.hasNext()) {
		    String transferSyntaxUID = (String) tsuidsi.next();
		    // Null entries in the offered list are skipped rather than failing the scan.
		    if (transferSyntaxUID != null) {
			if (transferSyntaxUID.equals(TransferSyntax.ImplicitVRLittleEndian)) {
			    foundImplicitVRLittleEndian = true;
			} else if (transferSyntaxUID.equals(TransferSyntax.ExplicitVRLittleEndian)) {
			    foundExplicitVRLittleEndian = true;
			} else if (transferSyntaxUID.equals(TransferSyntax.ExplicitVRBigEndian)) {
			    foundExplicitVRBigEndian = true;
			} else if (transferSyntaxUID.equals(TransferSyntax.DeflatedExplicitVRLittleEndian)) {
			    foundDeflated = true;
			} else if (transferSyntaxUID.equals("1.3.6.1.4.1.5962.300.1")) {
			    foundBzipped = true;
			}
		    }
		}
		// The offered list is cleared so that exactly one syntax, the preferred one found, is
		// added back. If Implicit and Explicit VR Little Endian are offered, only Explicit VR
		// Little Endian remains.
		pc.newTransferSyntaxUIDs();

		// Bzip is chosen only if the peer offered it and bzip2 support exists; otherwise the
		// choice falls through to deflated.
		if (foundBzipped && canUseBzip) {
		    pc.addTransferSyntaxUID("1.3.6.1.4.1.5962.300.1");
		} else if (foundDeflated) {
		    pc.addTransferSyntaxUID(TransferSyntax.DeflatedExplicitVRLittleEndian);
		} else if (foundExplicitVRLittleEndian) {
		    pc.addTransferSyntaxUID(TransferSyntax.ExplicitVRLittleEndian);
		} else if (foundExplicitVRBigEndian) {
		    pc.addTransferSyntaxUID(TransferSyntax.ExplicitVRBigEndian);
		} else if (foundImplicitVRLittleEndian) {
		    pc.addTransferSyntaxUID(TransferSyntax.ImplicitVRLittleEndian);
		} else {
		    // 4 = transfer syntaxes not supported
		    pc.setResultReason((byte) 4);
		}
	    }
	}
	return pcs;
    }

    // Rejects implicit VR contexts whose abstract syntax is also accepted with an explicit VR transfer syntax
    private LinkedList applyExplicitTransferSyntaxPreferencePolicy(LinkedList pcs) {
	// The first pass collects every abstract syntax already given an explicit VR syntax. Two
	// passes are needed because the explicit context may follow the implicit one in the list.
	HashSet allAbstractSyntaxesAcceptedWithExplicitVRTransferSyntax = new HashSet();

	ListIterator pcsi = pcs.listIterator();
	while (pcsi.hasNext()) {
	    PresentationContext pc = (PresentationContext) pcsi.next();
	    String transferSyntaxUID = pc.getTransferSyntaxUID();
	    if (transferSyntaxUID != null && TransferSyntax.isExplicitVR(transferSyntaxUID)) {
		allAbstractSyntaxesAcceptedWithExplicitVRTransferSyntax.add(pc.getAbstractSyntaxUID());
	    }
	}

	pcsi = pcs.listIterator();
	while (pcsi.hasNext()) {
	    PresentationContext pc = (PresentationContext) pcsi.next();
	    String transferSyntaxUID = pc.getTransferSyntaxUID();
	    if (transferSyntaxUID != null && TransferSyntax.isImplicitVR(transferSyntaxUID)) {
		if (allAbstractSyntaxesAcceptedWithExplicitVRTransferSyntax.contains(pc.getAbstractSyntaxUID())) {
		    // In the DICOM result codes, 2 rejects the context without a reason, leaving the
		    // explicit VR context for that abstract syntax in use.
		    pc.setResultReason((byte) 2);
		}
	    }
	}
	return pcs;
    }
}
