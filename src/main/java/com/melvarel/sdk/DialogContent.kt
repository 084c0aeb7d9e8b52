/*
 * Lays out the SDK's Compose dialog body in one column: a Close button that calls hideDialog, an
 * image downloaded from imageUrl, the title and subtitle, and last the caller's actions slot. The
 * image is fetched through DownloadTask on the IO dispatcher and drawn only once it arrives, so
 * the text and actions render first and the image appears above them later.
 */
package com.melvarel.sdk

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The body of the SDK's Compose dialog: a close button when it can be closed, the image, the
 * title and subtitle, then the actions.
 */
@Composable
internal fun DialogContent(
    modifier: Modifier,
    canClose: Boolean,
    textColor: Color,
    linkColor: Color,
    title: String?,
    subTitle: String?,
    imageUrl: String?,
    actions: @Composable () -> Unit,
) {
    Column(modifier = modifier) {
        if (canClose) {
            TextButton(onClick = { hideDialog() }, modifier = Modifier.align(Alignment.End)) {
                Text("Close", color = linkColor)
            }
        }
        if (imageUrl != null) {
            // The state starts as null and is keyed on imageUrl, so a new URL restarts the
            // download while recomposing with the same URL does not; until the download ends, or
            // when it returns null on failure, no Image is drawn.
            val image by produceState<Bitmap?>(null, imageUrl) {
                value = withContext(Dispatchers.IO) { DownloadTask().doInBackground(imageUrl) }
            }
            image?.let { Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxWidth()) }
        }
        // Null and empty titles are both skipped, so an empty string leaves no padded blank line;
        // the subtitle below follows the same rule.
        if (!title.isNullOrEmpty()) {
            Text(title, color = textColor, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(bottom = 8.dp))
        }
        if (!subTitle.isNullOrEmpty()) {
            Text(subTitle, color = textColor, modifier = Modifier.padding(bottom = 8.dp))
        }
        actions()
    }
}
