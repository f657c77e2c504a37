package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.controller.LayoutItem;
import com.inet.report.renderer.doc.layout.AbstractLayout;
import com.inet.report.renderer.doc.layout.LayoutResult;
import com.inet.report.renderer.doc.layout.LayoutRunner;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * An implementation of AbstractLayout using operations.
 */
public class LayoutOperation extends AbstractLayout {

    /**
     * @param cellDistribution the {@link CellDistribution} that should be used to create the layout
     * @param wrapLines        the wrap lines flag of the layout
     */
    public LayoutOperation(CellDistribution cellDistribution, boolean wrapLines) {
        super(cellDistribution, wrapLines);
    }

    /**
     * The builder creates the element tree, and the runner changes the wrapped items in place only
     * when a layout is needed; the positions are read afterwards either way.
     */
    public int[] computeLayout(@Nonnull List<LayoutItem> itemList) {
        LayoutBuilder builder = new LayoutBuilder(getDistribution(), isWrapLines());
        LayoutResult result = builder.build(itemList);
        // In debug mode the tree is printed before the runner changes anything.
        if (BaseUtils.isDebug()) {
            result.printTo(BaseUtils.getLogStream());
        }
        if (isLayoutRequired()) {
            LayoutRunner runner = new LayoutRunner(result);
            runner.run();
        }
        return result.getPositions();
    }

}
