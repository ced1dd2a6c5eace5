/*
 * Supplies one MessageFragment per message id, in list order, to a pager that saves and restores
 * fragment state as pages move. Each position gets a new fragment carrying its id under the "id"
 * argument key. Positions outside the list give null, and a null list counts as zero pages.
 */
package adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import logging.AppLog;

import java.util.List;

import app.messagecategory.MessageFragment;

/**
 * @dw-help A pager adapter that supplies the <#MessageFragment>s for each individual <#Message> while paging.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class MessagePagerAdapter extends FragmentStatePagerAdapter
{
    private List messageIds;

    // The list is kept by reference, so the caller's later changes to it show up in getItem and
    // getCount.
    public MessagePagerAdapter(FragmentManager fm, List messageIds)
    {
        super(fm);
        this.messageIds = messageIds;
    }

    @Override
    public Fragment getItem(int position)
    {
        Fragment fragment = null;
        if ((messageIds != null) && (position >= 0) && (position < messageIds.size()))
        {
            String msgId = (String) messageIds.get(position);

            AppLog.logger.log(MessagePagerAdapter.class, "getItem: " + position + " msgId = " + msgId);

            //注意：这里面的List每一项都是一条message的id
            fragment = new MessageFragment();

            Bundle args = new Bundle();
            args.putString("id", msgId);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public int getCount()
    {
        return (messageIds == null) ? 0 : messageIds.size();
    }


}
