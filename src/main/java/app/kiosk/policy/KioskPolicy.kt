/*
 * Puts the app into a kiosk mode and takes it out again, using Device Owner powers where it has
 * them: it picks hard or soft mode, enters and leaves lock task, and applies user restrictions,
 * global settings and update policies. The same class also reads and writes WorkManager tag rows
 * and tests whether a font can draw an emoji. The three untyped fields hold different objects
 * depending on which constructor ran, and each method casts them, so a method only works on an
 * instance built by the matching constructor. Static helpers set kiosk window flags, detect lock
 * task or pinning, and remove a whole marked span on a key press.
 */
package app.kiosk.policy

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.app.admin.SystemUpdatePolicy
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.UserManager
import android.provider.Settings
import android.text.Editable
import android.text.Selection
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import androidx.work.impl.WorkDatabase
import com.calredex.kiosk.kiosk.KioskDeviceAdminReceiver
import com.calredex.kiosk.ui.MainActivity
import emoji.EmojiMetadata
import emoji.GlyphTester
import emoji.PaintGlyphTester
import emoji.SpanMarker
import core.Pair as TextBoundsPair
import support.BufferTable
import glyphs.TextRects
import tasks.LockTaskRunnable
import logging.AppLog
import config.Prefs
import androidx.room.RoomSQLiteQuery as RoomStatement
import location.LocationStub
import providers.EmojiHelper
import androidx.work.impl.model.WorkTag as TagEntry

/** Aplica y revoca las politicas Device Owner del kiosco. */
class KioskPolicy {

    /**
     * Typed Any? because each constructor stores a different kind of object here; the private
     * getters and the later methods cast them back.
     */
    @JvmField
    val host: Any?

    @JvmField
    val manager: Any?

    @JvmField
    val component: Any?

    constructor(context: Context) {
        // Kiosk constructor: the getters context, devicePolicyManager and adminComponent only cast
        // correctly for an instance built this way.
        host = context
        manager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        component = ComponentName(context.applicationContext, KioskDeviceAdminReceiver::class.java)
    }

    /**
     * Stores a LocationStub, the context and a LocationManager, so the DevicePolicyManager and
     * ComponentName getters would throw ClassCastException on this instance.
     */
    constructor(context: Context, locationManager: LocationManager) {
        component = LocationStub()
        host = context
        manager = locationManager
    }

    /**
     * WorkManager constructor: getWorkTags and addTags cast host to WorkDatabase, and addTags
     * casts manager to EntityInserter.
     */
    constructor(database: WorkDatabase) {
        host = database
        manager = EntityInserter(database, 6)
        component = QueryStatement(database, 20)
    }

    /**
     * Emoji constructor: canRenderGlyphs casts component to GlyphTester and then to
     * PaintGlyphTester.
     */
    constructor(source: MetadataRepo, helper: EmojiHelper, checker: GlyphTester) {
        host = helper
        manager = source
        component = checker
    }

    /**
     * Throws ClassCastException unless the first or second constructor built this instance.
     */
    private val context: Context
        get() = host as Context

    private val devicePolicyManager: DevicePolicyManager
        get() = manager as DevicePolicyManager

    private val adminComponent: ComponentName
        get() = component as ComponentName

    /**
     * Any exception from the policy service, including a failed cast, reads as "not owner", so
     * callers fall back to soft behaviour.
     */
    fun isDeviceOwner(): Boolean = try {
        devicePolicyManager.isDeviceOwnerApp(context.packageName)
    } catch (e: Exception) {
        false
    }

    /** Indica si esta app es el lanzador (HOME) predeterminado. */
    fun isDefaultLauncher(): Boolean = try {
        // Flags 0 resolves the single HOME activity the system would launch; a null result or an
        // activity from another package gives false.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val info = context.packageManager.resolveActivity(intent, 0)
        info?.activityInfo?.packageName == context.packageName
    } catch (e: Exception) {
        false
    }

    /** Modo efectivo: "hard" o "soft"; en "auto" depende de ser Device Owner. */
    fun getKioskMode(): String {
        // The stored value may be "hard", "soft" or anything else, such as the default "auto".
        val mode = Prefs.sp.getString("kiosk_mode", "auto")!!
        // "hard" always wins; "soft" always gives soft; any other value gives hard only for a
        // Device Owner, e.g. "auto" on a device without owner rights returns "soft".
        return if (mode != "hard" && (mode == "soft" || !isDeviceOwner())) "soft" else "hard"
    }

    /** Entra en bloqueo de tareas (modo duro) o en anclaje de pantalla. Tolerante a fallo. */
    fun enterLockTask(activity: Activity) {
        // Window flags go on before the task is locked, so the kiosk window is already full screen
        // and shown over the keyguard.
        applyWindowFlags(activity)
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (getKioskMode() == "hard") {
            runCatching {
                if (isDeviceOwner()) {
                    // The package must be allowlisted before startLockTask for it to enter full
                    // lock task without user confirmation; without owner rights startLockTask
                    // falls back to screen pinning.
                    devicePolicyManager.setLockTaskPackages(
                        adminComponent,
                        arrayOf(context.packageName)
                    )
                }
                // Skipped when the task is already locked or pinned, so calling this on every
                // resume does not restart lock task.
                if (!isInLockTask(activity)) activity.startLockTask()
            }.onFailure { AppLog.error("Fallo al entrar en bloqueo de tareas", it) }
        } else {
            // Anclaje de pantalla.
            runCatching {
                // On failure only a warning is logged and the activity keeps running unpinned.
                if (!isInLockTask(activity)) activity.startLockTask()
            }.onFailure {
                AppLog.warn("Anclaje de pantalla no disponible: ${it.message}")
            }
        }
    }

    /** Sale del modo kiosco. */
    fun exitKiosk(activity: Activity) {
        // Lock task is stopped first, and each later step is wrapped separately, so a failure in
        // one does not stop the rest.
        runCatching { if (isInLockTask(activity)) activity.stopLockTask() }
        if (isDeviceOwner()) {
            runCatching {
                // Removes every persistent preferred activity registered for this package, such as
                // a forced HOME choice.
                devicePolicyManager.clearPackagePersistentPreferredActivities(
                    adminComponent,
                    context.packageName
                )
            }
            // Only re-enables the status bar; the user restrictions added by applyOwnerPolicies
            // are not removed here.
            if (Build.VERSION.SDK_INT >= 23) {
                runCatching { devicePolicyManager.setStatusBarDisabled(adminComponent, false) }
            }
        }
        AppLog.warn("Modo kiosco desactivado manualmente por el tecnico")
        // Until the player enters kiosk mode again, resuming it no longer locks the task.
        MainActivity.kioskStarted = false
    }

    /** Politicas de refuerzo al convertirse en propietario. Inofensivo si no se es owner. */
    fun applyOwnerPolicies() {
        // Without Device Owner rights nothing is applied and nothing is logged.
        if (!isDeviceOwner()) return
        runCatching {
            // Same allowlist as enterLockTask, set ahead of time so a later startLockTask locks
            // fully.
            devicePolicyManager.setLockTaskPackages(adminComponent, arrayOf(context.packageName))
        }.onFailure { AppLog.warn("Politica 'bloqueo_de_tareas' no aplicada: ${it.message}") }

        // Lanzador permanente.
        runCatching { LockTaskRunnable(0, this).run() }
            .onFailure { AppLog.warn("Politica 'lanzador_permanente' no aplicada: ${it.message}") }

        // Restricciones de usuario.
        listOf(
            UserManager.DISALLOW_FACTORY_RESET,    // sin borrado de fábrica
            UserManager.DISALLOW_SAFE_BOOT,        // sin arranque seguro
            UserManager.DISALLOW_ADD_USER,         // sin crear usuarios
            UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA, // sin montar medios físicos
            UserManager.DISALLOW_CONFIG_TETHERING,  // sin compartir datos por USB/módem
            UserManager.DISALLOW_ADJUST_VOLUME,     // sin ajustar volumen
            UserManager.DISALLOW_UNINSTALL_APPS     // sin desinstalar
        ).forEach { restriction ->
            runCatching { devicePolicyManager.addUserRestriction(adminComponent, restriction) }
                .onFailure {
                    // Each restriction has its own runCatching, so one rejected restriction is
                    // logged and the remaining ones are still applied.
                    AppLog.warn("Politica '$restriction' no aplicada: ${it.message}")
                }
        }

        // Pantalla encendida mientras este enchufado.
        // 1=AC, 2=USB, 4=inalambrico -> 7 = cualquiera de ellos.
        runCatching {
            // Global settings take string values, so the combined mask is stored as its decimal
            // text.
            devicePolicyManager.setGlobalSetting(
                adminComponent,
                Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                (BatteryManager.BATTERY_PLUGGED_AC or
                    BatteryManager.BATTERY_PLUGGED_USB or
                    BatteryManager.BATTERY_PLUGGED_WIRELESS).toString()
            )
        }.onFailure {
            AppLog.warn("Politica 'pantalla_siempre_encendida' no aplicada: ${it.message}")
        }

        // Hora automatica obligatoria.
        runCatching { devicePolicyManager.setAutoTimeRequired(adminComponent, true) }
            .onFailure {
                AppLog.warn("Politica 'hora_automatica' no aplicada: ${it.message}")
            }

        // Keyguard and status bar control need API 23 (M); on older versions both steps are
        // silently skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Sin pantalla de bloqueo.
            runCatching { devicePolicyManager.setKeyguardDisabled(adminComponent, true) }
                .onFailure {
                    AppLog.warn("Politica 'sin_bloqueo_de_pantalla' no aplicada: ${it.message}")
                }
            // Sin barra de estado.
            runCatching { devicePolicyManager.setStatusBarDisabled(adminComponent, true) }
                .onFailure {
                    AppLog.warn("Politica 'sin_barra_de_estado' no aplicada: ${it.message}")
                }
        }

        // Windowed install policies need API 24 (N) here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // System update policy is non-critical: log it on failure, then move on.
            // Ventana de instalacion: 02:00 a 03:00.
            runCatching {
                // Times are minutes after midnight: 2*60 = 120 and 3*60 = 180.
                devicePolicyManager.setSystemUpdatePolicy(
                    adminComponent,
                    SystemUpdatePolicy.createWindowedInstallPolicy(2 * 60, 3 * 60)
                )
            }.onFailure {
                AppLog.warn("Politica 'ventana_de_actualizacion' no aplicada: ${it.message}")
            }
        }

        AppLog.info("Politicas de propietario aplicadas")
    }

    /** Reinicia el equipo. Solo como Device Owner y en API 24+. */
    fun rebootDevice(): Boolean {
        // Returns false without attempting anything when not owner or below API 24.
        if (!isDeviceOwner() || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false
        return runCatching {
            AppLog.warn("Reinicio del equipo solicitado")
            devicePolicyManager.reboot(adminComponent)
            true
        }.getOrElse {
            AppLog.error("No se pudo reiniciar el equipo", it)
            false
        }
    }

    fun getWorkTags(id: String?): ArrayList<String?> {
        // The 1 is the number of bind arguments; the statement comes from Room's shared pool and
        // must be released after use.
        val statement = RoomStatement.acquire("SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?", 1)
        if (id == null) {
            // SQL "= NULL" matches no row, so a null id yields an empty list.
            statement.bindNull(1)
        } else {
            statement.bindString(1, id)
        }

        val workDb = host as WorkDatabase
        // Throws if called inside a suspending Room transaction; the query itself runs on the
        // calling thread.
        workDb.assertNotSuspendingTransaction()
        val cursor = workDb.query(statement, null)
        try {
            // Pre-sized to the row count; DISTINCT keeps each tag at most once.
            val ids = ArrayList<String?>(cursor.count)
            while (cursor.moveToNext()) {
                // A NULL tag column becomes a null element instead of an exception.
                val item = if (cursor.isNull(0)) null else cursor.getString(0)
                ids.add(item)
            }
            return ids
        } finally {
            cursor.close()
            statement.release()
        }
    }

    /** Comprueba si la fuente dibuja el emoji y guarda el resultado en sus metadatos. */
    fun canRenderGlyphs(text: CharSequence, start: Int, end: Int, emoji: EmojiMetadata): Boolean {
        // 0 = sin comprobar, 1 = sin glifo, 2 = con glifo
        if (emoji.hasGlyph == 0) {
            // Casts fail unless the emoji constructor built this instance and the tester is a
            // PaintGlyphTester.
            val checker = component as GlyphTester
            val item: BufferTable = emoji.getTable()
            // A field offset of 0 means the table lacks that field, and compatAdded then defaults
            // to 0.
            val offset = item.offset(8)
            val compatAdded: Short =
                if (offset != 0) item.buffer.getShort(offset + item.position) else 0.toShort()
            val tester = checker as PaintGlyphTester
            val sdk = Build.VERSION.SDK_INT
            // From API 23 the font is always asked; below it, the glyph is tested only if
            // compatAdded ≤ SDK, e.g. SDK 21 with compatAdded 24 gives false at once.
            val found: Boolean = if (sdk >= 23 || compatAdded <= sdk) {
                // The builder is created once in the holder and reused; setLength(0) clears text
                // left by an earlier check.
                val builderHolder = PaintGlyphTester.stringBuilder
                if (builderHolder.get() == null) {
                    builderHolder.set(StringBuilder())
                }
                val builder = builderHolder.get()
                builder.setLength(0)
                // Copies the chars from start up to, but not including, end.
                for (i in start until end) {
                    builder.append(text[i])
                }
                val paint = tester.paint
                val candidate = builder.toString()
                if (Build.VERSION.SDK_INT >= 23) {
                    paint.hasGlyph(candidate)
                } else run measure@{
                    val length = candidate.length
                    if (length == 1 && Character.isWhitespace(candidate[0])) {
                        return@measure true
                    }
                    // Reference width for the fixed string the paint treats as the missing-glyph
                    // case; the candidate is judged against it.
                    val missingWidth = paint.measureText("\udb3f\udffd")
                    val mWidth = paint.measureText("m")
                    val width = paint.measureText(candidate)
                    var sum = 0.0f
                    // Zero width means nothing would be drawn.
                    if (width == 0.0f) {
                        return@measure false
                    }
                    // For a sequence, two code points of width 10 drawn at 20 have width >= sum
                    // and fail, while 12 < 20 shows they combined into one glyph.
                    if (candidate.codePointCount(0, candidate.length) > 1) {
                        // A sequence wider than two "m" glyphs is taken as drawn piece by piece.
                        if (width > mWidth * 2.0f) {
                            return@measure false
                        }
                        var index = 0
                        while (index < length) {
                            val next = Character.charCount(candidate.codePointAt(index)) + index
                            sum += paint.measureText(candidate, index, next)
                            index = next
                        }
                        if (width >= sum) {
                            return@measure false
                        }
                    }
                    // Any width other than the reference width counts as a real glyph.
                    if (width != missingWidth) {
                        return@measure true
                    }
                    // Mismo ancho que el glifo ausente: se comparan los limites dibujados.
                    val rectHolder = TextRects.rectPair
                    // A Rect pair is kept in the holder and cleared before reuse, so no stale
                    // bounds leak into the comparison.
                    var pair = rectHolder.get()
                    if (pair == null) {
                        pair = TextBoundsPair(Rect(), Rect())
                        rectHolder.set(pair)
                    } else {
                        (pair.first as Rect).setEmpty()
                        (pair.second as Rect).setEmpty()
                    }
                    val missingBounds = pair.first as Rect
                    paint.getTextBounds("\udb3f\udffd", 0, 2, missingBounds)
                    val bounds = pair.second as Rect
                    paint.getTextBounds(candidate, 0, length, bounds)
                    // Equal bounds mean the candidate drew like the reference string, so it is
                    // treated as missing.
                    missingBounds != bounds
                }
            } else {
                false
            }
            // Caches 2 or 1 in the metadata, so every later call returns without measuring, even
            // with a different paint.
            emoji.hasGlyph = if (found) 2 else 1
        }
        return emoji.hasGlyph == 2
    }

    /**
     * Each tag gets its own transaction; if an insert throws, only that tag rolls back, earlier
     * tags stay committed and the exception propagates; an empty set does nothing.
     */
    fun addTags(id: String, tags: Set<String>) {
        for (tag in tags) {
            val entry = TagEntry(tag, id)
            val workDb = host as WorkDatabase
            workDb.assertNotSuspendingTransaction()
            workDb.beginTransaction()
            try {
                (manager as EntityInserter).insert(entry)
                // Without this call, endTransaction rolls the insert back.
                workDb.setTransactionSuccessful()
            } finally {
                workDb.endTransaction()
            }
        }
    }

    companion object {
        /**
         * Shared across the process; it stays null until something assigns it.
         */
        @JvmField
        var instance: KioskPolicy? = null

        /**
         * Aplica a una ventana las banderas del modo kiosco (pantalla
         * siempre encendida, por encima del bloqueo, con inmersivo).
         */
        @JvmStatic
        fun applyWindowFlags(activity: Activity) {
            // FLAG_SHOW_WHEN_LOCKED and FLAG_DISMISS_KEYGUARD keep the window above the lock
            // screen, and FLAG_TURN_SCREEN_ON wakes the display when it appears.
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            // Sticky immersive mode hides both system bars; a swipe shows them only briefly, and
            // they hide again without the app acting.
            @Suppress("DEPRECATION")
            activity.window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            // Below API 28 (P) content keeps its default cutout handling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The attributes are written back because changing the copy alone does not update
                // the window.
                val lp: WindowManager.LayoutParams = activity.window.attributes
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                activity.window.attributes = lp
            }
        }

        /** Indica si la tarea esta en bloqueo de tareas o en anclaje de pantalla. */
        @JvmStatic
        fun isInLockTask(activity: Activity): Boolean = try {
            val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // On API 23+ any state other than NONE counts, so both full lock task and screen
            // pinning return true.
            if (Build.VERSION.SDK_INT >= 23) am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
            else @Suppress("DEPRECATION") am.isInLockTaskMode
        } catch (e: Exception) {
            // Any exception is reported as "not locked", which makes callers try startLockTask
            // again.
            false
        }

        @JvmStatic
        fun deleteSpanOnBackspace(text: Editable, event: KeyEvent, atBoundary: Boolean): Boolean {
            // Any modifier key, e.g. Shift or Alt held, leaves the event to default handling.
            if (!KeyEvent.metaStateHasNoModifiers(event.metaState)) {
                return false
            }
            val selStart = Selection.getSelectionStart(text)
            val selEnd = Selection.getSelectionEnd(text)
            // Only a collapsed cursor qualifies; no selection (-1) or a range selection returns
            // false.
            if ((selStart == -1) || (selEnd == -1) || (selStart != selEnd)) {
                return false
            }
            // getSpans returns markers touching the cursor position, including spans that start or
            // end there.
            val spans = text.getSpans(selStart, selEnd, SpanMarker::class.java)
            if (spans?.isNotEmpty() == true) {
                for (span in spans) {
                    val sstart = text.getSpanStart(span)
                    val send = text.getSpanEnd(span)
                    // With atBoundary the cursor must sit at a span's start, otherwise at its end;
                    // a cursor strictly inside always matches. E.g. span 3..5, cursor 5,
                    // atBoundary false deletes 3..5.
                    if (
                        (atBoundary && (sstart == selStart)) ||
                        (!atBoundary && (send == selStart)) ||
                        ((selStart > sstart) && (selStart < send))
                    ) {

                        // Deletes the first matching span's full text and returns true, so the
                        // caller treats the key as handled.
                        text.delete(sstart, send)
                        return true
                    }
                }
            }
            return false
        }
    }
}
