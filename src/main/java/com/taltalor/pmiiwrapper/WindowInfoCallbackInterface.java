/*
 * Holds a nested callback type that receives a window's size and location.
 */
package com.taltalor.pmiiwrapper;

import java.awt.Dimension;
import java.awt.Point;

public class WindowInfoCallbackInterface {

    public interface WindowInfoCallback {
        void callback(Dimension size, Point location);
    }

}
