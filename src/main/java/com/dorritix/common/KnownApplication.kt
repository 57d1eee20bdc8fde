/*
 * Maps each app that the code knows of to its Android package name, so that a package reported for
 * the device can be matched to an entry and an entry can be turned back into its package. The
 * blank lines only group entries for reading. Code sees just the declaration order, which values()
 * and ordinal follow, so inserting an entry moves every later ordinal.
 */
package com.dorritix.common

/**
 * Package names are not unique here: AndroidSettings and Settings share one, so lookups by package
 * return whichever entry is declared first in this order.
 */
enum class KnownApplication(val packageName: String) {

    InspectARLegacy("com.netcetera.inspectar.dorritix"),
    InspectAR("com.augmentit.inspectar.almer"),
    MicrosoftTeams("com.microsoft.teams"),
    AlmerMicrosoftTeams("com.almer.msteams"),
    Collaborate("com.dorritix.acs"),
    TeamViewerFrontline("de.ubimax.frontline.client"),
    PDFViewer("com.am.pdfviewer"),
    ActyGlasses("com.acty.client.glasses"),
    VideoLooper("com.bradsbrain.videolooper"),
    VLC("org.videolan.vlc"),
    XpertEye("bzh.ama.xperteye.vk"),
    AssistAR("com.teamviewer.pilot.lite"),
    AlmerAssistant("com.almer.assistant"),
    /**
     * Declared ahead of Settings, which is what makes first-match lookups by package land here;
     * swapping the two would change those lookups.
     */
    AndroidSettings("com.android.settings"),
    Camera("com.almer.camera"),
    Spatial("pl.apzumi.spatial.android"),

    AboutDevice("com.about.dorritix.aboutdevice"),
    AppIconExtractor("com.dorritix.appiconextractor"),
    AudioRecorder("com.dorritix.audiorecorder"),
    BarcodeReader("com.dorritix.barcodereader"),
    Configuration("com.dorritix.configuration"),
    Leaks("com.dorritix.keyboard"),
    MyCamera("com.dorritix.camera"),
    MyControls("com.dorritix.controlpanel"),
    MyFiles("com.dorritix.filebrowser"),
    MyTraining("com.dorritix.training"),
    /**
     * Shares its package with AndroidSettings, so a package lookup that takes the first match
     * never resolves to this entry.
     */
    Settings("com.android.settings"),
    SnapdragonCamera("org.codeaurora.snapcam"),
    WebApps("com.dorritix.weblauncher"),
    WirelessUpdate("com.dorritix.fota"),

    AriAssistant("com.sylera.ari"),
    AccountService("com.sylera.account.service"),
}
