package com.inet.report.database.sql;

import com.inet.annotations.InternalApi;
import com.inet.report.BaseUtils;
import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.FormulaEvaluator;
import com.inet.report.FormulaField;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.formula.ast.ConstantEvaluable;
import com.inet.report.i18n.ReportErrorCode;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Replaces the placeholders of {@link PromptField} in SQL statements with corresponding values.
 *
 */
@InternalApi
public class PromptPlaceholderReplacer
{

    /**
     * Class to store temporary objects for replacement.
     */
    private static class PromptValue
    {
       private Field field;

       private Object value;

       /**
        * Defaults to true. It is false only for formula fields with a nonzero evaluate time.
        */
       private boolean valid = true;

       public PromptValue(Field field){
           this.field = field;
       }

       public PromptValue(Field field, boolean valid){
           this.field = field;
           this.valid = valid;
       }
    }

    private SqlSyntax syntax;
    private boolean quoteStringPrompts = true;
    private boolean calledToCheckTableSource;

    /**
     * @param syntax the syntax provider for quoting values
     */
    public PromptPlaceholderReplacer( SqlSyntax syntax )
    {
        this.syntax = syntax;
    }

    /**
     * Called when a parameter is inside a query.<br>
     * For NULLs and string values the default is to quote the value so that {enterStringParameter} becomes 'foo'.<br>
     * Calling setQuoteStringPrompts(false) will cause the value to be inserted unquoted, without the braces.
     * 
     * @param quote true to (default) to quote string values
     * @return this for method chaining
     */
    public PromptPlaceholderReplacer setQuoteStringPrompts( boolean quote )
    {
        this.quoteStringPrompts = quote;
        return this;
    }

    /**
     * If this is called to check the validity of a table source, prompt fields without a value get a dummy value depending on the data type.<br>
     * Otherwise prompt fields without a value are set to an empty string.
     *
     * @param check true then prompt fields are set to default values for the data type.
     * @return this for method chaining
     */
    public PromptPlaceholderReplacer setCalledToCheckTableSource(boolean check) {this.calledToCheckTableSource = check;return this;}
    
    /**
     * Replaces the placeholders of {@link PromptField} in SQL statements with their corresponding values.
     *
     * @param sql the SQL statement
     * @param fields the original fields
     * @return the SQL statement with the replaced placeholders
     * @throws ReportException if no value for the prompt values could be found
     */
    public String replace(String sql, Fields fields) throws ReportException
    {
        // Delimiters are returned as tokens, so pos stays the index of the current token in newSql
        // even after earlier replacements change its length.
        StringTokenizer tok = new StringTokenizer( sql, "{}'?@ ", true );
        boolean needReplaceToken = false;
        boolean inString = false;
        int pos = 0;
        Map<String, PromptValue> fieldValues = null;
        String newSql = sql;
        while( tok.hasMoreTokens() )
        {
            String t = tok.nextToken();
            // A placeholder must be written as "{?name}" or "{@name}" with nothing between the
            // brace and the sign. Any other token clears needReplaceToken, so "{ ?x}" is left
            // unchanged.
            if( t.equals( "{" ) )
            {
                needReplaceToken = true;
            }
            else if( ( t.equals( "?" ) || t.equals( "@" ) ) && needReplaceToken )
            {
                String type = t;
                t = "";
                // pos is the index of "?" or "@", so pos - 1 is the opening brace and end ends on
                // the closing brace. For example, in "a={?x}" pos is 3 and end becomes 5.
                int end = pos + 1;
                // parse the descriptor name up to the closing brace
                while( tok.hasMoreTokens() )
                {
                    // Delimiter tokens inside the name, such as spaces or quotes, become part of
                    // the name and do not toggle inString.
                    String token = tok.nextToken();
                    if( token.equals( "}" ) )
                    {
                        break;
                    }
                    t += token;
                    end += token.length();
                }
                // Statements without placeholders never evaluate prompt or formula fields.
                if( fieldValues == null )
                {
                    // the field values are loaded lazy.
                    fieldValues = new HashMap<String, PromptValue>();
                    addPromptFields( calledToCheckTableSource, fields, fieldValues );
                    // Formulas are added after prompts, so a formula with the same placeholder key
                    // replaces the prompt entry.
                    addFormulaFields( calledToCheckTableSource, fields, fieldValues );
                }
                // lookup the value for this token
                PromptValue value = fieldValues.get( "{" + type + t.toLowerCase() + "}" );
                // Formulas whose evaluation threw have no entry, so they also end up here.
                if( value == null )
                {
                    throw ReportExceptionFactory.createReportException( type.equals( "?" ) ? ReportErrorCode.PromptIsUsed : ReportErrorCode.FormulaIsUsed, t );
                }
                // Formula fields with a nonzero evaluate time are stored as invalid.
                if( !value.valid )
                    throw ReportExceptionFactory.createReportException( ReportErrorCode.FormulaNotBRR, t );

                // Outside a literal every value goes through valueToSql, except string values when
                // quoting is switched off, which are inserted as plain text.
                String replace;
                // value type 11 is a string
                if( !inString && ( quoteStringPrompts || value.field.getValueType() != 11 ) )
                {
                    replace = ConstantEvaluable.valueToSql( value.value, null, syntax );
                }
                else if( inString )
                {
                    // the value becomes part of a string literal of the statement
                    replace = syntax.convertStringToSQLSyntax( value.value.toString(), false );
                }
                else
                {
                    replace = value.value.toString();
                }
                // Cuts out everything from the opening to the closing brace. In "a={?x}" this
                // keeps "a=" and inserts the value after it.
                newSql = newSql.substring( 0, pos - 1 ) + replace + newSql.substring( end + 1 );
                // pos now points just past the inserted text. The continue skips the usual
                // increment, because end already covers the consumed tokens.
                pos += replace.length() - 1;
                needReplaceToken = false;
                continue;
            }
            else if( t.equals( "'" ) )
            {
                // Each single quote toggles inString, so a doubled quote leaves the state
                // unchanged.
                inString = !inString;
                needReplaceToken = false;
            }
            else
            {
                needReplaceToken = false;
            }
            pos += t.length();
        }
        return newSql;
    }

    /**
     * Add prompt field values to the map of field values.
     *
     * calledToCheckTableSource - must be passed in if a default value can not be obtained for the field.
     * Set to true if this is called to check the validity of a table source.
     *
     * @param calledToCheckTableSource boolean
     * @param fields The fields to inspect
     * @param fieldValues The Result Map
     * @throws ReportException if the values can not be obtained from the prompt fields
     */
    private static void addPromptFields(boolean calledToCheckTableSource, Fields fields, final Map<String, PromptValue> fieldValues) throws ReportException
    {
        // Fallback order: the entered value; then the first default value, only if no value is set
        // and there is no default value provider; then a dummy value when checking a table source;
        // then an empty string. The value is never null after this.
        for( int i = 0; i < fields.getPromptFieldsCount(); i++ )
        {
            PromptField field = fields.getPromptField( i );
            PromptValue value = new PromptValue( field );
            // The key is the placeholder name in lower case, to match the lookup in replace. A
            // later field with the same key replaces an earlier one.
            fieldValues.put( field.getPlaceholderName().toLowerCase(), value );
            value.value = field.getPromptValue();
            if( value.value == null && !field.isValueSet() && field.getDefaultValueProvider() == null && field.getDefaultValues() != null && field.getDefaultValues().length > 0 )
            {
                value.value = field.getDefaultValues()[0].getValue();
            }
            if( calledToCheckTableSource && value.value == null )
            {
                value.value = defaultValueFor( field );
            }
            if( value.value == null )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "[Database] " +"PromptField:" + field.getName() + "  No value was set. Flag calledToCheckTableSource is " + calledToCheckTableSource );
                }
                value.value = "";
            }
            // Multi-value prompts always get an array. A single value is wrapped, including the
            // empty-string fallback.
            if( field.getAllowMultipleValues() && !( value.value instanceof Object[] ) )
            {
                value.value = new Object[] { value.value };
            }
        }
    }

    /**
     *  Add Formula field values to the map of fields.
     *
     * @param calledToCheckTableSource boolean
     * @param fields the original fields
     * @param fieldValues - The result map
     * @throws ReportException if the values can not be obtained from the formula fields
     */
    private static void addFormulaFields(boolean calledToCheckTableSource, Fields fields, final Map<String, PromptValue> fieldValues) throws ReportException
    {
        PromptValue value;

        for( int i = 0; i < fields.getFormulaFieldsCount(); i++ )
        {
            FormulaField field = fields.getFormulaField( i );

            try
            {
                // only formulas with evaluate time 0 can be evaluated before reading the records
                if( field.getEvaluateTime() != 0 ){
                    // Stored as invalid rather than left out, so replace reports FormulaNotBRR
                    // instead of FormulaIsUsed.
                    value = new PromptValue( field, false );
                    fieldValues.put( field.getPlaceholderName().toLowerCase(), value );

                    continue;
                }

                // Evaluated without any record. If it throws a ReportException, no entry is stored
                // for this field.
                Object result = FormulaEvaluator.evalField( field, null, null );

                value = new PromptValue( field );
                value.value = result;
                fieldValues.put( field.getPlaceholderName().toLowerCase(), value );
            }
            catch( ReportException ignore )
            {// formulas that can not be evaluated are skipped
            }
        }
    }

    /**
     * Returns the default search value that is used.
     */
    private static Object defaultValueFor( Field field )
    {
        // a dummy value matching the value type of the field
        switch( field.getValueType() % 128 )
        {
            // Only the remainder of the value type by 128 is compared. Date and time dummies use
            // the current time. Any unlisted type returns null, which addPromptFields turns into
            // an empty string.
            case 6:
            case 7:
                return new Double( 0 );
            case 8:
                return Boolean.FALSE;
            case 9:
                return new Date( System.currentTimeMillis() );
            case 10:
                return new Time( System.currentTimeMillis() );
            case 15:
                return new Timestamp( System.currentTimeMillis() );
            case 11:
            case 14:
                return "test string";
        }
        if( BaseUtils.isDebug() )
        {
            String type = field.getClass().getSimpleName();
            BaseUtils.debug( "[Database] " + type + ':' + field.getName() + "  unknown " + type + " type " + field.getValueType() + " in set command parameter" );
        }
        return null;
    }
}
