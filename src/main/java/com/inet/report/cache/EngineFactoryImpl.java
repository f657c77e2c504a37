/*
 * Builds report engines and cache keys from request properties. createEngine either adds the
 * report to an EngineBundle stored in the properties under its class object, or creates a new
 * Engine for the export format and applies the properties to it. getKey works on a copy without
 * the export format, so the format enters the key only as its own field.
 */
package com.inet.report.cache;

import com.inet.annotations.PublicApi;
import com.inet.lib.core.OS;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.EngineBundle;
import com.inet.report.ReportException;
import com.inet.report.ReportKeyFactory;
import com.inet.report.ParameterApplier;
import com.inet.report.util.ReportKeyUtils;

import java.util.Properties;

/**
 * An standard implementation to create engine object.
 *
 */
@PublicApi
public class EngineFactoryImpl implements EngineFactory {

	@Override
	public Engine createEngine( Properties props ) throws ReportException {
		String exportFormat = props.getProperty( "export_fmt" );

		EngineBundle engineBundle = (EngineBundle)props.get( EngineBundle.class );
		if( engineBundle != null ) {
			// The bundle is taken out of props before the report file is added.
			props.remove( EngineBundle.class );
			return engineBundle.addReportFile( props.getProperty( "report" ) );
		} else {
			Engine engine = new Engine( exportFormat );
			ParameterApplier.applyReportProperties( null, engine, props, null, null, false );
			return engine;
		}
	}

	@Override
	public ReportCacheKey getKey( Properties props ) throws ReportException {
		String exportFormat = props.getProperty( "export_fmt" );
		// A copy is used so that the removals and lowercasing below leave the caller's properties
		// unchanged.
		Properties props2 = (Properties)props.clone();
		props2.remove( "export_fmt" );

		long dataCreated = 0;
		String key;
		if( ReportKeyUtils.isNotInKeys( "vgen" ) ) {
			dataCreated = 0;
		} else {
			try {
				key = "vgen";
				// vgen is read as a long; a non-numeric value such as "abc" is logged and counts
				// as 0.
				String v = props2.getProperty( key, "0" );
				dataCreated = Long.valueOf( v ).longValue();
			} catch( NumberFormatException ex ) {
				BaseUtils.error( ex );
				dataCreated = 0;
			}
		}

		key = "report";
		String report = props2.getProperty( key );
		// key records which property held the report name, so the lowercased value is written back
		// under that same property.
		if( report == null ) {
			key = "reports";
			report = props2.getProperty( key );
		}
		if( report != null && OS.isWindows() ) {
			report = report.toLowerCase(); // Convert the file name to lower case to avoid duplicate cache entries because the file names on windows are case-insensitive
			props2.setProperty( key, report );
		}

		// The report id comes from the adjusted copy, so lowercasing and dropping export_fmt both
		// affect it.
		return new ReportCacheKey( report, new ReportKeyFactory( props2 ).getReportId(), exportFormat, dataCreated );
	}

}
