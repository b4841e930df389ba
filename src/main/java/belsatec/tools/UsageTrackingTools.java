/*
 * Records user-interface usage as tracking events on a shared static proxy and tags controls with
 * names for automated UI testing. initSession stores the connection and sends a start event. The
 * register overloads for JavaFX and Swing controls set an id or component name, may paint a
 * highlight border, and attach listeners that forward clicks and selection changes to m_BaseProxy.
 * Event names pass through getComponentName, which maps "Bundle.key" strings to English bundle
 * text, while trimRobotName and trimDetails build underscore-joined ids. All state is static and
 * every send needs m_BaseProxy assigned first; many paths skip while it is null, and failures are
 * logged, never rethrown.
 */
package belsatec.tools;

import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.client.RxConnection;
import belsatec.ui.TextButtonPanel;
import belsatec.uikit.RxDialog;

import cyrerex.LAFConstants;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;
import ralradex.types.RxProperties;

import zendania.iserver.IRomexisSession;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public class UsageTrackingTools extends RxRes {

    /** Tracking client side */
    static public RxConnection       m_RxC           = null;

    /**
     * Shared proxy that receives every tracked event; it is read when each event fires, not when
     * the listener is attached, so controls registered before it is assigned still report once it
     * is set.
     */
    static public IBaseProxy         m_BaseProxy     = null;
    static public CUser              m_CUser         = null;
    static public IResourceProxy     m_ResourceProxy = null;
    static public CPatient           m_CPatient      = null;

    /**
     * Both flags are read once when the class loads, so later changes to these properties have no
     * effect on controls registered afterwards.
     */
    private static boolean m_PaintBorders = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_PAINT_BORDERS);
    private static boolean m_RobotTesting = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_ROBOT_TESTING);
    /**
     * Fixed English locale for bundle lookups in componentName, so tracked names do not depend on
     * the user's UI language.
     */
    static Locale          defaultLocale  = new Locale("en", "US");

    /*
     * -------------------- Tracking Tools -------------------------
     */

    static public void initSession(RxConnection rxc) {
        try {
            // m_RxC must be set here before trackChange(int, String) is used, since that method
            // reads the session from it without a null check.
            m_RxC = rxc;
            IRomexisSession session = m_RxC.getSession();
            final int sessionID = session.getSessionID();

            Map <String, String> props = new HashMap <>();
            props.put("Server SessionID", String.valueOf(sessionID));

            String language = getLanguage();
            assert language != null;
            // The language is only attached when it has at least two characters; a one-character
            // or empty result is left out of the properties.
            if (language.length() > 1) {
                props.put("Romexis Language", language);
            }

            // m_BaseProxy is not null-checked here, so it must be assigned before this call;
            // otherwise the resulting exception is caught and logged and no start event is sent.
            m_BaseProxy.trackedEvent("Romexis started", props);
        } catch (RemoteException re) {
            RxLogWriter.LOG.catching(re);
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    static public void register(ButtonBase b, String rxName) {
        register(b, rxName, null);
    }

    /**
     * The JavaFX id is the cleaned rxName, with the first part of details appended after an
     * underscore, e.g. ("ResApp.open file", "left - top") gives "ResApp_open_file_left". Listeners
     * are attached even when rxName is null, and their events then have a null name.
     */
    static public void register(ButtonBase b , String rxName, String details){
      if (rxName != null){
        if (details != null) {
          b.setId(trimRobotName(rxName) + "_" + trimDetails(details));
        }
        else {
          b.setId(trimRobotName(rxName));
        }
      }
      // The blue border and the tooltip showing the id only appear in border-painting mode, and
      // the tooltip additionally needs robot testing.
      if(m_PaintBorders) {
        String css = ("-fx-padding: 1;" + "-fx-border-style: solid inside;" + "-fx-border-width: 2;"
            + "-fx-border-insets: 1;" + "-fx-border-radius: 2;" + "-fx-border-color: blue;");

          b.setStyle( css );
          if (m_RobotTesting) {
              b.setTooltip(new Tooltip(b.getId()));
          }
      }
      // A JavaFX ToggleButton, CheckBox or RadioButton is not a Button, so plain buttons get an
      // action handler while the selectable kinds below get selection listeners instead.
      if ( b instanceof Button) {
          b.addEventHandler(ActionEvent.ACTION, event -> {
              // Requiring hover limits tracking to actions taken with the pointer over the button,
              // so programmatic fire() calls made elsewhere are not counted.
              if (b.isHover()) {
                  try {

                      if (m_BaseProxy != null) {
                          m_BaseProxy.trackedEvent( getComponentName(rxName) , b.getId());
                      }
                  } catch (Exception e) {
                      RxLogWriter.LOG.info(e.toString());
                      RxLogWriter.LOG.catching(e);
                  }
              }
          });
      }

      // RadioButton extends ToggleButton and has its own branch below, so it is excluded here to
      // avoid sending each change twice.
      if ( b instanceof ToggleButton && !(b instanceof RadioButton)) {
          ToggleButton tb = (ToggleButton)b;

          // The listener runs after the selection has changed, so isSelected() already reports the
          // new state, e.g. a click that selects it sends "<name> SELECTED".
          tb.selectedProperty().addListener(l ->{
              if ( tb.isHover()) {
                  try {

                      if (m_BaseProxy != null) {
                        m_BaseProxy.trackedEvent( getComponentName(rxName) + (tb.isSelected()?" SELECTED":" DESELECTED"), b.getId());
                      }
                  } catch (Exception e) {
                      RxLogWriter.LOG.info(e.toString());
                      RxLogWriter.LOG.catching(e);
                  }
              }
          });
      }

      // CheckBox extends ButtonBase directly rather than ToggleButton, so it needs this separate
      // branch.
      if ( b instanceof CheckBox) {
          CheckBox cb = (CheckBox)b;

          cb.selectedProperty().addListener(l -> {
              if (cb.isHover()) {

                  try {
                      if (m_BaseProxy != null) {
                        m_BaseProxy.trackedEvent( getComponentName(rxName) + (cb.isSelected()?" SELECTED":" DESELECTED"), b.getId());

                      }
                  } catch (Exception e) {
                      RxLogWriter.LOG.info(e.toString());
                      RxLogWriter.LOG.catching(e);
                  }
              }
          });
      }
      if ( b instanceof RadioButton){
          RadioButton rb = (RadioButton)b;

          rb.selectedProperty().addListener(l ->{
              if (rb.isHover()) {

                  try {
                      if (m_BaseProxy != null) {
                        m_BaseProxy.trackedEvent( getComponentName(rxName) + (rb.isSelected()?" SELECTED":" DESELECTED"), b.getId());
                      }
                  } catch (Exception e) {
                      RxLogWriter.LOG.info(e.toString());
                      RxLogWriter.LOG.catching(e);
                  }
              }
          });
      }
    }

    static public void register(AbstractButton b, String rxName) {
        register(b, rxName, null);
    }

    /**
     * Remembers whether the pointer is over the component and whether a button is held down,
     * letting Swing listeners tell user actions from programmatic ones. Each registered component
     * gets its own instance.
     */
    static class MyMouseAdapter extends MouseAdapter {
        boolean mouseOn   = false;
        boolean isPressed = false;

        @Override
        public void mouseEntered(MouseEvent e) {
            mouseOn = true;
        }

        @Override
        public void mouseExited(MouseEvent e) {
            mouseOn = false;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            isPressed = true;
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            isPressed = false;
        }

        public boolean isMouseOn() {
            return mouseOn;
        }

        public boolean isPressed() {
            return isPressed;
        }
    }

    /**
     * Unlike the JavaFX version, naming, borders and all tracking listeners are skipped entirely
     * when rxName is null; only the mouse adapter is attached.
     */
    static public void register(final AbstractButton b, String rxName, String details) {
        MyMouseAdapter mma = new MyMouseAdapter();
        b.addMouseListener(mma);

        if (rxName != null) {
            if (details != null) {
                b.setName(trimRobotName(rxName) + "_" + trimDetails(details));
            } else {
                b.setName(trimRobotName(rxName));
            }

            if (m_PaintBorders) {
                b.setBorder(BorderFactory.createLineBorder(LAFConstants.HERO, 2, true));
                if (m_RobotTesting) {
                    b.setToolTipText(b.getName());
                }
            }

            // JButton is not a JToggleButton, so at most one of the two listener kinds below is
            // attached to a given button.
            if (b instanceof JButton) {
                b.addActionListener(new ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent ae) {
                        // Either hover or a held press counts as a user action; programmatic
                        // doClick calls made while the pointer is away from the button are
                        // ignored.
                        if (mma.isPressed() || mma.isMouseOn()) {
                            try {
                                if (m_BaseProxy != null) {
                                    m_BaseProxy.trackedEvent(getComponentName(rxName), b.getName());
                                }
                            } catch (RemoteException re) {
                                RxLogWriter.LOG.catching(re);
                            } catch (Exception e) {
                                RxLogWriter.LOG.catching(e);
                            }
                        }
                    }
                });
            }

            // JRadioButton and JCheckBox are both JToggleButton subclasses, so the first test
            // alone already matches all three types.
            if (b instanceof JToggleButton || b instanceof JRadioButton || b instanceof JCheckBox) {
                b.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        if (mma.isPressed() || mma.isMouseOn()) {
                            try {
                                if (m_BaseProxy != null) {
                                    // Item events report SELECTED or DESELECTED; any other state
                                    // change sends nothing.
                                    if (e.getStateChange() == ItemEvent.SELECTED) {
                                        m_BaseProxy.trackedEvent(getComponentName(rxName) + " SELECTED",
                                                b.getName());
                                    } else if (e.getStateChange() == ItemEvent.DESELECTED) {
                                        m_BaseProxy.trackedEvent(getComponentName(rxName) + " DESELECTED",
                                                b.getName());
                                    }
                                }
                            } catch (Exception e1) {
                                RxLogWriter.LOG.error(e1);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Unlike the button overloads, rxName is not checked for null, and the slider is always named
     * and listened to.
     */
    static public void registerSlider(final JSlider b, final String rxName) {
        b.setName(trimRobotName(rxName));

        if (m_PaintBorders) {
              b.setBorder(BorderFactory.createLineBorder(LAFConstants.HERO, 2, true));
              if (m_RobotTesting) {
                  b.setToolTipText(b.getName());
            }
        }

        final MyMouseAdapter mma = new MyMouseAdapter();
        b.addMouseListener(mma);

        b.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                try {
                    if (m_BaseProxy == null)
                        return;

                    // getValueIsAdjusting stays true while the knob is dragged, so a drag sends
                    // one event with the final value when it is released instead of one per
                    // intermediate step.
                    if (!b.getValueIsAdjusting() && (mma.isMouseOn() || mma.isPressed())) {
                        String value = String.valueOf(b.getValue());

                        Map <String, String> props = new HashMap <>();
                        props.put("Romexis Component Name", b.getName());
                        props.put("Slider value", value);
                        // The value is stored under both keys, so consumers reading either "Slider
                        // value" or "Details" see the same number.
                        props.put("Details", value);

                        m_BaseProxy.trackedEvent(getComponentName(rxName) + " Slider moved", props);
                    }

                } catch (Exception e1) {
                    RxLogWriter.LOG.error(e1);
                }
            }
        });
    }

    /**
     * Menu items are tracked on every action without hover or press checks, since menu activation
     * does not go through the mouse adapter used for buttons.
     */
    static public void register(JMenuItem mi, final String rxName) {
        mi.setName(trimRobotName(rxName));

        if (m_PaintBorders) {
            mi.setBorder(BorderFactory.createLineBorder(LAFConstants.HERO, 2, true));
            if (m_RobotTesting) {
                mi.setToolTipText(mi.getName());
            }
        }

        mi.addActionListener(new ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent ae) {
                try {
                    // The proxy is used without a null check; if it is unset, the exception is
                    // caught and logged below.
                    m_BaseProxy.trackedEvent(getComponentName(rxName) + " MenuItem selected");
                } catch (RemoteException re) {
                    RxLogWriter.LOG.catching(re);
                } catch (Exception e) {
                    RxLogWriter.LOG.catching(e);
                }
            }
        });
    }

    /**
     * Sends a one-off event without any control, e.g. ("ResApp.save", "dialog") sends the English
     * text for key "save" followed by "_dialog".
     */
    static public void register(String rxName, String details) {
        try {
            if (m_BaseProxy == null)
                return;

            m_BaseProxy.trackedEvent(getComponentName(rxName)+"_" + details);

        } catch (RemoteException re) {
            RxLogWriter.LOG.catching(re);
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    /**
     * Sends the event string exactly as given, with no bundle translation or id cleaning.
     */
    static public void register(String event){

      try {
        if (m_BaseProxy == null)
          return;

        m_BaseProxy.trackedEvent(event);
      }  catch (RemoteException re) {
        RxLogWriter.LOG.catching(re);
      } catch (Exception e) {
        RxLogWriter.LOG.catching(e);
      }

    }

    /**
     * The path is sent untranslated and the details go in a single "Details" property.
     */
    static public void registerEventWithDetails (String path, String details) {
        try {
            if (m_BaseProxy == null)
                return;

          Map <String, String> props = new HashMap <>();
          props.put("Details", details);
          m_BaseProxy.trackedEvent( path, props);

        } catch (RemoteException re) {
            RxLogWriter.LOG.catching(re);
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    /**
     * sub selects between the sub-module and module tracking calls; both receive the translated
     * name.
     */
    static public void sendPageView(String name, Boolean sub) {
        try {
            if (m_BaseProxy == null)
                return;
            if (sub) {
                m_BaseProxy.trackSubModule(getComponentName(name));
            } else {
                m_BaseProxy.trackModule(getComponentName(name));
            }
        } catch (RemoteException re) {
            RxLogWriter.LOG.catching(re);
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    /**
     * Attaches the current session id and the size of the session's resource list under "Number of
     * connections"; needs initSession to have set m_RxC.
     */
    static public void trackChange(int id, String string) {
        try {
            IRomexisSession session = m_RxC.getSession();
            int users = session.getResourcesListSize();
            int sessionID = session.getSessionID();

            Map <String, String> props = new HashMap <>();
            props.put( "SessionID", Integer.toString( sessionID ) );

            props.put( "Number of connections", Integer.toString( users ) );

            m_BaseProxy.trackedEvent( string, props );


        } catch (RemoteException re) {
            RxLogWriter.LOG.catching(re);
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    /**
     * Sends the string untranslated, without the null check on m_BaseProxy used by
     * register(String).
     */
    public static void trackChange(String string) {
        try {
            m_BaseProxy.trackedEvent( string );

        } catch (RemoteException re) {
            RxLogWriter.LOG.catching(re);
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }

    }

    /*
     * -------------------- Borders -------------------------
     */

    static public void register(JPanel tp, String name, AbstractButton b) {

        // The panel's name, not the button's, is used as the robot id and as the second argument
        // of each tracked event.
        tp.setName(trimRobotName(name));

        if (m_PaintBorders) {
            // For a TextButtonPanel that has a fake button, the highlight border goes on that
            // button; otherwise it goes on the panel itself.
            if(tp instanceof TextButtonPanel && ((TextButtonPanel) tp).getFakeButton() != null) {
                ((TextButtonPanel) tp).getFakeButton().setBorder(BorderFactory.createLineBorder(LAFConstants.HERO, 2, true));
            } else {
                tp.setBorder(BorderFactory.createLineBorder(LAFConstants.HERO, 2, true));
            }
            if (m_RobotTesting) {
                tp.setToolTipText(tp.getName());
            }
        }

        // Tracking is only wired for TextButtonPanel, because it relies on that panel's own
        // mouse-on and mouse-down state.
        if (tp instanceof TextButtonPanel) {
               tp.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mousePressed(java.awt.event.MouseEvent e) {
                    RxLogWriter.LOG
                            .debug("MouseOn: " + ((TextButtonPanel) tp).isMouseOn() + " MouseDown: " + ((TextButtonPanel) tp).isMouseDown());
                    if (((TextButtonPanel) tp).isMouseOn() || ((TextButtonPanel) tp).isMouseDown()) {
                        try {
                            if (m_BaseProxy != null) {
                                // With a null b nothing is tracked; b only decides the event kind
                                // and supplies the selection state.
                                if (b != null && b instanceof JToggleButton) {

                                    // The event reports the opposite of the toggle's current
                                    // selection, e.g. a press on an unselected toggle sends
                                    // "<name> SELECTED".
                                    m_BaseProxy.trackedEvent(getComponentName(name) + ((!b.isSelected())?" SELECTED":" DESELECTED"), tp.getName());
                                }
                                if (b != null && b instanceof JButton) {
                                    m_BaseProxy.trackedEvent(getComponentName(name), tp.getName());
                                }
                            }
                        } catch (RemoteException ex) {
                            RxLogWriter.LOG.error(ex);
                        } catch (Exception ex) {
                            RxLogWriter.LOG.error(ex);
                        }
                    }

                }
            });
        }
    }

    static public void register(MenuItem mi, String rxName) {
        register(mi, rxName, null);
    }

    /**
     * Same id and border scheme as the JavaFX ButtonBase overload, but there is no hover test, so
     * every action on the item is tracked, and no tooltip is added.
     */
    static public void register(MenuItem mi, String rxName, String details) {
        if (rxName != null) {
            if (details != null) {
                mi.setId(trimRobotName(rxName) + "_" + trimDetails(details));
            } else {
                mi.setId(trimRobotName(rxName));
            }
        }
        if (m_PaintBorders) {
            String css = ("-fx-padding: 1;" + "-fx-border-style: solid inside;" + "-fx-border-width: 2;"
                    + "-fx-border-insets: 1;" + "-fx-border-radius: 1;" + "-fx-border-color: blue;");

            mi.setStyle( css );
        }
        mi.addEventHandler(ActionEvent.ACTION, event -> {
            try {
                if (m_BaseProxy == null)
                    return;

                m_BaseProxy.trackedEvent(getComponentName(rxName), mi.getId());
            } catch (Exception e) {
                RxLogWriter.LOG.info(e.toString());
                RxLogWriter.LOG.catching(e);
            }
        });
    }

    /**
     * Remove UI translation from tracked element and replace with English
     * For non-UI-entries return unchanged path.
     */
    private static String componentName(String[] split) {
        // Only the first segment picks the bundle, compared case-insensitively and ignoring
        // spaces, e.g. "ResApp" and " resapp" both select the ResApp bundle.
        String name = null;
        ResourceBundle rb = null;
        switch (split[0].toLowerCase().trim()) {
            case "resimg":
                // The no-fallback control stops the lookup from falling back to the JVM default
                // locale, so only the en_US or base bundle text is returned.
                rb = ResourceBundle.getBundle("belsatec.res.img.ResImg",
                        defaultLocale,ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
                break;
            case "resapp":
                rb = ResourceBundle.getBundle("belsatec.res.app.ResApp",
                        defaultLocale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
                break;
            case "rxtext":
                rb = ResourceBundle.getBundle("ralradex.res.RxText",
                        defaultLocale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
                break;
            case "resbase":
                rb = ResourceBundle.getBundle("belsatec.res.ResBase" ,
                        defaultLocale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
                break;
            case "resresource":
                rb = ResourceBundle.getBundle("vallanix.res.ResResource",
                        defaultLocale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
                break;
            case "resimg3d":
                rb = ResourceBundle.getBundle("torrotor.res.ResImg3D",
                        defaultLocale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
                break;
            case "resortho":
                rb = ResourceBundle.getBundle("romexis_client_ortho.res.ResOrtho",
                        defaultLocale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
                break;
            case "clinicresource":
                rb = ResourceBundle.getBundle("romexis_client_clinic.res.ClinicResource",
                        defaultLocale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
                break;
            case "respermission":
                rb = ResourceBundle.getBundle("belsatec.res.ResPermission",
                        defaultLocale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
                break;
            default:
                // Strings whose first segment names no known bundle are rebuilt unchanged, e.g.
                // "foo.bar" is returned as "foo.bar".
                return split[0] + "." + split[1];
        }
        // Only the first dot splits the input, so for "ResApp.menu.open" the key looked up is
        // "menu.open".
        name = getResString(rb, split[1]);
        return name;
    }

    /*
        Replaces spaces and dots with underscores.
     */
    private static String trimRobotName(String name){
        if( name != null) {
            // Spaces become underscores first, then dots, e.g. " Image Tools.zoom in " turns into
            // "Image_Tools_zoom_in".
            String nameOrig = name.trim().replaceAll(" ", "_");
            name = nameOrig.replace(".", "_").trim();
            return name;
        } else {
            return null;
        }
    }

    /*
    * Trims name and only returns first part. Separator: '-' */
    private static String trimDetails(String rxName){
        // Splitting with a limit of 2 keeps only text before the first hyphen, e.g. "left - top"
        // gives "left " and then "left" after cleaning; text without a hyphen is kept whole.
        String[] layers = rxName.trim().split("-",2);
        rxName = trimRobotName(layers[0]);
        return rxName;
    }

    /**
     * Converts rxName to a human readable name if string is a registered resource bundle
     */
    private static String getComponentName(String rxName) {

      if( rxName != null) {
        // The limit of 2 makes the first dot the only separator, so "a.b.c" splits into "a" and
        // "b.c".
        String[] split = rxName.split("\\.", 2);

        // A name with no dot, such as "Save", is not a bundle reference and is tracked as given.
        if (split.length != 2) {
          /* Pass through case without resource path-like ordering, all custom parsing can be safely ignored */
          return rxName;
        } else {
          /* Pass through case for resource - product path ordering. */
          rxName = componentName(split);
        }
      } else {
        rxName = null;
      }
        return rxName;
    }

    /**
     * Called to indicate opening an image
     * @param modality image modality
     * @param fromModule origin of action, use getResString(getName()) for names.
     */
    public static void imageOpened(int modality, String fromModule) {
        String openedImage = "";
        // Only the listed modality codes get a label; any other code, for example 6, is reported
        // as "UnknownImageType".
        switch (modality) {
        case 1:
            openedImage ="PAN";
            break;
        case 2:
            openedImage ="CEPH";
            break;
        case 3:
            openedImage ="INTRA";
            break;
        case 4:
            openedImage ="PHOTO";
            break;
        case 5:
            openedImage ="CBCT";
            break;
        case 7:
            openedImage ="OTHER 2D";
            break;
        case 8:
            openedImage ="Surface scan";
            break;
        case 14:
            openedImage ="Study";
            break;
        case 130:
            openedImage ="CAD/CAM case";
            break;
        case 12:
            openedImage ="Ortho case";
            break;
        default:
            openedImage = "UnknownImageType";
            break;
        }

        if ( openedImage.length() > 0 ) {
            try {
                if (m_BaseProxy != null) {
                    // The module text is appended as given, e.g. modality 1 from "Viewer" sends
                    // "PAN opened from: Viewer".
                    String imageOpenedString = openedImage + " opened from: " + fromModule;
                    m_BaseProxy.trackedEvent( imageOpenedString );
                }
            } catch (Exception e) {
                RxLogWriter.LOG.info(e.toString());
                RxLogWriter.LOG.catching(e);
            }
        }

    }

  /**
   * Only sets the cleaned id and, in border mode, the blue border; no tracking listener is
   * attached.
   */
  public static void register( Control b, String name ) {

    b.setId(trimRobotName(name));

    if (m_PaintBorders) {
        String css = ("-fx-padding: 1;" + "-fx-border-style: solid inside;" + "-fx-border-width: 2;"
                + "-fx-border-insets: 1;" + "-fx-border-radius: 2;" + "-fx-border-color: blue;");

        b.setStyle( css );
    }
  }

  /**
   * The yellow border and the id tooltip are tied to robot testing rather than to border painting,
   * unlike the register overloads.
   */
  public static void setOnlyIdForRobot( Control cntrl, String name ) {

        cntrl.setId(trimRobotName(name));

        if (m_RobotTesting) {
             String css = ("-fx-padding: 1;"+"-fx-border-style: solid inside;"+"-fx-border-width: 2;"+"-fx-border-insets: 1;"+"-fx-border-radius: 2;"+"-fx-border-color: yellow;");
            cntrl.setStyle( css );
            Tooltip tooltip = new Tooltip(cntrl.getId());

            // Tooltip.install works on any node, so this covers controls that are not buttons.
            Tooltip.install(cntrl, tooltip);
        }
    }

  /**
   * Table columns get only the id and, in robot testing, the yellow style; no tooltip is
   * installed.
   */
  public static void setOnlyIdForRobot(TableColumnBase<?, ?> cntrl, String name ) {

    cntrl.setId(trimRobotName(name));

    if (m_RobotTesting) {
      String css = ("-fx-padding: 1;"+"-fx-border-style: solid inside;"+"-fx-border-width: 2;"+"-fx-border-insets: ;"+"-fx-border-radius: 2;"+"-fx-border-color: yellow;");
      cntrl.setStyle( css );
    }
  }

  /**
   * Dialogs only receive the cleaned name, with no border or tooltip.
   */
  public static void setOnlyIdForRobot(RxDialog rxdlg, String name) {
        rxdlg.setName(trimRobotName(name));
  }
  /**
   * Swing counterpart of the robot id setter: sets the component name and, in robot testing, a
   * yellow rounded border, with no tooltip and no tracking.
   */
  public static void setOnlyIdForRobot(JComponent jcomp, String name ) {
      jcomp.setName(trimRobotName(name));
      if (m_RobotTesting) {
          jcomp.setBorder(BorderFactory.createLineBorder(java.awt.Color.YELLOW, 2, true));
      }
  }
}
