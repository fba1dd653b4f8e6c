package com.cynovia.xbikeapi;

/**
 * All fields are static, so every ADSportData instance reads one shared set of values; getters on
 * any instance report the same numbers, and a change by one writer is seen by all holders.
 */
public class ADSportData {

	/**
	 * Fahrrad Daten
	 */

	static double Distance; // Distanz
	
	static int    RPM; // Drehzahl
	
	static double Speed; // Geschwindigkeit
	
	static int    BPM; // Pulsschlag
	
	static int    Resistance; // Widerstand
	
	static int    Calories; // Kalorien
	
	static int    Watt; // Leistung (Watt)
	
	static int    LR; // Messung links/rechts
	
	static int    UD; // Messung oben/unten
	
	static int    RPMDirection; // Umdrehungsrichtung
	
	static int    RoundsPerQuarterSecond; // Umdrehungen pro Viertelsekunde
	
	
	/**
	 * Sets every field back to zero at once, including Distance and Calories; after this the
	 * getters report zero until new values are written.
	 */
	static void reset(){
		
		Distance = 0;
		
		RPM = 0; 
		
		Speed = 0; 
		
		BPM = 0;
		 
		Resistance = 0;
		
		Calories = 0;
		
		Watt = 0;
		
		LR = 0;
		
		UD = 0;
		
		RPMDirection = 0;
		
		RoundsPerQuarterSecond = 0;
		
	}
	
	/**
	 * Gibt die Distance aus
	 * @return	Wert der Distance
	 */
	public double getDistance(){
		// Returns the live static value, not a snapshot, so a listener holding this object may see
		// later updates.
		return Distance;
	}
	
	/**
	 * Gibt die Speed aus
	 * @return	Wert der Speed
	 */
	public double getSpeed(){
		return Speed;
	}
	
	/**
	 * Gibt die RPM aus
	 * @return	Wert der RPM
	 */
	public int getRPM(){
		return RPM;
	}
	
	/**
	 * Gibt BPM aus
	 * @return	Wert der BPM
	 */
	public int getBPM(){
		return BPM;
	}
	
	/**
	 * Gibt Widerstand aus
	 * @return	Wert des Widerstands
	 */
	public int getResistance(){
		return Resistance;
	}
	
	/**
	 * Gibt Kalorien aus
	 * @return	Wert der Kalorien
	 */
	public int getCalories(){
		return Calories;
	}
	
	/**
	 * Gibt Watt aus
	 * @return	Wert des Watt
	 */
	public int getWatt(){
		return Watt;
	}
	
	/**
	 * Gibt LR aus
	 * @return	Wert der LR
	 */
	public int getLeftRightSensor(){
		return LR;
	}
	
	/**
	 * Gibt UD aus
	 * @return	Wert der UD
	 */
	public int getUpDownSensor(){
		return UD;
	}
	
	/**
	 * Gibt den RPMDirection aus
	 * @return	Wert der Umdrehungsrichtung
	 */
	public int getRPMDirection(){
		return RPMDirection;
	}
	
	/**
	 * Gibt die RoundsPerQuarterSecond aus
	 * @return	Wert der U/Viertelsekunde
	 */
	public int getRoundsPerQuarterSecond(){
		return RoundsPerQuarterSecond;
	}

}
