/*
 * Streams issue records one at a time into a prefuse Table behind a Visualization, pacing them so
 * each arrival is animated. Records come either as XML datagrams from a UDP server after a
 * subscribe message or, when local is set as it is by default, from rows of a delimited text file
 * read in the constructor. run turns each record into a name-to-value map and updateTable appends
 * it as a row, evicting the oldest once the table is full. pause, resume and shutdown flip flags
 * the loop reads on each pass.
 */
package welnotec;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import prefuse.Visualization;
import prefuse.data.Table;
import prefuse.data.Tuple;
import prefuse.data.io.DataIOException;
import prefuse.data.io.DelimitedTextTableReader;
import prefuse.data.util.Index;

public class IssueListener implements Runnable {

    private InetAddress addr;
    private String hostname;
    private int port;
    private Table table;
    private Table srcTable;
    private int maxIssues;
    private Visualization viz;
    /**
     * Volatile so calls from another thread reach the run loop; they are only checked between
     * records.
     */
    private volatile boolean shutdown = false;
    private volatile boolean pause = false;
    private boolean local = true;
    private byte[] buff;
    private DatagramPacket pkt;
    private DatagramSocket socket = null;
    /**
     * Static, so every instance shares the properties and pause length of the most recently
     * constructed one.
     */
    private static Properties props;
    private static int pauseDuration;

    public IssueListener (Properties AppProperties,
			  Table t,
			  Visualization vis) {
	// Checked exceptions are printed and swallowed, leaving later fields at their defaults, e.g.
	// socket stays null if binding fails; a missing or non-numeric property throws an uncaught
	// NumberFormatException.
	try {

	    table = t;
	    viz = vis;
	    props = AppProperties;
	    maxIssues = Integer.parseInt(props.getProperty("IssueCount.max"));
	    addr = InetAddress.getByName(props.getProperty("UDPServer.hostname"));
	    hostname = props.getProperty("UDPServer.hostname");
	    port = Integer.parseInt(props.getProperty("UDPServer.port"));
	    pauseDuration = Integer.parseInt(props.getProperty("DisplaySpeed.pauseduration"));
	    buff = new byte[512];
	    // Reused for every outgoing control message to the configured server; setData swaps in the
	    // message bytes.
	    pkt = new DatagramPacket(buff, buff.length, addr, port);
	    // The timeout makes receive throw instead of blocking forever.
	    socket  = new DatagramSocket(Integer.parseInt(props.getProperty("UDPLocal.port")));
	    socket.setSoTimeout(Integer.parseInt(props.getProperty("CommThread.timeout")));
	    srcTable = new DelimitedTextTableReader().readTable("/all_issues");

	} catch (UnknownHostException e) {
	    e.printStackTrace();
	} catch (SocketException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    System.out.println("Unable to load properties file.");
	    e.printStackTrace();
	} catch (DataIOException e) {
	    e.printStackTrace();
	}
    }

    public void shutdown() {
	shutdown = true;
    }

    public void subscribe() {
	//subscribe to data server
	try {
	    pkt.setData("subscribe".getBytes());
	    socket.send(pkt);
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    public void cancel() {
	//unsubscribe from data server
	try {
	    pkt.setData("cancel".getBytes());
	    socket.send(pkt);
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    public void pause() {
	pause = true;
    }

    public void resume() {
	pause = false;
    }

    /**
     * Builds a fresh map through SimpleParser; if parsing fails the error is printed and the map
     * holds whatever attributes were read first, possibly none.
     */
    private HashMap parsePacket(String packet) {

	StringReader sr = new StringReader(packet);
        HashMap hm = new HashMap();
        DefaultHandler h = new SimpleParser(hm);
        SAXParserFactory f = SAXParserFactory.newInstance();
        try {
            // packets come from the network; refuse DTDs and external entities
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            SAXParser sp = f.newSAXParser();
            sp.parse(new InputSource(sr), h);
        } catch (Exception e) {
            e.printStackTrace();
        }
	return hm;
    }

    /**
     * Maps each column name to its typed value, which is why updateTable casts to Integer and
     * Double in local mode instead of parsing.
     */
    private HashMap parseRow(Tuple tup) {
	HashMap h = new HashMap();
	for (int i=0; i<tup.getColumnCount(); i++) {
	    h.put(tup.getColumnName(i), tup.get(i));
	}
	return h;
    }

    private boolean updateTable(HashMap h) {

	boolean success = false;
	Index index = table.index("timestamp");

        // When full, the row with the smallest timestamp is dropped first, e.g. with maxIssues 500
        // the count goes 500, 499, 500.
        if (table.getRowCount() == maxIssues) {                
	    table.removeRow(index.minimum());
        } //if

	try {
	    // The row is added before any field is parsed, so a ParseException leaves it partly filled
	    // and returns false; number and cast errors are not caught here.
	    int idx = table.addRow();
	    if (!local) {
		table.setInt(idx, "id", Integer.parseInt((String)h.get("id")));
		table.setString(idx, "ipv4", (String) (h.get("ipv4") == null ? "" : h.get("ipv4")));
		// Network timestamps carry a literal ".0" after the seconds; file timestamps in the other
		// branch do not.
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0");
		table.setDate(idx, "timestamp", sdf.parse((String)h.get("timestamp")));
		table.setString(idx, "source", (String) h.get("source"));
		table.setInt(idx, "asnum", Integer.parseInt((String)h.get("asnum")));
		table.setString(idx, "asname", (String) (h.get("asname") == null ? "NONE" : h.get("asname")));
		table.setString(idx, "issuename", (String) h.get("issuename"));
		table.setFloat(idx, "latitude", Float.parseFloat((String)h.get("latitude")));
		table.setFloat(idx, "longitude", Float.parseFloat((String)h.get("longitude")));
	    } else {
		table.setInt(idx, "id", (Integer)h.get("id"));
		table.setString(idx, "ipv4", (String) (h.get("ipv4") == null ? "" : h.get("ipv4")));
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		table.setDate(idx, "timestamp", sdf.parse((String)h.get("timestamp")));
		table.setString(idx, "source", (String) h.get("source"));
		table.setInt(idx, "asnum", (Integer)h.get("asnum"));
		table.setString(idx, "asname", (String) (h.get("asname") == null ? "NONE" : h.get("asname")));
		table.setString(idx, "issuename", (String) h.get("issuename"));
		table.setFloat(idx, "latitude", ((Double)h.get("latitude")).floatValue());
		table.setFloat(idx, "longitude", ((Double)h.get("longitude")).floatValue());
	    }

	    // Start size 15 and end size 3 are the endpoints the size animation moves the new item
	    // between.
	    viz.getVisualItem("data", table.getTuple(idx)).setStartSize(15);
	    viz.getVisualItem("data", table.getTuple(idx)).setEndSize(3);

	    success = true;

	} catch (ParseException e) {
            e.printStackTrace();
	}

	return success;
    }

    public void run() {
	HashMap issueMap = null;

	if (!local) {
	    subscribe();
	}

	try {

	    DatagramPacket packet = new DatagramPacket(new byte[512], 512);
	    Iterator it = srcTable.rows();

	    // In local mode the loop ends when the file runs out, so each row is added once.
	    while (!shutdown) {

		if (!pause) {

		    if (!local) {
			try {
			    System.out.println("about to read packet:");
			    // SocketTimeoutException is an InterruptedIOException, so a timeout lands in the
			    // handler below.
			    socket.receive(packet);
			} catch (InterruptedIOException e) {
			    e.printStackTrace();
			    cancel(); //timed out, send another cancel message and resubscribe
				subscribe();
			}
			// this fails if sent message is not <map..../>
			String content = new String(packet.getData(), 0, packet.getLength());
			issueMap = parsePacket(content);
		    } else {			
			if (it.hasNext()) {
			    int idx = ((Integer)it.next()).intValue();
			    issueMap = parseRow(srcTable.getTuple(idx));
			} else {
			    break;
			}
		    }

		    if (viz != null && issueMap != null) {
			// The table update and the animation run while holding the viz lock. The sleep after
			// it sets the pace of the display and leaves the lock free for the display.
			synchronized(viz) {
			    updateTable(issueMap);
			    viz.run("animateSize");
			    viz.run("update");
			}
			// pauseDuration is in milliseconds: 500 allows at most two records per second.
			Thread.sleep(pauseDuration);
		    } else {
			// Without a visualization or a map, the table is updated with no locking or pacing.
			System.out.println("Updating table without synching on viz.");
			updateTable(issueMap);
		    }
		} else {
		    // While paused the loop spins without sleeping, printing once per pass.
		    System.out.println("Paused");
		}
	    }

	} catch (IOException e) {
	    e.printStackTrace();
	} catch (InterruptedException e) {
            e.printStackTrace();
        }
    }//run

}//IssueListener
