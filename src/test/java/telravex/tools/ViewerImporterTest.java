/*
 * Two tests drive ViewerImporter against the in-memory Viewer below. The first writes three PNG
 * files into a temporary folder, two of them with info files, imports them, and loads the images
 * back through the imaging adapter. The second writes a block-style import file whose DICOM file
 * does not exist and checks that nothing is queued. Viewer sends patient creation and image
 * insertion to two adapters that share one ViewerData, and the first test reads that ViewerData
 * back.
 */
package telravex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import belsatec.imodule.IRxViewer;
import belsatec.types.ImgLoader;
import belsatec.types.IImgLoaderListener;
import sellemex.types.CImage;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.typesg.Person;
import telravex.model.ViewerData;
import telravex.proxy.ImagingProxyAdapter;
import telravex.proxy.ResourceProxyAdapter;

/**
 * In the viewer, a folder's 2D images with their info files are imported by ViewerImporter
 * into ViewerData through the in-memory adapters and loaded back by ImgLoader.
 */
public class ViewerImporterTest {

    /**
     * Each test gets a fresh root folder that JUnit deletes afterwards, so files written by one
     * test never appear in the other.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Joins the adapters over one ViewerData the way RxViewer does for the importer. */
    private static class Viewer implements IRxViewer {
        /**
         * Both adapters wrap this one ViewerData, so a patient stored through res is the patient
         * that images from img are filed under and read back from.
         */
        final ViewerData data = new ViewerData();
        final ResourceProxyAdapter res = new ResourceProxyAdapter(data);
        final ImagingProxyAdapter img = new ImagingProxyAdapter(data);
        /**
         * The dialog methods do nothing and there is no frame, because neither test needs a UI.
         */
        public JFrame getMainFrame() { return null; }
        public void showOpenDicomDirDialog() { }
        public void showOpenDcmDialog() { }
        public void showOpenCloudZipDialog() { }
        /**
         * Only the first and last name are copied into a new Person with empty lists, which is
         * stored through the resource adapter. The patient that comes back is returned, and
         * checked exceptions are wrapped so that the interface signature holds.
         */
        public CPatient createPatient(CPatient pat) {
            try {
                Person per = new Person();
                per.setFirstName(pat.getFirstName());
                per.setLastName(pat.getLastName());
                return res.insertCPatient(new CPatient(new CPerson(per, new LinkedList(), new LinkedList())));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        /**
         * The image info takes the patient's person ID before insertion so that the stored image
         * is filed under that patient. The ID from the adapter's result is returned.
         */
        public int insertImage(CImage cimage, CPatient cpatient) {
            try {
                cimage.getImageInfo().setPatientID(cpatient.getPersonID());
                return img.insertImage(cpatient, null, cimage, null, cimage.getArrImage(), 0, false, false, null).getImageID();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Writes a 60 x 40 grey PNG. When type is above zero it also writes a sibling .txt with
     * [PATIENT] and [IMAGE] sections whose IMAGE_TYPE is the given type, so type 0 gives a PNG
     * with no info file.
     */
    private File image(String name, int type) throws Exception {
        File f = new File(tmp.getRoot(), name + ".png");
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_BYTE_GRAY), "png", f);
        if (type > 0) {
            try (FileWriter w = new FileWriter(new File(tmp.getRoot(), name + ".txt"))) {
                w.write("[PATIENT]\nPATIENT_ID=7\nFIRST_NAME=Anna\nFAMILYNAME=Tester\n\n[IMAGE]\n"
                        + "DATE=20260101\nIMAGE_TYPE=" + type + "\nIMAGE_SUB_TYPE=0\nIMAGE_FORMAT=png\n");
            }
        }
        return f;
    }

    @Test
    public void importsFolderImagesWithInfoFilesAndLoadsThemBack() throws Exception {
        Viewer viewer = new Viewer();
        LinkedList<File> files = new LinkedList<File>();
        files.add(image("pan", 2));
        files.add(image("intra", 1));
        files.add(image("plain", 0)); // no info file: no patient, skipped

        // Three files go in and two are counted: pan and intra, each with an info file.
        assertEquals(2, new ViewerImporter(viewer).autoImport2dFiles(files));

        // Both info files carry FAMILYNAME=Tester, which is read back here as the last name.
        CPatient patient = viewer.data.getLastImportedPatient();
        assertEquals("Tester", patient.getLastName());
        ImgLoader loader = new ImgLoader(patient);
        // The loader is initialised before loadImages reads through the imaging adapter, which
        // holds the imported images. The listener's counts are ignored.
        loader.initLoading();
        loader.loadImages(viewer.img, new IImgLoaderListener() {
            public void setNumImages(int n) { }
            public void setNumImagesLoaded(int n) { }
        }, false);
        // Images are grouped by type: intra was written with IMAGE_TYPE 1 and pan with 2, so each
        // group holds one image.
        assertEquals(1, loader.getImages(1).size());
        assertEquals(1, loader.getImages(2).size());
    }

    @Test
    public void combinedBlockWithMissingDicomQueuesNothing() throws Exception {
        // One block names an absolute .dcm path that is never created, opens it as combined, gives
        // an STL alternative, and ends with [ImageEnd].
        File info = new File(tmp.getRoot(), "images.txt");
        try (FileWriter w = new FileWriter(info)) {
            w.write("IMAGE_NAME=" + new File(tmp.getRoot(), "missing.dcm").getAbsolutePath() + "\nIMAGE_OPEN_TYPE=combined\n"
                    + "IMAGE_ALTERNATIVE=" + new File(tmp.getRoot(), "scan.stl").getAbsolutePath() + "\n[ImageEnd]\n");
        }
        ViewerImporter importer = new ViewerImporter(new Viewer());
        // Only parsing happens here. Because the DICOM file is missing, nothing is queued even
        // though an alternative is named.
        importer.parseAutoImportFile(info.getAbsolutePath());
        assertFalse(importer.hasAutoimportImages());
    }
}
