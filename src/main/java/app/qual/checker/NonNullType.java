/*
 * Checker Framework non-null qualifier, a subtype of NullableType; its empty target list keeps it
 * off source elements.
 */
package app.qual.checker;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.SubtypeOf;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
@SubtypeOf({NullableType.class})
public @interface NonNullType {
}
