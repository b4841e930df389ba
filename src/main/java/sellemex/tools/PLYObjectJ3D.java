package sellemex.tools;

public class PLYObjectJ3D {
}
