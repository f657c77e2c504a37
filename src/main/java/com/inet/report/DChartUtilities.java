package com.inet.report;

import com.inet.annotations.InternalApi;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.ContinuousAreaStyle;
import com.inet.report.chart.plot.ContinuousBarStyle;
import com.inet.report.chart.plot.ContinuousLineStyle;
import com.inet.report.util.EngineUtils;

import java.awt.Color;
import java.awt.Paint;

import javax.annotation.Nonnull;

@InternalApi
public class DChartUtilities {

    public static String createErrorMessageForCheckSummaryField(Field field, int operation, boolean isFirstField,
            Chart2 chart, boolean isDate ) {
        // Date charts go through the chart field check, which ignores isFirstField. All other
        // charts use the summary field check.
        if( isDate == true ) {
            return ChartUtils.validateChartField( field, operation, chart );
        }
        return ChartUtils.validateSummaryField( field, operation, isFirstField, chart );
    }
    
    /*
     * Checks if summary operation needs a second field.
     */
    public static boolean isSecondFieldRequired( int operation ) {
        return operation == 10
                || operation == 11
                || operation == 12;
    }

    /*
     * Checks if summary operation needs a NTH value.
     */
    public static boolean isNthRequired( int operation ) {
        return operation == 15
                || operation == 16
                || operation == 18
                || operation == 14;
    }
    
    /**
     * Generates a localized name of a summary of a field
     * 
     * @param field the summary field object
     * @param operation the sum operation
     * @param nth the nth value (or -1 if not applicable)
     * @param index the index appended to the name, 0 for none
     * @param isPercent true to prefix the operation with the percent-of text
     * @return the localized sum name
     */
    public static String generateLocalizedSummaryFieldName( Field field, int operation, int nth, int index,
            boolean isPercent ) {
        String fieldName = getFieldName( field );
        return generateLocalizedSummaryFieldName( fieldName, operation, nth, index, isPercent );
    }
    
    @Nonnull
    public static String generateLocalizedSummaryFieldName( String fieldName, int operation, int nth, int index,
            boolean isPercent ) {
        StringBuilder globalTitle = new StringBuilder();
        // For operation 20 the operation text and separator are left out, so the result is just
        // the field name plus any index.
        if( operation != 20 ) {
            globalTitle.append(
                    formatOperationName( operation, nth, isPercent ) );
            globalTitle.append( " " ).append(
                EngineUtils.CHART_MSG.getMsg( "Sum_Separator" ) ).append( " " );
        }
        globalTitle.append( fieldName );
        // A non-zero index is appended after " #", so index 2 on "Amount" gives "Amount #2". An
        // index of 0 adds nothing.
        if( index != 0 ) {
            globalTitle.append( " #" );
            globalTitle.append( index );
        }
        return globalTitle.toString();
    }
    
    /**
     * Returns the name of <code>field</code>, the column label for database fields, else the ref name
     * 
     * @param field the field object
     * @return the name of <code>field</code>
     */
    public static String getFieldName( Field field ) {
    	
        // Database fields use their column label, and every other field uses its ref name. A null
        // field fails the instanceof test and throws on getRefName.
        if( field instanceof DatabaseField ) {
            return ( ( DatabaseField )field ).getColumnLabel();
        }
        return field.getRefName();
    }
    
    /**
     * Generates a localized operation name of a summary operation
     * 
     * @param operation the summary operation (from {@link SummaryField})
     * @return the localized name of the summary operation
     */
    public static String getLocalizedSumName( int operation ) {
        // Passing -1 for nth and false for the percent flag gives the plain operation name, with
        // no percent prefix.
        return formatOperationName( operation, -1, false );
    } //getLocalizedSumName
    
    /**
     * Generates localized name of the summary operation
     * 
     * @param selectionType operation number from {@link SummaryField}
     * @param nth nth value if needed or -1
     * @param processSecondField true to prefix the name with the percent-of text
     */
    private static String formatOperationName( int selectionType, int nth, boolean processSecondField ) {
        final StringBuilder res = new StringBuilder();
        // The percent-of text and a single space come before the operation name, so the full form
        // is "<percent of> <operation> <separator> <field>".
        if( processSecondField ) {
            // "percent of" prefix
            res.append( EngineUtils.CHART_MSG.getMsg( "PercentOf" ) ).append( ' ' );
        }
        final String operationName = SummaryField.getOperationName(selectionType);
        // Only operations accepted by isNthRequired get an nth argument in their message. For all
        // others, nth is ignored.
        if (isNthRequired(selectionType)) {
            // A negative nth puts the literal "x" into the message in place of a number, as for
            // the generic name from getLocalizedSumName.
            if (nth < 0) {
                res.append( EngineUtils.CHART_MSG.getMsg( operationName, "x" ) );
            } else {
                res.append( EngineUtils.CHART_MSG.getMsg( operationName, nth ) );
            }
        } else {
            res.append( EngineUtils.CHART_MSG.getMsg( operationName ) );
        }
        return res.toString();
    }
    
    /**
     * Check validity of a group to be charted!
     * 
     * @return an empty string if the group is valid,
     *          non-empty localized error message if the group is invalid
     */
    public static String createErrorMessageForCheckGroup( Field field, ChartStyle style, Chart2 chart,
            int groupIndex ) {
        // Summary, special and group fields are rejected before the value type is read, so they
        // never reach the style checks below.
        if ( field instanceof SummaryField
                || field instanceof SpecialField || field instanceof GroupField ) {
            return EngineUtils.CHART_MSG.getMsg("NotSupportedGroupFieldType");
        }
        final int valType = field.getValueType();
        if( valType == -1 ) {
            return EngineUtils.CHART_MSG.getMsg( "UnknownFieldType", field.getRefName() );
        }
        // Only the first group is matched against the continuous date and number styles. Later
        // groups pass once they clear the checks above, and a valid group yields the empty string.
        if( groupIndex == 0 ) {
            // the first group must match the value type of a continuous date or number chart
            if( style.equals( ContinuousAreaStyle.AREA_DATE ) 
                    || style.equals( ContinuousBarStyle.BAR_DATE ) 
                    || style.equals( ContinuousLineStyle.LINE_DATE ) ) {
                if( !( valType == 9 || valType == 10 
                        || valType == 15  ) ) {
                    return EngineUtils.CHART_MSG.getMsg( "ChartSupportsDateOnly" );
                }
            }  else if( style.equals( ContinuousAreaStyle.AREA_NUMBER ) 
                    || style.equals( ContinuousBarStyle.BAR_NUMBER ) 
                    || style.equals( ContinuousLineStyle.LINE_NUMBER ) ) {
                if( ! ( valType == 6 || valType == 7 ) ) {
                    return EngineUtils.CHART_MSG.getMsg( "ChartSupportsNumberOnly" );
                }
            } 
        }
        return "";
    }
    
    /**
     * @return the default color sequence of the plots
     */
    public static final Paint[] getDefaultColorSequence ( ) {
        // This returns the shared array itself, not a copy, so callers must not modify it. The
        // other sequence methods build a new array on every call.
        return AbstractPlot.DEFAULT_COLOR_SEQUENCE;
    }

    public static final Paint[] getDefaultBlackAndWhiteColorSequence ( ) {
        // The ten shades are arranged so that neighbouring entries differ clearly in brightness
        // and are not in order of lightness.
        return new Color[] { new Color( 10, 10, 10 ), // near black
                Color.lightGray, // light gray
                Color.gray, // near middle gray
                new Color( 220, 220, 220 ), // not too light gray
                Color.darkGray, // almost black
                new Color( 150, 150, 150 ), // grayish
                new Color( 75, 75, 75 ), // darker gray
                new Color( 125, 125, 125 ), // middle gray
                new Color( 195, 195, 195 ), // dark light gray
                Color.white // white
        };
    }

    public static final Paint[] getOldChartColorSequence ( ) {
        // There are 30 entries, and a new array is created on each call.
        return new Color [] {  Color.blue, 
                Color.red, 
                Color.yellow, 
                Color.green,
                Color.cyan, 
                Color.magenta, 
                new Color(128, 64, 0), 
                Color.lightGray,  
                new Color(10, 200, 10),  // green not so neon
                Color.orange,  // orange 
                new Color (170, 80,180), // purple
                new Color (180, 180, 80), // not so light olive
                new Color (64, 128, 128), // dark green
                new Color (220, 40, 90), // rose
                new Color (10, 10, 10), // deep black
                Color.pink, 
                new Color(128, 0, 128),  // dark magenta
                new Color (50, 190, 200), // not so dark cyan 
                Color.gray, // deep gray
                Color.white, // light white!
                new Color (105, 150,100), // darker green
                new Color (10, 10, 200), // dark blue
                new Color (220, 220, 30),  // yellowish 
                new Color (240, 15, 160), // deep pink
                new Color ( 0, 170, 255), // deep skyblue
                new Color (250, 160, 10), // deep orange
                new Color (255, 100,  0), // deep orange
                new Color ( 10, 250, 160), // green again :) 
                new Color (100, 170, 170), //  cyan clone
                new Color (180, 90, 80) // redish
        }; // 30 colors
    }

    /**
     * create a red color sequence with 20 colors. First is dark red while last is light red
     * 
     * @return createdcolor sequence
     */

    public static final Paint[] getDefaultRedGradientColorSequence ( ) {
        // Red rises by 4 per step, from 179 to 255 over the 20 entries (179 + 19 * 4 = 255). Green
        // and blue rise together from 58 to 85.
        final Paint[] basicColors = new Color[] { new Color( 179, 58, 58 ), new Color( 183, 59, 59 ), new Color( 187, 60, 60 ),
                new Color( 191, 62, 62 ), new Color( 195, 63, 63 ), new Color( 199, 65, 65 ), new Color( 203, 66, 66 ),
                new Color( 207, 67, 67 ), new Color( 211, 69, 69 ), new Color( 215, 70, 70 ), new Color( 219, 72, 72 ),
                new Color( 223, 73, 73 ), new Color( 227, 75, 75 ), new Color( 231, 76, 76 ), new Color( 235, 77, 77 ),
                new Color( 239, 79, 79 ), new Color( 243, 80, 80 ), new Color( 247, 82, 82 ), new Color( 251, 83, 83 ),
                new Color( 255, 85, 85 ) };
        return basicColors;
    }

    /**
     * create a green color sequence with 20 colors. First is dark green while last is light green
     * 
     * @return createdcolor sequence
     */
    public static final Paint[] getDefaultGreenGradientColorSequence ( ) {
        // This has the same 20 steps as the red sequence with the channels swapped, so green runs
        // from 179 to 255.
        final Paint[] basicColors = new Color[] { new Color( 58, 179, 58 ), new Color( 59, 183, 59 ), new Color( 60, 187, 60 ),
                new Color( 62, 191, 62 ), new Color( 63, 195, 63 ), new Color( 65, 199, 65 ), new Color( 66, 203, 66 ),
                new Color( 67, 207, 67 ), new Color( 69, 211, 69 ), new Color( 70, 215, 70 ), new Color( 72, 219, 72 ),
                new Color( 73, 223, 73 ), new Color( 75, 227, 75 ), new Color( 76, 231, 76 ), new Color( 77, 235, 77 ),
                new Color( 79, 239, 79 ), new Color( 80, 243, 80 ), new Color( 82, 247, 82 ), new Color( 83, 251, 83 ),
                new Color( 85, 255, 85 ) };
        return basicColors;
    }

    /**
     * create a blueish color sequence with 20 colors. First is dark blue while last is light blue
     * 
     * @return createdcolor sequence
     */
    public static final Paint[] getDefaultBlueGradientColorSequence ( ) {
        // This has the same 20 steps as the red sequence with the channels swapped, so blue runs
        // from 179 to 255.
        final Paint[] basicColors = new Color[] { new Color( 58, 58, 179 ), new Color( 59, 59, 183 ), new Color( 60, 60, 187 ),
                new Color( 62, 62, 191 ), new Color( 63, 63, 195 ), new Color( 65, 65, 199 ), new Color( 66, 66, 203 ),
                new Color( 67, 67, 207 ), new Color( 69, 69, 211 ), new Color( 70, 70, 215 ), new Color( 72, 72, 219 ),
                new Color( 73, 73, 223 ), new Color( 75, 75, 227 ), new Color( 76, 76, 231 ), new Color( 77, 77, 235 ),
                new Color( 79, 79, 239 ), new Color( 80, 80, 243 ), new Color( 82, 82, 247 ), new Color( 83, 83, 251 ),
                new Color( 85, 85, 255 ) };
        return basicColors;
    }

    /**
     * create a RGB color sequence with 15 colors. start with red second color with mixture to blue hints and next blue etc.
     * 
     * @return createdcolor sequence
     */
    public static final Paint[] getDefaultRBGGradientColorSequence ( ) {
        // There are 15 entries. Index 0 is red (179,58,58), index 5 is blue (58,58,179) and index
        // 10 is green (58,179,58). The last four lead back toward red, so cycling past the end
        // stays smooth.
        final Paint[] basicColors = new Color[] { new Color( 179, 58, 58 ), new Color( 154, 58, 82 ), new Color( 130, 58, 106 ),
                new Color( 106, 58, 130 ), new Color( 82, 58, 154 ), new Color( 58, 58, 179 ), new Color( 58, 82, 154 ),
                new Color( 58, 106, 130 ), new Color( 58, 130, 106 ), new Color( 58, 154, 82 ), new Color( 58, 179, 58 ),
                new Color( 82, 154, 58 ), new Color( 106, 130, 58 ), new Color( 130, 106, 58 ), new Color( 154, 82, 58 ) };
        return basicColors;
    }

    /**
     * create a fire color sequence with 30 colors. start with black that will turn into red, then orange, then yellow while last is white
     * 
     * @return createdcolor sequence
     */
    public static final Paint[] getDefaultFireGradientColorSequence ( ) {

        // There are 30 entries. Red rises to 255 first, then green climbs to yellow at index 22,
        // and then blue climbs to white at index 29.
        final Paint[] basicColors = new Color[] { new Color( 0, 0, 0 ), new Color( 22, 0, 0 ), new Color( 44, 0, 0 ),
                new Color( 66, 0, 0 ), new Color( 88, 0, 0 ), new Color( 110, 0, 0 ),
                new Color( 132, 0, 0 ), new Color( 154, 0, 0 ), new Color( 180, 0, 0 ),
                new Color( 190, 8, 0 ), new Color( 200, 16, 0 ), new Color( 210, 24, 0 ),
                new Color( 220, 32, 0 ), new Color( 230, 40, 0 ), new Color( 240, 48, 0 ),
                new Color( 255, 60, 0 ), new Color( 255, 87, 0 ), new Color( 255, 114, 0 ),
                new Color( 255, 141, 0 ), new Color( 255, 168, 0 ), new Color( 255, 195, 0 ),
                new Color( 255, 222, 0 ), new Color( 255, 255, 0 ), new Color( 255, 255, 36 ),
                new Color( 255, 255, 72 ), new Color( 255, 255, 108 ), new Color( 255, 255, 144 ),
                new Color( 255, 255, 180 ), new Color( 255, 255, 216 ), new Color( 255, 255, 255 ) };
        return basicColors;
    }

    /**
     * create a color sequence with 4 colors.
     * 
     * @return created color sequence
     */
    public static final Paint[] getDefaultInetColorSequence ( ) {
        // This holds only 4 entries, so a chart with more series repeats colors sooner than with
        // the longer sequences.
        return new Color[] { new Color( 120, 141, 190 ), new Color( 230, 183, 94 ), new Color( 160, 175, 220 ), new Color( 247, 211, 146 ) };
    }

    /**
     * Sets the automatically generated text of a chart title.
     */
    public static void setAutoTitle ( ChartTitle title, String value ) {
        com.inet.report.chart.ReportChartBuilder.setAutoTitle(title, value);
    }
    /* Returns the text of the chart title. */
    public static String getTitle ( ChartTitle chartTitle ) {
        return com.inet.report.chart.ReportChartBuilder.getTitle(chartTitle);
    }
    
    /**
     * Generates a dummy PromptField that is used in classes which evaluate prompt fields to get current values of promptfields.
     * 
     * @return the new dummy PromptField.
     */
    public static Field getCurrentField( Chart2 chart ) {
        // The result is null if the PromptField cannot be created, so callers must handle null.
        PromptField newField = null;

        try {
            newField = new PromptField( chart.getEngine( ).reportContext );
            newField.setPromptType( 6 );
            newField.setAllowMultipleValues( false );
            newField.setDiscreteOrRangeType( 0 );
            // the new dummy prompt field gets a dummy value
            newField.setPromptValue( new Double( -1 ) );
        } catch( Exception e ) {
        }

        return newField;
    }
    
    /**
     * Generates the group name subtitle of the group that contains the chart.
     * 
     * @param chart the chart in a group section
     * @param isSample true to return the field name instead of the current group value
     * @return the subtitle, empty if there is none
     */
    public static String getGroupNameSubtitle( Chart2 chart, boolean isSample ) {
        // These casts require the chart's parent to be a Section whose parent is an Area.
        // Otherwise a ClassCastException is thrown.
        Section frontSection = ( Section )chart.getParent( );
        Area parentGroupArea = frontSection.getParent( );
        Group parentGroup = parentGroupArea.getGroup( );

        Object subTitle = "";
        Engine engine = chart.getEngine( );

        // Only group type 30 produces a subtitle. Any other group type, or a group without a
        // field, leaves the empty string.
        if( parentGroup.getGroupType( ) == 30 ) {
            // subtitle can be a column name or an expression result
            if( parentGroup.getField( ) != null ) {
                if( isSample ) {
                    if( parentGroup.getField( ) instanceof DatabaseField ) {
                        // The "@" is kept only for database fields. A database field labelled
                        // "Country" gives "@Country", while any other field gives its bare ref
                        // name.
                        subTitle = "@"; // prefix database fields by "@"
                    }
                    subTitle = subTitle + getFieldName( parentGroup.getField( ) );
                } else {
                    try {
                        // The live value comes from the group name field, not from the field used
                        // in sample mode. On a ReportException the subtitle stays empty, and the
                        // stack trace is printed only in debug mode.
                        subTitle = engine.reportContext.getFieldValueProvider( ).getFieldValueByField( false, parentGroup.getGroupNameField( ) );
                    } catch( ReportException e ) {
                        if( BaseUtils.isDebug( ) ) {
                            BaseUtils.printStackTrace( e );
                        }
                    }
                }
            }
        }

        // The field value provider can return null, which becomes the empty string instead of a
        // NullPointerException from toString.
        if( subTitle == null ) {
            return "";// the field value can be null
        }

        return subTitle.toString( );
    }
    
    /**
     * Checks whether the related data section is in group header or footer or not.
     * 
     * @param chart The chart whose section to check
     * @return true if the related section is group footer or header, false otherwise.
     */
    public static boolean isInGroupHeaderFooter( Chart2 chart ) {
        Section parentSection = ( Section )chart.getParent( );
        int parentSectionType = parentSection.getType( );
        // Only parent section types 5 and 6 count as group header or footer. The cast requires the
        // chart's parent to be a Section.
        return ( parentSectionType == 5 || parentSectionType == 6 );
    }
}
