package sellemex.cloud;

import java.io.Serializable;

/**
 * A cloud account's storage use and order status as the cloud service reports them.
 */
public class CloudAccountInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_UsedSpaceBytes;
	private int m_MaxSpaceBytes;
	private int m_OrderStatus;

	public CloudAccountInfo() {
	}

	public CloudAccountInfo(int usedSpaceBytes, int maxSpaceBytes, int orderStatus) {
		m_UsedSpaceBytes = usedSpaceBytes;
		m_MaxSpaceBytes = maxSpaceBytes;
		m_OrderStatus = orderStatus;
	}

	public int getUsedSpaceBytes() {
		return m_UsedSpaceBytes;
	}

	public void setUsedSpaceBytes(int usedSpaceBytes) {
		m_UsedSpaceBytes = usedSpaceBytes;
	}

	public int getMaxSpaceBytes() {
		return m_MaxSpaceBytes;
	}

	public void setMaxSpaceBytes(int maxSpaceBytes) {
		m_MaxSpaceBytes = maxSpaceBytes;
	}

	/** 0 when the account may order. */
	public int getOrderStatus() {
		return m_OrderStatus;
	}

	public void setOrderStatus(int orderStatus) {
		m_OrderStatus = orderStatus;
	}
}
