package welnotec;

import prefuse.data.Table;
import prefuse.data.event.EventConstants;
import prefuse.data.event.TableListener;
import prefuse.data.search.SearchTupleSet;

/**
 * TableListener that monitors table changes and automatically updates a supplied
 * {@link SearchTupleSet}, adding and removing indices to keep its contents in sync
 * with changes to the underlying Table.
 */
public class AutoIndexer implements TableListener
{
	//We need a SearchTupleSet and the
	//name of the field we care about
    private SearchTupleSet m_searcher;
    private String m_field;

    /**
     * Create a new AutoIndexer.
     * @param searcher the search set to keep up to date
     * @param field the name of the indexed field
     */
    public AutoIndexer(SearchTupleSet searcher, String field)
    {
        m_searcher = searcher;
        m_field = field;
    }

    /**
     * React to table changes and automatically add/remove
     * tuples from the SearchTupleSet
     */
    public void tableChanged(Table t, int start, int end, int col, int type)
    {
        // Prefuse reports inserts and deletes by row range, so start and end are both inclusive
        // and every row between them is touched.
        switch (type)
        {
            case EventConstants.DELETE:
                // Rows are dropped from the index only if the search set can unindex; otherwise
                // deleted rows stay searchable.
                if (m_searcher.isUnindexSupported())
                {
                	//If deleted, remove from index
                    for (int i = start; i <= end; ++i)
                    {
                        m_searcher.unindex(t.getTuple(i), m_field);
                    }
                }
                break;
            case EventConstants.INSERT:
            	//If inserted, add to index
                for (int i = start; i <= end; ++i)
                {
                    m_searcher.index(t.getTuple(i), m_field);
                }
                break;
            // Every other event type falls through to here, so a change to any column except
            // m_field leaves the index untouched.
            default:
            	//If updated, remove and add to index
                String field = t.getColumnName(col);
                if (m_field.equals(field))
                {
                    for (int i = start; i <= end; ++i)
                    {
                        // Unindexing first keeps the old value from lingering next to the new one
                        // when the set supports removal.
                        if (m_searcher.isUnindexSupported())
                        {
                            m_searcher.unindex(t.getTuple(i), m_field);
                        }
                        m_searcher.index(t.getTuple(i), m_field);
                    }
                }
                break;
        }
    }
}
