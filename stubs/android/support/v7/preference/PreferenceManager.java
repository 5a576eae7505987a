package android.support.v7.preference;

// Stands in for preference-v7's PreferenceManager: the platform keeps the default
// SharedPreferences, and the preferences XML is read with the platform's XmlResourceParser.

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.Xml;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class PreferenceManager {
    /** The preference screen shown. */
    public PreferenceScreen mPreferenceScreen;

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Reads a PreferenceScreen of ListPreference elements from the XML
     * resource; the preferences go into root when one is given.
     */
    public PreferenceScreen inflateFromResource(Context context, int xmlResId, PreferenceScreen root) {
        PreferenceScreen screen = root;
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG)
                    continue;
                String tag = parser.getName();
                if (tag.equals("PreferenceScreen")) {
                    if (screen == null)
                        screen = new PreferenceScreen();
                } else if (tag.equals("ListPreference")) {
                    screen.items.add(new ListPreference(context, Xml.asAttributeSet(parser)));
                } else {
                    // Any other element fails here, unlike preference-v7, which inflates whatever
                    // Preference class the tag names.
                    throw new InflateException(parser.getPositionDescription() + ": no preference type " + tag);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new InflateException(e);
        } finally {
            parser.close();
        }
        return screen;
    }
}
