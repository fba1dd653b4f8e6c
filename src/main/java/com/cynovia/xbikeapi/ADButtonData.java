package com.cynovia.xbikeapi;

/**
 * State of the console's keys and buttons; all fields are static, as in ADSportData.
 */
public class ADButtonData {

	/**
	 * Written from "<KEYn1>" and "<KEYn0>" frames in ADFunction; true means pressed.
	 */
	static boolean Key01;
	
	static boolean Key02;
	
	static boolean UpButton;
	
	static boolean DownButton;
	
	static boolean LeftButton;
	
	static boolean RightButton;
	
	/**
	 * Sets every key and button back to released.
	 */
	static void reset(){
		
		Key01 = false;
		
		Key02 = false;
		
		UpButton = false;
		
		DownButton = false;
		
		LeftButton = false;
		
		RightButton = false;
		
	}

}
