/*
 * Maps offered presentation contexts and a maximum PDU size to a selected list.
 */
package com.lansazo.network;

import com.pixelmed.network.*;

import java.util.LinkedList;

public interface PresentationContextSelectionPolicy {
    public LinkedList applyPresentationContextSelectionPolicy(LinkedList presentationContexts,int maxPDU);
}
