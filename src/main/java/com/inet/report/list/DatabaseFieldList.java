package com.inet.report.list;

import com.inet.annotations.InternalApi;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseField;
import com.inet.report.Field;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Like a Vector but without the performance bounds from Vector
 */
@InternalApi
public final class DatabaseFieldList implements Externalizable, Cloneable
{

    /**
     * Is is allowed to add the same object more then one time to the list
     */
    private boolean allowDuplicatedEntries = false;

    // The actual field data
    private DatabaseField[] fields;

    /**
     * Number of fields in this list
     */
    private int count;

    /**
     * Capacity increment
     */
    private int capacityIncrement;

    /**
     * Creates a DatabaseFieldList with 10 as capacity
     */
    public DatabaseFieldList()
    {
        this( 10 );
    }

    /**
     * Constructor
     *
     * @param vector a vector with a list of database fields
     */
    public DatabaseFieldList( Vector vector )
    {
        // Capacity equals the vector size, and copyInto throws ArrayStoreException if the vector
        // holds anything but DatabaseField. Unlike addElement, duplicates and nulls are taken over
        // as they are.
        this( vector.size() );
        vector.copyInto( fields );
        count = vector.size();
    }

    /**
     * Constructor
     *
     * @param fl reference of a DatabaaseFieldList instance
     */
    public DatabaseFieldList( DatabaseFieldList fl )
    {
        // Copies only the live entries and shares the same field objects; duplicates in the source
        // are kept. The duplicate flag and increment are not copied.
        this( fl.size() );
        System.arraycopy( fl.fields, 0, fields, 0, fl.count );
        count = fl.count;
    }

    /**
     * Constructor (Creates a List with a specified capacity)
     *
     * @param capacity Capacity of the DatabaseFieldList
     */
    public DatabaseFieldList( int capacity )
    {
        this( capacity, 0 );
    }

    /**
     * Constructor
     *
     * @param capacity Capacity of the DatabaseFieldList
     * @param inc capacity increment
     */
    public DatabaseFieldList( int capacity, int inc )
    {
        // A capacity of 0 is allowed, growth then starts from 1; a negative one throws
        // NegativeArraySizeException. An increment of 0 or less means the array doubles when full.
        fields = new DatabaseField[capacity];
        capacityIncrement = inc;
    }

    /**
     * Its possible to add a single object to the list more then one time.
     */
    public void setAllowDuplicatedEntries( boolean b )
    {
        allowDuplicatedEntries = b;
    }

    /**
     * Get the field at the specified position in the vector
     *
     * @param index Specified position
     * @return The field at the specified position
     */
    public final DatabaseField elementAt( int index )
    {
        // Only the upper bound is checked here; a negative index fails on the array access itself
        // with the same exception type.
        if( index < count )
        {
            return fields[index];
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException( index );
        }
    }

    /**
     * Increase or reduce the capacity, based on the given parameter
     *
     * @param newCapacity the new capacity
     */
    public final void setCapacity( int newCapacity )
    {
        // Shrinking below the current size drops the entries past the new capacity.
        if( newCapacity < count )
        {
            count = newCapacity;
        }
        if( newCapacity != fields.length )
        {
            DatabaseField[] newarray = new DatabaseField[newCapacity];
            System.arraycopy( fields, 0, newarray, 0, count );
            fields = newarray;
        }
    }

    /**
     * Increases the capacity if it is too small for the given number of fields, or reduces a very large capacity that
     * is much bigger than needed.
     *
     * @param minCapacity the needed capacity
     */
    private final void ensureCapacity( int minCapacity )
    {
        // Growth example: length 10 with no increment and minCapacity 11 gives 20; with increment
        // 5 and minCapacity 23 it gives 15, 20, 25.
        int newCapacity = fields.length;
        if( minCapacity > newCapacity )
        {
            if( capacityIncrement > 0 )
            {
                do
                {
                    newCapacity += capacityIncrement;
                } while( newCapacity < minCapacity );
            }
            else
            {
                // Doubling 0 would stay 0 and loop forever, so an empty array starts at 1.
                if( newCapacity == 0 )
                {
                    newCapacity = 1;
                }
                do
                {
                    newCapacity *= 2;
                } while( newCapacity < minCapacity );
            }
        }
        else
        {
            // Only arrays over 100000 slots and more than twice the need are shrunk: length 300000
            // with minCapacity 1000 becomes 2000, or 1000 plus the increment if one is set.
            if( newCapacity > 100000 && newCapacity > minCapacity * 2 )
            {
                newCapacity = minCapacity * 2;
                if( capacityIncrement > 0 )
                {
                    newCapacity = minCapacity + capacityIncrement;
                }
            }
        }
        if( newCapacity != fields.length )
        {
            setCapacity( newCapacity );
        }
    }

    /**
     * Add a field at the end of the vector increasing the capacity if needed.
     *
     * @param obj the field to add
     */
    public final void addElement( DatabaseField obj )
    {
        if( obj == null )
        {
            throw new NullPointerException();
        }
        // indexOf matches by identity or by case-insensitive name, so a different field with an
        // equal name is also skipped silently unless duplicates are allowed.
        if( indexOf( obj ) != -1 && !allowDuplicatedEntries )
        {
            return;
        }
        if( count >= fields.length )
        {
            ensureCapacity( count + 1 );
        }
        fields[count] = obj;
        count++;
    }

    /**
     * Inserts the specified field at the specified position in this Vector. Shifts the field currently at that position
     * and any subsequent fields to the right
     *
     * @param obj the field to add
     * @param index Position of the field to add
     */
    public final void insertElementAt( DatabaseField obj, int index )
    {
        if( obj == null )
        {
            throw new NullPointerException();
        }
        if( index > count )
        {
            throw new ArrayIndexOutOfBoundsException( index );
        }
        // An index equal to the size appends. No duplicate check is made here, unlike addElement,
        // and this call may also shrink an oversized array.
        ensureCapacity( count + 1 );
        System.arraycopy( fields, index, fields, index + 1, count - index );
        fields[index] = obj;
        count++;
    }

    /**
     * Removes the object at the specified position in this Vector. Shifts any subsequent objects to the left (subtracts
     * one from their indices)
     *
     * @param index Position of the database field to remove
     * @return DatabaseField The specified DatabaseField
     */
    public final DatabaseField removeElementAt( int index )
    {
        DatabaseField removed = fields[index];
        if( index < count - 1 )
        {
            System.arraycopy( fields, index + 1, fields, index, count - index - 1 );
        }
        // Clears the vacated last slot so the array keeps no reference to a moved field.
        fields[--count] = null;
        return removed;
    }

    /**
     * Returns the number of components in the Vector
     *
     * @return number of components
     */
    public final int size()
    {
        return count;
    }

    /**
     * Sets the size of the Vector. If the new size is less than the old size, objects gets lost.
     *
     * @param newSize Defines the new size.
     */
    public final void setSize( int newSize )
    {
        // Nullt ggf. Objektreferenzen ab
        for( int i = newSize; i < count; i++ )
        {
            fields[i] = null;
        }
        // When growing, the new positions stay null, so elementAt can return null for them.
        ensureCapacity( newSize );
        count = newSize;
    }

    /**
     * Removes all components from the Vector. Sets the size to zero.
     */
    public final void clear()
    {
        setSize( 0 );
    }

    /**
     * Serialize
     *
     * @param out Object which will be serialized
     * @throws IOException if any error occur
     */
    public final void writeExternal( ObjectOutput out ) throws IOException
    {
        // The format is the count followed by each field in order; readExternal reads it back the
        // same way.
        out.writeInt( count );
        for( int i = 0; i < count; i++ )
        {
            out.writeObject( fields[i] );
        }
    }

    /**
     * Deserialize
     *
     * @param in Object, which will be deserialized
     * @throws IOException if any error occur
     * @throws ClassNotFoundException if any error occur
     */
    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
    {
        // The current array is reused if big enough. The duplicate flag and increment are not
        // written, so a read list keeps the values from the public no-arg constructor that
        // Externalizable uses.
        count = in.readInt();
        if( fields.length < count )
        {
            fields = new DatabaseField[count];
        }
        for( int i = 0; i < count; i++ )
        {
            fields[i] = (DatabaseField)in.readObject();
        }
    }

    /**
     * @param field the database field
     * @return index of the given field or -1, if it is not in the list
     */
    public final int indexOf( DatabaseField field )
    {
        if( field == null )
        {
            return -1;
        }
        // Scans the whole array, not just up to count, and falls back to a name lookup, so another
        // object whose name equals an entry's ignoring case is also found.
        for( int i = 0; i < fields.length; i++ )
        {
            if( fields[i] == field )
            {
                return i;
            }
        }
        return indexOf( field.getName() );
    }

    /**
     * @param columnName the name of the field, compare is ignore case
     * @return the index in the list or -1, if it is not in the list
     */
    public final int indexOf( String columnName )
    {
        if( columnName == null )
        {
            return -1;
        }
        for( int i = 0; i < fields.length; i++ )
        {
            // Null slots never match, since equalsIgnoreCase returns false for null.
            if( columnName.equalsIgnoreCase( fields[i] != null ? fields[i].getName() : null ) )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param columnName the short name of the field, compare is ignore case
     * @return the index in the list or -1 if it is not in the list
     */
    public final int indexOfShortName( String columnName )
    {
        if( columnName == null )
        {
            return -1;
        }
        for( int i = 0; i < fields.length; i++ )
        {
            if( columnName.equalsIgnoreCase( fields[i] != null ? fields[i].getShortName() : null ) )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes a field from a vector
     *
     * @param obj Which field should be removed from vector
     */
    public final void removeElement( DatabaseField obj )
    {
        int index = indexOf( obj );
        if( index < 0 )
        {
            return;
        }
        removeElementAt( index );
    }

    /**
     * Get content of a vector in a Vector
     *
     * @return Vector This vector stores now all DatabaseFields
     */
    public final Vector toVector()
    {
        Vector vector = new Vector( count );
        for( int i = 0; i < count; i++ )
        {
            vector.addElement( fields[i] );
        }
        return vector;
    }

    /**
     * If the field is within list
     *
     * @param obj Searching for this field
     * @return true if the fild is within, else false
     */
    public final boolean contains( DatabaseField obj )
    {
        return indexOf( obj ) >= 0;
    }

    /**
     *
     * @param columnName Searching for field with this columnName
     * @return true if field is within, else false
     */
    public final boolean contains( String columnName )
    {
        return indexOf( columnName ) >= 0;
    }

    /**
     * Get the first field from the given name found in the list of fields. Please be aware that this is not the index
     * in the result set!
     *
     * @param columnName The name of the field
     * @return The field or null, if no one is found
     */
    public final DatabaseField get( String columnName )
    {
        int indexOf = indexOf( columnName );
        // Returns the first entry with that name when several share it.
        return indexOf >= 0 ? elementAt( indexOf ) : null;
    }

    /**
     * Fill an array with the database fields of this list. The array will create.
     *
     * @return the array
     */
    public final DatabaseField[] toArray()
    {
        return toArray( new DatabaseField[count] );
    }

    /**
    * Create a new list with the database fields of this list.
    *
    * @return the list
    */
    public final List<Field> toFieldList()
    {
        List<Field> list = new ArrayList<Field>( count );
        for( int i = 0; i < size(); i++ )
        {
            list.add( elementAt( i ) );
        }

        return list;
    }

    /**
     * Fill the DatabaseFields into the array. If the array is null or has not the right size a new one will created.
     *
     * @param array will filled with the DatabaseFields or will create new
     * @return always a array of DatabaseFields
     */
    public final DatabaseField[] toArray( DatabaseField[] array )
    {
        // The given array is reused only if its length equals the size exactly; otherwise a new
        // one is returned and the argument is left untouched.
        if( array == null || array.length != count )
        {
            array = new DatabaseField[count];
        }
        System.arraycopy( fields, 0, array, 0, count );
        return array;
    }

    /**
     * Fill the DatabaseFields into the array.
     *
     * @param array will filled with the DatabaseFields
     * @throws RuntimeException if the size of the array is not the same size as the number of entries in this list
     */
    public final void copyInto( DatabaseField[] array )
    {
        if( array == null || array.length != count )
        {
            throw new RuntimeException();
        }
        System.arraycopy( fields, 0, array, 0, count );
    }

    /**
     * Concats two vectors together
     *
     * @param vector DatabaseFieldList which should concats with this vector
     */
    public final void addAll( DatabaseFieldList vector )
    {
        // Grows once up front; each entry still goes through addElement, so duplicates are skipped
        // and the capacity may end up larger than needed.
        ensureCapacity( count + vector.count );
        for( int i = 0, n = vector.size(); i < n; i++ )
        {
            addElement( vector.elementAt( i ) );
        }
    }

    /**
     * Concats the fields of a array together.
     *
     * @param fields The array
     */
    public final void addAll( DatabaseField[] fields )
    {
        // A null array is ignored, but a null entry throws NullPointerException after the earlier
        // entries were already added.
        if( fields == null )
        {
            return;
        }
        ensureCapacity( count + fields.length );
        for( int i = 0; i < fields.length; i++ )
        {
            addElement( fields[i] );
        }
    }

    /**
     * Set a field at the indicated position
     *
     * @param obj the field
     * @param index Specifieds a position in Vector, where the field is set
     */
    public final void setElementAt( DatabaseField obj, int index )
    {
        // Replaces without the duplicate or null checks that addElement makes.
        if( index < count )
        {
            fields[index] = obj;
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException( index );
        }
    }

    /**
     * Get last element from vector
     *
     * @return DatabaseField
     */
    public final DatabaseField lastElement()
    {
        // On an empty list the index is -1 and the array access throws
        // ArrayIndexOutOfBoundsException.
        return fields[count - 1];
    }

    /**
     * Clones a Vector
     *
     * @return Object New instance of DatabaseFieldList with a new array referencing the same database fields
     */
    public final Object clone()
    {
        DatabaseFieldList v = null;
        try
        {
            v = (DatabaseFieldList)super.clone();
        }
        catch( CloneNotSupportedException e )
        {
            throw new IllegalStateException();
        }
        // super.clone copies count, the duplicate flag and the increment; a fresh array keeps
        // later adds and removes in one list from showing in the other, while the field objects
        // stay shared.
        v.fields = new DatabaseField[fields.length];
        System.arraycopy( fields, 0, v.fields, 0, count );
        return v;
    }

    /**
     * If the vector is empty
     *
     * @return true if the vector is empty, else false
     */
    public final boolean isEmpty()
    {
        return count == 0;
    }

    /**
     * To string method. This method return all fields as String in one String
     *
     * @return String{} Returns all fields
     */
    public final String toString()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append( '(' );
        for( int i = 0; i < count; i++ )
        {
            if( i > 0 )
            {
                buffer.append( ',' ).append( ' ' );
            }
            buffer.append( fields[i] );
        }
        buffer.append( ')' );
        return buffer.toString();
    }

    /**
     * Get elementAt(index)
     *
     * @param index Position of field in the list
     * @return Object Specifiesd database field
     */
    public final Object getObjectAt( int index )
    {
        return elementAt( index );
    }

    /**
     * Writes all fields to log
     */
    public void log()
    {
        if( BaseUtils.isDebug() )
        {
            try
            {
                for( int i = 0; i < size(); i++ )
                {
                    DatabaseField bean = elementAt( i );
                    int valueType = bean.getValueType();
                    String shortName = bean.getShortName();
                    String name = bean.getName();
                    // The full name is logged when present, otherwise the short name.
                    if( name != null )
                    {
                        shortName = name;
                    }
                    BaseUtils.debug( "FieldList Column: " + i + " name: " + shortName + " type: " + valueType );
                }
            }
            catch( Throwable th )
            {
                // Any failure stops the listing and is logged instead of thrown.
                BaseUtils.info( th );
            }
        }

    }
}
