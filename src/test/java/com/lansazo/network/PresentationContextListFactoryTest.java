/*
 * Calls both overloads of createNewPresentationContextList. When an allowed transfer syntax list
 * is given, each allowed syntax gets its own context for the one abstract syntax. Without a list,
 * the boolean flags pick the single syntax offered. When the requested syntax and the allowed
 * syntaxes have nothing in common, the second overload falls back to implicit VR little endian.
 */
package com.lansazo.network;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;

import org.junit.Test;

import com.pixelmed.network.PresentationContext;

/**
 * The transfer syntaxes offered to a remote AE follow its allowed list.
 */
public class PresentationContextListFactoryTest {

	@Test
	public void allowedSyntaxesAreOfferedOnePerContext() throws Exception {
		LinkedList<PresentationContext> pcs = PresentationContextListFactory.createNewPresentationContextList(
				new HashSet<String>(Arrays.asList("1.2.840.10008.1.1")), 0, false, true, false,
				new String[] { "1.2.840.10008.1.2", "1.2.840.10008.1.2.1" });
		assertEquals(2, pcs.size());
		// Context identifiers are numbered 1, 3 and so on, rising by two, because DICOM
		// presentation context IDs must be odd.
		assertEquals(1, pcs.get(0).getIdentifier());
		assertEquals(3, pcs.get(1).getIdentifier());
		assertEquals("1.2.840.10008.1.2", pcs.get(0).getTransferSyntaxUID());
	}

	@Test
	public void withoutRestrictionTheFlagsChoose() throws Exception {
		LinkedList<PresentationContext> pcs = PresentationContextListFactory.createNewPresentationContextList(
				new HashSet<String>(Arrays.asList("1.2.840.10008.1.1")), 0, false, true, false, null);
		assertEquals(1, pcs.size());
		assertEquals("1.2.840.10008.1.2.1", pcs.get(0).getTransferSyntaxUID());
	}

	@Test
	public void noCommonSyntaxFallsBackToImplicitLittleEndian() throws Exception {
		LinkedList<PresentationContext> pcs = PresentationContextListFactory.createNewPresentationContextList(
				"1.2.840.10008.5.1.4.1.1.7", "1.2.840.10008.1.2.4.50", new String[] { "9.9" }, 0);
		assertEquals(1, pcs.size());
		assertEquals("1.2.840.10008.1.2", pcs.get(0).getTransferSyntaxUID());
	}
}
