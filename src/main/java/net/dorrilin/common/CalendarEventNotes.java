/*
 * Edits the notes of one calendar event, passed in the "event" extra, saves them to the database
 * and offers them for sharing. Each text change rebuilds the share intent from the current text.
 * Notes are saved on pause, when a share target is picked, and on back press, which also returns
 * the edited event as the result. The backPressed flag stops onPause from saving again after a
 * back press.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ShareActionProvider;

import net.dorrilin.common.model.CalendarEvent;

@SuppressWarnings("FieldCanBeLocal")
public class CalendarEventNotes extends PLActivity implements TextWatcher {
			
	private EditText notesEditText;
	private CalendarEvent event;	
	private ShareActionProvider shareProvider;
	/**
	 * Set on back press so the following onPause skips its save.
	 */
	private boolean backPressed;
	
	@Override
	protected String getAnalyticsViewTitle() {
		return "Event Notes";
	}

	@Override
	public void afterTextChanged(Editable s) {	
		setShareIntent();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
			
	}

	@Override
	public void onBackPressed() {
		// Saves first so the event in the result already holds the new notes; the detail screen
		// reads RESULT_OK and the "event" extra.
		backPressed = true;
		saveNotes();
		Intent intent = new Intent();
		intent.putExtra("event", event);
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_event_notes);
		notesEditText = (EditText)findViewById(R.id.notes);
		// The listener is added before setText, so the initial text also reaches afterTextChanged;
		// setShareIntent does nothing until onCreateOptionsMenu has created the share provider.
		notesEditText.addTextChangedListener(this);
		event = (CalendarEvent) getIntent().getSerializableExtra("event");	
		
		setTitle(event.getSummary());
		notesEditText.setText(event.getNotes());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
				
		shareProvider = new ShareActionProvider(this);
		
		// Builds the first share intent now that the provider exists.
		setShareIntent();
		
		menu.add(0, R.id.menu_share, 0, "Share").setIcon(R.drawable.ic_menu_share).setActionProvider(shareProvider).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	protected void onPause() {
		if (!backPressed) {
			saveNotes();
		}
		super.onPause();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {		
	}	
	
	/**
	 * Writes the field's current text into the event and updates its database record.
	 */
	private void saveNotes() {
		String notes = notesEditText.getText().toString();
		event.setNotes(notes);
		DatabaseUtil.update(event);
	}
			
	private void setShareIntent() {
		if (shareProvider != null) {
			shareProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {

				@Override
				public boolean onShareTargetSelected(
						ShareActionProvider source, Intent intent) {
					PLUtil.analyticsTrackEvent(CalendarEventNotes.this, "Share notes");
					saveNotes();
					return false;
				}
				
			});
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			// The share text is built by the event from the live field text, not from the saved
			// notes.
			i.putExtra(Intent.EXTRA_TEXT, event.getNotesShareString(this, notesEditText.getText().toString()));
			shareProvider.setShareIntent(i);
		}		
	}
}
