package torrotor.surgery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

import belsatec.client.RxConnection;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CBoneSegment;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.typesg.Person;

import valroro.service.DcmImage;

/**
 * The surgery case a jaw segmentation makes is kept by the server (stand-in in process): a
 * new jaw segment (a volume of subtype 150) is stored with its voxels, and the volume the surgery
 * saves as its bone segment, sent with a one-voxel placeholder for its voxels, opens again as an
 * image with its own voxels (it came back as the client's bone segment, without its listener lists
 * and with the placeholder). An operation step's root, a copy of the case's root without
 * voxels, is stored as a record whatever data it carries (the store decoded it as a DICOM image:
 * from no bytes, or from the bytes of the file the volume was imported from), and the step group
 * that names the case's root and the step comes back with the case's root (it was kept apart from
 * the image), so the step is found there.
 */
public class SurgerySegmentStoreTest
{
	private IImagingProxy m_Imaging;
	private CPatient m_Patient;
	private CImage m_Volume;

	@Before
	public void storeVolume() throws Exception
	{
		int port;
		// Port 0 lets the system pick a free port. The socket is closed again so the server can
		// bind that port.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		// Holds the server's data and the exported DICOM file.
		File tmp = Files.createTempDirectory("surgery").toFile();
		// The server runs in this process on that port, with its data under tmp/server.
		serverstub.ServerMain.main(new String[] { String.valueOf(port), new File(tmp, "server").getPath() });
		RxConnection connection = new RxConnection("127.0.0.1", String.valueOf(port), "surgery-test");
		IResourceProxy resources = connection.getSession().getProxy(IResourceProxy.class);
		m_Imaging = connection.getSession().getProxy(IImagingProxy.class);
		Person person = new Person();
		person.setFirstName("Sam");
		person.setLastName("Surgery");
		// The stored patient's id is written into the volume's and the step's image info.
		m_Patient = resources.insertCPatient(new CPatient(person, new solmetra.typesg.Address()));
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageSubType(1);
		info.setImageFormat("dcm");
		info.setPixelSize(800);
		CImage volume = new CImage(info, null);
		// A 4 x 4 x 4 volume: four frames of 16 voxels. The frame counts checked in the tests come
		// from this.
		volume.setRawImage(new RawImage(4, 4, 4, new short[4][16], null));
		File file = new File(tmp, "volume.dcm");
		DcmImage.saveImage("TEST", m_Patient, new CDecodedImage(volume), false, true, null, file.getPath(), null, false, false, null, null, 0);
		// as the 3D import stores a DICOM file: read from the file's bytes, which the image keeps
		DcmImage dicom = new DcmImage();
		dicom.loadImage(Files.readAllBytes(file.toPath()));
		m_Volume = dicom.getCDImage().getCImage();
		m_Volume.getImageInfo().setPatientID(m_Patient.getPersonID());
		// updateContents takes over what the store returns, so later lookups by m_Volume's image
		// info find the stored image.
		m_Volume.updateContents(ImageTools.insertImage(m_Imaging, m_Patient, null, m_Volume, m_Volume.getArrImage(), 0, true, file.getPath(), null));
	}

	@Test
	public void jawSegmentIsStored() throws Exception
	{
		// The volume is read back from the server, not taken from the local m_Volume.
		CBoneSegment mandible = new CBoneSegment(new CBoneSegment(m_Imaging.getCImage(m_Volume.getImageInfo(), true, false)), 7);
		mandible.getImageInfo().setImageSubType(150);
		// Gives the segment its own four frames, which must survive the insert.
		mandible.generateRawImage(4, 4, 4, new short[4][16]);

		CImage stored = ImageTools.insertImage(m_Imaging, m_Patient, null, mandible, null, null, 0, false, false, null, false, null);

		// Read back from the server, so the stored voxels are checked, not the local ones.
		assertEquals(4, m_Imaging.getCImage(stored.getImageInfo(), true, false).getRawImage().getNumFrames());
	}

	@Test
	public void savedVolumeOpensWithItsVoxels() throws Exception
	{
		CBoneSegment root = new CBoneSegment(m_Imaging.getCImage(m_Volume.getImageInfo(), true, false));
		root.setType(1);
		// The root is sent without its voxels, yet the next read must return them.
		root.extractHeavyLoad(true, false);
		m_Imaging.updateImage(root);

		CImage opened = m_Imaging.getCImage(m_Volume.getImageInfo(), true, false);

		// The stored image must come back as a plain image, not as the client's bone segment.
		assertFalse(opened instanceof CBoneSegment);
		assertEquals(4, opened.getRawImage().getNumFrames());
	}

	@Test
	public void stepIsFoundFromTheCaseReadAgain() throws Exception
	{
		// This root is built from the local m_Volume and is never stored itself.
		CBoneSegment root = new CBoneSegment(m_Volume);
		root.setRootSegment();
		root.setType(1);

		// the step's root as copySurgeryContent and saveNewSegmentToDB make and send it
		CBoneSegment step = new CBoneSegment(root, 1, true);
		ImageAttrib stepType = new ImageAttrib();
		stepType.setAttribType(1803);
		stepType.setIntValue(6);
		// Checked after the read-back, with the value 6.
		step.replaceAttribute(stepType);
		step.setRootSegment();
		step.getImageInfo().setPatientID(m_Patient.getPersonID());
		step.getImageInfo().setImageSubType(152);
		// The step is sent without voxels; it must still be stored as a record.
		step.extractHeavyLoad(false, true);
		// updateContents gives the step its stored id, which the group below refers to.
		step.updateContents(ImageTools.insertImage(m_Imaging, m_Patient, null, step, null, step.getArrImage(), 0, false, false, null, false, null));
		CImageGroup group = new CImageGroup(3, "Initial position");
		// The root goes in first and the step second. The lookup below expects the step as the
		// first sub-image id of the root's group.
		group.addNewGroupElement(root.getImageID());
		group.addNewGroupElement(step.getImageID());
		// Group type 3 is the type the lookup below asks the root for.
		m_Imaging.upsertImageGroup(group);

		ImageInfo stepInfo = new ImageInfo();
		// The case's root is read again without voxels; its group must still come back with it.
		stepInfo.setImageID(m_Imaging.getCImage(m_Volume.getImageInfo(), false, false).getImageGroupsByType(3).getFirst().getSubImageIds()[0]);
		CImage found = m_Imaging.getCImage(m_Imaging.selectImageInfo(stepInfo).getFirst(), false, false);

		// The test never sets 1802 itself; the value 1 must come through the step's construction
		// from the root.
		assertEquals(1, found.getIntAttrib(1802));
		assertEquals(6, found.getIntAttrib(1803));
	}
}
