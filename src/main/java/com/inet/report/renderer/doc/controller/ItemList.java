package com.inet.report.renderer.doc.controller;

import java.util.ArrayList;

/**
 * List of layout items with helper methods for searching and truncating.
 */
public class ItemList extends ArrayList<LayoutItem> {

	/**
	 * Return true if the specified command is the last element of this list.
	 *
	 * @param command the command
	 * @return true, if command is the last element
	 */
	boolean isTop( LayoutItem command ) {
		// Compares by identity, not equals. Throws IndexOutOfBoundsException on an empty list.
		return get( size() - 1 ) == command;
	}

	/**
	 * Searches from the end for an item of the class of interest before an item of the limit class or a stack marker.
	 *
	 * @param classOfInterest the class to search
	 * @param classOfLimit the class that ends the search
	 * @return true, if an item of the class of interest was found first
	 */
	boolean containsBefore( Class<? extends LayoutItem> classOfInterest, Class<? extends LayoutItem> classOfLimit ) {
		for( int index = size() - 1; index >= 0; --index ) {
			Class<? extends LayoutItem> c = get( index ).getClass();
			if( c == classOfInterest ) {
				return true;
			}
			if( c == classOfLimit ) {
				return false;
			}

			if( c == StackMarker.class ) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Search for the most recent element whose class is the same as class
	 *
	 * @param clazz the class of interest
	 * @return the index of the latest element or -1
	 */
	int indexOfLast( Class<? extends LayoutItem> clazz ) {
		return findIndexBefore( clazz, size() );
	}

	/**
	 * Searches backwards from pos - 1. At a StackMarker.INSTANCE it jumps to the StartSubReport
	 * before it, so items of a nested subreport are skipped. Reaching a StartSubReport without a
	 * marker ends the search with -1.
	 */
	int findIndexBefore( Class<? extends LayoutItem> nextToHit, int pos ) {
		for( int index = pos - 1; index >= 0; --index ) {
			final LayoutItem layoutItem = get( index );
			Class<? extends LayoutItem> clazz = layoutItem.getClass();
			if( clazz == nextToHit ) {
				return index;
			}
			if( layoutItem == StackMarker.INSTANCE ) {
				// If no StartSubReport is found, index becomes -1 and the loop ends.
				index = findIndexBefore( StartSubReport.class, index ); // jump behind last subreport
			}
			else if( clazz == StartSubReport.class ) {
				return -1; // not found in subreport
			}
		}
		return -1;
	}

	/**
	 * Removes the last occurrence of this command and all elements after it.
	 *
	 * @param command the first element that is to remove
	 */
	void removeFrom( LayoutItem command ) {
		// lastIndexOf uses equals. A command not in the list gives -1, which truncateAt ignores.
		int from = lastIndexOf( command );

		truncateAt( from );
	}

	void truncateAt( int from ) {
		if( from >= 0 ) {
			// Removes from the end, so no remaining element has to shift.
			for( int i = size() - 1; i >= from; i-- ) {
				remove( i );
			}
		}
	}

	public int indexOfFrom( Object subCommand, int from ) {
		// subList throws if from > size(). The index it returns is relative, so from is added
		// back.
		final int index = subList( from, size() ).indexOf( subCommand );
		if( index < 0 ) {
			return index;
		}
		return index + from;
	}

	/**
	 * Closes the structure element of a tag: an end marker follows the tag, or the tag is removed if nothing was
	 * added after it.
	 * @param tag the tag
	 */
	void closeTag( ElementTag tag ) {
		if( !isEmpty() && isTop( tag ) ) {
			remove( size() - 1 );
		} else {
			add( ElementEndMarker.INSTANCE );
		}
	}

	/**
	 * @param clazz the class of the item
	 * @return the index of the first item of this class, or -1
	 */
	int indexOfType( Class<? extends LayoutItem> clazz ) {
		return nextIndexOfType( clazz, -1 );
	}

	/**
	 * @param clazz the class of the item
	 * @param index the index after which the search starts
	 * @return the index of the next item of this class, or -1
	 */
	int nextIndexOfType( Class<? extends LayoutItem> clazz, int index ) {
		for( int i = index + 1; i < size(); i++ ) {
			if( get( i ).getClass() == clazz ) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Removes the items from the given index on.
	 * @param from the index of the first removed item
	 */
	void removeFrom( int from ) {
		truncateAt( from );
	}
}
