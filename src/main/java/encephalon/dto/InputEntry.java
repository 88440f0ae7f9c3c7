/*
 * Immutable pair of a timestamp and an integer weight, recorded as one weight input.
 */
package main.java.encephalon.dto;

public class InputEntry {
    public final long timeStamp;
    public final int weight;

    public InputEntry(long timeStamp, int weight) {
        this.timeStamp = timeStamp;
        this.weight = weight;
    }
}
