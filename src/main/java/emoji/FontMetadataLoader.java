/*
 * Loads the emoji font and hands its metadata to a callback. onLoaded runs on the executor field.
 * It fetches the font through FontsContractCompat and memory-maps the first returned file.
 * metadataOffset then finds the emoji data inside the font's 'meta' table, and a buffer positioned
 * there reaches the callback inside a MetadataRepo.
 */
package emoji;

import android.content.Context;

import androidx.core.graphics.TypefaceCompatUtil;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

import app.kiosk.policy.MetadataRepo;
import app.kiosk.policy.MetadataLoadCallback;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ThreadPoolExecutor;

// Descarga la fuente de emoji del proveedor y lee la tabla de metadatos que lleva dentro.
public final class FontMetadataLoader implements LoadListener {
    public final Object lock = new Object();
    public ThreadPoolExecutor executor;
    public final Context context;
    public final FontRequest request;

    public FontMetadataLoader(Context context, FontRequest request) {
        this.context = context;
        this.request = request;
    }

    /** Lee la fuente en el ejecutor y pasa sus metadatos (o el fallo) a callback. */
    @Override
    public void onLoaded(MetadataLoadCallback callback) {
        ThreadPoolExecutor ex;
        // The field is read under lock, so it sees a value assigned under the same lock on another
        // thread.
        synchronized (lock) {
            ex = executor;
        }
        ex.execute(() -> {
            try {
                FontsContractCompat.FontFamilyResult result = FontsContractCompat.fetchFonts(context, null, request);
                if (result.getStatusCode() != FontsContractCompat.FontFamilyResult.STATUS_OK) {
                    throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
                }
                FontsContractCompat.FontInfo[] fonts = result.getFonts();
                if (fonts == null || fonts.length == 0 || fonts[0].getResultCode() != 0) {
                    throw new RuntimeException("fetchFonts result is not OK.");
                }
                ByteBuffer font = TypefaceCompatUtil.mmap(context, null, fonts[0].getUri());
                if (font == null) {
                    throw new RuntimeException("Unable to open file.");
                }
                // Each duplicate shares the mapped bytes but has its own position, so the scan
                // leaves the passed buffer's position alone.
                ByteBuffer metadata = font.duplicate();
                metadata.position(metadataOffset(font.duplicate()));
                callback.onSuccess(new MetadataRepo(metadata));
            } catch (Throwable th) {
                // Any failure, including the checks thrown above, goes to onFailure instead of
                // escaping the executor thread.
                callback.onFailure(th);
            }
        });
    }

    /** Posicion de los datos 'Emji' dentro de la tabla OpenType 'meta' de la fuente. */
    private static int metadataOffset(ByteBuffer font) throws IOException {
        // Reads big-endian, as ByteBuffer does by default. The table count is an unsigned 16-bit
        // value at byte 4, and 16-byte table records start at byte 12, so table 2's record is at
        // 44.
        int numTables = font.getShort(4) & 0xFFFF;
        for (int i = 0; i < numTables; i++) {
            int record = 12 + 16 * i;
            if (font.getInt(record) == 0x6D657461) {
                int meta = font.getInt(record + 8);
                int maps = font.getInt(meta + 12);
                for (int j = 0; j < maps; j++) {
                    int map = meta + 16 + 12 * j;
                    int tag = font.getInt(map);
                    if (tag == 0x456D6A69 || tag == 0x656D6A69) {
                        // The map's data offset counts from the start of 'meta', so it is added to
                        // meta.
                        return meta + font.getInt(map + 4);
                    }
                }
            }
        }
        throw new IOException("Cannot read metadata.");
    }
}
