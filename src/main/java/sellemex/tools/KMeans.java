package sellemex.tools;

public class KMeans {
}
