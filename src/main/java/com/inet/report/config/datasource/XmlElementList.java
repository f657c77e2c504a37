package com.inet.report.config.datasource;

import java.util.ArrayList;

/**
 * The child elements of an {@link XmlElement} in document order.
 */
public class XmlElementList extends ArrayList<XmlElement>
{

    /**
     * ArrayList is Serializable, so a fixed id is declared.
     */
    private static final long serialVersionUID = 1L;
}
