package welnotec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import prefuse.Visualization;
import prefuse.data.Table;
import prefuse.data.query.SearchQueryBinding;
import prefuse.data.search.SearchTupleSet;
import prefuse.visual.VisualTable;

public class AutoIndexerTest {

    private static int found(SearchTupleSet set, String query) {
        // the set skips a query equal to its last one
        set.search("");
        set.search(query);
        return set.getTupleCount();
    }

    // Bound as Botnets binds its search boxes; rows arrive as IssueListener adds them: an empty row,
    // then its values, and the oldest row is removed at capacity
    @Test
    public void searchFollowsInsertChangeAndDelete() {
        Table t = new Table();
        t.addColumn("ipv4", String.class);
        VisualTable vt = new Visualization().addTable("data", t);
        SearchQueryBinding ipSearchQ = new SearchQueryBinding(vt, "ipv4");
        vt.addTableListener(new AutoIndexer(ipSearchQ.getSearchSet(), "ipv4"));
        SearchTupleSet set = ipSearchQ.getSearchSet();

        int row = t.addRow();
        assertEquals(0, found(set, "192.0.2"));
        t.setString(row, "ipv4", "192.0.2.7");
        assertEquals(1, found(set, "192.0.2"));

        t.removeRow(row);
        assertEquals(0, found(set, "192.0.2"));
    }
}
