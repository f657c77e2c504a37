package com.inet.report;

import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This exception will be thrown if one or many DatabaseFields are missed in
 * report datasource. To get list of missed columns use the #getColumns method.
 */
public class MissedColumnException extends ReportException
{
	/**
	 * Keeps names in insertion order, without duplicates.
	 */
	private ArrayList<String> columns = new ArrayList<String>();

	/**
	 * Constructor.
	 */
	public MissedColumnException()
	{
		super( Msg.getMsg( ReportErrorCode.DBFieldCanNotBeRemoved.name() ),
				ReportErrorCode.DBFieldCanNotBeRemoved.getErrorCodeNumber() );
	}

	/**
	 * Add new column to list.
	 * 
	 * @param column
	 *            The name of column.
	 */
	public void addColumn( String column )
	{
		// Adding a name again is ignored, so it keeps its first position.
		if( !columns.contains( column ) )
		{
			columns.add( column );
		}
	}

	/**
	 * Get list of all DatabaseFields dropped from source.
	 * 
	 * @return list of all DatabaseFields dropped from source.
	 */
	public List<String> getColumns()
	{
		// A read-only view. Names added later also show up through a list returned earlier.
		return Collections.unmodifiableList( columns );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// Names are joined with ", ", for example "a, b" for two columns.
		StringBuilder b = new StringBuilder( "Following field not exist on source, remove these from report: " );
		for( int i = 0; i < columns.size(); i++ )
		{
			String colname = columns.get( i );
			if( i > 0 )
			{
				b.append( ", " );
			}
			b.append( colname );
		}
		return b.toString();
	}
}
