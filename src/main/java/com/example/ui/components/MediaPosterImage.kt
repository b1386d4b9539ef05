/*
 * Renders a poster image, loading web URLs through Coil and showing a local drawable for any other
 * string. For remote loads, the same drawable serves as both the placeholder and the error image.
 * On devices the detector reports as low-spec TV, the request skips crossfade and allows RGB565
 * bitmaps. The request is rebuilt only when the URL, that flag or the target size changes.
 */
package com.example.ui.components

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Precision
import com.example.util.DeviceProfileDetector

@Composable
fun MediaPosterImage(
    imageUrl: String,
    fallbackRes: Int,
    contentDescription: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    targetWidthPx: Int? = null,
    targetHeightPx: Int? = null
) {
    val context = LocalContext.current
    
    // Low-RAM devices (DeviceProfile.isLowSpecTv) get cheaper image loading; read once per context
    val isLowSpec = remember(context) {
        DeviceProfileDetector.detect(context).isLowSpecTv()
    }
    
    val isRemote = imageUrl.startsWith("http://") || imageUrl.startsWith("https://")

    if (isRemote) {
        val imageRequest = remember(imageUrl, isLowSpec, targetWidthPx, targetHeightPx) {
            ImageRequest.Builder(context)
                .data(imageUrl)
                .crossfade(!isLowSpec) // Disable crossfade animations on low-spec devices
                .allowRgb565(isLowSpec) // Use 16-bit bitmaps on low-spec devices to save memory
                .precision(Precision.INEXACT) // Allow the decoded size to differ from the requested size
                .apply {
                    // A size is set only when both dimensions are given; with width 300 and height
                    // null, for example, no explicit size is applied.
                    if (targetWidthPx != null && targetHeightPx != null) {
                        size(targetWidthPx, targetHeightPx)
                    }
                }
                .build()
        }

        AsyncImage(
            model = imageRequest,
            contentDescription = contentDescription,
            modifier = modifier,
            placeholder = painterResource(id = fallbackRes),
            error = painterResource(id = fallbackRes),
            contentScale = contentScale
        )
    } else {
        Image(
            painter = painterResource(id = fallbackRes),
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale
        )
    }
}
