package com.inet.report;

/**
 * Connects a database field that was read from a report file with its table source.
 */
class DatabaseFieldLinker
{
    /**
     * No instances.
     */
    private DatabaseFieldLinker()
    {
    }

    /**
     * Connects a database field with the table source whose alias is the first part of the field name, and adds the
     * field to the columns of the table source if it is not there yet.
     *
     * @param tables the tables of the report
     * @param field the field, named "alias.column"
     */
    static void link( DatabaseTables tables, DatabaseField field )
    {
        String name = field.getName();
        if( name == null ) {
            return;
        }
        int dot = name.indexOf( '.' );
        // A name without a dot, or one that starts with a dot, has no alias part, so the field
        // stays unlinked.
        if( dot <= 0 ) {
            return;
        }
        TableSource ts = tables.getTablesource( name.substring( 0, dot ) );
        if( ts == null ) {
            return;
        }
        field.tableSource = ts;
        if( field.shortName == null ) {
            field.shortName = name.substring( dot + 1 );
        }
        // An existing column with the same short name wins, which keeps the column list of the
        // table source free of duplicates.
        if( ts.getDatabaseField( field.shortName ) == null ) {
            ts.addFieldToList( field );
        }
    }
}
