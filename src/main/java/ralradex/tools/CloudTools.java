/*
 * Packages case folders into optionally password-protected zip archives for upload, extracts
 * downloaded archives into per-case folders, and derives, encrypts and decrypts case passwords,
 * strings and files. Most operations choose a back end from an encryption method number: 3 or more
 * routes to CloudEncryptAndZip, and this is also the default when no CloudCaseParams is given;
 * lower values route to the zip4j wrapper or TxtEncrypter. Working folders sit under the temp
 * directory in RxTransfers/upload and RxTransfers/download, are created on demand, and are
 * returned with a trailing separator so callers can append names directly. Packaging reads an
 * assembly folder's images subfolder plus a case XML located through getXMLPathName, then tries to
 * delete the listed image files. Extraction first rejects archives whose entries would resolve
 * outside the target folder. Package type ids encode the package kind in hundreds and add 1000
 * when the case password itself is encrypted.
 */
package ralradex.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/**
 * CloudTools provides helper methods to handle case packages for Cloud services.
 * Encryption uses Chilkat library but also Lingala Zip4J is used for backward compatibility.
 *
 */
public class CloudTools
{

    /**
     * Directory name under the temp dir that holds both the upload and the download working
     * folders.
     */
    public static final String RX_TRANSFERS_DIRNAME = "RxTransfers";
    /**
     * Fixed key handed to TxtEncrypter by both encryptCloudUserPassword and
     * decryptCloudUserPassword; stored passwords only round trip while both use this same value.
     */
    private static final String passwE = "<CLOUD_USER_PASSWORD_KEY>";
    public static final String UNREADABLE_STRING = "***";


    /**
     * Creates a password protected zip file in given pathname.
     * If justZipTheDir = true, then *only* contents of given folder will be zipped.
     * Otherwise zipped content MUST be found under assemblyFolder
     * /images/ and there can be a corresponding xml file for zipFilePath.
     * @param caseId
     * @param zipFilePath
     * @param justZipTheDir
     * @param sendAsEmailLink
     * @param password
     * @param encParams
     * @param assemblyFolder
     * @return true in success, false otherwise.
     */
    public static boolean createZipFile( String caseId,
            String zipFilePath, boolean justZipTheDir, boolean sendAsEmailLink, String password,
            CloudCaseParams encParams, String assemblyFolder )
    {
        // create .zip file

        int encMethod = 3;
        // With no params the method stays at 3, so the CloudEncryptAndZip path is the default; for
        // example, params reporting method 2 send the call to the zip4j path instead.
        if( encParams != null )
            encMethod = encParams.getEncryptionMethod();
        boolean success = false;
        if( encMethod >= 3 )
        {
            success = createZipFile_chilkatLib( caseId, zipFilePath, justZipTheDir,
                    sendAsEmailLink, password, assemblyFolder );
        }
        else
        {
            success = createZipFile_lingala( caseId, zipFilePath, justZipTheDir,
                    sendAsEmailLink, password, assemblyFolder );
        }
        return success;
    }

    /**
     * Creates the zip file with Lingala Zip4J.
     * @param caseId
     * @param zipFilePath
     * @param justZipTheDir
     * @param sendAsEmailLink
     * @param password
     * @param assemblyFolder folder to be zipped
     * @return
     */
    private static boolean createZipFile_lingala( String caseId, String zipFilePath,
            boolean justZipTheDir, boolean sendAsEmailLink, String password, String assemblyFolder )
    {

        // Never set to false below; every failure leaves through an early return false instead.
        boolean bResult = true;
        zip4jWrapper zipWrap = null;
        try
        {
            boolean deleteFile = true;
            // Any exception while building or configuring the wrapper returns false before
            // anything is added to the archive.
            zipWrap = new zip4jWrapper( zipFilePath, deleteFile );
            // Encryption is switched on only for a non-empty password; a null or empty password
            // produces an unencrypted archive and only a debug note.
            if( password != null && password.length() > 0 )
            {
                zipWrap.enableEncryption( true );
                zipWrap.setEncryptionMethod( 99 );
                zipWrap.setEncryptionAESKeyStregth( 3 );
                zipWrap.setEncryptionPassword( password );
            }
            else
                RxLogWriter.LOG.debug( "NOTE (L): no encryption added in zip " + zipFilePath );
        }
        catch( Exception exxZip )
        {
            return false;
        }
        // zip..
        if( justZipTheDir )
        {
            // In this mode the whole assembly folder goes in as-is, with no XML handling and no
            // deletion of source files afterwards.
            if( !zipWrap.addFolder( assemblyFolder ) )
            {
                RxLogWriter.LOG.debug( "Failed to add folder " + assemblyFolder + " to zip file" );
                return false;
            }
        }
        else
        {
            // listFiles returns null when the images folder is missing or is not a directory, so
            // the add loop and the cleanup loop below both skip on null.
            final File imagesFolder = new File( assemblyFolder
                    + FileTools.getFileSeparator() + "images" );
            File[] files = imagesFolder.listFiles();
            if( zipWrap != null )
            {
                // The email-link layout puts everything inside one folder named after the case:
                // the XML is copied into images, then images is renamed to the caseId and that
                // folder is zipped.
                if( sendAsEmailLink )
                {

                    if( imagesFolder != null && imagesFolder.isDirectory() )
                    {
                        final File caseFolder = new File( assemblyFolder
                                + FileTools.getFileSeparator() + caseId );

                        // copy the Case XML to images folder so it is packed with the case
                        try
                        {
                            // Called with extract=false and a name without .zip, so for caseId
                            // "abc" this resolves to <temp>RxTransfers/upload/abc/abc.xml.
                            File xmlFile = new File( getXMLPathName( caseId, false, caseId ) );
                            File targetXmlFile = new File( imagesFolder.getPath()
                                    + FileTools.getFileSeparator() + xmlFile.getName() );
                            if( xmlFile != null && xmlFile.exists() && xmlFile.isFile() )
                            {
                                FileTools.copyFile( xmlFile, targetXmlFile );
                            }
                            else
                                RxLogWriter.LOG.debug( "Case content xml DID NOT exist. Not added in package" );
                        }
                        catch( Exception e )
                        {
                            // A failed copy is only logged; packaging continues without the XML.
                            RxLogWriter.LOG.catching( e );
                        }

                        // The rename must succeed, because the folder that gets zipped is the
                        // renamed one; on failure nothing is zipped and false is returned.
                        if( !imagesFolder.renameTo( caseFolder ) )
                        {
                            return false;
                        }
                        if( !zipWrap.addFolder( caseFolder.getPath() ) )
                        {
                            RxLogWriter.LOG.debug( "Failed to add folder " + caseFolder.getPath()
                                    + " to zip file" );
                            return false;
                        }
                    }
                }
                else
                {
                    // Each entry is added on its own; a failed or throwing add is logged and
                    // skipped, and does not change the result.
                    if( files != null )
                    {
                        for( File file : files )
                        {
                            try
                            {
                                if( !zipWrap.addFile( file ) )
                                {
                                    RxLogWriter.LOG.info( "Failed to add image " + file.getName()
                                            + " to case file!", true );
                                }
                            }
                            catch( Exception exp )
                            {
                                RxLogWriter.LOG.info( "Exception occurred while adding image "
                                        + file.getName() + " to case file" );
                            }
                        }
                    }
                    File zipFile = new File( zipFilePath );
                    // The XML name is derived from the zip name, so "abc.zip" becomes abc.xml
                    // inside upload/<caseId>/; replace swaps every ".zip" occurrence in the name,
                    // not just the suffix.
                    File xmlFile = new File( getXMLPathName( zipFile.getName(), false, caseId ) );
                    // A missing XML is only logged; the archive is still reported as created.
                    if( !zipWrap.addFile( xmlFile ) )
                    {
                        RxLogWriter.LOG.info( "Failed to add Case content XML to Cloud package",
                                true );
                    }
                }
            }

            // clean up
            if( files != null )
            {
                // Cleanup deletes the entries that were listed before zipping; delete failures are
                // logged and never change the returned value.
                for( int i = 0; i < files.length; i++ )
                {
                    File f = files[i];

                    if( !f.delete() )
                    {
                        RxLogWriter.LOG.info( "Could not remove content file", true );
                    }
                }
            }
        }
        return bResult;
    }

    /**
     * Creates a password protected zip file in given pathname with Chilkat.
     * If justZipTheDir = true, then *only* contents of given folder will be zipped.
     * Otherwise zipped content MUST be found under assemblyFolder
     * /images/ and there can be a corresponding xml file for zipFilePath.
     * @param caseId
     * @param zipFilePath
     * @param justZipTheDir
     * @param sendAsEmailLink
     * @param casePassword
     * @param assemblyFolder folder to be zipped
     * @return
     */
    private static boolean createZipFile_chilkatLib( String caseId, String zipFilePath,
            boolean justZipTheDir, boolean sendAsEmailLink, String casePassword,
            String assemblyFolder )
    {
        // Only the justZipTheDir branch clears this flag; the email-link branch reports failure by
        // returning false directly.
        boolean success = true;
        final CloudEncryptAndZip
                cloudZip = new CloudEncryptAndZip();
        // zip .. only needed folder
        if( justZipTheDir )
        {
            // Zips and encrypts the whole folder in one call with the case password.
            if( !cloudZip.zipFolderAtOnce( assemblyFolder, zipFilePath, casePassword ) )
            {
                RxLogWriter.LOG.debug( "Failed to add folder " + assemblyFolder + " to zip file" );
                success = false;
            }
        }
        else
        {
            final File imagesFolder = new File( assemblyFolder
                    + FileTools.getFileSeparator() + "images" );
            File[] files = imagesFolder.listFiles();
            // An empty array replaces null, so the divisor below is at least 1 and the add and
            // cleanup loops simply do nothing when images is missing.
            if( files == null )
                files = new File[0];

            // Shares 100 among the files plus the XML, using integer division: 4 files give 100 /
            // 5 = 20, and 0 files give 100.
            int progPart = 100 / (files.length + 1); // +1 is .xml ..

            if( sendAsEmailLink )
            {
                File caseFolder = new File( assemblyFolder + FileTools.getFileSeparator() + caseId );

                // copy the Case XML to images folder so it is packed with the case
                try
                {
                    File xmlFile = new File( getXMLPathName( caseId, false, caseId ) );
                    File targetXmlFile = new File( imagesFolder.getPath()
                            + FileTools.getFileSeparator() + xmlFile.getName() );
                    if( xmlFile != null && xmlFile.exists() && xmlFile.isFile() )
                    {
                        FileTools.copyFile( xmlFile, targetXmlFile );
                    }
                    else
                        RxLogWriter.LOG.debug( "Case content xml DID NOT exist. Not added in package" );
                }
                catch( Exception e )
                {
                    RxLogWriter.LOG.catching( e );
                }
                // Same rule as the zip4j path: the renamed case folder is what gets zipped, so a
                // failed rename stops with false.
                if( !imagesFolder.renameTo( caseFolder ) )
                {
                    return false;
                }
                if( !cloudZip.zipFolderAtOnce( caseFolder.getPath(), zipFilePath, casePassword ) )
                {
                    RxLogWriter.LOG.debug( "Failed to add folder " + caseFolder.getPath()
                            + " to zip file" );
                    return false;
                }
            }
            else
            {
                // Add each file in the folder to the Chilkat zip object,
                // referencing the same filename
                // that is in the directory.
                cloudZip.initZipPacket( zipFilePath, casePassword );

                for( File file : files )
                {
                    try
                    {
                        // Subdirectories are added as folders here, whereas the zip4j path passes
                        // every entry to addFile.
                        if( file.isDirectory() )
                        {
                            if( !cloudZip.addFolderToZip( file.getPath() ) )
                            {
                                RxLogWriter.LOG.info( "Failed to add folder " + file.getName()
                                        + " to case file!", true );
                            }
                        }
                        else
                        {
                            if( !cloudZip.addFileToZip( file.getPath() ) )
                            {
                                RxLogWriter.LOG.info( "Failed to add image " + file.getName()
                                        + " to case file!", true );
                            }
                        }
                    }
                    catch( Exception exp )
                    {
                        RxLogWriter.LOG.info( "Exception occurred while adding image "
                                + file.getName() + " to case file" );
                    }
                }
                File zipFile = new File( zipFilePath );
                File xmlFile = new File( getXMLPathName( zipFile.getName(), false, caseId ) );

                // A failed XML add is only logged; the packet is still finalized and success stays
                // true.
                if( !cloudZip.addFileToZip( xmlFile.getPath() ) )
                {
                    RxLogWriter.LOG.info( "Failed to add Case content XML to Cloud package", true );
                }
                cloudZip.finalizeZipPacket();
            }

            // clean up
            for( int i = 0; i < files.length; i++ )
            {
                File f = files[i];

                if( !f.delete() )
                {
                    RxLogWriter.LOG.info( "Could not remove content file", true );
                }
            }
        }
        return success;
    }

    /**
     * Zips a whole folder with zip4j and encryption turned off; returns true only when the wrapper
     * was built and the folder was added.
     */
    public static boolean createUncryptedZip( String zipFilePath, File caseFolder )
    {
        boolean success = false;
        zip4jWrapper zipWrap = null;
        try
        {
            boolean deleteFile = true;
            zipWrap = new zip4jWrapper( zipFilePath, deleteFile );
            zipWrap.enableEncryption( false );
            zipWrap.setEncryptionMethod( -1 );
            success = true;
        }
        catch( Exception exxZip )
        {
            return false;
        }
        // zip..
        if( !zipWrap.addFolder( caseFolder.getPath() ) )
        {
            RxLogWriter.LOG.debug( "Failed to add folder " + caseFolder.getPath() + " to zip file" );
            success = false;
        }
        return success;
    }

    /**
     * Zips a whole folder through CloudEncryptAndZip with a null password; any exception is turned
     * into false.
     */
    public static boolean createUncryptedZip2( String zipFilePath, File caseFolder )
    {
        boolean success = false;
        try
        {
            final CloudEncryptAndZip
                    cloudZip = new CloudEncryptAndZip();
            success = cloudZip.zipFolderAtOnce( caseFolder.getAbsolutePath(), zipFilePath, null );
        }
        catch( Exception exxZip )
        {
            return false;
        }

        return success;
    }

    /**
     * Dispatches on the encryption method as createZipFile does; zipFileName is a bare name inside
     * the download folder, and the contents land in download/<caseId>/.
     */
    public static boolean extractZipFile( String zipFileName, String casePassword,
            CloudCaseParams encParams, String caseId )
    {
        int encMethod = 3;
        if( encParams != null )
            encMethod = encParams.getEncryptionMethod();
        boolean ok = false;
        if( encMethod >= 3 )
        {
            ok = extractEncryptedZipFile_chilkatLib( zipFileName, casePassword, caseId );
        }
        else
        {
            ok = extractZipFile_lingala( zipFileName, casePassword, caseId );
        }
        return ok;
    }

    private static boolean extractZipFile_lingala( String zipFileName, String casePassword,
            String caseId )
    {
        boolean success = false;
        // Creates download/<caseId>/ as a side effect, even when the archive then turns out not to
        // exist.
        String strExtractFolder = getExtractFolder( caseId );
        // The name is appended straight to the download folder path, e.g. "abc.zip" resolves to
        // <temp>RxTransfers/download/abc.zip.
        File cloudCaseF = new File( getDownloadFolder() + zipFileName );
        if( !cloudCaseF.exists() )
            return success;

        try
        {
            ZipFile zipFile;
            zipFile = new ZipFile( cloudCaseF.getAbsolutePath() );
            // The password is applied only to archives that zip4j reports as encrypted; for plain
            // archives it is ignored.
            if( zipFile.isEncrypted() )
                zipFile.setPassword( casePassword );
            RxLogWriter.LOG.info( "Cloud: Extracting zip file (method L) "
                    + cloudCaseF.getAbsolutePath() );
            // Runs before extractAll so that no entry is written at all when any single entry
            // would land outside the extract folder.
            if( isEntryOutsideFolder( zipFile, strExtractFolder ) )
            {
                RxLogWriter.LOG.info( "Cloud: Extracting failed (method L): invalid entry path" );
                return false;
            }
            zipFile.extractAll( strExtractFolder );
            success = true;
        }
        catch( ZipException le )
        {
            RxLogWriter.LOG.catching( le );
            RxLogWriter.LOG.info( "Cloud: Extracting failed (L): " + le.getMessage() );
        }
        catch( Exception z )
        {
            RxLogWriter.LOG.error( z );
            RxLogWriter.LOG.info( "Cloud: Extracting failed (method L): " + z.getMessage() );
        }
        return success;
    }

    /**
     * Extracts with Chilkat; falls back to Lingala Zip4J on failure.
     *
     * @param zipFileName
     * @param casePassword
     * @param caseId
     * @return
     */
    private static boolean extractEncryptedZipFile_chilkatLib( String zipFileName,
            String casePassword, String caseId )
    {
        boolean success = false;

        String strExtractFolder = getExtractFolder( caseId );
        File cloudCaseF = new File( getDownloadFolder() + zipFileName );
        if( !cloudCaseF.exists() )
            return success;

        try
        {
            final CloudEncryptAndZip
                    cloudZip = new CloudEncryptAndZip();
            RxLogWriter.LOG.info( "Cloud: Extracting zip file (method C) "
                    + cloudCaseF.getAbsolutePath() );

            boolean entryOutside = false;
            try
            {
                entryOutside = isEntryOutsideFolder(
                        new ZipFile( cloudCaseF.getAbsolutePath() ), strExtractFolder );
            }
            catch( ZipException ze )
            {
                RxLogWriter.LOG.catching( ze );
            }
            if( entryOutside )
            {
                RxLogWriter.LOG.info( "ERROR: Cloud Zip file extraction failed: invalid entry path" );
                return false;
            }

            // extractZip writes into the extract folder that getExtractFolder has already created.
            success = cloudZip.extractZip( cloudCaseF.getPath(), strExtractFolder, casePassword );
            // On failure the zip4j method runs the whole sequence again: existence check, path
            // check and extraction into the same folder.
            if( !success )
            {
                RxLogWriter.LOG.info( "ERROR: Cloud Zip file extraction failed (method C)" );
                success = extractZipFile_lingala( zipFileName, casePassword, caseId );
            }
        }
        catch( Exception z )
        {
            RxLogWriter.LOG.error( z );
            RxLogWriter.LOG.info( "ERROR: Cloud Zip file extraction failed: " + z.getMessage() );
        }
        return success;
    }

    /**
     * Resolves each entry name against the canonical base folder and canonicalizes the result,
     * which removes ".." segments. An entry counts as outside unless it equals the base or starts
     * with base plus a separator. With base /tmp/d, the entry "../x" becomes /tmp/x and is
     * outside. The added separator keeps a sibling such as /tmp/dx/f from passing the prefix test.
     * An archive with no headers list returns false.
     */
    private static boolean isEntryOutsideFolder( ZipFile zipFile, String folder )
            throws ZipException, IOException
    {
        File baseDir = new File( folder ).getCanonicalFile();
        String basePath = baseDir.getPath() + File.separator;
        List<?> headers = zipFile.getFileHeaders();
        if( headers == null )
            return false;
        for( Object header : headers )
        {
            String entryPath = new File( baseDir, ( (FileHeader)header ).getFileName() )
                    .getCanonicalPath();
            if( !entryPath.equals( baseDir.getPath() ) && !entryPath.startsWith( basePath ) )
                return true;
        }
        return false;
    }

    /**
     * Creates a unique password for each file. It is created
     * from parts of sender's rsa key and given filename.
     * For encryption method 3 or later a salt part is taken
     * from the end of the filename.
     * @param prvKeyOfSender
     * @param filename filename with or without .zip extension
     * @param encMethod
     * @return
     */
    public static String createUniqueCasePassword( String prvKeyOfSender,
            String filename, int encMethod )
    {
        // The key part is the 31 characters at indices 75 to 105 when the key is longer than 106
        // characters; shorter keys contribute an empty string.
        String prvKeyPart = "";
        if( prvKeyOfSender.length() > 106 )
        {
            prvKeyPart = prvKeyOfSender.substring( 75, 106 );
        }
        // Runs outside the try block, so a filename shorter than 32 characters throws
        // StringIndexOutOfBoundsException to the caller.
        String caseIdPart = filename.substring( 0, 32 );
        String pwseed = prvKeyPart + caseIdPart;
        String pwd = null;
        try
        {
            // use the 8 chars before the last 4 chars as salt if possible
            String caseIdSaltPart = "";
            // The salt is the 8 characters just before the last 4. For "<32-char id>.zip" the last
            // 4 are ".zip", so the salt is the final 8 characters of the id.
            if( filename.length() > 12 )
            {
                int endIndex = filename.length();
                caseIdSaltPart = filename.substring( endIndex - 12, endIndex - 4 );
            }
            TxtEncrypter
                    encrypter = null;
            // Only method 3 or later mixes in the salt, so the same key and filename yield
            // different passwords under methods 2 and 3.
            if( encMethod >= 3 )
                encrypter = new TxtEncrypter( 20, null, caseIdSaltPart );
            else
                encrypter = new TxtEncrypter( 20, null, null );

            if( encrypter != null )
            {
                pwd = encrypter.encrypt( pwseed );
                // Truncates to 63 characters, which is the longest password encryptPassword
                // accepts.
                pwd = pwd.substring( 0, 63 );
            }
        }
        catch( Exception ex )
        {

            RxLogWriter.LOG.error( ex );
        }
        return pwd;
    }


    /**
     * Result is true if the case password of the zip archive fileType is crypted,
     * i.e. fileType is greater than 1000.
     *
     * @param fileType
     *            type id of zip archive for Cloud
     * @return
     */
    public static boolean isCasePasswordCrypted( int fileType )
    {
        // For example, 1400 gives true, while 400 and 1000 give false.
        if( fileType > 1000 )
            return true;
        else
            return false;
    }


    /**
     * Encrypts using PublicKey of Receiver
     * @param casePwd
     * @param pubKeyOfReceiver
     * @return
     */
    public static String encryptPassword( String casePwd, String pubKeyOfReceiver )
    {
        String cyphertext = "";
        // A password over 63 characters returns "" without encrypting; failures inside the try
        // also return "", so callers see the same value for both cases.
        if( casePwd.length() > 63 )
        {

            RxLogWriter.LOG.debug( "String length too long!" );
            return cyphertext;

        }

        // Encrypt the password
        try
        {
            // The receiver's public key arrives as a hex string; the encrypter is built with only
            // a public key, so this instance can encrypt but gets no private key.
            byte[] pubKeyByte = TxtEncrypter.hexToByte( pubKeyOfReceiver );
            TxtEncrypter
                    encrypter = new TxtEncrypter( null, pubKeyByte );
            cyphertext = encrypter.encrypt( casePwd );
        }
        catch( Exception ex )
        {

            RxLogWriter.LOG.error( ex );
        }
        return cyphertext;
    }

    /**
     * Counterpart of encryptPassword: the user's private key arrives as hex, and the method
     * returns "" when decryption fails or throws.
     */
    public static String decryptPassword( String casePwdC, String prvKeyOfUser )
    {
        String decyphertext = "";
        try
        {
            byte[] prvKeyByte = TxtEncrypter.hexToByte( prvKeyOfUser );
            TxtEncrypter
                    encrypter = new TxtEncrypter( prvKeyByte, null );
            decyphertext = encrypter.decrypt( casePwdC );
        }
        catch( java.lang.NullPointerException npe )
        {
            RxLogWriter.LOG.info(
                    "NullPointerException, possibly caused by unsupported encryption method or missing private key." );
        }
        catch( Exception ex )
        {

            RxLogWriter.LOG.error( ex );
        }
        return decyphertext;
    }

    /**
     * Unlike createZipFile, encParams is dereferenced without a null check here, so callers must
     * pass non-null params.
     */
    public static String encryptString( String string, String casePwd, CloudCaseParams encParams )
    {
        int encMethod = encParams.getEncryptionMethod();
        String encryptedStr = "";

        if( encMethod >= 3 )
        {
            final CloudEncryptAndZip cryptAndZip = new CloudEncryptAndZip();
            encryptedStr = cryptAndZip.encryptString( string, casePwd );
        }
        else
        {
            TxtEncrypter
                    encrypter = new TxtEncrypter( casePwd );

            encryptedStr = encrypter.encrypt( string );
        }
        return encryptedStr;
    }

    public static String decryptString( String cryptedStr, String casePwd,
            CloudCaseParams encParams )
    {
        int encMethod = encParams.getEncryptionMethod();
        return decryptString( cryptedStr, casePwd, encMethod );
    }

    /**
     * Takes the method number directly; 3 or more uses CloudEncryptAndZip's static decryptString,
     * lower values use a TxtEncrypter keyed by the case password.
     */
    public static String decryptString( String cryptedStr, String casePwd, int encMethod )
    {
        String decryptedStr = null;

        if( encMethod >= 3 )
        {
            new CloudEncryptAndZip();
            decryptedStr = CloudEncryptAndZip.decryptString( cryptedStr, casePwd );
        }
        else
        {
            TxtEncrypter
                    encrypter = new TxtEncrypter( casePwd );

            decryptedStr = encrypter.decrypt( cryptedStr );
        }
        return decryptedStr;
    }

    /**
     * Encrypts file.
     *
     * @param sourcePath
     * @param resultPath
     * @param casePwd
     * @param encParams
     * @return TRUE on success, FALSE on failure.
     */
    public static boolean encryptFile( String sourcePath, String resultPath, String casePwd,
            CloudCaseParams encParams )
    {
        // Success is judged by the output file existing and being non-empty after the call, not by
        // any return value from the encrypter.
        int encMethod = 3;
        if( encParams != null )
            encMethod = encParams.getEncryptionMethod();
        boolean success = false;
        try
        {
            if( encMethod >= 3 )
            {
                final CloudEncryptAndZip cryptAndZip = new CloudEncryptAndZip();
                cryptAndZip.encryptFile( new FileInputStream( sourcePath ),
                        new FileOutputStream( resultPath ), casePwd );
            }
            else
            {
                TxtEncrypter
                        encrypter = new TxtEncrypter( casePwd );
                encrypter.encrypt( new FileInputStream( sourcePath ),
                        new FileOutputStream( resultPath ) );
            }
            File crypted = new File( resultPath );
            if( crypted.exists() && crypted.length() > 0 )
                success = true;
        }
        catch( Exception e )
        {
            RxLogWriter.LOG.catching( e );
        }
        return success;
    }

    /**
     * Any exception is only logged, and the method returns whatever bytes were written so far,
     * possibly an empty array, so an empty or short result is the only failure signal callers get.
     */
    public static byte[] decryptFile( InputStream inputStream, String casePwd,
            CloudCaseParams encParams )
    {
        int encMethod = 3;
        if( encParams != null )
            encMethod = encParams.getEncryptionMethod();

        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

        try
        {
            if( encMethod >= 3 )
            {
                final CloudEncryptAndZip cryptAndZip = new CloudEncryptAndZip();
                cryptAndZip.decryptFile( inputStream, byteOut, casePwd );
            }
            else
            {
                TxtEncrypter
                        encrypter = new TxtEncrypter( casePwd );
                encrypter.decrypt( inputStream, byteOut );
            }
        }
        catch( Exception e )
        {
            RxLogWriter.LOG.catching( e );
        }
        return byteOut.toByteArray();
    }

    /**
     * Tells whether given package is for Cloud 3D package or not
     * @param fileType
     * @return
     */
    public static boolean isCloudPackage3D( int fileType )
    {
        // Package type ranges 300 to 399 and 1300 to 1399 count as 3D; createFileType yields 300
        // or 1300 for a plain 3D package, while 200 or 1200 yields false.
        if( ( fileType >= 300 && fileType < 400 ) || ( fileType >= 1300 && fileType < 1400 ) )
        {
            return true;
        }
        return false;
    }

    public static boolean isElinkPackage( int fileType )
    {
        // Drops the crypted-password increment before the range test, so 1500 becomes 500 and is
        // true, 1300 becomes 300 and is false; both bounds are inclusive, so 700 counts.
        final int comparableFiletype = fileType > 1000 ? fileType - 1000 : fileType;
        boolean isElinkPackage = 400 <= comparableFiletype && comparableFiletype <= 700;
        return isElinkPackage;
    }

    /**
     * @param package2D
     * @param isElinkPackageWithRxViewer
     * @param isElinkPackageWithoutRxViewer
     * @return
     */
    public static int createFileType( boolean package2D,
            boolean isElinkPackageWithRxViewer, boolean isElinkPackageWithoutRxViewer )
    {
        // Fixed to true, so every returned type has 1000 added: 2D with viewer gives 1400, plain
        // 3D gives 1300, and isCasePasswordCrypted is true for every result.
        boolean encryptPassword = true;
        int cryptIncrement = encryptPassword ? 1000 : 0;
        int type;
        // The with-viewer flag is checked first, so when both e-link flags are true the
        // with-viewer types 1400 or 1500 apply.
        if( isElinkPackageWithRxViewer )
        {
            if( package2D )
                type = 400 + cryptIncrement;

            else
                type = 500 + cryptIncrement;
        }
        else if( isElinkPackageWithoutRxViewer )
        {
            if( package2D )
                type = 600 + cryptIncrement;

            else
                type = 700 + cryptIncrement;
        }
        else if( package2D )
            type = 200 + cryptIncrement;

        else
            type = 300 + cryptIncrement;

        return type;
    }

    /**
     * A null password yields null; otherwise decrypts with the fixed key shared with
     * encryptCloudUserPassword.
     */
    public static String decryptCloudUserPassword( String password )
    {
        String decrypted = null;
        if( password != null )
        {
            TxtEncrypter
                    enc = new TxtEncrypter( 20, passwE, null );
            decrypted = enc.decrypt( password );
        }
        return decrypted;
    }

    public static String encryptCloudUserPassword( String password )
    {
        String encrypted = null;
        if( password != null )
        {
            TxtEncrypter
                    enc = new TxtEncrypter( 20, passwE, null );
            encrypted = enc.encrypt( password );
        }
        return encrypted;
    }

    /**
     * The extract flag picks download/<caseId>/ or upload/<caseId>/; for example ("abc.zip", true,
     * "abc") gives <temp>RxTransfers/download/abc/abc.xml, and "abc" without the suffix gives the
     * same file name.
     */
    public static String getXMLPathName( String caseZipFileName, boolean extract, String caseId )
    {
        String folder = null;

        if( extract )
            folder = getExtractFolder( caseId );
        else
            folder = getZipAssemblyFolder( caseId );

        String xmlFilePath = "";
        if( caseZipFileName.endsWith( ".zip" ) )
            xmlFilePath = folder + caseZipFileName.replace( ".zip", ".xml" );
        else
            xmlFilePath = folder
                    + caseZipFileName + ".xml";
        return xmlFilePath;
    }

    public static String makeZipFileName( String caseId )
    {
        String zipFileName = caseId + ".zip";
        return zipFileName;
    }

    public static String getExtractFolder( String caseId )
    {
        // getDownloadFolder already ends with a separator, so plain concatenation yields
        // download/<caseId>.
        File extractFolder = new File( getDownloadFolder() + caseId );
        if( !extractFolder.isDirectory() )
            extractFolder.mkdirs();
        return extractFolder.getAbsolutePath() + FileTools.getFileSeparator();
    }

    public static String getDownloadFolder()
    {
        // The path is built by plain concatenation, so it is well formed only when getTempDir ends
        // with a separator.
        File dlFolder = new File( FileTools.getTempDir() + RX_TRANSFERS_DIRNAME
                + FileTools.getFileSeparator() + "download" );
        if( !dlFolder.isDirectory() )
            dlFolder.mkdirs();
        return dlFolder.getAbsolutePath() + FileTools.getFileSeparator();

    }

    public static String getUploadFolder()
    {
        File ulFolder = new File( FileTools.getTempDir() + RX_TRANSFERS_DIRNAME
                + FileTools.getFileSeparator() + "upload" );
        if( !ulFolder.isDirectory() )
            ulFolder.mkdirs();
        return ulFolder.getAbsolutePath() + FileTools.getFileSeparator();
    }

    public static String getZipAssemblyFolder( String caseId )
    {
        File assemblyFolder = new File( getUploadFolder() + caseId );
        if( !assemblyFolder.isDirectory() )
            assemblyFolder.mkdirs();
        return assemblyFolder.getAbsolutePath() + FileTools.getFileSeparator();
    }

    public static String getViewerZipAssemblyFolder( String caseId )
    {
        // Sibling of the case assembly folder in upload, named <caseId>_viewer.
        File assemblyFolder = new File( getUploadFolder() + caseId + "_viewer" );
        if( !assemblyFolder.isDirectory() )
            assemblyFolder.mkdirs();
        return assemblyFolder.getAbsolutePath() + FileTools.getFileSeparator();
    }

    /**
     * Asks both back ends and returns true if either reports encryption, whatever method the
     * params name.
     */
    public static boolean isZipFilePwProtected( String zipFileName, CloudCaseParams encParams )
    {
        boolean isPWprotected1 = isEncryptedZipChilkat( zipFileName );

        boolean isPWprotected2 = isEncryptedZipLingala( zipFileName );

        return isPWprotected1 || isPWprotected2;
    }

    private static boolean isEncryptedZipChilkat( String zipFileName )
    {
        return CloudEncryptAndZip.isZipPWEncrypted( zipFileName );
    }

    /**
     * Zip4j exceptions, for example on an unreadable file, are logged and the method reports the
     * archive as not encrypted.
     */
    private static boolean isEncryptedZipLingala( String zipFileName )
    {
        boolean isEncrypted = false;
        ZipFile zipFile = null;
        try
        {
            zipFile = new ZipFile( zipFileName );
            if( zipFile != null )
                isEncrypted = zipFile.isEncrypted();
        }
        catch( ZipException e )
        {
            RxLogWriter.LOG.catching( e );
        }
        return isEncrypted;
    }
}
