package support;

import java.nio.ByteBuffer;

// Lector de una tabla flatbuffer (buffer, posicion de la tabla y su vtable), la base de
// las tablas de metadatos de emoji.
public class BufferTable {
    public ByteBuffer buffer;
    public int position;
    public int vtableStart;
    public int vtableSize;

    /** Desplazamiento del campo dentro de la tabla, o 0 si el campo no esta presente. */
    public int offset(int field) {
        return field < vtableSize ? buffer.getShort(vtableStart + field) : 0;
    }
}
