package com.dalbelor.cloud.data

import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * The cloud server's HTTP API. Paths are relative to the server address, folder paths are
 * "a/b" with no leading slash ("" is the root), times are Unix seconds.
 */
interface CloudApi {
    // ---- Account ----
    @POST("api/auth/login")
    suspend fun login(@Body request: LoginRequest): TokenResponse

    @POST("api/auth/register")
    suspend fun register(@Body request: RegisterRequest): RegisterResponse

    @POST("api/auth/change-password")
    suspend fun changePassword(@Body request: ChangePasswordRequest)

    @GET("api/usage")
    suspend fun usage(): UsageResponse

    // ---- Files ----
    @GET("api/files")
    suspend fun list(@Query("path") path: String): ListResponse

    @POST("api/files/mkdir")
    suspend fun mkdir(@Body request: MkdirRequest)

    /** Moves the file or folder into the trash. */
    @DELETE("api/files")
    suspend fun delete(@Query("path") path: String)

    /** Stores the part's file under its file name in the folder [path]. */
    @Multipart
    @POST("api/files/upload")
    suspend fun upload(@Query("path") path: String, @Part file: MultipartBody.Part)

    @Streaming
    @GET("api/files/download")
    suspend fun download(@Query("path") path: String): ResponseBody

    @GET("api/media")
    suspend fun galleryMedia(): List<GalleryMedia>

    /** An address that serves the file's bytes without the bearer token. */
    @GET("api/files/stream-link")
    suspend fun streamLink(@Query("path") path: String): LinkResponse

    // ---- Shares ----
    @POST("api/shares")
    suspend fun createShare(@Body request: ShareRequest): SharedLink

    @GET("api/shares")
    suspend fun listShares(): List<SharedLink>

    @DELETE("api/shares/{id}")
    suspend fun revokeShare(@Path("id") id: Int)

    @POST("api/shares/revoke-all")
    suspend fun revokeAllShares(): RevokeResult

    @POST("api/shares/revoke-folder")
    suspend fun revokeFolderShares(@Body request: RevokeFolderRequest): RevokeResult

    // ---- Photo auto-upload ----
    @GET("api/photos/sync-state")
    suspend fun photoSyncState(): PhotoSyncState

    /** Stores the photo under Upload/<year>/<month name>/ by its capture time [takenAt]. */
    @Multipart
    @POST("api/photos/upload")
    suspend fun uploadPhoto(@Query("taken_at") takenAt: Long, @Part file: MultipartBody.Part): PhotoUploadResponse

    @GET("api/photos/orientation")
    suspend fun photoOrientation(@Query("path") path: String): PhotoOrientationUpdate

    @PUT("api/photos/orientation")
    suspend fun setPhotoOrientation(@Body update: PhotoOrientationUpdate)

    // ---- Two-factor ----
    @GET("api/2fa/status")
    suspend fun twoFactorStatus(): TwoFactorStatus

    @POST("api/2fa/setup")
    suspend fun twoFactorSetup(): TwoFactorSetup

    @POST("api/2fa/enable")
    suspend fun twoFactorEnable(@Body request: TwoFactorCode): RecoveryCodesResponse

    @POST("api/2fa/disable")
    suspend fun twoFactorDisable(@Body request: TwoFactorDisable)

    /** New recovery codes; needs the password and a current code, like disabling. */
    @POST("api/2fa/recovery-codes")
    suspend fun twoFactorRegenerate(@Body request: TwoFactorDisable): RecoveryCodesResponse

    // ---- Recovery ----
    @GET("api/trash")
    suspend fun trash(): List<TrashEntry>

    /** mode: "to_root" puts the item back in the root, "overwrite" at its old path over what is there. */
    @POST("api/trash/restore")
    suspend fun restoreTrash(@Query("path") path: String, @Query("mode") mode: String)

    /** Deletes the trashed item for good; with no path, empties the whole trash. */
    @DELETE("api/trash")
    suspend fun purgeTrash(@Query("path") path: String? = null)

    @GET("api/search")
    suspend fun search(@Query("q") query: String): List<SearchEntry>

    @GET("api/disk")
    suspend fun diskStatus(): DiskStatus
}
