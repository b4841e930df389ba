/*
 * Holds one snapshot of a pointer action: position, left and right buttons, Ctrl/Alt/Shift, click
 * count, a cube id and optional named extra values. The MouseEvent constructor fills it in one
 * step. The no-argument constructor starts at (0,0) with all flags false and a click count of 1.
 * The extras map is created only on the first setExtraParam, so readers must allow for it being
 * absent.
 */
package torrotor.panoramic.tools;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.SwingUtilities;

public class UserActionAdapter {

    private boolean  m_LeftDown;
    private boolean  m_RightDown;
    private boolean  m_CTRLDown;
    private boolean  m_ALTDown;
    private boolean  m_ShiftDown;
    /**
     * Starts at 1 so an adapter built without an event reads as a single click; the MouseEvent
     * constructor overwrites it.
     */
    private int      m_ClickCnt = 1;
    private Point    m_Point;
    private int      m_CubeId = 0;
    
    private HashMap<String, Object> extraParams;

    public UserActionAdapter() {
        m_Point = new Point();
    }
    
    /**
     * Copies position, buttons, modifiers and click count from the event; the cube id stays 0 and
     * no extras map is created.
     */
    public UserActionAdapter(MouseEvent e) {
        m_Point     = e.getPoint();
        m_LeftDown  = SwingUtilities.isLeftMouseButton(e);
        m_RightDown = SwingUtilities.isRightMouseButton(e);
        m_CTRLDown  = e.isControlDown();
        m_ALTDown   = e.isAltDown();
        m_ShiftDown = e.isShiftDown();
        m_ClickCnt = e.getClickCount();
    }
    
    public void setCubeId(int cubeId) {
        m_CubeId = cubeId;
    }
    
    public int getCubeId() {
        return m_CubeId;
    }
    
    /**
     * Keeps the given Point object itself, so a later setPoint(x, y) writes into that same object
     * and its owner sees the change.
     */
    public void setPoint(Point pnt) {
        m_Point = pnt;
    }
    
    public void setPoint(int x, int y) {
        m_Point.x = x;
        m_Point.y = y;
    }
    
    /**
     * Returns a copy, so callers can change the result without moving this action's point.
     */
    public Point getPoint() {
        return new Point(m_Point);
    }
    
    public int getX() {
        return m_Point.x;
    }
    
    public int getY() {
        return m_Point.y;
    }
    
    public void setLeftDown( boolean down ) {
        m_LeftDown = down;
    }
    
    public boolean isLeftDown() {
        return m_LeftDown;
    }
    
    public void  setRightDown( boolean down ) {
        m_RightDown = down;
    }
    
    public boolean isRightDown() {
        return m_RightDown;
    }
    
    public void    setControlDown( boolean down) {
        m_CTRLDown = down;
    }
    
    public boolean isControlDown() {
        return m_CTRLDown;
    }
    
    public void     setAltDown( boolean down ) {
        m_ALTDown = down;
    }
    
    public boolean  isAltDown() {
        return m_ALTDown;
    }
    
    public void     setShiftDown( boolean down ) {
        m_ShiftDown = down;
    }
    
    public boolean  isShiftDown() {
        return m_ShiftDown;
    }
    
    public void     setClickCount( int cnt ) {
        m_ClickCnt = cnt;
    }
    
    public int      getClickCount() {
        return m_ClickCnt;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("x:");
        sb.append(m_Point.x);
        sb.append(" y: ");
        sb.append(m_Point.y);
        
        sb.append(" ML:");
        sb.append(m_LeftDown);
        sb.append(" MR:");
        sb.append(m_RightDown);
        sb.append(" ALT:");
        sb.append(m_ALTDown);
        sb.append(" CTRL:");
        sb.append(m_CTRLDown);
        
        return sb.toString();
    }

    public HashMap<String, Object> getExtraParams() {
        return extraParams;
    }
    
    public void setExtraParams(HashMap<String, Object> extraParams) {
        this.extraParams= extraParams;
    }
    
    public Object getExtraParam(String key) {
        if(extraParams!=null) {
            return extraParams.get(key);
        }
        return null;
    }
    
    /**
     * Until this or setExtraParams runs, getExtraParams returns null.
     */
    public void setExtraParam(String key, Object value) {
        if(extraParams==null) {
            extraParams = new HashMap<String, Object>();
        }
        extraParams.put(key, value);
    }

    /**
     * Returns false when there is no map, the key is missing or maps to null, or the value is not
     * a Boolean; a String "true" therefore reads as false.
     */
    public boolean getBooleanExtraParam(String key) {
        if(extraParams==null) {
            return false;
        }
        if(extraParams.get(key)==null) {
            return false;
        }
        Object paramObject = extraParams.get(key);
        if(paramObject instanceof Boolean) {
            return (Boolean) paramObject;
        }
        return false;
    }
}
