/*
 * Records an STL file together with a CImage, a checksum string and a path or file name; one
 * constructor copies the image attributes into a new list, the others store what they are given.
 */
package sellemex.cadcam;

import java.util.LinkedList;

import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;

public class ExistingStlFile {
    CImage origStlCimage;        //!<CImage associated with the stl file, if any

    String    origStlMd5;
    String stlFilePath;
    String stlFileName;

    public ExistingStlFile()
    {
    	
    }
    
    public ExistingStlFile(CImage origStlCimage, String origStlMd5, String stlFilePath) {
        this.origStlCimage = origStlCimage;
        this.origStlMd5= origStlMd5;
        this.stlFilePath = stlFilePath;
    }

    /**
     * Copies each ImageAttrib through its copy constructor into a new list, so adding or removing
     * source attributes later leaves this list unchanged; the info and params objects are passed
     * on as they are. Sets only the file name, leaving path and checksum null, and cimage must not
     * be null.
     */
    public ExistingStlFile(CImage cimage, String stlFileName) {
        LinkedList<ImageAttrib> origAttribs = cimage.getAttributes();
        LinkedList<ImageAttrib> copyAttribs = new LinkedList<ImageAttrib>();
        for (ImageAttrib attrib: origAttribs)
            copyAttribs.add(new ImageAttrib(attrib));
        origStlCimage = new CImage(cimage.getImageInfo(), cimage.getImageParams(), copyAttribs);
        this.stlFileName = stlFileName;
    }

    public CImage getOrigStlCimage() {
        return origStlCimage;
    }

    public void setOrigStlCimage(CImage origStlCimage) {
        this.origStlCimage = origStlCimage;
    }

    public String getOrigStlMd5() {
        return origStlMd5;
    }

    public void setOrigStlMd5(String origStlMd5) {
        this.origStlMd5 = origStlMd5;
    }

    public String getStlFilePath() {
        return stlFilePath;
    }

    public void setStlFilePath(String stlFilePath) {
        this.stlFilePath = stlFilePath;
    }

    public String getStlFileName() {
        return stlFileName;
    }

    public void setStlFileName(String stlFileName) {
        this.stlFileName = stlFileName;
    }
}
