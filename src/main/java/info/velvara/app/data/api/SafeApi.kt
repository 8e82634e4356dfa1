package info.velvara.app.data.api

import java.util.concurrent.CancellationException

/**
 * Voer een `suspend`-API-block uit en vertaal elke fout (Retrofit-[retrofit2.HttpException],
 * [java.io.IOException], [kotlinx.serialization.SerializationException], …) naar een getypeerde
 * [ApiException] via [ApiErrorMapper.fromThrowable]. Behoudt de beoogde cancellation.
 */
suspend fun <T> safeApi(block: suspend () -> T): T {
    return try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        throw ApiErrorMapper.fromThrowable(e)
    }
}
