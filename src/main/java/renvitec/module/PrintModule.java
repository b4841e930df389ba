/*
 * Hosts an image print editor's four Swing panels inside a JavaFX layout. createFxUI builds three
 * columns: a pages card, a toolbar card above the editor, and a tools card. Each holds an empty
 * SwingNode, and setPrintEditor later fills them from an ImgPrintEditor and remembers which module
 * opened printing. The only sub-module entry is a padded Close label. Choosing it blanks the
 * nodes, cancels the shown editor and returns to the remembered module. setPrintEditor and Close
 * both use the SwingNodes and m_ModuleContent, so createFxUI must run first.
 */
package renvitec.module;

import java.util.LinkedList;

import javafx.application.Platform;
import javafx.embed.swing.SwingNode;
import javafx.scene.CacheHint;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.res.img.ResImg;
import belsatec.tools.FxTools;
import belsatec.uikit.UITools;

import renvitec.ui.ImgPrintEditor;

import ralradex.tools.RxLogWriter;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class PrintModule implements IRxModule
{
    /**
     * Set by initModule; later used to nudge the primary stage and to switch back to the calling
     * module.
     */
    IRxApplication m_App;

    @Override
    public void initModule(IRxApplication app) throws Exception
    {
        m_App = app;
    }

    @Override
    public void loadServices() {
    }


    @Override
    public void createUI() {
    }

    /**
     * Set only at the end of createFxUI; Close checks it before touching the SwingNodes.
     */
    boolean m_CreateUIDone = false;
    SwingNode m_Pages;
    SwingNode m_Editor;
    SwingNode m_Tools;
    SwingNode m_ToolBar;
    HBox m_ModuleContent;
    /**
     * Module name passed to setPrintEditor; Close reselects it so the user returns to where
     * printing started.
     */
    String m_LastModule;

    @Override
    public Node createFxUI() {
        // Children sit 16 pixels apart, which gives the two 16 terms subtracted from the window
        // width for the middle column.
        HBox module_content = new HBox(16);

        m_Pages = new SwingNode();
        Label pages_label = new Label(ResImg.L_PRINT_EDITOR_PAGES);
        pages_label.setStyle("-fx-font-family: \"Roboto Medium\";" +
                "-fx-text-fill:magenta-r;");
        VBox pagesbox = new VBox(4, pages_label, m_Pages);
        VBox.setVgrow(pagesbox, Priority.ALWAYS);
        // Preferred and minimum width are both 184, matching the 184 subtracted for this column in
        // the middle column's width.
        pagesbox.setPrefWidth(184);
        pagesbox.setMinWidth(184);
        FxTools.ShadowCard card = FxTools.createShadowCard(16, pagesbox);
        VBox.setVgrow(card.m_ShadowGroup, Priority.ALWAYS);

        m_ToolBar = new SwingNode();
        HBox toolbox = new HBox(m_ToolBar);
        HBox.setHgrow(toolbox, Priority.ALWAYS);
        FxTools.ShadowCard card2 = FxTools.createShadowCard(0, toolbox);
        card2.m_Card.setStyle("-fx-padding:4 16 2 16;");
        HBox.setHgrow(card2.m_ShadowGroup, Priority.ALWAYS);


        m_Editor = new SwingNode();
        // The toolbar card sits 24 pixels above the editor. The middle width is the main window
        // width minus both side columns and both gaps. For a 1400-pixel window: 1400-184-184-16-16
        // = 1000.
        VBox module_content_m = new VBox(24,card2.m_ShadowGroup, m_Editor);


        // leave space for the pages and tools panels
        module_content_m.setPrefWidth(UITools.getMainWindowLocation().width-184-184-16-16);

        m_Tools = new SwingNode();
        FxTools.ShadowCard card4 = FxTools.createShadowCard(0, m_Tools);
        card4.m_Card.setStyle("-fx-padding:4 16 2 16;" +
                "-fx-background-color:grey1;" +
                "-fx-border-color:grey2;" +
                "-fx-border-radius:4;");
        // Same 184 width as the pages column; it is the second 184 subtracted for the middle
        // column.
        card4.m_ShadowGroup.setPrefWidth(184);
        VBox.setVgrow(card4.m_ShadowGroup, Priority.ALWAYS);

        module_content.getChildren().addAll(card.m_ShadowGroup, module_content_m, card4.m_ShadowGroup);
        VBox.setVgrow(module_content, Priority.ALWAYS);
        HBox.setHgrow(module_content, Priority.ALWAYS);
        m_CreateUIDone = true;
        m_ModuleContent = module_content;
        return module_content;
    }


    @Override
    public boolean createUIDone() {
        return m_CreateUIDone;
    }

    /**
     * Cleared by exitModule, while m_ShownEditor survives until Close.
     */
    ImgPrintEditor m_PrintEditor;
    /**
     * The editor whose panels the SwingNodes hold; kept until Close so it can still be cancelled.
     */
    private ImgPrintEditor m_ShownEditor;

    /**
     * Counts the relayout nudges; its parity picks the direction, so two successive calls move the
     * window out and back again.
     */
    int tiktok =0;
    /**
     * Needs createFxUI to have run, since the four SwingNodes and m_ModuleContent are used here.
     * The editor also gets this module back through setPrintModule.
     */
    public void setPrintEditor(ImgPrintEditor editor, String module)
    {
        m_Pages.setContent(editor.getPagesPanel());
        m_Tools.setContent(editor.getToolsPanel());
        m_ToolBar.setContent(editor.getToolBarPanel());
        m_Editor.setContent(editor.getEditorPanel());

        // Each node is cached as a bitmap with a speed hint, trading redraw quality for faster
        // repaints.
        m_ToolBar.setCache(true);
        m_ToolBar.setCacheHint(CacheHint.SPEED);

        m_Pages.setCache(true);
        m_Pages.setCacheHint(CacheHint.SPEED);

        m_Tools.setCache(true);
        m_Tools.setCacheHint(CacheHint.SPEED);

        m_Editor.setCache(true);
        m_Editor.setCacheHint(CacheHint.SPEED);


        m_PrintEditor = editor;
        m_ShownEditor = editor;
        editor.setPrintModule(this);
        m_LastModule = module;

        // The editor's panels are Swing components, so zoom and thumbnail checks run on the Swing
        // event thread; the FX layout request then hops back to the FX thread.
        SwingUtilities.invokeLater(()->{
            editor.onZoomToFit(null);
            editor.checkThumbnailSizes();
            Platform.runLater(()->{
                m_ModuleContent.requestLayout();
                // after a delay, shift the window by one pixel (alternating direction) to force a relayout
                Thread waiter = new Thread(()->{
                    try {
                        // Sleeps one second on its own thread so the FX thread is not blocked
                        // while waiting.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        RxLogWriter.LOG.catching(e);
                    }
                    // Stage geometry is read and the counter bumped on the FX thread.
                    Platform.runLater(()->{
                        double w = m_App.getPrimaryStage().getWidth();
                        double x = m_App.getPrimaryStage().getX();
                        tiktok++;
                        Platform.runLater(()->{
                            // Moving x by one and shrinking width by one keeps the right edge
                            // fixed. For example, x=100 and w=800 becomes 101 and 799, so x+w
                            // stays 900. The even case reverses it.
                            if(tiktok%2==1){
                                m_App.getPrimaryStage().setX(x + 1);
                                m_App.getPrimaryStage().setWidth(w - 1);
                            } else {

                                m_App.getPrimaryStage().setX(x-1);
                                m_App.getPrimaryStage().setWidth(w + 1);
                            }
                        });
                    });
                });
                waiter.start();
            });
        });

    }

    @Override
    public void exitModule()
    {
        // Only drops this reference; the SwingNodes keep showing the editor's panels until Close.
        m_PrintEditor = null;
    }

    @Override
    public String[] getSubModules() {

        LinkedList<String> subs = new LinkedList<String>();

        // The label is padded with four spaces on each side; setSubModule compares against the
        // same padded text, so both must change together.
        subs.add(new String("    " + ResImg.L_CLOSE + "    "));
        return subs.toArray(new String[subs.size()]);
    }

    @Override
    public boolean setSubModule(String name)
    {
        if (name.equals("    " + ResImg.L_CLOSE + "    ") )
        {
            if (m_CreateUIDone)
            {
                // Empty panels replace the editor's panels so the SwingNodes no longer show them.
                m_Pages.setContent(new JPanel());
                m_Tools.setContent(new JPanel());
                m_ToolBar.setContent(new JPanel());
                m_Editor.setContent(new JPanel());
                m_ModuleContent.requestLayout();
                // The field is captured and cleared before the deferred task, so a second Close
                // finds null and does not cancel the same editor again.
                final ImgPrintEditor editor = m_ShownEditor;
                m_ShownEditor = null;
                // Cancelling and switching modules run on a later FX pulse, after the blanking and
                // layout request above.
                Platform.runLater(()->{
                    if (editor != null) {
                        editor.onCancel();
                    }
                    if (m_LastModule != null) {
                        m_App.setSelectedModule(m_LastModule, true);
                    }
                });
            }
            // Both branches report false, whether or not the name was Close.
            return false;
        }
        return false;
    }

    @Override
    public int getSelectedSubModule()
    {
        return -1;
    }

    @Override
    public String getName() {
        return "Print";
    }



    @Override
    public int getHelpCode()
    {
        return 0;
    }


    @Override
    public void setSelected()
    {
    }


    @Override
    public JComponent getMainPanel()
    {
        return null;
    }

    @Override
    public IAdminModule getAdminModule()
    {
        return null;
    }

    @Override
    public boolean hasAdminModule()
    {
        return false;
    }

    @Override
    public boolean needsPatient()
    {
        return false;
    }

    @Override
    public boolean canClose()
    {
        return true;
    }

    @Override
    public void setPatient(CPatient cpatient)
    {

    }

    @Override
    public void setUser(CUser cuser)
    {

    }

    @Override
    public String isBusyOnBackground()
    {
        return null;
    }

}
