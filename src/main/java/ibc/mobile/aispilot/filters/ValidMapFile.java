package ibc.mobile.aispilot.filters;

import java.io.File;

import org.mapsforge.map.reader.MapFile;

/**
 * Accepts a file that mapsforge opens as a map file. Any exception on the way rejects it and stores the
 * map message.
 */
public class ValidMapFile implements ValidFileFilter{
	String errormsg = "";
	@Override
	public boolean accept(File file) {
		try{
			new MapFile(file).close();
		}catch (Exception ec) {
			errormsg  = "Archivo de mapa inv\u00e1lido!";
			return false;
		}
		return true;
	}
	@Override
	public String getErrorMsg() {
		return errormsg;
	}
}
