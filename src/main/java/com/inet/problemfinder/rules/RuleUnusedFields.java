/*
 * Reports a field as unused only when it is not marked used and has no real references, giving an
 * INFO warning that names the field by its display name.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.Engine;
import com.inet.report.Field;

/**
 * Find unused fields.
 */
public class RuleUnusedFields extends AbstractRuleField {

    
    @Override
    protected ProblemFinderWarning check( Engine reportEngine, Field field ) {
        // Both tests must hold, so a field that is not marked used but is still referenced
        // somewhere is not reported.
        if( !field.isUsed() && field.getRealReferenceCount()==0) {
            String name = Msg.getFieldDisplayName( field );
            String desc = Msg.getMsg( "ProblemFinder.Rule.UnusedField.warn", name );
            return new ProblemFinderWarningImpl( field, ProblemFinderWarning.Type.INFO, this, desc, name );
        }
        return null;
    }

    @Override
    public int getFieldType() {
        return 15;
    }

    @Override
    public String getRuleLabel() {
        return Msg.getMsg("ProblemFinder.Rule.UnusedField.ShowDetail.label");
    }

}
