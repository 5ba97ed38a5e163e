package app.db;

import java.util.List;

public final class ItemAdder {

	public static void addEntry(DbAdapter.ColumnBuilder builder, String key, String alias, String fullName, List out) {
		// ColumnEntry is an inner class, so it is built through the given builder instance.
		out.add(builder.new ColumnExpr(key, alias, fullName));
	}
}
