/*
 * Creates and migrates the SQLite schema for the plays table that PlayRecorder writes. onCreate
 * builds the table and an index on (uploaded, id); onUpgrade from any version below 2 discards all
 * rows, rebuilds the schema and clears the stored chain head.
 */
package aldedor;

import config.Prefs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import logging.AppLog;

/** BD local SQLite del registro de reproducciones. */
public final class PopDatabaseHelper extends SQLiteOpenHelper {

    public PopDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE plays (\n"
                + "    id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                + "    emitida_en TEXT NOT NULL,\n"
                + "    publicidad_id TEXT,\n"
                + "    experiencia_id TEXT,\n"
                + "    duracion_ms INTEGER DEFAULT 0,\n"
                + "    completada INTEGER DEFAULT 1,\n"
                + "    meta TEXT,\n"
                + "    prev_hash TEXT NOT NULL,\n"
                + "    hash TEXT NOT NULL,\n"
                + "    uploaded INTEGER DEFAULT 0\n"
                + ")");
        // The composite index lets filters on the uploaded flag, such as the pending-row count,
        // avoid scanning the whole table.
        db.execSQL("CREATE INDEX idx_uploaded ON plays (uploaded, id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades that start at version 2 or later change nothing here.
        if (oldVersion < 2) {
            // Esquema anterior a la version 2: se recrea la tabla y se reinicia
            // la cadena de hashes.
            db.execSQL("DROP TABLE IF EXISTS plays");
            onCreate(db);
            // Removing pop_last_hash makes the next play link to GENESIS again, matching the
            // emptied table; unuploaded rows are lost with the drop.
            Prefs.sp.edit().remove("pop_last_hash").apply();
            AppLog.INSTANCE.info("Certificado de emision: formato actualizado, cadena reiniciada");
        }
    }
}
