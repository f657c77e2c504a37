/*
 * Wraps a sort value with a range of sort positions, so keys can be ordered by position and, in
 * one mode, merged with equal neighbours. create builds a key from a column type, a value and a
 * position. compareWith orders two keys by their position ranges. equals compares values through
 * CollationComparator and, in mode 1, also joins adjacent ranges of equal values.
 */
package com.inet.report.rowsource;

/**
 * Ключ сортировки, хранящий значение и диапазон позиций сортировки.
 * 
 */
public class WrappedValue extends SortKey
{

    /**
     * Runs while this static field is still 0, so the wrapped value is null and hashCode returns
     * that 0; defaultHash therefore ends up 0.
     */
    private static int defaultHash = new WrappedValue( 0 ).hashCode();

    private Object value;

    private SortStepRange range;

    /**
     * Fixed at construction: 0 compares values only, while 1 also merges position ranges inside
     * equals.
     */
    private final int originalType;

    /**
     * CTOR 
     *
     * @param originalType
     *          тип сравнения: 0 или 1; при 1 равные значения объединяют соседние диапазоны
     */
    public WrappedValue( int originalType )
    {
        if( originalType != 0 && originalType != 1 ) {
            throw new IllegalArgumentException( "Unknown original type." );
        }
        this.originalType = originalType;
    }

    public void setValue( Object value )
    {
        this.value = value;
    }

    /**
     * Returns the wrapped value.
     *
     * @return the value
     */
    public Object getValue()
    {
        return value;
    }

    
    @Override
    public Object getKey()
    {
        return value;
    }
    
    public void initRange( int position )
    {
        this.range = new SortStepRange( position );
    }

    /**
     * Orders by position ranges only and ignores the values; only overlapping ranges give 0. For
     * example, [2,4] against [4,7] gives 0, and [2,3] against [5,5] gives -1.
     */
    private int compareRange( WrappedValue other )
    {
        if( range.minValue > other.range.maxValue ) {
            return 1;
        } else if( range.maxValue < other.range.minValue ) {
            return -1;
        }
        return 0;
    }

    @Override
    public boolean equals( Object obj )
    {
        boolean result = false;
        if( obj instanceof WrappedValue ) {
            WrappedValue other = (WrappedValue)obj;
            // In mode 1, equals changes both keys when their values are equal and their ranges are
            // at most one step apart. The range grows to cover both, and other then points at this
            // same range object, so later merges affect both keys. For example, [2,2] and [3,3]
            // become one shared [2,3].
            if( originalType == 1 ) {
                if (CollationComparator.equalValues(getKey(), ((WrappedValue)obj).getKey()) ) {
                    if( range.canExtendTo( other.range.minValue ) ) {
                        range.extendTo( other.range.minValue );
                        range.maxValue = Math.max( range.maxValue, other.range.maxValue );
                        other.range = range;
                        result = true;
                    }
                    if( range.canExtendTo( other.range.maxValue ) ) {
                        range.extendTo( other.range.maxValue );
                        range.minValue = Math.min( range.minValue, other.range.minValue );
                        other.range = range;
                        result = true;
                    }
                }
            } else {
                // Mode 0 compares only the values and leaves the ranges untouched.
                result = CollationComparator.equalValues(getKey(), other.getKey());
            }
        }
        
        return result;
    }

    @Override
    public int hashCode()
    {
        if( value == null ) {
            return defaultHash;
        }
        return value.hashCode();
    }

    @Override
    public String toString()
    {
        return "OriginalSort: " + value;
    }

    @Override
    public int compareWith( Object o, int type )
    {
        // The type argument is not used.
        if( o instanceof WrappedValue ) {
            return compareRange( (WrappedValue)o );
        } else {
            //any other key is always greater
            return -1;
        }
    }

    /**
     * Создает экземпляр класса
     * 
     * @param type
     *          тип данных колнки
     * @param construtorArg
     *          значение
     * @param position
     *          позиция колонки по сорировке
     * @return новый экземпляр
     */
    public static WrappedValue create( int type, Object construtorArg, int position )
    {
        int arg = 0;
        // Column type 5 selects merging mode 1; any other type gives mode 0.
        if( type == 5 ) {
            arg = 1;
        }
        WrappedValue result = new WrappedValue( arg );
        result.setValue( construtorArg );
        // The position is shifted down by one, so position 3 starts as range [2,2].
        result.initRange( position - 1 );
        return result;
    }

    
    /**
     * Диапазон позиций сортировки с минимальным и максимальным значением.
     */
    private static class SortStepRange
    {

        private int minValue;

        private int maxValue;

        private SortStepRange( int position )
        {
            minValue = position;
            maxValue = position;
        }

        /**
         * Grows the range by at most one step on either side. A position further away raises
         * IllegalArgumentException, and a position inside the range leaves it unchanged.
         */
        private void extendTo( int position )
        {
            if( minValue > position ) {
                if( Math.abs( minValue - position ) > 1 ) {
                    throw new IllegalArgumentException( "The step is more than one" );
                }
                minValue = position;
            }

            if( maxValue < position ) {
                if( Math.abs( position - maxValue ) > 1 ) {
                    throw new IllegalArgumentException( "The step is more than one" );
                }
                maxValue = position;
            }
        }

        /**
         * True when value lies inside the range or one step outside it; for [4,6], 3 and 7 pass
         * while 2 and 8 fail.
         */
        private boolean canExtendTo( int value )
        {
            if( minValue > value ) {
                return Math.abs( minValue - value ) <= 1;
            }
            if( maxValue < value ) {
                return Math.abs( value - maxValue ) <= 1;
            }
            return true;
        }
    }
    
}
