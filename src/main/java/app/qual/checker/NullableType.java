/*
 * Top of the Checker Framework nullness hierarchy, with no supertypes and NonNullType below it. It
 * is the default for lower bounds of Void and the qualifier of the null literal; its empty target
 * list keeps it off source elements.
 */
package app.qual.checker;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.DefaultFor;
import org.checkerframework.framework.qual.LiteralKind;
import org.checkerframework.framework.qual.QualifierForLiterals;
import org.checkerframework.framework.qual.SubtypeOf;
import org.checkerframework.framework.qual.TypeUseLocation;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
@DefaultFor(types = Void.class, value = {TypeUseLocation.LOWER_BOUND})
@QualifierForLiterals(LiteralKind.NULL)
@SubtypeOf({})
public @interface NullableType {
}
