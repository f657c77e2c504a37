/*
 * Warns when a report with data tables has a visible detail section that is empty. findErrors does
 * the whole job in one pass, and the per-section check always returns null. It first counts tables
 * of data sources that have a configuration name and returns early when there is nothing to show.
 * It then walks the sections in order and returns an empty list as soon as a detail section has
 * content or zero height, or a multi-section line runs from a non-page section into a page section
 * or a detail section. Only if none of this happens and a visible detail section was seen is one
 * warning added for area "D".
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.AbstractLineElement;
import com.inet.report.BaseUtils;
import com.inet.report.Datasource;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.Section;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Checks for detail area without values
 */
public class RuleEmptyDetailSection extends AbstractRuleSection
{

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ProblemFinderWarning> findErrors( Engine engine )
    {
        List<ProblemFinderWarning> list = new LinkedList<ProblemFinderWarning>();
        if( engine != null )
        {
            try
            {
                // Only data sources with a non-empty configuration name add to isDbReport and
                // tableCount; all others are ignored.
                int knownDatasourceCount = engine.getDatabaseTables().getDatasourceCount();
                boolean isDbReport = false;
                int tableCount = 0;
                for( int i = 0; i < knownDatasourceCount; i++ )
                {
                    Datasource datasource = engine.getDatabaseTables().getDatasource( i );
                    if( datasource.getDataSourceConfigurationName() != null
                        && datasource.getDataSourceConfigurationName().length() > 0 )
                    {
                        isDbReport = true;
                        tableCount += datasource.getTableSourceCount();
                    }
                }
                // With zero tables the walk continues only for a database report with at least one
                // SQL expression field; a report with no data sources at all has isDbReport false
                // and returns an empty list.
                if( tableCount <= 0 && (!isDbReport || engine.getFields().getSQLExpressionFieldsCount() <= 0) )
                { // no table in database report.
                    return list;
                }

                boolean hasEmptyDetail = false;
                Collection<Section> sections = engine.getSections();
                for( Section section : sections )
                {
                    // Interruption yields null instead of a list.
                    if( Thread.currentThread().isInterrupted() )
                        return null;
                    Element[] elements = section.getElements();
                    // section type 2 is the detail section
                    if( section.getType() == 2 && !section.isSuppress()
                        && (section.getSuppressFormula() == null || section.getSuppressFormula().isEmpty()) )
                    {
                        hasEmptyDetail = true;
                        // A detail section with elements, or one that is 0 high, ends the method
                        // with an empty list at once; only a detail section with positive height
                        // and no elements lets the walk go on.
                        if( section.getHeight() > 0 && elements.length == 0 )
                            continue;
                        return list;
                    }

                    // Element tests run only for sections that did not match the detail test
                    // above, which includes suppressed detail sections.
                    for( Element element : elements )
                    {
                        if( element instanceof AbstractLineElement
                            && ((AbstractLineElement)element).isMultiSectionElement() )
                        {
                            // A multi-section line that starts outside the page header and footer
                            // and ends in one of them or in a detail section ends the check with
                            // an empty list.
                            if( !isPageSection( section ) )
                            {
                                // if spannes detail, there is no problem
                                Section endSection = ((AbstractLineElement)element).getEndSection();
                                if( isPageSection( endSection ) || endSection.getType() == 2 )
                                {
                                    // no problem
                                    return list;
                                }
                            }
                        }
                    }
                }
                if( hasEmptyDetail )
                {
                    // The warning targets area "D" from the engine, not a section found in the
                    // loop.
                    String sectionName = Msg.getAreaName( engine.getArea( "D" ) );
                    String msg = Msg.getMsg( "ProblemFinder.Rule.EmptyDetailSection.warn" );
                    list.add( new ProblemFinderWarningImpl(engine.getArea( "D" ), ProblemFinderWarning.Type.WARNING, this, msg, sectionName, (AbstractAction[])null));
                }
            }
            catch( ReportException e )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( e );
                }
            }
        }
        return list;
    }

    /**
     * Checks whether the section is a page section
     * @param section checked section
     * @return true, if section is any kind of page header or page footer
     */
    private boolean isPageSection( Section section )
    {
        // Following the doc above, types 3, 4 and 6 are the page header and footer kinds; 0, 1, 5
        // and every other type give false.
        switch( section.getType() )
        {

            case 3:
            case 4:
            case 6:
                return true;
            case 0:
            case 1:
            case 5:
                return false;
            default :
                return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel()
    {
        return Msg.getMsg( "ProblemFinder.Rule.EmptyDetailSection.label" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProblemFinderWarning check( Engine engine, Section section )
    {
        // Always null; this rule does all its work in findErrors.
        return null;
    }
}
