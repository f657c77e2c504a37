package com.inet.report;

import com.inet.report.prompt.Prompt;

/**
 * Thrown while a report is prepared if prompt values are still missing. It carries the names of the open prompts
 * and the prompts that the client should ask the user for.
 */
public class PromptRequestWarning extends ReportException
{
    private final Prompt[] prompts;

    /**
     * Creates the warning.
     *
     * @param message the comma separated names of the prompts without a value
     * @param errorCode the error code, -601 for open prompts
     * @param prompts the prompts to request, may be empty
     */
    public PromptRequestWarning( String message, int errorCode, Prompt[] prompts )
    {
        super( message, errorCode );
        this.prompts = prompts;
    }

    /**
     * Returns the prompts that need a value.
     *
     * @return the prompts, never null
     */
    public Prompt[] getPrompts()
    {
        // A null array from the constructor becomes a fresh empty array on each call, so callers
        // can loop over the result without a null check.
        return prompts == null ? new Prompt[0] : prompts;
    }
}
