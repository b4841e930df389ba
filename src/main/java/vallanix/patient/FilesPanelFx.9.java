package vallanix.patient;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.WindowEvent;

import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxCommandKey;
import belsatec.res.ResBase;
import belsatec.tools.FxTools;
import belsatec.ui.IIntraNavigatorListener;
import sellemex.iclient.IImageLoadListener;
import sellemex.types.CDecodedImage;
import solmetra.types.CPatient;

public class FilesPanelFx implements IIntraNavigatorListener, IImageLoadListener
{

    IRxApplication m_App;

    /**
     * Its sort type follows the sort order chosen in the settings popup.
     */
    TreeTableColumn<IImage, LocalDateTime> expDateCol;

    TextArea comments;
    CheckBox freeAccess;

    Popup m_PersonInfoPopup;

    ToggleButton sort_carousel;
    ToggleButton sort_category;

    Popup settings_popup;

    /**
     * The default is descending order, matching entry 0 of the sort combo box.
     */
    boolean sort_ascending = false;

    boolean sort_unjustified = true;

    public static int m_ThumbnailSizeMin = 100;
    public static int m_ThumbnailSize = 150;
    public static int m_ThumbnailSizeMax = 300;

    HBox module_content;
    
    CPatient m_CPatient;

    /**
     * The cell value factories wrap a snapshot of the field instead of binding to the IImage
     * property. A later setter call only shows after the cells are refreshed.
     */
    private static ObservableValue commentCellValue(TreeTableColumn.CellDataFeatures param)
    {
        return new ReadOnlyStringWrapper(((IImage) (((TreeItem) param.getValue()).getValue())).getComment());
    }

    private static ObservableValue updDateCellValue(TreeTableColumn.CellDataFeatures param)
    {
        return new SimpleObjectProperty(((IImage) (((TreeItem) param.getValue()).getValue())).getUpdDate());
    }

    private static ObservableValue expDateCellValue(TreeTableColumn.CellDataFeatures param)
    {
        return new SimpleObjectProperty(((IImage) (((TreeItem) param.getValue()).getValue())).getExpDate());
    }

    private static ObservableValue imageCellValue(TreeTableColumn.CellDataFeatures param)
    {
        return new ReadOnlyStringWrapper(((IImage) (((TreeItem) param.getValue()).getValue())).getImage());
    }
        
    private TreeTableRow rowFactory(TreeTableView param)
    {
        final TreeTableRow<IImage> row = new TreeTableRow<>();
        final ContextMenu rowMenu = createContextMenu();
        // Only rows that hold an item get the context menu, so the empty filler rows below the
        // data show none. Each row builds its own menu once, when the row is created.
        row.contextMenuProperty().bind((ObservableValue) Bindings.when(Bindings.isNotNull(row.itemProperty())).then(rowMenu).otherwise((ContextMenu) null));

        // This is a filter rather than a handler, so it runs in the capture phase, before the
        // row's and the table's own mouse handlers see the press.
        row.addEventFilter(MouseEvent.MOUSE_PRESSED, (MouseEvent event) ->
        {
            consumeDoubleClick(event);
        });

        return row;
    }

    private static void consumeDoubleClick(MouseEvent e)
    {
        // The even click counts (2, 4, …) of the primary button are swallowed, while a triple
        // click (count 3) passes through. Other buttons are never consumed.
        if (e.getClickCount() % 2 == 0 && e.getButton().equals(MouseButton.PRIMARY))
        {
            e.consume();
        }
    }

    /**
     * Filters are reset first, so that filterImageList runs against the cleared state.
     */
    private void resetFilterAction(ActionEvent e)
    {
        resetFilters();
        filterImageList();
    }

    private void showSettingsPopup(ToggleButton settings, ActionEvent ae)
    {
        // Finds coordinates for the popup
        Bounds local = settings.getBoundsInLocal();
        // The anchor is the settings button's top-left corner in screen coordinates. The popup is
        // then shown 6 px left of and 7 px above that corner.
        Point2D loca = settings.localToScreen(local.getMinX(), local.getMinY());
        // A new popup is built on every open. Auto-hide closes it on an outside click, and the
        // hidden handler then deselects the settings toggle.
        settings_popup = new Popup();
        settings_popup.setAutoHide(true);
        settings_popup.setX(loca.getX());
        settings_popup.setY(loca.getY());

        ImageView imageView_wrench = FxTools.createImageView("i_browser_settings_primary.png");

        ComboBox<String> sortOps = new ComboBox<>();

        List<String> list = new ArrayList<>();
        list.add(ResBase.L_SORT_BY_TIME_DESCENDING);
        list.add(ResBase.L_SORT_BY_TIME_ASCENDING);

        ObservableList<String> items = FXCollections.observableList(list);
        sortOps.setItems(items);
        // Index 0 means descending and any other index means ascending, so the list above must
        // keep this order. The selection is made before the listener is attached, so opening the
        // popup does not trigger a re-sort.
        sortOps.getSelectionModel().select(0);
        sortOps.setStyle("-fx-border-color:transparent;-fx-background-color:transparent;");

        Button buttonSearch = FxTools.createImageButton("i_calendar_primary.png", "i_calendar_selected.png");
        buttonSearch.setStyle("-fx-padding:6 6 0 0;");
        HBox patient_search_box = new HBox(0.0, new Node[]
        {
            sortOps, buttonSearch
        });
        patient_search_box.setStyle("-fx-border-color:dark-54;-fx-border-radius:2;");
        sortOps.setPrefWidth(220);

        sortOps.getSelectionModel().selectedIndexProperty().addListener(e ->
        {
            if (sortOps.getSelectionModel().getSelectedIndex() == (0))
            {
                sort_ascending = false;
            } else
            {
                sort_ascending = true;
            }
            // Carousel positions are recomputed only outside carousel mode. The column sort type
            // is updated in either mode.
            if (!sort_carousel.isSelected())
            {
                setCarouselPositions(false);
            }
            expDateCol.setSortType(sort_ascending ? TreeTableColumn.SortType.ASCENDING : TreeTableColumn.SortType.DESCENDING);
        });

        ImageView imageView_smaller = FxTools.createImageView("i_thumpnail-small.png");
        ImageView imageView_bigger = FxTools.createImageView("i_thumpnail-big.png");
        Slider thumb_size = new Slider();
        thumb_size.setMin(m_ThumbnailSizeMin);
        thumb_size.setMax(m_ThumbnailSizeMax);
        thumb_size.setValue(m_ThumbnailSize);

        // The slider range comes from the static min and max (100 to 300). Its value is truncated,
        // so 187.6 becomes 187. m_ThumbnailSize is static, so the size is shared by every panel.
        thumb_size.valueProperty().addListener(e ->
        {
            m_ThumbnailSize = (int) thumb_size.getValue();
            setCarouselPositions(false, true);
        });
        HBox.setHgrow(thumb_size, Priority.ALWAYS);
        HBox thumb_size_box = new HBox(8.0, new Node[]
        {
            imageView_smaller, thumb_size, imageView_bigger
        });

        ToggleButton bydate = FxTools.createImageRadioButton("i_sort_by-date_primary.png", "i_sort_by-date_selected.png");
        ToggleButton justified = FxTools.createImageRadioButton("i_sort_justify_primary.png", "i_sort_justify_selected.png");
        bydate.getStyleClass().clear();
        justified.getStyleClass().clear();
        bydate.getStyleClass().add("toggle-button-left-pill");
        justified.getStyleClass().add("toggle-button-right-pill");
        bydate.setOnAction((ActionEvent event) ->
        {
            onBydateChanged(bydate, event);
        }
        );
        justified.setOnAction((ActionEvent event) ->
        {
            onJustifiedChanged(bydate, event);
        }
        );
        ToggleGroup g2 = new ToggleGroup();
        bydate.setToggleGroup(g2);
        justified.setToggleGroup(g2);
        bydate.setSelected(true);
        // Disable settings 
        if (sort_carousel.isSelected())
        {
            thumb_size.setDisable(true);
            bydate.setDisable(true);
            justified.setDisable(true);
        }
        if (sort_category.isSelected())
        {
            bydate.setDisable(true);
            justified.setDisable(true);
        }
        HBox sort_box = new HBox(0.0, new Node[]
        {
            bydate, justified
        });
        VBox side_content = new VBox(16.0, new Node[]
        {
            patient_search_box, thumb_size_box, sort_box
        });
        HBox content = new HBox(8.0, new Node[]
        {
            imageView_wrench, side_content
        });
        content.setPrefSize(304, 152);
        settings_popup.getContent().add(content);
        content.setStyle("-fx-padding:7 7 8 12;-fx-background-color:white;-fx-background-radius:4;-fx-border-color:dark-54;-fx-border-radius:4;-fx-effect: dropshadow(two-pass-box, rgba(57, 93, 157, 0.19), 21, 0.0, 7, 6);");
        settings_popup.show(settings, loca.getX() - 6, loca.getY() - 7);
        imageView_wrench.setOnMouseClicked(event -> onWrenchClicked(event)
        );
        settings_popup.setOnHidden(event -> onSettingsHidden(settings, event)
        );
        sortOps.requestFocus();
    }

    private static void onSettingsHidden(ToggleButton settings, WindowEvent e)
    {
        settings.setSelected(false);
    }

    private void onWrenchClicked(MouseEvent me)
    {
        settings_popup.hide();
    }

    /**
     * Both toggles share one group, so this handler reads the by-date button. When justified is
     * selected, by-date is not, and sort_unjustified becomes false. If neither toggle is selected,
     * the justified layout is used.
     */
    private void onJustifiedChanged(ToggleButton bydate, ActionEvent e)
    {
        if (bydate.isSelected())
        {
            sort_unjustified = true;
        } else
        {
            sort_unjustified = false;
        }
        setCarouselPositions(false);
    }

    /**
     * This keeps the same rule as onJustifiedChanged. The flag follows the by-date button's state,
     * and the carousel is relaid without the second flag.
     */
    private void onBydateChanged(ToggleButton bydate, ActionEvent e)
    {
        if (bydate.isSelected())
        {
            sort_unjustified = true;
        } else
        {
            sort_unjustified = false;
        }
        setCarouselPositions(false);
    }

    private static void forwardIfNotMaximizedFirst(VBox box, EventHandler handler, MouseEvent e)
    {
        // The flag is read from the box's properties map. The event is forwarded only while the
        // box is not maximized.
        Boolean maxed = (Boolean) box.getProperties().get("Romexis.VBox.Maximized");
        if (!maxed)
        {
            handler.handle(e);
        }
    }

    private static void forwardIfNotMaximizedSecond(VBox box, EventHandler handler, MouseEvent e)
    {
        Boolean maxed = (Boolean) box.getProperties().get("Romexis.VBox.Maximized");
        if (!maxed)
        {
            handler.handle(e);
        }
    }
    
    
    /**
     * Without a patient, both fields keep their current values. A missing attribute 31 clears the
     * text. Attribute 32 checks the box only when it is non-null and non-zero.
     */
    private void loadPatientComments(ActionEvent e)
    {
        if (m_CPatient != null)
        {
            String com = m_CPatient.getAttribString(31);
            if (com != null)
            {
                comments.setText(com);
            }
            else
                comments.setText("");

            Integer fa = m_CPatient.getAttribInteger(32);
            if (fa != null && fa != 0)
                freeAccess.setSelected(true);
            else
                freeAccess.setSelected(false);
        }
    }

    private void showPersonInfo(ActionEvent ae)
    {
        // Only one person info popup exists at a time. Asking again while it is showing does
        // nothing.
        if (m_PersonInfoPopup != null && m_PersonInfoPopup.isShowing())
        {
            return;
        }
        
        m_PersonInfoPopup = new Popup();

        PersonInfoFx info = new PersonInfoFx(m_PersonInfoPopup, m_App, m_CPatient);

        m_PersonInfoPopup.getContent().add(info);
        m_PersonInfoPopup.setWidth(960.0);
        m_PersonInfoPopup.setHeight(800.0);

        Bounds bounds = module_content.getBoundsInLocal();
        Bounds screenBounds = module_content.localToScreen(bounds);
        
        // The popup opens 300 px right of and 100 px below the module content's top-left corner on
        // screen.
        m_PersonInfoPopup.show (module_content, screenBounds.getMinX() + 300.0, screenBounds.getMinY() + 100.0);
        
        m_PersonInfoPopup.onHiddenProperty().addListener((observable) ->
        {
            updatePatientImage (m_CPatient);
        });
    }

    public static class ButtonIngredients
    {

        private String iconStr;
        private String selectedIconStr;
        private String toolTip;
        private String textTitle;
        private String textForTracking;
        private IRxCommandKey[] commands;

        /**
         * The commands array is stored as passed and handed back by getCommands, so changes to it
         * are seen by both sides.
         */
        public ButtonIngredients(String iconStr, String selectedIconStr, String toolTip, String textTitle, String textForTrackign, IRxCommandKey... commands)
        {
            this.iconStr = iconStr;
            this.selectedIconStr = selectedIconStr;
            this.toolTip = toolTip;
            this.textTitle = textTitle;
            this.textForTracking = textForTrackign;
            this.commands = commands;
        }

        public String getIconStr()
        {
            return iconStr;
        }

        public String getSelectedIconStr()
        {
            return selectedIconStr;
        }

        public String getToolTip()
        {
            return toolTip;
        }

        public String getTextTitle()
        {
            return textTitle;
        }

        public String getTextForTracking()
        {
            return textForTracking;
        }

        public IRxCommandKey[] getCommands()
        {
            return commands;
        }

    }

    public class FilterableTreeItem<T> extends TreeItem<T>
    {

        private final ObservableList<TreeItem<T>> sourceChildren = FXCollections.observableArrayList();
        private final FilteredList<TreeItem<T>> filteredChildren = new FilteredList<>(sourceChildren);
        private final ObjectProperty<Predicate<T>> predicate = 
            new SimpleObjectProperty<>();

        public FilterableTreeItem(T value)
        {
            super(value);
            // The binding is recomputed whenever this item's predicate changes. While it tests
            // each child, it also pushes the same predicate into child FilterableTreeItems, so
            // filtering runs down the tree.
            filteredChildren.predicateProperty().bind(Bindings.createObjectBinding(() ->
            {
                Predicate<TreeItem<T>> p = child ->
                {
                    // Set the predicate of child items to force recursive 
                    // filtering
                    if (child instanceof FilterableTreeItem)
                    {
                        ((FilterableTreeItem<T>) child).predicateProperty().set(predicate.get());
                    }
                    // If there is no predicate, keep this tree node
                    if (predicate.get() == null)
                    {
                        return true;
                    } else
                    {
                        // Otherwise, leaf nodes are filtered by the predicate
                        if (child.getChildren().isEmpty())
                        {
                            return predicate.get().test(child.getValue());
                        }
                    }
                    return true;
                };
                return p;
            }, predicate));

            // getChildren() mirrors the filtered view. Items added back by a change are appended
            // at the end, so after re-filtering the visible order may differ from the order in
            // sourceChildren.
            filteredChildren.addListener((ListChangeListener.Change<? extends TreeItem<T>> c) ->
            {
                while (c.next())
                {
                    getChildren().removeAll(c.getRemoved());
                    getChildren().addAll(c.getAddedSubList());
                }
            });
        }

        /**
         * Add and remove children here, not through getChildren(). Direct edits to getChildren()
         * are not seen by the filter.
         */
        public ObservableList<TreeItem<T>> getSourceChildren()
        {
            return sourceChildren;
        }

        public ObjectProperty<Predicate<T>> predicateProperty()
        {
            return predicate;
        }
    }

    public static class IImage
    {

        private final SimpleStringProperty image;

        private final ObjectProperty<LocalDateTime> expDate;
        private final ObjectProperty<LocalDateTime> updDate;

        private final SimpleStringProperty comment;

        private final SimpleStringProperty toothSites;
        private final SimpleStringProperty eval;
        private final SimpleStringProperty diag;
        private final SimpleStringProperty info;

        private CDecodedImage m_CDImage;

        public CDecodedImage getCDImage()
        {
            return m_CDImage;
        }

        public void setCDImage(CDecodedImage cdimage)
        {
            m_CDImage = cdimage;
        }

        /**
         * This constructor makes the tree root: image text "root", null dates and null text
         * fields.
         */
        private IImage()
        {
            this.image = new SimpleStringProperty("root");
            this.expDate = new SimpleObjectProperty<>(this, "date", null);
            this.updDate = new SimpleObjectProperty<>(this, "date", null);
            this.comment = new SimpleStringProperty();
            this.toothSites = new SimpleStringProperty();
            this.eval = new SimpleStringProperty();
            this.diag = new SimpleStringProperty();
            this.info = new SimpleStringProperty();
        }

        private IImage(String lImage,
                LocalDateTime lExpDate, LocalDateTime lUpdDate,
                String lComment,
                String lToothSites, String lEval, String lDiag, String lInfo)
        {
            this.image = new SimpleStringProperty(lImage);

            this.expDate = new SimpleObjectProperty<>(this, "date", lExpDate);
            this.updDate = new SimpleObjectProperty<>(this, "date", lUpdDate);
            String filteredComment;
            if (lComment != null)
            {
                // "\r\n" is tried before the single characters, so a Windows line break becomes
                // one space: "a\r\nb" gives "a b", not "a  b". A null comment stays null.
                filteredComment = lComment.replaceAll("\\r\\n|\\r|\\n", " ");
            } else
            {
                filteredComment = null;
            }
            this.comment = new SimpleStringProperty(filteredComment);

            this.toothSites = new SimpleStringProperty(lToothSites);
            this.eval = new SimpleStringProperty(lEval);
            this.diag = new SimpleStringProperty(lDiag);
            this.info = new SimpleStringProperty(lInfo);

        }

        /**
         * This copies the field values into new properties but not the decoded image, so the
         * copy's getCDImage() returns null until setCDImage is called.
         */
        private IImage(IImage in)
        {
            this.image = new SimpleStringProperty(in.getImage());

            this.expDate = new SimpleObjectProperty<>(this, "date", in.getExpDate());
            this.updDate = new SimpleObjectProperty<>(this, "date", in.getUpdDate());
            this.comment = new SimpleStringProperty(in.getComment());

            this.toothSites = new SimpleStringProperty(in.getToothSites());
            this.eval = new SimpleStringProperty(in.getEval());
            this.diag = new SimpleStringProperty(in.getDiag());
            this.info = new SimpleStringProperty(in.getInfo());
        }

        public String getImage()
        {
            return image.get();
        }

        public void setImage(String fImage)
        {
            image.set(fImage);
        }

        public LocalDateTime getExpDate()
        {
            return expDate.get();
        }

        public void setExpDate(LocalDateTime fDate)
        {
            expDate.set(fDate);
        }

        public LocalDateTime getUpdDate()
        {
            return updDate.get();
        }

        public void setUpdDate(LocalDateTime fDate)
        {
            updDate.set(fDate);
        }

        public String getComment()
        {
            return comment.get();
        }

        public void setComment(String lName)
        {
            comment.set(lName);
        }

        public String getToothSites()
        {
            return toothSites.get();
        }

        public void setToothSites(String fName)
        {
            toothSites.set(fName);
        }

        public String getInfo()
        {
            return info.get();
        }

        public void setInfo(String fInfo)
        {
            info.set(fInfo);
        }

        public String getEval()
        {
            return eval.get();
        }

        public void setEval(String fName)
        {
            eval.set(fName);
        }

        public String getDiag()
        {
            return diag.get();
        }

        public void setDiag(String fName)
        {
            diag.set(fName);
        }

    }
}
