/*
 * Fills every label declared in LocaleBase with English text by overwriting the placeholder
 * defaults in its constructor.
 */
package main.java.encephalon.locale;

public class EN_US extends LocaleBase {

	/**
	 * Each assignment replaces a "[*UNDEFINED*]" default inherited from LocaleBase.
	 */
	public EN_US() {
		this.SERVER_TITLE = "Encephalon";
		this.TH_VERTEX_ID_1 = "VtxId(1)";
		this.TH_VERTEX_ID_2 = "VtxId(2)";
		this.TH_EDGE_ID = "EdgeId";
		this.TH_COORDINATES = "Coordinates";
		this.TH_TYPE = "Type";
		this.TH_SCORE = "Score";
		this.TH_WEIGHT = "Weight";
		this.TH_CONFIDENCE = "Confidence";
		this.TH_SET_WEIGHT = "Set Weight";
		this.TH_NODE = "Node";
		this.TH_ID_GENERIC = "ID";
		this.TH_DESTINATION = "Destination";
		this.TH_TICKS = "Ticks";
		this.BTN_SEND_WEIGHTS = "Send Weights";
	}
	
}
