/*
 * Holds a flat byte volume with its three dimensions, a map of 4x4 matrices keyed by integer
 * index, and a byte counter that hands out increasing segment indices.
 */
package sellemex.types;

import java.util.HashMap;

import javax.vecmath.Matrix4d;

public class LabeledTissueContainer {
	
    int xs_, ys_, zs_;
    byte[] fullTissueArray;
    HashMap<Integer,Matrix4d> matrices = new HashMap<Integer,Matrix4d>();
    /**
     * Starts at 1 and is pre-incremented, so the first getNextSegmentIndex call returns 2; being a
     * byte, it wraps to negative values after 127.
     */
    byte currentSegmentIndex = 1;

    public LabeledTissueContainer() {
        
    }
        
    public byte[] getFullTissueArray() {
        return fullTissueArray;
    } 
    public void setFullTissueArray(byte[] fullTissueArray, int xs, int ys, int zs) {
        this.fullTissueArray = fullTissueArray;
        xs_ = xs;
        ys_ = ys;
        zs_ = zs;
    }

    public void addSegmentMatrix(int index, Matrix4d mat) {
        matrices.put(index, mat); 
    }

    public HashMap<Integer,Matrix4d> getMatrices() {
        return matrices;
    }

    public byte getNextSegmentIndex() {
    	currentSegmentIndex++;
        return currentSegmentIndex;
    }

    public int getXS() {
        return xs_;
    }
    public int getYS() {
        return ys_;
    }
    public int getZS() {
        return zs_;
    }
}
