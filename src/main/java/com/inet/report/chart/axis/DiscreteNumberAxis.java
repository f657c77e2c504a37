package com.inet.report.chart.axis;

import com.inet.annotations.PublicApi;
import com.inet.report.ArgumentExceptions;
import com.inet.report.Chart2;
import com.inet.report.ChartPropertyFormulas;
import com.inet.report.FormulaField;
import com.inet.report.chart.ChartXmlUtils;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Class for a discrete axis specifically for numbers.
 */
@PublicApi
public class DiscreteNumberAxis extends BaseAxis {

    /**
     * Never null: it starts as a new NumberRange and setRange rejects null.
     */
    private NumberRange range = new NumberRange();
    private Double stepWidth;
    private Integer numberOfDivisions;
    private FormulaField numberOfDivisionsFormula;
    private FormulaField stepWidthFormula;

    /**
     * Returns the range of the axis.
     * 
     * @return Range
     */
    public NumberRange getRange() {
        return range;
    }

    /**
     * Sets the range of the axis.
     * 
     * @param range range of the axis
     */
    public void setRange( NumberRange range ) {
        if( range == null ) {
            throw ArgumentExceptions.nullArgument( "range" );
        }
        this.range = range;
    }

    /**
     * Returns the increment value between the axis markers in axis units.
     * 
     * @return step width
     */
    public Double getStepWidth() {
        return stepWidth;
    }

    /**
     * Sets the increment value between the axis markers in axis units.
     * 
     * @param stepWidth the increment value between the axis markers in axis units
     */
    public void setStepWidth( Double stepWidth ) {
        // Zero is accepted and negative values are rejected. null clears the step width.
        if( stepWidth != null && stepWidth.doubleValue() < 0 ) {
            throw new IllegalArgumentException( "Parameter 'stepWidth' less than 0." );
        }
        this.stepWidth = stepWidth;
    }

    /**
     * Returns the number of Divisions.
     * 
     * @return number divisions
     */
    public Integer getNumberOfDivisions() {
        return numberOfDivisions;
    }

    /**
     * Sets the number of Divisions.
     * 
     * @param numberOfDivisions number of the divisions
     */
    public void setNumberOfDivisions( Integer numberOfDivisions ) {
        // Zero and negative counts are rejected. null clears the count.
        if( numberOfDivisions != null && numberOfDivisions.doubleValue() <= 0 ) {
            throw new IllegalArgumentException( "Parameter 'numberOfDivisions' less or equal 0." );
        }
        this.numberOfDivisions = numberOfDivisions;
    }

    /**
     * Returns all the properties to save for discrete axes.
     * 
     * @param indent indentation level (e.g 0=no indent...)
     * @return the build string of all properties
     */
    protected StringBuilder buildProperties( int indent ) {
        StringBuilder sb = super.buildProperties( indent );
        // The range writes its own element into the same builder, before the division and step
        // settings.
        getRange().saveProperties( sb, indent );
        if( numberOfDivisions != null ) {
            ChartXmlUtils.appendValueElement( sb, indent, "NumberOfDivisions", numberOfDivisions.toString() );
        }
        if( stepWidth != null ) {
            ChartXmlUtils.appendValueElement( sb, indent, "StepWidth", stepWidth.toString() );
        }
        // Fixed values and formulas are written independently, so a file can hold both a fixed
        // count and a formula for it.
        if( numberOfDivisionsFormula != null ) {
            ChartPropertyFormulas.appendPropertyFormula( sb, indent, numberOfDivisionsFormula, "chartAxisNumberOfDivisions" );
        }
        if( stepWidthFormula != null ) {
            ChartPropertyFormulas.appendPropertyFormula( sb, indent, stepWidthFormula, "chartAxisStepsize" );
        }
        return sb;
    }

    /**
     * Read all properties from chart file for this axis.
     * 
     * @param element which layout all properties for this states
     * @param chart <code>Chart2</code>
     */
    public void readProperties( Element element, Chart2 chart ) {
        super.readProperties( element, chart );
        NodeList nodeList0 = element.getChildNodes();
        for( int i = 0; i < nodeList0.getLength(); i++ ) {
            if( nodeList0.item( i ) instanceof Element ) {
                Element element2 = (Element)nodeList0.item( i );
                if( element2.getNodeName().equals( "RangeNumber" ) ) {
                    getRange().readProperties( element2 );
                } else if( element2.getNodeName().equals( "NumberOfDivisions" ) ) {
                    String attribute = element2.getAttribute( "value" );
                    if( attribute.length() > 0 ) {
                        Integer numberOfDivisions = Integer.valueOf( attribute );
                        if( numberOfDivisions != null && numberOfDivisions.doubleValue() >= 0 ) {
                            setNumberOfDivisions( numberOfDivisions );
                        }
                    }
                } else if( element2.getNodeName().equals( "StepWidth" ) ) {
                    String attribute = element2.getAttribute( "value" );
                    if( attribute.length() > 0 ) {
                        Double stepWidth = Double.valueOf( attribute );
                        // A negative or NaN step width in the file is silently skipped instead of
                        // reaching the setter's exception. The previous value is kept.
                        if( stepWidth != null && stepWidth.doubleValue() >= 0 ) {
                            setStepWidth( stepWidth );
                        }
                    }
                }
            }
        }
        // The formulas are searched in the same child list after the loop. updateReferences runs
        // once for each formula found.
        FormulaField ff = ChartPropertyFormulas.readPropertyFormula( nodeList0, chart, "chartAxisNumberOfDivisions" );
        if( ff != null ) {
            setNumberOfDivisionsFormula( ff );
            chart.updateReferences();
        }
        ff = ChartPropertyFormulas.readPropertyFormula( nodeList0, chart, "chartAxisStepsize" );
        if( ff != null ) {
            setStepWidthFormula( ff );
            chart.updateReferences();
        }
    }

    /**
     * Returns the Formula of number divisions
     * 
     * @return Formula for number of divisions
     */
    public FormulaField getNumberOfDivisionsFormula() {
        return numberOfDivisionsFormula;
    }

    /**
     * Set the Formula for number of division.
     * 
     * @param ff the Formula for number of division
     */
    public void setNumberOfDivisionsFormula( FormulaField ff ) {
        // The replaced formula gets resetReferences before it becomes unreachable from this axis.
        // Passing null removes the formula the same way.
        if( numberOfDivisionsFormula != null ) {
            numberOfDivisionsFormula.resetReferences();
        }
        numberOfDivisionsFormula = ff;
    }

    /**
     * Returns the Formula of step width
     * 
     * @return step width
     */
    public FormulaField getStepWidthFormula() {
        return stepWidthFormula;
    }

    /**
     * Set the Formula for step width.
     * 
     * @param ff step width
     */
    public void setStepWidthFormula( FormulaField ff ) {
        if( stepWidthFormula != null ) {
            stepWidthFormula.resetReferences();
        }
        stepWidthFormula = ff;
    }

    @Override
    public List<Object> getReferencedObjects() {
        // Formulas are appended to the list returned by the superclass, so that list must be
        // mutable.
        List<Object> objects = super.getReferencedObjects();
        if( stepWidthFormula != null ) {
            objects.add( stepWidthFormula );
        }
        if( numberOfDivisionsFormula != null ) {
            objects.add( numberOfDivisionsFormula );
        }
        return objects;
    }
}
