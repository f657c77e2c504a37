package com.inet.report.chart.axis;

import com.inet.annotations.PublicApi;
import com.inet.report.ArgumentExceptions;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartPropertyFormulas;
import com.inet.report.FormulaField;
import com.inet.report.chart.ChartXmlUtils;

import java.io.Serializable;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Settings for display range of axis for dates and times
 */
@PublicApi
public class DateRange implements Serializable {

    /**
     * Both bounds are stored as clones and handed out as clones, so callers cannot change the
     * stored dates afterwards.
     */
    private Date lowerBound;
    private Date upperBound;
    private boolean autoRange;
    private FormulaField lowerBoundFormula;
    private FormulaField upperBoundFormula;

    /**
     * Default creates a auto range
     */
    public DateRange() {
        // A default range has no bounds and no formulas.
        this.autoRange = true;
    }

    /**
     * Creates a fixed range with the given bounds.
     * 
     * @param lower lower range value, must not be NULL
     * @param upper upper range value, must not be NULL
     */
    public DateRange( Date lower, Date upper ) {
        if( lower == null ) {
            throw ArgumentExceptions.nullArgument( "lower" );
        }
        if( upper == null ) {
            throw ArgumentExceptions.nullArgument( "upper" );
        }
        // Equal dates are allowed, because after is strict. Only lower later than upper is
        // rejected.
        if( lower.after( upper ) ) {
            throw new IllegalArgumentException( "Parameter 'upper' before 'lower'." );
        }
        this.autoRange = false;
        this.lowerBound = (Date)lower.clone();
        this.upperBound = (Date)upper.clone();
    }

    /**
     * Returns whether the range is determined automatically.
     * 
     * @return autoRange
     */
    public boolean isAutoRange() {
        return autoRange;
    }

    /**
     * Setter AutoRange
     * 
     * @param autoRange status on or off.
     */
    public void setAutoRange( boolean autoRange ) {
        this.autoRange = autoRange;
    }

    /**
     * Lower bound can't be greater upper bound
     * 
     * @return lower value of the range
     */
    public Date getLowerBound() {
        if( lowerBound != null ) {
            return (Date)lowerBound.clone();
        } else {
            return null;
        }
    }

    /**
     * Set lower bound can't be greater upper bound
     * 
     * @param lower lower value of the range or null
     */
    public void setLowerBound( Date lower ) {
        // The check runs only when both dates are non-null. Passing null clears the bound, and the
        // other bound is then unconstrained.
        if( upperBound != null && lower != null && upperBound.before( lower ) ) {
            throw new IllegalArgumentException( "Parameter 'lower' greater than upper bound." );
        }
        if( lower != null ) {
            this.lowerBound = (Date)lower.clone();
        } else {
            this.lowerBound = null;
        }
    }

    /**
     * Getter formula field for lowerBound
     * 
     * @return formula field for lowerBound or null
     */
    public FormulaField getLowerBoundFormula() {
        return lowerBoundFormula;
    }

    /**
     * Setter formula field for lowerBound
     * 
     * @param lowerBoundFormula formula field for lowerBound or null
     */
    public void setLowerBoundFormula( FormulaField lowerBoundFormula ) {
        this.lowerBoundFormula = lowerBoundFormula;
    }

    /**
     * Returns upper bound
     * 
     * @return upper bound can't be less lower bound
     */
    public Date getUpperBound() {
        if( upperBound != null ) {
            return (Date)upperBound.clone();
        } else {
            return null;
        }
    }

    /**
     * Set upper bound can't be less lower bound
     * 
     * @param upper upper bound can't be less lower bound
     */
    public void setUpperBound( Date upper ) {
        // Compared only against an already stored lower bound. Because readProperties sets lower
        // before upper, a file whose lower is later than its upper throws here.
        if( lowerBound != null && upper != null && lowerBound.after( upper ) ) {
            throw new IllegalArgumentException( "Parameter 'upper' less than 'lower'." );
        }
        if( upper != null ) {
            this.upperBound = (Date)upper.clone();
        } else {
            this.upperBound = null;
        }
    }

    /**
     * Getter field formula for upperBound
     * 
     * @return formula field to upperBound
     */
    public FormulaField getUpperBoundFormula() {
        return upperBoundFormula;
    }

    /**
     * Setter formula for upperBound
     * 
     * @param upperBoundFormula formula field for upperBound
     */
    public void setUpperBoundFormula( FormulaField upperBoundFormula ) {
        this.upperBoundFormula = upperBoundFormula;
    }

    /**
     * Returns whether both bounds are given, either as value or as formula.
     * 
     * @return true if both bounds are set
     */
    boolean hasBounds() {
        // Each side counts as present if it has either a fixed date or a formula.
        return (getUpperBound() != null || getUpperBoundFormula() != null) && (getLowerBound() != null || getLowerBoundFormula() != null);
    }

    void saveProperties( StringBuilder sb, int indent ) {
        // Written only for a fixed range where both sides have a date or a formula. An auto range
        // writes nothing at all.
        if( !isAutoRange() && hasBounds() ) {
            sb.append( BaseUtils.getIndent( indent ) );
            sb.append( '<' );
            sb.append( "RangeDate" );
            sb.append( ' ' );
            if( lowerBound != null ) {
                // Dates are stored as milliseconds since the epoch, e.g. 1970-01-01T00:00:01Z
                // becomes "1000".
                ChartXmlUtils.appendAttribute( sb, "lowerBound", Long.toString( lowerBound.getTime() ) );
            }
            if( upperBound != null ) {
                ChartXmlUtils.appendAttribute( sb, "upperBound", Long.toString( upperBound.getTime() ) );
            }
            sb.append( ">\n" );

            if( lowerBoundFormula != null ) {
                ChartPropertyFormulas.appendPropertyFormula( sb, indent, lowerBoundFormula, "chartAxisMinDateFormula" );
            }
            if( upperBoundFormula != null ) {
                ChartPropertyFormulas.appendPropertyFormula( sb, indent, upperBoundFormula, "chartAxisMaxDateFormula" );
            }

            sb.append( '<' );
            sb.append( '/' );
            sb.append( "RangeDate" );
            sb.append( '>' );
            sb.append( '\n' );
        }
    }

    /**
     * Read all range date properties
     * 
     * @param element element
     * @param chart chart
     */
    void readProperties( Element element, Chart2 chart ) {
        // The presence of a RangeDate element means the range is fixed.
        setAutoRange( false );

        String attribute = element.getAttribute( "lowerBound" );
        if( attribute.length() > 0 ) {
            // Non-numeric text throws NumberFormatException.
            long time = Long.valueOf( attribute ).longValue();
            setLowerBound( new Date( time ) );
        }

        NodeList nodeList0 = element.getChildNodes();
        FormulaField ff = ChartPropertyFormulas.readPropertyFormula( nodeList0, chart, "chartAxisMinDateFormula" );
        if( ff != null ) {
            setLowerBoundFormula( ff );
        }

        // Upper is read after lower, so setUpperBound checks against the lower bound just read.
        attribute = element.getAttribute( "upperBound" );
        if( attribute.length() > 0 ) {
            long time = Long.valueOf( attribute ).longValue();
            setUpperBound( new Date( time ) );
        }

        ff = ChartPropertyFormulas.readPropertyFormula( nodeList0, chart, "chartAxisMaxDateFormula" );
        if( ff != null ) {
            setUpperBoundFormula( ff );
        }
    }
}
