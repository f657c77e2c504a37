package com.inet.report.formula;

import com.inet.report.FormulaField;
import com.inet.report.ReferencedObject;
import com.inet.report.ReportException;

import java.util.HashSet;
import java.util.Set;

/**
 * A parsed formula that knows the fields it references, so that the fields know the formulas that use them.
 */
public class ReferencingFormula extends FormulaContext3 {

    private Set<ReferencedObject> references;

    private ReferenceRegistry registry;

    /**
     * @param parent the context of the report
     * @param formula the text or null for the formula of a formula field
     * @param syntax the syntax
     */
    public ReferencingFormula( FormulaContext parent, String formula, int syntax ) {
        super( parent, formula, syntax );
    }

    /**
     * Returns the objects that the formula references.
     *
     * @return the references, empty if the formula is not parsed or has errors
     */
    public Set<ReferencedObject> getReferences() {
        // Built once and kept; parse and setFormulaData reset it to null, so the next call builds
        // the set again from the new tree.
        if( references == null ) {
            references = new HashSet<>();
            try {
                Evaluable tree = getFormulaTree();
                FormulaNodeIterator<com.inet.report.formula.ast.FieldReference> it = new FormulaNodeIterator<>( tree, com.inet.report.formula.ast.FieldReference.class );
                while( it.hasNext() ) {
                    com.inet.report.formula.ast.FieldReference ref = it.nextNode();
                    if( ref.getReference() instanceof String ) {
                        try {
                            // Names still held as text are resolved leniently and without error;
                            // only references that hold a ReferencedObject afterwards are counted.
                            resolveReference( false, (String)ref.getReference(), true );
                            ref.setReferencing( this );
                        } catch( ReportException e ) {
                            // unresolved references are no references
                        }
                    }
                    if( ref.getReference() instanceof ReferencedObject ) {
                        references.add( (ReferencedObject)ref.getReference() );
                    }
                }
            } catch( ReportException e ) {
                // a formula with errors has no references
            }
            // The registry also gets an empty set, so a formula that now has errors replaces the
            // references cached before.
            if( registry != null ) {
                registry.register( references );
            }
        }
        return references;
    }

    /**
     * Set the references, e.g. the references before the formula was changed.
     *
     * @param references the references
     */
    public void setReferences( Set<ReferencedObject> references ) {
        // Copied so the caller may change its set afterwards; null makes the next getReferences
        // build the set from the tree.
        this.references = references != null ? new HashSet<>( references ) : null;
        if( registry != null && this.references != null ) {
            registry.register( this.references );
        }
    }

    /**
     * Set the registry that caches the references of the formula field.
     *
     * @param registry the registry
     */
    public void setReferenceRegistry( ReferenceRegistry registry ) {
        this.registry = registry;
        // References known before the registry was set are stored at once, so the cache does not
        // miss them.
        if( references != null ) {
            registry.register( references );
        }
    }

    @Override
    public void parse() throws ReportException {
        // Reset before parsing, so the references follow the new tree even if parsing throws.
        references = null;
        super.parse();
    }

    @Override
    public void setFormulaData( FormulaField field ) {
        references = null;
        super.setFormulaData( field );
    }
}
