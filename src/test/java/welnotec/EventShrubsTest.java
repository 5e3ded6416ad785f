/*
 * Checks EventShrubs against a local MySQL botnets database. The test runs only when
 * addr_blocklist is empty. It then inserts two marked batches in one transaction, builds the panel
 * and reads its visualization's "data" items as day/hour/count strings. It expects only the busier
 * hour to appear. The finally block deletes every row carrying the marker, even when the test
 * fails or is skipped.
 */
package welnotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.Test;

import prefuse.Display;
import prefuse.visual.VisualItem;

public class EventShrubsTest {

    /**
     * Written to the source column so cleanup deletes only this test's rows.
     */
    private static final String MARK = "EventShrubsTest";

    private static void insert(Connection c, String timestamp, int rows) throws SQLException {
        PreparedStatement ps = c.prepareStatement(
                "INSERT INTO addr_blocklist (ipv4, timestamp, source) VALUES (?, ?, ?)");
        for (int i = 0; i < rows; i++) {
            // Each row gets the loop index as its ipv4, so rows within a batch differ.
            ps.setLong(1, i);
            ps.setString(2, timestamp);
            ps.setString(3, MARK);
            ps.addBatch();
        }
        ps.executeBatch();
    }

    @Test
    public void plotsOnlyTheBusyHours() throws Exception {
        Connection c = DriverManager.getConnection("jdbc:mysql://localhost/botnets", "root", "");
        try {
            ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM addr_blocklist");
            rs.next();
            // Skips rather than fails, since existing rows would change the per-hour counts.
            assumeTrue("addr_blocklist holds other rows", rs.getInt(1) == 0);
            // With autocommit off, both batches land in the single commit below, and the cleanup
            // needs its own commit.
            c.setAutoCommit(false);
            insert(c, "2006-02-07 12:30:00", 1001);
            insert(c, "2006-02-09 05:10:00", 999);
            c.commit();

            EventShrubs panel = new EventShrubs();
            // The panel's first child is taken to be its Display.
            Iterator items = ((Display) panel.getComponent(0)).getVisualization().items("data");
            Set<String> plotted = new HashSet<String>();
            while (items.hasNext()) {
                VisualItem item = (VisualItem) items.next();
                plotted.add(item.get("Day") + "/" + item.get("Hour") + ": " + item.get("IssueCount"));
            }
            // Only the first batch's hour with 1001 rows is plotted. The 999-row hour is expected
            // to be left out.
            assertEquals(Collections.singleton("7/12: 1001"), plotted);
        } finally {
            PreparedStatement ps = c.prepareStatement("DELETE FROM addr_blocklist WHERE source = ?");
            ps.setString(1, MARK);
            ps.executeUpdate();
            c.commit();
            c.close();
        }
    }
}
