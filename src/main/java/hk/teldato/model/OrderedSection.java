/*
 * A section entry that also records its position, seqNum, within its parent.
 */
package hk.teldato.model;

public class OrderedSection extends Section {
    public int seqNum;

    public OrderedSection() {
    }
}
