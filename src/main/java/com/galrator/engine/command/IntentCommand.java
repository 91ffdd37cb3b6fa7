/*
 * Builds an Intent from the element's action, package, class and uri attributes while parsing, and
 * passes it to the host's startActivity when the command runs. Missing attributes are skipped, and
 * getIntent returns the same intent for callers that start it themselves.
 */
package com.galrator.engine.command;

import android.content.Intent;
import android.net.Uri;

import com.galrator.engine.sdk.EngineUtil;

import org.xmlpull.v1.XmlPullParser;

/**
 * Starts an activity through the host: action, package + class and uri build the Intent.
 */
public class IntentCommand extends Command {
    public static final String TAG = "IntentCommand";

    private Intent mIntent;

    public IntentCommand(EngineUtil engineUtil) {
        super(engineUtil);
    }

    @Override
    public boolean parseElement(XmlPullParser parser, String elementName) {
        try {
            // mIntent is null until this runs, so runCommand before a parse hands null to the
            // host.
            mIntent = new Intent();
            String action = parser.getAttributeValue(null, "action");
            if (action != null) {
                mIntent.setAction(action);
            }
            String packageName = parser.getAttributeValue(null, "package");
            String className = parser.getAttributeValue(null, "class");
            // With only one of package and class, no component is set and the intent resolves by
            // its action and data alone.
            if (packageName != null && className != null) {
                mIntent.setClassName(packageName, className);
            }
            String uri = parser.getAttributeValue(null, "uri");
            if (uri != null) {
                mIntent.setData(Uri.parse(uri));
            }
            // started from outside an activity
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The parser is not advanced, so this element's end tag is left for the enclosing loop
            // to read past.
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public Intent getIntent() {
        return mIntent;
    }

    @Override
    public void runCommand() {
        mEngineUtil.mControl.startActivity(mIntent);
    }
}
