/*
 * Stores, uploads, lists and applies parametric-EQ presets, which are kept as JSON arrays in two
 * app-private folders: one for presets saved on the device and one for presets fetched from the
 * server by UUID. Saving builds the JSON from the editor bands, always writes it locally, and can
 * also upload it through a signed upload policy before registering it with the server API.
 * Applying reads a stored file back into an internal profile and sends it over USB as parallel
 * arrays, while matching reads the device's current EQ and compares it within tolerances against
 * every stored file. Each change to the stored files increments a shared revision counter.
 */
package com.lanroza.link.network

import android.content.Context
import com.lanroza.link.R
import com.lanroza.link.auth.LanroZaUserApi
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.ui.models.eq.EqBand
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

object LanroZaPeqApi {
    private const val FILE_GROUP_PEQ_CONFIG = "peq-config-file"
    /**
     * Sent as a query string value, so it is kept as text; it limits each server listing to one
     * page of this size.
     */
    private const val PAGE_SIZE = "100"
    private const val LOCAL_DIR_NAME = "peq-configs"
    private const val DOWNLOADED_DIR_NAME = "peq-downloads"
    private const val DEFAULT_MIME_TYPE = "text/plain; charset=utf-8"
    /**
     * Band indexes accepted from a file run from 0 to 7 inclusive, so eight bands; any other index
     * is dropped while parsing.
     */
    private const val PEQ_BAND_MIN_INDEX = 0
    private const val PEQ_BAND_MAX_INDEX = 7
    /**
     * Filter type codes outside 1..5 are replaced with 2 while parsing.
     */
    private const val PEQ_FILTER_MIN = 1
    private const val PEQ_FILTER_MAX = 5
    /**
     * Increases by one after every change to stored or remote presets, so collectors can reload
     * their lists when it moves; the value itself has no meaning beyond being new.
     */
    private val _libraryRevision = MutableStateFlow(0L)
    val libraryRevision: StateFlow<Long> = _libraryRevision.asStateFlow()

    /**
     * The local file is written before any network call, so a preset is kept on the device even
     * when the product lookup, upload or registration later throws.
     */
    suspend fun saveConfig(
        context: Context,
        title: String,
        description: String,
        deviceModel: String,
        bands: List<EqBand>,
        preampGainDb: Float,
        uploadToCloud: Boolean
    ): LanroZaSavedPeqConfig {
        val normalizedTitle = normalizeTitle(title)
        val content = buildPeqFileContent(bands, preampGainDb)
        val localFile = writeLocalConfig(context, normalizedTitle, content)
        if (!uploadToCloud) {
            notifyLibraryChanged()
            return LanroZaSavedPeqConfig(localFile = localFile)
        }

        // A cloud save needs the server's product record for this model; if no product is found it
        // stops here, after the local copy already exists.
        val product = LanroZaCatalogApi.findProductByModel(deviceModel)
            ?: throw IllegalStateException(context.getString(R.string.eq_direct_save_product_not_found))
        // The policy response supplies the upload URL, optional upload headers and the storage key
        // read below; the local file name is reused as the remote file name.
        val policy = createUploadPolicy(
            context = context,
            fileName = localFile.name
        )
        uploadTextFile(
            context = context,
            uploadUrl = policy.optString("uploadUrl"),
            uploadHeaders = policy.optJSONObject("uploadHeaders"),
            content = content
        )

        // The storage key is what the server record points to, so without it the uploaded bytes
        // could not be registered.
        val remoteFileKey = policy.optString("key")
        if (remoteFileKey.isBlank()) {
            throw IllegalStateException(context.getString(R.string.eq_direct_save_upload_failed))
        }

        val peqConfig = authorizedPost(
            context = context,
            path = "/api/v1/peq-configs",
            body = JSONObject()
                .put("title", normalizedTitle)
                .put("desc", description.trim())
                .put("productUuid", product.uuid)
                .put("file", remoteFileKey)
        )
        // A blank or missing uuid in the reply is turned into null, and then the content is not
        // cached as downloaded.
        val remoteUuid = peqConfig.optString("uuid").takeIf { it.isNotBlank() }
        if (remoteUuid != null) {
            // Caching the uploaded content under its new remote uuid makes the preset show up
            // among downloaded ids right away, without a separate download.
            cacheDownloadedConfig(context, remoteUuid, content.toByteArray())
        }
        notifyLibraryChanged()

        return LanroZaSavedPeqConfig(
            localFile = localFile,
            remoteUuid = remoteUuid,
            remoteFileUrl = LanroZaHttpClient.resolveAssetUrl(remoteFileKey)
        )
    }

    /**
     * Needs no login; an unknown model, or a failed product lookup, gives an empty list instead of
     * an error.
     */
    suspend fun queryOfficialConfigs(
        deviceModel: String,
        userUuid: String? = null
    ): List<LanroZaPeqConfigItem> {
        val productUuid = resolveProductUuid(deviceModel) ?: return emptyList()
        val response = LanroZaHttpClient.get(
            path = "/api/v1/peq-configs/all",
            query = linkedMapOf(
                "pageSize" to PAGE_SIZE,
                "type" to "OFFICIAL",
                "orderType" to "TIME",
                "productUuid" to productUuid,
                "userUuid" to userUuid?.takeIf(String::isNotBlank)
            )
        )
        return parsePageItems(LanroZaHttpClient.toObject(response))
    }

    /**
     * Lists the signed-in user's own presets for the product; it goes through the 401 retry of
     * authorizedGet, and an unresolved model again gives an empty list.
     */
    suspend fun queryMineConfigs(
        context: Context,
        deviceModel: String
    ): List<LanroZaPeqConfigItem> {
        val productUuid = resolveProductUuid(deviceModel) ?: return emptyList()
        val response = authorizedGet(
            context = context,
            path = "/api/v1/peq-configs/mine",
            query = linkedMapOf(
                "pageSize" to PAGE_SIZE,
                "orderType" to "TIME",
                "productUuid" to productUuid
            )
        )
        return parsePageItems(response)
    }

    /**
     * The revision is bumped only when the delete call returns; an HTTP error propagates and
     * leaves it unchanged.
     */
    suspend fun deleteMineConfig(context: Context, uuid: String) {
        authorizedDelete(
            context = context,
            path = "/api/v1/peq-configs/$uuid"
        )
        notifyLibraryChanged()
    }

    /**
     * Only .txt files directly in the local folder are listed, in the order set by
     * LocalConfigsByModifiedComparator; the absolute path serves as both id and file path.
     */
    fun listLocalConfigs(context: Context): List<LanroZaLocalPeqConfigItem> {
        val localDir = File(context.filesDir, LOCAL_DIR_NAME)
        if (!localDir.exists()) {
            return emptyList()
        }
        // The date uses the device locale and keeps only the day part of the file's last-modified
        // time.
        val formatter = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
        // The title is recovered from the name built by writeLocalConfig: the two
        // underscore-separated timestamp parts are cut off and the remaining underscores become
        // spaces, so "Bass_Boost_<date>_<time>" lists as "Bass Boost".
        return localDir.listFiles()
            .orEmpty()
            .filter { it.isFile && it.extension.equals("txt", ignoreCase = true) }
            .sortedWith(LocalConfigsByModifiedComparator())
            .map { file ->
                LanroZaLocalPeqConfigItem(
                    id = file.absolutePath,
                    title = file.nameWithoutExtension.substringBeforeLast('_').substringBeforeLast('_').replace('_', ' ').ifBlank {
                        // A name that leaves nothing after cutting falls back to the whole base
                        // name.
                        file.nameWithoutExtension
                    },
                    filePath = file.absolutePath,
                    updateTime = formatter.format(Date(file.lastModified()))
                )
            }
    }

    /**
     * Paths outside the local folder give false without touching anything; a file that is already
     * gone counts as deleted and also bumps the revision.
     */
    fun deleteLocalConfig(context: Context, filePath: String): Boolean {
        val file = resolveLocalConfigFile(context, filePath) ?: return false
        return (!file.exists() || file.isFile && file.delete()).also { deleted ->
            if (deleted) {
                notifyLibraryChanged()
            }
        }
    }

    /**
     * The base names of regular files in the download folder are the remote uuids; any extension
     * is accepted here and blank names are skipped.
     */
    fun getDownloadedConfigIds(context: Context): Set<String> {
        val downloadDir = File(context.filesDir, DOWNLOADED_DIR_NAME)
        if (!downloadDir.exists()) {
            return emptySet()
        }
        return downloadDir.listFiles()
            .orEmpty()
            .filter { it.isFile }
            .mapNotNull { file -> file.nameWithoutExtension.takeIf(String::isNotBlank) }
            .toSet()
    }

    /**
     * Downloads the preset body from the asset URL resolved from the item's file key, with no auth
     * headers, and stores it under the item's uuid.
     */
    suspend fun downloadConfig(
        context: Context,
        item: LanroZaPeqConfigItem
    ): File {
        val fileUrl = LanroZaHttpClient.resolveAssetUrl(item.file)
        if (fileUrl.isBlank()) {
            throw IllegalStateException(context.getString(R.string.eq_direct_save_upload_failed))
        }
        return awaitRequest(
            context = context,
            method = "GET",
            url = fileUrl,
            headers = emptyMap(),
            body = null
        ).let { response ->
            if (response.statusCode !in 200..299) {
                throw IllegalStateException(
                    context.getString(R.string.eq_direct_save_upload_failed) + " (" + response.statusCode + ")"
                )
            }
            cacheDownloadedConfig(
                context = context,
                uuid = item.uuid,
                content = response.body
            ).also {
                // The download counter is best effort; failures are ignored.
                runCatching {
                    LanroZaHttpClient.patch(
                        path = "/api/v1/peq-configs/${item.uuid}/addDownloadCount",
                        body = JSONObject()
                    )
                }
            }
        }.also {
            // Runs only once the file has been written, since every failure above throws first.
            notifyLibraryChanged()
        }
    }

    private fun notifyLibraryChanged() {
        // Reading and writing the value are two steps, so two threads bumping at once can yield a
        // single increment.
        _libraryRevision.value += 1
    }

    /**
     * Overwrites any earlier copy for the same uuid, so downloading again replaces the file
     * instead of adding one.
     */
    private fun cacheDownloadedConfig(
        context: Context,
        uuid: String,
        content: ByteArray
    ): File {
        val downloadDir = File(context.filesDir, DOWNLOADED_DIR_NAME)
        if (!downloadDir.exists()) {
            downloadDir.mkdirs()
        }
        return downloadedConfigFile(context, uuid).apply {
            writeBytes(content)
        }
    }

    /**
     * Throws the missing-config message when no cached file exists for the uuid; parse and device
     * errors from the calls below propagate unchanged.
     */
    fun applyDownloadedConfigToDevice(
        context: Context,
        uuid: String,
        usbCommunication: UsbCommunication
    ) {
        val file = downloadedConfigFile(context, uuid)
        if (!file.exists() || !file.isFile) {
            throw IllegalStateException(context.getString(R.string.eq_downloaded_config_missing))
        }
        applyPeqProfileToDevice(
            context = context,
            profile = parsePeqProfile(context, file.readText(Charsets.UTF_8)),
            usbCommunication = usbCommunication
        )
    }

    /**
     * Same flow as applying a downloaded preset, except that the path must first pass the
     * local-folder check, and a rejected path gives the same missing-config message.
     */
    fun applyLocalConfigToDevice(
        context: Context,
        filePath: String,
        usbCommunication: UsbCommunication
    ) {
        val file = resolveLocalConfigFile(context, filePath)
            ?: throw IllegalStateException(context.getString(R.string.eq_downloaded_config_missing))
        if (!file.exists() || !file.isFile) {
            throw IllegalStateException(context.getString(R.string.eq_downloaded_config_missing))
        }
        applyPeqProfileToDevice(
            context = context,
            profile = parsePeqProfile(context, file.readText(Charsets.UTF_8)),
            usbCommunication = usbCommunication
        )
    }

    /**
     * Reads the device once and then parses every downloaded and every local file, so the cost
     * grows with the number of stored presets.
     */
    fun findActiveConfigs(
        context: Context,
        usbCommunication: UsbCommunication
    ): LanroZaActivePeqConfigState {
        // When the device cannot be read, the result is the default state with no active ids.
        val devicePeqProfile = readDevicePeqProfile(usbCommunication)
            ?: return LanroZaActivePeqConfigState()
        // Files that are missing, unreadable or fail to parse count as not matching and never
        // cause an error here.
        val activeRemoteConfigIds = getDownloadedConfigIds(context)
            .filterTo(linkedSetOf()) { uuid ->
                readPeqProfileOrNull(context, downloadedConfigFile(context, uuid))
                    ?.let { peqProfilesMatch(devicePeqProfile, it) }
                    ?: false
            }
        val activeLocalConfigIds = listLocalConfigs(context)
            .filter { item ->
                readPeqProfileOrNull(context, File(item.filePath))
                    ?.let { peqProfilesMatch(devicePeqProfile, it) }
                    ?: false
            }
            .mapTo(linkedSetOf()) { it.id }
        return LanroZaActivePeqConfigState(
            downloadedConfigIds = activeRemoteConfigIds,
            localConfigIds = activeLocalConfigIds
        )
    }

    /**
     * Throws when the SPV link is down, before anything is sent.
     */
    private fun applyPeqProfileToDevice(
        context: Context,
        profile: PeqProfile,
        usbCommunication: UsbCommunication
    ) {
        if (!usbCommunication.isSpvConnected) {
            throw IllegalStateException(context.getString(R.string.device_spv_not_connected))
        }
        // The bands are split into parallel arrays in the same order, so position i of each array
        // describes the same band.
        usbCommunication.applySpvPeqProfile(
            IntArray(profile.bands.size) { profile.bands[it].index },
            IntArray(profile.bands.size) { profile.bands[it].frequencyHz },
            DoubleArray(profile.bands.size) { profile.bands[it].gainDb },
            DoubleArray(profile.bands.size) { profile.bands[it].q },
            IntArray(profile.bands.size) { profile.bands[it].filterType },
            profile.preampGainDb
        )
    }

    /**
     * A reply without an "items" array gives an empty list, entries that are not objects are
     * skipped, and missing fields become empty strings through optString.
     */
    private fun parsePageItems(response: JSONObject): List<LanroZaPeqConfigItem> {
        val items = response.optJSONArray("items") ?: JSONArray()
        return buildList(items.length()) {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                add(
                    LanroZaPeqConfigItem(
                        uuid = item.optString("uuid"),
                        title = item.optString("title"),
                        file = item.optString("file"),
                        desc = item.optString("desc"),
                        username = item.optString("username"),
                        productUuid = item.optString("productUuid"),
                        type = item.optString("type"),
                        createTime = item.optString("createTime")
                    )
                )
            }
        }
    }

    /**
     * Produces a JSON array whose first entry is the preamp and whose other entries are the bands
     * in list order.
     */
    private fun buildPeqFileContent(bands: List<EqBand>, preampGainDb: Float): String {
        val routes = JSONArray()
        routes.put(
            JSONObject()
                .put("id", "preampGain")
                .put("gain", preampGainDb.roundToDecimal(1))
        )
        bands.forEachIndexed { index, band ->
            val bandNumber = index + 1
            val filterType = band.filter.spvType
            routes.put(
                JSONObject()
                    .put("id", "band$bandNumber")
                    .put("index", index)
                    .put("freq", band.frequencyHz.roundToInt())
                    .put("frequency", band.frequencyHz.roundToInt())
                    .put("gain", band.gainDb.roundToDecimal(1))
                    .put("q", band.q.roundToDecimal(2))
                    .put("type", filterType)
                    .put("filterType", filterType)
            )
        }
        return routes.toString()
    }

    // Accepts only files located directly inside the download directory.
    private fun downloadedConfigFile(context: Context, uuid: String): File {
        // Canonicalising resolves any "." or ".." in the uuid, so a value such as "../x" or "a/b"
        // ends up with a parent other than the download folder and is rejected.
        val downloadDir = File(context.filesDir, DOWNLOADED_DIR_NAME)
        val file = File(
            downloadDir,
            "${uuid.trim()}.txt"
        )
        if (file.canonicalFile.parentFile?.path != downloadDir.canonicalFile.path) {
            throw IllegalStateException(context.getString(R.string.eq_direct_invalid_data_format))
        }
        return file
    }

    /**
     * Accepts the array written by buildPeqFileContent and alike arrays: a top-level array is
     * required, entries that are not objects are skipped, and an entry whose id is "preampGain" in
     * any letter case sets the preamp instead of adding a band.
     */
    private fun parsePeqProfile(context: Context, content: String): PeqProfile {
        val json = runCatching { JSONArray(content) }.getOrNull()
            ?: throw IllegalStateException(context.getString(R.string.eq_direct_invalid_data_format))

        val bands = mutableListOf<PeqBand>()
        var preampGainDb = 0.0
        for (index in 0 until json.length()) {
            val item = json.optJSONObject(index) ?: continue
            val itemId = item.optString("id")
            if (itemId.equals("preampGain", ignoreCase = true)) {
                preampGainDb = item.optDouble("gain", 0.0)
                continue
            }

            val bandIndex = downloadedBandIndex(item, itemId)
            val frequencyHz = when {
                // "frequency" is used whenever that key is present, even if "freq" differs; a
                // fractional value such as 99.6 is rounded to 100.
                item.has("frequency") -> item.optDouble("frequency", 0.0).roundToInt()
                else -> item.optDouble("freq", 0.0).roundToInt()
            }
            // A missing Q defaults to 0.7, while a band with Q of zero or below, a non-positive
            // frequency or an index outside 0..7 is dropped.
            val q = item.optDouble("q", 0.7)
            if (bandIndex !in PEQ_BAND_MIN_INDEX..PEQ_BAND_MAX_INDEX || frequencyHz <= 0 || q <= 0.0) {
                continue
            }

            val rawFilterType = when {
                item.has("filterType") -> item.optInt("filterType", 2)
                else -> item.optInt("type", 2)
            }
            // A type of 0 or 9, say, is replaced by 2 rather than dropping the band.
            val filterType = rawFilterType
                .takeIf { it in PEQ_FILTER_MIN..PEQ_FILTER_MAX }
                ?: 2
            bands += PeqBand(
                index = bandIndex,
                frequencyHz = frequencyHz,
                gainDb = item.optDouble("gain", 0.0),
                q = q,
                filterType = filterType
            )
        }

        // A file with a preamp but no usable band is rejected as invalid parameters.
        if (bands.isEmpty()) {
            throw IllegalStateException(context.getString(R.string.eq_direct_invalid_params))
        }

        // When two entries share an index, distinctBy keeps the first in file order, and the
        // result is then ordered by index.
        return PeqProfile(
            preampGainDb = preampGainDb,
            bands = bands.distinctBy { it.index }.sortedWith(PeqBandIndexComparator())
        )
    }

    /**
     * Turns every read or parse failure into null so callers can skip bad files.
     */
    private fun readPeqProfileOrNull(context: Context, file: File): PeqProfile? {
        if (!file.exists() || !file.isFile) {
            return null
        }
        return runCatching { parsePeqProfile(context, file.readText(Charsets.UTF_8)) }.getOrNull()
    }

    /**
     * Gives null when the link is down, the read throws, or any expected array is absent or has
     * the wrong type.
     */
    private fun readDevicePeqProfile(usbCommunication: UsbCommunication): PeqProfile? {
        if (!usbCommunication.isSpvConnected) {
            return null
        }
        val response = runCatching { usbCommunication.getSpvPeq() }.getOrNull() ?: return null
        val freqsHz = response["freqs"] as? IntArray ?: return null
        val gainsDb = response["gains"] as? DoubleArray ?: return null
        val qs = response["qs"] as? DoubleArray ?: return null
        val filterTypes = response["filterTypes"] as? IntArray ?: return null
        // Arrays of unequal length are cut to the shortest; with 8 frequencies and 7 gains only 7
        // bands are built.
        val bandCount = minOf(freqsHz.size, gainsDb.size, qs.size, filterTypes.size)
        if (bandCount <= 0) {
            return null
        }
        return PeqProfile(
            preampGainDb = (response["gainOffset"] as? Double) ?: 0.0,
            bands = List(bandCount) { index ->
                PeqBand(
                    index = index,
                    frequencyHz = freqsHz[index],
                    gainDb = gainsDb[index],
                    q = qs[index],
                    filterType = filterTypes[index]
                )
            }
        )
    }

    /**
     * Only bands named in the candidate are checked; extra device bands are ignored, and a
     * candidate band whose index the device lacks makes the match fail.
     */
    private fun peqProfilesMatch(
        deviceProfile: PeqProfile,
        candidateProfile: PeqProfile
    ): Boolean {
        // The 0.11 dB window covers rounding to one decimal: a stored 2.3 matches a device value
        // of 2.35, since the difference is 0.05.
        if (abs(deviceProfile.preampGainDb - candidateProfile.preampGainDb) > 0.11) {
            return false
        }
        val deviceBands = deviceProfile.bands.associateBy { it.index }
        return candidateProfile.bands.all { candidateBand ->
            val deviceBand = deviceBands[candidateBand.index] ?: return@all false
            // Frequency may differ by 1 Hz and Q by 0.02, which covers rounding to whole hertz and
            // to two decimals; the filter type must be equal.
            abs(deviceBand.frequencyHz - candidateBand.frequencyHz) <= 1 &&
                abs(deviceBand.gainDb - candidateBand.gainDb) <= 0.11 &&
                abs(deviceBand.q - candidateBand.q) <= 0.02 &&
                deviceBand.filterType == candidateBand.filterType
        }
    }

    // Accepts only files located inside the local config directory.
    private fun resolveLocalConfigFile(context: Context, filePath: String): File? {
        // Both sides are canonicalised, so "..", "." and symbolic links in the given path are
        // resolved before the prefix check.
        val rootDir = File(context.filesDir, LOCAL_DIR_NAME).canonicalFile
        val requestedFile = File(filePath).canonicalFile
        return requestedFile.takeIf {
            // The folder itself is refused, and the separator suffix stops a sibling such as
            // "peq-configs2" from passing the prefix test.
            it.path != rootDir.path && it.path.startsWith("${rootDir.path}${File.separator}")
        }
    }

    /**
     * An explicit "index" field wins, and a non-integer value there gives -1; without it the id
     * "band4" gives 3, while an id without a number gives -1, which the range check in
     * parsePeqProfile then drops.
     */
    private fun downloadedBandIndex(json: JSONObject, itemId: String): Int {
        if (json.has("index")) {
            return json.optInt("index", -1)
        }
        return itemId.lowercase(Locale.US)
            .removePrefix("band")
            .toIntOrNull()
            ?.minus(1)
            ?: -1
    }

    /**
     * Holds one band as parsed from a file or read from the device; index is zero-based.
     */
    internal data class PeqBand(
        val index: Int,
        val frequencyHz: Int,
        val gainDb: Double,
        val q: Double,
        val filterType: Int
    )

    /**
     * Bands are ordered by index and unique by index when built by parsePeqProfile;
     * readDevicePeqProfile numbers them by position.
     */
    private data class PeqProfile(
        val preampGainDb: Double,
        val bands: List<PeqBand>
    )

    private fun writeLocalConfig(context: Context, title: String, content: String): File {
        val localDir = File(context.filesDir, LOCAL_DIR_NAME)
        if (!localDir.exists()) {
            localDir.mkdirs()
        }
        /**
         * The timestamp has second precision and a fixed US locale, so the digits stay ASCII and
         * fit sanitizeFileName's allowed set.
         */
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val safeTitle = sanitizeFileName(title)
        return File(localDir, "${safeTitle}_$timestamp.txt").apply {
            writeText(content, Charsets.UTF_8)
        }
    }

    /**
     * Asks the server for a signed upload target for one file of the PEQ config group, declaring
     * the same MIME type used for the upload.
     */
    private suspend fun createUploadPolicy(
        context: Context,
        fileName: String
    ): JSONObject {
        return authorizedPost(
            context = context,
            path = "/api/v1/file/$FILE_GROUP_PEQ_CONFIG/policy",
            body = JSONObject()
                .put("fileName", fileName)
                .put("mimeType", DEFAULT_MIME_TYPE)
        )
    }

    // On 401 the session is refreshed once and the request is retried.
    private suspend fun authorizedGet(
        context: Context,
        path: String,
        query: Map<String, String>
    ): JSONObject {
        var accessToken = requireAccessToken(context)
        return try {
            LanroZaHttpClient.get(
                path = path,
                query = query,
                headers = authHeaders(accessToken)
            ).let(LanroZaHttpClient::toObject)
        } catch (error: LanroZaHttpException) {
            if (error.statusCode != 401) {
                throw error
            }
            // Only one refresh and one retry happen; a second 401 or any other error from the
            // retry propagates to the caller.
            accessToken = requireAccessToken(context, forceRefresh = true)
            LanroZaHttpClient.get(
                path = path,
                query = query,
                headers = authHeaders(accessToken)
            ).let(LanroZaHttpClient::toObject)
        }
    }

    /**
     * Same single refresh-and-retry on 401 as authorizedGet, with the JSON body sent again on the
     * retry.
     */
    private suspend fun authorizedPost(
        context: Context,
        path: String,
        body: JSONObject
    ): JSONObject {
        var accessToken = requireAccessToken(context)
        return try {
            LanroZaHttpClient.post(
                path = path,
                body = body,
                headers = authHeaders(accessToken)
            ).let(LanroZaHttpClient::toObject)
        } catch (error: LanroZaHttpException) {
            if (error.statusCode != 401) {
                throw error
            }
            accessToken = requireAccessToken(context, forceRefresh = true)
            LanroZaHttpClient.post(
                path = path,
                body = body,
                headers = authHeaders(accessToken)
            ).let(LanroZaHttpClient::toObject)
        }
    }

    /**
     * Same single refresh-and-retry on 401; the response body is not read.
     */
    private suspend fun authorizedDelete(
        context: Context,
        path: String
    ) {
        var accessToken = requireAccessToken(context)
        try {
            LanroZaHttpClient.delete(
                path = path,
                headers = authHeaders(accessToken)
            )
        } catch (error: LanroZaHttpException) {
            if (error.statusCode != 401) {
                throw error
            }
            accessToken = requireAccessToken(context, forceRefresh = true)
            LanroZaHttpClient.delete(
                path = path,
                headers = authHeaders(accessToken)
            )
        }
    }

    /**
     * A missing session, a null token or a token of only whitespace all end in a login-required
     * error, so callers never send an empty bearer token.
     */
    private suspend fun requireAccessToken(
        context: Context,
        forceRefresh: Boolean = false
    ): String {
        return LanroZaUserApi.refreshSessionIfNeeded(
            context = context,
            force = forceRefresh
        )?.accessToken.orEmpty().trim().ifEmpty {
            throw IllegalStateException(context.getString(R.string.auth_error_login_required))
        }
    }

    /**
     * Lookup errors are swallowed here, so the listing methods return an empty list instead of
     * failing.
     */
    private suspend fun resolveProductUuid(deviceModel: String): String? {
        return runCatching { LanroZaCatalogApi.findProductByModel(deviceModel) }
            .getOrNull()
            ?.uuid
    }

    /**
     * Sends the body straight to the upload URL from the policy with the policy's headers, and
     * throws on a blank URL or a non-2xx status.
     */
    private suspend fun uploadTextFile(
        context: Context,
        uploadUrl: String,
        uploadHeaders: JSONObject?,
        content: String
    ) {
        if (uploadUrl.isBlank()) {
            throw IllegalStateException(context.getString(R.string.eq_direct_save_upload_failed))
        }
        // The server-supplied headers are copied as given; Content-Type is added only when that
        // exact key is absent.
        val headers = linkedMapOf<String, String>()
        uploadHeaders?.keys()?.forEach { key ->
            headers[key] = uploadHeaders.optString(key)
        }
        if (!headers.containsKey("Content-Type")) {
            headers["Content-Type"] = DEFAULT_MIME_TYPE
        }
        awaitRequest(
            context = context,
            method = "PUT",
            url = uploadUrl,
            headers = headers,
            body = content.toByteArray(Charsets.UTF_8)
        ).also { response ->
            if (response.statusCode !in 200..299) {
                throw IllegalStateException(
                    context.getString(R.string.eq_direct_save_upload_failed) + " (" + response.statusCode + ")"
                )
            }
        }
    }

    /**
     * Suspends until AwaitRequestCallback resumes the continuation with the response or an error.
     */
    private suspend fun awaitRequest(
        context: Context,
        method: String,
        url: String,
        headers: Map<String, String>,
        body: ByteArray?
    ): CronetResponse = suspendCancellableCoroutine { continuation ->
        val urlRequest = CronetClient.request(
            method = method,
            url = url,
            headers = headers,
            body = body,
            callback = AwaitRequestCallback(continuation, context)
        )
        // Registers CronetRequestCanceller with the built request so that cancelling the coroutine
        // reaches the request in flight.
        continuation.invokeOnCancellation(CronetRequestCanceller(urlRequest))
    }

    /**
     * Trims the title and keeps at most 50 characters; an empty title becomes "PEQ " followed by
     * the current local time.
     */
    private fun normalizeTitle(title: String): String {
        val normalized = title.trim()
        return normalized.take(50).ifEmpty {
            "PEQ ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}"
        }
    }

    /**
     * Runs of characters outside letters, digits, dot, underscore and hyphen become one
     * underscore, so "Bass Boost! v2" becomes "Bass_Boost_v2"; an empty result becomes "peq" and
     * the name is cut to 40 characters.
     */
    private fun sanitizeFileName(value: String): String {
        return value.trim()
            .replace(Regex("[^A-Za-z0-9._-]+"), "_")
            .replace(Regex("_+"), "_")
            .trim('_')
            .ifBlank { "peq" }
            .take(40)
    }

    /**
     * Multiplies by ten to the given power, rounds half up and divides back; 1.26 with one digit
     * gives round(12.6) / 10 = 1.3.
     */
    private fun Float.roundToDecimal(digits: Int): Double {
        val factor = Math.pow(10.0, digits.toDouble())
        return kotlin.math.round(this * factor) / factor
    }

    private fun authHeaders(accessToken: String): Map<String, String> {
        return mapOf("Authorization" to "Bearer $accessToken")
    }
}
