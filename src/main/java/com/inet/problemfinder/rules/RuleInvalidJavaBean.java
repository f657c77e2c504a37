/*
 * Warns about Java Bean elements whose bean class is ErrorJavaBean. The message names the class
 * stored in the bean's properties under ErrorJavaBean.originalClassName. Non-bean elements and
 * beans of other classes give null.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.JavaBean;
import com.inet.report.ReportException;
import com.inet.report.beans.ErrorJavaBean;

import java.util.Properties;

/**
 * Test if the report contains a Java Bean that was replaced by an {@link ErrorJavaBean}.
 */
public class RuleInvalidJavaBean extends AbstractRuleElement
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel()
    {
        return Msg.getMsg( "ProblemFinder.Rule.InvalidJavaBean.label" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ProblemFinderWarning check( Engine engine, Element e )
    {
        ProblemFinderWarning warn = null;
        if( e instanceof JavaBean )
        {
            JavaBean bean = (JavaBean)e;
            try
            {
                // A ReportException from reading the class name or properties is logged when error
                // logging is on, and the element then gives no warning.
                String className = bean.getBeanClassName();
                if( className.equals( ErrorJavaBean.class.getName() ) )
                {
                    // Expects the bean's "properties" value to be a java.util.Properties; a
                    // missing key puts null into the message as the class name.
                    Properties props = (Properties)bean.getBeanPropertyValue( "properties" );
                    String originalClassName = props.getProperty( "ErrorJavaBean.originalClassName" );
                    String msg = Msg.getMsg( "ProblemFinder.Rule.InvalidJavaBean.warn", originalClassName );
                    warn = new ProblemFinderWarningImpl(e, ProblemFinderWarning.Type.WARNING, this, msg, Msg.getElementDisplayName( e ));
                }
            }
            catch( ReportException e1 )
            {
                if( BaseUtils.isError() )
                {
                    BaseUtils.error( e1 );
                }
            }
        }
        return warn;
    }
}
