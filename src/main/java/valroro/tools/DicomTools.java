/*
 * Decides whether DICOM data comes from a supported source by matching vendor text in the
 * Manufacturer and ImplementationVersionName attributes, and derives DICOM identifiers for a
 * CImage. The file check reads the header and tests its own attributes with containsSupportedTag.
 * If that fails, it scans the directory records through isSupportedTagFoundInDicomDirImages, which
 * applies the same test to each IMAGE record. SOP class names come from a static map that is
 * filled by reflection on first use and kept for later calls. The CImage helpers read the image
 * type and frame count to choose a SOP Class UID, a modality code or per-frame SOP Instance UIDs
 * from StorageMsgOut.
 */
package valroro.tools;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.SequenceItem;
import com.lansazo.dicom.TagFromName;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.stream.IntStream;

import ralradex.tools.RxLogWriter;

import valroro.pmdicom.StorageMsgOut;
import valroro.service.DcmImage;
import valroro.types.DcmConstants;

import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

public class DicomTools {
	
	
	/**
	 * Reading stops at PixelData, so only the header attributes are loaded. Any exception,
	 * including a missing or non-DICOM file, is logged and gives false.
	 */
	public static boolean isDicomDirFileSupportedByViewer(String filename) {
		
		try (FileInputStream fis = new FileInputStream(filename);
				BufferedInputStream bis = new BufferedInputStream(fis);
				DicomInputStream dis = new DicomInputStream(bis)) {
			
			AttributeList attrList = new AttributeList();
			attrList.read(dis, TagFromName.PixelData);
			
			if (containsSupportedTag(attrList)) {
				return true;
			}
			
			// A file whose own attributes do not match still passes when every one of its
			// directory image records passes.
			return isSupportedTagFoundInDicomDirImages(attrList);
			
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		return false;
	}
	
	/**
	 * Applies only the top-level attribute test; unlike the file check, it does not scan directory
	 * records.
	 */
	public static boolean isDcmImageAppropriateForViewer(DcmImage dcmImage) {
		
		AttributeList attrList = dcmImage.getAttributeList();
		
		return containsSupportedTag(attrList);
	}
	
	
		
	/**
	 * Cache from UID string to short constant name. It stays null until the first
	 * getSOPClassNameByUID call with a non-empty UID and is then kept for the life of the class.
	 */
	private static HashMap<String, String> sopClassUidToName = null;
	
	/**
	 * Returns an empty string for null or empty input, and the UID itself when no constant
	 * matches. DcmConstants is added after SOPClass, so a UID defined in both maps to the
	 * DcmConstants name.
	 */
	public static String getSOPClassNameByUID(String sopClassUID) {
		
		if (sopClassUID == null || sopClassUID.isEmpty()) {
			return "";
		}
		if (sopClassUidToName == null) {
			sopClassUidToName = new HashMap<>();
			addStringConstantsToMap(SOPClass.class, sopClassUidToName);
			addStringConstantsToMap(DcmConstants.class, sopClassUidToName);
		}
		return sopClassUidToName.getOrDefault(sopClassUID, sopClassUID);
	}
	
	/**
	 * Helper function for getSOPClassNameByUID() 
	 * 
	 * @param c Class where we handle
	 * @param map The class variablemap where to add new sopClassUIds
	 */
	private static void addStringConstantsToMap(Class<?> c, HashMap<String, String> map) {
		
		for (Field f : c.getDeclaredFields()) {
			if (isPublicStaticFinal(f)) {
				if (f.getType() == String.class) {
					try {
						// The stored name is the field name with every UID_SOP_ occurrence and
						// every underscore removed; for example, a field UID_SOP_Foo_Bar becomes
						// FooBar. Fields that cannot be read are skipped.
						map.put((String)f.get(null), 
								f.getName().replace("UID_SOP_", "").replace("_", ""));
					} catch (Exception e) {
						continue;
					}
				}
			}
		}
	}
	
	private static boolean isPublicStaticFinal(Field field) {
		int modifiers = field.getModifiers();
		return Modifier.isPublic(modifiers) && 
		Modifier.isStatic(modifiers) && 
		Modifier.isFinal(modifiers);
	}

	/**
	 * Matches when Manufacturer, lower-cased with Locale.ROOT, contains either of two fixed
	 * substrings, or else when ImplementationVersionName starts with a fixed prefix. A missing
	 * Manufacturer ends the test with false before the version name is checked.
	 */
	private static boolean containsSupportedTag(AttributeList attrList) {

		Attribute attr;
		String value;

		attr = attrList.get(TagFromName.Manufacturer);

		if (attr == null) {
			return false;
		}

		value = attr.getDelimitedStringValuesOrEmptyString();
		value = value.toLowerCase(Locale.ROOT);

		if (value.contains("taltalor")) {
			return true;
		}
		if (value.contains("planmed")) {
			return true;
		}

		attr = attrList.get(TagFromName.ImplementationVersionName);
		if (attr == null) {
			return false;
		}
		value = attr.getDelimitedStringValuesOrEmptyString();
		value = value.toLowerCase(Locale.ROOT);

		if (value.startsWith("romexis")) {
			return true;
		}

		return false;
	}

	/**
	 * Walks the DirectoryRecordSequence and rejects the file at the first IMAGE record that has a
	 * Manufacturer yet fails containsSupportedTag. Records of other types, or without a record
	 * type or Manufacturer, are skipped. A directory with no such IMAGE records therefore gives
	 * true.
	 */
	private static boolean isSupportedTagFoundInDicomDirImages(AttributeList attrList) {
		 

		for (Attribute attr : attrList.values()) {
			
			if (attr.getTag().equals(TagFromName.DirectoryRecordSequence)) {
				
				SequenceAttribute seqAttr = (SequenceAttribute)attr;
				
				for (Iterator seqItemIt=seqAttr.iterator(); seqItemIt.hasNext(); ) {
				
					SequenceItem seqItem = (SequenceItem)seqItemIt.next();
					
					AttributeList seqItemAttrList = seqItem.getAttributeList();
					
					Attribute attrRecordType = seqItemAttrList.get(TagFromName.DirectoryRecordType);
					if (attrRecordType == null) {
						continue;
					}
					
					String type = attrRecordType.getSingleStringValueOrEmptyString();
				
					// The record type is compared after trimming and upper-casing, so a padded
					// value such as "IMAGE " still counts.
					if (!type.trim().toUpperCase(Locale.ROOT).equals("IMAGE")) {
						continue;
					}
					
					Attribute manufacturer = seqItemAttrList.get(TagFromName.Manufacturer);
					if (manufacturer != null && !containsSupportedTag(seqItemAttrList)) {
						return false;
					}
				}
			}
		}
		
		return true;
	}


	/**
	 * Returns an empty array for a null image or when any single-UID call throws. With N frames
	 * above zero and enhancedCT false, it asks for frame indices 1 to N (three frames give indices
	 * 1, 2 and 3) and drops frames whose call fails or returns null. Enhanced CT uses index 0
	 * once.
	 */
	public static String[] getImageSOPInstanceUIDs(CImage cimage, boolean enhancedCT) {

		if (cimage == null) {
			return new String[0];
		}
	    
		int numFrames = -1;
		if (cimage.getRawImage() != null) {
			numFrames = cimage.getRawImage().getNumFrames();
		}
				
		String[] sopInstanceUids = null; 
		
		try {
			
			if (numFrames > 0) {
				
				if (!enhancedCT) {
					sopInstanceUids = IntStream.range(1, numFrames+1).mapToObj(i -> {
						try {
							return StorageMsgOut.setSopInstanceUID(cimage, i, null);
						} catch (Exception e1) {
							return null;
						}
					}).filter(p -> p != null).toArray(String[]::new); 
					
				} else {
					
					sopInstanceUids = new String[] {StorageMsgOut.setSopInstanceUID(cimage, 0, null)}; 
				}
				
				
				
			} else {
				
				// Without a raw image numFrames stays at -1, and that value, or 0, is passed
				// straight through as the frame index.
				sopInstanceUids = new String[] {StorageMsgOut.setSopInstanceUID(cimage, numFrames, null)};
			}		
		} catch (Exception e) {
			
			return new String[0];
		}
		
		if (sopInstanceUids != null) {
			return sopInstanceUids;
		}
		
		return new String[0];
	}
	
    /**
     * Maps the numeric image type to a DICOM modality code. Type 6, and any other value not
     * listed, gives an empty string.
     */
    public static String getImageModalityByType(int imageType)  {
    	
        if (imageType == 3) {
        	
        	return "IO";
        	
        } else if (imageType == 1) {
        	
        	return "PX";
        	
        } else if (imageType == 2) {
        	
        	return "DX";
        	
        } else if (imageType == 4) {
        	
        	return "XC";
        	
        } else if (imageType == 5) {
        	
        	return "CT";
        	
        } else if (imageType == 7) {

        	return "OT";
        	
        } else if (imageType == 8) {

        	return "M3D";
        }
        
        return "";
    }
    
    /**
     * @param cimage 
     * @return SOP Class UID matching the image type of the given cimage
     */
	public static String getImageSOPClass(CImage cimage) {
		
    	if (cimage == null) {
    		return "";
    	} 
       
        String sopClassUID = null;
        
 		ImageInfo imageInfo = cimage.getImageInfo();
		int imageType = imageInfo.getImageType();
		int frameNum = -1;
			
		
		if (cimage.getRawImage() != null) {
			
			frameNum = cimage.getRawImage().getNumFrames();
		}

		// Type 3 is split on whether the tooth mask is non-zero, and types not listed below fall
		// back to Secondary Capture.
		if (imageType == 3) {
			
			int toothMask = imageInfo.getToothMask();
			
			if (toothMask != 0) {  
				sopClassUID = "1.2.840.10008.5.1.4.1.1.1.3"; // Digital Intra-Oral X-Ray Image Storage - For Presentation
			} else {
				sopClassUID = "1.2.840.10008.5.1.4.1.1.1.1"; // Digital X-Ray Image Storage - For Presentation

			}
		} else if (imageType == 1 || imageType == 2) {
			sopClassUID = "1.2.840.10008.5.1.4.1.1.1.1"; // Digital X-Ray Image Storage - For Presentation
			
		} else if (imageType == 4) {
			sopClassUID = "1.2.840.10008.5.1.4.1.1.7";   // Secondary Capture Image Storage
			
			
		} else if (imageType == 5) {
		
			// frameNum stays -1 only when getRawImage() is null. A type 5 image with a raw image
			// therefore always maps to plain CT Image Storage, as does subtype 2.
			if (frameNum < 0 && cimage.getImageSubType() != 2) {
				sopClassUID = "1.2.840.10008.5.1.4.1.1.2.1";   // Enhanced CT Image Storage
			} else {
				sopClassUID = "1.2.840.10008.5.1.4.1.1.2";   // CT Image Storage
			}		
		} else if (imageType == 8) {
							
			sopClassUID = "1.2.840.10008.5.1.4.1.1.104.3";   // Encapsulated STL Storage
		} else {
			sopClassUID = "1.2.840.10008.5.1.4.1.1.7";       // Secondary Capture Image Storage
		}
		
    	return sopClassUID;
    }


}
