package belsatec.ui;

import java.util.LinkedList;

import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;

/**
 * Told when the image frame's list of images or its study changes.
 */
public interface IImageFrameListener
{
    public void imageListChanged(LinkedList<CDecodedImage> imageList);

    public void studyChanged(CStudy study);
}
