/*
 * Checks that unmarshalling a flat object list for "insertImage" rebuilds the image's annotation
 * tree. An ImageInfo comes first, followed by annotations linked only by parent IDs. The chain 1,
 * 2, 3 must come back with annotation 3 under annotation 2, two levels below the root annotation
 * 1.
 */
package valritec.tools;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ralradex.types.SyncObject;
import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.typesg.Annotation;
import sellemex.typesg.ImageInfo;

public class SynchronizationMarshallingToolsTest {

	private static Annotation annotation(int id, int parentID) {
		Annotation annotation = new Annotation();
		annotation.setAnnotationID(id);
		annotation.setParentID(parentID);
		return annotation;
	}

	@Test
	public void imageKeepsAnAnnotationTwoLevelsBelowItsRoot() throws Exception {
		List<SyncObject> objects = new ArrayList<>();
		objects.add(new ImageInfo());
		// Parent ID 0 makes annotation 1 a root, while 2 names 1 as its parent and 3 names 2.
		objects.add(annotation(1, 0));
		objects.add(annotation(2, 1));
		objects.add(annotation(3, 2));

		CImage cimage = (CImage) SynchronizationMarshallingTools.unmarshallObjects(objects, "insertImage").get(0);
		// The image's first annotation is the root 1, and its first sub-annotation is 2, whose
		// single child must be 3.
		CAnnotation child = cimage.getCAnnotations().getFirst().getSubAnnotations().getFirst();
		assertEquals(1, child.getSubAnnotations().size());
		assertEquals(3, child.getSubAnnotations().getFirst().getAnnotationID());
	}
}
