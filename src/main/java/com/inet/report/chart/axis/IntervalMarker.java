package com.inet.report.chart.axis;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.ChartPropertyFormulas;
import com.inet.report.FormulaField;
import com.inet.report.chart.ChartXmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Marker defined by a start and end figure.
 */
@PublicApi
public class IntervalMarker extends AbstractMarker {

    /**
     * Both values start at 0. No order is enforced, so the first value may be larger than the
     * second.
     */
    private double firstValue = 0;
    private double secondValue = 0;
    private FormulaField firstValueFormula;
    private FormulaField secondValueFormula;
    /**
     * These flags choose the formula tag on save: markerFromDate or markerFrom for the first
     * value, and markerToDate or markerTo for the second.
     */
    private boolean firstValueIsDate;
    private boolean secondValueIsDate;

    /**
     * Returns the start value of the marker interval.
     * 
     * @return start figure
     */
    public double getFirstValue() {
        return firstValue;
    }

    /**
     * (Optional) Sets the start value of the marker interval.
     * 
     * @param startFigure start figure
     */
    public void setFirstValue( double startFigure ) {
        this.firstValue = startFigure;
    }

    /**
     * Returns the end value of the marker interval.
     * 
     * @return end figure
     */
    public double getSecondValue() {
        return secondValue;
    }

    /**
     * (Optional) Sets the end value of the marker interval.
     * 
     * @param endFigure end figure
     */
    public void setSecondValue( double endFigure ) {
        this.secondValue = endFigure;
    }

    /**
     * Returns all the properties to save for markers which consist of two figures.
     * 
     * @param indent indentation level (e.g 0=no indent...)
     * @return the build string of all properties
     */
    protected StringBuilder buildProperties( int indent ) {
        StringBuilder sb = super.buildProperties( indent );
        // Both values are always written, including the default 0, alongside any formulas.
        ChartXmlUtils.appendValueElement( sb, indent, "FirstValue", String.valueOf( getFirstValue() ) );
        ChartXmlUtils.appendValueElement( sb, indent, "SecondValue", String.valueOf( getSecondValue() ) );
        if( firstValueFormula != null ) {
            ChartPropertyFormulas.appendPropertyFormula( sb, indent, firstValueFormula, firstValueIsDate ? "markerFromDate" : "markerFrom" );
        }
        if( secondValueFormula != null ) {
            ChartPropertyFormulas.appendPropertyFormula( sb, indent, secondValueFormula, secondValueIsDate ? "markerToDate" : "markerTo" );
        }
        return sb;
    }

    /**
     * Read all custom properties from chart file.
     * 
     * @param element which layout all properties for this states
     * @param chart <code>Chart2</code>
     */
    public void readProperties( Element element, Chart2 chart ) {
        super.readProperties( element, chart );
        NodeList nodeList0 = element.getChildNodes();

        // The number tag is looked up first. The date tag is tried only when it is absent, so a
        // file holding both keeps the number formula.
        FormulaField ff = ChartPropertyFormulas.readPropertyFormula( nodeList0, chart, "markerFrom" );
        if( ff != null ) {
            setFirstValueFormula( ff, false );
            chart.updateReferences();
        } else {
            ff = ChartPropertyFormulas.readPropertyFormula( nodeList0, chart, "markerFromDate" );
            if( ff != null ) {
                setFirstValueFormula( ff, true );
                chart.updateReferences();
            }
        }

        ff = ChartPropertyFormulas.readPropertyFormula( nodeList0, chart, "markerTo" );
        if( ff != null ) {
            setSecondValueFormula( ff, false );
            chart.updateReferences();
        } else {
            ff = ChartPropertyFormulas.readPropertyFormula( nodeList0, chart, "markerToDate" );
            if( ff != null ) {
                setSecondValueFormula( ff, true );
                chart.updateReferences();
            }
        }

        // Fixed values are read independently of the formulas. A missing or empty value attribute
        // keeps the current value.
        for( int i = 0; i < nodeList0.getLength(); i++ ) {
            if( nodeList0.item( i ) instanceof Element ) {
                Element element2 = (Element)nodeList0.item( i );
                if( element2.getNodeName().equals( "FirstValue" ) ) {
                    String attribute = element2.getAttribute( "value" );
                    if( attribute.length() > 0 ) {
                        // Non-numeric text throws NumberFormatException.
                        setFirstValue( Double.parseDouble( attribute ) );
                    }
                } else if( element2.getNodeName().equals( "SecondValue" ) ) {
                    String attribute = element2.getAttribute( "value" );
                    if( attribute.length() > 0 ) {
                        setSecondValue( Double.parseDouble( attribute ) );
                    }
                }
            }
        }
    }

    /**
     * Returns the formula field for firstValue
     * 
     * @return the formula field for firstValue
     */
    public FormulaField getFirstValueFormula() {
        return firstValueFormula;
    }

    /**
     * Set formula field for firstValue.
     * 
     * @param ff null if not set
     * @param isDate date value or not
     */
    public void setFirstValueFormula( FormulaField ff, boolean isDate ) {
        // Only formulas whose type is 3 are accepted. null clears the formula.
        if( ff != null && ff.getFormulaType() != 3 ) {
            throw new IllegalArgumentException( "This formula is not from type FormulaField.FORMULA_PROPERTY" );
        }
        // The replaced formula gets resetReferences before the field is overwritten.
        if( firstValueFormula != null ) {
            firstValueFormula.resetReferences();
        }
        firstValueFormula = ff;
        // The date flag is stored even when ff is null. With no formula it has no effect on
        // saving.
        firstValueIsDate = isDate;
    }

    /**
     * Returns the formula field for secondValue
     * 
     * @return the formula field for secondValue
     */
    public FormulaField getSecondValueFormula() {
        return secondValueFormula;
    }

    /**
     * Set formula field for SecondValue.
     * 
     * @param ff null if not set
     * @param isDate date value or not
     */
    public void setSecondValueFormula( FormulaField ff, boolean isDate ) {
        // Same rule as the first value: type 3 or null.
        if( ff != null && ff.getFormulaType() != 3 ) {
            throw new IllegalArgumentException( "This formula is not from type FormulaField.FORMULA_PROPERTY" );
        }
        if( secondValueFormula != null ) {
            secondValueFormula.resetReferences();
        }
        secondValueFormula = ff;
        secondValueIsDate = isDate;
    }

    /**
     * firstValueFormula and secondValueFormula can be number or date values
     * 
     * @return true if firstValueFormula is for date
     */
    public boolean isFirstValueFormulaDate() {
        return firstValueIsDate;
    }

    /**
     * firstValueFormula and secondValueFormula can be number or date values
     * 
     * @return true if secondValueFormula is for date
     */
    public boolean isSecondValueFormulaDate() {
        return secondValueIsDate;
    }
}
