package belsatec.types;

/**
 * Stores the settings for the flashlight.
 */
public class FlashlightSettings
{
    /**
     * The filter codes are plain ints. setFilterType accepts any value without checking it against
     * them.
     */
    public static final int OP_GAMMA = 0;
    public static final int OP_C_AND_B = 1;
    public static final int OP_INVERT = 2;
    public static final int OP_EQUALIZE = 3;
    public static final int OP_SHARPEN = 4;
    public static final int OP_EMBOSS = 5;

    /**
     * Defaults: gamma filter, gamma 1.5, contrast 25, brightness 0. The setters enforce no range.
     */
    private int m_nFilterType = OP_GAMMA;
    private double m_Gamma = 1.5;
    private int m_nContrast = 25;
    private int m_nBrightness = 0;

    /**
     * Gets the flashlight filter type
     * @return Flashlight filter type
     */
    public int getFilterType()
    {
        return m_nFilterType;
    }

    /**
     * Sets the filter by type
     * @param nFilter Filter type to set
     */
    public void setFilterType(int nFilter)
    {
        m_nFilterType = nFilter;
    }

    /**
     * Gets the value of Gamma
     * @return Value of Gamma
     */
    public double getGamma()
    {
        return m_Gamma;
    }

    /**
     * Sets the Gamma's value
     * @param dValue Value of Gamma to set
     */
    public void setGamma(double dValue)
    {
        m_Gamma = dValue;
    }

    /**
     * Gets the value of contrast
     * @return Value of contrast
     */
    public int getContrast()
    {
        return m_nContrast;
    }

    /**
     * Sets the light contrast
     * @param nValue Value of the contrast
     */
    public void setContrast(int nValue)
    {
        m_nContrast = nValue;
    }

    /**
     * Gets the value of brightness
     * @return Value of brightness
     */
    public int getBrightness()
    {
        return m_nBrightness;
    }

    /**
     * Sets the value of brightness
     * @param nValue Value of brightness
     */
    public void setBrightness(int nValue)
    {
        m_nBrightness = nValue;
    }
}
