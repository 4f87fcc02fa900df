package io.vela.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

@Composable
private fun AccountPanel(me: MeResponse?, onSignOut: () -> Unit) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Account", color = V.ink, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        // With no account data the email shows a dash, while a missing customer id leaves a blank
        // line.
        Text(me?.email ?: "—", color = V.mute, fontSize = 18.sp)
        Text(me?.customer_id ?: "", color = V.mute2, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        Text("Subscription: ${me?.subscription?.status ?: "—"}", color = V.mute, fontSize = 14.sp)
        Spacer(Modifier.height(40.dp))
        BigButton("Sign out of this TV", accent = false, onClick = onSignOut)
    }
}

@Composable
private fun BigButton(label: String, accent: Boolean, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Surface(
        onClick = onClick,
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (accent) V.accent else V.bg2,
        ),
        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(999.dp)),
        border = ClickableSurfaceDefaults.border(
            border = Border(
                border = BorderStroke(1.dp, if (accent) V.accent else V.line2),
                shape = RoundedCornerShape(999.dp),
            ),
        ),
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .width(360.dp).height(58.dp),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                label,
                color = if (accent) Color.Black else V.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

// Index-based items overload that hands each index to a composable factory.
private fun LazyListScope.items(count: Int, factory: @Composable (Int) -> Unit) {
    // A member function wins over an extension with the same call shape, so this resolves to the
    // LazyListScope member items, not back to itself. Each index therefore becomes one lazy item.
    items(count) { index -> factory(index) }
}
