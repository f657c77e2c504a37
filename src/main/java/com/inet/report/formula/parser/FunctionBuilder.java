/*
 * Turns function names met while parsing a formula into syntax-tree nodes in two steps. resolve
 * classifies a name as a built-in code, a user function, or Java methods or fields found through
 * the context's Java lookup. createEvaluable then turns that FunctionReference plus the parsed
 * argument expressions into an Evaluable. Built-in codes below 2000 become FunctionCall nodes,
 * codes 2000 to 2499 become Constant nodes, and codes from 2500 up, registered by the static
 * block, map to array constants, RecordPhaseNode values or forwarded calls. Private helpers
 * reorder and default the arguments of certain built-in codes before createGroupNode builds the
 * node. The only instance state is the FormulaContext, which may be null and then limits
 * resolution to built-ins.
 */
package com.inet.report.formula.parser;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.Constant;
import com.inet.report.formula.ast.FunctionCall;
import com.inet.report.formula.ast.Identifier;
import com.inet.report.formula.ast.JavaFunctionCall;
import com.inet.report.formula.ast.PositionedNode;
import com.inet.report.formula.ast.RecordPhaseNode;
import com.inet.report.formula.ast.UserFunctionCall;
import com.inet.report.formula.javafunctions.Signature;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.userfunctions.UserFunction;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;
import java.util.Locale;

/**
 * Builds function calls from function references.
 */
public class FunctionBuilder {

    /**
     * type of the parsed function.
     */
    public enum FunctionType {
        /**
         * Kind of target a FunctionReference points at; createEvaluable switches on it, and
         * userJavaFunction and userConstant share one branch that builds a JavaFunctionCall.
         */
        buildIn, userFunction, userJavaFunction, userConstant
    }

    /**
     * Source of user functions, of the Java method and field lookup, and of parameter marking; may
     * be null, in which case resolve finds only built-ins and createEvaluable skips the marking
     * for codes 1333 and 1341.
     */
    private final FormulaContext context;

    static {
        // Registers these names once when the class is initialized, mapping them to codes 2500 and
        // up; createEvaluable handles every code from 2500 in its own switch instead of passing it
        // to FunctionCall. The names are written in lower case to match the lowercasing done in
        // resolve.
        SignaturesAndMapping.addEntry("makearray", 2500);
        SignaturesAndMapping.addEntry("array", 2501);
        SignaturesAndMapping.addEntry("beforereadingrecords", 2502);
        SignaturesAndMapping.addEntry("whilereadingrecords", 2503);
        SignaturesAndMapping.addEntry("whileprintingrecords", 2504);
        SignaturesAndMapping.addEntry("afterreadingrecords", 2506);
        SignaturesAndMapping.addEntry("evaluateafter", 2505);
        SignaturesAndMapping.addEntry("currentfieldvalue", 2507);
        SignaturesAndMapping.addEntry("defaultattribute", 2508);
    }

    /**
     * Create a new function builder.
     *
     * @param context the context with the known function calls
     */
    public FunctionBuilder( FormulaContext context ) {
        // The context is stored as given, null included; each use of it in this class checks for
        // null first.
        this.context = context;
    }

    /**
     * Resolve a function reference classifying it by the type of target.
     *
     * @param function The function name
     * @return the reference or null if not known
     */
    public FunctionReference resolve( String function ) {
        // Built-in names are matched case-insensitively by lowercasing with Locale.ROOT, so the
        // result does not depend on the default locale; a negative symbol means the name is not
        // built in.
        int code = SignaturesAndMapping.getSymbolForIdentifier( function.toLowerCase( Locale.ROOT ) );
        // Built-ins are checked first, so a user function or Java member with the same name as a
        // built-in is never reached through this method.
        if( code >= 0 ) {
            return new FunctionReference( code );
        }
        // User functions are looked up with the name exactly as written, not lowercased.
        UserFunction uf = context != null ? context.findUserFunction( function ) : null;
        if( uf != null ) {
            return new FunctionReference( uf );
        }
        // Methods are tried before fields, so a name that is both a Java method and a Java field
        // resolves to the methods; an empty list counts as not found.
        if( context != null && context.getJavaLookup() != null ) {
            List list = context.getJavaLookup().getMethods( function );
            if( list != null && list.size() > 0 ) {
                return new FunctionReference( list, false );
            }
        }
        if( context != null && context.getJavaLookup() != null ) {
            List list = context.getJavaLookup().getFields( function );
            if( list != null && list.size() > 0 ) {
                return new FunctionReference( list, true );
            }
        }
        // Reached when no source knows the name, which includes every non-built-in name when the
        // context is null.
        return null;
    }

    /**
     * Create a new function call.
     *
     * @param reference a previously resolved function reference
     * @param parameters The parameter expressions
     * @param fct the function name token
     * @return the new function call or null if not resolved
     * @throws ReportException in case of error
     */
    public Evaluable createEvaluable( final FunctionReference reference, final Evaluable[] parameters, final Token fct ) throws ReportException {
        // Only the buildIn branch inspects the parameters itself; the other kinds hand the array
        // on unchanged.
        switch( reference.getType() ) {
            case buildIn:
                int code = reference.getCode();
                // For codes 1333 and 1341 the context's markParameter is called on the first or
                // the second argument respectively, before any node is built; a missing or null
                // argument is silently skipped here.
                if( context != null ) {
                    switch( code ) {
                        case 1333:
                            if( parameters != null && parameters.length > 0 && parameters[0] != null ) {
                                context.markParameter( parameters[0] );
                            }
                            break;
                        case 1341:
                            if( parameters != null && parameters.length > 1 && parameters[1] != null ) {
                                context.markParameter( parameters[1] );
                            }
                            break;
                    }
                }
                // Codes below 2500 split on whether parameters is null and on the value 2000:
                // below 2000 is a function call, 2000 to 2499 a constant that must not receive
                // arguments.
                if( code < 2500 ) {
                    // builtin function
                    if( parameters != null ) {
                        // A non-null but empty array still takes this branch, so a constant code
                        // with an empty array reaches the ConstantWithParams error below.
                        if( code < 2000 ) { // no arguments for CONSTANT functions
                            // Some codes are rewritten by createBuiltIn into group-style nodes; it
                            // returns null when the code or argument count has no special form or
                            // when the first argument is null, and then the generic path below
                            // runs.
                            Evaluable e = createBuiltIn( code, parameters, fct.getPosition() );
                            if( e != null ) {
                                return e;
                            }
                            // The parameter count is checked only on the generic path; rewritten
                            // forms skip this check, because createBuiltIn only accepts the counts
                            // it has helpers for.
                            SignaturesAndMapping.checkParameterCount( code, parameters.length, fct );
                            // Code 1331 produces a new Identifier built from the first argument
                            // and the function token's position rather than a FunctionCall.
                            if( code == 1331 ) {
                                return new Identifier( (Identifier)parameters[0], fct.getPosition() );
                            }
                            // The generic built-in call keeps the argument array exactly as
                            // passed.
                            return new FunctionCall( code, parameters, fct.getPosition() );
                        } else {
                            // A constant code given an argument array, even an empty one, throws
                            // ConstantWithParams with the token text as message argument.
                            throw FormulaParserException.create( ReportErrorCode.ConstantWithParams, false, fct, new Object[] { fct.getText() } );
                        }
                    } else if( code < 2000 ) {
                        // With no parameter array the count is checked against zero and the call
                        // gets an empty array instead of null.
                        SignaturesAndMapping.checkParameterCount( code, 0, fct );
                        return new FunctionCall( code, new Evaluable[0], fct.getPosition() );
                    } else {
                        // A constant code without arguments becomes a Constant carrying the code
                        // itself.
                        return new Constant( code, fct.getPosition() );
                    }
                }
                // Codes from 2500 are those registered in the static block; any other code here
                // falls through to return null.
                switch( code ) {
                    case 2500:
                    case 2501:
                        // Codes 2500 and 2501 both wrap the argument array, which may be null, in
                        // a Constant.
                        return new Constant( parameters, fct.getPosition() );
                    case 2502:
                        // The record-phase codes ignore any arguments; 2502, 2503, 2504 and 2506
                        // map to RecordPhaseNode values 0, 1, 3 and 2 respectively, so the value
                        // order differs from the code order.
                        return new RecordPhaseNode( 0 );
                    case 2503:
                        return new RecordPhaseNode( 1 );
                    case 2504:
                        return new RecordPhaseNode( 3 );
                    case 2505:
                        // Code 2505 accepts exactly one Identifier whose value is a String
                        // starting with "@"; that Identifier is marked as a reference and returned
                        // itself, so no call node wraps it. Anything else, including no arguments
                        // or two arguments, throws FormulaReferenceRequired at the function token.
                        if( parameters != null && parameters.length == 1 && parameters[0] instanceof Identifier
                            && ((Identifier)parameters[0]).getValue() instanceof String
                            && ((String)((Identifier)parameters[0]).getValue()).startsWith( "@" ) ) {
                            ((Identifier)parameters[0]).markReference();
                            return parameters[0];
                        } else {
                            throw FormulaParserException.create( ReportErrorCode.FormulaReferenceRequired, false, fct, new Object[0] );
                        }
                    case 2506:
                        return new RecordPhaseNode( 2 );
                    case 2507:
                        // Codes 2507 and 2508 become FunctionCall nodes with codes 1507 and 1508
                        // and a null argument array, dropping whatever arguments were written.
                        return new FunctionCall( 1507, null, fct.getPosition() );
                    case 2508:
                        return new FunctionCall( 1508, null, fct.getPosition() );
                }
                // Reached only for a code of 2500 or more that has no case above.
                return null;
            case userFunction:
                // User function calls are built here without any argument count check.
                return new UserFunctionCall( reference.getUserFunction(), parameters, fct.getPosition() );
            case userJavaFunction:
            case userConstant:
                // Both Java methods and fields become a JavaFunctionCall over the full signature
                // list, not one chosen signature; a null list falls through to return null.
                List<Signature> list = reference.getSignatures();
                if( list != null ) {
                    return new JavaFunctionCall( list, parameters, fct.getPosition() );
                }
        }
        // Reached for Java references whose signature list is null.
        return null;
    }

    /**
     * Dispatches on code and argument count to the helpers; any combination not listed returns
     * null, so createEvaluable falls back to a count-checked FunctionCall. A helper also yields
     * null when its field argument is null, because createGroupNode does. Example: code 1026 with
     * two arguments goes to createCode4Pair, giving createGroupNode(4, p0, null, p1, Constant 0,
     * null).
     */
    private static Evaluable createBuiltIn( int code, Evaluable[] param, SourcePosition pos ) throws ReportException {
        switch( code ) {
            // Code 1020 maps to node 0; each family case below pairs a code with a node number the
            // same way, for example 1022 to 3, 1023 to 8 and 1024 to 2.
            case 1020:
                switch( param.length ) {
                    case 1:
                        return createCode0Single( param[0], pos );
                    case 2:
                        return createCode0Pair( param[0], param[1], pos );
                    case 3:
                        return createCode0Triple( param[0], param[1], param[2], pos );
                }
                break;
            case 1021:
                switch( param.length ) {
                    case 1:
                        // Code 1021 is handled inline with node 1 and the same layout as the
                        // helper families: first argument as fc, second as gc, third as sorto.
                        return createGroupNode( 1, param[0], null, null, new Constant( Integer.valueOf( 0 ), 6, pos ), null, pos );
                    case 2:
                        return createGroupNode( 1, param[0], null, param[1], new Constant( Integer.valueOf( 0 ), 6, pos ), null, pos );
                    case 3:
                        return createGroupNode( 1, param[0], null, param[1], new Constant( Integer.valueOf( 0 ), 6, pos ), param[2], pos );
                }
                break;
            case 1022:
                switch( param.length ) {
                    case 1:
                        return createCode3Single( param[0], pos );
                    case 2:
                        return createCode3Pair( param[0], param[1], pos );
                    case 3:
                        return createCode3Triple( param[0], param[1], param[2], pos );
                }
                break;
            case 1023:
                switch( param.length ) {
                    case 1:
                        return createCode8Single( param[0], pos );
                    case 2:
                        return createCode8Pair( param[0], param[1], pos );
                    case 3:
                        return createCode8Triple( param[0], param[1], param[2], pos );
                }
                break;
            case 1024:
                switch( param.length ) {
                    case 1:
                        return createCode2Single( param[0], pos );
                    case 2:
                        return createCode2Pair( param[0], param[1], pos );
                    case 3:
                        return createCode2Triple( param[0], param[1], param[2], pos );
                }
                break;
            case 1025:
                switch( param.length ) {
                    case 1:
                        return createCode7Single( param[0], pos );
                    case 2:
                        return createCode7Pair( param[0], param[1], pos );
                    case 3:
                        return createCode7Triple( param[0], param[1], param[2], pos );
                }
                break;
            case 1026:
                switch( param.length ) {
                    case 1:
                        return createCode4Single( param[0], pos );
                    case 2:
                        return createCode4Pair( param[0], param[1], pos );
                    case 3:
                        return createCode4Triple( param[0], param[1], param[2], pos );
                }
                break;
            case 1027:
                switch( param.length ) {
                    case 1:
                        return createCode5Single( param[0], pos );
                    case 2:
                        return createCode5Pair( param[0], param[1], pos );
                    case 3:
                        return createCode5Triple( param[0], param[1], param[2], pos );
                }
                break;
            case 1028:
                switch( param.length ) {
                    case 1:
                        return createCode6Single( param[0], pos );
                    case 2:
                        return createCode6Pair( param[0], param[1], pos );
                    case 3:
                        return createCode6Triple( param[0], param[1], param[2], pos );
                }
                break;
            case 1029:
                switch( param.length ) {
                    case 1:
                        return createCode9Single( param[0], pos );
                    case 2:
                        return createCode9Pair( param[0], param[1], pos );
                    case 3:
                        return createCode9Triple( param[0], param[1], param[2], pos );
                }
                break;
            case 1030:
                switch( param.length ) {
                    case 2:
                        return createCode10Pair( param[0], param[1], pos );
                    case 3:
                        return createCode10Triple( param[0], param[1], param[2], pos );
                }
                break;
            case 1031:
                switch( param.length ) {
                    case 2:
                        return createCode11Pair( param[0], param[1], pos );
                    case 3:
                        return createCode11Triple( param[0], param[1], param[2], pos );
                }
                break;
            // With two arguments code 1032 reuses the triple helper with a null third argument, so
            // it differs from the three-argument form only by gc being null.
            case 1032:
                switch( param.length ) {
                    case 2:
                        return createCode12Triple( param[0], param[1], null, pos );
                    case 3:
                        return createCode12Triple( param[0], param[1], param[2], pos );
                    case 4:
                        return createCode12Quad( param[0], param[1], param[2], param[3], pos );
                }
                break;
            case 1033:
                switch( param.length ) {
                    case 1:
                        return createCode13Single( param[0], pos );
                    case 2:
                        return createCode13Pair( param[0], param[1], pos );
                    case 3:
                        return createCode13Triple( param[0], param[1], param[2], pos );
                }
                break;
            // Code 1034 accepts only two or three arguments, and its helpers move the first
            // argument into the diffloc slot.
            case 1034:
                switch( param.length ) {
                    case 2:
                        return createCode14Pair( param[0], param[1], pos );
                    case 3:
                        return createCode14Triple( param[0], param[1], param[2], pos );
                }
                break;
            case 1035:
                switch( param.length ) {
                    case 2:
                        return createCode15Pair( param[0], param[1], pos );
                    case 3:
                        return createCode15Triple( param[0], param[1], param[2], pos );
                    case 4:
                        return createCode15Quad( param[0], param[1], param[2], param[3], pos );
                }
                break;
            case 1036:
                switch( param.length ) {
                    case 2:
                        return createCode16Pair( param[0], param[1], pos );
                    case 3:
                        return createCode16Triple( param[0], param[1], param[2], pos );
                    case 4:
                        return createCode16Quad( param[0], param[1], param[2], param[3], pos );
                }
                break;
            case 1037:
                switch( param.length ) {
                    case 1:
                        return createCode17Single( param[0], pos );
                    case 2:
                        return createCode17Pair( param[0], param[1], pos );
                    case 3:
                        return createCode17Triple( param[0], param[1], param[2], pos );
                }
                break;
            case 1038:
                switch( param.length ) {
                    case 2:
                        return createCode18Pair( param[0], param[1], pos );
                    case 3:
                        return createCode18Triple( param[0], param[1], param[2], pos );
                    case 4:
                        return createCode18Quad( param[0], param[1], param[2], param[3], pos );
                }
                break;
            // Six codes share createGroupPair, which maps each to its own node number; only
            // exactly two arguments are rewritten.
            case 1039:
            case 1040:
            case 1041:
            case 1042:
            case 1043:
            case 1044:
                switch( param.length ) {
                    case 2:
                        return createGroupPair( code, param[0], param[1], pos );
                }
                break;
            // Code 1092 always becomes a four-argument FunctionCall; shorter calls get default
            // values appended by the helpers.
            case 1092:
                switch( param.length ) {
                    case 2:
                        return createDefaultedPair( param[0], param[1], pos );
                    case 3:
                        return createDefaultedTriple( param[0], param[1], param[2], pos );
                    case 4:
                        return createNaryNode( param[0], param[1], param[2], param[3], pos );
                }
                break;
            // Code 1171 is rewritten only with one argument, into node 19 with no gc.
            case 1171:
                switch( param.length ) {
                    case 1:
                        return createCode19Single( param[0], pos );
                }
                break;
        }
        // Null tells createEvaluable that this code and count have no special form.
        return null;
    }

    /**
     * Single-argument forms delegate to the pair form with p1 null, so f(x) builds the same node
     * as f(x, null).
     */
    private static Evaluable createCode4Single( Evaluable p0, SourcePosition pos ) throws ReportException {
        return createCode4Pair( p0, null, pos );
    }

    /**
     * p0 is fc, p1 goes to gc, nth stays null, and diffloc defaults to an integer Constant 0 built
     * with 6 as second constructor argument; nodes 0 to 9, 13 and 17 all use this layout.
     */
    private static Evaluable createCode4Pair( Evaluable p0, Evaluable p1, SourcePosition pos ) throws ReportException {
        return createGroupNode( 4, p0, null, p1, new Constant( Integer.valueOf( 0 ), 6, pos ), null, pos );
    }

    /**
     * Triple forms add p2 as sorto, which createGroupNode requires to be a Constant naming a known
     * group condition.
     */
    private static Evaluable createCode4Triple( Evaluable p0, Evaluable p1, Evaluable p2, SourcePosition pos ) throws ReportException {
        return createGroupNode( 4, p0, null, p1, new Constant( Integer.valueOf( 0 ), 6, pos ), p2, pos );
    }

    private static Evaluable createCode5Single( Evaluable p0, SourcePosition pos ) throws ReportException {
        return createCode5Pair( p0, null, pos );
    }

    private static Evaluable createCode5Pair( Evaluable p0, Evaluable p1, SourcePosition pos ) throws ReportException {
        return createGroupNode( 5, p0, null, p1, new Constant( Integer.valueOf( 0 ), 6, pos ), null, pos );
    }

    private static Evaluable createCode5Triple( Evaluable p0, Evaluable p1, Evaluable p2, SourcePosition pos ) throws ReportException {
        return createGroupNode( 5, p0, null, p1, new Constant( Integer.valueOf( 0 ), 6, pos ), p2, pos );
    }

    private static Evaluable createCode13Single( Evaluable p0, SourcePosition pos ) throws ReportException {
        return createCode13Pair( p0, null, pos );
    }

    private static Evaluable createCode13Pair( Evaluable p0, Evaluable p1, SourcePosition pos ) throws ReportException {
        return createGroupNode( 13, p0, null, p1, new Constant( Integer.valueOf( 0 ), 6, pos ), null, pos );
    }

    private static Evaluable createCode13Triple( Evaluable p0, Evaluable p1, Evaluable p2, SourcePosition pos ) throws ReportException {
        return createGroupNode( 13, p0, null, p1, new Constant( Integer.valueOf( 0 ), 6, pos ), p2, pos );
    }

    private static Evaluable createCode17Single( Evaluable p0, SourcePosition pos ) throws ReportException {
        return createCode17Pair( p0, null, pos );
    }

    private static Evaluable createCode17Pair( Evaluable p0, Evaluable p1, SourcePosition pos ) throws ReportException {
        return createGroupNode( 17, p0, null, p1, new Constant( Integer.valueOf( 0 ), 6, pos ), null, pos );
    }

    private static Evaluable createCode17Triple( Evaluable p0, Evaluable p1, Evaluable p2, SourcePosition pos ) throws ReportException {
        return createGroupNode( 17, p0, null, p1, new Constant( Integer.valueOf( 0 ), 6, pos ), p2, pos );
    }

    /**
     * The pair form delegates with a null p2, leaving gc unset.
     */
    private static Evaluable createCode18Pair( Evaluable p0, Evaluable p1, SourcePosition pos ) throws ReportException {
        return createCode18Triple( p0, p1, null, pos );
    }

    /**
     * Nodes 15, 16 and 18 take the first argument as diffloc and the second as fc, so for f(a, b,
     * c) fc is b, gc is c and diffloc is a.
     */
    private static Evaluable createCode18Triple( Evaluable p0, Evaluable p1, Evaluable p2, SourcePosition pos ) throws ReportException {
        return createGroupNode( 18, p1, null, p2, p0, null, pos );
    }

    /**
     * The quad form additionally passes p3 as sorto.
     */
    private static Evaluable createCode18Quad( Evaluable p0, Evaluable p1, Evaluable p2, Evaluable p3, SourcePosition pos ) throws ReportException {
        return createGroupNode( 18, p1, null, p2, p0, p3, pos );
    }

    private static Evaluable createCode15Pair( Evaluable p0, Evaluable p1, SourcePosition pos ) throws ReportException {
        return createCode15Triple( p0, p1, null, pos );
    }

    private static Evaluable createCode15Triple( Evaluable p0, Evaluable p1, Evaluable p2, SourcePosition pos ) throws ReportException {
        return createGroupNode( 15, p1, null, p2, p0, null, pos );
    }

    private static Evaluable createCode15Quad( Evaluable p0, Evaluable p1, Evaluable p2, Evaluable p3, SourcePosition pos ) throws ReportException {
        return createGroupNode( 15, p1, null, p2, p0, p3, pos );
    }

    private static Evaluable createCode16Pair( Evaluable p0, Evaluable p1, SourcePosition pos ) throws ReportException {
        return createCode16Triple( p0, p1, null, pos );
    }

    private static Evaluable createCode16Triple( Evaluable p0, Evaluable p1, Evaluable p2, SourcePosition pos ) throws ReportException {
        return createGroupNode( 16, p1, null, p2, p0, null, pos );
    }

    private static Evaluable createCode16Quad( Evaluable p0, Evaluable p1, Evaluable p2, Evaluable p3, SourcePosition pos ) throws ReportException {
        return createGroupNode( 16, p1, null, p2, p0, p3, pos );
    }

    private static Evaluable createCode8Single( Evaluable p0, SourcePosition pos ) throws ReportException {
        return createCode8Pair( p0, null, pos );
    }

    private static Evaluable createCode8Pair( Evaluable p0, Evaluable p1, SourcePosition pos ) throws ReportException {
        return createGroupNode( 8, p0, null, p1, new Constant( Integer.valueOf( 0 ), 6, pos ), null, pos );
    }

    private static Evaluable createCode8Triple( Evaluable p0, Evaluable p1, Evaluable p2, SourcePosition pos ) throws ReportException {
        return createGroupNode( 8, p0, null, p1, new Constant( Integer.valueOf( 0 ), 6, pos ), p2, pos );
    }

    private static Evaluable createCode7Single( Evaluable p0, SourcePosition pos ) throws ReportException {
        return createCode7Pair( p0, null, pos );
    }

    private static Evaluable createCode7Pair( Evaluable p0, Evaluable p1, SourcePosition pos ) throws ReportException {
        return createGroupNode( 7, p0, null, p1, new Constant( Integer.valueOf( 0 ), 6, pos ), null, pos );
    }

    private static Evaluable createCode7Triple( Evaluable p0, Evaluable p1, Evaluable p2, SourcePosition pos ) throws ReportException {
        return createGroupNode( 7, p0, null, p1, new Constant( Integer.valueOf( 0 ), 6, pos ), p2, pos );
    }

    private static Evaluable createCode3Single( Evaluable p0, SourcePosition pos ) throws ReportException {
        return createCode3Pair( p0, null, pos );
    }

    private static Evaluable createCode3Pair( Evaluable p0, Evaluable p1, SourcePosition pos ) throws ReportException {
        return createGroupNode( 3, p0, null, p1, new Constant( Integer.valueOf( 0 ), 6, pos ), null, pos );
    }

    private static Evaluable createCode3Triple( Evaluable p0, Evaluable p1, Evaluable p2, SourcePosition pos ) throws ReportException {
        return createGroupNode( 3, p0, null, p1, new Constant( Integer.valueOf( 0 ), 6, pos ), p2, pos );
    }

    private static Evaluable createCode0Single( Evaluable p0, SourcePosition pos ) throws ReportException {
        return createCode0Pair( p0, null, pos );
    }

    private static Evaluable createCode0Pair( Evaluable p0, Evaluable p1, SourcePosition pos ) throws ReportException {
        return createGroupNode( 0, p0, null, p1, new Constant( Integer.valueOf( 0 ), 6, pos ), null, pos );
    }

    private static Evaluable createCode0Triple( Evaluable p0, Evaluable p1, Evaluable p2, SourcePosition pos ) throws ReportException {
        return createGroupNode( 0, p0, null, p1, new Constant( Integer.valueOf( 0 ), 6, pos ), p2, pos );
    }

    private static Evaluable createCode19Single( Evaluable p0, SourcePosition pos ) throws ReportException {
        return createGroupNode( 19, p0, null, null, new Constant( Integer.valueOf( 0 ), 6, pos ), null, pos );
    }

    /**
     * Node 14 likewise moves p0 to diffloc and p1 to fc; with two arguments gc stays null, and
     * there is no sorto form.
     */
    private static Evaluable createCode14Pair( Evaluable p0, Evaluable p1, SourcePosition pos ) throws ReportException {
        return createGroupNode( 14, p1, null, null, p0, null, pos );
    }

    private static Evaluable createCode14Triple( Evaluable p0, Evaluable p1, Evaluable p2, SourcePosition pos ) throws ReportException {
        return createGroupNode( 14, p1, null, p2, p0, null, pos );
    }

    private static Evaluable createCode2Single( Evaluable p0, SourcePosition pos ) throws ReportException {
        return createCode2Pair( p0, null, pos );
    }

    private static Evaluable createCode2Pair( Evaluable p0, Evaluable p1, SourcePosition pos ) throws ReportException {
        return createGroupNode( 2, p0, null, p1, new Constant( Integer.valueOf( 0 ), 6, pos ), null, pos );
    }

    private static Evaluable createCode2Triple( Evaluable p0, Evaluable p1, Evaluable p2, SourcePosition pos ) throws ReportException {
        return createGroupNode( 2, p0, null, p1, new Constant( Integer.valueOf( 0 ), 6, pos ), p2, pos );
    }

    /**
     * Node 12 is the only node that fills nth together with diffloc and sorto; the triple form
     * leaves both diffloc and sorto null.
     */
    private static Evaluable createCode12Quad( Evaluable p0, Evaluable p1, Evaluable p2, Evaluable p3, SourcePosition pos ) throws ReportException {
        return createGroupNode( 12, p0, p1, p2, new Constant( Integer.valueOf( 0 ), 6, pos ), p3, pos );
    }

    private static Evaluable createCode12Triple( Evaluable p0, Evaluable p1, Evaluable p2, SourcePosition pos ) throws ReportException {
        return createGroupNode( 12, p0, p1, p2, null, null, pos );
    }

    /**
     * Nodes 10 and 11 place p1 in nth and never set diffloc or sorto; with both p0 and p1
     * Identifiers the result is an Identifier carrying both names, otherwise a three-argument call
     * with a fresh Constant 0.
     */
    private static Evaluable createCode11Pair( Evaluable p0, Evaluable p1, SourcePosition pos ) throws ReportException {
        return createGroupNode( 11, p0, p1, null, null, null, pos );
    }

    private static Evaluable createCode11Triple( Evaluable p0, Evaluable p1, Evaluable p2, SourcePosition pos ) throws ReportException {
        return createGroupNode( 11, p0, p1, p2, null, null, pos );
    }

    private static Evaluable createCode10Pair( Evaluable p0, Evaluable p1, SourcePosition pos ) throws ReportException {
        return createGroupNode( 10, p0, p1, null, null, null, pos );
    }

    private static Evaluable createCode10Triple( Evaluable p0, Evaluable p1, Evaluable p2, SourcePosition pos ) throws ReportException {
        return createGroupNode( 10, p0, p1, p2, null, null, pos );
    }

    private static Evaluable createCode6Single( Evaluable p0, SourcePosition pos ) throws ReportException {
        return createCode6Pair( p0, null, pos );
    }

    private static Evaluable createCode6Pair( Evaluable p0, Evaluable p1, SourcePosition pos ) throws ReportException {
        return createGroupNode( 6, p0, null, p1, new Constant( Integer.valueOf( 0 ), 6, pos ), null, pos );
    }

    private static Evaluable createCode6Triple( Evaluable p0, Evaluable p1, Evaluable p2, SourcePosition pos ) throws ReportException {
        return createGroupNode( 6, p0, null, p1, new Constant( Integer.valueOf( 0 ), 6, pos ), p2, pos );
    }

    private static Evaluable createCode9Single( Evaluable p0, SourcePosition pos ) throws ReportException {
        return createCode9Pair( p0, null, pos );
    }

    private static Evaluable createCode9Pair( Evaluable p0, Evaluable p1, SourcePosition pos ) throws ReportException {
        return createGroupNode( 9, p0, null, p1, new Constant( Integer.valueOf( 0 ), 6, pos ), null, pos );
    }

    private static Evaluable createCode9Triple( Evaluable p0, Evaluable p1, Evaluable p2, SourcePosition pos ) throws ReportException {
        return createGroupNode( 9, p0, null, p1, new Constant( Integer.valueOf( 0 ), 6, pos ), p2, pos );
    }

    /**
     * The default third and fourth arguments are Constants TRUE and integer 0 built with -1 as
     * second constructor argument, unlike the 6 used for group nodes.
     */
    private static Evaluable createDefaultedPair( Evaluable p0, Evaluable p1, SourcePosition pos ) throws ReportException {
        return createNaryNode( p0, p1, new Constant( Boolean.TRUE, -1, pos ), new Constant( Integer.valueOf( 0 ), -1, pos ), pos );
    }

    /**
     * Only the fourth argument is defaulted here.
     */
    private static Evaluable createDefaultedTriple( Evaluable p0, Evaluable p1, Evaluable p2, SourcePosition pos ) throws ReportException {
        return createNaryNode( p0, p1, p2, new Constant( Integer.valueOf( 0 ), -1, pos ), pos );
    }

    /**
     * Whatever the written argument count, every 1092 node built by these helpers holds exactly
     * four arguments in this order.
     */
    private static Evaluable createNaryNode( Evaluable p0, Evaluable p1, Evaluable p2, Evaluable p3, SourcePosition pos ) throws ReportException {
        return new FunctionCall( 1092, new Evaluable[] { p0, p1, p2, p3 }, pos );
    }

    /**
     * When nth is null and fc is an Identifier not starting with "?", the result is FunctionCall
     * 1020 wrapping one Identifier that carries the name, gname, node, diffloc and cond. A "?"
     * name or a non-Identifier fc gives FunctionCall(node) over fc and diffloc. With nth set and
     * both Identifiers, the result is a 1020 call over an Identifier holding nthName but no
     * diffloc. Otherwise it is FunctionCall(node) over fc, nth and a new Constant 0.
     */
    private static Evaluable createGroupNode( int node, Evaluable fc, Evaluable nth, Evaluable gc, Evaluable diffloc, Evaluable sorto, SourcePosition pos ) throws ReportException {
        // Null fc yields null, which createBuiltIn passes on, sending createEvaluable to its
        // generic FunctionCall path.
        if( fc == null ) {
            return null;
        }
        // cond stays -1 when no sorto is given; a non-Constant sorto is rejected with
        // UnknownGroupCondition before any node is built.
        int cond = -1;
        if( sorto != null ) {
            if( sorto instanceof Constant ) {
                cond = parseGroupCondition( (Constant)sorto );
            } else {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.UnknownGroupCondition, sorto.toString() );
            }
        }
        if( nth == null ) {
            if( fc instanceof Identifier ) {
                String iname = ((Identifier)fc).getValue().toString();
                // A name beginning with "?" is kept as an expression node, and gc and cond are not
                // used for it.
                if( iname.startsWith( "?" ) ) {
                    return new FunctionCall( new Evaluable[] { fc, diffloc }, pos, node );
                }
                String gname = null;
                // gname comes from an Identifier's value, or from toString for any other
                // expression.
                if( gc != null ) {
                    if( gc instanceof Identifier ) {
                        gname = ((Identifier)gc).getValue().toString();
                    } else {
                        gname = gc.toString();
                    }
                }
                // The Identifier keeps fc's own source position when fc is a PositionedNode, else
                // the call position.
                return new FunctionCall( 1020, new Evaluable[] { new Identifier( iname, null, gname, node, fc instanceof PositionedNode ? ((PositionedNode)fc).getPosition() : pos, diffloc, cond ) }, pos );
            } else {
                // invalid parameter usage
                if( gc != null ) {
                    // gc is rejected because only the Identifier path above can carry a group
                    // name; the error points at gc's position when it has one.
                    throw FormulaException.create( ReportErrorCode.GroupNameOrNthNotAllowedHere, gc instanceof PositionedNode ? ((PositionedNode)gc).getPosition() : pos );
                }
                // The cond computed above is not used on this path.
                return new FunctionCall( new Evaluable[] { fc, diffloc }, pos, node );
            }
        }
        // With nth set, diffloc is not used in either branch: the Identifier branch passes null
        // and the other builds a new Constant 0. This Identifier also takes the call position, not
        // fc's.
        if( fc instanceof Identifier && nth instanceof Identifier ) {
            String iname = ((Identifier)fc).getValue().toString();
            String nthName = ((Identifier)nth).getValue().toString();
            String gname = null;
            if( gc != null ) {
                if( gc instanceof Identifier ) {
                    gname = ((Identifier)gc).getValue().toString();
                } else {
                    gname = gc.toString();
                }
            }
            return new FunctionCall( 1020, new Evaluable[] { new Identifier( iname, nthName, gname, node, pos, null, cond ) }, pos );
        } else {
            if( gc != null ) {
                throw FormulaException.create( ReportErrorCode.GroupNameOrNthNotAllowedHere, gc instanceof PositionedNode ? ((PositionedNode)gc).getPosition() : pos );
            }
            return new FunctionCall( new Evaluable[] { fc, nth, new Constant( Integer.valueOf( 0 ), 6, pos ) }, pos, node );
        }
    }

    /**
     * Builds fc twice, once with gc and once without, and wraps both under the original code.
     * Example: code 1041 with Identifiers x and g gives FunctionCall(1041, [1020 over Identifier x
     * with gname g and node 4, 1020 over Identifier x with no gname and node 4]).
     */
    private static Evaluable createGroupPair( int node, Evaluable fc, Evaluable gc, SourcePosition pos ) throws ReportException {
        // Only codes 1039 to 1044 are passed in, and each has a case below mapping it to node 0,
        // 1, 4, 5, 6 or 9.
        int actualNode = 0;
        switch( node ) {
            case 1039: {
                actualNode = 0;
                break;
            }
            case 1040: {
                actualNode = 1;
                break;
            }
            case 1041: {
                actualNode = 4;
                break;
            }
            case 1042: {
                actualNode = 5;
                break;
            }
            case 1043: {
                actualNode = 6;
                break;
            }
            case 1044: {
                actualNode = 9;
                break;
            }
        }
        // a group name is not allowed as second parameter
        if( gc instanceof FunctionCall && ((FunctionCall)gc).getFunctionCode() == 1331 ) {
            // A gc that is a 1331 call, or an Identifier with scope -2, throws AbuseOfGroupName at
            // its position before any node is built.
            throw FormulaException.create( ReportErrorCode.AbuseOfGroupName, ((PositionedNode)gc).getPosition() );
        } else if( gc instanceof Identifier && ((Identifier)gc).getScope() == -2 ) {
            throw FormulaException.create( ReportErrorCode.AbuseOfGroupName, ((PositionedNode)gc).getPosition() );
        }
        // Both nodes share fc, so they are null together, namely when fc is null, and the pair is
        // then null too.
        Evaluable result = createGroupNode( actualNode, fc, null, gc, new Constant( Integer.valueOf( 0 ), 6, pos ), null, pos );
        Evaluable currentField = createGroupNode( actualNode, fc, null, null, new Constant( Integer.valueOf( 0 ), 6, pos ), null, pos );
        if( result != null && currentField != null ) {
            return new FunctionCall( node, new Evaluable[] { result, currentField }, pos );
        }
        return null;
    }

    /**
     * A null sorto or a null text leaves the result at -1.
     */
    private static int parseGroupCondition( Constant sorto ) throws ReportException {
        int cond = -1;
        if( sorto != null && sorto.toString() != null ) {
            // The key is trimmed and lowercased with Locale.ROOT, so case and surrounding spaces
            // do not matter; a key missing from GROUP_CONDITION throws UnknownGroupCondition at
            // the constant's position.
            String key = sorto.toString().toLowerCase( Locale.ROOT ).trim();
            Object val = SignaturesAndMapping.GROUP_CONDITION.get( key );
            if( val == null ) {
                throw FormulaException.create( ReportErrorCode.UnknownGroupCondition, sorto.getPosition(), sorto );
            }
            // The map value is expected to be an Integer and is unboxed as the condition number.
            cond = ((Integer)val).intValue();
        }
        return cond;
    }

    /**
     * Represents a function reference.
     */
    public static class FunctionReference {

        /**
         * type is fixed at construction; only the field matching it is set, while the others keep
         * null or 0.
         */
        private final FunctionType type;

        private int                code;

        private UserFunction       userFunction;

        private List<Signature>    signatures;

        /**
         * Create a reference to a built-in function.
         *
         * @param code the internal code
         */
        public FunctionReference( int code ) {
            // code is the symbol found by SignaturesAndMapping for the lowercased name.
            this.type = FunctionType.buildIn;
            this.code = code;
        }

        /**
         * Create a reference to a user function.
         *
         * @param userFunction the user function
         */
        public FunctionReference( UserFunction userFunction) {
            this.type = FunctionType.userFunction;
            this.userFunction = userFunction;
        }

        /**
         * Create a reference to a java function or field.
         *
         * @param signatures list of signatures
         * @param field if a field (type constant) or a function (type user java function)
         */
        public FunctionReference( List<Signature> signatures, boolean field ) {
            // field true marks Java fields (userConstant) and false Java methods
            // (userJavaFunction); resolve passes the lookup's lists unchanged.
            this.type = field ? FunctionType.userConstant : FunctionType.userJavaFunction;
            this.signatures = signatures;
        }

        /**
         * @return the type
         */
        public FunctionType getType() {
            return type;
        }

        /**
         * @return the internal code
         */
        public int getCode() {
            // Returns 0 for references that are not built-in, since code is never set for them.
            return code;
        }

        /**
         * @return the user function
         */
        public UserFunction getUserFunction() {
            return userFunction;
        }

        /**
         * @return the signatures
         */
        public List<Signature> getSignatures() {
            return signatures;
        }
    }

}
