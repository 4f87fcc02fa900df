package io.vela.tv

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

// In-app browser: a full-screen WebView on url with JavaScript on. Back steps back through the
// page's history and calls onExit once there is none left.
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun TvBrowserScreen(url: String, onExit: () -> Unit, jwtForServerCheck: String?) {
    val ctx = LocalContext.current
    val web = remember {
        WebView(ctx).apply {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
        }
    }
    LaunchedEffect(url) { web.loadUrl(url) }
    BackHandler { if (web.canGoBack()) web.goBack() else onExit() }
    AndroidView(factory = { web }, modifier = Modifier.fillMaxSize())
}
