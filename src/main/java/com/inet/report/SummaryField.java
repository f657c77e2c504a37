/*
 * Defines a report field that aggregates another field's values with an operation such as a sum,
 * average, count, median or Nth largest, optionally using a second field and a group. Its change
 * and reset behaviour is packed into one integer: the change type sits in the low byte and the
 * reset type in the bits above it. The change, reset and group setters keep those bits, the stored
 * fields and the group in step. The setters for the field, second field, group, change field and
 * reset field re-register this field as a reference holder with everything it depends on. Settings
 * are written to and read back from XML value and reference elements whose names come from
 * SummaryAttribute. The current value is computed from prompt values or read from the data
 * handler's stored summary row.
 */
package com.inet.report;

import com.inet.annotations.InternalApi;
import com.inet.annotations.PublicApi;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * SummaryField adds or counts information of records...
 * SummaryFields belongs to one Group (or is 'undefined' Group).
 */
@PublicApi
@SuppressWarnings( "javadoc" )
public class SummaryField extends Field implements ReferenceHolder, Validatable
{
    /**
     * Packed change and reset modes: bits 0–7 hold the change type and the bits above hold the
     * reset type. For example, 0x0201 means change type 1 and reset type 2. The value 1 together
     * with no change field means plain summary mode, without a running total.
     */
    int summaryType;
    /**
     * The N used by the Nth operations; it is also passed to the summary engine when summarising
     * prompt values.
     */
    int summaryNth;
    /**
     * One of the operation constants below, each equal to the id of the SummaryOperations constant
     * with the same meaning.
     */
    int summaryOperation;
    Object spareValue;
    /**
     * Second input for the two-field operations; computeValueType returns -1 for COVARIANCE,
     * CORRELATION and WEIGHTED_AVERAGE while it is null.
     */
    Field field2nd;
    /**
     * Reset group index as read from XML; writeBody writes the index of resetGroup instead.
     */
    transient int resetGroupNumber;

    /**
     * Stored in formula form by setChangeField. After parsing an empty change_field reference it
     * points to this field itself as a placeholder, which setGroup replaces by the group's name
     * field.
     */
    Field changeField;
    /**
     * Stored in formula form; getResetField returns it only when its type code matches the current
     * reset type.
     */
    Field resetField;
    /**
     * Group whose change resets the summary; setResetField sets it for fields of type code 12, and
     * writeBody saves it as ResetGroupNumber.
     */
    Group resetGroup;

    private boolean showPercentVal = false;
    /**
     * Group index as read from XML; writeBody writes the index of the current group instead.
     */
    transient int groupNumber;
    /**
     * Once true, getOrCreateName regenerates the name on every call, so the name follows the
     * field, operation and group.
     */
    private boolean autoName = false;

    /**
     * Explicit flag; isInternalField also reports fields that the formula context lists as in use.
     */
    private boolean internalField = false;

    /**
     * Operation codes; each equals the id of the SummaryOperations constant at the same position,
     * which getOperationName depends on.
     */
    public static final int SUM                       = 0;
    public static final int AVERAGE                   = 1;
    public static final int SAMPLE_VARIANCE           = 2;
    public static final int SAMPLE_STANDARD_DEVIATION = 3;
    public static final int MAXIMUM                   = 4;
    public static final int MINIMUM                   = 5;
    public static final int COUNT                     = 6;
    public static final int POP_VARIANCE              = 7;
    public static final int POP_STANDARD_DEVIATION    = 8;
    public static final int DISTINCT_COUNT            = 9;
    public static final int CORRELATION               = 10;
    public static final int COVARIANCE                = 11;
    public static final int WEIGHTED_AVERAGE          = 12;
    public static final int MEDIAN                    = 13;
    public static final int PERCENTILE                = 14;
    public static final int NTH_LARGEST               = 15;
    public static final int NTH_SMALLEST              = 16;
    public static final int MODE                      = 17;
    public static final int NTH_MOST_FREQUENT         = 18;
    public static final int PERCENTAGE                = 19;
    public static final int NO_SUMMARY_OPERATION      = 20;

    public static final int SUMMARY_REPORT            = 0;
    public static final int SUMMARY_CROSSTAB          = 1;
    public static final int SUMMARY_CHART             = 3;

    /**
     * Indexed by reset type 0 to 3 in describeTypes.
     */
    private static final String[] resetTypeNames =
        { "RESET_NEVER", "RESET_ON_CHANGE_OF_FIELD", "RESET_ON_CHANGE_OF_GROUP", "RESET_USING_FORMULA" };

    /**
     * Indexed by change type 0 to 3 in describeTypes.
     */
    private static String[] changeTypeNames =
        { "CHANGE_FOR_EACH_RECORD", "CHANGE_ON_CHANGE_OF_FIELD", "CHANGE_ON_CHANGE_OF_GROUP",
            "CHANGE_USING_FORMULA" };

    /**
     * Sets the field's type code and an initial value type. The renderer is needed later for name
     * uniqueness checks, field lookup and data access.
     */
    protected SummaryField( ReportRenderer rpRenderer )
    {
        type = 11;
        renderer = rpRenderer;
        valueType = 6;
    }

    @Override
    public void setName( String rpName )
    {
        // Null or empty names are rejected before anything else, so this method never gives a sum
        // field an empty name.
        if( rpName == null || rpName.length() == 0 )
        {
            throw new IllegalArgumentException( "The name of a sum field cannot be empty." );
        }
        else
        {
            // Setting the current name again does nothing and skips the duplicate check, which
            // would otherwise find this field itself.
            if( rpName.equals( name ) )
            {
                return;
            }

            // Without a renderer there is no list to check against, so the call returns and the
            // name stays as it was.
            if( renderer == null )
            {
                return;
            }
            if( Fields.isNameInUse( renderer.summaryFields, rpName ) )
            {
                throw ValueExceptions.duplicateName( "SummaryField", rpName, null );
            }
            // rename may still refuse the name; its checked ReportException is rethrown unchecked
            // with the cause kept.
            try
            {
                rename( rpName );
            }
            catch( ReportException e )
            {
                throw new IllegalArgumentException( "Name not allowed", e );
            }
        }
    }

    /**
     * Returns the name of the field. If the name of the field is null or empty then an internal name
     * is generated, set and returned.
     * 
     * @return the name of the field.
     */
    String getOrCreateName()
    {
        // autoName stays true once set, so later calls recompute the default name.
        // createDefaultName accepts the current name as a candidate, so the name changes only when
        // the field, operation or group does.
        if( (autoName || name == null) || (name.length() == 0) )
        {
            autoName = true;
            setName( createDefaultName() );
        }
        return getName();
    }

    /**
     * Creates the default name for a summaryField. By default it is in the format: "Operation name" + " " + "Name field
     * of the summaryfield" i.e "Sum Anzahl". If the name field, groupField are not null then the name includes the
     * names of them "Sum Bevölkerung,Land".
     * 
     * @return the default name for the SummaryField.
     */
    String createDefaultName()
    {
        int i = 0;
        // Without a field, only the hash-based fallback below is tried.
        if( getField() != null )
        {
            // For example, operation SUM on field Amount, in a group on Country, gives the prefix
            // "Sum Amount,Country".
            String prefix = getOperationName( getSummaryOperation() ) + ' ' + getField().getName();
            Group tempGroup = getGroup();
            if( tempGroup != null )
            {
                prefix += ',' + tempGroup.getField().getName();
            }

            // Tries the prefix, then "prefix (1)" up to "prefix (49)". A candidate is taken if it
            // is this field's current name or is not used by any other summary field.
            for( i = 0; i < 50; i++ )
            {
                String rpCheck = i == 0 ? prefix : prefix + " (" + i + ")";
                if( rpCheck.equals( name ) || !Fields.isNameInUse( renderer.summaryFields, rpCheck ) )
                {
                    return rpCheck;
                }
            }
        }
        // Fallback: "sum Field id " followed by hashCode()+0 up to hashCode()+49, accepted by the
        // same rule as above.
        for( i = 0; i < 50; i++ )
        {
            String rpCheck = "sum Field id " + (hashCode() + i);
            if( rpCheck.equals( name ) || !Fields.isNameInUse( renderer.summaryFields, rpCheck ) )
            {
                return rpCheck;
            }
        }

        // If every candidate is taken, the current name is returned unchanged.
        return getName();
    }

    /**
     * Sets the summary operation, one of SUM, AVERAGE, ..., NO_SUMMARY_OPERATION.
     * 
     * @param opId the summary operation
     */
    public final void setSummaryOperation( int opId )
    {
        // There is no range check, so any int is stored. computeValueType treats codes it does not
        // list like MAXIMUM, and getOperationName maps codes above 20 to "NoSummaryOperation".
        summaryOperation = opId;
    }

    /**
     * Returns the summary operation used.
     * 
     * @return the summary operation, one of SUM, AVERAGE, ..., NO_SUMMARY_OPERATION
     */
    public int getSummaryOperation()
    {
        return summaryOperation;
    }

    /**
     * Pairs each operation code with the name used in generated names. The constant names equal
     * these names, so getSummaryOperation(String) finds them with valueOf.
     */
    @InternalApi
    public static enum SummaryOperations
    {
        Sum(0, "Sum"), Average(1, "Average"), Variance(2, "Variance"), StdDeviation(3, "StdDeviation"), Maximum(4,
            "Maximum"), Minimum(5, "Minimum"), Count(6, "Count"), PopVariance(7, "PopVariance"), PopStdVariance(8,
            "PopStdVariance"), DistinctCount(9, "DistinctCount"), Correlation(10,
            "Correlation"), Covariance(11, "Covariance"), WeightedAverage(12, "WeightedAverage"), Median(13,
            "Median"), Percentile(14, "Percentile"), NthLargest(15, "NthLargest"), NthSmallest(16,
            "NthSmallest"), Mode(17, "Mode"), NthMostFrequent(18, "NthMostFrequent"), Percentage(19,
            "Percentage"), NoSummaryOperation(20, "NoSummaryOperation");

        private int id;

        private String name;

        private SummaryOperations( int id, String name )
        {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Maps the operation const to the operation name.
     * 
     * @param op the operation
     * @return the name of the operation.
     */
    public static final String getOperationName( int op )
    {
        // Codes outside 0 to 20 give "NoSummaryOperation". Inside the range, the constant at
        // position op is used; because each id equals its position, 4 gives "Maximum" and 8 gives
        // "PopStdVariance".
        if( op >= 0 && op < SummaryOperations.values().length )
        {
            for( int i = 0; i < SummaryOperations.values().length; i++ )
            {
                SummaryOperations sumOp = SummaryOperations.values()[op];
                if( sumOp.id == op )
                {
                    return sumOp.name;
                }

            }
            return "";
        }

        return SummaryOperations.NoSummaryOperation.name;
    }

    /**
     * Gets the summary operation for the operation name given.
     * 
     * @param summaryOperation the operation as a string, for instance "Sum"
     * @return the summary operation, or NO_SUMMARY_OPERATION if the name is unknown
     */
    public static final int getSummaryOperation( String summaryOperation )
    {
        try
        {
            // Looks up the operation by constant name, which is case sensitive: "Sum" gives 0,
            // while "sum" counts as unknown.
            return SummaryOperations.valueOf( summaryOperation ).id;
        }
        catch( IllegalArgumentException ex )
        {
            // Unknown names map to 20 instead of failing.
            return SummaryOperations.NoSummaryOperation.id;
        }
    }

    /**
     * Returns the current summary field type.
     * 
     * @return the summary field type
     */
    public int getSummaryFieldType()
    {
        // Kept in the inherited groupNumberType; writeBody writes it as the GroupNumberType
        // element.
        return groupNumberType;
    }

    /**
     * Sets the summary field type.
     * 
     * @param fieldType the summary field type
     */
    public void setSummaryFieldType( int fieldType )
    {
        groupNumberType = fieldType;
    }

    private void setResetType( int type )
    {
        // Values outside 0 to 3 are ignored. The low byte holding the change type is kept: for
        // example, summaryType 0x0001 with type 3 becomes 0x0301.
        if( type >= 0 && type <= 3 )
        {
            summaryType = (summaryType & 0x00ff) | (type << 8);
        }
    }

    private int getResetType()
    {
        // Everything above the low byte counts as the reset type, so a parsed summaryType of
        // 0x0400 yields 4, which getResetField rejects.
        return summaryType >> 8;
    }

    /**
     * Returns the currently used ResetField.
     */
    public Field getResetField()
    {
        // Each reset type accepts only a matching reference, so a stored reset field of another
        // type code yields null rather than a wrong field.
        int resetType = getResetType();
        switch( resetType )
        {
            case 0 :
                return null;

            case 1 :
                if( (resetField != null) && (resetField.type == 14) )
                {
                    return resetField;
                }
                else
                {
                    return null;
                }

            case 2 :
                if( resetGroup != null )
                {
                    return resetGroup.groupNameField;
                }
                else
                {
                    return null;
                }

            case 3 :
                if( (resetField != null) && (resetField.type == 13) )
                {
                    return resetField;
                }
                else
                {
                    return null;
                }

            default :
                // Reached for packed values above 3, for example ones read from an XML SummaryType
                // element; setReferences catches this exception.
                throw new IllegalStateException( "Unknown resetType " + resetType );
        }
    }

    /**
     * Sets the field that resets the summary. Null means the summary is never reset; a field of a group resets the
     * summary on a change of that group; other supported field types reset it on a change of the field.
     * 
     * @param rstField the field for the reset, or null
     */
    public void setResetField( Field rstField )
    {
        // Null switches resetting off and drops both the reset field and the reset group.
        if( rstField == null )
        {
            setResetType( 0 );
            resetField = null;
            resetGroup = null;
            refreshReferences();
            return;
        }

        // The reset type follows the field's type code: 12 selects reset type 2 and adopts the
        // field's group, 13 selects 3, and 14 selects 1. Other type codes keep the previous reset
        // type, but the field is still stored.
        switch( rstField.type )
        {
            case 12 :
                setResetType( 2 );
                resetGroup = rstField.getGroup();
                break;

            case 13 :
                setResetType( 3 );
                break;

            case 14 :
                setResetType( 1 );
                break;

            default :
                break;
        }

        // The reset field is kept in formula form. The current change field is then passed through
        // setChangeField again, which re-derives the change type and group and refreshes
        // references.
        resetField = FormulaField.asFormulaField( rstField );
        setChangeField( changeField );

        refreshReferences();
    }

    private void setChangeType( int type )
    {
        // Keeps the reset bits: for example, 0x0200 with type 1 becomes 0x0201.
        if( type >= 0 && type <= 3 )
        {
            summaryType = (summaryType & 0xff00) | type;
        }
    }

    private int getChangeType()
    {
        // Uses the low byte only, so reset bits never leak into the change type.
        int ret = summaryType & 0x00ff;
        return ret;
    }

    /**
     * Returns the currently used ChangeField.
     */
    public Field getChangeField()
    {
        // Change type 1 counts only in running total mode; otherwise it falls through, like type
        // 2, to the group's name field below. Types 0 and 3 return directly.
        int changeType = getChangeType();
        switch( changeType )
        {
            case 0 :
                return null;

            case 1 :
                if( getRunningTotal() )
                {
                    if( (changeField != null) && (changeField.type == 14) )
                    {
                        return changeField;
                    }
                    else
                    {
                        return null;
                    }
                }
                break;

            case 2 :
                break;

            case 3 :
                if( (changeField != null) && (changeField.type == 13) )
                {
                    return changeField;
                }
                else
                {
                    return null;
                }

            default :
                // Only change bytes 4 to 255 get here, because getChangeType masks to the low
                // byte.
                throw new IllegalStateException( "Unknown changeType " + changeType );
        }

        // the group's field is the change field otherwise
        if( getGroup() != null )
        {
            return getGroup().groupNameField;
        }
        else
        {
            return null;
        }
    }

    /**
     * Sets the field which will trigger a change of the summary value. A field of a group sets that group, other
     * supported field types trigger the change when their value changes. Null resets the group.<br/>
     * <b>NOTE: </b> To set a GroupField, the preferred method is {@link #setGroup(Group)}.
     * 
     * @param changeField the change field, or null
     */
    public void setChangeField( Field changeField )
    {
        // Null clears the group first. In plain summary mode nothing else changes, because
        // changeField is already null whenever getRunningTotal is false.
        if( changeField == null )
        {
            setGroup( null );
            if( !getRunningTotal() )
            {
                isReady();
                refreshReferences();
                return;
            }

            // In running total mode, null selects change type 0. Execution continues so that
            // changeField is cleared below as well.
            setChangeType( 0 );

            isReady();
            refreshReferences();
        }
        else
        {
            // Type code 12 changes on its group and adopts that group; 13 and 14 change on the
            // field itself and clear the group. Other type codes keep the previous change type and
            // group.
            switch( changeField.type )
            {
                case 12 :
                    setChangeType( 2 );
                    setGroup( changeField.getGroup() );
                    break;

                case 13 :
                    setChangeType( 3 );
                    setGroup( null );
                    break;

                case 14 :
                    setChangeType( 1 );
                    setGroup( null );
                    break;

                default :
                    break;
            }
        }

        // Stored in formula form. Any non-null value here also switches running total mode on,
        // because getRunningTotal checks this field.
        this.changeField = FormulaField.asFormulaField( changeField );

        isReady();
        refreshReferences();
    }

    /**
     * Returns <Nth> of a NTH_SMALLEST, NTH_LARGEST, or NTH_MOST_FREQUENT summary operation.
     * 
     * @return the <Nth> parameter of the SummaryOperation NTH_SMALLEST, NTH_LARGEST, or NTH_MOST_FREQUENT
     */
    public int getSummaryNth()
    {
        return summaryNth;
    }

    /**
     * Sets <Nth> of a NTH_SMALLEST, NTH_LARGEST, or NTH_MOST_FREQUENT summary operation.
     * 
     * @param summaryNth new value for <Nth>
     */
    public void setSummaryNth( int summaryNth )
    {
        this.summaryNth = summaryNth;
    }

    /**
     * Tells, whether percentage values in crosstab cells shall be shown in addition to the real values.
     * 
     * @param newValue
     */
    public void setShowPercentVal( boolean newValue )
    {
        showPercentVal = newValue;
    }

    /**
     * Tells, whether percentage values in crosstab cells shall be shown in addition to the real values.
     * 
     * @return true if percentage values shall be shown
     */
    public boolean getShowPercentVal()
    {
        return showPercentVal;
    }

    /**
     * Returns whether running total is used in this report or not.
     * 
     * @return true if RT is used
     */
    public boolean getRunningTotal()
    {
        // Running total mode is on whenever a change field exists or the packed type is anything
        // but 1. For example, summaryType 1 with no change field is a plain summary, while 0 is a
        // running total.
        boolean rtmode = changeField != null || summaryType != 1;
        return rtmode;
    }

    /**
     * Turns running total on or off. Turning it off removes the change and reset field.
     * 
     * @param isRT true when runningTotal is needed, else false
     */
    public void setRunningTotal( boolean isRT )
    {
        if( isRT )
        {
            // Only a switch from plain mode changes anything: 0 selects change type 0 and reset
            // type 0. An existing running total keeps its settings.
            if( !getRunningTotal() )
            {
                summaryType = 0;
            }
        }
        else
        {
            // Plain mode drops both references and stores 1, the packed value that getRunningTotal
            // treats as off.
            changeField = null;
            resetField = null;
            summaryType = 1;
        }
    }

    @Override
    Field[] getSubFields( int depth )
    {
        // Returns an array of the requested length with no elements filled in, typed for summary
        // fields.
        return new SummaryField[depth];
    }

    @Override
    public int getValueType()
    {
        // the type depends on the summary operation and the type of the target field
        try
        {
            // Type errors from computeValueType are reported here as -1; validate calls
            // computeValueType directly to get the error itself.
            return computeValueType();
        }
        catch( ReportException e )
        {
            return -1;
        }
    }

    private int computeValueType() throws ReportException
    {
        // Without a field the type is unknown, and valueType is left unchanged.
        if( getField() == null )
        {
            return -1;
        }

        int operation = summaryOperation;
        switch( operation )
        {
            case SUM :
            case AVERAGE :
                {
                    // Only the low four bits of the field's value type are compared, and the
                    // masked type is stored before the check.
                    valueType = getField().getValueType() & 0xf;
                    if( (valueType != 6) && (valueType != 7) )
                    {
                        Object[] params = new Object[]{ "NUMBER or CURRENCY", getValueTypeString(), paramString() };

                        throw ReportExceptionFactory.createReportException( ReportErrorCode.WrongValueType, params );
                    }
                }
                break;
            case SAMPLE_VARIANCE :
            case POP_VARIANCE :
            case POP_STANDARD_DEVIATION :
                {
                    // Variance results always get value type 6, even for inputs of type 7.
                    int ft = getField().getValueType() & 0xf;
                    if( (ft == 7) || (ft == 6) )
                    {
                        valueType = 6;
                    }
                    else
                    {
                        Object[] params = new Object[]{ "NUMBER", getValueTypeString(), paramString() };
                        throw ReportExceptionFactory.createReportException( ReportErrorCode.WrongValueType, params );
                    }
                }
                break;
            case PERCENTILE :
            case MEDIAN :
            case SAMPLE_STANDARD_DEVIATION :
                {
                    valueType = getField().getValueType() & 0xf;
                    if( (valueType != 6) && (valueType != 7) )
                    {
                        Object[] params = new Object[]{ "NUMBER or CURRENCY", getValueTypeString(), paramString() };
                        throw ReportExceptionFactory.createReportException( ReportErrorCode.WrongValueType, params );
                    }
                }
                break;
            case COVARIANCE :
            case CORRELATION :
            case WEIGHTED_AVERAGE :
                {
                    // Two-field operations have no type until the second field is set; no
                    // exception is raised for this case.
                    if( field2nd == null )
                    {
                        return -1;
                    }

                    int ft1 = getField().getValueType() & 0xf;
                    int ft2 = field2nd.getValueType() & 0xf;
                    // When both types are 6 or 7, the first field's type wins: for example, 7 and
                    // 6 give 7.
                    if( (ft1 == 6) && ((ft2 == 6) || (ft2 == 7)) )
                    {
                        valueType = ft1;
                    }
                    else if( (ft1 == 7) && ((ft2 == 6) || (ft2 == 7)) )
                    {
                        valueType = ft1;
                    }
                    else
                    {
                        // When the first type is 6, the second type is stored, otherwise the
                        // first; only then is the error raised. For example, 6 and 11 stores 11.
                        if( ft1 == 6 )
                        {
                            valueType = ft2;
                        }
                        else
                        {
                            valueType = ft1;
                        }
                        Object[] params = new Object[]{ "NUMBER", getValueTypeString(), paramString() };
                        throw ReportExceptionFactory.createReportException( ReportErrorCode.WrongValueType, params );
                    }
                }
                break;
            case COUNT :
            case DISTINCT_COUNT :
                // Counts get type 6 whatever the field's type.
                valueType = 6;
                break;
            case PERCENTAGE :
                valueType = 6;
                break;
            case NTH_LARGEST :
            case NTH_SMALLEST :
            case MAXIMUM :
            case MINIMUM :
            case NTH_MOST_FREQUENT :
            case MODE :
            case NO_SUMMARY_OPERATION :
            default :
                {
                    // The remaining operations, and any code not listed, keep the field's own type
                    // masked to four bits.
                    int ft = getField().getValueType() & 0xf;
                    valueType = ft;
                }
                break;
        }

        return valueType;
    }

    @Override
    public String paramString()
    {
        // Builds text such as "<type>:'Sum Amount'{Amount,Country}, RT CHANGE_FOR_EACH_RECORD,
        // RESET_NEVER, operation: 0, value type: …". This text appears in the type error messages
        // above.
        StringBuilder buffer = new StringBuilder( getTypeAsString() );
        buffer.append( ':' ).append( '\'' ).append( name ).append( '\'' );

        buffer.append( '{' );
        if( getField() != null )
        {
            buffer.append( getField().getName() );
        }
        if( getGroup() != null )
        {
            if( getGroup().getField() != null )
            {
                buffer.append( ',' ).append( getGroup().getField().getName() );
            }
        }
        buffer.append( "}, " );

        // running total
        if( getRunningTotal() )
        {
            buffer.append( "RT" );
        }
        else
        {
            buffer.append( "SUM" );
        }
        buffer.append( ' ' );

        // Names the packed change and reset types.
        buffer.append( describeTypes( summaryType ) );
        buffer.append( ", " );

        buffer.append( "operation: " );
        try
        {
            buffer.append( getSummaryOperation() );
        }
        catch( Exception ex )
        {
            buffer.append( "UNK" );
        }

        buffer.append( ", value type: " ).append( getValueTypeString() );

        return buffer.toString();
    }

    public static String generateName( String fieldName, String groupName, int operationType )
    {
        return generateName( fieldName, groupName, operationType, null );
    }

    public static String generateName( String fieldName, String groupName, int operationType, String field2ndName )
    {
        // For example, (Amount, Country, SUM, Weight) gives "Sum of Amount, Weight, Country".
        // Unlike createDefaultName, this neither checks for duplicates nor uses the same
        // separators.
        String result = getOperationName( operationType ) + " of " + fieldName;
        if( field2ndName != null )
        {
            result += ", " + field2ndName;
        }
        if( groupName != null )
        {
            result += ", " + groupName;
        }
        return result;
    }

    private boolean isReady()
    {
        return true;
    }

    private String describeTypes( int summaryType )
    {
        int resetType = 0;
        // Takes the reset type from bits 8 and 9: both set gives 3, bit 9 alone gives 2, bit 8
        // alone gives 1, and neither gives 0. Higher bits are ignored here, unlike in
        // getResetType.
        if( (summaryType & 0x0300) == 0x0300 )
        {
            resetType = 3;
        }
        else if( (summaryType & 0x0200) == 0x0200 )
        {
            resetType = 2;
        }
        else if( (summaryType & 0x0100) == 0x0100 )
        {
            resetType = 1;
        }

        // For example, 0x0201 gives "CHANGE_ON_CHANGE_OF_FIELD, RESET_ON_CHANGE_OF_GROUP"; the
        // change name is taken from the low four bits.
        String descriptor = changeTypeNames[summaryType & 0x000f] + ", " + resetTypeNames[resetType];

        return descriptor;
    }

    /**
     * get second field
     * 
     * @return the second field
     */
    public Field getField2nd()
    {
        return field2nd;
    }

    /**
     * set second field
     * 
     * @param field2nd the second field to set
     */
    public void setField2nd( Field field2nd )
    {
        // A formula field with problems only produces a warning; it is stored anyway.
        if( field2nd instanceof FormulaField )
        {
            String error = ParameterApplier.checkFormulaField( (FormulaField)field2nd, "the sum field \'" + getName()
                + '\'' );
            if( error != null )
            {
                BaseUtils.warning( error );
            }
        }
        this.field2nd = field2nd;
        // Refreshing references registers this field as a holder with the new second field.
        refreshReferences();
    }

    @Override
    final void applyAttribute( int attributeID, String value, ParseContext parseContext )
    {
        // Numeric attribute ids mapped to the same settings as parseAttribute. Values are parsed
        // without checks, so malformed numbers throw NumberFormatException. Unlisted ids go to
        // Field.
        switch( attributeID )
        {
            case 178 :
                summaryType = Integer.parseInt( value );
                break;

            case 176 :
                summaryOperation = Integer.parseInt( value );
                break;

            case 182 :
                summaryNth = Integer.parseInt( value );
                break;

            case 202 :
                groupNumber = Integer.parseInt( value );
                break;
            case 203 :
                resetGroupNumber = Integer.parseInt( value );
                break;
            // This id is read and ignored.
            case 18273 :
                break;

            case 220 :
                // Any text other than "true", in any letter case, gives false.
                showPercentVal = Boolean.valueOf( value ).booleanValue();
                break;

            default :
                super.applyAttribute( attributeID, value, parseContext );
        }
    }

    public void changeAliasName( String oldName, String newName )
    {
        // Scans the database's SQL alias names in order, using each one as the text to replace. It
        // stops without renaming at the first alias equal to newName. Otherwise, the first alias
        // found in this field's name has its first occurrence replaced: "Sum Orders.Amount" with
        // alias Orders and newName O2 becomes "Sum O2.Amount". setName may throw if the result
        // duplicates another name.
        DatabaseTables db = renderer.getDatabaseTables();
        int i = 0;
        while( i < db.getSqlAliasCount() )
        {
            oldName = db.getSqlAliasNames()[i++];
            if( oldName.equals( newName ) )
            {
                break;
            }
            else
            {
                if( getName().indexOf( oldName ) != -1 )
                {
                    setName( getName().substring( 0, getName().indexOf( oldName ) )
                        + newName
                        + getName().substring( getName().indexOf( oldName ) + oldName.length() ) );
                    break;
                }
            }
        }
    }


    /**
     * Objects that reference this field; every ReferenceHolder list method below delegates to it.
     */
    protected ReferenceObjectList referencedObjects = new ReferenceObjectList( this );

    @Override
    public final void addReferencedObject( ReferencedObject object )
    {
        referencedObjects.addReferencedObject( object );
    }

    @Override
    public final ReferencedObject[] getReferencedObjects()
    {
        return referencedObjects.getReferencedObjects();
    }

    @Override
    public final int getRealReferencedObjectCount()
    {
        return referencedObjects.getRealReferencedObjectCount();
    }

    @Override
    public final int getReferencedObjectCount()
    {
        return referencedObjects.getReferencedObjectCount();
    }

    @Override
    public final void removeReferencedObject( ReferencedObject object )
    {
        referencedObjects.removeReferencedObject( object );
    }

    @Override
    public void setReferences()
    {
        // Registers this field as a holder with each object it depends on: the field, group,
        // change field, reset field, reset group and second field.
        if( getField() != null )
        {
            getField().addReferenceHolder( this );
        }
        if( getGroup() != null )
        {
            getGroup().addReferenceHolder( this );
        }

        // getChangeField and getResetField throw IllegalStateException for unknown packed types.
        // Catching it here lets the reset group and second field still be registered.
        try
        {
            if( getChangeField() != null )
            {
                getChangeField().addReferenceHolder( this );
            }
            if( getResetField() != null )
            {
                getResetField().addReferenceHolder( this );
            }
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }

        if( resetGroup != null )
        {
            resetGroup.addReferenceHolder( this );
        }
        if( field2nd != null )
        {
            field2nd.addReferenceHolder( this );
        }
    }

    @Override
    public void resetReferences()
    {
        referencedObjects.resetReferences();
    }

    final private void refreshReferences()
    {
        // Resets the reference list before registering again; the two steps must stay in this
        // order.
        resetReferences();
        setReferences();
    }

    @Override
    public void setField( Field newField )
    {
        // a group field is replaced by the field it groups on
        if( newField instanceof GroupField )
        {
            // Summaries are computed over the field the group field refers to, not over the group
            // field itself.
            newField = ((GroupField)newField).getField();
        }

        if( newField instanceof FormulaField )
        {
            // As in setField2nd, problems only produce a warning and the field is set anyway.
            String error = ParameterApplier.checkFormulaField( (FormulaField)newField, "the sum field \'" + getName()
                + '\'' );
            if( error != null )
            {
                BaseUtils.warning( error );
            }
        }

        super.setField( newField );
        // Runs after super.setField, so the new field is the one that gets registered.
        refreshReferences();
    }

    @Override
    public void setGroup( Group newGroup )
    {
        // refresh the old name field
        if( getGroup() != null && getGroup().getGroupNameField() != null )
        {
            // The old group's name field is notified while it is still this field's group, and the
            // new one after the change.
            Fields.notifyFieldRefresh( renderer, getGroup().getGroupNameField(), 2 );
        }
        super.setGroup( newGroup );
        refreshReferences();

        // refresh the new name field
        if( newGroup != null && newGroup.getGroupNameField() != null )
        {
            Fields.notifyFieldRefresh( renderer, newGroup.getGroupNameField(), 2 );
        }

        // a change field that points to this field itself is replaced by the group name field
        if( changeField == this )
        {
            // The placeholder is cleared before setChangeField runs, so the setGroup call it may
            // trigger does not enter this branch again.
            changeField = null;
            if( newGroup != null )
            {
                setChangeField( newGroup.getGroupNameField() );
            }
        }
    }

    /**
     * Compares the report data related to field definition, valueType, properties etc.
     */
    @Override
    public boolean equals( Object o )
    {
        // Compares the packed settings, group indexes, Nth, percentage flag and name, with a
        // null-safe name comparison. The referenced field, second field, change field and reset
        // field are not compared.
        return ((o instanceof SummaryField)
            && (summaryOperation == ((SummaryField)o).summaryOperation)
            && (summaryType == ((SummaryField)o).summaryType)
            && (summaryNth == ((SummaryField)o).summaryNth)
            && (groupNumber == ((SummaryField)o).groupNumber)
            && (resetGroupNumber == ((SummaryField)o).resetGroupNumber)
            && (showPercentVal == ((SummaryField)o).showPercentVal) && ((name == ((SummaryField)o).name) || ((name != null) && name.equals( ((SummaryField)o).name ))));
    }

    /**
     * Parses a child element of a summary field: references and value elements.
     */
    @Override
    public NodeParser parseElement( XMLTag parent,
                                    String uri,
                                    Attributes atts,
                                    @SuppressWarnings( "unused" ) Map<String, Object> parserMap ) throws FatalParserException
    {
        // Reference elements go to parseReference2; any other element is treated as a value
        // element named by its tag. A ReportException is printed rather than thrown, so parsing
        // continues, and null means no child parser is needed.
        Object type = null;
        try
        {
            type = XMLTag.getValueOf( uri );

            switch( (XMLTag)type )
            {
                case Reference :
                    parseReference2( atts );
                    break;

                default :
                    parseAttribute( uri, atts );
            }
        }
        catch( ReportException e )
        {
            BaseUtils.printStackTrace( e );
        }

        return null;
    }

    @SuppressWarnings( "boxing" )
    private void parseReference2( Attributes atts ) throws ReportException
    {
        String strCurrentReference = atts.getValue( "name" );
        String value = atts.getValue( "value" );

        // An empty change_field reference stores this field as a placeholder, which setGroup later
        // swaps for the group's name field. Empty references with other names are ignored.
        if( value == null || value.isEmpty() )
        {
            if( strCurrentReference.equals( "change_field" ) )
            {
                changeField = this;
            }
        }
        else
        {
            // The value is a field name in braces; it is looked up through the renderer and passed
            // to the matching setter. The setter's side effects on type bits, group and references
            // therefore apply just as when the field is set in code. Unknown reference names are
            // ignored.
            value = stripBraces( value );
            if( strCurrentReference.equals( "id" ) )
            {
                Field field = renderer.findField( false, value );
                setField( field );
            }
            else if( strCurrentReference.equals( "2ndField" ) )
            {
                Field field = renderer.findField( false, value );
                setField2nd( field );
            }
            else if( strCurrentReference.equals( "change_field" ) )
            {
                Field field = renderer.findField( false, value );
                setChangeField( field );
            }
            else if( strCurrentReference.equals( "reset_field" ) )
            {
                Field field = renderer.findField( false, value );
                setResetField( field );
            }
        }
    }

    /**
     * Attributes of a summary field in the XML format
     */
    public static enum SummaryAttribute
    {
        /** Default */
        DefaultAttribute,
        /** ignored when read */
        ExecuteOnDb,
        /** index of the reset group */
        ResetGroupNumber,
        /**
         * Flag for also showing percentage values in crosstab cells.
         */
        ShowAsPercentValue,
        /** index of the group */
        GroupNumber,
        /** The summary operation as described by operation field in {@link SummaryOperations}*/
        Operation,
        /** the Nth value of the Nth operations */
        SummaryNth,
        /** change and reset type */
        SummaryType,
    }

    /**
     * Parses a value element of a summary field.
     */
    @SuppressWarnings( "boxing" )
    @Override
    void parseAttribute( String strCurrentAttribute, Attributes atts ) throws ReportException
    {
        // Value elements without a value attribute are skipped entirely, even those Field would
        // handle.
        String value = atts.getValue( "value" );
        if( value == null )
        {
            return;
        }

        SummaryAttribute index = SummaryAttribute.DefaultAttribute;
        try
        {
            // The element name must match a constant exactly; any other name stays
            // DefaultAttribute and is passed to Field.
            index = SummaryAttribute.valueOf( strCurrentAttribute );
        }
        catch( IllegalArgumentException iae )
        {
            // unknown attributes are handled by the super class
        }

        switch( index )
        {
        case DefaultAttribute:
            super.parseAttribute( strCurrentAttribute, atts );
            break;
        // Accepted but ignored when reading.
        case ExecuteOnDb:
            break;
        case GroupNumber:
            // Only the index is kept here; no Group is looked up.
            groupNumber = Integer.parseInt( value );
            break;
        case Operation:
            summaryOperation = Integer.parseInt( value );
            break;
        case ResetGroupNumber:
            resetGroupNumber = Integer.parseInt( value );
            break;
        case ShowAsPercentValue:
            showPercentVal = Boolean.valueOf( value );
            break;
        case SummaryNth:
            summaryNth = Integer.parseInt( value );
            break;
        case SummaryType:
            // Taken as is, so a value such as 0x0004 or 0x0400 makes getChangeField or
            // getResetField throw later.
            summaryType = Integer.parseInt( value );
            break;
        default:
            break;
        }
    }

    @SuppressWarnings( "boxing" )
    @Override
    protected void writeBody( PrintWriter writer, int tiefe )
    {
        // Operation, Nth and the packed type are always written; references and group indexes are
        // written only when set. Element names come from SummaryAttribute to match parseAttribute,
        // and reference names match parseReference2.
        StringBuilder buffer = new StringBuilder();
        ReportXmlWriter.appendValueElement( buffer, tiefe,
                                            SummaryAttribute.Operation.name(),
                                            ReportXmlWriter.intToString( summaryOperation ) );


        ReportXmlWriter.appendValueElement( buffer, tiefe,
                                            SummaryAttribute.SummaryNth.name(),
                                            ReportXmlWriter.intToString( summaryNth ) );
        ReportXmlWriter.appendValueElement( buffer, tiefe,
                                            SummaryAttribute.SummaryType.name(),
                                            ReportXmlWriter.intToString( summaryType ) );

        // The stored fields are written rather than getResetField or getChangeField, so a
        // reference that the current type bits ignore is still saved.
        if( resetField != null )
        {
            ReportXmlWriter.appendFieldReference( buffer, tiefe, resetField, "reset_field" );
        }
        if( changeField != null )
        {
            ReportXmlWriter.appendFieldReference( buffer, tiefe, changeField, "change_field" );
        }

        if( getGroup() != null )
        {
            // The group is saved by its index; reading it back restores only groupNumber.
            ReportXmlWriter.appendValueElement( buffer, tiefe,
                                                SummaryAttribute.GroupNumber.name(),
                                                ReportXmlWriter.intToString( getGroup().indexOf() ) );
        }
        if( resetGroup != null )
        {
            ReportXmlWriter.appendValueElement( buffer, tiefe,
                                                SummaryAttribute.ResetGroupNumber.name(),
                                                ReportXmlWriter.intToString( resetGroup.indexOf() ) );
        }
        if( field2nd != null )
        {
            ReportXmlWriter.appendFieldReference( buffer, tiefe, field2nd, "2ndField" );
        }
        ReportXmlWriter.appendValueElement( buffer, tiefe,
                                            FieldAttribute.GroupNumberType.name(),
                                            ReportXmlWriter.intToString( groupNumberType ) );
        ReportXmlWriter.appendValueElement( buffer, tiefe,
                                            SummaryAttribute.ShowAsPercentValue.name(),
                                            ReportXmlWriter.booleanToString( showPercentVal ) );

        // The collected elements are printed in one call, and nothing is printed for an empty
        // buffer.
        if( buffer.length() > 0 )
        {
            writer.print( buffer );
        }
    }

    @Override
    public Field duplicate( String newName )
    {
        try
        {
            // The copy is created through the renderer's fields, with the second field when one is
            // set, and named newName.
            SummaryField sf;
            if( getField2nd() == null )
            {
                sf = renderer.getFields().addSummaryField( getField(), getSummaryOperation(), newName );
            }
            else
            {
                sf = renderer.getFields().addSummaryField( getField(), getField2nd(), getSummaryOperation(), newName );
            }
            // The change field is set before the reset field because setResetField applies the
            // current change field again. setRunningTotal afterwards clears both again when the
            // source is a plain summary.
            sf.setChangeField( getChangeField() );
            sf.setResetField( getResetField() );
            sf.setRunningTotal( getRunningTotal() );
            sf.setShowPercentVal( getShowPercentVal() );
            sf.setSummaryFieldType( getSummaryFieldType() );
            sf.setSummaryNth( getSummaryNth() );
            sf.setSummaryOperation( getSummaryOperation() );
            return sf;
        }
        catch( ReportException e )
        {
            // A ReportException from adding the copy is rethrown unchecked.
            throw new IllegalArgumentException( "problems duplicating SummaryField " + getName(), e );
        }
    }

    /**
     * Returns if this summary field is used in the display (crosstab or chart).
     * 
     * @return Returns if this summary field is used in the display (crosstab or chart).
     */
    boolean isUsedInDisplay()
    {
        // Any crosstab, chart or display holder among the registered holders counts as use in a
        // display.
        for( ReferenceHolder rh : getReferenceHolders() )
        {
            if( rh instanceof CrossTab )
            {
                return true;
            }
            else if( rh instanceof Chart2 )
            {
                return true;
            }
            else if( rh instanceof DisplayReferenceHolder )
            {
                return true;
            }
        }

        return false;
    }

    @SuppressWarnings( "null" )
    @Override
    public Validity validate()
    {
        Validity result;

        // A missing field is an error without details.
        if( getField() == null )
        {
            result = new Validity( Validity.States.ERROR, null );
        }
        else
        {
            result = ParameterApplier.validateField( getField() );
        }

        // Each stage returns its first result that is not valid, so later checks run only on a
        // valid field.
        if( !result.getState().equals( Validity.States.VALID ) )
        {
            return result;
        }

        // check the required types
        try
        {
            // Type check; a ReportException becomes the error's detail.
            computeValueType();
        }
        catch( ReportException re )
        {
            result = new Validity( Validity.States.ERROR, re );
        }

        if( !result.getState().equals( Validity.States.VALID ) )
        {
            return result;
        }

        // second field could be null
        if( getField2nd() != null )
        {
            // With a second field set, that field's validation result is the final result.
            result = ParameterApplier.validateField( getField2nd() );

        }

        return result;
    }

    @SuppressWarnings( "boxing" )
    @Override
    Object getValue() throws ReportException
    {
        ReportDataHandler rdh = renderer.getDataHandler();

        // Fields of type code 16 are read as PromptField and summarised directly, without record
        // data, when the second field is absent or also of type 16.
        if( (getField().type == 16) && ((getField2nd() == null) || (getField2nd().type == 16)) )
        {
            // summary over prompt field values
            PromptField pf1 = (PromptField)getField();
            // Returns null until the prompt value has been computed.
            if( !pf1.valueCalculated )
            {
                return null;
            }
            Object[] values = (Object[])pf1.value;
            Object[] values2 = null;
            if( field2nd != null )
            {
                if( field2nd.type != 16 )
                {
                    return null;
                }
                PromptField pf2 = (PromptField)field2nd;
                if( !pf2.valueCalculated )
                {
                    return null;
                }
                values2 = (Object[])pf2.value;
            }
            // Only the common length is used: 5 and 3 values give the range 0 to 3. summaryNth is
            // passed for the Nth operations.
            return renderer.getFormulaContext().getSummaryEngine().computeSummary( summaryOperation,
                                                                                   values,
                                                                                   values2,
                                                                                   0,
                                                                                   values2 == null ? values.length
                                                                                                   : Math.min( values.length,
                                                                                                               values2.length ),
                                                                                   summaryNth );
        }

        // Row positions are 1-based; a position outside 1 to rowCount, for example before the
        // first row, has no value.
        if( (rdh.getRowPosition() < 1) || (rdh.getRowPosition() > rdh.getRowCount()) )
        {
            return null;
        }
        // Reads the precomputed value for this field's index at the current row, converted to a
        // zero-based position.
        return rdh.getSummaryValue( indexOf(), rdh.getRowPosition() - 1 );
    }

    /**
     * Sets the cached position of this summary in the summary results of its report; -1 forces a new lookup, e.g.
     * after the results were rearranged.
     *
     * @param position the position or -1
     */
    void setRowPosition( int position )
    {
        cachedIndex = position;
    }

    void setInternalField( boolean field )
    {
        this.internalField = field;
    }

    /**
     * Returns whether this summary field is an internal field.
     * 
     * @return true when summary field is internal
     */
    public boolean isInternalField()
    {
        // A field is internal if flagged, or if the formula context lists it among the fields in
        // use; with a null list only the flag counts.
        ArrayList formulaFields = renderer.getFormulaContext().getFieldsInUse();
        return internalField || (formulaFields != null && formulaFields.contains( this ));
    }
}
