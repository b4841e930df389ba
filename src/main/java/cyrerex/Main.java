/*
 * Opens three sample windows, each built under a different look and feel (the Romexis one, the
 * platform's system one, then Metal), so the same toolbar buttons, toggle buttons, nested tabs,
 * radio buttons, check box and scrolling image can be compared by eye. The look and feel must be
 * set before createSampleWindow runs, because Swing components pick up their UI delegate when they
 * are constructed. Each call returns a rectangle whose top lies just below the window it made, and
 * main passes that rectangle to the next call, so the windows stack downwards from the screen
 * origin. Closing any one window exits the whole program.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import ralradex.tools.RxLogWriter;

/**
 * Test main program for visual inspection of components.
 */
public class Main
{
        
    public static void main(String[] args)
    {
        try
        {
            Rectangle p = new Rectangle( 0, 0, 0, 0 );
            UIManager.setLookAndFeel( new RomexisLookAndFeel() );
            p = createSampleWindow(p);
            UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
            p = createSampleWindow(p);
            UIManager.setLookAndFeel( new MetalLookAndFeel() );
            p = createSampleWindow(p);

        }
        catch (Exception e)
        {
            // An exception, such as a look and feel that fails to load, is logged here and no
            // further windows are made.
            RxLogWriter.LOG.catching(e);
        }
    }

    /**
     * Places the new frame at r's location and returns where the next one goes: same x, y moved
     * down by this frame's height, width the larger of r's and this frame's, height kept from r.
     * Example: r at (0, 0) and a 400 by 300 frame give (0, 300, 400, 0).
     */
    public static Rectangle createSampleWindow(Rectangle r)
    {
        RxLogWriter.LOG.debug("Hello!");
        String name = UIManager.getLookAndFeel().getName();
        JFrame window = new JFrame(name);
        
        JToolBar toolbar = new JToolBar();
        
        toolbar.setBackground( Color.pink );

        // The same icon set configures the toolbar buttons bx and by and the toggles b5 to b7.
        ImageSet testiconset = new ImageSet(Main.class, "test", ".gif", false);

        JButton bx = new JButton();
        testiconset.configureButton(bx);
        toolbar.add( bx );

        toolbar.add( new JButton( "Button" ) );

        JToggleButton by = new JToggleButton( "Toggle" );
        testiconset.configureButton(by);
        toolbar.add( by );
        by.setVerticalTextPosition(JToggleButton.BOTTOM);
        by.setHorizontalTextPosition(JToggleButton.CENTER);

        JToggleButton ic = new JToggleButton(ImageFactory.loadIcon( "testicon.gif"));
        toolbar.add(ic);
        
        JToggleButton ic2 = new JToggleButton("Icon & Text", ImageFactory.loadIcon( "testicon.gif"));
        toolbar.add(ic2);

        JTabbedPane tabs = new JTabbedPane();
        
        JPanel tab1 = new JPanel();
        // Client properties are markers for look-and-feel code; plain Swing ignores keys it does
        // not know.
        tab1.putClientProperty( "TAB_LOOK", "FIRST" );

        JPanel tab2 = new JPanel();
        JPanel tab3 = new JPanel( new GridLayout( 6, 6 ) );
        
        JPanel less = new JPanel();
        less.setBackground( new Color( 200, 200, 255 ) );
        JScrollPane scroll = new JScrollPane( new JLabel( ImageFactory.loadIcon(Main.class.getResource("testimage.jpg")) ) );
        // The fixed size keeps the pane at 200 by 200 whatever the image size, so a larger image
        // scrolls.
        scroll.setPreferredSize( new Dimension( 200, 200 ) );
        less.add( scroll );

        Box p1 = Box.createVerticalBox();
        p1.setOpaque(false);
        
        JRadioButton r1 = new JRadioButton("Radio 1");
        r1.setOpaque(false);

        JRadioButton r2 = new JRadioButton("Radio 2");
        r2.setOpaque(false);

        JRadioButton r3 = new JRadioButton("Radio 3");
        r3.setOpaque(false);

        p1.add(r1);
        p1.add(r2);
        p1.add(r3);
        less.add(p1);

        JTabbedPane tabs2 = new JTabbedPane();
        tabs2.addTab( "Less Tab", less );
        tabs2.setBackgroundAt( 0, Color.white );
        tabs2.addTab( "More Tab", tabs );
        tabs2.setTabPlacement( JTabbedPane.BOTTOM );
        
        Box top = Box.createVerticalBox();
        top.add( toolbar );
        top.add(tabs2);
        window.getContentPane().add(top);

        tab1.setOpaque(false);
        tab2.setOpaque(false);
        tab3.setOpaque(false);

        tabs.addTab( "Buttons", tab1 );
        tabs.addTab( "CheckBox", tab2 );
        tabs.addTab( "Large Tab With Long Name", tab3 );

        // Tab indexes 1 and 2 exist only after all three addTab calls; setBackgroundAt throws for
        // an index with no tab.
        tab2.putClientProperty("TAB_LOOK", "ALERT");
        tabs.setBackgroundAt( 1, Color.red );
        tabs.setForegroundAt( 1, Color.white );

        Color rxtabc = new Color( 196, 207, 230 );
        tabs.setBackgroundAt( 0, rxtabc );
        tabs.setBackgroundAt( 2, rxtabc );

        tabs.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));

        JButton b1 = new JButton("Custom Margins", ImageFactory.loadIcon( "testicon.gif"));
        b1.setMargin(new Insets(10, 2, 10, 2));
        b1.setOpaque(false);

        JButton b2 = new JButton("Button", ImageFactory.loadIcon( "testicon.gif"));
        b2.setEnabled( false );

        JButton b3 = new JButton("<html>Html<br>Button<br>Zero Margins</html>", ImageFactory.loadIcon( "testicon.gif"));
        b3.setToolTipText("Tip!");
        b3.setEnabled( false );
        b3.setMargin( new Insets( 0, 0, 0, 0 ) );

        JToggleButton b4 = new JToggleButton("Toggle");
        JToggleButton b41 = new JToggleButton("Toggle");
        b41.setEnabled( false );

        JToggleButton b5 = new JToggleButton();
        testiconset.configureButton(b5);

        JToggleButton b6 = new JToggleButton();
        testiconset.configureButton(b6);
        b6.setEnabled( false );

        JToggleButton b7 = new JToggleButton();
        testiconset.configureButton(b7);
        b7.setEnabled( false );
        b7.setSelected( true );

        tab1.add(b1);
        tab1.add(b2);
        tab1.add(b3);
        tab1.add(b4);
        tab1.add(b41);
        tab1.add(b5);
        tab1.add(b6);
        tab1.add(b7);

        tab2.add(new JCheckBox("Check Box"));

        // Thirty-six buttons fill the 6 by 6 grid exactly; GridLayout keeps the row count, so more
        // buttons would add columns.
        for (int i = 0; i < 36; i++)
        {
            tab3.add(new JButton("Button " + i, ImageFactory.loadIcon( "testicon.gif")));
        }

        // pack sets the window size, which the return value reads to place the next window.
        window.pack();
        
        window.setLocation(r.getLocation());
        window.setVisible(true);

        // Every sample window gets this listener, so closing any one exits the JVM and closes the
        // others too.
        window.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent we)
            {
                RxLogWriter.LOG.debug("Done!");
                System.exit(0);
            }
        });

        return new Rectangle(r.x, r.y + window.getHeight(), Math.max(r.width, window.getWidth()), r.height);
    }
}
