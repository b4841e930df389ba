/*
 * Builds the encoded command set for creating a film box when the object is constructed, and
 * builds the film box data set on request. The constructor fills an AttributeList with fixed
 * values and a fresh message ID and encodes it once through PMDcmTools.getCommandMessageBytes;
 * getBytes returns those stored bytes. getAttributeListBytes is independent of the command set: it
 * collects layout and density values, printer settings from a CDicomAe, and a film session
 * reference, then encodes them with the caller's transfer syntax.
 */
package valroro.pmdicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.ShortTextAttribute;
import com.lansazo.dicom.TagFromName;
import com.pixelmed.dicom.UniqueIdentifierAttribute;

import sellemex.types.CDicomAe;

public class PMFilmBoxRequestCommandMessage extends RequestCommandMessage{
	private byte[] bytes;
    private String affectedSOPClassUID = "1.2.840.10008.5.1.1.2";
    private int commandField = 320;
    /**
     * Field initialisers run before the constructor body, so each instance takes its message ID
     * from the shared counter before the command set is built with it.
     */
    private int messageID = RequestCommandMessage.getNextAvailableMessageID();
    private int priority;
    
    public PMFilmBoxRequestCommandMessage() throws Exception{
    	// The data set type is fixed at 1 here, whereas the PMDcmTools builders take it from the
    	// caller.
    	int dataSetType = 1;
    	
    	AttributeList list = new AttributeList();

        {
            AttributeTag t = TagFromName.CommandGroupLength;
            Attribute a = new com.pixelmed.dicom.UnsignedLongAttribute(t);
            a.addValue(0); // we don't know what it is yet, will set it later
            list.put(t, a);
        }
        {
            AttributeTag t = TagFromName.AffectedSOPClassUID;        // required for N-Create request
            Attribute a = new com.pixelmed.dicom.UniqueIdentifierAttribute(t);
            a.addValue(affectedSOPClassUID);
            list.put(t, a);
        }
        
        {
            AttributeTag t = TagFromName.CommandField;
            Attribute a = new com.pixelmed.dicom.UnsignedShortAttribute(t);
            a.addValue(commandField);
            list.put(t, a);
        }        
        
        {
            AttributeTag t = TagFromName.MessageID;
            Attribute a = new com.pixelmed.dicom.UnsignedShortAttribute(t);
            a.addValue(messageID);
            list.put(t, a);
        }        
        
        {
            AttributeTag t = TagFromName.CommandDataSetType;
            Attribute a = new com.pixelmed.dicom.UnsignedShortAttribute(t);
            a.addValue(dataSetType);
            list.put(t, a);
        }
        
        // Because the command set is encoded once here, getBytes returns the same array on every
        // call, with its group length already patched.
        bytes = PMDcmTools.getCommandMessageBytes(list);
    }

	public String getAffectedSOPClassUID() {
		return affectedSOPClassUID;
	}



	public int getCommandField() {
		return commandField;
	}

	public int getMessageID() {
		return messageID;
	}

	public int getPriority() {
		return priority;
	}
	
	@Override
    public byte[] getBytes() {
        return bytes;
    }
	
	/**
	 * cae must be non-null; film size, magnification and smoothing come from its string attributes
	 * 101, 102 and 106, and each is left out when null.
	 */
	public byte[] getAttributeListBytes(String referencedFilmSessionSOP, String referencedFilmSessionUID, String transferSyntaxUID,CDicomAe cae,
			String filmOrientation) throws Exception {	    			
		
		AttributeList list = new AttributeList();
		
		// Every film box uses this one fixed display format; the Java literal contains a single
		// backslash.
		String format = "STANDARD\\1,1";
		Attribute attribute = null;

		attribute = new ShortTextAttribute(TagFromName.ImageDisplayFormat);
		attribute.addValue(format);
		list.put(attribute);
		
		attribute = new CodeStringAttribute(TagFromName.FilmOrientation);
		attribute.addValue(filmOrientation);
		list.put(attribute);
		
		String filmSize = cae.getStringAttrib(101);
		if (filmSize != null) {
			attribute = new CodeStringAttribute(TagFromName.FilmSizeID);
			attribute.addValue(filmSize);		
			list.put(attribute);
		}

		String magnType = cae.getStringAttrib(102);
		if (magnType != null) {
			attribute = new CodeStringAttribute(TagFromName.MagnificationType);
			attribute.addValue(magnType);		
			list.put(attribute);
		}
		
		// Smoothing is added only when the magnification value is exactly CUBIC, compared
		// case-sensitively, and attribute 106 is set.
		if (magnType!=null && magnType.equals("CUBIC")) {
			String smoothingType = cae.getStringAttrib(106);
			if (smoothingType != null) {
				attribute = new CodeStringAttribute(TagFromName.SmoothingType);
				attribute.addValue(smoothingType);		
				list.put(attribute);
			}
		}
		
		// Border and empty-image densities are both fixed at BLACK, whatever the AE settings are.
		attribute = new CodeStringAttribute(TagFromName.BorderDensity);
		attribute.addValue("BLACK");		
		list.put(attribute);
		
		attribute = new CodeStringAttribute(TagFromName.EmptyImageDensity);
		attribute.addValue("BLACK");		
		list.put(attribute);  
		
		// ReferencedFilmSessionSequence
		SequenceAttribute sequence;
			
		// The sequence holds a single item that points to the film session by the SOP class UID
		// and instance UID passed in.
		sequence = new SequenceAttribute(TagFromName.ReferencedFilmSessionSequence);
		AttributeList sequenceItem = new AttributeList();
		
		attribute = new UniqueIdentifierAttribute(TagFromName.ReferencedSOPClassUID );
		attribute.addValue(referencedFilmSessionSOP);
		sequenceItem.put(attribute);
				
		attribute = new UniqueIdentifierAttribute(TagFromName.ReferencedSOPInstanceUID);
		attribute.addValue(referencedFilmSessionUID);
		sequenceItem.put(attribute);
		
		sequence.addItem(sequenceItem);
		list.put(sequence);
		
		// Unlike the command set, which is always encoded in implicit VR little endian, this data
		// set is encoded in the transfer syntax the caller passes.
		IdentifierMessage identifierMessage = new IdentifierMessage(list,transferSyntaxUID);		
		return identifierMessage.getBytes();
	}
}
