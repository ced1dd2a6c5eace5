/*
 * Data record for one message with public fields; its natural ordering compares timestamp strings
 * in reverse, and toString writes most fields in bracketed form.
 */
package app.session;

import android.text.TextUtils;

public class Message implements Comparable {
	public String id;
	public String subject;
	public String timestamp;
	public String type = "M";
	public String lang;

	/**
	 * Bit flags; bit 0 marks the message as flagged.
	 */
	public byte status = 0;

	public String message;
	public String key;
	public String source;
	public String share = "";
	public byte isPrivate = 0;
	public String plainText;
	public String displayName;

	/**
	 * Compares the other message's timestamp against this one, so an ascending sort yields
	 * descending string order: this "2" against other "1" gives "1".compareTo("2") < 0, so this
	 * sorts first. A null other or an empty other timestamp returns 1; an empty own timestamp
	 * returns -1.
	 */
	public int compareTimestamp(Message m) {
		if (m == null) {
			return 1;
		}

		if (TextUtils.isEmpty(m.timestamp)) {
			return 1;
		}
		if (TextUtils.isEmpty(timestamp)) {
			return -1;
		}

		return m.timestamp.compareTo(timestamp);
	}

	public boolean isFlagged() {
		return (status & 1) > 0;
	}

	@Override
	public int compareTo(Object o) {
		// The cast is unchecked, so a non-Message argument throws ClassCastException.
		return compareTimestamp((Message) o);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("id:[").append(id).append("] subject:[")
				.append(subject).append("] timestamp:[")
				.append(timestamp).append("] type:[")
				.append(type).append("] lang:[")
				.append(lang).append("] status:[")
				.append(status).append("] message:[")
				.append(message).append("] key:[")
				.append(key).append("] source:[")
				.append(source).append("]share:[")
				.append(share).append("]isPrivate:[")
				.append(isPrivate).append("]");

		return sb.toString();
	}
}
