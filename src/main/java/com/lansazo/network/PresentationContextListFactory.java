package com.lansazo.network;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

import com.pixelmed.dicom.SetOfDicomFiles;
import com.pixelmed.network.DicomNetworkException;
import com.pixelmed.network.PresentationContext;

/**
 * Builds the presentation contexts offered when an association is opened. Besides PixelMed's
 * forms (inherited) it has forms that restrict the offered transfer syntaxes to those a remote AE
 * accepts (CDicomAe.getTransferSyntaxes; null means no restriction).
 * <p>
 * Every abstract syntax gets one presentation context per transfer syntax, so the acceptor picks
 * the syntaxes one by one and each accepted context has one known transfer syntax.
 */
public class PresentationContextListFactory extends com.pixelmed.network.PresentationContextListFactory {

	private static final String IMPLICIT_LE = "1.2.840.10008.1.2";
	private static final String EXPLICIT_LE = "1.2.840.10008.1.2.1";
	private static final String EXPLICIT_BE = "1.2.840.10008.1.2.2";

	/**
	 * Contexts for each SOP class. With allowedTransferSyntaxes (not null) exactly those are
	 * offered; otherwise Explicit VR Little Endian, Implicit VR Little Endian and Explicit VR Big
	 * Endian as the flags ask (Implicit VR Little Endian when no flag is set, as every node must
	 * accept it).
	 */
	public static LinkedList<PresentationContext> createNewPresentationContextList(Set<String> setOfSOPClassUIDs,
			int compressionLevel, boolean offerLittleEndianImplicit, boolean offerLittleEndianExplicit,
			boolean offerBigEndianExplicit, String[] allowedTransferSyntaxes) throws DicomNetworkException {
		// Insertion order is offer order and duplicates collapse, so each syntax is offered once;
		// without a restriction Explicit VR Little Endian comes first.
		LinkedHashSet<String> syntaxes = new LinkedHashSet<String>();
		// With a restriction the three flags are ignored.
		if (allowedTransferSyntaxes != null) {
			for (String ts : allowedTransferSyntaxes) {
				if (ts != null && !ts.isEmpty())
					syntaxes.add(ts);
			}
		} else {
			if (offerLittleEndianExplicit)
				syntaxes.add(EXPLICIT_LE);
			if (offerLittleEndianImplicit)
				syntaxes.add(IMPLICIT_LE);
			if (offerBigEndianExplicit)
				syntaxes.add(EXPLICIT_BE);
		}
		// Also taken when the restriction holds only null or empty UIDs.
		if (syntaxes.isEmpty())
			syntaxes.add(IMPLICIT_LE);

		LinkedList<PresentationContext> list = new LinkedList<PresentationContext>();
		// Identifiers run on across all SOP classes: two classes with three syntaxes each get 1,
		// 3, 5, 7, 9, 11.
		int id = 1;
		for (String sopClassUID : setOfSOPClassUIDs) {
			for (String ts : syntaxes) {
				id = add(list, id, sopClassUID, ts);
			}
		}
		return list;
	}

	/**
	 * Contexts for the SOP classes of the files: each class with the transfer syntaxes its files
	 * are encoded in and the uncompressed little endian ones, restricted to
	 * allowedTransferSyntaxes when that is not null.
	 */
	public static LinkedList<PresentationContext> createNewPresentationContextList(SetOfDicomFiles dicomFiles,
			int compressionLevel, String[] allowedTransferSyntaxes) throws DicomNetworkException {
		LinkedList<PresentationContext> list = new LinkedList<PresentationContext>();
		LinkedHashSet<String> done = new LinkedHashSet<String>();
		int id = 1;
		for (SetOfDicomFiles.DicomFile file : dicomFiles) {
			String sopClassUID = file.getSOPClassUID();
			// Each SOP class once, at its first file; files without a SOP class UID are skipped.
			if (sopClassUID == null || !done.add(sopClassUID))
				continue;
			for (String ts : syntaxesFor(dicomFiles, sopClassUID, allowedTransferSyntaxes)) {
				id = add(list, id, sopClassUID, ts);
			}
		}
		return list;
	}

	/**
	 * Contexts for one SOP class whose data is encoded in inputTransferSyntax: that syntax and the
	 * uncompressed little endian ones, restricted to allowedTransferSyntaxes when that is not null.
	 */
	public static LinkedList<PresentationContext> createNewPresentationContextList(String sopClassUID,
			String inputTransferSyntax, String[] allowedTransferSyntaxes, int compressionLevel)
			throws DicomNetworkException {
		// Input syntax first; if it is one of the little endian ones it is offered once, e.g.
		// input Explicit VR Little Endian gives two contexts.
		LinkedHashSet<String> candidates = new LinkedHashSet<String>();
		if (inputTransferSyntax != null && !inputTransferSyntax.isEmpty())
			candidates.add(inputTransferSyntax);
		candidates.add(EXPLICIT_LE);
		candidates.add(IMPLICIT_LE);
		LinkedList<PresentationContext> list = new LinkedList<PresentationContext>();
		int id = 1;
		for (String ts : restrict(candidates, allowedTransferSyntaxes)) {
			id = add(list, id, sopClassUID, ts);
		}
		return list;
	}

	private static LinkedHashSet<String> syntaxesFor(SetOfDicomFiles dicomFiles, String sopClassUID,
			String[] allowedTransferSyntaxes) {
		LinkedHashSet<String> candidates = new LinkedHashSet<String>();
		for (SetOfDicomFiles.DicomFile file : dicomFiles) {
			if (sopClassUID.equals(file.getSOPClassUID()) && file.getTransferSyntaxUID() != null)
				candidates.add(file.getTransferSyntaxUID());
		}
		candidates.add(EXPLICIT_LE);
		candidates.add(IMPLICIT_LE);
		return restrict(candidates, allowedTransferSyntaxes);
	}

	/**
	 * The result keeps the candidates' order, not that of the allowed list.
	 */
	private static LinkedHashSet<String> restrict(LinkedHashSet<String> candidates, String[] allowed) {
		if (allowed == null)
			return candidates;
		LinkedHashSet<String> result = new LinkedHashSet<String>();
		for (String ts : candidates) {
			for (String a : allowed) {
				if (ts.equals(a))
					result.add(ts);
			}
		}
		// Nothing in common: Implicit VR Little Endian, which every node must accept.
		if (result.isEmpty())
			result.add(IMPLICIT_LE);
		return result;
	}

	/**
	 * Adds one context with an odd identifier (1, 3, ... 255) and returns the next identifier.
	 */
	private static int add(LinkedList<PresentationContext> list, int id, String sopClassUID, String ts)
			throws DicomNetworkException {
		// Odd IDs 1 to 255 allow 128 contexts: the 128th gets 255 and the next would be 257.
		if (id > 255)
			throw new DicomNetworkException("Too many presentation contexts");
		// IDs above 127 become negative bytes but keep the unsigned bit pattern the PDU carries.
		list.add(new PresentationContext((byte) id, sopClassUID, ts));
		return id + 2;
	}
}
