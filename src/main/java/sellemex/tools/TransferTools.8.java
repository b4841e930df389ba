package sellemex.tools;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Vector;
import java.util.stream.Collectors;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import sellemex.iserver.IImagingProxy;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ToothMask;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.RxMatrix4d;
import sellemex.typesg.SurfOverlayAttr;
import sellemex.typesg.SurfaceOverlay;

public class TransferTools {

    /**
     * Exports the non-deleted overlays by category: jaws, then intraoral scans, then teeth. It
     * fills content (when not null) with the exported overlay copies, their matrices and their
     * attributes. The returned list is the one passed to exportSurfaceOverlaySTL for scans and
     * teeth; jaws pass null instead.
     */
    public static LinkedList<CImplant> exportCSurfaceOverlays(CImageContent content, ExportCase exportCase, LinkedList<CSurfaceOverlay> csurfaceoverlays, String name, String path) {
        LinkedList<CImplant> cimplantsTO = new LinkedList();
        Vector<CSurfaceOverlay> c_teeth = new Vector();
        Vector<CSurfaceOverlay> c_jaws = new Vector();
        Vector<CSurfaceOverlay> c_surfaces = new Vector();
        boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
        //Sort overlays into segmented teeth, segmented jaws and other surfaces
        for (CSurfaceOverlay csurfaceoverlay : csurfaceoverlays) {
            // Deleted overlays are dropped before sorting. The tooth check comes first, so an
            // overlay flagged as both tooth and jaw counts as a tooth.
            if (csurfaceoverlay.isDeleted()) {
                continue;
            }
            if (csurfaceoverlay.isSegmentedTooth()) {
                c_teeth.add(csurfaceoverlay);
            }
            else if (csurfaceoverlay.isSegmentedJaw()) {
                c_jaws.add(csurfaceoverlay);
            }
            else {
                c_surfaces.add(csurfaceoverlay);
            }
        }
        LinkedList<SurfaceOverlay> overlayHash = new LinkedList<>();
        HashMap<SurfaceOverlay, LinkedList<RxMatrix4d>> opposingOverlayHash = new HashMap();
        HashMap<SurfaceOverlay, LinkedList<SurfOverlayAttr>> surfaceOverlayAttribs = new HashMap<>();
        int stlCnt = 1;
        String fileNumber = null;
        String fileName = name;
        String geometryName = null;
        if (exportCase.includeSegmentedJaws()) {
            if (!c_jaws.isEmpty()) {
                for (CSurfaceOverlay csurfaceoverlay : c_jaws) {
                    fileName = name;
                    if (fileName == null) {
                        fileName = "";
                    }
                    else {
                        fileName += "_";
                    }
                    // Overlay type 2 takes the lower-jaw name and launch file, and any other type
                    // is treated as upper. With name "case" the file is "case_" + LOWER_JAW +
                    // ".stl". A null name gives no prefix.
                    geometryName = fileName + (csurfaceoverlay.getOverlayType() == 2 ? ExportCase.LOWER_JAW : ExportCase.UPPER_JAW) + ".stl";
                    SurfaceOverlay overlay = new SurfaceOverlay(csurfaceoverlay.getSurfaceOverlay());
                    LinkedList<SurfOverlayAttr> overlayAttribs = copyOverlayAttribs(csurfaceoverlay);
                    // Jaws and scans are never segmented teeth here, so their rotation is always
                    // reset. The tooth loop keeps rotation.
                    if (!csurfaceoverlay.isSegmentedTooth()) {
                        overlay.setRotation(0);
                    }
                    // In viewer mode no files are written; the copies only go into the content
                    // lists.
                    if (isViewer) {
                        overlayHash.add(overlay);
                        if (!overlayAttribs.isEmpty()) {
                            surfaceOverlayAttribs.put(overlay, overlayAttribs);
                        }
                    }
                    else {
                        // Without incremental update, the exported copy carries no index or vertex
                        // file references.
                        if (!exportCase.isIncrementialUpdateEnabled()) {
                            overlay.setIndicesFile(null);
                            overlay.setVerticesFile(null);
                        }
                        String exportToFile = exportSurfaceOverlaySTL(exportCase, csurfaceoverlay, geometryName, path, overlay, overlayAttribs, null);
                        // A null result means nothing was written, and this overlay is left out of
                        // the content.
                        if (exportToFile != null) {
                            File outFile = new File(exportToFile);
                            overlay.setOriginalFile(outFile.getName());
                            overlayHash.add(overlay);
                            if (!overlayAttribs.isEmpty()) {
                                surfaceOverlayAttribs.put(overlay, overlayAttribs);
                            }
                            if (exportCase.isOrthoStudioLaunch()) {
                                if (csurfaceoverlay.getOverlayType() == 2) {
                                    exportCase.setOrthoLaunchLowerJawFile(exportToFile);
                                }
                                else {
                                    exportCase.setOrthoLaunchUpperJawFile(exportToFile);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (exportCase.includeIOScans()) {
            if (!c_surfaces.isEmpty()) {
                for (CSurfaceOverlay csurfaceoverlay : c_surfaces) {
                    fileName = name;
                    // The data position picks the default name only when name is null: 1 gives the
                    // upper scan name, 2 the lower one, and anything else the generic one. With a
                    // given name, all scans share it. For example, a null name, position 2 and the
                    // third scan give LOWER_IOSCAN + "_3.stl".
                    int dataUID = csurfaceoverlay.getDataPosition();
                    if (fileName == null) {
                        fileName = ExportCase.IOSCAN;
                        if (dataUID == 1) {
                            fileName = ExportCase.UPPER_IOSCAN;
                        }
                        else if (dataUID == 2) {
                            fileName = ExportCase.LOWER_IOSCAN;
                        }
                    }
                    fileNumber = String.valueOf(stlCnt);
                    geometryName = fileName + "_" + fileNumber + ".stl";
                    SurfaceOverlay overlay = new SurfaceOverlay(csurfaceoverlay.getSurfaceOverlay());
                    LinkedList<SurfOverlayAttr> overlayAttribs = copyOverlayAttribs(csurfaceoverlay);
                    if (!csurfaceoverlay.isSegmentedTooth()) {
                        overlay.setRotation(0);
                    }
                    if (isViewer) {
                        overlayHash.add(overlay);
                        if (!overlayAttribs.isEmpty()) {
                            surfaceOverlayAttribs.put(overlay, overlayAttribs);
                        }
                    }
                    else {
                        if (!exportCase.isIncrementialUpdateEnabled()) {
                            overlay.setIndicesFile(null);
                            overlay.setVerticesFile(null);
                        }
                        String exportToFile = exportSurfaceOverlaySTL(exportCase, csurfaceoverlay, geometryName, path, overlay, overlayAttribs, cimplantsTO);
                        if (exportToFile != null) {
                            File outFile = new File(exportToFile);
                            overlay.setOriginalFile(outFile.getName());
                            overlayHash.add(overlay);
                            if (!overlayAttribs.isEmpty()) {
                                surfaceOverlayAttribs.put(overlay, overlayAttribs);
                            }
                            if (exportCase.isOrthoStudioLaunch()) {
                                if (dataUID == 2) {
                                    exportCase.setOrthoLaunchLowerIOScanFile(exportToFile);
                                }
                                else if (dataUID == 1) {
                                    exportCase.setOrthoLaunchUpperIOScanFile(exportToFile);
                                }
                            }
                        }
                    }
                    // The counter advances for every scan, even in viewer mode or when the export
                    // returned null, so numbers can skip.
                    ++stlCnt;
                    // Matrices are stored for the copy even when it was not added to overlayHash.
                    if (exportCase.includeMeshOrientationAsMatrix()) {
                        LinkedList<RxMatrix4d> opposingSurfaces = csurfaceoverlay.getRxMatrices();
                        if (opposingSurfaces != null && !opposingSurfaces.isEmpty()) {
                            opposingOverlayHash.put(overlay, opposingSurfaces);
                        }
                    }
                }
            }
        }
        if (exportCase.includeSegmentedTooth()) {
            if (!c_teeth.isEmpty()) {
                if (exportCase.teethArchAsOne()) {
                    Vector<CSurfaceOverlay> upperTeeth = new Vector();
                    Vector<CSurfaceOverlay> lowerTeeth = new Vector();
                    int countUpperTriangles = 0;
                    int countLowerTriangles = 0;
                    for (CSurfaceOverlay csurfaceoverlay : c_teeth) {
                        fileNumber = csurfaceoverlay.getSurfaceOverlay().getModel();
                        // Only the model name decides the arch. Every tooth that is not upper goes
                        // to the lower arch, including "UNITED LOWER TEETH".
                        if (ToothMask.isUpperTeeth(fileNumber, 0) || fileNumber.equals("UNITED UPPER TEETH")) {
                            countUpperTriangles += csurfaceoverlay.getTriangleCount();
                            upperTeeth.add(csurfaceoverlay);
                            continue;
                        }
                        countLowerTriangles += csurfaceoverlay.getTriangleCount();
                        lowerTeeth.add(csurfaceoverlay);
                    }
                    // This is the 80-byte binary STL header, left as all zero bytes.
                    byte[] header = new byte[80];
                    DataOutputStream out = null;
                    FileOutputStream bais = null;
                    DataOutputStream outLower = null;
                    FileOutputStream baisLower = null;
                    try {
                        if (!upperTeeth.isEmpty()) {
                            SurfaceOverlay overlay = new SurfaceOverlay(upperTeeth.firstElement().getSurfaceOverlay());
                            LinkedList<SurfOverlayAttr> overlayAttribs = copyOverlayAttribs(upperTeeth.firstElement());
                            if (name == null) {
                                fileName = ExportCase.UPPER_TEETH + ".stl";
                            }
                            else {
                                fileName = name + "_" + ExportCase.UPPER_TEETH + ".stl";
                            }
                            // This collapses a doubled trailing separator into one, for example
                            // "out//" to "out/". Only one character is removed.
                            if (path.endsWith(FileTools.getFileSeparator()) && path.substring(0, path.length() - 1).endsWith(FileTools.getFileSeparator())) {
                                path = path.substring(0, path.length() - 1);
                            }
                            overlay.setOriginalFile(fileName);
                            overlay.setModel("UNITED UPPER TEETH");
                            overlay.setOverlayType(4);
                            overlay.setCommentText("United on export");
                            overlay.setRotation(0);
                            // The overlay is listed before its file is written, so it stays in the
                            // content even if writing throws.
                            overlayHash.add(overlay);
                            if (!overlayAttribs.isEmpty()) {
                                surfaceOverlayAttribs.put(overlay, overlayAttribs);
                            }
                            // This joins path and file name with exactly one separator.
                            String exportToFile = path.endsWith(FileTools.getFileSeparator()) ? path + fileName : path + FileTools.getFileSeparator() + fileName;
                            bais = new FileOutputStream(exportToFile);
                            out = new DataOutputStream(new BufferedOutputStream(bais, 1048576));
                            out.write(header);
                            // The header count is the sum of getTriangleCount over all upper
                            // teeth, divided by 3. For example, sums of 300 and 600 write 300.
                            int countStl = countUpperTriangles / 3;
                            // Binary STL stores the count as a 4-byte little-endian integer after
                            // the 80-byte header. DataOutputStream.writeInt is big-endian, so the
                            // bytes are written by hand. For example, 300 (0x12C) is written as 2C
                            // 01 00 00.
                            out.write(countStl & 0xFF);
                            out.write((countStl & 0xFF00) >> 8);
                            out.write((countStl & 0xFF0000) >> 16);
                            out.write((countStl & 0xFF000000) >> 24);
                            for (CSurfaceOverlay csurfaceoverlay : upperTeeth) {
                                StlFileWriter.writeSTLToOutputStream(csurfaceoverlay.getExportCoords(), null, null, out, csurfaceoverlay.getTriangleCount());
                            }
                            if (exportCase.isOrthoStudioLaunch()) {
                                exportCase.setOrthoLaunchUpperTeethFile(exportToFile);
                            }
                        }
                        if (!lowerTeeth.isEmpty()) {
                            SurfaceOverlay overlay = new SurfaceOverlay(lowerTeeth.firstElement().getSurfaceOverlay());
                            LinkedList<SurfOverlayAttr> overlayAttribs = copyOverlayAttribs(lowerTeeth.firstElement());
                            if (name == null) {
                                fileName = ExportCase.LOWER_TEETH + ".stl";
                            }
                            else {
                                fileName = name + "_" + ExportCase.LOWER_TEETH + ".stl";
                            }
                            if (path.endsWith(FileTools.getFileSeparator()) && path.substring(0, path.length() - 1).endsWith(FileTools.getFileSeparator())) {
                                path = path.substring(0, path.length() - 1);
                            }
                            overlay.setOriginalFile(fileName);
                            if (!exportCase.isIncrementialUpdateEnabled()) {
                                overlay.setIndicesFile(null);
                                overlay.setVerticesFile(null);
                            }
                            overlay.setModel("UNITED LOWER TEETH");
                            overlay.setOverlayType(4);
                            overlay.setCommentText("United on export");
                            overlay.setRotation(0);
                            overlayHash.add(overlay);
                            if (!overlayAttribs.isEmpty()) {
                                surfaceOverlayAttribs.put(overlay, overlayAttribs);
                            }
                            String exportToFile = path.endsWith(FileTools.getFileSeparator()) ? path + fileName : path + FileTools.getFileSeparator() + fileName;
                            baisLower = new FileOutputStream(exportToFile);
                            outLower = new DataOutputStream(new BufferedOutputStream(baisLower, 1048576));
                            outLower.write(header);
                            int countStl = countLowerTriangles / 3;
                            outLower.write(countStl & 0xFF);
                            outLower.write((countStl & 0xFF00) >> 8);
                            outLower.write((countStl & 0xFF0000) >> 16);
                            outLower.write((countStl & 0xFF000000) >> 24);
                            for (CSurfaceOverlay csurfaceoverlay : lowerTeeth) {
                                StlFileWriter.writeSTLToOutputStream(csurfaceoverlay.getExportCoords(), null, null, outLower, csurfaceoverlay.getTriangleCount());
                            }
                            if (exportCase.isOrthoStudioLaunch()) {
                                exportCase.setOrthoLaunchLowerTeethFile(exportToFile);
                            }
                        }
                    }
                    catch (Exception e) {
                        // streams are closed in finally
                    }
                    finally {
                        try {
                            // The data streams are closed first so their buffers are flushed.
                            // Closing a DataOutputStream also closes the FileOutputStream beneath
                            // it, and a second close of that file stream has no effect.
                            if (out != null) {
                                out.close();
                            }
                            if (outLower != null) {
                                outLower.close();
                            }
                            if (bais != null) {
                                bais.close();
                            }
                            if (baisLower != null) {
                                baisLower.close();
                            }
                        }
                        catch (Exception ex) {
                            RxLogWriter.LOG.error(ex);
                        }
                    }
                }
                else {
                    for (CSurfaceOverlay csurfaceoverlay : c_teeth) {
                        fileNumber = csurfaceoverlay.getSurfaceOverlay().getModel();
                        fileName = name;
                        // United overlays are named by their model alone, for example "UNITED
                        // UPPER TEETH.stl", with no name or tooth prefix.
                        if (fileNumber.equals("UNITED UPPER TEETH") || fileNumber.equals("UNITED LOWER TEETH")) {
                            fileName = "";
                        }
                        else if (fileName == null) {
                            fileName = ExportCase.TOOTH + "_";
                        }
                        else {
                            fileName += "_" + ExportCase.TOOTH + "_";
                        }
                        // When GN setting 100 is 1, the label goes through
                        // convertPermanentToothLabel before it becomes the file name.
                        int teethSystem = RxSettings.getGN(100, 0);
                        if (teethSystem == 1) {
                            fileNumber = ToothMask.convertPermanentToothLabel(fileNumber, 0);
                        }
                        geometryName = fileName + fileNumber + ".stl";
                        SurfaceOverlay overlay = new SurfaceOverlay(csurfaceoverlay.getSurfaceOverlay());
                        LinkedList<SurfOverlayAttr> overlayAttribs = copyOverlayAttribs(csurfaceoverlay);
                        if (!csurfaceoverlay.isSegmentedTooth()) {
                            overlay.setRotation(0);
                        }
                        if (isViewer) {
                            overlayHash.add(overlay);
                            if (!overlayAttribs.isEmpty()) {
                                surfaceOverlayAttribs.put(overlay, overlayAttribs);
                            }
                        }
                        else {
                            if (!exportCase.isIncrementialUpdateEnabled()) {
                                overlay.setIndicesFile(null);
                                overlay.setVerticesFile(null);
                            }
                            String exportToFile = exportSurfaceOverlaySTL(exportCase, csurfaceoverlay, geometryName, path, overlay, overlayAttribs, cimplantsTO);
                            if (exportToFile != null) {
                                File outFile = new File(exportToFile);
                                overlay.setOriginalFile(outFile.getName());
                                overlayHash.add(overlay);
                                if (!overlayAttribs.isEmpty()) {
                                    surfaceOverlayAttribs.put(overlay, overlayAttribs);
                                }
                            }
                        }
                        if (exportCase.includeMeshOrientationAsMatrix()) {
                            LinkedList<RxMatrix4d> opposingSurfaces = csurfaceoverlay.getRxMatrices();
                            if (opposingSurfaces != null && !opposingSurfaces.isEmpty()) {
                                opposingOverlayHash.put(overlay, opposingSurfaces);
                            }
                        }
                    }
                }
            }
        }
        // With a null content only the returned list carries results.
        if (content != null) {
            content.setCSurfaceOverlays(overlayHash);
            content.setSurfaceOverlayMatrices(opposingOverlayHash);
            content.setSurfaceOverlayAttribs(surfaceOverlayAttribs);
        }
        return cimplantsTO;
    }

    /**
     * Fills content straight from the image's own overlays without exporting or copying them. For
     * each overlay whose attribute 10 names an image that can be fetched and has a non-empty
     * string attribute 3, it sets attribute 11 to that string.
     */
    private static void exportCSurfaceOverlaysToContent(IImagingProxy imagingProxy, CImageContent content, CImage cimage) {
        // Only overlays that are both deleted and invisible are dropped.
        LinkedList<CSurfaceOverlay> csurfaceoverlays = cimage.getCSurfaceOverlays().stream().filter(p -> p.isVisible() || !(p.isDeleted())).collect(Collectors.toCollection(LinkedList::new));
        content.setCSurfaceOverlays(csurfaceoverlays.stream().map(p -> {
            return p.getSurfaceOverlay();
        }).collect(Collectors.toCollection(LinkedList::new)));
        // Collectors.toMap throws on duplicate keys and on null values. Every overlay here must
        // have a distinct SurfaceOverlay and non-null attribute and matrix lists.
        HashMap<SurfaceOverlay, LinkedList<SurfOverlayAttr>> soattr = new HashMap<>(csurfaceoverlays.stream().collect(Collectors.toMap(CSurfaceOverlay::getSurfaceOverlay, CSurfaceOverlay::getSurfaceOverlayAttribs)));
        content.setSurfaceOverlayAttribs(soattr);
        // This filter repeats the one above and keeps the same overlays.
        HashMap<SurfaceOverlay, LinkedList<RxMatrix4d>> somatrix = new HashMap<>(csurfaceoverlays.stream().filter(p -> p.isVisible() || !(p.isDeleted())).collect(Collectors.toMap(CSurfaceOverlay::getSurfaceOverlay, CSurfaceOverlay::getRxMatrices)));
        
        content.setSurfaceOverlayMatrices(somatrix);
        if (imagingProxy != null) {
            // Image IDs must be positive. They are made distinct so each image is fetched once.
            LinkedList<Integer> soImageIds = csurfaceoverlays.stream().filter(p -> p.getSurfaceOverlayAttrib(10) != null && p.getSurfaceOverlayAttrib(10).getIntValue() > 0).map(p -> p.getSurfaceOverlayAttrib(10).getIntValue()).sorted().distinct().collect(Collectors.toCollection(LinkedList::new));
            LinkedList<CImage> soImages = soImageIds.stream().map(p -> {
				CImage soim = null;
				ImageInfo info = new ImageInfo();
				info.setImageID(p);
				// A failed fetch yields null and is filtered out, so its overlays get no attribute
				// 11.
				try {
					soim = imagingProxy.getCImage(info, false, false);
				}
				catch (Exception ex) {
				}
				return soim;
			}).filter(p -> p != null).collect(Collectors.toCollection(LinkedList::new));
            // The lookup is repeated in forEach, so cim.get() there always finds the image this
            // filter found.
            csurfaceoverlays.stream().filter(p -> {
                if (p.getSurfaceOverlayAttrib(10) == null) {
                    return false;
                }
                Optional<CImage> cim = soImages.stream().filter(it -> {
                    return (p.getSurfaceOverlayAttrib(10).getIntValue() == it.getImageID() && !it.getStringAttrib(3, "").isEmpty());
                }).findAny();
                return (cim.isPresent());
            }).forEach(p -> {
                Optional<CImage> cim = soImages.stream().filter(it -> {
                    return (p.getSurfaceOverlayAttrib(10).getIntValue() == it.getImageID() && !it.getStringAttrib(3, "").isEmpty());
                }).findAny();
                SurfOverlayAttr sattr = new SurfOverlayAttr();
                sattr.setAttribType(11);
                sattr.setStringValue(cim.get().getStringAttrib(3));
                // The attribute is set on the source overlay, after content was already given its
                // SurfaceOverlay.
                p.setSurfaceOverlayAttrib(sattr);
            });
        }
    }

    /**
     * Returns copies of the non-null attributes with status 1. The list is empty, never null, when
     * there are none; callers then skip storing it.
     */
    private static LinkedList<SurfOverlayAttr> copyOverlayAttribs(CSurfaceOverlay csurfaceoverlay) {
        LinkedList<SurfOverlayAttr> copiedAttribsList = new LinkedList<SurfOverlayAttr>();
        if (csurfaceoverlay.getSurfaceOverlayAttribs() != null) {
            for (SurfOverlayAttr attr : csurfaceoverlay.getSurfaceOverlayAttribs()) {
                if (attr == null || attr.getStatus()!= 1) {
                    continue;
                }
                SurfOverlayAttr copyAttr = new SurfOverlayAttr(attr);
                copiedAttribsList.add(copyAttr);
            }
        }
        return copiedAttribsList;
    }
	
}
