package torrotor.renderer;

public class RendererRendParams
{
  public double m_pixelSize;
  public int m_panthickness;
  public int m_panWidth;
  public int m_panHeight;
  public boolean m_preview;
  public int m_rendMode;
  public boolean m_sliceData;
  public RendPreset m_preset;
  private int m_TargetWidth;
  private int m_TargetHeight;
  public double m_sharpen = 0;
  public double m_scaleFactor = 1;
  
  public RendererRendParams()
  {
    // Every params object gets a fresh preset, so m_preset is non-null after construction and
    // toString can rely on it.
    m_preset = new RendPreset();
    // The render mode is the preset mode offset by 2. With the default mode 0 it starts at 2.
    m_rendMode = m_preset.mode + 2;
  }

  @Override
  public String toString()
  {
    String s = (String.format(
      "RendererRendParams pan[%d,%d,%d], targetSize: [%d,%d],rendMode:%d, preset:%s",
                               m_panWidth, m_panHeight, m_panthickness, 
                               m_TargetWidth, m_TargetHeight,
                               m_rendMode,m_preset.valuesToString()));
    return s;
  }
  
  /**
   * Sets the target size for the rendered image.
   * 
   * @param width
   *          The target width.
   * @param height
   *          The target height.
   */
  public void setTargetSize(int width, int height)
  {
    // Width is set directly, while height goes through setTargetHeight.
    this.m_TargetWidth = width;
    setTargetHeight(height);
  }
  
  /**
   * Gets the target height.
   */
  public int getTargetHeight()
  {
    return m_TargetHeight;
  }

  /**
   * Sets the target height.
   */
  public void setTargetHeight(int m_TargerHeight)
  {
    this.m_TargetHeight = m_TargerHeight;
  }
  
  /**
   * Gets the target width.
   */
  public int getTargetWidth()
  {
    return m_TargetWidth;
  }
  
}
