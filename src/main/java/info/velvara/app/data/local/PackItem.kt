/*
 * Serializable packing-list entry holding a name and a checked flag.
 */
package info.velvara.app.data.local

import kotlinx.serialization.Serializable

@Serializable
data class PackItem(
    val name: String,
    val checked: Boolean = false,
)
