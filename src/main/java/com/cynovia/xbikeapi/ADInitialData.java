package com.cynovia.xbikeapi;

/**
 * Console details filled in by the connection handshake; the fields are static, so every instance
 * shows the same values.
 */
public class ADInitialData {

	static String ConsoleName;
	static String ConsoleUnit;
	static String ModelName;
	static String ConsoleSoftwareName;
	static String ConsoleSoftwareFW;
	static double TotalDistance;
	static String TotalTime;
	/**
	 * Min and max both start at 1, so only resistance 1 is accepted until the console reports its
	 * range.
	 */
	static int MinResistance = 1;
	static int MaxResistance = 1;
	static String ModuleName;
	static String ModuleFW;
	static String ModuleSN;
	
	/**
	 * Run before each new connection so values from an earlier console do not leak into the next.
	 */
	static void reset() {
		ConsoleName = "";
		ConsoleUnit = "";
		ModelName = "";
		ConsoleSoftwareName = "";
		ConsoleSoftwareFW = "";
		TotalDistance = 0;
		TotalTime = "";
		MinResistance = 1;
		MaxResistance = 1;
		ModuleName = "";
		ModuleFW = "";
		ModuleSN = "";
	}
	
	/**
	 * Get Console Name
	 * @return String ConsoleName
	 */
	public String getConsoleName() {
		return ConsoleName;
	}
	
	/**
	 * Get Console Unit
	 * @return String ConsoleUnit
	 */
	public String getConsoleUnit() {
		return ConsoleUnit;
	}
	
	/**
	 * Get Console Model Name
	 * @return String ModelName
	 */
	public String getModelName() {
		return ModelName;
	}
	
	/**
	 * Get Console Model Software Name
	 * @return String ConsoleSoftwareName
	 */
	public String getConsoleSoftwareName() {
		return ConsoleSoftwareName;
	}
	
	/**
	 * Get Console Software FW Version
	 * @return String ConsoleSoftwareFW
	 */
	public String getConsoleSoftwareFW() {
		return ConsoleSoftwareFW;
	}
	
	/**
	 * Get Console Total Distance
	 * @return double TotalDistance
	 */
	public double getTotalDistance() {
		return TotalDistance;
	}
	
	/**
	 * Get Console Total Time
	 * @return String TotalTime 
	 */
	public String getTotalTime() {
		return TotalTime;
	}
	
	/**
	 * Get Console Minimum Resistance
	 * @return int MinResistance
	 */
	public int getMinResistance() {
		return MinResistance;
	}
	
	/**
	 * Get Console Maximum Resistance
	 * @return int MaxResistance
	 */
	public int getMaxResistance() {
		return MaxResistance;
	}
	
	/**
	 * Get Console Bluetooth Module Name
	 * @return String ModuleName
	 */
	public String getModuleName() {
		return ModuleName;
	}
	
	/**
	 * Get Console Bluetooth Module FW Version
	 * @return String ModuleFW
	 */
	public String getModuleFW() {
		return ModuleFW;
	}
	
	/**
	 * Get Console Bluetooth Module S/N
	 * @return String ModuleSN
	 */
	public String getModuleSN() {
		return ModuleSN;
	}
}
