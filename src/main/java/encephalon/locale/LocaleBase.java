/*
 * Holds the label strings for the user interface (a server title, table headers and a button
 * caption) as public, non-final fields.
 */
package main.java.encephalon.locale;

public class LocaleBase {

	/**
	 * Every field starts as the same placeholder, so a label that a subclass leaves unset is never
	 * null and is easy to spot in the output.
	 */
	public String SERVER_TITLE = "[*UNDEFINED*]";
	public String TH_VERTEX_ID_1 = "[*UNDEFINED*]";
	public String TH_VERTEX_ID_2 = "[*UNDEFINED*]";
	public String TH_EDGE_ID = "[*UNDEFINED*]";
	public String TH_COORDINATES = "[*UNDEFINED*]";
	public String TH_TYPE = "[*UNDEFINED*]";
	public String TH_SCORE = "[*UNDEFINED*]";
	public String TH_WEIGHT = "[*UNDEFINED*]";
	public String TH_CONFIDENCE = "[*UNDEFINED*]";
	public String TH_SET_WEIGHT = "[*UNDEFINED*]";
	public String TH_NODE = "[*UNDEFINED*]";
	public String TH_ID_GENERIC = "[*UNDEFINED*]";
	public String TH_DESTINATION = "[*UNDEFINED*]";
	public String TH_TICKS = "[*UNDEFINED*]";
	public String BTN_SEND_WEIGHTS = "[*UNDEFINED*]";
	
}
