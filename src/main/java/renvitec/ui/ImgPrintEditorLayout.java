package renvitec.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * This class stores the layout information used in laying out of image elements in a single page.
 */
public class ImgPrintEditorLayout implements Serializable {
	
	/**
	 * Font, Color and Rectangle2D.Double are Serializable, so every field below is written out
	 * with the layout.
	 */
	private static final long serialVersionUID = 1L;

	// All properties are stored as a layout that can be saved and recalled.
	
	int m_ImageType;		// Image layout
	int m_HeaderPos;		// Position
	int m_FooterPos;
	
	int    m_ImageSubType;
	double m_X;
	double m_Y;
	double m_Width;
	double m_Height;
	double m_Scale;
	double m_TextBoxAlpha;

	double m_BorderWidth;		// Width of text border
	double m_BorderHeight;		// Height of text border
	double m_BorderRadius;		// Radius of the text border
	
	int[] m_TextBoxPos;			// Positions for text box contents in displayed grid
	int[] m_TextBoxContents;	// What type will be displayed in the box
	boolean[] m_TextBoxLineBreaks; // Does a text box end a line?
	String[] m_CustomTexts;		// User has entered a custom text
	Font m_Font;
	
	Rectangle2D.Double m_CropRec;
	
	Color m_Background;
	Color m_Foreground;
	Color m_BorderEdge;			// Text border colors 
	Color m_BorderFill;
	
	// Below array stores the state of options so that they do not need to be checked from UI
	boolean[] m_Options = new boolean[9];
	
	public int getImageType() {
		return m_ImageType;
	}
	
	public void setImageType(int i) {
		m_ImageType = i;
	}
	
	public int getImageSubType() {
		return m_ImageSubType;
	}
	
	public void setImageSubType(int i) {
		m_ImageSubType = i;
	}
	
	public int getHeaderPos() {
		return m_HeaderPos;
	}

	public void setHeaderPos(int headerPos) {
		m_HeaderPos = headerPos;
	}
	
	public int getFooterPos() {
		return m_FooterPos;
	}

	public void setFooterPos(int footerPos) {
		m_FooterPos = footerPos;
	}

	/**
	 * None of the setters validate their input; any double, including negative values or NaN, is
	 * stored as given.
	 */
	public double getX() {
		return m_X;
	}
	
	public void setX(double d) {
		m_X = d;
	}
	
	public double getY() {
		return m_Y;
	}
	
	public void setY(double d) {
		m_Y = d;
	}
	
	public double getWidth() {
		return m_Width;
	}
	
	public void setWidth(double d) {
		m_Width = d;
	}
	
	public double getHeight() {
		return m_Height;
	}
	
	public void setHeight(double d) {
		m_Height = d;
	}
	
	public double getScale() {
		return m_Scale;
	}

	public void setScale(double d) {
		m_Scale = d;
	}

	public double getTextBoxAlpha() {
		return m_TextBoxAlpha;
	}

	public void setTextBoxAlpha(double textBoxAlpha) {
		m_TextBoxAlpha = textBoxAlpha;
	}

	public double getBorderWidth() {
		return m_BorderWidth;
	}

	public void setBorderWidth(double borderWidth) {
		m_BorderWidth = borderWidth;
	}

	public double getBorderHeight() {
		return m_BorderHeight;
	}

	public void setBorderHeight(double borderHeight) {
		m_BorderHeight = borderHeight;
	}

	public double getBorderRadius() {
		return m_BorderRadius;
	}

	public void setBorderRadius(double borderRadius) {
		m_BorderRadius = borderRadius;
	}

	/**
	 * Arrays are stored and returned by reference, so writing to a returned array changes this
	 * layout.
	 */
	public int[] getTextBoxPos() {
		return m_TextBoxPos;
	}

	public void setTextBoxPos(int[] i) {
		m_TextBoxPos = i;
	}

	public int[] getTextBoxContents() {
		return m_TextBoxContents;
	}

	public void setTextBoxContents(int[] i) {
		m_TextBoxContents = i;
	}
		
	public boolean[] getTextBoxLineBreaks() {
		return m_TextBoxLineBreaks;
	}

	public void setTextBoxLineBreaks(boolean[] m_TextBoxLineBreaks) {
		this.m_TextBoxLineBreaks = m_TextBoxLineBreaks;
	}
	
	public String[] getCustomTexts() {
		return m_CustomTexts;
	} 

	public void setCustomTexts(String[] i) {
		m_CustomTexts = i;
	}
	
	public Font getFont() {
		return m_Font;
	}

	public void setFont(Font font) {
		m_Font = font;
	}

	/**
	 * The rectangle is kept by reference; changing it afterwards changes the stored crop.
	 */
	public Rectangle2D.Double getCropRec() {
		return m_CropRec;
	}

	public void setCropRec(Rectangle2D.Double cropRec) {
		m_CropRec = cropRec;
	}

	public Color getBackground() {
		return m_Background;
	}

	public void setBackground(Color background) {
		m_Background = background;
	}

	public Color getForeground() {
		return m_Foreground;
	}

	public void setForeground(Color foreground) {
		m_Foreground = foreground;
	}

	public Color getBorderEdge() {
		return m_BorderEdge;
	}

	public void setBorderEdge(Color borderEdge) {
		m_BorderEdge = borderEdge;
	}

	public Color getBorderFill() {
		return m_BorderFill;
	}

	public void setBorderFill(Color borderFill) {
		m_BorderFill = borderFill;
	}
	
	/**
	 * Replaces the default nine-entry array with whatever is passed, including null or a different
	 * length.
	 */
	public void setOptions(boolean[] options) {
		m_Options = options;
	}
	
	/**
	 * Returns the live array; callers that set entries change the stored options.
	 */
	public boolean[] getOptions() {
		return m_Options;
	}
}
