/*
 * Binds a click on the permission explanation to PermissionManager.onExplanationClick. The
 * manager, map activity, requested permission names and request code are captured at construction,
 * so the static handler receives them along with the clicked view.
 */
package com.melvarel.sdk;

import android.view.View;

/**
 * Internal use only.
 * Callback for permission dialog
 */
public final class PermissionClickListener implements View.OnClickListener {
    public final PermissionManager permissionManager;
    public final SMMapActivity mapActivity;
    public final String[] permissions;
        public final int requestCode;

        public PermissionClickListener(PermissionManager permissionManager, SMMapActivity mapActivity, String[] permissions, int requestCode) {
            this.permissionManager = permissionManager;
            this.mapActivity = mapActivity;
            this.permissions = permissions;
            this.requestCode = requestCode;
        }

        @Override
    public final void onClick(View view) {
        // The fields are final and set once, so every click forwards the same arguments.
        PermissionManager.onExplanationClick(permissionManager, mapActivity, permissions, requestCode, view);
    }
}
