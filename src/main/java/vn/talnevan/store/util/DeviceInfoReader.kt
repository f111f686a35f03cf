/*
 * Reads device identity strings for display and for warranty lookup. The display helpers put "—"
 * in place of blank Build fields. The identifier readers return an empty string whenever the API
 * level, a missing READ_PHONE_STATE grant or a SecurityException blocks them. Warranty lookup
 * tries a serial number first, from the Build API and then from system properties read by
 * reflection, and falls back to the IMEI only when no serial is found.
 */
package vn.talnevan.store.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

/**
 * Thu thập thông tin phần cứng / phần mềm của thiết bị.
 *
 * IMEI / serial thường yêu cầu quyền [android.Manifest.permission.READ_PHONE_STATE]; nếu chưa cấp,
 * các hàm trả về `""` một cách nhẹ nhàng.
 */
object DeviceInfoReader {

    fun deviceDisplayName(): String {
        val man = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        val joined = listOf(man, model).filter { it.isNotEmpty() }.joinToString(" ")
        // joined is empty only when both parts are empty, so the model fallback then also yields
        // "—". For example, "Samsung" with a blank model gives "Samsung".
        return if (joined.isEmpty()) model.ifEmpty { "—" } else joined
    }

    /**
     * For example, release "14" on SDK 34 gives "14 (API 34)", and a blank release gives "— (API
     * 34)".
     */
    fun androidVersionLabel(): String =
        (Build.VERSION.RELEASE.orEmpty().ifEmpty { "—" }) + " (API ${Build.VERSION.SDK_INT})"

    fun buildNumberLabel(): String = Build.DISPLAY.orEmpty().trim().ifEmpty { "—" }

    /**
     * Phiên bản hạt nhân từ `os.version`; nếu trống thì dùng [Build.VERSION.INCREMENTAL].
     */
    fun kernelVersionLabel(): String {
        // The return inside let leaves the function early. A null or blank os.version falls
        // through to INCREMENTAL.
        System.getProperty("os.version")?.takeIf { it.isNotBlank() }?.let { return it.trim() }
        return Build.VERSION.INCREMENTAL.orEmpty().trim().ifEmpty { "—" }
    }

    /** Đọc TelephonyManager.imei tuỳ OEM / quyền. */
    @SuppressLint("MissingPermission", "HardwareIds")
    fun readImeiBestEffort(context: Context): String {
        // Below O this always returns empty, so the imei property is read only on O and above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return ""
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return ""
        }
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return ""
        return try {
            val raw = tm.imei.orEmpty().trim()
            // "unknown" in any letter case counts as unreadable, the same rule normalizeSerial
            // applies to serials.
            if (raw.isEmpty() || raw.equals("unknown", ignoreCase = true)) "" else raw
        } catch (_: SecurityException) {
            ""
        }
    }

    /** Serial khả dụng (nếu có quyền ở Android O+); fallback sang IMEI. */
    fun primaryWarrantyDeviceId(context: Context): String =
        readSerialBestEffort(context).ifEmpty { readImeiBestEffort(context) }

    /**
     * Ứng viên tra bảo hành: serial nếu có, nếu không thì IMEI; danh sách rỗng khi không đọc được cả hai.
     */
    fun warrantyLookupCandidates(context: Context): List<String> {
        // The list holds at most one entry. The serial wins, and the IMEI is read only when no
        // serial was found.
        val serial = readSerialBestEffort(context)
        if (serial.isNotEmpty()) return listOf(serial)
        val imei = readImeiBestEffort(context)
        if (imei.isNotEmpty()) return listOf(imei)
        return emptyList()
    }

    @SuppressLint("HardwareIds")
    fun readSerialBestEffort(context: Context): String {
        val fromBuild = readSerialFromBuildApi(context)
        if (fromBuild.isNotEmpty()) return fromBuild
        // On O and above without the permission, the system properties are skipped as well. Below
        // O they are read without any permission check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return ""
        }
        return readSerialFromSystemPropertiesBestEffort()
    }

    @SuppressLint("HardwareIds", "MissingPermission")
    private fun readSerialFromBuildApi(context: Context): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                ""
            } else {
                try {
                    normalizeSerial(Build.getSerial())
                } catch (_: SecurityException) {
                    ""
                }
            }
        } else {
            @Suppress("DEPRECATION")
            normalizeSerial(Build.SERIAL)
        }
    }

    /**
     * null, blank and "unknown" (any case) all normalize to "". Any other value is returned
     * trimmed.
     */
    private fun normalizeSerial(raw: String?): String =
        raw.orEmpty().trim().takeIf { it.isNotEmpty() && !it.equals("unknown", ignoreCase = true) }.orEmpty()

    private fun readSerialFromSystemPropertiesBestEffort(): String {
        // ro.serialno is tried before ro.boot.serialno, and the first non-empty normalized value
        // wins.
        val keys = arrayOf("ro.serialno", "ro.boot.serialno")
        for (k in keys) {
            val v = normalizeSerial(getSystemProperty(k))
            if (v.isNotEmpty()) return v
        }
        return ""
    }

    private fun getSystemProperty(key: String): String {
        return try {
            // The call goes through reflection, and any Throwable, such as a missing class or a
            // refused access, gives "". A non-String result also becomes "".
            val spClass = Class.forName("android.os.SystemProperties")
            val getMethod = spClass.getMethod("get", String::class.java, String::class.java)
            getMethod.invoke(null, key, "") as? String ?: ""
        } catch (_: Throwable) {
            ""
        }
    }
}
