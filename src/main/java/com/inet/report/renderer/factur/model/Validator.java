package com.inet.report.renderer.factur.model;

import com.inet.annotations.InternalApi;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Validates a complete xml document. The validator backend is some java code or even library. The implementation also
 * might make usage of schematron and schema files.
 */
@InternalApi
public interface Validator {

  /**
   * Validates the xml data.
   * 
   * @param xml the xml data
   * @return the list of validation errors, never null
   */
  public @Nonnull List<ValidationError> validateXML( byte[] xml );

  /**
   * One validation finding; two errors are equal when both message and path match, so duplicates
   * collapse in sets.
   */
  @InternalApi
  public static class ValidationError {

    private String message;

    private String path;

    /**
     * @param message validation error
     * @param path path to element
     */
    public ValidationError( String message, String path ) {
      this.message = message;
      this.path = path;
    }

    /**
     * @param message validation error
     */
    public ValidationError( String message ) {
      this.message = message;
      // An empty path marks an error that is not tied to an element, which keeps getPath non-null
      // for this constructor.
      this.path = "";
    }

    /**
     * @return the path to element where error found.
     */
    public String getPath() {
      return path;
    }

    /**
     * @return the message from validation error.
     */
    public String getMessage() {
      return message;
    }

    /**
     * return the error message.
     */
    @Override
    public String toString() {
      return getMessage();
    }

    @Override
    public int hashCode() {
      // Must use the same fields as equals so that equal errors hash alike.
      return Objects.hash( message, path );
    }

    @Override
    public boolean equals( Object obj ) {
      if( this == obj ) {
        return true;
      }

      // Also rejects null, because instanceof is false for null.
      if( !(obj instanceof ValidationError) ) {
        return false;
      }

      ValidationError other = (ValidationError)obj;
      return Objects.equals( message, other.message ) && Objects.equals( path, other.path );
    }
  }
}
