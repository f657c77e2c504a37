package com.inet.report.layout;

/**
 * Bundles a font name and a font size.
 */
public class FontSpec {
    
    /**
     * Values are fixed at construction since there are no setters.
     */
    private String name;
    private int fontSize;
    
    FontSpec( String name, int fontSize ) {
        this.name = name;
        this.fontSize = fontSize;
    }
    
    String getFontName() {
        return name;
    }
    
    int getFontSize() {
        return fontSize;
    }
    
}
