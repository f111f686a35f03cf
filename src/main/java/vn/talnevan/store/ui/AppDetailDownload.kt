/*
 * Downloads a package over HTTP into a local file, reports progress to the detail screen, and then
 * hands the finished file to the install step. Every UI call is switched to Dispatchers.Main. The
 * output file is passed by reference, so the function can rename it from the Content-Disposition
 * extension and the caller sees the final path. Both the activity's downloadCancelled flag and
 * coroutine cancellation stop the copy loop.
 */
package vn.talnevan.store.ui

import android.util.Log
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Request
import vn.talnevan.store.api.StoreApi
import vn.talnevan.store.network.StoreHttp
import vn.talnevan.store.util.PackageDownloadNaming

private const val DOWNLOAD_API_KEY = "YOUR_API_KEY"

internal suspend fun CoroutineScope.downloadApp(
    activity: AppDetailActivity,
    urlString: String,
    outFile: Ref.ObjectRef<File>,
    dir: File,
    baseName: String,
    packageType: String,
    detail: StoreApi.AppDetail,
) {
    try {
        // Requesting identity encoding keeps OkHttp from decompressing the body, so contentLength
        // matches the bytes written to disk and the percentages line up.
        val rb = Request.Builder().url(urlString).header("Accept-Encoding", "identity")
        if (DOWNLOAD_API_KEY.isNotEmpty()) {
            rb.header("X-Api-Key", DOWNLOAD_API_KEY)
        }
        val request = rb.get().build()
        StoreHttp.downloadClient.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) {
                withContext(Dispatchers.Main) { activity.showDownloadErrorRetry() }
                // This return exits the whole function, and use still closes the response.
                return
            }
            @Suppress("DEPRECATION")
            val body = resp.body
            if (body == null) {
                withContext(Dispatchers.Main) { activity.showDownloadErrorFromBody() }
                return
            }
            val cd = resp.header("Content-Disposition")
            // When the header yields no extension, the file keeps the name the caller chose.
            val ext = PackageDownloadNaming.fileExtensionFromContentDisposition(cd)
            if (ext != null) {
                val cur = outFile.element
                // The file is renamed only on a mismatch, for example when the current name ends
                // differently from ext; the new name is baseName plus ext in the same dir.
                if (!cur.name.endsWith(ext, ignoreCase = true)) {
                    outFile.element = File(dir, baseName + ext)
                }
            }
            Log.i(
                "AppDetailActivity",
                "download out=${outFile.element.name} package_type=$packageType url=${urlString.take(120)}",
            )
            // This is -1 when the length is unknown, which is why the faster refresh below also
            // requires total > 0.
            val total = body.contentLength()
            var done = 0L
            body.byteStream().use { input ->
                outFile.element.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var len: Int
                    var lastMs = System.currentTimeMillis()
                    var lastDone = 0L
                    while (true) {
                        len = input.read(buf)
                        if (len == -1) break
                        // The flag is checked after the read, so the last chunk read is discarded,
                        // not written.
                        if (activity.downloadCancelled) break
                        // This throws CancellationException, which is handled by the first catch
                        // block.
                        ensureActive()
                        out.write(buf, 0, len)
                        done += len
                        val now = System.currentTimeMillis()
                        val pctForFrame = activity.downloadPercentShown(done, total)
                        // Refresh progress more often once the download is nearly complete.
                        val targetInterval = if (total > 0 && pctForFrame >= 88) 100L else 250L
                        // Progress is throttled; for example, 1,000,000 bytes received over 250 ms
                        // gives dt 0.25 and a speed of 4,000,000 bytes per second.
                        if (now - lastMs >= targetInterval) {
                            val dt = (now - lastMs) / 1000.0
                            val speed = if (dt > 0) ((done - lastDone) / dt).toLong() else 0L
                            lastMs = now
                            lastDone = done
                            // This takes an immutable snapshot of done for the Main-thread lambda.
                            val doneF = done
                            val pPct = activity.downloadPercentShown(doneF, total)
                            withContext(Dispatchers.Main) {
                                activity.updateProgress(total, pPct, speed, doneF)
                            }
                        }
                    }
                    if (!activity.downloadCancelled) {
                        out.flush()
                        val doneF = done
                        withContext(Dispatchers.Main) {
                            activity.updateFinalProgress(doneF, total)
                        }
                    }
                }
            }
        }
        // A cancelled download removes the partial file and resets the UI without showing an
        // error.
        if (activity.downloadCancelled) {
            outFile.element.delete()
            withContext(Dispatchers.Main) { activity.resetDownloadState() }
            return
        }
        // This catches a body that finished but wrote nothing.
        if (!outFile.element.exists() || outFile.element.length() == 0L) {
            withContext(Dispatchers.Main) { activity.showDownloadError() }
            return
        }
        delay(150)
        withContext(Dispatchers.Main) {
            activity.showPreparingInstall(outFile.element, detail)
        }
    } catch (e: CancellationException) {
        if (outFile.element.exists()) outFile.element.delete()
        // NonCancellable: in the cancelled job a plain withContext would throw before the UI is reset.
        withContext(NonCancellable + Dispatchers.Main) { activity.finishDownloadUi() }
        // The exception is rethrown so that cancellation still propagates to the caller's scope.
        throw e
    } catch (e: Exception) {
        // All other exceptions stop here; the partial file is deleted and the error is shown
        // rather than rethrown.
        Log.e("AppDetailActivity", "download", e)
        if (outFile.element.exists()) outFile.element.delete()
        withContext(Dispatchers.Main) { activity.showDownloadError(e) }
    }
}
