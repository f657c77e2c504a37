package com.inet.report;

import com.inet.annotations.PublicApi;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The status of a running engine: the errors that occurred while the report was rendered, which the engine
 * tolerates up to a limit.
 */
@PublicApi
public class EngineStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    /** the errors, in the order they occurred */
    private final ArrayList<EngineError> errors = new ArrayList<>();

    /**
     * Adds an error.
     * @param error the error
     */
    public void addError( EngineError error ) {
        // Every access locks the list, so adding and reading from different threads do not
        // interfere.
        synchronized( errors ) {
            errors.add( error );
        }
    }

    /**
     * Returns the count of errors.
     * @return the count
     */
    public int getErrorCount() {
        synchronized( errors ) {
            return errors.size();
        }
    }

    /**
     * Returns an error.
     * @param index the index, 0 for the first error
     * @return the error
     */
    public EngineError getError( int index ) {
        synchronized( errors ) {
            // Errors are only appended, so an index below an earlier count stays valid without
            // holding the lock between calls.
            return errors.get( index );
        }
    }
}
