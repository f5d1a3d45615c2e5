package ibc.mobile.aispilot.utils;

/*
	Clase que ofrece diferentes métodos para decodificar y codificar mensajes AIS desde NMEA 0183
*/
public class AisUtils {

	public AisUtils() {
	}

	// Obtener el formato en grados de las coordenadas recogidas de la librería en binario de 28 y 27 bits
	public static Double getAISCoordinate(double doubleCoord, int numbits){

		// Turns a value read as unsigned into signed degrees. Times 600000 gives 1/10000-minute
		// units, and a numbits-long value with top bit 1 is two's complement, so the rest is
		// inverted, incremented and negated. A 27-bit 2^26 (67108864) becomes -111.848 degrees.
		Double finalCoord = Double.valueOf(0);
		// Convertir a binario la coordenada numérica
		// En binario ocupa 27 o 28 bits según sea latitud o longitud
		Double doubleValor = (doubleCoord)*600000;
		int intValor = doubleValor.intValue();

		String Ccoord = Integer.toBinaryString(intValor);
		String signe = Ccoord.substring(0,1);
		// Shorter values are positive and returned as given.
		if (Ccoord.length() == numbits){
			if (signe.equals("1")) {
				Ccoord = Ccoord.substring(1);
				char[] strtocharr = Ccoord.toCharArray();
				for (int j = 0; j < strtocharr.length; j++) {
					if (strtocharr[j] == '0') {
						strtocharr[j] = '1';
					} else if (strtocharr[j] == '1') {
						strtocharr[j] = '0';
					}
				}
			/* Convert string to integer */
				Ccoord = new String(strtocharr);
				int result = Integer.parseInt(Ccoord, 2);
				result = result + 1;
				result = -result;

				/* Resultado final */
				finalCoord = Double.valueOf((((double) result / 10000)) / 60);

			} else if (signe.equals("0")) {
				finalCoord = doubleCoord;
			}
		}else {finalCoord = doubleCoord;}

		return finalCoord;
	}

	// Obtener el formato en grados de las coordenadas recogidas de la librería en binario de 28 y 27 bits
	public static Double getAISCoordinate(double doubleCoord){

		// toBinaryString drops leading zeros, so only a negative value gives all 32 bits and a
		// leading 1; a positive value or 0 is returned as given.
		Double finalCoord = Double.valueOf(0);
		// Convertir a binario la coordenada numérica
		// En binario ocupa 27 o 28 bits según sea latitud o longitud
		Double doubleValor = (doubleCoord)*600000;
		int intValor = doubleValor.intValue();

		String Ccoord = Integer.toBinaryString(intValor);
		String signe = Ccoord.length() == 32 ? Ccoord.substring(0,1) : "0";
			if (signe.equals("1")) {
				Ccoord = Ccoord.substring(1);
				char[] strtocharr = Ccoord.toCharArray();
				for (int j = 0; j < strtocharr.length; j++) {
					if (strtocharr[j] == '0') {
						strtocharr[j] = '1';
					} else if (strtocharr[j] == '1') {
						strtocharr[j] = '0';
					}
				}
				/* Convert string to integer */
				Ccoord = new String(strtocharr);
				int result = Integer.parseInt(Ccoord, 2);
				result = result + 1;
				result = -result;

				/* Resultado final */
				finalCoord = Double.valueOf((((double) result / 10000)) / 60);

			} else if (signe.equals("0")) {
				finalCoord = doubleCoord;
			}
		return finalCoord;
	}

	// Obtener el Rate Of Turn (ROT) decodificado
	public static int getDecodedRot(double coded_rot) {
		// 0, 127, -127 and 128 give 0; otherwise (rot/4.733)^2 keeps the sign, so 20 gives 18.
		double decoded_rot = 0;

		if (coded_rot != 0) {
			if (coded_rot != 128 && coded_rot != -127 && coded_rot != 127) {

				// Decodificación según orden designada para los mensajes AIS
				double R2 = coded_rot / 4.733;
				decoded_rot = Math.pow(R2, 2);

				if(coded_rot < 0)
					decoded_rot = -decoded_rot;

				decoded_rot = Math.round(decoded_rot);
			}
		}
		else
		{
			decoded_rot = coded_rot;
		}
		return (int) decoded_rot;
	}

	/**
	 * Inverse for non-negative input only; 18 gives about 20.08, and a negative input gives NaN.
	 */
	public static double encodeRot(double decodedRot){
		return Math.sqrt(decodedRot)*4.733;
	}
}
