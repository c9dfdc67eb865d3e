/*
 * Picks a Material 3 color scheme from darkTheme, dynamicColor and the Android version, then wraps
 * content in MaterialTheme with it.
 */
package com.syrafen.kailiota.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * Dynamic color (Android 12 and up) follows the wallpaper; otherwise the Material defaults are used.
 */
@Composable
fun KailiOTATheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic schemes exist only from API 31 (S). On older versions, or with dynamicColor
        // false, the choice falls through to the static schemes.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            // The scheme is built from the context's system colors.
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        // darkTheme defaults to the system's dark setting.
        darkTheme -> darkColorScheme()
        else -> lightColorScheme()
    }

    MaterialTheme(colorScheme = colorScheme, content = content)
}
