/*
 * Plots per-day, per-hour event counts from a MySQL table as a bubble chart in a Swing panel, with
 * hour on the x axis, day on the y axis and one translucent ellipse per row sized by IssueCount.
 * The constructor loads the aggregated query into a prefuse Visualization and builds axis and
 * label layouts that all read the same three Rectangle2D objects. displayLayout rewrites those
 * rectangles in place from the display's size, and the display's component listener reruns
 * "update" when the display changes.
 */
package welnotec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import prefuse.Constants;
import prefuse.Display;
import prefuse.Visualization;
import prefuse.action.ActionList;
import prefuse.action.RepaintAction;
import prefuse.action.assignment.ColorAction;
import prefuse.action.assignment.DataSizeAction;
import prefuse.action.assignment.ShapeAction;
import prefuse.action.layout.AxisLabelLayout;
import prefuse.action.layout.AxisLayout;
import prefuse.controls.ToolTipControl;
import prefuse.data.Table;
import prefuse.data.io.sql.ConnectionFactory;
import prefuse.data.io.sql.DatabaseDataSource;
import prefuse.data.query.NumberRangeModel;
import prefuse.render.AbstractShapeRenderer;
import prefuse.render.AxisRenderer;
import prefuse.render.Renderer;
import prefuse.render.RendererFactory;
import prefuse.render.ShapeRenderer;
import prefuse.util.ColorLib;
import prefuse.util.UpdateListener;
import prefuse.util.ui.UILib;
import prefuse.visual.VisualItem;
import prefuse.visual.expression.VisiblePredicate;

public class EventShrubs extends JPanel {

    /**
     * Selectors for submitQuery; the constructor requests QUERY_AGGR.
     */
    private static final int QUERY_NO_AGGR = 1;
    private static final int QUERY_AGGR    = 2;

    private static final String group = "data";
    
    private Visualization vis;
    private Display display;
    ConnectionFactory cf;
    DatabaseDataSource ds;
    
    /**
     * Handed by reference to the axis and label layouts; displayLayout changes them with setRect
     * instead of replacing them, which is how the layouts see new bounds.
     */
    private Rectangle2D dataBounds = new Rectangle2D.Double();
    private Rectangle2D ylabBounds = new Rectangle2D.Double();
    private Rectangle2D xlabBounds = new Rectangle2D.Double();


    public EventShrubs() {
	super(new BorderLayout());
	vis = new Visualization();
	
	Table t = submitQuery(QUERY_AGGR);
	vis.addTable(group, t);

	ShapeRenderer sr = new ShapeRenderer();
	sr.setBaseSize(1);
	sr.setRenderType(ShapeRenderer.RENDER_TYPE_FILL);

	vis.setRendererFactory(new RendererFactory() {

		// Items in the "ylab" and "xlab" groups get axis renderers; every other item, including
		// the data rows, is drawn by this shape renderer.
		AbstractShapeRenderer sr = new ShapeRenderer();
		Renderer arY = new AxisRenderer(Constants.RIGHT, Constants.TOP);
		Renderer arX = new AxisRenderer(Constants.CENTER, Constants.BOTTOM);
		
		public Renderer getRenderer(VisualItem item) {
		    return item.isInGroup("ylab") ? arY : (item.isInGroup("xlab") ? arX : sr);
		}

	    });

	AxisLayout xaxis = new AxisLayout(group, "Hour", Constants.X_AXIS, VisiblePredicate.TRUE);
	AxisLayout yaxis = new AxisLayout(group, "Day", Constants.Y_AXIS, VisiblePredicate.TRUE);
	// Hours span -1 to 24 so bubbles at hour 0 and 23 sit a step inside the edges, e.g. hour 0
	// lands 1/25 of the width from the left; days are fixed to 4 through 15.
	yaxis.setRangeModel(new NumberRangeModel(4, 15, 4, 15));
	xaxis.setRangeModel(new NumberRangeModel(-1, 24, -1, 24));
	yaxis.setLayoutBounds(dataBounds);
	xaxis.setLayoutBounds(dataBounds);

	AxisLabelLayout ylabels = new AxisLabelLayout("ylab", yaxis, ylabBounds);
	AxisLabelLayout xlabels = new AxisLabelLayout("xlab", xaxis, xlabBounds);

	vis.putAction("xlabels", xlabels);
	vis.putAction("ylabels", ylabels);

	ShapeAction shape = new ShapeAction();
	shape.setDefaultShape(Constants.SHAPE_ELLIPSE);
	ColorAction color = new ColorAction(group, VisualItem.FILLCOLOR, ColorLib.rgba(255,160,160,150));
	// Linear scaling with setIs2DArea makes the ellipse's area, not its width, proportional to the
	// count.
	DataSizeAction size = new DataSizeAction(group, "IssueCount", 0);
	size.setIs2DArea(true);
	size.setScale(Constants.LINEAR_SCALE);

	ActionList draw = new ActionList();
	draw.add(xaxis);
	draw.add(yaxis);
	draw.add(color);
	draw.add(shape);
	draw.add(size);
	draw.add(xlabels);
	draw.add(ylabels);
	draw.add(new RepaintAction());
	vis.putAction("draw", draw);

	// Same actions as "draw", under the name that resize events and displayLayout rerun.
	ActionList update = new ActionList();
	update.add(xaxis);
	update.add(yaxis);
	update.add(color);
	update.add(shape);
	update.add(size);
	update.add(xlabels);
	update.add(ylabels);
	update.add(new RepaintAction());
	vis.putAction("update", update);

	UpdateListener lstnr = new UpdateListener() {

		public void update(Object src) {
		    vis.run("update");
		}

	    };

	display = new Display(vis);
	display.setSize(1000, 800);
	display.setAlignmentX(JComponent.LEFT_ALIGNMENT);
	display.setBackground(Color.WHITE);
	display.setHighQuality(true);

	ToolTipControl ttc = new ToolTipControl("IssueCount");
	display.addControlListener(ttc);

	display.addComponentListener(lstnr);
	displayLayout();
	
	add(display, BorderLayout.CENTER);
	
	vis.run("draw");
	vis.run("xlabels");
	vis.run("ylabels");
	
    }

    public static void main(String[] args) {
	UILib.setPlatformLookAndFeel();
	JFrame frame = new JFrame("Bot Data Visual Exploration");

	frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
	frame.setContentPane(new EventShrubs());

	frame.pack();
	frame.setResizable(false);
	frame.setVisible(true);
    }

    /**
     * Reserves 15 pixels on the right and 25 at the bottom for labels. With a 1000 by 800 display
     * and no insets, dataBounds is (0, 0, 985, 775), the x labels sit on the line y = 775 with
     * zero height, and the y labels share the data area.
     */
    public void displayLayout() {
	Insets i = display.getInsets();
	int w = display.getWidth();
	int h = display.getHeight();
	int iw = i.left + i.right;
	int ih = i.top + i.bottom;
	int aw = 15;
	int ah = 25;
	dataBounds.setRect(i.left, i.top, w-iw-aw, h-ih-ah);
	xlabBounds.setRect(i.left, h-ah-i.bottom, w-iw-aw, 0);
	ylabBounds.setRect(i.left, i.top, w-iw-aw, h-ih-ah);
	
	vis.run("update");
	vis.run("xlabels");
	vis.run("ylabels");
    }

    /**
     * Runs one of two fixed SQL queries through prefuse and returns the rows as a Table. Any
     * failure, including the connection, prints the stack trace and ends the process with status
     * 1.
     */
    private Table submitQuery(int idx) {

	Table t = null;
	try {
	    String query = null;
	    switch (idx) {
	    case QUERY_NO_AGGR:
		// Joins each block-list row to its AS name, issue group and location, for day 7, hour 12
		// rows whose deleted value is nonzero.
		query = "SELECT INET_NTOA(t1.ipv4) as IP, " +
		    "t1.timestamp as Timestamp, " +
		    "HOUR(TIMEDIFF(t1.deleted, t1.timestamp)) as Duration, " +
		    "t2.asname as ASName, " +
		    "t5.Name as IssueGroup, " +
		    "t4.city as City, " + 
		    "t4.Latitude, " +
		    "t4.Longitude " +
		    "FROM addr_blocklist t1 " +
		    "JOIN asnames t2 ON t1.asn = t2.asnum " +
		    "JOIN IssueLookup t3 on t1.issue = t3.id AND t1.source = t3.source " +
		    "INNER JOIN GeoLocation t4 on t1.ipv4 = t4.ipv4 " +
		    "JOIN IssueGroup t5 on t3.issueGroupID = t5.ID " +
		    "WHERE DAY(t1.timestamp) = 7 AND " +
		    "HOUR(t1.timestamp) = 12 AND " +
		    "t1.deleted != 0";
		break;
	    case QUERY_AGGR:
		// Counts events per (day of month, hour) pair, keeping pairs above 1000; the aliases Day,
		// Hour and IssueCount are the fields the axes, size action and tooltip read.
		query = "SELECT " +
		    "COUNT(ipv4) as IssueCount, " +
		    "DAY(timestamp) as Day, " +
		    "HOUR(timestamp) as Hour " +
		    "FROM addr_blocklist " +
		    "GROUP BY Day, Hour HAVING COUNT(ipv4)>1000";
		break;
	    } //switch idx

	    ConnectionFactory cf = new ConnectionFactory();
	    DatabaseDataSource ds =
		cf.getMySQLConnection("localhost", "botnets", "root", "");

	    t = ds.getData(query);
	} catch (Exception e) {
	    e.printStackTrace();
	    System.exit(1);
	}

	return t;
    }




}
