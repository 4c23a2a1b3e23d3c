package com.belmevo.app.ui.chat

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.SubscriptionRepository
import com.belmevo.app.ui.computer.ComputerImageStaging
import com.belmevo.app.util.L10n
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val cloudApi = QuanemexCloudAPI(application)
    private val subscriptions = SubscriptionRepository.get(application)
    /** Current connection mode */
    val connectionMode: StateFlow<String> = flow {
        // Holds "cloud" until the first mode is emitted.
        cloudApi.getConnectionMode().collect { emit(it) }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, "cloud")

    private val _activeSessionKey = MutableStateFlow("")

    private val _pendingAttachments = MutableStateFlow<List<PendingAttachment>>(emptyList())

    /** Error message shown in the composer, or null when there is none. */
    private val _composerError = MutableStateFlow<String?>(null)

    private val waitingSendIds = ObservedIdSet()

    companion object {
        private const val TAG = "ChatViewModel"
        // 52,428,800 bytes; only strictly larger files are rejected.
        private const val MAX_ATTACHMENT_SIZE_BYTES = 50 * 1024 * 1024
    }

    /** Reads [uri] into a pending attachment and starts its upload. The account, connection
     * mode and session are captured first and checked again after reading; the result is the
     * attachment id, or null when the attachment is dropped. */
    fun addAttachmentFromUri(uri: Uri, limit: Int, computerImages: Boolean): Deferred<String?> {
        val account = subscriptions.state.value.account
        val mode = connectionMode.value
        val sessionKey = _activeSessionKey.value
        // Without a user id nothing is launched and the result is already complete with null.
        if (account.userId == null) return CompletableDeferred(null)
        return viewModelScope.async {
            // Early check to skip the read when already full; rechecked after reading because
            // other calls run concurrently.
            if (_pendingAttachments.value.size >= limit) return@async null
            val cr = getApplication<Application>().contentResolver
            var mediaType = cr.getType(uri) ?: "application/octet-stream"
            var filename = queryDisplayName(uri) ?: "file_${UUID.randomUUID().toString().take(8)}"
            val originalBytes = try {
                withContext(Dispatchers.IO) { cr.readUriBytes(uri) }
            } catch (e: Exception) {
                Log.w(TAG, "addAttachmentFromUri read failed: ${e.message}")
                null
            } ?: return@async null
            // Reading suspends on the IO dispatcher, so the account, mode, session and count may
            // have changed. A stale result is zeroed and dropped rather than attached to the new
            // context.
            val accountStale = account != subscriptions.state.value.account
            val contextStale = mode != connectionMode.value || sessionKey != _activeSessionKey.value
            val capacityReached = _pendingAttachments.value.size >= limit
            if (accountStale || contextStale || capacityReached) {
                originalBytes.fill(0)
                return@async null
            }
            if (originalBytes.size > MAX_ATTACHMENT_SIZE_BYTES) {
                // Integer division truncates: 52,428,801 bytes reports as 50.
                val sizeMB = originalBytes.size / (1024 * 1024)
                _composerError.value = String.format(L10n.chatFileTooLarge, sizeMB)
                // Launched separately so this attachment returns null without waiting for the
                // error to clear.
                viewModelScope.launch { dismissComposerErrorLater() }
                return@async null
            }
            val bytes = if (computerImages && ComputerImageStaging.needsJpeg(mediaType, filename)) {
                val jpeg = withContext(Dispatchers.Default) { jpegFromPhoto(originalBytes) }
                // The original bytes are zeroed whether or not conversion succeeded.
                originalBytes.fill(0)
                if (jpeg == null) {
                    _composerError.value = if (L10n.isZh) "这张照片无法转换，请换一张。" else "This photo can't be converted. Try another one."
                    return@async null
                }
                filename = ComputerImageStaging.jpegName(filename)
                mediaType = "image/jpeg"
                jpeg
            } else {
                originalBytes
            }
            // Conversion suspended again, so account and capacity are checked once more. Mode and
            // session are not rechecked here.
            val accountStaleAfterRead = account != subscriptions.state.value.account
            val capacityReachedAfterRead = _pendingAttachments.value.size >= limit
            if (accountStaleAfterRead || capacityReachedAfterRead) {
                bytes.fill(0)
                return@async null
            }
            val pixelSize = if (mediaType.startsWith("image/")) {
                withContext(Dispatchers.Default) { bytes.readImageSize() }
            } else null
            val attachment = PendingAttachment(
                filename = filename,
                mediaType = mediaType,
                bytes = bytes,
                owner = account,
                mediaWidth = pixelSize?.first,
                mediaHeight = pixelSize?.second
            )
            // Must precede the upload call, which looks the attachment up by id and silently
            // returns if it is not in the list yet.
            _pendingAttachments.value = _pendingAttachments.value + attachment
            uploadPendingAttachment(attachment.id)
            attachment.id
        }
    }

    private fun jpegFromPhoto(bytes: ByteArray): ByteArray? = runCatching {
        val image = if (Build.VERSION.SDK_INT >= 28) {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(bytes))) { decoder, info, _ ->
                val size = ComputerImageStaging.scaledSize(info.size.width, info.size.height)
                decoder.setTargetSize(size.first, size.second)
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } else {
            // Inside the inline runCatching this returns null from jpegFromPhoto itself, so an
            // undecodable photo yields null.
            val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            val size = ComputerImageStaging.scaledSize(decoded.width, decoded.height)
            // An image already at the target size is reused; otherwise the scaled copy replaces it
            // and the decoded original is recycled.
            if (size.first == decoded.width && size.second == decoded.height) decoded
            else Bitmap.createScaledBitmap(decoded, size.first, size.second, true).also { decoded.recycle() }
        }
        try {
            ByteArrayOutputStream().use { out ->
                if (!image.compress(Bitmap.CompressFormat.JPEG, 70, out)) return null
                out.toByteArray()
            }
        } finally {
            image.recycle()
        }
    }.getOrNull()

    fun getUnsentWaitingIds(): StateFlow<Set<String>> = waitingSendIds.ids

    // ── Phone → Cloud upload (eager, on pick) ──

    private val pickUploads = mutableMapOf<String, Deferred<String?>>()

    private fun uploadPendingAttachment(attachmentId: String) {
        val attachment = _pendingAttachments.value.firstOrNull { it.id == attachmentId } ?: return
        val owner = attachment.owner
        if (owner != subscriptions.state.value.account) return
        val deferred = viewModelScope.async {
            try {
                val result = cloudApi.uploadMedia(attachment.bytes, attachment.filename, attachment.mediaType, owner)
                // A result arriving after an account switch is discarded, leaving the attachment
                // untouched.
                if (owner != subscriptions.state.value.account) return@async null
                patchAttachment(attachmentId) { it.copy(cloudUrl = result.url, uploading = false, uploadFailed = false) }
                result.url
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Skip the failure update when the account changed while the upload was running.
                if (owner != subscriptions.state.value.account) return@async null
                Log.w(TAG, "uploadPendingAttachment failed: ${e.message}")
                patchAttachment(attachmentId) { it.copy(uploading = false, uploadFailed = true) }
                null
            }
        }
        // A later upload for the same id replaces the stored deferred.
        pickUploads[attachmentId] = deferred
    }

}
