package com.inet.report.summary;

import com.inet.report.formula.ast.DefaultValueNode;
import com.inet.report.formula.number.NumberConverter;

/**
 * Computes the sum of all inputs. Inputs that are not numbers are ignored.
 *
 */
public class NumberSummary extends SummaryFunction {

    private NumberConverter total;
    private final boolean copyInput;

    /**
     * Construct new summary.
     * 
     * @param copyInput if true the input converter will be copied first to this
     *            sum and all operations will use this sum.
     */
    public NumberSummary(boolean copyInput) {
        this.copyInput = copyInput;
    }

    @Override
    void accumulate(Object value, Object ignore) {
        // Non-number inputs are skipped. total stays null until the first number arrives, so
        // getResult() returns null when no number was seen.
        if (value instanceof Number) {
            if (total == null) {
                // With copyInput, an input converter is copied so that addInPlace below changes
                // only this sum and never the caller's value.
                if (copyInput) {
                    if (value instanceof NumberConverter) {
                        total = ((NumberConverter)value).copy();
                    } else {
                        total = NumberConverter.valueOf((Number)value);
                    }
                } else {
                    total = NumberConverter.valueOf((Number)value);
                }
            } else {
                // In-place addition is used only when copyInput is set, where the first total was
                // created here rather than taken from the input.
                if (copyInput)
                    total.addInPlace((Number)value);
                else
                    total = total.add((Number)value);
            }
            
        }
    }
    
    @Override
    Object getEmptyResult() {
        return DefaultValueNode.zeroNumber;
    }
    
    @Override
    Object getResult() {
        return total;
    }
    
    @Override
    void reset() {
        total = null;
    }
}
