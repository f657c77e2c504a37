// Small working replacement for the HTML engine's AnimationObserver: an image observer that also tells whether
// animated images are played.
package com.inet.html.image;

import java.awt.image.ImageObserver;

/**
 * Observes the loading of an image.
 */
public interface AnimationObserver extends ImageObserver {

    /**
     * Returns whether the frames of an animated image are played.
     * @return true to animate
     */
    boolean doAnimate();
}
