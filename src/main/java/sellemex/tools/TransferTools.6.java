package sellemex.tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.RxMatrix4d;
import sellemex.typesg.SurfOverlayAttr;
import sellemex.typesg.SurfaceOverlay;
import solmetra.types.CUser;

public class TransferTools
{

	public static LinkedList<CSurfaceOverlay> importCSurfaceOverlays(IImagingProxy proxy, CImage image, CImageContent content, String inputFolder, CUser caseCreator, LinkedList<CSurfaceOverlay> oldCOverlays, HashMap<Integer, Integer> surfIdFixMap)
	{
		LinkedList<CSurfaceOverlay> coverlays = new LinkedList<>();
		if(content == null || inputFolder == null)
		{
			return coverlays;
		}
		boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
		LinkedList<SurfaceOverlay> surfOverlaysContent = content.getCSurfaceOverlays();
		HashMap<SurfaceOverlay, LinkedList<RxMatrix4d>> surfMatrices = content.getSurfaceOverlayMatrices();
		HashMap<SurfaceOverlay, LinkedList<SurfOverlayAttr>> surfAttribs = content.getSurfaceOverlayAttribs();
		if(surfOverlaysContent != null && !surfOverlaysContent.isEmpty())
		{

			LinkedList<SurfaceOverlay> surfOverlaysFinal = new LinkedList<SurfaceOverlay>();
			for(SurfaceOverlay overlay : surfOverlaysContent)
			{
				if(!surfOverlaysFinal.contains(overlay))
				{
					surfOverlaysFinal.add(overlay);
				}
			}

			for(SurfaceOverlay overlay : surfOverlaysFinal)
			{
				int oldId = overlay.getSurfaceOverlayID();
				overlay.setSurfaceOverlayID(0);
				CSurfaceOverlay coverlay = new CSurfaceOverlay(overlay);
				coverlay.setImageID(image.getImageID());
				boolean fileFound = false;

				String origFileName = getPlainFileName(overlay.getOriginalFile());
				File modelFile = overlay.getOriginalFile() != null ?  new File(inputFolder + origFileName) : null;
				File vertsFile = findFileByRuleOrXmlReference(inputFolder, origFileName, overlay.getVerticesFile(),  "_verts.bin");
				File indsFile = findFileByRuleOrXmlReference(inputFolder, origFileName, overlay.getIndicesFile(),  "_inds.bin");
				File normalsFile = findFileByRuleOrXmlReference(inputFolder, origFileName, overlay.getNormalsFile(),  "_normals.bin");
				File surfColorsFile = findFileByRuleOrXmlReference(inputFolder, origFileName, overlay.getVertexColorsFile(),  "_surfcolors.bin");
				File texCoordsFile = findFileByRuleOrXmlReference(inputFolder, origFileName, overlay.getTextureFile(),  "_texcoords.bin");
				if((modelFile != null && modelFile.exists()) || (vertsFile != null && vertsFile.exists()) ) fileFound = true;

				if(isViewer)
				{ //Viewer (use local file paths)
					if(modelFile != null && modelFile.exists()) overlay.setOriginalFile(modelFile.getAbsolutePath());
					if(vertsFile != null && vertsFile.exists()) overlay.setVerticesFile(vertsFile.getAbsolutePath());
					if(indsFile != null && indsFile.exists()) overlay.setIndicesFile(indsFile.getAbsolutePath());
					if(normalsFile != null && normalsFile.exists()) overlay.setNormalsFile(normalsFile.getAbsolutePath());
					if(surfColorsFile != null && surfColorsFile.exists()) overlay.setVertexColorsFile(surfColorsFile.getAbsolutePath());
					if(texCoordsFile != null && texCoordsFile.exists()) overlay.setTextureFile(texCoordsFile.getAbsolutePath());
				} else
				{ 	//Imaging
					overlay.setOriginalFile(tryToLoadFile(image, modelFile, proxy));
					overlay.setVerticesFile(tryToLoadFile(image, vertsFile, proxy));
					overlay.setIndicesFile(tryToLoadFile(image, indsFile, proxy));
					overlay.setNormalsFile(tryToLoadFile(image, normalsFile, proxy));
					overlay.setVertexColorsFile(tryToLoadFile(image, surfColorsFile, proxy));
					overlay.setTextureFile(tryToLoadFile(image, texCoordsFile, proxy));
				}

				//check new/possible attachments, upsert 
				LinkedList<SurfOverlayAttr> newAttribs = surfAttribs.get(overlay);
						
				for(int attrType: CSurfaceOverlay.getFilePathAttribTypesSet())
				{
					try 
					{
						File attribFile = fingCsoAttribFile(proxy, image, inputFolder, isViewer, origFileName, newAttribs, attrType );	
						if(attribFile != null)
						{
							if(!isViewer)
							{
								//if file exists try to load and replace file path
								try
								{
									byte[] csoAttribBytes = FileTools.readAsBytes(attribFile.getAbsolutePath());
									String path = proxy.saveBinaryFile(image, UUID.randomUUID().toString(), csoAttribBytes, ".bin");
									boolean attrFound = false;
									for(SurfOverlayAttr attr : newAttribs)
									{
										if(attr.getAttribType() == attrType)
										{
											attr.setStringValue(path);
											attrFound = true;
										}
									}
									if(!attrFound)
									{
										SurfOverlayAttr newAttr = new SurfOverlayAttr();
										newAttr.setAttribType(attrType);
										newAttr.setStringValue(path);
										newAttribs.add(newAttr);
									}
								} 
								catch (Exception e) 
								{
									RxLogWriter.LOG.catching(e);
								}
							} else RxLogWriter.LOG.info("No matching file for attrib: " + attrType + " - this is expected if attrib not set.");
						}
					} catch (Exception e) 
					{
						RxLogWriter.LOG.catching(e);
					}
				}

				if(overlay.getVerticesFile() == null || overlay.getVerticesFile().isEmpty())
				{ //Load COverlay from (original) model file, not .bin
					byte[] fileBytes = null;
					try
					{
						fileBytes = modelFile != null && modelFile.exists() ? FileTools.readAsBytes(modelFile) : null;
					} catch (IOException e)
					{
						RxLogWriter.LOG.catching(e);
					}
					if(fileBytes != null) RxVersionConverter.loadCSurfaceOverlayFromOrigFile(coverlay, modelFile.getName(), fileBytes);
					else RxLogWriter.LOG.info("Unexpected: original model file was not found for import: " + modelFile);
				}

				// no model or vertex file found: take the original file reference from the matching old overlay
				try
				{
					if(!fileFound && (oldCOverlays != null && !oldCOverlays.isEmpty()))
					{
						if(oldCOverlays.size() == 1 && surfOverlaysFinal.size() == 1 && surfMatrices.size() == 1)
						{
							CSurfaceOverlay oldCOverlay = oldCOverlays.getFirst();
							SurfaceOverlay oldOverlay = oldCOverlay.getSurfaceOverlay();
							if(oldOverlay != null)
							{
								overlay.setOriginalFile(oldOverlay.getOriginalFile());
							}
						}
						else if(oldCOverlays.size() == 2 && surfOverlaysFinal.size() == 2 && surfMatrices.size() == 2)
						{
							// match by data position
							CSurfaceOverlay oldCOverlay1 = oldCOverlays.getFirst();
							CSurfaceOverlay oldCOverlay2 = oldCOverlays.getLast();
							SurfaceOverlay newOverlay1 = surfOverlaysFinal.getFirst();
							SurfaceOverlay newOverlay2 = surfOverlaysFinal.getLast();
							if(oldCOverlay1.getDataPosition() != oldCOverlay2.getDataPosition() && newOverlay1.getDataPosition() != newOverlay2.getDataPosition())
							{
								if(oldCOverlay1.getDataPosition() == overlay.getDataPosition())
								{
									SurfaceOverlay oldOverlay = oldCOverlay1.getSurfaceOverlay();
									overlay.setOriginalFile(oldOverlay.getOriginalFile());
								}
								else if(oldCOverlay2.getDataPosition() == overlay.getDataPosition())
								{
									SurfaceOverlay oldOverlay = oldCOverlay2.getSurfaceOverlay();
									overlay.setOriginalFile(oldOverlay.getOriginalFile());
								}
							}
						}
						else RxLogWriter.LOG.info("Cannot import CSurfOverlay matrices (without bytedata), old COverlays " + oldCOverlays.size() + ", new ones: " + surfOverlaysFinal.size());
					}
				}
				catch(Exception e)
				{
					RxLogWriter.LOG.info("Cloud: Failed to import CSurfOverlay matrices (without bytedata). Exception: " + e.getMessage());
				}

				LinkedList<RxMatrix4d> matrices = new LinkedList<>();
				LinkedList<RxMatrix4d> oldMatrices = coverlay.getRxMatrices();
				if(oldMatrices != null && !oldMatrices.isEmpty())
				{
					for(RxMatrix4d rxMatrix : oldMatrices)
					{
						rxMatrix.setStatus(3);
					}
					matrices.addAll(oldMatrices);
				}
				LinkedList<RxMatrix4d> newMatrices = surfMatrices.get(overlay);
				if(newMatrices != null && !newMatrices.isEmpty())
				{
					matrices.addAll(newMatrices);
				}
				coverlay.setRxMatrices(matrices);

				LinkedList<SurfOverlayAttr> attribs = new LinkedList<>();
				LinkedList<SurfOverlayAttr> oldAttribs = coverlay.getSurfaceOverlayAttribs();
				if(oldAttribs != null && !oldAttribs.isEmpty())
				{
					for(SurfOverlayAttr attrib : oldAttribs)
					{
						attrib.setStatus(3);
						if(CSurfaceOverlay.getFilePathAttribTypesSet().contains(attrib.getAttribType()))
						{
							
						}
					}
					attribs.addAll(oldAttribs);
				}
				if(newAttribs != null && !newAttribs.isEmpty())
				{
					for(SurfOverlayAttr attrib : newAttribs)
					{
						attrib.setAttribID(0);
						attrib.setSurfaceOverlayID(0);
						attribs.add(attrib);
					}
				} else coverlay.setLocked(true);
				coverlay.setSurfaceOverlayAttribs(attribs);

				coverlay.clearHistoryInfo();

				if(caseCreator != null && coverlay.getSurfaceOverlay() != null)
				{
					coverlay.getSurfaceOverlay().setUpdatedBy(caseCreator.getPersonID());
				}

				try
				{
					coverlay = proxy.upsertCSurfaceOverlay(coverlay, true);
					LinkedList<CSurfaceOverlay> importedCoverlays = proxy.selectCSurfaceOverlay(coverlay.getSurfaceOverlay(), true);
					if(importedCoverlays != null && !importedCoverlays.isEmpty())
					{
						coverlay = importedCoverlays.getFirst();
					}
					int newId = coverlay.getId();
					if(oldId > 0)
					{
						RxLogWriter.LOG.debug("Replacing old surf id '" + oldId + "' with new one: " + newId);
						surfIdFixMap.put(oldId, newId);
					}
				}
				catch(Exception e)
				{
					RxLogWriter.LOG.catching(e);
				} 

				coverlays.add(coverlay);

			}

		}

		return coverlays;
	}

	
	/**
	 * Imports surface overlays whose surface images are already stored, found by their SOP instance UID.
	 */
	private static LinkedList<CSurfaceOverlay> importCSurfaceOverlays(IImagingProxy imagingProxy, CImage cimage, CImageContent content, CUser caseCreator, LinkedList<CSurfaceOverlay> oldCoverlays, HashMap<Integer, Integer> surfIdFixMap)
	{
		// prepare to persist new cso list
		LinkedList<CSurfaceOverlay> coverlays = new LinkedList<>();
		if(content == null) return coverlays;

		LinkedList<SurfaceOverlay> surfOverlaysContent = content.getCSurfaceOverlays();
		HashMap<SurfaceOverlay, LinkedList<RxMatrix4d>> surfMatrices = content.getSurfaceOverlayMatrices();
		HashMap<SurfaceOverlay, LinkedList<SurfOverlayAttr>> surfAttribs = content.getSurfaceOverlayAttribs();
		if(surfOverlaysContent == null || surfOverlaysContent.isEmpty()) return coverlays;

		// get rid of duplicates
		LinkedList<SurfaceOverlay> surfOverlaysFinal = surfOverlaysContent.stream().distinct().collect(Collectors.toCollection(LinkedList::new));
		// loop all surfaces of this csi
		for(SurfaceOverlay overlay : surfOverlaysFinal)
		{
			// gather some info
			int oldId = overlay.getSurfaceOverlayID();
			overlay.setSurfaceOverlayID(0);
			CSurfaceOverlay coverlay = new CSurfaceOverlay(overlay);
			coverlay.setImageID(cimage.getImageID());

			// only surfaces with an instance UID attribute are imported
			LinkedList<SurfOverlayAttr> newAttribs = surfAttribs.get(overlay);
			Optional<SurfOverlayAttr> instanceUidAttr = newAttribs.stream().filter(p -> p.getAttribType() == 11).findAny();	
			if(!instanceUidAttr.isPresent()) continue;

			// check if this surface is in the database
			LinkedList<ImageAttrib> surfImages = null;
			try 
			{
				surfImages = imagingProxy.findImagesBySOPInstanceUID(new LinkedList<String>(Arrays.asList(instanceUidAttr.get().getStringValue())));
			} catch (Exception e1) 
			{
				RxLogWriter.LOG.error(e1);
			}
			if(surfImages == null || surfImages.isEmpty()) continue;
			
			// get the actual surface from the db
			ImageInfo info = new ImageInfo();
			info.setImageID(surfImages.getFirst().getImageID());
			CImage surfCImage = null;
			try
			{
				surfCImage = imagingProxy.getCImage(info, true, false);
			}
			catch (Exception e1) 
			{
				RxLogWriter.LOG.error(e1);
			}
			if(surfCImage == null) continue;
			
			// copy the set fields of the incoming overlay onto the stored surface
			updateSurfaceOverlayFields(surfCImage, overlay);
			
			LinkedList<RxMatrix4d> matrices = new LinkedList<>();
			LinkedList<RxMatrix4d> oldMatrices = coverlay.getRxMatrices();
			if(oldMatrices != null && !oldMatrices.isEmpty())
			{
				oldMatrices.stream().forEach(p -> p.setStatus(3));
				matrices.addAll(oldMatrices);
			}
			LinkedList<RxMatrix4d> newMatrices = surfMatrices.get(overlay);
			if(newMatrices != null && !newMatrices.isEmpty())
			{
				matrices.addAll(newMatrices);
			}
			coverlay.setRxMatrices(matrices);

			LinkedList<SurfOverlayAttr> attribs = new LinkedList<>();
			LinkedList<SurfOverlayAttr> oldAttribs = coverlay.getSurfaceOverlayAttribs();
			if(oldAttribs != null && !oldAttribs.isEmpty())
			{
				oldAttribs.forEach(p -> p.setStatus(3));
				attribs.addAll(oldAttribs);
			}
			if(newAttribs != null && !newAttribs.isEmpty())
			{
				for(SurfOverlayAttr attrib : newAttribs)
				{
					attrib.setAttribID(0);
					attrib.setSurfaceOverlayID(0);
					attribs.add(attrib);
				}
			} 
			else coverlay.setLocked(true);
			coverlay.setSurfaceOverlayAttribs(attribs);

			coverlay.clearHistoryInfo();

			// finally persist this cso
			if(caseCreator != null && coverlay.getSurfaceOverlay() != null)
			{
				coverlay.getSurfaceOverlay().setUpdatedBy(caseCreator.getPersonID());
			}
			try
			{
				coverlay = imagingProxy.upsertCSurfaceOverlay(coverlay, true);
				LinkedList<CSurfaceOverlay> importedCoverlays = imagingProxy.selectCSurfaceOverlay(coverlay.getSurfaceOverlay(), true);
				if(importedCoverlays != null && !importedCoverlays.isEmpty())
				{
					coverlay = importedCoverlays.getFirst();
				}
				int newId = coverlay.getId();
				if(oldId > 0)
				{
					RxLogWriter.LOG.debug("Replacing old surf id '" + oldId + "' with new one: " + newId);
					surfIdFixMap.put(oldId, newId);
				}
			}
			catch(Exception e)
			{
				RxLogWriter.LOG.catching(e);
			} 

			coverlays.add(coverlay);
		}
		return coverlays;
	}

	private static void updateSurfaceOverlayFields(CImage surfCImage, SurfaceOverlay newSurf)
	{
		if(newSurf.getRotation() > 0.01 || newSurf.getRotation() < -0.01) 
		{
			surfCImage.getCSurfaceOverlays().getFirst().getSurfaceOverlay().setRotation(newSurf.getRotation());
		}
		
		if(newSurf.getTransparency() > 0.01 || newSurf.getTransparency() < -0.01) 
		{
			surfCImage.getCSurfaceOverlays().getFirst().getSurfaceOverlay().setTransparency(newSurf.getTransparency());
		}
		
		if(newSurf.getColor() > 0) 
		{
			surfCImage.getCSurfaceOverlays().getFirst().getSurfaceOverlay().setColor(newSurf.getColor());
		}
		
		if(newSurf.getDataPosition() > 0) 
		{
			surfCImage.getCSurfaceOverlays().getFirst().getSurfaceOverlay().setDataPosition(newSurf.getDataPosition());
		}
		
		surfCImage.getCSurfaceOverlays().getFirst().getSurfaceOverlay().setVisibility(newSurf.getVisibility());
		
		if(newSurf.getCommentText() != null) 
		{
			surfCImage.getCSurfaceOverlays().getFirst().getSurfaceOverlay().setCommentText(newSurf.getCommentText());
		}
		
		if(newSurf.getModel() != null) 
		{
			surfCImage.getCSurfaceOverlays().getFirst().getSurfaceOverlay().setModel(newSurf.getModel());
		}
		
		if(newSurf.getOverlayType() > 0) 
		{
			surfCImage.getCSurfaceOverlays().getFirst().getSurfaceOverlay().setOverlayType(newSurf.getOverlayType());
		}
	}

	public static File fingCsoAttribFile(IImagingProxy proxy, CImage image, String inputFolder, boolean isViewer, String origFileName, LinkedList<SurfOverlayAttr> newAttribs, int attrType )
	{
		File matchFile = null;
		
		ArrayList<File> matchingAttribFiles = fetchCsoAttribFilesByNamingRule(inputFolder, origFileName, attrType);
		if(matchingAttribFiles.size() >= 1 && matchingAttribFiles.size() <= 1)
		{
			// exactly one file found by naming rule
			if(matchingAttribFiles.size() == 1)
			{
				matchFile = matchingAttribFiles.get(0);
			} 
		}
		else // look up the file paths of the attribs and check if they correspond to files in input dir
		{
			if(newAttribs != null && !newAttribs.isEmpty())
			{
				for(SurfOverlayAttr attr : newAttribs)
				{
					try 
					{
						if(attr != null && attr.getAttribType() == attrType)
						{
							String filePath = attr.getStringValue();
							File attribFile = filePath != null && !filePath.isEmpty() ? new File(inputFolder + filePath) : null;
							if(attribFile != null && isInsideFolder(inputFolder, attribFile) && attribFile.exists())
							{
								if(isViewer)
								{
									attr.setStringValue(attribFile.getAbsolutePath());
								} else
								{
									matchFile = attribFile;
								}
							} else RxLogWriter.LOG.info("Unexpected: incoming surfaceoverlay bin file not found: " + filePath);
						}
					} catch (Exception e) 
					{
						RxLogWriter.LOG.catching(e);
					}
				}
			}
		}
		
		return matchFile;
	}

	private static boolean isInsideFolder(String folder, File file) throws IOException
	{
		File base = new File(folder == null || folder.isEmpty() ? "." : folder).getCanonicalFile();
		return file.getCanonicalFile().toPath().startsWith(base.toPath());
	}

}
