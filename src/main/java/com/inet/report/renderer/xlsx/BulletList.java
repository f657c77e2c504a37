/*
 * Tracks, for one list on one page, up to nine nesting levels: the horizontal bullet position
 * first seen for each level and the first level value recorded for it. findLevelByPosition maps an
 * x position back to a level, claiming free level slots in order, and getLastLevel reports the
 * deepest level passed to recordLevel. Levels are 1-based, so listLevel must be from 1 to 9 or the
 * array access fails.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.BaseUtils;

class BulletList {

	private boolean[] levelSet;

	private int[] levelValues;

	private int[] bulletPositions;

	private int listId;

	private int page;

	private boolean flagged = false; // for temporary marking

	/**
	 * All three arrays start with -1 or false, which mark each of the nine levels as not yet
	 * recorded.
	 */
	BulletList( int listId, int page ) {
		this.listId = listId;
		this.page = page;
		levelSet = new boolean[9];
		levelValues = new int[9];
		bulletPositions = new int[9];
		for( int i = 0; i < 9; i++ )
		{
			levelSet[i] = false;
			levelValues[i] = -1;
			bulletPositions[i] = -1;
		}
		flagged = false;
	}

	/**
	 * @return the list id
	 */
	public int getListId() {
		return listId;
	}

	/**
	 * @return the page
	 */
	public int getPage() {
		return page;
	}

	/**
	 * Set the flag temporarily , for local use
	 * 
	 * @param flag value
	 */
	protected void setFlagged( boolean flag ) {
		flagged = flag;
	}

	/**
	 * Returns the temporary flag
	 * 
	 * @return the flag
	 */
	public boolean isFlagged() {
		return flagged;
	}

	void recordBulletPosition( int bulletPosition, int listLevel ) {
		// Negative positions are set to 0 after a warning. The first position recorded for a level
		// is kept, and a later different one only causes a warning.
		if( bulletPosition < 0 ) { // should not happen
			if( BaseUtils.isWarning() ) {
				BaseUtils.warning( "bullet position x = " + bulletPosition );
			}
			bulletPosition = 0;
		}
		if( bulletPositions[listLevel - 1] == -1 ) {
			bulletPositions[listLevel - 1] = bulletPosition;
		} else if( bulletPositions[listLevel - 1] != bulletPosition ) {
			if( BaseUtils.isWarning() ) {
				BaseUtils.warning( "bullet position x = " + bulletPosition + " <> " + bulletPositions[listLevel - 1] );
			}
		}
	}

	/**
	 * Example: with positions [100, -1, ...] and x = 200, slot 0 holds 100 and the free slot 1
	 * takes 200, so level 2 is returned. The result is -1 only when all nine slots hold other
	 * positions.
	 */
	int findLevelByPosition( int x ) {
		int retLevel = -1;
		for( int i = 0; i < bulletPositions.length; i++ )
		{
			if( bulletPositions[i] == -1 ) {
				bulletPositions[i] = x;
			}
			if( bulletPositions[i] == x ) {
				retLevel = i + 1;
				break;
			}
		}

		if( retLevel == -1 && BaseUtils.isWarning() ) {
			BaseUtils.warning( "list level = -1 for bullet position x = " + x );
		}
		return retLevel;
	}

	/**
	 * Searches from level 9 down, so the deepest level ever passed to recordLevel wins, and -1
	 * means none was recorded.
	 */
	public int getLastLevel() {
		int retLevel = -1;
		for( int i = levelSet.length - 1; i >= 0; i-- )
		{
			if( levelSet[i] ) {
				retLevel = i + 1;
				break;
			}
		}
		if( retLevel == -1 && BaseUtils.isWarning() ) {
			BaseUtils.warning( "last list level = -1" );
		}
		return retLevel;
	}

	/**
	 * The first value recorded for a level wins, and later calls for the same level are ignored.
	 */
	void recordLevel( int level, int listLevel ) {
		if( levelSet[listLevel - 1] ) {
			return;
		}
		levelValues[listLevel - 1] = level;
		levelSet[listLevel - 1] = true;
	}

}
