/*
 * Decides whether a report can render with the prompt values it has, or whether the caller must
 * first be asked for them. checkPrompts walks the main renderer and then its sub renderers,
 * skipping on-demand ones, and looks for used prompt fields that still lack a value. Each such
 * field is matched by name against the Prompt list built from the main report. A non-editable
 * prompt with exactly one default value is filled in directly. Any other missing names cause a
 * PromptRequestWarning for that renderer, so later renderers are not checked. The PROMPT_BEHAVIOR
 * setting can turn the whole check off, and ALLOW_PARAM_PROMPT turns a needed prompt into a
 * ReportException.
 */
package com.inet.report;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.util.StringFunctions;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.prompt.Prompt;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Checks the prompt fields of a report renderer and its sub renderers and raises a PromptRequestWarning if
 * values are missing. Prompts that are not editable and have exactly one default value are set automatically.
 */
public class PromptValidator
{

    /**
     * True only when the configured behavior is exactly "NEVER_PROMPT"; the comparison is
     * case-sensitive.
     */
    private static final ConfigValue<Boolean> neverPromptBehavior = new ConfigValue<Boolean>(ConfigKey.PROMPT_BEHAVIOR)
    {
        @Override
        protected Boolean convert( @Nonnull String strValue ) throws IllegalArgumentException
        {
            return Boolean.valueOf( strValue.equals( "NEVER_PROMPT" ) );
        }
    };

    /**
     * Reads the same PROMPT_BEHAVIOR key as neverPromptBehavior, but matches
     * "TAKE_VALUE_FROM_DEFAULT_VALUES" without regard to case.
     */
    static final ConfigValue<Boolean> takeDefaultValuesBehavior = new ConfigValue<Boolean>(ConfigKey.PROMPT_BEHAVIOR)
    {
        @Override
        protected Boolean convert( @Nonnull String strValue ) throws IllegalArgumentException
        {
            return Boolean.valueOf( strValue.equalsIgnoreCase( "TAKE_VALUE_FROM_DEFAULT_VALUES" ) );
        }
    };

    /**
     * Read only once a prompt actually has to be requested; a false value turns that request into
     * a ReportException.
     */
    private static final ConfigValue<Boolean> allowParamPrompt = new ConfigValue<>( ConfigKey.ALLOW_PARAM_PROMPT );


    /**
     * This method checks if all prompts are set or if the prompt property is set to 'never prompt'.
     *
     * @param CachedReport
     *            The report to check
     * @param prop
     *            All set properties
     * @param keepPrompts
     *            If true pass the prompts to the exception otherwise an empty array.
     * @throws ReportException
     *             This exception is thrown if prompts are required but disabled.
     * @throws PromptRequestWarning
     *             If the prompt are not complete then this PromptRequestWarning is thrown
     */
    public static void checkPrompts( ReportRenderer CachedReport, Properties prop, boolean keepPrompts)
        throws ReportException, PromptRequestWarning
    {
        // Checked before anything else, so NEVER_PROMPT leaves missing values as they are and
        // neither exception is raised.
        if (neverPromptBehavior.get().booleanValue())
        {
            return;
        }

        // Only "true" or "1" enable prompt-on-refresh; a null prop, "TRUE" or "yes" all count as
        // off.
        String promptOnRefreshOption = "false";
        if( prop != null )
        {
            promptOnRefreshOption = prop.getProperty( "promptonrefresh", "false" );
        }
        boolean promptOnRefresh = promptOnRefreshOption.equals( "true" ) || promptOnRefreshOption.equals( "1" );
        // The main renderer comes first, so its prompts are checked before those of any subreport.
        List<ReportRenderer> connections = new ArrayList<>();
        connections.add( CachedReport );
        if( CachedReport.subReports != null )
        {
            connections.addAll( CachedReport.subReports );
        }
        // Built lazily at most once per call and shared by all renderers; it is always non-null by
        // the time a warning is thrown, since a name is only collected after it is built.
        Prompt[] createPrompts = null;

        for( int iDbConn = 0; iDbConn < connections.size(); iDbConn++ )
        {
            ReportRenderer DbConn = connections.get( iDbConn );

            // on-demand renderers are skipped
            if( DbConn.isOnDemand() )
            {
                continue;
            }

            PromptField[] richPrompts = DbConn.getPromptFields();
            if( null == richPrompts )
            {
                continue;
            }

            String useNullList = "";
            for( int iPromptField = 0; iPromptField < richPrompts.length; iPromptField++ )
            {
                PromptField promptField = richPrompts[iPromptField];
                // A field needs a value when it is used or is a stored procedure parameter, is not
                // a subreport link, and has neither a set flag nor a value; promptOnRefresh makes
                // every used field count as missing.
                if( (promptField.isUsed() || promptField.isParameterOfStoredProcedure())
                        && !promptField.isSubreportLink()
                        && ((!promptField.valueSet && promptField.getValue() == null) || promptOnRefresh) )
                {
                    if( !allowParamPrompt.get().booleanValue() )
                    {
                        throw ReportExceptionFactory.createReportException( ReportErrorCode.DisabledPrompts );
                    }
                    if( createPrompts == null )
                    {
                        // Built from the main report even while a subreport is checked, so
                        // subreport fields are matched by name against that list.
                        createPrompts = Engine.createPrompts(CachedReport);
                    }
                    boolean autoAssigned = false;
                    // The first prompt with the same name that is not editable and has exactly one
                    // default wins. Defaults {"A"} assign "A" automatically; defaults {"A","B"} or
                    // an editable prompt leave the name to be requested.
                    for (Prompt prompt : createPrompts)
                    {
                          if( Objects.equals( prompt.getName(), promptField.getName() ))
                          {
                              String[] defaultValues = prompt.getDefaultValues();
                              if( !prompt.isEditable() && defaultValues.length == 1 )
                              {
                                  promptField.setPromptValueAsFormula(defaultValues[0]);
                                  // The Prompt is updated as well as the field, so a Prompt array
                                  // later passed to a warning already carries the assigned value.
                                  prompt.setValue(defaultValues[0]);
                                  prompt.setIsValueSet(true);
                                  autoAssigned = true;
                                  break;
                              }
                          }
                    }
                    if (!autoAssigned)
                    {
                        // Builds a comma-separated list such as "Country,Region" without a leading
                        // comma.
                        if( !StringFunctions.isEmpty( useNullList ) )
                        {
                            useNullList += ",";
                        }
                        useNullList += promptField.getName();
                    }
                }
            }

            // Thrown per renderer, so once one renderer has missing prompts, the remaining
            // renderers are not examined in this call.
            if( !StringFunctions.isEmpty( useNullList ) )
            {
                throw new PromptRequestWarning( useNullList, -601, keepPrompts ? createPrompts : new Prompt[0] );
            }

            // Reached only when nothing is missing for this renderer; for range prompts whose
            // value is set, the current value is copied into the range value.
            for( int iPromptField = 0; iPromptField < richPrompts.length; iPromptField++ )
            {
                PromptField promptField = richPrompts[iPromptField];
                if( (promptField.isUsed() || promptField.isParameterOfStoredProcedure())
                        && !promptField.isSubreportLink()
                        && (promptField.valueSet) )
                {
                    if( promptField.range )
                    {
                        if( promptField.valueSet )
                        {
                            promptField.setRangeValue( promptField.getValue() );
                        }

                    }
                }
            }
        }
    }
}
