/*
 * Reads a content provider binding from the current start tag, splitting the list-valued
 * attributes on commas, then skips ahead to the closing tag and only then registers the query with
 * the control. A missing attribute is passed on as null, and a parser failure returns false with
 * nothing registered.
 */
package com.galrator.engine.variable;

import com.galrator.engine.sdk.EngineUtil;

import org.xmlpull.v1.XmlPullParser;

/**
 * Hands a content provider query to the control: type, fields, where, extraWhere, orderBy,
 * nameField, valueFields and errors, the array ones comma separated.
 */
public class ContentProviderBinder {
	public static final String TAG = "ContentProviderBinder";

	private EngineUtil mEngineUtil;

	public ContentProviderBinder(EngineUtil engineUtil) {
		mEngineUtil = engineUtil;
	}

	/**
	 * The parser must sit on the element's START_TAG, because every attribute is read before the
	 * first next(). Any nested elements are passed over unread.
	 */
	public boolean parseElement(XmlPullParser parser, String closeTag) {
		String type = parser.getAttributeValue(null, "type");
		String[] fields = split(parser.getAttributeValue(null, "fields"));
		String where = parser.getAttributeValue(null, "where");
		String[] extraWhere = split(parser.getAttributeValue(null, "extraWhere"));
		String orderBy = parser.getAttributeValue(null, "orderBy");
		String nameField = parser.getAttributeValue(null, "nameField");
		String[] valueFields = split(parser.getAttributeValue(null, "valueFields"));
		String[] errors = split(parser.getAttributeValue(null, "errors"));
		try {
			int eventType = parser.next();
			while (true) {
				if (eventType == XmlPullParser.END_TAG && parser.getName().equals(closeTag)) {
					mEngineUtil.mControl.registContentProvider(type, fields, where, extraWhere, orderBy, nameField,
							valueFields, errors);
					return true;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Null stays null. Otherwise "a,b" gives ["a","b"], " a, b" keeps its spaces, and String.split
	 * drops trailing empty parts, so "a,," gives ["a"].
	 */
	private String[] split(String value) {
		return value == null ? null : value.split(",");
	}
}
