package com.inet.report.formula.ast;

import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.RichTextLayouter;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.javafunctions.JSONBasedSignature;
import com.inet.report.formula.javafunctions.MethodBasedSignature;
import com.inet.report.formula.javafunctions.Signature;
import com.inet.report.formula.number.NumberConverter;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.i18n.ReportErrorCode;

import java.awt.Color;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Node Represents the call to a user defined function
 */
public class UserFunctionNode extends FormulaNode
{
    private ArrayList<Signature> signatures;

    private static final Map<Class<?>, Class<?>> primitiveToWrapper = new HashMap<Class<?>, Class<?>>()
    {
        {
            put( byte.class, Byte.class );
            put( short.class, Short.class );
            put( int.class, Integer.class );
            put( long.class, Long.class );
            put( float.class, Float.class );
            put( double.class, Double.class );
            put( boolean.class, Boolean.class );
            put( char.class, Character.class );
        }
    };

    private Evaluable[] arguments;

    private int[] argumentTypes;

    /**
     * Flag whether the argument types are already resolved
     */
    private boolean initialized = false;

    /**
     * The static chosen signature. This will be set if a matching signature was found without ambiguous arguments.
     */
    private Signature selectedSignature;

    /**
     * The best matching signature found by the value type check.
     */
    private Signature fallbackSignature;

    /**
     * Score of the best matching argument list
     */
    private int bestScore = -1;

    /**
     * Creates an usage for the user method
     * 
     * @param sig the signature (method)
     * @param arguments the arguments evaluables
     * @param position the position
     * @throws ReportException thrown if a error occurs
     */
    public UserFunctionNode( List<Signature> sig, Evaluable[] arguments, SourcePosition position )
        throws ReportException
    {
        super( position );
        this.signatures = new ArrayList<Signature>();

        // A null argument list is treated as a call with no arguments, so the arrays are never
        // null after construction.
        if( arguments == null )
        {
            this.arguments = new Evaluable[0];
            this.argumentTypes = new int[0];
        }
        else
        {
            this.arguments = arguments;
            argumentTypes = new int[arguments.length];
        }
        // Only signatures whose parameter count equals the argument count are kept; if none
        // remain, the error names the first given signature.
        if( sig.size() > 0 )
        {
            for( Signature s : sig )
            {
                // A signature with null parameter types counts as taking zero parameters.
                int pl = s.getParameterTypes() != null ? s.getParameterTypes().length : 0;
                if( pl == this.arguments.length )
                {
                    signatures.add( s );
                }
            }
            if( signatures.size() == 0 )
            {
                throw FormulaParserException.create( ReportErrorCode.IncorrectNumberOfParameters, false, null,
                                                     new Object[] { sig.get( 0 ).getName() } );
            }
        }
        else
        {
            // With an empty list the error is only logged and the node is built with no
            // signatures, so later calls to signatures.get(0) would fail.
            BaseUtils.error( new ReportException( "No Methods provided for user defined function" + position, 40 ) );
        }
    }

    /**
     * For copy flow
     */
    private UserFunctionNode()
    {
        super();
    }

    /**
     * Converts a value type code to java class.
     * 
     * @param paramType the value type code
     * @return the class or null for void
     * @throws ReportException if the value type is unknown
     */
    private static Class<?> typeCodeToClass( int paramType )
        throws ReportException
    {
        Class<?> pc = null;
        // The mask drops bits outside the base type codes, so array and range flags in 0x100 and
        // 0x80 are applied after the base class is chosen.
        switch( paramType & 0x0C1F )
        {
            case 8:
                pc = Boolean.class;
                break;
            case 11:
                pc = String.class;
                break;
            case 9:
                pc = Date.class;
                break;
            case 10:
                pc = Time.class;
                break;
            case 6:
                pc = Number.class;
                break;
            case 1024:
                pc = Object.class;
                break;
            case 14:
                pc = byte[].class;
                break;
            case 7:
                pc = Currency.class;
                break;
            case 15:
                pc = Timestamp.class;
                break;
            case 2048:
                // The void code maps to null and skips the array and range flags.
                return null;
            default:
                throw new ReportException( "Unknown value type: " + paramType, 190 );
        }
        // The array flag wraps the base class in a one-dimensional array class, for example Number
        // becomes Number[].
        if( ( paramType & 0x100 ) != 0 )
        {
            pc = Array.newInstance( pc, 1 ).getClass();
        }
        // The range flag is checked last, so it overrides the array flag and always yields
        // FormulaRange.
        if( ( paramType & 0x80 ) != 0 )
        {
            pc = FormulaRange.class;
        }
        return pc;
    }

    @Override
    public Object eval( FormulaContext context )
        throws ReportException
    {

        // Type resolution failures are swallowed so a call can still proceed with argument types
        // left at their defaults; initialized is set in any case so resolution is tried only once.
        try
        {
            resolveArgumentTypes( context );
        }
        catch( ReportException e )
        {
            // ignore here
        }
        finally
        {
            initialized = true;
        }

        // ==== Evaluate the arguments
        Object[] params = evaluateArguments( context );
        // ==== Retrieve the signature to use
        Signature signature = selectedSignature; // static resolution available?
        // Environment instances are fetched once per evaluation and reused for both signature
        // selection and injection.
        Map<Class<?>, Object> injectInstances = context.getEnvironmentInstances(); // static set of environment instances
        if( signature == null )
        {
            // solution at evaluation time when dynamic types are involved
            signature = selectSignature( params, injectInstances );
        }

        // Values are converted to the chosen signature's parameter classes; null values stay null
        // and reach the method unchanged.
        if( params.length > 0 )
        {
            Class<?>[] types = signature.getParameterClasses();

            if( types != null )
            {
                for( int f = 0; f < params.length; f++ )
                {
                    if( params[f] != null )
                    {
                        params[f] = convertArgument( params[f], types[f] );
                    }
                }

            }
        }
        try
        {
            // ==== set environment instances
            if( signature instanceof MethodBasedSignature )
            {
                final MethodBasedSignature mSig = (MethodBasedSignature)signature;
                // A second lookup is made only when the signature needs inject types and the first
                // lookup gave null.
                if( mSig.getInjectTypes() != null && injectInstances == null )
                {
                    // Environment instances were not determined, try it again.
                    injectInstances = context.getEnvironmentInstances();
                }
                // The inject instances are stored on the shared signature object right before
                // invoke, so the two steps must stay adjacent.
                mSig.setInjectInstances( injectInstances );
            }
            // ==== call the function
            Object result = signature.invoke( params );
            // Primitive array results are boxed so formula code can treat them as Object arrays.
            return toObjectArray( result );
        }
        catch( IllegalArgumentException iex )
        {
            BaseUtils.error( iex );
            throw new ReportException( "Incorrect parameter type in parameters of function '" + signature.getName()
                + "' at position " + getPosition(), 41 );
        }
        catch( IllegalAccessException ila )
        {
            BaseUtils.error( ila );
            throw new ReportException( "Cannot call user function '" + signature.getName() + "' at position "
                + getPosition(), 41 );
        }
        catch( InvocationTargetException ite )
        {
            BaseUtils.error( ite );
            throw new ReportException( "Exception in user function '" + signature.getName() + "': "
                + StringFunctions.getUserFriendlyErrorMessage( ite.getCause() ) + ", at position " + getPosition(), 41 );
        }
        catch( InstantiationException isex )
        {
            BaseUtils.error( isex );
            throw new ReportException( "Cannot call user function '" + signature.getName()
                + "', the definining class has no default constructor, at position " + getPosition(), 41 );
        }
    }

    /**
     * Selects the best matching signature of the signatures.
     * @param params all parameters
     * @param injectInstances all available environment instances, managed in this report.
     * @return the signature, never <code>null</code>
     * @throws ReportException if no matching signature is available.
     */
    private Signature selectSignature( Object[] params, Map<Class<?>, Object> injectInstances )
        throws ReportException
    {
        // Starts from the candidate found by the value type check in getValueType, or the first
        // signature if that never ran; it is reported in errors when nothing matches.
        Signature selectedSignature = fallbackSignature != null ? fallbackSignature : signatures.get( 0 );

        int score = bestScore;
        int incompletescore = 0;
        int badParam = 0;
        // If the static check already reached a score equal to the argument count, a match is
        // assumed before the loop; new candidates then need a strictly higher score or a tie with
        // more inject types.
        boolean matchFound = score == argumentTypes.length;
        boolean hasAbgiguousParam = false;
        boolean hasUnavailableEnvironment = false;
        for( Signature s : signatures )
        {
            // 5 is the full match score; each parameter can only lower it via Math.min, so a
            // signature's score is its worst parameter.
            int currentScore = 5;
            Class<?>[] types = s.getParameterClasses();
            final int pc = types != null ? types.length : 0;
            // Only signatures without parameters are compared by inject score; more satisfied
            // environment dependencies win, and ties go to the later signature.
            if( pc == 0 && params.length == 0 )
            {
                // no parameters for method, but has environment parameters?
                int injectScore = getInjectScore( s, injectInstances );
                // A negative inject score means a required environment instance is missing; it is
                // reported only if no valid signature was seen yet.
                if( injectScore < 0 )
                {
                    if( score < 0 )
                    {
                        // no signature valid so far
                        hasUnavailableEnvironment = true;
                    }
                    continue;
                }
                if( injectScore >= incompletescore )
                {
                    score = currentScore;
                    incompletescore = injectScore;
                    selectedSignature = s;
                }
                hasUnavailableEnvironment = false; // we have at least one valid signature.
                matchFound = true;
                continue;
            }
            if( types == null )
            {
                continue;
            }
            for( int f = 0; f < pc; f++ )
            {
                Class<?> expectedType = toWrapperClass( types[f] );

                if( params[f] != null )
                {
                    Class<?> type = params[f].getClass();
                    // Exact class equality skips scoring and keeps the score at 5, so, for
                    // example, an Integer value for an int parameter keeps a full match after
                    // wrapping.
                    if( type != expectedType )
                    {
                        currentScore = Math.min( currentScore, getMatchScore( type, expectedType ) );
                    }
                }
                else
                {
                    // A null value has no class, so the statically resolved type code is scored
                    // instead; this marks the call ambiguous so the result is not cached.
                    currentScore = Math.min( currentScore, getMatchScore( typeCodeToClass( argumentTypes[f] ),
                                                                          expectedType ) );
                    hasAbgiguousParam = true;

                }
                // A zero parameter score ends this signature; it is kept only as an error
                // candidate to name the failing parameter when nothing matches.
                if( currentScore == 0 )
                {
                    // try next method when this Signature was not able to contain any value here.
                    // maybe another method with same signature may contain the value.
                    if( currentScore > score && !matchFound )
                    {
                        // remember this error signature if no matching signature is found (maybe several errored signature are available).
                        score = currentScore;
                        selectedSignature = s; // maybe this is the best one...
                        badParam = f;
                        hasUnavailableEnvironment = false; // clear this, because this signature will break
                    }
                    break;
                }
                // Inject instances are checked only after all parameters passed, so a type
                // mismatch is reported before a missing environment.
                if( f == params.length - 1 )
                {
                    // no parameter failed up to here, and this was the last one.
                    int injectScore = getInjectScore( s, injectInstances );
                    if( injectScore < 0 )
                    {
                        if( currentScore > score || !matchFound )
                        {
                            // this signature cannot be resolved in the current context
                            hasUnavailableEnvironment = true;
                        }
                        break;
                    }
                    // Higher score wins; on equal score the signature needing more environment
                    // instances wins; the first matching signature always replaces an error
                    // candidate.
                    if( currentScore > score || ( currentScore == score && injectScore >= incompletescore )
                        || !matchFound )
                    {
                        // we have a new best matching signature...
                        score = currentScore;
                        incompletescore = injectScore;
                        selectedSignature = s;
                    }
                    matchFound = true;
                    hasUnavailableEnvironment = false;
                }
            }
        }
        if( !matchFound )
        {
            // With null arguments the static fallback is used instead of failing, because the
            // value types alone cannot decide.
            if( fallbackSignature != null && hasAbgiguousParam )
            {
                selectedSignature = fallbackSignature;
            }
            else
            {
                if( hasUnavailableEnvironment )
                {
                    throw new ReportException( "One or more environment instances required by method '"
                        + selectedSignature.getName() + "' are not available in the current context, at position "
                        + getPosition(), 42 );
                }
                // badParam is the zero-based index here, unlike the one-based number reported by
                // getValueType.
                throw new ReportException( "Incorrect parameter type for parameter number " + badParam
                    + " in function '" + selectedSignature.getName() + "', at position " + getPosition(), 41 );
            }
        }
        else if( !hasAbgiguousParam )
        {
            this.selectedSignature = selectedSignature;
        }
        return selectedSignature;
    }

    /**
     * Calculates the values of of the arguments
     * 
     * @param context The report context
     * @return the values
     * @throws ReportException thrown if a error occurs
     */
    private Object[] evaluateArguments( FormulaContext context )
        throws ReportException
    {
        Object[] params = new Object[arguments.length];

        for( int f = 0; f < arguments.length; f++ )
        {
            if( arguments[f] != null )
            {
                Object obj = EvalHelper.evaluateArgument( arguments[f], getPosition(), argumentTypes[f], context );
                if( obj != null )
                {
                    // A constant of value type 2400 becomes a null parameter; other Evaluable
                    // results are passed on only when they are FormulaRange, otherwise the slot
                    // stays null.
                    if( obj instanceof Evaluable )
                    {
                        if( obj instanceof ConstantEvaluable
                            && ( (ConstantEvaluable)obj ).valueType == 2400 )
                        {
                            params[f] = null;
                        }
                        else if( obj instanceof FormulaRange )
                        {
                            params[f] = obj;
                        }
                    }
                    else if( obj instanceof Object[] && Array.getLength( obj ) > 0 )
                    {
                        // The array is retyped to the class of its first element, so a mixed array
                        // fails in arraycopy and a null first element throws.
                        Object arraycopy =
                            Array.newInstance( Array.get( obj, 0 ).getClass(), Array.getLength( obj ) );
                        System.arraycopy( obj, 0, arraycopy, 0, Array.getLength( obj ) );
                        params[f] = arraycopy;
                    }
                    else
                    {
                        params[f] = obj;
                    }
                }
            }
        }
        return params;
    }

    /**
     * If the array contains primitive data types, they are converted into object equivalents. 
     * 
     * @param obj the array
     * @return the converted array, or the given object if no conversion is needed.
     */
    private Object toObjectArray( Object obj )
    {
        // Only primitive component arrays are converted; byte arrays are returned as they are so
        // they keep matching byte[] parameters.
        if( obj != null && obj.getClass().isArray() && obj.getClass().getComponentType().isPrimitive() )
        {
            Class<?> ct = obj.getClass().getComponentType();
            if( ct == Integer.TYPE )
            {
                // the array cannot be properly auto boxed
                int[] iarr = (int[])obj;
                Object[] copyarray = new Object[iarr.length];
                for( int f = 0; f < iarr.length; f++ )
                    copyarray[f] = iarr[f];
                return copyarray;
            }
            else if( ct == Short.TYPE )
            {
                // the array cannot be properly auto boxed
                short[] iarr = (short[])obj;
                Object[] copyarray = new Object[iarr.length];
                for( int f = 0; f < iarr.length; f++ )
                    copyarray[f] = iarr[f];
                return copyarray;
            }
            else if( ct == Long.TYPE )
            {
                // the array cannot be properly auto boxed
                long[] iarr = (long[])obj;
                Object[] copyarray = new Object[iarr.length];
                for( int f = 0; f < iarr.length; f++ )
                    copyarray[f] = iarr[f];
                return copyarray;
            }
            else if( ct == Byte.TYPE )
            {
                // this should work always in java...
                return obj;
            }
            else if( ct == Float.TYPE )
            {
                // the array cannot be properly auto boxed
                float[] iarr = (float[])obj;
                Object[] copyarray = new Object[iarr.length];
                for( int f = 0; f < iarr.length; f++ )
                    copyarray[f] = iarr[f];
                return copyarray;
            }
            else if( ct == Double.TYPE )
            {
                // the array cannot be properly auto boxed
                double[] iarr = (double[])obj;
                Object[] copyarray = new Object[iarr.length];
                for( int f = 0; f < iarr.length; f++ )
                    copyarray[f] = iarr[f];
                return copyarray;
            }
            else if( ct == Boolean.TYPE )
            {
                // the array cannot be properly auto boxed
                boolean[] iarr = (boolean[])obj;
                Object[] copyarray = new Object[iarr.length];
                for( int f = 0; f < iarr.length; f++ )
                    copyarray[f] = iarr[f];
                return copyarray;
            }
            else if( ct == Character.TYPE )
            {
                // the array cannot be properly auto boxed
                char[] iarr = (char[])obj;
                Object[] copyarray = new Object[iarr.length];
                for( int f = 0; f < iarr.length; f++ )
                    copyarray[f] = iarr[f];
                return copyarray;
            }
        }
        return obj;
    }

    /**
     * The number of environment instances capable to handle given method.
     * 
     * @param s the signature
     * @param availableEnvironments all available environment instances
     * @return -1 if not all environment instances can be provided. If all instances can be provided, the number of total dependencies will be returned. This number can be 0.
     * @see MethodBasedSignature#getInjectTypes()
     */
    private int getInjectScore( Signature s, Map<Class<?>, Object> availableEnvironments )
    {
        // Signatures that are not method based never need environment instances and score 0.
        if( s instanceof MethodBasedSignature )
        {
            final MethodBasedSignature mSig = (MethodBasedSignature)s;
            Class<?>[] environmentTypes = mSig.getInjectTypes();
            if( environmentTypes == null )
            {
                return 0; // not dependent to environment instances.
            }
            if( availableEnvironments == null )
            {
                return -1;
            }
            for( Class<?> eClass : environmentTypes )
            {
                if( !availableEnvironments.containsKey( eClass ) )
                {
                    // one of the necessary environment instance not found...
                    return -1;
                }
            }
            // Returns how many environment instances the method needs, for example 2 when both
            // required classes are present.
            return environmentTypes.length;
        }
        return 0;
    }

    /**
     * Return the value type for a given class
     * 
     * @param c the class
     * @return the internal used value type
     */
    public static int getValueTypeCode( Class<?> c )
    {
        int arrFlag = 0;

        if( c == null )
            return 2048;
        else if( c == Void.TYPE )
            return arrFlag;
        else if( c.isArray() )
        {
            // byte[] is its own base type, 14, and is never flagged as an array of bytes.
            if( c.equals( byte[].class ) )
            {
                return 14;
            }
            arrFlag = 0x100;
            c = c.getComponentType();
        }
        if( FormulaRange.class.isAssignableFrom( c ) )
        {
            return arrFlag | 0x80;
        }
        else if( Number.class.isAssignableFrom( c ) || Color.class.equals( c ) || c == Integer.TYPE
            || c == Float.TYPE || c == Double.TYPE || c == Byte.TYPE || c == Short.TYPE || c == Long.TYPE )
        {
            return arrFlag | 6;
        }
        else if( Boolean.class.isAssignableFrom( c ) || c == Boolean.TYPE )
        {
            return arrFlag | 8;
        }
        else if( Date.class.isAssignableFrom( c ) )
        {
            return arrFlag | 9;
        }
        else if( Time.class.isAssignableFrom( c ) )
        {
            return arrFlag | 10;
        }
        else if( Timestamp.class.isAssignableFrom( c ) )
        {
            return arrFlag | 15;
        }
        else if( String.class.isAssignableFrom( c ) )
        {
            return arrFlag | 11;
        }
        else if( byte[].class.isAssignableFrom( c ) )
        {
            return arrFlag | 14;
        }
        else if( java.util.Date.class.isAssignableFrom( c ) )
        {
            return arrFlag | 9;
        }
        else if( Object.class.isAssignableFrom( c ) )
        {
            return arrFlag | 1024;
        }
        else
        {
            // Only reached for primitive types not listed above, such as char, because every other
            // class is assignable to Object.
            return -1;
        }
    }

    /**
     * Converts arguments to other primitives or arrays
     * 
     * @param argument the argument value
     * @param expectedType the parameter type of the function
     * @return the converted value
     * @throws ReportException if an array and a non-array should be converted into each other
     */
    public static Object convertArgument( Object argument, Class<?> expectedType )
        throws ReportException
    {
        // Arrays are converted element by element into a new array of the expected component type;
        // an empty array gives an empty result.
        if( argument.getClass().isArray() && expectedType.isArray() )
        {
            Class<?> type = expectedType.getComponentType();
            int n = Array.getLength( argument );
            Object array = Array.newInstance( type, n );
            for( int i = 0; i < n; i++ )
            {
                Array.set( array, i, convertValue( Array.get( argument, i ), type ) );
            }
            return array;
        }
        else if( argument.getClass().isArray() )
        {
            throw new ReportException( "Unable to cast an Array to non-array", 192 );
        }
        else if( expectedType.isArray() )
        {
            throw new ReportException( "Unable to cast a non-array to an array", 193 );
        }
        return convertValue( argument, expectedType );
    }

    private static Object convertValue( Object argument, Class<?> expectedType )
    {
        // Values already of the exact class, or parameters typed Object, pass through untouched.
        if( argument.getClass() == expectedType || expectedType == Object.class )
        {
            return argument;
        }

        // Number narrowing uses the standard Number accessors, so for example 3.9 to Integer
        // becomes 3 and 300 to Byte becomes 44.
        if( argument instanceof Number )
        {
            Number n = (Number)argument;
            if( expectedType == Integer.class || expectedType == Integer.TYPE )
            {
                argument = Integer.valueOf( n.intValue() );
            }
            else if( expectedType == Byte.class || expectedType == Byte.TYPE )
            {
                argument = Byte.valueOf( n.byteValue() );
            }
            else if( expectedType == Long.class || expectedType == Long.TYPE )
            {
                argument = Long.valueOf( n.longValue() );
            }
            else if( expectedType == Short.class || expectedType == Short.TYPE )
            {
                argument = Short.valueOf( n.shortValue() );
            }
            else if( expectedType == Double.class || expectedType == Double.TYPE )
            {
                argument = Double.valueOf( n.doubleValue() );
            }
            else if( expectedType == Float.class || expectedType == Float.TYPE )
            {
                argument = Float.valueOf( n.floatValue() );
            }
            else if( NumberConverter.class.isAssignableFrom( expectedType ) )
            {
                argument = NumberConverter.valueOf( n, true );
            }
        }
        // A Timestamp is narrowed to Time or Date by its millisecond value; a value that matched
        // no rule is returned unchanged and may fail at invoke.
        if( argument instanceof Timestamp )
        {
            if( Time.class.isAssignableFrom( expectedType ) )
            {
                argument = new Time( ( (Timestamp)argument ).getTime() );
            }
            else if( Date.class.isAssignableFrom( expectedType ) )
            {
                argument = new Date( ( (Timestamp)argument ).getTime() );
            }
        }
        if( argument instanceof Time && Timestamp.class.isAssignableFrom( expectedType ) )
        {
            argument = new Timestamp( ( (Time)argument ).getTime() );
        }
        if( argument instanceof Date && Timestamp.class.isAssignableFrom( expectedType ) )
        {
            argument = new Timestamp( ( (Date)argument ).getTime() );
        }
        return argument;
    }

    /**
     * Return the 'matching score' of two request/parameter types
     * 
     * @param requestType the class of the given value
     * @param paramType the class of the parameter
     * @return the score, 0 if the types do not match
     */
    public static int getMatchScore( Class<?> requestType, Class<?> paramType )
    {
        return getTypeMatchScore( getValueTypeCode( requestType ), getValueTypeCode( paramType ), requestType, paramType );
    }

    /**
     * Return the 'matching score' of two request/parameter types
     * 
     * @param requestType the value type of the given value
     * @param paramType the value type of the parameter
     * @param requestClass the class of the given value, can be null
     * @param paramClass the class of the parameter, can be null
     * @return the score, 0 if the types do not match
     */
    public static int getTypeMatchScore( int requestType, int paramType, Class<?> requestClass, Class<?> paramClass )
    {
        final int ANY_SCORE = 2; // score for an invokable parameter type (Other types will be capable to be converted into ANY type. Score is less than adaption to a parameter type)
        final int ANY_TO_X_SCORE = 3;
        final int FULL_MATCH = 5;
        boolean requestIsArray = ( requestType & 0x100 ) > 0;
        boolean requestIsRange = ( requestType & 0x80 ) > 0;
        boolean paramIsArray = ( paramType & 0x100 ) > 0;
        boolean paramIsRange = ( paramType & 0x80 ) > 0;
        // The range and array flags are read before masking, so the remaining comparisons are on
        // base codes only.
        requestType &= 0xC5F;
        paramType &= 0xC5F;

        // array<->notarray or range<->notRange only match an any value parameter
        if( requestIsArray != paramIsArray || requestIsRange != paramIsRange )
        {
            if( paramType == 1024 )
            {
                return ANY_SCORE;
            }
            return 0;
        }

        if( requestIsRange && paramIsRange )
        {
            // ranges always match
            return FULL_MATCH;
        }
        if( requestType == paramType )
        {
            // Numbers are ranked finer: same class 5, any Number into a Number parameter 4,
            // narrower into wider 3, otherwise 1.
            if( requestType == 6 )
            {
                if( requestClass == paramClass )
                {
                    return FULL_MATCH; // argument with same type
                }
                if( requestClass != null && Number.class.isAssignableFrom( requestClass ) && paramClass == Number.class )
                {
                    return FULL_MATCH - 1; // a Number as parameter type without any specification of the number type.
                }
                else if( isMoreSpecific( requestClass, paramClass ) )
                {
                    return ANY_TO_X_SCORE;
                }
                return 1;
            }
            // Other equal base codes score 5 only with identical known classes, else 4;
            // getValueType passes null classes and so gets 4.
            return requestClass != null && requestClass == paramClass ? FULL_MATCH : FULL_MATCH - 1;
        }

        // The void code from a null class matches any parameter fully.
        if( requestType == 2048 )
        {
            return FULL_MATCH;
        }

        if( paramType == 1024 )
        {
            return ANY_SCORE;
        }

        // Time or Timestamp values can be passed to a Date parameter with score 3, matching the
        // conversions in convertValue.
        if( ( ( requestType == 10 || requestType == 15 ) )
            && ( paramType == 9 ) )
        {
            return ANY_TO_X_SCORE;
        }
        if( requestType == 6 && paramType == 7 )
        {
            return ANY_TO_X_SCORE;
        }

        return 0; // cannot match
    }

    /**
     * Check if class1 more sepecific than class2 
     * @param class1 the first class
     * @param class2 the second class
     * @return true if class1 is more specific than class2, otherwise false
     */
    private static boolean isMoreSpecific( Class<?> class1, Class<?> class2 )
    {
        // The order is Byte, Short, Integer, Long, then Float before Double; any other pair counts
        // as not more specific.
        if( class1 == class2 )
        {
            return true;
        }
        if( class1 == Byte.class )
        {
            return true;
        }
        else if( class2 == Byte.class )
        {
            return false;
        }
        else if( class1 == Short.class )
        {
            return true;
        }
        else if( class2 == Short.class )
        {
            return false;
        }
        else if( class1 == Integer.class )
        {
            return true;
        }
        else if( class2 == Integer.class )
        {
            return false;
        }
        else if( class1 == Long.class )
        {
            return true;
        }
        else if( class1 == Float.class && class2 == Double.class )
        {
            return true;
        }
        return false;
    }

    /**
     * Convert a primitive type to it's class (that can be handled generally)
     * 
     * @param type the type
     * @return the wrapper class for a primitive type, else the type itself
     */
    private Class<?> toWrapperClass( Class<?> type )
    {
        if( type.isPrimitive() )
        {
            // char maps to Character, which getValueTypeCode still treats as Object.
            Class<?> ca = primitiveToWrapper.get( type );
            return ca != null ? ca : type;
        }
        else
        {
            return type;
        }
    }

    /**
     * Resolve the parameter types.
     * @param context the formula context
     * @throws ReportException thrown if a error occurs
     */
    private void resolveArgumentTypes( FormulaContext context )
        throws ReportException
    {

        // Types are resolved only once per node; later calls with another context reuse the stored
        // codes.
        if( !initialized )
        {
            for( int i = 0; i < arguments.length; i++ )
            {
                if( arguments[i] != null )
                {
                    int aType = arguments[i].getValueType( context );
                    argumentTypes[i] = aType;
                }
                else
                {
                    // -1 marks an absent argument, which getValueType accepts for any parameter
                    // with score 3.
                    argumentTypes[i] = -1;
                }
            }
            initialized = true;
        }

    }

    @Override
    public int getValueType( FormulaContext context )
        throws ReportException
    {
        // Unlike selectSignature, this check uses only type codes and starts from score 0, so the
        // first signature that fully passes replaces the error candidate.
        Signature bestMatch = signatures.get( 0 );
        // initialize with the intermediate best score
        int score = 0;
        int badParam = 0;
        boolean matchFound = false;

        resolveArgumentTypes( context );

        for( Signature s : signatures )
        {
            int pc = 0;
            int[] types = s.getParameterTypes();
            pc = types != null ? types.length : 0;

            //number of parameters needs to match
            if( pc != arguments.length )
            {
                continue;
            }

            // A zero-parameter signature is taken at once, ignoring environment needs;
            // selectSignature checks those at evaluation.
            if( pc == 0 && arguments.length == 0 )
            {
                //zero parameters that match without resolving of types.
                matchFound = true;
                bestMatch = s;
                break;
            }

            if( types == null )
                continue; // no parameters => no checking

            for( int f = 0; f < arguments.length; f++ )
            {
                int match;
                if( argumentTypes[f] != -1 )
                {
                    match = getTypeMatchScore( argumentTypes[f], types[f], null, null );
                }
                else
                {
                    // no argument given. we accept any parameter type.
                    match = 3;
                }
                if( match == 0 )
                {
                    if( match > score && !matchFound )
                    {
                        score = match;
                        bestMatch = s;
                        badParam = f;
                    }
                    break;
                }
                if( f == arguments.length - 1 )
                {
                    if( match > score || !matchFound )
                    {
                        score = match;
                        bestMatch = s;
                    }
                    matchFound = true;
                }
            }
        }

        //remember the best matching signature and its score
        fallbackSignature = bestMatch;
        // These fields are read later by selectSignature and optimize2, so this method must run
        // before dynamic selection to give it a static fallback.
        bestScore = score;
        if( !matchFound )
        {
            // The parameter number is reported one-based here.
            throw new FormulaException( "Incorrect parameter type for parameter number " + ( badParam + 1 )
                + " in function '" + bestMatch.getName() + "' " + getPosition(), 41, getPosition() );
        }

        // JSON based signatures cannot run on the client side, so the call is rejected at type
        // check there.
        if( context.isClientSide() && bestMatch instanceof JSONBasedSignature )
        {
            throw FormulaException.create( ReportErrorCode.ServerImplemented, getPosition(), bestMatch.getName() );
        }

        return bestMatch.getReturnType();
    }

    @Override
    public void checkContext( FormulaContext context, int returnType )
        throws ReportException
    {
    }

    @Override
    public int getEvaluateTime( FormulaContext context )
        throws ReportException
    {
        // The evaluation time is the latest of the arguments; with no arguments it is 0.
        int max = 0;
        if( arguments != null && arguments.length > 0 )
        {
            for( int i = 0; i < arguments.length; i++ )
            {
                if( arguments[i] != null )
                {
                    int ct = arguments[i].getEvaluateTime( context );
                    if( ct > max )
                        max = ct;
                }
            }
        }
        return max;
    }

    @Override
    Evaluable optimize2( FormulaContext context )
        throws ReportException
    {
        resolveArgumentTypes( context );
        // Compatibility levels up to 19 keep the call unfolded, but arguments are still optimized
        // first, so nested expressions benefit either way.
        boolean oldUdfFormulaLevel =
            RichTextLayouter.COMPATIBILITY_LEVEL.get().intValue() <= 19;
        boolean allArgumentsConst = true;
        boolean allArgumentsCanOptimex = true;
        // Below level 23 only literal ConstantEvaluable (or null) counts as constant; from 23 on,
        // EvalHelper decides, which can accept more argument shapes.
        boolean optimizeConstantsOnly =
            RichTextLayouter.COMPATIBILITY_LEVEL.get().intValue() < 23;

        if( arguments != null && arguments.length > 0 )
        {
            for( int i = 0; i < arguments.length; i++ )
            {
                if( arguments[i] != null )
                {
                    Evaluable optimized = arguments[i].optimize( context );
                    if( optimizeConstantsOnly )
                    {
                        // A null result from optimize counts as constant here, so an argument that
                        // optimized away does not block folding.
                        boolean isConstant = optimized == null || optimized instanceof ConstantEvaluable;
                        allArgumentsConst = allArgumentsConst & isConstant;
                        allArgumentsCanOptimex =
                            allArgumentsCanOptimex & ( isConstant || ( context.isClientSide() && optimized instanceof PlaceholderEvaluable ) );
                    }
                    else
                    {
                        boolean isConstant = EvalHelper.isConstantEvaluable( optimized );
                        allArgumentsConst = allArgumentsConst & isConstant;
                        allArgumentsCanOptimex =
                            allArgumentsCanOptimex & ( isConstant || ( context.isClientSide() && EvalHelper.isPlaceholderEvaluable( optimized ) ) );
                    }
                    arguments[i] = optimized;
                }
            }
        }

        if( oldUdfFormulaLevel )
        {
            return this;
        }
        if( allArgumentsConst )
        {
            // getValueType runs before evaluateArguments because it fills fallbackSignature and
            // bestScore, which selectSignature reads as its starting point.
            int returnType = getValueType( context );
            Object[] params = evaluateArguments( context );
            Signature sig = selectedSignature; // static resolution available?
            if( sig == null )
            {
                try
                {
                    // A failed dynamic selection during optimization is not fatal: it is logged
                    // and the statically found fallback decides whether folding is allowed.
                    sig = selectSignature( params, context.getEnvironmentInstances() ); // solution at evaluation time when dynamic types are involved
                }
                catch( ReportException e )
                {
                    // log and use the signature found by the value type check
                    BaseUtils.warning( e );
                    sig = fallbackSignature;
                }
            }
            // Folding calls the user function once at optimize time, so a signature that forbids
            // optimization keeps the node live and is called on every evaluation.
            if( sig != null && !sig.isOptimizeAllowed() )
            {
                return this;
            }
            // eval is run with the same context, so any exception from the user function surfaces
            // during optimization instead of at evaluation.
            return new ConstantEvaluable( eval( context ), returnType, getPosition() );
        }
        else if( allArgumentsCanOptimex )
        {
            int returnType = getValueType( context );
            // A placeholder is produced only when every argument is constant or, on the client
            // side, a placeholder; a null fallback is treated as permission.
            if( fallbackSignature == null || fallbackSignature.isOptimizeAllowed() )
            {
                return new PlaceholderEvaluable( returnType );
            }
        }
        return this;
    }

    @Override
    FormulaNode copy()
    {
        UserFunctionNode node = new UserFunctionNode();
        node.setPosition( getPosition() );
        // The copy shares signature objects and argument evaluables but gets its own lists and
        // arrays, so optimizing one copy's arguments does not replace the other's.
        node.selectedSignature = selectedSignature;
        node.fallbackSignature = fallbackSignature;
        node.bestScore = bestScore;
        node.signatures = signatures != null ? new ArrayList<Signature>( signatures ) : null;
        node.arguments = arguments != null ? Arrays.copyOf( arguments, arguments.length ) : null;
        node.argumentTypes = argumentTypes != null ? Arrays.copyOf( argumentTypes, argumentTypes.length ) : null;
        node.initialized = initialized;
        return node;
    }

    @Override
    public String toSql( FormulaContext ctx, SqlSyntax syntax, boolean hasParentAs, boolean hasParentCond )
        throws ReportException
    {
        throw new ReportException( "The user defined function '" + signatures.get( 0 ).getName()
            + "' cannot be converted to sql. " + getPosition(), 42 );
    }

    @Override
    public void setReferencing( FormulaContext context )
        throws ReportException
    {
        if( arguments != null && arguments.length > 0 )
        {
            for( int i = 0; i < arguments.length; i++ )
            {
                if( arguments[i] != null )
                {
                    arguments[i].setReferencing( context );
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        String args = Arrays.toString( arguments );
        // Drops the brackets from Arrays.toString, so a call prints as name(a, b).
        return signatures.get( 0 ).getName() + "(" + args.substring( 1, args.length() - 1 ) + ")";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReferenceNode[] getReferences()
    {
        List<ReferenceNode> list = new ArrayList<ReferenceNode>();
        EvalHelper.collectReferences( arguments, list );
        if( list.size() > 0 )
        {
            return list.toArray( new ReferenceNode[list.size()] );
        }
        // null, not an empty array, is returned when no argument holds a reference.
        return null;
    }

}
