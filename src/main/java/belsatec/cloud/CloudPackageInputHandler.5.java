package belsatec.cloud;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Optional;
import javax.vecmath.Matrix4d;
import belsatec.imodule.IRxApplication;
import belsatec.tools.CadCamImporter;
import belsatec.tools.ImportTools;
import ralradex.tools.CloudTools;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import valroro.pmdicom.DicomImportMediator;
import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.iclient.I3DImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.CImageContent;
import sellemex.tools.CloudContent3D;
import sellemex.tools.IDicomImportMediator;
import sellemex.tools.ImageTools;
import sellemex.tools.TransferTools;
import sellemex.types.CAnnotation;
import sellemex.types.CCloudCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public class CloudPackageInputHandler
    implements ICloudPackageInputHandler
{

    private IRxApplication m_App;
    private IImagingProxy m_ImagingProxy;
    private I3DImagingServices m_ImagingServices3D;

    CUser m_currentUser;

    // Makes the ProFace overlay of the volume visible, creating the overlay if the volume has no overlays.
    private void setProfaceOverlayEnabled( CImage volyme, CImage profaceCimage, CUser caseCreator )
    {
        try
        {
            LinkedList<Overlay> overlays = m_ImagingProxy.getOverlays( volyme.getImageID() );

            if ( overlays != null && overlays.size() > 0 )
            {
                for ( Overlay overlay : overlays )
                {
                    if ( overlay.getType() == 1 && profaceCimage.getImageID() == overlay.getPfImageID() )
                    {
                        Overlay enabledOverlay = new Overlay( overlay );
                        if ( ( enabledOverlay.getEnabled() & 2 ) != 2 )
                        {
                            enabledOverlay.setEnabled( 2 );

                            if ( caseCreator != null )
                                enabledOverlay.setUpdatedBy( caseCreator.getPersonID() );
                            else
                                enabledOverlay.setUpdatedBy( 0 );

                            enabledOverlay.setUpdatedTime( 0 );
                            enabledOverlay.setUpdatedDate( 0 );

                            m_ImagingProxy.updateOverlay( overlay, enabledOverlay );
                        }
                    }
                }
            }
            else
            {
                double x = profaceCimage.getDoubleAttrib( 301, 0.0 );
                double y = profaceCimage.getDoubleAttrib( 302, 0.0 );
                double z = profaceCimage.getDoubleAttrib( 303, 0.0 );

                double rot_x = profaceCimage.getDoubleAttrib( 304, 0.0 );
                double rot_y = profaceCimage.getDoubleAttrib( 305, 0.0 );
                double rot_z = profaceCimage.getDoubleAttrib( 306, 0.0 );

                Overlay enabledOverlay = new Overlay();
                enabledOverlay.setImageID( volyme.getImageID() );
                enabledOverlay.setType( 1 );
                enabledOverlay.setEnabled( 2 );
                enabledOverlay.setName( profaceCimage.getImageDateTime() );
                enabledOverlay.setGeometryPath( "" );
                enabledOverlay.setTexturePath( "" );
                enabledOverlay.setTransparency( 1 - 0.5 );
                enabledOverlay.setPfImageID( profaceCimage.getImageID() );

                enabledOverlay.setX( x );
                enabledOverlay.setY( y );
                enabledOverlay.setZ( z );

                enabledOverlay.setRotX( rot_x );
                enabledOverlay.setRotY( rot_y );
                enabledOverlay.setRotZ( rot_z );

                Color color = new Color( 0, 128, 255 );
                int rgb = ( ( color.getRed() & 0xFF ) << 16 ) | ( ( color.getGreen() & 0xFF ) << 8 ) | ( color.getBlue() & 0xFF );
                enabledOverlay.setColor( rgb );

                m_ImagingProxy.insertOverlay( enabledOverlay );
            }
        }
        catch ( Exception e )
        {
            RxLogWriter.LOG.info( "Error setting proface visible: " + e.getMessage() );
        }
    }

    public CImage importOrLoad3DData( CCloudCase caseObj, ImageInfo imageInfoXML, LinkedList<ImageAttrib> imageAttribsXML, CloudContent3D cCont, Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash )
            throws Exception, RemoteException
    {
        CUser caseCreator = caseObj.getCaseCreator();
        caseCreator = caseCreator != null ? caseCreator : m_currentUser;

        String uid = findImageInstanceUID( imageAttribsXML );

        if ( uid != null && !uid.isEmpty() )
        {
            String imagePath = CloudTools.getExtractFolder( caseObj.getCaseId() ) + uid + "." + imageInfoXML.getImageFormat();
            File newFile = new File( imagePath );

            if ( newFile == null || !newFile.exists() )
            {
                File imFolder = newFile.getParentFile();

                if ( imFolder.isDirectory() )
                {
                    String extension = ( imageInfoXML.getImageFormat() == null || imageInfoXML.getImageFormat().isEmpty() ? "dcm" : imageInfoXML.getImageFormat() );
                    LinkedList<String> dcmFiles = FileTools.findFileNamesFromFolder( imFolder, extension, true ); // .dcm

                    if ( dcmFiles != null && dcmFiles.size() == 1 )
                    {
                        String origName = newFile != null ? newFile.getName() : "N/A";
                        imagePath = dcmFiles.getFirst();
                        newFile = new File( imagePath );
                        RxLogWriter.LOG.info( "Cloud: Expected name ambiguous '" + origName + "', but found one dcm in package contents. Continuing importing " + newFile.getName() );
                    }
                }

                if ( newFile == null || !newFile.exists() )
                    RxLogWriter.LOG.info( "Cloud: No 3D file detected." );
            }

            boolean isExistingImage = false;

            // Check if the image is found also from database. If no volume file is attached, exit.
            int existingImageId = findExistingImageForUID( caseObj, uid, imageInfoXML, imagePath, imageAttribsXML );

            CDecodedImage cdimage = null;

            if ( existingImageId > 0 )
            {
                cdimage = load3DImageFromDB( existingImageId, caseObj.getCPatient() );

                if ( cdimage != null )
                    isExistingImage = true;
                else if ( imageInfoXML.getImageType() != 12 ) // proface overlay only does not import any cdimage
                {
                    IDicomImportMediator dicomImporter = new DicomImportMediator();
                    cdimage = dicomImporter.load3DImageFromFile( imagePath );
                }
            }
            else
            {
                if ( imageInfoXML.getImageType() != 12 ) // proface overlay only does not import any cdimage
                {
                    IDicomImportMediator dicomImporter = new DicomImportMediator();
                    cdimage = dicomImporter.load3DImageFromFile( imagePath );
                }
            }

            CImage contentCImage = null;

            // No cdimage and no imported file in case of proface overlay clinks only
            if ( imageInfoXML.getImageType() == 12 )
            {
                contentCImage = new CImage( imageInfoXML, null );
            }
            else if ( cdimage != null )
            {
                contentCImage = cdimage.getCImage();
            }
            else
            {
                RxLogWriter.LOG.info( "Cloud: 3D file was not found from DB or file: " + imagePath + "." );
                return null;
            }

            // Fix/add cloud ID attribute if needed
            ensureCloudIdAttribExists( imageAttribsXML, existingImageId, caseObj );

            // Import
            contentCImage.setImageInfo( imageInfoXML );
            contentCImage.getImageInfo().setPatientID( caseObj.getPatientId() );

            // Update/insert image to database only if not really an existing image
            if ( !isExistingImage )
            {
                // Set the history id to default and insert the image.
                boolean returnImageData = false;
                contentCImage.getImageInfo().setHistoryID( 0 );
                if ( caseCreator != null )
                    contentCImage.getImageInfo().setUpdatedBy( caseCreator.getPersonID() );
                contentCImage = ImageTools.insertImage( m_ImagingProxy, caseObj.getCPatient(), null, contentCImage, contentCImage.getArrImage(), 0, returnImageData );
            }

            // Import the rest of the data related with the 3D image and return imported image data.
            String inputFolder = CloudTools.getExtractFolder( caseObj.getCaseId() );
            int sleepCount = 0;
            while ( m_ImagingServices3D.getCUser() == null )
            {
                Thread.sleep( 2000 );
                sleepCount++;
                RxLogWriter.LOG.info( "Finish user init before continuing import... " + sleepCount );
            }
            HashMap<CImageContent, Integer> opStepContentToImportedImageMap = new HashMap<CImageContent, Integer>();
            HashMap<Integer, Integer> surfIdFixMap = new HashMap<Integer, Integer>();
            IDicomImportMediator dicomImporter = new DicomImportMediator();
            contentCImage = TransferTools.importCImageContentsRecursively( dicomImporter, m_ImagingProxy, contentCImage, false, null, cCont, inputFolder, caseObj.getCPatient(), opStepContentToImportedImageMap, isExistingImage, caseCreator, surfIdFixMap, false );

            return contentCImage;
        }
        else
        {
            RxLogWriter.LOG.info( "Cloud: Image UID not determined. No 3D volume imported." );
            return null;
        }
    }

    private ArrayList<CImage> importSurfaceModels( CCloudCase caseObj, Hashtable<String, Integer> surfaceModelFileNamesAndTypes, Hashtable<String, double[]> separateSTLsOrigOrients, Hashtable<String, String> separateSTLsAttachments, Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>> separateSMsAnnotations )
    {
        ArrayList<CImage> cimages = new ArrayList<>();
        CUser caseCreator = caseObj.getCaseCreator();
        caseCreator = caseCreator != null ? caseCreator : m_currentUser;

        String path = CloudTools.getExtractFolder( caseObj.getCaseId() );
        for ( String fileName : surfaceModelFileNamesAndTypes.keySet() )
        {
            if ( fileName.startsWith( "ALT_" ) )
            {
                continue; // files with ALT_ prefix are not imported as separate models
            }
            try
            {
                File file = new File( path + fileName );

                if ( !isInsideFolder( path, file ) )
                {
                    RxLogWriter.LOG.info( "Cloud: Skipping model file outside of package folder: " + fileName );
                    continue;
                }

                CImage cim = null;

                // Handle ProFace data
                Integer imageSubType = surfaceModelFileNamesAndTypes.get( fileName );
                if ( imageSubType == 100 || imageSubType == 110 )
                {
                    cim = m_ImagingServices3D.importProFaceImage( file, caseObj.getCPatient() );
                    cim.replaceAttribute( 1000, file.getName() );
                }
                else
                {
                    String attachmentName = separateSTLsAttachments.get( fileName );

                    if ( attachmentName != null && !attachmentName.isEmpty() && ( attachmentName.endsWith( ".ply" ) || attachmentName.endsWith( ".obj" ) ) )
                    {
                        File attachmentFile = new File( path + attachmentName );
                        if ( isInsideFolder( path, attachmentFile ) )
                        {
                            RxLogWriter.LOG.info( "Loading model file from 'attachments' instead of STLs: " + attachmentName );
                            file = attachmentFile;
                        }
                        else
                        {
                            RxLogWriter.LOG.info( "Cloud: Ignoring attachment outside of package folder: " + attachmentName );
                        }
                    }

                    int surfaceType = imageSubType == 600 ? 8 : 4;
                    Optional<Integer> source = imageSubType == 600 ? Optional.of( 7 ) : Optional.of( 3 );
                    cim = ImportTools.import3dModel( m_App, caseObj.getCPatient(), file, surfaceType, null, null, source );
                }

                if ( cim != null )
                {
                    try
                    {
                        Hashtable<Annotation, LinkedList<AnnotationVertex>> annotations = separateSMsAnnotations.get( fileName );

                        // During cloud import, always force regenerating cannos and clean up existing cannos manually after that.
                        boolean existingImage = false;

                        LinkedList<CAnnotation> newCannos = TransferTools.importCAnnotationsCloud( m_ImagingProxy, cim.getImageID(), existingImage, annotations, caseCreator );
                        LinkedList<CAnnotation> cannos = TransferTools.subtractExistingCAnnotations( cim, newCannos );
                        cim.setCAnnotations( cannos );
                    }
                    catch ( Exception e )
                    {
                        RxLogWriter.LOG.catching( e );
                    }

                    String attachmentName = separateSTLsAttachments.get( fileName );

                    double[] origOrient = separateSTLsOrigOrients.get( fileName );

                    if ( origOrient != null && origOrient.length > 0 )
                    {
                        Matrix4d matrix = new Matrix4d( origOrient );
                        cim.setOrientationMatrix( matrix );
                    }

                    // Fix/add cloud ID attribute if needed
                    ImageAttrib cloudAttrib = ensureCloudIdAttribExists( null, cim.getImageID(), caseObj );

                    try
                    {
                        if ( cloudAttrib != null )
                            cloudAttrib = m_ImagingProxy.updateImageAttrib( null, cloudAttrib );
                    }
                    catch ( RemoteException e )
                    {
                        RxLogWriter.LOG.catching( e );
                    }
                    catch ( Exception e )
                    {
                        RxLogWriter.LOG.catching( e );
                    }

                    // Add the cloud attribute if it exists/was created and update image.
                    cim.replaceAttribute( cloudAttrib );

                    try
                    {
                        cim = m_ImagingProxy.updateImage( cim );
                    }
                    catch ( Exception e1 )
                    {
                        RxLogWriter.LOG.catching( e1 );
                    }

                    cimages.add( cim );
                }
            }
            catch ( Exception ee )
            {
                RxLogWriter.LOG.info( "Error importing sep surface model: " + ee.getMessage() );
                RxLogWriter.LOG.catching( ee );
            }
        }

        return cimages;
    }

    // Crop file suffix (for example ".stl") without breaking possible dots in the name part,
    // for example "model.pf.stl"
    private static String getFilenameWithoutSuffix( String filenameWithSuffix )
    {
        String nameWithoutSuffix = filenameWithSuffix;

        int dotIndex = filenameWithSuffix.lastIndexOf( "." );
        if ( dotIndex > 0 )
            nameWithoutSuffix = filenameWithSuffix.substring( 0, dotIndex );

        return nameWithoutSuffix;
    }

    // Returns true if the given file resolves to a location inside the given base folder.
    private static boolean isInsideFolder( String baseFolder, File file )
    {
        try
        {
            String base = new File( baseFolder ).getCanonicalPath();
            String target = file.getCanonicalPath();
            String basePrefix = base.endsWith( File.separator ) ? base : base + File.separator;
            return target.startsWith( basePrefix );
        }
        catch ( IOException e )
        {
            return false;
        }
    }

    private CImage importBinaryAttachment( String path, String attachmentName, CImage targetImage, int attribType, CUser caseCreator )
    {
        File attachmentFile = new File( path + FileTools.getFileSeparator() + attachmentName );

        if ( !isInsideFolder( path, attachmentFile ) )
        {
            RxLogWriter.LOG.info( "CloudManagementTabPanel: cloud attachment outside of package folder: " + attachmentName );
            return targetImage;
        }

        if ( attachmentFile != null && attachmentFile.exists() && attachmentFile.isFile() )
        {
            byte[] attributeFileArr = null;
            try
            {
                attributeFileArr = FileTools.readAsBytes( attachmentFile );
            }
            catch ( IOException e )
            {
                RxLogWriter.LOG.info( "CloudManagementTabPanel: failed to read cloud attachment binary file: " + e.getMessage() );
            }
            try
            {
                ImageAttrib attrib = m_ImagingProxy.saveImageSpecificBinaryFile( m_App.getCurrentUser().getPersonID(), targetImage, attribType, attributeFileArr );
                if ( attrib != null )
                {
                    if ( caseCreator != null )
                        attrib.setUpdatedBy( caseCreator.getPersonID() );

                    targetImage.replaceAttribute( attrib );
                }
            }
            catch ( Exception e )
            {
                RxLogWriter.LOG.info( "CloudManagementTabPanel: failed to save cloud attachment binary file: " + e.getMessage() );
            }
        }
        return targetImage;
    }

    /**
     * Imports the 3D models of Cad/Cam cases sent through the cloud.
     * 
     * @param listOfCadcamCases Hashtable with the UUIDs of the Cad/Cam case images as keys and the case archive file names as values.
     * @param caseObj the cloud case being imported
     */
    private void importCadCamSTLsAndOrders( Hashtable<String, String> listOfCadcamCases, CCloudCase caseObj )
    {
        CPatient cpatient = caseObj.getCPatient();
        String path = CloudTools.getExtractFolder( caseObj.getCaseId() );

        CUser caseCreator = caseObj.getCaseCreator();
        caseCreator = caseCreator != null ? caseCreator : m_currentUser;

        for ( String imageUUID : listOfCadcamCases.keySet() )
        {
            // Find the already imported image of this cadcam case
            CImage existingCadcamCaseImage = findExistingImageByUUID( imageUUID, cpatient );

            if ( existingCadcamCaseImage != null )
            {
                String caseZipFilename = listOfCadcamCases.get( imageUUID );

                // Fetch the existing original models of the case
                HashMap<String, CImage> originalModels = fetchExistingModelsRelatedToCadCamCase( existingCadcamCaseImage );

                m_ImagingServices3D.setPatient( cpatient );

                // Unzip the case archive into a subfolder named after the image UUID
                String caseZipPathAndFilename = path + FileTools.getFileSeparator() + caseZipFilename;

                String caseUnzipPath = path + FileTools.getFileSeparator() + "cadcam_imports" + FileTools.getFileSeparator() + imageUUID;
                File caseUnzipDir = new File( caseUnzipPath );

                // If importing exact same case a second time, add a date time suffix to qualify a new import.
                if ( caseUnzipDir.exists() )
                {
                    caseUnzipPath = caseUnzipPath + ( new Date() ).getTime();
                    caseUnzipDir = new File( caseUnzipPath );
                }

                if ( !isInsideFolder( path, new File( caseZipPathAndFilename ) ) || !isInsideFolder( path + FileTools.getFileSeparator() + "cadcam_imports", caseUnzipDir ) )
                {
                    RxLogWriter.LOG.info( "Cloud: cad/cam case location outside of package folder for UUID " + imageUUID );
                    continue;
                }

                caseUnzipDir.mkdirs();
                try
                {
                    FileTools.unZipFile( caseZipPathAndFilename, caseUnzipDir.getAbsolutePath() + FileTools.getFileSeparator() );
                }
                catch ( Exception e )
                {
                    RxLogWriter.LOG.info( "Cloud: cad/cam case unzip failed: " + e.getMessage() );
                }
                int maxDepth = 6;
                ArrayList<File> stlFiles = lookForCadcamModels( caseUnzipDir, 0, maxDepth, ".stl" );
                ArrayList<File> plyFiles = lookForCadcamModels( caseUnzipDir, 0, maxDepth, ".ply" );

                ArrayList<File> modelFiles = ( plyFiles != null && !plyFiles.isEmpty() ? plyFiles : stlFiles );
                String scanId = existingCadcamCaseImage.getStringAttrib( 1101 );

                // Import the models found in "stl" folders
                if ( modelFiles.size() > 0 )
                {
                    for ( File stlImage : modelFiles )
                    {
                        File parentDir = stlImage.getParentFile();
                        if ( parentDir != null )
                        {
                            String parentDirName = parentDir.getName();
                            if ( !parentDirName.trim().equalsIgnoreCase( "stl" ) )
                                continue;
                        }
                        int runningMode = 4;

                        int stlType = CadCamImporter.getFiletypeByName( stlImage.getName() );
                        String filenameWithoutSuffix = getFilenameWithoutSuffix( stlImage.getName() ).toLowerCase();

                        CImage origStlCImage = originalModels.get( filenameWithoutSuffix );
                        String origStlMd5 = null;

                        LinkedList<ImageAttrib> oldCloudIdAttribs = new LinkedList<ImageAttrib>();

                        if ( origStlCImage != null )
                        {
                            try
                            {
                                origStlMd5 = m_ImagingProxy.getFileMD5OnServer( origStlCImage.getStringAttrib( 1 ) );

                                // Fetch also updated and inactivated cloud id attributes.
                                oldCloudIdAttribs.addAll( getImageAttribsOfType( 105, origStlCImage.getImageID(), null, 0, true, true ) ); // pre-fetch possibly existing cloud atribs
                            }
                            catch ( Exception e )
                            {
                                RxLogWriter.LOG.info( "Cluod, CAD/CAM import: Original STL file MD5 check from server failed: " + e.getMessage() );
                                RxLogWriter.LOG.catching( e );
                            }
                        }

                        CImage importedSTL = CadCamImporter.import3DModel( m_App, cpatient, existingCadcamCaseImage, origStlCImage, origStlMd5, stlImage, stlImage.getName(), stlType, scanId, runningMode );

                        if ( importedSTL != null )
                        {
                            ImageAttrib existingCloudAttrib = null;

                            if ( oldCloudIdAttribs != null )
                            {
                                for ( ImageAttrib oldCloudAttrib : oldCloudIdAttribs )
                                {
                                    try
                                    {
                                        if ( oldCloudAttrib != null )
                                        {
                                            oldCloudAttrib.setImageID( importedSTL.getImageID() );
                                            oldCloudAttrib = m_ImagingProxy.updateImageAttrib( null, oldCloudAttrib );

                                            if ( oldCloudAttrib.getStatus() == 1 )
                                            {
                                                existingCloudAttrib = oldCloudAttrib;
                                            }
                                        }
                                    }
                                    catch ( Exception e )
                                    {
                                        RxLogWriter.LOG.catching( e );
                                    }
                                }
                            }

                            // Fix/add cloud ID attribute and update image. If previous attrib exists, update the old one instead of adding a new one.
                            ImageAttrib cloudAttrib = ensureCloudIdAttribExists( null, importedSTL.getImageID(), caseObj );

                            try
                            {
                                if ( cloudAttrib != null )
                                    cloudAttrib = m_ImagingProxy.updateImageAttrib( existingCloudAttrib, cloudAttrib );
                            }
                            catch ( Exception e )
                            {
                                RxLogWriter.LOG.catching( e );
                            }

                            importedSTL.replaceAttribute( cloudAttrib );

                            try
                            {
                                if ( caseCreator != null )
                                    importedSTL.getImageInfo().setUpdatedBy( caseCreator.getPersonID() );

                                importedSTL = m_ImagingProxy.updateImage( importedSTL );
                            }
                            catch ( Exception e1 )
                            {
                                RxLogWriter.LOG.catching( e1 );
                            }
                        }
                        else
                        {
                            RxLogWriter.LOG.info( "Cloud: Exception: Importing STL file failed." );
                        }
                    }
                }
                else
                {
                    RxLogWriter.LOG.info( "No STL files found for CAD/CAM case " + scanId );
                }

                // Delete temporary imported files and folders
                if ( !FileTools.deleteAllFiles( caseUnzipDir ) )
                    RxLogWriter.LOG.info( "Failed to delete Cloud cad/cam import dir " + caseUnzipDir.getAbsolutePath() );
            }
            else
            {
                RxLogWriter.LOG.info( "Cloud import for cad/cam STls failed, no matching image found for UUID " + imageUUID );
            }
        }

        //
        // Delete temporary cad case archives when not needed anymore
        //

        for ( String imageUUID : listOfCadcamCases.keySet() )
        {
            String caseZipFilename = listOfCadcamCases.get( imageUUID );
            String caseZipPathAndFilename = path + FileTools.getFileSeparator() + caseZipFilename;
            File caseZipDir = new File( caseZipPathAndFilename );
            if ( !isInsideFolder( path, caseZipDir ) )
            {
                RxLogWriter.LOG.info( "Cloud: cad/cam case file outside of package folder not deleted: " + caseZipFilename );
                continue;
            }
            if ( !FileTools.deleteAllFiles( caseZipDir ) )
                RxLogWriter.LOG.info( "Failed to delete Cloud cad/cam case file " + caseZipDir.getAbsolutePath() );
        }
    }

}
