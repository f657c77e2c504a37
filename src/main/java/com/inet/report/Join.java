package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * This class is used to define join conditions between two table sources.
 */
@PublicApi
public class Join implements ReferenceHolder, NodeParser, Serializable
{

	private TableSource sourceTableSource = null;
	private TableSource targetTableSource = null;
	// List of join fields
	private DatabaseFieldList sourceColumns = new DatabaseFieldList( 1 );
	private DatabaseFieldList targetColumns = new DatabaseFieldList( 1 );
	/**
	 * Holds one link type per condition, at the same index as the fields in sourceColumns and
	 * targetColumns. Every method that adds, removes or swaps conditions must keep all three in
	 * step.
	 */
	private int[] linkTypes = new int[0];
	// Type of the join
	private int joinType = 21;

	private RendererBase renderer = null;

	/** All reference handling */
	private ReferenceObjectList referenceSupport = new ReferenceObjectList( this );

	/**
	 * Constructor.
	 * 
	 * @param report
	 *            the renderer the join belongs to
	 * @param joinType
	 *            Join type. Values below 20 combine a join type with a link
	 *            type that is applied to all conditions.
	 * @param sourceAlias
	 *            The name of the source table used in the join.
	 * @param targetAlias
	 *            The name of the target table used in the join.
	 */
	Join( RendererBase report, int joinType, String sourceAlias, String targetAlias ) throws ReportException
	{
		this( report, joinType, report.getDbTables().getTablesource( sourceAlias ), report.getDbTables()
				.getTablesource( targetAlias ) );
	}

	/**
	 * Creates a join between the two given table sources. Both table sources
	 * must belong to the engine of the given renderer.
	 */
	Join( RendererBase report, int joinType, TableSource sourceTableSource, TableSource targetTableSource )
			throws ReportException
	{
		// The same field may take part in more than one condition, for example a.id -> b.x and
		// a.id -> b.y. Duplicate detection is done per condition pair in addCondition instead.
		sourceColumns.setAllowDuplicatedEntries( true );
		targetColumns.setAllowDuplicatedEntries( true );
		// Both table sources must belong to the renderer's engine. The check runs before any field
		// is assigned, so a rejected join keeps no state.
		if( sourceTableSource.getDatasource().getEngine() != report.getEngine() )
		{
			throw ReportExceptionFactory.createReportException( ReportErrorCode.TSFromOtherReport, sourceTableSource );
		}
		if( targetTableSource.getDatasource().getEngine() != report.getEngine() )
		{
			throw ReportExceptionFactory.createReportException( ReportErrorCode.TSFromOtherReport, targetTableSource );
		}
		// At this point linkTypes is still empty. The link-type part of a value below 20 therefore
		// changes nothing here, and only the join type is mapped.
		setJoinType( joinType );
		this.sourceTableSource = sourceTableSource;
		this.targetTableSource = targetTableSource;
		this.renderer = report;
	}

	/**
	 * Returns the join type. The supported types are
	 * <code>InetReportEngine.JOIN_... </code> available from the
	 * <code>InetReportEngine</code> class.
	 * 
	 * @return int
	 */
	public int getJoinType()
	{
		return this.joinType;
	}

	/**
	 * Set the join type.
	 * 
	 * @param newJoinType
	 *            The join type to set.
	 */
	public void setJoinType( int newJoinType )
	{
		// Values below 20 also carry a link type for all conditions
		if( newJoinType < 20 )
		{
			// Each value below 20 is split into a join type and one link type for all current
			// conditions. For example, 7 becomes join type 21 with every link type set to 2.
			// Unlisted values below 20 are stored unchanged.
			switch( newJoinType )
			{
			case 3:
				newJoinType = 21;
				setAllLinkTypes( 1 );
				break;
			case 4:
				newJoinType = 23;
				setAllLinkTypes( 1 );
				break;
			case 5:
				newJoinType = 22;
				setAllLinkTypes( 1 );
				break;
			case 7:
				newJoinType = 21;
				setAllLinkTypes( 2 );
				break;
			case 8:
				newJoinType = 21;
				setAllLinkTypes( 4 );
				break;
			case 9:
				newJoinType = 21;
				setAllLinkTypes( 3 );
				break;
			case 10:
				newJoinType = 21;
				setAllLinkTypes( 5 );
				break;
			case 11:
				newJoinType = 21;
				setAllLinkTypes( 6 );
				break;
			default:
			}
		}
		this.joinType = newJoinType;
	}

	/**
	 * Affects only conditions that already exist. Conditions added later keep the link type given
	 * to addCondition.
	 */
	private void setAllLinkTypes( int newLinkType )
	{
		for( int i = 0; linkTypes != null && i < linkTypes.length; i++ )
		{
			linkTypes[i] = newLinkType;
		}
	}

	/**
	 * Returns the alias of the source.
	 * 
	 * @return java.lang.String
	 */
	public String getSourceAlias()
	{
		return this.sourceTableSource.getAlias();
	}

	/**
	 * Returns the source table source.
	 */
	public TableSource getSourceTableSource()
	{
		return sourceTableSource;
	}

	/**
	 * Returns the alias of the target.
	 * 
	 * @return java.lang.String
	 */
	public String getTargetAlias()
	{
		return this.targetTableSource.getAlias();
	}

	/**
	 * Returns the target table source.
	 */
	public TableSource getTargetTableSource()
	{
		return targetTableSource;
	}

	/**
	 * Add a condition for this join.
	 * 
	 * @param sourceColumn
	 *            Table and column name of source table field.
	 * @param targetColumn
	 *            Table and column name of target table field.
	 * @param linkType
	 *            One of the contants <code>InetReportEngine.LINK_... </code> .
	 */
	public void addCondition( String sourceColumn, String targetColumn, int linkType )
	{
		// Both names are resolved before either check, and an exception leaves the join unchanged.
		DatabaseField sourceDatabaseField = sourceTableSource.getDatabaseField( sourceColumn );
		DatabaseField targetDatabaseField = targetTableSource.getDatabaseField( targetColumn );

		if( sourceDatabaseField == null )
		{
			throw new IllegalArgumentException( "Could not find a DatabaseField for sourceColumn \"" + sourceColumn
					+ "\"" );
		}
		if( targetDatabaseField == null )
		{
			throw new IllegalArgumentException( "Could not find a DatabaseField for targetColumn \"" + targetColumn
					+ "\"" );
		}
		addCondition( sourceDatabaseField, targetDatabaseField, linkType );
	}

	/**
	 * Add a condition for this join.
	 * <p>
	 * The added condition does exist, if it has the same source and
	 * destination field.
	 * 
	 * @param sourceColumn
	 *            Client reference to the source table field.
	 * @param targetColumn
	 *            Client reference to the target table field. May be
	 *            <code>null </code>.
	 * @param linkType
	 *            One of the contants <code>InetReportEngine.LINK_... </code> .
	 */
	public void addCondition( DatabaseField sourceColumn, DatabaseField targetColumn, int linkType )
	{
		// avoid double conditions
		for( int i = 0; i < sourceColumns.size(); i++ )
		{
			// A condition counts as existing only if source and target short names both match at
			// the same index. A null source or target is never treated as a duplicate.
			if( sourceColumn != null && sourceColumns.elementAt( i ).getShortName().equals( sourceColumn.getShortName() ) )
			{
				if( targetColumn != null && i < targetColumns.size()
						&& targetColumns.elementAt( i ).getShortName().equals( targetColumn.getShortName() ) )
				{
					return;
				}
			}
		}
		// The array grows by one on every call that is not a duplicate. Each call copies the whole
		// array.
		int[] newIds = new int[linkTypes.length + 1];
		System.arraycopy( linkTypes, 0, newIds, 0, linkTypes.length );
		linkTypes = newIds;
		linkTypes[linkTypes.length - 1] = linkType;

		if( targetColumn != null )
		{
			targetColumns.addElement( targetColumn );
			targetColumn.addReferenceHolder( this );
		}
		if( sourceColumn != null )
		{
			sourceColumns.addElement( sourceColumn );
			sourceColumn.addReferenceHolder( this );
		}
	}

	/**
	 * Remove the condition with the given id.
	 * 
	 * @param index
	 *            The index of the condition to remove.
	 */
	public void removeCondition( int index )
	{
		// Bounds are checked against the source list only. An invalid index throws before any
		// reference holder is removed.
		if( index < 0 || index >= sourceColumns.size() )
		{
			throw new ArrayIndexOutOfBoundsException( String.valueOf( index ) );
		}

		DatabaseField target = targetColumns.elementAt( index );
		DatabaseField source = sourceColumns.elementAt( index );
		target.removeReferenceHolder( this );
		source.removeReferenceHolder( this );

		targetColumns.removeElementAt( index );
		sourceColumns.removeElementAt( index );

		// The array is rebuilt without the entry at index. For example, removing index 1 from
		// [1,2,3] gives [1,3].
		int[] newIds = new int[linkTypes.length - 1];
		System.arraycopy( linkTypes, 0, newIds, 0, index );
		System.arraycopy( linkTypes, index + 1, newIds, index, linkTypes.length - index - 1 );
		linkTypes = newIds;
	}

	/**
	 * Returns the number of conditions.
	 * 
	 * @return int
	 */
	public int getConditionCount()
	{
		return sourceColumns.size();
	}

	/**
	 * Get the source column name for an id.
	 * 
	 * @param index
	 *            The id for the condition to get the source column name of.
	 * @return The name of the source column.
	 */
	public String getConditionSourceColumn( int index )
	{
		return sourceColumns.elementAt( index ).getShortName();
	}

	/**
	 * Get the target column name for an id.
	 * 
	 * @param index
	 *            The id for the condition to get the target column name of.
	 * @return The name of the target column.
	 */
	public String getConditionTargetColumn( int index )
	{
		return targetColumns.elementAt( index ).getShortName();
	}

	/**
	 * Get the link type for an id.
	 * 
	 * @param id
	 *            The id for the condition for which the link type should be
	 *            get.
	 * @return The id of the link type for the id condition.
	 * @see InetReportEngine.LINK_EQUAL
	 * @see InetReportEngine.LINK_LESS
	 * @see InetReportEngine.LINK_LESS_OR_EQUAL
	 * @see InetReportEngine.LINK_GREATER
	 * @see InetReportEngine.LINK_GREATER_OR_EQUAL
	 * @see InetReportEngine.LINK_NOTEQUAL
	 */
	public int getConditionLinkType( int id )
	{
		// An id outside 0..count-1 throws ArrayIndexOutOfBoundsException.
		return linkTypes[id];
	}

	/**
	 * Get all the source column names.
	 * 
	 * @return All source column names.
	 */
	public String[] getConditionSourceColumns()
	{
		String[] columns = new String[sourceColumns.size()];
		for( int i = 0; i < columns.length; i++ )
		{
			columns[i] = sourceColumns.elementAt( i ).getShortName();
		}
		return columns;
	}

	/**
	 * Get all the source fields.
	 */
	public DatabaseField[] getConditionSourceFields()
	{
		return sourceColumns.toArray();
	}

	/**
	 * Get all the target fields.
	 */
	public DatabaseField[] getConditionTargetFields()
	{
		return targetColumns.toArray();
	}

	/**
	 * Get all the target column names.
	 * 
	 * @return All target column names.
	 */
	public String[] getConditionTargetColumns()
	{
		String[] columns = new String[targetColumns.size()];
		for( int i = 0; i < columns.length; i++ )
		{
			columns[i] = targetColumns.elementAt( i ).getShortName();
		}
		return columns;
	}

	/**
	 * Get the link types for all columns.
	 * 
	 * @return The types of all the column links.
	 * @see InetReportEngine.LINK_EQUAL
	 * @see InetReportEngine.LINK_LESS
	 * @see InetReportEngine.LINK_LESS_OR_EQUAL
	 * @see InetReportEngine.LINK_GREATER
	 * @see InetReportEngine.LINK_GREATER_OR_EQUAL
	 * @see InetReportEngine.LINK_NOTEQUAL
	 */
	public int[] getConditionLinkTypes()
	{
		// Returns a copy, so callers cannot change the stored link types through the result.
		int[] linkTypesCopy = new int[linkTypes.length];
		System.arraycopy( linkTypes, 0, linkTypesCopy, 0, linkTypes.length );
		return linkTypesCopy;
	}

	/**
	 * Returns the parameter string for information only.
	 * 
	 * @return java.lang.String
	 */
	public String paramString()
	{
		StringBuilder paramStrBuf = new StringBuilder();
		paramStrBuf.append( "Join[" );
		paramStrBuf.append( joinType );
		paramStrBuf.append( ',' );
		paramStrBuf.append( sourceTableSource.getAlias() );
		paramStrBuf.append( ',' );
		paramStrBuf.append( targetTableSource.getAlias() );
		// Assumes targetColumns has at least as many entries as sourceColumns.
		for( int i = 0; i < sourceColumns.size(); i++ )
		{
			paramStrBuf.append( ',' );
			paramStrBuf.append( sourceColumns.elementAt( i ).getShortName() );
			paramStrBuf.append( "->" );
			paramStrBuf.append( targetColumns.elementAt( i ).getShortName() );
		}
		paramStrBuf.append( ']' );

		return paramStrBuf.toString();
	}

	/**
	 * Swaps this join by exchanging the source from the target table. This
	 * includes exchanging the source and the target key fields and changing the
	 * join type.
	 * <p>
	 * Example of join types:<br>
	 * <code>
	 * table1.key<= table2.key<br>
	 * </code>
	 * will be changed by a swap operation to
	 * <p>
	 * <code>
	 * table2.key>= table1.key
	 * </code>
	 */
	public void swapJoin()
	{
		// Exchange source and target table
		TableSource tmpTableSource = sourceTableSource;
		// Swapping the table sources without swapping the columns below would leave each
		// condition's fields on the wrong side.
		sourceTableSource = targetTableSource;
		targetTableSource = tmpTableSource;
		// Exchange source end target columns
		for( int i = 0; i < sourceColumns.size(); i++ )
		{
			DatabaseField tmpField = sourceColumns.elementAt( i );
			sourceColumns.setElementAt( targetColumns.elementAt( i ), i );
			targetColumns.setElementAt( tmpField, i );
			// Modify link types by swap...
			switch( linkTypes[i] )
			{
			// Pairs 2/4 and 3/5 are mirrored so each condition keeps its meaning after the sides
			// change. All other link types are kept as they are.
			case 2:
				linkTypes[i] = 4;
				break;
			case 3:
				linkTypes[i] = 5;
				break;
			case 4:
				linkTypes[i] = 2;
				break;
			case 5:
				linkTypes[i] = 3;
				break;
			default:
				break;
			}
		}
		// Modify left/right join?
		switch( joinType )
		{
		// Only 22 and 23 are exchanged. Join type 21 and any other value stay unchanged.
		case 22:
			joinType = 23;
			break;
		case 23:
			joinType = 22;
			break;
		default:
		}
	}

	/**
	 * Names of the child elements of a join.
	 */
	private enum LinkTag
	{
		Link;
	};

	/**
	 * A join is parsed element by element, not as DOM.
	 * 
	 * @return always <code>false</code>
	 */
	@Override
	public boolean isDOMParser()
	{
		return false;
	}

	/**
	 * Not required because of {@link #isDOMParser()} returns <false>. No
	 * implementation required therefore.
	 * 
	 * @param n
	 * @param parserMap
	 * @throws FatalParserException
	 * @see com.inet.report.parser.NodeParser#parseDOM(org.w3c.dom.Node,
	 *      java.util.Map)
	 */
	@Override
	@SuppressWarnings("unused")
	public void parseDOM( Node n, Map<String, Object> parserMap ) throws FatalParserException
	{
	}

	/**
	 * Identified a "Link" element and does extract and add the informations to
	 * the current join.
	 * 
	 * @return Always <null>.
	 * @see com.inet.report.parser.NodeParser#parseElement(com.inet.report.parser.XMLTag,
	 *      java.lang.String, org.xml.sax.Attributes, java.util.Map)
	 */
	@Override
	@SuppressWarnings({
			"unused", "null"
	})
	public NodeParser parseElement( XMLTag tag, String name, Attributes atts, Map<String, Object> parserMap )
			throws FatalParserException
	{
		// Enum valueOf throws IllegalArgumentException for any element name other than "Link".
		if( LinkTag.valueOf( name ) == LinkTag.Link )
		{
			// Fields are looked up by name on the current table sources, so a missing column makes
			// the parse fail with IllegalArgumentException.
			addCondition( atts.getValue( "from" ), atts.getValue( "to" ),
					DatabaseTables.parseLinkType( atts.getValue( "type" ) ) );
		}
		// Returning null means no child parser is used for nested content.
		return null;
	}

	/**
	 * Nothing to do at the end of an element.
	 * 
	 * @param elemName
	 * @param parserMap
	 */
	@Override
	@SuppressWarnings("unused")
	public void parseEndElement( XMLTag tag, String elemName, Map<String, Object> parserMap )
			throws FatalParserException
	{
	}

	/**
	 * A join has no text content, so nothing to do.
	 * 
	 * @param text
	 * @param parserMap
	 */
	@Override
	@SuppressWarnings("unused")
	public void parseText( String text, Map<String, Object> parserMap )
	{
	}

	/**
	 * Adds a referenced object.
	 * 
	 * @param referencedObject
	 *            the object to add
	 */
	@Override
	public final void addReferencedObject( ReferencedObject referencedObject )
	{
		referenceSupport.addReferencedObject( referencedObject );
	}

	/**
	 * Removes a referenced object.
	 * 
	 * @param referencedObject
	 *            the object to remove
	 */
	@Override
	public final void removeReferencedObject( ReferencedObject referencedObject )
	{
		referenceSupport.removeReferencedObject( referencedObject );
	}

	/**
	 * Returns the number of referenced objects.
	 */
	@Override
	public final int getRealReferencedObjectCount()
	{
		return referenceSupport.getRealReferencedObjectCount();
	}

	/**
	 * Same as {@link #getRealReferencedObjectCount()}.
	 */
	@Override
	public final int getReferencedObjectCount()
	{
		// Returns the real count as well, so both counts always agree.
		return referenceSupport.getRealReferencedObjectCount();
	}

	/**
	 * Returns the referenced objects.
	 */
	@Override
	public final ReferencedObject[] getReferencedObjects()
	{
		return referenceSupport.getReferencedObjects();
	}

	/**
	 * Registers this join as reference holder at all condition fields, if the
	 * renderer is attached to an engine.
	 */
	@Override
	public final void setReferences()
	{
		// renderer may be missing
		if( renderer == null || renderer.getEngine() == null )
		{
			// Without a renderer or engine, no field is registered and the method returns quietly.
			return;
		}

		// Registers this join at every field again, including fields that appear in several
		// conditions.
		for( int i = 0; i < targetColumns.size(); i++ )
		{
			targetColumns.elementAt( i ).addReferenceHolder( this );
		}
		for( int i = 0; i < sourceColumns.size(); i++ )
		{
			sourceColumns.elementAt( i ).addReferenceHolder( this );
		}
	}

	/**
	 * Remove and reset all references.
	 */
	@Override
	public final void resetReferences()
	{
		referenceSupport.resetReferences();
	}

}
