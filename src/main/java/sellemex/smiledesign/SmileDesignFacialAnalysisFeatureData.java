package sellemex.smiledesign;

import java.awt.geom.Point2D;

/**
 * represents the information storage for a facial analysis feature position and size  
 * 
 *
 */

public class SmileDesignFacialAnalysisFeatureData{
   // positions of the face features
   // positions are specified by the x and y coordinates
   // these coordinates are specified in pixels, therefore they should be INTEGERS
   // but we can use float data, to simplify the user interface
   
   // eye position
   Point2D m_LeftEyePosition;       // coordinates of center of left eye
   Point2D m_RightEyePosition;      // coordinates of center of right eye
   Point2D m_MiddlePointPosition;   // this is arithmetical average of eye positions
   
   // bottom point of nose
   Point2D m_NosePointPosition; 
   
   // other features on the face
   Point2D m_LeftNosePosition;
   Point2D m_LeftNostrilPosition;
   Point2D m_RightNosePosition;
   Point2D m_RightNostrilPosition;
   Point2D m_UpperLipPosition;
   Point2D m_LowerLipPosition;
   Point2D m_UpperLowerLipPosition;
   
   // positions of the teeth on the face
   Point2D m_TeethLeftPosition;       // coordinates of left side of teeth
   Point2D m_TeethCenterPosition;     // coordinates of middle point between teeth
   Point2D m_TeethRightPosition;      // coordinates of right side of teeth
   Point2D m_TeethHolderPosition;
   
   // position of the upper and lower lips
   double m_UpperLipHeight;            // distance between the upper lip and nose
   double m_LowerLipHeight;            // distance between the lower lip and chin
   double m_UpperLowerLipHeight;       // distance between upper lip, and lower lip

   
   // teeth center line - it go from the eye line towards the nose line
   // it is specified as starting and ending point
   private double m_TeethCenterLineX0;   // starting x
   private double m_TeethCenterLineY0;   // starting y    
   private double m_TeethCenterLineX1;   // ending x
   private double m_TeethCenterLineY1;   // ending y
   
   /**
    * The defaults of 1.0 here and for the teeth holder scale act as neutral factors until a setter
    * runs.
    */
   double m_EyeWidth = 1.0;               // relative eye width when facial feature size is 1.0
   double m_VerticalAngle = 0.0;          // face vertical plane is perpendicular to camera direction when angle is 0.0, 
                                          // face is to the left when angle is negative, positive angle means that face is to right
   private double m_ToothWidth;
   private double m_UserSpecifiedNoseDistance;   // additional user specified nose point from original distance (usually in mm)
   private double m_TeethHolderScale = 1.0;
  
   // constructor
   public SmileDesignFacialAnalysisFeatureData() {
      // Every position starts at (0,0), so getters and toString work before any setter is called.
      m_LeftEyePosition = new Point2D.Double();
      m_RightEyePosition = new Point2D.Double();
      m_MiddlePointPosition = new Point2D.Double();
      m_NosePointPosition = new Point2D.Double();
      
      m_LeftNosePosition = new Point2D.Double();
      m_LeftNostrilPosition = new Point2D.Double();
      m_RightNosePosition = new Point2D.Double();
      m_RightNostrilPosition = new Point2D.Double();
      m_TeethLeftPosition = new Point2D.Double();
      m_TeethRightPosition = new Point2D.Double();
      m_TeethCenterPosition = new Point2D.Double();
      m_TeethHolderPosition = new Point2D.Double();
      m_UpperLipPosition = new Point2D.Double();
      m_LowerLipPosition = new Point2D.Double();
      m_UpperLowerLipPosition = new Point2D.Double();
   }
   
   /**
    * Create copy of point (name Point2D is abstract)
    * @param pnt point
    * @return point
    */
   private Point2D point(Point2D pnt){
      // Returns a fresh Point2D.Double, so stored points never share state with the caller's
      // objects. Null stays null.
      if (pnt == null) return null;
      else return new Point2D.Double(pnt.getX(), pnt.getY());
   }
   
   /**
    * Both arguments must be non-null. A null one makes the middle-point calculation throw.
    */
   public void setEyePosition(Point2D leftEyePosition, Point2D rightEyePosition) {
      // make sure that we do not change external object
      m_LeftEyePosition = point(leftEyePosition);
      m_RightEyePosition = point(rightEyePosition);
      // middle point is average of eye coordinates
      double mx = m_LeftEyePosition.getX() + m_RightEyePosition.getX();
      mx /= 2.0;
      double my = m_LeftEyePosition.getY() + m_RightEyePosition.getY();
      my /= 2.0;
      // Overwrites any middle point set earlier. A later setEyeMiddlePointPosition call replaces
      // it again.
      setEyeMiddlePointPosition(new Point2D.Double(mx, my));
   }
   
   /**
    * Left eye position
    * @return Left eye position
    */
   public Point2D getLeftEyePosition() {
      // Getters return copies, so changing the result does not change the stored position.
      return point(m_LeftEyePosition);
   }
   
   /**
    * Right eye position
    * @return right eye position
    */
   public Point2D getRightEyePosition() {
      return point(m_RightEyePosition);
           }
   
   /**
    * Get eye middle point
    * @return point
    */
   public Point2D getEyeMiddlePointPosition() {
      return point(m_MiddlePointPosition);
   }
   
   /**
    * set middle point of eyes (normally this information is not used)
    * @param middlePointPosition middle point
    */
   public void setEyeMiddlePointPosition(Point2D middlePointPosition) {
      m_MiddlePointPosition = point(middlePointPosition);
   }

   /**
    * Nose point (bottom point of nose)
    * @return point
    */
   public Point2D getNosePointPosition() {
      return point(m_NosePointPosition);
   }
   
   /**
    * Nose point (bottom point of nose)
    * @param pnt point
    */
   public void setNosePointPosition(Point2D pnt) {
      m_NosePointPosition = point(pnt);
   }

   /**
    * Get vertical angle in degree (looking from bottom), usually 0 to map directly to bottom  
    * @return angle in degree, can be negative and positive 
    */
   public double getVerticalAngle() {
      return m_VerticalAngle;
   }
   
   /**
    * Set vertical angle (looking from bottom)
    * @param angle in degree (negative when rotate left, positive when rotate right, should be less than 90 degrees)
    */
   public void setVerticalAngle(double angle) {
      // Stored as given. No range is checked here.
      m_VerticalAngle = angle;
   }
   
   /**
    * Get eye witdh (used to calculate face size in center line) 
    * @return witdh in mm
    */
   public double getEyeWidth() {
      return m_EyeWidth;
   }
   
   /**
    * Set eye width (used to calculate face size in center line)
    * @param distance In mm 
    */
   public void setEyeWidth(double distance) {
      // Stored as given. Zero or negative values are not rejected.
      m_EyeWidth = distance;
   }
   
   /**
    * Distance between upper lip and nose bottom
    * @return distance in mm
    */
   public double getUpperLipHeight() {
      return m_UpperLipHeight;
   }
   
   /**
    * Set distance between upper lip and nose bottom
    * @param distance in mm
    */
   public void setUpperLipHeight(double distance) {
      m_UpperLipHeight = distance;
   }
   
   /**
    * Get distance between lower lip and tip of chin
    * @return distance in mm
    */
   public double getLowerLipHeight() {
      return m_LowerLipHeight;
   }
   
   /**
    * Set distance between lower lip and tip of chin
    * @param distance in mm
    */
   public void setLowerLipHeight(double distance) {
      m_LowerLipHeight = distance;
   }

   /**
    * Get distance between upper lip and lower lip
    * @return distance in mm
    */
   public double getUpperLowerLipHeight() {
      return m_UpperLowerLipHeight;
   }
   
   /**
    * Set distance between upper lip and lower lip
    * @param distance in mm
    */
   public void setUpperLowerLipHeight(double distance) {
      m_UpperLowerLipHeight = distance;
   }
   
   /**
    * Get left position of nose wings
    * @return position
    */
   public Point2D getLeftNose() {
      return point(m_LeftNosePosition);
   }

   /**
    * Set left nose position
    * @param pnt position
    */
   public void setLeftNose(Point2D pnt) {
      m_LeftNosePosition = point(pnt);
   }
   
   /**
    * Get left top nose nostril position
    * @return position
    */
   public Point2D getLeftNostril() {
      return point(m_LeftNostrilPosition);
   }
   
   /**
    * Set top nose nostril position
    * @param pnt position
    */
   public void setLeftNostril(Point2D pnt) {
      m_LeftNostrilPosition = point(pnt);
   }

   /**
    * Get right position of nose wings
    * @return position
    */
   public Point2D getRightNose() {
      return point(m_RightNosePosition);
   }

   /**
    * Set right nose position
    * @param pnt position
    */
   public void setRightNose(Point2D pnt) {
      m_RightNosePosition = point(pnt);
   }
   
   /**
    * Get right top nose nostril position
    * @return position
    */
   public Point2D getRightNostril() {
      return point(m_RightNostrilPosition);
   }
   
   /**
    * Set top nose nostril position
    * @param pnt position
    */
   public void setRightNostril(Point2D pnt) {
      m_RightNostrilPosition = point(pnt);
   }

   /**
    * Get position of upper (top) lip
    * @return point
    */
   public Point2D getUpperLip() {
      return point(m_UpperLipPosition);
   }
   
   /**
    * Set upper lip position
    * @param pnt position
    */
   public void setUpperLip(Point2D pnt) {
      m_UpperLipPosition = point(pnt);
   }
   
   /**
    * Get position of lower (bottom) lip position
    * @return point
    */
   public Point2D getLowerLip() {
      return point(m_LowerLipPosition);
   }
   
   /**
    * Set lower lip position
    * @param pnt position
    */
   public void setLowerLip(Point2D pnt) {
      m_LowerLipPosition = point(pnt);
   }

   /**
    * Get position between upper and lower lip 
    * @return point
    */
   public Point2D getUpperLowerLip() {
      return point(m_UpperLowerLipPosition);
   }
   
   /**
    * Set upper lip, lower lip middle position
    * @param pnt point
    */
   public void setUpperLowerLip(Point2D pnt) {
      m_UpperLowerLipPosition = point(pnt);
   }
   
   /**
    * Tooth witdh
    * @return width
    */
   public double getToothWidth() {
      return m_ToothWidth;
   }
   
   /**
    * Set tooth width
    * @param toothWidth tooth width
    */
   public void setToothWidth(double toothWidth) {
      m_ToothWidth = toothWidth;
   }

   /**
    * Position of teech center
    * @return position
    */
   public Point2D getTeethCenter() {
      return point(m_TeethCenterPosition);
   }
   
   /**
    * Position of teech center
    * @param pnt position
    */
   public void setTeethCenter(Point2D pnt) {
      m_TeethCenterPosition = point(pnt);
   }

   
   /**
    * Left teeth position
    * @return position
    */
   public Point2D getLeftTeethPosition() {
      return point(m_TeethLeftPosition);
   }
   
   /**
    * Left teeth position
    * @param pnt position
    */
   public void setTeethLeft(Point2D pnt) {
      m_TeethLeftPosition = point(pnt);
   }
   
   /**
    * Right teeth position
    * @return position
    */
   public Point2D getRightTeethPosition() {
      return point(m_TeethRightPosition);
   }
   
   /**
    * Right teeth position
    * @param pnt position
    */
   public void setTeethRight(Point2D pnt) {
   m_TeethRightPosition = point(pnt);
   }
   
   
   public Point2D getTeethHolderPosition() {
      return point(m_TeethHolderPosition);
   }
   
   public void setTeethHolderPosition(Point2D pnt) {
      m_TeethHolderPosition = point(pnt);
   }

   public double getTeethHolderScale(){
      return m_TeethHolderScale;
   }
   
   /**
    * Stored as given. The default is 1.0.
    */
   public void setTeethHolderScale(double s){
      m_TeethHolderScale = s;
   }
   
   @Override
   public String toString() {
      return toStringShort();
   }

   public String toStringShort() {
      // Coordinates are cast to int, which truncates toward zero, for example 12.9 becomes 12 and
      // -0.5 becomes 0. Every printed position must be non-null, since a setter given null leaves
      // its field null.
      String str = String.format("Eye:(%d,%d),(%d,%d),(%d,%d) eye_width:%f\n"
                                 + "NosePoint:(%d,%d), LeftNose (%d,%d),LeftNostril:(%d,%d), RightNose(%d,%d),RightNostril: (%d,%d) \n"
                                 + "UpperLip: (%d,%d), UpperLowerLip: (%d,%d), LowerLip: (%d,%d) \n"
                                 + "ToothCenter (%d,%d), tooth_width:%f",
              // eye, eye_line, eye_width
              (int) m_LeftEyePosition.getX(),(int) m_LeftEyePosition.getY(),
              (int) m_MiddlePointPosition.getX(),(int) m_MiddlePointPosition.getY(),
              (int) m_RightEyePosition.getX(),(int) m_RightEyePosition.getY(),
              m_EyeWidth,
              // nose point, left nose, left nostril, right nose, right nostril
              (int) m_NosePointPosition.getX(),(int) m_NosePointPosition.getY(),
              (int) m_LeftNosePosition.getX(),(int) m_LeftNosePosition.getY(),
              (int) m_LeftNostrilPosition.getX(),(int) m_LeftNostrilPosition.getY(),
              (int) m_RightNosePosition.getX(),(int) m_RightNosePosition.getY(),
              (int) m_RightNostrilPosition.getX(),(int) m_RightNostrilPosition.getY(),
              // upper lip, upper lower lip, lower lip
              (int) m_UpperLipPosition.getX(),(int) m_UpperLipPosition.getY(),
              (int) m_UpperLowerLipPosition.getX(),(int) m_UpperLowerLipPosition.getY(),
              (int) m_LowerLipPosition.getX(),(int) m_LowerLipPosition.getY(),
              // tooth center, witdh
              (int) m_TeethCenterPosition.getX(),(int) m_TeethCenterPosition.getY(),
              m_ToothWidth
      );
      return str;
   }

   
   /**
    * The four values are stored as given, with no check that the two points differ.
    */
   public  void setTeethCenterLine(double x0,double y0, double x1, double y1){
      m_TeethCenterLineX0 = x0;
      m_TeethCenterLineY0 = y0; 
      m_TeethCenterLineX1 = x1;
      m_TeethCenterLineY1 = y1;
   }

   /**
    * Set additional user specified nose point distance
    * @param dist distance from original nose point
    */
   public void setUserSpecifiedNoseDistance(double dist){
      // An offset added to the detected nose point, not an absolute position.
      m_UserSpecifiedNoseDistance = dist;
   }
   
   /**
    * Get additional user specified nose point distance
    * @return distance from original nose point
    */
   public double getUserSpecifiedNoseDistance(){
      return m_UserSpecifiedNoseDistance;
   }

}
