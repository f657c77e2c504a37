package com.inet.report.renderer.doc.controller;

import com.inet.report.renderer.doc.TableHeader;
import com.inet.report.renderer.doc.tagging.HeaderScope;
import com.inet.report.renderer.pdf.model.structure.StructType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The tag of a cell of a cross tab.
 */
public class CellTag extends TableCellTag
{

    /**
     * Creates the tag.
     *
     * @param type the structure type
     * @param scope the scope of a header cell, or null
     * @param colspan the count of columns
     * @param rowspan the count of rows
     */
    public CellTag( @Nonnull StructType type, @Nullable HeaderScope scope, int colspan, int rowspan )
    {
        // Maps the tagging scope to the table header scope by constant name, so both enums must
        // keep matching names; valueOf throws for a missing one. A null scope stays null.
        super( type, scope == null ? null : TableHeader.Scope.valueOf( scope.name() ), colspan, rowspan );
    }
}
