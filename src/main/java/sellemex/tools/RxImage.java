/*
 * Base for image helpers; it records an image's width, its height and the row stride of its
 * raster.
 */
package sellemex.tools;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

/**
 * class for other purpose image handling
 *
 */
public abstract class RxImage
{
    public int width;
    public int height;
    public int scanlineStride;

    public RxImage(BufferedImage image) 
    {

         width = image.getWidth();
         height = image.getHeight();
         // The stride defaults to the width and is replaced by the ComponentSampleModel's own
         // stride when the raster uses one.
         scanlineStride = width;

         WritableRaster raster = image.getRaster();
         SampleModel sm = raster.getSampleModel();

         if (sm instanceof ComponentSampleModel) 
         {
	        ComponentSampleModel csm = (ComponentSampleModel)sm;
	        scanlineStride = csm.getScanlineStride();
         }

    }

}
