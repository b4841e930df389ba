/*
 * Static JavaFX helpers that build styled controls and small behaviours: running work on the FX
 * thread and waiting for it, loading double-resolution icons at half size, image buttons that swap
 * graphics on mouse events, cards with an animated drop shadow, cards that toggle a maximized body
 * within a group, draggable stages backed by a screen capture, text cell factories and a modal
 * message dialog. Much of the state is kept in each node's properties map under string keys rather
 * than in fields. The hover handlers of the image buttons read those keys at event time, so the
 * maximizable cards can replace the stored views later. Cards in one maximize group find each
 * other's header button through fixed child positions.
 */
package belsatec.tools;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;
import javafx.util.Duration;

import javax.swing.JDialog;

import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;

import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;

public class FxTools
{
    /**
     * Runs the action on the FX thread and blocks the caller until it finishes. On the FX thread
     * itself it runs inline, because posting with runLater and then waiting would block the very
     * thread that must run the task. The finally block counts the latch down even when the action
     * throws, so the caller is released either way. The exception is raised on the FX thread and
     * does not reach the caller. An interrupt ends the wait early, possibly before the action has
     * finished.
     */
    public static void runAndWait( Runnable action )
    {
        if (action == null)
            throw new NullPointerException( "action" );

        if (Platform.isFxApplicationThread())
        {
            action.run();
            return;
        }

        final CountDownLatch doneLatch = new CountDownLatch( 1 );
        Platform.runLater(() ->
        {
            try
            {
                action.run();
            }
            finally
            {
                doneLatch.countDown();
            }
        });

        try
        {
            doneLatch.await();
        }
        catch (InterruptedException e)
        {
            // ignore exception
        }
    }

    public static ImageView createImageView(String icon)
    {
        return createImageView(icon,false);
    }

    public static ImageView createImageView(String icon,boolean dark)
    {
        Image image = null;
        
        try 
        {
            image = ResUI.loadIcon(icon,dark);
        }
        catch(Exception ex)
        {
            // fall back to the @2x image below
        }
        
        if(image==null)
        {
            // split takes a regular expression, so the dot is escaped to match a literal period.
            String[] parts = icon.split("\\.");
            String bigname = icon;
            
            if(parts.length==2)
                bigname = parts[0] + "@2x." + parts[1];
            
            image = SwingFXUtils.toFXImage((BufferedImage)ResImg.loadIcon(bigname,dark).getImage(),null);
        }
        
        return createImageView(image);
    }

    /**
     * The fit size is half the pixel size, so a double-resolution image is drawn at its logical
     * size. A 48x48 image shows at 24x24.
     */
    public static ImageView createImageView(Image image)
    {
        ImageView iv = new ImageView(image);
        iv.setFitHeight(image.getHeight()/2.0);
        iv.setFitWidth(image.getWidth()/2.0);
        return iv;
    }

    public static Button createImageButton(String graphic,String graphic_selected)
    {
        return createImageButton(graphic,graphic_selected,false);
    }
    
    
    /**
     * Both ImageViews go into the button's properties under the Normal and Selected keys. The
     * handlers look the keys up on every event instead of capturing the views, so code that
     * replaces the stored views (as createMaximizableShadowCard does) changes the hover images as
     * well. Enter and press show Selected; release and exit show Normal, so after a release the
     * normal image shows even while the pointer stays over the button.
     */
    public static Button createImageButton(String graphic,String graphic_selected,boolean dark)
    {
        ImageView imageView_help = createImageView(graphic,dark);
        ImageView imageView_help_s = createImageView(graphic_selected,dark);
        
        Button buttonHelp = new Button();
    
        buttonHelp.getProperties().put("Romexis.Button.Selected", imageView_help_s);
        buttonHelp.getProperties().put("Romexis.Button.Normal", imageView_help);
        
        buttonHelp.setGraphic(imageView_help); 
    
        buttonHelp.getStyleClass().add("system-icon");
 
        buttonHelp.addEventHandler(MouseEvent.MOUSE_ENTERED, (event) -> 
        {
           buttonHelp.setGraphic((ImageView)buttonHelp.getProperties().get("Romexis.Button.Selected"));
        });

        buttonHelp.addEventHandler(MouseEvent.MOUSE_PRESSED, (event) -> 
        {
            buttonHelp.setGraphic((ImageView)buttonHelp.getProperties().get("Romexis.Button.Selected"));
        });

        buttonHelp.addEventHandler(MouseEvent.MOUSE_RELEASED, (event) -> 
        {
            buttonHelp.setGraphic((ImageView)buttonHelp.getProperties().get("Romexis.Button.Normal"));
        });

        buttonHelp.addEventHandler(MouseEvent.MOUSE_EXITED, (event) -> 
        {
            buttonHelp.setGraphic((ImageView)buttonHelp.getProperties().get("Romexis.Button.Normal"));
        });

        return buttonHelp;
    }
    
    /**
     * Only the style class depends on dark; the label is the button text and no image is loaded.
     */
    public static ToggleButton createTextToggleButton(String label, boolean dark)
    {
        ToggleButton buttonHelp = new ToggleButton(label);

        if(dark)
            buttonHelp.getStyleClass().add("submodule-toggle-button");
        else
            buttonHelp.getStyleClass().add("light-submodule-toggle-button");

        return buttonHelp;
    }

    /**
     * Works like createImageButton with light icons, plus a third view: the selected graphic in
     * its dark variant. While the button is selected, that dark view also replaces the Normal key.
     * Exit and release then keep showing it, while hover still shows the light selected view
     * stored under the Selected key.
     */
    public static RadioButton createImageRadioButton(String graphic,String graphic_selected)
    {
        ImageView imageView_help = createImageView(graphic);
        ImageView imageView_help_s = createImageView(graphic_selected);
        ImageView imageView_help_s_d = createImageView(graphic_selected,true);
        
        RadioButton buttonHelp = new RadioButton();
    
        buttonHelp.getProperties().put("Romexis.Button.Selected", imageView_help_s);
        buttonHelp.getProperties().put("Romexis.Button.Normal", imageView_help);
        
        buttonHelp.setGraphic(imageView_help); 
    
        buttonHelp.addEventHandler(MouseEvent.MOUSE_ENTERED, (event) -> 
        {
           buttonHelp.setGraphic((ImageView)buttonHelp.getProperties().get("Romexis.Button.Selected"));
        });

        buttonHelp.addEventHandler(MouseEvent.MOUSE_PRESSED, (event) -> 
        {
            buttonHelp.setGraphic((ImageView)buttonHelp.getProperties().get("Romexis.Button.Selected"));
        });

        buttonHelp.addEventHandler(MouseEvent.MOUSE_RELEASED, (event) -> 
        {
            buttonHelp.setGraphic((ImageView)buttonHelp.getProperties().get("Romexis.Button.Normal"));
        });

        buttonHelp.addEventHandler(MouseEvent.MOUSE_EXITED, (event) -> 
        {
            buttonHelp.setGraphic((ImageView)buttonHelp.getProperties().get("Romexis.Button.Normal"));
        });
            
        // A one-argument lambda is an InvalidationListener. It reads isSelected, which revalidates
        // the property so the next change fires again. It rewrites the Normal key so that the
        // mouse handlers above restore the right view for the current selection.
        buttonHelp.selectedProperty().addListener((ae) -> {
            if(buttonHelp.isSelected())
            {
                buttonHelp.setGraphic(imageView_help_s_d);
                buttonHelp.getProperties().put("Romexis.Button.Normal", imageView_help_s_d);
            }
            else
            {
                buttonHelp.setGraphic(imageView_help);
                buttonHelp.getProperties().put("Romexis.Button.Normal", imageView_help);
            }
                
        });

        return buttonHelp;
    }

    /**
     * Same graphic and selection logic as createImageRadioButton, applied to a ToggleButton.
     */
    public static ToggleButton createImageToggleButton(String graphic,String graphic_selected)
    {
        ImageView imageView_help = createImageView(graphic);
        ImageView imageView_help_s = createImageView(graphic_selected);
        ImageView imageView_help_s_d = createImageView(graphic_selected,true);
        
        ToggleButton buttonHelp = new ToggleButton();
    
        buttonHelp.getProperties().put("Romexis.Button.Selected", imageView_help_s);
        buttonHelp.getProperties().put("Romexis.Button.Normal", imageView_help);
        
        buttonHelp.setGraphic(imageView_help); 
    
        buttonHelp.addEventHandler(MouseEvent.MOUSE_ENTERED, (event) -> 
        {
           buttonHelp.setGraphic((ImageView)buttonHelp.getProperties().get("Romexis.Button.Selected"));
        });

        buttonHelp.addEventHandler(MouseEvent.MOUSE_PRESSED, (event) -> 
        {
            buttonHelp.setGraphic((ImageView)buttonHelp.getProperties().get("Romexis.Button.Selected"));
        });

        buttonHelp.addEventHandler(MouseEvent.MOUSE_RELEASED, (event) -> 
        {
            buttonHelp.setGraphic((ImageView)buttonHelp.getProperties().get("Romexis.Button.Normal"));
        });

        buttonHelp.addEventHandler(MouseEvent.MOUSE_EXITED, (event) -> 
        {
            buttonHelp.setGraphic((ImageView)buttonHelp.getProperties().get("Romexis.Button.Normal"));
        });
            
        buttonHelp.selectedProperty().addListener((ae) -> {
            if(buttonHelp.isSelected())
            {
                buttonHelp.setGraphic(imageView_help_s_d);
                buttonHelp.getProperties().put("Romexis.Button.Normal", imageView_help_s_d);
            }
            else
            {
                buttonHelp.setGraphic(imageView_help);
                buttonHelp.getProperties().put("Romexis.Button.Normal", imageView_help);
            }
                
        });

        return buttonHelp;
    }


    /**
     * Result of createShadowCard. m_ShadowGroup is the StackPane to place in a layout, m_Card
     * holds the content, m_CardShadow is the underlay that carries the effect, and m_Children are
     * the nodes passed in. m_findby is set only by createMaximizableShadowCard; createShadowCard
     * leaves it null.
     */
    public static class ShadowCard
    {
        public StackPane m_ShadowGroup;
        public VBox m_Card;
        public VBox m_CardShadow;
        public Node[] m_Children;
        public AnchorPane m_findby;
    }
    
    /**
     * The shadow sits on a separate VBox stacked beneath the card, not on the card itself, so the
     * effect is not applied to the card's children. The shadow is added to the StackPane first so
     * it is drawn behind the card.
     */
    public static ShadowCard createShadowCard(int vertical_spacing,Node... children)
    {
        VBox sample_card = new VBox(vertical_spacing,children);
        sample_card.setId("vbox-card");

        VBox card_shadow = new VBox();
        card_shadow.setId("vbox-card-shadow");
    
        StackPane shadowgroup = new StackPane();
        shadowgroup.getChildren().add(card_shadow);
        shadowgroup.getChildren().add(sample_card);

        // The resting radius is 19; hovering animates it to 38 over 50 ms, and leaving animates it
        // back.
        final DropShadow small_shadow = new DropShadow();
        small_shadow.setColor(new Color(0.0,0.0,0.0,0.36));
        small_shadow.setRadius(19.0);
        small_shadow.setBlurType(BlurType.TWO_PASS_BOX);
        card_shadow.setEffect(small_shadow);
    
        sample_card.addEventHandler(MouseEvent.MOUSE_ENTERED, new EventHandler<MouseEvent>() 
        { 
           @Override 
           public void handle(MouseEvent e) 
           {
               // This compares the double with exactly 38, which only matches once an animation
               // has finished at its end value. Mid-animation a new timeline starts from the
               // current radius.
               if(small_shadow.getRadius()==38)
                   return; // we are already up
               
               Timeline timeline = new Timeline();
               timeline.getKeyFrames().add(
                   new KeyFrame(Duration.millis(50), 
                   new KeyValue (small_shadow.radiusProperty(), 38, Interpolator.EASE_BOTH))
               );
        
               timeline.play();
           }
        });

        sample_card.addEventHandler(MouseEvent.MOUSE_EXITED, new EventHandler<MouseEvent>() 
        { 
           @Override 
           public void handle(MouseEvent e)
            {

                if (small_shadow.getRadius() == 19) {
                    return; // we are already down
                }

                Timeline timeline = new Timeline();
               timeline.getKeyFrames().add(
                   new KeyFrame(Duration.millis(50), 
                   new KeyValue (small_shadow.radiusProperty(), 19, Interpolator.EASE_BOTH))
               );

        
               timeline.play();           
           }
        });


        // Copies the card's laid-out size onto the shadow's preferred size so the underlay matches
        // the card. The 0 and 9999 bounds skip a card that is not laid out yet and extreme sizes.
        // One listener serves both the width and the height property.
        ChangeListener<? super Number> shadowSizeListener = (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> 
        {
            double w = sample_card.getWidth();
            double h = sample_card.getHeight();
            if(w>0 && h>0 && w<9999 && h<9999)
            {   
                card_shadow.setPrefHeight(h);
                card_shadow.setPrefWidth(w);
            }
        };

        sample_card.widthProperty().addListener(shadowSizeListener);
        sample_card.heightProperty().addListener(shadowSizeListener);

        ShadowCard c = new ShadowCard();
        c.m_Card = sample_card;
        c.m_CardShadow = card_shadow;
        c.m_Children = children;
        c.m_ShadowGroup = shadowgroup;
        
        return c;
    }
            
    /**
     * Fixed secondary text colour (54% alpha) with a medium font at size 18.
     */
    public static Label getColumnTitle(String text)
    {
        Label column_title_left = new Label(text);
        column_title_left.setTextFill(Color.web("rgba(16, 32, 39, 0.54)"));
        column_title_left.setStyle("-fx-font-family:\"Roboto Medium\";-fx-font-size:18;");
        return column_title_left;
    }

    public static Label getInputLabel(String text)
    {
        Label firstn = new Label(text);
        firstn.setTextFill(Color.web("rgba(16, 32, 39, 0.87)"));
        firstn.setStyle("-fx-font-family:\"Roboto Medium\";");
        return firstn;
        
    }    
    
    /**
     * A region with ALWAYS horizontal grow takes all spare width, pushing the siblings after it to
     * the far end. The constraint only has an effect when the parent is an HBox; addVSpring does
     * the same vertically for a VBox.
     */
    public static Region addHSpring()
    {
        Region spring = new Region();
        HBox.setHgrow(spring,Priority.ALWAYS);
        return spring;
    }

    public static Region addVSpring()
    {
        Region spring = new Region();
        VBox.setVgrow(spring,Priority.ALWAYS);
        return spring;
    }

    /**
     * A press records the offset from the pointer to the stage origin, and a drag keeps that
     * offset. For example, a stage at (100,200) pressed at screen (130,210) gives a delta of
     * (-30,-10); dragging to (300,400) moves the stage to (270,390). The drag and release handlers
     * replace child 0 of byNode, so byNode must already have a child at index 0.
     */
    public static void makeDraggable(Stage stage,Pane byNode,ImageView background) 
    {
        final Delta dragDelta = new Delta();
        
        byNode.setOnMousePressed(event -> 
        {
            dragDelta.x = stage.getX() - event.getScreenX();
            dragDelta.y = stage.getY() - event.getScreenY();
            byNode.setCursor(Cursor.MOVE);
        });

        // Tells a drag apart from a plain click, so a press and release without movement does not
        // recapture the background.
        BooleanProperty inDrag = new SimpleBooleanProperty(false);

        byNode.setOnMouseReleased(event -> {
            byNode.setCursor(Cursor.HAND);
            if(inDrag.get())
            {
                // The stage is hidden before the capture so the screenshot shows what lies behind
                // it rather than the stage itself. The 5 ms timeline lets the hide take effect
                // before copyBackground runs; the stage is then shown again.
                stage.hide();
                Timeline pause = new Timeline(
                        new KeyFrame(
                                Duration.millis(5), actionEvent -> {
                            background.setImage(copyBackground(stage));
                            // The captured image extends BLUR_AMOUNT (40) pixels past the stage on
                            // each side. The clip at (40,40) with the stage's size therefore cuts
                            // out exactly the area behind the stage, rounded by 8 like the smoke
                            // rectangle.
                            Rectangle clip = new Rectangle(40,40,stage.getWidth(),stage.getHeight());
                            clip.setArcWidth(8);
                            clip.setArcHeight(8);
                            background.setClip(clip);
                            byNode.getChildren().set(0,background);
                            stage.show();
                        })
                );
                pause.play();
            }
            inDrag.set(false);
        });
        byNode.setOnMouseDragged(event -> {
            stage.setX(event.getScreenX() + dragDelta.x);
            stage.setY(event.getScreenY() + dragDelta.y);
            // While moving, the background slot shows a translucent rectangle, because the earlier
            // capture no longer matches the new position.
            byNode.getChildren().set(0,makeSmoke(stage));
            inDrag.set(true);
        });
        byNode.setOnMouseEntered(event -> {
            // While the primary button is down, the cursor is left alone so the MOVE cursor set on
            // press stays in place during a drag.
            if (!event.isPrimaryButtonDown()) {
                byNode.setCursor(Cursor.HAND);
            }
        });
        byNode.setOnMouseExited(event -> {
            if (!event.isPrimaryButtonDown()) {
                byNode.setCursor(Cursor.DEFAULT);
            }
        });
    }

    private static class Delta { double x, y; }

    /**
     * A rectangle the size of the stage, white with its opacity scaled to 0.8 through deriveColor.
     */
    private static Rectangle makeSmoke(Stage stage)
    {
        Rectangle rec = new Rectangle(stage.getWidth(),
                stage.getHeight(),
                Color.WHITE.deriveColor(0,1,1,0.8));
        rec.setArcHeight(8);
        rec.setArcWidth(8);
        return rec;
    }

    /**
     * Extra margin, in pixels, captured on each side of the stage.
     */
    private static final double BLUR_AMOUNT = 40;

    /**
     * Captures the screen area around the stage in screen coordinates. A stage at (100,100) sized
     * 300x200 gives the rectangle (60,60,380,280); the casts truncate fractional values. Returns
     * null when the Robot cannot be created, which makeDraggable then passes to setImage.
     */
    public static Image copyBackground(Stage stage)
    {
        int X = (int)(stage.getX()-BLUR_AMOUNT);
        int Y = (int)(stage.getY()-BLUR_AMOUNT);
        int W = (int)(stage.getWidth()+BLUR_AMOUNT+BLUR_AMOUNT);
        int H = (int)(stage.getHeight()+BLUR_AMOUNT+BLUR_AMOUNT);

        try
        {
            Robot robot = new Robot();
            BufferedImage image = robot.createScreenCapture(new java.awt.Rectangle(X, Y, W, H));
            WritableImage wimage = SwingFXUtils.toFXImage(image, null);
            return wimage;
        } 
        catch (AWTException e) 
        {   
            RxLogWriter.LOG.debug("The robot of doom strikes!");
            RxLogWriter.LOG.catching(e);
        }
        return null;
    }


    /**
     * Returns {container, button}. The button is already inside the container, so callers place
     * element 0 in a layout and use element 1 only to wire actions. The shadow sits on an underlay
     * VBox beneath the button, as in createShadowCard.
     */
    public static Node[] createActionButton(String name)
    {
        final StackPane shadowgroup = new StackPane();
        final VBox card_shadow = new VBox();
        card_shadow.setId("action-button-shadow");
    
        Button button1 = new Button(name);
        button1.getStyleClass().add("action-button");
 
        shadowgroup.getChildren().add(card_shadow);
        shadowgroup.getChildren().add(button1);

        final DropShadow small_shadow = new DropShadow();
        small_shadow.setOffsetY(1);
        small_shadow.setColor(new javafx.scene.paint.Color(0.054901960784313725,0.3176470588235294,0.5843137254901961, 0.645));
        small_shadow.setRadius(10);
        card_shadow.setEffect(small_shadow);
        
        // Insets the underlay's background by half the height at the top, 0 at the bottom and an
        // eighth of the width on each side, so the shadow falls below the lower middle of the
        // button. For a 120x40 button the insets are 20 15 0 15. The layout request is posted with
        // runLater rather than issued during the size change.
        ChangeListener<? super Number> shadowSizeListener = (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> 
        {
            double w = button1.getWidth();
            double h = button1.getHeight();
            if(w>0 && h>0 && w<9999 && h<9999)
            {
                RxLogWriter.LOG.debug("bw: "+w+" bh: "+h);
                double top_margin = h/2;
                double h_margin = w*0.25/2;
                card_shadow.setStyle("-fx-background-insets: "+top_margin+" "+h_margin+" 0 "+h_margin+";");
                card_shadow.setPrefSize(w,h);
                card_shadow.setMaxSize(w,h);
                Platform.runLater(() -> shadowgroup.requestLayout());    
            }
        };

        button1.widthProperty().addListener(shadowSizeListener);
        button1.heightProperty().addListener(shadowSizeListener);

        // Hover lifts the group by 1 pixel and widens the shadow to 20. Exit and press both return
        // to radius 10 and no offset. A press also hides the shadow until release.
        button1.setOnMouseEntered(event -> {
            Timeline timeline = new Timeline(new KeyFrame(Duration.millis(50),
                new KeyValue (small_shadow.radiusProperty(),20),
                new KeyValue (shadowgroup.translateYProperty(),-1.0)
            ));        
        timeline.play();
        });
        button1.setOnMouseExited(event -> {
            Timeline timeline = new Timeline(new KeyFrame(Duration.millis(50),
                new KeyValue (small_shadow.radiusProperty(),10),
                new KeyValue (shadowgroup.translateYProperty(),0)
            ));        
        timeline.play();
        });
        button1.setOnMousePressed(event -> {
            Timeline timeline = new Timeline(new KeyFrame(Duration.millis(50),
                new KeyValue (small_shadow.radiusProperty(),10),
                new KeyValue (shadowgroup.translateYProperty(),0)
            ));        
        timeline.play();
        card_shadow.setVisible(false);
        });

        button1.setOnMouseReleased(event -> {
            card_shadow.setVisible(true);
        });

        // A disabled button shows no shadow; re-enabling shows it again.
        button1.disabledProperty().addListener((observable, oldValue, newValue) ->
        {
            if(newValue)
                card_shadow.setVisible(false);
            else
                card_shadow.setVisible(true);
        });
        
        return new Node[]{shadowgroup,button1};
    }

    /**
     * Builds a header AnchorPane (findby) with the label on the left and the toggle button on the
     * right, above a VBox (nuff) that holds the header and, when maximized, the child. The
     * maximized flag lives in nuff's properties. Before the button fires, callers must store a
     * ShadowCard[] under the MaxGroup key and a SimpleIntegerProperty under the MaxPane key on
     * that VBox, which they reach through card.m_Children[0]. The MaxPane property is dereferenced
     * on every action.
     */
    public static ShadowCard createMaximizableShadowCard(String label,String resourceName,Node child,boolean max)
    {
        Label findby_label2 = new Label(label);
        findby_label2.setId("hero-label");
        Button max_findby = FxTools.createImageButton("i_maximize_primary.png","i_maximize_selected.png");
        AnchorPane findby = new AnchorPane(findby_label2,max_findby);
        AnchorPane.setLeftAnchor(findby_label2,0d);
        AnchorPane.setRightAnchor(max_findby,0d);
        max_findby.setTranslateX(16.0);
        max_findby.setTranslateY(-8.0);

        VBox nuff = null;

        if(max)
        {
            // createImageButton installed the maximize icons, so a card that starts maximized
            // swaps both the graphic and the stored keys to the minimize pair.
            ImageView imageView = FxTools.createImageView("i_minimize_primary.png");
            ImageView imageView_s = FxTools.createImageView("i_minimize_selected.png");
            max_findby.setGraphic(imageView);
            max_findby.getProperties().put("Romexis.Button.Normal", imageView);
            max_findby.getProperties().put("Romexis.Button.Selected", imageView_s);


            nuff = new VBox(16.0,findby,child);
            nuff.getProperties().put("Romexis.VBox.Maximized",Boolean.TRUE);
        }
        else
        {
            nuff = new VBox(16.0,findby);
            nuff.getProperties().put("Romexis.VBox.Maximized",Boolean.FALSE);
        }

        VBox fnuff = nuff;
        VBox.setVgrow(nuff,Priority.ALWAYS);

        // A null event marks a call made by another card's handler; a non-null event is a user
        // action or the click handler below.
        max_findby.setOnAction((ae) -> {
            Boolean is_maximized = (Boolean)fnuff.getProperties().get("Romexis.VBox.Maximized");
            RxLogWriter.LOG.debug("max:"+is_maximized);
            RxLogWriter.LOG.debug("parent:"+findby.getParent().getParent().getParent().getBoundsInLocal());
            
            ImageView imageView_help;
            ImageView imageView_help_s;
            
            if(is_maximized)
            { 
                UsageTrackingTools.register(resourceName, "Minimize");

                // minimize me
                fnuff.getProperties().put("Romexis.VBox.Maximized",Boolean.FALSE);
                imageView_help = FxTools.createImageView("i_maximize_primary.png");
                imageView_help_s = FxTools.createImageView("i_maximize_selected.png");
                Node ch = (Node)findby.getProperties().get("Romexis.VBox.MaxCompos");
                if(ch!=null)
                    fnuff.getChildren().remove(ch);

                // A user minimize hands maximization to the first card of the group. Its flag is
                // forced to FALSE and its handler runs with null, which enters the maximize branch
                // of that card. When the first card is this one, it logs and proceeds the same
                // way. Calls with a null event skip this, so nested minimizes do not cascade.
                if(ae!=null)
                {
                    // ae==null means this is a call from a child, so that means we minimize this, so we don't unmaximixe the parent
                    ShadowCard[] maxgroup = (ShadowCard[])fnuff.getProperties().get("Romexis.VBox.MaxGroup");
                    if(maxgroup!=null && maxgroup.length>0)
                    {
                        VBox onuff = (VBox)maxgroup[0].m_Children[0];
                        if(onuff==fnuff)
                        {
                            RxLogWriter.LOG.debug("FxTools:createMaximizableShadowCard:panel to maximize is the same as the panel being minized!");
                        }

                        Button omax_findby = (Button)((AnchorPane)onuff.getChildren().get(0)).getChildren().get(1);
                        onuff.getProperties().put("Romexis.VBox.Maximized",Boolean.FALSE);
                        omax_findby.getOnAction().handle(null);
                    }
                }
            }
            else
            {
                // take me to the max
                ShadowCard[] maxgroup = (ShadowCard[])fnuff.getProperties().get("Romexis.VBox.MaxGroup");
                if(maxgroup!=null)
                {
                    for(ShadowCard nother : maxgroup)
                    {
                        VBox onuff = (VBox)nother.m_Children[0];
                        // Guards the get(0) lookups; the header is expected at child 0 and the
                        // button at the header's child 1.
                        int size = onuff.getChildren().size();
                        if(size>0)
                        {
                            // This relies on the layout built by this method: m_Children[0] is the
                            // VBox, whose child 0 is the AnchorPane header, whose child 1 is the
                            // button.
                            Button omax_findby = (Button)((AnchorPane)onuff.getChildren().get(0)).getChildren().get(1);
                            Boolean ois_maximized = (Boolean)onuff.getProperties().get("Romexis.VBox.Maximized");
                            if(ois_maximized)
                            {
                                omax_findby.getOnAction().handle(null);    
                            }
                        }
                    }
                }

                UsageTrackingTools.register(resourceName, "Maximize");

                fnuff.getProperties().put("Romexis.VBox.Maximized",Boolean.TRUE);
                imageView_help = FxTools.createImageView("i_minimize_primary.png");
                imageView_help_s = FxTools.createImageView("i_minimize_selected.png");
        
                Node ch = (Node)findby.getProperties().get("Romexis.VBox.MaxCompos");
                // The contains check prevents adding the child twice, which a VBox would reject.
                if(ch!=null && !fnuff.getChildren().contains(ch))
                {
                    fnuff.getChildren().add(ch);
                }
            }
            // Updating both the graphic and the stored keys keeps the hover handlers from
            // createImageButton showing the new icon pair.
            max_findby.setGraphic(imageView_help);
            max_findby.getProperties().put("Romexis.Button.Normal", imageView_help);
            max_findby.getProperties().put("Romexis.Button.Selected", imageView_help_s);
            
            SimpleIntegerProperty ip = (SimpleIntegerProperty)fnuff.getProperties().get("Romexis.VBox.MaxPane");
            
            // lets not notify if a child is being minimized
            if(ae!=null) 
                ip.set(ip.get()+1);
        });
    
        // The child is kept in the header's properties so the handler can add and remove it; it is
        // only placed into the VBox when the card starts maximized.
        if(child!=null)
        {
            findby.getProperties().put("Romexis.VBox.MaxCompos",child);
            VBox.setVgrow(child,Priority.ALWAYS);            
            HBox.setHgrow(child,Priority.ALWAYS);            
        }

        // A click anywhere on a minimized card maximizes it, counted as a user action through a
        // new ActionEvent; clicks on a maximized card do nothing here.
        fnuff.setOnMouseClicked(event -> {
            Boolean is_maximized = (Boolean)fnuff.getProperties().get("Romexis.VBox.Maximized");
            if(!is_maximized)
                max_findby.getOnAction().handle(new ActionEvent());
        });    

        // The VBox is the card's only child, which makes it m_Children[0], the position the group
        // logic looks up.
        ShadowCard card = createShadowCard(16,fnuff);
        card.m_findby = findby;
        return card;        
    }
        
    
    /**
     * Implementers supply only convert, so a lambda works. Each call creates a cell that shows
     * convert(item) as its text, and clears the text for empty or null rows so a reused cell keeps
     * no stale value.
     */
    public interface AbstractConvertCellFactory<E, T> extends Callback<TableColumn<E, T>, TableCell<E, T>> {
        
        abstract String convert(T value);

        @Override
        default TableCell<E, T> call(final TableColumn<E, T> param) 
        {
            return new TableCell<E, T>() {

                @Override
                protected void updateItem(T item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item != null && !empty) {
                        setText(convert(item));
                    } else {
                        setText(null);
                    }
                }
            };
        }
    }

    /**
     * Same as AbstractConvertCellFactory, for TreeTableColumn cells.
     */
    public interface AbstractConvertTCellFactory<E, T> extends Callback<TreeTableColumn<E, T>, TreeTableCell<E, T>> {
        
        abstract String convert(T value);

        @Override
        default TreeTableCell<E, T> call(final TreeTableColumn<E, T> param) 
        {
            return new TreeTableCell<E, T>() {

                @Override
                protected void updateItem(T item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item != null && !empty) {
                        setText(convert(item));
                    } else {
                        setText(null);
                    }
                }
            };
        }
    }   


    /**
     * Returns true as soon as any AWT window is a JDialog that is both showing and modal.
     */
    public static boolean isModalSwingDialogOpen() 
    {
        for (Window w : Window.getWindows()) 
            if (w instanceof JDialog && w.isShowing() && ((JDialog)w).isModal()) 
                return true;

        return false;
    }

    /**
     * Builds an application-modal dialog with a transparent stage and scene fill, so only the
     * pane's rounded, styled background is drawn. The window title comes from the look-and-feel
     * class, and the title text parameter is shown as a label. show is posted with runLater, so
     * this returns before the dialog appears and does not wait for it; callers get the Dialog to
     * configure further.
     */
    public static Dialog<Boolean> showFxOptionDialog(javafx.stage.Window owner,String title,String message,boolean dark)
    {
        Dialog<Boolean> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initStyle(StageStyle.TRANSPARENT); 
        
        String frameTitle = RomexisLookAndFeel.getOptionPaneTitle();
        dialog.setTitle(frameTitle);

    
        Label titleLabel = new Label(title);
        Label messageLabel = new Label(message);
        titleLabel.setId("hero-label");
    
        HBox boxo = new HBox(16,titleLabel);

        VBox box = new VBox(10,boxo,messageLabel);
        
        DialogPane dialogPane = dialog.getDialogPane();
        dialogPane.setContent(box);
        dialogPane.getScene().setFill(Color.TRANSPARENT); 

        if(dark)
        {
            dialogPane.setStyle("-fx-background-color:black;-fx-background-radius:4;-fx-border-radius:4;-fx-border-color:grey4;-fx-padding:10 20 10 20;");
            messageLabel.setStyle("-fx-text-fill:white;");
        }
        else
            dialogPane.setStyle("-fx-background-color:white;-fx-background-radius:4;-fx-border-radius:4;-fx-border-color:dark-54;-fx-padding:10 20 10 20;");        

        Platform.runLater(() -> {
            dialog.show();  
        });

        return dialog;
    }

}
