package belsatec.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import belsatec.res.img.ResImg;

import torrotor.res.ResImg3D;

import vallanix.res.ResResource;

/**
 * Every label class of the program reads its bundle when first used; a missing bundle or key
 * would stop the class from loading.
 */
public class ResClassesTest {

    /**
     * The names are given as strings and loaded with initialisation, so each class's static setup
     * runs here.
     */
    private static final String[] RES_CLASSES = {
        "belsatec.res.AdmText", "belsatec.res.ResBase", "belsatec.res.ResPermission",
        "belsatec.res.ResViewer", "belsatec.res.ResLanguage", "belsatec.res.admin.ResAdmin",
        "belsatec.res.app.ResApp", "belsatec.res.edu.ResEdu", "belsatec.res.ui.ResUI",
        "belsatec.res.img.ResImg", "torrotor.res.ResImg3D", "sytavio.res.DrLabels",
        "sytavio.res.ResDR", "vallanix.res.ResResource", "ralradex.res.RxText",
        "renvitec.res.ImagingLabels", "valroro.res.DicomRes", "sytavio.auxs.Resources",
        "sellemex.res.img.RxLibImg", "ralradex.res.ResCountry", "vallanix.res.ResourceLabels" };

    @Test
    public void everyResClassInitialises() throws Exception {
        for (String name : RES_CLASSES) {
            // An exception thrown in a static initialiser surfaces from forName as
            // ExceptionInInitializerError and fails with the class name.
            assertNotNull(name, Class.forName(name, true, getClass().getClassLoader()));
        }
    }

    @Test
    public void labelsComeFromTheBundle() {
        // Label of a missing class, read from the constant's name
        assertEquals("Import", ResImg.L_IMPORT);
        // Label given by the field's Javadoc ("Label: Patient")
        assertEquals("Patient", ResResource.L_PATIENT);
        // Messages used with String.format take their arguments
        assertEquals(true, String.format(ResImg3D.MSG_GUIDE_ORDER_SEND_INFO, 2, 3, 1).contains("3 implant"));
    }
}
