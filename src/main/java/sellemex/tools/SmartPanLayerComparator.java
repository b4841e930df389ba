/*
 * Comparator that sorts CDecodedImage objects in ascending order of the integer value of their
 * CImage.AT_SMARTPAN_LAYER attribute.
 */
package sellemex.tools;

import java.util.Comparator;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;

/**
 * Orders decoded images by their layer attribute.
 */
public class SmartPanLayerComparator implements Comparator {

  public int compare(Object o1, Object o2) {
    // Nulls, other types and images without the attribute compare as equal to anything.
    if (o1 == null || o2 == null || !(o1 instanceof CDecodedImage)
        || !(o2 instanceof CDecodedImage)) {
      return 0;
    }
    CDecodedImage cdimage1 = (CDecodedImage) o1;
    CDecodedImage cdimage2 = (CDecodedImage) o2;
    ImageAttrib layerAttrib1 =
        cdimage1.getCImage().getAttrib(CImage.AT_SMARTPAN_LAYER);
    ImageAttrib layerAttrib2 =
        cdimage2.getCImage().getAttrib(CImage.AT_SMARTPAN_LAYER);
    if (layerAttrib1 == null || layerAttrib2 == null) {
      return 0;
    }
    int layer1 = layerAttrib1.getIntValue();
    int layer2 = layerAttrib2.getIntValue();
    if (layer1 == layer2) {
      return 0;
    }
    else if (layer1 < layer2) {
      return -1;
    }
    return 1;
  }

  /**
   * Equality is object identity, inherited from Object.
   */
  public boolean equals(Object obj) {
    return super.equals(obj);
  }

}
