/*
 * Writes a small DICOM file to a temp file, starts PMStorageSOPClassSCPDispatcher on a free local
 * port and sends the file to it with PixelMed's StorageSOPClassSCU. The ReceivedObjectHandler runs
 * on the dispatcher's side, so it stores what it is given in an array and counts down a latch,
 * which the test thread awaits for up to ten seconds. One test reads the received file back and
 * compares its SOP instance UID. The other checks that the activity handed to the handler is a
 * C-STORE. activityStore supplies the IImagingProxy through which the dispatcher records
 * activities.
 */
package com.lansazo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.lansazo.dicom.TagFromName;
import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.OtherWordAttribute;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.dicom.UnsignedShortAttribute;
import com.pixelmed.network.DicomNetworkException;
import com.pixelmed.network.StorageSOPClassSCU;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomActivity;

/**
 * The storage SCP receives an image a DICOM peer on this machine sends (C-STORE) and hands the
 * written file to the received object handler.
 */
public class PMStorageSOPClassSCPDispatcherTest {

	@Test
	public void receivesStoredImage() throws Exception {
		AttributeList list = new AttributeList();
		put(list, new UniqueIdentifierAttribute(TagFromName.SOPClassUID), "1.2.840.10008.5.1.4.1.1.7");
		put(list, new UniqueIdentifierAttribute(TagFromName.SOPInstanceUID), "1.2.826.0.1.3680043.2.1.99.7");
		// The image is 1 row by 2 columns, so the two pixel values 10 and 20 set below fill it
		// exactly.
		put(list, new UnsignedShortAttribute(TagFromName.Rows), "1");
		put(list, new UnsignedShortAttribute(TagFromName.Columns), "2");
		OtherWordAttribute pixels = new OtherWordAttribute(TagFromName.PixelData);
		pixels.setValues(new short[] { 10, 20 });
		list.put(pixels);
		FileMetaInformation.addFileMetaInformation(list, "1.2.840.10008.1.2.1", "SENDER");
		File toSend = File.createTempFile("send", ".dcm");
		toSend.deleteOnExit();
		list.write(toSend, "1.2.840.10008.1.2.1", true, true);

		// The port is read from a socket bound to port 0, and that socket is closed again before
		// the dispatcher binds the same port.
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File folder = Files.createTempDirectory("received").toFile();
		// One-element arrays let the anonymous handler pass its result back to the test method,
		// because the locals it captures must be final.
		final String[] received = new String[1];
		final CountDownLatch latch = new CountDownLatch(1);
		ReceivedObjectHandler handler = new ReceivedObjectHandler() {
			public void sendReceivedObjectIndication(String fileName, String transferSyntax, String callingAETitle,
					CDicomActivity activity) throws DicomNetworkException, DicomException, IOException {
				received[0] = fileName;
				latch.countDown();
			}
		};
		PMStorageSOPClassSCPDispatcher scp = new PMStorageSOPClassSCPDispatcher(port, "STORESCP", null, null, folder,
				handler, null, null, null, false, null, 0, activityStore(), null);
		Thread t = new Thread(scp);
		t.setDaemon(true);
		t.start();
		// The sleep gives the dispatcher thread time to start listening before the SCU connects.
		Thread.sleep(500);

		new StorageSOPClassSCU("localhost", port, "STORESCP", "SENDER", toSend.getAbsolutePath(),
				"1.2.840.10008.5.1.4.1.1.7", "1.2.826.0.1.3680043.2.1.99.7", 0);
		// Only the latch proves that the handler ran. Because countDown happens before await
		// returns, the handler's write to received[0] is also visible to this thread. A false
		// result after ten seconds fails the test.
		assertTrue(latch.await(10, TimeUnit.SECONDS));
		AttributeList read = new AttributeList();
		read.read(new File(received[0]));
		assertEquals("1.2.826.0.1.3680043.2.1.99.7",
				Attribute.getSingleStringValueOrEmptyString(read, TagFromName.SOPInstanceUID));
	}

	@Test
	public void handlerGetsTheStoreActivity() throws Exception {
		// This file carries only the SOP class and instance UIDs, with no pixel data, because the
		// test checks the store activity and not the image.
		AttributeList list = new AttributeList();
		put(list, new UniqueIdentifierAttribute(TagFromName.SOPClassUID), "1.2.840.10008.5.1.4.1.1.7");
		put(list, new UniqueIdentifierAttribute(TagFromName.SOPInstanceUID), "1.2.826.0.1.3680043.2.1.99.8");
		FileMetaInformation.addFileMetaInformation(list, "1.2.840.10008.1.2.1", "SENDER");
		File toSend = File.createTempFile("send", ".dcm");
		toSend.deleteOnExit();
		list.write(toSend, "1.2.840.10008.1.2.1", true, true);

		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		final CDicomActivity[] received = new CDicomActivity[1];
		final CountDownLatch latch = new CountDownLatch(1);
		ReceivedObjectHandler handler = new ReceivedObjectHandler() {
			public void sendReceivedObjectIndication(String fileName, String transferSyntax, String callingAETitle,
					CDicomActivity activity) throws DicomNetworkException, DicomException, IOException {
				received[0] = activity;
				latch.countDown();
			}
		};
		PMStorageSOPClassSCPDispatcher scp = new PMStorageSOPClassSCPDispatcher(port, "STORESCP", null, null,
				Files.createTempDirectory("received").toFile(), handler, null, null, null, false, null, 0, activityStore(), null);
		Thread t = new Thread(scp);
		t.setDaemon(true);
		t.start();
		Thread.sleep(500);

		new StorageSOPClassSCU("localhost", port, "STORESCP", "SENDER", toSend.getAbsolutePath(),
				"1.2.840.10008.5.1.4.1.1.7", "1.2.826.0.1.3680043.2.1.99.8", 0);
		assertTrue(latch.await(10, TimeUnit.SECONDS));
		assertEquals("C-STORE", received[0].getRawActivity().getDicomCommand());
	}

	/**
	 * An imaging proxy that stores DICOM activities by handing them back and answers every other
	 * call with nothing.
	 */
	private static IImagingProxy activityStore() {
		// Builds a dynamic proxy in which insertCDicomActivity returns its first argument, so the
		// dispatcher gets back the activity it passed in. Every other method returns false when
		// its return type is boolean, 0 for other non-void primitive types, and null otherwise.
		return (IImagingProxy) java.lang.reflect.Proxy.newProxyInstance(IImagingProxy.class.getClassLoader(),
				new Class<?>[] { IImagingProxy.class }, (proxy, method, args) -> {
					if (method.getName().equals("insertCDicomActivity"))
						return args[0];
					Class<?> r = method.getReturnType();
					if (r == boolean.class)
						return false;
					// void.class counts as primitive, so it is excluded here and falls through to
					// null, which a proxy may return for a void method.
					if (r.isPrimitive() && r != void.class)
						return 0;
					return null;
				});
	}

	private static void put(AttributeList list, Attribute a, String value) throws Exception {
		a.addValue(value);
		list.put(a);
	}
}
