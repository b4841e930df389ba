/*
 * Bundles four print flags set by the constructor, whose parameter order differs from the field
 * order.
 */
package torrotor.panoramic;

public class PrintOptions {
    public boolean m_ColorOption;
    public boolean m_Wysiwyg;
    public boolean m_LargeFonts;
    public boolean m_HighResolution;
    public PrintOptions(boolean colorImg, boolean hires, boolean largeFonts, boolean showAsOnScreen) {
        this.m_ColorOption = colorImg;
        this.m_HighResolution = hires;
        this.m_LargeFonts = largeFonts;
        this.m_Wysiwyg = showAsOnScreen;
    }
}
