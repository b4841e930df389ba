package valritec.types;

import java.io.File;

import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileUtils;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import valritec.typesg.SyncFile;

public class CSyncFile extends SyncFile {
	private static final long serialVersionUID = 1L;
	
	/** status is: synchronized   */
	public static final int SYNC_FILE_STATUS_SYNCHRONIZED       = 1;
	
	/** status is: parly synched (not all files of the change are synchronized) */
	public static final int SYNC_FILE_STATUS_PARTLY_SYNCHED     = 2;
	
	/** status is: not synched at all */
	public static final int SYNC_FILE_STATUS_NOT_SYNCHED        = 3;
	
	/** status is: a sync file exists, but there is not file yet for it (this only happens for patient images)   */
	public static final int SYNC_FILE_STATUS_WAITING_FOR_FILE   = 4;
	
	/** there is either no sync file, hence not even a relation to it (only for an image change),
	 *  no history/file_relation to a file, none of both -> unknown!!! */
	public static final int SYNC_FILE_STATUS_UNKNOWN            = 5;
	
	/** status is: waiting for retry */
	public static final int SYNC_FILE_STATUS_WAITING_FOR_RETRY  = 6;

	/** file was not found */
	public static final int SYNC_FILE_STATUS_FILE_NOT_FOUND  = 7;
	
	/**
	 * -1 means the size is not known yet. While it stays negative, getFileSizeBytes tries to parse
	 * m_strFileSize instead.
	 */
	long                  fileSize              = -1;
	
	//constructors:
	public CSyncFile() {
	}
	public CSyncFile(SyncFile syncfile) {
		//copy constructor!
		super(syncfile);
	}
	
	//clientside methods:
	public void determineFileProperties() throws Exception {
		File f = new File(getFilePath());
		// If the file does not exist, the previous md5sum and size are kept unchanged rather than
		// reset.
		if (f.exists()) {
			String md5sum = FileTools.getMD5Checksum(f);
			setMd5sum(md5sum);
			long filesize = f.length();
			setFileSize(filesize);
		}
	}
	
	/**
	 * Relative path of file to the rootFolder.
	 * rootFolder must occur exactly once in the file path.
	 * @throws IllegalArgumentException if the file path is empty, the rootFolder was not found in current filepath or the rootFolder has more than one occurence!
	 */
	public String getRelativePath(String rootFolder) throws IllegalArgumentException {
		String origFilePath = getFilePath();
		if (origFilePath != null && !origFilePath.isEmpty()) {
			//get rid of backslashes!
			rootFolder = rootFolder.replace("\\", "/");
			String filePath = origFilePath.replace("\\", "/");
			
			//get rid of first slash, if exists:
			while (rootFolder.startsWith("/")) {
				rootFolder = rootFolder.substring(1);
			}
			//get rid of last slash, if exists:
			while (rootFolder.endsWith("/")) {
				rootFolder = rootFolder.substring(0, rootFolder.length() - 1);
			}
			
			//try to find root folder in current filepath
			int beginIndex = -1;
			int tmpIdx = -1;
			// Each search starts one character past the previous hit, so overlapping occurrences
			// are checked as well. Example: rootFolder "romexis_images" in
			// "c:/x/romexis_images/PT/1.DCM" is first found at index 5.
			while ((tmpIdx = filePath.indexOf(rootFolder, tmpIdx+1)) >= 0) {
				//make sure it is the full rootFolder!
				if ((tmpIdx > 0 && filePath.charAt(tmpIdx-1) != '/') ||
					(tmpIdx + rootFolder.length() < filePath.length() && filePath.charAt(tmpIdx + rootFolder.length()) != '/')
				) {
					//rootFolder found is only maybe part of rootFolder (e.g. rootFolder = HUHU, but file path contains "BUHUHURZ")
					continue;
				} else if (beginIndex >= 0) {
					//was already found before!!!
					String msg = getClass().getCanonicalName() + "::getRelativePath: filepath: " + filePath + " contains more than one rootFolder: " + rootFolder;
					throw new IllegalArgumentException(msg);
				} else {
					//store index, where the root Folder begins (=of).
					beginIndex = tmpIdx;
				}
			}
			if (beginIndex < 0) {
				//rootFolder was not found in filepath!
				String msg = getClass().getCanonicalName() + "::getRelativePath: rootFolder: " + rootFolder + " not found! (filepath: " + filePath + ")";
				throw new IllegalArgumentException(msg);
			} else {
				//the begin index is INCLUDING the rootFolder in the relative path, so shift after end of rootFolderRelative path!!!
				beginIndex += rootFolder.length();
				//make sure to get rid of extra slash (e.g. rootFolder = romexis_images, filePath = c:\10ROSHARE\romexis_images\PT400\00001\00002\04\00001.DCM
				for (int i = beginIndex; i < filePath.length(); i++) {
					if (filePath.charAt(i) == '/') {
						++beginIndex;
					} else {
						break;
					}
				}
				// The substring is taken from the original path, so its own separators are kept.
				// The indices still fit because replacing one char with one char keeps the length.
				return origFilePath.substring(beginIndex);
			}
		} else {
			String msg = getClass().getCanonicalName() + "::getRelativePath: rootFolder: " + rootFolder + " -> filepath not found!)";
			throw new IllegalArgumentException(msg);
		}
	}
	
	
	public String getCacheFilePath(String cacheRootPath) {
		// Always relative to the fixed folder "romexis_images". Throws IllegalArgumentException if
		// that folder is absent from the path or occurs more than once.
		String relativeFilepath = getRelativePath("romexis_images");
		return getCacheFilePath(cacheRootPath, relativeFilepath);
	}
	
	
	public static String getCacheFilePath(String cacheDirPath, String relativeFilePath) {
		if (!cacheDirPath.endsWith("/") && !cacheDirPath.endsWith("\\")) {
			cacheDirPath += "/";
		}
		// Example: "C:/cache" and "PT/1.DCM" give "C:/cache/sync_cache/PT/1.DCM".
		return cacheDirPath + "sync_cache" + "/" + relativeFilePath;
	}
	
	public static String getImageFilePath(String imageDirPath, String relativeFilePath) {
		if (!imageDirPath.endsWith("/") && !imageDirPath.endsWith("\\")) {
			imageDirPath += "/";
		}
		return imageDirPath + "/" + relativeFilePath;
	}
	
	/**
	 * Set the full path of this file from a root directory and a relative path.
	 * @param rootDir path to the image volume
	 * @param relativePath The image (inside the volume) relative path of this file
	 */
	public void setFilePath(String rootDir, String relativePath) {
		if (!rootDir.endsWith("/") && !rootDir.endsWith("\\")) {
			rootDir += "/";
		}
		
		//set file path!!!
		setFilePath(rootDir + relativePath);
	}
	
	/**
	 * Move file from cache to image directory.
	 * May create file path of destination file, if it does not already exist.
	 * @param cacheRootPath
	 * @throws FileExistsException
	 */
	public void moveFileFromCacheToFinalLocation(String cacheRootPath) throws FileExistsException {
		// An IllegalArgumentException from getRelativePath is thrown out of this method. The catch
		// blocks below cover only the move.
		String cacheFilePath = getCacheFilePath(cacheRootPath);
		String destinationFilePath = getFilePath();
		if (cacheFilePath != null && destinationFilePath != null) {
			File chachedFile = new File(cacheFilePath);
			if (chachedFile.exists() && chachedFile.isFile()) {
				File targetFile = new File(destinationFilePath);
				try { 
					// The file keeps its cache name and is moved into the target's parent
					// directory, which is created if missing. The target path must therefore end
					// in the same file name.
					FileUtils.moveFileToDirectory(chachedFile, targetFile.getParentFile(), true); //if does not fail, it was successful!
					RxLogWriter.LOG.debug("Successfully moved file to " + targetFile.getCanonicalPath());
				} catch (FileExistsException fee) {
					//file already exists at the destination: ignored
				} catch (Exception e) {
					RxLogWriter.LOG.debug("Failed to move file to " + destinationFilePath);
					RxLogWriter.LOG.info(e.toString());
					RxLogWriter.LOG.catching(e);
				}
			}
		} else {
			RxLogWriter.LOG.debug("moveFileFromCacheToFinalLocation: ERROR: syncfile:" + getFileID() + ", cacheFilePath: " + cacheFilePath + ", targetFilePath: " + destinationFilePath);
		}
	}
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
		// The string form is kept in step because getFileSizeBytes falls back to it.
		m_strFileSize = Long.toString(fileSize);
	}
	public long getFileSizeBytes() {
		if (fileSize < 0) {
			try {
				// If parsing fails, the size stays negative, and the parse is tried again on the
				// next call.
				fileSize = Long.parseLong(m_strFileSize);
			} catch (Exception e) {
				RxLogWriter.LOG.debug("Could not parse file size (from " + (m_strFileSize == null ? "null" : m_strFileSize) + "): " + e.getMessage());
			}
		}
		return fileSize;
	}
}
