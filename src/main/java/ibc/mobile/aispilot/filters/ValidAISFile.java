/*
 * Accepts a file when an XML pull parser can be built and its input set to a stream on the file.
 * Any exception along the way rejects the file and stores a Spanish invalid-AIS message for
 * getErrorMsg. The stream is closed in both cases.
 */
package ibc.mobile.aispilot.filters;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ValidAISFile implements ValidFileFilter{
	String errormsg = "";
	@Override
	public boolean accept(File file) {
		InputStream inputStream = null;
		try{
			XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = pullFactory.newPullParser();
			inputStream = new FileInputStream(file);
			parser.setInput(inputStream, null);
		}catch (Exception ec) {
			errormsg  = "Archivo AIS inv\u00e1lido!";
			return false; 
		}finally {
			try{
				if (inputStream != null) inputStream.close();
			}catch (Exception ec) {
			}
		}

		return true;
	}
	@Override
	public String getErrorMsg() {
		return errormsg;
	}
}
