// Stand-in for the changelog library's ChangeLogListView (not served here): a plain list that
// shows the app's res/raw/changelog.xml, one row per version followed by one row per change.
package it.gmariotti.changelibs.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Xml;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ChangeLogListView extends ListView {

    public ChangeLogListView(Context context) {
        this(context, null);
    }

    public ChangeLogListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only plain ListView attributes take effect here, and rows always come from
        // res/raw/changelog.xml as one-line text, unlike the library's view, whose own attributes
        // choose row layouts and the changelog file.
        setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, readRows(context)));
    }

    /**
     * Reads <changelogversion versionName="..."> elements holding <changelogtext> items.
     */
    private static List<String> readRows(Context context) {
        List<String> rows = new ArrayList<>();
        int id = context.getResources().getIdentifier("changelog", "raw", context.getPackageName());
        try (InputStream in = context.getResources().openRawResource(id)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("changelogversion")) {
                    rows.add(parser.getAttributeValue(null, "versionName"));
                } else if (parser.getName().equals("changelogtext")) {
                    rows.add("\u2022 " + parser.nextText().trim());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the changelog", e);
        }
        return rows;
    }
}
