package com.inet.report.parser;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * The names of the XML elements of a report file. The constant names are the local names of the tags, so a tag is
 * found with {@link #getValueOf(String)}. Tags that this list does not hold are {@link #Unknown}.
 */
@InternalApi
public enum XMLTag {
    /** a tag that is not known */
    Unknown,
    /** the tag &lt;AllowFieldClipping&gt; */
    AllowFieldClipping,
    /** the tag &lt;AllowWrapHorizontalSplit&gt; */
    AllowWrapHorizontalSplit,
    /** the tag &lt;AmPmOrder&gt; */
    AmPmOrder,
    /** the tag &lt;AmString&gt; */
    AmString,
    /** the tag &lt;Area&gt; */
    Area,
    /** the tag &lt;AreaPair&gt; */
    AreaPair,
    /** the tag &lt;AreaPairProperties&gt; */
    AreaPairProperties,
    /** the tag &lt;AreaProperties&gt; */
    AreaProperties,
    /** the tag &lt;BackgroundColor&gt; */
    BackgroundColor,
    /** the tag &lt;BlobField&gt; */
    BlobField,
    /** the tag &lt;BooleanOutputType&gt; */
    BooleanOutputType,
    /** the tag &lt;BooleanProperties&gt; */
    BooleanProperties,
    /** the tag &lt;Border&gt; */
    Border,
    /** the tag &lt;BorderColor&gt; */
    BorderColor,
    /** the tag &lt;BorderProperties&gt; */
    BorderProperties,
    /** the tag &lt;BottomBorder&gt; */
    BottomBorder,
    /** the tag &lt;Bounds&gt; */
    Bounds,
    /** the tag &lt;Box&gt; */
    Box,
    /** the tag &lt;BoxProperties&gt; */
    BoxProperties,
    /** the tag &lt;CanGrow&gt; */
    CanGrow,
    /** the tag &lt;CanGrowCount&gt; */
    CanGrowCount,
    /** the tag &lt;CloseBorderOnPageBreak&gt; */
    CloseBorderOnPageBreak,
    /** the tag &lt;Column&gt; */
    Column,
    /** the tag &lt;ColumnTotalOnLeft&gt; */
    ColumnTotalOnLeft,
    /** the tag &lt;CommonProperties&gt; */
    CommonProperties,
    /** the tag &lt;CornerEllipse&gt; */
    CornerEllipse,
    /** the tag &lt;CrossTabCellProperties&gt; */
    CrossTabCellProperties,
    /** the tag &lt;CrossTabColumnProperties&gt; */
    CrossTabColumnProperties,
    /** the tag &lt;CrossTabProperties&gt; */
    CrossTabProperties,
    /** the tag &lt;CrossTabRowProperties&gt; */
    CrossTabRowProperties,
    /** the tag &lt;CrosstabCell&gt; */
    CrosstabCell,
    /** the tag &lt;CrosstabColumn&gt; */
    CrosstabColumn,
    /** the tag &lt;CrosstabRow&gt; */
    CrosstabRow,
    /** the tag &lt;CrosstabSection&gt; */
    CrosstabSection,
    /** the tag &lt;CurrencyPosition&gt; */
    CurrencyPosition,
    /** the tag &lt;CurrencySeparator&gt; */
    CurrencySeparator,
    /** the tag &lt;CurrencySymbol&gt; */
    CurrencySymbol,
    /** the tag &lt;CurrencySymbolType&gt; */
    CurrencySymbolType,
    /** the tag &lt;DataSourceConfiguration&gt; */
    DataSourceConfiguration,
    /** the tag &lt;Datasource&gt; */
    Datasource,
    /** the tag &lt;DateCalendarType&gt; */
    DateCalendarType,
    /** the tag &lt;DateEraType&gt; */
    DateEraType,
    /** the tag &lt;DateFirstSeparator&gt; */
    DateFirstSeparator,
    /** the tag &lt;DateOrder&gt; */
    DateOrder,
    /** the tag &lt;DateProperties&gt; */
    DateProperties,
    /** the tag &lt;DateSecondSeparator&gt; */
    DateSecondSeparator,
    /** the tag &lt;DateThirdSeparator&gt; */
    DateThirdSeparator,
    /** the tag &lt;DateTimeOrder&gt; */
    DateTimeOrder,
    /** the tag &lt;DateTimeProperties&gt; */
    DateTimeProperties,
    /** the tag &lt;DateTimeSeparator&gt; */
    DateTimeSeparator,
    /** the tag &lt;DateWindowsDefaultType&gt; */
    DateWindowsDefaultType,
    /** the tag &lt;DateZeroSeparator&gt; */
    DateZeroSeparator,
    /** the tag &lt;DayOfWeekEnclosure&gt; */
    DayOfWeekEnclosure,
    /** the tag &lt;DayOfWeekPosition&gt; */
    DayOfWeekPosition,
    /** the tag &lt;DayOfWeekSeparator&gt; */
    DayOfWeekSeparator,
    /** the tag &lt;DayOfWeekType&gt; */
    DayOfWeekType,
    /** the tag &lt;DayType&gt; */
    DayType,
    /** the tag &lt;DecimalSeparatorsSymbol&gt; */
    DecimalSeparatorsSymbol,
    /** the tag &lt;Default&gt; */
    Default,
    /** the tag &lt;DropShadow&gt; */
    DropShadow,
    /** the tag &lt;Element&gt; */
    Element,
    /** the tag &lt;FacturX&gt; */
    FacturX,
    /** the tag &lt;Field&gt; */
    Field,
    /** the tag &lt;FieldElement&gt; */
    FieldElement,
    /** the tag &lt;Font&gt; */
    Font,
    /** the tag &lt;FontColor&gt; */
    FontColor,
    /** the tag &lt;FontName&gt; */
    FontName,
    /** the tag &lt;FontProperties&gt; */
    FontProperties,
    /** the tag &lt;FontSize&gt; */
    FontSize,
    /** the tag &lt;FontStyle&gt; */
    FontStyle,
    /** the tag &lt;FormatedReport&gt; */
    FormatedReport,
    /** the tag &lt;FormulaField&gt; */
    FormulaField,
    /** the tag &lt;GridLineStyle&gt; */
    GridLineStyle,
    /** the tag &lt;GroupBySummary&gt; */
    GroupBySummary,
    /** the tag &lt;GroupNameField&gt; */
    GroupNameField,
    /** the tag &lt;GroupNameFields&gt; */
    GroupNameFields,
    /** the tag &lt;GroupNumberType&gt; */
    GroupNumberType,
    /** the tag &lt;GroupSelection&gt; */
    GroupSelection,
    /** the tag &lt;HorizontalAlign&gt; */
    HorizontalAlign,
    /** the tag &lt;HourMinuteSeparator&gt; */
    HourMinuteSeparator,
    /** the tag &lt;HourType&gt; */
    HourType,
    /** the tag &lt;HyperlinkProperties&gt; */
    HyperlinkProperties,
    /** the tag &lt;Id&gt; */
    Id,
    /** the tag &lt;IndentColumnLabel&gt; */
    IndentColumnLabel,
    /** the tag &lt;IndentColumnLabelSize&gt; */
    IndentColumnLabelSize,
    /** the tag &lt;IndentRowLabel&gt; */
    IndentRowLabel,
    /** the tag &lt;IndentRowLabelSize&gt; */
    IndentRowLabelSize,
    /** the tag &lt;JavaBean&gt; */
    JavaBean,
    /** the tag &lt;Join&gt; */
    Join,
    /** the tag &lt;KeepTogether&gt; */
    KeepTogether,
    /** the tag &lt;LeftBorder&gt; */
    LeftBorder,
    /** the tag &lt;Line&gt; */
    Line,
    /** the tag &lt;LineProperties&gt; */
    LineProperties,
    /** the tag &lt;MarginX&gt; */
    MarginX,
    /** the tag &lt;MarginY&gt; */
    MarginY,
    /** the tag &lt;MinuteSecondSeparator&gt; */
    MinuteSecondSeparator,
    /** the tag &lt;MinuteType&gt; */
    MinuteType,
    /** the tag &lt;MonthType&gt; */
    MonthType,
    /** the tag &lt;NDecimalPlaces&gt; */
    NDecimalPlaces,
    /** the tag &lt;Name&gt; */
    Name,
    /** the tag &lt;NegativeType&gt; */
    NegativeType,
    /** the tag &lt;NumberProperties&gt; */
    NumberProperties,
    /** the tag &lt;NumeralLanguage&gt; */
    NumeralLanguage,
    /** the tag &lt;Others&gt; */
    Others,
    /** the tag &lt;OthersGroupName&gt; */
    OthersGroupName,
    /** the tag &lt;Paragraph&gt; */
    Paragraph,
    /** the tag &lt;Picture&gt; */
    Picture,
    /** the tag &lt;PictureProperties&gt; */
    PictureProperties,
    /** the tag &lt;PmString&gt; */
    PmString,
    /** the tag &lt;PromptVarField&gt; */
    PromptVarField,
    /** the tag &lt;PropertyFormula&gt; */
    PropertyFormula,
    /** the tag &lt;QuickInfoText&gt; */
    QuickInfoText,
    /** the tag &lt;RecordSelection&gt; */
    RecordSelection,
    /** the tag &lt;Reference&gt; */
    Reference,
    /** the tag &lt;RepeatColumnLabels&gt; */
    RepeatColumnLabels,
    /** the tag &lt;RepeatRowLabels&gt; */
    RepeatRowLabels,
    /** the tag &lt;Report&gt; */
    Report,
    /** the tag &lt;ReportProperties&gt; */
    ReportProperties,
    /** the tag &lt;RightBorder&gt; */
    RightBorder,
    /** the tag &lt;RoundingMode&gt; */
    RoundingMode,
    /** the tag &lt;RoundingType&gt; */
    RoundingType,
    /** the tag &lt;RowTotalOnTop&gt; */
    RowTotalOnTop,
    /** the tag &lt;SQLFields&gt; */
    SQLFields,
    /** the tag &lt;SecondType&gt; */
    SecondType,
    /** the tag &lt;Section&gt; */
    Section,
    /** the tag &lt;SeparateLabelPerSummaryValue&gt; */
    SeparateLabelPerSummaryValue,
    /** the tag &lt;ShowGrid&gt; */
    ShowGrid,
    /** the tag &lt;SortField&gt; */
    SortField,
    /** the tag &lt;Sql&gt; */
    Sql,
    /** the tag &lt;SqlExprField&gt; */
    SqlExprField,
    /** the tag &lt;Strikeout&gt; */
    Strikeout,
    /** the tag &lt;StringProperties&gt; */
    StringProperties,
    /** the tag &lt;StructElem&gt; */
    StructElem,
    /** the tag &lt;SubreportField&gt; */
    SubreportField,
    /** the tag &lt;SubreportFieldType&gt; */
    SubreportFieldType,
    /** the tag &lt;SubreportLink&gt; */
    SubreportLink,
    /** the tag &lt;SummaryField&gt; */
    SummaryField,
    /** the tag &lt;SummaryFields&gt; */
    SummaryFields,
    /** the tag &lt;SummaryHorizontal&gt; */
    SummaryHorizontal,
    /** the tag &lt;Suppress&gt; */
    Suppress,
    /** the tag &lt;SuppressColumnGrandTotals&gt; */
    SuppressColumnGrandTotals,
    /** the tag &lt;SuppressEmptyColumns&gt; */
    SuppressEmptyColumns,
    /** the tag &lt;SuppressEmptyRows&gt; */
    SuppressEmptyRows,
    /** the tag &lt;SuppressGroupLabel&gt; */
    SuppressGroupLabel,
    /** the tag &lt;SuppressIfDuplicated&gt; */
    SuppressIfDuplicated,
    /** the tag &lt;SuppressIfZero&gt; */
    SuppressIfZero,
    /** the tag &lt;SuppressRowGrandTotals&gt; */
    SuppressRowGrandTotals,
    /** the tag &lt;SuppressSubTotal&gt; */
    SuppressSubTotal,
    /** the tag &lt;SystemDefaultNumberType&gt; */
    SystemDefaultNumberType,
    /** the tag &lt;SystemDefaultTimeType&gt; */
    SystemDefaultTimeType,
    /** the tag &lt;Tablesource&gt; */
    Tablesource,
    /** the tag &lt;Text&gt; */
    Text,
    /** the tag &lt;TextData&gt; */
    TextData,
    /** the tag &lt;TextProperties&gt; */
    TextProperties,
    /** the tag &lt;TextRotation&gt; */
    TextRotation,
    /** the tag &lt;ThousandSeparatorsSymbol&gt; */
    ThousandSeparatorsSymbol,
    /** the tag &lt;TightHorizontal&gt; */
    TightHorizontal,
    /** the tag &lt;TimeBase&gt; */
    TimeBase,
    /** the tag &lt;TimeProperties&gt; */
    TimeProperties,
    /** the tag &lt;TopBorder&gt; */
    TopBorder,
    /** the tag &lt;Underline&gt; */
    Underline,
    /** the tag &lt;Url&gt; */
    Url,
    /** the tag &lt;UseLeadingZero&gt; */
    UseLeadingZero,
    /** the tag &lt;UseOneCurrencySymbolPerPage&gt; */
    UseOneCurrencySymbolPerPage,
    /** the tag &lt;UseReverseSignForDisplay&gt; */
    UseReverseSignForDisplay,
    /** the tag &lt;UseSystemDefaultFormat&gt; */
    UseSystemDefaultFormat,
    /** the tag &lt;UseThousandSeparators&gt; */
    UseThousandSeparators,
    /** the tag &lt;UserFunction&gt; */
    UserFunction,
    /** the tag &lt;UserFunctions&gt; */
    UserFunctions,
    /** the tag &lt;ValueRange&gt; */
    ValueRange,
    /** the tag &lt;ValueRangeList&gt; */
    ValueRangeList,
    /** the tag &lt;VerticalAlign&gt; */
    VerticalAlign,
    /** the tag &lt;Warning&gt; */
    Warning,
    /** the tag &lt;YearType&gt; */
    YearType,
    /** the tag &lt;property&gt; */
    property,
    /** the tag &lt;ZeroValueString&gt; */
    ZeroValueString,
    /**
     * Each constant name must equal the tag name exactly, case included, because getValueOf uses
     * valueOf; that is why property is lower case.
     */
    ;

    /**
     * Returns the tag for the given local name.
     * @param localName the local name of the XML element
     * @return the tag, {@link #Unknown} if the name is null or not a known tag
     */
    @Nonnull
    public static XMLTag getValueOf( String localName ) {
        // valueOf throws a NullPointerException for null, so null is handled first.
        if( localName == null ) {
            return Unknown;
        }
        try {
            // The lookup is case sensitive: "report" gives Unknown, "Report" gives Report.
            return valueOf( localName );
        } catch( IllegalArgumentException e ) {
            // An unknown tag does not stop the parsing; ReportXmlParser passes Unknown on as the
            // tag of the element.
            return Unknown;
        }
    }
}
