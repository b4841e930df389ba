package sellemex.surgery;

public class SegmentTreeModel {
}
