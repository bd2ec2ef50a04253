/*
 * Holds one Guava EventBus, created when the class loads and shared process-wide, plus a mutable
 * name/value pair type.
 */
package cc.on.epaper;

import com.google.common.eventbus.EventBus;

public final class EventBusHolder {
	private static EventBus bus = new EventBus();

	public static EventBus getBus() {
		return bus;
	}

	public final static class NameValuePair {
		public String name;
		public String value;

		public NameValuePair(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}
}
