/*
 * Exercises the main screen's dial pad and panels without a login: digits, '+' and '#' entry,
 * deletion at the cursor, and clearing. It also covers how the keypad and menu panels show and
 * hide and how they enable or disable the call-history button.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.orbit.telecom.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DialPadTest extends AppTest {
	@Test
	public void digitsPlusDeleteAtCursorAndClear() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		EditText number = main.findViewById(R.id.dailedNumber);
		for (int id : new int[] { R.id.num_one, R.id.num_two, R.id.num_three, R.id.num_hash })
			main.findViewById(id).performClick();
		// A long press on zero inserts '+'.
		main.findViewById(R.id.num_zero).performLongClick();
		assertEquals("123#+", number.getText().toString());
		// The cursor sits between "12" and "3#+", so delete removes the '2' and leaves "13#+" with
		// the cursor at 1.
		number.setSelection(2);
		main.findViewById(R.id.backDelete).performClick();
		assertEquals("13#+", number.getText().toString());
		// The digit is inserted at the cursor, position 1, giving "173#+" rather than appending.
		main.findViewById(R.id.num_seven).performClick();
		assertEquals("173#+", number.getText().toString());
		// A long press on delete clears the whole field.
		main.findViewById(R.id.backDelete).performLongClick();
		assertEquals("", number.getText().toString());
	}

	@Test
	public void panelsOpenAndClose() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View pad = main.findViewById(R.id.dialpad_layout), menu = main.findViewById(R.id.menuoption_layout);
		// Opening the pad disables the call-history button; hiding it enables the button again.
		main.findViewById(R.id.keypad).performClick();
		assertEquals(View.VISIBLE, pad.getVisibility());
		assertFalse(main.findViewById(R.id.call_his).isEnabled());
		main.hideDialScreen(null);
		assertEquals(View.INVISIBLE, pad.getVisibility());
		assertTrue(main.findViewById(R.id.call_his).isEnabled());
		// The menu button toggles the menu panel: the first click shows it and the second hides
		// it.
		main.findViewById(R.id.menu_options).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		main.findViewById(R.id.menu_options).performClick();
		assertEquals(View.INVISIBLE, menu.getVisibility());
	}
}
