package sellemex.cadcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * The CAD/CAM order form's tooth map loads one picture per tooth; a tooth whose picture is absent
 * gets a blank icon of the asked size instead of failing the form.
 */
public class ToothTest {

    @Test
    public void missingPicturesGiveBlankIconsOfTheAskedSize() {
        Tooth tooth = new Tooth(null, 11, 0, 0);
        tooth.loadIcons(null, null, null, null, 22);
        assertNotNull(tooth.getToothIcon());
        assertEquals(22, tooth.getToothIcon().getWidth());
        assertEquals(22, tooth.getPseudoIcon().getHeight());
    }
}
