package cc.on.epaper.ads;

/**
 * One ad: its HTML and the seconds after which AdActivity closes it.
 */
public final class Ad {
	public String content;
	public int pinchNumber;
}
