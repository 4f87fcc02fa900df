/*
 * Fixed ARGB colours for the dark TV interface: background and line shades, text, muted tones,
 * accent, and good/bad status colours.
 */
package io.vela.tv

import androidx.compose.ui.graphics.Color

// Тёмная палитра TV-интерфейса.
object V {
    val bg = Color(0xFF05060A)
    val bg2 = Color(0xFF0B0D11)
    val bg3 = Color(0xFF10141A)
    val line = Color(0xFF1A1D22)
    val line2 = Color(0xFF262A31)
    val ink = Color(0xFFF3F4F6)
    val mute = Color(0xFF9AA1AB)
    val mute2 = Color(0xFF6E7682)
    val accent = Color(0xFF00E5FF)
    /**
     * Uses accent's RGB with a low alpha byte, so it draws translucent.
     */
    val accentDim = Color(0x2900E5FF)
    val good = Color(0xFF3EE07F)
    val bad = Color(0xFFFF3860)
}
