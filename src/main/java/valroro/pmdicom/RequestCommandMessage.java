package valroro.pmdicom;

/**
 * Base of the request command messages built in this package. PixelMed's own
 * com.pixelmed.network.RequestCommandMessage is not public in the toolkit served here, so the
 * message ID counter that the requests share is kept here.
 */
public abstract class RequestCommandMessage {

	/**
	 * Last message ID handed out; IDs run 1..0xffff and then start again from 1.
	 */
	private static int m_LastMessageID = 0;

	/**
	 * Returns the next message ID for a new request.
	 *
	 * @return a message ID between 1 and 0xffff
	 */
	public static synchronized int getNextAvailableMessageID() {
		m_LastMessageID = m_LastMessageID >= 0xffff ? 1 : m_LastMessageID + 1;
		return m_LastMessageID;
	}

	/**
	 * @return the encoded command set
	 */
	public abstract byte[] getBytes();
}
