/*
 * Listener that is told a CBoneSegment's transform changed and that reports which kind of panel it
 * is.
 */
package sellemex.cloud;

import sellemex.types.CBoneSegment;

public interface ISegmentChangeListener {

    public enum SegmentListenerType {
	SurgerySlicePanel, RayTracingPanel, Other
    };

    public SegmentListenerType getListenerType();

    public void segmentTransformChanged(final CBoneSegment a_seg);
}
