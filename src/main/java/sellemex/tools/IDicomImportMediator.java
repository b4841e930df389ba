package sellemex.tools;

import sellemex.types.CDecodedImage;

/**
 *  Interface for loading DICOM images from files.
 */

public interface IDicomImportMediator {

    /**
     * Loads a 3D image from the given file.
     * 
     * @throws Exception
     */
    CDecodedImage load3DImageFromFile(String strImageName) throws Exception;
    
   
}
