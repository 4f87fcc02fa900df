/*
 * Composable TV screen that requests a pairing code from Api, shows the code, an image built from
 * the returned URL and the URL itself, and polls until a token arrives, which it passes to
 * onPaired. Two effects cooperate through remembered state: the one keyed on attempt fetches a
 * code and sets code, qrUrl and qr, and setting code starts the one keyed on code, which polls
 * every four seconds. Both routes back to a fresh code go through incrementing attempt, either
 * after a failed start or once the polling deadline passes. Changing a key cancels the effect
 * running under the old key.
 */
package io.vela.tv

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

/**
 * Pair-on-TV landing screen.
 *
 * Shows a pairing code and a QR code for the phone app to scan, then polls
 * until the phone side hands over a token.
 */
@Composable
fun PairScreen(onPaired: (token: String, email: String) -> Unit) {
    // Null until the first successful start; the poll effect is keyed on it, so each new code
    // value restarts polling with a fresh deadline.
    var code by remember { mutableStateOf<String?>(null) }
    var qr by remember { mutableStateOf<ImageBitmap?>(null) }
    var qrUrl by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("Generating code…") }
    // Used only as an effect key: bumping it relaunches the fetch effect and cancels any run still
    // in progress.
    var attempt by remember { mutableStateOf(0) }

    // Issue a code on first mount and whenever we retry.
    LaunchedEffect(attempt) {
        status = "Generating code…"
        // Any exception from the call becomes null, so network and parse failures both take the
        // retry path below.
        val r = runCatching { Api.pairStart() }.getOrNull()
        if (r == null) {
            status = "Could not reach Vela. Retrying in 5s…"
            delay(5000)
            // Changing the key ends this run and launches a new one, giving a five-second retry
            // loop with no limit on the number of tries.
            attempt++
            return@LaunchedEffect
        }
        code = r.code
        qrUrl = r.qr_url
        qr = Qr.bitmap(r.qr_url, 640)
        status = "Waiting for sign-in on your phone…"
    }

    // Poll for the token while we're showing this code.
    LaunchedEffect(code) {
        // Returns at once while no code exists, as on first composition.
        val c = code ?: return@LaunchedEffect
        // The deadline is fixed once per code: 9 × 60,000 = 540,000 ms after polling begins.
        val deadline = System.currentTimeMillis() + (9 * 60_000L) // 9 min client timeout
        while (true) {
            // The wait comes before the request, so the first check happens four seconds after the
            // code appears, and at most about 540,000 / 4,000 = 135 polls fit before the deadline.
            delay(4000)
            // A failed request counts the same as no token yet, so only a token or the deadline
            // ends the loop.
            val r = runCatching { Api.pairPoll(c) }.getOrNull()
            if (r?.token != null) {
                // The email is passed as an empty string, and the token is the only value taken
                // from the poll response.
                onPaired(r.token, "")
                return@LaunchedEffect
            }
            if (System.currentTimeMillis() > deadline) {
                // Expiry asks the fetch effect for a new code. code keeps its old value until that
                // start succeeds, but this loop has already ended, so the old code is no longer
                // polled.
                attempt++
                return@LaunchedEffect
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(V.bg)
            .padding(horizontal = 96.dp, vertical = 72.dp),
    ) {
        // The left column takes 55% of the row width, and the right column's fillMaxWidth then
        // takes the remaining 45%.
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Left column — copy + code
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(0.55f)
                    .padding(end = 64.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "VELA",
                    color = V.accent,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 4.sp,
                )
                Spacer(Modifier.height(20.dp))
                Text(
                    "Pair your TV.",
                    color = V.ink,
                    fontSize = 52.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 58.sp,
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    "Open the Vela app on your phone, tap Account → Devices → Add device, and scan the QR code. Or type the code below into the app.",
                    color = V.mute,
                    fontSize = 18.sp,
                    lineHeight = 26.sp,
                )
                Spacer(Modifier.height(28.dp))

                Text(
                    "PAIRING CODE",
                    color = V.mute2,
                    fontSize = 12.sp,
                    letterSpacing = 3.sp,
                )
                Spacer(Modifier.height(8.dp))
                // Six dashes fill the code's place until the first start succeeds.
                Text(
                    code ?: "------",
                    color = V.ink,
                    fontSize = 56.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 14.sp,
                )
                Spacer(Modifier.height(20.dp))

                // A 999 dp corner radius is more than half the badge height, and Compose clamps
                // it, so the badge gets fully rounded pill ends.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(V.accentDim)
                        .border(1.dp, V.accent, RoundedCornerShape(999.dp))
                        .padding(horizontal = 18.dp, vertical = 10.dp),
                ) {
                    // Only the fetch effect writes status, so after a poll times out it still
                    // shows the waiting text until the next fetch begins.
                    Text(
                        text = status,
                        color = V.accent,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            // Right column — QR.
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The fixed 480 dp box keeps its space while qr is null, so the layout does not
                // shift when the image arrives.
                Box(
                    modifier = Modifier
                        .size(480.dp)
                        .clip(RoundedCornerShape(20.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    qr?.let {
                        Image(
                            bitmap = it,
                            contentDescription = "Vela pairing QR",
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }
                Spacer(Modifier.height(20.dp))
                // Strips the https scheme for display. qrUrl is empty before any start succeeds,
                // so the fixed fallback text is shown until then.
                Text(
                    text = qrUrl.removePrefix("https://").ifEmpty { "pairing.example/pair/…" },
                    color = V.mute,
                    fontSize = 15.sp,
                    letterSpacing = 1.sp,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Scan with phone camera",
                    color = V.mute2,
                    fontSize = 12.sp,
                    letterSpacing = 2.sp,
                )
            }
        }
    }
}
