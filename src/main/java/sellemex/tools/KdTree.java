package sellemex.tools;

public interface KdTree {
}
