/*
 * Reads one sensor binding from XML: the element's type attribute plus up to three Variable
 * children stored by index, then on the closing tag passes the type and name array to the engine's
 * control object.
 */
package com.galrator.engine.variable;

import com.galrator.engine.sdk.EngineUtil;

import org.xmlpull.v1.XmlPullParser;

public class SensorBinder {
	public static final String TAG = "SensorBinder";
	
	private EngineUtil mEngineUtil;
	private String[] mVariables;
	
	public SensorBinder(EngineUtil engineUtil){
		mEngineUtil = engineUtil;
		mVariables = new String[3];
	}
	
	public boolean parseElement(XmlPullParser parser, String closeTag) {
		String value = parser.getAttributeValue(null, "type");
		try {
			int eventType = parser.next();
			while (true) {
				switch (eventType) {
				case XmlPullParser.START_TAG:					
					if (parser.getName().equals("Variable")) {
						// The index must be 0 to 2; a missing, non-numeric or out-of-range index
						// throws, so the method returns false and nothing is registered.
						int index = Integer.parseInt(parser.getAttributeValue(null, "index"));
						mVariables[index] = parser.getAttributeValue(null, "name");
					}
					break;			

				case XmlPullParser.END_TAG:
					if (parser.getName().equals(closeTag)) {
						mEngineUtil.mControl.registSensorBinder(value, mVariables);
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
