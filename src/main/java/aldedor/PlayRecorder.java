/*
 * Records each ad play as a row in the local plays table and links the rows into a hash chain.
 * Every new row stores the previous row's hash plus a digest over that hash and the play's fields,
 * and the newest hash is kept in preferences under pop_last_hash. recordPlay normalises the
 * incoming JSON, builds the payload, inserts the row and only then advances the stored hash; the
 * two count methods read the same table. helper must be assigned before any call, and all three
 * methods synchronize on the receiving instance, normally INSTANCE.
 */
package aldedor;

import config.Prefs;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import text.StringChecks;

import core.CoroutineUtils;

import logging.AppLog;

import org.json.JSONObject;

/** Registro local de reproducciones, encadenadas por hash. */
public final class PlayRecorder {
    public static final PlayRecorder INSTANCE = new PlayRecorder();

    /**
     * Database opener for the plays table; every method reads it without a null check, so it must
     * be set first.
     */
    public static PopDatabaseHelper helper;

    // Marca de tiempo ISO-8601 en UTC con milisegundos.
    public static final java.text.SimpleDateFormat TIMESTAMP_FORMAT =
            new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
    static {
        TIMESTAMP_FORMAT.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
    }

    public synchronized String recordPlay(JSONObject play) {
        String emittedAt = null;
        String adId = null;
        String experienceId = null;
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            emittedAt = play.optString("emitida_en");
            // optString returns an empty string for a missing key, so an absent value and a blank
            // value both fall back to the current time, formatted in UTC.
            if (StringChecks.isBlank(emittedAt)) {
                // Hora local corregida con el desfase guardado respecto al servidor.
                long serverNow = System.currentTimeMillis()
                        + Prefs.sp.getLong("server_time_offset", 0L);
                emittedAt = TIMESTAMP_FORMAT.format(new java.util.Date(serverNow));
            }
            // Each id prefers the Spanish key and falls back to the English one when blank; if
            // both are missing, the empty string is stored and hashed.
            adId = play.optString("publicidad_id");
            if (StringChecks.isBlank(adId)) adId = play.optString("asset_id");
            experienceId = play.optString("experiencia_id");
            if (StringChecks.isBlank(experienceId)) experienceId = play.optString("campaign_id");
            // Presence, not value, picks the key: a present but non-numeric duracion_ms yields 0
            // even if duration_ms holds a number.
            long durationMs = play.has("duracion_ms")
                    ? play.optLong("duracion_ms", 0L)
                    : play.optLong("duration_ms", 0L);
            // Completion defaults to true, so a play with neither key counts as completed (1).
            int completed = play.has("completada")
                    ? (play.optBoolean("completada", true) ? 1 : 0)
                    : (play.optBoolean("completed", true) ? 1 : 0);

            // When meta is present, the top-level playlist_id is put into that same nested object
            // from play, unless it already has its own playlist_id, which then wins.
            JSONObject meta = play.optJSONObject("meta");
            if (meta == null) meta = new JSONObject();
            String playlistId = play.optString("playlist_id");
            if (!StringChecks.isBlank(playlistId) && !meta.has("playlist_id")) meta.put("playlist_id", playlistId);
            // The same serialized string is both hashed and stored, so the hash can be recomputed
            // from the meta column as saved.
            String metaJson = meta.toString();

            // The first play after install, or after the chain is reset, links to the fixed value
            // GENESIS.
            String prevHash = Prefs.sp.getString("pop_last_hash", "GENESIS");
            String deviceId = Prefs.sp.getString("device_id", null);
            if (deviceId == null) deviceId = "sin-alta";
            // Campos del hash, en este orden:
            // prev_hash|emitida_en|publicidad_id|experiencia_id|duracion_ms|completada|meta|device_id
            String payload = java.util.Arrays.asList(
                    prevHash, emittedAt, adId, experienceId,
                    String.valueOf(durationMs), String.valueOf(completed != 0),
                    metaJson, deviceId
            ).stream().collect(java.util.stream.Collectors.joining("|"));
            // completada enters the payload as true or false while the row stores 1 or 0, and
            // device_id is hashed but not stored. For example, a completed 15 s play with empty
            // meta hashes ...|15000|true|{}|<device> while its row keeps 15000 and 1.
            String hash = CoroutineUtils.digest(payload);

            ContentValues values = new ContentValues();
            values.put("emitida_en", emittedAt);
            values.put("publicidad_id", adId);
            values.put("experiencia_id", experienceId);
            values.put("duracion_ms", durationMs);
            values.put("completada", completed);
            values.put("meta", metaJson);
            values.put("prev_hash", prevHash);
            values.put("hash", hash);
            values.put("uploaded", 0);

            // insert reports failure by returning -1 instead of throwing; the stored hash advances
            // only after a successful insert, so the next play still links to the last row
            // actually written.
            long rowId = db.insert("plays", null, values);
            if (rowId == -1) {
                AppLog.INSTANCE.error("No se pudo insertar la reproduccion: se conserva el hash anterior", null);
                return null;
            } else {
                Prefs.sp.edit().putString("pop_last_hash", hash).apply();
                return hash;
            }
        } catch (Exception e) {
            AppLog.INSTANCE.error("No se pudo anotar la reproduccion", e);
            return null;
        }
    }

    /**
     * Counts rows not yet marked uploaded; any error returns 0, which cannot be told apart from an
     * empty backlog.
     */
    public synchronized long countUnuploaded() {
        try (SQLiteStatement statement = helper.getReadableDatabase()
                    .compileStatement("SELECT COUNT(*) FROM plays WHERE uploaded = 0")) {
            return statement.simpleQueryForLong();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same as countUnuploaded but over all rows, with the same 0 on error.
     */
    public synchronized long countAll() {
        try (SQLiteStatement statement = helper.getReadableDatabase()
                    .compileStatement("SELECT COUNT(*) FROM plays")) {
            return statement.simpleQueryForLong();
        } catch (Exception e) {
            return 0;
        }
    }

}
