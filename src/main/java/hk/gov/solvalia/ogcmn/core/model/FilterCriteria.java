/*
 * Holds a message filter made of a date range, comma-separated keywords, comma-separated source
 * ids and a message-type byte, and applies it in two ways: addSqlClauses appends query fragments,
 * while matches tests one in-memory Message. Both paths parse the two dates and swap them when the
 * start string sorts after the end string. When both dates are set, they widen the range to whole
 * days before comparing timestamps as formatted strings. The public fields are read fresh on every
 * call. Instances pass between Android components as Parcelables, so writeToParcel and the Parcel
 * constructor share one field order.
 */
package hk.gov.solvalia.ogcmn.core.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import api.ApiDateUtils;
import api.StringUtils;

import logging.AppLog;
import app.session.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// filter criteria to check whether a message matches
// and to build SQL clauses for querying messages
public class FilterCriteria implements Parcelable {

    /**
     * When parsing gives null, that side of the range is left open by both filter paths.
     */
    public String startDate = null;
    public String endDate = null;
    /**
     * Each comma-separated part is trimmed and lowercased, and a message passes if any one part
     * matches its subject.
     */
    public String keywords = null;
    /**
     * Each comma-separated id is matched exactly against the message source, without trimming.
     */
    public String sourceIds = null;
    /**
     * The value 127 turns off the type filter; the default 0 makes the SQL path keep only rows
     * whose isPrivate is 0, while matches never reads this field.
     */
    public byte msgType = 0;

    /**
     * Appends each active condition as its own fragment and never clears the list, so the caller
     * owns the list and decides how the fragments are joined.
     */
    public void addSqlClauses(ArrayList<String> clauses) {
        // single quotes are doubled for SQL
        if (!TextUtils.isEmpty(keywords)) {
            // Quotes are doubled before splitting, so the keyword it's becomes the pattern
            // '%it''s%'.
            String[] wordsList = keywords.replace("'", "''").split(",");
            List<String> wordQueries = new ArrayList<String>();
            for (String word : wordsList) {
                word = word.trim().toLowerCase();
                wordQueries.add("lower(subject) like '%" + word + "%'");
            }
            // A keywords value made only of commas splits to an empty array, so no clause is
            // added.
            if (wordQueries.size() > 0)
                clauses.add("(" + TextUtils.join(" or ", wordQueries) + ")");
        }

        Date start = ApiDateUtils.parseApiDate(startDate);
        Date end = ApiDateUtils.parseApiDate(endDate);
        String startClause = null, endClause = null;
        if (start != null && end != null) {
            // The order is decided by comparing the raw strings, not the parsed dates; when
            // startDate sorts after endDate, the range runs from the opening boundary of endDate's
            // day to the closing boundary of startDate's day.
            if (startDate.compareTo(endDate) > 0) {
                // swap in case start after end
                startClause = ApiDateUtils.formatApiDate(ApiDateUtils.getDayBoundary(end, false));
                endClause = ApiDateUtils.formatApiDate(ApiDateUtils.getDayBoundary(start, true));
            } else {
                startClause = ApiDateUtils.formatApiDate(ApiDateUtils.getDayBoundary(start, false));
                endClause = ApiDateUtils.formatApiDate(ApiDateUtils.getDayBoundary(end, true));
            }
        } else if (start != null) {
            // A lone date is used exactly as given, not moved to a day boundary, and a lone end
            // bound is exclusive.
            startClause = startDate;
        } else if (end != null) {
            endClause = endDate;
        }
        if (!TextUtils.isEmpty(startClause)) {
            clauses.add("timestamp >= " + startClause);
        }
        if (!TextUtils.isEmpty(endClause)) {
            clauses.add("timestamp < " + endClause);
        }
        if (!TextUtils.isEmpty(sourceIds)) {
            String[] items = sourceIds.split(",");
            String joined = StringUtils.joinEscapedArray(",", items);
            clauses.add("source in (" + joined + ")");
        }
        if (msgType != 127) {
            // 127 means no filter on message type
            clauses.add("isPrivate = " + msgType);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // checks whether the message matches this filter
    public boolean matches(Message message) {
        // As in the SQL clauses, each comma-separated keyword is matched on its own against the
        // subject.
        if (message == null) return false;

        // A message without a timestamp skips every date check and can still match.
        if (!TextUtils.isEmpty(message.timestamp)) {
            Date start = ApiDateUtils.parseApiDate(startDate);
            Date end = ApiDateUtils.parseApiDate(endDate);
            String startClause = null, endClause = null;
            if (start != null && end != null) {
                if (startDate.compareTo(endDate) > 0) {
                    // swap in case start after end
                    startClause = ApiDateUtils.formatApiDate(ApiDateUtils.getDayBoundary(end, false));
                    endClause = ApiDateUtils.formatApiDate(ApiDateUtils.getDayBoundary(start, true));
                } else {
                    startClause = ApiDateUtils.formatApiDate(ApiDateUtils.getDayBoundary(start, false));
                    endClause = ApiDateUtils.formatApiDate(ApiDateUtils.getDayBoundary(end, true));
                }
            } else if (start != null) {
                // On this path a lone start date is moved to the opening boundary of its day.
                startClause = ApiDateUtils.formatApiDate(ApiDateUtils.getDayBoundary(start, false));
            } else if (end != null) {
                // As in the paired case above, a lone end date includes the whole end day.
                endClause = ApiDateUtils.formatApiDate(ApiDateUtils.getDayBoundary(end, true));
            }
            // Bounds and timestamp are compared as strings, so the timestamp must use the format
            // formatApiDate produces; a timestamp equal to either bound passes.
            if (!TextUtils.isEmpty(startClause) && startClause.compareTo(message.timestamp) > 0) {
                return false;
            }
            if (!TextUtils.isEmpty(endClause) && endClause.compareTo(message.timestamp) < 0) {
                return false;
            }
        }

        if (!TextUtils.isEmpty(sourceIds)) {
            String[] args = sourceIds.split(",");
            boolean exists = false;
            for (String arg : args) {
                // A null source never equals an id, so such a message fails whenever source ids
                // are set.
                if (arg.equals(message.source)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) return false;
        }

        // A message with an empty subject never matches, even when no keywords are set.
        if (TextUtils.isEmpty(message.subject)) return false;
        if (TextUtils.isEmpty(keywords)) return true;
        for (String word : keywords.split(",")) {
            // An empty middle part, as in a,,b, is contained in every subject, so such a filter
            // matches any non-empty subject.
            if (message.subject.toLowerCase().contains(word.trim().toLowerCase())) return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return new StringBuilder()
            .append("startDate:[").append(startDate)
            .append("], endDate:[").append(endDate)
            .append("], keywords:[").append(keywords)
            .append("], sourceIdInArg:[").append(sourceIds)
            .append("]msgType:[").append(msgType)
            .append("]")
            .toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This write order must match the read order in the Parcel constructor.
        parcel.writeString(startDate);
        parcel.writeString(endDate);
        parcel.writeString(keywords);
        parcel.writeString(sourceIds);
        parcel.writeByte(msgType);
    }

    /**
     * Android reads this static field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<FilterCriteria> CREATOR =
        new Parcelable.Creator<FilterCriteria>() {
            public FilterCriteria createFromParcel(Parcel parcel) {
                return new FilterCriteria(parcel);
            }

            public FilterCriteria[] newArray(int size) {
                return new FilterCriteria[size];
            }
        };

    /**
     * Reads the fields back in the order writeToParcel wrote them.
     */
    public FilterCriteria(Parcel parcel) {
        startDate = parcel.readString();
        endDate = parcel.readString();
        keywords = parcel.readString();
        sourceIds = parcel.readString();
        msgType = parcel.readByte();
        AppLog.logger.debug(FilterCriteria.class, "constructor: " + toString());
    }

    /**
     * Leaves every filter empty except msgType, which stays 0 and so limits SQL queries to
     * isPrivate = 0.
     */
    public FilterCriteria() {
    }
}
