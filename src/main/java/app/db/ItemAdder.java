package app.db;

import java.util.List;

public final class ItemAdder {

	public static void addEntry(DbAdapter.ColumnBuilder builder, String tableName, String expression, String alias, List out) {
		// ColumnExpr is an inner class, so it is built through the given builder instance.
		out.add(builder.new ColumnExpr(tableName, expression, alias));
	}
}
