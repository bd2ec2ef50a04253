/*
 * Base class for callbacks whose methods all do nothing. Subclasses override only the events they
 * need, such as list loads, item progress, completion, errors or warnings.
 */
package cc.on.epaper;

import java.util.List;

public abstract class ResultListener {
	public void onBatch (String [] codes) {}
	public void onStart ( ) {}
	public void onDone ( ) {}
	public void onEnd ( ) {}
	public void onItem (Object value) {}
	public void onItemDone (Object value) {}
	public void onListLoaded (List<Object> list) {}
	public void onListCleared (List<Object> list) {}
	public void onItemRemoved(Object value) {}
	public void onError(String code, String serviceId, int errorCode, String description) {}
	public void onWarning(String code, String serviceId, int errorCode, String description) {}
}
