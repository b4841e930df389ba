package sellemex.tools;

public class TextureImageTools {
}
