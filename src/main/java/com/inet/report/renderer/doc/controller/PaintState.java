package com.inet.report.renderer.doc.controller;

import com.inet.report.renderer.base.RenderState;

import java.util.List;

final class PaintState extends RenderState {

	private int mark;

	int sectionIndex;

	StartContainer groupState;

	/**
	 * Marks the last element in the list.
	 *
	 * @param operations list of operations to mark the current element in
	 */
	public void mark(List<LayoutItem> operations) {
		// On an empty list the mark is -1, so a later rollback clears everything.
		mark = operations.size() - 1;
	}

	/**
	 * Remove all commands after the marked element.
	 *
	 * @param operations list of operations to truncate
	 */
	public void rollback(List<LayoutItem> operations) {
		// Removes from the end. If the list is no longer than mark + 1, nothing is removed.
		for(int i = operations.size() - 1; i > mark; i--) {
			operations.remove( i );
		}
	}

	/**
	 * Saves the count of the items, so that {@link #restoreItems(ItemList)} can remove the items added later.
	 * @param items the items of the page
	 */
	void saveItems( ItemList items ) {
		mark( items );
	}

	/**
	 * Removes the items added after {@link #saveItems(ItemList)}.
	 * @param items the items of the page
	 */
	void restoreItems( ItemList items ) {
		rollback( items );
	}
}
