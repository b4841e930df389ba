/*
 * Smile design operations: export a project or STL to a path, import a case file, set the
 * selection, and list the viewed images.
 */
package sellemex.iclient;

import java.util.LinkedList;

import sellemex.types.CDecodedImage;

public interface ISmileDesignServices {
    public abstract void exportAsSmileDesignProject(String toPath);

    public abstract LinkedList<CDecodedImage> getViewedImages();

    public void setSelected();

    public void setSelectedWithImage(CDecodedImage cdImage);

    public void exportSTL(String filePath);

    public void importCaseFile();
}
