package edu.wlu.cs.levy.CG;

/**
 * Stand-in for Levy's KDTree (edu.wlu.cs.levy.CG), which no registry serves under this package:
 * it hands every call on to com.harium.storage.kdtree.KDTree (Maven Central), a fork of the same
 * library. Only the members the project calls.
 *
 * @param <T> the value stored with each key
 */
public class KDTree<T> {

	private final com.harium.storage.kdtree.KDTree<T> m_Tree;

	/**
	 * @param k number of coordinates of each key
	 */
	public KDTree(int k) {
		m_Tree = new com.harium.storage.kdtree.KDTree<T>(k);
	}

	/**
	 * Inserts the value under the key; throws when the key has the wrong size or is already in
	 * the tree.
	 */
	public void insert(double[] key, T value) throws Exception {
		m_Tree.insert(key, value);
	}

	/**
	 * The value whose key is nearest to the given key (Euclidean distance).
	 */
	public T nearest(double[] key) throws Exception {
		return m_Tree.nearest(key);
	}
}
