/*
 * Adapts SqlTasks.runInsideTransaction to the DbFunction interface: create binds an owner and a
 * DatabaseSpec to the function.
 */
package db.tx;

import android.database.sqlite.SQLiteDatabase;

import model.DatabaseSpec;

final class TransactionFunction implements SqlTasks.DbFunction {

    private final SqlTasks owner;

    private final DatabaseSpec spec;

    private TransactionFunction(SqlTasks owner, DatabaseSpec spec) {
        super();

        this.owner = owner;
        this.spec = spec;
    }

    public static SqlTasks.DbFunction create(SqlTasks owner, DatabaseSpec spec) {
        return new TransactionFunction(owner, spec);
    }

    @Override
    public Object apply(Object o) {
        // The argument must be a SQLiteDatabase, or the cast throws ClassCastException.
        return owner.runInsideTransaction(spec, (SQLiteDatabase) o);
    }
}
