package sellemex.surgery;

public class SegmentPlanarIterator {
}
