/*
 * Writes each message to Logcat and to an in-memory buffer of timestamped lines. tail returns the
 * end of that buffer.
 */
package logging

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Registro del kiosco: Logcat y una memoria acotada cuyas ultimas lineas se envian al panel. */
object AppLog {

    private const val TAG = "CalreDexKiosk"
    /**
     * The buffer keeps at most 65,536 characters.
     */
    private const val MAX_CHARS = 64 * 1024

    private val buffer = StringBuilder()
    private val timeFormat = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)

    @JvmStatic
    fun debug(message: String) {
        Log.d(TAG, message)
        append('D', message, null)
    }

    @JvmStatic
    fun info(message: String) {
        Log.i(TAG, message)
        append('I', message, null)
    }

    @JvmStatic
    @JvmOverloads
    fun warn(message: String, error: Throwable? = null) {
        Log.w(TAG, message, error)
        append('W', message, error)
    }

    @JvmStatic
    @JvmOverloads
    fun error(message: String, error: Throwable? = null) {
        Log.e(TAG, message, error)
        append('E', message, error)
    }

    /** Los ultimos [chars] caracteres del registro en memoria. */
    @JvmStatic
    fun tail(chars: Int): String = synchronized(buffer) {
        // maxOf keeps the start at zero, so asking for 1,000 characters from a 300-character
        // buffer returns all 300.
        buffer.substring(maxOf(0, buffer.length - chars))
    }

    /**
     * The lock also guards SimpleDateFormat, which is not thread-safe, since format runs inside
     * it.
     */
    private fun append(level: Char, message: String, error: Throwable?) = synchronized(buffer) {
        buffer.append(timeFormat.format(Date())).append(' ').append(level).append(' ').append(message)
        if (error != null) buffer.append(" | ").append(error)
        buffer.append('\n')
        // If the buffer reaches 70,000 characters, the first 4,464 are dropped. The cut can fall
        // mid-line.
        if (buffer.length > MAX_CHARS) buffer.delete(0, buffer.length - MAX_CHARS)
    }
}
