/*
 * Holds the Compose-observable state for a cloud-storage client and turns user actions into calls
 * on the server API. Stored Prefs values seed the fields at construction. Each settings setter
 * writes Prefs first and then copies the value into its observable field. Most auth and file
 * actions run through launchOp, which sets busy, clears error, turns failures into messages and
 * logs out on a 401 during a session. Listings always pass through load, so path and entries show
 * what the server returned.
 */
package com.dalbelor.cloud

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalbelor.cloud.data.ApiClient
import com.dalbelor.cloud.data.ChangePasswordRequest
import com.dalbelor.cloud.data.CloudApi
import com.dalbelor.cloud.data.FileItem
import com.dalbelor.cloud.data.GalleryMedia
import com.dalbelor.cloud.data.LoginRequest
import com.dalbelor.cloud.data.MkdirRequest
import com.dalbelor.cloud.data.PhotoOrientationUpdate
import com.dalbelor.cloud.data.Prefs
import com.dalbelor.cloud.data.RegisterRequest
import com.dalbelor.cloud.data.ShareRequest
import com.dalbelor.cloud.data.UsageResponse
import com.dalbelor.cloud.data.joinPath
import com.dalbelor.cloud.data.normalizeUrl
import com.dalbelor.cloud.data.queryDisplayName
import com.dalbelor.cloud.data.toUserMessage
import com.dalbelor.cloud.sync.SyncScheduler
import com.dalbelor.cloud.sync.SyncState
import com.dalbelor.cloud.sync.UriRequestBody
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import retrofit2.HttpException

class MainViewModel(app: Application) : AndroidViewModel(app) {
    val prefs = Prefs(app)

    // Экран (авторизация / облако)
    var loggedIn by mutableStateOf(prefs.token != null)
        internal set
    var username by mutableStateOf(prefs.username ?: "")
        internal set
    var serverUrl by mutableStateOf(prefs.serverUrl)
        private set
    var busy by mutableStateOf(false)
        private set
    /**
     * error and info have public setters so the UI can dismiss them. launchOp clears error at the
     * start of every operation but leaves info alone.
     */
    var error by mutableStateOf<String?>(null)
    var info by mutableStateOf<String?>(null)

    // Файловый менеджер
    var path by mutableStateOf("")
        internal set
    var entries by mutableStateOf<List<FileItem>>(emptyList())
        internal set

    /** Медиа галереи, отсортированные по дате изменения (новые первыми). */
    var chronologicalMedia by mutableStateOf<List<GalleryMedia>>(emptyList())
        private set
    var usage by mutableStateOf<UsageResponse?>(null)
        internal set
    var passwordChangeRequired by mutableStateOf(false)
        internal set

    // Автозагрузка + периодическая синхронизация
    var autoUpload by mutableStateOf(prefs.autoUpload)
        private set
    var syncMode by mutableStateOf(prefs.syncMode); private set
    var syncIntervalMinutes by mutableStateOf(prefs.syncIntervalMinutes); private set
    var wifiOnly by mutableStateOf(prefs.wifiOnly); private set
    var uploadVideos by mutableStateOf(prefs.uploadVideos); private set
    var uploadExisting by mutableStateOf(prefs.uploadExisting); private set
    /**
     * Restores the last sync status so the UI can show it before any new sync runs.
     */
    init { if (prefs.lastSync.isNotEmpty()) SyncState.text.value = prefs.lastSync }

    /**
     * The server returns a relative url that is joined to the stored base by plain concatenation,
     * with no separator. Errors reach the caller because this does not use launchOp.
     */
    suspend fun shareUrl(path: String, archive: Boolean): String {
        val api = ApiClient.get(getApplication())
        val share = api.createShare(ShareRequest(path, mode = if (archive) "zip" else "browse"))
        return prefs.serverUrl + share.url
    }

    suspend fun mediaUrl(path: String): String {
        val api = ApiClient.get(getApplication())
        val link = api.streamLink(path)
        return prefs.serverUrl + link.url
    }

    suspend fun getPhotoOrientation(path: String): Int = api().photoOrientation(path).degrees

    suspend fun setPhotoOrientation(path: String, degrees: Int) =
        api().setPhotoOrientation(PhotoOrientationUpdate(path, degrees))

    fun loadChronologicalMedia() {
        viewModelScope.launch {
            try {
                val items = api().galleryMedia()
                // Newest first, ordered by the modified field.
                chronologicalMedia = items.sortedByDescending { it.modified }
            } catch (e: Exception) {
                // This path does not go through launchOp, so busy stays unchanged and a 401 only
                // shows a message instead of logging out.
                error = toUserMessage(e)
            }
        }
    }

    internal fun api(): CloudApi = ApiClient.get(getApplication())

    /**
     * Runs one user operation in viewModelScope and reports its failures through error instead of
     * throwing.
     */
    private fun launchOp(block: suspend () -> Unit) {
        viewModelScope.launch {
            busy = true
            error = null
            try {
                block()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled scope does not show up as a user-visible
                // error.
                throw e
            } catch (e: Exception) {
                error = toUserMessage(e)
                // 401 при активной сессии — выходим на экран входа.
                if (e is HttpException && e.code() == 401 && loggedIn) {
                    logout()
                    error = "Сессия истекла — войдите снова"
                }
            } finally {
                busy = false
            }
        }
    }

    // ---- Авторизация ----
    fun authenticate(server: String, user: String, pass: String, register: Boolean, otp: String = "") {
        val base = normalizeUrl(server)
        // Both checks return before any state changes. The URL check runs first.
        if (base.toHttpUrlOrNull() == null) { error = "Некорректный адрес сервера"; return }
        if (user.isBlank() || pass.isBlank()) { error = "Введите логин и пароль"; return }

        info = null
        // The base is saved before the request, so it stays stored even if login or registration
        // then fails.
        prefs.serverUrl = base
        serverUrl = base
        launchOp {
            if (register) {
                val response = api().register(RegisterRequest(user.trim(), pass))
                // Registration does not sign in. It only shows the server's detail, or a default
                // notice when detail is null.
                info = response.detail ?: "Заявка отправлена. Дождитесь подтверждения администратором."
            } else {
                // A blank OTP is sent as null rather than as an empty string.
                val tokenResponse = api().login(LoginRequest(user.trim(), pass, otp.takeIf { it.isNotBlank() }))
                prefs.token = tokenResponse.accessToken
                prefs.username = tokenResponse.username
                username = tokenResponse.username
                passwordChangeRequired = tokenResponse.passwordChangeRequired
                // The token is stored even when a password change is pending. Only the observable
                // loggedIn flag holds the user on the change screen.
                loggedIn = !tokenResponse.passwordChangeRequired
                // Сбрасываем состояние файлового менеджера от предыдущей сессии.
                path = ""; entries = emptyList()
            }
        }
    }

    fun changeTemporaryPassword(current: String, replacement: String) {
        // Passwords shorter than 12 characters are rejected here, before any request is made.
        if (replacement.length < 12) { error = "Новый пароль должен содержать не менее 12 символов"; return }
        launchOp {
            api().changePassword(ChangePasswordRequest(current, replacement))
            passwordChangeRequired = false
            loggedIn = true
            info = "Пароль изменён"
        }
    }

    fun logout() {
        prefs.logout()
        // Scheduling is recomputed from the prefs that were just cleared. launchOp also calls this
        // after a 401, so it must not throw.
        SyncScheduler.apply(getApplication(), prefs)
        loggedIn = false
        path = ""; entries = emptyList(); usage = null; autoUpload = false
    }

    // ---- Файловый менеджер ----
    internal suspend fun load(target: String) {
        val r = api().list(target)
        // Takes the path from the response rather than from target, so the state follows whatever
        // path the server reports.
        path = r.path
        entries = r.items
    }

    fun refresh() = launchOp { load(path) }
    fun open(name: String) = launchOp { load(joinPath(path, name)) }
    /**
     * Goes to the parent path. For example, "a/b" becomes "a", and "a" becomes "" (the root).
     */
    fun up() = launchOp { load(path.substringBeforeLast('/', "")) }
    fun mkdir(name: String) = launchOp { api().mkdir(MkdirRequest(joinPath(path, name.trim()))); load(path) }
    fun delete(item: FileItem, chronological: Boolean = false) = deleteSelected(listOf(item.name), chronological)

    fun deleteSelected(names: List<String>, chronological: Boolean = false) =
        launchOp {
            // In chronological mode the names are already root-relative paths, so they are joined
            // to "" instead of the current folder.
            val basePath = if (chronological) "" else path
            // Deletes run one after another. If one fails, the rest are skipped, along with the
            // reload and the usage refresh.
            names.forEach { name -> api().delete(joinPath(basePath, name)) }
            if (chronological) loadChronologicalMedia() else load(path)
            usage = api().usage()
        }

    fun upload(uris: List<Uri>) = launchOp {
        val context = getApplication<Application>()
        // Uploads run one by one into the current folder. For 3 files, info reads "Загрузка 2 из
        // 3" during the second. A failure stops the remaining uploads.
        uris.forEachIndexed { index, uri ->
            val name = queryDisplayName(context, uri)
            info = "Загрузка ${index + 1} из ${uris.size}: $name"
            // If the resolver reports no type, the part is sent with a null media type.
            val mime = context.contentResolver.getType(uri)?.toMediaTypeOrNull()
            api().upload(path, MultipartBody.Part.createFormData("file", name, UriRequestBody(context, uri, mime)))
        }
        info = "Загружено файлов: ${uris.size}"
        load(path)
        usage = api().usage()
    }

    fun download(item: FileItem, destination: Uri, chronological: Boolean = false) = launchOp {
        val context = getApplication<Application>()
        info = "Скачивание: ${item.name}"
        withContext(Dispatchers.IO) {
            // The response body and the output stream are both closed by use, even when the copy
            // throws. This runs on the IO dispatcher.
            api().download(joinPath(if (chronological) "" else path, item.name)).use { body ->
                val stream = context.contentResolver.openOutputStream(destination)
                    ?: throw IOException("Не удалось открыть файл для записи")
                stream.use { output -> body.byteStream().copyTo(output) }
            }
        }
        info = "Сохранено: ${item.name}"
    }

    fun loadUsage() {
        viewModelScope.launch {
            // Failures are swallowed. usage keeps its previous value, and busy and error are not
            // touched.
            runCatching { usage = api().usage() }
        }
    }

    // ---- Автозагрузка + периодическая синхронизация ----
    private fun nowSec() = System.currentTimeMillis() / 1000

    fun updateAutoUpload(value: Boolean) {
        // При первом включении фиксируем нижнюю границу синхронизации
        // (0 — загружать и уже имеющиеся медиа).
        if (value && prefs.syncSince < 0) {
            prefs.syncSince = if (prefs.uploadExisting) 0L else nowSec()
        }
        prefs.autoUpload = value
        autoUpload = value
        SyncScheduler.apply(getApplication(), prefs)
        // In "available" mode, turning the option on also starts a sync right away.
        if (value && prefs.syncMode == "available") SyncScheduler.syncNow(getApplication(), prefs)
    }
    fun updateSyncMode(value: String) {
        // Unknown modes are ignored without any message.
        if (value !in listOf("manual", "periodic", "available")) return
        prefs.syncMode = value
        syncMode = value
        SyncScheduler.apply(getApplication(), prefs)
    }
    fun updateSyncInterval(value: Long) {
        // The field copies the value read back from Prefs, not the argument, so it shows what is
        // actually stored.
        prefs.syncIntervalMinutes = value; syncIntervalMinutes = prefs.syncIntervalMinutes
        SyncScheduler.apply(getApplication(), prefs)
    }
    fun updateWifiOnly(value: Boolean) { prefs.wifiOnly = value; wifiOnly = value; SyncScheduler.apply(getApplication(), prefs) }
    /**
     * Unlike the other setters, this one does not call SyncScheduler.apply.
     */
    fun updateUploadVideos(value: Boolean) { prefs.uploadVideos = value; uploadVideos = value }
    fun updateUploadExisting(value: Boolean) {
        prefs.uploadExisting = value; uploadExisting = value
        // При переключении пересчитываем нижнюю границу синхронизации.
        prefs.syncSince = if (value) 0L else nowSec()
    }
    /**
     * Runs outside launchOp, so busy is unchanged and scheduling errors are not caught here.
     */
    fun syncNow() { info = ""; SyncScheduler.syncNow(getApplication(), prefs) }

}
