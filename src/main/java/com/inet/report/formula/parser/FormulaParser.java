package com.inet.report.formula.parser;

import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaVariableMap;
import com.inet.report.formula.FormulaVariableStore;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ast.BinaryOperation;
import com.inet.report.formula.ast.Constant;
import com.inet.report.formula.ast.ExitLoop;
import com.inet.report.formula.ast.FunctionCall;
import com.inet.report.formula.ast.Identifier;
import com.inet.report.formula.ast.LocalVariable;
import com.inet.report.formula.ast.LoopStatement;
import com.inet.report.formula.ast.RangeExpression;
import com.inet.report.formula.ast.Statement2;
import com.inet.report.formula.ast.VariableAccess;
import com.inet.report.formula.ast.VariableAssignment;
import com.inet.report.formula.number.NumberConverter;
import com.inet.report.i18n.ReportErrorCode;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parses the text of a formula in the Crystal syntax or the Basic syntax into a syntax tree.
 */
public class FormulaParser {

    /** the code of the function IIF, used for the if statement */
    private static final int IIF = 1162;

    private final FunctionBuilder builder;

    private final FormulaContext context;

    private final boolean basic;

    private final FormulaVariableMap localVariables;

    private List<Token> tokens;

    private int pos;

    /** false while the start value of a for loop is parsed, whose "to" is no range operator */
    private boolean rangeAllowed = true;

    /**
     * Creates a parser.
     *
     * @param builder the builder of the function calls
     * @param context the context with the global variables, can be null
     * @param syntax the syntax, 1002 for the Basic syntax
     * @param localVariables the map for the local variables of the formula
     */
    public FormulaParser( FunctionBuilder builder, FormulaContext context, int syntax, FormulaVariableMap localVariables ) {
        this.builder = builder;
        this.context = context;
        // Any syntax other than the Basic one is parsed as Crystal.
        this.basic = syntax == FormulaField.SYNTAX_BASIC;
        // A null map is replaced by a new one, so declare and findVariable never see null.
        this.localVariables = localVariables != null ? localVariables : new FormulaVariableMap();
    }

    /**
     * Parse a formula.
     *
     * @param text the formula
     * @return the syntax tree or null for an empty formula
     * @throws ReportException if the formula has a syntax error
     */
    public Evaluable parse( String text ) throws ReportException {
        // tokens and pos are replaced here, so any parse in progress on this instance loses its
        // state.
        tokens = new Lexer( basic ? FormulaField.SYNTAX_BASIC : FormulaField.SYNTAX_CRYSTAL, false ).tokenize( text );
        pos = 0;
        if( basic ) {
            return parseBasicFormula();
        }
        // Leading semicolons are skipped first so that a Crystal formula of only semicolons counts
        // as empty and yields null.
        skipSemicolons();
        if( peek().getType() == Token.EOF ) {
            return null;
        }
        Evaluable result = statements( Token.EOF );
        // Anything left after the last statement, such as two statements without a ';', is
        // reported here.
        expect( Token.EOF );
        return result;
    }

    /**
     * Parse the text of a user function: <code>Function (NumberVar x, StringVar y) body</code>. The parameters are
     * added as local variables.
     *
     * @param text the text of the function
     * @param parameters receives the parameter variables
     * @return the body
     * @throws ReportException if the text has a syntax error
     */
    public Evaluable parseFunction( String text, List<LocalVariable> parameters ) throws ReportException {
        tokens = new Lexer( basic ? FormulaField.SYNTAX_BASIC : FormulaField.SYNTAX_CRYSTAL, false ).tokenize( text );
        pos = 0;
        skipNewlines();
        // In the Basic syntax the function name becomes a local variable that holds the result. It
        // stays null for the Crystal syntax and for a text without the Function header.
        LocalVariable result = null;
        if( peek().is( "function" ) ) {
            next();
            if( basic && peek().getType() == Token.IDENTIFIER ) {
                // in the Basic syntax the result is assigned to the name of the function
                result = declare( next().getText(), 0, LocalVariable.SCOPE_LOCAL );
            }
            expect( '(' );
            // If ')' is missing, the loop reaches EOF, where expect(',') throws, so it cannot run
            // forever.
            while( peek().getType() != ')' ) {
                if( basic ) {
                    // Optional and ByVal are accepted and ignored.
                    peekIs( "optional" );
                    peekIs( "byval" );
                    Token name = expect( Token.IDENTIFIER );
                    int type = 0;
                    if( peekIs( "as" ) ) {
                        type = basicType();
                    }
                    parameters.add( declare( name.getText(), type, LocalVariable.SCOPE_LOCAL ) );
                } else {
                    int type = variableType( next() );
                    if( type < 0 ) {
                        // The error points at the token just consumed, which is not a type
                        // keyword.
                        throw error( tokens.get( pos - 1 ) );
                    }
                    type = typeSuffix( type );
                    Token name = expect( Token.IDENTIFIER );
                    parameters.add( declare( name.getText(), type, LocalVariable.SCOPE_LOCAL ) );
                }
                if( peek().getType() != ')' ) {
                    expect( ',' );
                }
            }
            expect( ')' );
            // The Basic result type is parsed for syntax only and not kept.
            if( basic && peekIs( "as" ) ) {
                basicType();
            }
        }
        if( basic ) {
            Token first = peek();
            Evaluable body = basicBlock( "end" );
            if( result == null ) {
                return body;
            }
            // The body is followed by a read of the result variable, so the function's value is
            // whatever the body assigned to the function name.
            return new Statement2( new Evaluable[] { body, new VariableAccess( result, false, first.getPosition() ) }, first.getPosition() );
        }
        skipSemicolons();
        Evaluable body = statements( Token.EOF );
        expect( Token.EOF );
        return body;
    }

    // ---------------------------------------------------------------- token helpers

    private Token peek() {
        return tokens.get( pos );
    }

    private Token peek( int offset ) {
        // Lookahead beyond the end returns the last token, so two-token checks near the end get no
        // index error.
        return tokens.get( Math.min( pos + offset, tokens.size() - 1 ) );
    }

    private Token next() {
        Token t = tokens.get( pos );
        // Never moves past an EOF token, so repeated reads at the end keep returning it and pos
        // stays a valid index.
        if( t.getType() != Token.EOF ) {
            pos++;
        }
        return t;
    }

    private boolean peekIs( String keyword ) {
        if( peek().is( keyword ) ) {
            next();
            return true;
        }
        return false;
    }

    private boolean peekIs( int type ) {
        if( peek().getType() == type ) {
            next();
            return true;
        }
        return false;
    }

    private Token expect( int type ) throws FormulaParserException {
        Token t = peek();
        if( t.getType() != type ) {
            throw error( t );
        }
        return next();
    }

    private Token expect( String keyword ) throws FormulaParserException {
        Token t = peek();
        if( !t.is( keyword ) ) {
            throw error( t );
        }
        return next();
    }

    private static FormulaParserException error( Token t ) {
        // EOF has no useful text, so the message names the end of the formula.
        String text = t.getType() == Token.EOF ? "end of formula" : t.getText();
        return FormulaParserException.create( ReportErrorCode.FormulaError, false, t, new Object[] { text } );
    }

    private void skipSemicolons() {
        while( peek().getType() == ';' ) {
            next();
        }
    }

    // ---------------------------------------------------------------- Crystal syntax

    /**
     * statements := statement (';' statement)*
     */
    private Evaluable statements( int end ) throws ReportException {
        Token first = peek();
        List<Evaluable> list = new ArrayList<>();
        while( true ) {
            skipSemicolons();
            // Stops at the closing token or EOF without consuming it; the caller expects it.
            if( peek().getType() == end || peek().getType() == Token.EOF ) {
                break;
            }
            list.add( statement() );
            // A statement not followed by ';' ends the sequence, and the caller's expect then
            // reports any further token.
            if( peek().getType() != ';' ) {
                break;
            }
        }
        if( list.isEmpty() ) {
            // An empty sequence, such as "()" or ";;" inside parentheses, has the value
            // Constant.NULL.
            return Constant.NULL;
        }
        if( list.size() == 1 ) {
            return list.get( 0 );
        }
        return new Statement2( list.toArray( new Evaluable[list.size()] ), first.getPosition() );
    }

    private Evaluable statement() throws ReportException {
        Token t = peek();
        if( t.is( "if" ) ) {
            next();
            Evaluable cond = expression();
            expect( "then" );
            // The then part is a single statement, and a nested if in it takes any "else" first,
            // so "else" binds to the innermost if.
            Evaluable thenPart = statement();
            Evaluable elsePart = null;
            if( peekIs( "else" ) ) {
                elsePart = statement();
            }
            // Without an else the third argument is null.
            return new FunctionCall( IIF, new Evaluable[] { cond, thenPart, elsePart }, t.getPosition() );
        }
        if( t.is( "select" ) ) {
            return selectStatement();
        }
        if( t.is( "while" ) ) {
            next();
            Evaluable cond = expression();
            expect( "do" );
            LoopStatement loop = new LoopStatement( LoopStatement.LoopType.WHILE, t.getPosition() );
            loop.setPosition( t.getPosition() );
            loop.setCondition( cond );
            loop.setBody( statement() );
            return loop;
        }
        if( t.is( "do" ) ) {
            next();
            Evaluable body = statement();
            expect( "while" );
            LoopStatement loop = new LoopStatement( LoopStatement.LoopType.DO, t.getPosition() );
            loop.setPosition( t.getPosition() );
            // Kind 2 is also the kind the Basic syntax uses for Do ... Loop While, where the
            // condition is tested after the body.
            loop.setLoopKind( 2 );
            loop.setBody( body );
            loop.setCondition( expression() );
            return loop;
        }
        if( t.is( "for" ) ) {
            next();
            Token name = expect( Token.IDENTIFIER );
            // The loop variable must already be declared in this formula, so an unknown name is an
            // error, unlike in the Basic syntax.
            LocalVariable var = findVariable( name.getText() );
            if( var == null ) {
                throw error( name );
            }
            expect( Token.ASSIGN );
            // forStart keeps "to" from being read as a range operator so that it can end the start
            // value.
            Evaluable init = forStart();
            expect( "to" );
            Evaluable limit = expression();
            // Without Step the increment is the plain number 1.
            Evaluable step = new Constant( NumberConverter.fromDouble( 1, false ), Evaluable.NUMBER, t.getPosition() );
            if( peekIs( "step" ) ) {
                step = expression();
            }
            expect( "do" );
            LoopStatement loop = new LoopStatement( LoopStatement.LoopType.FOR, t.getPosition() );
            loop.setPosition( t.getPosition() );
            loop.setLoopVariable( var );
            loop.setInit( init );
            loop.setLimit( limit );
            loop.setIncrement( step );
            loop.setBody( statement() );
            return loop;
        }
        if( t.is( "exit" ) ) {
            next();
            // The loop word after Exit is optional and is not checked against the enclosing loop.
            if( peek().is( "for" ) || peek().is( "while" ) || peek().is( "do" ) ) {
                next();
            }
            return new ExitLoop( t.getPosition(), false );
        }
        if( isDeclarationStart() ) {
            return declaration();
        }
        return expression();
    }

    private Evaluable selectStatement() throws ReportException {
        Token t = next();
        Evaluable value = expression();
        List<Evaluable> args = new ArrayList<>();
        Evaluable defaultPart = null;
        while( true ) {
            if( peekIs( "case" ) ) {
                List<Evaluable> labels = new ArrayList<>();
                do {
                    labels.add( rangeOrExpression() );
                } while( peekIs( ',' ) );
                expect( ':' );
                Evaluable body = statement();
                Evaluable cond = null;
                for( Evaluable label : labels ) {
                    // Labels of one case are joined by OR, so case 1, 5 to 9 gives value = 1 or
                    // value in 5 to 9.
                    Evaluable c = label instanceof RangeExpression ? new BinaryOperation( BinaryOperation.IN, value, label, t.getPosition() )
                                    : new BinaryOperation( BinaryOperation.EQUAL, value, label, t.getPosition() );
                    cond = cond == null ? c : new BinaryOperation( BinaryOperation.OR, cond, c, t.getPosition() );
                }
                // Conditions and bodies alternate in args. A default is appended last after the
                // constant 2001, wherever it appears, and a second default replaces the first.
                args.add( cond );
                args.add( body );
            } else if( peekIs( "default" ) ) {
                expect( ':' );
                defaultPart = statement();
            } else {
                break;
            }
        }
        if( defaultPart != null ) {
            args.add( new Constant( 2001, t.getPosition() ) );
            args.add( defaultPart );
        }
        // A select with neither a case nor a default is an error.
        if( args.isEmpty() ) {
            throw error( peek() );
        }
        return new FunctionCall( 1164, args.toArray( new Evaluable[args.size()] ), t.getPosition() );
    }

    private boolean isDeclarationStart() {
        Token t = peek();
        if( t.is( "local" ) || t.is( "global" ) || t.is( "shared" ) ) {
            return true;
        }
        // A type keyword counts only when an identifier follows, which needs one token of
        // lookahead.
        return variableType( t ) >= 0 && peek( 1 ).getType() == Token.IDENTIFIER;
    }

    private static int variableType( Token t ) {
        if( !t.isWord() ) {
            return -1;
        }
        // Locale.ROOT keeps the match independent of the default locale.
        switch( t.getText().toLowerCase( Locale.ROOT ) ) {
            case "numbervar":
                return Evaluable.NUMBER;
            case "currencyvar":
                return Evaluable.CURRENCY;
            case "booleanvar":
                return Evaluable.BOOLEAN;
            case "datevar":
                return Evaluable.DATE;
            case "timevar":
                return Evaluable.TIME;
            case "stringvar":
                return Evaluable.STRING;
            case "datetimevar":
                return Evaluable.DATETIME;
            default:
                return -1;
        }
    }

    private int typeSuffix( int type ) {
        // Array must come before Range. Both are bits ORed into the type, as in NumberVar Array
        // Range.
        if( peek().is( "array" ) ) {
            next();
            type |= Evaluable.ARRAY;
        }
        if( peek().is( "range" ) ) {
            next();
            type |= Evaluable.RANGE;
        }
        return type;
    }

    private Evaluable declaration() throws ReportException {
        Token start = peek();
        // Without a scope keyword the variable is global, the same as with "global".
        int scope = LocalVariable.SCOPE_GLOBAL;
        if( peekIs( "local" ) ) {
            scope = LocalVariable.SCOPE_LOCAL;
        } else if( peekIs( "shared" ) ) {
            scope = LocalVariable.SCOPE_SHARED;
        } else {
            peekIs( "global" );
        }
        int type = variableType( next() );
        if( type < 0 ) {
            throw error( tokens.get( pos - 1 ) );
        }
        type = typeSuffix( type );
        Token name = expect( Token.IDENTIFIER );
        LocalVariable var = declare( name.getText(), type, scope );
        if( peekIs( Token.ASSIGN ) ) {
            Evaluable value = expression();
            return new VariableAssignment( var, value, start.getPosition() );
        }
        // Without ":=" the result is a declaring access to the variable.
        return new VariableAccess( var, true, start.getPosition() );
    }

    /**
     * Declare a variable in the map of its scope.
     */
    private LocalVariable declare( String name, int type, int scope ) {
        FormulaVariableMap map = localVariables;
        // Without a context or variable store, global and shared variables go into the local map
        // and get local scope.
        FormulaVariableStore store = context != null ? context.getVariableStore() : null;
        if( store != null && scope == LocalVariable.SCOPE_GLOBAL ) {
            map = store.getGlobalVariables();
        } else if( store != null && scope == LocalVariable.SCOPE_SHARED ) {
            map = store.getSharedVariables();
        }
        String key = name.toLowerCase();
        LocalVariable var = map.get( key );
        // An existing variable is reused unless it has a value type that differs from a non-zero
        // requested type; then a new variable replaces it in the map. Type 0 means untyped and is
        // stored as Integer.MIN_VALUE.
        if( var == null || (var.hasValueType() && var.getValueType( null ) != type && type != 0) ) {
            var = new LocalVariable( key, type == 0 ? Integer.MIN_VALUE : type, store != null ? scope : LocalVariable.SCOPE_LOCAL );
            map.put( key, var );
        }
        // findVariable only searches the local map, so without this a global or shared variable
        // could not be read in this formula.
        if( scope != LocalVariable.SCOPE_LOCAL ) {
            // a global or shared variable is also known by the formula that declares it
            localVariables.put( key, var );
        }
        // The contains check records the current formula only once, even when a variable is
        // declared again.
        if( context != null && context.getCurrentFormula() instanceof com.inet.report.FormulaField
            && !var.getReferencingFields().contains( context.getCurrentFormula() ) ) {
            var.getReferencingFields().add( context.getCurrentFormula() );
        }
        return var;
    }

    private LocalVariable findVariable( String name ) {
        // Only the local map is searched, so a global or shared variable must be declared in this
        // formula before it is used.
        return localVariables.get( name.toLowerCase() );
    }

    /**
     * expression := orExpr, with the assignment "variable := value" on top.
     */
    private Evaluable expression() throws ReportException {
        Token t = peek();
        // Two tokens of lookahead separate an assignment from a plain name. The recursion makes a
        // := b := 1 assign right to left, and an unknown variable before ":=" is an error.
        if( t.getType() == Token.IDENTIFIER && peek( 1 ).getType() == Token.ASSIGN ) {
            LocalVariable var = findVariable( t.getText() );
            if( var == null ) {
                throw error( t );
            }
            next();
            next();
            Evaluable value = expression();
            return new VariableAssignment( var, value, t.getPosition() );
        }
        return orExpr();
    }

    /**
     * The start value of a for loop: an expression whose "to" ends it.
     */
    private Evaluable forStart() throws ReportException {
        rangeAllowed = false;
        // finally restores the flag even when the start value fails to parse.
        try {
            return expression();
        } finally {
            rangeAllowed = true;
        }
    }

    private Evaluable orExpr() throws ReportException {
        Evaluable left = andExpr();
        while( true ) {
            Token t = peek();
            int op;
            // Or, Xor, Eqv and Imp share the lowest level and group to the left, so a or b xor c
            // is (a or b) xor c.
            if( t.is( "or" ) ) {
                op = BinaryOperation.OR;
            } else if( t.is( "xor" ) ) {
                op = BinaryOperation.XOR;
            } else if( t.is( "eqv" ) ) {
                op = BinaryOperation.EQV;
            } else if( t.is( "imp" ) ) {
                op = BinaryOperation.IMP;
            } else {
                return left;
            }
            next();
            left = new BinaryOperation( op, left, andExpr(), t.getPosition() );
        }
    }

    private Evaluable andExpr() throws ReportException {
        Evaluable left = notExpr();
        while( peek().is( "and" ) ) {
            Token t = next();
            left = new BinaryOperation( BinaryOperation.AND, left, notExpr(), t.getPosition() );
        }
        return left;
    }

    private Evaluable notExpr() throws ReportException {
        if( peek().is( "not" ) ) {
            Token t = next();
            // Not binds looser than comparisons, so not a = b is not (a = b).
            return new BinaryOperation( BinaryOperation.NOT, null, notExpr(), t.getPosition() );
        }
        return compareExpr();
    }

    private Evaluable compareExpr() throws ReportException {
        Evaluable left = rangeOrExpression();
        while( true ) {
            Token t = peek();
            int op;
            boolean negate = false;
            switch( t.getType() ) {
                case '=':
                    op = BinaryOperation.EQUAL;
                    break;
                case Token.NOT_EQUAL:
                    op = BinaryOperation.NOT_EQUAL;
                    break;
                case '<':
                    op = BinaryOperation.LESS;
                    break;
                case Token.LESS_EQUAL:
                    op = BinaryOperation.LESS_EQUAL;
                    break;
                case '>':
                    op = BinaryOperation.GREATER;
                    break;
                case Token.GREATER_EQUAL:
                    op = BinaryOperation.GREATER_EQUAL;
                    break;
                default:
                    // Two-token lookahead, so a "not" before any other token is left for the
                    // caller.
                    if( t.is( "not" ) && (peek( 1 ).is( "in" ) || peek( 1 ).is( "like" ) || peek( 1 ).is( "startswith" )) ) {
                        next();
                        negate = true;
                        t = peek();
                    }
                    if( t.is( "in" ) ) {
                        op = BinaryOperation.IN;
                    } else if( t.is( "like" ) ) {
                        op = BinaryOperation.LIKE;
                    } else if( t.is( "startswith" ) ) {
                        op = BinaryOperation.STARTS_WITH;
                    } else {
                        return left;
                    }
            }
            next();
            Evaluable right = rangeOrExpression();
            // Comparisons group to the left, so a < b < c compares the result of a < b with c.
            left = new BinaryOperation( op, left, right, t.getPosition() );
            // "not in", "not like" and "not startswith" become the positive operation wrapped in
            // NOT.
            if( negate ) {
                left = new BinaryOperation( BinaryOperation.NOT, null, left, t.getPosition() );
            }
        }
    }

    /**
     * A concatenation, optionally followed by a range operator, or a range with only one bound.
     */
    private Evaluable rangeOrExpression() throws ReportException {
        Token t = peek();
        if( t.isWord() ) {
            String word = t.getText().toLowerCase( Locale.ROOT );
            switch( word ) {
                case "upfrom":
                case "upfrom_":
                    next();
                    // "upfrom_" and "upto_" set the flag of their only bound; the other bound is
                    // null.
                    return new RangeExpression( concatExpr(), null, word.endsWith( "_" ), false, t.getPosition() );
                case "upto":
                case "upto_":
                    next();
                    return new RangeExpression( null, concatExpr(), false, word.endsWith( "_" ), t.getPosition() );
                default:
            }
        }
        Evaluable left = concatExpr();
        Token op = peek();
        // While a for start value is parsed, "to" is left for the for statement.
        if( rangeAllowed && op.isWord() ) {
            String word = op.getText().toLowerCase( Locale.ROOT );
            if( word.equals( "to" ) || word.equals( "_to" ) || word.equals( "to_" ) || word.equals( "_to_" ) ) {
                next();
                Evaluable right = concatExpr();
                // An underscore before "to" sets the flag for the left bound and one after it the
                // flag for the right bound, so 1 _to 5 sets only the first.
                return new RangeExpression( left, right, word.startsWith( "_" ), word.endsWith( "_" ), t.getPosition() );
            }
        }
        return left;
    }

    private Evaluable concatExpr() throws ReportException {
        Evaluable left = addExpr();
        // & binds looser than + and -, so "a" & 1 + 2 concatenates the sum 3.
        while( peek().getType() == '&' ) {
            Token t = next();
            left = new BinaryOperation( BinaryOperation.CONCAT, left, addExpr(), t.getPosition() );
        }
        return left;
    }

    private Evaluable addExpr() throws ReportException {
        Evaluable left = mulExpr();
        while( peek().getType() == '+' || peek().getType() == '-' ) {
            Token t = next();
            int op = t.getType() == '+' ? BinaryOperation.PLUS : BinaryOperation.MINUS;
            left = new BinaryOperation( op, left, mulExpr(), t.getPosition() );
        }
        return left;
    }

    private Evaluable mulExpr() throws ReportException {
        Evaluable left = unary();
        while( true ) {
            Token t = peek();
            int op;
            switch( t.getType() ) {
                case '*':
                    op = BinaryOperation.MULTIPLY;
                    break;
                case '/':
                    op = BinaryOperation.DIVIDE;
                    break;
                case '\\':
                    op = BinaryOperation.INT_DIVIDE;
                    break;
                case '%':
                    op = BinaryOperation.PERCENT;
                    break;
                default:
                    if( t.is( "mod" ) ) {
                        op = BinaryOperation.MOD;
                    } else {
                        return left;
                    }
            }
            next();
            left = new BinaryOperation( op, left, unary(), t.getPosition() );
        }
    }

    /**
     * The power operator, right associative; its operands may be negated: -2 ^ 2 is 4.
     */
    private Evaluable unary() throws ReportException {
        Evaluable left = negation();
        if( peek().getType() == '^' ) {
            Token t = next();
            // Right associative, so 2 ^ 3 ^ 2 is 2 ^ 9 = 512. The exponent may itself be negated,
            // as in 2 ^ -1.
            return new BinaryOperation( BinaryOperation.POWER, left, unary(), t.getPosition() );
        }
        return left;
    }

    private Evaluable negation() throws ReportException {
        Token t = peek();
        if( t.getType() == '-' ) {
            next();
            // Unary minus is a MINUS with a null left operand. Unary plus is dropped, so +-3 is
            // -3.
            return new BinaryOperation( BinaryOperation.MINUS, null, negation(), t.getPosition() );
        }
        if( t.getType() == '+' ) {
            next();
            return negation();
        }
        return postfix();
    }

    private Evaluable postfix() throws ReportException {
        Evaluable value = primary();
        // Subscripts chain, as in a[1][2], and an index may be a range.
        while( peek().getType() == '[' ) {
            Token t = next();
            Evaluable index = rangeOrExpression();
            expect( ']' );
            value = new BinaryOperation( BinaryOperation.SUBSCRIPT, value, index, t.getPosition() );
        }
        return value;
    }

    private Evaluable primary() throws ReportException {
        Token t = next();
        switch( t.getType() ) {
            case Token.NUMBER:
                return new Constant( NumberConverter.fromDouble( Double.parseDouble( t.getText() ), false ), Evaluable.NUMBER, t.getPosition() );
            case Token.CURRENCY:
                // The first character of a currency token is dropped before parsing, and the value
                // gets the currency flag.
                return new Constant( NumberConverter.fromDouble( Double.parseDouble( t.getText().substring( 1 ) ), true ), Evaluable.CURRENCY, t.getPosition() );
            case Token.STRING: {
                String text = t.getText();
                char quote = text.charAt( 0 );
                // The quotes are stripped and a doubled quote of the same kind becomes one, so
                // 'it''s' gives it's. A doubled character of the other quote kind stays as it is.
                String value = text.substring( 1, text.length() - 1 ).replace( "" + quote + quote, "" + quote );
                return new Constant( value, Evaluable.STRING, t.getPosition() );
            }
            case Token.DATETIME:
                return dateLiteral( t );
            case Token.FIELD:
                // The first and last characters, the field delimiters, are dropped, keeping the
                // inner name.
                return new Identifier( t.getText().substring( 1, t.getText().length() - 1 ), t.getPosition() );
            case '(': {
                // In the Crystal syntax parentheses hold a statement sequence, so (x := 1; x + 1)
                // is a value. In the Basic syntax they hold only one expression.
                Evaluable inner = basic ? expression() : statements( ')' );
                expect( ')' );
                return inner;
            }
            case '[': {
                // Elements may be ranges, [] gives an empty array, and a comma right before ']' is
                // accepted.
                List<Evaluable> elements = new ArrayList<>();
                while( peek().getType() != ']' ) {
                    elements.add( rangeOrExpression() );
                    if( peek().getType() != ']' ) {
                        expect( ',' );
                    }
                }
                expect( ']' );
                return new Constant( elements.toArray( new Evaluable[elements.size()] ), t.getPosition() );
            }
            case Token.KEYWORD:
                // next() has advanced past this keyword, so pos-- puts it back and statement()
                // parses the whole if or select.
                if( !basic && (t.is( "if" ) || t.is( "select" )) ) {
                    // an if or select statement as value, e.g. x := if a then 1 else 2
                    pos--;
                    return statement();
                }
                throw error( t );
            case Token.IDENTIFIER:
                // Same step back as for a keyword token, since next() advanced past this
                // identifier too.
                if( !basic && (t.is( "if" ) || t.is( "select" )) ) {
                    // an if or select statement as value, e.g. x := if a then 1 else 2
                    pos--;
                    return statement();
                }
                return name( t );
            default:
                throw error( t );
        }
    }

    private Evaluable name( Token t ) throws ReportException {
        String name = t.getText();
        LocalVariable var = findVariable( name );
        // A known variable wins over a function of the same name unless a '(' follows. In the
        // Crystal syntax a variable followed by '(' is resolved as a function.
        if( var != null && peek().getType() != '(' ) {
            return new VariableAccess( var, false, t.getPosition() );
        }
        if( var != null && basic ) {
            // in the Basic syntax the parentheses after a variable are the subscript of an array
            Token open = next();
            Evaluable index = rangeOrExpression();
            expect( ')' );
            return new BinaryOperation( BinaryOperation.SUBSCRIPT, new VariableAccess( var, false, t.getPosition() ), index, open.getPosition() );
        }
        FunctionBuilder.FunctionReference ref = builder.resolve( name );
        if( ref == null ) {
            throw error( t );
        }
        Evaluable[] args = null;
        if( peek().getType() == '(' ) {
            next();
            List<Evaluable> list = new ArrayList<>();
            while( peek().getType() != ')' ) {
                list.add( argument() );
                if( peek().getType() != ')' ) {
                    expect( ',' );
                }
            }
            expect( ')' );
            args = list.toArray( new Evaluable[list.size()] );
        }
        // Empty parentheses after a built-in function with a code of 2000 or more count as no
        // argument list, so f() builds the same call as f.
        if( args != null && args.length == 0 && ref.getType() == FunctionBuilder.FunctionType.buildIn && ref.getCode() >= 2000 ) {
            args = null;
        }
        Evaluable result = builder.createEvaluable( ref, args, t );
        if( result == null ) {
            throw error( t );
        }
        return result;
    }

    private Evaluable argument() throws ReportException {
        Token t = peek();
        // Only an identifier followed by ":=" starts an assignment. Any other argument is an
        // or-expression, so declarations and statements cannot be arguments.
        if( t.getType() == Token.IDENTIFIER && peek( 1 ).getType() == Token.ASSIGN ) {
            return expression();
        }
        return rangeOrCompare();
    }

    private Evaluable rangeOrCompare() throws ReportException {
        return orExpr();
    }

    private static Evaluable dateLiteral( Token t ) throws FormulaParserException {
        // Drops the delimiter characters around the literal and the surrounding blanks.
        String text = t.getText().substring( 1, t.getText().length() - 1 ).trim();
        java.util.Date value = null;
        int type = Evaluable.DATETIME;
        try {
            // A value the java.sql parsers reject with IllegalArgumentException falls back to the
            // looser parsers below.
            if( text.matches( "\\d{4}-\\d{1,2}-\\d{1,2}" ) ) {
                value = java.sql.Date.valueOf( text );
                type = Evaluable.DATE;
            } else if( text.matches( "\\d{1,2}:\\d{2}(:\\d{2})?" ) ) {
                // Time.valueOf needs seconds, so "9:30" becomes "9:30:00".
                value = Time.valueOf( text.length() <= 5 ? text + ":00" : text );
                type = Evaluable.TIME;
            } else if( text.matches( "\\d{4}-\\d{1,2}-\\d{1,2}[ T]\\d{1,2}:\\d{2}(:\\d{2}(\\.\\d+)?)?" ) ) {
                String s = text.replace( 'T', ' ' );
                // A single colon means no seconds, which Timestamp.valueOf requires, so ":00" is
                // appended. The 'T' separator is replaced first because valueOf only accepts a
                // space.
                if( s.indexOf( ':' ) == s.lastIndexOf( ':' ) ) {
                    s += ":00";
                }
                value = Timestamp.valueOf( s );
            }
        } catch( IllegalArgumentException e ) {
            value = null;
        }
        if( value == null ) {
            java.util.Date parsed = com.inet.report.formula.ast.FunctionCall.parseAnyDate( text, Locale.US );
            if( parsed == null ) {
                parsed = parseLocaleDate( text );
            }
            if( parsed == null ) {
                throw error( t );
            }
            value = parsed;
            // Only a java.sql.Date result is typed as a date; any other parsed value counts as a
            // date-time.
            type = value instanceof java.sql.Date ? Evaluable.DATE : Evaluable.DATETIME;
        }
        return new Constant( value, type, t.getPosition() );
    }

    private static java.util.Date parseLocaleDate( String text ) {
        String[] patterns = { "M/d/yyyy h:mm:ss a", "M/d/yyyy H:mm:ss", "M/d/yyyy H:mm", "M/d/yyyy", "d.M.yyyy H:mm:ss", "d.M.yyyy", "MMM d, yyyy",
                              "MMMM d, yyyy", "yyyy/M/d" };
        for( String pattern : patterns ) {
            // A new format is made per pattern and call, since SimpleDateFormat keeps state while
            // parsing.
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat( pattern, Locale.US );
            // Non-lenient parsing rejects out-of-range parts such as month 13 instead of rolling
            // them over.
            format.setLenient( false );
            java.text.ParsePosition p = new java.text.ParsePosition( 0 );
            java.util.Date d = format.parse( text, p );
            // The whole text must be consumed; otherwise a pattern could match a prefix and drop
            // the rest.
            if( d != null && p.getIndex() == text.length() ) {
                // Patterns with an hour field give a Timestamp and the others a java.sql.Date,
                // which dateLiteral types as DATETIME and DATE.
                return pattern.contains( "H" ) || pattern.contains( "h" ) ? new Timestamp( d.getTime() ) : new java.sql.Date( d.getTime() );
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- Basic syntax

    private void skipNewlines() {
        // In the Basic syntax ':' separates statements on one line, like a newline.
        while( peek().getType() == Token.NEWLINE || peek().getType() == ':' ) {
            next();
        }
    }

    private Evaluable parseBasicFormula() throws ReportException {
        // The implicit variable "formula" is declared before the body so that assignments to it
        // resolve. The value of the formula is read from it after the body.
        LocalVariable formula = declare( "formula", 0, LocalVariable.SCOPE_LOCAL );
        Token first = peek();
        Evaluable body = basicBlock( null );
        expect( Token.EOF );
        // An empty top-level block gives null, so an empty Basic formula yields null like an empty
        // Crystal one.
        if( body == null ) {
            return null;
        }
        return new Statement2( new Evaluable[] { body, new VariableAccess( formula, false, first.getPosition() ) }, first.getPosition() );
    }

    /**
     * Parse statements up to one of the end keywords (not consumed) or the end of the formula.
     */
    private Evaluable basicBlock( String... endKeywords ) throws ReportException {
        Token first = peek();
        List<Evaluable> list = new ArrayList<>();
        while( true ) {
            skipNewlines();
            Token t = peek();
            if( t.getType() == Token.EOF ) {
                break;
            }
            boolean end = false;
            // The end keyword is not consumed. EOF also ends the block, and the caller's expect
            // then reports the end of the formula.
            if( endKeywords != null ) {
                for( String k : endKeywords ) {
                    if( k != null && t.is( k ) ) {
                        end = true;
                    }
                }
            }
            if( end ) {
                break;
            }
            list.add( basicStatement() );
        }
        if( list.isEmpty() ) {
            // basicBlock(null) passes a null array, which marks the top level, and an empty top
            // level gives null. An empty nested block gives Constant.NULL instead.
            return endKeywords == null || endKeywords.length == 0 || endKeywords[0] == null ? null : Constant.NULL;
        }
        if( list.size() == 1 ) {
            return list.get( 0 );
        }
        return new Statement2( list.toArray( new Evaluable[list.size()] ), first.getPosition() );
    }

    private int basicType() throws ReportException {
        Token t = expect( Token.IDENTIFIER );
        int type;
        switch( t.getText().toLowerCase( Locale.ROOT ) ) {
            // Number, Double, Integer and Long all map to NUMBER. An array is marked by
            // parentheses after the name, not here.
            case "number":
            case "double":
            case "integer":
            case "long":
                type = Evaluable.NUMBER;
                break;
            case "currency":
                type = Evaluable.CURRENCY;
                break;
            case "boolean":
                type = Evaluable.BOOLEAN;
                break;
            case "date":
                type = Evaluable.DATE;
                break;
            case "time":
                type = Evaluable.TIME;
                break;
            case "string":
                type = Evaluable.STRING;
                break;
            case "datetime":
                type = Evaluable.DATETIME;
                break;
            default:
                throw error( t );
        }
        if( peekIs( "range" ) ) {
            type |= Evaluable.RANGE;
        }
        return type;
    }

    private Evaluable basicStatement() throws ReportException {
        Token t = peek();
        if( t.is( "dim" ) || t.is( "local" ) || t.is( "global" ) || t.is( "shared" ) ) {
            next();
            // Dim declares a local variable, the same as Local.
            int scope = t.is( "global" ) ? LocalVariable.SCOPE_GLOBAL : t.is( "shared" ) ? LocalVariable.SCOPE_SHARED : LocalVariable.SCOPE_LOCAL;
            List<Evaluable> decls = new ArrayList<>();
            do {
                Token name = expect( Token.IDENTIFIER );
                boolean array = false;
                if( peekIs( '(' ) ) {
                    if( peek().getType() != ')' ) {
                        // The size between the parentheses is parsed for syntax and not kept.
                        expression();
                    }
                    expect( ')' );
                    array = true;
                }
                int type = 0;
                if( peekIs( "as" ) ) {
                    type = basicType();
                }
                // The array bit is only added to a typed declaration; an untyped array stays type
                // 0.
                if( array && type != 0 ) {
                    type |= Evaluable.ARRAY;
                }
                decls.add( new VariableAccess( declare( name.getText(), type, scope ), true, name.getPosition() ) );
            } while( peekIs( ',' ) );
            return decls.size() == 1 ? decls.get( 0 ) : new Statement2( decls.toArray( new Evaluable[decls.size()] ), t.getPosition() );
        }
        if( t.is( "if" ) ) {
            return basicIf();
        }
        if( t.is( "select" ) ) {
            next();
            expect( "case" );
            Evaluable value = expression();
            List<Evaluable> args = new ArrayList<>();
            while( true ) {
                skipNewlines();
                if( peek().is( "end" ) ) {
                    next();
                    expect( "select" );
                    break;
                }
                expect( "case" );
                if( peekIs( "else" ) ) {
                    // Case Else adds the constant 2001 as its condition, and the pairs keep their
                    // source order.
                    args.add( new Constant( 2001, t.getPosition() ) );
                } else {
                    Evaluable cond = null;
                    do {
                        Evaluable c;
                        if( peekIs( "is" ) ) {
                            Token op = next();
                            // Any operator other than <, >, <=, >= and <> gives EQUAL, as in Case
                            // Is = 5. The operand is a concatenation, so it cannot contain a
                            // comparison.
                            int o = op.getType() == '<' ? BinaryOperation.LESS : op.getType() == '>' ? BinaryOperation.GREATER
                                            : op.getType() == Token.LESS_EQUAL ? BinaryOperation.LESS_EQUAL
                                                            : op.getType() == Token.GREATER_EQUAL ? BinaryOperation.GREATER_EQUAL
                                                                            : op.getType() == Token.NOT_EQUAL ? BinaryOperation.NOT_EQUAL : BinaryOperation.EQUAL;
                            c = new BinaryOperation( o, value, concatExpr(), op.getPosition() );
                        } else {
                            Evaluable label = rangeOrExpression();
                            c = new BinaryOperation( label instanceof RangeExpression ? BinaryOperation.IN : BinaryOperation.EQUAL, value, label, t.getPosition() );
                        }
                        cond = cond == null ? c : new BinaryOperation( BinaryOperation.OR, cond, c, t.getPosition() );
                    } while( peekIs( ',' ) );
                    args.add( cond );
                }
                // A case block ends at the next Case or at End.
                args.add( basicBlock( "case", "end" ) );
            }
            return new FunctionCall( 1164, args.toArray( new Evaluable[args.size()] ), t.getPosition() );
        }
        if( t.is( "for" ) ) {
            next();
            Token name = expect( Token.IDENTIFIER );
            LocalVariable var = findVariable( name.getText() );
            if( var == null ) {
                // Unlike in the Crystal syntax, an unknown loop variable is declared as a local
                // number.
                var = declare( name.getText(), Evaluable.NUMBER, LocalVariable.SCOPE_LOCAL );
            }
            expect( '=' );
            Evaluable init = forStart();
            expect( "to" );
            Evaluable limit = expression();
            Evaluable step = new Constant( NumberConverter.fromDouble( 1, false ), Evaluable.NUMBER, t.getPosition() );
            if( peekIs( "step" ) ) {
                step = expression();
            }
            Evaluable body = basicBlock( "next" );
            expect( "next" );
            // The name after Next is optional and is only consumed when it matches the loop
            // variable, ignoring case.
            if( peek().getType() == Token.IDENTIFIER && peek().getText().equalsIgnoreCase( name.getText() ) ) {
                next();
            }
            LoopStatement loop = new LoopStatement( LoopStatement.LoopType.FOR, t.getPosition() );
            loop.setPosition( t.getPosition() );
            loop.setLoopVariable( var );
            loop.setInit( init );
            loop.setLimit( limit );
            loop.setIncrement( step );
            loop.setBody( body );
            return loop;
        }
        if( t.is( "while" ) ) {
            next();
            Evaluable cond = expression();
            Evaluable body = basicBlock( "wend" );
            expect( "wend" );
            LoopStatement loop = new LoopStatement( LoopStatement.LoopType.WHILE, t.getPosition() );
            loop.setPosition( t.getPosition() );
            loop.setCondition( cond );
            loop.setBody( body );
            return loop;
        }
        if( t.is( "do" ) ) {
            next();
            // Kinds are 0 for Do While, 1 for Do Until, 2 for Loop While and 3 for Loop Until. A
            // Do without a leading condition must end in Loop While or Loop Until.
            int kind = -1;
            Evaluable cond = null;
            if( peekIs( "while" ) ) {
                kind = 0;
                cond = expression();
            } else if( peekIs( "until" ) ) {
                kind = 1;
                cond = expression();
            }
            Evaluable body = basicBlock( "loop" );
            expect( "loop" );
            if( kind < 0 ) {
                if( peekIs( "while" ) ) {
                    kind = 2;
                } else {
                    expect( "until" );
                    kind = 3;
                }
                cond = expression();
            }
            LoopStatement loop = new LoopStatement( LoopStatement.LoopType.DO, t.getPosition() );
            loop.setPosition( t.getPosition() );
            loop.setLoopKind( kind );
            loop.setCondition( cond );
            loop.setBody( body );
            return loop;
        }
        if( t.is( "exit" ) ) {
            next();
            // Exit For, Exit While and Exit Do give the same ExitLoop. Any other word after Exit
            // is consumed unchecked and gives the flag true.
            if( peek().is( "for" ) || peek().is( "while" ) || peek().is( "do" ) ) {
                next();
                return new ExitLoop( t.getPosition(), false );
            }
            // Exit Function: not supported in a formula
            next();
            return new ExitLoop( t.getPosition(), true );
        }
        // '=' at the start of a statement assigns only to a known variable. Otherwise the line is
        // parsed as an expression, where '=' compares.
        if( t.getType() == Token.IDENTIFIER && peek( 1 ).getType() == '=' ) {
            LocalVariable var = findVariable( t.getText() );
            if( var != null ) {
                next();
                next();
                return new VariableAssignment( var, expression(), t.getPosition() );
            }
        }
        if( t.getType() == Token.IDENTIFIER && peek( 1 ).getType() == '(' ) {
            LocalVariable var = findVariable( t.getText() );
            if( var != null ) {
                // assignment to an array element is not supported, read it as expression
                return expression();
            }
        }
        return expression();
    }

    private Evaluable basicIf() throws ReportException {
        Token t = next();
        Evaluable cond = expression();
        expect( "then" );
        // Anything but a newline or EOF after Then makes a single-line if, with one statement per
        // branch and no End If.
        if( peek().getType() != Token.NEWLINE && peek().getType() != Token.EOF ) {
            // single line if
            Evaluable thenPart = basicStatement();
            Evaluable elsePart = null;
            if( peekIs( "else" ) ) {
                elsePart = basicStatement();
            }
            return new FunctionCall( IIF, new Evaluable[] { cond, thenPart, elsePart }, t.getPosition() );
        }
        Evaluable thenPart = basicBlock( "else", "elseif", "end" );
        Evaluable elsePart = null;
        // ElseIf recurses with the ElseIf token read as its If. The nested call consumes the
        // closing End If, so this call returns without expecting it.
        if( peek().is( "elseif" ) ) {
            elsePart = basicIf();
            return new FunctionCall( IIF, new Evaluable[] { cond, thenPart, elsePart }, t.getPosition() );
        }
        if( peekIs( "else" ) ) {
            // Else followed by If on the same line chains the same way as ElseIf.
            if( peek().is( "if" ) ) {
                elsePart = basicIf();
                return new FunctionCall( IIF, new Evaluable[] { cond, thenPart, elsePart }, t.getPosition() );
            }
            elsePart = basicBlock( "end" );
        }
        expect( "end" );
        expect( "if" );
        return new FunctionCall( IIF, new Evaluable[] { cond, thenPart, elsePart }, t.getPosition() );
    }
}
