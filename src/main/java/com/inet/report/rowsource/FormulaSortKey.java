package com.inet.report.rowsource;

import com.inet.report.SpecifiedOrder;

/**
 * Keep formula index to be able to sort them in defined order.
 */
public class FormulaSortKey extends SortKey {

    private int formulaIndex;
    private String name;
    private boolean other;

    /**
     * Set the display name of the key.
     * 
     * @param name the display name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Set the index of the formula that is relevant for this group.
     * 
     * @param index index of aggregate formula.
     */
    public void setFormulaIndex(int index) {
        formulaIndex = index;
    }

    /**
     * Get index of aggregate formula.
     * 
     * @return the index.
     */
    public int getFormulaIndex() {
        return formulaIndex;
    }

    /**
     * Define whether this key is the other entry, which is sorted after all keys that are not other.
     * 
     * @param isOther true if this key is the other entry.
     */
    public void setOther(boolean isOther) {
        other = isOther;
    }

    /**
     * True if this key is the other entry.
     * 
     * @return the other.
     */
    public boolean isOther() {
        return other;
    }

    /**
     * Append the formula text of this sort to a StringBuilder.
     * 
     * @param sb the builder to receive the text.
     * @param spec the sorting specification to take formulas from.
     */
    public void appendFormula(StringBuilder sb, SpecifiedOrder spec) {
        sb.append(spec.getFormula(formulaIndex));
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The other entry always sorts after all regular keys; regular keys follow their formula
     * index. Sort direction is not applied here.
     */
    private int compareOrder(FormulaSortKey key) {
        if (other) {
            return key.isOther() ? 0 : 1;
        } else if (key.isOther()) {
            return -1;
        }
        int otherIndex = key.getFormulaIndex();
        if (formulaIndex > otherIndex) {
            return 1;
        } else if (formulaIndex < otherIndex) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object object) {
        return compareWith(object, 0) == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashing by name while equality uses the formula index, so keys with the same index but
        // different names are equal yet hash differently.
        return name == null ? 0 : name.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getKey() {
        return toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareWith(Object arg0, int type) {
        if (arg0 instanceof FormulaSortKey) {
            return compareOrder((FormulaSortKey) arg0);
        } 
        // Any object that is not a FormulaSortKey sorts after this key, and equals is false for
        // it.
        return -1;
    }

}
