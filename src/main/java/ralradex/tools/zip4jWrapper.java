/*
 * Wraps one zip4j ZipFile together with a single ZipParameters object that every add and create
 * call reuses. The setter methods only change those shared parameters, so they must be called
 * before the add or create calls they should affect. If the constructor gets a null name or the
 * ZipFile constructor throws, both fields stay null and every method then returns false or null.
 * Before writing anything, the extraction methods check that each entry's canonical path stays
 * inside the target folder. Library exceptions are caught, logged and turned into a false or null
 * result rather than passed on.
 */
package ralradex.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.unzip.UnzipUtil;
import net.lingala.zip4j.util.Zip4jConstants;

public class zip4jWrapper 
{
	/**
	 * Wrapper class for Zip4j - a java library used for compression, encryption.
	 */
	String m_strZipFileName = null;
	/**
	 * m_zipFile and m_zipParams are either both set, when the constructor succeeds, or both null.
	 * The add and create methods check both fields, while the query and extract methods check only
	 * m_zipFile.
	 */
	ZipFile m_zipFile       = null;
	ZipParameters m_zipParams = null;
	/**
	 * Chunk size for the copy loop in ExtractSelectFilesWithInputStream; for example, a
	 * 10,000-byte entry is read as 4096, 4096 and then 1808 bytes.
	 */
	private final int BUFF_SIZE = 4096;
	
	/**
	 * With deleteFile true, any file already at the path is removed first, so adds start a new
	 * archive. With false, an existing archive at that path is used for listing, extraction or
	 * appending.
	 */
	public zip4jWrapper(String zipFileNameWithPath, boolean deleteFile)
	{
		if (zipFileNameWithPath == null)
		{
			RxLogWriter.LOG.debug("Empty ZIP file name");
			return;
		}
		File file = new File(zipFileNameWithPath);
	
		// If file exists, delete it first
		if (file.exists() && deleteFile) 
		{
			file.delete();
		}
		
		try {
			m_zipFile = new ZipFile(zipFileNameWithPath);
		} catch (Exception ex) {
			RxLogWriter.LOG.debug("ZIP file already exists");
			return;
		}
		// Defaults are deflate compression at normal level and no encryption until
		// enableEncryption(true) is called.
		m_zipParams = new ZipParameters();
        m_zipParams.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // set compression method to deflate compression
        m_zipParams.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL); // set compression level to normal 
	}
	
	public boolean setCompressionMethod(int nMethod)
	{
		if (m_zipParams == null)
			return false;
		
		// The value is not checked here; zip4j only sees it at the next add or create call.
		m_zipParams.setCompressionMethod(nMethod); // set compression method. Two possible good values STORE or DEFLATE
		return true;
	}

	/* Set file compression level. 
	 * Three possible compression level values: 
	 * DEFLATE_LEVEL_NORMAL - Normal compression 
	 * DEFLATE_LEVEL_MAXIMUM - Highest compression 
	 * DEFLATE_LEVEL_FAST - Low compression
	 */
	
	public boolean setCompressionLevel(int nLevel)
	{
		if (m_zipParams == null)
			return false;
		
		m_zipParams.setCompressionLevel(nLevel); 
		return true;
	}
	
	public boolean enableEncryption(boolean bEncrypt)
	{
		if (m_zipParams == null)
			return false;
		
		m_zipParams.setEncryptFiles(bEncrypt);
		return true;
	}
	
	// Set encryption method. Values can be either AES or Std Zip (ZIP_STD)
	public boolean setEncryptionMethod(int nMethod)
	{
		if (m_zipParams == null)
			return false;
		
		// Choosing AES always sets the key strength to 256, which overrides an earlier
		// setEncryptionAESKeyStregth call. To use another strength, call that setter after this
		// method.
		if (nMethod == Zip4jConstants.ENC_METHOD_AES)
			m_zipParams.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256); //  If setEncryptionMethod(AES_ENC_METHOD) is set, then this parameter is mandatory.
		
        m_zipParams.setEncryptionMethod(nMethod); 
        return true;
	}
	
	public boolean setEncryptionPassword(String strPassword)
	{
		if (m_zipParams == null)
			return false;
		
		m_zipParams.setPassword(strPassword);
		return true;
	}
	
	public boolean setEncryptionAESKeyStregth(int nStrength)
	{
		if (m_zipParams == null)
			return false;
		
		m_zipParams.setAesKeyStrength(nStrength); // nStrength - Zip4jConstants.AES_STRENGTH_128 or Zip4jConstants.AES_STRENGTH_256
		return true;
	}
	
	/**
	 * The list goes to zip4j unchanged; main fills it with File objects. New entries are appended
	 * using the current shared parameters.
	 */
	public boolean addFiles(ArrayList arrFileNameList)
	{
		if (m_zipFile == null || m_zipParams == null)
			return false;
		
		try
		{
			m_zipFile.addFiles(arrFileNameList, m_zipParams);
			return true;
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.debug("Failed to add files (addFiles) in Zip file");
			return false;
		}
	}
	
	public boolean addFile(File file)
	{
		if (m_zipFile == null || m_zipParams == null)
			return false;
		
		try
		{
			m_zipFile.addFile(file, m_zipParams);
			return true;
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.debug("Failed to add file (addFile) in Zip file");
			return false;
		}
	}

	public boolean addFolder(String strFolder)
	{
		if (m_zipFile == null || m_zipParams == null)
			return false;
		
		try
		{
			m_zipFile.addFolder(strFolder, m_zipParams);
			return true;
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.debug("Failed to add folder  into Zip file");
			return false;
		} 
	}
	
	// strFileName - resulting file name which will be added to the Zip archive
	public boolean addStream(String strFileName, InputStream is)
	{
		if (m_zipFile == null || m_zipParams == null)
			return false;
		
		// Both values are cleared from m_zipParams after this call, so later add and create calls
		// are not affected.
		m_zipParams.setFileNameInZip(strFileName);
		m_zipParams.setSourceExternalStream(true);

		try
		{
			m_zipFile.addStream(is, m_zipParams);
			return true;
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.debug("Failed to add stream  into Zip file");
			return false;
		}
		finally
		{
			m_zipParams.setFileNameInZip(null);
			m_zipParams.setSourceExternalStream(false);
		}
	}

	public boolean createSplitZipFile(ArrayList arrFileNameList, long lSize)
	{
		if (m_zipFile == null || m_zipParams == null)
			return false;
		
		try
		{
			// Unlike addFiles, this creates the archive from the list. The true argument asks
			// zip4j to write it as a split archive.
			m_zipFile.createZipFile(arrFileNameList, m_zipParams, true, lSize); // lSize -  split length in bytes.
			return true;
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.debug("Failed to create split zip file ");
			return false;
		}		
	}
	
	public boolean createSplitZipFileFromFolder(String strFolder, long lSize)
	{
		if (m_zipFile == null || m_zipParams == null)
			return false;
		
		try
		{
			// Same as createSplitZipFile, but the entries come from a folder on disk instead of a
			// list.
			m_zipFile.createZipFileFromFolder(strFolder,  m_zipParams, true, lSize);
			return true;
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.debug("Failed to create split zip file from folder ");
			return false;
		}		
	}
	
	/**
	 * A false result means either that the archive is not encrypted or that its headers could not
	 * be read, because both cases are reported as false.
	 */
	public boolean isEncrypted()
	{
		boolean bRet = false;
		if (m_zipFile == null )
			return false;
		
		try
		{
			bRet = m_zipFile.isEncrypted();
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.error(ex);
			RxLogWriter.LOG.debug("Failed to check if encrypted.");
			return false;
		}
		return bRet;
	}
	
	public boolean isSplitArchive()
	{
		boolean bRet = false;
		if (m_zipFile == null )
			return false;
		
		try
		{
			bRet = m_zipFile.isSplitArchive();
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.debug("Failed to check if a split archive.");
			return false;
		}
		return bRet;
	}

	/**
	 * Returns null when there is no archive or the headers cannot be read; otherwise it returns
	 * the entry names in header order.
	 */
	public ArrayList<String> getFileNamesInZIP()
	{
		ArrayList<String> arr = new ArrayList<String>();
		 
		if (m_zipFile == null )
			return null;
		
		 List fileHeaderList = null;
		try
		{
			fileHeaderList = m_zipFile.getFileHeaders();
		} 
		catch (Exception ex)
		{
			return null;
		}
		
		for (int i = 0; i < fileHeaderList.size(); i++)
		{
			FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
			arr.add(fileHeader.getFileName());
		}
		return arr;
	}
	
	public boolean extractAllFiles(String strPathFolder)
	{
		if (m_zipFile == null )
			return false;
		try
		{
			// Every entry is checked before extractAll runs, so one entry that resolves outside
			// the folder (for example "../x") rejects the whole extraction and nothing is written.
			List fileHeaderList = m_zipFile.getFileHeaders();
			if (fileHeaderList != null)
			{
				for (int i = 0; i < fileHeaderList.size(); i++)
				{
					FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
					if (!isWithinFolder(strPathFolder, fileHeader.getFileName()))
					{
						RxLogWriter.LOG.debug("Zip entry outside of target folder: " + fileHeader.getFileName());
						return false;
					}
				}
			}
			m_zipFile.extractAll(strPathFolder);
			return true;
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.debug("Could not extract files into path: " + strPathFolder);
			return false;
		}
	}

    // strPassword can be null if files from zip not encrypted
    public boolean extractSingleFile(String strFileName, String strExtractPathFolder, String strPassword)  
	{
		if (m_zipFile == null )
			return false;
		
		try
		{
			// The password is applied only to an encrypted archive, so a null password works for
			// archives that are not encrypted.
			if (m_zipFile.isEncrypted()) 
			{
				m_zipFile.setPassword(strPassword);
			}
			// The path check comes before extractFile, so a rejected name writes nothing to disk.
			if (!isWithinFolder(strExtractPathFolder, strFileName))
			{
				RxLogWriter.LOG.debug("Zip entry outside of target folder: " + strFileName);
				return false;
			}
			m_zipFile.extractFile(strFileName, strExtractPathFolder);
			return true;
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.debug("Could not extract single file '" + strFileName  + "'  into path '" + strExtractPathFolder + "'");
			RxLogWriter.LOG.debug ( ex);
		
			return false;
		}
	}
	
	/**
	 * Copies one entry by streaming it, using the password stored in m_zipParams through
	 * setEncryptionPassword rather than a parameter. A directory entry creates its folders and
	 * returns false. A missing entry is only logged, and bRet stays true.
	 */
	public boolean ExtractSelectFilesWithInputStream(String strFileName, String strDestinationPath)
	{
		ZipInputStream is 		= null;
		OutputStream os 		= null;
		boolean bRet 			= true;

		if (m_zipFile == null)
			return false;

		try 
		{
			// If zip file is password protected then set the password
			if (m_zipFile.isEncrypted()) 
			{
				m_zipFile.setPassword(m_zipParams.getPassword());
			}
			
			FileHeader fileHeader = m_zipFile.getFileHeader(strFileName);
			
			if (fileHeader != null) 
			{
				String outFilePath = strDestinationPath + System.getProperty("file.separator") + fileHeader.getFileName();
				// The check runs on the same entry name that outFilePath was built from, before
				// any file or directory is created.
				if (!isWithinFolder(strDestinationPath, fileHeader.getFileName()))
				{
					RxLogWriter.LOG.error("Zip entry outside of target folder: " + fileHeader.getFileName());
					return false;
				}
				File outFile = new File(outFilePath);
				if (fileHeader.isDirectory()) 
				{
					// This just creates the dir
					outFile.mkdirs();
					return false;
				}
	
				File parentDir = outFile.getParentFile();
				// Parent folders are created so that an entry like "a/b/c.txt" can be written even
				// when "a/b" does not yet exist under the destination.
				if (!parentDir.exists())
				{
					parentDir.mkdirs();
				}
		
				// Open input and output streams
				is = m_zipFile.getInputStream(fileHeader);
				os = new FileOutputStream(outFile);
				int readLen = -1;
	
				// Extraction of a file, shown here is a simple way. For a better utility, see the UnzipUtil class
				byte[] buff = new byte[BUFF_SIZE];
				while ((readLen = is.read(buff)) != -1) 
				{
					os.write(buff, 0, readLen);
				}
				// The streams are closed before applying the entry's file attributes, so the
				// attributes land on a finished file. The finally block covers the paths where an
				// exception skipped this call.
				closeFileHandlers(is, os);
				UnzipUtil.applyFileAttributes(fileHeader, outFile);
				RxLogWriter.LOG.debug("Done extracting: " + fileHeader.getFileName());
			} 
			else 
			{
				RxLogWriter.LOG.error("FileHeader does not exist");
			}
		} 
		catch (ZipException e) 	{RxLogWriter.LOG.catching(e); bRet = false;} 
		catch (FileNotFoundException e)	{RxLogWriter.LOG.catching(e); bRet = false;}
		catch (IOException e) {RxLogWriter.LOG.catching(e); bRet = false;} 
		catch (Exception e) {RxLogWriter.LOG.catching(e); bRet = false;} 
		finally 
		{
			try 
			{
				closeFileHandlers(is, os);
			} 
			catch (IOException e) {RxLogWriter.LOG.catching(e);} 
	    }
		return bRet;
	}

	
	/**
	 * Resolves both paths canonically and checks the prefix. With folder "/tmp/out", entry
	 * "a/b.txt" becomes "/tmp/out/a/b.txt" and passes, while "../etc/x" becomes "/tmp/etc/x" and
	 * fails. The trailing separator is added back after canonicalisation so that
	 * "/tmp/outside/..." does not match "/tmp/out".
	 */
	private boolean isWithinFolder(String strFolder, String strEntryName) throws IOException
	{
		String sep = System.getProperty("file.separator");
		String basePath = new File(strFolder + sep).getCanonicalPath();
		if (!basePath.endsWith(sep))
			basePath += sep;
		String targetPath = new File(strFolder + sep + strEntryName).getCanonicalPath();
		return targetPath.startsWith(basePath);
	}

	/**
	 * The output stream is closed before the input stream.
	 */
	private void closeFileHandlers(ZipInputStream is, OutputStream os) throws IOException 
	{
		if (os != null) 
		{
			os.close();
			os = null;
		}
		if (is != null) 
		{
			is.close();
			is = null;
		}
	}

	/**
	 * Shows the required order of calls: encryption settings first, then addFiles, because the
	 * settings are read from the shared parameters only when files are added.
	 */
	public static void main(String[] args) 
	{
        ArrayList<File> filesToAdd = new ArrayList<File>();

        filesToAdd.add(new File("c:\\projects\\images\\2.16.840.1.113669.632.10.20070227.183410478.260014.220.dcm"));
        filesToAdd.add(new File("c:\\projects\\images\\2.16.840.1.113669.632.10.20070227.183410478.260014.220.txt"));
        filesToAdd.add(new File("c:\\projects\\images\\2.16.840.1.113669.632.10.20070227.183410478.260014.220.xml"));

        zip4jWrapper zipW = new zip4jWrapper("c:\\projects\\images\\viewer_images3d.zip",true);

        String strPassword = "password";
        zipW.enableEncryption(true);
        zipW.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);  //ENC METHOD STANDARD
        zipW.setEncryptionPassword(strPassword);
      
        zipW.addFiles(filesToAdd);
    }
	
}
