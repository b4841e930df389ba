package com.taltalor.romexis.solanna.tools;

import java.io.IOException;
import java.net.ServerSocket;

public class NetworkTools {

	private static final int MAX_LOCAL_PORT = 65530;

    /**
     * Find the first free port to use, starting from the given port and going up
     *
     * @param startingPort Starting port to use
     * @return The original or another valid port, -1 if no free port was found
     */
	public static int findNextFreePort(final int startingPort) {

	    // Start from the given port
	    int offset = 0;

	    // Tries ports from startingPort up to 65529 by binding each; a start at or above 65530
	    // returns -1 at once.
	    while (offset < MAX_LOCAL_PORT - startingPort) {

            // The socket is closed straight away, so another process may take the port before the
            // caller binds it.
            try (ServerSocket attempt = new ServerSocket(startingPort + offset)) {
                return startingPort + offset;
            }
            catch (final IOException e) {

                // Port taken, add to offset and go on
                ++offset;
            }

	    }

	    // If no free port found, then signal -1
	    return -1;
	}

}
