/*
 * AppResult implements several unrelated callback interfaces. Its constructors store a classId,
 * which only toString reads. The companion holds a binary search that finds a dot-joined label
 * sequence in a sorted, newline-separated byte list, two top-to-bottom gradient builders, and a
 * lookup by name on RealDataSyncTask. The instance methods act as a disk cache that keeps nothing,
 * a log file namer with a fixed name, a logger for profile-installer results, a fastjson converter
 * from many value types to java.sql.Date, and a Glide RequestManager factory. The only shared
 * state is classId and the companion's DEFAULT.
 */
package retrofit2.adapter.rxjava2

import android.content.Context
import android.util.Log
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradient
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.node.UiApplier
import androidx.compose.ui.text.font.PlatformResolveInterceptor
import androidx.profileinstaller.ProfileInstaller
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.parser.JSONScanner
import com.alibaba.fastjson.util.Function
import com.alibaba.fastjson.util.TypeUtils
import com.alibaba.fastjson.util.`TypeUtils$1`
import com.bumptech.glide.Glide
import com.bumptech.glide.`GlideBuilder$1`
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.cache.DiskCache
import com.bumptech.glide.manager.RequestManagerRetriever
import com.elvishew.xlog.printer.file.naming.FileNameGenerator
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.ordersystem.device.GlideRequests
import okhttp3.internal.Util
import okhttp3.internal.publicsuffix.PublicSuffixDatabase
import java.io.File
import java.math.BigDecimal
import java.nio.charset.StandardCharsets
import java.sql.Date
import java.util.Calendar

// classId selects which of the merged implementations an instance stands for.
class AppResult(
    val classId: Int
) : PlatformResolveInterceptor, NestedScrollConnection,
    ProfileInstaller.DiagnosticsCallback, Function, RequestManagerRetriever.RequestManagerFactory,
    DiskCache, FileNameGenerator {

    companion object {
        /**
         * Starts as null, and nothing in this class assigns it.
         */
        var DEFAULT: AppResult? = null

        /**
         * Searches bArr for an entry equal to the labels in treeBytes, from rootIndex onward,
         * joined by '.'. For example, labels ["foo", "com"] are compared as "foo.com". bArr must
         * be sorted bytewise, with each entry ending in byte 0x0a. The method returns the matching
         * entry as UTF-8, or null once the range [position, codePointLength) is empty.
         */
        fun binarySearch(
            bArr: ByteArray,
            treeBytes: Array<ByteArray>,
            rootIndex: Int
        ): String? {
            val bArr2 = PublicSuffixDatabase.WILDCARD_LABEL
            var fromIndex: Int
            var toIndex: Int
            var length: Int

            var codePointLength = bArr.size

            var position = 0
            while (position < codePointLength) {
                // From the middle byte, the loop steps back to the previous newline, or to -1 at
                // the start of bArr, to find where the entry begins. It then scans forward to the
                // newline that ends it. Entries are taken to be at least one byte long.
                val treePos = (position + codePointLength) / 2

                fromIndex = treePos
                while (fromIndex > -1 && bArr[fromIndex] != 0xa.toByte()) {
                    fromIndex--
                }

                val start = fromIndex + 1
                var end = 1

                while (true) {
                    toIndex = start + end
                    if (bArr[toIndex] == 0xa.toByte()) {
                        break
                    }
                    end++
                }
                length = toIndex - start

                // Compare the string at this offset to the rule
                var isComplete = false
                var labelIndex = rootIndex
                var labelOffset = 0
                var ruleOffset = 0
                var compareResult = 0

                // Walks the labels and the entry together. When a label runs out, the next pass
                // compares byte 46 ('.') and sets labelOffset to -1, so the next label starts at
                // index 0 after the increment.
                while (true) {
                    val charValue: Int
                    if (isComplete) {
                        charValue = 46
                        isComplete = false
                    } else {
                        val s = Util.EMPTY_BYTE_ARRAY
                        charValue = treeBytes[labelIndex][labelOffset].toInt() and 0xff
                    }

                    val s = Util.EMPTY_BYTE_ARRAY
                    compareResult = charValue - (bArr[start + ruleOffset].toInt() and 0xff)
                    // The first unequal byte decides the order. Unsigned values are compared so
                    // that bytes above 0x7f sort after ASCII.
                    if (compareResult != 0) {
                        break
                    }

                    ruleOffset++
                    labelOffset++
                    if (ruleOffset == length) {
                        break
                    }

                    if (treeBytes[labelIndex].size == labelOffset) {
                        if (labelIndex == treeBytes.size - 1) {
                            break
                        }

                        labelIndex++
                        labelOffset = -1
                        isComplete = true
                    }
                }

                // If the labels sort after the entry, the search moves past its newline. If they
                // sort before it, the search cuts the range at the newline before the entry. When
                // one is a prefix of the other, the bytes left on each side decide the outcome.
                if (compareResult >= 0) {
                    if (compareResult > 0) {
                        position = toIndex + 1
                    } else {
                        // Compare the bytes left in the labels with the bytes left in the rule.
                        val minLength = length - ruleOffset
                        var fallbackOffset = treeBytes[labelIndex].size - labelOffset

                        for (fallbackIdx in labelIndex + 1 until treeBytes.size) {
                            fallbackOffset += treeBytes[fallbackIdx].size
                        }

                        // Equal remaining length means a full match. If the labels have more bytes
                        // left, they sort higher. If they have fewer, they sort lower.
                        if (fallbackOffset >= minLength) {
                            if (fallbackOffset <= minLength) {
                                return String(
                                    bArr,
                                    start,
                                    length,
                                    StandardCharsets.UTF_8
                                )
                            } else {
                                position = toIndex + 1
                            }
                        } else {
                            codePointLength = fromIndex
                        }
                    }
                } else {
                    codePointLength = fromIndex
                }
            }

            return null
        }

        /**
         * Ending at y = infinity makes the gradient reach the bottom edge of whatever area it
         * fills, at any height. The colors are evenly spaced because stops is null.
         */
        fun verticalGradient_8A_3gB4(colorStops: List<Color>): LinearGradient {
            return LinearGradient(
                colors = colorStops,
                stops = null,
                start = Offset(
                    x = 0.0f,
                    y = 0.0f
                ),
                end = Offset(
                    x = 0.0f,
                    y = Float.POSITIVE_INFINITY
                )
            )
        }

        /**
         * Each pair is (stop position, color), for example 0f to top color and 1f to bottom color.
         * The positions are passed through unchanged.
         */
        fun verticalGradient_8A_3gB4(vararg colorStops: Pair<Float, Color>): LinearGradient {
            return LinearGradient(
                colors = colorStops.map { it.second },
                stops = colorStops.map { it.first },
                start = Offset(
                    x = 0.0f,
                    y = 0.0f
                ),
                end = Offset(
                    x = 0.0f,
                    y = Float.POSITIVE_INFINITY
                )
            )
        }

        /**
         * The !! makes a null name throw. Surrounding whitespace is trimmed, and the match is
         * exact and case-sensitive, so " A " finds entry A but "a" gives null.
         */
        fun fromName(name: String?): RealDataSyncTask? {
            val name = name!!.trim()

            for (anEnum in RealDataSyncTask.entries) {
                if (anEnum.name == name) {
                    return anEnum
                }
            }

            return null
        }
    }

    /**
     * Nothing is ever stored, so every lookup misses.
     */
    override fun get(key: Key?): File? {
        return null
    }

    override fun put(key: Key?, writer: UiApplier?) {}

    /**
     * The applier argument is ignored and the instance gets classId 8.
     */
    constructor(applier: UiApplier?) : this(8)

    /**
     * The manager argument is ignored and the instance gets classId 9.
     */
    constructor(manager: StaggeredGridLayoutManager?) : this(9)

    override fun isFileNameChangeable(): Boolean {
        return false
    }

    override fun generateFileName(logLevel: Long): String {
        return "log"
    }

    override fun onDiagnosticReceived() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Codes 9, 12 and above, and any other unlisted code leave resultDesc empty, so an empty
     * message is logged.
     */
    override fun onResultReceived(
        resultCode: Int,
        result: Any?
    ) {
        var resultDesc = ""
        if (resultCode == 1) {
            resultDesc = "RESULT_INSTALL_SUCCESS"
        } else if (resultCode == 2) {
            resultDesc = "RESULT_ALREADY_INSTALLED"
        } else if (resultCode == 3) {
            resultDesc = "RESULT_UNSUPPORTED_ART_VERSION"
        } else if (resultCode == 4) {
            resultDesc = "RESULT_NOT_WRITABLE"
        } else if (resultCode == 5) {
            resultDesc = "RESULT_DESIRED_FORMAT_UNSUPPORTED"
        } else if (resultCode == 6) {
            resultDesc = "RESULT_BASELINE_PROFILE_NOT_FOUND"
        } else if (resultCode == 7) {
            resultDesc = "RESULT_IO_EXCEPTION"
        } else if (resultCode == 8) {
            resultDesc = "RESULT_PARSE_EXCEPTION"
        } else if (resultCode == 10) {
            resultDesc = "RESULT_INSTALL_SKIP_FILE_SUCCESS"
        } else if (resultCode == 11) {
            resultDesc = "RESULT_DELETE_SKIP_FILE_SUCCESS"
        }
        // Only codes 6, 7 and 8 are logged as errors, with result cast to Throwable as the cause.
        // Every other code is a debug line.
        if (resultCode != 6 && resultCode != 7 && resultCode != 8) {
            Log.d("ProfileInstaller", resultDesc)
        } else {
            Log.e("ProfileInstaller", resultDesc, result as Throwable?)
        }
    }

    /**
     * The checks run in order: null, java.sql.Date, java.util.Date, Calendar, BigDecimal or other
     * Number, then String. The java.sql.Date check comes first because that class extends
     * java.util.Date, and this way the same instance is returned instead of a copy.
     */
    override fun apply(value: Any?): Any? {
        if (value == null) {
            return null
        }

        if (value is Date) {
            return value
        }

        if (value is java.util.Date) {
            return Date(value.getTime())
        }

        if (value is Calendar) {
            return Date((value as Calendar).timeInMillis)
        }

        var longValue: Long = 0

        if (value is BigDecimal) {
            longValue = TypeUtils.longValue(value)
        } else
            if (value is Number) {
                longValue = value.toLong()
            }


        if (value is String) {
            val strVal = value as String

            // Empty text and the literals "null" and "NULL" count as no value.
            if (strVal.length == 0
                || "null" == strVal
                || "NULL" == strVal
            ) {
                return null
            }

            // A numeric string is read as epoch milliseconds, so "1000" becomes Date(1000). Other
            // text must match an ISO-8601 date, or a JSONException is thrown.
            if (TypeUtils.isNumber(strVal)) {
                longValue = java.lang.Long.parseLong(strVal)
            } else {
                val dateLexer = JSONScanner(strVal as String)
                if (dateLexer.scanISO8601DateIfMatch(false)) {
                    longValue = dateLexer.calendar.time.time
                } else {
                    throw JSONException("can not cast to Timestamp, value : " + strVal, 0)
                }
            }
        }

        // Zero and negative millisecond values are rejected. This also catches types that match no
        // branch above, because longValue stays 0 for them.
        if (longValue <= 0) {
            throw JSONException("can not cast to Date, value : " + value, 0)
        }

        return Date(longValue)
    }

    override fun build(
        glide: Glide?,
        lifecycle: `TypeUtils$1`,
        treeNode: `GlideBuilder$1`,
        context: Context?
    ): RequestManager {
        // All four arguments are passed unchanged to a new GlideRequests.
        return GlideRequests(glide, lifecycle, treeNode, context)
    }

    override fun toString(): String {
        // Only id 25 has a name of its own. The ids 8 and 9 set by the secondary constructors fall
        // through to the default Object text.
        return when (classId) {
            25 -> "EmptyConsumer"
            else -> super.toString()
        }
    }

}
