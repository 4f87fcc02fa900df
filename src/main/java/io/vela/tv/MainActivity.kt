package io.vela.tv

import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import java.lang.ref.WeakReference
import java.net.URI
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class MainActivity : ComponentActivity() {
  /**
   * Only one pending action is held, so a second request made before the result arrives replaces
   * the first.
   */
  private var afterConsent: (() -> Unit)? = null
  /**
   * The action is cleared whatever the result, so a denied or cancelled consent drops it and it
   * never runs.
   */
  private val vpnLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
    if (r.resultCode == RESULT_OK) afterConsent?.invoke(); afterConsent = null
  }
  /** Run [then] once the user has granted VPN consent (immediately if already granted). */
  fun requestVpnConsent(then: () -> Unit) {
    // A null result from prepare means consent is already granted, so then runs at once without
    // the dialog.
    val p = VpnService.prepare(this)
    if (p == null) then() else { afterConsent = then; vpnLauncher.launch(p) }
  }
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    registerInjectActivity(this)
    // Debug: optional initial browser URL from the vela_browser_url extra.
    val initialBrowserUrl = intent?.getStringExtra("vela_browser_url")
    setContent { Root(this, initialBrowserUrl) }
  }
}

/**
 * Top-level state holder. The browser URL takes priority over every screen, and the picker is
 * drawn only inside the Main branch.
 */
@Composable
private fun Root(activity: MainActivity, initialUrl: String? = null) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    val token = remember { mutableStateOf<String?>(null) }
    val me = remember { mutableStateOf<MeResponse?>(null) }
    val screen = remember { mutableStateOf<Screen>(Screen.Boot) }
    val browserUrlState = remember { mutableStateOf<String?>(initialUrl) }
    var browserUrl by browserUrlState

    // Picker: active hit + last-non-null cache so the exit animation
    // shows the real content while slide-out runs.
    var pickerHit by remember { mutableStateOf<TitleHit?>(null) }
    var lastPickerHit by remember { mutableStateOf<TitleHit?>(null) }
    // Only non-null values are copied, so lastPickerHit keeps the previous title after pickerHit
    // is cleared. The copy happens after composition, so on the frame a title opens it still holds
    // the older hit.
    LaunchedEffect(pickerHit) {
        if (pickerHit != null) lastPickerHit = pickerHit
    }
    // Key of the last opened title, passed to HomeScreen.
    var lastPickerKey by remember { mutableStateOf<String?>(null) }
    // Bumped on every picker close and passed to HomeScreen.
    var restoreFocusTick by remember { mutableIntStateOf(0) }

    // Country used for the title picker: the locale's country, "US" when the locale has none. The
    // boot geo lookup may replace it. It is separate from the VPN country below.
    val localCountry = remember {
        mutableStateOf(Locale.getDefault().country.ifBlank { "US" }.uppercase())
    }

    // Top-level tab. Drives which sidebar item is selected.
    val tab = remember { mutableStateOf(Tab.Home) }

    // First-composition focus on the sidebar. Without an explicit focus
    // grab, D-pad arrows do nothing at first. Deferred briefly so the
    // requester is attached before requestFocus is called.
    val sidebarFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        delay(250)
        runCatching { sidebarFocus.requestFocus() }
    }

    // VPN country. "UK" shows only until the boot effect loads the stored value.
    val country = remember { mutableStateOf("UK") }
    val vpnCountries = remember { mutableStateOf<List<WgCountry>>(emptyList()) }
    // Compared as exact strings elsewhere ("Connected", "Disconnected", "Connecting…", "Failed").
    // Any new value must match the same spelling, including the ellipsis character.
    val vpnState = remember { mutableStateOf("Disconnected") }
    val userLangs = remember { mutableStateOf<List<String>>(emptyList()) }
    val userServices = remember { mutableStateOf<List<String>>(emptyList()) }

    // Boot: load token and country, check entitlement, fetch account data,
    // then re-register so a fresh device JWT lands on the TV.
    LaunchedEffect(Unit) {
        token.value = loadToken(ctx)
        country.value = loadCountry(ctx)
        // The screen is chosen from the cached token before any network call. Later steps may
        // still switch it to NotPremium or Pair.
        screen.value = if (token.value != null) Screen.Main else Screen.Pair
        token.value?.let { t ->
            runCatching { me.value = Api.me(t) }
            // A failed me call leaves me null, which counts as not premium, so boot also lands on
            // NotPremium when the account cannot be fetched.
            if (!me.value.isPremium()) {
                Log.w("VelaCast", "boot: not premium → blocked")
                screen.value = Screen.NotPremium
                // Returning here skips registration and keeps the stored token, so recheckAccess
                // can reuse it.
                return@LaunchedEffect
            }
            // Skip the geo lookup while the VPN is connected: the public IP
            // would be the exit node, not the user. Failures are ignored and
            // the locale country set above stays.
            if (vpnState.value != "Connected") {
                runCatching {
                    val g = Api.geo(t)
                    if (g.country.isNotBlank()) {
                        localCountry.value = g.country.uppercase()
                    }
                }
            }
            runCatching { vpnCountries.value = Api.wgCountries(t).countries }
            runCatching { userLangs.value = Api.listUserLanguages(t).languages }
            runCatching { userServices.value = Api.listUserServices(t).services }
            // Pull the user's saved VPN country from the server so a phone-side
            // change reaches the TV.
            runCatching {
                val saved = Api.wgGetCountry(t)
                if (saved.country.isNotBlank()) {
                    country.value = saved.country
                    saveCountry(ctx, saved.country)
                }
            }
            val reg = Api.registerWithRetry(t, deviceId(ctx), deviceLabel(), "tv")
            // Null means the retries were exhausted.
            if (reg != null) {
                Log.i("VelaCast", "boot register ok newTokenLen=${reg.token.length}")
                // Only a non-blank, different token is stored. Changing token.value restarts the
                // sync and poll loops that are keyed on it, using the new JWT.
                if (reg.token.isNotBlank() && reg.token != t) {
                    saveToken(ctx, reg.token)
                    token.value = reg.token
                }
            } else {
                Log.w("VelaCast", "boot register exhausted retries → sign out")
                // Full sign-out: stored token and email are cleared, and a null token ends the
                // token-keyed loops.
                saveToken(ctx, null); saveEmail(ctx, ""); token.value = null; screen.value = Screen.Pair
            }
        }
    }

    // Background sync of user languages + user services every 60s while
    // a token is present. No-op when token is null.
    LaunchedEffect(token.value) {
        val t = token.value ?: return@LaunchedEffect
        while (true) {
            // The wait comes before the fetch, so the first refresh is 60s after start. Boot
            // already loaded the initial lists.
            delay(60_000)
            runCatching {
                val fresh = Api.listUserServices(t).services
                // Assigned only when the list changed, so an unchanged response does not trigger
                // recomposition.
                if (fresh != userServices.value) userServices.value = fresh
            }
            runCatching {
                val freshL = Api.listUserLanguages(t).languages
                if (freshL != userLangs.value) userLangs.value = freshL
            }
        }
    }

    // First-time VPN consent prompt on entering Main, asked once.
    var vpnConsentAsked by remember { mutableStateOf(false) }
    // vpnConsentAsked lives only in remembered state, so the prompt is asked again whenever this
    // composition is recreated.
    LaunchedEffect(screen.value, token.value) {
        if (screen.value is Screen.Main && token.value != null && !vpnConsentAsked) {
            vpnConsentAsked = true
            // Consent only. The empty callback means no tunnel is started here.
            activity.requestVpnConsent { }
        }
    }

    LaunchedEffect(token.value) {
        val t = token.value ?: return@LaunchedEffect
        val did = deviceId(ctx)
        Log.i("VelaCast", "poll loop start did=$did")
        while (true) {
            // Errors that are not auth failures fall through: poll is null, nothing runs, and the
            // loop tries again after the pause.
            val result = runCatching { Api.cmdPoll(t, did) }
            val e = result.exceptionOrNull()
            if (e != null) {
                // Auth failures are detected only by text in the exception message. A message
                // without these markers is treated as a transient error.
                val msg = e.message ?: ""
                // 401 / 403 / "device revoked" → server killed our JWT.
                // Clear it and return to Pair instead of looping on a
                // dead token.
                if (msg.contains("401") || msg.contains("403") ||
                    msg.contains("device revoked", ignoreCase = true) ||
                    msg.contains("Unauthorized", ignoreCase = true)) {
                    Log.w("VelaCast", "revoked by server → sign out ($msg)")
                    saveToken(ctx, null)
                    // break is the only exit from the loop. It leads to the sign-out block after
                    // it.
                    break
                }
            }
            val poll = result.getOrNull()
            if (poll != null && poll.commands.isNotEmpty()) Log.i("VelaCast", "got ${poll.commands.size} commands")
            poll?.commands?.forEach { cmd ->
                runCatching<Unit> {
                    when (cmd.kind) {
                        // "focus" kind is informational; no-op.
                        "focus" -> Unit

                        "dpad" -> {
                            // A missing or non-string dir becomes "", which injectDpad ignores.
                            val dir = cmd.payload.asJsonObject()?.get("dir")?.asString() ?: ""
                            injectDpad(dir)
                            // Short pause between injected keys.
                            delay(15)
                        }
                        // "back" resets to the top level: the browser and
                        // the picker close.
                        "back" -> {
                            // Unlike the BackHandler path, restoreFocusTick is not bumped here.
                            browserUrl = null
                            pickerHit = null
                        }
                        // "stop" also tears down the tunnel.
                        "stop" -> {
                            browserUrl = null
                            pickerHit = null
                            WgManager.down()
                            vpnState.value = "Disconnected"
                        }
                        // Media commands → synthesize the matching Android
                        // media KeyEvent for the focused player.
                        "media" -> {
                            val k = cmd.payload.asJsonObject()?.get("k")?.asString() ?: ""
                            injectMedia(k)
                            delay(15)
                        }
                        "play_url" -> {
                            val url = cmd.payload.asJsonObject()?.get("url")?.asString()
                            if (!url.isNullOrBlank()) {
                                // Native-preferred: if the host belongs to a
                                // provider app, hand the URL off and skip the
                                // WebView + VPN entirely.
                                val host = runCatching { URI(url).host ?: "" }.getOrDefault("")
                                val launched = ProviderApps.launchInApp(ctx, host, url)
                                if (!launched) {
                                    browserUrl = url
                                    // The WebView opens right away; the VPN
                                    // comes up in the background.
                                    ensureVpnUp(scope, vpnState, token, activity, ctx) { }
                                }
                            }
                        }
                        else -> Unit
                    }
                }
            }
            // Pause between polls. It also applies after a failed request.
            delay(30)
        }
        // Server explicitly cleared us — treat as sign-out
        saveEmail(ctx, ""); token.value = null; screen.value = Screen.Pair
    }

    Box(modifier = Modifier.fillMaxSize().background(V.bg), contentAlignment = Alignment.TopStart) {
        when {
            // The browser replaces every screen, including Pair and NotPremium.
            browserUrl != null -> TvBrowserScreen(
                url = browserUrl!!,
                onExit = { browserUrl = null },
                jwtForServerCheck = token.value,
            )
            // pickerHit is rendered as an overlay inside the Main branch
            // below, so the sidebar stays composed while it is open.
            else -> when (screen.value) {
                Screen.Boot -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Vela", color = V.ink, fontSize = 36.sp)
                }
                Screen.Pair -> PairScreen(
                    onPaired = { jwt, email ->
                        scope.launch { pairSetup(ctx, jwt, email, token, me, screen, vpnCountries) }
                    }
                )
                Screen.NotPremium -> Box(modifier = Modifier.fillMaxSize().padding(96.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("VELA", color = V.accent, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 4.sp)
                        Spacer(Modifier.height(24.dp))
                        Text("Active subscription required", color = V.ink, fontSize = 40.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(16.dp))
                        Text(
                            "This Vela account doesn't have an active subscription or trial.\n" +
                            "Open the Vela app on your phone, start a plan, then pair this TV again.",
                            color = V.mute, fontSize = 18.sp, lineHeight = 26.sp,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(32.dp))
                        // Recheck access with the cached token so a user
                        // who just subscribed doesn't have to pair again.
                        Surface(
                            onClick = {
                                scope.launch {
                                    recheckAccess(ctx, token, me, screen)
                                }
                            },
                            modifier = Modifier.width(220.dp).height(48.dp),
                            shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(999.dp)),
                            colors = ClickableSurfaceDefaults.colors(containerColor = V.accentDim),
                        ) { buttonLabel() }
                    }
                }
                Screen.Main -> {
                    // Read once so HomeScreen receives a non-null JWT for this composition.
                    val t = token.value
                    if (t == null) {
                        // Token was cleared while on Main (e.g. revoked by
                        // the server). Show a holding state instead of
                        // rendering HomeScreen without a token.
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text("Signing out…", color = V.mute, fontSize = 14.sp)
                        }
                    } else Row(
                        modifier = Modifier.fillMaxSize(),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Left sidebar — tab navigation. The picker is
                        // rendered over the content box next to it.
                        VelaSidebar(
                            tab = tab.value,
                            onTabChange = { newTab ->
                                if (pickerHit != null) pickerHit = null
                                tab.value = newTab
                            },
                            vpnState = vpnState.value,
                            me = me.value,
                            requester = sidebarFocus,
                            collapsed = pickerHit != null,
                        )
                        Box(
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                            contentAlignment = Alignment.TopStart,
                        ) {
                        HomeScreen(
                            token = t,
                            me = me.value,
                            country = country.value,
                            vpnCountries = vpnCountries.value,
                            vpnState = vpnState.value,
                            tab = tab.value,
                            userLangs = userLangs.value,
                            userServices = userServices.value,
                            onOpenUrl = { url ->
                                // Top-pick deeplink: bring the VPN up, then
                                // open the URL in the browser.
                                ensureVpnUp(scope, vpnState, token, activity, ctx) { browserUrl = url }
                            },
                            onOpenHit = { hit ->
                                // Stable identity for focus restoration:
                                // the id, or the title when the id is blank.
                                lastPickerKey = hit.id.ifBlank { hit.title }
                                pickerHit = hit
                            },
                            restoreKey = lastPickerKey,
                            restoreTick = restoreFocusTick,
                            onPickCountry = { code ->
                                country.value = code
                                scope.launch { switchCountry(ctx, code, token) }
                            },
                            onConnect = {
                                token.value?.let { t ->
                                    vpnState.value = "Connecting…"
                                    scope.launch { startVpn(activity, t, vpnState, ctx) }
                                }
                            },
                            onDisconnect = {
                                WgManager.down()
                                vpnState.value = "Disconnected"
                            },
                            onSignOut = {
                                scope.launch { resetToPair(ctx, token, me, screen) }
                            },
                            onServicesChange = { next ->
                                userServices.value = next
                                scope.launch { setUserServices(token, next) }
                            },
                            onLanguagesChange = { next ->
                                userLangs.value = next
                                scope.launch { setUserLanguages(token, next) }
                            },
                        )

                        val raw  = pickerHit
                        // Registered only while a title is open, so Back otherwise goes to the
                        // handlers below it.
                        if (raw != null && browserUrl == null) {
                            BackHandler {
                                // Close the picker and bump the restore tick.
                                pickerHit = null
                                restoreFocusTick++
                            }
                        }
                        androidx.compose.animation.AnimatedVisibility(
                            visible = raw != null,
                            // Enter from the right with a short fade.
                            enter = fadeIn(tween(220)) +
                                slideInHorizontally(tween(260)) { it / 6 },
                            exit  = fadeOut(tween(160)),
                        ) {
                            // Falls back to the last non-null hit while the
                            // exit animation runs.
                            val stable = raw ?: lastPickerHit
                            if (stable != null) {
                                // Full-bleed panel with its own solid
                                // background over the content box.
                                Box(
                                    modifier = Modifier.fillMaxSize().background(V.bg),
                                    contentAlignment = Alignment.TopStart,
                                ) {
                                    // The picker uses the locale or geo country, not the VPN
                                    // country.
                                    TvTitleScreen(
                                        token = token.value!!,
                                        hit = stable,
                                        userServices = userServices.value,
                                        userLangs = userLangs.value,
                                        localCountry = localCountry.value,
                                        onWatch = { _, url, service ->
                                            openOffer(ctx, browserUrlState, scope, vpnState, token, activity, url, service)
                                        },
                                        onBack = {
                                            pickerHit = null
                                            // Same restore tick as the
                                            // BackHandler path.
                                            restoreFocusTick++
                                        },
                                    )
                                }
                            }
                        }
                        }
                    }
                }
            }
        }
    }
}

// The NotPremium button's word, in the accent colour on the button's dim accent fill.
@Composable
private fun buttonLabel() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("Check again", color = V.accent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

// Brings the VPN up, then runs onReady. onReady runs right away when the
// tunnel is already connected or no token is present, and also when the
// WireGuard config cannot be fetched.
private fun ensureVpnUp(
    scope: CoroutineScope,
    vpnState: MutableState<String>,
    token: MutableState<String?>,
    activity: MainActivity,
    ctx: Context,
    onReady: () -> Unit,
) {
    // Already connected: no consent prompt and no config fetch.
    if (vpnState.value == "Connected") {
        onReady()
        return
    }
    // Without a token no tunnel can be fetched, so the URL opens directly.
    val tk = token.value ?: run { onReady(); return }
    vpnState.value = "Connecting…"
    scope.launch {
        val cfg = runCatching { Api.wgConfig(tk) }.getOrNull()
        // "Failed" is set but onReady still runs, so the content opens without the tunnel.
        if (cfg == null) { vpnState.value = "Failed"; onReady(); return@launch }
        // Ask for VPN consent, then bring the tunnel up on a background
        // thread since up() blocks.
        activity.requestVpnConsent {
            // Consent is asked first. Starting up() before consent is granted would have no
            // permission to run.
            Thread {
                // If up() throws, "Failed" is set and onReady still runs, as when the config fails.
                runCatching {
                    WgManager.up(ctx, cfg.conf) { s ->
                        vpnState.value = when (s.name) {
                            "UP" -> {
                                // onReady runs on every UP report, not only the first.
                                onReady()
                                "Connected"
                            }
                            "DOWN" -> "Disconnected"
                            else -> "Connecting…"
                        }
                    }
                }.onFailure { vpnState.value = "Failed"; onReady() }
            }.start()
        }
    }
}

/**
 * Opens an offer from the picker. It tries a native provider app first, then the WebView with the
 * VPN brought up in the background.
 */
private fun openOffer(
    ctx: Context,
    browserUrl: MutableState<String?>,
    scope: CoroutineScope,
    vpnState: MutableState<String>,
    token: MutableState<String?>,
    activity: MainActivity,
    url: String,
    service: String,
) {
    if (url.isBlank()) return
    // Looked up by service name here, whereas play_url looks up by URL host.
    if (ProviderApps.launchInApp(ctx, service, url)) {
        Log.i("VelaCast", "opened in native app: $service")
        return
    }
    Log.i("VelaCast", "openOffer webview: $service")
    browserUrl.value = url
    ensureVpnUp(scope, vpnState, token, activity, ctx) { }
}

/**
 * Null me or null subscription yields false. Only the exact lowercase statuses count.
 */
fun MeResponse?.isPremium(): Boolean {
    val status = this?.subscription?.status
    return status == "active" || status == "trialing"
}

// Device id from Settings.Secure android_id; falls back to a random UUID
// when it is unavailable.
fun deviceId(ctx: Context): String {
    val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    // The random fallback is new on every call, so two calls can return different ids.
    return if (androidId.isBlank()) "tv-${UUID.randomUUID()}" else "tv-$androidId"
}

/**
 * Human-readable device name sent at registration. Example: manufacturer "acme", model "Box 4"
 * gives "Acme Box 4 · TV". Model "Acme TV X" stays "Acme TV X".
 */
fun deviceLabel(): String {
    val manufacturerCap = Build.MANUFACTURER?.replaceFirstChar { c -> c.uppercase() } ?: "Android"
    // "unknown" is replaced the same way as a null manufacturer.
    val manufacturer = if (manufacturerCap.equals("unknown", ignoreCase = true)) "Android" else manufacturerCap
    val model = Build.MODEL ?: ""

    // Matches substrings of the lowercased model, plus a fingerprint that starts with "generic".
    val isEmulator = model.lowercase().contains("sdk_") ||
        model.lowercase().contains("generic") ||
        model.lowercase().contains("emulator") ||
        model.lowercase().contains("atv64") ||
        model.lowercase().contains("atv32") ||
        model.lowercase().contains("google_atv") ||
        (Build.FINGERPRINT?.lowercase()?.startsWith("generic") == true)

    // Emulator model strings are dropped so they never appear in the label.
    val cleanModel = if (isEmulator) "" else model

    val final = if (cleanModel.isBlank()) {
        if (isEmulator) "Android TV (emulator)" else manufacturer
    } else {
        // Avoids repeating the manufacturer when the model already starts with it.
        if (cleanModel.startsWith(manufacturer, ignoreCase = true)) cleanModel
        else "$manufacturer $cleanModel"
    }

    // The suffix is skipped when "TV" already appears in any case, including in the emulator
    // label.
    return if (final.contains("TV", ignoreCase = true)) final else "$final · TV"
}

// Helpers to extract typed primitives from JsonElement payloads.
fun JsonElement.asJsonObject(): JsonObject? =
    this as? JsonObject
/**
 * Returns the primitive's text, so numbers and booleans come back as strings and a JSON null comes
 * back as "null".
 */
fun JsonElement.asString(): String? =
    (this as? JsonPrimitive)?.content

// ---- Input injector ----
// Phone remote commands are turned into synthetic KeyEvents dispatched
// through the registered activity's window on the UI thread. A weak
// reference keeps the activity from leaking.
private var injectActivityRef: WeakReference<Activity>? = null

/**
 * Replaces any earlier registration. Only the most recent activity receives injected keys.
 */
fun registerInjectActivity(act: Activity) {
    injectActivityRef = WeakReference(act)
}

private fun dispatchKey(keyCode: Int) {
    // Keys are dropped silently when no activity is registered or it has been collected.
    val act = injectActivityRef?.get() ?: return
    val now = SystemClock.uptimeMillis()
    // Both events share the same down time. The UP event time is 50ms later, matching the post
    // delay below.
    val down = KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_KEYBOARD)
    val up   = KeyEvent(now, now + 50, KeyEvent.ACTION_UP, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_KEYBOARD)
    act.runOnUiThread {
        // Dispatch through the window's decor view. The UP is posted 50ms
        // later so the DOWN is handled first.
        val view = act.window?.decorView ?: return@runOnUiThread
        view.dispatchKeyEvent(down)
        view.postDelayed({ view.dispatchKeyEvent(up) }, 50)
    }
}

/**
 * Case-insensitive. Unknown directions are ignored. "back" becomes KEYCODE_BACK, so it reaches
 * BackHandler like a remote Back press.
 */
fun injectDpad(dir: String) {
    val code = when (dir.lowercase()) {
        "up"    -> KeyEvent.KEYCODE_DPAD_UP
        "down"  -> KeyEvent.KEYCODE_DPAD_DOWN
        "left"  -> KeyEvent.KEYCODE_DPAD_LEFT
        "right" -> KeyEvent.KEYCODE_DPAD_RIGHT
        "ok", "center", "enter" -> KeyEvent.KEYCODE_DPAD_CENTER
        "back"  -> KeyEvent.KEYCODE_BACK
        else -> return
    }
    dispatchKey(code)
}

fun injectMedia(k: String) {
    // Several aliases map to one key. Unknown names are ignored.
    val code = when (k.lowercase()) {
        "playpause", "play_pause", "toggle" -> KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
        "play"      -> KeyEvent.KEYCODE_MEDIA_PLAY
        "pause"     -> KeyEvent.KEYCODE_MEDIA_PAUSE
        "stop"      -> KeyEvent.KEYCODE_MEDIA_STOP
        "rewind", "rw"    -> KeyEvent.KEYCODE_MEDIA_REWIND
        "ff", "fast_forward"    -> KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
        "next"      -> KeyEvent.KEYCODE_MEDIA_NEXT
        "prev", "previous"  -> KeyEvent.KEYCODE_MEDIA_PREVIOUS
        else -> return
    }
    dispatchKey(code)
}
