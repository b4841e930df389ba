package com.lansazo.network;

import java.io.IOException;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.network.CStoreRequestCommandMessage;

/**
 * A received C-STORE request command (PixelMed's CStoreRequestCommandMessage), with the move
 * originator's AE title under its usual accessor name.
 */
public class PMCStoreRequestCommandMessage extends CStoreRequestCommandMessage {

	/**
	 * Reads the command from the received command attribute list.
	 */
	public PMCStoreRequestCommandMessage(AttributeList list) throws DicomException, IOException {
		// The command attributes are parsed by the superclass constructor.
		super(list);
	}

	/**
	 * The AE title of the C-MOVE originator when this store is a sub-operation of a C-MOVE,
	 * otherwise null.
	 */
	public String getMoveOriginatorApplicationEntityTitle() {
		// Forwards to PixelMed's accessor, which is spelled with a lower-case m.
		return getmoveOriginatorApplicationEntityTitle();
	}
}
