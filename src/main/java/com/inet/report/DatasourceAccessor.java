package com.inet.report;

/**
 * Access to the tables and data sources of a report for the data factories.
 */
public class DatasourceAccessor {

    /**
     * Returns a free alias for a table of a data source.
     * @param ds the data source
     * @param name the name of the table
     * @return the alias
     * @throws ReportException if the data factory of the data source is not available
     */
    public static String getTableAlias( Datasource ds, String name ) throws ReportException {
        // getDataFactory() may open a connection to detect the database class, so finding an alias
        // can fail with ReportException.
        return ds.getEngine().getDatabaseTables().getTableAlias( name, ds.getDataFactory() );
    }

    /**
     * Returns the type of a table source.
     * @param ts the table source
     * @return the type: 1 for a table or view, 2 for a stored procedure, 3 for an SQL command
     * @throws IllegalStateException if the type can not be resolved
     */
    public static int getTypeIntern( TableSource ts ) {
        try {
            return ts.getType();
        } catch( ReportException e ) {
            // The checked exception is wrapped so that callers without a throws clause can use
            // this method.
            throw new IllegalStateException( e );
        }
    }

    /**
     * Returns the parameters of a stored procedure or command table source.
     * @param ts the table source
     * @return the parameters
     */
    public static ParameterList getParameterList( TableSource ts ) {
        return ts.getParameterList();
    }

    /**
     * Returns the prompts of the report of a table source, of which the parameters of a procedure take their values.
     * @param ts the table source
     * @return the prompts
     */
    public static PromptField[] getPromptFields( TableSource ts ) {
        // Returns the prompts of the whole report, not only those used by this table source.
        return ts.engine.renderer.getPromptFields();
    }
}
