/*
 * Tests IssueListener feeding the bundled issue file into a prefuse table. The setup mirrors
 * Botnets: the table has its columns and sits in a Visualization under "data", with empty
 * "animateSize" and "update" actions registered. props loads the bundled settings and overrides
 * the port, capacity and pace. The tests cover pause and resume, adding each row once, eviction at
 * capacity, releasing the visualization's lock while the feed waits, and cancel sending a datagram
 * to the server port.
 */
package welnotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

import prefuse.Visualization;
import prefuse.action.ActionList;
import prefuse.data.Table;
import prefuse.data.io.DelimitedTextTableReader;
import prefuse.util.io.IOLib;

public class IssueListenerTest {

    private final Table table = new Table();
    private final Visualization vis = new Visualization();
    private Table src;

    // A table with Botnets' columns in a Visualization under "data", as Botnets joins the listener
    @Before
    public void setUp() throws Exception {
        table.addColumn("id", int.class);
        table.addColumn("ipv4", String.class);
        table.addColumn("timestamp", java.util.Date.class);
        table.addColumn("source", String.class);
        table.addColumn("asnum", int.class);
        table.addColumn("asname", String.class);
        table.addColumn("issuename", String.class);
        table.addColumn("latitude", float.class);
        table.addColumn("longitude", float.class);
        table.addColumn("parsed", String.class);
        vis.addTable("data", table);
        // Empty action lists, so actions under these names exist for the listener without doing
        // any work.
        vis.putAction("animateSize", new ActionList());
        vis.putAction("update", new ActionList());
        // The same file the listener reads, used to derive the expected row counts and ids.
        src = new DelimitedTextTableReader().readTable("/all_issues");
    }

    // The bundled settings, with a free local port and the given capacity and pace
    private Properties props(String max, String pause) throws Exception {
        Properties p = new Properties();
        p.load(IOLib.streamFromString("welnotec/Welnotec.properties"));
        // Port 0 makes the system pick a free local port, so parallel runs don't clash.
        p.setProperty("UDPLocal.port", "0");
        p.setProperty("IssueCount.max", max);
        p.setProperty("DisplaySpeed.pauseduration", pause);
        return p;
    }

    private Set<Integer> ids() {
        Set<Integer> ids = new HashSet<Integer>();
        for (int i = 0; i < table.getRowCount(); i++) {
            // Duplicate ids collapse in the set, so a set smaller than the row count reveals a row
            // added twice.
            ids.add(table.getInt(i, "id"));
        }
        return ids;
    }

    @Test
    public void pauseHoldsTheFeedAndEachRowIsAddedOnce() throws Exception {
        IssueListener il = new IssueListener(props("1000", "1"), table, vis);
        // Paused before the thread starts, so no row can be added before the check below.
        il.pause();
        Thread feed = new Thread(il);
        feed.start();
        Thread.sleep(300);
        assertEquals("rows added while paused", 0, table.getRowCount());

        il.resume();
        // The feed must end by itself once the file is exhausted. The 30-second join only bounds
        // the wait.
        feed.join(30000);
        assertFalse("the feed goes on after the file ends", feed.isAlive());
        // Equal row count and distinct-id count together mean every file row was added exactly
        // once.
        assertEquals(src.getRowCount(), table.getRowCount());
        assertEquals(src.getRowCount(), ids().size());
    }

    @Test
    public void atCapacityTheOldestTimestampIsEvicted() throws Exception {
        // Added first but newer than every issue in the file, so it outlives them all
        int future = table.addRow();
        table.setInt(future, "id", -1);
        table.setDate(future, "timestamp", new SimpleDateFormat("yyyy").parse("2999"));

        // With capacity 3, the test expects the far-future row and the file's last two rows to be
        // all that remain after the feed ends.
        Thread feed = new Thread(new IssueListener(props("3", "1"), table, vis));
        feed.start();
        feed.join(30000);

        int n = src.getRowCount();
        Set<Integer> expected = new HashSet<Integer>();
        expected.add(-1);
        expected.add(src.getInt(n - 1, "id"));
        expected.add(src.getInt(n - 2, "id"));
        assertEquals(expected, ids());
    }

    @Test
    public void theDisplayCanLockWhileTheFeedWaits() throws Exception {
        // The long pause keeps the listener waiting between rows while the other thread tries the
        // lock.
        IssueListener il = new IssueListener(props("1000", "5000"), table, vis);
        new Thread(il).start();
        // Waits for the first row, so the listener is past its first add and into its pause.
        while (table.getRowCount() == 0) {
            Thread.sleep(10);
        }
        final CountDownLatch locked = new CountDownLatch(1);
        Thread display = new Thread() {
            public void run() {
                // Takes the same lock a display would take before drawing.
                synchronized (vis) {
                    locked.countDown();
                }
            }
        };
        // Daemon, so a thread stuck on the lock cannot keep the JVM alive.
        display.setDaemon(true);
        display.start();
        // A false result means the lock was still held after two seconds.
        boolean free = locked.await(2, TimeUnit.SECONDS);
        // Shut down before asserting, so the listener stops whether or not the check passes.
        il.shutdown();
        assertTrue("the listener holds the visualization's lock while it waits", free);
    }

    @Test
    public void cancelReachesTheServerPort() throws Exception {
        Properties p = props("1000", "1");
        // Binds the configured server host and port itself, so the test needs that port to be
        // free.
        DatagramSocket server = new DatagramSocket(Integer.parseInt(p.getProperty("UDPServer.port")),
                InetAddress.getByName(p.getProperty("UDPServer.hostname")));
        try {
            // Makes receive fail after five seconds instead of hanging if nothing arrives.
            server.setSoTimeout(5000);
            new IssueListener(p, table, vis).cancel();
            DatagramPacket got = new DatagramPacket(new byte[512], 512);
            server.receive(got);
            assertEquals("cancel", new String(got.getData(), 0, got.getLength()));
        } finally {
            server.close();
        }
    }
}
