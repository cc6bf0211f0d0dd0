package app.kiosk.policy;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.work.impl.model.WorkTag;

// Inserta etiquetas de trabajo en la tabla WorkTag, ignorando las repetidas.
public final class EntityInserter extends EntityInsertionAdapter<WorkTag> {
    // kind elige la sentencia en el original; aqui solo hay una.
    public EntityInserter(RoomDatabase database, int kind) {
        super(database);
    }

    @Override
    protected String createQuery() {
        return "INSERT OR IGNORE INTO `WorkTag` (`tag`,`work_spec_id`) VALUES (?,?)";
    }

    @Override
    protected void bind(SupportSQLiteStatement statement, WorkTag entity) {
        statement.bindString(1, entity.getTag());
        statement.bindString(2, entity.getWorkSpecId());
    }
}
