/*
 * Holds display state for a case history view: button visibility, expanded and table modes, an
 * optional array of dimensions, and an inDR flag, each read and written through plain accessors.
 */
package sytavio.radiology;

import java.awt.Dimension;

public class CaseHistoryMemento  {

	boolean m_buttonsVisible = true;
	boolean m_expanded = false;
	boolean m_tableMode = false;
	Dimension [] m_dimension = null;
	boolean m_inDR = true;


	public CaseHistoryMemento(){
		this(false);
	}

	/**
	 * Passing true replaces the field initializers: inDR and buttons visible become false and
	 * table mode true. The no-argument constructor passes false, so it keeps inDR and buttons
	 * visible true and table mode false.
	 */
	public CaseHistoryMemento(boolean setRadiologyDefaults){
		if(setRadiologyDefaults){
			m_inDR = false;
			m_buttonsVisible=false;
			m_expanded = false;
			m_tableMode = true;
		}
	}

	public void setIsInDR(boolean inDR){
		m_inDR = inDR;
	}

	public boolean isInDR(){
		return m_inDR;
	}

	public boolean getButtonsVisible(){
		return m_buttonsVisible;
	}
	public void setButtonsVisible(boolean visible){
		m_buttonsVisible = visible;
	}

	public boolean getIsExpanded(){
		return m_expanded;
	}
	public void setIsExpanded(boolean newValue){
		m_expanded = newValue;
	}

	public boolean getIsTableMode(){
		return m_tableMode;
	}
	public void setIsTableMode(boolean newValue){
		m_tableMode = newValue;
	}


	public Dimension [] getDimensions(){
		return m_dimension;
	}
	public void setDimensions(Dimension [] newValue){
		m_dimension = newValue;
	}


}
