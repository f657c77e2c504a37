/*
 * Versant dialect that quotes identifiers itself with the configured quote string, and leaves them
 * unchanged when that string is null, empty or a single space.
 */
package com.inet.report;

/**
 * The Database class for Versant.
 */
public class DatabaseVersant extends Database 
{
        
    /**
     * Constructor
     */
	public DatabaseVersant()
	{
		super();		
	}	

	/**
     * {@inheritDoc}
	 */
	@Override
    protected String getSqlIdentifier( Datasource datasource, String p1, boolean metaData )
	{		
		String sqlRepresentation;
		String openQuote = getConfiguration().getIdentifierQuoteString();
		if( openQuote == null || openQuote.length() == 0 || openQuote.equals( " " ) )
        {
			sqlRepresentation = p1;
        }
		else
		{ 
			if( metaData )
		    {	// quote the whole identifier
		    	// For metadata the whole identifier is quoted once, e.g. a.b becomes "a.b" with a
		    	// double-quote string.
		    	sqlRepresentation = openQuote + p1 + openQuote;		    	
		    }
		    else
		    { // quote each part separately
		    	int length = p1.length();
		    	StringBuilder quotedIdentifier = new StringBuilder(length * 2);
			    int index = -1;
		        int last = 0;
		        // Each dot-separated part is quoted, e.g. a.b becomes "a"."b"; a double dot stays
		        // between the quoted parts, so a..b becomes "a".."b". The loop ends after the part
		        // that has no dot.
		        do
		        {
		            index = p1.indexOf( '.', last );
		            quotedIdentifier.append( openQuote );
		            if( index != -1)
		            {
			            quotedIdentifier.append( p1.substring( last, index ) );
			            quotedIdentifier.append( openQuote );
			            if( (length > index + 1) && (p1.charAt( index + 1 ) == '.') )
			            {
			                // two dots in a row, continue after both
			                quotedIdentifier.append( ".." );
			                last = index + 2;
			            }
			            else
			            {
				            quotedIdentifier.append( '.' );
				            last = index + 1;			            
			            }							       
		            } 
		            else
		            {
		            	quotedIdentifier.append( p1.substring( last ) );
		            	quotedIdentifier.append( openQuote );
		            	last = index + 1;
		            }
		        } while( index != -1  );
		    	sqlRepresentation = quotedIdentifier.toString();       	
		    }		
		}	
		return sqlRepresentation;
	}
}
