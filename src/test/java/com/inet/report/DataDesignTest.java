package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import com.inet.report.database.DataFactory;
import com.inet.report.rowsource.RowSource;

/**
 * The data side of a report design: data handed to the engine, groups, sorts and prompts.
 */
public class DataDesignTest {

    /**
     * Every test starts from this table of two typed columns with no data; each test attaches its
     * own rows.
     */
    private static Engine ordersEngine() throws ReportException {
        Engine engine = RDC.createEmptyEngine( Engine.NO_EXPORT );
        TableSource orders = engine.getDatabaseTables().getDatasource( 0 ).createTablesource( "Orders", "Orders" );
        orders.addColumn( "Amount", Field.NUMBER );
        orders.addColumn( "Name", Field.STRING );
        return engine;
    }

    @Test
    public void setDataForATableGivesItsRows() throws Exception {
        Engine engine = ordersEngine();
        // With a table name, the rows are bound to that table alone, and the names give the column
        // of each array position.
        engine.setData( "Orders", new String[] { "Amount", "Name" }, new Object[][] { { 5, "Anna" }, { 20, "Bob" } } );
        Datasource ds = engine.getDatabaseTables().getDatasource( 0 );
        DataFactory factory = ds.getDataFactory();
        assertTrue( factory instanceof DatabaseSetData );
        // Rows come back in the order given, so the first row is Anna's.
        ResultSet rs = factory.getTableSourceData( ds.getTableSource( "Orders" ) ).getData();
        assertTrue( rs.next() );
        assertEquals( "Anna", rs.getString( "Name" ) );
        assertTrue( rs.next() );
        assertEquals( 20, rs.getInt( "Amount" ) );
        assertTrue( !rs.next() );
        // a table without data is an error
        TableSource other = ds.createTablesource( "Customers", "Customers" );
        assertThrows( ReportException.class, () -> factory.getTableSourceData( other ) );
    }

    @Test
    public void setDataRowsBecomeTheRowSource() throws ReportException {
        Engine engine = ordersEngine();
        engine.setData( new String[] { "Amount", "Name" }, new Object[][] { { 5, "Anna" }, { 20, "Bob" } }, true );
        RowSource rows = engine.reportContext.getDataHandler().getOriginalRowSource();
        assertEquals( 2, rows.getRowCount() );
        // The row source is already on its first row before any next(), and its column indexes
        // start at 0: index 1 is Name, so Anna.
        assertEquals( "Anna", rows.getObject( 1 ) );
        assertTrue( rows.next() );
        assertEquals( 20, rows.getObject( 0 ) );
        assertTrue( !rows.next() );
        assertThrows( ReportException.class, engine::execute );
    }

    @Test
    public void groupAndSortDefinitions() throws ReportException {
        Engine engine = ordersEngine();
        Fields fields = engine.getFields();
        DatabaseField name = fields.getDatabaseField( "Orders.Name" );
        Group group = engine.addGroup( name );
        assertEquals( 1, engine.getGroupCount() );
        assertSame( name, group.getField() );
        assertSame( group, engine.getGroupByField( name ) );

        SortField sort = fields.addSortField( "Orders.Amount", SortField.DESCENDING_ORDER );
        assertEquals( 1, fields.getSortFieldsCount() );
        assertEquals( SortField.DESCENDING_ORDER, sort.getSort() );
        // an unknown field name can not be a sort field
        assertThrows( ReportException.class, () -> fields.addSortField( "Orders.Missing", SortField.ASCENDING_ORDER ) );
        // The rejected name adds nothing, so the count stays at 1.
        assertEquals( 1, fields.getSortFieldsCount() );
    }

    @Test
    public void promptWithDefaultValuesFeedsAFormula() throws ReportException {
        Engine engine = ordersEngine();
        Fields fields = engine.getFields();
        PromptField limit = fields.addPromptField( "Limit", "Smallest amount", Field.NUMBER );
        limit.setDefaultValues( new DefaultValue[] { new DefaultValue( 10.0, "ten" ), new DefaultValue( 50.0, "fifty" ) } );
        assertEquals( 2, limit.getDefaultValueCount() );
        assertEquals( "fifty", limit.getDefaultValue( 1 ).getDescription() );
        // 15 is none of the default values, yet the formula takes the set value: 15 * 2 = 30.
        limit.setPromptValue( 15.0 );
        FormulaField doubled = fields.addFormulaField( "doubledLimit", "{?Limit} * 2", FormulaField.FORMULA_USER );
        // The formula's type follows the number prompt it reads.
        assertEquals( Field.NUMBER, doubled.getValueType() );
        assertEquals( 30.0, ( (Number)doubled.evaluate( null, null ) ).doubleValue() );
    }
}
