package belsatec.archive;

import java.io.File;
import java.util.AbstractList;
import java.util.Comparator;
import java.util.LinkedList;

import ralradex.tools.RxLogWriter;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;

/************************************************************************
* 	Helper methods for archiving and retrieving images.					*
*************************************************************************/
public class ArchiveTools 
{
	// File name prefixes
	private static final String IMAGE_INFO_FILE_PREFIX = "IMAGE_";
	private static final String ARCHIVE_PREFIX = "ARCHIVE_";
	
	private ArchiveTools() {};

	/** Returns archive name/folder from archive ID. */
	public static String getArchiveName(int archiveId)
	{
		// Archive ID 7 gives ARCHIVE_7. This is used as the folder name and in the chooser title.
		return ARCHIVE_PREFIX + Integer.toString(archiveId);
	}
	
	/** Returns image info file name from image ID.
	 * 	Image info file name is IMAGE_ID.txt*/
	public static String getImageInfoFileName(int imageId)
	{
		// Image ID 42 gives IMAGE_42.txt.
		return IMAGE_INFO_FILE_PREFIX + Integer.toString(imageId) + ".txt";
	}
	
	/** Creates archive folder with name ARCHIVE_ + ID.
	 * 	@param basePath - the selected base folder
	 * 	@param archiveID - the ID of the archive
	 * 	@return path of newly created folder, null if error.*/
	public static String createArchiveFolder(String basePath, int archiveID)
	{
		String archivePath = null;
		try
		{
			// No separator is inserted, so basePath must end with one. Null comes back only when
			// something throws; a failed mkdirs still returns the path.
			archivePath = basePath + getArchiveName(archiveID);
			File folder = new File(archivePath);
			folder.mkdirs();
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.error("ArchiveTools: createArchiveFolder: ", ex);
			RxLogWriter.writeAllStackTraces();
			archivePath = null;
		}
		return archivePath;
	}
	
	
	/** Creates a hierarchy of sub-folders under the base path, made of the last three
	 * 	folders of the original file path.
	 * 	@param  basePath - base path of the archive
	 * 	@param  origPath - original image file path
	 * 	@return path of the created folder structure. */
	public static String createArchiveSubFolders(String basePath, String origPath) throws Exception
	{
		// read original path indexes
		origPath = origPath.replace('\\', '/');
		// Only the original path's separators are normalized; basePath is used as given. The path
		// needs at least four separators, or lastIndexOf returns -1 and substring throws.
		int lastIndex = origPath.lastIndexOf('/');
		String sub = origPath.substring(0, lastIndex);
		int beginIndex = 0;
		for (int i=0; i<3; i++)
		{
			beginIndex = sub.lastIndexOf('/');
			sub = sub.substring(0, beginIndex);
		}
		// Example: C:\data\a\b\c\img.dcm gives /a/b/c, so the folder created is basePath + /a/b/c.
		String inBetween = origPath.substring(beginIndex, lastIndex);
		String archivePath = basePath + inBetween;
		// create folder structure
		File folder = new File(archivePath);
		folder.mkdirs();
		return archivePath;
	}
	
	
	/** Constructs file name for retrieval from the archive folder: the base folder
	 * 	followed by the last three folders and the file name of the original path.
	 * 	@param  baseDirPath 	- the selected base folder of the archive
	 * 	@param  origFilePath 	- original image file path
	 * 	@return filePath 		- constructed file path string. */
	public static String createFilenameForRetrieval(String baseDirPath, String origFilePath) 
			throws Exception
	{
		// read original path indexes
		String origPath = origFilePath.replace('\\', '/');
		// Unlike createArchiveSubFolders, both paths are normalized to forward slashes here. The
		// same four-separator minimum applies.
		String basePath = baseDirPath.replace('\\', '/');
		int lastIndex = origPath.lastIndexOf('/');
		String sub = origPath.substring(0, lastIndex);
		int beginIndex = 0;
		for (int i=0; i<3; i++)
		{
			beginIndex = sub.lastIndexOf('/');
			sub = sub.substring(0, beginIndex);
		}
		// This keeps the layout of createArchiveSubFolders and adds the file name. Base D:\arch
		// and C:\data\a\b\c\img.dcm give D:/arch/a/b/c/img.dcm.
		String end = origPath.substring(beginIndex);
		String archivePath = basePath + end;
		return archivePath;
	}
	
	
	/** Returns path - string value of the first attribute of type 1.
	 * 	Used later to retrieve image. */
	public static String getImagePath(LinkedList<ImageAttrib> attribs)
	{
		String path = null;
		// Null for a null list or when no attribute of type 1 exists. retrieveImage treats that as
		// an error.
		if (attribs == null) return null;
		for (ImageAttrib attr : attribs)
		{
			// loop until first attribute of interest
			int nAttrType = attr.getAttribType();
			if (nAttrType == 1)
			{
				path = attr.getStringValue();
				break;
			}
		}
		return path;
	}
	
	
	/** Returns attachment path from attribute data for specific attribute type. */
	public static String getImageAttachmentPath(ImageAttrib attr, int imageType)
	{
		// Never null: an unmatched type or a null value gives an empty string. Type 300 counts
		// only for image type 8. Types 1121, 1122, 901–949, 951–999, 1001–1011 and 1201–1300 match
		// for any image type.
		String path = "";
		int nAttrType = attr.getAttribType();
		if ( (nAttrType == 300) &&
			 (imageType == 8) ) 
			path = attr.getStringValue();
		
		else if ( (nAttrType == 1121) ||
				  (nAttrType == 1122) ) 
			path = attr.getStringValue();
		
		else if ((nAttrType >= 901) &&
			 (nAttrType <= 949))
			path = attr.getStringValue();
		
		else if ((nAttrType >= 951) &&
			 (nAttrType <= 999))
			path = attr.getStringValue();
		
		else if ((nAttrType >= 1001) &&
			 (nAttrType <= 1011))
			path = attr.getStringValue();
		
		else if ((nAttrType >= 1201) &&
			 (nAttrType <= 1250))
			path = attr.getStringValue();
		
		else if ((nAttrType >= 1251) &&
			 (nAttrType <= 1300))
			path = attr.getStringValue();
		
		if (path == null) path = "";
		return path;
	}
	
	
	/** Returns a comparator that compares CImage objects using their ID attribute. */
	public static Comparator getArchiveComparator()
	{
		Comparator comp = new Comparator()
		{
			public int compare(Object o1, Object o2) 
			{
				int result = 0;
				try
				{
					CImage im1 = (CImage)o1;
					CImage im2 = (CImage)o2;
					ImageAttrib attID1 = im1.getAttrib(CImage.AT_LTA_ID);
					ImageAttrib attID2 = im2.getAttrib(CImage.AT_LTA_ID);
					// Images are ordered by the int value of attribute 131. If reading it throws,
					// the pair compares as equal instead of failing the sort.
					result = attID1.getIntValue() - attID2.getIntValue();
				}
				catch (Exception ex)
				{
					RxLogWriter.LOG.catching(ex);
				}
				return result;
			}
		};
		return comp;
	}

	
	/** Returns a list containing only archived images. */
	public static LinkedList<CDecodedImage> getArchivedImages(AbstractList<CDecodedImage> cdImages)
	{
		return ArchiveTools.sortImages(cdImages, true);
	}

	
	/** Returns a list containing only non-archived images. */
	public static LinkedList<CDecodedImage> removeArchivedImages(AbstractList<CDecodedImage> cdImages)
	{
		return ArchiveTools.sortImages(cdImages, false);
	}

	
	/** Returns a list containing only images checked as archived/non-archived. */
	private static LinkedList<CDecodedImage> sortImages(AbstractList<CDecodedImage> origList, boolean includeArchived)
	{
		// Despite the name, this filters and keeps the input order. Entries without a CImage are
		// dropped. If iteration throws, the list built so far is returned.
		if (origList == null) return null;
		LinkedList<CDecodedImage> sortedList = new LinkedList<>();
		try
		{
			for (CDecodedImage cdimage : origList)
			{
				CImage cimage = cdimage.getCImage();
				if (cimage == null) continue;
				else
				{
					boolean isArchived = cimage.isArchived();
					
					if (includeArchived) 
					{
						if (isArchived) sortedList.add(cdimage);
					}
					else
					{
						if (!isArchived) sortedList.add(cdimage);
					}
				}
			}
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.error("ArchiveTools: sortImages: ", ex);
			RxLogWriter.LOG.catching(ex);
		}
		return sortedList;
	}
	
	
	/** Returns a list containing only archived images. */
	public static LinkedList<CImage> getArchivedCImages(AbstractList<CImage> cImages)
	{
		return ArchiveTools.sortCImages(cImages, true);
	}


	/** Returns a list containing only non-archived images. */
	public static LinkedList<CImage> removeArchivedCImages(AbstractList<CImage> cImages)
	{
		return ArchiveTools.sortCImages(cImages, false);
	}
	
	
	/** Returns a list containing only images checked as archived/non-archived. */
	private static LinkedList<CImage> sortCImages(AbstractList<CImage> origList, boolean includeArchived)
	{
		// Null entries are skipped. If iteration throws, the list built so far is returned, as in
		// sortImages.
		if (origList == null) return null;
		LinkedList<CImage> sortedList = new LinkedList<>();
		try
		{
			for (CImage cimage : origList)
			{
				if (cimage == null) continue;
				else
				{
					boolean isArchived = cimage.isArchived();
					
					if (includeArchived) 
					{
						if (isArchived) sortedList.add(cimage);
					}
					else
					{
						if (!isArchived) sortedList.add(cimage);
					}
				}
			}
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.error("ArchiveTools: sortCImages: ", ex);
			RxLogWriter.LOG.catching(ex);
		}
		return sortedList;
	}
	
	
	/** Return linked list of passed CImages contained in CDecodedImages. */
	public static LinkedList<CImage> getCImages(AbstractList<CDecodedImage> cdImages)
	{
		// Null in gives null out. Entries without a CImage are left out.
		if (cdImages == null) return null;
		LinkedList<CImage> cimageList = new LinkedList<>();
		try
		{
			for (CDecodedImage cdimage : cdImages)
			{
				CImage cimage = cdimage.getCImage();
				if (cimage != null) cimageList.add(cimage);
			}
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.error("ArchiveTools: getCImages: ", ex);
			RxLogWriter.LOG.catching(ex);
		}
		return cimageList;
	}
    
} // end of class
