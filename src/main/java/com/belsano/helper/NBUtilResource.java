/*
 * Looks up a resource id by type and name in the app's own package, returning 0 when none exists.
 */
package com.belsano.helper;

import android.content.Context;

public class NBUtilResource {

    public static int getIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
