/*
 * Renders a multi-step setup wizard from a SetupWizardState and forwards every user action to a
 * callback; apart from the country search text, nothing here changes wizard state. The state's
 * step chooses the heading and the body, and the mobile step swaps in its own full-screen layout
 * built around a QR code for the state's page URL. On TV, one shared FocusRequester is handed to
 * the first actionable control of the current step. An effect keyed on the step, the busy flag and
 * the country count then retries focusing it over several frames. WizardButton is the full-width
 * button used by every step.
 */
package com.ralrelor.tv.ui.setup

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralrelor.tv.core.account.AccountProfiles
import com.ralrelor.tv.core.lansetup.LanLink
import com.ralrelor.tv.core.playlist.IptvCountry
import com.ralrelor.tv.core.playlist.IptvSource
import com.ralrelor.tv.ui.qr.QrCodeBitmap
import kotlinx.coroutines.delay

/**
 * Entry point of the wizard. When not supplied, onShowProfile and onSubmitProfile fall back to
 * onManual, and onProfileDraft to a handler that discards the draft. Passing null for onMobile
 * removes the mobile option from the first step.
 */
@Composable
fun SetupWizardScreen(
    state: SetupWizardState,
    isTv: Boolean,
    onLocalSources: () -> Unit,
    onAcceptWarning: () -> Unit,
    onCountry: (IptvCountry) -> Unit,
    onSource: (IptvSource) -> Unit,
    onManual: () -> Unit,
    onShowProfile: () -> Unit = onManual,
    onProfileDraft: (String, String) -> Unit = { _, _ -> },
    onSubmitProfile: () -> Unit = onManual,
    onCloud: () -> Unit,
    onBack: () -> Unit,
    onMobile: (() -> Unit)? = null,
) {
    // Render nothing while the state is still being checked or the wizard is hidden.
    if (state.checking || !state.visible) return
    // One requester is remembered across recompositions and attached to a different control on
    // each step. At most one composed node should carry it at a time.
    val firstFocus = remember { FocusRequester() }
    if (isTv) {
        // The effect restarts whenever one of its keys changes. A country count going from 0 to N
        // therefore retries focus once the catalog arrives, while typing a search query does not.
        LaunchedEffect(state.step, state.mobileBusy, state.countries.size) {
            // Focus a control only once it is on screen and actionable.
            val waitingForLoadedCatalog =
                state.step == SetupStep.LoadingCatalog || state.step == SetupStep.Importing ||
                    (state.step == SetupStep.Mobile && state.mobileBusy) ||
                    (state.step == SetupStep.Country && state.countries.isEmpty())
            // With no selected country, or a country without sources, the Source step shows only
            // Back. Back holds no requester, so there would be nothing to focus.
            val sourceStepWithoutSources =
                state.step == SetupStep.Source && state.selectedCountry?.sources.isNullOrEmpty()
            if (!waitingForLoadedCatalog && !sourceStepWithoutSources) {
                // Each try waits for a frame so the target can be composed and attached, then
                // requests focus. The 40 ms pause spaces the tries, so the six attempts span at
                // least 240 ms. runCatching absorbs the exception raised while the requester is
                // not yet attached.
                repeat(6) {
                    withFrameNanos { }
                    runCatching { firstFocus.requestFocus() }
                    delay(40)
                }
            }
        }
    }
    // Back is handled by the wizard on every step but the first, except while the
    // mobile transfer is busy.
    BackHandler(enabled = state.step != SetupStep.Choice && !state.mobileBusy) { onBack() }

    // On TV the whole surface acts as one focus group, so D-pad focus moves between the wizard's
    // own controls.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .then(
                if (isTv) Modifier.focusGroup().focusProperties { canFocus = true }
                else Modifier,
            ),
        color = MaterialTheme.colorScheme.background,
    ) {
        // The mobile step leaves before the shared centred column is built. Back gets the
        // requester only while not busy, because the layout does not compose Back while busy.
        if (state.step == SetupStep.Mobile) {
            MobileSetupLayout(state, isTv, onBack, if (isTv && !state.mobileBusy) firstFocus else null)
            return@Surface
        }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Width is capped at 760 dp on TV and 560 dp elsewhere, so on wide screens the content
            // stays centred with 48 dp or 24 dp padding.
            Column(
                Modifier
                    .widthIn(max = if (isTv) 760.dp else 560.dp)
                    .fillMaxWidth()
                    .padding(horizontal = if (isTv) 48.dp else 24.dp, vertical = if (isTv) 48.dp else 24.dp),
                verticalArrangement = Arrangement.spacedBy(if (isTv) 18.dp else 12.dp),
            ) {
                // This when has no else branch, so every new SetupStep value needs a heading here
                // before the code compiles.
                Text(
                    when (state.step) {
                        SetupStep.Choice -> "Welcome to RalreLor"
                        SetupStep.Profile -> "Your profile"
                        SetupStep.LicenseWarning -> "Before you continue"
                        SetupStep.LoadingCatalog -> "Loading sources"
                        SetupStep.Country -> "Select your country"
                        SetupStep.Source -> "Select a source"
                        SetupStep.Importing -> "Adding your playlist"
                        SetupStep.Mobile -> "Setup via mobile device"
                    },
                    style = if (isTv) MaterialTheme.typography.headlineLarge else MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                )
                // Any error from the state appears under the heading on every step drawn in this
                // column.
                state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

                when (state.step) {
                    SetupStep.Choice -> {
                        Text("Choose how you would like to set up this device.")
                        // The filled primary button takes the initial focus on TV.
                        WizardButton(
                            label = "Use locally licensed sources",
                            onClick = onLocalSources,
                            focusRequester = if (isTv) firstFocus else null,
                        )
                        // A `null` handler hides the mobile option.
                        if (onMobile != null) {
                            WizardButton("Setup via mobile device", onMobile, outlined = true)
                        }
                        WizardButton("I’ll set up myself", onShowProfile, outlined = true)
                        WizardButton("Login and sync via cloud", onCloud, outlined = true)
                    }
                    SetupStep.Profile -> {
                        Text("Choose a name and a picture. You can add more profiles later.")
                        // onProfileDraft always receives both fields. Typing passes the current
                        // icon id, and tapping an avatar passes the current name, so each edit
                        // keeps the other field intact.
                        OutlinedTextField(
                            value = state.profileName,
                            onValueChange = { onProfileDraft(it, state.profileIconId) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Name") },
                            singleLine = true,
                        )
                        Row(
                            modifier = Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Each avatar's color must be a string that
                            // android.graphics.Color.parseColor accepts, such as "#RRGGBB", or
                            // drawing this row throws.
                            AccountProfiles.avatars.forEach { avatar ->
                                Text(
                                    avatar.emoji,
                                    modifier = Modifier
                                        .size(36.dp)
                                        .clip(CircleShape)
                                        .background(Color(android.graphics.Color.parseColor(avatar.color)))
                                        .clickable {
                                            // The click is applied after the circular clip, so the
                                            // tap area is the 36 dp circle. The 4 dp padding
                                            // inside it leaves 28 dp for the emoji.
                                            onProfileDraft(state.profileName, avatar.id)
                                        }
                                        .padding(4.dp),
                                )
                            }
                        }
                        WizardButton("Continue", onSubmitProfile)
                        WizardButton("Back", onBack, outlined = true)
                    }
                    SetupStep.LicenseWarning -> {
                        Text(
                            "These lists contain public streams. You must hold a valid TV licence "
                                + "(or equivalent) in the country where you watch. RalreLor does not grant broadcast rights.",
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Spacer(Modifier.height(8.dp))
                        // On TV this button takes focus, so confirming the warning needs one
                        // press.
                        WizardButton(
                            "I understand — continue",
                            onAcceptWarning,
                            focusRequester = if (isTv) firstFocus else null,
                        )
                        WizardButton("Back", onBack, outlined = true)
                    }
                    // Both waiting steps share a spinner and differ only in their text. The focus
                    // effect skips them because they have no button.
                    SetupStep.LoadingCatalog, SetupStep.Importing -> {
                        Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                        Text(
                            if (state.step == SetupStep.Importing) {
                                "Downloading and processing the selected M3U playlist…"
                            } else {
                                "Downloading the latest country and source list…"
                            },
                        )
                    }
                    // The selected country's code doubles as the suggestion, so it is highlighted
                    // and listed first when the search is empty.
                    SetupStep.Country -> CountryPicker(
                        countries = state.countries,
                        suggestedCode = state.selectedCountry?.code,
                        onCountry = onCountry,
                        onBack = onBack,
                        firstFocus = if (isTv) firstFocus else null,
                    )
                    SetupStep.Source -> {
                        Text(state.selectedCountry?.name.orEmpty())
                        // A weight with fill = false lets the list shrink to its content yet stop
                        // growing at the remaining height, which keeps Back below it on screen.
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth().weight(1f, fill = false),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            val sources = state.selectedCountry?.sources.orEmpty()
                            // Only the first source gets the TV requester. This matches the effect
                            // skipping an empty source list.
                            itemsIndexed(sources) { index, source ->
                                WizardButton(
                                    source.source,
                                    onClick = { onSource(source) },
                                    outlined = true,
                                    focusRequester = if (isTv && index == 0) firstFocus else null,
                                )
                            }
                        }
                        WizardButton("Back", onBack, outlined = true)
                    }
                    // The mobile step is drawn by MobileSetupLayout above; this branch only keeps
                    // the when complete.
                    SetupStep.Mobile -> Unit
                }
            }
        }
    }
}

/**
 * Fills the screen from the top rather than centring. A capped, scrollable text block sits above,
 * and the QR code takes every remaining pixel of height.
 */
@Composable
private fun MobileSetupLayout(
    state: SetupWizardState,
    isTv: Boolean,
    onBack: () -> Unit,
    backFocus: FocusRequester?,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = if (isTv) 48.dp else 24.dp, vertical = if (isTv) 24.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "Setup via mobile device",
            style = if (isTv) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The text is capped at 168 dp on TV and 200 dp elsewhere and scrolls beyond that, so long
        // status messages cannot squeeze the QR code away.
        Column(
            modifier = Modifier
                .heightIn(max = if (isTv) 168.dp else 200.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                "Scan this code with your phone to add an Xtream, Stalker, or M3U " +
                    "playlist. The guide is filled in automatically when the playlist has one.",
            )
            Text(
                "The Android TV and your mobile device both need to be on the same Wi-Fi network.",
                fontWeight = FontWeight.SemiBold,
            )
            // The wired-network hint appears for any link value other than LanLink.WIFI, but only
            // once a page URL exists to scan.
            if (state.mobileLink != LanLink.WIFI && state.mobilePageUrl != null) {
                Text(
                    "This TV is on a wired network. Use the Wi-Fi that reaches that network.",
                )
            }
            state.mobileAddress?.let { Text("This TV’s address is $it.") }
            state.mobileStatus?.let { Text(it) }
            if (state.mobileBusy) {
                // While busy, Back is hidden; the spinner keeps the wait visible.
                CircularProgressIndicator(modifier = Modifier.padding(vertical = 4.dp))
            }
        }

        // The QR code takes the remaining height of the column.
        MobileSetupQr(
            pageUrl = state.mobilePageUrl,
            modifier = Modifier.weight(1f).fillMaxWidth(),
        )

        // Back is absent while busy. The BackHandler is disabled in the same case, so the transfer
        // cannot be left midway from this screen.
        if (!state.mobileBusy) {
            WizardButton("Back", onBack, outlined = true, focusRequester = backFocus)
        }
    }
}

/**
 * Draws [pageUrl] as a centred QR code, as large as the available square allows.
 */
@Composable
private fun MobileSetupQr(pageUrl: String?, modifier: Modifier = Modifier) {
    // The bitmap is encoded again only when pageUrl changes. A null URL, or an encoder returning
    // null, leaves no image.
    val matrixImage = remember(pageUrl) {
        pageUrl?.let { QrCodeBitmap.encode(it, 720) }
    }
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        val url = pageUrl
        val image = matrixImage
        if (url != null && image != null) {
            // The square side is the smaller constraint. For example, 400 × 300 dp gives a 300 dp
            // plate, and its 8 dp padding leaves 284 dp for the symbol.
            val side = minOf(maxWidth, maxHeight)
            Box(
                Modifier
                    // Keep a white plate behind the symbol on every theme.
                    .size(side)
                    .background(Color.White)
                    .padding(8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Fit keeps the symbol square. FilterQuality.None scales without smoothing, so
                // module edges stay crisp when the bitmap is enlarged or reduced.
                Image(
                    bitmap = image,
                    contentDescription = "QR code to set up this TV from a phone",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                    filterQuality = FilterQuality.None,
                )
            }
        } else if (url != null) {
            // Shown only when a URL exists but encoding produced no image. With no URL, the area
            // stays empty.
            Text(
                "QR code unavailable.",
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

@Composable
private fun CountryPicker(
    countries: List<IptvCountry>,
    suggestedCode: String?,
    onCountry: (IptvCountry) -> Unit,
    onBack: () -> Unit,
    firstFocus: FocusRequester? = null,
) {
    // The query lives only while the picker is composed, so leaving the Country step clears it.
    var query by remember { mutableStateOf("") }
    // Matching ignores case and checks both name and code. For example, "de" matches a code "DE"
    // as well as the name "Sweden".
    val filtered = remember(countries, query, suggestedCode) {
        val filtered = if (query.isBlank()) countries else countries.filter {
            it.name.contains(query, ignoreCase = true) || it.code.contains(query, ignoreCase = true)
        }
        // Without a query, the suggested country comes first.
        if (query.isBlank() && suggestedCode != null)
            // The key is false only for the suggested country, and false sorts before true, so it
            // moves to the top. sortedBy is stable, so the rest keep their catalog order.
            filtered.sortedBy { !it.code.equals(suggestedCode, ignoreCase = true) }
        else filtered
    }
    OutlinedTextField(
        value = query,
        onValueChange = { query = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Search") },
        singleLine = true,
    )
    LazyColumn(
        modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Country codes serve as item keys and must be unique in the list, because LazyColumn
        // rejects duplicate keys.
        itemsIndexed(
            items = filtered,
            key = { _, country -> country.code },
        ) { index, country ->
            val suggested = suggestedCode != null && country.code.equals(suggestedCode, ignoreCase = true)
            // The suggested country is the only filled button, so it stands out among outlined
            // ones.
            WizardButton(
                country.name,
                onClick = { onCountry(country) },
                outlined = !suggested,
                focusRequester = if (index == 0) firstFocus else null,
            )
        }
    }
    WizardButton("Back", onBack, outlined = true)
}

/**
 * Draws a full-width button, filled by default or outlined on request, with 6 dp of vertical
 * padding around the label. A focus requester is attached only when one is passed.
 */
@Composable
fun WizardButton(
    label: String,
    onClick: () -> Unit,
    outlined: Boolean = false,
    focusRequester: FocusRequester? = null,
) {
    // The requester modifier is added only when given, so buttons without one leave the shared
    // requester to the control that owns it.
    val mod = Modifier.fillMaxWidth().then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
    if (outlined) OutlinedButton(onClick = onClick, modifier = mod) { Text(label, Modifier.padding(vertical = 6.dp)) }
    else Button(onClick = onClick, modifier = mod) { Text(label, Modifier.padding(vertical = 6.dp)) }
}
