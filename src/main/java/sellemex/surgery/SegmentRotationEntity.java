package sellemex.surgery;

public class SegmentRotationEntity {
}
