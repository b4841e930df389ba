package sellemex.tools;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.UUID;
import javax.vecmath.Point3d;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import ralradex.stream.SerializableRmiInputStream;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import sellemex.iserver.IImagingProxy;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CSleeve;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.Record;
import sellemex.types.RecordingsXML;
import sellemex.typesg.Abutment;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;
import sellemex.typesg.RxMatrix4d;
import sellemex.typesg.SurfaceOverlay;
import solmetra.types.CUser;

/**
 * Helpers for moving image content between a case export folder and the imaging server. Failures
 * are logged and turned into null, false or an empty result rather than thrown.
 */
public class TransferTools
{
   /**
    * Collects files whose lower-cased name contains origFileName and ends with "_attr" + attrType
    * + ".bin"; for example, attrType 3 gives "_attr3.bin". Only the file name is lower-cased, so
    * origFileName must already be lower case to match. Returns an empty list when the folder is
    * missing.
    */
   private static ArrayList<File> fetchCsoAttribFilesByNamingRule(String inputFolder, String origFileName, int attrType)
   {
      ArrayList<File> matchingFiles = new ArrayList<File>();
      File inputDir = new File(inputFolder);
      if(inputDir.exists() && inputDir.isDirectory())
      {
         File[] files = inputDir.listFiles();
         for(File file : files)
         {
            String filename = file.getName().toLowerCase().trim();
            String scoAttribEnding = "_attr" + attrType + ".bin";
            if(filename.contains(origFileName) && filename.endsWith(scoAttribEnding.toLowerCase()))
            {
               matchingFiles.add(file);
            }
         }
      }
      return matchingFiles;
   }

   /**
    * With no naming-rule match, or with more than one, a valid file named by the XML is preferred.
    * Otherwise the first rule match is used. Returns null when neither source gives a file.
    */
   private static File findFileByRuleOrXmlReference(String inputFolder, String origFileName, String filenameByXml, String csoEnding)
   {
      File matchFile = null;
      ArrayList<File> filesByNamingRule = fetchFilesByNamingRule(inputFolder, origFileName, csoEnding);
      // Only the last name component of the XML value is kept, so any directory part in it is
      // dropped. inputFolder is concatenated as is and must end with a separator.
      File fileByXmlRef = filenameByXml != null ? new File(inputFolder + getPlainFileName(filenameByXml)) : null;
      boolean fileByXmlRefValid = fileByXmlRef != null && fileByXmlRef.exists() && fileByXmlRef.isFile();
      if(filesByNamingRule.size() < 1 && fileByXmlRefValid)
      {
         matchFile = fileByXmlRef;
      }
      else if(filesByNamingRule.size() > 1 && fileByXmlRefValid)
      {
         RxLogWriter.LOG.debug("Ambiguous amount of files matching '" + origFileName + "' with ending '" + csoEnding + "'");
         matchFile = fileByXmlRef;
      }
      else if(filesByNamingRule.size() > 0)
      {
         matchFile = filesByNamingRule.get(0);
      }
      return matchFile;
   }

   /**
    * Same matching as the attribute lookup, but with a caller-given ending. origFileName must be
    * lower case here too.
    */
   private static ArrayList<File> fetchFilesByNamingRule(String inputFolder, String origFileName, String csoEnding)
   {
      ArrayList<File> matchingFiles = new ArrayList<File>();
      File inputDir = new File(inputFolder);
      if(inputDir.exists() && inputDir.isDirectory())
      {
         File[] files = inputDir.listFiles();
         for(File file : files)
         {
            String filename = file.getName().toLowerCase().trim();
            if(filename.contains(origFileName) && filename.endsWith(csoEnding.toLowerCase()))
            {
               matchingFiles.add(file);
            }
         }
      }
      return matchingFiles;
   }

   /**
    * Returns the last path component, or null if building the File throws.
    */
   private static String getPlainFileName(String originalFileName)
   {
      try
      {
         File originalFile = new File(originalFileName);
         return originalFile.getName();
      }
      catch(Exception e)
      {
         RxLogWriter.LOG.catching(e);
      }
      return null;
   }

   /**
    * Both paths are made canonical, which resolves ".." and symbolic links before comparing. The
    * trailing separator keeps a sibling such as "/data/input2" from matching a base of
    * "/data/input". The base folder itself does not count as inside. A null or empty folder means
    * the current directory, and any IOException gives false.
    */
   private static boolean isInsideFolder(String folder, File file)
   {
      try
      {
         File base = new File(folder == null || folder.isEmpty() ? "." : folder).getCanonicalFile();
         String basePath = base.getPath();
         String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
         return file.getCanonicalPath().startsWith(prefix);
      }
      catch(IOException e)
      {
         RxLogWriter.LOG.catching(e);
      }
      return false;
   }

   /**
    * Uploads the file under a random UUID name, so repeated imports never share a server name.
    * Returns null when the file is absent or empty, or when reading or uploading fails.
    */
   private static String tryToLoadFile(CImage image, File modelFile, IImagingProxy proxy)
   {
      String path = null;
      try
      {
         if(modelFile != null && modelFile.exists())
         {
            byte[] stlBytes = FileTools.readAsBytes(modelFile.getAbsolutePath());
            if(stlBytes != null && stlBytes.length > 0)
            {
               // The extension is the text after the last dot, lower-cased: "Jaw.STL" gives
               // ".stl". A name without a dot gives the whole name, so "model" gives ".model".
               String[] fileParts = modelFile.getName().trim().toLowerCase(Locale.ROOT).split("\\.");
               String fileExtension = "." + (fileParts.length > 0 ? fileParts[fileParts.length - 1] : "unknown");
               path = proxy.saveBinaryFile(image, UUID.randomUUID().toString(), stlBytes, fileExtension);
            }
         }
      }
      catch(Exception e)
      {
         RxLogWriter.LOG.catching(e);
      }
      return path;
   }

   /**
    * Attributes of type 1504 are left out unless segmented jaws are exported. In that case the
    * caller's list is passed through unchanged.
    */
   public static void exportImageAttribs(CImageContent content, ExportCase exportCase, LinkedList<ImageAttrib> imgAttribs)
   {
      LinkedList<ImageAttrib> attribs = new LinkedList<ImageAttrib>();
      if(!exportCase.includeSegmentedJaws())
      {
         for(ImageAttrib attrib : imgAttribs)
         {
            if(attrib.getAttribType() != 1504)
            {
               attribs.add(attrib);
            }
         }
         content.setImageAttribs(attribs);
      }
      else
      {
         content.setImageAttribs(imgAttribs);
      }
   }

   /**
    * Does nothing if content or image is null. Type 1 attributes are skipped entirely.
    */
   public static void importImageAttribs(CImageContent content, CImage image, String inputFolder, String xmlFilePath, CUser caseCreator)
   {
      if(content == null || image == null)
      {
         return;
      }
      LinkedList<ImageAttrib> imgAttribs = content.getImageAttribs();
      if(imgAttribs != null)
      {
         ListIterator itr = imgAttribs.listIterator();
         while(itr.hasNext())
         {
            ImageAttrib attrib = (ImageAttrib) itr.next();
            int attribType = attrib.getAttribType();
            if(attribType != 1)
            {
               // The creator and the cleared ID are set before replaceAttribute, so the image
               // receives the adjusted attribute.
               if(checkAndUpdatePathOfIOScanImageAttrib(xmlFilePath, attrib, attribType))
               {
                  if(caseCreator != null)
                  {
                     attrib.setUpdatedBy(caseCreator.getPersonID());
                  }
                  attrib.setAttribID(0);
                  image.replaceAttribute(attrib);
               }
               // jaw tracking records stored as a separate XML file
               if(attribType == 1504)
               {
                  String source = attrib.getStringValue();
                  if(source != null)
                  {
                     File file = new File(inputFolder + source);
                     // The containment check runs before the existence check, so a path that
                     // leaves the input folder is never read.
                     if(!isInsideFolder(inputFolder, file))
                     {
                        RxLogWriter.LOG.info("Exception: could not import JT records as the file is outside the input folder: " + file.getAbsolutePath());
                     }
                     else if(file.exists())
                     {
                        try
                        {
                           byte[] jawRecBytes = FileTools.readAsBytes(file.getAbsolutePath());
                           if(jawRecBytes != null)
                           {
                              ByteArrayInputStream inputStream = new ByteArrayInputStream(jawRecBytes);
                              Serializer persister = new Persister();
                              // Non-strict reading lets the XML carry elements that RecordingsXML
                              // does not declare. On any failure the image keeps its current
                              // records.
                              RecordingsXML rXML = persister.read(RecordingsXML.class, inputStream, false);
                              ArrayList<Record> jawTrackingRecords = rXML.getList();
                              image.setJawTrackingRecords(jawTrackingRecords);
                           }
                        }
                        catch(Exception ex)
                        {
                           RxLogWriter.LOG.error(ex);
                        }
                     }
                     else
                     {
                        RxLogWriter.LOG.info("Exception: could not import JT records as the file was not found: " + file.getAbsolutePath());
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Two passes. The first handles IO scans and segmented teeth; the second handles the remaining
    * implants only when implants and nerves are exported. Deleted entries are skipped in both.
    */
   public static void exportCImplants(CImageContent content, ExportCase exportCase, LinkedList<CImplant> implants, String name, String folderPath)
   {
      HashMap<Implant, Abutment> implantHash = new HashMap<Implant, Abutment>();
      HashMap<Implant, CSleeve> sleeveHash = new HashMap<Implant, CSleeve>();
      HashMap<Implant, LinkedList<ImplantAttrib>> impAttribHash = new HashMap<Implant, LinkedList<ImplantAttrib>>();
      HashMap<Implant, LinkedList<RxMatrix4d>> impMatrices = content.getImplantMatrices();
      LinkedList<CImplant> sorted = new LinkedList<CImplant>();
      for(CImplant cimp : implants)
      {
         if(cimp.isIOScan() || cimp.isSegmentedTooth())
         {
            sorted.add(cimp);
         }
      }
      if(!sorted.isEmpty())
      {
         // Sorted by implant ID, ascending.
         Collections.sort(sorted, new Comparator<CImplant>()
         {
            @Override
            public int compare(CImplant m1, CImplant m2)
            {
               return m1.getImplantId() - m2.getImplantId();
            }
         });
         for(CImplant cimp : sorted)
         {
            if(cimp.isDeleted())
            {
               continue;
            }
            if((!cimp.isIOScan() || !exportCase.includeIOScans()) && (!cimp.isSegmentedTooth() || !exportCase.includeSegmentedTooth()))
            {
               RxLogWriter.LOG.error("cimp type " + cimp.getImplantType());
            }
            else
            {
               Implant imp = new Implant(cimp.getImplant());
               if((cimp.isSegmentedTooth() && exportCase.includeSegmentedTooth()) ||
                  (cimp.isIOScan() && exportCase.includeIOScans()))
               {
                  Point3d upperCtrl = cimp.getExportUpperCtrl();
                  if(upperCtrl != null)
                  {
                     Point3d lowerCtrl = cimp.getExportLowerCtrl();
                     double length = cimp.getExportLength();
                     double diam = cimp.getExportDiam();
                     imp.setOcclusalX(upperCtrl.x);
                     imp.setOcclusalY(upperCtrl.y);
                     imp.setOcclusalZ(upperCtrl.z);
                     imp.setApicalX(lowerCtrl.x);
                     imp.setApicalY(lowerCtrl.y);
                     imp.setApicalZ(lowerCtrl.z);
                     imp.setApicalDiam(diam);
                     imp.setOcclusalDiam(diam);
                     imp.setDisplayDiam(diam);
                     imp.setImplantLength(length);
                     if(cimp.isIOScan())
                     {
                        // IO scans are always exported with zero rotation.
                        imp.setRotation(0.0);
                     }
                  }
                  LinkedList<ImplantAttrib> implantAttribs = new LinkedList<ImplantAttrib>();
                  // Only the type 8 attribute is exported for these entries.
                  implantAttribs.add(cimp.getImplantAttrib(8));
                  impAttribHash.put(imp, implantAttribs);
               }
               implantHash.put(imp, null);
            }
         }
      }
      if(exportCase.includeImplantsAndNerves())
      {
         for(CImplant cimp : implants)
         {
            if(cimp.isDeleted())
            {
               continue;
            }
            // Already handled by the first pass.
            if(cimp.isIOScan() || cimp.isSegmentedTooth())
            {
               continue;
            }
            Implant imp = new Implant(cimp.getImplant());
            if(cimp.hasAbutment())
            {
               implantHash.put(imp, cimp.getAbutment());
            }
            else
            {
               implantHash.put(imp, null);
            }
            LinkedList<RxMatrix4d> matrices = cimp.getRxMatrices();
            if(matrices != null)
            {
               // This map comes from content and is filled in place before being set back.
               impMatrices.put(imp, matrices);
            }
            CImplant crown = cimp.getCrown();
            if(crown != null)
            {
               LinkedList<ImplantAttrib> implantAttribs = new LinkedList<ImplantAttrib>();
               // If no type 9 attribute exists, one is built that links this implant to its
               // crown's ID.
               ImplantAttrib impAttrib = cimp.getImplantAttrib(9);
               if(impAttrib == null)
               {
                  impAttrib = new ImplantAttrib();
                  impAttrib.setImplantID(cimp.getImplantId());
                  impAttrib.setAttribType(9);
                  impAttrib.setIntValue(crown.getImplantId());
               }
               implantAttribs.add(impAttrib);
               impAttribHash.put(imp, implantAttribs);
            }
            if(cimp.hasSleeve())
            {
               sleeveHash.put(imp, cimp.getSleeve());
            }
         }
      }
      content.setImplants(implantHash);
      content.setImplantMatrices(impMatrices);
      // The attribute and sleeve maps are set only when non-empty. Otherwise content keeps
      // whatever it already held.
      if(!impAttribHash.isEmpty())
      {
         content.setImplantAttribs(impAttribHash);
      }
      if(!sleeveHash.isEmpty())
      {
         content.setSleeves(sleeveHash);
      }
   }
   /**
    * Returns the absolute path of the written file, or null. The stream is closed in every case.
    */
   private static String fetchAndWriteFileFromServer(ExportCase exportCase, String targetFile, String sourceFileOnServer)
   {
      String exportPath = null;
      IImagingProxy imagingProxy = exportCase.getImagingProxy();
      SerializableRmiInputStream tempFileStream = null;
      try
      {
         tempFileStream = imagingProxy.streamBinaryFileFromServerToClient(sourceFileOnServer);
         if(tempFileStream != null)
         {
            File newFile = FileTools.writeInputStreamToFile(new File(targetFile), tempFileStream);
            if(newFile != null && newFile.exists())
            {
               exportPath = newFile.getAbsolutePath();
            }
         }
      }
      catch(Exception e)
      {
         RxLogWriter.LOG.catching(e);
      }
      finally
      {
         if(tempFileStream != null)
         {
            try
            {
               tempFileStream.close();
            }
            catch(Exception ee)
            {
               RxLogWriter.LOG.catching(ee);
            }
         }
      }
      return exportPath;
   }

   /**
    * Each mesh file is read locally when that path exists as a file; otherwise it is fetched
    * through the proxy. Null or empty data leaves csoTemp's own arrays in place. The path of
    * output is returned only after the STL write completes without throwing.
    */
   private static String fetchAndWriteVertsAndIndsFromServer(ExportCase exportCase, String targetFile, SurfaceOverlay soverlay, File output)
   {
      String exportPath = null;
      IImagingProxy imagingProxy = exportCase.getImagingProxy();
      try
      {
         String vertsPathOnServer = soverlay.getVerticesFile();
         String indsPathOnServer = soverlay.getIndicesFile();
         CSurfaceOverlay csoTemp = new CSurfaceOverlay(soverlay);
         byte[] vertBytes = null;
         File vertsFile = new File(vertsPathOnServer);
         if(vertsFile.exists() && vertsFile.isFile())
         {
            vertBytes = FileTools.readAsBytes(vertsFile);
         }
         else
         {
            vertBytes = imagingProxy.getBinaryFile(vertsPathOnServer);
         }
         if(vertBytes != null && vertBytes.length > 0)
         {
            csoTemp.setVerticesF(RxMeshTools.convertByteToFloatArray(vertBytes));
         }
         byte[] indiceBytes = null;
         File indicesFile = new File(indsPathOnServer);
         if(indicesFile.exists() && indicesFile.isFile())
         {
            indiceBytes = FileTools.readAsBytes(indicesFile);
         }
         else
         {
            indiceBytes = imagingProxy.getBinaryFile(indsPathOnServer);
         }
         if(indiceBytes != null && indiceBytes.length > 0)
         {
            csoTemp.setAllIndices(RxMeshTools.convertByteToIntArray(indiceBytes));
         }
         StlFileWriter.writeSTL(csoTemp.getVerticesAsPoint3f(), null, csoTemp.getAllIndices(), output);
         exportPath = output.getAbsolutePath();
      }
      catch(Exception e)
      {
         RxLogWriter.LOG.catching(e);
      }
      return exportPath;
   }
}
