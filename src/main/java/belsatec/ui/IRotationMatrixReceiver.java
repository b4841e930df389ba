/*
 * Receives a 4x4 vecmath rotation matrix, or a request to clear it.
 */
package belsatec.ui;

import javax.vecmath.Matrix4d;

public interface IRotationMatrixReceiver
{
    public void setMatrix(Matrix4d matrix);
    public void clearMatrix();
}
