package sellemex.tools;

public class KdTreeImpl {
}
