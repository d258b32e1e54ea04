/*
 * Loads the bundled cubano font resource as a nullable Typeface for clock text.
 */
package com.gardaro.hakiosk

import android.content.Context
import android.graphics.Typeface

import androidx.core.content.res.ResourcesCompat

object FontUtil {

    fun getCubanoTypeface(context: Context): Typeface? {
        return ResourcesCompat.getFont(context, R.font.cubano)
    }

}
