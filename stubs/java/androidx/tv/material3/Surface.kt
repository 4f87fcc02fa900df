// Stand-in for the TV Material 3 library's clickable Surface and its defaults, which no registry
// here serves: the members the app calls, built on Compose foundation. The surface is focusable,
// clicked by DPAD centre / Enter or a tap, and shows its focused colour, border and scale while
// focused and its disabled colour when disabled.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@RequiresOptIn
annotation class ExperimentalTvMaterial3Api

class Border(val border: BorderStroke, val shape: Shape = RectangleShape) {
    companion object {
        val None = Border(BorderStroke(0.dp, Color.Transparent))
    }
}

class ClickableSurfaceShape internal constructor(val shape: Shape)
class ClickableSurfaceColors internal constructor(val container: Color, val focused: Color, val disabled: Color)
class ClickableSurfaceBorder internal constructor(val border: Border, val focusedBorder: Border)
class ClickableSurfaceScale internal constructor(val focusedScale: Float)

object ClickableSurfaceDefaults {
    fun shape(shape: Shape = RoundedCornerShape(8.dp)) = ClickableSurfaceShape(shape)

    // Unless given, focus lightens the container and disabling fades it.
    fun colors(
        containerColor: Color,
        focusedContainerColor: Color = lerp(containerColor, Color.White, 0.2f),
        disabledContainerColor: Color = containerColor.copy(alpha = containerColor.alpha * 0.4f),
    ) = ClickableSurfaceColors(containerColor, focusedContainerColor, disabledContainerColor)

    fun border(border: Border = Border.None, focusedBorder: Border = border) =
        ClickableSurfaceBorder(border, focusedBorder)

    /**
     * Focus leaves the surface at its own size by default here. The TV library's
     * ClickableSurfaceDefaults.scale defaults to a focused scale of 1.1.
     */
    fun scale(focusedScale: Float = 1f) = ClickableSurfaceScale(focusedScale)
}

private val clickKeys = setOf(Key.DirectionCenter, Key.Enter, Key.NumPadEnter)

/**
 * Only resting, focused and disabled looks are drawn, and there is no long-click handler. The TV
 * library's Surface also has pressed colours, pressed scale and border, and an onLongClick.
 */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(Color.Transparent),
    border: ClickableSurfaceBorder = ClickableSurfaceDefaults.border(),
    scale: ClickableSurfaceScale = ClickableSurfaceDefaults.scale(),
    content: @Composable BoxScope.() -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val b = if (focused) border.focusedBorder else border.border
    val s = if (focused) scale.focusedScale else 1f
    Box(
        modifier
            .semantics(mergeDescendants = true) {
                role = Role.Button
                onClick { if (enabled) onClick(); enabled }
                if (!enabled) disabled()
            }
            .onKeyEvent {
                if (it.key !in clickKeys) return@onKeyEvent false
                if (enabled && it.type == KeyEventType.KeyUp) onClick()
                true
            }
            .focusable(interactionSource = interaction)
            .pointerInput(enabled) { detectTapGestures { if (enabled) onClick() } }
            .graphicsLayer { scaleX = s; scaleY = s }
            .clip(shape.shape)
            .background(if (!enabled) colors.disabled else if (focused) colors.focused else colors.container)
            .border(b.border, b.shape),
        propagateMinConstraints = true,
        content = content,
    )
}
