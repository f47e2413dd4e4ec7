/*
 * Composes the equalizer config library as one screen that holds all of its state as remembered
 * MutableStates. It hands that state to loader helpers and to per-card content objects that change
 * it. A tab change or a library revision triggers a reload into the per-tab lists. Each
 * composition rebuilds the visible cards from those lists, the id sets, the trimmed search query
 * and the chosen sort, then lays them out in one LazyColumn under a header, the custom entry, a
 * search field and the tabs. Deletion is two-step: a card sets pendingDelete or
 * pendingLocalDelete, the confirm dialog appears, and confirming clears both before the delete
 * runs on the IO dispatcher. The card composables turn a card's flags or state into a button label
 * and an optional action, then draw through EQCardRow.
 */
package com.lanroza.link.ui.screens.eq

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.lanroza.link.R
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.navigation.Screen
import com.lanroza.link.network.LanroZaLocalPeqConfigItem
import com.lanroza.link.network.LanroZaPeqApi
import com.lanroza.link.network.LanroZaPeqConfigItem
import com.lanroza.link.ui.components.eq.EQConfirmDialog
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.backgroundSoft
import com.lanroza.link.ui.theme.backgroundWhite
import com.lanroza.link.ui.theme.primaryGold
import com.lanroza.link.ui.theme.textDark
import com.lanroza.link.ui.theme.textLight
import com.lanroza.link.ui.theme.textSecondary
import com.lanroza.link.ui.theme.textTertiary
import com.lanroza.link.ui.utils.LocalBottomBarVisibility
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.material.pullrefresh.pullRefresh as pullRefreshModifier

/**
 * The EQ tab's config library: the official, cloud (the user's uploads) and local tabs, with
 * search, sort, pull to refresh, download, apply with active marks, delete, and the way into the
 * band editor.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
internal fun EQScreen(navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on context, so the instance is fetched again only when the context changes, not on
    // every recomposition.
    val usb = remember(context) { UsbCommunication.getInstance(context) }
    val bottomBarVisibility = LocalBottomBarVisibility.current
    // These are resolved once during composition and passed as plain strings to helpers, lambdas
    // and coroutines that show them later.
    val applySuccessMessage = stringResource(StringResources.EQ_APPLY_SUCCESS)
    val saveFailedMessage = stringResource(StringResources.EQ_DIRECT_SAVE_UPLOAD_FAILED)

    // Only the tab uses rememberSaveable, so it survives recreation while the search text, sort
    // and loaded lists start over.
    val tab = rememberSaveable { mutableStateOf(EQTab.Official) }
    val search = remember { mutableStateOf("") }
    val sort = remember { mutableStateOf(EQSort.Default) }
    val showSortMenu = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    // Official and cloud results are kept in separate lists, so switching tabs does not wipe the
    // other tab's data.
    val officialConfigs = remember { mutableStateOf(emptyList<LanroZaPeqConfigItem>()) }
    val cloudConfigs = remember { mutableStateOf(emptyList<LanroZaPeqConfigItem>()) }
    val localConfigs = remember { mutableStateOf(emptyList<LanroZaLocalPeqConfigItem>()) }
    val officialLoading = remember { mutableStateOf(false) }
    val cloudLoading = remember { mutableStateOf(false) }
    val officialLoadError = remember { mutableStateOf<String?>(null) }
    val cloudLoadError = remember { mutableStateOf<String?>(null) }
    // Each id set is an immutable Set inside a MutableState, so any change must assign a new set
    // for Compose to notice it and recompose.
    val downloadedConfigIds = remember { mutableStateOf(emptySet<String>()) }
    val downloadingConfigIds = remember { mutableStateOf(emptySet<String>()) }
    val applyingConfigIds = remember { mutableStateOf(emptySet<String>()) }
    val applyingLocalConfigIds = remember { mutableStateOf(emptySet<String>()) }
    val activeDownloadedConfigIds = remember { mutableStateOf(emptySet<String>()) }
    val activeLocalConfigIds = remember { mutableStateOf(emptySet<String>()) }
    // A cloud card and a local card waiting for delete confirmation; the dialog shows while either
    // is non-null.
    val pendingDelete = remember { mutableStateOf<EQCloudConfigCard?>(null) }
    val pendingLocalDelete = remember { mutableStateOf<EQConfigCard?>(null) }
    val listState = rememberLazyListState()
    // These are plain mutable holders, not state, so the collector can write the last scroll
    // position without causing recomposition.
    val previousIndex = remember { Ref.IntRef() }
    val previousOffset = remember { Ref.IntRef() }
    // Recomputed on each composition and used as an effect key below.
    val showDeleteConfirm = pendingDelete.value != null || pendingLocalDelete.value != null

    // Bundles every holder into one call so the tab effect and the cloud-delete success path
    // reload the same way.
    suspend fun refreshTab() = refreshVisibleTab(
        context, downloadedConfigIds, localConfigs, usb, activeDownloadedConfigIds, activeLocalConfigIds, tab,
        officialLoading, officialLoadError, officialConfigs, saveFailedMessage, cloudConfigs, cloudLoading, cloudLoadError,
    )

    // Runs on first composition and again on every tab change; changing the key cancels a refresh
    // still in flight for the old tab.
    LaunchedEffect(tab.value) { refreshTab() }
    // Every download, save and delete bumps the revision, which reloads the marks and the local list.
    LaunchedEffect(Unit) {
        // This collect does not return on its own, so the effect lives until the screen leaves
        // composition.
        LanroZaPeqApi.libraryRevision.collect {
            refreshLocalState(context, downloadedConfigIds, localConfigs, usb, activeDownloadedConfigIds, activeLocalConfigIds)
        }
    }
    // The collector captures showDeleteConfirm when it is built, so that flag is a key.
    LaunchedEffect(listState, showDeleteConfirm) {
        // Emits whenever the first visible index, its scroll offset or the can-scroll-forward flag
        // changes, which lets the collector tell scroll direction and reaching the end.
        snapshotFlow {
            Triple(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset, listState.canScrollForward)
        }.collect(BottomBarVisibilityCollector(showDeleteConfirm, bottomBarVisibility, previousIndex, previousOffset))
    }

    // Trimming makes a whitespace-only search act like an empty one, which shows every card.
    val query = search.value.trim()
    // An empty query passes everything; otherwise a card matches when any field contains the
    // query, ignoring case. For example, "bass" matches the title "Deep Bass".
    fun matches(vararg fields: String) = query.isEmpty() || fields.any { it.contains(query, ignoreCase = true) }
    val byReleaseTime = sort.value == EQSort.ReleaseTime
    // The Cloud tab gives no cards here, because its cards have their own type and state and are
    // built into cloudCards instead.
    val configCards = when (tab.value) {
        EQTab.Official -> officialConfigs.value.map {
            EQConfigCard(
                it.uuid, it.title, it.username, it.desc, it.createTime, it.file,
                downloaded = it.uuid in downloadedConfigIds.value,
                active = it.uuid in activeDownloadedConfigIds.value,
                applying = it.uuid in applyingConfigIds.value,
            )
        }
        // Local cards have no author or description and are always marked downloaded, so
        // EQConfigCardItem offers Apply rather than Download for them.
        EQTab.Local -> localConfigs.value.map {
            EQConfigCard(
                it.id, it.title, "", "", it.updateTime, it.filePath,
                downloaded = true,
                active = it.id in activeLocalConfigIds.value,
                applying = it.id in applyingLocalConfigIds.value,
            )
        }
        EQTab.Cloud -> emptyList()
    }.filter { matches(it.title, it.author, it.description) }
        .let { if (byReleaseTime) it.sortedWith(EQConfigDateDescComparator()) else it }
    val cloudCards = if (tab.value != EQTab.Cloud) emptyList() else cloudConfigs.value.map {
        // The branches are tested top to bottom, so an id in several sets takes the first match.
        // For example, an id that is both downloaded and active shows Active.
        val state = when (it.uuid) {
            in activeDownloadedConfigIds.value -> CloudDownloadState.Active
            in applyingConfigIds.value -> CloudDownloadState.Applying
            in downloadingConfigIds.value -> CloudDownloadState.Downloading
            in downloadedConfigIds.value -> CloudDownloadState.Downloaded
            else -> CloudDownloadState.NotDownloaded
        }
        EQCloudConfigCard(it.uuid, it.title, it.username, it.desc, it.createTime, it.file, state)
    }.filter { matches(it.title, it.author, it.description) }
        .let { if (byReleaseTime) it.sortedWith(EQCloudConfigDateDescComparator()) else it }
    // Built anew on each composition with the current cards and holders; the LazyColumn below
    // calls it with the item scope and index.
    val configContent = EQConfigCardItemContent(
        configCards, scope, context, saveFailedMessage, tab.value == EQTab.Official, usb, applySuccessMessage,
        bottomBarVisibility, downloadingConfigIds, officialConfigs, cloudConfigs, downloadedConfigIds,
        applyingConfigIds, localConfigs, activeDownloadedConfigIds, activeLocalConfigIds, applyingLocalConfigIds,
        showSortMenu, pendingDelete, pendingLocalDelete,
    )
    val cloudContent = EQCloudConfigCardItemContent(
        cloudCards, scope, context, saveFailedMessage, usb, applySuccessMessage, bottomBarVisibility,
        downloadingConfigIds, officialConfigs, cloudConfigs, downloadedConfigIds, applyingConfigIds, localConfigs,
        activeDownloadedConfigIds, activeLocalConfigIds, showSortMenu, pendingLocalDelete, pendingDelete,
    )
    // The local tab has no loading flag or error holder, so it never shows the loading or error
    // notice.
    val loading = when (tab.value) {
        EQTab.Official -> officialLoading.value
        EQTab.Cloud -> cloudLoading.value
        EQTab.Local -> false
    }
    val loadError = when (tab.value) {
        EQTab.Official -> officialLoadError.value
        EQTab.Cloud -> cloudLoadError.value
        EQTab.Local -> null
    }
    // isRefreshing drives the indicator; the refresh runs in the composition's scope, so it is
    // cancelled if the screen leaves composition.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshing.value,
        onRefresh = {
            scope.launch {
                pullRefresh(
                    isRefreshing, context, downloadedConfigIds, localConfigs, usb, activeDownloadedConfigIds,
                    activeLocalConfigIds, tab, officialLoading, officialLoadError, officialConfigs, saveFailedMessage,
                    cloudConfigs, cloudLoading, cloudLoadError,
                )
            }
        },
    )

    // The pull-refresh modifier sits on the Box around the list, so overscroll from the LazyColumn
    // reaches pullRefreshState.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundWhite)
            .pullRefreshModifier(pullRefreshState)
    ) {
        // Item order: header, custom entry, search field, tabs, an optional notice, the cards,
        // then the footer.
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            item {
                Box {
                    BoxWithConstraints(content = ComposableSingletonsEQScreenKt.headerImage)
                    Text(
                        text = stringResource(StringResources.EQ_DSP_TITLE),
                        color = textDark,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(20.dp),
                    )
                }
            }
            // Opens the direct band editor through its navigation route.
            item { CustomPeqEntry { navController.navigate(Screen.EQDirectConfig.route) } }
            item {
                OutlinedTextField(
                    value = search.value,
                    onValueChange = { search.value = it },
                    placeholder = ComposableSingletonsEQScreenKt.searchPlaceholder,
                    leadingIcon = ComposableSingletonsEQScreenKt.searchIcon,
                    singleLine = true,
                    shape = RoundedCornerShape(22.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
            item { TabsAndSort(tab, sort, showSortMenu) }
            // One of the two lists is always empty for the current tab, so this means the tab
            // shows no cards, including when the search filters everything out.
            if (configCards.isEmpty() && cloudCards.isEmpty()) {
                item {
                    // Loading takes priority over an error, and an error over the empty
                    // illustration.
                    when {
                        loading -> ListNotice(stringResource(StringResources.COMMON_LOADING))
                        loadError != null -> ListNotice(loadError)
                        else -> Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Image(painterResource(R.drawable.ic_eq_empty), null, Modifier.size(110.dp))
                            ListNotice(stringResource(StringResources.EQ_EMPTY))
                        }
                    }
                }
            }
            if (tab.value == EQTab.Cloud) {
                // Cards are keyed by id, so ids must be unique within a list, because LazyColumn
                // rejects duplicate keys.
                items(cloudCards.size, key = { cloudCards[it].id }) { index -> cloudContent(this, index) }
            } else {
                items(configCards.size, key = { configCards[it].id }) { index -> configContent(this, index) }
            }
            item(content = ComposableSingletonsEQScreenKt.versionFooter)
        }
        // Placed after the LazyColumn so it is drawn on top of the list.
        PullRefreshIndicator(isRefreshing.value, pullRefreshState, Modifier.align(Alignment.TopCenter))
    }

    // Copied into locals so the confirm lambda keeps the chosen card after closeDelete has cleared
    // both holders.
    val cloudDelete = pendingDelete.value
    val localDelete = pendingLocalDelete.value
    if (cloudDelete != null || localDelete != null) {
        // Clears both pending holders and shows the bottom bar again, whether the dialog was
        // dismissed or confirmed.
        val closeDelete = {
            setPendingDelete(pendingDelete, null)
            setPendingLocalDelete(pendingLocalDelete, null)
            bottomBarVisibility.value = true
        }
        EQConfirmDialog(
            title = stringResource(StringResources.EQ_DELETE_CONFIRM_TITLE),
            message = stringResource(
                if (cloudDelete != null) StringResources.EQ_DELETE_CLOUD_CONFIRM_MESSAGE
                else StringResources.EQ_DELETE_LOCAL_CONFIRM_MESSAGE
            ),
            confirmText = stringResource(StringResources.EQ_DELETE_CONFIRM_ACTION),
            onDismiss = closeDelete,
            onConfirm = {
                closeDelete()
                scope.launch {
                    // If both were set, only the cloud delete runs.
                    if (cloudDelete != null) {
                        // On success the visible tab reloads; on failure a toast shows the error
                        // message, or the fallback text when the message is null.
                        withContext(Dispatchers.IO) { deleteMineConfigResult(context, cloudDelete.id) }
                            .onSuccess { refreshTab() }
                            .onFailure { showToast(context, it.message ?: saveFailedMessage) }
                    } else if (localDelete != null) {
                        // A successful local delete yields the updated local list, which replaces
                        // the current one directly.
                        withContext(Dispatchers.IO) { deleteLocalConfigResult(context, localDelete.file, saveFailedMessage) }
                            .onSuccess { localConfigs.value = it }
                            .onFailure { showToast(context, it.message ?: saveFailedMessage) }
                    }
                }
            },
        )
    }
}

@Composable
private fun CustomPeqEntry(onClick: () -> Unit) {
    // The outer padding acts as a margin; clip comes before background and clickable so the fill
    // and the touch ripple follow the rounded shape, and the last padding spaces the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(backgroundSoft)
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(painterResource(R.drawable.ic_eq_settings_svg), null, Modifier.size(28.dp))
        // The weight takes the remaining width and pushes the chevron to the end of the row.
        Column(modifier = Modifier
            .weight(1f)
            .padding(horizontal = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(StringResources.EQ_PEQ_CUSTOM), color = textDark, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    text = stringResource(StringResources.EQ_PEQ_MODE_DIRECT_TAG),
                    color = primaryGold,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
            Text(stringResource(StringResources.EQ_PEQ_MODE_DIRECT_DESC), color = textSecondary, fontSize = 13.sp)
        }
        Image(painterResource(R.drawable.ic_eq_chevron_right_svg), null, Modifier.size(16.dp))
    }
}

/**
 * Writing tab.value here changes the key of EQScreen's tab effect, which starts a refresh of the
 * new tab.
 */
@Composable
private fun TabsAndSort(
    tab: MutableState<EQTab>,
    sort: MutableState<EQSort>,
    showSortMenu: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        listOf(
            EQTab.Official to StringResources.EQ_TAB_OFFICIAL,
            EQTab.Cloud to StringResources.EQ_TAB_CLOUD,
            EQTab.Local to StringResources.EQ_TAB_LOCAL,
        ).forEach { (entry, label) ->
            val selected = tab.value == entry
            Column(
                modifier = Modifier.clickable { tab.value = entry },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(label),
                    color = if (selected) textDark else textTertiary,
                    fontSize = 17.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                )
                // Unselected tabs get a spacer as tall as the wave image, so labels do not shift
                // when the selection moves.
                if (selected) {
                    Image(painterResource(R.drawable.ic_eq_tab_wave), null, Modifier.size(width = 24.dp, height = 6.dp))
                } else {
                    Spacer(Modifier.height(6.dp))
                }
            }
        }
        // Pushes the sort control to the end of the row.
        Spacer(Modifier.weight(1f))
        // The Box anchors the dropdown menu to the sort label.
        Box {
            Row(
                modifier = Modifier.clickable { setShowSortMenu(showSortMenu, true) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(StringResources.EQ_SORT), color = textSecondary, fontSize = 14.sp)
                Image(painterResource(R.drawable.ic_eq_caret_down), null, Modifier.size(12.dp))
            }
            DropdownMenu(expanded = showSortMenu.value, onDismissRequest = { setShowSortMenu(showSortMenu, false) }) {
                // Picking an option sets the sort, which re-sorts the cards on the next
                // composition, and closes the menu; only the current option shows the selected
                // icon.
                listOf(
                    EQSort.Default to StringResources.EQ_SORT_DEFAULT_OPTION,
                    EQSort.ReleaseTime to StringResources.EQ_SORT_RELEASE_TIME_OPTION,
                ).forEach { (entry, label) ->
                    DropdownMenuItem(
                        text = { Text(stringResource(label)) },
                        trailingIcon = if (sort.value == entry) {
                            { Image(painterResource(R.drawable.ic_eq_sort_selected), null, Modifier.size(16.dp)) }
                        } else null,
                        onClick = {
                            sort.value = entry
                            setShowSortMenu(showSortMenu, false)
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun ListNotice(text: String) {
    // Centred secondary text used for the loading, error and empty notices.
    Text(
        text = text,
        color = textSecondary,
        fontSize = 14.sp,
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        textAlign = TextAlign.Center,
    )
}

/**
 * One official or local card; local cards pass onMore, which opens the delete confirmation.
 */
@Composable
internal fun EQConfigCardItem(
    card: EQConfigCard,
    onDownload: () -> Unit,
    onApply: () -> Unit,
    onMore: (() -> Unit)? = null,
) {
    // Active is checked before applying and applying before downloaded; only downloaded and
    // not-downloaded cards get an action, and a null action disables the button in EQCardRow.
    val (label, onAction) = when {
        card.active -> StringResources.EQ_ACTIVE to null
        card.applying -> StringResources.EQ_APPLYING to null
        card.downloaded -> StringResources.EQ_APPLY to onApply
        else -> StringResources.EQ_DOWNLOAD to onDownload
    }
    // The downloaded tag appears only for a downloaded card without a more action.
    val tag = if (card.downloaded && onMore == null) StringResources.EQ_DOWNLOADED else null
    EQCardRow(R.drawable.ic_eq_list_item, card.title, card.author, card.date, card.description, tag, label, onAction, onMore)
}

@Composable
internal fun EQCloudConfigCardItem(
    card: EQCloudConfigCard,
    onDownload: () -> Unit,
    onApply: () -> Unit,
    onMore: () -> Unit,
) {
    // Only NotDownloaded and Downloaded get an action; Downloading, Applying and Active show a
    // disabled button.
    val (label, onAction) = when (card.state) {
        CloudDownloadState.NotDownloaded -> StringResources.EQ_DOWNLOAD to onDownload
        CloudDownloadState.Downloading -> StringResources.EQ_DOWNLOADING to null
        CloudDownloadState.Downloaded -> StringResources.EQ_APPLY to onApply
        CloudDownloadState.Applying -> StringResources.EQ_APPLYING to null
        CloudDownloadState.Active -> StringResources.EQ_ACTIVE to null
    }
    // Active and Applying cards show no downloaded tag, even though their file is already
    // downloaded.
    val tag = if (card.state == CloudDownloadState.Downloaded) StringResources.EQ_DOWNLOADED else null
    EQCardRow(R.drawable.ic_eq_cloud_item, card.title, card.author, card.date, card.description, tag, label, onAction, onMore)
}

/**
 * Shared layout for both card kinds: icon, text column, action button and an optional delete icon.
 */
@Composable
private fun EQCardRow(
    icon: Int,
    title: String,
    author: String,
    date: String,
    description: String,
    tag: Int?,
    actionLabel: Int,
    onAction: (() -> Unit)?,
    onMore: (() -> Unit)?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(backgroundSoft)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(painterResource(icon), null, Modifier.size(40.dp))
        Column(modifier = Modifier
            .weight(1f)
            .padding(horizontal = 12.dp)) {
            Text(title, color = textDark, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Blank parts are dropped before joining, so a card with no author shows only the
            // date, with no leading separator.
            Text(listOf(author, date).filter { it.isNotBlank() }.joinToString(" · "), color = textTertiary, fontSize = 12.sp)
            if (description.isNotBlank()) {
                Text(description, color = textSecondary, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            if (tag != null) Text(stringResource(tag), color = primaryGold, fontSize = 12.sp)
        }
        // A null action both disables the button and makes the click a no-op.
        Button(
            onClick = { onAction?.invoke() },
            enabled = onAction != null,
            contentPadding = PaddingValues(horizontal = 14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = primaryGold, contentColor = textLight),
        ) {
            Text(stringResource(actionLabel), fontSize = 14.sp)
        }
        // The delete icon appears only when a more action is given, and it calls that action
        // directly.
        if (onMore != null) {
            IconButton(onClick = onMore, modifier = Modifier.width(36.dp)) {
                Image(
                    painterResource(R.drawable.ic_eq_delete),
                    contentDescription = stringResource(StringResources.EQ_DELETE_CONFIRM_ACTION),
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}
