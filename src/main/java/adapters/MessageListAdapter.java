/*
 * Backs a message list: each row shows a message's subject, date, select icon and source preview,
 * styled by read and selected state. The adapter keeps two lists, the full one and the one
 * currently shown, and the inner filter swaps the shown one; every position-based method reads the
 * shown list. The caller's selectedIds and readIds sets are shared and changed in place, with
 * readIds tracking which selected messages are read. getView binds each row through bindView,
 * which sets the row tag to the message id before applySelectionStyle and bindPreview read it.
 * After release the selection methods do nothing.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import logging.AppLog;

import app.session.Message;
import app.session.Source;

import hk.gov.solvalia.ogcmn.core.model.FilterCriteria;

import api.MessageJson;

import hk.gov.solvalia.ogcmn.R;

import imageload.ImageLoadCallback;

import app.rennetia.AppUtils;
import app.prefs.AppPrefs;

import app.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * A class to handle the <#listView>.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class MessageListAdapter extends ArrayAdapter implements Filterable
{
    // The list currently shown. It starts as the same object as allItems and is replaced by each
    // filter result, which is allItems itself for an empty constraint.
    private List items;
    // Looked up only when the map is non-null and the message has a non-empty source id.
    private HashMap sourceMap = null;    //sourceId --- Source

    // The unfiltered list that every filter pass starts from, so successive filters don't narrow
    // one another.
    private List allItems;
    private MessageFilter filter = null;

    private ImageLoader imageLoader = null;
    private Bitmap uncheckedIcon = null;
    private Bitmap checkedIcon = null;

    private View.OnClickListener clickListener = null;
    // Shared with the caller and changed in place by the selection methods; holds message ids.
    private Set selectedIds = null;
    // Ids of selected messages that are read, kept in step by setSelected, setAllSelected and
    // updateReadState; isAllSelectedRead compares its size with the size of selectedIds.
    private Set readIds = null;

    /**
     * Constructor.
     */
    public MessageListAdapter(Context ctx, Bitmap uncheckedIcon, Bitmap checkedIcon, View.OnClickListener quickSelectListener,
                              ImageLoader imageLoader, HashMap sourceMap, List messages, Set selectedIds, Set readIds)
    {
        super(ctx, R.layout.messageListItem, messages);
        this.items = messages;
        this.allItems = messages;
        this.filter = new MessageFilter();
        this.sourceMap = sourceMap;
        this.imageLoader = imageLoader;
        this.uncheckedIcon = uncheckedIcon;
        this.checkedIcon = checkedIcon;
        this.clickListener = quickSelectListener;
        this.selectedIds = selectedIds;
        this.readIds = readIds;
    }

    // Colors the row and its select icon by whether the message id in the row's tag is selected,
    // so that tag must already be set. It also sets the icon's bitmap and spoken description. When
    // unselected, it loads the icon image from the URL kept in the icon's own tag. bindPreview
    // stores that URL when it draws a selected row, so deselecting through setSelected brings back
    // the source image.
    private void applySelectionStyle(View view)
    {
        String msgId = (String) view.getTag();
        boolean isSelected = selectedIds.contains(msgId);

        int bgColor = isSelected ? AppUtils.getColorCompat(view.getResources(), R.color.selectedBackground) :
                                   AppUtils.getColorCompat(view.getResources(), R.color.unselectedBackground);

        view.setBackgroundColor(bgColor);

        ImageView imgView = (ImageView) view.findViewById(R.id.selectIcon);
        // Also set the checkbox background to match
        imgView.setBackgroundColor(bgColor);

        if (selectedIds.contains(msgId))
        {
            imgView.setImageBitmap(checkedIcon);
            imgView.setContentDescription(getContext().getString(R.string.selectedDescription) + getContext().getString(R.string.descriptionSeparator) + getContext().getString(R.string.selectedHint));
        }
        else
        {
            imgView.setImageBitmap(uncheckedIcon);
            imgView.setContentDescription(getContext().getString(R.string.unselectedDescription) + getContext().getString(R.string.descriptionSeparator) + getContext().getString(R.string.unselectedHint));
            imageLoader.displayImage((String) imgView.getTag(), new ImageLoadCallback(imageLoader, imgView));
        }
    }

    // Sets the preview icon, text and accessibility text. Without a source the preview text is
    // cleared and the icon follows the selection.
    private void bindPreview(View view, Source source, boolean isRead, String preview)
    {
        // This is the same selectIcon view that applySelectionStyle styles, so the source image
        // and the checkbox share one ImageView.
        ImageView imgPreview = view.findViewById(R.id.selectIcon);
        TextView txtPreview = (TextView) view.findViewById(R.id.previewText);
        String msgId = (String) view.getTag();

        if (source != null)
        {
            // The shown preview becomes the source's name in the language saved under "lang" in
            // the config prefs. This replaces the source id that bindView passed in.
            preview = source.getName(AppPrefs.getStringOrNull(AppPrefs.getConfigPrefs(getContext()), "lang"));

            // Built from the server_url string resource plus "/sources/images/" and the source's
            // iconUrl.
            String imgUrl = getContext().getString(R.string.server_url) + "/sources/images/" + source.iconUrl;
            if (selectedIds.contains(msgId))
            {
                imgPreview.setImageBitmap(checkedIcon);
                // The URL is kept on the icon so a later deselect can load the image; while
                // selected, the checked bitmap shows instead.
                imgPreview.setTag(imgUrl);
                imgPreview.setContentDescription(getContext().getString(R.string.selectedDescription) + view.getContentDescription() + getContext().getString(R.string.descriptionSeparator));

                txtPreview.setText(preview);
                // Unread previews are italic, matching the subject and date styling in bindView.
                int style = (isRead == true) ? Typeface.NORMAL : Typeface.ITALIC;
                txtPreview.setTypeface(null, style);

                // The row description already holds the subject from bindView, so it becomes the
                // selected label, then the subject, the preview text and the separator.
                view.setContentDescription(getContext().getString(R.string.selectedDescription) + view.getContentDescription() +
                        txtPreview.getText().toString() + getContext().getString(R.string.descriptionSeparator));
            }
            else
            {
                imgPreview.setImageBitmap(uncheckedIcon);
                imageLoader.displayImage(imgUrl, new ImageLoadCallback(imageLoader, imgPreview));
                imgPreview.setContentDescription(getContext().getString(R.string.unselectedDescription) + view.getContentDescription() +
                        getContext().getString(R.string.previewDescription) + getContext().getString(R.string.descriptionSeparator));

                txtPreview.setText(preview);
                int style = (isRead == true) ? Typeface.NORMAL : Typeface.ITALIC;
                txtPreview.setTypeface(null, style);
                // The unselected label is prefixed only while at least one message is selected.
                // With no selection, subject "A" and source name "B" give "AB" followed by the
                // separator.
                view.setContentDescription((selectedIds.size() > 0?getContext().getString(R.string.unselectedDescription): "") + view.getContentDescription() +
                        txtPreview.getText().toString() + getContext().getString(R.string.descriptionSeparator));
            }
        }
        else
        {
            // No image load starts here, and the preview text is emptied.
            imgPreview.setImageBitmap(selectedIds.contains(msgId) ? checkedIcon : uncheckedIcon);
            txtPreview.setText(null);
        }
    }

    // Binds one row: the id tag, read styling, selection styling, subject, date and finally the
    // preview. A null message leaves the texts empty and the tag unset, and keeps whatever colors
    // the recycled row had.
    private void bindView(Message msg, View view)
    {
        String subject = null;
        String msgDate = null;
        String preview = null;
        Source source = null;
        boolean isRead = false;

        // The tags are cleared first so a recycled row never keeps the previous message's id when
        // msg is null, nor its icon the previous message's image URL.
        view.setTag(null);
        view.findViewById(R.id.selectIcon).setTag(null);

        TextView txtSubject = (TextView) view.findViewById(R.id.subjectText);
        TextView txtDate = (TextView) view.findViewById(R.id.dateText);

        if (msg != null)
        {
            // isFlagged decides the read styling here and the readIds entries in the selection
            // methods.
            isRead = msg.isFlagged();

            view.setTag(msg.id);

            subject = msg.subject;
            // Messages of type "WC" show no date; the null date is still passed to
            // AppUtils.formatDate.
            msgDate = ("WC".equals(msg.type))? null: msg.timestamp;
            // Defaults the preview to the source id; bindPreview replaces it with the source name
            // only when the source is found.
            preview = msg.source;

            if ((sourceMap != null) && (!TextUtils.isEmpty(msg.source)))
            {
                source = (Source) sourceMap.get(msg.source);
            }

            if (isRead == true)
            {
                txtSubject.setTextColor(AppUtils.getColorCompat(getContext().getResources(), R.color.readText));
                txtSubject.setTypeface(null, Typeface.NORMAL);
                txtDate.setTextColor(AppUtils.getColorCompat(getContext().getResources(), R.color.readText));
                txtDate.setTypeface(null, Typeface.NORMAL);
            }
            else
            {
                txtSubject.setTextColor(AppUtils.getColorCompat(getContext().getResources(), R.color.unreadSubject));
                txtDate.setTextColor(AppUtils.getColorCompat(getContext().getResources(), R.color.unreadDate));
                txtSubject.setTypeface(null, Typeface.ITALIC);
                txtDate.setTypeface(null, Typeface.ITALIC);
            }
        }

        // Must run after the tag is set, because it reads the message id from the tag.
        applySelectionStyle(view);

        txtSubject.setText(subject);

        // Set before bindPreview, which builds the final description on top of this subject text.
        view.setContentDescription(txtSubject.getText().toString());

        txtDate.setText(AppUtils.formatDate(view.getContext(), msgDate));


        bindPreview(view, source, isRead, preview);
    }

    @Override
    public Message getItem(int index)
    {
        // Out-of-range indexes and a released adapter give null instead of throwing.
        if ((items != null) && (index >= 0) && (index < items.size()))
        {
            return ((Message) items.get(index));
        }
        return null;
    }

    // Ids of the shown messages in display order. items must not be null, so this can't be called
    // after release.
    public ArrayList getItemIds()
    {
        ArrayList rtn = new ArrayList();
        for (Message msg: (List<Message>)items)
        {
            rtn.add(msg.id);
        }
        return rtn;
    }

    public int indexOfItem(Message msg)
    {
        // Uses List.indexOf, so matching follows Message.equals.
        return (items == null)? -1: items.indexOf(msg);
    }

    // Scans the shown list for the first message with this id. It returns -1 for a null or empty
    // id, a released adapter or no match.
    public int indexOfMessageId(String msgId)
    {
        if ((!TextUtils.isEmpty(msgId) && (items != null)))
        {
            String collectionMsgId = "";
            for (int i = 0; i < items.size(); i++)
            {
                collectionMsgId = ((Message) items.get(i)).id;
                if (msgId.equals(collectionMsgId))
                {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * @dw-help If all the selected messages are read
     * @return boolean True if the number of read selected messages equals the number of selected messages otherwise false
     */
    public boolean isAllSelectedRead()
    {
        // Both counts start at 0, so this returns true when selectedIds is null.
        int isReadCnt = 0;
        int selected = 0;
        if (selectedIds != null)
        {
            // The comparison uses sizes only: 3 selected ids and 3 read ids give true, 3 and 2
            // give false.
            isReadCnt = readIds.size();
            selected = selectedIds.size();
            AppLog.logger.log(MessageListAdapter.class, "isAllSelectedRead isReadCnt = " + isReadCnt + " selected = " + selected);
        }

        return (isReadCnt == selected) ? true : false;
    }

    @Override
    public int getCount()
    {
        return (items == null)? 0: items.size();
    }

    @Override
    public Filter getFilter()
    {
        return filter;
    }

    @Override
    public int getPosition(Object item)
    {
        return indexOfItem((Message) item);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        // A row is inflated only when no view is recycled, and the click listener is attached
        // then; recycled rows keep the listener they already have.
        if (view == null)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.messageListItem, parent, false);
            if (clickListener != null)
            {
                ImageView imgView = (ImageView) view.findViewById(R.id.selectIcon);
                imgView.setOnClickListener(clickListener);

            }
        }

        // A position past the shown count leaves the view unbound.
        if (getCount() > position)
        {
            Message msg = getItem(position);
            bindView(msg, view);
        }

        return view;
    }

    // Drops the adapter's lists, map and sets. items.clear() empties the list object itself, which
    // is also allItems and the constructor's list unless a filter replaced items. The caller's
    // sourceMap is cleared too. Afterwards getCount is 0, and setSelected, setAllSelected and
    // updateReadState change nothing.
    public void release()
    {
        AppLog.logger.log(MessageListAdapter.class, "clear in release");
        if (items != null)
        {
            items.clear();
            items = null;
        }
        
        if (sourceMap != null)
        {
            sourceMap.clear();
            sourceMap = null;
        }
        imageLoader = null;
        uncheckedIcon = null;
        selectedIds = null;
        readIds = null;
    }


    // Selecting adds the id of each shown message and sets its readIds entry from isFlagged;
    // messages hidden by the filter are not added. Deselecting clears both sets completely.
    public void setAllSelected(boolean selected)
    {
        if (selectedIds != null)
        {
            if(selected) {
                if(items != null)
                {
                    for(Message msg: (List<Message>)items)
                    {
                        selectedIds.add(msg.id);
                        if(msg.isFlagged())
                        {
                            readIds.add(msg.id);
                        }
                        else
                        {
                            readIds.remove(msg.id);
                        }
                    }
                }
            }
            else
            {
                AppLog.logger.log(MessageListAdapter.class, "clear in setAllSelected");
                selectedIds.clear();
                readIds.clear();
            }
        }
    }

    /**
     * @dw-help Set the selected state of a <#Message>
     * @param v the row View of the <#Message> in a <#MessageListAdapter>
     * @param msgId Id of the <#Message>
     * @param selected boolean - True if user selects the message otherwise False
     */
    public void setSelected(View v, String msgId, Boolean selected)
    {
        AppLog.logger.log(MessageListAdapter.class, "setSelected msgId = " + msgId + "|" + String.valueOf(selected) + "|" + String.valueOf(selectedIds));
        if (selectedIds != null)
        {
            // A null selected is treated as deselecting.
            if ((selected != null) && (selected.booleanValue() == true))
            {
                selectedIds.add(msgId);
                // The readIds entry follows the message's flag when the id is in the shown list;
                // an id not shown there is removed from readIds.
                int pos = indexOfMessageId(msgId);
                if(pos >= 0)
                {
                    Message msg = getItem(pos);

                    boolean isRead = msg.isFlagged();
                    AppLog.logger.log(MessageListAdapter.class, "setSelected msgId = " + msgId + " read = " + isRead);
                    if(msg.isFlagged())
                    {
                        readIds.add(msg.id);
                    }
                    else
                    {
                        readIds.remove(msg.id);
                    }
                }
                else
                {
                    readIds.remove(msgId);
                }
            }
            else
            {
                selectedIds.remove(msgId);
                readIds.remove(msgId);
            }

            int cnt = selectedIds.size();
            AppLog.logger.log(MessageListAdapter.class, "setSelected msgId = " + msgId + " selected = " + cnt);
            // Restyles only the given row, which must carry msgId as its tag for the new state to
            // show.
            applySelectionStyle(v);
        }
    }

    /**
     * @dw-help Change the read status of one or more <#Message>(s) given the message id(s)
     * @param msgIds List of message id
     * @param readFlag int - 1 to mark the messages read, any other value marks them unread
     */
    public void updateReadState(List msgIds, int readFlag)
    {
        // For each given id, only the shown messages are changed, and the list is not notified, so
        // callers refresh the rows themselves.
        if ((items != null) && (items.size() > 0))
        {
            if ((msgIds != null) && (msgIds.size() > 0))
            {
                String collectionMsgId = "";
                int size = msgIds.size();
                for (int i = 0; i < size; i++)
                {
                    for (Message msg: (List<Message>)items)
                    {
                        collectionMsgId = msg.id;
                        if (collectionMsgId.equals(msgIds.get(i)))
                        {
                            if (readFlag == 1)
                            {
                                // Bit 0x1 of status is set for read and cleared for unread: status
                                // 0x06 becomes 0x07 when marked read, and 0x07 becomes 0x06 when
                                // marked unread.
                                msg.status = (byte) (msg.status | 0x1);
                                readIds.add(msg.id);
                            }
                            else
                            {
                                msg.status = (byte) (msg.status & 0xfe);
                                readIds.remove(msg.id);
                            }
                            // Stops at the first match, so when an id appears twice in the list
                            // only its first occurrence is updated.
                            break;
                        }
                    }
                }
            }
        }
    }

    // Android runs performFiltering on a worker thread and publishResults on the UI thread, and
    // only publishResults replaces items.
    private class MessageFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            FilterResults results = new FilterResults();

            //if we know nothing about criteria then we want all items
            AppLog.logger.log(FilterCriteria.class, "performFiltering: " + String.valueOf(constraint));

            // A null or empty constraint restores the full list.
            if (TextUtils.isEmpty(constraint))
            {
                //set the filtered values equal to original values
                results.values = allItems;
                //set the count
                results.count = allItems.size();
                return results;
            }

            // The constraint text is parsed into criteria by MessageJson. Each message of the full
            // list that the criteria match is kept, in its original order.
            FilterCriteria criteria = MessageJson.extractFilterCriteria(constraint.toString());
            List filteredData = new ArrayList();

            Log.d("TEST", allItems.toString());

            //search through the list for criteria
            for (Message msg: (List<Message>)allItems)
            {
                if (criteria.matches(msg))
                    filteredData.add(msg);
            }

            results.values = filteredData;
            results.count = filteredData.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results)
        {
            //swap the active list with the filtered one
            items = (List)results.values;

            //if anything matches, show the filtered list of items
            if (results.count > 0)
            {
                // getCount and getItem read items, so the swap above takes effect on refresh; an
                // empty result invalidates the data instead.
                notifyDataSetChanged();
            }
            else
            {
                //nothing matched, show nothing
                notifyDataSetInvalidated();
            }
        }
    }
}
