/*
 * Draws a brand mark from shapes and text: an outer row holds a square Canvas emblem, then an
 * inner row with the wordmark and a badge box. Every emblem measurement is a fraction of the
 * canvas size, so the drawing scales with emblemSize. The badge caption size is derived from
 * fontSize, so both texts scale together. Colours and fonts come from the theme package, and
 * nothing is remembered between recompositions.
 */
package com.example.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.CrimsonRed
import com.example.ui.theme.CrimsonRedDark
import com.example.ui.theme.PitchBlack
import com.example.ui.theme.PureWhite
import com.example.ui.theme.YellowGold
import com.example.ui.theme.displayFontFamily
import com.example.ui.theme.monoFontFamily

/**
 * GlobalFlix brand lockup — a geometric film-strip emblem paired with the
 * "GLOBALFLIX" wordmark and a quality badge.
 *
 * Pure Compose Canvas + shapes: no image assets, and the quality badge text
 * (e.g. "HD") is supplied by the caller, colour-matched to the brand gold accent.
 */
@Composable
fun GlobalFlixLogo(
    modifier: Modifier = Modifier,
    emblemSize: Dp = 32.dp,
    fontSize: TextUnit = 17.sp,
    badgeText: String = "HD",
) {
    // The 9.dp gap separates the emblem from the text group, and vertical centring keeps the two
    // aligned when the emblem is taller than the text.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ── Emblem: film strip with sprocket holes + play triangle ──
        Canvas(Modifier.size(emblemSize)) {
            // w and h are the canvas size in pixels after emblemSize is converted by the current
            // density.
            val w = size.width
            val h = size.height
            // Worked example at 32px: padX is 1.92, padY is 3.84, frameW is 28.16 and frameH is
            // 24.32, so the film frame is wider than it is tall.
            val padX = w * 0.06f
            val padY = h * 0.12f
            val frameW = w - padX * 2
            val frameH = h - padY * 2
            // The corner radius follows the width only, giving 5.12px at 32px; the gold outline
            // below uses the same rounded rect so the two edges line up.
            val corner = CornerRadius(w * 0.16f)

            // Gradient body.
            drawRoundRect(
                brush = Brush.linearGradient(
                    colors = listOf(CrimsonRed, CrimsonRedDark),
                    start = Offset(padX, padY),
                    end = Offset(padX + frameW, padY + frameH),
                ),
                topLeft = Offset(padX, padY),
                size = Size(frameW, frameH),
                cornerRadius = corner,
            )
            // Thin gold frame.
            drawRoundRect(
                color = YellowGold.copy(alpha = 0.7f),
                topLeft = Offset(padX, padY),
                size = Size(frameW, frameH),
                cornerRadius = corner,
                style = Stroke(width = (w * 0.035f).coerceAtLeast(1f)),
            )

            // Sprocket holes — a top and a bottom hole at each horizontal position.
            val holeW = frameW * 0.14f
            // Hole sizes come from the frame rather than the canvas: at frameH 24.32 a hole is
            // about 2.68px tall and, from frameW, about 3.94px wide.
            val holeH = frameH * 0.11f
            val holeRadius = CornerRadius(holeH * 0.35f)
            // The top row starts 10% of the frame height below its top edge, and the bottom row
            // subtracts holeH so its lower edge ends 10% above the frame bottom, mirroring the top
            // row.
            val topHoleY = padY + frameH * 0.10f
            val bottomHoleY = padY + frameH - frameH * 0.10f - holeH
            // Left edges fall at 16%, 43% and 70% of the frame width; the last hole ends at 84%,
            // leaving a 16% margin on each side.
            for (frac in listOf(0.16f, 0.43f, 0.7f)) {
                val x = padX + frameW * frac
                drawRoundRect(
                    color = PitchBlack,
                    topLeft = Offset(x, topHoleY),
                    size = Size(holeW, holeH),
                    cornerRadius = holeRadius,
                )
                // The bottom hole reuses the same x, so each top hole has a partner directly below
                // it.
                drawRoundRect(
                    color = PitchBlack,
                    topLeft = Offset(x, bottomHoleY),
                    size = Size(holeW, holeH),
                    cornerRadius = holeRadius,
                )
            }

            // Play triangle inside a dark screen rect.
            val screenPad = frameW * 0.16f
            // The screen spans 16% to 84% of the frame width and 28% to 72% of its height, so it
            // is centred and sits between the hole rows, which end at 21% and begin at 79%.
            val screenX = padX + screenPad
            val screenY = padY + frameH * 0.28f
            val screenW = frameW * 0.68f
            val screenH = frameH * 0.44f
            drawRoundRect(
                color = PitchBlack,
                topLeft = Offset(screenX, screenY),
                size = Size(screenW, screenH),
                cornerRadius = CornerRadius(w * 0.07f),
            )
            // The triangle's points lie at cx minus 0.55·tri and cx plus 0.95·tri, so its box
            // centre sits 0.2·tri right of cx, and cx itself sits at 52% of the screen width.
            val cx = screenX + screenW * 0.52f
            val cy = screenY + screenH * 0.5f
            // tri is 32% of the screen height, so the triangle spans 1.7·tri, about 54% of the
            // screen height.
            val tri = screenH * 0.32f
            val play = Path().apply {
                moveTo(cx - tri * 0.55f, cy - tri * 0.85f)
                lineTo(cx + tri * 0.95f, cy)
                lineTo(cx - tri * 0.55f, cy + tri * 0.85f)
                close()
            }
            // The fill is drawn first; the round-joined stroke over it softens the tips and grows
            // the shape by 0.6px, a pixel value that does not scale with density.
            drawPath(path = play, color = PureWhite)
            drawPath(
                path = play,
                color = PureWhite,
                style = Stroke(
                    width = 1.2f,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                ),
            )
        }

        // ── Wordmark + quality badge ──
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // maxLines = 1 keeps the wordmark on a single line.
            Text(
                text = "GLOBALFLIX",
                color = PureWhite,
                fontSize = fontSize,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = displayFontFamily,
                letterSpacing = 0.8.sp,
                maxLines = 1,
            )

            // Quality badge: gradient pill with a gold border and mono caption.
            Box(
                modifier = Modifier
                    .shadow(
                        elevation = 8.dp,
                        shape = RoundedCornerShape(5.dp),
                        ambientColor = CrimsonRed,
                        spotColor = CrimsonRed,
                    )
                    .background(
                        Brush.horizontalGradient(
                            listOf(CrimsonRed, CrimsonRedDark),
                        ),
                        RoundedCornerShape(5.dp),
                    )
                    .border(
                        width = 0.75.dp,
                        color = YellowGold.copy(alpha = 0.5f),
                        shape = RoundedCornerShape(5.dp),
                    )
                    .padding(horizontal = 5.dp, vertical = 2.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Caption size is 65% of fontSize's number, so 17.sp gives 11.05.sp; the padding
                // applied last in the chain makes the pill grow around the caption inside its
                // border.
                Text(
                    text = badgeText,
                    color = YellowGold,
                    fontSize = (fontSize.value * 0.65f).sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = monoFontFamily,
                    letterSpacing = 0.6.sp,
                )
            }
        }
    }
}
