/*
 * Checks the XML exchanged with the ceph program. An AxCephRomexisXML built from an action,
 * documents and a patient serializes with escaped values, and it is written to a file and read
 * back through AxCephXMLHandler. A new AxCephResultXML reads back as pending, and a missing result
 * file gives null. Pass phrases are checked for length and uniqueness, and document files are
 * looked up by type.
 */
package renvitec.axceph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import renvitec.tools.AxCephXMLHandler;

/**
 * The files handed to the ceph program: the integration file carries the
 * session, patient, action and documents with escaped values, and a fresh result file reads back
 * as pending.
 */
public class AxCephIntegrationXmlTest {

	@Test
	public void integrationFileHoldsSessionPatientActionAndDocuments() {
		AxCeph axCeph = new AxCeph();
		axCeph.setAction(new AxAction("open", "42.png"));
		AxDocument doc = new AxDocument();
		doc.setId("42");
		doc.setDocType("image");
		doc.addFile(new AxFile("42.png", AxFile.FILE_TYPE_IMAGE, "20260101", "42", 42));
		axCeph.addDocument(doc);

		AxCephRomexisXML root = new AxCephRomexisXML();
		// A fresh pass phrase serves as the communication id of each XML.
		root.setComID(AxCephRomexisXML.GeneratePassPhrase());
		root.setLanguage("en");
		root.setPatient(new AxPatient("P1", "Smith & Jones", 19800101, "F", ""));
		root.setAxCeph(axCeph);

		String xml = root.generateXML();
		assertTrue(xml.startsWith("<?xml"));
		assertTrue(xml.contains("<type>open</type>"));
		assertTrue(xml.contains("<filename>42.png</filename>"));
		// The ampersand in the patient name must appear as an entity, or the output would not be
		// well-formed XML.
		assertTrue(xml.contains("Smith &amp; Jones"));
		assertTrue(xml.contains("<doctype>image</doctype>"));
	}

	@Test
	public void integrationFileWithFilesReadsBack() throws Exception {
		AxDocument doc = new AxDocument();
		doc.setId("42");
		doc.setDocType("analysis");
		doc.addFile(new AxFile("42.acx", AxFile.FILE_TYPE_ANALYSIS, "20260101", "42", 42));
		Romexis romexis = new Romexis();
		romexis.addDocument(doc);
		AxCephRomexisXML root = new AxCephRomexisXML();
		root.setComID(AxCephRomexisXML.GeneratePassPhrase());
		// This document sits under the Romexis element rather than the AxCeph one, so the
		// read-back looks for it there.
		root.setRomexis(romexis);

		File dir = Files.createTempDirectory("axceph").toFile();
		String path = new File(dir, "integration.xml").getAbsolutePath();
		assertTrue(AxCephXMLHandler.writeXml(path, root));
		AxCephRomexisXML read = AxCephXMLHandler.readAxCephRomexisXml(path);
		assertNotNull(read);
		assertEquals("42.acx", read.getRomexis().getDocuments().getFirst().getFiles().getFirst().getFileName());
	}

	@Test
	public void passPhrasesDiffer() {
		String a = AxCephRomexisXML.GeneratePassPhrase();
		String b = AxCephRomexisXML.GeneratePassPhrase();
		assertEquals(32, a.length());
		// Two phrases made one after the other must differ, and each is 32 characters long.
		assertTrue(!a.equals(b));
	}

	@Test
	public void filesAreFoundByTypeIgnoringCase() {
		AxDocument doc = new AxDocument();
		// The type is given here as "Analysis", yet a lookup with "analysis" finds it, so matching
		// ignores case. The preview file matches neither lookup.
		doc.addFile(new AxFile("a.acx", "Analysis", "", "", 1));
		doc.addFile(new AxFile("a.emf", AxFile.FILE_TYPE_PREVIEW, "", "", 1));
		assertEquals(1, doc.getFilesByFileType("analysis").size());
		assertEquals(0, doc.getFilesByFileType("vto").size());
		assertTrue(doc.hasFiles());
	}

	@Test
	public void freshResultFileReadsBackAsPending() throws Exception {
		File dir = Files.createTempDirectory("axceph").toFile();
		String path = new File(dir, "result.xml").getAbsolutePath();
		// Nothing sets a status on this object, so the pending status read back comes from its
		// default.
		assertTrue(AxCephXMLHandler.writeXml(path, new AxCephResultXML()));
		AxCephResultXML read = AxCephXMLHandler.readResultXml(path);
		assertNotNull(read);
		assertEquals(AxCephResultXML.STATUS_PENDING, read.getResultStatus());
	}

	@Test
	public void missingResultFileGivesNull() {
		assertEquals(null, AxCephXMLHandler.readResultXml(new File("does-not-exist", "result.xml").getPath()));
	}
}
