package info.velvara.app.platform.update

import android.content.Context
import info.velvara.app.BuildConfig
import info.velvara.app.data.local.SettingsStore
import info.velvara.app.data.update.UpdateInfo
import info.velvara.app.data.update.UpdateRepository
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Controleert op nieuwe versies, downloadt met voortgang en installeert op
 * verzoek.
 */
class UpdateManager(
    private val context: Context,
    private val settings: SettingsStore,
    private val scope: CoroutineScope,
    json: Json,
    /** Server address set for this run (e.g. a local server); null keeps the update hosts. */
    private val baseUrl: String? = null,
) {
    private val repository =
        if (baseUrl != null) UpdateRepository(baseUrl = baseUrl, json = json) else UpdateRepository(json = json)

    /** Losse client met ruimere leestime-out voor de (grote) APK. */
    private val downloadClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    private var downloadJob: Job? = null
    private val checkMutex = Mutex()

    /** Na het terugkeren uit de installer-instellingen: direct installeren. */
    private var awaitingPermission = false

    /** Vóór voltooide download: installeren zodra de download klaar is. */
    private var installAfterDownload = false

    /**
     * Automatische (gedrempelde) controle — maximaal eens per
     * [CHECK_INTERVAL_MS]. Bij een fout volgt de volgende automatische
     * controle pas na [RETRY_INTERVAL_MS]. Meldt alleen iets aan de
     * gebruiker als er iets nieuws is.
     */
    fun checkIfDue() {
        scope.launch { checkInternal(manual = false) }
    }

    /** Handmatige controle — meldt altijd het resultaat. */
    fun check(manual: Boolean = true) {
        scope.launch { checkInternal(manual) }
    }

    private suspend fun checkInternal(manual: Boolean) {
        // tryLock rather than lock: a check that starts while another runs is dropped, not queued,
        // so a double tap never fetches twice.
        if (!checkMutex.tryLock()) return
        try {
            // Geen controle tijdens een lopende download.
            if (_state.value is UpdateState.Downloading) return
            val now = System.currentTimeMillis()
            if (!manual) {
                // Onleesbare voorkeuren: automatische controle overslaan.
                val prefs = runCatching { settings.preferences.first() }.getOrNull() ?: return
                if (now - prefs.lastUpdateCheckAt < CHECK_INTERVAL_MS) return
            }
            _state.value = UpdateState.Checking
            try {
                val info = repository.fetch()
                // Geslaagde controle vastleggen voor het interval.
                runCatching { settings.setLastUpdateCheckAt(now) }

                // Vergelijk met de eigen versiecode.
                if (!info.isNewerThan(BuildConfig.VERSION_CODE)) {
                    // An automatic check that finds nothing newer stays silent and returns to
                    // Idle.
                    _state.value = if (manual) UpdateState.UpToDate else UpdateState.Idle
                    return
                }
                // Lees onverschillig succes/mislukking: facultatief mag als "niet
                // overgeslagen" worden behandeld, verplicht wordt nooit overgeslagen.
                val prefs = runCatching { settings.preferences.first() }.getOrNull()
                // A manual check always shows the update. A mandatory update is never skipped.
                // Unreadable preferences give null here, so the update counts as not skipped.
                val skipped = !manual &&
                    !info.mandatory &&
                    prefs?.skippedUpdateVersionCode == info.versionCode
                _state.value = if (skipped) UpdateState.Idle else UpdateState.Available(info)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope is not reported to the user as a failed
                // check.
                throw e
            } catch (e: Throwable) {
                // Bij een fout: volgende automatische controle pas na RETRY_INTERVAL_MS.
                runCatching { settings.setLastUpdateCheckAt(now - CHECK_INTERVAL_MS + RETRY_INTERVAL_MS) }
                _state.value = if (manual) {
                    UpdateState.Error(e.message ?: "Controleren op updates is mislukt.")
                } else {
                    UpdateState.Idle
                }
            }
        } finally {
            // Released in finally so the early returns and any thrown error all leave the mutex
            // free for the next check.
            checkMutex.unlock()
        }
    }

    /** Start de download en installeer daarna. */
    fun installUpdate() {
        // Only states that carry an UpdateInfo can start an install. Idle, Checking and UpToDate
        // do nothing.
        val info = currentInfo() ?: return
        if (!ApkInstaller.canInstall(context)) {
            // Set so that onResume continues with the download once the user returns from the
            // settings.
            awaitingPermission = true
            installAfterDownload = false
            _state.value = UpdateState.NeedsPermission(info)
            ApkInstaller.openInstallSettings(context)
            return
        }
        awaitingPermission = false
        startDownload(installAfter = true)
    }

    /** Aanroepen vanuit onResume — vervolgt na "Toestaan" in de installer-instellingen. */
    fun onResume() {
        if (!awaitingPermission) return
        // If permission is still not granted, the flag stays set and the next resume tries again.
        if (!ApkInstaller.canInstall(context)) return
        awaitingPermission = false
        startDownload(installAfter = true)
    }

    private fun startDownload(installAfter: Boolean) {
        val info = currentInfo() ?: return
        // Nooit twee parallelle downloads (bv. bij een snelle dubbeltik).
        if (downloadJob?.isActive == true) return
        installAfterDownload = installAfter
        downloadJob = scope.launch {
            _state.value = UpdateState.Downloading(info, 0f)
            try {
                val file = withContext(Dispatchers.IO) { downloadFile(info) }
                _state.value = UpdateState.Ready(info, file)
                // Read only after the download ends. cancelDownload and skip clear this flag,
                // which prevents an install the user no longer wants.
                if (installAfterDownload) {
                    installAfterDownload = false
                    // install() depends on the Ready state that was set just above.
                    install()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                installAfterDownload = false
                _state.value = UpdateState.Error(
                    e.message ?: "Downloaden is mislukt.",
                    info = info,
                )
            }
        }
    }

    /** Annuleer een lopende download; terug naar [UpdateState.Available]. */
    fun cancelDownload() {
        val downloading = _state.value as? UpdateState.Downloading ?: return
        // Alleen terug naar een nieuw aanbod als er een info-object is.
        val info = downloading.info ?: return
        downloadJob?.cancel()
        downloadJob = null
        installAfterDownload = false
        _state.value = UpdateState.Available(info)
    }

    /** Installeer een reeds gedownloade update. */
    fun install() {
        val ready = _state.value as? UpdateState.Ready ?: return
        val info = ready.info
        // Started keeps the Ready state with the same file, so the user can start the install
        // again.
        when (val result = ApkInstaller.install(context, ready.file)) {
            is ApkInstaller.Result.Started -> _state.value = UpdateState.Ready(info, ready.file)
            is ApkInstaller.Result.Failed -> _state.value = UpdateState.Error(result.message, info)
            is ApkInstaller.Result.NeedsPermission -> {
                awaitingPermission = true
                ApkInstaller.openInstallSettings(context)
                _state.value = UpdateState.NeedsPermission(info)
            }
        }
    }

    /** Open de installer-instellingen. */
    fun openInstallSettings() {
        ApkInstaller.openInstallSettings(context)
    }

    /** Dit versienummer niet meer aanbieden (voorkeur opgeslagen). Facultatief. */
    fun skip() {
        val available = _state.value as? UpdateState.Available ?: return
        // Een verplichte update kan nooit worden overgeslagen.
        if (available.info.mandatory) return
        awaitingPermission = false
        installAfterDownload = false
        // Written in the background. The dialog closes immediately, whether or not the write
        // succeeds.
        scope.launch {
            // Een schrijffout wordt genegeerd.
            runCatching { settings.setSkippedUpdateVersionCode(available.info.versionCode) }
        }
        _state.value = UpdateState.Idle
    }

    /** Sluit de dialoog (niet bij een lopende download). */
    fun dismiss() {
        // Ignored while downloading; only cancelDownload ends that state.
        if (_state.value is UpdateState.Downloading) return
        awaitingPermission = false
        installAfterDownload = false
        _state.value = UpdateState.Idle
    }

    private fun currentInfo(): UpdateInfo? = when (val s = _state.value) {
        is UpdateState.Available -> s.info
        is UpdateState.Downloading -> s.info
        is UpdateState.Ready -> s.info
        is UpdateState.NeedsPermission -> s.info
        is UpdateState.Error -> s.info
        else -> null
    }

    private suspend fun downloadFile(info: UpdateInfo): File {
        val url = info.resolvedApkUrl(baseUrl ?: "https://updates.example/")
        val request = Request.Builder().url(url).build()
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        // Uniek wisselbestand per downloadpoging.
        val partFile = File(dir, "velvara-${info.versionCode}-${System.nanoTime()}.apk.part")
        val finalFile = File(dir, "velvara-${info.versionCode}.apk")
        // Eerdere download van deze versie meteen weggooien.
        finalFile.takeIf { it.exists() }?.delete()
        // Verouderde mislukte downloads (>24 uur) opruimen.
        dir.listFiles { f -> f.name.endsWith(".part") && System.currentTimeMillis() - f.lastModified() > 24 * 60 * 60 * 1000L }
            ?.forEach { runCatching { it.delete() } }
        // Alleen een positieve metadata-grootte telt (0 = onbekend).
        val expectedSize = info.sizeBytes?.takeIf { it > 0 }
        // De digest wordt tijdens het schrijven opgebouwd (één pass) en vóór
        // de hernoem naar het finale pad gecontroleerd.
        val digest = MessageDigest.getInstance("SHA-256")
        // execute() blocks; the caller runs this on Dispatchers.IO.
        downloadClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("Download mislukt (${response.code})")
            val body = response.body ?: error("Geen download ontvangen")
            // The metadata size wins over Content-Length. If both are unknown, total is null and
            // the progress stays at 0f until the download finishes.
            val total = expectedSize ?: body.contentLength().takeIf { it > 0 }
            body.byteStream().use { input ->
                // Schrijven naar een wisselbestand; pas na controle hernoemd.
                partFile.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var done = 0L
                    var lastPercent = -1
                    while (true) {
                        // A blocking read cannot be cancelled directly. Checking once per 64 KiB
                        // buffer makes cancelDownload stop the loop at the next block.
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        // Hash in dezelfde pass (geen extra leespas).
                        digest.update(buffer, 0, read)
                        done += read
                        if (total != null && total > 0) {
                            // For example, 5 MB done of 20 MB gives 25. The clamp keeps the value
                            // at 100 or below when the server sends more bytes than the size it
                            // announced.
                            val percent = (done * 100 / total).toInt().coerceIn(0, 100)
                            // A new state is only emitted when the whole percentage changes, so
                            // there are at most 101 updates per download.
                            if (percent != lastPercent) {
                                lastPercent = percent
                                // A cancel that lands during a blocking read keeps its Available state.
                                _state.update { if (coroutineContext.isActive) UpdateState.Downloading(info, percent / 100f) else it }
                            }
                        }
                    }
                }
            }
            // De bestandsgrootte moet exact overeenkomen met de metadata als
            // die bekend is.
            if (expectedSize != null && partFile.length() != expectedSize) {
                partFile.delete()
                error("De download is niet compleet.")
            }
        }
        // Lowercase hex, two characters per byte, so 64 characters for SHA-256. The trim and
        // ignoreCase below also accept uppercase or padded metadata.
        val actual = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        if (!actual.equals(info.sha256.trim(), ignoreCase = true)) {
            // Beschadigd: gooi het wisselbestand weg en geef de gebruiker
            // een heldere melding ipv een onduidelijke installatiefout.
            partFile.delete()
            error("De download is beschadigd (controlegetal klopt niet).")
        }
        // Hash klopt: pas nu naar het finale pad.
        if (!partFile.renameTo(finalFile)) {
            // renameTo can fail, for example when the target cannot be replaced. Copying with
            // overwrite gives the same final file.
            partFile.copyTo(finalFile, overwrite = true)
            partFile.delete()
        }
        return finalFile
    }

    private companion object {
        /** Minimaal tussen twee (automatische) controles (1 minuut). */
        const val CHECK_INTERVAL_MS = 60_000L

        /** Cooldown na een mislukte controle (1 uur). */
        const val RETRY_INTERVAL_MS = 60L * 60 * 1000
    }
}
