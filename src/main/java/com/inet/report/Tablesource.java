package com.inet.report;

/**
 * A table, view, procedure or SQL command from which a report reads its rows. {@link TableSource} is the
 * implementation.
 */
public interface Tablesource
{
    /**
     * Returns the alias under which the report refers to the source.
     *
     * @return the alias
     */
    String getAlias();

    /**
     * Registers this source with the objects it references.
     */
    void setReferences();
}
