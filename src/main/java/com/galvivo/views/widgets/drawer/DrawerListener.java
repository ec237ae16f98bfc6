/*
 * Callbacks for DrawerView's slides; only onClosed must be implemented.
 */
package com.galvivo.views.widgets.drawer;

import android.view.View;

public interface DrawerListener {
    void onClosed(View drawerView);

    default void onOpened(View drawerView) {
    }
}
