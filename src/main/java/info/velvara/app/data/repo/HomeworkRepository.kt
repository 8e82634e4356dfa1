/*
 * Exposes the homework endpoints of VelvaraApi, with each call wrapped in safeApi. Optional date
 * bounds become ISO strings, and responses are reduced to a done flag, a message or the raw DTO.
 * The only state is the api reference, so calls need no order.
 */
package info.velvara.app.data.repo

import info.velvara.app.data.api.VelvaraApi
import info.velvara.app.data.api.dto.HomeworkConfirmItem
import info.velvara.app.data.api.dto.HomeworkConfirmRequest
import info.velvara.app.data.api.dto.HomeworkDoneRequest
import info.velvara.app.data.api.dto.HomeworkResponse
import info.velvara.app.data.api.dto.HomeworkShareRequest
import info.velvara.app.data.api.dto.HomeworkShareResponse
import info.velvara.app.data.api.safeApi
import java.time.LocalDate
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class HomeworkRepository(private val api: VelvaraApi) {
    /**
     * A null bound is passed on as null. A set bound is sent as LocalDate's yyyy-MM-dd text.
     */
    suspend fun load(from: LocalDate? = null, to: LocalDate? = null): HomeworkResponse =
        safeApi {
            api.homework(from?.toString(), to?.toString())
        }

    /**
     * The result is the done flag that the server sends back, which may differ from the requested
     * value.
     */
    suspend fun setDone(
        id: Int,
        done: Boolean,
    ): Boolean = safeApi { api.setHomeworkDone(id, HomeworkDoneRequest(done)) }.done

    suspend fun confirmBringItem(
        date: String,
        name: String,
        status: String,
    ): String =
        safeApi {
            // Wraps one item in a single-element list, so each call confirms just that item for
            // the given date.
            api.confirmHomework(
                HomeworkConfirmRequest(
                    date,
                    listOf(HomeworkConfirmItem(name, status)),
                ),
            )
        }.message ?: "Meeneemlijst bijgewerkt."

    /** Uploads the appointment-list PDF; a null server message falls back to a fixed text. */
    suspend fun importPdf(pdf: ByteArray): String =
        safeApi {
            // The bytes go in form field "pdfFile" under a fixed file name, typed application/pdf.
            val part = MultipartBody.Part.createFormData("pdfFile", "afsprakenlijst.pdf", pdf.toRequestBody("application/pdf".toMediaType()))
            api.uploadHomeworkPdf(part)
        }.message ?: "Afsprakenlijst geïmporteerd."

    suspend fun setShared(enabled: Boolean): HomeworkShareResponse =
        safeApi {
            api.setHomeworkSharing(HomeworkShareRequest(enabled))
        }
}
