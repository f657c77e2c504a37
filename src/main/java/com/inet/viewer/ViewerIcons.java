package com.inet.viewer;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The icons of the viewer. The images are not part of this build, so every icon is a blank placeholder of
 * the size of the original.
 */
public class ViewerIcons {

    /**
     * The icon of a group node that is collapsed.
     */
    public static final Icon COLLAPSED_ICON = createBlankIcon( 16, 16 );

    /**
     * The icon of a group node that is expanded.
     */
    public static final Icon EXPANDED_ICON  = createBlankIcon( 16, 16 );

    /**
     * The icon of a group without sub groups.
     */
    public static final Icon GROUP_ICON     = createBlankIcon( 16, 16 );

    /**
     * Creates a transparent icon.
     *
     * @param width the width
     * @param height the height
     * @return the icon
     */
    static ImageIcon createBlankIcon( int width, int height ) {
        // A new ARGB image has all pixels 0, so it is fully transparent. The icon takes its 16 by
        // 16 place in the layout but shows nothing.
        return new ImageIcon( new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB ) );
    }
}
