/*
 * Builds the association screen by inflating its layout and filling it from a message. Id "-3"
 * gets a message built locally from a string resource; other ids come from the parent class's
 * loader.
 */
package app.messagecategory;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hk.gov.solvalia.ogcmn.R;
import app.session.Message;

public class AssociationFragment extends MessageFragment {
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.associationFragment, container,false);
        Message message = loadMessage();

        if (message == null)
            return view;

        // Text is shown only when it is non-empty and the type is "WC" or "A"; otherwise the bare
        // layout is returned.
        if (!TextUtils.isEmpty(message.message)) {
            if ("WC".equals(message.type) || "A".equals(message.type))
                populateMessage(view,message);
        }

        return view;
    }

    @Override
    protected Message loadMessage() {
        // getString needs an attached fragment, so when it is detached this falls through to the
        // parent's loader.
        if ("-3".equals(messageId) && getHost() != null) {
            Message message = new Message();
            message.id = "-3";
            message.isPrivate = 1;
            message.message = getString(R.string.associationMessage);
            return message;
        }

        return super.loadMessage();
    }

    @Override
    protected String getScreenName() {
        return "RenneTiaHK Association Screen";
    }
}
