/*
 * Abstracts where the explanation's seen flag is kept: setSeen writes it and isSeen reads it back.
 */
package dk.garlarex.mobilbillet.ticket.preview.explanation;

public interface ExplanationStateProvider {
    void setSeen(boolean isSeen);
    boolean isSeen();
}
