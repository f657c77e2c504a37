/*
 * Formula node that stands for a field inside an expression. Its reference starts as a name
 * String, or as another FieldReference in the group form, and resolve() replaces it with the Field
 * found through the FormulaContext; kinds other than -1 and -2 are looked up as summary functions.
 * eval, getValueType, getEvaluateTime, toSql, simplify and setReferencing all resolve lazily and
 * then branch on the field's type code. For formula fields, simplify compiles and optimizes the
 * referenced formula tree and may fold it into a Constant or wrap it in a DeferredEvaluation. A
 * per-thread evaluating flag guards getValueType and optimize against direct self-reference.
 */
package com.inet.report.formula.ast;

import com.inet.report.BaseUtils;
import com.inet.report.DatabaseField;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.GroupField;
import com.inet.report.GroupedRowSource;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SQLField;
import com.inet.report.SummaryField;
import com.inet.report.Validity;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaEngine;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNodeIterator;
import com.inet.report.formula.FormulaVariableStore;
import com.inet.report.formula.IFormulaData;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ToSQLResult;
import com.inet.report.i18n.ReportErrorCode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Expression representing references to fields, Crystal Reports special fields
 * and formula fields.
 */
public class FieldReference extends Expression implements Serializable {

    /**
     * Holds a String name or a FieldReference until resolve succeeds, and the resolved Field
     * afterwards; once it is a Field, resolve returns true without any lookup.
     */
    private Object reference;

    /**
     * Only used as a lookup argument for summary-function kinds and in toString.
     */
    private String tableName;

    /**
     * Passed to findFunctionField for summary kinds; in getEvaluateTime, an ungrouped summary
     * field evaluates at 3 when this is set and at 2 when it is null.
     */
    private String group;

    /**
     * Set only through setNullToEmpty; when true, eval turns a null result, or a failed field
     * lookup, into Constant.nullLiteral instead of returning null or throwing.
     */
    private boolean nullToEmpty = false;

    /**
     * -1 is a plain field name and -2 a group reference whose value eval turns into text; any
     * other value is a summary-function kind handed to findFunctionField.
     */
    private final int kind;

    /**
     * Optional expression evaluated in resolve to obtain the nth argument for findFunctionField; a
     * non-number result or an evaluation error leaves nth at 0.
     */
    private final Evaluable argument;

    /**
     * Passed on to findFunctionField during resolve; the private constructor sets it to -1.
     */
    private int sequence;

    /**
     * The type this field will have during evaluation, if known.
     */
    private int cachedValueType;

    /**
     * Indicates if this field is currently evaluated. Enforces prevention of
     * direct self-reference.
     */
    private transient ThreadLocal<Boolean> evaluating = new ThreadLocal<Boolean>();

    /**
     * The optimized tree for a {@link FormulaField}. Will be {@code null} if
     * reference is of any other type or not {@link FormulaField}.
     */
    private Evaluable optimizedTree;

    /**
     * @param name the name of the {@link Field}
     * @param position the position of this expression
     */
    public FieldReference( String name, SourcePosition position ) {
        // Plain field reference by name, giving kind -1 with no table, group or argument.
        this(name, position, false);
    }

    /**
     * @param field the referenced field expression
     * @param position the position of this expression
     */
    public FieldReference( FieldReference field, SourcePosition position ) {
        // Group reference wrapping another FieldReference, giving kind -2.
        this(field, position, true);
    }

    private FieldReference( Object ref, SourcePosition position,
                           boolean isGroup ) {
        super( position );
        reference = ref;
        group = null;
        // Only the group flag is stored; these constructors always produce kind -1 or -2, never a
        // summary kind.
        kind = isGroup ? -2 : -1;
        argument = null;
        sequence = -1;
        // The ThreadLocal is set only for the constructing thread; on other threads get() yields
        // null, which the == Boolean.TRUE checks treat as not evaluating.
        evaluating.set(Boolean.FALSE);
    }

    public FieldReference( Object reference, String tableName, String group,
                               int kind, SourcePosition position,
                               Evaluable argument, int sequence ) {
        super( position );
        this.reference = reference;
        this.tableName = tableName;
        this.kind = kind;
        this.group = group;
        this.argument = argument;
        this.sequence = sequence;
        evaluating.set(Boolean.FALSE);
    }
    /* (non-Javadoc)
     * @see com.inet.report.formula.Evaluable#eval(com.inet.report.formula.FormulaContext)
     */
    @Override
    public Object eval( FormulaContext formula ) throws ReportException {
        // The previous field-evaluation flag is restored in finally, so nested field references
        // leave the context as they found it, even when they throw.
        Object old = formula.setFieldEvaluation( true );
        try {
            if( getReference() instanceof Field ) {
                Field f = (Field)getReference();
                try {
                    Object res = formula.getFieldValueByField( true, f );
                    if( nullToEmpty && res == null ) {
                        res = Constant.nullLiteral;
                    }
                    // A group reference that resolved to a non-GroupField field yields text: null
                    // and strings pass through, and any other value is formatted by the context's
                    // value formatter.
                    if( kind == -2 && !(f instanceof GroupField)) {
                        res = res == null || res instanceof String ? (String)res : formula.getValueFormatter().format( res, false );
                    }
                    return res;
                } catch( ReportException e ) {
                    if( e instanceof FormulaException ) {
                        Field formulaField = (Field)getReference();
                        // For a field of type 13, which the other methods cast to FormulaField,
                        // the error is tagged with that formula's name and this node's position.
                        if( formulaField.getType() == 13 ) {
                            FormulaException formulaException = (FormulaException)e;
                            formulaException.setFormulaName( formulaField.getName() );
                            formulaException.setPosition( getPosition() );
                        }
                    }
                    if( nullToEmpty ) {
                        return Constant.nullLiteral;
                    } else {
                        throw e;
                    }
                }
            } else if( getReference() instanceof String ) {
                // An unresolved name is resolved once and evaluated again; a successful resolve
                // always stores a Field, so the recursion goes only one level deep.
                if( !resolve( formula ) ) {
                    if( BaseUtils.isWarning() ) {
                        BaseUtils.warning( "Field: " + getReference() + " not found." );
                    }
                    return null;
                }
                return eval( formula );
            }
            // A reference still holding a FieldReference, or null, evaluates to null.
            return null;
        } finally {
            formula.restoreFieldEvaluation( old );
        }
    }

    /**
     * Tries to resolve unresolved references used in this field.
     * If reference is already resolved return {@code true} and do nothing.<br>
     * Otherwise try to find the field via {@link FormulaContext#findField} or
     * {@link FormulaContext#findFunctionField}, store it and return {@code true}, if it was found.<br>
     * Return {@code false}, if field could not be resolved.
     * 
     * @param context The {@link FormulaContext}
     * @return {@code true} if reference was successfully resolved
     * @throws ReportException
     *             If the field lookup fails.
     */
    boolean resolve( FormulaContext context ) throws ReportException {
        if( reference instanceof Field ) {
            return true;
        }
        Field fo;
        /*
         * Special cases
         */
        if( getKind() == -1 || getKind() == -2 ) {
            // Group form: the inner reference is resolved first and its Field reused; if it does
            // not end up as a Field, this one stays unresolved too.
            if( getReference() instanceof FieldReference ) {
                FieldReference fr = (FieldReference)getReference();
                if( !fr.resolve( context ) ) {
                    return false;
                }
                if( !(fr.getReference() instanceof Field) ) {
                    return false;
                }
                fo = (Field)fr.getReference();
            } else {
                try {
                    // Names are trimmed before the lookup, and lookup errors are rewrapped as a
                    // FormulaException carrying this node's position.
                    fo = context.findField( true, ((String)getReference()).trim(), false );
                } catch( ReportException e ) {
                    throw new FormulaException( e, getPosition() );
                }
            }
            if( fo == null ) {
                return false;
            }
            // For a group reference, a field that is the grouping field of a group is swapped for
            // that group's GroupField; otherwise the plain field is kept.
            if( getKind() == -2 ) {
                GroupField g = findGroupNameField( context, fo );
                if( g != null ) {
                    fo = g;
                }
            }
        } else {
            // Summary-function kinds: the argument is evaluated here, at resolve time, and only a
            // Number result is used as nth, truncated with intValue.
            int nth = 0;
            try {
                if( getArgument() != null ) {
                    Object newRef = getArgument().eval( context );
                    if( newRef instanceof Number ) {
                        nth = ((Number)newRef).intValue();
                    }
                }
            } catch( ReportException e ) {
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "Failed to determine 'nth' for "+this+" : "+e.getMessage() );
                }
            }
            // For these kinds the reference must be a String name; a null result leaves the
            // reference unchanged, so a later call looks it up again.
            fo = context.findFunctionField( true, getKind(), (String)getReference(), tableName, group, sequence, nth );
        }
        if( fo == null ) {
            return false;
        }
        // From here on, every other method sees a Field.
        reference = fo;
        return true;
    }

    /**
     * Scans groups in index order and returns the group-name field of the first group whose
     * grouping field is this very instance, compared by identity; returns null without a grouped
     * row source or a match.
     */
    private GroupField findGroupNameField( FormulaContext context, Field f ) {
        GroupedRowSource grs = context.getGroupedRowSource();
        if( grs == null ) {
            return null;
        }
        for( int i = 0; i < grs.getGroupCount(); i++ ) {
            Group g = grs.getGroup( i );
            if( f == g.getField() ) {
                return g.getGroupNameField();
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.Evaluable#getValueType(com.inet.report.formula.FormulaContext)
     */
    @Override
    public int getValueType( FormulaContext formula ) throws ReportException {
        // The resolve result is not checked here; an unresolved reference is reported below as
        // GroupRequired or FieldRequired.
        if( !(getReference() instanceof Field) ) {
            resolve( formula );
        }
        // Re-entry on the same thread means the field's type depends on itself, such as a formula
        // that reaches its own reference.
        if( evaluating.get() == Boolean.TRUE ) {
            throw FormulaException.create( ReportErrorCode.ErrorSelfReference, getPosition(), (Object[])null );
        }
        evaluating.set(Boolean.TRUE);
        try {
            if( !(getReference() instanceof Field) ) {
                if( kind == -2 ) {
                    throw FormulaException.create( ReportErrorCode.GroupRequired, getPosition(), getReference() );
                } else {
                    throw FormulaException.create( ReportErrorCode.FieldRequired, getPosition() );
                }
            }

            Field referencedField = (Field)getReference();

            // Group fields report 11 unless customization mode is 2 and a group name formula
            // exists; only then does the GroupField's own value type below apply.
            if( referencedField instanceof GroupField ) {
                Group g = ((GroupField)referencedField).getGroup();
                if( g.getCustomizeGroupNameField() != 2 ) {
                    return 11;
                } else if( g.getGroupNameFormula() == null ) {
                    // no group name formula set
                    return 11;
                }
            } else if( kind == -2 ) {
                throw FormulaException.create( ReportErrorCode.GroupRequired, getPosition(), referencedField.getName() );
            } else if( referencedField.getType() == 13 && ((FormulaField)referencedField).getFormulaType() != 0 ) {
                // only standard formula fields may be referenced
                throw FormulaException.create( ReportErrorCode.UserFormulaOnly, getPosition() );
            }

            if( (getReference() instanceof FormulaField) ) {
                FormulaField fo = (FormulaField)getReference();
                if( fo == formula.getCurrentFormula() ) {
                    // already caught by checking evaluating, but who knows...
                    FormulaException formulaException = FormulaException.create( ReportErrorCode.ErrorSelfReference, getPosition(), (Object[])null );
                    formulaException.setFormulaField( formula.getCurrentFormula() );
                    throw formulaException;
                }
                // The referenced formula is validated when the context requires it or when its
                // value type is still -1, and its stored error is rethrown; a FormulaException is
                // rebuilt at this node's position with the formula's name.
                if( formula.isValidationRequired() || fo.getValueType() == -1 ) {
                    // report errors of the referenced formula
                    Validity val = fo.validate();
                    if( val.hasState( Validity.States.ERROR, Validity.States.DEPENDING_ERROR ) && val.getErrorData() instanceof Throwable ) {
                        Throwable throwable = (Throwable)val.getErrorData();
                        if( throwable instanceof FormulaException ) {
                            FormulaException newException = new FormulaException( throwable.getMessage(), ((FormulaException)throwable).getErrorCode(), getPosition() );
                            newException.setFormulaName( fo.getName() );
                            throw newException;
                        } else if( throwable instanceof ReportException ) {
                            throw (ReportException)throwable;
                        } else {
                            throw ReportExceptionFactory.createReportExceptionWithCause( throwable );
                        }
                    }
                }
            }

            // Stored in cachedValueType, which copyNode carries into copies.
            cachedValueType = ((Field)getReference()).getValueType();
            return cachedValueType;
        } finally {
            // Reset in finally, so a thrown error does not leave the field marked as evaluating
            // for this thread.
            evaluating.set(Boolean.FALSE);
        }
    }

    @Override
    public void checkContext( FormulaContext formula, int formulaType ) throws ReportException {
        // Only the nth argument is checked; the field itself adds no context rule.
        if( argument != null ) {
            argument.checkContext(formula, formulaType);
        }
    }

    /**
     * Rejects a summary over a formula field whose evaluation time is 3, which RecordPhase numbers
     * as WhilePrintingRecords; null and non-formula fields pass.
     */
    private void checkSummaryExecTime( Object field ) throws ReportException {
        if( field != null ) {
            if( field instanceof FormulaField ) {
                FormulaField formulaField = (FormulaField)field;
                if( formulaField.getEvaluateTime() == 3 ) {
                    throw FormulaException.create( ReportErrorCode.SummayExecTimeError, getPosition(), formulaField.getName() );
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.Evaluable#getEvaluateTime(com.inet.report.formula.FormulaContext)
     */
    @Override
    public int getEvaluateTime( FormulaContext formula ) throws ReportException {
        // Maps field type codes to evaluation times 0 to 3, numbered as in RecordPhase: before
        // reading, while reading, after reading, while printing records.
        if( reference instanceof Field ) {
            Field field = (Field)reference;
            try {
                switch( field.getType() ) {
                    case 11:
                        // The summarized formula's print-time check runs only during a syntax
                        // check.
                        if( formula.isSyntaxCheck() ) {
                            checkSummaryExecTime( field.getField() );
                        }
                        if( field instanceof SummaryField ) {
                            SummaryField summaryField = (SummaryField)field;
                            Field field2 = summaryField.getField();
                            Field field2nd = summaryField.getField2nd();
                            // Example: a summary of a PromptField with no second field gives 0; a
                            // grouped summary of a database field gives 3; an ungrouped one gives
                            // 3 if this node names a group, otherwise 2.
                            if( (field2 == null || field2 instanceof PromptField) && (field2nd == null || field2nd instanceof PromptField) ) {
                                // only prompts or no fields summarized -> before reading records
                                return 0;
                            } else if( summaryField.getGroup() != null ) {
                                // grouped summary -> while printing records
                                return 3;
                            }
                        }
                        return group != null ? 3 : 2;
                    case 12:
                        return 3;
                    case 13:
                        return ((FormulaField)field).getEvaluateTime();
                    case 14:
                        return 1;
                    case 16:
                        return 0;
                    case 17:
                        return 1;
                    default:
                        throw FormulaException.create( ReportErrorCode.UnsupportedUseOf, getPosition(), "field", field.getName() );
                }
            } catch( ReportException e ) {
                // Errors from a formula field get that formula's name and this node's position
                // before being rethrown unchanged.
                if( e instanceof FormulaException && field.getType() == 13 ) {
                    FormulaException formulaException = (FormulaException)e;
                    formulaException.setFormulaName( field.getName() );
                    formulaException.setPosition( getPosition() );
                }
                throw e;
            }
        } else if( reference instanceof String ) {
            if( !resolve( formula ) ) {
                // if we could not resolve it, report as whilePrintingRecords field
                return 3;
            }
            // After a successful resolve, the reference is a Field, so the recursion ends in the
            // Field branch.
            return getEvaluateTime( formula );
        }
        // A FieldReference or null reference counts as time 0.
        return 0;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public @Nonnull String toString() {
        // Example: an unresolved name "Amount" with table "Orders" gives "field Amount, field
        // Orders"; the table and the group are both prefixed with "field".
        String text = "field ";
        if( getReference() == null ) {
            return text;
        }
        if( getReference() instanceof String ) {
            text += getReference();
            if( tableName != null ) {
                text += ", field " + tableName;
            }
            if( group != null ) {
                text += ", field " + group;
            }
        } else if( getReference() instanceof Field ) {
            text += ((Field)getReference()).getName();
        }
        if( argument != null ) {
            text += ", " + argument.toString();
        }
        return text;
    }

    @Override
    public String toSql( FormulaContext formula, SqlSyntax syntax, boolean isPlaceholder, boolean isTopLevel ) throws ReportException {
        // A Field of a non-group kind skips resolve; otherwise resolve runs, and it succeeds at
        // once if the reference is already a Field.
        if( ( getReference() instanceof Field && kind != -2 ) || resolve( formula ) ) {
            Field value = (Field)getReference();
            boolean booleanContext = false;
            // When the field's value type is 8 and it is the top-level expression, database and
            // SQL-expression columns are wrapped by the syntax's boolean conversion.
            if( value.getValueType() == 8 && isTopLevel ) {
                booleanContext = true;
            }
            switch( value.getType() ) {
                case 11:
                    // Summaries must pass the context's SQL field filter, must have no second
                    // field and must have no group; each failure raises its own error.
                    if( !formula.getSqlFieldFilter().accepts( value ) ) {
                        throw EvalHelper.createSqlNotSupported( getPosition() );
                    }
                    // Only supports Summary of normal fields (with no group)
                    SummaryField fV = (SummaryField)value;
                    if( fV.getField2nd() != null ) {
                        throw EvalHelper.createSqlNotSupported( getPosition() );
                    }
                    if( fV.getGroup() != null ) {
                        throw FormulaException.create( ReportErrorCode.GroupingForbiddenInRSF, getPosition(), fV.getName() );
                    }
                    String ret = "";
                    // Operations 0, 1, 4, 5 and 6 map to SUM, AVG, MAX, MIN and COUNT, so
                    // operation 1 on a summary named X gives "AVG (X)"; any other operation leaves
                    // ret empty, which yields " (X)".
                    switch( fV.getSummaryOperation() ) {
                        case 0:
                            ret = "SUM";
                            break;
                        case 1:
                            ret = "AVG";
                            break;
                        case 4:
                            ret = "MAX";
                            break;
                        case 5:
                            ret = "MIN";
                            break;
                        case 6:
                            ret = "COUNT";
                            break;
                    }
                    return ret + " (" + fV.getName() + ")";
                case 13:
                    try {
                        // The formula's SQL is parenthesized; a null result gives an empty string,
                        // and a non-database part raises the first recorded part exception.
                        ToSQLResult fR = ((FormulaField)value).toSql( syntax, formula.getSqlFieldFilter(), false );
                        if( fR == null ) {
                            return "";
                        } else if( fR.hasNonDBPart() ) {
                            throw fR.getPartExceptions().get( 0 );
                        }
                        return "(" + fR.getSqlResult() + ")";
                    } catch( FormulaException e ) {
                        // Errors from the referenced formula get its name and this node's
                        // position.
                        e.setFormulaName( ((FormulaField)value).getName() );
                        e.setPosition( getPosition() );
                        throw e;
                    }
                case 14:
                    if( !formula.getSqlFieldFilter().accepts( value ) ) {
                        throw EvalHelper.createSqlNotSupported( getPosition() );
                    }
                    if( booleanContext ) {
                        return syntax.convertToBoolean( syntax.convertIdentifier( null, ((DatabaseField)value).getName() ), false );
                    } else {
                        return syntax.convertIdentifier( null, ((DatabaseField)value).getName() );
                    }
                case 16:
                    // placeholder name or the inlined prompt value
                    if( isPlaceholder ) {
                        // In placeholder mode the prompt's placeholder name is emitted; otherwise
                        // its current value is inlined as an SQL literal through
                        // Constant.valueToSql.
                        return value.getPlaceholderName();
                    } else {
                        try {
                            return Constant.valueToSql( ((PromptField)value).getPromptValue(), formula, syntax );
                        } catch( FormulaException e ) {
                            e.setPosition( getPosition() );
                            throw e;
                        }
                    }
                case 17:
                    if( !formula.getSqlFieldFilter().accepts( value ) ) {
                        throw EvalHelper.createSqlNotSupported( getPosition() );
                    }
                    if( booleanContext ) {
                        return "(" + syntax.convertToBoolean( ((SQLField)value).getSQLExpression(), false ) + ")";
                    } else {
                        return "(" + ((SQLField)value).getSQLExpression() + ")";
                    }
            }
        }
        // Reached for other field types and for references that could not be resolved.
        throw EvalHelper.createSqlNotSupported( getPosition() );
    }

    @Override
    public Evaluable optimize( FormulaContext formula ) throws ReportException {
        try {
            // Same same-thread self-reference guard as in getValueType.
            if( evaluating.get() == Boolean.TRUE ) {
                throw FormulaException.create( ReportErrorCode.ErrorSelfReference, getPosition(), (Object[])null );
            }
            evaluating.set(Boolean.TRUE);
            // Works on a copy, so the reference that resolve replaces and the optimizedTree cache
            // change only on the copy; copyNode does not carry optimizedTree, so the copy starts
            // without a cached tree.
            return copyNode().simplify( formula );
        } catch( FormulaException e ) {
            // Errors are stamped with this node's position and, when the reference is formula
            // data, with that formula.
            e.setPosition( getPosition() );
            if( getReference() instanceof IFormulaData ) {
                e.setFormulaField( (IFormulaData)getReference() );
            }
            throw e;
        } finally {
            evaluating.set(Boolean.FALSE);
        }
    }

    /**
     * Copy of this node with a new {@link FieldReference}.
     * 
     * @return a copy of this node, referencing a {@link FieldReference}.
     */
    @Override
    Expression copyNode() {
        FieldReference result = new FieldReference( reference, tableName, group, kind, getPosition(), argument, sequence );
        result.nullToEmpty = this.nullToEmpty;
        // A fresh ThreadLocal keeps the copy's evaluating flag separate from this node's.
        result.evaluating = new ThreadLocal<Boolean>();
        result.cachedValueType = cachedValueType;
        return result;
    }

    /**
     * Replaces this expression by the optimized {@link FormulaField#getFormulaTree()}
     * expression, if this is {@link FormulaField} or returns a {@link Constant}
     * if the field contains a predefined value, which does not
     * change.
     * 
     * @see #optimizedTree
     * @param context the context
     * @return the evaluable
     * @throws ReportException the report exception
     */
    @Override
    Evaluable simplify(FormulaContext context) throws ReportException {
        try {
            // resolve only ever stores a Field, so the cast below holds whenever this branch is
            // entered.
            if( reference instanceof Field || resolve( context ) ) {
                Field field = (Field)getReference(); // We can cast to Field, no other type could pass resolve()
                if( field == null ) {
                    return this;
                }
                switch( field.getType() ) {
                    case 16:
                        PromptField prompt = (PromptField)field;
                        // can't optimize with prompt fields
                        if( context.isKeepPrompts() ) {
                            return this;
                        }
                        // we must use defaults from promptField
                        if( context.isSyntaxCheck() && !prompt.isValueSet() ) {
                            return new DefaultValueNode( field.getValueType() );
                        }
                        // return constant only after value was already entered
                        if( prompt.isValueSet() ) {
                            if( prompt.getFormulaAst() != null ) {
                                // Prompt with a defined formula
                                if( prompt.getFormulaAst() instanceof RangeExpression ) {
                                    // ranges are not optimized in parts
                                    RangeExpression re = (RangeExpression)prompt.getFormulaAst();
                                    return new Constant( re, re.getValueType( context ), re.getPosition() );
                                }
                                return prompt.getFormulaAst().optimize( context );
                            }
                            // prompt with statically set value
                            return new Constant( prompt.getPromptValue(), prompt.getValueType(), getPosition() );
                        }
                        // no value to use
                        return this;
                    case 13:
                        // A later call returns whatever was stored: the optimized formula tree
                        // when the upper bound was 0, or this node when it was not.
                        if( optimizedTree != null ) {
                            return optimizedTree;
                        }
                        FormulaField formulaField = (FormulaField)field;
                        if( formulaField.getFormulaTree() == null ) {
                            // The formula is compiled on demand when it has no tree yet; if it
                            // still has none, the switch falls through and this node is returned.
                            context.compileFormula( formulaField );
                        }
                        Evaluable formula = formulaField.getFormulaTree();
                        LocalVariable startValue = null;
                        // For syntax 1002, the formula's local variable named "formula" is handed
                        // to a VariableReference tree as its local variable.
                        if( formulaField.getSyntax() == 1002 && formulaField.getLocalVariables() != null ) {
                            startValue = formulaField.getLocalVariables().get( "formula" );
                        }
                        if( formula != null ) {
                            // The field's tree is optimized only once and written back to the
                            // field; when that is not allowed, a syntax check still optimizes a
                            // local result without storing it.
                            if( !formulaField.isOptimized() && context.isOptimizeAllowed( formulaField ) ) {
                                try {
                                    formula = formula.optimize( context );
                                } catch( FormulaException fe ) {
                                    fe.setFormulaField( formulaField );
                                    throw fe;
                                }
                                formulaField.setFormulaTree( formula );
                                formulaField.setOptimized();
                            } else if( context.isSyntaxCheck() ) {
                                formula = formula.optimize( context );
                            }
                            optimizedTree = formula;
                            if( optimizedTree instanceof VariableReference ) {
                                ((VariableReference)optimizedTree).setLocalVariable( startValue );
                            }
                            int valueType = -1;
                            // Example: a declared time of -1 with a tree time of 1 gives 3; a
                            // declared time of 1 with a tree time of 0 gives 1; only 0 for both
                            // allows folding.
                            int maxEvaluate = FormulaEngine.getDeclaredEvaluateTime( optimizedTree );
                            int upperBound;
                            try {
                                upperBound = optimizedTree.getEvaluateTime( context );
                            } catch( FormulaException fe ) {
                                fe.setFormulaName( formulaField.getName() );
                                fe.setPosition( getPosition() );
                                throw fe;
                            }
                            if( maxEvaluate == -1 ) {
                                // derive the time from the evaluation time of the tree
                                if( upperBound == 0 ) {
                                    upperBound = 0;
                                } else {
                                    upperBound = 3;
                                }
                            } else {
                                upperBound = Math.max( maxEvaluate, upperBound );
                            }
                            // Folding to a Constant needs no prompts, or only set prompts while
                            // the context does not keep prompts, plus no global, shared or scope
                            // variable and no DefaultValueNode; otherwise a DeferredEvaluation
                            // wraps the tree.
                            if( upperBound == 0 ) {
                                PromptState promptState = findPromptState( formulaField, context );
                                boolean usingScopeVariable = referencesScopeVariable( formulaField, context );
                                boolean hasDefaultValue = hasUnknownValue( formulaField );
                                if( promptState == PromptState.none || (promptState == PromptState.promptsSet && !context.isKeepPrompts()) ) {
                                    if( !usingScopeVariable && !hasDefaultValue ) {
                                        // The formula is evaluated now through the context, and
                                        // its type comes from getValueType.
                                        Object evaluatedConstant = context.getFieldValueByField( true, formulaField );
                                        return new Constant( evaluatedConstant, getValueType( context ), getPosition() );
                                    }
                                }
                                return new DeferredEvaluation( optimizedTree, getPosition() );
                            } else {
                                // Formulas that are not fixed before reading records stay as this
                                // field reference.
                                optimizedTree = this;
                                break;
                            }
                        }
                }
            }
        } finally {
            // Clears the flag for this thread on the node being simplified, which is the copy when
            // called from optimize.
            evaluating.set(Boolean.FALSE);
        }
        return this;
    }

    private enum PromptState {
        none, promptsSet, promptsUnset
    }

    /**
     * Walks the FieldReference nodes of the formula tree and resolves unresolved names on those
     * nodes as a side effect. The first unset prompt returns promptsUnset at once; otherwise any
     * set prompt gives promptsSet, and no prompt gives none.
     */
    private static PromptState findPromptState( FormulaField field, FormulaContext context ) throws ReportException {
        PromptState promptState = PromptState.none;
        FormulaNodeIterator<FieldReference> fi = new FormulaNodeIterator<FieldReference>( field.getFormulaTree(), FieldReference.class, true );
        while( fi.hasNext() ) {
            FieldReference ar = fi.nextNode();
            if( ar.getReference() instanceof String ) {
                ar.resolve( context );
            }
            Object n = ar.getReference();
            if( n instanceof PromptField ) {
                PromptField prompt = (PromptField)n;
                if( !prompt.isValueSet() ) {
                    return PromptState.promptsUnset;
                }
                promptState = PromptState.promptsSet;
            }
        }
        return promptState;
    }

    /**
     * True as soon as the tree contains at least one DefaultValueNode.
     */
    private static boolean hasUnknownValue( FormulaField field ) {
        FormulaNodeIterator<DefaultValueNode> iterator = new FormulaNodeIterator<DefaultValueNode>( field.getFormulaTree(), DefaultValueNode.class, true );
        return iterator.hasNext();
    }

    /**
     * Loop variables that are local to the formula are skipped; a name found among the store's
     * global, shared or scope variables makes the result true.
     */
    private static boolean referencesScopeVariable( FormulaField field, FormulaContext context ) {
        FormulaNodeIterator<LoopVariable> iterator = new FormulaNodeIterator<LoopVariable>( field.getFormulaTree(), LoopVariable.class, true );
        FormulaVariableStore store = context.getVariableStore();
        while( iterator.hasNext() ) {
            LoopVariable v = iterator.nextNode();
            if( field.getLocalVariables().get( v.getName() ) != null ) {
                // is a local variable -> constant
                continue;
            }
            if( store.getGlobalVariables().get( v.getName() ) != null ) {
                return true;
            }
            if( store.getSharedVariables().get( v.getName() ) != null ) {
                return true;
            }
            if( store.getScopeVariables().get( v.getName() ) != null ) {
                return true;
            }
        }
        return false;
    }

    public int getSequence() {
        return this.sequence;
    }

    @Override
    public void setReferencing( FormulaContext formula ) throws ReportException {
        // A null reference registers nothing.
        if( getReference() == null ) {
            return;
        }
        Field field;
        if( getReference() instanceof Field ) {
            field = (Field)getReference();
        } else if( getReference() instanceof FieldReference ) {
            FieldReference ref = (FieldReference)getReference();
            // dependent fields
            ref.setReferencing( formula );
            // nothing else referenced here
            return;
        } else if( getKind() != -1 && getKind() != -2 ) {
            // a summary function: resolve finds or makes its summary field
            if( !resolve( formula ) ) {
                return;
            }
            field = (Field)getReference();
        } else {
            try {
                // Unlike resolve, the name is not trimmed, false is passed as the first argument
                // and the third argument is the negated lenient-lookup flag; a found field
                // replaces the name.
                field = formula.findField( false, (String)getReference(), !formula.isLenientLookup() );
            } catch( ReportException e ) {
                throw new FormulaException( e, getPosition() );
            }
            if( field == null ) {
                return;
            }
            reference = field;
        }
        // The current formula is recorded on the referenced field through addReferenceHolder;
        // outside a formula, nothing is recorded.
        if( formula.getCurrentFormula() != null ) {
            field.addReferenceHolder( formula.getCurrentFormula() );
        }
    }

    public String getTableName() {
        return tableName;
    }

    public String getGroup() {
        return group;
    }

    /**
     * One-way switch; no member clears it again.
     */
    public void setNullToEmpty() {
        this.nullToEmpty = true;
    }

    public Object getReference() {
        return reference;
    }

    public int getKind() {
        return this.kind;
    }

    public Evaluable getArgument() {
        return argument;
    }

    @Override
    public Node2[] getDependencies() {
        return null;
    }

    /**
     * Affects only later lookups; a reference that is already resolved is not looked up again.
     */
    public void setSequence( int sequence ) {
        this.sequence = sequence;
    }

    /**
     * evaluating is transient, so it is recreated after deserialization, unset, which counts as
     * not evaluating.
     */
    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        evaluating = new ThreadLocal<Boolean>();
    }

}
