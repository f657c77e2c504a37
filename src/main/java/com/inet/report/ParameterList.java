package com.inet.report;

import com.inet.annotations.InternalApi;

import java.io.Serializable;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;

/**
 * Holds information about parameters of a database statement
 */
@InternalApi
public final class ParameterList implements Serializable, Cloneable {

    /**
     * Holds information about a single parameter
     */
    public static class Parameter implements Serializable, Cloneable {

        private final String name;
        private final int type;
        private final int dataType;
        private final int scale;
        private final boolean special;

        private final boolean output;
        private final boolean input;

        /**
         * input and output are derived only from type, so copies and clones recompute them
         * identically.
         */
        private Parameter( String name, int type, int dataType, int scale, boolean special )
        {
            this.name = name;
            this.type = type;
            this.dataType = dataType;
            this.scale = scale;
            this.special = special;
            // procedureColumnInOut makes a parameter both input and output.
            this.output = type == DatabaseMetaData.procedureColumnOut || type == DatabaseMetaData.procedureColumnInOut;
            this.input = type == DatabaseMetaData.procedureColumnIn || type == DatabaseMetaData.procedureColumnInOut;
        }

        /**
         * Get the type
         *
         * @return the type
         * @see DatabaseMetaData#getProcedureColumns(String, String, String, String)
         */
        public int getType()
        {
            return type;
        }

        /**
         * Get the SQL datatype of this parameter
         *
         * @return the SQL datatype of this parameter
         * @see java.sql.Types
         */
        public int getDataType()
        {
            return dataType;
        }

        /**
         * Get the scale
         *
         * @return the scale
         */
        public int getScale()
        {
            return scale;
        }

        /**
         * Get the name
         *
         * @return the name
         */
        public String getName()
        {
            return name;
        }

        /**
         * Create a copy of this parameter
         *
         * @return copy of this parameter
         */
        public Parameter copy()
        {
            return new Parameter( name, type, dataType, scale, special );
        }


        @Override
        public Object clone() throws CloneNotSupportedException
        {
            // Built through copy(), so CloneNotSupportedException is never thrown here.
            return copy();
        }
    }

    private final ArrayList<Parameter> params = new ArrayList<>();

    private int inputCount;
    private int outputCount;
    private int extraCount;
    private boolean returnCursor;

    /**
     * Copy all values of the given element list.
     *
     * @param list the list to copy to this list
     */
    public void load( ParameterList list )
    {
        if ( list == null )
        {
            return;
        }
        // Replaces all counters and parameters with those of the given list. Each Parameter is
        // copied. A null list leaves this one unchanged.
        extraCount = list.extraCount;
        inputCount = list.inputCount;
        outputCount = list.outputCount;
        returnCursor = list.returnCursor;
        params.clear();
        for ( int i = 0; i < list.paramCount(); i ++ )
        {
            Parameter param = list.elementAt( i ).copy();
            params.add( param );
        }
    }

    /**
     * Return the number of input parameters of the report.
     *
     * @return the number of input parameters
     */
    public int getInputCount()
    {
        return inputCount;
    }

    /**
     * Add a parameter to the list
     *
     * @param name the parameter's name
     * @param type the parameter's type
     * @param dataType the data type, see {@link java.sql.Types}
     * @param scale the parameter's scale
     * @param special true if this parameter is added from the database driver
     */
    void addParameter( String name, int type, int dataType, int scale, boolean special )
    {
        Parameter p = new Parameter( name, type, dataType, scale, special );
        // Example: a normal In, a normal InOut and an Out parameter give 3 entries, inputCount 2,
        // outputCount 2 and extraCount 1. Any type not listed is dropped without a trace.
        switch ( p.type )
        {
            case DatabaseMetaData.procedureColumnIn:
                if ( p.special )
                {
                    extraCount ++;
                }
                else
                {
                    inputCount ++;
                }
                params.add( p );
                break;
            case DatabaseMetaData.procedureColumnInOut:
                outputCount ++;
                if ( p.special )
                {
                    extraCount ++;
                }
                else
                {
                    inputCount ++;
                }
                params.add( p );
                break;
            case DatabaseMetaData.procedureColumnOut:
                extraCount ++;
                outputCount ++;
                params.add( p );
                break;
            // A return column is never stored in params. It only sets returnCursor when special is
            // true.
            case DatabaseMetaData.procedureColumnReturn:
                if ( p.special )
                {
                    returnCursor = true;
                }
                break;
        }
    }

    /**
     * True if the first parameter of the procedure is the return cursor and no database driver extra parameter, else false.
     *
     * @return true if the first parameter of the procedure is the return cursor and no database driver extra parameter.
     */
    public boolean hasReturnCursor()
    {
        return returnCursor;
    }

    /**
     * Get the number of parameters.
     *
     * @return the number of parameters
     * @see #elementAt
     */
    public int paramCount()
    {
        return params.size();
    }

    /**
     * clears the complete parameter list
     */
    void clear()
    {
        inputCount = 0;
        outputCount = 0;
        extraCount = 0;
        returnCursor = false;
        params.clear();
    }

    /**
     * Get a parameter by its index
     *
     * @param index the parameters index
     * @return the parameter at the given index
     */
    public Parameter elementAt( int index )
    {
        return params.get( index );
    }

    /**
     * Creates a String listing all parameters, one per line
     *
     * @return A String of the full object content
     */
    public String paramString()
    {
        StringBuilder buf = new StringBuilder();
        for ( int i = 0; i < paramCount(); i ++ )
        {
            buf.append( elementAt( i ) );
            buf.append( '\n' );
        }
        return buf.toString();
    }

    @Override
    public ParameterList clone()
    {
        // The copy shares no Parameter objects with this list.
        ParameterList clone = new ParameterList();
        clone.load( this );
        return clone;
    }

}
