/*
 * Checks that RxFileFilter accepts files by extension in any letter case. It also checks the
 * description built from a name and the extensions, with the extension list appended and after it
 * is switched off.
 */
package belsatec.uikit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * The file choosers of UITools list and filter files with RxFileFilter.
 */
public class RxFileFilterTest {

    @Test
    public void acceptsItsExtensionsInAnyCase() {
        RxFileFilter filter = new RxFileFilter();
        filter.addExtension("DCM");
        filter.addExtension("stl");
        assertTrue(filter.accept(new File("a.dcm")));
        assertTrue(filter.accept(new File("b.STL")));
        assertFalse(filter.accept(new File("c.jpg")));
        // A bare name that equals an extension, with no dot before it, is refused.
        assertFalse(filter.accept(new File("dcm")));
    }

    @Test
    public void describesItsExtensions() {
        RxFileFilter filter = new RxFileFilter(new String[] { "jpg", "png" }, "Images");
        // Each extension is shown as "*.ext", comma separated, in parentheses after the given
        // name.
        assertEquals("Images (*.jpg, *.png)", filter.getDescription());
        assertArrayEquals(new String[] { "*.jpg", "*.png" }, filter.getFilterExtensionListWithAsterisk());
        filter.setExtensionListInDescription(false);
        assertEquals("Images", filter.getDescription());
    }
}
