package com.inet.report;

/**
 * A summary field that registers its references at a separate reference holder.
 */
public class SumField extends SummaryField
{
    private ReferenceHolder referenceHolder; //is use for set up the references

    /**
     * The list is built after the field is assigned so that it uses this holder and not the one
     * set up by the superclass.
     */
    SumField( ReportRenderer engine, ReferenceHolder referenceHolder )
    {
        super( engine );
        this.referenceHolder = referenceHolder;
        referencedObjects = new ReferenceObjectList( referenceHolder ); // create after changing the referenceHolder
    }

    /**
     * Registers every referenced field and group at the separate holder instead of the default
     * one. Failures of the change or reset field lookups are printed and do not stop the
     * resetGroup and field2nd registration.
     */
    @Override
    public final void setReferences()
    {
        // delegate to new referenceHolder.
        // setup the default references
        if( getField() != null )
        {
            getField().addReferenceHolder( referenceHolder );
        }
        if( getGroup() != null )
        {
            getGroup().addReferenceHolder( referenceHolder );
        }
        // also setup the special references:
        try
        {
            if( getChangeField() != null )
            {
                getChangeField().addReferenceHolder( referenceHolder );
            }
            if( getResetField() != null )
            {
                getResetField().addReferenceHolder( referenceHolder );
            }
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }
        if( resetGroup != null )
        {
            resetGroup.addReferenceHolder( referenceHolder );
        }
        if( field2nd != null )
        {
            field2nd.addReferenceHolder( referenceHolder );
        }
    }
    /**
     * A sum field is always used.
     * @return always true
     */
    @Override
    public boolean isUsed()
    {
        return true;
    }

    @Override
    public void setName( String name )
    {
        // Null and "" are both rejected with IllegalArgumentException.
        if( name == null || name.length() == 0 )
        {
            throw new IllegalArgumentException( "The name of a sum field cannot be empty." );
        }
        this.name = name;
    }

}
