/*
 * Shows a list of messages one per page in a ViewPager, with previous and next actions in the
 * options menu. The message ids, page position and widget flag come from the saved state, or else
 * from a bundle extra on the launching intent. On resume a background task drops ids whose message
 * is missing from MessageDatabase or has status -1, then the pager is rebuilt on the main thread.
 * Each page selection sets that message's status to 1 and refreshes the list widgets. When no ids
 * remain, the activity goes back.
 */
package hk.gov.solvalia.ogcmn.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import logging.AppLog;

import app.session.Message;

import app.db.MessageDatabase;

import hk.gov.solvalia.ogcmn.ui.receivers.MsgListAppWidgetProvider;

import hk.gov.solvalia.ogcmn.R;

import adapters.MessagePagerAdapter;

import messages.MessageCache;

import app.dialog.AsyncTaskKeyListener;

import app.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MsgDetailsActivity extends OgcmnActivity {

	/**
	 * True when the state bundle says the screen was opened from the widget; the toolbar then
	 * shows no up arrow.
	 */
	private boolean fromWidget = false;

	/**
	 * Index of the shown page; refreshViewPager clamps it into range, onPageSelected updates it,
	 * and it is saved across recreation.
	 */
	private int currentPosition = 0;

	/**
	 * Message ids as strings; restoreState replaces it with a new synchronized list, the
	 * background task prunes it, and onDestroy clears it.
	 */
	private List msgIds = null;

	private PageChangeListener pageChangeListener = null;

	/**
	 * Once set, this field is never cleared after a normal finish, so only the first onResume
	 * starts a load. Only the cancel key listener resets it.
	 */
	private LoadMessagesTask loadTask = null;

	private void setupToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			if (fromWidget) {
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setHomeButtonEnabled(false);
			} else {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeButtonEnabled(true);
				actionBar.setHomeAsUpIndicator(R.drawable.ic_action_back);
				actionBar.setHomeActionContentDescription(R.string.action_back);
			}
		}
	}

	/**
	 * The old adapter is detached first so the pages are rebuilt from the pruned list. Example: 3
	 * ids and a saved position of 5 give position 2.
	 */
	private void refreshViewPager() {
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(null);
		Log.d("TEST", "refreshViewPager msgIds size =" + (msgIds == null ? 0 : msgIds.size()));
		AppLog.logger.log(MsgDetailsActivity.class, "refreshViewPager msgIds size = " + (msgIds == null ? 0 : msgIds.size()));
		if (msgIds != null && msgIds.size() > 0) {
			pager.setAdapter(new MessagePagerAdapter(getSupportFragmentManager(), msgIds));
			if (currentPosition < 0) {
				currentPosition = 0;
			} else if (currentPosition >= msgIds.size()) {
				currentPosition = msgIds.size() - 1;
			}
			AppLog.logger.log(MsgDetailsActivity.class, "refreshViewPager new position = " + currentPosition);
			Log.d("TEST", "refreshViewPager new position = " + currentPosition);
			if (currentPosition >= 0) {
				pager.setCurrentItem(currentPosition);
				// The new adapter starts at page 0, so moving to page 0 fires no page-selected event;
				// that page is marked here instead.
				if (currentPosition == 0) {
					pageChangeListener.onPageSelected(0);
				}
			}
		} else {
			// Nothing is left to show, so the screen closes with RESULT_OK.
			onBackPressed();
		}
	}

	/**
	 * The target is computed when the posted runnable runs, from currentPosition at that moment;
	 * onPageSelected then stores the new index.
	 */
	private void movePage(final int delta) {
		final ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.post(new Runnable() {
			public void run() {
				pager.setCurrentItem(currentPosition + delta);
			}
		});
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up skips this class's onBackPressed, so no RESULT_OK is set on this path.
		super.onBackPressed();
		return true;
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_OK);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// without a saved state, take the one passed with the launching intent
		Bundle state = savedInstanceState;
		if (state == null) {
			Intent intent = getIntent();
			if (intent != null) {
				state = intent.getBundleExtra("hk.gov.solvalia.ogcmn.extra.state_bundle");
			}
		}
		// restoreState always builds msgIds, so the code below reads a non-null list.
		restoreState(state);
		Log.d("TEST30", "??????");
		// The rest of the setup runs only when checkRegistration returns true.
		if (this.checkRegistration()) {
			Log.d("TEST", msgIds.toString());
			// A single opened message is marked with status 1 at once; with several, marking
			// happens per page selection.
			if (msgIds != null && msgIds.size() == 1) {
				MessageDatabase.getInstance(MsgDetailsActivity.this).setStatus(msgIds, 1);
				MsgListAppWidgetProvider.refreshWidgets(MsgDetailsActivity.this);
			}
			// prepare the image loaders
			imageLoader = new ImageLoader(this, "image_cache",
					10485760, 5, 200L, 604800000L);
			iconLoader = new ImageLoader(this, "icon_cache",
					10485760, 5, 200L, 1209600000L);
			announcer = new MessageCache();
			setContentView(R.layout.activity_msg_details);
			setupToolbar();
			ViewPager pager = (ViewPager) findViewById(R.id.pager);
			// refreshViewPager calls this listener directly for page 0, so it must exist before
			// the load task finishes.
			pageChangeListener = new PageChangeListener();
			pager.addOnPageChangeListener(pageChangeListener);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_detail, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// A cancelled AsyncTask skips onPostExecute, so the pager is not rebuilt after
		// destruction.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pageChangeListener = null;
		if (msgIds != null) {
			msgIds.clear();
			msgIds = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId()== R.id.action_previous) {
			closeOptionsMenu();
			movePage(-1);
			return true;
		} else if (item.getItemId() == R.id.action_next) {
			closeOptionsMenu();
			movePage(1);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Example: 4 ids at position 3 show previous and hide next.
		menu.findItem(R.id.action_previous).setVisible(currentPosition > 0);
		// msgIds is created in restoreState before the menu can be built, so it is not null
		// here.
		menu.findItem(R.id.action_next).setVisible(currentPosition < msgIds.size() - 1);
		// MenuItem content descriptions need API 26; each joins the action label with the button
		// string.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			menu.findItem(R.id.action_next).setContentDescription(getString(R.string.next) + getString(R.string.button));
			menu.findItem(R.id.action_previous).setContentDescription(getString(R.string.previous) + getString(R.string.button));
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (loadTask == null) {
			loadTask = new LoadMessagesTask();
			// The progress dialog gets a key listener that can cancel this task and leave the
			// screen.
			uiHelper.showProgress(R.string.loading,
					new CancelKeyListener(loadTask));
			loadTask.execute();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Ids are saved only when there are any; position and widget flag are always saved.
		if (msgIds != null && msgIds.size() > 0) {
			ArrayList<String> savedIds = new ArrayList<String>();
			savedIds.addAll(msgIds);
			outState.putStringArrayList("id", savedIds);
		}
		outState.putInt("STATE_MSG_POSITION", this.currentPosition);
		outState.putBoolean("hk.gov.solvalia.ogcmn.extra.state_widget", fromWidget);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void restoreState(Bundle savedInstanceState) {
		// A synchronized list, since the background task removes entries off the main thread.
		msgIds = Collections.synchronizedList(new ArrayList());
		if (savedInstanceState != null) {
			ArrayList<String> ids = savedInstanceState.getStringArrayList("id");
			if(ids != null && ids.size() > 0) {
				msgIds.addAll(ids);
			}
			// getInt gives 0 when the key is absent.
			currentPosition = savedInstanceState
					.getInt("STATE_MSG_POSITION");
			fromWidget = savedInstanceState.getBoolean("hk.gov.solvalia.ogcmn.extra.state_widget", false);
		}
	}

	/**
	 * Updates the status of the message shown when moving to a page
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Positions outside the list are ignored, so nothing is marked for them.
			if (position >= 0 && position < msgIds.size()) {
				currentPosition = position;
				ArrayList<String> ids = new ArrayList();
				ids.add((String) msgIds.get(position));
				MessageDatabase.getInstance(MsgDetailsActivity.this).setStatus(ids, 1);
				MsgListAppWidgetProvider.refreshWidgets(MsgDetailsActivity.this);
			}
		}
	}

	private class LoadMessagesTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Walks backwards so a removal does not shift indices still to be visited. Example: [a, b,
		 * c] with b missing: i=2 keeps c, i=1 removes b, i=0 keeps a, leaving [a, c].
		 */
		@SuppressWarnings("unchecked")
		protected Void loadMessages(Void... params) {
			if (msgIds != null && msgIds.size() > 0) {
				int i = msgIds.size();
				Message msg = null;
				MessageDatabase db = MessageDatabase.getInstance(MsgDetailsActivity.this);
				while (--i >= 0) {
					msg = db.getMessage((String) msgIds.get(i));
					if (msg == null || msg.status == -1) {
						msgIds.remove(i);
					}
				}
			}
			return null;
		}

		protected void onMessagesLoaded(Void result) {
			refreshViewPager();
			// Called directly to reuse its progress-dialog dismissal after a normal finish.
			onCancelled();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return loadMessages(params);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// The dialog is dismissed only when isAlive returns true and uiHelper is set.
			if (isAlive()) {
				if (uiHelper != null) {
					uiHelper.dismissProgressDialog();
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			onMessagesLoaded(result);
		}
	}

	/**
	 * When the base listener reports the key as handled, the task reference is cleared and the
	 * screen goes back.
	 */
	class CancelKeyListener extends AsyncTaskKeyListener {

		CancelKeyListener(AsyncTask task) {
			super(task);
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean result = super.onKey(dialog, keyCode, event);
			if (result) {
				loadTask = null;
				onBackPressed();
			}
			return result;
		}
	}
}
