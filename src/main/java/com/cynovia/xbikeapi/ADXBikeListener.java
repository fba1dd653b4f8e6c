package com.cynovia.xbikeapi;

/**
 * The Interface ADXBikeListener.
 */
public interface ADXBikeListener {
	
	
	/**
	 * Called when XBike connection status was changed.
	 *
	 * @param xBikeStatus
	 *            the new connection status
	 */
	public void onXBikeConnectionStatusChanged(int xBikeStatus);
	
	/**
	 * Called when XBike sport data was changed.
	 *
	 * @param xBikeSportData
	 *            Object of sport data.
	 */
	public void onXBikeSportDataChanged(ADSportData xBikeSportData);
	
	/**
	 * Called when XBike sport status was changed.
	 *
	 * @param xBikeSportStatus
	 *            the new sport status
	 */
	public void onXBikeSportStatusChanged(int xBikeSportStatus);
	
	/**
	 * Called when XBike receive a no resistance msg.
	 *
	 */
	public void onXBikeNoResistance();
	
	/**
	 * Called when an error occured.
	 *
	 * @param errorCode
	 *            the error code
	 */
	public void onXBikeError(int errorCode);
	
	
	/**
	 * Called when KEY 01 was pressed.
	 *
	 * @param isKeyPressed
	 *            the is key pressed
	 */
	public void onXBikeKEY01StatePressed(boolean isKeyPressed);
	
	/**
	 * Called when KEY 02 was pressed.
	 *
	 * @param isKeyPressed
	 *            the is key pressed
	 */
	public void onXBikeKEY02StatePressed(boolean isKeyPressed);
	
	/**
	 * Called when Up Button was pressed.
	 *
	 * @param UpButtonState
	 *            the Up Button is key pressed
	 */
	public void onXBikeUpButtonStatePressed(boolean UpButtonState);
	
	/**
	 * Called when Down Button was pressed.
	 *
	 * @param DownButtonState
	 *            the Down Button is key pressed
	 */
	public void onXBikeDownButtonStatePressed(boolean DownButtonState);
	
	/**
	 * Called when Left Button was pressed.
	 *
	 * @param isKeyPressed
	 *            the is key pressed
	 */
	public void onXBikeLeftButtonPressed(boolean isKeyPressed);
	
	/**
	 * Called when Right Button was pressed.
	 *
	 * @param isKeyPressed
	 *            the is key pressed
	 */
	public void onXBikeRightButtonPressed(boolean isKeyPressed);
	
}
