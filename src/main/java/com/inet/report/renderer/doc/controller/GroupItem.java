/*
 * Captures a group tree node's offset, name, number and condition string once, at construction,
 * and starts that group in a fixed layout when written.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.GroupTreeNode;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedLayout;

import javax.annotation.Nonnull;

class GroupItem extends LayoutOp
{

    private int offset;

    private int groupNumber;

    private String groupName;

    private String groupCondition;

    GroupItem( GroupTreeNode node )
    {
        // The offset is the node's level plus its flags, e.g. level 2 and flags 1 give 3.
        offset = node.getLevel() + node.getFlags();
        this.groupName = node.getName();
        this.groupNumber = node.getGroupNumber();
        this.groupCondition = node.getUrlParameters();
        // A non-empty condition gets an instance prefix, e.g. group 4 with "&x" gives
        // "instance=4&x".
        if( !groupCondition.isEmpty() )
        {
            groupCondition = "instance=" + groupNumber + groupCondition;
        }
    }

    @Override
    void write( @Nonnull FixedLayout layout ) throws ReportException
    {
        layout.startGroup( offset, groupName, groupCondition );
    }

    int getGroupNumber()
    {
        return groupNumber;
    }
}
