package com.nordelin.ads;

/**
 * <p><code>AdPlayTimeListener</code> should be implemented in order to receive notifications for when quartile events
 * occur.</p>
 */
public interface AdPlayTimeListener {
	
	/**
	 * <p>This method is called when the video starts playing.</p>
	 * <p>Use this callback for anything that should be executed at the start of the video.</p>
	 */
	void onStart();
	
	/**
	 * <p>This method is called when the video plays 25% of its duration.</p>
	 */
	void onFirstQuartile();

	/**
	 * <p>This method is called when the video plays 50% of its duration.</p>
	 */
	void onMidpoint();

	/**
	 * <p>This method is called when the video plays 75% of its duration.</p>
	 */
	void onThirdQuartile();
}
