/*
 * Glide app module base whose subclasses return classes to exclude.
 */
package app.glide.util;

import com.bumptech.glide.module.AppGlideModule;

import java.util.Set;

abstract public class GlideExclusionModule extends AppGlideModule {
    public abstract Set<Class<?>> getExcludedClasses();
}
