/*
 * Serializable record of an upper and a lower jaw 4x4 matrix plus an elapsed time, mapped by
 * Simple XML annotations to UpperJaw and LowerJaw elements and an ElapsedTime attribute.
 */
package sellemex.types;

import java.io.Serializable;

import javax.vecmath.Matrix4d;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@Element(name = "Pose")
public class Pose implements Serializable
{
   private static final long serialVersionUID = 1L;

   @Element(name = "UpperJaw")
   public Matrix4d           m_UpperMat;

   @Element(name = "LowerJaw")
   public Matrix4d           m_LowerMat;

   @Attribute(name = "ElapsedTime")
   public double             m_time;

   public Pose()
   {

   }

   /**
    * Copies both matrices, so later edits to the caller's objects do not change this pose.
    */
   public Pose(Matrix4d upperMat, Matrix4d lowerMat, double time)
   {
      m_UpperMat = new Matrix4d(upperMat);
      m_LowerMat = new Matrix4d(lowerMat);
      m_time = time;
   }

   public void setUpperMat(Matrix4d upperMat)
   {
      m_UpperMat = new Matrix4d(upperMat);
   }

   /**
    * Returns the stored matrix itself, not a copy, so edits made through it change the pose.
    */
   public Matrix4d getUpperMat()
   {
      return m_UpperMat;
   }

   public void setLowerMat(Matrix4d lowerMat)
   {
      m_LowerMat = new Matrix4d(lowerMat);
   }

   public Matrix4d getLowerMat()
   {
      return m_LowerMat;
   }

   public void setTime(double time)
   {
      m_time = time;
   }

   public double getTime()
   {
      return m_time;
   }

}
