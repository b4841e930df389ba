package com.lansazo.network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The cipher suites and protocols of the DICOM basic TLS secure transport connection profile
 * (AES 128 or 3DES with RSA, over TLS), chosen from those a socket offers, the same choice
 * PixelMed makes for its own sockets.
 */
class DicomTlsProfile {

	/**
	 * Offered in this order, AES before 3DES, when both are supported.
	 */
	private static final String AES = "TLS_RSA_WITH_AES_128_CBC_SHA";
	private static final String DES3 = "SSL_RSA_WITH_3DES_EDE_CBC_SHA";
	private static final String TLS = "TLSv1";

	private DicomTlsProfile() {
	}

	/**
	 * The profile's cipher suites among the supported ones; null when the socket supports none of
	 * them (its own choice is kept then).
	 */
	static String[] getCipherSuitesToEnable(String[] supportedCipherSuites) {
		List<String> supported = Arrays.asList(supportedCipherSuites);
		List<String> result = new ArrayList<String>();
		if (supported.contains(AES))
			result.add(AES);
		if (supported.contains(DES3))
			result.add(DES3);
		// Null rather than an empty array, since enabling an empty list would leave no suite at
		// all.
		return result.isEmpty() ? null : result.toArray(new String[0]);
	}

	/**
	 * The profile's protocol when the socket has it enabled; null otherwise (the socket's own
	 * protocols are kept then).
	 */
	static String[] getProtocolsToEnable(String[] enabledProtocols) {
		// Exact match only; a socket with only later TLS versions enabled keeps its own.
		if (Arrays.asList(enabledProtocols).contains(TLS))
			return new String[] { TLS };
		return null;
	}
}
