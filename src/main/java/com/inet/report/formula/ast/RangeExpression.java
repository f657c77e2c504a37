package com.inet.report.formula.ast;

import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;

import java.util.ArrayList;
import java.util.List;

/**
 * The implementation of the classes in the binary operations of the AST for ranges.
 *
 */
public class RangeExpression extends FormulaRange implements Node2
{
    private SourcePosition position;

    /**
     * @param from The start point of the range.
     * @param to The end point of the range.
     * @param fromExcluded Flag for the start point of the range.
     * @param toExcluded Flag for the end point of the range.
     * @param position the {@link SourcePosition} of this node
     */
    public RangeExpression( Object from, Object to, boolean fromExcluded, boolean toExcluded, SourcePosition position )
    {
        super( from, to, fromExcluded, toExcluded );
        this.position = position;
    }

    /**
     * @param from The start point of the range.
     * @param to The end point of the range.
     * @param delimiter the token used to delimit from and to
     * @param fromInclusive Flag for the start point of the range.
     * @param toInclusive Flag for the end point of the range.
     * @param position the {@link SourcePosition} of this node
     */
    public RangeExpression( Object from, Object to, String delimiter, boolean fromInclusive, boolean toInclusive,
            SourcePosition position )
    {
        super( from, to, delimiter, fromInclusive, toInclusive );
        this.position = position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SourcePosition getPosition()
    {
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPosition( SourcePosition position )
    {
        this.position = position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Node2[] getChildren()
    {
        // Only the bounds that are themselves AST nodes count as children; plain values such as
        // literals are skipped.
        List<Node2> children = new ArrayList<Node2>();
        if( getFrom() instanceof Node2 )
        {
            children.add( (Node2)getFrom() );
        }
        if( getTo() instanceof Node2 )
        {
            children.add( (Node2)getTo() );
        }
        // Returns null, not an empty array, when neither bound is a node, matching the other
        // nodes' getChildren.
        if( children.size() > 0 )
        {
            return children.toArray( new Node2[children.size()] );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toSql( FormulaContext formula, SqlSyntax syntax, boolean namesColumn, boolean isResult )
            throws ReportException
    {
        try
        {
            return super.toSql( formula, syntax, namesColumn, isResult );
        }
        catch( FormulaException e )
        {
            // Attach this node's source position so the error points at the range, not only at
            // where the superclass failed; the exception is then rethrown unchanged.
            e.setPosition( getPosition() );
            throw e;
        }
    }
}
