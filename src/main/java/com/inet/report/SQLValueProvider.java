package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.list.PairList;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.function.Function;

import org.w3c.dom.Node;

/**
 * Should be used for values of prompts. The value is read from a database sql defined in the value provider.
 *
 * @see com.inet.report.PromptField
 * @see com.inet.report.EnumerationValueProvider
 */
@PublicApi
public abstract class SQLValueProvider implements DynamicValueProvider, NodeParser {

    /**
     * The maximum number of values for a prompt.
     */
    public static final int MAX_RECORDS = 1000;

    /**
     * Default Constructor.
     */
    SQLValueProvider() {
    }

    /**
     * Reads the default values with the SQL of this provider and passes them to the given function.
     */
    @Override
    public void getDefaultValues( Function<DefaultValue, Boolean> returnedValues) {
        Datasource datasource = getDatasource();
        try (Connection connection = datasource.getConnection()) {
            if (connection == null) {
                // This exception is caught below and only printed, so the function receives no
                // values.
                throw new IllegalStateException("Connection for datasource "
                    + datasource.getDataSourceConfigurationName() + " could not be established");
            }
            final String sql = getSQL();
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("[DynamicPrompt] " + this.getClass().getName()
                    + " is fetching the default values with the query: ");
            }

            // Counts every row read, including duplicates that are skipped.
            int index = 0;
            // we have a connection ==> read the data
            try (Statement statement = connection.createStatement();
                 ResultSet resultSet = DatabaseUtils.executeQuery(statement, sql, null)) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                int columns = metaData.getColumnCount();
                // One column gives values only. Two columns give a value and a display text.
                // Anything else aborts.
                if (columns == 0 || columns > 2) {
                    throw new IllegalStateException("Query for default values returned either 0 columns or more than 2");
                }

                int valueColumn = 1;
                int displayValueColumn = 2;

                if (columns == 2) {
                    String column1 = metaData.getColumnName(1);
                    String column2 = metaData.getColumnName(2);

                    // enable description support
                    if ("description".equalsIgnoreCase(column1) && "value".equalsIgnoreCase(column2)) {
                        valueColumn = 2;
                        displayValueColumn = 1;
                    }
                }

                // The SQL type of the value column controls how each value is converted.
                int type = metaData.getColumnType(valueColumn);
                PairList<Object, String> addedEntries = new PairList<>();
                while (resultSet.next()) {
                    index++;
                    Object value = com.inet.report.rowsource.RowReader.readValue(type, resultSet, valueColumn);
                    // A value or description over 10000 characters aborts the whole read. Values
                    // already passed to the function stay delivered.
                    if (value != null && value.toString().length() > 10000) {
                        throw new IllegalStateException("Query for default values returned a value which was longer than 10000 characters");
                    }

                    String displayValue = null;
                    if (columns == 2) {
                        displayValue = resultSet.getString(displayValueColumn);
                        if (displayValue != null && displayValue.length() > 10000) {
                            throw new IllegalStateException("Query for default values returned a description which was longer than 10000 characters");
                        }
                    }

                    // Only exact duplicate pairs are skipped. One value with two descriptions is
                    // passed twice.
                    if (!addedEntries.contains(value, displayValue)) {
                        addedEntries.add(value, displayValue);

                        final DefaultValue val = new DefaultValue(value, displayValue);
                        if (!returnedValues.apply(val)) {
                            // stop the while loop, the calling method does not want more values
                            break;
                        }
                    }
                }
            }
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("number of records from query: " + index);
            }
        } catch (Throwable t) {
            BaseUtils.printStackTrace(t);
        }
    }

    /**
     * Returns the SQL that returns the values.
     *
     * @return The SQL that returns the values
     * @throws ReportException in case of an error
     * @throws SQLException in case of a SQL error
     */
    public abstract String getSQL() throws ReportException, SQLException;

    /**
     * Get the {@link Datasource} for this provider
     *
     * @return the {@link Datasource} to use with this provider
     */
    public abstract Datasource getDatasource();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDOMParser()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseEndElement( XMLTag xmlTag, String qName, Map<String, Object> properties )
        throws FatalParserException
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseText( String text, Map<String, Object> properties )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseDOM( Node node, Map<String, Object> properties ) throws FatalParserException
    {
    }
}
