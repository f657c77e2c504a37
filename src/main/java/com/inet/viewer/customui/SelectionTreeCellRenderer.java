/*
 * Renders group tree rows with colors taken once from the renderer defaults, and draws a focus
 * border on the focused row when that row is not selected. The focused row index arrives through
 * propertyChange, so the renderer has to be registered as a listener for that property; repaints
 * after an event use the new index. Entries whose type is 3 get the group icon, other rows the
 * expanded or collapsed icon.
 */
package com.inet.viewer.customui;

import com.inet.viewer.FocusBorder;
import com.inet.viewer.GroupTreeEntry;
import com.inet.viewer.ViewerIcons;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renderer for the group tree
 */
public class SelectionTreeCellRenderer extends DefaultTreeCellRenderer implements PropertyChangeListener {

    /**
     * -1 matches no row, so no border is drawn until the first property event arrives.
     */
    private int focusedRow = -1;
    private Color selectedBackground;
    private Color background;
    private Color selectedForeground;
    private Color foreground;
    private Border border;

    /**
     * Creates a new renderer
     */
    public SelectionTreeCellRenderer() {
        // The border is built with the width of the collapsed icon.
        border = new FocusBorder(ViewerIcons.COLLAPSED_ICON.getIconWidth());
        // Colors are fixed at construction, so later changes to the renderer's color properties
        // are not picked up.
        selectedBackground = copyWithAlpha(getBackgroundSelectionColor());
        background = copyWithAlpha(getBackgroundNonSelectionColor());
        selectedForeground = copyWithAlpha(getTextSelectionColor());
        foreground = copyWithAlpha(getTextNonSelectionColor());
    }

    private Color copyWithAlpha(Color c) {
        // A missing color becomes fully transparent black; otherwise a plain Color with the same
        // RGBA value is made.
        if (c == null) {
            return new Color( 0, 0, 0, 0 );
        } else {
            return new Color( c.getRGB(), true );
        }
    }

    @Override
    public Component getTreeCellRendererComponent(JTree groupTree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocusFlag) {
        super.getTreeCellRendererComponent(groupTree, value, sel, expanded, leaf, row, hasFocusFlag);
        // Show the selection border if the selection is not shown
        if (!sel && focusedRow == row) {
            setBorder(border);
            setBackground(background);
            setForeground(foreground);
        } else {
            // normal selection colors
            setBorder(null);
            setBackground(sel ? selectedBackground : background);
            setForeground(sel ? selectedForeground : foreground);
        }
        // A JLabel that is not opaque does not paint its background, so the colors set above would
        // not appear.
        setOpaque( true );

        // Set the icon
        if (isGroupNode(value)) {
            setIcon(ViewerIcons.GROUP_ICON);
        } else if (expanded) {
            setIcon(ViewerIcons.EXPANDED_ICON);
        } else {
            setIcon(ViewerIcons.COLLAPSED_ICON);
        }
        return this;
    }

    private boolean isGroupNode(Object value) {
        // The value must be a DefaultMutableTreeNode, otherwise the cast throws
        // ClassCastException.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
        if (node.getUserObject() instanceof GroupTreeEntry) {
            return ((GroupTreeEntry) node.getUserObject()).getType() == 3;
        }
        return false;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The new value must be an Integer row index; it is unboxed, so a null value throws.
        focusedRow = (Integer) evt.getNewValue();
    }

}
