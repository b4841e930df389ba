package renvitec.smiledesign;

import renvitec.smiledesign.controllers.SDRenderingHints;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import belsatec.ui.ImageControlHandler;

import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;

/**
 * Static helpers that render a TeethHolder into ARGB BufferedImages, sometimes over the display
 * image of a CDecodedImage.
 */
public class SmileDesignImageGenerator
{

   public static BufferedImage getAnnotationsImage(CDecodedImage current, ImageControlHandler imageControlHandler)
   {
      BufferedImage img = null;

      return img;
   }


   /**
    * Draws the display image, then a copy of the teeth at view scale 0.1 limited by the smile
    * area, and crops around the teeth. Returns null when th is null, although the background is
    * still rendered first.
    */
   public static BufferedImage getSmileImage(CDecodedImage current, TeethHolder th, SmileArea sa)
   {
      BufferedImage img = null;

      BufferedImage disp = current.getDisplayImage(true);
      BufferedImage burned = new BufferedImage(disp.getWidth(), disp.getHeight(),
         BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2 = burned.createGraphics();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
      g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
      g2.drawImage(disp, 0, 0, null);
      g2.setClip(0, 0, disp.getWidth(), disp.getHeight());

      Rectangle rect = new Rectangle(0, 0, disp.getWidth(), disp.getHeight());

      if (th != null)
      {
         // Everything below changes the copy, not the caller's th.
         th = th.copy();
         th.setViewScale(0.1);
         th.setOutlineStyle(false);
         th.setAnnotations(false);
         th.setToothEditEnabled(false);
         th.setShowEmptyBoxes(false);
         th.setSmileArea(sa);
         th.calcBoxPoints();

         if (th != null)
            th.draw(g2, rect, 0.1);
      }

      g2.dispose();

      img = burned;

      if (th != null)
      {
         Rectangle r = th.getBoundBox();
         double ps = th.getCaliber();

         // The margin scales with the caliber. A caliber of 0.01 gives 20 px on the left and top,
         // 20 on the right (width +40) and 40 below (height +60).
         r.x -= ps * 20 * 100;
         r.y -= ps * 20 * 100;
         r.height += ps * 60 * 100;
         r.width += ps * 40 * 100;

         RxLogWriter.LOG.debug("getSmileImage: crop: pos:(" + r.x + "," + r.y + "), size:(" + r.width
         + "," + r.height + ")");

         // The crop is given as r's top-left and bottom-right corners.
         img = ImageTools.cropImage(burned, r.x, r.y, r.x + r.width, r.y + r.height, true);
      }
      else
         img = null;

      return img;
   }





   /**
    * The display image only sets the canvas size and is never drawn, so the teeth land on a
    * transparent background. The full-size canvas is returned, since the bound box is only logged.
    * Returns null when th is null.
    */
   public static BufferedImage getTeethImage(CDecodedImage current, TeethHolder th)
   {
      BufferedImage img = null;

      BufferedImage disp = current.getDisplayImage(true);
      BufferedImage burned = new BufferedImage(disp.getWidth(), disp.getHeight(),
         BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2 = burned.createGraphics();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      Rectangle rect = new Rectangle(0, 0, disp.getWidth(), disp.getHeight());

      if (th != null)
      {
         th = th.copy();
         th.setViewScale(0.1);
         th.setOutlineStyle(true);
         th.setAnnotations(true);
         th.setToothEditEnabled(false);
         th.setShowEmptyBoxes(false);
         th.setShowBoxes(true);
         th.setShowOutlines(true);
         th.setSimTransparency(0);
         th.setTransparency(0);
         th.setSmileArea(null);

         th.calcBoxPoints();

         if (th != null)
            th.draw(g2, rect, 1.0);
      }

      g2.dispose();

      img = burned;

      if (th != null)
      {
         Rectangle r = th.getBoundBox();

         RxLogWriter.LOG.debug("getSmileImage: crop: pos:(" + r.x + "," + r.y + "), size:(" + r.width
         + "," + r.height + ")");

      }
      else
         img = null;

      return img;
   }


   /**
    * Returns the display image even when th is null. Otherwise the teeth are drawn over it twice:
    * first outlines and boxes at view scale 1.0, then annotated boxes at 0.1.
    */
   public static BufferedImage getIntraImage(CDecodedImage current, TeethHolder th)
   {
      BufferedImage img = null;

      BufferedImage disp = current.getDisplayImage(true);
      BufferedImage burned = new BufferedImage(disp.getWidth(), disp.getHeight(),
         BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2 = burned.createGraphics();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      Rectangle rect = new Rectangle(0, 0, disp.getWidth(), disp.getHeight());

      g2.drawImage(disp, 0, 0, null);

      if (th != null)
      {
         th = th.copy();
         th.setVisible(true, true);
         th.setViewScale(1.0);
         th.setAnnotations(false);
         th.setToothEditEnabled(false);
         th.setShowEmptyBoxes(false);
         th.setShowBoxes(false);
         th.setShowOutlines(true);
         th.setSimTransparency(0);
         th.setTransparency(0);
         th.setSmileArea(null);

         th.calcBoxPoints();

         th.draw(g2, rect, 1.0);
         th.drawBoxes(g2, rect);
      }

      if (th != null)
      {
         // This pass copies the copy made above, so settings not reset here carry over from the
         // first pass.
         th = th.copy();
         th.setViewScale(0.1);
         th.setOutlineStyle(true);
         th.setAnnotations(true);
         th.setToothEditEnabled(false);
         th.setShowEmptyBoxes(false);
         th.setShowBoxes(true);
         th.setShowOutlines(true);
         th.setSimTransparency(0);
         th.setTransparency(0);
         th.setSmileArea(null);

         th.calcBoxPoints();

         if (th != null)
            th.draw(g2, rect, 1.0);
      }

      g2.dispose();

      img = burned;

      return img;
   }






   public static BufferedImage getTeethImage(TeethHolder th)
   {
      return getTeethImage(th, true, 0, 0, false);
   }



   /**
    * Fits to a height of 50 and renders photorealistically.
    */
   public static BufferedImage getTeethIconImage(TeethHolder th)
   {
      return getTeethImage(th, true, 0, 50, true);
   }


   /**
    * <p>get a image of the teeth. The size of the image is the size of the
    * rectangle containing all teeth. Some space will be added around the
    * teeth. The photorealistic parameter selects rendering parameters (true)
    * or simple shape parameters (false).</p>
    * @param th - the teeth to draw
    * @param prescale - reset the teeth scale before fitting
    * @param imageWidth - the known width of the image, or 0
    * @param imageHeight - the known height of the image, or 0
    * @param photorealistic boolean - render the teeth photorealistic (true) or shapes (false)
    * @return BufferedImage the image of all teeth
    */
   public static BufferedImage getTeethImage(TeethHolder th, boolean prescale, int imageWidth,
      int imageHeight, boolean photorealistic)
   {
      // th must be non-null. Settings go to a copy placed at (400,400) on a fixed 800x800 canvas.
      th = th.copy();
      th.setDefaultPosition();  // the correct scale must still be
      // garanteed by the prescale

      th.setLocation(new Point2D.Double(400, 400));
      th.m_forcemac  = false;

      th.setVisible(true);
      th.setOutlineStyle(true);
      th.setAnnotations(true);
      th.setToothEditEnabled(false);
      th.setShowEmptyBoxes(false);
      th.setShowBoxes(true);
      th.setShowOutlines(true);
      th.setSimTransparency(0);
      th.setTransparency(70);
      th.setSmileArea(null);

      th.calcBoxPoints();

      th.setTextFadeOut(false);
      th.setViewScale(1.0);

      if (photorealistic)
      {
         th.setSimTemp(50);
         th.setSimTransparency(70);
         th.setTransparency(30);
      }

      if (prescale) th.preScaleToScale(1/th.getScale());


      th.calcRotatePoint();

      th.setVisible(true);
      int visibles = 0;

      // If no teeth are visible, use the default visible set
      ArrayList<IControl> teethList = th.copy(th.getTeeth());

      for (IControl c : teethList)
         if (c.isVisible()) visibles++;

      if (visibles == 0) th.setDefaultVisibleSet();

      // recalculate all outline points
      th.updatePoints();


      // get the teeth bounding rect
      Rectangle bounds = th.getBoundsTeeth();

      double scaleFactor = 1;
      
      double scaleFactorX = 1.0; // no scaling
      double scaleFactorY = 1.0;

      // get scales for horizontal and vertical fit
      if (imageWidth > 0) scaleFactorX = imageWidth / (bounds.getWidth() - 10);
      // The fit leaves 10 px of slack. For example, a height of 50 against a bound height of 110
      // gives 50 / 100 = 0.5. With both sizes 0 the factor stays 1.
      if (imageHeight > 0) scaleFactorY = imageHeight / (bounds.getHeight() - 10);

      // get the scale factor to fit the teeth into the known rectangle
      scaleFactor = (imageWidth > 0 && imageHeight > 0) ? Math.min(scaleFactorX, scaleFactorY)
         : (imageWidth > 0 ? scaleFactorX : scaleFactorY);

      // redo the scaling
      th.preScaleToScale(scaleFactor);

      // update the teeth bounding rect
      bounds = th.getBoundsTeeth();

      int width = (int) bounds.getWidth();
      int height = (int) bounds.getHeight();
      
      width = 800;
      height = 800;
      
      // allocate the image
      BufferedImage burned = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2 = burned.createGraphics();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      Rectangle rect = new Rectangle(width, height);


      // draw the teeth
      if (photorealistic)
         th.drawPhotorealistic(g2);
      else
         th.drawSimpleShapeStyle(g2, rect, false);

      g2.dispose();

      // Adds a 2 px margin and clamps the origin at 0. The far edge is pulled back when it passes
      // the canvas.
      int x0 = bounds.x - 2;
      if (x0 < 0) x0 = 0;
      int y0 = bounds.y - 2;
      if (y0 < 0) y0 = 0;
      int wx = x0 + bounds.width + 2;
      if (wx > burned.getWidth()) wx = burned.getWidth();
      int wy = y0 + bounds.height + 2;
      if (wy > burned.getHeight()) wy = burned.getHeight();

      BufferedImage cropped = burned;

      // If the clamped extent is 1 px or less, the whole uncropped canvas is returned.
      if (x0 >= 0 && y0 >= 0 && wx > 1 && wy > 1)
      {
         cropped = ImageTools.cropImage(burned, x0, y0, wx, wy, true);
      }


      int h = imageHeight > 0 ? imageHeight : cropped.getHeight();
      int w = imageWidth > 0 ? imageWidth : cropped.getWidth();

      return cropped;
   }


   /**
    * <p>get a image of the teeth, including their texts. The size of the image
    * is the size of the rectangle containing all teeth. Some space will be added
    * around the teeth. The photorealistic parameter selects rendering parameters
    * (true) or simple shape parameters (false).</p>
    * @param th - the teeth to draw
    * @param prescale - reset the teeth scale before fitting
    * @param imageWidth - the known width of the image
    * @param imageHeight - the known height of the image
    * @param photorealistic boolean - render the teeth photorealistic (true) or shapes (false)
    * @return BufferedImage the image of all teeth
    */
   public static BufferedImage getTeethImage2(TeethHolder th, boolean prescale, int imageWidth,
      int imageHeight, boolean photorealistic)
   {
      // allocate the image
      BufferedImage burned = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
      // imageWidth and imageHeight must be positive, because BufferedImage rejects a zero or
      // negative size. th must be non-null.
      Graphics2D g2 = burned.createGraphics();
      SDRenderingHints.setRenderingHints(g2);
      g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
      Rectangle rect = new Rectangle(imageWidth, imageHeight);



      th.getInitScale();
      th.getScale();
      th = th.copy();
      th.setToothEditEnabled(false);
      th.setDefaultPosition();  // the correct scale must still be
      // garanteed by the prescale

      th.setLocation(new Point2D.Double(imageWidth/2, imageWidth/2));
      th.m_forcemac  = false;

      th.setOutlineStyle(true);
      th.setAnnotations(true);
      th.setToothEditEnabled(false);
      th.setShowEmptyBoxes(false);
      th.setShowBoxes(true);
      th.setShowOutlines(true);
      th.setSimTransparency(0);
      th.setTransparency(0);
      th.setSmileArea(null);

      th.calcBoxPoints();

      th.setTextFadeOut(false);
      th.setViewScale(0.5);
      
      th.setOutlineStyle(Color.DARK_GRAY);

      if (photorealistic)
      {
         th.setSimTemp(50);
         th.setSimTransparency(70);
         th.setTransparency(30);
      }

      if (prescale) th.preScaleToScale(1/th.getScale());


      th.calcRotatePoint();

      th.setVisible(true);
      int visibles = 0;

      // If no teeth are visible, use the default visible set
      ArrayList<IControl> teethList = th.copy(th.getTeeth());

      for (IControl c : teethList)
         if (c.isVisible()) visibles++;

      if (visibles == 0) th.setDefaultVisibleSet();

      // recalculate all outline points
      th.updatePoints();

      // First pass, on the requested canvas. Its image is discarded and serves only to reach the
      // bounds below.
      if (photorealistic)
         th.drawPhotorealistic(g2);
      else
         th.drawSimpleShapeStyle(g2, rect, true);


      // get the teeth bounding rect
      Rectangle bounds = th.getBoundsTeethWithText();

      g2.dispose();

      // redo the scaling
      burned = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
      g2 = burned.createGraphics();
      SDRenderingHints.setRenderingHints(g2);

      bounds = th.getBoundsTeethWithText();

      double scaleFactor = 1;
      double scaleFactorX = 1.0; // no scaling
      double scaleFactorY = 1.0;

      // get scales for horizontal and vertical fit
      scaleFactorX = (imageWidth-10) / bounds.getWidth();
      // The smaller factor keeps both dimensions inside a 10 px slack. For a 400x300 canvas and
      // bounds of 780x390: 390/780 = 0.5 and 290/390 ≈ 0.74, so 0.5 is used.
      scaleFactorY = (imageHeight-10) / bounds.getHeight();

      // get the scale factor to fit the teeth into the known rectangle
      scaleFactor = Math.min(scaleFactorX, scaleFactorY);

      // redo the scaling
      th.preScaleToScale(scaleFactor);


      if (photorealistic)
         th.drawPhotorealistic(g2);
      else
         th.drawSimpleShapeStyle(g2, rect, false);

      // update the teeth bounding rect
      bounds = th.getBoundsTeethWithText();

      g2.dispose();

      // The final canvas takes the bounds, which already reflect the rescale, with the crop's
      // 10 px margin, and reaches their bottom edge, as the vertical position is kept below.
      int width = (int) bounds.getWidth() + 20;
      int height = (int) bounds.getMaxY() + 10;

      // redo the scaling
      burned = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      g2 = burned.createGraphics();
      SDRenderingHints.setRenderingHints(g2);
      rect = new Rectangle(width, height);

      // Re-centres horizontally on the new width and keeps the vertical position.
      th.setViewScale(0.9);
      Point2D loc = th.getLocation();
      loc.setLocation(width/2, loc.getY());
      th.setLocation(loc);

      if (photorealistic)
         th.drawPhotorealistic(g2);
      else
      {
         th.drawSimpleShapeStyle(g2, rect, true);
         th.drawBoxes(g2, rect);
      }

      // update the teeth bounding rect
      bounds = th.getBoundsTeethWithText();
      g2.dispose();



      // Adds a 10 px margin before and 20 px of extent after the text-inclusive bounds, clamped to
      // the canvas as in getTeethImage.
      int x0 = bounds.x - 10;
      if (x0 < 0) x0 = 0;
      int y0 = bounds.y - 10;
      if (y0 < 0) y0 = 0;
      int wx = x0 + bounds.width + 20;
      if (wx > burned.getWidth()) wx = burned.getWidth();
      int wy = y0 + bounds.height + 20;
      if (wy > burned.getHeight()) wy = burned.getHeight();

      BufferedImage cropped = burned;

      if (x0 >= 0 && y0 >= 0 && wx > 1 && wy > 1)
      {
         cropped = ImageTools.cropImage(burned, x0, y0, wx, wy, true);
      }


      int h = imageHeight > 0 ? imageHeight : cropped.getHeight();
      int w = imageWidth > 0 ? imageWidth : cropped.getWidth();

      return cropped;
   }



   /**
    * Builds a translation that moves the transformed y of the origin and the transformed x of the
    * bottom-left corner (0, height) to zero.
    */
   private AffineTransform findTranslation(AffineTransform at, BufferedImage bi)
   {
      Point2D p2din, p2dout;

      p2din = new Point2D.Double(0.0, 0.0);
      p2dout = at.transform(p2din, null);
      double ytrans = p2dout.getY();

      p2din = new Point2D.Double(0, bi.getHeight());
      p2dout = at.transform(p2din, null);
      double xtrans = p2dout.getX();

      AffineTransform tat = new AffineTransform();
      tat.translate(-xtrans, -ytrans);
      return tat;
   }



   public static Rectangle getLargestRectangle(double imageWidth, double imageHeight,
      double rotAngDeg, int type)
   {
      Rectangle rect = null;

      // Folds any angle into [0, 180). For example -30 % 180 = -30, plus 360 is 330, and % 180
      // gives 150. Opposite rotations then share one result.
      double rotateAngleDeg = rotAngDeg % 180;
      if (rotateAngleDeg < 0)
      {
         rotateAngleDeg += 360.0;
         rotateAngleDeg %= 180;
      }


      double imgWidth = imageWidth;
      double imgHeight = imageHeight;

      // Rect takes integer values
      if ((rotateAngleDeg == 0) || (rotateAngleDeg == 180))
      {
         rect = new Rectangle(0, 0, (int) (imgWidth), (int) (imgHeight));
      }
      else if (rotateAngleDeg == 90)
      {
         rect = new Rectangle(0, 0, (int) (imgHeight), (int) (imgWidth));
      }
      else
      {
         // Mirrors angles above 90 about 90, so 150 is handled as 30. A rotation and its mirror
         // give a box of the same size.
         if (rotateAngleDeg > 90)
            rotateAngleDeg = -(rotateAngleDeg - 90.0)+90.0;


         double rotateAngle = Math.toRadians(rotateAngleDeg);
         double sinRotAng = Math.sin(rotateAngle);
         double cosRotAng = Math.cos(rotateAngle);
         double tanRotAng = Math.tan(rotateAngle);

         // Corners of the bounding box of the image rotated by the angle, with the origin at the
         // box's top-left. For a 100x50 image at 30 degrees: x1 = 25, x2 = 111.6, y2 = 50, x3 =
         // 86.6, y3 = 93.3, and the centre is (55.8, 46.65).
         double x1 = 0 + (imgHeight * sinRotAng);
         double y1 = 0;

         double x2 = x1 + (imgWidth * cosRotAng);
         double y2 = 0 + (imgWidth * sinRotAng);

         double x3 = x2 - x1;
         double y3 = y2 + (imgHeight * cosRotAng);

         double x4 = 0;
         double y4 = y3 - y2;

         double midx = x2 / 2.0;
         double midy = y3 / 2.0;

         //  For max. area of fit rect., form a relation
         //  between image physical dimensions and fit rect midpoint

         double imgAngle = Math.atan(imgHeight / imgWidth);
         double imgRotAngle = Math.atan(imgWidth / imgHeight);

         double tanImgAng = Math.tan(imgAngle);
         double tanImgRotAng = Math.tan(imgRotAngle);

         // ibx1 and ibx2 are where lines through the centre, with slopes -h/w and -w/h, cross y =
         // 0.
         double ibx1 = midx + (midy / tanImgAng);    // x1
         double ibx2 = midx + (midy * tanImgAng);    // x2

         // The edge from (x1,0) to (x2,y2) has slope tan(angle) and passes through (x1,0), so b =
         // -tan(angle) * x1.
         double m = y2 / x3;
         double b = tanRotAng * -x1;

         double B = -(imgHeight / imgWidth);
         double A = tanImgAng * ibx1;
         // Intersects each centre line with that edge. Each intersection is one corner of a
         // candidate rectangle, and mirroring it through the centre gives the other corner.
         double ix1 = (A - b) / (m - B);
         double iy1 = (m * ix1) + b;

         B = -(imgWidth / imgHeight);
         A = tanImgRotAng * ibx2;
         double ix2 = (A - b) / (m - B);
         double iy2 = (m * ix2) + b;


         double radx1 = Math.abs(midx - ix1);
         double rady1 = Math.abs(midy - iy1);

         double radx2 = Math.abs(midx - ix2);
         double rady2 = Math.abs(midy - iy2);

         double area1 = radx1 * rady1;
         double area2 = radx2 * rady2;

         Rectangle rect1 = new Rectangle((int) Math.round(midx - radx1), (int) Math.round(midy - rady1),
            (int) Math.round(radx1 * 2), (int) Math.round(rady1 * 2));

         Rectangle rect2 = new Rectangle((int) Math.round(midx - radx2), (int) Math.round(midy - rady2),
            (int) Math.round(radx2 * 2), (int) Math.round(rady2 * 2));


         // Any type other than 0 to 3 leaves rect null for angles that are not multiples of 90.
         switch(type)
         {
         case 0:
            // selecting rect having max. area
            rect = (area1 > area2) ? rect1 : rect2;
            break;

         case 1:
            // selecting rect having min. area
            rect = (area1 < area2) ? rect1 : rect2;
            break;

         case 2:
            // selecting rect having max. horizontal dimension
            rect = (radx1 > radx2) ? rect1 : rect2;
            break;

         case 3:
            // selecting rect having max. vertical dimension
            rect = (rady1 > rady2) ? rect1 : rect2;
            break;
         }
      }

      return rect;
   }
}
