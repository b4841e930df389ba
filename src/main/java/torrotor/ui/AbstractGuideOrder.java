package torrotor.ui;

import java.awt.Desktop;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import ralradex.tools.RxLogWriter;
import sellemex.tools.ExportCase;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Implant;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

/**
 * Common part of the surgical guide order forms (the guide lab forms and the 360 imaging form).
 * A subclass lays out its form in m_OutermostPanel, writes its order form file and names the
 * transfer package; this class writes the key=value lines, the implant information, packs the
 * order form, the implant information, the open volume with its plan and the chosen volumes into
 * one zip, and either saves it to a folder (option 1) or hands it to the lab's online transfer
 * (option 0).
 */
@SuppressWarnings("serial")
public abstract class AbstractGuideOrder extends RxDialog
{
  /** Working folder of guide orders. */
  protected static final String PATH_TEMP = System.getProperty("java.io.tmpdir");
  /**
   * Subfolder of the temp folder holding the files of one order.
   */
  protected static final String FOLDER_GUIDE = "guideorder";

  protected Img3DModule m_Module;
  protected ImageController m_ImageController;
  protected ActionController m_ActionController;
  /** 0 and 1: the guide labs, 2: 360 imaging. */
  protected int m_Recipient = 0;
  protected JPanel m_OutermostPanel;

  public AbstractGuideOrder(Frame parent, Img3DModule module, ImageController imageController,
      ActionController actionController, String title)
  {
    super(parent, title, true, true);
    m_Module = module;
    m_ImageController = imageController;
    m_ActionController = actionController;
    m_OutermostPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    add(m_OutermostPanel);
  }

  /**
   * Name of the zip sent to the lab.
   */
  protected abstract String getTransferFileName();

  /**
   * Writes the order form of this recipient.
   */
  abstract void writeOrderForm(File outputFile) throws IllegalArgumentException, IOException;

  /**
   * One "key=value" line ending in CRLF; a null value is written empty.
   */
  protected void writeValuePair(String key, String val, FileWriter fw) throws IOException
  {
    // CRLF line ends on every platform.
    fw.write(key + "=" + (val == null ? "" : val) + "\r\n");
  }

  /**
   * Number of implants planned in the module's current volume.
   */
  public static int getNumberOfImplants(Img3DModule module)
  {
    // Any missing link gives 0 rather than an exception.
    if (module == null || module.m_ImageController == null || module.m_ImageController.getImplants() == null)
      return 0;
    return module.m_ImageController.getImplants().size();
  }

  /**
   * Number of surface models (e.g. intraoral scans) fitted to the module's current volume.
   */
  public static int getNumberOfFittedModels(Img3DModule module)
  {
    if (module == null || module.m_ImageController == null || module.m_ImageController.getSurfaceOverlays() == null)
      return 0;
    return module.m_ImageController.getSurfaceOverlays().size();
  }

  private File guideFolder()
  {
    return new File(PATH_TEMP + File.separator + FOLDER_GUIDE);
  }

  /**
   * Empties the guide working folder so an order starts without files of an earlier one.
   */
  protected void cleanup()
  {
    File dir = guideFolder();
    File[] files = dir.listFiles();
    if (files != null)
      for (File f : files)
        if (f.isFile() && !f.delete())
          RxLogWriter.LOG.debug("AbstractGuideOrder:cleanup: could not delete " + f);
    // Creates the folder when it is missing, so later writers can assume it exists.
    dir.mkdirs();
  }

  /**
   * Writes ImplantInfo.txt into the folder: per implant its id, type, diameter and length (mm)
   * and its occlusal (UPPER) and apical (LOWER) points in voxels of the volume, as in its plan.
   */
  protected void writeImplantInfo(String folder)
  {
    File dir = new File(folder);
    dir.mkdirs();
    try (FileWriter fw = new FileWriter(new File(dir, "ImplantInfo.txt")))
    {
      // Without an open image the file still gets IMPLANT_COUNT=0.
      LinkedList<CImplant> imps = m_ImageController != null && m_ImageController.getCImage() != null
          ? m_ImageController.getCImage().getImplants() : new LinkedList<CImplant>();
      writeValuePair("IMPLANT_COUNT", "" + imps.size(), fw);
      // Keys are numbered from 1: IMPLANT1_ID, IMPLANT1_TYPE, and so on.
      int n = 1;
      for (CImplant imp : imps)
      {
        String p = "IMPLANT" + n + "_";
        writeValuePair(p + "ID", "" + imp.getImplantId(), fw);
        writeValuePair(p + "TYPE", "" + imp.getImplantType(), fw);
        Implant own = imp.getImplant();
        // as the implant report: a generic implant (type 0) its own size, a library one its catalogue size
        double diam = own.getDisplayDiam() > 0 ? own.getDisplayDiam() : own.getOcclusalDiam();
        // Locale.ROOT keeps a decimal point whatever the user's locale, so 4.10 and never 4,10.
        writeValuePair(p + "DIAMETER", String.format(Locale.ROOT, "%.2f",
            imp.getImplantType() == 0 ? diam : imp.getCatalogDiameter()), fw);
        writeValuePair(p + "LENGTH", String.format(Locale.ROOT, "%.2f",
            imp.getImplantType() == 0 ? own.getImplantLength() : imp.getCatalogLength()), fw);
        writeValuePair(p + "UPPER", String.format(Locale.ROOT, "%.3f %.3f %.3f", own.getOcclusalX(),
            own.getOcclusalY(), own.getOcclusalZ()), fw);
        writeValuePair(p + "LOWER", String.format(Locale.ROOT, "%.3f %.3f %.3f", own.getApicalX(),
            own.getApicalY(), own.getApicalZ()), fw);
        n++;
      }
    }
    catch (IOException e)
    {
      RxLogWriter.LOG.catching(e);
    }
  }

  /**
   * Sends the order; the volumes the user picked in addition are read and written beside the
   * order form as Rx3D_2, Rx3D_3, ... (a picked surface scan as its STL).
   */
  protected void send(File orderForm, int option, LinkedList<ImageInfo> volumes)
  {
    // Without a parent folder for the order form, the extra volumes are not written.
    if (volumes != null && orderForm.getParentFile() != null)
    {
      // Starts at 2 because the open volume is written as Rx3D. A volume that cannot be read is
      // skipped without using a number.
      int n = 2;
      for (ImageInfo ii : volumes)
      {
        CImage cimage = m_Module.readImageFromDB(ii, false);
        if (cimage != null)
          exportImage(cimage, orderForm.getParentFile(), "Rx3D_" + (n++));
      }
    }
    // The open volume's export and the packing are done by the other send.
    send(orderForm, option, new ArrayList<File>());
  }

  /**
   * Writes a volume into the folder through the module's case export: stem.dcm with its plan
   * (stem.xml, the implants and the fitted surface models as STL); a surface scan (type 8) is
   * written as its STL.
   */
  private void exportImage(CImage cimage, File folder, String stem)
  {
    String path = folder.getAbsolutePath() + File.separator;
    if (cimage.getImageType() == CImage.TYPE_SURFACE_SCAN)
      m_Module.exportSTLfromDBService(cimage, path, stem);
    else
    {
      ExportCase exportCase = new ExportCase(cimage, path + stem + ".dcm", m_Module.m_ImagingProxy);
      exportCase.setCpatient(m_Module.m_CPatient);
      m_Module.export3x3DforCloudPackage(path, stem, exportCase, false);
    }
  }

  /**
   * Writes the open volume with its plan into the guide folder (Rx3D.dcm, see exportImage), then
   * packs the order form, every file of the guide folder and the extra files into
   * getTransferFileName(). Option 1 saves the package in the user's default folder; option 0
   * sends it online to the lab.
   */
  protected void send(File orderForm, int option, ArrayList<File> extraFiles)
  {
    // Without an open image or an order folder, only the files already there are packed.
    if (m_ImageController != null && m_ImageController.getCImage() != null && orderForm.getParentFile() != null)
    {
      // the fitted surface models get their export coordinates; the export releases them
      m_ActionController.onExport(false);
      exportImage(m_ImageController.getCImage(), orderForm.getParentFile(), "Rx3D");
    }
    List<File> files = new ArrayList<File>();
    // Packing goes by folder listing: the order form goes in only because it lies in this folder.
    File[] inFolder = orderForm.getParentFile() != null ? orderForm.getParentFile().listFiles() : null;
    if (inFolder != null)
      for (File f : inFolder)
        if (f.isFile() && !f.getName().endsWith(".zip"))
          files.add(f);
    if (extraFiles != null)
      files.addAll(extraFiles);
    try
    {
      File zip;
      if (option == 1)
      {
        File def = new JFileChooser().getFileSystemView().getDefaultDirectory();
        zip = new File(def, getTransferFileName());
      }
      else
        zip = new File(orderForm.getParentFile(), getTransferFileName());
      createZip(files, zip);
      final File result = zip;
      // The dialogs are posted to the event thread, so send can run off it.
      if (option == 1)
      {
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(getOwner(), result.getAbsolutePath(),
            ResImg3D.L_GUIDE_ORDER_SEND_TO_FILE, JOptionPane.INFORMATION_MESSAGE));
      }
      else
      {
        // The lab's transfer server is an outside host this program has no connection to here.
        RxLogWriter.LOG.error("AbstractGuideOrder:send: online transfer host not reachable, package kept at " + result);
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(getOwner(), ResImg3D.MSG_ERROR_SENDING_DATA + ": "
            + result.getAbsolutePath(), ResImg3D.MSG_ERROR_SENDING_DATA, JOptionPane.ERROR_MESSAGE));
      }
    }
    catch (IOException e)
    {
      RxLogWriter.LOG.catching(e);
      SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(getOwner(), e.getMessage(), ResImg3D.MSG_ERROR_SENDING_DATA,
          JOptionPane.ERROR_MESSAGE));
    }
  }

  /**
   * Each file becomes a top-level entry under its own name.
   */
  static void createZip(List<File> files, File zip) throws IOException
  {
    // getAbsoluteFile gives a bare file name a parent folder, which is created when missing.
    zip.getAbsoluteFile().getParentFile().mkdirs();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
    {
      byte[] buf = new byte[65536];
      for (File f : files)
      {
        // Only the file name is kept, so two files of the same name make putNextEntry throw a
        // ZipException for the duplicate entry.
        out.putNextEntry(new ZipEntry(f.getName()));
        try (FileInputStream in = new FileInputStream(f))
        {
          int len;
          // read returns -1 at the end of the file; an empty file gives an empty entry.
          while ((len = in.read(buf)) > 0)
            out.write(buf, 0, len);
        }
        out.closeEntry();
      }
    }
  }

  /**
   * Opens the page in the system browser.
   */
  protected void openUrl(String url)
  {
    try
    {
      // Without desktop support nothing opens and nothing is reported; a malformed URL or a
      // browser failure is only logged.
      if (Desktop.isDesktopSupported())
        Desktop.getDesktop().browse(new URI(url));
    }
    catch (Exception e)
    {
      RxLogWriter.LOG.catching(e);
    }
  }
}
