/*
 * Walks a binders container element and hands each ContentProviderBinder or SensorBinder child to
 * a new binder that parses through its own closing tag. It returns true at closeTag, or false on
 * any exception.
 */
package com.galrator.engine.variable;

import com.galrator.engine.sdk.EngineUtil;

import org.xmlpull.v1.XmlPullParser;

public class VariableBinders {
	public static final String TAG = "VariableBinders";
	
	private EngineUtil mEngineUtil;
	
	public VariableBinders(EngineUtil engineUtil){
		mEngineUtil = engineUtil;
	}
	
	public boolean parseElement(XmlPullParser parser, String closeTag) {
		try {
			int eventType = parser.next();
			while (true) {
				switch (eventType) {
				case XmlPullParser.START_TAG:					
					if (parser.getName().equals("ContentProviderBinder")) {
						ContentProviderBinder binder = new ContentProviderBinder(mEngineUtil);
						// The child's result does not stop this loop, which resumes wherever the
						// child left the parser.
						binder.parseElement(parser, "ContentProviderBinder");
					}
					else if (parser.getName().equals("SensorBinder")) {
						SensorBinder binder = new SensorBinder(mEngineUtil);
						binder.parseElement(parser, "SensorBinder");
					}
					break;			

				case XmlPullParser.END_TAG:
					if (parser.getName().equals(closeTag)) {
						return true;
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			return false;
		}
	}
}
