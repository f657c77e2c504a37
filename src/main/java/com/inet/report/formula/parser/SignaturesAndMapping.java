package com.inet.report.formula.parser;

import com.inet.report.ReportException;
import com.inet.report.i18n.ReportErrorCode;

import java.util.HashMap;
import java.util.Map;

/**
 * The names of the built-in functions and constants of the formula language, their internal codes and the count of
 * their parameters. Codes below 2000 are functions, codes from 2000 to 2499 are constants, higher codes are special
 * forms registered by the {@link FunctionBuilder}.
 */
public class SignaturesAndMapping {

    /**
     * The group conditions of the summary functions, e.g. <code>Sum({Orders.Amount}, {Orders.Date}, "monthly")</code>,
     * mapped to the condition number of the group.
     */
    public static final Map<String, Integer> GROUP_CONDITION = new HashMap<>();

    /**
     * Keys are lower-case names. Several names share a code, e.g. "len" and "length" both map to
     * 1100, so they share one signature.
     */
    private static final Map<String, Integer> SYMBOLS = new HashMap<>();

    /** code -> {min parameter count, max parameter count, return type} */
    private static final Map<Integer, int[]> SIGNATURES = new HashMap<>();

    static {
        // This block follows the three map fields, so they are created before it runs; moving it
        // above them would hit null maps.
        addEntry( "length", 1100 );
        addEntry( "len", 1100 );
        addEntry( "uppercase", 1101 );
        addEntry( "ucase", 1101 );
        addEntry( "lowercase", 1102 );
        addEntry( "lcase", 1102 );
        addEntry( "trim", 1103 );
        addEntry( "trimleft", 1104 );
        addEntry( "ltrim", 1104 );
        addEntry( "trimright", 1105 );
        addEntry( "rtrim", 1105 );
        addEntry( "left", 1106 );
        addEntry( "right", 1107 );
        addEntry( "mid", 1108 );
        addEntry( "instr", 1109 );
        addEntry( "instrrev", 1110 );
        addEntry( "replace", 1111 );
        addEntry( "space", 1112 );
        addEntry( "replicatestring", 1113 );
        addEntry( "strreverse", 1114 );
        addEntry( "totext", 1115 );
        addEntry( "cstr", 1115 );
        addEntry( "tonumber", 1116 );
        addEntry( "val", 1191 );
        addEntry( "cdbl", 1116 );
        addEntry( "propercase", 1117 );
        addEntry( "split", 1118 );
        addEntry( "join", 1119 );
        addEntry( "chr", 1120 );
        addEntry( "chrw", 1120 );
        addEntry( "asc", 1121 );
        addEntry( "ascw", 1121 );
        addEntry( "isnumeric", 1122 );
        addEntry( "numerictext", 1122 );
        addEntry( "strcmp", 1123 );
        addEntry( "abs", 1124 );
        addEntry( "round", 1125 );
        addEntry( "truncate", 1126 );
        addEntry( "fix", 1126 );
        addEntry( "int", 1127 );
        addEntry( "sqr", 1128 );
        addEntry( "sqrt", 1128 );
        addEntry( "sgn", 1129 );
        addEntry( "exp", 1130 );
        addEntry( "log", 1131 );
        addEntry( "sin", 1132 );
        addEntry( "cos", 1133 );
        addEntry( "tan", 1134 );
        addEntry( "atn", 1135 );
        addEntry( "remainder", 1136 );
        addEntry( "ceiling", 1137 );
        addEntry( "floor", 1138 );
        addEntry( "rnd", 1139 );
        addEntry( "currentdate", 1140 );
        addEntry( "today", 1140 );
        addEntry( "currenttime", 1141 );
        addEntry( "currentdatetime", 1142 );
        addEntry( "now", 1142 );
        addEntry( "date", 1143 );
        addEntry( "cdate", 1143 );
        addEntry( "dateserial", 1143 );
        addEntry( "time", 1144 );
        addEntry( "ctime", 1144 );
        addEntry( "timeserial", 1144 );
        addEntry( "datetime", 1145 );
        addEntry( "cdatetime", 1145 );
        addEntry( "year", 1146 );
        addEntry( "month", 1147 );
        addEntry( "day", 1148 );
        addEntry( "hour", 1149 );
        addEntry( "minute", 1150 );
        addEntry( "second", 1151 );
        addEntry( "dayofweek", 1152 );
        addEntry( "weekday", 1152 );
        addEntry( "dateadd", 1153 );
        addEntry( "datediff", 1154 );
        addEntry( "dayofyear", 1155 );
        addEntry( "monthname", 1156 );
        addEntry( "weekdayname", 1157 );
        addEntry( "isdate", 1158 );
        addEntry( "istime", 1159 );
        addEntry( "isdatetime", 1160 );
        addEntry( "isnull", 1161 );
        addEntry( "iif", 1162 );
        addEntry( "choose", 1163 );
        addEntry( "switch", 1164 );
        addEntry( "ubound", 1165 );
        addEntry( "cbool", 1166 );
        addEntry( "ccur", 1167 );
        addEntry( "tocurrency", 1167 );
        addEntry( "recordnumber", 1168 );
        addEntry( "isempty", 1169 );
        addEntry( "hasvalue", 1170 );
        addEntry( "groupnumber", 1172 );
        addEntry( "minimumvalue", 1173 );
        addEntry( "maximumvalue", 1174 );
        addEntry( "towords", 1175 );
        addEntry( "pagenumber", 1176 );
        addEntry( "totalpagecount", 1177 );
        addEntry( "printdate", 1178 );
        addEntry( "printtime", 1179 );
        addEntry( "onfirstrecord", 1180 );
        addEntry( "onlastrecord", 1181 );
        addEntry( "redim", 1182 );
        addEntry( "previous", 1183 );
        addEntry( "previousvalue", 1183 );
        addEntry( "next", 1184 );
        addEntry( "nextvalue", 1184 );
        addEntry( "previousisnull", 1185 );
        addEntry( "nextisnull", 1186 );
        addEntry( "formatnumber", 1187 );
        addEntry( "roundup", 1188 );
        addEntry( "ifnull", 1189 );
        addEntry( "exceptionfornulls", 1190 );
        addEntry( "cint", 1193 );
        addEntry( "clng", 1193 );
        addEntry( "urlencode", 1194 );
        addEntry( "datevalue", 1195 );
        addEntry( "timevalue", 1196 );
        addEntry( "datetimevalue", 1197 );
        addEntry( "isnan", 1198 );
        addEntry( "sum", 1020 );
        addEntry( "average", 1021 );
        addEntry( "stddev", 1022 );
        addEntry( "populationstddev", 1023 );
        addEntry( "variance", 1024 );
        addEntry( "populationvariance", 1025 );
        addEntry( "maximum", 1026 );
        addEntry( "minimum", 1027 );
        addEntry( "count", 1028 );
        addEntry( "distinctcount", 1029 );
        addEntry( "correlation", 1030 );
        addEntry( "covariance", 1031 );
        addEntry( "weightedaverage", 1032 );
        addEntry( "median", 1033 );
        addEntry( "pthpercentile", 1034 );
        addEntry( "nthlargest", 1035 );
        addEntry( "nthsmallest", 1036 );
        addEntry( "mode", 1037 );
        addEntry( "nthmostfrequent", 1038 );
        addEntry( "percentofsum", 1039 );
        addEntry( "percentofaverage", 1040 );
        addEntry( "percentofmaximum", 1041 );
        addEntry( "percentofminimum", 1042 );
        addEntry( "percentofcount", 1043 );
        addEntry( "percentofdistinctcount", 1044 );
        addEntry( "filter", 1092 );
        addEntry( "groupname", 1331 );
        addEntry( "tr", 1333 );
        // Constants have no signature entry, so getReturnType gives 0 for them and
        // checkParameterCount accepts any count.
        addEntry( "true", 2001 );
        addEntry( "false", 2000 );
        addEntry( "pi", 2010 );
        addEntry( "crusesystem", 2011 );
        addEntry( "crsunday", 2020 );
        addEntry( "crmonday", 2021 );
        addEntry( "crtuesday", 2022 );
        addEntry( "crwednesday", 2023 );
        addEntry( "crthursday", 2024 );
        addEntry( "crfriday", 2025 );
        addEntry( "crsaturday", 2026 );
        addEntry( "crblack", 2117 );
        addEntry( "crmaroon", 2118 );
        addEntry( "crgreen", 2119 );
        addEntry( "crolive", 2120 );
        addEntry( "crnavy", 2121 );
        addEntry( "crpurple", 2122 );
        addEntry( "crteal", 2123 );
        addEntry( "crgray", 2124 );
        addEntry( "crsilver", 2125 );
        addEntry( "crred", 2126 );
        addEntry( "crlime", 2127 );
        addEntry( "cryellow", 2128 );
        addEntry( "crblue", 2129 );
        addEntry( "crfuchsia", 2130 );
        addEntry( "craqua", 2131 );
        addEntry( "crwhite", 2132 );
        addEntry( "crnocolor", 2133 );
        // Placed in the constant range from 2000 to 2499.
        addEntry( "null", 2400 );
        // Each entry is {min, max, return type}: code 1100 takes exactly one argument.
        addSignature( 1100, 1, 1, 6 );
        addSignature( 1101, 1, 1, 11 );
        addSignature( 1102, 1, 1, 11 );
        addSignature( 1103, 1, 1, 11 );
        addSignature( 1104, 1, 1, 11 );
        addSignature( 1105, 1, 1, 11 );
        addSignature( 1106, 2, 2, 11 );
        addSignature( 1107, 2, 2, 11 );
        // Code 1108 ("mid") accepts two or three arguments.
        addSignature( 1108, 2, 3, 11 );
        addSignature( 1109, 2, 4, 6 );
        addSignature( 1110, 2, 4, 6 );
        addSignature( 1111, 3, 6, 11 );
        addSignature( 1112, 1, 1, 11 );
        addSignature( 1113, 2, 2, 11 );
        addSignature( 1114, 1, 1, 11 );
        addSignature( 1115, 1, 5, 11 );
        addSignature( 1116, 1, 1, 6 );
        addSignature( 1117, 1, 1, 11 );
        addSignature( 1118, 1, 4, 267 );
        addSignature( 1119, 1, 2, 11 );
        addSignature( 1120, 1, 1, 11 );
        addSignature( 1121, 1, 1, 6 );
        addSignature( 1122, 1, 1, 8 );
        addSignature( 1123, 2, 3, 6 );
        // -1 means the result has the type of the first argument.
        addSignature( 1124, 1, 1, -1 );
        addSignature( 1125, 1, 2, -1 );
        addSignature( 1126, 1, 2, -1 );
        addSignature( 1127, 1, 1, -1 );
        addSignature( 1128, 1, 1, 6 );
        addSignature( 1129, 1, 1, 6 );
        addSignature( 1130, 1, 1, 6 );
        addSignature( 1131, 1, 1, 6 );
        addSignature( 1132, 1, 1, 6 );
        addSignature( 1133, 1, 1, 6 );
        addSignature( 1134, 1, 1, 6 );
        addSignature( 1135, 1, 1, 6 );
        addSignature( 1136, 2, 2, 6 );
        addSignature( 1137, 1, 2, -1 );
        addSignature( 1138, 1, 2, -1 );
        addSignature( 1139, 0, 1, 6 );
        addSignature( 1140, 0, 0, 9 );
        addSignature( 1141, 0, 0, 10 );
        addSignature( 1142, 0, 0, 15 );
        addSignature( 1143, 1, 3, 9 );
        addSignature( 1144, 1, 3, 10 );
        addSignature( 1145, 1, 6, 15 );
        addSignature( 1146, 1, 1, 6 );
        addSignature( 1147, 1, 1, 6 );
        addSignature( 1148, 1, 1, 6 );
        addSignature( 1149, 1, 1, 6 );
        addSignature( 1150, 1, 1, 6 );
        addSignature( 1151, 1, 1, 6 );
        addSignature( 1152, 1, 2, 6 );
        addSignature( 1153, 3, 3, 15 );
        addSignature( 1154, 3, 4, 6 );
        addSignature( 1155, 1, 1, 6 );
        addSignature( 1156, 1, 2, 11 );
        addSignature( 1157, 1, 3, 11 );
        addSignature( 1158, 1, 1, 8 );
        addSignature( 1159, 1, 1, 8 );
        addSignature( 1160, 1, 1, 8 );
        addSignature( 1161, 1, 1, 8 );
        // -2 means the result has the type of the second argument.
        addSignature( 1162, 3, 3, -2 );
        // Code 1163 accepts from 2 to 99 arguments, code 1164 from 2 to 98.
        addSignature( 1163, 2, 99, -2 );
        addSignature( 1164, 2, 98, -2 );
        addSignature( 1165, 1, 1, 6 );
        addSignature( 1166, 1, 1, 8 );
        addSignature( 1167, 1, 1, 7 );
        addSignature( 1168, 0, 0, 6 );
        addSignature( 1169, 1, 1, 8 );
        addSignature( 1170, 1, 1, 8 );
        addSignature( 1172, 0, 0, 6 );
        // -3 means the element type of the array given as first argument.
        addSignature( 1173, 1, 1, -3 );
        addSignature( 1174, 1, 1, -3 );
        addSignature( 1175, 1, 2, 11 );
        addSignature( 1176, 0, 0, 6 );
        addSignature( 1177, 0, 0, 6 );
        addSignature( 1178, 0, 0, 9 );
        addSignature( 1179, 0, 0, 10 );
        addSignature( 1180, 0, 0, 8 );
        addSignature( 1181, 0, 0, 8 );
        addSignature( 1182, 2, 2, -1 );
        addSignature( 1183, 1, 1, -1 );
        addSignature( 1184, 1, 1, -1 );
        addSignature( 1185, 1, 1, 8 );
        addSignature( 1186, 1, 1, 8 );
        addSignature( 1187, 1, 2, 11 );
        addSignature( 1188, 1, 2, -1 );
        addSignature( 1189, 2, 2, -1 );
        addSignature( 1190, 1, 1, -1 );
        addSignature( 1191, 1, 1, 6 );
        addSignature( 1193, 1, 1, 6 );
        addSignature( 1194, 1, 1, 11 );
        addSignature( 1195, 1, 3, 9 );
        addSignature( 1196, 1, 3, 10 );
        addSignature( 1197, 1, 6, 15 );
        addSignature( 1198, 1, 1, 8 );
        // Up to three arguments, as in the Sum example of the class comment with a group condition
        // from GROUP_CONDITION.
        addSignature( 1020, 1, 3, -1 );
        addSignature( 1021, 1, 3, 6 );
        addSignature( 1022, 1, 3, 6 );
        addSignature( 1023, 1, 3, 6 );
        addSignature( 1024, 1, 3, 6 );
        addSignature( 1025, 1, 3, 6 );
        addSignature( 1026, 1, 3, -1 );
        addSignature( 1027, 1, 3, -1 );
        addSignature( 1028, 1, 3, 6 );
        addSignature( 1029, 1, 3, 6 );
        addSignature( 1030, 2, 3, 6 );
        addSignature( 1031, 2, 3, 6 );
        addSignature( 1032, 2, 4, 6 );
        addSignature( 1033, 1, 3, 6 );
        addSignature( 1034, 2, 3, 6 );
        addSignature( 1035, 2, 4, -2 );
        addSignature( 1036, 2, 4, -2 );
        addSignature( 1037, 1, 3, -1 );
        addSignature( 1038, 2, 4, -2 );
        addSignature( 1039, 2, 2, 6 );
        addSignature( 1040, 2, 2, 6 );
        addSignature( 1041, 2, 2, 6 );
        addSignature( 1042, 2, 2, 6 );
        addSignature( 1043, 2, 2, 6 );
        addSignature( 1044, 2, 2, 6 );
        addSignature( 1092, 2, 4, 267 );
        addSignature( 1331, 1, 2, 11 );
        addSignature( 1333, 1, 1, 11 );
        // The array index is the condition number: "any change" gives 0, "monthly" 5 and "by
        // am/pm" 12. Inserting a name shifts every later number. Keys are lower case and the
        // lookup is case-sensitive.
        String[] conditions = { "any change", "daily", "weekly", "biweekly", "semimonthly", "monthly", "quarterly",
                                "semiannually", "annually", "by second", "by minute", "by hour", "by am/pm" };
        for( int i = 0; i < conditions.length; i++ ) {
            GROUP_CONDITION.put( conditions[i], Integer.valueOf( i ) );
        }
    }

    /**
     * Only static tables, so no instances.
     */
    private SignaturesAndMapping() {
        // static tables only
    }

    /**
     * Register a name for a code.
     *
     * @param name the lower case name
     * @param code the internal code
     */
    static void addEntry( String name, int code ) {
        // A later call with an existing name replaces its code. Names must be lower case because
        // lookups compare exactly.
        SYMBOLS.put( name, Integer.valueOf( code ) );
    }

    private static void addSignature( int code, int min, int max, int returnType ) {
        SIGNATURES.put( Integer.valueOf( code ), new int[] { min, max, returnType } );
    }

    /**
     * Returns the code of a built-in function or constant.
     *
     * @param name the lower case name
     * @return the code or -1 if the name is not a built-in name
     */
    public static int getSymbolForIdentifier( String name ) {
        // The lookup is case-sensitive: "Len" gives -1, so callers must pass the lower-case name.
        Integer code = SYMBOLS.get( name );
        return code != null ? code.intValue() : -1;
    }

    /**
     * Returns the name of a code.
     *
     * @param code the code
     * @return the first name registered for the code, or the code as text
     */
    public static String getName( int code ) {
        // Scans every entry, so the cost grows with the number of names. A code with no name, e.g.
        // 1192, comes back as "1192".
        for( Map.Entry<String, Integer> e : SYMBOLS.entrySet() ) {
            if( e.getValue().intValue() == code ) {
                return e.getKey();
            }
        }
        return String.valueOf( code );
    }

    /**
     * Returns the return type of a function: a value type, or -1 for the type of the first argument, -2 for the type
     * of the second argument and -3 for the element type of the array of the first argument.
     *
     * @param code the code
     * @return the return type or 0 if not known
     */
    public static int getReturnType( int code ) {
        int[] sig = SIGNATURES.get( Integer.valueOf( code ) );
        // Gives 0 for constants and for any code without a signature.
        return sig != null ? sig[2] : 0;
    }

    /**
     * Check the count of the parameters of a function call.
     *
     * @param code the code of the function
     * @param count the count of the given parameters
     * @param token the token of the function name for the error position
     * @throws ReportException if the count does not match
     */
    static void checkParameterCount( int code, int count, Token token ) throws ReportException {
        int[] sig = SIGNATURES.get( Integer.valueOf( code ) );
        // Codes without a signature are not checked. For code 1108 a count of 1 or 4 throws.
        if( sig != null && (count < sig[0] || count > sig[1]) ) {
            // The message shows the name as written in the formula, or the registered name if
            // there is no token.
            throw FormulaParserException.create( ReportErrorCode.IncorrectNumberOfParameters, false, token, new Object[] { token != null ? token.getText() : getName( code ) } );
        }
    }
}
