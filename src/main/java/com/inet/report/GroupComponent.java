package com.inet.report;

/**
 * A Group waiting for a components parser.
 */
public class GroupComponent extends Group
{

    public GroupComponent( ReportRenderer jr, ReferenceHolder reportEngine )
    {
        super( jr, reportEngine );
    }

}
