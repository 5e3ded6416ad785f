package welnotec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import prefuse.Constants;
import prefuse.Display;
import prefuse.Visualization;
import prefuse.action.ActionList;
import prefuse.action.GroupAction;
import prefuse.action.RepaintAction;
import prefuse.action.animate.SizeAnimator;
import prefuse.action.assignment.DataColorAction;
import prefuse.action.assignment.ShapeAction;
import prefuse.action.assignment.SizeAction;
import prefuse.action.filter.VisibilityFilter;
import prefuse.action.layout.AxisLayout;
import prefuse.controls.PanControl;
import prefuse.controls.ToolTipControl;
import prefuse.controls.WheelZoomControl;
import prefuse.controls.ZoomControl;
import prefuse.data.Table;
import prefuse.data.expression.AndPredicate;
import prefuse.data.io.sql.ConnectionFactory;
import prefuse.data.io.sql.DatabaseDataSource;
import prefuse.data.query.ListModel;
import prefuse.data.query.ListQueryBinding;
import prefuse.data.query.NumberRangeModel;
import prefuse.data.query.SearchQueryBinding;
import prefuse.data.util.Index;
import prefuse.render.DefaultRendererFactory;
import prefuse.render.ShapeRenderer;
import prefuse.util.ColorLib;
import prefuse.util.FontLib;
import prefuse.util.UpdateListener;
import prefuse.util.io.IOLib;
import prefuse.util.ui.JFastLabel;
import prefuse.util.ui.JSearchPanel;
import prefuse.util.ui.JToggleGroup;
import prefuse.util.ui.UILib;
import prefuse.visual.VisualItem;
import prefuse.visual.VisualTable;
import prefuse.visual.expression.VisiblePredicate;

/**
 * This project uses the prefuse visualization library to create a zoomable world map,
 * and changes the color of any malware IP found to match the color classification. 
 * An update listener ensures that the display is always accurate.
 */

public class Botnets extends JTabbedPane
{

	/**
	 * Loaded once in main before the pane is built, because the constructor hands these properties
	 * to the IssueListener.
	 */
	private static Properties prop=new Properties();
    
	/**
	 * The zoom limit is imx/dispx, about 3.4 for 4099/1200, so the map can be zoomed in only until
	 * one screen pixel matches one image pixel.
	 */
	//          Imx/Imy: These is the size of the image we're using
    private static final int imx=4099;
	private static final int imy=2050;
	
	//          Dispx/Dispy: This is the size of the display
	private static final int dispx=1200;
	private static final int dispy=600;
	
	//          ISSUE_ALPHA: This is the alpha to be applied to drawn points
    private static final int ISSUE_ALPHA = 80;
    
    //          Group: This is the name of the table
    private static final String group = "data";
    
    //          vis/display: These are the object representations of the table and display
    private Visualization vis;
    private Display display;
    
    //Get an image to load
    URL imgURL=IOLib.urlFromString("earth.png");
    private final Image bg=Toolkit.getDefaultToolkit().createImage(imgURL);
    
    //Database connection info
    ConnectionFactory cf;
    DatabaseDataSource ds;
    
    //Data source that keeps adding new issues to the table
    private IssueListener il;
    
    //Table to be visualized
    private Table t;
    
    //Labels for keeping track of damage as it happens
    private JFastLabel lblCount = new JFastLabel("");
    private JFastLabel lblClock = new JFastLabel("");
    
    //Main routine
    public static void main(String[] args)
    {
    	//Get the correct look and feel
        UILib.setPlatformLookAndFeel();
        
        //Load program properties
        try {
			// If the file is missing, the stack trace is printed and start-up goes on with empty
			// properties.
			prop.load(IOLib.streamFromString("welnotec/Welnotec.properties"));
		} 
        catch (IOException e) {
			e.printStackTrace();
		}
        
        //Create a container JFrame
        JFrame frame = new JFrame("Realtime Abuse Monitoring Demo");
        // Closing is handled in WListener.windowClosing, which stops the listener before exiting.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        
        //Create an instance of the visualizer
        Botnets pane = new Botnets();
        
        //Add a listener to properly dispose of the action
        frame.addWindowListener(pane.new WListener(pane));
        
        //Set the content pane and show everything
        frame.setContentPane(pane);
        frame.pack();
        frame.setVisible(true);
    }
    
    public Botnets()
    {
    	//And then the display panel	
        JPanel p = new JPanel(new BorderLayout());
        
    	//First, let's create a new visualization
        vis=new Visualization();
        
        //Let's get this data into a table
        t=new Table();
        // Column names must match those used by the search bindings, axes, color action, clock and
        // tooltip further down.
        t.addColumn("id", int.class);
        t.addColumn("ipv4", String.class);
        t.addColumn("timestamp", Date.class);
        t.addColumn("source", String.class);
        t.addColumn("asnum", int.class);
        t.addColumn("asname", String.class);
        t.addColumn("issuename", String.class);
        t.addColumn("latitude", float.class);
        t.addColumn("longitude", float.class);
        t.addColumn("parsed", String.class);
        
        //Now add the table to the Visualization,
        //VT is just a handle to the Visualization version of the Table
        VisualTable vt = vis.addTable(group, t);
        //And create a reference to the listener that will be continuously
        //adding new data to the table
        il = new IssueListener(prop, t, vis);
        
        //Start the data source
        ExecutorService executor=Executors.newSingleThreadExecutor();
        // The listener runs on its own thread and writes rows into t while the display reads from
        // it.
        executor.execute(il);
        
        //Create the label updating actions
        Counter ctr = new Counter(group);
        Clock clock = new Clock(group);
        
        //Rendering
        //We don't need a complex renderer, just fill points
        ShapeRenderer sr=new ShapeRenderer();
        sr.setBaseSize(1);
        sr.setRenderType(ShapeRenderer.RENDER_TYPE_FILL);
        vis.setRendererFactory(new DefaultRendererFactory(sr));
        
        // --------------------------------------------------------------------
        // Setup Search Controls
        
        //Now set up the Search GUI using the applicable classes
        
        //IP address search
        //First we set up a SearchQueryBinding object to build the Swing GUI for us
        SearchQueryBinding ipSearchQ = new SearchQueryBinding(vt, "ipv4");
        //Keep the search index in sync with table changes
        vt.addTableListener(new AutoIndexer(ipSearchQ.getSearchSet(), "ipv4"));
        
        //Repeat for the other fields we want to search by
        SearchQueryBinding asSearchQ = new SearchQueryBinding(vt, "asname");
        vt.addTableListener(new AutoIndexer(asSearchQ.getSearchSet(), "asname"));
        
        SearchQueryBinding asnSearchQ = new SearchQueryBinding(vt, "asnum");
        vt.addTableListener(new AutoIndexer(asnSearchQ.getSearchSet(), "asnum"));
        
        //Search box for the issue type (using a checkbox)
        ListQueryBinding issueListQ = new ListQueryBinding(vt, "issuename");
        
        //We use an AndPredicate to stick them all together at the end
        AndPredicate filter = new AndPredicate(ipSearchQ.getPredicate());
        filter.add(asSearchQ.getPredicate());
        filter.add(asnSearchQ.getPredicate());
        filter.add(issueListQ.getPredicate());
        
        // --------------------------------------------------------------------
        // Actions to perform on data
        
        //This is what we'll add to each point render action
        AxisLayout xaxis = new AxisLayout(group, "longitude", Constants.X_AXIS, VisiblePredicate.TRUE);
        AxisLayout yaxis = new AxisLayout(group, "latitude", Constants.Y_AXIS, VisiblePredicate.TRUE);
        
        //Setting the range will make the axes functional
        yaxis.setRangeModel(new NumberRangeModel(-90, 90, -90, 90));
        xaxis.setRangeModel(new NumberRangeModel(-180, 180, -180, 180));
        
        // Both axes need the same bounds as the display size, or the points would not sit over the
        // background image.
        yaxis.setLayoutBounds(new Rectangle2D.Double(0, 0, dispx, dispy));
        xaxis.setLayoutBounds(new Rectangle2D.Double(0, 0, dispx, dispy));
        
        // color by Strings
        String[] issueGroups = new String[] {"DNS Hopping",
        									 "Insecure Web Server",
        									 "No Mail",
        									 "Open Proxy",
        									 "Open Relay",
        									 "Spam"};
        
        //Populate the controls and set the listener for changes
        //All entries but the first are replaced by the issue groups
        ListModel lm = issueListQ.getListModel();
        // Counting down to index 1 removes every entry except the first, so no later entry shifts
        // while it is removed.
        for(int i=lm.getSize()-1; i>0; --i) {
            lm.removeElementAt(i);
        }
        for(int i=0; i<issueGroups.length; ++i) {
            lm.addElement(issueGroups[i]);
        }
        
        // Palette index i matches issueGroups[i], and the legend below depends on that same order.
        int[] palette = ColorLib.getCategoryPalette(issueGroups.length);
        //Take the palette and make it partly transparent
        for(int i=0; i<palette.length; i++) {
            // At alpha 80 of 255, overlapping points stay visible through one another.
            palette[i] = ColorLib.setAlpha(palette[i], ISSUE_ALPHA);
        }
        
        // 4 - use DataColorAction to assign colors based on issue name
        DataColorAction color = new DataColorAction(group, "issuename", 
                Constants.NOMINAL, VisualItem.FILLCOLOR, palette);
        
        //Also need to specify drawing mode and size
        ShapeAction shape = new ShapeAction();
        shape.setDefaultShape(Constants.SHAPE_ELLIPSE);
        
        SizeAction size = new SizeAction();
        size.setDefaultSize(3.0);
        
        // 5 - animated transition
        ActionList animateSize = new ActionList(500);
        animateSize.add(new SizeAnimator(group));
        animateSize.add(new RepaintAction());
        vis.putAction("animateSize", animateSize);
        
        // 6 - finally, we create our action list
        ActionList draw = new ActionList();
        draw.add(ctr);
        draw.add(clock);
        draw.add(xaxis);
        draw.add(yaxis);
        draw.add(color);
        draw.add(shape);
        draw.add(size);
        draw.add(new RepaintAction());
        vis.putAction("draw", draw);
        
        ActionList update = new ActionList();
        // The filter must run first so Counter and the layouts see the visibility it sets.
        update.add(new VisibilityFilter(group, filter));
        update.add(clock);
        update.add(ctr);
        update.add(xaxis);
        update.add(yaxis);
        update.add(color);
        update.add(shape);
        update.add(size);
        update.add(new RepaintAction());
        vis.putAction("update", update);
        
        //Create an update listener
        UpdateListener lstnr = new UpdateListener() {
            public void update(Object src) {
                // Called both when the filter expression changes and when the display is resized,
                // so the layout and counts are recomputed.
                vis.run("update");
            }
        };
        
        filter.addExpressionListener(lstnr);
        UILib.setColor(this, ColorLib.getColor(255,255,255),
                Color.DARK_GRAY);
        
        Box colorLabels = new Box(BoxLayout.X_AXIS);
        JPanel lblPnl = new JPanel();
        for(int i=0; i<issueGroups.length; ++i) {
            JPanel pnl = new JPanel();
            pnl.setBackground(ColorLib.getColor(palette[i]));
            pnl.setMaximumSize(new Dimension(10,10));
            colorLabels.add(pnl);
            colorLabels.add(Box.createHorizontalStrut(5));
            JLabel l = new JLabel(issueGroups[i]);
            l.setForeground(Color.LIGHT_GRAY);
            colorLabels.add(l);
            colorLabels.add(Box.createHorizontalStrut(8));
        }
        colorLabels.add(Box.createHorizontalGlue());
        lblPnl.setBackground(Color.DARK_GRAY);
        lblPnl.add(colorLabels);
        
        //Create the containers
        Box headers = new Box(BoxLayout.X_AXIS);
        Box controls = new Box(BoxLayout.Y_AXIS);
        Box controls_r1 = new Box(BoxLayout.X_AXIS);
        Box controls_r2 = new Box(BoxLayout.X_AXIS);
        Box controls_r3 = new Box(BoxLayout.X_AXIS);
        Box controls_r4 = new Box(BoxLayout.X_AXIS);
        
        //And get things lined up properly
        controls_r1.setAlignmentX(Component.LEFT_ALIGNMENT);
        controls_r1.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY, 1));
        controls_r2.setAlignmentX(Component.LEFT_ALIGNMENT);
        controls_r3.setAlignmentX(Component.LEFT_ALIGNMENT);
        controls_r4.setAlignmentX(Component.LEFT_ALIGNMENT);
       
        // Setup each of the widgets
        JSearchPanel ipsearch = ipSearchQ.createSearchPanel();
        ipsearch.setLabelText("IP Address: ");
        ipsearch.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
        
        JSearchPanel assearch = asSearchQ.createSearchPanel();
        assearch.setLabelText("AS Name: ");
        assearch.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
        
        JSearchPanel asnsearch = asnSearchQ.createSearchPanel();
        asnsearch.setLabelText("AS Number:");
        asnsearch.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
        
        JToggleGroup issuelist = issueListQ.createCheckboxGroup();
        
        //Create an interrupt button
        final JButton btnPause = new JButton("Pause");
        btnPause.setActionCommand("pause");
        ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if("pause".equals(e.getActionCommand())) {
					il.pause();
					btnPause.setText("Resume");
					btnPause.setActionCommand("resume");
				}
				else {
					il.resume();
					btnPause.setText("Pause");
					btnPause.setActionCommand("pause");
				}
				
			}
        };
        
        btnPause.addActionListener(al);
        
        //Set up the labels
        lblCount.setPreferredSize(new Dimension(400, 20));
        lblCount.setHorizontalAlignment(SwingConstants.RIGHT);
        lblCount.setVerticalAlignment(SwingConstants.BOTTOM);
        lblClock.setPreferredSize(new Dimension(500, 20));
        lblClock.setHorizontalAlignment(SwingConstants.LEFT);
        lblClock.setVerticalAlignment(SwingConstants.BOTTOM);
        
        //Place the labels in a box
        headers.add(lblClock);
        headers.add(lblCount);
        
        //And lay everything out
        controls_r1.add(lblPnl);
        controls_r2.add(ipsearch);
        controls_r2.add(assearch);
        controls_r2.add(asnsearch);
        controls_r3.add(issuelist);
        controls_r3.add(Box.createHorizontalGlue());
        controls_r3.setBorder(BorderFactory.createTitledBorder("Show me: "));
        controls_r4.add(btnPause);
        controls.add(controls_r1);
        controls.add(Box.createVerticalStrut(10));
        controls.add(controls_r2);
        controls.add(controls_r3);
        controls.add(controls_r4);
        
        // 7 - construct and assign parameters to the display
        display = new Display(vis);
        display.setSize(dispx,dispy);
        display.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The image is scaled to the display size, not to imx by imy, so zooming in enlarges this
        // scaled copy.
        display.setBackgroundImage(bg.getScaledInstance(dispx, dispy, Image.SCALE_SMOOTH), false, false);
        display.setHighQuality(true);
        
        //zoom control
        ZoomControl z = new ZoomControl();
        // A minimum scale of 1.0 stops zooming out beyond the full map.
        z.setMinScale(1.0);
        z.setMaxScale((double)imx/dispx);
        //mousewheel
        WheelZoomControl wz = new WheelZoomControl();
        
        //These two lines add the interactivity
        display.addControlListener(z);
        display.addControlListener(wz);
        // The wheel zoom gets the same limits as the drag zoom so both controls stop at the same
        // scale.
        wz.setMinScale(1.0);
        wz.setMaxScale((double)imx/dispx);
        
        //This allows the user to drag the image around
        display.addControlListener(new PanControl());
        
        //And lastly, the ToolTip
        String[] fields = {"asname","ipv4","issuename"};
        ToolTipControl ttc = new ToolTipControl(fields);
        display.addControlListener(ttc);
        
        // The same listener reruns "update" when the display component is resized or shown.
        display.addComponentListener(lstnr);
        
        //Finally, add everything to the pane
        p.add(headers, BorderLayout.NORTH);
        p.add(display, BorderLayout.CENTER);
        p.add(controls, BorderLayout.SOUTH);
        
        //Set the tab name
        addTab("Issue Map", p);
        
        lblCount.setFont(FontLib.getFont("Tahoma", 16));
        lblClock.setFont(FontLib.getFont("Tahoma", 16));
        
        // Runs once after all actions are registered and the display is built.
        vis.run("draw");
    }
    
    private class WListener implements WindowListener {
        private Botnets bt;
        
        public WListener(Botnets b) {
            bt=b;
        }
        
        public void windowActivated(WindowEvent e) {
        }
        public void windowClosed(WindowEvent e) {
        }
        public void windowClosing(WindowEvent e) {
            // Stops the listener before the JVM exits; System.exit also ends the executor thread
            // that the constructor never shuts down.
            bt.il.cancel();
            System.exit(0);    
        }
        public void windowDeactivated(WindowEvent e) {
        }
        public void windowDeiconified(WindowEvent e) {
        }
        public void windowIconified(WindowEvent e) {
        }
        public void windowOpened(WindowEvent e) {
        }
    }
    
    //Quick class to handle each time step
    private class Counter extends GroupAction {
        public Counter(String group) {
            super(group);
        }
        
        public void run(double frac) {
            int count=0;
            // Only visible items count, so the label shows how many points pass the current
            // filters, not the table size.
            Iterator items=vis.visibleItems(group);
            while(items.hasNext())
            {
                items.next();
                count++;
            }
            lblCount.setText(count+" Issues Currently Displayed");    
        }
        
    }
    
    //Shows the timestamp of the newest issue in the table
    private class Clock extends GroupAction {
        public Clock(String group) {
            super(group);
        }
        
        public void run(double time) {
            // No index on "timestamp" is created in this class; while none exists, the clock label
            // stays blank.
            Index index = t.getIndex("timestamp");
            if(index != null) {
                // index.maximum() gives the row with the latest timestamp, so the label tracks the
                // newest issue.
                Date d = t.getDate(index.maximum(), "timestamp");
                lblClock.setText("Latest Issue Timestamp: "+d.toString());
            }
        }
        
    }
}
