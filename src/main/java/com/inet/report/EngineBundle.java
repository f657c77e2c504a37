package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.output.DocumentOutput;
import com.inet.report.prompt.Prompt;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Several reports that are rendered one after the other as one document: the pages of the first report are
 * followed by the pages of the second report and so on. Prompts and properties are passed to every report.
 */
@PublicApi
public class EngineBundle implements ReportGenerator {

    /** the export format of all reports */
    private final String exportFormat;

    /** the engines of the reports, in the order of their pages */
    private final ArrayList<Engine> engines = new ArrayList<>();

    /**
     * Creates an empty bundle.
     * @param exportFormat the export format of the reports
     */
    public EngineBundle( String exportFormat ) {
        this.exportFormat = exportFormat;
    }

    /**
     * Adds a report at the end of the bundle.
     * @param reportFile the location of the report file
     * @return the engine of the report
     * @throws ReportException if the report can not be loaded
     */
    public Engine addReportFile( String reportFile ) throws ReportException {
        // Every report gets the format of the bundle. Settings made on the bundle reach only
        // engines already added, so add all reports first.
        Engine engine = new Engine( exportFormat );
        engine.setReportFile( reportFile );
        engines.add( engine );
        return engine;
    }

    /**
     * Returns the engine of the first report.
     * @return the engine
     * @throws IndexOutOfBoundsException if the bundle is empty
     */
    public Engine getEngine0() {
        return engines.get( 0 );
    }

    /**
     * Returns the prompts of all reports, which can be serialized.
     * @return the prompts
     */
    @Nonnull
    public Prompt[] createSerializablePrompts() {
        ArrayList<Prompt> prompts = new ArrayList<>();
        for( Engine engine : engines ) {
            // Prompts are collected in engine order; a prompt used by several reports appears once
            // per report.
            for( Prompt prompt : Engine.createSerializablePrompts( engine.renderer ) ) {
                prompts.add( prompt );
            }
        }
        return prompts.toArray( new Prompt[prompts.size()] );
    }

    @Override
    public void setDocumentOutput( DocumentOutput pages ) {
        for( Engine engine : engines ) {
            engine.setDocumentOutput( pages );
        }
    }

    @Override
    public void setClientLocale( @Nonnull Locale loc ) throws ReportException {
        for( Engine engine : engines ) {
            engine.setClientLocale( loc );
        }
    }

    @Override
    public void setUserProperties( Properties p ) throws ReportException {
        for( Engine engine : engines ) {
            engine.setUserProperties( p );
        }
    }

    @Override
    public void execute() throws ReportException {
        for( Engine engine : engines ) {
            // Reports run one after the other; an exception stops the remaining reports.
            engine.execute();
        }
    }

    @Override
    public byte[] getPageData( int p ) throws ReportException {
        // Pages are numbered from 1 across the bundle. Example: with 3 and 5 pages, page 5 is page
        // 2 of the second report.
        int page = p;
        for( Engine engine : engines ) {
            int count = engine.getPageCount();
            if( page <= count ) {
                return engine.getPageData( page );
            }
            page -= count;
        }
        // Also reached for an empty bundle or a page after the last.
        throw new ReportException( "Page " + p + " is out of range.", 0 );
    }

    @Override
    public int getPageCount() throws ReportException {
        int count = 0;
        for( Engine engine : engines ) {
            count += engine.getPageCount();
        }
        return count;
    }

    @Override
    public void stopAfterPage( int maxPageNo ) {
        for( Engine engine : engines ) {
            engine.stopAfterPage( maxPageNo );
        }
    }

    @Override
    public void stop( String reason ) {
        for( Engine engine : engines ) {
            engine.stop( reason );
        }
    }

    @Override
    public void setPrompt( String prompt, int No ) throws ReportException {
        for( Engine engine : engines ) {
            engine.setPrompt( prompt, No );
        }
    }

    @Override
    public void setPrompt( String promptName, String prompt ) throws ReportException {
        for( Engine engine : engines ) {
            // Only reports that have a prompt of this name receive the value.
            if( engine.getPromptField( promptName ) != null ) {
                engine.setPrompt( promptName, prompt );
            }
        }
    }

    @Override
    public PromptField getPromptField( String ParamName ) throws ReportException {
        for( Engine engine : engines ) {
            PromptField field = engine.getPromptField( ParamName );
            if( field != null ) {
                // The first report that has the prompt wins.
                return field;
            }
        }
        return null;
    }

    @Override
    @Nonnull
    public EngineStatistics getStatistics() {
        // Only the first report's times are returned; an empty bundle throws
        // IndexOutOfBoundsException.
        return getEngine0().getStatistics();
    }
}
