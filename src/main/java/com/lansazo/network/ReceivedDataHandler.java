package com.lansazo.network;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.network.CompositeResponseHandler;

/**
 * Base of the project's own handlers of received P-DATA PDUs that take every PDU themselves
 * (they override sendPDataIndication). PixelMed's ReceivedDataHandler cannot be extended outside
 * its package, so this one comes from its public CompositeResponseHandler, whose response status
 * evaluation such handlers do not use.
 */
public abstract class ReceivedDataHandler extends CompositeResponseHandler {

	/**
	 * Protected: only the project's handlers, which override sendPDataIndication, construct it.
	 */
	protected ReceivedDataHandler() {
		super();
	}

	/**
	 * Not used: subclasses handle the received command and data themselves.
	 */
	@Override
	protected void evaluateStatusAndSetSuccess(AttributeList list) {
	}
}
