/*
 * Holds the view factory, FXML name and application for subclasses; the name is set once and read
 * through getFxmlName.
 */
package belsatec.ui;

import belsatec.imodule.IRxApplication;

public abstract class DDXBaseController {
	private String fxmlName;

	protected DDXViewFactory viewFactory;
	
	protected IRxApplication m_App;
	
	public DDXBaseController(DDXViewFactory viewFactory, String fxmlName, IRxApplication app) {

		this.fxmlName = fxmlName;
		this.viewFactory = viewFactory;
		
		m_App = app;
	}

	public String getFxmlName() {
		return fxmlName;
	}
}
