/*
 * Checks that PlayRecorder stores each play as a row in the plays table, chained by hash: each
 * row's prev_hash is the hash of the last stored play, starting from GENESIS. The tests send JSON
 * play events through recordPlay and read the rows back through rows(). They check the counters,
 * the digest input, a failed insert, and a schema upgrade that restarts the chain.
 */
package aldedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import config.Prefs;
import core.CoroutineUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayRecorderTest {
    private final PlayRecorder recorder = PlayRecorder.INSTANCE;

    private static String record(String json) throws Exception {
        return PlayRecorder.INSTANCE.recordPlay(new JSONObject(json));
    }

    private static List<String> rows() {
        List<String> out = new ArrayList<>();
        // Flattens each row to publicidad_id,experiencia_id,prev_hash,hash in id order, so one
        // list comparison checks content, order and chaining together.
        try (Cursor c = PlayRecorder.helper.getReadableDatabase().rawQuery(
                "SELECT publicidad_id, experiencia_id, prev_hash, hash FROM plays ORDER BY id", null)) {
            while (c.moveToNext()) out.add(c.getString(0) + "," + c.getString(1) + "," + c.getString(2) + "," + c.getString(3));
        }
        return out;
    }

    @Test
    public void recordPlayStoresAPendingRow() throws Exception {
        String hash = record("{\"publicidad_id\":\"ad1\",\"duracion_ms\":1500}");
        // A first play without experiencia_id stores it empty and chains from GENESIS.
        assertEquals(List.of("ad1,," + "GENESIS," + hash), rows());
        assertEquals(1, recorder.countAll());
        assertEquals(1, recorder.countUnuploaded());
    }

    @Test
    public void playsChainByHash() throws Exception {
        // The Spanish key wins over the English alias; a blank Spanish value falls back to it.
        String h1 = record("{\"emitida_en\":\"2024-05-01T10:00:00.000Z\",\"publicidad_id\":\"es\",\"asset_id\":\"en\","
                + "\"experiencia_id\":\" \",\"campaign_id\":\"camp\"}");
        // The digest input joins the previous hash, the emission time, publicidad_id and
        // experiencia_id with |. The later fields take the values recordPlay uses when the JSON
        // gives none.
        assertEquals(CoroutineUtils.digest("GENESIS|2024-05-01T10:00:00.000Z|es|camp|0|true|{}|sin-alta"), h1);

        // A failed insert stores nothing and keeps the last hash.
        SQLiteDatabase db = PlayRecorder.helper.getWritableDatabase();
        // A trigger that aborts every insert makes recordPlay's insert fail, so it returns null.
        db.execSQL("CREATE TRIGGER refuse BEFORE INSERT ON plays BEGIN SELECT RAISE(ABORT, 'no'); END");
        assertNull(record("{\"publicidad_id\":\"lost\"}"));
        db.execSQL("DROP TRIGGER refuse");
        String h2 = record("{\"asset_id\":\"en2\"}");
        // h2 chains from h1, not from the lost play, and asset_id alone fills publicidad_id.
        assertEquals(List.of("es,camp,GENESIS," + h1, "en2,," + h1 + "," + h2), rows());

        // Upgrading from version 1 drops the plays and restarts the chain at GENESIS.
        PlayRecorder.helper.onUpgrade(db, 1, 2);
        String h3 = record("{\"publicidad_id\":\"ad3\"}");
        assertEquals(List.of("ad3,,GENESIS," + h3), rows());
        // The newest hash is also kept in preferences under pop_last_hash.
        assertEquals(h3, Prefs.sp.getString("pop_last_hash", null));
    }
}
