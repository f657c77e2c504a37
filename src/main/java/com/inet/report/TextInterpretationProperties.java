package com.inet.report;

import com.inet.annotations.PublicApi;

/**
 * Properties to interpret the text. The content could already be markup.
 */
@PublicApi
public interface TextInterpretationProperties 
{

    /** The text is a simple string. */
    public static final int PLAIN_TEXT=0;
    /** the text is written in RTF */
    public static final int RTF_TEXT = 1;
    /** the text is written in HTML */
    public static final int HTML_TEXT = 2;
    /** the text is written in HTML, with more advanced features */
    public static final int ADVANCED_HTML_TEXT = 3;
    /** the text is written in Markdown (Commonmark) */
    public static final int MARKDOWN_COMMONMARK = 4;
    /** the text is written in Markdown in Cowork-specific dialect */
    public static final int MARKDOWN_COWORK = 5;

    /**
     * @return the type to interpret the text
     * @see #PLAIN_TEXT
     * @see #RTF_TEXT
     * @see #HTML_TEXT
     * @see #ADVANCED_HTML_TEXT
     * @see #MARKDOWN_COMMONMARK
     * @see #MARKDOWN_COWORK
     */
    int getTextInterpretation();
    
    /**
     * @param textInterpretation the type to interpret the text
     * @see #PLAIN_TEXT
     * @see #RTF_TEXT
     * @see #HTML_TEXT
     * @see #ADVANCED_HTML_TEXT
     * @see #MARKDOWN_COMMONMARK
     * @see #MARKDOWN_COWORK
     */
    void setTextInterpretation(int textInterpretation);
    
    /**
     * get formula field used to generate the value determining the text interpretation.
     * @return the FormulaField or null
     */
    public FormulaField getTextInterpretationFormula();

    /**
     * sets a formula field which determines the text interpretation.
     * @param textInterpretationFormula the FormulaField or null
     */
    public void setTextInterpretationFormula(FormulaField textInterpretationFormula);

    /**
     * sets the baseurl for relative urls in HTML text
     * @param baseUrl baseurl
     */
    public void setBaseUrl(String baseUrl);
    
    /**
     * get baseUrl for the url resolving.
     * @return baseUrl
     */
    public String getBaseUrl();

    /**
     * sets a formula field, which generates the base url
     * @param baseUrlFormula formulaField
     */
    public void setBaseUrlFormula(FormulaField baseUrlFormula);

    /**
     * get formula field which generates the baseUrl
     * @return formulaField
     */
    public FormulaField getBaseUrlFormula();
    
}
