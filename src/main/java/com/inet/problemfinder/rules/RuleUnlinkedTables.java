/*
 * Reports join problems in a report's table layout. It gathers every table alias from all
 * datasources and, when there are at least two, checks that the joins connect them into one group
 * and contain no cycle. markLinked finds which tables are reached by removing aliases from a
 * shared map as it walks the joins; whatever stays in the map was never reached.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.Join;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.TableSource;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class RuleUnlinkedTables extends AbstractRuleSection {
   

    @Override
    public List<ProblemFinderWarning> findErrors(Engine reportHandler) {
        List<ProblemFinderWarning> answer = new LinkedList<ProblemFinderWarning>();
        if (reportHandler == null) {
            return answer;
        }
        try {
            DatabaseTables tables = reportHandler.getDatabaseTables();
            Map<String, TableSource> sources = new HashMap<String, TableSource>( 20 );
            for( int i = 0; i < tables.getDatasourceCount(); i++ ) {
                Datasource ds = tables.getDatasource( i );
                String[] aliases = ds.getAliasList();
                for( String a : aliases ) {
                    TableSource ts = ds.getTableSource( a );
                    // The map is keyed by alias, so an alias repeated in a later datasource keeps
                    // only the last TableSource.
                    sources.put( a, ts );
                }
            }
            Vector<Join> joins = tables.getJoinsEntries();
            if(sources.size() < 2) {
                return answer; // fewer than two tables can not be joined
            }
            // With tables but no joins, each alias gets its own error, so three tables yield three
            // warnings.
            if( joins.isEmpty() ) {
                for( String a : sources.keySet() ) {
                    String desc = Msg.getMsg("ProblemFinder.Rule.UnlinkedTables.warn", a);
                    ProblemFinderWarningImpl warn = new ProblemFinderWarningImpl( ProblemFinderWarning.Sources.DATATABLE, ProblemFinderWarning.Type.ERROR, this, desc, desc );
                    answer.add( warn );
                }
                return answer;
            }
            // Any join can serve as the start, because a connected layout reaches every table from
            // either end of it. Example: with tables A, B and C and one join A-B, A and B are
            // removed and C stays in the map.
            Join j1 = joins.get( 0 );
            markLinked( j1.getSourceAlias(), sources, joins );
            markLinked( j1.getTargetAlias(), sources, joins );
            // One summary error is added, however many tables stay unreached.
            if( sources.size() > 0 ){
                String desc = Msg.getMsg( "ProblemFinder.Rule.UnlinkedTables.warn2" );
                ProblemFinderWarningImpl warn = new ProblemFinderWarningImpl( ProblemFinderWarning.Sources.DATABASE, ProblemFinderWarning.Type.ERROR, this, desc, desc );
                answer.add( warn );
            }
            // The cycle test runs even when every table is linked, so one call may return both
            // errors.
            if(tables.joinsContainCycle()){
                String desc = Msg.getMsg( "ProblemFinder.Rule.UnlinkedTables.warn3" );
                ProblemFinderWarningImpl warn = new ProblemFinderWarningImpl( ProblemFinderWarning.Sources.DATABASE, ProblemFinderWarning.Type.ERROR, this, desc, desc );
                answer.add( warn );
            }
        } catch( ReportException e ) {
            // A ReportException ends the check early; warnings added before it are still returned.
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e );
            }
        }
        return answer;
    }
    /**
     * Check the given source with all source connected to this
     * @param name the source to start from
     * @param sources the remaining sources
     * @param joins the joins
     */
    private void markLinked(String name, Map<String, TableSource> sources, Vector<Join> joins) {
        // Joins are matched by TableSource, but the walk recurses by alias. A second visit to an
        // alias removes nothing, so s is null and, by the equals contract, no join matches, which
        // stops the walk on joins that lead back.
        TableSource s = sources.remove( name );
        for( Join j: joins ) {
            if( j.getSourceTableSource().equals( s ) ) {
                markLinked( j.getTargetAlias(), sources, joins );
            }
            if( j.getTargetTableSource().equals( s ) ) {
                markLinked( j.getSourceAlias(), sources, joins );
            }
        }
    }
    
    @Override
    public String getRuleLabel() {
        return Msg.getMsg("ProblemFinder.Rule.UnlinkedTables.label");
    }

    /**
     * The per-section check adds nothing; this rule reports only through findErrors.
     */
    @Override
    public ProblemFinderWarning check(Engine reportDocument, Section section) {
        return null;
    }
}
