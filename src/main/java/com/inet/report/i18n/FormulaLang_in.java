package com.inet.report.i18n;

/**
 * Indonesia version of countToWords
 */
public class FormulaLang_in extends FormulaLang_id {
}
