/*
 * Lists the stored calls newest first and returns the tapped entry's number to the caller as the
 * result extra.
 */
package com.selsafen.ui2;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selsafen.db.CallLogHelper;
import com.selsafen.ui2.pojo.CallLogPojo;

import java.util.List;

/**
 * Call history. Tapping an entry hands its number back to the dial field.
 */
public class ListCallLogs extends ListActivity {
	/**
	 * Kept so a tapped position maps back to the same call its label was built from.
	 */
	List<CallLogPojo> calls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CallLogHelper helper = new CallLogHelper(this);
		calls = helper.getCallLogs();
		// All rows are read into memory, so the database can be closed at once.
		helper.close();
		String[] labels = new String[calls.size()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = label(calls.get(i));
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
	}

	/**
	 * ListCDR overrides this to add the duration on a further line.
	 */
	String label(CallLogPojo call) {
		return call.toString();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		setResult(RESULT_OK, new Intent().putExtra("result", calls.get(position).number));
		finish();
	}
}
