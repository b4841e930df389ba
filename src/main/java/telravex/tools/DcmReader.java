/*
 * Turns DICOM images into small UTF-8 text files that record patient and image facts in [PATIENT]
 * and [IMAGE] sections. main takes a source file or directory and a target directory and filters
 * the file names. It skips any file whose info text already sits in the source directory. Each
 * remaining file is loaded either as a DICOMDIR, through readPatientInfoFromDICOMDIR, or as an
 * image through DcmImage and StorageMsgIn. removeExtension supplies the base names used both to
 * match existing texts and to name the output.
 */
package telravex.tools;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.SequenceItem;
import com.pixelmed.dicom.TagFromName;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import valroro.pmdicom.StorageMsgIn;
import valroro.service.DcmImage;

import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.typesg.Address;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

/**
 * Reads a dcm file or searches a directory top level for dcm files
 * and produces corresponding txt files in the given directory.
 * 
 * Usage: DcmReader [directory_to_process] [target_directory]
 */
public class DcmReader
{
	/**
	 * Entry point.
	 * 
	 * @param argss	Startparameter.
	 */
	@SuppressWarnings("null")
	public static void main(String[] argss)
	{
		// Arguments equal to -dcmreader, or starting with -psn, in any case, are dropped, so the
		// first two that remain give the source and the target.
		List<String> args = new LinkedList<String>();
		
		//remove some useless parameters
		for(String arg : argss)
		{
			if(!arg.toLowerCase().equals("-dcmreader") && !arg.toLowerCase().startsWith("-psn"))
			{
				args.add(arg);
			}
		}
		
		FilenameFilter txtFilter = new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				if (name.toLowerCase().endsWith(".txt"))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		};
		
		RxLogWriter.LOG.debug("Starting");

		// Fewer than two remaining arguments print the usage to the debug log and exit with status
		// 1; extra arguments are ignored.
		if (args.isEmpty() || args.size() < 2)
		{
			RxLogWriter.LOG.debug("Usage:");
			RxLogWriter.LOG.debug("source_directory info_directory");
			RxLogWriter.LOG.debug("source_file info_directory");
			RxLogWriter.LOG.debug("\n---Example---");
			RxLogWriter.LOG.debug("../images %temp%/infos");
			System.exit(1);
		}

		//read file list
		File sourceDir = null;
		File sourceFile = null;

		File src = new File(args.get(0));
		
		try
		{
			if (!src.exists())
			{
				RxLogWriter.LOG.debug("Source file does not exist!");
				System.exit(1);
			}
			
			// Exactly one of sourceDir and sourceFile is set here, and later steps branch on which
			// one is non-null.
			if(src.isDirectory())
			{
				sourceDir = src;
			}
			else
			{
				sourceFile = src;
			}
		}
		catch (SecurityException e)
		{
			RxLogWriter.LOG.debug("Source cannot be read");
			System.exit(1);
		}

		//read target destination directory
		String tempDir = "";
		tempDir = args.get(1);
		// A slash is appended so the target can be joined with file names by plain concatenation;
		// for example out becomes out/ and then out/x.txt.
		if (!tempDir.endsWith("/"))
		{
			tempDir += "/";
		}

		RxLogWriter.LOG.debug("Info path: " + tempDir);
		RxLogWriter.LOG.debug("Image path: " + src);

		//build list of files to copy
		String[] fileList = null;
		// For a single source file the text list holds one empty name, so the loop over existing
		// texts below runs once and needs no null check.
		String[] txtList = new String[] {""};
		if(sourceDir != null)
		{
			fileList = sourceDir.list();
			// Only .txt names directly inside the source directory are listed; subdirectories are
			// not searched.
			txtList = sourceDir.list(txtFilter);
			if (fileList == null)
			{
				RxLogWriter.LOG.debug("filesList == Null! SourceDir was: " + sourceDir.getPath());
				// list returns null when the path cannot be listed, and here that ends the program
				// with status 0.
				System.exit(0);
			}
		}
		
		if(sourceFile != null)
		{
			fileList = new String[] {sourceFile.getName() };
		}
		

		// The target directory is created up front, with any missing parents; the result is not
		// checked, so a failure would show up later as a per-file write error that gets logged.
		new File(tempDir).mkdirs();

		//process all files in list
		for (String fileName : fileList)
		{
			boolean found = false;
			File sourceImage = null;
			boolean isSingleFrame = false;
			String dcmWithoutExtension = "";
			String dcmName = fileName.toLowerCase();
			// Any name with three digits in a row counts as one frame of a multi-file series.
			if (dcmName.matches(".*\\d{3}.*"))
			{
				isSingleFrame = true;
			}

			// Names ending in .txt, .xml, .pro, .stl, .jar or .bat are skipped. Of the
			// single-frame files only the first frame is kept: the name must contain 001 but not
			// _1001 through _9001 or dcm1001 through dcm9001. For example img_0001.dcm passes,
			// while img_1001.dcm and img_0002.dcm are skipped.
			if (!(dcmName.endsWith(".txt") || dcmName.endsWith(".xml") || dcmName.endsWith(".pro") || dcmName.endsWith(".stl")
				|| dcmName.endsWith(".jar") || dcmName.endsWith(".bat") || (isSingleFrame && !(dcmName.matches(".*001.*") && !dcmName.matches(".*_[1-9]001.*")
					&& !dcmName.matches(".*dcm[1-9]001.*")))))
			{

				// The condition reduces to a single-frame name that does not end in .dcm. Such
				// names keep their full text as the key, so scan.001 stays scan.001, while other
				// names lose their extension.
				if (isSingleFrame && (!isSingleFrame || !dcmName.endsWith(".dcm")))
				{
					dcmWithoutExtension = dcmName;
				}
				else
				{
					dcmWithoutExtension = removeExtension(dcmName);
				}

				//check if there is already an info txt
				for (int i = 0; i < txtList.length; i++)
				{
					// The key is used as a regular expression against each existing text's base
					// name; a match means the file is already described and is skipped.
					if (removeExtension(txtList[i].toLowerCase()).matches(dcmWithoutExtension))
					{
						found = true;
						break;
					}
				}
				if (!found)
				{
					RxLogWriter.LOG.debug("Reading file: " + fileName);
					
					if(sourceDir != null)
					{
						try
						{
							// The full path is built from the canonical source directory, the
							// separator from FileTools and the listed name.
							sourceImage = new File(sourceDir.getCanonicalPath() + FileTools.getFileSeparator() + fileName);
						}
						catch (IOException e)
						{
							RxLogWriter.LOG.debug("Could not parse canonical path from sourcedir");
							System.exit(1);
						}
					}
					else if( sourceFile != null)
					{
						sourceImage = sourceFile;
					}

					CPatient patientInfo = null;
					ImageInfo imgInfo = null;
					
					//DICOMDIR files must be treated differently
					if(fileName.toUpperCase(Locale.ROOT).equals("DICOMDIR"))
					{
						// A DICOMDIR yields only patient data. A null result, from no patient
						// record or a read error, skips the file without writing a text.
						patientInfo = readPatientInfoFromDICOMDIR(sourceImage);
						if(patientInfo == null)
						{
							continue;
						}
						
						// No single image stands behind a DICOMDIR, so fixed image values are
						// written: date 0, the other-2D type, subtype 0 and format DICOMDIR.
						imgInfo = new ImageInfo();
						imgInfo.setImageDate(0);
						imgInfo.setImageType(CImage.TYPE_OTHER_2D_IMAGE);
						imgInfo.setImageSubType(0);
						imgInfo.setImageFormat("DICOMDIR");
					}
					else
					{
						DcmImage infoImage = new DcmImage(true);
						try
						{
							// A load failure is only logged. The attribute list is still handed to
							// patientFromAttribList, and the image check below then decides
							// whether the file is skipped.
							infoImage.loadFile(sourceImage);
						}
						catch(Exception e)
						{
							//may not be a dicom file, just continue
							RxLogWriter.LOG.debug("LoadFile error: " + fileName);
						}

						patientInfo = StorageMsgIn.patientFromAttribList(infoImage.getAttributeList());
						
						// Files that yield no image object, or whose image info throws, are
						// skipped and get no text.
						if(infoImage.getCDImage() != null)
						{
							try
							{
								imgInfo = infoImage.getCDImage().getImageInfo();
							}
							catch (Exception e)
							{
								RxLogWriter.LOG.debug("Error getting image info: " + e.toString());
								continue;
							}
						}
						else
						{
							RxLogWriter.LOG.debug("No image info available: " + fileName);
							continue;
						}
					}

					try
					{
						// The text is named from the source name without its extension and is
						// written as UTF-8 into the target directory. Any failure while writing is
						// logged as an error and the loop moves on to the next file.
						BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempDir + removeExtension(fileName) + ".txt"), "UTF8"));

						RxLogWriter.LOG.debug(patientInfo.getFirstName());
						out.write("[PATIENT]\n");
						out.write("PATIENT_ID=" + patientInfo.getPersonID() + "\n");
						out.write("FIRST_NAME=" + patientInfo.getFirstName() + "\n");
						out.write("FAMILYNAME=" + patientInfo.getLastName() + "\n");
						out.write("EXTERNAL_ID=" + patientInfo.getExternalID() + "\n\n");
						out.write("[IMAGE]\n");
						out.write("DATE=" + imgInfo.getImageDate() + "\n");
						out.write("IMAGE_TYPE=" + imgInfo.getImageType() + "\n");
						out.write("IMAGE_SUBTYPE=" + imgInfo.getImageSubType() + "\n");
						out.write("IMAGE_FORMAT=" + imgInfo.getImageFormat() + "\n");
						// IMAGE_IS_SINGLEFRAME is written only for names that passed the
						// first-frame filter above.
						if (isSingleFrame)
						{
							out.write("IMAGE_IS_SINGLEFRAME=1\n");
						}
						out.close();
					}
					catch (Exception e)
					{
						RxLogWriter.LOG.error("Error: " + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Returns one patient for a DICOMDIR, or a placeholder named Multiple Patients when its
	 * patient records carry different names. It returns null when no patient is found or reading
	 * fails, and try-with-resources closes all three streams.
	 */
	private static CPatient readPatientInfoFromDICOMDIR(File sourceFile)
	{
        try(FileInputStream fis = new FileInputStream(sourceFile);
        	BufferedInputStream bis = new BufferedInputStream(fis);
            DicomInputStream dis = new DicomInputStream(bis)) 
        {
            AttributeList attrList = new AttributeList();
            // Reading stops at the PixelData tag, so only the header and directory records are
            // parsed.
            attrList.read(dis, TagFromName.PixelData);

            CPatient result = null;
            String sCachedName = null;
            
            for (Object obj : attrList.values()) 
            {
                Attribute attr = (Attribute) obj;
                if (attr.getTag().equals(TagFromName.DirectoryRecordSequence)) 
                {
                    SequenceAttribute seqAttr = (SequenceAttribute) attr;
                    // Each directory record is checked in order; records that are not PATIENT, or
                    // that lack a name, are passed over.
                    for (Iterator<?> seqItemIt = seqAttr.iterator(); seqItemIt.hasNext();) 
                    {
                        SequenceItem seqItem = (SequenceItem) seqItemIt.next();
                        AttributeList seqItemAttrList = seqItem.getAttributeList();
                        
                        Attribute attrRecordType = seqItemAttrList.get(TagFromName.DirectoryRecordType);
                        if(attrRecordType == null)
                        {
                        	continue;
                        }   
                        String type = attrRecordType.getSingleStringValueOrEmptyString();
                        if(!type.trim().toUpperCase(Locale.ROOT).equals("PATIENT"))
                        {
                        	continue;
                        }
                        
                        // patient name
                        Attribute attrPatientName = seqItemAttrList.get(TagFromName.PatientName);
                        if(attrPatientName == null)
                        {
                        	continue;
                        }
                        String sName = attrPatientName.getSingleStringValueOrNull();
                        if(sName == null)
                        {
                        	continue;
                        }
                        
                        // Names are compared only with the first patient name, which is never
                        // replaced. Once any different name appears, the result stays the
                        // placeholder for the rest of the records.
                        if(sCachedName != null)
                        {
                        	//check if same name
                        	if(sName.equals(sCachedName))
                            {
	                        	continue;
                            }
                        	
                        	//different name, mark as multiple patients
                        	Person person = new Person();
                        	person.setFirstName("Multiple");
                        	person.setLastName("Patients");
                        	// The placeholder has empty attribute and address lists and no ID.
                        	result = new CPatient(person, new LinkedList<PersonAttrib>(), new LinkedList<Address>());
                        }
                        else
                        {
                        	//first patient in directory
                        	sCachedName = sName;
                        	result = StorageMsgIn.patientFromAttribList(seqItemAttrList);
                        }
                    }
                }
            }        
            
            if(result == null)
            {
            	RxLogWriter.LOG.info("No patient info was read from file: " + sourceFile.getCanonicalPath());
            }
            return result;
        } 
        catch (Exception e) 
        {
        	RxLogWriter.LOG.catching(e);
            return null;
        }
	}

	/**
	 * Returns the last path part without its final extension, using the platform separator. For
	 * example /data/a.b.dcm gives a.b where the separator is /. A name with no dot is returned
	 * whole, and .txt gives an empty string.
	 */
	public static String removeExtension(String s)
	{

		String separator = System.getProperty("file.separator");
		String filename;

		// Remove the path upto the filename.
		int lastSeparatorIndex = s.lastIndexOf(separator);
		if (lastSeparatorIndex == -1)
		{
			filename = s;
		}
		else
		{
			filename = s.substring(lastSeparatorIndex + 1);
		}

		// Remove the extension.
		int extensionIndex = filename.lastIndexOf('.');
		if (extensionIndex == -1)
		{
			return filename;
		}

		return filename.substring(0, extensionIndex);
	}
}
