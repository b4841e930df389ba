package renvitec.ui;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import belsatec.res.img.ResImg;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import sellemex.types.CDecodedImage;

import solmetra.types.CPatient;

/**
 * Orders an automatic cephalometric tracing for one ceph image. After the user confirms, the
 * order is put together for the tracing service: the image as PNG and an order file with the
 * licence's order number and ID, the workstation, the image ID and the patient's age and gender
 * (no name). The order is left in the AutoTrace outbox folder, from where it is sent to the
 * service.
 */
public class SendToAutoTraceDlg
{
    /** folder under the temporary directory that holds the orders */
    public static final String OUTBOX = "AutoTrace";

    /**
     * @param baseProxy the server connection (not needed to put the order together)
     * @return the order file, or null when the user cancelled or writing failed
     */
    public static File orderAnalysis(Frame owner, CDecodedImage cdimage, CPatient cpatient, IBaseProxy baseProxy,
            int clientWsID, String licenseOrderNumber, String licenseId)
    {
        // The summary shows only the image ID, age and gender, the same patient data the order
        // file carries.
        String summary = ResImg.L_CEPHX_MODULE_LONG + "\n\nImage: " + cdimage.getImageID() + "\nAge: " + cpatient.getAge()
                + "\nGender: " + cpatient.getGender();
        int answer = JOptionPane.showConfirmDialog(owner, summary, ResImg.L_CEPHX_MODULE_LONG, JOptionPane.OK_CANCEL_OPTION);
        if (answer != JOptionPane.OK_OPTION)
            return null;

        File outbox = new File(FileTools.getTempDir(), OUTBOX);
        // The image and the order file share this base name, which is unique per image and
        // millisecond, so the two files of one order pair up by name.
        String orderName = "order_" + cdimage.getImageID() + "_" + System.currentTimeMillis();
        try
        {
            // The exception message (the folder path, or the file name below) is what the error
            // dialog shows.
            if (!outbox.isDirectory() && !outbox.mkdirs())
                throw new Exception(outbox.getAbsolutePath());
            // The original image is preferred over the displayed one; with neither, the order
            // fails.
            BufferedImage image = cdimage.getOrigImage() != null ? cdimage.getOrigImage() : cdimage.getImage();
            File imageFile = new File(outbox, orderName + ".png");
            // ImageIO.write returns false when no PNG writer is found, which is treated as a
            // failure.
            if (image == null || !ImageIO.write(image, "png", imageFile))
                throw new Exception(imageFile.getName());

            Properties order = new Properties();
            // Properties.setProperty rejects null values, so missing licence data is written as an
            // empty string.
            order.setProperty("licenseOrderNumber", licenseOrderNumber == null ? "" : licenseOrderNumber);
            order.setProperty("licenseId", licenseId == null ? "" : licenseId);
            order.setProperty("workstation", Integer.toString(clientWsID));
            order.setProperty("imageId", Integer.toString(cdimage.getImageID()));
            order.setProperty("image", imageFile.getName());
            order.setProperty("patientAge", cpatient.getAge());
            order.setProperty("patientGender", cpatient.getGender());
            // The image is written before the order file, so an order file only appears next to
            // its finished image.
            File orderFile = new File(outbox, orderName + ".properties");
            // Properties.store with a Writer writes characters unescaped, so the encoding is fixed
            // to UTF-8 here.
            try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(orderFile), StandardCharsets.UTF_8))
            {
                order.store(w, "AutoTrace order");
            }
            JOptionPane.showMessageDialog(owner, orderFile.getAbsolutePath(), ResImg.L_CEPHX_MODULE_LONG,
                    JOptionPane.INFORMATION_MESSAGE);
            return orderFile;
        }
        catch (Exception e)
        {
            RxLogWriter.LOG.error("SendToAutoTraceDlg: writing the order failed", e);
            JOptionPane.showMessageDialog(owner, e.getMessage(), ResImg.L_CEPHX_MODULE_LONG, JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }
}
