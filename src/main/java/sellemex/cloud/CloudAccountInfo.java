package sellemex.cloud;

import java.io.Serializable;

/**
 * A cloud account's storage use and order status as the cloud service reports them.
 */
public class CloudAccountInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Held as int, so sizes are limited to Integer.MAX_VALUE bytes.
	 */
	private int m_UsedSpaceBytes;
	private int m_MaxSpaceBytes;
	private int m_OrderStatus;

	public CloudAccountInfo(int usedSpaceBytes, int maxSpaceBytes, int orderStatus) {
		m_UsedSpaceBytes = usedSpaceBytes;
		m_MaxSpaceBytes = maxSpaceBytes;
		m_OrderStatus = orderStatus;
	}

	public int getUsedSpaceBytes() {
		return m_UsedSpaceBytes;
	}

	public int getMaxSpaceBytes() {
		return m_MaxSpaceBytes;
	}

	/** 1 while the account has an active cloud order, 0 without one. */
	public int getOrderStatus() {
		return m_OrderStatus;
	}
}
