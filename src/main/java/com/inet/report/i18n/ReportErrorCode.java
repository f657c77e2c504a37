package com.inet.report.i18n;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCode;

/**
 * The error codes of the reporting engine. Each code has its number, that a {@link com.inet.report.ReportException}
 * carries, and a message that is looked up with the name of the code as key; a message that no bundle holds is
 * the key itself.
 */
@InternalApi
public enum ReportErrorCode implements ErrorCode {
    /** error AbuseOfGroupName */
    AbuseOfGroupName( 1001 ),
    /** error AssignmentTypo */
    AssignmentTypo( 1002 ),
    /** error BrokenSubrepLink */
    BrokenSubrepLink( 1003 ),
    /** error BySummaryOrderIsNull */
    BySummaryOrderIsNull( 1004 ),
    /** error Cache_getFailureCause */
    Cache_getFailureCause( 1005 ),
    /** error CancledByUser */
    CancledByUser( 1006 ),
    /** error CantDeletePromptField */
    CantDeletePromptField( 1007 ),
    /** error CantDropGrandTotal */
    CantDropGrandTotal( 1008 ),
    /** error ChartDataFailed */
    ChartDataFailed( 1009 ),
    /** error ChartDataMissing */
    ChartDataMissing( 1010 ),
    /** error ConstantWithParams */
    ConstantWithParams( 1011 ),
    /** error CrosstabTooLarge */
    CrosstabTooLarge( 1012 ),
    /** error DBFieldCanNotBeRemoved */
    DBFieldCanNotBeRemoved( 1013 ),
    /** error DBFieldIsUsed */
    DBFieldIsUsed( 1014 ),
    /** error DBFieldIsUsedFieldPosition */
    DBFieldIsUsedFieldPosition( 1015 ),
    /** error DataNotSetForTable */
    DataNotSetForTable( 1016 ),
    /** error DisabledPrompts */
    DisabledPrompts( 1017 ),
    /** error DuplicateAliases */
    DuplicateAliases( 1018 ),
    /** error EmptyFieldNameForbidden */
    EmptyFieldNameForbidden( 1019 ),
    /** error EmptySQLField */
    EmptySQLField( 1020 ),
    /** error EngineExecuting */
    EngineExecuting( 1021 ),
    /** error EngineIsFinished */
    EngineIsFinished( 1022 ),
    /** error EngineNotExecuted */
    EngineNotExecuted( 1023 ),
    /** error ErrorSelfReference */
    ErrorSelfReference( 1024 ),
    /** error EvalTimeError */
    EvalTimeError( 1025 ),
    /** error ExitWithoutLoop */
    ExitWithoutLoop( 1026 ),
    /** error ExportFormatDisabled */
    ExportFormatDisabled( 1027 ),
    /** error FieldNotFound */
    FieldNotFound( 1028 ),
    /** error FieldReferenced */
    FieldReferenced( 1029 ),
    /** error FieldRequired */
    FieldRequired( 1030 ),
    /** error FileNotFound */
    FileNotFound( 1031 ),
    /** error FormulaError */
    FormulaError( 1032 ),
    /** error FormulaIsUsed */
    FormulaIsUsed( 1033 ),
    /** error FormulaNotBRR */
    FormulaNotBRR( 1034 ),
    /** error FormulaReferenceRequired */
    FormulaReferenceRequired( 1035 ),
    /** error FunctionTypeRequired */
    FunctionTypeRequired( 1036 ),
    /** error GroupNameOrNthNotAllowedHere */
    GroupNameOrNthNotAllowedHere( 1037 ),
    /** error GroupNotFound */
    GroupNotFound( 1038 ),
    /** error GroupRequired */
    GroupRequired( 1039 ),
    /** error GroupingForbiddenInRSF */
    GroupingForbiddenInRSF( 1040 ),
    /** error IncorrectNumberOfParameters */
    IncorrectNumberOfParameters( 1041 ),
    /** error Interrupted */
    Interrupted( 1042 ),
    /** error InvalidArgument */
    InvalidArgument( 1043 ),
    /** error InvalidColumnName */
    InvalidColumnName( 1044 ),
    /** error InvalidColumnType */
    InvalidColumnType( 1045 ),
    /** error InvalidDataType */
    InvalidDataType( 1046 ),
    /** error InvalidMimeType */
    InvalidMimeType( 1047 ),
    /** error InvalidOutFmt */
    InvalidOutFmt( 1048 ),
    /** error InvalidParentOfGroup */
    InvalidParentOfGroup( 1049 ),
    /** error InvalidPromptValue */
    InvalidPromptValue( 1050 ),
    /** error InvalidRpt */
    InvalidRpt( 1051 ),
    /** error InvalidRptRDC */
    InvalidRptRDC( 1052 ),
    /** error KeyNotFound */
    KeyNotFound( 1053 ),
    /** error LoadingNewerVersion */
    LoadingNewerVersion( 1054 ),
    /** error MaxError */
    MaxError( 1055 ),
    /** error MissingFormulaAssignment */
    MissingFormulaAssignment( 1056 ),
    /** error MissingViewer */
    MissingViewer( 1057 ),
    /** error NeedPrompts */
    NeedPrompts( 1058 ),
    /** error NoBinaryFieldElement */
    NoBinaryFieldElement( 1059 ),
    /** error NoColumn */
    NoColumn( 1060 ),
    /** error NoDataFile */
    NoDataFile( 1061 ),
    /** error NoDataOrColumnsSet */
    NoDataOrColumnsSet( 1062 ),
    /** error NoDefaultAvailable */
    NoDefaultAvailable( 1063 ),
    /** error NoExportFile */
    NoExportFile( 1064 ),
    /** error NoRowSource */
    NoRowSource( 1065 ),
    /** error NoRptFile */
    NoRptFile( 1066 ),
    /** error NoSubReports */
    NoSubReports( 1067 ),
    /** error PDFA_CantReplaceFont */
    PDFA_CantReplaceFont( 1068 ),
    /** error PDFA_TransparentColorsUsed */
    PDFA_TransparentColorsUsed( 1069 ),
    /** error PM_CannotLoadDriver */
    PM_CannotLoadDriver( 1070 ),
    /** error PM_InvalidDrvUrl */
    PM_InvalidDrvUrl( 1071 ),
    /** error PM_LoginTimeout */
    PM_LoginTimeout( 1072 ),
    /** error PM_PropertyError */
    PM_PropertyError( 1073 ),
    /** error PageAlreadyFinished */
    PageAlreadyFinished( 1074 ),
    /** error PageHF_toLarge */
    PageHF_toLarge( 1075 ),
    /** error PageOutOfRange */
    PageOutOfRange( 1076 ),
    /** error ParentFieldNotFound */
    ParentFieldNotFound( 1077 ),
    /** error Parser_Misc_Warning */
    Parser_Misc_Warning( 1078 ),
    /** error PictureError */
    PictureError( 1079 ),
    /** error PromptIsUsed */
    PromptIsUsed( 1080 ),
    /** error ReadOnSummaryInCaluclation */
    ReadOnSummaryInCaluclation( 1081 ),
    /** error RptAlreadySet */
    RptAlreadySet( 1082 ),
    /** error RptNotFound */
    RptNotFound( 1083 ),
    /** error ServerImplemented */
    ServerImplemented( 1084 ),
    /** error SpecificSortOrderNotDefined */
    SpecificSortOrderNotDefined( 1085 ),
    /** error SqlError */
    SqlError( 1086 ),
    /** error SubReport_NoSubReports */
    SubReport_NoSubReports( 1087 ),
    /** error SummayExecTimeError */
    SummayExecTimeError( 1088 ),
    /** error TSFromOtherReport */
    TSFromOtherReport( 1089 ),
    /** error TableNotFound */
    TableNotFound( 1090 ),
    /** error Timeout */
    Timeout( 1091 ),
    /** error UnknownBlobData */
    UnknownBlobData( 1092 ),
    /** error UnknownBlobType */
    UnknownBlobType( 1093 ),
    /** error UnknownGroupCondition */
    UnknownGroupCondition( 1094 ),
    /** error UnknownImage */
    UnknownImage( 1095 ),
    /** error UnknownPrompt */
    UnknownPrompt( 1096 ),
    /** error Unknown_export_format */
    Unknown_export_format( 1097 ),
    /** error Unknown_viewer_format */
    Unknown_viewer_format( 1098 ),
    /** error UnsupportedUseOf */
    UnsupportedUseOf( 1099 ),
    /** error UnsupportedWhilePrinting */
    UnsupportedWhilePrinting( 1100 ),
    /** error UserFormulaOnly */
    UserFormulaOnly( 1101 ),
    /** error WarningOnNullAbort */
    WarningOnNullAbort( 1102 ),
    /** error WarningPrintedArray */
    WarningPrintedArray( 1103 ),
    /** error WrongCountOfRecords */
    WrongCountOfRecords( 1104 ),
    /** error WrongCountOfSortedRecords */
    WrongCountOfSortedRecords( 1105 ),
    /** error WrongValueType */
    WrongValueType( 1106 ),
    /** error cantRemove */
    cantRemove( 1107 ),
    /** error commandDoesNotWorkAnymore */
    commandDoesNotWorkAnymore( 1108 ),
    /** error dataFetching */
    dataFetching( 1109 ),
    /** error elementNotFound */
    elementNotFound( 1110 ),
    /** error emptySectionSet */
    emptySectionSet( 1111 ),
    /** error engExistsAlready */
    engExistsAlready( 1112 ),
    /** error fieldWithNameAlreadyExists */
    fieldWithNameAlreadyExists( 1113 ),
    /** error firstCharIsNotALetter */
    firstCharIsNotALetter( 1114 ),
    /** error groupAlreadyExists */
    groupAlreadyExists( 1115 ),
    /** error illegalCharInAliasname */
    illegalCharInAliasname( 1116 ),
    /** error inputParamsOfDifferentSize */
    inputParamsOfDifferentSize( 1117 ),
    /** error invalidDataSourceFile */
    invalidDataSourceFile( 1118 ),
    /** error keywordsAsAlias */
    keywordsAsAlias( 1119 ),
    /** error lastSectionNotRemoveable */
    lastSectionNotRemoveable( 1120 ),
    /** error missingAliasOrTableName */
    missingAliasOrTableName( 1121 ),
    /** error noEmptyAliasAllowed */
    noEmptyAliasAllowed( 1122 ),
    /** error noEmptyIdentifierNameAllowed */
    noEmptyIdentifierNameAllowed( 1123 ),
    /** error noNewSQLs */
    noNewSQLs( 1124 ),
    /** error noNewSQLs2 */
    noNewSQLs2( 1125 ),
    /** error outOfMemory */
    outOfMemory( 1126 ),
    /** error reportDoesNotWorkAnymore */
    reportDoesNotWorkAnymore( 1127 ),
    /** error rowLimitReached */
    rowLimitReached( 1128 ),
    /** error sectionNotFound */
    sectionNotFound( 1129 ),
    /** error stopRendering_noDataSet */
    stopRendering_noDataSet( 1130 ),
    /** error stopped */
    stopped( 1131 ),
    /** error summaryInSortField */
    summaryInSortField( 1132 ),
    /** error useJDBCIsFalse */
    useJDBCIsFalse( 1133 ),
    /** error wrapException */
    wrapException( 1134 ),
    /** error wrongSummaryType */
    wrongSummaryType( 1135 ),
    /** error AliasAlreadyExists */
    AliasAlreadyExists( 1136 ),
    /** error DataSourceConfigurationNotFound */
    DataSourceConfigurationNotFound( 1137 ),
    /**
     * The numbers run consecutively from 1001 in declaration order. A new code goes above this
     * line with the next free number, and existing numbers must not change because exceptions
     * carry them.
     */
    ;

    /**
     * Carried by a ReportException as its error code, so it identifies the error independently of
     * the localized message.
     */
    private final int errorCodeNumber;

    /**
     * Creates an error code.
     * @param errorCodeNumber the number of the error
     */
    private ReportErrorCode( int errorCodeNumber ) {
        this.errorCodeNumber = errorCodeNumber;
    }

    /**
     * Returns the number of this error, used as error code of an exception.
     * @return the number
     */
    @Override
    public int getErrorCodeNumber() {
        return errorCodeNumber;
    }

    /**
     * Returns the localized message of this error with the parameters filled in.
     * @param params the parameters of the message
     * @return the message
     */
    @Override
    public String getMsg( Object... params ) {
        // The constant name is the message key, so renaming a constant changes which message is
        // found. The params fill the placeholders of that message.
        return Msg.getMsg( name(), params );
    }
}
