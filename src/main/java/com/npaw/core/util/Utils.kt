/*
 * Returns the app's display name from the context's ApplicationInfo. It uses the label resource
 * when labelRes is nonzero, otherwise the non-localized label, and returns "Unknown" when the
 * context or label is null.
 */
package com.npaw.core.util

import android.content.Context
import android.content.pm.ApplicationInfo

class Utils {

    companion object {

        @JvmStatic
        fun getApplicationName(context: Context?): String {
            return context?.let {
                val applicationInfo: ApplicationInfo = context.applicationInfo
                val stringId: Int = applicationInfo.labelRes
                if (stringId == 0) {
                    applicationInfo.nonLocalizedLabel?.toString() ?: "Unknown"
                } else context.getString(stringId)
            } ?: "Unknown"
        }
    }
}
