package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * This class represents settings for values that are out of scale.
 * <p>Available values:
 * <li>{@link #DRAW_OUT_OF_SCALE}</li>
 * <li>{@link #DRAW_ON_MAX}</li>
 * <li>{@link #DO_NOT_DRAW}</li>
 *
 */
@PublicApi
public class DrawOutOfScale implements Serializable {

	public static final DrawOutOfScale DRAW_OUT_OF_SCALE = new DrawOutOfScale("DrawOutOfScale.DRAW_OUT_OF_SCALE");
	public static final DrawOutOfScale DRAW_ON_MAX = new DrawOutOfScale("DrawOutOfScale.DRAW_ON_MAX");
	public static final DrawOutOfScale DO_NOT_DRAW = new DrawOutOfScale("DrawOutOfScale.DO_NOT_DRAW");

    /**
     * Declared after the three constants, so they are already set when this array is built. A new
     * constant must also be added here and in readResolve.
     */
    private static final DrawOutOfScale[] ALL_VALUES = {DrawOutOfScale.DRAW_OUT_OF_SCALE,
														DrawOutOfScale.DRAW_ON_MAX,
														DrawOutOfScale.DO_NOT_DRAW};


    private String name;

    private DrawOutOfScale(String value) {
        this.name = value;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object object) {
    	if (this == object) {
    		return true;
    	}
        if (!(object instanceof DrawOutOfScale)) {
            return false;
        }
        // Compares names, so equality holds across separately deserialized instances. It stays
        // consistent with hashCode below.
        if (!name.equals(object.toString())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * DRAW_ON_MAX maps to TRUE, DO_NOT_DRAW to FALSE, and DRAW_OUT_OF_SCALE to null.
     */
    Boolean getValue() {
    	if (this.equals(DRAW_ON_MAX)) {
    		return Boolean.TRUE;
    	}
    	if (this.equals(DO_NOT_DRAW)) {
    		return Boolean.FALSE;
    	}
    	// DRAW_OUT_OF_SCALE
    	return null;
    }

	/**
	 * Returns the value that matches the "value" attribute of the given element.
     *
	 * @param element contains needed value
	 * @return <code>DrawOutOfScale</code> corresponding to value, or <code>null</code> if value cannot be converted.
	 */
	public static DrawOutOfScale getDrawOutOfScale(Element element) {
		DrawOutOfScale result = null;
		// The value must equal the full name, case-sensitive, for example
		// "DrawOutOfScale.DRAW_ON_MAX". A missing, empty or unknown value returns null.
		String sValue = element.getAttribute("value");
		if (sValue.length() > 0) {
			for (int i = 0; i < ALL_VALUES.length; i++) {
				if (ALL_VALUES[i].toString().equals(sValue)) {
					return ALL_VALUES[i];
				}
			}
		}
		return result;
	}

    /**
     * Replaces a deserialized copy with the matching constant, so identity checks against the
     * constants hold.
     */
    private Object readResolve() throws ObjectStreamException {
		DrawOutOfScale result = null;
		if (this.equals(DO_NOT_DRAW)) {
			result = DO_NOT_DRAW;
		} else if (this.equals(DRAW_ON_MAX)) {
			result = DRAW_ON_MAX;
		} else if (this.equals(DRAW_OUT_OF_SCALE)) {
		    result = DRAW_OUT_OF_SCALE;
		}
		return result;
	}

}
