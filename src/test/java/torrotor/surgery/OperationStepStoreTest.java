package torrotor.surgery;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

import belsatec.client.RxConnection;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * J27: an operation step is kept by the server (stand-in in process) as the surgery saves it: its
 * root segment, a copy of the case's root without voxels (saveNewSegmentToDB), is stored as a
 * record (the store decoded it as a DICOM image from no bytes), and the step group that names the
 * case's root and the step comes back with the case's root when it is read again (it was kept
 * apart from the image), so the step is found there.
 */
public class OperationStepStoreTest
{
	@Test
	public void stepIsFoundFromTheCaseReadAgain() throws Exception
	{
		int port;
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		File tmp = Files.createTempDirectory("opstep").toFile();
		serverstub.ServerMain.main(new String[] { String.valueOf(port), new File(tmp, "server").getPath() });
		RxConnection connection = new RxConnection("127.0.0.1", String.valueOf(port), "opstep-test");
		IImagingProxy imaging = connection.getSession().getProxy(IImagingProxy.class);
		Person person = new Person();
		person.setLastName("Step");
		CPatient patient = connection.getSession().getProxy(IResourceProxy.class).insertCPatient(new CPatient(person, new solmetra.typesg.Address()));
		ImageInfo info = new ImageInfo();
		info.setPatientID(patient.getPersonID());
		info.setImageType(5);
		info.setImageSubType(1);
		info.setImageFormat("dcm");
		CImage volume = new CImage(info, null);
		volume.setRawImage(new RawImage(4, 4, 4, new short[4][16], null));
		volume = ImageTools.insertImage(imaging, patient, null, volume, null, 0, false);
		CBoneSegment root = new CBoneSegment(imaging.getCImage(volume.getImageInfo(), true, false));
		root.setRootSegment();
		root.setType(1);

		// the step's root as copySurgeryContent and saveNewSegmentToDB make and send it
		CBoneSegment step = new CBoneSegment(root, 1, true);
		ImageAttrib stepType = new ImageAttrib();
		stepType.setAttribType(1803);
		stepType.setIntValue(6);
		step.replaceAttribute(stepType);
		step.setRootSegment();
		step.getImageInfo().setPatientID(patient.getPersonID());
		step.getImageInfo().setImageSubType(152);
		step.extractHeavyLoad(false, true);
		step.updateContents(ImageTools.insertImage(imaging, patient, null, step, null, step.getArrImage(), 0, false, false, null, false, null));
		CImageGroup group = new CImageGroup(3, "Initial position");
		group.addNewGroupElement(root.getImageID());
		group.addNewGroupElement(step.getImageID());
		imaging.upsertImageGroup(group);

		ImageInfo stepInfo = new ImageInfo();
		stepInfo.setImageID(imaging.getCImage(volume.getImageInfo(), false, false).getImageGroupsByType(3).getFirst().getSubImageIds()[0]);
		CImage found = imaging.getCImage(imaging.selectImageInfo(stepInfo).getFirst(), false, false);

		assertEquals(1, found.getIntAttrib(1802));
		assertEquals(6, found.getIntAttrib(1803));
	}
}
