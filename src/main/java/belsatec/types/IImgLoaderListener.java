/*
 * Callback that receives the total image count and the number loaded so far.
 */
package belsatec.types;

public interface IImgLoaderListener
{
    public void setNumImages(int numImages);
    public void setNumImagesLoaded(int numImagesLoaded);
}
