package com.inet.report.renderer.email;

import com.inet.report.renderer.doc.Adornment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Groups child {@link LayoutBlock}s that were originally nested within a subreport.
 * <p>
 * When {@link #layout()} is called, the elements, boxes and lines of all children are moved by the offset of this layout
 * and added to the parent block.
 *
 */
public class NestedLayout
{
    private final int offsetX;
    private final int offsetY;
    private final int backColor;
    private final LayoutBlock parent;
    private final List<LayoutBlock> elements = new ArrayList<>();
    private final List<LayoutBlock> pendingChildren = new ArrayList<>();

    /**
     * Child items keep their own coordinates until layout() shifts them. The border box, however,
     * is added to the parent right away.
     */
    private NestedLayout( int offsetX, int offsetY, int width, int height, Adornment adornment, @Nullable String link,
                          LayoutBlock parent )
    {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        backColor = adornment.getBackColor();
        this.parent = parent;

        // background of the nested layout
        if ( backColor != -1 )
        {
            // -1 means no background color. This block is placed at absolute coordinates: the
            // parent's origin plus the offset.
            LayoutBlock lb = LayoutBlock.create( parent.getX() + offsetX, parent.getY() + offsetY, width, height, backColor );
            lb.finish();
            elements.add( lb );
        }

        // box without background for the borders of the nested layout
        ElementBox boxes = new ElementBox( offsetX, offsetY, width, height, adornment, null, link );
        // The fill is already drawn by the background block, so this box carries only the borders.
        boxes.setBackColor( -1 );
        parent.addBox( boxes );
    }

    /**
     * Create a nested layout.
     *
     * @param offsetX          The horizontal offset of the nested layout
     * @param offsetY          The vertical offset of the nested layout
     * @param width            The width of the nested layout
     * @param height           The height of the nested layout
     * @param adornment        The adornment of the nested layout
     * @param link             An optional link
     * @param parent           The enclosing layout
     * @return the {@link NestedLayout}
     */
    public static NestedLayout create( int offsetX, int offsetY, int width, int height, Adornment adornment, @Nullable String link, LayoutBlock parent )
    {
        return new NestedLayout( offsetX, offsetY, width, height, adornment, link, parent );

    }

    /**
     * Moves the content of all children into the parent block.
     *
     */
    public void layout()
    {
        // Call once. pendingChildren is never cleared and positions are shifted in place, so a
        // second call would shift and add every item again.
        for ( LayoutBlock child : pendingChildren )
        {
            if ( child.getBackColor() != -1 )
            {
                LayoutBlock lb = LayoutBlock.create( parent.getX() + offsetX + child.getX(), parent.getY() + offsetY + child.getY(), child.getWidth(), child.getHeight(),
                                       child.getBackColor() );
                lb.finish();
                // Index 0 places each child background ahead of every entry already in the list,
                // including this layout's own background.
                elements.add( 0, lb ); // add as background
            }
            int x = offsetX + child.getX();
            int y = offsetY + child.getY();
            // These are copies, so removing from them leaves the child's lists intact.
            // getItemTypes gives the insertion order across all three kinds, and each entry takes
            // the next item of its kind. A count mismatch makes remove(0) throw.
            List<ContentElement> resultElements = new ArrayList<>( child.getElements() );
            List<ElementBox> resultBoxes = new ArrayList<>( child.getBoxes() );
            List<LineElement> resultLines = new ArrayList<>( child.getLines() );
            for ( LayoutBlock.ItemType type : child.getItemTypes() )
            {
                switch( type )
                {
                    case ELEMENT:
                    {
                        ContentElement resultElement = resultElements.remove( 0 );
                        // The element moves into the parent's coordinates by the nested offset
                        // plus the child's own position.
                        resultElement.setPosition( x + resultElement.getX(), y + resultElement.getY() );
                        // An element without its own background takes the child's color, or the
                        // nested layout's color when the child has none. If both are -1,
                        // setBackColor changes nothing.
                        if ( resultElement.getAdornment().getBackColor() == -1 )
                        {
                            resultElement.setBackColor( chooseColor( child.getBackColor(), backColor ) );
                        }
                        parent.addElement( resultElement );
                        break;
                    }
                    case BOX:
                    {
                        ElementBox resultBox = resultBoxes.remove( 0 );
                        resultBox.setPosition( x + resultBox.getX(), y + resultBox.getY() );
                        parent.addBox( resultBox );
                        break;
                    }
                    case LINE:
                    {
                        LineElement resultLine = resultLines.remove( 0 );
                        resultLine.setPosition( x + resultLine.getX(), y + resultLine.getY() );
                        parent.addLine( resultLine );
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    private int chooseColor( int group, int nested )
    {
        if ( group != -1 )
        {
            return group;
        }
        else
        {
            return nested;
        }
    }

    /**
     * Gets a list of the background layouts.
     *
     * @return the list
     */
    public List<LayoutBlock> getElements()
    {
        return Collections.unmodifiableList( elements );
    }

    /**
     * Gets the parent.
     *
     * @return the parent
     */
    public LayoutBlock getParent()
    {
        return parent;
    }

    /**
     * Adds a child layout to this nested layout.
     *
     * @param layout the new child layout
     */
    public void addChild( LayoutBlock layout )
    {
        pendingChildren.add( layout );
    }
}
