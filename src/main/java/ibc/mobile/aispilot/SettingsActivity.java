package ibc.mobile.aispilot;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Edits the default SharedPreferences the app reads (res/xml/preferences.xml). List, text and
 * check box entries store Strings and booleans themselves; the keys read with getInt are written
 * here as ints.
 */
public class SettingsActivity extends PreferenceActivity {

    // Keys read with getInt. Their EditTextPreferences do not persist, as they would store Strings.
    private static final String[] INT_KEYS = {"informacion_size", "InfoLight", "trackingSeconds", "trackingMeters",
            "vectorSetting_width", "vectorSetting_cogColor", "vectorSetting_hdgColor", "rings_color", "dimension_shipColor"};

    private SharedPreferences preferences;

    // Colour keys take and show "#RRGGBB"; the others a whole number. A value that does not parse
    // is refused.
    private final Preference.OnPreferenceChangeListener intWriter = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String text = ((String) newValue).trim();
            int value;
            try {
                value = isColor(preference.getKey()) ? Color.parseColor(text) : Integer.parseInt(text);
            } catch (IllegalArgumentException e) {
                return false;
            }
            preferences.edit().putInt(preference.getKey(), value).commit();
            return true;
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        for (String key : INT_KEYS) {
            EditTextPreference preference = (EditTextPreference) findPreference(key);
            // Without a stored value the text keeps the xml default, which is the one the code uses.
            if (preferences.contains(key)) {
                int value = preferences.getInt(key, 0);
                preference.setText(isColor(key) ? String.format("#%06X", value & 0xFFFFFF) : Integer.toString(value));
            }
            preference.setOnPreferenceChangeListener(intWriter);
        }
    }

    private static boolean isColor(String key) {
        return key.toLowerCase().endsWith("color");
    }
}
