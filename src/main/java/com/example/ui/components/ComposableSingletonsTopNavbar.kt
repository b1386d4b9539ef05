package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.traceEventEnd
import com.example.R
import com.example.ui.theme.crimsonRed
import com.example.ui.theme.mutedSilver
import com.example.ui.theme.pureWhite
import com.example.ui.theme.yellowGold

/**
 * Shared composable lambdas of the top navbar.
 */
object `ComposableSingletons$TopNavbarKt` {

    /**
     * Bookmark icon (line 215)
     */
    internal val `lambda$-1018921689`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -1018921689,
        tracked = false
    ) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C215@9898L247:TopNavbar.kt#qonjpd")
        // The body runs unless the low two bits of changed equal 0b10 and the composer reports it
        // may skip. For example, changed = 6 gives 6 and 3 = 2, so while skipping is true the else
        // branch calls skipToGroupEnd and the earlier output is kept. With changed = 1 the masked
        // value is 1, not 2, so the icon is emitted again.
        if ((changed and 0b0011) != 0b0010 || !composer.skipping) {
            // Trace events are recorded only while a system trace is active, so normal runs pay
            // just this check; the key, changed and the label identify this lambda in the trace.
            if (isTraceInProgress()) {
                traceEventStart(
                    -1018921689, changed, -1,
                    "com.example.ui.components.ComposableSingletons\$TopNavbarKt.lambda\$-1018921689.<anonymous>" +
                            " (TopNavbar.kt:215)"
                )
            }
            // contentDescription is null, so accessibility services get no label from this icon,
            // and the tint fixes it to yellowGold whatever the theme's content color is.
            Icon(
                imageVector = Icons.Default.Bookmark,
                contentDescription = null,
                tint = yellowGold
            )
            // Closes the trace section opened before the icon, under the same tracing check.
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    } as (Composer, Int) -> Unit

    /**
     * Sign out text (line 228)
     */
    internal val `lambda$-742828695`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -742828695,
        tracked = false
    ) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C229@10601L33,228@10548L185:TopNavbar.kt#qonjpd")
        // Same skip rule as the bookmark lambda: only masked bits of 0b10 together with a skipping
        // composer avoid emitting the text again.
        if ((changed and 0b0011) != 0b0010 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -742828695, changed, -1,
                    "com.example.ui.components.ComposableSingletons\$TopNavbarKt.lambda\$-742828695.<anonymous> (Top" +
                            "Navbar.kt:228)"
                )
            }
            // stringResource reads the current configuration's resources during composition, so
            // the label follows the device locale; crimsonRed matches the logout icon's tint.
            Text(text = stringResource(R.string.sign_out), color = crimsonRed)
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    } as (Composer, Int) -> Unit

    /**
     * Logout icon (line 234)
     */
    internal val `lambda$1985393798`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = 1985393798,
        tracked = false
    ) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C234@10853L257:TopNavbar.kt#qonjpd")
        // Skip check as above; the lambda captures nothing, and as a val of an object the same
        // instance is handed out every time it is read.
        if ((changed and 0b0011) != 0b0010 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1985393798, changed, -1,
                    "com.example.ui.components.ComposableSingletons\$TopNavbarKt.lambda\$1985393798.<anonymous> (Top" +
                            "Navbar.kt:234)"
                )
            }
            // The AutoMirrored variant is flipped in right-to-left layouts; with a null
            // description, any spoken label has to come from the surrounding content.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Logout,
                contentDescription = null,
                tint = crimsonRed
            )
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    } as (Composer, Int) -> Unit

    /**
     * Sign in row (line 256)
     */
    internal val `lambda$509223898`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = 509223898,
        tracked = false
    ) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C256@11843L1218:TopNavbar.kt#qonjpd")
        // Skip check as above; on the skip path none of the row, circle or text below is emitted
        // again.
        if ((changed and 0b0011) != 0b0010 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    509223898, changed, -1,
                    "com.example.ui.components.ComposableSingletons\$TopNavbarKt.lambda\$509223898.<anonymous> (TopNavb" +
                            "ar.kt:256)"
                )
            }
            // Pads the row 12 dp on each side and 8 dp above and below, centers children
            // vertically, and spacedBy(6.dp) puts exactly 6 dp between the circle and the label.
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // An 18 dp square whose background is painted as a white circle; background with a
                // shape only paints and does not clip, and contentAlignment centers the letter.
                Box(
                    modifier = Modifier
                        .size(18.dp)
                        .background(pureWhite, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The 11 sp extra-bold letter sits inside the 18 dp circle; since the Box does
                    // not clip, a larger fontSize or longer text would draw past the painted
                    // circle.
                    Text(
                        text = "G",
                        color = crimsonRed,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
                // labelLarge supplies size and weight from the theme, while color overrides the
                // style's color with pureWhite, the same color as the circle fill.
                Text(
                    text = stringResource(R.string.sign_in_short),
                    style = MaterialTheme.typography.labelLarge,
                    color = pureWhite
                )
            }
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    } as (Composer, Int) -> Unit

    /**
     * Clear search icon (line 333)
     */
    internal val `lambda$-1797653091`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -1797653091,
        tracked = false
    ) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C333@15468L288:TopNavbar.kt#qonjpd")
        // Skip check as above.
        if ((changed and 0b0011) != 0b0010 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1797653091, changed, -1,
                    "com.example.ui.components.ComposableSingletons\$TopNavbarKt.lambda\$-1797653091.<anonymous> (Top" +
                            "Navbar.kt:333)"
                )
            }
            // Unlike the other icons here this one carries a description, so screen readers
            // announce it; the 16 dp size makes it smaller than Icon's default 24 dp.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Clear search",
                modifier = Modifier.size(16.dp),
                tint = mutedSilver
            )
            // Ends the trace section; the skip branch below records no trace events at all.
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    } as (Composer, Int) -> Unit
}
