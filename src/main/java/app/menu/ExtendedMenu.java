/*
 * Combines the support menu and submenu interfaces into one type for library-group use.
 */
package app.menu;

import android.view.SubMenu;

import androidx.annotation.RestrictTo;
import androidx.core.internal.view.SupportMenu;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface ExtendedMenu extends SupportMenu, SubMenu {
}
