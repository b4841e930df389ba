/*
 * Lists the wizards the factory can offer, each with a display name and an FXML URL resolved
 * beside this class; declaration order sets the order in which wizards are listed.
 */
package belsatec.wizards;

import java.net.URL;

import belsatec.res.img.ResImg;

public enum WizardKey {
	IMPLANT_PLANNING(ResImg.L_IMPLANT_PLANNING_WIZARD, WizardKey.class.getResource("ImplantPlanningWorkflowPanel.fxml")),
	SMILE_DESIGN("Smile Design", WizardKey.class.getResource("SmileDesignWorkflowPanel.fxml"));
	
	private final String m_name;
	private final URL m_resourceURL;
	
	WizardKey(String name, URL resourceURL)	{
		m_name = name;
		m_resourceURL = resourceURL;
	}
	
	public String getName()	{
		return m_name;
	}
	
	public URL getResourceURL()	{
		return m_resourceURL;
	}
}
