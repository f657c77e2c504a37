package com.inet.report;

import com.inet.annotations.PublicApi;

/**
 * properties used for subreports
 */
@PublicApi
public interface SubreportProperties 
{
    /**
     * set if the subreport is on demand in a iserver environment
     * @param onDemand true if the subreport is on demand in iserver environment
     */
    public void setOnDemand(boolean onDemand);

    /**
     * @return true if the subreport is on demand in iserver environment
     */
    public boolean isOnDemand();

    /**
     * set the on demand link label in a iserver environment
     * @param label label of the on demand link
     */
    public void setOnDemandLinkLabel(String label);

    /**
     * set the on demand link label in a iserver environment
     * @param label FormulaField used to generate the label of the on demand link
     */
    public void setOnDemandLinkLabel(FormulaField label);
    
    /**
     * @return a FormulaField used to generate the label of the on demand link
     */
    public FormulaField getOnDemandLinkLabel();

    /**
     * sets the label for a tab in which the subreport is shown in a iserver environment
     * @param label label for a tab in which the subreport is shown
     */
    public void setOnDemandTabLabel(String label);

    /**
     * sets the label for a tab in which the subreport is shown in a iserver environment
     * @param label FormulaField used to generate the label for a tab in which the subreport is shown
     */
    public void setOnDemandTabLabel(FormulaField label);
    
    /**
     * get the on demand tab label.
     * @return a FormulaField used to generate the label of the tab
     */
    public FormulaField getOnDemandTabLabel();
    
    /**
     * Returns true, if the subreport should not be displayed, if no visibel fields are inside.
     * @return true, if the subreport should not be displayed, if no visibel fields are inside.
     */
    public boolean isSuppressIfBlank();
    /**
     * Set if the subreport should not be displayed, if no visibel fields are inside.
     * @param suppressIfBlank true, if the subreport should not be displayed, if no visibel fields are inside.
     */
    public void setSuppressIfBlank(boolean suppressIfBlank);
    
}
