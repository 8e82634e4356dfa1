package info.velvara.app.data.repo

import info.velvara.app.data.api.dto.PackStateDto

/** Kiest de nieuwste van de lokale en server-snapshot op basis van updatedAt; bij gelijkstand wint lokaal. */
object PackStateSync {
    fun newest(local: PackStateDto?, remote: PackStateDto?): PackStateDto? = when {
        local == null -> remote
        remote == null -> local
        // The comparison is strict, so an equal updatedAt keeps local. Both null gives null.
        remote.updatedAt > local.updatedAt -> remote
        else -> local
    }
}
