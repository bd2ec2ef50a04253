/*
 * Callback that receives either a result list or a completion notice for a DbQuery.
 */
package hk.teldato.db;

import java.util.List;

public interface DbQueryListener {

	public void onQueryResults(DbQuery query, List<Object> results);

	public void onQueryDone(DbQuery query);
}
