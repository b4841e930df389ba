package sellemex.types;

/**
 * Plain holder of a volume's size, position, pixel size in mm and acquisition settings.
 */
public class VolumePosition {

    /**
     * Size of the volume
     */
    public int sizeX;    // size of volume in X
    public int sizeY;    // size of volume in Y
    public int sizeZ;    // size of volume in Z

    /**
     * Position of the volume
     */
    public int posX;     // position of volume in X
    public int posY;     // position of volume in Y
    public int posZ;     // position of volume in Z

    /**
     * Jaw Shape & size
     */
    public int jawShape;
    public int jawSize;
    
    /**
     * Pixel size of volumes in mm
     */
    public double pixelSize;

    public int program;
    public int programMain;
    public int programSub;

    public int magnification;

    @Override
    public String toString() {
        // Shows only position, size and pixel size; the jaw, program and magnification fields are
        // left out.
        String str = String.format("VolumePosition: POS(%d,%d,%d) SIZE(%d,%d,%d) Pixel:%fmm", 
            posX, posY, posZ, sizeX, sizeY, sizeZ, pixelSize);
        return str;
    }
}
