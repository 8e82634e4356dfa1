/*
 * Draws a circular avatar at the given size. The raw image URL first goes through buildAvatarUrl:
 * a non-null result is loaded by Coil and cropped into the circle, otherwise the name's first
 * letter from initialOf is centred on the chip colour.
 */
package info.velvara.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import info.velvara.app.data.api.buildAvatarUrl
import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.ui.theme.spaceGrotesk

/**
 * Round avatar: the face photo when it has one, otherwise the muted
 * initial on a chip-coloured circle.
 */
@Composable
fun UserAvatar(
    imageUrl: String?,
    name: String?,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    ring: Color = VelvaraTheme.colors.line,
) {
    // Only a non-null result from buildAvatarUrl picks the photo branch, not imageUrl itself.
    val url = buildAvatarUrl(imageUrl)
    // Clip and background sit on the outer Box, so the chip colour also shows behind an image that
    // is still loading.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(VelvaraTheme.colors.chip),
        contentAlignment = Alignment.Center,
    ) {
        if (url != null) {
            AsyncImage(
                model = url,
                contentDescription = name?.let { "Avatar van $it" } ?: "Avatar",
                modifier = Modifier.size(size).clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Font size scales with the avatar: the default 40.dp gives 14.4 sp; a null or blank
            // name shows "?".
            Text(
                text = initialOf(name),
                color = VelvaraTheme.colors.inkSoft,
                fontSize = (size.value * 0.36f).sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = spaceGrotesk,
            )
        }
    }
}
