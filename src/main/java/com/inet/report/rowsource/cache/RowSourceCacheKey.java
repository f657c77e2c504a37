/*
 * Builds a serializable compound key describing everything that shapes a report's query result:
 * the used data sources with their properties, table sources, joins, the key from the engine's
 * getSFField formula, group and sort keys, used database fields, used SQL expressions, used prompt
 * values and the distinct and ignore flags. The constructor creates an empty key, and capture
 * fills it from a ReportRequest, taking formula, group and sort strings from CacheKeys. equals
 * compares every attribute, while hashCode hashes only some of them and caches the result, so
 * capture must finish before the key is used in a map.
 */
package com.inet.report.rowsource.cache;

import com.inet.report.DatabaseField;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.FormulaField;
import com.inet.report.Join;
import com.inet.report.PromptField;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReportException;
import com.inet.report.ReportProperties;
import com.inet.report.ReportUtils;
import com.inet.report.SQLField;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.rowsource.ReportRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * A compound key used to retrieve or store data in a report cache. The key has a number of attributes that describe the
 * conditions of the cache entry.
 */
public class RowSourceCacheKey implements Serializable
{
    /**
     * Parallel to dataSourceConfigurationProps: entry i of both lists belongs to the i-th used
     * data source.
     */
    private List<String> dataSourceNames;
    private List<String> dataSourceConfigurationProps;
    /**
     * Each join contributes its type, a space, its conditions written back to back, then a comma.
     */
    private String joinDescription;
    private List<String> tableSourceNames;
    private String sfFieldKey;
    private List<String> groupKeys;
    private List<String> sortKeys;
    private List<String> databaseFieldNames;
    private List<String> promptValues;
    private List<String> sqlExpressions;
    private boolean distinct;
    private boolean ignoreSorting;
    private boolean ignoreFiltering;

    /**
     * Not serialized, so a deserialized key starts at 0 and recomputes its hash on first use.
     */
    private transient int cachedHash;

    /**
     * Create a new instance of the cache key.
     */
    public RowSourceCacheKey()
    {
        // Every field starts non-null so that equals and hashCode work even on a key that was
        // never captured.
        dataSourceNames = new ArrayList<String>();
        dataSourceConfigurationProps = new ArrayList<String>();
        joinDescription = "";
        tableSourceNames = new ArrayList<String>();
        sfFieldKey = "";
        groupKeys = new ArrayList<String>();
        sortKeys = new ArrayList<String>();
        databaseFieldNames = new ArrayList<String>();
        promptValues = new ArrayList<String>();
        sqlExpressions = new ArrayList<String>();
    }

    /**
     * Capture all the elements that are to be included in the key from the environment.
     * 
     * @param request {@link ReportRequest}
     * @throws ReportException 
     */
    void capture( ReportRequest request ) throws ReportException
    {
        // Order matters for equality because all lists are compared position by position, so the
        // same sources in a different order give a different key.
        Engine engine = request.getEngine();
        DatabaseTables dbTables = engine.getDatabaseTables();

        for( int i = 0; i < dbTables.getDatasourceCount(); i++ )
        {
            Datasource datasource = dbTables.getDatasource( i );
            if( datasource.isUsed() )
            {
                dataSourceNames.add( datasource.getDataSourceConfigurationName() );
                DataSourceConfiguration cfg = datasource.getDataSourceConfiguration();
                // Connection properties come first, then configuration properties, e.g.
                // "[a=1,][b=2,]"; without a configuration only the first bracket is written.
                StringBuilder b = new StringBuilder();
                appendProperties( b, datasource.getConnectionProperties() );
                if( cfg != null )
                    appendProperties( b, cfg.getProperties() );
                dataSourceConfigurationProps.add( b.toString() );
                for( int j = 0; j < datasource.getTableSourceCount(); j++ )
                {
                    TableSource tbl = datasource.getTableSource( j );
                    // A table source is identified by alias plus its SQL text when it has one,
                    // otherwise by alias plus its database identifier.
                    if( tbl.getSql() != null )
                    {
                        tableSourceNames.add( ( tbl.getAlias() + "/" + tbl.getSql() ) );
                    }
                    else
                    {
                        tableSourceNames.add( ( tbl.getAlias() + "/" + tbl.getDatabaseIdentifier() ) );
                    }
                }
            }
        }

        StringBuilder joinb = new StringBuilder();
        // The loop appends a comma after every join, so an empty join list gives an empty
        // description.
        for( Join join : ReportUtils.getJoins( dbTables ) )
        {
            joinb.append( join.getJoinType() );
            joinb.append( " " );
            for( int k = 0; k < join.getConditionCount(); k++ )
            {
                joinb.append( join.getSourceAlias() + "." + join.getConditionSourceColumn( k ) + " "
                    + join.getConditionLinkType( k ) + " " + join.getTargetAlias() + "."
                    + join.getConditionTargetColumn( k ) );
            }
            joinb.append( "," );
        }
        joinDescription = joinb.toString();

        sfFieldKey = CacheKeys.formulaKey( engine.getSFField() );

        // Group and sort keys are kept per level, so adding, removing or reordering levels changes
        // the key.
        for( int level = 0; level < engine.getGroupCount(); level++ )
        {
            groupKeys.add( CacheKeys.buildGroupKey( request, level ) );
        }
        for( int level = 0; level < engine.getFields().getSortFieldsCount(); level++ )
        {
            sortKeys.add( CacheKeys.buildSortKey( request, level ) );
        }
        Fields fields = engine.getFields();
        for( int i = 0; i < fields.getDatabaseFieldsCount(); i++ )
        {
            DatabaseField field = fields.getDatabaseField( i );
            // only used fields
            if( field.isUsed() )
            {
                // A field is added at most once, because the loop breaks after the first reference
                // that qualifies; used fields with no qualifying reference are left out.
                for( ReferenceHolder rh : field.getReferenceHolders() )
                {
                    // count the field if it is referenced by anything other than a formula field of formula type 1
                    if( !( rh instanceof Field && ( (Field)rh ).getType() == 13
                        && ( (FormulaField)rh ).getFormulaType() == 1 ) )
                    {
                        databaseFieldNames.add( field.getName() );
                        break;
                    }
                }
            }
        }

        for( int i = 0; i < fields.getSQLExpressionFieldsCount(); i++ )
        {
            SQLField field = fields.getSQLExpressionField( i );
            if( field.isUsed() )
            {
                // Name and expression text together, so changing the SQL of an expression field
                // changes the key.
                sqlExpressions.add( field.getName() + ":" + field.getSQLExpression() );
            }
        }
        ReportProperties properties = request.getReport().getReportProperties();
        distinct = properties.isDistinct();
        ignoreSorting = properties.isIgnoreSorting();
        ignoreFiltering = properties.isIgnoreFiltering();

        for( int i = 0; i < fields.getPromptFieldsCount(); i++ )
        {
            PromptField field = fields.getPromptField( i );
            // only used prompt fields
            if( field.isUsed() )
            {
                promptValues.add( field.getPromptValueAsFormula() );
            }
        }

        // Resetting the cached hash makes hashCode recompute it from the newly captured lists.
        cachedHash = 0;
    }

    /**
     * Dump a set of properties into a string.
     * 
     * @param b
     *            destination
     * @param properties
     *            properties to append
     */
    private static void appendProperties( StringBuilder b, Properties properties )
    {
        // Property keys must be Strings for this array copy, and sorting them makes the text
        // independent of the Properties iteration order: {user=x, db=y} becomes "[db=y,user=x,]".
        String[] keys = properties.keySet().toArray( new String[properties.size()] );
        Arrays.sort( keys );
        b.append( '[' );
        for( String key : keys )
        {
            b.append( key ).append( '=' ).append( properties.getProperty( key ) ).append( ',' );
        }
        b.append( ']' );
    }

    @Override
    public int hashCode()
    {
        // A computed hash of 0 is indistinguishable from "not yet computed" and is simply
        // recomputed on each call.
        if( cachedHash == 0 )
        {
            // only a subset of the attributes is included in the hash
            for( String name : dataSourceNames )
            {
                cachedHash = cachedHash * 17 + name.hashCode();
            }
            for( String name : tableSourceNames )
            {
                cachedHash = cachedHash * 17 + name.hashCode();
            }
            cachedHash = cachedHash * 17 + Arrays.hashCode( databaseFieldNames.toArray() );
        }
        return cachedHash;
    }

    @Override
    public boolean equals( Object obj )
    {
        // Requiring the exact same class keeps equality symmetric if a subclass ever compares
        // against this class.
        if( obj == null || obj.getClass() != getClass() )
        {
            return false;
        }

        RowSourceCacheKey k = (RowSourceCacheKey)obj;

        if( !dataSourceNames.equals( k.dataSourceNames ) )
        {
            return false;
        }
        if( !dataSourceConfigurationProps.equals( k.dataSourceConfigurationProps ) )
        {
            return false;
        }
        if( !tableSourceNames.equals( k.tableSourceNames ) )
        {
            return false;
        }
        if( !joinDescription.equals( k.joinDescription ) )
        {
            return false;
        }
        if( !sfFieldKey.equals( k.sfFieldKey ) )
        {
            return false;
        }
        if( !groupKeys.equals( k.groupKeys ) )
        {
            return false;
        }
        if( !sortKeys.equals( k.sortKeys ) )
        {
            return false;
        }
        if( !databaseFieldNames.equals( k.databaseFieldNames ) )
        {
            return false;
        }
        if( !sqlExpressions.equals( k.sqlExpressions ) )
        {
            return false;
        }
        if( !promptValues.equals( k.promptValues ) )
        {
            return false;
        }

        // The boolean report properties are compared last; two keys differing only in distinct or
        // an ignore flag hash the same but are not equal.
        if( distinct != k.distinct )
        {
            return false;
        }
        if( ignoreFiltering != k.ignoreFiltering )
        {
            return false;
        }
        if( ignoreSorting != k.ignoreSorting )
        {
            return false;
        }

        return true;
    }
}
