/*
 * Lists the entries of one shared-preferences XML file of another app. onCreate builds the path
 * from the package and file extras, opens the file for reading through su, and walks it with a
 * pull parser. It binds one "name = value" line per entry. onStop sets the mode back to 660.
 * Without extras the screen finishes at once.
 */
package com.evvario.gk;

import android.os.Bundle;
import android.os.Environment;
import android.util.Xml;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SharedPreferenceActivity extends gkActivity {

    private String PREFERENCE_FILEPATH = "";
    ArrayList<String> preferences = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView lvPreferences = new ListView(this);
        setContentView(lvPreferences);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }
        PREFERENCE_FILEPATH = Environment.getDataDirectory().toString() + "/data/" + extras.getString(Utils.EXTRA_PACKAGE_NAME)
                + "/" + Utils.SHARED_PREFS + "/" + extras.getString(Utils.EXTRA_PREFERENCE_NAME);

        Utils.chmodAsRoot("664", PREFERENCE_FILEPATH);
        // <map> holds one element per entry: its name, and a value attribute, text, or a <set> of <string>s
        try (FileReader reader = new FileReader(PREFERENCE_FILEPATH)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Depth 2 picks the direct children of the root element, so the <string> items
                // inside a <set> sit at depth 3 and are never taken as entries; the set branch
                // consumes them.
                if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                    String name = parser.getAttributeValue(null, "name");
                    String value = parser.getAttributeValue(null, "value");
                    // Element text is read with entities decoded, so the text ann &amp; bo gives
                    // "ann & bo".
                    if (value == null && "set".equals(parser.getName())) {
                        List<String> items = new ArrayList<String>();
                        // nextTag skips the whitespace between items and stops on each <string>
                        // start tag. After nextText the parser sits on that item's end tag, so the
                        // next nextTag reaches the next item or </set>, which ends the loop. Items
                        // a and b give "[a, b]".
                        while (parser.nextTag() == XmlPullParser.START_TAG) {
                            items.add(parser.nextText());
                        }
                        value = items.toString();
                    } else if (value == null) {
                        value = parser.nextText();
                    }
                    preferences.add(name + " = " + value);
                }
            }
        } catch (IOException | XmlPullParserException e) {
            // Any read or parse error, such as a mismatched closing tag, drops the entries already
            // read, so a bad file shows an empty list rather than part of one.
            preferences.clear();
        }

        lvPreferences.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item_1, preferences));
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utils.chmodAsRoot("660", PREFERENCE_FILEPATH);
    }
}
