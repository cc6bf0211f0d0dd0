package app.kiosk.policy;

import app.ui.views.MetadataList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// Los metadatos de emoji cargados de la fuente; root es la tabla raiz (la lista de
// metadatos) del flatbuffer que empieza en la posicion actual del buffer.
public final class MetadataRepo {
    public final MetadataList root = new MetadataList();

    public MetadataRepo(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        root.buffer = buffer;
        root.position = buffer.getInt(buffer.position()) + buffer.position();
        root.vtableStart = root.position - buffer.getInt(root.position);
        root.vtableSize = buffer.getShort(root.vtableStart);
    }
}
