package com.inet.report.formula;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a toSQL() call.
 * 
 *
 */
public class ToSQLResult {

    private List<ReportException> partExceptions;

    private String sqlResult;

    private Evaluable origAST;

    /**
     * Creates a result for the given AST.
     * 
     * @param dbReference the SQL syntax, not used
     * @param origAST the original AST
     */
    public ToSQLResult( SqlSyntax dbReference, Evaluable origAST ) {
        // dbReference is ignored. The SQL result and the exception list start as null.
        this.origAST = origAST;
    }

    /**
     * Get a list of exceptions why some parts or the hole call fails.
     * 
     * @return the exceptions or null if all parts were converted without error.
     */
    public List<ReportException> getPartExceptions() {
        return partExceptions;
    }

    /**
     * Add a exception to get informations how parts the given sub formula cant converted.
     * 
     * @param e the Exception to add.
     */
    public void addPartExceptions( ReportException e ) {
        // The list is created on the first add, so getPartExceptions() returns null until then.
        if( partExceptions == null ) {
            partExceptions = new ArrayList<>();
        }
        partExceptions.add( e );
    }

    /**
     * Get the sql result or a part of it.
     * 
     * @return the sql result
     */
    public String getSqlResult() {
        return sqlResult;
    }

    /**
     * Set the SQL result.
     * 
     * @param sqlResult the sql code
     */
    public void setSqlResult( String sqlResult ) {
        this.sqlResult = sqlResult;
    }

    /**
     * Returns <tt>true</tt> if there is any database part in the sql result.
     * 
     * @return <tt>true</tt> if there is any database part in the sql result.
     */
    public boolean hasDBpart() {
        // An empty string counts as having no database part.
        return sqlResult != null && sqlResult.length() > 0;
    }

    /**
     * Returns <tt>true</tt> if there is any non database part in the evaluated subChain(s).
     * 
     * @return <tt>true</tt> if there is any non database part in the evaluated subChain(s).
     */
    public boolean hasNonDBPart() {
        // The non-database part is inferred only from recorded exceptions. It can be true together
        // with hasDBpart().
        return partExceptions != null && partExceptions.size() > 0;
    }

    /**
     * returns the original AST.
     * 
     * @return the origAST
     */
    public Evaluable getOrigAST() {
        return origAST;
    }

    /**
     * Return the string interpretation of this type.
     * 
     * @return the sqlResult
     */
    @Override
    public String toString() {
        // Returns null while no SQL result has been set.
        return sqlResult;
    }
}
