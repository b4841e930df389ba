package com.taltalor.romexis.solanna.stream.client;

import com.taltalor.romexis.solanna.stream.client.vlc.VlcStreamingClient;

/**
 * Makes the streaming client the cameras are shown with (the libvlc based one).
 */
public class StreamingClientFactory {

	/**
	 * Every call makes a new VlcStreamingClient, which gets the listener for the video size.
	 */
	public StreamingClient createStreamingClient(StreamingClient.MediaDimensionsListener listener) {
		return new VlcStreamingClient(listener);
	}
}
