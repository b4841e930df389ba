/*
 * A serializable set of rendering settings: name, mode, threshold, brightness, contrast, gamma,
 * transparency, overlay and plane flags, and pseudo-color control points with their colors.
 * Callers read and change it through plain getters and setters. Fields without an access modifier
 * can also be read directly by code in the same package, as RendererRendParams does with mode.
 * valuesToString condenses the main numeric settings into one line for logging.
 */
package torrotor.renderer;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;

import sellemex.tools.PseudoColors;

public class RendPreset implements Serializable
{
    private static final long serialVersionUID = 1L;
    public String m_Name;
    
    BufferedImage bi;
    int mode;
    boolean smoothing = false;
    int threshold = 1200;
    int brightness = 2000;
    int contrast = 3000;
    double gamma = 1.0;
    int transparency = 2;
    boolean overlay = false;
    int threshold2 = -1;
    int transparency2 = 0;

    Color overlay_color;
    boolean voibox = false;
    boolean xplane = false;
    boolean yplane = false;
    boolean zplane = false;
    boolean hidelines = false;
    boolean perspective = false;
    boolean builtin = true;
    /**
     * Each new preset gets its own call to the PseudoColors defaults for its control points and
     * colors.
     */
    Point2D[] pointArray = PseudoColors.getDefaultPseudoPointsFor3D();
    Color[] colorArray = PseudoColors.getDefaultPseudoColors();
    /**
     * Has no default, so getPoints returns null until setPoints has been called.
     */
    double[] points;
    
    public String getName()
    {
        return m_Name;
    }
  
    public void setName(String name)
    {
        m_Name = name;
    }
    
    public void setMode(int mode)
    {
    	this.mode = mode;
    }
    
    public int getMode() {
      return mode;
    }
    
    /**
     * Only the array reference is stored, so later changes the caller makes to the array show up
     * in this preset; setPoints and setColorArray behave the same way.
     */
    public void setPointArray(Point2D[] points)
    {
      pointArray = points;
    }

    public void setPoints(double[] points)
    {
      this.points = points;
    }

    public double[] getPoints()
    {
      return points;
    }

    public void setThreshold(int th)
    {
      threshold = th;
    }

    public int getThreshold()
    {
      return threshold;
    }

    public void setTransparency(int tr)
    {
      transparency = tr;
    }

    public int getTransparency()
    {
      return transparency;
    }

    public void setBrightness(int br)
    {
      brightness = br;
    }

    public int getBrightness()
    {
      return brightness;
    }

    public void setContrast(int cont)
    {
      contrast = cont;
    }

    public int getContrast()
    {
      return contrast;
    }

    public Color[] getColorArray()
    {
      return colorArray;
    }

    public void setColorArray(Color[] colorArray)
    {
      this.colorArray = colorArray;
    }
  
    public boolean getSmoothing()
    {
    	return smoothing;     
    }
    
    public void setSmoothing(boolean smoothing)
    {
    	this.smoothing = smoothing;     
    }
    
    public double getGamma()
    {
        return gamma;
    }
    
    public void setGamma(double gamma)
    {
      this.gamma = gamma;
    }

  public boolean getBuiltin()
  {
    return builtin;
  }

  public void setBuiltin(boolean builtin)
  {
    this.builtin = builtin;
  }

  /**
   * Gamma, smoothing and the flags are not included. With the defaults (mode 0) the result is
   * "mode: 0, B: 2000, C: 3000 T: 1200 Tran: 2  ".
   */
  public String valuesToString()
  {
    String str = String
        .format("mode: %d, B: %d, C: %d T: %d Tran: %d  ", getMode(),
            getBrightness(), getContrast(), getThreshold(), getTransparency());
    return str;
  }
}
