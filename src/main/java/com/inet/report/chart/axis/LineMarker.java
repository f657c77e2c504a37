package com.inet.report.chart.axis;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.ChartPropertyFormulas;
import com.inet.report.FormulaField;
import com.inet.report.chart.ChartXmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A marker line across the plot at one value of the axis. The value can be given by a formula,
 * for a date axis a formula returning a date.
 */
@PublicApi
public class LineMarker extends AbstractMarker {

    private double value;

    private FormulaField valueFormula;

    private boolean valueIsDate;

    /**
     * @return the value of the line
     */
    public double getValue() {
        return value;
    }

    /**
     * @param value the value of the line; for a date axis the milliseconds since 1970
     */
    public void setValue( double value ) {
        this.value = value;
    }

    /**
     * @return the formula giving the value, or null
     */
    public FormulaField getValueFormula() {
        return valueFormula;
    }

    /**
     * Sets the formula giving the value.
     *
     * @param ff a property formula, or null
     * @param isDate true if the formula returns a date
     */
    public void setValueFormula( FormulaField ff, boolean isDate ) {
        // Only formulas of type 3 are accepted, the property formula type named in the message.
        // Null is allowed and clears the formula.
        if( ff != null && ff.getFormulaType() != 3 ) {
            throw new IllegalArgumentException( "This formula is not from type FormulaField.FORMULA_PROPERTY" );
        }
        // The previous formula's references are reset before it is replaced.
        if( valueFormula != null ) {
            valueFormula.resetReferences();
        }
        valueFormula = ff;
        valueIsDate = isDate;
    }

    /**
     * @return whether the formula returns a date
     */
    public boolean isValueFormulaDate() {
        return valueIsDate;
    }

    @Override
    protected StringBuilder buildProperties( int indent ) {
        StringBuilder sb = super.buildProperties( indent );
        // The value is written even when a formula is set, so both come back on reading.
        ChartXmlUtils.appendValueElement( sb, indent, "Value", String.valueOf( value ) );
        if( valueFormula != null ) {
            ChartPropertyFormulas.appendPropertyFormula( sb, indent, valueFormula, valueIsDate ? "markerValueDate" : "markerValue" );
        }
        return sb;
    }

    @Override
    public void readProperties( Element element, Chart2 chart ) {
        super.readProperties( element, chart );
        NodeList nodes = element.getChildNodes();
        // markerValue is looked up first. If it is found, markerValueDate is not read and the
        // formula is taken as not returning a date.
        FormulaField ff = ChartPropertyFormulas.readPropertyFormula( nodes, chart, "markerValue" );
        if( ff != null ) {
            setValueFormula( ff, false );
            // The chart updates its references after each formula set here.
            chart.updateReferences();
        } else {
            ff = ChartPropertyFormulas.readPropertyFormula( nodes, chart, "markerValueDate" );
            if( ff != null ) {
                setValueFormula( ff, true );
                chart.updateReferences();
            }
        }
        for( int i = 0; i < nodes.getLength(); i++ ) {
            if( nodes.item( i ) instanceof Element && "Value".equals( nodes.item( i ).getNodeName() ) ) {
                String attr = ChartXmlUtils.value( (Element)nodes.item( i ) );
                // An empty Value leaves the value unchanged, which is 0 on a new marker.
                if( attr.length() > 0 ) {
                    setValue( Double.parseDouble( attr ) );
                }
            }
        }
    }
}
