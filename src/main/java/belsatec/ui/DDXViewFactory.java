/*
 * Builds and shows the DDX dialogs. Each show method creates a controller that carries its FXML
 * resource path and loads that FXML with the controller attached, on the calling thread. It then
 * queues, with Platform.runLater, the creation of an undecorated, transparent, application-modal
 * stage owned by the app's primary stage. Because the stage is queued, the controller is returned
 * before its window exists. While a stage is showing, the always-on-top Swing frame from
 * WindowGlue is hidden, and the stage can be dragged from any point in its scene.
 * openImageSelector instead opens a Swing dialog on the event dispatch thread.
 */
package belsatec.ui;

import java.io.IOException;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import belsatec.cloud.ICloudSteward;
import belsatec.ddx.IDDXServices;
import belsatec.imodule.IRxApplication;

import cyrerex.WindowGlue;

import ralradex.tools.RxLogWriter;

import sellemex.iclient.ICadCamServices;
import sellemex.iserver.IImagingProxy;

public class DDXViewFactory
{
  protected IDDXServices m_DDXServices;
  protected IRxApplication m_App;
  /**
   * Stylesheet resource applied to every stage built by InitializeStage, after the scene's
   * stylesheet list is cleared.
   */
  private String theme = "/romexis_client_app/ui/romexis_v6.css";
  
  public DDXViewFactory(IDDXServices m_DDXServices, IRxApplication m_App)
  {
    this.m_DDXServices = m_DDXServices;
    this.m_App = m_App;
  }

  /**
   * Runs on the Swing event dispatch thread with a new, never-shown JFrame as owner. The current
   * patient is read from the app when the runnable executes, not when this method is called.
   */
  public void openImageSelector(DDXExportViewController ddxExportViewController) {
    // AWT cloud Object Selector
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        JFrame frame = new JFrame();
        DDXCloudImageSelectorDlg dlg = new DDXCloudImageSelectorDlg(ddxExportViewController, frame, m_App, m_App.getCurrentPatient());
        dlg.setVisible(true);
      }});
  }

  public DDXExportViewController showDDXExportView()
  {    
    // The FXML path travels inside the controller so InitializeStage can load it; the cast on
    // return is safe because the object was just built as that type.
    DDXBaseController baseController = new DDXExportViewController(m_DDXServices, m_App, this, "/belsatec/ui/DDXExportView.fxml");
    InitializeStage(baseController);
    return (DDXExportViewController)baseController;
  }

  public DDXExportCADViewController showDDXCadExportView(IImagingProxy imagingProxy, ICadCamServices cadcamserv, ICloudSteward cloudSteward)
  {    
    DDXBaseController baseController = new DDXExportCADViewController(m_DDXServices, m_App, this, "/belsatec/ui/DDXExportViewCad.fxml", imagingProxy, cadcamserv, cloudSteward);
    InitializeStage(baseController);
    return (DDXExportCADViewController)baseController;
  }

  public DDXMessageBoxViewController showDDXMessageView()
  {    
    DDXBaseController baseController = new DDXMessageBoxViewController(this, "/belsatec/ui/DDXMessageBox.fxml", m_App);
    InitializeStage(baseController);
    return (DDXMessageBoxViewController)baseController;
  }
  
  public void closeStage(Stage stageToClose)
  {
    stageToClose.close();
  }
  
  private void InitializeStage(DDXBaseController baseController)
  {
    FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(baseController.getFxmlName()));
    // Setting the controller before load binds the FXML's fx:id fields and handlers to this
    // existing instance instead of letting the loader create one.
    fxmlLoader.setController(baseController);
    
    Parent parent;
    try
    {
      parent = fxmlLoader.load();
    }
    catch (IOException e)
    {
      RxLogWriter.LOG.catching(e);
      // On a load failure the error is only logged: no stage is created, and the show methods
      // still return their controller.
      return;
    }

    // Stage creation and display run on the JavaFX application thread, so the caller may get the
    // controller back before the window is shown.
    Platform.runLater(()->{
      Scene scene = new Scene(parent);

      scene.getStylesheets().clear();
      scene.getStylesheets().add(theme);

      Stage stage = new Stage();
      // initOwner, initModality and initStyle must all be called before show. APPLICATION_MODAL
      // blocks input to every other window of the application.
      stage.initOwner(m_App.getPrimaryStage());
      stage.getIcons().clear(); 
      stage.setResizable(false);
      stage.setScene(scene);
      stage.initModality(Modality.APPLICATION_MODAL);
      // TRANSPARENT removes the platform decorations. Together with the transparent fill, only the
      // FXML root is drawn, so addDraggable is the only way to move the stage.
      stage.initStyle(StageStyle.TRANSPARENT);
      stage.getScene().setFill(Color.TRANSPARENT);
      addDraggable(scene,stage);

      // Called before show so the top frame is already hidden when the dialog appears.
      setupViewOrder(stage);

      stage.show();
    });
  }

  /**
   * Hides the always-on-top frame while the FX stage is shown, so it cannot cover the dialog,
   * and shows it again when the stage is hidden.
   */
  private void setupViewOrder(Stage stage)
  {
    JFrame topFrame = WindowGlue.getAlwaysOnTopFrame();
    if (topFrame != null)
    {
      topFrame.setVisible(false);
    }

    // The handler captures the frame fetched above, so it restores that same frame even if
    // WindowGlue later returns a different one.
    stage.setOnHidden(new EventHandler<WindowEvent>()
    {
      @Override
      public void handle(WindowEvent event)
      {
        if (topFrame != null)
        {
          topFrame.setVisible(true);
        }
      }
    });
  }
  
  /**
   * Moves the undecorated stage by dragging anywhere in the scene. A local mutable holder is used
   * because the two handlers must share values that they change, and captured locals must be
   * effectively final.
   */
  private void addDraggable(Scene scene, Stage stage)
  {
    class Position{
      double x;
      double y;
    }
    Position position = new Position();
    
    scene.setOnMousePressed(new EventHandler<MouseEvent>()
    {
      @Override
      public void handle(MouseEvent mouseEvent)
      {
        // Offset from the pointer to the stage's top-left corner at press time. For example, a
        // stage at x=100 pressed at screenX=130 stores -30.
        position.x = stage.getX() - mouseEvent.getScreenX();
        position.y = stage.getY() - mouseEvent.getScreenY();
      }
    });
    
    scene.setOnMouseDragged(new EventHandler<MouseEvent>()
    {
      @Override
      public void handle(MouseEvent mouseEvent)
      {
        // Continuing the example, dragging to screenX=200 puts the stage at 170, so the grabbed
        // point stays under the pointer.
        stage.setX(mouseEvent.getScreenX() + position.x);
        stage.setY(mouseEvent.getScreenY() + position.y);
      }
    });
  }
}
