package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import com.inet.report.formula.FieldFilter;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ToSQLResult;

/**
 * Formulas of a report design: type checking, evaluation, errors and the SQL of a record selection.
 */
public class FormulaFieldTest {

    /**
     * An empty report with the table Orders (Amount, Name) in its default data source.
     */
    private static Engine ordersEngine() throws ReportException {
        Engine engine = RDC.createEmptyEngine( Engine.NO_EXPORT );
        Datasource ds = engine.getDatabaseTables().getDatasource( 0 );
        TableSource orders = ds.createTablesource( "Orders", "Orders" );
        orders.addColumn( "Amount", Field.NUMBER );
        orders.addColumn( "Name", Field.STRING );
        return engine;
    }

    @Test
    public void arithmeticOnDatabaseFieldIsANumber() throws ReportException {
        Engine engine = ordersEngine();
        FormulaField doubled = engine.getFields().addFormulaField( "doubled", "{Orders.Amount} * 2", FormulaField.FORMULA_USER );
        assertEquals( Field.NUMBER, FormulaField.checkFormula( "{Orders.Amount} * 2", false, engine ) );
        assertEquals( Field.NUMBER, doubled.getValueType() );
        assertEquals( Field.STRING, FormulaField.checkFormula( "{Orders.Name} & \"!\"", false, engine ) );
        assertThrows( ReportException.class, () -> FormulaField.checkFormula( "{Orders.Missing} * 2", false, engine ) );
    }

    @Test
    public void evaluatesConditionAndLocalVariable() throws ReportException {
        Engine engine = RDC.createEmptyEngine( Engine.NO_EXPORT );
        Fields fields = engine.getFields();
        FormulaField big = fields.addFormulaField( "big", "if 12 > 10 then \"big\" else \"small\"", FormulaField.FORMULA_USER );
        FormulaField small = fields.addFormulaField( "small", "if 2 > 10 then \"big\" else \"small\"", FormulaField.FORMULA_USER );
        FormulaField local = fields.addFormulaField( "local", "local numbervar x := 3; x := x + 4; x * 2", FormulaField.FORMULA_USER );
        // Evaluating without a data context works because these formulas refer to no fields.
        assertEquals( "big", big.evaluate( null, null ) );
        assertEquals( "small", small.evaluate( null, null ) );
        // x goes 3, then 3 + 4 = 7, and 7 * 2 = 14.
        assertEquals( 14.0, ( (Number)local.evaluate( null, null ) ).doubleValue() );
        assertEquals( Field.STRING, FormulaField.checkFormula( "if 12 > 10 then \"big\" else \"small\"", false, engine ) );
    }

    @Test
    public void rangesIncludeOrExcludeTheirLimits() throws ReportException {
        Engine engine = RDC.createEmptyEngine( Engine.NO_EXPORT );
        Fields fields = engine.getFields();
        // "to_" excludes the upper limit and "_to" excludes the lower limit. Plain "to" includes
        // both, and strings compare in the same way.
        String[] formulas = { "15 in 10 to 20", "20 in 10 to 20", "20 in 10 to_ 20", "10 in 10_to 20", "\"b\" in \"a\" to \"c\"", "25 in 10 to 20" };
        boolean[] expected = { true, true, false, false, true, false };
        for( int i = 0; i < formulas.length; i++ ) {
            FormulaField range = fields.addFormulaField( "range" + i, formulas[i], FormulaField.FORMULA_USER );
            assertEquals( Boolean.valueOf( expected[i] ), range.evaluate( null, null ), formulas[i] );
        }
    }

    @Test
    public void syntaxErrorGivesItsPosition() throws ReportException {
        Engine engine = RDC.createEmptyEngine( Engine.NO_EXPORT );
        FormulaException ex = assertThrows( FormulaException.class, () -> FormulaField.checkFormula( "1 +\n  * 2", false, engine ) );
        assertEquals( 1, ex.getRow() );
        assertEquals( 2, ex.getColumn() );
        // In "1 +\n  * 2" the "*" is at index 6 (1, space, +, newline, space, space). Row and
        // column count from 0, so it sits in row 1, column 2.
        assertEquals( 6, ex.getStartIndex() );
        // an unclosed string and an unknown function are refused as well
        assertThrows( FormulaException.class, () -> FormulaField.checkFormula( "\"abc", false, engine ) );
        assertThrows( FormulaException.class, () -> FormulaField.checkFormula( "NoSuchFunction( 1 )", false, engine ) );
    }

    @Test
    public void summaryCallOnDatabaseField() throws ReportException {
        Engine engine = ordersEngine();
        assertEquals( Field.NUMBER, FormulaField.checkFormula( "Sum({Orders.Amount})", false, engine ) );
        assertEquals( Field.NUMBER, FormulaField.checkFormula( "Count({Orders.Name})", false, engine ) );
    }

    @Test
    public void recordSelectionToSql() throws ReportException {
        Engine engine = ordersEngine();
        Datasource ds = engine.getDatabaseTables().getDatasource( 0 );
        engine.setSF( "{Orders.Amount} > 10 and {Orders.Name} = \"Bob\"" );
        FormulaField selection = engine.getSFField();
        ToSQLResult result = selection.toSql( new Database(), new FieldFilter( ds ), false );
        assertTrue( result.hasDBpart() );
        String sql = result.getSqlResult();
        // The string literal appears single-quoted in the SQL. hasDBpart shows that the condition
        // was passed to the database.
        assertTrue( sql.contains( "Amount" ) && sql.contains( "> 10" ) && sql.contains( "'Bob'" ), sql );
    }

    @Test
    public void formulasReferringToFieldsCanBeAddedOneAfterAnother() throws ReportException {
        Engine engine = ordersEngine();
        Fields fields = engine.getFields();
        // The preemptive timeout turns an add that never returns into a failure after 10 seconds
        // instead of a stuck run.
        assertTimeoutPreemptively( Duration.ofSeconds( 10 ), () -> {
            fields.addFormulaField( "a", "{Orders.Amount} * 2", FormulaField.FORMULA_USER );
            fields.addFormulaField( "b", "{Orders.Name}", FormulaField.FORMULA_USER );
            fields.addFormulaField( "c", "{@a} + 1", FormulaField.FORMULA_USER );
        } );
        // c refers to a, which is Amount * 2, so its type resolves to a number.
        assertEquals( Field.NUMBER, fields.getFormulaField( "c" ).getValueType() );
    }

    @Test
    public void executeStopsAtTheLicenceCheck() throws ReportException {
        Engine engine = ordersEngine();
        engine.setData( new String[] { "Orders.Amount", "Orders.Name" }, new Object[][] { { 5, "Anna" }, { 20, "Bob" } } );
        ReportException ex = assertThrows( ReportException.class, engine::execute );
        // "Licen" matches both the "Licence" and "License" spellings.
        assertTrue( ex.getMessage().contains( "Licen" ), ex.getMessage() );
    }

    /**
     * Renders the rows Ines/West/40.75, Otto/East/19.5, Pia/West/-6.25, Quentin/East/100 as txt with the name and a
     * formula in the details, grouped by the region if asked, printed on 2024-03-15.
     * @return the words of the pages, joined by one space
     */
    private static String render( String formula, boolean grouped ) throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_TXT );
        TableSource orders = engine.getDatabaseTables().getDatasource( 0 ).createTablesource( "Orders", "Orders" );
        orders.addColumn( "Name", Field.STRING );
        orders.addColumn( "Region", Field.STRING );
        orders.addColumn( "Amount", Field.NUMBER );
        Fields fields = engine.getFields();
        Section details = engine.getArea( Engine.DETAILS ).getSection( 0 );
        details.addFieldElement( fields.getDatabaseField( "Orders.Name" ), 0, 0, 1500, 250 );
        details.addFieldElement( fields.addFormulaField( "f", formula, FormulaField.FORMULA_USER ), 1600, 0, 1500, 250 );
        if( grouped ) {
            engine.addGroup( fields.getDatabaseField( "Orders.Region" ) ).getHeader().getSection( 0 ).addFieldElement( fields.getGroupNameField( 0 ), 0, 0, 1500, 250 );
        }
        engine.setData( "Orders", new String[] { "Name", "Region", "Amount" },
                        new Object[][] { { "Ines", "West", 40.75 }, { "Otto", "East", 19.5 }, { "Pia", "West", -6.25 }, { "Quentin", "East", 100 } } );
        engine.setPrintDate( java.sql.Date.valueOf( "2024-03-15" ) );
        LicensedRun.execute( engine );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for( int p = 1; p <= engine.getPageCount(); p++ ) {
            out.write( engine.getPageData( p ) );
        }
        // Whitespace is collapsed so the result does not depend on column positions or line
        // breaks.
        return out.toString( StandardCharsets.UTF_8 ).trim().replaceAll( "\\s+", " " );
    }

    @Test
    public void previousAndNextReadTheRowsBesideAndKeepAllRows() throws Exception {
        // Previous of the first row is empty, so Ines gets no value. Every other row shows the
        // amount of the row above it, printed with two decimals: Otto gets 40.75.
        assertEquals( "Ines Otto 40.75 Pia 19.50 Quentin -6.25", render( "Previous({Orders.Amount})", false ) );
        // Groups sort East before West, and Next follows that order across group borders. Quentin,
        // the last East row, gets Ines's 40.75. Pia, the last row overall, gets nothing.
        assertEquals( "East Otto 100.00 Quentin 40.75 West Ines -6.25 Pia", render( "Next({Orders.Amount})", true ) );
    }

    @Test
    public void printDateOfTheEngineAndJoinKeepEmptyItems() throws Exception {
        // Join keeps empty items, so ["","","x"] joined by "-" gives "--x". The date comes from
        // setPrintDate, not from the clock.
        assertEquals( "Ines 3/15/24--x Otto 3/15/24--x Pia 3/15/24--x Quentin 3/15/24--x", render( "CStr(PrintDate) & Join([\"\",\"\",\"x\"],\"-\")", false ) );
    }

    @Test
    public void loopWithoutStepRemainderAndVal() throws ReportException {
        Fields fields = RDC.createEmptyEngine( Engine.NO_EXPORT ).getFields();
        // A for loop without a step counts by 1: 1+2+3 = 6. Val reads only leading digits, so
        // "12abc" gives 12 and "abc" gives 0.
        String[] formulas = { "numbervar s := 0; local numbervar k; for k := 1 to 3 do s := s + k; s", "Remainder(20, 7)", "Remainder(7.5, 2)",
                        "Val(\"12abc\")", "Val(\"abc\")" };
        // Remainder(20, 7) = 6 and Remainder(7.5, 2) = 1.5.
        double[] expected = { 6, 6, 1.5, 12, 0 };
        for( int i = 0; i < formulas.length; i++ ) {
            FormulaField field = fields.addFormulaField( "f" + i, formulas[i], FormulaField.FORMULA_USER );
            assertEquals( expected[i], ( (Number)field.evaluate( null, null ) ).doubleValue(), formulas[i] );
        }
    }

    @Test
    public void ceilingAndFloorToAFractionalMultiple() throws ReportException {
        Fields fields = RDC.createEmptyEngine( Engine.NO_EXPORT ).getFields();
        String[] formulas = { "Ceiling(2.3, 0.5)", "Floor(2.3, 0.5)", "Ceiling(2.3)", "Floor(7, 5)" };
        // 2.3 goes up to the next multiple of 0.5, which is 2.5, and down to 2. Without a multiple
        // the step is 1, so Ceiling(2.3) = 3. Floor(7, 5) = 5.
        double[] expected = { 2.5, 2, 3, 5 };
        for( int i = 0; i < formulas.length; i++ ) {
            FormulaField field = fields.addFormulaField( "round" + i, formulas[i], FormulaField.FORMULA_USER );
            assertEquals( expected[i], ( (Number)field.evaluate( null, null ) ).doubleValue(), formulas[i] );
        }
    }

    @Test
    public void basicSyntaxReadsAnArrayElementInParentheses() throws ReportException {
        // The starting formula "0" is only a placeholder. The Basic text is set after the syntax
        // is switched.
        FormulaField field = RDC.createEmptyEngine( Engine.NO_EXPORT ).getFields().addFormulaField( "basic", "0", FormulaField.FORMULA_USER );
        field.setSyntax( FormulaField.SYNTAX_BASIC );
        field.setFormula( "Dim a() As Number\na = Array(10, 20, 30)\nformula = a(2)" );
        // a(2) yields 20, the second element, so Basic array indices start at 1.
        assertEquals( 20.0, ( (Number)field.evaluate( null, null ) ).doubleValue() );
    }

    @Test
    public void builtInNamesResolveUnderATurkishDefaultLocale() throws ReportException {
        Locale locale = Locale.getDefault();
        // Under tr-TR, case conversion with the default locale maps "i" to dotted or dotless
        // forms. That would break lookups of IIF and InStr if they case-fold this way.
        Locale.setDefault( Locale.forLanguageTag( "tr-TR" ) );
        try {
            Fields fields = RDC.createEmptyEngine( Engine.NO_EXPORT ).getFields();
            FormulaField field = fields.addFormulaField( "turkish", "IIF(InStr(\"abc\", \"b\") = 2, \"yes\", \"no\")", FormulaField.FORMULA_USER );
            assertEquals( "yes", field.evaluate( null, null ) );
        } finally {
            // Restoring the default locale keeps it from leaking into other tests in the same JVM.
            Locale.setDefault( locale );
        }
    }
}
