package com.inet.report.cache;

import com.inet.annotations.PublicApi;
import com.inet.report.ReportException;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.plugins.ReportingServerPlugin;

/**
 * The PageOutOfRangeException is thrown when a requested page is beyond {@link #getPageCount()}.
 */
@PublicApi
public class PageOutOfRangeException extends ReportException {
	/**
	 * Both values are set only in the constructor and are read through the final getters.
	 */
	private int pageCount, page;

	/**
	 * Creates a new PageOutOfRangeException.
	 *
	 * @param page
	 *            the page number
	 * @param pageCount
	 *            which page count is the allowed
	 * @see #getPage()
	 * @see #getPageCount()
	 */
	public PageOutOfRangeException( int page, int pageCount ) {
		this( page, pageCount, null );
	}

	/**
	 * A non-null stopCause is appended after a single space; null adds nothing. Page and count are
	 * passed to the message as strings.
	 */
	public PageOutOfRangeException( int page, int pageCount, String stopCause ) {
		super( ReportingServerPlugin.MSG.getMsg( ReportErrorCode.PageOutOfRange.name(), new Object[] { String.valueOf(
				page ), String.valueOf( pageCount ) } ) + (stopCause == null?"":" "+stopCause), ReportErrorCode.PageOutOfRange.getErrorCodeNumber() );
		this.page = page;
		this.pageCount = pageCount;
	}

	/**
	 * Gets the page number which exceeds the maximum page count.
	 *
	 * @return the page number which gave the error.
	 */
	public final int getPage() {
		return page;
	}

	/**
	 * Gets the page count of this report.
	 *
	 * @return pageCount of allowed pages.
	 */
	public final int getPageCount() {
		return pageCount;
	}

}
