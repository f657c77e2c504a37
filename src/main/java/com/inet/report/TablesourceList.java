package com.inet.report;

import java.util.ArrayList;

/**
 * List of the tableSources with methods for adding or remove them.
 */
public class TablesourceList extends ArrayList<TableSource>
{

    /**
     * add a Tablesource to the list
     * @param ts Tablesource to add to list
     */
    public void addWithRefreshEvent( TableSource ts )
    {
        super.add( ts );
        // The event runs after adding, so the new source is already in the list.
        Fields.notifyFieldRefresh( ts.engine.reportContext, null, 3 );
    }

    /**
     * Remove a Tablesource for the list
     * @param tablesource Tablesource to remove
     */
    public void removeWithRefreshEvent( TableSource tablesource )
    {
        int idx = super.indexOf( tablesource );
        // A source not in the list is ignored and fires no event.
        if( idx < 0 )
        {
            return;
        }
        TableSource removed = super.remove( idx );

        // References are released before the event so listeners no longer see them.
        removed.resetReferences();

        // now run the events for the tableSource object
        Fields.notifyFieldRefresh( removed.engine.reportContext, null, 3 );
    }

}
