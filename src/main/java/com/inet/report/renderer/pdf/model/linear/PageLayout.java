package com.inet.report.renderer.pdf.model.linear;

import com.inet.report.renderer.pdf.model.ObjectType;
import com.inet.report.renderer.pdf.model.PdfPage;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The part of a linearized PDF that belongs to one page: the page object and the objects it references. Objects
 * that other pages reference too are shared.
 */
public class PageLayout
{
    private final PdfPage page;

    /**
     * Insertion order is kept, so page objects and shared objects keep the order in which they
     * were collected.
     */
    private final Set<ObjectType> resources = new LinkedHashSet<>();

    private final List<ObjectType> pageObjects = new ArrayList<>();

    private final List<ObjectType> sharedResources = new ArrayList<>();

    private int objectCount;

    private int length;

    /**
     * Creates the part of a page.
     *
     * @param page the page
     */
    public PageLayout( @Nonnull PdfPage page )
    {
        this.page = page;
    }

    /**
     * Collects the indirect objects that the page references.
     */
    public void collectResources()
    {
        // Cleared first, so a repeated call does not keep objects that the page no longer
        // references.
        resources.clear();
        page.collectReferences( resources );
        // The page object is written and counted on its own, so it is not one of its own
        // resources.
        resources.remove( page );
    }

    /**
     * @return true if the document is tagged, then the page belongs to the structure tree
     */
    public boolean isTagged()
    {
        // The structure tree of the document decides this, not the page.
        return page.getDocument().getStructure() != null;
    }

    /**
     * @return all objects that the page references, the live set
     */
    public Set<ObjectType> getResources()
    {
        return resources;
    }

    /**
     * @return the page object
     */
    public PdfPage getPage()
    {
        return page;
    }

    /**
     * Splits the objects of the page into its own objects and the objects that other pages reference too.
     *
     * @param shared the objects that more than one page references
     */
    public void removeShared( @Nonnull Set<ObjectType> shared )
    {
        // Both lists are rebuilt from the resources, so calling this again with another shared set
        // replaces the earlier split.
        pageObjects.clear();
        sharedResources.clear();
        for( ObjectType object : resources )
        {
            if( shared.contains( object ) )
            {
                sharedResources.add( object );
            }
            else
            {
                pageObjects.add( object );
            }
        }
    }

    /**
     * @return the objects only this page references
     */
    public List<ObjectType> getPageObjects()
    {
        return pageObjects;
    }

    /**
     * @return the shared objects this page references; for the first page they are written with the page
     */
    public List<ObjectType> getPrivateResources()
    {
        // Holds the shared objects of this page, despite the method name.
        return sharedResources;
    }

    /**
     * @param objectCount the number of objects written for the page, the page object included
     */
    public void setObjectCount( int objectCount )
    {
        this.objectCount = objectCount;
    }

    /**
     * @return the number of objects written for the page
     */
    int getObjectCount()
    {
        return objectCount;
    }

    /**
     * @param length the number of bytes written for the page
     */
    public void setLength( int length )
    {
        this.length = length;
    }

    /**
     * @return the number of bytes written for the page
     */
    int getLength()
    {
        return length;
    }
}
