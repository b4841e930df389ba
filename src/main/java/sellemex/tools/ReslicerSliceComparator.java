/*
 * Orders CDecodedImage objects by the integer value of their CImage.AT_RESLICER_SLICE attribute,
 * with the highest slice first. Nulls, objects of other types, and images missing the attribute
 * compare as equal.
 */
package sellemex.tools;

import java.util.Comparator;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;

/**
 *
 * Compare slices in reslicer to sort layer idx.
 *
 */
public class ReslicerSliceComparator implements Comparator
{
    // Constructors:
	//--------------
    public ReslicerSliceComparator()
    {

    }

    @Override
    public int compare(Object o1, Object o2)
    {
        int result=0;

        // Any null or non-CDecodedImage argument returns 0 at once, before any attribute is read.
        if	(	o1 == null ||
                o2 == null ||
                !(o1 instanceof CDecodedImage) ||
                !(o2 instanceof CDecodedImage))
        {
            return result;
        }

        //It get the image instances.
        final CDecodedImage cdimage1 = (CDecodedImage) o1;
        final CDecodedImage cdimage2 = (CDecodedImage) o2;

        //It get the current layer index.
        final ImageAttrib layerAttrib1 = cdimage1.getCImage().getAttrib(CImage.AT_RESLICER_SLICE);
        final ImageAttrib layerAttrib2 = cdimage2.getCImage().getAttrib(CImage.AT_RESLICER_SLICE);

        // If the indexes are set
        if(	layerAttrib1 != null && layerAttrib2 != null )
        {
            final int layer1 = layerAttrib1.getIntValue();
            final int layer2 = layerAttrib2.getIntValue();

            if(layer1 == layer2)
            {
                result = 0;
            }
            else if(layer1 > layer2)
            {
                // Gives descending order: layers 5 and 2 give -1, so slice 5 sorts ahead of slice
                // 2.
                result = -1;
            }
            else
            {
                result = 1;
            }
        }

        return result;
    }
}
