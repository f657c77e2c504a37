package com.inet.problemfinder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.inet.problemfinder.rules.RuleElementOutOfSection;
import com.inet.problemfinder.rules.RuleElementToSmall;
import com.inet.problemfinder.rules.RuleElementsOverlap;
import com.inet.problemfinder.rules.RuleEmptyDetailSection;
import com.inet.problemfinder.rules.RuleFormulaEmpty;
import com.inet.problemfinder.rules.RuleGrowingPagefooterElements;
import com.inet.report.Box;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.RDC;
import com.inet.report.Section;
import com.inet.report.Text;

/**
 * The check of report designs with all rules of the problem finder.
 */
public class ProblemFinderTest {

    private final ProblemFinder finder = ProblemFinder.getInstance();

    private Section section;

    private Engine engine;

    @BeforeEach
    public void emptyDesign() throws Exception {
        finder.clearAll();
        engine = RDC.createEmptyEngine( Engine.NO_EXPORT );
        section = engine.getArea( Engine.DETAILS ).getSection( 0 );
    }

    /** the warnings of a rule, in no particular order */
    private List<ProblemFinderWarning> warningsOf( Class<?> rule ) {
        List<ProblemFinderWarning> list = new ArrayList<>();
        for( ProblemFinderWarning warning : finder.getWarningList() ) {
            if( rule.isInstance( warning.getTriggeringRule() ) ) {
                list.add( warning );
            }
        }
        return list;
    }

    @Test
    public void findsSmallElementDuplicatesAndEmptyFormula() throws Exception {
        Text tiny = section.addText( 100, 0, 20, 20 );
        tiny.addParagraph().addTextPart( "x" );
        Box box = section.addBox( 2000, 0, 1000, 300 );
        section.addBox( 2000, 0, 1000, 300 );
        FormulaField empty = engine.getFields().addFormulaField( "nothing", "", FormulaField.FORMULA_USER );

        assertTrue( finder.check( engine, ProblemFinder.CHECK_ALL ) );

        List<ProblemFinderWarning> small = warningsOf( RuleElementToSmall.class );
        assertEquals( 1, small.size() );
        assertEquals( tiny, small.get( 0 ).getSource() );
        assertEquals( ProblemFinderWarning.Type.WARNING, small.get( 0 ).getWarningType() );
        List<ProblemFinderWarning> overlap = warningsOf( RuleElementsOverlap.class );
        assertEquals( 1, overlap.size() );
        List<ProblemFinderWarning> formula = warningsOf( RuleFormulaEmpty.class );
        assertEquals( 1, formula.size() );
        assertEquals( empty, formula.get( 0 ).getSource() );

        // the fix of the duplicate removes one of the two boxes; a new check finds no duplicate
        overlap.get( 0 ).getAutoFixActions().get( 0 ).actionPerformed( null );
        assertEquals( 2, section.getElements().length );
        assertTrue( finder.check( engine, ProblemFinder.CHECK_ALL ) );
        assertTrue( warningsOf( RuleElementsOverlap.class ).isEmpty() );
        assertSame( section, box.getParent() );
    }

    @Test
    public void onlyAWarningWithFixActionsCanBeFixedAutomatically() throws Exception {
        section.addBox( 2000, 0, 1000, 300 );
        section.addBox( 2000, 0, 1000, 300 );
        engine.getFields().addFormulaField( "nothing", "", FormulaField.FORMULA_USER );
        assertTrue( finder.check( engine, ProblemFinder.CHECK_ALL ) );
        assertTrue( warningsOf( RuleElementsOverlap.class ).get( 0 ).canAutoFix() );
        // the empty formula has no fix action
        ProblemFinderWarning formula = warningsOf( RuleFormulaEmpty.class ).get( 0 );
        assertTrue( formula.getAutoFixActions().isEmpty() );
        assertFalse( formula.canAutoFix() );
    }

    @Test
    public void rulesSkipWhatIsNoProblem() throws Exception {
        // a long flat line is no small element, a suppressed small element is only an info
        section.addHorizontalLine( 0, 100, 3000 );
        Text hidden = section.addText( 100, 0, 2000, 20 );
        hidden.setSuppress( true );
        // boxes at the same place but of another size are no duplicates; a suppressed duplicate is not shown
        section.addBox( 4000, 0, 1000, 300 );
        section.addBox( 4000, 0, 1000, 400 );
        section.addBox( 6000, 0, 1000, 300 );
        section.addBox( 6000, 0, 1000, 300 ).setSuppress( true );
        engine.getFields().addFormulaField( "one", "1", FormulaField.FORMULA_USER );

        assertTrue( finder.check( engine, ProblemFinder.CHECK_ALL ) );
        List<ProblemFinderWarning> small = warningsOf( RuleElementToSmall.class );
        assertEquals( 1, small.size() );
        assertEquals( hidden, small.get( 0 ).getSource() );
        assertEquals( ProblemFinderWarning.Type.INFO, small.get( 0 ).getWarningType() );
        assertTrue( warningsOf( RuleElementsOverlap.class ).isEmpty() );
        assertTrue( warningsOf( RuleFormulaEmpty.class ).isEmpty() );

        // only the chosen checks run, and no engine is no check
        finder.clearAll();
        assertTrue( finder.check( engine, ProblemFinder.CHECK_FIELD_SQL ) );
        assertTrue( warningsOf( RuleElementToSmall.class ).isEmpty() );
        assertFalse( finder.check( null, ProblemFinder.CHECK_ALL ) );
    }

    @Test
    public void findsElementsOutsideTheirSection() throws Exception {
        section.setHeight( 1000 );
        // boxes and lines may reach into other sections, texts not
        section.addText( 100, 100, 1000, 300 ).addParagraph().addTextPart( "in" );
        section.addBox( 100, 800, 1000, 300 );
        Text below = section.addText( 2000, 800, 1000, 300 );
        Text right = section.addText( section.getWidth() - 500, 0, 1000, 300 );

        assertTrue( finder.check( engine, ProblemFinder.CHECK_ALL ) );
        List<ProblemFinderWarning> out = warningsOf( RuleElementOutOfSection.class );
        assertEquals( 2, out.size() );
        assertTrue( out.stream().anyMatch( w -> w.getSource() == below ) );
        assertTrue( out.stream().anyMatch( w -> w.getSource() == right ) );

        // the fixes move the elements into the section
        for( ProblemFinderWarning warning : out ) {
            warning.getAutoFixActions().get( 0 ).actionPerformed( null );
        }
        assertEquals( 700, below.getY() );
        assertEquals( section.getWidth() - 1000, right.getX() );
        finder.clearAll();
        assertTrue( finder.check( engine, ProblemFinder.CHECK_ALL ) );
        assertTrue( warningsOf( RuleElementOutOfSection.class ).isEmpty() );
    }
    @Test
    public void warnsOfGrowingPageFooterElementAndEmptyDetails() throws Exception {
        Datasource datasource = engine.getDatabaseTables().getDatasource( 0 );
        datasource.setDataSourceConfigurationName( "Sample" );
        datasource.createTablesource( "Orders", "Orders" ).addColumn( "Name", Field.STRING );
        Section footer = engine.getArea( Engine.PAGE_FOOTER ).getSection( 0 );
        footer.addFieldElement( engine.getFields().getDatabaseField( "Orders.Name" ), 0, 0, 2000, 250 ).setCanGrow( true );

        assertTrue( finder.check( engine, ProblemFinder.CHECK_ALL ) );
        List<ProblemFinderWarning> growing = warningsOf( RuleGrowingPagefooterElements.class );
        assertEquals( 1, growing.size() );
        assertEquals( "The element {Orders.Name} in the page footer can grow and may be cut off at the end of the page.", growing.get( 0 ).getMessage() );
        List<ProblemFinderWarning> empty = warningsOf( RuleEmptyDetailSection.class );
        assertEquals( 1, empty.size() );
        assertEquals( "The details section shows no values of the database records.", empty.get( 0 ).getMessage() );
    }
}
