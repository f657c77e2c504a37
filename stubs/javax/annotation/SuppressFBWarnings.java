// Stand-in for the static analysis annotation SuppressFBWarnings (jsr305 lacks it): suppresses named bug patterns of the analyser.
package javax.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Suppresses warnings of the static analyser for the annotated element.
 */
@Retention( RetentionPolicy.CLASS )
public @interface SuppressFBWarnings {

    /**
     * The bug patterns to suppress.
     * @return the pattern names
     */
    String[] value() default {};

    /**
     * Why the warning does not apply.
     * @return the reason
     */
    String justification() default "";
}
