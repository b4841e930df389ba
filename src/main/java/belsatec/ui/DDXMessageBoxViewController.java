/*
 * Shows a title, a message, one button and an optional hyperlink. A press on the button or the
 * link goes to the registered DDXMessageBoxListener, if one is set, and then the box closes
 * itself. The owner creates the box, then sets the message, labels and listener. Closing clears
 * the listener, so a closed box cannot call back.
 */
package belsatec.ui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import belsatec.imodule.IRxApplication;

import ralradex.res.RxText;

public class DDXMessageBoxViewController extends DDXBaseController implements Initializable{

	private DDXMessageBoxListener listener;

	// label Title
	@FXML
	private Label Title;
	
    // label Message
	@FXML
	private Text Message;
	
	//Cancel Button
	@FXML
	private Button CancelButton;
    
	@FXML
	private Hyperlink hyperlinkLabel;

	public DDXMessageBoxViewController(DDXViewFactory viewFactory, String fxmlName, IRxApplication app) {
		super(viewFactory, fxmlName, app);
	}
	
	@FXML
    void OpenHyperLink() {
		// The listener is called before close, because close clears it.
		if(listener != null) listener.hyperLinkPressed();
			close();
    }
	
	
	@FXML
    void Cancel() {
		if(listener != null) listener.cancelPressed();
			close();
		
    }
	
	/**
	 * Does nothing before the box is attached to a scene. The listener is cleared only when the
	 * stage is actually closed.
	 */
	public void close(){
		if (CancelButton != null && CancelButton.getScene() != null ) {
	        Stage stage = (Stage) CancelButton.getScene().getWindow();
	        viewFactory.closeStage(stage);
	        listener    = null;
		}
	}

	
	public void setMessage(String message){
		Message.setText(message);
	}
	
	public void setButtonTitle(String title){
		CancelButton.setText(title);
	}
	
	public void setTitle(String title){
		Title.setText(title);
	}

	public void setLabels(String buttonTitle, String title2) {
		setButtonTitle(buttonTitle);
		setTitle(title2);
	}
	public void removeListener(){
		this.listener = null;
	}

	public void setListener(DDXMessageBoxListener listener) {
		this.listener = listener;
	}

	public void showHyperLink(String text) {
		hyperlinkLabel.setVisible(true);
		hyperlinkLabel.setText(text);		
	}
	
	@Override
	public void initialize(URL arg0, ResourceBundle arg1) {
		setUpTranslations();
		// Stays hidden until showHyperLink is called.
		hyperlinkLabel.setVisible(false);
	}
	
	private void setUpTranslations(){
		// Default button text, which setLabels or setButtonTitle can replace.
		CancelButton.setText(RxText.L_CANCEL);
	}

}
