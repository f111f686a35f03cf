/*
 * Unit checks for the helpers behind app detail and install: version comparison, the update
 * decision, split-APK selection for the device, XAPK manifest parsing, OBB copying, extension
 * choice for downloads, and `<copy>` markup in descriptions. `TemporaryFolder` supplies fresh
 * directories, so every case builds its own files. Split selection depends on the device's ABIs
 * from `ShadowBuild` and on the locale and density from the `vi-xxhdpi` qualifiers. OBB copying
 * writes under Robolectric's external storage directory.
 */
package vn.talnevan.store.util

import android.os.Environment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import vn.talnevan.store.util.DetailDescriptionCopyMarkup.Segment.Copy
import vn.talnevan.store.util.DetailDescriptionCopyMarkup.Segment.Plain

@RunWith(RobolectricTestRunner::class)
class DetailRulesTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun versionNamesAndCodesDecideWhetherTheStoreOffersAnUpdate() {
        // Versions compare part by part as numbers, so 10 > 9 even with a "v" prefix. Missing
        // trailing parts count as zero, making "1.0" equal to "1.0.0".
        assertTrue(VersionNameComparator.compare("v1.0.10", "1.0.9") > 0)
        assertEquals(0, VersionNameComparator.compare("1.0", "1.0.0"))
        // A numeric part ranks above a text part at the same position.
        assertTrue(VersionNameComparator.compare("1.0.1", "1.0.beta") > 0)
        // Case and the separators "-" and "_" make no difference, and null compares equal to a
        // blank name.
        assertEquals(0, VersionNameComparator.compare("2.0-RC", "2.0_rc"))
        assertEquals(0, VersionNameComparator.compare(null, " "))

        // The arguments are evidently two version codes followed by two names. An unknown code of
        // -1 means no update. A higher second code means an update whatever the names say, and a
        // lower one means no update.
        assertFalse(StoreVsInstalledVersion.storeOffersNewerBuild(-1, 5, null, "5.0"))
        assertTrue(StoreVsInstalledVersion.storeOffersNewerBuild(3, 4, "9.0", "1.0"))
        assertFalse(StoreVsInstalledVersion.storeOffersNewerBuild(4, 3, "1.0", "9.0"))
        // With equal codes the names decide: 1.2.1 beats 1.2.0, but 1.2 does not beat 1.2.1.
        assertTrue(StoreVsInstalledVersion.storeOffersNewerBuild(3, 3, "1.2.0", "1.2.1"))
        assertFalse(StoreVsInstalledVersion.storeOffersNewerBuild(3, 3, "1.2.1", "1.2"))
    }

    private fun apks(vararg names: String): List<File> {
        val dir = tmp.newFolder()
        return names.map { n -> File(dir, n).apply { writeText(n) } }
    }

    /**
     * Runs the selector on the given files from their shared directory and returns only the names,
     * or null when the selector returns null.
     */
    private fun select(files: List<File>, manifest: XapkManifestResult? = null) =
        SplitApkSelector.filterForDevice(RuntimeEnvironment.getApplication(), files[0].parentFile!!, files, manifest)?.map { it.name }

    @Test
    @Config(qualifiers = "vi-xxhdpi")
    fun splitSelectorKeepsBaseAndOneSplitPerSlotForTheDevice() {
        // The device runs x86_64 and x86, so of the ABI splits only the x86_64 one applies.
        ShadowBuild.setSupportedAbis(arrayOf("x86_64", "x86"))
        val all = apks(
            "split_config.xxhdpi.apk", "split_config.arm64_v8a.apk", "split_config.x86_64.apk", "base.apk",
            "split_config.mdpi.apk", "split_config.en.apk", "split_config.vi.apk", "split_feature_maps.apk",
        )
        // From the vi-xxhdpi config and the x86_64 ABI, the selector keeps base, the vi language
        // split, the x86_64 split, the xxhdpi density split and the feature split. It drops arm64,
        // mdpi and en. Without a manifest the output is base first and then by name.
        assertEquals(
            listOf("base.apk", "split_config.vi.apk", "split_config.x86_64.apk", "split_config.xxhdpi.apk", "split_feature_maps.apk"),
            select(all),
        )
        // The manifest's order wins; a listed path that is missing falls back to the file of that name.
        val manifest = XapkManifestResult(null, listOf("base.apk", "x/split_feature_maps.apk", "split_config.x86_64.apk"), emptyList())
        assertEquals(listOf("base.apk", "split_feature_maps.apk", "split_config.x86_64.apk"), select(all, manifest))
        // ABI splits of which none runs here: nothing installs.
        assertNull(select(apks("base.apk", "split_config.arm64_v8a.apk")))
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        // On an arm64-v8a-only device the test expects the armeabi split to be kept and the x86
        // one dropped.
        assertEquals(listOf("base.apk", "split_config.armeabi.apk"), select(apks("base.apk", "split_config.armeabi.apk", "split_config.x86.apk")))
    }

    @Test
    fun xapkManifestKeysGiveThePackageSplitsAndObbs() {
        val dir = tmp.newFolder()
        // A folder without manifest.json parses to null.
        assertNull(XapkManifestParser.parse(dir))
        // The package name is trimmed. APK names come from `split_apks` entries, as objects with
        // "file" or as plain strings, and from "apks" and "files". OBB names come from `obb_main`,
        // `expansions` and `obb_files`.
        File(dir, "manifest.json").writeText(
            """{"package":" com.game ","split_apks":[{"file":"base.apk","id":"base"},"config.mdpi.apk"],
            "apks":["base.apk"],"files":[{"name":"extra.apk"},{"file":"readme.txt"}],
            "obb_main":"main.1.com.game.obb","expansions":[{"file":"Android/obb/com.game/main.1.com.game.obb"},{"name":"data.bin"}],
            "obb_files":["main.1.com.game.obb"]}""",
        )
        // Duplicate names appear once, "files" entries not ending in .apk are left out, and
        // expansion entries without "file" are dropped.
        assertEquals(
            XapkManifestResult(
                "com.game",
                listOf("base.apk", "config.mdpi.apk", "extra.apk"),
                listOf("main.1.com.game.obb", "Android/obb/com.game/main.1.com.game.obb"),
            ),
            XapkManifestParser.parse(dir),
        )
        // Truncated JSON parses to null, and so does a root that is an array rather than an
        // object.
        File(dir, "manifest.json").writeText("""{"package_name":"a","split_apks":[""")
        assertNull(XapkManifestParser.parse(dir))
        File(dir, "manifest.json").writeText("[]")
        assertNull(XapkManifestParser.parse(dir))
    }

    @Test
    fun obbCopyTakesEachArchiveObbOnceWhateverTheFolderCase() {
        val root = tmp.newFolder()
        File(root, "main.1.com.game.obb").writeText("main")
        // The archive's folder uses "android/OBB", not the usual case. Listed paths must still be
        // found and each file copied once.
        File(root, "android/OBB/com.game").mkdirs()
        File(root, "android/OBB/com.game/patch.1.com.game.obb").writeText("patch")
        val listed = listOf("main.1.com.game.obb", "android/OBB/com.game/patch.1.com.game.obb")
        // Both listed OBBs are expected to yield a result of 2 and 2, and to land by file name
        // alone in Android/obb/com.game under external storage.
        assertEquals(XapkObbCopyResult(2, 2), XapkObbHelper.tryCopyObbFromExtract(root, "com.game", listed))
        val obbDir = File(Environment.getExternalStorageDirectory(), "Android/obb/com.game")
        assertEquals(listOf("main.1.com.game.obb", "patch.1.com.game.obb"), obbDir.list()!!.sorted())
    }

    @Test
    fun downloadNamingKeepsThePackageExtension() {
        val n = PackageDownloadNaming
        // A package extension in the URL (.xapk, .zip, .apks) wins over the declared type. Without
        // one, type "xapk", in any case, gives .xapk.
        assertEquals(".xapk", n.fileExtensionFromVersion("XAPK", "https://h/dl/game.xapk"))
        assertEquals(".xapk", n.fileExtensionFromVersion("xapk", "https://h/dl?id=7"))
        assertEquals(".zip", n.fileExtensionFromVersion("xapk", "https://h/dl/game.zip"))
        assertEquals(".apks", n.fileExtensionFromVersion("xapk", "https://h/dl/game.apks"))
        assertEquals(".xapk", n.fileExtensionFromVersion("apk", "https://h/dl/game.xapk"))
        assertEquals(".apks", n.fileExtensionFromVersion(null, "https://h/dl/game.apks"))
        // A blank type and a URL with no known extension fall back to .apk.
        assertEquals(".apk", n.fileExtensionFromVersion(" ", "https://h/dl/file"))

        // The filename in Content-Disposition is matched case-insensitively, in quoted, RFC 5987
        // `filename*` and path forms. Any other extension, no filename or null gives null.
        assertEquals(".xapk", n.fileExtensionFromContentDisposition("attachment; filename=\"Game.XAPK\""))
        assertEquals(".apks", n.fileExtensionFromContentDisposition("attachment; filename*=UTF-8''tr%C3%B2%20ch%C6%A1i.apks"))
        assertEquals(".zip", n.fileExtensionFromContentDisposition("attachment; filename=dir/pack.zip"))
        assertNull(n.fileExtensionFromContentDisposition("attachment; filename=\"setup.exe\""))
        assertNull(n.fileExtensionFromContentDisposition("attachment"))
        assertNull(n.fileExtensionFromContentDisposition(null))
    }

    @Test
    fun copyMarkupSplitsStripsAndSpotsTheTags() {
        val m = DetailDescriptionCopyMarkup
        // Text splits into `Plain` and `Copy` segments in order, and the tags themselves are
        // removed.
        assertEquals(listOf(Plain("Mã: "), Copy("AB-1"), Plain(" hết")), m.parseSegments("Mã: <copy>AB-1</copy> hết"))
        // Tags match in any case, content can span lines, an empty pair gives an empty `Copy`, and
        // an unclosed tag stays in the plain text.
        assertEquals(listOf(Copy("x\ny"), Copy(""), Plain("<copy>z")), m.parseSegments("<COPY>x\ny</Copy><copy></copy><copy>z"))
        assertEquals(emptyList<DetailDescriptionCopyMarkup.Segment>(), m.parseSegments(""))
        // Stripping removes only closed pairs, leaving an unclosed "<copy>" as it is.
        assertEquals("a b <copy>c", m.stripCopyTags("a <copy>b</copy> <copy>c"))
        // Markup is reported only for a closed pair, even one holding just a newline.
        assertTrue(m.containsCopyMarkup("<copy>\n</copy>"))
        assertFalse(m.containsCopyMarkup("<copy>không đóng"))
    }
}
