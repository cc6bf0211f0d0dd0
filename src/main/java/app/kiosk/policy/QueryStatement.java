package app.kiosk.policy;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

// Sentencia compartida que borra las etiquetas de un trabajo.
public final class QueryStatement extends SharedSQLiteStatement {
    // kind elige la sentencia en el original; aqui solo hay una.
    public QueryStatement(RoomDatabase database, int kind) {
        super(database);
    }

    @Override
    protected String createQuery() {
        return "DELETE FROM worktag WHERE work_spec_id=?";
    }
}
