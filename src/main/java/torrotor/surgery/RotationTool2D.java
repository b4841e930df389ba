package torrotor.surgery;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Line2D;

import javax.vecmath.Color3f;
import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3f;

import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.ui.CubeOrientation;

//--------------------------------------------------------------------------------
// Координата x - это ВПРАВО горизонтально.
// Координата y - это ВНИЗ вертикально.
// Координата Z - это ОТ НАС перпендикулярно.
//-------------------------------------------------------------------------------
//
// Графический 2D инструмент для поворота и смещения плоскости.
public class     RotationTool2D
    {
        //-----------------
        // Private fields.
        //-----------------
        private double          diam;                 // Диаметр инструмента поворота.
        /**
         * dL is both the ring width drawn in drawCircle and the band width accepted by the
         * rotation hit test.
         */
        private double          dL                          = 15.0;    // Ширина сегментов.
        /**
         * Angles are in degrees. startAngle is the arc start for drawing, and the rotation
         * reported to callers is startAngle minus initAngle.
         */
        private double          startAngle = 120.0, initAngle = 120.0; // Стартовый угол.
        private Color3f         m_Color                     = new Color3f(java.awt.Color.YELLOW);
        private boolean         m_Rotate                    = false;   // Флаг возможности вращения.
        private boolean         m_TranslateUpDown           = false;   // Флаг возможности смещения вверх и вниз.
        private boolean         m_TranslateLeftRight        = false;   // Флаг возможности смещения влево и вправо.
        private double          dX                          = 0.0;     // Смещение центра вращения влево и вправо.
        private double          dY                          = 0.0;     // Смещение центра вращения вверх и вниз.
        private double          offsetX_                    = 0.0;
        private double          offsetY_                    = 0.0;
        private Dimension       m_Dimension;
        /**
         * -1 means "no press recorded". A real press at x = -1 or y = -1 is treated the same way.
         */
        private int             m_PrevX                     = -1;
        private int             m_PrevY                     = -1;
        private Object          m_Dir                       = CubeOrientation.DIR_Y;
        private boolean         m_Mirrored                  = false;

        public static Color     X_COLOR                     = new Color(255, 30, 30);
        public static Color     Y_COLOR                     = new Color(30, 255, 30);
        public static Color     Z_COLOR                     = new Color(30, 30, 255);

        //---------------------------------------------------
        // Флаги отрисовки элементов графического инструмента.
        //---------------------------------------------------
        private     boolean     drawCircle_                 = false;
        private     boolean     drawGrid_                   = false;
        private     boolean     drawTransparentUpperHalf_   = false;
        private     boolean     drawTransparentLowerHalf_   = false;
        private     boolean     drawUpDownArrows_           = false;
        private     boolean     drawLeftRightArrows_        = false;
        private     boolean     drawCenterLine_             = false;
        private     boolean     drawOrientationLines_       = false;

        //-- Параметры стрелок.
        private     static int  UPPER_ARROW                 = 1;
        private     static int  LOWER_ARROW                 = 2;
        private     static int  LEFT_ARROW                  = 3;
        private     static int  RIGHT_ARROW                 = 4;

        float[]     upperArrowPoints_                       = null;
        float[]     lowerArrowPoints_                       = null;

        Polygon     upperArrow_;
        Polygon     lowerArrow_;

        float[]     leftArrowPoints_                        = null;
        float[]     rightArrowPoints_                       = null;

        Polygon     leftArrow_;
        Polygon     rightArrow_;

        // Для отрисовки осей ориентации.
        double      horizontal_distance_        = 0.0;
        double      vertical_distance_          = 0.0;

        //-----------------------
        // Методы для отрисовки.
        //-----------------------
        public void setDrawCircle(boolean value) {drawCircle_ = value;}
        public void setDrawCenterLine(boolean value) {drawCenterLine_ = value;}
        public void setDrawGrid(boolean value) {drawGrid_ = value;}
        public void setDrawOrientationLines(boolean value) {drawOrientationLines_ = value;}
        public void setDrawTransparentUpperHalf(boolean value) {drawTransparentUpperHalf_ = value;}
        public void setDrawTransparentLowerHalf(boolean value) {drawTransparentLowerHalf_ = value;}

        public void setDrawUpDownArrows(boolean value) {drawUpDownArrows_ = value;}
        public void setDrawLeftRightArrows(boolean value) {drawLeftRightArrows_ = value;}

        public void setDimension(Dimension dimension)
            {
                m_Dimension = dimension;
            }

        //----------------------------------------------------
        // Установка смещения центральной линии по оси X.
        //----------------------------------------------------
        public void updateOffsetX(double x, java.awt.Dimension dim)
            {
                // The offset is the distance from the window center, so the center line passes
                // through x. Example: a width of 400 and x=250 give offsetX_ = -50 and a line at
                // 250. A positive value means x lies left of the center.
                offsetX_ = (dim.getWidth()/2) - x;
            }

        //----------------------------------------------------
        // Установка смещения центральной линии по оси Y.
        //----------------------------------------------------
        public void updateOffsetY(double y, java.awt.Dimension dim)
            {
                offsetY_ = (dim.getHeight()/2) - y;
            }

        //-------------------------------------------------
        // Обработка нажатия клавиши мыши на виде проекции.
        //-------------------------------------------------
        public void handleMousePressed(UserActionAdapter u_a, java.awt.event.MouseEvent me)
            {
                java.awt.Point p = null;

                // The adapter's point is preferred. me is used only when the adapter is null, so
                // at least one of them must be present.
                if (u_a != null)
                    p = u_a.getPoint();
                else p = me.getPoint();

                // Если стоит флаг перемещения или вращения, то:
                if (p != null && (m_Rotate || m_TranslateUpDown || m_TranslateLeftRight))
                    {
                        // Сохраняем координаты точки нажатия -
                        // используется потом в handleMouseDragged.
                        m_PrevX = (int)p.getX();
                        // The point is stored only if the last handleMouseMoved found an active
                        // zone. Otherwise m_PrevX and m_PrevY stay -1 and the next drags do
                        // nothing.
                        m_PrevY = (int)p.getY();
                    }
            }
        
        //---------------------------------------------------------------------
        // Обработка отпускания клавиши мыши. Тем самым как бы мышь отпускает,
        // "StopDrag" - "Прекратить перетаскивание".
        //---------------------------------------------------------------------
        public void handleMouseReleased()
            {
                m_PrevX = -1;
                // Clearing the press point makes later drags inert until a new press, for all
                // three modes.
                m_PrevY = -1;
            }
        
        //------------------------------------------
        // Обработка перемещения мыши с зажатой кнопкой.
        //------------------------------------------
        public void handleMouseDragged(UserActionAdapter adapter, MouseEvent me)
            {
                //-- Для дальнейшего использования.
                Point p           = null;
                boolean altKey     = false;

                if (adapter != null)
                    {
                        p = adapter.getPoint();
                        // Alt selects the slow mode: rotation steps of 0.2 degree instead of 1,
                        // and offsets scaled by 0.2.
                        altKey = adapter.isAltDown();
                    }
                    else
                    {
                        p = me.getPoint();
                        altKey = me.isAltDown();
                    }

                // Если ничего не пришло, вызов окончен.
                if (p == null)
                    return;

                //-- Если при нажатии клавиши мыши была возможность только для вращения, то:
                if (m_Rotate)
                    {
                        //-- Если при нажатии клавиши мыши, m_PrevX и m_PrevY были назначены,
                        //   то координаты тогдашней точки и координаты теперешней точки
                        //   должны быть различны.
                        if (m_PrevX != -1 && m_PrevY != -1)
                            {
                                // A drag event at the same point is ignored. Without this check
                                // the fixed angle step would still be applied, because the cross
                                // product is 0 and dir stays 1.
                                if (m_PrevX == p.x && m_PrevY == p.y)
                                    return;

                                //-- A и B - два вектора из центра образа на монитор, хранящих координаты точек,
                                //   в которых произошло нажатие и в которых теперь произошло это же нажатие,
                                //   но позже.
                                //
                                //   Координаты размещаются на плоскости монитора.
                                Vector3f A = new Vector3f((float)(m_PrevX-(m_Dimension.getWidth()/2.0)), (float)(m_PrevY-(m_Dimension.getHeight()/2.0)), 0f);
                                // A and B are measured from the window center, the same point the
                                // ring hit test in handleMouseMoved measures from.
                                Vector3f B = new Vector3f((float)((int)p.getX()-(m_Dimension.getWidth()/2.0)), (float)((int)p.getY()-(m_Dimension.getHeight()/2.0)), 0f);
        
                                // Each drag event turns the tool by a fixed step in degrees, 1.0
                                // or 0.2 with Alt, whatever the distance the pointer travelled.
                                // The step is added to startAngle through updateAngle.
                                double dir = 1;
                                // The sign of the z component of A×B gives the turn direction on
                                // screen. With y pointing down, a positive value means the pointer
                                // moved clockwise. Example: A=(100,0), B=(100,10) gives 100*10 -
                                // 100*0 = 1000 > 0, so dir = -1. Arc2D angles grow
                                // counterclockwise on screen, so lowering startAngle turns the
                                // ring clockwise and it follows the pointer.
                                if ((A.x*B.y - B.x*A.y) > 0f)
                                    dir = -1;
        
                                //-- Если зажат alt, то вращение происходит медленно.
                                if (altKey)
                                    updateAngle(dir*0.2);
                                else updateAngle(dir*1.0);

                                //-- m_PrevX и m_PrevY (бывш A) должны стать равными координатам того поинта (B),
                                //   который уже есть в настоящее время и в котором еще находится кнопка мыши.
                                //   Это нужно, чтобы сравнить в дальнейшем координаты нового и старого поинта.
                                //   Если координаты одинаковы, то значит движения мыши в этот раз не было,
                                //   а это говорит о том, что не следует обновлять координаты.
                                m_PrevX = (int) p.getX();
                                m_PrevY = (int) p.getY();
                            }
                    }
                else if (m_TranslateUpDown)
                    {
                        //-- TranslateUpDown - "Перемещение вверх-вниз".
                        if (m_PrevX != -1 && m_PrevY != -1)
                            {
                                // Изменение по оси y.
                                double dy = p.getY() - m_PrevY;

                                // Изменение вместе с нажатой клавишей alt - значительно медленнее.
                                if (altKey)
                                    update_dY(dy*0.2);
                                else
                                    update_dY(dy);

                                // Нужно, чтобы сравнить в дальнейшем координаты нового и старого поинта.
                                // Если координаты одинаковы, то значит движения мыши не было, значит
                                // обновлять координаты не следует.
                                m_PrevX = (int)p.getX();
                                m_PrevY = (int)p.getY();
                            }
                    }
                else if (m_TranslateLeftRight)
                    {   
                        //-- TranslateLeftRight - "Перемещение влево-вправо".
                        if (m_PrevX != -1 && m_PrevY != -1)
                            {
                                // Изменение по оси x.
                                double dx = p.getX() - m_PrevX;
        
                                // Alt scales the offset by 0.2. The offset is applied every event,
                                // even a zero movement, which adds nothing.
                                if (altKey)
                                    update_dX(dx*0.2);
                                else update_dX(dx);
                            
                                m_PrevX = (int)p.getX();
                                m_PrevY = (int)p.getY();
                            }
                    }
            }
        
        //-----------------------------------------------------------------------------------
        // Метод, возвращающий true, если мышь должна предпринять соответствующее действие:
        // переместить вверх-вниз, переместить влево-вправо/повернуть.
        //-----------------------------------------------------------------------------------
        public boolean
        handleMouseMoved(UserActionAdapter adapter, MouseEvent me)
            {
                //-- Для дальнейшего использования.
                Point p = null;

                // Получить точку, куда мышь расположена.
                if (adapter != null)
                    p = adapter.getPoint();
                else p = me.getPoint();

                // Если ничего не пришло, тогда выйти.
                if (p == null)
                    return false;

                // По умолчанию все эти флаги не подняты.
                m_TranslateUpDown    = false;
                m_TranslateLeftRight = false;
                m_Rotate             = false;

                //-- Удовлетворение условий перемещения вверх-вниз, влево-вправо или поворота.
                //
                // Если курсор попал в верхнюю или нижнюю стрелку, то это перемещение вверх-вниз.
                if (upperArrow_ != null && lowerArrow_ != null &&
                    (upperArrow_.contains(p) || lowerArrow_.contains(p)))
                    {
                        // The arrow polygons exist only after the arrows have been drawn at least
                        // once. They reflect the angle and offset of the last draw. If an up/down
                        // and a left/right arrow overlap, both flags are set, and
                        // handleMouseDragged then prefers up/down.
                        m_TranslateUpDown = true;
                    }

                // Если курсор попал в левую или правую стрелку, то это перемещение влево-вправо.
                if (leftArrow_ != null && rightArrow_ != null &&
                    (leftArrow_.contains(p) || rightArrow_.contains(p)))
                    {
                        m_TranslateLeftRight = true;
                    }

                // Если мышь не на стрелках, проверяем попадание в кольцо вращения.
                if (!m_TranslateUpDown && !m_TranslateLeftRight)
                    {
                        // handleMouseMoved needs m_Dimension, set by setDimension or
                        // drawRotationTool2D, whenever no arrow is hit. The ring test measures
                        // from the window center. Example: diam = 300 and dL = 15 accept distances
                        // strictly between 135 and 150.
                        double m_D = m_Dimension.getWidth()/2.0;                  // Центр по оси X.
                        double m_H = m_Dimension.getHeight()/2.0;                  // Центр по оси Y.

                        // Расстояние от мыши до центра рабочей плоскости.
                        double dist_ = Math.sqrt((p.getX() - m_D)*(p.getX() - m_D) + (p.getY() - m_H)*(p.getY() - m_H));

                        // Если мышь находится в пределах кольца шириной dL, то это поворот.
                        if (dist_ < (diam/2.0) && dist_ > (diam/2.0 - dL))
                            m_Rotate = true;
                    }

                // Moving without a button clears the last press point, so a drag only acts after a
                // new press that follows this hit test.
                m_PrevX = -1;
                m_PrevY = -1;

                // Условие удовлетворено, возвращаем true.
                if (m_TranslateUpDown || m_TranslateLeftRight || m_Rotate)
                    return true;
                else return false;
            } 
        
        //-------------------------------------------------
        // Методы изменения значений угла и смещения сцены.
        //-------------------------------------------------
        public void update_dX      (double dx)      {dX += dx;    }
        public void update_dY      (double dy)      {dY += dy;    }
        /**
         * The angle is in degrees and accumulates without bound. Only getRotAngleInRadians folds
         * it back into range.
         */
        public void updateAngle    (double angle) {startAngle+=angle;}

        //------------------
        //--    Сеттеры   --
        //------------------
        public void setColor     (Color color)     {m_Color = new Color3f(color);}
        public void setDirection (Object dir, boolean updateColor)
          {
            m_Dir    =  dir;

            if (updateColor)
              {
                // With updateColor true, dir must not be null. A direction other than the three
                // known ones keeps the current color.
                if      (m_Dir.equals(CubeOrientation.DIR_X))
                  m_Color = new Color3f(X_COLOR);
                else if (m_Dir.equals(CubeOrientation.DIR_Y))
                  m_Color = new Color3f(Y_COLOR);
                else if (m_Dir.equals(CubeOrientation.DIR_Z)) 
                  m_Color = new Color3f(Z_COLOR);
              }
          }

        public Object  getDirection      ()       {return m_Dir;}
        public boolean isMirrored        ()       {return m_Mirrored;}
        public void    setMirrored       (boolean value){m_Mirrored = value;}

        public boolean isUpDownTranslation        () {return m_TranslateUpDown;   }
        public boolean isLeftRightTranslation     () {return m_TranslateLeftRight;}

        public double  get_dX       ()  {return (dX);       }
        public double  get_dY       ()  {return (dY);       }

        public double  getRotAngle  ()  {return (startAngle);   }
        public double  getInitAngle ()  {return (initAngle);    }

        //-----------------------------------------------------------------
        // Угол поворота относительно начального угла (120 градусов)
        // в радианах, приведенный к диапазону [-PI, PI].
        //-----------------------------------------------------------------
        public double  getRotAngleInRadians()
            {
                // Maps the difference from initAngle to radians in [-PI, PI]. The loops strip
                // whole turns and the two checks fold the rest. Example: startAngle 390, initAngle
                // 120 gives 270 degrees, which is 3PI/2 and then -PI/2. -200 degrees gives about
                // -3.49 rad, which folds to about 2.79 rad (160 degrees).
                double dA = (startAngle-initAngle);
                double dAngle = 0;
                dAngle = (dA / 180.0) * Math.PI;
                while(dAngle > 2.0*Math.PI)  dAngle -= 2.0*Math.PI;
                while(dAngle < 0.0-(2.0*Math.PI)) dAngle += 2.0*Math.PI;
                // At this point dAngle lies in [-2PI, 2PI]. An exact 2PI is not removed by the
                // loop but becomes 0 here.
                if (dAngle > Math.PI)
                    dAngle = 0.0-(2.0*Math.PI) + dAngle;
                if (dAngle < 0.0-Math.PI)
                    dAngle += 2.0*Math.PI;
                return dAngle;
            }

        //------------------------------------------------
        // Метод для сброса параметров инструмента в начале.
        //------------------------------------------------
        public void resetRotationTool()
            {
                // Only the angle and drag offsets are reset. Center-line offsets, orientation
                // distances and cached arrow points keep their values.
                startAngle = initAngle;
                dX = 0.0;
                dY = 0.0;
            }

        //---------------------------------------------------------
        // Смещения линий ориентации от центра.
        //---------------------------------------------------------
        public void setOrientationVerticalDistance(double vertical_distance)
            {vertical_distance_ = vertical_distance;        }
        public void setOrientationHorizontalDistance(double horizontal_distance)
            {horizontal_distance_ = horizontal_distance;    }

//--------------------------------------------------------------------------------
// ОТРИСОВКА
//--------------------------------------------------------------------------------
        //--------------------------------------------------------------
        // В зависимости от флагов на какие-либо элементы нужно ставить
        // да или нет - вызывается соответствующий метод отрисовки этого
        // графического элемента.
        //--------------------------------------------------------------
        public void drawRotationTool2D(Graphics2D g2d, Dimension dimension)
            {
                // Drawing also refreshes the size used by the mouse hit test, so handleMouseMoved
                // sees the size of the last paint.
                m_Dimension = dimension;

                // Elements are painted in this order, so lines and arrows end up on top of the
                // ring and the shaded halves.
                if (drawCircle_)
                    drawCircle(g2d);
                if (drawGrid_)
                    drawGrid(g2d);
                if (drawTransparentUpperHalf_)
                    drawTransparentHalf(g2d, true);
                if (drawTransparentLowerHalf_)
                    drawTransparentHalf(g2d, false);
                if (drawUpDownArrows_)
                    drawUpDownArrows(g2d, getRotAngleInRadians());
                if (drawLeftRightArrows_)
                    drawLeftRightArrows(g2d, getRotAngleInRadians());
                if (drawCenterLine_)
                    drawCenterLine(g2d);
                if (drawOrientationLines_)
                    drawOrientationLines(g2d);
            }

        //---------------------------------------------------------------------
        // Отрисовка окружности вращения, между краями, которой происходит -
        // само вращение.
        //---------------------------------------------------------------------
        private void drawCircle(Graphics2D g2d)
            {
                double w = m_Dimension.getWidth ();                 // w - ширина окна.
                double h = m_Dimension.getHeight();                 // h - высота окна.
                // diam = min(w, h) * 6/7. Example: w=700 and h=490 give 420. This is the only
                // place diam is set. If drawCircle_ is never true, diam stays 0 and the ring test
                // in handleMouseMoved can never pass.
                diam     = w;
                if (h < diam) diam = h;
                diam     -= diam/7.0;                               

                //-- Создаем два сегмента, один - внешняя дуга, другой - внутренняя.
                //   Это требуется для того, чтобы получить "кольцо", равномерную
                //   толщину картинки, а не сектор с разной толщиной в разных местах.
                Arc2D.Double arc1 =  new Arc2D.Double(
                    w/2.0 - diam/2.0,   h/2.0 - diam/2.0,   // x, y - исходная точка.
                    diam,               diam,               // ширина, высота.
                    startAngle,         120.0,              // начальный угол, шаг угла.
                    Arc2D.PIE);                             // Arc2D.OPEN - незакрытая дуга, 
                                                            // не соединяющая концы;
                                                            // Arc2D.PIE - будет "пирог".
                Arc2D.Double arc2 =  new Arc2D.Double(
                    w/2.0 - diam/2.0 + dL,  h/2.0 - diam/2.0 + dL,
                    diam - 2.0*dL,  diam - 2.0*dL,
                    startAngle,     120.0,
                    Arc2D.PIE);

                //-- Вычитание внутреннего сектора из внешнего.
                Area arcUpper = new Area(arc1);
                // Both pies share the center and angles, and the inner one is dL smaller on every
                // side. The difference is a ring segment of constant width dL, not a wedge.
                arcUpper.subtract(new Area(arc2));

                //===============================

                arc1 =  new Arc2D.Double(
                    w/2.0 - diam/2.0,   h/2.0 - diam/2.0,
                    diam,               diam,
                    startAngle + 180.0,         120.0,
                    Arc2D.PIE);  
                arc2 =  new Arc2D.Double(
                    w/2.0 - diam/2.0 + dL,  h/2.0 - diam/2.0 + dL,
                    diam - 2.0*dL,  diam - 2.0*dL,
                    startAngle + 180.0,             120.0,
                    Arc2D.PIE);

                // The second segment starts 180 degrees after the first. Two 120-degree segments
                // leave two 60-degree gaps facing each other.
                Area arcLower = new Area(arc1);
                arcLower.subtract(new Area(arc2));

                //===============================

                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,        RenderingHints.VALUE_ANTIALIAS_ON  );
                // These hints stay set on g2d for everything drawn after the circle in the same
                // pass.
                g2d.setRenderingHint(RenderingHints.KEY_DITHERING,           RenderingHints.VALUE_DITHER_ENABLE );
                g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,   RenderingHints.VALUE_FRACTIONALMETRICS_ON );
                g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,       RenderingHints.VALUE_INTERPOLATION_BICUBIC );

                //-- Цвет для окружности.
                Color color = null;
                // The ring is drawn brighter while the last hover test found the ring. The arrows
                // use the same 0.8 and 0.4 alpha rule.
                if (m_Rotate)
                    color = new Color(m_Color.x, m_Color.y, m_Color.z, 0.8f);
                else color = new Color(m_Color.x, m_Color.y, m_Color.z, 0.4f);
                g2d.setPaint(color);

                AffineTransform tf = new AffineTransform();
                // The ring moves with the accumulated drag offset dX, dY. The hit test in
                // handleMouseMoved still measures from the window center.
                tf.translate(dX, dY);

                arcUpper.transform(tf);
                arcLower.transform(tf);

                // Отрисовка окружности вращения.
                g2d.fill(arcUpper);
                g2d.fill(arcLower);
            }

        //-----------------------------------------------------
        // Отрисовка решетки с цветом, зависящим от плоскости -
        // красный, зеленый или синий.
        //-----------------------------------------------------
        private void drawGrid(Graphics2D g2d)
            {
                // ширина и высота области отрисовки.
                double w = m_Dimension.getWidth ();
                double h = m_Dimension.getHeight();
                
                // Тип линии.
                Stroke old_stroke = g2d.getStroke ();
                g2d.setStroke(new BasicStroke(0.5f));        // Сплошная толщиной 0,5f

                // Задаем цвет решетки - совпадающий с цветом зоны вращения образа.
                Color    color = new Color(m_Color.x, m_Color.y, m_Color.z, 1.0f);
                g2d.setPaint(color);

                // количество горизонтальных и вертикальных линий решетки
                // (фактически, так же столько же раз горизонталь и вертикаль)
                int        numberOfLines = 9;

                //-- Угол поворота плоскости.
                double dAngle = getRotAngleInRadians();
                
                // The grid is centered on the window and ignores dX and dY. step is the diagonal
                // divided by 8. Example: w=400 and h=300 give 500/8 = 62.5. numberOfLines/2 is 4
                // in integer division, so each direction gets one center line plus three on each
                // side, seven lines in all.
                double tan_dA = Math.tan(dAngle);

                // Нужно вычислить диагональ поверхности панели.
                double maxDist    = Math.sqrt(w*w + h*h);

                // Шаг решетки, чтобы очертить диагональ ячейками.
                double step       = maxDist/(double)(numberOfLines-1);

                //-- Шаг на оси.
                double stepOnAxis = step/Math.cos(dAngle);

                //-- Центр координат.
                Vector2d center = new Vector2d (w/2.0, h/2.0);

                // =========================================================================================
                // Раскладываем numberOfLines/2 - это количество для половины рабочего стола.
                //  ___________
                // |     |  /  |
                // |      /    |
                // |    /|     |
                // |  /__|_____|
                // =========================================================================================
                for (int i = 0; i < numberOfLines/2; i++)
                    {   
                        // удаление сетки от центра на i линий
                        double d = (double)i*stepOnAxis;
        
                        //-- ГРАФИК X "вертикальные линии".
                        //   Точка на оси x, точка на оси y.
                        Vector2d start = new Vector2d (w/2.f - (h/2.f)*tan_dA + d, 0.f);
                        // A line through the center turned by the angle crosses y=0 at w/2 -
                        // (h/2)tan and y=h at w/2 + (h/2)tan. Dividing the step by cos keeps the
                        // perpendicular spacing between slanted lines equal to step.
                        Vector2d end   = new Vector2d (w/2.f + (h/2.f)*tan_dA + d, 0.f);

                        // Линия по фиксированным точкам.
                        Line2D.Double verticalLine = new Line2D.Double();
                        verticalLine.x1 = start.x;
                        verticalLine.y1 = 0.f;
                        verticalLine.x2 = end.x;
                        verticalLine.y2 = h;
                        g2d.draw(verticalLine);
                    
                        // Линия при i=0 уже нарисована, поэтому зеркальные
                        // линии рисуются начиная со второй.
                        if (i>0)
                            {
                                //-- Шаг в обратном направлении, влево.
                                start = new Vector2d (w/2.f - (h/2.f)*tan_dA - d, 0.f);
                                end   = new Vector2d (w/2.f + (h/2.f)*tan_dA - d, 0.f);

                                // Линия по фиксированным точкам.
                                verticalLine = new Line2D.Double();
                                verticalLine.x1 = start.x;
                                verticalLine.y1 = 0.f;
                                verticalLine.x2 = end.x;
                                verticalLine.y2 = h;
                                g2d.draw(verticalLine);                            
                            }
                    }

                // =========================================================================================
                // Раскладываем numberOfLines/2 - это количество для половины рабочего стола.
                //  ^
                // |     |     |
                // |     |	 |
                //  _____|_____|
                // |     |\    |
                // |     | \   |
                // |_____|__|\_|
                // =========================================================================================
                for (int i = 0; i < numberOfLines/2; i++)
                    {   
                        double d = (double)i*stepOnAxis;
        
                        // Точка на оси x, точка на оси y        (нижняя точка).
                        Vector2d start = new Vector2d (0.f, h/2.f + (w/2.f)*tan_dA - d);
                        // A horizontal line through the center turned by the angle meets x=0 at
                        // h/2 + (w/2)tan and x=w at h/2 - (w/2)tan. Example: w=400, h=300 and tan
                        // 0.309 give 211.9 on the left and 88.1 on the right, a counterclockwise
                        // tilt. Near +-PI/2 the tangent and 1/cos grow without bound, so the end
                        // points go far outside the area.
                        Vector2d end   = new Vector2d (0.f, h/2.f - (w/2.f)*tan_dA - d);

                        // Линия по фиксированным точкам.
                        Line2D.Double horizontalLine = new Line2D.Double();
                        horizontalLine.x1 = 0.f;
                        horizontalLine.y1 = start.y;
                        horizontalLine.x2 = w;
                        horizontalLine.y2 = end.y;
                        g2d.draw(horizontalLine);

                        // Линия при i=0 уже нарисована, поэтому зеркальные
                        // линии рисуются начиная со второй.
                        if (i>0)
                            {
                                //-- Шаг в обратном направлении.
                                start = new Vector2d (0.f, h/2.f + (w/2.f)*tan_dA + d);
                                end   = new Vector2d (0.f, h/2.f - (w/2.f)*tan_dA + d);

                                // Линия по фиксированным точкам.
                                horizontalLine = new Line2D.Double();
                                horizontalLine.x1 = 0.f;
                                horizontalLine.y1 = start.y;
                                horizontalLine.x2 = w;
                                horizontalLine.y2 = end.y;
                                g2d.draw(horizontalLine);
                            }
                    }
                
                g2d.setStroke(old_stroke);
            }

        //------------------------------------------------------
        // Метод, красящий половину области в полупрозрачный
        // цвет. Половина - верхняя или нижняя
        // в зависимости от аргумента.
        //------------------------------------------------------
        private void drawTransparentHalf(Graphics2D g2d, boolean upperHalf)
            {
                double w = m_Dimension.getWidth ();
                double h = m_Dimension.getHeight();

                // Полупрозрачный цвет заливки.
                Color    color = new Color(m_Color.x, m_Color.y, m_Color.z, 0.3f);
                g2d.setPaint (color);

                double dA     = getRotAngleInRadians();

                // Приведение угла, если он больше PI.
                if ((dA/Math.PI) > 1.0)
                    {   
                        int coeff  = (int)(dA/Math.PI);
                        dA -= (coeff*dA/Math.PI);
                    }
                
                double tan_dA = Math.tan(dA); 

                Polygon     filledPolygon = new Polygon();

                // Заполняется полигон закрашиваемой половины области.
                if (upperHalf)
                    {
                        //-- Если угол менее 90 градусов, то закрашивается
                        //   область над линией, иначе - под ней.
                        if (Math.abs(dA) < Math.PI/2.0)
                            {
                                //  ____________
                                //  |/         |
                                //  |          |
                                //  |          |
                                //  |o_________|
                                filledPolygon.addPoint(0,                   (int)-dY);
                                // The edge corners sit at -dY so that the final translate(0, dY)
                                // brings them back to the top edge y=0. Only the slanted edge then
                                // moves with the offset. The (int) casts truncate dY toward zero.
                                filledPolygon.addPoint(0,                   (int)(h/2.0 + (w/2.0)*tan_dA));
                                filledPolygon.addPoint((int)w,              (int)(h/2.0 - (w/2.0)*tan_dA));
                                filledPolygon.addPoint((int)w,              (int)-dY);
                                filledPolygon.addPoint(0,                   (int)-dY);
                            }
                        else
                            {   
                                //  ______o 
                                //  |xx/  |
                                //  |x/xx |
                                //  | /xxx|
                                //  oo_____
                                filledPolygon.addPoint(0,                   (int)h);
                                // Once the angle reaches PI/2 the line has turned over, so the
                                // half filled for the upper side is taken from the bottom edge.
                                filledPolygon.addPoint(0,                   (int)(h/2.0 + (w/2.0)*tan_dA));
                                filledPolygon.addPoint((int)w,              (int)(h/2.0 - (w/2.0)*tan_dA));
                                filledPolygon.addPoint((int)w,              (int)h);
                                filledPolygon.addPoint(0,                   (int)h);
                            }                     
                    }
                else
                    {   
                        if (Math.abs(dA) < Math.PI/2.0)
                            {
                                //  _o____________
                                //  |/          |
                                //  |           |
                                //  |           |
                                //  |___________|
                                filledPolygon.addPoint(0,                   (int)(h - dY));
                                // Same compensation as above: the corners at h - dY end up at the
                                // bottom edge y=h after the translate.
                                filledPolygon.addPoint(0,                   (int)(h/2.0 + (w/2.0)*tan_dA));
                                filledPolygon.addPoint((int)w,              (int)(h/2.0 - (w/2.0)*tan_dA));
                                filledPolygon.addPoint((int)w,              (int)(h - dY));
                                filledPolygon.addPoint(0,                   (int)(h - dY));
                            }
                        else
                            {   
                                //  oo______
                                //  |xxxxxx
                                //  |xx/xxx
                                //  |x/xxxx
                                //  |/xxxxx
                                filledPolygon.addPoint(0,                   0);
                                filledPolygon.addPoint(0,                   (int)(h/2.0 + (w/2.0)*tan_dA));
                                filledPolygon.addPoint((int)w,              (int)(h/2.0 - (w/2.0)*tan_dA));
                                filledPolygon.addPoint((int)w,              0);
                                filledPolygon.addPoint(0,                   0);
                            }               
                    }
                
                // перетаскивание +=dy - ведет к увеличению координаты 
                // ведь вниз +=, а вверх -=;
                filledPolygon.translate (0, (int)dY);

                g2d.fillPolygon(filledPolygon);
            }

        //--------------------------------------------------
        // Рисование центральных линий по осям X и Y.
        //--------------------------------------------------
        private void drawCenterLine(Graphics2D g2d)
            {
                double w = m_Dimension.getWidth ();
                double h = m_Dimension.getHeight();

                g2d.getStroke();

                // Задание цвета и толщины линии.
                 g2d.setStroke(new BasicStroke(1.0f));
                Color    color = new Color(m_Color.x, m_Color.y, m_Color.z, 1.0f);
                g2d.setPaint (color);

                double dA = getRotAngleInRadians();
                if ((dA/Math.PI) > 1.0)
                    {
                        int coeff  = (int)(dA/Math.PI);
                        dA -= (coeff*dA/Math.PI);
                    }

                double tan_dA = Math.tan(dA);

                // Отрисовка горизонтальной линии.
                Vector2d start = new Vector2d(0.0, h/2.0 + (w/2.0)*tan_dA - offsetY_);
                // Same slanted-line formula as the grid, moved by offsetY_ rather than by dY.
                // Subtracting offsetY_ moves the line down for a negative offset, since y points
                // down.
                Vector2d end   = new Vector2d(0.0, h/2.0 - (w/2.0)*tan_dA - offsetY_);

                Line2D.Double horizontalLine = new Line2D.Double();
                horizontalLine.x1 = 0;
                horizontalLine.y1 = start.y;
                horizontalLine.x2 = w;
                horizontalLine.y2 = end.y;
                g2d.draw(horizontalLine);

                // Отрисовка вертикальной линии.
                start = new Vector2d(w/2.0 - (h/2.0)*tan_dA - offsetX_, 0.0);
                // The vertical counterpart uses offsetX_. Both center lines ignore dX and dY.
                end   = new Vector2d(w/2.0 + (h/2.0)*tan_dA - offsetX_, 0.0);

                Line2D.Double verticalLine = new Line2D.Double();
                verticalLine = new Line2D.Double();
                verticalLine.x1 = start.x;
                verticalLine.y1 = 0.0;
                verticalLine.x2 = end.x;
                verticalLine.y2 = h;
                g2d.draw(verticalLine);
            }
        //-------------------------------------------------------------------
        // Отрисовка вверх- и вниз-стрелок по координатам верхнего и
        // нижнего полигонов стрелок в виде полигонов из 8 точек,
        // хранящихся в массиве float.
        //-------------------------------------------------------------------
        private void drawUpDownArrows(Graphics2D g2d, double angle)
            {
                double w  = m_Dimension.getWidth ();                // ширина области отрисовки.
                double h  = m_Dimension.getHeight();                // то же только высота.

                // Точки стрелок вычисляются один раз.
                if (upperArrowPoints_ == null || lowerArrowPoints_ == null)
                    {
                        // The arrow points are built from the size at the first draw and cached.
                        // Later size changes move only the rotation center (w/2, h/2), not the
                        // arrow points. They are rebuilt only when a field is null.
                        upperArrowPoints_ = initArrow(w, h, UPPER_ARROW);
                        lowerArrowPoints_ = initArrow(w, h, LOWER_ARROW);   
                    }

                // Цвет стрелок - ярче, если они активны.
                Color    color = null;
                if (m_TranslateUpDown)
                    color = new Color(m_Color.x, m_Color.y, m_Color.z, 0.8f);
                else color = new Color(m_Color.x, m_Color.y, m_Color.z, 0.4f);
                g2d.setPaint (color);

                // Поворот точек стрелок вокруг центра области на угол поворота.
                float[] upperArrowPoints = rotatePointMatrix(upperArrowPoints_, new Point2d(w/2.0, h/2.0), -angle);
                // AffineTransform's positive angle turns x toward y, which is clockwise on a
                // y-down screen. Passing -angle turns the arrows counterclockwise, the same way as
                // the ring and lines.
                float[] lowerArrowPoints = rotatePointMatrix(lowerArrowPoints_, new Point2d(w/2.0, h/2.0), -angle);

                // Создаются полигоны стрелок.
                upperArrow_ = polygonize(upperArrowPoints);
                // These polygons are kept in fields because handleMouseMoved hit-tests against
                // them. They are replaced on every draw.
                lowerArrow_ = polygonize(lowerArrowPoints);  
                
                // и сдвигаются на текущее смещение.
                upperArrow_.translate((int)dX, (int)dY);
                // The translation is truncated to whole pixels, so fractional drag offsets such as
                // Alt's 0.2 steps move the arrows only once they add up to a full pixel.
                lowerArrow_.translate((int)dX, (int)dY);

                // Рисуются верхняя и нижняя стрелки.
                g2d.fillPolygon(upperArrow_);
                g2d.fillPolygon(lowerArrow_);
            }  

        //-----------------------------------------------
        // Методы отрисовки лево- и право-стрелок.
        //-----------------------------------------------
        private void drawLeftRightArrows(Graphics2D g2d, double angle)
            {
                double w  = m_Dimension.getWidth ();              // ширина области
                double h  = m_Dimension.getHeight();              // отрисовки.

                // Точки стрелок вычисляются один раз.
                if (leftArrowPoints_ == null || rightArrowPoints_ == null)
                    {
                        leftArrowPoints_  = initArrow(w, h, LEFT_ARROW);
                        rightArrowPoints_ = initArrow(w, h, RIGHT_ARROW);  
                    }

                // Цвет стрелок - ярче, если они активны.
                Color    color = null;
                if (m_TranslateLeftRight)
                    color = new Color(m_Color.x, m_Color.y, m_Color.z, 0.8f);
                else color = new Color(m_Color.x, m_Color.y, m_Color.z, 0.4f);
                g2d.setPaint (color);

                // The left and right arrows follow the same order as the up and down arrows:
                // rotate about the current center, polygonize, then shift by the truncated offset.
                float[] upperArrowPoints = rotatePointMatrix(leftArrowPoints_, new Point2d(w/2.0, h/2.0), -angle);
                float[] lowerArrowPoints = rotatePointMatrix(rightArrowPoints_, new Point2d(w/2.0, h/2.0), -angle);

                leftArrow_ = polygonize(upperArrowPoints);
                rightArrow_ = polygonize(lowerArrowPoints);  
                
                leftArrow_.translate((int)dX, (int)dY);
                rightArrow_.translate((int)dX, (int)dY);      

                g2d.fillPolygon(leftArrow_);
                g2d.fillPolygon(rightArrow_);
            }


        //------------------------------------------------------------------------
        //               3__2              _ 1 indexes at left
        //       ______0/                  | a point indexes and result array
        //      |    5 4|                  | positions at right
        //      |       |                  |
        //       ----7  6                  *---------------------
        //
        // Float matrix:
        //    0:  X       1:  Y       2:  X       3:  Y
        //    4:  X       5:  Y       6:  X       7:  Y
        //    8:  X       9:  Y       10: X       11: Y
        //    12: X       13: Y       14: X       15: Y
        //-------------------------------------------------------------------------
        private float[]
        initArrow(double w, double h, int arrow)
            {
                // unit scales the arrow with the width at build time. Example: w=480 gives 20.
                // Below a width of 24, unit is 0 and every point collapses onto the offset. An
                // unknown arrow code returns all zeros.
                int        unit        = (int)(w/24.0);
                float[]    arrowPoints = new float[16];

                //-- Две уравнительных величины, "movements" - "смещения".
                float offsetX, offsetY;

                //-- Для верхней стрелки выставляем указатель в центр
                //   поверхности образа и сдвигаем его вверх на треть высоты.
                if (arrow == UPPER_ARROW)
                {
                    offsetX = (float)(w/2.0);
                    offsetY = (float)(h/2.0 - h/3.0);
        
                    // Upper arrow shape: the shaft is 0.6 unit wide and runs from +2 to -1 unit,
                    // the head is 2 units wide, and the tip is at -3 units. The anchor is h/6 from
                    // the top edge.
                    arrowPoints[0 ] = offsetX+(float)( 0.3* unit);
                    arrowPoints[1 ] = offsetY+(float)( 2.*unit  );
                    arrowPoints[2 ] = offsetX+(float)( 0.3* unit);
                    arrowPoints[3 ] = offsetY+(float)(-unit     );
                    arrowPoints[4 ] = offsetX+(float)( unit  );
                    arrowPoints[5 ] = offsetY+(float)(-unit     );
                    arrowPoints[6 ] = offsetX+(float)( .0    );
                    arrowPoints[7 ] = offsetY+(float)(-3*unit   );
                    arrowPoints[8 ] = offsetX+(float)(-unit );
                    arrowPoints[9 ] = offsetY+(float)(-unit      );
                    arrowPoints[10] = offsetX+(float)(-0.3* unit);
                    arrowPoints[11] = offsetY+(float)(-unit      );
                    arrowPoints[12] = offsetX+(float)(-0.3* unit);
                    arrowPoints[13] = offsetY+(float)( 2.0 *unit );
                    // The last point repeats point 0, which closes the outline and keeps the count
                    // at 8 as polygonize expects.
                    arrowPoints[14] = offsetX+(float)( 0.3*unit  );
                    arrowPoints[15] = offsetY+(float)( 2.0 *unit );
                }
                else if (arrow == LOWER_ARROW)
                    {
                        offsetX = (float)(w/2.0);
                        offsetY = (float)(h/2.0 + h/3.0);    //-- Сдвигаем указатель вниз.
            
                        arrowPoints[0 ] = offsetX+(float)(-0.3*unit);
                        arrowPoints[1 ] = offsetY+(float)(-2.*unit  );
                        arrowPoints[2 ] = offsetX+(float)(-0.3*unit );
                        arrowPoints[3 ] = offsetY+(float)( unit     );
                        arrowPoints[4 ] = offsetX+(float)(-unit );
                        arrowPoints[5 ] = offsetY+(float)( unit     );
                        arrowPoints[6 ] = offsetX+(float)( .0       );
                        arrowPoints[7 ] = offsetY+(float)( 3.0*unit );
                        arrowPoints[8 ] = offsetX+(float)( unit     );
                        arrowPoints[9 ] = offsetY+(float)( unit     ); 
                        arrowPoints[10] = offsetX+(float)( 0.3*unit );
                        arrowPoints[11] = offsetY+(float)( unit     );
                        arrowPoints[12] = offsetX+(float)( 0.3*unit );
                        arrowPoints[13] = offsetY+(float)(-2.0*unit );
                        arrowPoints[14] = offsetX+(float)(0.3*unit  );
                        arrowPoints[15] = offsetY+(float)(-2.0*unit );
                    }
                else if (arrow == LEFT_ARROW)
                    {
                        // The left and right arrows are anchored w/3.5 from the center
                        // horizontally. Example: w=700 puts them 200 pixels to each side.
                        offsetX = (float)(w/2.0 - w/3.5);       // Влево.
                        offsetY = (float)(h/2.0);
            
                        arrowPoints[0 ] = offsetX+(float)( 2*unit        );
                        arrowPoints[1 ] = offsetY+(float)(-0.3* unit     );    
                        arrowPoints[2 ] = offsetX+(float)(-unit      );
                        arrowPoints[3 ] = offsetY+(float)(-0.3* unit     );
                        arrowPoints[4 ] = offsetX+(float)(-unit      );
                        arrowPoints[5 ] = offsetY+(float)(-unit          );
                        arrowPoints[6 ] = offsetX+(float)(-3*unit        );
                        arrowPoints[7 ] = offsetY+(float).0;
                        arrowPoints[8 ] = offsetX+(float)(-unit      );
                        arrowPoints[9 ] = offsetY+(float)( unit          ); 
                        arrowPoints[10] = offsetX+(float)(-unit      );
                        arrowPoints[11] = offsetY+(float)(0.3* unit );
                        arrowPoints[12] = offsetX+(float)( 2*unit        );
                        arrowPoints[13] = offsetY+(float)( 0.3* unit );
                        arrowPoints[14] = offsetX+(float)( 2*unit        );
                        arrowPoints[15] = offsetY+(float)(-0.3* unit     );
                    }
                else if (arrow == RIGHT_ARROW)
                    {   
                        offsetX = (float)(w/2.0 + w/3.5);       // Вправо.
                        offsetY = (float)(h/2.0);
            
                        arrowPoints[0 ] = offsetX+(float)(-2* unit        );
                        arrowPoints[1 ] = offsetY+(float)( 0.3* unit     );    
                        arrowPoints[2 ] = offsetX+(float)( unit      );
                        arrowPoints[3 ] = offsetY+(float)( 0.3* unit     );
                        arrowPoints[4 ] = offsetX+(float)( unit      );
                        arrowPoints[5 ] = offsetY+(float)( unit          );
                        arrowPoints[6 ] = offsetX+(float)( 3*unit        );
                        arrowPoints[7 ] = offsetY+(float).0;
                        arrowPoints[8 ] = offsetX+(float)( unit      );
                        arrowPoints[9 ] = offsetY+(float)( -unit         ); 
                        arrowPoints[10] = offsetX+(float)( unit      );
                        arrowPoints[11] = offsetY+(float)(-0.3* unit );
                        arrowPoints[12] = offsetX+(float)(-2* unit        );
                        arrowPoints[13] = offsetY+(float)(-0.3* unit );
                        arrowPoints[14] = offsetX+(float)(-2* unit        );
                        arrowPoints[15] = offsetY+(float)( 0.3* unit     );
                    }
                return arrowPoints;
            }

        //-------------------------------------------------------
        // Метод, применяющий афинное преобразование к массиву
        // из 8 точек, делающее поворот на угол angle
        // вокруг точки center.
        //-------------------------------------------------------
        private float[] rotatePointMatrix(float[] origPoints, Point2d center, double angle)
            {
                float[]  rotatedPoints = new float[16];

                // Exactly 8 points (16 floats) are transformed. origPoints must hold at least 16
                // values.
                AffineTransform.getRotateInstance(angle, center.x, center.y).transform(origPoints, 0,
                    rotatedPoints, 0, 8);
                return rotatedPoints;
            }

        //-----------------------------------------------------
        // Метод, делающий полигон по массиву из 8 точек.
        //-----------------------------------------------------
        private Polygon polygonize(float[] polyPoints)
            {
                Polygon     tempPoly = new Polygon();

                // Coordinates are truncated to int, so the polygon can shift by up to one pixel
                // from the float points.
                for (int i = 0; i < 8; i++)
                    tempPoly.addPoint((int)polyPoints[2*i], (int)polyPoints[2*i + 1]);
                    return tempPoly;
            }

        //-------------------------------------------------------------------
        // Метод, рисующий линии ориентации, сдвинутые от центра на заданное
        // расстояние по вертикали и горизонтали с учетом угла поворота.
        //-------------------------------------------------------------------
        private void drawOrientationLines(Graphics2D g2d)
            {
                double w = m_Dimension.getWidth ();
                double h = m_Dimension.getHeight();

                // Тип линии.
                Stroke old_stroke = g2d.getStroke();
                g2d.setStroke(new BasicStroke(1.0f));

                // Задаем цвет линий - совпадающий с цветом зоны вращения образа.
                Color color = new Color(m_Color.x, m_Color.y, m_Color.z, 1.0f);
                g2d.setPaint(color);

                // Угол поворота.
                double dAngle = getRotAngleInRadians();
                double tan_dA = Math.tan(dAngle);

                Vector2d center = new Vector2d(w/2.0, h/2.0);

                // Dividing by cos keeps the perpendicular distance from the center equal to
                // vertical_distance_ after rotation. Example: 50 at 60 degrees shifts the line 100
                // along x.
                double  offset_ = vertical_distance_ / Math.cos(dAngle);

                // Точка на оси x, точка на оси y.
                Vector2d start = new Vector2d(w/2.0 - (h/2.0)*tan_dA + offset_, 0.0);
                Vector2d end = new Vector2d(w/2.0 + (h/2.0)*tan_dA + offset_, 0.0);

                // Линии по фиксированным точкам
                Line2D.Double verticalLine = new Line2D.Double();
                verticalLine.x1 = start.x;
                verticalLine.y1 = 0.0;
                verticalLine.x2 = end.x;
                verticalLine.y2 = h;

                // Рисуем вертикальную линию.
                g2d.draw(verticalLine);

                // The same correction is applied to the horizontal distance. At +-PI/2, cos is
                // near zero and the shift becomes huge.
                offset_ = horizontal_distance_ / Math.cos(dAngle);

                // Точка на оси x, точка на оси y        (нижняя точка).
                start = new Vector2d(0.0, h/2.0 + (w/2.0)*tan_dA - offset_);
                // The offset is subtracted, so a positive horizontal_distance_ moves the line up
                // on a y-down screen. The vertical line moves right for a positive value. Both
                // lines ignore dX and dY.
                end   = new Vector2d(0.0, h/2.0 - (w/2.0)*tan_dA - offset_);

                // Линия по фиксированным точкам.
                Line2D.Double horizontalLine = new Line2D.Double();
                horizontalLine.x1 = 0.0;
                horizontalLine.y1 = start.y;
                horizontalLine.x2 = w;
                horizontalLine.y2 = end.y;

                // Рисуем горизонтальную линию.
                g2d.draw(horizontalLine);

                // Восстановление стиля линии.
                g2d.setStroke(old_stroke);
            }
    }
