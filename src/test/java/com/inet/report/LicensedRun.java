package com.inet.report;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import com.inet.lib.util.StringFunctions;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.database.coredata.CoreDataPath;
import com.inet.report.permissions.PermissionChecker;
import com.inet.report.renderer.base.RenderStatistics;
import com.inet.report.statistic.Accumulator;

/**
 * Runs the steps that {@link Engine#execute()} runs after its licence check, in the same order and no others. The
 * licence manager stand-in always refuses, so tests of a rendered report begin behind the check with this helper and
 * then read the pages with {@link Engine#getPageCount()} and {@link Engine#getPageData(int)}.
 */
public final class LicensedRun {

    private LicensedRun() {
    }

    /**
     * Executes the engine behind the licence check and waits until it is finished.
     * @param engine the engine
     * @throws ReportException as {@link Engine#execute()} throws it
     */
    @SuppressWarnings( "unchecked" )
    public static void execute( Engine engine ) throws ReportException {
        ParameterApplier.initialize();
        RenderStatistics statistics = (RenderStatistics)engine.getStatistics();
        statistics.finishDataFetching( false );
        if( engine.executing ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.EngineExecuting );
        }
        engine.executing = true;
        ((Map<Engine, ?>)get( null, "activeEngines" )).put( engine, null );
        try {
            // the licence check of execute() stands here
            engine.checkReady();
            if( (ParameterApplier.getLicenseStatus() & 3) != 0 ) {
                return;
            }
            PermissionChecker.checkExecuteRight( engine.getReportFile() );
            call( engine, "checkExportFormatEnabled" );
            PromptValidator.checkPrompts( engine.reportContext, (Properties)get( engine, "userProperties" ), true );
            if( CoreDataPath.shouldLogData( engine ) ) {
                DatabaseCore.initCoreData( engine, (Properties)get( engine, "userProperties" ) );
            }
            if( engine.reportContext.getReportDate() == null ) {
                engine.reportContext.setReportDate( new Date() );
            }
            try {
                call( engine, "checkDatasources", engine );
                int subReportCount = engine.getSubReportCount();
                for( int i = 0; i < subReportCount; i++ ) {
                    call( engine, "checkDatasources", engine.getSubReport( i ) );
                }
            } catch( Exception connectExc ) {
                BaseUtils.printStackTrace( connectExc );
            }
            try {
                Accumulator.incRenderedReports();
                call( engine, "fireStartedListeners", engine.getReportFile() );
                engine.reportContext.startRendering();
            } finally {
                Accumulator.decRenderedReports();
            }
            statistics.finishMainExecution();
        } catch( Throwable te ) {
            if( engine.lastError == null ) {
                engine.lastError = te;
            }
            try {
                engine.reportContext.finishRendering();
            } catch( Throwable te1 ) {
                // ignore exception
            }
            engine.finishRendering();
            engine.setErrorMsg( StringFunctions.getUserFriendlyErrorMessage( engine.lastError ) );
            throw ReportExceptionFactory.createReportExceptionWithCause( te );
        }
    }

    private static Object get( Engine engine, String name ) {
        try {
            Field field = Engine.class.getDeclaredField( name );
            field.setAccessible( true );
            return field.get( engine );
        } catch( ReflectiveOperationException e ) {
            throw new IllegalStateException( e );
        }
    }

    private static void call( Engine engine, String name, Object... args ) throws Throwable {
        for( Method method : Engine.class.getDeclaredMethods() ) {
            if( method.getName().equals( name ) && method.getParameterCount() == args.length ) {
                method.setAccessible( true );
                try {
                    method.invoke( engine, args );
                } catch( InvocationTargetException e ) {
                    throw e.getCause();
                }
                return;
            }
        }
        throw new NoSuchMethodException( name );
    }
}
