/*
 * Packs every page of a cached HTML report, plus the HTML viewer file, into a zip streamed to the
 * client. contentStream waits for the page count and returns a ChunkedInputStream. Each call to
 * its nextChunk writes one page's files into an in-memory zip and hands back the bytes produced
 * since the previous call. The call after the last page adds the viewer file and closes the zip,
 * and later calls return null. handle sends a header with unknown length and copies that stream to
 * the client.
 */
package com.inet.report.renderer.api.commands;

import com.inet.error.ErrorCode;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.io.ChunkedInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.report.PropertiesChecker;
import com.inet.report.cache.Cache;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.util.RenderDataUtils;
import com.inet.report.util.SupplierWithException;
import com.inet.report.util.WebUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Export as zip contains the viewer html file 
 */
public class ZipReportCommand implements ToClientCmd
{

	@Override
	public void handle( @Nonnull Cache cache, @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull OutputStream toCachedClient,
							  @Nonnull SupplierWithException<ReportCacheKey> keyGetter, @Nonnull Properties requestProperties,
							  @Nullable String historyParams, @Nullable PropertiesChecker propertiesChecker ) throws Exception
	{
		InputStream msd = contentStream( cache, keyGetter, requestProperties, historyParams, propertiesChecker );

		// The length is -1 because the zip size is not known until the chunked stream is
		// exhausted.
		WebUtils.sendHeader( request, response, requestProperties, 200, -1, requestProperties.getProperty( "content", "application/zip" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		IOFunctions.copyData( msd, toCachedClient );
	}

	@Override
	public @Nullable InputStream contentStream( @Nonnull Cache cache, @Nonnull SupplierWithException<ReportCacheKey> keyGetter, @Nonnull Properties requestProperties, @Nullable String historyParams, @Nullable PropertiesChecker propertiesChecker ) throws Exception
	{
		ReportCacheKey key = keyGetter.get();
		final int pageCount = cache.getPageCountAndWait( key );
		String s = HtmlDocumentWriter.getReportName( requestProperties );
		// The report name defaults to "start". It prefixes every page entry as a folder and names
		// the viewer file, e.g. "start/x" and "start.html".
		if( s == null )
		{
			s = "start"; //$NON-NLS-1$
		}
		final String reportName = s;
		return new ChunkedInputStream()
		{
			private FastByteArrayOutputStream zipBuffer = new FastByteArrayOutputStream();
			private ZipOutputStream zipOutput = new ZipOutputStream( zipBuffer );
			private int i = 0;

			@Override
			protected byte[] nextChunk()
			{
				try
				{
					if( zipOutput == null )
					{
						return null;
					}
					// i counts calls: pageNum runs from 0 through pageCount inclusive, and the
					// call with pageNum pageCount + 1 writes the viewer.
					int pageNum = i++;
					if( pageNum <= pageCount ) //for all pages
					{
						try
						{
							byte[] pageData = cache.getPageAndWait( key, pageNum, 10 * 60 * 1000 );
							ZipEntry ze;
							int off = 0;
							// Page bytes hold records of a 4-byte name length, the UTF-8 name, a
							// 4-byte data size and the data. For example, a name length of 8 puts
							// the name at offsets 4 to 11, the size at 12 and the data from 16 on.
							// A name length of -1 ends the records.
							while( off < pageData.length )
							{
								int len = WebUtils.readHtmlInt( pageData, off );
								if( len == -1 )
								{
									break; //skip if last page and reportpart ended
								}
								off += 4;
								String name = new String( pageData, off, len, "UTF8" ); //$NON-NLS-1$
								name = reportName + '/' + name;
								off += len;
								//now insert file as ZipEntry
								ze = new ZipEntry( name );
								zipOutput.putNextEntry( ze );
								int size = WebUtils.readHtmlInt( pageData, off );
								off += 4;
								zipOutput.write( pageData, off, size );
								off += size;
								zipOutput.closeEntry();
							}
						}
						catch( KeyNotFoundException e )
						{
							//try to reuse rendered report again 
							cache.getKey( requestProperties, propertiesChecker, SessionStore.getHttpServletRequest() );
						}
					}
					else
					{
						//at last insert html viewer
						byte[] htmlViewerData = RenderDataUtils.getHtmlViewerData();
						ZipEntry ze = new ZipEntry( reportName + ".html" ); //$NON-NLS-1$
						zipOutput.putNextEntry( ze );
						zipOutput.write( htmlViewerData );
						zipOutput.closeEntry();
						zipOutput.finish();
						zipOutput.flush();
						zipOutput.close();
						zipOutput = null;
					}
					// The buffer is cleared after copying, so each chunk holds only the zip bytes
					// produced by this call.
					byte[] data = zipBuffer.toByteArray();
					zipBuffer.reset();
					return data;
				}
				catch( Exception e )
				{
					// nextChunk declares no checked exceptions, so any failure is rethrown through
					// throwAny; the following return null is reached only if that call returns.
					ErrorCode.throwAny( e );
				}
				return null;
			}
		};
	}

}
