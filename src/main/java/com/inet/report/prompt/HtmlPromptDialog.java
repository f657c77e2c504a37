package com.inet.report.prompt;

import com.inet.annotations.InternalApi;
import com.inet.report.PromptRequestWarning;

import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * prompt integration interface for dialog rendering
 */
@InternalApi
public interface HtmlPromptDialog
{
    /**
     * Extract the prompting dialog html
     * 
     * @param pr the prompt request warning
     * @param props Group of Properties giving information to the engine.
     * 
     * @return Prompt dialog html
     */
    @Nonnull
    public String getPromptRequest( PromptRequestWarning pr, Properties props );

}
