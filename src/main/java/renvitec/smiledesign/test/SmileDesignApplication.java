/*
 * Launches the smile design module in a standalone window for manual testing. testApp starts the
 * JavaFX runtime on the Swing event thread and waits for it, then run builds the frame, wires a
 * RomexisTestApp host holding a sample patient, initializes the module and its UI, shows it, and
 * loads two local JPEG images as test input. The host object carries the frame and patient, which
 * the module reads back through the host's getters.
 */
package renvitec.smiledesign.test;

import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.io.File;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import javafx.embed.swing.JFXPanel;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import belsatec.uikit.UITools;

import renvitec.module.SmileDesignModule;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.typesg.Address;
import solmetra.typesg.Person;

@SuppressWarnings("unused") public class SmileDesignApplication
{
    RomexisTestApp m_App;

    /**
     * The parameter shadows the m_App field, so the patient lands on whichever host is passed in;
     * that host's getCurrentPatient later returns it.
     */
    public void setTestData(RomexisTestApp m_App)
    {
        Person patient = new Person();
        Address address = new Address();
        patient.setFirstName("John");
        patient.setLastName("Doe");
        CPatient pat = new CPatient(patient, address);
        pat.setPersonID(12345);
        m_App.m_Patient = pat;
    }

    /**
     * First screen device of the local graphics environment, looked up once when the class loads.
     */
    static GraphicsDevice device = GraphicsEnvironment
            .getLocalGraphicsEnvironment().getScreenDevices()[0];

    private void run()
    {


        final JFrame frame = new JFrame();

        URL url = null;
        // getResource yields null when the icon is missing, which makes ImageIO.read throw; the
        // catch then logs nothing because url is null, and the frame keeps its default icon.
        try
        {
            url =  this.getClass().getResource("res/images/smile.png");
            Image img = ImageIO.read(url);
            frame.setIconImage(img);

        }catch(Exception ex)
        {
            if(url!=null)
            {
                RxLogWriter.LOG.debug("not found: "+url.toString());
            }
        }

        RxLogWriter.LOG.debug("Setting RomexisLookAndFeel");


        UITools.setRomexisLookAndFeel();

        Dimension scrd = UITools.getUsableScreenSize(frame);
        RxLogWriter.LOG.debug(
                "SmileDesingApp::reported screen dimensions:" + scrd);


        UITools.setSmallXMode(true);
        UITools.setSmallYMode(true);

        frame.setSize(scrd);
        frame.setPreferredSize(scrd);

        m_App = new RomexisTestApp();
        m_App.m_Frame = frame;

        setTestData(m_App);

        SmileDesignModule module = new SmileDesignModule();
        // An initialization failure is only logged, so createUI and setPatient still run on the
        // module.
        try
        {
            module.initModule(m_App);
        }catch (Exception e)
        {
            RxLogWriter.LOG.catching(e);
        }
        module.createUI();
        module.setPatient(m_App.m_Patient);

        // The frame is packed and shown once before the module panel is added and again after, so
        // the second pack sizes the window around the panel.
        frame.pack();
        frame.setVisible(true);

        JPanel modulepanel = module.getMainPanel();
        modulepanel.setOpaque(false);
        //add panel to the frame
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.setTitle("Romexis SmileDesign beta");
        frame.add(modulepanel);

        frame.pack();
        frame.setVisible(true);

        module.setSelected();

        CDecodedImage cd = readImageFile(new File("/projects/temp/left2.jpg"));
        CDecodedImage cd2 = readImageFile(
                new File("/projects/temp/right2.jpg"));

        // Both images get a calibrated scale of 0.01 before they are handed to the module.
        cd.getCImage().replaceAttribute(CImage.AT_CALIBRATED_SCALE, .01);

        cd2.getCImage().replaceAttribute(CImage.AT_CALIBRATED_SCALE, .01);

        module.setTestImage(cd, cd2);
    }

    /**
     * The format comes from the lowercased file name, e.g. LEFT2.JPEG becomes left2.jpeg and maps
     * to jpg; an unmatched extension leaves the format unset. If reading fails the byte array
     * stays null and is still wrapped, and decode errors are only logged, so the caller always
     * gets an object back.
     */
    private CDecodedImage readImageFile(File file)
    {

        byte[] arrImage = null;
        try
        {
            arrImage = FileTools.readAsBytes(file);
        }
        catch (Throwable e)
        {
            RxLogWriter.LOG.error(e);
        }

        ImageInfo imageInfo = new ImageInfo();
        String strName = file.getName().toLowerCase();
        if (strName.endsWith("tif") || strName.endsWith("tiff"))
            imageInfo.setImageFormat("tif");
        else if (strName.endsWith("jpg") || strName.endsWith("jpeg"))
            imageInfo.setImageFormat("jpg");
        else if (strName.endsWith("png"))
            imageInfo.setImageFormat("png");
        else if (strName.endsWith("bmp"))
            imageInfo.setImageFormat("bmp");


        CDecodedImage m_CDImage = new CDecodedImage(imageInfo, arrImage);
        try
        {
            m_CDImage.decode();
        }catch (Exception e)
        {
            RxLogWriter.LOG.catching(e);
        }

        return m_CDImage;
    }

    /**
     * run executes on the calling thread only after the latch confirms that the JavaFX toolkit
     * exists; an interrupt is logged and startup continues.
     */
    public static void testApp(String[] args)
    {
        final CountDownLatch latch = new CountDownLatch(1);
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override public void run()
            {
                new JFXPanel(); // initializes JavaFX environment
                latch.countDown();
            }
        });

        try
        {
            latch.await();
        }catch (InterruptedException e)
        {
            RxLogWriter.LOG.catching(e);
        }

        SmileDesignApplication app = new SmileDesignApplication();
        app.run();
    }

}
