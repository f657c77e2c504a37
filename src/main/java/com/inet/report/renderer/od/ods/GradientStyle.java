package com.inet.report.renderer.od.ods;

/**
 * Abstract class of gradient style.
 *
 */
abstract class GradientStyle extends ReferenceNode {

    private String displayName;

    /**
     * Creates new gradient.
     *
     * @param context The render context.
     */
    GradientStyle( OdsRenderContext context ) {
        super( context );
    }

    @Override
    void applyIndex( int index ) {
        // The index gives the internal name, such as "Gradient_3", and the display name, "Gradient
        // 3". Calling it again replaces both.
        setName( "Gradient_" + index );
        displayName = "Gradient " + index; // $NON-NLS-1$
        setDisplayName( displayName );
    }

    /**
     * @return the display name of this gradient.
     */
    String getDisplayName() {
        return displayName;
    }

    /**
     * @param displayName The new name of this gradient.
     */
    void setDisplayName( String displayName ) {
        this.displayName = displayName;
    }

}
