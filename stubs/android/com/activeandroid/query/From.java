// Small stand-in replacement for ActiveAndroid, written for this project because no registry
// serves the library. Collects AND-joined where clauses with their "?" arguments and an order,
// then reads the matching rows. Arguments are always passed as SQL parameters.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class From {
    private final Class<? extends Model> mType;
    private final List<String> mClauses = new ArrayList<>();
    private final List<Object> mArgs = new ArrayList<>();
    private String mOrderBy;

    From(Class<? extends Model> type) {
        mType = type;
    }

    /** Adds a clause with "?" placeholders; several clauses are joined with AND. */
    public From where(String clause, Object... args) {
        mClauses.add(clause);
        if (args != null) {
            for (Object arg : args) {
                mArgs.add(arg);
            }
        } else {
            mArgs.add(null);
        }
        return this;
    }

    /** Same as where: the clause is AND-joined to the ones before. */
    public From and(String clause, Object... args) {
        return where(clause, args);
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    /** All matching rows; empty when an argument is null. */
    public <T extends Model> List<T> execute() {
        return run(null);
    }

    /** The first matching row, or null when there is none or an argument is null. */
    public <T extends Model> T executeSingle() {
        List<T> rows = run("1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    private <T extends Model> List<T> run(String limit) {
        String[] args = new String[mArgs.size()];
        for (int i = 0; i < args.length; i++) {
            Object arg = mArgs.get(i);
            if (arg == null) {
                // "column = NULL" never matches in SQL, so a null argument means no rows.
                return new ArrayList<>();
            } else if (arg instanceof Boolean) {
                args[i] = ((Boolean) arg) ? "1" : "0";
            } else if (arg instanceof Date) {
                args[i] = String.valueOf(((Date) arg).getTime());
            } else {
                args[i] = String.valueOf(arg);
            }
        }
        String selection = null;
        if (!mClauses.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String clause : mClauses) {
                if (sb.length() > 0) {
                    sb.append(" AND ");
                }
                sb.append('(').append(clause).append(')');
            }
            selection = sb.toString();
        }
        return TableInfo.query(mType, selection, args.length == 0 ? null : args, mOrderBy, limit);
    }
}
