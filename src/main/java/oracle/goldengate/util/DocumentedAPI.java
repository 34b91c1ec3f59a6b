package oracle.goldengate.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a constant as part of the documented API, with its visibility. It is
 * read at run time by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DocumentedAPI {

  /** How far the marked element is published. */
  enum Visibility {
    /**
     * Read by reflection at run time, so renaming a constant changes what every reader of level()
     * gets.
     */
    PUBLIC, INTERNAL, DEPRECATED, UNDOCUMENTED
  }

  /**
   * @return the visibility; PUBLIC unless given
   */
  Visibility level() default Visibility.PUBLIC;
}
