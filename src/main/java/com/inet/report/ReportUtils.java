package com.inet.report;

import com.inet.report.list.DatabaseFieldList;
import com.inet.report.prompt.Prompt;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Not documented API methods.
 * 
 */
public class ReportUtils {

    /**
     * Enables or disables the CrossTab change listener.
     * 
     * @param crossTab the CrossTab whose change listener is to be modified
     * @param enabled false disables the change listener; true enables it
     */
    public static void setCrossTabEnabled( CrossTab crossTab, boolean enabled ) {
        FormulaParserContext changeListener = crossTab.getChangeListener();
        changeListener.setEnabled( enabled );
    }

    /**
     * Enables and resets the change listener of the given CrossTab.
     * 
     * @param crossTab the CrossTab whose change listener is to be reset
     */
    public static void resetCrossTab( CrossTab crossTab ) {
        FormulaParserContext changeListener = crossTab.getChangeListener();
        changeListener.setEnabled( true );
        changeListener.reset();
        changeListener.refresh();
    }

    /**
     * Returns the width of a report item.
     * 
     * @param item the Reportitem whose width is to be queried
     * @return width of the specified element
     */
    public static int getComponentWidth( ReportComponent item ) {
        return item.width;
    }

    /**
     * Moves this component by displacement along the x-axis.
     * 
     * @param item the component to be moved
     * @param dx the displacement in the x direction
     */
    public static void moveComponentX( ReportComponent item, int dx ) {
        // Line elements also store an end point, which is moved by the same displacement so the
        // line keeps its length.
        item.x += dx;
        if( item instanceof AbstractLineElement ) {
            ( (AbstractLineElement)item ).setX2( ( (AbstractLineElement)item ).getX2() + dx );
        }
    }

    /**
     * Moves this component by displacement along the y-axis.
     * 
     * @param item the component to be moved
     * @param dy the displacement in the y direction
     */
    public static void moveComponentY( ReportComponent item, int dy ) {
        item.y += dy;
        if( item instanceof AbstractLineElement ) {
            ( (AbstractLineElement)item ).setY2( ( (AbstractLineElement)item ).getY2() + dy );
        }
    }

    /**
     * Sets the x-coordinate of the report item to x.
     * 
     * @param item the component whose x-coordinate is to be set
     * @param x the new x-coordinate
     */
    public static void setComponentX( ReportComponent item, int x ) {
        item.x = x;
    }

    /**
     * Sets the y-coordinate of the report item to y.
     * 
     * @param item the component whose y-coordinate is to be set
     * @param y the new y-coordinate
     */
    public static void setComponentY( ReportComponent item, int y ) {
        item.y = y;
    }

    /**
     * Grows the width of the report item.
     * 
     * @param item the component whose size is to be grown
     * @param deltaX how many pixel to grow
     */
    public static void growComponentWidth( ReportComponent item, int deltaX ) {
        item.width += deltaX;
    }

    /**
     * Grows the height of the report item.
     * 
     * @param item the component whose size is to be grown
     * @param deltaY how many pixel to grow
     */
    public static void growComponentHeight( ReportComponent item, int deltaY ) {
        item.height += deltaY;
    }

    /**
     * Set if a SummaryField is internal.
     * 
     * @param field the summary field which should be changed.
     * @param isAInternalField true if the SummaryField is internal
     */
    public static void setSummaryFieldFlag( SummaryField field, boolean isAInternalField ) {
        field.setInternalField( isAInternalField );
    }

    /**
     * Returns the engine for the data source.
     * 
     * @param ds the data source
     * @return the engine.
     */
    public static @Nonnull Engine getEngine( @Nonnull Datasource ds ) {
        return ds.getEngine();
    }

    /**
     * Returns the alias of the table name for a data source.
     * 
     * @param source the Datasource from which the alias is requested
     * @param tableName the name of the table
     * @return the alias for the table on the data factory
     * @throws ReportException thrown on an error
     */
    public static String getTableAlias( Datasource source, String tableName ) throws ReportException {
        // Both arguments are checked before use, so a null argument gives an
        // IllegalArgumentException and not a later NullPointerException.
        if( source == null ) {
            throw new IllegalArgumentException( "Parameter 'datasource' is null." );
        }
        if( tableName == null ) {
            throw new IllegalArgumentException( "Parameter 'tableName' is null." );
        }

        return source.getEngine().getDatabaseTables().getTableAlias( tableName, source.getDataFactory() );
    }

    /**
     * The type of the table source.
     * 
     * @param tableSource the table source
     * @return the type of the table source
     */
    public static int getTypeIntern( TableSource tableSource ) {
        return tableSource.getTypeValue();
    }

    /**
     * Returns the report the table source corresponds to.
     * 
     * @param source the source
     * @return {@link ReportRenderer} the report
     */
    public static ReportRenderer<?> getTableSourceReport( TableSource source ) {
        return source.engine.renderer;
    }

    /**
     * Returns the parameter fields of a report.
     * 
     * @param report the report
     * @return array of prompt fields
     */
    public static PromptField[] getPromptFields( ReportRenderer<?> report ) {
        return report.getPromptFields();
    }

    /**
     * Checks whether there are any SQL field entries defined.
     * 
     * @param reportBase the report
     * @return true if there are entries, false otherwise
     */
    public static boolean hasJoinEntries( ReportBase reportBase ) {
        return reportBase.sqlFields != null && reportBase.sqlFields.length > 0;
    }

    /**
     * Retrieves all joins of the tables.
     * 
     * @param tables the tables
     * @return the joins
     */
    public static List<Join> getJoins( DatabaseTables tables ) {
        return tables.getJoins();
    }

    /**
     * Checks, if the table source is usable.
     *
     * @param tableSource the table source.
     * @return true, if table is useable.
     * @throws ReportException if a error occurs.
     */
    public static boolean isTableSourceUsable( TableSource tableSource ) throws ReportException {
        return tableSource.hasRealReferences();
    }

    /**
     * Return all fields from a result set.
     *
     * @param tableSource the TableSource with the fields.
     * @param result the ResultSet with the column names.
     * @return the fieldlist.
     * @throws ReportException if an error occurs.
     * @throws SQLException if an error occurs.
     */
    public static List<Field> getFieldsFromResultSet( TableSource tableSource, ResultSet result ) throws ReportException, SQLException {
        return tableSource.getFieldsForResultSet( null, result ).toFieldList();
    }

    /**
     * Get the used database fields from a table source.
     *
     * @param tableSource the table source
     * @param aJoins the joins
     * @param readAllTableFields If <code>true</code> all fields are returned not only the
     *            needed.
     * @return the fields.
     * @throws ReportException if an error occurs.
     */
    public static DatabaseFieldList getDatabaseFieldList( TableSource tableSource, List<Join> aJoins, boolean readAllTableFields ) throws ReportException {
        return tableSource.getUsedFields( aJoins, readAllTableFields );
    }

    /**
     * Resets the internal index of the field.
     *
     * @param field the field.
     */
    public static void resetFieldIndex( Field field ) {
        // Position -1 marks the index as unresolved, so it is looked up again on next access.
        field.setPosition( -1 );
    }

    /**
     * Query if this object is on demand.
     *
     * @param renderer report.
     * @return true if on demand, false if not.
     */
    public static boolean isOnDemandReport( ReportRenderer<?> renderer ) {
        return renderer.isOnDemand();
    }

    /**
     * Returns a Prompt array used for serialization.
     *
     * @param generator creates the serializable prompts.
     * @return the serializable prompts.
     */
    public static @Nonnull Prompt[] createSerializablePrompts( ReportGenerator generator ) {
        // Any generator that is not an Engine is cast to EngineBundle, so other generator types
        // throw a ClassCastException.
        if( generator instanceof Engine ) {
            return Engine.createSerializablePrompts( ( (Engine)generator ).renderer );
        } else {
            return ( (EngineBundle)generator ).createSerializablePrompts();
        }
    }
}
