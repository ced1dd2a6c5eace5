/*
 * Holds a source's id, icon url and names in three languages; getName matches "zh_CN" to the
 * simplified name, "zh_TW" to the traditional name, and anything else, null included, to the
 * English name.
 */
package app.session;

import java.util.Locale;

public class Source {
	public String id = null;
	public String iconUrl = null;
	public String nameEN = null;
	public String nameTC = null;
	public String nameSC = null;

	public String getName(String language) {
		if (Locale.SIMPLIFIED_CHINESE.toString().equals(
				language)) {
			return nameSC;
		}
		if (Locale.TRADITIONAL_CHINESE.toString().equals(
				language)) {
			return nameTC;
		}
		return nameEN;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("id:[").append(id).append("] iconUrl:[")
				.append(iconUrl).append("]nameEN:[").append(nameEN)
				.append("]nameTC:[").append(nameTC)
				.append("]nameSC:[").append(nameSC).append("]");
		return sb.toString();
	}
}
