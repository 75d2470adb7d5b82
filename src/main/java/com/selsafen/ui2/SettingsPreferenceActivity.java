package com.selsafen.ui2;

/**
 * The settings screen as the main screen opens it; all of it is SettingsActivity's.
 */
public class SettingsPreferenceActivity extends SettingsActivity {
}
