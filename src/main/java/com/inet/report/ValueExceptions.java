package com.inet.report;

import com.inet.error.ErrorCode;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates the unchecked exceptions that the API throws for values that are out of range, missing or invalid.
 * Every factory takes the offending value and the name of the parameter or property (the callers pass them in
 * either order) and an optional cause.
 */
public class ValueExceptions
{
    /**
     * No instances.
     */
    private ValueExceptions()
    {
    }

    /**
     * Creates the exception for a value that is not valid for a property.
     *
     * @param first the value or the name of the property
     * @param second the name of the property or the value
     * @param cause the cause or null
     * @return the exception to throw
     */
    @Nonnull
    public static IllegalArgumentException invalidValue( Object first, Object second, @Nullable Throwable cause )
    {
        // The message prints the arguments in the order given, so the same failure may read
        // "value, name" or "name, value".
        return create( "Invalid value", first, second, cause );
    }

    /**
     * Creates the exception for a value that is not allowed.
     *
     * @param first the value or the name of the property
     * @param second the name of the property or the value
     * @param cause the cause or null
     * @return the exception to throw
     */
    @Nonnull
    public static IllegalArgumentException illegalValue( Object first, Object second, @Nullable Throwable cause )
    {
        return create( "Illegal value", first, second, cause );
    }

    /**
     * Creates the exception for a value that is not allowed.
     *
     * @param first the value or the name of the property
     * @param second the name of the property or the value
     * @param cause the cause or null
     * @return the exception to throw
     */
    @Nonnull
    public static IllegalArgumentException createIllegalValueException( Object first, Object second, @Nullable Throwable cause )
    {
        // Same message as illegalValue, so both factories give an identical exception.
        return create( "Illegal value", first, second, cause );
    }

    /**
     * Creates the exception for a number that is not allowed.
     *
     * @param value the number
     * @param name the name of the property
     * @param cause the cause or null
     * @return the exception to throw
     */
    @Nonnull
    public static IllegalArgumentException illegalNumber( Object value, Object name, @Nullable Throwable cause )
    {
        return create( "Illegal number", value, name, cause );
    }

    /**
     * Creates the exception for a negative value where only positive values are allowed.
     *
     * @param first the name of the property or the value
     * @param second the value or the name of the property
     * @param cause the cause or null
     * @return the exception to throw
     */
    @Nonnull
    public static IllegalArgumentException negativeValue( Object first, Object second, @Nullable Throwable cause )
    {
        // The parameters are documented in reverse order; the message still prints first, then
        // second.
        return create( "Negative value not allowed", first, second, cause );
    }

    /**
     * Creates the exception for a value that exceeds the allowed maximum.
     *
     * @param value the value
     * @param name the name of the property
     * @param cause the cause or null
     * @return the exception to throw
     */
    @Nonnull
    public static IllegalArgumentException valueTooHigh( Object value, Object name, @Nullable Throwable cause )
    {
        return create( "Value too high", value, name, cause );
    }

    /**
     * Creates the exception for a required value that is missing.
     *
     * @param name the description of the missing value
     * @param cause the cause or null
     * @return the exception to throw
     */
    @Nonnull
    public static IllegalArgumentException missingValue( Object name, @Nullable Throwable cause )
    {
        // Only one detail, so this builds its own message instead of using the two-detail create.
        IllegalArgumentException ex = new IllegalArgumentException( "Missing value: " + name );
        if( cause != null ) {
            ex.initCause( cause );
        }
        return ex;
    }

    /**
     * Creates the exception for a name that is already used by another object of the same kind.
     *
     * @param kind the kind of object, e.g. "FormulaField"
     * @param name the name
     * @param cause the cause or null
     * @return the exception to throw
     */
    @Nonnull
    public static IllegalArgumentException nameAlreadyExists( Object kind, Object name, @Nullable Throwable cause )
    {
        // The kind comes first, for example "Name already exists: FormulaField, total".
        return create( "Name already exists", kind, name, cause );
    }

    /**
     * Creates the exception for a duplicate name.
     *
     * @param kind the kind of object, e.g. "SummaryField"
     * @param name the name
     * @param cause the cause or null
     * @return the exception to throw
     */
    @Nonnull
    public static IllegalArgumentException duplicateName( Object kind, Object name, @Nullable Throwable cause )
    {
        // Same shape as nameAlreadyExists, with its own message text.
        return create( "Duplicate name", kind, name, cause );
    }

    /**
     * Creates an exception with the message of an error code.
     *
     * @param code the error code
     * @param parameters the parameters of the message
     * @return the exception to throw
     */
    @Nonnull
    public static IllegalStateException create( @Nonnull ErrorCode code, Object... parameters )
    {
        // Unlike the other factories this returns IllegalStateException, so callers that catch
        // IllegalArgumentException will not catch it.
        return new IllegalStateException( code.getMsg( parameters ) );
    }

    /**
     * Creates an exception with the message of an error code.
     *
     * @param code the error code
     * @return the exception to throw
     */
    @Nonnull
    public static IllegalStateException createException( @Nonnull ErrorCode code )
    {
        // Calls the varargs overload with an empty parameter array.
        return create( code );
    }

    /**
     * Builds the exception with a message of the form "text: first, second".
     *
     * @param text the kind of failure
     * @param first the first detail
     * @param second the second detail
     * @param cause the cause or null
     * @return the exception
     */
    @Nonnull
    private static IllegalArgumentException create( String text, Object first, Object second, @Nullable Throwable cause )
    {
        // Null details print as "null". Example: create("Illegal value", 5, "width", null) gives
        // "Illegal value: 5, width".
        IllegalArgumentException ex = new IllegalArgumentException( text + ": " + first + ", " + second );
        if( cause != null ) {
            // initCause may be called only once, and only on an exception built without a cause,
            // as the one above is. A null cause leaves the cause unset.
            ex.initCause( cause );
        }
        return ex;
    }
}
